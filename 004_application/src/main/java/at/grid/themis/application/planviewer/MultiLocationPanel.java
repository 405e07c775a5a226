/*
 * Bulk-edits the locations selected in the project. A static entry point opens this panel in a
 * modal dialog when two or more ids are selected, and the single-location editor when exactly one
 * is. The constructor reads the configurable location attributes from settings, hides the rows the
 * user may not edit, and fills the combo boxes from project searches, key tables and a cascade of
 * template lists. Each row's confirm button asks for confirmation, then hands one attribute name
 * and value to the inner UpdateTextAttribute runnable, which loads, changes and saves every id in
 * turn behind a progress dialog. After each batch, locationSaved refreshes the current event, the
 * filter and the saved-action listeners.
 */
package at.grid.themis.application.planviewer;

import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.ontology.swing.CmsElementSwing;
import at.grid.themis.application.LocationObservationDialog;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.settings.ThemisSettings;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import org.jdesktop.swingx.JXDatePicker;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;
import at.grid.cms.content.KeytableRecord;
import at.grid.themis.application.api.Dialogs;
import org.netbeans.api.progress.ProgressUtils;
import at.grid.themis.ontology.element.CmsLocationTemplate;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsObservationTemplate;
import at.grid.util.Util;
import java.util.Date;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressRunnable;

/**
 * Panel for editing multiple locations at once
 */
public class MultiLocationPanel extends javax.swing.JPanel {
    /**
     * Same instance that initComponents installs in iconCombo; populateComboBox clears and refills
     * it, so once a project is open, index 0 holds the placeholder with id -1 and the icons found
     * follow, sorted by title.
     */
    DefaultComboBoxModel<CmsElementSummary> iconModel = new DefaultComboBoxModel();
    /**
     * Backs infoCombo, which serves both the add and the remove button on the documents row; both
     * handlers refuse index 0, the placeholder.
     */
    DefaultComboBoxModel<CmsElementSummary> infoModel = new DefaultComboBoxModel();
    DefaultComboBoxModel<CmsElementSummary> infoModelRemove = new DefaultComboBoxModel();
    /**
     * Backs planCombo; for plans the placeholder at index 0 carries the removePlanRef bundle text
     * instead of a dash, and choosing it makes jButton5 send id -1.
     */
    DefaultComboBoxModel<CmsElementSummary> planModel = new DefaultComboBoxModel();
    /**
     * Backs comboLocGroup; index 0 is the dash placeholder, which btnLocGroup turns into id -1.
     */
    DefaultComboBoxModel<CmsElementSummary> groupModel = new DefaultComboBoxModel();
    /**
     * Field initializers run before the constructor body, so app, project and settings are
     * resolved once per panel; they are never reassigned, so the panel keeps working on the
     * project that was current when it was built.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    ThemisSettings settings = app.getSettings();
    /**
     * Attribute descriptors filled by the constructor from the location settings. Each one drives
     * a row's visibility and label and, through getCmsCode, the attribute name that
     * UpdateTextAttribute.run dispatches on.
     */
    ThemisAttribute attGroup;
    ThemisAttribute attText1;
    ThemisAttribute attText2;
    ThemisAttribute attText3;
    ThemisAttribute attText4;
    ThemisAttribute attLangtext1;
    ThemisAttribute attLangtext2;
    ThemisAttribute attLangtext3;
    ThemisAttribute attLangtext4;
    ThemisAttribute attList1;
    ThemisAttribute attList2;
    ThemisAttribute attList3;
    ThemisAttribute attList4;
    ThemisAttribute attQuantity;
    ThemisAttribute attDescription;
    ThemisAttribute attIcon;
    ThemisAttribute attDimension;
    ThemisAttribute attDocuments;
    /**
     * attDate2 to attDate4 belong to the rows whose widgets are numbered 4 to 6 (panelDate4,
     * lblDate4, fldDate4, btnDate4 and so on), so from the second date on, widget numbers and
     * attribute numbers differ by two.
     */
    ThemisAttribute attDate1;
    ThemisAttribute attDate2;
    ThemisAttribute attDate3;
    ThemisAttribute attDate4;
    /**
     * Boolean attributes behind the four flag rows; the checkbox state, not its text, is what the
     * matching button sends.
     */
    ThemisAttribute attFlag1;
    ThemisAttribute attFlag2;
    ThemisAttribute attFlag3;
    ThemisAttribute attFlag4;
    /**
     * The ids of the locations being edited, holding the caller's list reference. Every batch in
     * run loops over this list, and its size is the count shown in the title and in the
     * confirmation messages.
     */
    ArrayList<Long> ids;
    /**
     * Set inside UpdateTextAttribute.run when a plan change has to skip a location that has
     * neither a plan nor a position. jButton5ActionPerformed reads it after the whole batch, shows
     * one info dialog and clears it.
     */
    private boolean mapRefNotAssigned = false;
    /**
     * The widget fields from here on are created and laid out by initComponents, so the
     * constructor must call it before touching any of them.
     */
    private JButton btnChangeDimension;
    private JButton btnCode;
    private JButton btnCode1;
    private JButton btnDate1;
    private JButton btnDate4;
    private JButton btnDate5;
    private JButton btnDate6;
    private JButton btnFlag1;
    private JButton btnFlag2;
    private JButton btnFlag3;
    private JButton btnFlag4;
    private JButton btnLangtext1;
    private JButton btnLangtext2;
    private JButton btnLangtext3;
    private JButton btnLangtext4;
    private JButton btnList;
    private JButton btnList2;
    private JButton btnList3;
    private JButton btnList4;
    private JButton btnLocGroup;
    private JButton btnQRcode;
    private JButton btnQuantity;
    private JButton btnRemoveInfo;
    private JButton btnTemplateAddObs;
    private JButton btnTemplateLocation;
    private JButton btnText3;
    private JButton btnText4;
    private JButton btnTitel;
    private JCheckBox chkFlag1;
    private JCheckBox chkFlag2;
    private JCheckBox chkFlag3;
    private JCheckBox chkFlag4;
    /**
     * When ticked, applying a location template uses applyLinkTo instead of applyTo on each
     * location.
     */
    private JCheckBox chkTemplateLink;
    private JComboBox comboList1;
    private JComboBox comboList2;
    private JComboBox comboList3;
    private JComboBox comboList4;
    private JComboBox comboLocGroup;
    /**
     * Template lists form a cascade: a selection in comboLocGroupTemplate reloads
     * comboLocTemplate, a selection there reloads comboObsTemplate, and a selection there reloads
     * comboMeasureTemplate.
     */
    private JComboBox comboLocGroupTemplate;
    private JComboBox comboLocTemplate;
    private JComboBox comboMeasureTemplate;
    private JComboBox comboObsTemplate;
    /**
     * fldArea, fldWidth, fldHeight and fldDiameter are sent together by btnChangeDimension; an
     * empty field leaves that dimension of each location unchanged.
     */
    private JTextField fldArea;
    private JTextField fldCode1;
    private JTextField fldCode2;
    private JXDatePicker fldDate1;
    private JXDatePicker fldDate4;
    private JXDatePicker fldDate5;
    private JXDatePicker fldDate6;
    private JTextArea fldDescription;
    private JTextField fldDiameter;
    private JTextField fldHeight;
    private JTextField fldLangtext1;
    private JTextField fldLangtext2;
    private JTextField fldLangtext3;
    private JTextField fldLangtext4;
    /**
     * Text that btnQRcode writes to every selected location under the attribute name barcode.
     */
    private JTextField fldQRcode;
    private JTextField fldQuantity;
    private JTextField fldText3;
    private JTextField fldText4;
    private JTextField fldTitle;
    private JTextField fldWidth;
    private JComboBox iconCombo;
    private JComboBox infoCombo;
    private JButton jButton2;
    private JButton jButton3;
    private JButton jButton4;
    private JButton jButton5;
    private JLabel jLabel10;
    private JLabel jLabel11;
    private JLabel jLabel13;
    private JLabel jLabel14;
    private JLabel jLabel15;
    private JLabel jLabel16;
    private JLabel jLabel2;
    private JLabel jLabel23;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JPanel jPanel6;
    private JPanel jPanel7;
    private JScrollPane jScrollPane1;
    private JSeparator jSeparator1;
    private JSeparator jSeparator2;
    private JLabel lblDate1;
    private JLabel lblDate4;
    private JLabel lblDate5;
    private JLabel lblDate6;
    private JLabel lblFlag1;
    private JLabel lblFlag2;
    private JLabel lblFlag3;
    private JLabel lblFlag4;
    private JLabel lblLangtext1;
    private JLabel lblLangtext2;
    private JLabel lblLangtext3;
    private JLabel lblLangtext4;
    private JLabel lblLocCode1;
    private JLabel lblLocCode2;
    private JLabel lblLocCode3;
    private JLabel lblLocCode4;
    private JLabel lblLocCode5;
    private JLabel lblLocCode6;
    private JLabel lblLocList1;
    private JLabel lblLocList2;
    private JLabel lblLocList3;
    private JLabel lblLocList4;
    private JLabel lblText3;
    private JLabel lblText4;
    private JLabel lblTitle;
    private JPanel panelCode1;
    private JPanel panelCode2;
    private JPanel panelDate1;
    private JPanel panelDate4;
    private JPanel panelDate5;
    private JPanel panelDate6;
    private JPanel panelDescription;
    private JPanel panelDimension;
    private JPanel panelDocuments;
    private JPanel panelFlag1;
    private JPanel panelFlag2;
    private JPanel panelFlag3;
    private JPanel panelFlag4;
    private JPanel panelGroup;
    private JPanel panelIcon;
    private JPanel panelLangtext1;
    private JPanel panelLangtext2;
    private JPanel panelLangtext3;
    private JPanel panelLangtext4;
    private JPanel panelList1;
    private JPanel panelList2;
    private JPanel panelList3;
    private JPanel panelList4;
    private JPanel panelPlan;
    private JPanel panelQuantity;
    private JPanel panelTemplate;
    private JPanel panelText3;
    private JPanel panelText4;
    private JPanel panelTitle;
    private JComboBox planCombo;
    
    /**
     * Open the location editor for all selected locations
     */
    public static void editSelectedLocations() {
        // Looks up the application and project freshly here because the method is static and has
        // no panel fields to use.
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject proj = app.getProject();
        // Both license checks return before the selection is read, so a viewer who is denied the
        // action, or a user with a NONE license, never sees either editor.
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
            return;
        }
        // Worked case: with ids [12, 40, 41] the multi panel opens and counts 3 locations; with
        // [12] location 12 is loaded and edited alone; with an empty selection neither branch runs
        // and nothing opens.
        ArrayList<Long> ids = proj.getSelectionManager().getSelectedLocationIds();
        if (ids.size() > 1) {
            MultiLocationPanel p = new MultiLocationPanel(ids);
            // The single-entry options array replaces the YES/NO buttons with one close button.
            // Changes are written only by the row buttons, so this button ends the session and
            // applies nothing itself.
            String[] btnObsPanel = new String[]{ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("LocationListTopComponent.closeEditing.text")};
            final JOptionPane panel = new JOptionPane(p, JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION, null, btnObsPanel, btnObsPanel[0]);
            try {
                // createDialog returns a modal dialog parented to the main window, so
                // setVisible(true) blocks here until the user closes it.
                final JDialog dialog = panel.createDialog(THEMIS.getMainWindow(), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("LocationListTopComponent.editLocations.text"));
                dialog.setResizable(true);
                THEMIS.setDialogIcon(dialog);
                dialog.setVisible(true);
            } catch (Exception e) {

            }
        } else if (ids.size() == 1) {
            // A null result is skipped, so an id that no longer loads opens nothing instead of an
            // empty editor.
            CmsLocation loc = (CmsLocation) proj.loadElement(ids.get(0), proj.getUser());
            if (loc != null) {
                new LocationObservationDialog().editLocation(loc);
            }
        }
    }
    
    /**
     * Creates new form MultiLocationPanel
     * @param locationids ids of the locations to edit
     */
    public MultiLocationPanel(ArrayList<Long> locationids) {
        // ids has to be set before the title below is formatted with its size and before any
        // button handler runs.
        ids = locationids;
        // initComponents must come first: it creates every panel, label and combo that the
        // following lines use, and it registers the item listeners that the template loading
        // further down relies on to cascade.
        initComponents();            
        // Each attribute is looked up by a fixed settings key. The visibility, label and handler
        // code calls methods on these objects without null checks, so each of these keys has to
        // resolve in the settings.
        attGroup = settings.getLocationAttribute("group");
        attText1 = settings.getLocationAttribute("text1");
        attText2 = settings.getLocationAttribute("text2");
        attText3 = settings.getLocationAttribute("text3");
        attText4 = settings.getLocationAttribute("text4");
        attLangtext1 = settings.getLocationAttribute("longtext1");
        attLangtext2 = settings.getLocationAttribute("longtext2");
        attLangtext3 = settings.getLocationAttribute("longtext3");
        attLangtext4 = settings.getLocationAttribute("longtext4");
        attList1 = settings.getLocationAttribute("list1");
        attList2 = settings.getLocationAttribute("list2");
        attList3 = settings.getLocationAttribute("list3");
        attList4 =  settings.getLocationAttribute("list4");
        attQuantity = settings.getLocationAttribute("quantity");
        attDescription = settings.getLocationAttribute("description");
        attIcon = settings.getLocationAttribute("icon");
        attDimension = settings.getLocationAttribute("size");
        attDocuments = settings.getLocationAttribute("documents");
        attDate1 = settings.getLocationAttribute("date1");
        attDate2 = settings.getLocationAttribute("date2");
        attDate3 = settings.getLocationAttribute("date3");
        attDate4 = settings.getLocationAttribute("date4");
        attFlag1 = settings.getLocationAttribute("boolean1");
        attFlag2 = settings.getLocationAttribute("boolean2");
        attFlag3 = settings.getLocationAttribute("boolean3");
        attFlag4 = settings.getLocationAttribute("boolean4");
        // A panel is shown when its attribute is in use, unless it is write-protected and the
        // current user is not an administrator. Every line below applies the same rule.
        panelGroup.setVisible(attGroup.isUsed() && !(attGroup.isWriteprotected() && !app.isUserAdministrator()));
        // Worked case: text1 used, write-protected, user not an administrator gives true && !(true
        // && true), which is false, so the row is hidden; the same attribute for an administrator
        // gives true && !(true && false), which is true, so the row is shown.
        panelCode1.setVisible(attText1.isUsed() && !(attText1.isWriteprotected() && !app.isUserAdministrator()));
        panelCode2.setVisible(attText2.isUsed() && !(attText2.isWriteprotected() && !app.isUserAdministrator()));
        panelText3.setVisible(attText3.isUsed() && !(attText3.isWriteprotected() && !app.isUserAdministrator()));
        panelText4.setVisible(attText4.isUsed() && !(attText4.isWriteprotected() && !app.isUserAdministrator()));
        panelLangtext1.setVisible(attLangtext1.isUsed() && !(attLangtext1.isWriteprotected() && !app.isUserAdministrator()));
        panelLangtext2.setVisible(attLangtext2.isUsed() && !(attLangtext2.isWriteprotected() && !app.isUserAdministrator()));
        panelLangtext3.setVisible(attLangtext3.isUsed() && !(attLangtext3.isWriteprotected() && !app.isUserAdministrator()));
        panelLangtext4.setVisible(attLangtext4.isUsed() && !(attLangtext4.isWriteprotected() && !app.isUserAdministrator()));
        panelList1.setVisible(attList1.isUsed() && !(attList1.isWriteprotected() && !app.isUserAdministrator()));
        panelList2.setVisible(attList2.isUsed() && !(attList2.isWriteprotected() && !app.isUserAdministrator()));
        panelList3.setVisible(attList3.isUsed() && !(attList3.isWriteprotected() && !app.isUserAdministrator()));
        panelList4.setVisible(attList4.isUsed() && !(attList4.isWriteprotected() && !app.isUserAdministrator()));
        panelFlag1.setVisible(attFlag1.isUsed() && !(attFlag1.isWriteprotected() && !app.isUserAdministrator()));
        panelFlag2.setVisible(attFlag2.isUsed() && !(attFlag2.isWriteprotected() && !app.isUserAdministrator()));
        panelFlag3.setVisible(attFlag3.isUsed() && !(attFlag3.isWriteprotected() && !app.isUserAdministrator()));
        panelFlag4.setVisible(attFlag4.isUsed() && !(attFlag4.isWriteprotected() && !app.isUserAdministrator()));
        panelDate1.setVisible(attDate1.isUsed() && !(attDate1.isWriteprotected() && !app.isUserAdministrator()));
        // The second to fourth date attributes drive panelDate4 to panelDate6, following the
        // numbering offset described at the field declarations.
        panelDate4.setVisible(attDate2.isUsed() && !(attDate2.isWriteprotected() && !app.isUserAdministrator()));
        panelDate5.setVisible(attDate3.isUsed() && !(attDate3.isWriteprotected() && !app.isUserAdministrator()));
        panelDate6.setVisible(attDate4.isUsed() && !(attDate4.isWriteprotected() && !app.isUserAdministrator()));
        panelQuantity.setVisible(attQuantity.isUsed() && !(attQuantity.isWriteprotected() && !app.isUserAdministrator()));
        panelIcon.setVisible(attIcon.isUsed() && !(attIcon.isWriteprotected() && !app.isUserAdministrator()));
        panelDocuments.setVisible(attDocuments.isUsed() && !(attDocuments.isWriteprotected() && !app.isUserAdministrator()));        
        panelDescription.setVisible(attDescription.isUsed() && !(attDescription.isWriteprotected() && !app.isUserAdministrator()));
        // panelTitle, panelTemplate, panelPlan and the QR code row are not switched in this list,
        // so they stay visible whatever the attribute settings say.
        panelDimension.setVisible(attDimension.isUsed() && !(attDimension.isWriteprotected() && !app.isUserAdministrator()));
                
        // Each call clears the combo's model, adds a placeholder with id -1 and then the search
        // results sorted by title. If no project is open, the combos keep the empty models
        // installed in initComponents.
        populateComboBox("info", infoModel, infoCombo);
        populateComboBox("plan", planModel, planCombo);
        populateComboBox("icon", iconModel, iconCombo);
        populateComboBox("locationgroup", groupModel, comboLocGroup);

        // Key-table lists replace the default models of the four list combos; the list handlers
        // treat index 0 as the no-value choice and send -1 for it.
        loadKeytable("list1", comboList1);
        loadKeytable("list2", comboList2);
        loadKeytable("list3", comboList3);
        loadKeytable("list4", comboList4);        
        
        //title
        lblTitle.setText(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("LABEL_TITLE"), Integer.toString(ids.size())));
        // Row labels come from the attribute settings and replace the bundle texts set in
        // initComponents, so the visible names follow the project configuration.
        lblLocCode1.setText(attText1.getLabel());
        lblLocCode2.setText(attText2.getLabel());
        lblText3.setText(attText3.getLabel());
        lblText4.setText(attText4.getLabel());
        lblLangtext1.setText(attLangtext1.getLabel());
        lblLangtext2.setText(attLangtext2.getLabel());
        lblLangtext3.setText(attLangtext3.getLabel());
        lblLangtext4.setText(attLangtext4.getLabel());
        lblLocList1.setText(attList1.getLabel());
        lblLocList2.setText(attList2.getLabel());
        lblLocList3.setText(attList3.getLabel());
        lblLocList4.setText(attList4.getLabel());
        lblFlag1.setText(attFlag1.getLabel());
        lblFlag2.setText(attFlag2.getLabel());
        lblFlag3.setText(attFlag3.getLabel());
        lblFlag4.setText(attFlag4.getLabel());
        // lblDate4 to lblDate6 take the labels of attDate2 to attDate4, matching the row mapping
        // used for visibility.
        lblDate1.setText(attDate1.getLabel());
        lblDate4.setText(attDate2.getLabel());
        lblDate5.setText(attDate3.getLabel());
        lblDate6.setText(attDate4.getLabel());
        
        // Runs after initComponents, so the item listeners are already in place: loading the group
        // list changes its selection, and the listeners reload the location, observation and
        // measure template lists in turn.
        loadLocationTemplates();
        
        // Outside the exact FULL and APP license levels, the panel is built completely and then
        // made invisible, so the dialog opened by editSelectedLocations shows none of its rows.
        if (!ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.FULL)
                && !ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.APP)) {
            setVisible(false);
        }
    }
    
    /**
     * Fills one combo from a basic search on an element type: first a placeholder with id -1, then
     * each match ordered by el.title. Does nothing when no project is open. Example: for icon with
     * two icons found, A and B, the list becomes -, A, B, and choosing the dash makes jButton3
     * send -1.
     */
    private void populateComboBox(String elementtype, DefaultComboBoxModel model, JComboBox combo) {
        if (project != null && project.isOpen()) {
            CmsSqlSearch s = new CmsBasicSearch(project, project.getUser(), elementtype);
            s.setSort("el.title");
            s.addSelectMeta();
            SearchResult result = s.search();
            // The combo already uses this same model, so removeAllItems empties it; calling the
            // method again rebuilds the list instead of appending duplicates.
            combo.removeAllItems();
            // Plans use a bundle text for the placeholder and every other type a dash; in both
            // cases the id is -1, which is what the handlers check through index 0.
            if ("plan".equals(elementtype)) {
                model.addElement(new CmsElementSummary(-1, ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.removePlanRef.text"), app.getSystemLanguage(), project, project.getUser())); //NOI18N
            } else {
                model.addElement(new CmsElementSummary(-1, "-", app.getSystemLanguage(), project, project.getUser())); //NOI18N
            }
            ArrayList<CmsElementSummary> recs = result.getResultAsElementSummary();
            for (CmsElementSummary rec : recs) {
                model.addElement(rec);
            }
            // Installs the model in case the combo had a different one; for the four combos passed
            // from the constructor it is already the same instance.
            combo.setModel(model);
        }
    }
    
    /**
     * Replaces the combo's model with one that CmsElementSwing builds from the named key table in
     * the current user's language. The list handlers rely on index 0 being an entry without a key
     * record and read KeytableRecord.id from every other index. Without an open project the combo
     * keeps its previous model.
     */
    private void loadKeytable(String keytable, JComboBox combo) {
        if (project != null && project.isOpen()) {
            combo.setModel(CmsElementSwing.getComboBoxModel(project.getKeytable(keytable), project.getUser().getCurrentLanguage(), true, "-")); //NOI18N
        }
    }
    
    /**
     * Starts the template cascade by loading only the group list; the item listener on that combo
     * then loads the location templates for whichever entry ends up selected.
     */
    private void loadLocationTemplates() {
        //Load first all Location Groups and no Location Templates.

        //Load location groups
        loadTemplates("locationgroup", comboLocGroupTemplate, null, -1);
        //if the list holds a single entry, select it
        if (comboLocGroupTemplate.getModel().getSize() == 1) {
            // With only the placeholder present, meaning no groups were found, index 0 is
            // selected. Its id -1 together with the locationgroup relation makes the listener load
            // only the location templates that have no group.
            comboLocGroupTemplate.setSelectedIndex(0);
        } else if (comboLocGroupTemplate.getModel().getSize() == 0) {
            //if no Location Groups are available, load all Location Templates, even without a group link
            loadTemplates("locationtemplate", comboLocTemplate, null, -1);
        }
    }
    
    /**
     * Reloads cBox with elements of one template type, sorted by title. Without a relation
     * attribute, every element of that type is listed. With one, a negative parentId lists the
     * elements whose relation is empty, and any other id lists those whose relation points at
     * parentId. Unlike populateComboBox, it does not check whether a project is open, so it needs
     * one to be present.
     */
    private void loadTemplates(String elementtype, JComboBox cBox, String relationattribute, long parentId) {
        CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), false);
        s.setElementtypes(elementtype);
        s.addSelectTitle("meta_title");
        s.setSort("el.title");
        if (relationattribute != null) {
            // Worked case: elementtype observationtemplate with relation location and parentId 57
            // lists the observation templates whose location relation is 57; with parentId -1 it
            // lists those with no location relation at all.
            if (parentId < 0) {
                //search for templates without a relation 
                s.addWhereRelationNone(app.getProject().getDefaultElement(elementtype).getRelationAttribute(relationattribute));
            } else {
                //search for templates which refer to the given parent 
                s.addWhereRelationId(app.getProject().getDefaultElement(elementtype).getRelationAttribute(relationattribute), "=", Long.toString(parentId));
            }
        }
        // Clearing the model and then adding entries changes the combo's selection, which fires
        // its item listener and reloads the next list in the cascade; one call here can therefore
        // reload every list below it.
        SearchResult result = s.search();
        ((DefaultComboBoxModel) cBox.getModel()).removeAllElements();
        // Each of the four template types gets a LIST_NONE placeholder with id -1 at index 0,
        // which the apply handlers treat as nothing chosen. Any other element type gets no
        // placeholder.
        if ("measuretemplate".equals(elementtype)) {
            ((DefaultComboBoxModel) cBox.getModel()).addElement(new CmsBasicElement(-1, ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("LIST_NONE")));
        } else if ("locationgroup".equals(elementtype)) {
            ((DefaultComboBoxModel) cBox.getModel()).addElement(new CmsBasicElement(-1, ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("LIST_NONE")));
        } else if ("locationtemplate".equals(elementtype)) {
            ((DefaultComboBoxModel) cBox.getModel()).addElement(new CmsBasicElement(-1, ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("LIST_NONE")));
        } else if ("observationtemplate".equals(elementtype)) {
            ((DefaultComboBoxModel) cBox.getModel()).addElement(new CmsBasicElement(-1, ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("LIST_NONE")));
        }
        // Each record becomes a CmsBasicElement, and its id is what the handlers and the cascade
        // pass on.
        for (DataRecord rec : result.getResult()) {
            ((DefaultComboBoxModel) cBox.getModel()).addElement(new CmsBasicElement(rec));
        }
    }
    
    /**
     * Called once after each confirmed batch rather than per location. It updates the project's
     * current event, resets the filter's search result, and fires the LOCATION_OBSERVATION_SAVED
     * action with element type location.
     */
    protected void locationSaved() {
        app.getProject().updateCurrentEvent();
        app.getFilter().resetSearchResult();
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setElementtype("location"));
    }

     /**
      * Builds all widgets and their GroupLayouts. The left column stacks jPanel6 (templates,
      * group, title, description, icon) above the text, code and long-text rows. A 4-pixel
      * vertical separator divides it from jPanel7, which holds the lists, QR code, quantity,
      * documents, plan, dimensions, flags and dates. The listeners registered here forward to this
      * panel's handler methods.
      */
     private void initComponents() {

         // Every widget is created before any layout is built, so the layouts can refer to them in
         // any order.
         lblTitle = new javax.swing.JLabel();
         jPanel6 = new javax.swing.JPanel();
         panelTemplate = new javax.swing.JPanel();
         jLabel7 = new javax.swing.JLabel();
         jLabel8 = new javax.swing.JLabel();
         jLabel9 = new javax.swing.JLabel();
         comboLocGroupTemplate = new javax.swing.JComboBox<>();
         comboLocTemplate = new javax.swing.JComboBox<>();
         btnTemplateLocation = new javax.swing.JButton();
         comboObsTemplate = new javax.swing.JComboBox<>();
         comboMeasureTemplate = new javax.swing.JComboBox<>();
         jLabel15 = new javax.swing.JLabel();
         jLabel14 = new javax.swing.JLabel();
         btnTemplateAddObs = new javax.swing.JButton();
         jLabel11 = new javax.swing.JLabel();
         chkTemplateLink = new javax.swing.JCheckBox();
         panelTitle = new javax.swing.JPanel();
         jLabel2 = new javax.swing.JLabel();
         fldTitle = new javax.swing.JTextField();
         btnTitel = new javax.swing.JButton();
         jSeparator1 = new javax.swing.JSeparator();
         panelGroup = new javax.swing.JPanel();
         jLabel23 = new javax.swing.JLabel();
         btnLocGroup = new javax.swing.JButton();
         comboLocGroup = new javax.swing.JComboBox<>();
         panelDescription = new javax.swing.JPanel();
         jLabel3 = new javax.swing.JLabel();
         jScrollPane1 = new javax.swing.JScrollPane();
         fldDescription = new javax.swing.JTextArea();
         jButton2 = new javax.swing.JButton();
         panelIcon = new javax.swing.JPanel();
         jLabel4 = new javax.swing.JLabel();
         iconCombo = new javax.swing.JComboBox<>();
         jButton3 = new javax.swing.JButton();
         jPanel7 = new javax.swing.JPanel();
         panelDocuments = new javax.swing.JPanel();
         jLabel5 = new javax.swing.JLabel();
         infoCombo = new javax.swing.JComboBox<>();
         jButton4 = new javax.swing.JButton();
         btnRemoveInfo = new javax.swing.JButton();
         panelQuantity = new javax.swing.JPanel();
         jLabel13 = new javax.swing.JLabel();
         fldQuantity = new javax.swing.JTextField();
         btnQuantity = new javax.swing.JButton();
         panelPlan = new javax.swing.JPanel();
         jLabel6 = new javax.swing.JLabel();
         jButton5 = new javax.swing.JButton();
         planCombo = new javax.swing.JComboBox<>();
         panelDimension = new javax.swing.JPanel();
         jLabel10 = new javax.swing.JLabel();
         lblLocCode3 = new javax.swing.JLabel();
         fldWidth = new javax.swing.JTextField();
         lblLocCode4 = new javax.swing.JLabel();
         fldHeight = new javax.swing.JTextField();
         lblLocCode5 = new javax.swing.JLabel();
         fldDiameter = new javax.swing.JTextField();
         lblLocCode6 = new javax.swing.JLabel();
         fldArea = new javax.swing.JTextField();
         btnChangeDimension = new javax.swing.JButton();
         panelList1 = new javax.swing.JPanel();
         lblLocList1 = new javax.swing.JLabel();
         btnList = new javax.swing.JButton();
         comboList1 = new javax.swing.JComboBox<>();
         panelList2 = new javax.swing.JPanel();
         lblLocList2 = new javax.swing.JLabel();
         btnList2 = new javax.swing.JButton();
         comboList2 = new javax.swing.JComboBox<>();
         panelList4 = new javax.swing.JPanel();
         lblLocList4 = new javax.swing.JLabel();
         btnList4 = new javax.swing.JButton();
         comboList4 = new javax.swing.JComboBox<>();
         panelList3 = new javax.swing.JPanel();
         lblLocList3 = new javax.swing.JLabel();
         btnList3 = new javax.swing.JButton();
         comboList3 = new javax.swing.JComboBox<>();
         panelFlag1 = new javax.swing.JPanel();
         lblFlag1 = new javax.swing.JLabel();
         btnFlag1 = new javax.swing.JButton();
         chkFlag1 = new javax.swing.JCheckBox();
         panelFlag2 = new javax.swing.JPanel();
         lblFlag2 = new javax.swing.JLabel();
         btnFlag2 = new javax.swing.JButton();
         chkFlag2 = new javax.swing.JCheckBox();
         panelFlag3 = new javax.swing.JPanel();
         lblFlag3 = new javax.swing.JLabel();
         btnFlag3 = new javax.swing.JButton();
         chkFlag3 = new javax.swing.JCheckBox();
         panelFlag4 = new javax.swing.JPanel();
         lblFlag4 = new javax.swing.JLabel();
         btnFlag4 = new javax.swing.JButton();
         chkFlag4 = new javax.swing.JCheckBox();
         panelDate1 = new javax.swing.JPanel();
         btnDate1 = new javax.swing.JButton();
         lblDate1 = new javax.swing.JLabel();
         fldDate1 = new org.jdesktop.swingx.JXDatePicker();
         panelDate4 = new javax.swing.JPanel();
         btnDate4 = new javax.swing.JButton();
         lblDate4 = new javax.swing.JLabel();
         fldDate4 = new org.jdesktop.swingx.JXDatePicker();
         panelDate5 = new javax.swing.JPanel();
         btnDate5 = new javax.swing.JButton();
         lblDate5 = new javax.swing.JLabel();
         fldDate5 = new org.jdesktop.swingx.JXDatePicker();
         panelDate6 = new javax.swing.JPanel();
         btnDate6 = new javax.swing.JButton();
         lblDate6 = new javax.swing.JLabel();
         fldDate6 = new org.jdesktop.swingx.JXDatePicker();
         fldQRcode = new javax.swing.JTextField();
         btnQRcode = new javax.swing.JButton();
         jLabel16 = new javax.swing.JLabel();
         jSeparator2 = new javax.swing.JSeparator();
         panelCode2 = new javax.swing.JPanel();
         lblLocCode2 = new javax.swing.JLabel();
         fldCode2 = new javax.swing.JTextField();
         btnCode1 = new javax.swing.JButton();
         panelText4 = new javax.swing.JPanel();
         lblText4 = new javax.swing.JLabel();
         fldText4 = new javax.swing.JTextField();
         btnText4 = new javax.swing.JButton();
         panelText3 = new javax.swing.JPanel();
         lblText3 = new javax.swing.JLabel();
         fldText3 = new javax.swing.JTextField();
         btnText3 = new javax.swing.JButton();
         panelCode1 = new javax.swing.JPanel();
         lblLocCode1 = new javax.swing.JLabel();
         fldCode1 = new javax.swing.JTextField();
         btnCode = new javax.swing.JButton();
         panelLangtext1 = new javax.swing.JPanel();
         lblLangtext1 = new javax.swing.JLabel();
         fldLangtext1 = new javax.swing.JTextField();
         btnLangtext1 = new javax.swing.JButton();
         panelLangtext2 = new javax.swing.JPanel();
         lblLangtext2 = new javax.swing.JLabel();
         fldLangtext2 = new javax.swing.JTextField();
         btnLangtext2 = new javax.swing.JButton();
         panelLangtext3 = new javax.swing.JPanel();
         lblLangtext3 = new javax.swing.JLabel();
         fldLangtext3 = new javax.swing.JTextField();
         btnLangtext3 = new javax.swing.JButton();
         panelLangtext4 = new javax.swing.JPanel();
         lblLangtext4 = new javax.swing.JLabel();
         fldLangtext4 = new javax.swing.JTextField();
         btnLangtext4 = new javax.swing.JButton();

         // The constructor replaces this bundle text with the formatted location count.
         lblTitle.setFont(THEMIS.fontSubheading);
         org.openide.awt.Mnemonics.setLocalizedText(lblTitle, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblTitle.text")); // NOI18N

         jLabel7.setFont(THEMIS.fontSubheading);
         org.openide.awt.Mnemonics.setLocalizedText(jLabel7, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel7.text")); // NOI18N

         jLabel8.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(jLabel8, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel8.text")); // NOI18N

         jLabel9.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(jLabel9, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel9.text")); // NOI18N

         // Group template combo at the top of the cascade; its items are CmsBasicElement objects,
         // which the cascade handlers cast to.
         comboLocGroupTemplate.setFont(THEMIS.fontList);
         comboLocGroupTemplate.setPreferredSize(new java.awt.Dimension(220, 30));
         // Registered here, before the constructor loads the templates, so the first load already
         // cascades. The handler runs for every item event and does not check whether the event is
         // a selection or a deselection.
         comboLocGroupTemplate.addItemListener(new ItemListener() {
             @Override
             public void itemStateChanged(ItemEvent evt) {
                 MultiLocationPanel.this.comboLocGroupTemplateItemStateChanged(evt);
             }
         });

         comboLocTemplate.setFont(THEMIS.fontList);
         comboLocTemplate.setPreferredSize(new java.awt.Dimension(220, 30));
         // Selecting a location template reloads comboObsTemplate with the observation templates
         // related to it.
         comboLocTemplate.addItemListener(new ItemListener() {
             @Override
             public void itemStateChanged(ItemEvent evt) {
                 MultiLocationPanel.this.comboLocTemplateItemStateChanged(evt);
             }
         });

         btnTemplateLocation.setFont(THEMIS.fontButton);
         // getResource looks the icon up on the class path; if the file is missing it returns
         // null, and new ImageIcon fails on the null URL while the panel is being built.
         btnTemplateLocation.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         // Most confirm buttons use the shared bundle key MultiLocationPanel.btnText3.text for
         // their label; btnDate1, btnQRcode, jButton4 and btnRemoveInfo have keys of their own.
         org.openide.awt.Mnemonics.setLocalizedText(btnTemplateLocation, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnTemplateLocation.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         // The 95-pixel preferred width does not take effect: the layout adds each confirm button
         // with PREFERRED_SIZE as minimum and maximum and 30 as preferred width, which fixes it at
         // 30 pixels.
         btnTemplateLocation.setPreferredSize(new java.awt.Dimension(95, 30));
         btnTemplateLocation.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnTemplateLocationActionPerformed(evt);
             }
         });

         comboObsTemplate.setFont(THEMIS.fontList);
         comboObsTemplate.setPreferredSize(new java.awt.Dimension(220, 30));
         // Selecting an observation template reloads comboMeasureTemplate with the measure
         // templates related to it.
         comboObsTemplate.addItemListener(new ItemListener() {
             @Override
             public void itemStateChanged(ItemEvent evt) {
                 MultiLocationPanel.this.comboObsTemplateItemStateChanged(evt);
             }
         });

         // No listener: the measure list is the end of the cascade and is only read, through its
         // selected item's toString, when observations are added.
         comboMeasureTemplate.setFont(THEMIS.fontList);
         comboMeasureTemplate.setPreferredSize(new java.awt.Dimension(220, 30));

         jLabel15.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(jLabel15, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel15.text")); // NOI18N

         jLabel14.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(jLabel14, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel14.text")); // NOI18N

         btnTemplateAddObs.setFont(THEMIS.fontButton);
         btnTemplateAddObs.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnTemplateAddObs, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnTemplateAddObs.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnTemplateAddObs.setPreferredSize(new java.awt.Dimension(95, 30));
         // Adds one new observation per selected location from the chosen observation template;
         // see btnTemplateAddObsActionPerformed for the checks made first.
         btnTemplateAddObs.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnTemplateAddObsActionPerformed(evt);
             }
         });

         jLabel11.setFont(THEMIS.fontLabelBig);
         org.openide.awt.Mnemonics.setLocalizedText(jLabel11, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel11.text")); // NOI18N

         // Checked or not, this box only decides which template method the location-template
         // button uses.
         org.openide.awt.Mnemonics.setLocalizedText(chkTemplateLink, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.chkTemplateLink.text")); // NOI18N

         GroupLayout panelTemplateLayout = new GroupLayout(panelTemplate);
         panelTemplate.setLayout(panelTemplateLayout);
         // Labels take 90 pixels and the combos stretch. A fixed 101-pixel trailing gap keeps the
         // group combo clear of the button column, where the two apply buttons sit beside the
         // location-template and observation rows.
         panelTemplateLayout.setHorizontalGroup(
             panelTemplateLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelTemplateLayout.createSequentialGroup()
                 .addGroup(panelTemplateLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                     .addGroup(panelTemplateLayout.createSequentialGroup()
                         .addComponent(jLabel8, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                         .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                         .addComponent(comboLocGroupTemplate, 0, 262, Short.MAX_VALUE))
                     .addComponent(jLabel7, GroupLayout.PREFERRED_SIZE, 180, GroupLayout.PREFERRED_SIZE))
                 .addGap(101, 101, 101))
             .addGroup(GroupLayout.Alignment.TRAILING, panelTemplateLayout.createSequentialGroup()
                 .addGroup(panelTemplateLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                     .addGroup(panelTemplateLayout.createSequentialGroup()
                         .addComponent(jLabel14, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                         .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                         .addComponent(comboObsTemplate, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                     .addGroup(panelTemplateLayout.createSequentialGroup()
                         .addComponent(jLabel15, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                         .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                         .addComponent(comboMeasureTemplate, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                     .addGroup(GroupLayout.Alignment.LEADING, panelTemplateLayout.createSequentialGroup()
                         .addComponent(jLabel9, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                         .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                         .addGroup(panelTemplateLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                             .addGroup(panelTemplateLayout.createSequentialGroup()
                                 .addComponent(chkTemplateLink)
                                 .addGap(0, 0, Short.MAX_VALUE))
                             .addComponent(comboLocTemplate, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addGroup(panelTemplateLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                     .addComponent(btnTemplateLocation, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                     .addComponent(btnTemplateAddObs, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)))
             .addGroup(panelTemplateLayout.createSequentialGroup()
                 .addComponent(jLabel11, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addContainerGap())
         );
         // Vertically: heading, group row, the location template row with its button, the link
         // checkbox, the observation heading, then the observation and measure rows.
         // btnTemplateAddObs is aligned to the bottom of that pair, with a 20-pixel gap below it.
         panelTemplateLayout.setVerticalGroup(
             panelTemplateLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelTemplateLayout.createSequentialGroup()
                 .addGap(0, 0, Short.MAX_VALUE)
                 .addComponent(jLabel7)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addGroup(panelTemplateLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                     .addComponent(comboLocGroupTemplate, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                     .addComponent(jLabel8))
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addGroup(panelTemplateLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                     .addComponent(comboLocTemplate, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                     .addComponent(jLabel9)
                     .addComponent(btnTemplateLocation, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(chkTemplateLink)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(jLabel11)
                 .addGap(6, 6, 6)
                 .addGroup(panelTemplateLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                     .addGroup(panelTemplateLayout.createSequentialGroup()
                         .addGroup(panelTemplateLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                             .addComponent(comboObsTemplate, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                             .addComponent(jLabel14))
                         .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                         .addGroup(panelTemplateLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                             .addComponent(comboMeasureTemplate, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                             .addComponent(jLabel15)))
                     .addGroup(GroupLayout.Alignment.TRAILING, panelTemplateLayout.createSequentialGroup()
                         .addComponent(btnTemplateAddObs, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                         .addGap(20, 20, 20))))
         );

         // Row pattern repeated for most rows below: a label 90 pixels wide, an unrelated gap, a
         // stretching field, a related gap and a 30-pixel confirm button.
         jLabel2.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel2.text")); // NOI18N

         fldTitle.setFont(THEMIS.fontTextfield);
         // Starts with the bundle's text; whatever the field holds when btnTitel is pressed,
         // including an empty string, becomes the new title.
         fldTitle.setText(org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.fldTitle.text")); // NOI18N
         fldTitle.setPreferredSize(new java.awt.Dimension(220, 30));

         btnTitel.setFont(THEMIS.fontButton);
         btnTitel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnTitel, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnTitel.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnTitel.setPreferredSize(new java.awt.Dimension(95, 30));
         // Title button: confirmation, then a batch that sets the title attribute on every
         // selected location.
         btnTitel.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnTitelActionPerformed(evt);
             }
         });

         // All three parts share a baseline group vertically, so the row is as tall as its
         // 30-pixel field and button.
         GroupLayout panelTitleLayout = new GroupLayout(panelTitle);
         panelTitle.setLayout(panelTitleLayout);
         panelTitleLayout.setHorizontalGroup(
             panelTitleLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelTitleLayout.createSequentialGroup()
                 .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(fldTitle, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnTitel, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelTitleLayout.setVerticalGroup(
             panelTitleLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelTitleLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(jLabel2)
                 .addComponent(fldTitle, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(btnTitel, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );

         jLabel23.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(jLabel23, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel23.text")); // NOI18N

         btnLocGroup.setFont(THEMIS.fontButton);
         btnLocGroup.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnLocGroup, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnLocGroup.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnLocGroup.setPreferredSize(new java.awt.Dimension(95, 30));
         // Group button: confirmation, then a batch that sets the locationgroup relation of every
         // selected location to the combo's choice.
         btnLocGroup.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnLocGroupActionPerformed(evt);
             }
         });

         comboLocGroup.setFont(THEMIS.fontList);
         // groupModel is installed here, and populateComboBox later refills this same instance.
         comboLocGroup.setModel(groupModel);
         comboLocGroup.setPreferredSize(new java.awt.Dimension(220, 30));

         GroupLayout panelGroupLayout = new GroupLayout(panelGroup);
         panelGroup.setLayout(panelGroupLayout);
         panelGroupLayout.setHorizontalGroup(
             panelGroupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelGroupLayout.createSequentialGroup()
                 .addComponent(jLabel23, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(comboLocGroup, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnLocGroup, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelGroupLayout.setVerticalGroup(
             panelGroupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelGroupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(jLabel23)
                 .addComponent(btnLocGroup, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(comboLocGroup, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );

         jLabel3.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(jLabel3, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel3.text")); // NOI18N

         // Four rows with word wrap inside a scroll pane; the whole text, line breaks included, is
         // what jButton2 sends.
         fldDescription.setColumns(20);
         fldDescription.setFont(THEMIS.fontTextfield);
         fldDescription.setLineWrap(true);
         fldDescription.setRows(4);
         fldDescription.setWrapStyleWord(true);
         fldDescription.setPreferredSize(new java.awt.Dimension(220, 0));
         jScrollPane1.setViewportView(fldDescription);

         jButton2.setFont(THEMIS.fontButton);
         jButton2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(jButton2, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         jButton2.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         jButton2.setPreferredSize(new java.awt.Dimension(95, 30));
         // Description button: confirmation, then a batch that writes fldDescription's text to
         // every selected location.
         jButton2.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.jButton2ActionPerformed(evt);
             }
         });

         GroupLayout panelDescriptionLayout = new GroupLayout(panelDescription);
         panelDescription.setLayout(panelDescriptionLayout);
         // The description label is 99 pixels wide with no gap after it, where the other rows use
         // 90 pixels plus a preferred gap.
         panelDescriptionLayout.setHorizontalGroup(
             panelDescriptionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelDescriptionLayout.createSequentialGroup()
                 .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 99, GroupLayout.PREFERRED_SIZE)
                 .addGap(0, 0, 0)
                 .addComponent(jScrollPane1)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(jButton2, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addGap(0, 0, 0))
         );
         // Two parallel sequences: the scroll pane at its preferred height, and the label with the
         // button; the taller of the two sets the row height.
         panelDescriptionLayout.setVerticalGroup(
             panelDescriptionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelDescriptionLayout.createSequentialGroup()
                 .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addGap(0, 0, Short.MAX_VALUE))
             .addGroup(panelDescriptionLayout.createSequentialGroup()
                 .addGroup(panelDescriptionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                     .addComponent(jLabel3)
                     .addComponent(jButton2, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
                 .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
         );

         jLabel4.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(jLabel4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel4.text")); // NOI18N

         iconCombo.setFont(THEMIS.fontList);
         // iconModel is installed here and refilled in place by populateComboBox.
         iconCombo.setModel(iconModel);
         iconCombo.setPreferredSize(new java.awt.Dimension(220, 30));

         jButton3.setFont(THEMIS.fontButton);
         jButton3.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(jButton3, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         jButton3.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         jButton3.setPreferredSize(new java.awt.Dimension(95, 30));
         // Icon button: confirmation, then a batch that sets the icon relation to the chosen id,
         // or -1 for the placeholder.
         jButton3.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.jButton3ActionPerformed(evt);
             }
         });

         GroupLayout panelIconLayout = new GroupLayout(panelIcon);
         panelIcon.setLayout(panelIconLayout);
         panelIconLayout.setHorizontalGroup(
             panelIconLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelIconLayout.createSequentialGroup()
                 .addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(iconCombo, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(jButton3, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelIconLayout.setVerticalGroup(
             panelIconLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelIconLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(jLabel4)
                 .addComponent(iconCombo, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(jButton3, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );

         // Every row of jPanel6 stretches to the same width, and the template panel defines the
         // widest part.
         GroupLayout jPanel6Layout = new GroupLayout(jPanel6);
         jPanel6.setLayout(jPanel6Layout);
         jPanel6Layout.setHorizontalGroup(
             jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(jPanel6Layout.createSequentialGroup()
                 .addGap(0, 0, 0)
                 .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                     .addComponent(panelIcon, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                     .addComponent(panelGroup, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                     .addComponent(panelTemplate, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                     .addComponent(panelTitle, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                     .addComponent(jSeparator1)
                     .addComponent(panelDescription, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
         );
         // The flexible gap before panelIcon pushes the icon row to the bottom of jPanel6 when the
         // column is taller than its content. Hidden rows take no space because GroupLayout honors
         // component visibility by default.
         jPanel6Layout.setVerticalGroup(
             jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(jPanel6Layout.createSequentialGroup()
                 .addContainerGap()
                 .addComponent(panelTemplate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                 .addGap(1, 1, 1)
                 .addComponent(panelGroup, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(panelTitle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(panelDescription, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addComponent(panelIcon, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
         );

         jLabel5.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(jLabel5, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel5.text")); // NOI18N

         infoCombo.setFont(THEMIS.fontList);
         // infoModel is shared by the add and the remove buttons, so both act on the same selected
         // document.
         infoCombo.setModel(infoModel);
         infoCombo.setPreferredSize(new java.awt.Dimension(220, 30));

         jButton4.setFont(THEMIS.fontButton);
         // Add-document button with its own label and icon; it leaves existing document links in
         // place and only adds one.
         jButton4.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/add2_24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(jButton4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jButton4.text")); // NOI18N
         jButton4.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         jButton4.setPreferredSize(new java.awt.Dimension(95, 30));
         jButton4.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.jButton4ActionPerformed(evt);
             }
         });

         btnRemoveInfo.setFont(THEMIS.fontButton);
         // Remove-document button: it deletes the selected document link from each location
         // instead of adding it.
         btnRemoveInfo.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/remove24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnRemoveInfo, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnRemoveInfo.text")); // NOI18N
         btnRemoveInfo.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnRemoveInfo.setPreferredSize(new java.awt.Dimension(95, 30));
         btnRemoveInfo.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnRemoveInfoActionPerformed(evt);
             }
         });

         GroupLayout panelDocumentsLayout = new GroupLayout(panelDocuments);
         panelDocuments.setLayout(panelDocumentsLayout);
         // infoCombo prefers 334 pixels and is followed by a fixed 35-pixel gap before the add and
         // remove buttons.
         panelDocumentsLayout.setHorizontalGroup(
             panelDocumentsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelDocumentsLayout.createSequentialGroup()
                 .addComponent(jLabel5, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(infoCombo, 0, 334, Short.MAX_VALUE)
                 .addGap(35, 35, 35)
                 .addComponent(jButton4, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnRemoveInfo, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         // Vertically the label and combo share a baseline group, and the two buttons sit beside
         // it in the same parallel group, each fixed at 30 pixels.
         panelDocumentsLayout.setVerticalGroup(
             panelDocumentsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelDocumentsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(jLabel5, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(infoCombo, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
             .addComponent(btnRemoveInfo, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
             .addComponent(jButton4, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
         );

         jLabel13.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(jLabel13, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel13.text")); // NOI18N

         fldQuantity.setFont(THEMIS.fontTextfield);
         // Starts with the bundle's text; btnQuantity sends the field text as entered, with no
         // number parsing.
         fldQuantity.setText(org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.fldQuantity.text")); // NOI18N
         fldQuantity.setPreferredSize(new java.awt.Dimension(220, 30));

         btnQuantity.setFont(THEMIS.fontButton);
         btnQuantity.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnQuantity, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnQuantity.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnQuantity.setPreferredSize(new java.awt.Dimension(95, 30));
         btnQuantity.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnQuantityActionPerformed(evt);
             }
         });

         GroupLayout panelQuantityLayout = new GroupLayout(panelQuantity);
         panelQuantity.setLayout(panelQuantityLayout);
         panelQuantityLayout.setHorizontalGroup(
             panelQuantityLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelQuantityLayout.createSequentialGroup()
                 .addComponent(jLabel13, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(fldQuantity, GroupLayout.DEFAULT_SIZE, 399, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnQuantity, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelQuantityLayout.setVerticalGroup(
             panelQuantityLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelQuantityLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(jLabel13)
                 .addComponent(fldQuantity, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(btnQuantity, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );

         jLabel6.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(jLabel6, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel6.text")); // NOI18N

         jButton5.setFont(THEMIS.fontButton);
         jButton5.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(jButton5, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         jButton5.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         jButton5.setPreferredSize(new java.awt.Dimension(95, 30));
         // Plan button: confirmation, then a batch that sets or clears the plan relation.
         // Locations without a plan and without a position are skipped.
         jButton5.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.jButton5ActionPerformed(evt);
             }
         });

         planCombo.setFont(THEMIS.fontList);
         // planModel is installed here; its placeholder carries the removePlanRef text after
         // populateComboBox runs.
         planCombo.setModel(planModel);
         planCombo.setPreferredSize(new java.awt.Dimension(220, 30));

         GroupLayout panelPlanLayout = new GroupLayout(panelPlan);
         panelPlan.setLayout(panelPlanLayout);
         // Plan and list rows use a 2-pixel lead-in and an 8-pixel gap instead of a preferred gap:
         // 2 + 90 + 8 = 100 pixels before the combo starts.
         panelPlanLayout.setHorizontalGroup(
             panelPlanLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelPlanLayout.createSequentialGroup()
                 .addGap(2, 2, 2)
                 .addComponent(jLabel6, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addGap(8, 8, 8)
                 .addComponent(planCombo, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(jButton5, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addGap(0, 0, 0))
         );
         panelPlanLayout.setVerticalGroup(
             panelPlanLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelPlanLayout.createSequentialGroup()
                 .addGap(0, 0, 0)
                 .addGroup(panelPlanLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                     .addComponent(jLabel6)
                     .addComponent(planCombo, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                     .addComponent(jButton5, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
                 .addGap(0, 0, 0))
         );

         // The preferred height of 30 is overridden by jPanel7, which lays this panel out fixed at
         // 77 pixels high to fit two lines of fields.
         panelDimension.setPreferredSize(new java.awt.Dimension(421, 30));

         jLabel10.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(jLabel10, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel10.text")); // NOI18N
         // The zero preferred width leaves the label widths to the layout, which sets 90 pixels
         // for jLabel10 and 55, 47 and 43 for the unit labels; 30 matches the row height.
         jLabel10.setPreferredSize(new java.awt.Dimension(0, 30));

         lblLocCode3.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblLocCode3, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblLocCode3.text")); // NOI18N
         lblLocCode3.setPreferredSize(new java.awt.Dimension(0, 30));

         fldWidth.setFont(THEMIS.fontTextfield);
         // The four dimension fields are centered and 50 pixels wide; their contents go to run
         // unparsed, as strings.
         fldWidth.setHorizontalAlignment(javax.swing.JTextField.CENTER);
         fldWidth.setText(org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.fldWidth.text")); // NOI18N
         fldWidth.setPreferredSize(new java.awt.Dimension(50, 30));

         lblLocCode4.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblLocCode4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblLocCode4.text")); // NOI18N
         lblLocCode4.setPreferredSize(new java.awt.Dimension(0, 30));

         fldHeight.setFont(THEMIS.fontTextfield);
         fldHeight.setHorizontalAlignment(javax.swing.JTextField.CENTER);
         fldHeight.setText(org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.fldHeight.text")); // NOI18N
         fldHeight.setPreferredSize(new java.awt.Dimension(50, 30));

         lblLocCode5.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblLocCode5, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblLocCode5.text")); // NOI18N
         lblLocCode5.setPreferredSize(new java.awt.Dimension(0, 30));

         fldDiameter.setFont(THEMIS.fontTextfield);
         fldDiameter.setHorizontalAlignment(javax.swing.JTextField.CENTER);
         fldDiameter.setText(org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.fldDiameter.text")); // NOI18N
         fldDiameter.setPreferredSize(new java.awt.Dimension(50, 30));

         lblLocCode6.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblLocCode6, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblLocCode6.text")); // NOI18N
         lblLocCode6.setPreferredSize(new java.awt.Dimension(0, 30));

         fldArea.setFont(THEMIS.fontTextfield);
         fldArea.setHorizontalAlignment(javax.swing.JTextField.CENTER);
         fldArea.setText(org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.fldArea.text")); // NOI18N
         fldArea.setPreferredSize(new java.awt.Dimension(50, 30));

         btnChangeDimension.setFont(THEMIS.fontButton);
         btnChangeDimension.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnChangeDimension, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnChangeDimension.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnChangeDimension.setPreferredSize(new java.awt.Dimension(95, 30));
         // Dimension button: one confirmation, then one batch carrying all four field texts
         // together.
         btnChangeDimension.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnChangeDimensionActionPerformed(evt);
             }
         });

         GroupLayout panelDimensionLayout = new GroupLayout(panelDimension);
         panelDimension.setLayout(panelDimensionLayout);
         // Horizontally: label of 90, then the width and diameter labels and fields, an 18-pixel
         // gap, the height and area labels and fields, then a fixed 153-pixel gap before the
         // 30-pixel confirm button.
         panelDimensionLayout.setHorizontalGroup(
             panelDimensionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelDimensionLayout.createSequentialGroup()
                 .addComponent(jLabel10, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addGroup(panelDimensionLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                     .addComponent(lblLocCode5, GroupLayout.DEFAULT_SIZE, 55, Short.MAX_VALUE)
                     .addComponent(lblLocCode3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addGroup(panelDimensionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                     .addComponent(fldWidth, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                     .addComponent(fldDiameter, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                 .addGap(18, 18, 18)
                 .addGroup(panelDimensionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                     .addComponent(lblLocCode6, GroupLayout.PREFERRED_SIZE, 47, GroupLayout.PREFERRED_SIZE)
                     .addComponent(lblLocCode4, GroupLayout.PREFERRED_SIZE, 43, GroupLayout.PREFERRED_SIZE))
                 .addGap(0, 0, 0)
                 .addGroup(panelDimensionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                     .addComponent(fldArea, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                     .addComponent(fldHeight, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                 .addGap(153, 153, 153)
                 .addComponent(btnChangeDimension, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addGap(0, 0, Short.MAX_VALUE))
         );
         // Vertically, width and height share the first line and diameter and area the second; the
         // button sits 19 pixels below the top of the second sequence.
         panelDimensionLayout.setVerticalGroup(
             panelDimensionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(GroupLayout.Alignment.TRAILING, panelDimensionLayout.createSequentialGroup()
                 .addGroup(panelDimensionLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                     .addComponent(fldWidth, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                     .addComponent(lblLocCode4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                     .addComponent(fldHeight, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addGroup(panelDimensionLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                     .addComponent(fldDiameter, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                     .addComponent(lblLocCode6, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                     .addComponent(fldArea, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                 .addGap(37, 37, 37))
             .addGroup(panelDimensionLayout.createSequentialGroup()
                 .addGroup(panelDimensionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                     .addGroup(panelDimensionLayout.createSequentialGroup()
                         .addGroup(panelDimensionLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                             .addComponent(lblLocCode3, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                             .addComponent(jLabel10, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                         .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                         .addComponent(lblLocCode5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                     .addGroup(panelDimensionLayout.createSequentialGroup()
                         .addGap(19, 19, 19)
                         .addComponent(btnChangeDimension, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)))
                 .addGap(0, 0, Short.MAX_VALUE))
         );

         lblLocList1.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblLocList1, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblLocList1.text")); // NOI18N

         btnList.setFont(THEMIS.fontButton);
         btnList.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnList, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnList.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnList.setPreferredSize(new java.awt.Dimension(95, 30));
         // List button: confirmation, then a batch that sets the first key attribute to the
         // selected record's id, or -1 for index 0.
         btnList.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnListActionPerformed(evt);
             }
         });

         // No model is set here; the constructor's loadKeytable installs one built from the list1
         // key table.
         comboList1.setFont(THEMIS.fontList);
         comboList1.setPreferredSize(new java.awt.Dimension(220, 30));

         GroupLayout panelList1Layout = new GroupLayout(panelList1);
         panelList1.setLayout(panelList1Layout);
         // Same 2 + 90 + 8 pixel lead-in as the plan row, so the list combos line up with
         // planCombo.
         panelList1Layout.setHorizontalGroup(
             panelList1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelList1Layout.createSequentialGroup()
                 .addGap(2, 2, 2)
                 .addComponent(lblLocList1, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addGap(8, 8, 8)
                 .addComponent(comboList1, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnList, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelList1Layout.setVerticalGroup(
             panelList1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelList1Layout.createSequentialGroup()
                 .addGap(0, 0, 0)
                 .addGroup(panelList1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                     .addComponent(lblLocList1)
                     .addComponent(comboList1, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                     .addComponent(btnList, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
                 .addGap(0, 0, 0))
         );

         lblLocList2.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblLocList2, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblLocList2.text")); // NOI18N

         btnList2.setFont(THEMIS.fontButton);
         btnList2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnList2, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnList2.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnList2.setPreferredSize(new java.awt.Dimension(95, 30));
         btnList2.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnList2ActionPerformed(evt);
             }
         });

         comboList2.setFont(THEMIS.fontList);
         comboList2.setPreferredSize(new java.awt.Dimension(220, 30));

         GroupLayout panelList2Layout = new GroupLayout(panelList2);
         panelList2.setLayout(panelList2Layout);
         panelList2Layout.setHorizontalGroup(
             panelList2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelList2Layout.createSequentialGroup()
                 .addGap(2, 2, 2)
                 .addComponent(lblLocList2, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addGap(8, 8, 8)
                 .addComponent(comboList2, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnList2, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         // Unlike list1 and list4, this row has no zero gaps above and below the baseline group;
         // the rendered height is the same.
         panelList2Layout.setVerticalGroup(
             panelList2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelList2Layout.createSequentialGroup()
                 .addGap(0, 0, 0)
                 .addGroup(panelList2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                     .addComponent(lblLocList2)
                     .addComponent(comboList2, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                     .addComponent(btnList2, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
             )
         );

         lblLocList4.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblLocList4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblLocList4.text")); // NOI18N

         btnList4.setFont(THEMIS.fontButton);
         btnList4.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnList4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnList4.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnList4.setPreferredSize(new java.awt.Dimension(95, 30));
         btnList4.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnList4ActionPerformed(evt);
             }
         });

         comboList4.setFont(THEMIS.fontList);
         comboList4.setPreferredSize(new java.awt.Dimension(220, 30));

         GroupLayout panelList4Layout = new GroupLayout(panelList4);
         panelList4.setLayout(panelList4Layout);
         panelList4Layout.setHorizontalGroup(
             panelList4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelList4Layout.createSequentialGroup()
                 .addGap(2, 2, 2)
                 .addComponent(lblLocList4, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addGap(8, 8, 8)
                 .addComponent(comboList4, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnList4, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelList4Layout.setVerticalGroup(
             panelList4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelList4Layout.createSequentialGroup()
                 .addGap(0, 0, 0)
                 .addGroup(panelList4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                     .addComponent(lblLocList4)
                     .addComponent(comboList4, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                     .addComponent(btnList4, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
                 .addGap(0, 0, 0))
         );

         lblLocList3.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblLocList3, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblLocList3.text")); // NOI18N

         btnList3.setFont(THEMIS.fontButton);
         btnList3.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnList3, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnList3.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnList3.setPreferredSize(new java.awt.Dimension(95, 30));
         btnList3.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnList3ActionPerformed(evt);
             }
         });

         comboList3.setFont(THEMIS.fontList);
         comboList3.setPreferredSize(new java.awt.Dimension(220, 30));

         GroupLayout panelList3Layout = new GroupLayout(panelList3);
         panelList3.setLayout(panelList3Layout);
         // comboList3 prefers 399 pixels here, the same preferred width used by the date pickers
         // and the QR code field.
         panelList3Layout.setHorizontalGroup(
             panelList3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelList3Layout.createSequentialGroup()
                 .addGap(2, 2, 2)
                 .addComponent(lblLocList3, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addGap(8, 8, 8)
                 .addComponent(comboList3, 0, 399, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnList3, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelList3Layout.setVerticalGroup(
             panelList3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelList3Layout.createSequentialGroup()
                 .addGap(0, 0, 0)
                 .addGroup(panelList3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                     .addComponent(lblLocList3)
                     .addComponent(comboList3, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                     .addComponent(btnList3, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
             )
         );

         lblFlag1.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblFlag1, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblFlag1.text")); // NOI18N

         btnFlag1.setFont(THEMIS.fontButton);
         btnFlag1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnFlag1, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnFlag1.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnFlag1.setPreferredSize(new java.awt.Dimension(95, 30));
         // Flag buttons send the checkbox state as a boolean; unchecked means the attribute is set
         // to false, not left alone.
         btnFlag1.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnFlag1ActionPerformed(evt);
             }
         });

         // The checkbox text comes from the bundle, while the row label gets the attribute's label
         // in the constructor.
         org.openide.awt.Mnemonics.setLocalizedText(chkFlag1, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.chkFlag1.text")); // NOI18N

         GroupLayout panelFlag1Layout = new GroupLayout(panelFlag1);
         panelFlag1.setLayout(panelFlag1Layout);
         panelFlag1Layout.setHorizontalGroup(
             panelFlag1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelFlag1Layout.createSequentialGroup()
                 .addComponent(lblFlag1, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(chkFlag1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnFlag1, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelFlag1Layout.setVerticalGroup(
             panelFlag1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelFlag1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(lblFlag1)
                 .addComponent(btnFlag1, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(chkFlag1))
         );

         lblFlag2.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblFlag2, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblFlag2.text")); // NOI18N

         btnFlag2.setFont(THEMIS.fontButton);
         btnFlag2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnFlag2, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnFlag2.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnFlag2.setPreferredSize(new java.awt.Dimension(95, 30));
         btnFlag2.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnFlag2ActionPerformed(evt);
             }
         });

         org.openide.awt.Mnemonics.setLocalizedText(chkFlag2, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.chkFlag2.text")); // NOI18N

         GroupLayout panelFlag2Layout = new GroupLayout(panelFlag2);
         panelFlag2.setLayout(panelFlag2Layout);
         panelFlag2Layout.setHorizontalGroup(
             panelFlag2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelFlag2Layout.createSequentialGroup()
                 .addComponent(lblFlag2, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(chkFlag2, GroupLayout.DEFAULT_SIZE, 407, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnFlag2, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelFlag2Layout.setVerticalGroup(
             panelFlag2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelFlag2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(lblFlag2)
                 .addComponent(btnFlag2, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(chkFlag2))
         );

         lblFlag3.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblFlag3, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblFlag3.text")); // NOI18N

         btnFlag3.setFont(THEMIS.fontButton);
         btnFlag3.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnFlag3, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnFlag3.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnFlag3.setPreferredSize(new java.awt.Dimension(95, 30));
         btnFlag3.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnFlag3ActionPerformed(evt);
             }
         });

         org.openide.awt.Mnemonics.setLocalizedText(chkFlag3, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.chkFlag3.text")); // NOI18N

         GroupLayout panelFlag3Layout = new GroupLayout(panelFlag3);
         panelFlag3.setLayout(panelFlag3Layout);
         panelFlag3Layout.setHorizontalGroup(
             panelFlag3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelFlag3Layout.createSequentialGroup()
                 .addComponent(lblFlag3, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(chkFlag3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnFlag3, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelFlag3Layout.setVerticalGroup(
             panelFlag3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelFlag3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(lblFlag3)
                 .addComponent(btnFlag3, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(chkFlag3))
         );

         lblFlag4.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblFlag4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblFlag4.text")); // NOI18N

         btnFlag4.setFont(THEMIS.fontButton);
         btnFlag4.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnFlag4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnFlag4.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnFlag4.setPreferredSize(new java.awt.Dimension(95, 30));
         btnFlag4.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnFlag4ActionPerformed(evt);
             }
         });

         org.openide.awt.Mnemonics.setLocalizedText(chkFlag4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.chkFlag4.text")); // NOI18N

         GroupLayout panelFlag4Layout = new GroupLayout(panelFlag4);
         panelFlag4.setLayout(panelFlag4Layout);
         panelFlag4Layout.setHorizontalGroup(
             panelFlag4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelFlag4Layout.createSequentialGroup()
                 .addComponent(lblFlag4, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(chkFlag4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnFlag4, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelFlag4Layout.setVerticalGroup(
             panelFlag4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelFlag4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(lblFlag4)
                 .addComponent(btnFlag4, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(chkFlag4))
         );

         btnDate1.setFont(THEMIS.fontButton);
         btnDate1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnDate1, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnDate1.text")); // NOI18N
         btnDate1.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         // The date buttons have no preferred size of their own; the layout fixes them at 30
         // pixels like the others.
         btnDate1.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnDate1ActionPerformed(evt);
             }
         });

         lblDate1.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblDate1, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblDate1.text")); // NOI18N

         fldDate1.setFont(THEMIS.fontTextfield);
         // Action listener on the date picker; the value is read only when btnDate1 is pressed,
         // not when the picker fires.
         fldDate1.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.fldDate1ActionPerformed(evt);
             }
         });

         GroupLayout panelDate1Layout = new GroupLayout(panelDate1);
         panelDate1.setLayout(panelDate1Layout);
         // The date picker prefers 399 pixels and stretches; the label takes 90 pixels and the
         // button 30.
         panelDate1Layout.setHorizontalGroup(
             panelDate1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelDate1Layout.createSequentialGroup()
                 .addComponent(lblDate1, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(fldDate1, GroupLayout.DEFAULT_SIZE, 399, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnDate1, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelDate1Layout.setVerticalGroup(
             panelDate1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelDate1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(lblDate1)
                 .addComponent(btnDate1, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(fldDate1, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );

         btnDate4.setFont(THEMIS.fontButton);
         btnDate4.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnDate4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnDate4.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         // The second date row: btnDate4 writes the attDate2 attribute.
         btnDate4.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnDate4ActionPerformed(evt);
             }
         });

         lblDate4.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblDate4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblDate4.text")); // NOI18N

         fldDate4.setFont(THEMIS.fontTextfield);
         fldDate4.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.fldDate4ActionPerformed(evt);
             }
         });

         GroupLayout panelDate4Layout = new GroupLayout(panelDate4);
         panelDate4.setLayout(panelDate4Layout);
         panelDate4Layout.setHorizontalGroup(
             panelDate4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelDate4Layout.createSequentialGroup()
                 .addComponent(lblDate4, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(fldDate4, GroupLayout.DEFAULT_SIZE, 399, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnDate4, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelDate4Layout.setVerticalGroup(
             panelDate4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelDate4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(lblDate4)
                 .addComponent(btnDate4, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(fldDate4, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );

         btnDate5.setFont(THEMIS.fontButton);
         btnDate5.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnDate5, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnDate5.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         // The third date row: btnDate5 writes the attDate3 attribute.
         btnDate5.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnDate5ActionPerformed(evt);
             }
         });

         lblDate5.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblDate5, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblDate5.text")); // NOI18N

         fldDate5.setFont(THEMIS.fontTextfield);
         fldDate5.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.fldDate5ActionPerformed(evt);
             }
         });

         GroupLayout panelDate5Layout = new GroupLayout(panelDate5);
         panelDate5.setLayout(panelDate5Layout);
         panelDate5Layout.setHorizontalGroup(
             panelDate5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelDate5Layout.createSequentialGroup()
                 .addComponent(lblDate5, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(fldDate5, GroupLayout.DEFAULT_SIZE, 399, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnDate5, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelDate5Layout.setVerticalGroup(
             panelDate5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelDate5Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(lblDate5)
                 .addComponent(btnDate5, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(fldDate5, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );

         btnDate6.setFont(THEMIS.fontButton);
         btnDate6.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnDate6, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnDate6.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         // The fourth date row: btnDate6 writes the attDate4 attribute.
         btnDate6.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnDate6ActionPerformed(evt);
             }
         });

         lblDate6.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblDate6, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblDate6.text")); // NOI18N

         fldDate6.setFont(THEMIS.fontTextfield);
         fldDate6.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.fldDate6ActionPerformed(evt);
             }
         });

         GroupLayout panelDate6Layout = new GroupLayout(panelDate6);
         panelDate6.setLayout(panelDate6Layout);
         panelDate6Layout.setHorizontalGroup(
             panelDate6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelDate6Layout.createSequentialGroup()
                 .addComponent(lblDate6, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(fldDate6, GroupLayout.DEFAULT_SIZE, 399, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnDate6, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelDate6Layout.setVerticalGroup(
             panelDate6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelDate6Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(lblDate6)
                 .addComponent(btnDate6, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(fldDate6, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );

         fldQRcode.setFont(THEMIS.fontTextfield);
         // Starts with the bundle's text; the field's content at click time becomes the barcode
         // value for every location.
         fldQRcode.setText(org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.fldQRcode.text")); // NOI18N
         fldQRcode.setPreferredSize(new java.awt.Dimension(220, 30));

         btnQRcode.setFont(THEMIS.fontButton);
         btnQRcode.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnQRcode, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnQRcode.text")); // NOI18N
         btnQRcode.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnQRcode.setPreferredSize(new java.awt.Dimension(95, 30));
         btnQRcode.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnQRcodeActionPerformed(evt);
             }
         });

         jLabel16.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(jLabel16, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel16.text")); // NOI18N

         // Each row panel stretches to the width of jPanel7; panelDimension prefers 535 pixels,
         // which sets the column's preferred width.
         GroupLayout jPanel7Layout = new GroupLayout(jPanel7);
         jPanel7.setLayout(jPanel7Layout);
         jPanel7Layout.setHorizontalGroup(
             jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addComponent(panelDocuments, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
             .addComponent(panelQuantity, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
             .addComponent(panelPlan, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
             .addComponent(panelList1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
             .addComponent(panelList2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
             .addComponent(panelDimension, GroupLayout.DEFAULT_SIZE, 535, Short.MAX_VALUE)
             .addComponent(panelList3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
             .addComponent(panelList4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
             .addComponent(panelFlag1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
             .addComponent(panelFlag2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
             .addComponent(panelFlag3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
             .addComponent(panelFlag4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
             .addComponent(panelDate1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
             .addComponent(panelDate4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
             .addComponent(panelDate5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
             .addComponent(panelDate6, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
             .addGroup(jPanel7Layout.createSequentialGroup()
                 .addComponent(jLabel16, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(fldQRcode, GroupLayout.DEFAULT_SIZE, 399, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnQRcode, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         // Vertical order: the four lists, the QR code row, quantity, documents, plan, dimensions
         // (fixed at 77 pixels), the four flags and the four dates. The QR code widgets sit
         // directly in jPanel7 rather than in a row panel, so the constructor has no panel to hide
         // for them.
         jPanel7Layout.setVerticalGroup(
             jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(GroupLayout.Alignment.TRAILING, jPanel7Layout.createSequentialGroup()
                 .addContainerGap()
                 .addComponent(panelList1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(panelList2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(panelList3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(panelList4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                     .addComponent(jLabel16)
                     .addComponent(fldQRcode, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                     .addComponent(btnQRcode, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(panelQuantity, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(panelDocuments, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(panelPlan, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(panelDimension, GroupLayout.PREFERRED_SIZE, 77, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(panelFlag1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(panelFlag2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(panelFlag3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(panelFlag4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(panelDate1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(panelDate4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(panelDate5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(panelDate6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
         );

         // Vertical separator between the two columns; the main layout fixes it at 4 pixels wide.
         jSeparator2.setOrientation(javax.swing.SwingConstants.VERTICAL);

         lblLocCode2.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblLocCode2, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblLocCode2.text")); // NOI18N

         fldCode2.setFont(THEMIS.fontTextfield);
         fldCode2.setText(org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.fldCode2.text")); // NOI18N
         fldCode2.setPreferredSize(new java.awt.Dimension(220, 30));

         btnCode1.setFont(THEMIS.fontButton);
         btnCode1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnCode1, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnCode1.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnCode1.setPreferredSize(new java.awt.Dimension(95, 30));
         // Second text row: btnCode1 writes fldCode2 under attText2's code, so the numbering of
         // button, field and attribute differs here.
         btnCode1.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnCode1ActionPerformed(evt);
             }
         });

         GroupLayout panelCode2Layout = new GroupLayout(panelCode2);
         panelCode2.setLayout(panelCode2Layout);
         panelCode2Layout.setHorizontalGroup(
             panelCode2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelCode2Layout.createSequentialGroup()
                 .addComponent(lblLocCode2, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(fldCode2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnCode1, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelCode2Layout.setVerticalGroup(
             panelCode2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelCode2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(lblLocCode2)
                 .addComponent(fldCode2, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(btnCode1, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );

         lblText4.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblText4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblText4.text")); // NOI18N

         fldText4.setFont(THEMIS.fontTextfield);
         fldText4.setText(org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.fldText4.text")); // NOI18N
         fldText4.setPreferredSize(new java.awt.Dimension(220, 30));

         btnText4.setFont(THEMIS.fontButton);
         btnText4.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnText4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnText4.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnText4.setPreferredSize(new java.awt.Dimension(95, 30));
         // Fourth text row: fldText4's content is written under attText4's code.
         btnText4.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnText4ActionPerformed(evt);
             }
         });

         GroupLayout panelText4Layout = new GroupLayout(panelText4);
         panelText4.setLayout(panelText4Layout);
         panelText4Layout.setHorizontalGroup(
             panelText4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelText4Layout.createSequentialGroup()
                 .addComponent(lblText4, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(fldText4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnText4, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelText4Layout.setVerticalGroup(
             panelText4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelText4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(lblText4)
                 .addComponent(fldText4, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(btnText4, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );

         lblText3.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblText3, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblText3.text")); // NOI18N

         fldText3.setFont(THEMIS.fontTextfield);
         fldText3.setText(org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.fldText3.text")); // NOI18N
         fldText3.setPreferredSize(new java.awt.Dimension(220, 30));

         btnText3.setFont(THEMIS.fontButton);
         btnText3.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnText3, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnText3.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnText3.setPreferredSize(new java.awt.Dimension(95, 30));
         btnText3.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnText3ActionPerformed(evt);
             }
         });

         GroupLayout panelText3Layout = new GroupLayout(panelText3);
         panelText3.setLayout(panelText3Layout);
         panelText3Layout.setHorizontalGroup(
             panelText3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelText3Layout.createSequentialGroup()
                 .addComponent(lblText3, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(fldText3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnText3, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         // The trailing zero gap only closes the sequence; this row is still as tall as its
         // 30-pixel field and button.
         panelText3Layout.setVerticalGroup(
             panelText3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelText3Layout.createSequentialGroup()
                 .addGroup(panelText3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                     .addComponent(lblText3)
                     .addComponent(fldText3, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                     .addComponent(btnText3, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
                 .addGap(0, 0, 0))
         );

         lblLocCode1.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblLocCode1, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblLocCode1.text")); // NOI18N

         fldCode1.setFont(THEMIS.fontTextfield);
         fldCode1.setText(org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.fldCode1.text")); // NOI18N
         fldCode1.setPreferredSize(new java.awt.Dimension(220, 30));

         btnCode.setFont(THEMIS.fontButton);
         btnCode.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnCode, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnCode.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnCode.setPreferredSize(new java.awt.Dimension(95, 30));
         // First text row: btnCode writes fldCode1 under attText1's code.
         btnCode.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnCodeActionPerformed(evt);
             }
         });

         GroupLayout panelCode1Layout = new GroupLayout(panelCode1);
         panelCode1.setLayout(panelCode1Layout);
         panelCode1Layout.setHorizontalGroup(
             panelCode1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelCode1Layout.createSequentialGroup()
                 .addComponent(lblLocCode1, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(fldCode1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnCode, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelCode1Layout.setVerticalGroup(
             panelCode1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelCode1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(lblLocCode1)
                 .addComponent(fldCode1, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(btnCode, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );

         lblLangtext1.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblLangtext1, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblLangtext1.text")); // NOI18N

         fldLangtext1.setFont(THEMIS.fontTextfield);
         fldLangtext1.setText(org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.fldLangtext1.text")); // NOI18N
         fldLangtext1.setPreferredSize(new java.awt.Dimension(220, 30));

         btnLangtext1.setFont(THEMIS.fontButton);
         btnLangtext1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnLangtext1, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnLangtext1.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnLangtext1.setPreferredSize(new java.awt.Dimension(95, 30));
         // Long-text rows 1 to 4 follow the same pattern, each writing its field under the code of
         // the matching attLangtext attribute.
         btnLangtext1.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnLangtext1ActionPerformed(evt);
             }
         });

         GroupLayout panelLangtext1Layout = new GroupLayout(panelLangtext1);
         panelLangtext1.setLayout(panelLangtext1Layout);
         panelLangtext1Layout.setHorizontalGroup(
             panelLangtext1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelLangtext1Layout.createSequentialGroup()
                 .addComponent(lblLangtext1, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(fldLangtext1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnLangtext1, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelLangtext1Layout.setVerticalGroup(
             panelLangtext1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelLangtext1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(lblLangtext1)
                 .addComponent(fldLangtext1, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(btnLangtext1, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );

         lblLangtext2.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblLangtext2, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblLangtext2.text")); // NOI18N

         fldLangtext2.setFont(THEMIS.fontTextfield);
         fldLangtext2.setText(org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.fldLangtext2.text")); // NOI18N
         fldLangtext2.setPreferredSize(new java.awt.Dimension(220, 30));

         btnLangtext2.setFont(THEMIS.fontButton);
         btnLangtext2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnLangtext2, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnLangtext2.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnLangtext2.setPreferredSize(new java.awt.Dimension(95, 30));
         btnLangtext2.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnLangtext2ActionPerformed(evt);
             }
         });

         GroupLayout panelLangtext2Layout = new GroupLayout(panelLangtext2);
         panelLangtext2.setLayout(panelLangtext2Layout);
         panelLangtext2Layout.setHorizontalGroup(
             panelLangtext2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelLangtext2Layout.createSequentialGroup()
                 .addComponent(lblLangtext2, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(fldLangtext2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnLangtext2, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelLangtext2Layout.setVerticalGroup(
             panelLangtext2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelLangtext2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(lblLangtext2)
                 .addComponent(fldLangtext2, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(btnLangtext2, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );

         lblLangtext3.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblLangtext3, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblLangtext3.text")); // NOI18N

         fldLangtext3.setFont(THEMIS.fontTextfield);
         fldLangtext3.setText(org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.fldLangtext3.text")); // NOI18N
         fldLangtext3.setPreferredSize(new java.awt.Dimension(220, 30));

         btnLangtext3.setFont(THEMIS.fontButton);
         btnLangtext3.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnLangtext3, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnLangtext3.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnLangtext3.setPreferredSize(new java.awt.Dimension(95, 30));
         btnLangtext3.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnLangtext3ActionPerformed(evt);
             }
         });

         GroupLayout panelLangtext3Layout = new GroupLayout(panelLangtext3);
         panelLangtext3.setLayout(panelLangtext3Layout);
         panelLangtext3Layout.setHorizontalGroup(
             panelLangtext3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelLangtext3Layout.createSequentialGroup()
                 .addComponent(lblLangtext3, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(fldLangtext3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnLangtext3, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelLangtext3Layout.setVerticalGroup(
             panelLangtext3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelLangtext3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(lblLangtext3)
                 .addComponent(fldLangtext3, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(btnLangtext3, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );

         lblLangtext4.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblLangtext4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblLangtext4.text")); // NOI18N

         fldLangtext4.setFont(THEMIS.fontTextfield);
         fldLangtext4.setText(org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.fldLangtext4.text")); // NOI18N
         fldLangtext4.setPreferredSize(new java.awt.Dimension(220, 30));

         btnLangtext4.setFont(THEMIS.fontButton);
         btnLangtext4.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnLangtext4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnLangtext4.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnLangtext4.setPreferredSize(new java.awt.Dimension(95, 30));
         btnLangtext4.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnLangtext4ActionPerformed(evt);
             }
         });

         GroupLayout panelLangtext4Layout = new GroupLayout(panelLangtext4);
         panelLangtext4.setLayout(panelLangtext4Layout);
         panelLangtext4Layout.setHorizontalGroup(
             panelLangtext4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelLangtext4Layout.createSequentialGroup()
                 .addComponent(lblLangtext4, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(fldLangtext4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnLangtext4, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelLangtext4Layout.setVerticalGroup(
             panelLangtext4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelLangtext4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(lblLangtext4)
                 .addComponent(fldLangtext4, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(btnLangtext4, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );

         // jPanel6 and jPanel7 are added with PREFERRED_SIZE bounds, so they keep their preferred
         // widths, while the code, text and long-text rows in the left column stretch to that
         // column's width.
         GroupLayout layout = new GroupLayout(this);
         this.setLayout(layout);
         layout.setHorizontalGroup(
             layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(layout.createSequentialGroup()
                 .addContainerGap()
                 .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                     .addComponent(lblTitle, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                     .addGroup(layout.createSequentialGroup()
                         .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                             .addComponent(jPanel6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                             .addComponent(panelCode2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                             .addComponent(panelText4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                             .addComponent(panelText3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                             .addComponent(panelCode1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                             .addComponent(panelLangtext1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                             .addComponent(panelLangtext2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                             .addComponent(panelLangtext4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                             .addComponent(panelLangtext3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                         .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                         .addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, 4, GroupLayout.PREFERRED_SIZE)
                         .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                         .addComponent(jPanel7, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                         .addContainerGap())))
         );
         // Below the title, jSeparator2 spans the height of both columns, which start at the same
         // top. The trailing gap of 0 to unlimited pixels, preferring 14, absorbs extra height.
         layout.setVerticalGroup(
             layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(layout.createSequentialGroup()
                 .addContainerGap()
                 .addComponent(lblTitle)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                     .addGroup(layout.createSequentialGroup()
                         .addComponent(jSeparator2)
                         .addContainerGap())
                     .addGroup(layout.createSequentialGroup()
                         .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                             .addGroup(layout.createSequentialGroup()
                                 .addComponent(jPanel6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                 .addComponent(panelCode1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                 .addComponent(panelCode2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                 .addComponent(panelText3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                 .addComponent(panelText4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                 .addComponent(panelLangtext1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                 .addComponent(panelLangtext2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                 .addComponent(panelLangtext3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                 .addComponent(panelLangtext4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                             .addComponent(jPanel7, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                         .addGap(0, 14, Short.MAX_VALUE))))
         );
     }

    /**
     * Confirms, then sets the title of every selected location to the field text, empty text
     * included. The message is the count followed by the bundle text formatted with the title, so
     * three locations and the title Pump give a message starting with 3.
     */
    private void btnTitelActionPerformed(java.awt.event.ActionEvent evt) {
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(ids.size() + MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE_INFO"), fldTitle.getText()));
        if (yesNo) {
            // showProgressDialogAndRun returns only after UpdateTextAttribute.run has finished, so
            // locationSaved runs once every location has been saved. true requests the detail
            // label that shows each location's title passed to ph.progress.
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(
                    "title", fldTitle.getText()), ResourceBundle.getBundle(
                    "at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE_TITLE "), true);
            locationSaved();
        }
    }

    /**
     * Description counterpart of the title button: the text area's full content, including line
     * breaks, becomes the description of every location.
     */
    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(ids.size() + MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_DESCRIPTION_INFO"), fldDescription.getText()));
        if (yesNo) {
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(
                    "description", fldDescription.getText()),
                                                   ResourceBundle.getBundle(
                    "at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_DESCRIPTION_TITLE"), true);
            locationSaved();
        }
    }

    /**
     * Index 0 is the placeholder, so it sends -1; any other index sends the selected summary's id
     * to the icon relation of every location.
     */
    private void jButton3ActionPerformed(java.awt.event.ActionEvent evt) {
        // The selected item's toString, which is the placeholder text at index 0, is what the
        // confirmation shows.
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(ids.size() + MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_ICON_INFO"), iconCombo.getSelectedItem()));
        if (yesNo) {
            if (iconCombo.getSelectedIndex() > 0) {
                ProgressUtils.showProgressDialogAndRun(
                        new UpdateTextAttribute("icon",
                                                ((CmsElementSummary) iconCombo.
                        getSelectedItem()).getId()),
                        ResourceBundle.getBundle(
                        "at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_ICON_TITLE"), true);
            } else {
                // The (long) cast selects the (String, long) constructor, which fills relationId;
                // val stays null.
                ProgressUtils.showProgressDialogAndRun(
                        new UpdateTextAttribute("icon", (long) -1),
                        ResourceBundle.getBundle(
                        "at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_ICON_TITLE"), true);
            }
            locationSaved();
        }
    }

    /**
     * Adds the selected document to each location's infos relation. A placeholder selection still
     * shows the confirmation but then does nothing, because the index check follows it.
     */
    private void jButton4ActionPerformed(java.awt.event.ActionEvent evt) {
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(ids.size() + MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_INFO_INFO"), infoCombo.getSelectedItem()));
        if (yesNo && (infoCombo.getSelectedIndex() > 0)) {
            // The three-argument constructor sets addInfo to true, which makes run add the id
            // rather than delete it.
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(
                    "info", ((CmsElementSummary) infoCombo.getSelectedItem()).
                    getId(), true), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_INFO_TITLE"), true);
            locationSaved();
        }
    }

    /**
     * Sets or clears the plan of every selected location; index 0, the removePlanRef placeholder,
     * sends -1.
     */
    private void jButton5ActionPerformed(java.awt.event.ActionEvent evt) {
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(ids.size()
                + MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_PLAN_INFO"),
                                       planCombo.getSelectedItem()));
        if (yesNo) {
            if (planCombo.getSelectedIndex() > 0) {
                ProgressUtils.showProgressDialogAndRun(
                        new UpdateTextAttribute("plan",
                                                ((CmsElementSummary) planCombo.
                        getSelectedItem()).getId()),
                        ResourceBundle.getBundle(
                        "at/grid/themis/application/planviewer/Bundle").getString(
                        "UPDATE_LOCATION_PLAN_TITLE"), true);
            } else {
                ProgressUtils.showProgressDialogAndRun(
                        new UpdateTextAttribute("plan", (long) -1),
                        ResourceBundle.getBundle(
                        "at/grid/themis/application/planviewer/Bundle").getString(
                        "UPDATE_LOCATION_PLAN_TITLE"), true);
            }
            locationSaved();
            // Read only after the whole batch, so one dialog covers every skipped location;
            // resetting it keeps the next plan batch from reporting an earlier batch's skips.
            if (mapRefNotAssigned) {
                Dialogs.getInstance().showInfoDialog(
                        ResourceBundle.getBundle(
                        "at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.noMapRef.text"));
                mapRefNotAssigned = false;
            }
        }
    }

    /**
     * Here the bundle text is formatted with the selected item first and the count second, unlike
     * the handlers that prepend the count to the message.
     */
    private void btnRemoveInfoActionPerformed(java.awt.event.ActionEvent evt) {
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_REMOVE_INFO_INFO"),
                infoCombo.getSelectedItem(), ids.size()));
        if (yesNo && (infoCombo.getSelectedIndex() > 0)) {
            // run compares att with fixed names, so the removal reaches run's info branch only if
            // the INFO bundle entry reads exactly info. false turns that branch into a delete.
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(
                    ResourceBundle.getBundle(
                    "at/grid/themis/application/planviewer/Bundle").getString(
                    "INFO"),
                    ((CmsElementSummary) infoCombo.getSelectedItem())
                    .getId(), false), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_REMOVE_INFO_TITLE"), true);
            locationSaved();
        }
    }

    /**
     * Index 0 is the LIST_NONE placeholder, so applying it is refused with an info dialog before
     * any confirmation is shown.
     */
    private void btnTemplateLocationActionPerformed(java.awt.event.ActionEvent evt) {
        if (comboLocTemplate.getSelectedIndex() <= 0) {
            Dialogs.getInstance().showInfoDialog(ResourceBundle.getBundle(
                    "at/grid/themis/application/planviewer/Bundle").getString("WARNING_SELECT_LOCATION_FIRST"));
            return;
        }
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle")
                .getString("UPDATE_LOCATION_APLLY_TEMPLATE_INFO"),
                ids.size(), comboLocTemplate.getSelectedItem()));
        if (yesNo) {
            if (comboLocTemplate.getSelectedIndex() > 0) {
                // Checked, the batch uses locationtemplatelink and run calls applyLinkTo;
                // unchecked, it uses locationtemplate and run calls applyTo. The template is
                // loaded again for every location.
                if (chkTemplateLink.isSelected()) {
                    ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute("locationtemplatelink", ((CmsBasicElement) comboLocTemplate.getSelectedItem()).getId()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_APPLY_TEMPLATE_TITLE"), true);
                } else {
                    ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute("locationtemplate", ((CmsBasicElement) comboLocTemplate.getSelectedItem()).getId()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_APPLY_TEMPLATE_TITLE"), true);
                }
            }
            locationSaved();
        }
    }

    /**
     * Writes fldCode1 under attText1's CMS code. The message is formatted with the count, the
     * attribute label and the new text, and the progress title is the label followed by the update
     * text.
     */
    private void btnCodeActionPerformed(java.awt.event.ActionEvent evt) {
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"),
                ids.size(),
                attText1.getLabel(), fldCode1.getText()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE"));
        if (yesNo) {
            // The attribute name comes from getCmsCode, and run's text branch handles it only if
            // that code starts with code or text.
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(
                    attText1.
                    getCmsCode(), fldCode1.getText()),
                                                   attText1.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }

    /**
     * The quantity is stored as the raw field text; nothing here checks that it is numeric.
     */
    private void btnQuantityActionPerformed(java.awt.event.ActionEvent evt) {
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(ids.size() + MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_QUANTITY_INFO"), fldQuantity.getText()));
        if (yesNo) {
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(
                    "quantity", fldQuantity.getText()),
                                                   ResourceBundle.getBundle(
                    "at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_QUANTITY_TITLE"), true);
            locationSaved();
        }
    }

    /**
     * Index 0 is the dash placeholder and sends -1; any other index sends the selected group's id
     * to the locationgroup relation.
     */
    private void btnLocGroupActionPerformed(java.awt.event.ActionEvent evt) {
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_GROUP_INFO"),
                ids.size(), comboLocGroup.getSelectedItem()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE"));
        if (yesNo) {
            if (comboLocGroup.getSelectedIndex() > 0) {
                ProgressUtils.showProgressDialogAndRun(
                        new UpdateTextAttribute("locationgroup",
                                                ((CmsElementSummary) comboLocGroup.
                        getSelectedItem()).getId()),
                        ResourceBundle.getBundle(
                        "at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_GROUP_TITLE"), true);
            } else {
                ProgressUtils.showProgressDialogAndRun(
                        new UpdateTextAttribute("locationgroup", (long) -1),
                        ResourceBundle.getBundle(
                        "at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_GROUP_TITLE"), true);

            }
            locationSaved();
        }
    }

    /**
     * Second text row: writes fldCode2 under attText2's code, with the same message and prefix
     * rule as btnCodeActionPerformed.
     */
    private void btnCode1ActionPerformed(java.awt.event.ActionEvent evt) {
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"),
                ids.size(),
                attText2.getLabel(), fldCode2.getText()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE"));
        if (yesNo) {
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(
                    attText2.
                    getCmsCode(), fldCode2.getText()),
                                                   attText2.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }

    /**
     * Index 0 sends -1; any other index sends the KeytableRecord id to the key attribute named by
     * attList1's code, which run's list branch handles only if that code starts with list.
     */
    private void btnListActionPerformed(java.awt.event.ActionEvent evt) {
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_LIST_INFO"),
                ids.size(), attList1.getLabel(),
                comboList1.getSelectedItem()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE"));
        if (yesNo) {
            if (comboList1.getSelectedIndex() > 0) {
                ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(
                        attList1.
                        getCmsCode(),
                        ((KeytableRecord) comboList1.getSelectedItem()).id), attList1.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            } else {
                ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(
                        attList1.getCmsCode(), (long) -1),
                                                       attList1.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            }
            locationSaved();
        }
    }

    /**
     * Two checks run before any confirmation: an observation template must be chosen, and the
     * selection manager must have a current event id of 0 or more.
     */
    private void btnTemplateAddObsActionPerformed(java.awt.event.ActionEvent evt) {
        if (comboObsTemplate.getSelectedIndex() <= 0) {
            Dialogs.getInstance().showInfoDialog(ResourceBundle.getBundle(
                    "at/grid/themis/application/planviewer/Bundle").getString("WARNING_SELECT_OBSERVATION_FIRST"));
            return;
        }

        if (project.getSelectionManager().getCurrentEventId() < 0) {
            Dialogs.getInstance().showErrorDialog("error.no-current-event");
            return;
        }
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_OBSERVATION_INFO"),
                ids.size(),
                comboObsTemplate.getSelectedItem()));
        if (yesNo) {
            // The measure is passed as the selected measure entry's toString; run drops it when it
            // is empty or equals the LIST_NONE bundle text.
            if (comboObsTemplate.getSelectedIndex() > 0) {
                ProgressUtils.showProgressDialogAndRun(
                        new UpdateTextAttribute("observationtemplate",
                                                ((CmsBasicElement) comboObsTemplate.
                        getSelectedItem()).getId(), comboMeasureTemplate.
                        getSelectedItem().toString()),
                        ResourceBundle.getBundle(
                        "at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_OBSERVATION_TITLE"), true);
            }
            locationSaved();
        }
    }

    /**
     * The count is prepended to an unformatted bundle text; all four field texts go into one
     * batch, and run skips the ones left empty.
     */
    private void btnChangeDimensionActionPerformed(java.awt.event.ActionEvent evt) {
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(ids.size() + ResourceBundle.getBundle(
                "at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_DIMENSION_INFO"));
        if (yesNo) {
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(
                    "dimensions", fldWidth.getText(), fldHeight.getText(),
                    fldDiameter.getText(), fldArea.getText()),
                                                   ResourceBundle.getBundle(
                    "at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_DIMENSION_TITLE"), true);
            locationSaved();
        }
    }

    /**
     * Three cases for the group selection: none (null, e.g. while the list is being cleared) loads
     * every location template unfiltered; the placeholder (id -1) loads the templates that have no
     * group; a real group loads the templates that refer to it.
     */
    private void comboLocGroupTemplateItemStateChanged(java.awt.event.ItemEvent evt) {
        CmsBasicElement ele = (CmsBasicElement) comboLocGroupTemplate.
                getSelectedItem();

        long id = ele == null ? -1 : ele.getId();
        String relationattribute = ele == null ? null : "locationgroup";
        loadTemplates("locationtemplate", comboLocTemplate, relationattribute, id);
    }

    /**
     * Same three cases one level down: the location template's id filters the observation
     * templates on their location relation.
     */
    private void comboLocTemplateItemStateChanged(java.awt.event.ItemEvent evt) {
        CmsBasicElement ele = (CmsBasicElement) comboLocTemplate.getSelectedItem();

        long id = ele == null ? -1 : ele.getId();
        String relationattribute = ele == null ? null : "location";
        loadTemplates("observationtemplate", comboObsTemplate, relationattribute, id);
    }

    /**
     * Last cascade step: the observation template's id filters the measure templates on their
     * observationtemplate relation.
     */
    private void comboObsTemplateItemStateChanged(java.awt.event.ItemEvent evt) {
        CmsBasicElement ele = (CmsBasicElement) comboObsTemplate.getSelectedItem();

        long id = ele == null ? -1 : ele.getId();
        String relationattribute = ele == null ? null : "observationtemplate";
        loadTemplates("measuretemplate", comboMeasureTemplate, relationattribute, id);

    }

    /**
     * Second list row: same flow as btnListActionPerformed, using attList2 and comboList2.
     */
    private void btnList2ActionPerformed(java.awt.event.ActionEvent evt) {
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_LIST_INFO"),
                ids.size(), attList2.getLabel(),
                comboList2.getSelectedItem()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE"));
        if (yesNo) {
            if (comboList2.getSelectedIndex() > 0) {
                ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(
                        attList2.getCmsCode(),
                        ((KeytableRecord) comboList2.getSelectedItem()).id), attList2.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            } else {
                ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(
                        attList2.getCmsCode(), (long) -1),
                                                       attList2.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            }
            locationSaved();
        }
    }

    /**
     * Third text row: writes fldText3 under attText3's code with the shared CODE_INFO_X
     * confirmation.
     */
    private void btnText3ActionPerformed(java.awt.event.ActionEvent evt) {
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"),
                ids.size(),
                attText3.getLabel(), fldText3.getText()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE"));
        if (yesNo) {
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(
                    attText3.getCmsCode(), fldText3.getText()), attText3.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }

    /**
     * Fourth text row: writes fldText4 under attText4's code.
     */
    private void btnText4ActionPerformed(java.awt.event.ActionEvent evt) {
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"),
                                                                                 ids.size(),
                                                                                 attText4.getLabel(), fldText4.getText()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE"));
        if (yesNo) {
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(
                    attText4.getCmsCode(), fldText4.getText()), attText4.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();

        }
    }

    /**
     * Long-text rows use the same confirmation key as the text rows; run's longtext branch handles
     * them only if the attribute code starts with longtext.
     */
    private void btnLangtext1ActionPerformed(java.awt.event.ActionEvent evt) {
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"),
                                                                                 ids.size(),
                                                                                 attLangtext1.getLabel(), fldLangtext1.getText()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE"));
        if (yesNo) {
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(
                    attLangtext1.getCmsCode(), fldLangtext1.getText()), attLangtext1.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }

    /**
     * Second long-text row: writes fldLangtext2 under attLangtext2's code.
     */
    private void btnLangtext2ActionPerformed(java.awt.event.ActionEvent evt) {
        boolean yesNo = Dialogs.getInstance().showConfirmDialog(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"),
                                                                                 ids.size(),
                                                                                 attLangtext2.getLabel(), fldLangtext2.getText()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE"));
        if (yesNo) {
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(
                    attLangtext2.getCmsCode(), fldLangtext2.getText()), attLangtext2.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }

    /**
     * Fourth long-text row: the confirmation is tested directly in the if, with the same message
     * and title as the other long-text rows.
     */
    private void btnLangtext4ActionPerformed (ActionEvent evt) {
        if ( Dialogs.getInstance().showConfirmDialog( MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"), ids.size(), attLangtext4.getLabel(), fldLangtext4.getText()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE")) ) {
            ProgressUtils.showProgressDialogAndRun( new UpdateTextAttribute( attLangtext4.getCmsCode(),  fldLangtext4.getText()), attLangtext4.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }

    /**
     * Third long-text row: same flow as the fourth, using attLangtext3 and fldLangtext3.
     */
    private void btnLangtext3ActionPerformed (ActionEvent evt) {
        if ( Dialogs.getInstance().showConfirmDialog( MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"), ids.size(), attLangtext3.getLabel(), fldLangtext3.getText()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE")) ) {
            ProgressUtils.showProgressDialogAndRun( new UpdateTextAttribute( attLangtext3.getCmsCode(),  fldLangtext3.getText()), attLangtext3.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }    

    private void btnList3ActionPerformed (ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog( MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_LIST_INFO"), ids.size(), attList3.getLabel(), comboList3.getSelectedItem()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE"))) {
            if ( comboList3.getSelectedIndex() > 0 ) {
                ProgressUtils.showProgressDialogAndRun( new UpdateTextAttribute( attList3.getCmsCode(),  ((KeytableRecord)comboList3.getSelectedItem()).id), attList3.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            } else {
                // The int literal -1 widens to long, so the (String, long) constructor is chosen,
                // as with the explicit casts in the other list handlers.
                ProgressUtils.showProgressDialogAndRun( new UpdateTextAttribute( attList3.getCmsCode(), -1), attList3.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            }
            locationSaved();
        }
    }
    /**
     * Fourth list row: index 0 sends -1, any other index sends the selected KeytableRecord's id.
     */
    private void btnList4ActionPerformed (ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog( MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_LIST_INFO"), ids.size(), attList4.getLabel(), comboList4.getSelectedItem()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE"))) {
            if ( comboList4.getSelectedIndex() > 0 ) {
                ProgressUtils.showProgressDialogAndRun( new UpdateTextAttribute( attList4.getCmsCode(),  ((KeytableRecord)comboList4.getSelectedItem()).id), attList4.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            } else {
                ProgressUtils.showProgressDialogAndRun( new UpdateTextAttribute( attList4.getCmsCode(), -1), attList4.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            }
            locationSaved();
        }
    }

    /**
     * The confirmation shows the bundle's yes or no text for the checkbox state, and the batch
     * then sets the boolean attribute of every location to that state.
     */
    private void btnFlag1ActionPerformed (ActionEvent evt) {
        if ( Dialogs.getInstance().showConfirmDialog( MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"), ids.size(), attFlag1.getLabel(), (chkFlag1.isSelected() ? ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.yes.text") : ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.no.text") )), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE")) ) {
            // The (String, boolean) constructor fills valueBoolean; run's boolean-prefix branch
            // writes it when attFlag1's code starts with boolean.
            ProgressUtils.showProgressDialogAndRun( new UpdateTextAttribute( attFlag1.getCmsCode(), chkFlag1.isSelected()), attFlag1.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }

    private void btnFlag2ActionPerformed (ActionEvent evt) {
        if ( Dialogs.getInstance().showConfirmDialog( MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"), ids.size(), attFlag2.getLabel(), (chkFlag2.isSelected() ? ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.yes.text") : ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.no.text") )), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE")) ) {
            ProgressUtils.showProgressDialogAndRun( new UpdateTextAttribute( attFlag2.getCmsCode(), chkFlag2.isSelected()), attFlag2.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }

    private void btnFlag3ActionPerformed (ActionEvent evt) {
        if ( Dialogs.getInstance().showConfirmDialog( MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"), ids.size(), attFlag3.getLabel(), (chkFlag3.isSelected() ? ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.yes.text") : ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.no.text") )), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE")) ) {
            ProgressUtils.showProgressDialogAndRun( new UpdateTextAttribute( attFlag3.getCmsCode(), chkFlag3.isSelected()), attFlag3.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }

    private void btnFlag4ActionPerformed (ActionEvent evt) {
        if ( Dialogs.getInstance().showConfirmDialog( MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"), ids.size(), attFlag4.getLabel(), (chkFlag4.isSelected() ? ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.yes.text") : ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.no.text") )), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE")) ) {
            ProgressUtils.showProgressDialogAndRun( new UpdateTextAttribute( attFlag4.getCmsCode(), chkFlag4.isSelected()), attFlag4.getLabel() + ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }
   
    /**
     * With an empty picker, a fixed literal is shown instead of a date and the null date is passed
     * on to run; otherwise the date is formatted with Util.DATE_READ in the project's time zone.
     */
    private void btnDate1ActionPerformed (ActionEvent evt) {
        String date;
        if (fldDate1.getDate() == null) {
            date = "Datum wird entfernt";
        } else {
            date = Util.formatDate(fldDate1.getDate(), Util.DATE_READ, project.getTimeZone());
        }

        // The message is built by concatenation, e.g. for 4 locations: 4, the obsReceiveNotif
        // text, the attribute label, a line break and the date in single quotes.
        if ( Dialogs.getInstance().showConfirmDialog( ids.size() + " "+ ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.obsReceiveNotif.text") +" "+ attDate1.getLabel()+ "\n" + "'" + date + "'") ) {
            ProgressUtils.showProgressDialogAndRun( new UpdateTextAttribute( attDate1.getCmsCode(), fldDate1.getDate()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.refresh.text"), true);
            locationSaved();
        }
    }       

    private void fldDate1ActionPerformed (ActionEvent evt) {
    }       

    /**
     * Same flow as btnDate1ActionPerformed, but this row writes the second date attribute,
     * attDate2, from fldDate4.
     */
    private void btnDate4ActionPerformed (ActionEvent evt) {
        String date;
        if (fldDate4.getDate() == null) {
            date = "Datum wird entfernt";
        } else {
            date = Util.formatDate(fldDate4.getDate(), Util.DATE_READ, project.getTimeZone());
        }

        if ( Dialogs.getInstance().showConfirmDialog( ids.size() + " "+ ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.obsReceiveNotif.text") +" "+ attDate2.getLabel()+ "\n" + "'" + date + "'") ) {
            ProgressUtils.showProgressDialogAndRun( new UpdateTextAttribute( attDate2.getCmsCode(), fldDate4.getDate()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.refresh.text"), true);
            locationSaved();
        }
    }       

    private void fldDate4ActionPerformed (ActionEvent evt) {
    }       

    /**
     * Writes the third date attribute, attDate3, from fldDate5; an empty picker passes null.
     */
    private void btnDate5ActionPerformed (ActionEvent evt) {
        String date;
        if (fldDate5.getDate() == null) {
            date = "Datum wird entfernt";
        } else {
            date = Util.formatDate(fldDate5.getDate(), Util.DATE_READ, project.getTimeZone());
        }

        if ( Dialogs.getInstance().showConfirmDialog( ids.size() + " "+ ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.obsReceiveNotif.text") +" "+ attDate3.getLabel()+ "\n" + "'" + date + "'") ) {
            ProgressUtils.showProgressDialogAndRun( new UpdateTextAttribute( attDate3.getCmsCode(), fldDate5.getDate()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.refresh.text"), true);
            locationSaved();
        }
    }       

    private void fldDate5ActionPerformed (ActionEvent evt) {
    }       
    
    /**
     * Writes the fourth date attribute, attDate4, from fldDate6; an empty picker passes null.
     */
    private void btnDate6ActionPerformed (ActionEvent evt) {
        String date;
        if (fldDate6.getDate() == null) {
            date = "Datum wird entfernt";
        } else {
            date = Util.formatDate(fldDate6.getDate(), Util.DATE_READ, project.getTimeZone());
        }

        if ( Dialogs.getInstance().showConfirmDialog( ids.size() + " "+ ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.obsReceiveNotif.text") +" "+ attDate4.getLabel()+ "\n" + "'" + date + "'") ) {
            ProgressUtils.showProgressDialogAndRun( new UpdateTextAttribute( attDate4.getCmsCode(), fldDate6.getDate()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.refresh.text"), true);
            locationSaved();
        }
    }       

    private void fldDate6ActionPerformed (ActionEvent evt) {
    }       
        
    /**
     * The count is prepended to the formatted QRCODE_INFO text, and the field text is handed to
     * run under the name barcode as a plain text value.
     */
    private void btnQRcodeActionPerformed (ActionEvent evt) {
        if ( Dialogs.getInstance().showConfirmDialog( ids.size() + MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_QRCODE_INFO"), fldQRcode.getText())) ) {
            ProgressUtils.showProgressDialogAndRun( new UpdateTextAttribute( "barcode", fldQRcode.getText()), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("UPDATE_LOCATION_QRCODE_TITLE"), true);
            locationSaved();
        }
    }            

    /**
     * One batch update per confirmed button press. The constructor that is used decides which
     * fields are filled, and run loads each id in ids, applies the change named by att and saves
     * the location. Fields a constructor leaves unset keep their defaults: relationId 0, addInfo
     * true, valueBoolean false, and null strings and date.
     */
    class UpdateTextAttribute implements ProgressRunnable<String> {
        /**
         * Dispatch key for run: either a fixed name such as title, plan, dimensions or
         * observationtemplate, or an attribute code whose prefix (code, text, longtext, list,
         * date, boolean) selects the branch.
         */
        String att;
        String val;
        /**
         * Target element or key-record id; -1 is what the handlers send for placeholder entries.
         */
        long relationId;
        /**
         * Read only in the info branch: true adds relationId to the infos relation, false deletes
         * it.
         */
        boolean addInfo = true;
        boolean valueBoolean = false;
        Date valueDate = null;

        /**
         * Raw dimension texts; an empty string means leave that dimension unchanged.
         */
        String width;
        String height;
        String diameter;
        String area;
        /**
         * toString of the selected measure template, used only when observations are created.
         */
        String measure;

        /**
         * Text value for title, description, quantity, barcode and the text, code and long-text
         * attributes.
         */
        public UpdateTextAttribute( String att, String val) {
            this.att = att;
            this.val = val;
        }

        /**
         * Relation or key id for plan, icon, group, the lists and the location templates.
         */
        public UpdateTextAttribute( String att, long id) {
            this.att = att;
            this.relationId = id;
        }
        
        /**
         * Boolean value for the four flag attributes.
         */
        public UpdateTextAttribute( String att, boolean set) {
            this.att = att;
            this.valueBoolean = set;
        }

         /**
          * Observation-template id plus the measure text that goes into each created observation.
          */
         public UpdateTextAttribute( String att, long id, String measure) {
            this.att = att;
            this.relationId = id;
            this.measure = measure;
        }


        /**
         * Chains to the (String, long) constructor and then sets addInfo: true for adding a
         * document link, false for removing one.
         */
        public UpdateTextAttribute( String att, long id, boolean addInfo) {
            //info
            this(att, id);
            this.addInfo = addInfo;
        }

        /**
         * All four dimension texts at once, so a single batch writes them together.
         */
        public UpdateTextAttribute( String att, String width, String height, String diameter, String area) {
            //dimension
            this.att = att;
            this.width = width;
            this.height = height;
            this.diameter = diameter;
            this.area = area;
        }

        /**
         * Date value for the date attributes; null comes through when the picker is empty.
         */
        public UpdateTextAttribute( String att, Date dt) {
            //date
            this.att = att;
            this.valueDate = dt;
        }

        /**
         * Runs the batch behind the progress dialog and returns "" once every location has been
         * processed.
         */
        @Override
        public String run(ProgressHandle ph) {
            CmsLocation loc;
            CmsLocationTemplate template;
            CmsObservationTemplate observationTemplate;
            CmsObservation observation;
            // Units already completed, starting at 0 and reported to the progress handle as each
            // location starts.
            int count=0;

            // Worked case: with 3 ids the handle switches to 3 units and reports 0, 1 and 2 as
            // each location starts, because count is post-incremented.
            ph.switchToDeterminate( ids.size() );
            for ( long id : ids ) {
                // Each id is loaded again for the current user; the cast and the getTitle call
                // require every id in ids to load as a location.
                loc = (CmsLocation) project.loadElement( id, project.getUser() );
                ph.progress( loc.getTitle(), count++ );

                // Branch order matters: exact names are tested before and between the prefix
                // tests, so any new att beginning with code, text, longtext, list, date or boolean
                // is taken by the matching prefix branch first.
                if ("title".equals(att)) {
                    loc.setAttributeValue( att, val );
                } else if ("description".equals(att)) {
                    loc.setAttributeValue( att, val );
                } else if ("plan".equals(att)) {
                    // Worked case: with 3 locations of which one has no plan and an empty
                    // position, the other two get relationId, the third is left unchanged, and the
                    // flag makes jButton5 show one dialog afterwards.
                    if ( (loc.getRelationAttribute("plan").getFirstElementId() < 0) &&
                          loc.getAttributeValue("position").isEmpty()
                          ) {
                        mapRefNotAssigned = true;
                    } else {
                        // relationId may be -1 when the placeholder was chosen, and set receives
                        // it unchanged.
                        loc.getRelationAttribute("plan").set( relationId );
                    }
                } else if ("icon".equals(att)) {
                    loc.getRelationAttribute("icon").set( relationId );
                } else if ("locationgroup".equals(att)) {
                    loc.getRelationAttribute("locationgroup").set( relationId );
                } else if ("info".equals(att)) {
                    // A negative id changes nothing in either direction, for adding and for
                    // removing alike.
                    if ( relationId >=0 ) {
                        if (addInfo) {
                            loc.getRelationAttribute("infos").add( relationId );
                        } else {
                            loc.getRelationAttribute("infos").delete( relationId );
                        }
                    }
                } else if ( att.startsWith("code") || att.startsWith("text") )  {
                    loc.setAttributeValue( att, val );
                } else if ( att.startsWith("longtext") ) {
                    loc.setAttributeValue( att, val );
                } else if ("quantity".equals(att)) {
                    loc.setAttributeValue( att, val );
                } else if (att.startsWith("list")) {
                    // The key attribute receives the record id, or -1 from a list's index 0.
                    loc.getKeyAttribute(att).setValue( relationId );
                } else if (att.startsWith("date")) {
                    // valueDate may be null from an empty picker and is passed to setDate as it
                    // is.
                    loc.getDateAttribute(att).setDate(valueDate);
                } else if (att.startsWith("boolean")) {
                    loc.getBooleanAttribute(att).setValue( valueBoolean );
                } else if ( "dimensions".equals(att) ) {
                    // Worked case: width "12", height "", diameter "" and area "3.5" write only
                    // dimwidth and dimarea, as the texts were typed; height and diameter keep
                    // their current values.
                    if (!"".equals(width)) {
                        loc.setAttributeValue("dimwidth", width );
                    }
                    if ( !"".equals(height) ) {
                        loc.setAttributeValue("dimheight", height );
                    }
                    if ( !"".equals(diameter) ) {
                        loc.setAttributeValue("dimdiameter", diameter );
                    }
                    if ( !"".equals(area) ) {
                        loc.setAttributeValue( "dimarea", area  );
                    }
                } else if ("locationtemplate".equals(att)) {
                    // The template is loaded again for every location in the loop and applied to
                    // it with applyTo; applyLinkTo in the next branch is the linked variant.
                    template = (CmsLocationTemplate) project.loadElement(relationId, project.getUser());
                    template.applyTo(loc);
                } else if ("locationtemplatelink".equals(att)) {
                    template = (CmsLocationTemplate) project.loadElement(relationId, project.getUser());
                    template.applyLinkTo(loc);
                } else if ("observationtemplate".equals(att)) {
                    // For each location, a new observation is created, filled from the template,
                    // tied to the location, numbered with the location's next observation number
                    // and saved, and only then added to the location's observations relation.
                    observationTemplate = (CmsObservationTemplate) project.loadElement(relationId, project.getUser());
                    observation = (CmsObservation) project.createElement("observation");
                    // The measure is written only when it is non-empty and differs from the
                    // LIST_NONE bundle text. Because equals runs first, a null measure also ends
                    // up here as not written.
                    if (!"".equals(measure) && (measure != null) && !ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("LIST_NONE").equals(measure) ) {
                        observation.setAttributeValue("measure", measure);
                    }
                    observationTemplate.applyTo(observation);
                    observation.setLocation(loc);
                    observation.setNumber(loc.getNextObservationNumber());
                    observation.save();
                    loc.getRelationAttribute("observations").add(observation);
                } else if ( ("boolean1".equals(att)) || ("boolean2".equals(att)) || ("boolean3".equals(att)) || ("boolean4".equals(att)) ) {
                    loc.getBooleanAttribute(att).setValue( valueBoolean );
                } else if ( "date1".equals(att) || "date2".equals(att) || "date3".equals(att) || "date4".equals(att) ) {
                    loc.getDateAttribute(att).setDate(valueDate);
                }

                // Each location is saved inside the loop, one at a time, so if a later id fails
                // the locations before it stay saved; there is no rollback.
                loc.save();
            }
            // The callers ignore this result; all effects are on the saved locations and on
            // mapRefNotAssigned.
            return "";
        }
    }

}
