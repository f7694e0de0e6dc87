/*
 * Serves the search dashboard pages through the servlet's Camel component and reports the Solr URL
 * to the dashboard. On validation it copies the URL from the indexer service, builds a Camel
 * context and adds this builder's routes; invalidation stops that context.
 */
package info.obsanix.sally4.mmt.defindexer.impl;

import info.obsanix.sally4.defindexer.MMTDefIndexer;
import info.obsanix.sally4.lmh.factories.LMH;
import info.obsanix.sally4.mhw.base.IDashboardEnhancer;
import info.obsanix.sally4.processors.FileServeProcessor;
import info.obsanix.sally4.servlet.SallyServlet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.apache.camel.CamelContext;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.freemarker.FreemarkerComponent;
import org.apache.camel.component.http.HttpComponent;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Invalidate;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.annotations.Validate;

@Component
@Provides (specifications={IDashboardEnhancer.class})
@SuppressWarnings({ "deprecation", "unused" })
public class SearchInstance extends RouteBuilder implements IDashboardEnhancer {

	Pattern omdocFile = Pattern.compile("[\\w+_-].tex");;
	String solrUrl;
	@Requires
	SallyServlet servlet;
	@Requires (id="mmt", filter="(filterThatWillNeverSucceed=1)")
	MMTDefIndexer mmt;
	@Requires (id="lmh", filter="(filterThatWillNeverSucceed=1)")
	LMH lmh;

	String docPath;
	HashSet<String> searchDialogs;



	@Validate
	void doStart() throws Exception {
		// Read once per validation, so getProperties reports the URL as it stood at start; before
		// doStart it maps to null.
		solrUrl = mmt.getSolrURL();
		CamelContext context = new DefaultCamelContext();
		context.addComponent("sallyservlet", servlet.getCamelComponent());
		context.addComponent("http", new HttpComponent());
		// Adding this builder runs configure against the new context, so the freemarker component
		// is registered there and getContext later returns it.
		context.addRoutes(this);
		context.start();
	}

	@Invalidate
	void doStop() throws Exception {
		getContext().stop();
	}

	public SearchInstance() {
		super();
		docPath = null;
		searchDialogs = new HashSet<String>();
	}

	public void reindex()
	{
		Thread newThread = new Thread(new Runnable()
		{
			@Override
			public void run() {
			}
		});
		newThread.start();
	}

	@Override
	public void configure() throws Exception {
		getContext().addComponent("freemarker", new FreemarkerComponent());
		
		// With prefix matching, every path under /stex/libs reaches the processor, which serves it
		// from the classpath folder "libs".
		from("sallyservlet:///stex/libs?matchOnUriPrefix=true")
			.process(new FileServeProcessor("libs", this.getClass().getClassLoader()));

		// Both search endpoints end here, so the template always receives these fixed connection
		// headers plus any message header set upstream.
		from("direct:renderSearchPage").setHeader("user", constant("webclient"))
				.setHeader("password", constant("webclient"))
				.setHeader("host", constant("ws://localhost:61614"))
				.to("freemarker:templates/search.html");

		// The bean call only starts a thread, so the page renders with its message without waiting
		// for the thread.
		from("sallyservlet:///stex/search/reindex").bean(method(this, "reindex"))
				.setHeader("message", constant("Reindexing started")).to("direct:renderSearchPage");

		from("sallyservlet:///stex/search").to("direct:renderSearchPage");

	}

	@Override
	public HashMap<String, String> getProperties() {
		HashMap<String, String> props = new HashMap<String, String>();
		props.put("SOLR Server", solrUrl);
		return props;
	}

	@Override
	public HashMap<String, String> getRepositoryProperties(String repoName) {
		return null;
	}

}
