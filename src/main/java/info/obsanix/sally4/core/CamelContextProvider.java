package info.obsanix.sally4.core;

import org.apache.camel.Component;

/**
 * Hands out the Camel components that the server's parts share: "activemq" (a JMS component to
 * the broker) and "sallyservlet" (the servlet's component). Each call returns a new component, so
 * that every Camel context can add its own.
 */
public interface CamelContextProvider {
	public Component getComponent(String componentName);
}
