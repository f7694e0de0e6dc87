/*
 * Registers fake planetaryclient documents on the test host and checks the PlanetaryDoc made for
 * each. Its path, id and text come from the client's answers, and services it announces or removes
 * reach the client. Autocomplete requests are answered with the suggestions of every added
 * handler, in the order the handlers were added. A request for which no handler suggests anything
 * gets no reply, and a client without the planetaryclient schema gets no PlanetaryDoc. Each client
 * records only its first service event, in a future.
 */
package info.obsanix.sally4.planetarybase;

import static org.junit.Assert.*;

import info.obsanix.sally.comm.planetaryclient.AutocompleteRequest;
import info.obsanix.sally.comm.planetaryclient.AutocompleteResponse;
import info.obsanix.sally.comm.planetaryclient.GetDocumentMeta;
import info.obsanix.sally.comm.planetaryclient.GetDocumentMetaResponse;
import info.obsanix.sally.comm.planetaryclient.GetText;
import info.obsanix.sally.comm.planetaryclient.GetTextResponse;
import info.obsanix.sally.comm.planetaryclient.NewService;
import info.obsanix.sally.comm.planetaryclient.RemoveService;
import info.obsanix.sally.comm.theo.CloseTheoWindow;
import info.obsanix.sally4.TestHost;
import info.obsanix.sally4.client.SallyDoc;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.camel.CamelExecutionException;
import org.junit.Test;

public class PlanetaryDocTest {

	/**
	 * The client answers metadata requests with /repo/ plus name plus .tex, and text requests with
	 * text of plus name. The first NewService or RemoveService it receives completes events; later
	 * ones leave the completed future unchanged.
	 */
	static SallyDoc planetaryClient(String name, CompletableFuture<Object> events) throws Exception {
		return TestHost.register(name, new String[] { "planetaryclient" }, d -> {
			d.onRequest(GetDocumentMeta.class, req -> {
				GetDocumentMetaResponse meta = new GetDocumentMetaResponse();
				meta.setFilepath("/repo/" + name + ".tex");
				return meta;
			});
			d.onRequest(GetText.class, req -> {
				GetTextResponse text = new GetTextResponse();
				text.setText("text of " + name);
				return text;
			});
			d.onEvent(NewService.class, events::complete);
			d.onEvent(RemoveService.class, events::complete);
		});
	}

	/**
	 * A handler that returns each suggestion prefixed by the request's prefix; for example, prefix
	 * x with b and c gives xb and xc.
	 */
	static PlanetaryAutocompleteHandler suggesting(String... suggestions) {
		return req -> {
			AutocompleteResponse res = new AutocompleteResponse();
			for (String s : suggestions)
				res.getSuggestion().add(req.getPrefix() + s);
			return res;
		};
	}

	@Test
	public void planetaryClientGetsItsDocument() throws Exception {
		CompletableFuture<Object> events = new CompletableFuture<Object>();
		SallyDoc client = planetaryClient("planetdoc", events);
		// The filter matches any doc queue that starts with the client's name.
		PlanetaryDoc doc = TestHost.get().waitForService(PlanetaryDoc.class, "(docQueue=planetdoc*)", 20000);
		assertNotNull(doc);
		assertEquals("/repo/planetdoc.tex", doc.getDocumentPath());
		// The document id is its client's doc queue.
		assertEquals(doc.getPlanetaryDoc().getDocQueue(), doc.getDocID());
		assertEquals("text of planetdoc", doc.getDocumentText());

		NewService service = new NewService();
		service.setId("s1");
		doc.newService(service);
		assertEquals("s1", ((NewService) events.get(10, TimeUnit.SECONDS)).getId());

		doc.addAutocompleteHandler(suggesting("a"));
		doc.addAutocompleteHandler(suggesting("b", "c"));
		AutocompleteRequest req = new AutocompleteRequest();
		req.setPrefix("x");
		AutocompleteResponse res = (AutocompleteResponse) client.sendRequest(req);
		// Suggestions are joined in the order the handlers were added: xa from the first handler,
		// then xb and xc.
		assertEquals(List.of("xa", "xb", "xc"), res.getSuggestion());
	}

	@Test
	public void noSuggestionsNoReplyAndForeignMessagesIgnored() throws Exception {
		CompletableFuture<Object> events = new CompletableFuture<Object>();
		SallyDoc client = planetaryClient("quietdoc", events);
		PlanetaryDoc doc = TestHost.get().waitForService(PlanetaryDoc.class, "(docQueue=quietdoc*)", 20000);
		// The only handler returns an empty suggestion list.
		doc.addAutocompleteHandler(suggesting());
		try {
			// sendRequest throws CamelExecutionException when no reply arrives in time.
			client.sendRequest(new AutocompleteRequest());
			fail("a request without suggestions is not answered");
		} catch (CamelExecutionException e) {
			// timed out
		}
		// A theo event the document does not handle. The check below still finds RemoveService s2
		// as the client's first service event.
		client.sendEvent(new CloseTheoWindow());
		RemoveService remove = new RemoveService();
		remove.setId("s2");
		doc.stopService(remove);
		assertEquals("s2", ((RemoveService) events.get(10, TimeUnit.SECONDS)).getId());
	}

	@Test
	public void otherClientsGetNoPlanetaryDocument() throws Exception {
		TestHost.register("plaindoc", new String[] { "theo" }, d -> {});
		// The document manager still makes its own SallyDoc for this client.
		assertNotNull(TestHost.forDoc(info.obsanix.sally4.docmanager.SallyDoc.class, "plaindoc"));
		// No PlanetaryDoc appears within 2 s; waitForService gives null on timeout.
		assertNull(TestHost.get().waitForService(PlanetaryDoc.class, "(docQueue=plaindoc*)", 2000));
	}
}
