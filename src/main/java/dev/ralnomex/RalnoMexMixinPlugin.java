/*
 * Mixin config plugin. When the config loads, it starts the compat bridges and adds a transformer
 * extension that passes each class to MixinTargetScan.record after its mixins are applied. During
 * target selection it records, with an empty class node, each gate class that no config targets,
 * so the gates find an entry for it. It also filters the Distant Horizons mixins through
 * DhFastPaths, while all other mixins apply unchanged.
 */
package dev.ralnomex;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.ext.Extensions;
import org.spongepowered.asm.mixin.transformer.ext.IExtension;
import org.spongepowered.asm.mixin.transformer.ext.ITargetClassContext;

import dev.ralnomex.compat.DhFastPaths;
import dev.ralnomex.compat.MixinSquaredBridge;
import dev.ralnomex.compat.ModernFixCompat;

/** The mixin config plugin: starts the compat bridges, records every transformed class for the foreign-mixin gates
 *  and leaves out the Distant Horizons patches whose methods it does not recognise. */
public final class RalnoMexMixinPlugin implements IMixinConfigPlugin {
    /** Classes the gates ask about. One that no config targets carries no foreign mixin, yet nothing would scan it. */
    private static final List<String> GATE_CLASSES = List.of(
            "net.minecraft.world.level.chunk.PalettedContainer",
            "net.minecraft.world.level.chunk.HashMapPalette",
            "net.minecraft.core.Holder$Reference",
            "net.minecraft.world.level.chunk.ProtoChunk",
            "net.minecraft.world.level.chunk.ChunkAccess",
            "net.minecraft.world.level.chunk.LevelChunkSection",
            "net.minecraft.world.level.levelgen.SurfaceSystem$1");

    @Override
    public void onLoad(String mixinPackage) {
        // Both bridges start inside onLoad, so they are set up before this config's mixins are
        // applied.
        MixinSquaredBridge.register();
        ModernFixCompat.apply();
        // records every mixin-transformed class, also those that only other mods' mixins touch
        ((Extensions) ((IMixinTransformer) MixinEnvironment.getCurrentEnvironment().getActiveTransformer())
                .getExtensions()).add(new IExtension() {
            // Returning true keeps the extension active in every environment, so postApply sees
            // each transformed class.
            @Override public boolean checkActive(MixinEnvironment environment) { return true; }
            @Override public void preApply(ITargetClassContext context) {}
            @Override public void postApply(ITargetClassContext context) {
                // The extension sits on the transformer rather than on this config, so classes
                // changed only by other mods' mixins reach the scan as well.
                MixinTargetScan.record(context.getClassInfo().getName(), context.getClassNode());
            }
            @Override public void export(MixinEnvironment env, String name, boolean force, ClassNode node) {}
        });
    }

    @Override
    public String getRefMapperConfig() {
        // Null leaves the refmap to the config's own setting.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // DhFastPaths decides only for the mixins it governs; every other mixin applies.
        return DhFastPaths.governs(mixinClassName) ? DhFastPaths.allows(mixinClassName) : true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
        for (String name : GATE_CLASSES) {
            // The target sets may hold a name in dotted or slashed form, so both forms are
            // checked.
            String slashed = name.replace('.', '/');
            // Only a class missing from both this config's targets and the other configs' targets
            // is recorded here. Example: if another mod targets HashMapPalette, that class is
            // skipped and the extension records it when it is transformed.
            if (!myTargets.contains(name) && !myTargets.contains(slashed)
                    && !otherTargets.contains(name) && !otherTargets.contains(slashed)) {
                MixinTargetScan.record(name, new ClassNode());
            }
        }
    }

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond those listed in the config.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}
