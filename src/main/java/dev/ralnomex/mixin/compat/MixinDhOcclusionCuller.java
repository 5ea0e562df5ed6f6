package dev.ralnomex.mixin.compat;

import com.seibel.distanthorizons.core.dataObjects.fullData.FullDataPointIdMap;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.util.FullDataPointUtil;

import dev.ralnomex.compat.DhCullTable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * <b>Distant Horizons + RalnoMex</b> — memoizes the per-point translucency probe in DH&apos;s
 * {@code FullDataOcclusionCuller}. For sources that carry a {@link DhCullTable} and are merging, the
 * opacity &lt; 16 predicate is decided once per mapping id and stored on the source; other sources and
 * ids outside the table use DH&apos;s own computation.
 */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.core.dataObjects.transformers.FullDataOcclusionCuller", remap = false)
public abstract class MixinDhOcclusionCuller {

    /**
     * @reason memoized translucency probe
     */
    @Overwrite
    private static boolean isTranslucent(FullDataSourceV2 source, long point) {
        int id = FullDataPointUtil.getId(point);
        // Memoized only while the source reports merging; otherwise every call reads the opacity
        // directly.
        if (source instanceof DhCullTable table && table.ralnomex$merging()) {
            boolean[] translucent = table.ralnomex$translucent();
            if (translucent == null) {
                // Identical predicate (opacity < 16, as DH), decided once per mapping id for this source; the
                // race is benign (concurrent derivations store equal arrays).
                FullDataPointIdMap mapping = source.mapping;
                // Sized from the mapping when first derived; ids added later fall through to the
                // direct computation below.
                translucent = new boolean[mapping.size()];
                for (int i = 0; i < translucent.length; i++) {
                    translucent[i] = mapping.getBlockStateWrapper(i).getOpacity() < 16;
                }
                table.ralnomex$setTranslucent(translucent);
            }
            if (id >= 0 && id < translucent.length) {
                return translucent[id];
            }
            // Id outside the table: fall through to DH's own computation.
        }

        int opacity = source.mapping.getBlockStateWrapper(id).getOpacity();
        return opacity < 16;
    }
}
