// Stand-in for Minecraft's LinearPalette (up to 2^bits values in an array, found by linear search).
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.IdMap;

public class LinearPalette<T> implements Palette<T> {
    private final IdMap<T> registry;
    private final T[] values;
    private final PaletteResize<T> resizeHandler;
    private final int bits;
    private int size;

    private LinearPalette(IdMap<T> registry, int bits, PaletteResize<T> resizeHandler, List<T> values) {
        this.registry = registry;
        this.values = (T[]) new Object[1 << bits];
        this.bits = bits;
        this.resizeHandler = resizeHandler;
        if (values.size() > this.values.length) throw new IllegalArgumentException("Can't initialize LinearPalette of size " + this.values.length + " with " + values.size() + " entries");
        for (T value : values) this.values[size++] = value;
    }

    public static <A> Palette<A> create(int bits, IdMap<A> registry, PaletteResize<A> resize, List<A> values) {
        return new LinearPalette<>(registry, bits, resize, values);
    }

    @Override public int idFor(T value) {
        for (int i = 0; i < size; i++) {
            if (values[i] == value) return i;
        }
        if (size < values.length) {
            values[size] = value;
            return size++;
        }
        return resizeHandler.onResize(bits + 1, value);
    }

    @Override public boolean maybeHas(Predicate<T> filter) {
        for (int i = 0; i < size; i++) {
            if (filter.test(values[i])) return true;
        }
        return false;
    }

    @Override public T m_5795_(int id) {
        if (id >= 0 && id < size) return values[id];
        // An unknown id throws IllegalStateException here, where Minecraft throws its
        // MissingPaletteEntryException.
        throw new IllegalStateException("Missing Palette entry for id " + id + ".");
    }

    @Override public int m_62680_() { return size; }

    @Override public Palette<T> copy() {
        return new LinearPalette<>(registry, bits, resizeHandler, Arrays.asList(values).subList(0, size));
    }
}
