// Stand-in for Minecraft's DensityFunctions: plain deterministic density function nodes, markers among them.
package net.minecraft.world.level.levelgen;

public final class DensityFunctions {
    private DensityFunctions() {}

    public record Constant(double value) implements DensityFunction {
        @Override public double m_207386_(FunctionContext context) { return this.value; }
    }

    /** fromValue at fromY to toValue at toY, linear between and clamped outside. */
    public record YClampedGradient(int fromY, int toY, double fromValue, double toValue) implements DensityFunction {
        @Override
        public double m_207386_(FunctionContext context) {
            double t = Math.min(1.0, Math.max(0.0, (context.blockY() - this.fromY) / (double) (this.toY - this.fromY)));
            return this.fromValue + t * (this.toValue - this.fromValue);
        }
    }

    /** Seeded value noise in [-1, 1] at (x * xzScale, y * yScale, z * xzScale); yScale 0 ignores the height. */
    public record Noise(long seed, double xzScale, double yScale) implements DensityFunction {
        @Override
        public double m_207386_(FunctionContext context) {
            // Minecraft's Noise samples a registered normal noise at these scaled coordinates;
            // this stub blends hashed lattice values from its seed instead, so its numbers differ
            // from the game's.
            double x = context.blockX() * this.xzScale, y = context.blockY() * this.yScale, z = context.blockZ() * this.xzScale;
            int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), z0 = (int) Math.floor(z);
            double fx = smooth(x - x0), fy = smooth(y - y0), fz = smooth(z - z0);
            double v = 0.0;
            for (int c = 0; c < 8; c++) {
                int dx = c & 1, dy = c >> 1 & 1, dz = c >> 2;
                v += (dx == 0 ? 1 - fx : fx) * (dy == 0 ? 1 - fy : fy) * (dz == 0 ? 1 - fz : fz)
                    * this.lattice(x0 + dx, y0 + dy, z0 + dz);
            }
            return v;
        }

        private static double smooth(double t) {
            return t * t * (3 - 2 * t);
        }

        private double lattice(int x, int y, int z) {
            long h = this.seed ^ x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L;
            h = (h ^ h >>> 31) * 0xBF58476D1CE4E5B9L;
            h = (h ^ h >>> 29) * 0x94D049BB133111EBL;
            return ((h ^ h >>> 32) >>> 11) * 0x1.0p-52 - 1.0;
        }
    }

    public record Ap2(Ap2.Type type, DensityFunction argument1, DensityFunction argument2) implements DensityFunction {
        public enum Type { ADD, MUL, MIN, MAX }

        @Override
        public double m_207386_(FunctionContext context) {
            // Both arguments are always computed here; Minecraft's Ap2 skips the second argument
            // when the first already settles the result, such as a zero factor for MUL.
            double a = this.argument1.m_207386_(context), b = this.argument2.m_207386_(context);
            return switch (this.type) {
                case ADD -> a + b;
                case MUL -> a * b;
                case MIN -> Math.min(a, b);
                case MAX -> Math.max(a, b);
            };
        }
    }

    public record Mapped(Mapped.Type type, DensityFunction input) implements DensityFunction {
        public enum Type { ABS, SQUARE, HALF_NEGATIVE }

        @Override
        public double m_207386_(FunctionContext context) {
            double v = this.input.m_207386_(context);
            return switch (this.type) {
                case ABS -> Math.abs(v);
                case SQUARE -> v * v;
                case HALF_NEGATIVE -> v > 0.0 ? v : v * 0.5;
            };
        }
    }

    public record Clamp(DensityFunction input, double minValue, double maxValue) implements DensityFunction {
        @Override
        public double m_207386_(FunctionContext context) {
            return Math.min(this.maxValue, Math.max(this.minValue, this.input.m_207386_(context)));
        }
    }

    /** A cache marker: the noise chunk caches the wrapped function by type; on its own it is the wrapped value. */
    public record Marker(Marker.Type type, DensityFunction m_207056_) implements DensityFunction {
        public enum Type { Interpolated, FlatCache, Cache2D, CacheOnce, CacheAllInCell }

        @Override public double m_207386_(FunctionContext context) { return this.m_207056_.m_207386_(context); }
    }
}
