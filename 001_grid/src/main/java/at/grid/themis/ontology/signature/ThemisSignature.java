/*
 * Holds a signer's name, function and optional signature image, and can write that image to a JPEG
 * temp file. setSignature copies any given image into a new RGB buffer, so the stored image is
 * independent of the caller's and has no alpha channel.
 */
package at.grid.themis.ontology.signature;

import at.grid.themis.ontology.ThemisApplication;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.openide.util.Exceptions;

public class ThemisSignature {

    private String name;
    private String function;
    private BufferedImage signature;

    public ThemisSignature() {
        this("", "");
    }

    public ThemisSignature(String name, String function) {
        this(name, function, null);
    }

    public ThemisSignature(String name, String function, BufferedImage signature) {
        this.name = name;
        this.function = function;
        this.signature = signature;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFunction() {
        return function;
    }

    public boolean hasFunction() {
        return function != null && !"".equals(function);
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public BufferedImage getSignature() {
        return signature;
    }

    /**
     * Each call writes a new file with a random name in the project's temp location and returns
     * it. When the image is null or the write fails, this call writes nothing to it, so callers
     * cannot rely on the file existing.
     */
    public File getSignatureFile() {
        String uuid = UUID.randomUUID().toString();
        File f = new File(ThemisApplication.getInstance().getProject().getTempfileLocation(), uuid + ".jpg");
        try {
            if (signature != null) {
                ImageIO.write(signature, "jpg", f);
            }
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
        return f;
    }

    public void setSignature(BufferedImage sig) {
        if (sig == null) {
            this.signature = null;
        } else {
            // The fresh image's pixels start as black, so transparent areas of the source end up
            // black after drawing.
            signature = new BufferedImage(sig.getWidth(), sig.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D gg = signature.createGraphics();
            gg.drawImage(sig, 0, 0, null);
            gg.dispose();
        }
    }

    @Override
    public String toString() {
        return name + " (" + function + ") " + (signature == null ? "not signed" : "signed");
    }

    /**
     * Empty means both name and function are null or empty. The image is not considered.
     */
    public boolean isEmpty() {
        return (name == null || "".equals(name)) && (function == null || "".equals(function));
    }

}
