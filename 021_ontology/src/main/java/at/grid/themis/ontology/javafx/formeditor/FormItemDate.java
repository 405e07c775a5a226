/*
 * Renders a form item as a date picker next to its label. It reads the stored text as a date and
 * writes the picked date back in dotted day.month.year form.
 */
package at.grid.themis.ontology.javafx.formeditor;

import at.grid.themis.ontology.javafx.JavaFxFactory;
import at.grid.util.Util;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.TimeZone;

import javafx.scene.control.DatePicker;
import javafx.scene.layout.GridPane;

import org.jdom.Element;

public class FormItemDate extends FormItem {

    public FormItemDate(Element xml) {
        super(xml);
    }

    @Override
    public String getComponentValue() {
        LocalDate v = ((DatePicker) component).getValue();
        // An empty picker yields null, so applyValue() then writes null text; otherwise day and
        // month take two digits and the year four, joined by dots.
        return v == null ? null : v.format(DateTimeFormatter.ofPattern("dd.MM.uuuu"));
    }

    @Override
    public int createFormComponents(GridPane root, int row) {
        int col = 0;

        // The stored value is parsed with Util.DATE_READ in the default time zone before the
        // picker is filled with it.
        Date dt = Util.parseDate(getValue(), Util.DATE_READ, TimeZone.getDefault(), null);

        component = JavaFxFactory.createDatePicker(dt);
        lblNumber = JavaFxFactory.createLabel(getNumber());
        lblLabel = JavaFxFactory.createLabel(getLabel());
        root.add(lblLabel, col++, row);
        // Label goes in column 0 and the picker in column 1 of the same row, so the item uses one
        // grid row.
        root.add(component, col++, row);

        return row + 1;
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
