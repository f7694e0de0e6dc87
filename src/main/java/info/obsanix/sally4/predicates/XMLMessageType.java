package info.obsanix.sally4.predicates;

import info.obsanix.sally4.marshalling.CommUtils;

import org.apache.camel.Exchange;
import org.apache.camel.Predicate;

/**
 * Matches an XML message whose root element has the given name, e.g. "SearchRequest".
 */
public class XMLMessageType implements Predicate {
	String type;

	public XMLMessageType(String type) {
		this.type = type;
	}

	@Override
	public boolean matches(Exchange exchange) {
		return type.equals(CommUtils.getType(exchange.getIn().getBody(String.class)));
	}
}
