/*
 * Loads mapping lines into maps keyed by raw owner, name and descriptor, then answers class,
 * field, method and descriptor lookups. Method and field lookups first try the direct entry. On a
 * miss for a `net/minecraft/` or `com/mojang/` owner, they load the mapped class through the
 * server loader without initializing it and recurse into its superclass, then its interfaces.
 * `mojOf` converts runtime names back to raw keys during that walk. Results, including misses, are
 * cached, and `remapper()` exposes the lookups to ASM.
 */
package crux.paperagent;

import crux.paperagent.asm.Type;
import crux.paperagent.asm.commons.Remapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Name mappings read from a tiny file (the paper jar's
 * {@code META-INF/mappings/reobf.tiny} or a gzipped tiny file). Methods are
 * keyed by descriptor; members not found on their owner are looked up on its
 * superclass and interfaces through the server class loader.
 */
public final class Names {
    /**
     * Also read by `cls` and indirectly by every lookup, since the owners are mapped before
     * classes are loaded.
     */
    private final Map<String, String> cls = new HashMap<>(); // moj -> mapped
    /** mapped class -> moj. */
    private final Map<String, String> rev = new HashMap<>();
    /**
     * Keyed without a descriptor, so two fields with the same owner and name share one entry.
     */
    private final Map<String, String> fld = new HashMap<>(); // owner.moj -> mapped
    // owner.moj(desc) -> mapped
    private final Map<String, String> mth = new HashMap<>();
    /**
     * Holds both method and field results; the "m" and "f" key prefixes keep them apart.
     */
    private final Map<String, String> cache = new ConcurrentHashMap<>();
    private final ClassLoader loader; // the server's, for superclass fallback
    private Remapper remapper;

    private Names(final ClassLoader loader) {
        this.loader = loader;
    }

    /** Reads a gzipped tiny mapping file. */
    public static Names loadGz(final File gz, final ClassLoader loader) throws Exception {
        try (FileInputStream in = new FileInputStream(gz);
             BufferedReader r = new BufferedReader(new InputStreamReader(new GZIPInputStream(in),
                StandardCharsets.UTF_8))) {
            final Names n = new Names(loader);
            n.read(r);
            return n;
        }
    }

    /**
     * Lines are split on tabs with limit -1 so the empty leading column of member lines survives.
     * A "c" line sets the owner, with the raw name in column 1 and the mapped name in column 2. A
     * member line has an empty column 0, "m" or "f", the descriptor, the raw name and the mapped
     * name. For example, "\tm\t()V\ttick\ta" under owner X stores "X.tick()V" -> "a". Member lines
     * before any class line are ignored, and later duplicates overwrite earlier ones.
     */
    private void read(final BufferedReader r) throws IOException {
        String owner = null;
        for (String line; (line = r.readLine()) != null; ) {
            final String[] t = line.split("\t", -1);
            if (t.length >= 3 && t[0].equals("c")) {
                owner = t[1];
                cls.put(t[1], t[2]);
                rev.put(t[2], t[1]);
            } else if (owner != null && t.length >= 5
                    && t[0].isEmpty() && (t[1].equals("m") || t[1].equals("f"))) {
                if (t[1].equals("m")) {
                    mth.put(owner + "." + t[3] + t[2], t[4]);
                } else {
                    fld.put(owner + "." + t[3], t[4]);
                }
            }
        }
    }

    public static Names load(final File jar, final ClassLoader loader) throws Exception {
        try (ZipFile zip = new ZipFile(jar)) {
            final ZipEntry e = zip.getEntry("META-INF/mappings/reobf.tiny");
            if (e == null) return null;
            final Names n = new Names(loader);
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    zip.getInputStream(e), StandardCharsets.UTF_8))) {
                n.read(r);
            }
            return n;
        }
    }

    public String cls(final String moj) {
        final String s = cls.get(moj);
        if (s != null) return s;
        // An unmapped inner class is built from its mapped outer class; for example, "a/B$C"
        // becomes cls("a/B") + "$C". An index of 0 or -1 returns the name unchanged.
        final int d = moj.lastIndexOf('$'); // inner classes not in the map
        return d > 0 ? cls(moj.substring(0, d)) + moj.substring(d) : moj;
    }

    public String desc(final String mojDesc) {
        return remapper().mapMethodDesc(mojDesc);
    }

    public String method(final String owner, final String name, final String desc) {
        // Constructor and static initializer names never change.
        if (name.startsWith("<")) return name;
        final String k = "m" + owner + "." + name + desc;
        String v = cache.get(k);
        if (v == null) {
            v = find(owner, name, desc, true);
            // Misses are cached as the name itself, so a repeated lookup skips the class-loader
            // search.
            cache.put(k, v == null ? name : v);
            if (v == null) v = name;
        }
        return v;
    }

    public String field(final String owner, final String name) {
        final String k = "f" + owner + "." + name;
        String v = cache.get(k);
        if (v == null) {
            v = find(owner, name, null, false);
            if (v == null) v = name;
            cache.put(k, v);
        }
        return v;
    }

    private String find(final String owner, final String name, final String desc, final boolean method) {
        final String hit = method ? mth.get(owner + "." + name + desc)
            : fld.get(owner + "." + name);
        // Only direct method hits are checked against the loaded class; inherited hits are
        // returned as found.
        if (hit != null && method) return covariant(owner, name, desc, hit);
        if (hit != null) return hit;
        // Other owners are never searched, so lookups on them end in null.
        if (!owner.startsWith("net/minecraft/") && !owner.startsWith("com/mojang/")) return null;
        try {
            // `false` loads the class without running its static initializer.
            final Class<?> c = Class.forName(cls(owner).replace('/', '.'), false, loader);
            Class<?> sup = c.getSuperclass(); // search the superclass first,
            if (sup != null) { // then the interfaces
                final String s = find(mojOf(sup), name, desc, method);
                if (s != null) return s;
            }
            for (final Class<?> i : c.getInterfaces()) {
                final String s = find(mojOf(i), name, desc, method);
                if (s != null) return s;
            }
        } catch (final Throwable ignored) {}
        return null;
    }

    /** If the mapped name isn't declared on the owner with the mapped
     * descriptor, looks for another mapping of the same name and argument list
     * that is; otherwise keeps {@code hit}. */
    private String covariant(final String owner, final String name,
            final String desc, final String hit) {
        try {
            final Class<?> c = Class.forName(cls(owner).replace('/', '.'), false, loader);
            final String want = remapper().mapMethodDesc(desc);
            if (declared(c, hit, want)) return hit;
            // Keeps the descriptor up to ")". For example, with "X.foo()LY;" mapped to "a" but no
            // declared "a" with the wanted descriptor, an entry "X.foo()LZ;" -> "b" declared with
            // that descriptor returns "b". The map's iteration order decides between several
            // candidates.
            final String args = desc.substring(0, desc.indexOf(')') + 1);
            final String prefix = owner + "." + name + args;
            for (final Map.Entry<String, String> e : mth.entrySet()) {
                if (e.getKey().startsWith(prefix) && !e.getValue().equals(hit)
                        && declared(c, e.getValue(), want)) return e.getValue();
            }
        } catch (final Throwable ignored) {}
        return hit;
    }

    private static boolean declared(final Class<?> c, final String name, final String desc) {
        // Only methods declared on `c` itself count; inherited ones do not.
        for (final Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name)
                    && Type.getMethodDescriptor(m).equals(desc)) return true;
        }
        return false;
    }

    private String mojOf(final Class<?> c) {
        final String r = c.getName().replace('.', '/');
        // Reverse lookup with the same inner-class fallback as `cls`; unmapped names come back as
        // the runtime name.
        String m = rev.get(r);
        if (m != null) return m;
        final int d = r.lastIndexOf('$');
        if (d > 0) {
            final String o = rev.get(r.substring(0, d));
            if (o != null) return o + r.substring(d);
        }
        return r;
    }

    /** The ASM remapper built on these mappings. */
    public Remapper remapper() {
        Remapper r = remapper;
        // Built on the first call and reused afterwards.
        if (r == null) remapper = r = new Remapper() {
            @Override
            public String map(final String t) {
                return cls(t);
            }

            @Override
            public String mapMethodName(final String owner, final String name, final String desc) {
                return method(owner, name, desc);
            }

            @Override
            public String mapFieldName(final String owner, final String name, final String desc) {
                return field(owner, name);
            }
        };
        return r;
    }

    /** Mapped internal name of a Mojang-named class. */
    public String type(final String mojInternal) {
        // Gives back the mapped internal name of the class.
        return Type.getObjectType(cls(mojInternal)).getInternalName();
    }
}
