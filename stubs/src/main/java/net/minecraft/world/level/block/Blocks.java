// Stand-in for Minecraft's Blocks (the registered blocks; a few of the real ones).
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

public final class Blocks {
    private Blocks() {}

    /** AIR. */
    public static final Block f_50016_ = register("air", new Block(true, false, false));
    public static final Block AIR = f_50016_;
    public static final Block STONE = register("stone", new Block(false, false, false));
    public static final Block DEEPSLATE = register("deepslate", new Block(false, false, false));
    public static final Block BEDROCK = register("bedrock", new Block(false, false, false));
    public static final Block DIRT = register("dirt", new Block(false, false, false));
    public static final Block GRASS_BLOCK = register("grass_block",
            new Block(false, false, true, BooleanProperty.create("snowy")));
    public static final Block SAND = register("sand", new Block(false, false, false));
    public static final Block GRAVEL = register("gravel", new Block(false, false, false));
    public static final Block WATER = register("water",
            new Block(false, true, false, IntegerProperty.create("level", 0, 15)));
    public static final Block LAVA = register("lava",
            new Block(false, true, true, IntegerProperty.create("level", 0, 15)));
    public static final Block PACKED_ICE = register("packed_ice", new Block(false, false, false));
    /** 512 states: enough to need the global palette. */
    public static final Block FIRE = register("fire", new Block(false, false, true,
            IntegerProperty.create("age", 0, 15), BooleanProperty.create("north"), BooleanProperty.create("east"),
            BooleanProperty.create("south"), BooleanProperty.create("west"), BooleanProperty.create("up")));

    /** Five properties, of which half and waterlogged share a bucket of the saved Properties compound. */
    public static final Block OAK_TRAPDOOR = register("oak_trapdoor", new Block(false, false, false,
            EnumProperty.create("facing", "north", "south", "west", "east"), EnumProperty.create("half", "top", "bottom"),
            BooleanProperty.create("open"), BooleanProperty.create("powered"), BooleanProperty.create("waterlogged")));

    /** Lets light through, has collision. */
    public static final Block GLASS = register("glass", new Block(false, false, false).lightBlock(0));
    /** Lets light through, no collision. */
    public static final Block GRASS = register("grass", new Block(false, false, false).lightBlock(0).noCollision());

    private static Block register(String name, Block block) {
        BuiltInRegistries.f_256975_.register(name, block);
        // States get their ids here, as each block registers, so the ids follow registration
        // order. Minecraft instead fills this state registry in one pass over the block registry
        // once every block in Blocks is registered, and sets up each state's cache in that pass;
        // this stub has no such pass.
        for (BlockState state : block.m_49965_().getPossibleStates()) Block.f_49791_.add(state);
        return block;
    }

    /** Properties as a helper for callers that build states. */
    public static <T extends Comparable<T>> Property<T> property(Block block, String name) {
        for (Property<?> property : block.m_49965_().m_61092_()) {
            if (property.m_61708_().equals(name)) return (Property<T>) property;
        }
        throw new IllegalArgumentException(name);
    }
}
