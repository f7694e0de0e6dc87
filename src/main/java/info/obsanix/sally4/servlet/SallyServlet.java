package info.obsanix.sally4.servlet;

import info.obsanix.sally4.servlet.impl.ServletController;

import org.apache.camel.CamelContext;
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

	/**
	 * Sets up pages in the context; init itself adds no component and resolves no endpoint.
	 */
	public default ServletController init(CamelContext context, ClassLoader loader) {
		return new ServletController(context, loader);
	}
}
