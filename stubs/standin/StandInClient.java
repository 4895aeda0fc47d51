// Stand-in for the game launcher and Forge's part of a client start, neither of which can be had
// here: sets the game folder, constructs the @Mod class, posts client setup, and keeps the "game"
// running until the update task has published its final state.
package standin;

import com.calvedex.updater.ImproveUpdaterMod;

import java.nio.file.Path;
import java.util.Set;

import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

public final class StandInClient {
    private StandInClient() {
    }

    /**
     * Usage: StandInClient [--gameDir DIR]; the game folder defaults to the working folder.
     */
    public static void main(String[] args) throws InterruptedException {
        Path gameDir = Path.of("");
        for (int i = 0; i + 1 < args.length; i++) {
            if ("--gameDir".equals(args[i])) {
                gameDir = Path.of(args[i + 1]);
            }
        }
        FMLPaths.loadAbsolutePaths(gameDir);
        // Constructs the mod class directly, where Forge finds it by scanning for @Mod.
        new ImproveUpdaterMod();
        FMLJavaModLoadingContext.get().getModEventBus().post(new FMLClientSetupEvent());
        while (Set.of("CHECKING", "DOWNLOADING").contains(System.getProperty("improve.updater.state"))) {
            Thread.sleep(100);
        }
    }
}
