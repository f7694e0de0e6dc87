/*
 * Keeps registered objects in a concurrent map under random UUID strings, so callers on several
 * threads can register and look up at once.
 */
package info.obsanix.sally4.docmanager.impl;

import info.obsanix.sally4.docmanager.CallbackManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Provides;

@Component
@Provides(specifications = CallbackManager.class)
@Instantiate
public class CallbackManagerImpl implements CallbackManager {
	Map<String, Object> callbacks = new ConcurrentHashMap<String, Object>();

	@Override
	public String registerCallback(Object callback) {
		String id = UUID.randomUUID().toString();
		callbacks.put(id, callback);
		return id;
	}

	@Override
	public <T> T get(String id, Class<T> type) {
		// An unknown id yields null, since casting null succeeds; an object of another type throws
		// ClassCastException.
		return type.cast(callbacks.get(id));
	}
}
