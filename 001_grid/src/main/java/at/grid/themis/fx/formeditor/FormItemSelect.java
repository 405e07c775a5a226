/*
 * Shows an item as a label beside a combo box listing the option display texts, while the stored
 * value is the option value at the same index.
 */
package at.grid.themis.fx.formeditor;

import at.grid.themis.fx.ThemisFxFactory;

import java.util.ArrayList;

import javafx.scene.control.ComboBox;
import javafx.scene.layout.GridPane;

import org.jdom.Element;

/**
 *    Class that wraps JDOM element of an form select item. 
 *
 * 
 */
public class FormItemSelect extends FormItem {
	/**
	 * Field initializers run after super(xml), so the options are read from the element once, at
	 * construction.
	 */
	ArrayList<String> optionValues = getOptions();
	ArrayList<String> optionDisplay = getOptionsDisplay();
	
	public FormItemSelect(Element xml) {
		super(xml);
	}
	
	@Override
	public String getComponentValue() {
		if (component == null) return "";
		int idxSel = ((ComboBox<?>) component).getSelectionModel().getSelectedIndex();
		// No selection (-1), or an index with no matching option value, yields an empty string.
		if (idxSel >=0 && idxSel < optionValues.size()) {
			return optionValues.get(idxSel);
		}
		return "";
	}
	
	@Override
	public int createFormComponents(GridPane root, int row) {
		int col = 0;
		// indexOf gives -1 when the stored value is null or not among the options.
		int idxSel = optionValues.indexOf(getValue());
		component = ThemisFxFactory.createComboBox(optionDisplay, idxSel, false);
		lblNumber = ThemisFxFactory.createLabel(getNumber());
		lblLabel = ThemisFxFactory.createLabel(getLabel());
		root.add(lblLabel, col++, row);
		root.add(component, col++, row);
		((ComboBox<?>) component).getSelectionModel().selectedItemProperty().addListener((opt, ov, nv) -> updateForm());
		return row+1;
	}

	@Override
	public void clearComponent() {
		((ComboBox<?>) component).getSelectionModel().clearSelection();
	}
	
	@Override
	public void setComponentDisabled() {
		if (component != null) {
			((ComboBox<?>) component).setDisable(true);
			((ComboBox<?>) component).setStyle("-fx-opacity: 1");
		}
	}
}
