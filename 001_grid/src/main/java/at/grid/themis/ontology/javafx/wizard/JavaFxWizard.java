/*
 * Builds the wizard's navigation row in the button box inherited from the page list pane: cancel
 * on the left, back and next in the centre, finish on the right, separated by two growing regions.
 * Back and next move through selectPrevPage and selectNextPage, so each move still passes the
 * onPageChange check; at the first or last page the computed index falls outside the list and
 * nothing happens. Cancel and finish only forward their events to the abstract onCancel and
 * onSubmit. The superclass constructor runs its own private render first, so the button box
 * already exists here.
 */
package at.grid.themis.ontology.javafx.wizard;

import at.grid.themis.ontology.javafx.JavaFxIcon;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public abstract class JavaFxWizard extends JavaFxPageListPane {
    // gui elements
    private Button cancel;
    private Button submit;
    private Button prev;
    private Button next;

    /**
     * Create a new wizard.
     */
    public JavaFxWizard() {
	this.render();
    }

    /**
     * Render all necessary objects
     */
    private void render() {
	// button: cancel
	this.cancel = new Button("Abbrechen");
	this.cancel.setGraphic(new JavaFxIcon(JavaFxIcon.CANCEL, "#F44336", 18.0));
	this.cancel.setOnAction(event -> this.onCancel(event));
	this.cancel.setMinHeight(24.0);
	this.cancel.setMinWidth(100.0);
	this.getButtonBox().getChildren().add(this.cancel);

	Region r1 = new Region();
	HBox.setHgrow(r1, Priority.ALWAYS);
	this.getButtonBox().getChildren().add(r1);

	// button: prev
	this.prev = new Button("Zurück");
	this.prev.setOnAction(event -> this.selectPrevPage());
	this.prev.setMinHeight(24.0);
	this.prev.setMinWidth(100.0);
	this.getButtonBox().getChildren().add(this.prev);

	// button: next
	this.next = new Button("Weiter");
	this.next.setOnAction(event -> this.selectNextPage());
	this.next.setMinHeight(24.0);
	this.next.setMinWidth(100.0);
	this.getButtonBox().getChildren().add(this.next);

	Region r2 = new Region();
	HBox.setHgrow(r2, Priority.ALWAYS);
	this.getButtonBox().getChildren().add(r2);

	// button: submit
	this.submit = new Button("Fertig");
	this.submit.setGraphic(new JavaFxIcon(JavaFxIcon.CHECK_CIRCLE, "#4CAF50", 18.0));
	this.submit.setOnAction(event -> this.onSubmit(event));
	this.submit.setMinHeight(24.0);
	this.submit.setMinWidth(100.0);
	this.getButtonBox().getChildren().add(this.submit);
    }

    /**
     * Submit wizard.
     *
     * @param event action event
     */
    protected abstract void onSubmit(ActionEvent event);

    /**
     * Cancel wizard.
     *
     * @param event action event
     */
    protected abstract void onCancel(ActionEvent event);
}
