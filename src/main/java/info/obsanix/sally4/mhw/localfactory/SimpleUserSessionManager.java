/*
 * Session manager component that tracks bound IMathHubUser services in a map keyed by each user's
 * id, and answers getUser by looking the given string up in that map. Each entry point and each
 * access to the map checks a flag set once in setInstanceManager. When the flag is set, the call
 * or field access goes through the iPOJO InstanceManager with entry, exit and error callbacks;
 * otherwise it runs directly on the local field.
 */
package info.obsanix.sally4.mhw.localfactory;

import info.obsanix.sally4.mhw.base.IMathHubUser;
import info.obsanix.sally4.mhw.base.ISessionManager;

import java.util.HashMap;
import java.util.Set;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.apache.felix.ipojo.annotations.Bind;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Unbind;

@Component
@Instantiate
@Provides(specifications = ISessionManager.class)
public class SimpleUserSessionManager implements ISessionManager, Pojo
{
/**
 * Null when the object is built through the public constructor; in that case every flag below
 * stays false and all access is direct.
 */
InstanceManager instanceManager;
    
    /**
     * True only when the manager registered the users field; getUsers and setUsers then read and
     * write through onGet and onSet instead of the local field.
     */
    private boolean usersIntercepted;
    
    HashMap<String, IMathHubUser> users;
    
    java.util.HashMap getUsers() {
        if (! this.usersIntercepted) { return this.users; }
        return((java.util.HashMap) this.instanceManager.onGet(this, "users"));
    }
    
    
    void setUsers(final java.util.HashMap usersParameter) {
        if (! this.usersIntercepted) { this.users = usersParameter; }
         else { this.instanceManager.onSet(this, "users", usersParameter); }
    }
    
    /**
         * Constructor.
         * Initialize fields with default values.
         */
    public SimpleUserSessionManager() {
        // Passing null makes setInstanceManager return at once, so the empty map is stored
        // straight into the local field.
        this(null);
    }
    
    private SimpleUserSessionManager(final InstanceManager im) {
        this.setInstanceManager(im);
        // Runs after setInstanceManager, so setUsers already knows whether to route the new empty
        // map through the manager.
        this.setUsers(new HashMap < String, IMathHubUser > ());
    }
    
    boolean bindMonitored;
    
    /**
     * Wraps doBind: with monitoring on, onEntry and onExit bracket the call, and any throwable is
     * reported through onError and then rethrown unchanged.
     */
    void bind(final info.obsanix.sally4.mhw.base.IMathHubUser user) {
        if (! this.bindMonitored) { this.doBind(user); }
         else {
            try {
                this.instanceManager.onEntry(this, "bind$info_obsanix_sally4_mhw_base_IMathHubUser", new Object[]{user});
                this.doBind(user);
                this.instanceManager.onExit(this, "bind$info_obsanix_sally4_mhw_base_IMathHubUser", null);
            } catch (java.lang.Throwable throwable) {
                this.instanceManager.onError(this, "bind$info_obsanix_sally4_mhw_base_IMathHubUser", throwable);
                throw throwable;
            }
        }
    }
    
    
    /**
     * Aggregate, optional binding: each arriving user is stored under its user id, replacing any
     * user already stored under the same id.
     */
    @Bind(aggregate = true, optional = true)
    private void doBind(final IMathHubUser user) {
        (getUsers()).put(user.getUserId(), user);
    }
    
    boolean unbindMonitored;
    
    void unbind(final info.obsanix.sally4.mhw.base.IMathHubUser user) {
        if (! this.unbindMonitored) { this.doUnbind(user); }
         else {
            try {
                this.instanceManager.onEntry(this, "unbind$info_obsanix_sally4_mhw_base_IMathHubUser", new Object[]{user});
                this.doUnbind(user);
                this.instanceManager.onExit(this, "unbind$info_obsanix_sally4_mhw_base_IMathHubUser", null);
            } catch (java.lang.Throwable throwable) {
                this.instanceManager.onError(this, "unbind$info_obsanix_sally4_mhw_base_IMathHubUser", throwable);
                throw throwable;
            }
        }
    }
    
    
    /**
     * Removes whatever entry sits under this user's id; an id that is not in the map leaves the
     * map unchanged.
     */
    @Unbind(aggregate = true, optional = true)
    private void doUnbind(final IMathHubUser user) {
        (getUsers()).remove(user.getUserId());
    }
    
    boolean getUserMonitored;
    
    /**
     * Follows the same pattern as bind, except that the result of doGetUser is passed to onExit
     * before it is returned.
     */
    public info.obsanix.sally4.mhw.base.IMathHubUser getUser(final java.lang.String sessionid) {
        if (! this.getUserMonitored) { return this.doGetUser(sessionid); }
        try {
            this.instanceManager.onEntry(this, "getUser$java_lang_String", new Object[]{sessionid});
            IMathHubUser result = this.doGetUser(sessionid);
            this.instanceManager.onExit(this, "getUser$java_lang_String", result);
            return result;
        } catch (java.lang.Throwable throwable) {
            this.instanceManager.onError(this, "getUser$java_lang_String", throwable);
            throw throwable;
        }
    }
    
    
    private IMathHubUser doGetUser(final String sessionid) {
        // Returns null when no user is stored under the given key.
        return (IMathHubUser) (getUsers()).get(sessionid);
    }
    
    private void setInstanceManager(final InstanceManager instanceManager) {
        // A null manager leaves every interception flag false and the manager field unset.
        if (instanceManager == null) { return; }
        this.instanceManager = instanceManager;
        // Flags are computed only here, so the registered sets are read just once and later
        // changes to them have no effect.
        final Set registredFields = instanceManager.getRegistredFields();
        if ((registredFields != null) && (registredFields.contains("users"))) { this.usersIntercepted = true; }
        final Set registredMethods = instanceManager.getRegistredMethods();
        if (registredMethods != null) {
            // Each flag is set only if the set contains exactly this name: the method name, a
            // dollar sign, then the parameter type with dots replaced by underscores.
            if (registredMethods.contains("bind$info_obsanix_sally4_mhw_base_IMathHubUser")) { this.bindMonitored = true; }
            if (registredMethods.contains("unbind$info_obsanix_sally4_mhw_base_IMathHubUser")) { this.unbindMonitored = true; }
            if (registredMethods.contains("getUser$java_lang_String")) { this.getUserMonitored = true; }
        }
    }
    
    /**
     * Returns the InstanceManager itself, which is null when the object was constructed without
     * one.
     */
    public ComponentInstance getComponentInstance() {
        return this.instanceManager;
    }

}
