package info.obsanix.sally4.util;

/**
 * A handler registered with an EventListenerFactory; unregister takes it out again.
 */
public class EventListener<T> {
	EventListenerFactory<T> factory;
	EventHandler<T> handler;

	EventListener(EventListenerFactory<T> factory, EventHandler<T> handler) {
		this.factory = factory;
		this.handler = handler;
	}

	public void unregister() {
		factory.listeners.remove(this);
	}
}
