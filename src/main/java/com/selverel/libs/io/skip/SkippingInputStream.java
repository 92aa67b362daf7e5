/*
 * Makes skip() loop over the wrapped stream's skip until the full count is reached. When the
 * wrapped stream skips nothing, one byte is read to tell a stalled skip from the end of the
 * stream.
 */
package com.selverel.libs.io.skip;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream whose skip() keeps going until all the bytes asked for are skipped or the stream
 * ends, as BitmapFactory.decodeStream expects of the streams it reads.
 */
public class SkippingInputStream extends FilterInputStream {

	public SkippingInputStream(InputStream in) {
		super(in);
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = 0;
		// An n of zero or less skips nothing and returns 0.
		while (skipped < n) {
			long step = in.skip(n - skipped);
			// A zero step need not mean end of stream. A one-byte read settles it: -1 stops the
			// loop, and any other value counts as one skipped byte.
			if (step == 0) {
				if (read() < 0)
					break;
				step = 1;
			}
			skipped += step;
		}
		return skipped;
	}
}
