package info.obsanix.sally4.docmanager;

import org.apache.camel.Exchange;

/**
 * What a document's message handler is given: the message's exchange and the document's ids.
 */
public interface IActionAcceptor {
	public String getEnvironmentID();

	public String getUserID();

	public Exchange getExchange();

	/**
	 * A copy of the exchange, to send through another route; it keeps the headers (e.g. the
	 * JMS reply-to that SendReply answers).
	 */
	public default Exchange cloneExchange() {
		return getExchange().copy();
	}
}
