/*
 * PostgreSQL flavour of AgmSQL: it names the dialect, places every table in the "public" schema,
 * and supplies SQL fragments for new ids, timestamps and the current user. The private constructor
 * builds three catalog existence queries once and keeps them in fields that the check methods
 * return. The getData methods turn String or java.util.Date input into JDBC date types before
 * binding. Callers reach it through the single shared Instance.
 */
package com.telbetra.erpnext.configurable;

import com.telbetra.core.Global_Vars;
import com.telbetra.db.DbDialect;
import com.telbetra.db.DbDialectPostgreSQL;
import com.telbetra.erpnext.AgmSQL;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class AgmSQL_PostgreSQL extends AgmSQL
{

	private String sqlCheckTableExists;
	private String sqlCheckViewExists;
	private String sqlCheckStoredProcedureExists;
	
	@Override
	public DbDialect getDialect() {
		return DbDialectPostgreSQL.Instance;
	}

	@Override
	public String getSchemaForTable(String tableName)
	{
		// The table name is ignored, so every lookup, including the existence checks, gets the
		// same schema.
		return "public";
	}
	
	/**
	 * Each query built here takes two positional parameters, schema first and then object name,
	 * and returns one row holding 1 or 0.
	 */
	private AgmSQL_PostgreSQL()
	{
		StringBuffer sb;
		
		sb = new StringBuffer();
		sb.append("SELECT CASE WHEN EXISTS (");
		sb.append(" SELECT 1");
		sb.append(" FROM information_schema.tables");
		sb.append(" WHERE table_schema = ?");
		sb.append(" AND table_name = ?");
		sb.append(" ) THEN 1 ELSE 0 END;");
		sqlCheckTableExists = sb.toString();

		sb = new StringBuffer();
		sb.append("SELECT CASE WHEN EXISTS (");
		sb.append(" SELECT 1");
		sb.append(" FROM information_schema.views");
		sb.append(" WHERE table_schema = ?");
		sb.append(" AND table_name = ?");
		sb.append(" ) THEN 1 ELSE 0 END;");
		sqlCheckViewExists = sb.toString();

		sb = new StringBuffer();
		sb.append("SELECT CASE WHEN EXISTS (");
		sb.append(" SELECT 1");
		// Overloaded functions share one proname, so EXISTS still yields a single 1 for them.
		sb.append(" FROM pg_catalog.pg_proc");
		sb.append(" JOIN pg_namespace ON pg_catalog.pg_proc.pronamespace = pg_namespace.oid");
		sb.append(" WHERE pg_namespace.nspname = ?");
		sb.append(" AND proname = ?");
		sb.append(") THEN 1 ELSE 0 END;");
		sqlCheckStoredProcedureExists = sb.toString();
	}
	
	@Override
	public String getDatatypeDatetime()
	{
		return "timestamp with time zone";
	}
	
	private static final SimpleDateFormat sdf_timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	@Override
	public Object getDataDatetime(Object data)
	{
		// A String keeps only its first 19 characters, the yyyy-MM-dd HH:mm:ss part, so trailing
		// milliseconds or a zone are dropped. A shorter string makes substring throw
		// StringIndexOutOfBoundsException, and an unparseable one becomes
		// IllegalArgumentException. Other types pass through unchanged.
		if (data instanceof String)
		{
			String s_data = (String)data;
			java.sql.Timestamp ans = null;
			try 
			{
				ans = new java.sql.Timestamp(sdf_timestamp.parse(s_data.substring(0, 19)).getTime());	// remove anything beyond 19 chars (ms, timezone)
			}
			catch (ParseException e)
			{
				throw new IllegalArgumentException("Invalid datetime: " + s_data, e);
			}
			return ans;
		}
		else if (data instanceof java.util.Date)
		{
			java.util.Date d_data = (java.util.Date)data;
			return new java.sql.Timestamp(d_data.getTime());
		}
		else
			return data;
	}
	
	@Override
	public Object getDataDate(Object data)
	{
		// Same as getDataDatetime, but only the first 10 characters are parsed, using the shared
		// Global_Vars.sdf_date.
		if (data instanceof String)
		{
			String s_data = (String)data;
			java.sql.Date ans = null;
			try {
				ans = new java.sql.Date(Global_Vars.sdf_date.parse(s_data.substring(0, 10)).getTime());
			} catch (ParseException e) {
				throw new IllegalArgumentException("Invalid date: " + s_data, e);
			}
			return ans;
		}
		else if (data instanceof java.util.Date)
		{
			java.util.Date d_data = (java.util.Date)data;
			return new java.sql.Date(d_data.getTime());
		}
		else
			return data;
	}

	@Override
	public String getFunctionNewId() 
	{
		// The md5 hex digest is 32 characters, which uuid_in accepts as a uuid, so each call
		// yields a new random-looking id.
		return "uuid_in(md5(random()::text || now()::text)::cstring)";
	}
	
	@Override
	public String getFunctionTimestamp()
	{
		// clock_timestamp() advances within a statement, unlike now(), so every call gets the
		// actual current time.
		return "clock_timestamp()";
	}
	
	@Override
	public String getFunctionCurrentUser()
	{
	    return "current_user";
	}

	@Override
	public String checkTableExists()
	{
		return sqlCheckTableExists;
	}

	@Override
	public String checkViewExists() 
	{
		return sqlCheckViewExists;
	}

	@Override
	public String checkStoredProcedureExists() 
	{
		return sqlCheckStoredProcedureExists;
	}

	/**
	 * Static fields initialise in textual order, so sdf_timestamp already exists before this
	 * instance is built.
	 */
	public static AgmSQL_PostgreSQL Instance = new AgmSQL_PostgreSQL();	

}
