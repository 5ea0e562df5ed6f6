// Stand-in for Minecraft's LongTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record LongTag(long value) implements Tag {
    /**
     * Returns a new tag on every call, where Minecraft caches tags for small values.
     */
    public static LongTag valueOf(long value) { return new LongTag(value); }
    @Override public void m_6434_(DataOutput output) throws IOException { output.writeLong(value); }
    @Override public byte getId() { return TAG_LONG; }
    @Override public Tag copy() { return this; }
    @Override public String toString() { return value + "L"; }
}
