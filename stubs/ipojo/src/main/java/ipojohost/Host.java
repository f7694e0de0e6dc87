/*
 * A plain stand-in for Felix + iPOJO + Config Admin, nothing more.
 * This file: the host (service registry, factories, config files, embedded ActiveMQ broker) and
 * its small public API for tests.
 */
package ipojohost;

import java.io.*;
import java.lang.reflect.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.locks.*;
import java.util.function.*;
import java.util.stream.*;

import org.apache.activemq.broker.BrokerService;
import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.ConfigurationException;
import org.apache.felix.ipojo.Factory;
import org.apache.felix.ipojo.InstanceStateListener;
import org.apache.felix.ipojo.UnacceptableConfiguration;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Host {
    static final Logger log = LoggerFactory.getLogger("ipojohost");
    public static final String BROKER_URL = "tcp://localhost:61616";

    /** A registered service; unregister() removes it and updates the instances that used it. */
    public final class Registration {
        final String[] specs;
        final Object service;
        final Hashtable<String, Object> props;
        volatile boolean active = true;

        Registration(String[] specs, Object service, Hashtable<String, Object> props) {
            this.specs = specs;
            this.service = service;
            this.props = props;
        }

        public void unregister() {
            locked(() -> {
                // A second unregister call does nothing here, whereas an OSGi ServiceRegistration
                // throws IllegalStateException once it has been unregistered.
                if (active) {
                    active = false;
                    regs.remove(this);
                    updateAll();
                }
                return null;
            });
        }
    }

    /** Proxy handler body: method name and arguments in, result out. */
    interface Calls {
        Object call(String method, Object[] args) throws Exception;
    }

    /** One lock around the registry and all instance state; component code runs while it is held. */
    final ReentrantLock lock = new ReentrantLock();
    private final List<Registration> regs = new ArrayList<>();
    private final Map<String, Instance> instances = new LinkedHashMap<>();
    private final Map<ComponentType, Integer> counters = new HashMap<>();
    private final File etcDir;
    private final BundleContext context;
    private long nextServiceId = 1;
    private BrokerService broker;
    private ScheduledExecutorService poller;

    private Host(File etcDir) {
        this.etcDir = etcDir;
        BundleContext[] ctx = new BundleContext[1];
        // Only getVersion, getSymbolicName, getBundleContext and getState answer, with fixed
        // values; every other Bundle method returns null, or zero or false for primitive results,
        // where OSGi would, for example, load classes or read headers.
        Bundle bundle = proxy(Bundle.class, "bundle ipojohost", (m, a) -> m.equals("getVersion") ? new Version(1, 0, 0)
                : m.equals("getSymbolicName") ? "ipojohost" : m.equals("getBundleContext") ? ctx[0]
                : m.equals("getState") ? Bundle.ACTIVE : null);
        // Only getBundle and getProperty work, the latter reading Java system properties;
        // registerService, getServiceReference and the rest return null and neither add to nor
        // search regs, unlike an OSGi BundleContext.
        ctx[0] = proxy(BundleContext.class, "bundle context ipojohost", (m, a) -> m.equals("getBundle") ? bundle
                : m.equals("getProperty") ? System.getProperty((String) a[0]) : null);
        context = ctx[0];
    }

    /** Arguments: classes directory (default target/classes), etc directory (default etc). Runs until killed. */
    public static void main(String[] args) throws InterruptedException {
        Host host = start(new File(args.length > 0 ? args[0] : "target/classes"), new File(args.length > 1 ? args[1] : "etc"));
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop, "ipojohost-shutdown"));
        new CountDownLatch(1).await();
    }

    /** Reads the @Component classes under classesDir, starts the broker, registers a factory per class, makes the @Instantiate instances. */
    public static Host start(File classesDir, File etcDir) {
        Host h = new Host(etcDir);
        List<ComponentType> types = new ArrayList<>();
        try {
            ClassLoader cl = new URLClassLoader(new URL[] {classesDir.toURI().toURL()}, Host.class.getClassLoader());
            for (ComponentType.Raw r : ComponentType.scan(classesDir)) {
                try {
                    types.add(new ComponentType(r, cl));
                } catch (Throwable e) {
                    log.error("Component class {} cannot be loaded", r.name, e);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        h.startBroker();
        h.locked(() -> {
            for (ComponentType t : types) {
                if (!t.publicFactory) continue;
                Hashtable<String, Object> p = new Hashtable<>(Map.of("factory.name", t.name, "component.class", t.cls.getName()));
                h.register(new String[] {Factory.class.getName()}, h.factory(t), p);
            }
            for (ComponentType t : types) {
                if (t.instantiate == null) continue;
                try {
                    h.create(t, new Hashtable<>(Map.of("instance.name", t.instantiate)));
                } catch (Exception | LinkageError e) {
                    log.error("Instance {} cannot be created", t.instantiate, e);
                }
            }
            return null;
        });
        h.poller = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ipojohost-controller");
            t.setDaemon(true);
            return t;
        });
        h.poller.scheduleWithFixedDelay(h::pollControllers, 200, 200, TimeUnit.MILLISECONDS);
        log.info("Host started: {} component types, {} instances", types.size(), h.instances.size());
        return h;
    }

    /** Disposes every instance (newest first), drops all services and stops the broker. */
    public void stop() {
        if (poller != null) poller.shutdownNow();
        locked(() -> {
            List<Instance> all = new ArrayList<>(instances.values());
            for (int i = all.size() - 1; i >= 0; i--) {
                try {
                    all.get(i).dispose();
                } catch (RuntimeException e) {
                    log.error("Instance {} cannot be disposed", all.get(i).name, e);
                }
            }
            new ArrayList<>(regs).forEach(Registration::unregister);
            return null;
        });
        if (broker == null) return;
        try {
            broker.stop();
            broker.waitUntilStopped();
            try (Stream<Path> s = Files.walk(broker.getDataDirectoryFile().toPath())) {
                s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        } catch (Exception e) {
            log.error("Broker did not stop cleanly", e);
        }
        broker = null;
    }

    /** First service of that specification matching the filter (null: any), or null. */
    public <T> T getService(Class<T> spec, String filter) {
        List<T> all = getServices(spec, filter);
        return all.isEmpty() ? null : all.get(0);
    }

    /** All services of that specification matching the filter (null: any), in registration order. */
    public <T> List<T> getServices(Class<T> spec, String filter) {
        Filter f = filter(filter);
        return locked(() -> matching(spec.getName(), f).stream().map(r -> spec.cast(r.service)).toList());
    }

    /** Polls for a matching service; null when none came within the timeout. */
    public <T> T waitForService(Class<T> spec, String filter, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        for (T s = getService(spec, filter);; s = getService(spec, filter)) {
            if (s != null || System.currentTimeMillis() >= end) return s;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    /** Registers any object as a service under the given specification names. */
    public Registration registerService(String[] specs, Object service, Dictionary<String, ?> props) {
        Hashtable<String, Object> p = new Hashtable<>();
        for (Enumeration<String> e = props == null ? null : props.keys(); e != null && e.hasMoreElements();) {
            String k = e.nextElement();
            p.put(k, props.get(k));
        }
        return locked(() -> register(specs, service, p));
    }

    <T> T locked(Supplier<T> body) {
        lock.lock();
        try {
            return body.get();
        } finally {
            lock.unlock();
        }
    }

    Registration register(String[] specs, Object service, Hashtable<String, Object> props) {
        // Keys that differ only in case are accepted here and just make the service unmatchable by
        // any filter, whereas OSGi refuses such properties with an IllegalArgumentException at
        // registration.
        props.put("objectClass", specs.clone());
        props.put("service.id", nextServiceId++);
        Registration r = new Registration(specs.clone(), service, props);
        regs.add(r);
        updateAll();
        return r;
    }

    private void updateAll() {
        for (Instance i : new ArrayList<>(instances.values())) i.update();
    }

    List<Registration> matching(String spec, Filter filter) {
        List<Registration> out = new ArrayList<>();
        for (Registration r : regs) {
            if (matches(spec, filter, r)) out.add(r);
        }
        return out;
    }

    /** Filter.match(Dictionary) compares keys case-insensitively. */
    static boolean matches(String spec, Filter filter, Registration r) {
        try {
            return Arrays.asList(r.specs).contains(spec) && (filter == null || filter.match(r.props));
        } catch (IllegalArgumentException e) { // keys that differ only in case
            return false;
        }
    }

    static Filter filter(String s) {
        try {
            return s == null ? null : FrameworkUtil.createFilter(s);
        } catch (InvalidSyntaxException e) {
            throw new IllegalArgumentException("Bad filter " + s, e);
        }
    }

    /** A @Controller field set to false makes its instance invalid within about 200 ms. */
    private void pollControllers() {
        try {
            locked(() -> {
                for (Instance i : new ArrayList<>(instances.values())) {
                    if (i.type.controller != null) i.update();
                }
                return null;
            });
        } catch (Throwable e) {
            log.error("Controller poll failed", e);
        }
    }

    void forget(Instance i) {
        instances.remove(i.name, i);
    }

    private Factory factory(ComponentType t) {
        // isAcceptable is true for any configuration and getState always VALID here, whereas an
        // iPOJO factory checks the configuration and turns invalid when its own requirements are
        // missing; reconfigure and the factory state listener methods fall to the default case and
        // return null without effect.
        return proxy(Factory.class, "factory " + t.name, (m, a) -> switch (m) {
            case "createComponentInstance" -> create(t, (Dictionary<?, ?>) a[0]);
            case "getName" -> t.name;
            case "getClassName" -> t.cls.getName();
            case "getBundleContext" -> context;
            case "getVersion" -> "1.0.0";
            case "getState" -> Factory.VALID;
            case "isAcceptable" -> true;
            case "getInstances", "getInstancesNames" -> locked(() -> instances.values().stream()
                    .filter(i -> i.type == t).map(i -> m.equals("getInstances") ? i.handle : i.name).toList());
            default -> null;
        });
    }

    /** The ComponentInstance methods. */
    Object call(Instance i, String m, Object[] a) {
        return locked(() -> {
            // reconfigure falls to the default case and is ignored here, whereas iPOJO passes the
            // new properties to the running instance; getFactory and getInstanceDescription
            // likewise return null.
            switch (m) {
                case "dispose" -> i.dispose();
                case "stop" -> i.stop("stopped");
                case "start" -> i.start();
                case "addInstanceStateListener" -> i.listeners.add((InstanceStateListener) a[0]);
                case "removeInstanceStateListener" -> i.listeners.remove(a[0]);
                case "getInstanceName" -> { return i.name; }
                case "getState" -> { return i.state; }
                case "isStarted" -> { return i.state > ComponentInstance.STOPPED; }
                case "getContext" -> { return context; }
                default -> { }
            }
            return null;
        });
    }

    /**
     * Makes an instance: instance.name (else factory name + counter), requires.filters (requirement
     * id to LDAP filter), every other key an instance property; for managedservice=PID the keys of
     * etc/PID.cfg override them.
     */
    ComponentInstance create(ComponentType t, Dictionary<?, ?> cfg) throws UnacceptableConfiguration, ConfigurationException {
        lock.lock();
        try {
            Hashtable<String, Object> p = new Hashtable<>();
            Map<String, String> filters = new HashMap<>();
            for (Enumeration<?> e = cfg == null ? null : cfg.keys(); e != null && e.hasMoreElements();) {
                Object k = e.nextElement(), v = cfg.get(k);
                if (!"requires.filters".equals(k)) {
                    p.put(k.toString(), v);
                } else if (v instanceof Map<?, ?> map) {
                    map.forEach((id, f) -> filters.put(id.toString(), f.toString()));
                } else if (v instanceof Dictionary<?, ?> d) {
                    for (Enumeration<?> ids = d.keys(); ids.hasMoreElements();) {
                        Object id = ids.nextElement();
                        filters.put(id.toString(), d.get(id).toString());
                    }
                }
            }
            String name = p.containsKey("instance.name") ? p.get("instance.name").toString()
                    : t.name + "-" + counters.merge(t, 1, Integer::sum);
            if (instances.containsKey(name)) throw new UnacceptableConfiguration("Instance name already used: " + name);
            if (t.ctor == null) {
                log.error("Instance {} not created: {} has no public no-argument constructor", name, t.cls.getName());
                throw new ConfigurationException("No public no-argument constructor in " + t.cls.getName());
            }
            // The file is read once, when the instance is created, so later edits have no effect,
            // whereas under Config Admin a managed service receives each configuration update
            // while it runs.
            if (t.pid != null) managedConfig(t.pid).forEach((k, v) -> p.put(k.toString(), v));
            p.put("instance.name", name);
            p.put("factory.name", t.name);

            List<Instance.Req> reqs = new ArrayList<>();
            for (ComponentType.ReqDef d : t.reqs) {
                String f = filters.getOrDefault(d.id, d.filter);
                try {
                    reqs.add(new Instance.Req(d, f == null ? null : FrameworkUtil.createFilter(f)));
                } catch (InvalidSyntaxException e) {
                    throw new ConfigurationException("Instance " + name + ": bad filter " + f + " for " + d.id, e);
                }
            }
            Object pojo;
            try {
                pojo = t.ctor.newInstance();
            } catch (Exception | LinkageError e) {
                Throwable c = e instanceof InvocationTargetException ? e.getCause() : e;
                log.error("Instance {} not created: constructor of {} threw", name, t.cls.getName(), c);
                throw new ConfigurationException("Constructor of " + t.cls.getName() + " threw", c);
            }
            for (ComponentType.PropDef d : t.props) {
                Object v = p.containsKey(d.name()) ? p.get(d.name()) : d.value();
                if (v == null && d.mandatory()) throw new UnacceptableConfiguration("Instance " + name + ": property " + d.name() + " is missing");
                if (v != null) setField(d.field(), pojo, v, name);
            }
            for (ComponentType.PropDef d : t.svcProps) {
                if (p.containsKey(d.name())) setField(d.field(), pojo, p.get(d.name()), name);
            }
            Instance i = new Instance(this, t, name, pojo, p, reqs);
            instances.put(name, i);
            log.info("Instance {} created (factory {})", name, t.name);
            i.update();
            String why = i.state == ComponentInstance.INVALID ? i.missing() : null;
            if (why != null) log.info("Instance {} is not valid yet: {}", name, why);
            return i.handle;
        } finally {
            lock.unlock();
        }
    }

    private Properties managedConfig(String pid) {
        Properties cfg = new Properties();
        File f = new File(etcDir, pid + ".cfg");
        if (!f.isFile()) {
            log.warn("No configuration file {}", f);
            return cfg;
        }
        try (InputStream in = Files.newInputStream(f.toPath())) {
            cfg.load(in);
        } catch (IOException e) {
            log.error("Cannot read {}", f, e);
        }
        return cfg;
    }

    static Object get(Field f, Object pojo) {
        try {
            return f.get(pojo);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setField(Field f, Object pojo, Object v, String instance) {
        try {
            Object c = convert(v, f.getType());
            if (c != null) f.set(pojo, c);
            else log.error("Instance {}: value {} does not fit field {}", instance, v, f.getName());
        } catch (RuntimeException | IllegalAccessException e) {
            log.error("Instance {}: cannot set field {} to {}", instance, f.getName(), v, e);
        }
    }

    /** Values as they are if assignable, else from their text: String, String[] (comma-separated), int, long, boolean, double. */
    static Object convert(Object v, Class<?> t) {
        Class<?> boxed = t == int.class ? Integer.class : t == long.class ? Long.class : t == boolean.class ? Boolean.class
                : t == double.class ? Double.class : t;
        if (boxed.isInstance(v)) return v;
        List<String> items = v instanceof Collection<?> c ? c.stream().map(String::valueOf).toList()
                : v.getClass().isArray() ? Stream.iterate(0, i -> i + 1).limit(Array.getLength(v)).map(i -> String.valueOf(Array.get(v, i))).toList()
                : Arrays.asList(v.toString().split(","));
        if (t == String[].class) return items.stream().map(String::trim).toArray(String[]::new);
        String s = String.join(",", items).trim();
        if (boxed == String.class) return s;
        if (boxed == Integer.class) return Integer.valueOf(s);
        if (boxed == Long.class) return Long.valueOf(s);
        if (boxed == Boolean.class) return Boolean.valueOf(s);
        if (boxed == Double.class) return Double.valueOf(s);
        return null;
    }

    private void startBroker() {
        try {
            broker = new BrokerService();
            broker.setBrokerName("localhost");
            broker.setPersistent(false);
            broker.setUseJmx(false);
            broker.setUseShutdownHook(false);
            broker.setDataDirectoryFile(Files.createTempDirectory("ipojohost-broker").toFile());
            broker.addConnector(BROKER_URL);
            broker.addConnector("stomp://localhost:61613"); // the LaTeXML workers (stubs/lmh) speak STOMP
            broker.addConnector("ws://localhost:61614"); // webConnectURL: the pages speak STOMP over WebSocket
            broker.start();
            broker.waitUntilStarted();
            log.info("ActiveMQ broker started at {}", BROKER_URL);
        } catch (Exception e) {
            log.error("ActiveMQ broker did not start at {}", BROKER_URL, e);
            broker = null;
        }
    }

    /** A proxy for a big interface: equals/hashCode/toString by identity, other methods through calls. */
    static <T> T proxy(Class<T> type, String label, Calls calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            int n = m.getParameterCount();
            if (m.getName().equals("equals") && n == 1) return p == a[0];
            if (m.getName().equals("hashCode") && n == 0) return System.identityHashCode(p);
            if (m.getName().equals("toString") && n == 0) return label;
            Object r = calls.call(m.getName(), a == null ? new Object[0] : a);
            Class<?> rt = m.getReturnType();
            return r == null && rt.isPrimitive() && rt != void.class ? Array.get(Array.newInstance(rt, 1), 0) : r;
        }));
    }
}
