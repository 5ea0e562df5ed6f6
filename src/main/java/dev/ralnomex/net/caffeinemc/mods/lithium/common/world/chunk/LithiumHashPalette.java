package dev.ralnomex.net.caffeinemc.mods.lithium.common.world.chunk;

/**
 * The relocated Lithium hash palette. Nothing in this version creates one; the direct palette encoder only
 * recognises its class.
 */
public final class LithiumHashPalette {
    private LithiumHashPalette() {}
}
