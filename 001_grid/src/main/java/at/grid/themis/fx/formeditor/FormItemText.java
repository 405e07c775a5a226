/*
 * Shows an item as a label above a single-line text field, both two columns wide, keeping the
 * field text as the value.
 */
package at.grid.themis.fx.formeditor;

import at.grid.themis.fx.ThemisFxFactory;

import javafx.geometry.Insets;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.jdom.Element;

/**
 *    Value object that wraps JDOM element of an form text item. 
 */
public class FormItemText extends FormItem {
	public FormItemText(Element xml) {
		super(xml);
	}
	
	@Override
	public String getComponentValue() {
		return ((TextField) component).getText();
	}
	
	@Override
	public int createFormComponents(GridPane root, int row) {
		int col = 0;
		component = ThemisFxFactory.createTextField(getValue());
		lblNumber = ThemisFxFactory.createLabel(getNumber());
		lblLabel = ThemisFxFactory.createLabel(getLabel());
		// The zero bottom margin on the label and zero top margin on the field keep the pair
		// together across the two rows.
		GridPane.setMargin(lblLabel, new Insets(5,5,0,5));
		GridPane.setMargin(component, new Insets(0,5,5,5));
		root.add(lblLabel, col, row, 2, 1);
		root.add(component, col++, row+1, 2, 1);
		return row+2;	// 2 rows used (label text above input field
	}
	
	@Override
	public void clearComponent() {
		((TextField) component).setText(null);
	}

	@Override
	public void setComponentDisabled() {
		// Read-only keeps the field enabled but not editable, so the text stays selectable.
		if (component != null) {
			((TextField) component).setEditable(false);
		}
	}
}
