// Stand-in for Skript's API: not the real API, only the members the plug-in uses; see README "The stand-in host".
package ch.njol.skript;

import ch.njol.skript.lang.Expression;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The registry of expressions other plug-ins add to the script language. */
public final class Skript {
    private Skript() {}

    private static final Map<String, Expression<?>> EXPRESSIONS = new ConcurrentHashMap<>();

    /** Adds an expression under its pattern, e.g. "crux stat %string% of %player%", whose values are
     *  of the given type. */
    public static <T> void registerExpression(String pattern, Class<T> type, Expression<T> expression) {
        EXPRESSIONS.put(pattern, expression);
    }
}
