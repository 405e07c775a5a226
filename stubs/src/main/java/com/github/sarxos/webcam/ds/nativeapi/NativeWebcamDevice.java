// Stand-in webcam device of NativeWebcamDriver
// (webcam-capture-driver-native 0.3.12, not served by any registry).
package com.github.sarxos.webcam.ds.nativeapi;

import com.github.sarxos.webcam.WebcamDevice;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * Each frame is the still image read from a file when the device opens, scaled to fit the chosen
 * resolution with its proportions kept.
 */
public class NativeWebcamDevice implements WebcamDevice {

	private final File file;
	private BufferedImage image = null;
	private Dimension size = null;
	private Dimension resolution = null;
	private boolean open = false;

	public NativeWebcamDevice(File file) {
		this.file = file;
	}

	@Override
	public String getName() {
		return "Standbild " + file.getName();
	}

	/** The image's own size, then VGA. */
	@Override
	public Dimension[] getResolutions() {
		return new Dimension[] { getImageSize(), new Dimension(640, 480) };
	}

	@Override
	public synchronized Dimension getResolution() {
		return resolution == null ? getImageSize() : resolution;
	}

	@Override
	public synchronized void setResolution(Dimension d) {
		resolution = d;
	}

	@Override
	public synchronized BufferedImage getImage() {
		if (!open) return null;
		// A new image for each frame, as a camera delivers; callers may draw on it.
		return copy(image, getResolution());
	}

	private static BufferedImage copy(BufferedImage src, Dimension d) {
		BufferedImage out = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// as a camera sees it: the picture keeps its proportions, centred on a white background
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, d.width, d.height);
		double scale = Math.min((double) d.width / src.getWidth(), (double) d.height / src.getHeight());
		int w = (int) Math.round(src.getWidth() * scale), h = (int) Math.round(src.getHeight() * scale);
		g.drawImage(src, (d.width - w) / 2, (d.height - h) / 2, w, h, null);
		g.dispose();
		return out;
	}

	@Override
	public synchronized void open() {
		if (open) return;
		// Opening reads the image file instead of starting a native camera, and throws
		// UncheckedIOException if the file is not an image.
		image = read();
		open = true;
	}

	@Override
	public synchronized void close() {
		open = false;
		image = null;
	}

	@Override
	public void dispose() {
		close();
	}

	@Override
	public synchronized boolean isOpen() {
		return open;
	}

	private synchronized Dimension getImageSize() {
		if (size == null) {
			BufferedImage img = image != null ? image : read();
			size = new Dimension(img.getWidth(), img.getHeight());
		}
		return size;
	}

	private BufferedImage read() {
		try {
			BufferedImage img = ImageIO.read(file);
			if (img == null) throw new IOException("Not an image file: " + file.getAbsolutePath());
			return img;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
