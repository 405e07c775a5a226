/*
 * Assigns new QR codes to locations. The constructor fixes the target ids once (the selection, or
 * the filter's result when nothing is selected) and shows their count. showDialog asks for
 * confirmation, then loads each location, writes a fresh code into its barcode attribute and saves
 * it. Finally it resets the filter's search result and fires LOCATION_OBSERVATION_SAVED.
 * getLocationIds is shared with PrintBarcodePanel.
 */
package at.grid.themis.application.barcode;

import at.grid.cms.element.CmsElement;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.UUID;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Gives every selected location (all filtered locations when none is selected) a new unique QR code.
 */
public class CreateBarcodePanel extends JPanel {

    private final ThemisApplication app = ThemisApplication.getInstance();
    private final ThemisProject project = app.getProject();
    private final ArrayList<Long> locationIds;
    private final JCheckBox chkReplace = new JCheckBox("Vorhandene Codes ersetzen");

    public CreateBarcodePanel() {
        super(new BorderLayout(5, 5));
        // The ids are taken when the panel is built, so later selection changes do not affect this
        // dialog.
        locationIds = getLocationIds(project);
        add(new JLabel("<html>Für " + locationIds.size() + " Gegenstände werden neue QR-Codes erstellt.<br>"
                + "Gegenstände mit QR-Code behalten ihn, außer er soll ersetzt werden.</html>"), BorderLayout.CENTER);
        add(chkReplace, BorderLayout.SOUTH);
    }

    /** The selected location ids, or all filtered ones when nothing is selected. */
    static ArrayList<Long> getLocationIds(ThemisProject project) {
        ArrayList<Long> ids = project.getSelectionManager().getSelectedLocationIds();
        return ids.isEmpty() ? ThemisApplication.getInstance().getFilter().getFilteredLocationIds() : ids;
    }

    public void showDialog() {
        // Any answer other than the first button, apply, leaves every location unchanged.
        if (Dialogs.getInstance().showDialog(this, "user-action.loc.create-barcode",
                new String[]{"app.core.text.apply", "app.core.text.cancel"}) != 0) {
            return;
        }
        int count = 0;
        for (long id : locationIds) {
            CmsElement loc = project.loadElement(id, project.getUser());
            // Locations that fail to load are skipped. Without the replace option, a location that
            // already has a code keeps it.
            if (loc == null || (!chkReplace.isSelected() && !loc.getAttributeValue("barcode").isEmpty())) {
                continue;
            }
            loc.setAttributeValue("barcode", newCode());
            loc.save();
            // count includes only the locations actually written, so the final number can be lower
            // than the one announced.
            count++;
        }
        app.getFilter().resetSearchResult();
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED);
        Dialogs.getInstance().showInfoDialog(count + " QR-Codes wurden erstellt.");
    }

    /** A code of 10 characters that no location of the project has yet. */
    private String newCode() {
        String code;
        do {
            // Ten upper-case hexadecimal characters taken from a random UUID with its dashes
            // removed; a new code is drawn while some location already carries the current one.
            code = UUID.randomUUID().toString().replace("-", "").substring(0, 10).toUpperCase();
        } while (!project.getLocationByQrCode(code, -1).isEmpty());
        return code;
    }
}
