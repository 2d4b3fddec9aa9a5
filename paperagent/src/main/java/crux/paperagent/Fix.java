/*
 * Provides two separate byte-array rewrites for classes. `remap` renames a class through the
 * loaded mappings. For non-static methods, it first tries the mapping of the same method on the
 * superclass, then on each interface, so that overrides keep matching. `sandbox` redirects
 * `LevelChunkSection` constructor calls that pass a read-only container to the overloads that take
 * two containers. Each returns its input unchanged when there is nothing to apply.
 */
package crux.paperagent;

import crux.paperagent.asm.ClassReader;
import crux.paperagent.asm.ClassVisitor;
import crux.paperagent.asm.ClassWriter;
import crux.paperagent.asm.MethodVisitor;
import crux.paperagent.asm.Opcodes;
import crux.paperagent.asm.commons.ClassRemapper;

/** Bytecode fixes: name remapping and chunk section constructor rewriting. */
public final class Fix {
    // chunk section types and constructor descriptors
    static final String SECTION = "net/minecraft/world/level/chunk/LevelChunkSection";
    /**
     * The descriptors come in pairs, without and with a leading int argument; each RO form is
     * rewritten to the matching PC form.
     */
    static final String PC = "net/minecraft/world/level/chunk/PalettedContainer";
    static final String RO_CTOR = "(L" + PC + ";Lnet/minecraft/world/level/chunk/PalettedContainerRO;)V";
    static final String PC_CTOR = "(L" + PC + ";L" + PC + ";)V";
    static final String RO_CTOR_I = "(IL" + PC + ";Lnet/minecraft/world/level/chunk/PalettedContainerRO;)V";
    static final String PC_CTOR_I = "(IL" + PC + ";L" + PC + ";)V";

    private Fix() {}

    /** Remaps a class with the loaded names; non-static methods that override a
     * mapped superclass or interface method take its mapped name. */
    public static byte[] remap(final byte[] bytes) {
        final Names n = Agent.OLD;
        // Without loaded mappings the same array is returned untouched.
        if (n == null) return bytes;
        final ClassReader r = new ClassReader(bytes);
        // Flag 0 computes nothing, so the max values and frames carried through the remapper are
        // written as they are.
        final ClassWriter w = new ClassWriter(0);
        r.accept(new ClassRemapper(w, n.remapper()) {
            private String sup;
            private String[] ifs;

            @Override
            public void visit(int v, int a, String nm, String s, String sn,
                    String[] ii) {
                // `ClassReader` calls `visit` before any `visitMethod`, so the raw superclass and
                // interface names are known when methods arrive.
                sup = sn;
                ifs = ii;
                super.visit(v, a, nm, s, sn, ii);
            }

            @Override
            public MethodVisitor visitMethod(int acc, String nm, String d,
                    String s, String[] ex) {
                // Constructors, static initializers and static methods take the default path
                // below.
                if (!nm.startsWith("<") && (acc & Opcodes.ACC_STATIC) == 0) {
                    String to = nm;
                    // `n.method` returns `nm` itself on a miss, so a changed name signals a
                    // mapping; for example, a superclass mapping of `push` to "a" makes `to` "a".
                    if (sup != null) to = n.method(sup, nm, d); // superclass override
                    if (to.equals(nm) && ifs != null) { // interface method
                        for (String i : ifs) { // first mapped interface wins
                            // Assigns `to` and stops at the first interface whose mapping differs;
                            // if none differs, `to` ends equal to `nm`.
                            if (!(to = n.method(i, nm, d)).equals(nm)) break;
                        }
                    }
                    if (!to.equals(nm)) {
                        // Calls `cv` directly to skip `super`, which would map the name with this
                        // class as owner. The descriptor, signature and exception types are still
                        // mapped, and the method remapper wrapper maps the body.
                        final MethodVisitor mv = cv.visitMethod(acc, to,
                            remapper.mapMethodDesc(d),
                            remapper.mapSignature(s, false),
                            ex == null ? null : remapper.mapTypes(ex));
                        return mv == null ? null : createMethodRemapper(mv);
                    }
                }
                // Default path: `ClassRemapper` maps the name using this class as owner.
                return super.visitMethod(acc, nm, d, s, ex);
            }
        }, 0);
        return w.toByteArray();
    }

    /** Rewrites {@code LevelChunkSection} constructor calls taking a
     * {@code PalettedContainerRO} to the overloads taking two
     * {@code PalettedContainer}s, casting the last argument. */
    public static byte[] sandbox(final byte[] bytes, final boolean sectionBothPc) {
        // When the flag is false the input array is returned as is.
        if (!sectionBothPc) return bytes;
        final ClassReader r = new ClassReader(bytes);
        final ClassWriter w = new ClassWriter(r, ClassWriter.COMPUTE_MAXS);
        r.accept(new ClassVisitor(Opcodes.ASM9, w) {
            @Override
            public MethodVisitor visitMethod(int acc, String n, String d, String s, String[] ex) {
                return new MethodVisitor(Opcodes.ASM9,
                        super.visitMethod(acc, n, d, s, ex)) {
                    @Override
                    public void visitMethodInsn(int op, String owner, String m, String d2,
                                                boolean itf) {
                        if (op == Opcodes.INVOKESPECIAL && SECTION.equals(owner)
                                && "<init>".equals(m) && RO_CTOR.equals(d2)) {
                            // The read-only container is the last argument, on top of the stack,
                            // so the cast applies to it alone before the two-container overload is
                            // called.
                            super.visitTypeInsn(Opcodes.CHECKCAST, PC);
                            super.visitMethodInsn(op, owner, m, PC_CTOR, itf);
                        } else if (op == Opcodes.INVOKESPECIAL && SECTION.equals(owner)
                                && "<init>".equals(m) && RO_CTOR_I.equals(d2)) {
                            // Same rewrite for the overload with a leading int.
                            super.visitTypeInsn(Opcodes.CHECKCAST, PC);
                            super.visitMethodInsn(op, owner, m, PC_CTOR_I, itf);
                        } else {
                            super.visitMethodInsn(op, owner, m, d2, itf);
                        }
                    }
                };
            }
        }, 0);
        return w.toByteArray();
    }
}
