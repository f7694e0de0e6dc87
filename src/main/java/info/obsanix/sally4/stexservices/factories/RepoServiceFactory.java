/*
 * Creates one MMT indexer component instance from the required indexer factory when iPOJO
 * validates this component, and disposes it on invalidation. The new instance is configured to
 * depend on the LMH this component is bound to. run builds the instance through createInstance,
 * which configures it in createComponent and stores the result via setIndexerInstance; shutdown
 * reads it back through getIndexerInstance. Each field has a getter and setter that use the plain
 * field unless the instance manager registered that field name. start, stop and createInstance
 * wrap their work with manager callbacks when the matching method name was registered. Without a
 * manager, as with the public constructor, all of these take the plain paths.
 */
package info.obsanix.sally4.stexservices.factories;

import info.obsanix.sally4.lmh.factories.LMH;
import info.obsanix.sally4.servlet.SallyServlet;

import java.util.Dictionary;
import java.util.Hashtable;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.ConfigurationException;
import org.apache.felix.ipojo.Factory;
import org.apache.felix.ipojo.InstanceStateListener;
import org.apache.felix.ipojo.MissingHandlerException;
import org.apache.felix.ipojo.Pojo;
import org.apache.felix.ipojo.UnacceptableConfiguration;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Invalidate;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.annotations.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For the required LMH, creates an MMT indexer instance bound to the LMH's root path
 * and disposes it again when this component becomes invalid.
 */
@Component
@Instantiate
public class RepoServiceFactory implements Pojo {

	/**
	 * Read through getLog and setLog, except in the state listener, which uses the field directly.
	 */
	Logger log;
	@Requires
	SallyServlet servlet;
    /**
     * Bound only to a factory whose factory.name is the MMT indexer implementation, so
     * createInstance makes instances of that type.
     */
    @Requires(filter = "(factory.name=info.obsanix.sally4.mmt.impl.MMTIndexerImpl)")
    Factory mmtIndexer;
    @Requires
	LMH lmhInstance;

    /**
     * Holds the instance created by run; shutdown disposes it.
     */
    ComponentInstance indexerInstance;








	@Validate
	private void run() throws UnacceptableConfiguration, MissingHandlerException, ConfigurationException {
        // The name passed is only a prefix; createComponent appends the LMH's instance name to it.
        setIndexerInstance(this.createInstance(getMmtIndexer(), "MMTIndexer", getLmhInstance()));

	}

    ComponentInstance createInstance(Factory factory, String instanceName, LMH location) throws UnacceptableConfiguration, MissingHandlerException, ConfigurationException {
        if (!createInstanceRegistered) {
            return createComponent(factory, instanceName, location);
        }
        try {
            // The key names the method together with its parameter types and must equal the string
            // checked in setInstanceManager; the arguments are passed so the manager sees the
            // call's inputs.
            instanceManager.onEntry(this, "createInstance$org_apache_felix_ipojo_Factory$java_lang_String$info_obsanix_sally4_lmh_factories_LMH", new Object[]{factory, instanceName, location});
            ComponentInstance instance = createComponent(factory, instanceName, location);
            // The created instance is handed to onExit as the method's return value.
            instanceManager.onExit(this, "createInstance$org_apache_felix_ipojo_Factory$java_lang_String$info_obsanix_sally4_lmh_factories_LMH", instance);
            return instance;
        } catch (Throwable throwable) {
            instanceManager.onError(this, "createInstance$org_apache_felix_ipojo_Factory$java_lang_String$info_obsanix_sally4_lmh_factories_LMH", throwable);
            throw throwable;
        }
    }

    private ComponentInstance createComponent(Factory factory, String instanceName, LMH location) throws UnacceptableConfiguration, MissingHandlerException, ConfigurationException {
	    Dictionary<String, Object> instanceConfig = new Hashtable<>();

        Dictionary<String, Object> filters = new Hashtable<>();
        // iPOJO reads requires.filters as a map from dependency id to LDAP filter; for an LMH with
        // rootPath /repo, the created instance's lmh dependency gets (rootPath=/repo) and binds
        // only to a matching LMH.
        filters.put("lmh", "(rootPath=" + location.getRootPath() + ")");
        instanceConfig.put("requires.filters", filters);
        // For example, an LMH whose instance name is lmh1 gives the name "MMTIndexer for
        // doc:lmh1".
        instanceConfig.put("instance.name", instanceName + " for doc:" + location.getInstanceName());

        // The three declared exceptions can arise here when the factory rejects the configuration
        // or lacks handlers; they propagate out through run.
        ComponentInstance inst = factory.createComponentInstance(instanceConfig);
        inst.addInstanceStateListener(new InstanceStateListener() {
            @Override
            public void stateChanged(ComponentInstance componentInstance, int state) {
                // Logs the raw integer state code from the listener callback.
                log.info("Indexer "+state);
            }
        });
        return inst;
    }

    @Invalidate
	private void shutdown() {

        // The indexer is disposed, so the next validation can create it again under its name.
        getIndexerInstance().dispose();
	}

	private org.apache.felix.ipojo.InstanceManager instanceManager;

	private boolean stateChangedRegistered;

	public RepoServiceFactory() {

		this(null);

	}

	private RepoServiceFactory(org.apache.felix.ipojo.InstanceManager manager) {
		this.setInstanceManager(manager);
		// setInstanceManager runs first, so the managed flags are known before setLog decides
		// whether to store the logger in the field or pass it to the manager.
		setLog(LoggerFactory.getLogger(getClass()));
	}

	private boolean createInstanceRegistered;

	private boolean startRegistered;

	private boolean stopRegistered;




	void start() throws UnacceptableConfiguration, MissingHandlerException, ConfigurationException {
		// Without a registered start hook, run is called directly and its exceptions propagate
		// unchanged.
		if (!startRegistered) {
			run();
		} else {
			try {
				instanceManager.onEntry(this, "start", new Object[]{});
				run();
				instanceManager.onExit(this, "start", null);
			} catch (Throwable throwable) {
				instanceManager.onError(this, "start", throwable);
				// Precise rethrow keeps the thrown type within the three declared checked
				// exceptions.
				throw throwable;
			}
		}
	}

	void stop() {
		if (!stopRegistered) {
			// Disposes the indexer made by the last run.
			shutdown();
		} else {
			try {
				instanceManager.onEntry(this, "stop", new Object[]{});
				shutdown();
				instanceManager.onExit(this, "stop", null);
			} catch (Throwable throwable) {
				instanceManager.onError(this, "stop", throwable);
				throw throwable;
			}
		}
	}

	private void setInstanceManager(org.apache.felix.ipojo.InstanceManager manager) {

		if (manager == null) {
			return;
		}

		this.instanceManager = manager;


		// Each flag set here sends the matching getter and setter to the manager's onGet and onSet
		// instead of the plain field; a null set leaves all fields plain.
		java.util.Set registredFields = instanceManager.getRegistredFields();
		if (registredFields != null) {
            if (registredFields.contains("indexerInstance")) {
                indexerInstanceManaged = true;
            }
			if (registredFields.contains("lmhInstance")) {
				lmhInstanceManaged = true;
			}
			if (registredFields.contains("log")) {
				logManaged = true;
			}
			if (registredFields.contains("mmtIndexer")) {
				mmtIndexerManaged = true;
			}
			if (registredFields.contains("servlet")) {
				servletManaged = true;
			}
		}

		java.util.Set registredMethods = instanceManager.getRegistredMethods();
		if (registredMethods != null) {
			// Names are matched exactly, including any prefix and the $-separated parameter types.
			if (registredMethods.contains("1___stateChanged$org_apache_felix_ipojo_ComponentInstance$int")) {
				stateChangedRegistered = true;
			}
			if (registredMethods.contains("createInstance$org_apache_felix_ipojo_Factory$java_lang_String$info_obsanix_sally4_lmh_factories_LMH")) {
				createInstanceRegistered = true;
			}
			if (registredMethods.contains("start")) {
				startRegistered = true;
			}
			if (registredMethods.contains("stop")) {
				stopRegistered = true;
			}
		}

	}

	@Override
	public ComponentInstance getComponentInstance() {

		// Returns null when built with the public constructor, since no manager is then set.
		return this.instanceManager;

	}

	private boolean servletManaged;

	private boolean lmhInstanceManaged;

	private boolean logManaged;

	private boolean indexerInstanceManaged;
	private boolean mmtIndexerManaged;

	/**
	 * This and the following accessor pairs share one pattern: the plain field when unmanaged,
	 * otherwise onGet or onSet on the manager under the field's name.
	 */
	Factory getMmtIndexer() {
		if (!mmtIndexerManaged) {
			return mmtIndexer;
		} else {
			return (Factory)instanceManager.onGet(this, "mmtIndexer");
		}
	}

	void setMmtIndexer(Factory param) {
		if (!mmtIndexerManaged) {
			mmtIndexer = param;
		} else {
			instanceManager.onSet(this, "mmtIndexer", param);
		}
	}

	SallyServlet getServlet() {
		if (!servletManaged) {
			return servlet;
		} else {
			return (SallyServlet)instanceManager.onGet(this, "servlet");
		}
	}

	void setServlet(SallyServlet param) {
		if (!servletManaged) {
			servlet = param;
		} else {
			instanceManager.onSet(this, "servlet", param);
		}
	}

	LMH getLmhInstance() {
		if (!lmhInstanceManaged) {
			return lmhInstance;
		} else {
			return (LMH)instanceManager.onGet(this, "lmhInstance");
		}
	}

	void setLmhInstance(LMH param) {
		if (!lmhInstanceManaged) {
			lmhInstance = param;
		} else {
			instanceManager.onSet(this, "lmhInstance", param);
		}
	}

	Logger getLog() {
		if (!logManaged) {
			return log;
		} else {
			return (Logger)instanceManager.onGet(this, "log");
		}
	}

	void setLog(Logger param) {
		if (!logManaged) {
			log = param;
		} else {
			instanceManager.onSet(this, "log", param);
		}
	}

    /**
     * Returns whatever run stored; before the first validation this is null.
     */
    ComponentInstance getIndexerInstance() {
        if (!indexerInstanceManaged) {
            return indexerInstance;
        } else {
            return (ComponentInstance)instanceManager.onGet(this, "indexerInstance");
        }
    }

    /**
     * Called from run on each validation with the newly created instance.
     */
    void setIndexerInstance(ComponentInstance param) {
        if (!indexerInstanceManaged) {
            indexerInstance = param;
        } else {
            instanceManager.onSet(this, "indexerInstance", param);
        }
    }

}
