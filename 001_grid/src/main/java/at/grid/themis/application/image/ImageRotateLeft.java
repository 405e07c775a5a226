/*
 * Turns an image 90 degrees counterclockwise, moves drawing points to match, and maps a point from
 * the turned frame back to the original. The new image swaps width and height, and each point (x,
 * y) becomes (y, width − x), using the original width. There are no parameters, so validation
 * always passes and a clone is a fresh instance.
 */
package at.grid.themis.application.image;

import at.grid.gui.Point;
import at.grid.gui.SimpleGeometry;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

public class ImageRotateLeft extends ImageCorrection {

  @Override
  protected ImageCorrectionResult applyToImage(BufferedImage bi, ArrayList<SimpleGeometry> geoms) {
    int height = bi.getHeight();
    int width = bi.getWidth();
    
    // Width and height swap for the quarter turn; the pixel type is kept.
    BufferedImage image = new BufferedImage(height, width, bi.getType());
    
    // Moves the source centre to the origin, turns by −90 degrees, then moves it to the centre of
    // the new image; with even sizes this sends (x, y) to (y, width − x), the same map applied to
    // the drawings below.
    AffineTransform at = new AffineTransform(); 

    // translate to make the rotation centered 
    at.translate(height / 2, width / 2); 

    // rotating 90 degrees counterclockwise
    at.rotate(Math.toRadians(-90));

    // translate to make the rotation centered 
    at.translate(-width / 2, -height / 2);
    
    // do the rotation
    Graphics2D g2 = image.createGraphics(); 
    g2.drawImage(bi, at, null); 
    g2.dispose();
  
    
    ArrayList<SimpleGeometry> correctedDrawings = new ArrayList<SimpleGeometry>();
    for (SimpleGeometry geom : geoms) {
      // Points are changed on a copy so the caller's geometries stay as they were. Example with
      // width 400: the top-right corner (400, 0) goes to (0, 0).
      SimpleGeometry geomCorr = new SimpleGeometry(geom, true);

      for (Point p : geomCorr.getPoints()) {
        double oldx = p.getX();
        double oldy = p.getY();
        
        p.setX(oldy);
        p.setY(width-oldx);
      }
      
      correctedDrawings.add(geomCorr);
    }
    
    return new ImageCorrectionResult(image, correctedDrawings);
  }

  @Override
  public SimpleGeometry reverseDrawing(BufferedImage bi, SimpleGeometry geom) {
    // bi must be the already rotated image, whose height equals the original width, so (x, y)
    // returns to (height − y, x); for example (0, 0) maps back to (400, 0). width is not used.
    int height = bi.getHeight();
    int width = bi.getWidth();
    
    SimpleGeometry geomCorr = new SimpleGeometry(geom, true);

    for (Point p : geomCorr.getPoints()) {
      double oldx = p.getX();
      double oldy = p.getY();
      
      p.setX(height - oldy);
      p.setY(oldx);
    }
    
    return geomCorr;
  }
  
  @Override
  protected boolean verifyParameters() {
    return true;
  }
  
  @Override
  public String toString() {
    return "ImageCorrection: rotate left";
  }
  
  @Override
  protected ImageCorrection getClone() {
    return new ImageRotateLeft();
  }

}
