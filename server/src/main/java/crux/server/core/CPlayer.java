package crux.server.core;

import java.util.UUID;

/** An online player as the core sees it; the position getters are live. */
public interface CPlayer {
    UUID id();
    String name();
    /** block coordinates */
    int x();
    int y();
    int z();
    String world();
    boolean teleport(String world, double x, double y, double z);
    /** a chat line to this player */
    void send(String message);
    boolean has(String permission);
    String ip();
    /** sets the shown name; null restores the real one */
    void displayName(String name);
    void fly(boolean on);
    void heal();
    void feed();
    void god(boolean on);
}
