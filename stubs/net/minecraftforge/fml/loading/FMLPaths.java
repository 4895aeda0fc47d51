// Stand-in for Forge's FMLPaths, which no registry here serves: the host sets the game folder.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    private Path path = Path.of("").toAbsolutePath();

    /**
     * Sets the folder the game was started in, as the host does before it loads mods.
     */
    public static void loadAbsolutePaths(Path gameDir) {
        // Sets GAMEDIR only, unlike Forge, which sets all its folders.
        GAMEDIR.path = gameDir.toAbsolutePath().normalize();
    }

    public Path get() {
        return path;
    }
}
