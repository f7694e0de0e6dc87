/*
 * Runs Jetty on the configured port, starting it when the component becomes valid and stopping it
 * when it becomes invalid. start serves every request under /sally with one Camel transport
 * servlet, which tracks the consumers connected for each endpoint URI. The servlet passes only one
 * consumer per URI on to its parent class. getURL builds the address that clients use from the
 * same port and context path.
 */
package info.obsanix.sally4.servlet.impl;

import info.obsanix.sally4.servlet.SallyServlet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.Component;
import org.apache.camel.http.common.HttpConsumer;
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
 * the default servlet name, so the endpoints of all contexts are served by this one servlet. A path
 * that several contexts serve goes to the newest; when that one stops, the one before serves it.
 */
@org.apache.felix.ipojo.annotations.Component(managedservice = "sally.servlet")
@Provides(specifications = SallyServlet.class)
@Instantiate
public class SallyServletImpl implements SallyServlet {
	public static final String contextPath = "/sally";

	/**
	 * Comes from the "sally.servlet" managed service and is 8181 unless configured otherwise.
	 */
	@Property(name = "port", value = "8181")
	int port;

	Server server;

	@Validate
	void start() throws Exception {
		server = new Server(port);
		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		handler.setContextPath(contextPath);
		ServletHolder holder = new ServletHolder("CamelServlet", new CamelHttpTransportServlet() {
			final Map<String, List<HttpConsumer>> paths = new HashMap<String, List<HttpConsumer>>();

			@Override
			public synchronized void connect(HttpConsumer consumer) {
				// Consumers are listed per endpoint URI in connect order, and the newest is always
				// the one handed to the parent class.
				paths.computeIfAbsent(consumer.getEndpoint().getEndpointUri(), k -> new ArrayList<HttpConsumer>()).add(consumer);
				super.connect(consumer);
			}

			@Override
			public synchronized void disconnect(HttpConsumer consumer) {
				// For example, if A and then B connect and B disconnects, the list becomes [A] and
				// A is connected again; if A disconnects while B is active, B is simply connected
				// again.
				List<HttpConsumer> consumers = paths.get(consumer.getEndpoint().getEndpointUri());
				consumers.remove(consumer);
				if (consumers.isEmpty())
					super.disconnect(consumer);
				else
					super.connect(consumers.get(consumers.size() - 1));
			}
		});
		// An init order of zero makes Jetty initialise the servlet at startup rather than on its
		// first request.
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
		// A new component is returned on each call, so each Camel context gets its own instance.
		return new ServletComponent();
	}

	@Override
	public String getURL() {
		return "http://localhost:" + port + contextPath;
	}
}
