// Stand-in for Minecraft's SimpleBitStorage: values of `bits` bits, 64 / bits per word, none straddling words.
package net.minecraft.util;

import java.util.function.IntConsumer;

public class SimpleBitStorage implements BitStorage {
    private final long[] data;
    private final int bits;
    private final long mask;
    private final int size;
    private final int valuesPerLong;

    public SimpleBitStorage(int bits, int size) {
        this(bits, size, (long[]) null);
    }

    public SimpleBitStorage(int bits, int size, int[] values) {
        this(bits, size);
        for (int i = 0; i < size; i++) set(i, values[i]);
    }

    public SimpleBitStorage(int bits, int size, long[] data) {
        if (bits < 1 || bits > 32) throw new IllegalArgumentException("bits " + bits);
        this.bits = bits;
        this.size = size;
        this.mask = (1L << bits) - 1L;
        this.valuesPerLong = 64 / bits;
        int words = (size + valuesPerLong - 1) / valuesPerLong;
        if (data == null) {
            data = new long[words];
        } else if (data.length != words) {
            throw new IllegalArgumentException("Invalid length given for storage, got: " + data.length + " but expected: " + words);
        }
        this.data = data;
    }

    @Override public int getAndSet(int index, int value) {
        int old = m_13514_(index);
        set(index, value);
        return old;
    }

    @Override public void set(int index, int value) {
        // Neither the index nor the value is range-checked. An index past size that still lies
        // inside the last word is accepted, and a value that is too large is masked. Minecraft
        // validates both and throws instead.
        int word = index / valuesPerLong;
        int shift = (index - word * valuesPerLong) * bits;
        data[word] = data[word] & ~(mask << shift) | ((long) value & mask) << shift;
    }

    @Override public int m_13514_(int index) {
        int word = index / valuesPerLong;
        int shift = (index - word * valuesPerLong) * bits;
        return (int) (data[word] >>> shift & mask);
    }

    @Override public long[] m_13513_() { return data; }

    @Override public int m_13521_() { return size; }

    @Override public int m_144604_() { return bits; }

    @Override public void m_13519_(IntConsumer consumer) {
        for (int i = 0; i < size; i++) consumer.accept(m_13514_(i));
    }

    @Override public BitStorage copy() { return new SimpleBitStorage(bits, size, data.clone()); }
}
