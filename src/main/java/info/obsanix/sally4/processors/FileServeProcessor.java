package info.obsanix.sally4.processors;

import java.io.InputStream;
import java.net.URLConnection;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

/**
 * Answers a page request with the resource of the folder (of the class loader) at the path below
 * the endpoint's own path, or with 404 when there is none.
 */
public class FileServeProcessor implements Processor {
	String folder;
	ClassLoader loader;

	public FileServeProcessor(String folder, ClassLoader loader) {
		this.folder = folder;
		this.loader = loader;
	}

	@Override
	public void process(Exchange exchange) throws Exception {
		String path = exchange.getIn().getHeader(Exchange.HTTP_PATH, String.class);
		InputStream file = loader.getResourceAsStream(folder + path);
		if (file == null) {
			exchange.getOut().setHeader(Exchange.HTTP_RESPONSE_CODE, 404);
			return;
		}
		exchange.getOut().setHeader(Exchange.CONTENT_TYPE, URLConnection.guessContentTypeFromName(path));
		exchange.getOut().setBody(file);
	}
}
