// Stand-in for Forge's mod event bus, which no registry here serves: it only carries client setup.
package net.minecraftforge.eventbus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public final class EventBus {
    private final List<Consumer<FMLClientSetupEvent>> listeners = new CopyOnWriteArrayList<>();

    /**
     * Takes only client setup listeners, unlike Forge's addListener, which accepts any Event type.
     */
    public void addListener(Consumer<FMLClientSetupEvent> listener) {
        listeners.add(listener);
    }

    /**
     * Calls every listener added so far, in the order they were added.
     */
    public void post(FMLClientSetupEvent event) {
        listeners.forEach(listener -> listener.accept(event));
    }
}
