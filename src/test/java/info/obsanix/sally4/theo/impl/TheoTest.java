/*
 * Exercises the Theo service of a simulated client document: opening and closing windows through a
 * client request and event, and the frame selector page that lists menu items and runs the one
 * chosen. The helper theo polls for the service by the prefix of its instance name. The helper
 * selector registers a two-item menu with the CallbackManager and builds the page URL from the
 * servlet's base URL, the instance's frameURL and the returned callback id.
 */
package info.obsanix.sally4.theo.impl;

import static org.junit.Assert.*;

import info.obsanix.sally.comm.theo.CloseTheoWindow;
import info.obsanix.sally.comm.theo.OpenTheoWindowRequest;
import info.obsanix.sally.comm.theo.OpenTheoWindowResponse;
import info.obsanix.sally4.TestHost;
import info.obsanix.sally4.docmanager.CallbackManager;
import info.obsanix.sally4.docmanager.SallyMenuItem;
import info.obsanix.sally4.docmanager.impl.SallyMenuItemList;
import info.obsanix.sally4.framing.FramingTest;
import info.obsanix.sally4.servlet.SallyServlet;
import info.obsanix.sally4.theo.Theo;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TheoTest {
	static Theo theo(String name) throws Exception {
		return TestHost.get().waitForService(Theo.class, "(instance.name=Theo for doc " + name + "*)", 20000);
	}

	/**
	 * The frame selector page of the Theo for a list of items that record their runs.
	 */
	static String selector(Theo theo, String wndid, List<String> ran) throws Exception {
		// Each item adds its own name to ran when run, so a test can see which item the page
		// triggered and that nothing else ran.
		List<SallyMenuItem> items = new CopyOnWriteArrayList<SallyMenuItem>();
		for (String name : List.of("first", "second"))
			items.add(new SallyMenuItem() {
				public String getName() {
					return name;
				}

				public void run() {
					ran.add(name);
				}
			});
		// The returned id is how the selector page finds this item list again; it becomes the id
		// query parameter.
		String id = TestHost.get().getService(CallbackManager.class, null).registerCallback(new SallyMenuItemList(wndid, items));
		return TestHost.get().getService(SallyServlet.class, null).getURL() + "/" + ((TheoInstance) theo).frameURL + "?id=" + id;
	}

	@Test
	public void theoOpensAndClosesWindowsAndRunsSelectedItems() throws Exception {
		CompletableFuture<OpenTheoWindowRequest> opened = new CompletableFuture<OpenTheoWindowRequest>();
		BlockingQueue<String> closed = new LinkedBlockingQueue<String>();
		TestHost.register("theodoc", new String[] { "theo" }, d -> {
			d.onRequest(OpenTheoWindowRequest.class, req -> {
				opened.complete(req);
				OpenTheoWindowResponse res = new OpenTheoWindowResponse();
				res.setId("wnd 1");
				return res;
			});
			d.onEvent(CloseTheoWindow.class, c -> closed.add(c.getId()));
		});
		Theo theo = theo("theodoc");
		// The value returned is the id from the client's reply, not one made by Theo.
		assertEquals("wnd 1", theo.openNewWindow("http://page", "Title", 1, 2, 3, 4));
		OpenTheoWindowRequest req = opened.get();
		assertEquals(List.of("http://page", "Title", 1, 2, 3, 4), List.of(req.getUrl(), req.getTitle(), req.getPosx(), req.getPosy(), req.getWidth(), req.getHeight()));
		theo.closeWindow("wnd 1");
		assertEquals("wnd 1", closed.poll(10, TimeUnit.SECONDS));

		List<String> ran = new CopyOnWriteArrayList<String>();
		// The list is tied to window "wnd 2", and the assertion further down expects a
		// CloseTheoWindow for it once an item is chosen.
		String page = selector(theo, "wnd 2", ran);
		// The page must show the links in list order, "first" before "second".
		assertTrue(FramingTest.get(page).body().matches("(?s).*>first</a>.*>second</a>.*"));
		// The item index counts from zero, so item=1 runs "second" and leaves "first" untouched.
		assertEquals(200, FramingTest.get(page + "&item=1").statusCode());
		assertEquals(List.of("second"), ran);
		assertEquals("wnd 2", closed.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void unansweredWindowIsNullAndSelectorRefusesUnknownIdsAndItems() throws Exception {
		TestHost.register("mutetheo", new String[] { "theo" }, d -> {});
		Theo theo = theo("mutetheo");
		// the JMS request times out after 20 s
		assertNull(theo.openNewWindow("http://page", "Title", null, null, null, null));
		List<String> ran = new CopyOnWriteArrayList<String>();
		String page = selector(theo, "wnd", ran);
		// replaceAll drops everything from "id=" onward, so the URL asks for a callback id that
		// was never registered.
		assertEquals(500, FramingTest.get(page.replaceAll("id=.*", "id=unknown")).statusCode());
		// With two items only indexes 0 and 1 exist, so item=2 is refused and, as checked next,
		// nothing runs.
		assertEquals(500, FramingTest.get(page + "&item=2").statusCode());
		assertEquals(List.of(), ran);
	}
}
