// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.plugin.messaging.PluginMessageListenerRegistration;

/** Plugin channels: the outgoing ones each plug-in registered, and the listeners of incoming ones. */
final class SMessenger implements Messenger {
    private final SServer server;
    private final Map<Plugin, Set<String>> outgoing = new HashMap<>();
    private final List<PluginMessageListenerRegistration> incoming = new ArrayList<>();

    SMessenger(SServer server) { this.server = server; }

    static String validate(String channel) {
        if (channel == null) throw new IllegalArgumentException("Channel cannot be null");
        if (channel.length() > MAX_CHANNEL_SIZE) throw new IllegalArgumentException("Channel must contain " + MAX_CHANNEL_SIZE + " or less characters (attempted " + channel.length() + ")");
        if (!channel.matches("[a-z0-9._-]+:[a-z0-9/._-]+"))
            throw new IllegalArgumentException("Channel must contain : separator (attempted to use " + channel + ")");
        return channel;
    }

    @Override public boolean isReservedChannel(String channel) {
        return channel.equals("minecraft:register") || channel.equals("minecraft:unregister");
    }

    private void check(Plugin plugin, String channel) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        validate(channel);
        // Bukkit throws ReservedChannelException for the two reserved channels; this stub throws
        // IllegalArgumentException instead, so code that catches only the former will not catch it
        // here.
        if (isReservedChannel(channel)) throw new IllegalArgumentException("Channel '" + channel + "' is reserved");
    }

    @Override public synchronized void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        check(plugin, channel);
        outgoing.computeIfAbsent(plugin, p -> new HashSet<>()).add(channel);
    }

    @Override public synchronized void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        // Unlike Bukkit's messenger, which rejects a null plugin or an invalid channel here, this
        // stub checks nothing and quietly ignores a plugin or channel it does not hold.
        Set<String> s = outgoing.get(plugin);
        if (s != null) s.remove(channel);
    }

    @Override public synchronized boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        Set<String> s = outgoing.get(plugin);
        return s != null && s.contains(channel);
    }

    @Override public synchronized PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        check(plugin, channel);
        if (listener == null) throw new IllegalArgumentException("Listener cannot be null");
        PluginMessageListenerRegistration r = new PluginMessageListenerRegistration(this, plugin, channel, listener);
        for (PluginMessageListenerRegistration o : incoming)
            if (o.getPlugin() == plugin && o.getChannel().equals(channel) && o.getListener() == listener)
                throw new IllegalArgumentException("This registration already exists");
        incoming.add(r);
        return r;
    }

    @Override public synchronized void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.removeIf(r -> r.getPlugin() == plugin && r.getChannel().equals(channel) && r.getListener() == listener);
    }

    synchronized void unregisterAll(Plugin plugin) {
        outgoing.remove(plugin);
        incoming.removeIf(r -> r.getPlugin() == plugin);
    }

    @Override public synchronized Set<PluginMessageListenerRegistration> getIncomingChannelRegistrations(String channel) {
        Set<PluginMessageListenerRegistration> out = new LinkedHashSet<>();
        for (PluginMessageListenerRegistration r : incoming) if (r.getChannel().equals(channel)) out.add(r);
        return out;
    }

    /** The number of listeners the message reached. */
    int dispatch(Player source, String channel, byte[] message) {
        int n = 0;
        for (PluginMessageListenerRegistration r : getIncomingChannelRegistrations(channel)) {
            n++;
            try {
                r.getListener().onPluginMessageReceived(channel, source, message.clone());
            } catch (Throwable t) {
                server.getLogger().log(Level.SEVERE, "Could not pass incoming plugin message to " + r.getPlugin().getName(), t);
            }
        }
        return n;
    }

    @Override public void dispatchIncomingMessage(Player source, String channel, byte[] message) { dispatch(source, channel, message); }
}
