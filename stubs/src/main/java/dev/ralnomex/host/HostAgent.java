// Host stand-in: the part of Forge's mod loading that starts mixins, as a Java agent for a plain JVM.
package dev.ralnomex.host;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.Manifest;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

/**
 * Reads {@code MixinConfigs} from every manifest on the class path, as Forge does from mod jars, adds the configs
 * named in the agent argument (comma-separated), bootstraps Mixin and MixinExtras and transforms classes as they
 * load.
 */
public final class HostAgent {
    private static final ThreadLocal<Boolean> TRANSFORMING = ThreadLocal.withInitial(() -> false);

    private HostAgent() {}

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        Set<String> configs = new LinkedHashSet<>();
        Enumeration<URL> manifests = ClassLoader.getSystemResources("META-INF/MANIFEST.MF");
        while (manifests.hasMoreElements()) {
            try (InputStream in = manifests.nextElement().openStream()) {
                String named = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                if (named != null) for (String config : named.split(",")) configs.add(config.trim());
            }
        }
        if (args != null && !args.isBlank()) for (String config : args.split(",")) configs.add(config.trim());
        for (String config : configs) Mixins.addConfiguration(config);
        HostMixinService.phases.accept(MixinEnvironment.Phase.DEFAULT);
        MixinEnvironment.getCurrentEnvironment().setSide(MixinEnvironment.Side.SERVER);
        IMixinTransformer transformer = (IMixinTransformer) HostMixinService.transformerFactory.createTransformer();
        MixinExtrasBootstrap.init();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader == null || name == null || TRANSFORMING.get() || name.startsWith("dev/ralnomex/host/")) return null;
                TRANSFORMING.set(true);
                try {
                    String dotted = name.replace('/', '.');
                    byte[] out = transformer.transformClassBytes(dotted, dotted, bytes);
                    return out == bytes ? null : out;
                } catch (Throwable t) {
                    // the JVM would swallow it and load the class unchanged
                    System.err.println("[host] transforming " + name + " failed");
                    t.printStackTrace();
                    return null;
                } finally {
                    TRANSFORMING.set(false);
                }
            }
        });
    }
}
