/*
 * Builds a dialog that collects a title, scope, access code and optional due date, and on save
 * turns them into a new open ThemisJob that callers read back through getJob. getMainPanel creates
 * the form controls and lays them out. The constructor then fills the combo boxes through
 * populate, so those controls must already exist when populate runs. save validates the title and
 * copies each control's state into the job. It returns false to keep the dialog open when the
 * title is blank.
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

import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public class CreateJobFxPanel extends JavaFxDialog {


    private static final boolean SHOW_USER = false;


    /**
     * Taken from the application filter when the dialog is built; only the size of its filtered
     * observation id set is read, for the count label and the first scope entry.
     */
    private final ThemisFilter jobFilter = app.getFilter().getCopy();

    private final ThemisCloudProjectInfo info;
    /**
     * Null until save succeeds; each successful save replaces it with a freshly built job.
     */
    private ThemisJob job;

    private GridPane root;
    private ComboBox<CmsBasicElement> fldSelection;
    private ComboBox<String> fldAccessCodes;
    private TextField fldJobTitle;
    private Label lblCount;
    private TextField fldUser;
    private DatePicker fldDate;



    public CreateJobFxPanel(ThemisCloudProjectInfo info) {
        this.info = info;

        // Relies on getMainPanel having already created fldSelection, fldAccessCodes and lblCount,
        // since populate uses them without null checks.
        populate();

        addSaveButton("Auftrag hochladen");
        addCancelButton("Abbrechen");
    }


    
    private void populate() {
        int filterSize = this.jobFilter.getFilteredObservationIds().size();
        lblCount.setText(filterSize + " Beobachtungen");
        // Both scope entries carry the same id 1, so save tells them apart only by index: 0 is the
        // filter entry and 1 is the current selection.
        fldSelection.getItems().addAll( new CmsBasicElement[]{new CmsBasicElement(1L, "Filter: " + filterSize)});
        fldSelection.getItems().addAll( new CmsBasicElement[]{new CmsBasicElement(1L, "Auswahl: " + this.project.getSelectionManager().getSelectedObservationIds().size())});
        fldSelection.getSelectionModel().select(0);

        // The wildcard goes in at index 0, ahead of the project's server access codes, and index 0
        // is exactly what save checks for.
        fldAccessCodes.getItems().add("*");
        for (ThemisCloudProjectInfo.ServerAccess access : this.info.getAccessCodes()) {
            fldAccessCodes.getItems().add(access.getCode());
        }

        fldAccessCodes.getSelectionModel().select(0);
    }

    public ThemisJob getJob() {
        return this.job;
    }


    @Override
    public boolean save() {
        String jobTitle = this.fldJobTitle.getText();
        // A title of only spaces counts as blank; the alert is shown and false keeps the dialog
        // open with no job built, while a valid title such as "  Survey " is stored as "Survey".
        if ((jobTitle == null) || (jobTitle.trim().isEmpty())) {
            ThemisAlert.error(this.project.getResourceText("error.job-template-no-title"));
            return false;
        }



            this.job = new ThemisJob();

                // Index 0, the filter entry, leaves the content at whatever ThemisJob sets by
                // default; when nothing is selected the combo is never placed in the layout and
                // stays at index 0, so the filter is used.
                if (fldSelection.getSelectionModel().getSelectedIndex() == 1) {
                    this.job.setContent(ThemisJob.Content.Selection);
                }
            this.job.setTitle(jobTitle.trim());
            if (this.fldAccessCodes.getSelectionModel().getSelectedIndex() == 0) {
                this.job.setAccessCode("*");
            } else {
                this.job.setAccessCode(this.fldAccessCodes.getSelectionModel().getSelectedItem());
            }

            // A picked day becomes midnight at the start of that day in the JVM's default time
            // zone; with no date picked the due date is left unset.
            LocalDate d = fldDate.getValue();
            if (d != null) {
                this.job.setDuedate(Date.from(d.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()));
            }
            this.job.setStatus(ThemisJob.Status.open);
            // Records the current user and the open status as the job's first upload history
            // entry.
            this.job.addHistoryUpload(this.project.getUser().getUsername(), ThemisJob.Status.open.toString());
        return true;
    }


    @Override
    protected ScrollPane getMainPanel() {
        // Four grid columns are used, one for labels, one for fields and two for buttons. Each
        // field starts at column 1 and spans the last three (cols - 1), and row advances after
        // each completed row.
        int row = 0;
        int cols = 4;
        root = JavaFxFactory.createGridPane();
        root.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsLabel());
        root.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsField());
        root.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsButton());
        root.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsButton());

        fldJobTitle = JavaFxFactory.createTextField("");
        fldDate = JavaFxFactory.createDatePicker(null);
        fldDate.setMaxWidth(Double.MAX_VALUE);
        fldAccessCodes = JavaFxFactory.createComboBox(new ArrayList<String>(), null, false);
        lblCount = JavaFxFactory.createLabel("");
        fldSelection = JavaFxFactory.createComboBox(new ArrayList<CmsBasicElement>(), null, false);

        root.add(JavaFxFactory.createLabelHeading("Auftragsdetails"), 0, row++, cols, 1);

        root.add(JavaFxFactory.createLabel("Umfang"), 0, row, 1, 1);
        // The filter-or-selection choice is only offered when something is selected; otherwise a
        // plain label shows the filtered count.
        if (!this.project.getSelectionManager().getSelectedObservationIds().isEmpty()) {
            root.add(fldSelection, 1, row++, cols - 1, 1);
        } else {
            root.add(lblCount, 1, row++, cols - 1, 1);
        }

        root.add(JavaFxFactory.createLabel("Auftragstitel"), 0, row, 1, 1);
        root.add(fldJobTitle, 1, row++, cols - 1, 1);

        root.add(JavaFxFactory.createLabel("Freigabe"), 0, row, 1, 1);
        root.add(fldAccessCodes, 1, row++, cols - 1, 1);

        root.add(JavaFxFactory.createLabel("Zu erledigen bis"), 0, row, 1, 1);
        root.add(fldDate, 1, row++, cols - 1, 1);

        ScrollPane scroll = new ScrollPane(root);
        scroll.setFitToWidth(true);
        return scroll;
    }

}
