/*
 * Sets up a user-3 environment on the shared host: a SolrStub, a numbers.tex module, a tool-less
 * worker unit w8, a reindexed definition indexer, and a JMS Camel context through which the tests
 * act as Sally clients. A client registers on sally_register, learns the queue its requests go to,
 * and gets a SallyDoc routed from its own listen queue. The tests check that planetary documents
 * get Search and Autocomplete services that go when the document goes, and that search pages and
 * dialogs return Solr results. They also check that the indexer's definitions page follows
 * reindexing, that certain components run exactly one Camel context while they exist, and that
 * other schemas or environments are not served.
 */
package info.obsanix.sally4.stexservices;

import static org.junit.Assert.*;

import info.obsanix.sally.comm.core.RegisterClientRequest;
import info.obsanix.sally.comm.core.RegisterClientResponse;
import info.obsanix.sally.comm.planetaryclient.AutocompleteRequest;
import info.obsanix.sally.comm.planetaryclient.AutocompleteResponse;
import info.obsanix.sally.comm.planetaryclient.GetDocumentMeta;
import info.obsanix.sally.comm.planetaryclient.GetDocumentMetaResponse;
import info.obsanix.sally.comm.planetaryclient.NewService;
import info.obsanix.sally.comm.planetaryclient.RemoveService;
import info.obsanix.sally.comm.search.ObjectFactory;
import info.obsanix.sally.comm.search.Search;
import info.obsanix.sally.comm.search.SearchResults;
import info.obsanix.sally4.TestLMH;
import info.obsanix.sally4.client.SallyDoc;
import info.obsanix.sally4.client.impl.MessageParser;
import info.obsanix.sally4.defindexer.MMTDefIndexer;
import info.obsanix.sally4.lmh.impl.LMHImpl;
import info.obsanix.sally4.marshalling.CommUtils;
import info.obsanix.sally4.mhw.base.IMathHubWorker;
import info.obsanix.sally4.mhw.localfactory.IMHWManager;
import info.obsanix.sally4.mhw.localfactory.MWHWorkerUnitConfig;
import info.obsanix.sally4.mmt.MMTIndexer;
import info.obsanix.sally4.planetarybase.PlanetaryDoc;
import info.obsanix.sally4.stexservices.factories.LogFactory;
import info.obsanix.sally4.stexservices.factories.RepoServiceFactory;
import info.obsanix.sally4.stexservices.impl.AutocompleteInstance;
import info.obsanix.sally4.stexservices.impl.SearchInstance;

import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.xml.bind.JAXBElement;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.camel.CamelContext;
import org.apache.camel.CamelExecutionException;
import org.apache.camel.component.jms.JmsComponent;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.Factory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ipojohost.Host;
import solrstub.SolrStub;

/**
 * The sTeX services of planetary documents. Planetary documents belong to user 3 (etc/sally.solr.cfg
 * gives the indexer that user id too); a worker of user 3 brings its LMH, so the services bind. The
 * indexer works on the first LMH, the root's, where numbers.tex defines Nat.
 */
public class STeXServicesTest {
	static Host host;
	static SolrStub solr;
	static CamelContext clients;
	static String stexdoc;
	/**
	 * The archive source directory under the root's LMH, where numbers.tex and later more.tex are
	 * written.
	 */
	static final Path source = TestLMH.root.resolve("smglom/smglom/source");

	@BeforeClass
	public static void start() throws Exception {
		solr = SolrStub.start(8983);
		host = TestLMH.get();
		// Written before the indexer runs, so the first reindex finds Nat.
		Files.writeString(source.resolve("numbers.tex"), "\\begin{module}[id=numbers]\n\\symdef{Nat}{\\mathbb{N}}\n"
				+ "\\begin{definition}A \\defi[Nat]{natural number} is a count.\\end{definition}\n\\end{module}\n");
		// worker.cfg read: the indexer is on the first LMH, the root's
		host.waitForService(IMathHubWorker.class, "(mhwid=worker_w2)", 30000);
		IMHWManager manager = host.waitForService(IMHWManager.class, null, 20000);
		MWHWorkerUnitConfig unit = new MWHWorkerUnitConfig();
		unit.setAllowedUsers("3");
		unit.setInstantiate(true);
		// No tools are configured for this worker.
		unit.setToolVersions(new HashMap<String, String>());
		manager.addMHWUnit("w8", unit);
		host.waitForService(IMathHubWorker.class, "(mhwid=worker_w8)", 30000);
		manager.removeMHWUnit("w8"); // worker.cfg as the other tests know it
		// Reindexes user 3's definitions so Solr holds Nat before any test searches.
		host.waitForService(MMTDefIndexer.class, "(uid=3)", 20000).reindexRepository();
		clients = new DefaultCamelContext();
		// The sallyclient component sends JMS over the host's broker; the client routes are added
		// to this context.
		clients.addComponent("sallyclient", JmsComponent.jmsComponent(new ActiveMQConnectionFactory(Host.BROKER_URL)));
		clients.start();
		// The first planetary document, whose send endpoint several tests reuse.
		stexdoc = planetary("stexdoc", "stexenv", new LinkedBlockingQueue<Object>());
	}

	@AfterClass
	public static void stop() throws Exception {
		// without the LMH of user 3 no later planetary document gets sTeX services
		instance(LMHImpl.factory_id, "LocalMH at " + TestLMH.root.resolve("users/3").toAbsolutePath()).dispose();
		clients.stop();
		solr.stop();
	}

	/**
	 * Registers a client of the environment; answers the endpoint its requests go to.
	 */
	static String register(String queue, String env, String schema, Consumer<SallyDoc> setup) throws Exception {
		RegisterClientRequest req = new RegisterClientRequest();
		req.setListenQueue(queue);
		req.setEnvironmentID(env);
		req.getSchemas().add(schema);
		// Request-reply on sally_register; the response names the queue the client's requests go
		// to.
		String answer = clients.createProducerTemplate().requestBody("sallyclient:queue:sally_register", CommUtils.marshal(req), String.class);
		// The sallyclient:queue: prefix turns the returned queue name into a Camel endpoint.
		String sendQueue = "sallyclient:queue:" + ((RegisterClientResponse) CommUtils.unmarshal(answer)).getSendQueue();
		// The SallyDoc listens on the client's own queue, sends to the returned queue, and knows
		// only the one schema.
		SallyDoc doc = new SallyDoc(new MessageParser(), List.of(schema), "sallyclient:queue:" + queue, sendQueue);
		// Handlers are added by setup before the routes go into the context.
		setup.accept(doc);
		clients.addRoutes(doc);
		return sendQueue;
	}

	/**
	 * A planetary client whose services go to events, once its document is there.
	 */
	static String planetary(String queue, String env, BlockingQueue<Object> events) throws Exception {
		String send = register(queue, env, "planetaryclient", d -> {
			d.onRequest(GetDocumentMeta.class, r -> {
				GetDocumentMetaResponse meta = new GetDocumentMetaResponse();
				// The metadata points at numbers.tex, a file of the archive the indexer knows.
				meta.setFilepath(source.resolve("numbers.tex").toString());
				return meta;
			});
			d.onEvent(NewService.class, events::add);
			d.onEvent(RemoveService.class, events::add);
		});
		// Returns only once the host has a PlanetaryDoc for this exact queue, waiting up to 30 s.
		assertNotNull(host.waitForService(PlanetaryDoc.class, "(docQueue=" + queue + ")", 30000));
		return send;
	}

	/**
	 * The answer to the request, or null when none comes within 3 s.
	 */
	static Object request(String send, String xml) {
		try {
			// The requestTimeout endpoint option bounds the wait. A timeout surfaces as
			// CamelExecutionException and becomes null.
			return CommUtils.unmarshal(clients.createProducerTemplate().requestBody(send + "?requestTimeout=3000", xml, String.class));
		} catch (CamelExecutionException e) {
			return null;
		}
	}

	static List<String> suggestions(String send, String prefix) throws Exception {
		AutocompleteRequest req = new AutocompleteRequest();
		req.setPrefix(prefix);
		return ((AutocompleteResponse) request(send, CommUtils.marshal(req))).getSuggestion();
	}

	static JAXBElement<Search> search(String query) {
		Search search = new Search();
		search.setQuery(query);
		// Wrapped in the JAXBElement made by the search ObjectFactory, the form that is marshalled
		// or sent in the tests.
		return new ObjectFactory().createSearchRequest(search);
	}

	static HttpResponse<String> get(String path) throws Exception {
		// A plain GET against the Sally web root on port 8181.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:8181/sally" + path)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	static ComponentInstance instance(String factory, String name) {
		// Instance names are compared exactly, including the double space in names such as
		// Autocomplete  for doc:stexgone; the method returns null if none matches.
		for (ComponentInstance i : host.getService(Factory.class, "(factory.name=" + factory + ")").getInstances()) {
			if (i.getInstanceName().equals(name))
				return i;
		}
		return null;
	}

	@Test
	public void planetaryDocumentsGetSearchAndAutocompleteUntilTheyGo() throws Exception {
		BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
		String send = planetary("stexgone", "goneenv", events);
		// The first event, within 20 s, is the announced Search service.
		NewService service = (NewService) events.poll(20, TimeUnit.SECONDS);
		assertEquals("Search", service.getName());
		assertEquals("toolbar", service.getType());
		assertEquals("http://localhost:8181/sally/stex/search", service.getUrl());
		assertEquals("http://localhost:8181/sally/stex/libs/searchicon.png", service.getIcon());
		// Autocomplete draws on the indexed module: prefix Na gives Nat.
		assertEquals(List.of("Nat"), suggestions(send, "Na"));
		// the first document's services are made twice (bind, then validation); one answers
		assertEquals(List.of("Nat"), suggestions(stexdoc, "Na"));

		// Disposing the document's instance sends the client a RemoveService with the same id and
		// removes its per-document autocomplete and search instances.
		instance("PlanetaryDocInstance", "Planetary doc stexgone").dispose();
		assertEquals(service.getId(), ((RemoveService) events.poll(20, TimeUnit.SECONDS)).getId());
		assertNull(instance(AutocompleteInstance.class.getName(), "Autocomplete  for doc:stexgone"));
		assertNull(instance(SearchInstance.class.getName(), "Search  for doc:stexgone"));
	}

	@Test
	public void searchPageReindexesAndSearchDialogsGetSolrResults() throws Exception {
		assertTrue(get("/stex/search").body().contains("data-envid="));
		// A second module, written before the reindex below, so that Int gets indexed.
		Files.writeString(source.resolve("more.tex"), "\\begin{module}[id=more]\n\\symdef{Int}{\\mathbb{Z}}\n"
				+ "\\begin{definition}An \\defi[Int]{integer} is a whole number.\\end{definition}\n\\end{module}\n");
		// The reindex page only reports that reindexing started, so the results are polled
		// afterwards.
		assertTrue(get("/stex/search/reindex").body().contains("Reindexing started"));

		// A one-element array lets the lambda hand out the SallyDoc.
		SallyDoc[] dialog = new SallyDoc[1];
		register("stexdialog", "stexenv", "search", d -> dialog[0] = d);
		SearchResults results = (SearchResults) dialog[0].sendRequest(search("integer"));
		// Retries up to 50 times at 200 ms, about 10 s, until Solr returns a hit.
		for (int i = 0; i < 50 && results.getSearchResult().isEmpty(); i++) {
			Thread.sleep(200);
			results = (SearchResults) dialog[0].sendRequest(search("integer"));
		}
		// The fields of the first hit, flattened to name and value pairs: uri, then content.
		assertEquals(List.of("uri", "smglom/smglom/more/Int", "content", "An \\defi[Int]{integer} is a whole number."),
				results.getSearchResult().get(0).getSearchResultField().stream().flatMap(f -> Stream.of(f.getField(), f.getValue())).toList());

		HttpResponse<String> icon = get("/stex/libs/searchicon.png");
		assertEquals(200, icon.statusCode());
		assertEquals("image/png", icon.headers().firstValue("Content-Type").orElse(null));
	}

	@Test
	public void indexerOfTheLMHFillsSolrWithItsDefinitions() throws Exception {
		// The indexer of user 3 whose instance name ends with the root's absolute path.
		MMTDefIndexer indexer = host.waitForService(MMTDefIndexer.class,
				"(&(uid=3)(instance.name=MMTIndexer for doc:" + TestLMH.root.toAbsolutePath() + "))", 20000);
		indexer.reindexRepository();
		String page = get("/stex/mmt").body();
		// The definitions page lists each constant URI and its definition as table cells.
		assertTrue(page, page.contains("<td>smglom/smglom/numbers/Nat</td><td>A \\defi[Nat]{natural number} is a count.</td>"));
		// only the definitions of the files the pattern finds
		((MMTIndexer) indexer).reindex(Pattern.compile("nothing"));
		assertFalse(get("/stex/mmt").body().contains("numbers/Nat"));
		// Restores the full index for the other tests.
		indexer.reindexRepository();
	}

	/**
	 * The platform MBean server, where each Camel context registers an MBean of type context.
	 */
	static final MBeanServer jmx = ManagementFactory.getPlatformMBeanServer();

	static Set<ObjectName> contexts() throws Exception {
		return jmx.queryNames(new ObjectName("org.apache.camel:type=context,*"), null);
	}

	/**
	 * An instance of the component made with the requirement filters, whose one Camel context
	 * runs while it is there.
	 */
	static void runsItsContextWhileThere(Class<?> component, Map<String, String> filters, Callable<?> whileThere) throws Exception {
		// Snapshot taken before creation; afterwards the difference must be exactly one new
		// context.
		Set<ObjectName> before = contexts();
		ComponentInstance instance = host.getService(Factory.class, "(factory.name=" + component.getName() + ")")
				.createComponentInstance(new Hashtable<String, Object>(Map.of("requires.filters", filters)));
		Set<ObjectName> started = new HashSet<ObjectName>(contexts());
		started.removeAll(before);
		assertEquals(1, started.size());
		ObjectName context = started.iterator().next();
		assertEquals("Started", jmx.getAttribute(context, "State"));
		whileThere.call();
		instance.dispose();
		// After disposal the context's MBean is unregistered.
		assertFalse(jmx.isRegistered(context));
	}

	@Test
	public void logFactoryRunsItsContextWhileValid() throws Exception {
		runsItsContextWhileThere(LogFactory.class, Map.of(), () -> null);
	}

	@Test
	public void definitionsSearchPageRendersWhileThere() throws Exception {
		// The definitions indexer's own SearchInstance, bound to user 3's MMT and LMH, serves
		// /stex/search while it exists.
		runsItsContextWhileThere(info.obsanix.sally4.mmt.defindexer.impl.SearchInstance.class, Map.of("mmt", "(uid=3)", "lmh", "(uid=3)"),
				() -> {
					// this page knows no environment
					assertTrue(get("/stex/search").body().contains("data-envid=\"\""));
					return null;
				});
		// the path goes back to the search page of a planetary document
		HttpResponse<String> page = get("/stex/search");
		assertEquals(200, page.statusCode());
		assertFalse(page.body().contains("data-envid=\"\""));
	}

	@Test
	public void searchStartedAgainRunsOneContext() throws Exception {
		ComponentInstance search = instance(SearchInstance.class.getName(), "Search  for doc:stexdoc");
		int before = contexts().size();
		// Stopping and starting the first document's search instance must not leave an extra
		// context, and the page again shows stexenv.
		search.stop();
		search.start();
		assertEquals(before, contexts().size());
		assertTrue(get("/stex/search").body().contains("data-envid=\"stexenv\""));
	}

	@Test
	public void indexerComesBackWithItsFactory() throws Exception {
		// The instance name is the class name followed by -0.
		ComponentInstance factory = instance(RepoServiceFactory.class.getName(), RepoServiceFactory.class.getName() + "-0");
		factory.stop();
		factory.start();
		// After the factory instance is restarted, an indexer for user 3 is registered again.
		assertNotNull(host.waitForService(MMTDefIndexer.class, "(uid=3)", 20000));
	}

	/**
	 * A search dialog of the queue and environment, registered and gone again; the handlers it was
	 * given go to handlers.
	 */
	static void dialog(String queue, String env, List<Object> handlers) {
		// Registers a fake docmanager SallyDoc that answers its queue and environment and records
		// every message handler added to it. It is unregistered at once, so only handlers added
		// while it was registered are seen.
		host.registerService(new String[] { info.obsanix.sally4.docmanager.SallyDoc.class.getName() },
				TestLMH.fake(info.obsanix.sally4.docmanager.SallyDoc.class, (m, a) -> switch (m) {
					// supports is true only for an array holding just search.
					case "supports" -> List.of((String[]) a[0]).equals(List.of("search"));
					case "getDocQueue" -> queue;
					case "getEnvironmentID" -> env;
					case "addMessageHandler" -> handlers.add(a[0]);
					default -> null;
				}), null).unregister();
	}

	@Test
	public void foreignMessagesOtherEnvironmentsAndBoundQueuesAreNotServed() throws Exception {
		String doc = planetary("rulesdoc", "rulesenv", new LinkedBlockingQueue<Object>());
		info.obsanix.sally.comm.text.AutocompleteRequest text = new info.obsanix.sally.comm.text.AutocompleteRequest();
		text.setPrefix("Na");
		// An autocomplete request of the text schema gets no answer within 3 s.
		assertNull(request(doc, CommUtils.marshal(text)));

		// A real search dialog on ruledialog in rulesenv is answered.
		assertNotNull(request(register("ruledialog", "rulesenv", "search", d -> {}), CommUtils.marshal(search("natural"))));
		List<Object> handlers = new CopyOnWriteArrayList<Object>();
		dialog("ruledialog", "rulesenv", handlers);
		dialog("otherdialog", "otherenv", handlers);
		// A dialog on a queue already bound, and one from another environment, get no handler.
		assertEquals(List.of(), handlers);
		dialog("otherdialog", "rulesenv", handlers);
		// A new queue in the same environment gets exactly one handler.
		assertEquals(1, handlers.size());
	}
}
