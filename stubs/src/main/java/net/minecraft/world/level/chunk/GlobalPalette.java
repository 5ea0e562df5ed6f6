// Stand-in for Minecraft's GlobalPalette (the registry's own ids).
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.IdMap;

public class GlobalPalette<T> implements Palette<T> {
    private final IdMap<T> registry;

    public GlobalPalette(IdMap<T> registry) {
        this.registry = registry;
    }

    public static <A> Palette<A> create(int bits, IdMap<A> registry, PaletteResize<A> resize, List<A> values) {
        return new GlobalPalette<>(registry);
    }

    @Override public int idFor(T value) {
        int id = registry.getId(value);
        return id == IdMap.DEFAULT ? 0 : id;
    }

    @Override public boolean maybeHas(Predicate<T> filter) { return true; }

    @Override public T m_5795_(int id) {
        T value = registry.byId(id);
        // An unknown id throws IllegalStateException here, where Minecraft throws its
        // MissingPaletteEntryException.
        if (value == null) throw new IllegalStateException("Missing Palette entry for id " + id + ".");
        return value;
    }

    @Override public int m_62680_() { return registry.size(); }

    @Override public Palette<T> copy() { return this; }
}
