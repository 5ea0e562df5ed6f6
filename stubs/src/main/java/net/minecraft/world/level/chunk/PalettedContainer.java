// Stand-in for Minecraft's PalettedContainer (values of a cube stored as palette ids; grows its palette as values are set).
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.LongStream;

import net.minecraft.core.IdMap;
import net.minecraft.util.BitStorage;
import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.util.ZeroBitStorage;

public class PalettedContainer<T> implements PaletteResize<T>, PalettedContainerRO<T> {
    private final IdMap<T> registry;
    /** data. */
    public volatile Data<T> f_188032_;
    /** strategy. */
    public final Strategy f_188033_;
    /**
     * Minecraft guards a paletted container with a threading detector that ends in an error when a
     * second thread acquires it while it is held; this stub's reentrant lock makes that thread
     * wait instead, and lets one thread acquire it twice.
     */
    private final ReentrantLock lock = new ReentrantLock();

    public PalettedContainer(IdMap<T> registry, T value, Strategy strategy) {
        this.registry = registry;
        this.f_188033_ = strategy;
        this.f_188032_ = createOrReuseData(null, 0);
        this.f_188032_.f_188102_().idFor(value);
    }

    /** A codec that saves the container's {@link #pack} as {@code palette} (values encoded by {@code codec}) and {@code data}. */
    public static <T> Codec<PalettedContainer<T>> codecRW(IdMap<T> registry, Codec<T> codec, Strategy strategy) {
        return codec(registry, codec, strategy);
    }

    public static <T> Codec<PalettedContainerRO<T>> codecRO(IdMap<T> registry, Codec<T> codec, Strategy strategy) {
        return codec(registry, codec, strategy);
    }

    private static <T, C extends PalettedContainerRO<T>> Codec<C> codec(IdMap<T> registry, Codec<T> codec, Strategy strategy) {
        // Only encoding is written here, so both codecRW and codecRO give the same write-only
        // codec; Minecraft's codecs also read a saved palette and data back into a container.
        return new Codec<>() {
            @Override public <O> DataResult<O> encodeStart(DynamicOps<O> ops, C container) {
                PackedData<T> packed = container.pack(registry, strategy);
                List<O> palette = new ArrayList<>();
                for (T value : packed.paletteEntries()) {
                    DataResult<O> entry = codec.encodeStart(ops, value);
                    if (entry.result().isEmpty()) return DataResult.error(() -> "palette entry: " + entry.error().orElse(""));
                    palette.add(entry.result().get());
                }
                Map<O, O> map = new LinkedHashMap<>();
                map.put(ops.createString("palette"), ops.createList(palette.stream()));
                if (packed.storage() != null) map.put(ops.createString("data"), ops.createLongList(LongStream.of(packed.storage())));
                return DataResult.success(ops.createMap(map));
            }
        };
    }

    private Data<T> createOrReuseData(Data<T> old, int bits) {
        Configuration<T> configuration = f_188033_.getConfiguration(registry, bits);
        return old != null && configuration.equals(old.f_188100_()) ? old
                : configuration.createData(registry, this, f_188033_.m_188144_());
    }

    @Override public int onResize(int bits, T value) {
        Data<T> old = f_188032_;
        Data<T> data = createOrReuseData(old, bits);
        data.copyFrom(old.f_188102_(), old.f_188101_());
        f_188032_ = data;
        return data.f_188102_().idFor(value);
    }

    /** acquire. */
    public void m_63084_() { lock.lock(); }

    /** release. */
    public void m_63120_() { lock.unlock(); }

    public T getAndSet(int x, int y, int z, T value) {
        m_63084_();
        try {
            return getAndSet(f_188033_.m_188145_(x, y, z), value);
        } finally {
            m_63120_();
        }
    }

    public T getAndSetUnchecked(int x, int y, int z, T value) {
        return getAndSet(f_188033_.m_188145_(x, y, z), value);
    }

    private T getAndSet(int index, T value) {
        int id = f_188032_.f_188102_().idFor(value);
        int old = f_188032_.f_188101_().getAndSet(index, id);
        return f_188032_.f_188102_().m_5795_(old);
    }

    public void set(int x, int y, int z, T value) {
        m_63084_();
        try {
            int id = f_188032_.f_188102_().idFor(value);
            f_188032_.f_188101_().set(f_188033_.m_188145_(x, y, z), id);
        } finally {
            m_63120_();
        }
    }

    @Override public T get(int x, int y, int z) {
        Data<T> data = f_188032_;
        return data.f_188102_().m_5795_(data.f_188101_().m_13514_(f_188033_.m_188145_(x, y, z)));
    }

    /** The plain serialized form: a fresh palette in order of first use; bits from the strategy's rule. */
    @Override public PackedData<T> pack(IdMap<T> registry, Strategy strategy) {
        m_63084_();
        try {
            Data<T> data = f_188032_;
            int size = strategy.m_188144_();
            List<T> entries = new ArrayList<>();
            Reference2IntOpenHashMap<T> numbers = new Reference2IntOpenHashMap<>();
            numbers.defaultReturnValue(-1);
            int[] ids = new int[size];
            for (int i = 0; i < size; i++) {
                T value = data.f_188102_().m_5795_(data.f_188101_().m_13514_(i));
                int id = numbers.getInt(value);
                if (id < 0) {
                    id = entries.size();
                    entries.add(value);
                    numbers.put(value, id);
                }
                ids[i] = id;
            }
            int bits = strategy.calculateBitsForSerialization(registry, entries.size());
            // Minecraft's PackedData keeps the packed ids as an optional stream of longs; this
            // stub keeps an array, null for width 0, which the codec above checks before writing
            // the data key.
            return new PackedData<>(entries, bits == 0 ? null : new SimpleBitStorage(bits, size, ids).m_13513_());
        } finally {
            m_63120_();
        }
    }

    /** The palette kind and width a container uses. */
    public record Configuration<T>(Palette.Factory f_188085_, int f_188086_) {
        public Data<T> createData(IdMap<T> registry, PaletteResize<T> resize, int size) {
            BitStorage storage = f_188086_ == 0 ? new ZeroBitStorage(size) : new SimpleBitStorage(f_188086_, size);
            Palette<T> palette = f_188085_.m_188026_(f_188086_, registry, resize, List.of());
            return new Data<>(this, storage, palette);
        }
    }

    /** The container's contents: its configuration, the stored ids and the palette they index. */
    public record Data<T>(Configuration<T> f_188100_, BitStorage f_188101_, Palette<T> f_188102_) {
        public void copyFrom(Palette<T> palette, BitStorage storage) {
            for (int i = 0; i < storage.m_13521_(); i++) {
                f_188101_.set(i, f_188102_.idFor(palette.m_5795_(storage.m_13514_(i))));
            }
        }
    }

    /** The cube's size and which palette serves which width. */
    public abstract static class Strategy {
        public static final Palette.Factory SINGLE_VALUE_PALETTE_FACTORY = SingleValuePalette::create;
        public static final Palette.Factory LINEAR_PALETTE_FACTORY = LinearPalette::create;
        public static final Palette.Factory HASHMAP_PALETTE_FACTORY = HashMapPalette::create;
        public static final Palette.Factory GLOBAL_PALETTE_FACTORY = GlobalPalette::create;

        /** SECTION_STATES: 16x16x16 block states. */
        public static final Strategy f_188137_ = new Strategy(4) {
            @Override public <A> Configuration<A> getConfiguration(IdMap<A> registry, int bits) {
                return switch (bits) {
                    case 0 -> new Configuration<>(SINGLE_VALUE_PALETTE_FACTORY, 0);
                    case 1, 2, 3, 4 -> new Configuration<>(LINEAR_PALETTE_FACTORY, 4);
                    case 5, 6, 7, 8 -> new Configuration<>(HASHMAP_PALETTE_FACTORY, bits);
                    default -> new Configuration<>(GLOBAL_PALETTE_FACTORY, Mth.ceillog2(registry.size()));
                };
            }
        };

        /** SECTION_BIOMES: 4x4x4 biomes. */
        public static final Strategy f_188138_ = new Strategy(2) {
            @Override public <A> Configuration<A> getConfiguration(IdMap<A> registry, int bits) {
                return switch (bits) {
                    case 0 -> new Configuration<>(SINGLE_VALUE_PALETTE_FACTORY, 0);
                    case 1, 2, 3 -> new Configuration<>(LINEAR_PALETTE_FACTORY, bits);
                    default -> new Configuration<>(GLOBAL_PALETTE_FACTORY, Mth.ceillog2(registry.size()));
                };
            }
        };

        private final int sizeBits;

        protected Strategy(int sizeBits) {
            this.sizeBits = sizeBits;
        }

        /** size. */
        public int m_188144_() { return 1 << sizeBits * 3; }

        /** getIndex. */
        public int m_188145_(int x, int y, int z) { return (y << sizeBits | z) << sizeBits | x; }

        public abstract <A> Configuration<A> getConfiguration(IdMap<A> registry, int bits);

        /** The serialized width for {@code size} palette entries: their own width where that width is served globally, else the configuration's. */
        <A> int calculateBitsForSerialization(IdMap<A> registry, int size) {
            int bits = Mth.ceillog2(size);
            Configuration<A> configuration = getConfiguration(registry, bits);
            return configuration.f_188085_() == GLOBAL_PALETTE_FACTORY ? bits : configuration.f_188086_();
        }
    }
}
