/*
 * Lets the user change the title, access code and due date of an existing ThemisJob, writing the
 * changes into that same object. initialise builds the controls from the job's current values, so
 * it must run before apply; populate has nothing to load. The save action calls apply, which
 * checks the title, overwrites title, access code and due date, and adds a modified entry to the
 * history. The caller reads the edited job back through getJob.
 */
package at.grid.themis.fx.jobmanager;

import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisFxDialogs;
import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.fx.ThemisFxPanel;
import at.grid.themis.ontology.server.ThemisCloudProjectInfo;
import at.grid.themis.ontology.server.ThemisCloudProjectInfo.ServerAccess;
import at.grid.themis.ontology.server.ThemisJob;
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
 * Edit a job title etc.
 * 
 * 
 */
public class EditJobFxPanel extends ThemisFxPanel {

	private static final boolean SHOW_USER = false;

	private final ThemisJob job;
	private final ThemisCloudProjectInfo info;
	
	/**
	 * These controls are null until initialise creates them.
	 */
	private ComboBox<String> fldAccessCodes;
    private TextField fldJobTitle;
    private TextField fldUsername;
    private DatePicker fldDate;

	public EditJobFxPanel(ThemisJob job, ThemisCloudProjectInfo info) {
		super();
		this.job = job;
        this.info = info;
	}

	
	public ThemisJob getJob() {
		return job;
	}

    @Override
    public ThemisFxPanel initialise() {
        fldJobTitle = ThemisFxFactory.createTextField(job.getTitle());
        fldDate = ThemisFxFactory.createDatePicker(job.getDuedate());
        fldDate.setMaxWidth(Double.MAX_VALUE);
        
        ArrayList<String> accesscodes = new ArrayList<String>();
        accesscodes.add("*"); 
        for (ServerAccess access : info.getAccessCodes()) {
            accesscodes.add(access.getCode());
        }
        String code = job.getAccessCode();
        // A missing or blank code falls back to the first entry, "*", as the combo box's starting
        // value.
        if (code==null || code.trim().isEmpty()) {
            code = accesscodes.get(0);
        }
        fldAccessCodes = ThemisFxFactory.createComboBox(accesscodes, code, false);
        
        GridPane root = ThemisFxFactory.createGridPane();
        int row=0;
        // Four columns: a label column, a field column and two button columns. Each control spans
        // the last three, which is cols-1.
        int cols=4;
        root.getColumnConstraints().add(ThemisFxFactory.getColumnConstraintsLabel());
        root.getColumnConstraints().add(ThemisFxFactory.getColumnConstraintsField());
        root.getColumnConstraints().add(ThemisFxFactory.getColumnConstraintsButton());
        root.getColumnConstraints().add(ThemisFxFactory.getColumnConstraintsButton());
        root.add(ThemisFxFactory.createLabelHeading("Auftrag bearbeiten"), 0, row++, cols, 1);
        
        root.add(ThemisFxFactory.createLabel("Auftragstitel"), 0, row, 1, 1);
        root.add(fldJobTitle, 1, row++, cols-1, 1);
        
        root.add(ThemisFxFactory.createLabel("Freigabe"), 0, row, 1, 1);
        root.add(fldAccessCodes, 1, row++, cols-1, 1);
        
        root.add(ThemisFxFactory.createLabel("Datum"), 0, row, 1, 1);
        root.add(fldDate, 1, row++, cols-1, 1);
        
        setContent(root);
        return this;
    }
    
    @Override
    public Dimension getPanelMinimumSize() {
        return new Dimension(500,300);
    }

    @Override
    public ThemisFxPanel populate(ProgressHandler ph) {
        return this;
    }

    @Override
    public boolean apply(ProgressHandler ph) {
        String jobTitle = fldJobTitle.getText();
        if (jobTitle != null && !jobTitle.trim().isEmpty()) {
            job.setTitle(jobTitle.trim());

            // Index 0 is the wildcard entry, stored as "*".
            if (fldAccessCodes.getSelectionModel().getSelectedIndex()==0) {
                job.setAccessCode("*");
            } else {
                job.setAccessCode(fldAccessCodes.getSelectionModel().getSelectedItem());
            }     
            
            LocalDate d = fldDate.getValue();
            if (d!=null) {
                job.setDuedate(Date.from(d.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()));       
            } else {
                // Clearing the date picker removes any existing due date.
                job.setDuedate(null);
           }
            // apply leaves the status unchanged; the history entry is labelled open plus "
            // (modified)".
            job.addHistoryUpload(project.getUser().getUsername(), Status.open.toString() + " (modified)");
            project.getLogger().info("... returning from edit panel");
            return true;
        } else {
            // With a blank title the job stays untouched, since the check runs before any setter.
            ThemisFxDialogs.showErrorDialog(project.getResourceText("error.job-template-no-title"));
            return false;
        }
    }
    
    @Override
    public void addDialogButtons(ThemisFxDialog dlg) {
        // The save action runs apply with a null progress handler, which apply does not use.
        dlg.setSaveAction(()->{return apply(null);});
        dlg.addSaveButton("Speichern");
        dlg.addCancelButton("Abbrechen");
    }
	
}
