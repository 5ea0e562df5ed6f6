// Stand-in for Minecraft's WorldGenRegion: a square of chunks around a center chunk that one generation step works on.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

public class WorldGenRegion implements WorldGenLevel {
    private final List<ChunkAccess> chunks;
    private final int size;
    private final ChunkPos first;
    private final ChunkPos center;

    /** The chunks of a square, row by row in z, each row in x (side 2r+1); the middle one is the center. */
    public WorldGenRegion(List<ChunkAccess> chunks) {
        this.chunks = List.copyOf(chunks);
        this.size = (int) Math.sqrt(chunks.size());
        if (size * size != chunks.size()) {
            throw new IllegalArgumentException("not a square of chunks: " + chunks.size());
        }
        this.first = chunks.get(0).m_7697_();
        this.center = chunks.get(chunks.size() / 2).m_7697_();
    }

    /** getCenter */
    public ChunkPos m_143488_() {
        return center;
    }

    /** getChunk(chunkX, chunkZ) */
    public ChunkAccess m_6325_(int chunkX, int chunkZ) {
        int dx = chunkX - first.f_45578_;
        int dz = chunkZ - first.f_45579_;
        if (dx < 0 || dz < 0 || dx >= size || dz >= size) {
            throw new IllegalStateException("chunk " + chunkX + "," + chunkZ + " is outside the region around " + center);
        }
        return chunks.get(dz * size + dx);
    }

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        return m_6325_(x >> 4, z >> 4).m_5885_(type, x & 15, z & 15) + 1;
    }
}
