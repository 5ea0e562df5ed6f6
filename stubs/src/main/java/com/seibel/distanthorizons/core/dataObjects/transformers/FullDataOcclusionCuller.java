// Stand-in for Distant Horizons' occlusion culler: a data point hidden on all six sides is merged into the point below it.
package com.seibel.distanthorizons.core.dataObjects.transformers;

import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.util.FullDataPointUtil;

import it.unimi.dsi.fastutil.longs.LongArrayList;

public final class FullDataOcclusionCuller {
    private FullDataOcclusionCuller() {}

    /** Culls the column at (x, z) of the source; its top and bottom points always stay. */
    public static void cullHiddenDatapointsInColumn(FullDataSourceV2 source, int x, int z) {
        LongArrayList column = source.getColumnAtRelPos(x, z);
        for (int i = column.size() - 2; i >= 1; i--) {
            if (!checkOcclusion(source, x, z, column, i)) continue;
            long hidden = column.getLong(i);
            long below = column.getLong(i + 1);
            column.set(i + 1, FullDataPointUtil.encode(FullDataPointUtil.getId(below),
                FullDataPointUtil.getHeight(below) + FullDataPointUtil.getHeight(hidden), FullDataPointUtil.getBottomY(below),
                FullDataPointUtil.getBlockLight(below), FullDataPointUtil.getSkyLight(below)));
            column.removeLong(i);
        }
    }

    /**
     * Whether point {@code i} of the column is hidden: it and the points above and below are opaque, and each of the
     * four neighbouring columns (inside the source) has one opaque point covering its whole height.
     */
    private static boolean checkOcclusion(FullDataSourceV2 source, int x, int z, LongArrayList column, int i) {
        long point = column.getLong(i);
        if (isTranslucent(source, point) || isTranslucent(source, column.getLong(i - 1))
            || isTranslucent(source, column.getLong(i + 1))) return false;
        int bottom = FullDataPointUtil.getBottomY(point);
        int top = bottom + FullDataPointUtil.getHeight(point);
        int[][] sides = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] side : sides) {
            int nx = x + side[0];
            int nz = z + side[1];
            if (nx < 0 || nz < 0 || nx >= FullDataSourceV2.WIDTH || nz >= FullDataSourceV2.WIDTH) return false;
            boolean covered = false;
            for (long other : source.getColumnAtRelPos(nx, nz)) {
                int otherBottom = FullDataPointUtil.getBottomY(other);
                if (otherBottom <= bottom && otherBottom + FullDataPointUtil.getHeight(other) >= top
                    && !isTranslucent(source, other)) {
                    covered = true;
                    break;
                }
            }
            if (!covered) return false;
        }
        return true;
    }

    private static boolean isTranslucent(FullDataSourceV2 source, long point) {
        return source.mapping.getBlockStateWrapper(FullDataPointUtil.getId(point)).getOpacity() < 16;
    }
}
