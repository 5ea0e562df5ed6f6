// Stand-in for Minecraft's Block (a block type with its states and a few behaviour flags).
package net.minecraft.world.level.block;

import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

public class Block {
    /** BLOCK_STATE_REGISTRY: every registered block's states, numbered in order of registration. */
    public static final IdMapper<BlockState> f_49791_ = new IdMapper<>();

    private final boolean air;
    private final FluidState fluid;
    private final boolean randomlyTicking;
    private final StateDefinition stateDefinition;

    public Block(boolean air, boolean liquid, boolean randomlyTicking, Property<?>... properties) {
        this.air = air;
        this.fluid = liquid ? FluidState.LIQUID : FluidState.EMPTY;
        this.randomlyTicking = randomlyTicking;
        this.stateDefinition = new StateDefinition(this, properties);
    }

    /** getStateDefinition. */
    public StateDefinition m_49965_() { return stateDefinition; }

    /** defaultBlockState. */
    public BlockState m_49966_() { return stateDefinition.getPossibleStates().get(0); }

    public boolean isAir() { return air; }

    public FluidState fluidState() { return fluid; }

    public boolean isRandomlyTicking() { return randomlyTicking; }

    private int lightBlock = 15;
    private boolean noCollision;

    /** Set while registering: the light the block stops, 0 to 15 (15 unless set). */
    public Block lightBlock(int level) {
        this.lightBlock = level;
        return this;
    }

    /** Set while registering: entities pass through the block. */
    public Block noCollision() {
        this.noCollision = true;
        return this;
    }

    /** The light the block stops: none for air, one for liquids, else as set. */
    public int getLightBlock() { return air ? 0 : !fluid.m_76178_() ? 1 : lightBlock; }

    /** Whether entities collide with it: not air, not liquid, not set as passable. */
    public boolean hasCollision() { return !air && fluid.m_76178_() && !noCollision; }

    @Override public String toString() {
        return "Block{" + BuiltInRegistries.f_256975_.m_7981_(this) + "}";
    }
}
