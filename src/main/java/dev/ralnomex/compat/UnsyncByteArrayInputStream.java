/*
 * Byte-array input stream whose overridden read, skip, transfer and reset methods work directly on
 * the inherited buf, pos, count and mark fields without taking a lock.
 */
package dev.ralnomex.compat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Objects;

/** A {@link ByteArrayInputStream} whose reads take no lock; it gives the same answers, for use by one thread. */
public final class UnsyncByteArrayInputStream extends ByteArrayInputStream {

    public UnsyncByteArrayInputStream(byte[] buf) {
        super(buf);
    }

    public UnsyncByteArrayInputStream(byte[] buf, int offset, int length) {
        super(buf, offset, length);
    }

    @Override
    public int read() {
        // Masking with 0xFF maps a stored byte to 0..255, so a byte of -1 is not taken for end of
        // stream.
        return pos < count ? buf[pos++] & 0xFF : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        // Invalid off or len throws before the end check.
        Objects.checkFromIndexSize(off, len, b.length);
        if (pos >= count) return -1;
        // Example: count 10, pos 7, len 5 gives n = 3; a len of 0 gives 0 and returns 0.
        int n = Math.min(len, count - pos);
        if (n <= 0) return 0;
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    @Override
    public byte[] readAllBytes() {
        // The remaining bytes are copied and pos moves to count, so later reads return -1.
        byte[] result = Arrays.copyOfRange(buf, pos, count);
        pos = count;
        return result;
    }

    @Override
    public long transferTo(OutputStream out) throws IOException {
        // The whole remainder is written in one call.
        int n = count - pos;
        out.write(buf, pos, n);
        pos = count;
        return n;
    }

    @Override
    public long skip(long n) {
        // Negative n skips nothing; n = 100 with 4 bytes left skips 4.
        long k = Math.max(0, Math.min(n, count - pos));
        pos += (int) k;
        return k;
    }

    @Override
    public int available() {
        return count - pos;
    }

    @Override
    public void reset() {
        // The superclass constructor sets mark to the start offset, so reset without an earlier
        // mark returns there.
        pos = mark;
    }
}
