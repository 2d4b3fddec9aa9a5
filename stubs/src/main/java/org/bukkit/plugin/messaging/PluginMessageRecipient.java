// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.plugin.messaging;

import java.util.Set;

import org.bukkit.plugin.Plugin;

/** Something plugin messages can be sent to. */
public interface PluginMessageRecipient {
    /** Sends on a channel the plug-in registered as outgoing; dropped when the client does not listen on it. */
    void sendPluginMessage(Plugin source, String channel, byte[] message);
    /** The channels the client said it listens on. */
    Set<String> getListeningPluginChannels();
}
