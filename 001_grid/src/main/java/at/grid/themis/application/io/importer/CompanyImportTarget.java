/*
 * Imports company records from the rows held by the import reader, mapping columns to company
 * attributes and creating or updating one company per row. The import only runs with a full
 * licence and an open project; action providers are switched off while it runs and switched back
 * on at the end. Rows that fail are collected and shown together after the loop, and the number of
 * saved companies is reported and returned.
 */
package at.grid.themis.application.io.importer;

import at.grid.gui.Dialogs;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsCompany;
import at.grid.themis.ontology.importer.AttributeReference;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.ProgressHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

public class CompanyImportTarget extends ImportTarget {

    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    ThemisSettings settings = app.getSettings();
	File projectFolder = null;

    @Override
    protected void initialise() {
        // Offers the three company attributes name, email and tel as import targets, with their
        // display labels.
        attributes.add(new AttributeReference("company", "name", "Name"));
        attributes.add(new AttributeReference("company", "email", "E-Mail"));
        attributes.add(new AttributeReference("company", "tel", "Telefon"));
    }


	public void setProjectFolder(File f) {
		projectFolder = f;
	}

    @Override
    public int runImport(ProgressHandler ph) {

		// Below the full licence level the import does nothing and returns 0 without a message.
		if(ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL)) return 0;

		if (!project.isOpen()) {
            Dialogs.showErrorDialog("Es muss eein Projekt geöffnet sein");
			return 0;
        }

        // deactivate all action provider actions
		ThemisActionProvider.getInstance().setActive(false);
		app.getActionProvider().setActive(false);
		int count = reader.getRecords().size();
		if (ph != null) {
            ph.switchToDeterminate(count);
        }

		ArrayList<String> errors = new ArrayList<>();
		int importCounter = 0;

		for (int ii = 0; ii < count; ii++) {
          try {
            ArrayList<String> record = reader.getRecords().get(ii);
            Properties props = new Properties();
			// mapping goes from column index to target attribute; entries without an attribute are
			// skipped, and each mapped cell is stored under the attribute code.
			for (int columnIndex : mapping.keySet()) {
                AttributeReference att;

				if ((att = mapping.get(columnIndex)) == null) continue;

				props.setProperty(att.attributecode, record.get(columnIndex));
			}

			String name = props.getProperty("name");
            // A matching name updates the existing company instead of adding another one, so
            // re-importing a file updates the same companies.
            CmsCompany contact = project.getContactByName(name);

            // ... or create the company
            if (contact == null) {
                contact = (CmsCompany) project.createElement("company");
            }
            contact.setAttributes(props);
            contact.save();
            // Counted only after a successful save, so failed rows are not included in the
            // returned total.
            importCounter++;
          } catch (Exception ex) {
            // A record that cannot be read (e.g. a row shorter than the mapped columns) is skipped and reported below.
            errors.add("Datensatz " + (ii + 1) + ": " + ex.getMessage());
          }
        }

		// Example: failures in rows 2 and 5 produce one dialog listing "Datensatz 2: ..." and
		// "Datensatz 5: ..." as separate list items.
		if (!errors.isEmpty()) {
            Dialogs.showErrorDialog("Fehler beim Erstellen bzw. Aktualisieren der Projekte:<br><li>" + String.join("<li>", errors));
        }

        // reset filter and enable action providers again
        app.getFilter().resetSearchResult();
		app.getActionProvider().setActive(true);
		ThemisActionProvider.getInstance().setActive(true);
        app.getDialog().showInfoDialog("Es wurden " + importCounter + " Konatkte importiert bzw. aktualisiert");
        return importCounter;
    }
}
