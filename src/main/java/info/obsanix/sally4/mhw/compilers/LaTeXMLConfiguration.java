package info.obsanix.sally4.mhw.compilers;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultExchange;
import org.apache.camel.processor.aggregate.AggregationStrategy;

/**
 * The configuration of a document's LaTeXML status service, and the service's runnable: running it
 * sends a compile request, made from its status by the request processor, to the request queue.
 * From the first run on, the results on the result queue, made status messages by the result
 * processor, are folded into its status by the aggregation strategy.
 */
public abstract class LaTeXMLConfiguration extends RouteBuilder implements Runnable {
    public abstract Processor getRequestMessageProccessor();

    public abstract Processor getRefreshMessageProcessor();

    public abstract AggregationStrategy getAggregationStrategy();

    public abstract int getDefaultValue();

    public abstract Processor getResultMessageProcessor();

    public abstract String getResultQueue();

    public abstract String getRequestQueue();

    /**
     * The status: an exchange whose body is the status value; null before the first run.
     */
    volatile Exchange status;

    @Override
    public void configure() throws Exception {
        final AggregationStrategy strategy = getAggregationStrategy();
        from(getResultQueue()).process(getResultMessageProcessor()).process(e -> status = strategy.aggregate(status, e));
    }

    @Override
    public synchronized void run() {
        try {
            if (status == null) {
                // the first status has the default value; the strategy makes it the document's
                Exchange first = new DefaultExchange(getContext());
                first.getIn().setBody(getDefaultValue());
                status = getAggregationStrategy().aggregate(null, first);
                getContext().addRoutes(this);
                getContext().start();
            }
            Exchange request = status.copy();
            getRequestMessageProccessor().process(request);
            getContext().createProducerTemplate().send(getRequestQueue(), request);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
