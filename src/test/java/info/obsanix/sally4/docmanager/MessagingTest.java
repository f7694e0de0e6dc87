/*
 * Tests the server side of a registered document. Each test registers a client document under its
 * own name and looks up the server's SallyDoc or SallyClient service with a docQueue prefix
 * filter. It then checks traffic in both directions: client messages reach handlers added with
 * addMessageHandler and the document's event bus, and server events and requests reach the onEvent
 * and onRequest callbacks set at registration. Further tests cover schema support, request
 * timeouts, heartbeat removal of a document whose routes are gone, and the XML predicates on a
 * bare Camel exchange. All tests share one host and one client library, so document names must not
 * repeat.
 */
package info.obsanix.sally4.docmanager;

import static org.junit.Assert.*;

import info.obsanix.sally.comm.frames.ExecDocLevelService;
import info.obsanix.sally.comm.frames.ShowSallyFrameMenu;
import info.obsanix.sally.comm.theo.CloseTheoWindow;
import info.obsanix.sally.comm.theo.OpenTheoWindowRequest;
import info.obsanix.sally.comm.theo.OpenTheoWindowResponse;
import info.obsanix.sally4.TestHost;
import info.obsanix.sally4.framing.FramingTest;
import info.obsanix.sally4.marshalling.CommUtils;
import info.obsanix.sally4.predicates.BodyHasType;
import info.obsanix.sally4.predicates.XMLMessageNamespace;
import info.obsanix.sally4.predicates.XMLMessageType;
import info.obsanix.sally4.processors.TypedCallback;
import info.obsanix.sally4.registration.SallyClient;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.DefaultExchange;
import org.apache.camel.model.RouteDefinition;
import org.junit.Test;

import com.google.common.eventbus.Subscribe;

public class MessagingTest {

	@Test
	public void registeredDocumentGetsItsServerDocument() throws Exception {
		// TestHost.register blocks for up to 30 s until the registration callback hands back the
		// client-side document.
		info.obsanix.sally4.client.SallyDoc client = TestHost.register("regdoc", new String[] { "theo", "frames" }, d -> {});
		// The client keeps the schemas in the order they were given.
		assertEquals(List.of("theo", "frames"), client.getSchemas());
		// The filter is docQueue=regdoc*, a prefix match, because the server's queue only starts
		// with the document name, as the next checks show.
		SallyDoc doc = TestHost.forDoc(SallyDoc.class, "regdoc");
		assertNotNull(doc);
		assertArrayEquals(new String[] { "theo", "frames" }, doc.getInterfaces());
		assertTrue(doc.getDocQueue().startsWith("regdoc"));
		assertTrue(doc.getDocStateQueue().startsWith("sally_doc_"));
		// One object is registered under both the SallyDoc and SallyClient interfaces, so either
		// lookup finds the same service.
		assertSame(doc, TestHost.forDoc(SallyClient.class, "regdoc"));
		// the documents of a client run in its context
		assertSame(client.getContext(), TestHost.register("regdoc2", new String[] { "theo" }, d -> {}).getContext());
	}

	@Test
	public void supportsAnswersFromTheSchemas() throws Exception {
		TestHost.register("supdoc", new String[] { "theo", "frames" }, d -> {});
		SallyClient doc = TestHost.forDoc(SallyClient.class, "supdoc");
		// supports is true only when every named schema was registered: "frames" and "theo" both
		// were, while "text" makes the check false even when paired with "theo".
		assertTrue(doc.supports("theo"));
		assertTrue(doc.supports("frames", "theo"));
		assertFalse(doc.supports("theo", "text"));
		assertFalse(doc.supports("text"));
	}

	@Test
	public void clientMessagesReachHandlersAndTheBus() throws Exception {
		info.obsanix.sally4.client.SallyDoc client = TestHost.register("msgdoc", new String[] { "frames" }, d -> {});
		SallyDoc doc = TestHost.forDoc(SallyDoc.class, "msgdoc");
		List<String> handled = new CopyOnWriteArrayList<String>();
		CompletableFuture<Object> posted = new CompletableFuture<Object>();
		// Each handler records its name and returns true, which marks the message as handled.
		TypedCallback<IActionAcceptor> first = a -> handled.add("first") || true;
		TypedCallback<IActionAcceptor> second = a -> handled.add("second") || true;
		TypedCallback<IActionAcceptor> removed = a -> handled.add("removed") || true;
		doc.addMessageHandler(first);
		doc.addMessageHandler(second);
		doc.addMessageHandler(removed);
		// The handler is removed before any message is sent, so it must never appear in handled.
		doc.removeMessageHandler(removed);
		((SallyClient) doc).getEventBusContext().register(new Object() {
			// The Guava EventBus dispatches by parameter type, so only a ShowSallyFrameMenu
			// completes posted.
			@Subscribe
			public void on(ShowSallyFrameMenu msg) {
				posted.complete(msg);
			}
		});
		ShowSallyFrameMenu show = new ShowSallyFrameMenu();
		show.setPosx(3);
		client.sendEvent(show);
		// Reading back posx 3 shows that the object was marshalled on the client and unmarshalled
		// on the server before it was posted.
		assertEquals(3, ((ShowSallyFrameMenu) posted.get(10, TimeUnit.SECONDS)).getPosx());
		// the first handler that reports the message handled stops the rest
		assertEquals(1, handled.size());
		// Which of the two remaining handlers ran first is not asserted; the test only checks that
		// the removed one did not run.
		assertNotEquals("removed", handled.get(0));
	}

	@Test
	public void clientRequestIsAnsweredThroughSendReply() throws Exception {
		info.obsanix.sally4.client.SallyDoc client = TestHost.register("reqdoc", new String[] { "theo" }, d -> {});
		SallyDoc doc = TestHost.forDoc(SallyDoc.class, "reqdoc");
		doc.addMessageHandler(a -> {
			try {
				// Cloning the incoming exchange keeps whatever the request carried that SendReply
				// needs to route the answer; only the body is replaced with the marshalled
				// response.
				Exchange reply = a.cloneExchange();
				OpenTheoWindowResponse res = new OpenTheoWindowResponse();
				// TestHost.register sets no environment id, so getEnvironmentID yields null and
				// the id becomes "answer to null".
				res.setId("answer to " + a.getEnvironmentID());
				reply.getIn().setBody(CommUtils.marshal(res));
				new SendReply().process(reply);
			} catch (Exception e) {
				// The handler lambda cannot throw checked exceptions, so marshalling and send
				// failures are wrapped.
				throw new RuntimeException(e);
			}
			return true;
		});
		// This overload of sendRequest blocks and returns the unmarshalled response object itself.
		Object answer = client.sendRequest(new OpenTheoWindowRequest());
		assertEquals("answer to null", ((OpenTheoWindowResponse) answer).getId());
	}

	@Test
	public void serverEventsAndRequestsReachTheClient() throws Exception {
		CompletableFuture<CloseTheoWindow> closed = new CompletableFuture<CloseTheoWindow>();
		// The callbacks are set in setup, which runs before the document's routes start, so the
		// first server message cannot arrive before they exist.
		TestHost.register("todoc", new String[] { "theo" }, d -> {
			d.onEvent(CloseTheoWindow.class, closed::complete);
			d.onRequest(OpenTheoWindowRequest.class, req -> {
				OpenTheoWindowResponse res = new OpenTheoWindowResponse();
				res.setId("wnd " + req.getUrl());
				return res;
			});
		});
		SallyClient doc = TestHost.forDoc(SallyClient.class, "todoc");
		CloseTheoWindow close = new CloseTheoWindow();
		close.setId("w1");
		doc.sendEvent(close);
		assertEquals("w1", closed.get(10, TimeUnit.SECONDS).getId());
		OpenTheoWindowRequest open = new OpenTheoWindowRequest();
		open.setUrl("u");
		// The typed overload returns a future; "wnd u" is built by the client callback from the
		// url "u".
		assertEquals("wnd u", doc.sendRequest(open, OpenTheoWindowResponse.class).get(10, TimeUnit.SECONDS).getId());
	}

	@Test
	public void unansweredRequestFails() throws Exception {
		// No onRequest callback is set, so the request stays unanswered.
		TestHost.register("silentdoc", new String[] { "theo" }, d -> {});
		SallyClient doc = TestHost.forDoc(SallyClient.class, "silentdoc");
		try {
			// The 40 s wait outlasts the request's own timeout, so the future fails with an
			// ExecutionException; if the wait ran out first, an uncaught TimeoutException would
			// fail the test.
			doc.sendRequest(new OpenTheoWindowRequest(), OpenTheoWindowResponse.class).get(40, TimeUnit.SECONDS);
			fail("no answer came");
		} catch (ExecutionException e) {
			// the JMS request timed out
		}
	}

	@Test
	public void heartbeatKeepsAnsweringDocumentsAlive() throws Exception {
		TestHost.register("livedoc", new String[] { "theo" }, d -> {});
		// This document is registered through FramingTest's separate client library, so removing
		// its routes leaves livedoc's routes in TestHost's client untouched.
		info.obsanix.sally4.client.SallyDoc dead = FramingTest.register(null, "deaddoc", new String[] { "theo" }, d -> {});
		assertNotNull(TestHost.forDoc(SallyDoc.class, "deaddoc"));
		for (RouteDefinition route : dead.getRouteCollection().getRoutes()) {
			// Camel removes only routes that are stopped, so each route is stopped first;
			// afterwards nothing answers the server's heartbeat for deaddoc.
			dead.getContext().stopRoute(route.getId());
			dead.getContext().removeRoute(route.getId());
		}
		// the first heartbeat goes out after a minute; an unanswered one times out after 20 s
		Thread.sleep(90000);
		// 90 s covers the minute before the first heartbeat plus its 20 s timeout, with 10 s to
		// spare; getService looks up once without waiting.
		assertNull(TestHost.get().getService(SallyDoc.class, "(docQueue=deaddoc*)"));
		assertNotNull(TestHost.get().getService(SallyDoc.class, "(docQueue=livedoc*)"));
		// the client registers again with its queue
		FramingTest.register(null, "deaddoc", new String[] { "theo" }, d -> {});
		// The server creates the document again for the same queue name.
		assertNotNull(TestHost.forDoc(SallyDoc.class, "deaddoc"));
	}

	@Test
	public void predicatesMatchOnlyTheirMessages() throws Exception {
		// The predicates need no running host; a plain context and exchange are enough.
		Exchange e = new DefaultExchange(new DefaultCamelContext());
		ExecDocLevelService exec = new ExecDocLevelService();
		exec.setId("x");
		e.getIn().setBody(CommUtils.marshal(exec));
		// The marshalled ExecDocLevelService is in the frames namespace and has the element name
		// ExecDocLevelService.
		assertTrue(new XMLMessageNamespace("frames").matches(e));
		assertFalse(new XMLMessageNamespace("planetaryclient").matches(e));
		assertTrue(new XMLMessageType("ExecDocLevelService").matches(e));
		assertFalse(new XMLMessageType("SearchRequest").matches(e));
		// BodyHasType checks the Java type of the body, so it is false while the body is still XML
		// text and true once the object itself is the body.
		assertFalse(new BodyHasType(ExecDocLevelService.class).matches(e));
		e.getIn().setBody("<foreign xmlns=\"urn:other\"/>");
		assertFalse(new XMLMessageNamespace("frames").matches(e));
		e.getIn().setBody("no xml");
		// A body that is not XML yields false rather than an exception.
		assertFalse(new XMLMessageType("ExecDocLevelService").matches(e));
		e.getIn().setBody(exec);
		assertTrue(new BodyHasType(ExecDocLevelService.class).matches(e));
	}
}
