// Stand-in for ByePregen's GcFreeChunkSerializer: only its choice of which chunks it saves itself.
package com.moepus.byepregen.chunksave.serialize;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;

public final class GcFreeChunkSerializer {
    private GcFreeChunkSerializer() {
    }

    /** ByePregen saves the chunks still in generation (proto chunks) through its own serializer. */
    public static boolean shouldUseGcFree(ChunkAccess chunk) {
        return chunk instanceof ProtoChunk;
    }
}
