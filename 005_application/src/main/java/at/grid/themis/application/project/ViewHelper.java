/*
 * Sets a Swing label's icon from an image file, scaled to given sizes or fitted to the label's
 * current size, and reports load failures in an error dialog with project-localized text. The
 * short overload passes height 0, and both clear the label text, even when loading fails.
 */
package at.grid.themis.application.project;

import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ThemisProject;
import at.grid.util.ImageHelper;
import at.grid.util.Util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOException;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class ViewHelper {

    public static void updateImage(JLabel lbl, File imagefile, int size, ThemisProject project) {
        updateImage(lbl, imagefile, size, 0, project);
    }

    public static void updateImage(JLabel lbl, File imagefile, int width, int height, ThemisProject project) {
        try {
            if (imagefile != null && imagefile.exists() && imagefile.isFile()) {
                BufferedImage img = ImageHelper.loadImage(imagefile);
                
                // -1 for both dimensions: fit the image into the label, keeping its aspect ratio
                if (width == -1 && height == -1) {
                    // Example: a 400x200 image (ratio 2.0) in a 100x100 label (ratio 1.0) is not
                    // narrower, so width becomes 100 and height stays -1 for resizeImage.
                    float ratio = (float) img.getWidth() / (float) img.getHeight();
                    float lblRatio = (float) lbl.getWidth() / (float) lbl.getHeight();
                    if (ratio < lblRatio) {
                        height = lbl.getHeight();
                    }
                    else {
                        width = lbl.getWidth();
                    }
                }
                
                lbl.setIcon(new ImageIcon(Util.resizeImage(img, width, height, 2)));
            }
        }
        catch (IIOException ex) {
            Dialogs.getInstance().showErrorDialog(project.getResourceText("error.image-file-type") + ": " + imagefile.getAbsolutePath());
        }
        catch (IOException ex) {
            Dialogs.getInstance().showErrorDialog(project.getResourceText("error.image-file-access") + ": " + imagefile.getAbsolutePath());
        }

        lbl.setText("");
    }
}
