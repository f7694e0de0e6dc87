/*
 * Describes a client's text document, which can read its text and current selection, change the
 * selection, and take subscribers for autocomplete requests that get their responses
 * asynchronously.
 */
package info.obsanix.sally4.textbase;

import info.obsanix.sally.comm.text.AutocompleteRequest;
import info.obsanix.sally.comm.text.AutocompleteResponse;
import info.obsanix.sally4.registration.SallyClient;
import info.obsanix.sally4.util.AsyncAcceptor;
import info.obsanix.sally4.util.EventHandler;
import info.obsanix.sally4.util.EventListener;

public interface TextDocument {

	/**
	 * This is the requirement id used both by the implementation's client dependency and by the
	 * factory when it sets that dependency's filter per instance.
	 */
	public final static String clientProperty = "clientQueue";

	public String getText();
	public SallyClient getClient();

	public TextRange getCurrentSelection();
	public void selectRange(TextRange range);

	public EventListener<AsyncAcceptor<AutocompleteRequest, AutocompleteResponse>> onAutocompleteRequest
		(EventHandler<AsyncAcceptor<AutocompleteRequest, AutocompleteResponse> >callback);
	
}
