/*
 * Registers a one-shot client-setup listener on the mod event bus that runs the update check on a
 * background thread. Any exception escaping that check is logged and turned into an ERROR status
 * whose single detail names the root cause.
 */
package com.calvedex.updater.client;

import com.calvedex.updater.ImproveUpdaterMod;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Единая точка входа updater-а на клиенте.
 *
 * Проверка и подготовка обновления запускаются один раз, после FMLClientSetupEvent,
 * асинхронно, без блокировки обычной модовой загрузки.
 */
public final class ClientUpdater {
    /**
     * Keeps the check to one run even if the setup listener fires more than once.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean(false);

    private ClientUpdater() {
    }

    public static void init() {
        FMLJavaModLoadingContext.get().getModEventBus().addListener(ClientUpdater::onClientSetup);
    }

    private static void onClientSetup(FMLClientSetupEvent event) {
        if (!STARTED.compareAndSet(false, true)) {
            return;
        }

        // runAsync without an executor uses ForkJoinPool.commonPool, so the setup event returns at
        // once and mod loading is not held up.
        CompletableFuture.runAsync(UpdateCoordinator::checkAndPrepareUpdate)
                .exceptionally(throwable -> {
                    ImproveUpdaterMod.LOGGER.error("[ImproveUpdater] Unhandled update task error.", throwable);
                    StatusPublisher.publish(
                            "ERROR",
                            "Ошибка обновления",
                            "",
                            List.of(safeMessage(throwable))
                    );
                    return null;
                });
    }

    /**
     * Walks to the deepest cause so the CompletionException wrapper from runAsync is not what gets
     * shown. For example, an IOException with message "x" gives "IOException: x", and a blank
     * message gives just "IOException".
     */
    private static String safeMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        String message = current.getMessage();
        return current.getClass().getSimpleName() + (message == null || message.isBlank() ? "" : ": " + message);
    }
}
