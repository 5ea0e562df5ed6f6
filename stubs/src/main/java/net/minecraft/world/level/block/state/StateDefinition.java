// Stand-in for Minecraft's StateDefinition (a block's properties, sorted by name, and every state they give).
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition {
    private final Map<String, Property<?>> properties = new TreeMap<>();
    private final List<BlockState> states = new ArrayList<>();
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> byValues = new HashMap<>();

    public StateDefinition(Block owner, Property<?>... properties) {
        // A second property with the same name replaces the first here, while Minecraft's builder
        // rejects a duplicate property name with an exception.
        for (Property<?> property : properties) this.properties.put(property.m_61708_(), property);
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> property : this.properties.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> more = new LinkedHashMap<>(combo);
                    more.put(property, value);
                    next.add(more);
                }
            }
            combos = next;
        }
        for (Map<Property<?>, Comparable<?>> values : combos) {
            BlockState state = new BlockState(owner, values, this);
            states.add(state);
            byValues.put(values, state);
        }
    }

    /** getProperties. */
    public Collection<Property<?>> m_61092_() { return properties.values(); }

    public List<BlockState> getPossibleStates() { return states; }

    BlockState with(Map<Property<?>, Comparable<?>> values) {
        BlockState state = byValues.get(values);
        if (state == null) throw new IllegalArgumentException("No state " + values);
        return state;
    }
}
