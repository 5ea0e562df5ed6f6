// Stand-in for Distant Horizons' compression mode of stored LOD data.
package com.seibel.distanthorizons.api.enums.config;

public enum EDhApiDataCompressionMode {
    UNCOMPRESSED,
    DEFLATE
}
