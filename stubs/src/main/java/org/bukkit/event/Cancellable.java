// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.event;

/** An event whose action can be stopped. */
public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
