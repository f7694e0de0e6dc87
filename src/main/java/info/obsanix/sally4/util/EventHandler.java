package info.obsanix.sally4.util;

/**
 * Receives the events of an EventListenerFactory.
 */
public interface EventHandler<T> {
	public void run(T event);
}
