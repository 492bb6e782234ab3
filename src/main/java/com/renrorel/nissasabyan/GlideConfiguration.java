package com.renrorel.nissasabyan;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Ask the builder to prefer 32-bit ARGB decoding over lower-memory formats.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
