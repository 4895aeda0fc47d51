/*
 * Forge mod entry point: it publishes a CHECKING status with no version or details, then hands off
 * to ClientUpdater.init only on the physical client.
 */
package com.calvedex.updater;

import com.calvedex.updater.client.ClientUpdater;
import com.calvedex.updater.client.StatusPublisher;
import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Минимальный bootstrap updater-а.
 *
 * Публикует начальный статус и на клиенте регистрирует запуск проверки обновления.
 */
@Mod(ImproveUpdaterMod.MOD_ID)
public final class ImproveUpdaterMod {
    public static final String MOD_ID = "improve_updater";
    public static final Logger LOGGER = LogUtils.getLogger();

    public ImproveUpdaterMod() {
        // The status is published before the client-only branch, so it is set on every side the
        // mod loads on.
        StatusPublisher.publish("CHECKING", "Проверка версии сборки...", "", List.of());
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> ClientUpdater::init);

        LOGGER.info("[ImproveUpdater] Updater loaded.");
    }
}
