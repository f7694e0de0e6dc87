/*
 * Describes a toolbar-type document-level service and announces it on an event bus. The start and
 * stop methods set the state and then post this object itself, so a subscriber tells a start from
 * a stop by reading getState.
 */
package info.obsanix.sally4.framing;

import info.obsanix.sally.comm.frames.NewDocLevelService;
import info.obsanix.sally4.os.events.EventBusContext;

import java.util.UUID;

public class DocumentLevelService {
	public enum State { Starting, Stopping };
	
	NewDocLevelService docLevelService;
	Runnable run;
	State state = State.Starting;
	EventBusContext context;
	
	public DocumentLevelService(EventBusContext context, String name, String iconUrl, Runnable run) {
		docLevelService = new NewDocLevelService();
		docLevelService.setName(name);
		docLevelService.setIcon(iconUrl);
		// A fresh random UUID per instance, which is what getId returns.
		docLevelService.setId(UUID.randomUUID().toString());
		docLevelService.setType("toolbar");
		
		this.context = context;
		this.run = run;
	}
	
	public void start() {
		state = State.Starting;
		// The state is assigned before posting, so subscribers see the new value.
		context.post(this);
	}
	
	public void stop() {
		state = State.Stopping;
		context.post(this);
	}
	
	public Runnable getRunnable() {
		return run;
	}
	
	public void setRunnable(Runnable run) {
		this.run = run;
	}
	
	public State getState() {
		return state;
	}
	
	public NewDocLevelService getDocLevelService() {
		return docLevelService;
	}
	
	public String getId() {
		return docLevelService.getId();
	}
	
	
}
