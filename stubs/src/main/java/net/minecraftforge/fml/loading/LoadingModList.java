// Stand-in for Forge's loading mod list: the mod files found on the class path (each root holding META-INF/mods.toml).
package net.minecraftforge.fml.loading;

import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

public final class LoadingModList {
    private static LoadingModList instance;

    private final List<ModFileInfo> modFiles = new ArrayList<>();

    private LoadingModList() {
        try {
            // Forge fills this list from its own mod discovery. This stub instead scans the system
            // class path for mods.toml files.
            Enumeration<URL> tomls = ClassLoader.getSystemResources("META-INF/mods.toml");
            while (tomls.hasMoreElements()) {
                URI uri = tomls.nextElement().toURI();
                Path toml;
                try {
                    toml = Path.of(uri);
                } catch (FileSystemNotFoundException e) {
                    toml = FileSystems.newFileSystem(uri, Map.of()).provider().getPath(uri);
                }
                modFiles.add(new ModFileInfo(new ModFile(toml.getParent().getParent(), toml)));
            }
        } catch (Exception e) {
            throw new IllegalStateException("could not list the mod files", e);
        }
    }

    public static synchronized LoadingModList get() {
        if (instance == null) instance = new LoadingModList();
        return instance;
    }

    /** The mod files found, in class path order; the list is the live one. */
    public List<ModFileInfo> getModFiles() {
        return modFiles;
    }

    public ModFileInfo getModFileById(String modId) {
        for (ModFileInfo file : modFiles) if (file.getFile().getModIds().contains(modId)) return file;
        return null;
    }
}
