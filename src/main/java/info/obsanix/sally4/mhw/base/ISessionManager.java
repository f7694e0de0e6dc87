package info.obsanix.sally4.mhw.base;

/**
 * Finds the user of a session.
 */
public interface ISessionManager {
	public IMathHubUser getUser(String sessionid);
}
