package crux.server.core;

/** Texts shown to people; returns its argument. */
public final class L {
    private L() {}

    public static String t(String s) { return s; }
}
