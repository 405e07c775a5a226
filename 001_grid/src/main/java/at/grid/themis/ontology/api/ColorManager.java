package at.grid.themis.ontology.api;

/**
 * Color checks and name lookup, with colors passed as int values.
 */
public interface ColorManager {
	
	
	public boolean isBright(int color);
	
	public boolean isDark(int color);
	
	/**
	 * Resolves a color by it's name. 
	 */
	public int getColorFromString(String colorStr);
}
