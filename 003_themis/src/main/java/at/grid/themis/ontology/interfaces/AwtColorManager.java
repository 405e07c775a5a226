/*
 * Classifies packed RGB colours as bright or dark by their channel sum against 310, and parses
 * "r,g,b" strings into packed RGB values through java.awt.Color.
 */
package at.grid.themis.ontology.interfaces;

/**
 *
 * AwtColorManager: A Simple implementation of ColorManager within Swing
 */
public class AwtColorManager implements ColorManager{
    @Override
    public boolean isBright(int color) {
        java.awt.Color c = new java.awt.Color(color);
        // Example: grey 0x808080 sums to 384 and is bright; 0x606060 sums to 288 and is dark.
        return c.getRed() + c.getGreen() + c.getBlue() >= 310;
    }

    @Override
    public boolean isDark(int color) {
        return !isBright(color);
    }

    @Override
    public int getColorFromString(String color) {
        String col[] = color.split(",");
        return (new java.awt.Color(Integer.parseInt(col[0]),Integer.parseInt(col[1]), Integer.parseInt(col[2]))).getRGB();
    }

}
