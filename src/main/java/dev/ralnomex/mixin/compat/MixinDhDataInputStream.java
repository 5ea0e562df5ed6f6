/*
 * Makes `DhDataInputStream.create` build its byte-array streams as `UnsyncByteArrayInputStream`
 * instead of `ByteArrayInputStream`. Every (buf, offset, length) construction is swapped, but only
 * the second whole-array construction is.
 */
package dev.ralnomex.mixin.compat;

import dev.ralnomex.compat.UnsyncByteArrayInputStream;

import java.io.ByteArrayInputStream;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.core.util.objects.dataStreams.DhDataInputStream", remap = false)
public abstract class MixinDhDataInputStream {
	/**
	 * Both redirects use this full descriptor, so it must match `create`'s signature exactly or
	 * neither applies.
	 */
	@Unique
	private static final String RALNOMEX$CREATE =
		"create([BLcom/seibel/distanthorizons/api/enums/config/EDhApiDataCompressionMode;Lcom/seibel/distanthorizons/core/util/objects/pooling/PhantomArrayList$PhantomArrayListCheckout;)Lcom/seibel/distanthorizons/core/util/objects/dataStreams/DhDataInputStream;";

	// byte-array slice streams -> non-synchronised stream
	@Redirect(method = RALNOMEX$CREATE, at = @At(value = "NEW",
		target = "([BII)Ljava/io/ByteArrayInputStream;"))
	private static ByteArrayInputStream ralnomex$unsyncSlice(byte[] buf, int offset, int length) {
		// Returning the subclass fits the declared `ByteArrayInputStream` type, so code inside
		// `create` is unchanged.
		return new UnsyncByteArrayInputStream(buf, offset, length);
	}

	// second whole-array stream -> non-synchronised stream
	@Redirect(method = RALNOMEX$CREATE, at = @At(value = "NEW",
		target = "([B)Ljava/io/ByteArrayInputStream;", ordinal = 1))
	private static ByteArrayInputStream ralnomex$unsync(byte[] buf) {
		// With ordinal 1, the first whole-array construction (ordinal 0) stays a plain
		// `ByteArrayInputStream`.
		return new UnsyncByteArrayInputStream(buf);
	}
}
