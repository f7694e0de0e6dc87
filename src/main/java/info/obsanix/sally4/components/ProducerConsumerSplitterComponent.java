package info.obsanix.sally4.components;

import java.util.Map;

import org.apache.camel.Consumer;
import org.apache.camel.Endpoint;
import org.apache.camel.Processor;
import org.apache.camel.Producer;
import org.apache.camel.impl.DefaultComponent;
import org.apache.camel.impl.DefaultEndpoint;
import org.apache.camel.util.URISupport;

/**
 * A component whose endpoints consume from one URI and produce to another: a document reads what
 * its client sends on one queue and writes to the client on another. The options of an endpoint
 * (e.g. disableReplyTo=true) are handed on to both URIs; the endpoint's name is not used.
 */
public class ProducerConsumerSplitterComponent extends DefaultComponent {
	String consumerUri;
	String producerUri;

	public ProducerConsumerSplitterComponent(String consumerUri, String producerUri) {
		this.consumerUri = consumerUri;
		this.producerUri = producerUri;
	}

	@Override
	protected Endpoint createEndpoint(String uri, String remaining, Map<String, Object> parameters) throws Exception {
		String query = URISupport.createQueryString(parameters);
		parameters.clear();
		final String suffix = query.isEmpty() ? "" : "?" + query;
		return new DefaultEndpoint(uri, this) {
			@Override
			public Producer createProducer() throws Exception {
				return getCamelContext().getEndpoint(producerUri + suffix).createProducer();
			}

			@Override
			public Consumer createConsumer(Processor processor) throws Exception {
				return getCamelContext().getEndpoint(consumerUri + suffix).createConsumer(processor);
			}

			@Override
			public boolean isSingleton() {
				return true;
			}
		};
	}
}
