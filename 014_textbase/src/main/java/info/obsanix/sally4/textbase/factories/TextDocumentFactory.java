package info.obsanix.sally4.textbase.factories;

import info.obsanix.sally4.registration.SallyClient;
import info.obsanix.sally4.textbase.TextDocument;
import info.obsanix.sally4.util.InstanceCreator;

import org.apache.felix.ipojo.ConfigurationException;
import org.apache.felix.ipojo.Factory;
import org.apache.felix.ipojo.MissingHandlerException;
import org.apache.felix.ipojo.UnacceptableConfiguration;
import org.apache.felix.ipojo.annotations.Bind;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Requires;

@Component
@Instantiate
public class TextDocumentFactory
{	
	/**
	 * Must match TextDocumentImpl.factoryid exactly. Otherwise no factory is injected and this
	 * component never becomes valid.
	 */
	@Requires(filter = "(factory.name=info.obsanix.sally4.textbase.impl.TextDocumentImpl)") 
		Factory factory;
	
	// instantiate a TextDocument for each connected client that supports text
	@Bind(aggregate = true)
	void newSallyClient(SallyClient client) throws UnacceptableConfiguration, MissingHandlerException, ConfigurationException
	{
		// Clients that do not support text get no document instance.
		if (client.supports("text"))
		{
			InstanceCreator
				.init(factory)
				.setInstanceName("Text Doc Instance " + client.getDocQueue())
				.setDynamicRequirement(TextDocument.clientProperty, "(docQueue="+client.getDocQueue()+")") 
				.create();
		}
	}

}
