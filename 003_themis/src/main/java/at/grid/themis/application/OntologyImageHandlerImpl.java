/*
 * Tries in turn each ImageIO reader that claims the stream and returns the first image's size from
 * the first reader that reads it. If one reader fails, the next is tried; only a failure to open
 * or close the stream is logged, and null is returned when no reader succeeds.
 */
package at.grid.themis.application;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.api.OntologyImageHandler;
import at.grid.util.Dimension;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Image handler set by the Installer: reads an image's width and height from the file header
 * through the registered ImageIO readers, without decoding the pixels.
 */
public class OntologyImageHandlerImpl implements OntologyImageHandler {

	/**
	 * Null when the file is missing or no reader understands it.
	 */
	@Override
	public Dimension getImageDimension(File file) {
		// Directories and missing files return null before any stream is opened.
		if (file == null || !file.isFile()) {
			return null;
		}
		try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
			if (in == null) {
				return null;
			}
			Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			while (readers.hasNext()) {
				ImageReader reader = readers.next();
				try {
					// Rewinds the stream, because a reader that failed before may have moved it
					// forward.
					in.seek(0);
					// The two true flags ask for forward-only reading and skipping metadata, which
					// is enough for width and height.
					reader.setInput(in, true, true);
					return new Dimension(reader.getWidth(0), reader.getHeight(0));
				} catch (IOException ex) {
					// try the next reader
				} finally {
					// Every reader is disposed, whether it succeeded or not; the Dimension is
					// already built before this runs.
					reader.dispose();
				}
			}
		} catch (IOException ex) {
			ThemisApplication.getLogger().log(Level.WARNING, "Bildgröße nicht lesbar: " + file.getAbsolutePath(), ex);
		}
		return null;
	}
}
