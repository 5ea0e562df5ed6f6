/*
 * Replaces m_6325_ on DH's lit world-generation region. When the region already holds the chunk
 * and the chunk passes the ChunkStatus.f_62314_ check, it is returned without taking getChunkLock,
 * and a LevelChunk is first wrapped in an ImposterProtoChunk. Any other case calls m_46819_ for
 * that status while holding the lock.
 */
package dev.ralnomex.mixin.compat;

import java.util.concurrent.locks.ReentrantLock;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

@Pseudo
@Mixin(
        targets = "com.seibel.distanthorizons.common.wrappers.worldGeneration.mimicObject.DhLitWorldGenRegion_forge",
        remap = false)
public abstract class MixinDhRegionFastChunk {

    @Final
    @Shadow
    private ReentrantLock getChunkLock;

    @Shadow
    public abstract boolean dhHasChunk(int chunkX, int chunkZ);

    @Shadow
    private ChunkAccess dhGetChunk(int x, int z) { throw new AssertionError(); }

    @Shadow
    public abstract ChunkAccess m_46819_(int chunkX, int chunkZ, ChunkStatus status);

    /**
     * @reason return an already-loaded chunk without taking the lock
     */
    @Overwrite
    public ChunkAccess m_6325_(int chunkX, int chunkZ) {

        if (this.dhHasChunk(chunkX, chunkZ)) {
            ChunkAccess chunk = this.dhGetChunk(chunkX, chunkZ);

            if (chunk != null && chunk.m_6415_().m_62427_(ChunkStatus.f_62314_)) {
                return chunk instanceof LevelChunk ? new ImposterProtoChunk((LevelChunk) chunk, false) : chunk;
            }
        }

        // The fallback holds the lock around the whole m_46819_ call, and finally releases it even
        // if the call throws.
        getChunkLock.lock();
        try {
            return this.m_46819_(chunkX, chunkZ, ChunkStatus.f_62314_);
        } finally {
            getChunkLock.unlock();
        }
    }
}
