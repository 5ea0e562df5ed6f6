// Stand-in for Distant Horizons' data input stream over a stored blob: an int payload length, then the payload, plain or deflated.
package com.seibel.distanthorizons.core.util.objects.dataStreams;

import com.seibel.distanthorizons.api.enums.config.EDhApiDataCompressionMode;
import com.seibel.distanthorizons.core.util.objects.pooling.PhantomArrayList.PhantomArrayListCheckout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class DhDataInputStream extends DataInputStream {
    private final InputStream source;

    private DhDataInputStream(InputStream source) {
        super(source);
        this.source = source;
    }

    public static DhDataInputStream create(byte[] bytes, EDhApiDataCompressionMode compressionMode,
                                           PhantomArrayListCheckout checkout) throws IOException {
        int length = new DataInputStream(new ByteArrayInputStream(bytes)).readInt();
        if (compressionMode != EDhApiDataCompressionMode.UNCOMPRESSED) {
            Inflater inflater = new Inflater();
            inflater.setInput(bytes, Integer.BYTES, length);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = checkout.getByteBuffer(4096);
            try {
                while (!inflater.finished()) {
                    int n = inflater.inflate(buffer);
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) throw new EOFException("truncated payload");
                    out.write(buffer, 0, n);
                }
            } catch (DataFormatException e) {
                throw new IOException(e);
            } finally {
                inflater.end();
            }
            return new DhDataInputStream(new ByteArrayInputStream(out.toByteArray()));
        }
        return new DhDataInputStream(new ByteArrayInputStream(bytes, Integer.BYTES, length));
    }

    /** The stream the data is read from. */
    public InputStream getSource() {
        return source;
    }
}
