package crux.server.bukkit;

import crux.server.core.ChunkCache;
import crux.server.core.Crux;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;

/** Hooks Paper's player chunk loader through a patched bridge class: HOLD decides whether a chunk
 *  send is held back, REQUEUE re-enqueues held chunks once they may be sent. */
final class PaperHold {
  /** Plugin whose Crux instance receives the hooks; set when wiring. */
  static volatile CruxBukkit plugin;

  /** True once {@link #withOrder} has folded the arrival announce in. */
  static volatile boolean ordering;

  /** Folds the arrival announce ({@link #order}) into {@code begin} when crux.paper.order is set;
   *  otherwise, or if the lookup fails, begin is returned untouched. */
  static MethodHandle withOrder(CruxBukkit p, MethodHandle begin) {
    if (!Boolean.getBoolean("crux.paper.order")) return begin;
    try {
      plugin = p;
      MethodHandle order = MethodHandles.lookup()
          .findStatic(PaperHold.class, "order",
              MethodType.methodType(void.class, Object.class, Object.class));
      // The combiner runs first on begin's leading two arguments, then begin runs with all its
      // original arguments. foldArguments needs those leading parameter types to be Object,
      // Object.
      MethodHandle out = MethodHandles.foldArguments(begin, order);
      // Set only after the fold succeeds.
      ordering = true;
      return out;
    } catch (ReflectiveOperationException e) { return begin; }
  }

  private PaperHold() {}

  /** Chunk keys held back per loader, re-enqueued by requeue. */
  private static final Map<Object, Set<Long>> DEFERRED = new WeakHashMap<>();
  private static volatile Class<?> loaderClass;
  private static Field fPlayer, fWorld, fSent, fQueue, fStage;
  private static Method mWant, mContains, mEnqueue, mStageGet;
  private static Method mBukkit, mWorld, mPos;
  // Chunk position coordinates: a field or an accessor method, depending on mappings.
  private static Field pX, pZ;
  private static Method pXm, pZm;

  static volatile long held, requeued, calls;

  static String wireHold(CruxBukkit p, Class<?> bridge) {
    // Only the literal value "false" disables the hook. An absent property leaves it on.
    if ("false".equals(System.getProperty("crux.paper.hold"))) return "hold off (flag)";
    try {
      // Commas around the list make only whole entries match, e.g. "hold,requeue" becomes
      // ",hold,requeue,".
      String patched = "," + bridge.getField("patched").get(null) + ",";
      if (!patched.contains(",hold,") || !patched.contains(",requeue,")) return "hold off (not patched)";
      plugin = p;
      MethodHandles.Lookup lk = MethodHandles.lookup();
      // REQUEUE is set before HOLD, so no chunk can be held unless something is wired to
      // re-enqueue it. If pacing setup throws, HOLD stays unset.
      bridge.getField("REQUEUE").set(null, lk.findStatic(PaperHold.class, "requeue",
          MethodType.methodType(void.class, Object.class)));
      String pace = PaperPace.wire(p, bridge, Bukkit.getServer().getClass().getClassLoader());
      bridge.getField("HOLD").set(null, lk.findStatic(PaperHold.class, "hold",
          MethodType.methodType(boolean.class, Object.class, int.class, int.class)));
      return "hold on · " + pace;
    } catch (Throwable t) { return "hold off (" + t + ")"; }
  }

  private static Crux crux() {
    CruxBukkit p = plugin;
    return p == null ? null : p.crux;
  }

  // Announces the chunk's position as decorated while ordering is active.
  static void order(Object level, Object chunk) {
    Crux c = crux();
    if (c == null || !c.seed.ordering()) return;
    try {
      if (mWorld == null) mWorld = level.getClass().getMethod("getWorld");
      World w = (World) mWorld.invoke(level);
      if (mPos == null) mPos = chunk.getClass().getMethod("getPos");
      Object pos = mPos.invoke(chunk);
      c.seed.decorated(ChunkCacheNet.dim(w), px(pos), pz(pos));
    } catch (Throwable ignored) {}
  }

  private static int px(Object p) throws ReflectiveOperationException {
    // The first position class seen decides between field and accessor, and the choice is cached
    // for later calls.
    if (pX == null && pXm == null) {
      try { pX = p.getClass().getField("x"); } catch (NoSuchFieldException e) {
        pXm = p.getClass().getMethod("x"); }
    }
    return pX != null ? pX.getInt(p) : (int) pXm.invoke(p);
  }
  private static int pz(Object p) throws ReflectiveOperationException {
    if (pZ == null && pZm == null) {
      try { pZ = p.getClass().getField("z"); } catch (NoSuchFieldException e) {
        pZm = p.getClass().getMethod("z"); }
    }
    return pZ != null ? pZ.getInt(p) : (int) pZm.invoke(p);
  }

  // Resolves the loader's fields and methods once per loader class.
  private static void init(Class<?> c) throws ReflectiveOperationException {
    // loaderClass is assigned last, so a lookup that fails partway is retried on the next call.
    if (loaderClass == c) return;
    fPlayer = field(c, "player");
    fWorld  = field(c, "world");
    fSent   = field(c, "sentChunks");
    fQueue  = field(c, "sendQueue");
    fStage  = field(c, "chunkTicketStage");
    mWant   = c.getDeclaredMethod("wantChunkSent", int.class, int.class);
    mWant.setAccessible(true);
    mContains = fSent.getType().getMethod("contains", long.class);
    mEnqueue  = fQueue.getType().getMethod("enqueue", long.class);
    mStageGet = fStage.getType().getMethod("get", long.class);
    loaderClass = c;
  }

  private static Field field(Class<?> c, String n) throws NoSuchFieldException {
    Field f = c.getDeclaredField(n);
    f.setAccessible(true);
    return f;
  }

  /**
   * z goes in the high 32 bits and x in the low 32 bits, unsigned, e.g. x = -1, z = 2 gives
   * 0x00000002FFFFFFFF. The key is passed to the loader's sent set, queue and stage map, so its
   * layout must match theirs. requeue unpacks it the same way.
   */
  private static long key(int x, int z) { return ((long) z << 32) | (x & 0xFFFFFFFFL); }

  /** Returns true when the chunk at x,z is held back from sending; held keys are re-enqueued by requeue. */
  static boolean hold(Object loader, int x, int z) throws Throwable {
    if (ChunkCache.TESTING) calls++;
    Crux c = crux();
    // Fast path: with nothing ever held, nothing deferred by pacing, no ordering and pacing off,
    // no reflection runs.
    if (held == 0 && PaperPace.deferred == 0 && (c == null || !c.seed.ordering()) && !PaperPace.on) return false;
    init(loader.getClass());
    long k = key(x, z);
    // An already-sent chunk reports held, so it is not sent twice. It is not recorded for requeue.
    if ((boolean) mContains.invoke(fSent.get(loader), k)) return true;

    // Pacing takes precedence over ordering. Keys deferred here do not count toward held.
    if (PaperPace.defer(loader)) {
      synchronized (DEFERRED) { DEFERRED.computeIfAbsent(loader, l -> new HashSet<>()).add(k); }
      return true;
    }

    if (c != null && c.seed.ordering()) {
      Object sp = fPlayer.get(loader);
      if (mBukkit == null) mBukkit = sp.getClass().getMethod("getBukkitEntity");
      Player p = (Player) mBukkit.invoke(sp);
      Object lv = fWorld.get(loader);
      if (mWorld == null) mWorld = lv.getClass().getMethod("getWorld");
      World w = (World) mWorld.invoke(lv);
      // When there is nothing to wait for, the chunk is sent normally.
      if (!c.seed.waitFor(p.getUniqueId(), ChunkCacheNet.dim(w), x, z)) return false;
      synchronized (DEFERRED) { DEFERRED.computeIfAbsent(loader, l -> new HashSet<>()).add(k); }
      held++;
      return true;
    }
    return false;
  }

  /** Prints the loader's counters, distances and queue sizes, at most every 10s. */
  private static long lastState;
  private static void state(Object loader) {
    long now = System.currentTimeMillis();
    // Throttled to one print per 10 seconds.
    if (now - lastState < 10_000) return;
    lastState = now;
    try {
      StringBuilder b = new StringBuilder("[Crux] srvtest paper loader calls " + calls
          + " held " + held + " requeued " + requeued);
      for (String n : new String[] {"lastChunkX", "lastChunkZ", "lastSendDistance", "lastLoadDistance",
          "lastTickDistance", "lastSentChunkRadius", "canGenerateChunks"}) {
        Field f = loader.getClass().getDeclaredField(n); f.setAccessible(true);
        b.append(' ').append(n).append(' ').append(f.get(loader)); }
      for (String n : new String[] {"sentChunks", "chunkTicketStage", "sendQueue", "tickingQueue",
          "generatingQueue", "genQueue", "loadingQueue", "loadQueue", "delayedTicketOps"}) {
        Field f = loader.getClass().getDeclaredField(n); f.setAccessible(true);
        Object v = f.get(loader); b.append(' ').append(n).append(' ')
            .append(v.getClass().getMethod("size").invoke(v)); }
      System.out.println(b);
    } catch (Throwable t) {
      System.out.println("[Crux] srvtest paper loader state " + t);
    }
  }

  /** Re-enqueues held chunks that are not yet sent, have reached ticket stage 4 and are still wanted. */
  static void requeue(Object loader) throws Throwable {
    if (ChunkCache.TESTING) state(loader);
    // Pacing ticks on every requeue call, even when nothing is deferred.
    PaperPace.tick(loader);
    List<Long> ks;
    // The set is copied and cleared under the lock, and the reflective calls run outside it.
    // Skipped keys are dropped, and come back only if hold defers them again.
    synchronized (DEFERRED) {
      Set<Long> s = DEFERRED.get(loader);
      if (s == null || s.isEmpty()) return;
      ks = new ArrayList<>(s);
      s.clear();
    }
    init(loader.getClass());
    Object sent = fSent.get(loader);
    Object q = fQueue.get(loader);
    Object st = fStage.get(loader);
    for (Long l : ks) {
      long k = l;
      int x = (int) k, z = (int) (k >>> 32);
      if ((boolean) mContains.invoke(sent, k) || ((Number) mStageGet.invoke(st, k)).intValue() < 4
          || !(boolean) mWant.invoke(loader, x, z)) continue;
      mEnqueue.invoke(q, k);
      requeued++;
    }
  }
}
