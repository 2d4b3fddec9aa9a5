// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.scoreboard;

/** Where an objective shows. */
public enum DisplaySlot { BELOW_NAME, PLAYER_LIST, SIDEBAR }
