// Stand-in for Forge's mod file: a jar or directory root and the mod ids its META-INF/mods.toml declares.
package net.minecraftforge.fml.loading.moddiscovery;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ModFile {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");

    private final Path root;
    private final List<String> modIds = new ArrayList<>();

    public ModFile(Path root, Path modsToml) {
        this.root = root;
        try {
            // only the [[mods]] tables name this file's mods; [[dependencies.X]] name the mods it needs
            boolean inMods = false;
            for (String line : Files.readAllLines(modsToml)) {
                if (line.strip().startsWith("[")) inMods = line.strip().equals("[[mods]]");
                Matcher m = MOD_ID.matcher(line);
                if (inMods && m.find()) modIds.add(m.group(1));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The path of a resource inside this mod file; it may not exist. */
    public Path findResource(String name) {
        return root.resolve(name);
    }

    public Path getRoot() {
        return root;
    }

    public List<String> getModIds() {
        return modIds;
    }
}
