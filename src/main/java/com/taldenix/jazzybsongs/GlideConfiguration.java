package com.taldenix.jazzybsongs;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    // Decode images as ARGB_8888 instead of the default format.
    @Override public final void a(f_2 builder) {
        // The builder field g takes the preferred decode format.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
