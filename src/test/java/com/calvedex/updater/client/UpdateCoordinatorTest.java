/*
 * Runs UpdateCoordinator.checkAndPrepareUpdate directly against manifests served from
 * TestPack.ROOT and inspects status.json, the state property and the mods and improve-updater
 * folders. Each test gets a fresh game folder whose mods hold a valid alpha.jar, while the served
 * folder is shared and keeps what earlier tests wrote.
 */
package com.calvedex.updater.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateCoordinatorTest {
    /**
     * Only jars with this entry pass as Forge mods; plain.jar below lacks it and is rejected.
     */
    private static final String MODS_TOML = "META-INF/mods.toml";
    private static final String ARM_REFUSED =
            "IOException: Автоматическое применение обновления сейчас поддерживается только на Windows.";

    @TempDir
    Path gameDir;
    Path mods;

    @BeforeEach
    void setUp() throws IOException {
        FMLPaths.loadAbsolutePaths(gameDir);
        mods = gameDir.resolve("mods");
        TestPack.jar(mods.resolve("alpha.jar"), MODS_TOML);
    }

    @Test
    void changedPackIsDownloadedBesideModsAndMarkedPending() throws IOException {
        TestPack.jar(mods.resolve("old.jar"), MODS_TOML);
        TestPack.jar(TestPack.ROOT.resolve("mods/beta.jar"), MODS_TOML);
        TestPack.manifest("{\"modpack_version\":\"3.0\",\"mods\":["
                + "{\"file\":\"alpha.jar\",\"url\":\"/mods/alpha.jar\"},"
                + "{\"file\":\"beta.jar\",\"url\":\"../../mods/beta.jar\"}]}");

        UpdateCoordinator.checkAndPrepareUpdate();

        // Arming the post-exit watcher is Windows-only, so here the prepared update ends in ERROR.
        assertStatus("ERROR", "Ошибка обновления", "3.0", ARM_REFUSED);
        // The download waits beside the mods as beta.jar.improve-download, and old.jar, which the
        // manifest does not list, is still in place.
        assertEquals(List.of("alpha.jar", "beta.jar.improve-download", "old.jar"), names(mods));
        assertArrayEquals(Files.readAllBytes(TestPack.ROOT.resolve("mods/beta.jar")),
                Files.readAllBytes(mods.resolve("beta.jar.improve-download")));
        // Every manifest file is expected, in manifest order, alpha.jar included although it
        // needed no download.
        assertEquals("protocol=2\nmodpack.version=3.0\nexpected=alpha.jar\nexpected=beta.jar\n",
                Files.readString(gameDir.resolve("improve-updater/pending.properties")));
    }

    @Test
    void failuresEndInErrorWithTheReason() throws IOException {
        TestPack.jar(TestPack.ROOT.resolve("mods/plain.jar"), "plain/Mod.class");
        String alpha = "{\"file\":\"alpha.jar\",\"url\":\"/mods/alpha.jar\"}";
        // Each row is the manifest to serve (null removes it, giving HTTP 404) and the one detail
        // expected. No row sets modpack_version, so the version stays empty.
        String[][] cases = {
                {null, "IOException: Manifest HTTP 404"},
                {"[]", "IOException: Некорректный JSON манифеста."},
                {"{}", "IOException: В манифесте нет массива mods."},
                {"{\"mods\":[]}", "IOException: Манифест не содержит модов. Обновление отменено для защиты папки mods."},
                {"{\"mods\":[{\"file\":\"../evil.jar\",\"url\":\"/evil.jar\"}]}",
                        "IOException: Недопустимое имя файла в манифесте: ../evil.jar"},
                {"{\"mods\":[" + alpha + "," + alpha + "]}", "IOException: Повтор файла в манифесте: alpha.jar"},
                {"{\"mods\":[{\"file\":\"alpha.jar\"}]}", "IOException: У мода отсутствует file или url."},
                {"{\"mods\":[" + alpha + ",{\"file\":\"gone.jar\",\"url\":\"/mods/gone.jar\"}]}",
                        "IOException: gone.jar: HTTP 404"},
                {"{\"mods\":[" + alpha + ",{\"file\":\"plain.jar\",\"url\":\"/mods/plain.jar\"}]}",
                        "IOException: plain.jar: в JAR отсутствует META-INF/mods.toml."},
        };
        // All cases share one game folder, so the checks below also show that no failure leaves
        // downloads or a pending file behind for the next case.
        for (String[] failure : cases) {
            TestPack.manifest(failure[0]);

            UpdateCoordinator.checkAndPrepareUpdate();

            assertStatus("ERROR", "Ошибка обновления", "", failure[1]);
            assertFalse(names(mods).stream().anyMatch(name -> name.endsWith(".improve-download")), failure[1]);
            assertFalse(Files.exists(gameDir.resolve("improve-updater/pending.properties")), failure[1]);
        }
        // Of everything the cases tried, only plain.jar's .improve-part file remains; the loop
        // checked only for .improve-download files.
        assertEquals(List.of("alpha.jar", "plain.jar.improve-part"), names(mods));
    }

    @Test
    void leftoversAreKeptMigratedOrRemoved() throws IOException {
        Path staging = gameDir.resolve("improve-updater/staging");
        TestPack.jar(mods.resolve("kept.jar.improve-download"), MODS_TOML);
        TestPack.jar(mods.resolve("broken.jar.improve-download"), "broken/Mod.class");
        TestPack.jar(mods.resolve("alpha.jar.improve-download"), MODS_TOML);
        TestPack.jar(mods.resolve("dropped.jar.improve-download"), MODS_TOML);
        TestPack.jar(mods.resolve("alpha.jar.improve-part"), MODS_TOML);
        TestPack.jar(staging.resolve("staged.jar"), MODS_TOML);
        TestPack.jar(staging.resolve("unlisted.jar"), MODS_TOML);
        TestPack.jar(TestPack.ROOT.resolve("mods/broken.jar"), MODS_TOML);
        // Only broken.jar is served: fetching kept.jar or staged.jar again would fail with HTTP 404.
        TestPack.manifest("{\"modpack_version\":\"4\",\"mods\":["
                + "{\"file\":\"alpha.jar\",\"url\":\"/mods/alpha.jar\"},"
                + "{\"file\":\"broken.jar\",\"url\":\"/mods/broken.jar\"},"
                + "{\"file\":\"kept.jar\",\"url\":\"/mods/kept.jar\"},"
                + "{\"file\":\"staged.jar\",\"url\":\"/mods/staged.jar\"}]}");

        UpdateCoordinator.checkAndPrepareUpdate();

        assertStatus("ERROR", "Ошибка обновления", "4", ARM_REFUSED);
        // kept.jar's leftover is kept without a fetch. broken.jar's leftover lacks mods.toml, and
        // the server serves a valid broken.jar for it. staged.jar moves from staging into mods as
        // a download. The leftovers for alpha.jar and dropped.jar, and the part file, are removed.
        assertEquals(List.of("alpha.jar", "broken.jar.improve-download", "kept.jar.improve-download",
                "staged.jar.improve-download"), names(mods));
        // The staging folder is gone entirely, unlisted.jar with it, leaving only the pending and
        // status files.
        assertEquals(List.of("pending.properties", "status.json"), names(gameDir.resolve("improve-updater")));
    }

    @Test
    void ownJarIsSkippedInManifestAndKeptInMods() throws IOException {
        TestPack.jar(mods.resolve("improve_updater-1.0.0.jar"), MODS_TOML, "com/calvedex/updater/ImproveUpdaterMod.class");
        // The improve_updater entry has no url, which otherwise fails as a missing file or url.
        // Reaching CURRENT shows it is skipped before that check, and the count of 1 leaves it
        // out.
        TestPack.manifest("{\"modpack_version\":\"5\",\"mods\":["
                + "{\"id\":\"improve_updater\",\"file\":\"improve_updater-1.1.0.jar\"},"
                + "{\"file\":\"alpha.jar\",\"url\":\"/mods/alpha.jar\"}]}");

        UpdateCoordinator.checkAndPrepareUpdate();

        assertStatus("CURRENT", "Актуальная версия", "5", "Модов в сборке: 1");
        assertEquals(List.of("alpha.jar", "improve_updater-1.0.0.jar"), names(mods));
    }

    /**
     * The detail doubles as the failure message, so a failing row of the cases loop names itself;
     * details must hold exactly that one entry.
     */
    private void assertStatus(String state, String message, String version, String detail) throws IOException {
        JsonObject status = TestPack.status(gameDir);
        assertEquals(state, status.get("state").getAsString(), detail);
        assertEquals(message, status.get("message").getAsString(), detail);
        assertEquals(version, status.get("modpackVersion").getAsString(), detail);
        assertEquals(List.of(detail), status.getAsJsonArray("details").asList().stream()
                .map(element -> element.getAsString()).toList());
        assertEquals(state, System.getProperty("improve.updater.state"));
    }

    /**
     * Sorting makes the comparisons independent of directory listing order; try-with-resources
     * closes the directory stream.
     */
    private static List<String> names(Path dir) throws IOException {
        try (Stream<Path> stream = Files.list(dir)) {
            return stream.map(path -> path.getFileName().toString()).sorted().toList();
        }
    }
}
