/*
 * Tests the compat mixins the host applies to ByePregen and FramedBlocks classes. ByePregen's
 * GC-free save is switched off while a mod file declaring modId c2me is in the loading mod list.
 * FramedBlocks' Starlight compat sets its loaded flag on init. A generated StarlightCompat without
 * that flag must still init.
 */
package dev.ralnomex.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

import com.moepus.byepregen.chunksave.serialize.GcFreeChunkSerializer;

import dev.ralnomex.worldgen.OreRunsTest;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import xfacthd.framedblocks.common.compat.starlight.StarlightCompat;

/** The ByePregen and FramedBlocks compat mixins as the host applies them to those mods' classes. */
class ByePregenFramedBlocksTest {
    @Test
    void byePregenSavesThroughItsSerializerOnlyWhileC2meDoesNotStoreTheChunks(@TempDir Path root) throws Exception {
        // Writes a minimal mods.toml declaring c2me and adds its mod file to LoadingModList. The
        // finally removes it so later tests see the list unchanged, and the last assertion shows
        // the GC-free save comes back.
        Path toml = Files.createDirectories(root.resolve("META-INF")).resolve("mods.toml");
        Files.writeString(toml, "[[mods]]\nmodId=\"c2me\"\n");
        ModFileInfo c2me = new ModFileInfo(new ModFile(root, toml));
        var proto = OreRunsTest.chunk(0, 0);
        assertTrue(GcFreeChunkSerializer.shouldUseGcFree(proto));
        LoadingModList.get().getModFiles().add(c2me);
        try {
            assertFalse(GcFreeChunkSerializer.shouldUseGcFree(proto));
        } finally {
            LoadingModList.get().getModFiles().remove(c2me);
        }
        assertTrue(GcFreeChunkSerializer.shouldUseGcFree(proto));
    }

    @Test
    void framedBlocksUsesItsStarlightPathAfterInit() throws Exception {
        StarlightCompat.init();
        var loaded = StarlightCompat.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        assertTrue(loaded.getBoolean(null));
    }

    @Test
    void aStarlightCompatWithoutTheFlagStillInits() throws Exception {
        String name = "xfacthd/framedblocks/common/compat/starlight/StarlightCompat";
        // ASM builds a StarlightCompat with only an empty static init and no loaded field. The
        // child loader defines it for that one name and delegates every other name to the parent.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, name, null, "java/lang/Object", null);
        var init = writer.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "init", "()V", null, null);
        init.visitCode();
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(0, 0);
        init.visitEnd();
        byte[] bytes = writer.toByteArray();
        Class<?> variant = new ClassLoader(getClass().getClassLoader()) {
            @Override protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                return n.equals(name.replace('/', '.')) ? defineClass(n, bytes, 0, bytes.length) : super.loadClass(n, resolve);
            }
        }.loadClass(name.replace('/', '.'));
        // The method check expects a method named with bundledStarlight, showing the compat mixin
        // was applied to this generated class too. init must then run without the flag.
        assertTrue(Arrays.stream(variant.getDeclaredMethods()).anyMatch(m -> m.getName().contains("bundledStarlight")));
        variant.getMethod("init").invoke(null);
    }
}
