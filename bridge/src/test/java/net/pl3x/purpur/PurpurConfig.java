package net.pl3x.purpur;

/** Stand-in for Purpur's config class, read by Bridge.dungeon through reflection. */
public final class PurpurConfig {
    private PurpurConfig() {}

    public static int dungeonSeed = -1;
}
