// Stand-in for Minecraft's ChunkStatus (the ordered generation steps and the heightmaps each keeps).
package net.minecraft.world.level.chunk;

import java.util.EnumSet;

import net.minecraft.world.level.levelgen.Heightmap;

public final class ChunkStatus {
    private static final EnumSet<Heightmap.Types> WORLDGEN =
            EnumSet.of(Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG);
    /**
     * Minecraft's set after features also holds MOTION_BLOCKING and MOTION_BLOCKING_NO_LEAVES.
     */
    private static final EnumSet<Heightmap.Types> FINAL =
            EnumSet.of(Heightmap.Types.OCEAN_FLOOR, Heightmap.Types.WORLD_SURFACE);
    private static int count;

    public static final ChunkStatus EMPTY = new ChunkStatus("empty", WORLDGEN);
    public static final ChunkStatus NOISE = new ChunkStatus("noise", WORLDGEN);
    public static final ChunkStatus SURFACE = new ChunkStatus("surface", WORLDGEN);
    public static final ChunkStatus CARVERS = new ChunkStatus("carvers", WORLDGEN);
    public static final ChunkStatus FEATURES = new ChunkStatus("features", FINAL);
    public static final ChunkStatus INITIALIZE_LIGHT = new ChunkStatus("initialize_light", FINAL);
    public static final ChunkStatus LIGHT = new ChunkStatus("light", FINAL);
    public static final ChunkStatus FULL = new ChunkStatus("full", FINAL);
    /** EMPTY. */
    public static final ChunkStatus f_62314_ = EMPTY;
    /** INITIALIZE_LIGHT. */
    public static final ChunkStatus f_279614_ = INITIALIZE_LIGHT;

    private final String name;
    private final int index;
    private final EnumSet<Heightmap.Types> heightmaps;

    private ChunkStatus(String name, EnumSet<Heightmap.Types> heightmaps) {
        this.name = name;
        // Indices count only these eight statuses, so they differ from Minecraft's, which has more
        // steps in between.
        this.index = count++;
        this.heightmaps = heightmaps;
    }

    public int getIndex() { return index; }

    /** isOrAfter. */
    public boolean m_62427_(ChunkStatus other) { return index >= other.index; }

    /** heightmapsAfter: the heightmaps a chunk at this status keeps up to date. */
    public EnumSet<Heightmap.Types> m_62500_() { return heightmaps; }

    @Override public String toString() { return name; }
}
