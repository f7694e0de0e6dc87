package info.obsanix.sally4.theo.factories;

import info.obsanix.sally4.util.InstanceCreator;

import org.apache.felix.ipojo.Pojo;
import org.slf4j.LoggerFactory;

/** 
 * Creates a Theo instance for every Sally client that supports theo.
 */
@org.apache.felix.ipojo.annotations.Component
@org.apache.felix.ipojo.annotations.Instantiate
public class TheoFactory implements Pojo {

    // Whether the <code>log</code> field is managed by the instance manager.
    private boolean logManaged = false;

    // Contains the value of the <code>log</code> field when it is not managed.
    org.slf4j.Logger log;

    // Reads the <code>log</code> field, through the instance manager when it is managed.
    org.slf4j.Logger getLogField() {
        if (logManaged) {
            // The value lives with the instance manager once the field is registered, so the local
            // field is bypassed and may stay stale.
            return (org.slf4j.Logger) instanceManager.onGet (this, "log");
        } else {
            return log;
        }
    }

    // Updates the <code>log</code> field, through the instance manager when it is managed.
    void setLogField (org.slf4j.Logger newValue) {
        if (logManaged) {
            // When the field is managed, writes go through the manager so that other readers of
            // the field see the new value.
            instanceManager.onSet (this, "log", newValue);
        } else {
            log = newValue;
        }
    }

    // Whether the <code>theoFactory</code> field is managed by the instance manager.
    private boolean theoFactoryManaged = false;

    // Contains the value of the <code>theoFactory</code> field when it is not managed.
    @org.apache.felix.ipojo.annotations.Requires(filter = "(factory.name=info.obsanix.sally4.theo.impl.TheoInstance)")
    org.apache.felix.ipojo.Factory theoFactory;

    // Reads the <code>theoFactory</code> field, through the instance manager when it is managed.
    org.apache.felix.ipojo.Factory getTheoFactoryField() {
        if (theoFactoryManaged) {
            // When managed, this returns the Factory injected for the filter on the TheoInstance
            // factory name, not the local field.
            return (org.apache.felix.ipojo.Factory) instanceManager.onGet (this, "theoFactory");
        } else {
            return theoFactory;
        }
    }

    // Updates the <code>theoFactory</code> field, through the instance manager when it is managed.
    void setTheoFactoryField (org.apache.felix.ipojo.Factory newValue) {
        if (theoFactoryManaged) {
            instanceManager.onSet (this, "theoFactory", newValue);
        } else {
            theoFactory = newValue;
        }
    }

    // Whether the <code>instances</code> field is managed by the instance manager.
    private boolean instancesManaged = false;

    // Contains the value of the <code>instances</code> field when it is not managed: the Theo
    // instance of each client, by its queue.
    java.util.HashMap<String, org.apache.felix.ipojo.ComponentInstance> instances;

    // Reads the <code>instances</code> field, through the instance manager when it is managed.
    @SuppressWarnings("unchecked")
    java.util.HashMap<String, org.apache.felix.ipojo.ComponentInstance> getInstancesField() {
        if (instancesManaged) {
            return (java.util.HashMap<String, org.apache.felix.ipojo.ComponentInstance>) instanceManager.onGet (this, "instances");
        } else {
            return instances;
        }
    }

    // Updates the <code>instances</code> field, through the instance manager when it is managed.
    void setInstancesField (java.util.HashMap<String, org.apache.felix.ipojo.ComponentInstance> newValue) {
        if (instancesManaged) {
            instanceManager.onSet (this, "instances", newValue);
        } else {
            instances = newValue;
        }
    }

    // Whether calls to <code>void addDoc(info.obsanix.sally4.registration.SallyClient)</code> are intercepted.
    boolean addDocIntercepted = false;

    // Implementation of the <code>void addDoc(info.obsanix.sally4.registration.SallyClient)</code> method.
    void addDoc (info.obsanix.sally4.registration.SallyClient doc) throws org.apache.felix.ipojo.UnacceptableConfiguration, org.apache.felix.ipojo.MissingHandlerException, org.apache.felix.ipojo.ConfigurationException {
        // The two branches run the same body. The intercepted branch only adds
        // onEntry/onExit/onError notifications around it.
        if (! addDocIntercepted) {
    // Only clients that advertise "theo" get an instance. Others are ignored silently.
    if (doc.supports("theo")) {
        // Each call creates a new instance. The docQueue dynamic requirement replaces
        // TheoInstance's never-matching filter, so that instance binds only to this client's
        // queue. For example, a queue q1 gives the filter (docQueue=q1).
        getInstancesField().put(doc.getDocQueue(), InstanceCreator.init(getTheoFactoryField())
            .setInstanceName("Theo for doc "+doc.getDocQueue())
            .setDynamicRequirement("docQueue", "(docQueue="+doc.getDocQueue()+")")
            .create());
    }
        } else {
            try {
                instanceManager.onEntry (this, ADDDOC_$INFO_OBSANIX_SALLY4_REGISTRATION_SALLYCLIENT, new Object[] {doc});
    if (doc.supports("theo")) {
        getInstancesField().put(doc.getDocQueue(), InstanceCreator.init(getTheoFactoryField())
            .setInstanceName("Theo for doc "+doc.getDocQueue())
            .setDynamicRequirement("docQueue", "(docQueue="+doc.getDocQueue()+")")
            .create());
    }
                instanceManager.onExit (this, ADDDOC_$INFO_OBSANIX_SALLY4_REGISTRATION_SALLYCLIENT, null);
            } catch (Throwable t) {
                instanceManager.onError (this, ADDDOC_$INFO_OBSANIX_SALLY4_REGISTRATION_SALLYCLIENT, t);
                // The failure is reported to the manager first and then rethrown unchanged, so
                // callers still see the original exception.
                throw t;
            }
        }
    }

    // Method id of <code>void addDoc(info.obsanix.sally4.registration.SallyClient)</code>.
    private final static String ADDDOC_$INFO_OBSANIX_SALLY4_REGISTRATION_SALLYCLIENT = "addDoc$info_obsanix_sally4_registration_SallyClient";

    // Whether calls to <code>void newSallyDoc(info.obsanix.sally4.registration.SallyClient)</code> are intercepted.
    boolean newSallyDocIntercepted = false;

    // Implementation of the <code>void newSallyDoc(info.obsanix.sally4.registration.SallyClient)</code> method.
    void newSallyDoc (info.obsanix.sally4.registration.SallyClient newDoc) throws org.apache.felix.ipojo.UnacceptableConfiguration, org.apache.felix.ipojo.MissingHandlerException, org.apache.felix.ipojo.ConfigurationException {
        if (! newSallyDocIntercepted) {
    // This simply delegates. Whether a client is accepted is decided only in addDoc.
    addDoc(newDoc);
        } else {
            try {
                instanceManager.onEntry (this, NEWSALLYDOC_$INFO_OBSANIX_SALLY4_REGISTRATION_SALLYCLIENT, new Object[] {newDoc});
    addDoc(newDoc);
                instanceManager.onExit (this, NEWSALLYDOC_$INFO_OBSANIX_SALLY4_REGISTRATION_SALLYCLIENT, null);
            } catch (Throwable t) {
                instanceManager.onError (this, NEWSALLYDOC_$INFO_OBSANIX_SALLY4_REGISTRATION_SALLYCLIENT, t);
                throw t;
            }
        }
    }

    // Method id of <code>void newSallyDoc(info.obsanix.sally4.registration.SallyClient)</code>.
    private final static String NEWSALLYDOC_$INFO_OBSANIX_SALLY4_REGISTRATION_SALLYCLIENT = "newSallyDoc$info_obsanix_sally4_registration_SallyClient";

    // Bind callback, called for every available SallyClient.
    @org.apache.felix.ipojo.annotations.Bind(aggregate = true)
    private void __M_newSallyDoc (info.obsanix.sally4.registration.SallyClient newDoc) throws org.apache.felix.ipojo.UnacceptableConfiguration, org.apache.felix.ipojo.MissingHandlerException, org.apache.felix.ipojo.ConfigurationException {
        // With aggregate binding, this runs once per SallyClient that becomes available, including
        // those already present at startup.
        addDoc(newDoc);
    }

    // Unbind callback: the Theo instance of a client that goes is disposed with it.
    @org.apache.felix.ipojo.annotations.Unbind(aggregate = true)
    private void __M_removeSallyDoc (info.obsanix.sally4.registration.SallyClient doc) {
        org.apache.felix.ipojo.ComponentInstance instance = getInstancesField().remove(doc.getDocQueue());
        if (instance != null) {
            instance.dispose();
        }
    }

    // Default constructor of the implementation.
    public TheoFactory() {
        // Without a manager, every field and method stays unmanaged. Then log is set directly and
        // getComponentInstance returns null.
        this (null);
    }

    // Private constructor of the implementation.
    private TheoFactory(org.apache.felix.ipojo.InstanceManager manager) {
        _setInstanceManager (manager);
        // This must follow _setInstanceManager. Otherwise logManaged is still false and the logger
        // would go to the local field even when the manager owns it.
        setLogField (LoggerFactory.getLogger(getClass()));
        setInstancesField (new java.util.HashMap<String, org.apache.felix.ipojo.ComponentInstance>());
    }

    // Set the instance manager on the POJO object.
    private void _setInstanceManager(org.apache.felix.ipojo.InstanceManager manager) {
        // A null manager leaves all managed and intercepted flags false.
        if (manager == null) {
            return;
        }
        instanceManager = manager;
        java.util.Set registeredFields = instanceManager.getRegistredFields();
        // A null set is treated like an empty one, so nothing is marked as managed.
        if (registeredFields != null) {
            if (registeredFields.contains("log")) {
                logManaged = true;
            }
            if (registeredFields.contains("theoFactory")) {
                theoFactoryManaged = true;
            }
            if (registeredFields.contains("instances")) {
                instancesManaged = true;
            }
        }
        java.util.Set registeredMethods = instanceManager.getRegistredMethods();
        // Only methods listed by the manager get the onEntry/onExit wrapping.
        if (registeredMethods != null) {
            if (registeredMethods.contains(ADDDOC_$INFO_OBSANIX_SALLY4_REGISTRATION_SALLYCLIENT)) {
                addDocIntercepted = true;
            }
            if (registeredMethods.contains(NEWSALLYDOC_$INFO_OBSANIX_SALLY4_REGISTRATION_SALLYCLIENT)) {
                newSallyDocIntercepted = true;
            }
        }
    }

    // Instance manager managing the wrapped POJO object.
    org.apache.felix.ipojo.InstanceManager instanceManager;

    // Accessor to the instance manager managing the wrapped POJO object.
    public org.apache.felix.ipojo.ComponentInstance getComponentInstance() {
        return instanceManager;
    }
}
