// Stand-in for Minecraft's IdMap (values numbered by id).
package net.minecraft.core;

public interface IdMap<T> {
    int DEFAULT = -1;

    /** The value's id, or {@link #DEFAULT} when it has none. */
    int getId(T value);

    /** The value with this id, or null. */
    T byId(int id);

    int size();
}
