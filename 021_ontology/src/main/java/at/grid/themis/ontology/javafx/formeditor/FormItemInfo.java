package at.grid.themis.ontology.javafx.formeditor;

import at.grid.themis.ontology.javafx.JavaFxFactory;

import javafx.scene.layout.GridPane;

import org.jdom.Element;

/**
 * Fuegt eine Info-Zeile in die Eingabemaske ein.
 *
 *
 */
public class FormItemInfo extends FormItem {

    /**
     * Liest die Informations-Zeile aus xml ein.
     *
     * @param xml
     */
    public FormItemInfo(Element xml) {
        super(xml);
    }

    @Override
    public String getComponentValue() {
        // Info rows hold no input and therefore report null as their component value.
        return null;
    }

    @Override
    public int createFormComponents(GridPane root, int row) {
        int col = 0;
        // normal sieht man nicht zu gross aus
        String style = "-fx-font-size: 14px; -fx-font-family: \"Calibri\";";
        // Only "small", in any case, shrinks the font to 11px; any other size keeps 14px.
        if ("small".equalsIgnoreCase(getLabelSize())) {
            style = "-fx-font-size: 11px; -fx-font-family: \"Calibri\";";
        }
        lblNumber = JavaFxFactory.createLabel(getNumber(), style);
        lblLabel = JavaFxFactory.createLabel(getLabel(), style);
        // Only the label is placed. The component stays null, so setAvailability leaves info rows
        // untouched.
        root.add(lblLabel, col++, row, 2, 1);
        return row + 1;
    }

    @Override
    public void clearComponent() {
    }

    @Override
    public void setComponentDisabled() {
    }

}
