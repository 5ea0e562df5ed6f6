package dev.ralnomex.chunkio;

import dev.ralnomex.net.caffeinemc.mods.lithium.common.world.chunk.LithiumHashPalette;

import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.Holder;
import net.minecraft.core.IdMap;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.util.ZeroBitStorage;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.GlobalPalette;
import net.minecraft.world.level.chunk.HashMapPalette;
import net.minecraft.world.level.chunk.LinearPalette;
import net.minecraft.world.level.chunk.Palette;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.SingleValuePalette;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encodes block-state and biome paletted containers straight to their NBT
 * form, without going through a codec.
 *
 * <p>The serialized palette is built from the values the container data
 * actually uses, in order of first occurrence, and the storage words are
 * copied, renumbered or re-packed as needed. Containers this path cannot
 * handle are declined by returning {@code null}.
 */
public final class DirectPaletteEncoder {

    public static final boolean VERIFY =
            Boolean.getBoolean("ralnomex.io.directPaletteEncode.verify");

    /** Timing of the direct encode; disabled by default. */
    public static final boolean TIMING =
            Boolean.getBoolean("ralnomex.io.directPaletteEncode.timing");

    /**
     * Any of the three flags turns the counters on. CHECKED and MISMATCHES are counted in verify()
     * regardless.
     */
    private static final boolean STATS = VERIFY || TIMING ||
            Boolean.getBoolean("ralnomex.io.directPaletteEncode.stats");
    private static final LongAdder COPIED = new LongAdder();
    private static final LongAdder REPACKED = new LongAdder();
    private static final LongAdder RESIZED = new LongAdder();
    private static final LongAdder TIMED = new LongAdder();
    private static final LongAdder TIMED_NANOS = new LongAdder();

    private static final Logger LOGGER = LoggerFactory.getLogger("RalnoMex-FastPalette");
    private static final LongAdder DIRECT = new LongAdder();
    private static final LongAdder DECLINED = new LongAdder();
    private static final LongAdder CHECKED = new LongAdder();
    private static final LongAdder MISMATCHES = new LongAdder();
    private static final AtomicInteger REPORTED = new AtomicInteger();

    private static volatile boolean announced;

    /*
     * One scratch per thread; `busy` declines a reentrant call on the same
     * thread while the scratch is in use.
     */
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    private static final String PALETTE = "palette";
    private static final String DATA = "data";
    private static final String NAME = "Name";
    private static final String PROPERTIES = "Properties";

    /** Sentinel for "this state has no name", so the name is only looked up once. */
    private static final Object UNNAMED = new Object();

    private DirectPaletteEncoder() {}

    /**
     * {@code null} unless {@code container} can be written out directly.
     */
    public static CompoundTag blockStates(PalettedContainer<BlockState> container) {
        // The busy check comes before the lock is taken, so a declined reentrant call never
        // touches the container.
        Scratch scratch = SCRATCH.get();
        if (scratch.busy) {
            return null;
        }
        scratch.busy = true;

        // Hold the container's lock while its data is read.
        container.m_63084_();
        try {
            // A declined pack still runs the finally block, so the scratch is cleared and the lock
            // released on every return path.
            if (!pack(container.f_188032_, Block.f_49791_,
                    PalettedContainer.Strategy.f_188137_, scratch)) {
                return null;
            }

            // Resolve every entry before building the list, so a declined
            // entry leaves no partial tag behind.
            Object[] entries = scratch.entries;
            int count = scratch.count;
            Entry[] tags = scratch.blockEntries(count);
            for (int i = 0; i < count; i++) {
                Entry entry = entryFor((BlockState) entries[i]);
                if (entry == null) {
                    return null;
                }
                tags[i] = entry;
            }

            ListTag palette = new ListTag();
            for (int i = 0; i < count; i++) {
                palette.add(tags[i].tag());
            }
            return containerTag(palette, scratch.raw);
        } finally {
            // The scratch is cleared before busy is reset, so no later call on this thread can see
            // entries or raw data left from this one.
            scratch.clear();
            container.m_63120_();
            scratch.busy = false;
        }
    }

    /**
     * {@code null} unless {@code container} can be written out directly.
     */
    public static CompoundTag biomes(PalettedContainerRO<Holder<Biome>> container,
                                              Registry<Biome> registry) {
        // Only a PalettedContainer exposes the data and lock used here; any other read-only
        // implementation is declined.
        if (!(container instanceof PalettedContainer<Holder<Biome>> paletted)) {
            return null;
        }

        Scratch scratch = SCRATCH.get();
        if (scratch.busy) {
            return null;
        }
        scratch.busy = true;

        // Hold the container's lock while its data is read.
        paletted.m_63084_();
        try {
            if (!pack(paletted.f_188032_, registry.m_206115_(),
                    PalettedContainer.Strategy.f_188138_, scratch)) {
                return null;
            }

            Object[] entries = scratch.entries;
            int count = scratch.count;

            // Resolve every name first; any biome without a usable key
            // declines the whole container.
            StringTag[] tags = scratch.biomeNames(count);
            for (int i = 0; i < count; i++) {
                StringTag name = scratch.biomeName((Holder<Biome>) entries[i], registry);
                if (name == null) {
                    return null;
                }
                tags[i] = name;
            }

            ListTag palette = new ListTag();
            for (int i = 0; i < count; i++) {
                palette.add(tags[i]);
            }
            return containerTag(palette, scratch.raw);
        } finally {
            scratch.clear();
            paletted.m_63120_();
            scratch.busy = false;
        }
    }

    /** Announces the fast path once and counts it when stats are enabled. */
    public static void noteDirect() {
        if (!announced) {
            announced = true;
            LOGGER.info("[RalnoMex-FastPalette] chunk saves encode block and biome palettes directly (no codec).");
        }
        if (STATS) {
            DIRECT.increment();
        }
    }

    public static void noteDeclined() {
        if (STATS) {
            DECLINED.increment();
        }
    }

    /**
     * Compares the direct encode against the codec result for a single
     * container. Compared as NBT bytes, so an ordering difference counts as
     * a mismatch.
     */
    public static void verify(CompoundTag direct, Object expected) {
        // An expected value that is not a Tag counts as a mismatch.
        boolean same = expected instanceof Tag tag && Arrays.equals(bytes(direct), bytes(tag));
        CHECKED.increment();
        if (!same) {
            MISMATCHES.increment();
            // Only the first few mismatches are logged; the counters keep the total.
            if (REPORTED.getAndIncrement() < 10) {
                LOGGER.warn("[RalnoMex-FastPalette] direct palette encode VERIFY MISMATCH: direct={} codec={}",
                        direct, expected);
            }
        }
    }

    /** Records the duration of one encode. */
    public static void time(long nanos) {
        TIMED.increment();
        TIMED_NANOS.add(nanos);
    }

    public static void report() {
        if (!STATS) {
            return;
        }
        LOGGER.info("[RalnoMex-FastPalette] direct palette encode: direct={} codec={} (words copied={} renumbered={} resized={})",
                DIRECT.sum(), DECLINED.sum(), COPIED.sum(), REPACKED.sum(), RESIZED.sum());
        if (TIMING) {
            long timed = TIMED.sum();
            LOGGER.info("[RalnoMex-FastPalette] palette encode timing: containers={} mean={} ns",
                    timed, timed == 0 ? 0 : TIMED_NANOS.sum() / timed);
        }
        if (VERIFY) {
            long mismatches = MISMATCHES.sum();
            LOGGER.info("[RalnoMex-FastPalette] direct palette encode VERIFY: checked={} mismatches={} -> {}",
                    CHECKED.sum(), mismatches, mismatches == 0 ? "PASS" : "FAIL");
        }
    }

    private static byte[] bytes(Tag tag) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(512);
        try (DataOutputStream data = new DataOutputStream(out)) {
            tag.m_6434_(data);
        } catch (IOException e) {
            // Writing to an in-memory stream is not expected to fail, so the checked exception is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static CompoundTag containerTag(ListTag palette, long[] raw) {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_(PALETTE, palette);
        if (raw != null) {
            tag.m_128365_(DATA, new LongArrayTag(raw));
        }
        return tag;
    }

    // ------------------------------------------------------------------
    // Storage pass
    // ------------------------------------------------------------------

    /**
     * Fills {@link Scratch#entries} with the values the serialized palette
     * holds, in order of first use, records for every id the container uses
     * its number in that palette, and leaves the packed data in
     * {@link Scratch#raw}. Returns {@code false} for a container this path
     * declines.
     */
    private static <T> boolean pack(PalettedContainer.Data<T> data,
                                              IdMap<T> map,
                                              PalettedContainer.Strategy strategy,
                                              Scratch scratch) {
        final int size = strategy.m_188144_();
        // Exact class checks exclude subclasses. The storage size must equal the strategy size, so
        // the index arithmetic below covers every value and no more.
        final boolean supportedStorage =
                (data.f_188101_().getClass() == ZeroBitStorage.class ||
                        data.f_188101_().getClass() == SimpleBitStorage.class) &&
                        data.f_188101_().m_13521_() == size;

        Palette<T> palette = data.f_188102_();
        final Class<?> runtimePalette = palette.getClass();
        // Only these exact palette classes are accepted; a subclass or any other palette
        // implementation is declined.
        final boolean direct =
                runtimePalette == SingleValuePalette.class || runtimePalette == LinearPalette.class ||
                        runtimePalette == HashMapPalette.class || runtimePalette == GlobalPalette.class ||
                        runtimePalette == LithiumHashPalette.class;
        if (!supportedStorage || !direct) {
            return false;
        }

        // Only block-state (4096) and biome (64) sized containers are handled.
        if (size != 4096 && size != 64) {
            return false;
        }

        // A fresh generation invalidates every stamp from earlier calls without clearing the stamp
        // arrays.
        final int generation = scratch.nextGeneration();

        if (data.f_188101_().getClass() == ZeroBitStorage.class) {
            // Zero-bit storage means every position holds palette entry 0.
            T only = palette.m_5795_(0);
            int entry = scratch.numberOf(only);
            scratch.remap(0, generation, entry);
            // One entry can still need a nonzero serialized width. For example, 4 bits for 4096
            // values gives 16 per word and (4096 + 15) / 16 = 256 words, all zero.
            int bits = PaletteStrategyBits.calculate(strategy,
                    map, scratch.count);
            // A zero-bit serialized form has no data array; otherwise every
            // value is the single entry 0.
            scratch.raw = (bits == 0 ? null :
                    new long[(size + (64 / bits) - 1) / (64 / bits)]);
            return true;
        }

        SimpleBitStorage src = (SimpleBitStorage) data.f_188101_();
        long[] srcWords = src.m_13513_();
        int bits = src.m_144604_();
        // Values never straddle words. For example, 5 bits gives 12 values per word with 4 bits
        // unused, so 4096 values take 342 words and the last holds only 4.
        final int perLong = 64 / bits;
        final long mask = (1L << bits) - 1;

        /*
         * First pass: number every distinct id in order of first use and note
         * whether that numbering is the identity. Full words already seen in
         * this pass are skipped, as are runs of the same id.
         */
        boolean identity = true;
        int lastId = -1;
        int index = 0;
        long[] seenWords = scratch.seenWords;
        int[] seenStamps = scratch.seenStamps;
        for (int w = 0; w < srcWords.length; w++) {
            long word = srcWords[w];
            int n = Math.min(perLong, size - index);
            // Only full words go into the seen cache. The partial last word is always scanned,
            // because its high bits are not values.
            if (n == perLong) {
                int slot = Scratch.slot(word);
                // Skipping a repeated full word is sound because every id in it was already
                // numbered in this pass. The word itself is compared, so a slot collision only
                // overwrites the slot.
                if (seenStamps[slot] == generation && seenWords[slot] == word) {
                    index += n;
                    continue;
                }
                seenWords[slot] = word;
                seenStamps[slot] = generation;
            }
            for (int k = 0; k < n; k++) {
                int id = (int) (word & mask);
                word >>>= bits;
                // lastId carries across words, so a run that continues into the next word is also
                // skipped.
                if (id != lastId) {
                    lastId = id;
                    if (!scratch.seen(id, generation)) {
                        // Distinct ids that resolve to the same value share one number, which
                        // makes the numbering non-identity.
                        int entry = scratch.numberOf(palette.m_5795_(id));
                        scratch.remap(id, generation, entry);
                        identity &= (entry == id);
                    }
                }
            }
            index += n;
        }

        int outBits = PaletteStrategyBits.calculate(strategy, map, scratch.count);
        if (outBits == 0) {
            scratch.raw = null;
        } else if (identity && outBits == bits) {
            long[] out = new long[srcWords.length];
            // Strip any bits past the last value of each word.
            long full = (perLong * bits == 64) ? -1L : ((1L << (perLong * bits)) - 1L);
            for (int w = 0; w < srcWords.length - 1; w++) {
                out[w] = srcWords[w] & full;
            }
            // With 5 bits: 4096 - 341 * 12 = 4 values remain in the last word.
            int lastValues = size - (srcWords.length - 1) * perLong;
            out[srcWords.length - 1] = srcWords[srcWords.length - 1] &
                    ((lastValues * bits == 64) ? -1L : ((1L << (lastValues * bits)) - 1L));
            scratch.raw = out;
            if (STATS) {
                COPIED.increment();
            }
        } else if (outBits == bits) {
            // Same width: renumber word by word, reusing cached translations
            // of repeated full words.
            long[] out = new long[srcWords.length];
            int[] remap = scratch.remap;
            long[] inWords = scratch.mappedIn;
            long[] outWords = scratch.mappedOut;
            int[] mappedStamps = scratch.mappedStamps;
            index = 0;
            for (int w = 0; w < srcWords.length; w++) {
                long word = srcWords[w];
                int n = Math.min(perLong, size - index);
                index += n;
                int slot = Scratch.slot(word);
                // Cached translations are used only for full words; the partial last word is
                // always translated.
                if (n == perLong && mappedStamps[slot] == generation && inWords[slot] == word) {
                    out[w] = outWords[slot];
                    continue;
                }
                long mapped = 0;
                long rest = word;
                for (int k = 0; k < n; k++) {
                    // Every id that occurs in the data was stamped in the first pass, so its remap
                    // entry is current. Only n values are read, which drops any padding bits.
                    mapped |= ((long) remap[(int) (rest & mask)]) << (k * bits);
                    rest >>>= bits;
                }
                out[w] = mapped;
                if (n == perLong) {
                    inWords[slot] = word;
                    outWords[slot] = mapped;
                    mappedStamps[slot] = generation;
                }
            }
            scratch.raw = out;
            if (STATS) {
                REPACKED.increment();
            }
        } else {
            // Different width: re-pack every value at the serialized width.
            int outPerLong = 64 / outBits;
            // For example, re-packing 4 bits to 5 bits gives 12 per word, so (4096 + 11) / 12 =
            // 342 words.
            long[] out = new long[(size + outPerLong - 1) / outPerLong];
            int[] remap = scratch.remap;
            int w = 0;
            int k = 0;
            long mapped = 0;
            index = 0;
            for (long srcWord : srcWords) {
                int n = Math.min(perLong, size - index);
                for (int j = 0; j < n; j++) {
                    // Output values are laid down low to high. k is the position within the
                    // current output word, independent of the source word boundaries.
                    mapped |= ((long) remap[(int) (srcWord & mask)]) << (k * outBits);
                    srcWord >>>= bits;
                    if (++k == outPerLong) {
                        out[w++] = mapped;
                        mapped = 0;
                        k = 0;
                    }
                }
                index += n;
            }
            // Flushes the final output word when it is only partly filled.
            if (k > 0) {
                out[w] = mapped;
            }
            scratch.raw = out;
            if (STATS) {
                RESIZED.increment();
            }
        }

        return true;
    }

    private static Entry entryFor(BlockState state) {
        // Every BlockState must implement EncodedEntryHolder, otherwise this cast throws.
        EncodedEntryHolder cache = (EncodedEntryHolder) state;
        Object entry = cache.ralnomex$encodedEntry();
        // null means no entry has been built yet. UNNAMED caches the failed lookup so it is not
        // repeated.
        if (entry == null) {
            entry = buildEntry(state);
            cache.ralnomex$setEncodedEntry(entry);
        }
        return (entry == UNNAMED ? null : (Entry) entry);
    }

    /**
     * Returns either an Entry or UNNAMED, never null, so the cache can tell a missing name apart
     * from a value that was never computed.
     */
    private static Object buildEntry(BlockState state) {
        Optional<ResourceKey<Block>> key = BuiltInRegistries.f_256975_.m_7854_(state.m_60734_());
        if (key.isEmpty()) {
            return UNNAMED;
        }
        StringTag name = StringTag.m_129297_(key.get().m_135782_().toString());

        // A state without properties gets no "Properties" compound at all.
        if (state.m_61148_().isEmpty()) {
            return new Entry(name, null, null);
        }

        // The arrays are filled back to front, reversing the order of the
        // block's property list.
        Collection<Property<?>> properties = state.m_60734_().m_49965_().m_61092_();
        String[] keys = new String[properties.size()];
        StringTag[] values = new StringTag[properties.size()];
        int i = properties.size();
        for (Property<?> property: properties) {
            i--;
            keys[i] = property.m_61708_();
            values[i] = StringTag.m_129297_(valueName(state, property));
        }
        return new Entry(name, keys, values);
    }

    private static <V extends Comparable<V>> String valueName(BlockState state, Property<V> property) {
        return property.m_6940_(state.m_61143_(property));
    }

    /**
     * One entry of a serialized block-state palette. {@code keys}/{@code values}
     * are parallel, or {@code null} for a state without properties.
     */
    private record Entry(StringTag name, String[] keys, StringTag[] values) {
        CompoundTag tag() {
            CompoundTag result = new CompoundTag();
            if (keys != null) {
                CompoundTag properties = new CompoundTag();
                for (int i = 0; i < keys.length; i++) {
                    properties.m_128365_(keys[i], values[i]);
                }
                result.m_128365_(PROPERTIES, properties);
            }
            result.m_128365_(NAME, name);
            return result;
        }
    }

    /** Implemented on {@link BlockState} to cache its encoded palette entry. */
    public interface EncodedEntryHolder {
        Object ralnomex$encodedEntry();

        void ralnomex$setEncodedEntry(Object entry);
    }

    /** Reused per-thread buffers. */
    private static final class Scratch {
        /**
         * Generation-stamped remap table: an id whose stamp is not the
         * current generation has no valid remap entry.
         */
        int[] stamp = new int[256];

        int[] remap = new int[256];

        int generation;

        /** In serialized palette order. */
        Object[] entries = new Object[64];

        int count;

        /**
         * null when the serialized form has zero bits, in which case no "data" key is written.
         */
        long[] raw;

        /** Built once the palette grows past 32 entries. */
        Reference2IntOpenHashMap<Object> numbers;

        Entry[] blockEntries = new Entry[64];

        StringTag[] biomeNames = new StringTag[16];

        Registry<Biome> biomeRegistry;

        /**
         * This cache outlives single calls. It is keyed by holder identity and only valid for
         * biomeRegistry.
         */
        final Reference2ObjectOpenHashMap<Holder<Biome>, StringTag> biomeTags =
                new Reference2ObjectOpenHashMap<>();

        boolean busy;

        /** Direct-mapped cache of word translations, see pack(). */
        static final int WORD_SLOT_BITS = 7;
        /**
         * 128 slots; slot() always returns a value in 0..127.
         */
        static final int WORD_SLOTS = 1 << WORD_SLOT_BITS;

        final long[] seenWords = new long[WORD_SLOTS];
        final int[] seenStamps = new int[WORD_SLOTS];
        final long[] mappedIn = new long[WORD_SLOTS];
        final long[] mappedOut = new long[WORD_SLOTS];
        final int[] mappedStamps = new int[WORD_SLOTS];

        static int slot(long word) {
            // Multiplies the word and keeps the top WORD_SLOT_BITS bits as the slot index.
            return (int) ((word * 0x9E3779B97F4A7C15L) >>> (64 - WORD_SLOT_BITS));
        }

        int nextGeneration() {
            // On wrap all stamps are reset to 0 and the generation restarts at 1. 0 is never a
            // live generation, so no stale stamp can match.
            if (++generation == Integer.MAX_VALUE) {
                Arrays.fill(stamp, 0);
                Arrays.fill(seenStamps, 0);
                Arrays.fill(mappedStamps, 0);
                generation = 1;
            }
            count = 0;
            numbers = null;
            return generation;
        }

        boolean seen(int id, int generation) {
            // Ids past the table have never been stamped, so they count as unseen.
            return id < stamp.length && stamp[id] == generation;
        }

        void remap(int id, int generation, int number) {
            if (id >= stamp.length) {
                // Grows to at least double. For example, id 300 with length 256 gives 512.
                int size = Math.max(id + 1, stamp.length * 2);
                stamp = Arrays.copyOf(stamp, size);
                remap = Arrays.copyOf(remap, size);
            }
            stamp[id] = generation;
            remap[id] = number;
        }

        /**
         * Identity lookup of a value's serialized number, adding the value if
         * it is new: a linear scan for small palettes, a hash map once the
         * palette has more than 32 entries.
         */
        int numberOf(Object value) {
            if (numbers != null) {
                // -1 marks "absent", since real numbers are always 0 or more.
                int existing = numbers.getOrDefault(value, -1);
                if (existing < 0) {
                    existing = add(value);
                    numbers.put(value, existing);
                }
                return existing;
            }
            for (int i = 0; i < count; i++) {
                if (entries[i] == value) {
                    return i;
                }
            }
            int number = add(value);
            // The map is built when the 33rd entry arrives and is seeded with every entry so far,
            // including the new one.
            if (count > 32) {
                numbers = new Reference2IntOpenHashMap<>(count * 2);
                for (int i = 0; i < count; i++) {
                    numbers.put(entries[i], i);
                }
            }
            return number;
        }

        private int add(Object value) {
            if (count == entries.length) {
                entries = Arrays.copyOf(entries, count * 2);
            }
            entries[count] = value;
            return count++;
        }

        Entry[] blockEntries(int needed) {
            if (blockEntries.length < needed) {
                blockEntries = new Entry[Math.max(needed, blockEntries.length * 2)];
            }
            return blockEntries;
        }

        StringTag[] biomeNames(int needed) {
            if (biomeNames.length < needed) {
                biomeNames = new StringTag[Math.max(needed, biomeNames.length * 2)];
            }
            return biomeNames;
        }

        StringTag biomeName(Holder<Biome> holder, Registry<Biome> registry) {
            // A different registry or more than 4096 cached names drops the whole cache.
            if (registry != biomeRegistry || biomeTags.size() > 4096) {
                biomeTags.clear();
                biomeRegistry = registry;
            }
            StringTag name = biomeTags.get(holder);
            if (name == null) {
                // Only bound references that belong to this registry are named.
                if (!(holder instanceof Holder.Reference<Biome> reference) ||
                        (!reference.m_203633_() ||
                                !reference.m_203401_(registry.m_255331_()))) {
                    return null;
                }
                Optional<ResourceKey<Biome>> key = reference.m_203543_();
                if (key.isEmpty()) {
                    return null;
                }
                name = StringTag.m_129297_(key.get().m_135782_().toString());
                biomeTags.put(holder, name);
            }
            return name;
        }

        void clear() {
            // Only the first count slots can hold values from this call. Nulling them keeps the
            // thread-local from retaining states or tags.
            Arrays.fill(entries, 0, count, null);
            // Math.min guards the array that this call did not grow, such as blockEntries after a
            // biome encode.
            Arrays.fill(blockEntries, 0, Math.min(count, blockEntries.length), null);
            Arrays.fill(biomeNames, 0, Math.min(count, biomeNames.length), null);
            raw = null;
            count = 0;
            numbers = null;
        }
    }
}
