/*
 * Immutable holder that pairs a JavaFX node with a display title and an enabled flag; it is the
 * item type of the wizard page list.
 */
package at.grid.themis.ontology.javafx.wizard;

import javafx.scene.Node;

public class JavaFxPage {
    private final String title;
    public final Node page;
    private final boolean enabled;

    public JavaFxPage(String title, Node page, boolean enabled) {
        this.title = title;
        this.page = page;
        this.enabled = enabled;
    }

    public String getTitle() {
        return title;
    }

    public Node getPage() {
        return page;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
