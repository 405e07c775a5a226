/*
 * Renders a form item as a single-line text field placed below its label, each spanning two
 * columns, so the item takes two grid rows.
 */
package at.grid.themis.ontology.javafx.formeditor;

import at.grid.themis.ontology.javafx.JavaFxFactory;

import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.jdom.Element;

public class FormItemText extends FormItem {
 
    public FormItemText(Element xml) {
        super(xml);
    }
    
    @Override
    public String getComponentValue() {
        // Returns the field text untrimmed; hasValue() is what ignores surrounding whitespace once
        // the text is stored.
        return ((TextField) component).getText();
    }

    @Override
    public int createFormComponents(GridPane root, int row) {
        int col = 0;
        
        component = JavaFxFactory.createTextField(getValue());
        lblNumber = JavaFxFactory.createLabel(getNumber());
        lblLabel = JavaFxFactory.createLabel(getLabel());

        root.add(lblLabel, col, row, 2, 1);
        // The field goes one row below the label, matching the row + 2 return value.
        root.add(component, col++, row+1, 2, 1);
        
        return row + 2;
    }

    @Override
    public void clearComponent() {
        ((TextField) component).setText(null);
    }

    @Override
    public void setComponentDisabled() {
        // Read-only makes the field non-editable instead of disabling it as the check box and
        // combo box do, so the text keeps normal opacity.
        if (component != null) {
            ((TextField) component).setEditable(false);
        }
    }
}
