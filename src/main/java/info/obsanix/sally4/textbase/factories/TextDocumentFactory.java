/*
 * This component is created once and binds to every SallyClient service as it comes and goes. For
 * each client that supports "text", it creates a TextDocumentImpl instance whose client
 * requirement is narrowed to that client alone. Bind and unbind share the instances map, keyed by
 * the client's doc queue, so the instance created for a client can later be found again and
 * disposed.
 */
package info.obsanix.sally4.textbase.factories;

import info.obsanix.sally4.registration.SallyClient;
import info.obsanix.sally4.textbase.TextDocument;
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

@Component
@Instantiate
public class TextDocumentFactory
{	
	@Requires(filter = "(factory.name=info.obsanix.sally4.textbase.impl.TextDocumentImpl)") 
		Factory factory;

	// the TextDocument of each client, by its doc queue
	HashMap<String, ComponentInstance> instances = new HashMap<String, ComponentInstance>();
	
	// instantiate a TextDocument for each connected client that supports text
	@Bind(aggregate = true)
	void newSallyClient(SallyClient client) throws UnacceptableConfiguration, MissingHandlerException, ConfigurationException
	{
		// Clients without "text" support get no instance and no map entry.
		if (client.supports("text"))
		{
			// The doc queue is both the map key and the filter value, so the created instance
			// depends on exactly the client that was bound.
			instances.put(client.getDocQueue(), InstanceCreator
				.init(factory)
				.setInstanceName("Text Doc Instance " + client.getDocQueue())
				.setDynamicRequirement(TextDocument.clientProperty, "(docQueue="+client.getDocQueue()+")") 
				.create());
		}
	}

	// the TextDocument of a client that goes is disposed with it
	@Unbind(aggregate = true)
	void removeSallyClient(SallyClient client)
	{
		// The lookup uses the same doc queue that was used as the key in newSallyClient.
		ComponentInstance instance = instances.remove(client.getDocQueue());
		// The instance is null when the client never supported text or was already removed.
		if (instance != null)
			instance.dispose();
	}

}
