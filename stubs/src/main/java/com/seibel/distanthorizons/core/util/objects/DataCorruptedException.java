// Stand-in for Distant Horizons' exception for LOD data that does not hold together.
package com.seibel.distanthorizons.core.util.objects;

public class DataCorruptedException extends Exception {
    public DataCorruptedException(String message) {
        super(message);
    }
}
