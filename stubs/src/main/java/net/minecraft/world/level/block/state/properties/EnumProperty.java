// Stand-in for Minecraft's EnumProperty (its values held as the names they are saved under).
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public final class EnumProperty extends Property<String> {
    private final List<String> values;

    private EnumProperty(String name, List<String> values) {
        super(name);
        this.values = values;
    }

    public static EnumProperty create(String name, String... values) { return new EnumProperty(name, List.of(values)); }

    @Override public String m_6940_(String value) { return value; }

    @Override public List<String> getPossibleValues() { return values; }
}
