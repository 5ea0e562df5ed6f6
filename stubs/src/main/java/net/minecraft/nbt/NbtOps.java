// Stand-in for Minecraft's NbtOps (DynamicOps building NBT tags).
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

import java.util.Map;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public final class NbtOps implements DynamicOps<Tag> {
    /** INSTANCE. */
    public static final NbtOps f_128958_ = new NbtOps();

    private NbtOps() {}

    /**
     * Gives an empty compound, where Minecraft's NbtOps gives the end tag.
     */
    @Override public Tag empty() { return new CompoundTag(); }

    @Override public Tag createString(String value) { return StringTag.m_129297_(value); }

    @Override public Tag createInt(int value) { return IntTag.valueOf(value); }

    @Override public Tag createLongList(LongStream values) { return new LongArrayTag(values.toArray()); }

    @Override public Tag createList(Stream<Tag> values) {
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }

    @Override public Tag createMap(Map<Tag, Tag> entries) {
        CompoundTag tag = new CompoundTag();
        entries.forEach((key, value) -> tag.m_128365_(((StringTag) key).getAsString(), value));
        return tag;
    }
}
