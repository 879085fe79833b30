package com.ixlerel.dev470543.app690908;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;

/**
 * Glide options for this app: images are decoded as ARGB_8888.
 */
public class GlideConfiguration implements a {

    /**
     * ARGB_8888 uses four bytes per pixel, twice the memory of RGB_565.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // customize builder
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888; // higher quality than RGB_565
    }
}
