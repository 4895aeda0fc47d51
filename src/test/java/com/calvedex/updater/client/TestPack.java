/*
 * Shared fixture for the updater tests. Tests write manifests and jars under ROOT to control what
 * the server answers, build jars in their own game folders, and read back the status.json the
 * updater writes. ROOT lives for the whole JVM, so files one test puts there stay served to later
 * tests.
 */
package com.calvedex.updater.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.PackServer;

/**
 * The pack server stand-in on a free port of 127.0.0.1, serving ROOT, with the manifest address
 * pointed at it before UpdateCoordinator is loaded.
 */
final class TestPack {
    static final Path ROOT;

    static {
        try {
            ROOT = Files.createTempDirectory("improve-pack");
            HttpServer server = PackServer.start(ROOT, 0);
            System.setProperty("improve.updater.manifestUrl",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/api/client-pack/manifest");
        } catch (IOException error) {
            // An I/O failure here fails TestPack's class initialisation, so every test that
            // touches TestPack errors.
            throw new UncheckedIOException(error);
        }
    }

    private TestPack() {
    }

    /**
     * Serves the given manifest, or none (404) for null.
     */
    static void manifest(String json) throws IOException {
        // PackServer maps URL paths onto ROOT, so this file answers /api/client-pack/manifest.
        Path file = Files.createDirectories(ROOT.resolve("api/client-pack")).resolve("manifest");
        if (json == null) {
            Files.deleteIfExists(file);
        } else {
            Files.writeString(file, json);
        }
    }

    /**
     * Writes a jar holding the given entries, e.g. META-INF/mods.toml for a Forge mod.
     */
    static Path jar(Path file, String... entries) throws IOException {
        Files.createDirectories(file.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                // Each entry holds only its own name as bytes, so jars differ only in which
                // entries they have.
                zip.write(entry.getBytes());
                zip.closeEntry();
            }
        }
        return file;
    }

    static JsonObject status(Path gameDir) throws IOException {
        return JsonParser.parseString(Files.readString(gameDir.resolve("improve-updater/status.json"))).getAsJsonObject();
    }
}
