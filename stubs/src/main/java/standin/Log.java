// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/** A logger that prints each record as one line "[Name] message" (warnings and errors marked). */
final class Log extends Logger {
    private static final SimpleFormatter FORMAT = new SimpleFormatter();
    private final String prefix;

    Log(String name) {
        super("standin." + name, null);
        this.prefix = "[" + name + "] ";
        setLevel(Level.INFO);
        setUseParentHandlers(false);
    }

    @Override public void log(LogRecord r) {
        if (!isLoggable(r.getLevel())) return;
        String msg = FORMAT.formatMessage(r);
        String level = r.getLevel().intValue() >= Level.SEVERE.intValue() ? "ERROR: "
            : r.getLevel().intValue() >= Level.WARNING.intValue() ? "WARN: " : "";
        String cause = r.getThrown() == null ? "" : " (" + r.getThrown() + ")";
        Out.line(prefix + level + Out.flat(msg) + cause);
        if (r.getThrown() != null) r.getThrown().printStackTrace();
    }
}
