/*
 * Crops an image to the rectangle between two corner points and shifts drawings by the crop
 * offset. The four corner coordinates are stored as parameters, and apply reaches applyToImage
 * only when all four are set. reverseDrawing adds back the same offsets that applyToImage
 * subtracts.
 */
package at.grid.themis.application.image;

import at.grid.gui.Point;
import at.grid.gui.SimpleGeometry;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

public class ImageCrop extends ImageCorrection {

    public static final String UPPERLEFT_X = "upperleftx";
    public static final String UPPERLEFT_Y = "upperlefty";
    public static final String LOWERRIGHT_X = "lowerrightx";
    public static final String LOWERRIGHT_Y = "lowerrighty";

    @Override

    public ImageCorrectionResult applyToImage(final BufferedImage bi, final ArrayList<SimpleGeometry> geoms)  {
        
        int height = bi.getHeight();
        int width = bi.getWidth();
        // On the apply path these defaults are never used, because verifyParameters requires all
        // four keys. reverseDrawing is public and does no check, so a missing key there falls back
        // to these values.
        int ulx = getParameterAsInt(UPPERLEFT_X, width);
        int uly = getParameterAsInt(UPPERLEFT_Y, height);
        int lrx = getParameterAsInt(LOWERRIGHT_X, 0);
        int lry = getParameterAsInt(LOWERRIGHT_Y, 0);
        
        // abs and min let the corners arrive in either order. For example, ulx=10, uly=20,
        // lrx=110, lry=70 gives a 100 by 50 region starting at (10, 20).
        height = Math.abs(uly-lry);
        width = Math.abs(ulx-lrx);
        

        // A region reaching outside the image makes getSubimage throw instead of returning an
        // image.
        BufferedImage image = bi.getSubimage(Math.min(ulx, lrx), Math.min(uly, lry), width, height);
        
        ArrayList<SimpleGeometry> correctedDrawings = new ArrayList<>();
        for (SimpleGeometry geom : geoms) {
            SimpleGeometry geomCorr = new SimpleGeometry(geom, true);
            for( Point p : geomCorr.getPoints()) {
                double oldx = p.getX();
                double oldy = p.getY();
                p.setX(oldx-ulx);
                p.setY(oldy-lry);
            }
            correctedDrawings.add(geomCorr);
        }

        return new ImageCorrectionResult(image, correctedDrawings);
    }
    
    @Override
    public SimpleGeometry reverseDrawing( final BufferedImage bi, final SimpleGeometry geom) {
        int height = bi.getHeight();
        int width = bi.getWidth();
        int ulx = getParameterAsInt(UPPERLEFT_X, width);
        int uly = getParameterAsInt(UPPERLEFT_Y, height);
        int lrx = getParameterAsInt(LOWERRIGHT_X, 0);
        int lry = getParameterAsInt(LOWERRIGHT_Y, 0);

        SimpleGeometry geomCorr = new SimpleGeometry(geom, true);
        for( Point p : geomCorr.getPoints()) {
            double oldx = p.getX();
            double oldy = p.getY();
            // With the same four parameters set, this adds exactly what applyToImage subtracted,
            // so applying and then reversing puts each point back where it was.
            p.setX(oldx+ulx);
            p.setY(oldy+lry);
        }
        return geomCorr;
    }
        
    @Override
    protected boolean verifyParameters() {

        // Checks presence only; values, order and image bounds are left to applyToImage.
        return parameters.get(UPPERLEFT_X) != null
                && parameters.get(UPPERLEFT_Y) != null
                && parameters.get(LOWERRIGHT_X) != null
                && parameters.get(LOWERRIGHT_Y) != null;
    }

    @Override
    public String toString() {

        // Prints the raw stored text, which shows "null" for any corner not yet set.
        return "ImageCorrection: crop " + parameters.get(UPPERLEFT_X)
                + " / "
                + parameters.get(UPPERLEFT_Y)
                + " -> "
                + parameters.get(LOWERRIGHT_X)
                + " / "
                + parameters.get(LOWERRIGHT_Y);

    }

    @Override
    protected ImageCorrection getClone() {
        // Each value is re-parsed from the Double.toString text that setParameter wrote, so the
        // copy ends up holding the same strings.
        ImageCorrection c = new ImageCrop();
        for (String p : parameters.keySet()) {
            c.setParameter(p, Double.parseDouble(parameters.get(p)));
        }
        return c;
    }

}
