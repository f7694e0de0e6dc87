package info.obsanix.sally4.util;

import java.util.Dictionary;
import java.util.Hashtable;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.ConfigurationException;
import org.apache.felix.ipojo.Factory;
import org.apache.felix.ipojo.MissingHandlerException;
import org.apache.felix.ipojo.UnacceptableConfiguration;

/**
 * Builds the configuration of a new instance of a factory:
 * InstanceCreator.init(factory).setInstanceName(..).setDynamicRequirement(..).create().
 */
public class InstanceCreator {
	Factory factory;
	Dictionary<String, Object> config = new Hashtable<String, Object>();
	Dictionary<String, Object> filters = new Hashtable<String, Object>();

	InstanceCreator(Factory factory) {
		this.factory = factory;
		config.put("requires.filters", filters);
	}

	public static InstanceCreator init(Factory factory) {
		return new InstanceCreator(factory);
	}

	public InstanceCreator setInstanceName(String name) {
		config.put("instance.name", name);
		return this;
	}

	/**
	 * Sets the filter of the requirement with the given id.
	 */
	public InstanceCreator setDynamicRequirement(String id, String filter) {
		filters.put(id, filter);
		return this;
	}

	/**
	 * Requires a service whose property key has the given value: the filter (key=value).
	 */
	public InstanceCreator setDynamicRequirement(String id, String key, String value) {
		return setDynamicRequirement(id, "(" + key + "=" + value + ")");
	}

	public InstanceCreator setProperty(String key, Object value) {
		config.put(key, value);
		return this;
	}

	public ComponentInstance create() throws UnacceptableConfiguration, MissingHandlerException, ConfigurationException {
		return factory.createComponentInstance(config);
	}
}
