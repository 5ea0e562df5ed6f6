/*
 * Unit tests of MixinTargetScan on hand-built ASM class nodes. Each test records a ClassNode under
 * its internal slash name, then queries foreignMixin or foreignHook with dotted "class#method"
 * names. Together they fix which merged methods count as foreign hooks, how a hook reaches the
 * methods that call it, and the "<... was not scanned>" answer for classes without a record.
 */
package dev.ralnomex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

class MixinTargetScanTest {
    private static final String OP = "Lcom/llamalad7/mixinextras/injector/wrapoperation/Operation;";

    /**
     * Given a mixin name, tags the method with a MixinMerged annotation, the way merged mixin
     * methods are marked. AnnotationNode.values is a flat name/value list, so "mixin" followed by
     * the name is one entry. A null name leaves the method as plain target code.
     */
    private static MethodNode method(String name, String desc, String mixin, Object... insns) {
        MethodNode m = new MethodNode(Opcodes.ACC_PUBLIC, name, desc, null, null);
        for (Object insn : insns) m.instructions.add((org.objectweb.asm.tree.AbstractInsnNode) insn);
        if (mixin != null) {
            AnnotationNode merged = new AnnotationNode("Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;");
            merged.values = List.of("mixin", mixin);
            m.visibleAnnotations = List.of(merged);
        }
        return m;
    }

    private static MethodInsnNode call(String owner, String name, String desc) {
        return new MethodInsnNode(Opcodes.INVOKEVIRTUAL, owner, name, desc, false);
    }

    @Test
    void onlyPlainAccessorBodiesAreExposesOnly() {
        assertTrue(MixinTargetScan.exposesOnly(method("get", "()I", null, new VarInsnNode(Opcodes.ALOAD, 0),
                new FieldInsnNode(Opcodes.GETFIELD, "a/B", "x", "I"), new InsnNode(Opcodes.IRETURN))));
        assertFalse(MixinTargetScan.exposesOnly(method("set", "(I)V", null, new VarInsnNode(Opcodes.ALOAD, 0),
                new VarInsnNode(Opcodes.ILOAD, 1), new FieldInsnNode(Opcodes.PUTFIELD, "a/B", "x", "I"),
                new InsnNode(Opcodes.RETURN))));
        assertFalse(MixinTargetScan.exposesOnly(method("two", "()V", null, call("a/B", "x", "()V"),
                call("a/B", "y", "()V"), new InsnNode(Opcodes.RETURN))));
        assertFalse(MixinTargetScan.exposesOnly(method("none", "()V", null, new InsnNode(Opcodes.RETURN))));
    }

    @Test
    void accessorsAreNotForeignHooksButOtherMergedMethodsAreAndTheirCallersToo() {
        // scan/One holds an accessor from a foreign mixin and two merged handlers with the same
        // body, one from a dev.ralnomex mixin and one foreign. run and its mixinextras wrapped
        // copy call the foreign handler, while read calls only the accessor.
        ClassNode target = new ClassNode();
        target.name = "scan/One";
        target.methods.add(method("accessor$x", "()I", "org.other.Accessor", new VarInsnNode(Opcodes.ALOAD, 0),
                new FieldInsnNode(Opcodes.GETFIELD, "scan/One", "x", "I"), new InsnNode(Opcodes.IRETURN)));
        target.methods.add(method("handler$a", "()V", "dev.ralnomex.mixin.Ours", call("scan/One", "y", "()V"),
                call("scan/One", "z", "()V"), new InsnNode(Opcodes.RETURN)));
        target.methods.add(method("handler$b", "()V", "org.other.Hook", call("scan/One", "y", "()V"),
                call("scan/One", "z", "()V"), new InsnNode(Opcodes.RETURN)));
        target.methods.add(method("run", "()V", null, call("scan/One", "handler$b", "()V"), new InsnNode(Opcodes.RETURN)));
        target.methods.add(method("run$mixinextras$wrapped$0", "()V", null, call("scan/One", "handler$b", "()V"),
                new InsnNode(Opcodes.RETURN)));
        target.methods.add(method("read", "()I", null, call("scan/One", "accessor$x", "()I"), new InsnNode(Opcodes.IRETURN)));
        MixinTargetScan.record("scan/One", target);
        // The foreign handler, not the accessor's mixin, is named for the class. run counts as
        // hooked because it calls handler$b, and read stays unhooked. A query whose first name is
        // an unrecorded class answers with that class's "not scanned" text, even though
        // scan.One#run is hooked.
        assertEquals("org.other.Hook", MixinTargetScan.foreignMixin("scan.One"));
        assertEquals("org.other.Hook", MixinTargetScan.foreignHook("scan.One#run"));
        assertNull(MixinTargetScan.foreignHook("scan.One#read"));
        assertEquals("<scan.Two was not scanned>", MixinTargetScan.foreignHook("scan.Two#run", "scan.One#run"));
    }

    @Test
    void wrapMethodHandlersHookTheMethodTheyWrapAndWrappedCopiesKeepTheOriginalName() {
        ClassNode target = new ClassNode();
        target.name = "scan/Wrapped";
        // The handler's name embeds check, and its descriptor is check's (I)Z with an Operation
        // parameter added. The test expects check to be hooked, while other, with another
        // descriptor, is not.
        target.methods.add(method("wrapMethod$zza$check", "(I" + OP + ")Z", "org.other.Wrap",
                call("scan/Wrapped", "p", "()V"), call("scan/Wrapped", "q", "()V"), new InsnNode(Opcodes.IRETURN)));
        target.methods.add(method("check", "(I)Z", null, new InsnNode(Opcodes.ICONST_1), new InsnNode(Opcodes.IRETURN)));
        target.methods.add(method("other", "(J)Z", null, new InsnNode(Opcodes.ICONST_1), new InsnNode(Opcodes.IRETURN)));
        MixinTargetScan.record("scan/Wrapped", target);
        assertEquals("org.other.Wrap", MixinTargetScan.foreignHook("scan.Wrapped#check"));
        assertNull(MixinTargetScan.foreignHook("scan.Wrapped#other"));
    }

    @Test
    void srgNamesAnswerWhenTheMojmapNameHasNoRecord() {
        // The record holds only the SRG-named method that calls the foreign handler. The query
        // uses the mapped name find, and the assertion expects the scan to answer it through that
        // record.
        ClassNode target = new ClassNode();
        target.name = "net/minecraft/util/ClassInstanceMultiMap";
        target.methods.add(method("handler$f", "()V", "org.other.Find", call("x/Y", "p", "()V"),
                call("x/Y", "q", "()V"), new InsnNode(Opcodes.RETURN)));
        target.methods.add(method("m_13533_", "()V", null, call(target.name, "handler$f", "()V"), new InsnNode(Opcodes.RETURN)));
        MixinTargetScan.record(target.name, target);
        assertEquals("org.other.Find", MixinTargetScan.foreignHook("net.minecraft.util.ClassInstanceMultiMap#find"));
    }
}
