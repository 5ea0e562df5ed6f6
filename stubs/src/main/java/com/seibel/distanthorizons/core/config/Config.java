// Stand-in for Distant Horizons' config: the LOD building options the builder reads.
package com.seibel.distanthorizons.core.config;

import com.seibel.distanthorizons.api.enums.config.EDhApiWorldCompressionMode;

public final class Config {
    private Config() {}

    /** One option's current value. */
    public static final class Entry<T> {
        private volatile T value;

        public Entry(T value) {
            this.value = value;
        }

        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }
    }

    public static final class Common {
        private Common() {}

        public static final class LodBuilding {
            private LodBuilding() {}

            public static final Entry<EDhApiWorldCompressionMode> worldCompression =
                new Entry<>(EDhApiWorldCompressionMode.MERGE_SAME_BLOCKS);
        }
    }
}
