package at.grid.themis.ontology.javafx;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import org.openide.util.Lookup;

public class JavaFxUtilities {

    /**
     * Constructing a JFXPanel starts the JavaFX toolkit if needed. Repeated calls only create
     * unused panels. The JavaFX thread gets the platform's class loader as its context class loader: JavaFX resolves
     * resource paths (new ImageView("/...")) with it, and only that loader sees the modules' resources.
     */
    public static void ensureInitialized() {
        new JFXPanel();
        ClassLoader cl = Lookup.getDefault().lookup(ClassLoader.class);
        Platform.runLater(() -> Thread.currentThread().setContextClassLoader(cl));
    }

}
