/*
 * Rewrites the bytecode of the entity, living entity, item entity and server level classes, both
 * as they load and by retransforming ones already loaded, so that chosen values pass through
 * static methods on the bridge class. The constructor resolves every class, method and field name
 * once, through the mappings or as raw names when none are given. `install` registers the
 * transformer and retransforms the loaded targets. `transform` then gives each matching instance
 * method one visitor. `ItemTick` filters a fluid-update result, `SyncWrite` filters boolean flag
 * writes, `LeafSend` filters a block position, and `Collide` brackets a push with begin and end
 * calls.
 */
package crux.paperagent;

import crux.paperagent.asm.ClassReader;
import crux.paperagent.asm.ClassVisitor;
import crux.paperagent.asm.ClassWriter;
import crux.paperagent.asm.MethodVisitor;
import crux.paperagent.asm.Opcodes;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class-file transformer that hooks entity impulse/jump flag writes, the item
 * entity's fluid update, entity pushes and block update sends, and routes
 * them through the bridge.
 */
final class EntitySync implements ClassFileTransformer {
    /**
     * Internal name of the class that every inserted INVOKESTATIC calls; the descriptors written
     * below must match the methods declared there.
     */
    static final String BRIDGE = "crux/paperagent/bridge/Bridge";

    // flag writes observed by SyncWrite
    final Set<String> syncField = new HashSet<>();
    /**
     * Int field read by `ItemTick`, always through owner `ent`.
     */
    final String tickField;
    /**
     * Names of `()Z` methods whose call inside the item tick is followed by the bridge call; the
     * unmapped branch adds two names, the mapped branch one.
     */
    final Set<String> fluid = new HashSet<>();
    final String itemTick; // ItemEntity.tick
    final String ent, liv, item, player;

    // server level and chunk cache used by LeafSend
    final String level, chunkCache, blockPos;

    // push: Entity.push / applyEntityCollision
    final String pushEntity, pushEntityDesc; // Entity.push(Entity) -> Collide
    /**
     * A set so that both the mapped and the raw name `push` match, since the mapped branch adds
     * both.
     */
    final Set<String> pushDdd = new HashSet<>(); // Entity.push(DDD) -> SyncWrite
    final String jump; // LivingEntity.jumpFromGround -> SyncWrite
    // block update: sendBlockUpdated(...) on the server level
    final String sendBlockUpdated, sendDesc, blockChanged, blockChangedDesc;
    /**
     * When true, only the entity and living entity classes are transformed, and the level and item
     * hooks are never built.
     */
    final boolean v112;

    /**
     * A null `n` means the raw names are used as they stand; otherwise each name goes through the
     * mappings, which hand back the input unchanged when nothing matches. For example, with no
     * mappings `ent` is "net/minecraft/world/entity/Entity". Every final field is assigned exactly
     * once on each branch.
     */
    EntitySync(Names n, boolean v112) {
        this.v112 = v112;
        // 1.12.2 only gets the entity hooks: push, addVelocity and jump.
        if (v112) {
            final String e = "net/minecraft/entity/Entity";
            ent = n.cls(e);
            liv = n.cls("net/minecraft/entity/EntityLivingBase");
            item = n.cls("net/minecraft/entity/item/EntityItem");
            player = n.cls("net/minecraft/entity/player/EntityPlayer");
            syncField.add(n.field(e, "isAirBorne")); // hasImpulse equivalent
            tickField = n.field(e, "ticksExisted");
            itemTick = null;
            pushEntity = n.method(e, "applyEntityCollision", "(Lnet/minecraft/entity/Entity;)V");
            pushEntityDesc = n.desc("(Lnet/minecraft/entity/Entity;)V");
            pushDdd.add(n.method(e, "addVelocity", "(DDD)V"));
            jump = n.method("net/minecraft/entity/EntityLivingBase", "jump", "()V");
            // Assigned only to satisfy the final fields; `transform` never builds `LeafSend` on
            // this path, because `isLevel` is false.
            sendBlockUpdated = blockChanged = sendDesc = blockChangedDesc = null; // unused
            blockPos = chunkCache = level = null; // unused
            return;
        }
        final String e = "net/minecraft/world/entity/Entity";
        final String l = "net/minecraft/world/entity/LivingEntity";
        final String it = "net/minecraft/world/entity/item/ItemEntity";
        final String ed = "(Lnet/minecraft/world/entity/Entity;)V";
        final String L = "net/minecraft/server/level/ServerLevel";
        final String C = "net/minecraft/server/level/ServerChunkCache";
        final String BP = "net/minecraft/core/BlockPos";
        // Descriptor of `sendBlockUpdated` in raw names: a position, two block states and an int
        // flag; it is mapped through `n.desc` when mappings exist.
        final String sd = "(L" + BP + ";Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/state/BlockState;I)V";
        final String bd = "(L" + BP + ";)V";
        level = n == null ? L : n.cls(L);
        chunkCache = n == null ? C : n.cls(C);
        sendBlockUpdated = n == null ? "sendBlockUpdated" : n.method(L,
            "sendBlockUpdated", sd);
        sendDesc = n == null ? sd : n.desc(sd);
        blockPos = n == null ? BP : n.cls(BP);
        blockChanged = n == null ? "blockChanged" : n.method(C,
            "blockChanged", bd);
        blockChangedDesc = n == null ? bd : n.desc(bd);
        ent = n == null ? e : n.cls(e);
        liv = n == null ? l : n.cls(l);
        item = n == null ? it : n.cls(it);
        player = n == null ? "net/minecraft/world/entity/player/Player"
            : n.cls("net/minecraft/world/entity/player/Player");
        if (n == null) { // no mappings: unmapped names
            syncField.add("needsSync");
            syncField.add("hasImpulse");
            tickField = "tickCount";
            fluid.add("updateFluidInteraction");
            fluid.add("updateInWaterStateAndDoFluidPushing");
            itemTick = "tick";
            pushEntity = "push";
            pushEntityDesc = ed;
            pushDdd.add("push");
            jump = "jumpFromGround";
        } else {
            syncField.add(n.field(e, "hasImpulse"));
            tickField = n.field(e, "tickCount");
            fluid.add(n.method(e, "updateInWaterStateAndDoFluidPushing", "()Z"));
            itemTick = n.method(it, "tick", "()V");
            pushEntity = n.method(e, "push", ed);
            pushEntityDesc = n.desc(ed);
            pushDdd.add(n.method(e, "push", "(DDD)V"));
            // also match the unmapped name
            pushDdd.add("push");
            jump = n.method(l, "jumpFromGround", "()V");
        }
    }

    /**
     * Internal names matched against already loaded classes in `install`; `item` and `level` are
     * left out when `v112` is set, matching the flags in `transform`.
     */
    Set<String> targets() {
        final Set<String> s = new HashSet<>();
        s.add(ent);
        s.add(liv);
        if (!v112) {
            s.add(item);
            s.add(level);
        }
        return s;
    }

    /** Installs the transformer and retransforms already loaded targets; returns {@code null}. */
    static String install(final Instrumentation inst, final EntitySync sync)
            throws Exception {
        // Registering with `true` marks the transformer as able to retransform, which
        // `retransformClasses` needs in order to pass already loaded classes through `transform`.
        inst.addTransformer(sync, true);
        final Set<String> t = sync.targets();
        final List<Class<?>> again = new ArrayList<>();
        for (final Class<?> c : inst.getAllLoadedClasses()) {
            // `getName` uses dots, so it is turned into the slash form that the target set holds;
            // classes loaded after this point reach `transform` on their own.
            if (t.contains(c.getName().replace('.', '/'))) again.add(c);
        }
        if (!again.isEmpty()) {
            inst.retransformClasses(again.toArray(new Class[0]));
        }
        // Always returns null.
        return null;
    }

    @Override
    public byte[] transform(final ClassLoader loader, final String name,
            final Class<?> redefined, final ProtectionDomain pd, final byte[] bytes) {
        // `name` arrives in internal slash form; these flags are computed once per class and
        // captured by the visitor below.
        final boolean isEnt = name.equals(ent);
        final boolean isLiv = name.equals(liv);
        final boolean isItem = !v112 && name.equals(item);
        final boolean isLevel = !v112 && name.equals(level);
        // Returning null tells the instrumentation to keep the original bytes.
        if (!isEnt && !isLiv && !isItem && !isLevel) return null;
        try {
            final ClassReader r = new ClassReader(bytes);
            // Building the writer from the reader copies untouched methods as they are.
            // COMPUTE_MAXS is needed because the inserted code stacks more values. The inserted
            // sequences contain no jumps and leave the stack shape as it was, so the existing
            // frames still hold.
            final ClassWriter w = new ClassWriter(r, ClassWriter.COMPUTE_MAXS);
            r.accept(new ClassVisitor(Opcodes.ASM9, w) {
                @Override
                public MethodVisitor visitMethod(final int acc, final String m,
                        final String desc, final String sig, final String[] ex) {
                    final MethodVisitor mv = super.visitMethod(acc, m, desc, sig, ex);
                    // Every visitor below loads slot 0 as the receiver, so static methods are
                    // never hooked.
                    if ((acc & Opcodes.ACC_STATIC) != 0) return mv;
                    // The checks run in order and the first match wins, so a method gets at most
                    // one visitor.
                    if (isItem && m.equals(itemTick) && desc.equals("()V")) {
                        return new ItemTick(mv); // ItemEntity.tick: fluid update
                    }
                    if (isEnt && m.equals(pushEntity)
                            && desc.equals(pushEntityDesc)) {
                        return new Collide(mv); // push
                    }
                    // Any descriptor that begins with three doubles and returns void matches, for
                    // example `(DDD)V`.
                    if (isEnt && pushDdd.contains(m)
                            && desc.startsWith("(DDD") && desc.endsWith(")V")) {
                        return new SyncWrite(mv, "impulse");
                    }
                    if (isLiv && m.equals(jump) && desc.equals("()V")) {
                        return new SyncWrite(mv, "jump");
                    }
                    if (isLevel && m.equals(sendBlockUpdated)
                            && desc.equals(sendDesc)) {
                        return new LeafSend(mv);
                    }
                    return mv;
                }
            }, 0);
            return w.toByteArray();
        } catch (final Throwable t) { // leave the class unchanged
            System.err.println("[Crux] paper agent (entity sync): " + name + " "
                + t);
            return null;
        }
    }

    /** After a fluid update call in the item tick, passes its result, the tick
     * count and the entity through {@code Bridge.itemFluid}. */
    final class ItemTick extends MethodVisitor {
        ItemTick(final MethodVisitor mv) {
            super(Opcodes.ASM9, mv);
        }

        @Override
        public void visitMethodInsn(final int op, final String owner,
                final String mn, final String d, final boolean itf) {
            // The original call is emitted first so its boolean sits on the stack. The tick count
            // and `this` are then pushed, and `Bridge.itemFluid(result, tick, entity)` returns the
            // boolean that replaces the original result.
            super.visitMethodInsn(op, owner, mn, d, itf);
            if (op != Opcodes.INVOKEVIRTUAL || !d.equals("()Z")
                    || !fluid.contains(mn)) return;
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitFieldInsn(Opcodes.GETFIELD, ent, tickField, "I");
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "itemFluid",
                "(ZILjava/lang/Object;)Z", false);
            // Runs while the hook is being woven, not each time the game executes it.
            Agent.mark("itemSync");
        }
    }

    /** Routes writes of the impulse flag through the bridge, which decides the value stored. */
    final class SyncWrite extends MethodVisitor {
        /**
         * Picks which bridge method and which arguments are used in `visitFieldInsn`.
         */
        private final String kind; // "impulse" or "jump"

        SyncWrite(final MethodVisitor mv, final String kind) {
            super(Opcodes.ASM9, mv);
            this.kind = kind;
        }

        @Override
        public void visitFieldInsn(final int op, final String owner,
                final String fn, final String d) {
            // The owner is not checked: any boolean PUTFIELD in the hooked method to a name in
            // `syncField` is rerouted.
            if (op == Opcodes.PUTFIELD && d.equals("Z")
                    && syncField.contains(fn)) {
                // stack: obj, val
                super.visitInsn(Opcodes.SWAP); //              val, obj
                super.visitInsn(Opcodes.DUP_X1); //            obj, val, obj
                super.visitInsn(Opcodes.DUP); //               obj, val, obj, obj
                super.visitFieldInsn(Opcodes.GETFIELD, owner, fn, d); // obj, val, obj, old
                super.visitInsn(Opcodes.SWAP); //              obj, val, old, obj
                if (kind.equals("impulse")) {
                    // Stack becomes obj, val, old, obj, obj, then the two INSTANCEOF checks leave
                    // obj, val, old, isLiving, isPlayer for `impulse(val, old, isLiving,
                    // isPlayer)`.
                    super.visitInsn(Opcodes.DUP);
                    super.visitTypeInsn(Opcodes.INSTANCEOF, liv);
                    super.visitInsn(Opcodes.SWAP);
                    super.visitTypeInsn(Opcodes.INSTANCEOF, player);
                    super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "impulse",
                        "(ZZZZ)Z", false);
                    Agent.mark("pushImpulse");
                } else { // jump
                    // Stack becomes obj, val, old, isPlayer for `jump(val, old, isPlayer)`.
                    super.visitTypeInsn(Opcodes.INSTANCEOF, player);
                    super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "jump",
                        "(ZZZ)Z", false);
                    Agent.mark("jumpSync");
                }
                // stack: obj, new val
            }
            // The original PUTFIELD always runs, storing the bridge's value when a hook was
            // inserted.
            super.visitFieldInsn(op, owner, fn, d);
        }
    }

    /** {@code ServerLevel.sendBlockUpdated}: passes the position given to
     * {@code blockChanged} through {@code Bridge.leafPos}. */
    final class LeafSend extends MethodVisitor {
        LeafSend(final MethodVisitor mv) {
            super(Opcodes.ASM9, mv);
        }

        @Override
        public void visitMethodInsn(final int op, final String owner,
                final String mn, final String d, final boolean itf) {
            // At this call the stack holds the chunk cache and the position. Slots 2 and 3 hold
            // the old and new block states: slot 0 is `this` and slot 1 the position, all
            // references.
            if (op == Opcodes.INVOKEVIRTUAL && owner.equals(chunkCache)
                    && mn.equals(blockChanged)
                    && d.equals(blockChangedDesc)) {
                // pos -> Bridge.leafPos(pos, oldState, newState)
                super.visitVarInsn(Opcodes.ALOAD, 2);
                super.visitVarInsn(Opcodes.ALOAD, 3);
                super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "leafPos",
                    "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;",
                    false);
                // `leafPos` returns Object, so the cast restores the type that the unchanged
                // `blockChanged` descriptor needs to verify.
                super.visitTypeInsn(Opcodes.CHECKCAST, blockPos);
                Agent.mark("leafSync");
            }
            super.visitMethodInsn(op, owner, mn, d, itf);
        }
    }

    /** Brackets the push body with {@code Bridge.collideBegin} / {@code collideEnd}. */
    static final class Collide extends MethodVisitor {
        /**
         * Static because it reads no fields of the enclosing transformer.
         */
        Collide(final MethodVisitor mv) {
            super(Opcodes.ASM9, mv);
        }

        @Override
        public void visitCode() {
            super.visitCode();
            // Emitted at method entry, before any original instruction.
            super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "collideBegin",
                "()V", false);
            Agent.mark("pushSync");
        }

        @Override
        public void visitInsn(final int op) {
            // Inserted before every void return; an exception leaving the method passes no RETURN,
            // so `collideEnd` is not called on that path.
            if (op == Opcodes.RETURN) {
                super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "collideEnd",
                    "()V", false);
            }
            super.visitInsn(op);
        }
    }

    /** Mappings: the already loaded ones if present, else from the gzipped
     * tiny file or the paper jar. */
    static Names names(final String paperJar, final String tinyGz,
            final ClassLoader server) throws Exception {
        // Mappings already held by `Agent.OLD` take priority. After that the gzipped file wins
        // over the jar, and `Names.load` returns null when the jar has no mapping entry.
        final Names n = Agent.OLD;
        if (n != null) return n;
        return tinyGz != null ? Names.loadGz(new File(tinyGz), server)
            : Names.load(new File(paperJar), server);
    }
}
