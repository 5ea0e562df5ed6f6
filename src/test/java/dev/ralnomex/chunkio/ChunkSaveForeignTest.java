/*
 * Loads another mod's mixin on HashMapPalette#getEntries as test data, then saves a chunk through
 * ChunkSerializer.write. The save must still write all its sections and log that direct palette
 * encoding stands down, naming that mixin. Grass's default state must be left without an encoded
 * entry, which the direct path would have set.
 */
package dev.ralnomex.chunkio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralnomex.LogCapture;
import dev.ralnomex.host.ExampleChunkSave;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;

import org.junit.jupiter.api.Test;

/** Another mod's mixin hooks HashMapPalette#getEntries (test data): the chunk save stands down to the codec. */
class ChunkSaveForeignTest {
    @Test
    void aForeignHookOnThePackPathSendsSavesToTheCodec() {
        try (LogCapture log = new LogCapture()) {
            CompoundTag tag = ChunkSerializer.write(ExampleChunkSave.chunk(ExampleChunkSave.biomeRegistry(), new ChunkPos(0, 0), 1));
            // The codec path still writes the whole sections list.
            assertEquals(24, ((ListTag) tag.get("sections")).size());
            assertTrue(log.text().contains("Direct palette encoding (PalettedContainer.pack) stands down: "
                    + "org.othermod.mixin.HashMapPaletteMixin also hooks it."), log.text());
        }
        assertNull(((DirectPaletteEncoder.EncodedEntryHolder) Blocks.GRASS_BLOCK.m_49966_()).ralnomex$encodedEntry());
    }
}
