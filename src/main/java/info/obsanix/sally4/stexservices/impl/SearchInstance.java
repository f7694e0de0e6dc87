/*
 * Publishes a search toolbar service to a Planetary document, serves the search page and static
 * files over servlet endpoints, and answers SearchRequest messages by querying Solr. When the
 * component is validated, doStartImpl reads the Solr URL from the MMT indexer, builds a private
 * Camel context whose routes come from configure, and registers the toolbar service; doStopImpl
 * removes that service and stops the context. Matching search-capable documents are recorded by
 * doc queue and get this object as message handler, so their messages reach run, which pushes a
 * cloned exchange into the direct:processMessage route. Each field goes through a getter/setter
 * pair that either uses the field or defers to the iPOJO InstanceManager, and each wrapped method
 * either calls its Impl directly or surrounds it with onEntry/onExit/onError.
 */
package info.obsanix.sally4.stexservices.impl;

import info.obsanix.sally.comm.planetaryclient.NewService;
import info.obsanix.sally.comm.planetaryclient.RemoveService;
import info.obsanix.sally.comm.search.SearchResults;
import info.obsanix.sally4.core.CamelContextProvider;
import info.obsanix.sally4.docmanager.IActionAcceptor;
import info.obsanix.sally4.docmanager.SallyDoc;
import info.obsanix.sally4.docmanager.SendReply;
import info.obsanix.sally4.lmh.factories.LMH;
import info.obsanix.sally4.marshalling.CommUtils;
import info.obsanix.sally4.mmt.MMTIndexer;
import info.obsanix.sally4.planetarybase.PlanetaryDoc;
import info.obsanix.sally4.predicates.XMLMessageType;
import info.obsanix.sally4.processors.FileServeProcessor;
import info.obsanix.sally4.processors.TypedCallback;
import info.obsanix.sally4.servlet.SallyServlet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.freemarker.FreemarkerComponent;
import org.apache.camel.component.http.HttpComponent;
import org.apache.camel.component.jackson.JacksonDataFormat;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.spi.DataFormat;
import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.apache.felix.ipojo.annotations.Bind;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Invalidate;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.annotations.Unbind;
import org.apache.felix.ipojo.annotations.Validate;

/**
 * iPOJO component that is at once the Camel RouteBuilder for its own routes and the TypedCallback
 * that bound documents invoke; the Pojo interface exposes its InstanceManager.
 */
@Component
public class SearchInstance extends RouteBuilder implements TypedCallback, Pojo {

	/**
	 * Supplies the base URL used for the toolbar icon and page link built in doStartImpl.
	 */
	@Requires
	SallyServlet servlet;

	/**
	 * Gives the environment id that bound documents must match, and receives newService at start
	 * and stopService at stop.
	 */
	@Requires(id = "docQueue", filter = "(filterThatWillNeverSucceed=1)")
	PlanetaryDoc planetaryDoc;

	/**
	 * Provides the Solr URL read at start and performs the actual reindexing.
	 */
	@Requires(id = "mmt", filter = "(filterThatWillNeverSucceed=1)")
	MMTIndexer mmt;

	@Requires(id = "lmh", filter = "(filterThatWillNeverSucceed=1)")
	LMH lmh;

	/**
	 * Supplies the shared sallyservlet component that the private context borrows.
	 */
	@Requires
	CamelContextProvider camelContextProvider;

	/**
	 * Handed unchanged to the MMT indexer on each reindex; set in the constructor.
	 */
	Pattern omdocFile;

	/**
	 * Copied from the MMT indexer at start; configure builds the Solr endpoint URI from it, so it
	 * must be set before addRoutes runs.
	 */
	String solrUrl;

	/**
	 * Toolbar service announced at start; its id is reused at stop to build the RemoveService.
	 */
	NewService searchService;

	String docPath;

	/**
	 * Doc queues of the documents that currently hold this object as message handler; it keeps
	 * bind from registering the handler twice for one queue and lets unbind ignore documents never
	 * registered.
	 */
	HashSet<String> searchDialogs;

	/**
	 * Stays null when built through the public constructor, in which case every flag below stays
	 * false and all access goes straight to the fields.
	 */
	private InstanceManager instanceManager;

	boolean run2Woven;

	boolean processExchangeWoven;

	/**
	 * Each ...Managed flag is set at most once, in _setInstanceManager, and makes the matching
	 * getter and setter delegate to the InstanceManager instead of the field.
	 */
	private boolean omdocFileManaged;

	private boolean solrUrlManaged;

	private boolean servletManaged;

	private boolean planetaryDocManaged;

	private boolean mmtManaged;

	private boolean lmhManaged;

	private boolean camelContextProviderManaged;

	private boolean docPathManaged;

	private boolean searchServiceManaged;

	private boolean searchDialogsManaged;

	/**
	 * Every accessor pair below has this shape: read or write the field directly unless the field
	 * is registered with the InstanceManager, in which case onGet or onSet is called with the
	 * field name.
	 */
	Pattern getOmdocFile() {
		if (!this.omdocFileManaged)
			return this.omdocFile;
		return (Pattern) this.instanceManager.onGet(this, "omdocFile");
	}

	void setOmdocFile(final Pattern omdocFile) {
		if (!this.omdocFileManaged) {
			this.omdocFile = omdocFile;
			return;
		}
		this.instanceManager.onSet(this, "omdocFile", omdocFile);
	}

	String getSolrUrl() {
		if (!this.solrUrlManaged)
			return this.solrUrl;
		return (String) this.instanceManager.onGet(this, "solrUrl");
	}

	void setSolrUrl(final String solrUrl) {
		if (!this.solrUrlManaged) {
			this.solrUrl = solrUrl;
			return;
		}
		this.instanceManager.onSet(this, "solrUrl", solrUrl);
	}

	SallyServlet getServlet() {
		if (!this.servletManaged)
			return this.servlet;
		return (SallyServlet) this.instanceManager.onGet(this, "servlet");
	}

	void setServlet(final SallyServlet servlet) {
		if (!this.servletManaged) {
			this.servlet = servlet;
			return;
		}
		this.instanceManager.onSet(this, "servlet", servlet);
	}

	PlanetaryDoc getPlanetaryDoc() {
		if (!this.planetaryDocManaged)
			return this.planetaryDoc;
		return (PlanetaryDoc) this.instanceManager.onGet(this, "planetaryDoc");
	}

	void setPlanetaryDoc(final PlanetaryDoc planetaryDoc) {
		if (!this.planetaryDocManaged) {
			this.planetaryDoc = planetaryDoc;
			return;
		}
		this.instanceManager.onSet(this, "planetaryDoc", planetaryDoc);
	}

	MMTIndexer getMmt() {
		if (!this.mmtManaged)
			return this.mmt;
		return (MMTIndexer) this.instanceManager.onGet(this, "mmt");
	}

	void setMmt(final MMTIndexer mmt) {
		if (!this.mmtManaged) {
			this.mmt = mmt;
			return;
		}
		this.instanceManager.onSet(this, "mmt", mmt);
	}

	LMH getLmh() {
		if (!this.lmhManaged)
			return this.lmh;
		return (LMH) this.instanceManager.onGet(this, "lmh");
	}

	void setLmh(final LMH lmh) {
		if (!this.lmhManaged) {
			this.lmh = lmh;
			return;
		}
		this.instanceManager.onSet(this, "lmh", lmh);
	}

	CamelContextProvider getCamelContextProvider() {
		if (!this.camelContextProviderManaged)
			return this.camelContextProvider;
		return (CamelContextProvider) this.instanceManager.onGet(this, "camelContextProvider");
	}

	void setCamelContextProvider(final CamelContextProvider camelContextProvider) {
		if (!this.camelContextProviderManaged) {
			this.camelContextProvider = camelContextProvider;
			return;
		}
		this.instanceManager.onSet(this, "camelContextProvider", camelContextProvider);
	}

	String getDocPath() {
		if (!this.docPathManaged)
			return this.docPath;
		return (String) this.instanceManager.onGet(this, "docPath");
	}

	void setDocPath(final String docPath) {
		if (!this.docPathManaged) {
			this.docPath = docPath;
			return;
		}
		this.instanceManager.onSet(this, "docPath", docPath);
	}

	NewService getSearchService() {
		if (!this.searchServiceManaged)
			return this.searchService;
		return (NewService) this.instanceManager.onGet(this, "searchService");
	}

	void setSearchService(final NewService searchService) {
		if (!this.searchServiceManaged) {
			this.searchService = searchService;
			return;
		}
		this.instanceManager.onSet(this, "searchService", searchService);
	}

	HashSet getSearchDialogs() {
		if (!this.searchDialogsManaged)
			return this.searchDialogs;
		return (HashSet) this.instanceManager.onGet(this, "searchDialogs");
	}

	void setSearchDialogs(final HashSet searchDialogs) {
		if (!this.searchDialogsManaged) {
			this.searchDialogs = searchDialogs;
			return;
		}
		this.instanceManager.onSet(this, "searchDialogs", searchDialogs);
	}

	private boolean producerManaged;

	/**
	 * Null until doStartImpl has run; runActionImpl needs it to push messages into the route.
	 */
	ProducerTemplate producer;

	ProducerTemplate getProducer() {
		if (!this.producerManaged)
			return this.producer;
		return (ProducerTemplate) this.instanceManager.onGet(this, "producer");
	}

	void setProducer(final ProducerTemplate producer) {
		if (!this.producerManaged) {
			this.producer = producer;
			return;
		}
		this.instanceManager.onSet(this, "producer", producer);
	}

	private boolean prepareSolrRequestManaged;

	/**
	 * Converts an unmarshalled Search into the Solr request body; assigned in the constructor and
	 * read when configure builds the route.
	 */
	Processor prepareSolrRequest;

	Processor getPrepareSolrRequest() {
		if (!this.prepareSolrRequestManaged)
			return this.prepareSolrRequest;
		return (Processor) this.instanceManager.onGet(this, "prepareSolrRequest");
	}

	void setPrepareSolrRequest(final Processor prepareSolrRequest) {
		if (!this.prepareSolrRequestManaged) {
			this.prepareSolrRequest = prepareSolrRequest;
			return;
		}
		this.instanceManager.onSet(this, "prepareSolrRequest", prepareSolrRequest);
	}

	/**
	 * Each ...Woven flag sends its method through the InstanceManager callbacks; when false the
	 * Impl method is called directly.
	 */
	boolean bindSearchDialogWoven;

	boolean unbindSearchDialogWoven;

	boolean doStartWoven;

	boolean doStopWoven;

	boolean createResultWoven;

	boolean reindexWoven;

	boolean configureWoven;

	boolean runActionWoven;

	boolean runObjectWoven;

	/**
	 * Wrapper shape shared by the intercepted methods: onEntry gets the arguments, onExit the
	 * result (null for void methods), and onError any Throwable before it is rethrown unchanged.
	 */
	void bindSearchDialog(final SallyDoc doc) {
		if (!this.bindSearchDialogWoven) {
			this.bindSearchDialogImpl(doc);
			return;
		}
		try {
			this.instanceManager.onEntry(this, "bindSearchDialog$info_obsanix_sally4_docmanager_SallyDoc", new Object[] {
					doc });
			this.bindSearchDialogImpl(doc);
			this.instanceManager.onExit(this, "bindSearchDialog$info_obsanix_sally4_docmanager_SallyDoc", null);
			return;
		} catch (final Throwable e) {
			this.instanceManager.onError(this, "bindSearchDialog$info_obsanix_sally4_docmanager_SallyDoc", e);
			throw e;
		}
	}

	/**
	 * Registers this instance as message handler of search-capable documents
	 * belonging to the same environment.
	 *
	 * @param doc
	 */
	@Bind(aggregate = true)
	private void bindSearchDialogImpl(final SallyDoc doc) {
		if (!doc.supports("search"))
			return;
		// Only documents of the same environment as the bound Planetary document are taken, so the
		// planetaryDoc dependency must be present when a document binds.
		if (!doc.getEnvironmentID().equals(this.getPlanetaryDoc().getPlanetaryDoc().getEnvironmentID()))
			return;
		// A queue already in the set means the handler is registered, so a second bind for that
		// queue adds nothing.
		if (this.getSearchDialogs().contains(doc.getDocQueue()))
			return;
		this.getSearchDialogs().add(doc.getDocQueue());
		doc.addMessageHandler(this);
	}

	void unbindSearchDialog(final SallyDoc doc) {
		if (!this.unbindSearchDialogWoven) {
			this.unbindSearchDialogImpl(doc);
			return;
		}
		try {
			this.instanceManager.onEntry(this, "unbindSearchDialog$info_obsanix_sally4_docmanager_SallyDoc",
					new Object[] { doc });
			this.unbindSearchDialogImpl(doc);
			this.instanceManager.onExit(this, "unbindSearchDialog$info_obsanix_sally4_docmanager_SallyDoc", null);
			return;
		} catch (final Throwable e) {
			this.instanceManager.onError(this, "unbindSearchDialog$info_obsanix_sally4_docmanager_SallyDoc", e);
			throw e;
		}
	}

	@Unbind(aggregate = true)
	private void unbindSearchDialogImpl(final SallyDoc doc) {
		// Documents skipped at bind because of capability or environment are not in the set, so
		// unbinding them does nothing.
		if (!this.getSearchDialogs().contains(doc.getDocQueue()))
			return;

		doc.removeMessageHandler(this);
		this.getSearchDialogs().remove(doc.getDocQueue());
	}

	void doStart() throws Exception {
		if (!this.doStartWoven) {
			this.doStartImpl();
			return;
		}
		try {
			this.instanceManager.onEntry(this, "doStart", new Object[0]);
			this.doStartImpl();
			this.instanceManager.onExit(this, "doStart", null);
			return;
		} catch (final Throwable e) {
			this.instanceManager.onError(this, "doStart", e);
			throw e;
		}
	}

	/**
	 * Order matters: solrUrl is set before addRoutes triggers configure, because configure reads
	 * it to build the Solr endpoint.
	 */
	@Validate
	private void doStartImpl() throws Exception {
		this.setSolrUrl(this.getMmt().getSolrURL());

		// A private Camel context is built for this instance. It borrows the shared "sallyservlet"
		// component so that its servlet endpoints are served by the provider's servlet. doStopImpl
		// stops it.
		final CamelContext context = new DefaultCamelContext();
		final org.apache.camel.Component servletComponent = this.getCamelContextProvider().getComponent("sallyservlet");
		context.addComponent("sallyservlet", servletComponent);
		// Registered so the endpoint built from the Solr URL can resolve when that URL uses http.
		context.addComponent("http", new HttpComponent());
		// addRoutes calls configure on this builder against the private context; afterwards
		// getContext() returns that context, which configureImpl and doStopImpl both use.
		context.addRoutes(this);
		context.start();
		// The producer must come from this same context, because direct: endpoints are only
		// visible within the context that defines them.
		this.setProducer(context.createProducerTemplate());

		this.setSearchService(new NewService());
		this.getSearchService().setIcon(this.getServlet().getURL() + "/stex/libs/searchicon.png");
		// The id is a random double as text, for example "0.4172"; it only has to be repeated in
		// doStopImpl to name the service to remove.
		this.getSearchService().setId(Double.toString(Math.random()));
		this.getSearchService().setName("Search");
		this.getSearchService().setType("toolbar");
		this.getSearchService().setUrl(this.getServlet().getURL() + "/stex/search");
		this.getSearchService().setWidth(700);
		this.getSearchService().setHeight(500);
		this.getPlanetaryDoc().newService(this.getSearchService());
	}

	void doStop() throws Exception {
		if (!this.doStopWoven) {
			this.doStopImpl();
			return;
		}
		try {
			this.instanceManager.onEntry(this, "doStop", new Object[0]);
			this.doStopImpl();
			this.instanceManager.onExit(this, "doStop", null);
			return;
		} catch (final Throwable e) {
			this.instanceManager.onError(this, "doStop", e);
			throw e;
		}
	}

	/**
	 * Removes the toolbar service by the id chosen in doStartImpl, then stops the private context,
	 * which ends the servlet routes and the direct route the producer sends to.
	 */
	@Invalidate
	private void doStopImpl() throws Exception {
		final RemoveService rmServ = new RemoveService();
		rmServ.setId(this.getSearchService().getId());
		this.getPlanetaryDoc().stopService(rmServ);
		this.getContext().stop();
	}

	/**
	 * Without a manager, all fields and methods act directly on this object.
	 */
	public SearchInstance() {
		this(null);
	}

	private SearchInstance(final InstanceManager _manager) {
		this._setInstanceManager(_manager);
		this.setOmdocFile(Pattern.compile("[\\w+_-].tex"));
		this.setDocPath(null);
		// Fresh set per instance; bind and unbind mutate it in place.
		this.setSearchDialogs(new HashSet<String>());
		// The body must already be a Search: a query "foo" yields q=foo with wt=json, which asks
		// Solr for a JSON answer the Jackson step in the route can unmarshal.
		this.setPrepareSolrRequest(new Processor() {

			@Override
			public void process(final Exchange exchange) throws Exception {
				final info.obsanix.sally.comm.search.Search s = (info.obsanix.sally.comm.search.Search) exchange.getIn()
						.getBody();
				final PrepareSearchPOST res = new PrepareSearchPOST();
				res.setQ(s.getQuery());
				res.setWt("json");
				exchange.getIn().setBody(res, PrepareSearchPOST.class);
			}
		});
	}

	/**
	 * Bound into the route by name; the wrapper passes the SearchResults to onExit before
	 * returning it.
	 */
	public SearchResults createResult(final Map<String, Object> jsonResult) {
		if (!this.createResultWoven)
			return this.createResultImpl(jsonResult);

		try {
			this.instanceManager.onEntry(this, "createResult$java_util_Map", new Object[] { jsonResult });
			final SearchResults result = this.createResultImpl(jsonResult);
			this.instanceManager.onExit(this, "createResult$java_util_Map", result);
			return result;
		} catch (final Throwable e) {
			this.instanceManager.onError(this, "createResult$java_util_Map", e);
			throw e;
		}

	}

	/**
	 * Reads response.docs from the Solr JSON map: {response:{docs:[{omdoc:"a",description:"b"}]}}
	 * gives one SearchResult with fields uri=a and content=b. The response and docs entries must
	 * be present, and each doc needs both omdoc and description, or the casts or toString calls
	 * throw; an empty docs list gives an empty SearchResults.
	 */
	private SearchResults createResultImpl(final Map<String, Object> jsonResult) {
		final SearchResults result = new SearchResults();

		@SuppressWarnings("unchecked")
		final HashMap<String, Object> results = (HashMap<String, Object>) jsonResult.get("response");
		@SuppressWarnings("unchecked")
		final List<HashMap<String, Object>> docs = (List<HashMap<String, Object>>) results.get("docs");
		for (final HashMap<String, Object> resultInstance : docs) {
			final SearchResults.SearchResult res = new SearchResults.SearchResult();

			SearchResults.SearchResult.SearchResultField fl = new SearchResults.SearchResult.SearchResultField();
			fl.setField("uri");
			fl.setValue(resultInstance.get("omdoc").toString());
			res.getSearchResultField().add(fl);

			fl = new SearchResults.SearchResult.SearchResultField();
			fl.setField("content");
			fl.setValue(resultInstance.get("description").toString());
			res.getSearchResultField().add(fl);

			result.getSearchResult().add(res);
		}

		return result;
	}

	public void reindex() {
		if (!this.reindexWoven) {
			this.reindexImpl();
			return;
		}
		try {
			this.instanceManager.onEntry(this, "reindex", new Object[0]);
			this.reindexImpl();
			this.instanceManager.onExit(this, "reindex", null);
			return;
		} catch (final Throwable e) {
			this.instanceManager.onError(this, "reindex", e);
			throw e;
		}
	}

	/**
	 * Runs on a new thread so the servlet request that triggered it can return at once with the
	 * "Reindexing started" page; no handle is kept, so each call starts its own thread.
	 */
	private void reindexImpl() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				SearchInstance.this.getMmt().reindex(SearchInstance.this.getOmdocFile());
			}

		}).start();
	}

	@Override
	public void configure() throws Exception {
		if (!this.configureWoven)
			this.configureImpl();
		else
			try {
				this.instanceManager.onEntry(this, "configure", new Object[0]);
				this.configureImpl();
				this.instanceManager.onExit(this, "configure", null);
			} catch (final Throwable e) {
				this.instanceManager.onError(this, "configure", e);
				throw e;
			}
	}

	private void configureImpl() throws Exception {
		// One data format serves both directions: unmarshalling the incoming request and
		// marshalling the outgoing results.
		final DataFormat search = CommUtils.getDataFormat("search", this.getClass().getClassLoader());
		final JacksonDataFormat jackson = new JacksonDataFormat();
		// Added to the context set by addRoutes, so the freemarker endpoint below resolves through
		// it.
		this.getContext().addComponent("freemarker", new FreemarkerComponent());
		// matchOnUriPrefix lets every path under /stex/libs reach the file processor rather than
		// only the exact path.
		this.from("sallyservlet:///stex/libs?matchOnUriPrefix=true").process(
				new FileServeProcessor("libs", this.getClass().getClassLoader()));

		// Shared rendering route: fixed headers feed the search.html template, and envid is read
		// once when configure runs, so a later change of environment is not reflected.
		this.from("direct:renderSearchPage").setHeader("user", this.constant("webclient"))
				.setHeader("password", this.constant("PASSWORD_PLACEHOLDER"))
				.setHeader("host", this.constant("ws://localhost:61614"))
				.setHeader("envid", this.constant(this.getPlanetaryDoc().getPlanetaryDoc().getEnvironmentID()))
				.to("freemarker:templates/search.html");

		// Starts reindexing through the wrapped reindex method, then renders the same page with a
		// message header added.
		this.from("sallyservlet:///stex/search/reindex").bean(this.method(this, "reindex"))
				.setHeader("message", this.constant("Reindexing started")).to("direct:renderSearchPage");

		// Plain page request, rendered without the message header.
		this.from("sallyservlet:///stex/search").to("direct:renderSearchPage");

		// search requests are translated into a Solr query and the answer is sent back as search results
		this.from("direct:processMessage") //
				.to("log:searchMessage") //
				.choice() //
				.when(new XMLMessageType("SearchRequest")) //
				.unmarshal(search) //
				.process(this.getPrepareSolrRequest()) //
				.inOut(this.getSolrUrl() + "/solr/select") //
				.unmarshal(jackson) //
				.bean(this.method(this, "createResult")) //
				.marshal(search) //
				.to("log:test") //
				.process(new SendReply());
	}

	/**
	 * Called by bound documents; the exchange is cloned so the route works on its own copy, and
	 * the result is always false.
	 */
	public boolean run(final IActionAcceptor obj) {
		if (!this.runActionWoven)
			return this.runActionImpl(obj);

		try {
			this.instanceManager.onEntry(this, "run$info_obsanix_sally4_docmanager_IActionAcceptor", new Object[] { obj });
			final boolean result = this.runActionImpl(obj);
			this.instanceManager.onExit(this, "run$info_obsanix_sally4_docmanager_IActionAcceptor", new Boolean(result));
			return result;
		} catch (final Throwable e) {
			this.instanceManager.onError(this, "run$info_obsanix_sally4_docmanager_IActionAcceptor", e);
			throw e;
		}
	}

	private boolean runActionImpl(final IActionAcceptor obj) {
		// A direct: endpoint runs the route on the calling thread, so the Solr request and the
		// reply complete before run returns.
		this.getProducer().send("direct:processMessage", obj.cloneExchange());
		return false;
	}

	public boolean run(final Object o) {
		if (!this.runObjectWoven)
			return this.runObjectImpl(o);

		try {
			this.instanceManager.onEntry(this, "run$java_lang_Object", new Object[] { o });
			final boolean result = this.runObjectImpl(o);
			this.instanceManager.onExit(this, "run$java_lang_Object", new Boolean(result));
			return result;
		} catch (final Throwable e) {
			this.instanceManager.onError(this, "run$java_lang_Object", e);
			throw e;
		}
	}

	/**
	 * Casts to IActionAcceptor and goes back through the public run so its interception flag
	 * applies; any other argument type throws ClassCastException.
	 */
	private boolean runObjectImpl(final Object o) {
		return this.run((IActionAcceptor) o);
	}

	/**
	 * Records which fields and methods the manager registered by name; method keys use the form
	 * seen in the wrappers, with parameter types joined by $. A null manager or a null set leaves
	 * the matching flags false.
	 */
	private void _setInstanceManager(final InstanceManager manager) {
		if (manager == null)
			return;
		this.instanceManager = manager;
		final Set registredFields = this.instanceManager.getRegistredFields();
		if (registredFields != null) {
			if (registredFields.contains("camelContextProvider"))
				this.camelContextProviderManaged = true;
			if (registredFields.contains("docPath"))
				this.docPathManaged = true;
			if (registredFields.contains("lmh"))
				this.lmhManaged = true;
			if (registredFields.contains("mmt"))
				this.mmtManaged = true;
			if (registredFields.contains("omdocFile"))
				this.omdocFileManaged = true;
			if (registredFields.contains("planetaryDoc"))
				this.planetaryDocManaged = true;
			if (registredFields.contains("producer"))
				this.producerManaged = true;
			if (registredFields.contains("prepareSolrRequest"))
				this.prepareSolrRequestManaged = true;
			if (registredFields.contains("searchDialogs"))
				this.searchDialogsManaged = true;
			if (registredFields.contains("searchService"))
				this.searchServiceManaged = true;
			if (registredFields.contains("solrUrl"))
				this.solrUrlManaged = true;
			if (registredFields.contains("servlet"))
				this.servletManaged = true;
		}
		final Set registredMethods = this.instanceManager.getRegistredMethods();
		if (registredMethods != null) {
			if (registredMethods.contains("2___run"))
				this.run2Woven = true;
			if (registredMethods.contains("1___process$org_apache_camel_Exchange"))
				this.processExchangeWoven = true;
			if (registredMethods.contains("bindSearchDialog$info_obsanix_sally4_docmanager_SallyDoc"))
				this.bindSearchDialogWoven = true;
			if (registredMethods.contains("unbindSearchDialog$info_obsanix_sally4_docmanager_SallyDoc"))
				this.unbindSearchDialogWoven = true;
			if (registredMethods.contains("doStart"))
				this.doStartWoven = true;
			if (registredMethods.contains("doStop"))
				this.doStopWoven = true;
			if (registredMethods.contains("createResult$java_util_Map"))
				this.createResultWoven = true;
			if (registredMethods.contains("reindex"))
				this.reindexWoven = true;
			if (registredMethods.contains("configure"))
				this.configureWoven = true;
			if (registredMethods.contains("run$info_obsanix_sally4_docmanager_IActionAcceptor"))
				this.runActionWoven = true;
			if (registredMethods.contains("run$java_lang_Object"))
				this.runObjectWoven = true;
		}
	}

	/**
	 * Null for instances built with the public constructor.
	 */
	public ComponentInstance getComponentInstance() {
		return this.instanceManager;
	}

}
