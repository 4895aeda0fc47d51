// Stand-in for Forge's DistExecutor, which no registry here serves. The stand-in host is always the
// physical client.
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;

public final class DistExecutor {
    private DistExecutor() {
    }

    /**
     * Runs the supplied Runnable only when the given side is the side this host runs as.
     */
    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
        // Compares against a fixed CLIENT, where Forge checks the actual FMLEnvironment.dist.
        if (dist == Dist.CLIENT) {
            toRun.get().run();
        }
    }
}
