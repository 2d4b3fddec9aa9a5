/*
 * Sets the server list message from the configured text on each tick, filling {online} from the
 * host's player count and {max} from its maximum. The last text sent is kept in shown, so the host
 * is called only when the result changes. load and stop clear it to force a fresh send.
 */
package crux.server.core;

import crux.server.lib.gson.JsonObject;

/** The server list message from `text`, with {online} and {max} filled in. */
final class Motd implements Module {
    private boolean on;
    private String text = "";
    private String shown;

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        d.addProperty("text", "A Minecraft server - {online}/{max} online");
        return d;
    }

    @Override public String id() { return "motd"; }

    @Override public void load(JsonObject s, boolean enabled) {
        on = enabled;
        text = Store.str(s, "text", "A Minecraft server - {online}/{max} online");
        // Clearing shown makes the next tick push the new text even if it renders the same.
        shown = null;
    }

    @Override public boolean on() { return on; }

    /** Sets the message only when it changed. */
    @Override public void tick(Crux c) {
        String m = text.replace("{online}", String.valueOf(c.host.players().size()))
                .replace("{max}", String.valueOf(c.host.maxPlayers()));
        // With 3 of 20 online, "{online}/{max}" gives "3/20"; it is sent once until a count
        // changes.
        if (m.equals(shown)) return;
        shown = m;
        c.host.motd(m);
    }

    /**
     * Cleared so the message is sent again when the module starts again.
     */
    @Override public void stop(Crux c) { shown = null; }
}
