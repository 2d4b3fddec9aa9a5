// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.ChannelNotRegisteredException;

import standin.net.Net;

/**
 * A connected player: position, inventory and open window, permissions (attachments over operator
 * status), who it sees, the plugin channels its client listens on, its brand, name, health, food
 * and flight. What the player would see is printed.
 */
public final class SPlayer extends SLiving implements Player {
    private final String name;
    private final InetSocketAddress address;
    final SOffline record;
    private final SPlayerInventory inventory;
    private final SView crafting;
    private volatile SView view;
    private volatile ItemStack cursor;
    private volatile boolean online = true;
    private volatile String displayName;
    private volatile String brand;
    private volatile String tabList;
    private volatile int food = 20;
    private volatile float saturation = 5f;
    private volatile boolean allowFlight, flying;
    private final List<PermissionAttachment> attachments = new CopyOnWriteArrayList<>();
    private volatile Map<String, Boolean> effective = Map.of();
    /** Plug-ins hiding an entity (shown by default) from this player, by entity id. */
    private final Map<UUID, Set<Plugin>> hidden = new ConcurrentHashMap<>();
    /** Plug-ins showing an entity (hidden by default) to this player. */
    private final Map<UUID, Set<Plugin>> shown = new ConcurrentHashMap<>();
    private final Set<String> channels = ConcurrentHashMap.newKeySet();

    SPlayer(SServer server, SOffline record, InetSocketAddress address, Location at) {
        super(server, at, EntityType.PLAYER, record.getUniqueId(), 20);
        this.name = record.getName();
        this.record = record;
        this.address = address;
        this.displayName = name;
        this.inventory = new SPlayerInventory(this);
        this.crafting = new SView(new SInventory(this, 5, "Crafting"), this);
    }

    // ---- what the stand-in reads by reflection, as on a real server ----

    /** The server-side player object whose fields lead to the connection's netty channel. */
    public Object getHandle() { return Net.handle(this); }

    /** The client's brand as it sent it on minecraft:brand; null before that. */
    public String getClientBrandName() { return brand; }

    /** Marks a channel the client listens on. */
    public void addChannel(String channel) { channels.add(SMessenger.validate(channel)); }

    public void removeChannel(String channel) { channels.remove(channel); }

    void setBrand(String brand) { this.brand = brand; }

    void setOnline(boolean on) { online = on; }

    /** Sends a chunk column of this player's world through the player's connection. */
    void sendChunk(int cx, int cz) {
        SWorld w = world();
        w.getChunkAt(cx, cz);
        Net.chunk(this, w.getName(), cx, cz, w.getMinHeight(), w.getMaxHeight() - w.getMinHeight(), w::stateAt);
    }

    // ---- identity ----

    @Override public String getName() { return name; }
    @Override public String getDisplayName() { return displayName; }

    @Override public void setDisplayName(String n) {
        String v = n == null ? name : n;
        if (v.equals(displayName)) return;
        displayName = v;
        Out.line("[name " + name + "] display name \"" + Out.flat(v) + "\"");
    }

    @Override public InetSocketAddress getAddress() { return address; }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public boolean hasPlayedBefore() { return record.played; }
    @Override public Server getServer() { return server; }
    @Override public int getViewDistance() { return server.getViewDistance(); }
    @Override public boolean isValid() { return online && super.isValid(); }

    @Override public void remove() { throw new UnsupportedOperationException("Cannot remove a player; kick them instead"); }

    // ---- messages ----

    @Override public void sendMessage(String message) {
        if (!online) return;
        for (String line : String.valueOf(message).split("\n", -1)) Out.line("[to " + name + "] " + line);
    }

    @Override public void sendMessage(String... messages) { for (String m : messages) sendMessage(m); }

    @Override public void setPlayerListHeaderFooter(String header, String footer) {
        String both = header + "\n" + footer;
        if (both.equals(tabList)) return; // the same again: nothing new to see
        tabList = both;
        Out.line("[tab " + name + "] header \"" + Out.flat(header) + "\" footer \"" + Out.flat(footer) + "\"");
    }

    @Override public void spawnParticle(Particle particle, Location location, int count, double ox, double oy, double oz, double extra) {
        if (location.getWorld() != getWorld()) return;
        // Only the particle and count are passed on, and the position, count-independent offsets
        // and extra value are ignored; a real server sends them all to the client.
        server.particle(this, particle, count);
    }

    @Override public void updateCommands() {
        Out.line("[commands " + name + "] " + server.commandsFor(this) + " commands");
    }

    @Override public void kickPlayer(String message) {
        server.onMain(() -> {
            if (!online) return;
            Out.line("[kick " + name + "] " + Out.flat(message));
            server.quit(this);
        });
    }

    @Override public boolean performCommand(String command) { return server.dispatchCommand(this, command); }

    // ---- plugin messages ----

    @Override public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        SMessenger.validate(channel);
        if (message == null) throw new IllegalArgumentException("Message cannot be null");
        // Bukkit also rejects a message longer than Messenger.MAX_MESSAGE_SIZE with
        // MessageTooLargeException, and a null or disabled source plug-in; this stub checks only
        // that the outgoing channel is registered.
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) throw new ChannelNotRegisteredException();
        if (!online || !channels.contains(channel)) return; // the client does not listen: nothing is sent
        Net.pluginMessage(this, channel, message);
    }

    @Override public Set<String> getListeningPluginChannels() { return Collections.unmodifiableSet(new HashSet<>(channels)); }

    // ---- health, food, flight ----

    @Override public void setHealth(double health) {
        double had = getHealth();
        // Setting 0 only stores and prints the value here and nothing follows it, whereas on a
        // real server a player brought to 0 health dies.
        super.setHealth(health);
        if (had != health) Out.line("[health " + name + "] " + health);
    }

    @Override public int getFoodLevel() { return food; }

    @Override public void setFoodLevel(int food) {
        if (this.food == food) return;
        this.food = food;
        Out.line("[food " + name + "] " + food);
    }

    @Override public float getSaturation() { return saturation; }
    @Override public void setSaturation(float saturation) { this.saturation = saturation; }
    @Override public boolean getAllowFlight() { return allowFlight; }

    @Override public void setAllowFlight(boolean flight) {
        if (!flight && flying) setFlying(false);
        if (allowFlight == flight) return;
        allowFlight = flight;
        Out.line("[flight " + name + "] " + (flight ? "allowed" : "not allowed"));
    }

    @Override public boolean isFlying() { return flying; }

    @Override public void setFlying(boolean value) {
        if (value && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        if (flying == value) return;
        flying = value;
        Out.line("[flight " + name + "] " + (value ? "flying" : "not flying"));
    }

    // ---- position ----

    @Override public boolean teleport(Location to) { return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN); }

    /** Fires PlayerTeleportEvent; cancelled, the player stays. */
    boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        if (to == null || to.getWorld() == null) throw new IllegalArgumentException("Location and its world cannot be null");
        // Off the main thread true comes back before PlayerTeleportEvent has run, so a teleport
        // that is later cancelled, or meant for a player who has left by then, still reports
        // success; Bukkit's teleport returns false when the teleport fails or is cancelled.
        if (!server.isPrimaryThread()) {
            Location copy = to.clone();
            server.onMain(() -> teleport(copy, cause));
            return true;
        }
        if (!online) return false;
        PlayerTeleportEvent e = new PlayerTeleportEvent(this, getLocation(), to.clone(), cause);
        server.getPluginManager().callEvent(e);
        if (e.isCancelled() || e.getTo() == null) return false;
        Location dest = e.getTo().clone();
        moveTo(dest);
        ((SWorld) dest.getWorld()).loadAround(dest);
        Out.line("[teleport] " + name + " to " + SServer.where(dest));
        return true;
    }

    // ---- operator and permissions ----

    @Override public boolean isOp() { return server.isOp(getUniqueId()); }

    @Override public void setOp(boolean op) {
        if (op == isOp()) return;
        server.setOp(getUniqueId(), name, op);
        recalculatePermissions();
    }

    /**
     * Only nodes that attachments set count as set here; Bukkit's permissible also counts the
     * default permissions that registered permissions grant for the player's operator status.
     */
    @Override public boolean isPermissionSet(String node) { return effective.containsKey(node.toLowerCase(Locale.ROOT)); }

    @Override public boolean hasPermission(String node) {
        String n = node.toLowerCase(Locale.ROOT);
        Boolean v = effective.get(n);
        if (v != null) return v;
        String def = server.permissionDefault(n);
        switch (def) {
            case "true": return true;
            case "false": return false;
            case "not op": return !isOp();
            default: return isOp();
        }
    }

    @Override public PermissionAttachment addAttachment(Plugin plugin) {
        // Bukkit's addAttachment rejects a null plug-in or a disabled one; this stub accepts
        // either.
        PermissionAttachment a = new PermissionAttachment(plugin, this);
        attachments.add(a);
        recalculatePermissions();
        return a;
    }

    @Override public void removeAttachment(PermissionAttachment attachment) {
        if (attachment == null) throw new IllegalArgumentException("Attachment cannot be null");
        if (!attachments.remove(attachment)) throw new IllegalArgumentException("Given attachment is not part of Permissible object " + this);
        // Bukkit also runs the attachment's removal callback, if one was given, when it is
        // removed; this stub never calls it.
        recalculatePermissions();
    }

    /** Works out the nodes the attachments set (a later attachment wins); prints each node that changed. */
    @Override public void recalculatePermissions() {
        Map<String, Boolean> now = new LinkedHashMap<>();
        // Nodes are taken exactly as the attachments list them; children of registered permissions
        // are not expanded here as Bukkit's permissible does, so granting a parent node does not
        // grant its children.
        for (PermissionAttachment a : attachments) now.putAll(a.getPermissions());
        Map<String, Boolean> was = effective;
        effective = Collections.unmodifiableMap(now);
        if (!online) return;
        Map<String, String> changes = new TreeMap<>();
        for (Map.Entry<String, Boolean> e : now.entrySet())
            if (!Objects.equals(was.get(e.getKey()), e.getValue())) changes.put(e.getKey(), String.valueOf(e.getValue()));
        for (String k : was.keySet()) if (!now.containsKey(k)) changes.put(k, "unset");
        for (Map.Entry<String, String> c : changes.entrySet()) Out.line("[perm " + name + "] " + c.getKey() + " " + c.getValue());
    }

    // ---- seeing players and entities ----

    @Override public boolean canSee(Entity e) {
        if (e == this) return true;
        Set<Plugin> s = (e.isVisibleByDefault() ? hidden : shown).get(e.getUniqueId());
        boolean any = s != null && !s.isEmpty();
        return e.isVisibleByDefault() ? !any : any;
    }

    @Override public boolean canSee(Player p) { return canSee((Entity) p); }

    private void visibility(Plugin plugin, Entity e, boolean see) {
        if (plugin == null || e == null) throw new IllegalArgumentException("Plugin and entity cannot be null");
        if (e == this) return;
        boolean before = canSee(e);
        Map<UUID, Set<Plugin>> m = e.isVisibleByDefault() ? hidden : shown;
        Set<Plugin> s = m.computeIfAbsent(e.getUniqueId(), k -> ConcurrentHashMap.newKeySet());
        if (e.isVisibleByDefault() == see) s.remove(plugin); else s.add(plugin);
        boolean after = canSee(e);
        if (before == after || (e instanceof SEntity && server.isPendingSpawn((SEntity) e))) return;
        String what = e instanceof Player ? e.getName() : ((SEntity) e).label();
        Out.line(after ? "[show] " + what + " shown to " + name : "[hide] " + what + " hidden from " + name);
    }

    @Override public void hideEntity(Plugin plugin, Entity entity) { visibility(plugin, entity, false); }
    @Override public void showEntity(Plugin plugin, Entity entity) { visibility(plugin, entity, true); }
    @Override public void hidePlayer(Plugin plugin, Player player) { visibility(plugin, player, false); }
    @Override public void showPlayer(Plugin plugin, Player player) { visibility(plugin, player, true); }

    // ---- inventories ----

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public ItemStack getItemOnCursor() { return cursor; }
    @Override public InventoryView getOpenInventory() { SView v = view; return v != null ? v : crafting; }

    /** The window opened by a plug-in (or another player's inventory), or null. */
    SView openView() { return view; }

    @Override public InventoryView openInventory(Inventory inventory) {
        if (!(inventory instanceof SInventory)) throw new IllegalArgumentException("Not an inventory of this server: " + inventory);
        if (!online) return null;
        if (view != null) closeInventory();
        SView v = new SView((SInventory) inventory, this);
        InventoryOpenEvent e = new InventoryOpenEvent(v);
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) return null;
        view = v;
        v.top.viewers.add(this);
        Out.line("[open " + name + "] \"" + Out.flat(v.getTitle()) + "\" (" + v.top.getSize() + " slots): " + Items.slots(v.top.getContents()));
        return v;
    }

    @Override public void closeInventory() {
        SView v = view;
        if (v == null) return;
        server.getPluginManager().callEvent(new InventoryCloseEvent(v));
        v.top.viewers.remove(this);
        if (view == v) view = null;
        ItemStack c = cursor;
        cursor = null;
        if (!Items.empty(c)) for (ItemStack left : inventory.addItem(c).values()) getWorld().dropItemNaturally(getLocation(), left);
        Out.line("[close] " + name + " closed \"" + Out.flat(v.getTitle()) + "\"");
    }

    /** A click on a raw slot of the open window: InventoryClickEvent, then the cursor exchange unless cancelled. */
    void click(int raw, boolean right) {
        SView v = view;
        if (v == null) { Out.line("[click] " + name + " has no inventory open"); return; }
        if (raw < 0 || raw >= v.countSlots()) { Out.line("[click] " + name + ": no slot " + raw + " in \"" + Out.flat(v.getTitle()) + "\""); return; }
        String where = name + " slot " + raw + " of \"" + Out.flat(v.getTitle()) + "\" (" + (right ? "right" : "left") + ")";
        InventoryClickEvent e = new InventoryClickEvent(v, raw, right ? ClickType.RIGHT : ClickType.LEFT);
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) { Out.line("[click] " + where + ": cancelled"); return; }
        ItemStack slot = v.getItem(raw), hand = cursor;
        if (!right) {
            if (Items.empty(hand)) { cursor = slot; v.setItem(raw, null); }
            else if (Items.empty(slot)) { v.setItem(raw, hand); cursor = null; }
            else if (slot.isSimilar(hand)) {
                int room = Math.max(0, slot.getMaxStackSize() - slot.getAmount()), put = Math.min(room, hand.getAmount());
                slot.setAmount(slot.getAmount() + put);
                hand.setAmount(hand.getAmount() - put);
                if (hand.getAmount() <= 0) cursor = null;
            } else { v.setItem(raw, hand); cursor = slot; }
        } else {
            if (Items.empty(hand)) {
                if (!Items.empty(slot)) {
                    int take = (slot.getAmount() + 1) / 2;
                    ItemStack half = slot.clone();
                    half.setAmount(take);
                    cursor = half;
                    slot.setAmount(slot.getAmount() - take);
                    if (slot.getAmount() <= 0) v.setItem(raw, null);
                }
            } else if (Items.empty(slot)) {
                ItemStack one = hand.clone();
                one.setAmount(1);
                v.setItem(raw, one);
                hand.setAmount(hand.getAmount() - 1);
                if (hand.getAmount() <= 0) cursor = null;
            } else if (slot.isSimilar(hand) && slot.getAmount() < slot.getMaxStackSize()) {
                slot.setAmount(slot.getAmount() + 1);
                hand.setAmount(hand.getAmount() - 1);
                if (hand.getAmount() <= 0) cursor = null;
            } else { v.setItem(raw, hand); cursor = slot; }
        }
        Out.line("[click] " + where + ": cursor " + Items.describe(cursor));
    }

    @Override String label() { return name; }
    @Override public String toString() { return "Player{name=" + name + "}"; }
}
