// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.plugin.messaging;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Plugin message channels ("namespace:name", lower case, at most 64 characters). An invalid or
 * reserved channel name is an IllegalArgumentException.
 */
public interface Messenger {
    int MAX_CHANNEL_SIZE = 64;

    boolean isReservedChannel(String channel);
    void registerOutgoingPluginChannel(Plugin plugin, String channel);
    void unregisterOutgoingPluginChannel(Plugin plugin, String channel);
    boolean isOutgoingChannelRegistered(Plugin plugin, String channel);
    PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);
    void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);
    Set<PluginMessageListenerRegistration> getIncomingChannelRegistrations(String channel);
    /** Hands a message a client sent to the listeners of its channel. */
    void dispatchIncomingMessage(Player source, String channel, byte[] message);
}
