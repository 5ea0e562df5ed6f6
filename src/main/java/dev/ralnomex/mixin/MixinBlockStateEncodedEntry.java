/*
 * Gives every BlockState one slot that DirectPaletteEncoder reads and writes through the
 * EncodedEntryHolder interface, keeping the cached entry on the state itself.
 */
package dev.ralnomex.mixin;

import dev.ralnomex.chunkio.DirectPaletteEncoder;

import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Side-slots a cached encoded palette entry onto {@link BlockState}. */
@Mixin(BlockState.class)
public abstract class MixinBlockStateEncodedEntry implements DirectPaletteEncoder.EncodedEntryHolder {
    /**
     * Null until ralnomex$setEncodedEntry is first called; the Object type leaves the entry's form
     * to the encoder.
     */
    @Unique private Object ralnomex$encodedEntry;

    @Override public Object ralnomex$encodedEntry() { return ralnomex$encodedEntry; }
    /**
     * Each call replaces any earlier entry.
     */
    @Override public void ralnomex$setEncodedEntry(Object entry) { this.ralnomex$encodedEntry = entry; }
}
