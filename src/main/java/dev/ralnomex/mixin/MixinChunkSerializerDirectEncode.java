package dev.ralnomex.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import dev.ralnomex.chunkio.DirectPaletteEncoder;
import dev.ralnomex.worldgen.ForeignHooks;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Section-serialization fast path. {@code ChunkSerializer.write} saves each section's block-state and biome
 * containers via {@code Codec.encodeStart}; for {@code NbtOps} the palette tag is built directly by
 * {@link DirectPaletteEncoder} instead. On by default ({@code ralnomex.io.directPaletteEncode}); with
 * {@code DirectPaletteEncoder.VERIFY} the vanilla tag is also encoded, compared and saved. Declined containers,
 * other codecs and foreign hooks on the pack path fall back to vanilla.
 */
@Mixin(ChunkSerializer.class)
public abstract class MixinChunkSerializerDirectEncode {

    /**
     * The block-state container codec, compared by identity to tell block-state encodes from biome
     * ones.
     */
    @Shadow @Final private static Codec<PalettedContainer<BlockState>> f_188227_;

    /**
     * Read once at class load; a false value sends every section encode to vanilla.
     */
    @Unique private static final boolean RALNOMEX$ENABLED =
        Boolean.parseBoolean(System.getProperty("ralnomex.io.directPaletteEncode", "true"));

    /** makeBiomeCodec builds a new codec per call; note the last one on return so the write path
     *  can tell the biome container from the block-state one. Per-thread — same thread noting + consuming. */
    @Unique private static final ThreadLocal<Object[]> RALNOMEX$BIOME_CODEC =
        ThreadLocal.withInitial(() -> new Object[2]);

    /** Compatibility state across the three hooked targets (0 = undecided, 1 = unhooked). */
    @Unique private static volatile byte ralnomex$hooks;

    /** Note the biome container codec {@code makeBiomeCodec} just built, paired w/ the registry it bound, for
     *  {@link #ralnomex$directPalettes} to identify. */
    @ModifyReturnValue(method = "makeBiomeCodec", at = @At("RETURN"))
    private static Codec<PalettedContainerRO<Holder<Biome>>> ralnomex$noteBiomeCodec(
            Codec<PalettedContainerRO<Holder<Biome>>> codec,
            @Local(argsOnly = true) Registry<Biome> registry) {
        // Overwrites the previous note, so only the latest biome codec built on this thread is
        // recognized.
        Object[] last = RALNOMEX$BIOME_CODEC.get();
        last[0] = codec;
        last[1] = registry;
        return codec;
    }

    /** The section encode: NBT encodes of a {@link PalettedContainer} go through the fast path, the rest to vanilla. */
    @WrapOperation(
        method = "write",
        at = @At(value = "INVOKE", target = "Lcom/mojang/serialization/Codec;encodeStart(Lcom/mojang/serialization/DynamicOps;Ljava/lang/Object;)Lcom/mojang/serialization/DataResult;")
    )
    private static DataResult ralnomex$directPalettes(Codec codec, DynamicOps ops, Object obj, Operation<DataResult> original) {
        // Only NBT encodes of a concrete PalettedContainer qualify; other ops or read-only
        // containers go straight to vanilla.
        if (ops == NbtOps.f_128958_ && obj instanceof PalettedContainer<?> container) {
            // The timer covers the whole encode, including any vanilla fallback or verify pass.
            if (DirectPaletteEncoder.TIMING) {
                long t0 = System.nanoTime();
                DataResult result = ralnomex$encode(codec, container, original);
                DirectPaletteEncoder.time(System.nanoTime() - t0);
                return result;
            }
            return ralnomex$encode(codec, container, original);
        }
        return original.call(codec, ops, obj);
    }

    @Unique
    private static DataResult ralnomex$encode(Codec codec, PalettedContainer<?> container,
                                                Operation<DataResult> original) {
        // The hook check only runs when the property is enabled, because of short-circuit
        // evaluation.
        if (RALNOMEX$ENABLED && ralnomex$unhooked()) {
            CompoundTag direct = null;
            if (codec == f_188227_) {
                direct = DirectPaletteEncoder.blockStates((PalettedContainer<BlockState>) container);
            } else {
                Object[] last = RALNOMEX$BIOME_CODEC.get();
                // Identity match against this thread's noted codec; a codec from another call or
                // thread falls through to vanilla.
                if (codec == last[0]) {
                    direct = DirectPaletteEncoder.biomes((PalettedContainer<Holder<Biome>>) container, (Registry<Biome>) last[1]);
                }
                // Other PalettedContainer codec → vanilla.
            }
            // A null tag means the encoder declined this container.
            if (direct == null) {
                DirectPaletteEncoder.noteDeclined();
                return original.call(codec, NbtOps.f_128958_, container); // vanilla encode
            }
            DirectPaletteEncoder.noteDirect();
            // Verify encodes twice and returns vanilla's result, so saved bytes never come from
            // the direct tag.
            if (DirectPaletteEncoder.VERIFY) {
                DataResult vanilla = original.call(codec, NbtOps.f_128958_, container);
                DirectPaletteEncoder.verify(direct, vanilla.result().orElse(null));
                return vanilla; // shadow mode: still save the authoritative vanilla bytes
            }
            return DataResult.success(direct);
        }
        return original.call(codec, NbtOps.f_128958_, container);
    }

    @Unique
    private static boolean ralnomex$unhooked() {
        byte state = ralnomex$hooks;
        // Undecided (0) is never cached, so the lookup repeats on later calls until ForeignHooks
        // decides.
        if (state == 0) {
            state = ForeignHooks.state("Direct palette encoding (PalettedContainer.pack)",
                "net.minecraft.world.level.chunk.PalettedContainer#pack",
                "net.minecraft.world.level.chunk.HashMapPalette#idFor",
                "net.minecraft.world.level.chunk.HashMapPalette#getEntries");
            if (state != 0) {
                ralnomex$hooks = state;
            }
        }
        // Any decided value other than 1 keeps every encode on vanilla.
        return state == 1;
    }
}
