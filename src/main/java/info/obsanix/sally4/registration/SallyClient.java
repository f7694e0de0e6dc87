package info.obsanix.sally4.registration;

import info.obsanix.sally4.os.events.EventBusContext;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * A registered client, as the server's services talk to it.
 */
public interface SallyClient {
	public boolean supports(String... interfaceNames);

	public String getDocQueue();

	public String getEnvironmentID();

	/**
	 * Sends a comm message to the client, expecting no answer.
	 */
	public void sendEvent(Object msg);

	/**
	 * Sends a comm message to the client; the future completes with its answer, or fails when
	 * none comes.
	 */
	public <T> ListenableFuture<T> sendRequest(Object msg, Class<T> responseType);

	/**
	 * The bus on which the comm messages that the client sends are posted.
	 */
	public EventBusContext getEventBusContext();
}
