/*
 * Groups four iPOJO component instances that belong together, each read and set through plain
 * accessors with no checks and no shared state.
 */
package info.obsanix.sally4.mhw.localfactory;

import org.apache.felix.ipojo.ComponentInstance;

public class MHWInstance
{
	/**
	 * Every field stays null until its setter is called, and each getter returns whatever was last
	 * set, including null.
	 */
	ComponentInstance mmtInstance;
	ComponentInstance lmhInstance;
	ComponentInstance userInstance;
	ComponentInstance workerInstance;
	
	public ComponentInstance getLmhInstance() {
		return lmhInstance;
	}
	public ComponentInstance getMmtInstance() {
		return mmtInstance;
	}
	public ComponentInstance getUserInstance() {
		return userInstance;
	}
	public ComponentInstance getWorkerInstance() {
		return workerInstance;
	}
	public void setLmhInstance(ComponentInstance lmhInstance) {
		this.lmhInstance = lmhInstance;
	}
	public void setMmtInstance(ComponentInstance mmtInstance) {
		this.mmtInstance = mmtInstance;
	}
	public void setUserInstance(ComponentInstance userInstance) {
		this.userInstance = userInstance;
	}
	public void setWorkerInstance(ComponentInstance workerInstance) {
		this.workerInstance = workerInstance;
	}
	
}
