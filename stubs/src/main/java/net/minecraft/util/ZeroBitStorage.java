// Stand-in for Minecraft's ZeroBitStorage: a storage whose every value is 0.
package net.minecraft.util;

import java.util.function.IntConsumer;

public class ZeroBitStorage implements BitStorage {
    private static final long[] RAW = new long[0];
    private final int size;

    public ZeroBitStorage(int size) {
        this.size = size;
    }

    @Override public int getAndSet(int index, int value) { return 0; }
    /**
     * Ignores the index and the value, where Minecraft checks the index range and that the value
     * is 0.
     */
    @Override public void set(int index, int value) {}
    @Override public int m_13514_(int index) { return 0; }
    @Override public long[] m_13513_() { return RAW; }
    @Override public int m_13521_() { return size; }
    @Override public int m_144604_() { return 0; }
    @Override public void m_13519_(IntConsumer consumer) {
        for (int i = 0; i < size; i++) consumer.accept(0);
    }
    @Override public BitStorage copy() { return this; }
}
