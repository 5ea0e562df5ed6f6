/*
 * Turns one method of a class file into a short hex fingerprint. hash(bytes, name, desc) parses
 * the class with ASM and picks exactly one matching method. hash(MethodNode) writes a canonical
 * text of the method's instructions and try blocks and digests it, and main applies this to
 * methods of a class read from a jar.
 */
package dev.ralnomex.compat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Handle;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Structural fingerprint of a method body.
 *
 * The hash is the first 8 bytes of a SHA-256 over the method's access flags, descriptor, opcodes and operands -
 * references by owner.name:desc, indices as written, LDC contents printed, labels numbered by position - and its
 * try/catch blocks. Debug info and frames are skipped.
 */
public final class ForeignBytecode {
    private ForeignBytecode() {}

    public static String hash(byte[] classBytes, String name, String desc) {
        ClassNode cn = new ClassNode();
        // Skipping debug info and frames keeps line numbers, local names and stack-map frames out
        // of the node tree, so they cannot affect the text that gets hashed.
        new ClassReader(classBytes).accept(cn, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        MethodNode found = null;
        for (MethodNode m : cn.methods) {
            // A null desc matches every overload of the name, which makes the ambiguity check
            // below possible.
            if (m.name.equals(name) && (desc == null || m.desc.equals(desc))) {
                if (found != null) return null; // ambiguous name: the caller must say which overload
                found = m;
            }
        }
        // Returns null when no method matches.
        return found == null ? null : hash(found);
    }

    static String hash(MethodNode m) {
        StringBuilder sb = new StringBuilder(4096);
        sb.append(m.access).append(' ').append(m.desc).append('\n');
        InsnList insns = m.instructions;
        // The first pass numbers every label in order of appearance, because jumps and switches
        // can point forward to labels not yet reached.
        Map<LabelNode, Integer> labels = new HashMap<>();
        for (AbstractInsnNode in = insns.getFirst(); in != null; in = in.getNext()) {
            if (in instanceof LabelNode l) labels.put(l, labels.size());
        }
        for (AbstractInsnNode in = insns.getFirst(); in != null; in = in.getNext()) {
            if (in instanceof LabelNode l) {
                sb.append('L').append(labels.get(l)).append('\n');
                continue;
            }
            if (in.getOpcode() < 0) continue; // not a real instruction
            sb.append(in.getOpcode());
            if (in instanceof FieldInsnNode f) {
                sb.append(' ').append(f.owner).append('.').append(f.name).append(':').append(f.desc);
            } else if (in instanceof MethodInsnNode mi) {
                sb.append(' ').append(mi.owner).append('.').append(mi.name).append(mi.desc)
                        .append(mi.itf ? " itf" : "");
            } else if (in instanceof TypeInsnNode t) {
                sb.append(' ').append(t.desc);
            } else if (in instanceof LdcInsnNode l) {
                // The constant's type is written before its value, so an int 1 and a long 1 give
                // the different lines "Integer:1" and "Long:1".
                sb.append(' ').append(l.cst.getClass().getSimpleName()).append(':').append(l.cst);
            } else if (in instanceof IntInsnNode i) {
                sb.append(' ').append(i.operand);
            } else if (in instanceof VarInsnNode v) {
                sb.append(' ').append(v.var);
            } else if (in instanceof IincInsnNode iinc) {
                sb.append(' ').append(iinc.var).append(' ').append(iinc.incr);
            } else if (in instanceof JumpInsnNode j) {
                sb.append(" L").append(labels.get(j.label));
            } else if (in instanceof TableSwitchInsnNode ts) {
                sb.append(' ').append(ts.min).append(' ').append(ts.max).append(" L").append(labels.get(ts.dflt));
                ts.labels.forEach(l -> sb.append(" L").append(labels.get(l)));
            } else if (in instanceof LookupSwitchInsnNode ls) {
                // The key list is appended through its toString, for example "[1, 5]", followed by
                // the default and case targets.
                sb.append(' ').append(ls.keys).append(" L").append(labels.get(ls.dflt));
                ls.labels.forEach(l -> sb.append(" L").append(labels.get(l)));
            } else if (in instanceof MultiANewArrayInsnNode ma) {
                sb.append(' ').append(ma.desc).append(' ').append(ma.dims);
            } else if (in instanceof InvokeDynamicInsnNode id) {
                sb.append(' ').append(id.name).append(id.desc).append(' ').append(handle(id.bsm));
                // Bootstrap arguments that are handles use the handle format below; every other
                // argument is written with String.valueOf.
                for (Object a : id.bsmArgs) sb.append(' ').append(a instanceof Handle h ? handle(h) : String.valueOf(a));
            }
            sb.append('\n');
        }
        // Try blocks are written in table order after the instructions, since that order decides
        // which handler the JVM picks first.
        for (TryCatchBlockNode tc : m.tryCatchBlocks) {
            sb.append("try L").append(labels.get(tc.start)).append(" L").append(labels.get(tc.end))
                    .append(" L").append(labels.get(tc.handler)).append(' ').append(tc.type).append('\n');
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(16);
            // Only the first 8 of the 32 digest bytes are kept, giving 16 lowercase hex digits;
            // for example, byte 0xA3 becomes "a3".
            for (byte b : Arrays.copyOf(digest, 8)) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path should not occur.
            throw new IllegalStateException(e);
        }
    }

    private static String handle(Handle h) {
        // The handle kind tag goes first, so two handles that differ only in kind still hash
        // differently.
        return h.getTag() + ":" + h.getOwner() + "." + h.getName() + h.getDesc();
    }

    /** `<jar> <class name> [method[:desc] ...]` - prints the hash of each named method. */
    public static void main(String[] args) throws Exception {
        try (ZipFile jar = new ZipFile(args[0])) {
            // The dotted class name becomes a jar entry path; for example, a.b.C is read from
            // a/b/C.class.
            byte[] bytes = jar.getInputStream(jar.getEntry(args[1].replace('.', '/') + ".class")).readAllBytes();
            for (int i = 2; i < args.length; i++) {
                // An argument such as foo:(I)V splits into name foo and desc (I)V. Without a
                // colon, desc stays null, and "null" is printed when the name is ambiguous or
                // missing.
                int colon = args[i].indexOf(':');
                String name = colon < 0 ? args[i] : args[i].substring(0, colon);
                String desc = colon < 0 ? null : args[i].substring(colon + 1);
                System.out.println(args[i] + " " + hash(bytes, name, desc));
            }
        }
    }
}
