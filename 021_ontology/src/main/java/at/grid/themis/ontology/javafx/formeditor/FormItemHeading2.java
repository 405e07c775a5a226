/*
 * Shows the label as a second-level heading across three grid columns; it sets no component, so
 * setAvailability() leaves it untouched.
 */
package at.grid.themis.ontology.javafx.formeditor;

import at.grid.themis.ontology.javafx.JavaFxFactory;

import javafx.scene.layout.GridPane;

import org.jdom.Element;

public class FormItemHeading2 extends FormItemInfo {

    public FormItemHeading2(Element xml) {
        super(xml);
    }

    @Override
    public int createFormComponents(GridPane root, int row) {
        root.add(JavaFxFactory.createLabelHeading2(getLabel()), 0, row, 3, 1);
        return row + 1;
    }
}
