package at.grid.themis.ontology.interfaces;

/**
 * Resolves strings to int colors and classifies int colors by brightness.
 */
public interface ColorManager {

    public abstract boolean isBright(int color);

    public abstract boolean isDark(int color);

    /**
     * Gets the color for a given string.
     * @param name String to search for color code
     * @return integer color
     */
    public abstract int getColorFromString(String name);
}
