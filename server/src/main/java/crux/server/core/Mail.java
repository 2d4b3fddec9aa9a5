/*
 * Stores mail per player UUID in one JSON object, guarded by locking on that object. /mail send
 * takes the sender's held item, appends a message to the target's list and saves. read marks every
 * message read and prints a copy, and claim hands back attachments. join counts unread messages
 * for a reminder. Every change goes through saveSoon with json(), which serializes a deep copy
 * taken under the lock.
 */
package crux.server.core;

import crux.server.lib.gson.JsonArray;
import crux.server.lib.gson.JsonElement;
import crux.server.lib.gson.JsonObject;

import java.nio.file.Path;
import java.util.UUID;

/** /mail send|read|claim: messages with an optional item to online or offline players, kept in mail.json. */
final class Mail implements Module {
    private final Path file;
    /** {uuid: [{"from", "text", "items" (absent when none), "read"}]}; guarded by itself */
    private final JsonObject mail;
    private boolean on;

    Mail(Path dataDir) {
        this.file = dataDir.resolve("mail.json");
        // Loaded once at construction, so load() never rereads the file.
        this.mail = Store.read(file);
    }

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        return d;
    }

    @Override public String id() { return "mail"; }
    @Override public void load(JsonObject s, boolean enabled) { on = enabled; }
    @Override public boolean on() { return on; }
    @Override public void tick(Crux c) {}
    @Override public void stop(Crux c) {}

    /** The player's mail; an empty unattached list when none. */
    private JsonArray box(UUID id) {
        // A missing or non-array entry gives a fresh array that is not stored. Callers that add to
        // it must put it back into mail.
        JsonElement e = mail.get(id.toString());
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private JsonObject json() {
        // The save callback gets a snapshot, so serializing never races with later edits.
        synchronized (mail) { return mail.deepCopy(); }
    }

    @Override public void join(Crux c, CPlayer p) {
        int unread = 0;
        synchronized (mail) {
            for (JsonElement m : box(p.id()))
                if (m.isJsonObject() && !Store.bool(m.getAsJsonObject(), "read", false)) unread++;
        }
        if (unread > 0) p.send("You have " + unread + " unread mail. /mail read");
    }

    @Override public void command(Crux c, Sender s, String label, String[] args) {
        CPlayer p = s.player();
        if (p == null) { s.send("Only players can use mail."); return; }
        // Subcommands are matched case-insensitively; anything else, including no argument, prints
        // usage.
        String sub = args.length > 0 ? args[0].toLowerCase() : "";
        switch (sub) {
            case "send" -> send(c, p, args);
            case "read" -> read(c, p);
            case "claim" -> claim(c, p);
            default -> p.send("Usage: /mail send PLAYER [text], /mail read, /mail claim");
        }
    }

    private void send(Crux c, CPlayer p, String[] args) {
        if (args.length < 2) { p.send("Usage: /mail send PLAYER [text]"); return; }
        CPlayer to = c.host.player(args[1]);
        // An online match is tried first, then an offline UUID lookup.
        UUID id = to != null ? to.id() : c.host.offlineId(args[1]);
        // The recipient is checked before takeHand, so a bad name never takes the sender's item.
        if (id == null) { p.send("Unknown player " + args[1] + "."); return; }
        // Words after the player name make the text; with only a name it is empty.
        String text = String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length));
        String items = c.host.takeHand(p);
        // Sending needs text or an item. When the hand is empty and there is no text, nothing was
        // taken.
        if (text.isEmpty() && items == null) { p.send("Hold an item or write a message to send."); return; }
        JsonObject m = new JsonObject();
        m.addProperty("from", p.name());
        m.addProperty("text", text);
        if (items != null) m.addProperty("items", items);
        m.addProperty("read", false);
        synchronized (mail) {
            JsonArray box = box(id);
            box.add(m);
            // Writes the list back, which stores it for a first-time recipient whose box was
            // detached.
            mail.add(id.toString(), box);
        }
        c.saveSoon(file, this::json);
        p.send("Mail sent to " + args[1] + (items != null ? " with " + c.host.describeItems(items) : "") + ".");
        // Only an online recipient is told now; offline ones get the count from join.
        if (to != null) to.send("You have new mail from " + p.name() + ". /mail read");
    }

    private void read(Crux c, CPlayer p) {
        JsonArray box;
        synchronized (mail) {
            box = box(p.id());
            // Every message is marked read under the lock, then copied so printing happens outside
            // it.
            for (JsonElement e : box) if (e.isJsonObject()) e.getAsJsonObject().addProperty("read", true);
            box = box.deepCopy();
        }
        // An empty box changed nothing, so it returns without saving.
        if (box.isEmpty()) { p.send("You have no mail."); return; }
        c.saveSoon(file, this::json);
        int n = 0;
        for (JsonElement e : box) {
            if (!e.isJsonObject()) continue;
            JsonObject m = e.getAsJsonObject();
            String items = Store.str(m, "items", null);
            p.send(++n + ". " + Store.str(m, "from", "?") + ": " + Store.str(m, "text", "")
                    + (items != null ? " [" + c.host.describeItems(items) + "] /mail claim" : ""));
        }
    }

    private void claim(Crux c, CPlayer p) {
        int n = 0;
        synchronized (mail) {
            for (JsonElement e : box(p.id())) {
                if (!e.isJsonObject()) continue;
                JsonObject m = e.getAsJsonObject();
                String items = Store.str(m, "items", null);
                // The attachment is removed only when giveItems reports success. A failed give
                // keeps it for a later claim.
                if (items == null || !c.host.giveItems(p, items)) continue;
                m.remove("items");
                n++;
            }
        }
        // With nothing handed out nothing changed, so there is no save.
        if (n == 0) { p.send("You have no items to claim."); return; }
        c.saveSoon(file, this::json);
        p.send("Claimed the items of " + n + " mail.");
    }
}
