/*
 * Builds Transact-SQL batches for a SQL Server backend and runs two existence checks through JDBC.
 * getReportView stages one page of filtered rows in the table variable @m and then returns them
 * along with optional side result sets. getDoc returns one document with its tags and optional
 * communications, permissions and assignments, and getDocRel returns the rows of a related
 * doctype. The returned batches carry positional placeholders that the caller must bind in the
 * declared order. The single shared instance reads a permissions template from disk when it is
 * constructed.
 */
package com.telbetra.erpnext.configurable;

import com.telbetra.core.Global_Vars;
import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.AgmErpDatasource;
import com.telbetra.erpnext.ERP_Utils;
import com.telbetra.erpnext.ErpNext_Vars;
import com.telbetra.erpnext.GetDoc_Options;
import com.telbetra.erpnext.objects.AgmDocBaseField;
import com.telbetra.erpnext.objects.AgmDocField;
import com.telbetra.erpnext.objects.AgmDocType;
import com.telbetra.web.AgmUserInfo;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.io.FileUtils;

/**
 * SQL Server flavour of the datasource. The constructor is private, so code reaches it only
 * through the static Instance field.
 */
public class AgmErpDatasource_MSSQL extends AgmErpDatasource {

	/**
	 * Raw text of permissions-get.sql, read once. getDoc fills its ${DOCTYPE_NAME} and
	 * ${USER-SCHEMA} markers on every call that requests permissions.
	 */
	String tsql_permissions_get = null;

	private AgmErpDatasource_MSSQL() {
		try {
			// The file name is appended directly, so FILESTORE_SQL needs its own trailing
			// separator.
			String path = ErpNext_Vars.FILESTORE_SQL + "permissions-get.sql";
			System.out.println("--- Load Permission-Get = " + path);
			tsql_permissions_get = FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// Instance is a static initializer, so a missing or unreadable file makes
			// initialization of this class fail.
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Binds three placeholders in order: user name, page length and start offset. request_filters
	 * is a JSON array of [doctype, fieldname, operator, value] arrays. The batch yields the page
	 * rows first, then the assign, comments, likes and tags result sets, each only when its
	 * doctype flag is set.
	 */
	@Override
	public String getReportView(//
			AgmUserInfo userInfo //
			, String doctypeName //
			, String limit_page_length //
			, Map<String, String> request_fields //
			, String request_filters //
			, String order_by //
			, String order_by_order //
			, AgmDocType doctype //
	) {
		// Gson maps JSON numbers to Double and arrays to List. The value branch further down
		// relies on this.
		@SuppressWarnings("unchecked")
		List<List<Object>> filters_as_list = (List<List<Object>>) Global_Vars.gson.fromJson(request_filters, Object.class);
		//
		StringBuffer sb = new StringBuffer();

		sb.append("declare @user_name varchar(64)=?\n");
		sb.append("declare @limit_page_length int=?\n");
		sb.append("declare @limit_start int=?\n");

		// Staging table for one page. A field becomes a column when includeInReportView accepts it
		// or request_fields names it. The same test is repeated in three later loops, and all of
		// them walk doctype.fields in the same order so the insert, select and read-back column
		// lists line up.
		sb.append("declare @m table (\n");
		sb.append("[SR_KEY] [bigint]\n");
		for (Entry<String, AgmDocBaseField> entry : doctype.fields.entrySet()) {
			String key = entry.getKey();
			AgmDocBaseField baseField = entry.getValue();

			if (baseField instanceof AgmDocField) {

				AgmDocField value = (AgmDocField) baseField;

				boolean included = includeInReportView(doctype, value);
				if (!included) {
					included = request_fields.containsKey(key);
				}

				if (!included) {
					continue;
				}

				sb.append(",[" + key + "] ");

				// A null or "string" type becomes [varchar] with a default size of 64. Any other
				// type is appended unbracketed and unsized unless a length is given. For example,
				// null/null gives "[varchar](64)" and "int"/null gives "int".
				if (value.dbDatatype == null || "string".equals(value.dbDatatype)) {
					sb.append("[varchar]");
				} else {
					sb.append(value.dbDatatype);
				}

				if (value.length == null) {
					if (value.dbDatatype == null || "string".equals(value.dbDatatype)) {
						sb.append("(64)");
					}
				} else {
					sb.append(" (" + value.length + ")");
				}

				sb.append("\n");

			}

		}
		sb.append(")\n");

		sb.append("\n");

		// Keeps the insert's row count out of the results, so the first result the caller reads is
		// the read-back select.
		sb.append("set nocount on\n"); // suppress row-count messages

		sb.append("\n");

		// The insert takes its rows from the paged select that follows, so @m ends up holding at
		// most @limit_page_length rows.
		sb.append("insert into @m(\n");
		sb.append("SR_KEY\n");
		for (Entry<String, AgmDocBaseField> entry : doctype.fields.entrySet()) {
			String key = entry.getKey();
			AgmDocBaseField val = entry.getValue();
			if (val instanceof AgmDocField) {

				AgmDocField fval = (AgmDocField) val;
				boolean included = includeInReportView(doctype, fval);
				if (!included) {
					included = request_fields.containsKey(key);
				}

				if (included) {
					sb.append(",[" + key + "]" + "\n");
				}

			}

		}

		sb.append(")\n");

		sb.append("\n");

		sb.append("select\n");

		sb.append("a.SR_KEY\n");
		for (Entry<String, AgmDocBaseField> entry : doctype.fields.entrySet()) {
			String key = entry.getKey();
			AgmDocBaseField val = entry.getValue();

			if (val instanceof AgmDocField) {

				AgmDocField fval = (AgmDocField) val;
				boolean included = includeInReportView(doctype, fval);
				if (!included) {
					included = request_fields.containsKey(key);
				}

				if (included) {
					sb.append(",a.[" + key + "]" + "\n");
				}

			}

		}

		sb.append("from " + doctype.getTableName(userInfo) + " (nolock) a" + "\n");

		boolean has_filter_user_tags = false;
		boolean has_filter_assign = false;

		// First pass over the filters only decides which joins are needed. Both special fields are
		// skipped here and handled by the joins below.
		for (List<Object> filter : filters_as_list) {
			// filter = (new_doctype, fieldname, op, fieldvalue)

			String fieldname = (String) filter.get(1);

			if ("_user_tags".equals(fieldname)) {
				has_filter_user_tags = true;
				continue;
			}

			if ("_assign".equals(fieldname)) {
				has_filter_assign = true;
				continue;
			}

		}

		if (has_filter_user_tags) {
			// Aliased b so that _user_tags conditions can test b.[tag]. A row matching several
			// tags appears once per tag.
			sb.append("inner join " + doctype.getTableName(userInfo.getSchemaName(), "_Tags") + " (nolock) b on a.SR_KEY=b.PARENT_KEY" + "\n");
		}

		if (has_filter_assign) {
			sb.append("inner join [" + userInfo.getSchemaName() + "].tab" + "ToDo" + " (nolock) c on c.owner=@user_name");
			sb.append(" and c.reference_type='" + doctype.docname + "'");
			sb.append(" and c.reference_name=a.name");
			sb.append("\n");
		}

		boolean addAnd = false;
		// Groups filters by field name in first-seen order. Filters on the same field are ORed,
		// and different fields are ANDed. For example, status=Open, status=Draft, priority=High
		// gives "where ( a.[status] = 'Open' or a.[status] = 'Draft' ) and a.[priority] = 'High'".
		Map<String, List<List<Object>>> mapFilters = new LinkedHashMap<String, List<List<Object>>>();
		for (List<Object> filter : filters_as_list) {
			// filter = (new_doctype, fieldname, op, fieldvalue)
			String filterDoctype = (String) filter.get(0);
			String fieldname = (String) filter.get(1);

			String filterTableName = ERP_Utils.getTableName(userInfo, filterDoctype);

			// Only filters whose doctype resolves to this doctype's bracketed table name are kept.
			// Any other filter is logged and dropped.
			if (filterTableName.equals(doctype.getTableNameFormat("[${sn}].[${tn}]", userInfo.getSchemaName()))) {

				// _assign is already expressed by the join, so it is left out of the where clause.
				// _user_tags stays and is rendered as b.[tag].
				if (!"_assign".equals(fieldname)) {

					List<List<Object>> list = null;
					if (mapFilters.containsKey(fieldname)) {
						list = mapFilters.get(fieldname);
					} else {
						list = new ArrayList<List<Object>>();
						mapFilters.put(fieldname, list);
					}

					list.add(filter);
				}

			} else {
				System.out.println("***** Unhandled cases: filterTableName is not equals to the doctype.");
				continue;
			}

		}

		for (Entry<String, List<List<Object>>> entry : mapFilters.entrySet()) {

			List<List<Object>> entry_value = entry.getValue();

			if (addAnd) {
				sb.append("and ");
			} else {
				sb.append("where ");
				addAnd = true;
			}

			if (entry_value.size() > 1) {
				sb.append("( ");
			}

			boolean addOr = false;

			for (List<Object> filter : entry_value) {
				String fieldname = (String) filter.get(1);

				if (addOr) {
					sb.append("or ");
				} else {
					addOr = true;
				}

				if ("_user_tags".equals(fieldname)) {
					sb.append("b.[tag]");
				} else {
					// Brackets the column and doubles any closing bracket inside the name.
					sb.append("a.[" + fieldname.replace("]", "]]") + "]");
				}

				Object filterValue = filter.get(3);
				// A null value with "=" becomes "is null". A null value with any other operator
				// still passes through toSqlOperator and then "null".
				if (filterValue == null && filter.get(2).toString().equals("=")) {
					sb.append(" is ");
				} else {
					sb.append(" ");
					sb.append(toSqlOperator(filter.get(2)));
					sb.append(" ");
				}

				if (filterValue == null) {
					sb.append("null");
				} else if (filterValue instanceof Double) {
					sb.append(filterValue.toString());
				} else if (filterValue instanceof List) {
					List<?> list = (List<?>) filterValue;
					sb.append("(");
					boolean addComma = false;
					for (Object list_item : list) {
						if (addComma) {
							sb.append(",");
						} else {
							addComma = true;
						}
						sb.append("'" + String.valueOf(list_item).replace("'", "''") + "'");
					}
					sb.append(")");
				} else {
					sb.append("'" + filterValue.toString().replace("'", "''") + "'");
				}

				sb.append("\n");

			}

			if (entry_value.size() > 1) {
				sb.append(")\n");
			}

		}

		// The direction is checked by toSqlSortOrder. Without order_by, "order by (select null)"
		// is still emitted because SQL Server requires an order by clause before offset/fetch.
		if (order_by != null) {
			sb.append("order by [" + order_by.replace("]", "]]") + "]");
			if (order_by_order != null) {
				sb.append(" " + toSqlSortOrder(order_by_order));
			}
			sb.append("\n");
		} else {
			sb.append("order by (select null)\n");
		}
		sb.append("offset @limit_start rows fetch next @limit_page_length rows only\n");

		sb.append("\n");

		// Reads the staged page back with the same column list used for @m.
		sb.append("select\n");
		sb.append("SR_KEY\n");
		for (Entry<String, AgmDocBaseField> entry : doctype.fields.entrySet()) {
			String key = entry.getKey();
			AgmDocBaseField val = entry.getValue();
			if (val instanceof AgmDocField) {

				AgmDocField fval = (AgmDocField) val;

				boolean included = includeInReportView(doctype, fval);
				if (!included) {
					included = request_fields.containsKey(key);
				}

				if (included) {
					sb.append(",[" + key + "]" + "\n");
				}

			}

		}

		sb.append("from @m\n");

		// If "_assign" field is one of the field, then this will send this information too.
		if (doctype.has_field_assign) {

			sb.append("select a.SR_KEY" + "\n");
			sb.append(",b.owner" + "\n");
			sb.append("from @m a" + "\n");
			sb.append("inner  join [" + userInfo.getSchemaName() + "].tabToDo b (nolock) on b.reference_type='" + doctype.docname
					+ "'");
			sb.append(" and a.name=b.reference_name" + "\n");
			sb.append("order by a.SR_KEY" + "\n");
		}

		if (doctype.has_field_comments) {

			// Comments are matched by comparing reference_name with the title column. When the
			// doctype has no title field, name is used instead.
			String title_field = doctype.getTitleField();
			if (title_field == null || title_field.length() == 0) {
				title_field = "name";
			}

			sb.append("select b.SR_KEY" + "\n");
			sb.append(",a.SR_KEY PARENT_KEY" + "\n");
			sb.append(",b.[name]" + "\n");
			sb.append(",b.[sender] [by]" + "\n");
			sb.append(",b.[content] [comment]" + "\n");
			sb.append("from @m a" + "\n");
			sb.append("inner  join [" + userInfo.getSchemaName() + "].tabCommunication" + //
					" b (nolock) on b.communication_type='Comment' and b.reference_doctype='" + doctype.docname + "'" + //
					" and a.[" + title_field + "]=b.reference_name" + "\n" //
			);
			sb.append("order by b.SR_KEY" + "\n");

		}

		// The likes and tags child rows return all columns and are ordered by parent, so the
		// caller can group them by PARENT_KEY.
		if (doctype.has_field_liked_by) {
			sb.append("select b.*" + "\n");
			sb.append("from @m a" + "\n");
			sb.append("inner  join " + doctype.getTableName(userInfo.getSchemaName(), "_Likes") + //
					" b (nolock) on a.SR_KEY = b.PARENT_KEY" + "\n" //
			);
			sb.append("order by b.PARENT_KEY" + "\n");
		}

		if (doctype.has_field_user_tags) {
			sb.append("select b.*" + "\n");
			sb.append("from @m a" + "\n");
			sb.append("inner  join " + doctype.getTableName(userInfo.getSchemaName(), "_Tags") + //
					" b (nolock) on a.SR_KEY = b.PARENT_KEY" + "\n" //
			);
			sb.append("order by b.PARENT_KEY" + "\n");
		}

		return sb.toString();
	}

	/**
	 * Returns 1 if a row with the given name exists in the doctype's table, otherwise 0. The
	 * if/else always selects exactly one value, and the null fallback covers the case where no
	 * result set comes back.
	 */
	@Override
	public int checkDocExists(DbHandle handle, String schemaName, AgmDocType doctype, String name) throws SQLException {
		String sql;
		// EOL comes from the base class. Only the name is bound as a parameter.
		sql = "if exists( select top 1 * from " + doctype.getTableName(schemaName) + " (nolock) where name=?) select 1 else select 0" + EOL;
		System.out.println("--- SQL: " + sql);

		PreparedStatement stmt = handle.getConnection().prepareStatement(sql);
		Integer ans = null;
		try {
			stmt.setObject(1, name);

			boolean hasResult = stmt.execute();
			if (hasResult) {
				ResultSet rs = stmt.getResultSet();
				while (rs.next()) {
					ans = rs.getInt(1);
				}
				rs.close();
			}
		} finally {
			stmt.close();
		}

		if (ans == null) {
			return 0;
		}

		return ans;
	}

	/**
	 * Same check as checkDocExists, but against a schema and table given by name and wrapped in
	 * brackets.
	 */
	@Override
	public int checkRecExists(DbHandle handle, String schemaName, String tableName, String name) throws SQLException {
		String sql;
		sql = "if exists( select top 1 * from [" + schemaName + "].[" + tableName + "] (nolock) where name=?) select 1 else select 0" + EOL;
		System.out.println("--- SQL{checkRecExists} => " + sql);

		PreparedStatement stmt = handle.getConnection().prepareStatement(sql);
		Integer ans = null;
		try {
			stmt.setObject(1, name);

			boolean hasResult = stmt.execute();
			if (hasResult) {
				ResultSet rs = stmt.getResultSet();
				while (rs.next()) {
					ans = rs.getInt(1);
				}
				rs.close();
			}
		} finally {
			stmt.close();
		}

		if (ans == null) {
			return 0;
		}

		return ans;
	}

	/**
	 * Binds two placeholders in order: user name and document name. The result sets come in this
	 * order: the document row, its tags, then communications, permissions and assignments, each
	 * only when its option is set.
	 */
	@Override
	public String getDoc(AgmUserInfo userInfo, AgmDocType doctype, GetDoc_Options options) {
		StringBuffer sb = new StringBuffer();
		sb.append("declare @user_name varchar(64)=?\n");
		sb.append("declare  @name varchar(64)=?\n");

		sb.append("select\n");
		sb.append("SR_KEY\n");
		// SR_KEY is returned a second time under the alias idx.
		sb.append(",SR_KEY idx\n");
		for (Entry<String, AgmDocBaseField> entry : doctype.fields.entrySet()) {
			AgmDocBaseField value = entry.getValue();
			if (value instanceof AgmDocField) {
				String doc_key = entry.getKey();
				sb.append(",[" + doc_key + "]" + "\n");
			}
		}

		sb.append("from " + doctype.getTableName(userInfo.getSchemaName()) + " (nolock)" + "\n");
		sb.append("where name=@name\n");

		sb.append("select b.PARENT_KEY\n");
		sb.append(", b.tag\n");
		sb.append("from " + doctype.getTableName(userInfo.getSchemaName()) + " (nolock) a" + "\n");
		sb.append("inner join " + doctype.getTableName(userInfo.getSchemaName(), "_Tags") + " b (nolock) on a.SR_KEY=b.PARENT_KEY" + "\n");
		sb.append("where a.name=@name\n");

		if (options.get_docinfo_communications) {
			if ("Communication".equals(doctype.docname)) {
				// Communication documents get an empty result set, so the number and order of
				// result sets stay the same for the caller.
				sb.append("select null where 1=0\n");
			} else {
				sb.append("select b.SR_KEY\n");
				sb.append(", 'Communication' doctype\n");
				sb.append(", b.name\n");
				sb.append(", b.timeline_doctype\n");
				sb.append(", b.timeline_name\n");
				sb.append(", b.reference_doctype\n");
				sb.append(", b.reference_name\n");
				sb.append(", b.communication_type\n");
				sb.append(", b.communication_medium\n");
				sb.append(", b.comment_type\n");
				sb.append(", b.link_doctype\n");
				sb.append(", b.link_name\n");
				sb.append(", b.sender\n");
				sb.append(", b.sender_full_name\n");
				sb.append(", b.subject\n");
				sb.append(", b.delivery_status\n");
				sb.append(", b.content\n");
				sb.append(", b.creation\n");
				sb.append("from [" + userInfo.getSchemaName() + "].tabCommunication b (nolock)" + "\n");
				sb.append("where ( b.timeline_doctype='" + doctype.docname + "' and b.timeline_name=@name )" + "\n");
				sb.append("or ( b.reference_doctype='" + doctype.docname + "' and b.reference_name=@name )" + "\n");
			}
		}

		if (options.get_docinfo_permissions) {
			// The doctype name is inserted already wrapped in quotes, so the template must use the
			// marker without quotes of its own.
			String sql_permissions_get = tsql_permissions_get.replace("${DOCTYPE_NAME}", "'" + doctype.docname + "'");
			sql_permissions_get = sql_permissions_get.replace("${USER-SCHEMA}", userInfo.getSchemaName());
			sb.append(sql_permissions_get);
		}

		if (options.get_docinfo_assignments) {
			sb.append("\n");
			sb.append("select a.owner" + "\n");
			sb.append(", a.name" + "\n");
			sb.append(", a.description" + "\n");
			sb.append("from [" + userInfo.getSchemaName() + "].tabToDo" + " a (nolock)" + "\n");
			sb.append("where a.reference_type='" + doctype.docname + "' and a.reference_name=@name" + "\n");
		}

		return sb.toString();
	}

	/**
	 * Binds one placeholder, the parent name. Returns the remote doctype's rows whose
	 * relationship_remoteFieldName column equals the parent's name. "__onload" drops the
	 * parentfield restriction, and any other value limits rows to that parentfield.
	 */
	@Override
	public String getDocRel(AgmUserInfo userInfo, AgmDocType doctype, AgmDocType doctype_remote, String relationship_remoteFieldName, String relationship_name_in_doc) {

		StringBuffer sb = new StringBuffer();
		sb.append("declare @name varchar(64)=?\n");
		sb.append("select\n");
		sb.append("b.SR_KEY\n");
		sb.append(",b.SR_KEY idx\n");
		for (Entry<String, AgmDocBaseField> entry : doctype_remote.fields.entrySet()) { // doctype_remote
			AgmDocBaseField value = entry.getValue();
			if (value instanceof AgmDocField) {
				String doc_key = entry.getKey();
				sb.append(",b.[" + doc_key + "]" + "\n");
			}
		}
		sb.append("from " + doctype.getTableName(userInfo.getSchemaName()) + " (nolock) a" + "\n");
		sb.append("inner join " + doctype_remote.getTableName(userInfo.getSchemaName()) + " (nolock) b on a.name=b." + relationship_remoteFieldName + "\n");
		if (!("__onload".equals(relationship_name_in_doc))) {
			sb.append("and b.parentfield='" + relationship_name_in_doc + "'" + "\n");
		}
		sb.append("where a.name=@name");

		return sb.toString();

	}

	/**
	 * Trims, lower-cases and collapses whitespace, then accepts only the listed operators. For
	 * example, "NOT   In" becomes "not in". Anything else throws IllegalArgumentException and
	 * aborts building the batch.
	 */
	private static String toSqlOperator(Object op) {
		String s = String.valueOf(op).trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
		switch (s) {
		case "=":
		case "!=":
		case "<>":
		case "<":
		case ">":
		case "<=":
		case ">=":
		case "like":
		case "not like":
		case "in":
		case "not in":
		case "is":
		case "is not":
			return s;
		default:
			throw new IllegalArgumentException("Unsupported filter operator: " + op);
		}
	}

	/**
	 * Accepts asc or desc in any case and with surrounding spaces. For example, " DESC" becomes
	 * "desc". Anything else throws.
	 */
	private static String toSqlSortOrder(String order) {
		String s = order.trim().toLowerCase(Locale.ROOT);
		if ("asc".equals(s) || "desc".equals(s)) {
			return s;
		}
		throw new IllegalArgumentException("Unsupported sort order: " + order);
	}

	// ***** Singleton...
	public static AgmErpDatasource_MSSQL Instance = new AgmErpDatasource_MSSQL();

}
