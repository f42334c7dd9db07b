package com.galtevik.song.ringtone.kw;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	public GlideConfiguration() {
	}

	@Override
	public final void a(f_2 builder) {
		// PREFER_ARGB_8888 asks for full 32-bit colour bitmaps.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
