package info.obsanix.sally4.mmt.defindexer.impl;

import info.obsanix.sally4.lmh.factories.LMH;
import info.obsanix.sally4.mmt.MMT;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;

/**
 * Indexes the definitions MMT finds in the repositories of an LMH in Solr, one document per symbol
 * and source file: id, uid (the user), name (the symbol's name), omdoc (its MMT path) and
 * description (the definition).
 */
public class MMTDefIndexerImpl {
	MMT mmt;
	LMH lmh;
	SolrServer solr;
	String uid;

	public MMTDefIndexerImpl(MMT mmt, LMH lmh, SolrServer solr, String uid) {
		this.mmt = mmt;
		this.lmh = lmh;
		this.solr = solr;
		this.uid = uid;
	}

	public void reindexRepository() {
		reindex(Pattern.compile(""));
	}

	/**
	 * Replaces the user's documents by the definitions from the source files (paths relative to
	 * the repository) in which the pattern finds a match.
	 */
	public void reindex(Pattern files) {
		try {
			for (String repo : lmh.getRepositories())
				mmt.addReloadRepository(lmh.getAbsolutePath(repo));
			solr.deleteByQuery("uid:" + ClientUtils.escapeQueryChars(uid));
			for (String symbol : mmt.getMMTConstants()) {
				for (Map.Entry<String, String> definition : mmt.getDefinitions(symbol).entrySet()) {
					if (!files.matcher(definition.getKey()).find())
						continue;
					SolrInputDocument doc = new SolrInputDocument();
					doc.addField("id", symbol + " " + definition.getKey());
					doc.addField("uid", uid);
					doc.addField("name", symbol.substring(symbol.lastIndexOf('/') + 1));
					doc.addField("omdoc", symbol);
					doc.addField("description", definition.getValue());
					solr.add(doc);
				}
			}
			solr.commit();
		} catch (SolrServerException | IOException e) {
			throw new IllegalStateException("Solr cannot be updated", e);
		}
	}

	/**
	 * The user's indexed definitions.
	 */
	public SolrDocumentList getDefinitions() {
		try {
			return solr.query(new SolrQuery("uid:" + ClientUtils.escapeQueryChars(uid)).setRows(Integer.MAX_VALUE)).getResults();
		} catch (SolrServerException e) {
			throw new IllegalStateException("Solr cannot be queried", e);
		}
	}
}
