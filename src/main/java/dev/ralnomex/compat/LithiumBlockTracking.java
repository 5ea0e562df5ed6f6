package dev.ralnomex.compat;

import dev.ralnomex.MixinTargetScan;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Lithium's block tracking counts, per chunk section, the blocks of the kinds it watches, through its mixins on the
 * section's writes. The relocated copy of that tracking is not in this version, so no counter of ours exists to keep
 * in step; what the program can know is whether another mod's mixin sits on the section class, whose counters a
 * direct palette write would go around.
 */
public final class LithiumBlockTracking {
    private static final String SECTION = "net.minecraft.world.level.chunk.LevelChunkSection";

    private LithiumBlockTracking() {}

    /** True while writes that go around {@code LevelChunkSection.setBlockState} could leave a foreign tracker behind. */
    public static boolean directWritesUnsafe() {
        // a not-scanned marker counts as unsafe too: nothing is known about the class yet
        return MixinTargetScan.foreignMixin(SECTION) != null;
    }

    /**
     * Records that {@code count} cells of the section turned from {@code from} into {@code to}. Only called after
     * {@link #directWritesUnsafe()} answered false, when no tracker is on the section: nothing to update.
     */
    public static void trackBulk(LevelChunkSection section, BlockState to, BlockState from, int count) {
    }
}
