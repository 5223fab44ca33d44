package com.velvevan.songs.lasthits;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Stores PREFER_ARGB_8888 on the given builder and changes nothing else.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        (builder).g = DecodeFormat.PREFER_ARGB_8888;
    }
}
