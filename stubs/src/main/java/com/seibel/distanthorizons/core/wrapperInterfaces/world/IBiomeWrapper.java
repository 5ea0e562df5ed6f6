// Stand-in for Distant Horizons' biome wrapper interface.
package com.seibel.distanthorizons.core.wrapperInterfaces.world;

public interface IBiomeWrapper {
}
