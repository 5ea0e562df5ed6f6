package dev.ralnomex.worldgen;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseRouter;

/**
 * Climate column tiers: a climate parameter whose function does not depend on y has one value per (x, z)
 * column, so {@code Climate.Sampler.sample} takes it from a per-column memo and evaluates only the others.
 * Masks hold a bit per parameter in {@code Climate.Sampler} order: temperature, vegetation, continentalness,
 * erosion, depth, weirdness.
 */
public final class ClimateColumns {
    private ClimateColumns() {}

    /** What {@code MixinClimateSampler} adds to {@code Climate.Sampler}. */
    public interface Tagged {
        byte ralnomex$columnMask();
        void ralnomex$setColumnMask(byte mask);
        void ralnomex$setLevelRouter(NoiseRouter router);
        DepthSplit ralnomex$depthSplit();
        void ralnomex$setDepthSplit(DepthSplit split);
    }

    /** A split of the depth parameter; nothing in this version sets or reads one. */
    public interface DepthSplit {
    }

    /** Certifies that a density function's value does not depend on y, from the node types it knows. */
    public static final class Walk {
        private final Map<DensityFunction, Boolean> seen = new IdentityHashMap<>();

        public boolean yIndependent(DensityFunction f) {
            Boolean known = this.seen.get(f);
            if (known != null) return known;
            boolean independent;
            if (f instanceof DensityFunctions.Constant) independent = true;
            else if (f instanceof DensityFunctions.Noise noise) independent = noise.yScale() == 0.0;
            else if (f instanceof DensityFunctions.Ap2 ap2)
                independent = this.yIndependent(ap2.argument1()) && this.yIndependent(ap2.argument2());
            else if (f instanceof DensityFunctions.Mapped mapped) independent = this.yIndependent(mapped.input());
            else if (f instanceof DensityFunctions.Clamp clamp) independent = this.yIndependent(clamp.input());
            else if (f instanceof DensityFunctions.Marker marker) independent = this.yIndependent(marker.m_207056_());
            // a y gradient varies with y; any other node is unknown and not certified
            else independent = false;
            this.seen.put(f, independent);
            return independent;
        }
    }

    /**
     * The parameters of the router whose functions {@link Walk} certifies; -1 (not decided, ask again) while
     * the classes are not scanned for foreign mixins, 0 when a foreign mixin hooks the sampling.
     */
    public static int levelMask(NoiseRouter router) {
        byte state = ForeignHooks.state("The climate column tiers (Climate.Sampler.sample)",
            "net.minecraft.world.level.biome.Climate$Sampler#sample",
            "net.minecraft.world.level.levelgen.NoiseChunk#cachedClimateSampler");
        if (state == 0) return -1;
        if (state != 1) return 0;
        Walk walk = new Walk();
        DensityFunction[] functions = {router.temperature(), router.vegetation(), router.continents(),
            router.erosion(), router.depth(), router.ridges()};
        int mask = 0;
        for (int i = 0; i < 6; i++) {
            if (walk.yIndependent(functions[i])) mask |= 1 << i;
        }
        return mask;
    }

    /** The per-sampler tier: {@code null} where the mask holds no parameter to serve. */
    public static Climate.TargetPoint sample(Climate.Sampler sampler, byte mask, int quartX, int quartY, int quartZ) {
        int bits = mask & 0x3f;
        return bits == 0 ? null : sampleAnywhere(sampler, bits, quartX, quartY, quartZ);
    }

    /** The masked parameters from this thread's column memo (filled on a miss), the others live. */
    public static Climate.TargetPoint sampleAnywhere(Climate.Sampler sampler, int mask, int quartX, int quartY,
                                                     int quartZ) {
        DensityFunction.SinglePointContext ctx = new DensityFunction.SinglePointContext(
            QuartPos.m_175402_(quartX), QuartPos.m_175402_(quartY), QuartPos.m_175402_(quartZ));
        DensityFunction[] functions = {sampler.f_207845_(), sampler.f_207846_(), sampler.f_207847_(),
            sampler.f_207848_(), sampler.f_207849_(), sampler.f_207850_()};
        Column column = MEMO.get()[(quartX & 7) << 3 | (quartZ & 7)];
        boolean hit = column.sampler == sampler && column.mask == mask && column.x == quartX && column.z == quartZ;
        float[] v = new float[6];
        for (int i = 0; i < 6; i++) {
            v[i] = hit && (mask >> i & 1) != 0 ? column.values[i] : (float) functions[i].m_207386_(ctx);
        }
        if (!hit) {
            column.sampler = sampler;
            column.mask = mask;
            column.x = quartX;
            column.z = quartZ;
            System.arraycopy(v, 0, column.values, 0, 6);
        }
        return Climate.m_186781_(v[0], v[1], v[2], v[3], v[4], v[5]);
    }

    /** One memo slot: the column's values for one sampler and mask. */
    private static final class Column {
        Climate.Sampler sampler;
        int mask;
        int x;
        int z;
        final float[] values = new float[6];
    }

    /** 8 x 8 quart columns per thread, so a chunk and its borders stay resident. */
    private static final ThreadLocal<Column[]> MEMO = ThreadLocal.withInitial(() -> {
        Column[] columns = new Column[64];
        for (int i = 0; i < columns.length; i++) columns[i] = new Column();
        return columns;
    });
}
