// Stand-in for Minecraft's HashMapPalette (up to 2^bits values, found through a hash map).
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.IdMap;

public class HashMapPalette<T> implements Palette<T> {
    private final IdMap<T> registry;
    private final List<T> values = new ArrayList<>();
    private final Reference2IntOpenHashMap<T> ids = new Reference2IntOpenHashMap<>();
    private final PaletteResize<T> resizeHandler;
    private final int bits;

    public HashMapPalette(IdMap<T> registry, int bits, PaletteResize<T> resizeHandler, List<T> values) {
        this(registry, bits, resizeHandler);
        for (T value : values) add(value);
    }

    public HashMapPalette(IdMap<T> registry, int bits, PaletteResize<T> resizeHandler) {
        this.registry = registry;
        this.bits = bits;
        this.resizeHandler = resizeHandler;
        ids.defaultReturnValue(-1);
    }

    public static <A> Palette<A> create(int bits, IdMap<A> registry, PaletteResize<A> resize, List<A> values) {
        return new HashMapPalette<>(registry, bits, resize, values);
    }

    private int add(T value) {
        int id = values.size();
        values.add(value);
        ids.put(value, id);
        return id;
    }

    @Override public int idFor(T value) {
        int id = ids.getInt(value);
        if (id == -1) {
            id = add(value);
            if (id >= 1 << bits) id = resizeHandler.onResize(bits + 1, value);
        }
        return id;
    }

    @Override public boolean maybeHas(Predicate<T> filter) {
        for (T value : values) {
            if (filter.test(value)) return true;
        }
        return false;
    }

    @Override public T m_5795_(int id) {
        if (id >= 0 && id < values.size()) return values.get(id);
        // An unknown id throws IllegalStateException here, where Minecraft throws its
        // MissingPaletteEntryException.
        throw new IllegalStateException("Missing Palette entry for id " + id + ".");
    }

    @Override public int m_62680_() { return values.size(); }

    /** The values in id order. */
    public List<T> getEntries() { return new ArrayList<>(values); }

    @Override public Palette<T> copy() { return new HashMapPalette<>(registry, bits, resizeHandler, values); }
}
