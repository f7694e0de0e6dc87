package info.obsanix.sally4.mhw.base;

import java.util.Collection;

/**
 * A MathHub user: the workers assigned to it and the documents it has open.
 */
public interface IMathHubUser {
	public String getPrivateKey();

	public String getUserName();

	public String getUserId();

	public IMathHubWorker[] getAssignedWorkers();

	public Collection<IMathHubDocument> getOpenedDocuments();
}
