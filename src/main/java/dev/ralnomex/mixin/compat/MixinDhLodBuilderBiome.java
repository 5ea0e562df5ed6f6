package dev.ralnomex.mixin.compat;

import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalIntRef;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;
import com.seibel.distanthorizons.core.wrapperInterfaces.chunk.IChunkWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IBiomeWrapper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Per-4×4×4 biome cell sharing in {@code LodDataBuilder.createFromChunk}.
 *
 * <p>Within one {@code createFromChunk} call, the last biome looked up is kept
 * together with its cell key; a following lookup in the same cell returns that
 * biome instead of calling {@code getBiome} again. Only the known chunk wrapper
 * class is cached; other implementations always use the plain call.
 */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.core.dataObjects.transformers.LodDataBuilder", remap = false)
public abstract class MixinDhLodBuilderBiome {
	@Unique
	private static final String RALNOMEX$WRAPPER =
		"com.seibel.distanthorizons.common.wrappers.chunk.ChunkWrapper_forge";

	/**
	 * The field is volatile so the class one builder thread records is visible to the others. A
	 * racing write can only store a class whose name matched.
	 */
	@Unique
	private static volatile Class<?> ralnomex$wrapperClass;

	/**
	 * Cell-keyed {@code getBiome} sharing for DH's chunk wrapper (see class javadoc).
	 */
	@Redirect(method = "createFromChunk",
		at = @At(value = "INVOKE",
			target = "Lcom/seibel/distanthorizons/core/wrapperInterfaces/chunk/IChunkWrapper;getBiome(III)Lcom/seibel/distanthorizons/core/wrapperInterfaces/world/IBiomeWrapper;",
			ordinal = 1))
	private static IBiomeWrapper ralnomex$cellBiome(IChunkWrapper chunk, int x, int y, int z,
		@Share("ralnomex$cell") LocalIntRef cell, @Share("ralnomex$biome") LocalRef<IBiomeWrapper> biome) {
		// only cache for the known wrapper; any other implementation falls back to the plain call
		Class<?> type = chunk.getClass();
		// This compares class identity on the fast path. The name is checked only on a mismatch,
		// such as the first call.
		if (type != ralnomex$wrapperClass) {
			if (!type.getName().equals(RALNOMEX$WRAPPER)) {
				return chunk.getBiome(x, y, z);
			}
			ralnomex$wrapperClass = type;
		}
		// x>>2 and z>>2 in bits 24+ and 16+, y>>2 in the low 16 bits; bit 30 keeps the key
		// from ever matching the initial shared value 0
		int key = 0x40000000 | (x >> 2 << 24) | (z >> 2 << 16) | ((y >> 2) & 0xFFFF);
		// @Share values live for one createFromChunk invocation, so a cached biome never carries
		// over to another chunk.
		if (cell.get() == key) {
			return biome.get();
		}
		IBiomeWrapper answer = chunk.getBiome(x, y, z);
		// Only the last cell is kept, so alternating between two cells calls getBiome every time.
		cell.set(key);
		biome.set(answer);
		return answer;
	}
}
