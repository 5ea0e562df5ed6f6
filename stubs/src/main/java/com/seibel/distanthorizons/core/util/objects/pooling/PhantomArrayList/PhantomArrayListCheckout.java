// Stand-in for Distant Horizons' pooled-array checkout: a scratch buffer reused while the checkout is held.
package com.seibel.distanthorizons.core.util.objects.pooling.PhantomArrayList;

public final class PhantomArrayListCheckout {
    private byte[] buffer = new byte[0];

    /** A buffer of at least {@code length} bytes; its content is left from earlier use. */
    public byte[] getByteBuffer(int length) {
        if (buffer.length < length) buffer = new byte[length];
        return buffer;
    }
}
