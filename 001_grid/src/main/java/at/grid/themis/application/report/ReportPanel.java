/*
 * Swing form in which the user picks a report layout, chooses which observations go into the
 * report (by filter, event, current selection or period), fills in the header texts and the export
 * target, and then starts the export. The constructor reads the selection size and the licence,
 * populate copies the chosen CmsReport into the fields and fills the layout, event, filter and
 * contact lists, and apply writes the form back into that same CmsReport and into the application
 * settings. The field rep is the single report object that every step reads and writes, and
 * choosing another layout replaces it and repopulates the form. exportReport runs apply, checks
 * the template, destination and overwrite, saves the layout and hands rep to an Exporter inside a
 * cancellable progress task. The UI-updating flag is raised while code refills combo boxes, so
 * that the layout listener does not reload the report in the middle of a refresh.
 */
package at.grid.themis.application.report;

import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.ui.SimpleTextRenderer;
import at.grid.themis.application.ui.ThemisPanel;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;

import org.jdom.Element;
import org.openide.util.NbBundle;

/**
 * The fields project and app, the UI-updating flag, closeDialog and the no-argument populate() are
 * not declared in this class, so they come from ThemisPanel. Each handler in this class reads or
 * writes rep, which means rep must be set before any content-type or export method runs.
 */
public class ReportPanel extends ThemisPanel {
    
    /**
     * The report being edited. It stays null until the constructor sets it (non-full licence) or
     * until the first populate loads it. Switching layouts or saving in the layout editor replaces
     * it with another object, so do not hold on to a reference across those actions.
     */
    CmsReport rep = null;
    
    /**
     * Working filter for FILTER mode. updateElementCount reconfigures it for each filter entry the
     * user chooses. apply stores this same object in rep.filter, so later changes to the filter
     * are also seen through the report.
     */
    private ThemisFilter filter;
    /**
     * Number of selected observation ids, counted once in the constructor. SELECTION mode shows
     * this snapshot, while setContentType checks the live selection when it decides whether
     * SELECTION is allowed.
     */
    private int countSelected = 0;
    
    /**
     * When non-null, the constructor forces FILTER content and disables layout editing, event and
     * selection content. apply and saveReportLayout then skip persisting the layout.
     */
    private List<ThemisFolder> projects = null;
    
    
    /**
     * Creates new form ReportPanel
     */
    public ReportPanel() {
        // Passes null for the projects list, which gives the full single-project behaviour: every
        // content mode is available and the layout is saved.
        this(null);
    }
    
    
    /**
     * The order of steps matters here. The widgets must exist first, then the selection count and
     * the filter are set up, then the projects restrictions and the licence rules are applied.
     */
    public ReportPanel(List<ThemisFolder> projects) {
        // Must run before anything else, because every later statement touches widgets that are
        // created there.
        initComponents();
        
        // If nothing is selected, the selection button is disabled. setContentType would fall back
        // to FILTER anyway if SELECTION were chosen with an empty selection.
        countSelected = project.getSelectionManager().getSelectedObservationIds().size();
        if (countSelected == 0) {
            btnSetContentSelection.setEnabled(false);
        }
        
        // The filter is created for report use and then loaded from the application's current
        // filter. That way the "current filter" entry (id -1) starts out matching what the user
        // sees elsewhere.
        filter = new ThemisFilter(app, false, false).setFilterForReport();
        filter.setFilter(app.getFilter());
        
        this.projects = projects;
        
        // With a projects list, only filter content is offered. The buttons for layouts, events
        // and selection are hidden or disabled, so none of those modes can be reached from the UI.
        if (projects != null) {
            // setContentType writes rep.contentType and reads the filter. This relies on filter
            // having been built just above.
            setContentType(CmsReport.Content.FILTER);
            btnEditLayouts.setVisible(false);
            btnSetContentEvent.setEnabled(false);
            btnSetContentSelection.setEnabled(false);
        }
        
        THEMIS.removeUsualTabBehavior(fldVerteiler);
        THEMIS.removeUsualTabBehavior(fldKenntnis);
        
        // Both combo boxes hold CmsBasicElement items. SimpleTextRenderer is used to display them.
        fldEvent.setRenderer(new SimpleTextRenderer());
        fldFilter.setRenderer(new SimpleTextRenderer());
        THEMIS.setCheckboxIcon(chkCreateFolder);
        
        // Only administrators may open the layout editor from this panel.
        if (!app.isUserAdministrator()) {
            btnEditLayouts.setEnabled(false);
        }
        
        // not yet available
        btnExport3.setVisible(false);
        
        // presetting the report layout only for non-standard
        if (! app.getLicense().hasLicenseFull() ) {
            // Without a full licence, the layout chooser is hidden and rep is fixed here. Because
            // rep is then non-null, the first populate skips its own layout loading.
            panelReportLayout.setVisible(false);
            lblReportLayout.setVisible(false);
            
            // An app licence reuses the last stored layout id. A negative id means no layout was
            // stored, so a fresh report element is created instead. All other non-full licences
            // always start with a fresh element.
            if (app.getLicense().hasLicenseApp()) {
                long repId = app.getSettings().getLastReportLayoutId();
                if (repId < 0) {
                    rep = (CmsReport) project.createElement("report");
                } else {
                    // Loads the stored layout as the current user. The result is cast straight to
                    // CmsReport.
                    rep = (CmsReport) project.loadElement(repId, project.getUser());
                }            
            } else {
                rep = (CmsReport) project.createElement("report");
            }
        }
        // The button that clears the report header is shown only under an internal licence.
        if (!app.getLicense().isInternalLicense()) {
            btnResetProtokollkopf.setVisible(false);
        }        
    }
    
    
    /**
     * Refreshes the whole form from rep. The progress handler argument is not read anywhere in the
     * body. rep has to be settled before loadEvents and loadFilters run, because both read
     * rep.summaryReport.
     */
    @Override
    public void populate(ProgressHandler ph) {
        
        // The flag keeps the layout combo's listener from reacting while rep is being chosen.
        setUIupdating(true);
        
        if (rep == null) {
            // *** first time call of populate ***
            long lastUsedLayout = app.getSettings().getLastReportLayoutId();
            // loadReportSpecification always leaves rep non-null. It falls back to the first
            // template, and then to a blank CmsReport when no template exists.
            rep = loadReportSpecification(lastUsedLayout);
        }

        setUIupdating(false);
        
        ThemisApplication.getLogger().fine("ReportPanel - reading layouts, events and filters ...");
        // loadReportLayouts may replace rep with the first template when the current rep is not
        // among the templates. So rep can change here before the fields are filled.
        loadReportLayouts();
        loadEvents();
        loadFilters();            
        
        // Searches company elements with their metadata, sorted by the default company element's
        // name attribute. The results feed the two contact pickers below.
        CmsBasicSearch s = new CmsBasicSearch(project, project.getUser(), "company");
        s.addSelectMeta();
        s.setSort(project.getDefaultElement("company").getAttribute("name"));
        s.search().getResultAsElementSummary();
        
        // Each picker gets its own search result and the text area it writes into: one for
        // fldKenntnis and one for fldVerteiler. The picker is placed in the CENTER of the
        // BorderLayout panel built in initComponents.
        panelContactsKenntnis.add(THEMIS.getContactListWithAddOption( s.search().getResultAsElementSummary(), fldKenntnis,  true, false), BorderLayout.CENTER);
        panelContactsVerteiler.add(THEMIS.getContactListWithAddOption(s.search().getResultAsElementSummary(), fldVerteiler,  true, false), BorderLayout.CENTER);
        
        setUIupdating(true);
        // Selects the combo entry whose id equals rep's id, while the flag is up so the selection
        // does not trigger a reload. If no entry matches, for example an unsaved report with a
        // negative id, the selection is left unchanged.
        for (int ii=0; ii < fldReportLayout.getItemCount(); ii++) {
            if (rep.getId() == fldReportLayout.getModel().getElementAt(ii).getId() ) {
                fldReportLayout.setSelectedIndex(ii);
                break;
            }
        }         
        setUIupdating(false);

        
        // Copies the header texts from rep. These are written back only when apply runs.
        fldTitel.setText(rep.protTitel);
        fldNummer.setText(rep.protNummer);
        fldVerfasser.setText(rep.protVerfasser);
        fldVersion.setText(rep.protVersion);
        fldVerteiler.setText(rep.protVerteiler);
        fldKenntnis.setText(rep.protKenntnis);
        fldEventDatum.setText(rep.protDatum);
        
        ThemisApplication.getLogger().fine("ReportPanel - setting export path ...");
        
        // The user's output folder setting wins if it has a value. An empty result falls through
        // to the system report folder.
        String path = "";
        if(app.getSettings().getFolderReportOutput().hasValue() ){
           path = app.getSettings().getFolderReportOutput().getValueAsPath(false);
        }
        // Also catches a user setting that exists but resolves to an empty path. This is what
        // happens after the header reset clears the folder and apply stores that empty text.
        if ("".equals(path) ) {
           path = app.getSystemSettings().getFolderReport().getValueAsPath(true);
        }
        fldExportFolder.setText(path);
        fldExportName.setText(rep.exportFilename);
        
        // The subfolder checkbox comes from the application settings, not from
        // rep.exportCreateSubfolder.
        chkCreateFolder.setSelected(app.getSettings().getReportOutputWithSubfolder());
        
        // Layout editing is possible only while a layout is selected in the combo.
        btnEditLayouts.setEnabled( fldReportLayout.getSelectedIndex() >= 0 );
        
        // Needed because the contact pickers were added after the form was laid out.
        this.revalidate();
        
        ThemisApplication.getLogger().fine("ReportPanel ready!");
        
    }
    
    
    /**
     * Moves the form into rep and into the settings. This must run before anything reads rep for
     * export or before rep is replaced, otherwise the edits would be lost.
     */
    @Override
    public void apply() {
        
        // ReportPanel is responsible to save the Cms report
        rep.protTitel = fldTitel.getText();
        rep.protNummer = fldNummer.getText();
        rep.protKenntnis = fldKenntnis.getText();
        rep.protVerfasser = fldVerfasser.getText();
        rep.protVersion =  fldVersion.getText();
        rep.protVerteiler = fldVerteiler.getText();
        rep.protDatum = fldEventDatum.getText();
        // getEvent may load an event element from the project. It returns null unless event mode
        // or the current-event filter case applies.
        rep.event = getEvent();
        // Stores the live filter object, not a copy.
        rep.filter = getFilter();
        // The period combo string ("Jahr", "Q1" to "Q4" or "01" to "12") and the year text are
        // passed on as they are.
        rep.setPeriod( (String) fldPeriod.getSelectedItem(), fldPeriodYear.getText() );
        
        // always in the AppConfig
        app.getSettings().getFolderReportOutput().setValue(fldExportFolder.getText());
        app.getSettings().setReportOutputWithSubfolder(chkCreateFolder.isSelected());

        // An empty folder field gives a File with an empty path.
        rep.exportFolder = new File(fldExportFolder.getText());
        rep.exportFilename = fldExportName.getText();
        rep.exportCreateSubfolder = chkCreateFolder.isSelected();
        
        String x = rep.sort1;        
        
        // Persisting is done only with a licence and in single-project mode. The last-used layout
        // id is recorded first, then the layout itself is saved.
        if (app.getLicense().hasLicense() && projects == null ) {
            // save complete report 
            app.getSettings().setLastReportLayoutId(rep.getId());
            saveReportLayout();
        }
    }
    
    
    /**
     * Switches the content mode. It resets all four mode buttons and hides every mode-specific
     * row, then highlights and shows the rows for the chosen mode, and finally recounts. Example:
     * EVENT shows the event label and combo, and fills the date from the selected event if the
     * date is still empty.
     */
    private void setContentType(CmsReport.Content content) {
        
        // The live selection is checked here. If SELECTION is requested while nothing is selected,
        // FILTER is used instead.
        if (content == CmsReport.Content.SELECTION) {
            if (project.getSelectionManager().getSelectedObservationIds().size() == 0) {
                // selection is not available
                content = CmsReport.Content.FILTER;
            }
        }
        // Stored in rep so that apply, export and the combo listeners (which pass rep.contentType
        // back in) reuse it.
        rep.contentType = content;
        
        setContentTypeFormat(btnSetContentFilter, false);
        setContentTypeFormat(btnSetContentEvent, false);
        setContentTypeFormat(btnSetContentSelection, false);
        setContentTypeFormat(btnSetContentPeriod, false);
        
        lblFilter.setVisible(false);
        fldFilter.setVisible(false);
        lblEvent.setVisible(false);
        fldEvent.setVisible(false);
        lblPeriod.setVisible(false);
        panelPeriod.setVisible(false);
        
        setEventDetails((CmsBasicElement) null);

        
        switch(rep.contentType) {
            
            case FILTER:
                setContentTypeFormat(btnSetContentFilter, true);
                lblFilter.setVisible(true);
                fldFilter.setVisible(true);
                break;

            case EVENT:
                setContentTypeFormat(btnSetContentEvent, true);
                lblEvent.setVisible(true);
                fldEvent.setVisible(true);
                // Fills the date field from the chosen event. setEventDetails leaves a non-empty
                // date alone.
                setEventDetails((CmsBasicElement) fldEvent.getSelectedItem());
                break;

            case SELECTION:
                setContentTypeFormat(btnSetContentSelection, true);
                break;

            case PERIOD:
                setContentTypeFormat(btnSetContentPeriod, true);
                lblPeriod.setVisible(true);
                panelPeriod.setVisible(true);
                break;
        }    

        // The count label is refreshed after every mode change and, through the combo listeners,
        // after every filter or event change.
        updateElementCount();
        
    }
    
    
    /**
     * Builds the label that shows the mode button's text plus an entry count. Example: with the
     * "Offene Mängel" entry chosen and twelve matching observations, the label reads the filter
     * button's text followed by " (12 Einträge)".
     */
    private void updateElementCount() {
        
        String count = "";
        
        // The empty-location flag is copied from rep on every call, before any filter is applied.
        filter.setEmptyLocation(rep.exportLocationsWithoutObservations);
            
        switch(rep.contentType) {
            
            case FILTER:
                CmsBasicElement selFilter = (CmsBasicElement) fldFilter.getSelectedItem();
                if (selFilter != null) {
                    // Negative ids are the built-in entries added by loadFilters: -9, -3, -2 and
                    // -1. Any other id is a saved filter, which is looked up by its title rather
                    // than by id. The long id is narrowed to int for the switch.
                    switch ((int) selFilter.getId()) {
                        case -9:
                            // using empty filter
                            filter.clearAll(false, this);
                            break;
                        case -3:
                            // duedates
                            filter.setDuedateFilter();
                            break;

                        case -2:
                            // defects
                            filter.setMangelFilter();
                            break;

                        case -1:
                            // current filter
                            filter.setFilter(app.getFilter());
                            break;

                        default:
                            // Resolves the saved filter by title. If two saved filters share a
                            // title, whichever one getFilterByName returns is used.
                            filter.loadFilter( project.getFilterByName(selFilter.getTitle()));
                            break;
                    }
                }
                // The count is taken even when no filter entry is selected. In that case the
                // filter's current state is counted.
                count = " (" + Integer.toString(filter.getFilteredObservations().size() )  + " Einträge)";
                this.lblContentDefinition.setText(btnSetContentFilter.getText() + count);
                break;
                
            case EVENT:
                CmsBasicElement selEvent = (CmsBasicElement) fldEvent.getSelectedItem();
                if (selEvent != null) {
                    // Loads the event element on every recount and counts its "histories"
                    // relation. If no event is selected, the label shows the button text alone.
                    CmsEvent ev = (CmsEvent) project.loadElement(selEvent.getId(), project.getUser());
                    count = " (" + Integer.toString(ev.getRelationAttribute("histories").size() )  + " Beobachtungen)";
                }
                this.lblContentDefinition.setText(this.btnSetContentEvent.getText() + count);
                break;
                
            case SELECTION:
                // Uses the count captured in the constructor, not the live selection.
                count = " (" + Integer.toString(countSelected )  + " Beobachtungen)";
                this.lblContentDefinition.setText(this.btnSetContentSelection.getText() + count);
                break;
            
            case PERIOD:
                // Period mode shows no count, because count is still the empty string here.
                this.lblContentDefinition.setText(this.btnSetContentPeriod.getText() + count);
                break;
        
        }
        
    }
    
    
    /**
     * Marks the active mode button: light blue, red text and bold font when selected, light gray
     * with the normal button font otherwise.
     */
    private void setContentTypeFormat(JButton button, boolean selected) {
        if (selected) {
            button.setBackground(THEMIS.lightblue);
            button.setForeground(THEMIS.red);
            button.setFont(THEMIS.fontLabelBold);
        } else {
            button.setBackground(THEMIS.lightgray);
            button.setForeground(THEMIS.black);
            button.setFont(THEMIS.fontButton);
        }
    }
    
    
    /**
     * Refills the layout combo with the project's report templates, skipping null entries. It does
     * not select anything itself; populate does that afterwards under the UI flag.
     */
    private void loadReportLayouts () {    
        
        setUIupdating(true);

        CmsBasicElement sel = null;

        ArrayList<CmsBasicElement> templates = project.getReportTemplates();
        DefaultComboBoxModel<CmsBasicElement> model = (DefaultComboBoxModel) fldReportLayout.getModel();
        // Clearing and refilling happens while the flag is up, so the layout listener ignores the
        // selection changes this causes.
        model.removeAllElements();
        for (CmsBasicElement template : templates) {
            if (template == null) {
                continue;
            }
            model.addElement(template);
            // Remembers whether the current rep is among the templates, comparing by id.
            if (rep != null && template.getId() == rep.getId()) {
                sel = template;
            }
        }  

        // If rep is missing from the list, the first template becomes rep. Example: templates with
        // ids 5 and 8 and an unsaved rep with id -1 give no match, so loadReportSpecification(5)
        // replaces rep with template 5 and records 5 as the last-used layout.
        if (sel == null && templates.size() > 0 ) {
            // select first if exists originally selected layout was removed
            loadReportSpecification(templates.get(0).getId());
        }

        setUIupdating(false);
        
    }

    
    /**
     * Makes rep match the requested id and returns it. A positive id different from rep's id is
     * loaded. Then, if the id was zero or negative, or the load produced no report, the first
     * template is loaded. If there are no templates, a blank CmsReport is used. Example: id 7 that
     * is not a report leaves rep null, which leads to the first template, or to a new CmsReport
     * when the list is empty.
     */
    public CmsReport loadReportSpecification(long id) {

        // *** reads the selected report (passed id is the selected comboBox) ***
        
        if (id > 0 && ( rep == null || rep.getId() != id ) ) {
            // Loads only when the id differs from the current rep. Asking for the id already held
            // keeps the same object, together with any unsaved edits in it.
            loadReportSpecificationWithoutCheck(id);
        }

        // Any id that is zero or negative reaches this branch even when rep is already set, so
        // such ids always switch to the first template.
        if ( id <= 0 || rep == null) {
            ArrayList<CmsBasicElement> reportTemplates = project.getReportTemplates();
            if (reportTemplates.isEmpty()) {
                rep = new CmsReport();
            } else {
                loadReportSpecificationWithoutCheck(reportTemplates.get(0).getId());
                // Covers the case where the first template cannot be loaded as a report. The
                // method never returns null.
                if (rep == null) {
                    rep = new CmsReport();
                }
            }  
        }

        return rep;
    }
    
    
    /**
     * Loads the element as the current user. If it is a CmsReport, its id is stored as the
     * last-used layout and it becomes rep. Anything else, including null, sets rep to null.
     * Callers rely on the field change rather than on the return value.
     */
    private CmsReport loadReportSpecificationWithoutCheck(long id) {
    
        CmsElement e = project.loadElement(id, project.getUser());

        if(e != null && e instanceof CmsReport) {
            app.getSettings().setLastReportLayoutId(e.getId());
            rep = (CmsReport) e;
        } else {            
            rep = null;
        }
        return rep;
    }    
    
    
    /**
     * Resolves the combo selection into rep. When nothing is selected, -1 is passed, which makes
     * loadReportSpecification fall back to the first template.
     */
    public CmsReport getSelectedReportLayout() {
        CmsBasicElement sel = (CmsBasicElement) fldReportLayout.getSelectedItem();
        long selId = (sel == null) ? -1 : sel.getId();
        return loadReportSpecification(selId);
    }

    
    /**
     * Refills the event combo. If the project is closed or the report is a summary report, it
     * returns early and leaves the old entries in place.
     */
    private void loadEvents () {
        
        if (!project.isOpen() || rep.summaryReport ) {
            return;
        }
        
        setUIupdating(true);
        
        ArrayList<CmsElementSummary> events = project.getEvents();
        
        DefaultComboBoxModel<CmsBasicElement> modelEvent = (DefaultComboBoxModel) fldEvent.getModel();
        
        modelEvent.removeAllElements();
        
        // If a current event exists, it is placed first with a prefixed label built from the
        // bundle text. That event can then appear a second time in the plain event list.
        CmsEvent currentEvent = app.getProject().getSelectionManager().getCurrentEvent();

        // Position 0 matters to getEvent, which treats index 0 together with a single event id in
        // the filter as the current-event case.
        if (currentEvent != null ) {
            // insert current event
            modelEvent.addElement( new CmsBasicElement( currentEvent.getId(), 
                    NbBundle.getMessage(ReportPanel.class, "ReportWizard.currentEvent.text") + " " + currentEvent.getTitle() ) );
        }        
        // Each event summary is added in the order getEvents returns it, turned into a basic
        // element that keeps its id.
        for (int ii=0; ii<events.size(); ii++) {
           modelEvent.addElement( events.get(ii).toBasicElement() );
        }
                
        setUIupdating(false);
    }

    
    /**
     * Refills the filter combo with four built-in entries and then the project's saved filters.
     * Like loadEvents, it does nothing for a closed project or a summary report.
     */
    private void loadFilters () {
        
        if (!project.isOpen() || rep.summaryReport ) {
            return;
        }
        
        setUIupdating(true);
        
        ArrayList<CmsBasicElement> filters = project.getFilters();
        
        DefaultComboBoxModel<CmsBasicElement> modelFilter = (DefaultComboBoxModel) fldFilter.getModel();
        
        modelFilter.removeAllElements();
        // The negative ids added here must match the cases in updateElementCount's switch, which
        // picks the filtering action by id.
        modelFilter.addElement( new CmsBasicElement(-9, "kein Filter (alle Einträge)"));
                
        modelFilter.addElement( new CmsBasicElement(-1, "aktueller Filter"));
        modelFilter.addElement( new CmsBasicElement(-2, "Offene Mängel"));
        modelFilter.addElement( new CmsBasicElement(-3, "Anstehende Termine"));
        
        for (int ii=0; ii<filters.size(); ii++) {
           modelFilter.addElement( filters.get(ii) );
        }
        // Index 1 is the "aktueller Filter" entry (id -1). Selecting it fires the filter listener,
        // which reruns setContentType and the count while the filter is loaded from the
        // application's filter.
        fldFilter.setSelectedIndex(1);
        
        setUIupdating(false);
        
    }

    
    /**
     * Copies the event's "date" attribute into the date field. It returns without doing anything
     * when no event is given or when the field already holds text, so a typed or loaded date is
     * never overwritten.
     */
    private void setEventDetails (CmsBasicElement sel) {
        
        if (sel == null || !"".equals(fldEventDatum.getText())) {
            return;
        }
        
        if (sel != null ) {
            // Loads the full event by id as the current user, because the combo only holds id and
            // title.
            CmsEvent ev = (CmsEvent) project.loadElement(sel.getId(), project.getUser());
            fldEventDatum.setText(ev.getAttributeValue("date"));
        }
    }
    
    
    /**
     * Finds the event for the report. In EVENT mode, the selected entry with id 0 or above is
     * loaded. Otherwise, if index 0 is selected and the filter holds exactly one event id, that
     * event is loaded. Example: FILTER mode, index 0 selected, filter event ids [42] gives event
     * 42. Any other case gives null.
     */
    public CmsEvent getEvent() {
        // return the selected event        
        CmsBasicElement sel = (CmsBasicElement) fldEvent.getSelectedItem();
        if (rep.contentType == CmsReport.Content.EVENT  && sel != null && sel.getId() >= 0 ) {
            return (CmsEvent) project.loadElement(sel.getId(), project.getUser());            
        } else if( ( fldEvent.getSelectedIndex() == 0 ) && ( filter.getEventId().getList().size() == 1 )) {
            // current event has been set in filter
            return (CmsEvent) project.loadElement(filter.getEventId().getFirstItem(), project.getUser());
        } else {
            return null;
        }
    }
    
    
    /**
     * Returns the live filter object that updateElementCount configures, not a copy.
     */
    public ThemisFilter getFilter () {
        return this.filter;
    }
    
    
    /**
     * Persists rep unless there is none or a projects list was given. A report with a negative id
     * has never been stored as an element, so its XML is kept in the settings as the default
     * layout. A stored report saves itself.
     */
    private void saveReportLayout() {
               
        if ( rep == null || projects != null ) {
            return;
        }

        if (rep.getId() < 0) {
            
            // cache as default layout
            app.getSettings().setDefaultReportLayout( (Element) rep.getReportAsXml().detach() );
        } else {
            rep.save();
        }
    }

    
    /**
     * Runs the export. It returns false when a check fails or the user declines to overwrite, and
     * true once the background task has been started. The outcome of the export itself is reported
     * later by the task, not by this return value.
     */
    public boolean exportReport(){
        
        // apply comes first so that rep holds the form values used by every check below, including
        // the destination file.
        apply();
        
        File destfile = rep.getDestinationFile();
        
        // Excel and Word output both need a template file. Without one, a warning is shown and
        // nothing is written.
        if((rep.exportFormat == CmsReport.ReportFormat.EXCEL || rep.exportFormat == CmsReport.ReportFormat.WORD)
                && rep.getTemplateFile() == null ) {
            Dialogs.getInstance().showWarningDialog(NbBundle.getMessage(ReportPanel.class, "ReportWizard.reportTemplateUnavailable.text") );
            return false;
        }
        
        // For Excel output, a template with the extension xls is refused. The comparison ignores
        // case, so "XLS" is refused too.
        if(rep.exportFormat == CmsReport.ReportFormat.EXCEL && "xls".equalsIgnoreCase(Util.getFileExtension(rep.getTemplateFile()))){
            Dialogs.getInstance().showWarningDialog(NbBundle.getMessage(ReportPanel.class, "ReportWizard.xlsNotSupported") );
            return false;
        }
        
        // A null destination means no usable file name has been entered.
        if (destfile == null) {
            Dialogs.getInstance().showWarningDialog(NbBundle.getMessage(ReportPanel.class, "ReportWizard.defineNameExportFile.text") );
            return false;
        }
        
        // Any exception from creating the folders is swallowed. The directory check that follows
        // is what decides whether export can go on.
        File folder = destfile.getParentFile();
        try{ folder.mkdirs();} catch(Exception e){}

        if(!folder.isDirectory()){
            Dialogs.getInstance().showErrorDialog("error.export-folder-error");
            return false;
        }
        
        // The layout is saved here without the licence check that apply uses. The projects check
        // inside saveReportLayout still applies.
        saveReportLayout();
        
        // The exporter captures project and rep now. Changes made to rep after this point, while
        // the task runs, are seen by the exporter because it holds the same object.
        final Exporter exporter = new Exporter(project, rep);
        final File destinationFile = rep.getDestinationFile();

        // The overwrite check is skipped when only plans are exported, because no report file is
        // written in that case.
        if(!rep.exportOnlyPlans){
            
            if(destinationFile.exists() && 
                !Dialogs.getInstance().showConfirmDialog(NbBundle.getMessage(ReportPanel.class, "ReportWizard.overwriteFile.text")) ){
                return false;
            }

             // an existing report file is replaced by a new one
             if(destinationFile.exists()){
                // File.delete reports failure through its return value rather than an exception.
                // That is why the file is checked again afterwards, and export stops if it is
                // still there.
                try{
                    destinationFile.delete();
                    }catch (Exception e) {
                       project.getLogger().finer("cannot delete existing report: " + e.getMessage());
                    }
                if(destinationFile.exists()) {
                    Dialogs.getInstance().showErrorDialog("error.fileCannotBeDeleted");  
                    return false;
                }
            }
        }

        // Runs the export in a task that shows a counter and a cancel button. exporter.run returns
        // null on success and an error code otherwise.
        ThemisTaskWithDialog.createTaskWithCounterAndCancel("Das Protokoll wird erzeugt ...", (ph) -> {
            try {
                String exportResult = exporter.run(ph);                

                // After a cancel, no message or file dialog is shown, whatever run returned.
                if (ph.isCancelled()) {
                    return; // no output at cancelation
                }

                if (exportResult != null) {
                    // The error code returned by the exporter is shown to the user inside the
                    // message.
                    THEMIS.notify(THEMIS.MESSAGE_ERROR, "Protokoll erstellen", "Das Protokoll konnte nicht erstellt werden (Fehlercode '" + exportResult + "')");                
                } else if (destinationFile.isFile()) {
                    THEMIS.showFileResultDialog(destinationFile);
                } else if (rep.exportOnlyPlans) {
                    THEMIS.notify(THEMIS.MESSAGE_INFO, "Protokoll erstellen", "Es wurden nur Pläne exportiert");
                    THEMIS.showFileResultDialog(destinationFile, false);
                }
            } catch (Exception e1) {
                // Exceptions from the exporter are shown in an error dialog and printed. They do
                // not reach the caller, who already received true.
                Dialogs.getInstance().showErrorDialog(e1.getMessage(), e1);
                e1.printStackTrace();
            }
            } );
        
            
            return true;
    }
    
    
    /**
     * Clears the header texts, the export folder and name, and the subfolder box. Only the
     * signatures are cleared in rep at once, because they have no form field. Everything else
     * reaches rep and the settings on the next apply. Example: the folder field becomes empty,
     * apply stores "", and the next populate falls back to the system report folder.
     */
    private void deleteProtokollKopf() {

        fldTitel.setText("");
        fldNummer.setText("");
        fldVerfasser.setText("");
        fldVersion.setText("");
        fldVerteiler.setText("");
        fldKenntnis.setText("");
        fldEventDatum.setText("");
        this.fldExportFolder.setText("");
        this.fldExportName.setText("");
        this.chkCreateFolder.setSelected(false);
                
        rep.signatures.clear();
        
    }
    
    
    
    /**
     * Builds the widget tree. An outer GridBagLayout holds a scroll pane with the form and a
     * button row below it. Inside the form, each row ends at a component whose gridwidth is
     * REMAINDER, so moving or removing such a component shifts every row after it.
     */
    private void initComponents() {
        java.awt.GridBagConstraints gridBagConstraints;

        jScrollPane3 = new javax.swing.JScrollPane();
        panelReportHeader = new javax.swing.JPanel();
        panelProtokollKopf = new javax.swing.JPanel();
        lblReportlayoutHeading = new javax.swing.JLabel();
        lblReportLayout = new javax.swing.JLabel();
        panelReportLayout = new javax.swing.JPanel();
        fldReportLayout = new javax.swing.JComboBox<>();
        btnEditLayouts = new javax.swing.JButton();
        jLabel34 = new javax.swing.JLabel();
        panelContentDefinition = new javax.swing.JPanel();
        btnSetContentFilter = new javax.swing.JButton();
        btnSetContentEvent = new javax.swing.JButton();
        btnSetContentPeriod = new javax.swing.JButton();
        btnSetContentSelection = new javax.swing.JButton();
        lblEvent = new javax.swing.JLabel();
        fldEvent = new javax.swing.JComboBox<>();
        lblFilter = new javax.swing.JLabel();
        fldFilter = new javax.swing.JComboBox();
        lblContentDefinition = new javax.swing.JLabel();
        lblPeriod = new javax.swing.JLabel();
        panelPeriod = new javax.swing.JPanel();
        fldPeriod = new javax.swing.JComboBox<>();
        jLabel73 = new javax.swing.JLabel();
        fldPeriodYear = new javax.swing.JTextField();
        jLabel90 = new javax.swing.JLabel();
        lblProtokollKopf = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        btnResetProtokollkopf = new javax.swing.JButton();
        jLabel29 = new javax.swing.JLabel();
        fldTitel = new javax.swing.JTextField();
        jLabel1 = new javax.swing.JLabel();
        fldNummer = new javax.swing.JTextField();
        jLabel5 = new javax.swing.JLabel();
        fldVersion = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        fldVerfasser = new javax.swing.JTextField();
        jLabel47 = new javax.swing.JLabel();
        fldEventDatum = new javax.swing.JTextField();
        btnAddDate = new javax.swing.JButton();
        jLabel3 = new javax.swing.JLabel();
        panelContactsVerteiler = new javax.swing.JPanel();
        jLabel6 = new javax.swing.JLabel();
        panelContactsKenntnis = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        fldVerteiler = new javax.swing.JTextArea();
        jScrollPane2 = new javax.swing.JScrollPane();
        fldKenntnis = new javax.swing.JTextArea();
        jLabel72 = new javax.swing.JLabel();
        jLabel10 = new javax.swing.JLabel();
        panelSignatures = new javax.swing.JPanel();
        btnSignature1 = new javax.swing.JButton();
        jLabel8 = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        fldExportFolder = new javax.swing.JTextField();
        btnSelectFolder = new javax.swing.JButton();
        jLabel9 = new javax.swing.JLabel();
        jPanel3 = new javax.swing.JPanel();
        fldExportName = new javax.swing.JTextField();
        jLabel12 = new javax.swing.JLabel();
        jPanel4 = new javax.swing.JPanel();
        chkCreateFolder = new javax.swing.JCheckBox();
        panelButtons = new javax.swing.JPanel();
        btnExport3 = new javax.swing.JButton();
        btnExport2 = new javax.swing.JButton();
        btnClose = new javax.swing.JButton();

        // The panel asks for 900 by 600 pixels. getPanelMinimumSize and getPanelSize report their
        // own sizes to the base class.
        setMinimumSize(new java.awt.Dimension(900, 600));
        setPreferredSize(new java.awt.Dimension(900, 600));
        setLayout(new java.awt.GridBagLayout());

        // Horizontal scrolling is turned off, so the form must fit the width. Only vertical
        // scrolling is possible.
        jScrollPane3.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        panelReportHeader.setPreferredSize(new java.awt.Dimension(840, 600));
        panelReportHeader.setLayout(new java.awt.GridBagLayout());

        panelProtokollKopf.setLayout(new java.awt.GridBagLayout());

        lblReportlayoutHeading.setFont(THEMIS.fontSubheading);
        lblReportlayoutHeading.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.lblReportlayoutHeading.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        // REMAINDER closes the row, so the heading takes a row to itself across the full width.
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelProtokollKopf.add(lblReportlayoutHeading, gridBagConstraints);

        lblReportLayout.setFont(THEMIS.fontLabel);
        lblReportLayout.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.lblReportLayout.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelProtokollKopf.add(lblReportLayout, gridBagConstraints);

        panelReportLayout.setLayout(new java.awt.GridBagLayout());

        fldReportLayout.setFont(THEMIS.fontList);
        fldReportLayout.setModel(new javax.swing.DefaultComboBoxModel<>());
        fldReportLayout.setMinimumSize(new java.awt.Dimension(100, 30));
        fldReportLayout.setPreferredSize(new java.awt.Dimension(100, 30));
        // The listener calls fldReportLayoutItemStateChanged, which ignores events while the
        // UI-updating flag is up.
        fldReportLayout.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                fldReportLayoutItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelReportLayout.add(fldReportLayout, gridBagConstraints);

        btnEditLayouts.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_editObs24.gif"))); // NOI18N
        btnEditLayouts.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.btnEditLayouts.text")); // NOI18N
        btnEditLayouts.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnEditLayoutsActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        // RELATIVE makes the edit button the next-to-last cell. The layout combo, with weight 1.0,
        // takes the remaining width.
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelReportLayout.add(btnEditLayouts, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        panelProtokollKopf.add(panelReportLayout, gridBagConstraints);

        jLabel34.setFont(THEMIS.fontSubheading);
        jLabel34.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.jLabel34.text")); // NOI18N
        jLabel34.setMinimumSize(null);
        jLabel34.setPreferredSize(null);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelProtokollKopf.add(jLabel34, gridBagConstraints);

        panelContentDefinition.setLayout(new java.awt.GridBagLayout());

        btnSetContentFilter.setFont(THEMIS.fontButton);
        btnSetContentFilter.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.btnSetContentFilter.text")); // NOI18N
        btnSetContentFilter.setPreferredSize(new java.awt.Dimension(100, 30));
        btnSetContentFilter.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSetContentFilterActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        // The four mode buttons share row 0 with equal horizontal weight, so they split the width
        // evenly.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelContentDefinition.add(btnSetContentFilter, gridBagConstraints);

        btnSetContentEvent.setFont(THEMIS.fontButton);
        btnSetContentEvent.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.btnSetContentEvent.text")); // NOI18N
        btnSetContentEvent.setPreferredSize(new java.awt.Dimension(100, 30));
        btnSetContentEvent.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSetContentEventActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelContentDefinition.add(btnSetContentEvent, gridBagConstraints);

        btnSetContentPeriod.setFont(THEMIS.fontButton);
        btnSetContentPeriod.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.btnSetContentPeriod.text")); // NOI18N
        btnSetContentPeriod.setPreferredSize(new java.awt.Dimension(100, 30));
        btnSetContentPeriod.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSetContentPeriodActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelContentDefinition.add(btnSetContentPeriod, gridBagConstraints);

        btnSetContentSelection.setFont(THEMIS.fontButton);
        btnSetContentSelection.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.btnSetContentSelection.text")); // NOI18N
        btnSetContentSelection.setPreferredSize(new java.awt.Dimension(100, 30));
        btnSetContentSelection.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSetContentSelectionActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelContentDefinition.add(btnSetContentSelection, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        panelProtokollKopf.add(panelContentDefinition, gridBagConstraints);

        lblEvent.setFont(THEMIS.fontLabel);
        lblEvent.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.lblEvent.text")); // NOI18N
        lblEvent.setMinimumSize(null);
        lblEvent.setPreferredSize(null);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelProtokollKopf.add(lblEvent, gridBagConstraints);

        fldEvent.setFont(THEMIS.fontList);
        fldEvent.setModel(new javax.swing.DefaultComboBoxModel<>());
        fldEvent.setMinimumSize(new java.awt.Dimension(100, 30));
        fldEvent.setPreferredSize(new java.awt.Dimension(100, 30));
        // Any selection change in the event combo reruns setContentType with the current mode,
        // through fldEventItemStateChanged.
        fldEvent.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                fldEventItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelProtokollKopf.add(fldEvent, gridBagConstraints);

        lblFilter.setFont(THEMIS.fontLabel);
        lblFilter.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.lblFilter.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelProtokollKopf.add(lblFilter, gridBagConstraints);

        fldFilter.setFont(THEMIS.fontList);
        fldFilter.setModel(new javax.swing.DefaultComboBoxModel());
        fldFilter.setMinimumSize(new java.awt.Dimension(100, 30));
        fldFilter.setPreferredSize(new java.awt.Dimension(100, 30));
        // Like the event combo, a new filter selection reruns setContentType, which recounts the
        // entries.
        fldFilter.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                fldFilterItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelProtokollKopf.add(fldFilter, gridBagConstraints);

        lblContentDefinition.setFont(THEMIS.fontLabelBold);
        lblContentDefinition.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.lblContentDefinition.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        // gridx 1 places the count label under the input column rather than under the labels.
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 5, 5);
        panelProtokollKopf.add(lblContentDefinition, gridBagConstraints);

        lblPeriod.setFont(THEMIS.fontLabel);
        lblPeriod.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.lblPeriod.text")); // NOI18N
        lblPeriod.setMinimumSize(null);
        lblPeriod.setPreferredSize(null);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelProtokollKopf.add(lblPeriod, gridBagConstraints);

        panelPeriod.setLayout(new java.awt.GridBagLayout());

        fldPeriod.setFont(THEMIS.fontList);
        // These strings are passed unchanged to rep.setPeriod in apply. Changing them changes what
        // setPeriod receives.
        fldPeriod.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Jahr", "Q1", "Q2", "Q3", "Q4", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12" }));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelPeriod.add(fldPeriod, gridBagConstraints);

        jLabel73.setFont(THEMIS.fontLabel);
        jLabel73.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.jLabel73.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelPeriod.add(jLabel73, gridBagConstraints);

        fldPeriodYear.setFont(THEMIS.fontTextfield);
        fldPeriodYear.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.fldPeriodYear.text")); // NOI18N
        fldPeriodYear.setMinimumSize(new java.awt.Dimension(100, 30));
        fldPeriodYear.setPreferredSize(new java.awt.Dimension(100, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelPeriod.add(fldPeriodYear, gridBagConstraints);

        jLabel90.setFont(THEMIS.fontLabel);
        jLabel90.setForeground(new java.awt.Color(102, 102, 102));
        jLabel90.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.jLabel90.text")); // NOI18N
        jLabel90.setMaximumSize(null);
        jLabel90.setPreferredSize(new java.awt.Dimension(100, 35));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 5);
        panelPeriod.add(jLabel90, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        panelProtokollKopf.add(panelPeriod, gridBagConstraints);

        lblProtokollKopf.setFont(THEMIS.fontSubheading);
        lblProtokollKopf.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.lblProtokollKopf.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelProtokollKopf.add(lblProtokollKopf, gridBagConstraints);

        jPanel1.setLayout(new java.awt.BorderLayout());

        // Icons are loaded from classpath resources. ImageIcon throws a NullPointerException when
        // getResource returns null, so the image files must be present.
        btnResetProtokollkopf.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/delete.png"))); // NOI18N
        btnResetProtokollkopf.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.btnResetProtokollkopf.text")); // NOI18N
        btnResetProtokollkopf.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnResetProtokollkopfActionPerformed(evt);
            }
        });
        jPanel1.add(btnResetProtokollkopf, java.awt.BorderLayout.CENTER);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 5, 5);
        panelProtokollKopf.add(jPanel1, gridBagConstraints);

        jLabel29.setFont(THEMIS.fontLabel);
        jLabel29.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.jLabel29.text")); // NOI18N
        jLabel29.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        jLabel29.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(8, 5, 5, 5);
        panelProtokollKopf.add(jLabel29, gridBagConstraints);

        fldTitel.setFont(THEMIS.fontTextfield);
        fldTitel.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.fldTitel.text")); // NOI18N
        fldTitel.setMaximumSize(null);
        fldTitel.setMinimumSize(null);
        fldTitel.setPreferredSize(null);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelProtokollKopf.add(fldTitel, gridBagConstraints);

        jLabel1.setFont(THEMIS.fontLabel);
        jLabel1.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.jLabel1.text")); // NOI18N
        jLabel1.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        jLabel1.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(8, 5, 5, 5);
        panelProtokollKopf.add(jLabel1, gridBagConstraints);

        fldNummer.setFont(THEMIS.fontTextfield);
        fldNummer.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.fldNummer.text")); // NOI18N
        fldNummer.setMaximumSize(null);
        fldNummer.setMinimumSize(null);
        fldNummer.setPreferredSize(null);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelProtokollKopf.add(fldNummer, gridBagConstraints);

        jLabel5.setFont(THEMIS.fontLabel);
        jLabel5.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.jLabel5.text")); // NOI18N
        jLabel5.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        jLabel5.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(8, 5, 5, 5);
        panelProtokollKopf.add(jLabel5, gridBagConstraints);

        fldVersion.setFont(THEMIS.fontTextfield);
        fldVersion.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.fldVersion.text")); // NOI18N
        fldVersion.setMaximumSize(null);
        fldVersion.setMinimumSize(null);
        fldVersion.setPreferredSize(null);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelProtokollKopf.add(fldVersion, gridBagConstraints);

        jLabel2.setFont(THEMIS.fontLabel);
        jLabel2.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.jLabel2.text")); // NOI18N
        jLabel2.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        jLabel2.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(8, 5, 5, 5);
        panelProtokollKopf.add(jLabel2, gridBagConstraints);

        fldVerfasser.setFont(THEMIS.fontTextfield);
        fldVerfasser.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.fldVerfasser.text")); // NOI18N
        fldVerfasser.setMaximumSize(null);
        fldVerfasser.setMinimumSize(null);
        fldVerfasser.setPreferredSize(null);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelProtokollKopf.add(fldVerfasser, gridBagConstraints);

        jLabel47.setFont(THEMIS.fontLabel);
        jLabel47.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.jLabel47.text")); // NOI18N
        jLabel47.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(8, 5, 5, 5);
        panelProtokollKopf.add(jLabel47, gridBagConstraints);

        fldEventDatum.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.fldEventDatum.text")); // NOI18N
        fldEventDatum.setMaximumSize(null);
        fldEventDatum.setMinimumSize(null);
        fldEventDatum.setPreferredSize(null);
        gridBagConstraints = new java.awt.GridBagConstraints();
        // RELATIVE leaves the last cell of the row for the calendar button, which stamps the
        // current date.
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelProtokollKopf.add(fldEventDatum, gridBagConstraints);

        btnAddDate.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/calendar.gif"))); // NOI18N
        btnAddDate.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.btnAddDate.text")); // NOI18N
        btnAddDate.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnAddDate.setMinimumSize(new java.awt.Dimension(30, 30));
        btnAddDate.setPreferredSize(new java.awt.Dimension(30, 30));
        btnAddDate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAddDateActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 5, 5);
        panelProtokollKopf.add(btnAddDate, gridBagConstraints);

        jLabel3.setFont(THEMIS.fontLabel);
        jLabel3.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.jLabel3.text")); // NOI18N
        jLabel3.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        jLabel3.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(8, 5, 5, 5);
        panelProtokollKopf.add(jLabel3, gridBagConstraints);

        // Left empty here. populate adds the contact picker for fldVerteiler into its CENTER.
        panelContactsVerteiler.setLayout(new java.awt.BorderLayout());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        panelProtokollKopf.add(panelContactsVerteiler, gridBagConstraints);

        jLabel6.setFont(THEMIS.fontLabel);
        jLabel6.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.jLabel6.text")); // NOI18N
        jLabel6.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        jLabel6.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(8, 5, 5, 5);
        panelProtokollKopf.add(jLabel6, gridBagConstraints);

        // Left empty here. populate adds the contact picker for fldKenntnis into its CENTER.
        panelContactsKenntnis.setLayout(new java.awt.BorderLayout());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        panelProtokollKopf.add(panelContactsKenntnis, gridBagConstraints);

        jScrollPane1.setMinimumSize(new java.awt.Dimension(200, 150));
        jScrollPane1.setPreferredSize(new java.awt.Dimension(200, 150));

        fldVerteiler.setColumns(20);
        fldVerteiler.setFont(THEMIS.fontTextfield);
        fldVerteiler.setLineWrap(true);
        fldVerteiler.setRows(5);
        fldVerteiler.setWrapStyleWord(true);
        fldVerteiler.setMinimumSize(new java.awt.Dimension(200, 22));
        fldVerteiler.setPreferredSize(null);
        jScrollPane1.setViewportView(fldVerteiler);

        gridBagConstraints = new java.awt.GridBagConstraints();
        // The two text areas sit in columns 1 and 3 below the contact pickers. A weighty of 1.5
        // gives them most of the extra height.
        gridBagConstraints.gridx = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weighty = 1.5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelProtokollKopf.add(jScrollPane1, gridBagConstraints);

        jScrollPane2.setMinimumSize(new java.awt.Dimension(200, 150));
        jScrollPane2.setPreferredSize(new java.awt.Dimension(200, 150));
        jScrollPane2.setRequestFocusEnabled(false);

        fldKenntnis.setColumns(20);
        fldKenntnis.setFont(THEMIS.fontTextfield);
        fldKenntnis.setLineWrap(true);
        fldKenntnis.setRows(5);
        fldKenntnis.setWrapStyleWord(true);
        fldKenntnis.setMinimumSize(new java.awt.Dimension(200, 22));
        fldKenntnis.setPreferredSize(null);
        jScrollPane2.setViewportView(fldKenntnis);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weighty = 1.5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelProtokollKopf.add(jScrollPane2, gridBagConstraints);

        jLabel72.setFont(THEMIS.fontSubheading);
        jLabel72.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.jLabel72.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelProtokollKopf.add(jLabel72, gridBagConstraints);

        jLabel10.setFont(THEMIS.fontLabel);
        jLabel10.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.jLabel10.text")); // NOI18N
        jLabel10.setMinimumSize(null);
        jLabel10.setPreferredSize(null);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelProtokollKopf.add(jLabel10, gridBagConstraints);

        panelSignatures.setLayout(new java.awt.GridBagLayout());

        btnSignature1.setFont(THEMIS.fontButton);
        btnSignature1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/signature32.gif"))); // NOI18N
        btnSignature1.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.btnSignature1.text")); // NOI18N
        btnSignature1.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnSignature1.setPreferredSize(new java.awt.Dimension(250, 40));
        btnSignature1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSignature1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 30;
        gridBagConstraints.ipady = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelSignatures.add(btnSignature1, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        panelProtokollKopf.add(panelSignatures, gridBagConstraints);

        jLabel8.setFont(THEMIS.fontLabel);
        jLabel8.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.jLabel8.text")); // NOI18N
        jLabel8.setMinimumSize(null);
        jLabel8.setPreferredSize(null);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelProtokollKopf.add(jLabel8, gridBagConstraints);

        jPanel2.setLayout(new java.awt.GridBagLayout());

        // Read-only. Its text changes only through the folder dialog, populate or the header
        // reset.
        fldExportFolder.setEditable(false);
        fldExportFolder.setFont(THEMIS.fontTextfield);
        fldExportFolder.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.fldExportFolder.text")); // NOI18N
        fldExportFolder.setMinimumSize(new java.awt.Dimension(100, 30));
        fldExportFolder.setPreferredSize(new java.awt.Dimension(100, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel2.add(fldExportFolder, gridBagConstraints);

        btnSelectFolder.setFont(THEMIS.fontButton);
        btnSelectFolder.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.btnSelectFolder.text")); // NOI18N
        btnSelectFolder.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnSelectFolder.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSelectFolderActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel2.add(btnSelectFolder, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        panelProtokollKopf.add(jPanel2, gridBagConstraints);

        jLabel9.setFont(THEMIS.fontLabel);
        jLabel9.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.jLabel9.text")); // NOI18N
        jLabel9.setMinimumSize(null);
        jLabel9.setPreferredSize(null);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelProtokollKopf.add(jLabel9, gridBagConstraints);

        jPanel3.setLayout(new java.awt.GridBagLayout());

        fldExportName.setFont(THEMIS.fontTextfield);
        fldExportName.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.fldExportName.text")); // NOI18N
        fldExportName.setToolTipText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.fldExportName.toolTipText")); // NOI18N
        fldExportName.setMaximumSize(null);
        fldExportName.setMinimumSize(null);
        fldExportName.setPreferredSize(null);
        // The input-method and key listeners call handlers with empty bodies. The action listener,
        // fired by Enter, starts a full export.
        fldExportName.addInputMethodListener(new java.awt.event.InputMethodListener() {
            public void caretPositionChanged(java.awt.event.InputMethodEvent evt) {
            }
            public void inputMethodTextChanged(java.awt.event.InputMethodEvent evt) {
                fldExportNameInputMethodTextChanged(evt);
            }
        });
        fldExportName.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fldExportNameActionPerformed(evt);
            }
        });
        fldExportName.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                fldExportNameKeyReleased(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel3.add(fldExportName, gridBagConstraints);

        jLabel12.setFont(THEMIS.fontLabel);
        jLabel12.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.jLabel12.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel3.add(jLabel12, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        panelProtokollKopf.add(jPanel3, gridBagConstraints);

        chkCreateFolder.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.chkCreateFolder.text")); // NOI18N
        jPanel4.add(chkCreateFolder);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        panelProtokollKopf.add(jPanel4, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        panelReportHeader.add(panelProtokollKopf, gridBagConstraints);

        // Only the form scrolls. The button row is added outside the scroll pane, so it stays
        // visible.
        jScrollPane3.setViewportView(panelReportHeader);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(jScrollPane3, gridBagConstraints);

        panelButtons.setMinimumSize(new java.awt.Dimension(100, 50));
        panelButtons.setLayout(new java.awt.GridBagLayout());

        btnExport3.setFont(THEMIS.fontButton);
        btnExport3.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/saveProtocol24.gif"))); // NOI18N
        btnExport3.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.btnExport3.text")); // NOI18N
        btnExport3.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnExport3.setMinimumSize(new java.awt.Dimension(150, 40));
        btnExport3.setPreferredSize(new java.awt.Dimension(200, 30));
        btnExport3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnExport3ActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelButtons.add(btnExport3, gridBagConstraints);

        btnExport2.setFont(THEMIS.fontButton);
        btnExport2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/saveProtocol24.gif"))); // NOI18N
        btnExport2.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.btnExport2.text")); // NOI18N
        btnExport2.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnExport2.setMinimumSize(new java.awt.Dimension(150, 40));
        btnExport2.setPreferredSize(new java.awt.Dimension(100, 30));
        btnExport2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnExport2ActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 40;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelButtons.add(btnExport2, gridBagConstraints);

        btnClose.setFont(THEMIS.fontButton);
        btnClose.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_remove24.gif"))); // NOI18N
        btnClose.setText(org.openide.util.NbBundle.getMessage(ReportPanel.class, "ReportPanel.btnClose.text")); // NOI18N
        btnClose.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnClose.setMinimumSize(new java.awt.Dimension(150, 40));
        btnClose.setPreferredSize(new java.awt.Dimension(100, 30));
        btnClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCloseActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelButtons.add(btnClose, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        // The button row spans the full width beneath the scroll pane and does not take any extra
        // vertical space.
        add(panelButtons, gridBagConstraints);
    }

    /**
     * Opens a directory chooser, starting at the current export folder if that folder still
     * exists. A null result leaves everything unchanged. apply later rebuilds rep.exportFolder
     * from the text field anyway.
     */
    private void btnSelectFolderActionPerformed(java.awt.event.ActionEvent evt) {
        
        File preSelect = rep.exportFolder;
        if (preSelect != null && !preSelect.exists()) {
            preSelect = null;
        }
        File f = (new ThemisFileDialog(project.getResourceText("dialog.select-folder.title"), ThemisFileDialog.DIALOGTYPE.DIRECTORY,
                preSelect, null, null, null, false).getSelectedFile());
        if (f != null) {
            fldExportFolder.setText(f.getAbsolutePath());
            rep.exportFolder = f;
        }
    }

    /**
     * Pressing Enter in the file name field runs the whole export, including apply and all the
     * checks.
     */
    private void fldExportNameActionPerformed(java.awt.event.ActionEvent evt) {
        exportReport();
    }

    /**
     * The signature dialog receives the current list and returns the one to keep. That result
     * replaces rep.signatures directly, without waiting for apply.
     */
    private void btnSignature1ActionPerformed(java.awt.event.ActionEvent evt) {
        rep.signatures = THEMIS.getSignatures(rep.signatures);
    }
    
    private void fldExportNameInputMethodTextChanged(java.awt.event.InputMethodEvent evt) {
    }

    private void fldExportNameKeyReleased(java.awt.event.KeyEvent evt) {
    }

    /**
     * Only the SELECTED half of the event pair is handled. The mode stays the same, but the count
     * and the date field are refreshed.
     */
    private void fldEventItemStateChanged(java.awt.event.ItemEvent evt) {
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            setContentType( rep.contentType );
        }
    }

    /**
     * apply runs before closing so that the edits and settings are kept.
     */
    private void btnCloseActionPerformed(java.awt.event.ActionEvent evt) {
        apply();
        closeDialog();
    }

    private void btnSetContentFilterActionPerformed(java.awt.event.ActionEvent evt) {
        setContentType(CmsReport.Content.FILTER);
    }

    private void btnSetContentSelectionActionPerformed(java.awt.event.ActionEvent evt) {
        // setContentType falls back to FILTER if the live selection is empty.
        setContentType(CmsReport.Content.SELECTION);
    }

    private void btnSetContentEventActionPerformed(java.awt.event.ActionEvent evt) {
        setContentType(CmsReport.Content.EVENT);
    }

    private void btnExport3ActionPerformed(java.awt.event.ActionEvent evt) {

    }

    private void btnExport2ActionPerformed(java.awt.event.ActionEvent evt) {
        exportReport();
    }

    /**
     * Reacts only to a user's selection: the flag must be down and rep must exist. apply saves the
     * form into the old rep (and persists it under a licence) before rep is replaced by the chosen
     * layout and the form is rebuilt.
     */
    private void fldReportLayoutItemStateChanged(java.awt.event.ItemEvent evt) {
        if (evt.getStateChange() == ItemEvent.SELECTED && rep != null && !isUIupdating() ) {
            apply();
            rep = getSelectedReportLayout();
            populate();
        } 
    }

    /**
     * Saves the form, then opens the layout editor on a freshly loaded copy of the selected layout
     * (-1 when none is selected). After the dialog the form is repopulated. If the copy was saved,
     * it becomes rep and the form is repopulated once more.
     */
    private void btnEditLayoutsActionPerformed(java.awt.event.ActionEvent evt) {
        apply();
        CmsBasicElement sel = (CmsBasicElement) fldReportLayout.getSelectedItem();
        long selId = (sel == null) ? -1 : sel.getId();
        CmsReport e = (CmsReport) project.loadElement(selId, project.getUser());
        String x = e.sort1;
        if (e != null) {
            ReportLayoutEditorPanel panel = new ReportLayoutEditorPanel(e, null);
            try {
                panel.showDialog();
                // Passing null is allowed, because populate never reads its progress handler.
                populate(null);
                if (e.isSaved()) {
                    rep = e;
                    populate();
                }
            } catch (Exception ex) {
                // Any exception from the editor or from repopulating ends in the same error dialog
                // key.
                app.getDialog().showErrorDialog("EventReportAction.errorFileExists.text");
            }
        }

    }

    private void btnSetContentPeriodActionPerformed(java.awt.event.ActionEvent evt) {
        setContentType(CmsReport.Content.PERIOD);    
    }

    private void fldFilterItemStateChanged(java.awt.event.ItemEvent evt) {
        // Only the SELECTED event is handled. It reapplies the current mode so the count reflects
        // the newly chosen filter.
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            setContentType( rep.contentType );
        }
    }

    private void btnAddDateActionPerformed(java.awt.event.ActionEvent evt) {
        // Replaces the date field with today's date, formatted as Util.DATE_READ in the
        // application's time zone, followed by a space.
        String dt = Util.formatDate(new Date(), Util.DATE_READ, ThemisApplication.getInstance().getTimeZone() ) + " ";
        fldEventDatum.setText(dt);
    }
    
    private void btnResetProtokollkopfActionPerformed(java.awt.event.ActionEvent evt) {
        // Header fields are cleared at once. The settings change only when apply runs next.
        deleteProtokollKopf();
    }                                                 
    
    private void showExportAssistantStep() {
    }

    
    @Override
    public String getDialogCode() {
        // Constant key that the base class receives to identify this panel.
        return "reportpanel";
    }
    
    
    @Override
    public Dimension getPanelMinimumSize () {
        // Minimum size reported to the base class, narrower than the 900 pixels set in
        // initComponents.
        return new Dimension(870, 600);
    }
    
    
    @Override
    public Dimension getPanelSize () {
        // Default size reported to the base class: the same width as the minimum, but taller.
        return new Dimension(870, 790);
    }
        
    
    
    // *** Variables declaration ***
    private javax.swing.JButton btnAddDate;
    private javax.swing.JButton btnClose;
    private javax.swing.JButton btnEditLayouts;
    private javax.swing.JButton btnExport2;
    private javax.swing.JButton btnExport3;
    private javax.swing.JButton btnResetProtokollkopf;
    private javax.swing.JButton btnSelectFolder;
    private javax.swing.JButton btnSetContentEvent;
    private javax.swing.JButton btnSetContentFilter;
    private javax.swing.JButton btnSetContentPeriod;
    private javax.swing.JButton btnSetContentSelection;
    private javax.swing.JButton btnSignature1;
    private javax.swing.JCheckBox chkCreateFolder;
    /**
     * Raw combo holding CmsBasicElement items: an optional current-event entry at index 0, then
     * the project's events.
     */
    private javax.swing.JComboBox fldEvent;
    /**
     * Free text. It is filled from rep, from the selected event's date when empty, or by the
     * calendar button.
     */
    private javax.swing.JTextField fldEventDatum;
    /**
     * Read-only display of the export folder. apply turns its text into rep.exportFolder and
     * stores it in the settings.
     */
    private javax.swing.JTextField fldExportFolder;
    private javax.swing.JTextField fldExportName;
    /**
     * Raw combo holding the built-in entries with ids -9, -1, -2 and -3, followed by the saved
     * filters. updateElementCount chooses what to do by id.
     */
    private javax.swing.JComboBox fldFilter;
    private javax.swing.JTextArea fldKenntnis;
    private javax.swing.JTextField fldNummer;
    /**
     * Period choices whose text goes to rep.setPeriod together with fldPeriodYear.
     */
    private javax.swing.JComboBox<String> fldPeriod;
    private javax.swing.JTextField fldPeriodYear;
    /**
     * Holds the report templates. Its selection decides which CmsReport becomes rep when the user
     * picks another layout.
     */
    private javax.swing.JComboBox<CmsBasicElement> fldReportLayout;
    private javax.swing.JTextField fldTitel;
    private javax.swing.JTextField fldVerfasser;
    private javax.swing.JTextField fldVersion;
    private javax.swing.JTextArea fldVerteiler;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel12;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel29;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel34;
    private javax.swing.JLabel jLabel47;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel72;
    private javax.swing.JLabel jLabel73;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JLabel jLabel90;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JLabel lblContentDefinition;
    private javax.swing.JLabel lblEvent;
    private javax.swing.JLabel lblFilter;
    private javax.swing.JLabel lblPeriod;
    private javax.swing.JLabel lblProtokollKopf;
    private javax.swing.JLabel lblReportLayout;
    private javax.swing.JLabel lblReportlayoutHeading;
    private javax.swing.JPanel panelButtons;
    private javax.swing.JPanel panelContactsKenntnis;
    private javax.swing.JPanel panelContactsVerteiler;
    private javax.swing.JPanel panelContentDefinition;
    private javax.swing.JPanel panelPeriod;
    private javax.swing.JPanel panelProtokollKopf;
    private javax.swing.JPanel panelReportHeader;
    private javax.swing.JPanel panelReportLayout;
    private javax.swing.JPanel panelSignatures;
    // End of variables declaration

}
