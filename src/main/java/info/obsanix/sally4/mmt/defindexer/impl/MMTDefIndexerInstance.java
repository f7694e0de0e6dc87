package info.obsanix.sally4.mmt.defindexer.impl;

import info.obsanix.sally4.components.TemplatingComponent;
import info.obsanix.sally4.defindexer.MMTDefIndexer;
import info.obsanix.sally4.lmh.factories.LMH;
import info.obsanix.sally4.mhw.solr.SOLR;
import info.obsanix.sally4.mmt.MMTIndexer;
import info.obsanix.sally4.mmt.impl.MMTImpl;
import info.obsanix.sally4.servlet.SallyServlet;

import java.io.File;
import java.util.regex.Pattern;

import org.apache.camel.CamelContext;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Invalidate;
import org.apache.felix.ipojo.annotations.Property;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.annotations.ServiceProperty;
import org.apache.felix.ipojo.annotations.Validate;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.common.SolrDocumentList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a service instance for an Apache Camel route that indexes
 * MMT definitions and provides an API for querying that index.
 * 
 *
 * @responsibilities
 * 							 * Solr configuration and dependencies

*Provide API for indexing MMT definitions
*Indexes the whole repository

 */
@SuppressWarnings({ "unused", "deprecation" })
@Component(managedservice = "sally.solr", name = "info.obsanix.sally4.mmt.impl.MMTIndexerImpl")
@Provides(specifications = { MMTDefIndexer.class, MMTIndexer.class })
public class MMTDefIndexerInstance extends RouteBuilder implements MMTDefIndexer, MMTIndexer {

	/**
	 * getSolrURL Will return the URL of the SOLR server used by the indexer
	 * 
	 */
	@Override
	public String getSolrURL() {
		return solrEx;
	}

	/**
	 * A new indexing job will be started.
	 * 
	 */
	@Override
	public void reindexRepository() {
		impl.reindexRepository();
	}

	@Override
	public void reindex(Pattern omdocFile) {
		impl.reindex(omdocFile);
	}

	/**
	 * The indexed definitions, for the MMT results page.
	 */
	public SolrDocumentList populateMMTResults() {
		return impl.getDefinitions();
	}

	@Requires
	SallyServlet sallyServlet;

	MMTDefIndexerImpl impl;
	MMTImpl mmt;
	File mathHub;
	@Requires(id = "lmh", filter = "(filterThatWillNeverSucceed=1)")
	LMH lmh;
	@Requires
	SOLR solr;
	@Property(name = "solrURL")
	String solrEx;
	@Property(name = "userid")
	@ServiceProperty(name = "uid")
	String uid;
	File lmhRoot;
	String docPath = null;

	public MMTDefIndexerInstance() {
	}

	MMTDefIndexerInstance(LMH lmh, String solrEx) {
		this();
		this.lmh = lmh;
		this.solrEx = solrEx;
		init();
	}

	// Reads lmh and solr, so lmh must be set before this runs; without solr the Solr server at the
	// URL is used. The default URL applies only when no solrURL property was supplied.
	void init() {
		mathHub = lmh.getLMHRootFile();
		if (solrEx == null)
			solrEx = "http://localhost:8983";
		// The MMT instance is started before it is handed to the indexer impl, so the impl always
		// receives a running instance; stop() stops it.
		mmt = new MMTImpl();
		mmt.start();
		impl = new MMTDefIndexerImpl(mmt, lmh, solr != null ? solr.getSolrInstance() : new HttpSolrServer(solrEx + "/solr"), uid);
	}

	@Validate
	void start() throws Exception {

		// init runs before the routes are added, so getSolrURL and impl are set before any request
		// arrives.
		init();
		CamelContext context = new DefaultCamelContext();
		// route on sally servlet and enable it
		sallyServlet.init(context, this.getClass().getClassLoader()).serveStaticFiles("mmt/libs", "libs");
		// Must be registered before addRoutes, because configure builds its endpoint from the
		// "sallyservlet" scheme.
		context.addComponent("sallyservlet", sallyServlet.getCamelComponent());
		// Add routes
		context.addRoutes(this);
		context.start();
	}
	
	@Invalidate
	void stop() throws Exception {
			getContext().stop();
			mmt.stop();
	}

	@Override
	public void configure() throws Exception {
		
		
		// Registered inside configure, before the freemarker endpoint below is resolved. Templates
		// load from "templates/" through this class's loader.
		getContext().addComponent("freemarker", new TemplatingComponent("templates/", this.getClass().getClassLoader()));
		 
		from("sallyservlet:///stex/mmt")
		.bean(method(this, "populateMMTResults"))		
        .to("log:AutocompleteInstance")
		.to("freemarker:mmt.html");
	}
	
	Logger log = LoggerFactory.getLogger(this.getClass());


}
