// Stand-in for PlaceholderAPI's API: not the real API, only the members the plug-in uses; see README "The stand-in host".
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;

/** A family of placeholders, %identifier_params%, answered by one plug-in. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    /** The value for params (the part after the identifier); null leaves the placeholder as it is. */
    public abstract String onPlaceholderRequest(Player player, String params);

    /** Makes PlaceholderAPI answer this expansion's placeholders. */
    public boolean register() { return PlaceholderAPI.registerExpansion(this); }
}
