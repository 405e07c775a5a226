package at.grid.gui;

/**
 * Define interface method to be used outside gui.
 */
public interface
        ImagePanelInterface
{

/**
     * Convert image coordinates to screen coordinates.
     */
    public Point image2screen(double imageX, double imageY);
}
