/*
 * Starts the server. It loads the properties file named by the first argument and applies it to
 * the global settings, then opens and releases one pooled connection. It then calls the startup
 * loaders, starts logging and the socket service, registers the configured AgmServlets and serves
 * every path through My_Servlet on the configured port. main blocks in join until the server
 * stops.
 */
package com.telbetra.web_min;

import com.telbetra.core.Global_Consts;
import com.telbetra.core.Global_Vars;
import com.telbetra.erpnext.ErpNextBackendCfg;
import com.telbetra.erpnext.ErpNext_Logs;
import com.telbetra.erpnext.Erp_Database;
import com.telbetra.erpnext.objects.AgmDocGroupStore;
import com.telbetra.erpnext.objects.ErpBoot_Vars;
import com.telbetra.web.AgmServlet;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/** The server's start: java com.telbetra.web_min.My_Main <settings file> */
public class My_Main {

	public static void main(String[] args) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(args[0])) {
			p.load(in);
		}
		// before any other class is touched: many read their files in their static Instance
		ErpNextBackendCfg.doProperties(p);

		String s = p.getProperty(Global_Consts.PORT);
		// PORT and STATIC_DIR keep their earlier values when the properties omit them.
		if (s != null) Global_Vars.PORT = Integer.parseInt(s);
		s = p.getProperty(Global_Consts.STATIC_DIR);
		if (s != null) Global_Vars.STATIC_DIR = s;

		// Acquiring and releasing at once opens the first pooled connection at startup, so bad
		// JDBC settings fail here with a RuntimeException rather than on the first request.
		Erp_Database.Instance.releaseDb(Erp_Database.Instance.acquireDb(null));
		AgmDocGroupStore.Instance.load();
		ErpBoot_Vars.Instance.load();
		ErpNext_Logs.init_logs();
		new java.io.File("workspaces").mkdirs();
		ErpNext_SocketIo.Instance.start();

		// Servlets come from servlet.1 through servlet.N, where N is the count property or 0 when
		// it is absent. Missing numbers are skipped, and each named class needs a public static
		// Instance field holding an AgmServlet.
		int count = Integer.parseInt(p.getProperty(Global_Consts.SERVLET_COUNT, "0"));
		for (int i = 1; i <= count; i++) {
			s = p.getProperty("servlet." + i);
			if (s != null) {
				My_Servlet.servlets.add((AgmServlet) Class.forName(s).getField("Instance").get(null));
			}
		}

		Server server = new Server(Global_Vars.PORT);
		// Sessions are enabled because My_Servlet reads the user from the session attribute
		// "userinfo".
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		context.addServlet(new ServletHolder(new My_Servlet()), "/*");
		server.setHandler(context);
		server.start();
		System.out.println("--- Listening on port " + Global_Vars.PORT);
		server.join();
	}
}
