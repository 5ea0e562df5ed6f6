// Stand-in for Forge's mod file info: the metadata side of one mod file.
package net.minecraftforge.fml.loading.moddiscovery;

public final class ModFileInfo {
    private final ModFile file;

    public ModFileInfo(ModFile file) {
        this.file = file;
    }

    public ModFile getFile() {
        return file;
    }
}
