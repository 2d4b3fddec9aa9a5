// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.plugin.messaging;

/** A plugin message was sent on a channel the plug-in did not register as outgoing. */
public class ChannelNotRegisteredException extends RuntimeException {
    public ChannelNotRegisteredException() { super("Attempted to send a plugin message through an unregistered channel."); }
}
