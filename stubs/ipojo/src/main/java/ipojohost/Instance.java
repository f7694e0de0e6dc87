/*
 * A plain stand-in for Felix + iPOJO + Config Admin, nothing more.
 * This file: one component instance, its requirements and its life cycle. Every method here runs
 * with the host's lock held.
 */
package ipojohost;

import static org.apache.felix.ipojo.ComponentInstance.DISPOSED;
import static org.apache.felix.ipojo.ComponentInstance.INVALID;
import static org.apache.felix.ipojo.ComponentInstance.STOPPED;
import static org.apache.felix.ipojo.ComponentInstance.VALID;

import java.lang.reflect.*;
import java.util.*;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceStateListener;
import org.osgi.framework.Filter;

final class Instance {
    /** A requirement of this instance: its definition, its filter and the services bound to it. */
    static final class Req {
        final ComponentType.ReqDef def;
        final Filter filter;
        final List<Host.Registration> bound = new ArrayList<>();
        Req(ComponentType.ReqDef def, Filter filter) {
            this.def = def;
            this.filter = filter;
        }

        @Override public String toString() {
            return "requirement '" + def.id + "' (" + def.spec.getName() + (filter == null ? "" : " " + filter) + ")";
        }
    }

    final Host host;
    final ComponentType type;
    final String name;
    final Object pojo;
    final Hashtable<String, Object> props;
    final List<Req> reqs;
    final List<InstanceStateListener> listeners = new ArrayList<>();
    final ComponentInstance handle;
    volatile int state = INVALID;
    private boolean failed, busy, again;
    private Host.Registration registration;

    Instance(Host host, ComponentType type, String name, Object pojo, Hashtable<String, Object> props, List<Req> reqs) {
        this.host = host;
        this.type = type;
        this.name = name;
        this.pojo = pojo;
        this.props = props;
        this.reqs = reqs;
        this.handle = Host.proxy(ComponentInstance.class, "instance " + name, (m, a) -> host.call(this, m, a));
    }

    /** Brings bindings and state in line with the registry; re-entrant calls are folded into one loop. */
    void update() {
        if (busy) {
            again = true;
            return;
        }
        busy = true;
        try {
            do {
                again = false;
                step();
            } while (again);
        } finally {
            busy = false;
        }
    }

    private void step() {
        if (state == DISPOSED || state == STOPPED) return;
        String missing = missing();
        if (state == VALID && missing != null) invalidate(missing);
        for (Req r : reqs) departures(r);
        if (state == VALID) {
            for (Req r : reqs) arrivals(r);
        } else if (missing == null && !failed) {
            validate();
        } else if (missing != null) {
            failed = false; // a failed @Validate is retried once the instance was unsatisfied
        }
    }

    /** Why the instance cannot be valid, or null. */
    String missing() {
        for (Req r : reqs) {
            if (!r.def.optional && host.matching(r.def.spec.getName(), r.filter).isEmpty()) return r + " is missing";
        }
        boolean on = type.controller == null || (Boolean) Host.get(type.controller, pojo);
        return on ? null : "controller field " + type.controller.getName() + " is false";
    }

    private void departures(Req r) {
        for (Host.Registration b : new ArrayList<>(r.bound)) {
            if (b.active && Host.matches(r.def.spec.getName(), r.filter, b)) continue;
            r.bound.remove(b);
            for (Method m : r.def.unbind) call(m, b);
            inject(r);
        }
    }

    private void arrivals(Req r) {
        for (Host.Registration b : host.matching(r.def.spec.getName(), r.filter)) {
            if (!r.def.aggregate && !r.bound.isEmpty()) return;
            if (!b.active || r.bound.contains(b)) continue;
            r.bound.add(b);
            inject(r);
            for (Method m : r.def.bind) call(m, b);
        }
    }

    private void inject(Req r) {
        if (r.def.field == null) return;
        Class<?> t = r.def.field.getType();
        Object v = t.isArray() ? Array.newInstance(t.getComponentType(), r.bound.size()) : r.bound.isEmpty() ? null : r.bound.get(0).service;
        for (int i = 0; t.isArray() && i < r.bound.size(); i++) Array.set(v, i, r.bound.get(i).service);
        try {
            r.def.field.set(pojo, v);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Host.log.error("Instance {}: cannot set field {}", name, r.def.field.getName(), e);
        }
    }

    private void call(Method m, Host.Registration b) {
        Object[] args = m.getParameterCount() == 1 ? new Object[] {b.service}
                : m.getParameterCount() == 2 && m.getParameterTypes()[1].isInstance(b.props) ? new Object[] {b.service, b.props}
                : null;
        if (args == null) {
            Host.log.error("Instance {}: cannot call {} (unsupported parameters)", name, m.getName());
            return;
        }
        try {
            m.invoke(pojo, args);
        } catch (InvocationTargetException e) {
            Host.log.error("Instance {}: {} threw", name, m.getName(), e.getCause());
        } catch (Exception e) {
            Host.log.error("Instance {}: cannot call {}", name, m.getName(), e);
        }
    }

    private void validate() {
        for (Req r : reqs) arrivals(r);
        if (state != INVALID || missing() != null) return; // a callback changed things
        try {
            for (Method m : type.validate) m.invoke(pojo);
        } catch (Exception e) {
            failed = true;
            Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
            Host.log.error("Instance {} stays invalid: @Validate threw {}", name, t, t);
            return;
        }
        setState(VALID);
        Host.log.info("Instance {} is valid", name);
        if (!type.provides.isEmpty()) {
            Hashtable<String, Object> p = new Hashtable<>(props);
            for (ComponentType.PropDef d : type.svcProps) {
                Object v = Host.get(d.field(), pojo);
                if (v != null || (v = d.value()) != null) p.put(d.name(), v);
            }
            String[] specs = type.provides.stream().map(Class::getName).toArray(String[]::new);
            registration = host.register(specs, pojo, p);
        }
    }

    private void invalidate(String why) {
        Host.log.info("Instance {} is invalid: {}", name, why);
        setState(INVALID);
        if (registration != null) {
            Host.Registration r = registration;
            registration = null;
            r.unregister();
        }
        for (Method m : type.invalidate) {
            try {
                m.invoke(pojo);
            } catch (Exception e) {
                Host.log.error("Instance {}: @Invalidate threw", name, e instanceof InvocationTargetException ? e.getCause() : e);
            }
        }
    }

    void stop(String why) {
        if (state == DISPOSED || state == STOPPED) return;
        boolean wasBusy = busy;
        busy = true; // no revalidation while stopping
        try {
            if (state == VALID) invalidate(why);
            for (Req r : reqs) {
                for (Host.Registration b : new ArrayList<>(r.bound)) {
                    r.bound.remove(b);
                    for (Method m : r.def.unbind) call(m, b);
                }
                inject(r);
            }
            failed = false;
            setState(STOPPED);
        } finally {
            busy = wasBusy;
        }
    }

    void start() {
        if (state != STOPPED) return;
        setState(INVALID);
        update();
    }

    void dispose() {
        if (state == DISPOSED) return;
        stop("disposed");
        setState(DISPOSED);
        Host.log.info("Instance {} disposed", name);
        host.forget(this);
    }

    private void setState(int s) {
        state = s;
        for (InstanceStateListener l : new ArrayList<>(listeners)) {
            try {
                l.stateChanged(handle, s);
            } catch (RuntimeException e) {
                Host.log.error("Instance {}: state listener threw", name, e);
            }
        }
    }
}
