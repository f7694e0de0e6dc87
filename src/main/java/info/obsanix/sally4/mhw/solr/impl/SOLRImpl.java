/*
 * Publishes a SOLR service that sets a fixed local endpoint when the component validates, then
 * hands out that URL or a new HTTP client for it.
 */
package info.obsanix.sally4.mhw.solr.impl;

import info.obsanix.sally4.mhw.solr.SOLR;

import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Validate;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.impl.HttpSolrServer;

@Component
@Instantiate
@Provides(specifications = SOLR.class)
public class SOLRImpl implements SOLR {
    /**
     * The server used for SOLR queries
     */
    String server;

    @Validate
    private void start() {
        // The server field stays null until validation sets it here.
        this.server = "http://localhost:8983/solr";
    }

    @Override
    public SolrServer getSolrInstance() {
        // Each call builds a new client, so callers never share one.
        return new HttpSolrServer(server);
    }

    @Override
    public String getUrl() {
        return server;
    }
}
