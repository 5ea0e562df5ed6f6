// Stand-in for DataFixerUpper's Codec (here only the encoding side the code uses).
package com.mojang.serialization;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);
}
