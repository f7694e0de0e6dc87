package info.obsanix.sally4.mhw.compilers;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

/**
 * Makes a status message a compile request: its body is the file the header "file" names.
 */
public class DLSRequestMessageProcessor implements Processor {
    @Override
    public void process(Exchange exchange) throws Exception {
        exchange.getIn().setBody(exchange.getIn().getHeader("file"));
    }
}
