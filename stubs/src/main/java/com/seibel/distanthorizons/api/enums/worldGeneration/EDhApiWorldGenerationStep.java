// Stand-in for Distant Horizons' world generation steps a column of LOD data was built from.
package com.seibel.distanthorizons.api.enums.worldGeneration;

public enum EDhApiWorldGenerationStep {
    EMPTY,
    SURFACE,
    FEATURES,
    LIGHT;

    /** The byte stored per column. */
    public byte value() {
        return (byte) ordinal();
    }
}
