/*
 * Builds the panel of a dialog that packs project data into a .themis file and then keeps it in a
 * folder, uploads it to a cloud URL or attaches it to an email. Three choices drive the export:
 * which observations to include (an event's, the filter result, the current selection, or none),
 * whether images, plans and templates go along, and the target. On construction, populate fills
 * the event list and calls fromXml to restore the last saved choices from the application
 * settings. Each change to the content choice runs updateCount, which refreshes the item count and
 * shows or hides the building-plan option. An export button runs export() inside a progress
 * dialog, stores toXml() back into the settings on success and closes the window.
 */
package at.grid.themis.application.project;

import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.api.ThemisProgressHandler;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.util.Util;
import at.grid.util.XML;

import java.awt.CardLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.jdom.Element;
import org.netbeans.api.progress.BaseProgressUtils;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressRunnable;
import org.openide.util.Exceptions;

/**
 * Swing panel that holds all export state in its widgets; no separate model object exists, so the
 * button groups and text fields are the only record of the user's choices between fromXml,
 * updateCount, toXml and export.
 */
public class ExportThemisFilePanel extends javax.swing.JPanel {

    /**
     * Serves as the suffix of the resource key for the dialog title ("dialog.exportthemis.title")
     * and as the key under which showDialog and closeDialog restore and save the window's size and
     * location.
     */
    private String DIALOG_CODE = "exportthemis";
    /**
     * Width and height passed to showDialog as the default window size and also as its minimum
     * size, so the window can grow beyond 900x580 but never shrink below it.
     */
    public final static int DIALOG_WIDTH = 900;
    public final static int DIALOG_HEIGHT = 580;

    /**
     * Result of the dialog as seen by the caller through getDialogState.
     */
    public static enum DIALOG_STATE {
        OK, CANCEL;
    }

    /**
     * Starts as CANCEL and becomes OK as soon as export() begins, before the export itself
     * succeeds or fails; the cancel button sets it back to CANCEL.
     */
    DIALOG_STATE dialog_state = DIALOG_STATE.CANCEL;

    /**
     * The application singleton and its project are read once when the panel is created; every
     * method below works on this same project reference for the life of the panel.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();

    /**
     * Order matters: initComponents must create the widgets before any other step touches them,
     * and populate must run after the buttons are hidden so its updateCount call sees the final
     * visibility.
     */
    public ExportThemisFilePanel() {
        initComponents();
        THEMIS.setCheckboxIcon(chkAsTemplate);

        // These two buttons stay in their button groups while hidden, so fromXml can still select
        // them when saved settings say "relevant" templates or "recent" images, even though the
        // user cannot click them.
        btnTemplateRelevant.setVisible(false);
        btnFotoRecent.setVisible(false);
        // Loads the event list and then restores the saved export settings into the widgets.
        populate();

        // Gives keyboard focus to the export button so Enter-style activation starts the export
        // directly.
        btnDialogExport.requestFocus();

    }

    /**
     * Rebuilds the event combo box and then applies saved settings through fromXml; that call has
     * to come after the model is filled because fromXml looks up the saved event id in the model
     * and checks its item count. When a current event exists, the first entry is a placeholder
     * with id -1 labelled as the current event, followed by one entry per project event. Example:
     * current event id 42 and three events give four entries, index 0 being the placeholder.
     */
    public void populate() {

        DefaultComboBoxModel<CmsBasicElement> modelEvent = (DefaultComboBoxModel<CmsBasicElement>) fldEvent.getModel();
        // Clearing first keeps repeated calls from piling up duplicate entries.
        modelEvent.removeAllElements();

       //Add current selected event
        if (project.getCurrentEventId() > 0) {
            // The id -1 is a marker, not a real element id; updateCount and export() both replace
            // it with the project's current event.
            modelEvent.addElement(new CmsBasicElement(-1, project.getResourceText("core.text.currentevent")));
        }

        ArrayList<CmsElementSummary> events = project.getEvents();
        for (CmsElementSummary event :  events) {
            modelEvent.addElement(event.toBasicElement());
        }

        // Only the project's event list decides whether event export is possible; index 0 is the
        // placeholder whenever one was added, otherwise the first real event.
        if (events.size() > 0) {
            fldEvent.setSelectedIndex(0);
        } else {
            btnExportEvent.setEnabled(false);
        }

        // default values
        fromXml(app.getSettings().getExportThemis());
        // Requested again because fromXml may have changed selections and enabled states after the
        // constructor's first request.
        btnDialogExport.requestFocus();
    }

    /**
     * Joins the project folder's name, an underscore and today's date formatted with
     * Util.DATE_FILE in the project's time zone. The result has no extension; getFile appends
     * ".themis". Example: folder "SiteA" gives "SiteA_" plus the formatted date.
     */
    private String createFilename() {
        return project.getProjectFolder().getName() + "_" + Util.formatDate(new Date(), Util.DATE_FILE, project.getTimeZone());
    }

    /**
     * Recomputes the number shown in lblCount for the chosen content and decides whether the
     * building-plan option is offered. The building button is hidden first and shown again only
     * for filter and no-data modes when the filter has building ids; whenever it is selected but
     * not applicable, "all plans" is selected instead so no invisible option stays active.
     */
    private void updateCount() {
        btnPlanBuilding.setVisible(false);
        if (btnExportEvent.isSelected()) {
            CmsBasicElement ele = (CmsBasicElement) fldEvent.getSelectedItem();

            // The combo box returns null when it is empty, so there is nothing to count.
            if (ele == null) {
                return;
            }

            CmsEvent ev = null;
            // The -1 placeholder stands for the current event; any other id is loaded from the
            // project on behalf of the current user and cast to CmsEvent.
            if (ele.getId() == -1) {
                ev = project.getCurrentEvent();
            } else {
                ev = (CmsEvent) project.loadElement(ele.getId(), project.getUser());
            }

            if (ev != null) {
                // The count is the size of the event's "histories" relation attribute; a missing
                // event shows "-".
                lblCount.setText(Integer.toString(ev.getRelationAttribute("histories").size()));
            } else {
                lblCount.setText("-");
            }

            // Plans per building only apply to filter-based content, so event export falls back to
            // all plans.
            if (btnPlanBuilding.isSelected()) {
                btnPlanAll.setSelected(true);
            }

        } else if (btnExportFilter.isSelected()) {
            // Counts the observations the global filter currently yields and offers per-building
            // plans only if the filter restricts to at least one building.
            lblCount.setText(Integer.toString(ThemisApplication.getInstance().getFilter().getFilteredObservations().size()));
            btnPlanBuilding.setVisible( ! ThemisApplication.getInstance().getFilter().getLocBuildingId().isEmpty());
            // If the building option was selected but the filter has no building ids, the
            // selection moves to "all plans".
            if (btnPlanBuilding.isSelected() && ! btnPlanBuilding.isVisible()) btnPlanAll.setSelected(true);

        } else if (btnExportSelect.isSelected()) {
            // The count is the number of observation ids currently selected in the project.
            lblCount.setText(Integer.toString(project.getSelectedObservationIds().size()));
            // Per-building plans need filter building ids, so the selection mode falls back to all
            // plans.
            if (btnPlanBuilding.isSelected()) btnPlanAll.setSelected(true);

        } else if (btnExportNodata.isSelected()) {
            // No observations are exported, but plans can still be limited to the filter's
            // buildings, so the building button is offered here too.
            lblCount.setText("0");
            btnPlanBuilding.setVisible( ! ThemisApplication.getInstance().getFilter().getLocBuildingId().isEmpty());
            if (btnPlanBuilding.isSelected() && !btnPlanBuilding.isVisible()) btnPlanAll.setSelected(true);

        } else {
            // Reached when no content button is selected.
            lblCount.setText("-");
        }

        // The label text width may change, so layout and painting are refreshed explicitly.
        lblCount.revalidate();
        lblCount.repaint();
    }

    /**
     * Restores the dialog from a settings element whose values sit under
     * /themis/project/export/themis. Each option is a text element read with a default (content
     * "event", images "none", plans "all", templates "all", target mode "file"); a value that
     * matches no case leaves that group's current selection unchanged. updateCount runs last so
     * the count matches the restored choice.
     */
    public void fromXml(Element xml) {

        Util.toXml(xml);

        XML.getXPathElement(xml, "/themis/project/export/themis/content");
        String content = XML.getXPathElementText(xml, "/themis/project/export/themis/content", "event");
        // With content "event" the saved event is reselected if it is still listed; with no events
        // at all the dialog switches to filter content instead.
        switch (content) {
            case "event":
                // No entries in the combo box means event export is impossible, so the filter
                // content is selected and the event list disabled.
                if (fldEvent.getItemCount() == 0) {
                    btnExportEvent.setEnabled(false);
                    btnExportFilter.setSelected(true);
                    fldEvent.setEnabled(false);
                } else {
                    // The saved id is read from the id attribute, defaulting to -1 when absent or
                    // unparsable. The loop keeps the last matching index and falls back to 0.
                    // Example: saved id 17 and entries with ids [-1, 5, 17] select index 2; a
                    // saved id of 99 selects index 0; a saved -1 selects the current-event
                    // placeholder.
                    long id = Util.parseLong(XML.getXPathAttributeValue(xml, "/themis/project/export/themis/content/@id", "-1"), -1);
                    btnExportEvent.setSelected(true);
                    DefaultComboBoxModel<CmsBasicElement> modelEvent = (DefaultComboBoxModel<CmsBasicElement>) fldEvent.getModel();
                    if (modelEvent.getSize() > 0) {
                        int sel = 0;
                        for (int ii = 0 ; ii < modelEvent.getSize() ; ii++) {
                            if (modelEvent.getElementAt(ii).getId() == id) {
                                sel = ii;
                            }
                        }
                        fldEvent.setSelectedIndex(sel);
                    }
                    // Enabled explicitly because the event button's item listener only fires when
                    // its selection actually changes.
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
                btnExportNodata.setSelected(true);
                fldEvent.setEnabled(false);
                break;
        }

        // Photo option; "recent" selects a button that the constructor hid.
        String imageoption = XML.getXPathElementText(xml, "/themis/project/export/themis/images", "none");
        switch (imageoption) {
            case "none": btnFotoNone.setSelected(true); break;
            case "recent": btnFotoRecent.setSelected(true); break;
            case "all": btnFotoAll.setSelected(true); break;
        }

        // Plan option; "building" is accepted here, and updateCount at the end may replace it with
        // "all" if the filter has no buildings.
        String planoption = XML.getXPathElementText(xml, "/themis/project/export/themis/plans", "all");
        switch (planoption) {
            case "none": btnPlanNone.setSelected(true); break;
            case "relevant": btnPlanRelevant.setSelected(true); break;
            case "all": btnPlanAll.setSelected(true); break;
            case "building": btnPlanBuilding.setSelected(true); break;
        }

        // Template option; "relevant" selects a button that the constructor hid.
        String templateoption = XML.getXPathElementText(xml, "/themis/project/export/themis/templates", "all");
        switch (templateoption) {
            case "none": btnTemplateNone.setSelected(true); break;
            case "relevant": btnTemplateRelevant.setSelected(true); break;
            case "all": btnTemplateAll.setSelected(true); break;
        }

        // Target mode; selecting a target button fires its item listener, which switches the
        // visible card and the password field.
        String target = XML.getXPathElementText(xml, "/themis/project/export/themis/target/mode", "file");
        switch (target) {
            case "file": btnTargetFile.setSelected(true); break;
            case "cloud": btnTargetCloud.setSelected(true); break;
            case "email": btnTargetEmail.setSelected(true); break;
        }

        // Only the parent folder of the saved file path is reused; the file name is always
        // regenerated from the project folder name and today's date, so a saved name is not
        // restored. Without a saved path, the folder comes from the configured THEMIS I/O folder
        // setting.
        String fn = XML.getXPathElementText(xml, "/themis/project/export/themis/target/file");
        if (fn != null) {
            File f = new File(fn);
            fldFolder.setText(f.getParentFile().getAbsolutePath());
            fldExportFile.setText(createFilename());
        } else {
            fldFolder.setText(app.getSettings().getFolderThemisIO().getValueAsPath(true));
            fldExportFile.setText(createFilename());
        }

        // A missing URL element becomes an empty field rather than null.
        String url = XML.getXPathElementText(xml, "/themis/project/export/themis/target/url");
        fldCloud.setText(url == null ? "" : url);

        // A missing email element becomes an empty field rather than null.
        String email = XML.getXPathElementText(xml, "/themis/project/export/themis/target/email");
        fldEmail.setText(email == null ? "" : email);

        updateCount();
    }

    /**
     * Writes the current choices as a <themis> element whose child names and text values are the
     * same ones fromXml reads: content (with an id attribute for events), images, plans, templates
     * and target. The caller stores the result in the settings after a successful export.
     */
    public Element toXml() {
        Element themis = new Element("themis");

        Element content = new Element("content");
        // Exactly one content branch applies when a content button is selected; if none is, the
        // content element stays empty.
        if (btnExportEvent.isSelected()) {
            content.setText("event");
            // The placeholder's -1 is stored as is, so the next fromXml reselects "current event"
            // rather than a fixed event id.
            content.setAttribute("id", Long.toString(((CmsBasicElement)fldEvent.getSelectedItem()).getId()));
        } else if (btnExportFilter.isSelected()) {
            content.setText("filter");
        } else if (btnExportSelect.isSelected()) {
            content.setText("selection");
        } else if (btnExportNodata.isSelected()) {
            content.setText("none");
        }
        themis.addContent(content);

        // Each option element gets the text of the selected button in its group, matching
        // fromXml's cases.
        Element imageoption = new Element("images");
        if (btnFotoNone.isSelected()) imageoption.setText("none");
        else if (btnFotoRecent.isSelected()) imageoption.setText("recent");
        else if (btnFotoAll.isSelected()) imageoption.setText("all");
        themis.addContent(imageoption);

        Element planoption = new Element("plans");
        if (btnPlanNone.isSelected()) planoption.setText("none");
        else if (btnPlanRelevant.isSelected()) planoption.setText("relevant");
        else if (btnPlanAll.isSelected()) planoption.setText("all");
        else if (btnPlanBuilding.isSelected()) planoption.setText("building");
        themis.addContent(planoption);

        Element templateoption = new Element("templates");
        if (btnTemplateNone.isSelected()) templateoption.setText("none");
        else if (btnTemplateRelevant.isSelected()) templateoption.setText("relevant");
        else if (btnTemplateAll.isSelected()) templateoption.setText("all");
        themis.addContent(templateoption);

        // The target element always holds mode, file, email and url, whatever mode is active, so
        // switching modes later finds the other values still filled. The password field is never
        // written.
        Element target = new Element("target");
        if (btnTargetFile.isSelected()) target.addContent(new Element("mode").setText("file"));
        else if (btnTargetEmail.isSelected()) target.addContent(new Element("mode").setText("email"));
        else if (btnTargetCloud.isSelected()) target.addContent(new Element("mode").setText("cloud"));
        // getFile also creates the target folder on disk as a side effect.
        File f = getFile();
        target.addContent(new Element("file").setText(f.getAbsolutePath()));
        target.addContent(new Element("email").setText(fldEmail.getText()));
        target.addContent(new Element("url").setText(fldCloud.getText()));
        themis.addContent(target);

        Util.toXml(themis);
        return themis;
    }

    /**
     * Builds the target file from the folder field and the file name field. The folder and any
     * missing parents are created right away by mkdirs. An empty name becomes the generated name,
     * and ".themis" is appended unless the name already ends with it in any letter case. Example:
     * "Report" gives "Report.themis", "a.THEMIS" stays as typed. The method always returns a new
     * File object.
     */
    public File getFile() {

        File fld = new File(fldFolder.getText());
        fld.mkdirs();

        String fn = fldExportFile.getText();
        if ("".equals(fn)) fn = createFilename();
        if (! fn.toLowerCase().endsWith(".themis")) fn += ".themis";
        return new File(fld, fn);
    }

    /**
     * Runs the export inside a progress dialog and returns its Boolean result; true tells the
     * calling button handler to save settings and close. Every branch that fails shows its own
     * error dialog and returns false, except an IOException, which is only printed.
     */
    private boolean export() {

        // Set before any work, so the state is OK even when the export then fails.
        dialog_state = DIALOG_STATE.OK;
        if ( getFile() == null) {
            Dialogs.getInstance().showErrorDialog("Keine Datei ausgewählt");
            return false;
        } else {

            if (getFile() != null) {
                // The runnable reads the widgets directly and passes a ThemisProgressHandler,
                // wrapping the NetBeans progress handle, to each project export method for
                // progress reporting.
                ProgressRunnable<Boolean> runner = new ProgressRunnable<Boolean>() {
                    @Override
                    public Boolean run(ProgressHandle ph) {
                        ThemisProgressHandler tph = new ThemisProgressHandler(ph);
                        try {
                            // Pläne
                            boolean addPlansForLocations = false;
                            ArrayList<Long> planIds = new ArrayList<>();
                            // Plan choice mapping: none gives no ids and no location flag;
                            // relevant gives no ids but sets addPlansForLocations; building
                            // collects the plans of every filter building and also sets the flag;
                            // all collects every plan id without the flag.
                            if (!btnPlanNone.isSelected()) {
                                if (btnPlanRelevant.isSelected()) {
                                    addPlansForLocations = true;
                                } else if (btnPlanBuilding.isSelected()) {
                                    addPlansForLocations = true;
                                    // The raw cast lets the filter's building list be iterated as
                                    // Long values, each unboxed to a long building id.
                                    for (long buildingId : (ArrayList<Long>) (ArrayList) ThemisApplication.getInstance().getFilter().getLocBuildingId().getList()) {
                                        for (CmsElementSummary ele : project.getPlansForBuilding(buildingId)) {
                                            planIds.add(ele.getId());
                                        }
                                    }
                                } else if (btnPlanAll.isSelected()) {
                                    for (CmsElementSummary ele : project.getPlans()) {
                                        planIds.add(ele.getId());
                                    }
                                }
                            }

                            // Both "relevant" and "all" templates map to true, and both "recent"
                            // and "all" images map to true; the project methods receive only
                            // on/off for these.
                            boolean exportTemplates = !btnTemplateNone.isSelected();
                            boolean exportImages = ! btnFotoNone.isSelected();
                            // Settings are exported in every mode.
                            boolean exportSettings = true;
                            // The template checkbox is passed to the filter, selection and no-data
                            // exports but not to the event export.
                            boolean exportAsTemplate = chkAsTemplate.isSelected();


                            THEMIS.dismissNotify(5, THEMIS.notify(1,
                                    project.getResourceText("notify.export.zip.title"),
                                    project.getResourceText("notify.export.zip.text")));

                            // For cloud and email targets the file is written under the project's
                            // temp location with the same name, so only a file target leaves the
                            // result in the chosen folder.
                            File exportFile = getFile();
                            if (! btnTargetFile.isSelected()) {
                                exportFile = new File(project.getTempfileLocation(), exportFile.getName());
                            }

                            // Content choice picks the project method: event goes to
                            // exportEventAsZip with images forced on; filter goes to
                            // exportFilterAsZIP; selection passes the selected observation ids to
                            // saveElementsAsZip; no-data passes an empty id list to
                            // saveElementsAsZip. The plan ids, location flag and option flags
                            // computed above are shared by all four calls.
                            if (btnExportEvent.isSelected()) {
                                // als Ereignis
                                exportImages = true;  // Bilder immer exportieren
                                // Reads the id from the combo box selection; the event content
                                // button is only enabled when the list has entries.
                                long eventId = ((CmsBasicElement)fldEvent.getSelectedItem()).getId();
                                // Resolves the -1 placeholder to the current event; a
                                // still-negative id means no event is available and the export
                                // stops with an error before any file is written.
                                if (eventId == -1) eventId = project.getCurrentEventId();
                                if (eventId < 0) {
                                    Dialogs.getInstance().showErrorDialog("Kein Ereignis ausgewählt");
                                    return false;
                                }
                                ExportThemisFilePanel.this.project.exportEventAsZip(exportFile, eventId, planIds, addPlansForLocations, false, exportSettings, exportTemplates, exportImages, tph);
                            }
                            else if (btnExportFilter.isSelected()) {
                                // als Filterinhalte
                                ExportThemisFilePanel.this.project.exportFilterAsZIP(exportFile, planIds, addPlansForLocations, exportSettings, exportTemplates, exportImages, exportAsTemplate, tph);
                            }
                            else if (btnExportSelect.isSelected()) {
                                // als aktuelle Auswahl
                                ExportThemisFilePanel.this.project.saveElementsAsZip(exportFile, project.getSelectedObservationIds(), null, planIds, addPlansForLocations, false, exportSettings, exportTemplates, exportImages, exportAsTemplate, tph);
                            }
                            else {
                                // ohne Inhalte
                                ExportThemisFilePanel.this.project.saveElementsAsZip(exportFile, new ArrayList<>(), null, planIds, addPlansForLocations, false, exportSettings, exportTemplates, exportImages, exportAsTemplate, tph);
                            }

                            // Success is judged only by whether the file now exists as a regular
                            // file, not by any return value of the export calls.
                            if (exportFile.isFile() == false) {
                                Dialogs.getInstance().showErrorDialog("Fehler beim Erstellen der *.themis Datei");
                                return false;
                            }


                            // Email target: hands the file as an attachment to THEMIS.prepareEmail
                            // with a subject of "THEMIS " followed by the project element's title
                            // and an empty body.
                            if (btnTargetEmail.isSelected()) {
                                THEMIS.prepareEmail(null, "THEMIS " + ExportThemisFilePanel.this.project.getProjectElement().getTitle(), "", false, exportFile);

                            } else if (btnTargetCloud.isSelected()) {

                                // Cloud target needs a URL; this check runs after the file was
                                // already created in the temp location.
                                if (fldCloud.getText().equals("")) {
                                    Dialogs.getInstance().showErrorDialog("Keine URL angegeben");
                                    return false;
                                }

                                // An empty password field is passed on as null rather than an
                                // empty string.
                                String pwd = String.valueOf(fldPassword.getPassword());
                                if ("".equals(pwd)) pwd = null;

                                // Uploads the created file to the URL typed by the user.
                                THEMIS.uploadFileToNextcloud(fldCloud.getText(), pwd, exportFile);
                            }

                        } catch (IOException  ex) {
                            // Only IOException is caught here; any other exception leaves the
                            // runnable.
                            ex.printStackTrace();
                            return false;
                        }

                        // Reached for the file target too, which needs no further step after the
                        // file check.
                        return true;
                    }
                };
                // Shows the progress dialog with the given display text, runs the export and
                // returns the runnable's Boolean.
                return BaseProgressUtils.showProgressDialogAndRun(runner, "Die Datei wird erstellt ...", true);

            } else {
                // not possible!
                app.getDialog().showWarningDialog(app.getProject().getResourceText("file.none-selected"));
                // Result for the else branch of the second getFile check.
                return false;
            }
        }
    }


    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // The five button groups make each row of toggle buttons mutually exclusive: content,
        // photos, plans, templates and target.
        grpPlan = new javax.swing.ButtonGroup();
        grpFoto = new javax.swing.ButtonGroup();
        grpContent = new javax.swing.ButtonGroup();
        grpVorlagen = new javax.swing.ButtonGroup();
        grpZiel = new javax.swing.ButtonGroup();
        panelData = new javax.swing.JPanel();
        jLabel3 = new javax.swing.JLabel();
        jPanel5 = new javax.swing.JPanel();
        btnExportEvent = new javax.swing.JToggleButton();
        btnExportFilter = new javax.swing.JToggleButton();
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
        panelDialogButtons = new javax.swing.JPanel();
        btnDialogCancel = new javax.swing.JButton();
        btnDialogExport = new javax.swing.JButton();
        btnDialogExporShow = new javax.swing.JButton();

        // The panel's own minimum and preferred size is 660x560, while showDialog gives the
        // surrounding window at least 900x580.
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

        // Adding to grpContent means selecting one content button deselects the others, which
        // fires item events on both.
        grpContent.add(btnExportEvent);
        btnExportEvent.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnExportEvent, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.btnExportEvent.text")); // NOI18N
        // This listener runs on both selection and deselection, so the event combo box is enabled
        // and disabled in step with the event button.
        btnExportEvent.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                btnExportEventItemStateChanged(evt);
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
        // The action handler wired here has an empty body; the item listener above does the work.
        btnExportFilter.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnExportFilterActionPerformed(evt);
            }
        });
        jPanel5.add(btnExportFilter);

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
        // populate and fromXml cast the model to DefaultComboBoxModel, so replacing this model
        // type would break those casts.
        fldEvent.setModel(new javax.swing.DefaultComboBoxModel<at.grid.cms.swing.CmsBasicElement>());
        fldEvent.setPreferredSize(new java.awt.Dimension(28, 30));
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

        // The checkbox text comes from the resource bundle; its state is only read by export().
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
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.gridheight = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelCount.add(jLabel15, gridBagConstraints);

        // Shows the bundle text until updateCount writes the first real count.
        lblCount.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(lblCount, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.lblCount.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.gridheight = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelCount.add(lblCount, gridBagConstraints);

        lblObs.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblObs, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.lblObs.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.gridheight = java.awt.GridBagConstraints.RELATIVE;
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

        // This panel lays out three rows (photos, plans, templates), each a label followed by
        // toggle buttons; a REMAINDER gridwidth ends each row.
        jPanel4.setMinimumSize(new java.awt.Dimension(400, 125));
        jPanel4.setPreferredSize(new java.awt.Dimension(400, 125));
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
        // REMAINDER ends the photo row so the plan label starts a new row.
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
        // REMAINDER ends the plan row after its four buttons.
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
        // RELATIVE leaves the last cell of the template row to jLabel10, whose weightx absorbs the
        // extra width.
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(btnTemplateAll, gridBagConstraints);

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
        // ipadx widens the heading by 387 pixels beyond its text.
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
        btnTargetFile.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                btnTargetFileItemStateChanged(evt);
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

        // The three target cards are shown by name; the names added below must match the strings
        // in the target item handlers.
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

        // Card name used by the email target handler.
        panelTargetCards.add(panelTargetEmail, "cardTargetEmail");

        panelTargetFile.setLayout(new java.awt.GridBagLayout());

        jLabel2.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.jLabel2.text")); // NOI18N
        jLabel2.setPreferredSize(new java.awt.Dimension(80, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTargetFile.add(jLabel2, gridBagConstraints);

        // The folder field cannot be typed into; it changes only through the file chooser and
        // fromXml.
        fldFolder.setEditable(false);
        fldFolder.setFont(THEMIS.fontTextfield);
        fldFolder.setText(org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.fldFolder.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = java.awt.GridBagConstraints.RELATIVE;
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
        gridBagConstraints.gridheight = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTargetFile.add(btnChooseFile, gridBagConstraints);

        // Card name used by the file target handler.
        panelTargetCards.add(panelTargetFile, "cardTargetFile");

        panelTargetCloud.setLayout(new java.awt.GridBagLayout());

        jLabel11.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel11, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.jLabel11.text")); // NOI18N
        jLabel11.setPreferredSize(new java.awt.Dimension(80, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.gridheight = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTargetCloud.add(jLabel11, gridBagConstraints);

        fldCloud.setFont(THEMIS.fontTextfield);
        fldCloud.setText(org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.fldCloud.text")); // NOI18N
        fldCloud.setPreferredSize(new java.awt.Dimension(6, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.gridheight = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTargetCloud.add(fldCloud, gridBagConstraints);

        lblPassword.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblPassword, org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.lblPassword.text")); // NOI18N
        lblPassword.setPreferredSize(new java.awt.Dimension(80, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.gridheight = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTargetCloud.add(lblPassword, gridBagConstraints);

        // The password field lives on the cloud card; the target handlers show it only for the
        // cloud target.
        fldPassword.setText(org.openide.util.NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.fldPassword.text")); // NOI18N
        fldPassword.setMinimumSize(new java.awt.Dimension(200, 30));
        fldPassword.setPreferredSize(new java.awt.Dimension(200, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTargetCloud.add(fldPassword, gridBagConstraints);

        // Card name used by the cloud target handler.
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
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(fldExportFile, gridBagConstraints);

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

        // Holds cancel, export, and export-and-show, each anchored to the bottom with equal
        // weight.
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
        // Runs export(), then saves settings and closes on success.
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
        // Runs export() and then opens the target folder or URL.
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
     * Opens a ThemisFileDialog starting at the current target folder and puts the chosen path into
     * the folder field; the chosen path is treated as the new folder. getFile here also creates
     * the current folder if it does not exist. Cancelling the chooser leaves the field unchanged.
     */
    private void btnChooseFileActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnChooseFileActionPerformed
        File thf =  getFile();
        File f = new ThemisFileDialog (
                project.getResourceText("file.choose.title"),
                thf == null ? null : thf.getParentFile()
        ).getSelectedFile();

        if (f != null) {
            fldFolder.setText(f.getAbsolutePath());
        }
        updateCount();
    }//GEN-LAST:event_btnChooseFileActionPerformed

    /**
     * Runs on both selection and deselection, so the combo box follows the event button and the
     * count is recomputed each time the content choice moves.
     */
    private void btnExportEventItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_btnExportEventItemStateChanged

        fldEvent.setEnabled(btnExportEvent.isSelected());
        updateCount();
    }//GEN-LAST:event_btnExportEventItemStateChanged

    private void btnTargetFileItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_btnTargetFileItemStateChanged

        // Acts only on SELECTED because the previously active target button fires a DESELECTED
        // event in the same switch.
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            ((CardLayout)panelTargetCards.getLayout()).show(panelTargetCards, "cardTargetFile");
            // Export-and-show can open the folder for a file target.
            btnDialogExporShow.setEnabled(true);
            lblPassword.setVisible(false);
            fldPassword.setVisible(false);
        }
    }//GEN-LAST:event_btnTargetFileItemStateChanged

    /**
     * Cloud target: shows the URL card and the password field, which only this target uses.
     */
    private void btnTargetCloudItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_btnTargetCloudItemStateChanged

        if (evt.getStateChange() == ItemEvent.SELECTED) {
            ((CardLayout)panelTargetCards.getLayout()).show(panelTargetCards, "cardTargetCloud");
            // Export-and-show can open the URL in a browser for a cloud target.
            btnDialogExporShow.setEnabled(true);
            lblPassword.setVisible(true);
            fldPassword.setVisible(true);
        }
    }//GEN-LAST:event_btnTargetCloudItemStateChanged

    /**
     * Email target: shows the email card and hides the password field.
     */
    private void btnTargetEmailItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_btnTargetEmailItemStateChanged

        if (evt.getStateChange() == ItemEvent.SELECTED) {
            ((CardLayout)panelTargetCards.getLayout()).show(panelTargetCards, "cardTargetEmail");
            // Nothing is shown after an email export, so export-and-show is disabled.
            btnDialogExporShow.setEnabled(false);
            lblPassword.setVisible(false);
            fldPassword.setVisible(false);
        }
    }//GEN-LAST:event_btnTargetEmailItemStateChanged

    /**
     * Settings are saved only after a successful export; on failure the dialog stays open with the
     * user's choices intact.
     */
    private void btnDialogExportActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDialogExportActionPerformed

        if (export()) {
            app.getSettings().setExportThemis(toXml());
            closeDialog(evt);
        }
    }//GEN-LAST:event_btnDialogExportActionPerformed

    /**
     * Closes without saving settings; the state returned by getDialogState becomes CANCEL.
     */
    private void btnDialogCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDialogCancelActionPerformed

        dialog_state = DIALOG_STATE.CANCEL;
        closeDialog(evt);
    }//GEN-LAST:event_btnDialogCancelActionPerformed

    /**
     * Acts only on SELECTED; the deselection of the other content button already triggers its own
     * handler.
     */
    private void btnExportSelectItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_btnExportSelectItemStateChanged

        if (evt.getStateChange() == ItemEvent.SELECTED) {
            updateCount();
        }
    }//GEN-LAST:event_btnExportSelectItemStateChanged

    /**
     * Acts only on SELECTED, like the other content handlers.
     */
    private void btnExportNodataItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_btnExportNodataItemStateChanged

        if (evt.getStateChange() == ItemEvent.SELECTED) {
            updateCount();
        }
    }//GEN-LAST:event_btnExportNodataItemStateChanged

    /**
     * Also fires while populate fills the model, because adding the first item to an empty
     * DefaultComboBoxModel selects it.
     */
    private void fldEventItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_fldEventItemStateChanged

        updateCount();
    }//GEN-LAST:event_fldEventItemStateChanged

    /**
     * Acts only on SELECTED, like the other content handlers.
     */
    private void btnExportFilterItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_btnExportFilterItemStateChanged

        if (evt.getStateChange() == ItemEvent.SELECTED) {
            updateCount();
        }
    }//GEN-LAST:event_btnExportFilterItemStateChanged

    /**
     * Like the plain export button, but afterwards opens the target folder for a file target, or
     * the typed URL in the browser for a cloud target when the desktop supports browsing. An
     * IOException from opening is ignored, a malformed URL is only printed, and the dialog closes
     * in every case after a successful export.
     */
    private void btnDialogExporShowActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDialogExporShowActionPerformed

        if (export()) {
            app.getSettings().setExportThemis(toXml());
            try {
                if (btnTargetFile.isSelected()) {
                    Desktop.getDesktop().open(getFile().getParentFile());
                } else if (btnTargetCloud.isSelected() && Desktop.isDesktopSupported() &&
                        Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    // The URL field text is parsed as is, so it has to be a valid URI string.
                    Desktop.getDesktop().browse(new URI(fldCloud.getText()));
                }
            }
            catch (IOException ex) { }
            catch (URISyntaxException ex) { Exceptions.printStackTrace(ex); }

            // Closes even if opening the folder or URL failed, since the export itself succeeded.
            closeDialog(evt);
        }
    }//GEN-LAST:event_btnDialogExporShowActionPerformed

    /**
     * Empty handler; the item listener for the filter button does the work.
     */
    private void btnExportFilterActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnExportFilterActionPerformed
    }//GEN-LAST:event_btnExportFilterActionPerformed

    /**
     * Empty handler; the item listener for the no-data button does the work.
     */
    private void btnExportNodataActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnExportNodataActionPerformed
    }//GEN-LAST:event_btnExportNodataActionPerformed

    /**
     * Wraps this panel in a JDialog from THEMIS.createDialog with its title taken from the
     * resources, restores the size and location saved under DIALOG_CODE with 900x580 as defaults,
     * enforces that size as the minimum and makes the dialog visible.
     */
    public void showDialog() {
        JDialog dlg = THEMIS.createDialog(project.getResourceText("dialog." + DIALOG_CODE + ".title"), this, true, true);
        THEMIS.setAssistantMoveListener(dlg);
        THEMIS.applyWindowSizeAndLocation(DIALOG_CODE, dlg, DIALOG_WIDTH, DIALOG_HEIGHT);
        dlg.setMinimumSize(new Dimension(DIALOG_WIDTH, DIALOG_HEIGHT));
        dlg.setVisible(true);
    }

    /**
     * Finds the window from the button that fired the event, saves its size and location under
     * DIALOG_CODE so the next showDialog restores them, and disposes it. The event source must be
     * a JComponent inside the dialog.
     */
    private void closeDialog(java.awt.event.ActionEvent evt) {
        JComponent c = (JComponent) evt.getSource();
        Window w = SwingUtilities.getWindowAncestor(c);
        THEMIS.saveWindowSizeAndLocation(DIALOG_CODE, w);
        w.dispose();
    }

    /**
     * CANCEL until export() is first attempted, OK from then on, and CANCEL again after the cancel
     * button.
     */
    public DIALOG_STATE getDialogState() {
        return dialog_state;
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnChooseFile;
    /**
     * Closes the dialog without saving settings.
     */
    private javax.swing.JButton btnDialogCancel;
    /**
     * Exports and then opens the result; disabled for the email target.
     */
    private javax.swing.JButton btnDialogExporShow;
    /**
     * Exports and closes; gets initial focus.
     */
    private javax.swing.JButton btnDialogExport;
    /**
     * Content: the selected event's histories; disabled when the project has no events.
     */
    private javax.swing.JToggleButton btnExportEvent;
    /**
     * Content: observations from the global filter.
     */
    private javax.swing.JToggleButton btnExportFilter;
    /**
     * Content: no observations, only plans, templates and settings.
     */
    private javax.swing.JToggleButton btnExportNodata;
    /**
     * Content: the project's currently selected observations.
     */
    private javax.swing.JToggleButton btnExportSelect;
    /**
     * Images on; toXml writes "all".
     */
    private javax.swing.JToggleButton btnFotoAll;
    /**
     * Images off, unless the event export forces them on.
     */
    private javax.swing.JToggleButton btnFotoNone;
    /**
     * Hidden by the constructor; still restorable from settings as "recent".
     */
    private javax.swing.JToggleButton btnFotoRecent;
    /**
     * Plans: every project plan id.
     */
    private javax.swing.JToggleButton btnPlanAll;
    /**
     * Plans for the filter's buildings; visible only while the filter names at least one building.
     */
    private javax.swing.JToggleButton btnPlanBuilding;
    /**
     * No plans are collected and the location flag stays false.
     */
    private javax.swing.JToggleButton btnPlanNone;
    /**
     * Plans: no explicit ids, only the location flag.
     */
    private javax.swing.JToggleButton btnPlanRelevant;
    /**
     * Target: upload the file to the URL in fldCloud.
     */
    private javax.swing.JToggleButton btnTargetCloud;
    /**
     * Target: attach the file to an email.
     */
    private javax.swing.JToggleButton btnTargetEmail;
    /**
     * Target: keep the file in the chosen folder.
     */
    private javax.swing.JToggleButton btnTargetFile;
    /**
     * Templates exported; written as "all".
     */
    private javax.swing.JToggleButton btnTemplateAll;
    /**
     * Templates not exported.
     */
    private javax.swing.JToggleButton btnTemplateNone;
    /**
     * Hidden by the constructor; still restorable from settings as "relevant".
     */
    private javax.swing.JToggleButton btnTemplateRelevant;
    /**
     * Read only at export time and passed on to the filter, selection and no-data exports.
     */
    private javax.swing.JCheckBox chkAsTemplate;
    /**
     * Cloud URL; must be non-empty for a cloud export and must parse as a URI for export-and-show.
     */
    private javax.swing.JTextField fldCloud;
    /**
     * Saved into the settings; not used by export() for the email step.
     */
    private javax.swing.JTextField fldEmail;
    /**
     * Entries are CmsBasicElement items; id -1 marks the current-event placeholder.
     */
    private javax.swing.JComboBox<at.grid.cms.swing.CmsBasicElement> fldEvent;
    /**
     * File name; empty means a generated name, and ".themis" is appended when missing.
     */
    private javax.swing.JTextField fldExportFile;
    /**
     * Target folder; not editable and created on disk by getFile.
     */
    private javax.swing.JTextField fldFolder;
    /**
     * Read only for the cloud upload and never stored in the settings.
     */
    private javax.swing.JPasswordField fldPassword;
    private javax.swing.ButtonGroup grpContent;
    private javax.swing.ButtonGroup grpFoto;
    private javax.swing.ButtonGroup grpPlan;
    private javax.swing.ButtonGroup grpVorlagen;
    private javax.swing.ButtonGroup grpZiel;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel12;
    private javax.swing.JLabel jLabel13;
    private javax.swing.JLabel jLabel15;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanel6;
    /**
     * Shows the count computed by updateCount, or "-" when no count is available.
     */
    private javax.swing.JLabel lblCount;
    private javax.swing.JLabel lblObs;
    private javax.swing.JLabel lblPassword;
    private javax.swing.JPanel panelAddon;
    private javax.swing.JPanel panelCount;
    private javax.swing.JPanel panelData;
    private javax.swing.JPanel panelDialogButtons;
    /**
     * CardLayout container for the file, cloud and email cards.
     */
    private javax.swing.JPanel panelTargetCards;
    private javax.swing.JPanel panelTargetCloud;
    private javax.swing.JPanel panelTargetEmail;
    private javax.swing.JPanel panelTargetFile;
    private javax.swing.JPanel panelZiel;
    // End of variables declaration//GEN-END:variables
}
