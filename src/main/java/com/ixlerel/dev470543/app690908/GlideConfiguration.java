package com.ixlerel.dev470543.app690908;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide options for this app: images are decoded as ARGB_8888.
 */
public class GlideConfiguration implements GlideModule {

    /**
     * ARGB_8888 uses four bytes per pixel, twice the memory of RGB_565.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // customize builder
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888); // higher quality than RGB_565
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
