// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.permissions;

/** Something that can be a server operator. */
public interface ServerOperator {
    boolean isOp();
    void setOp(boolean op);
}
