/*
 * Writes document maps as rows of per-doctype tables over JDBC. doInsertDocEntry builds a
 * parameterized INSERT from the map keys that are fields of the doctype. doUpdateDocEntry builds
 * an UPDATE keyed by the "name" value. Keys that name a relationship are set aside, and only after
 * the parent row is written are their child rows passed through doProcessDocEntryRelationships to
 * doDoc_Assoc, which chooses insert or update for each child row. When an insert has a naming
 * series but no name, a second statement derives the name and reads it back into
 * DbTask_Result.new_name, which is then written into the children's "parent" key. The caller's
 * maps are changed in place (docstatus, creation, modified, modified_by, and the name of local
 * child rows).
 */
package com.telbetra.erpnext;

import com.telbetra.db.DbDialectMSSQL;
import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.objects.AgmDocField;
import com.telbetra.erpnext.objects.AgmDocType;
import com.telbetra.erpnext.objects.AgmDocType_Relationship;
import com.telbetra.web.AgmUserInfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DbTask_Operation {

	private DbTask_Operation() {
	}

	/**
	 * Binds the schema and procedure names to the dialect query from FSQL and returns column 1 of
	 * the last row read, or 0 when there is no result set or no row.
	 */
	public int doCheckStoredProcedureExists(DbHandle handle, String schemaName, String spName)
			throws SQLException {
		String sql = FSQL.Instance.checkStoredProcedureExists();
		PreparedStatement stmt = handle.getConnection().prepareStatement(sql);
		stmt.setObject(1, schemaName);
		stmt.setObject(2, spName);
		boolean hasResult = stmt.execute();
		// An Integer, so that "no row" can be told apart from a real value.
		Integer ans = null;
		if (hasResult) {
			ResultSet rs = stmt.getResultSet();
			while (rs.next()) {
				ans = rs.getInt(1);
			}
			rs.close();
		}
		stmt.close();
		if (ans == null) {
			return 0;
		} else {
			return ans;
		}
	}

	/**
	 * Sets docstatus to 1 only for action "Submit" (0 for any other action, null included) and
	 * overwrites creation and modified with the same timestamp before building the SQL; it returns
	 * true, and failures surface as SQLException.
	 */
	public boolean doInsertDocEntry(AgmUserInfo login, DbHandle handle, AgmDocType doctype,
			Map<String, Object> doc, String action, DbTask_Result result) throws SQLException {
		Timestamp now = new Timestamp(new Date().getTime());
		if ("Submit".equals(action)) {
			doc.put("docstatus", 1);
		} else {
			doc.put("docstatus", 0);
		}
		doc.put("creation", now);
		doc.put("modified", now);
		doc.put("modified_by", login.getErpName());

		// A space, so the whole INSERT stays on one line.
		final String EOL = " ";
		String sql_insert = "insert into " + doctype.getTableName(login.getSchemaName()) + "(" + EOL;
		String sql_values = " values(";

		boolean addComma = false;

		List values = new ArrayList();

		String naming_series = null;
		String name = null;
		boolean update_name = false;

		AgmDocType_Relationship relationship = null;
		List<AgmDocType_Relationship> relationships = null;
		for (Map.Entry<String, Object> entry : doc.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();

			// Null for keys that are not doctype fields; it is only dereferenced after the
			// containsKey check below has passed.
			AgmDocField docfield = (AgmDocField) doctype.fields.get(key);

			// These two are captured before any key is skipped; an empty naming series counts as
			// none.
			if ("naming_series".equals(key)) {
				naming_series = (String) value;
				if (naming_series.length() == 0) {
					naming_series = null;
				}
			} else if ("name".equals(key)) {
				name = (String) value;
			}

			if ("doctype".equals(key)) {
				continue;
			}

			// "__" keys are not written to the row but handed back to the caller through
			// result.map.
			if (key.startsWith("__")) {
				result.map.put(key, value);
				continue;
			}

			// Child-row lists are deferred so they are written after the parent row and its
			// generated name exist.
			if ((relationship = doctype.getRelationshipByNameInDoc(key)) != null) {
				if (relationships == null) {
					relationships = new ArrayList<AgmDocType_Relationship>();
				}
				relationships.add(relationship);
				continue;
			}
			if (!doctype.fields.containsKey(key)) {
				System.out.println("--- Ignoring key=" + key + ", value=" + value);
				continue;
			}

			// Column names are double-quoted. Columns and placeholders grow in the same map
			// iteration order, so values lines up with the ? positions.
			if (addComma) {
				sql_insert += ",";
				sql_values += ",";
			} else {
				addComma = true;
			}
			sql_insert += "\"" + key + "\"" + EOL;
			sql_values += "?";

			// creation and modified are already Timestamps from the puts above unless the doc map
			// ignores them; "time" fields become datetimes and "date" fields java.sql.Date through
			// FSQL.
			if ("creation".equals(key)) {
				if (!(value instanceof Timestamp)) {
					value = FSQL.Instance.getDataDatetime(value);
				}
			} else if ("modified".equals(key)) {
				if (!(value instanceof Timestamp)) {
					value = FSQL.Instance.getDataDatetime(value);
				}
			} else if ("time".equals(docfield.getDbDatatype())) {
				if (!(value instanceof Timestamp)) {
					value = FSQL.Instance.getDataDatetime(value);
				}
			} else if ("date".equals(docfield.getDbDatatype())) {
				if (!(value instanceof java.sql.Date)) {
					value = FSQL.Instance.getDataDate(value);
				}
			}
			values.add(value);
		}

		sql_insert += ")";
		sql_values += ")";
		// For fields a and b on table T this yields: insert into T( "a" ,"b" ) values(?,?);
		String sql = sql_insert + sql_values + ";";
		if (ErpNext_Vars.debug_doc_operation) {
			System.out.println("--- sql : " + sql);
		}
		try (PreparedStatement stmt = handle.getConnection().prepareStatement(sql)) {
			int sql_idx = 1;
			for (Object value : values) {
				if (ErpNext_Vars.debug_doc_operation) {
					if (value instanceof String) {
						System.out.println("--- " + sql_idx + " [" + value.toString().length() + "] <- "
								+ value);
					} else {
						System.out.println("--- " + sql_idx + " <- " + value);
					}
				}
				stmt.setObject(sql_idx, value);
				sql_idx++;
			}
			stmt.executeUpdate();
		}

		// A name is generated only when a non-empty naming series is given and the name is null or
		// empty.
		if (naming_series != null) {
			if (name == null || name.length() == 0) {
				update_name = true;
			}
		}
		if (update_name) {
			sql = "";
			// On MSSQL, nocount on hides the update count, so execute() returns true for the later
			// select.
			if (FSQL.Instance.getDialect() == DbDialectMSSQL.Instance) {
				sql += "set nocount on;\n";
			}

			sql += "\nupdate " + doctype.getTableName(login.getSchemaName());
			if (FSQL.Instance.getDialect() == DbDialectMSSQL.Instance) {
				// The new name is the series followed by SR_KEY padded to six digits: series "SO-"
				// with SR_KEY 42 gives "SO-000042" (right('000000'+'42',6) on MSSQL,
				// to_char(42,'FM000000') on PostgreSQL).
				sql += " set name=?";
				sql += "+right('000000'+convert(varchar(10),SR_KEY), 6 )";
				sql += " where \"SR_KEY\"=IDENT_CURRENT('"
						+ doctype.getTableNameFormat("${sn}.${tn}", login.getSchemaName()) + "')";
			} else {
				sql += " set name=?";
				sql += "||to_char(\"SR_KEY\",'FM000000')";
				// The row is found by the current value of the table's "<tn>_seq" sequence,
				// lower-cased; on MSSQL it is the table's IDENT_CURRENT.
				sql += " where \"SR_KEY\"=currval('"
						+ doctype.getTableNameFormat("${sn}.\"${tn}_seq\"", login.getSchemaName()).toLowerCase() + "')";
			}
			sql += ";\n";

			if (FSQL.Instance.getDialect() == DbDialectMSSQL.Instance) {
				sql += "set nocount off;\n";
			}

			sql += "select name";
			sql += " from " + doctype.getTableName(login.getSchemaName());
			if (FSQL.Instance.getDialect() == DbDialectMSSQL.Instance) {
				sql += " where \"SR_KEY\"=IDENT_CURRENT('"
						+ doctype.getTableNameFormat("${sn}.${tn}", login.getSchemaName()) + "');";
			} else {
				sql += " where \"SR_KEY\"=currval('"
						+ doctype.getTableNameFormat("${sn}.\"${tn}_seq\"", login.getSchemaName()).toLowerCase() + "');";
			}

			if (ErpNext_Vars.debug_doc_operation) {
				System.out.println("--- sql : " + sql);
			}
			try (PreparedStatement stmt = handle.getConnection().prepareStatement(sql)) {
				// The only placeholder is the name prefix in "set name=?".
				stmt.setObject(1, naming_series);
				boolean execute = stmt.execute() || stmt.getMoreResults(); // PostgreSQL: the update count comes first
				if (execute) {
					ResultSet rs = stmt.getResultSet();
					// new_name stays null when the select returns no row.
					if (rs.next()) {
						result.new_name = rs.getString(1);
					}
				}
			}
		}

		if (relationships != null) {
			doProcessDocEntryRelationships(login, handle, doc, action, relationships, result);
		}

		return true;
	}

	/**
	 * Works like the insert, except that an existing creation value is kept, EOL is a newline, and
	 * the "name" value goes into the where clause instead of the set list.
	 */
	public void doUpdateDocEntry(AgmUserInfo login, DbHandle handle, AgmDocType doctype,
			Map<String, Object> doc, String action) throws SQLException {
		Timestamp now = new Timestamp(new Date().getTime());
		if ("Submit".equals(action)) {
			doc.put("docstatus", 1);
		} else {
			doc.put("docstatus", 0);
		}
		if (doc.get("creation") == null) {
			doc.put("creation", now);
		}
		doc.put("modified", now);
		doc.put("modified_by", login.getErpName());

		final String EOL = "\n";
		String sql = "update " + doctype.getTableName(login.getSchemaName()) + " set" + EOL;

		boolean addComma = false;

		List values = new ArrayList();
		List where_values = new ArrayList();

		AgmDocType_Relationship relationship = null;
		List<AgmDocType_Relationship> relationships = null;
		for (Map.Entry<String, Object> entry : doc.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			AgmDocField docfield = (AgmDocField) doctype.fields.get(key);

			if ("doctype".equals(key)) {
				continue;
			} else if ("__last_sync_on".equals(key)) {
				continue;
			} else if ("__unsaved".equals(key)) {
				continue;
			} else if ("idx".equals(key)) {
				continue;
			} else if ("name".equals(key)) {
				// Bound after every set value, matching " where name=?" at the end of the
				// statement.
				where_values.add(value);
				continue;
			}

			if ("__onload".equals(key)) {
				continue;
			}

			if ((relationship = doctype.getRelationshipByNameInDoc(key)) != null) {
				if (relationships == null) {
					relationships = new ArrayList<AgmDocType_Relationship>();
				}
				relationships.add(relationship);
				continue;
			}
			if (!doctype.fields.containsKey(key)) {
				System.out.println("--- Ignoring key=" + key + ", value=" + value);
				continue;
			}

			if (addComma) {
				sql += ",";
			} else {
				addComma = true;
			}
			// For fields a and b and name X this yields update T set "a"=?, "b"=? where name=?,
			// with a, b and X bound in that order.
			sql += " \"" + key + "\"=?" + EOL;

			if ("creation".equals(key)) {
				if (!(value instanceof Timestamp)) {
					value = FSQL.Instance.getDataDatetime(value);
				}
			} else if ("modified".equals(key)) {
				if (!(value instanceof Timestamp)) {
					value = FSQL.Instance.getDataDatetime(value);
				}
			} else if ("time".equals(docfield.getDbDatatype())) {
				if (!(value instanceof Timestamp)) {
					value = FSQL.Instance.getDataDatetime(value);
				}
			} else if ("date".equals(docfield.getDbDatatype())) {
				if (!(value instanceof java.sql.Date)) {
					value = FSQL.Instance.getDataDate(value);
				}
			}
			values.add(value);
		}

		sql += " where name=?";
		if (ErpNext_Vars.debug_doc_operation) {
			System.out.println("--- sql : " + sql);
		}
		try (PreparedStatement stmt = handle.getConnection().prepareStatement(sql)) {
			int sql_idx = 1;
			for (Object value : values) {
				if (ErpNext_Vars.debug_doc_operation) {
					if (value instanceof String) {
						System.out.println("--- " + sql_idx + " [" + value.toString().length() + "] <- "
								+ value);
					} else {
						System.out.println("--- " + sql_idx + " <- " + value);
					}
				}
				stmt.setObject(sql_idx++, value);
			}
			for (Object value : where_values) {
				stmt.setObject(sql_idx++, value);
			}
			stmt.executeUpdate();
		}

		if (relationships != null) {
			// A null result means child rows keep their own "parent" value on update.
			doProcessDocEntryRelationships(login, handle, doc, action, relationships, null);
		}
	}

	/**
	 * Reads the row list stored under each relationship's fieldname. Once an insert has produced
	 * new_name, it replaces "parent" in every child row that already has that key, before the row
	 * is saved.
	 */
	public void doProcessDocEntryRelationships(AgmUserInfo login, DbHandle handle,
			Map<String, Object> doc, String action, List<AgmDocType_Relationship> relationships,
			DbTask_Result result) throws SQLException {
		for (AgmDocType_Relationship entry : relationships) {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> list = (List<Map<String, Object>>) doc.get(entry.fieldname);
			for (Map<String, Object> doc_assoc : list) {
				if (result != null) {
					if (result.new_name != null) {
						if (doc_assoc.containsKey("parent")) {
							doc_assoc.put("parent", result.new_name);
						}
					}
				}
				doDoc_Assoc(login, handle, entry, doc_assoc, action);
			}
		}
	}

	public void doDoc_Assoc(AgmUserInfo login, DbHandle handle, AgmDocType_Relationship relationship,
			Map<String, Object> doc_assoc, String action) throws SQLException {
		// The child doctype is looked up once and cached on the relationship; an unknown doctype
		// raises AssertionError.
		if (relationship.docType == null) {
			relationship.docType = ErpNext_Vars.getDocType(relationship.doctypeName, null);
			if (relationship.docType == null) {
				throw new AssertionError();
			}
		}

		if (doc_assoc.get("__islocal") != null) {
			doc_assoc.put("name", UUID.randomUUID().toString()); // --- a new row: the desk's local name is not unique
		}
		// A null result means no existing row, so the child is inserted; otherwise it is updated.
		// The after-update hook gets an empty result with no old_name.
		String checkExist = DbTask_Common.Instance.doDoc_Assoc_CheckExists(handle, login.getSchemaName(),
				relationship.docType.getTableNameFormat("${tn}", login.getSchemaName()), doc_assoc);
		if (checkExist == null) {
			DbTask_Result dbTask_Result = new DbTask_Result();
			doInsertDocEntry(login, handle, relationship.docType, doc_assoc, action, dbTask_Result);
			relationship.docType.doAfterInsert(handle, login.getSchemaName(), dbTask_Result);
		} else {
			DbTask_Result dbTask_Result = new DbTask_Result();
			doUpdateDocEntry(login, handle, relationship.docType, doc_assoc, action);
			relationship.docType.doAfterUpdate(handle, login.getSchemaName(), dbTask_Result);
		}
	}

	/**
	 * Shared singleton; the class holds no fields, so callers can share it.
	 */
	public static DbTask_Operation Instance = new DbTask_Operation();

}
