// Stand-in for Skript's API: not the real API, only the members the plug-in uses; see README "The stand-in host".
package ch.njol.skript.lang;

import org.bukkit.event.Event;

/** A value a script can read: computed from the values of the pattern's %type% parts, in order. */
@FunctionalInterface
public interface Expression<T> {
    /** null when there is no value */
    T get(Event event, Object[] args);
}
