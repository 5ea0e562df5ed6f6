package dev.ralnomex.worldgen;

import dev.ralnomex.com.ishland.c2me.opts.dfc.common.ast.EvalType;
import dev.ralnomex.com.ishland.c2me.opts.dfc.common.ducks.IFastCacheLike;
import dev.ralnomex.com.ishland.c2me.opts.dfc.common.gen.CompiledDensityFunction;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

import org.slf4j.LoggerFactory;

/**
 * Keeps each height-independent density marker's value per (x,z) column, so evaluations at other
 * y values of the same column re-read the cached value instead of recomputing the marker.
 *
 * <p>Which markers are height-independent is decided by {@link ClimateColumns.Walk}; all other
 * markers pass through unchanged.
 */
public final class ColumnMemoDensity {

    private ColumnMemoDensity() {}

    /**
     * Memo fields are plain mutable state with no locking, so each thread gets its own rewritten
     * tree instead of sharing one.
     */
    private static final ThreadLocal<PerThread> COPIES = ThreadLocal.withInitial(PerThread::new);
    private static final AtomicBoolean LOGGED = new AtomicBoolean();

    /**
     * This thread's memoised copy of {@code density}, rebuilt whenever the caller hands a different
     * root instance (compared by identity). Each thread carries its own independent caches.
     */
    public static DensityFunction forThisThread(DensityFunction density) {
        PerThread slot = COPIES.get();
        // Only the last root is remembered, so alternating between two roots rebuilds the copy on
        // every switch.
        if (slot.source != density) {
            slot.copy = build(density);
            slot.source = density;
        }
        return slot.copy;
    }

    private static DensityFunction build(DensityFunction density) {
        // Only trees on the c2me compiled path are rewritten; anything else is returned as is.
        if (!(density instanceof CompiledDensityFunction)) {
            return density;
        }
        ClimateColumns.Walk walk = new ClimateColumns.Walk();
        int[] counts = new int[2]; // [0] memoised height-independent markers, [1] markers left alone

        DensityFunction copy = density.m_207456_(new DensityFunction.Visitor() {
            @Override
            public DensityFunction m_214017_(DensityFunction df) {
                if (df instanceof DensityFunctions.Marker marker) {
                    if (walk.yIndependent(marker.m_207056_())) {
                        counts[0]++;
                        // The memo wraps the marker's inner function, so the marker node itself is
                        // replaced, not nested.
                        return new Memo(marker.m_207056_());
                    }
                    counts[1]++;
                }
                return df;
            }
        });

        // Logs only for the first compiled tree built; later builds, even of other trees, stay
        // silent.
        if (LOGGED.compareAndSet(false, true)) {
            LoggerFactory.getLogger("RalnoMex-Worldgen").info(
                "[RalnoMex] column memo: {} of {} density markers are height-independent and kept per column",
                counts[0], counts[0] + counts[1]);
        }
        // Without any memoised marker the rewritten tree brings nothing, so keep the original.
        return counts[0] == 0 ? density : copy;
    }

    private static final class PerThread {
        DensityFunction source;
        DensityFunction copy;
    }

    /**
     * Pass-through wrapper that memoises the wrapped marker's last cached value against (x,z) and the
     * evaluation type; {@code y} is ignored because only height-independent markers are wrapped.
     */
    private static final class Memo implements IFastCacheLike {
        private final DensityFunction wrapped;
        /**
         * Stays false until the first store, so the default x=0, z=0 cannot produce a hit before
         * anything was cached.
         */
        private boolean valid;
        private int x;
        private int z;
        private EvalType type;
        private double value;

        Memo(DensityFunction wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public double c2me$getCached(int x, int y, int z, EvalType type) {
            // On a miss a specific NaN bit pattern is returned as the cache-miss sentinel.
            return this.valid && this.x == x && this.z == z && this.type == type
                ? this.value : Double.longBitsToDouble(9222769054270909007L);
        }

        @Override
        public boolean c2me$getCached(double[] res, int[] x, int[] y, int[] z, EvalType type) {
            // Batched lookups are never served from the memo.
            return false;
        }

        @Override
        public void c2me$cache(int x, int y, int z, EvalType type, double value) {
            // Holds a single entry: storing another column overwrites the previous one, and y is
            // discarded.
            this.x = x;
            this.z = z;
            this.type = type;
            this.value = value;
            this.valid = true;
        }

        @Override
        public void c2me$cache(double[] res, int[] x, int[] y, int[] z, EvalType type) {
            // Batched results are not cached.
        }

        @Override
        public DensityFunction c2me$getDelegate() {
            return this.wrapped;
        }

        @Override
        public DensityFunction c2me$withDelegate(DensityFunction delegate) {
            // A new wrapper starts empty, so no value cached for the old delegate is served for
            // the new one.
            return new Memo(delegate);
        }

        // Direct evaluation passes straight through to the wrapped marker.
        @Override public double m_207386_(DensityFunction.FunctionContext context) { return this.wrapped.m_207386_(context); }
        @Override public void m_207362_(double[] array, DensityFunction.ContextProvider provider) { this.wrapped.m_207362_(array, provider); }

        @Override
        public DensityFunction m_207456_(DensityFunction.Visitor visitor) {
            // The visitor sees a fresh, empty Memo around the rewritten inner function, and this
            // instance's cached value is not carried over.
            return visitor.m_214017_(new Memo(this.wrapped.m_207456_(visitor)));
        }

        @Override public double m_207402_() { return this.wrapped.m_207402_(); }
        @Override public double m_207401_() { return this.wrapped.m_207401_(); }
        @Override public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() { return this.wrapped.m_214023_(); }
    }

}
