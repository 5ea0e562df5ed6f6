package dev.ralnomex.compat;

import net.minecraftforge.fml.loading.LoadingModList;

/** ByePregen compat: whether C2ME stores the chunks, so ByePregen's own serializer must stand aside. */
public final class ByePregenCompat {
    private ByePregenCompat() {
    }

    /** True while C2ME's mod file is in the loading mod list; looked up on every call. */
    public static boolean c2meStoresChunks() {
        return LoadingModList.get().getModFileById("c2me") != null;
    }
}
