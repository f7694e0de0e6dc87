package info.obsanix.sally4.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the handlers of one kind of event: create registers one, trigger passes an event to all
 * of them in the order they were registered.
 */
public class EventListenerFactory<T> {
	List<EventListener<T>> listeners = new CopyOnWriteArrayList<EventListener<T>>();

	public EventListener<T> create(EventHandler<T> handler) {
		EventListener<T> listener = new EventListener<T>(this, handler);
		listeners.add(listener);
		return listener;
	}

	public void trigger(T event) {
		for (EventListener<T> listener : listeners)
			listener.handler.run(event);
	}
}
