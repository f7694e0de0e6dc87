package info.obsanix.sally4.docmanager.impl;

import info.obsanix.sally.comm.core.RegisterClientRequest;
import info.obsanix.sally.comm.core.RegisterClientResponse;
import info.obsanix.sally4.core.CamelContextProvider;
import info.obsanix.sally4.marshalling.CommUtils;
import info.obsanix.sally4.util.InstanceCreator;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.camel.CamelContext;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.spi.DataFormat;
import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.Factory;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Invalidate;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.annotations.Validate;

/**
 * Registers the documents of clients: for each RegisterClientRequest on sally_register it creates
 * the document's SallyDocImpl and answers the queue on which the server reads what the client
 * sends.
 */
@Component
@Instantiate
public class DocManager extends RouteBuilder {
	public static final String registerQueue = "activemq:queue:sally_register";

	@Requires
	CamelContextProvider camelContextProvider;

	@Requires(filter = "(factory.name=SallyDocFactory)")
	Factory sallyDocFactory;

	CamelContext context;

	ExecutorService creations = Executors.newSingleThreadExecutor();

	@Validate
	void start() throws Exception {
		context = new DefaultCamelContext();
		context.addComponent("activemq", camelContextProvider.getComponent("activemq"));
		context.addRoutes(this);
		context.start();
	}

	@Invalidate
	void stop() throws Exception {
		context.stop();
	}

	public RegisterClientResponse register(final RegisterClientRequest request) throws Exception {
		String docStateQueue = "sally_doc_" + UUID.randomUUID();
		InstanceCreator creator = InstanceCreator.init(sallyDocFactory)
				.setInstanceName("Sally doc " + request.getListenQueue())
				.setProperty("docQueue", request.getListenQueue())
				.setProperty("docStateQueue", docStateQueue)
				.setProperty("interfaces", request.getSchemas().toArray(new String[0]));
		if (request.getEnvironmentID() != null)
			creator.setProperty("environmentid", request.getEnvironmentID());
		// The document is created after the answer has gone: its services may ask the client
		// right away, and the client listens only once it has the answer.
		creations.execute(() -> {
			try {
				// the document of a client that went and registers again with its queue goes first
				for (ComponentInstance old : sallyDocFactory.getInstances())
					if (old.getInstanceName().equals("Sally doc " + request.getListenQueue()))
						old.dispose();
				creator.create();
			} catch (Exception e) {
				log.error("Document " + request.getListenQueue() + " not created", e);
			}
		});

		RegisterClientResponse response = new RegisterClientResponse();
		response.setSendQueue(docStateQueue);
		return response;
	}

	@Override
	public void configure() throws Exception {
		DataFormat core = CommUtils.getDataFormat("core", getClass().getClassLoader());
		from(registerQueue).unmarshal(core).bean(method(this, "register")).marshal(core);
	}
}
