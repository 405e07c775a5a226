/*
 * Loads images from a file or URL through ImageIO and turns every failure into an IOException: a
 * missing file, a null address or an unsupported format.
 */
package at.grid.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import javax.imageio.IIOException;
import javax.imageio.ImageIO;

/**
 * Loading of images through ImageIO, with an IIOException when the format is not supported.
 */
public class ImageHelper {

	private ImageHelper() {
	}

	public static BufferedImage loadImage(File f) throws IOException {
		if (f == null || !f.isFile()) {
			throw new IOException("image file not found: " + f);
		}
		// ImageIO.read returns null when no reader accepts the data; checkLoaded turns that into
		// an IIOException naming the source.
		return checkLoaded(ImageIO.read(f), f.getAbsolutePath());
	}

	public static BufferedImage loadImage(URL url) throws IOException {
		if (url == null) {
			throw new IOException("no image address");
		}
		return checkLoaded(ImageIO.read(url), url.toString());
	}

	private static BufferedImage checkLoaded(BufferedImage img, String source) throws IIOException {
		if (img == null) {
			throw new IIOException("unsupported image format: " + source);
		}
		return img;
	}
}
