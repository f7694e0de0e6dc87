package info.obsanix.sally4.mhw.localfactory;

import info.obsanix.sally4.lmh.factories.LMH;
import info.obsanix.sally4.lmh.impl.LMHImpl;
import info.obsanix.sally4.lmh.impl.LMHMultiUserStore;
import info.obsanix.sally4.mhw.base.IMathHubTool;
import info.obsanix.sally4.util.InstanceCreator;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.jackson.JacksonDataFormat;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.ConfigurationException;
import org.apache.felix.ipojo.Factory;
import org.apache.felix.ipojo.MissingHandlerException;
import org.apache.felix.ipojo.UnacceptableConfiguration;
import org.apache.felix.ipojo.annotations.Bind;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Invalidate;
import org.apache.felix.ipojo.annotations.Property;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.annotations.Unbind;
import org.apache.felix.ipojo.annotations.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Factory configuration hooks
@Component(managedservice = "sally.lmh",
        name = "info.obsanix.sally4.mhw.localfactory.LocalFactory"
)
@Provides(specifications = IMHWManager.class)
@Instantiate
public class WorkerManager extends RouteBuilder implements IMHWManager {
    //The factory id
    public final  static String factoryId = "info.obsanix.sally4.mhw.localfactory.LocalFactory";

    //parent LMH instance at the root, used by anonymous workers
    LMHImpl lmhParentInstance;

    //multistore, used to handle LMH instances
    LMHMultiUserStore multiStore;

    //lmhRoot is configured by the factory
    @Property(name = "lmh_root")
    String lmhRoot;

    //user Instances
    HashMap<String, ComponentInstance> userInstances;

    //lmhFilterInstances
    HashMap<String, ComponentInstance> lmhInstances;

    //Assignations between workers and users
    HashMap<String, String> workerToUserAssignment;

    //worker and tool instances
    ArrayList<ComponentInstance> workerInstances;

    //LMH factory
    @Requires(filter = "(factory.name=info.obsanix.sally4.lmh.impl.LMHImpl)")
    Factory lmhFactory;

    //MathHub User Factory
    @Requires(filter = "(factory.name=info.obsanix.sally4.mhw.base.impl.MathHubUserImpl)")
    Factory mathHubUserFactory;

    //Worker instances Creation factory
    @Requires(filter = "(factory.name=info.obsanix.sally4.mhw.base.impl.MathHubWorker)")
    Factory mathHubWorkerFactory;

    //tools: grab as many as possible.
    @Bind(optional = true, aggregate = true)
    void bindTools(IMathHubTool tool) {
        tools.put(tool.getId(), tool);
    }
    @Unbind(aggregate = true, optional = true)
    void unbindTools(IMathHubTool tool) { tools.remove(tool.getId()); }
    HashMap<String, IMathHubTool> tools;

    //producer
    ProducerTemplate producer;

    //Logger
    Logger log;

    //configuration
    MHWWorkerConfig config;

    /**
     * The maps must exist before iPOJO calls bindTools, which can happen before start().
     */
    public WorkerManager () {
        userInstances = new HashMap<String, ComponentInstance>();
        lmhInstances = new HashMap<String, ComponentInstance>();
        workerToUserAssignment = new HashMap<String, String>();
        workerInstances = new ArrayList<ComponentInstance>();
        tools = new HashMap<String, IMathHubTool>();
        log = LoggerFactory.getLogger(this.getClass());
        // An empty default config is used until the file route delivers worker.cfg to setConfig.
        config = new MHWWorkerConfig();
    }

    @Validate
    void start() throws Exception {
        //create the parent instance
        lmhParentInstance = new LMHImpl(lmhRoot);
        multiStore = new LMHMultiUserStore(lmhParentInstance);

        //create the producer
        CamelContext context = new DefaultCamelContext();
        producer = context.createProducerTemplate();
        // configure() builds its file endpoints from lmhRoot, so routes must be added only after
        // iPOJO has injected lmh_root. Adding this builder also gives it the context that stop()
        // later reaches through getContext().
        context.addRoutes(this);
        // The context must be started before addMHWUnit or removeMHWUnit send to
        // direct:saveConfig, and it starts the polling of worker.cfg that eventually calls
        // setConfig.
        context.start();

        //check the folder; nothing is done yet when it is missing
        if (lmhRoot == null || !Files.isDirectory(Paths.get(lmhRoot))) {
        }
    }

    void safeStopInstance(ComponentInstance inst) {
        try {
            inst.dispose();
        } catch(Exception ignored) {

        }
    }

    @Invalidate
    void stop() throws Exception {
        // Stopping the Camel context ends the worker.cfg polling, and the instances created for
        // workers are disposed, so that the next start assigns the workers again.
        getContext().stop();
        for (ComponentInstance inst : workerInstances) safeStopInstance(inst);
        for (ComponentInstance inst : userInstances.values()) safeStopInstance(inst);
        for (ComponentInstance inst : lmhInstances.values()) safeStopInstance(inst);
        workerInstances.clear();
        userInstances.clear();
        lmhInstances.clear();
        workerToUserAssignment.clear();
    }

    ComponentInstance getUser(String userId, String mhwid) throws UnacceptableConfiguration, MissingHandlerException, ConfigurationException {
        //check if instance is already registered
        if(userInstances.containsKey(userId)) {
            // A cached user already binds every worker of the user, whatever its mhwid.
            return userInstances.get(userId);
        }

        //create a new instance with the correct bindings
        ComponentInstance inst = InstanceCreator
                .init(mathHubUserFactory)
                .setInstanceName("User "+userId)
                .setProperty("name", "Local User")
                .setProperty("userId", userId)
                .setDynamicRequirement("userNewFilter", "userId", userId)
                .setDynamicRequirement("userRemoveFilter", "userId", userId)
                .setDynamicRequirement("mathHubWorkers", "userId", userId)
                .create();

        userInstances.put(userId, inst);
        return inst;
    }

    ComponentInstance getLmh(String cRoot, String mhwid, String user) throws UnacceptableConfiguration, MissingHandlerException, ConfigurationException {
        //check if instance is already registered
        if(lmhInstances.containsKey(cRoot)) {
            // One LMH instance per root path, so workers sharing a root share the instance.
            return lmhInstances.get(cRoot);
        }

        //create the new lmh instance
        ComponentInstance inst = InstanceCreator
                .init(lmhFactory)
                .setInstanceName("LocalMH at "+cRoot)
                .setProperty("rootPath", cRoot)
                .setProperty("lmhid", cRoot)
                .setProperty("mhwid", mhwid)
                .setProperty("uid", user)
                .create();

        lmhInstances.put(cRoot, inst);
        return inst;
    }

    // IMHWManager implementation
    @Override
    public Collection<String> getWorkersAssignableToUser(String user) {
        //go over all the assignable workers
        final ArrayList<String> results = new ArrayList<String>();
        for (String workerid : config.getWorkers().keySet()) {

            MWHWorkerUnitConfig conf = config.getWorkers().get(workerid);
            // Matching is exact with no trimming, so with allowed users "a, b" the user "b" does
            // not match, because the entry is " b".
            for(String allowed : conf.getAllowedUsers().split(",")) {
                if (allowed.equals(user)) {
                    results.add(workerid);
                    break;
                }
            }
        }
        return results;
    }

    @Override
    public Collection<String> getWorkersAssignedToUser(String user) {
        //go over all the assigned workers
        final ArrayList<String> results = new ArrayList<String>();
        for (Map.Entry<String, String> entry : workerToUserAssignment.entrySet()) {
            if(entry.getValue().equals(user)) {
                results.add(entry.getKey());
            }
        }
        return results;
    }

    //This is where the work of assign is done
    public void assign(String user, String workerid) {
        //if the worker is already assigned, just return
        if (workerToUserAssignment.containsKey(workerid)) return;
        // The worker is recorded as assigned before any instance is created; if creation below
        // fails the record goes again, so that a later call can assign it.
        workerToUserAssignment.put(workerid, user);

        //look up the unit configuration
        MWHWorkerUnitConfig conf = config.getWorkers().get(workerid);

        LMH lmh;
        // Only the user "anonymous" works on the root LMH, and every other user gets its own part
        // of multiStore.
        if (user.equals("anonymous")) { //anonymous workers work on the base LMH
            lmh = lmhParentInstance;
        } else { //regular workers get assigned their part in the multi LMH store
            lmh = multiStore.initUser(user, null);
        }

        try {
            //create both the worker and the LMH instance
            String cRoot = lmh.getLMHRootFile().getAbsolutePath();
            // The LMH id equals its root path, matching the "lmhid" property getLmh sets, so
            // mhwlmhfilter binds the worker to that LMH instance.
            String lmhId = cRoot;
            // The same mhwid goes to the worker, its repo filters and every tool instance, which is
            // what ties them together; the user binds its workers by their userId.
            String mhwid = "worker_"+workerid;

            //Grab the user component
            getUser(user, mhwid);

            //Grab the lmh Component
            getLmh(cRoot, mhwid, user);

            //Create the worker
            workerInstances.add(InstanceCreator
                    .init(mathHubWorkerFactory)
                    .setInstanceName("Local MathHub Worker: "+workerid)
                    .setDynamicRequirement("mhwuserfilter", "userId", user)
                    .setDynamicRequirement("userdocfilter", "userId", user)
                    .setDynamicRequirement("mhwlmhfilter", "lmhId", lmhId)
                    .setDynamicRequirement("repoMHWIDBindFilter", "mhwid", mhwid)
                    .setDynamicRequirement("repoMHWIDUnBindFilter", "mhwid", mhwid)
                    .setProperty("mhwid", mhwid)
                    .setProperty("userId", user)
                    .create());

            //and then create all the tools
            for(Map.Entry<String, String> toolEntry : conf.getToolVersions().entrySet()) {
                //Find the tool factory
                IMathHubTool toolFactory = tools.get(toolEntry.getKey());
                // Tools bound after a worker has been assigned are not created for that worker,
                // because this loop runs only during assign.
                if (toolFactory == null) {
                    log.info("No factory for tool "+toolEntry.getKey()+" was found");
                } else {
                    workerInstances.add(toolFactory.createInstance(toolEntry.getValue(), mhwid));
                }
            }
        } catch (UnacceptableConfiguration | MissingHandlerException | ConfigurationException e) {
            // Failure is logged, and the worker leaves workerToUserAssignment.
            workerToUserAssignment.remove(workerid);
            log.error("Error creating worker "+workerid, e);
            e.printStackTrace();
        }

    }
    public void unassign(String workerid) {
        //not implemented: unassigning does nothing
    }

    public void setConfig(MHWWorkerConfig config) {
        this.config = config;

        //assign workers to users, that need to be instantiated!
        for (String workerid : config.getWorkers().keySet()) {
            MWHWorkerUnitConfig conf = config.getWorkers().get(workerid);

            //find the first allowed user
            String[] users = conf.getAllowedUsers().split(",");
            // Splitting "" gives one empty element, not zero, so the isEmpty check is what catches
            // a blank list and substitutes "unknownuser".
            if (users.length == 0 || users[0].isEmpty()) users = new String[] {"unknownuser"};

            //and if we instantiate this unit, do an assignment
            if(conf.isInstantiate()) {
                // Only the first allowed user is assigned. Reloading the config skips workers
                // already assigned, because assign returns early for them.
                assign(users[0], workerid);
            }
        }
    }

    @Override
    public HashMap<String, MWHWorkerUnitConfig> getConfiguredWorkers() {
        return config.getWorkers();
    }

    @Override
    public void addMHWUnit(String workerId, MWHWorkerUnitConfig newWorker) {
        config.getWorkers().put(workerId, newWorker);
        // The whole config is written back to worker.cfg in lmhRoot, the file the polling route
        // reads.
        producer.sendBody("direct:saveConfig", config);
    }

    @Override
    public void removeMHWUnit(String workerId) {
        // This only edits and saves the config and leaves any existing assignment and instances in
        // place.
        config.getWorkers().remove(workerId);
        producer.sendBody("direct:saveConfig", config);
    }

    @Override
    public String getUserAssignedToWorker(String workerId)
    {
        // Returns null for a worker that has never been assigned.
        return workerToUserAssignment.get(workerId);
    }

    // Camel routes for loading and saving the worker configuration
    @Override
    public void configure() throws Exception {
        //configuration trigger
        JacksonDataFormat configFormat = new JacksonDataFormat(MHWWorkerConfig.class);

        //listen to config files
        from("file://" + lmhRoot + "?fileName=worker.cfg&delay=10000&noop=true&idempotentKey=${file:name}-${file:modified}")
                .unmarshal(configFormat)
                .bean(method(this, "setConfig"));

        from("direct:saveConfig")
                .marshal(configFormat)
                .to("file://" + lmhRoot + "?fileName=worker.cfg");
    }
}
