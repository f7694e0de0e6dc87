/*
 * Wraps a map from worker name to per-unit settings; the map starts empty and setWorkers replaces
 * it outright, null included.
 */
package info.obsanix.sally4.mhw.localfactory;

import java.util.HashMap;

public class MHWWorkerConfig 
{
	HashMap<String, MWHWorkerUnitConfig> workers = new HashMap<String, MWHWorkerUnitConfig>();

	public HashMap<String, MWHWorkerUnitConfig> getWorkers() {
		return workers;
	}

	public void setWorkers(HashMap<String, MWHWorkerUnitConfig> workers) {
		this.workers = workers;
	}
	
	
}
