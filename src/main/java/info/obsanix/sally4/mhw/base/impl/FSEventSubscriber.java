/*
 * Forwards each PathWatchEvent posted on an EventBusContext to a build workflow's changeEvent. The
 * constructor registers the subscriber, so events reach it from creation on, and unregister
 * detaches it from that same context.
 */
package info.obsanix.sally4.mhw.base.impl;

import info.obsanix.sally4.mhw.base.IBuildWorkflow;
import info.obsanix.sally4.os.PathWatchEvent;
import info.obsanix.sally4.os.events.EventBusContext;

import com.google.common.eventbus.Subscribe;

/**
 * Passes the file events of a watch to a workflow, until unregistered.
 */
public class FSEventSubscriber {
	EventBusContext context;
	IBuildWorkflow workflow;

	public FSEventSubscriber(EventBusContext context, IBuildWorkflow workflow) {
		this.context = context;
		this.workflow = workflow;
		context.register(this);
	}

	@Subscribe
	public void onEvent(PathWatchEvent event) {
		workflow.changeEvent(event);
	}

	public void unregister() {
		context.unregister(this);
	}
}
