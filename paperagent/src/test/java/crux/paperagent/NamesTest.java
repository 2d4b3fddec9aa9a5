/*
 * Checks name lookup from tiny mapping text. The same text read from a jar entry and from a gzip
 * file must give the same class, method, field and descriptor names. Inner classes with no entry
 * of their own take their outer class's new name. When a class loader is given, member names are
 * checked against the classes it defines, here the nested Base, Sub and Ifc that Hosts renames
 * into the x package.
 */
package crux.paperagent;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Names: tiny files in a jar or gzipped, inner classes, and members found through the server's classes. */
class NamesTest {
    static final String E = "net/minecraft/world/entity/Entity";
    /**
     * Maps Entity to a/E, with one push method taking an Entity and the tickCount field, and maps
     * RemovalReason to a/F; Hosts.tinyText adds the header and turns the spaces into tabs.
     */
    static final String TINY = "c " + E + " a/E\n m (L" + E + ";)V push b\n f I tickCount c\n"
            + "c " + E + "$RemovalReason a/F\n";

    public static class Base {
        public int h;
        public void t() {}
        public Base q() { return this; }
    }
    public interface Ifc { void k(); }
    public static class Sub extends Base implements Ifc { public void k() {} }

    /**
     * Writes a one-entry jar to a temp file that is deleted on exit; the entry name decides
     * whether Names.load finds the mappings.
     */
    static File jar(String entry, String text) throws Exception {
        Path p = Files.createTempFile("paper", ".jar");
        p.toFile().deleteOnExit();
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(p))) {
            z.putNextEntry(new ZipEntry(entry));
            z.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return p.toFile();
    }

    @Test
    void jarAndGzippedTinyFilesGiveTheSameNames() throws Exception {
        for (Names n : new Names[] {Names.load(jar("META-INF/mappings/reobf.tiny", Hosts.tinyText(TINY)), null),
                Hosts.tiny(TINY, null)}) {
            assertEquals("a/E", n.cls(E));
            assertEquals("b", n.method(E, "push", "(L" + E + ";)V"));
            // The file has no push with this descriptor, so the name comes back unchanged.
            assertEquals("push", n.method(E, "push", "(DDD)V"));
            assertEquals("c", n.field(E, "tickCount"));
            // Both Entity references in the descriptor are rewritten to a/E while the int stays I.
            assertEquals("(La/E;I)La/E;", n.desc("(L" + E + ";I)L" + E + ";"));
        }
        // An entry at any other path gives null rather than an empty set of names.
        assertNull(Names.load(jar("META-INF/other.tiny", Hosts.tinyText(TINY)), null));
    }

    @Test
    void innerClassesFollowTheirOuterClassUnlessMapped() throws Exception {
        Names n = Hosts.tiny(TINY, null);
        // Pose has no entry, so it gets a/E plus its own suffix; RemovalReason has one and becomes
        // a/F.
        assertEquals("a/E$Pose", n.cls(E + "$Pose"));
        assertEquals("a/F", n.cls(E + "$RemovalReason"));
        assertEquals("a/E$Pose$X", n.cls(E + "$Pose$X"));
        // A class outside the mappings keeps its name, dollar sign and all.
        assertEquals("org/x/Y$Z", n.cls("org/x/Y$Z"));
    }

    @Test
    void membersAreResolvedAgainstTheServersRuntimeClasses() throws Exception {
        String tiny = "c net/minecraft/Sub x/Sub\nc net/minecraft/Base x/Base\n m ()V tick t\n f I hp h\n"
                + " m ()Lnet/minecraft/Base; copy p\n m ()Ljava/lang/Object; copy q\n"
                + "c net/minecraft/Ifc x/I\n m ()V clear k\n";
        // The loader defines Sub, Base and Ifc under their x names, so Names can walk Sub's
        // superclass and interface to find t, k and h.
        Names n = Hosts.tiny(tiny, new Hosts(NamesTest.class, null, "Sub", "x/Sub", "Base", "x/Base", "Ifc", "x/I"));
        assertEquals("t", n.method("net/minecraft/Sub", "tick", "()V"));
        assertEquals("k", n.method("net/minecraft/Sub", "clear", "()V"));
        assertEquals("h", n.field("net/minecraft/Sub", "hp"));
        // A method absent from the file keeps its name even when a loader is present.
        assertEquals("other", n.method("net/minecraft/Sub", "other", "()V"));
        // a mapped name the runtime class does not declare gives way to one of the same arguments it does
        assertEquals("q", n.method("net/minecraft/Base", "copy", "()Lnet/minecraft/Base;"));
        // without the server's loader there is no hierarchy to search
        assertEquals("tick", Hosts.tiny(tiny, null).method("net/minecraft/Sub", "tick", "()V"));
    }
}
