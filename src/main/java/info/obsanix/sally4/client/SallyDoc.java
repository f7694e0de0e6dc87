package info.obsanix.sally4.client;

import info.obsanix.sally.comm.core.Heartbeatrequest;
import info.obsanix.sally.comm.core.Heartbeatresponse;
import info.obsanix.sally4.client.impl.MessageParser;

import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;

/**
 * A registered document on the client side: it reads what the server sends on its input queue
 * and writes to the server on its output queue. The server's heartbeats are answered; other
 * messages go to the handler or responder of their type.
 */
public class SallyDoc extends RouteBuilder {
	MessageParser parser;
	List<String> schemas;
	String inputQueue;
	String outputQueue;
	HashMap<Class<?>, TypedCallback<Object>> handlers = new HashMap<Class<?>, TypedCallback<Object>>();
	HashMap<Class<?>, Function<Object, Object>> responders = new HashMap<Class<?>, Function<Object, Object>>();
	ProducerTemplate producer;

	public SallyDoc(MessageParser parser, List<String> schemas, String inputQueue, String outputQueue) {
		this.parser = parser;
		this.schemas = schemas;
		this.inputQueue = inputQueue;
		this.outputQueue = outputQueue;
	}

	public List<String> getSchemas() {
		return schemas;
	}

	/**
	 * Passes the server's messages of this type to the handler.
	 */
	@SuppressWarnings("unchecked")
	public <T> void onEvent(Class<T> type, TypedCallback<T> handler) {
		handlers.put(type, (TypedCallback<Object>) handler);
	}

	/**
	 * Answers the server's requests of this type with what the function returns (null: no
	 * answer).
	 */
	@SuppressWarnings("unchecked")
	public <T> void onRequest(Class<T> type, Function<T, Object> responder) {
		responders.put(type, (Function<Object, Object>) responder);
	}

	public void sendEvent(Object msg) throws Exception {
		getProducer().sendBody(outputQueue, ExchangePattern.InOnly, parser.serialize(msg));
	}

	/**
	 * Sends a request and waits for the server's answer, unmarshalled.
	 */
	public Object sendRequest(Object msg) throws Exception {
		return parser.parse(getProducer().requestBody(outputQueue, parser.serialize(msg), String.class));
	}

	synchronized ProducerTemplate getProducer() {
		if (producer == null)
			producer = getContext().createProducerTemplate();
		return producer;
	}

	public void receive(Exchange exchange) throws Exception {
		Object msg = parser.parse(exchange.getIn().getBody(String.class));
		Object answer = null;
		if (msg instanceof Heartbeatrequest) {
			answer = new Heartbeatresponse();
		} else if (msg != null && responders.containsKey(msg.getClass())) {
			answer = responders.get(msg.getClass()).apply(msg);
		} else if (msg != null && handlers.containsKey(msg.getClass())) {
			handlers.get(msg.getClass()).run(msg);
		}
		if (answer == null) {
			// no reply is sent for an exchange that is not out capable
			exchange.setPattern(ExchangePattern.InOnly);
		} else {
			exchange.getOut().setBody(parser.serialize(answer));
		}
	}

	@Override
	public void configure() throws Exception {
		from(inputQueue).bean(this, "receive");
	}
}
