// Stand-in for Minecraft's IntTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int value) implements Tag {
    /**
     * Returns a new tag on every call, where Minecraft caches tags for small values.
     */
    public static IntTag valueOf(int value) { return new IntTag(value); }
    @Override public void m_6434_(DataOutput output) throws IOException { output.writeInt(value); }
    @Override public byte getId() { return TAG_INT; }
    @Override public Tag copy() { return this; }
    @Override public String toString() { return Integer.toString(value); }
}
