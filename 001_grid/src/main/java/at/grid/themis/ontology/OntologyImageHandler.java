package at.grid.themis.ontology;

import at.grid.util.Dimension;

import java.io.File;

/**
 * Interface used by the ontology classes to handle image related functions.
 */
public interface OntologyImageHandler {

	/**
	 * To know the image size 
	 * @param f the image file
	 * @return the dimension of the image
	 */
	Dimension getImageDimension(File f);


}
