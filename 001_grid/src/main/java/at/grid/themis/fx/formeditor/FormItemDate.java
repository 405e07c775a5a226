/*
 * Shows an item as a label beside a date picker, converting between the stored text value and a
 * LocalDate in the picker.
 */
package at.grid.themis.fx.formeditor;

import at.grid.themis.fx.ThemisFxFactory;
import at.grid.util.Util;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.TimeZone;

import javafx.scene.control.DatePicker;
import javafx.scene.layout.GridPane;

import org.jdom.Element;

/**
 *  Class that wraps JDOM element of an checkform date item. 
 *  
 */
public class FormItemDate extends FormItem {
	public FormItemDate(Element xml) {
		super(xml);
	}
	
	@Override
	public String getComponentValue() {
		// Get Date as "dd.MM.uuuu"
		LocalDate v = ((DatePicker) component).getValue();
		// If no date is picked the result is null. Otherwise day and month are two digits,
		// separated by dots, with uuuu as the year field.
		return v==null ? null : v.format(DateTimeFormatter.ofPattern("dd.MM.uuuu"));
	}
	
	@Override
	public int createFormComponents(GridPane root, int row) {
		int col = 0;
		// The stored text is parsed with Util.DATE_READ in the default time zone, and the parsed
		// Date goes straight to the picker.
		Date dt = Util.parseDate(getValue(), Util.DATE_READ, TimeZone.getDefault(), null);

		component = ThemisFxFactory.createDatePicker(dt);
		lblNumber = ThemisFxFactory.createLabel(getNumber());
		lblLabel = ThemisFxFactory.createLabel(getLabel());
		root.add(lblLabel, col++, row);
		root.add(component, col++, row);
		return row+1;
	}
	
	@Override
	public void clearComponent() {
		((DatePicker) component).setValue(null);
	}
	
	@Override
	public void setComponentDisabled() {
		if (component != null) {
			((DatePicker) component).setDisable(true);
			((DatePicker) component).setStyle("-fx-opacity: 1");
		}
	}
}
