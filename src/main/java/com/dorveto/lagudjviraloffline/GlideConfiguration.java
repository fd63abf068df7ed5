package com.dorveto.lagudjviraloffline;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a_2
{
	@Override
	public final void a(f_2 builder)
	{
		// Decoding prefers 32-bit ARGB_8888 over lower-quality formats.
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}
}
