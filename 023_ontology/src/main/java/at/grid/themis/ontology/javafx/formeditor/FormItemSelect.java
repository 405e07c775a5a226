/*
 * Shows one form item as a drop-down whose entries come from two parallel lists, one of display
 * texts and one of stored values, matched by position. The form item's stored value picks the
 * initial entry, the selected position maps back to a stored value on read, and every selection
 * change calls updateForm.
 */
package at.grid.themis.ontology.javafx.formeditor;

import at.grid.themis.ontology.javafx.JavaFxFactory;

import java.util.ArrayList;

import javafx.scene.control.ComboBox;
import javafx.scene.layout.GridPane;

import org.jdom.Element;

public class FormItemSelect extends FormItem {

	/**
	 * Values and display texts are read once, when the instance is built, and must stay the same
	 * length and order, since a combo index is used directly into optionValues.
	 */
	ArrayList<String> optionValues = getOptions();
	ArrayList<String> optionDisplay = getOptionsDisplay();
	
	public FormItemSelect(final Element xml) {
		super(xml);
	}
	
	@Override
	public String getComponentValue() {
		if (component == null) return "";
		// With no selection the index is -1, which fails the range check and gives an empty
		// string.
		int idxSel = ((ComboBox)component).getSelectionModel().getSelectedIndex();
		if (idxSel >= 0 && idxSel < optionValues.size()) {
			return optionValues.get(idxSel);
		} else {
			return "";
		}

	}

	@Override
	public int createFormComponents(final GridPane root, int row) {
		int col = 0;
		// A stored value not among the options yields -1, so the combo starts with nothing
		// selected.
		int idxSel = optionValues.indexOf(getValue());
		component = JavaFxFactory.createComboBox(optionDisplay, idxSel, false);
		lblNumber = JavaFxFactory.createLabel(getNumber());
		lblLabel = JavaFxFactory.createLabel(getLabel());

		root.add(lblLabel, col++, row);
		root.add((ComboBox<String>)component, col++, row);
		
		((ComboBox)component).getSelectionModel().selectedItemProperty().addListener((opt, ov, nv) -> {
			updateForm();
		});
		
		// The label and combo share one row, so the next item starts on the following row.
		return row + 1;
	}

	@Override
	public void clearComponent() {
		((ComboBox)component).getSelectionModel().clearSelection();
	}
	
	@Override
	public void setComponentDisabled() {
		if (component!=null) {
			((ComboBox)component).setDisable(true);
			((ComboBox)component).setStyle("-fx-opacity: 1");
		}
	}
}
