/*
 * Starts a whole client through StandInClient with both manifest jars already in mods and expects
 * a CURRENT status. The first TestPack call also starts the pack server and sets the manifest
 * address, so it must come before StandInClient.main.
 */
package com.calvedex.updater.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;

import java.nio.file.Path;

import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInClient;

class ClientStartTest {
    @Test
    void startedClientReportsCurrentPackAndChecksOnce(@TempDir Path gameDir) throws Exception {
        TestPack.jar(gameDir.resolve("mods/alpha.jar"), "META-INF/mods.toml");
        TestPack.jar(gameDir.resolve("mods/beta.jar"), "META-INF/mods.toml");
        TestPack.manifest("{\"modpack_version\":\"1.4.2\",\"mods\":["
                + "{\"id\":\"alpha\",\"file\":\"alpha.jar\",\"url\":\"/mods/alpha.jar\"},"
                + "{\"id\":\"beta\",\"file\":\"beta.jar\",\"url\":\"/mods/beta.jar\"}]}");

        // Returns only once the state property has left CHECKING and DOWNLOADING, so status.json
        // is final here.
        StandInClient.main(new String[] {"--gameDir", gameDir.toString()});

        JsonObject status = TestPack.status(gameDir);
        assertEquals("CURRENT", status.get("state").getAsString());
        assertEquals("Актуальная версия", status.get("message").getAsString());
        assertEquals("1.4.2", status.get("modpackVersion").getAsString());
        assertEquals("[\"Модов в сборке: 2\"]", status.get("details").toString());
        assertEquals("CURRENT", System.getProperty("improve.updater.state"));

        // With no manifest served, a second check would end in ERROR.
        TestPack.manifest(null);
        FMLJavaModLoadingContext.get().getModEventBus().post(new FMLClientSetupEvent());
        Thread.sleep(500);
        // Comparing the whole object, updatedAt included, catches any rewrite of status.json, not
        // only a changed state.
        assertEquals(status, TestPack.status(gameDir));
    }
}
