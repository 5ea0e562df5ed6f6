// Stand-in for Distant Horizons' id mapping: (biome, block state) pairs numbered in the order they were first added.
package com.seibel.distanthorizons.core.dataObjects.fullData;

import com.seibel.distanthorizons.core.dataObjects.BlockBiomeWrapperPair;
import com.seibel.distanthorizons.core.wrapperInterfaces.block.IBlockStateWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IBiomeWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FullDataPointIdMap {
    private long pos;
    private final List<BlockBiomeWrapperPair> entries = new ArrayList<>();
    private final Map<BlockBiomeWrapperPair, Integer> ids = new HashMap<>();

    public FullDataPointIdMap(long pos) {
        this.pos = pos;
    }

    public synchronized int size() {
        return entries.size();
    }

    /** Empties the mapping and binds it to {@code pos}. */
    public synchronized void clear(long pos) {
        this.pos = pos;
        entries.clear();
        ids.clear();
    }

    public int addIfNotPresentAndGetId(IBiomeWrapper biome, IBlockStateWrapper blockState) {
        return addIfNotPresentAndGetId(new BlockBiomeWrapperPair(biome, blockState));
    }

    public synchronized int addIfNotPresentAndGetId(BlockBiomeWrapperPair pair) {
        Integer id = ids.get(pair);
        if (id != null) return id;
        entries.add(pair);
        ids.put(pair, entries.size() - 1);
        return entries.size() - 1;
    }

    /** Adds the other mapping's entries in its id order. */
    public synchronized void addAll(FullDataPointIdMap other) {
        for (int id = 0; id < other.size(); id++) addIfNotPresentAndGetId(other.getEntry(id));
    }

    public synchronized BlockBiomeWrapperPair getEntry(int id) {
        return entries.get(id);
    }

    public IBiomeWrapper getBiomeWrapper(int id) {
        return getEntry(id).biome();
    }

    public IBlockStateWrapper getBlockStateWrapper(int id) {
        return getEntry(id).blockState();
    }
}
