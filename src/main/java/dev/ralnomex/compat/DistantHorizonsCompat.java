package dev.ralnomex.compat;

import net.minecraftforge.fml.loading.LoadingModList;

/** Whether Distant Horizons is installed. */
public final class DistantHorizonsCompat {
    private DistantHorizonsCompat() {}

    /** Distant Horizons' mod file is in the loading mod list. */
    public static boolean active() {
        return LoadingModList.get().getModFileById("distanthorizons") != null;
    }
}
