// Stand-in for Minecraft's StringTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class StringTag implements Tag {
    private final String data;

    private StringTag(String data) { this.data = data; }

    /** valueOf. */
    public static StringTag m_129297_(String data) { return new StringTag(data); }

    public String getAsString() { return data; }

    @Override public void m_6434_(DataOutput output) throws IOException { output.writeUTF(data); }
    @Override public byte getId() { return TAG_STRING; }
    @Override public Tag copy() { return this; }
    @Override public boolean equals(Object o) { return o instanceof StringTag s && s.data.equals(data); }
    @Override public int hashCode() { return data.hashCode(); }
    /**
     * Escapes only double quotes, where Minecraft also escapes backslashes and may quote with
     * single quotes.
     */
    @Override public String toString() { return '"' + data.replace("\"", "\\\"") + '"'; }
}
