package info.obsanix.sally4.mhw.base;

import java.util.HashMap;

/**
 * Adds entries (name to HTML) to a worker's dashboard, for the worker and for its repositories.
 */
public interface IDashboardEnhancer {
	public HashMap<String, String> getProperties();

	/**
	 * The entries of the named repository, or null for none.
	 */
	public HashMap<String, String> getRepositoryProperties(String repoName);
}
