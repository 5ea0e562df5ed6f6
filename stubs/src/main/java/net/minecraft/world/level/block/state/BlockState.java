// Stand-in for Minecraft's BlockState (one block with one value per property).
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

public class BlockState {
    /** Saves a state as {@code Name} (the block's registry location) and {@code Properties} (value names), if any. */
    public static final Codec<BlockState> CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BlockState state) {
            ResourceLocation name = BuiltInRegistries.f_256975_.m_7981_(state.owner);
            if (name == null) return DataResult.error(() -> "Unknown registry element " + state.owner);
            Map<T, T> map = new LinkedHashMap<>();
            map.put(ops.createString("Name"), ops.createString(name.toString()));
            if (!state.values.isEmpty()) {
                // put in the reverse of the definition's property order
                Map<T, T> properties = new LinkedHashMap<>();
                List<Property<?>> order = new ArrayList<>(state.values.keySet());
                Collections.reverse(order);
                for (Property<?> property : order) {
                    properties.put(ops.createString(property.m_61708_()), ops.createString(valueName(property, state.values.get(property))));
                }
                map.put(ops.createString("Properties"), ops.createMap(properties));
            }
            return DataResult.success(ops.createMap(map));
        }
    };

    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;
    private final StateDefinition definition;

    BlockState(Block owner, Map<Property<?>, Comparable<?>> values, StateDefinition definition) {
        this.owner = owner;
        this.values = Collections.unmodifiableMap(values);
        this.definition = definition;
    }

    /** getBlock. */
    public Block m_60734_() { return owner; }

    /** is(Block). */
    public boolean m_60713_(Block block) { return owner == block; }

    /** isAir. */
    public boolean m_60795_() { return owner.isAir(); }

    /** getFluidState. */
    public FluidState m_60819_() { return owner.fluidState(); }

    /** isRandomlyTicking. */
    public boolean m_60823_() { return owner.isRandomlyTicking(); }

    /** getValues. */
    public Map<Property<?>, Comparable<?>> m_61148_() { return values; }

    /** getValue. */
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return (T) value;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        if (next.put(property, value) == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        // A value outside the property's list fails in this lookup with an
        // IllegalArgumentException that shows the whole value map, where Minecraft's setValue says
        // the value is not allowed for the property.
        return definition.with(next);
    }

    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.m_6940_((T) value);
    }

    /**
     * The block is wrapped in Block{...} a second time here and the properties print as a Java
     * map, where Minecraft prints the block followed by [name=value,...].
     */
    @Override public String toString() { return "Block{" + owner + "}" + (values.isEmpty() ? "" : values.toString()); }
}
