/*
 * Base for image corrections driven by named parameters. Callers set numeric parameters, then call
 * apply. apply runs the subclass's verifyParameters check and, only if that passes and an image is
 * given, its applyToImage; otherwise it returns null. Subclasses also map drawings back onto the
 * uncorrected image with reverseDrawing and copy themselves with getClone.
 */
package at.grid.themis.application.image;

import at.grid.gui.SimpleGeometry;
import at.grid.util.Util;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class ImageCorrection {

    /**
     * Values are kept as text; setParameter stores Double.toString, so a value of 10 is stored as
     * "10.0".
     */
    HashMap<String, String> parameters = new HashMap<>();
    String verificationOutput = null;

    public void setParameter(String key, double val) {
        parameters.put(key, Double.toString(val));
    }

    public String getParameter(String key, String defaultValue) {

        return parameters.getOrDefault(key, defaultValue);
    }

    public double getParameterAsDouble(String key, double defaultValue) {
        String s = parameters.getOrDefault(key, Double.toString(defaultValue));

        // A missing key yields the default as text, so absent and stored values both go through
        // Util.parseDouble with the same fallback.
        return Util.parseDouble(s, defaultValue);
    }

    public int getParameterAsInt(String key, int defaultValue) {
        String s = parameters.getOrDefault(key, Integer.toString(defaultValue));

        // Parameters written by setParameter are in double form such as "10.0", and that text is
        // what reaches Util.parseInt here.
        return Util.parseInt(s, defaultValue);
    }

    public ImageCorrectionResult apply(final BufferedImage bi, final ArrayList<SimpleGeometry> geoms) {

        // Parameters are checked before the null test on the image, and both must pass before the
        // subclass sees the image.
        if (verifyParameters() && bi != null) {
            return applyToImage(bi, geoms);
        } else {
            return null;
        }
    }

    public String getVerificationOutput() {
        return verificationOutput;
    }

    protected abstract boolean verifyParameters();

    protected abstract ImageCorrectionResult applyToImage(final BufferedImage bi,final ArrayList<SimpleGeometry> geoms);
    
    public abstract SimpleGeometry reverseDrawing(final BufferedImage bi, final SimpleGeometry geom);

    protected abstract ImageCorrection getClone();

}
