package com.calvedex.updater.client;

import com.calvedex.updater.ImproveUpdaterMod;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Фоновый PowerShell watcher, который ждет закрытия Minecraft и только после этого
 * меняет mods.
 */
public final class PostExitApplier {
    /**
     * Staged jars sit in mods as "<name>.improve-download" and are renamed to "<name>" for each
     * expected name.
     */
    private static final String DOWNLOAD_SUFFIX = ".improve-download";

    private PostExitApplier() {
    }

    /**
     * Throws IOException on non-Windows before touching disk, and returns as soon as the watcher
     * starts without waiting for it. Any jar in mods that matches neither collection is deleted
     * after exit, so protectedJarNames must cover every jar that is not part of the update.
     */
    public static void arm(Path gameDir, Collection<String> expectedJarNames, Collection<String> protectedJarNames) throws IOException {
        if (!isWindows()) {
            throw new IOException("Автоматическое применение обновления сейчас поддерживается только на Windows.");
        }

        // Made absolute because they are written into the script as literal strings.
        Path updaterDir = gameDir.resolve("improve-updater").toAbsolutePath().normalize();
        Path modsDir = gameDir.resolve("mods").toAbsolutePath().normalize();
        Files.createDirectories(updaterDir);
        Files.createDirectories(modsDir);

        Path script = updaterDir.resolve("apply-after-exit.ps1");
        Path log = updaterDir.resolve("apply-after-exit.log");
        // The script waits on this JVM's PID, so files are changed only after this process has
        // ended.
        long currentPid = ProcessHandle.current().pid();
        String scriptText = buildScript(currentPid, modsDir, updaterDir, log,
                expectedJarNames.stream().sorted().toList(),
                protectedJarNames.stream().sorted().toList());
        // Overwrites any script left by an earlier arm call.
        writeUtf8Bom(script, scriptText);

        ProcessBuilder builder = new ProcessBuilder(
                "powershell.exe",
                "-NoProfile",
                "-NonInteractive",
                "-ExecutionPolicy", "Bypass",
                "-WindowStyle", "Hidden",
                "-File", script.toString()
        );
        // Standard input comes from the Windows NUL device, so the non-interactive script can
        // never block on a read.
        builder.redirectInput(ProcessBuilder.Redirect.from(new File("NUL")));
        // stdout and stderr append to the same file Write-ApplyLog uses, so PowerShell errors land
        // beside the step messages.
        builder.redirectOutput(ProcessBuilder.Redirect.appendTo(log.toFile()));
        builder.redirectErrorStream(true);
        builder.start();
        ImproveUpdaterMod.LOGGER.info("[ImproveUpdater] Post-exit applier armed for PID {}.", currentPid);
    }

    /**
     * Emits CRLF lines. Every path and name is placed inside single quotes after psQuote, so
     * PowerShell takes them literally rather than expanding variables.
     */
    private static String buildScript(
            long pid,
            Path modsDir,
            Path updaterDir,
            Path log,
            List<String> expected,
            List<String> protectedNames
    ) {
        StringBuilder out = new StringBuilder(8192);
        out.append("$ErrorActionPreference = 'Stop'\r\n");
        out.append("$targetPid = ").append(pid).append("\r\n");
        out.append("$modsDir = '").append(psQuote(modsDir.toString())).append("'\r\n");
        out.append("$updaterDir = '").append(psQuote(updaterDir.toString())).append("'\r\n");
        out.append("$logFile = '").append(psQuote(log.toString())).append("'\r\n");
        out.append("$suffix = '").append(DOWNLOAD_SUFFIX).append("'\r\n");
        appendArray(out, "$expected", expected);
        appendArray(out, "$protected", protectedNames);
        out.append("function Write-ApplyLog([string]$text) { Add-Content -LiteralPath $logFile -Value ((Get-Date -Format 'yyyy-MM-dd HH:mm:ss.fff') + ' ' + $text) -Encoding UTF8 }\r\n");
        out.append("function Retry-Action([scriptblock]$action, [string]$description) {\r\n");
        // Up to 120 attempts with 500 ms pauses, about a minute, covers files still locked while
        // the game shuts down. On the final failure it logs the error and returns false.
        out.append("  for ($attempt = 1; $attempt -le 120; $attempt++) {\r\n");
        out.append("    try { & $action; return $true } catch { if ($attempt -eq 120) { Write-ApplyLog ('FAILED ' + $description + ': ' + $_.Exception.Message); return $false }; Start-Sleep -Milliseconds 500 }\r\n");
        out.append("  }\r\n");
        out.append("  return $false\r\n");
        out.append("}\r\n");
        out.append("Write-ApplyLog ('Watcher started. Waiting for PID ' + $targetPid)\r\n");
        // Wait-Process errors when the PID is already gone; those errors are suppressed so the
        // script simply continues. The short sleep after it gives file handles a moment to close.
        out.append("try { Wait-Process -Id $targetPid -ErrorAction SilentlyContinue } catch {}\r\n");
        out.append("Start-Sleep -Milliseconds 750\r\n");
        out.append("Write-ApplyLog 'Minecraft exited. Applying update.'\r\n");
        out.append("$ok = $true\r\n");
        out.append("Get-ChildItem -LiteralPath $modsDir -File -Filter '*.jar' -ErrorAction SilentlyContinue | ForEach-Object {\r\n");
        // A jar survives only if its name is in expected or protected; PowerShell's -notcontains
        // compares case-insensitively.
        out.append("  if (($expected -notcontains $_.Name) -and ($protected -notcontains $_.Name)) {\r\n");
        // This code runs inside a ForEach-Object script block, so it needs $script:ok to reach the
        // script-level flag; a plain $ok assignment would only create a local.
        out.append("    $path = $_.FullName; if (-not (Retry-Action { if (Test-Path -LiteralPath $path) { Remove-Item -LiteralPath $path -Force -ErrorAction Stop } } ('delete ' + $path))) { $script:ok = $false } else { Write-ApplyLog ('Deleted ' + $path) }\r\n");
        out.append("  }\r\n");
        out.append("}\r\n");
        out.append("foreach ($name in $expected) {\r\n");
        out.append("  $source = Join-Path $modsDir ($name + $suffix)\r\n");
        out.append("  if (Test-Path -LiteralPath $source) {\r\n");
        out.append("    $target = Join-Path $modsDir $name\r\n");
        // Any existing target is removed before the move. An expected name with no staged file is
        // skipped and its current jar is kept.
        out.append("    $moveAction = { if (Test-Path -LiteralPath $target) { Remove-Item -LiteralPath $target -Force -ErrorAction Stop }; Move-Item -LiteralPath $source -Destination $target -Force -ErrorAction Stop }\r\n");
        out.append("    if (-not (Retry-Action $moveAction ('install ' + $name))) { $ok = $false } else { Write-ApplyLog ('Installed ' + $name) }\r\n");
        out.append("  }\r\n");
        out.append("}\r\n");
        // On failure, pending.properties and the staged files stay in place for another attempt.
        out.append("if ($ok) {\r\n");
        out.append("  Remove-Item -LiteralPath (Join-Path $updaterDir 'pending.properties') -Force -ErrorAction SilentlyContinue\r\n");
        out.append("  Write-ApplyLog 'Update applied successfully.'\r\n");
        out.append("} else { Write-ApplyLog 'Update finished with errors. Prepared files were left for the next attempt.' }\r\n");
        return out.toString();
    }

    /**
     * Builds an array literal. For example, ["a.jar", "b'c.jar"] becomes $x =
     * @('a.jar','b''c.jar'), and an empty list becomes @().
     */
    private static void appendArray(StringBuilder out, String variable, List<String> values) {
        out.append(variable).append(" = @(");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                out.append(',');
            }
            out.append('\'').append(psQuote(values.get(i))).append('\'');
        }
        out.append(")\r\n");
    }

    /**
     * In a single-quoted PowerShell string only the quotes need escaping, by doubling: it's
     * becomes 'it''s'. PowerShell also ends the string at the typographic quotes U+2018 to U+201B,
     * so those are doubled too.
     */
    private static String psQuote(String value) {
        // The capture group keeps the exact quote character, so each matched quote is doubled as
        // itself.
        return value.replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1");
    }

    private static boolean isWindows() {
        // Substring match on the lower-cased os.name; a missing property counts as not Windows.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /**
     * Prepends the UTF-8 byte order mark, because Windows PowerShell reads BOM-less scripts in the
     * ANSI code page and would garble non-ASCII paths.
     */
    private static void writeUtf8Bom(Path target, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        byte[] bytes = new byte[body.length + 3];
        bytes[0] = (byte) 0xEF;
        bytes[1] = (byte) 0xBB;
        bytes[2] = (byte) 0xBF;
        System.arraycopy(body, 0, bytes, 3, body.length);
        Files.write(target, bytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
    }
}
