// Stand-in for Distant Horizons' pooled arrays: only the checkout, a scratch buffer reused while it is held.
package com.seibel.distanthorizons.core.util.objects.pooling;

public final class PhantomArrayList {
    private PhantomArrayList() {}

    public static final class PhantomArrayListCheckout {
        private byte[] buffer = new byte[0];

        /** A buffer of at least {@code length} bytes; its content is left from earlier use. */
        public byte[] getByteBuffer(int length) {
            if (buffer.length < length) buffer = new byte[length];
            return buffer;
        }
    }
}
