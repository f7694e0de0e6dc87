/*
 * Tests the frames schema: document-level services announced to and run from a client, the frame
 * menu that opens a theo window served by SallyServlet, and which component instances a
 * registration creates for its schemas and removes with its document. register bypasses the
 * client's own registration and sends a RegisterClientRequest to the client library's
 * direct:sally_register route, so a test can choose the environment id. menuClient builds on it a
 * theo and frames client that answers window requests and queues the events it gets, then waits
 * for its SallyFrameMenu. showMenu asks for the menu and waits until the window id is known, which
 * the menu tests need before they request its page.
 */
package info.obsanix.sally4.framing;

import static org.junit.Assert.*;

import info.obsanix.sally.comm.core.RegisterClientRequest;
import info.obsanix.sally.comm.frames.ExecDocLevelService;
import info.obsanix.sally.comm.frames.NewDocLevelService;
import info.obsanix.sally.comm.frames.RemoveDocLevelService;
import info.obsanix.sally.comm.frames.ShowSallyFrameMenu;
import info.obsanix.sally.comm.planetaryclient.GetDocumentMeta;
import info.obsanix.sally.comm.planetaryclient.GetDocumentMetaResponse;
import info.obsanix.sally.comm.theo.CloseTheoWindow;
import info.obsanix.sally.comm.theo.OpenTheoWindowRequest;
import info.obsanix.sally.comm.theo.OpenTheoWindowResponse;
import info.obsanix.sally4.TestHost;
import info.obsanix.sally4.client.SallyDoc;
import info.obsanix.sally4.client.TypedCallback;
import info.obsanix.sally4.client.impl.MessageParser;
import info.obsanix.sally4.client.impl.SallyClientImpl;
import info.obsanix.sally4.docmanager.CallbackManager;
import info.obsanix.sally4.framing.impl.SallyFrameMenuImpl;
import info.obsanix.sally4.framing.impl.SallyFrameMenuImpl.MenuListWindow;
import info.obsanix.sally4.registration.SallyClient;
import info.obsanix.sally4.servlet.SallyServlet;
import info.obsanix.sally4.textbase.TextDocument;
import info.obsanix.sally4.textbase.impl.TextDocumentImpl;
import info.obsanix.sally4.theo.Theo;
import info.obsanix.sally4.theo.impl.TheoInstance;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.camel.builder.ExchangeBuilder;
import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.Factory;
import org.junit.Test;

import ipojohost.Host;

public class FramingTest {
	/**
	 * The client library used by register; it is created on first use under the class lock and
	 * shared by every caller, including MathHubWorkersTest and MessagingTest.
	 */
	static SallyClientImpl lib;

	public static HttpResponse<String> get(String url) throws Exception {
		// Each call uses a new HttpClient and reads the body as a string; the status code is not
		// checked here, so callers assert it.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Registers through the client library's route with an environment id (a client takes it from
	 * SALLYENVID, which a test cannot set).
	 */
	public static synchronized SallyDoc register(String env, String name, String[] schemas, Consumer<SallyDoc> setup) throws Exception {
		// The broker lives in the host, so the host must be running before the library connects to
		// it.
		TestHost.get();
		if (lib == null) {
			lib = new SallyClientImpl(Host.BROKER_URL, null, null, new MessageParser());
			lib.start();
		}
		RegisterClientRequest req = new RegisterClientRequest();
		// The listen queue is the document name, which is what the docQueue and clientQueue
		// filters of the tests match.
		req.setListenQueue(name);
		req.setEnvironmentID(env);
		req.getSchemas().addAll(List.of(schemas));
		CompletableFuture<SallyDoc> doc = new CompletableFuture<SallyDoc>();
		TypedCallback<SallyDoc> callback = d -> {
			setup.accept(d);
			doc.complete(d);
		};
		// Besides the request body, the exchange carries the schemas, the callback that completes
		// doc, and the input queue as properties; send runs synchronously.
		lib.getContext().createProducerTemplate().send("direct:sally_register", ExchangeBuilder.anExchange(lib.getContext()).withBody(req)
				.withProperty("schemas", req.getSchemas()).withProperty("callback", callback).withProperty("inputQueue", name).build());
		// If the callback never runs, get throws a TimeoutException after 30 s.
		return doc.get(30, TimeUnit.SECONDS);
	}

	/**
	 * A theo and frames client of its own environment that answers window requests with "wnd".
	 */
	static SallyDoc menuClient(String name, CompletableFuture<OpenTheoWindowRequest> opened, BlockingQueue<Object> events) throws Exception {
		// The environment id is the document name plus "env", so each menu client gets an
		// environment of its own.
		SallyDoc client = register(name + "env", name, new String[] { "theo", "frames" }, d -> {
			d.onRequest(OpenTheoWindowRequest.class, req -> {
				// Only the first request completes opened; later calls to complete are no-ops, but
				// every request still gets the window id "wnd".
				opened.complete(req);
				OpenTheoWindowResponse res = new OpenTheoWindowResponse();
				res.setId("wnd");
				return res;
			});
			d.onEvent(CloseTheoWindow.class, events::add);
			d.onEvent(NewDocLevelService.class, events::add);
			d.onEvent(RemoveDocLevelService.class, events::add);
		});
		// The test goes on only once the frame menu instance for this client queue exists, so a
		// later ShowSallyFrameMenu has a menu to reach.
		assertNotNull(TestHost.get().waitForService(SallyFrameMenu.class, "(clientQueue=" + name + ")", 20000));
		return client;
	}

	@Test
	public void documentLevelServicesReachTheClientAndRun() throws Exception {
		BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
		SallyDoc client = menuClient("dlsdoc", new CompletableFuture<OpenTheoWindowRequest>(), events);
		CompletableFuture<String> ran = new CompletableFuture<String>();
		// The service is built on the server document's event bus context; its Runnable completes
		// ran when the service is executed.
		DocumentLevelService dls = new DocumentLevelService(TestHost.forDoc(SallyClient.class, "dlsdoc").getEventBusContext(),
				"Status", "status.png", () -> ran.complete("ran"));
		dls.start();
		// start announces the service, so the first queued event is a NewDocLevelService.
		NewDocLevelService added = (NewDocLevelService) events.poll(10, TimeUnit.SECONDS);
		// The type "toolbar" is not passed to the constructor; the announcement supplies it.
		assertEquals(List.of(dls.getId(), "Status", "status.png", "toolbar"), List.of(added.getId(), added.getName(), added.getIcon(), added.getType()));
		ExecDocLevelService exec = new ExecDocLevelService();
		exec.setId(dls.getId());
		// The client runs the service by sending its id back in an ExecDocLevelService.
		client.sendEvent(exec);
		assertEquals("ran", ran.get(10, TimeUnit.SECONDS));
		dls.stop();
		// stop is announced with a RemoveDocLevelService carrying the same id.
		assertEquals(dls.getId(), ((RemoveDocLevelService) events.poll(10, TimeUnit.SECONDS)).getId());
	}

	static OpenTheoWindowRequest showMenu(SallyDoc client, CompletableFuture<OpenTheoWindowRequest> opened) throws Exception {
		ShowSallyFrameMenu show = new ShowSallyFrameMenu();
		// The click position 10, 20 becomes the position of the theo window, as
		// frameMenuOpensATheoWindowAndRunsTheChoice asserts.
		show.setPosx(10);
		show.setPosy(20);
		client.sendEvent(show);
		OpenTheoWindowRequest req = opened.get(10, TimeUnit.SECONDS);
		// the menu keeps the window's id once the answer is back
		MenuListWindow wnd = TestHost.get().getService(CallbackManager.class, null).get(req.getUrl().replaceAll(".*id=", ""), MenuListWindow.class);
		// The window id is set only when the client's answer comes back, so the loop polls every
		// 10 ms until then.
		while (wnd.getWndid() == null)
			Thread.sleep(10);
		return req;
	}

	@Test
	public void frameMenuOpensATheoWindowAndRunsTheChoice() throws Exception {
		CompletableFuture<OpenTheoWindowRequest> opened = new CompletableFuture<OpenTheoWindowRequest>();
		BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
		SallyDoc client = menuClient("menudoc", opened, events);
		CompletableFuture<String> ran = new CompletableFuture<String>();
		new DocumentLevelService(TestHost.forDoc(SallyClient.class, "menudoc").getEventBusContext(), "Compile status", null,
				() -> ran.complete("ran")).start();
		// Taking the announcement off the queue leaves CloseTheoWindow as the next event.
		assertTrue(events.poll(10, TimeUnit.SECONDS) instanceof NewDocLevelService);
		OpenTheoWindowRequest req = showMenu(client, opened);
		String base = TestHost.get().getService(SallyServlet.class, null).getURL();
		assertTrue(req.getUrl().startsWith(base + "/frames/menu?id="));
		// Width 400 and height 300 are fixed sizes; only the position comes from the click.
		assertEquals(List.of(10, 20, 400, 300), List.of(req.getPosx(), req.getPosy(), req.getWidth(), req.getHeight()));
		// The menu page lists each service's name as a link.
		assertTrue(get(req.getUrl()).body().contains(">Compile status</a>"));
		// Choice 0 is the only service; choosing it closes the window, whose id "wnd" came from
		// the client's answer, and runs the service.
		assertEquals(200, get(req.getUrl() + "&choice=0").statusCode());
		assertEquals("wnd", ((CloseTheoWindow) events.poll(10, TimeUnit.SECONDS)).getId());
		assertEquals("ran", ran.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void frameMenuWithoutIdIsEmptyAndRefusesUnknownIdsAndChoices() throws Exception {
		CompletableFuture<OpenTheoWindowRequest> opened = new CompletableFuture<OpenTheoWindowRequest>();
		// No document-level service is started, so this menu is empty.
		OpenTheoWindowRequest req = showMenu(menuClient("menuerrdoc", opened, new LinkedBlockingQueue<Object>()), opened);
		String menu = TestHost.get().getService(SallyServlet.class, null).getURL() + "/frames/menu";
		HttpResponse<String> empty = get(menu);
		assertEquals(200, empty.statusCode());
		// Without an id the page is still served, with status 200 but no links.
		assertFalse(empty.body().contains("<a"));
		// An id that names no menu yields status 500.
		assertEquals(500, get(menu + "?id=unknown").statusCode());
		// the menu has no services, so no item 0
		assertEquals(500, get(req.getUrl() + "&choice=0").statusCode());
	}

	@Test
	public void clientsGetOnlyTheInstancesOfTheirSchemas() throws Exception {
		// A theo-only client gets a Theo for its environment, but no frame menu and no text
		// document.
		register("bareenv", "baredoc", new String[] { "theo" }, d -> {});
		assertNotNull(TestHost.get().waitForService(Theo.class, "(environmentid=bareenv)", 20000));
		// These lookups do not wait; they are made after the Theo instance has appeared.
		assertNull(TestHost.get().getService(SallyFrameMenu.class, "(clientQueue=baredoc)"));
		assertNull(TestHost.get().getService(TextDocument.class, "(instance.name=Text Doc Instance baredoc*)"));
		// A text-only client gets a TextDocument but no Theo.
		TestHost.register("textonly", new String[] { "text" }, d -> {});
		assertNotNull(TestHost.get().waitForService(TextDocument.class, "(instance.name=Text Doc Instance textonly*)", 20000));
		assertNull(TestHost.get().getService(Theo.class, "(instance.name=Theo for doc textonly*)"));
	}

	static List<String> instanceNames(String factory) throws Exception {
		// Returns the instance names of the factory whose factory.name matches.
		return TestHost.get().getService(Factory.class, "(factory.name=" + factory + ")").getInstancesNames();
	}

	@Test
	public void theInstancesOfAClientGoWithItAndComeBackWithItsQueue() throws Exception {
		String[] schemas = { "theo", "text", "frames", "planetaryclient" };
		// The client answers GetDocumentMeta with an empty response; the same setup is used for
		// both registrations.
		Consumer<SallyDoc> setup = d -> d.onRequest(GetDocumentMeta.class, r -> new GetDocumentMetaResponse());
		register("backenv", "backdoc", schemas, setup);
		assertNotNull(TestHost.get().waitForService(SallyFrameMenu.class, "(clientQueue=backdoc)", 20000));
		// Instance names of these factories end with " backdoc", which ties them to this document.
		List<String> factories = List.of(TheoInstance.class.getName(), TextDocumentImpl.class.getName(), SallyFrameMenuImpl.factoryid, "PlanetaryDocInstance");
		for (String factory : factories)
			assertTrue(factory, instanceNames(factory).stream().anyMatch(n -> n.endsWith(" backdoc")));
		for (ComponentInstance doc : TestHost.get().getService(Factory.class, "(factory.name=SallyDocFactory)").getInstances())
			if (doc.getInstanceName().equals("Sally doc backdoc"))
				doc.dispose();
		for (String factory : factories)
			assertFalse(factory, instanceNames(factory).stream().anyMatch(n -> n.endsWith(" backdoc")));
		// The same environment and queue bring all four instances back.
		register("backenv", "backdoc", schemas, setup);
		assertNotNull(TestHost.get().waitForService(SallyFrameMenu.class, "(clientQueue=backdoc)", 20000));
	}
}
