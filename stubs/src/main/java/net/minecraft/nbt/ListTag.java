// Stand-in for Minecraft's ListTag (a list of tags of one type).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    @Override public Tag get(int index) { return list.get(index); }
    @Override public int size() { return list.size(); }

    @Override public void add(int index, Tag tag) {
        if (type != TAG_END && tag.getId() != type) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        type = tag.getId();
        list.add(index, tag);
    }

    @Override public Tag set(int index, Tag tag) {
        if (tag.getId() != type) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        return list.set(index, tag);
    }

    /**
     * The element type is kept after the list empties, so only tags of that type can be added
     * afterwards; Minecraft resets the type to end when the last element is removed.
     */
    @Override public Tag remove(int index) { return list.remove(index); }

    public byte getElementType() { return type; }

    @Override public void m_6434_(DataOutput output) throws IOException {
        output.writeByte(list.isEmpty() ? TAG_END : type);
        output.writeInt(list.size());
        for (Tag tag : list) tag.m_6434_(output);
    }
    @Override public byte getId() { return TAG_LIST; }
    @Override public Tag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : list) copy.add(tag.copy());
        return copy;
    }
}
