/*
 * Renders a text item on one row: the label in column 0 and a text field at least 200 pixels wide
 * in column 1. Reading, clearing and read-only handling come from FormItemText.
 */
package at.grid.themis.ontology.javafx.formeditor;

import at.grid.themis.ontology.javafx.JavaFxFactory;

import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.jdom.Element;

public class FormItemShorttext extends FormItemText {

    public FormItemShorttext(Element xml) {
        super(xml);
    }

    @Override
    public int createFormComponents(GridPane root, int row) {
        int col = 0;
        component = JavaFxFactory.createTextField(getValue());
        lblNumber = JavaFxFactory.createLabel(getNumber());
        lblLabel = JavaFxFactory.createLabel(getLabel());
        ((TextField) component).setMinWidth(200);

        root.add(lblLabel, col++, row);

        root.add(component, col++, row);

        return row + 1;
    }

}
