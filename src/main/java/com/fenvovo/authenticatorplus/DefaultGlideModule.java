/*
 * Glide module that decodes bitmaps as ARGB_8888 and loads GlideUrl requests through an OkHttp
 * client.
 */
package com.fenvovo.authenticatorplus;

import android.content.Context;

import java.io.InputStream;

public class DefaultGlideModule implements com.bumptech.glide.module.GlideModule {
    @Override
    public void applyOptions(Context context, com.bumptech.glide.GlideBuilder builder) {
        // ARGB_8888 keeps alpha at 4 bytes per pixel, against 2 for RGB_565.
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, com.bumptech.glide.Glide glide) {
        glide.register(com.bumptech.glide.load.model.GlideUrl.class, InputStream.class,
                new com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader.Factory(new okhttp3.OkHttpClient()));
    }
}
