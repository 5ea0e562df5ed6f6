// Stand-in for Distant Horizons' block state wrapper interface.
package com.seibel.distanthorizons.core.wrapperInterfaces.block;

public interface IBlockStateWrapper {
    boolean isAir();

    boolean isSolid();

    boolean isLiquid();

    /** 0 (lets all light through) to 16 (fully opaque). */
    int getOpacity();
}
