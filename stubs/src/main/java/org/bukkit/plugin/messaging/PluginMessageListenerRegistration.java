// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

/** A listener registered for an incoming channel. */
public final class PluginMessageListenerRegistration {
    private final Messenger messenger;
    private final Plugin plugin;
    private final String channel;
    private final PluginMessageListener listener;

    public PluginMessageListenerRegistration(Messenger messenger, Plugin plugin, String channel, PluginMessageListener listener) {
        this.messenger = messenger; this.plugin = plugin; this.channel = channel; this.listener = listener;
    }

    public String getChannel() { return channel; }
    public PluginMessageListener getListener() { return listener; }
    public Plugin getPlugin() { return plugin; }
    public boolean isValid() { return messenger.getIncomingChannelRegistrations(channel).contains(this); }
}
