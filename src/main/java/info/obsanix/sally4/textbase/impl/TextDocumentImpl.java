/*
 * Implements a text document for one client, chosen through its dynamic requirement. getText and
 * getCurrentSelection send a request and block until the typed response arrives. selectRange sends
 * an event instead. Incoming autocomplete messages come through a handler that start registers on
 * the client and stop removes. That handler passes each request to the listeners created through
 * onAutocompleteRequest, and whichever one calls accept sends the reply.
 */
package info.obsanix.sally4.textbase.impl;

import info.obsanix.sally.comm.text.AutocompleteRequest;
import info.obsanix.sally.comm.text.AutocompleteResponse;
import info.obsanix.sally.comm.text.GetCurrentSelection;
import info.obsanix.sally.comm.text.GetCurrentSelectionResponse;
import info.obsanix.sally.comm.text.GetText;
import info.obsanix.sally.comm.text.GetTextResponse;
import info.obsanix.sally.comm.text.SelectText;
import info.obsanix.sally4.docmanager.IActionAcceptor;
import info.obsanix.sally4.docmanager.SallyDoc;
import info.obsanix.sally4.docmanager.SendReply;
import info.obsanix.sally4.marshalling.CommUtils;
import info.obsanix.sally4.processors.TypedCallback;
import info.obsanix.sally4.registration.SallyClient;
import info.obsanix.sally4.textbase.TextDocument;
import info.obsanix.sally4.textbase.TextRange;
import info.obsanix.sally4.util.AsyncAcceptor;
import info.obsanix.sally4.util.EventHandler;
import info.obsanix.sally4.util.EventListener;
import info.obsanix.sally4.util.EventListenerFactory;

import org.apache.camel.Exchange;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Invalidate;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.annotations.Validate;

import com.google.common.util.concurrent.Futures;

@Component
@Provides(specifications=TextDocument.class)
public class TextDocumentImpl implements TextDocument {

	public static final String factoryid = "info.obsanix.sally4.textbase.impl.TextDocumentImpl";
	
	// filter is nonsense - this needs to be set dynamically!
	@Requires( id=TextDocument.clientProperty,  
		filter = "(filterThatWillNeverSucceed=1)")
			SallyClient client;
	
	/**
	 * This holds the handlers registered through onAutocompleteRequest. trigger receives one
	 * acceptor for each incoming request.
	 */
	EventListenerFactory<AsyncAcceptor<AutocompleteRequest, AutocompleteResponse>> onAutocompleteRequest = new EventListenerFactory<AsyncAcceptor<AutocompleteRequest, AutocompleteResponse>>();
	
	/**
	 * Hands the client's AutocompleteRequest to the handlers of onAutocompleteRequest; their answer
	 * goes to the request's reply-to.
	 */
	TypedCallback<IActionAcceptor> autocomplete = new TypedCallback<IActionAcceptor>() {
		public boolean run(IActionAcceptor action) {
			// The message body is read as a String and unmarshalled. Any message of another type
			// returns false and is left unhandled by this callback.
			final Object request = CommUtils.unmarshal(action.getExchange().getIn().getBody(String.class));
			if (!(request instanceof AutocompleteRequest))
				return false;
			// The exchange is cloned here so that accept can send the reply later, even after run
			// has returned.
			final Exchange reply = action.cloneExchange();
			onAutocompleteRequest.trigger(new AsyncAcceptor<AutocompleteRequest, AutocompleteResponse>() {
				public AutocompleteRequest getRequest() {
					return (AutocompleteRequest) request;
				}

				public void accept(AutocompleteResponse response) {
					try {
						// A failure to marshal or send is rethrown as an unchecked exception to
						// whoever calls accept.
						reply.getIn().setBody(CommUtils.marshal(response));
						new SendReply().process(reply);
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				}
			});
			// This returns as soon as the listeners are triggered, without waiting for any
			// response.
			return true;
		}
	};

	// The client is the SallyDocImpl of its document, whose message handlers see the requests.
	@Validate
	void start() {
		((SallyDoc) client).addMessageHandler(autocomplete);
	}

	/**
	 * This removes the same callback object that start added.
	 */
	@Invalidate
	void stop() {
		((SallyDoc) client).removeMessageHandler(autocomplete);
	}

	public SallyClient getClient() {
		return client;
	}

	public EventListener<AsyncAcceptor<AutocompleteRequest, AutocompleteResponse>> onAutocompleteRequest
		(EventHandler<AsyncAcceptor<AutocompleteRequest, AutocompleteResponse> > callback)
	{
		// Each call registers one more callback on the shared listener factory.
		return onAutocompleteRequest.create(callback);
	}

	@Override
	public String getText() {
		GetText get = new GetText();
		// getUnchecked blocks until the client answers. A failed request surfaces as an unchecked
		// exception.
		GetTextResponse response = Futures.getUnchecked(client.sendRequest(get, GetTextResponse.class));
		return response.getText();
	}

	@Override
	public TextRange getCurrentSelection() {
		GetCurrentSelection sel = new GetCurrentSelection();
		// The response's start and end row and column map in that order onto the TextRange
		// constructor.
		GetCurrentSelectionResponse response = Futures.getUnchecked(client.sendRequest(sel, GetCurrentSelectionResponse.class));
		return new TextRange(response.getStartrow(), response.getStartcolumn(),
				response.getEndrow(), response.getEndcolumn());
	}
	
	@Override
	public void selectRange(TextRange range) {
		SelectText sel = new SelectText();
		sel.setStartrow(range.getStart().getRow());
		sel.setStartcolumn(range.getStart().getCol());
		sel.setEndrow(range.getEnd().getRow());
		sel.setEndcolumn(range.getEnd().getCol());
		// This is sent as an event rather than a request, so no response is awaited.
		client.sendEvent(sel);
		
	}
	
}
