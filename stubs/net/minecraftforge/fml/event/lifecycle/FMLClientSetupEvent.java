// Stand-in for Forge's client setup event, which no registry here serves; the stand-in host posts it.
package net.minecraftforge.fml.event.lifecycle;

/**
 * Empty here; Forge's event offers enqueueWork through ParallelDispatchEvent.
 */
public class FMLClientSetupEvent {
}
