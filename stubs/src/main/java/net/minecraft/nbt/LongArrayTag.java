// Stand-in for Minecraft's LongArrayTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class LongArrayTag implements Tag {
    private final long[] data;

    public LongArrayTag(long[] data) { this.data = data; }

    public long[] getAsLongArray() { return data; }

    @Override public void m_6434_(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (long value : data) output.writeLong(value);
    }
    @Override public byte getId() { return TAG_LONG_ARRAY; }
    @Override public Tag copy() { return new LongArrayTag(data.clone()); }
    @Override public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    /**
     * Gives only the element count, where Minecraft prints every value, as in "[L;1L,2L]".
     */
    @Override public String toString() { return "[L;" + data.length + " longs]"; }
}
