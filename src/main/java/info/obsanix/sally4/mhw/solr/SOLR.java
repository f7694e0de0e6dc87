package info.obsanix.sally4.mhw.solr;

import org.apache.solr.client.solrj.SolrServer;

/**
 * The SOLR interface.
 * Provides access to the SOLR instance that is currently in use.
 *
 */
public interface SOLR {
    /**
     * Gets the instance of SolrServer that is currently in use.
     *
     * @return The current instance of SolrServer
     */
    SolrServer getSolrInstance();

    /**
     * Gets the Url for the current Solr server
     *
     * @return The URL for the current SolR server
     */
    String getUrl();
}
