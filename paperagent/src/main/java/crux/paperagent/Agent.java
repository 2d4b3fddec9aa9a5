/*
 * Rewrites server classes with ASM when they are loaded or retransformed, so that chunk
 * generation, lighting, chunk sending and block-tick code call static methods on the bridge class.
 * start must run first: it puts the bridge jar on the bootstrap path, keeps the Instrumentation,
 * and registers Patch for current Mojang-named chunk task, region, Moonrise light and player
 * loader classes, plus Netty17 for this program's own classes. oldPaper, spigotNew and entitySync
 * later load name mappings into the shared volatile fields OLD and NEWN and add or rerun
 * transformers; all of them return "no agent" until start has stored the Instrumentation. Every
 * inserted hook calls mark, which records a tag in DONE and publishes the sorted list to the
 * bridge.
 */
package crux.paperagent;

import crux.paperagent.asm.ClassReader;
import crux.paperagent.asm.ClassVisitor;
import crux.paperagent.asm.ClassWriter;
import crux.paperagent.asm.Handle;
import crux.paperagent.asm.Label;
import crux.paperagent.asm.MethodVisitor;
import crux.paperagent.asm.Opcodes;
import crux.paperagent.asm.Type;
import crux.paperagent.asm.commons.ClassRemapper;
import crux.paperagent.asm.commons.Remapper;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.jar.JarFile;

/** Java agent that rewrites server chunk generation, lighting and chunk sending classes to call into the bridge. */
public final class Agent {
    /**
     * Only static members are used; the class is never instantiated.
     */
    private Agent() {}

    /** what has been patched so far */
    static final java.util.Set<String> DONE = new java.util.TreeSet<>();
    /**
     * Set before the try block under the start lock, so a second premain or agentmain call does
     * nothing, even after a first call that failed.
     */
    private static volatile boolean started;
    /**
     * Stored only after the bridge jar has been appended. The later entry points read it into a
     * local and report "no agent" while it is null.
     */
    private static volatile Instrumentation INST;
    /**
     * Read by runtimeClass. It is set by oldPaper, by spigotNew together with NEWN, or by
     * entitySync when still null.
     */
    public static volatile Names OLD;
    /** Set once oldPaper has registered OldPatch; later calls return null at once. */
    private static volatile boolean oldOn;
    /** names used to map Mojang names on a Spigot server, or null when the server runs Mojang names */
    static volatile Names NEWN;
    /**
     * Set only after EntitySync.install reports success, so a failed install can be attempted
     * again.
     */
    private static volatile boolean entitySyncOn;
    /**
     * Mojang internal names. Patch passes TASKS, REGION and CTX through rc, so the same constants
     * serve both Mojang-named and Spigot-named servers.
     */
    static final String TASKS = "net/minecraft/world/level/chunk/status/ChunkStatusTasks";
    static final String REGION = "net/minecraft/server/level/WorldGenRegion";
    static final String CTX = "net/minecraft/world/level/chunk/status/WorldGenContext";
    /**
     * Every inserted INVOKESTATIC names this owner. It resolves from any classloader only because
     * start appends the bridge jar to the bootstrap search path.
     */
    static final String BRIDGE = "crux/paperagent/bridge/Bridge";
    // Moonrise light task
    static final String MOON_LIGHT = "ca/spottedleaf/moonrise/patches/chunk_system/scheduling/task/ChunkLightTask";
    /**
     * This is a prefix with no closing parenthesis, and Patch compares it with startsWith, so any
     * parameters after the chunk are accepted. Slot 0 is this, slot 1 the scheduler, slot 2 the
     * level, slots 3 and 4 the two ints, and slot 5 the chunk, which is why MoonLight loads slots
     * 2 and 5.
     */
    static final String MOON_LIGHT_INIT = "(Lca/spottedleaf/moonrise/patches/chunk_system/scheduling/ChunkTaskScheduler;"
            + "Lnet/minecraft/server/level/ServerLevel;II"
            + "Lnet/minecraft/world/level/chunk/ChunkAccess;";
    /**
     * The two packagings of the player chunk loader get the same sendChunk and updateQueues hooks.
     * Their names are never passed through rc.
     */
    static final String PCL_MOON = "ca/spottedleaf/moonrise/patches/chunk_system/player/RegionizedPlayerChunkLoader$PlayerChunkLoaderData";
    static final String PAPER_LIGHT = "io/papermc/paper/chunk/system/scheduling/ChunkLightTask";
    static final String PAPER_SCHED = "io/papermc/paper/chunk/system/scheduling/ChunkTaskScheduler";
    static final String PCL_OLD = "io/papermc/paper/chunk/system/RegionizedPlayerChunkLoader$PlayerChunkLoaderData";
    static final String TASK_DESC = "(Lnet/minecraft/world/level/chunk/status/WorldGenContext;Lnet/minecraft/world/level/chunk/status/ChunkStep;"
            + "Lnet/minecraft/util/StaticCache2D;Lnet/minecraft/world/level/chunk/ChunkAccess;)Ljava/util/concurrent/CompletableFuture;";
    static final String LE_DESC = "()Lnet/minecraft/world/level/lighting/LevelLightEngine;";
    static final String GC4_DESC = "(IILnet/minecraft/world/level/chunk/status/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/ChunkAccess;";
    static final String GC2_DESC = "(II)Lnet/minecraft/world/level/chunk/ChunkAccess;";
    static final String LEVEL_DESC = "()Lnet/minecraft/server/level/ServerLevel;";
    static final String CENTER_DESC = "()Lnet/minecraft/world/level/ChunkPos;";
    // Mojang class, method and descriptor names mapped through NEWN when it is set
    static String rc(String moj) { Names n = NEWN; return n == null ? moj : n.cls(moj); }
    /**
     * The owner and descriptor stay in Mojang form because the Names lookup is keyed on them; only
     * the returned method name is in runtime form.
     */
    static String rm(String owner, String name, String mojDesc) {
        Names n = NEWN; return n == null ? name : n.method(owner, name, mojDesc); }
    static String rd(String mojDesc) { Names n = NEWN; return n == null ? mojDesc : n.desc(mojDesc); }


    /**
     * Load at launch and attach at runtime both go through start. args is an optional path to the
     * bridge jar.
     */
    public static void premain(String args, Instrumentation inst) { start(args, inst); }
    public static void agentmain(String args, Instrumentation inst) { start(args, inst); }

    private static synchronized void start(String args, Instrumentation inst) {
        if (started) return;
        started = true;
        try {
            // the bridge goes on the bootstrap path so classes of every classloader can link to it
            String bridge = (args != null && !args.isEmpty()) ? args
                    : new File(new File(
                    Agent.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(),
                    "crux-paper-bridge.jar").getPath();
            // If the jar cannot be opened, JarFile throws. The catch below then records the
            // failure, and INST stays null, so the later entry points report "no agent".
            inst.appendToBootstrapClassLoaderSearch(new JarFile(bridge));
            INST = inst;
            // Patch is registered as retransform-capable so retransformClasses below can apply it
            // to classes that are already loaded. Netty17 is not, so it only sees classes as they
            // are first defined.
            inst.addTransformer(new Patch(), true);
            inst.addTransformer(new Netty17(), false);
            // retransform the target classes that are already loaded
            List<Class<?>> again = new ArrayList<>();
            // Names are compared in Mojang form because NEWN is still null at this point. On a
            // Spigot server the differently named task and region classes are retransformed later
            // by spigotNew.
            for (Class<?> c : inst.getAllLoadedClasses()) {
                String n = c.getName().replace('.', '/');
                if (n.equals(TASKS) || n.equals(REGION) || n.equals(MOON_LIGHT) || n.equals(PCL_MOON) || n.equals(PCL_OLD)) again.add(c);
            }
            // Targets that are not loaded yet need no retransform; Patch rewrites them when they
            // are first defined.
            if (!again.isEmpty()) inst.retransformClasses(again.toArray(new Class[0]));
            // The outcome is left in a system property: "on" on success, or "fail" followed by the
            // throwable.
            System.setProperty("crux.paperagent", "on");
        } catch (Throwable t) {
            System.setProperty("crux.paperagent", "fail " + t);
        }
    }

    /**
     * This shortcut reads the mappings from the server jar, so no tinyGz is given and OldPatch
     * always gets form 0.
     */
    public static synchronized String oldPaper(String paperJar, ClassLoader server) {
        return oldPaper(paperJar, null, server);
    }

    /** Installs the hooks for older servers; returns null on success, otherwise the reason it failed. */
    public static synchronized String oldPaper(String paperJar, String tinyGz, ClassLoader server) {
        try {
            Instrumentation inst = INST;
            if (inst == null) return "no agent";
            // After a successful call, later calls return null without doing anything, so OldPatch
            // is registered at most once.
            if (oldOn) return null;
            // A given tinyGz file takes precedence over the jar. If the chosen loader returns
            // null, the method returns "no reobf.tiny" and OLD stays as it was.
            Names n = tinyGz != null ? Names.loadGz(new File(tinyGz), server) : Names.load(new File(paperJar), server);
            if (n == null) return "no reobf.tiny";
            OLD = n;
            // The form is taken from substrings of the mapping path, tested in this order: 1.12,
            // 1.8.8, 1.7.10, 1.16. For example, a path containing 1.16.5 gives 1, one containing
            // 1.12.2 gives 2, and no match or a null tinyGz gives 0, the default hook set.
            OldPatch p = new OldPatch(n,
                    tinyGz == null ? 0
                    : tinyGz.contains("1.12") ? 2
                    : tinyGz.contains("1.8.8") ? 3 : tinyGz.contains("1.7.10") ? 4 : tinyGz.contains("1.16") ? 1 : 0);
            // After registration, every loaded class whose runtime internal name is a key of the
            // hook table is retransformed, so classes loaded before this call also get their
            // hooks.
            inst.addTransformer(p, true);
            oldOn = true;
            List<Class<?>> again = new ArrayList<>();
            for (Class<?> c : inst.getAllLoadedClasses()) {
                if (p.hooks.containsKey(c.getName().replace('.', '/'))) again.add(c);
            }
            if (!again.isEmpty()) inst.retransformClasses(again.toArray(new Class[0]));
            return null;
        } catch (Throwable t) {
            return String.valueOf(t);
        }
    }

    /** Loads the name mappings for a Spigot server running newer versions and retransforms the chunk task classes. */
    public static synchronized String spigotNew(String tinyGz, ClassLoader server) {
        try {
            Instrumentation inst = INST;
            if (inst == null) return "no agent";
            // Only the first call loads mappings; later ones return null at once.
            if (NEWN != null) return null;
            Names n = Names.loadGz(new File(tinyGz), server);
            // NEWN is assigned before the scan so rc below yields Spigot names. OLD gets the same
            // names so runtimeClass maps with them too.
            NEWN = n;
            OLD = n;
            List<Class<?>> again = new ArrayList<>();
            for (Class<?> c : inst.getAllLoadedClasses()) {
                String cn = c.getName().replace('.', '/');
                // Only the chunk task and region classes are retransformed here. The Moonrise and
                // player loader classes are never mapped and were already handled at start.
                if (cn.equals(rc(TASKS)) || cn.equals(rc(REGION))) again.add(c);
            }
            if (!again.isEmpty()) inst.retransformClasses(again.toArray(new Class[0]));
            return null;
        } catch (Throwable t) {
            return String.valueOf(t);
        }
    }

    /**
     * Names come from EntitySync only when a paper jar is given; with a null paperJar no names are
     * loaded and EntitySync is built with null. The method returns null on success and otherwise a
     * reason string.
     */
    public static synchronized String entitySync(String paperJar, String tinyGz, ClassLoader server) {
        try {
            Instrumentation inst = INST;
            if (inst == null) return "no agent";
            if (entitySyncOn) return null;
            Names n = paperJar == null ? null : EntitySync.names(paperJar, tinyGz, server);
            if (paperJar != null && n == null) return "no reobf.tiny";
            // These names only fill OLD when nothing has set it yet, so names from oldPaper or
            // spigotNew are kept.
            if (OLD == null && n != null) OLD = n;
            // The boolean given to EntitySync is true exactly when the mapping path contains 1.12.
            String why = EntitySync.install(inst, new EntitySync(n, tinyGz != null && tinyGz.contains("1.12")));
            if (why == null) entitySyncOn = true;
            return why;
        } catch (Throwable t) {
            return String.valueOf(t);
        }
    }

    /** map a dotted Mojang class name to its runtime name */
    public static String runtimeClass(String mojDotted) {
        // With OLD set, net.minecraft.server.level.ServerLevel is converted to slashes, looked up
        // with Names.cls, and converted back to dots. With OLD null the input is returned as is.
        Names n = OLD;
        return n == null ? mojDotted : n.cls(mojDotted.replace('.', '/')).replace('/', '.');
    }

    /**
     * Describes one hooked method: its Mojang name and descriptor, and a kind tag that selects the
     * bytecode edit in OldPatch.
     */
    static final class Hook {
        final String name, desc, kind;
        Hook(String name, String desc, String kind) { this.name = name; this.desc = desc; this.kind = kind; }
    }

    /** Hooks for older servers, registered under their runtime class and method names. */
    static final class OldPatch implements ClassFileTransformer {
        final Names n;
        /**
         * Keyed first by runtime internal class name, then by runtime method name followed by
         * runtime descriptor, which is exactly the mn + desc that visitMethod sees. An empty inner
         * map, as for cps, still makes transform process the class so gen112 and chunkOf can
         * apply.
         */
        final java.util.Map<String, java.util.Map<String, Hook>> hooks = new HashMap<>();
        final boolean v116;
        // form: 0=default 1=1.16 2=1.12 3=1.8.8 4=1.7.10
        OldPatch(Names n, int form) {
            // Forms 4, 3 and 2 register their own hook sets and return early, so the level-based
            // hooks after them serve only forms 0 and 1.
            this.n = n; this.v116 = form == 1;
            if (form == 4) {
                String blk = "Lnet/minecraft/block/Block;", lq = "(Lnet/minecraft/world/World;III)V";
                add("net/minecraft/world/gen/ChunkProviderServer", "populate",
                        "(Lnet/minecraft/world/chunk/IChunkProvider;II)V", "pop189");
                add("net/minecraft/world/World", "getChunkFromChunkCoords", "(II)Lnet/minecraft/world/chunk/Chunk;", "chunk112");
                add("net/minecraft/world/chunk/Chunk", "func_150802_k", "()Z", "ready112");
                add("net/minecraft/world/World", "updateLightByType", "(Lnet/minecraft/world/EnumSkyBlock;III)Z", "noLight");
                // chunkDesc "-" never equals a real descriptor, so chunkOf is never chosen on this
                // form; only gen112 wraps the provider's provideChunk call.
                cps = n.cls("net/minecraft/world/gen/ChunkProviderServer"); chunkDesc = "-";
                genIface = "net/minecraft/world/chunk/IChunkProvider";
                genName = "provideChunk";
                // Makes sure the provider class has a table entry even if it has no listed hook,
                // so transform does not skip it.
                hooks.computeIfAbsent(cps, k -> new HashMap<>());
                add("net/minecraft/world/gen/structure/StructureStart", "generateStructure",
                        "(Lnet/minecraft/world/World;Ljava/util/Random;Lnet/minecraft/world/gen/structure/StructureBoundingBox;)V", "structGen");
                add("net/minecraft/world/gen/feature/WorldGenBigTree", "generate",
                        "(Lnet/minecraft/world/World;Ljava/util/Random;III)Z", "bigTree");
                add("net/minecraft/world/WorldServer", "scheduleBlockUpdateWithPriority", "(III" + blk + "II)V", "noTick17");
                add("net/minecraft/world/chunk/Chunk", "setBlockIDWithMetadata", "(III" + blk + "I)Z", "edit17");
                add("net/minecraft/world/chunk/Chunk", "setBlockMetadata", "(IIII)Z", "edit17");
                add("net/minecraft/world/WorldServer", "func_147456_g", "()V", "ticking");
                add("net/minecraft/world/WorldServer", "tickUpdates", "(Z)Z", "ticking");
                add("net/minecraft/block/BlockDynamicLiquid", "func_149811_n", lq, "quiet17");
                add("net/minecraft/block/BlockStaticLiquid", "setNotStationary", lq, "quiet17");
                return;
            } else if (form == 3) {
                String bp = "Lnet/minecraft/util/BlockPos;";
                add("net/minecraft/world/gen/ChunkProviderServer", "populate",
                        "(Lnet/minecraft/world/chunk/IChunkProvider;II)V", "pop189");
                add("net/minecraft/world/World", "getChunkFromChunkCoords", "(II)Lnet/minecraft/world/chunk/Chunk;", "chunk112");
                // Put directly rather than through add, so only the class name is mapped; the key
                // uses the literal method name isReady with descriptor ()Z.
                hooks.computeIfAbsent(n.cls("net/minecraft/world/chunk/Chunk"), k -> new HashMap<>())
                      .put("isReady()Z", new Hook("isReady", "()Z", "ready112"));
                add("net/minecraft/world/World", "checkLightFor", "(Lnet/minecraft/world/EnumSkyBlock;"+bp+")Z", "noLight");
                add("net/minecraft/world/World", "isBlockLoaded", "("+bp+")Z", "loaded189");
                cps = n.cls("net/minecraft/world/gen/ChunkProviderServer"); chunkDesc = "-";
                genIface = "net/minecraft/world/chunk/IChunkProvider"; genName = "provideChunk";
                hooks.computeIfAbsent(cps, k -> new HashMap<>());
                add("net/minecraft/world/gen/structure/StructureStart", "generateStructure",
                        "(Lnet/minecraft/world/World;Ljava/util/Random;"
                        + "Lnet/minecraft/world/gen/structure/StructureBoundingBox;)V", "structGen");
                add("net/minecraft/world/gen/feature/WorldGenBigTree", "generate",
                        "(Lnet/minecraft/world/World;Ljava/util/Random;"+bp+")Z", "bigTree");
                add("net/minecraft/world/WorldServer", "updateBlockTick", "("+bp+"Lnet/minecraft/block/Block;II)V", "noTick");
                add("net/minecraft/world/chunk/Chunk", "setBlockState", "("+bp+"Lnet/minecraft/block/state/IBlockState;)Lnet/minecraft/block/state/IBlockState;", "edit");
                add("net/minecraft/world/WorldServer", "updateBlocks", "()V", "ticking");
                add("net/minecraft/world/WorldServer", "tickUpdates", "(Z)Z", "ticking");
                return;
            } else if (form == 2) {
                add("net/minecraft/world/chunk/Chunk", "populate", "(Lnet/minecraft/world/gen/IChunkGenerator;)V", "pop");
                add("net/minecraft/world/World", "getChunk", "(II)Lnet/minecraft/world/chunk/Chunk;", "chunk112");
                cps = n.cls("net/minecraft/world/gen/ChunkProviderServer");
                // Any instance method of the provider with this runtime (II)Chunk descriptor gets
                // its returned chunk passed through Bridge.chunkOf.
                chunkDesc = "(II)L" + n.cls("net/minecraft/world/chunk/Chunk") + ";";
                hooks.computeIfAbsent(cps, k -> new HashMap<>());
                hooks.computeIfAbsent(n.cls("net/minecraft/world/chunk/Chunk"), k -> new HashMap<>())
                      .put("isReady()Z", new Hook("isReady", "()Z", "ready112"));
                add("net/minecraft/world/gen/structure/StructureStart", "generateStructure",
                        "(Lnet/minecraft/world/World;Ljava/util/Random;"
                        + "Lnet/minecraft/world/gen/structure/StructureBoundingBox;)V", "structGen");
                add("net/minecraft/world/gen/feature/WorldGenBigTree", "generate",
                        "(Lnet/minecraft/world/World;Ljava/util/Random;Lnet/minecraft/util/math/BlockPos;)Z", "bigTree");
                add("net/minecraft/world/WorldServer", "updateBlockTick",
                        "(Lnet/minecraft/util/math/BlockPos;Lnet/minecraft/block/Block;II)V", "noTick");
                add("net/minecraft/world/chunk/Chunk", "setBlockState", "(Lnet/minecraft/util/math/BlockPos;Lnet/minecraft/block/state/IBlockState;)Lnet/minecraft/block/state/IBlockState;", "edit");
                add("net/minecraft/world/WorldServer", "updateBlocks", "()V", "ticking");
                add("net/minecraft/world/WorldServer", "tickUpdates", "(Z)Z", "ticking");
                return;
            }
            if (v116) {
                add("net/minecraft/world/level/levelgen/feature/MonsterRoomFeature", "place",
                        "(Lnet/minecraft/world/level/WorldGenLevel;Lnet/minecraft/world/level/chunk/ChunkGenerator;"
                        + "Ljava/util/Random;Lnet/minecraft/core/BlockPos;"
                        + "Lnet/minecraft/world/level/levelgen/feature/configurations/NoneFeatureConfiguration;)Z",
                        "dungeon");
            }
            // On 1.16 this hook is added unless the CRUX_WEIGHTED environment variable equals off,
            // ignoring case.
            if (v116 && !"off".equalsIgnoreCase(System.getenv("CRUX_WEIGHTED")))
                add("net/minecraft/world/entity/ai/behavior/WeightedList", "getOne",
                        "(Ljava/util/Random;)Ljava/lang/Object;", "weighted");
            if (v116)
                add("net/minecraft/world/level/chunk/ChunkGenerator", "applyBiomeDecoration",
                        "(Lnet/minecraft/server/level/WorldGenRegion;Lnet/minecraft/world/level/StructureFeatureManager;)V", "features");
            else {
                add("net/minecraft/world/level/chunk/ChunkGenerator", "applyBiomeDecoration",
                        "(Lnet/minecraft/world/level/WorldGenLevel;Lnet/minecraft/world/level/chunk/ChunkAccess;Lnet/minecraft/world/level/StructureFeatureManager;)V", "features");
                add("net/minecraft/world/level/chunk/ChunkGenerator", "applyBiomeDecoration",
                        "(Lnet/minecraft/world/level/WorldGenLevel;Lnet/minecraft/world/level/chunk/ChunkAccess;Lnet/minecraft/world/level/StructureManager;)V", "features");
            }
            add("net/minecraft/server/level/ThreadedLevelLightEngine", "lightChunk",
                    "(Lnet/minecraft/world/level/chunk/ChunkAccess;Z)Ljava/util/concurrent/CompletableFuture;", "light");
            // Paper's light task constructor: the level and chunk arguments go to the bridge
            hooks.computeIfAbsent(PAPER_LIGHT,
                    k -> new HashMap<>()).put("<init>(L" + PAPER_SCHED + ";"
                            + "L"+n.cls("net/minecraft/server/level/ServerLevel")+";IIL"
                            +n.cls("net/minecraft/world/level/chunk/ChunkAccess")
                            +";Lca/spottedleaf/concurrentutil/executor/standard/PrioritisedExecutor$Priority;)V",
                    new Hook("<init>", "", "paperLight"));
            add(REGION, "getChunk",
                    "(IILnet/minecraft/world/level/chunk/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/ChunkAccess;", "region");
            add(REGION, "getLightEngine", LE_DESC, "regionLight");
            if (!v116)
                add("net/minecraft/world/level/block/MultifaceBlock", "spreadFromFaceTowardRandomDirection",
                        "(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/LevelAccessor;"
                        + "Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/Direction;Ljava/util/Random;Z)Z", "lichen");
        }
        /**
         * Takes owner, name and descriptor in Mojang form. The key is built from the mapped class,
         * method name and descriptor so it matches the class file, while the Hook keeps the Mojang
         * name and descriptor.
         */
        private void add(String owner, String name, String desc, String kind) {
            hooks.computeIfAbsent(n.cls(owner), k -> new HashMap<>())
                 .put(n.method(owner, name, desc) + n.desc(desc), new Hook(name, desc, kind));
        }

        /**
         * Set only by forms 2, 3 and 4. On forms 0 and 1 cps stays null, so name.equals(cps) is
         * false and neither gen112 nor chunkOf applies.
         */
        String cps, chunkDesc;
        /**
         * Forms 3 and 4 switch these to IChunkProvider.provideChunk before cps is set.
         */
        String genIface = "net/minecraft/world/gen/IChunkGenerator", genName = "generateChunk"; // the generator call on 1.12
        /**
         * A single shared Hook used for every provider method chosen by cps and chunkDesc; its
         * name and desc are never read.
         */
        final Hook chunkOf = new Hook("*", "*", "chunkOf");
        /**
         * Returns the runtime name of a method, given its Mojang owner, name and descriptor.
         */
        private String m(String owner, String name, String desc) {
            return n.method(owner, name, desc);
        }

        @Override
        public byte[] transform(ClassLoader loader, String name, Class<?> redefined,
                                ProtectionDomain pd, byte[] bytes) {
            java.util.Map<String, Hook> hs = hooks.get(name);
            // Classes absent from the table return null, so the JVM keeps their bytes unchanged.
            if (hs == null) return null;
            try {
                ClassReader r = new ClassReader(bytes);
                // COMPUTE_MAXS recomputes stack and local sizes for the extra pushes, but frames
                // are not recomputed. That is why every inserted branch writes its own F_SAME
                // frame. Passing the reader lets the writer copy methods that no visitor changes.
                ClassWriter w = new ClassWriter(r, ClassWriter.COMPUTE_MAXS);
                r.accept(new ClassVisitor(Opcodes.ASM9, w) {
                    @Override
                    public MethodVisitor visitMethod(int acc, String mn, String desc,
                                                     String sig, String[] ex) {
                        MethodVisitor mv = super.visitMethod(acc, mn, desc, sig, ex);
                        Hook h = hs.get(mn + desc);
                        // A provider instance method that is not in the table but has the chunk
                        // descriptor falls back to the shared chunkOf hook.
                        if (h == null && name.equals(cps) && desc.equals(chunkDesc)
                                && (acc & Opcodes.ACC_STATIC) == 0)
                            h = chunkOf;
                        // quiet17 has its own visitor; every other kind goes through oldHook,
                        // which branches on h.kind.
                        MethodVisitor out = h == null ? mv
                                : h.kind.equals("quiet17") ? quiet17(mv) : oldHook(mv, h);
                        // Every instance method of the provider class, hooked or not, is wrapped
                        // once more by gen112, which sits outermost.
                        return name.equals(cps) && (acc & Opcodes.ACC_STATIC) == 0 ? gen112(out) : out;
                    }
                }, 0);
                return w.toByteArray();
            } catch (Throwable t) {
                System.err.println("[Crux] paper agent (old): " + name + " " + t);
                return null;
            }
        }

        // a constant 2 pushed right before World.setBlock is replaced with the value of Bridge.quietLiquid()
        private MethodVisitor quiet17(MethodVisitor mv) {
            // wm and wd are the runtime name and descriptor of World.setBlock, compared with every
            // method call in the hooked method.
            String wm = m("net/minecraft/world/World", "setBlock", "(IIILnet/minecraft/block/Block;II)Z");
            String wd = n.desc("(IIILnet/minecraft/block/Block;II)Z");
            return new MethodVisitor(Opcodes.ASM9, mv) {
                private boolean two; // an ICONST_2 is being held back

                // Writes out the held ICONST_2. Each visit method other than the matching call
                // flushes first, so the constant keeps its original place relative to labels,
                // frames and other instructions.
                private void flush() {
                    if (two) {
                        two = false;
                        super.visitInsn(Opcodes.ICONST_2);
                    }
                }

                @Override
                public void visitInsn(int op) {
                    flush();
                    // A second ICONST_2 flushes the first before being held itself, so only the
                    // constant directly before the call can be replaced.
                    if (op == Opcodes.ICONST_2) {
                        two = true;
                        return;
                    }
                    super.visitInsn(op);
                }

                @Override
                public void visitMethodInsn(int op, String ow, String mn, String d, boolean itf) {
                    // For example, ICONST_2 followed by invokevirtual World.setBlock(IIIBlockII)Z:
                    // the constant is dropped and quietLiquid() pushes an int in its place, so the
                    // last argument comes from the bridge. The setBlock call itself is emitted
                    // unchanged below.
                    if (two && op == Opcodes.INVOKEVIRTUAL && mn.equals(wm) && d.equals(wd)) {
                        two = false;
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "quietLiquid", "()I", false);
                        mark("quiet17");
                    } else {
                        flush();
                    }
                    super.visitMethodInsn(op, ow, mn, d, itf);
                }

                @Override
                public void visitVarInsn(int op, int v) { flush(); super.visitVarInsn(op, v); }

                @Override
                public void visitFieldInsn(int op, String o, String nm, String d) { flush(); super.visitFieldInsn(op, o, nm, d); }

                @Override
                public void visitTypeInsn(int op, String t) { flush(); super.visitTypeInsn(op, t); }

                @Override
                public void visitIntInsn(int op, int v) { flush(); super.visitIntInsn(op, v); }

                @Override
                public void visitJumpInsn(int op, Label l) { flush(); super.visitJumpInsn(op, l); }

                @Override
                public void visitLabel(Label l) { flush(); super.visitLabel(l); }

                @Override
                public void visitLdcInsn(Object c) { flush(); super.visitLdcInsn(c); }

                @Override
                public void visitIincInsn(int v, int i) { flush(); super.visitIincInsn(v, i); }

                @Override
                public void visitFrame(int t, int nl, Object[] l, int ns, Object[] s) { flush(); super.visitFrame(t, nl, l, ns, s); }

                @Override
                public void visitTableSwitchInsn(int a, int b, Label d, Label... ls) { flush(); super.visitTableSwitchInsn(a, b, d, ls); }

                @Override
                public void visitLookupSwitchInsn(Label d, int[] k, Label[] ls) { flush(); super.visitLookupSwitchInsn(d, k, ls); }

                @Override
                public void visitMultiANewArrayInsn(String d, int i) { flush(); super.visitMultiANewArrayInsn(d, i); }

                @Override
                public void visitInvokeDynamicInsn(String nm, String d, Handle h, Object... a) { flush(); super.visitInvokeDynamicInsn(nm, d, h, a); }

                // visitMaxs comes after the last instruction, so a constant still held at the end
                // of the code is written out.
                @Override
                public void visitMaxs(int s, int l) { flush(); super.visitMaxs(s, l); }
            };
        }

        // wraps the chunk provider's generator call with Bridge.genBefore/genAfter
        private MethodVisitor gen112(MethodVisitor mv) {
            // gd is the Mojang descriptor and rd its runtime form. A call matches only if it is
            // INVOKEINTERFACE on the mapped generator interface with the mapped name and this
            // runtime descriptor.
            String gen = n.cls(genIface), gd = "(II)Lnet/minecraft/world/chunk/Chunk;";
            String gm = m(genIface, genName, "(II)Lnet/minecraft/world/chunk/Chunk;"), rd = n.desc(gd);
            return new MethodVisitor(Opcodes.ASM9, mv) {
                @Override
                public void visitMethodInsn(int op, String owner, String mn, String d, boolean itf) {
                    boolean g = op == Opcodes.INVOKEINTERFACE && owner.equals(gen)
                            && mn.equals(gm) && d.equals(rd);
                    // genBefore is emitted just before the matched call and genAfter just after
                    // it, with no other instructions between them.
                    if (g) super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "genBefore", "()V", false);
                    super.visitMethodInsn(op, owner, mn, d, itf);
                    if (g) {
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "genAfter", "()V", false);
                        mark("gen112");
                    }
                }
            };
        }

        /**
         * Builds the visitor for one hooked method. visitCode inserts entry calls, visitInsn edits
         * returns and throws, and visitFieldInsn and visitMethodInsn patch particular
         * instructions, each chosen by h.kind. A kind with no branch here leaves that part of the
         * method untouched.
         */
        private MethodVisitor oldHook(MethodVisitor mv, Hook h) {
            String wgl = n.cls("net/minecraft/world/level/WorldGenLevel");
            return new MethodVisitor(Opcodes.ASM9, mv) {
                @Override
                public void visitCode() {
                    super.visitCode();
                    // On 1.16 argument 1 is a WorldGenRegion. begin gets its level and the chunk
                    // at its center, fetched with getChunk(centerX, centerZ).
                    if (h.kind.equals("features") && v116) {
                        // begin(region level, chunk at the region center)
                        String ci = "()I";
                        super.visitVarInsn(Opcodes.ALOAD, 1);
                        super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, n.cls(REGION),
                                m(REGION, "getLevel", LEVEL_DESC),
                                n.desc(LEVEL_DESC), false);
                        // The stack builds up to level, region, centerX, centerZ. getChunk
                        // consumes the last three, leaving level and chunk as the two arguments
                        // for begin.
                        super.visitVarInsn(Opcodes.ALOAD, 1);
                        super.visitVarInsn(Opcodes.ALOAD, 1);
                        super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, n.cls(REGION),
                                m(REGION, "getCenterX", ci), ci, false);
                        super.visitVarInsn(Opcodes.ALOAD, 1);
                        super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, n.cls(REGION),
                                m(REGION, "getCenterZ", ci), ci, false);
                        super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, n.cls(REGION),
                                m(REGION, "getChunk", GC2_DESC), n.desc(GC2_DESC), false);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "begin",
                                "(Ljava/lang/Object;Ljava/lang/Object;)V", false);
                        mark("features");
                    } else if (h.kind.equals("features")) {
                        // On the other forms argument 1 is a WorldGenLevel, which is an interface,
                        // hence INVOKEINTERFACE with itf true. Argument 2 is the chunk.
                        super.visitVarInsn(Opcodes.ALOAD, 1);
                        super.visitMethodInsn(Opcodes.INVOKEINTERFACE, wgl,
                                m("net/minecraft/world/level/WorldGenLevel", "getLevel", LEVEL_DESC),
                                n.desc(LEVEL_DESC), true);
                        super.visitVarInsn(Opcodes.ALOAD, 2);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "begin",
                                "(Ljava/lang/Object;Ljava/lang/Object;)V", false);
                        mark("features");
                    } else if (h.kind.equals("structGen")) {
                        Label go = new Label();
                        // Loads this and arguments 1 to 3 (world, random and bounding box) as the
                        // four Object parameters of structGen.
                        for (int i = 0; i <= 3; i++) super.visitVarInsn(Opcodes.ALOAD, i);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "structGen",
                                "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Z", false);
                        super.visitJumpInsn(Opcodes.IFEQ, go);   // bridge returned true: skip the method
                        super.visitInsn(Opcodes.RETURN);
                        super.visitLabel(go);
                        // F_SAME is valid because the label is at method entry: no locals have
                        // been stored and the stack is empty, so the frame equals the implicit one
                        // built from the arguments.
                        super.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
                        mark("structGen");
                    } else if (h.kind.equals("noTick")) {
                        Label go = new Label();
                        super.visitVarInsn(Opcodes.ALOAD, 0);
                        // An IFEQ jump on zero (false) runs the original body; true returns at
                        // once from this void method.
                        super.visitVarInsn(Opcodes.ALOAD, 1); // pos
                        super.visitVarInsn(Opcodes.ALOAD, 2); // block
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "noTick",
                                "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Z", false);
                        super.visitJumpInsn(Opcodes.IFEQ, go); // bridge returned true: skip the method
                        super.visitInsn(Opcodes.RETURN);
                        super.visitLabel(go);
                        super.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
                        mark("noTick");
                    } else if (h.kind.equals("noTick17")) {
                        Label go = new Label();
                        super.visitVarInsn(Opcodes.ALOAD, 0);
                        // In the 1.7.10 descriptor (III, Block, II) the three ints occupy slots 1
                        // to 3 and the block slot 4.
                        super.visitVarInsn(Opcodes.ILOAD, 1); // x
                        super.visitVarInsn(Opcodes.ILOAD, 2); // y
                        super.visitVarInsn(Opcodes.ILOAD, 3); // z
                        super.visitVarInsn(Opcodes.ALOAD, 4); // block
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "noTick17",
                                "(Ljava/lang/Object;IIILjava/lang/Object;)Z", false);
                        super.visitJumpInsn(Opcodes.IFEQ, go);
                        super.visitInsn(Opcodes.RETURN);
                        super.visitLabel(go);
                        super.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
                        mark("noTick17");
                    } else if (h.kind.equals("edit17")) {
                        // Runs on entry with this and the x, y, z ints; the block and metadata
                        // arguments are not passed and the method body always runs.
                        super.visitVarInsn(Opcodes.ALOAD, 0);
                        super.visitVarInsn(Opcodes.ILOAD, 1);
                        super.visitVarInsn(Opcodes.ILOAD, 2);
                        super.visitVarInsn(Opcodes.ILOAD, 3);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "edit17",
                                "(Ljava/lang/Object;III)V", false);
                        mark("edit17");
                    } else if (h.kind.equals("edit")) {
                        super.visitVarInsn(Opcodes.ALOAD, 0);
                        super.visitVarInsn(Opcodes.ALOAD, 1);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "edit",
                                "(Ljava/lang/Object;Ljava/lang/Object;)V", false);
                        mark("edit");
                    } else if (h.kind.equals("ticking")) {
                        // tickIn at entry pairs with the tickOut that visitInsn inserts before
                        // each RETURN, IRETURN and ATHROW.
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "tickIn", "()V", false);
                        mark("ticking");
                    } else if (h.kind.equals("noLight")) {
                        Label go = new Label();
                        // Only this, the world, is passed. When the bridge returns true the method
                        // returns true without running its body.
                        super.visitVarInsn(Opcodes.ALOAD, 0);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "noLight",
                                "(Ljava/lang/Object;)Z", false);
                        super.visitJumpInsn(Opcodes.IFEQ, go); // bridge returned true: skip the method
                        super.visitInsn(Opcodes.ICONST_1); // and return true
                        super.visitInsn(Opcodes.IRETURN);
                        super.visitLabel(go);
                        super.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
                        mark("noLight");
                    } else if (h.kind.equals("bigTree")) {
                        // Runs on entry with the tree generator instance only; the body always
                        // runs afterwards.
                        super.visitVarInsn(Opcodes.ALOAD, 0);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "bigTree",
                                "(Ljava/lang/Object;)V", false);
                        mark("bigTree");
                    } else if (h.kind.equals("weighted")) {
                        // the whole method is replaced by the bridge call
                        super.visitVarInsn(Opcodes.ALOAD, 0);
                        // The list instance and the Random argument go to the bridge, and its
                        // result is returned directly.
                        super.visitVarInsn(Opcodes.ALOAD, 1);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "weighted",
                                "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", false);
                        super.visitInsn(Opcodes.ARETURN);
                        super.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
                        mark("weighted");
                    } else if (h.kind.equals("paperLight")) {
                        super.visitVarInsn(Opcodes.ALOAD, 2); // level
                        super.visitVarInsn(Opcodes.ALOAD, 5); // chunk
                        // Only parameters are loaded, which the JVM allows before the super
                        // constructor call. The same Bridge.light entry is used as for the light
                        // kind.
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "light",
                                "(Ljava/lang/Object;Ljava/lang/Object;)V", false);
                        mark("light");
                    } else if (h.kind.equals("light")) {
                        // For lightChunk, this engine instance and the chunk argument go to
                        // Bridge.light on entry, and the method then runs as usual.
                        super.visitVarInsn(Opcodes.ALOAD, 0);
                        super.visitVarInsn(Opcodes.ALOAD, 1);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "light",
                                "(Ljava/lang/Object;Ljava/lang/Object;)V", false);
                        mark("light");
                    }
                }

                @Override
                public void visitFieldInsn(int op, String owner, String name, String desc) {
                    super.visitFieldInsn(op, owner, name, desc);
                    // Right after any GETFIELD named random of type Random, the loaded Random and
                    // argument 3 (the Random parameter of place) go to Bridge.dungeon. Its result,
                    // cast back to Random, takes the place of the field value on the stack. The
                    // field name is compared unmapped.
                    if (h.kind.equals("dungeon") && op == Opcodes.GETFIELD
                            && name.equals("random") && desc.equals("Ljava/util/Random;")) {
                        super.visitVarInsn(Opcodes.ALOAD, 3);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "dungeon",
                                "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", false);
                        super.visitTypeInsn(Opcodes.CHECKCAST, "java/util/Random");
                        mark("dungeon");
                    }
                }

                @Override
                public void visitInsn(int op) {
                    // Emitted before every exit, including explicit throws, so each tickIn is
                    // matched by a tickOut on those paths.
                    if (h.kind.equals("ticking") && (op == Opcodes.RETURN || op == Opcodes.IRETURN
                            || op == Opcodes.ATHROW)) {
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "tickOut", "()V", false);
                    }
                    // Only void RETURN is matched, which fits the void descriptors registered for
                    // applyBiomeDecoration.
                    if (h.kind.equals("features") && op == Opcodes.RETURN) {
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "end", "()V", false);
                        mark("featuresEnd");
                    } else if (h.kind.equals("chunkOf") && op == Opcodes.ARETURN) {
                        // the returned chunk passes through the bridge
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "chunkOf",
                                "(Ljava/lang/Object;)Ljava/lang/Object;", false);
                        // The bridge returns Object, so the CHECKCAST restores the declared Chunk
                        // type before ARETURN; without it the verifier would reject the method.
                        super.visitTypeInsn(Opcodes.CHECKCAST, n.cls("net/minecraft/world/chunk/Chunk"));
                        mark("chunkOf");
                    } else if (h.kind.equals("loaded189") && op == Opcodes.IRETURN) {
                        super.visitVarInsn(Opcodes.ALOAD, 0);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "loaded",
                                "(ZLjava/lang/Object;)Z", false);
                        mark("loaded189");
                    } else if (h.kind.equals("ready112") && op == Opcodes.IRETURN) {
                        super.visitVarInsn(Opcodes.ALOAD, 0);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "ready112",
                                "(ZLjava/lang/Object;)Z", false);
                        mark("ready112");
                    } else if (h.kind.equals("chunk112") && op == Opcodes.ARETURN) {
                        // chunk112(chunk, world, x, z)
                        super.visitVarInsn(Opcodes.ALOAD, 0);
                        super.visitVarInsn(Opcodes.ILOAD, 1);
                        super.visitVarInsn(Opcodes.ILOAD, 2);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "chunk112",
                                "(Ljava/lang/Object;Ljava/lang/Object;II)Ljava/lang/Object;", false);
                        // The stack holds chunk, this (the world), x and z for the bridge call;
                        // the Object result is cast back to Chunk for the return.
                        super.visitTypeInsn(Opcodes.CHECKCAST, n.cls("net/minecraft/world/chunk/Chunk"));
                        mark("chunk112");
                    } else if (h.kind.equals("region") && op == Opcodes.ARETURN && v116) {
                        // regionXZ(chunk, x, z, centerX, centerZ)
                        String ci = "()I";
                        super.visitVarInsn(Opcodes.ILOAD, 1);
                        super.visitVarInsn(Opcodes.ILOAD, 2);
                        super.visitVarInsn(Opcodes.ALOAD, 0);
                        super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, n.cls(REGION),
                                m(REGION, "getCenterX", ci), ci, false);
                        super.visitVarInsn(Opcodes.ALOAD, 0);
                        super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, n.cls(REGION),
                                m(REGION, "getCenterZ", ci), ci, false);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "regionXZ",
                                "(Ljava/lang/Object;IIII)Ljava/lang/Object;", false);
                        super.visitTypeInsn(Opcodes.CHECKCAST, n.cls("net/minecraft/world/level/chunk/ChunkAccess"));
                        mark("region");
                    } else if (h.kind.equals("region") && op == Opcodes.ARETURN) {
                        super.visitVarInsn(Opcodes.ILOAD, 1);
                        super.visitVarInsn(Opcodes.ILOAD, 2);
                        super.visitVarInsn(Opcodes.ALOAD, 0);
                        super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, n.cls(REGION),
                                m(REGION, "getCenter", CENTER_DESC),
                                n.desc(CENTER_DESC), false);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "region",
                                "(Ljava/lang/Object;IILjava/lang/Object;)Ljava/lang/Object;", false);
                        super.visitTypeInsn(Opcodes.CHECKCAST, n.cls("net/minecraft/world/level/chunk/ChunkAccess"));
                        mark("region");
                    } else if (h.kind.equals("regionLight") && op == Opcodes.ARETURN) {
                        // regionLight(engine, region level)
                        super.visitVarInsn(Opcodes.ALOAD, 0);
                        // The engine about to be returned stays on the stack, with the region's
                        // level pushed above it as the second argument.
                        super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, n.cls(REGION),
                                m(REGION, "getLevel", LEVEL_DESC),
                                n.desc(LEVEL_DESC), false);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "regionLight",
                                "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", false);
                        super.visitTypeInsn(Opcodes.CHECKCAST,
                                n.cls("net/minecraft/world/level/lighting/LevelLightEngine"));
                        mark("regionLight");
                    }
                    super.visitInsn(op);
                }

                @Override
                public void visitMethodInsn(int op, String owner, String mn, String d, boolean itf) {
                    String gen = "net/minecraft/world/gen/IChunkGenerator";
                    String icp = "net/minecraft/world/chunk/IChunkProvider";
                    String pd = "(Lnet/minecraft/world/chunk/IChunkProvider;II)V";
                    // Inside the provider's populate(IChunkProvider, int, int), the inner populate
                    // call is wrapped with popBegin189(this, x, z) before it and popEnd after it.
                    // Slots 2 and 3 hold the chunk coordinates because slot 1 holds the provider
                    // argument.
                    if (h.kind.equals("pop189") && op == Opcodes.INVOKEINTERFACE
                            && owner.equals(n.cls(icp)) && d.equals(n.desc(pd))
                            && mn.equals(m(icp, "populate", pd))) {
                        super.visitVarInsn(Opcodes.ALOAD, 0);
                        super.visitVarInsn(Opcodes.ILOAD, 2); // chunk x
                        super.visitVarInsn(Opcodes.ILOAD, 3); // chunk z
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "popBegin189",
                                "(Ljava/lang/Object;II)V", false);
                        super.visitMethodInsn(op, owner, mn, d, itf);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "popEnd", "()V", false);
                        mark("pop189");
                        return;
                    }
                    // On 1.12 the generator's populate(II)V call inside Chunk.populate is wrapped
                    // with popBegin(this chunk) before it and popEnd after it. The descriptor
                    // (II)V is compared unmapped because it has no class types.
                    if (h.kind.equals("pop") && op == Opcodes.INVOKEINTERFACE
                            && owner.equals(n.cls(gen)) && "(II)V".equals(d)
                            && mn.equals(m(gen, "populate", "(II)V"))) {
                        super.visitVarInsn(Opcodes.ALOAD, 0);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "popBegin",
                                "(Ljava/lang/Object;)V", false);
                        super.visitMethodInsn(op, owner, mn, d, itf);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "popEnd", "()V", false);
                        mark("pop");
                        return;
                    }
                    super.visitMethodInsn(op, owner, mn, d, itf);
                    // lists from Arrays.asList pass through Bridge.freshList
                    if (h.kind.equals("lichen") && op == Opcodes.INVOKESTATIC
                            && owner.equals("java/util/Arrays") && mn.equals("asList")) {
                        // The bridge result replaces the list returned by Arrays.asList on the
                        // stack.
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "freshList",
                                "(Ljava/util/List;)Ljava/util/List;", false);
                        mark("lichen");
                    }
                }
            };
        }
    }

    /**
     * Called while bytecode is being written, so a tag means the hook was inserted, not that it
     * has run. The sorted set is joined with commas and stored in the bridge's public static
     * patched field, loaded through the bootstrap loader (null). For example, after region and
     * light it reads light,region. Reflection errors are swallowed, so reporting never stops a
     * transform.
     */
    static void mark(String what) {
        synchronized (DONE) {
            DONE.add(what);
            try { // publish the list on the bridge, which lives on the bootstrap path
                Class.forName("crux.paperagent.bridge.Bridge", true, null).getField("patched")
                        .set(null, String.join(",", DONE));
            } catch (Throwable e) { /* bridge not reachable */ }
        }
    }

    /**
     * Some servers embed Netty repackaged under {@code net.minecraft.util.io.netty.*}, while our code uses {@code io.netty.*}. Where a classloader has
     * the repackaged Netty but no {@code io.netty}, every {@code io/netty/} reference in our own classes is rewritten to it.
     */
    static final class Netty17 implements ClassFileTransformer {
        /**
         * These OLD and NEW strings shadow the outer OLD field inside this class.
         */
        private static final String OLD = "io/netty/", NEW = "net/minecraft/util/io/netty/";
        /** per classloader: whether it only has the repackaged Netty */
        private final java.util.Map<ClassLoader, Boolean> moved = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

        @Override
        public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
            // only our own classes, never the agent itself
            if (loader == null || name == null || !name.startsWith("crux/") || name.startsWith("crux/paperagent/")) return null;
            Boolean m = moved.get(loader);
            if (m == null) {
                // The check runs once per loader and is cached. A loader that finds the repackaged
                // ChannelHandler but not io/netty/channel/ChannelHandler.class gives true; one
                // that finds both gives false, and its classes are left alone.
                m = loader.getResource("net/minecraft/util/io/netty/channel/ChannelHandler.class") != null
                        && loader.getResource("io/netty/channel/ChannelHandler.class") == null;
                moved.put(loader, m);
            }
            if (!m) return null;
            try {
                ClassReader r = new ClassReader(bytes);
                // Only names change, so no stack sizes or frames need recomputing.
                ClassWriter w = new ClassWriter(0);
                boolean[] hit = { false };
                r.accept(new ClassRemapper(w, new Remapper() {
                    @Override public String map(String internalName) {
                        // For example, io/netty/channel/Channel becomes
                        // net/minecraft/util/io/netty/channel/Channel. Any rewritten name sets
                        // hit.
                        if (internalName.startsWith(OLD)) { hit[0] = true; return NEW + internalName.substring(OLD.length()); }
                        return internalName;
                    }
                }), 0);
                // Classes that referenced no io/netty name return null and keep their original
                // bytes.
                if (!hit[0]) return null;
                mark("netty17");
                return w.toByteArray();
            } catch (Throwable t) {
                System.err.println("[Crux] paper agent (netty 1.7): " + name + " " + t);
                return null;
            }
        }
    }

    /** Patches the chunk status tasks, the generation region, the Moonrise light task and the player chunk loader. */
    static final class Patch implements ClassFileTransformer {
        @Override
        public byte[] transform(ClassLoader loader, String name, Class<?> redefined,
                                ProtectionDomain pd, byte[] bytes) {
            // Looked up on every call so they follow NEWN once spigotNew has loaded Spigot names.
            final String tasks = rc(TASKS);
            final String region = rc(REGION);
            if (!tasks.equals(name) && !region.equals(name) && !MOON_LIGHT.equals(name)
                    && !PCL_MOON.equals(name) && !PCL_OLD.equals(name)) return null;
            try {
                ClassReader r = new ClassReader(bytes);
                ClassWriter w = new ClassWriter(r, ClassWriter.COMPUTE_MAXS);
                r.accept(new ClassVisitor(Opcodes.ASM9, w) {
                    @Override
                    public MethodVisitor visitMethod(int acc, String m, String desc,
                                                     String sig, String[] ex) {
                        MethodVisitor mv = super.visitMethod(acc, m, desc, sig, ex);
                        boolean st = (acc & Opcodes.ACC_STATIC) != 0;
                        // static tasks taking a WorldGenContext first and returning a CompletableFuture
                        if (tasks.equals(name) && st && desc.startsWith("(L"+rc(CTX)+";")
                                && desc.endsWith(";)Ljava/util/concurrent/CompletableFuture;")) {
                            if (m.equals(rm(TASKS, "generateFeatures", TASK_DESC)))
                                return new Tasks(mv, desc, true, "features");
                            if (m.equals(rm(TASKS, "light", TASK_DESC)))
                                return new Tasks(mv, desc, false, "light");
                        }
                        if (MOON_LIGHT.equals(name) && m.equals("<init>") && desc.startsWith(MOON_LIGHT_INIT))
                            return new MoonLight(mv);
                        // Only instance methods with exactly these literal names and descriptors
                        // are wrapped; these names are not mapped.
                        if ((PCL_MOON.equals(name) || PCL_OLD.equals(name)) && !st) {
                            if (m.equals("sendChunk") && desc.equals("(II)V")) return new HoldSend(mv);
                            if (m.equals("updateQueues") && desc.equals("(J)V")) return new Requeue(mv);
                        }
                        // Both the runtime name and the runtime descriptor must match, so a method
                        // with the same name but another signature is left alone.
                        if (region.equals(name) && !st && m.equals(rm(REGION, "getLightEngine",
                                LE_DESC))
                                && desc.equals(rd(LE_DESC)))
                            return new RegionLight(mv);
                        // both getChunk overloads
                        if (region.equals(name) && !st && (m.equals(rm(REGION, "getChunk",
                                GC4_DESC)) && desc.equals(rd(GC4_DESC))
                                || m.equals(rm(REGION, "getChunk", GC2_DESC)) && desc.equals(rd(GC2_DESC))))
                            return new Region(mv);
                        // All other methods are copied unchanged.
                        return mv;
                    }
                }, 0);
                return w.toByteArray();
            } catch (Throwable t) {
                // leave the class unchanged
                System.err.println("[Crux] paper agent: " + name + " " + t);
                return null;
            }
        }
    }

    /** Calls Bridge.begin (features) or Bridge.light at the start of a chunk status task; features also call Bridge.end before each return. */
    static final class Tasks extends MethodVisitor {
        private final int chunkSlot;
        private final boolean features;
        private final String tag;

        Tasks(MethodVisitor mv, String desc, boolean features, String tag) {
            super(Opcodes.ASM9, mv);
            this.features = features;
            this.tag = tag;
            // For the four-argument task descriptor (context, step, cache, chunk) this gives slot
            // 3. It assumes every argument takes one slot, so no long or double parameters.
            chunkSlot = Type.getArgumentTypes(desc).length - 1; // static method: the chunk is the last argument
        }

        @Override
        public void visitCode() {
            super.visitCode();
            // Calls begin or light with context.level() and the chunk argument.
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, rc(CTX),
                    rm(CTX, "level", LEVEL_DESC), rd(LEVEL_DESC), false);
            super.visitVarInsn(Opcodes.ALOAD, chunkSlot);
            super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, features ? "begin" : "light",
                    "(Ljava/lang/Object;Ljava/lang/Object;)V", false);
            mark(tag);
        }

        @Override
        public void visitInsn(int op) {
            // Tasks return a CompletableFuture, so end is inserted before each ARETURN and runs
            // when the method hands the future back.
            if (features && op == Opcodes.ARETURN) {
                super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "end", "()V", false);
                mark("featuresEnd");
            }
            super.visitInsn(op);
        }
    }

    /** Top of the Moonrise ChunkLightTask constructor: passes the level and chunk arguments to Bridge.light. */
    static final class MoonLight extends MethodVisitor {
        MoonLight(MethodVisitor mv) { super(Opcodes.ASM9, mv); }

        @Override
        public void visitCode() {
            // Inserted before the constructor's own first instruction, ahead of the super
            // constructor call; only parameters are read.
            super.visitCode();
            super.visitVarInsn(Opcodes.ALOAD, 2); // the level parameter
            super.visitVarInsn(Opcodes.ALOAD, 5); // the chunk parameter
            super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "light",
                    "(Ljava/lang/Object;Ljava/lang/Object;)V", false);
            mark("moonLight");
        }
    }

    /** Top of PlayerChunkLoaderData.sendChunk: returns early when Bridge.hold says so. */
    static final class HoldSend extends MethodVisitor {
        HoldSend(MethodVisitor mv) { super(Opcodes.ASM9, mv); }

        @Override
        public void visitCode() {
            super.visitCode();
            Label go = new Label();
            super.visitVarInsn(Opcodes.ALOAD, 0);
            // Calls hold(loader data, chunk x, chunk z) on entry to sendChunk(II)V.
            super.visitVarInsn(Opcodes.ILOAD, 1);
            super.visitVarInsn(Opcodes.ILOAD, 2);
            super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "hold", "(Ljava/lang/Object;II)Z", false);
            // A false result jumps to the original body; true returns early. F_SAME holds because
            // nothing has been stored to locals at entry.
            super.visitJumpInsn(Opcodes.IFEQ, go);
            super.visitInsn(Opcodes.RETURN);
            super.visitLabel(go);
            super.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
            mark("hold");
        }
    }

    /** PlayerChunkLoaderData.updateQueues: Bridge.requeue at the start, Bridge.sent before each return. */
    static final class Requeue extends MethodVisitor {
        Requeue(MethodVisitor mv) { super(Opcodes.ASM9, mv); }

        @Override
        public void visitCode() {
            super.visitCode();
            // requeue receives the loader data before the queue update runs.
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "requeue", "(Ljava/lang/Object;)V", false);
            mark("requeue");
        }

        @Override
        public void visitInsn(int op) {
            // Only void RETURN is matched, so sent runs on each normal exit of updateQueues but
            // not when it throws.
            if (op == Opcodes.RETURN) {
                super.visitVarInsn(Opcodes.ALOAD, 0);
                super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "sent", "(Ljava/lang/Object;)V", false);
                mark("sent");
            }
            super.visitInsn(op);
        }
    }

    /** WorldGenRegion.getLightEngine: the returned engine passes through Bridge.regionLight together with the region's level. */
    static final class RegionLight extends MethodVisitor {
        RegionLight(MethodVisitor mv) { super(Opcodes.ASM9, mv); }

        @Override
        public void visitInsn(int op) {
            if (op == Opcodes.ARETURN) {
                // The stack becomes engine, then the level from this.getLevel(). regionLight
                // returns Object, which is cast back to LevelLightEngine for ARETURN.
                super.visitVarInsn(Opcodes.ALOAD, 0);
                super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, rc(REGION),
                        rm(REGION, "getLevel", LEVEL_DESC), rd(LEVEL_DESC), false);
                super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "regionLight",
                        "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", false);
                super.visitTypeInsn(Opcodes.CHECKCAST, rc("net/minecraft/world/level/lighting/LevelLightEngine"));
                mark("regionLight");
            }
            super.visitInsn(op);
        }
    }

    /** WorldGenRegion.getChunk: the returned chunk passes through Bridge.region with the x/z arguments and the region center. */
    static final class Region extends MethodVisitor {
        Region(MethodVisitor mv) { super(Opcodes.ASM9, mv); }

        @Override
        public void visitInsn(int op) {
            if (op == Opcodes.ARETURN) {
                // The stack before the bridge call is chunk, x, z, center ChunkPos. The same
                // layout works for both getChunk overloads because x and z are slots 1 and 2 in
                // each.
                super.visitVarInsn(Opcodes.ILOAD, 1);
                super.visitVarInsn(Opcodes.ILOAD, 2);
                super.visitVarInsn(Opcodes.ALOAD, 0);
                super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, rc(REGION),
                        rm(REGION, "getCenter", CENTER_DESC), rd(CENTER_DESC), false);
                super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "region",
                        "(Ljava/lang/Object;IILjava/lang/Object;)Ljava/lang/Object;", false);
                super.visitTypeInsn(Opcodes.CHECKCAST, rc("net/minecraft/world/level/chunk/ChunkAccess"));
                mark("region");
            }
            super.visitInsn(op);
        }
    }
}
