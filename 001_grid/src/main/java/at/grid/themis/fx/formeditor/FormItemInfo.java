/*
 * Shows a label-only text line across two columns; with no input component it holds no value of
 * its own.
 */
package at.grid.themis.fx.formeditor;

import at.grid.themis.fx.ThemisFxFactory;

import javafx.scene.layout.GridPane;

import org.jdom.Element;

/**
 *    Value object that wraps JDOM element of an form info action.
 *  
 */
public class FormItemInfo extends FormItem {

	public FormItemInfo(Element xml) {
		super(xml);
	}

	@Override
	public String getComponentValue() {
	    return null;
	}

	@Override
	public int createFormComponents(GridPane root, int row) {
		int col = 0;

		String style = "-fx-font-size: 14px; -fx-font-family: \"Calibri\";";
		// A "small" label size from getLabelSize turns the text grey at the same 14px size.
		if ("small".equalsIgnoreCase(getLabelSize())) {
			style = "-fx-font-size: 14px; -fx-font-family: \"Calibri\"; -fx-text-color: grey; -fx-fill: grey; -fx-text-fill: grey;";
		}

		lblNumber = ThemisFxFactory.createLabel(getNumber(), style);
		lblLabel = ThemisFxFactory.createLabel(getLabel(), style);
		root.add(lblLabel, col++, row, 2, 1);
		return row+1;
	}

	/**
	 * Because component stays null, setAvailability in FormItem skips these items, so conditions
	 * never disable them.
	 */
	@Override
	public void clearComponent() {}
	
	@Override
	public void setComponentDisabled() {}
}
