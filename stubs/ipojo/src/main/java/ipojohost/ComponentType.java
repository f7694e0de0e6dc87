/*
 * A plain stand-in for Felix + iPOJO + Config Admin, nothing more.
 * This file: reads the iPOJO annotations of @Component classes from class files with ASM.
 */
package ipojohost;

import java.io.*;
import java.lang.reflect.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;

import org.apache.felix.ipojo.Pojo;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/** One component type: the class and what its annotations say. */
final class ComponentType {
    private static final String ANN = "Lorg/apache/felix/ipojo/annotations/";

    /** A requirement: a @Requires field and/or @Bind/@Unbind methods sharing one id. */
    static final class ReqDef {
        String id, filter;
        Class<?> spec;
        boolean aggregate, optional;
        Field field;
        final List<Method> bind = new ArrayList<>(), unbind = new ArrayList<>();
    }

    /** A @Property or @ServiceProperty field. */
    record PropDef(String name, Field field, String value, boolean mandatory) {}

    final Class<?> cls;
    final String name, pid, instantiate;
    final boolean publicFactory;
    final Constructor<?> ctor;
    final List<Class<?>> provides = new ArrayList<>();
    final List<ReqDef> reqs;
    final List<PropDef> props = new ArrayList<>(), svcProps = new ArrayList<>();
    final List<Method> validate = new ArrayList<>(), invalidate = new ArrayList<>();
    Field controller;

    /** Raw annotation data of a class, as ASM reads it. */
    static final class Raw {
        String name, desc;
        int access;
        final Map<String, Map<String, Object>> anns = new HashMap<>();
        final List<Raw> fields = new ArrayList<>(), methods = new ArrayList<>();
        Raw(String name, String desc, List<Raw> into) {
            this.name = name;
            this.desc = desc;
            if (into != null) into.add(this);
        }
    }

    /** All concrete @Component classes under dir. */
    static List<Raw> scan(File dir) throws IOException {
        List<Raw> out = new ArrayList<>();
        List<Path> files;
        try (Stream<Path> s = Files.walk(dir.toPath())) {
            files = s.filter(p -> p.toString().endsWith(".class")).sorted().toList();
        }
        for (Path p : files) {
            Raw r = new Raw(null, null, null);
            new ClassReader(Files.readAllBytes(p)).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override public void visit(int v, int access, String name, String sig, String sup, String[] itfs) {
                    r.name = name.replace('/', '.');
                    r.access = access;
                }
                @Override public AnnotationVisitor visitAnnotation(String d, boolean visible) {
                    return annotation(r.anns, d);
                }
                @Override public FieldVisitor visitField(int a, String n, String d, String sig, Object v) {
                    Raw f = new Raw(n, d, r.fields);
                    return new FieldVisitor(Opcodes.ASM9) {
                        @Override public AnnotationVisitor visitAnnotation(String d2, boolean visible) {
                            return annotation(f.anns, d2);
                        }
                    };
                }
                @Override public MethodVisitor visitMethod(int a, String n, String d, String sig, String[] ex) {
                    Raw m = new Raw(n, d, r.methods);
                    return new MethodVisitor(Opcodes.ASM9) {
                        @Override public AnnotationVisitor visitAnnotation(String d2, boolean visible) {
                            return annotation(m.anns, d2);
                        }
                    };
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            int skip = Opcodes.ACC_ABSTRACT | Opcodes.ACC_INTERFACE | Opcodes.ACC_ANNOTATION;
            if (r.anns.containsKey("Component") && (r.access & skip) == 0) out.add(r);
        }
        return out;
    }

    private static AnnotationVisitor annotation(Map<String, Map<String, Object>> into, String desc) {
        // Only annotations from the org.apache.felix.ipojo.annotations package are recorded here,
        // and no metadata.xml is read, whereas iPOJO also takes component and instance
        // declarations from metadata.xml.
        if (!desc.startsWith(ANN)) return null;
        Map<String, Object> values = new HashMap<>();
        into.put(desc.substring(ANN.length(), desc.length() - 1), values);
        return new AnnotationVisitor(Opcodes.ASM9) {
            @Override public void visit(String n, Object v) { values.put(n, v); }
            @Override public void visitEnum(String n, String d, String v) { values.put(n, v); }
            @Override public AnnotationVisitor visitArray(String n) {
                List<Object> list = new ArrayList<>();
                values.put(n, list);
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override public void visit(String x, Object v) { list.add(v); }
                    @Override public void visitEnum(String x, String d, String v) { list.add(v); }
                };
            }
        };
    }

    ComponentType(Raw r, ClassLoader cl) throws Exception {
        cls = Class.forName(r.name, false, cl);
        Map<String, Object> c = r.anns.get("Component");
        name = str(c, "name", r.name);
        pid = str(c, "managedservice", null);
        publicFactory = bool(c, "publicFactory", true) && bool(c, "public_factory", true);
        Map<String, Object> inst = r.anns.get("Instantiate");
        instantiate = inst == null ? null : str(inst, "name", r.name + "-0");
        // without a public no-argument constructor, instances are refused with an error
        ctor = Arrays.stream(cls.getConstructors()).filter(k -> k.getParameterCount() == 0).findFirst().orElse(null);

        Map<String, Object> prov = r.anns.get("Provides");
        if (prov != null) {
            List<?> specs = (List<?>) prov.get("specifications");
            if (specs != null && !specs.isEmpty()) {
                for (Object t : specs) provides.add(load((Type) t, cl));
            } else {
                Set<Class<?>> all = new LinkedHashSet<>();
                for (Class<?> x = cls; x != null; x = x.getSuperclass()) {
                    for (Class<?> i : x.getInterfaces()) interfaces(i, all);
                }
                provides.addAll(all);
            }
        }

        Map<String, ReqDef> byId = new LinkedHashMap<>();
        for (Raw f : r.fields) {
            if (f.anns.isEmpty()) continue;
            Field field = cls.getDeclaredField(f.name);
            field.setAccessible(true);
            Map<String, Object> a;
            if ((a = f.anns.get("Requires")) != null) {
                String id = str(a, "id", f.name);
                ReqDef d = byId.computeIfAbsent(id, x -> new ReqDef());
                d.id = id;
                d.field = field;
                d.aggregate = field.getType().isArray();
                d.spec = a.containsKey("specification") ? load((Type) a.get("specification"), cl)
                        : d.aggregate ? field.getType().getComponentType() : field.getType();
                d.optional = bool(a, "optional", false);
                d.filter = str(a, "filter", d.filter);
            }
            if ((a = f.anns.get("Property")) != null) {
                props.add(new PropDef(str(a, "name", f.name), field, str(a, "value", null), bool(a, "mandatory", false)));
            }
            if ((a = f.anns.get("ServiceProperty")) != null) {
                svcProps.add(new PropDef(str(a, "name", f.name), field, str(a, "value", null), false));
            }
            if (f.anns.containsKey("Controller")) controller = field;
        }
        for (Raw m : r.methods) {
            if (m.anns.isEmpty()) continue;
            Method method = null;
            for (Method x : cls.getDeclaredMethods()) {
                if (x.getName().equals(m.name) && Type.getMethodDescriptor(x).equals(m.desc)) method = x;
            }
            if (method == null) continue;
            method.setAccessible(true);
            // Methods are scanned only for Validate, Invalidate, Bind and Unbind, so @Property or
            // @ServiceProperty on a setter method is ignored in this stub, whereas iPOJO injects
            // properties through such methods too.
            if (m.anns.containsKey("Validate")) validate.add(method);
            if (m.anns.containsKey("Invalidate")) invalidate.add(method);
            for (String kind : new String[] {"Bind", "Unbind"}) {
                Map<String, Object> a = m.anns.get(kind);
                if (a == null || method.getParameterCount() == 0) continue;
                String id = str(a, "id", derivedId(m.name, kind.toLowerCase()));
                ReqDef d = byId.get(id);
                if (d == null) {
                    d = new ReqDef();
                    d.id = id;
                    d.spec = a.containsKey("specification") ? load((Type) a.get("specification"), cl)
                            : method.getParameterTypes()[0];
                    d.aggregate = bool(a, "aggregate", false);
                    d.optional = bool(a, "optional", false);
                    byId.put(id, d);
                }
                d.filter = d.filter != null ? d.filter : str(a, "filter", null);
                (kind.equals("Bind") ? d.bind : d.unbind).add(method);
            }
        }
        reqs = new ArrayList<>(byId.values());
    }

    /** bindFoo / unbindFoo give "Foo"; any other name is its own id (a "__M_" prefix is dropped). */
    static String derivedId(String method, String prefix) {
        String n = method.startsWith("__M_") ? method.substring(4) : method;
        return n.startsWith(prefix) ? n.substring(prefix.length()) : n;
    }

    private static void interfaces(Class<?> i, Set<Class<?>> out) {
        if (i != Pojo.class && out.add(i)) {
            for (Class<?> s : i.getInterfaces()) interfaces(s, out);
        }
    }

    private static Class<?> load(Type t, ClassLoader cl) throws ClassNotFoundException {
        return Class.forName(t.getClassName(), false, cl);
    }

    private static String str(Map<String, Object> a, String key, String def) {
        Object v = a.get(key);
        return v == null || v.toString().isEmpty() ? def : v.toString();
    }

    private static boolean bool(Map<String, Object> a, String key, boolean def) {
        Object v = a.get(key);
        return v == null ? def : (Boolean) v;
    }
}
