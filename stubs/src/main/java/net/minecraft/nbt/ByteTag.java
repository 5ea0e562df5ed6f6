// Stand-in for Minecraft's ByteTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteTag(byte value) implements Tag {
    /**
     * Returns a new tag on every call, where Minecraft hands out cached instances.
     */
    public static ByteTag valueOf(byte value) { return new ByteTag(value); }
    @Override public void m_6434_(DataOutput output) throws IOException { output.writeByte(value); }
    @Override public byte getId() { return TAG_BYTE; }
    @Override public Tag copy() { return this; }
    @Override public String toString() { return value + "b"; }
}
