/*
 * Puts the PlanetaryConnection's SQL component into a fresh Camel context and runs one query,
 * checking that the database is named test and that 1 + 1 gives 2. The context is stopped even if
 * the query fails.
 */
package info.obsanix.sally4.planetary;

import static org.junit.Assert.*;

import info.obsanix.sally4.TestHost;

import java.util.List;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.Test;

public class PlanetaryConnectionTest {

	@Test
	public void sqlComponentQueriesTheConfiguredDatabase() throws Exception {
		PlanetaryConnection connection = TestHost.get().waitForService(PlanetaryConnection.class, null, 10000);
		CamelContext context = new DefaultCamelContext();
		context.addComponent("sql", connection.getPlanetarySQLComponent());
		context.start();
		try {
			List<?> rows = context.createProducerTemplate().requestBody("sql:select database() as db, 1 + 1 as two", null, List.class);
			Map<?, ?> row = (Map<?, ?>) rows.get(0);
			assertEquals("test", row.get("db"));
			// The driver's numeric type may vary, so the value is compared as a long.
			assertEquals(2L, ((Number) row.get("two")).longValue());
		} finally {
			context.stop();
		}
	}
}
