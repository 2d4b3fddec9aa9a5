// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit;

/** Terrain kinds of a normal world. */
public enum WorldType { NORMAL, FLAT }
