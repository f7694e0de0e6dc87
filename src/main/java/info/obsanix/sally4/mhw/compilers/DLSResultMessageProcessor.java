package info.obsanix.sally4.mhw.compilers;

import info.obsanix.sally4.mhw.compilers.latexml.LaTeXMLStatus;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

/**
 * Makes a compile's result (a LaTeXMLStatus) a status message: its body is the status, its headers
 * "file" and "log" are the file and the messages.
 */
public class DLSResultMessageProcessor implements Processor {
    @Override
    public void process(Exchange exchange) throws Exception {
        LaTeXMLStatus result = exchange.getIn().getBody(LaTeXMLStatus.class);
        exchange.getIn().setHeader("file", result.getFilePath());
        exchange.getIn().setHeader("log", result.getLog());
        exchange.getIn().setBody(result.getStatus());
    }
}
