package info.obsanix.sally4.mhw.base;

import org.apache.felix.ipojo.ComponentInstance;

/**
 * A tool that workers can use (e.g. MMT, SOLR), in the versions it offers; createInstance makes
 * the tool's instance for the worker of that mhwid.
 */
public interface IMathHubTool {
	public String getName();

	public String getId();

	public String[] getVersions();

	public ComponentInstance createInstance(String version, String mhwid);
}
