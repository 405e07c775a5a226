/*
 * Renders a form item as a combo box filled from getOptions() and preselected with the stored
 * value. Changing the selection re-evaluates the availability of every item in the parent form.
 */
package at.grid.themis.ontology.javafx.formeditor;

import at.grid.themis.ontology.javafx.JavaFxFactory;

import javafx.scene.control.ComboBox;
import javafx.scene.layout.GridPane;

import org.jdom.Element;

public class FormItemSelect extends FormItem {

    public FormItemSelect(Element xml) {
        super(xml);
    }

    @Override
    public String getComponentValue() {
        // Before createFormComponents() has run there is no combo box, so a "value=" condition on
        // this item compares against an empty string.
        if (component == null) {
            return "";
        }
        // With nothing selected the combo box value can be null, which applyValue() stores as it
        // is.
        return ((ComboBox<String>) component).getValue();
    }

    @Override
    public int createFormComponents(GridPane root, int row) {
        int col = 0;
        component = JavaFxFactory.createComboBox(getOptions(), getValue(), false);
        lblNumber = JavaFxFactory.createLabel(getNumber());
        lblLabel = JavaFxFactory.createLabel(getLabel());
        root.add(lblLabel, col++, row);
        root.add(component, col++, row);
        ((ComboBox) component).getSelectionModel().selectedItemProperty().addListener((opt, ov, nv) -> updateForm());

        return row + 1;
    }

    @Override
    public void clearComponent() {
        ((ComboBox) component).getSelectionModel().clearSelection();
    }

    @Override
    public void setComponentDisabled() {
        // Opacity is forced back to 1 so the disabled, read-only combo box stays fully visible.
        if (component != null) {
            ((ComboBox) component).setDisable(true);
            ((ComboBox) component).setStyle("-fx-opacity: 1");
        }
    }
}
