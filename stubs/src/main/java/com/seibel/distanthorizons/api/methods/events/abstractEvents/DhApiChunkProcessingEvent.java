// Stand-in for Distant Horizons' chunk processing API event: handlers may override the block or biome of each new run.
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.core.wrapperInterfaces.block.IBlockStateWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IBiomeWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import java.util.function.Consumer;

public abstract class DhApiChunkProcessingEvent implements Consumer<DhApiChunkProcessingEvent.EventParam> {

    /** The position and values being processed; reused for every run of a chunk. */
    public static final class EventParam {
        public final ILevelWrapper levelWrapper;
        public final int chunkX;
        public final int chunkZ;
        public int relX;
        public int y;
        public int relZ;
        public IBlockStateWrapper blockState;
        public IBiomeWrapper biome;
        private IBlockStateWrapper blockOverride;
        private IBiomeWrapper biomeOverride;

        public EventParam(ILevelWrapper levelWrapper, int chunkX, int chunkZ) {
            this.levelWrapper = levelWrapper;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
        }

        /** Moves to the next position; the overrides of the previous one are dropped. */
        public void updateForPosition(int relX, int y, int relZ, IBlockStateWrapper blockState, IBiomeWrapper biome) {
            this.relX = relX;
            this.y = y;
            this.relZ = relZ;
            this.blockState = blockState;
            this.biome = biome;
            this.blockOverride = null;
            this.biomeOverride = null;
        }

        public IBlockStateWrapper getBlockOverride() {
            return blockOverride;
        }

        public void setBlockOverride(IBlockStateWrapper blockOverride) {
            this.blockOverride = blockOverride;
        }

        public IBiomeWrapper getBiomeOverride() {
            return biomeOverride;
        }

        public void setBiomeOverride(IBiomeWrapper biomeOverride) {
            this.biomeOverride = biomeOverride;
        }
    }
}
