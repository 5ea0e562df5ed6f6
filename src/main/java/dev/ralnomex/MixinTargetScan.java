package dev.ralnomex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Scans mixin-transformed classes for methods merged in by mixins outside this mod ("foreign" mixins) and
 * records their owners as system properties: {@code PROPERTY + className} holds the class-wide verdict and
 * {@code PROPERTY + className + "#" + method} the per-method one. A missing class entry means the class was
 * never scanned, which the lookups report as a {@code <... was not scanned>} marker.
 */
public final class MixinTargetScan {
    private MixinTargetScan() {}

    private static final String MERGED = "Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;";
    private static final String OPERATION = "Lcom/llamalad7/mixinextras/injector/wrapoperation/Operation;";
    // Property key prefix. The class entry holds the first foreign mixin found, or "" when there was none.
    private static final String PROPERTY = "ralnomex.internal.mixinScan.";
    /** Mixins from this namespace are our own and never count as foreign. */
    private static final String OURS = "dev.ralnomex.";

    /**
     * First foreign mixin recorded for the class, null if the class was scanned and has none, or
     * {@code <a.b.C was not scanned>} when the class was never scanned.
     */
    public static String foreignMixin(String className) {
        // System properties are shared by the whole JVM, so records made while transforming can be
        // read from any class loader.
        String recorded = System.getProperty(PROPERTY + className);
        if (recorded == null) return "<" + className + " was not scanned>";
        return recorded.isEmpty() ? null : recorded;
    }

    /** first foreign mixin (or not-scanned marker) across a set of classes. */
    public static String foreignMixin(String... classes) {
        for (String name : classes) {
            String mixin = foreignMixin(name);
            // The not-scanned marker is non-null, so an unscanned class stops the search just like
            // a real hit.
            if (mixin != null) return mixin;
        }
        return null;
    }

    /** Like {@link #foreignMixin}, but classes that were never scanned are skipped instead of reported. */
    public static String foreignMixinIfLoaded(String... classes) {
        for (String name : classes) {
            String mixin = foreignMixin(name);
            // This depends on the exact marker text built by foreignMixin(String).
            if (mixin != null && !mixin.endsWith(" was not scanned>")) return mixin;
        }
        return null;
    }

    /** first foreign mixin hooking one of the given {@code class#method} names, falling back to the method's
     *  srg names when the mojmap name has no record; a not-scanned marker if a class was never scanned. */
    public static String foreignHook(String... classHashMethods) {
        for (String classHashMethod : classHashMethods) {
            // Every argument must contain '#'. Without it, indexOf gives -1 and substring throws.
            int hash = classHashMethod.indexOf('#');
            String className = classHashMethod.substring(0, hash);
            // An unscanned class ends the search at once, even if a later argument has a hook.
            if (System.getProperty(PROPERTY + className) == null)
                return "<" + className + " was not scanned>";
            String hook = System.getProperty(PROPERTY + classHashMethod);
            // The srg names are consulted only when the mojmap name has no record at all. The
            // first srg name with a non-empty record wins.
            if (hook == null && SRG_NAMES.containsKey(classHashMethod))
                for (String method : SRG_NAMES.get(classHashMethod).split(",")) {
                    String byName = System.getProperty(PROPERTY + className + "#" + method);
                    if (byName != null && !byName.isEmpty()) { hook = byName; break; }
                }
            if (hook != null && !hook.isEmpty()) return hook;
        }
        return null;
    }

    /** mojmap class#method -> comma-separated srg names of that method. */
    private static final Map<String, String> SRG_NAMES = Map.ofEntries(
        Map.entry("net.minecraft.world.level.chunk.PalettedContainer#getAll", "m_196879_"),
        Map.entry("net.minecraft.world.level.levelgen.feature.OreFeature#doPlace", "m_225171_"),
        Map.entry("net.minecraft.world.level.levelgen.feature.OreFeature#place", "m_142674_"),
        Map.entry("net.minecraft.world.level.levelgen.feature.OreFeature#canPlaceOre", "m_225186_"),
        Map.entry("net.minecraft.server.level.WorldGenRegion#getHeight", "m_6924_"),
        Map.entry("net.minecraft.world.level.levelgen.structure.templatesystem.TagMatchTest#test", "m_213865_"),
        Map.entry("net.minecraft.world.level.levelgen.structure.templatesystem.BlockMatchTest#test", "m_213865_"),
        Map.entry("net.minecraft.world.level.levelgen.structure.templatesystem.BlockStateMatchTest#test", "m_213865_"),
        Map.entry("net.minecraft.world.level.levelgen.structure.templatesystem.AlwaysTrueTest#test", "m_213865_"),
        Map.entry("net.minecraft.world.level.chunk.ChunkAccess#getHeight", "m_5885_"),
        Map.entry("net.minecraft.world.level.chunk.ChunkAccess#hasPrimedHeightmap", "m_187658_"),
        Map.entry("net.minecraft.world.level.chunk.ChunkAccess#getOrCreateHeightmapUnprimed", "m_6005_"),
        Map.entry("net.minecraft.world.level.chunk.ProtoChunk#getHeight", "m_5885_"),
        Map.entry("net.minecraft.world.level.levelgen.Heightmap#getFirstAvailable", "m_64242_"),
        Map.entry("net.minecraft.world.level.levelgen.Heightmap#getRawData", "m_64239_"),
        Map.entry("net.minecraft.world.level.chunk.ProtoChunk#getBlockState", "m_8055_"),
        Map.entry("net.minecraft.world.level.chunk.ChunkAccess#getSection", "m_183278_"),
        Map.entry("net.minecraft.world.level.chunk.LevelChunkSection#hasOnlyAir", "m_188008_"),
        Map.entry("net.minecraft.world.level.levelgen.SurfaceRules$Context#updateY", "m_189576_"),
        Map.entry("net.minecraft.world.level.levelgen.SurfaceRules$Context#getMinSurfaceLevel", "m_189583_"),
        Map.entry("net.minecraft.world.level.levelgen.SurfaceSystem#buildSurface", "m_224648_"),
        Map.entry("net.minecraft.core.Holder$Reference#is", "m_203425_"),
        Map.entry("net.minecraft.world.level.levelgen.Heightmap#primeHeightmaps", "m_64256_"),
        Map.entry("net.minecraft.world.level.levelgen.XoroshiroRandomSource#setSeed", "m_188584_"),
        Map.entry("net.minecraft.world.level.levelgen.placement.PlacedFeature#placeWithContext", "m_226368_"),
        Map.entry("net.minecraft.world.level.levelgen.placement.PlacementFilter#getPositions", "m_213676_"),
        Map.entry("net.minecraft.world.level.levelgen.placement.RepeatingPlacement#getPositions", "m_213676_"),
        Map.entry("net.minecraft.world.level.levelgen.placement.InSquarePlacement#getPositions", "m_213676_"),
        Map.entry("net.minecraft.world.level.levelgen.placement.HeightmapPlacement#getPositions", "m_213676_"),
        Map.entry("net.minecraft.world.level.levelgen.placement.HeightRangePlacement#getPositions", "m_213676_"),
        Map.entry("net.minecraft.world.level.levelgen.placement.RandomOffsetPlacement#getPositions", "m_213676_"),
        Map.entry("net.minecraft.world.level.levelgen.Aquifer$NoiseBasedAquifer#computeFluid", "m_188447_"),
        Map.entry("net.minecraft.world.level.levelgen.Aquifer$NoiseBasedAquifer#computeFluidType", "m_223903_"),
        Map.entry("net.minecraft.world.level.levelgen.Aquifer$NoiseBasedAquifer#computeSurfaceLevel", "m_223909_"),
        Map.entry("net.minecraft.world.level.levelgen.Aquifer$NoiseBasedAquifer#computeRandomizedFluidSurfaceLevel", "m_223898_"),
        Map.entry("net.minecraft.world.level.levelgen.NoiseChunk#preliminarySurfaceLevel", "m_198256_"),
        Map.entry("net.minecraft.world.level.levelgen.NoiseChunk#computePreliminarySurfaceLevel", "m_198249_"),
        Map.entry("net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator#doFill", "m_224284_"),
        Map.entry("net.minecraft.world.level.levelgen.Beardifier#compute", "m_207386_"),
        Map.entry("net.minecraft.util.ClassInstanceMultiMap#find", "m_13533_"),
        Map.entry("net.minecraft.world.level.biome.Climate$Sampler#sample", "m_183445_"),
        Map.entry("net.minecraft.world.level.levelgen.NoiseChunk#cachedClimateSampler", "m_224359_"),
        Map.entry("net.minecraft.world.level.chunk.ProtoChunk#setBlockState", "m_6978_"),
        Map.entry("net.minecraft.world.level.chunk.LevelChunkSection#setBlockState", "m_62986_,m_62991_"),
        Map.entry("net.minecraft.world.level.chunk.PalettedContainer#getAndSet", "m_63091_,m_63096_"),
        Map.entry("net.minecraft.world.level.chunk.PalettedContainer#getAndSetUnchecked", "m_63127_"),
        Map.entry("net.minecraft.world.level.chunk.PalettedContainer#set", "m_156470_,m_63132_"),
        Map.entry("net.minecraft.world.level.chunk.PalettedContainer#pack", "m_188064_"),
        Map.entry("net.minecraft.world.level.chunk.HashMapPalette#idFor", "m_6796_"),
        Map.entry("net.minecraft.world.level.chunk.HashMapPalette#getEntries", "m_187917_"));

    /**
     * True only when the body reads one field or makes one call, with locals loaded as operands
     * and an optional cast of the result, then returns. A setter or a body with two calls is not
     * an accessor. For example, aload_0, getfield, areturn gives true.
     */
    static boolean exposesOnly(MethodNode method) {
        boolean access = false;
        boolean returned = false;
        for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            int op = insn.getOpcode();
            if (op < 0) continue; // labels, frames, line numbers
            if (returned) return false; // anything after the return is more than a plain accessor
            if (op >= Opcodes.ILOAD && op <= Opcodes.ALOAD) continue; // local loads are only operands
            // A second access, or any other instruction, rejects the method.
            if (!access && (op == Opcodes.GETFIELD || op == Opcodes.GETSTATIC || insn instanceof MethodInsnNode)) access = true;
            else if (access && op == Opcodes.CHECKCAST) continue; // a checkcast on the accessed value
            else if (access && op >= Opcodes.IRETURN && op <= Opcodes.RETURN) returned = true;
            else return false;
        }
        // A body that is only a return, with no access, is not an accessor.
        return access && returned;
    }

    /** first foreign merged method of {@code owner} that the method calls, directly or through an
     *  invokedynamic handle. */
    private static String firstForeignCall(MethodNode method, String owner, Map<String, String> foreign) {
        for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            // Only calls on the scanned class itself are matched, keyed by name plus descriptor
            // like the foreign map.
            if (insn instanceof MethodInsnNode m && m.owner.equals(owner)) {
                String mixin = foreign.get(m.name + m.desc);
                if (mixin != null) return mixin;
            } else if (insn instanceof InvokeDynamicInsnNode indy) {
                // method references (lambdas): the target is a bootstrap argument, not a direct call
                for (Object arg : indy.bsmArgs)
                    if (arg instanceof Handle h && h.getOwner().equals(owner)) {
                        String mixin = foreign.get(h.getName() + h.getDesc());
                        if (mixin != null) return mixin;
                    }
            }
        }
        return null;
    }

    /** Scans one transformed class and records the foreign mixins merged into it, for the class as a whole
     *  and for each method they hook. */
    public static void record(String targetClassName, ClassNode target) {
        String className = targetClassName.replace('/', '.');
        Map<String, String> foreign = new HashMap<>(); // merged method name+desc -> foreign mixin
        String classForeign = null;
        for (MethodNode method : target.methods) {
            String mixin = foreignMixin(method.visibleAnnotations);
            if (mixin == null) mixin = foreignMixin(method.invisibleAnnotations);
            // plain accessor/invoker bodies do not count
            if (mixin == null || exposesOnly(method)) continue;
            foreign.put(method.name + method.desc, mixin);
            // The class verdict is the first foreign method in target.methods order.
            if (classForeign == null) classForeign = mixin;
        }
        // An empty string marks the class as scanned with no foreign mixin, so lookups can tell it
        // apart from a class that was never scanned. This runs before the early return, so classes
        // without foreign methods are still marked.
        System.setProperty(PROPERTY + className, classForeign == null ? "" : classForeign);
        if (foreign.isEmpty()) return;
        for (MethodNode method : target.methods) {
            // a method is hooked if it is itself a foreign merged method or calls one
            String mixin = foreign.get(method.name + method.desc);
            // MethodInsnNode and Handle owners are internal names, so the slash-form target.name
            // is compared here, while the property keys use the dotted className.
            if (mixin == null) mixin = firstForeignCall(method, target.name, foreign);
            // MixinExtras-wrapped copies are recorded under the original method name
            String name = method.name;
            int wrapped = name.indexOf("$mixinextras$wrapped$");
            // For example, "getAll$mixinextras$wrapped$0" is recorded as "getAll". A name that
            // starts with the marker (index 0) keeps its full name.
            if (wrapped > 0) name = name.substring(0, wrapped);
            if (mixin == null) continue;
            // the first record for a method wins
            if (System.getProperty(PROPERTY + className + "#" + name) == null)
                System.setProperty(PROPERTY + className + "#" + name, mixin);
        }
        // wrapMethod$ handlers: the wrapped method has the handler's descriptor without the trailing
        // Operation parameter
        for (Map.Entry<String, String> entry : Map.copyOf(foreign).entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith("wrapMethod$")) continue;
            int desc = key.indexOf('(');
            // For example, the key
            // "wrapMethod$x(ILcom/llamalad7/mixinextras/injector/wrapoperation/Operation;)Z" gives
            // "(I)Z". An Operation parameter is removed only when it sits directly before the
            // closing parenthesis.
            String wrapped = key.substring(desc)
                    .replace(OPERATION + ")", ")");
            // The original method gets the handler's mixin only when the loop above recorded
            // nothing for its name.
            for (MethodNode method : target.methods)
                if (method.desc.equals(wrapped) && !method.name.contains("$") // the original method only
                        && System.getProperty(PROPERTY + className + "#" + method.name) == null)
                    System.setProperty(PROPERTY + className + "#" + method.name, entry.getValue());
        }
    }

    /** the mixin named by a MixinMerged annotation, unless it is one of ours. */
    private static String foreignMixin(List<AnnotationNode> annotations) {
        // ASM leaves the annotation list null when the method has no annotations of that
        // visibility.
        if (annotations == null) return null;
        for (AnnotationNode annotation : annotations) {
            if (!MERGED.equals(annotation.desc) || annotation.values == null) continue;
            // values alternate between name and value
            for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
                if (!"mixin".equals(annotation.values.get(i))) continue;
                String mixin = String.valueOf(annotation.values.get(i + 1));
                // One of our own mixins is skipped and the search goes on, so a later foreign
                // entry can still be returned.
                if (!mixin.startsWith(OURS)) return mixin;
            }
        }
        return null;
    }

}
