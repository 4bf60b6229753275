/*
 * Connection description for a named database server. Name, server and database are set at
 * construction; user and password come through chained setters that return this, as in new
 * DbSrvSpec(n, s, d).setUser(u).setPassword(p).
 */
package com.telbetra.dbObjs;

public class DbSrvSpec {
	public String name;
	public String serverName;
	public String databaseName;
	public String user;
	public String password;

	public DbSrvSpec(String name, String serverName, String databaseName) {
		this.name = name;
		this.serverName = serverName;
		this.databaseName = databaseName;
	}

	public DbSrvSpec setUser(String user) {
		this.user = user;
		return this;
	}

	public DbSrvSpec setPassword(String password) {
		this.password = password;
		return this;
	}

}
