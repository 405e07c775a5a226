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

/**
 * Panel for editing multiple locations at once
 */
public class MultiLocationPanel extends javax.swing.JPanel {
    DefaultComboBoxModel<CmsElementSummary> iconModel = new DefaultComboBoxModel();
    DefaultComboBoxModel<CmsElementSummary> infoModel = new DefaultComboBoxModel();
    DefaultComboBoxModel<CmsElementSummary> infoModelRemove = new DefaultComboBoxModel();
    DefaultComboBoxModel<CmsElementSummary> planModel = new DefaultComboBoxModel();
    DefaultComboBoxModel<CmsElementSummary> groupModel = new DefaultComboBoxModel();
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    ThemisSettings settings = app.getSettings();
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
    ThemisAttribute attDate1;
    ThemisAttribute attDate2;
    ThemisAttribute attDate3;
    ThemisAttribute attDate4;
    ThemisAttribute attFlag1;
    ThemisAttribute attFlag2;
    ThemisAttribute attFlag3;
    ThemisAttribute attFlag4;
    ArrayList<Long> ids;
    private boolean mapRefNotAssigned = false;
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
    private JCheckBox chkTemplateLink;
    private JComboBox comboList1;
    private JComboBox comboList2;
    private JComboBox comboList3;
    private JComboBox comboList4;
    private JComboBox comboLocGroup;
    private JComboBox comboLocGroupTemplate;
    private JComboBox comboLocTemplate;
    private JComboBox comboMeasureTemplate;
    private JComboBox comboObsTemplate;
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
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject proj = app.getProject();
        // Viewers and users without a license leave before the selection is read, so neither
        // editor is ever opened for them.
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
            return;
        }
        ArrayList<Long> ids = proj.getSelectionManager().getSelectedLocationIds();
        // Only a selection of two or more goes to this panel. A single location goes to the full
        // editor instead.
        if (ids.size() > 1) {
            MultiLocationPanel p = new MultiLocationPanel(ids);
            String[] btnObsPanel = new String[]{ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("LocationListTopComponent.closeEditing.text")};
            // The option array has one entry, so the dialog shows a single close button and the
            // returned choice is never inspected.
            final JOptionPane panel = new JOptionPane(p, JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION, null, btnObsPanel, btnObsPanel[0]);
            try {
                final JDialog dialog = panel.createDialog(THEMIS.getMainWindow(), ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("LocationListTopComponent.editLocations.text"));
                dialog.setResizable(true);
                THEMIS.setDialogIcon(dialog);
                // createDialog builds a modal dialog, so this call blocks until the user closes
                // it.
                dialog.setVisible(true);
            } catch (Exception e) {

            }
        } else if (ids.size() == 1) {
            // The single location is loaded with the current user. A null result, such as an
            // element that cannot be loaded, opens nothing.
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
        // The list is kept as passed. Its size is later shown in the title label.
        ids = locationids;
        // This must run before the panel setup below, because it creates every panel, label and
        // combo that the following lines use.
        initComponents();            
        attGroup = settings.getLocationAttribute("group");
        attText1 = settings.getLocationAttribute("text1");
        attText2 = settings.getLocationAttribute("text2");
        attText3 = settings.getLocationAttribute("text3");
        attText4 = settings.getLocationAttribute("text4");
        // The long-text fields read the "longtext" keys, the dimension panel reads "size" and the
        // flag panels read the "boolean" keys.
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
        // A panel is shown when its attribute is in use, or when it is write-protected and the
        // current user is not an administrator. Every line below applies the same rule.
        panelGroup.setVisible(attGroup.isUsed() || (attGroup.isWriteprotected() && !app.isUserAdministrator()));
        panelCode1.setVisible(attText1.isUsed() || (attText1.isWriteprotected() && !app.isUserAdministrator()));
        panelCode2.setVisible(attText2.isUsed() || (attText2.isWriteprotected() && !app.isUserAdministrator()));
        panelText3.setVisible(attText3.isUsed() || (attText3.isWriteprotected() && !app.isUserAdministrator()));
        panelText4.setVisible(attText4.isUsed() || (attText4.isWriteprotected() && !app.isUserAdministrator()));
        panelLangtext1.setVisible(attLangtext1.isUsed() || (attLangtext1.isWriteprotected() && !app.isUserAdministrator()));
        panelLangtext2.setVisible(attLangtext2.isUsed() || (attLangtext2.isWriteprotected() && !app.isUserAdministrator()));
        panelLangtext3.setVisible(attLangtext3.isUsed() || (attLangtext3.isWriteprotected() && !app.isUserAdministrator()));
        panelLangtext4.setVisible(attLangtext4.isUsed() || (attLangtext4.isWriteprotected() && !app.isUserAdministrator()));
        panelList1.setVisible(attList1.isUsed() || (attList1.isWriteprotected() && !app.isUserAdministrator()));
        panelList2.setVisible(attList2.isUsed() || (attList2.isWriteprotected() && !app.isUserAdministrator()));
        panelList3.setVisible(attList3.isUsed() || (attList3.isWriteprotected() && !app.isUserAdministrator()));
        panelList4.setVisible(attList4.isUsed() || (attList4.isWriteprotected() && !app.isUserAdministrator()));
        panelFlag1.setVisible(attFlag1.isUsed() || (attFlag1.isWriteprotected() && !app.isUserAdministrator()));
        panelFlag2.setVisible(attFlag2.isUsed() || (attFlag2.isWriteprotected() && !app.isUserAdministrator()));
        panelFlag3.setVisible(attFlag3.isUsed() || (attFlag3.isWriteprotected() && !app.isUserAdministrator()));
        panelFlag4.setVisible(attFlag4.isUsed() || (attFlag4.isWriteprotected() && !app.isUserAdministrator()));
        panelDate1.setVisible(attDate1.isUsed() || (attDate1.isWriteprotected() && !app.isUserAdministrator()));
        // The date panels are numbered 1, 4, 5 and 6 but map to date attributes 1, 2, 3 and 4 in
        // that order. The labels below use the same mapping.
        panelDate4.setVisible(attDate2.isUsed() || (attDate2.isWriteprotected() && !app.isUserAdministrator()));
        panelDate5.setVisible(attDate3.isUsed() || (attDate3.isWriteprotected() && !app.isUserAdministrator()));
        panelDate6.setVisible(attDate4.isUsed() || (attDate4.isWriteprotected() && !app.isUserAdministrator()));
        panelQuantity.setVisible(attQuantity.isUsed() || (attQuantity.isWriteprotected() && !app.isUserAdministrator()));
        panelIcon.setVisible(attIcon.isUsed() || (attIcon.isWriteprotected() && !app.isUserAdministrator()));
        panelDocuments.setVisible(attDocuments.isUsed() || (attDocuments.isWriteprotected() && !app.isUserAdministrator()));        
        panelDescription.setVisible(attDescription.isUsed() || (attDescription.isWriteprotected() && !app.isUserAdministrator()));
        panelDimension.setVisible(attDimension.isUsed() || (attDimension.isWriteprotected() && !app.isUserAdministrator()));
                
        // Each combo gets a leading entry with id -1 ahead of the real elements.
        populateComboBox("info", infoModel, infoCombo);
        populateComboBox("plan", planModel, planCombo);
        populateComboBox("icon", iconModel, iconCombo);
        populateComboBox("locationgroup", groupModel, comboLocGroup);

        loadKeytable("list1", comboList1);
        loadKeytable("list2", comboList2);
        loadKeytable("list3", comboList3);
        loadKeytable("list4", comboList4);        
        
        //title
        lblTitle.setText(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("LABEL_TITLE"), Integer.toString(ids.size())));
        // Field labels come from the attribute settings, so their text follows the configuration
        // rather than the form.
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
        lblDate1.setText(attDate1.getLabel());
        // This label belongs to panelDate4 but shows attribute date2, matching the visibility
        // mapping above.
        lblDate4.setText(attDate2.getLabel());
        lblDate5.setText(attDate3.getLabel());
        lblDate6.setText(attDate4.getLabel());
        
        // The template combos are filled after the other combos and labels are set up.
        loadLocationTemplates();
        
        // The whole panel is hidden unless the license level is exactly FULL or APP.
        if (!ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.FULL)
                && !ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.APP)) {
            setVisible(false);
        }
    }
    
    /**
     * Fills the given model with elements of one type sorted by title and installs it on the
     * combo. The entry at index 0 has id -1. For plans its text comes from the removePlanRef
     * resource, and for other types it is "-". If the project is null or closed, the combo keeps
     * the model it already has.
     */
    private void populateComboBox(String elementtype, DefaultComboBoxModel model, JComboBox combo) {
        if (project != null && project.isOpen()) {
            CmsSqlSearch s = new CmsBasicSearch(project, project.getUser(), elementtype);
            s.setSort("el.title");
            s.addSelectMeta();
            SearchResult result = s.search();
            // This clears the combo's current model before the passed model is installed.
            combo.removeAllItems();
            if ("plan".equals(elementtype)) {
                // The id -1 marks the entry that stands for no element rather than a stored one.
                model.addElement(new CmsElementSummary(-1, ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("MultiLocationPanel.removePlanRef.text"), app.getSystemLanguage(), project, project.getUser())); //NOI18N
            } else {
                model.addElement(new CmsElementSummary(-1, "-", app.getSystemLanguage(), project, project.getUser())); //NOI18N
            }
            ArrayList<CmsElementSummary> recs = result.getResultAsElementSummary();
            for (CmsElementSummary rec : recs) {
                model.addElement(rec);
            }
            combo.setModel(model);
        }
    }
    
    /**
     * Replaces the combo's model with the entries of the named key table in the user's current
     * language. Nothing changes when the project is null or closed.
     */
    private void loadKeytable(String keytable, JComboBox combo) {
        if (project != null && project.isOpen()) {
            combo.setModel(CmsElementSwing.getComboBoxModel(project.getKeytable(keytable), project.getUser().getCurrentLanguage(), true, "-")); //NOI18N
        }
    }
    
    /**
     * At first only location groups are loaded. Location templates are loaded here only in the
     * branch below.
     */
    private void loadLocationTemplates() {
        //Load first all Location Groups and no Location Templates.

        //Load location groups
        loadTemplates("locationgroup", comboLocGroupTemplate, null, -1);
        //if the list holds a single entry, select it
        if (comboLocGroupTemplate.getModel().getSize() == 1) {
            comboLocGroupTemplate.setSelectedIndex(0);
        } else if (comboLocGroupTemplate.getModel().getSize() == 0) {
            //if no Location Groups are available, load all Location Templates, even without a group link
            loadTemplates("locationtemplate", comboLocTemplate, null, -1);
        }
    }
    
    /**
     * Refills the combo's existing model, which must be a DefaultComboBoxModel or the casts below
     * fail. A null relationattribute disables relation filtering. A negative parentId selects
     * templates with no relation, and any other value selects templates that refer to that parent.
     */
    private void loadTemplates(String elementtype, JComboBox cBox, String relationattribute, long parentId) {
        // Unlike populateComboBox, this does not check whether the project is open.
        CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), false);
        s.setElementtypes(elementtype);
        s.addSelectTitle("meta_title");
        s.setSort("el.title");
        if (relationattribute != null) {
            if (parentId < 0) {
                //search for templates without a relation 
                s.addWhereRelationNone(app.getProject().getDefaultElement(elementtype).getRelationAttribute(relationattribute));
            } else {
                //search for templates which refer to the given parent 
                s.addWhereRelationId(app.getProject().getDefaultElement(elementtype).getRelationAttribute(relationattribute), "=", Long.toString(parentId));
            }
        }
        SearchResult result = s.search();
        ((DefaultComboBoxModel) cBox.getModel()).removeAllElements();
        // Each of these four element types gets a leading id -1 entry with the LIST_NONE text.
        // Other types get no such entry.
        if ("measuretemplate".equals(elementtype)) {
            ((DefaultComboBoxModel) cBox.getModel()).addElement(new CmsBasicElement(-1, ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("LIST_NONE")));
        } else if ("locationgroup".equals(elementtype)) {
            ((DefaultComboBoxModel) cBox.getModel()).addElement(new CmsBasicElement(-1, ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("LIST_NONE")));
        } else if ("locationtemplate".equals(elementtype)) {
            ((DefaultComboBoxModel) cBox.getModel()).addElement(new CmsBasicElement(-1, ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("LIST_NONE")));
        } else if ("observationtemplate".equals(elementtype)) {
            ((DefaultComboBoxModel) cBox.getModel()).addElement(new CmsBasicElement(-1, ResourceBundle.getBundle("at/grid/themis/application/planviewer/Bundle").getString("LIST_NONE")));
        }
        // Each search row is wrapped so the combo shows it by its meta_title column.
        for (DataRecord rec : result.getResult()) {
            ((DefaultComboBoxModel) cBox.getModel()).addElement(new CmsBasicElement(rec));
        }
    }
    
    /**
     * Refreshes the current event and clears the filter's cached search result, then announces the
     * save to listeners through the action provider.
     */
    protected void locationSaved() {
        app.getProject().updateCurrentEvent();
        app.getFilter().resetSearchResult();
        // The action's element type is set to "location" before it is invoked.
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setElementtype("location"));
    }

}
