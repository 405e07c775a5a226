/*
 * A Swing panel that changes one attribute at a time on every observation whose id it was given.
 * The constructor reads the observation attribute settings, hides fields that are unused or
 * write-protected for non-administrators, and fills the selection lists. Each apply button asks
 * for confirmation, then runs an AttributeUpdater inside a NetBeans modal progress dialog, which
 * loads each id, changes one attribute and saves it. After an update, observationSaved resets the
 * filter's search result and fires the saved action. Four template lists are chained through item
 * listeners: group, then location template, then observation template, then measure template.
 */
package at.grid.themis.application;

import at.grid.cms.content.KeytableRecord;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.ontology.swing.CmsElementSwing;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsMeasureTemplate;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsObservationTemplate;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.Util;

import java.awt.Window;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.netbeans.api.progress.BaseProgressUtils;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressRunnable;
import org.netbeans.api.progress.ProgressUtils;

/**
 * Panel to change the given attributes for all selected observations
 *
 */
public class MultiObservationPanel extends javax.swing.JPanel {

    /**
     * Key used in two ways: showDialog builds the resource key "dialog.multiobservation.title"
     * from it, and showDialog and closeDialog pass it to the THEMIS window size and location
     * helpers as the name of the stored geometry. A new value starts with a fresh title key and
     * fresh stored geometry.
     */
    private String DIALOG_CODE = "multiobservation";
    /**
     * Default dialog size handed to THEMIS.applyWindowSizeAndLocation in showDialog, here 960 by
     * 600 pixels. The helper receives both these values and the DIALOG_CODE key.
     */
    private static int DIALOG_WIDTH = 960;
    private static int DIALOG_HEIGHT = 600;

    /**
     * Application, project and settings are read once, when the panel instance is created, and are
     * reused by every later call. loadKeytable and loadElements check project for null and for
     * being open; loadLocationGroups, loadTemplates and the handlers call project directly.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    ThemisSettings settings = app.getSettings();
    /**
     * Supplies every confirmation, info and progress text used by the handlers.
     * ResourceBundle.getString throws MissingResourceException for a key the bundle lacks, so a
     * renamed key fails when its button is pressed.
     */
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/Bundle");

    /**
     * Ids of the observations to change. The constructor stores the caller's list itself, not a
     * copy. Each AttributeUpdater run and the repeat loop iterate over it, and its size appears in
     * the title and in every confirmation text.
     */
    ArrayList<Long> ids;
    /**
     * Attribute descriptors from the settings. isUsed and isWriteprotected decide which controls
     * are shown, getLabel supplies the visible captions, and getCmsCode gives the attribute name
     * that AttributeUpdater.run compares against its literal names.
     */
    ThemisAttribute attResponsible, attDuedate, attDone, attList1, attList2,
            attList3, attDescription, attQuantity, attText1, attMeasure,
            attText2, attText3, attText4, attLangtext1, attLangtext2, attDocuments, attGroup;

    /**
     * Creates new form MultiObservationPanel
     */
    public MultiObservationPanel(ArrayList<Long> observationids) {
        // ids is assigned before anything else because the title text set later in the constructor
        // uses ids.size(). initComponents must run before the visibility checks, since those
        // checks call setVisible on components that initComponents creates.
        ids = observationids;
        initComponents();

        int count = 0;

        // Each descriptor is looked up by its settings key. The two langtext fields use the keys
        // "longtext1" and "longtext2", which must stay in step with the settings.
        attResponsible = settings.getObservationAttribute("responsible");
        attDuedate = settings.getObservationAttribute("duedate");
        attDone = settings.getObservationAttribute("done");
        attList1 = settings.getObservationAttribute("list1");
        attList2 = settings.getObservationAttribute("list2");
        attList3 = settings.getObservationAttribute("list3");
        attDescription = settings.getObservationAttribute("description");
        attQuantity = settings.getObservationAttribute("quantity");
        attText1 = settings.getObservationAttribute("text1");
        attMeasure = settings.getObservationAttribute("measure");
        attText2 = settings.getObservationAttribute("text2");
        attText3 = settings.getObservationAttribute("text3");
        attText4 = settings.getObservationAttribute("text4");
        attLangtext1 = settings.getObservationAttribute("longtext1");
        attLangtext2 = settings.getObservationAttribute("longtext2");
        attDocuments = settings.getObservationAttribute("documents");
        // The group descriptor comes from the location attributes, not the observation attributes.
        // It only controls whether lblGroup and fldGroup are visible.
        attGroup = settings.getLocationAttribute("group");

        // A field is hidden when its attribute is unused, or when it is write-protected and the
        // user is not an administrator. Example: used, write-protected, ordinary user gives true,
        // so the panel is hidden; the same attribute for an administrator gives false, so the
        // panel stays visible.
        if (!attResponsible.isUsed() || (attResponsible.isWriteprotected() && !app.isUserAdministrator())) {
            this.panelKontakt.setVisible(false);
            count++;
        }
        if (!attDuedate.isUsed() || (attDuedate.isWriteprotected() && !app.isUserAdministrator())) {
            this.panelDuedate.setVisible(false);
            count++;
        }
        // The status panel holds the open and done radio buttons together with btnChangeStatus, so
        // all three are hidden as a unit.
        if (!attDone.isUsed() || (attDone.isWriteprotected() && !app.isUserAdministrator())) {
            this.panelStatus.setVisible(false);
            count++;
        }
        // list2 backs panelKategorie, whose combo fldList2 is filled below from the
        // "observationtype" keytable.
        if (!attList2.isUsed() || (attList2.isWriteprotected() && !app.isUserAdministrator())) {
            this.panelKategorie.setVisible(false);
            count++;
        }
        // list3 backs panelPriority, whose combo fldList3 is filled from the "priority" keytable.
        if (!attList3.isUsed() || (attList3.isWriteprotected() && !app.isUserAdministrator())) {
            this.panelPriority.setVisible(false);
            count++;
        }
        // list1 backs panelTopic, whose combo fldList1 is filled from the "topic" keytable.
        if (!attList1.isUsed() || (attList1.isWriteprotected() && !app.isUserAdministrator())) {
            this.panelTopic.setVisible(false);
            count++;
        }
        // Description, measure and the two long texts sit directly in jPanel1's GridBagLayout
        // rather than in a sub-panel, so each of their components has to be hidden one by one.
        if (!attDescription.isUsed() || (attDescription.isWriteprotected() && !app.isUserAdministrator())) {
            this.lblDescription.setVisible(false);
            this.scrollDescription.setVisible(false);
            this.chkDescriptionAdd.setVisible(false);
            this.btnChangeDescription.setVisible(false);
            count++;
        }
        if (!attQuantity.isUsed() || (attQuantity.isWriteprotected() && !app.isUserAdministrator())) {
            this.panelQuantity.setVisible(false);
            count++;
        }
        if (!attText1.isUsed() || (attText1.isWriteprotected() && !app.isUserAdministrator())) {
            this.panelCode.setVisible(false);
            count++;
        }
        // Hiding the measure attribute also hides the measure template combo, its label and its
        // apply button, because applying a measure template writes the "measure" attribute.
        if (!attMeasure.isUsed() || (attMeasure.isWriteprotected() && !app.isUserAdministrator())) {
            this.fldMeasureTemplate.setVisible(false);
            this.btnMeasureTemplate.setVisible(false);
            this.lblMeasureTemplate.setVisible(false);
            this.lblMeasure.setVisible(false);
            this.scrollMeasure.setVisible(false);
            this.chkMeasureAppend.setVisible(false);
            this.btnChangeMeasure.setVisible(false);
            count++;
        }
        // The repeat panel is tied to the due date attribute, not to an attribute of its own, so
        // its controls appear exactly when the due date can be edited.
        if (!attDuedate.isUsed() || (attDuedate.isWriteprotected() && !app.isUserAdministrator())) {
            this.panelRepeat.setVisible(false);
            count++;
        }
        if (!attDocuments.isUsed() || (attDocuments.isWriteprotected() && !app.isUserAdministrator())) {
            this.panelDocuments.setVisible(false);
            count++;
        }
        // The same rule in positive form: shown when used and not blocked by write protection.
        // attText2, attText3 and attText4 back panelFreetext1, panelFreetext2 and panelFreetext3,
        // while attText1 backs panelCode.
        this.panelFreetext1.setVisible(attText2.isUsed() && !(attText2.isWriteprotected() && !app.isUserAdministrator()));
        this.panelFreetext2.setVisible(attText3.isUsed() && !(attText3.isWriteprotected() && !app.isUserAdministrator()));
        this.panelFreetext3.setVisible(attText4.isUsed() && !(attText4.isWriteprotected() && !app.isUserAdministrator()));

        // The four components of the first long text are set one by one with the same expression,
        // because they share jPanel1's grid instead of a container.
        this.lblLangtext1.setVisible(attLangtext1.isUsed() && !(attLangtext1.isWriteprotected() && !app.isUserAdministrator()));
        this.scrollLangtext1.setVisible(attLangtext1.isUsed() && !(attLangtext1.isWriteprotected() && !app.isUserAdministrator()));
        this.btnChangeLangtext1.setVisible(attLangtext1.isUsed() && !(attLangtext1.isWriteprotected() && !app.isUserAdministrator()));
        this.chkLangtext1Append.setVisible(attLangtext1.isUsed() && !(attLangtext1.isWriteprotected() && !app.isUserAdministrator()));

        // Same four-component visibility rule for the second long text.
        this.lblLangtext2.setVisible(attLangtext2.isUsed() && !(attLangtext2.isWriteprotected() && !app.isUserAdministrator()));
        this.scrollLangtext2.setVisible(attLangtext2.isUsed() && !(attLangtext2.isWriteprotected() && !app.isUserAdministrator()));
        this.btnChangeLangtext2.setVisible(attLangtext2.isUsed() && !(attLangtext2.isWriteprotected() && !app.isUserAdministrator()));
        this.chkLangtext2Append.setVisible(attLangtext2.isUsed() && !(attLangtext2.isWriteprotected() && !app.isUserAdministrator()));

        // Only the label and the combo are hidden. loadLocationTemplates still runs at the end of
        // the constructor and fills the location template combo.
        if (!attGroup.isUsed() || (attGroup.isWriteprotected() && !app.isUserAdministrator())) {
            lblGroup.setVisible(false);
            fldGroup.setVisible(false);
        }

        // The responsible combo lists "company" elements and the document combo lists "info"
        // elements. loadElements puts a placeholder with id -1 at index 0 of both, which is why
        // the handlers test getSelectedIndex() > 0.
        loadElements("company", this.comboContact);
        loadElements("info", this.infoComboAdd);

        // Keytable combos for repeat unit, topic, category and priority. If the project is closed
        // or null, these keep the single "-" string set in initComponents.
        loadKeytable("repeat", comboRepeat);
        loadKeytable("topic", this.fldList1);
        loadKeytable("observationtype", this.fldList2);
        loadKeytable("priority", this.fldList3);

        // Captions from the settings replace the bundle texts that initComponents assigned, so the
        // settings labels are what the user sees.
        this.lblList1.setText(attList1.getLabel());
        this.lblList2.setText(attList2.getLabel());
        this.lblList3.setText(attList3.getLabel());

        // The count is passed as a string, so MessageFormat inserts it as text. An Integer
        // argument would be formatted by locale, for example 1234 as "1,234" in an English locale.
        this.lblTitle.setText(MessageFormat.format(bundle.getString("MultiObservationPanel.changeAttrOfObsNotif.text"), Integer.toString(ids.size())));

        this.lblText1.setText(attText1.getLabel());
        this.lblFreetext1.setText(attText2.getLabel());
        this.lblFreetext2.setText(attText3.getLabel());
        this.lblFreetext3.setText(attText4.getLabel());
        this.lblAmount.setText(attQuantity.getLabel());

        this.lblResponsible.setText(attResponsible.getLabel());
        this.lblDone.setText(attDone.getLabel());
        this.lblDuedate.setText(attDuedate.getLabel());
        this.lblLangtext1.setText(attLangtext1.getLabel());
        this.lblLangtext2.setText(attLangtext2.getLabel());

        this.lblDescription.setText(attDescription.getLabel());
        this.lblMeasure.setText(attMeasure.getLabel());

        // Runs last, after every other combo is filled. Filling the group combo starts the chain
        // of item listeners that loads location, observation and measure templates.
        loadLocationTemplates();

    }

    /**
     * Replaces the combo's model with one built from the named keytable in the user's current
     * language. The true and "-" arguments go to CmsElementSwing.getComboBoxModel; the handlers
     * treat index 0 as no selection.
     */
    private void loadKeytable(String keytable, JComboBox combo) {
        if (project != null && project.isOpen()) {
            combo.setModel(CmsElementSwing.getComboBoxModel(project.getKeytable(keytable), project.getUser().getCurrentLanguage(), true, "-"));
        }
    }

    /**
     * Loads all elements of one type, sorted by title, into a new model with a "-" placeholder (id
     * -1) first. The combo is then switched to that model. Nothing happens when no project is
     * open.
     */
    private void loadElements(String elementtype, JComboBox combo) {
        if (project != null && project.isOpen()) {
            CmsSqlSearch s = new CmsBasicSearch(project, project.getUser(), elementtype);
            s.setSort("el.title");
            s.addSelectMeta();
            SearchResult result = s.search();
            combo.removeAllItems();
            DefaultComboBoxModel<CmsElementSummary> model = new DefaultComboBoxModel<>();
            // Placeholder summary with id -1 and text "-". The handlers check getSelectedIndex() >
            // 0 so this entry is never cast to a real element id.
            model.addElement(new CmsElementSummary(-1, "-", app.getSystemLanguage(), project, project.getUser()));
            ArrayList<CmsElementSummary> recs = result.getResultAsElementSummary();
            for (CmsElementSummary rec : recs) {
                model.addElement(rec);
            }
            combo.setModel(model);
        }
    }

    /**
     * Loads locationgroups and locationtemplates by default
     */
    private void loadLocationTemplates() {
        // Groups are loaded first. The size of the group model then decides how the location
        // template list gets filled.
        loadLocationGroups();

        // With exactly one group, selecting index 0 goes through fldGroup's item listener, which
        // loads that group's location templates. With no groups, the else branch loads every
        // location template without a relation filter. With several groups, the selection change
        // made while the model was filled drives the listener.
        if (fldGroup.getModel().getSize() == 1) {
            fldGroup.setSelectedIndex(0);
        } else if (fldGroup.getModel().getSize() == 0) {
            //load ungrouped locations if no groups exist
            loadTemplates("locationtemplate", comboLocation, null, -1);
        }
    }

    /**
     * Loads location groups by default
     */
    private void loadLocationGroups() {
        // Appends every location group record to fldGroup's existing model without clearing it, so
        // a second call would add each group again. The model is cast to DefaultComboBoxModel,
        // which is the default model of the JComboBox created in initComponents.
        List<DataRecord> locationGroupTemplates = project.getTemplateManager().getLocationGroups(-99);
        // Each DataRecord is wrapped in a CmsBasicElement, which the group listener later reads
        // through getId.
        for (DataRecord rec : locationGroupTemplates) {
            ((DefaultComboBoxModel) fldGroup.getModel()).addElement(new CmsBasicElement(rec));
        }
    }

    /**
     * Refills cBox with the templates of elementtype. A null relationattribute means no filter; a
     * negative parentId selects templates without that relation; any other id selects templates
     * related to it. Example: elementtype "observationtemplate", relation "location", parentId 42
     * returns the observation templates whose location relation equals 42.
     */
    private void loadTemplates(String elementtype, JComboBox cBox, String relationattribute, long parentId) {
        CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), false);

        // search templates
        s.setElementtypes(elementtype);
        // Selects the title under the column name "meta_title" and sorts by el.title, so the combo
        // is alphabetical by title.
        s.addSelectTitle("meta_title");
        s.setSort("el.title");

        // The relation attribute is taken from the project's default element of the searched type,
        // so relationattribute must name a relation on that element type.
        if (relationattribute != null) {
            // parentId -1 comes from the "none" entry or from an empty selection, and turns into a
            // query for templates that have no such relation.
            if (parentId < 0) {
                s.addWhereRelationNone(app.getProject().getDefaultElement(elementtype).getRelationAttribute(relationattribute));
            } else {
                // The id is compared as a string through "=", matching exactly one parent element.
                s.addWhereRelationId(app.getProject().getDefaultElement(elementtype).getRelationAttribute(relationattribute), "=", Long.toString(parentId));
            }
        }

        SearchResult result = s.search();

        // Reuses the combo's current model rather than replacing it. The listener stays attached
        // to the combo, and the cast assumes a DefaultComboBoxModel.
        DefaultComboBoxModel model = (DefaultComboBoxModel) cBox.getModel();
        // Clearing and refilling the model changes the combo's selection. Swing then raises item
        // events, so a reload here cascades to the next combo in the chain (location, observation,
        // measure templates).
        model.removeAllElements();

        // The four listed types get a leading "none" entry with id -1 before the results. Every
        // loadTemplates call in this panel passes one of these types, so index 0 of these combos
        // is that entry and the apply handlers reject index 0.
        switch (elementtype) {
            case "measuretemplate":
            case "locationgroup":
            case "locationtemplate":
            case "observationtemplate":
                model.addElement(new CmsBasicElement(-1, bundle.getString("MultiObservationPanel.none.text")));
                break;
        }

        // Each result row becomes a CmsBasicElement, in the sorted order of the search.
        for (DataRecord rec : result.getResult()) {
            model.addElement(new CmsBasicElement(rec));
        }
    }

    /**
     * Runs after every successful bulk update. It resets the filter's cached search result and
     * invokes LOCATION_OBSERVATION_SAVED with element type "observation", so handlers of that
     * action are notified.
     */
    protected void observationSaved() {
        app.getFilter().resetSearchResult();
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setElementtype("observation"));
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Components are created first and configured afterward, because several layouts refer to
        // components declared later in this list.
        buttonGroup1 = new javax.swing.ButtonGroup();
        lblTitle = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        jLabel3 = new javax.swing.JLabel();
        lblGroup = new javax.swing.JLabel();
        fldGroup = new javax.swing.JComboBox<>();
        jLabel13 = new javax.swing.JLabel();
        comboLocation = new javax.swing.JComboBox<>();
        jLabel14 = new javax.swing.JLabel();
        comboObservation = new javax.swing.JComboBox<>();
        btnObsTemplate = new javax.swing.JButton();
        lblMeasureTemplate = new javax.swing.JLabel();
        fldMeasureTemplate = new javax.swing.JComboBox<>();
        btnMeasureTemplate = new javax.swing.JButton();
        jSeparator1 = new javax.swing.JSeparator();
        jLabel2 = new javax.swing.JLabel();
        fldTitle = new javax.swing.JTextField();
        btnTitel = new javax.swing.JButton();
        lblDescription = new javax.swing.JLabel();
        scrollDescription = new javax.swing.JScrollPane();
        fldDescription = new javax.swing.JTextArea();
        btnChangeDescription = new javax.swing.JButton();
        chkDescriptionAdd = new javax.swing.JCheckBox();
        lblMeasure = new javax.swing.JLabel();
        scrollMeasure = new javax.swing.JScrollPane();
        fldMeasure = new javax.swing.JTextArea();
        btnChangeMeasure = new javax.swing.JButton();
        chkMeasureAppend = new javax.swing.JCheckBox();
        lblLangtext1 = new javax.swing.JLabel();
        scrollLangtext1 = new javax.swing.JScrollPane();
        fldLangtext1 = new javax.swing.JTextArea();
        btnChangeLangtext1 = new javax.swing.JButton();
        chkLangtext1Append = new javax.swing.JCheckBox();
        lblLangtext2 = new javax.swing.JLabel();
        scrollLangtext2 = new javax.swing.JScrollPane();
        fldLangtext2 = new javax.swing.JTextArea();
        btnChangeLangtext2 = new javax.swing.JButton();
        chkLangtext2Append = new javax.swing.JCheckBox();
        jLabel1 = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        panelTopic = new javax.swing.JPanel();
        btnChangeThema = new javax.swing.JButton();
        fldList1 = new javax.swing.JComboBox<>();
        lblList1 = new javax.swing.JLabel();
        panelPriority = new javax.swing.JPanel();
        btnChangePrioritaet = new javax.swing.JButton();
        fldList3 = new javax.swing.JComboBox<>();
        lblList3 = new javax.swing.JLabel();
        panelDuedate = new javax.swing.JPanel();
        btnChangeDate = new javax.swing.JButton();
        lblDuedate = new javax.swing.JLabel();
        fldDueDate = new org.jdesktop.swingx.JXDatePicker();
        panelStatus = new javax.swing.JPanel();
        btnChangeStatus = new javax.swing.JButton();
        lblDone = new javax.swing.JLabel();
        fldStatusOpen = new javax.swing.JRadioButton();
        fldStatusDone = new javax.swing.JRadioButton();
        panelKategorie = new javax.swing.JPanel();
        lblList2 = new javax.swing.JLabel();
        fldList2 = new javax.swing.JComboBox<>();
        btnChangeCategory = new javax.swing.JButton();
        panelKontakt = new javax.swing.JPanel();
        lblResponsible = new javax.swing.JLabel();
        comboContact = new javax.swing.JComboBox<>();
        btnChangeKontakt = new javax.swing.JButton();
        panelQuantity = new javax.swing.JPanel();
        lblAmount = new javax.swing.JLabel();
        fldQuantity = new javax.swing.JTextField();
        btnQuantity = new javax.swing.JButton();
        panelRepeat = new javax.swing.JPanel();
        btnRepeat = new javax.swing.JButton();
        comboRepeat = new javax.swing.JComboBox<>();
        jLabel18 = new javax.swing.JLabel();
        fldRepeat = new javax.swing.JTextField();
        btnRepeatObs = new javax.swing.JButton();
        panelFreetext1 = new javax.swing.JPanel();
        lblFreetext1 = new javax.swing.JLabel();
        fldFreetext1 = new javax.swing.JTextField();
        btnFreetext1 = new javax.swing.JButton();
        panelFreetext2 = new javax.swing.JPanel();
        lblFreetext2 = new javax.swing.JLabel();
        fldFreetext2 = new javax.swing.JTextField();
        btnFreetext2 = new javax.swing.JButton();
        panelFreetext3 = new javax.swing.JPanel();
        lblFreetext3 = new javax.swing.JLabel();
        fldFreetext3 = new javax.swing.JTextField();
        btnFreetext3 = new javax.swing.JButton();
        panelCode = new javax.swing.JPanel();
        lblText1 = new javax.swing.JLabel();
        fldCode = new javax.swing.JTextField();
        btnCode = new javax.swing.JButton();
        panelDocuments = new javax.swing.JPanel();
        jLabel10 = new javax.swing.JLabel();
        btnRemoveInfo = new javax.swing.JButton();
        infoComboAdd = new javax.swing.JComboBox<>();
        jButton4 = new javax.swing.JButton();
        jButton1 = new javax.swing.JButton();

        // The outer grid has the title across the top, jPanel1 (templates, title and long texts)
        // in column 0, jPanel2 (single-line fields) in column 1, and the close button across the
        // bottom.
        setLayout(new java.awt.GridBagLayout());

        lblTitle.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(lblTitle, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.lblTitle.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // gridwidth 0 equals GridBagConstraints.REMAINDER, so the component ends its row. The same
        // value is used throughout to start a new row after a button.
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(lblTitle, gridBagConstraints);

        jPanel1.setLayout(new java.awt.GridBagLayout());

        jLabel3.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel3, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.jLabel3.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(jLabel3, gridBagConstraints);

        lblGroup.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblGroup, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.lblGroup.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(lblGroup, gridBagConstraints);

        fldGroup.setFont(THEMIS.fontList);
        fldGroup.setPreferredSize(new java.awt.Dimension(251, 251));
        // First link of the template chain: a change of group reloads comboLocation through
        // fldGroupItemStateChanged.
        fldGroup.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                fldGroupItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(fldGroup, gridBagConstraints);

        jLabel13.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel13, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.jLabel13.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(jLabel13, gridBagConstraints);

        comboLocation.setFont(THEMIS.fontList);
        comboLocation.setPreferredSize(new java.awt.Dimension(251, 20));
        // A change of location template reloads comboObservation through
        // comboLocationItemStateChanged.
        comboLocation.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                comboLocationItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(comboLocation, gridBagConstraints);

        jLabel14.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel14, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.jLabel14.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(jLabel14, gridBagConstraints);

        comboObservation.setFont(THEMIS.fontList);
        comboObservation.setPreferredSize(new java.awt.Dimension(251, 251));
        // A change of observation template reloads fldMeasureTemplate through
        // comboObservationItemStateChanged.
        comboObservation.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                comboObservationItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(comboObservation, gridBagConstraints);

        btnObsTemplate.setFont(THEMIS.fontButton);
        btnObsTemplate.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnObsTemplate, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.btnObsTemplate.text")); // NOI18N
        btnObsTemplate.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnObsTemplate.setPreferredSize(new java.awt.Dimension(95, 30));
        btnObsTemplate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnObsTemplateActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(btnObsTemplate, gridBagConstraints);

        lblMeasureTemplate.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblMeasureTemplate, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.lblMeasureTemplate.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(lblMeasureTemplate, gridBagConstraints);

        fldMeasureTemplate.setFont(THEMIS.fontList);
        fldMeasureTemplate.setPreferredSize(new java.awt.Dimension(251, 20));
        // The handler wired here has an empty body, so picking a measure template does nothing
        // until btnMeasureTemplate is pressed.
        fldMeasureTemplate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fldMeasureTemplateActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(fldMeasureTemplate, gridBagConstraints);

        btnMeasureTemplate.setFont(THEMIS.fontButton);
        btnMeasureTemplate.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnMeasureTemplate, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.btnMeasureTemplate.text")); // NOI18N
        btnMeasureTemplate.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnMeasureTemplate.setPreferredSize(new java.awt.Dimension(95, 30));
        btnMeasureTemplate.setPressedIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        btnMeasureTemplate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnMeasureTemplateActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(btnMeasureTemplate, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(jSeparator1, gridBagConstraints);

        jLabel2.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.jLabel2.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(jLabel2, gridBagConstraints);

        fldTitle.setFont(THEMIS.fontTextfield);
        // The title field starts with a bundle text. btnTitel writes whatever the field holds,
        // including that initial text if the user has not edited it.
        fldTitle.setText(org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.fldTitle.text")); // NOI18N
        fldTitle.setPreferredSize(new java.awt.Dimension(220, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(fldTitle, gridBagConstraints);

        btnTitel.setFont(THEMIS.fontButton);
        btnTitel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnTitel, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.btnTitel.text")); // NOI18N
        btnTitel.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnTitel.setPreferredSize(new java.awt.Dimension(95, 30));
        btnTitel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnTitelActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(btnTitel, gridBagConstraints);

        lblDescription.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblDescription, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.lblDescription.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(lblDescription, gridBagConstraints);

        scrollDescription.setMinimumSize(new java.awt.Dimension(100, 80));
        scrollDescription.setPreferredSize(new java.awt.Dimension(100, 80));

        fldDescription.setColumns(20);
        fldDescription.setFont(THEMIS.fontTextfield);
        fldDescription.setLineWrap(true);
        fldDescription.setRows(4);
        fldDescription.setWrapStyleWord(true);
        scrollDescription.setViewportView(fldDescription);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(scrollDescription, gridBagConstraints);

        btnChangeDescription.setFont(THEMIS.fontButton);
        btnChangeDescription.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnChangeDescription, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.btnChangeDescription.text")); // NOI18N
        btnChangeDescription.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnChangeDescription.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnChangeDescriptionActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(btnChangeDescription, gridBagConstraints);

        // gridx 1 places the append checkbox under the text area's column, on its own row below
        // the description.
        org.openide.awt.Mnemonics.setLocalizedText(chkDescriptionAdd, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.chkDescriptionAdd.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        jPanel1.add(chkDescriptionAdd, gridBagConstraints);

        lblMeasure.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblMeasure, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.lblMeasure.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(lblMeasure, gridBagConstraints);

        scrollMeasure.setMinimumSize(new java.awt.Dimension(100, 80));
        scrollMeasure.setPreferredSize(new java.awt.Dimension(100, 80));

        fldMeasure.setColumns(20);
        fldMeasure.setFont(THEMIS.fontTextfield);
        fldMeasure.setLineWrap(true);
        fldMeasure.setRows(4);
        fldMeasure.setWrapStyleWord(true);
        scrollMeasure.setViewportView(fldMeasure);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(scrollMeasure, gridBagConstraints);

        btnChangeMeasure.setFont(THEMIS.fontButton);
        btnChangeMeasure.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnChangeMeasure, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.btnChangeMeasure.text")); // NOI18N
        btnChangeMeasure.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnChangeMeasure.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnChangeMeasureActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(btnChangeMeasure, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(chkMeasureAppend, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.chkMeasureAppend.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        jPanel1.add(chkMeasureAppend, gridBagConstraints);

        lblLangtext1.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblLangtext1, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.lblLangtext1.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(lblLangtext1, gridBagConstraints);

        scrollLangtext1.setMinimumSize(new java.awt.Dimension(100, 80));
        scrollLangtext1.setPreferredSize(new java.awt.Dimension(100, 80));

        fldLangtext1.setColumns(20);
        fldLangtext1.setFont(THEMIS.fontTextfield);
        fldLangtext1.setLineWrap(true);
        fldLangtext1.setRows(4);
        fldLangtext1.setWrapStyleWord(true);
        scrollLangtext1.setViewportView(fldLangtext1);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(scrollLangtext1, gridBagConstraints);

        btnChangeLangtext1.setFont(THEMIS.fontButton);
        btnChangeLangtext1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnChangeLangtext1, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.btnChangeLangtext1.text")); // NOI18N
        btnChangeLangtext1.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnChangeLangtext1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnChangeLangtext1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(btnChangeLangtext1, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(chkLangtext1Append, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.chkLangtext1Append.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        jPanel1.add(chkLangtext1Append, gridBagConstraints);

        lblLangtext2.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblLangtext2, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.lblLangtext2.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(lblLangtext2, gridBagConstraints);

        scrollLangtext2.setMinimumSize(new java.awt.Dimension(100, 80));
        scrollLangtext2.setPreferredSize(new java.awt.Dimension(100, 80));

        fldLangtext2.setColumns(20);
        fldLangtext2.setFont(THEMIS.fontTextfield);
        fldLangtext2.setLineWrap(true);
        fldLangtext2.setRows(4);
        fldLangtext2.setWrapStyleWord(true);
        scrollLangtext2.setViewportView(fldLangtext2);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(scrollLangtext2, gridBagConstraints);

        btnChangeLangtext2.setFont(THEMIS.fontButton);
        btnChangeLangtext2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnChangeLangtext2, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.btnChangeLangtext2.text")); // NOI18N
        btnChangeLangtext2.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnChangeLangtext2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnChangeLangtext2ActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(btnChangeLangtext2, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(chkLangtext2Append, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.chkLangtext2Append.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        jPanel1.add(chkLangtext2Append, gridBagConstraints);

        // jLabel1 has weighty 1.0, so it takes up the spare vertical space and keeps the rows
        // above it packed at the top of jPanel1.
        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.jLabel1.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1.0;
        jPanel1.add(jLabel1, gridBagConstraints);

        // jPanel1 shares the extra width and height equally with jPanel2, since both have weightx
        // and weighty 1.0.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jPanel1, gridBagConstraints);

        btnChangeThema.setFont(THEMIS.fontButton);
        btnChangeThema.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        // All small apply buttons in jPanel2 take their text from the same key
        // "MultiObservationPanel.btnCode.text", so changing that key changes every one of them.
        org.openide.awt.Mnemonics.setLocalizedText(btnChangeThema, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.btnCode.text")); // NOI18N
        btnChangeThema.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnChangeThema.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnChangeThemaActionPerformed(evt);
            }
        });

        fldList1.setFont(THEMIS.fontList);
        // Placeholder model holding the single string "-". loadKeytable replaces it only when a
        // project is open, and the handlers cast the selection to KeytableRecord only for index
        // above 0.
        fldList1.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "-" }));

        lblList1.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblList1, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.lblList1.text")); // NOI18N

        javax.swing.GroupLayout panelTopicLayout = new javax.swing.GroupLayout(panelTopic);
        panelTopic.setLayout(panelTopicLayout);
        panelTopicLayout.setHorizontalGroup(
            panelTopicLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelTopicLayout.createSequentialGroup()
                .addComponent(lblList1, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(fldList1, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnChangeThema, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
        panelTopicLayout.setVerticalGroup(
            panelTopicLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelTopicLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(lblList1)
                .addComponent(fldList1, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(btnChangeThema, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        btnChangePrioritaet.setFont(THEMIS.fontButton);
        btnChangePrioritaet.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnChangePrioritaet, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.btnCode.text")); // NOI18N
        btnChangePrioritaet.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnChangePrioritaet.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnChangePrioritaetActionPerformed(evt);
            }
        });

        fldList3.setFont(THEMIS.fontList);
        fldList3.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "-" }));

        lblList3.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblList3, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.lblList3.text")); // NOI18N

        javax.swing.GroupLayout panelPriorityLayout = new javax.swing.GroupLayout(panelPriority);
        panelPriority.setLayout(panelPriorityLayout);
        panelPriorityLayout.setHorizontalGroup(
            panelPriorityLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelPriorityLayout.createSequentialGroup()
                .addComponent(lblList3, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(fldList3, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnChangePrioritaet, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
        panelPriorityLayout.setVerticalGroup(
            panelPriorityLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelPriorityLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(lblList3)
                .addComponent(fldList3, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(btnChangePrioritaet, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        btnChangeDate.setFont(THEMIS.fontButton);
        btnChangeDate.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnChangeDate, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.btnCode.text")); // NOI18N
        btnChangeDate.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnChangeDate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnChangeDateActionPerformed(evt);
            }
        });

        lblDuedate.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblDuedate, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.lblDuedate.text")); // NOI18N

        fldDueDate.setFont(THEMIS.fontTextfield);

        javax.swing.GroupLayout panelDuedateLayout = new javax.swing.GroupLayout(panelDuedate);
        panelDuedate.setLayout(panelDuedateLayout);
        panelDuedateLayout.setHorizontalGroup(
            panelDuedateLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelDuedateLayout.createSequentialGroup()
                .addComponent(lblDuedate, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(fldDueDate, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnChangeDate, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
        panelDuedateLayout.setVerticalGroup(
            panelDuedateLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelDuedateLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(lblDuedate)
                .addComponent(btnChangeDate, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(fldDueDate, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        btnChangeStatus.setFont(THEMIS.fontButton);
        btnChangeStatus.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnChangeStatus, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.btnCode.text")); // NOI18N
        btnChangeStatus.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnChangeStatus.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnChangeStatusActionPerformed(evt);
            }
        });

        lblDone.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblDone, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.lblDone.text")); // NOI18N

        // Open and done are exclusive through buttonGroup1, with open preselected. Pressing the
        // status button without touching the radios therefore writes false for done.
        buttonGroup1.add(fldStatusOpen);
        fldStatusOpen.setFont(THEMIS.fontLabel);
        fldStatusOpen.setSelected(true);
        org.openide.awt.Mnemonics.setLocalizedText(fldStatusOpen, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.fldStatusOpen.text")); // NOI18N

        buttonGroup1.add(fldStatusDone);
        fldStatusDone.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(fldStatusDone, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.fldStatusDone.text")); // NOI18N

        javax.swing.GroupLayout panelStatusLayout = new javax.swing.GroupLayout(panelStatus);
        panelStatus.setLayout(panelStatusLayout);
        panelStatusLayout.setHorizontalGroup(
            panelStatusLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelStatusLayout.createSequentialGroup()
                .addComponent(lblDone, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(fldStatusOpen, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(fldStatusDone, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(btnChangeStatus, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
        panelStatusLayout.setVerticalGroup(
            panelStatusLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelStatusLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(lblDone)
                .addComponent(btnChangeStatus, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(fldStatusOpen, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(fldStatusDone, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        lblList2.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblList2, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.lblList2.text")); // NOI18N

        fldList2.setFont(THEMIS.fontList);
        fldList2.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "-" }));

        btnChangeCategory.setFont(THEMIS.fontButton);
        btnChangeCategory.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnChangeCategory, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.btnCode.text")); // NOI18N
        btnChangeCategory.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnChangeCategory.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnChangeCategoryActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout panelKategorieLayout = new javax.swing.GroupLayout(panelKategorie);
        panelKategorie.setLayout(panelKategorieLayout);
        panelKategorieLayout.setHorizontalGroup(
            panelKategorieLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelKategorieLayout.createSequentialGroup()
                .addComponent(lblList2, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(fldList2, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnChangeCategory, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
        panelKategorieLayout.setVerticalGroup(
            panelKategorieLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelKategorieLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(lblList2)
                .addComponent(fldList2, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(btnChangeCategory, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        lblResponsible.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblResponsible, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.lblResponsible.text")); // NOI18N

        comboContact.setFont(THEMIS.fontList);
        comboContact.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "-" }));

        btnChangeKontakt.setFont(THEMIS.fontButton);
        btnChangeKontakt.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnChangeKontakt, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.btnCode.text")); // NOI18N
        btnChangeKontakt.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnChangeKontakt.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnChangeKontaktActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout panelKontaktLayout = new javax.swing.GroupLayout(panelKontakt);
        panelKontakt.setLayout(panelKontaktLayout);
        panelKontaktLayout.setHorizontalGroup(
            panelKontaktLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelKontaktLayout.createSequentialGroup()
                .addComponent(lblResponsible, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(comboContact, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnChangeKontakt, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
        panelKontaktLayout.setVerticalGroup(
            panelKontaktLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelKontaktLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(lblResponsible)
                .addComponent(comboContact, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(btnChangeKontakt, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        lblAmount.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblAmount, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.lblAmount.text")); // NOI18N

        fldQuantity.setFont(THEMIS.fontTextfield);
        // The quantity text goes to AttributeUpdater as a plain string. No number check happens in
        // this panel.
        fldQuantity.setText(org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.fldQuantity.text")); // NOI18N
        fldQuantity.setPreferredSize(new java.awt.Dimension(220, 30));

        btnQuantity.setFont(THEMIS.fontButton);
        btnQuantity.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnQuantity, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.btnCode.text")); // NOI18N
        btnQuantity.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnQuantity.setPreferredSize(new java.awt.Dimension(95, 30));
        btnQuantity.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnQuantityActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout panelQuantityLayout = new javax.swing.GroupLayout(panelQuantity);
        panelQuantity.setLayout(panelQuantityLayout);
        panelQuantityLayout.setHorizontalGroup(
            panelQuantityLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelQuantityLayout.createSequentialGroup()
                .addComponent(lblAmount, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(fldQuantity, javax.swing.GroupLayout.DEFAULT_SIZE, 268, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnQuantity, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
        panelQuantityLayout.setVerticalGroup(
            panelQuantityLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelQuantityLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(lblAmount)
                .addComponent(fldQuantity, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(btnQuantity, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        btnRepeat.setFont(THEMIS.fontButton);
        btnRepeat.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnRepeat, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.btnCode.text")); // NOI18N
        btnRepeat.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnRepeat.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRepeatActionPerformed(evt);
            }
        });

        comboRepeat.setFont(THEMIS.fontList);
        comboRepeat.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "-" }));

        jLabel18.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel18, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.jLabel18.text")); // NOI18N

        fldRepeat.setFont(THEMIS.fontTextfield);
        fldRepeat.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        // The repeat count field starts with a bundle text. btnRepeatActionPerformed parses it
        // with Util.parseInt and a fallback of -1.
        fldRepeat.setText(org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.fldRepeat.text")); // NOI18N
        fldRepeat.setPreferredSize(new java.awt.Dimension(220, 30));

        btnRepeatObs.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnRepeatObs, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.btnRepeatObs.text")); // NOI18N
        btnRepeatObs.setToolTipText(org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.btnRepeatObs.toolTipText")); // NOI18N
        btnRepeatObs.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnRepeatObs.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRepeatObsActionPerformed(evt);
            }
        });

        // The repeat panel has two rows: count, unit and btnRepeat on the first, and btnRepeatObs
        // across the full width on the second.
        javax.swing.GroupLayout panelRepeatLayout = new javax.swing.GroupLayout(panelRepeat);
        panelRepeat.setLayout(panelRepeatLayout);
        panelRepeatLayout.setHorizontalGroup(
            panelRepeatLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelRepeatLayout.createSequentialGroup()
                .addComponent(jLabel18, javax.swing.GroupLayout.PREFERRED_SIZE, 93, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(7, 7, 7)
                .addGroup(panelRepeatLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(panelRepeatLayout.createSequentialGroup()
                        .addComponent(fldRepeat, javax.swing.GroupLayout.PREFERRED_SIZE, 80, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(comboRepeat, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnRepeat, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(btnRepeatObs, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
        );
        panelRepeatLayout.setVerticalGroup(
            panelRepeatLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelRepeatLayout.createSequentialGroup()
                .addGroup(panelRepeatLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel18)
                    .addComponent(comboRepeat, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnRepeat, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(fldRepeat, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(btnRepeatObs, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        lblFreetext1.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblFreetext1, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.lblFreetext1.text")); // NOI18N

        fldFreetext1.setFont(THEMIS.fontTextfield);
        fldFreetext1.setText(org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.fldFreetext1.text")); // NOI18N
        fldFreetext1.setPreferredSize(new java.awt.Dimension(220, 30));

        btnFreetext1.setFont(THEMIS.fontButton);
        btnFreetext1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnFreetext1, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.btnCode.text")); // NOI18N
        btnFreetext1.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnFreetext1.setPreferredSize(new java.awt.Dimension(95, 30));
        btnFreetext1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnFreetext1ActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout panelFreetext1Layout = new javax.swing.GroupLayout(panelFreetext1);
        panelFreetext1.setLayout(panelFreetext1Layout);
        panelFreetext1Layout.setHorizontalGroup(
            panelFreetext1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelFreetext1Layout.createSequentialGroup()
                .addComponent(lblFreetext1, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(fldFreetext1, javax.swing.GroupLayout.PREFERRED_SIZE, 1, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnFreetext1, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
        panelFreetext1Layout.setVerticalGroup(
            panelFreetext1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelFreetext1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(lblFreetext1)
                .addComponent(fldFreetext1, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(btnFreetext1, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        lblFreetext2.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblFreetext2, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.lblFreetext2.text")); // NOI18N

        fldFreetext2.setFont(THEMIS.fontTextfield);
        fldFreetext2.setText(org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.fldFreetext2.text")); // NOI18N
        fldFreetext2.setPreferredSize(new java.awt.Dimension(220, 30));

        btnFreetext2.setFont(THEMIS.fontButton);
        btnFreetext2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnFreetext2, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.btnCode.text")); // NOI18N
        btnFreetext2.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnFreetext2.setPreferredSize(new java.awt.Dimension(95, 30));
        btnFreetext2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnFreetext2ActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout panelFreetext2Layout = new javax.swing.GroupLayout(panelFreetext2);
        panelFreetext2.setLayout(panelFreetext2Layout);
        panelFreetext2Layout.setHorizontalGroup(
            panelFreetext2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelFreetext2Layout.createSequentialGroup()
                .addComponent(lblFreetext2, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(fldFreetext2, javax.swing.GroupLayout.PREFERRED_SIZE, 1, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnFreetext2, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
        panelFreetext2Layout.setVerticalGroup(
            panelFreetext2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelFreetext2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(lblFreetext2)
                .addComponent(fldFreetext2, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(btnFreetext2, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        lblFreetext3.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblFreetext3, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.lblFreetext3.text")); // NOI18N

        fldFreetext3.setFont(THEMIS.fontTextfield);
        fldFreetext3.setText(org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.fldFreetext3.text")); // NOI18N
        fldFreetext3.setPreferredSize(new java.awt.Dimension(220, 30));

        btnFreetext3.setFont(THEMIS.fontButton);
        btnFreetext3.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnFreetext3, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.btnCode.text")); // NOI18N
        btnFreetext3.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnFreetext3.setPreferredSize(new java.awt.Dimension(95, 30));
        btnFreetext3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnFreetext3ActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout panelFreetext3Layout = new javax.swing.GroupLayout(panelFreetext3);
        panelFreetext3.setLayout(panelFreetext3Layout);
        panelFreetext3Layout.setHorizontalGroup(
            panelFreetext3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelFreetext3Layout.createSequentialGroup()
                .addComponent(lblFreetext3, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(fldFreetext3, javax.swing.GroupLayout.PREFERRED_SIZE, 1, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnFreetext3, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
        panelFreetext3Layout.setVerticalGroup(
            panelFreetext3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelFreetext3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(lblFreetext3)
                .addComponent(fldFreetext3, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(btnFreetext3, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        lblText1.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblText1, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.lblText1.text")); // NOI18N

        fldCode.setFont(THEMIS.fontTextfield);
        fldCode.setText(org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.fldCode.text")); // NOI18N
        fldCode.setPreferredSize(new java.awt.Dimension(220, 30));

        btnCode.setFont(THEMIS.fontButton);
        btnCode.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCode, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.btnCode.text")); // NOI18N
        btnCode.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnCode.setPreferredSize(new java.awt.Dimension(95, 30));
        btnCode.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCodeActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout panelCodeLayout = new javax.swing.GroupLayout(panelCode);
        panelCode.setLayout(panelCodeLayout);
        panelCodeLayout.setHorizontalGroup(
            panelCodeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelCodeLayout.createSequentialGroup()
                .addComponent(lblText1, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(fldCode, javax.swing.GroupLayout.PREFERRED_SIZE, 1, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnCode, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
        panelCodeLayout.setVerticalGroup(
            panelCodeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelCodeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(lblText1)
                .addComponent(fldCode, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(btnCode, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        jLabel10.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel10, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.jLabel10.text")); // NOI18N

        btnRemoveInfo.setFont(THEMIS.fontButton);
        btnRemoveInfo.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_remove24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnRemoveInfo, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.btnRemoveInfo.text")); // NOI18N
        btnRemoveInfo.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnRemoveInfo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRemoveInfoActionPerformed(evt);
            }
        });

        infoComboAdd.setFont(THEMIS.fontList);

        jButton4.setFont(THEMIS.fontButton);
        jButton4.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/add2_24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(jButton4, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.jButton4.text")); // NOI18N
        jButton4.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        jButton4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton4ActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout panelDocumentsLayout = new javax.swing.GroupLayout(panelDocuments);
        panelDocuments.setLayout(panelDocumentsLayout);
        panelDocumentsLayout.setHorizontalGroup(
            panelDocumentsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, panelDocumentsLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(jLabel10, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(infoComboAdd, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButton4, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnRemoveInfo, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
        panelDocumentsLayout.setVerticalGroup(
            panelDocumentsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelDocumentsLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(panelDocumentsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jButton4, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGroup(panelDocumentsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabel10)
                        .addComponent(infoComboAdd, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(btnRemoveInfo, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)))
        );

        // jPanel2 stacks the field panels in this order: code, the three free texts, quantity,
        // responsible, category, priority, topic, status, due date, documents, repeat. The
        // container gap of 171 at the bottom can grow.
        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(panelPriority, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelTopic, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelStatus, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelDuedate, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelKategorie, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelKontakt, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelQuantity, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelRepeat, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelFreetext1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelFreetext2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelFreetext3, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelCode, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelDocuments, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(panelCode, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelFreetext1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelFreetext2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelFreetext3, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelQuantity, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(panelKontakt, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(panelKategorie, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelPriority, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelTopic, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelStatus, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelDuedate, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelDocuments, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelRepeat, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(171, Short.MAX_VALUE))
        );

        // jPanel2 sits in column 1 next to jPanel1, and both fill their cells in both directions.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jPanel2, gridBagConstraints);

        // The close button calls closeDialog, which stores the window geometry before disposing
        // the window.
        jButton1.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(jButton1, org.openide.util.NbBundle.getMessage(MultiObservationPanel.class, "MultiObservationPanel.jButton1.text")); // NOI18N
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.ipadx = 20;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        // gridwidth 0 with gridx 0 puts the close button on its own last row, centred by default,
        // with 20 and 5 pixels of internal padding.
        add(jButton1, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Every apply handler follows the same pattern: confirm, run an AttributeUpdater in a modal
     * NetBeans progress dialog that returns after the runnable ends, then call observationSaved.
     * Declining the confirmation changes nothing.
     */
    private void btnChangeDescriptionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnChangeDescriptionActionPerformed
        if (Dialogs.getInstance().showConfirmDialog(ids.size() + " " + bundle.getString("MultiObservationPanel.obsReceiveNotif.text") + " " + MessageFormat.format(attDescription.getLabel() + " {0}", fldDescription.getText()))) {
            // setAppend returns the updater itself, so the flag can be chained onto the
            // constructor. When set, run writes the old value, a newline and the new text.
            ProgressUtils.showProgressDialogAndRun(new AttributeUpdater(attDescription.getCmsCode(), fldDescription.getText()).setAppend(chkDescriptionAdd.isSelected()), bundle.getString("MultiObservationPanel.refresh.text"), true);
            observationSaved();
        }
    }//GEN-LAST:event_btnChangeDescriptionActionPerformed

    private void btnChangeCategoryActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnChangeCategoryActionPerformed
        // Category change. The selected item's string form goes into the confirmation text after
        // "<br>".
        if (Dialogs.getInstance().showConfirmDialog(ids.size() + " " + bundle.getString("MultiObservationPanel.obsReceiveNotif.text") + " " + MessageFormat.format(attList2.getLabel() + "<br>{0}", fldList2.getSelectedItem()))) {
            // Index 0 is the "-" entry and is treated as clearing the value, so -1 is written
            // instead of a keytable id.
            if (fldList2.getSelectedIndex() > 0) { // NO None!
                // A real entry is a KeytableRecord, and its public id field is the value written
                // into the key attribute.
                ProgressUtils.showProgressDialogAndRun(new AttributeUpdater(attList2.getCmsCode(), ((KeytableRecord) fldList2.getSelectedItem()).id), bundle.getString("MultiObservationPanel.refresh.text"), true);
            } else {
                // The literal -1 is an int, so Java widens it to long and picks the (String, long)
                // constructor, not the boolean one.
                ProgressUtils.showProgressDialogAndRun(new AttributeUpdater(attList2.getCmsCode(), -1), bundle.getString("MultiObservationPanel.refresh.text"), true);
            }
            observationSaved();
        }
    }//GEN-LAST:event_btnChangeCategoryActionPerformed

    private void btnChangeKontaktActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnChangeKontaktActionPerformed
        // Responsible contact. The selection is a CmsElementSummary from loadElements, and its id
        // is set as the relation.
        if (Dialogs.getInstance().showConfirmDialog(ids.size() + " " + bundle.getString("MultiObservationPanel.obsReceiveNotif.text") + " " + MessageFormat.format(attResponsible.getLabel() + "<br>{0}", comboContact.getSelectedItem()))) {
            if (comboContact.getSelectedIndex() > 0) { // NO None!
                // getId of the chosen company element becomes valueLong, which run passes to the
                // "responsible" relation's set method.
                ProgressUtils.showProgressDialogAndRun(new AttributeUpdater(attResponsible.getCmsCode(), ((CmsElementSummary) comboContact.getSelectedItem()).getId()), bundle.getString("MultiObservationPanel.refresh.text"), true);
            } else {
                ProgressUtils.showProgressDialogAndRun(new AttributeUpdater(attResponsible.getCmsCode(), -1), bundle.getString("MultiObservationPanel.refresh.text"), true);
            }
            observationSaved();
        }
    }//GEN-LAST:event_btnChangeKontaktActionPerformed

    private void btnChangePrioritaetActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnChangePrioritaetActionPerformed
        // Priority change. Here the selected item is converted with toString() before formatting,
        // while the category and topic handlers pass the item object.
        if (Dialogs.getInstance().showConfirmDialog(ids.size() + " " + bundle.getString("MultiObservationPanel.obsReceiveNotif.text") + " " + MessageFormat.format(attList3.getLabel() + "<br>{0}", fldList3.getSelectedItem().toString()))) {
            if (fldList3.getSelectedIndex() > 0) { // NO None!
                ProgressUtils.showProgressDialogAndRun(new AttributeUpdater(attList3.getCmsCode(), ((KeytableRecord) fldList3.getSelectedItem()).id), bundle.getString("MultiObservationPanel.refresh.text"), true);
            } else {
                ProgressUtils.showProgressDialogAndRun(new AttributeUpdater(attList3.getCmsCode(), -1), bundle.getString("MultiObservationPanel.refresh.text"), true);
            }
            observationSaved();
        }
    }//GEN-LAST:event_btnChangePrioritaetActionPerformed

    private void btnChangeThemaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnChangeThemaActionPerformed
        // Topic change. The label is concatenated outside the pattern, and the updateTopic bundle
        // pattern receives the selected item as {0}.
        if (Dialogs.getInstance().showConfirmDialog(ids.size() + " " + bundle.getString("MultiObservationPanel.obsReceiveNotif.text") + " " + attList1.getLabel() + MessageFormat.format(bundle.getString("MultiObservationPanel.updateTopic.text"), fldList1.getSelectedItem()))) {
            if (fldList1.getSelectedIndex() > 0) { // NO None!
                ProgressUtils.showProgressDialogAndRun(new AttributeUpdater(attList1.getCmsCode(), ((KeytableRecord) fldList1.getSelectedItem()).id), bundle.getString("MultiObservationPanel.refresh.text"), true);
            } else {
                ProgressUtils.showProgressDialogAndRun(new AttributeUpdater(attList1.getCmsCode(), -1), bundle.getString("MultiObservationPanel.refresh.text"), true);
            }
            observationSaved();
        }
    }//GEN-LAST:event_btnChangeThemaActionPerformed

    private void btnChangeStatusActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnChangeStatusActionPerformed
        // The confirmation shows the done or undone bundle text, chosen from the same radio state
        // that is written.
        if (Dialogs.getInstance().showConfirmDialog(ids.size() + " " + bundle.getString("MultiObservationPanel.obsReceiveNotif.text") + " " + MessageFormat.format(attDone.getLabel() + "<br>{0}", fldStatusDone.isSelected() ? bundle.getString("MultiObservationPanel.done.text") : bundle.getString("MultiObservationPanel.undone.text")))) {
            // A boolean argument selects the (String, boolean) constructor, and run passes
            // valueBoolean to setDone.
            ProgressUtils.showProgressDialogAndRun(new AttributeUpdater(attDone.getCmsCode(), fldStatusDone.isSelected()), bundle.getString("MultiObservationPanel.refresh.text"), true);
            observationSaved();
        }
    }//GEN-LAST:event_btnChangeStatusActionPerformed

    private void btnChangeDateActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnChangeDateActionPerformed
        String date;
        // With no date chosen, a fixed text is shown in the confirmation and the updater receives
        // a null date.
        if (fldDueDate.getDate() == null) {
            date = "Termin wird entfernt";
        } else {
            // The date is formatted with the project's time zone using the Util.DATE_READ pattern,
            // for display only.
            date = Util.formatDate(fldDueDate.getDate(), Util.DATE_READ, project.getTimeZone());
        }
        if (Dialogs.getInstance().showConfirmDialog(ids.size() + " " + bundle.getString("MultiObservationPanel.obsReceiveNotif.text") + " " + attDuedate.getLabel() + "\n'" + date + "'")) {
            // getDate() has the static type Date, so the (String, Date) constructor is chosen even
            // when it returns null.
            ProgressUtils.showProgressDialogAndRun(new AttributeUpdater(attDuedate.getCmsCode(), fldDueDate.getDate()), bundle.getString("MultiObservationPanel.refresh.text"), true);
            observationSaved();
        }
    }//GEN-LAST:event_btnChangeDateActionPerformed

    /**
     * Adds the chosen info document to every observation. With the "-" entry selected, the
     * confirmation still appears, but nothing runs and observationSaved is not called.
     */
    private void jButton4ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton4ActionPerformed
        if (Dialogs.getInstance().showConfirmDialog(ids.size() + " " + MessageFormat.format(bundle.getString("MultiObservationPanel.updateInfos.text"), infoComboAdd.getSelectedItem()))) {
            if (infoComboAdd.getSelectedIndex() > 0) { // NO None!
                // The literal "info" is used here, not an attribute code from the settings. The
                // third argument true makes run add the id to the "infos" relation.
                ProgressUtils.showProgressDialogAndRun(new AttributeUpdater("info", ((CmsElementSummary) infoComboAdd.getSelectedItem()).getId(), true), bundle.getString("MultiObservationPanel.info.text"), true);
                observationSaved();
            }
        }
    }//GEN-LAST:event_jButton4ActionPerformed

    /**
     * Removes the chosen info document. The bundle pattern receives the selected item as {0} and
     * the observation count as {1}.
     */
    private void btnRemoveInfoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRemoveInfoActionPerformed
        if (Dialogs.getInstance().showConfirmDialog(MessageFormat.format(bundle.getString("MultiObservationPanel.updateInfosRemove.text"), infoComboAdd.getSelectedItem(), ids.size()))) {
            if (infoComboAdd.getSelectedIndex() > 0) { // NO None!
                // false makes run delete the id from each observation's "infos" relation instead
                // of adding it.
                ProgressUtils.showProgressDialogAndRun(new AttributeUpdater("info", ((CmsElementSummary) infoComboAdd.getSelectedItem()).getId(), false), bundle.getString("MultiObservationPanel.removeInfo.text"), true);
                observationSaved();
            }
        }
    }//GEN-LAST:event_btnRemoveInfoActionPerformed

    /**
     * Empty action handler wired to fldMeasureTemplate.
     */
    private void fldMeasureTemplateActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_fldMeasureTemplateActionPerformed
    }//GEN-LAST:event_fldMeasureTemplateActionPerformed

    /**
     * Applies the measure text of a measure template. The guard rejects the "none" entry at index
     * 0 and an empty list (index -1) before the confirmation is shown.
     */
    private void btnMeasureTemplateActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnMeasureTemplateActionPerformed
        if (fldMeasureTemplate.getSelectedIndex() <= 0) {
            Dialogs.getInstance().showInfoDialog(bundle.getString("MultiObservationPanel.chooseMeasureTempl.text"));
            return;
        }
        // ids.size() is passed as an int here, so MessageFormat formats it as a number by locale.
        if (Dialogs.getInstance().showConfirmDialog(MessageFormat.format(bundle.getString("MultiObservationPanel.applyMeasureOnObs"), ids.size(), fldMeasureTemplate.getSelectedItem()))) {
            if (fldMeasureTemplate.getSelectedIndex() > 0) {
                // "observationmeasure" makes run load the template once per observation and copy
                // its "measure" value.
                ProgressUtils.showProgressDialogAndRun(new AttributeUpdater("observationmeasure", ((CmsBasicElement) fldMeasureTemplate.getSelectedItem()).getId()), bundle.getString("MultiObservationPanel.applyMeasureTemplate.text"), true);
            }
            observationSaved();
        }
    }//GEN-LAST:event_btnMeasureTemplateActionPerformed

    /**
     * Writes the field text into the attribute behind attText1 (panelCode), without an append
     * option.
     */
    private void btnCodeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCodeActionPerformed
        if (Dialogs.getInstance().showConfirmDialog(ids.size() + " " + bundle.getString("MultiObservationPanel.obsReceiveNotif.text") + " " + attText1.getLabel() + "\n'" + fldCode.getText() + "'")) {
            // The attribute's own label doubles as the progress dialog title.
            ProgressUtils.showProgressDialogAndRun(new AttributeUpdater(attText1.getCmsCode(), fldCode.getText()), attText1.getLabel(), true);
            observationSaved();
        }
    }//GEN-LAST:event_btnCodeActionPerformed

    /**
     * The literal name "title" is used. run handles it as a string attribute, and append is false
     * because setAppend is not called.
     */
    private void btnTitelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnTitelActionPerformed
        if (Dialogs.getInstance().showConfirmDialog(ids.size() + " " + bundle.getString("MultiObservationPanel.obsReceiveNotif.text") + " " + MessageFormat.format(bundle.getString("MultiObservationPanel.updateTitle.text"), fldTitle.getText()))) {
            ProgressUtils.showProgressDialogAndRun(new AttributeUpdater("title", fldTitle.getText()), bundle.getString("MultiObservationPanel.title.text"), true);
            observationSaved();
        }
    }//GEN-LAST:event_btnTitelActionPerformed

    /**
     * Quantity update. run writes the text as is and ignores the append flag for this attribute.
     */
    private void btnQuantityActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnQuantityActionPerformed
        if (Dialogs.getInstance().showConfirmDialog(ids.size() + " " + bundle.getString("MultiObservationPanel.obsReceiveNotif.text") + " " + MessageFormat.format(attQuantity.getLabel() + "<br>{0}", fldQuantity.getText()))) {
            ProgressUtils.showProgressDialogAndRun(new AttributeUpdater(attQuantity.getCmsCode(), fldQuantity.getText()), bundle.getString("MultiObservationPanel.update.obsQuantity"), true);
            observationSaved();
        }
    }//GEN-LAST:event_btnQuantityActionPerformed

    /**
     * Measure text, written or appended depending on chkMeasureAppend.
     */
    private void btnChangeMeasureActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnChangeMeasureActionPerformed
        if (Dialogs.getInstance().showConfirmDialog(ids.size() + " " + bundle.getString("MultiObservationPanel.obsReceiveNotif.text") + " " + MessageFormat.format(attMeasure.getLabel() + "<br>{0}", fldMeasure.getText()))) {
            ProgressUtils.showProgressDialogAndRun(new AttributeUpdater(attMeasure.getCmsCode(), fldMeasure.getText()).setAppend(chkMeasureAppend.isSelected()), bundle.getString("MultiObservationPanel.update.obsMeasure"), true);
            observationSaved();
        }
    }//GEN-LAST:event_btnChangeMeasureActionPerformed

    /**
     * Sets the repeat unit and repeat count directly on each observation without going through
     * AttributeUpdater. Any exception, including a failed cast when the combo still holds the "-"
     * string, is printed and the action ends.
     */
    private void btnRepeatActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRepeatActionPerformed

        try {
            // The id of the selected KeytableRecord. The placeholder entry's id is treated as "no
            // unit" by the checks below when it is negative.
            final long repeatUnit = ((KeytableRecord) comboRepeat.getSelectedItem()).id;
            // Parses the count with -1 as the fallback value passed to Util.parseInt.
            final int repeatCount = Util.parseInt(fldRepeat.getText(), -1);

            // Stops only when both the count and the unit are missing. Example: count "3" with no
            // unit passes, and only repeatcount is written.
            if (repeatCount < 0 && repeatUnit < 0) {
                // if no number and no unit is selected
                Dialogs.getInstance().showInfoDialog(bundle.getString("LocationObservationDialog.integerAndNumberSelectedNotif.text"));
                return;
            }

            // The pattern gets the count as text ({0}), the selected unit ({1}) and the number of
            // observations ({2}).
            if (Dialogs.getInstance().showConfirmDialog(MessageFormat.format(bundle.getString("MultiObservationPanel.applyResubmissiononObs.text"), Integer.toString(repeatCount), comboRepeat.getSelectedItem(), ids.size()))) {

                final String progressTitle = bundle.getString("MultiObservationPanel.resubmission.text");

                // A ProgressRunnable is used directly, so the loop can write two attributes per
                // observation in a single save.
                BaseProgressUtils.showProgressDialogAndRun(
                        new ProgressRunnable<String>() {
                            @Override
                            public String run(ProgressHandle ph) {
                                // Work units equal the number of ids, and the counter is reported
                                // before each element is processed.
                                ph.switchToDeterminate(ids.size());
                                int counter = 0;

                                for (long id : ids) {
                                    ph.progress(counter);

                                    // Each id is loaded and cast to CmsObservation, so every id in
                                    // the list must belong to an observation.
                                    CmsObservation obs = (CmsObservation) project.loadElement(id, project.getUser());
                                    // The unit is written only for a non-negative id, and the
                                    // count only when it is above zero. Example: unit id 7 with
                                    // count 3 writes both values; count 0 leaves repeatcount as it
                                    // was.
                                    if (repeatUnit >= 0) {
                                        obs.getKeyAttribute("repeat").setValue(repeatUnit);
                                    }
                                    if (repeatCount > 0) {
                                        obs.getIntegerAttribute("repeatcount").setValue(repeatCount);
                                    }
                                    // Saved once per observation, after both attributes have been
                                    // set.
                                    obs.save();

                                    counter++;
                                }
                                ph.finish();
                                return null;
                            }
                        },
                        progressTitle,
                        true
                );

                // Runs after the progress dialog returns, so the refresh sees the saved
                // observations.
                observationSaved();

            }
        } catch (Exception e) {
            // Observations already saved before the exception stay changed. No dialog reports the
            // error.
            e.printStackTrace();
        }

    }//GEN-LAST:event_btnRepeatActionPerformed

    /**
     * Applies an observation template to every observation. The guard rejects the "none" entry and
     * an empty list before the confirmation is shown.
     */
    private void btnObsTemplateActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnObsTemplateActionPerformed
        if (comboObservation.getSelectedIndex() <= 0) {
            Dialogs.getInstance().showInfoDialog(bundle.getString("MultiObservationPanel.chooseObsTemplateFirst.text"));
            return;
        }
        if (Dialogs.getInstance().showConfirmDialog(MessageFormat.format(bundle.getString("MultiObservationPanel.applyingObsTemplate"), ids.size(), comboObservation.getSelectedItem()))) {
            if (comboObservation.getSelectedIndex() > 0) {
                // The template id goes into valueLong, and run loads the template and calls
                // applyTo for each observation.
                ProgressUtils.showProgressDialogAndRun(new AttributeUpdater("observationtemplate", ((CmsBasicElement) comboObservation.getSelectedItem()).getId()), bundle.getString("MultiObservationPanel.obsTemplate.text"), true);
            }
            observationSaved();
        }
    }//GEN-LAST:event_btnObsTemplateActionPerformed

    /**
     * Reloads the location templates for the selected group. A null selection, seen while the
     * group model is empty or being refilled, loads all location templates without a filter.
     */
    private void fldGroupItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_fldGroupItemStateChanged
        CmsBasicElement ele = (CmsBasicElement) fldGroup.getSelectedItem();
        // Example: group id 12 gives relation "locationgroup" with parentId 12. The "none" entry
        // would give parentId -1, meaning templates with no group.
        long id = ele == null ? -1 : ele.getId();
        String relationattribute = ele == null ? null : "locationgroup";
        loadTemplates("locationtemplate", comboLocation, relationattribute, id);
    }//GEN-LAST:event_fldGroupItemStateChanged

    /**
     * Reloads the observation templates related to the selected location template. The "none"
     * entry (id -1) lists templates with no location relation.
     */
    private void comboLocationItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_comboLocationItemStateChanged
        CmsBasicElement ele = (CmsBasicElement) comboLocation.getSelectedItem();
        long id = ele == null ? -1 : ele.getId();
        String relationattribute = ele == null ? null : "location";
        loadTemplates("observationtemplate", comboObservation, relationattribute, id);
    }//GEN-LAST:event_comboLocationItemStateChanged

    /**
     * Reloads the measure templates related to the selected observation template. Any reload here
     * replaces the measure list and its selection.
     */
    private void comboObservationItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_comboObservationItemStateChanged
        CmsBasicElement ele = (CmsBasicElement) comboObservation.getSelectedItem();
        long id = ele == null ? -1 : ele.getId();
        String relationattribute = ele == null ? null : "observationtemplate";
        loadTemplates("measuretemplate", fldMeasureTemplate, relationattribute, id);
    }//GEN-LAST:event_comboObservationItemStateChanged

    /**
     * Recomputes due dates from each observation's own repeat unit and count. No value from the
     * panel is passed, only the name "repeatObs".
     */
    private void btnRepeatObsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRepeatObsActionPerformed
        if (Dialogs.getInstance().showConfirmDialog(bundle.getString("MultiObservationPanel.applyResubmissionBasedOnObs"))) {
            ProgressUtils.showProgressDialogAndRun(new AttributeUpdater("repeatObs"), bundle.getString("MultiObservationPanel.resubmission.text"), true);
            observationSaved();
        }
    }//GEN-LAST:event_btnRepeatObsActionPerformed

    /**
     * Writes fldFreetext1 into the attribute behind attText2. The three free-text handlers differ
     * only in field and descriptor.
     */
    private void btnFreetext1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnFreetext1ActionPerformed
        if (Dialogs.getInstance().showConfirmDialog(ids.size() + " " + bundle.getString("MultiObservationPanel.obsReceiveNotif.text") + " " + attText2.getLabel() + "\n'" + fldFreetext1.getText() + "'")) {
            ProgressUtils.showProgressDialogAndRun(new AttributeUpdater(attText2.getCmsCode(), fldFreetext1.getText()), attText2.getLabel(), true);
            observationSaved();
        }
    }//GEN-LAST:event_btnFreetext1ActionPerformed

    /**
     * Writes fldFreetext2 into the attribute behind attText3.
     */
    private void btnFreetext2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnFreetext2ActionPerformed
        if (Dialogs.getInstance().showConfirmDialog(ids.size() + " " + bundle.getString("MultiObservationPanel.obsReceiveNotif.text") + " " + attText3.getLabel() + "\n'" + fldFreetext2.getText() + "'")) {
            ProgressUtils.showProgressDialogAndRun(new AttributeUpdater(attText3.getCmsCode(), fldFreetext2.getText()), attText3.getLabel(), true);
            observationSaved();
        }
    }//GEN-LAST:event_btnFreetext2ActionPerformed

    /**
     * Writes fldFreetext3 into the attribute behind attText4.
     */
    private void btnFreetext3ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnFreetext3ActionPerformed
        if (Dialogs.getInstance().showConfirmDialog(ids.size() + " " + bundle.getString("MultiObservationPanel.obsReceiveNotif.text") + " " + attText4.getLabel() + "\n'" + fldFreetext3.getText() + "'")) {
            ProgressUtils.showProgressDialogAndRun(new AttributeUpdater(attText4.getCmsCode(), fldFreetext3.getText()), attText4.getLabel(), true);
            observationSaved();
        }
    }//GEN-LAST:event_btnFreetext3ActionPerformed

    /**
     * First long text, replaced or appended depending on chkLangtext1Append.
     */
    private void btnChangeLangtext1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnChangeLangtext1ActionPerformed
        if (Dialogs.getInstance().showConfirmDialog(ids.size() + " " + bundle.getString("MultiObservationPanel.obsReceiveNotif.text") + " " + MessageFormat.format(attLangtext1.getLabel() + "<br>{0}", fldLangtext1.getText()))) {
            ProgressUtils.showProgressDialogAndRun(new AttributeUpdater(attLangtext1.getCmsCode(), fldLangtext1.getText()).setAppend(chkLangtext1Append.isSelected()), bundle.getString("MultiObservationPanel.refresh.text"), true);
            observationSaved();
        }
    }//GEN-LAST:event_btnChangeLangtext1ActionPerformed

    /**
     * Second long text, replaced or appended depending on chkLangtext2Append.
     */
    private void btnChangeLangtext2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnChangeLangtext2ActionPerformed
        if (Dialogs.getInstance().showConfirmDialog(ids.size() + " " + bundle.getString("MultiObservationPanel.obsReceiveNotif.text") + " " + MessageFormat.format(attLangtext2.getLabel() + "<br>{0}", fldLangtext2.getText()))) {
            ProgressUtils.showProgressDialogAndRun(new AttributeUpdater(attLangtext2.getCmsCode(), fldLangtext2.getText()).setAppend(chkLangtext2Append.isSelected()), bundle.getString("MultiObservationPanel.refresh.text"), true);
            observationSaved();
        }
    }//GEN-LAST:event_btnChangeLangtext2ActionPerformed

    /**
     * Closes the window that contains the button and stores its geometry, as closing the window
     * itself does.
     */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        closeDialog(evt);
    }//GEN-LAST:event_jButton1ActionPerformed

    /**
     * Inner class, so it reads the panel's ids, project and bundle. Each instance carries one
     * attribute name and one value, and run applies that pair to every id.
     */
    class AttributeUpdater implements ProgressRunnable<String> {

        /**
         * Attribute name compared in run. It is either a settings code or one of the literals
         * "title", "info", "repeatObs", "observationtemplate" and "observationmeasure".
         */
        String att;
        /**
         * Only the constructor used fills its value; the other value fields keep their Java
         * defaults (null, 0, false).
         */
        String valueString;
        long valueLong;
        Date valueDate;
        boolean valueBoolean;
        /**
         * Used only by the "info" branch: true adds the id to "infos", false deletes it. It
         * defaults to true, so the two-argument long constructor adds.
         */
        boolean addInfo = true;
        /**
         * Read by the string branches except quantity; false by default, so the value is replaced
         * unless setAppend(true) is called.
         */
        boolean append = false;

        /**
         * String value for text attributes such as description, title, code, free text, long text,
         * quantity and measure.
         */
        public AttributeUpdater(String att, String val) {
            this.att = att;
            valueString = val;
        }

        /**
         * No value; used for "repeatObs", which reads its inputs from each observation.
         */
        public AttributeUpdater(String att) {
            this.att = att;
        }

        /**
         * Id value for key and relation attributes and for template ids. -1 means no selection.
         */
        public AttributeUpdater(String att, long id) {
            this.att = att;
            valueLong = id;
        }

        /**
         * Boolean value; used for the done status.
         */
        public AttributeUpdater(String att, boolean set) {
            this.att = att;
            valueBoolean = set;
        }

        /**
         * Date value for the due date. null is passed on to setDate unchanged.
         */
        public AttributeUpdater(String att, Date dt) {
            this.att = att;
            valueDate = dt;
        }

        /**
         * Delegates to the (String, long) constructor, then overrides addInfo; used for adding and
         * removing info relations.
         */
        public AttributeUpdater(String att, long id, boolean addInfo) {
            this(att, id);
            this.addInfo = addInfo;
        }

        /**
         * Returns this so the flag can be set while passing the updater to the progress dialog.
         */
        public AttributeUpdater setAppend(boolean flg) {
            this.append = flg;
            return this;
        }

        /**
         * Called by the progress utilities with a handle. For each id it loads the element,
         * reports progress with its title, changes the attribute chosen by att, and saves. An
         * empty id list only switches the handle and returns "".
         */
        public String run(ProgressHandle ph) {
            int count = 0;
            int countRepeat = 0;
            // One work unit per observation, so the bar fills as elements are processed.
            ph.switchToDeterminate(ids.size());

            for (long id : ids) {
                // Loaded with the current user on every iteration, and saved at the end of that
                // same iteration.
                CmsElement ele = project.loadElement(id, project.getUser());
                // The post-increment reports 0 for the first element, 1 for the second, and so on,
                // next to the element's title.
                ph.progress(ele.getTitle(), count++);
                // Built for every attribute type, but used only by the text branches when append
                // is set. Example: old value "A", new value "B" gives "A\nB".
                String valueStringAppend = ele.getAttributeValue(att) + "\n" + valueString;
                // Branches compare att with literal names. A settings code that matches none of
                // them still leads to a save with no change.
                if ("description".equals(att)) {
                    ele.setAttributeValue(att, append ? valueStringAppend : valueString);
                } else if ("title".equals(att)) {
                    ele.setAttributeValue(att, append ? valueStringAppend : valueString);
                } else if ("observationtype".equals(att)) {
                    // The key attribute receives the keytable id; -1 comes from the "-" entry.
                    ele.getKeyAttribute("observationtype").setValue(valueLong);
                } else if ("priority".equals(att)) {
                    ele.getKeyAttribute("priority").setValue(valueLong);
                } else if ("topic".equals(att)) {
                    ele.getKeyAttribute("topic").setValue(valueLong);
                } else if ("responsible".equals(att)) {
                    // set replaces the responsible relation with the given id.
                    ele.getRelationAttribute("responsible").set(valueLong);
                } else if ("done".equals(att)) {
                    ((CmsObservation) ele).setDone(valueBoolean);
                } else if ("duedate".equals(att)) {
                    // Writes the chosen date, which may be null, into the "duedate" date
                    // attribute.
                    ele.getDateAttribute("duedate").setDate(valueDate);
                } else if ("info".equals(att)) {
                    // -1 means no document was chosen, so the relation stays as it is; the element
                    // is still saved below.
                    if (valueLong >= 0) { // nothing to do for the value -1  only if a id was selected
                        if (addInfo) {
                            ele.getRelationAttribute("infos").add(valueLong);
                        } else {
                            ele.getRelationAttribute("infos").delete(valueLong);
                        }
                    }
                } else if ("code".equals(att)) {
                    // The code, free text and long text branches share the replace-or-append rule;
                    // free text and long text match by name prefix.
                    ele.setAttributeValue(att, append ? valueStringAppend : valueString);
                } else if (att.startsWith("freetext")) {
                    ele.setAttributeValue(att, append ? valueStringAppend : valueString);
                } else if (att.startsWith("langtext")) {
                    ele.setAttributeValue(att, append ? valueStringAppend : valueString);
                } else if ("quantity".equals(att)) {
                    // Quantity is always replaced, whatever the append flag says.
                    ele.setAttributeValue(att, valueString);
                } else if ("measure".equals(att)) {
                    ele.setAttributeValue(att, append ? valueStringAppend : valueString);
                } else if ("repeat".equals(att)) {
                    // Writes valueDate into the due date attribute.
                    ele.getDateAttribute("duedate").setDate(valueDate);
                } else if ("repeatObs".equals(att)) {
                    // Handle repeat based on observation attributes
                    int repeat = ele.getIntegerAttribute("repeatcount").getIntValue();
                    // The observation's own repeat unit id; -1 means no unit is set.
                    long repeatId = ele.getKeyAttribute("repeat").getId();
                    // A due date is computed only with a positive count and a set unit. Example:
                    // count 2 and unit id 5 call setDuedateFromRepeat(5, 2); count 0 counts the
                    // observation as skipped.
                    if (repeat > 0 && repeatId != -1) {
                        CmsObservation obs = (CmsObservation) ele;
                        obs.setDuedateFromRepeat(repeatId, repeat);
                        ele = obs;
                    } else {
                        // Counts observations left without a new due date; reported after the
                        // loop.
                        countRepeat++;
                    }

                } else if ("observationtemplate".equals(att)) {
                    // The template is loaded again for every observation, and applyTo writes its
                    // values into the observation before the save.
                    CmsObservationTemplate template = (CmsObservationTemplate) project.loadElement(valueLong, project.getUser());
                    template.applyTo((CmsObservation) ele);
                } else if ("observationmeasure".equals(att)) {
                    CmsMeasureTemplate template = (CmsMeasureTemplate) project.loadElement(valueLong, project.getUser());
                    // Copies the template's measure text over the observation's measure, ignoring
                    // the append flag.
                    ele.setAttributeValue("measure", template.getAttributeValue("measure"));
                }
                // Every element is saved, whichever branch ran.
                ele.save();
            }
            // When any observation was skipped by the repeat branch, one warning shows how many,
            // with the count placed between two bundle texts.
            if (countRepeat > 0) {
                Dialogs.getInstance().showWarningDialog(bundle.getString("MultiObservationPanel.resubmissionNotApplied1.text") + countRepeat + bundle.getString("MultiObservationPanel.resubmissionNotApplied1.text"));
            }
            // The progress utilities return this value to the handlers, which do not use it.
            return "";
        }
    }

    /**
     * Wraps the panel in a dialog built by THEMIS, with the title from the project's resource
     * texts, and restores the stored size and location with 960 by 600 as defaults. setVisible is
     * called last.
     */
    public void showDialog() {
        final JDialog dlg = THEMIS.createDialog(project.getResourceText("dialog." + DIALOG_CODE + ".title"), this, true, true);
        THEMIS.setAssistantMoveListener(dlg);
        THEMIS.applyWindowSizeAndLocation(DIALOG_CODE, dlg, DIALOG_WIDTH, DIALOG_HEIGHT);
        // Closing through the window frame stores the geometry before disposing the dialog, as
        // closeDialog does for the close button.
        dlg.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
                THEMIS.saveWindowSizeAndLocation(DIALOG_CODE, dlg);
                dlg.dispose();
            }
        });

        dlg.setVisible(true);
    }

    /**
     * Finds the window from the event source, so it works for any button inside the panel; the
     * source must be a JComponent.
     */
    private void closeDialog(java.awt.event.ActionEvent evt) {
        JComponent c = (JComponent) evt.getSource();
        Window w = SwingUtilities.getWindowAncestor(c);
        // Geometry is saved before dispose, under the same DIALOG_CODE key that showDialog
        // restores.
        THEMIS.saveWindowSizeAndLocation(DIALOG_CODE, w);
        w.dispose();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnChangeCategory;
    private javax.swing.JButton btnChangeDate;
    private javax.swing.JButton btnChangeDescription;
    private javax.swing.JButton btnChangeKontakt;
    private javax.swing.JButton btnChangeLangtext1;
    private javax.swing.JButton btnChangeLangtext2;
    private javax.swing.JButton btnChangeMeasure;
    private javax.swing.JButton btnChangePrioritaet;
    private javax.swing.JButton btnChangeStatus;
    private javax.swing.JButton btnChangeThema;
    private javax.swing.JButton btnCode;
    private javax.swing.JButton btnFreetext1;
    private javax.swing.JButton btnFreetext2;
    private javax.swing.JButton btnFreetext3;
    private javax.swing.JButton btnMeasureTemplate;
    private javax.swing.JButton btnObsTemplate;
    private javax.swing.JButton btnQuantity;
    private javax.swing.JButton btnRemoveInfo;
    private javax.swing.JButton btnRepeat;
    private javax.swing.JButton btnRepeatObs;
    private javax.swing.JButton btnTitel;
    /**
     * Makes the open and done radio buttons exclusive, so btnChangeStatus reads a single state
     * from fldStatusDone.
     */
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JCheckBox chkDescriptionAdd;
    private javax.swing.JCheckBox chkLangtext1Append;
    private javax.swing.JCheckBox chkLangtext2Append;
    private javax.swing.JCheckBox chkMeasureAppend;
    /**
     * Raw combo whose model loadElements replaces; index 0 holds the id -1 placeholder.
     */
    private javax.swing.JComboBox comboContact;
    private javax.swing.JComboBox comboLocation;
    private javax.swing.JComboBox comboObservation;
    private javax.swing.JComboBox comboRepeat;
    private javax.swing.JTextField fldCode;
    private javax.swing.JTextArea fldDescription;
    /**
     * SwingX date picker; getDate returns null when no date is set, which the due date handler
     * passes on to clear the date.
     */
    private org.jdesktop.swingx.JXDatePicker fldDueDate;
    private javax.swing.JTextField fldFreetext1;
    private javax.swing.JTextField fldFreetext2;
    private javax.swing.JTextField fldFreetext3;
    /**
     * Start of the template chain; its model is filled by loadLocationGroups and never cleared in
     * this class.
     */
    private javax.swing.JComboBox fldGroup;
    private javax.swing.JTextArea fldLangtext1;
    private javax.swing.JTextArea fldLangtext2;
    private javax.swing.JComboBox fldList1;
    private javax.swing.JComboBox fldList2;
    private javax.swing.JComboBox fldList3;
    private javax.swing.JTextArea fldMeasure;
    /**
     * End of the template chain; loadTemplates refills it whenever the observation template
     * selection changes.
     */
    private javax.swing.JComboBox fldMeasureTemplate;
    private javax.swing.JTextField fldQuantity;
    private javax.swing.JTextField fldRepeat;
    private javax.swing.JRadioButton fldStatusDone;
    private javax.swing.JRadioButton fldStatusOpen;
    private javax.swing.JTextField fldTitle;
    /**
     * Shared by the add and remove buttons, which both skip the "-" placeholder at index 0.
     */
    private javax.swing.JComboBox infoComboAdd;
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton4;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel13;
    private javax.swing.JLabel jLabel14;
    private javax.swing.JLabel jLabel18;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JLabel lblAmount;
    private javax.swing.JLabel lblDescription;
    private javax.swing.JLabel lblDone;
    private javax.swing.JLabel lblDuedate;
    private javax.swing.JLabel lblFreetext1;
    private javax.swing.JLabel lblFreetext2;
    private javax.swing.JLabel lblFreetext3;
    private javax.swing.JLabel lblGroup;
    private javax.swing.JLabel lblLangtext1;
    private javax.swing.JLabel lblLangtext2;
    private javax.swing.JLabel lblList1;
    private javax.swing.JLabel lblList2;
    private javax.swing.JLabel lblList3;
    private javax.swing.JLabel lblMeasure;
    private javax.swing.JLabel lblMeasureTemplate;
    private javax.swing.JLabel lblResponsible;
    private javax.swing.JLabel lblText1;
    private javax.swing.JLabel lblTitle;
    private javax.swing.JPanel panelCode;
    private javax.swing.JPanel panelDocuments;
    private javax.swing.JPanel panelDuedate;
    private javax.swing.JPanel panelFreetext1;
    private javax.swing.JPanel panelFreetext2;
    private javax.swing.JPanel panelFreetext3;
    private javax.swing.JPanel panelKategorie;
    private javax.swing.JPanel panelKontakt;
    private javax.swing.JPanel panelPriority;
    private javax.swing.JPanel panelQuantity;
    /**
     * Shown or hidden together with the due date attribute, as set in the constructor.
     */
    private javax.swing.JPanel panelRepeat;
    private javax.swing.JPanel panelStatus;
    private javax.swing.JPanel panelTopic;
    private javax.swing.JScrollPane scrollDescription;
    private javax.swing.JScrollPane scrollLangtext1;
    private javax.swing.JScrollPane scrollLangtext2;
    private javax.swing.JScrollPane scrollMeasure;
    // End of variables declaration//GEN-END:variables

}
