package crux.server.core;

import crux.server.lib.gson.GsonBuilder;
import crux.server.lib.gson.JsonElement;
import crux.server.lib.gson.JsonObject;
import crux.server.lib.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** JSON files and the values in them. */
public final class Store {
    private Store() {}

    /** The file's object; a new empty one when the file is missing or unreadable. */
    public static JsonObject read(Path file) {
        try {
            if (!Files.isRegularFile(file)) return new JsonObject();
            JsonElement e = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (IOException | RuntimeException e) {
            return new JsonObject();
        }
    }

    /** Writes pretty JSON to a temporary file and moves it over the old one. */
    public static void write(Path file, JsonElement o) {
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.write(tmp, new GsonBuilder().setPrettyPrinting().create().toJson(o).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The child object under key, created and attached when absent. */
    public static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e != null && e.isJsonObject()) return e.getAsJsonObject();
        JsonObject c = new JsonObject();
        o.add(key, c);
        return c;
    }

    public static String str(JsonObject o, String key, String def) {
        try {
            JsonElement e = o.get(key);
            return e == null || e.isJsonNull() ? def : e.getAsString();
        } catch (RuntimeException e) { return def; }
    }

    public static long num(JsonObject o, String key, long def) {
        try {
            JsonElement e = o.get(key);
            return e == null || e.isJsonNull() ? def : e.getAsLong();
        } catch (RuntimeException e) { return def; }
    }

    public static boolean bool(JsonObject o, String key, boolean def) {
        try {
            JsonElement e = o.get(key);
            return e == null || e.isJsonNull() ? def : e.getAsBoolean();
        } catch (RuntimeException e) { return def; }
    }

    /** Drops colour and format codes such as "§a". */
    public static String strip(String s) {
        return s == null ? null : s.replaceAll("§.", "");
    }
}
