// Stand-in for Distant Horizons' mutable block position wrapper interface.
package com.seibel.distanthorizons.core.wrapperInterfaces.misc;

public interface IMutableBlockPosWrapper {
}
