// Stand-in for DataFixerUpper's DynamicOps (how values of one format are built).
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createString(String value);

    T createInt(int value);

    T createLongList(LongStream values);

    T createList(Stream<T> values);

    /** A map with the entries in the given map's order (keys made by {@link #createString}). */
    T createMap(Map<T, T> entries);
}
