/*
 * Stands in for a Camel context provider by giving out a new component whose endpoints forward
 * everything to the "direct:" endpoint of the same remaining name, while registration calls are
 * ignored.
 */
package info.obsanix.sally4.docmanager.mocks;

import info.obsanix.sally4.core.CamelContextProvider;

import java.util.Map;

import org.apache.camel.Component;
import org.apache.camel.Consumer;
import org.apache.camel.Endpoint;
import org.apache.camel.Processor;
import org.apache.camel.Producer;
import org.apache.camel.impl.DefaultComponent;
import org.apache.camel.impl.DefaultEndpoint;

public class MockGlobalContextProvider implements CamelContextProvider
{
	@Override
	public Component getComponent(String componentName)
	{
		return new DefaultComponent()
		{
			protected Endpoint createEndpoint(final String uri, final String remaining,
					final Map<String, Object> parameters) throws Exception
			{
				// The direct endpoint is resolved once here, so every producer and consumer
				// created from the returned wrapper shares that one direct channel.
				final Endpoint endpoint = getCamelContext()
						.getEndpoint("direct:" + remaining);
				return new DefaultEndpoint(remaining, this)
				{
					// Returning true lets URI parameters the wrapper does not recognize pass
					// without failing endpoint creation.
					public boolean isLenientProperties()
					{
						return true;
					}

					public boolean isSingleton()
					{
						return false;
					}

					@Override
					public Producer createProducer() throws Exception
					{
						return endpoint.createProducer();
					}

					@Override
					public Consumer createConsumer(Processor processor) throws Exception
					{
						return endpoint.createConsumer(processor);
					}
				};
			}
		};
	}

	public void registerGlobalComponent(String componentName, Component component)
	{
		// do nothing
	}

	public void unregisterGlobalComponent(String componentName)
	{
		// do nothing
	}

	public String getName()
	{
		return "mockery";
	}
}
