package com.fenvovo.authenticatorplus;

import android.content.Context;

import java.io.InputStream;

/**
 * Glide setup: prefers ARGB_8888 decoding and routes loads through the OkHttp3 integration's
 * loader factory.
 */
public class DefaultGlideModule implements com.bumptech.glide.e.a_2 {
    @Override
    public void a(Context context, com.bumptech.glide.h_2 builder) {
        builder.a(com.bumptech.glide.load.a_2.PREFER_ARGB_8888);
    }

    @Override
    public void a(Context context, com.bumptech.glide.g_2 glide) {
        glide.a(com.bumptech.glide.load.c.d_2.class, InputStream.class,
                new com.bumptech.glide.integration.okhttp3.b_2.a_2(new e.u()));
    }
}
