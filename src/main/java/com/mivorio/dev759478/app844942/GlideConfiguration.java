package com.mivorio.dev759478.app844942;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	@Override
	public final void a(f_2 builder) {
		// Prefers four-byte ARGB_8888 decoding to lower-quality formats.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
