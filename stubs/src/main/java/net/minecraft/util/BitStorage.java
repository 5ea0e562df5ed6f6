// Stand-in for Minecraft's BitStorage (a fixed number of small unsigned values packed into longs).
package net.minecraft.util;

import java.util.function.IntConsumer;

public interface BitStorage {
    int getAndSet(int index, int value);

    void set(int index, int value);

    /** get. */
    int m_13514_(int index);

    /** getRaw: the packed words. */
    long[] m_13513_();

    /** getSize. */
    int m_13521_();

    /** getBits. */
    int m_144604_();

    /** getAll: every value in index order. */
    void m_13519_(IntConsumer consumer);

    BitStorage copy();
}
