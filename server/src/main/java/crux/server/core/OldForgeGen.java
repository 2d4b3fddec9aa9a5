/*
 * Uses reflection on a legacy Forge server to collect classes that mods hooked into world
 * generation, and returns them as kind:className strings. read() takes three sources in turn: the
 * GameRegistry generator list, listeners on the terrain, ore and main event buses, and the biomes
 * in BiomeManager. Classes are looked up through find(...) without being initialized. Each source
 * has its own catch blocks, so a missing class or a failed call only loses that source's entries.
 * add(...) filters and caps the set, and parts() keeps the first result.
 */
package crux.server.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class OldForgeGen {
    private OldForgeGen() {}

    /**
     * An unset variable gives null, which equalsIgnoreCase treats as unequal, so ALLOW is true
     * unless the value is off in any letter case.
     */
    static final boolean ALLOW =
            !"off".equalsIgnoreCase(System.getenv("CRUX_SEED_MODGEN"));

    private static volatile List<String> parts;

    /**
     * Runs read() on the first call and caches an unmodifiable copy. Threads that race past the
     * null check may each run read(), and the last write stays.
     */
    public static List<String> parts() {
        if (parts == null) parts = Collections.unmodifiableList(new ArrayList<String>(read()));
        return parts;
    }

    private static Set<String> read() {
        Set<String> out = new LinkedHashSet<String>();

        // The two names cover the newer and older package of GameRegistry. If neither loads, or
        // the worldGenerators field is absent, read() returns the empty set at once and skips the
        // bus and biome scans as well.
        Class<?> gr = find("net.minecraftforge.fml.common.registry.GameRegistry",
                           "cpw.mods.fml.common.registry.GameRegistry");
        if (gr == null) return out;
        Field gens;
        try { gens = gr.getDeclaredField("worldGenerators"); }
        catch (NoSuchFieldException e) { return out; }
        catch (RuntimeException e) { return out; }
        catch (LinkageError e) { return out; }
        try {
            gens.setAccessible(true);
            Object v = gens.get(null);
            if (v instanceof Collection<?>) for (Object g : (Collection<?>) v)
                add(out, "gen", g == null ? null : g.getClass().getName());
        } catch (ReflectiveOperationException e) {
            // Failures here are recorded as the literal gen:?, added straight to the set, so they
            // bypass add(...) and its 64-entry cap.
            out.add("gen:?");
        } catch (RuntimeException e) {
            out.add("gen:?");
        } catch (LinkageError e) {
            out.add("gen:?");
        }

        Class<?> mf = find("net.minecraftforge.common.MinecraftForge");
        if (mf != null) {
            for (String bus : new String[]{"TERRAIN_GEN_BUS", "ORE_GEN_BUS"}) {
                try {
                    Object b = mf.getField(bus).get(null);
                    for (Object target : targets(b)) {
                        String kind = bus.startsWith("ORE") ? "ore" : "terrain";
                        // A key in a bus's listeners map may be a Class or an instance; either way
                        // one class name is recorded.
                        String name = target instanceof Class ? ((Class<?>) target).getName()
                                                              : target.getClass().getName();
                        add(out, kind, name);
                    }
                } catch (ReflectiveOperationException ignored) {
                } catch (RuntimeException ignored) {
                } catch (LinkageError ignored) {}
            }
            try {
                Object main = mf.getField("EVENT_BUS").get(null);
                // Listener arrays are fetched per bus id through getListeners(int). An id of -1
                // means no busID field was found, and every event below is then skipped.
                int id = busId(main);
                for (String ev : new String[]{"PopulateChunkEvent$Pre", "PopulateChunkEvent$Post",
                        "DecorateBiomeEvent$Pre", "DecorateBiomeEvent$Post",
                        "ChunkGeneratorEvent$ReplaceBiomeBlocks",
                        "ChunkProviderEvent$ReplaceBiomeBlocks"}) {
                    // Only one of the two ChunkGenerator/ChunkProvider names may exist, so a class
                    // that doesn't load is just skipped. Each event has its own try, so one
                    // failure does not end the loop.
                    Class<?> ec = find(forgeEventName(ev));
                    if (ec == null || id < 0) continue;
                    try {
                        for (Object l : listeners(ec, id)) {
                            String owner = owner(l);
                            if (owner != null) add(out, "populate", owner);
                        }
                    } catch (ReflectiveOperationException ignored) {
                    } catch (RuntimeException ignored) {
                    } catch (LinkageError ignored) {}
                }
            } catch (ReflectiveOperationException ignored) {
            } catch (RuntimeException ignored) {
            } catch (LinkageError ignored) {}
        }

        // Unlike the sources above, this scan shares one try, so the first entry without a public
        // biome field ends it for all remaining biome types.
        try {
            Class<?> bm = find("net.minecraftforge.common.BiomeManager");
            Class<?> bt = find("net.minecraftforge.common.BiomeManager$BiomeType");
            if (bm != null && bt != null && bt.isEnum()) {
                Method get = bm.getMethod("getBiomes", bt);
                for (Object type : bt.getEnumConstants()) {
                    Object list = get.invoke(null, type);
                    if (!(list instanceof Collection<?>)) continue;
                    for (Object entry : (Collection<?>) list) {
                        Field bf = entry.getClass().getField("biome");
                        Object b = bf.get(entry);
                        add(out, "biome", b == null ? null : b.getClass().getName());
                    }
                }
            }
        } catch (ReflectiveOperationException ignored) {
        } catch (RuntimeException ignored) {
        } catch (LinkageError ignored) {}
        return out;
    }

    /**
     * Skips null or empty names and the listed package prefixes, and records entries only while
     * the set holds fewer than 64. The LinkedHashSet drops repeats and keeps first-seen order. A
     * class seen as both terrain and populate still yields two entries.
     */
    private static void add(Set<String> out, String kind, String cls) {
        if (cls == null || cls.isEmpty()) return;
        // skip vanilla, Forge and our own classes
        for (String p : new String[]{"net.minecraftforge.", "cpw.mods.fml.", "net.minecraft.", "crux.", "gg.crux."})
            if (cls.startsWith(p)) return;
        if (out.size() < 64) out.add(kind + ":" + cls);
    }

    /**
     * Returns the first name that loads. Passing false keeps the static initializers of the
     * scanned classes from running.
     */
    private static Class<?> find(String... names) {
        for (String n : names) {
            try { return Class.forName(n, false, OldForgeGen.class.getClassLoader()); }
            catch (ClassNotFoundException ignored) {}
            catch (LinkageError ignored) {}
        }
        return null;
    }

    private static Collection<?> targets(Object bus) throws ReflectiveOperationException {
        if (bus == null) return Collections.emptyList();
        for (Field f : bus.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            if (!Map.class.isAssignableFrom(f.getType())) continue;
            if (!f.getName().equals("listeners")) continue;
            f.setAccessible(true);
            Object m = f.get(bus);
            return (m instanceof Map<?, ?>) ? new ArrayList<Object>(((Map<?, ?>) m).keySet())
                                            : Collections.emptyList();
        }
        return Collections.emptyList();
    }

    private static int busId(Object bus) throws ReflectiveOperationException {
        for (Field f : bus.getClass().getDeclaredFields())
            if (!Modifier.isStatic(f.getModifiers()) && f.getType() == int.class
                    && f.getName().equals("busID")) {
                f.setAccessible(true);
                return f.getInt(bus);
            }
        return -1;
    }

    /**
     * Builds a throwaway event instance only to reach its listener list. Enum entries are dropped,
     * so owner(...) sees listener objects only.
     */
    private static List<Object> listeners(Class<?> event, int busId) throws ReflectiveOperationException {
        Constructor<?> c = event.getDeclaredConstructor();
        c.setAccessible(true);
        Object e = c.newInstance();
        Object list = e.getClass().getMethod("getListenerList").invoke(e);
        Object arr = list.getClass().getMethod("getListeners", int.class).invoke(list, busId);
        List<Object> out = new ArrayList<Object>();
        if (arr instanceof Object[]) for (Object l : (Object[]) arr)
            if (l != null && !(l instanceof Enum)) out.add(l);
        return out;
    }

    /**
     * For an ASM string such as ASM: a.b.Gen@1f onPop, the prefix is removed and the text is cut
     * at the first @ or space, giving a.b.Gen; a leading word class is also stripped. Other
     * objects give their own class name.
     */
    private static String owner(Object o) {
        if (o == null) return null;
        if (o instanceof Class<?>) return ((Class<?>) o).getName();
        String s = String.valueOf(o);
        if (s.startsWith("ASM: ")) {
            // ASM-generated listeners describe their owner as "ASM: <class>@<hash> <method>"
            s = s.substring(5);
            if (s.startsWith("class ")) s = s.substring(6);
            int cut = s.length();
            for (char ch : new char[]{'@', ' '}) {
                int i = s.indexOf(ch);
                if (i >= 0 && i < cut) cut = i;
            }
            return s.substring(0, cut);
        }
        return o.getClass().getName();
    }

    private static String forgeEventName(String s) {
        return "net.minecraftforge.event.terraingen." + s;
    }
}
