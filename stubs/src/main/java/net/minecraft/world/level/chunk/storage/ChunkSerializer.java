// Stand-in for Minecraft's ChunkSerializer (the chunk save: each section's block states and biomes through their codecs).
package net.minecraft.world.level.chunk.storage;

import com.mojang.serialization.Codec;

import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The save built here holds only the position, the status, each section's block states and biomes,
 * and the status's heightmaps; Minecraft's serializer also writes the data version, light, block
 * entities, entities, ticks and structures, and takes the level as well as the chunk.
 */
public class ChunkSerializer {
    /** BLOCK_STATE_CODEC. */
    private static final Codec<PalettedContainer<BlockState>> f_188227_ =
            PalettedContainer.codecRW(Block.f_49791_, BlockState.CODEC, PalettedContainer.Strategy.f_188137_);

    private ChunkSerializer() {}

    private static Codec<PalettedContainerRO<Holder<Biome>>> makeBiomeCodec(Registry<Biome> registry) {
        return PalettedContainer.codecRO(registry.m_206115_(), registry.holderByNameCodec(),
                PalettedContainer.Strategy.f_188138_);
    }

    /** The chunk's save tag; biomes are named in the chunk's own biome registry (the level's, in the game). */
    public static CompoundTag write(ChunkAccess chunk) {
        ChunkPos pos = chunk.m_7697_();
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("xPos", IntTag.valueOf(pos.f_45578_));
        tag.m_128365_("yPos", IntTag.valueOf(chunk.m_151560_()));
        tag.m_128365_("zPos", IntTag.valueOf(pos.f_45579_));
        tag.m_128365_("Status", StringTag.m_129297_(chunk.m_6415_().toString()));
        Codec<PalettedContainerRO<Holder<Biome>>> biomeCodec = makeBiomeCodec(chunk.getBiomeRegistry());
        ListTag sections = new ListTag();
        LevelChunkSection[] all = chunk.m_7103_();
        for (int i = 0; i < all.length; i++) {
            CompoundTag section = new CompoundTag();
            section.m_128365_("Y", ByteTag.valueOf((byte) chunk.m_151568_(i)));
            section.m_128365_("block_states", f_188227_.encodeStart(NbtOps.f_128958_, all[i].m_63019_()).getOrThrow());
            section.m_128365_("biomes", biomeCodec.encodeStart(NbtOps.f_128958_, all[i].getBiomes()).getOrThrow());
            sections.add(section);
        }
        tag.m_128365_("sections", sections);
        CompoundTag heightmaps = new CompoundTag();
        for (Map.Entry<Heightmap.Types, Heightmap> entry : chunk.getHeightmaps().entrySet()) {
            if (chunk.m_6415_().m_62500_().contains(entry.getKey())) {
                heightmaps.m_128365_(entry.getKey().getSerializationKey(), new LongArrayTag(entry.getValue().m_64239_().clone()));
            }
        }
        tag.m_128365_("Heightmaps", heightmaps);
        return tag;
    }
}
