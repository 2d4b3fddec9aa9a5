// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.plugin;

/** Which provider of a service wins: the highest. */
public enum ServicePriority { Lowest, Low, Normal, High, Highest }
