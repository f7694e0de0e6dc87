package info.obsanix.sally4.servlet.impl;

import info.obsanix.sally4.components.TemplatingComponent;
import info.obsanix.sally4.processors.FileServeProcessor;

import java.io.File;

import org.apache.camel.CamelContext;
import org.apache.camel.builder.RouteBuilder;

/**
 * Sets up the pages of one Camel context: static files and templates from the resources of the
 * given class loader. The context finds "sallyservlet" by component discovery.
 */
public class ServletController {
	CamelContext context;
	ClassLoader loader;
	String debugFolder;

	public ServletController(CamelContext context, ClassLoader loader) {
		this.context = context;
		this.loader = loader;
	}

	/**
	 * Where this folder exists (a developer's source folder), tpl reads the templates from it, so
	 * that edits show without a rebuild.
	 */
	public ServletController initDebugTemplating(String folder) {
		if (new File(folder).isDirectory())
			debugFolder = folder;
		return this;
	}

	/**
	 * Templates come from this folder of the resources.
	 */
	public ServletController initTemplating(String folder) {
		context.addComponent("sallytemplates", new TemplatingComponent(folder + "/", loader));
		return this;
	}

	/**
	 * The endpoint that renders the named template.
	 */
	public String tpl(String name) {
		return debugFolder != null ? "freemarker:file:" + debugFolder + "/" + name : "sallytemplates:" + name;
	}

	/**
	 * Serves the files of this folder of the resources at sallyservlet:///path/...
	 */
	public ServletController serveStaticFiles(final String path, final String folder) throws Exception {
		context.addRoutes(new RouteBuilder() {
			@Override
			public void configure() throws Exception {
				from("sallyservlet:///" + path + "?matchOnUriPrefix=true").process(new FileServeProcessor(folder, loader));
			}
		});
		return this;
	}
}
