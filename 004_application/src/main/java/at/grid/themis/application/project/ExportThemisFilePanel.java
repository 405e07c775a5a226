/*
 * Lets the user export project data into a .themis file and deliver it to a folder, a cloud URL or
 * an email draft. populate fills the event list, and fromXml then restores the last used choices
 * from the application settings. Every change of content choice runs updateCount, which refreshes
 * the observation count and decides whether the building-plan option is offered. On export, export
 * builds a ThemisFile from the button states inside a progress task, writes it to the path from
 * getFile and hands it to the email or upload helper. Only after a successful export does toXml
 * write the choices back into the settings.
 */
package at.grid.themis.application.project;

import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.ui.ThemisPanel;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.javafx.ThemisTaskResult;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;
import at.grid.util.XML;

import java.awt.CardLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.jdom.Element;
import org.openide.util.Exceptions;

/**
 * Every row of choices sits in an exclusive button group, so each if-else chain in toXml,
 * updateCount and export finds at most one selected button in a row. Apart from the two fields
 * below, the panel's state is the selection and text of its widgets.
 */
public class ExportThemisFilePanel extends ThemisPanel {

    /**
     * Captured once when the panel is built. Every method here works through this instance and the
     * project read from it on the next line, so the panel keeps using the project that was open at
     * construction time for as long as it lives.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    
    /**
     * Order matters. initComponents creates every widget the later calls touch, and the two option
     * buttons are hidden before populating. Because of that, a saved choice can still select a
     * hidden button, but the user cannot pick it in the panel.
     */
    public ExportThemisFilePanel() {
        
        initComponents();
        THEMIS.setCheckboxIcon(chkAsTemplate);
        // The relevant-templates and recent-photos choices are not offered. fromXml still selects
        // them when the settings hold those values, and export then treats recent photos like all
        // photos.
        btnTemplateRelevant.setVisible(false);
        btnFotoRecent.setVisible(false);
        populate();
        btnDialogExport.requestFocus();
    }

    /**
     * Rebuilds the event list from scratch and then restores the saved settings. fromXml has to
     * run after the list is filled, because it matches the saved event id against the list entries
     * and falls back to the filter choice when the list is empty. The progress handler is not used
     * here.
     */
    @Override
    public void populate(ProgressHandler ph) {
        
        DefaultComboBoxModel<CmsBasicElement> modelEvent = (DefaultComboBoxModel) fldEvent.getModel();
          
        // Clearing first keeps repeated populate calls from listing the same events twice and
        // drops events that no longer exist.
        modelEvent.removeAllElements();
        
        // "Aktuelles Ereignis"
        if (project.getCurrentEventId() > 0) {
            // The id -1 marks the current-event entry, which is offered only when the project's
            // current event id is positive. updateCount and export both resolve -1 to the
            // project's current event instead of loading an element with that id.
            modelEvent.addElement(new CmsBasicElement(-1L,project.getResourceText("core.text.currentevent")));
        }
        ArrayList<CmsElementSummary> events = project.getEvents();
        for (CmsElementSummary event : events) {
            // Each summary is turned into the same element type as the current-event entry, so the
            // combo box holds one type and getId works for every entry.
            modelEvent.addElement(event.toBasicElement());
        }
        // When the project has no events the event choice is switched off, even if the
        // current-event entry was added above. With at least one event the first entry becomes the
        // default, and that first entry is the current-event entry whenever it exists.
        if (events.size() > 0) fldEvent.setSelectedIndex(0);
        else btnExportEvent.setEnabled(false);

        // Restores the saved button states, target folder, file name, URL and email text; fromXml
        // ends by calling updateCount.
        fromXml(app.getSettings().getExportThemis());
        btnDialogExport.requestFocus();
        
    }
    
    @Override
    public void apply() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Builds the export file name from the name field by stripping and re-adding today's date.
     * Today's suffix and the .themis ending are removed first, then the suffix is appended when
     * the date box is checked, and the ending is added back. Example: with the box checked and the
     * field holding report.themis, the result is report, an underscore, today's formatted date and
     * .themis; unchecking and calling again gives report.themis. A date suffix from another day
     * does not match today's and stays in the name.
     */
    private String createFilename() {
        // The date is formatted in the project's time zone, so the suffix follows the project's
        // local day rather than the machine's.
        String dt = "_" + Util.formatDate(new Date(), Util.DATE_ISO, project.getTimeZone());
        boolean withDate = chkExportFileWithDate.isSelected();
        String fn = fldExportFile.getText();
        // An empty name field falls back to the name of the project folder, so the result is never
        // just the ending.
        if (fn.equals("")) fn = project.getProjectFolder().getName();   
        fn = fn.replaceAll(dt, "").replaceAll(".themis","") + (withDate ? dt : "") + ".themis";
        return fn;
    }
    
    
    /**
     * Refreshes the observation count label for the chosen content and decides whether the
     * building-plan option may be shown. That option appears only for filter, whole-project and
     * no-data exports when the filter names at least one building. Wherever the option cannot be
     * used but is selected, the plan choice moves to all plans, so export never runs with a hidden
     * plan choice. With no content button selected the label shows a dash.
     */
    private void updateCount() {
        
        // Hidden first, so every branch that does not explicitly show it again leaves it hidden.
        btnPlanBuilding.setVisible(false);
        
        if (btnExportEvent.isSelected()) {
            CmsBasicElement ele = (CmsBasicElement) fldEvent.getSelectedItem();
            // With an empty event list nothing else changes; only the building option has been
            // hidden.
            if (ele == null) return;
            CmsEvent ev = null;
            // -1 is the current-event entry added by populate; it is resolved through the project
            // instead of loading an element with that id.
            if (ele.getId() == -1) {
                ev = (CmsEvent) project.getCurrentEvent();
            } else {
                ev = (CmsEvent) project.loadElement(ele.getId(), project.getUser());
            }
            if (ev != null) {
                // For an event the count is the size of its histories relation, not a number taken
                // from the filter or selection.
                lblCount.setText(Integer.toString(ev.getRelationAttribute("histories").size()));
            } else {
                // A dash shows when there is no current event or the element could not be loaded.
                lblCount.setText("-");
            }
            // Plan not possible
            if (btnPlanBuilding.isSelected()) btnPlanAll.setSelected(true);
        
        } else if (btnExportFilter.isSelected()) {
            // Counts the observations currently passing the application filter.
            lblCount.setText(Integer.toString(ThemisApplication.getInstance().getFilter().getFilteredObservations().size()));
            // Shown only when the filter names one or more buildings, because the building choice
            // in export adds the plans of exactly those buildings.
            btnPlanBuilding.setVisible(!ThemisApplication.getInstance().getFilter().getLocBuildingId().isEmpty());
            // A building-plan choice left over from the settings or an earlier content choice
            // falls back to all plans once the option is hidden.
            if (btnPlanBuilding.isSelected() && btnPlanBuilding.isVisible() == false) btnPlanAll.setSelected(true);
                    
        } else if (btnExportProject.isSelected()) {
            // Counts all observations of the project.
            lblCount.setText(Integer.toString(project.getObservationCount()));
            // Visibility still depends on the filter's buildings, even though the whole project is
            // the content.
            btnPlanBuilding.setVisible(!ThemisApplication.getInstance().getFilter().getLocBuildingId().isEmpty());
            if (btnPlanBuilding.isSelected() && btnPlanBuilding.isVisible() == false) btnPlanAll.setSelected(true);
       
        } else if (btnExportSelect.isSelected()) {
            // Counts the observation ids currently selected in the selection manager.
            lblCount.setText(Integer.toString(project.getSelectionManager().getSelectedObservationIds().size()));
            // Plan not possible
            if (btnPlanBuilding.isSelected()) btnPlanAll.setSelected(true);
            
        } else if (btnExportNodata.isSelected()) {
            // A no-data export carries no observations, so the count is fixed at zero while the
            // plan options still apply.
            lblCount.setText("0");
            btnPlanBuilding.setVisible(!ThemisApplication.getInstance().getFilter().getLocBuildingId().isEmpty());
            if (btnPlanBuilding.isSelected() && btnPlanBuilding.isVisible() == false) btnPlanAll.setSelected(true);
        } else {
            lblCount.setText("-");
        }

        // Revalidate and repaint make the label resize and redraw for the new text.
        lblCount.revalidate();
        lblCount.repaint();
           
    }
 
    /**
     * Applies a saved settings element to the widgets. Each option is read by XPath with a default
     * used when its element is missing: content event, images none, plans all, templates all,
     * documents all, target file. Only the values listed in each switch select a button; any other
     * text leaves that row's selection as it was. The paths must match the element names written
     * by toXml, so a rename there needs the same change here. It ends with updateCount, which can
     * still move a building-plan choice to all plans.
     */
    public void fromXml(Element xml) {
        Util.toXml(xml);
        XML.getXPathElement(xml,"/themis/project/export/themis/content");
        String content = XML.getXPathElementText(xml,"/themis/project/export/themis/content", "event");
        
        // toXml writes event, filter, selection or none. The whole-project button has no value of
        // its own: toXml leaves the content text empty for it, and this switch has no case for it.
        switch (content) {
        case "event":
            // Without events the event choice cannot be used, so the filter choice takes its place
            // and the event list is disabled.
            if (fldEvent.getItemCount() == 0) {
                btnExportEvent.setEnabled(false);
                btnExportFilter.setSelected(true);
                fldEvent.setEnabled(false);
            } else {
                // Without an id attribute the value is -1, which selects the current-event entry
                // if populate added one; otherwise no entry matches and the first entry stays
                // selected.
                long id = Util.parseLong(XML.getXPathAttributeValue(xml,"/themis/project/export/themis/content/@id", "-1"),-1L);
                btnExportEvent.setSelected(true);
                DefaultComboBoxModel<CmsBasicElement> modelEvent = (DefaultComboBoxModel)fldEvent.getModel();
                if (modelEvent.getSize() > 0 ) {
                    int sel = 0;
                    // Every entry is checked and the last match wins; with no match the first
                    // entry is selected. Example: saved id 42 and entries with ids -1, 17, 42 give
                    // index 2, while saved id 99 gives index 0.
                    for (int ii = 0; ii < modelEvent.getSize(); ii++) {
                        if ( modelEvent.getElementAt(ii).getId() == id) sel = ii;
                    }
                    fldEvent.setSelectedIndex(sel);
                }
                fldEvent.setEnabled(true);
            }
            break;
        case "filter":
            btnExportFilter.setSelected(true);
            fldEvent.setEnabled(false);
            break;    
        case "selection":
            btnExportSelect.setSelected(true);
            fldEvent.setEnabled(false);
            break;
        case "none":
            // none is the value toXml writes for the no-data button.
            btnExportNodata.setSelected(true);
            fldEvent.setEnabled(false);
            break;    
        }
        
        String imageoption = XML.getXPathElementText(xml,"/themis/project/export/themis/images", "none" );
        switch (imageoption) {
        case "none":
            btnFotoNone.setSelected(true);
            break;
        case "recent":
            // The recent button is hidden by the constructor, but a stored recent value still
            // selects it.
            btnFotoRecent.setSelected(true);
            break;
        case "all":
            btnFotoAll.setSelected(true);
            break;
        }
        
        String planoption = XML.getXPathElementText(xml,"/themis/project/export/themis/plans", "all" );
        switch (planoption) {
        case "none":
            btnPlanNone.setSelected(true);
            break;
        case "relevant":
            btnPlanRelevant.setSelected(true);
            break;
        case "all":
            btnPlanAll.setSelected(true);
            break;
        case "building":
            // Selecting building here is not final, because updateCount at the end switches to all
            // plans when the filter names no buildings.
            btnPlanBuilding.setSelected(true);
            break;
        }

        String templateoption = XML.getXPathElementText(xml,"/themis/project/export/themis/templates", "all" );
        switch (templateoption) {
        case "none":
            btnTemplateNone.setSelected(true);
            break;
        case "relevant":
            // The relevant button is hidden by the constructor, but a stored relevant value still
            // selects it.
            btnTemplateRelevant.setSelected(true);
            break;
        case "all":
            btnTemplateAll.setSelected(true);
            break;
        }

        String documentoption = XML.getXPathElementText(xml,"/themis/project/export/themis/documents", "all" );
        switch (documentoption) {
        // The documents-none button is stored under the text relevant, matching what toXml writes
        // for it. Both places must change together or the choice no longer survives a save and
        // restore.
        case "relevant":
            btnDocumentsNone.setSelected(true);
            break;
        case "all":
            btnDocumentsAll.setSelected(true);
            break;
        }

        String target = XML.getXPathElementText(xml,"/themis/project/export/themis/target/mode", "file" );
        switch (target) {
        case "file":
            btnTargetFile.setSelected(true);
            break;
        case "cloud":
            btnTargetCloud.setSelected(true);
            break;
        case "email":
            btnTargetEmail.setSelected(true);
            break;
        }

        // Only the folder of the stored path is reused. The name field is rebuilt by
        // createFilename from its current text and the date checkbox, not taken from the stored
        // path.
        String fn = XML.getXPathElementText(xml,"/themis/project/export/themis/target/file" );
        if (fn != null) {
            File f = new File(fn);
            fldFolder.setText(f.getParentFile().getAbsolutePath());
            fldExportFile.setText(createFilename());
        } else {
            // Without a stored path the folder comes from the FolderThemisIO setting, and the name
            // is built the same way as above.
            fldFolder.setText(app.getSettings().getFolderThemisIO().getValueAsPath(true));
            fldExportFile.setText(createFilename());
        }
        
        String url = XML.getXPathElementText(xml,"/themis/project/export/themis/target/url" );
        // Missing url or email elements leave the fields empty instead of holding null.
        fldCloud.setText(url == null ? "" : url);

        String email = XML.getXPathElementText(xml,"/themis/project/export/themis/target/email" );
        fldEmail.setText(email == null ? "" : email);
        
        // Runs after all buttons are set, so the count and the building-plan option match the
        // restored content choice.
        updateCount();
        
    }
    
    /**
     * Writes the current choices into a new themis element. It has one child per option row and a
     * target child holding mode, file, email and url. Each row writes the value of its selected
     * button, and a row with no selected button gets an empty element. fromXml reads these same
     * names and values back.
     */
    public Element toXml() {
        Element themis = new Element("themis");
        
        Element content = new Element("content");
        if (btnExportEvent.isSelected()) {
            content.setText("event");
            // The id of the selected combo entry is stored, -1 for the current-event entry, so
            // fromXml can select the same entry next time.
            content.setAttribute("id", Long.toString(((CmsBasicElement) fldEvent.getSelectedItem()).getId()));
        } else if (btnExportFilter.isSelected()) {
            content.setText("filter");
        } else if (btnExportSelect.isSelected()) {
            content.setText("selection");
        } else if (btnExportNodata.isSelected()) {
            content.setText("none");
        }
        themis.addContent(content);
        
        Element imageoption = new Element("images");
        if (btnFotoNone.isSelected()) {
            imageoption.setText("none");
        } else if (btnFotoRecent.isSelected()) {
            imageoption.setText("recent");
        } else if (btnFotoAll.isSelected()) {
            imageoption.setText("all");
        } 
        themis.addContent(imageoption);

        Element planoption = new Element("plans");
        if (btnPlanNone.isSelected()) {
            planoption.setText("none");
        } else if (btnPlanRelevant.isSelected()) {
            planoption.setText("relevant");
        } else if (btnPlanAll.isSelected()) {
            planoption.setText("all");
        } else if (btnPlanBuilding.isSelected()) {
            planoption.setText("building");
        } 
        themis.addContent(planoption);

        Element templateoption = new Element("templates");
        if (btnTemplateNone.isSelected()) {
            templateoption.setText("none");
        } else if (btnTemplateRelevant.isSelected()) {
            templateoption.setText("relevant");
        } else if (btnTemplateAll.isSelected()) {
            templateoption.setText("all");
        } 
        themis.addContent(templateoption);

        Element documentsoption = new Element("documents");
        if (btnDocumentsNone.isSelected()) {
            // The none button is written as relevant; fromXml maps relevant back to this button.
            documentsoption.setText("relevant");
        } else if (btnDocumentsAll.isSelected()) {
            documentsoption.setText("all");
        } 
        themis.addContent(documentsoption);
        
        Element target = new Element("target");
        if (btnTargetFile.isSelected()) {
            target.addContent(new Element("mode").setText("file"));
        } else if (btnTargetEmail.isSelected()) {
            target.addContent(new Element("mode").setText("email"));
        } else if (btnTargetCloud.isSelected()) {
            target.addContent(new Element("mode").setText("cloud"));
        }
        // The stored path is the export folder with the name from getFile, so the temp location
        // used for email and cloud is never restored into fldFolder. Calling getFile also creates
        // the export folder again.
        File f = new File(fldFolder.getText(), getFile().getName());
        // Stored as an absolute path so that fromXml can take its parent as the folder.
        target.addContent(new Element("file").setText(f.getAbsolutePath()));
        // Email and URL text are stored whatever the target mode, so the other targets' fields
        // come back filled next time.
        target.addContent(new Element("email").setText(fldEmail.getText()));
        target.addContent(new Element("url").setText(fldCloud.getText()));
        themis.addContent(target);
        
        Util.toXml(themis);
        return themis;
    }
    
    /**
     * Resolves the file that export writes. The folder named in the folder field is created on
     * disk on every call, even when the target is email or cloud. An empty name field falls back
     * to createFilename. A missing .themis ending is added after a case-insensitive check: report
     * becomes report.themis, while Report.THEMIS is kept. Only the file target writes into the
     * chosen folder.
     */
    public File getFile() {
        File fld = new File(fldFolder.getText());
        // Because toXml, the choose-folder button and the show handler all call this method, each
        // of them also creates the folder.
        fld.mkdirs();
        String fn = fldExportFile.getText();
        if ("".equals(fn)) {
           fn = createFilename();
        }
        if ( !(fn.toLowerCase().endsWith(".themis"))) {
            fn += ".themis";
        }
        // Targets other than a file are written to the temp location first
        if (btnTargetFile.isSelected() == false) {
            return new File(project.getTempfileLocation(), fn);
        } else {
        return new File(fld, fn);
        }
    }
    
    /**
     * Builds and writes the ThemisFile, then delivers it, and returns whether everything
     * succeeded. The overwrite question is asked only for the file target; an existing file in the
     * temp location for email or cloud is deleted without asking. The work runs inside a task with
     * a progress dialog. The result holder carries the outcome out of the lambda, because a lambda
     * cannot assign a local variable.
     */
    private boolean export() {
        
        File exportFile = getFile();
        if (exportFile == null) {
            Dialogs.getInstance().showErrorDialog("error.no-file-selected");
            return false;
        }
        // Declining the overwrite question stops the export before anything is deleted or written.
        if (btnTargetFile.isSelected() && exportFile.isFile() 
                && app.getDialog().showConfirmDialog("ask.overwrite-file", "", new String[] {exportFile.getName()}) == false ) return false;
        // Removes an older file so this run starts from nothing and the later isFile check
        // reflects only this run's output.
        if (exportFile.exists()) exportFile.delete();
        
        // The lambda sets ok on each path it finishes. The value is read right after
        // createTaskWithCounter returns, so the return value reflects the task only if that call
        // completes the task before returning.
        ThemisTaskResult result = new ThemisTaskResult();
        ThemisTaskWithDialog.createTaskWithCounter("task.export-themis", (ProgressHandler ph) -> {
                try {
                    ThemisFile tf;
                    
                    if (btnExportProject.isSelected()) {
                        // The whole-project choice takes the project's own ThemisFile, so none of
                        // the image, template, document or plan options are applied to it.
                        tf = project.getProjectAsThemisFile();
                    } else { 
                        // Every other choice starts from a new ThemisFile that is given the task's
                        // progress handler.
                        tf = new ThemisFile(ph);
                        
                        if (chkAsTemplate.isSelected()) {
                            // A project-template export ignores the image, template, document and
                            // plan buttons entirely.
                            tf.setAsProjectTemplate();
                        } else {   
                            // Any image choice other than none, including the hidden recent
                            // option, adds all images.
                            if (btnFotoNone.isSelected() == false) tf.setWithAllImages();
                            if (btnTemplateNone.isSelected() == false) tf.setWithTemplates();
                            else tf.setWithoutTemplates();
                            // Documents follow the same on/off pattern as templates. For plans,
                            // the none choice calls no plan setter; the building choice adds the
                            // plans of the filter's buildings and those of the exported locations.
                            if (btnDocumentsNone.isSelected() == false) tf.setWithDocuments();
                            else tf.setWithoutDocuments();
                            // Pläne
                            if (btnPlanRelevant.isSelected()) tf.setWithPlansForLocations();
                            else if (btnPlanAll.isSelected()) tf.setWithPlans();
                            else if (btnPlanBuilding.isSelected()) {
                                // The building choice first takes the plans tied to exported
                                // locations, then adds every plan of each building id in the
                                // filter.
                                tf.setWithPlansForLocations();
                                for (long buildingId : app.getFilter().getLocBuildingId().getList()) {
                                    for (CmsElementSummary ele : project.getPlansForBuilding(buildingId)) tf.addPlan(ele.getId());
                                }
                            }
                        }

                    }
                    // Inhalte
                    if (btnExportEvent.isSelected()) {
                        // -1 is the current-event entry. It is resolved through the selection
                        // manager's current event id, and a negative result stops the export with
                        // an error before anything is written.
                        long eventId = ((CmsBasicElement) fldEvent.getSelectedItem()).getId();
                        if (eventId == -1) eventId = project.getSelectionManager().getCurrentEventId();
                        if (eventId < 0) {
                            Dialogs.getInstance().showErrorDialog("error.no-event-selected");
                            result.setOk(false);
                            return;
                        }
                        tf.setEvent(eventId);
                        // An event export always includes all images and marks the content type as
                        // event, whatever the image buttons say.
                        tf.setWithAllImages();
                        tf.setContentType(ThemisFile.ContentType.EVENT);
                    } else if (btnExportFilter.isSelected()) {
                        // A filter export adds both the filtered location ids and the filtered
                        // observation ids.
                        tf.addContent(app.getFilter().getFilteredLocationIds());
                        tf.addContent(app.getFilter().getFilteredObservationIds());
                    } else if (btnExportSelect.isSelected()) {
                        // A selection export adds observation ids only. The no-data and
                        // whole-project choices add no content here.
                        tf.addContent(project.getSelectionManager().getSelectedObservationIds());
                    }

                    tf.saveToFile(exportFile, true);
                    // The file's presence on disk is the success test for writing; without it the
                    // export ends as failed before any delivery.
                    if (!exportFile.isFile()) {
                        Dialogs.getInstance().showErrorDialog("error.cannot-create-themisfile");
                        result.setOk(false);
                        return;
                    }
                    // ok is set before delivery, so an email draft counts as success once
                    // prepareEmail returns. Only an empty cloud URL or an IOException turns ok
                    // back to false.
                    result.setOk(true);

                    if (btnTargetEmail.isSelected()) {
                        // The written temp file and a text made of THEMIS plus the project title
                        // are handed to prepareEmail.
                        THEMIS.prepareEmail(null, "THEMIS " + project.getProjectElement().getTitle(), "", false, exportFile);

                    } else if (btnTargetCloud.isSelected()) {

                        // An empty URL is only reported after the file has been written to the
                        // temp location, and the export then counts as failed.
                        if (!fldCloud.getText().equals("")) {
                            String pwd = String.valueOf(fldPassword.getPassword());
                            // An empty password field is passed to the upload as null, not as an
                            // empty string.
                            if ("".equals(pwd)) pwd = null;
                            THEMIS.uploadFileToNextcloud(fldCloud.getText(), pwd, exportFile);
                        } else {
                            Dialogs.getInstance().showErrorDialog("error.no-url");
                            result.setOk(false);
                        }
                    }
                } catch (IOException ex) {
                    // An IOException while building, writing or delivering shows an error, prints
                    // the trace and marks the export failed.
                    app.getDialog().showErrorDialog("error.file-cannot-be-created", ex);
                    ex.printStackTrace();
                    result.setOk(false);
                }
        });
		// A false result keeps both button handlers from saving the settings and closing the
		// dialog.
		return result.isOk();
    }  

    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Six button groups make each row of choices exclusive: plans, photos, content, templates,
        // target and documents.
        grpPlan = new javax.swing.ButtonGroup();
        grpFoto = new javax.swing.ButtonGroup();
        grpContent = new javax.swing.ButtonGroup();
        grpVorlagen = new javax.swing.ButtonGroup();
        grpZiel = new javax.swing.ButtonGroup();
        grpDocuments = new javax.swing.ButtonGroup();
        panelData = new javax.swing.JPanel();
        jLabel3 = new javax.swing.JLabel();
        jPanel5 = new javax.swing.JPanel();
        btnExportEvent = new javax.swing.JToggleButton();
        btnExportFilter = new javax.swing.JToggleButton();
        btnExportProject = new javax.swing.JToggleButton();
        btnExportSelect = new javax.swing.JToggleButton();
        btnExportNodata = new javax.swing.JToggleButton();
        jLabel4 = new javax.swing.JLabel();
        fldEvent = new javax.swing.JComboBox<>();
        jLabel12 = new javax.swing.JLabel();
        chkAsTemplate = new javax.swing.JCheckBox();
        panelCount = new javax.swing.JPanel();
        jLabel15 = new javax.swing.JLabel();
        lblCount = new javax.swing.JLabel();
        lblObs = new javax.swing.JLabel();
        panelAddon = new javax.swing.JPanel();
        jLabel5 = new javax.swing.JLabel();
        jPanel4 = new javax.swing.JPanel();
        jLabel6 = new javax.swing.JLabel();
        btnFotoNone = new javax.swing.JToggleButton();
        btnFotoRecent = new javax.swing.JToggleButton();
        btnFotoAll = new javax.swing.JToggleButton();
        jLabel7 = new javax.swing.JLabel();
        btnPlanNone = new javax.swing.JToggleButton();
        btnPlanRelevant = new javax.swing.JToggleButton();
        btnPlanBuilding = new javax.swing.JToggleButton();
        btnPlanAll = new javax.swing.JToggleButton();
        jLabel8 = new javax.swing.JLabel();
        btnTemplateNone = new javax.swing.JToggleButton();
        btnTemplateRelevant = new javax.swing.JToggleButton();
        btnTemplateAll = new javax.swing.JToggleButton();
        jLabel14 = new javax.swing.JLabel();
        btnDocumentsNone = new javax.swing.JToggleButton();
        btnDocumentsAll = new javax.swing.JToggleButton();
        jLabel10 = new javax.swing.JLabel();
        panelZiel = new javax.swing.JPanel();
        jLabel9 = new javax.swing.JLabel();
        jPanel6 = new javax.swing.JPanel();
        btnTargetFile = new javax.swing.JToggleButton();
        btnTargetCloud = new javax.swing.JToggleButton();
        btnTargetEmail = new javax.swing.JToggleButton();
        panelTargetCards = new javax.swing.JPanel();
        panelTargetEmail = new javax.swing.JPanel();
        jLabel13 = new javax.swing.JLabel();
        fldEmail = new javax.swing.JTextField();
        panelTargetFile = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        fldFolder = new javax.swing.JTextField();
        btnChooseFile = new javax.swing.JButton();
        panelTargetCloud = new javax.swing.JPanel();
        jLabel11 = new javax.swing.JLabel();
        fldCloud = new javax.swing.JTextField();
        lblPassword = new javax.swing.JLabel();
        fldPassword = new javax.swing.JPasswordField();
        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        fldExportFile = new javax.swing.JTextField();
        chkExportFileWithDate = new javax.swing.JCheckBox();
        panelDialogButtons = new javax.swing.JPanel();
        btnDialogCancel = new javax.swing.JButton();
        btnDialogExport = new javax.swing.JButton();
        btnDialogExporShow = new javax.swing.JButton();

        // These are the panel's own layout sizes; getPanelSize and getPanelMinimumSize report a
        // larger size.
        setMinimumSize(new java.awt.Dimension(660, 560));
        setPreferredSize(new java.awt.Dimension(660, 560));
        setLayout(new java.awt.GridBagLayout());

        panelData.setLayout(new java.awt.GridBagLayout());

        jLabel3.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel3, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.jLabel3.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelData.add(jLabel3, gridBagConstraints);

        jPanel5.setMinimumSize(new java.awt.Dimension(200, 30));
        jPanel5.setPreferredSize(new java.awt.Dimension(500, 30));
        jPanel5.setLayout(new java.awt.GridLayout(1, 0, 10, 5));

        grpContent.add(btnExportEvent);
        btnExportEvent.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnExportEvent, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.btnExportEvent.text")); // NOI18N
        // The content buttons' item listeners keep the count and the building-plan option current;
        // their action listeners only reach empty handlers.
        btnExportEvent.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                btnExportEventItemStateChanged(evt);
            }
        });
        btnExportEvent.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnExportEventActionPerformed(evt);
            }
        });
        jPanel5.add(btnExportEvent);

        grpContent.add(btnExportFilter);
        btnExportFilter.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnExportFilter, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.btnExportFilter.text")); // NOI18N
        btnExportFilter.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                btnExportFilterItemStateChanged(evt);
            }
        });
        btnExportFilter.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnExportFilterActionPerformed(evt);
            }
        });
        jPanel5.add(btnExportFilter);

        grpContent.add(btnExportProject);
        btnExportProject.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnExportProject, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.btnExportProject.text")); // NOI18N
        btnExportProject.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                btnExportProjectItemStateChanged(evt);
            }
        });
        btnExportProject.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnExportProjectActionPerformed(evt);
            }
        });
        jPanel5.add(btnExportProject);

        grpContent.add(btnExportSelect);
        btnExportSelect.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnExportSelect, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.btnExportSelect.text")); // NOI18N
        btnExportSelect.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                btnExportSelectItemStateChanged(evt);
            }
        });
        jPanel5.add(btnExportSelect);

        grpContent.add(btnExportNodata);
        btnExportNodata.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnExportNodata, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.btnExportNodata.text")); // NOI18N
        btnExportNodata.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                btnExportNodataItemStateChanged(evt);
            }
        });
        btnExportNodata.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnExportNodataActionPerformed(evt);
            }
        });
        jPanel5.add(btnExportNodata);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelData.add(jPanel5, gridBagConstraints);

        jLabel4.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel4, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.jLabel4.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelData.add(jLabel4, gridBagConstraints);

        fldEvent.setFont(THEMIS.fontList);
        // Starts with an empty model; populate casts it to DefaultComboBoxModel and fills it.
        fldEvent.setModel(new javax.swing.DefaultComboBoxModel<>());
        fldEvent.setPreferredSize(new java.awt.Dimension(28, 30));
        // Also fires for selection changes made by populate and fromXml, so the count follows
        // whichever event ends up selected.
        fldEvent.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                fldEventItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelData.add(fldEvent, gridBagConstraints);

        jLabel12.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel12, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.jLabel12.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelData.add(jLabel12, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(chkAsTemplate, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.chkAsTemplate.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelData.add(chkAsTemplate, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(panelData, gridBagConstraints);

        panelCount.setLayout(new java.awt.GridBagLayout());

        jLabel15.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel15, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.jLabel15.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = -1;
        gridBagConstraints.gridheight = -1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelCount.add(jLabel15, gridBagConstraints);

        lblCount.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(lblCount, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.lblCount.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = -1;
        gridBagConstraints.gridheight = -1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelCount.add(lblCount, gridBagConstraints);

        lblObs.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblObs, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.lblObs.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.gridheight = -1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelCount.add(lblObs, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        add(panelCount, gridBagConstraints);

        panelAddon.setLayout(new java.awt.GridBagLayout());

        jLabel5.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel5, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.jLabel5.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelAddon.add(jLabel5, gridBagConstraints);

        jPanel4.setMinimumSize(null);
        jPanel4.setPreferredSize(null);
        jPanel4.setLayout(new java.awt.GridBagLayout());

        jLabel6.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel6, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.jLabel6.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(jLabel6, gridBagConstraints);

        grpFoto.add(btnFotoNone);
        btnFotoNone.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnFotoNone, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.btnFotoNone.text")); // NOI18N
        btnFotoNone.setMinimumSize(new java.awt.Dimension(60, 30));
        btnFotoNone.setPreferredSize(new java.awt.Dimension(100, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(btnFotoNone, gridBagConstraints);

        grpFoto.add(btnFotoRecent);
        btnFotoRecent.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnFotoRecent, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.btnFotoRecent.text")); // NOI18N
        btnFotoRecent.setMinimumSize(new java.awt.Dimension(60, 30));
        btnFotoRecent.setPreferredSize(new java.awt.Dimension(100, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(btnFotoRecent, gridBagConstraints);

        grpFoto.add(btnFotoAll);
        btnFotoAll.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnFotoAll, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.btnFotoAll.text")); // NOI18N
        btnFotoAll.setMinimumSize(new java.awt.Dimension(60, 30));
        btnFotoAll.setPreferredSize(new java.awt.Dimension(100, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(btnFotoAll, gridBagConstraints);

        jLabel7.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel7, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.jLabel7.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(jLabel7, gridBagConstraints);

        grpPlan.add(btnPlanNone);
        btnPlanNone.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnPlanNone, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.btnPlanNone.text")); // NOI18N
        btnPlanNone.setMinimumSize(new java.awt.Dimension(60, 30));
        btnPlanNone.setPreferredSize(new java.awt.Dimension(100, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(btnPlanNone, gridBagConstraints);

        grpPlan.add(btnPlanRelevant);
        btnPlanRelevant.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnPlanRelevant, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.btnPlanRelevant.text")); // NOI18N
        btnPlanRelevant.setMinimumSize(new java.awt.Dimension(60, 30));
        btnPlanRelevant.setPreferredSize(new java.awt.Dimension(100, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(btnPlanRelevant, gridBagConstraints);

        // Its visibility is set by updateCount, which shows it only when the filter names
        // buildings.
        grpPlan.add(btnPlanBuilding);
        btnPlanBuilding.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnPlanBuilding, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.btnPlanBuilding.text")); // NOI18N
        btnPlanBuilding.setMinimumSize(new java.awt.Dimension(60, 30));
        btnPlanBuilding.setPreferredSize(new java.awt.Dimension(100, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(btnPlanBuilding, gridBagConstraints);

        grpPlan.add(btnPlanAll);
        btnPlanAll.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnPlanAll, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.btnPlanAll.text")); // NOI18N
        btnPlanAll.setMinimumSize(new java.awt.Dimension(60, 30));
        btnPlanAll.setPreferredSize(new java.awt.Dimension(100, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(btnPlanAll, gridBagConstraints);

        jLabel8.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel8, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.jLabel8.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(jLabel8, gridBagConstraints);

        grpVorlagen.add(btnTemplateNone);
        btnTemplateNone.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnTemplateNone, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.btnTemplateNone.text")); // NOI18N
        btnTemplateNone.setMinimumSize(new java.awt.Dimension(60, 30));
        btnTemplateNone.setPreferredSize(new java.awt.Dimension(100, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(btnTemplateNone, gridBagConstraints);

        grpVorlagen.add(btnTemplateRelevant);
        btnTemplateRelevant.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnTemplateRelevant, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.btnTemplateRelevant.text")); // NOI18N
        btnTemplateRelevant.setMinimumSize(new java.awt.Dimension(60, 30));
        btnTemplateRelevant.setPreferredSize(new java.awt.Dimension(100, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(btnTemplateRelevant, gridBagConstraints);

        grpVorlagen.add(btnTemplateAll);
        btnTemplateAll.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnTemplateAll, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.btnTemplateAll.text")); // NOI18N
        btnTemplateAll.setMinimumSize(new java.awt.Dimension(60, 30));
        btnTemplateAll.setPreferredSize(new java.awt.Dimension(100, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(btnTemplateAll, gridBagConstraints);

        jLabel14.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel14, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.jLabel14.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(jLabel14, gridBagConstraints);

        grpDocuments.add(btnDocumentsNone);
        btnDocumentsNone.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnDocumentsNone, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.btnDocumentsNone.text")); // NOI18N
        btnDocumentsNone.setMinimumSize(new java.awt.Dimension(60, 30));
        btnDocumentsNone.setPreferredSize(new java.awt.Dimension(100, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(btnDocumentsNone, gridBagConstraints);

        grpDocuments.add(btnDocumentsAll);
        btnDocumentsAll.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnDocumentsAll, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.btnDocumentsAll.text")); // NOI18N
        btnDocumentsAll.setMinimumSize(new java.awt.Dimension(60, 30));
        btnDocumentsAll.setPreferredSize(new java.awt.Dimension(100, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(btnDocumentsAll, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(jLabel10, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.jLabel10.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.weightx = 1.0;
        jPanel4.add(jLabel10, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        panelAddon.add(jPanel4, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(panelAddon, gridBagConstraints);

        panelZiel.setLayout(new java.awt.GridBagLayout());

        jLabel9.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel9, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.jLabel9.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 387;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelZiel.add(jLabel9, gridBagConstraints);

        jPanel6.setMinimumSize(new java.awt.Dimension(200, 30));
        jPanel6.setPreferredSize(new java.awt.Dimension(500, 30));
        jPanel6.setLayout(new java.awt.GridLayout(1, 0, 10, 5));

        grpZiel.add(btnTargetFile);
        btnTargetFile.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnTargetFile, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.btnTargetFile.text")); // NOI18N
        btnTargetFile.setMinimumSize(new java.awt.Dimension(60, 30));
        btnTargetFile.setPreferredSize(new java.awt.Dimension(60, 30));
        // Selecting a target button switches the card below. The card names passed to show must
        // match the names used when the cards are added.
        btnTargetFile.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                btnTargetFileItemStateChanged(evt);
            }
        });
        btnTargetFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnTargetFileActionPerformed(evt);
            }
        });
        jPanel6.add(btnTargetFile);

        grpZiel.add(btnTargetCloud);
        btnTargetCloud.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnTargetCloud, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.btnTargetCloud.text")); // NOI18N
        btnTargetCloud.setMinimumSize(new java.awt.Dimension(60, 30));
        btnTargetCloud.setPreferredSize(new java.awt.Dimension(60, 30));
        btnTargetCloud.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                btnTargetCloudItemStateChanged(evt);
            }
        });
        jPanel6.add(btnTargetCloud);

        grpZiel.add(btnTargetEmail);
        btnTargetEmail.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnTargetEmail, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.btnTargetEmail.text")); // NOI18N
        btnTargetEmail.setMinimumSize(new java.awt.Dimension(60, 30));
        btnTargetEmail.setPreferredSize(new java.awt.Dimension(60, 30));
        btnTargetEmail.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                btnTargetEmailItemStateChanged(evt);
            }
        });
        jPanel6.add(btnTargetEmail);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelZiel.add(jPanel6, gridBagConstraints);

        // One card per target; only one is visible at a time, and the target buttons' item
        // listeners pick it by name.
        panelTargetCards.setLayout(new java.awt.CardLayout());

        panelTargetEmail.setLayout(new java.awt.GridBagLayout());

        jLabel13.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel13, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.jLabel13.text")); // NOI18N
        jLabel13.setPreferredSize(new java.awt.Dimension(80, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTargetEmail.add(jLabel13, gridBagConstraints);

        fldEmail.setFont(THEMIS.fontTextfield);
        fldEmail.setText(org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.fldEmail.text")); // NOI18N
        fldEmail.setPreferredSize(new java.awt.Dimension(6, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTargetEmail.add(fldEmail, gridBagConstraints);

        // cardTargetEmail, cardTargetFile and cardTargetCloud are the names the three target
        // listeners show; renaming one needs the matching change there.
        panelTargetCards.add(panelTargetEmail, "cardTargetEmail");

        panelTargetFile.setLayout(new java.awt.GridBagLayout());

        jLabel2.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.jLabel2.text")); // NOI18N
        jLabel2.setPreferredSize(new java.awt.Dimension(80, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = -1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTargetFile.add(jLabel2, gridBagConstraints);

        // Not editable, so the folder changes only through the choose-folder button and fromXml,
        // and always comes from a dialog or the settings.
        fldFolder.setEditable(false);
        fldFolder.setFont(THEMIS.fontTextfield);
        fldFolder.setText(org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.fldFolder.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = -1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTargetFile.add(fldFolder, gridBagConstraints);

        btnChooseFile.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnChooseFile, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.btnChooseFile.text")); // NOI18N
        btnChooseFile.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnChooseFile.setPreferredSize(new java.awt.Dimension(73, 30));
        btnChooseFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnChooseFileActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = -1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTargetFile.add(btnChooseFile, gridBagConstraints);

        panelTargetCards.add(panelTargetFile, "cardTargetFile");

        panelTargetCloud.setLayout(new java.awt.GridBagLayout());

        jLabel11.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel11, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.jLabel11.text")); // NOI18N
        jLabel11.setPreferredSize(new java.awt.Dimension(80, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = -1;
        gridBagConstraints.gridheight = -1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTargetCloud.add(jLabel11, gridBagConstraints);

        fldCloud.setFont(THEMIS.fontTextfield);
        fldCloud.setText(org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.fldCloud.text")); // NOI18N
        fldCloud.setPreferredSize(new java.awt.Dimension(6, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.gridheight = -1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTargetCloud.add(fldCloud, gridBagConstraints);

        lblPassword.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblPassword, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.lblPassword.text")); // NOI18N
        lblPassword.setPreferredSize(new java.awt.Dimension(80, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = -1;
        gridBagConstraints.gridheight = -1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTargetCloud.add(lblPassword, gridBagConstraints);

        // Visible only while the cloud target is selected; export reads it only for the upload.
        fldPassword.setText(org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.fldPassword.text")); // NOI18N
        fldPassword.setMinimumSize(new java.awt.Dimension(200, 30));
        fldPassword.setPreferredSize(new java.awt.Dimension(200, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTargetCloud.add(fldPassword, gridBagConstraints);

        panelTargetCards.add(panelTargetCloud, "cardTargetCloud");

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        panelZiel.add(panelTargetCards, gridBagConstraints);

        jPanel1.setLayout(new java.awt.GridBagLayout());

        jLabel1.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.jLabel1.text")); // NOI18N
        jLabel1.setPreferredSize(new java.awt.Dimension(80, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(jLabel1, gridBagConstraints);

        fldExportFile.setFont(THEMIS.fontTextfield);
        fldExportFile.setText(org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.fldExportFile.text")); // NOI18N
        fldExportFile.setMinimumSize(new java.awt.Dimension(100, 30));
        fldExportFile.setPreferredSize(new java.awt.Dimension(100, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(fldExportFile, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(chkExportFileWithDate, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.chkExportFileWithDate.text")); // NOI18N
        // A mouse listener rather than an item listener, so only a mouse click rebuilds the file
        // name at once. The checkbox state is still read whenever createFilename runs.
        chkExportFileWithDate.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                chkExportFileWithDateMouseClicked(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(chkExportFileWithDate, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        panelZiel.add(jPanel1, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(panelZiel, gridBagConstraints);

        panelDialogButtons.setLayout(new java.awt.GridBagLayout());

        btnDialogCancel.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnDialogCancel, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.btnDialogCancel.text")); // NOI18N
        btnDialogCancel.setMinimumSize(new java.awt.Dimension(150, 30));
        btnDialogCancel.setPreferredSize(new java.awt.Dimension(150, 30));
        btnDialogCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDialogCancelActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelDialogButtons.add(btnDialogCancel, gridBagConstraints);

        btnDialogExport.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnDialogExport, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.btnDialogExport.text")); // NOI18N
        btnDialogExport.setMinimumSize(new java.awt.Dimension(150, 30));
        btnDialogExport.setPreferredSize(new java.awt.Dimension(150, 30));
        // Exports only; the button next to it also opens the result afterwards.
        btnDialogExport.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDialogExportActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelDialogButtons.add(btnDialogExport, gridBagConstraints);

        btnDialogExporShow.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnDialogExporShow, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.btnDialogExporShow.text")); // NOI18N
        btnDialogExporShow.setMinimumSize(new java.awt.Dimension(190, 30));
        btnDialogExporShow.setPreferredSize(new java.awt.Dimension(190, 30));
        btnDialogExporShow.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDialogExporShowActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelDialogButtons.add(btnDialogExporShow, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(panelDialogButtons, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Opens a folder dialog that starts at the parent of getFile. For email or cloud targets that
     * parent is the temp location rather than the folder field. A cancelled dialog leaves the
     * folder as it was.
     */
    private void btnChooseFileActionPerformed(java.awt.event.ActionEvent evt)                                              
    {//GEN-HEADEREND:event_btnChooseFileActionPerformed
        
        // getFile also creates the folder named in the folder field before the dialog opens.
        File thf = getFile();
        ThemisFileDialog dialog = new ThemisFileDialog(project.getResourceText("file.choose.title"), thf == null ? null : thf.getParentFile());
        File f = dialog.getSelectedFile();
        if (f != null) fldFolder.setText(f.getAbsolutePath());
        updateCount();
    }//GEN-LAST:event_btnChooseFileActionPerformed

    /**
     * Runs on both selection and deselection, so the event list is disabled as soon as another
     * content button takes over and enabled again when this one is chosen.
     */
    private void btnExportEventItemStateChanged(java.awt.event.ItemEvent evt)//GEN-FIRST:event_btnExportEventItemStateChanged
    {//GEN-HEADEREND:event_btnExportEventItemStateChanged
        fldEvent.setEnabled(btnExportEvent.isSelected()); 
        updateCount();

    }//GEN-LAST:event_btnExportEventItemStateChanged

    private void btnTargetFileItemStateChanged(java.awt.event.ItemEvent evt)//GEN-FIRST:event_btnTargetFileItemStateChanged
    {//GEN-HEADEREND:event_btnTargetFileItemStateChanged
        // Only the SELECTED event acts; the deselection of the previous target button changes
        // nothing.
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            ((CardLayout)panelTargetCards.getLayout()).show(panelTargetCards, "cardTargetFile");
            // The file target allows export-and-show, which opens the folder afterwards; the
            // password row belongs to the cloud target only.
            btnDialogExporShow.setEnabled(true);
            lblPassword.setVisible(false);
            fldPassword.setVisible(false);
        }
    }//GEN-LAST:event_btnTargetFileItemStateChanged

    private void btnTargetCloudItemStateChanged(java.awt.event.ItemEvent evt)//GEN-FIRST:event_btnTargetCloudItemStateChanged
    {//GEN-HEADEREND:event_btnTargetCloudItemStateChanged
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            ((CardLayout)panelTargetCards.getLayout()).show(panelTargetCards, "cardTargetCloud");
            // Cloud allows export-and-show, which then opens the URL in a browser; the password
            // row is shown for the upload.
            btnDialogExporShow.setEnabled(true);
            lblPassword.setVisible(true);
            fldPassword.setVisible(true);
        }
    }//GEN-LAST:event_btnTargetCloudItemStateChanged

    private void btnTargetEmailItemStateChanged(java.awt.event.ItemEvent evt)//GEN-FIRST:event_btnTargetEmailItemStateChanged
    {//GEN-HEADEREND:event_btnTargetEmailItemStateChanged
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            ((CardLayout)panelTargetCards.getLayout()).show(panelTargetCards, "cardTargetEmail");
            // Email has nothing to open afterwards, so export-and-show is disabled.
            btnDialogExporShow.setEnabled(false);
            lblPassword.setVisible(false);
            fldPassword.setVisible(false);
        }
    }//GEN-LAST:event_btnTargetEmailItemStateChanged

    /**
     * Settings are saved and the dialog is closed only when export reports success. On failure the
     * dialog stays open with the user's choices.
     */
    private void btnDialogExportActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnDialogExportActionPerformed
    {//GEN-HEADEREND:event_btnDialogExportActionPerformed
        if (export()) {
        // toXml calls getFile again, which creates the export folder again if it is missing.
        app.getSettings().setExportThemis(toXml());
        closeDialog();
        }
    }//GEN-LAST:event_btnDialogExportActionPerformed

    private void btnDialogCancelActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnDialogCancelActionPerformed
    {//GEN-HEADEREND:event_btnDialogCancelActionPerformed
        closeDialog();
    }//GEN-LAST:event_btnDialogCancelActionPerformed

    private void btnExportSelectItemStateChanged(java.awt.event.ItemEvent evt)//GEN-FIRST:event_btnExportSelectItemStateChanged
    {//GEN-HEADEREND:event_btnExportSelectItemStateChanged
        // Reacts only when this button becomes selected; a change away from it is handled by the
        // listener of the button that is selected next.
        if (evt.getStateChange() == ItemEvent.SELECTED) updateCount();  
    }//GEN-LAST:event_btnExportSelectItemStateChanged

    private void btnExportNodataItemStateChanged(java.awt.event.ItemEvent evt)//GEN-FIRST:event_btnExportNodataItemStateChanged
    {//GEN-HEADEREND:event_btnExportNodataItemStateChanged
        if (evt.getStateChange() == ItemEvent.SELECTED) updateCount();
    }//GEN-LAST:event_btnExportNodataItemStateChanged

    private void fldEventItemStateChanged(java.awt.event.ItemEvent evt)//GEN-FIRST:event_fldEventItemStateChanged
    {//GEN-HEADEREND:event_fldEventItemStateChanged
        // Runs for both the deselected and the selected item of a change. updateCount reads the
        // current selection each time, so the label ends up showing the new event.
        updateCount();
    }//GEN-LAST:event_fldEventItemStateChanged

    private void btnExportFilterItemStateChanged(java.awt.event.ItemEvent evt)//GEN-FIRST:event_btnExportFilterItemStateChanged
    {//GEN-HEADEREND:event_btnExportFilterItemStateChanged
        if (evt.getStateChange() == ItemEvent.SELECTED) updateCount();
    }//GEN-LAST:event_btnExportFilterItemStateChanged

    /**
     * Works like the export button, but afterwards opens the export folder for the file target, or
     * the cloud URL in the browser when the desktop supports browsing. Settings are saved before
     * this opening step, and the dialog closes after it.
     */
    private void btnDialogExporShowActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnDialogExporShowActionPerformed
    {//GEN-HEADEREND:event_btnDialogExporShowActionPerformed
        if (export()) {
            app.getSettings().setExportThemis(toXml());
            try {
                if (btnTargetFile.isSelected()) {
                    // getFile points into the folder field for the file target, so its parent is
                    // the chosen export folder.
                    Desktop.getDesktop().open(getFile().getParentFile());
                } else if (btnTargetCloud.isSelected() && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    // The URL text must parse as a URI; a URISyntaxException is printed and the
                    // dialog still closes.
                    Desktop.getDesktop().browse(new URI(fldCloud.getText()));
                }
            } catch (IOException e) {
            } catch (URISyntaxException ex) {
                Exceptions.printStackTrace(ex);
            }
            closeDialog();
        }
    }//GEN-LAST:event_btnDialogExporShowActionPerformed

    private void btnExportFilterActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnExportFilterActionPerformed
    {//GEN-HEADEREND:event_btnExportFilterActionPerformed

    }//GEN-LAST:event_btnExportFilterActionPerformed

    private void btnExportNodataActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnExportNodataActionPerformed
    {//GEN-HEADEREND:event_btnExportNodataActionPerformed

    }//GEN-LAST:event_btnExportNodataActionPerformed

    private void btnExportProjectItemStateChanged(java.awt.event.ItemEvent evt)//GEN-FIRST:event_btnExportProjectItemStateChanged
    {//GEN-HEADEREND:event_btnExportProjectItemStateChanged
        if (evt.getStateChange() == ItemEvent.SELECTED) updateCount();
    }//GEN-LAST:event_btnExportProjectItemStateChanged

    private void btnExportProjectActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnExportProjectActionPerformed
    {//GEN-HEADEREND:event_btnExportProjectActionPerformed

    }//GEN-LAST:event_btnExportProjectActionPerformed

    private void btnExportEventActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnExportEventActionPerformed
    {//GEN-HEADEREND:event_btnExportEventActionPerformed

    }//GEN-LAST:event_btnExportEventActionPerformed

    private void btnTargetFileActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnTargetFileActionPerformed
    {//GEN-HEADEREND:event_btnTargetFileActionPerformed

    }//GEN-LAST:event_btnTargetFileActionPerformed

    private void chkExportFileWithDateMouseClicked(java.awt.event.MouseEvent evt)//GEN-FIRST:event_chkExportFileWithDateMouseClicked
    {//GEN-HEADEREND:event_chkExportFileWithDateMouseClicked
        // Rebuilds the name immediately. Example: report.themis becomes report, an underscore,
        // today's date and .themis when the box gets checked, and turns back into report.themis
        // when it is cleared.
        fldExportFile.setText(createFilename());  
    }//GEN-LAST:event_chkExportFileWithDateMouseClicked


    @Override
    public String getDialogCode() { return "exportthemis"; }

    /**
     * @return The preferred size of the panel
     */
    @Override
    public Dimension getPanelSize() { return new Dimension(900, 690); }

    /**
     * @return The minimum size of the panel
     */
    @Override
    public Dimension getPanelMinimumSize() { return new Dimension(900, 690); }
    
    // Variables declaration   
    private JButton btnChooseFile;
    private JButton btnDialogCancel;
    /**
     * Export-and-show button; the email target's listener disables it, and the file and cloud
     * listeners enable it.
     */
    private JButton btnDialogExporShow;
    private JButton btnDialogExport;
    private JToggleButton btnDocumentsAll;
    /**
     * Stored in the settings as relevant, not as none.
     */
    private JToggleButton btnDocumentsNone;
    /**
     * The five content buttons share grpContent; updateCount, toXml and export test them in the
     * same order.
     */
    private JToggleButton btnExportEvent;
    private JToggleButton btnExportFilter;
    private JToggleButton btnExportNodata;
    private JToggleButton btnExportProject;
    private JToggleButton btnExportSelect;
    private JToggleButton btnFotoAll;
    private JToggleButton btnFotoNone;
    /**
     * Hidden by the constructor; export handles it like the all-photos button.
     */
    private JToggleButton btnFotoRecent;
    private JToggleButton btnPlanAll;
    /**
     * Its visibility is controlled by updateCount; a selection made while it is hidden moves to
     * btnPlanAll.
     */
    private JToggleButton btnPlanBuilding;
    private JToggleButton btnPlanNone;
    private JToggleButton btnPlanRelevant;
    private JToggleButton btnTargetCloud;
    private JToggleButton btnTargetEmail;
    private JToggleButton btnTargetFile;
    private JToggleButton btnTemplateAll;
    private JToggleButton btnTemplateNone;
    /**
     * Hidden by the constructor; export treats every template choice other than none with
     * setWithTemplates.
     */
    private JToggleButton btnTemplateRelevant;
    private JCheckBox chkAsTemplate;
    /**
     * Read by createFilename to add or strip today's date suffix.
     */
    private JCheckBox chkExportFileWithDate;
    /**
     * Cloud URL; it must be non-empty for a cloud export and is browsed after export-and-show.
     */
    private JTextField fldCloud;
    private JTextField fldEmail;
    /**
     * Holds the -1 current-event entry when there is a current event, followed by the project's
     * events.
     */
    private JComboBox<CmsBasicElement> fldEvent;
    /**
     * Name without folder. It may lack the .themis ending, which getFile adds when missing.
     */
    private JTextField fldExportFile;
    /**
     * Absolute folder path, read-only in the panel, created on disk by getFile.
     */
    private JTextField fldFolder;
    private JPasswordField fldPassword;
    private ButtonGroup grpContent;
    private ButtonGroup grpDocuments;
    private ButtonGroup grpFoto;
    private ButtonGroup grpPlan;
    private ButtonGroup grpVorlagen;
    private ButtonGroup grpZiel;
    private JLabel jLabel1;
    private JLabel jLabel10;
    private JLabel jLabel11;
    private JLabel jLabel12;
    private JLabel jLabel13;
    private JLabel jLabel14;
    private JLabel jLabel15;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JPanel jPanel1;
    
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel6;
    /**
     * Shows the count set by updateCount, or a dash when it cannot be determined.
     */
    private JLabel lblCount;
    private JLabel lblObs;
    private JLabel lblPassword;
    private JPanel panelAddon;
    private JPanel panelCount;
    private JPanel panelData;
    private JPanel panelDialogButtons;
    /**
     * CardLayout holder for the three target cards.
     */
    private JPanel panelTargetCards;
    private JPanel panelTargetCloud;
    private JPanel panelTargetEmail;
    private JPanel panelTargetFile;
    private JPanel panelZiel;
    // End of variables declaration//GEN-END:variables
}
