package info.obsanix.sally4.docmanager;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

/**
 * Answers a client's request: sends the body to the JMS reply-to of the request, with its
 * correlation id, over the exchange's own "activemq" component. Without a reply-to nothing is
 * sent.
 */
public class SendReply implements Processor {
	@Override
	public void process(Exchange exchange) throws Exception {
		final Object replyTo = exchange.getIn().getHeader("JMSReplyTo");
		if (replyTo == null)
			return;
		final Object body = exchange.getIn().getBody();
		final Object correlationID = exchange.getIn().getHeader("JMSCorrelationID");
		exchange.getContext().createProducerTemplate().send("activemq:queue:reply", new Processor() {
			@Override
			public void process(Exchange reply) throws Exception {
				reply.getIn().setBody(body);
				reply.getIn().setHeader("CamelJmsDestination", replyTo);
				reply.getIn().setHeader("JMSCorrelationID", correlationID);
			}
		});
	}
}
