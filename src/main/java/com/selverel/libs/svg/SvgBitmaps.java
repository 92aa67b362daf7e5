/*
 * load reads and parses one file through AndroidSVG, and turns parse errors into IOException.
 * loadDimensions reports the document's own size. renderSvgToBitmap stretches the whole document
 * to the requested bitmap size by giving it a view box and 100% sides. tryLoadDrawable combines
 * the two, so the file is read and parsed twice. It returns null instead of throwing when reading
 * fails or the document has no size.
 */
package com.selverel.libs.svg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.selverel.geometry.Vector2D;
import com.selverel.utils.AppKeys;
import com.selverel.utils.FilePaths;

import java.io.IOException;
import java.io.InputStream;

/**
 * SVG files (any path FilePaths.openInputStream2 reads) through AndroidSVG: their document size,
 * and bitmaps of them at a given size.
 */
public class SvgBitmaps {

	static SVG load(String path) throws IOException {
		InputStream stream = FilePaths.openInputStream2(path);
		// The finally block closes the stream even when parsing fails.
		try {
			return SVG.getFromInputStream(stream);
		} catch (SVGParseException e) {
			// Wrapping the parse error lets callers handle a single exception type.
			throw new IOException("could not parse " + path, e);
		} finally {
			stream.close();
		}
	}

	/**
	 * The document width and height; a side that the file doesn't give is -1.
	 */
	public static Vector2D loadDimensions(String path) throws IOException {
		SVG svg = load(path);
		return new Vector2D(svg.getDocumentWidth(), svg.getDocumentHeight());
	}

	/**
	 * The whole document scaled to width x height.
	 */
	public static Bitmap renderSvgToBitmap(String path, int width, int height, Bitmap.Config config) throws IOException {
		SVG svg = load(path);
		// the document is scaled to the bitmap through its view box: it needs one, and its own
		// width and height would otherwise fix its size
		try {
			if (svg.getDocumentViewBox() == null)
				svg.setDocumentViewBox(0, 0, svg.getDocumentWidth(), svg.getDocumentHeight());
			// With 100% sides, the document fills whatever viewport renderToCanvas is given.
			svg.setDocumentWidth("100%");
			svg.setDocumentHeight("100%");
		} catch (SVGParseException e) {
			throw new IOException(e);
		}
		// createBitmap throws if width or height is zero or less.
		Bitmap bitmap = Bitmap.createBitmap(width, height, config);
		svg.renderToCanvas(new Canvas(bitmap), new RectF(0, 0, width, height));
		return bitmap;
	}

	/**
	 * The document at its own size, or null when it can't be read or has no size.
	 */
	public static Drawable tryLoadDrawable(String path) {
		try {
			Vector2D size = loadDimensions(path);
			// This check keeps a missing side of -1 from reaching createBitmap.
			if (size.x <= 0 || size.y <= 0)
				return null;
			// Sizes are rounded, so a 23.6 x 40.2 document becomes a 24 x 40 bitmap.
			Bitmap bitmap = renderSvgToBitmap(path, Math.round(size.x), Math.round(size.y), Bitmap.Config.ARGB_8888);
			// The drawable takes its density from the application context's resources.
			return new BitmapDrawable(AppKeys.getContext().getResources(), bitmap);
		} catch (IOException e) {
			return null;
		}
	}
}
