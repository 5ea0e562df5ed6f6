/*
 * Tests DirectPaletteEncoder against the PalettedContainer codec in three ways: whole chunk saves
 * through ChunkSerializer.write, single containers built by airContainer and passed to
 * blockStates, and the private pack step reached by reflection. blockStates returns null when it
 * declines, and the save then falls back to the codec. Each case therefore compares the direct tag
 * with codec(...), or checks the null and the codec's own output. STATES is the read-write
 * block-state codec, whose tag is the reference.
 */
package dev.ralnomex.chunkio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.serialization.Codec;

import dev.ralnomex.host.ExampleChunkSave;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.HolderOwner;
import net.minecraft.core.IdMap;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.Palette;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;

import org.junit.jupiter.api.Test;

/** The chunk save through ChunkSerializer.write as the host loads it, and the direct encoder's rules. */
class ChunkSaveTest {
    private static final Codec<PalettedContainer<BlockState>> STATES =
            PalettedContainer.codecRW(Block.f_49791_, BlockState.CODEC, PalettedContainer.Strategy.f_188137_);

    private static Tag codec(PalettedContainer<BlockState> container) {
        return STATES.encodeStart(NbtOps.f_128958_, container).getOrThrow();
    }

    /**
     * Reads sections[section][key] from a saved chunk tag. The casts throw ClassCastException if
     * the tag layout differs.
     */
    private static CompoundTag saved(CompoundTag chunk, int section, String key) {
        return (CompoundTag) ((CompoundTag) ((ListTag) chunk.get("sections")).get(section)).get(key);
    }

    private static PalettedContainer<BlockState> airContainer() {
        return new PalettedContainer<>(Block.f_49791_, Blocks.AIR.m_49966_(), PalettedContainer.Strategy.f_188137_);
    }

    @Test
    void savedSectionsAreEncodedDirectlyAndEqualTheCodecs() {
        Registry<Biome> biomes = ExampleChunkSave.biomeRegistry();
        ProtoChunk chunk = ExampleChunkSave.chunk(biomes, new ChunkPos(3, 4), 7);
        CompoundTag tag = ChunkSerializer.write(chunk);
        Codec<?> biomeCodec = PalettedContainer.codecRO(biomes.m_206115_(), biomes.holderByNameCodec(),
                PalettedContainer.Strategy.f_188138_);
        // Block states are compared as strings so that tag order counts. Biomes are compared with
        // a read-only codec built on the same registry the chunk used.
        for (int i = 0; i < chunk.m_7103_().length; i++) {
            LevelChunkSection section = chunk.m_183278_(i);
            // in the order the tags are written, not only equal as maps
            assertEquals(codec(section.m_63019_()).toString(), saved(tag, i, "block_states").toString(), "section " + i);
            assertEquals(((Codec) biomeCodec).encodeStart(NbtOps.f_128958_, section.getBiomes()).getOrThrow(),
                    saved(tag, i, "biomes"), "biomes " + i);
        }
        // the direct encoder named the states it wrote (the codec path leaves them alone)
        assertNotNull(((DirectPaletteEncoder.EncodedEntryHolder) Blocks.GRASS_BLOCK.m_49966_()).ralnomex$encodedEntry());
    }

    @Test
    void declinedContainersAreSavedByTheCodec() {
        // a palette class the encoder does not know
        Registry<Biome> biomes = ExampleChunkSave.biomeRegistry();
        ProtoChunk chunk = ExampleChunkSave.chunk(biomes, new ChunkPos(0, 0), 1);
        PalettedContainer<BlockState> states = chunk.m_183278_(4).m_63019_();
        PalettedContainer.Data<BlockState> data = states.f_188032_;
        // Swaps in a Wrapped palette while keeping the other two Data parts. blockStates then
        // meets a palette class it does not know and returns null, and the saved section 4 must
        // equal the codec's tag.
        states.f_188032_ = new PalettedContainer.Data<>(data.f_188100_(), data.f_188101_(), new Wrapped<>(data.f_188102_()));
        assertNull(DirectPaletteEncoder.blockStates(states));
        assertEquals(codec(states), saved(ChunkSerializer.write(chunk), 4, "block_states"));

        // a reentrant call: an encode started while the biome encode of this thread runs
        PalettedContainer<BlockState> inner = airContainer();
        Object[] answer = {"not called"};
        // The override starts an encode of inner from inside this thread's biome encode. That
        // nested call must answer null, yet the save must finish, with all ten registered biomes
        // in section 23's palette. Outside the save, the same container then encodes directly.
        Registry<Biome> reentrant = new Registry<>(ResourceKey.createRegistryKey(new ResourceLocation("worldgen/biome"))) {
            @Override public HolderOwner<Biome> m_255331_() {
                answer[0] = DirectPaletteEncoder.blockStates(inner);
                return super.m_255331_();
            }
        };
        for (int i = 0; i < 10; i++) reentrant.register("biome" + i, new Biome());
        CompoundTag saved = ChunkSerializer.write(ExampleChunkSave.chunk(reentrant, new ChunkPos(0, 1), 2));
        assertNull(answer[0]);
        assertEquals(10, ((ListTag) saved(saved, 23, "biomes").get("palette")).size());
        assertNotNull(DirectPaletteEncoder.blockStates(inner));
    }

    @Test
    void storageIsCopiedRenumberedOrRepackedLikeTheCodec() {
        BlockState stone = Blocks.STONE.m_49966_();
        BlockState dirt = Blocks.DIRT.m_49966_();
        // identity: first use follows the palette (air, stone, dirt), 4 bits in and out
        PalettedContainer<BlockState> copy = airContainer();
        copy.set(1, 0, 0, stone);
        copy.set(2, 0, 0, dirt);
        assertEquals(codec(copy), DirectPaletteEncoder.blockStates(copy));

        // same width, renumbered: stone is used first; most words repeat
        PalettedContainer<BlockState> renumber = airContainer();
        // Stone goes on x=0 and dirt on every third x above it, with y = z & 7. The first cell
        // holds stone, not air, so the codec's ids differ from the palette's at the same 4-bit
        // width.
        for (int x = 0; x < 16; x += 3) for (int z = 0; z < 16; z++) renumber.set(x, z & 7, z, x == 0 ? stone : dirt);
        assertEquals(codec(renumber), DirectPaletteEncoder.blockStates(renumber));

        // another width: a 5-bit hash-map palette of which three values stay in use
        PalettedContainer<BlockState> repack = airContainer();
        List<BlockState> water = Blocks.WATER.m_49965_().getPossibleStates();
        // Sixteen water states plus lava push the palette to 5 bits, as asserted. Overwriting
        // x=2..15 with stone leaves only a few values in use, so the codec writes at another width
        // and the encoder must repack to match.
        for (int i = 0; i < 16; i++) repack.set(i, 0, 0, water.get(i));
        repack.set(0, 1, 0, Blocks.LAVA.m_49966_());
        for (int i = 2; i < 16; i++) repack.set(i, 0, 0, stone);
        assertEquals(5, repack.f_188032_.f_188101_().m_144604_());
        assertEquals(codec(repack), DirectPaletteEncoder.blockStates(repack));
    }

    @Test
    void zeroBitStorageWritesZeroWordsAtTheSerializedWidth() throws Exception {
        // a strategy that serializes a single value at 4 bits
        PalettedContainer.Strategy wide = new PalettedContainer.Strategy(4) {
            @Override public <A> PalettedContainer.Configuration<A> getConfiguration(IdMap<A> registry, int bits) {
                return PalettedContainer.Strategy.f_188137_.getConfiguration(registry, Math.max(bits, 1));
            }
        };
        PalettedContainer<BlockState> single = airContainer();
        // Scratch and pack are private, so reflection reaches them. pack must report success, and
        // Scratch.raw must equal what PalettedContainer.pack writes: all-zero words, 4096 cells ×
        // 4 bits / 64 = 256 longs.
        Class<?> scratchType = Class.forName(DirectPaletteEncoder.class.getName() + "$Scratch");
        var constructor = scratchType.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object scratch = constructor.newInstance();
        Method pack = DirectPaletteEncoder.class.getDeclaredMethod("pack", PalettedContainer.Data.class, IdMap.class,
                PalettedContainer.Strategy.class, scratchType);
        pack.setAccessible(true);
        assertTrue((Boolean) pack.invoke(null, single.f_188032_, Block.f_49791_, wide, scratch));
        Field raw = scratchType.getDeclaredField("raw");
        raw.setAccessible(true);
        assertArrayEquals(single.pack(Block.f_49791_, wide).storage(), (long[]) raw.get(scratch));
        assertEquals(256, ((long[]) raw.get(scratch)).length);
    }

    @Test
    void aStateWhoseBlockHasNoKeyDeclines() {
        PalettedContainer<BlockState> container = airContainer();
        // A block made here has no registry key, so the encoder declines. The second call declines
        // again from the remembered miss, and the codec itself gives no result for this container.
        container.set(0, 0, 0, new Block(false, false, false).m_49966_());
        assertNull(DirectPaletteEncoder.blockStates(container));
        assertNull(DirectPaletteEncoder.blockStates(container)); // the missing name is remembered
        assertTrue(STATES.encodeStart(NbtOps.f_128958_, container).result().isEmpty());
    }

    /** A palette of a class the encoder does not know. */
    private record Wrapped<T>(Palette<T> palette) implements Palette<T> {
        @Override public int idFor(T value) { return palette.idFor(value); }
        @Override public boolean maybeHas(Predicate<T> filter) { return palette.maybeHas(filter); }
        @Override public T m_5795_(int id) { return palette.m_5795_(id); }
        @Override public int m_62680_() { return palette.m_62680_(); }
        @Override public Palette<T> copy() { return new Wrapped<>(palette.copy()); }
    }
}
