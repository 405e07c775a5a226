/*
 * Abstracts how the dimensions of an image file are determined.
 */
package at.grid.themis.ontology.api;

import at.grid.util.Dimension;

import java.io.File;

public interface OntologyImageHandler {
    
    Dimension getImageDimension(File file);
}
