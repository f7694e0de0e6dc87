/*
 * Tracks one repository on a MathHub worker as an iPOJO component, keeping three maps keyed by
 * file extension or factory id: workflow configs from the repository configuration, build workflow
 * factories bound from the service registry, and workflow instances currently active. An extension
 * gets a workflow only once both its config and the factory named by that config are present, so
 * the add methods for factories and configs call enableBuilders, and their removal counterparts
 * call disableBuilders. activeWorkflowsInstances is filled only by addBuildWorkflow, which also
 * subscribes the workflow to file events. repositoryid, which the bind callbacks compare against,
 * is set only in start.
 */
package info.obsanix.sally4.mhw.base.impl;

import info.obsanix.sally4.lmh.factories.LMH;
import info.obsanix.sally4.mhw.base.BuildWorkflowConfig;
import info.obsanix.sally4.mhw.base.IBuildWorkflow;
import info.obsanix.sally4.mhw.base.IBuildWorkflowFactory;
import info.obsanix.sally4.mhw.base.IMathHubRepository;
import info.obsanix.sally4.mhw.base.IMathHubUser;
import info.obsanix.sally4.mhw.base.IMathHubWorker;
import info.obsanix.sally4.os.events.EventBusContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.annotations.Bind;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Invalidate;
import org.apache.felix.ipojo.annotations.Property;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.annotations.ServiceProperty;
import org.apache.felix.ipojo.annotations.Unbind;
import org.apache.felix.ipojo.annotations.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Provides()
public class MathHubRepository implements IMathHubRepository {
	
	@Override
	public HashMap<String, IBuildWorkflowFactory> getBuildFactories() {
		return buildFactories;
	}

	@Override
	public HashMap<String, BuildWorkflowConfig> getConfiguredWorkflows() {
		return configuredWorkflows;
	}
	
	@Bind(aggregate=true, optional=true)
	void addBuildWorkflow(IBuildWorkflow newWorkflow) {
		// Workflows of every repository are bound here, and only those whose repository id equals
		// this one are kept. Entries are keyed by extension, so a second workflow for the same
		// extension replaces the first in both maps.
		if(!newWorkflow.getRepositoryId().equals(repositoryid))
			return;
		
		activeWorkflowsInstances.put(newWorkflow.getExtension(), newWorkflow);
		// The context from lmh.watchFiles is paired with the workflow in the subscriber stored
		// under the same extension.
		EventBusContext context = lmh.watchFiles(repoName, newWorkflow.getExtension());
		FSEventHandlers.put(newWorkflow.getExtension(),new FSEventSubscriber(context, newWorkflow));
	}
	
	@Unbind(aggregate=true, optional=true)
	void removeBuildWorkflow(IBuildWorkflow workflow) {
		if(!workflow.getRepositoryId().equals(repositoryid))
			return;
		
		log.info("remove workflow " + workflow.getExtension() + " registered");
		activeWorkflowsInstances.remove(workflow.getExtension());
		// Unregisters the subscriber that addBuildWorkflow stored for this extension.
		FSEventHandlers.get(workflow.getExtension()).unregister();
	}

	@Override
	@Bind(aggregate=true, optional=true)
	public void addBuildFactory(IBuildWorkflowFactory newFactory) {
		buildFactories.put(newFactory.getId(), newFactory);
		
		// Enables each configured extension whose config names the new factory: with configs
		// {"tex" -> A, "mmt" -> B} and factory A arriving, only "tex" is enabled.
		for (Map.Entry<String, BuildWorkflowConfig> pairs : configuredWorkflows.entrySet()) {
			String ext = pairs.getKey();
			BuildWorkflowConfig conf = pairs.getValue();
			
			if(!conf.getBuildWorkflowId().equals(newFactory.getId())){
				continue;
			}
	        enableBuilders(ext);
	    }
	}
	
	@Override
	public IBuildWorkflowFactory getBuildFactory(String workflow_id) {
		return buildFactories.get(workflow_id);
	}

	@Override
	@Unbind(aggregate=true, optional=true)
	public void removeBuildFactory(IBuildWorkflowFactory factory) {
		buildFactories.remove(factory.getId());
		
		// Mirrors addBuildFactory, disabling each extension whose config names the departing
		// factory.
		for (Map.Entry<String, BuildWorkflowConfig> pairs : configuredWorkflows.entrySet()) {
			String ext = pairs.getKey();
			BuildWorkflowConfig conf = pairs.getValue();
			
			if(!conf.getBuildWorkflowId().equals(factory.getId())){
				continue;
			}
	        disableBuilders(ext);
	    }
	}
	
	// handle changes in the repository configs
	@Override
	public void addWorkflowConfig(String extension, BuildWorkflowConfig config) {
		// The config is stored even without a matching factory, so a factory bound later finds it
		// in addBuildFactory.
		configuredWorkflows.put(extension, config);
		
		if(!buildFactories.containsKey(config.getBuildWorkflowId())) {
			return;
		}
		
        enableBuilders(extension);
	}

	@Override
	public void removeWorkflowConfig(String extension) {
		configuredWorkflows.remove(extension);
		// disableBuilders does nothing when the extension has no active workflow.
		disableBuilders(extension);
	}
	
	InstanceManager instanceManager;
	public static final String factory_id = "info.obsanix.sally4.mhw.base.impl.MathHubRepository";
	
	@Requires(id = "lmhInstance", filter="(filterThatWillNeverSucceed=1)")
	LMH lmh;
	
	/**
	 * the MathHub user
	 */
	@Requires(id = "mathHubUser", filter="(filterThatWillNeverSucceed=1)")
	IMathHubUser user;
	
	/**
	 * the MathHub worker, provides the worker id
	 */
	@Requires(id = "mathHubWorker", filter="(filterThatWillNeverSucceed=1)")
	IMathHubWorker worker;
	
	/**
	 * name of the repository
	 */
	@Property
	String repoName;
	
	/**
	 * MathHub worker id, used to identify repository
	 */
	@ServiceProperty
	public String mhwid;
	
	/**
	 * Repository id, which is mhwid/repoName
	 */
	@ServiceProperty
	String repositoryid;
	
	/**
	 * Path to the repository
	 */
	String repoAbsolutePath;
	
	/**
	 * Workflows configured in repository config
	 */
	HashMap<String, BuildWorkflowConfig> configuredWorkflows;
	
	/**
	 * Available build workflow factories
	 */
	HashMap<String, IBuildWorkflowFactory> buildFactories;
	
	/**
	 * Active build workflow instances
	 */
	HashMap<String, IBuildWorkflow> activeWorkflowsInstances;
	
	/**
	 * Filesystem event handlers for each activeWorkflow
	 */
	HashMap<String, FSEventSubscriber> FSEventHandlers;
	
	Logger log;
	
	public MathHubRepository() {
		this(null);
	}
	
	/**
	 * Creates the factory, instance and subscriber maps; init adds the logger and the config map.
	 */
	private MathHubRepository(InstanceManager _manager) {
		buildFactories = new HashMap<>();
		activeWorkflowsInstances = new HashMap<>();
		FSEventHandlers = new HashMap<>();
		
		init();
		
		/**
		 * used for Instance Management
		 */
		this.instanceManager = _manager;
    }
	
	/**
	 * Used for direct construction; repositoryid is still set only when start runs.
	 */
	public MathHubRepository(LMH lmh, String mhwid, String repoName) {
		this(null, lmh, mhwid, repoName);
	}

	private MathHubRepository(InstanceManager _manager,LMH lmh, String mhwid, String repoName) {
		buildFactories = new HashMap<>();
		activeWorkflowsInstances = new HashMap<>();
		FSEventHandlers = new HashMap<>();
		this.lmh = lmh;
		this.repoName = repoName;
		this.mhwid = mhwid;
		
		init();
		
		/**
		 * used for Instance Management
		 */
		this.instanceManager = _manager;
    }
	
	void init() {
		log = LoggerFactory.getLogger(this.getClass());
		configuredWorkflows = new HashMap<>();
	}
	
	@Validate
	void start() throws Exception {
		// Overwrites any mhwid passed to the constructor with the worker's id.
		mhwid = worker.getMHWID();
		// For example, mhwid "w1" and repoName "smglom" give "w1/smglom".
		repositoryid = mhwid + "/" + repoName;
		repoAbsolutePath = lmh.getAbsolutePath(repoName);
	}
	
	@Invalidate
	void stop() throws Exception {
	}
	
	void disableBuilders(String ext) {
		if(!activeWorkflowsInstances.containsKey(ext))
			return; 
		
		// The workflow is taken out of the active map before invalidate is called on it.
		IBuildWorkflow workflow = activeWorkflowsInstances.get(ext);
		activeWorkflowsInstances.remove(ext);
		workflow.invalidate();
	}
	
	void enableBuilders(String ext) {
		// An extension that already has an active workflow is not created again.
		if(activeWorkflowsInstances.containsKey(ext))
			return;
		
		// Every caller has just stored this extension's config or is iterating the config map, so
		// get finds it.
		BuildWorkflowConfig config =  configuredWorkflows.get(ext);
		String wid = config.getBuildWorkflowId();
		
		if(!buildFactories.containsKey(wid)) {
			log.warn("Workflow "+wid+" " + "undefined for extension " + ext);
			return;
		}
		
		// Any Throwable from the factory is logged rather than thrown, so one failing workflow
		// does not stop the loop in addBuildFactory.
		try {
			buildFactories.get(wid).createWorkflow(ext, config, this);
		}catch(Throwable e) {
			log.error("Failed enabling BuildWorkflow ",e);
		}
	}

	@Override
	public String getRepositoryName() {
		return repoName;
	}

	@Override
	public String getAbsolutePath() {
		return repoAbsolutePath;
	}

	@Override
	public String getRepositoryid() {
		return this.repositoryid;
	}

	@Override
	public IBuildWorkflow getWorkflowInstance(String extension) {
		return this.activeWorkflowsInstances.get(extension);
	}

	@Override
	public IMathHubUser getUser() {
		return user;
	}

	@Override
	public IMathHubWorker getWorker() {
		return worker;
	}
	
	// Code used for Instance Management
	public ComponentInstance getComponentInstance() {
		// Returns the manager given to the private constructors, which is null when either public
		// constructor was used.
		return instanceManager;
	}
}
