// Host stand-in: the chunk-save step of the example (builds a few chunks and saves them as the game would).
package dev.ralnomex.host;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;

/**
 * Saves a few chunks through {@link ChunkSerializer#write}: air sections (one value), terrain (a linear palette),
 * a section of water and lava levels (a hash-map palette), one of fire states (the global palette), a trapdoor in
 * the first two, and biome cells from two to ten biomes.
 */
public final class ExampleChunkSave {
    private static final String[] BIOMES = {"plains", "forest", "desert", "taiga", "swamp", "savanna",
            "jungle", "badlands", "river", "beach"};

    private ExampleChunkSave() {}

    public static Registry<Biome> biomeRegistry() {
        Registry<Biome> registry = new Registry<>(ResourceKey.createRegistryKey(new ResourceLocation("worldgen/biome")));
        for (String name : BIOMES) registry.register(name, new Biome());
        return registry;
    }

    /** A chunk with every kind of section the save meets; {@code seed} varies the blocks. */
    public static ProtoChunk chunk(Registry<Biome> biomes, ChunkPos pos, long seed) {
        Random random = new Random(seed);
        ProtoChunk chunk = new ProtoChunk(pos, LevelHeightAccessor.create(-64, 384), biomes);
        chunk.setStatus(ChunkStatus.SURFACE);
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        BlockState grass = Blocks.GRASS_BLOCK.m_49966_();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int top = 60 + random.nextInt(6);
                for (int y = -64; y <= top; y++) {
                    BlockState state = y == -64 ? Blocks.BEDROCK.m_49966_() : y < 0 ? Blocks.DEEPSLATE.m_49966_()
                            : y < top - 3 ? Blocks.STONE.m_49966_() : y < top ? Blocks.DIRT.m_49966_() : grass;
                    chunk.m_6978_(at.m_122178_(x, y, z), state, false);
                }
                // 32 water and lava levels: a hash-map palette
                chunk.m_6978_(at.m_122178_(x, 80, z), states(random.nextBoolean() ? Blocks.WATER : Blocks.LAVA)
                        .get(random.nextInt(16)), false);
                // fire states, up to 512 of them: the global palette
                for (int y = 96; y < 100; y++) {
                    chunk.m_6978_(at.m_122178_(x, y, z), states(Blocks.FIRE).get(random.nextInt(512)), false);
                }
                // a trapdoor state in a linear and in a hash-map section
                if (x == 0 && z == 0) {
                    BlockState trapdoor = states(Blocks.OAK_TRAPDOOR).get(random.nextInt(64));
                    chunk.m_6978_(at.m_122178_(x, top + 1, z), trapdoor, false);
                    chunk.m_6978_(at.m_122178_(x, 81, z), trapdoor, false);
                }
            }
        }
        int sections = chunk.m_7103_().length;
        for (int s = 0; s < sections; s++) {
            int kinds = s == sections - 1 ? BIOMES.length : 2 + s % 3;
            for (int i = 0; i < 64; i++) {
                chunk.m_183278_(s).setBiome(i & 3, i >> 4, (i >> 2) & 3, biomes.m_206115_().byId(random.nextInt(kinds)));
            }
        }
        return chunk;
    }

    private static java.util.List<BlockState> states(Block block) {
        StateDefinition definition = block.m_49965_();
        return definition.getPossibleStates();
    }

    public static void run() {
        Registry<Biome> biomes = biomeRegistry();
        for (int i = 0; i < 3; i++) {
            ProtoChunk chunk = chunk(biomes, new ChunkPos(i, -i), i);
            CompoundTag tag = ChunkSerializer.write(chunk);
            ListTag sections = (ListTag) tag.get("sections");
            int paletteEntries = 0;
            for (int s = 0; s < sections.size(); s++) {
                CompoundTag states = (CompoundTag) ((CompoundTag) sections.get(s)).get("block_states");
                paletteEntries += ((ListTag) states.get("palette")).size();
            }
            System.out.println("[host] saved chunk " + chunk.m_7697_() + ": " + sections.size() + " sections, "
                    + paletteEntries + " block palette entries");
        }
    }
}
