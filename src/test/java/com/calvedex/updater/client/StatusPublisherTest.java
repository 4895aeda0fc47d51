/*
 * Calls StatusPublisher.publish directly and checks both places it writes: the improve.updater.*
 * system properties and improve-updater/status.json in the game folder set through FMLPaths. The
 * first call shows the state being trimmed and upper-cased and blank and null details being
 * dropped. The second shows that a blank state becomes ERROR and that a null message, version or
 * details list becomes an empty value.
 */
package com.calvedex.updater.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.Arrays;

import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatusPublisherTest {
    @Test
    void publishNormalisesStatusIntoPropertiesAndFile(@TempDir Path gameDir) throws Exception {
        FMLPaths.loadAbsolutePaths(gameDir);

        StatusPublisher.publish(" restart_required ", " Готово ", " 5.0 ", Arrays.asList(" a ", " ", null, "b"));

        assertEquals("RESTART_REQUIRED", System.getProperty("improve.updater.state"));
        assertEquals("Готово", System.getProperty("improve.updater.message"));
        assertEquals("5.0", System.getProperty("improve.updater.version"));
        // Details are trimmed, blanks and nulls are dropped, and the rest are joined with
        // newlines: " a ", " ", null, "b" gives a and b on two lines.
        assertEquals("a\nb", System.getProperty("improve.updater.details"));
        JsonObject status = TestPack.status(gameDir);
        assertEquals(1, status.get("protocol").getAsInt());
        assertEquals("RESTART_REQUIRED", status.get("state").getAsString());
        assertEquals("Готово", status.get("message").getAsString());
        assertEquals("5.0", status.get("modpackVersion").getAsString());
        assertEquals("[\"a\",\"b\"]", status.get("details").toString());
        assertTrue(status.get("updatedAt").getAsLong() > 0L);

        StatusPublisher.publish(" ", null, null, null);

        status = TestPack.status(gameDir);
        assertEquals("ERROR", status.get("state").getAsString());
        assertEquals("", status.get("message").getAsString());
        assertEquals("", status.get("modpackVersion").getAsString());
        assertEquals("[]", status.get("details").toString());
        assertEquals("", System.getProperty("improve.updater.details"));
    }
}
