package dev.ralnomex.compat;

/**
 * What a Distant Horizons data source carries for the occlusion culler: whether it is inside
 * {@code updateFromDataSource}, and the translucency per mapping id decided during that call (null until then).
 */
public interface DhCullTable {
    boolean ralnomex$merging();

    boolean[] ralnomex$translucent();

    void ralnomex$setTranslucent(boolean[] translucent);
}
