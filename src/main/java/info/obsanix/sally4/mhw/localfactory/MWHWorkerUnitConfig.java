package info.obsanix.sally4.mhw.localfactory;

import java.util.HashMap;

/**
 * Settings for one worker unit; allowedUsers is a single string and toolVersions stays empty unless
 * set.
 */
public class MWHWorkerUnitConfig{
	boolean instantiate;
	String allowedUsers;
	HashMap<String,String> toolVersions = new HashMap<String,String>();

	public void setInstantiate(boolean instantiate) {
		this.instantiate = instantiate;
	}
	public boolean isInstantiate() {
		return instantiate;
	}
	public String getAllowedUsers() {
		return allowedUsers;
	}
	public void setAllowedUsers(String allowedUsers) {
		this.allowedUsers = allowedUsers;
	}
	public HashMap<String, String> getToolVersions() {
		return toolVersions;
	}
	public void setToolVersions(HashMap<String, String> toolVersions) {
		this.toolVersions = toolVersions;
	}
}
