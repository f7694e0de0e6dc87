package info.obsanix.sally4.os.events;

import com.google.common.eventbus.EventBus;

/**
 * An event bus that subscribers (objects with @Subscribe methods) register with.
 */
public class EventBusContext {
	EventBus bus = new EventBus();

	public void register(Object subscriber) {
		bus.register(subscriber);
	}

	public void unregister(Object subscriber) {
		bus.unregister(subscriber);
	}

	public void post(Object event) {
		bus.post(event);
	}
}
