/*
 * Builds and runs JDBC statements that write document rows, their comment, seen and like child
 * rows, and communication records into schema-qualified tables. Each builder method returns SQL
 * whose placeholders follow the order in which the matching executor binds values, because both
 * walk the same key list and skip the same ignored keys. The ignored-key map is filled once in the
 * private constructor and read by both sides. Communication records go through doDoc_Comm, which
 * checks whether the name exists and then inserts or updates.
 */
package com.telbetra.erpnext;

import com.telbetra.db.DbHandle;
import com.telbetra.erpnext.objects.AgmDocType;
import com.telbetra.web.AgmUserInfo;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class DbTask_Common {
	/**
	 * Meta keys that are skipped both when building column lists and when binding values, which
	 * keeps placeholders and values aligned; only the key is checked, and the Boolean is never
	 * read.
	 */
	Map<String,Boolean> toIgnore=new LinkedHashMap<String, Boolean>();
	private DbTask_Common(){
		toIgnore.put("_comment_count", true);
		toIgnore.put("_assign", true);
		toIgnore.put("_comments", true);
		toIgnore.put("_liked_by", true);
		toIgnore.put("_user_tags", true);
		toIgnore.put("_seen", true);
	}

	/**
	 * Adds one ? per non-ignored key in list order, then appends each newDoc entry as an inline
	 * value. For example, keys [name, _seen, title] and newDoc {owner: O'Neil} give "insert
	 * T([name],[title],[owner]) values(?,?,'O''Neil')".
	 */
	public String doReportView_GetInsertSQL(String schemaName,AgmDocType agmDocType,List<String> keys,Map<String, Object> newDoc)throws SQLException {
		String sql_insert = "insert "+agmDocType.getTableName(schemaName)+"(";
		String sql_values = "values(";
		boolean addComma=false;

		for(String key:keys){
			// This must skip exactly what doReportView_Insert skips, or every later parameter
			// shifts by one.
			if(toIgnore.containsKey(key))continue;

			if(addComma){
				sql_insert+=",";
				sql_values+=",";
			}else addComma=true;

			sql_insert+="["+key+"]";
			sql_values+="?";
		}

		for (Entry<String, Object> entry: newDoc.entrySet()){
			sql_insert+=",["+entry.getKey()+"]";
			
			Object value=entry.getValue(); 
			// getdate() and SYSTEM_USER are SQL expressions; everything else is a quoted literal
			if(!value.toString().equals("getdate()")&&!value.toString().equals("SYSTEM_USER"))value="'"+value.toString().replace("'", "''")+"'";
			sql_values+=","+value;
		}

		sql_insert+=")";
		sql_values+=")";

		return sql_insert+" "+sql_values;
	}

	/**
	 * Copies SR_KEY from the first parent row with the given name; parameters are name, by and
	 * comment, then the parent name. If no parent row matches, the select returns nothing and no
	 * row is inserted.
	 */
	public String doComment_GetInsertSQL(String schemaName,AgmDocType agmDocType)throws SQLException {
		String sql = "insert "+agmDocType.getTableName(schemaName,"_Comments")+"(";
		sql+="PARENT_KEY";
		sql+=",[name]";
		sql+=",[by]";
		sql+=",[comment]";
		sql+=")";
		sql+=" select top 1 SR_KEY,?,?,?";
		sql+=" from "+agmDocType.getTableName(schemaName);
		sql+=" (nolock) where name=?";

		return sql;
	}

	/**
	 * Follows the comment insert pattern with one value column; parameters are the seen value,
	 * then the parent name.
	 */
	public String doSeen_GetInsertSQL(String schemaName,AgmDocType agmDocType)throws SQLException {
		String sql = "insert "+agmDocType.getTableName(schemaName,"_Seen")+"(";
		sql+="PARENT_KEY";
		sql+=",[seen]";
		sql+=")";
		sql+=" select top 1 SR_KEY,?";
		sql+=" from "+agmDocType.getTableName(schemaName);
		sql+=" (nolock) where name=?";

		return sql;
	}

	/**
	 * Like-table counterpart; parameters are the like value, then the parent name.
	 */
	public String doLikedBy_GetInsertSQL(String schemaName,AgmDocType agmDocType)throws SQLException {
		String sql = "insert "+agmDocType.getTableName(schemaName,"_Likes")+"(";
		sql+="PARENT_KEY";
		sql+=",[like]";
		sql+=")";
		sql+=" select top 1 SR_KEY,?";
		sql+=" from "+agmDocType.getTableName(schemaName);
		sql+=" (nolock) where name=?";

		return sql;
	}

	/**
	 * The name key is left out of the set list and used for the final where placeholder. For
	 * example, keys [name, title, _assign, status] give "update T set title=?,status=? where
	 * name=?".
	 */
	public String doReportView_GetUpdateSQL(String schemaName,AgmDocType agmDocType,List<String> keys)throws SQLException {
		String sql = "update "+agmDocType.getTableName(schemaName)+" set ";
		boolean addComma=false;

		for(String key:keys){
			if(toIgnore.containsKey(key)||"name".equals(key))continue;

			if(addComma) sql+=",";
			else addComma=true;

			sql+=key+"=?";
		}

		sql+=" where name=?";
		return sql;
	}

	/**
	 * value is parallel to keys: key_idx advances for every key, while sql_idx advances only for
	 * bound keys, which matches the column order from doReportView_GetInsertSQL.
	 */
	public void doReportView_Insert(DbHandle handle,AgmDocType agmDocType,List<String> keys,String sql,List<Object> value,Map<String, Object> newDoc,CalculateObj calculateObj)throws SQLException {
		// A null calculator falls back to the shared default instance.
		if(calculateObj==null)calculateObj=CalculateObj_Default.Instance;

		PreparedStatement stmt = handle.getConnection().prepareStatement(sql);
		int key_idx=0;
		int sql_idx=1;
		for(String key:keys){
			// The value is read before the skip check so that key_idx stays in step with keys even
			// for ignored keys.
			Object object=value.get(key_idx++);
			if(toIgnore.containsKey(key))continue;

			// The calculator receives the parameter position and key and may replace the value
			// that gets bound.
			object=calculateObj.doCalculate(sql_idx,key,object);
			stmt.setObject(sql_idx++, object);
		}
		
		stmt.executeUpdate();
		stmt.close();
	}
	
	/**
	 * Binds values by position in list order, so the list must follow the placeholder order of the
	 * comment, seen or like SQL, with the parent name last.
	 */
	public void doAssoc_Insert(DbHandle handle,String sql,List<Object> values)throws SQLException {
		PreparedStatement stmt = handle.getConnection().prepareStatement(sql);
		int sql_idx=1;
		for(Object value:values)stmt.setObject(sql_idx++, value);
		
		stmt.executeUpdate();
		stmt.close();
	}	

	public void doReportView_Update(DbHandle handle,AgmDocType agmDocType,List<String> keys,String sql,List<Object> value,CalculateObj calculateObj)throws SQLException {
		if(calculateObj==null)calculateObj=CalculateObj_Default.Instance;

		PreparedStatement stmt = handle.getConnection().prepareStatement(sql);
		int key_idx=0;
		int sql_idx=1;
		String name=null;
		for(String key:keys){
			Object object=value.get(key_idx++);
			if(toIgnore.containsKey(key))continue;

			// The name value is held back and bound after all set columns, filling the where
			// placeholder; if keys has no name, null is bound there.
			if("name".equals(key)){
				name=(String)object;
			}else {
				object=calculateObj.doCalculate(sql_idx,key,object);
				stmt.setObject(sql_idx++, object);
			}
		}
		stmt.setObject(sql_idx++, name);
		
		stmt.executeUpdate();
		stmt.close();
	}

	/**
	 * Returns the name only when checkRecExists reports exactly 1; otherwise it returns null.
	 */
	public String doDoc_Assoc_CheckExists(DbHandle handle,String schemaName,String tableName,Map<String, Object> doc_assoc)throws SQLException {
		String name=(String) doc_assoc.get("name");
		int checkExist=FErpDatasource.Instance.checkRecExists(handle,schemaName, tableName, name);
		if(checkExist==1)return name;
		return null;
	}

	/**
	 * Returns the raw result; doDoc_Comm treats 0 as absent and any other value as present.
	 */
	public int doDoc_Comm_CheckExists(DbHandle handle,String schemaName,String tableName,Map<String, Object> doc_assoc)throws SQLException {
		String name=(String) doc_assoc.get("name");
		return FErpDatasource.Instance.checkRecExists(handle,schemaName, tableName, name);
	}
	
	/**
	 * The column order comes from the map's iteration order, and values are bound in that same
	 * order; doctype and _liked_by are left out.
	 */
	public void doDoc_Comm_Insert(AgmUserInfo login,DbHandle handle,Map<String, Object> doc_assoc)throws SQLException {
		String EOL="";
		String sql_insert = "insert into ["+login.getSchemaName()+"].\"tabCommunication\"(";
		String sql_values = " values(";
		boolean addComma=false;
		List<Object> values=new ArrayList<Object>();

		for(Entry<String, Object> entry:doc_assoc.entrySet()){
			String key=entry.getKey();
			Object value=entry.getValue();
			
			if("doctype".equals(key) || "_liked_by".equals(key))continue;

			if(addComma){
				sql_insert+=","+EOL;
				sql_values+=","+EOL;
				
			}else addComma=true;

			sql_insert+="\""+key+"\"";
			sql_values+="?";
			// Timestamps are converted through FSQL before binding.
			if("creation".equals(key)){value=FSQL.Instance.getDataDatetime(value);}
			else if("modified".equals(key)){value=FSQL.Instance.getDataDatetime(value);}

			values.add(value);
		}
		// With no docstatus, 0 and the login's ERP name are inlined; the name has its quotes
		// doubled, and String.valueOf turns a null name into the text null.
		if(!doc_assoc.containsKey("docstatus")){
			sql_insert+=",docstatus,owner";
			sql_values+=",0,'"+String.valueOf(login.getErpName()).replace("'", "''")+"'";
		}

		sql_insert+=")";
		sql_values+=")";
		String sql = sql_insert+sql_values;
		
		if(ErpNext_Vars.debug_doc_operation)System.out.println("--- sql : "+sql);

		PreparedStatement stmt = handle.getConnection().prepareStatement(sql);
		int sql_idx=1;
		for(Object value:values){
			if(ErpNext_Vars.debug_doc_operation){
				if(value instanceof String)System.out.println("--- "+sql_idx+" ["+value.toString().length()+"]<- "+value);
				else System.out.println("--- "+sql_idx+" <- "+value);
			}
			stmt.setObject(sql_idx++, value);
		}

		stmt.executeUpdate();
		stmt.close();
	}
	
	public void doDoc_Comm_Update(AgmUserInfo login,DbHandle handle,Map<String, Object> doc_assoc)throws SQLException {
		String EOL="\n";
		String sql = "update ["+login.getSchemaName()+"].\"tabCommunication\" set\n";
		boolean addComma=false;
		List<Object> values=new ArrayList<Object>();
		List<Object> where_values=new ArrayList<Object>();
		
		for(Entry<String, Object> entry:doc_assoc.entrySet()){
			String key=entry.getKey();
			Object value=entry.getValue();

			// doctype and idx are never written, name moves to the where clause, and the tag, like
			// and comment fields are skipped.
			if("doctype".equals(key) || "idx".equals(key))continue;

			if("name".equals(key)){where_values.add(value);continue;}
			else if("_user_tags".equals(key)||"_liked_by".equals(key)||"_comments".equals(key))continue;
			
			if(addComma){
				sql+=",";
			}else addComma=true;

			sql+=" ["+key+"]=?"+EOL;
			if("creation".equals(key)){value=FSQL.Instance.getDataDatetime(value);}
			else if("modified".equals(key)){value=FSQL.Instance.getDataDatetime(value);}

			values.add(value);
		}
		
		sql+=" where name=?";
		
		if(ErpNext_Vars.debug_doc_operation)System.out.println("--- sql : "+sql);

		PreparedStatement stmt = handle.getConnection().prepareStatement(sql);
		int sql_idx=1;
		for(Object value:values){
			if(ErpNext_Vars.debug_doc_operation){
				if(value instanceof String)System.out.println("--- "+sql_idx+" ["+value.toString().length()+"]<- "+value);
				else System.out.println("--- "+sql_idx+" <- "+value);
			}
			stmt.setObject(sql_idx++, value);
		}
		
		// The where values go after all set values, matching the trailing "where name=?".
		for(Object value:where_values)stmt.setObject(sql_idx++, value);
		stmt.executeUpdate();
		stmt.close();
	}

	/**
	 * An existence count of 0 leads to an insert; any other count leads to an update keyed by
	 * name.
	 */
	public void doDoc_Comm(AgmUserInfo login,DbHandle handle,Map<String, Object> comm)throws SQLException {
		int checkExist=doDoc_Comm_CheckExists(handle, login.getSchemaName(),"tabCommunication",comm);
		if(checkExist==0)doDoc_Comm_Insert(login,handle,comm);
		else doDoc_Comm_Update(login,handle,comm);
	}
	
	/**
	 * This is the only instance, since the constructor is private.
	 */
	public static DbTask_Common Instance = new DbTask_Common();
}
