/*
 * Serves shared Camel components by name: "activemq" is taken from the ActiveMQ service and
 * "sallyservlet" from the servlet, both injected as required services.
 */
package info.obsanix.sally4.core.impl;

import info.obsanix.sally4.activemq.ActiveMQService;
import info.obsanix.sally4.core.CamelContextProvider;
import info.obsanix.sally4.servlet.SallyServlet;

import org.apache.camel.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Requires;

/**
 * Gives every Camel context its own "activemq" component to the broker and its own
 * "sallyservlet" component.
 */
@org.apache.felix.ipojo.annotations.Component
@Provides(specifications = CamelContextProvider.class)
@Instantiate
public class GlobalCamelContextProvider implements CamelContextProvider {
	@Requires
	ActiveMQService activeMQ;

	@Requires
	SallyServlet servlet;

	@Override
	public Component getComponent(String componentName) {
		// The match is case-sensitive, so "ActiveMQ" is rejected.
		if ("activemq".equals(componentName))
			return activeMQ.getDefaultActiveMQConnection();
		if ("sallyservlet".equals(componentName))
			return servlet.getCamelComponent();
		// Only those two names are known; any other name, null included, ends here with
		// IllegalArgumentException.
		throw new IllegalArgumentException("No component " + componentName);
	}
}
