// Stand-in for Distant Horizons' level wrapper interface.
package com.seibel.distanthorizons.core.wrapperInterfaces.world;

public interface ILevelWrapper {
}
