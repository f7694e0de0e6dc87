package info.obsanix.sally4.mmt;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * interface for MMT service
 * set mhwid when creating this service instance
 */
public interface MMT {
	/**
	 * Factory name that MMTToolFactory matches in its bind and unbind filters; changing it stops
	 * that factory from ever seeing MMT implementations.
	 */
	public static final String factory_id = "info.obsanix.sally4.mmt.impl.MMTImpl";

	public void addReloadRepository(String string);

	/**
	 * Listing queries, taking no arguments, unlike the per-id lookups below.
	 */
	public List<String> getMMTTheories();
	public List<String> getMMTConstants();

	public String getPresentation(String id);
	public String getModuleAssociatedWithPath(String highlightedLabel);
	public Map<String, String> getDefinitions(String id);
	public Map<String, String> getVerbalizations(String id);
	public Collection<String> getAutocomplete(String prefix, String type);
	public Collection<String> getNotation(String id);

	/**
	 * Low-level request to the MMT server; if you are not sure whether you need it, you do not need it
	 * @param mmtRequestline the line that is sent to the MMT server
	 */
	public void handleLine(String mmtRequestline);

	/**
	 * determines the archive id corresponding to a module path
	 * @param path the MMT path
	 * @return MathHub id string
	 */
	public String getArchiveID(String path);
}
