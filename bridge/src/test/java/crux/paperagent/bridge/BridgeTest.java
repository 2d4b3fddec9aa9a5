/*
 * Exercises Bridge's static hooks directly: each test sets Bridge's public handle and flag fields,
 * calls a hook and checks whether it returns its pass-through argument or the redirected value.
 * Bridge state is static, so defaults() restores SYNC, ITEM_EVERY and LEAF_ON before each test.
 * reset() closes any scope and collide phase left open and nulls every handle plus NEAR, LEAF and
 * FAR_POS afterwards, so one test cannot leak into the next. The k helper builds constant handles
 * of an exact type, which also lets a test bind a handle of the wrong type on purpose.
 */
package crux.paperagent.bridge;

import net.pl3x.purpur.PurpurConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BridgeTest {
    /** A handle of type (pt)rt that returns v. */
    static MethodHandle k(Object v, Class<?> rt, Class<?>... pt) {
        // A void return has no constant to give, so an empty handle of that type is used;
        // otherwise the constant gets the pt parameters added at position 0 and ignores them, e.g.
        // k("x", Object.class, int.class) ignores its int and returns "x".
        return rt == void.class ? MethodHandles.empty(MethodType.methodType(rt, pt))
                : MethodHandles.dropArguments(MethodHandles.constant(rt, v), 0, pt);
    }

    @BeforeEach
    void defaults() {
        Bridge.SYNC = true;
        Bridge.ITEM_EVERY = 8;
        Bridge.LEAF_ON = true;
    }

    @AfterEach
    void reset() throws Exception {
        // END is bound to a no-op first so that end() can close a scope a test left open whatever
        // END held before.
        Bridge.END = k(null, void.class);
        Bridge.end();
        Bridge.collideEnd();
        // getFields lists only public fields, which covers every MethodHandle slot; NEAR, LEAF and
        // FAR_POS have other types and are nulled by name below.
        for (Field f : Bridge.class.getFields()) if (f.getType() == MethodHandle.class) f.set(null, null);
        Bridge.NEAR = null;
        Bridge.LEAF = null;
        Bridge.FAR_POS = null;
    }

    @Test
    void unboundHandlesPassThroughAndBrokenOnesFallBack() {
        // A fresh object makes assertSame prove the hook returned its own input, not an equal
        // value.
        Object got = new Object();
        // With every handle null, begin and light do nothing and each hook hands back its
        // pass-through input, or 2 for quietLiquid.
        Bridge.begin(null, null);
        Bridge.light(null, null);
        assertFalse(Bridge.hold(null, 1, 2));
        assertSame(got, Bridge.chunk112(got, null, 1, 2));
        assertSame(got, Bridge.chunkOf(got));
        assertSame(got, Bridge.regionLight(got, null));
        assertSame(got, Bridge.region(got, 1, 2, null));
        assertEquals(2, Bridge.quietLiquid());
        assertTrue(Bridge.ready112(true, null));
        assertFalse(Bridge.loaded(false, null));
        assertFalse(Bridge.noLight(null));
        // a handle of the wrong type is counted as an error and the pass-through value is kept
        long errors = Bridge.errors;
        // CHUNK_OF takes no argument and QUIET17 returns long, so neither fits how Bridge calls
        // it; both calls must fail inside Bridge, add exactly two errors and leave something in
        // last.
        Bridge.CHUNK_OF = k("x", Object.class);
        Bridge.QUIET17 = k(5L, long.class);
        assertSame(got, Bridge.chunkOf(got));
        assertEquals(2, Bridge.quietLiquid());
        assertEquals(errors + 2, Bridge.errors);
        assertFalse(Bridge.last.isEmpty());
    }

    @Test
    void regionLookupsAreRedirectedOnlyWhileAScopeIsOpen() throws Exception {
        Object got = "got", moved = "moved";
        Bridge.REGION = k(moved, Object.class, Object.class, int.class, int.class, Object.class);
        Bridge.REGION_XZ = k(moved, Object.class, Object.class, int.class, int.class, int.class, int.class);
        Bridge.END = k(null, void.class);
        assertSame(got, Bridge.region(got, 1, 2, null));
        // A BEGIN that returns null leaves region passing got through.
        Bridge.BEGIN = k(null, Object.class, Object.class, Object.class);
        Bridge.begin(null, null); // a null result opens no scope
        assertSame(got, Bridge.region(got, 1, 2, null));
        Bridge.BEGIN = k("scope", Object.class, Object.class, Object.class);
        // A non-null BEGIN result opens the scope, and both lookups now return the REGION and
        // REGION_XZ constant.
        Bridge.begin(null, null);
        try {
            assertSame(moved, Bridge.region(got, 1, 2, null));
            assertSame(moved, Bridge.regionXZ(got, 1, 2, 0, 0));
            Object[] other = new Object[1];
            Thread t = new Thread(() -> other[0] = Bridge.region(got, 1, 2, null));
            t.start();
            // join waits at most five seconds; a thread still running leaves other[0] null and
            // fails the next assertion.
            t.join(5000);
            assertSame(moved, other[0]); // an open scope redirects every thread
            Bridge.begin(null, null); // counted once per thread
        } finally {
            // Despite two begin calls, this single end must close the scope, which the
            // pass-through checks after it confirm.
            Bridge.end();
        }
        assertSame(got, Bridge.region(got, 1, 2, null));
        assertSame(got, Bridge.regionXZ(got, 1, 2, 0, 0));
    }

    /**
     * Minimal holders of an entries list of data/weight pairs, the shape passed to
     * Bridge.weighted.
     */
    static final class Pick { final List<Entry> entries = new ArrayList<>(); }

    static final class Entry {
        final Object data;
        final int weight;
        Entry(Object data, int weight) { this.data = data; this.weight = weight; }
    }

    @Test
    void weightedPickFollowsTheWeights() {
        Pick p = new Pick();
        p.entries.add(new Entry("light", 1));
        p.entries.add(new Entry("heavy", 3));
        // The fixed seed makes the draws repeatable; weights 1 and 3 give heavy 3 of 4 picks, and
        // the 0.015 tolerance allows 15000 ± 300 of 20000.
        Random r = new Random(7);
        int heavy = 0;
        for (int i = 0; i < 20000; i++) if (Bridge.weighted(p, r).equals("heavy")) heavy++;
        assertEquals(0.75, heavy / 20000.0, 0.015);
        // An empty list has nothing to pick and must throw.
        assertThrows(RuntimeException.class, () -> Bridge.weighted(new Pick(), r));
    }

    @Test
    void dungeonTakesTheArgumentOnlyForPurpursDefaultSeed() throws Exception {
        // dungeonDefault caches the config value, so the test clears it through reflection to
        // force a fresh read.
        Field cache = Bridge.class.getDeclaredField("dungeonDefault");
        cache.setAccessible(true);
        Object field = "field", arg = "arg";
        try {
            PurpurConfig.dungeonSeed = -1;
            cache.set(null, null);
            assertSame(arg, Bridge.dungeon(field, arg));
            PurpurConfig.dungeonSeed = 5;
            assertSame(arg, Bridge.dungeon(field, arg)); // read once
            // Only after the cache is cleared does seed 5 take effect, and then the field value
            // wins.
            cache.set(null, null);
            assertSame(field, Bridge.dungeon(field, arg));
        } finally {
            PurpurConfig.dungeonSeed = -1;
            cache.set(null, null);
        }
    }

    @Test
    void itemFluidKeepsPushesOnSyncTicksNearPlayers() {
        Object item = new Object();
        // itemCut counts dropped pushes; the calls below drop exactly two, at ticks 3 and 8, while
        // the false request is not counted.
        long cut = Bridge.itemCut;
        assertFalse(Bridge.itemFluid(false, 0, item));
        assertFalse(Bridge.itemFluid(true, 3, item));
        assertTrue(Bridge.itemFluid(true, 16, item)); // NEAR unbound
        // NEAR reporting no player nearby drops the push even on sync tick 8.
        Bridge.NEAR = o -> false;
        assertFalse(Bridge.itemFluid(true, 8, item));
        Bridge.NEAR = o -> { throw new IllegalStateException(); };
        assertTrue(Bridge.itemFluid(true, 8, item)); // a failing check keeps the push
        assertEquals(cut + 2, Bridge.itemCut);
        Bridge.NEAR = null;
        // ITEM_EVERY 1 makes every tick a sync tick, and SYNC off stops the dropping altogether.
        Bridge.ITEM_EVERY = 1;
        assertTrue(Bridge.itemFluid(true, 3, item));
        Bridge.ITEM_EVERY = 8;
        Bridge.SYNC = false;
        assertTrue(Bridge.itemFluid(true, 3, item));
    }

    @Test
    void leafPosSendsFarPosForChangesLeafAccepts() {
        Object pos = "pos", far = "far", a = new Object(), b = new Object();
        assertSame(pos, Bridge.leafPos(pos, a, b)); // unbound
        Bridge.FAR_POS = far;
        // LEAF accepts only changes from a; with FAR_POS set, a to b goes out as far, b to a is
        // rejected and keeps pos, and only the accepted call raises leafCut by one.
        Bridge.LEAF = (old, now) -> old == a;
        long cut = Bridge.leafCut;
        assertSame(far, Bridge.leafPos(pos, a, b));
        assertSame(pos, Bridge.leafPos(pos, a, a)); // the same state object is never a change
        assertSame(pos, Bridge.leafPos(pos, b, a));
        assertEquals(cut + 1, Bridge.leafCut);
        // With LEAF_ON off the position is kept even though LEAF would accept.
        Bridge.LEAF_ON = false;
        assertSame(pos, Bridge.leafPos(pos, a, b));
    }

    @Test
    void impulseDropsRisingEdgesOfMobsInThisThreadsCollidePhase() throws Exception {
        // Outside a collide phase a mob's rising edge is kept.
        assertTrue(Bridge.impulse(true, false, true, false));
        Bridge.collideBegin();
        assertFalse(Bridge.impulse(true, false, true, false));
        assertTrue(Bridge.impulse(true, false, true, true)); // player
        assertTrue(Bridge.impulse(true, true, true, false)); // already set
        assertTrue(Bridge.impulse(true, false, false, false)); // not living
        boolean[] other = new boolean[1];
        // The other thread has no phase, so its impulse is kept, and its collideEnd leaves this
        // thread's phase open, as the drop right after the join shows.
        Thread t = new Thread(() -> {
            other[0] = Bridge.impulse(true, false, true, false);
            Bridge.collideEnd(); // not this thread's phase to end
        });
        t.start();
        t.join(5000);
        assertTrue(other[0]);
        assertFalse(Bridge.impulse(true, false, true, false));
        Bridge.collideEnd();
        assertTrue(Bridge.impulse(true, false, true, false));
    }

    @Test
    void jumpDropsRisingEdgesOfNonPlayersWhileSyncIsOn() {
        // A mob's rising edge is dropped, while a player or an impulse already set keeps it.
        assertFalse(Bridge.jump(true, false, false));
        assertTrue(Bridge.jump(true, false, true));
        assertTrue(Bridge.jump(true, true, false));
        Bridge.SYNC = false;
        assertTrue(Bridge.jump(true, false, false));
    }
}
