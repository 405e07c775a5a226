/*
 * Dialog that collects the settings for a new job and turns them into a ThemisJob. The constructor
 * builds the form through getMainPanel() and adds upload and cancel buttons. save() checks the
 * title and then creates the job from the field values. getJob() returns null until save() has
 * succeeded.
 */
package at.grid.themis.ontology.javafx.jobmanager;

import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.javafx.JavaFxDialog;
import at.grid.themis.ontology.javafx.JavaFxFactory;
import at.grid.themis.ontology.javafx.ThemisAlert;
import at.grid.themis.ontology.server.ThemisCloudProjectInfo;
import at.grid.themis.ontology.server.ThemisJob;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;

import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;

public class CreateJobFxPanel extends JavaFxDialog {

    private static final boolean SHOW_USER = false;

    /**
     * A field initializer runs before the constructor body, so getMainPanel(), which the
     * constructor calls, can already read this filter.
     */
    private final ThemisFilter jobFilter = app.getFilter().getCopy();
    private final ThemisCloudProjectInfo info;
    /**
     * Stays null until save() passes the title check.
     */
    private ThemisJob job;

    private javafx.scene.control.ComboBox<CmsBasicElement> fldSelection;
    private javafx.scene.control.ComboBox<String> fldAccessCodes;
    private javafx.scene.control.TextField fldJobTitle;
    private javafx.scene.control.Label lblCount;
    private javafx.scene.control.TextField fldUser;
    private javafx.scene.control.DatePicker fldDate;

    public CreateJobFxPanel(ThemisCloudProjectInfo info) {
        this.info = info;
        // getMainPanel() creates every input field, so save() depends on this call having run.
        initialise(getMainPanel());
        addSaveButton("Auftrag hochladen");
        addCancelButton("Abbrechen");
    }

    /**
     * Gibt den generierten Job zurueck. Erst nach dem Schliessen mit SAVE.
     *
     * @return generierter Job
     */
    public ThemisJob getJob() {
        return job;
    }

    @Override
    public boolean save() {
        String jobTitle = fldJobTitle.getText();
        // A null, empty or whitespace-only title makes save() return false without creating a job.
        if (jobTitle == null || jobTitle.trim().isEmpty()) {
            ThemisAlert.error(project.getResourceText("error.job-template-no-title"));
            return false;
        }
        job = new ThemisJob();

        // Definiere Umfang
        if (fldSelection.getSelectionModel().getSelectedIndex() == 1) {
            job.setContent(ThemisJob.Content.Selection);
        }
        job.setTitle(jobTitle.trim());

        // Definiere Freigabe
        if (fldAccessCodes.getSelectionModel().getSelectedIndex() == 0) {
            // Index 0 is the "*" entry that getMainPanel() inserts before the server access codes.
            job.setAccessCode("*");
        } else {
            job.setAccessCode(fldAccessCodes.getSelectionModel().getSelectedItem());
        }

        // Setze Datum
        LocalDate d = fldDate.getValue();
        if (d != null) {
            // The picked day becomes midnight at the start of that day in the JVM's default time
            // zone. With no day picked, no due date is set.
            job.setDuedate(Date.from(d.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()));
        }

        job.setStatus(ThemisJob.Status.open);
        // Records the current user's name with the status "open" in the job's history.
        job.addHistoryUpload(project.getUser().getUsername(), ThemisJob.Status.open.toString());
        return true;
    }

    @Override
    protected ScrollPane getMainPanel() {
        // Input fields
        fldJobTitle = JavaFxFactory.createTextField("");
        fldDate = JavaFxFactory.createDatePicker(null);
        fldDate.setMaxWidth(Double.MAX_VALUE);
        // Shown in the "Umfang" row instead of the combo box when no observations are selected.
        lblCount = new Label(jobFilter.getFilteredObservationIds().size() + " Beobachtungen");

        // Selection options
        ArrayList<CmsBasicElement> selectionOptions = new ArrayList<>();
        // Both options carry id 1L, so save() tells them apart by index only. Their counts are
        // fixed when the form is built.
        selectionOptions.add(new CmsBasicElement(1L, "Filter: " + jobFilter.getFilteredObservationIds().size()));
        selectionOptions
        .add(new CmsBasicElement(1L, "Auswahl: " + project.getSelectionManager().getSelectedObservationIds().size()));
        ArrayList<String> accesscodes = new ArrayList<>();
        // "*" is always the first entry, and the codes from info follow in their given order.
        accesscodes.add("*");
        for (ThemisCloudProjectInfo.ServerAccess access : info.getAccessCodes()) {
            accesscodes.add(access.getCode());
        }
        fldAccessCodes = JavaFxFactory.createComboBox(accesscodes, accesscodes.get(0), false);
        fldSelection = JavaFxFactory.createComboBox(selectionOptions, selectionOptions.get(0), false);

        GridPane root = JavaFxFactory.createGridPane();

        int row = 0;
        // Matches the four column constraints below: headings span all 4 columns, and each field
        // spans 3 columns starting at column 1.
        final int cols = 4;
        root.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsLabel());
        root.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsField());
        root.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsButton());
        root.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsButton());

        root.add(JavaFxFactory.createLabelHeading("Auftragsdetails"), 0, row++, cols, 1);

        // Selection
        root.add(JavaFxFactory.createLabel("Umfang"), 0, row, 1, 1);
        // Each branch increments row once, so the scope line always takes exactly one row.
        if (!project.getSelectionManager().getSelectedObservationIds().isEmpty()) {
            root.add(fldSelection, 1, row++, cols - 1, 1);
        } else {
            root.add(lblCount, 1, row++, cols - 1, 1);
        }

        // Label for title
        root.add(JavaFxFactory.createLabel("Auftragstitel"), 0, row, 1, 1);
        root.add(fldJobTitle, 1, row++, cols - 1, 1);
        // Row for access-codes
        root.add(JavaFxFactory.createLabel("Freigabe"), 0, row, 1, 1);
        root.add(fldAccessCodes, 1, row++, cols - 1, 1);

        // Due date
        root.add(JavaFxFactory.createLabel("Zu erledigen bis"), 0, row, 1, 1);
        root.add(fldDate, 1, row++, cols - 1, 1);

        ScrollPane scroll = new ScrollPane(root);
        scroll.setFitToWidth(true);
        return scroll;
    }
}
