/*
 * Reads the width, height and MIME type of an image file in the constructor, using the first
 * ImageIO reader that accepts the stream and asking only for the first image. Any failure leaves
 * the fields at their zero and null start values. The getters only return what the constructor
 * stored.
 */
package at.grid.util;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Size and MIME type of an image file, read from its header without decoding the pixels. A file
 * that is no readable image gives 0 x 0 and a null MIME type.
 */
public class ImageInfo {

	private int width;
	private int height;
	private String mimeType;

	public ImageInfo(File f) {
		if (f == null || !f.isFile()) {
			return;
		}
		try (ImageInputStream in = ImageIO.createImageInputStream(f)) {
			if (in == null) {
				return;
			}
			Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if (!readers.hasNext()) {
				return;
			}
			ImageReader reader = readers.next();
			try {
				// Seek-forward-only and ignore-metadata let the reader take the size from the
				// header without decoding pixels.
				reader.setInput(in, true, true);
				width = reader.getWidth(0);
				height = reader.getHeight(0);
				String[] mimes = reader.getOriginatingProvider().getMIMETypes();
				mimeType = mimes != null && mimes.length > 0 ? mimes[0] : "image/" + reader.getFormatName().toLowerCase();
			} finally {
				reader.dispose();
			}
		} catch (IOException | RuntimeException ex) {
			// Reset because width may already be set when the height or MIME lookup fails.
			width = 0;
			height = 0;
			mimeType = null;
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getLongSide() {
		return Math.max(width, height);
	}

	/** e.g. "image/jpeg"; null when the file is no readable image. */
	public String getMimeType() {
		return mimeType;
	}
}
