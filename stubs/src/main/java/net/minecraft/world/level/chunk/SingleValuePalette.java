// Stand-in for Minecraft's SingleValuePalette (one value, id 0; a second value resizes).
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.IdMap;

public class SingleValuePalette<T> implements Palette<T> {
    private final IdMap<T> registry;
    private final PaletteResize<T> resizeHandler;
    private T value;

    public SingleValuePalette(IdMap<T> registry, PaletteResize<T> resizeHandler, List<T> values) {
        this.registry = registry;
        this.resizeHandler = resizeHandler;
        if (values.size() > 1) throw new IllegalArgumentException("Can't initialize SingleValuePalette with " + values.size() + " values.");
        this.value = values.isEmpty() ? null : values.get(0);
    }

    public static <A> Palette<A> create(int bits, IdMap<A> registry, PaletteResize<A> resize, List<A> values) {
        return new SingleValuePalette<>(registry, resize, values);
    }

    @Override public int idFor(T value) {
        if (this.value != null && this.value != value) return resizeHandler.onResize(1, value);
        this.value = value;
        return 0;
    }

    /**
     * An unset value gives false here; Minecraft's SingleValuePalette throws an
     * IllegalStateException for use of an uninitialized palette.
     */
    @Override public boolean maybeHas(Predicate<T> filter) { return value != null && filter.test(value); }

    @Override public T m_5795_(int id) {
        if (value == null || id != 0) throw new IllegalStateException("Missing Palette entry for id " + id + ".");
        return value;
    }

    @Override public int m_62680_() { return 1; }

    @Override public Palette<T> copy() { return new SingleValuePalette<>(registry, resizeHandler, value == null ? List.of() : List.of(value)); }
}
