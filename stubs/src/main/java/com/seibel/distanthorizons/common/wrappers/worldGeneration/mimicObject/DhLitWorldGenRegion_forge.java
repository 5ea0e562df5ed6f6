// Stand-in for Distant Horizons' world generation region: the chunks it generates from, looked up under a lock.
package com.seibel.distanthorizons.common.wrappers.worldGeneration.mimicObject;

import com.seibel.distanthorizons.common.wrappers.chunk.ChunkWrapper_forge;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;

public class DhLitWorldGenRegion_forge {
    private final ReentrantLock getChunkLock = new ReentrantLock();
    private final Map<ChunkPos, ChunkAccess> chunks = new HashMap<>();

    public DhLitWorldGenRegion_forge(List<ChunkAccess> chunks) {
        for (ChunkAccess chunk : chunks) this.chunks.put(chunk.m_7697_(), chunk);
    }

    public boolean dhHasChunk(int chunkX, int chunkZ) {
        return chunks.containsKey(new ChunkPos(chunkX, chunkZ));
    }

    private ChunkAccess dhGetChunk(int chunkX, int chunkZ) {
        return chunks.get(new ChunkPos(chunkX, chunkZ));
    }

    /** getChunk(x, z): the chunk at the first status, taken under the region's lock. */
    public ChunkAccess m_6325_(int chunkX, int chunkZ) {
        getChunkLock.lock();
        try {
            return m_46819_(chunkX, chunkZ, ChunkStatus.f_62314_);
        } finally {
            getChunkLock.unlock();
        }
    }

    /** getChunk(x, z, status). */
    public ChunkAccess m_46819_(int chunkX, int chunkZ, ChunkStatus status) {
        return m_6522_(chunkX, chunkZ, status, true);
    }

    /** getChunk(x, z, status, nonnull). */
    public ChunkAccess m_6522_(int chunkX, int chunkZ, ChunkStatus status, boolean nonnull) {
        return getChunkAccess(chunkX, chunkZ, status, nonnull);
    }

    /** The region's chunk when it is at the status (a level chunk wrapped as a proto chunk); else null or, if nonnull, an error. */
    public ChunkAccess getChunkAccess(int chunkX, int chunkZ, ChunkStatus status, boolean nonnull) {
        ChunkAccess chunk = dhHasChunk(chunkX, chunkZ) ? dhGetChunk(chunkX, chunkZ) : null;
        if (chunk == null || !ChunkWrapper_forge.getStatus(chunk).m_62427_(status)) {
            if (nonnull) throw new IllegalStateException("chunk [" + chunkX + ", " + chunkZ + "] is not in the region at " + status);
            return null;
        }
        return chunk instanceof LevelChunk levelChunk ? new ImposterProtoChunk(levelChunk, false) : chunk;
    }

    public ReentrantLock getChunkLock() {
        return getChunkLock;
    }
}
