/*
 * Tests three rewrites on host classes built by Hosts: Fix.remap renaming to mapped names,
 * Fix.sandbox changing calls to the container-section constructors, and Agent.Netty17 moving Netty
 * references to the repackaged package. shape() prints a class as its name, supertypes, methods
 * and their call targets, so one string comparison checks a whole rewrite. Agent.OLD holds the
 * loaded mappings and is cleared after each test.
 */
package crux.paperagent;

import crux.paperagent.asm.ClassReader;
import crux.paperagent.asm.ClassVisitor;
import crux.paperagent.asm.MethodVisitor;
import crux.paperagent.asm.Opcodes;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static crux.paperagent.Hosts.call;
import static crux.paperagent.Hosts.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Fix.remap, Fix.sandbox and the Netty17 transformer. */
class FixTest {
    // remap
    public static class Sup { public void tick() {} }
    public interface Ifc { void clear(); }
    /**
     * tick overrides the mapped Sup.tick, clear implements the mapped Ifc.clear, and own has no
     * mapping.
     */
    public static class Mine extends Sup implements Ro, Ifc {
        @Override public void tick() { super.tick(); }
        @Override public void clear() {}
        public void own() {}
    }

    // sandbox
    public interface Ro {}
    public static class Pc implements Ro {}
    /**
     * Each constructor writes a distinct marker into used, so a test can tell whether a (Pc, Ro)
     * call became the (Pc, Pc) one.
     */
    public static class Sec {
        public String used;
        public Sec(Pc a, Ro b) { used = "ro"; }
        public Sec(Pc a, Pc b) { used = "pc"; }
        public Sec(int i, Pc a, Ro b) { used = "int ro"; }
        public Sec(int i, Pc a, Pc b) { used = "int pc"; }
    }
    public static class Maker {
        /**
         * The cast makes javac choose the Ro constructors, which sandbox is expected to switch to
         * the Pc ones.
         */
        public static Sec make(Pc p) { return new Sec(p, (Ro) p); }
        public static Sec makeI(Pc p) { return new Sec(1, p, (Ro) p); }
    }

    // netty
    public static class Chan {}
    /**
     * The field gives the class a Channel descriptor once Chan is renamed into io/netty.
     */
    public static class UsesNetty { public Chan ch; }

    @AfterEach
    void reset() { Agent.OLD = null; }

    /** name, superclass, interfaces, then each method with the calls it makes */
    static String shape(byte[] b) {
        StringBuilder s = new StringBuilder();
        new ClassReader(b).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override public void visit(int v, int a, String n, String sig, String sup, String[] ifs) {
                s.append(n).append(" extends ").append(sup).append(" implements ").append(String.join(",", ifs));
            }
            @Override public MethodVisitor visitMethod(int a, String n, String d, String sig, String[] ex) {
                // Each method appends its name and descriptor, then " ->owner.name" for every call
                // in its body.
                s.append(' ').append(n).append(d);
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override public void visitMethodInsn(int op, String o, String m, String md, boolean i) {
                        s.append(" ->").append(o).append('.').append(m);
                    }
                };
            }
        }, 0);
        return s.toString();
    }

    @Test
    void remapRenamesTypesAndOverridesOfMappedMethods() throws Exception {
        byte[] b = new Hosts(FixTest.class, null, "Mine", "crux/plugin/Mine", "Sup", "net/minecraft/world/entity/Entity",
                "Ro", "net/minecraft/world/Nameable", "Ifc", "net/minecraft/world/Clearable").bytes("crux/plugin/Mine");
        // With OLD null there are no mappings, and remap returns the very same array.
        assertSame(b, Fix.remap(b)); // no mappings loaded
        // Entity maps to a/E with tick to b, Clearable to a/C with clear to c; Nameable stays, the
        // super.tick call becomes a/E.b, and own keeps its name.
        Agent.OLD = Hosts.tiny("c net/minecraft/world/entity/Entity a/E\n m ()V tick b\n"
                + "c net/minecraft/world/Clearable a/C\n m ()V clear c\n", null);
        // the first interface that maps the method names it
        assertEquals("crux/plugin/Mine extends a/E implements net/minecraft/world/Nameable,a/C"
                + " <init>()V ->a/E.<init> b()V ->a/E.b c()V own()V",
                shape(Fix.remap(b)));
    }

    @Test
    void sandboxCallsTheTwoContainerSectionConstructors() throws Exception {
        // Only Maker passes through sandbox, with the flag true; the other hosts load unchanged.
        Hosts h = new Hosts(FixTest.class, (n, b) -> n.equals("crux/x/Maker") ? Fix.sandbox(b, true) : null,
                "Maker", "crux/x/Maker", "Sec", Fix.SECTION, "Pc", Fix.PC, "Ro", "net/minecraft/world/level/chunk/PalettedContainerRO");
        Object pc = h.make(Fix.PC);
        assertEquals("pc", get(call(h.cls("crux/x/Maker"), "make", pc), "used"));
        assertEquals("int pc", get(call(h.cls("crux/x/Maker"), "makeI", pc), "used"));
        byte[] b = h.bytes("crux/x/Maker");
        // With the flag false sandbox returns the input array itself.
        assertSame(b, Fix.sandbox(b, false));
    }

    static ClassLoader nettyLoader(boolean plainToo) {
        // With a null parent, getResource answers only by name prefix, so repackaged Netty appears
        // present and plain Netty only when plainToo.
        return new ClassLoader(null) {
            @Override public URL getResource(String n) {
                try {
                    return n.startsWith("net/minecraft/util/io/netty/") || plainToo && n.startsWith("io/netty/")
                            ? new URL("file:/" + n) : null;
                } catch (MalformedURLException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    @Test
    void netty17MovesNettyReferencesOfOurClassesOnlyWhereNettyIsRepackaged() throws Exception {
        Hosts h = new Hosts(FixTest.class, null, "UsesNetty", "crux/x/UsesNetty", "Chan", "io/netty/channel/Channel",
                "Sup", "crux/x/NoNetty");
        byte[] uses = h.bytes("crux/x/UsesNetty");
        ClassLoader moved = nettyLoader(false);
        // ISO_8859_1 turns each byte into one char, so descriptors in the class file can be
        // searched as text.
        String out = new String(new Agent.Netty17().transform(moved, "crux/x/UsesNetty", null, null, uses), StandardCharsets.ISO_8859_1);
        assertTrue(out.contains("Lnet/minecraft/util/io/netty/channel/Channel;"));
        assertFalse(out.contains("Lio/netty/"));
        Agent.Netty17 t = new Agent.Netty17();
        // Classes under crux/paperagent or org/x, a class without Netty references, and any class
        // when plain Netty is also found all come back null.
        assertNull(t.transform(moved, "crux/paperagent/UsesNetty", null, null, uses)); // the agent's own
        assertNull(t.transform(moved, "org/x/UsesNetty", null, null, uses)); // not ours
        assertNull(t.transform(moved, "crux/x/NoNetty", null, null, h.bytes("crux/x/NoNetty")));
        assertNull(t.transform(nettyLoader(true), "crux/x/UsesNetty", null, null, uses)); // plain Netty present
    }
}
