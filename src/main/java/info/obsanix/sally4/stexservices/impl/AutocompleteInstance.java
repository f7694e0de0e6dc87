/*
 * Completes a prefix with definition names from Solr, serving as an autocomplete handler for one
 * planetary document. The handler is registered with that document on validation and removed on
 * invalidation, so requests arrive only while the instance is valid. Each request is answered by a
 * fresh Solr query against the URL that the MMT indexer reports.
 */
package info.obsanix.sally4.stexservices.impl;

import info.obsanix.sally.comm.planetaryclient.AutocompleteRequest;
import info.obsanix.sally.comm.planetaryclient.AutocompleteResponse;
import info.obsanix.sally4.lmh.factories.LMH;
import info.obsanix.sally4.mmt.MMTIndexer;
import info.obsanix.sally4.planetarybase.PlanetaryAutocompleteHandler;
import info.obsanix.sally4.planetarybase.PlanetaryDoc;

import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Invalidate;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.annotations.Validate;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;

/**
 * Completes a planetary document's prefixes with the names of the definitions its user's MMT
 * indexer has indexed.
 */
@Component
public class AutocompleteInstance implements PlanetaryAutocompleteHandler {
	/**
	 * These filters match no service, so each dependency binds only when the instance
	 * configuration replaces the filter for its id.
	 */
	@Requires(id = "docQueue", filter = "(filterThatWillNeverSucceed=1)")
	PlanetaryDoc planetaryDoc;

	@Requires(id = "mmt", filter = "(filterThatWillNeverSucceed=1)")
	MMTIndexer mmt;

	@Requires(id = "lmh", filter = "(filterThatWillNeverSucceed=1)")
	LMH lmh;

	@Validate
	void start() {
		planetaryDoc.addAutocompleteHandler(this);
	}

	@Invalidate
	void stop() {
		planetaryDoc.removeAutocompleteHandler(this);
	}

	@Override
	public AutocompleteResponse doAutocomplete(AutocompleteRequest request) {
		AutocompleteResponse res = new AutocompleteResponse();
		// The prefix is escaped so Solr operators match literally, and the trailing * makes it a
		// prefix search; for example, "a+b" becomes name:a\+b*.
		SolrQuery query = new SolrQuery("name:" + ClientUtils.escapeQueryChars(request.getPrefix()) + "*");
		try {
			// No row count is set, so only Solr's default number of hits is read.
			for (SolrDocument definition : new HttpSolrServer(mmt.getSolrURL() + "/solr").query(query).getResults()) {
				// Each name is added only once, in the order Solr first returned it.
				if (!res.getSuggestion().contains(definition.getFieldValue("name")))
					res.getSuggestion().add((String) definition.getFieldValue("name"));
			}
		} catch (SolrServerException e) {
			// Solr failures become an unchecked exception, so the caller gets no partial response.
			throw new IllegalStateException("Solr cannot be queried", e);
		}
		return res;
	}
}
