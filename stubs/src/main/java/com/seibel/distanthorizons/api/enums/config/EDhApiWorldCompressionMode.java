// Stand-in for Distant Horizons' world compression mode setting.
package com.seibel.distanthorizons.api.enums.config;

public enum EDhApiWorldCompressionMode {
    MERGE_SAME_BLOCKS,
    VISUALLY_EQUAL
}
