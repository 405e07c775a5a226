/*
 * Renders a form item as a single check box. Its checked state is stored as the text "x", or as
 * empty text when unchecked. Toggling it re-evaluates the availability of every item in the parent
 * form.
 */
package at.grid.themis.ontology.javafx.formeditor;

import at.grid.themis.ontology.javafx.JavaFxFactory;

import javafx.scene.control.CheckBox;
import javafx.scene.layout.GridPane;

import org.jdom.Element;

public class FormItemCheckbox extends FormItem {

    public FormItemCheckbox(Element xml) {
        super(xml);
    }

    @Override
    public String getComponentValue() {
        // Selected gives "x" and unselected gives an empty string, never null;
        // createFormComponents() reads "x" back case-insensitively.
        return ((CheckBox) component).isSelected() ? "x" : "";
    }

    @Override
    public int createFormComponents(GridPane root, int row) {
        int col = 0;
        component = JavaFxFactory.createCheckbox(getLabel(), "x".equalsIgnoreCase(getValue()));

        lblLabel = JavaFxFactory.createLabel(getLabel());
        lblNumber = JavaFxFactory.createLabel(getNumber());

        // The check box carries its own caption and spans two columns; only it goes into the grid,
        // while the two labels are kept so disable() can grey them.
        root.add(component, col++, row, 2, 1);
        ((CheckBox) component).selectedProperty().addListener(flg -> updateForm());
        return row + 1;
    }

    @Override
    public void clearComponent() {
        ((CheckBox) component).setSelected(false);
    }

    @Override
    public void setComponentDisabled() {
        // Opacity is forced back to 1 so a read-only box stays fully visible instead of looking
        // greyed out.
        if (component != null) {
            ((CheckBox) component).setDisable(true);
            ((CheckBox) component).setStyle("-fx-opacity: 1");
        }
    }
}
