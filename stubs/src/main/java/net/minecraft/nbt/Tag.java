// Stand-in for Minecraft's NBT Tag (a value that writes itself in NBT binary form).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_LONG_ARRAY = 12;

    /** write: the payload, without type id or name. */
    void m_6434_(DataOutput output) throws IOException;

    byte getId();

    Tag copy();
}
