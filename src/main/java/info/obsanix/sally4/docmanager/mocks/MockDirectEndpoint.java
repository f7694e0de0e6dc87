package info.obsanix.sally4.docmanager.mocks;

import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.Component;
import org.apache.camel.Consumer;
import org.apache.camel.EndpointConfiguration;
import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.PollingConsumer;
import org.apache.camel.Processor;
import org.apache.camel.Producer;
import org.apache.camel.impl.DefaultEndpoint;

public class MockDirectEndpoint extends DefaultEndpoint {

	public MockDirectEndpoint(String endpoint, Component component, Component toBeused) {
		super(endpoint, component);
	}

	@Override
	public boolean isSingleton() {
		return false;
	}

	@Override
	public void start() throws Exception {
	}

	@Override
	public void stop() throws Exception {
	}

	@Override
	public String getEndpointUri() {
		// The URI given to the constructor is not returned here, because this override replaces
		// the superclass lookup.
		return null;
	}

	@Override
	public EndpointConfiguration getEndpointConfiguration() {
		return null;
	}

	@Override
	public String getEndpointKey() {
		return null;
	}

	@Override
	public Exchange createExchange() {
		// All three createExchange variants return null, so a caller gets no exchange to fill.
		return null;
	}

	@Override
	public Exchange createExchange(ExchangePattern pattern) {
		return null;
	}

	@Override
	public Exchange createExchange(Exchange exchange) {
		return null;
	}

	@Override
	public CamelContext getCamelContext() {
		return null;
	}

	@Override
	public Producer createProducer() throws Exception {
		return null;
	}

	@Override
	public Consumer createConsumer(Processor processor) throws Exception {
		return null;
	}

	@Override
	public PollingConsumer createPollingConsumer() throws Exception {
		return null;
	}

	@Override
	public void configureProperties(Map<String, Object> options) {
	}

	@Override
	public void setCamelContext(CamelContext context) {
	}

	@Override
	public boolean isLenientProperties() {
		// True makes Camel accept unknown options instead of rejecting them.
		return true;
	}

}
