/*
 * Keeps one PlanetaryDocInstance for each SallyDoc that supports planetaryclient, keyed by the
 * document's doc queue. Each such document that binds gets a new instance whose docQueue
 * requirement is filtered to that queue. When the document unbinds, its instance, if there is one,
 * is removed from the map and disposed.
 */
package info.obsanix.sally4.planetarybase.factories;

import info.obsanix.sally4.docmanager.SallyDoc;
import info.obsanix.sally4.util.InstanceCreator;

import java.util.HashMap;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.ConfigurationException;
import org.apache.felix.ipojo.Factory;
import org.apache.felix.ipojo.MissingHandlerException;
import org.apache.felix.ipojo.UnacceptableConfiguration;
import org.apache.felix.ipojo.annotations.Bind;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.annotations.Unbind;

/**
 * Creates a PlanetaryDocInstance for every registered document that supports planetaryclient.
 */
@Component
@Instantiate
public class PlanetaryDocFactory {
	@Requires(filter = "(factory.name=PlanetaryDocInstance)")
	Factory factory;

	// the PlanetaryDocInstance of each document, by its doc queue
	HashMap<String, ComponentInstance> instances = new HashMap<String, ComponentInstance>();

	@Bind(aggregate = true)
	void newSallyDoc(SallyDoc doc) throws UnacceptableConfiguration, MissingHandlerException, ConfigurationException {
		// Documents without planetaryclient support get no instance, so their unbind finds nothing
		// to dispose.
		if (doc.supports("planetaryclient")) {
			// The requirement filter matches the docQueue property, so queue q1 gives the filter
			// (docQueue=q1).
			instances.put(doc.getDocQueue(), InstanceCreator.init(factory)
				.setInstanceName("Planetary doc " + doc.getDocQueue())
				.setDynamicRequirement("docQueue", "(docQueue=" + doc.getDocQueue() + ")")
				.create());
		}
	}

	// the PlanetaryDocInstance of a document that goes is disposed with it
	@Unbind(aggregate = true)
	void removeSallyDoc(SallyDoc doc) {
		ComponentInstance instance = instances.remove(doc.getDocQueue());
		if (instance != null)
			instance.dispose();
	}
}
