/*
 * Renders a form item as a small text area placed below its label, filled with the stored value
 * and taking two grid rows.
 */
package at.grid.themis.ontology.javafx.formeditor;

import at.grid.themis.ontology.javafx.JavaFxFactory;

import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;

import org.jdom.Element;

public class FormItemLongtext extends FormItem {

    public FormItemLongtext(Element xml) {
        super(xml);
    }

    @Override
    public String getComponentValue() {
        return ((TextArea) component).getText();
    }

    @Override
    public int createFormComponents(GridPane root, int row) {
        int col = 0;
        component = JavaFxFactory.createTextAreaSmall(getValue());
        lblNumber = JavaFxFactory.createLabel(getNumber());
        lblLabel = JavaFxFactory.createLabel(getLabel());
        root.add(lblLabel, col, row, 2, 1);
        // Label and text area each span two columns; the area sits one row lower, which is why the
        // method returns row + 2.
        root.add(component, col++, row + 1, 2, 1);

        return row + 2;
    }

    @Override
    public void clearComponent() {
        ((TextArea) component).setText(null);
    }

    @Override
    public void setComponentDisabled() {
        // Read-only keeps the area enabled but not editable, so its text stays readable rather
        // than greyed out.
        if (component != null) {
            ((TextArea) component).setEditable(false);
        }
    }
}
