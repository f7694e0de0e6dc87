/*
 * Checks the TextDocument service that appears for a simulated client document registered through
 * TestHost: it reads the text and the selection from the client's fixed replies, pushes a new
 * selection back as a SelectText event, and forwards an autocomplete request from the client to a
 * handler registered on the service.
 */
package info.obsanix.sally4.textbase;

import static org.junit.Assert.*;

import info.obsanix.sally.comm.text.AutocompleteRequest;
import info.obsanix.sally.comm.text.AutocompleteResponse;
import info.obsanix.sally.comm.text.GetCurrentSelection;
import info.obsanix.sally.comm.text.GetCurrentSelectionResponse;
import info.obsanix.sally.comm.text.GetText;
import info.obsanix.sally.comm.text.GetTextResponse;
import info.obsanix.sally.comm.text.SelectText;
import info.obsanix.sally4.TestHost;
import info.obsanix.sally4.client.SallyDoc;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TextDocumentTest {
	@Test
	public void textDocumentReadsSelectsAndAnswersAutocompletion() throws Exception {
		// The client's SelectText handler completes this future, so the test can wait for the
		// event, which arrives asynchronously.
		CompletableFuture<SelectText> selected = new CompletableFuture<SelectText>();
		SallyDoc client = TestHost.register("textdoc", new String[] { "text" }, d -> {
			d.onRequest(GetText.class, r -> {
				GetTextResponse res = new GetTextResponse();
				res.setText("some text");
				return res;
			});
			d.onRequest(GetCurrentSelection.class, r -> {
				GetCurrentSelectionResponse res = new GetCurrentSelectionResponse();
				res.setStartrow(1);
				res.setStartcolumn(2);
				res.setEndrow(3);
				res.setEndcolumn(4);
				return res;
			});
			d.onEvent(SelectText.class, selected::complete);
		});
		// Polls for up to 20000 ms for a TextDocument whose instance.name starts with "Text Doc
		// Instance textdoc".
		TextDocument doc = TestHost.get().waitForService(TextDocument.class, "(instance.name=Text Doc Instance textdoc*)", 20000);
		assertEquals("some text", doc.getText());
		TextRange range = doc.getCurrentSelection();
		// The client answered 1, 2, 3, 4 as start row, start column, end row and end column, so
		// the range must return them in that order.
		assertEquals(List.of(1, 2, 3, 4), List.of(range.getStart().getRow(), range.getStart().getCol(), range.getEnd().getRow(), range.getEnd().getCol()));
		doc.selectRange(new TextRange(5, 6, 7, 8));
		// Fails with a TimeoutException if no SelectText reaches the client within 10 seconds.
		SelectText sel = selected.get(10, TimeUnit.SECONDS);
		assertEquals(List.of(5, 6, 7, 8), List.of(sel.getStartrow(), sel.getStartcolumn(), sel.getEndrow(), sel.getEndcolumn()));

		doc.onAutocompleteRequest(a -> {
			AutocompleteResponse res = new AutocompleteResponse();
			// Appends "def" to the request's prefix, so the "abc" sent below must come back as the
			// single suggestion "abcdef".
			res.getSuggestion().add(a.getRequest().getPrefix() + "def");
			a.accept(res);
		});
		AutocompleteRequest req = new AutocompleteRequest();
		req.setPrefix("abc");
		assertEquals(List.of("abcdef"), ((AutocompleteResponse) client.sendRequest(req)).getSuggestion());
	}
}
