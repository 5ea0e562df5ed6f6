/*
 * Wraps updateFromDataSource so that, for the length of each call, the data source reports itself
 * as merging and starts with no translucency table. The DhCullTable methods let other code read
 * that flag and store or read the table on the same object.
 */
package dev.ralnomex.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;

import dev.ralnomex.compat.DhCullTable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;

/**
 * Marks the scope of {@code updateFromDataSource} on a data source and holds a
 * translucency table that lives only for that call.
 */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2", remap = false)
public abstract class MixinDhCullScope implements DhCullTable {

    @Unique
    private boolean ralnomex$merging;

    @Unique
    private boolean[] ralnomex$translucent;

    @WrapMethod(method = "updateFromDataSource")
    private boolean ralnomex$cullScope(final FullDataSourceV2 input, final Operation<Boolean> original) {
        // Nested calls restore the outer flag on the way out.
        final boolean outer = ralnomex$merging;
        ralnomex$merging = true;
        // Cleared on entry so that a table set before this call is never seen inside it.
        ralnomex$translucent = null;
        try {
            return original.call(input);
        } finally {
            // The finally block restores the flag and drops the table even when the original
            // throws; a nested call also clears the table, so the outer call sees null after the
            // nested call returns.
            ralnomex$merging = outer;
            ralnomex$translucent = null;
        }
    }

    @Override
    public boolean ralnomex$merging() {
        return ralnomex$merging;
    }

    @Override
    public boolean[] ralnomex$translucent() {
        return ralnomex$translucent;
    }

    @Override
    public void ralnomex$setTranslucent(final boolean[] translucent) {
        ralnomex$translucent = translucent;
    }
}
