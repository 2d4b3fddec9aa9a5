// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit;

/** Particle kinds. */
public enum Particle { END_ROD, FLAME, HEART, CLOUD, CRIT, HAPPY_VILLAGER, PORTAL }
