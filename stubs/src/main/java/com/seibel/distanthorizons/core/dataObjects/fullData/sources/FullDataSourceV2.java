// Stand-in for Distant Horizons' FullDataSourceV2: the 64x64 columns of one LOD section (data points top down) and their id mapping.
package com.seibel.distanthorizons.core.dataObjects.fullData.sources;

import com.seibel.distanthorizons.api.enums.config.EDhApiWorldCompressionMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;
import com.seibel.distanthorizons.core.dataObjects.fullData.FullDataPointIdMap;
import com.seibel.distanthorizons.core.dataObjects.transformers.FullDataOcclusionCuller;
import com.seibel.distanthorizons.core.util.FullDataPointUtil;
import com.seibel.distanthorizons.core.util.objects.DataCorruptedException;

import it.unimi.dsi.fastutil.bytes.ByteArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

public class FullDataSourceV2 implements AutoCloseable {
    public static final int WIDTH = 64;

    private static final ThreadLocal<FullDataPointIdMap> DATA_MAP_FOR_REMAPPING_REF =
        ThreadLocal.withInitial(() -> new FullDataPointIdMap(0));

    private final long pos;
    public final FullDataPointIdMap mapping;
    public final LongArrayList[] dataPoints = new LongArrayList[WIDTH * WIDTH];
    /** Per column, the {@link EDhApiWorldGenerationStep} it was built from. */
    public final ByteArrayList columnGenerationSteps = new ByteArrayList(new byte[WIDTH * WIDTH]);
    /** Per column, the {@link EDhApiWorldCompressionMode} ordinal it was built with. */
    public final ByteArrayList columnWorldCompressionMode = new ByteArrayList(new byte[WIDTH * WIDTH]);
    public boolean isEmpty;
    public Boolean applyToParent;

    private FullDataSourceV2(long pos) {
        this.pos = pos;
        this.mapping = new FullDataPointIdMap(pos);
        for (int i = 0; i < dataPoints.length; i++) dataPoints[i] = new LongArrayList();
    }

    public static FullDataSourceV2 createEmpty(long pos) {
        FullDataSourceV2 source = new FullDataSourceV2(pos);
        source.isEmpty = true;
        return source;
    }

    public long getPos() {
        return pos;
    }

    public static int relativePosToIndex(int x, int z) {
        return x * WIDTH + z;
    }

    public LongArrayList getColumnAtRelPos(int x, int z) {
        return dataPoints[relativePosToIndex(x, z)];
    }

    /** Stores one built column; every id in it must be in the mapping. */
    public void setSingleColumn(LongArrayList column, int x, int z, EDhApiWorldGenerationStep step,
                                EDhApiWorldCompressionMode mode) throws DataCorruptedException {
        for (int i = 0; i < column.size(); i++) {
            int id = FullDataPointUtil.getId(column.getLong(i));
            if (id < 0 || id >= mapping.size()) {
                throw new DataCorruptedException("id " + id + " not in the mapping of size " + mapping.size());
            }
        }
        int index = relativePosToIndex(x, z);
        dataPoints[index] = column;
        columnGenerationSteps.set(index, step.value());
        columnWorldCompressionMode.set(index, (byte) mode.ordinal());
    }

    /**
     * Copies every non-empty column of {@code input} into this source (ids moved into this mapping), culls each
     * copied column, then drops the ids no column uses any more. Answers whether any column was copied.
     */
    public boolean updateFromDataSource(FullDataSourceV2 input) {
        boolean changed = false;
        for (int x = 0; x < WIDTH; x++) {
            for (int z = 0; z < WIDTH; z++) {
                int index = relativePosToIndex(x, z);
                LongArrayList column = input.dataPoints[index];
                if (column.isEmpty()) continue;
                LongArrayList copy = new LongArrayList(column.size());
                for (int i = 0; i < column.size(); i++) {
                    long point = column.getLong(i);
                    int id = mapping.addIfNotPresentAndGetId(input.mapping.getEntry(FullDataPointUtil.getId(point)));
                    copy.add(FullDataPointUtil.setId(point, id));
                }
                dataPoints[index] = copy;
                columnGenerationSteps.set(index, input.columnGenerationSteps.getByte(index));
                columnWorldCompressionMode.set(index, input.columnWorldCompressionMode.getByte(index));
                FullDataOcclusionCuller.cullHiddenDatapointsInColumn(this, x, z);
                changed = true;
            }
        }
        if (changed) {
            isEmpty = false;
            removeUnusedIdsAndRemap();
        }
        return changed;
    }

    /** Rebuilds the mapping from the ids the columns use, in the order they are met, and renumbers the points. */
    private void removeUnusedIdsAndRemap() {
        FullDataPointIdMap newMap = DATA_MAP_FOR_REMAPPING_REF.get();
        newMap.clear(pos);
        for (LongArrayList column : dataPoints) {
            for (int i = 0; i < column.size(); i++) {
                long point = column.getLong(i);
                int id = newMap.addIfNotPresentAndGetId(mapping.getEntry(FullDataPointUtil.getId(point)));
                column.set(i, FullDataPointUtil.setId(point, id));
            }
        }
        mapping.clear(pos);
        mapping.addAll(newMap);
    }

    /** Releases the data. */
    @Override
    public void close() {
        for (LongArrayList column : dataPoints) column.clear();
        mapping.clear(pos);
    }
}
