/*
 * Runs the packaged agent end to end across processes. It starts AttachTarget in a child JVM with
 * a Spigot-named task class, a Mojang-named region class and a gzipped tiny file, waits for
 * "ready", then runs Attach in a second child to load the agent with the bridge jar. The target's
 * stdout is drained by a daemon thread into a queue so every read can time out, and its stderr
 * goes to a temp file appended to failure messages.
 */
package crux.paperagent;

import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Attaches the packaged agent to a second JVM (AttachTarget) with crux.paperagent.Attach. */
class AttachIT {
    static Path write(byte[] b) throws Exception {
        Path p = Files.createTempFile("host", ".class");
        p.toFile().deleteOnExit();
        return Files.write(p, b);
    }

    @Test
    void agentAttachesAndPatchesClassesLoadedAfterwards() throws Exception {
        // Both jars must already be built; the first assertion reports both paths if either is
        // missing.
        Path agent = Path.of("target/crux-paper-agent.jar").toAbsolutePath();
        Path bridge = Path.of("../bridge/target/crux-paper-bridge.jar").toAbsolutePath().normalize();
        assertTrue(Files.isRegularFile(agent) && Files.isRegularFile(bridge), agent + " " + bridge);
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The target's class path is where the test classes were loaded from, so it can run
        // AttachTarget.
        String cp = Path.of(AttachTarget.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        Path spigot = write(PatchTest.spigotHosts(null).bytes("s/T"));
        Path region = write(PatchTest.hosts(null).bytes(Agent.REGION));
        Path tiny = Hosts.tinyGz(PatchTest.SPIGOT_TINY);
        Path err = Files.createTempFile("target", ".err");
        err.toFile().deleteOnExit();

        Process target = new ProcessBuilder(java, "-cp", cp, AttachTarget.class.getName(),
                spigot.toString(), "s.T", region.toString(), Agent.REGION.replace('/', '.'), tiny.toString())
                .redirectError(err.toFile()).start();
        try {
            BlockingQueue<String> out = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(target.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String l; (l = r.readLine()) != null; ) out.add(l);
                } catch (Exception ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
            assertEquals("ready", out.poll(10, TimeUnit.SECONDS));

            // Attach runs with only the agent jar on its class path, and its merged output
            // explains a failure.
            Process attach = new ProcessBuilder(java, "-cp", agent.toString(), "crux.paperagent.Attach",
                    String.valueOf(target.pid()), agent.toString(), bridge.toString()).redirectErrorStream(true).start();
            boolean done = attach.waitFor(20, TimeUnit.SECONDS);
            // An attach still running after 20 seconds is killed and reported as timed out instead
            // of read.
            if (!done) attach.destroyForcibly();
            String said = done ? new String(attach.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "timed out";
            assertTrue(done && attach.exitValue() == 0, "Attach: " + said);

            // The target prints three more lines after the agent arrives; a null from any poll
            // means it stopped or stalled, and printed carries all three plus stderr into the
            // messages.
            String on = out.poll(10, TimeUnit.SECONDS), before = out.poll(5, TimeUnit.SECONDS), after = out.poll(5, TimeUnit.SECONDS);
            String printed = "target printed: " + on + " | " + before + " | " + after + "\n" + Files.readString(err);
            assertEquals("agent on", on, printed);
            // the region class loaded after the attach was patched; the Spigot-named task class not yet
            assertTrue(before != null && before.startsWith("patched ") && before.contains("region")
                    && !before.contains("features"), printed);
            // spigotNew loaded the names and retransformed the already loaded task class
            assertTrue(after != null && after.startsWith("spigotNew null patched ") && after.contains("features"), printed);
            // The target must exit on its own after printing; finally kills it anyway so a failed
            // assertion leaves no process behind.
            assertTrue(target.waitFor(5, TimeUnit.SECONDS));
            assertFalse(target.isAlive());
        } finally {
            target.destroyForcibly();
        }
    }
}
