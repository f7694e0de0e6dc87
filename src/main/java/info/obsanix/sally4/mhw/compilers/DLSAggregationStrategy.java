package info.obsanix.sally4.mhw.compilers;

import info.obsanix.sally4.mhw.base.IMathHubDocument;

import org.apache.camel.Exchange;
import org.apache.camel.processor.aggregate.AggregationStrategy;

/**
 * Folds status messages into the status of a document: the first one becomes it, marked with the
 * document's file; a later one replaces it when it is of that file.
 */
public class DLSAggregationStrategy implements AggregationStrategy {
    IMathHubDocument doc;

    public DLSAggregationStrategy(IMathHubDocument doc) {
        this.doc = doc;
    }

    @Override
    public Exchange aggregate(Exchange status, Exchange message) {
        if (status == null) {
            message.getIn().setHeader("file", doc.getAbsolutePath());
            return message;
        }
        return doc.getAbsolutePath().equals(message.getIn().getHeader("file")) ? message : status;
    }
}
