package info.obsanix.sally4.servlet.impl;

import info.obsanix.sally4.servlet.SallyServlet;

import org.apache.camel.Component;
import org.apache.camel.component.servlet.CamelHttpTransportServlet;
import org.apache.camel.component.servlet.ServletComponent;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Invalidate;
import org.apache.felix.ipojo.annotations.Property;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Validate;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Runs Jetty with Camel's servlet at http://localhost:PORT/sally. Every servlet component uses
 * the default servlet name, so the endpoints of all contexts are served by this one servlet.
 */
@org.apache.felix.ipojo.annotations.Component(managedservice = "sally.servlet")
@Provides(specifications = SallyServlet.class)
@Instantiate
public class SallyServletImpl implements SallyServlet {
	public static final String contextPath = "/sally";

	@Property(name = "port", value = "8181")
	int port;

	Server server;

	@Validate
	void start() throws Exception {
		server = new Server(port);
		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		handler.setContextPath(contextPath);
		ServletHolder holder = new ServletHolder("CamelServlet", new CamelHttpTransportServlet());
		holder.setInitOrder(0);
		handler.addServlet(holder, "/*");
		server.setHandler(handler);
		server.start();
	}

	@Invalidate
	void stop() throws Exception {
		server.stop();
	}

	@Override
	public Component getCamelComponent() {
		return new ServletComponent();
	}

	@Override
	public String getURL() {
		return "http://localhost:" + port + contextPath;
	}
}
