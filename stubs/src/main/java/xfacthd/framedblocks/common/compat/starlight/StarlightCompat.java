// Stand-in for FramedBlocks' StarlightCompat: init() notes whether the Starlight mod is loaded.
package xfacthd.framedblocks.common.compat.starlight;

import net.minecraftforge.fml.loading.LoadingModList;

public final class StarlightCompat {
    private static boolean loaded = false;

    private StarlightCompat() {
    }

    public static void init() {
        loaded = LoadingModList.get().getModFileById("starlight") != null;
    }
}
