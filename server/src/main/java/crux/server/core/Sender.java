package crux.server.core;

import java.util.function.Consumer;

/** Who typed a command: a player, or the console, which has every permission. */
public interface Sender {
    /** null for the console */
    CPlayer player();
    void send(String message);
    boolean has(String permission);

    static Sender of(CPlayer p) {
        return new Sender() {
            @Override public CPlayer player() { return p; }
            @Override public void send(String message) { p.send(message); }
            @Override public boolean has(String permission) { return p.has(permission); }
        };
    }

    static Sender console(Consumer<String> out) {
        return new Sender() {
            @Override public CPlayer player() { return null; }
            @Override public void send(String message) { out.accept(message); }
            @Override public boolean has(String permission) { return true; }
        };
    }
}
