// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.event;

/** Something that happened, handed to the listeners registered for it. */
public abstract class Event {
    private final boolean async;

    protected Event() { this(false); }
    /** async: fired off the main thread. */
    protected Event(boolean isAsync) { this.async = isAsync; }

    public final boolean isAsynchronous() { return async; }
    public String getEventName() { return getClass().getSimpleName(); }

    /** What a listener's answer to an event means, where the event asks. */
    public enum Result { DENY, DEFAULT, ALLOW }
}
