package at.grid.themis.application.filter;

import at.grid.cms.content.KeytableRecord;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.api.DragScrollHandler;
import at.grid.themis.application.ui.CheckableItem;
import at.grid.themis.application.ui.SimpleTextRenderer;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.settings.ThemisSettings;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.jdesktop.swingx.JXDatePicker;

/**
 * Filter panel built from the generated form in initComponents. It fills its combo models from the
 * current project and registers itself with ThemisActionProvider as an action listener.
 */
public final class FilterPanel extends JPanel implements ThemisActionListener {

    /**
     * getResource returns null when the image is not on the classpath, and ImageIcon then fails
     * with a NullPointerException, so a missing icon stops the panel from being built.
     */
    private ImageIcon iconUp = new ImageIcon(this.getClass().getResource(
            "/at/grid/themis/application/media/arrow_up24.gif"));
    private ImageIcon iconDown = new ImageIcon(this.getClass().getResource(
                    "/at/grid/themis/application/media/arrow_down24.gif"));

    /**
     * Models
     */
    DefaultComboBoxModel<CheckableItem<CmsBasicElement>> modelEvent = new DefaultComboBoxModel<CheckableItem<CmsBasicElement>>();
    /**
     * Each model holds the entries of one combo box. The CheckableItem wrappers let an entry carry
     * a checked state next to its record or element.
     */
    DefaultComboBoxModel<CheckableItem<KeytableRecord>> modelType = new DefaultComboBoxModel<CheckableItem<KeytableRecord>>();
    /**
     * Plain strings, filled with the five event options in the constructor.
     */
    DefaultComboBoxModel<String> modelEventOption = new DefaultComboBoxModel<String>();
    DefaultComboBoxModel<CheckableItem<CmsBasicElement>> modelMap = new DefaultComboBoxModel<CheckableItem<CmsBasicElement>>();
    DefaultComboBoxModel<CheckableItem<CmsBasicElement>> modelBuilding = new DefaultComboBoxModel<CheckableItem<CmsBasicElement>>();
    DefaultComboBoxModel<CheckableItem<CmsBasicElement>> modelContact = new DefaultComboBoxModel<CheckableItem<CmsBasicElement>>();
    DefaultComboBoxModel<CheckableItem<KeytableRecord>> modelObsType = new DefaultComboBoxModel<CheckableItem<KeytableRecord>>();
    DefaultComboBoxModel<CheckableItem<KeytableRecord>> modelPriority = new DefaultComboBoxModel<CheckableItem<KeytableRecord>>();
    DefaultComboBoxModel<CheckableItem<KeytableRecord>> modelTopic = new DefaultComboBoxModel<CheckableItem<KeytableRecord>>();
    DefaultComboBoxModel<CheckableItem<CmsBasicElement>> modelLocGroup = new DefaultComboBoxModel<CheckableItem<CmsBasicElement>>();

    /**
     * Variables
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    ThemisSettings settings = app.getSettings();
    ThemisFilter filter = ThemisApplication.getInstance().getFilter();
    /**
     * The bundle is looked up while the instance is being created. If it cannot be found,
     * ResourceBundle throws MissingResourceException and no panel is created.
     */
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/filter/Bundle");
    boolean triggerFilter = true;
    CmsBasicElement currentFilterElement = null;

    /**
     * Components below are created and assigned by initComponents. None of them may be used before
     * that call.
     */
    private JButton btnClearDuedate;
    private JButton btnClearEvent;
    private JButton btnClearEventDates;
    private JButton btnClearFilter;
    private JButton btnClearLocBarcode;
    private JButton btnClearLocBuilding;
    private JButton btnClearLocDates1;
    private JButton btnClearLocDates2;
    private JButton btnClearLocDates3;
    private JButton btnClearLocDates4;
    private JButton btnClearLocFreeText;
    private JButton btnClearLocGroup;
    private JButton btnClearLocLangtext1;
    private JButton btnClearLocLangtext2;
    private JButton btnClearLocLangtext3;
    private JButton btnClearLocLangtext4;
    private JButton btnClearLocList1;
    private JButton btnClearLocList2;
    private JButton btnClearLocList3;
    private JButton btnClearLocList4;
    private JButton btnClearLocPlan;
    private JButton btnClearLocRange;
    private JButton btnClearLocText1;
    private JButton btnClearLocText2;
    private JButton btnClearLocText3;
    private JButton btnClearLocText4;
    private JButton btnClearObsAmount;
    private JButton btnClearObsCode;
    private JButton btnClearObsContacts;
    private JButton btnClearObsFreetext;
    private JButton btnClearObsFreetext1;
    private JButton btnClearObsFreetext2;
    private JButton btnClearObsFreetext3;
    private JButton btnClearObsLangtext1;
    private JButton btnClearObsLangtext2;
    private JButton btnClearObsPriority;
    private JButton btnClearObsRealType;
    private JButton btnClearObsRisk;
    private JButton btnClearObsTopic;
    private JButton btnClearObsType;
    private JButton btnDeleteFilterElement;
    private JButton btnEventFilter;
    private JButton btnLoadFilterElement;
    private JButton btnLocFilter;
    private JButton btnObsFilter;
    private JButton btnSaveFilterElement;
    private JButton btnSearchEventDates;
    private JButton btnSearchLocBarcode;
    private JButton btnSearchLocFreeText;
    private JButton btnSearchLocLangtext1;
    private JButton btnSearchLocLangtext2;
    private JButton btnSearchLocLangtext3;
    private JButton btnSearchLocLangtext4;
    private JButton btnSearchLocRange;
    private JButton btnSearchLocText1;
    private JButton btnSearchLocText2;
    private JButton btnSearchLocText3;
    private JButton btnSearchLocText4;
    private JButton btnSearchObsAmount;
    private JButton btnSearchObsCode;
    private JButton btnSearchObsFreetext;
    private JButton btnSearchObsFreetext1;
    private JButton btnSearchObsFreetext2;
    private JButton btnSearchObsFreetext3;
    private JButton btnSearchObsLangtext1;
    private JButton btnSearchObsLangtext2;
    private JButton btnSearchObsRisk;
    private JButton btnSetLocDates1;
    private JButton btnSetLocDates2;
    private JButton btnSetLocDates3;
    private JButton btnSetLocDates4;
    private ButtonGroup buttonGroup1;
    private ButtonGroup buttonGroup2;
    private ButtonGroup buttonGroup3;
    private ButtonGroup buttonGroup4;
    private JComboBox<CheckableItem<CmsBasicElement>> fldContact;
    private JXDatePicker fldDuedate;
    private JComboBox<CheckableItem<CmsBasicElement>> fldEvent;
    private JXDatePicker fldEventDateFrom;
    private JXDatePicker fldEventDateUntil;
    private JComboBox<String> fldEventOption;
    private JComboBox<CmsBasicElement> fldFilterElements;
    private JTextField fldLocBarcode;
    private JComboBox<CheckableItem<CmsBasicElement>> fldLocBuilding;
    private JXDatePicker fldLocDate1From;
    private JXDatePicker fldLocDate1Until;
    private JXDatePicker fldLocDate2From;
    private JXDatePicker fldLocDate2Until;
    private JXDatePicker fldLocDate3From;
    private JXDatePicker fldLocDate3Until;
    private JXDatePicker fldLocDate4From;
    private JXDatePicker fldLocDate4Until;
    private JComboBox<CheckableItem<CmsBasicElement>> fldLocGroup;
    private JTextField fldLocLangtext1;
    private JTextField fldLocLangtext2;
    private JTextField fldLocLangtext3;
    private JTextField fldLocLangtext4;
    private JComboBox<CheckableItem<KeytableRecord>> fldLocList1;
    private JComboBox<CheckableItem<KeytableRecord>> fldLocList2;
    private JComboBox<CheckableItem<KeytableRecord>> fldLocList3;
    private JComboBox<CheckableItem<KeytableRecord>> fldLocList4;
    private JComboBox<CheckableItem<CmsBasicElement>> fldLocPlan;
    private JTextField fldLocText1;
    private JTextField fldLocText2;
    private JTextField fldLocText3;
    private JTextField fldLocText4;
    private JComboBox fldLocVisibility;
    private JTextField fldLocationRange;
    private JTextField fldLocationTextFilter;
    private JTextField fldObsAmount;
    private JTextField fldObsCode;
    private JTextField fldObsFreetext1;
    private JTextField fldObsFreetext2;
    private JTextField fldObsFreetext3;
    private JTextField fldObsLangtext1;
    private JTextField fldObsLangtext2;
    private JComboBox<CheckableItem<KeytableRecord>> fldObsList1;
    private JComboBox<CheckableItem<KeytableRecord>> fldObsList2;
    private JComboBox<CheckableItem<KeytableRecord>> fldObsList3;
    private JComboBox<CheckableItem<KeytableRecord>> fldObsRealType;
    private JTextField fldObsRisk;
    private JTextField fldObsTextFilter;
    private JComboBox<String> fldStatus;
    private JLabel jLabel1;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JScrollPane jScrollPane1;
    private JLabel lblContact;
    private JLabel lblControlled;
    private JLabel lblDueDate;
    private JLabel lblEmpty;
    private JLabel lblExclude;
    private JLabel lblLocBarcode;
    private JLabel lblLocDate1;
    private JLabel lblLocDate2;
    private JLabel lblLocDate3;
    private JLabel lblLocDate4;
    private JLabel lblLocFlag1;
    private JLabel lblLocFlag2;
    private JLabel lblLocFlag3;
    private JLabel lblLocFlag4;
    private JLabel lblLocGroup;
    private JLabel lblLocGroup2;
    private JLabel lblLocList1;
    private JLabel lblLocList2;
    private JLabel lblLocList3;
    private JLabel lblLocList4;
    private JLabel lblLocLongtext1;
    private JLabel lblLocLongtext2;
    private JLabel lblLocLongtext3;
    private JLabel lblLocLongtext4;
    private JLabel lblLocText1;
    private JLabel lblLocText2;
    private JLabel lblLocText3;
    private JLabel lblLocText4;
    private JLabel lblLocVisibility;
    private JLabel lblLocation;
    private JLabel lblMap;
    private JLabel lblMap1;
    private JLabel lblMap10;
    private JLabel lblMap11;
    private JLabel lblMap2;
    private JLabel lblMap3;
    private JLabel lblMap4;
    private JLabel lblMap5;
    private JLabel lblMap6;
    private JLabel lblMap7;
    private JLabel lblMap8;
    private JLabel lblMap9;
    private JLabel lblObsAmount;
    private JLabel lblObsCode1;
    private JLabel lblObsFreeText;
    private JLabel lblObsFreetext1;
    private JLabel lblObsFreetext2;
    private JLabel lblObsFreetext3;
    private JLabel lblObsLangtext1;
    private JLabel lblObsLangtext2;
    private JLabel lblObsList1;
    private JLabel lblObsList2;
    private JLabel lblObsList3;
    private JLabel lblObsRisk;
    private JLabel lblPlanned1;
    private JLabel lblRealObsType;
    private JLabel lblStatus;
    private JPanel mainPanel;
    private JPanel panelCategory;
    private JPanel panelContact;
    private JPanel panelDueDate;
    private JPanel panelEventDates;
    private JPanel panelEventFilter;
    private JPanel panelLocBarcode;
    private JPanel panelLocBuilding;
    private JPanel panelLocFlag1;
    private JPanel panelLocFlag2;
    private JPanel panelLocFlag3;
    private JPanel panelLocFlag4;
    private JPanel panelLocFreeText;
    private JPanel panelLocGroup;
    private JPanel panelLocList1;
    private JPanel panelLocList2;
    private JPanel panelLocList3;
    private JPanel panelLocList4;
    private JPanel panelLocLongtext1;
    private JPanel panelLocLongtext2;
    private JPanel panelLocLongtext3;
    private JPanel panelLocLongtext4;
    private JPanel panelLocMap;
    private JPanel panelLocRangeFilter;
    private JPanel panelLocText1;
    private JPanel panelLocText2;
    private JPanel panelLocText3;
    private JPanel panelLocText4;
    private JPanel panelLocVisibility;
    private JPanel panelLocationDates1;
    private JPanel panelLocationDates2;
    private JPanel panelLocationDates3;
    private JPanel panelLocationDates4;
    private JPanel panelLocationFilter;
    private JPanel panelObsAmount;
    private JPanel panelObsCode;
    private JPanel panelObsFreeText;
    private JPanel panelObsFreetext1;
    private JPanel panelObsFreetext2;
    private JPanel panelObsFreetext3;
    private JPanel panelObsLangtext1;
    private JPanel panelObsLangtext2;
    private JPanel panelObsRisk;
    private JPanel panelObservationFilter;
    private JPanel panelPriority;
    private JPanel panelStatus;
    private JPanel panelTopic;
    private JRadioButton radLocFlagNo1;
    private JRadioButton radLocFlagNo2;
    private JRadioButton radLocFlagNo3;
    private JRadioButton radLocFlagNo4;
    private JRadioButton radLocFlagNotSet1;
    private JRadioButton radLocFlagNotSet2;
    private JRadioButton radLocFlagNotSet3;
    private JRadioButton radLocFlagNotSet4;
    private JRadioButton radLocFlagYes1;
    private JRadioButton radLocFlagYes2;
    private JRadioButton radLocFlagYes3;
    private JRadioButton radLocFlagYes4;

    /**
     * Creates new form FilterPanel
     */
    public FilterPanel() {

        // Paired with the closing log line, so a log that has this line without the matching
        // "done" line shows that construction stopped partway.
        ThemisApplication.getInstance().getProject().getLogger().info("initialising " + this.getClass().getName() + " ...");
        THEMIS.getLicense();
        // Every component field is still null until initComponents has run, so the renderer setup,
        // the drag registration and the loaders below must all come after this call.
        initComponents();
        // Both combo boxes hold plain strings, so they get a text renderer instead of the one used
        // for the CheckableItem lists.
        fldEventOption.setRenderer(new SimpleTextRenderer());
        fldStatus.setRenderer(new SimpleTextRenderer());
        showPanel(2);
        // Unlike the loaders below, this runs even when no project is open.
        loadDropDownLists();
        // Loaders that need project data run only when a project exists and is open. Otherwise
        // they are skipped and their combo models keep whatever they held before.
        if (project != null && project.isOpen()) {
            updateAttributeNames();
            loadEvents();
            loadMaps();
            loadBuildings();
            loadContacts();
            loadKeytables();
            loadLocationGroups();
        }
        // Runs whether or not a project is open. When one is, updateAttributeNames has already run
        // above, before this.
        handleAttributeVisibility();
        // Hidden on every construction, after the attribute visibility has been applied above.
        panelLocVisibility.setVisible(false);
        // The list is cleared first so it holds exactly these five entries, even if something
        // earlier in the constructor added any. Their positions in the combo box, 0 to 4, follow
        // this order.
        modelEventOption.removeAllElements();
        modelEventOption.addElement(bundle.getString("FilterNewTopComponent.modelEventOptionControlled"));
        modelEventOption.addElement(bundle.getString("FilterNewTopComponent.modelEventOptionNotControlled"));
        modelEventOption.addElement(bundle.getString("FilterNewTopComponent.modelEventOptionCreated"));
        modelEventOption.addElement(bundle.getString("FilterNewTopComponent.modelEventOptionTodo"));
        modelEventOption.addElement(bundle.getString("FilterNewTopComponent.modelEventOptionPlanned"));

        /**
         * drag scrolling of the observation filter panel
         */
        DragScrollHandler dragScrollHandlerObservation = new DragScrollHandler(panelObservationFilter, false, true);
        // Only the components listed here are registered with the handler. A control added to the
        // observation panel later needs its own addDragComponent call to take part in drag
        // scrolling.
        dragScrollHandlerObservation.addDragComponent(lblObsFreeText);
        dragScrollHandlerObservation.addDragComponent(fldObsTextFilter);
        dragScrollHandlerObservation.addDragComponent(btnSearchObsFreetext);
        dragScrollHandlerObservation.addDragComponent(btnClearObsFreetext);
        dragScrollHandlerObservation.addDragComponent(lblObsCode1);
        dragScrollHandlerObservation.addDragComponent(fldObsCode);
        dragScrollHandlerObservation.addDragComponent(btnSearchObsCode);
        dragScrollHandlerObservation.addDragComponent(btnClearObsCode);
        dragScrollHandlerObservation.addDragComponent(panelObsFreetext1);
        dragScrollHandlerObservation.addDragComponent(lblObsFreetext1);
        dragScrollHandlerObservation.addDragComponent(fldObsFreetext1);
        dragScrollHandlerObservation.addDragComponent(btnClearObsFreetext1);
        dragScrollHandlerObservation.addDragComponent(btnSearchObsFreetext1);
        dragScrollHandlerObservation.addDragComponent(panelObsFreetext2);
        dragScrollHandlerObservation.addDragComponent(lblObsFreetext2);
        dragScrollHandlerObservation.addDragComponent(fldObsFreetext2);
        dragScrollHandlerObservation.addDragComponent(btnClearObsFreetext2);
        dragScrollHandlerObservation.addDragComponent(btnSearchObsFreetext2);
        dragScrollHandlerObservation.addDragComponent(panelObsFreetext3);
        dragScrollHandlerObservation.addDragComponent(lblObsFreetext3);
        dragScrollHandlerObservation.addDragComponent(fldObsFreetext3);
        dragScrollHandlerObservation.addDragComponent(btnClearObsFreetext3);
        dragScrollHandlerObservation.addDragComponent(btnSearchObsFreetext3);
        dragScrollHandlerObservation.addDragComponent(panelObsLangtext1);
        dragScrollHandlerObservation.addDragComponent(lblObsLangtext1);
        dragScrollHandlerObservation.addDragComponent(fldObsLangtext1);
        dragScrollHandlerObservation.addDragComponent(btnClearObsLangtext1);
        dragScrollHandlerObservation.addDragComponent(btnSearchObsLangtext1);
        dragScrollHandlerObservation.addDragComponent(panelObsLangtext2);
        dragScrollHandlerObservation.addDragComponent(lblObsLangtext2);
        dragScrollHandlerObservation.addDragComponent(fldObsLangtext2);
        dragScrollHandlerObservation.addDragComponent(btnClearObsLangtext2);
        dragScrollHandlerObservation.addDragComponent(btnSearchObsLangtext2);
        dragScrollHandlerObservation.addDragComponent(panelObsAmount);
        dragScrollHandlerObservation.addDragComponent(lblObsAmount);
        dragScrollHandlerObservation.addDragComponent(fldObsAmount);
        dragScrollHandlerObservation.addDragComponent(btnClearObsAmount);
        dragScrollHandlerObservation.addDragComponent(btnSearchObsAmount);
        dragScrollHandlerObservation.addDragComponent(fldStatus);
        dragScrollHandlerObservation.addDragComponent(lblStatus);
        dragScrollHandlerObservation.addDragComponent(lblDueDate);
        dragScrollHandlerObservation.addDragComponent(fldDuedate);
        dragScrollHandlerObservation.addDragComponent(btnClearDuedate);
        dragScrollHandlerObservation.addDragComponent(lblObsList2);
        dragScrollHandlerObservation.addDragComponent(lblObsList1);
        dragScrollHandlerObservation.addDragComponent(lblObsList3);
        dragScrollHandlerObservation.addDragComponent(lblContact);
        // Runs after all models are filled, once the project-dependent loaders have either run or
        // been skipped.
        populateFilterElements();
        // Registration comes last, so the action provider cannot call back into this panel before
        // its components, models and filter elements are set up.
        ThemisActionProvider.getInstance().register(this);
        // The closing log line also records ThemisProject.VERSION, so the log shows which version
        // built the panel.
        ThemisApplication.getInstance().getProject().getLogger().info("... done initialising " + this.getClass().getName() + " - Version " + ThemisProject.VERSION);
    }

}
