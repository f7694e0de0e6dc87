package info.obsanix.sally4.planetarybase.factories;

import info.obsanix.sally4.docmanager.SallyDoc;
import info.obsanix.sally4.util.InstanceCreator;

import org.apache.felix.ipojo.ConfigurationException;
import org.apache.felix.ipojo.Factory;
import org.apache.felix.ipojo.MissingHandlerException;
import org.apache.felix.ipojo.UnacceptableConfiguration;
import org.apache.felix.ipojo.annotations.Bind;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Requires;

/**
 * Creates a PlanetaryDocInstance for every registered document that supports planetaryclient.
 */
@Component
@Instantiate
public class PlanetaryDocFactory {
	@Requires(filter = "(factory.name=PlanetaryDocInstance)")
	Factory factory;

	@Bind(aggregate = true)
	void newSallyDoc(SallyDoc doc) throws UnacceptableConfiguration, MissingHandlerException, ConfigurationException {
		if (doc.supports("planetaryclient")) {
			InstanceCreator.init(factory)
				.setInstanceName("Planetary doc " + doc.getDocQueue())
				.setDynamicRequirement("docQueue", "(docQueue=" + doc.getDocQueue() + ")")
				.create();
		}
	}
}
