package at.grid.themis.planviewer;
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
import at.grid.themis.ontology.ThemisSettings;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.license.ThemisLicense;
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
 * Panel for editing several selected locations at once.
 */
public class MultiLocationPanel extends javax.swing.JPanel {

    /**
     * Opens the editor for the project's current selection. Two or more locations get this panel
     * in a dialog, exactly one gets the single-location dialog, and an empty selection does
     * nothing. If either license check blocks the user, no dialog and no message appear.
     */
    public static void editSelectedLocations() {
            ThemisApplication app = ThemisApplication.getInstance();
            ThemisProject project = app.getProject();
            if(ThemisLicense.isActionDeniedForViewer(app)) { return; }
            if(ThemisLicense.isLessThanSpecialApplication(app)) { return; }
            ArrayList<Long> ids = project.getSelectedLocationIds();
            if(ids.size() > 1){

                MultiLocationPanel p = new MultiLocationPanel(ids);
                
                String[] btnObsPanel = {ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("LocationListTopComponent.closeEditing.text")};
                // The options array replaces the yes/no buttons, so the dialog has a single close
                // button, which is also the default.
                JOptionPane panel = new JOptionPane(p, JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION, null, btnObsPanel, btnObsPanel[0]);  


                try {
                    JDialog dialog = panel.createDialog(THEMIS.getMainWindow(), ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("LocationListTopComponent.editLocations.text"));  
                    dialog.setResizable(true);
                    THEMIS.setDialogIcon(dialog);
                    // createDialog returns a modal dialog, so this call blocks until the user
                    // closes it.
                    dialog.setVisible(true);  

                } catch (Exception ex) {
                    // errors while showing the dialog are ignored
                }

              } else if (ids.size() == 1) {
                  // If loadElement yields null, nothing is opened.
                  CmsLocation loc = (CmsLocation) project.loadElement(ids.get(0), project.getUser()); 
                  if (loc != null) {
                    LocationObservationDialog lo = new LocationObservationDialog();
                    lo.editLocation(loc);
                  }
              }
    }

    DefaultComboBoxModel<CmsElementSummary> iconModel = new DefaultComboBoxModel<>();
    DefaultComboBoxModel<CmsElementSummary> infoModel = new DefaultComboBoxModel<>();
    DefaultComboBoxModel<CmsElementSummary> infoModelRemove = new DefaultComboBoxModel<>();
    DefaultComboBoxModel<CmsElementSummary> planModel = new DefaultComboBoxModel<>();
    DefaultComboBoxModel<CmsElementSummary> groupModel = new DefaultComboBoxModel<>();
    /**
     * Field initializers run before the constructor body, so app, project and settings are fetched
     * once, when the panel is constructed.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    ThemisSettings settings = app.getSettings();

    ThemisAttribute attGroup, attText1, attText2, attText3, attText4, attLangtext1, attLangtext2, attLangtext3, attLangtext4, attList1, attList2, attList3, attList4, attQuantity, attDescription, attIcon, attDimension, attDocuments, attDate1, attDate2, attDate3, attDate4, attFlag1, attFlag2, attFlag3, attFlag4;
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
     * Creates the panel for editing the given locations.
     */
    public MultiLocationPanel(ArrayList<Long> locationids) {
        
       // ids is stored before the UI is built; the title set further down shows its size.
       ids = locationids;
        
       // initComponents must run before the attribute setup below, which shows, hides and labels
       // the panels it creates.
       initComponents();
         
        // get all location attributes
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
        attList4 = settings.getLocationAttribute("list4");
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
 
        
        // show only panels whose attribute is used, or write-protected for non-administrators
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
       // The date panels are offset from their attributes: panelDate4 shows date2, panelDate5
       // shows date3 and panelDate6 shows date4.
       panelDate4.setVisible(attDate2.isUsed() || (attDate2.isWriteprotected() && !app.isUserAdministrator()));
       panelDate5.setVisible(attDate3.isUsed() || (attDate3.isWriteprotected() && !app.isUserAdministrator()));
       panelDate6.setVisible(attDate4.isUsed() || (attDate4.isWriteprotected() && !app.isUserAdministrator()));
        panelQuantity.setVisible(attQuantity.isUsed() || (attQuantity.isWriteprotected() && !app.isUserAdministrator())); 
       panelIcon.setVisible(attIcon.isUsed() || (attIcon.isWriteprotected() && !app.isUserAdministrator())); 
       panelDocuments.setVisible(attDocuments.isUsed() || (attDocuments.isWriteprotected() && !app.isUserAdministrator())); 
       panelDescription.setVisible(attDescription.isUsed() || (attDescription.isWriteprotected() && !app.isUserAdministrator())); 
       panelDimension.setVisible(attDimension.isUsed() || (attDimension.isWriteprotected() && !app.isUserAdministrator())); 
        
        populateComboBox("info", infoModel, infoCombo);
 
        populateComboBox("plan", planModel, planCombo);
 
        populateComboBox("icon", iconModel, iconCombo);
    
        populateComboBox("locationgroup", groupModel, comboLocGroup);
        loadKeytable("list1", comboList1);
        loadKeytable("list2", comboList2);
        loadKeytable("list3", comboList3);
        loadKeytable("list4", comboList4);
        

       // The count is passed as a string so MessageFormat inserts it as is; passed as a number it
       // would be formatted for the locale, so 1200 selected locations could show as "1,200".
       lblTitle.setText(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("LABEL_TITLE"), Integer.toString(ids.size()))); 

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
        // As with the panels, lblDate4 to lblDate6 take the labels of date2 to date4.
        lblDate4.setText(attDate2.getLabel()); 
        lblDate5.setText(attDate3.getLabel());
        lblDate6.setText(attDate4.getLabel()); 
        
        loadLocationTemplates();
        
       

        // Unless the license is professional or a special application, the panel hides itself. It
        // is still fully built and filled, only not visible.
        if(!ThemisLicense.isProfessional(app) && !ThemisLicense.isSpecialApplication(app)) {
             setVisible(false); 
        }
        
    }
    
    /**
     * Fills a combo with all elements of the given type, sorted by title, after a leading entry
     * with id -1. Without an open project it returns at once and leaves the combo as
     * initComponents built it.
     */
    private void populateComboBox(String elementtype, DefaultComboBoxModel model, JComboBox combo) {
        
        if(project == null || !project.isOpen()) return;
        CmsSqlSearch s = new CmsBasicSearch(project, project.getUser(), elementtype);
        s.setSort("el.title");
        s.addSelectMeta();
        SearchResult result = s.search();
        // removeAllItems clears the model the combo currently holds. After the first call that is
        // this same model, so repeated calls replace the entries instead of adding to them.
        combo.removeAllItems();
        if("plan".equals(elementtype)) {
        // Every list starts with an entry of id -1. For plans it is labelled as removing the plan
        // reference; for the other types it is a plain "-".
        model.addElement(new CmsElementSummary(-1L, ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.removePlanRef.text"), app.getSystemLanguage(), project, project.getUser()));
        } else {
        model.addElement(new CmsElementSummary(-1L, "-", app.getSystemLanguage(), project, project.getUser())); // "-"
        } 
        ArrayList<CmsElementSummary> recs = result.getResultAsElementSummary();
        for(CmsElementSummary rec: recs) {
            model.addElement(rec);
        }
        combo.setModel(model);
        }
    
    /**
     * Load keytable (dropdown entries) from project
     * @param keytable Name of keytable to load
     * @param combo Combobox to put entries into
     */
    private void loadKeytable(String keytable, JComboBox combo) {
         if(project == null || !project.isOpen()) return;
         // Keytable entries use the user's current language, while the leading entries in
         // populateComboBox use the system language.
         combo.setModel(CmsElementSwing.getComboBoxModel(project.getKeytable(keytable), project.getUser().getCurrentLanguage(), true, "-"));
    }

    
  private void loadLocationTemplates() {
        // Location groups are loaded with no relation filter.
        loadTemplates("locationgroup", comboLocGroupTemplate, null, -1);
        // loadTemplates always puts a "none" entry first for location groups, so a size of 1 means
        // the search found no groups and only that entry is there to select.
        if (comboLocGroupTemplate.getModel().getSize() == 1) {
        comboLocGroupTemplate.setSelectedIndex(0);
        } else if (comboLocGroupTemplate.getModel().getSize() == 0) {
            loadTemplates("locationtemplate", comboLocTemplate, null, -1);
        }
    }
  
  /**
   *  Load templates of a particular type (e.g., "measuretemplate"-objects), and display them in a combobox
   * @param elementtype Type of template object in database
   * @param cBox Combobox to insert them into
   * @param relationattribute Name of relation attribute in object to filter for
   * @param parentId Value of of relation attribute (parent id) to filter for
   */
     private void loadTemplates(String elementtype, JComboBox cBox, String relationattribute, long parentId) {
 
        // The combo must hold a DefaultComboBoxModel, since its model is cast for clearing and
        // adding. project must be non-null here, as there is no open-project check like the one in
        // populateComboBox.
        CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), false);
        s.setElementtypes(elementtype);
        s.addSelectTitle("meta_title");
        s.setSort("el.title");
        if(relationattribute != null) {
         
            // A negative parentId selects elements with no relation set; otherwise the relation
            // must equal parentId.
            if(parentId < 0) {
                s.addWhereRelationNone(app.getProject().getDefaultElement(elementtype).getRelationAttribute(relationattribute));
            } else {
               s.addWhereRelationId(app.getProject().getDefaultElement(elementtype).getRelationAttribute(relationattribute), "=", Long.toString(parentId));
           }
        }
        SearchResult result = s.search(); 
        ((DefaultComboBoxModel)cBox.getModel()).removeAllElements();
        // Only these four template types get a leading "none" entry with id -1; any other type
        // lists the search results alone.
        if("measuretemplate".equals(elementtype))((DefaultComboBoxModel)cBox.getModel()).addElement(new CmsBasicElement(-1L, ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("LIST_NONE")));
         else if("locationgroup".equals(elementtype)) {  ((DefaultComboBoxModel)cBox.getModel()).addElement(new CmsBasicElement(-1L, ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("LIST_NONE")));
         } else if("locationtemplate".equals(elementtype)) {  ((DefaultComboBoxModel)cBox.getModel()).addElement(new CmsBasicElement(-1L, ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("LIST_NONE")));
         } else if("observationtemplate".equals(elementtype)) {  ((DefaultComboBoxModel)cBox.getModel()).addElement(new CmsBasicElement(-1L, ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("LIST_NONE")));
        }

        // Results are appended in title order, after the optional "none" entry.
        for (DataRecord rec: result.getResult()) {
           
                 ((DefaultComboBoxModel)cBox.getModel()).addElement(new CmsBasicElement(rec));
        }
    }

  
  /**
   * The action is invoked last, after the current event is updated and the filter's search result
   * is reset.
   */
  protected void locationSaved() {
            app.getProject().updateCurrentEvent();
            app.getFilter().resetSearchResult();
  ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_SAVED);
  }
   
  
}
