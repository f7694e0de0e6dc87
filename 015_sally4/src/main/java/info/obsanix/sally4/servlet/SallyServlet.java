package info.obsanix.sally4.servlet;

import org.apache.camel.Component;

/**
 * The server's HTTP pages: endpoints sallyservlet:///PATH are served at getURL() + PATH.
 */
public interface SallyServlet {
	/**
	 * A new component for the sallyservlet endpoints of one Camel context.
	 */
	public Component getCamelComponent();

	/**
	 * The base address of the pages, e.g. http://localhost:8181/sally.
	 */
	public String getURL();
}
