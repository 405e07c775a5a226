/*
 * Shows an item as a label above a small text area, both two columns wide, and keeps the area text
 * as the value.
 */
package at.grid.themis.fx.formeditor;

import at.grid.themis.fx.ThemisFxFactory;

import javafx.geometry.Insets;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;

import org.jdom.Element;

/**
 *    Value object that wraps JDOM element of an form longtext item. 
 */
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
		component = ThemisFxFactory.createTextAreaSmall(getValue());
		lblNumber = ThemisFxFactory.createLabel(getNumber());
		lblLabel = ThemisFxFactory.createLabel(getLabel(), "-fx-font-size: 14px; -fx-font-family: \"Calibri\";");
		GridPane.setMargin(lblLabel, new Insets(5,5,0,5));
		GridPane.setMargin(component, new Insets(0,5,5,5));
		root.add(lblLabel, col, row, 2, 1);
		root.add(component, col, row+1, 2, 1);
		// Uses two rows: with row 4 the label sits in row 4, the area in row 5, and 6 is returned.
		return row+2;
	}
	
	@Override
	public void clearComponent() {
		((TextArea) component).setText(null);
	}

	@Override
	public void setComponentDisabled() {
		// Read-only only stops editing; the area stays enabled, so its text remains readable and
		// selectable.
		if (component != null) {
			((TextArea) component).setEditable(false);
		}
	}
}
