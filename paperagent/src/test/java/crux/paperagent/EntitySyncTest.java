/*
 * Checks EntitySync's rewrites by loading small host classes through Hosts, renamed to Minecraft's
 * Mojang names and passed through the transformer, then reading fields on their instances. Each
 * nested class holds only the members whose bodies make the calls under test. Bridge flags are set
 * before each test and LEAF and FAR_POS cleared after, because Bridge state is static and shared
 * with other tests.
 */
package crux.paperagent;

import crux.paperagent.bridge.Bridge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static crux.paperagent.Hosts.call;
import static crux.paperagent.Hosts.get;
import static crux.paperagent.Hosts.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/** EntitySync without mappings (Mojang names) on entity, item and level hosts. */
class EntitySyncTest {
    public static class Ent {
        public boolean hasImpulse;
        public int tickCount;
        public void push(double x, double y, double z) { hasImpulse = true; }
        /**
         * push(Ent) is the collision path in these hosts: it reaches the three-double push of the
         * other entity, whose impulse the tests read.
         */
        public void push(Ent other) { other.push(0.1, 0, 0); }
        public boolean updateInWaterStateAndDoFluidPushing() { return true; }
    }
    public static class Liv extends Ent { public void jumpFromGround() { hasImpulse = true; } }
    public static class Plr extends Liv {}
    public static class Item extends Ent {
        public boolean pushed;
        /**
         * tick stores the fluid push result so a test can see whether it was kept.
         */
        public void tick() { pushed = updateInWaterStateAndDoFluidPushing(); }
    }
    public static class Pos {}
    public static class State {}
    public static class Cache {
        public Object last;
        public void blockChanged(Pos p) { last = p; }
    }
    public static class Level {
        public final Cache chunkSource = new Cache();
        /**
         * The position reaches the chunk cache, whose last field records which position was sent.
         */
        public void sendBlockUpdated(Pos p, State old, State now, int flags) { chunkSource.blockChanged(p); }
    }

    /**
     * Each placeholder name pairs with the class name it is renamed to before EntitySync
     * transforms it.
     */
    final Hosts h = new Hosts(EntitySyncTest.class, Hosts.of(new EntitySync(null, false)),
            "Ent", "net/minecraft/world/entity/Entity", "Liv", "net/minecraft/world/entity/LivingEntity",
            "Plr", "net/minecraft/world/entity/player/Player", "Item", "net/minecraft/world/entity/item/ItemEntity",
            "Pos", "net/minecraft/core/BlockPos", "State", "net/minecraft/world/level/block/state/BlockState",
            "Cache", "net/minecraft/server/level/ServerChunkCache", "Level", "net/minecraft/server/level/ServerLevel");

    @BeforeEach
    void sync() {
        Bridge.SYNC = true;
        Bridge.ITEM_EVERY = 8;
        Bridge.LEAF_ON = true;
    }

    @AfterEach
    void reset() {
        Bridge.LEAF = null;
        Bridge.FAR_POS = null;
    }

    @Test
    void pushesOfMobsDuringACollisionLoseTheirImpulse() throws Exception {
        Object pusher = h.make("net/minecraft/world/entity/Entity");
        Object mob = h.make("net/minecraft/world/entity/LivingEntity"), player = h.make("net/minecraft/world/entity/player/Player");
        // The same pusher pushes a mob and a player; only the mob loses its impulse.
        call(pusher, "push", mob);
        call(pusher, "push", player);
        assertEquals(false, get(mob, "hasImpulse"));
        assertEquals(true, get(player, "hasImpulse"));
        // A direct push outside push(Ent) keeps the impulse.
        call(mob, "push", 0.1, 0.0, 0.0); // not inside a collision
        assertEquals(true, get(mob, "hasImpulse"));
    }

    @Test
    void jumpsOfNonPlayersLoseTheirImpulse() throws Exception {
        Object mob = h.make("net/minecraft/world/entity/LivingEntity"), player = h.make("net/minecraft/world/entity/player/Player");
        // Only the player keeps its jump impulse, since SYNC is on.
        call(mob, "jumpFromGround");
        call(player, "jumpFromGround");
        assertEquals(false, get(mob, "hasImpulse"));
        assertEquals(true, get(player, "hasImpulse"));
    }

    @Test
    void itemFluidPushesAreKeptOnlyOnSyncTicks() throws Exception {
        Object item = h.make("net/minecraft/world/entity/item/ItemEntity");
        set(item, "tickCount", 3);
        // Tick 3 is not a sync tick for ITEM_EVERY 8, so the push is dropped; tick 8 below keeps
        // it with NEAR unbound.
        call(item, "tick");
        assertEquals(false, get(item, "pushed"));
        set(item, "tickCount", 8);
        call(item, "tick");
        assertEquals(true, get(item, "pushed"));
    }

    @Test
    void blockUpdatesLeafAcceptsAreSentForTheFarPosition() throws Exception {
        Object level = h.make("net/minecraft/server/level/ServerLevel"), pos = h.make("net/minecraft/core/BlockPos");
        Object far = h.make("net/minecraft/core/BlockPos");
        Object a = h.make("net/minecraft/world/level/block/state/BlockState"), b = h.make("net/minecraft/world/level/block/state/BlockState");
        Bridge.FAR_POS = far;
        // LEAF accepts exactly a to b, so the chunk cache receives far instead of pos.
        Bridge.LEAF = (old, now) -> old == a && now == b;
        call(level, "sendBlockUpdated", pos, a, b, 3);
        assertSame(far, get(get(level, "chunkSource"), "last"));
    }
}
