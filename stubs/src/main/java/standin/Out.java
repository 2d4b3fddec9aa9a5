// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

/** Every line the host shows: one effect a player or the console would see, on standard output. */
public final class Out {
    private Out() {}

    public static void line(String s) {
        synchronized (System.out) {
            System.out.println(s);
            System.out.flush();
        }
    }

    /** A text as one line: line breaks shown as " / ". */
    static String flat(String s) { return s == null ? "null" : s.replace("\r\n", "\n").replace('\r', '\n').replace("\n", " / "); }

    /** Coordinates as printed: whole numbers without a fraction, others to two places. */
    static String num(double d) {
        if (d == Math.rint(d) && Math.abs(d) < 1e9) return String.valueOf((long) d);
        return String.format(java.util.Locale.ROOT, "%.2f", d);
    }
}
