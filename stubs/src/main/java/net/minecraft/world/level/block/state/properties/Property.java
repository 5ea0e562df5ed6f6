// Stand-in for Minecraft's block state Property (a named property with a fixed list of values).
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    /** getName. */
    public String m_61708_() { return name; }

    /** The value's name as saved. */
    public abstract String m_6940_(T value);

    public abstract List<T> getPossibleValues();

    @Override public String toString() { return "Property{" + name + "=" + getPossibleValues() + "}"; }
}
