package crux.server.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** A chest menu: its items, each with what a click does (true for a right click). */
public final class Panel {
    public final int rows;
    public final String title;
    public final List<Item> items = new ArrayList<>();

    public Panel(int rows, String title) { this.rows = rows; this.title = title; }

    public record Item(int slot, String item, String name, List<String> lore, Consumer<Boolean> click) {}
}
