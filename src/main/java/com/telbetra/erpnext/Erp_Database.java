/*
 * Pools JDBC connections as DbHandles in a list whose positions match each handle's idx, shared
 * through the single Instance. acquireDb takes the first idle handle in list order. It reuses that
 * handle when its connection still validates, swaps in a fresh connection at the same index when
 * it does not, and appends a new handle only when none is idle. releaseDb clears the handle's temp
 * tables and marks it idle again. Both methods are synchronized on the instance, so the in_use
 * flags, the list and the cached driver change under one lock.
 */
package com.telbetra.erpnext;

import com.telbetra.core.Global_Vars;
import com.telbetra.db.DbHandle;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;

/** The JDBC pool of DbHandles; every acquireDb is paired with a releaseDb in a finally. */
public class Erp_Database {

	private List<DbHandle> handles = new ArrayList<>();
	/**
	 * Set once a driver loaded from the jdbc.jar file accepts JDBC_URL; while it stays null, every
	 * connect checks the jar file again and falls back to DriverManager.
	 */
	private Driver driver = null;

	private Erp_Database() { }

	/** the driver named by jdbc.jar when that file exists, else the one on the classpath */
	private Connection connect() throws Exception {
		Properties info = new Properties();
		if (Global_Vars.JDBC_UID != null) info.put("user", Global_Vars.JDBC_UID);
		if (Global_Vars.JDBC_PWD != null) info.put("password", Global_Vars.JDBC_PWD);
		if (driver == null && Global_Vars.JDBC_JAR != null && new File(Global_Vars.JDBC_JAR).isFile()) {
			URLClassLoader loader = new URLClassLoader(new URL[] { new File(Global_Vars.JDBC_JAR).toURI().toURL() });
			for (Driver d : ServiceLoader.load(Driver.class, loader)) {
				if (d.acceptsURL(Global_Vars.JDBC_URL)) { driver = d; break; }
			}
		}
		if (driver != null) return driver.connect(Global_Vars.JDBC_URL, info);
		return DriverManager.getConnection(Global_Vars.JDBC_URL, info);
	}

	public synchronized DbHandle acquireDb(Object caller) {
		DbHandle ans = null;
		try {
			for (DbHandle h : handles) {
				if (h.in_use == 0) {
					// isValid waits up to 5 seconds. A dead idle connection is closed, ignoring
					// close errors, and replaced at the same index, so h.idx keeps matching the
					// list position.
					if (h.getConnection().isValid(5)) { ans = h; break; }
					try { h.getConnection().close(); } catch (SQLException e) { /* replaced below */ }
					handles.set(h.idx, ans = new DbHandle(h.idx, connect()));
					break;
				}
			}
			if (ans == null) {
				ans = new DbHandle(handles.size(), connect());
				handles.add(ans);
			}
		} catch (Exception e) {
			throw new RuntimeException("*** Failed to connect to " + Global_Vars.JDBC_URL, e);
		}
		ans.in_use = 1;
		if (ErpNext_Vars.debug_handle) System.out.println("--- acquireDb: " + ans.idx + " of " + handles.size());
		return ans;
	}

	public synchronized void releaseDb(DbHandle handle) {
		if (handle == null) return;
		handle.clearTempTables();
		handle.in_use = 0;
		if (ErpNext_Vars.debug_handle) System.out.println("--- releaseDb: " + handle.idx);
	}

	public static Erp_Database Instance = new Erp_Database();
}
