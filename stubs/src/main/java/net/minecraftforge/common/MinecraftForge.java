// Stand-in for Forge's main event bus holder.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.IEventBus;

public final class MinecraftForge {
    public static final IEventBus EVENT_BUS = IEventBus.create();

    private MinecraftForge() {}
}
