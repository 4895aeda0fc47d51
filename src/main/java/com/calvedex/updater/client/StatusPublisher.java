/*
 * Normalises a status, stores it in four JVM system properties, then rewrites
 * improve-updater/status.json under the game directory. The file is written to a temp name and
 * renamed, under one lock, so a reader normally sees a whole file rather than a partial one. Any
 * failure writing the file is swallowed, leaving the system properties as the only record.
 */
package com.calvedex.updater.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Публикует статус updater-а в system properties и в improve-updater/status.json.
 */
public final class StatusPublisher {
    /**
     * Serialises use of the shared status.json.tmp name between the mod constructor and the async
     * update task.
     */
    private static final Object LOCK = new Object();

    private StatusPublisher() {
    }

    public static void publish(String state, String message, String modpackVersion, List<String> details) {
        // For example, " done " becomes "DONE", and null or "  " becomes "ERROR".
        String safeState = state == null || state.isBlank() ? "ERROR" : state.trim().toUpperCase();
        String safeMessage = message == null ? "" : message.trim();
        String safeVersion = modpackVersion == null ? "" : modpackVersion.trim();
        // Null and blank entries are dropped and the rest trimmed; for example, ["a", " ", " b"]
        // ends up as the property value "a\nb".
        List<String> safeDetails = details == null ? List.of() : details.stream()
                .filter(value -> value != null && !value.isBlank())
                .map(String::trim)
                .toList();

        System.setProperty("improve.updater.state", safeState);
        System.setProperty("improve.updater.message", safeMessage);
        System.setProperty("improve.updater.version", safeVersion);
        System.setProperty("improve.updater.details", String.join("\n", safeDetails));

        synchronized (LOCK) {
            try {
                Path dir = FMLPaths.GAMEDIR.get().resolve("improve-updater");
                Files.createDirectories(dir);
                JsonObject root = new JsonObject();
                root.addProperty("protocol", 1);
                root.addProperty("state", safeState);
                root.addProperty("message", safeMessage);
                root.addProperty("modpackVersion", safeVersion);
                // Milliseconds since the epoch, letting a reader tell a fresh status from one left
                // by an earlier run.
                root.addProperty("updatedAt", System.currentTimeMillis());
                JsonArray detailArray = new JsonArray();
                safeDetails.forEach(detailArray::add);
                root.add("details", detailArray);

                Path target = dir.resolve("status.json");
                Path temp = dir.resolve("status.json.tmp");
                Files.writeString(temp, new GsonBuilder().setPrettyPrinting().create().toJson(root));
                moveAtomic(temp, target);
            } catch (Exception ignored) {
                // Ошибки записи статуса игнорируются.
            }
        }
    }

    /**
     * Falls back to a plain replacing move when the file system cannot rename atomically. Other
     * failures propagate to publish, which ignores them.
     */
    private static void moveAtomic(Path source, Path target) throws Exception {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
