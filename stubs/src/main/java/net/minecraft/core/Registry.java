// Stand-in for Minecraft's Registry (values registered under keys, numbered in order of registration).
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Minecraft's Registry is an interface with separate implementing classes; this stub is one
 * concrete class.
 */
public class Registry<T> implements IdMap<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new HashMap<>();
    private final HolderOwner<T> owner = new HolderOwner<>() {};
    private final IdMap<Holder<T>> holders = new IdMap<>() {
        @Override public int getId(Holder<T> holder) { return Registry.this.getId(holder.m_203334_()); }
        @Override public Holder<T> byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id) : null; }
        @Override public int size() { return byId.size(); }
    };

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public synchronized Holder.Reference<T> register(ResourceKey<T> key, T value) {
        if (byLocation.containsKey(key.m_135782_())) throw new IllegalStateException("Duplicate key " + key);
        Holder.Reference<T> holder = new Holder.Reference<>(owner, key, value);
        byId.add(holder);
        byValue.put(value, holder);
        byLocation.put(key.m_135782_(), holder);
        return holder;
    }

    public Holder.Reference<T> register(String name, T value) {
        return register(ResourceKey.create(key, new ResourceLocation(name)), value);
    }

    public synchronized Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) {
        return Optional.ofNullable(byLocation.get(key.m_135782_()));
    }

    public synchronized T get(ResourceLocation location) {
        Holder.Reference<T> holder = byLocation.get(location);
        return holder == null ? null : holder.m_203334_();
    }

    /** The key the value is registered under. */
    public synchronized Optional<ResourceKey<T>> m_7854_(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? Optional.empty() : Optional.of(holder.key());
    }

    /** The location the value is registered under, or null. */
    public ResourceLocation m_7981_(T value) {
        return m_7854_(value).map(ResourceKey::m_135782_).orElse(null);
    }

    /** The holders numbered like their values. */
    public IdMap<Holder<T>> m_206115_() { return holders; }

    public HolderOwner<T> m_255331_() { return owner; }

    /** Saves a holder as its key's location; only bound holders of this registry. */
    public Codec<Holder<T>> holderByNameCodec() {
        return new Codec<>() {
            @Override public <O> DataResult<O> encodeStart(DynamicOps<O> ops, Holder<T> holder) {
                if (!(holder instanceof Holder.Reference<T> reference) || !reference.m_203633_()
                        || !reference.m_203401_(owner)) {
                    return DataResult.error(() -> "Element " + holder + " is not valid in " + Registry.this);
                }
                return DataResult.success(ops.createString(reference.key().m_135782_().toString()));
            }
        };
    }

    @Override public synchronized int getId(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        // The id is found with a linear indexOf over the holders, where Minecraft's registry keeps
        // ids in a map; both give the position in registration order.
        return holder == null ? DEFAULT : byId.indexOf(holder);
    }

    @Override public synchronized T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id).m_203334_() : null;
    }

    @Override public synchronized int size() { return byId.size(); }

    @Override public String toString() { return "Registry[" + key + "]"; }
}
