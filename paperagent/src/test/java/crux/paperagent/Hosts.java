package crux.paperagent;

import crux.paperagent.asm.ClassReader;
import crux.paperagent.asm.ClassVisitor;
import crux.paperagent.asm.ClassWriter;
import crux.paperagent.asm.Opcodes;
import crux.paperagent.asm.Type;
import crux.paperagent.asm.commons.ClassRemapper;
import crux.paperagent.asm.commons.Remapper;
import crux.paperagent.bridge.Bridge;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.instrument.ClassFileTransformer;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.zip.GZIPOutputStream;

/**
 * Host classes for the transformer tests: a test's nested placeholder classes are renamed to the
 * names the transformers target (classes, and methods given as "Name.method"), passed through a
 * transformer, and defined in this loader, whose parent (the test's loader) supplies Bridge.
 * Also records calls made through Bridge handles bound by {@link #bind}.
 */
final class Hosts extends ClassLoader {
    private final Map<String, String> names = new HashMap<>();
    private final Map<String, String> sources = new HashMap<>(); // target -> placeholder
    private final BiFunction<String, byte[], byte[]> tf;

    Hosts(Class<?> test, BiFunction<String, byte[], byte[]> tf, String... pairs) {
        super(test.getClassLoader());
        this.tf = tf;
        for (int i = 0; i < pairs.length; i += 2) {
            String k = Type.getInternalName(test) + "$" + pairs[i];
            names.put(k, pairs[i + 1]);
            if (pairs[i].indexOf('.') < 0) sources.put(pairs[i + 1], k);
        }
    }

    static BiFunction<String, byte[], byte[]> of(ClassFileTransformer t) {
        return (n, b) -> {
            try {
                return t.transform(null, n, null, null, b);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
    }

    /** The renamed, untransformed bytes of the host with this target name. */
    byte[] bytes(String target) throws IOException {
        String src = sources.get(target);
        if (src == null) throw new IllegalArgumentException(target);
        byte[] in;
        try (InputStream s = getParent().getResourceAsStream(src + ".class")) {
            in = s.readAllBytes();
        }
        ClassWriter w = new ClassWriter(0);
        // nest and inner-class attributes would still name the test class: dropped
        new ClassReader(in).accept(new ClassRemapper(new ClassVisitor(Opcodes.ASM9, w) {
            @Override public void visitNestHost(String h) {}
            @Override public void visitNestMember(String m) {}
            @Override public void visitInnerClass(String n, String o, String i, int a) {}
            @Override public void visitOuterClass(String o, String n, String d) {}
        }, new Remapper() {
            @Override public String map(String n) { return names.getOrDefault(n, n); }
            @Override public String mapMethodName(String o, String n, String d) {
                return names.getOrDefault(o + "." + n, n);
            }
        }), 0);
        return w.toByteArray();
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        String t = name.replace('.', '/');
        if (!sources.containsKey(t)) throw new ClassNotFoundException(name);
        try {
            byte[] b = bytes(t);
            byte[] x = tf == null ? null : tf.apply(t, b);
            if (x != null) b = x;
            return defineClass(name, b, 0, b.length);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    Class<?> cls(String target) throws ClassNotFoundException {
        return loadClass(target.replace('/', '.'));
    }

    Object make(String target, Object... args) throws Exception {
        for (Constructor<?> c : cls(target).getConstructors())
            if (c.getParameterCount() == args.length) return c.newInstance(args);
        throw new NoSuchMethodException(target);
    }

    /** Calls the public method with this name and argument count; static when on is a Class. */
    static Object call(Object on, String m, Object... args) throws Exception {
        boolean st = on instanceof Class;
        for (Method x : (st ? (Class<?>) on : on.getClass()).getMethods()) {
            if (!x.getName().equals(m) || x.getParameterCount() != args.length) continue;
            try {
                return x.invoke(st ? null : on, args);
            } catch (InvocationTargetException e) {
                throw Hosts.<RuntimeException>sneaky(e.getCause());
            }
        }
        throw new NoSuchMethodException(m);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable t) throws T {
        throw (T) t;
    }

    static Object get(Object o, String field) throws Exception {
        return o.getClass().getField(field).get(o);
    }

    static void set(Object o, String field, Object v) throws Exception {
        o.getClass().getField(field).set(o, v);
    }

    // --- Bridge handles that record their calls ---
    record Call(String tag, Object[] args) {}
    static final List<Call> LOG = Collections.synchronizedList(new ArrayList<>());
    private static final MethodHandle LOG_MH;
    static {
        try {
            LOG_MH = MethodHandles.lookup().findStatic(Hosts.class, "log",
                    MethodType.methodType(void.class, String.class, Object[].class));
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static void log(String tag, Object[] args) { LOG.add(new Call(tag, args)); }

    /** Binds Bridge's handle field to one of type (pt)rt that records the call and returns ret. */
    static void bind(String field, Object ret, Class<?> rt, Class<?>... pt) throws Exception {
        MethodHandle h = MethodHandles.insertArguments(LOG_MH, 0, field).asCollector(Object[].class, pt.length);
        if (rt != void.class) h = MethodHandles.filterReturnValue(h, MethodHandles.constant(rt, ret));
        Bridge.class.getField(field).set(null, h.asType(MethodType.methodType(rt, pt)));
    }

    static List<String> tags() {
        synchronized (LOG) { return LOG.stream().map(Call::tag).toList(); }
    }

    static List<Object[]> calls(String tag) {
        synchronized (LOG) { return LOG.stream().filter(c -> c.tag.equals(tag)).map(Call::args).toList(); }
    }

    /** The arguments of the one call recorded under this tag. */
    static Object[] args(String tag) {
        List<Object[]> c = calls(tag);
        if (c.size() != 1) throw new AssertionError(tag + " called " + c.size() + " times: " + tags());
        return c.get(0);
    }

    interface Body { void run() throws Exception; }

    /** Runs the body inside an open Bridge begin/end scope on this thread. */
    static void inScope(Body b) throws Exception {
        bind("BEGIN", "scope", Object.class, Object.class, Object.class);
        bind("END", null, void.class);
        Bridge.begin(null, null);
        try {
            b.run();
        } finally {
            Bridge.end();
        }
    }

    /** Closes a scope left open on this thread, unbinds every handle and clears the log. */
    static void reset() throws Exception {
        bind("END", null, void.class);
        Bridge.end();
        for (Field f : Bridge.class.getFields())
            if (f.getType() == MethodHandle.class) f.set(null, null);
        LOG.clear();
    }

    // --- tiny mapping files: fields separated by spaces here, by tabs in the file ---
    static String tinyText(String s) {
        return "tiny\t2\t0\tmojang\tspigot\n" + s.replace(' ', '\t');
    }

    static Path tinyGz(String s) throws IOException {
        Path p = Files.createTempFile("reobf", ".tiny.gz");
        p.toFile().deleteOnExit();
        try (Writer w = new OutputStreamWriter(new GZIPOutputStream(Files.newOutputStream(p)), StandardCharsets.UTF_8)) {
            w.write(tinyText(s));
        }
        return p;
    }

    static Names tiny(String s, ClassLoader loader) throws Exception {
        return Names.loadGz(tinyGz(s).toFile(), loader);
    }
}
