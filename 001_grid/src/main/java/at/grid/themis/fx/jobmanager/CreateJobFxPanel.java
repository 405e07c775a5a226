/*
 * Collects the details for a new server job: a scope, a title, an access code taken from the
 * project info and an optional due date. initialise lays out the grid, populate fills the scope
 * and access-code choices, and apply builds a ThemisJob from the fields. getJob then hands that
 * job to the caller. The save button runs apply; a blank title shows an error and leaves the job
 * field as it was.
 */
package at.grid.themis.fx.jobmanager;

import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisFxDialogs;
import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.fx.ThemisFxPanel;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.server.ThemisCloudProjectInfo;
import at.grid.themis.ontology.server.ThemisCloudProjectInfo.ServerAccess;
import at.grid.themis.ontology.server.ThemisJob;
import at.grid.themis.ontology.server.ThemisJob.Content;
import at.grid.themis.ontology.server.ThemisJob.Status;
import at.grid.util.ProgressHandler;

import java.awt.Dimension;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;

import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * Create a new job on the server, using an existing {@code Project}.
 * 
 * 
 */
public class CreateJobFxPanel extends ThemisFxPanel {

	private static final boolean SHOW_USER = false;

	/**
	 * The initializer runs during construction, so the copy reflects the filter as it was when the
	 * panel was created, and the count shown later stays fixed.
	 */
	private final ThemisFilter jobFilter = app.getFilter().getCopy(); // take copy of the current filter
	private final ThemisCloudProjectInfo info;

	/**
	 * Stays null until apply succeeds with a non-blank title.
	 */
	private ThemisJob job;
	
	private ComboBox<CmsBasicElement> fldSelection = ThemisFxFactory.createComboBox(new ArrayList<CmsBasicElement>(), null, false);
	private ComboBox<String> fldAccessCodes = ThemisFxFactory.createComboBox(new ArrayList<String>(), null, false);
	private TextField fldJobTitle = ThemisFxFactory.createTextField("");
	private TextField fldUser = ThemisFxFactory.createTextField("");
	private DatePicker fldDate = ThemisFxFactory.createDatePicker(null);


    public CreateJobFxPanel(ThemisCloudProjectInfo info) {
        this.info = info;
    }
	
	public ThemisJob getJob() {
		return job;
	}

    @Override
    public ThemisFxPanel initialise() {
        GridPane root = ThemisFxFactory.createGridPane();
        ThemisFxFactory.setTwoColumnConstraints(root);
        
        int row=0;
        int cols=2;
        root.add(ThemisFxFactory.createLabelHeading("Auftragsdetails"), 0, row++, cols, 1);
        root.addRow(row++, ThemisFxFactory.createLabel("Umfang"), fldSelection);
        root.addRow(row++, ThemisFxFactory.createLabel("Auftragstitel"), fldJobTitle);
        root.addRow(row++, ThemisFxFactory.createLabel("Freigabe"), fldAccessCodes);
        fldDate.setMaxWidth(Double.MAX_VALUE);
        root.addRow(row++, ThemisFxFactory.createLabel("Zu erledigen bis"), fldDate);
        setContent(root);
        return this;
    }
    
    @Override
    public Dimension getPanelMinimumSize() {
        return new Dimension(500,320);
    }

    @Override
    public ThemisFxPanel populate(ProgressHandler ph) {
        int filterSize = jobFilter.getFilteredObservationIds().size();
        // Index 0 always holds the filter count. Both entries use id 1, so apply tells them apart
        // only by position.
        fldSelection.getItems().addAll(new CmsBasicElement(1L, "Filter: " + filterSize));
        // The selection entry is added only when observations are selected, so index 1 exists only
        // in that case.
        if (!project.getSelectionManager().getSelectedObservationIds().isEmpty()) {
            fldSelection.getItems().addAll(new CmsBasicElement(1L,
                    "Auswahl: " + project.getSelectionManager().getSelectedObservationIds().size()));
        }
        fldSelection.getSelectionModel().select(0);
        
        // Index 0 is the wildcard "*", followed by each code from the project info in the order
        // given.
        fldAccessCodes.getItems().add("*");
        for (ServerAccess access : info.getAccessCodes()) {
            fldAccessCodes.getItems().add(access.getCode());
        }
        fldAccessCodes.getSelectionModel().select(0);
        
        return this;
    }

    @Override
    public boolean apply(ProgressHandler ph) {
        String jobTitle = fldJobTitle.getText();
        if (jobTitle != null && !jobTitle.trim().isEmpty()) {
            job = new ThemisJob();
            // Index 1 is the selection entry. For index 0 no content is set, so the job keeps
            // whatever content a new ThemisJob starts with.
            if (fldSelection.getSelectionModel().getSelectedIndex()==1) {
                    job.setContent(Content.Selection);
            }
            job.setTitle(jobTitle.trim());
            // Index 0 is the wildcard entry added first in populate.
            if (fldAccessCodes.getSelectionModel().getSelectedIndex()==0) {
                job.setAccessCode("*");
            } else {
                job.setAccessCode(fldAccessCodes.getSelectionModel().getSelectedItem());
            }     
            LocalDate d = fldDate.getValue();
            if (d!=null) {
                // The picked day becomes its midnight start in the system default time zone, then
                // a Date. With no date picked, no due date is set.
                job.setDuedate(Date.from(d.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()));       
            }
            job.setStatus(Status.open);
            // Records the upload in the job history under the current user's name with the open
            // status.
            job.addHistoryUpload(project.getUser().getUsername(), Status.open.toString());
            return true;
        } else {
            // Returning false tells the save action the input was rejected; no job is built.
            ThemisFxDialogs.showErrorDialog(project.getResourceText("error.job-template-no-title"));
            return false;
        }
    }
    
    @Override
    public void addDialogButtons(ThemisFxDialog dlg) {
        // The save action calls apply with a null progress handler, which apply does not use.
        dlg.setSaveAction(()->{return apply(null);});
        dlg.addSaveButton("Hochladen");
        dlg.addCancelButton("Abbrechen");
    }
}
