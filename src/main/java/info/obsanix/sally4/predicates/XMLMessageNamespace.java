package info.obsanix.sally4.predicates;

import info.obsanix.sally4.marshalling.CommUtils;

import org.apache.camel.Exchange;
import org.apache.camel.Predicate;

/**
 * Matches an XML message whose root element is in the namespace of the given comm schema, e.g.
 * "planetaryclient".
 */
public class XMLMessageNamespace implements Predicate {
	String schema;

	public XMLMessageNamespace(String schema) {
		this.schema = schema;
	}

	@Override
	public boolean matches(Exchange exchange) {
		return schema.equals(CommUtils.getSchema(exchange.getIn().getBody(String.class)));
	}
}
