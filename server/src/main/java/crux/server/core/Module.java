package crux.server.core;

import crux.server.lib.gson.JsonObject;

/** One optional feature: loaded from its config section, ticked every second while on. */
public interface Module {
    /** the Modules entry id, which is also the config key */
    String id();
    void load(JsonObject section, boolean enabled);
    boolean on();
    void tick(Crux c);
    void stop(Crux c);

    /** A command this module lists: label is its name, args the words after it. */
    default void command(Crux c, Sender s, String label, String[] args) {}
    default void join(Crux c, CPlayer p) {}
    default void quit(Crux c, CPlayer p) {}
    /** false consumes the chat line */
    default boolean chat(Crux c, CPlayer p, String message) { return true; }
    default void death(Crux c, CPlayer p, String message) {}
    default void broke(Crux c, CPlayer p, String world, int x, int y, int z, String state) {}
    default void placed(Crux c, CPlayer p, String world, int x, int y, int z, String replaced, String state) {}
    default void advancement(Crux c, CPlayer p, String title) {}
}
