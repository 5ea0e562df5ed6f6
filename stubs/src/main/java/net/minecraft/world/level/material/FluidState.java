// Stand-in for Minecraft's FluidState (here only whether a block holds a fluid).
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(true);
    public static final FluidState LIQUID = new FluidState(false);

    private final boolean empty;

    private FluidState(boolean empty) { this.empty = empty; }

    /** isEmpty. */
    public boolean m_76178_() { return empty; }
}
