/*
 * Lets a user change one attribute on many selected locations at once: editSelectedLocations opens
 * this panel in a modal dialog when more than one location is selected, or the single-location
 * dialog when exactly one is. The constructor shows one row per usable attribute and fills the
 * reference lists, key tables and the chain of template lists from project searches. Each row's
 * apply button asks for confirmation with the location count. It then runs an UpdateTextAttribute
 * task under a progress dialog, which loads, changes and saves every selected location in turn.
 * Afterwards locationSaved refreshes the application. The panel and that inner task share the
 * selected ids, the project and the plan flag.
 */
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
import at.grid.themis.ontology.settings.ThemisSettings;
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
import java.awt.Dimension;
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
 * Panel for editing several selected locations at once.
 */
public class MultiLocationPanel extends javax.swing.JPanel {

    /**
     * Static entry point that works on the project's current location selection rather than on an
     * instance. It returns silently when either license check refuses the action. With two or more
     * selected ids it builds a new panel over those ids and shows it modally. With exactly one it
     * opens the single-location dialog instead, and with none it does nothing. Each change is
     * written when its own apply button is pressed, so closing the dialog writes nothing further.
     */
    public static void editSelectedLocations() {
            ThemisApplication app = ThemisApplication.getInstance();
            ThemisProject project = app.getProject();
            // Viewer-level licenses stop here before the selection is read; the next check
            // likewise ends the call without any message to the user.
            if(ThemisLicense.isActionDeniedForViewer(app)) { return; }
            if(ThemisLicense.isLessThanSpecialApplication(app)) { return; }
            // The panel keeps this same list reference as its ids field and reads it on every
            // apply, both for the count in each prompt and for the ids the update task walks
            // through.
            ArrayList<Long> ids = project.getSelectionManager().getSelectedLocationIds();
            if(ids.size() > 1){

                // Construction already runs the project searches for the icon, info, plan and
                // group lists, the four key tables and the template chain, so the dialog appears
                // only once those searches have finished.
                MultiLocationPanel p = new MultiLocationPanel(ids);
                
                // A non-null options array replaces the buttons the option type would give. The
                // dialog therefore offers a single button, captioned from closeEditing, which only
                // dismisses it.
                String[] btnObsPanel = {ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("LocationListTopComponent.closeEditing.text")};
                // PLAIN_MESSAGE with a null icon shows the panel without a message icon; the last
                // argument makes the single button the initial choice.
                JOptionPane panel = new JOptionPane(p, JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION, null, btnObsPanel, btnObsPanel[0]);  


                // Any exception while creating or showing the dialog is caught and dropped below,
                // so such a failure leaves the user with no dialog and no message.
                try {
                    // createDialog returns a modal dialog parented to the main window and titled
                    // from the editLocations key, so setVisible below blocks this call until the
                    // user closes it.
                    JDialog dialog = panel.createDialog(THEMIS.getMainWindow(), ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("LocationListTopComponent.editLocations.text"));  
                    // Resizing lets the user enlarge the dialog when many attribute rows are
                    // visible; the group layouts let the fields stretch with the width.
                    dialog.setResizable(true);
                    THEMIS.setDialogIcon(dialog);
                    dialog.setVisible(true);  

                } catch (Exception ex) {
                    // errors while showing the dialog are ignored
                }

              } else if (ids.size() == 1) {
                  // For a single selection the element is loaded for the current user and cast to
                  // CmsLocation; a null result skips the dialog without a message.
                  CmsLocation loc = (CmsLocation) project.loadElement(ids.get(0), project.getUser()); 
                  if (loc != null) {
                    LocationObservationDialog lo = new LocationObservationDialog();
                    // The single location goes to the regular location dialog; this panel is only
                    // used for two or more locations.
                    lo.editLocation(loc);
                  }
              }
    }

    /**
     * Backing model for iconCombo. initComponents binds it to that combo, and populateComboBox
     * fills it with a placeholder of id -1 followed by the icon elements found.
     */
    DefaultComboBoxModel<CmsElementSummary> iconModel = new DefaultComboBoxModel<>();
    /**
     * Backing model for infoCombo, filled like the icon model. Its selection feeds both adding an
     * info (jButton4) and removing one (btnRemoveInfo).
     */
    DefaultComboBoxModel<CmsElementSummary> infoModel = new DefaultComboBoxModel<>();
    DefaultComboBoxModel<CmsElementSummary> infoModelRemove = new DefaultComboBoxModel<>();
    /**
     * Backing model for planCombo. Its placeholder at index 0 carries the removePlanRef text, and
     * choosing it makes jButton5 send -1L as the plan id.
     */
    DefaultComboBoxModel<CmsElementSummary> planModel = new DefaultComboBoxModel<>();
    /**
     * Backing model for comboLocGroup. Index 0 is a placeholder with id -1, and btnLocGroup sends
     * -1L when that entry is selected or nothing is.
     */
    DefaultComboBoxModel<CmsElementSummary> groupModel = new DefaultComboBoxModel<>();
    /**
     * The application, its project and its settings are captured once, when the panel is created.
     * Every search, load and save in the panel and in its update task uses this project.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    ThemisSettings settings = app.getSettings();

    /**
     * Attribute descriptors read from the settings in the constructor. Their used and
     * write-protected flags decide which rows appear, and their labels caption rows and prompts.
     * getCmsCode supplies the attribute name on which the update task dispatches for the text,
     * longtext, list, flag and date rows.
     */
    ThemisAttribute attGroup, attText1, attText2, attText3, attText4, attLangtext1, attLangtext2, attLangtext3, attLangtext4, attList1, attList2, attList3, attList4, attQuantity, attDescription, attIcon, attDimension, attDocuments, attDate1, attDate2, attDate3, attDate4, attFlag1, attFlag2, attFlag3, attFlag4;
    /**
     * Ids of the locations being edited, set once in the constructor. Prompts show its size, and
     * UpdateTextAttribute.run loads and saves each id in list order.
     */
    ArrayList<Long> ids;
    /**
     * Set by the update task when a plan update passes over a location that has neither a plan nor
     * a position. jButton5ActionPerformed reads it after the task ends, shows the noMapRef notice
     * once and clears it.
     */
    private boolean mapRefNotAssigned = false;
    /**
     * Each attribute row is a panel holding a label, an input and an apply button, but their
     * numbers do not line up. btnCode applies fldCode1 to attText1 and btnCode1 applies fldCode2
     * to attText2. btnList applies comboList1. btnDate4, btnDate5 and btnDate6 apply fldDate4,
     * fldDate5 and fldDate6 to attDate2, attDate3 and attDate4.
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
    /**
     * The listeners in initComponents tie these buttons to their rows: jButton2 applies the
     * description, jButton3 the icon, jButton4 adds the chosen info and jButton5 sets the plan.
     */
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
    /**
     * jPanel6 holds the template, group, title, description and icon rows at the top of the left
     * column. jPanel7 holds the list, quantity, info, plan, dimension, flag and date rows, which
     * form the right column.
     */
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
    /**
     * panelDate1, panelDate4, panelDate5 and panelDate6 carry the attributes date1, date2, date3
     * and date4 respectively, as the constructor's visibility and label code shows.
     */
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
    /**
     * panelTemplate holds the cascading template lists: location group, location template,
     * observation template and measure template, together with the two buttons that apply
     * templates.
     */
    private JPanel panelTemplate;
    private JPanel panelText3;
    private JPanel panelText4;
    private JPanel panelTitle;
    private JComboBox planCombo;


    /**
     * Creates the panel for editing the given locations.
     */
    public MultiLocationPanel(ArrayList<Long> locationids) {
        
       // The id list has to be stored before anything reads it. The apply handlers and the update
       // task use this reference, and the heading below shows its size.
       ids = locationids;
        
       // The widgets have to exist before the rest of the constructor sets their visibility, fills
       // their models and overwrites their label texts.
       initComponents();
         
        // get all location attributes
        attGroup = settings.getLocationAttribute("group");
        // Each descriptor is looked up by a fixed key. The long-text rows use longtext1 to
        // longtext4, the dimension row uses size and the flag rows use boolean1 to boolean4. The
        // code below calls methods on every one of them, so each key has to resolve to a
        // descriptor.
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
        // The dimension row uses the size attribute only for its visibility. The update task
        // writes the dimwidth, dimheight, dimdiameter and dimarea attributes directly.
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
 
        
        // show only panels whose attribute is used, unless write-protected for non-administrators
       panelGroup.setVisible(attGroup.isUsed() && !(attGroup.isWriteprotected() && !app.isUserAdministrator())); 
       // A row is shown when its attribute is used and is either not write-protected or the user
       // is an administrator. Example: a used, write-protected attribute is hidden for an ordinary
       // user and shown for an administrator, while an unused attribute is hidden for everyone.
       // panelTitle, panelPlan and panelTemplate are not switched here, so they stay visible.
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
        // The date panels are numbered 1, 4, 5 and 6 but follow the attributes date1 to date4, in
        // that order.
        panelDate1.setVisible(attDate1.isUsed() && !(attDate1.isWriteprotected() && !app.isUserAdministrator()));
       panelDate4.setVisible(attDate2.isUsed() && !(attDate2.isWriteprotected() && !app.isUserAdministrator()));
       panelDate5.setVisible(attDate3.isUsed() && !(attDate3.isWriteprotected() && !app.isUserAdministrator()));
       panelDate6.setVisible(attDate4.isUsed() && !(attDate4.isWriteprotected() && !app.isUserAdministrator()));
        panelQuantity.setVisible(attQuantity.isUsed() && !(attQuantity.isWriteprotected() && !app.isUserAdministrator())); 
       panelIcon.setVisible(attIcon.isUsed() && !(attIcon.isWriteprotected() && !app.isUserAdministrator())); 
       panelDocuments.setVisible(attDocuments.isUsed() && !(attDocuments.isWriteprotected() && !app.isUserAdministrator())); 
       panelDescription.setVisible(attDescription.isUsed() && !(attDescription.isWriteprotected() && !app.isUserAdministrator())); 
       panelDimension.setVisible(attDimension.isUsed() && !(attDimension.isWriteprotected() && !app.isUserAdministrator())); 
        
        // Each call replaces the model's contents with a placeholder followed by the search
        // results. With no open project the lists stay empty, and handlers that test for an index
        // above 0 treat the resulting index of -1 as no real choice.
        populateComboBox("info", infoModel, infoCombo);
 
        populateComboBox("plan", planModel, planCombo);
 
        populateComboBox("icon", iconModel, iconCombo);
    
        populateComboBox("locationgroup", groupModel, comboLocGroup);
        // Key tables fill the four list combos. The list handlers treat index 0 as the empty
        // choice and cast only entries above it to KeytableRecord.
        loadKeytable("list1", comboList1);
        loadKeytable("list2", comboList2);
        loadKeytable("list3", comboList3);
        loadKeytable("list4", comboList4);
        

       // The heading shows the number of locations. Integer.toString gives it without grouping
       // separators, e.g. 1200 rather than 1,200; the counts that prompts pass to MessageFormat as
       // numbers follow their pattern's number format instead.
       lblTitle.setText(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("LABEL_TITLE"), Integer.toString(ids.size()))); 

       // These labels replace the texts initComponents set from the bundle, so each row carries
       // its attribute's configured label; this only works because it runs after initComponents.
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
        lblDate4.setText(attDate2.getLabel()); 
        lblDate5.setText(attDate3.getLabel());
        lblDate6.setText(attDate4.getLabel()); 
        
        // The template chain is loaded last. Filling the group template list fires its item
        // listener, which cascades into the location, observation and measure template lists.
        loadLocationTemplates();
        
       

        // The panel hides itself unless the license is professional or special; by this point it
        // has been fully built and all its searches have already run.
        if(!ThemisLicense.isProfessional(app) && !ThemisLicense.isSpecialApplication(app)) {
             setVisible(false); 
        }
        
    }
    
    /**
     * Searches all elements of the given type for the current user, sorted by title with meta
     * columns selected, and rebuilds the model: a placeholder with id -1 at index 0, then one
     * summary per result. It relies on initComponents having bound combo to this same model, so
     * removeAllItems empties it and repeated calls do not pile up entries. Nothing happens without
     * an open project.
     */
    private void populateComboBox(String elementtype, DefaultComboBoxModel model, JComboBox combo) {
        
        // Returning early leaves the model as initComponents left it, which is empty.
        if(project == null || !project.isOpen()) return;
        CmsSqlSearch s = new CmsBasicSearch(project, project.getUser(), elementtype);
        s.setSort("el.title");
        s.addSelectMeta();
        SearchResult result = s.search();
        // This clears the combo's current model, which is the model passed in, so the placeholder
        // below becomes entry 0.
        combo.removeAllItems();
        // The plan list's placeholder carries the removePlanRef caption because choosing it sends
        // -1L as the plan id; every other list shows a dash.
        if("plan".equals(elementtype)) {
        model.addElement(new CmsElementSummary(-1L, ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.removePlanRef.text"), app.getSystemLanguage(), project, project.getUser()));
        } else {
        model.addElement(new CmsElementSummary(-1L, "-", app.getSystemLanguage(), project, project.getUser())); // "-"
        } 
        // Results are added in the search's title order after the placeholder, so result i lands
        // at index i+1; the handlers therefore take an index above 0 to mean a real element.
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
         // Entries are shown in the current user's language, and a dash is passed to the model
         // builder; without an open project the combo keeps its empty default model and reports
         // index -1.
         if(project == null || !project.isOpen()) return;
         combo.setModel(CmsElementSwing.getComboBoxModel(project.getKeytable(keytable), project.getUser().getCurrentLanguage(), true, "-"));
    }

    
  /**
   * Starts the template chain by loading every location group, unfiltered, into
   * comboLocGroupTemplate. loadTemplates adds a LIST_NONE placeholder for this type, so a size of
   * 1 means no groups were found. Index 0 is then selected: the placeholder, whose id -1 makes the
   * listener load the location templates that have no group.
   */
  private void loadLocationTemplates() {
        loadTemplates("locationgroup", comboLocGroupTemplate, null, -1);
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
 
        // Builds a search over one element type, selecting the title as meta_title and sorting by
        // title. When a relation attribute is given, a negative parentId keeps only elements whose
        // relation is empty; any other value keeps those related to exactly that id. Without a
        // relation attribute, all elements of the type are listed.
        CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), false);
        s.setElementtypes(elementtype);
        s.addSelectTitle("meta_title");
        s.setSort("el.title");
        if(relationattribute != null) {
         
            if(parentId < 0) {
                // The relation descriptor comes from the project's default element of the searched
                // type, so the attribute name has to exist on that type, e.g. locationgroup on
                // location templates.
                s.addWhereRelationNone(app.getProject().getDefaultElement(elementtype).getRelationAttribute(relationattribute));
            } else {
               s.addWhereRelationId(app.getProject().getDefaultElement(elementtype).getRelationAttribute(relationattribute), "=", Long.toString(parentId));
           }
        }
        // The casts below rely on the combo keeping the DefaultComboBoxModel that a JComboBox
        // created without arguments starts with; no template combo is given another model.
        // Emptying a model that has a selection fires the combo's item listener with nothing
        // selected, which reloads the next list in the chain without a filter.
        SearchResult result = s.search(); 
        ((DefaultComboBoxModel)cBox.getModel()).removeAllElements();
        // Each of the four template types gets a LIST_NONE placeholder with id -1 at index 0,
        // which is why the template buttons require an index above 0. Adding it to the emptied
        // model also makes it the selected item. The chained listener therefore fires again and
        // reloads the next list for id -1, meaning elements with no relation. Later rows do not
        // change the selection.
        if("measuretemplate".equals(elementtype))((DefaultComboBoxModel)cBox.getModel()).addElement(new CmsBasicElement(-1L, ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("LIST_NONE")));
         else if("locationgroup".equals(elementtype)) {  ((DefaultComboBoxModel)cBox.getModel()).addElement(new CmsBasicElement(-1L, ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("LIST_NONE")));
         } else if("locationtemplate".equals(elementtype)) {  ((DefaultComboBoxModel)cBox.getModel()).addElement(new CmsBasicElement(-1L, ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("LIST_NONE")));
         } else if("observationtemplate".equals(elementtype)) {  ((DefaultComboBoxModel)cBox.getModel()).addElement(new CmsBasicElement(-1L, ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("LIST_NONE")));
        }

        // Each result row becomes a CmsBasicElement after the placeholder, in title order; types
        // not named above get no placeholder, so their rows start at index 0.
        for (DataRecord rec: result.getResult()) {
           
                 ((DefaultComboBoxModel)cBox.getModel()).addElement(new CmsBasicElement(rec));
        }
    }

  
  /**
   * The apply handlers call this after a confirmed update has returned. It calls
   * updateCurrentEvent on the project, then resets the filter's search result, then invokes
   * LOCATION_SAVED through the action provider. It runs even when the task changed nothing, e.g. a
   * plan update where no location had a plan or a position.
   */
  protected void locationSaved() {
            app.getProject().updateCurrentEvent();
            app.getFilter().resetSearchResult();
  ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_SAVED);
  }

/**
 * Creates every widget, sets fonts from THEMIS, texts from the NetBeans bundle and the shared
 * apply icon, wires each button and template combo to its handler, and arranges everything with
 * GroupLayout. The only model bindings made here are iconCombo, infoCombo, planCombo and
 * comboLocGroup to their field models. The template and list combos keep their default models
 * until the constructor fills or replaces them.
 */
private void initComponents() {//GEN-BEGIN:initComponents

        // All widgets are created before any is configured, because the listeners and layouts
        // below refer to components across sections, e.g. jPanel6's layout adds panelGroup and
        // panelIcon.
        lblTitle = new javax.swing.JLabel();
        jPanel6 = new javax.swing.JPanel();
        panelTemplate = new javax.swing.JPanel();
        jLabel7 = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        jLabel9 = new javax.swing.JLabel();
        comboLocGroupTemplate = new javax.swing.JComboBox();
        comboLocTemplate = new javax.swing.JComboBox();
        btnTemplateLocation = new javax.swing.JButton();
        comboObsTemplate = new javax.swing.JComboBox();
        comboMeasureTemplate = new javax.swing.JComboBox();
        jLabel15 = new javax.swing.JLabel();
        jLabel14 = new javax.swing.JLabel();
        btnTemplateAddObs = new javax.swing.JButton();
        jLabel11 = new javax.swing.JLabel();
        panelTitle = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        fldTitle = new javax.swing.JTextField();
        btnTitel = new javax.swing.JButton();
        jSeparator1 = new javax.swing.JSeparator();
        panelGroup = new javax.swing.JPanel();
        jLabel23 = new javax.swing.JLabel();
        btnLocGroup = new javax.swing.JButton();
        comboLocGroup = new javax.swing.JComboBox();
        panelDescription = new javax.swing.JPanel();
        jLabel3 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        fldDescription = new javax.swing.JTextArea();
        jButton2 = new javax.swing.JButton();
        panelIcon = new javax.swing.JPanel();
        jLabel4 = new javax.swing.JLabel();
        iconCombo = new javax.swing.JComboBox();
        jButton3 = new javax.swing.JButton();
        jPanel7 = new javax.swing.JPanel();
        panelDocuments = new javax.swing.JPanel();
        jLabel5 = new javax.swing.JLabel();
        infoCombo = new javax.swing.JComboBox();
        jButton4 = new javax.swing.JButton();
        btnRemoveInfo = new javax.swing.JButton();
        panelQuantity = new javax.swing.JPanel();
        jLabel13 = new javax.swing.JLabel();
        fldQuantity = new javax.swing.JTextField();
        btnQuantity = new javax.swing.JButton();
        panelPlan = new javax.swing.JPanel();
        jLabel6 = new javax.swing.JLabel();
        jButton5 = new javax.swing.JButton();
        planCombo = new javax.swing.JComboBox();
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
        comboList1 = new javax.swing.JComboBox();
        panelList2 = new javax.swing.JPanel();
        lblLocList2 = new javax.swing.JLabel();
        btnList2 = new javax.swing.JButton();
        comboList2 = new javax.swing.JComboBox();
        panelList4 = new javax.swing.JPanel();
        lblLocList4 = new javax.swing.JLabel();
        btnList4 = new javax.swing.JButton();
        comboList4 = new javax.swing.JComboBox();
        panelList3 = new javax.swing.JPanel();
        lblLocList3 = new javax.swing.JLabel();
        btnList3 = new javax.swing.JButton();
        comboList3 = new javax.swing.JComboBox();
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

        // The heading text set here is replaced in the constructor by LABEL_TITLE with the
        // location count.
        lblTitle.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(lblTitle, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblTitle.text")); // NOI18N

        jLabel7.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel7, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel7.text")); // NOI18N

        jLabel8.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel8, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel8.text")); // NOI18N

        jLabel9.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel9, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel9.text")); // NOI18N

        comboLocGroupTemplate.setFont(THEMIS.fontList);
        comboLocGroupTemplate.setPreferredSize(new Dimension(220,30));
        // Changing the group template reloads the location templates. The chain continues through
        // comboLocTemplate to comboObsTemplate and ends at comboMeasureTemplate, which has no
        // listener.
        comboLocGroupTemplate.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                comboLocGroupTemplateItemStateChanged(evt);
            }
        });

        comboLocTemplate.setFont(THEMIS.fontList);
        comboLocTemplate.setPreferredSize(new Dimension(220,30));
        // Changing the location template reloads the observation templates related to it, which in
        // turn reloads the measure templates.
        comboLocTemplate.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                comboLocTemplateItemStateChanged(evt);
            }
        });

        btnTemplateLocation.setFont(THEMIS.fontButton);
        // The apply buttons share confirm24.gif and the btnText3 caption; only the info row's two
        // buttons use other icons, add2_24 and remove24.
        btnTemplateLocation.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnTemplateLocation, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
        btnTemplateLocation.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnTemplateLocation.setPreferredSize(new java.awt.Dimension(95, 30));
        btnTemplateLocation.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnTemplateLocationActionPerformed(evt);
            }
        });

        comboObsTemplate.setFont(THEMIS.fontList);
        comboObsTemplate.setPreferredSize(new Dimension(220,30));
        // Changing the observation template reloads the measure templates related to it;
        // comboMeasureTemplate itself is only read, in string form, when observations are added.
        comboObsTemplate.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                comboObsTemplateItemStateChanged(evt);
            }
        });

        comboMeasureTemplate.setFont(THEMIS.fontList);
        comboMeasureTemplate.setPreferredSize(new Dimension(220,30));

        jLabel15.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel15, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel15.text")); // NOI18N

        jLabel14.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel14, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel14.text")); // NOI18N

        btnTemplateAddObs.setFont(THEMIS.fontButton);
        btnTemplateAddObs.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnTemplateAddObs, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
        btnTemplateAddObs.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnTemplateAddObs.setPreferredSize(new java.awt.Dimension(95, 30));
        btnTemplateAddObs.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnTemplateAddObsActionPerformed(evt);
            }
        });

        jLabel11.setFont(THEMIS.fontLabelBig);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel11, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel11.text")); // NOI18N

        // Two blocks: first the group and location template rows with the button that applies
        // location templates, then, under jLabel11, the observation and measure template rows with
        // the button that adds observations.
        GroupLayout panelTemplateLayout = new GroupLayout(panelTemplate);
        panelTemplate.setLayout(panelTemplateLayout);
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
                    .addGroup(panelTemplateLayout.createSequentialGroup()
                        .addComponent(jLabel9, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(comboLocTemplate, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelTemplateLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(btnTemplateLocation, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnTemplateAddObs, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)))
            .addGroup(panelTemplateLayout.createSequentialGroup()
                .addComponent(jLabel11, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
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
                .addGap(9, 9, 9)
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

        jLabel2.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel2.text")); // NOI18N

        // The field starts with the bundle's fldTitle text. Whatever it holds when btnTitel is
        // pressed goes to every location, an empty string included.
        fldTitle.setFont(THEMIS.fontTextfield);
        fldTitle.setText(org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.fldTitle.text")); // NOI18N
        fldTitle.setPreferredSize(new Dimension(220,30));

        btnTitel.setFont(THEMIS.fontButton);
        btnTitel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnTitel, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
        btnTitel.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnTitel.setPreferredSize(new java.awt.Dimension(95, 30));
        btnTitel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnTitelActionPerformed(evt);
            }
        });

        GroupLayout panelTitleLayout = new GroupLayout(panelTitle);
        panelTitle.setLayout(panelTitleLayout);
        // As in most rows: a 90-pixel label, a field that takes the spare width, and the apply
        // button at its preferred width.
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
        btnLocGroup.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnLocGroup, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
        btnLocGroup.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnLocGroup.setPreferredSize(new java.awt.Dimension(95, 30));
        btnLocGroup.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnLocGroupActionPerformed(evt);
            }
        });

        comboLocGroup.setFont(THEMIS.fontList);
        // Binding groupModel here is what lets populateComboBox later empty it through
        // comboLocGroup.removeAllItems.
        comboLocGroup.setModel(groupModel);
        comboLocGroup.setPreferredSize(new Dimension(220,30));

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

        fldDescription.setColumns(20);
        fldDescription.setFont(THEMIS.fontTextfield);
        fldDescription.setLineWrap(true);
        fldDescription.setRows(4);
        fldDescription.setWrapStyleWord(true);
        // The fixed preferred size replaces the size the rows and columns would give, so the
        // area's preferred height inside the scroll pane is 0; lines wrap at word boundaries.
        fldDescription.setPreferredSize(new Dimension(220,0));
        jScrollPane1.setViewportView(fldDescription);

        jButton2.setFont(THEMIS.fontButton);
        jButton2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(jButton2, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
        jButton2.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        jButton2.setPreferredSize(new java.awt.Dimension(95, 30));
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        GroupLayout panelDescriptionLayout = new GroupLayout(panelDescription);
        panelDescription.setLayout(panelDescriptionLayout);
        panelDescriptionLayout.setHorizontalGroup(
            panelDescriptionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelDescriptionLayout.createSequentialGroup()
                .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 99, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jScrollPane1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButton2, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                .addGap(0,0,0))
        );
        panelDescriptionLayout.setVerticalGroup(
            panelDescriptionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelDescriptionLayout.createSequentialGroup()
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0,0,Short.MAX_VALUE))
            .addGroup(panelDescriptionLayout.createSequentialGroup()
                .addGroup(panelDescriptionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel3)
                    .addGroup(panelDescriptionLayout.createSequentialGroup()
                        .addGap(0, 0, 0)
                        .addComponent(jButton2, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jLabel4.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel4.text")); // NOI18N

        iconCombo.setFont(THEMIS.fontList);
        // Binds iconModel so that populateComboBox can clear and refill it through iconCombo.
        iconCombo.setModel(iconModel);
        iconCombo.setPreferredSize(new Dimension(220,30));

        jButton3.setFont(THEMIS.fontButton);
        jButton3.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(jButton3, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
        jButton3.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        jButton3.setPreferredSize(new java.awt.Dimension(95, 30));
        jButton3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton3ActionPerformed(evt);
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

        GroupLayout jPanel6Layout = new GroupLayout(jPanel6);
        jPanel6.setLayout(jPanel6Layout);
        // The template, title, group, description and icon rows share one column width, each
        // stretching to fill it.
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
        // Top to bottom: templates, a separator, group, title, description, then the icon row
        // pushed to the bottom by a flexible gap.
        jPanel6Layout.setVerticalGroup(
            jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel6Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(panelTemplate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addGap(1,1,1)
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
        // Binds infoModel so that populateComboBox can clear and refill it through infoCombo.
        infoCombo.setModel(infoModel);
        infoCombo.setPreferredSize(new Dimension(220,30));

        jButton4.setFont(THEMIS.fontButton);
        jButton4.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/add2_24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(jButton4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jButton4.text")); // NOI18N
        jButton4.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        jButton4.setPreferredSize(new java.awt.Dimension(95, 30));
        jButton4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton4ActionPerformed(evt);
            }
        });

        btnRemoveInfo.setFont(THEMIS.fontButton);
        btnRemoveInfo.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/remove24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnRemoveInfo, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnRemoveInfo.text")); // NOI18N
        btnRemoveInfo.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnRemoveInfo.setPreferredSize(new java.awt.Dimension(95, 30));
        btnRemoveInfo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRemoveInfoActionPerformed(evt);
            }
        });

        GroupLayout panelDocumentsLayout = new GroupLayout(panelDocuments);
        panelDocuments.setLayout(panelDocumentsLayout);
        panelDocumentsLayout.setHorizontalGroup(
            panelDocumentsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelDocumentsLayout.createSequentialGroup()
                .addComponent(jLabel5, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(infoCombo, 0, 314, Short.MAX_VALUE)
                .addGap(35,35,35)
                .addComponent(jButton4, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnRemoveInfo, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
        );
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
        // The quantity is sent as the field's text without parsing, so whatever was typed goes to
        // every location as given.
        fldQuantity.setText(org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.fldQuantity.text")); // NOI18N
        fldQuantity.setPreferredSize(new Dimension(220,30));

        btnQuantity.setFont(THEMIS.fontButton);
        btnQuantity.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnQuantity, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
        btnQuantity.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnQuantity.setPreferredSize(new java.awt.Dimension(95, 30));
        btnQuantity.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnQuantityActionPerformed(evt);
            }
        });

        GroupLayout panelQuantityLayout = new GroupLayout(panelQuantity);
        panelQuantity.setLayout(panelQuantityLayout);
        panelQuantityLayout.setHorizontalGroup(
            panelQuantityLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelQuantityLayout.createSequentialGroup()
                .addComponent(jLabel13, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(fldQuantity, GroupLayout.DEFAULT_SIZE, 379, Short.MAX_VALUE)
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
        jButton5.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(jButton5, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
        jButton5.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        jButton5.setPreferredSize(new java.awt.Dimension(95, 30));
        jButton5.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton5ActionPerformed(evt);
            }
        });

        planCombo.setFont(THEMIS.fontList);
        // Binds planModel so that populateComboBox can clear and refill it through planCombo.
        planCombo.setModel(planModel);
        planCombo.setPreferredSize(new Dimension(220,30));

        GroupLayout panelPlanLayout = new GroupLayout(panelPlan);
        panelPlan.setLayout(panelPlanLayout);
        panelPlanLayout.setHorizontalGroup(
            panelPlanLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelPlanLayout.createSequentialGroup()
                .addGap(2,2,2)
                .addComponent(jLabel6, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                .addGap(8,8,8)
                .addComponent(planCombo, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButton5, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                .addGap(0,0,0))
        );
        panelPlanLayout.setVerticalGroup(
            panelPlanLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelPlanLayout.createSequentialGroup()
                .addGap(0,0,0)
                .addGroup(panelPlanLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel6)
                    .addComponent(planCombo, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButton5, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
                .addGap(0,0,0))
        );

        // The dimension row gets a 30-pixel preferred height here, but jPanel7's vertical group
        // sizes it at a fixed 77 pixels to hold its two lines of fields.
        panelDimension.setPreferredSize(new java.awt.Dimension(421, 30));
        jLabel10.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel10, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel10.text")); // NOI18N
        // The label's own preferred width is 0, so its width comes from the horizontal group, 90
        // pixels here; only the 30-pixel height is used.
        jLabel10.setPreferredSize(new java.awt.Dimension(0, 30));

        lblLocCode3.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblLocCode3, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblLocCode3.text")); // NOI18N
        lblLocCode3.setPreferredSize(new java.awt.Dimension(0, 30));

        fldWidth.setFont(THEMIS.fontTextfield);
        fldWidth.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        fldWidth.setText(org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.fldWidth.text")); // NOI18N
        // Each of the four dimension fields is sent as text. The update task skips empty ones, so
        // only measures that were filled in change; e.g. width 2 with the rest empty changes only
        // dimwidth.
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
        btnChangeDimension.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnChangeDimension, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
        btnChangeDimension.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnChangeDimension.setPreferredSize(new java.awt.Dimension(95, 30));
        btnChangeDimension.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnChangeDimensionActionPerformed(evt);
            }
        });

        GroupLayout panelDimensionLayout = new GroupLayout(panelDimension);
        panelDimension.setLayout(panelDimensionLayout);
        // Width and diameter sit in one column, height and area in the next, followed by a fixed
        // 153-pixel gap before the apply button.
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
                .addGap(0,0,0)
                .addGroup(panelDimensionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(fldArea, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(fldHeight, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(153,153,153)
                .addComponent(btnChangeDimension, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );
        // Width and height form the first line, diameter and area the second, while the captions
        // and the apply button follow a separate sequence on the left.
        panelDimensionLayout.setVerticalGroup(
            panelDimensionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, panelDimensionLayout.createSequentialGroup()
                .addGroup(panelDimensionLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(fldWidth, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(lblLocCode4,GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(fldHeight, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelDimensionLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(fldDiameter, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(lblLocCode6, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(fldArea, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(37,37,37))
            .addGroup(panelDimensionLayout.createSequentialGroup()
                .addGroup(panelDimensionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(panelDimensionLayout.createSequentialGroup()
                        .addGroup(panelDimensionLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                            .addComponent(lblLocCode3, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabel10, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblLocCode5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(panelDimensionLayout.createSequentialGroup()
                        .addGap(19,19,19)
                        .addComponent(btnChangeDimension, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)))
                .addGap(0, 0, Short.MAX_VALUE))
        );

        lblLocList1.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblLocList1, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblLocList1.text")); // NOI18N

        btnList.setFont(THEMIS.fontButton);
        btnList.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnList, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
        btnList.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnList.setPreferredSize(new java.awt.Dimension(95, 30));
        btnList.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnListActionPerformed(evt);
            }
        });

        comboList1.setFont(THEMIS.fontList);
        comboList1.setPreferredSize(new Dimension(220,30));

        GroupLayout panelList1Layout = new GroupLayout(panelList1);
        panelList1.setLayout(panelList1Layout);
        panelList1Layout.setHorizontalGroup(
            panelList1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelList1Layout.createSequentialGroup()
                .addGap(2,2,2)
                .addComponent(lblLocList1, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                .addGap(8,8,8)
                .addComponent(comboList1, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnList, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
        );
        panelList1Layout.setVerticalGroup(
            panelList1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelList1Layout.createSequentialGroup()
                .addGap(0,0,0)
                .addGroup(panelList1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblLocList1)
                    .addComponent(comboList1, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnList, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
                    .addGap(0,0,0))
        );

        lblLocList2.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblLocList2, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblLocList2.text")); // NOI18N

        btnList2.setFont(THEMIS.fontButton);
        btnList2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnList2, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
        btnList2.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnList2.setPreferredSize(new java.awt.Dimension(95, 30));
        btnList2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnList2ActionPerformed(evt);
            }
        });

        comboList2.setFont(THEMIS.fontList);
        comboList2.setPreferredSize(new Dimension(220,30));

        GroupLayout panelList2Layout = new GroupLayout(panelList2);
        panelList2.setLayout(panelList2Layout);
        panelList2Layout.setHorizontalGroup(
            panelList2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelList2Layout.createSequentialGroup()
                .addGap(2,2,2)
                .addComponent(lblLocList2, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                .addGap(8,8,8)
                .addComponent(comboList2, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnList2, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
        );
        panelList2Layout.setVerticalGroup(
            panelList2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelList2Layout.createSequentialGroup()
                .addGap(0,0,0)
                .addGroup(panelList2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblLocList2)
                    .addComponent(comboList2, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnList2, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)))
        );

        lblLocList4.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblLocList4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblLocList4.text")); // NOI18N

        btnList4.setFont(THEMIS.fontButton);
        btnList4.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnList4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
        btnList4.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnList4.setPreferredSize(new java.awt.Dimension(95, 30));
        btnList4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnList4ActionPerformed(evt);
            }
        });

        comboList4.setFont(THEMIS.fontList);
        comboList4.setPreferredSize(new Dimension(220,30));

        GroupLayout panelList4Layout = new GroupLayout(panelList4);
        panelList4.setLayout(panelList4Layout);
        panelList4Layout.setHorizontalGroup(
            panelList4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelList4Layout.createSequentialGroup()
                .addGap(2,2,2)
                .addComponent(lblLocList4, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                .addGap(8,8,8)
                .addComponent(comboList4, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnList4, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
        );
        panelList4Layout.setVerticalGroup(
            panelList4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelList4Layout.createSequentialGroup()
                .addGap(0,0,0)
                .addGroup(panelList4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblLocList4)
                    .addComponent(comboList4, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnList4, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
                    .addGap(0,0,0))
        );

        lblLocList3.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblLocList3, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblLocList3.text")); // NOI18N

        btnList3.setFont(THEMIS.fontButton);
        btnList3.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnList3, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
        btnList3.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnList3.setPreferredSize(new java.awt.Dimension(95, 30));
        btnList3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnList3ActionPerformed(evt);
            }
        });

        comboList3.setFont(THEMIS.fontList);
        comboList3.setPreferredSize(new Dimension(220,30));

        GroupLayout panelList3Layout = new GroupLayout(panelList3);
        panelList3.setLayout(panelList3Layout);
        panelList3Layout.setHorizontalGroup(
            panelList3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelList3Layout.createSequentialGroup()
                .addGap(2,2,2)
                .addComponent(lblLocList3, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                .addGap(8,8,8)
                .addComponent(comboList3, 0, 381, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnList3, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
        );
        panelList3Layout.setVerticalGroup(
            panelList3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelList3Layout.createSequentialGroup()
                .addGap(0,0,0)
                .addGroup(panelList3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblLocList3)
                    .addComponent(comboList3, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnList3, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)))
        );

        lblFlag1.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblFlag1, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblFlag1.text")); // NOI18N

        btnFlag1.setFont(THEMIS.fontButton);
        btnFlag1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnFlag1, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
        btnFlag1.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnFlag1.setPreferredSize(new java.awt.Dimension(95, 30));
        btnFlag1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnFlag1ActionPerformed(evt);
            }
        });

        // btnFlag1 sends the checkbox state rather than a text, so an unchecked box writes false
        // to every location.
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
                .addComponent(btnFlag1, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)));
        panelFlag1Layout.setVerticalGroup(
            panelFlag1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelFlag1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblFlag1)
                .addComponent(btnFlag1, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                .addComponent(chkFlag1)));

        lblFlag2.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblFlag2, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblFlag2.text")); // NOI18N

        btnFlag2.setFont(THEMIS.fontButton);
        btnFlag2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnFlag2, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
        btnFlag2.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnFlag2.setPreferredSize(new java.awt.Dimension(95, 30));
        btnFlag2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnFlag2ActionPerformed(evt);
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
                .addComponent(chkFlag2, GroupLayout.DEFAULT_SIZE, 379, Short.MAX_VALUE)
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
        btnFlag3.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnFlag3, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
        btnFlag3.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnFlag3.setPreferredSize(new java.awt.Dimension(95, 30));
        btnFlag3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnFlag3ActionPerformed(evt);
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
        btnFlag4.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnFlag4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
        btnFlag4.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnFlag4.setPreferredSize(new java.awt.Dimension(95, 30));
        btnFlag4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnFlag4ActionPerformed(evt);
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
        btnDate1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/confirm24.gif"))); // NOI18N
        // btnDate1 is the one date button captioned from its own bundle key, and like the other
        // date buttons it gets no preferred size.
        org.openide.awt.Mnemonics.setLocalizedText(btnDate1, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnDate1.text")); // NOI18N
        btnDate1.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnDate1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDate1ActionPerformed(evt);
            }
        });

        lblDate1.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblDate1, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblDate1.text")); // NOI18N

        fldDate1.setFont(THEMIS.fontTextfield);
        // Picking a date only updates the picker; btnDate1ActionPerformed reads the date when its
        // button is pressed.
        fldDate1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fldDate1ActionPerformed(evt);
            }
        });

        GroupLayout panelDate1Layout = new GroupLayout(panelDate1);
        panelDate1.setLayout(panelDate1Layout);
        panelDate1Layout.setHorizontalGroup(
            panelDate1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelDate1Layout.createSequentialGroup()
                .addComponent(lblDate1, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(fldDate1, GroupLayout.DEFAULT_SIZE, 379, Short.MAX_VALUE)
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
        btnDate4.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnDate4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
        btnDate4.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnDate4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDate4ActionPerformed(evt);
            }
        });

        lblDate4.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblDate4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblDate4.text")); // NOI18N

        fldDate4.setFont(THEMIS.fontTextfield);
        fldDate4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fldDate4ActionPerformed(evt);
            }
        });

        GroupLayout panelDate4Layout = new GroupLayout(panelDate4);
        panelDate4.setLayout(panelDate4Layout);
        panelDate4Layout.setHorizontalGroup(
            panelDate4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelDate4Layout.createSequentialGroup()
                .addComponent(lblDate4, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(fldDate4, GroupLayout.DEFAULT_SIZE, 379, Short.MAX_VALUE)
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
        btnDate5.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnDate5, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
        btnDate5.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnDate5.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDate5ActionPerformed(evt);
            }
        });

        lblDate5.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblDate5, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblDate5.text")); // NOI18N

        fldDate5.setFont(THEMIS.fontTextfield);
        fldDate5.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fldDate5ActionPerformed(evt);
            }
        });

        GroupLayout panelDate5Layout = new GroupLayout(panelDate5);
        panelDate5.setLayout(panelDate5Layout);
        panelDate5Layout.setHorizontalGroup(
            panelDate5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelDate5Layout.createSequentialGroup()
                .addComponent(lblDate5, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(fldDate5, GroupLayout.DEFAULT_SIZE, 379, Short.MAX_VALUE)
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
        btnDate6.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnDate6, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
        btnDate6.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnDate6.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDate6ActionPerformed(evt);
            }
        });

        lblDate6.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblDate6, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblDate6.text")); // NOI18N

        fldDate6.setFont(THEMIS.fontTextfield);
        fldDate6.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fldDate6ActionPerformed(evt);
            }
        });

        GroupLayout panelDate6Layout = new GroupLayout(panelDate6);
        panelDate6.setLayout(panelDate6Layout);
        panelDate6Layout.setHorizontalGroup(
            panelDate6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelDate6Layout.createSequentialGroup()
                .addComponent(lblDate6, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(fldDate6, GroupLayout.DEFAULT_SIZE, 379, Short.MAX_VALUE)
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

        // Every right-column row stretches to the column width; the dimension row has a 517-pixel
        // preferred width, which sets the column's preferred width.
        GroupLayout jPanel7Layout = new GroupLayout(jPanel7);
        jPanel7.setLayout(jPanel7Layout);
        jPanel7Layout.setHorizontalGroup(
            jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(panelDocuments, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(panelQuantity, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(panelPlan, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(panelList1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(panelList2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(panelDimension, GroupLayout.DEFAULT_SIZE, 517, Short.MAX_VALUE)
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
        );
        // Top to bottom: four lists, quantity, infos, plan, dimensions, four flags and four dates;
        // a flexible gap at the end absorbs extra height.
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
                .addGap(8,8,8)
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

        // The vertical separator divides the left column (jPanel6 and the text rows) from the
        // right column (jPanel7).
        jSeparator2.setOrientation(javax.swing.SwingConstants.VERTICAL);

        lblLocCode2.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblLocCode2, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblLocCode2.text")); // NOI18N

        fldCode2.setFont(THEMIS.fontTextfield);
        fldCode2.setText(org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.fldCode2.text")); // NOI18N
        fldCode2.setPreferredSize(new Dimension(220,30));

        btnCode1.setFont(THEMIS.fontButton);
        btnCode1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCode1, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
        btnCode1.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnCode1.setPreferredSize(new java.awt.Dimension(95, 30));
        btnCode1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCode1ActionPerformed(evt);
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
        fldText4.setPreferredSize(new Dimension(220,30));

        btnText4.setFont(THEMIS.fontButton);
        btnText4.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnText4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
        btnText4.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnText4.setPreferredSize(new java.awt.Dimension(95, 30));
        btnText4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnText4ActionPerformed(evt);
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
        fldText3.setPreferredSize(new Dimension(220,30));

        btnText3.setFont(THEMIS.fontButton);
        btnText3.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnText3, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
        btnText3.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnText3.setPreferredSize(new java.awt.Dimension(95, 30));
        btnText3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnText3ActionPerformed(evt);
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
        panelText3Layout.setVerticalGroup(
            panelText3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelText3Layout.createSequentialGroup()
                .addGroup(panelText3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblText3)
                    .addComponent(fldText3, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnText3, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
                    .addGap(0,0,0))
        );

        lblLocCode1.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblLocCode1, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblLocCode1.text")); // NOI18N

        fldCode1.setFont(THEMIS.fontTextfield);
        fldCode1.setText(org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.fldCode1.text")); // NOI18N
        fldCode1.setPreferredSize(new Dimension(220,30));

        btnCode.setFont(THEMIS.fontButton);
        btnCode.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCode, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
        btnCode.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnCode.setPreferredSize(new java.awt.Dimension(95, 30));
        btnCode.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCodeActionPerformed(evt);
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
        fldLangtext1.setPreferredSize(new Dimension(220,30));

        btnLangtext1.setFont(THEMIS.fontButton);
        btnLangtext1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnLangtext1, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
        btnLangtext1.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnLangtext1.setPreferredSize(new java.awt.Dimension(95, 30));
        btnLangtext1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnLangtext1ActionPerformed(evt);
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
        fldLangtext2.setPreferredSize(new Dimension(220,30));

        btnLangtext2.setFont(THEMIS.fontButton);
        btnLangtext2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnLangtext2, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
        btnLangtext2.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnLangtext2.setPreferredSize(new java.awt.Dimension(95, 30));
        btnLangtext2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnLangtext2ActionPerformed(evt);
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
        fldLangtext3.setPreferredSize(new Dimension(220,30));

        btnLangtext3.setFont(THEMIS.fontButton);
        btnLangtext3.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnLangtext3, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
        btnLangtext3.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnLangtext3.setPreferredSize(new java.awt.Dimension(95, 30));
        btnLangtext3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnLangtext3ActionPerformed(evt);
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
        fldLangtext4.setPreferredSize(new Dimension(220,30));

        btnLangtext4.setFont(THEMIS.fontButton);
        btnLangtext4.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnLangtext4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
        btnLangtext4.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnLangtext4.setPreferredSize(new java.awt.Dimension(95, 30));
        btnLangtext4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnLangtext4ActionPerformed(evt);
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

        // The top-level layout puts the count heading over two columns. GroupLayout honours
        // component visibility by default, so rows the constructor hides take no space.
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
        // The left column stacks jPanel6, then the two text rows, the two further text rows and
        // the four long-text rows; the right column is jPanel7 beside them.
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
                        .addGap(0,14, Short.MAX_VALUE))))
        );
    }


    /**
     * Asks for confirmation with the location count put in front of the formatted
     * UPDATE_LOCATION_TITLE_INFO text, whose argument is the new title; e.g. 5 locations give the
     * digit 5 followed by that text. Only on confirmation does it run the update over every id and
     * then call locationSaved.
     */
    private void btnTitelActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(ids.size() + MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_TITLE_INFO"),
                fldTitle.getText()))) {
            // showProgressDialogAndRun shows a modal progress dialog, runs the task in the
            // background and returns when it is done. The true argument requests a detail label,
            // which run fills with each location's title. Because the call blocks, locationSaved
            // runs only after every location has been handled.
            ProgressUtils.showProgressDialogAndRun(
                    new UpdateTextAttribute(
                    "title",
                    fldTitle.getText()),
                    ResourceBundle.getBundle(
                    "at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE_TITLE "),
                    true);
            locationSaved();
        }
    }

    /**
     * Writes the whole description text, after the same count-prefixed prompt, to every selected
     * location through the task's description branch.
     */
    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(ids.size() + MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_DESCRIPTION_INFO"),
                fldDescription.getText()))) {
            ProgressUtils.showProgressDialogAndRun(
                    new UpdateTextAttribute(
                    "description",
                    fldDescription.getText()),
                    ResourceBundle.getBundle(
                    "at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_DESCRIPTION_TITLE"),
                    true);
            locationSaved();
        }
    }

    /**
     * Applies the chosen icon to every location; the prompt shows the selected entry's string
     * form, the placeholder included.
     */
    private void jButton3ActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(ids.size() + MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_ICON_INFO"),
                iconCombo.getSelectedItem()))) {
            // Index 0 is the placeholder and -1 means no selection; both send -1L, the
            // placeholder's own id. Any other entry sends the chosen icon's id.
            if (iconCombo.getSelectedIndex() > 0) {
                ProgressUtils.showProgressDialogAndRun(
                        new UpdateTextAttribute(
                        "icon",
                        ((CmsElementSummary) iconCombo.getSelectedItem()).getId()),
                        ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_ICON_TITLE"),
                        true);
            } else {
                ProgressUtils.showProgressDialogAndRun(
                        new UpdateTextAttribute(
                        "icon",
                        -1L),
                        ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_ICON_TITLE"),
                        true);
            }
            locationSaved();
        }
    }

    /**
     * Adds the chosen info to every location's infos relation. The index test comes after the
     * prompt, so choosing the placeholder still shows the prompt but then does nothing, not even
     * locationSaved.
     */
    private void jButton4ActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(ids.size() + MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_INFO_INFO"),
                infoCombo.getSelectedItem())) && infoCombo.getSelectedIndex() > 0) {
            // The three-argument form with true makes the task add the id; the task's info branch
            // also passes over negative ids.
            ProgressUtils.showProgressDialogAndRun(
                    new UpdateTextAttribute(
                    "info",
                    ((CmsElementSummary) infoCombo.getSelectedItem()).getId(), true),
                    ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_INFO_TITLE"),
                    true);
            locationSaved();
        }
    }

    /**
     * Sets or clears the plan of every location. The task leaves alone any location with no plan
     * and no position and sets mapRefNotAssigned instead; the handler checks that flag once the
     * task has returned.
     */
    private void jButton5ActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(ids.size() + MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_PLAN_INFO"),
                planCombo.getSelectedItem()))) {
            // The placeholder or no selection sends -1L; any other entry sends its element id.
            if (planCombo.getSelectedIndex() > 0) {
                ProgressUtils.showProgressDialogAndRun(
                        new UpdateTextAttribute(
                        "plan",
                        ((CmsElementSummary) planCombo.getSelectedItem()).getId()),
                        ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_PLAN_TITLE"),
                        true);
            } else {
                ProgressUtils.showProgressDialogAndRun(
                        new UpdateTextAttribute(
                        "plan",
                        -1L),
                        ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_PLAN_TITLE"),
                        true);
            }
            locationSaved();
            // Any location in the run may have set the flag, but the notice is shown once;
            // clearing it keeps the next plan update from reporting a notice left over from this
            // run.
            if (mapRefNotAssigned) {
                Dialogs.getInstance().showInfoDialog(
                        java.util.ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").
                        getString("MultiLocationPanel.noMapRef.text"));
                mapRefNotAssigned = false;
            }
        }
    }

    /**
     * Removes the chosen info from every location. Here the count is a MessageFormat argument
     * after the selected item, and with the placeholder selected the prompt still appears but
     * nothing runs, not even locationSaved.
     */
    private void btnRemoveInfoActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_REMOVE_INFO_INFO"),
                infoCombo.getSelectedItem(), ids.size()))) {
            if (infoCombo.getSelectedIndex() > 0) {
                // The false flag makes the task delete rather than add when it reaches its info
                // branch.
                ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(
                        ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("INFO"),
                        ((CmsElementSummary) infoCombo.getSelectedItem()).getId(), false),
                        ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_REMOVE_INFO_TITLE"),
                        true);
                locationSaved();
            }
        }
    }

    /**
     * Applies a location template to every selected location. Without a real template chosen
     * (index 0 is the LIST_NONE placeholder) it only shows WARNING_SELECT_LOCATION_FIRST.
     * Otherwise it asks with count and template, runs applyTo on each location and then refreshes.
     */
    private void btnTemplateLocationActionPerformed(java.awt.event.ActionEvent evt) {
        if (comboLocTemplate.getSelectedIndex() > 0) {
            if (Dialogs.getInstance().showConfirmDialog(
                    MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                    "UPDATE_LOCATION_APLLY_TEMPLATE_INFO"),
                    ids.size(), comboLocTemplate.getSelectedItem()))) {
                // The index is checked again after the prompt; when it is not above 0 the task is
                // skipped, yet locationSaved still runs.
                if (comboLocTemplate.getSelectedIndex() > 0) {
                    ProgressUtils.showProgressDialogAndRun(
                            new UpdateTextAttribute(
                            "locationtemplate",
                            ((CmsBasicElement) comboLocTemplate.getSelectedItem()).getId()),
                            ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_APPLY_TEMPLATE_TITLE"),
                            true);
                }
                locationSaved();
            }
        } else {
            Dialogs.getInstance().showInfoDialog(
                    java.util.ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("WARNING_SELECT_LOCATION_FIRST"));
        }
    }

    /**
     * Writes fldCode1 to the first text attribute on every location. The attribute name comes from
     * attText1.getCmsCode(), and the task writes it only if that name starts with code or text.
     * The progress title is the attribute label followed by the update text.
     */
    private void btnCodeActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_CODE_INFO_X"), ids.size(), attText1.getLabel(), fldCode1.getText()),
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_TITLE"))) {
            ProgressUtils.showProgressDialogAndRun(
                    new UpdateTextAttribute(
                    attText1.getCmsCode(),
                    fldCode1.getText()),
                    attText1.getLabel()
                    + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.update.text"),
                    true);
            locationSaved();
        }
    }

    /**
     * Sends the quantity field's text unparsed to every location; an empty or non-numeric entry is
     * passed on as it stands.
     */
    private void btnQuantityActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(ids.size() + MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_QUANTITY_INFO"),
                fldQuantity.getText()))) {
            ProgressUtils.showProgressDialogAndRun(
                    new UpdateTextAttribute(
                    "quantity",
                    fldQuantity.getText()),
                    ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_QUANTITY_TITLE"),
                    true);
            locationSaved();
        }
    }

    /**
     * Sets every location's group to the chosen one, or sends -1L for the placeholder or no
     * selection. This prompt takes count and selected group as format arguments and carries
     * UPDATE_LOCATION_TITLE as its title.
     */
    private void btnLocGroupActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_GROUP_INFO"),
                ids.size(), comboLocGroup.getSelectedItem()), ResourceBundle.getBundle(
                "at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE"))) {
            if (comboLocGroup.getSelectedIndex() > 0) {
                ProgressUtils.showProgressDialogAndRun(
                        new UpdateTextAttribute(
                        "locationgroup",
                        ((CmsElementSummary) comboLocGroup.getSelectedItem()).getId()),
                        ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_GROUP_TITLE"),
                        true);
            } else {
                ProgressUtils.showProgressDialogAndRun(
                        new UpdateTextAttribute(
                        "locationgroup",
                        -1L),
                        ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_GROUP_TITLE"),
                        true);
            }
            locationSaved();
        }
    }

    /**
     * Same flow as btnCodeActionPerformed, but for the second text attribute, taking its value
     * from fldCode2.
     */
    private void btnCode1ActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_CODE_INFO_X"), ids.size(), attText2.getLabel(), fldCode2.getText()),
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_TITLE"))) {
            ProgressUtils.showProgressDialogAndRun(
                    new UpdateTextAttribute(
                    attText2.getCmsCode(),
                    fldCode2.getText()),
                    attText2.getLabel()
                    + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.update.text"),
                    true);
            locationSaved();
        }
    }

    /**
     * Sets the first key-table list attribute. The prompt formats count, attribute label and
     * selected entry. Index 0 or no selection sends -1L, and anything else sends the
     * KeytableRecord's id. The task writes it only if the attribute code starts with list.
     */
    private void btnListActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_LIST_INFO"),
                ids.size(), attList1.getLabel(), comboList1.getSelectedItem()), ResourceBundle.getBundle(
                "at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE"))) {
            if (comboList1.getSelectedIndex() > 0) {
                ProgressUtils.showProgressDialogAndRun(
                        new UpdateTextAttribute(
                        attList1.getCmsCode(),
                        ((KeytableRecord) comboList1.getSelectedItem()).id),
                        attList1.getLabel() + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                        "MultiLocationPanel.update.text"),
                        true);
            } else {
                ProgressUtils.showProgressDialogAndRun(
                        new UpdateTextAttribute(
                        attList1.getCmsCode(),
                        -1L),
                        attList1.getLabel() + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                        "MultiLocationPanel.update.text"),
                        true);
            }
            locationSaved();
        }
    }

    /**
     * Creates one new observation from the chosen observation template on each selected location.
     * The measure combo's selected entry is passed in string form, and the task leaves the measure
     * unset when that string is empty or equals the LIST_NONE text the placeholder was created
     * with.
     */
    private void btnTemplateAddObsActionPerformed(java.awt.event.ActionEvent evt) {
        if (comboObsTemplate.getSelectedIndex() > 0) {
            if (Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                    ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                    "UPDATE_LOCATION_OBSERVATION_INFO"),
                    ids.size(), comboObsTemplate.getSelectedItem()))) {
                if (comboObsTemplate.getSelectedIndex() > 0) {
                    ProgressUtils.showProgressDialogAndRun(
                            new UpdateTextAttribute(
                            "observationtemplate",
                            ((CmsBasicElement) comboObsTemplate.getSelectedItem()).getId(),
                            comboMeasureTemplate.getSelectedItem().toString()),
                            ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_OBSERVATION_TITLE"),
                            true);
                }
                locationSaved();
            }
        } else {
            Dialogs.getInstance().showInfoDialog(
                    java.util.ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("WARNING_SELECT_OBSERVATION_FIRST"));
        }
    }

    /**
     * Sends all four dimension fields as text in one task. The prompt is the count followed
     * directly by UPDATE_LOCATION_DIMENSION_INFO, with no format arguments.
     */
    private void btnChangeDimensionActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(
                ids.size()
                + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_DIMENSION_INFO"))) {
            ProgressUtils.showProgressDialogAndRun(
                    new UpdateTextAttribute(
                    "dimensions",
                    fldWidth.getText(),
                    fldHeight.getText(),
                    fldDiameter.getText(),
                    fldArea.getText()),
                    ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                    "UPDATE_LOCATION_DIMENSION_TITLE"),
                    true);
            locationSaved();
        }
    }

    /**
     * Runs on every item event of the group template combo, deselect as well as select, and reads
     * the current selection each time. With a group selected it lists the location templates
     * related to that id; the placeholder's id -1 lists those with no group. With nothing
     * selected, as while the combo is being emptied, the list is loaded without a relation filter.
     */
    private void comboLocGroupTemplateItemStateChanged(java.awt.event.ItemEvent evt) {
        CmsBasicElement ele = (CmsBasicElement) comboLocGroupTemplate.getSelectedItem();
        long id = ele == null ? -1 : ele.getId();
        String relationattribute = ele == null ? null : "locationgroup";
        loadTemplates("locationtemplate", comboLocTemplate, relationattribute, id);
    }

    /**
     * Same pattern one step down: the selected location template's id filters observation
     * templates on their location relation, and this reload fires comboObsTemplate's listener in
     * turn.
     */
    private void comboLocTemplateItemStateChanged(java.awt.event.ItemEvent evt) {
        CmsBasicElement ele = (CmsBasicElement) comboLocTemplate.getSelectedItem();
        long id = ele == null ? -1 : ele.getId();
        String relationattribute = ele == null ? null : "location";
        loadTemplates("observationtemplate", comboObsTemplate, relationattribute, id);
    }

    /**
     * Last step of the chain: reloads measure templates by their observationtemplate relation;
     * comboMeasureTemplate has no listener, so the cascade stops here.
     */
    private void comboObsTemplateItemStateChanged(java.awt.event.ItemEvent evt) {
        CmsBasicElement ele = (CmsBasicElement) comboObsTemplate.getSelectedItem();
        long id = ele == null ? -1 : ele.getId();
        String relationattribute = ele == null ? null : "observationtemplate";
        loadTemplates("measuretemplate", comboMeasureTemplate, relationattribute, id);
    }

    /**
     * Same flow as btnListActionPerformed for the second list attribute, reading comboList2 and
     * attList2.
     */
    private void btnList2ActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_LIST_INFO"),
                ids.size(), attList2.getLabel(), comboList2.getSelectedItem()), ResourceBundle.getBundle(
                "at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE"))) {
            if (comboList2.getSelectedIndex() > 0) {
                ProgressUtils.showProgressDialogAndRun(
                        new UpdateTextAttribute(
                        attList2.getCmsCode(),
                        ((KeytableRecord) comboList2.getSelectedItem()).id),
                        attList2.getLabel() + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                        "MultiLocationPanel.update.text"),
                        true);
            } else {
                ProgressUtils.showProgressDialogAndRun(
                        new UpdateTextAttribute(
                        attList2.getCmsCode(),
                        -1L),
                        attList2.getLabel() + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                        "MultiLocationPanel.update.text"),
                        true);
            }
            locationSaved();
        }
    }

    /**
     * Same flow as btnCodeActionPerformed for the third text attribute, taking its value from
     * fldText3.
     */
    private void btnText3ActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_CODE_INFO_X"), ids.size(), attText3.getLabel(), fldText3.getText()),
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_TITLE"))) {
            ProgressUtils.showProgressDialogAndRun(
                    new UpdateTextAttribute(
                    attText3.getCmsCode(),
                    fldText3.getText()),
                    attText3.getLabel()
                    + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.update.text"),
                    true);
            locationSaved();
        }
    }

    /**
     * Same flow as btnCodeActionPerformed for the fourth text attribute, taking its value from
     * fldText4.
     */
    private void btnText4ActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_CODE_INFO_X"), ids.size(), attText4.getLabel(), fldText4.getText()),
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_TITLE"))) {
            ProgressUtils.showProgressDialogAndRun(
                    new UpdateTextAttribute(
                    attText4.getCmsCode(),
                    fldText4.getText()),
                    attText4.getLabel()
                    + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.update.text"),
                    true);
            locationSaved();
        }
    }

    /**
     * Writes fldLangtext1 to the first long-text attribute. The task handles it in its longtext
     * branch, so the attribute code has to start with longtext.
     */
    private void btnLangtext1ActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(MessageFormat.format(
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_CODE_INFO_X"), ids.size(), attLangtext1.getLabel(), fldLangtext1.getText()),
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString(
                "UPDATE_LOCATION_TITLE"))) {
            ProgressUtils.showProgressDialogAndRun(
                    new UpdateTextAttribute(
                    attLangtext1.getCmsCode(),
                    fldLangtext1.getText()),
                    attLangtext1.getLabel()
                    + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.update.text"),
                    true);
            locationSaved();
        }
    }

    /**
     * Same as btnLangtext1ActionPerformed for the second long-text attribute and fldLangtext2.
     */
    private void btnLangtext2ActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(
                MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"), ids.size(), attLangtext2.getLabel(), fldLangtext2.getText()),
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE")))
        {
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(attLangtext2.getCmsCode(), fldLangtext2.getText()), attLangtext2.getLabel() + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
}

    /**
     * Same as btnLangtext1ActionPerformed for the fourth long-text attribute and fldLangtext4.
     */
    private void btnLangtext4ActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(
                MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"), ids.size(), attLangtext4.getLabel(), fldLangtext4.getText()),
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE")))
        {
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(attLangtext4.getCmsCode(), fldLangtext4.getText()), attLangtext4.getLabel() + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }

    /**
     * Same as btnLangtext1ActionPerformed for the third long-text attribute and fldLangtext3.
     */
    private void btnLangtext3ActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(
                MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"), ids.size(), attLangtext3.getLabel(), fldLangtext3.getText()),
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE")))
        {
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(attLangtext3.getCmsCode(), fldLangtext3.getText()), attLangtext3.getLabel() + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }

    /**
     * Same flow as btnListActionPerformed for the third list attribute; index 0 or no selection
     * sends -1L.
     */
    private void btnList3ActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(
                MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_LIST_INFO"), ids.size(), attList3.getLabel(), comboList3.getSelectedItem()),
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE")))
        {
            if (comboList3.getSelectedIndex() > 0)
                ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(attList3.getCmsCode(), ((KeytableRecord)comboList3.getSelectedItem()).id), attList3.getLabel() + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            else
                ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(attList3.getCmsCode(), -1L), attList3.getLabel() + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }

    /**
     * Same flow as btnListActionPerformed for the fourth list attribute; index 0 or no selection
     * sends -1L.
     */
    private void btnList4ActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(
                MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_LIST_INFO"), ids.size(), attList4.getLabel(), comboList4.getSelectedItem()),
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE")))
        {
            if (comboList4.getSelectedIndex() > 0)
                ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(attList4.getCmsCode(), ((KeytableRecord)comboList4.getSelectedItem()).id), attList4.getLabel() + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            else
                ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(attList4.getCmsCode(), -1L), attList4.getLabel() + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }

    /**
     * Writes the checkbox state as a boolean to the first flag attribute. The prompt shows the
     * bundle's yes or no text for that state, and the task writes it only if the attribute code
     * starts with boolean.
     */
    private void btnFlag1ActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(
                MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"), ids.size(), attFlag1.getLabel(), (chkFlag1.isSelected() ? ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.yes.text") : ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.no.text"))),
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE")))
        {
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(attFlag1.getCmsCode(), chkFlag1.isSelected()), attFlag1.getLabel() + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }

    /**
     * Same as btnFlag1ActionPerformed for the second flag, reading chkFlag2.
     */
    private void btnFlag2ActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(
                MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"), ids.size(), attFlag2.getLabel(), (chkFlag2.isSelected() ? ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.yes.text") : ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.no.text"))),
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE")))
        {
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(attFlag2.getCmsCode(), chkFlag2.isSelected()), attFlag2.getLabel() + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }

    /**
     * Same as btnFlag1ActionPerformed for the third flag, reading chkFlag3.
     */
    private void btnFlag3ActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(
                MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"), ids.size(), attFlag3.getLabel(), (chkFlag3.isSelected() ? ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.yes.text") : ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.no.text"))),
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE")))
        {
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(attFlag3.getCmsCode(), chkFlag3.isSelected()), attFlag3.getLabel() + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }

    /**
     * Same as btnFlag1ActionPerformed for the fourth flag, reading chkFlag4.
     */
    private void btnFlag4ActionPerformed(java.awt.event.ActionEvent evt) {
        if (Dialogs.getInstance().showConfirmDialog(
                MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_CODE_INFO_X"), ids.size(), attFlag4.getLabel(), (chkFlag4.isSelected() ? ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.yes.text") : ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.no.text"))),
                ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("UPDATE_LOCATION_TITLE")))
        {
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(attFlag4.getCmsCode(), chkFlag4.isSelected()), attFlag4.getLabel() + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.update.text"), true);
            locationSaved();
        }
    }

    /**
     * Writes the picker's date to the first date attribute on every location, or sends null when
     * the picker is empty. The prompt is concatenated rather than formatted: the count, the
     * obsReceiveNotif text and the attribute label, then the date in quotes on a new line.
     */
    private void btnDate1ActionPerformed(java.awt.event.ActionEvent evt) {
        String date;
        // An empty picker puts a fixed literal in the prompt in place of a date and sends a null
        // Date to the task, which passes it on to setDate.
        if (fldDate1.getDate() == null) {
            date = "Datum wird entfernt";
        } else {
            // The date is formatted with the DATE_READ pattern in the project's time zone for the
            // prompt only; the Date object itself is what the task writes.
            date = Util.formatDate(fldDate1.getDate(), Util.DATE_READ, project.getTimeZone());
        }
        if (Dialogs.getInstance().showConfirmDialog(
                ids.size() + " " + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.obsReceiveNotif.text") + " " + attDate1.getLabel() + "\n'" + date + "'"
        ))
        {
            // This picks the task's Date constructor, and the progress title is the refresh text
            // rather than the attribute label.
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(attDate1.getCmsCode(), fldDate1.getDate()), ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.refresh.text"), true);
            locationSaved();
        }

    }

    /**
     * Does nothing; the chosen date is read only when btnDate1 is pressed.
     */
    private void fldDate1ActionPerformed(java.awt.event.ActionEvent evt) {

    }

    /**
     * Same flow as btnDate1ActionPerformed, but applies fldDate4 to the second date attribute.
     */
    private void btnDate4ActionPerformed(java.awt.event.ActionEvent evt) {
        String date;
        if (fldDate4.getDate() == null) {
            date = "Datum wird entfernt";
        } else {
            date = Util.formatDate(fldDate4.getDate(), Util.DATE_READ, project.getTimeZone());
        }
        if (Dialogs.getInstance().showConfirmDialog(
                ids.size() + " " + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.obsReceiveNotif.text") + " " + attDate2.getLabel() + "\n'" + date + "'"
        ))
        {
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(attDate2.getCmsCode(), fldDate4.getDate()), ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.refresh.text"), true);
            locationSaved();
        }
    }

    /**
     * Does nothing; the date is read when btnDate4 is pressed.
     */
    private void fldDate4ActionPerformed(java.awt.event.ActionEvent evt) {

    }

    /**
     * Same flow as btnDate1ActionPerformed, but applies fldDate5 to the third date attribute.
     */
    private void btnDate5ActionPerformed(java.awt.event.ActionEvent evt) {
        String date;
        if (fldDate5.getDate() == null) {
            date = "Datum wird entfernt";
        } else {
            date = Util.formatDate(fldDate5.getDate(), Util.DATE_READ, project.getTimeZone());
        }
        if (Dialogs.getInstance().showConfirmDialog(
                ids.size() + " " + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.obsReceiveNotif.text") + " " + attDate3.getLabel() + "\n'" + date + "'"
        ))
        {
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(attDate3.getCmsCode(), fldDate5.getDate()), ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.refresh.text"), true);
            locationSaved();
        }
    }

    /**
     * Does nothing; the date is read when btnDate5 is pressed.
     */
    private void fldDate5ActionPerformed(java.awt.event.ActionEvent evt) {

    }

    /**
     * Same flow as btnDate1ActionPerformed, but applies fldDate6 to the fourth date attribute.
     */
    private void btnDate6ActionPerformed(java.awt.event.ActionEvent evt) {
        String date;
        if (fldDate6.getDate() == null) {
            date = "Datum wird entfernt";
        } else {
            date = Util.formatDate(fldDate6.getDate(), Util.DATE_READ, project.getTimeZone());
        }
        if (Dialogs.getInstance().showConfirmDialog(
                ids.size() + " " + ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.obsReceiveNotif.text") + " " + attDate4.getLabel() + "\n'" + date + "'"
        ))
        {
            ProgressUtils.showProgressDialogAndRun(new UpdateTextAttribute(attDate4.getCmsCode(), fldDate6.getDate()), ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("MultiLocationPanel.refresh.text"), true);
            locationSaved();
        }
    }

    /**
     * Does nothing; the date is read when btnDate6 is pressed.
     */
    private void fldDate6ActionPerformed(java.awt.event.ActionEvent evt) {

    }


    /**
     * One bulk update: a constructor records which attribute to change and the new value, and run
     * applies it to every id in the panel's ids. As an inner class it reads the panel's ids and
     * project and sets mapRefNotAssigned. Each constructor fills only the fields its kind of value
     * needs. The rest keep their defaults: relationId 0, addInfo true, valueBoolean false, and
     * null for the date and the strings.
     */
    class UpdateTextAttribute implements ProgressRunnable<String> {
        /**
         * Key that selects the branch in run: a fixed name such as title, plan or dimensions, or
         * an attribute code tested by its prefix.
         */
        String att;
        String val;
        /**
         * Element or key-table id for relation, list and template updates; -1 comes from a
         * placeholder choice.
         */
        long relationId;
        /**
         * Read only by the info branch: true adds the id to infos, false deletes it.
         */
        boolean addInfo = true;
        boolean valueBoolean = false;
        Date valueDate = null;
        String width;
        String height;
        String diameter;
        String area;
        /**
         * String form of the selected measure template, used only when adding observations.
         */
        String measure;

        /**
         * Plain text value for the title, description, quantity, text and long-text updates.
         */
        public UpdateTextAttribute(String att, String val) {
            this.att = att;
            this.val = val;
        }

        /**
         * Id value for the plan, icon, group, list and location-template updates; callers pass -1L
         * for the placeholder.
         */
        public UpdateTextAttribute(String att, long id) {
            this.att = att;
            this.relationId = id;
        }

        /**
         * Flag value; Java picks this constructor for a boolean argument such as
         * chkFlag1.isSelected().
         */
        public UpdateTextAttribute(String att, boolean set) {
            this.att = att;
            this.valueBoolean = set;
        }

        /**
         * Observation-template update: the template id plus the measure text set on each new
         * observation.
         */
        public UpdateTextAttribute(String att, long id, String measure) {
            this.att = att;
            this.relationId = id;
            this.measure = measure;
        }

        /**
         * Info update: it delegates to the id constructor, then overrides addInfo, whose default
         * is true.
         */
        public UpdateTextAttribute(String att, long id, boolean addInfo) {
            this(att, id);
            this.addInfo = addInfo;
        }

        /**
         * Dimension update with four raw texts; run writes only the non-empty ones.
         */
        public UpdateTextAttribute(String att, String width, String height, String diameter, String area) {
            this.att = att;

            this.width = width;
            this.height = height;
            this.diameter = diameter;
            this.area = area;
        }

        /**
         * Date update; a null date is kept and passed on as it is.
         */
        public UpdateTextAttribute(String att, Date dt) {
            this.att = att;
            this.valueDate = dt;
        }

        /**
         * Handles the ids one at a time: load the location, report progress, apply the change
         * chosen by att, save. The if-chain is tested in order and the first match wins; an att
         * that matches no branch leaves the location unchanged, though it is still saved. Each
         * location is saved on its own, so if one fails partway the ones before it keep their
         * changes.
         */
        @Override
        public String run(ProgressHandle ph) {
            int count = 0;
            // Sizes the progress bar to the id count; with 3 ids the steps reported below are 0, 1
            // and 2.
            ph.switchToDeterminate(ids.size());
            for (long id : ids) {
                // Each id is loaded afresh for the current user and cast to CmsLocation, so every
                // id in the list has to denote a location.
                CmsLocation loc = (CmsLocation) project.loadElement(id, project.getUser());
                // count++ reports the value before incrementing, so the first location shows step
                // 0, with its title in the detail label.
                ph.progress(loc.getTitle(), count++);
                if ("title".equals(att))
                    loc.setAttributeValue(att, val);
                else if ("description".equals(att))
                    loc.setAttributeValue(att, val);
                else if ("plan".equals(att)) {
                    // a location with neither plan nor position is not assigned and only flagged
                    if (loc.getRelationAttribute("plan").getFirstElementId() < 0 && loc.getAttributeValue("position").isEmpty()) {
                        // A location with no plan (first element id below 0) and an empty position
                        // gets no plan change, and the flag tells the handler to show the notice
                        // afterwards; the location is still saved below.
                        mapRefNotAssigned = true;
                    } else {
                        // Otherwise the plan relation is set to the chosen id, including -1L for
                        // the placeholder, also on locations that have a position but no plan.
                        loc.getRelationAttribute("plan").set(relationId);
                    }
                } else if ("icon".equals(att))
                    loc.getRelationAttribute("icon").set(relationId);
                else if ("locationgroup".equals(att))
                    loc.getRelationAttribute("locationgroup").set(relationId);
                else if ("info".equals(att)) {
                    // Negative ids are passed over, so the placeholder never reaches the infos
                    // relation; with a real id, addInfo chooses between add and delete.
                    if (relationId >= 0) {
                        if (addInfo)
                            loc.getRelationAttribute("infos").add(relationId);
                        else
                            loc.getRelationAttribute("infos").delete(relationId);
                    }
                } else if (att.startsWith("code") || att.startsWith("text"))
                    loc.setAttributeValue(att, val);
                else if (att.startsWith("longtext"))
                    loc.setAttributeValue(att, val);
                else if ("quantity".equals(att))
                    loc.setAttributeValue(att, val);
                else if (att.startsWith("list"))
                    loc.getKeyAttribute(att).setValue(relationId);
                else if (att.startsWith("date"))
                    loc.getDateAttribute(att).setDate(valueDate);
                else if (att.startsWith("boolean"))
                    loc.getBooleanAttribute(att).setValue(valueBoolean);
                else if ("dimensions".equals(att)) {
                    // Each dimension text is written only when it is not empty, so blank fields
                    // leave the stored value as it was; e.g. width 2 with all others blank writes
                    // only dimwidth.
                    if (!"".equals(width))
                        loc.setAttributeValue("dimwidth", width);
                    if (!"".equals(height))
                        loc.setAttributeValue("dimheight", height);
                    if (!"".equals(diameter))
                        loc.setAttributeValue("dimdiameter", diameter);
                    if (!"".equals(area))
                        loc.setAttributeValue("dimarea", area);
                } else if ("locationtemplate".equals(att)) {
                    // The template is loaded again for each location inside the loop and applied
                    // to that location before it is saved.
                    CmsLocationTemplate template = (CmsLocationTemplate) project.loadElement(relationId, project.getUser());
                    template.applyTo(loc);
                } else if ("observationtemplate".equals(att)) {
                    CmsObservationTemplate template = (CmsObservationTemplate) project.loadElement(relationId, project.getUser());
                    // A new observation element is created for each location, so adding an
                    // observation to 10 locations creates 10 observations.
                    CmsObservation observation = (CmsObservation) project.createElement("observation");
                    // The measure is set only when it is not empty and differs from the LIST_NONE
                    // text; it is set before the template is applied to the observation.
                    if (!"".equals(measure) && measure != null && !ResourceBundle.getBundle("at/grid/themis/planviewer/Bundle").getString("LIST_NONE").equals(measure)) {
                        observation.setAttributeValue("measure", measure);
                    }

                    template.applyTo(observation);
                    // The observation is linked to the location, numbered from the location's next
                    // observation number and saved before it is added to the location's
                    // observations relation.
                    observation.setLocation(loc);
                    observation.setNumber(loc.getNextObservationNumber());
                    observation.save();
                    loc.getRelationAttribute("observations").add(observation);
                } else if ("boolean1".equals(att) || "boolean2".equals(att) || "boolean3".equals(att) || "boolean4".equals(att)) {
                    loc.getBooleanAttribute(att).setValue(valueBoolean);
                } else if ("date1".equals(att) || "date2".equals(att) || "date3".equals(att) || "date4".equals(att)) {
                    loc.getDateAttribute(att).setDate(valueDate);
                }

                // Every location is saved after its branch, whether or not the branch changed
                // anything.
                loc.save();

            }
            // The callers do not use this result; what the task leaves behind is the saved
            // elements and the mapRefNotAssigned flag.
            return "";
        }
    }
   
  
}
