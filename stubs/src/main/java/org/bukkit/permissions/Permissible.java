// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.permissions;

import org.bukkit.plugin.Plugin;

/** Something that holds permissions. */
public interface Permissible extends ServerOperator {
    /** Whether an attachment sets this node (true or false). */
    boolean isPermissionSet(String name);
    /** The node's value as set by an attachment; otherwise true for operators only. */
    boolean hasPermission(String name);
    PermissionAttachment addAttachment(Plugin plugin);
    /** IllegalArgumentException when the attachment is not this one's. */
    void removeAttachment(PermissionAttachment attachment);
    /** Works the effective permissions out again (called when an attachment changes). */
    void recalculatePermissions();
}
