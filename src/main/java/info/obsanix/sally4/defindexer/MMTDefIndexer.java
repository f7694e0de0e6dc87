package info.obsanix.sally4.defindexer;

/**
 * An indexer of the MMT definitions of an LMH's repositories in Solr.
 */
public interface MMTDefIndexer {
	/**
	 * The root of the Solr server the definitions are indexed in, e.g. http://localhost:8983.
	 */
	public String getSolrURL();

	/**
	 * Indexes the definitions of every repository anew.
	 */
	public void reindexRepository();
}
