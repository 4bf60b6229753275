/*
 * Generates PostgreSQL scripts for reading ERP documents: each script is an anonymous `do $$`
 * block that fills session temp tables (rv_* for a report page, doc_* for one document, doc_rel
 * for related child rows) and returns them as text for the caller to run. Placeholders such as
 * ${user_name}, ${name}, ${limit_page_length} and ${limit_start} stay in the text for the caller
 * to substitute. Two existence checks are the exception: they run prepared statements directly on
 * a DbHandle. A permissions query template, read from a file when the single shared instance is
 * built, is spliced into getDoc.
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
import com.telbetra.erpnext.objects.AgmDocField_ColumnBreak;
import com.telbetra.erpnext.objects.AgmDocField_SectionBreak;
import com.telbetra.erpnext.objects.AgmDocType;
import com.telbetra.web.AgmUserInfo;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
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

public class AgmErpDatasource_PostgreSQL extends AgmErpDatasource {
	/**
	 * Permissions SQL template, read once in the constructor; getDoc fills in ${DOCTYPE_NAME} and
	 * ${USER-SCHEMA} on a copy of it for each call.
	 */
	String tsql_permissions_get = null;	

	/**
	 * Reads permissions-get.sql from ErpNext_Vars.FILESTORE_SQL as UTF-8. A read failure is
	 * rethrown as UncheckedIOException, which surfaces while the static Instance is initialized.
	 */
	private AgmErpDatasource_PostgreSQL() {
		try {
			String path = ErpNext_Vars.FILESTORE_SQL+"permissions-get.sql";
			tsql_permissions_get = FileUtils.readFileToString(new File(path), "UTF-8");			
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The script creates __m with the chosen columns, then inserts into it the filtered, sorted
	 * and paged rows of the document table. It copies those rows into rv_main, builds the optional
	 * rv_assign, rv_comments, rv_likes and rv_tags tables from __m, and finally drops __m. The
	 * same column rule is applied in four loops over doctype.fields: a field must be an
	 * AgmDocField and either pass includeInReportView or have its key in request_fields. Because
	 * all four loops iterate the same map, the create, insert and select column lists line up.
	 */
	@Override
	public String getReportView(AgmUserInfo userInfo, String doctypeName, String limit_page_length, Map<String, String> request_fields, String request_filters, String order_by, String order_by_order, AgmDocType doctype) {
		String schemaName=userInfo.getSchemaName();
		if ("User".equals(doctypeName) || "UserRole".equals(doctypeName))
			schemaName="public";
		
		// Each filter is a JSON array of [doctype, fieldname, operator, value]. Gson parses
		// untyped JSON numbers as Double, which is why Double gets its own case when values are
		// rendered.
		@SuppressWarnings("unchecked")
		List<List<Object>> filters_as_list = (List<List<Object>>) Global_Vars.gson.fromJson(request_filters, Object.class);

		StringBuffer sb = new StringBuffer();


		sb.append("do $$\n");
		sb.append("declare __user_name varchar(64)=${user_name};\n");
		sb.append("begin\n");
		sb.append("create temp table __m (\n");
		sb.append("\"SR_KEY\" bigint\n");
		for (Entry<String, AgmDocBaseField> entry : doctype.fields.entrySet()) {
			String key = entry.getKey();
			AgmDocBaseField baseField = entry.getValue();
			if (baseField instanceof AgmDocField) {
				AgmDocField value = (AgmDocField)baseField;
				boolean included = includeInReportView(doctype, value);
				if (!included)
					included = request_fields.containsKey(key);
				if (included) {
					sb.append(",\""+key+"\" ");
					// Type mapping: a null or "string" type becomes varchar(64) unless a length is
					// set, "nvarchar" becomes varchar, and any other type is used verbatim. For
					// example, type nvarchar with length 100 gives `varchar (100)`.
					if (value.dbDatatype!=null && !"string".equals(value.dbDatatype)) {
						if ("nvarchar".equals(value.dbDatatype))
							sb.append("varchar");
						else
							sb.append(value.dbDatatype);							
					} else {
						sb.append("varchar");
					}
					if (value.length==null) {
						if (value.dbDatatype==null || "string".equals(value.dbDatatype)) {
							sb.append("(64)");
						}
					}
					else
						sb.append(" (" +value.length+")");
					sb.append("\n");
				}
			}
		}
		sb.append(");\n");

		sb.append("\n");
		sb.append("insert into __m(\n");
		sb.append("\"SR_KEY\"\n");
		// This column list must match the create and select lists, since the insert pairs values
		// with columns by position.
		for (Entry<String, AgmDocBaseField> entry : doctype.fields.entrySet()) {
			String key = entry.getKey();
			AgmDocBaseField baseField = entry.getValue();
			if (baseField instanceof AgmDocField) {
				AgmDocField value = (AgmDocField)baseField;
				boolean included = includeInReportView(doctype, value);
				if (!included)
					included = request_fields.containsKey(key);
				if (included) {
					sb.append(",\""+key+"\""+"\n");
				}
			}
		}
		sb.append(")\n");
		sb.append("\n");
		sb.append("select\n");
		sb.append("a.\"SR_KEY\"\n");
		for (Entry<String, AgmDocBaseField> entry : doctype.fields.entrySet()) {
			String key = entry.getKey();
			AgmDocBaseField baseField = entry.getValue();
			if (baseField instanceof AgmDocField) {
				AgmDocField value = (AgmDocField)baseField;
				boolean included = includeInReportView(doctype, value);
				if (!included)
					included = request_fields.containsKey(key);
				if (included) {
					sb.append(",a.\""+key+"\""+"\n");
				}
			}
		}		

		sb.append("from " +doctype.getTableName(schemaName)+ " a" +"\n");

		boolean has_filter_user_tags = false;
		boolean has_filter_assign = false;
		for (List<Object> filter : filters_as_list) {
			String fieldname = (String)filter.get(1);
			if ("_user_tags".equals(fieldname))
				has_filter_user_tags = true;
			else if ("_assign".equals(fieldname))
				has_filter_assign = true;
		}

		if (has_filter_user_tags) {
			sb.append("inner join " +doctype.getTableName(schemaName, "_Tags") +" b on a.\"SR_KEY\"=b.\"PARENT_KEY\"" +"\n");
		}
		if (has_filter_assign) {
			sb.append("inner join " +userInfo.getSchemaName()+".\"tab" +"ToDo" +"\" c on c.owner=__user_name");
			sb.append(" and c.reference_type='" +doctype.docname +"'");
			sb.append(" and c.reference_name=a.name");
			sb.append("\n");
		}


		boolean addAnd = false;
		// Filters are grouped by fieldname in first-seen order. Filters on the same field are
		// OR'ed inside parentheses, and different fields are AND'ed. For example, status=Open,
		// status=Draft and owner=x give `where ( a.U&"status" = E'Open' or a.U&"status" = E'Draft'
		// ) and a.U&"owner" = E'x'`.
		Map<String, List<List<Object>>> mapFilters = new LinkedHashMap<String, List<List<Object>>>();
		for (List<Object> filter : filters_as_list) {
			String filterDocType = (String)filter.get(0);
			String fieldname = (String)filter.get(1);
			String filterTableName = ERP_Utils.getTableName(userInfo, filterDocType);

			// A filter on any table other than this doctype's is logged and dropped. _assign
			// filters are dropped here because the join above already applies them, and their
			// value is never used.
			if (!filterTableName.equals(doctype.getTableNameFormat("\"${sn}\".\"${tn}\"", userInfo.getSchemaName()))) {
				System.out.println("***** Unhandled cases: filterTableName is not equals to the doctype.");
				continue;
			}
			if ("_assign".equals(fieldname))
				continue;

			List<List<Object>> list = null;
			if (mapFilters.containsKey(fieldname)) {
				list = mapFilters.get(fieldname);
			} else {
				list = new ArrayList<List<Object>>();
				mapFilters.put(fieldname, list);
			}
			list.add(filter);
		}

		for (Entry<String, List<List<Object>>> entry : mapFilters.entrySet()) {
			List<List<Object>> entry_value = entry.getValue();

			if (addAnd)
				sb.append("and ");
			else {
				sb.append("where ");
				addAnd = true;
			}
			
			if (entry_value.size()>1)
				sb.append("( ");

			boolean addOr = false;
			for (List<Object> filter : entry_value) {
				String fieldname = (String)filter.get(1);

				if (addOr)
					sb.append("or ");
				else
					addOr = true;

				// _user_tags filters test b.tag from the tags join. Any other fieldname becomes a
				// U& quoted identifier: backslashes and double quotes are doubled, and '$' is
				// written as a U& escape so no bare dollar sign lands in the $$ body.
				if ("_user_tags".equals(fieldname))
					sb.append("b.tag");
				else
					sb.append("a.U&\""+String.valueOf(fieldname).replace("\\", "\\\\").replace("\"", "\"\"").replace("$", "\\0024")+"\"");

				Object filterValue = filter.get(3);
				// A null value with "=" becomes `is null`. Any other operator is trimmed,
				// lower-cased and has its whitespace collapsed before it is checked against the
				// allowed list. For example, " NOT   Like " becomes "not like", while an operator
				// outside the list throws IllegalArgumentException.
				if ( (filterValue==null) && filter.get(2).toString().equals("="))
					sb.append(" is ");
				else {
					String op = String.valueOf(filter.get(2)).trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
					if (!op.matches("=|!=|<>|<|>|<=|>=|like|not like|in|not in|is|is not"))
						throw new IllegalArgumentException("Unsupported filter operator: " + filter.get(2));
					sb.append(" ");
					sb.append(op);
					sb.append(" ");
				}

				// Values are rendered as follows: null becomes null; a Double is written unquoted,
				// so JSON 5 appears as 5.0; a List becomes a parenthesised, comma-separated list
				// for in and not in; anything else becomes one E'' string literal.
				if (filterValue==null)
					sb.append("null");
				else if (filterValue instanceof Double)
					sb.append(filterValue.toString());
				else if (filterValue instanceof List) {
					@SuppressWarnings("rawtypes")
					List list = (List)filterValue;
					sb.append("(");
					boolean addComma = false;
					for (Object item :list) {
						if (addComma)
							sb.append(",");
						else
							addComma = true;
						// backslashes and quotes inside values are doubled and '$' is escaped, so a value stays literal and cannot close the $$ body
						sb.append("E'"+String.valueOf(item).replace("\\", "\\\\").replace("'", "''").replace("$", "\\x24")+"'");
					}
					sb.append(")");
				} else
					sb.append("E'"+filterValue.toString().replace("\\", "\\\\").replace("'", "''").replace("$", "\\x24")+"'");

				sb.append("\n");
			}
			if (entry_value.size()>1)
				sb.append(")\n");
		}

		if (order_by!=null) {
			// The sort column is quoted with the same identifier rules as filter fields, and
			// order_by_order follows it when it is given.
			sb.append("order by U&\""+order_by.replace("\\", "\\\\").replace("\"", "\"\"").replace("$", "\\0024")+"\"" );
			if (order_by_order!=null)
				sb.append(" " +order_by_order);
			sb.append("\n");
		}
		// Paging values are left as placeholders for the caller to substitute.
		sb.append("limit ${limit_page_length} offset ${limit_start};" +"\n");
		sb.append("\n");
		
		// Unlike __m, which is dropped at the end of the block, rv_main and the other rv_* temp
		// tables remain in the session after the block finishes.
		sb.append("create temp table rv_main as" +"\n");
		sb.append("select" +"\n");
		sb.append("\"SR_KEY\"" +"\n");
		for (Entry<String, AgmDocBaseField> entry : doctype.fields.entrySet()) {
			String key = entry.getKey();
			AgmDocBaseField baseField = entry.getValue();
			if (baseField instanceof AgmDocField) {
				AgmDocField value = (AgmDocField)baseField;

				boolean included = includeInReportView(doctype, value);
				if (!included)
					included = request_fields.containsKey(key);
				if (included) {
					sb.append(",\""+key+"\""+"\n");
				}
			}
		}
		sb.append("from __m;" +"\n");

		if (doctype.has_field_assign) {
			sb.append("\n");
			sb.append("create temp table rv_assign as" +"\n");
			sb.append("select a.\"SR_KEY\"" +"\n");
			sb.append(",b.owner"+"\n");
			sb.append("from __m a" +"\n");
			sb.append("inner  join " +userInfo.getSchemaName()+".\"tabToDo\" b on b.reference_type='" +doctype.docname +"'");
			sb.append(" and a.name=b.reference_name" +"\n");
			sb.append("order by a.\"SR_KEY\";" +"\n");
		}

		if (doctype.has_field_comments) {
			// Comments are matched on the doctype's title field, and on name when no title field
			// is set.
			String title_field = doctype.getTitleField();
			if (title_field==null || title_field.length()==0)
				title_field = "name";

			sb.append("\n");
			sb.append("create temp table rv_comments as" +"\n");
			sb.append("select b.\"SR_KEY\"" +"\n");
			sb.append(",a.\"SR_KEY\" \"PARENT_KEY\"" +"\n");
			sb.append(",b.name" +"\n");
			sb.append(",b.sender \"by\"" +"\n");
			sb.append(",b.content \"comment\"" +"\n");
			sb.append("from __m a" +"\n");
			sb.append("inner  join " +userInfo.getSchemaName()+".\"tabCommunication\" b ");
			sb.append("on b.communication_type='Comment' and b.reference_doctype='" +doctype.docname +"'" +" and a." +title_field +"=b.reference_name"+"\n");
			sb.append("order by b.\"SR_KEY\";" +"\n");
		}

		// Likes and tags child rows for the page rows only, ordered by PARENT_KEY so each parent's
		// rows are grouped together.
		if (doctype.has_field_liked_by) {
			sb.append("\n");
			sb.append("create temp table rv_likes as" +"\n");
			sb.append("select b.*" +"\n");
			sb.append("from __m a" +"\n");
			sb.append("inner  join " +doctype.getTableName(schemaName, "_Likes") +" b on a.\"SR_KEY\" = b.\"PARENT_KEY\"" +"\n");
			sb.append("order by b.\"PARENT_KEY\";" +"\n");
		}

		if (doctype.has_field_user_tags) {
			sb.append("\n");
			sb.append("create temp table rv_tags as" +"\n");
			sb.append("select b.*" +"\n");
			sb.append("from __m a" +"\n");
			sb.append("inner  join " +doctype.getTableName(schemaName, "_Tags") +" b on a.\"SR_KEY\" = b.\"PARENT_KEY\"" +"\n");
			sb.append("order by b.\"PARENT_KEY\";" +"\n");
		}
		
		sb.append("\n");
		sb.append("drop table __m;\n");
		sb.append("end\n");
		sb.append("$$;");

		return sb.toString();
	}

	@Override
	public int checkDocExists(DbHandle handle, String schemaName, AgmDocType doctype, String name) throws SQLException {
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT CASE WHEN EXISTS (");
		sb.append(" SELECT 1");
		sb.append(" FROM " +doctype.getTableName(schemaName));
		sb.append(" WHERE name = ?");
		sb.append(" ) THEN 1 ELSE 0 END;");
		String sql = sb.toString();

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

		if (ans==null)
			return 0;
		return ans;
	}

	@Override
	public int checkRecExists(DbHandle handle, String schemaName, String tableName, String name) throws SQLException {
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT CASE WHEN EXISTS (");
		sb.append(" SELECT 1");
		sb.append(" FROM \"" +tableName +"\"");
		sb.append(" WHERE name = ?");
		sb.append(" ) THEN 1 ELSE 0 END;");
		String sql = sb.toString();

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

		if (ans==null)
			return 0;
		return ans;
	}

	@Override
	public String getDoc(AgmUserInfo userInfo, AgmDocType doctype, GetDoc_Options options) {
		String schemaName=userInfo.getSchemaName();


		StringBuffer sb = new StringBuffer();

		sb.append("do $$\n");
		sb.append("declare __user_name varchar(64)=${user_name};\n");
		sb.append("declare __name varchar(64)=${name};\n");
		sb.append("begin\n");

		sb.append("create temp table doc_main as\n");
		sb.append("select\n");
		sb.append("\"SR_KEY\"\n");
		sb.append(",\"SR_KEY\" idx"+"\n");
		for (Entry<String, AgmDocBaseField> entry : doctype.fields.entrySet()) {
			String doc_key = entry.getKey();
			AgmDocBaseField field = entry.getValue();
			if ((field instanceof AgmDocField_SectionBreak) || (field instanceof AgmDocField_ColumnBreak))
				continue;
			sb.append(",\""+doc_key+"\"" +"\n");
		}
		sb.append("from " +doctype.getTableName(schemaName) +"\n");
		sb.append("where name=__name;\n");

		sb.append("\n");


		sb.append("create temp table doc_tags as" +"\n");
		sb.append("select b.\"PARENT_KEY\"" +"\n");
		sb.append(", b.tag" +"\n");

		sb.append("from " +doctype.getTableName(schemaName)+ " a" +"\n");
		sb.append("inner join " +doctype.getTableName(schemaName, "_Tags") +" b on a.\"SR_KEY\"=b.\"PARENT_KEY\"" +"\n");
		sb.append("where a.name=__name;" +"\n");
		
		if (options.get_docinfo_communications) {
			// For the Communication doctype itself, `select null where 1=0` still creates
			// doc_comments, but with zero rows.
			if ("Communication".equals(doctype.docname)) {
				sb.append("\n");
				sb.append("create temp table doc_comments as\n");
				sb.append("select null where 1=0;\n");
			} else {
				sb.append("\n");
				sb.append("create temp table doc_comments as" +"\n");
				sb.append("select b.\"SR_KEY\""+"\n");
				sb.append(", 'Communication' doctype"+"\n");
				sb.append(", b.name" +"\n");
				sb.append(", b.timeline_doctype" +"\n");
				sb.append(", b.timeline_name" +"\n");
				sb.append(", b.reference_doctype" +"\n");
				sb.append(", b.reference_name" +"\n");
				sb.append(", b.communication_type" +"\n");
				sb.append(", b.communication_medium" +"\n");
				sb.append(", b.comment_type" +"\n");
				sb.append(", b.link_doctype" +"\n");
				sb.append(", b.link_name" +"\n");
				sb.append(", b.sender" +"\n");
				sb.append(", b.sender_full_name" +"\n");
				sb.append(", b.subject" +"\n");
				sb.append(", b.delivery_status" +"\n");
				sb.append(", b.content" +"\n");
				sb.append(", b.creation"+"\n");
				sb.append("from " +userInfo.getSchemaName()+".\"tabCommunication\" b" +"\n");
				// A communication is included when either its timeline pair or its reference pair
				// points at this document.
				sb.append("where ( b.timeline_doctype='" +doctype.docname +"' and b.timeline_name=__name )" +"\n");
				sb.append("or ( b.reference_doctype='" +doctype.docname+ "' and b.reference_name=__name );" +"\n");
			}
		}

		if (options.get_docinfo_permissions) {
			// The template is filled in on a local copy, so the field keeps its placeholders for
			// later calls.
			String sql_permissions_get = tsql_permissions_get.replace("${DOCTYPE_NAME}", "'"+doctype.docname+"'");
			sql_permissions_get = sql_permissions_get.replace("${USER-SCHEMA}", userInfo.getSchemaName());
			sb.append("\n");
			sb.append("create temp table doc_perms as\n");
			sb.append(sql_permissions_get);
		}


		if(options.get_docinfo_assignments) {
			sb.append("\n");
			sb.append("create temp table doc_assign as" +"\n");
			sb.append("select a.owner" +"\n");
			sb.append(", a.name" +"\n");
			sb.append(", a.description" +"\n");
			sb.append("from " +userInfo.getSchemaName()+".\"tabToDo\" a" +"\n");
			sb.append("where a.reference_type='" +doctype.docname +"' and a.reference_name=__name;" +"\n");
		}

		sb.append("end\n");
		sb.append("$$;");

		return sb.toString();
	}

	@Override
	public String getDocRel(AgmUserInfo userInfo, AgmDocType doctype, AgmDocType doctype_remote, String relationship_remoteFieldName, String relationship_name_in_doc) {
		StringBuffer sb = new StringBuffer();

		sb.append("do $$\n");
		sb.append("declare __name varchar(64)=${name};\n");
		sb.append("begin\n");

		sb.append("create temp table doc_rel as\n");
		sb.append("select" +"\n");
		sb.append("b.\"SR_KEY\""+"\n");
		sb.append(",b.\"SR_KEY\" idx"+"\n");
		for (String doc_key : doctype_remote.fields.keySet()) {
			AgmDocBaseField field = doctype_remote.fields.get(doc_key);
			if ((field instanceof AgmDocField_ColumnBreak) || (field instanceof AgmDocField_SectionBreak))
				continue;
			sb.append(",b.\""+doc_key +"\"" +"\n");
		}
		sb.append("from " +doctype.getTableName(userInfo.getSchemaName())+ " a" +"\n");
		sb.append("inner join " +doctype_remote.getTableName(userInfo.getSchemaName())+ " b" +" on a.name=b.\"" +relationship_remoteFieldName +"\"" +"\n");
		if ( ! "__onload".equals(relationship_name_in_doc) ) {
			sb.append("and b.parentfield='" +relationship_name_in_doc +"'" +"\n");
		}
		sb.append("where a.name=__name;\n");

		sb.append("end\n");
		sb.append("$$;");

		return sb.toString();
	}

	/**
	 * Shared instance, built when the class initializes; this is also when the permissions
	 * template file is read.
	 */
	public static AgmErpDatasource_PostgreSQL Instance = new AgmErpDatasource_PostgreSQL();
}
