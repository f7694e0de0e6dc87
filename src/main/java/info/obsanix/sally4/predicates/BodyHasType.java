package info.obsanix.sally4.predicates;

import org.apache.camel.Exchange;
import org.apache.camel.Predicate;

/**
 * Matches a message whose body is an instance of the given class.
 */
public class BodyHasType implements Predicate {
	Class<?> type;

	public BodyHasType(Class<?> type) {
		this.type = type;
	}

	@Override
	public boolean matches(Exchange exchange) {
		return type.isInstance(exchange.getIn().getBody());
	}
}
