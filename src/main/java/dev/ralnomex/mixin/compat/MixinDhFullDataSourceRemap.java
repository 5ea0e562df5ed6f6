/*
 * Compacts a full data source's id mapping so it holds only the biome/block-state pairs its data
 * points still use. A first pass over all 64×64 columns adds each referenced pair to a per-thread
 * scratch map and records the old-to-new id in an array. The source's own mapping is then cleared
 * and refilled from the scratch map. A second pass rewrites each data point's id through the
 * array.
 */
package dev.ralnomex.mixin.compat;

import com.seibel.distanthorizons.core.dataObjects.fullData.FullDataPointIdMap;
import com.seibel.distanthorizons.core.util.FullDataPointUtil;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Replaces {@code FullDataSourceV2.removeUnusedIdsAndRemap}.
 *
 * <p>Collects the ids still used by the 64×64 data columns into a fresh map and
 * remaps every data point through a plain {@code int[]} lookup table indexed by
 * the old id.
 */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2", remap = false)
public abstract class MixinDhFullDataSourceRemap {
    @Shadow
    @Final
    private static ThreadLocal<FullDataPointIdMap> DATA_MAP_FOR_REMAPPING_REF;
    @Shadow
    @Final
    private long pos;
    @Shadow
    @Final
    public FullDataPointIdMap mapping;
    @Shadow
    @Final
    public LongArrayList[] dataPoints;
    @Shadow
    public static int relativePosToIndex(int x, int z) {
        throw new AssertionError();
    }

    /**
     * @reason Array-based replacement for {@code removeUnusedIdsAndRemap} (see class javadoc).
     */
    @Overwrite
    private void removeUnusedIdsAndRemap() {
        // The scratch map is shared per thread and reused, so it is cleared for this position
        // before use.
        FullDataPointIdMap newMap = DATA_MAP_FOR_REMAPPING_REF.get();
        newMap.clear(this.pos);

        // The size is read before the mapping is cleared, because it bounds the old ids used as
        // array indexes.
        int knownIds = this.mapping.size();
        // old id -> new id + 1; 0 = unseen
        int[] newIdByOldId = new int[knownIds];
        for (int x = 0; x < 64; x++) {
            for (int z = 0; z < 64; z++) {
                LongArrayList dataColumn = this.dataPoints[this.relativePosToIndex(x, z)];
                for (int i = 0; i < dataColumn.size(); i++) {
                    long dataPoint = dataColumn.getLong(i);
                    int oldId = FullDataPointUtil.getId(dataPoint);
                    // A slot of 0 means the old id is not yet seen, so each old id is added to the
                    // new map at most once.
                    if (oldId < 0 || oldId >= knownIds || newIdByOldId[oldId] == 0) {
                        int newId = newMap.addIfNotPresentAndGetId(
                            this.mapping.getBiomeWrapper(oldId), this.mapping.getBlockStateWrapper(oldId));
                        // The new id is stored plus one so that new id 0 is not confused with
                        // unseen. For example, the first id met gets 0 from the new map, stored as
                        // 1.
                        newIdByOldId[oldId] = newId + 1;
                    }
                }
            }
        }

        // replace the mapping with the compacted one
        this.mapping.clear(this.pos);
        // This must follow the first pass, which still reads the old pairs from this mapping.
        this.mapping.addAll(newMap);

        for (int x = 0; x < 64; x++) {
            for (int z = 0; z < 64; z++) {
                LongArrayList dataColumn = this.dataPoints[this.relativePosToIndex(x, z)];
                for (int i = 0; i < dataColumn.size(); i++) {
                    long oldDataPoint = dataColumn.getLong(i);
                    int oldId = FullDataPointUtil.getId(oldDataPoint);
                    // Every id read here was recorded in the first pass. Subtracting one undoes
                    // the offset, so a stored 1 becomes new id 0.
                    dataColumn.set(i, FullDataPointUtil.setId(oldDataPoint, newIdByOldId[oldId] - 1));
                }
            }
        }
    }
}
