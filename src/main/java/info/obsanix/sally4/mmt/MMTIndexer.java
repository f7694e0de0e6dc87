package info.obsanix.sally4.mmt;

import java.util.regex.Pattern;

/**
 * The indexer of a user's MMT definitions in Solr.
 */
public interface MMTIndexer {
	/**
	 * The root of the Solr server the definitions are indexed in, e.g. http://localhost:8983.
	 */
	public String getSolrURL();

	/**
	 * Indexes anew the definitions from the source files in whose path the pattern finds a match.
	 */
	public void reindex(Pattern omdocFile);
}
