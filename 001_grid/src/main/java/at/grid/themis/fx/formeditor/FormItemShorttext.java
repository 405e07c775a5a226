/*
 * Same as a text item but with label and text field side by side in one row, so it returns row+1.
 * Value reading, clearing and read-only handling come from FormItemText.
 */
package at.grid.themis.fx.formeditor;

import at.grid.themis.fx.ThemisFxFactory;

import javafx.scene.layout.GridPane;

import org.jdom.Element;

/**
 *    Value object that wraps JDOM element of an form shorttext item. 
 */
public class FormItemShorttext extends FormItemText {
	public FormItemShorttext(Element xml) {
		super(xml);
	}
	
	@Override
	public int createFormComponents(GridPane root, int row) {
		int col = 0;
		component = ThemisFxFactory.createTextField(getValue());
		lblNumber = ThemisFxFactory.createLabel(getNumber());
		lblLabel = ThemisFxFactory.createLabel(getLabel());
		root.add(lblLabel, col++, row);
		root.add(component, col++, row);
		return row+1;
	}
}
