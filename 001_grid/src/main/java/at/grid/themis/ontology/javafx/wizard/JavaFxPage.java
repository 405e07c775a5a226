package at.grid.themis.ontology.javafx.wizard;

import javafx.scene.Node;

/**
 * Holds a wizard page's title, its content node and an enabled flag. All fields are fixed once the
 * page is constructed.
 */
public class JavaFxPage {
    public final String title;
    public final Node page;
    public final boolean enabled;

    /**
     * Create a page for page list.
     *
     * @param title   page title
     * @param page    page contents
     * @param enabled page enabled flag
     */
    public JavaFxPage(String title, Node page, boolean enabled) {
	this.title = title;
	this.page = page;
	this.enabled = enabled;
    }
}
