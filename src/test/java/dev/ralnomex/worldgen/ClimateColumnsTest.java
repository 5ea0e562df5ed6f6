/*
 * Checks that the column-tiered climate sampler returns the same target points as evaluating the
 * router's six climate functions directly, and that its y-independence analysis is right.
 * mixedRouter gives a router whose per-column slots are known, live computes the reference point,
 * and columnMask reads the byte a sampler carries. The mask bits line up with the NoiseRouter
 * constructor arguments: 0b101101 sets bits 0, 2, 3 and 5, the four slots built without GRADIENT.
 */
package dev.ralnomex.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.DensityFunctions.Ap2;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.junit.jupiter.api.Test;

class ClimateColumnsTest {
    /**
     * Falls from 1.0 at y -64 to -1.0 at y 320, so any function that includes it varies with y and
     * must not be certified per column.
     */
    private static final DensityFunction GRADIENT = new DensityFunctions.YClampedGradient(-64, 320, 1.0, -1.0);
    private static final NoiseSettings LAYOUT = new NoiseSettings(-64, 384, 1, 2);

    /**
     * A y scale of 0.0 makes the noise equal at every y of a column; walkCertifiesByNodeType shows
     * the same noise with a y scale of 1/16 is not certified.
     */
    private static DensityFunction noise(long seed) {
        return new DensityFunctions.Noise(seed, 1 / 16.0, 0.0);
    }

    /** Temperature, continentalness, erosion and weirdness hold per column; vegetation and depth vary with y. */
    private static NoiseRouter mixedRouter() {
        return new NoiseRouter(new DensityFunctions.Marker(DensityFunctions.Marker.Type.FlatCache, noise(1)),
            new Ap2(Ap2.Type.ADD, noise(2), GRADIENT), noise(3),
            new DensityFunctions.Mapped(DensityFunctions.Mapped.Type.ABS, noise(4)),
            new Ap2(Ap2.Type.MUL, GRADIENT, noise(5)), new DensityFunctions.Clamp(noise(6), -0.5, 0.5), GRADIENT);
    }

    /**
     * Quart coordinates times 4 give block coordinates, and each router function is evaluated at
     * that single point before being narrowed to float.
     */
    private static Climate.TargetPoint live(NoiseRouter r, int qx, int qy, int qz) {
        DensityFunction.SinglePointContext c = new DensityFunction.SinglePointContext(qx * 4, qy * 4, qz * 4);
        return Climate.m_186781_((float) r.temperature().m_207386_(c), (float) r.vegetation().m_207386_(c),
            (float) r.continents().m_207386_(c), (float) r.erosion().m_207386_(c), (float) r.depth().m_207386_(c),
            (float) r.ridges().m_207386_(c));
    }

    /**
     * The cast goes through Object because Tagged is not a declared supertype of Climate.Sampler;
     * if the sampler object does not implement it at run time, the cast throws ClassCastException.
     */
    private static byte columnMask(Climate.Sampler sampler) {
        return ((ClimateColumns.Tagged) (Object) sampler).ralnomex$columnMask();
    }

    @Test
    void columnTiersGiveTheLiveTargetPoints() {
        NoiseRouter router = mixedRouter();
        RandomState random = new RandomState(router);
        // Both this cached sampler and random.sampler() are compared with the live point below; qx
        // and qz run 0..9, so columns 0 and 8 and columns 1 and 9 are both visited, and qy steps
        // by 7 from -16 to 75.
        Climate.Sampler chunkSampler = new NoiseChunk(random, LAYOUT, Blender.empty()).cachedClimateSampler(router);
        // The chunk sampler carries 0x40 on top of the four per-column slot bits.
        assertEquals((byte) (0x40 | 0b101101), columnMask(chunkSampler));
        // columns 8 apart share a memo slot; y varies inside each column
        for (Climate.Sampler sampler : new Climate.Sampler[] {chunkSampler, random.sampler()})
            for (int qx = 0; qx < 10; qx++)
                for (int qz = 0; qz < 10; qz++)
                    for (int qy = -16; qy < 80; qy += 7)
                        assertEquals(live(router, qx, qy, qz), sampler.sample(qx, qy, qz));
    }

    @Test
    void walkCertifiesByNodeType() {
        ClimateColumns.Walk walk = new ClimateColumns.Walk();
        DensityFunction flat = noise(7);
        assertTrue(walk.yIndependent(new DensityFunctions.Constant(1.0)));
        assertTrue(walk.yIndependent(flat));
        assertFalse(walk.yIndependent(new DensityFunctions.Noise(7, 1 / 16.0, 1 / 16.0)));
        assertFalse(walk.yIndependent(GRADIENT));
        // A binary node is certified only when both children are: a gradient on either side fails
        // it.
        assertTrue(walk.yIndependent(new Ap2(Ap2.Type.MAX, flat, new DensityFunctions.Constant(0.0))));
        assertFalse(walk.yIndependent(new Ap2(Ap2.Type.MIN, flat, GRADIENT)));
        assertFalse(walk.yIndependent(new Ap2(Ap2.Type.MIN, GRADIENT, flat)));
        assertTrue(walk.yIndependent(new DensityFunctions.Mapped(DensityFunctions.Mapped.Type.SQUARE, flat)));
        assertFalse(walk.yIndependent(new DensityFunctions.Mapped(DensityFunctions.Mapped.Type.SQUARE, GRADIENT)));
        assertTrue(walk.yIndependent(new DensityFunctions.Clamp(flat, 0, 1)));
        assertFalse(walk.yIndependent(new DensityFunctions.Clamp(GRADIENT, 0, 1)));
        // A Cache2D marker is not taken on its own; the answer follows what it wraps.
        assertTrue(walk.yIndependent(new DensityFunctions.Marker(DensityFunctions.Marker.Type.Cache2D, flat)));
        assertFalse(walk.yIndependent(new DensityFunctions.Marker(DensityFunctions.Marker.Type.Cache2D, GRADIENT)));
        DensityFunction unknown = ctx -> 0.0;
        assertFalse(walk.yIndependent(unknown));
    }

    @Test
    void levelMaskIsDecidedWhenNothingIsCertified() {
        NoiseChunk.class.getName(); // loaded, so scanned for foreign mixins
        assertEquals(0b101101, ClimateColumns.levelMask(mixedRouter()));
        DensityFunction y = new Ap2(Ap2.Type.ADD, GRADIENT, noise(8));
        // Every slot is GRADIENT or a sum that contains it, so no slot is certified and the level
        // mask is 0.
        NoiseRouter router = new NoiseRouter(y, GRADIENT, y, GRADIENT, y, GRADIENT, GRADIENT);
        assertEquals(0, ClimateColumns.levelMask(router));
        Climate.Sampler chunkSampler = new NoiseChunk(new RandomState(router), LAYOUT, Blender.empty())
            .cachedClimateSampler(router);
        // With nothing certified, the chunk sampler's mask is 0x40 alone, and sampling still
        // matches the live point.
        assertEquals((byte) 0x40, columnMask(chunkSampler));
        assertEquals(live(router, 1, 2, 3), chunkSampler.sample(1, 2, 3));
    }
}
