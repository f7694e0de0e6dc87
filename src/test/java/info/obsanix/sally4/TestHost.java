package info.obsanix.sally4;

import info.obsanix.sally4.client.SallyDoc;
import info.obsanix.sally4.client.impl.MessageParser;
import info.obsanix.sally4.client.impl.SallyClientImpl;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import ipojohost.Host;

/**
 * The host with the program's components, started once for all tests, and clients that register
 * documents with it through the client library.
 */
public class TestHost {
	static Host host;
	static SallyClientImpl client;

	public static synchronized Host get() throws Exception {
		if (host == null) {
			host = Host.start(new File("target/classes"), new File("etc"));
			client = new SallyClientImpl(Host.BROKER_URL, null, null, new MessageParser());
			client.start();
		}
		return host;
	}

	/**
	 * Registers a document; setup runs on the client's document before its routes start.
	 */
	public static SallyDoc register(String name, String[] schemas, Consumer<SallyDoc> setup) throws Exception {
		get();
		CompletableFuture<SallyDoc> doc = new CompletableFuture<SallyDoc>();
		client.registerDocument(name, schemas, d -> {
			setup.accept(d);
			doc.complete(d);
		});
		return doc.get(30, TimeUnit.SECONDS);
	}

	/**
	 * A service of the document registered under this name.
	 */
	public static <T> T forDoc(Class<T> spec, String name) throws Exception {
		return get().waitForService(spec, "(docQueue=" + name + "*)", 20000);
	}
}
