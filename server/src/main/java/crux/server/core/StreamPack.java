/*
 * Packs a list of payloads into one deflated message for the crux:api channel, headed by the
 * packet id that learn(...) found. Each instance keeps one Deflater across pack calls until end()
 * releases it. The static counters add up bytes, payloads and bundles over all instances.
 */
package crux.server.core;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.Deflater;

public final class StreamPack {
    public static final int SMALL = 1024, MAX_BUNDLE = 128 * 1024;
    static final byte[] CHANNEL = "crux:api".getBytes(StandardCharsets.UTF_8);

    public static final AtomicLong inBytes = new AtomicLong(),
            outBytes = new AtomicLong(),
            packets = new AtomicLong(),
            bundles = new AtomicLong();
    private static volatile boolean warned;
    public static void warn(Throwable t) {
        if (warned) return; warned = true;
        System.out.println(warnText(String.valueOf(t)));
    }

    private final Deflater deflater = new Deflater(6, true);
    private boolean fresh = true;
    public int pid = -1;

    // reads a varint packet id and remembers it if the channel name that follows is ours
    public void learn(byte[] b, int off, int end) {
        int i = off, v = 0, s = 0;
        while (i < end && s < 35) {
            int c = b[i++] & 0xff; v |= (c & 0x7f) << s; s += 7;
            if ((c & 0x80) == 0) break;
        }
        // The channel must follow as a single length byte and then exactly its bytes; otherwise
        // pid keeps its old value.
        if (end - i < 1 + CHANNEL.length || b[i] != CHANNEL.length) return;
        for (int j = 0; j < CHANNEL.length; j++)
            if (b[i + 1 + j] != CHANNEL[j]) return;
        pid = v;
    }

    public byte[] pack(List<byte[]> ps) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream(4096);
        int rawLen = 0;
        // Each payload gets a varint length prefix, so the inflated stream can be split back into
        // payloads.
        for (byte[] p : ps) { vi(raw, p.length); raw.write(p, 0, p.length); rawLen += p.length; }
        byte[] in = raw.toByteArray();
        deflater.setInput(in);
        ByteArrayOutputStream o = new ByteArrayOutputStream(in.length / 2 + 32);
        vi(o, pid); vi(o, CHANNEL.length); o.write(CHANNEL, 0, CHANNEL.length);
        // The deflater is never reset, so each bundle is compressed against the history of earlier
        // ones. This byte is 1 only on this instance's first bundle.
        o.write(0); o.write(4); o.write(fresh ? 1 : 0);
        fresh = false;
        byte[] buf = new byte[Math.max(256, in.length + 64)];
        int k;
        // Deflating repeats while a call fills the whole buffer, since a full buffer may leave
        // output still pending.
        do { k = deflater.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH); o.write(buf, 0, k); }
        while (k == buf.length);
        byte[] z = o.toByteArray();
        int n = z.length;
        // drop the 00 00 ff ff marker that ends a sync flush
        if (n >= 4 && z[n-4] == 0 && z[n-3] == 0 && z[n-2] == (byte) 0xff && z[n-1] == (byte) 0xff) n -= 4;
        if (n != z.length) z = Arrays.copyOf(z, n);
        inBytes.addAndGet(rawLen); outBytes.addAndGet(z.length);
        packets.addAndGet(ps.size()); bundles.incrementAndGet();
        return z;
    }

    public void end() { deflater.end(); }

    private static void vi(ByteArrayOutputStream o, int v) {
        // Writes 7 bits per byte, lowest first: 300 becomes AC 02. Because of the unsigned shift,
        // a pid still at -1 takes five bytes.
        while ((v & ~0x7f) != 0) { o.write((v & 0x7f) | 0x80); v >>>= 7; }
        o.write(v);
    }

    public static final Map<UUID, Runnable> INSTALL = new ConcurrentHashMap<>();

    private static String warnText(String threw) {
        return "[Crux] stream pack off: " + threw;
    }
}
