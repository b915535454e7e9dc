/*
 * Configures Glide through its GlideModule hook so decoded images prefer the 32-bit ARGB_8888
 * format, and it adds no components of its own.
 */
package com.taldenix.jazzybsongs;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    // Decode images as ARGB_8888 instead of the default format.
    @Override public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its default loaders and decoders.
     */
    @Override public final void registerComponents(Context context, Glide glide) {
    }
}
