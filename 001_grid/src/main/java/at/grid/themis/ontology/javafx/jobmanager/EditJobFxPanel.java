package at.grid.themis.ontology.javafx.jobmanager;

import at.grid.themis.ontology.javafx.JavaFxDialog;
import at.grid.themis.ontology.javafx.JavaFxFactory;
import at.grid.themis.ontology.javafx.ThemisAlert;
import at.grid.themis.ontology.server.ThemisCloudProjectInfo;
import at.grid.themis.ontology.server.ThemisJob;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;

import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;

/**
 * Dialog that edits an existing job in place. getMainPanel() fills the fields from the job and
 * from the server access codes in info. save() writes title, access code, due date and a history
 * entry back into the same job object. The constructor adds cancel and save buttons.
 */
public class EditJobFxPanel extends JavaFxDialog {

    private static final boolean SHOW_USER = false;

    /**
     * The same instance the caller passed in, so save() changes the caller's object directly;
     * getJob() returns this object unchanged.
     */
    private final ThemisJob job;
    private final ThemisCloudProjectInfo info;
    private javafx.scene.control.ComboBox<String> fldAccessCodes;
    private javafx.scene.control.TextField fldJobTitle;
    private javafx.scene.control.TextField fldUsername;
    private javafx.scene.control.DatePicker fldDate;

    public EditJobFxPanel(ThemisJob job, ThemisCloudProjectInfo info) {
        this.job = job;
        this.info = info;
        // getMainPanel() reads both job and info, so both fields must be assigned before this
        // call.
        initialise(getMainPanel());
        addCancelButton("Abbrechen");
        addSaveButton("Speichern");
    }

    /**
     * Gibt den modifizierten Job zurueck. Nur sinnvoll, wenn mit SAVE geschlossen wurde.
     *
     * @return geaenderter Job
     */
    public ThemisJob getJob() {
        return job;
    }

    @Override
    public boolean save() {
        String jobTitle = fldJobTitle.getText();
        // The title check runs before anything is written, so a rejected save leaves the job
        // untouched.
        if (jobTitle == null || jobTitle.trim().isEmpty()) {
            ThemisAlert.error(project.getResourceText("error.job-template-no-title"));
            return false;
        }
        job.setTitle(jobTitle.trim());

        // Definiere Freigabe
        if (fldAccessCodes.getSelectionModel().getSelectedIndex() == 0) {
            // Index 0 is the "*" entry inserted first in getMainPanel().
            job.setAccessCode("*");
        } else {
            job.setAccessCode(fldAccessCodes.getSelectionModel().getSelectedItem());
        }

        // Setze Datum
        LocalDate d = fldDate.getValue();
        if (d != null) {
            job.setDuedate(Date.from(d.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()));
        } else {
            // Clearing the date picker removes any stored due date.
            job.setDuedate(null);
        }

        // Writes "open (modified)" to the history whatever status the job currently has.
        job.addHistoryUpload(project.getUser().getUsername(), ThemisJob.Status.open.toString() + " (modified)");
        project.getLogger().info("... returning from edit panel");
        return true;
    }

    @Override
    protected ScrollPane getMainPanel() {
        // Input fields
        fldJobTitle = JavaFxFactory.createTextField(job.getTitle());
        // Starts with the job's stored due date.
        fldDate = JavaFxFactory.createDatePicker(job.getDuedate());
        fldDate.setMaxWidth(Double.MAX_VALUE);

        ArrayList<String> accesscodes = new ArrayList<>();
        accesscodes.add("*");
        for (ThemisCloudProjectInfo.ServerAccess access : info.getAccessCodes()) {
            accesscodes.add(access.getCode());
        }
        String code = job.getAccessCode();
        // A null or blank stored access code falls back to "*", the first list entry, so the combo
        // box gets a preselection.
        if (code == null || code.trim().isEmpty()) {
            code = accesscodes.get(0);
        }

        fldAccessCodes = JavaFxFactory.createComboBox(accesscodes, code, false);

        GridPane root = JavaFxFactory.createGridPane();

        int row = 0;
        final int cols = 4;
        root.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsLabel());
        root.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsField());
        root.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsButton());
        root.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsButton());

        // Heading spans all four columns, and each field row below spans columns 1 to 3.
        root.add(JavaFxFactory.createLabelHeading("Auftrag bearbeiten"), 0, row++, cols, 1);

        // Label for title
        root.add(JavaFxFactory.createLabel("Auftragstitel"), 0, row, 1, 1);
        root.add(fldJobTitle, 1, row++, cols - 1, 1);
        // Row for access-codes
        root.add(JavaFxFactory.createLabel("Freigabe"), 0, row, 1, 1);
        root.add(fldAccessCodes, 1, row++, cols - 1, 1);

        root.add(JavaFxFactory.createLabel("Datum"), 0, row, 1, 1);
        root.add(fldDate, 1, row++, cols - 1, 1);

        ScrollPane scroll = new ScrollPane(root);
        scroll.setFitToWidth(true);
        return scroll;
    }
}
