// Stand-in for Minecraft's IdMapper (an IdMap filled in order of addition).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class IdMapper<T> implements IdMap<T> {
    private final List<T> byId = new ArrayList<>();
    private final Map<T, Integer> ids = new IdentityHashMap<>();

    public synchronized void add(T value) {
        ids.put(value, byId.size());
        byId.add(value);
    }

    @Override public synchronized int getId(T value) {
        Integer id = ids.get(value);
        return id == null ? DEFAULT : id;
    }

    @Override public synchronized T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : null;
    }

    @Override public synchronized int size() { return byId.size(); }
}
