/*
 * Compares a remote JSON manifest against the jar files in the game's mods folder and gets the
 * changes ready without installing them. checkAndPrepareUpdate runs the whole flow. It fetches and
 * parses the manifest, then sorts every name into missing, already prepared or extra. It downloads
 * the missing jars beside their final names, writes pending.properties and arms PostExitApplier,
 * which does the actual swap. Each stage reports through StatusPublisher, and any exception ends
 * in a single ERROR status. A download lands in a part file first, and a prepared name only ever
 * receives a jar that passed the mods.toml check.
 */
package com.calvedex.updater.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calvedex.updater.ImproveUpdaterMod;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import net.minecraftforge.fml.loading.FMLPaths;

public final class UpdateCoordinator {
    /**
     * The improve.updater.manifestUrl system property overrides this location. Relative mod urls
     * from the manifest are resolved against it.
     */
    private static final URI MANIFEST_URI = URI.create(System.getProperty("improve.updater.manifestUrl", "http://203.0.113.10/api/client-pack/manifest"));
    /**
     * Marks a validated jar waiting beside its final name. Stripping the suffix gives back the
     * final jar name.
     */
    private static final String DOWNLOAD_SUFFIX = ".improve-download";
    /**
     * Marks an unfinished download. These files are never reused and are deleted by cleanup.
     */
    private static final String PART_SUFFIX = ".improve-part";
    /**
     * One shared client serves both the manifest and the jars, so both may be reached through
     * redirects.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(12))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private UpdateCoordinator() {
    }

    /**
     * Never throws: every failure is logged and published as ERROR. remoteVersion starts empty so
     * that an error before the manifest is parsed still carries a version string.
     */
    public static void checkAndPrepareUpdate() {
        String remoteVersion = "";
        try {
            StatusPublisher.publish("CHECKING", "Проверка версии сборки...", remoteVersion, List.of());
            JsonObject manifest = fetchManifest();
            remoteVersion = getString(manifest, "modpack_version");
            List<ManifestMod> expectedMods = readManifestMods(manifest);
            // An empty list would make every local jar count as extra and queue the whole mods
            // folder for deletion, so the update is aborted instead.
            if (expectedMods.isEmpty()) {
                throw new IOException("Манифест не содержит модов. Обновление отменено для защиты папки mods.");
            }

            Path gameDir = FMLPaths.GAMEDIR.get().toAbsolutePath().normalize();
            Path modsDir = gameDir.resolve("mods");
            Path updaterDir = gameDir.resolve("improve-updater");
            Files.createDirectories(modsDir);
            Files.createDirectories(updaterDir);

            // Taking the updater's own jar out of the local set keeps it from being counted as
            // extra. The same names are handed to PostExitApplier.
            Set<String> protectedUpdaterJars = findCurrentUpdaterJarNames(modsDir);
            Set<String> local = new HashSet<>(readLocalJarNames(modsDir));
            local.removeAll(protectedUpdaterJars);
            // No entry is overwritten here, because readManifestMods already rejects duplicate
            // file names.
            Map<String, ManifestMod> expectedByName = new HashMap<>();
            for (ManifestMod mod : expectedMods) {
                expectedByName.put(mod.file(), mod);
            }
            Set<String> expected = new HashSet<>(expectedByName.keySet());

            // Migration runs first so that legacy staged jars become prepared files before cleanup
            // and classification look at the folder.
            migrateLegacyStaging(updaterDir, modsDir, expected);
            cleanupStalePreparedFiles(modsDir, expected, local);

            // Each expected name that is not installed lands in exactly one of missing or
            // alreadyPrepared. An invalid prepared file is deleted on the first isPreparedAndValid
            // call, so the second call also returns false. Example: expected {a,b,c}, local {a,x}
            // and a valid b prepared file give missing [c], alreadyPrepared [b], extra [x].
            List<String> missing = expected.stream()
                    .filter(name -> !local.contains(name))
                    .filter(name -> !isPreparedAndValid(modsDir, name))
                    .sorted()
                    .toList();
            List<String> alreadyPrepared = expected.stream()
                    .filter(name -> !local.contains(name))
                    .filter(name -> isPreparedAndValid(modsDir, name))
                    .sorted()
                    .toList();
            List<String> extra = local.stream()
                    .filter(name -> !expected.contains(name))
                    .sorted()
                    .toList();

            // Nothing to change, so only part files are removed; no marker is written and no
            // applier is armed.
            if (missing.isEmpty() && alreadyPrepared.isEmpty() && extra.isEmpty()) {
                cleanupTemporaryParts(modsDir);
                StatusPublisher.publish("CURRENT", "Актуальная версия", remoteVersion,
                        List.of("Модов в сборке: " + expected.size()));
                ImproveUpdaterMod.LOGGER.info("[ImproveUpdater] Pack is current: {} files.", expected.size());
                return;
            }

            // These summary lines are also the prefix of every per-file progress message.
            List<String> summary = new ArrayList<>();
            if (!missing.isEmpty()) {
                summary.add("Нужно скачать: " + missing.size());
            }
            if (!alreadyPrepared.isEmpty()) {
                summary.add("Уже скачано: " + alreadyPrepared.size());
            }
            if (!extra.isEmpty()) {
                summary.add("Будет удалено: " + extra.size());
            }

            if (!missing.isEmpty()) {
                StatusPublisher.publish("DOWNLOADING", "Обновление, не закрывайте игру",
                        remoteVersion, summary);
                // Downloads run one at a time in sorted order. One failure aborts the rest, but
                // jars already prepared stay and count as alreadyPrepared on the next run.
                for (int index = 0; index < missing.size(); index++) {
                    String fileName = missing.get(index);
                    ManifestMod mod = expectedByName.get(fileName);
                    List<String> progress = new ArrayList<>(summary);
                    progress.add("Файл " + (index + 1) + " из " + missing.size() + ": " + fileName);
                    StatusPublisher.publish("DOWNLOADING", "Обновление, не закрывайте игру",
                            remoteVersion, progress);
                    downloadBesideMods(mod, modsDir);
                }
            }

            // The marker lists the full sorted expected set, not only the changes.
            writePendingMarker(updaterDir, remoteVersion, expected.stream().sorted().toList());
            // Reached only after every download succeeded, since any exception jumps straight to
            // the catch block.
            PostExitApplier.arm(gameDir, expected, protectedUpdaterJars);

            List<String> restartDetails = new ArrayList<>();
            int preparedCount = missing.size() + alreadyPrepared.size();
            if (preparedCount > 0) {
                restartDetails.add("Подготовлено файлов: " + preparedCount);
            }
            if (!extra.isEmpty()) {
                restartDetails.add("Удалится после закрытия игры: " + extra.size());
            }
            StatusPublisher.publish("RESTART_REQUIRED", "Версия обновлена, перезапустите игру!",
                    remoteVersion, restartDetails);
            ImproveUpdaterMod.LOGGER.info("[ImproveUpdater] Update prepared in mods directory. new={}, extra={}",
                    preparedCount, extra.size());
        } catch (Exception error) {
            ImproveUpdaterMod.LOGGER.error("[ImproveUpdater] Update failed.", error);
            // The status shows the root cause's class and message, not the outer wrapper.
            StatusPublisher.publish("ERROR", "Ошибка обновления", remoteVersion, List.of(safeMessage(error)));
        }
    }

    /**
     * Any status other than 200, checked after redirects, is rejected, as is JSON that is not an
     * object. Malformed JSON throws from JsonParser and is caught by the caller's generic handler.
     */
    private static JsonObject fetchManifest() throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(MANIFEST_URI)
                .timeout(Duration.ofSeconds(25))
                .header("Accept", "application/json")
                .header("User-Agent", "ImproveUpdater/1.1.0")
                .GET()
                .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IOException("Manifest HTTP " + response.statusCode());
        }
        JsonElement parsed = JsonParser.parseString(response.body());
        if (!parsed.isJsonObject()) {
            throw new IOException("Некорректный JSON манифеста.");
        }
        return parsed.getAsJsonObject();
    }

    /**
     * Entries that are not objects are skipped silently. Entries whose id is improve_updater are
     * skipped before their file is checked. A missing file or url, or a repeated file name, fails
     * the whole manifest. The result is sorted by file name.
     */
    private static List<ManifestMod> readManifestMods(JsonObject manifest) throws IOException {
        if (!manifest.has("mods") || !manifest.get("mods").isJsonArray()) {
            throw new IOException("В манифесте нет массива mods.");
        }
        JsonArray array = manifest.getAsJsonArray("mods");
        List<ManifestMod> result = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (JsonElement element : array) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject object = element.getAsJsonObject();
            String id = getString(object, "id");
            if ("improve_updater".equalsIgnoreCase(id)) {
                // The running updater is intentionally skipped and protected.
                continue;
            }
            String file = sanitizeJarName(getString(object, "file"));
            String url = getString(object, "url");
            if (file.isBlank() || url.isBlank()) {
                throw new IOException("У мода отсутствует file или url.");
            }
            if (!names.add(file)) {
                throw new IOException("Повтор файла в манифесте: " + file);
            }
            // An absolute url is used as given, while a relative one resolves against the
            // manifest's own location.
            result.add(new ManifestMod(file, MANIFEST_URI.resolve(url)));
        }
        result.sort(Comparator.comparing(ManifestMod::file));
        return result;
    }

    /**
     * An existing non-empty prepared file is revalidated and reused. Unlike isPreparedAndValid, a
     * failed check here throws instead of deleting the file.
     */
    private static void downloadBesideMods(ManifestMod mod, Path modsDir) throws IOException, InterruptedException {
        Path prepared = preparedPath(modsDir, mod.file());
        if (Files.isRegularFile(prepared) && Files.size(prepared) > 0L) {
            validateForgeModJar(prepared, mod.file());
            return;
        }
        Path part = partPath(modsDir, mod.file());
        // Clears any leftover part file before the new download writes into it.
        deleteQuietly(part);
        HttpRequest request = HttpRequest.newBuilder(mod.uri())
                .timeout(Duration.ofMinutes(10))
                .header("User-Agent", "ImproveUpdater/1.1.0")
                .GET()
                .build();
        HttpResponse<InputStream> response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() != 200) {
            // Closing the unread body on failure releases the connection.
            response.body().close();
            throw new IOException(mod.file() + ": HTTP " + response.statusCode());
        }
        try (InputStream input = response.body()) {
            Files.copy(input, part, StandardCopyOption.REPLACE_EXISTING);
        }
        if (!Files.isRegularFile(part) || Files.size(part) <= 0L) {
            throw new IOException(mod.file() + ": получен пустой файл.");
        }
        validateForgeModJar(part, mod.file());
        // The file is moved only after validation, so a prepared name never holds an unchecked
        // download from this path.
        moveAtomic(part, prepared);
    }

    /**
     * Returns true only for a non-empty regular file that opens as a zip containing mods.toml. Any
     * failure deletes the prepared file so the jar is downloaded again.
     */
    private static boolean isPreparedAndValid(Path modsDir, String fileName) {
        Path prepared = preparedPath(modsDir, fileName);
        if (!Files.isRegularFile(prepared)) {
            return false;
        }
        try {
            if (Files.size(prepared) <= 0L) {
                return false;
            }
            validateForgeModJar(prepared, fileName);
            return true;
        } catch (Exception error) {
            deleteQuietly(prepared);
            return false;
        }
    }

    /**
     * Checks only that the zip opens and holds META-INF/mods.toml. IOExceptions, including zip
     * format errors, pass through with their own message; other exceptions are wrapped with the
     * display name.
     */
    private static void validateForgeModJar(Path file, String displayName) throws IOException {
        try (ZipFile zip = new ZipFile(file.toFile())) {
            if (zip.getEntry("META-INF/mods.toml") == null) {
                throw new IOException(displayName + ": в JAR отсутствует META-INF/mods.toml.");
            }
        } catch (IOException error) {
            throw error;
        } catch (Exception error) {
            throw new IOException(displayName + ": повреждённый JAR-файл.", error);
        }
    }

    /**
     * Example output for version 5 with a.jar and b.jar: protocol=2, modpack.version=5,
     * expected=a.jar, expected=b.jar, one per line. Each run overwrites the previous marker.
     */
    private static void writePendingMarker(Path updaterDir, String version, List<String> expected) throws IOException {
        StringBuilder text = new StringBuilder();
        text.append("protocol=2\n");
        text.append("modpack.version=").append(version == null ? "" : version).append('\n');
        for (String file : expected) {
            text.append("expected=").append(file).append('\n');
        }
        Files.writeString(updaterDir.resolve("pending.properties"), text.toString());
    }

    /**
     * Lists top-level regular files ending in .jar, case-insensitive and sorted. A missing
     * directory gives an empty list. Prepared and part files end with their suffix rather than
     * .jar, so they are never listed here.
     */
    private static List<String> readLocalJarNames(Path modsDir) throws IOException {
        if (!Files.isDirectory(modsDir)) {
            return List.of();
        }
        try (Stream<Path> stream = Files.list(modsDir)) {
            return stream
                    .filter(Files::isRegularFile)
                    .map(path -> path.getFileName().toString())
                    .filter(name -> name.toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .sorted()
                    .toList();
        }
    }

    /**
     * First asks where ImproveUpdaterMod was loaded from and takes that jar's file name. If that
     * gives nothing, it scans the jars in the mods folder for the class entry. All errors are
     * swallowed, so the set may come back empty.
     */
    private static Set<String> findCurrentUpdaterJarNames(Path modsDir) {
        Set<String> result = new HashSet<>();
        try {
            URL location = ImproveUpdaterMod.class.getProtectionDomain().getCodeSource().getLocation();
            Path ownPath = Path.of(location.toURI()).toAbsolutePath().normalize();
            if (Files.isRegularFile(ownPath) && ownPath.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar")) {
                result.add(ownPath.getFileName().toString());
            }
        } catch (Exception ignored) {
        }
        if (!result.isEmpty()) {
            return result;
        }
        try {
            for (String name : readLocalJarNames(modsDir)) {
                Path file = modsDir.resolve(name);
                try (ZipFile zip = new ZipFile(file.toFile())) {
                    if (zip.getEntry("com/calvedex/updater/ImproveUpdaterMod.class") != null) {
                        result.add(name);
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * A prepared file is deleted when its final name is no longer expected or is already
     * installed. For example, a.jar.improve-download is removed when a.jar is present. Part files
     * are always deleted, and listing errors are ignored.
     */
    private static void cleanupStalePreparedFiles(Path modsDir, Set<String> expected, Set<String> local) {
        try (Stream<Path> stream = Files.list(modsDir)) {
            stream.filter(Files::isRegularFile).forEach(path -> {
                String name = path.getFileName().toString();
                if (name.endsWith(DOWNLOAD_SUFFIX)) {
                    String finalName = name.substring(0, name.length() - DOWNLOAD_SUFFIX.length());
                    if (!expected.contains(finalName) || local.contains(finalName)) {
                        deleteQuietly(path);
                    }
                } else if (name.endsWith(PART_SUFFIX)) {
                    deleteQuietly(path);
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes only part files; prepared files are kept for PostExitApplier.
     */
    private static void cleanupTemporaryParts(Path modsDir) {
        try (Stream<Path> stream = Files.list(modsDir)) {
            stream.filter(path -> path.getFileName().toString().endsWith(PART_SUFFIX))
                    .forEach(UpdateCoordinator::deleteQuietly);
        } catch (Exception ignored) {
        }
    }

    /**
     * Moves each expected jar from improve-updater/staging to its prepared name if it is valid and
     * neither the prepared nor the final file exists yet. Afterwards the whole staging tree is
     * deleted, including jars that failed validation. Reverse order deletes children before their
     * directory.
     */
    private static void migrateLegacyStaging(Path updaterDir, Path modsDir, Set<String> expected) {
        Path staging = updaterDir.resolve("staging");
        if (!Files.isDirectory(staging)) {
            return;
        }
        for (String fileName : expected) {
            Path source = staging.resolve(fileName);
            Path prepared = preparedPath(modsDir, fileName);
            Path finalFile = modsDir.resolve(fileName);
            if (!Files.isRegularFile(source) || Files.exists(prepared) || Files.exists(finalFile)) {
                continue;
            }
            try {
                validateForgeModJar(source, fileName);
                moveAtomic(source, prepared);
            } catch (Exception ignored) {
            }
        }
        try (Stream<Path> walk = Files.walk(staging)) {
            walk.sorted(Comparator.reverseOrder()).forEach(UpdateCoordinator::deleteQuietly);
        } catch (Exception ignored) {
        }
    }

    private static Path preparedPath(Path modsDir, String finalName) {
        return modsDir.resolve(finalName + DOWNLOAD_SUFFIX);
    }

    private static Path partPath(Path modsDir, String finalName) {
        return modsDir.resolve(finalName + PART_SUFFIX);
    }

    /**
     * Rejects names that are blank, lack a .jar ending, or contain a separator or "..". For
     * example, ../x.jar fails, and so does a..b.jar. Only bare file names inside the mods folder
     * are accepted.
     */
    private static String sanitizeJarName(String raw) throws IOException {
        String name = raw == null ? "" : raw.trim();
        if (name.isBlank()
                || !name.toLowerCase(Locale.ROOT).endsWith(".jar")
                || name.contains("/")
                || name.contains("\\")
                || name.contains("..")) {
            throw new IOException("Недопустимое имя файла в манифесте: " + name);
        }
        return name;
    }

    /**
     * Returns an empty string for an absent or null key, and for a value that getAsString cannot
     * read, such as a nested object or array.
     */
    private static String getString(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            return "";
        }
        try {
            return object.get(key).getAsString().trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Moves atomically where the file system supports it, otherwise falls back to a plain
     * replacing move.
     */
    private static void moveAtomic(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void deleteQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (Exception ignored) {
        }
    }

    /**
     * Follows getCause to the deepest exception. A root with no message, such as a connection
     * error, yields just its simple class name.
     */
    private static String safeMessage(Throwable error) {
        Throwable current = error;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        String message = current.getMessage();
        return current.getClass().getSimpleName() + (message == null || message.isBlank() ? "" : ": " + message);
    }

    /**
     * One manifest entry: the sanitized jar name and its resolved download URI.
     */
    private record ManifestMod(String file, URI uri) {
    }
}
