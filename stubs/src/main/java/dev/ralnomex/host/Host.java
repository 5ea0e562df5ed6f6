// Host stand-in: constructs the @Mod classes of the mod files found, as Forge does, and stops the server.
package dev.ralnomex.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

public final class Host {
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static boolean started;

    private Host() {}

    /** Constructs every class annotated with @Mod in the mod files, once per JVM. */
    public static synchronized void startMods() {
        if (started) return;
        started = true;
        for (ModFileInfo file : List.copyOf(LoadingModList.get().getModFiles())) {
            Path root = file.getFile().getRoot();
            try (Stream<Path> paths = Files.walk(root)) {
                for (Path path : (Iterable<Path>) paths.filter(p -> p.toString().endsWith(".class"))::iterator) {
                    ClassNode node = new ClassNode();
                    try (InputStream in = Files.newInputStream(path)) {
                        new ClassReader(in).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                    }
                    if (node.visibleAnnotations == null) continue;
                    for (AnnotationNode annotation : node.visibleAnnotations) {
                        if (MOD.equals(annotation.desc)) {
                            // Every class whose @Mod annotation is found is built through its
                            // public no-argument constructor, in the order the file walk finds it.
                            // Forge instead constructs only the @Mod classes whose annotation
                            // value names a mod declared in the file's mods.toml.
                            Class.forName(node.name.replace('/', '.')).getConstructor().newInstance();
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("could not construct a mod", e);
            }
        }
    }

    /** Posts the server-stopping event. */
    public static void stopServer() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent());
    }
}
