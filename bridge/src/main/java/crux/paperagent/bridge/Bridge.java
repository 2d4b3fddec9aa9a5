package crux.paperagent.bridge;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

/** Static entry points whose work is bound at runtime through method handles;
 *  while a handle is null its entry point is a no-op or a pass-through. */
public final class Bridge {
    public static volatile MethodHandle BEGIN;
    public static volatile MethodHandle END;
    public static volatile MethodHandle LIGHT;
    public static volatile MethodHandle REGION;
    public static volatile MethodHandle REGION_XZ;
    public static volatile MethodHandle POP_BEGIN;
    public static volatile MethodHandle POP_END;
    public static volatile MethodHandle CHUNK112;
    public static volatile MethodHandle CHUNK_OF;
    public static volatile MethodHandle GEN_BEFORE;
    public static volatile MethodHandle GEN_AFTER;
    public static volatile MethodHandle READY112;
    public static volatile MethodHandle POP_BEGIN189;
    public static volatile MethodHandle NO_LIGHT;
    public static volatile MethodHandle EDIT17;
    public static volatile MethodHandle NO_TICK17;
    public static volatile MethodHandle QUIET17;
    public static volatile MethodHandle STRUCT_GEN;
    public static volatile MethodHandle BIG_TREE;
    public static volatile MethodHandle NO_TICK;
    public static volatile MethodHandle EDIT;
    public static volatile MethodHandle TICK_IN;
    public static volatile MethodHandle TICK_OUT;
    public static volatile MethodHandle REGION_LIGHT;
    public static volatile MethodHandle HOLD;
    public static volatile MethodHandle REQUEUE;
    public static volatile MethodHandle SENT;

    private Bridge() {}

    public static volatile String patched = "";

    // Failure counter + first-error trace for diagnosis.
    public static volatile long errors;
    public static volatile String last = "";

    private static void fail(Throwable t) {
        errors++;
        // Only the first failure's message and top frame are kept. Later failures only raise the
        // counter.
        if (last.isEmpty()) {
            StackTraceElement[] st = t.getStackTrace();
            last = t + (st.length > 0 ? " @ " + st[0] : "");
        }
    }

    /** Whether the loader should hold the chunk at (x, z); false when unbound or on error. */
    public static boolean hold(Object loader, int x, int z) {
        // The volatile field is read once, so a handle unbound between the null check and the call
        // cannot cause a null call. invokeExact needs the handle typed exactly (Object, int,
        // int)boolean. Any other type throws, is counted by fail, and gives false.
        MethodHandle h = HOLD;
        if (h == null) return false;
        try { return (boolean) h.invokeExact(loader, x, z); }
        catch (Throwable t) { fail(t); return false; }
    }

    public static void requeue(Object loader) {
        MethodHandle h = REQUEUE;
        if (h == null) return;
        try { h.invokeExact(loader); }
        catch (Throwable t) { fail(t); }
    }

    public static void sent(Object loader) {
        MethodHandle h = SENT;
        if (h == null) return;
        try { h.invokeExact(loader); }
        catch (Throwable t) { fail(t); }
    }

    // --- Sandbox scopes ---
    // SANDBOXING = number of threads currently inside a counted sandbox scope;
    // MINE = per-thread flag so a second begin on the same thread does not
    // double-count.
    private static final AtomicInteger SANDBOXING = new AtomicInteger();
    /**
     * A one-element array lets the flag be changed in place after a single get, without calling
     * set on the ThreadLocal.
     */
    private static final ThreadLocal<boolean[]> MINE = ThreadLocal.withInitial(() -> new boolean[1]);

    /** Opens a sandbox scope on this thread. */
    public static void begin(Object level, Object chunk) {
        MethodHandle h = BEGIN;
        if (h == null) return;
        // A second begin on the same thread first drops that thread's earlier count, so each
        // thread adds at most one to SANDBOXING however many begins it makes without an end.
        boolean[] m = MINE.get();
        if (m[0]) { // already counted for this thread
            m[0] = false;
            SANDBOXING.decrementAndGet();
        }
        try {
            // count the scope only when the handle returns non-null
            Object r = (Object) h.invokeExact(level, chunk);
            // If the handle throws, the flag stays false, so a failed begin leaves this thread
            // uncounted and the later end has nothing to decrement.
            if (r != null) { m[0] = true; SANDBOXING.incrementAndGet(); }
        } catch (Throwable t) { fail(t); }
    }

    /** Closes this thread's sandbox scope. */
    public static void end() {
        MethodHandle h = END;
        if (h == null) return;
        try { h.invokeExact(); } catch (Throwable t) { fail(t); }
        // The decrement comes after END runs, so region lookups made inside END are still
        // redirected. It also happens when END throws, because the failure is caught above.
        boolean[] m = MINE.get();
        if (m[0]) { m[0] = false; SANDBOXING.decrementAndGet(); }
    }

    // --- Weighted pick and Purpur dungeon seed ---
    private static volatile Field wEntries, wData, wWeight;
    private static volatile Boolean dungeonDefault;

    /** Weighted-random pick over the list's entries, found by reflection:
     *  each entry keys -nextFloat()^(1/weight); the lowest key wins. */
    public static Object weighted(Object list, Object random) {
        try {
            // The List field is looked up once and cached for every later call, so all lists
            // passed here must share the first list's class layout.
            if (wEntries == null) for (Field f : list.getClass().getDeclaredFields())
                if (List.class.isAssignableFrom(f.getType())) { f.setAccessible(true); wEntries = f; break; }
            List<?> es = (List<?>) wEntries.get(list);
            Random r = (Random) random;
            Object best = null;
            double bestKey = Double.POSITIVE_INFINITY;
            for (Object e : es) {
                // The first int field found is taken as the weight and the first Object field as
                // the payload. Both are cached after the first entry and reused for all later
                // entries and lists.
                if (wData == null || wWeight == null) for (Field f : e.getClass().getDeclaredFields()) {
                    if (f.getType() == int.class && wWeight == null) { f.setAccessible(true); wWeight = f; }
                    else if (f.getType() == Object.class && wData == null) { f.setAccessible(true); wData = f; }
                }
                // Each entry draws u in [0, 1) and keys -u^(1/weight). The highest u^(1/weight)
                // wins, so an entry is picked with probability weight / total. For weights 1 and
                // 3, the second entry wins about 3 times in 4.
                double key = -Math.pow(r.nextFloat(), 1.0F / wWeight.getInt(e));
                if (key < bestKey) { bestKey = key; best = e; }
            }
            // An empty list gives no winner and ends in an unchecked exception, not a null result.
            if (best == null) throw new RuntimeException();
            return wData.get(best);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Returns arg when Purpur's dungeonSeed is -1, else field. */
    public static Object dungeon(Object field, Object arg) {
        Boolean d = dungeonDefault;
        // null means not yet resolved. If PurpurConfig or its field cannot be read from either
        // loader, the cached answer is FALSE and field is always returned.
        if (d == null) { // resolved once
            d = Boolean.FALSE;
            // Try the context loader first, then this class's loader.
            for (ClassLoader cl : new ClassLoader[] {
                    Thread.currentThread().getContextClassLoader(), Bridge.class.getClassLoader() }) {
                // A missing class or field, or a null context loader, lands in the catch below,
                // and the next loader is tried.
                try {
                    Field f = Class.forName("net.pl3x.purpur.PurpurConfig", false, cl)
                            .getDeclaredField("dungeonSeed");
                    f.setAccessible(true);
                    d = f.getInt(null) == -1;
                    break;
                } catch (Throwable ignored) {
                }
            }
            dungeonDefault = d;
            if (Boolean.getBoolean("crux.srvtest"))
                System.out.println("[Crux] srvtest purpur dungeon seed default " + d);
        }
        return d ? arg : field;
    }

    public static void light(Object level, Object chunk) {
        MethodHandle h = LIGHT;
        if (h == null) return;
        try { h.invokeExact(level, chunk); }
        catch (Throwable t) { fail(t); }
    }

    // --- Region lookups, only redirected while a sandbox is open ---
    // Calls go through a MutableCallSite that is retargeted only when the
    // bound handle changes.
    private static final MutableCallSite REGION_CS =
            new MutableCallSite(MethodType.methodType(Object.class, Object.class, int.class, int.class, Object.class));
    private static final MethodHandle REGION_CALL = REGION_CS.dynamicInvoker();
    private static final MutableCallSite REGION_XZ_CS =
            new MutableCallSite(MethodType.methodType(Object.class, Object.class, int.class, int.class, int.class, int.class));
    private static final MethodHandle REGION_XZ_CALL = REGION_XZ_CS.dynamicInvoker();

    private static synchronized void retarget(MutableCallSite cs, MethodHandle h) {
        // This is checked again under the lock, so two threads that see the same stale target make
        // one setTarget between them, not two.
        if (cs.getTarget() != h) cs.setTarget(h);
    }

    public static Object region(Object got, int x, int z, Object center) {
        MethodHandle h = REGION;
        // This checks the count across all threads. While any thread has an open scope, calls from
        // every thread go through the handle.
        if (h == null || SANDBOXING.get() == 0) return got;
        try {
            // setTarget is only called when the bound handle has changed, because retargeting a
            // call site invalidates code compiled against it. If the handle's type does not match
            // the call site's exact type, setTarget throws and the lookup falls back to got.
            if (REGION_CS.getTarget() != h) retarget(REGION_CS, h);
            return (Object) REGION_CALL.invokeExact(got, x, z, center);
        } catch (Throwable t) {
            fail(t);
            return got;
        }
    }

    public static Object regionXZ(Object got, int x, int z, int cx, int cz) {
        MethodHandle h = REGION_XZ;
        if (h == null || SANDBOXING.get() == 0) return got;
        try {
            if (REGION_XZ_CS.getTarget() != h) retarget(REGION_XZ_CS, h);
            return (Object) REGION_XZ_CALL.invokeExact(got, x, z, cx, cz);
        } catch (Throwable t) {
            fail(t);
            return got;
        }
    }

    public static void popBegin(Object chunk) {
        MethodHandle h = POP_BEGIN;
        if (h == null) return;
        try { h.invokeExact(chunk); } catch (Throwable t) { fail(t); }
    }

    // Position-keyed variant of popBegin.
    public static void popBegin189(Object provider, int x, int z) {
        MethodHandle h = POP_BEGIN189;
        if (h == null) return;
        try { h.invokeExact(provider, x, z); } catch (Throwable t) { fail(t); }
    }

    /** Whether lighting is skipped for the world; false when unbound or on error. */
    public static boolean noLight(Object world) {
        MethodHandle h = NO_LIGHT;
        if (h == null) return false;
        try { return (boolean) h.invokeExact(world); }
        catch (Throwable t) { fail(t); return false; }
    }

    public static void popEnd() {
        MethodHandle h = POP_END;
        if (h == null) return;
        try { h.invokeExact(); } catch (Throwable t) { fail(t); }
    }

    public static void genBefore() {
        MethodHandle h = GEN_BEFORE;
        if (h == null) return;
        try { h.invokeExact(); } catch (Throwable t) { fail(t); }
    }

    public static void genAfter() {
        MethodHandle h = GEN_AFTER;
        if (h == null) return;
        try { h.invokeExact(); } catch (Throwable t) { fail(t); }
    }

    /** Replaces the chunk returned for (x, z); the original on error or when unbound. */
    public static Object chunk112(Object got, Object world, int x, int z) {
        MethodHandle h = CHUNK112;
        if (h == null) return got;
        try { return (Object) h.invokeExact(got, world, x, z); }
        catch (Throwable t) { fail(t); return got; }
    }

    public static boolean structGen(Object start, Object world, Object rand, Object box) {
        MethodHandle h = STRUCT_GEN;
        if (h == null) return false;
        try { return (boolean) h.invokeExact(start, world, rand, box); }
        catch (Throwable t) { fail(t); return false; }
    }

    public static boolean noTick(Object world, Object pos, Object block) {
        MethodHandle h = NO_TICK;
        if (h == null) return false;
        try { return (boolean) h.invokeExact(world, pos, block); }
        catch (Throwable t) { fail(t); return false; }
    }

    public static void edit(Object chunk, Object pos) {
        MethodHandle h = EDIT;
        if (h == null) return;
        try { h.invokeExact(chunk, pos); } catch (Throwable t) { fail(t); }
    }

    public static void tickIn() {
        MethodHandle h = TICK_IN;
        if (h == null) return;
        try { h.invokeExact(); } catch (Throwable t) { fail(t); }
    }

    public static void tickOut() {
        MethodHandle h = TICK_OUT;
        if (h == null) return;
        try { h.invokeExact(); } catch (Throwable t) { fail(t); }
    }

    public static void bigTree(Object tree) {
        MethodHandle h = BIG_TREE;
        if (h == null) return;
        try { h.invokeExact(tree); } catch (Throwable t) { fail(t); }
    }

    /** Only a true result is passed to the handle; r on error or when unbound. */
    public static boolean ready112(boolean r, Object chunk) {
        MethodHandle h = READY112;
        if (r && h != null) {
            try { return (boolean) h.invokeExact(chunk); }
            catch (Throwable t) { fail(t); }
        }
        return r;
    }

    public static void edit17(Object chunk, int x, int y, int z) {
        MethodHandle h = EDIT17;
        if (h == null) return;
        try { h.invokeExact(chunk, x, y, z); } catch (Throwable t) { fail(t); }
    }

    public static boolean noTick17(Object world, int x, int y, int z, Object block) {
        MethodHandle h = NO_TICK17;
        if (h == null) return false;
        try { return (boolean) h.invokeExact(world, x, y, z, block); }
        catch (Throwable t) { fail(t); return false; }
    }

    /** Flag value from the handle; 2 when unbound or on error. */
    public static int quietLiquid() {
        MethodHandle h = QUIET17;
        if (h == null) return 2;
        try { return (int) h.invokeExact(); }
        catch (Throwable t) { fail(t); return 2; }
    }

    /** A false result is re-decided by the NO_LIGHT handle; r on error or when unbound. */
    public static boolean loaded(boolean r, Object world) {
        MethodHandle h = NO_LIGHT;
        if (!r && h != null) {
            try { return (boolean) h.invokeExact(world); }
            catch (Throwable t) { fail(t); }
        }
        return r;
    }

    public static Object chunkOf(Object got) {
        MethodHandle h = CHUNK_OF;
        if (h == null) return got;
        try { return (Object) h.invokeExact(got); }
        catch (Throwable t) { fail(t); return got; }
    }

    public static Object regionLight(Object got, Object level) {
        MethodHandle h = REGION_LIGHT;
        if (h == null) return got;
        try { return (Object) h.invokeExact(got, level); }
        catch (Throwable t) { fail(t); return got; }
    }

    // --- Item-fluid push sync ---
    // On unless CRUX_PUSH_SYNC=off; pushed items sync every CRUX_ITEM_SYNC
    // ticks (default 8), and only when near a player if NEAR is bound.
    public static volatile boolean SYNC = !"off".equalsIgnoreCase(
            System.getenv("CRUX_PUSH_SYNC"));
    public static volatile int ITEM_EVERY = every();
    public static long itemCut;
    private static int every() {
        try {
            String v = System.getenv("CRUX_ITEM_SYNC");
            // An empty or unset value gives 8. Values below 1 are clamped to 1, which lets every
            // tick through. Non-numeric or out-of-range text fails to parse and also gives 8.
            return v == null || v.isEmpty() ? 8 : Math.max(1, Integer.parseInt(v.trim()));
        } catch (RuntimeException e) {
            return 8;
        }
    }

    public static boolean itemFluid(boolean pushed, int tick, Object item) {
        if (!pushed || !SYNC) return pushed;
        int n = ITEM_EVERY;
        // With n = 8, only ticks 0, 8, 16 and so on keep the push. Every other tick drops it and
        // adds one to itemCut.
        if (n > 1 && tick % n != 0) {
            itemCut++;
            return false;
        }
        Predicate<Object> near = NEAR;
        try {
            if (near == null || near.test(item)) return true; // near, or unbound
            itemCut++;
            return false;
        } catch (Throwable t) {
            fail(t);
            // A failing NEAR check keeps the push, so errors never suppress movement.
            return true;
        }
    }
    public static volatile Predicate<Object> NEAR;

    // --- Leaf position redirect ---
    // On unless CRUX_LEAF_SYNC=off.
    public static volatile boolean LEAF_ON = !"off".equalsIgnoreCase(
            System.getenv("CRUX_LEAF_SYNC"));

    public static volatile BiPredicate<Object, Object> LEAF;
    public static volatile Object FAR_POS;
    public static long leafCut;

    /** Returns FAR_POS instead of pos when old and now differ and LEAF accepts them. */
    public static Object leafPos(Object pos, Object old, Object now) {
        BiPredicate<Object, Object> f = LEAF;
        Object far = FAR_POS;
        // old and now are compared by identity, not equals, so the same object passed twice is
        // never redirected and LEAF is not consulted.
        if (f == null || far == null || !LEAF_ON || old == now) return pos;
        try {
            if (!f.test(old, now)) return pos;
            leafCut++;
            return far;
        } catch (Throwable t) {
            fail(t);
            return pos;
        }
    }

    // --- Collide phase ---
    private static Thread collider;
    public static void collideBegin() { collider = Thread.currentThread(); }
    public static void collideEnd() {
        // Only the thread that opened the collide phase can close it. An end from another thread
        // leaves the phase open.
        if (collider == Thread.currentThread()) collider = null;
    }
    public static long pushCut;
    public static long jumpCut;

    /** Drops a rising-edge push of a non-player living entity during this
     *  thread's collide phase. */
    public static boolean impulse(boolean v, boolean old, boolean living, boolean player) {
        // Only a rising edge (v true, old false) of a non-player living entity can be dropped.
        // Every other combination passes through unchanged.
        if (!v || old || !living || player) return v;
        if (!SYNC) return v;
        if (collider != Thread.currentThread()) return v;
        pushCut++;
        return false;
    }

    /** Drops a rising-edge jump flag of a non-player entity while SYNC is on. */
    public static boolean jump(boolean v, boolean old, boolean player) {
        if (!v || old || player || !SYNC) return v;
        jumpCut++;
        return false;
    }

    /** Copies the list into a new ArrayList. */
    public static List freshList(List l) {
        return new ArrayList<>(l);
    }
}
