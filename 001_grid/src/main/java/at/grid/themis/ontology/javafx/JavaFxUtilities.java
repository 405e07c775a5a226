package at.grid.themis.ontology.javafx;

import javafx.embed.swing.JFXPanel;

public class JavaFxUtilities {

    /**
     * Constructing a JFXPanel starts the JavaFX toolkit if needed. Repeated calls only create
     * unused panels.
     */
    public static void ensureInitialized() {
        new JFXPanel();
    }

}
