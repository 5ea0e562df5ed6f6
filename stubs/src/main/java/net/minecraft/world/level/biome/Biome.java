// Stand-in for Minecraft's Biome (here a plain value that registries hold).
package net.minecraft.world.level.biome;

public class Biome {
}
