/*
 * Creates an indexer from an LMH on target and a Solr address. It checks that the address is kept
 * as given and that the Solr client's base URL appends /solr, then stops the indexer's MMT.
 */
package info.obsanix.sally4.mmt.defindexer.impl;

import static org.junit.Assert.*;

import info.obsanix.sally4.lmh.impl.LMHImpl;

import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.junit.Test;

public class MMTDefIndexerInstanceTest {
	@Test
	public void indexerOfAnLMHAndAURLUsesTheSolrAtTheURL() throws Exception {
		MMTDefIndexerInstance indexer = new MMTDefIndexerInstance(new LMHImpl("target"), "http://localhost:8983");
		try {
			assertEquals("http://localhost:8983", indexer.getSolrURL());
			assertEquals("http://localhost:8983/solr", ((HttpSolrServer) indexer.impl.solr).getBaseURL());
		} finally {
			indexer.mmt.stop();
		}
	}
}
