/*
 * Contract for managing named worker units: reading, adding and removing their configuration, and
 * mapping between workers and users by user id in both directions.
 */
package info.obsanix.sally4.mhw.localfactory;

import java.util.Collection;
import java.util.HashMap;

public interface IMHWManager {
	HashMap<String, MWHWorkerUnitConfig> getConfiguredWorkers();
	void addMHWUnit(String name, MWHWorkerUnitConfig config);
	void removeMHWUnit(String name);

	Collection<String> getWorkersAssignableToUser(String userid);
	Collection<String> getWorkersAssignedToUser(String userid);
	String getUserAssignedToWorker(String workerName); 
}
