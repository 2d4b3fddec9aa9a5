// Stand-in for BetonQuest's API: not the real API, only the members the plug-in uses; see README "The stand-in host".
package org.betonquest.betonquest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.betonquest.betonquest.api.Condition;

/** The registry of condition types other plug-ins add. */
public final class BetonQuest {
    private BetonQuest() {}

    private static final Map<String, Condition> CONDITIONS = new ConcurrentHashMap<>();

    /** Adds a condition type under its name, replacing one of that name. */
    public static void registerCondition(String name, Condition condition) { CONDITIONS.put(name, condition); }
}
