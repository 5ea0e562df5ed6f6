// Stand-in for Minecraft's IntegerProperty (an int range property).
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.List;

public final class IntegerProperty extends Property<Integer> {
    private final List<Integer> values = new ArrayList<>();

    private IntegerProperty(String name, int min, int max) {
        super(name);
        for (int i = min; i <= max; i++) values.add(i);
    }

    /**
     * No range check here, where Minecraft throws on a negative min or on a max not above min.
     */
    public static IntegerProperty create(String name, int min, int max) { return new IntegerProperty(name, min, max); }

    @Override public String m_6940_(Integer value) { return value.toString(); }

    @Override public List<Integer> getPossibleValues() { return values; }
}
