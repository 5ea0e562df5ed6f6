/*
 * Replaces the wrapper's createDhHeightMaps for chunks whose class is exactly ProtoChunk. One
 * downward walk per column, from getMaxNonEmptyHeight to getMinNonEmptyHeight, records the highest
 * block whose wrapper is solid and the highest with non-zero opacity. Block wrappers are cached
 * per section by palette id in a table shared by all 256 columns, so each distinct id in a section
 * goes through getBlockState once. Any other chunk, an unresolved or foreign hook state, or the
 * nested call made under the verify flag lets the original method run. With the verify flag set,
 * the original then runs on the same object, and its maps are compared with these.
 */
package dev.ralnomex.mixin.compat;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.core.logging.DhLogger;
import com.seibel.distanthorizons.core.wrapperInterfaces.block.IBlockStateWrapper;

import dev.ralnomex.worldgen.ForeignHooks;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.util.BitStorage;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Builds Distant Horizons' solid and light-blocking heightmaps for proto chunks
 * in one walk per column, reusing block wrappers per palette id of a section.
 */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.common.wrappers.chunk.ChunkWrapper_forge", remap = false)
public abstract class MixinDhChunkHeightMaps {

    @Shadow(remap = false) @Final private static DhLogger LOGGER;
    /**
     * Shared with the original method, so once either path sets it, the non-DH-thread warning is
     * not repeated by the other.
     */
    @Shadow(remap = false) private static boolean heightmapThreadWarningLogged;

    @Shadow(remap = false) @Final private ChunkAccess chunk;

    /**
     * Replaced with fresh arrays on every run of the walk; under verify the original method
     * assigns it again.
     */
    @Shadow(remap = false) private int[][] solidHeightMap;

    @Shadow(remap = false) private int[][] lightBlockingHeightMap;

    /** Health check, off by default: run DH's own walk and compare the whole maps. */
    @Unique
    private static final boolean ralnomex$VERIFY = Boolean.getBoolean("ralnomex.dh.lodVerify");

    @Unique
    private static final Logger ralnomex$LOG = LoggerFactory.getLogger("RalnoMex-Compat");

    // Shared across threads; only a resolved state is stored.
    @Unique
    private static volatile byte ralnomex$hooks;

    @Shadow(remap = false) public abstract int getMinNonEmptyHeight();
    @Shadow(remap = false) public abstract int getMaxNonEmptyHeight();
    @Shadow
    public abstract IBlockStateWrapper getBlockState(int x, int y, int z);
    @Shadow
    public abstract void createDhHeightMaps();

    /**
     * Held per thread, so only the reference walk started from this thread skips the injection;
     * other threads building heightmaps at the same time are unaffected.
     */
    @Unique
    private static final ThreadLocal<Boolean> ralnomex$IN_DH =
        ThreadLocal.withInitial(() -> false);

    /**
     * These counters are used only by the verify mode; LongAdder keeps concurrent increments
     * cheap.
     */
    @Unique
    private static final LongAdder ralnomex$CHECKED = new LongAdder();

    @Unique
    private static final LongAdder ralnomex$MISMATCHES = new LongAdder();

    @Unique
    private static final AtomicInteger ralnomex$REPORTED = new AtomicInteger();

    @Inject(
        method = "createDhHeightMaps", at = @At("HEAD"), cancellable = true, remap = false
    )
    private void ralnomex$byRuns(final CallbackInfo ci) {
        ChunkAccess chunk = this.chunk;
        // Returning without cancelling lets the original method run, and subclasses of ProtoChunk
        // take that path as well.
        if (chunk == null || chunk.getClass() != ProtoChunk.class) return;
        if (!ralnomex$unhooked()) return;
        // Re-entered by the reference walk under VERIFY.
        if (ralnomex$VERIFY && MixinDhChunkHeightMaps.ralnomex$IN_DH.get()) return;

        if (!MixinDhChunkHeightMaps.heightmapThreadWarningLogged && !DhApi.isDhThread()) {
            MixinDhChunkHeightMaps.heightmapThreadWarningLogged = true;
            MixinDhChunkHeightMaps.LOGGER.warn(
                "ChunkWrapper Height maps created on non-DH thread [" + Thread.currentThread().getName() + "]. This may cause stuttering.");
        }

        // The locals are kept because under verify the original method overwrites the fields, and
        // these arrays still hold this walk's result for the comparison.
        int[][] solid = new int[16][16];
        int[][] blocking = new int[16][16];
        this.solidHeightMap = solid;
        this.lightBlockingHeightMap = blocking;

        LevelChunkSection[] sections = chunk.m_7103_();
        // minSection offsets the section index. Example: with minSection = -4, y = -17 gives -17 >> 4 = -2 and
        // index 2.
        int minSection = chunk.m_151560_();
        // Wrappers per section, indexed by palette id.
        IBlockStateWrapper[][] sectionWrappers = new IBlockStateWrapper[sections.length][];

        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // One walk from the top finds both maps; it stops at the floor or
                // once both heights are found.
                int floor = this.getMinNonEmptyHeight();
                // floor doubles as a not-found marker: the walk breaks before testing y == floor,
                // so any hit lies above it, and a column with no solid block keeps solidY = floor.
                int solidY = floor;
                int blockingY = floor;
                int y = this.getMaxNonEmptyHeight();

                // loadedSection starts at MIN_VALUE so that the first iteration always loads a section.
                int loadedSection = Integer.MIN_VALUE;
                IBlockStateWrapper[] wrappers = null;
                BitStorage storage = null;
                PalettedContainer.Strategy strategy = null;
                IBlockStateWrapper oldState = null;
                boolean haveSolid = false;
                boolean haveBlocking = false;

                while (true) {
                    int sectionY = (y >> 4) - minSection;

                    if (sectionY != loadedSection) {
                        loadedSection = sectionY;
                        // Both are cleared first, so a section index outside the array leaves them
                        // null; the id then reads 0 and every block goes through getBlockState
                        // uncached.
                        storage = null;
                        wrappers = null;

                        if (sectionY >= 0 && sectionY < sections.length) {
                            wrappers = sectionWrappers[sectionY];
                            LevelChunkSection section = sections[sectionY];

                            if (section.m_188008_()) {
                                // An all-air section only ever reads id 0.
                                if (wrappers == null) wrappers = sectionWrappers[sectionY] = new IBlockStateWrapper[1];
                            }
                            else {
                                PalettedContainer<BlockState> states = section.m_63019_();
                                PalettedContainer.Data<BlockState> data = states.f_188032_;
                                storage = data.f_188101_();
                                strategy = states.f_188033_;

                                if (wrappers == null) {
                                    int size = data.f_188102_().m_62680_();
                                    // Palettes with more than 256 entries get no cache, so their
                                    // blocks are always looked up directly.
                                    if (size <= 256) wrappers = sectionWrappers[sectionY] = new IBlockStateWrapper[size];
                                }
                            }
                        }
                    }

                    // Reads the raw palette id from the section's BitStorage at the index the
                    // strategy's m_188145_ gives for (x, y & 15, z); with no storage the id is 0.
                    int id = storage == null ? 0 : storage.m_13514_(strategy.m_188145_(x, y & 15, z));
                    IBlockStateWrapper material;
                    // A null slot means the id has not been fetched yet; ids at or beyond the
                    // array length are looked up but not cached.
                    if (wrappers != null && id < wrappers.length && wrappers[id] != null) {
                        material = wrappers[id];
                    }
                    else {
                        material = getBlockState(x, y, z);
                        if (wrappers != null && id < wrappers.length) wrappers[id] = material;
                    }

                    // The block at floor is fetched but never tested, so the loop stops either on
                    // reaching it or once both heights have moved off floor.
                    if (y <= floor || solidY != floor && blockingY != floor) {
                        solid[x][z] = solidY;
                        blocking[x][z] = blockingY;
                        break;
                    }

                    // Neighbouring blocks are often the same wrapper.
                    if (material != oldState) {
                        oldState = material;
                        haveSolid = material.isSolid();
                        haveBlocking = material.getOpacity() != 0;
                    }

                    // Only the first hit from the top is kept, since solidY moves off floor at
                    // that point.
                    if (solidY == floor && haveSolid) solidY = y;

                    if (blockingY == floor && haveBlocking) blockingY = y;

                    y--;
                }
            }
        }

        // This cancels only the outer call; the verify call below is a separate invocation.
        ci.cancel();

        if (ralnomex$VERIFY) {
            ralnomex$IN_DH.set(true);
            try {
                // IN_DH makes the nested injection return early, so the original walk runs and
                // writes its own maps into the fields.
                this.createDhHeightMaps();
            }
            finally {
                ralnomex$IN_DH.set(false);
            }
            ralnomex$CHECKED.increment();
            // Compares this walk's arrays with the ones the original left in the fields, value by
            // value in every column.
            if (!Arrays.deepEquals(solid, this.solidHeightMap)
                || !Arrays.deepEquals(blocking, this.lightBlockingHeightMap)) {
                ralnomex$MISMATCHES.increment();
                // getAndIncrement lets through counts 0 to 9, so at most ten mismatch warnings are
                // logged.
                if (ralnomex$REPORTED.getAndIncrement() < 10) {
                    ralnomex$LOG.warn("[RalnoMex-Compat] [dh] heightmap runs VERIFY MISMATCH at chunk {}", chunk.m_7697_());
                }
            }
            long checked = ralnomex$CHECKED.sum();
            // A summary is logged each time the checked total is a multiple of 16384.
            if (checked % 16384 == 0) {
                long mismatches = ralnomex$MISMATCHES.sum();
                ralnomex$LOG.info("[RalnoMex-Compat] [dh] heightmap runs VERIFY: checked={} mismatches={} -> {}",
                    checked, mismatches, mismatches == 0 ? "PASS" : "FAIL");
            }
        }
    }

    @Unique private static boolean ralnomex$unhooked() {
        byte state = MixinDhChunkHeightMaps.ralnomex$hooks;
        if (state == 0) {
            state = ForeignHooks.state(
                "Distant Horizons' heightmaps by runs (ProtoChunk.getBlockState)",
                "net.minecraft.world.level.chunk.ProtoChunk#getBlockState",
                "net.minecraft.world.level.chunk.ChunkAccess#getSection",
                "net.minecraft.world.level.chunk.LevelChunkSection#hasOnlyAir",
                "net.minecraft.world.level.chunk.LevelChunkSection#getBlockState",
                "net.minecraft.world.level.chunk.PalettedContainer#get"
            );
            // A 0 from ForeignHooks.state leaves the field untouched, so it is asked again on the
            // next call.
            if (state != 0) MixinDhChunkHeightMaps.ralnomex$hooks = state;
        }
        return state == 1;
    }
}
