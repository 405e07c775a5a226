/*
 * Shows an item as one check box captioned with its label and stores its state in the XML value as
 * "x" or an empty string.
 */
package at.grid.themis.fx.formeditor;

import at.grid.themis.fx.ThemisFxFactory;

import javafx.beans.InvalidationListener;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.GridPane;

import org.jdom.Element;

/**
 *    Class that wraps JDOM element of an checkform checkbox item. 
 *  
 */
public class FormItemCheckbox extends FormItem {
	public FormItemCheckbox(Element xml) {
		super(xml);
	}
	
	@Override
	public String getComponentValue() {
		return ((CheckBox) component).isSelected() ? "x" : "";
	}
	
	@Override
	public int createFormComponents(GridPane root, int row) {
		int col = 0;
		// The value is matched case-insensitively, so an auto value of "X" still shows as checked.
		component = ThemisFxFactory.createCheckbox(getLabel(), "x".equalsIgnoreCase(getValue()));
		lblLabel = ThemisFxFactory.createLabel(getLabel());
		lblNumber = ThemisFxFactory.createLabel(getNumber());
		// The box spans two columns. Each toggle calls updateForm, so conditions like
		// "form.<id>.value=x" on other items are re-checked at once.
		root.add(component, col++, row, 2, 1);
		((CheckBox) component).selectedProperty().addListener((InvalidationListener) flg -> updateForm());
		return row+1;
	}
	
	@Override
	public void clearComponent() {
		((CheckBox) component).setSelected(false);
	}
	
	@Override
	public void setComponentDisabled() {
		if (component != null) {
			((CheckBox) component).setDisable(true);
			((CheckBox) component).setStyle("-fx-opacity: 1");
		}
	}
}
