/*
 * Pairs a corrected image with the drawings adjusted to it, as returned by a correction. Both
 * fields are public and set straight from the constructor.
 */
package at.grid.themis.application.image;

import at.grid.gui.SimpleGeometry;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

public class ImageCorrectionResult {
    public BufferedImage bi;
    public ArrayList<SimpleGeometry> drawings;

    public ImageCorrectionResult(BufferedImage bi, ArrayList<SimpleGeometry> drawings) {
        this.bi = bi;
        this.drawings = drawings;
    }
    
}
