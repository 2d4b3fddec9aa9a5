package crux.server;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Runs the plug-in as the stand-in host loads it: a child JVM running standin.Main on this test's
 * class path in a folder of its own, fed console lines on standard input.
 */
final class StandIn {
    final Path dir;
    boolean agent;
    /** Folders put on the child's class path before the test's (e.g. holding another plug-in's plugin.yml). */
    final List<Path> classPath = new ArrayList<>();

    StandIn(Path dir) { this.dir = dir; }

    /** The stand-in's player id: the offline UUID of the name. */
    static String id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** A file under the plug-in's data folder. */
    Path data(String name) { return dir.resolve("plugins/Crux").resolve(name); }

    StandIn write(String name, String text) throws IOException {
        Files.createDirectories(data(name).getParent());
        Files.writeString(data(name), text);
        return this;
    }

    String read(String name) throws IOException { return Files.readString(data(name)); }

    /** A step done between lines, once the server has run every line before it. */
    interface Step { void run() throws Exception; }

    /**
     * Starts the server, feeds it the steps (console lines, or Steps run once the lines before them
     * are done), ends the input, waits up to 60 seconds for it to stop and returns its output.
     */
    Out run(Object... steps) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", cp(), "standin.Main").directory(dir.toFile())
                .redirectError(dir.resolve("stderr.txt").toFile());
        if (!agent) { pb.environment().put("CRUX_SANDBOX", "off"); pb.environment().put("CRUX_PUSH_SYNC", "off"); }
        else { pb.environment().remove("CRUX_SANDBOX"); pb.environment().remove("CRUX_PUSH_SYNC"); }
        Process p = pb.start();
        List<String> lines = new ArrayList<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) synchronized (lines) { lines.add(l); lines.notifyAll(); }
            } catch (IOException ignored) {}
        });
        reader.start();
        try {
            try (Writer w = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8)) {
                int ticks = 0; // "tick 1" lines sent: each answers "[tick] 1 ticks run ..." once done
                for (Object s : steps) {
                    if (s instanceof String) {
                        w.write(s + "\n");
                        if (s.equals("tick 1")) ticks++;
                        continue;
                    }
                    w.write("tick 1\n");
                    w.flush();
                    int want = ++ticks;
                    waitFor(lines, l -> l.stream().filter(x -> x.startsWith("[tick] 1 ticks run")).count() >= want);
                    ((Step) s).run();
                }
            } catch (IOException closed) { /* the server stopped early; its output tells why */ }
            if (!p.waitFor(60, TimeUnit.SECONDS)) fail("the stand-in did not stop: " + lines);
            reader.join(10_000);
        } finally {
            p.destroyForcibly();
        }
        synchronized (lines) { return new Out(new ArrayList<>(lines), Files.readString(dir.resolve("stderr.txt"))); }
    }

    private String cp() {
        StringBuilder b = new StringBuilder();
        for (Path p : classPath) b.append(p).append(java.io.File.pathSeparator);
        return b.append(System.getProperty("java.class.path")).toString();
    }

    private static void waitFor(List<String> lines, Predicate<List<String>> done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        synchronized (lines) {
            while (!done.test(lines)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) fail("no answer: " + lines);
                lines.wait(left);
            }
        }
    }

    static Step pause(long ms) { return () -> Thread.sleep(ms); }

    /** What the server printed, read answer by answer in the order of the lines typed. */
    static final class Out {
        final List<String> all;
        final String err;
        private int at;

        Out(List<String> all, String err) { this.all = all; this.err = err; }

        /** The answers to the next echoes of these console lines, in turn: each up to the next echo. */
        List<String> next(String... lines) {
            List<String> out = new ArrayList<>();
            for (String line : lines) out.addAll(answer(line));
            return out;
        }

        private List<String> answer(String line) {
            for (int i = at; i < all.size(); i++)
                if (all.get(i).equals("> " + line)) {
                    int j = i + 1;
                    while (j < all.size() && !all.get(j).startsWith("> ")) j++;
                    at = j;
                    return all.subList(i + 1, j);
                }
            return fail("no echo of \"" + line + "\" after line " + at + " in\n" + this);
        }

        /** Asserts that the next answer to the line has a line starting with each prefix; returns it. */
        List<String> expect(String line, String... prefixes) { return has(next(line), prefixes); }

        /** Asserts that the answer has a line starting with each prefix; returns it. */
        static List<String> has(List<String> answer, String... prefixes) {
            for (String pre : prefixes)
                assertTrue(answer.stream().anyMatch(l -> l.startsWith(pre)), "no \"" + pre + "\" in " + answer);
            return answer;
        }

        /** Asserts that the next answer to the line has no line starting with the prefix. */
        List<String> without(String line, String prefix) {
            List<String> a = next(line);
            assertTrue(a.stream().noneMatch(l -> l.startsWith(prefix)), "answer to \"" + line + "\" has \"" + prefix + "\": " + a);
            return a;
        }

        boolean printed(String prefix) { return all.stream().anyMatch(l -> l.startsWith(prefix)); }

        @Override public String toString() { return String.join("\n", all) + "\n[standard error]\n" + err; }
    }
}
