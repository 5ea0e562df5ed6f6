// Stand-in for Minecraft's Holder (a value, possibly registered under a key).
package net.minecraft.core;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T m_203334_();

    /** Whether the key satisfies the test; called by its readable name so that redirects find it. */
    boolean is(Predicate<ResourceKey<T>> test);

    default boolean m_203425_(Predicate<ResourceKey<T>> test) { return is(test); }

    default boolean m_203565_(ResourceKey<T> key) { return m_203543_().map(key::equals).orElse(false); }

    Optional<ResourceKey<T>> m_203543_();

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    /** An unregistered value. */
    record Direct<T>(T value) implements Holder<T> {
        @Override public T m_203334_() { return value; }
        @Override public boolean is(Predicate<ResourceKey<T>> test) { return false; }
        @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.empty(); }
    }

    /** A value registered under a key in one registry. */
    class Reference<T> implements Holder<T> {
        private final HolderOwner<T> owner;
        private final ResourceKey<T> key;
        private T value;

        public Reference(HolderOwner<T> owner, ResourceKey<T> key, T value) {
            this.owner = owner;
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() { return key; }

        @Override public T m_203334_() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "'");
            return value;
        }

        @Override public boolean is(Predicate<ResourceKey<T>> test) { return test.test(key); }

        @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.ofNullable(key); }

        /** Bound: it has both its key and its value. */
        public boolean m_203633_() { return key != null && value != null; }

        public boolean m_203401_(HolderOwner<T> other) { return owner.canSerializeIn(other); }

        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
