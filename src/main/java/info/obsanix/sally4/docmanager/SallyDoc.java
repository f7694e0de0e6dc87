package info.obsanix.sally4.docmanager;

import info.obsanix.sally4.components.ProducerConsumerSplitterComponent;
import info.obsanix.sally4.processors.TypedCallback;

/**
 * A document registered by a client, as the server's message routes see it.
 */
public interface SallyDoc {
	public String getDocStateQueue();

	public String getDocQueue();

	public String[] getInterfaces();

	/**
	 * A component whose endpoints read what the client sends and write to the client.
	 */
	public ProducerConsumerSplitterComponent getAlexComponent();

	public String getEnvironmentID();

	public String getUserID();

	public void addMessageHandler(TypedCallback<IActionAcceptor> handler);

	public void removeMessageHandler(TypedCallback<IActionAcceptor> handler);

	public boolean supports(String... interfaceNames);
}
