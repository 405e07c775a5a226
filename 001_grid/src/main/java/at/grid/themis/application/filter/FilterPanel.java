/*
 * Edits the shared ThemisFilter through a Swing panel with three collapsible sections of event,
 * location and observation criteria, plus a row for saving, loading and deleting named filters.
 * Widget handlers push each change into the filter with this panel as the source, either through a
 * filter setter or through updateFilterItem for checkbox lists. Changes made elsewhere arrive
 * through onAction and are copied back into the widgets by updateAll, which lowers triggerFilter
 * so guarded listeners do not echo them. The load methods rebuild checkbox models from the project
 * and keep check marks by id. initComponents must run before any other widget access.
 */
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
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;
import at.grid.themis.ontology.action.ThemisAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import at.grid.themis.ontology.filter.ThemisFilterListItem;
import java.util.Date;
import java.util.List;
import at.grid.themis.application.ui.JComboCheckBox;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;
import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;
import at.grid.cms.element.CmsElement;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.filter.ThemisFilterBoolean;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.JDialog;

public final class FilterPanel extends JPanel implements ThemisActionListener {

    /**
     * Shown on a section header button while its section is collapsed; showPanel swaps in iconDown
     * for the one section it leaves expanded. Both icons are loaded from the classpath once per
     * panel instance, and initComponents puts iconUp on all three headers before the first
     * showPanel call.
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
     * Model behind fldObsRealType. loadKeytable fills it through the combo box from the obstype
     * keytable with withNone false, so unlike the other keytable lists it gets no -9 placeholder
     * entry. updateAll sets its check marks from filter.getObsRealType().
     */
    DefaultComboBoxModel<CheckableItem<KeytableRecord>> modelType = new DefaultComboBoxModel<CheckableItem<KeytableRecord>>();
    /**
     * Model behind fldEventOption. The constructor fills it with five bundle texts in a fixed
     * order, and fldEventOptionItemStateChanged passes the selected position, not the text, to
     * filter.setEventOption, so reordering those additions changes which option the filter
     * receives.
     */
    DefaultComboBoxModel<String> modelEventOption = new DefaultComboBoxModel<String>();
    /**
     * Model behind fldLocPlan. loadMaps rebuilds it with a -9 placeholder first and then one item
     * per project plan; updateAll and btnClearLocPlanActionPerformed set its check marks from
     * filter.getPlanId().
     */
    DefaultComboBoxModel<CheckableItem<CmsBasicElement>> modelMap = new DefaultComboBoxModel<CheckableItem<CmsBasicElement>>();
    /**
     * Model behind fldLocBuilding, rebuilt by loadBuildings from project.getBuildings() with no
     * placeholder entry; its check marks mirror filter.getLocBuildingId().
     */
    DefaultComboBoxModel<CheckableItem<CmsBasicElement>> modelBuilding = new DefaultComboBoxModel<CheckableItem<CmsBasicElement>>();
    /**
     * Model behind fldContact. loadContacts fills it from a search over company elements, with a
     * -9 placeholder first; its check marks mirror filter.getCompanyId().
     */
    DefaultComboBoxModel<CheckableItem<CmsBasicElement>> modelContact = new DefaultComboBoxModel<CheckableItem<CmsBasicElement>>();
    /**
     * Model behind fldObsList2, filled by loadKeytable from the observationtype keytable with a -9
     * placeholder, and checked against filter.getObsType().
     */
    DefaultComboBoxModel<CheckableItem<KeytableRecord>> modelObsType = new DefaultComboBoxModel<CheckableItem<KeytableRecord>>();
    /**
     * Model behind fldObsList3, filled by loadKeytable from the priority keytable with a -9
     * placeholder, and checked against filter.getPriority().
     */
    DefaultComboBoxModel<CheckableItem<KeytableRecord>> modelPriority = new DefaultComboBoxModel<CheckableItem<KeytableRecord>>();
    /**
     * Model behind fldObsList1, filled by loadKeytable from the topic keytable with a -9
     * placeholder, and checked against filter.getTopic().
     */
    DefaultComboBoxModel<CheckableItem<KeytableRecord>> modelTopic = new DefaultComboBoxModel<CheckableItem<KeytableRecord>>();
    /**
     * Model behind fldLocGroup. loadLocationGroups rebuilds it only while a project is open, with
     * a -9 placeholder first, and its check marks mirror filter.getLocGroupId().
     */
    DefaultComboBoxModel<CheckableItem<CmsBasicElement>> modelLocGroup = new DefaultComboBoxModel<CheckableItem<CmsBasicElement>>();

    /**
     * Variables
     */
    ThemisApplication app = ThemisApplication.getInstance();
    /**
     * Read once while the panel is built. Every later null or isOpen check and every loader in
     * this class uses this field rather than asking ThemisApplication again, so they all work on
     * the object returned at construction time.
     */
    ThemisProject project = app.getProject();
    /**
     * Source of the per-attribute used flags and labels that handleAttributeVisibility and
     * updateAttributeNames apply; like project it is captured once at construction.
     */
    ThemisSettings settings = app.getSettings();
    /**
     * The single filter object this panel edits. Every handler writes into it with this as the
     * source, and updateAll reads every shown widget value back from it.
     */
    ThemisFilter filter = ThemisApplication.getInstance().getFilter();
    /**
     * Holds the event option texts and the placeholder labels of the plan and location group
     * lists; loadDropDownLists looks up the same bundle path again on its own.
     */
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/filter/Bundle");
    /**
     * Lowered by updateAll for its whole run so that listeners which test it ignore events caused
     * by copying filter values into widgets. Only some handlers test it: fldEvent, fldObsRealType,
     * fldLocList4, the flag radio buttons and many of the text field and button handlers write
     * regardless of its value.
     */
    boolean triggerFilter = true;
    /**
     * Saved filter last loaded or saved, or null. populateFilterElements swaps it for the freshly
     * read element with the same id, and btnSaveFilterElementActionPerformed offers its title as
     * the default name when its id is positive.
     */
    CmsBasicElement currentFilterElement = null;

    /**
     * Each btnClear* button empties one widget and resets the matching criterion. Each btnSearch*
     * button pushes a text field's current value, the same value Enter or focus loss would push,
     * and each btnSetLocDates* button re-sends one pair of location dates.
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
    /**
     * One group per location flag, each holding that flag's not set, yes and no radio buttons, so
     * one of the three is selected at a time; selecting one deselects the previous one, whose
     * DESELECTED event the radio handlers ignore.
     */
    private ButtonGroup buttonGroup1;
    private ButtonGroup buttonGroup2;
    private ButtonGroup buttonGroup3;
    private ButtonGroup buttonGroup4;
    /**
     * Declared as JComboBox, but initComponents creates every list that holds CheckableItems, such
     * as this one, fldEvent, fldLocBuilding, fldLocGroup, fldLocPlan, fldObsRealType and the
     * numbered list fields, as JComboCheckBox.
     */
    private JComboBox<CheckableItem<CmsBasicElement>> fldContact;
    private JXDatePicker fldDuedate;
    private JComboBox<CheckableItem<CmsBasicElement>> fldEvent;
    private JXDatePicker fldEventDateFrom;
    private JXDatePicker fldEventDateUntil;
    private JComboBox<String> fldEventOption;
    /**
     * Saved filters, with a "-" placeholder of id -1 at index 0 added by populateFilterElements;
     * the load and delete handlers ignore any selection whose id is not positive.
     */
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
    /**
     * Raw type; loadDropDownList fills it with bundle strings, its panel is hidden by the
     * constructor and its item handler has an empty body.
     */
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
    /**
     * Status strings from the bundle with a "-" entry at index 0. The selected index is passed to
     * filter.setStatus, and updateAll selects filter.getStatus() by index, so the two sides agree
     * only while the bundle list keeps its order.
     */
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
    /**
     * Holds every section row and is the viewport view of jScrollPane1, which is the only child of
     * this panel.
     */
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
    /**
     * For each flag the NotSet, Yes and No buttons map one to one onto the NOTSET, YES and NO
     * values of the matching filter flag, both when updateAll selects a button and when a radio
     * handler sets the value.
     */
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

        // Builds the widgets, then fills what needs no project (status and visibility lists, event
        // options) and, if a project is already open, the project-backed lists and attribute
        // labels. The panel registers for application actions only at the end, so actions reach it
        // only once every widget exists and has its content.
        ThemisApplication.getInstance().getProject().getLogger().info("initialising " + this.getClass().getName() + " ...");
        THEMIS.getLicense();
        // Must precede every other step: all widget fields are null until it runs, and it is where
        // the shared models are bound and the listeners attached that the later steps rely on.
        initComponents();
        // fldEventOption and fldStatus hold plain strings rather than CheckableItems, and each
        // gets a SimpleTextRenderer.
        fldEventOption.setRenderer(new SimpleTextRenderer());
        fldStatus.setRenderer(new SimpleTextRenderer());
        // Every section is visible as built, so this call collapses all three: event gives 2==1,
        // false; location gives 2==2 && !true, false; observation gives false. All headers keep
        // iconUp, and with a project open display.filter is stored as "2".
        showPanel(2);
        // Runs before the project check because both lists come from the resource bundle, not from
        // the project.
        loadDropDownLists();
        // Without an open project the project-backed lists stay empty until the PROJECT_OPENED
        // case of onAction loads them.
        if (project != null && project.isOpen()) {
            updateAttributeNames();
            loadEvents();
            loadMaps();
            loadBuildings();
            loadContacts();
            loadKeytables();
            loadLocationGroups();
        }
        // Runs whether or not a project is open; it reads only the settings captured at
        // construction.
        handleAttributeVisibility();
        // Hidden here unconditionally; handleAttributeVisibility does not include this panel, and
        // no method in this class shows it again.
        panelLocVisibility.setVisible(false);
        // Cleared first so the model holds exactly these five entries. Their order defines the
        // index handed to filter.setEventOption: index 0 is the modelEventOptionControlled text,
        // index 4 the modelEventOptionPlanned text.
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
        // Registers each listed component with the drag-scroll handler built over
        // panelObservationFilter, so drags that begin on these labels, fields, buttons and
        // sub-panels are also handed to it. Only the observation section gets such a handler, and
        // components not listed here are not registered.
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
        // Fills the saved-filter combo; currentFilterElement is still null at this point, so it
        // ends by passing null to setSelectedItem.
        populateFilterElements();
        // From here on onAction receives application actions; the ones whose source is this panel
        // are dropped again at the top of onAction.
        ThemisActionProvider.getInstance().register(this);
        ThemisApplication.getInstance().getProject().getLogger().info("... done initialising " + this.getClass().getName() + " - Version " + ThemisProject.VERSION);
    }

    /**
     * Rebuilds the saved-filter combo from project.getFilters() and keeps the current choice by
     * id, because each rebuild yields fresh element objects. Example: currentFilterElement has id
     * 7; after the rebuild the new element with id 7 replaces it and is selected. If no element
     * has that id, currentFilterElement keeps the old object.
     */
    private void populateFilterElements() 
    {
        // Stays -1 when nothing is current. The placeholder added below is not part of the loop,
        // so it is never adopted as currentFilterElement.
        long idSel = -1;
        if(currentFilterElement != null)
            idSel = currentFilterElement.getId();

        // The raw cast lets the model be refilled in place; initComponents gave this combo an
        // empty DefaultComboBoxModel, which is what makes the cast hold.
        DefaultComboBoxModel<CmsBasicElement> m = (DefaultComboBoxModel)fldFilterElements.getModel();
        m.removeAllElements();
        // Placeholder at index 0 with id -1. clearAll selects index 0 to show it, and the load,
        // save and delete handlers treat an id that is not positive as no saved filter.
        m.addElement(new CmsBasicElement(-1L, "-"));
        for(CmsBasicElement be : project.getFilters())
        {
            m.addElement(be);
            if(be.getId() == idSel)
                currentFilterElement = be;
        }
        // Selects the element that matched by id, or passes null when no filter is current.
        fldFilterElements.setSelectedItem(currentFilterElement);
    }

    /**
     * Reacts to application-wide actions. Actions whose source is this panel are dropped first, so
     * only changes made elsewhere lead to reloads or to updateAll. Named cases reload lists, reset
     * the panel or copy the filter into the widgets; all other actions are matched by topic in the
     * default branch.
     */
    @Override
    public void onAction(ThemisAction action) 
    {
        // prevent invalid re-actions
        if(action.getSource() == this)
            return;
        
        switch (action.getAction()) 
        {
            // When a plan is selected elsewhere and the filter reports a current plan filter,
            // filter.setCurrentPlanFilter() runs again and FILTER_CHANGED is broadcast with this
            // panel as source, which onAction of this panel then drops at its source check.
            case ThemisAction.PLAN_SELECTED_ID:
            {
                if(filter.hasCurrentPlanFilter())
                {
                    filter.setCurrentPlanFilter();
                    app.getActionProvider().invokeAction(ThemisAction.FILTER_CHANGED.from(this, "after plan selected"), true);
                }
                break;
            }
            case ThemisAction.PROJECT_OPENED_ID:
            {
                // Disables the filter's trigger for the whole reload and enables it again only
                // after the last step, so clearAll, the loaders and the widget updates all run
                // with it off.
                filter.setTriggerEnabled(false);
                // The loaders run before clearAll so that the updateAll inside clearAll sets check
                // marks on the new project's items rather than on the previous project's.
                loadEvents();
                loadMaps();
                loadBuildings();
                loadContacts();
                loadKeytables();
                loadLocationGroups();
                loadDropDownLists();
                clearAll();
                handleAttributeVisibility();
                updateAttributeNames();
                populateFilterElements();
                // The stored section number defaults to "1", and Integer.parseInt throws
                // NumberFormatException if the property holds anything but an integer. showPanel
                // toggles, so the stored section ends expanded only if it was collapsed before
                // this call.
                String filterOpened = project.getProjectProperty("display.filter", "1");
                showPanel(Integer.parseInt(filterOpened));
                filter.setTriggerEnabled(true);
                break;
            }
            case ThemisAction.PROJECT_CLOSED_ID:
            {
                // reset empties the project-backed lists and text fields and then clears the
                // filter itself through clearAll.
                reset();
                break;
            }
            case ThemisAction.SETTINGS_CHANGED_ID:
            {
                // A settings change can alter keytable contents, location groups, which attributes
                // are used and their labels, so exactly those are refreshed; events, plans,
                // buildings and contacts keep their lists.
                loadKeytables();
                loadLocationGroups();
                handleAttributeVisibility();
                updateAttributeNames();
                break;
            }
            case ThemisAction.FILTER_CHANGED_ID:
            {
                // Copies a filter changed elsewhere into the widgets, with triggerFilter lowered
                // so guarded listeners do not send the values back.
                if(action.getSource() != this)
                    updateAll();
                break;
            }
            case ThemisAction.FILTER_LOADED_ID:
            {
                // Only the saved-filter combo is rebuilt here; the criteria widgets are not
                // touched by this case.
                populateFilterElements();
                break;
            }

            default:
            {
                // Other actions are matched by topic string through dealsWith, and the first match
                // wins: an action dealing with both event and plan reloads only the events. Each
                // loader keeps existing check marks by id. An action matching none of the three
                // topics leaves the panel unchanged.
                if(action.dealsWith("event"))
                {
                    loadEvents();
                } 
                else if(action.dealsWith("plan"))
                {
                    loadMaps();
                    loadBuildings();
                } 
                else if(action.dealsWith("company"))
                {
                    loadContacts();
                }
            }
        }
    }

    /**
     * Shows each criterion's sub-panel only while the settings mark its attribute as used. Hiding
     * a panel does not clear its widget or the filter value behind it, so a criterion set before
     * the attribute was switched off stays in the filter. Every listed panel is re-evaluated on
     * each call, which is why onAction can repeat it after a settings change.
     */
    private void handleAttributeVisibility()
    {
        // location attributes
        panelLocGroup.setVisible(settings.getLocationAttribute("group").isUsed());
        // Location keys map in order onto the numbered sub-panels: text1 to text4, longtext1 to
        // longtext4, list1 to list4, barcode, boolean1 to boolean4 and date1 to date4. The range,
        // free text, building and plan rows have no key and are not hidden here.
        panelLocText1.setVisible(settings.getLocationAttribute("text1").isUsed());
        panelLocText2.setVisible(settings.getLocationAttribute("text2").isUsed());
        panelLocText3.setVisible(settings.getLocationAttribute("text3").isUsed());
        panelLocText4.setVisible(settings.getLocationAttribute("text4").isUsed());
        panelLocLongtext1.setVisible(settings.getLocationAttribute("longtext1").isUsed());
        panelLocLongtext2.setVisible(settings.getLocationAttribute("longtext2").isUsed());
        panelLocLongtext3.setVisible(settings.getLocationAttribute("longtext3").isUsed());
        panelLocLongtext4.setVisible(settings.getLocationAttribute("longtext4").isUsed());
        panelLocList1.setVisible(settings.getLocationAttribute("list1").isUsed());
        panelLocList2.setVisible(settings.getLocationAttribute("list2").isUsed());
        panelLocList3.setVisible(settings.getLocationAttribute("list3").isUsed());
        panelLocList4.setVisible(settings.getLocationAttribute("list4").isUsed());
        panelLocBarcode.setVisible(settings.getLocationAttribute("barcode").isUsed());
        panelLocFlag1.setVisible(settings.getLocationAttribute("boolean1").isUsed());
        panelLocFlag2.setVisible(settings.getLocationAttribute("boolean2").isUsed());
        panelLocFlag3.setVisible(settings.getLocationAttribute("boolean3").isUsed());
        panelLocFlag4.setVisible(settings.getLocationAttribute("boolean4").isUsed());
        panelLocationDates1.setVisible(settings.getLocationAttribute("date1").isUsed());
        panelLocationDates2.setVisible(settings.getLocationAttribute("date2").isUsed());
        panelLocationDates3.setVisible(settings.getLocationAttribute("date3").isUsed());
        panelLocationDates4.setVisible(settings.getLocationAttribute("date4").isUsed());
        
        // observation attributes
        panelObsCode.setVisible(settings.getObservationAttribute("text1").isUsed());
        // Observation keys do not line up with panel numbers: text1 drives panelObsCode and text2
        // to text4 drive panelObsFreetext1 to 3, while list1, list2 and list3 drive panelTopic,
        // panelCategory and panelPriority. The free text and real type rows have no key and are
        // not hidden here.
        panelObsFreetext1.setVisible(settings.getObservationAttribute("text2").isUsed());
        panelObsFreetext2.setVisible(settings.getObservationAttribute("text3").isUsed());
        panelObsFreetext3.setVisible(settings.getObservationAttribute("text4").isUsed());
        panelObsLangtext1.setVisible(settings.getObservationAttribute("longtext1").isUsed());
        panelObsLangtext2.setVisible(settings.getObservationAttribute("longtext2").isUsed());
        panelObsAmount.setVisible(settings.getObservationAttribute("quantity").isUsed());
        // The status row follows key done, the due date duedate, the amount quantity, the risk row
        // assessment and the contact row responsible.
        panelStatus.setVisible(settings.getObservationAttribute("done").isUsed());
        panelDueDate.setVisible(settings.getObservationAttribute("duedate").isUsed());
        panelTopic.setVisible(settings.getObservationAttribute("list1").isUsed());
        panelCategory.setVisible(settings.getObservationAttribute("list2").isUsed());
        panelPriority.setVisible(settings.getObservationAttribute("list3").isUsed());
        panelObsRisk.setVisible(settings.getObservationAttribute("assessment").isUsed());
        panelContact.setVisible(settings.getObservationAttribute("responsible").isUsed());
    }

    /**
     * Replaces the label texts set by initComponents with the labels configured in the settings.
     * Location group, flags aside, and the observation status, due date, risk and contact labels
     * are not covered and keep their bundle texts; the flag labels are covered through boolean1 to
     * boolean4.
     */
    private void updateAttributeNames()
    {
        lblLocText1.setText(settings.getLocationAttribute("text1").getLabel());
        lblLocText2.setText(settings.getLocationAttribute("text2").getLabel());
        lblLocText3.setText(settings.getLocationAttribute("text3").getLabel());
        lblLocText4.setText(settings.getLocationAttribute("text4").getLabel());
        lblLocLongtext1.setText(settings.getLocationAttribute("longtext1").getLabel());
        lblLocLongtext2.setText(settings.getLocationAttribute("longtext2").getLabel());
        lblLocLongtext3.setText(settings.getLocationAttribute("longtext3").getLabel());
        lblLocLongtext4.setText(settings.getLocationAttribute("longtext4").getLabel());
        lblLocList1.setText(settings.getLocationAttribute("list1").getLabel());
        lblLocList2.setText(settings.getLocationAttribute("list2").getLabel());
        lblLocList3.setText(settings.getLocationAttribute("list3").getLabel());
        lblLocList4.setText(settings.getLocationAttribute("list4").getLabel());
        lblLocBarcode.setText(settings.getLocationAttribute("barcode").getLabel());
        lblLocFlag1.setText(settings.getLocationAttribute("boolean1").getLabel());
        lblLocFlag2.setText(settings.getLocationAttribute("boolean2").getLabel());
        lblLocFlag3.setText(settings.getLocationAttribute("boolean3").getLabel());
        lblLocFlag4.setText(settings.getLocationAttribute("boolean4").getLabel());
        lblLocDate1.setText(settings.getLocationAttribute("date1").getLabel());
        lblLocDate2.setText(settings.getLocationAttribute("date2").getLabel());
        lblLocDate3.setText(settings.getLocationAttribute("date3").getLabel());
        lblLocDate4.setText(settings.getLocationAttribute("date4").getLabel());

        // Same key shift as in handleAttributeVisibility: observation text1 labels the code field,
        // and text2 to text4 label free text fields 1 to 3.
        lblObsCode1.setText(settings.getObservationAttribute("text1").getLabel());
        lblObsFreetext1.setText(settings.getObservationAttribute("text2").getLabel());
        lblObsFreetext2.setText(settings.getObservationAttribute("text3").getLabel());
        lblObsFreetext3.setText(settings.getObservationAttribute("text4").getLabel());
        lblObsLangtext1.setText(settings.getObservationAttribute("longtext1").getLabel());
        lblObsLangtext2.setText(settings.getObservationAttribute("longtext2").getLabel());
        lblObsList1.setText(settings.getObservationAttribute("list1").getLabel());
        lblObsList2.setText(settings.getObservationAttribute("list2").getLabel());
        lblObsList3.setText(settings.getObservationAttribute("list3").getLabel());
        lblObsAmount.setText(settings.getObservationAttribute("quantity").getLabel());
    }

    /**
     * Accordion toggle: the section named by id flips its visibility and the other two are hidden,
     * so clicking an expanded header collapses everything. Example: with location expanded,
     * showPanel(3) hides event and location and shows observation; calling showPanel(3) again
     * hides observation too. The id is stored even when every section ends collapsed.
     */
    private void showPanel(int id)
    {
        // Visible only if this is the requested section and it was hidden before; the header icon
        // is then chosen from the new state.
        panelEventFilter.setVisible(id == 1 && !panelEventFilter.isVisible());
        btnEventFilter.setIcon(panelEventFilter.isVisible() ? iconDown : iconUp);
        
        panelLocationFilter.setVisible(id == 2 && !panelLocationFilter.isVisible());
        btnLocFilter.setIcon(panelLocationFilter.isVisible() ? iconDown : iconUp);
        
        panelObservationFilter.setVisible(id == 3 && !panelObservationFilter.isVisible());
        btnObsFilter.setIcon(panelObservationFilter.isVisible() ? iconDown : iconUp);

        // Persists the last requested section as a project property, which onAction reads back as
        // display.filter when a project opens.
        if(project != null && project.isOpen())
        {
            project.setProjectProperty("display.filter", id + "");
        }

        // Lays the container out again so the expanded or collapsed section takes effect at once.
        validate();
    }

    /**
     * Refills the event list from project.getEvents() without a placeholder entry. A checked event
     * stays checked if its id is still returned; ids no longer returned are dropped and new ones
     * start unchecked. Unlike loadKeytable this method has no project check of its own, so callers
     * reach it only with a project set.
     */
    private void loadEvents()
    {
        // save selected IDs
        Map<Long, Boolean> selected = new HashMap<>();
        // Keyed by element id because the rebuilt list holds new CheckableItem objects. Example:
        // items 12 (checked) and 15 (unchecked) before, events 12 and 20 after: 12 comes back
        // checked, 20 unchecked, and 15 is gone.
        for(int i = 0; i < modelEvent.getSize(); i++)
        {
            CheckableItem<CmsBasicElement> ele = modelEvent.getElementAt(i);
            selected.put(ele.getElement().getId(), ele.selected);
        }
        
        // fill with new IDs
        ArrayList<CmsElementSummary> events = project.getEvents();
        modelEvent.removeAllElements();
        for(CmsElementSummary event : events)
        {
            boolean wasSelected = selected.getOrDefault(event.getId(), false);
            modelEvent.addElement(new CheckableItem<>(event.toBasicElement(), wasSelected));
        }
    }
    
    /**
     * Same keep-by-id refill as loadEvents for the plan list, with a -9 placeholder labelled from
     * the Location.plan.noPlan bundle key put first.
     */
    private void loadMaps() 
    {
        // save selected IDs
        Map<Long, Boolean> selected = new HashMap<>();
        for(int i = 0; i < modelMap.getSize(); i++)
        {
            CheckableItem<CmsBasicElement> ele = modelMap.getElementAt(i);
            selected.put(ele.getElement().getId(), ele.selected);
        }

        // fill with new IDs
        modelMap.removeAllElements();
	// The placeholder is added unchecked even if it was checked before the reload; updateAll can
	// still check it when filter.getPlanId() contains -9.
	modelMap.addElement(new CheckableItem<>(
            new CmsBasicElement(-9L, bundle.getString("Location.plan.noPlan")), false));
        for(CmsElementSummary ele : project.getPlans())
        {
            CmsBasicElement item = ele.toBasicElement();
            boolean wasSelected = selected.getOrDefault(ele.getId(), false);
            modelMap.addElement(new CheckableItem<>(item, wasSelected));
        }
        // Reinstalls the combo's UI delegate so its display is rebuilt from the refilled model.
        fldLocPlan.updateUI();
    }
    
    /**
     * Keep-by-id refill of the building list from project.getBuildings(), with no placeholder,
     * ending like loadMaps with updateUI on the combo.
     */
    private void loadBuildings() 
    {
        // save selected IDs
        Map<Long, Boolean> selected = new HashMap<>();
        for(int i = 0; i < modelBuilding.getSize(); i++)
        {
            CheckableItem<CmsBasicElement> ele = modelBuilding.getElementAt(i);
            selected.put(ele.getElement().getId(), ele.selected);
        }

        // fill with new IDs
        modelBuilding.removeAllElements();
        for(CmsElementSummary ele : project.getBuildings())
        {
            CmsBasicElement item = ele.toBasicElement();
            boolean wasSelected = selected.getOrDefault(ele.getId(), false);
            modelBuilding.addElement(new CheckableItem<>(item, wasSelected));
        }
        fldLocBuilding.updateUI();
    }
    
    /**
     * Builds the contact list from a CmsSqlSearch over company elements instead of a list kept by
     * the project, so each call runs the search again. Check marks, including that of the -9
     * placeholder, survive the refill by id.
     */
    private void loadContacts() 
    {
        // save selected IDs
        Map<Long, Boolean> selected = new HashMap<>();
        for(int i = 0; i < modelContact.getSize(); i++)
        {
            CheckableItem<CmsBasicElement> ele = modelContact.getElementAt(i);
            selected.put(ele.getElement().getId(), ele.selected);
        }

        // Searches company elements as the current project user; the third constructor argument is
        // passed as false.
        CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), false);
        s.setElementtypes("company");
        // Selects the name attribute of the project's default company element together with
        // meta_title, sorted by ele.name; each row also has to carry meta_id, which is read as the
        // item id below.
        s.addSelectAttribute(project.getDefaultElement("company").getAttribute("name"));
        s.addSelectTitle("meta_title");
        s.setSort("ele.name");

        // Runs the search once; the model is cleared only after it returns, so a search that
        // throws leaves the previous list in place.
        SearchResult result = s.search();

        // fill with new IDs
        modelContact.removeAllElements();
        // Placeholder first, labelled with the project's filter.list.no-selection.text and
        // restoring its own previous check mark.
        modelContact.addElement(new CheckableItem<>(
            new CmsBasicElement(-9L, project.getResourceText("filter.list.no-selection.text")),
            selected.getOrDefault(-9L, false)));
        for(DataRecord rec : result.getResult())
        {
            // The old check mark is looked up by meta_id, while the map was filled from getId() of
            // the old items, so the two ids must agree for a selection to survive the reload.
            boolean wasSelected = selected.getOrDefault(rec.getLong("meta_id"), false);
            modelContact.addElement(new CheckableItem<>(new CmsBasicElement(rec), wasSelected));
        }
        fldContact.updateUI();
    }

    // fill the keytable based list fields
    private void loadKeytables()
    {
        // Observation lists get the -9 placeholder except the real type list; all four location
        // lists get it.
        loadKeytable(fldObsList1, "topic", true);
        loadKeytable(fldObsList2, "observationtype", true);
        loadKeytable(fldObsList3, "priority", true);
        // withNone is false, so fldObsRealType starts directly with the keytable records.
        loadKeytable(fldObsRealType, "obstype", false);

        loadKeytable(fldLocList1, "list1", true);
        loadKeytable(fldLocList2, "list2", true);
        loadKeytable(fldLocList3, "list3", true);
        loadKeytable(fldLocList4, "list4", true);
    }
    
    /**
     * Refills one keytable combo through the combo box itself rather than a model field, keeping
     * check marks by record id. Without an open project only the repaint runs. Example: for
     * priority with records 1, 2, 3 and withNone true the list becomes -9, 1, 2, 3, each restoring
     * its earlier check mark.
     */
    private void loadKeytable(JComboBox fld, String tbl, boolean withNone)
    {
        if ((project != null) && project.isOpen())
        {
            
            Map<Long, Boolean> selected = new HashMap<>();

            for (int i = 0 ; i < fld.getModel().getSize() ; i++)
            {
                // Items are taken to be CheckableItem<KeytableRecord>; the raw cast reads the id
                // from the record's public id field and the mark from selected.
                CheckableItem<KeytableRecord> ele = (CheckableItem)fld.getModel().getElementAt(i);
                selected.put(ele.getElement().id, ele.selected);
            }            
            
            // removeAllItems empties the combo's DefaultComboBoxModel, so for fldObsList1,
            // fldObsList2, fldObsList3 and fldObsRealType this empties and refills the shared
            // fields modelTopic, modelObsType, modelPriority and modelType.
            fld.removeAllItems();
                        
            if (withNone)
            {
                // Placeholder record with id -9, the project's no-selection text and -1 as third
                // argument; its earlier check mark is restored like any other item's.
                KeytableRecord rec = new KeytableRecord(-9L, project.getResourceText("filter.list.no-selection.text"), -1);
                fld.addItem(new CheckableItem<>(rec, selected.getOrDefault(-9L, false)));
            }
            // Record texts are requested for app.getSystemLanguage(), which is read anew on each
            // call.
            ArrayList<KeytableRecord> recs = project.getKeytable(tbl).toList(app.getSystemLanguage());
            
            for (KeytableRecord rec : recs)
            {
                boolean wasSelected = selected.getOrDefault(rec.id, false);
                fld.addItem(new CheckableItem<>(rec, wasSelected));
            }
        }
        
        // Runs even without an open project, so an untouched combo is still redrawn.
        fld.repaint();
    }

    /**
     * Keep-by-id refill of the location group list, skipped entirely while no project is open.
     * Entries come from the template manager as data records, after a placeholder with id -9
     * labelled from the Location.group.noGroup bundle key.
     */
    private void loadLocationGroups()
    {
        if ((project != null) && project.isOpen())
        {
            // remember selection states
            Map<Long, Boolean> selected = new HashMap<>();
            for (int i = 0 ; i < modelLocGroup.getSize() ; i++)
            {
                CheckableItem<CmsBasicElement> ele = modelLocGroup.getElementAt(i);
                selected.put(ele.getElement().getId(), ele.selected);
            }            
            
            modelLocGroup.removeAllElements();

            // Built with the one-argument CheckableItem constructor, so unlike the contact and
            // keytable placeholders its previous check mark is not looked up in the map.
            modelLocGroup.addElement(new CheckableItem<>(new CmsBasicElement(-9L, bundle.getString("Location.group.noGroup"))));
                        
            List<DataRecord> locationGroupTemplates = project.getTemplateManager().getLocationGroups(-99L);
            for (DataRecord rec : locationGroupTemplates)
            {
                CmsBasicElement be = new CmsBasicElement(rec);
                boolean wasSelected = selected.getOrDefault(be.getId(), false);
                modelLocGroup.addElement(new CheckableItem<>(be, wasSelected));
            }            
            
            fldLocGroup.updateUI();
        }
    }

    /**
     * Loads the status and visibility drop-down lists from the resource bundle.
     */
    private void loadDropDownLists()
    {
        // Both lists get brand-new models on each call, so whatever was selected is replaced by
        // the model's first entry, the "-" placeholder.
        loadDropDownList(fldStatus, ResourceBundle.getBundle("at/grid/themis/application/filter/Bundle").getString("FilterNewTopComponent.dropDownStatus.text"));
        loadDropDownList(fldLocVisibility, ResourceBundle.getBundle("at/grid/themis/application/filter/Bundle").getString("FilterNewTopComponent.dropDownItemView.text"));
    }

    /**
     * Loads the items of a drop-down box from a comma separated list,
     * preceded by a "-" entry
     *
     * @param fld combo box to fill
     * @param records comma separated list of items to load
     */
    private void loadDropDownList(JComboBox fld, String records)
    {
        // Splits on every comma without trimming, so "a, b" yields "-", "a", " b", and an empty
        // string yields "-" plus one empty entry. Positions matter to callers, because fldStatus
        // indexes are passed to the filter.
        String[] recordArray = records.split(",");
        DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
        model.addElement("-");
        for (String record : recordArray)
        {
            model.addElement(record);
        }
        // Replaces any model set before, including the empty one from initComponents.
        fld.setModel(model);
    }    

    /**
     * Empties lists and text fields when a project closes, then clears the filter through
     * clearAll. The widgets are emptied first, so the updateAll inside clearAll finds no items
     * left to check in the emptied lists.
     */
    public void reset()
    {
        modelEvent.removeAllElements();
        fldEventDateFrom.setDate(null);
        fldEventDateUntil.setDate(null);
        // With the event list and both dates emptied, isEventOptionEnabled would give false too;
        // updateAll later recomputes the state from that rule.
        fldEventOption.setEnabled(false);

        // Leaves fldLocVisibility with no items at all, not even the "-" entry, until
        // loadDropDownLists runs again on project open.
        fldLocVisibility.removeAllItems();
        modelLocGroup.removeAllElements();
        fldLocationTextFilter.setText("");
        fldLocationRange.setText("");
        modelMap.removeAllElements();
        fldLocText1.setText("");
        fldLocText2.setText("");
        fldLocText3.setText("");
        fldLocText4.setText("");
        fldLocLangtext1.setText("");
        fldLocLangtext2.setText("");
        fldLocLangtext3.setText("");
        fldLocLangtext4.setText("");
        
        fldObsTextFilter.setText("");
        fldObsCode.setText("");
        fldObsFreetext1.setText("");
        fldObsFreetext2.setText("");
        fldObsFreetext3.setText("");
        fldObsAmount.setText("");
        fldDuedate.setDate(null);
        modelContact.removeAllElements();
        modelObsType.removeAllElements();
        modelPriority.removeAllElements();
        modelTopic.removeAllElements();
                
        // Clears the filter and resyncs last, after every widget above is emptied.
        clearAll();
    }
    
    /**
     * Resets every criterion of the filter in one call, copies the empty filter into the widgets
     * and shows the "-" entry of the saved-filter combo. currentFilterElement is not cleared, so
     * the next populateFilterElements selects it again.
     */
    private void clearAll()
    {
        filter.clearAll(true, this);

        updateAll();
        // Index 0 is the "-" placeholder; on an empty combo setSelectedIndex(0) would throw
        // IllegalArgumentException, which is why populateFilterElements runs in the constructor
        // before any clearAll can.
        fldFilterElements.setSelectedIndex(0);
    }   
    
    /**
     * Copies every filter value the panel shows into the widgets. triggerFilter is false for the
     * whole run, so guarded item and focus handlers ignore events caused here. The flag radio
     * buttons do not test it, so their setSelected calls below still reach setValue with the value
     * just read. Public so other code can force a resync, as onAction does for FILTER_CHANGED.
     */
    public void updateAll()
    {
        triggerFilter = false;

        
        filter.setExternalModification(false);
        // Element lists are matched by CmsBasicElement id and keytable lists by record id; both
        // helpers only flip check marks and never add or remove items, so an id in the filter with
        // no item in the list shows nowhere.
        updateElementFilter(fldEvent, filter.getEventId());
        updateElementFilter(fldLocPlan, filter.getPlanId());
        updateElementFilter(fldLocBuilding, filter.getLocBuildingId());
        updateElementFilter(fldContact, filter.getCompanyId());
        
        updateKeytableFilter(fldObsList3, filter.getPriority());
        updateKeytableFilter(fldObsList1, filter.getTopic());
        updateKeytableFilter(fldObsList2, filter.getObsType());
        updateKeytableFilter(fldObsRealType, filter.getObsRealType());
        
        fldDuedate.setDate(filter.getDuedate());
        // The stored status is used directly as a combo index, which lines up because
        // loadDropDownList put "-" at index 0; a value outside -1 to item count minus one makes
        // setSelectedIndex throw IllegalArgumentException.
        fldStatus.setSelectedIndex(filter.getStatus());
        
        fldLocationTextFilter.setText(filter.getLocTextFilter());
        updateElementFilter(fldLocGroup, filter.getLocGroupId());
        fldLocText1.setText(filter.getLocText1());
        fldLocText2.setText(filter.getLocText2());
        fldLocText3.setText(filter.getLocText3());
        fldLocText4.setText(filter.getLocText4());
        updateKeytableFilter(fldLocList1, filter.getLocList1());
        updateKeytableFilter(fldLocList2, filter.getLocList2());
        updateKeytableFilter(fldLocList3, filter.getLocList3());
        updateKeytableFilter(fldLocList4, filter.getLocList4());
        fldLocBarcode.setText(filter.getLocBarcode());
        fldObsCode.setText(filter.getObsCode());
        fldObsFreetext1.setText(filter.getObsFreetext1());
        fldObsFreetext2.setText(filter.getObsFreetext2());
        fldObsFreetext3.setText(filter.getObsFreetext3());
        fldObsAmount.setText(filter.getObsAmount());
        fldObsTextFilter.setText(filter.getObsTextFilter());
        
        // The range is shown in the filter's own string form, the same form setLocRangeFilter
        // hands back through setLocRangeAsString.
        fldLocationRange.setText(filter.getLocRangeAsString());
        
        fldEventDateFrom.setDate(filter.getEventFromDate());
        fldEventDateUntil.setDate(filter.getEventUntilDate());        
        // Recomputed after both dates are set, since the option depends on the filter's event list
        // and on the two pickers.
        fldEventOption.setEnabled(isEventOptionEnabled());
        
        // Each flag's value selects the matching radio button of its group, and the ButtonGroup
        // deselects the previous one. Example: flag 1 at YES selects radLocFlagYes1, whose handler
        // then calls setValue(YES, this) on the same flag.
        switch (filter.getLocFlag1().getValue())
        {
            case NOTSET : radLocFlagNotSet1.setSelected(true); break;
            case NO : radLocFlagNo1.setSelected(true); break;
            case YES : radLocFlagYes1.setSelected(true); break;
        }
        switch (filter.getLocFlag2().getValue())
        {
            case NOTSET : radLocFlagNotSet2.setSelected(true); break;
            case NO : radLocFlagNo2.setSelected(true); break;
            case YES : radLocFlagYes2.setSelected(true); break;
        }
        switch (filter.getLocFlag3().getValue())
        {
            case NOTSET : radLocFlagNotSet3.setSelected(true); break;
            case NO : radLocFlagNo3.setSelected(true); break;
            case YES : radLocFlagYes3.setSelected(true); break;
        }
        switch (filter.getLocFlag4().getValue())
        {
            case NOTSET : radLocFlagNotSet4.setSelected(true); break;
            case NO : radLocFlagNo4.setSelected(true); break;
            case YES : radLocFlagYes4.setSelected(true); break;
        }        
        // Raised again only after every widget is set, including the radio buttons.
        triggerFilter = true;
    }    
    
    /**
     * True when at least one event is in the filter or either event picker holds a date. Events
     * come from the filter but dates from the pickers, so dates chosen but not yet sent with
     * btnSearchEventDates already enable the option.
     */
    private boolean isEventOptionEnabled()
    {
        return (filter.getEventId().isEmpty() == false) || (fldEventDateFrom.getDate() != null) || (fldEventDateUntil.getDate() != null);
    }
    
    /**
     * Sets each item's check mark to whether its record id is in the filter list and redraws the
     * combo only if a mark changed. Example: items -9, 1, 2 with 2 checked and a list of [1] leave
     * 1 checked and 2 unchecked, so changed is true and updateUI runs. The parameter named filter
     * shadows the field of the same name.
     */
    private void updateKeytableFilter(JComboBox<CheckableItem<KeytableRecord>> comboBox, ThemisFilterListItem filter) 
    {
        boolean changed = false;
        
        for (int ii = 0 ; ii < comboBox.getModel().getSize() ; ii++) 
        {                
            CheckableItem<KeytableRecord> item = comboBox.getModel().getElementAt(ii);
            long id = item.getElement().id;
            boolean previousState = item.selected;
            if (filter.getList().contains(id)) 
            {
                item.selected = true;
            } else {
                item.selected = false;
            }
            if (previousState != item.selected)
                changed = true;
        }   
        if (changed)
            comboBox.updateUI();
    }
    
    /**
     * Same as updateKeytableFilter for lists of CmsBasicElement items, matching each item by
     * getId(); here too the parameter shadows the filter field.
     */
    private void updateElementFilter(JComboBox<CheckableItem<CmsBasicElement>> c, ThemisFilterListItem filter) 
    {
        boolean changed = false;
        
        for (int ii = 0 ; ii < c.getModel().getSize() ; ii++) 
        {
            CheckableItem<CmsBasicElement> be = c.getModel().getElementAt(ii);
            boolean previousState = be.selected;
            if (filter.getList().contains(be.getElement().getId())) {
                be.selected = true;
            } else {
                be.selected = false;
            }
            
            if (previousState != be.selected)
                changed = true;
        }
        
        if (changed)
            c.updateUI();
    }  
    
    /**
     * Hands both event dates to the filter in one call; an empty picker returns null, and that
     * null is passed on as it is.
     */
    private void setEventDateFilter()
    {
        Date dtFrom = fldEventDateFrom.getDate();
        Date dtUntil = fldEventDateUntil.getDate();
        filter.setEventRange(dtFrom, dtUntil, this);
    }
    
    /**
     * Writes the first location date range; both pickers are read together, so a change to either
     * one re-sends the whole pair.
     */
    private void setLocDate1Filter()
    {
        filter.getLocDate1().setDates(fldLocDate1From.getDate(), fldLocDate1Until.getDate(), this);
    }
    
    private void setLocDate2Filter()
    {
        filter.getLocDate2().setDates(fldLocDate2From.getDate(), fldLocDate2Until.getDate(), this);
    }    
    
    private void setLocDate3Filter()
    {
        filter.getLocDate3().setDates(fldLocDate3From.getDate(), fldLocDate3Until.getDate(), this);
    }
    
    private void setLocDate4Filter()
    {
        filter.getLocDate4().setDates(fldLocDate4From.getDate(), fldLocDate4Until.getDate(), this);
    }
    
    /**
     * Passes the raw text to the filter for parsing; btnClearLocRange instead calls
     * setLocRange(null) and does not go through the string form.
     */
    private void setLocRangeFilter()
    {
        filter.setLocRangeAsString(fldLocationRange.getText(), this);
    }
    /**
     * Adds the id to or removes it from a filter list according to the item's check mark after the
     * click, naming this panel as source. Example: checking priority 3 calls addItem(3, this);
     * unchecking it calls removeItem(3, this).
     */
    private void updateFilterItem(ThemisFilterListItem item, long id, boolean selected)
    {
        if (selected)
            item.addItem(id, this);
        else 
            item.removeItem(id, this);
    }

	/**
	 * Builds the widget tree: mainPanel inside jScrollPane1, holding the saved-filter row, then a
	 * header button and section panel each for events, locations and observations, and a
	 * stretching filler label. Listeners only forward to handler methods further down. Rows within
	 * mainPanel and panelLocationFilter leave gridy unset, so their top-to-bottom order is the
	 * order of the add calls.
	 */
	private void initComponents() {
		// One group per location flag, each filled with its three radio buttons in the location
		// section below.
		buttonGroup1 = new ButtonGroup();
		buttonGroup2 = new ButtonGroup();
		buttonGroup3 = new ButtonGroup();
		buttonGroup4 = new ButtonGroup();
		jScrollPane1 = new JScrollPane();
		mainPanel = new JPanel();
		btnClearFilter = new JButton();
		fldFilterElements = new JComboBox<>();
		btnLoadFilterElement = new JButton();
		btnSaveFilterElement = new JButton();
		btnDeleteFilterElement = new JButton();
		btnEventFilter = new JButton();
		panelEventFilter = new JPanel();
		lblControlled = new JLabel();
		// The checkbox lists are created as JComboCheckBox, although their fields are declared as
		// plain JComboBox.
		fldEvent = new JComboCheckBox<>();
		lblPlanned1 = new JLabel();
		lblExclude = new JLabel();
		fldEventOption = new JComboBox<>();
		btnClearEvent = new JButton();
		jPanel2 = new JPanel();
		panelEventDates = new JPanel();
		lblMap2 = new JLabel();
		fldEventDateFrom = new JXDatePicker();
		lblMap3 = new JLabel();
		fldEventDateUntil = new JXDatePicker();
		btnSearchEventDates = new JButton();
		btnClearEventDates = new JButton();
		btnLocFilter = new JButton();
		panelLocationFilter = new JPanel();
		panelLocGroup = new JPanel();
		fldLocGroup = new JComboCheckBox<>();
		lblLocGroup = new JLabel();
		btnClearLocGroup = new JButton();
		panelLocRangeFilter = new JPanel();
		lblLocGroup2 = new JLabel();
		fldLocationRange = new JTextField();
		btnSearchLocRange = new JButton();
		btnClearLocRange = new JButton();
		panelLocFreeText = new JPanel();
		lblLocation = new JLabel();
		btnSearchLocFreeText = new JButton();
		btnClearLocFreeText = new JButton();
		fldLocationTextFilter = new JTextField();
		panelLocBuilding = new JPanel();
		fldLocBuilding = new JComboCheckBox<>();
		lblMap1 = new JLabel();
		btnClearLocBuilding = new JButton();
		panelLocMap = new JPanel();
		fldLocPlan = new JComboCheckBox<>();
		lblMap = new JLabel();
		btnClearLocPlan = new JButton();
		panelLocText1 = new JPanel();
		lblLocText1 = new JLabel();
		btnSearchLocText1 = new JButton();
		btnClearLocText1 = new JButton();
		fldLocText1 = new JTextField();
		panelLocText2 = new JPanel();
		lblLocText2 = new JLabel();
		btnSearchLocText2 = new JButton();
		btnClearLocText2 = new JButton();
		fldLocText2 = new JTextField();
		panelLocText3 = new JPanel();
		lblLocText3 = new JLabel();
		btnSearchLocText3 = new JButton();
		btnClearLocText3 = new JButton();
		fldLocText3 = new JTextField();
		panelLocText4 = new JPanel();
		lblLocText4 = new JLabel();
		btnSearchLocText4 = new JButton();
		btnClearLocText4 = new JButton();
		fldLocText4 = new JTextField();
		panelLocationDates1 = new JPanel();
		lblLocDate1 = new JLabel();
		lblMap4 = new JLabel();
		fldLocDate1From = new JXDatePicker();
		lblMap5 = new JLabel();
		fldLocDate1Until = new JXDatePicker();
		btnSetLocDates1 = new JButton();
		btnClearLocDates1 = new JButton();
		panelLocationDates2 = new JPanel();
		lblLocDate2 = new JLabel();
		lblMap6 = new JLabel();
		fldLocDate2From = new JXDatePicker();
		lblMap7 = new JLabel();
		fldLocDate2Until = new JXDatePicker();
		btnSetLocDates2 = new JButton();
		btnClearLocDates2 = new JButton();
		panelLocationDates3 = new JPanel();
		lblLocDate3 = new JLabel();
		lblMap8 = new JLabel();
		fldLocDate3From = new JXDatePicker();
		lblMap9 = new JLabel();
		fldLocDate3Until = new JXDatePicker();
		btnSetLocDates3 = new JButton();
		btnClearLocDates3 = new JButton();
		panelLocationDates4 = new JPanel();
		lblLocDate4 = new JLabel();
		lblMap10 = new JLabel();
		fldLocDate4From = new JXDatePicker();
		lblMap11 = new JLabel();
		fldLocDate4Until = new JXDatePicker();
		btnSetLocDates4 = new JButton();
		btnClearLocDates4 = new JButton();
		panelLocLongtext3 = new JPanel();
		lblLocLongtext3 = new JLabel();
		btnSearchLocLangtext3 = new JButton();
		btnClearLocLangtext3 = new JButton();
		fldLocLangtext3 = new JTextField();
		panelLocLongtext4 = new JPanel();
		lblLocLongtext4 = new JLabel();
		btnSearchLocLangtext4 = new JButton();
		btnClearLocLangtext4 = new JButton();
		fldLocLangtext4 = new JTextField();
		panelLocLongtext1 = new JPanel();
		lblLocLongtext1 = new JLabel();
		btnSearchLocLangtext1 = new JButton();
		btnClearLocLangtext1 = new JButton();
		fldLocLangtext1 = new JTextField();
		panelLocLongtext2 = new JPanel();
		lblLocLongtext2 = new JLabel();
		btnSearchLocLangtext2 = new JButton();
		btnClearLocLangtext2 = new JButton();
		fldLocLangtext2 = new JTextField();
		panelLocBarcode = new JPanel();
		lblLocBarcode = new JLabel();
		btnSearchLocBarcode = new JButton();
		btnClearLocBarcode = new JButton();
		fldLocBarcode = new JTextField();
		panelLocList1 = new JPanel();
		lblLocList1 = new JLabel();
		fldLocList1 = new JComboCheckBox<>();
		btnClearLocList1 = new JButton();
		panelLocList2 = new JPanel();
		lblLocList2 = new JLabel();
		fldLocList2 = new JComboCheckBox<>();
		btnClearLocList2 = new JButton();
		panelLocList3 = new JPanel();
		lblLocList3 = new JLabel();
		fldLocList3 = new JComboCheckBox<>();
		btnClearLocList3 = new JButton();
		panelLocList4 = new JPanel();
		lblLocList4 = new JLabel();
		fldLocList4 = new JComboCheckBox<>();
		btnClearLocList4 = new JButton();
		panelLocFlag1 = new JPanel();
		lblLocFlag1 = new JLabel();
		radLocFlagNotSet1 = new JRadioButton();
		radLocFlagYes1 = new JRadioButton();
		radLocFlagNo1 = new JRadioButton();
		panelLocFlag2 = new JPanel();
		lblLocFlag2 = new JLabel();
		radLocFlagNotSet2 = new JRadioButton();
		radLocFlagYes2 = new JRadioButton();
		radLocFlagNo2 = new JRadioButton();
		panelLocFlag3 = new JPanel();
		lblLocFlag3 = new JLabel();
		radLocFlagNotSet3 = new JRadioButton();
		radLocFlagYes3 = new JRadioButton();
		radLocFlagNo3 = new JRadioButton();
		panelLocFlag4 = new JPanel();
		lblLocFlag4 = new JLabel();
		radLocFlagNotSet4 = new JRadioButton();
		radLocFlagYes4 = new JRadioButton();
		radLocFlagNo4 = new JRadioButton();
		panelLocVisibility = new JPanel();
		fldLocVisibility = new JComboBox<>();
		lblLocVisibility = new JLabel();
		jLabel1 = new JLabel();
		btnObsFilter = new JButton();
		panelObservationFilter = new JPanel();
		panelObsRisk = new JPanel();
		lblObsRisk = new JLabel();
		btnSearchObsRisk = new JButton();
		btnClearObsRisk = new JButton();
		fldObsRisk = new JTextField();
		panelStatus = new JPanel();
		fldStatus = new JComboBox<>();
		lblStatus = new JLabel();
		jPanel1 = new JPanel();
		panelDueDate = new JPanel();
		btnClearDuedate = new JButton();
		lblDueDate = new JLabel();
		fldDuedate = new JXDatePicker();
		panelContact = new JPanel();
		fldContact = new JComboCheckBox<>();
		lblContact = new JLabel();
		btnClearObsContacts = new JButton();
		panelCategory = new JPanel();
		lblObsList2 = new JLabel();
		fldObsList2 = new JComboCheckBox<>();
		btnClearObsType = new JButton();
		panelPriority = new JPanel();
		lblObsList3 = new JLabel();
		fldObsList3 = new JComboCheckBox<>();
		btnClearObsPriority = new JButton();
		panelTopic = new JPanel();
		lblObsList1 = new JLabel();
		fldObsList1 = new JComboCheckBox<>();
		btnClearObsTopic = new JButton();
		panelObsFreeText = new JPanel();
		lblObsFreeText = new JLabel();
		btnSearchObsFreetext = new JButton();
		btnClearObsFreetext = new JButton();
		fldObsTextFilter = new JTextField();
		panelObsCode = new JPanel();
		lblObsCode1 = new JLabel();
		btnSearchObsCode = new JButton();
		btnClearObsCode = new JButton();
		fldObsCode = new JTextField();
		fldObsRealType = new JComboCheckBox<>();
		lblRealObsType = new JLabel();
		panelObsFreetext1 = new JPanel();
		lblObsFreetext1 = new JLabel();
		btnSearchObsFreetext1 = new JButton();
		btnClearObsFreetext1 = new JButton();
		fldObsFreetext1 = new JTextField();
		panelObsFreetext2 = new JPanel();
		lblObsFreetext2 = new JLabel();
		btnSearchObsFreetext2 = new JButton();
		btnClearObsFreetext2 = new JButton();
		fldObsFreetext2 = new JTextField();
		panelObsFreetext3 = new JPanel();
		lblObsFreetext3 = new JLabel();
		btnSearchObsFreetext3 = new JButton();
		btnClearObsFreetext3 = new JButton();
		fldObsFreetext3 = new JTextField();
		panelObsAmount = new JPanel();
		lblObsAmount = new JLabel();
		btnSearchObsAmount = new JButton();
		btnClearObsAmount = new JButton();
		fldObsAmount = new JTextField();
		btnClearObsRealType = new JButton();
		panelObsLangtext1 = new JPanel();
		lblObsLangtext1 = new JLabel();
		btnSearchObsLangtext1 = new JButton();
		btnClearObsLangtext1 = new JButton();
		fldObsLangtext1 = new JTextField();
		panelObsLangtext2 = new JPanel();
		lblObsLangtext2 = new JLabel();
		btnSearchObsLangtext2 = new JButton();
		btnClearObsLangtext2 = new JButton();
		fldObsLangtext2 = new JTextField();
		lblEmpty = new JLabel();

		// This panel holds a single grid cell with the scroll pane, given both weights of 1
		// further down so it takes all space.
		setLayout(new GridBagLayout());

		mainPanel.setLayout(new GridBagLayout());

		// The clear-all button fills a full-width row of its own above the saved-filter row and
		// calls clearAll through btnClearFilterActionPerformed.
		btnClearFilter.setFont(THEMIS.fontButton);
		btnClearFilter.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/action_resetFilter24.gif")));
		Mnemonics.setLocalizedText(btnClearFilter, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearFilter.text"));
		btnClearFilter.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearFilter.setIconTextGap(8);
		btnClearFilter.setPreferredSize(new Dimension(93, 35));
		// Each anonymous listener in this method only forwards to the handler named after its
		// widget, so behaviour changes belong in those handler methods.
		btnClearFilter.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearFilterActionPerformed(evt);
			}
		});
		// gridx 0 with gridwidth 4 makes this a full-width row spanning the four columns used by
		// the saved-filter combo and its three buttons below.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		mainPanel.add(btnClearFilter, gridBagConstraints);

		// The saved-filter combo gets an empty DefaultComboBoxModel; populateFilterElements relies
		// on exactly that type when it casts and refills it.
		fldFilterElements.setFont(THEMIS.fontList);
		fldFilterElements.setModel(new DefaultComboBoxModel<>());
		fldFilterElements.setMinimumSize(new Dimension(100, 30));
		fldFilterElements.setPreferredSize(new Dimension(100, 30));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		mainPanel.add(fldFilterElements, gridBagConstraints);

		// Load, save and delete sit in columns 1 to 3 of the same row; only the combo in column 0
		// has horizontal weight, so it takes any extra width.
		btnLoadFilterElement.setFont(THEMIS.fontButton);
		btnLoadFilterElement.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/confirm24.gif")));
		Mnemonics.setLocalizedText(btnLoadFilterElement, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnLoadFilterElement.text"));
		btnLoadFilterElement.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnLoadFilterElementActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		mainPanel.add(btnLoadFilterElement, gridBagConstraints);

		btnSaveFilterElement.setFont(THEMIS.fontButton);
		btnSaveFilterElement.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/save24.gif")));
		Mnemonics.setLocalizedText(btnSaveFilterElement, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnSaveFilterElement.text"));
		btnSaveFilterElement.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnSaveFilterElementActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		mainPanel.add(btnSaveFilterElement, gridBagConstraints);

		// The delete button gets no font, no fill and no weight, so it keeps its preferred size
		// within its cell.
		btnDeleteFilterElement.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/action_remove24.gif")));
		Mnemonics.setLocalizedText(btnDeleteFilterElement, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnDeleteFilterElement.text"));
		btnDeleteFilterElement.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnDeleteFilterElementActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		mainPanel.add(btnDeleteFilterElement, gridBagConstraints);

		// Event header: a full-width button whose click calls showPanel(1); its icon starts as
		// iconUp and is swapped by showPanel.
		btnEventFilter.setFont(THEMIS.fontSubheading);
		btnEventFilter.setIcon(iconUp);
		Mnemonics.setLocalizedText(btnEventFilter, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnEventFilter.text"));
		btnEventFilter.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnEventFilter.setHorizontalAlignment(SwingConstants.LEFT);
		btnEventFilter.setIconTextGap(8);
		btnEventFilter.setMinimumSize(new Dimension(100, 30));
		btnEventFilter.setPreferredSize(new Dimension(93, 30));
		btnEventFilter.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnEventFilterActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		mainPanel.add(btnEventFilter, gridBagConstraints);

		// Fixed preferred height of 174 for the event section; the width of 10 is overridden by
		// the horizontal fill of its grid cell.
		panelEventFilter.setPreferredSize(new Dimension(10, 174));

		lblControlled.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblControlled, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblControlled.text"));

		fldEvent.setFont(THEMIS.fontList);
		// Bound to the shared modelEvent, so loadEvents and reset change this combo by changing
		// the model.
		fldEvent.setModel(modelEvent);
		// Item events drive the filter; the action listener added next forwards to a handler with
		// an empty body.
		fldEvent.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent evt) {
				fldEventItemStateChanged(evt);
			}
		});
		fldEvent.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				fldEventActionPerformed(evt);
			}
		});

		lblPlanned1.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblPlanned1, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblPlanned1.text"));

		lblExclude.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblExclude, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblExclude.text"));

		// Bound to modelEventOption; only item events are handled, and they reach the filter only
		// for SELECTED changes while the filter holds events.
		fldEventOption.setFont(THEMIS.fontList);
		fldEventOption.setModel(modelEventOption);
		fldEventOption.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent evt) {
				fldEventOptionItemStateChanged(evt);
			}
		});

		// Empties the filter's event list and unchecks all items; the date pickers are left as
		// they are.
		btnClearEvent.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearEvent, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearEvent.text"));
		btnClearEvent.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearEvent.setContentAreaFilled(false);
		btnClearEvent.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearEventActionPerformed(evt);
			}
		});

		// jPanel2 is an empty 30 by 30 box beside the option combo, matching the width taken by
		// the clear button next to the event combo so both combos end at the same place.
		jPanel2.setPreferredSize(new Dimension(30, 30));

		javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGap(0, 30, Short.MAX_VALUE));
		jPanel2Layout.setVerticalGroup(jPanel2Layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGap(0, 30, Short.MAX_VALUE));

		// Row of from label, from picker, until label, until picker, apply and clear buttons on
		// gridy 0; only the pickers have weight, so they share extra width equally.
		panelEventDates.setLayout(new GridBagLayout());

		lblMap2.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblMap2, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblMap2.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelEventDates.add(lblMap2, gridBagConstraints);

		fldEventDateFrom.setFont(THEMIS.fontTextfield);
		fldEventDateFrom.setMaximumSize(new Dimension(200, 30));
		fldEventDateFrom.setMinimumSize(new Dimension(50, 30));
		fldEventDateFrom.setPreferredSize(new Dimension(50, 30));
		// Property changes on the from picker only re-evaluate whether fldEventOption is enabled;
		// the range reaches the filter only through btnSearchEventDates or btnClearEventDates.
		fldEventDateFrom.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				fldEventDateFromPropertyChange(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelEventDates.add(fldEventDateFrom, gridBagConstraints);

		lblMap3.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblMap3, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblMap3.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelEventDates.add(lblMap3, gridBagConstraints);

		fldEventDateUntil.setFont(THEMIS.fontTextfield);
		fldEventDateUntil.setMaximumSize(new Dimension(200, 30));
		fldEventDateUntil.setMinimumSize(new Dimension(50, 30));
		fldEventDateUntil.setPreferredSize(new Dimension(50, 30));
		fldEventDateUntil.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				fldEventDateUntilPropertyChange(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelEventDates.add(fldEventDateUntil, gridBagConstraints);

		btnSearchEventDates.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/confirm24.gif")));
		Mnemonics.setLocalizedText(btnSearchEventDates, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnSearchEventDates.text"));
		btnSearchEventDates.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnSearchEventDates.setContentAreaFilled(false);
		btnSearchEventDates.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnSearchEventDatesActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelEventDates.add(btnSearchEventDates, gridBagConstraints);

		btnClearEventDates.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearEventDates, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearEventDates.text"));
		btnClearEventDates.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearEventDates.setContentAreaFilled(false);
		btnClearEventDates.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearEventDatesActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		// No right inset, so the clear button sits flush with the panel's right edge.
		gridBagConstraints.insets = new Insets(5, 5, 5, 0);
		panelEventDates.add(btnClearEventDates, gridBagConstraints);

		javax.swing.GroupLayout panelEventFilterLayout = new javax.swing.GroupLayout(
				panelEventFilter);
		panelEventFilter.setLayout(panelEventFilterLayout);
		// Horizontally the three labels span the width, the option combo pairs with the jPanel2
		// spacer, and the event combo pairs with its 30 pixel clear button above the dates row.
		panelEventFilterLayout
				.setHorizontalGroup(panelEventFilterLayout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addComponent(lblControlled, javax.swing.GroupLayout.Alignment.TRAILING,
								javax.swing.GroupLayout.DEFAULT_SIZE, 546, Short.MAX_VALUE)
						.addComponent(lblPlanned1, javax.swing.GroupLayout.DEFAULT_SIZE,
								javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(lblExclude, javax.swing.GroupLayout.DEFAULT_SIZE,
								javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addGroup(
								panelEventFilterLayout
										.createSequentialGroup()
										.addComponent(fldEventOption,
												0, -1,
												Short.MAX_VALUE)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
										.addComponent(jPanel2,
												javax.swing.GroupLayout.PREFERRED_SIZE, -1,
												javax.swing.GroupLayout.PREFERRED_SIZE))
						.addGroup(
								panelEventFilterLayout
										.createSequentialGroup()
										.addGroup(
												panelEventFilterLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.LEADING)
														.addGroup(
																panelEventFilterLayout
																		.createSequentialGroup()
																		.addComponent(
																				fldEvent,
																				0,
																				-1,
																				Short.MAX_VALUE)
																		.addPreferredGap(
																				javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				btnClearEvent,
																				javax.swing.GroupLayout.PREFERRED_SIZE,
																				30,
																				javax.swing.GroupLayout.PREFERRED_SIZE))
														.addComponent(
																panelEventDates,
																javax.swing.GroupLayout.Alignment.TRAILING,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																536, Short.MAX_VALUE))
										.addContainerGap()));
		// Vertically the order is dates label, dates row, event label, event combo, exclude label
		// and option combo, which differs from the order the widgets are declared in.
		panelEventFilterLayout
				.setVerticalGroup(panelEventFilterLayout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelEventFilterLayout
										.createSequentialGroup()
										.addComponent(lblPlanned1)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(panelEventDates,
												javax.swing.GroupLayout.PREFERRED_SIZE, -1,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addGap(11, 11, 11)
										.addComponent(lblControlled)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												panelEventFilterLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.TRAILING)
														.addComponent(fldEvent,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(btnClearEvent,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(lblExclude)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												panelEventFilterLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.LEADING)
														.addComponent(fldEventOption,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(jPanel2,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																-1,
																javax.swing.GroupLayout.PREFERRED_SIZE))));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		mainPanel.add(panelEventFilter, gridBagConstraints);

		// Location header, toggling the location section through showPanel(2).
		btnLocFilter.setFont(THEMIS.fontSubheading);
		btnLocFilter.setIcon(iconUp);
		Mnemonics.setLocalizedText(btnLocFilter, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnLocFilter.text"));
		btnLocFilter.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnLocFilter.setHorizontalAlignment(SwingConstants.LEFT);
		btnLocFilter.setIconTextGap(8);
		btnLocFilter.setMinimumSize(new Dimension(100, 30));
		btnLocFilter.setPreferredSize(new Dimension(93, 30));
		btnLocFilter.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnLocFilterActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		mainPanel.add(btnLocFilter, gridBagConstraints);

		// panelLocationFilter stacks its rows with GridBagLayout; each row uses gridwidth
		// REMAINDER, so every add starts a new row.
		panelLocationFilter.setLayout(new GridBagLayout());

		fldLocGroup.setFont(THEMIS.fontList);
		// Bound to modelLocGroup, which loadLocationGroups refills; the panel holding it is shown
		// only while the group attribute is used.
		fldLocGroup.setModel(modelLocGroup);
		fldLocGroup.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent evt) {
				fldLocGroupItemStateChanged(evt);
			}
		});

		lblLocGroup.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblLocGroup, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblLocGroup.text"));

		btnClearLocGroup.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearLocGroup, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearLocGroup.text"));
		btnClearLocGroup.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearLocGroup.setContentAreaFilled(false);
		btnClearLocGroup.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearLocGroupActionPerformed(evt);
			}
		});

		// Group row: label on top, combo with a 30 pixel clear button beneath, zero outer gaps so
		// the rows stack tightly.
		javax.swing.GroupLayout panelLocGroupLayout = new javax.swing.GroupLayout(panelLocGroup);
		panelLocGroup.setLayout(panelLocGroupLayout);
		panelLocGroupLayout
				.setHorizontalGroup(panelLocGroupLayout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelLocGroupLayout
										.createSequentialGroup()
										.addGap(0, 0, 0)
										.addGroup(
												panelLocGroupLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.LEADING)
														.addGroup(
																panelLocGroupLayout
																		.createSequentialGroup()
																		.addComponent(
																				lblLocGroup,
																				javax.swing.GroupLayout.DEFAULT_SIZE,
																				-1,
																				Short.MAX_VALUE)
																		.addContainerGap())
														.addGroup(
																panelLocGroupLayout
																		.createSequentialGroup()
																		.addComponent(
																				fldLocGroup,
																				0,
																				504,
																				Short.MAX_VALUE)
																		.addPreferredGap(
																				javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				btnClearLocGroup,
																				javax.swing.GroupLayout.PREFERRED_SIZE,
																				30,
																				javax.swing.GroupLayout.PREFERRED_SIZE)))));
		panelLocGroupLayout
				.setVerticalGroup(panelLocGroupLayout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelLocGroupLayout
										.createSequentialGroup()
										.addGap(0, 0, 0)
										.addComponent(lblLocGroup)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												panelLocGroupLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.TRAILING)
														.addComponent(fldLocGroup,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(btnClearLocGroup,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addGap(0, 0, 0)));

		// REMAINDER ends the grid row, so the next add begins below; insets of 3 on each side
		// separate the rows.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelLocationFilter.add(panelLocGroup, gridBagConstraints);

		// Range row: not controlled by any settings key, so it is always part of the section.
		// Enter and the search button send the text through setLocRangeAsString, the clear button
		// sends null through setLocRange, and updateAll shows getLocRangeAsString().
		lblLocGroup2.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblLocGroup2, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblLocGroup2.text"));

		fldLocationRange.setFont(THEMIS.fontTextfield);
		fldLocationRange.setHorizontalAlignment(JTextField.LEFT);
		// The text fields start with bundle texts; reset, updateAll and the clear buttons
		// overwrite them.
		fldLocationRange.setText(NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.fldLocationRange.text"));
		fldLocationRange.setPreferredSize(new Dimension(55, 30));
		fldLocationRange.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent evt) {
				fldLocationRangeFocusLost(evt);
			}
		});
		// Enter in the range field calls setLocRangeFilter; its focus-lost handler has an empty
		// body.
		fldLocationRange.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				fldLocationRangeActionPerformed(evt);
			}
		});

		btnSearchLocRange.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/confirm24.gif")));
		Mnemonics.setLocalizedText(btnSearchLocRange, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnSearchLocRange.text"));
		btnSearchLocRange.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnSearchLocRange.setContentAreaFilled(false);
		btnSearchLocRange.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnSearchLocRangeActionPerformed(evt);
			}
		});

		btnClearLocRange.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearLocRange, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearLocRange.text"));
		btnClearLocRange.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearLocRange.setContentAreaFilled(false);
		btnClearLocRange.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearLocRangeActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout panelLocRangeFilterLayout = new javax.swing.GroupLayout(
				panelLocRangeFilter);
		panelLocRangeFilter.setLayout(panelLocRangeFilterLayout);
		panelLocRangeFilterLayout.setHorizontalGroup(panelLocRangeFilterLayout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						panelLocRangeFilterLayout.createSequentialGroup()
								.addComponent(lblLocGroup2, javax.swing.GroupLayout.DEFAULT_SIZE,
										530, Short.MAX_VALUE).addContainerGap())
				.addGroup(
						panelLocRangeFilterLayout
								.createSequentialGroup()
								.addComponent(fldLocationRange,
										javax.swing.GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE)
								.addPreferredGap(
										javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(btnSearchLocRange,
										javax.swing.GroupLayout.PREFERRED_SIZE, 30,
										javax.swing.GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(btnClearLocRange,
										javax.swing.GroupLayout.PREFERRED_SIZE, 30,
										javax.swing.GroupLayout.PREFERRED_SIZE)));
		panelLocRangeFilterLayout
				.setVerticalGroup(panelLocRangeFilterLayout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelLocRangeFilterLayout
										.createSequentialGroup()
										.addGap(0, 0, 0)
										.addComponent(lblLocGroup2)
										.addGroup(
												panelLocRangeFilterLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.LEADING)
														.addGroup(
																panelLocRangeFilterLayout
																		.createSequentialGroup()
																		.addPreferredGap(
																				javax.swing.LayoutStyle.ComponentPlacement.RELATED,
																				javax.swing.GroupLayout.DEFAULT_SIZE,
																				Short.MAX_VALUE)
																		.addComponent(
																				fldLocationRange,
																				javax.swing.GroupLayout.DEFAULT_SIZE,
																				javax.swing.GroupLayout.DEFAULT_SIZE,
																				Short.MAX_VALUE))
														.addGroup(
																panelLocRangeFilterLayout
																		.createSequentialGroup()
																		.addPreferredGap(
																				javax.swing.LayoutStyle.ComponentPlacement.RELATED,
																				javax.swing.GroupLayout.DEFAULT_SIZE,
																				Short.MAX_VALUE)
																		.addGroup(
																				panelLocRangeFilterLayout
																						.createParallelGroup(
																								javax.swing.GroupLayout.Alignment.TRAILING)
																						.addComponent(
																								btnClearLocRange,
																								javax.swing.GroupLayout.PREFERRED_SIZE,
																								30,
																								javax.swing.GroupLayout.PREFERRED_SIZE)
																						.addComponent(
																								btnSearchLocRange,
																								javax.swing.GroupLayout.Alignment.LEADING,
																								javax.swing.GroupLayout.PREFERRED_SIZE,
																								30,
																								javax.swing.GroupLayout.PREFERRED_SIZE))))));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelLocationFilter.add(panelLocRangeFilter, gridBagConstraints);

		// Location free text row, not controlled by any settings key. Its value goes to
		// setLocFreeText and updateAll shows it from getLocTextFilter, a getter with a different
		// name from the setter.
		lblLocation.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblLocation, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblLocation.text"));

		btnSearchLocFreeText.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/confirm24.gif")));
		Mnemonics.setLocalizedText(btnSearchLocFreeText, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnSearchLocFreeText.text"));
		btnSearchLocFreeText.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnSearchLocFreeText.setContentAreaFilled(false);
		btnSearchLocFreeText.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnSearchLocFreeTextActionPerformed(evt);
			}
		});

		btnClearLocFreeText.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearLocFreeText, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearLocFreeText.text"));
		btnClearLocFreeText.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearLocFreeText.setContentAreaFilled(false);
		btnClearLocFreeText.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearLocFreeTextActionPerformed(evt);
			}
		});

		// The free text is applied on Enter, on its search button while triggerFilter is true, and
		// on focus loss while triggerFilter is true; the clear button sends an empty string.
		fldLocationTextFilter.setFont(THEMIS.fontTextfield);
		fldLocationTextFilter.setText(NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.fldLocationTextFilter.text"));
		fldLocationTextFilter.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent evt) {
				fldLocationTextFilterFocusLost(evt);
			}
		});
		fldLocationTextFilter.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				fldLocationTextFilterActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout panelLocFreeTextLayout = new javax.swing.GroupLayout(panelLocFreeText);
		panelLocFreeText.setLayout(panelLocFreeTextLayout);
		panelLocFreeTextLayout
				.setHorizontalGroup(panelLocFreeTextLayout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelLocFreeTextLayout
										.createSequentialGroup()
										.addComponent(fldLocationTextFilter)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
										.addComponent(btnSearchLocFreeText,
												javax.swing.GroupLayout.PREFERRED_SIZE, 30,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(btnClearLocFreeText,
												javax.swing.GroupLayout.PREFERRED_SIZE, 30,
												javax.swing.GroupLayout.PREFERRED_SIZE))
						.addComponent(lblLocation, javax.swing.GroupLayout.DEFAULT_SIZE, 540,
								Short.MAX_VALUE));
		panelLocFreeTextLayout
				.setVerticalGroup(panelLocFreeTextLayout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelLocFreeTextLayout
										.createSequentialGroup()
										.addComponent(lblLocation)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												panelLocFreeTextLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.TRAILING)
														.addComponent(btnClearLocFreeText,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(btnSearchLocFreeText,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(fldLocationTextFilter,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addGap(0, 0, 0)));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelLocationFilter.add(panelLocFreeText, gridBagConstraints);

		// Bound to modelBuilding; item events add or remove building ids in
		// filter.getLocBuildingId() while triggerFilter is true. The building row has no settings
		// key and is always shown.
		fldLocBuilding.setFont(THEMIS.fontList);
		fldLocBuilding.setModel(modelBuilding);
		fldLocBuilding.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent evt) {
				fldLocBuildingItemStateChanged(evt);
			}
		});

		lblMap1.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblMap1, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblMap1.text"));

		btnClearLocBuilding.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearLocBuilding, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearLocBuilding.text"));
		btnClearLocBuilding.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearLocBuilding.setContentAreaFilled(false);
		btnClearLocBuilding.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearLocBuildingActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout panelLocBuildingLayout = new javax.swing.GroupLayout(panelLocBuilding);
		panelLocBuilding.setLayout(panelLocBuildingLayout);
		panelLocBuildingLayout
				.setHorizontalGroup(panelLocBuildingLayout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelLocBuildingLayout
										.createSequentialGroup()
										.addGap(0, 0, 0)
										.addGroup(
												panelLocBuildingLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.LEADING)
														.addComponent(lblMap1,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																-1, Short.MAX_VALUE)
														.addGroup(
																panelLocBuildingLayout
																		.createSequentialGroup()
																		.addComponent(
																				fldLocBuilding,
																				0,
																				504,
																				Short.MAX_VALUE)
																		.addPreferredGap(
																				javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				btnClearLocBuilding,
																				javax.swing.GroupLayout.PREFERRED_SIZE,
																				30,
																				javax.swing.GroupLayout.PREFERRED_SIZE)))));
		panelLocBuildingLayout
				.setVerticalGroup(panelLocBuildingLayout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelLocBuildingLayout
										.createSequentialGroup()
										.addGap(0, 0, 0)
										.addComponent(lblMap1)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												panelLocBuildingLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.LEADING)
														.addComponent(fldLocBuilding,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(btnClearLocBuilding,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE))));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelLocationFilter.add(panelLocBuilding, gridBagConstraints);

		// Bound to modelMap; each SELECTED item event first clears the filter's current-plan flag
		// and then updates filter.getPlanId(). The plan row has no settings key and is always
		// shown.
		fldLocPlan.setFont(THEMIS.fontList);
		fldLocPlan.setModel(modelMap);
		fldLocPlan.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent evt) {
				fldLocPlanItemStateChanged(evt);
			}
		});

		lblMap.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblMap, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblMap.text"));

		btnClearLocPlan.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearLocPlan, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearLocPlan.text"));
		btnClearLocPlan.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearLocPlan.setContentAreaFilled(false);
		btnClearLocPlan.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearLocPlanActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout panelLocMapLayout = new javax.swing.GroupLayout(panelLocMap);
		panelLocMap.setLayout(panelLocMapLayout);
		panelLocMapLayout
				.setHorizontalGroup(panelLocMapLayout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelLocMapLayout
										.createSequentialGroup()
										.addGap(0, 0, 0)
										.addGroup(
												panelLocMapLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.LEADING)
														.addComponent(lblMap,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																-1, Short.MAX_VALUE)
														.addGroup(
																panelLocMapLayout
																		.createSequentialGroup()
																		.addComponent(
																				fldLocPlan,
																				0,
																				504,
																				Short.MAX_VALUE)
																		.addPreferredGap(
																				javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				btnClearLocPlan,
																				javax.swing.GroupLayout.PREFERRED_SIZE,
																				30,
																				javax.swing.GroupLayout.PREFERRED_SIZE)))));
		panelLocMapLayout
				.setVerticalGroup(panelLocMapLayout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelLocMapLayout
										.createSequentialGroup()
										.addGap(0, 0, 0)
										.addComponent(lblMap)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												panelLocMapLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.TRAILING)
														.addComponent(fldLocPlan,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(btnClearLocPlan,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addGap(0, 0, 0)));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelLocationFilter.add(panelLocMap, gridBagConstraints);

		// Location text 1 row: shown only while attribute text1 is used, labelled from its
		// settings label. Search and Enter send the text to setLocText1 always, focus loss only
		// while triggerFilter is true, and updateAll fills it from getLocText1().
		lblLocText1.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblLocText1, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblLocText1.text"));

		btnSearchLocText1.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/confirm24.gif")));
		Mnemonics.setLocalizedText(btnSearchLocText1, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnSearchLocText1.text"));
		btnSearchLocText1.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnSearchLocText1.setContentAreaFilled(false);
		btnSearchLocText1.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnSearchLocText1ActionPerformed(evt);
			}
		});

		btnClearLocText1.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearLocText1, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearLocText1.text"));
		btnClearLocText1.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearLocText1.setContentAreaFilled(false);
		btnClearLocText1.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearLocText1ActionPerformed(evt);
			}
		});

		// Enter and focus loss are both wired, so typing, pressing Enter and then leaving the
		// field sends the same text twice.
		fldLocText1.setFont(THEMIS.fontTextfield);
		fldLocText1.setText(NbBundle.getMessage(FilterPanel.class, "FilterPanel.fldLocText1.text"));
		fldLocText1.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				fldLocText1ActionPerformed(evt);
			}
		});
		fldLocText1.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent evt) {
				fldLocText1FocusLost(evt);
			}
		});

		javax.swing.GroupLayout panelLocText1Layout = new javax.swing.GroupLayout(panelLocText1);
		panelLocText1.setLayout(panelLocText1Layout);
		panelLocText1Layout.setHorizontalGroup(panelLocText1Layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				panelLocText1Layout
						.createSequentialGroup()
						.addComponent(fldLocText1, javax.swing.GroupLayout.DEFAULT_SIZE, 464,
								Short.MAX_VALUE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(btnSearchLocText1, javax.swing.GroupLayout.PREFERRED_SIZE, 30,
								javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnClearLocText1, javax.swing.GroupLayout.PREFERRED_SIZE, 30,
								javax.swing.GroupLayout.PREFERRED_SIZE)).addComponent(lblLocText1,
				javax.swing.GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE));
		panelLocText1Layout
				.setVerticalGroup(panelLocText1Layout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelLocText1Layout
										.createSequentialGroup()
										.addComponent(lblLocText1)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												panelLocText1Layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.TRAILING)
														.addComponent(btnClearLocText1,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(btnSearchLocText1,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(fldLocText1,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addGap(0, 0, 0)));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelLocationFilter.add(panelLocText1, gridBagConstraints);

		// Location text 2 row, same wiring as text 1 against setLocText2 and getLocText2(), shown
		// only while attribute text2 is used; its focus-loss path also tests triggerFilter.
		lblLocText2.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblLocText2, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblLocText2.text"));

		btnSearchLocText2.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/confirm24.gif")));
		Mnemonics.setLocalizedText(btnSearchLocText2, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnSearchLocText2.text"));
		btnSearchLocText2.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnSearchLocText2.setContentAreaFilled(false);
		btnSearchLocText2.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnSearchLocText2ActionPerformed(evt);
			}
		});

		btnClearLocText2.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearLocText2, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearLocText2.text"));
		btnClearLocText2.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearLocText2.setContentAreaFilled(false);
		btnClearLocText2.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearLocText2ActionPerformed(evt);
			}
		});

		fldLocText2.setFont(THEMIS.fontTextfield);
		fldLocText2.setText(NbBundle.getMessage(FilterPanel.class, "FilterPanel.fldLocText2.text"));
		fldLocText2.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				fldLocText2ActionPerformed(evt);
			}
		});
		fldLocText2.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent evt) {
				fldLocText2FocusLost(evt);
			}
		});

		javax.swing.GroupLayout panelLocText2Layout = new javax.swing.GroupLayout(panelLocText2);
		panelLocText2.setLayout(panelLocText2Layout);
		panelLocText2Layout.setHorizontalGroup(panelLocText2Layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				panelLocText2Layout
						.createSequentialGroup()
						.addComponent(fldLocText2, javax.swing.GroupLayout.DEFAULT_SIZE, 464,
								Short.MAX_VALUE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(btnSearchLocText2, javax.swing.GroupLayout.PREFERRED_SIZE, 30,
								javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnClearLocText2, javax.swing.GroupLayout.PREFERRED_SIZE, 30,
								javax.swing.GroupLayout.PREFERRED_SIZE)).addComponent(lblLocText2,
				javax.swing.GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE));
		panelLocText2Layout
				.setVerticalGroup(panelLocText2Layout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelLocText2Layout
										.createSequentialGroup()
										.addComponent(lblLocText2)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												panelLocText2Layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.TRAILING)
														.addComponent(btnClearLocText2,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(btnSearchLocText2,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(fldLocText2,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addGap(0, 0, 0)));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelLocationFilter.add(panelLocText2, gridBagConstraints);

		// Location text 3 row against setLocText3 and getLocText3(), shown only while attribute
		// text3 is used; unlike texts 1 and 2, its focus-loss handler does not test triggerFilter.
		lblLocText3.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblLocText3, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblLocText3.text"));

		btnSearchLocText3.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/confirm24.gif")));
		Mnemonics.setLocalizedText(btnSearchLocText3, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnSearchLocText3.text"));
		btnSearchLocText3.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnSearchLocText3.setContentAreaFilled(false);
		btnSearchLocText3.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnSearchLocText3ActionPerformed(evt);
			}
		});

		btnClearLocText3.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearLocText3, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearLocText3.text"));
		btnClearLocText3.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearLocText3.setContentAreaFilled(false);
		btnClearLocText3.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearLocText3ActionPerformed(evt);
			}
		});

		fldLocText3.setFont(THEMIS.fontTextfield);
		fldLocText3.setText(NbBundle.getMessage(FilterPanel.class, "FilterPanel.fldLocText3.text"));
		fldLocText3.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				fldLocText3ActionPerformed(evt);
			}
		});
		fldLocText3.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent evt) {
				fldLocText3FocusLost(evt);
			}
		});

		javax.swing.GroupLayout panelLocText3Layout = new javax.swing.GroupLayout(panelLocText3);
		panelLocText3.setLayout(panelLocText3Layout);
		panelLocText3Layout.setHorizontalGroup(panelLocText3Layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				panelLocText3Layout
						.createSequentialGroup()
						.addComponent(fldLocText3, javax.swing.GroupLayout.DEFAULT_SIZE, 464,
								Short.MAX_VALUE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(btnSearchLocText3, javax.swing.GroupLayout.PREFERRED_SIZE, 30,
								javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnClearLocText3, javax.swing.GroupLayout.PREFERRED_SIZE, 30,
								javax.swing.GroupLayout.PREFERRED_SIZE)).addComponent(lblLocText3,
				javax.swing.GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE));
		panelLocText3Layout
				.setVerticalGroup(panelLocText3Layout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelLocText3Layout
										.createSequentialGroup()
										.addComponent(lblLocText3)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												panelLocText3Layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.TRAILING)
														.addComponent(btnClearLocText3,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(btnSearchLocText3,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(fldLocText3,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addGap(0, 0, 0)));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelLocationFilter.add(panelLocText3, gridBagConstraints);

		// Location text 4 row against setLocText4 and getLocText4(), shown only while attribute
		// text4 is used; its focus-loss handler writes without testing triggerFilter, like text 3.
		lblLocText4.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblLocText4, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblLocText4.text"));

		btnSearchLocText4.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/confirm24.gif")));
		Mnemonics.setLocalizedText(btnSearchLocText4, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnSearchLocText4.text"));
		btnSearchLocText4.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnSearchLocText4.setContentAreaFilled(false);
		btnSearchLocText4.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnSearchLocText4ActionPerformed(evt);
			}
		});

		btnClearLocText4.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearLocText4, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearLocText4.text"));
		btnClearLocText4.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearLocText4.setContentAreaFilled(false);
		btnClearLocText4.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearLocText4ActionPerformed(evt);
			}
		});

		fldLocText4.setFont(THEMIS.fontTextfield);
		fldLocText4.setText(NbBundle.getMessage(FilterPanel.class, "FilterPanel.fldLocText4.text"));
		fldLocText4.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				fldLocText4ActionPerformed(evt);
			}
		});
		fldLocText4.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent evt) {
				fldLocText4FocusLost(evt);
			}
		});

		javax.swing.GroupLayout panelLocText4Layout = new javax.swing.GroupLayout(panelLocText4);
		panelLocText4.setLayout(panelLocText4Layout);
		panelLocText4Layout.setHorizontalGroup(panelLocText4Layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				panelLocText4Layout
						.createSequentialGroup()
						.addComponent(fldLocText4, javax.swing.GroupLayout.DEFAULT_SIZE, 464,
								Short.MAX_VALUE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(btnSearchLocText4, javax.swing.GroupLayout.PREFERRED_SIZE, 30,
								javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnClearLocText4, javax.swing.GroupLayout.PREFERRED_SIZE, 30,
								javax.swing.GroupLayout.PREFERRED_SIZE)).addComponent(lblLocText4,
				javax.swing.GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE));
		panelLocText4Layout
				.setVerticalGroup(panelLocText4Layout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelLocText4Layout
										.createSequentialGroup()
										.addComponent(lblLocText4)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												panelLocText4Layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.TRAILING)
														.addComponent(btnClearLocText4,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(btnSearchLocText4,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(fldLocText4,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addGap(0, 0, 0)));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelLocationFilter.add(panelLocText4, gridBagConstraints);

		// Date rows use GridBagLayout: the attribute label alone on row 0, then from label, from
		// picker, until label, until picker and the set and clear buttons on row 1.
		panelLocationDates1.setLayout(new GridBagLayout());

		// Location date 1 row: shown only while attribute date1 is used and labelled from its
		// settings label; both pickers and both buttons end in setLocDate1Filter, which writes the
		// pair into filter.getLocDate1().
		lblLocDate1.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblLocDate1, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblLocDate1.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 0, 5);
		panelLocationDates1.add(lblLocDate1, gridBagConstraints);

		lblMap4.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblMap4, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblMap4.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelLocationDates1.add(lblMap4, gridBagConstraints);

		fldLocDate1From.setFont(THEMIS.fontTextfield);
		fldLocDate1From.setMaximumSize(new Dimension(200, 30));
		fldLocDate1From.setMinimumSize(new Dimension(50, 30));
		fldLocDate1From.setPreferredSize(new Dimension(50, 30));
		// Every property change of the picker, not only a date change, calls setLocDate1Filter and
		// so rewrites the pair in the filter.
		fldLocDate1From.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				fldLocDate1FromPropertyChange(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelLocationDates1.add(fldLocDate1From, gridBagConstraints);

		lblMap5.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblMap5, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblMap5.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelLocationDates1.add(lblMap5, gridBagConstraints);

		fldLocDate1Until.setFont(THEMIS.fontTextfield);
		fldLocDate1Until.setMaximumSize(new Dimension(200, 30));
		fldLocDate1Until.setMinimumSize(new Dimension(50, 30));
		fldLocDate1Until.setPreferredSize(new Dimension(50, 30));
		fldLocDate1Until.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				fldLocDate1UntilPropertyChange(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelLocationDates1.add(fldLocDate1Until, gridBagConstraints);

		btnSetLocDates1.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/confirm24.gif")));
		Mnemonics.setLocalizedText(btnSetLocDates1, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnSetLocDates1.text"));
		btnSetLocDates1.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnSetLocDates1.setContentAreaFilled(false);
		btnSetLocDates1.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnSetLocDates1ActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelLocationDates1.add(btnSetLocDates1, gridBagConstraints);

		btnClearLocDates1.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearLocDates1, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearLocDates1.text"));
		btnClearLocDates1.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearLocDates1.setContentAreaFilled(false);
		btnClearLocDates1.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearLocDates1ActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 0);
		panelLocationDates1.add(btnClearLocDates1, gridBagConstraints);

		// Date rows are added with no insets, while the other location rows get 3 on each side.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		panelLocationFilter.add(panelLocationDates1, gridBagConstraints);

		panelLocationDates2.setLayout(new GridBagLayout());

		// Location date 2 row, same structure as date 1, writing through setLocDate2Filter into
		// filter.getLocDate2() and shown only while attribute date2 is used.
		lblLocDate2.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblLocDate2, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblLocDate2.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 0, 5);
		panelLocationDates2.add(lblLocDate2, gridBagConstraints);

		lblMap6.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblMap6, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblMap6.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelLocationDates2.add(lblMap6, gridBagConstraints);

		fldLocDate2From.setFont(THEMIS.fontTextfield);
		fldLocDate2From.setMaximumSize(new Dimension(200, 30));
		fldLocDate2From.setMinimumSize(new Dimension(50, 30));
		fldLocDate2From.setPreferredSize(new Dimension(50, 30));
		fldLocDate2From.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				fldLocDate2FromPropertyChange(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelLocationDates2.add(fldLocDate2From, gridBagConstraints);

		lblMap7.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblMap7, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblMap7.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelLocationDates2.add(lblMap7, gridBagConstraints);

		fldLocDate2Until.setFont(THEMIS.fontTextfield);
		fldLocDate2Until.setMaximumSize(new Dimension(200, 30));
		fldLocDate2Until.setMinimumSize(new Dimension(50, 30));
		fldLocDate2Until.setPreferredSize(new Dimension(50, 30));
		fldLocDate2Until.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				fldLocDate2UntilPropertyChange(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelLocationDates2.add(fldLocDate2Until, gridBagConstraints);

		btnSetLocDates2.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/confirm24.gif")));
		Mnemonics.setLocalizedText(btnSetLocDates2, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnSetLocDates2.text"));
		btnSetLocDates2.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnSetLocDates2.setContentAreaFilled(false);
		btnSetLocDates2.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnSetLocDates2ActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelLocationDates2.add(btnSetLocDates2, gridBagConstraints);

		btnClearLocDates2.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearLocDates2, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearLocDates2.text"));
		btnClearLocDates2.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearLocDates2.setContentAreaFilled(false);
		btnClearLocDates2.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearLocDates2ActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 0);
		panelLocationDates2.add(btnClearLocDates2, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		panelLocationFilter.add(panelLocationDates2, gridBagConstraints);

		panelLocationDates3.setLayout(new GridBagLayout());

		// Location date 3 row, writing through setLocDate3Filter into filter.getLocDate3() and
		// shown only while attribute date3 is used.
		lblLocDate3.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblLocDate3, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblLocDate3.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 0, 5);
		panelLocationDates3.add(lblLocDate3, gridBagConstraints);

		lblMap8.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblMap8, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblMap8.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelLocationDates3.add(lblMap8, gridBagConstraints);

		fldLocDate3From.setFont(THEMIS.fontTextfield);
		fldLocDate3From.setMaximumSize(new Dimension(200, 30));
		fldLocDate3From.setMinimumSize(new Dimension(50, 30));
		fldLocDate3From.setPreferredSize(new Dimension(50, 30));
		fldLocDate3From.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				fldLocDate3FromPropertyChange(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelLocationDates3.add(fldLocDate3From, gridBagConstraints);

		lblMap9.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblMap9, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblMap9.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelLocationDates3.add(lblMap9, gridBagConstraints);

		fldLocDate3Until.setFont(THEMIS.fontTextfield);
		fldLocDate3Until.setMaximumSize(new Dimension(200, 30));
		fldLocDate3Until.setMinimumSize(new Dimension(50, 30));
		fldLocDate3Until.setPreferredSize(new Dimension(50, 30));
		fldLocDate3Until.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				fldLocDate3UntilPropertyChange(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelLocationDates3.add(fldLocDate3Until, gridBagConstraints);

		btnSetLocDates3.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/confirm24.gif")));
		Mnemonics.setLocalizedText(btnSetLocDates3, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnSetLocDates3.text"));
		btnSetLocDates3.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnSetLocDates3.setContentAreaFilled(false);
		btnSetLocDates3.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnSetLocDates3ActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelLocationDates3.add(btnSetLocDates3, gridBagConstraints);

		btnClearLocDates3.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearLocDates3, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearLocDates3.text"));
		btnClearLocDates3.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearLocDates3.setContentAreaFilled(false);
		btnClearLocDates3.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearLocDates3ActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 0);
		panelLocationDates3.add(btnClearLocDates3, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		panelLocationFilter.add(panelLocationDates3, gridBagConstraints);

		panelLocationDates4.setLayout(new GridBagLayout());

		// Location date 4 row, writing through setLocDate4Filter into filter.getLocDate4() and
		// shown only while attribute date4 is used.
		lblLocDate4.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblLocDate4, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblLocDate4.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 0, 5);
		panelLocationDates4.add(lblLocDate4, gridBagConstraints);

		lblMap10.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblMap10, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblMap10.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelLocationDates4.add(lblMap10, gridBagConstraints);

		fldLocDate4From.setFont(THEMIS.fontTextfield);
		fldLocDate4From.setMaximumSize(new Dimension(200, 30));
		fldLocDate4From.setMinimumSize(new Dimension(50, 30));
		fldLocDate4From.setPreferredSize(new Dimension(50, 30));
		fldLocDate4From.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				fldLocDate4FromPropertyChange(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelLocationDates4.add(fldLocDate4From, gridBagConstraints);

		lblMap11.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblMap11, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblMap11.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelLocationDates4.add(lblMap11, gridBagConstraints);

		fldLocDate4Until.setFont(THEMIS.fontTextfield);
		fldLocDate4Until.setMaximumSize(new Dimension(200, 30));
		fldLocDate4Until.setMinimumSize(new Dimension(50, 30));
		fldLocDate4Until.setPreferredSize(new Dimension(50, 30));
		fldLocDate4Until.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				fldLocDate4UntilPropertyChange(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelLocationDates4.add(fldLocDate4Until, gridBagConstraints);

		btnSetLocDates4.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/confirm24.gif")));
		Mnemonics.setLocalizedText(btnSetLocDates4, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnSetLocDates4.text"));
		btnSetLocDates4.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnSetLocDates4.setContentAreaFilled(false);
		btnSetLocDates4.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnSetLocDates4ActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelLocationDates4.add(btnSetLocDates4, gridBagConstraints);

		btnClearLocDates4.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearLocDates4, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearLocDates4.text"));
		btnClearLocDates4.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearLocDates4.setContentAreaFilled(false);
		btnClearLocDates4.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearLocDates4ActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 0);
		panelLocationDates4.add(btnClearLocDates4, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		panelLocationFilter.add(panelLocationDates4, gridBagConstraints);

		// Long text rows are added in the order 3, 4, 1, 2, and since row order follows add order,
		// long text 3 appears above long text 1 on screen.
		lblLocLongtext3.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblLocLongtext3, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblLocLongtext3.text"));

		btnSearchLocLangtext3.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/confirm24.gif")));
		Mnemonics.setLocalizedText(btnSearchLocLangtext3, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnSearchLocLangtext3.text"));
		btnSearchLocLangtext3.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnSearchLocLangtext3.setContentAreaFilled(false);
		btnSearchLocLangtext3.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnSearchLocLangtext3ActionPerformed(evt);
			}
		});

		btnClearLocLangtext3.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearLocLangtext3, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearLocLangtext3.text"));
		btnClearLocLangtext3.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearLocLangtext3.setContentAreaFilled(false);
		btnClearLocLangtext3.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearLocLangtext3ActionPerformed(evt);
			}
		});

		// Long text 3 row: shown while attribute longtext3 is used; search, Enter and focus loss
		// send the text to setLocLongtext3 without testing triggerFilter, and the clear button
		// sends an empty string.
		fldLocLangtext3.setFont(THEMIS.fontTextfield);
		fldLocLangtext3.setText(NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.fldLocLangtext3.text"));
		fldLocLangtext3.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				fldLocLangtext3ActionPerformed(evt);
			}
		});
		fldLocLangtext3.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent evt) {
				fldLocLangtext3FocusLost(evt);
			}
		});

		javax.swing.GroupLayout panelLocLongtext3Layout = new javax.swing.GroupLayout(
				panelLocLongtext3);
		panelLocLongtext3.setLayout(panelLocLongtext3Layout);
		panelLocLongtext3Layout.setHorizontalGroup(panelLocLongtext3Layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				panelLocLongtext3Layout
						.createSequentialGroup()
						.addComponent(fldLocLangtext3, javax.swing.GroupLayout.DEFAULT_SIZE, 464,
								Short.MAX_VALUE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(btnSearchLocLangtext3, javax.swing.GroupLayout.PREFERRED_SIZE,
								30, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnClearLocLangtext3, javax.swing.GroupLayout.PREFERRED_SIZE,
								30, javax.swing.GroupLayout.PREFERRED_SIZE)).addComponent(
				lblLocLongtext3, javax.swing.GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE));
		panelLocLongtext3Layout
				.setVerticalGroup(panelLocLongtext3Layout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelLocLongtext3Layout
										.createSequentialGroup()
										.addComponent(lblLocLongtext3)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												panelLocLongtext3Layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.TRAILING)
														.addComponent(btnClearLocLangtext3,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(btnSearchLocLangtext3,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(fldLocLangtext3,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addGap(0, 0, 0)));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelLocationFilter.add(panelLocLongtext3, gridBagConstraints);

		// Long text 4 row, sending to setLocLongtext4 and shown while attribute longtext4 is used.
		lblLocLongtext4.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblLocLongtext4, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblLocLongtext4.text"));

		btnSearchLocLangtext4.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/confirm24.gif")));
		Mnemonics.setLocalizedText(btnSearchLocLangtext4, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnSearchLocLangtext4.text"));
		btnSearchLocLangtext4.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnSearchLocLangtext4.setContentAreaFilled(false);
		btnSearchLocLangtext4.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnSearchLocLangtext4ActionPerformed(evt);
			}
		});

		btnClearLocLangtext4.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearLocLangtext4, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearLocLangtext4.text"));
		btnClearLocLangtext4.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearLocLangtext4.setContentAreaFilled(false);
		btnClearLocLangtext4.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearLocLangtext4ActionPerformed(evt);
			}
		});

		fldLocLangtext4.setFont(THEMIS.fontTextfield);
		fldLocLangtext4.setText(NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.fldLocLangtext4.text"));
		fldLocLangtext4.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				fldLocLangtext4ActionPerformed(evt);
			}
		});
		fldLocLangtext4.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent evt) {
				fldLocLangtext4FocusLost(evt);
			}
		});

		javax.swing.GroupLayout panelLocLongtext4Layout = new javax.swing.GroupLayout(
				panelLocLongtext4);
		panelLocLongtext4.setLayout(panelLocLongtext4Layout);
		panelLocLongtext4Layout.setHorizontalGroup(panelLocLongtext4Layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				panelLocLongtext4Layout
						.createSequentialGroup()
						.addComponent(fldLocLangtext4, javax.swing.GroupLayout.DEFAULT_SIZE, 464,
								Short.MAX_VALUE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(btnSearchLocLangtext4, javax.swing.GroupLayout.PREFERRED_SIZE,
								30, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnClearLocLangtext4, javax.swing.GroupLayout.PREFERRED_SIZE,
								30, javax.swing.GroupLayout.PREFERRED_SIZE)).addComponent(
				lblLocLongtext4, javax.swing.GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE));
		panelLocLongtext4Layout
				.setVerticalGroup(panelLocLongtext4Layout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelLocLongtext4Layout
										.createSequentialGroup()
										.addComponent(lblLocLongtext4)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												panelLocLongtext4Layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.TRAILING)
														.addComponent(btnClearLocLangtext4,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(btnSearchLocLangtext4,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(fldLocLangtext4,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addGap(0, 0, 0)));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelLocationFilter.add(panelLocLongtext4, gridBagConstraints);

		// Long text 1 row, sending to setLocLongtext1 and shown while attribute longtext1 is used;
		// its widgets are named Langtext while the filter setter is named Longtext.
		lblLocLongtext1.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblLocLongtext1, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblLocLongtext1.text"));

		btnSearchLocLangtext1.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/confirm24.gif")));
		Mnemonics.setLocalizedText(btnSearchLocLangtext1, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnSearchLocLangtext1.text"));
		btnSearchLocLangtext1.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnSearchLocLangtext1.setContentAreaFilled(false);
		btnSearchLocLangtext1.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnSearchLocLangtext1ActionPerformed(evt);
			}
		});

		btnClearLocLangtext1.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearLocLangtext1, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearLocLangtext1.text"));
		btnClearLocLangtext1.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearLocLangtext1.setContentAreaFilled(false);
		btnClearLocLangtext1.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearLocLangtext1ActionPerformed(evt);
			}
		});

		fldLocLangtext1.setFont(THEMIS.fontTextfield);
		fldLocLangtext1.setText(NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.fldLocLangtext1.text"));
		fldLocLangtext1.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				fldLocLangtext1ActionPerformed(evt);
			}
		});
		fldLocLangtext1.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent evt) {
				fldLocLangtext1FocusLost(evt);
			}
		});

		javax.swing.GroupLayout panelLocLongtext1Layout = new javax.swing.GroupLayout(
				panelLocLongtext1);
		panelLocLongtext1.setLayout(panelLocLongtext1Layout);
		panelLocLongtext1Layout.setHorizontalGroup(panelLocLongtext1Layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				panelLocLongtext1Layout
						.createSequentialGroup()
						.addComponent(fldLocLangtext1, javax.swing.GroupLayout.DEFAULT_SIZE, 464,
								Short.MAX_VALUE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(btnSearchLocLangtext1, javax.swing.GroupLayout.PREFERRED_SIZE,
								30, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnClearLocLangtext1, javax.swing.GroupLayout.PREFERRED_SIZE,
								30, javax.swing.GroupLayout.PREFERRED_SIZE)).addComponent(
				lblLocLongtext1, javax.swing.GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE));
		panelLocLongtext1Layout
				.setVerticalGroup(panelLocLongtext1Layout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelLocLongtext1Layout
										.createSequentialGroup()
										.addComponent(lblLocLongtext1)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												panelLocLongtext1Layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.TRAILING)
														.addComponent(btnClearLocLangtext1,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(btnSearchLocLangtext1,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(fldLocLangtext1,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addGap(0, 0, 0)));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelLocationFilter.add(panelLocLongtext1, gridBagConstraints);

		// Long text 2 row, sending to setLocLongtext2 and shown while attribute longtext2 is used.
		lblLocLongtext2.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblLocLongtext2, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblLocLongtext2.text"));

		btnSearchLocLangtext2.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/confirm24.gif")));
		Mnemonics.setLocalizedText(btnSearchLocLangtext2, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnSearchLocLangtext2.text"));
		btnSearchLocLangtext2.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnSearchLocLangtext2.setContentAreaFilled(false);
		btnSearchLocLangtext2.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnSearchLocLangtext2ActionPerformed(evt);
			}
		});

		btnClearLocLangtext2.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearLocLangtext2, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearLocLangtext2.text"));
		btnClearLocLangtext2.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearLocLangtext2.setContentAreaFilled(false);
		btnClearLocLangtext2.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearLocLangtext2ActionPerformed(evt);
			}
		});

		fldLocLangtext2.setFont(THEMIS.fontTextfield);
		fldLocLangtext2.setText(NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.fldLocLangtext2.text"));
		fldLocLangtext2.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				fldLocLangtext2ActionPerformed(evt);
			}
		});
		fldLocLangtext2.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent evt) {
				fldLocLangtext2FocusLost(evt);
			}
		});

		javax.swing.GroupLayout panelLocLongtext2Layout = new javax.swing.GroupLayout(
				panelLocLongtext2);
		panelLocLongtext2.setLayout(panelLocLongtext2Layout);
		panelLocLongtext2Layout.setHorizontalGroup(panelLocLongtext2Layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				panelLocLongtext2Layout
						.createSequentialGroup()
						.addComponent(fldLocLangtext2, javax.swing.GroupLayout.DEFAULT_SIZE, 464,
								Short.MAX_VALUE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(btnSearchLocLangtext2, javax.swing.GroupLayout.PREFERRED_SIZE,
								30, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnClearLocLangtext2, javax.swing.GroupLayout.PREFERRED_SIZE,
								30, javax.swing.GroupLayout.PREFERRED_SIZE)).addComponent(
				lblLocLongtext2, javax.swing.GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE));
		panelLocLongtext2Layout
				.setVerticalGroup(panelLocLongtext2Layout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelLocLongtext2Layout
										.createSequentialGroup()
										.addComponent(lblLocLongtext2)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												panelLocLongtext2Layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.TRAILING)
														.addComponent(btnClearLocLangtext2,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(btnSearchLocLangtext2,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(fldLocLangtext2,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addGap(0, 0, 0)));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelLocationFilter.add(panelLocLongtext2, gridBagConstraints);

		// Barcode row: shown while attribute barcode is used. Search, Enter and focus loss send
		// the text to setLocBarcode without testing triggerFilter, clear sends an empty string,
		// and updateAll fills it from getLocBarcode().
		lblLocBarcode.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblLocBarcode, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblLocBarcode.text"));

		btnSearchLocBarcode.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/confirm24.gif")));
		Mnemonics.setLocalizedText(btnSearchLocBarcode, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnSearchLocBarcode.text"));
		btnSearchLocBarcode.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnSearchLocBarcode.setContentAreaFilled(false);
		btnSearchLocBarcode.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnSearchLocBarcodeActionPerformed(evt);
			}
		});

		btnClearLocBarcode.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearLocBarcode, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearLocBarcode.text"));
		btnClearLocBarcode.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearLocBarcode.setContentAreaFilled(false);
		btnClearLocBarcode.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearLocBarcodeActionPerformed(evt);
			}
		});

		fldLocBarcode.setFont(THEMIS.fontTextfield);
		fldLocBarcode.setText(NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.fldLocBarcode.text"));
		fldLocBarcode.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				fldLocBarcodeActionPerformed(evt);
			}
		});
		fldLocBarcode.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent evt) {
				fldLocBarcodeFocusLost(evt);
			}
		});

		javax.swing.GroupLayout panelLocBarcodeLayout = new javax.swing.GroupLayout(panelLocBarcode);
		panelLocBarcode.setLayout(panelLocBarcodeLayout);
		panelLocBarcodeLayout.setHorizontalGroup(panelLocBarcodeLayout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				panelLocBarcodeLayout
						.createSequentialGroup()
						.addComponent(fldLocBarcode, javax.swing.GroupLayout.DEFAULT_SIZE, 464,
								Short.MAX_VALUE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(btnSearchLocBarcode, javax.swing.GroupLayout.PREFERRED_SIZE,
								30, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnClearLocBarcode, javax.swing.GroupLayout.PREFERRED_SIZE,
								30, javax.swing.GroupLayout.PREFERRED_SIZE)).addComponent(
				lblLocBarcode, javax.swing.GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE));
		panelLocBarcodeLayout
				.setVerticalGroup(panelLocBarcodeLayout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelLocBarcodeLayout
										.createSequentialGroup()
										.addComponent(lblLocBarcode)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												panelLocBarcodeLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.TRAILING)
														.addComponent(btnClearLocBarcode,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(btnSearchLocBarcode,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(fldLocBarcode,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addGap(0, 0, 0)));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelLocationFilter.add(panelLocBarcode, gridBagConstraints);

		lblLocList1.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblLocList1, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblLocList1.text"));

		// Each location list starts with its own empty DefaultComboBoxModel; loadKeytable fills it
		// through removeAllItems and addItem from the list1 keytable, so no model field is needed.
		fldLocList1.setFont(THEMIS.fontList);
		fldLocList1.setModel(new DefaultComboBoxModel<>());
		// Item events on list 1 update filter.getLocList1() while triggerFilter is true; the row
		// is shown while attribute list1 is used.
		fldLocList1.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent evt) {
				fldLocList1ItemStateChanged(evt);
			}
		});

		btnClearLocList1.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearLocList1, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearLocList1.text"));
		btnClearLocList1.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearLocList1.setContentAreaFilled(false);
		btnClearLocList1.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearLocList1ActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout panelLocList1Layout = new javax.swing.GroupLayout(panelLocList1);
		panelLocList1.setLayout(panelLocList1Layout);
		panelLocList1Layout.setHorizontalGroup(panelLocList1Layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addComponent(lblLocList1,
				javax.swing.GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE).addGroup(
				panelLocList1Layout
						.createSequentialGroup()
						.addComponent(fldLocList1, 0, 504,
								Short.MAX_VALUE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnClearLocList1, javax.swing.GroupLayout.PREFERRED_SIZE, 30,
								javax.swing.GroupLayout.PREFERRED_SIZE)));
		panelLocList1Layout.setVerticalGroup(panelLocList1Layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				panelLocList1Layout
						.createSequentialGroup()
						.addComponent(lblLocList1)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(
								panelLocList1Layout
										.createParallelGroup(
												javax.swing.GroupLayout.Alignment.LEADING)
										.addComponent(fldLocList1,
												javax.swing.GroupLayout.PREFERRED_SIZE, 30,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addComponent(btnClearLocList1,
												javax.swing.GroupLayout.PREFERRED_SIZE, 30,
												javax.swing.GroupLayout.PREFERRED_SIZE))));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelLocationFilter.add(panelLocList1, gridBagConstraints);

		// Location list 2 row, filled from the list2 keytable and writing to filter.getLocList2()
		// while triggerFilter is true.
		lblLocList2.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblLocList2, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblLocList2.text"));

		fldLocList2.setFont(THEMIS.fontList);
		fldLocList2.setModel(new DefaultComboBoxModel<>());
		fldLocList2.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent evt) {
				fldLocList2ItemStateChanged(evt);
			}
		});

		btnClearLocList2.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearLocList2, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearLocList2.text"));
		btnClearLocList2.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearLocList2.setContentAreaFilled(false);
		btnClearLocList2.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearLocList2ActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout panelLocList2Layout = new javax.swing.GroupLayout(panelLocList2);
		panelLocList2.setLayout(panelLocList2Layout);
		panelLocList2Layout.setHorizontalGroup(panelLocList2Layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addComponent(lblLocList2,
				javax.swing.GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE).addGroup(
				panelLocList2Layout
						.createSequentialGroup()
						.addComponent(fldLocList2, 0, 504,
								Short.MAX_VALUE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnClearLocList2, javax.swing.GroupLayout.PREFERRED_SIZE, 30,
								javax.swing.GroupLayout.PREFERRED_SIZE)));
		panelLocList2Layout
				.setVerticalGroup(panelLocList2Layout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelLocList2Layout
										.createSequentialGroup()
										.addComponent(lblLocList2)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												panelLocList2Layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.LEADING)
														.addComponent(fldLocList2,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(btnClearLocList2,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE))));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelLocationFilter.add(panelLocList2, gridBagConstraints);

		lblLocList3.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblLocList3, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblLocList3.text"));

		fldLocList3.setFont(THEMIS.fontList);
		fldLocList3.setModel(new DefaultComboBoxModel<>());
		// Location list 3, filled from the list3 keytable; its item handler writes to
		// filter.getLocList3() while triggerFilter is true.
		fldLocList3.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent evt) {
				fldLocList3ItemStateChanged(evt);
			}
		});
		// fldLocList3 alone also gets an action listener, whose handler has an empty body.
		fldLocList3.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				fldLocList3ActionPerformed(evt);
			}
		});

		btnClearLocList3.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearLocList3, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearLocList3.text"));
		btnClearLocList3.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearLocList3.setContentAreaFilled(false);
		btnClearLocList3.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearLocList3ActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout panelLocList3Layout = new javax.swing.GroupLayout(panelLocList3);
		panelLocList3.setLayout(panelLocList3Layout);
		panelLocList3Layout.setHorizontalGroup(panelLocList3Layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addComponent(lblLocList3,
				javax.swing.GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE).addGroup(
				panelLocList3Layout
						.createSequentialGroup()
						.addComponent(fldLocList3, 0, 504,
								Short.MAX_VALUE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnClearLocList3, javax.swing.GroupLayout.PREFERRED_SIZE, 30,
								javax.swing.GroupLayout.PREFERRED_SIZE)));
		panelLocList3Layout
				.setVerticalGroup(panelLocList3Layout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelLocList3Layout
										.createSequentialGroup()
										.addComponent(lblLocList3)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												panelLocList3Layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.LEADING)
														.addComponent(fldLocList3,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(btnClearLocList3,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE))));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelLocationFilter.add(panelLocList3, gridBagConstraints);

		// Location list 4 row, filled from the list4 keytable; its item handler writes to
		// filter.getLocList4() on every SELECTED event without testing triggerFilter.
		lblLocList4.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblLocList4, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblLocList4.text"));

		fldLocList4.setFont(THEMIS.fontList);
		fldLocList4.setModel(new DefaultComboBoxModel<>());
		fldLocList4.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent evt) {
				fldLocList4ItemStateChanged(evt);
			}
		});

		btnClearLocList4.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearLocList4, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearLocList4.text"));
		btnClearLocList4.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearLocList4.setContentAreaFilled(false);
		btnClearLocList4.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearLocList4ActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout panelLocList4Layout = new javax.swing.GroupLayout(panelLocList4);
		panelLocList4.setLayout(panelLocList4Layout);
		panelLocList4Layout.setHorizontalGroup(panelLocList4Layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addComponent(lblLocList4,
				javax.swing.GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE).addGroup(
				panelLocList4Layout
						.createSequentialGroup()
						.addComponent(fldLocList4, 0, 504,
								Short.MAX_VALUE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnClearLocList4, javax.swing.GroupLayout.PREFERRED_SIZE, 30,
								javax.swing.GroupLayout.PREFERRED_SIZE)));
		// Unlike lists 1 to 3, the gap under the list 4 label may stretch up to Short.MAX_VALUE,
		// and the combo and clear button align to the trailing edge.
		panelLocList4Layout
				.setVerticalGroup(panelLocList4Layout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelLocList4Layout
										.createSequentialGroup()
										.addComponent(lblLocList4)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED,
												javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addGroup(
												panelLocList4Layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.LEADING)
														.addComponent(fldLocList4,
																javax.swing.GroupLayout.Alignment.TRAILING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(btnClearLocList4,
																javax.swing.GroupLayout.Alignment.TRAILING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE))));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelLocationFilter.add(panelLocList4, gridBagConstraints);

		// Flag rows: the label fills row 0 and the three radio buttons sit on row 1, anchored
		// north-west. Flag 1 is shown while attribute boolean1 is used and its label comes from
		// the settings.
		panelLocFlag1.setLayout(new GridBagLayout());

		lblLocFlag1.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblLocFlag1, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblLocFlag1.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		panelLocFlag1.add(lblLocFlag1, gridBagConstraints);

		// No radio button is selected in this method; the first selection in each group comes from
		// updateAll or a click.
		buttonGroup1.add(radLocFlagNotSet1);
		Mnemonics.setLocalizedText(radLocFlagNotSet1, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.radLocFlagNotSet1.text"));
		// Each radio listener acts only on SELECTED and writes its fixed value into
		// filter.getLocFlag1(); flags 2 to 4 below repeat this against getLocFlag2() to
		// getLocFlag4().
		radLocFlagNotSet1.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent evt) {
				radLocFlagNotSet1ItemStateChanged(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelLocFlag1.add(radLocFlagNotSet1, gridBagConstraints);

		buttonGroup1.add(radLocFlagYes1);
		Mnemonics.setLocalizedText(radLocFlagYes1, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.radLocFlagYes1.text"));
		radLocFlagYes1.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent evt) {
				radLocFlagYes1ItemStateChanged(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelLocFlag1.add(radLocFlagYes1, gridBagConstraints);

		buttonGroup1.add(radLocFlagNo1);
		Mnemonics.setLocalizedText(radLocFlagNo1, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.radLocFlagNo1.text"));
		radLocFlagNo1.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent evt) {
				radLocFlagNo1ItemStateChanged(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelLocFlag1.add(radLocFlagNo1, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelLocationFilter.add(panelLocFlag1, gridBagConstraints);

		panelLocFlag2.setLayout(new GridBagLayout());

		// Flag 2 row with buttonGroup2, shown while attribute boolean2 is used.
		lblLocFlag2.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblLocFlag2, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblLocFlag2.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		panelLocFlag2.add(lblLocFlag2, gridBagConstraints);

		buttonGroup2.add(radLocFlagNotSet2);
		Mnemonics.setLocalizedText(radLocFlagNotSet2, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.radLocFlagNotSet2.text"));
		radLocFlagNotSet2.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent evt) {
				radLocFlagNotSet2ItemStateChanged(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelLocFlag2.add(radLocFlagNotSet2, gridBagConstraints);

		buttonGroup2.add(radLocFlagYes2);
		Mnemonics.setLocalizedText(radLocFlagYes2, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.radLocFlagYes2.text"));
		radLocFlagYes2.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent evt) {
				radLocFlagYes2ItemStateChanged(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelLocFlag2.add(radLocFlagYes2, gridBagConstraints);

		buttonGroup2.add(radLocFlagNo2);
		Mnemonics.setLocalizedText(radLocFlagNo2, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.radLocFlagNo2.text"));
		radLocFlagNo2.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent evt) {
				radLocFlagNo2ItemStateChanged(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelLocFlag2.add(radLocFlagNo2, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelLocationFilter.add(panelLocFlag2, gridBagConstraints);

		panelLocFlag3.setLayout(new GridBagLayout());

		// Flag 3 row with buttonGroup3, shown while attribute boolean3 is used; its handlers are
		// declared in the order yes, not set, no, but behave like the others.
		lblLocFlag3.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblLocFlag3, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblLocFlag3.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		panelLocFlag3.add(lblLocFlag3, gridBagConstraints);

		buttonGroup3.add(radLocFlagNotSet3);
		Mnemonics.setLocalizedText(radLocFlagNotSet3, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.radLocFlagNotSet3.text"));
		radLocFlagNotSet3.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent evt) {
				radLocFlagNotSet3ItemStateChanged(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelLocFlag3.add(radLocFlagNotSet3, gridBagConstraints);

		buttonGroup3.add(radLocFlagYes3);
		Mnemonics.setLocalizedText(radLocFlagYes3, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.radLocFlagYes3.text"));
		radLocFlagYes3.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent evt) {
				radLocFlagYes3ItemStateChanged(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelLocFlag3.add(radLocFlagYes3, gridBagConstraints);

		buttonGroup3.add(radLocFlagNo3);
		Mnemonics.setLocalizedText(radLocFlagNo3, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.radLocFlagNo3.text"));
		radLocFlagNo3.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent evt) {
				radLocFlagNo3ItemStateChanged(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelLocFlag3.add(radLocFlagNo3, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelLocationFilter.add(panelLocFlag3, gridBagConstraints);

		panelLocFlag4.setLayout(new GridBagLayout());

		// Flag 4 row with buttonGroup4, shown while attribute boolean4 is used.
		lblLocFlag4.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblLocFlag4, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblLocFlag4.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		panelLocFlag4.add(lblLocFlag4, gridBagConstraints);

		buttonGroup4.add(radLocFlagNotSet4);
		Mnemonics.setLocalizedText(radLocFlagNotSet4, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.radLocFlagNotSet4.text"));
		radLocFlagNotSet4.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent evt) {
				radLocFlagNotSet4ItemStateChanged(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelLocFlag4.add(radLocFlagNotSet4, gridBagConstraints);

		buttonGroup4.add(radLocFlagYes4);
		Mnemonics.setLocalizedText(radLocFlagYes4, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.radLocFlagYes4.text"));
		radLocFlagYes4.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent evt) {
				radLocFlagYes4ItemStateChanged(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelLocFlag4.add(radLocFlagYes4, gridBagConstraints);

		buttonGroup4.add(radLocFlagNo4);
		Mnemonics.setLocalizedText(radLocFlagNo4, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.radLocFlagNo4.text"));
		radLocFlagNo4.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent evt) {
				radLocFlagNo4ItemStateChanged(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelLocFlag4.add(radLocFlagNo4, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelLocationFilter.add(panelLocFlag4, gridBagConstraints);

		// Raw combo with an empty model at first; loadDropDownList later installs a model of
		// bundle strings, and its item handler has an empty body.
		fldLocVisibility.setFont(THEMIS.fontList);
		fldLocVisibility.setModel(new DefaultComboBoxModel<>());
		fldLocVisibility.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent evt) {
				fldLocVisibilityItemStateChanged(evt);
			}
		});

		lblLocVisibility.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblLocVisibility, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblLocVisibility.text"));

		javax.swing.GroupLayout panelLocVisibilityLayout = new javax.swing.GroupLayout(
				panelLocVisibility);
		panelLocVisibility.setLayout(panelLocVisibilityLayout);
		panelLocVisibilityLayout
				.setHorizontalGroup(panelLocVisibilityLayout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelLocVisibilityLayout
										.createSequentialGroup()
										.addGap(0, 0, 0)
										.addGroup(
												panelLocVisibilityLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.LEADING)
														.addComponent(fldLocVisibility,
																0,
																-1, Short.MAX_VALUE)
														.addGroup(
																panelLocVisibilityLayout
																		.createSequentialGroup()
																		.addComponent(
																				lblLocVisibility,
																				javax.swing.GroupLayout.DEFAULT_SIZE,
																				530,
																				Short.MAX_VALUE)
																		.addContainerGap()))));
		panelLocVisibilityLayout.setVerticalGroup(panelLocVisibilityLayout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				panelLocVisibilityLayout
						.createSequentialGroup()
						.addGap(0, 0, 0)
						.addComponent(lblLocVisibility)
						.addGap(4, 4, 4)
						.addComponent(fldLocVisibility, javax.swing.GroupLayout.PREFERRED_SIZE, 30,
								javax.swing.GroupLayout.PREFERRED_SIZE).addGap(0, 0, 0)));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelLocationFilter.add(panelLocVisibility, gridBagConstraints);

		// jLabel1 takes both weights inside panelLocationFilter, absorbing spare space below the
		// rows instead of spreading it between them.
		Mnemonics.setLocalizedText(jLabel1, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.jLabel1.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		panelLocationFilter.add(jLabel1, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		mainPanel.add(panelLocationFilter, gridBagConstraints);

		// Observation header, toggling the observation section through showPanel(3); its preferred
		// width is 100 where the other two headers use 93.
		btnObsFilter.setFont(THEMIS.fontSubheading);
		btnObsFilter.setIcon(iconUp);
		Mnemonics.setLocalizedText(btnObsFilter, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnObsFilter.text"));
		btnObsFilter.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnObsFilter.setHorizontalAlignment(SwingConstants.LEFT);
		btnObsFilter.setIconTextGap(8);
		btnObsFilter.setMinimumSize(new Dimension(100, 30));
		btnObsFilter.setPreferredSize(new Dimension(100, 30));
		btnObsFilter.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnObsFilterActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		mainPanel.add(btnObsFilter, gridBagConstraints);

		// Preferred height of 852 for the observation section; its rows are placed by the single
		// GroupLayout built at the end of this method.
		panelObservationFilter.setPreferredSize(new Dimension(90, 852));

		// Risk row: shown while attribute assessment is used. Search, Enter and focus loss send
		// the text to setObsRisk without testing triggerFilter; the clear button sends an empty
		// string.
		lblObsRisk.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblObsRisk, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblObsRisk.text"));

		btnSearchObsRisk.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/confirm24.gif")));
		Mnemonics.setLocalizedText(btnSearchObsRisk, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnSearchObsRisk.text"));
		btnSearchObsRisk.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnSearchObsRisk.setContentAreaFilled(false);
		btnSearchObsRisk.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnSearchObsRiskActionPerformed(evt);
			}
		});

		btnClearObsRisk.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearObsRisk, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearObsRisk.text"));
		btnClearObsRisk.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearObsRisk.setContentAreaFilled(false);
		btnClearObsRisk.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearObsRiskActionPerformed(evt);
			}
		});

		fldObsRisk.setFont(THEMIS.fontTextfield);
		fldObsRisk.setText(NbBundle.getMessage(FilterPanel.class, "FilterPanel.fldObsRisk.text"));
		fldObsRisk.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent evt) {
				fldObsRiskFocusLost(evt);
			}
		});
		fldObsRisk.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				fldObsRiskActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout panelObsRiskLayout = new javax.swing.GroupLayout(panelObsRisk);
		panelObsRisk.setLayout(panelObsRiskLayout);
		panelObsRiskLayout.setHorizontalGroup(panelObsRiskLayout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				panelObsRiskLayout
						.createSequentialGroup()
						.addComponent(fldObsRisk)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(btnSearchObsRisk, javax.swing.GroupLayout.PREFERRED_SIZE, 30,
								javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnClearObsRisk, javax.swing.GroupLayout.PREFERRED_SIZE, 30,
								javax.swing.GroupLayout.PREFERRED_SIZE)).addComponent(lblObsRisk,
				javax.swing.GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE));
		panelObsRiskLayout
				.setVerticalGroup(panelObsRiskLayout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelObsRiskLayout
										.createSequentialGroup()
										.addComponent(lblObsRisk)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												panelObsRiskLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.TRAILING)
														.addComponent(btnClearObsRisk,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(btnSearchObsRisk,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(fldObsRisk,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addGap(0, 0, 0)));

		// No model is set here; the constructor's loadDropDownLists installs one with "-" at index
		// 0. Item events send the selected index to filter.setStatus while triggerFilter is true.
		fldStatus.setFont(THEMIS.fontList);
		fldStatus.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent evt) {
				fldStatusItemStateChanged(evt);
			}
		});

		lblStatus.setFont(THEMIS.fontList);
		Mnemonics.setLocalizedText(lblStatus, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblStatus.text"));

		// jPanel1 is a 30 by 30 spacer beside the status combo, standing in for the clear button
		// the other list rows have, so the status combo ends at the same place.
		jPanel1.setPreferredSize(new Dimension(30, 30));

		javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGap(0, 30, Short.MAX_VALUE));
		jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGap(0, 30, Short.MAX_VALUE));

		javax.swing.GroupLayout panelStatusLayout = new javax.swing.GroupLayout(panelStatus);
		panelStatus.setLayout(panelStatusLayout);
		panelStatusLayout
				.setHorizontalGroup(panelStatusLayout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelStatusLayout
										.createSequentialGroup()
										.addGap(0, 0, 0)
										.addGroup(
												panelStatusLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.LEADING)
														.addComponent(lblStatus,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																-1, Short.MAX_VALUE)
														.addGroup(
																panelStatusLayout
																		.createSequentialGroup()
																		.addComponent(
																				fldStatus,
																				0,
																				javax.swing.GroupLayout.DEFAULT_SIZE,
																				Short.MAX_VALUE)
																		.addPreferredGap(
																				javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				jPanel1,
																				javax.swing.GroupLayout.PREFERRED_SIZE,
																				-1,
																				javax.swing.GroupLayout.PREFERRED_SIZE)))));
		panelStatusLayout.setVerticalGroup(panelStatusLayout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				panelStatusLayout
						.createSequentialGroup()
						.addComponent(lblStatus)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(
								panelStatusLayout
										.createParallelGroup(
												javax.swing.GroupLayout.Alignment.LEADING)
										.addComponent(fldStatus,
												javax.swing.GroupLayout.PREFERRED_SIZE, 30,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addComponent(jPanel1,
												javax.swing.GroupLayout.PREFERRED_SIZE, -1,
												javax.swing.GroupLayout.PREFERRED_SIZE)).addGap(0, 0,
								0)));

		// Due date row, shown while attribute duedate is used; the clear button empties the picker
		// and sends null to setDuedate.
		btnClearDuedate.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearDuedate, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearDuedate.text"));
		btnClearDuedate.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearDuedate.setContentAreaFilled(false);
		btnClearDuedate.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearDuedateActionPerformed(evt);
			}
		});

		lblDueDate.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblDueDate, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblDueDate.text"));

		fldDuedate.setFont(THEMIS.fontTextfield);
		// The picker's action event sends its date, or null when empty, to setDuedate while
		// triggerFilter is true; updateAll fills it from getDuedate().
		fldDuedate.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				fldDuedateActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout panelDueDateLayout = new javax.swing.GroupLayout(panelDueDate);
		panelDueDate.setLayout(panelDueDateLayout);
		panelDueDateLayout
				.setHorizontalGroup(panelDueDateLayout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelDueDateLayout
										.createSequentialGroup()
										.addGap(0, 0, 0)
										.addGroup(
												panelDueDateLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.LEADING)
														.addGroup(
																panelDueDateLayout
																		.createSequentialGroup()
																		.addComponent(
																				fldDuedate,
																				javax.swing.GroupLayout.DEFAULT_SIZE,
																				-1,
																				Short.MAX_VALUE)
																		.addPreferredGap(
																				javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				btnClearDuedate,
																				javax.swing.GroupLayout.PREFERRED_SIZE,
																				30,
																				javax.swing.GroupLayout.PREFERRED_SIZE)
																		.addGap(2, 2, 2))
														.addComponent(lblDueDate,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																-1, Short.MAX_VALUE))
										.addGap(0, 0, 0)));
		panelDueDateLayout.setVerticalGroup(panelDueDateLayout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				panelDueDateLayout
						.createSequentialGroup()
						.addGap(0, 0, 0)
						.addComponent(lblDueDate)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(
								panelDueDateLayout
										.createParallelGroup(
												javax.swing.GroupLayout.Alignment.LEADING)
										.addComponent(fldDuedate,
												javax.swing.GroupLayout.PREFERRED_SIZE, 30,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addComponent(btnClearDuedate,
												javax.swing.GroupLayout.PREFERRED_SIZE, 30,
												javax.swing.GroupLayout.PREFERRED_SIZE)).addGap(0, 0,
								0)));

		// Bound to modelContact; item events update filter.getCompanyId() while triggerFilter is
		// true, and the row is shown while attribute responsible is used.
		fldContact.setFont(THEMIS.fontList);
		fldContact.setModel(modelContact);
		fldContact.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent evt) {
				fldContactItemStateChanged(evt);
			}
		});

		lblContact.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblContact, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblContact.text"));

		btnClearObsContacts.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearObsContacts, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearObsContacts.text"));
		btnClearObsContacts.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearObsContacts.setContentAreaFilled(false);
		btnClearObsContacts.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearObsContactsActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout panelContactLayout = new javax.swing.GroupLayout(panelContact);
		panelContact.setLayout(panelContactLayout);
		panelContactLayout
				.setHorizontalGroup(panelContactLayout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelContactLayout
										.createSequentialGroup()
										.addGap(0, 0, 0)
										.addGroup(
												panelContactLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.LEADING)
														.addComponent(lblContact,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																-1, Short.MAX_VALUE)
														.addGroup(
																panelContactLayout
																		.createSequentialGroup()
																		.addComponent(
																				fldContact,
																				0,
																				javax.swing.GroupLayout.DEFAULT_SIZE,
																				Short.MAX_VALUE)
																		.addPreferredGap(
																				javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				btnClearObsContacts,
																				javax.swing.GroupLayout.PREFERRED_SIZE,
																				30,
																				javax.swing.GroupLayout.PREFERRED_SIZE)))));
		panelContactLayout
				.setVerticalGroup(panelContactLayout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelContactLayout
										.createSequentialGroup()
										.addGap(0, 0, 0)
										.addComponent(lblContact)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												panelContactLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.LEADING)
														.addComponent(fldContact,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(btnClearObsContacts,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE))));

		lblObsList2.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblObsList2, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblObsList2.text"));

		fldObsList2.setFont(THEMIS.fontList);
		// Category row: fldObsList2 uses modelObsType, filled from the observationtype keytable,
		// writes to filter.getObsType() and is shown while attribute list2 is used.
		fldObsList2.setModel(modelObsType);
		fldObsList2.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent evt) {
				fldObsList2ItemStateChanged(evt);
			}
		});

		btnClearObsType.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearObsType, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearObsType.text"));
		btnClearObsType.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearObsType.setContentAreaFilled(false);
		btnClearObsType.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearObsTypeActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout panelCategoryLayout = new javax.swing.GroupLayout(panelCategory);
		panelCategory.setLayout(panelCategoryLayout);
		panelCategoryLayout.setHorizontalGroup(panelCategoryLayout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						panelCategoryLayout
								.createSequentialGroup()
								.addGap(0, 0, 0)
								.addGroup(
										panelCategoryLayout
												.createParallelGroup(
														javax.swing.GroupLayout.Alignment.LEADING)
												.addComponent(lblObsList2,
														javax.swing.GroupLayout.DEFAULT_SIZE, -1,
														Short.MAX_VALUE)
												.addGroup(
														panelCategoryLayout
																.createSequentialGroup()
																.addComponent(
																		fldObsList2,
																		0,
																		javax.swing.GroupLayout.DEFAULT_SIZE,
																		Short.MAX_VALUE)
																.addPreferredGap(
																		javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																.addComponent(
																		btnClearObsType,
																		javax.swing.GroupLayout.PREFERRED_SIZE,
																		30,
																		javax.swing.GroupLayout.PREFERRED_SIZE)))));
		panelCategoryLayout.setVerticalGroup(panelCategoryLayout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				panelCategoryLayout
						.createSequentialGroup()
						.addGap(0, 0, 0)
						.addComponent(lblObsList2)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(
								panelCategoryLayout
										.createParallelGroup(
												javax.swing.GroupLayout.Alignment.LEADING)
										.addComponent(fldObsList2,
												javax.swing.GroupLayout.PREFERRED_SIZE, 30,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addComponent(btnClearObsType,
												javax.swing.GroupLayout.PREFERRED_SIZE, 30,
												javax.swing.GroupLayout.PREFERRED_SIZE))));

		lblObsList3.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblObsList3, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblObsList3.text"));

		fldObsList3.setFont(THEMIS.fontList);
		// Priority row: fldObsList3 uses modelPriority, filled from the priority keytable, writes
		// to filter.getPriority() and is shown while attribute list3 is used.
		fldObsList3.setModel(modelPriority);
		fldObsList3.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent evt) {
				fldObsList3ItemStateChanged(evt);
			}
		});

		btnClearObsPriority.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearObsPriority, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearObsPriority.text"));
		btnClearObsPriority.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearObsPriority.setContentAreaFilled(false);
		btnClearObsPriority.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearObsPriorityActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout panelPriorityLayout = new javax.swing.GroupLayout(panelPriority);
		panelPriority.setLayout(panelPriorityLayout);
		panelPriorityLayout.setHorizontalGroup(panelPriorityLayout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				panelPriorityLayout
						.createSequentialGroup()
						.addGap(0, 0, 0)
						.addGroup(
								panelPriorityLayout
										.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
										.addComponent(lblObsList3,
												javax.swing.GroupLayout.DEFAULT_SIZE, -1,
												Short.MAX_VALUE)
										.addGroup(
												panelPriorityLayout
														.createSequentialGroup()
														.addComponent(
																fldObsList3,
																0,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE)
														.addPreferredGap(
																javax.swing.LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(
																btnClearObsPriority,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)))));
		panelPriorityLayout.setVerticalGroup(panelPriorityLayout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				panelPriorityLayout
						.createSequentialGroup()
						.addGap(0, 0, 0)
						.addComponent(lblObsList3)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(
								panelPriorityLayout
										.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
										.addComponent(fldObsList3,
												javax.swing.GroupLayout.PREFERRED_SIZE, 30,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addComponent(btnClearObsPriority,
												javax.swing.GroupLayout.PREFERRED_SIZE, 30,
												javax.swing.GroupLayout.PREFERRED_SIZE))));

		lblObsList1.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblObsList1, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblObsList1.text"));

		fldObsList1.setFont(THEMIS.fontList);
		// Topic row: fldObsList1 uses modelTopic, filled from the topic keytable, writes to
		// filter.getTopic() and is shown while attribute list1 is used.
		fldObsList1.setModel(modelTopic);
		fldObsList1.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent evt) {
				fldObsList1ItemStateChanged(evt);
			}
		});

		btnClearObsTopic.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearObsTopic, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearObsTopic.text"));
		btnClearObsTopic.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearObsTopic.setContentAreaFilled(false);
		btnClearObsTopic.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearObsTopicActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout panelTopicLayout = new javax.swing.GroupLayout(panelTopic);
		panelTopic.setLayout(panelTopicLayout);
		panelTopicLayout.setHorizontalGroup(panelTopicLayout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				panelTopicLayout
						.createSequentialGroup()
						.addGap(0, 0, 0)
						.addGroup(
								panelTopicLayout
										.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
										.addComponent(lblObsList1,
												javax.swing.GroupLayout.DEFAULT_SIZE, -1,
												Short.MAX_VALUE)
										.addGroup(
												panelTopicLayout
														.createSequentialGroup()
														.addComponent(
																fldObsList1,
																0,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE)
														.addPreferredGap(
																javax.swing.LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(
																btnClearObsTopic,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)))));
		panelTopicLayout.setVerticalGroup(panelTopicLayout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				panelTopicLayout
						.createSequentialGroup()
						.addGap(0, 0, 0)
						.addComponent(lblObsList1)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(
								panelTopicLayout
										.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
										.addComponent(fldObsList1,
												javax.swing.GroupLayout.PREFERRED_SIZE, 30,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addComponent(btnClearObsTopic,
												javax.swing.GroupLayout.PREFERRED_SIZE, 30,
												javax.swing.GroupLayout.PREFERRED_SIZE))));

		// Observation free text row, with no settings key, so it is never hidden by
		// handleAttributeVisibility; updateAll fills it from getObsTextFilter().
		lblObsFreeText.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblObsFreeText, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblObsFreeText.text"));

		btnSearchObsFreetext.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/confirm24.gif")));
		Mnemonics.setLocalizedText(btnSearchObsFreetext, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnSearchObsFreetext.text"));
		btnSearchObsFreetext.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnSearchObsFreetext.setContentAreaFilled(false);
		btnSearchObsFreetext.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnSearchObsFreetextActionPerformed(evt);
			}
		});

		btnClearObsFreetext.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearObsFreetext, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearObsFreetext.text"));
		btnClearObsFreetext.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearObsFreetext.setContentAreaFilled(false);
		btnClearObsFreetext.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearObsFreetextActionPerformed(evt);
			}
		});

		// The free text is sent to setObsFreeText on Enter, its search button and focus loss, none
		// of which test triggerFilter.
		fldObsTextFilter.setFont(THEMIS.fontTextfield);
		fldObsTextFilter.setText(NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.fldObsTextFilter.text"));
		fldObsTextFilter.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				fldObsTextFilterActionPerformed(evt);
			}
		});
		fldObsTextFilter.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent evt) {
				fldObsTextFilterFocusLost(evt);
			}
		});

		javax.swing.GroupLayout panelObsFreeTextLayout = new javax.swing.GroupLayout(panelObsFreeText);
		panelObsFreeText.setLayout(panelObsFreeTextLayout);
		panelObsFreeTextLayout.setHorizontalGroup(panelObsFreeTextLayout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				panelObsFreeTextLayout
						.createSequentialGroup()
						.addComponent(fldObsTextFilter)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(btnSearchObsFreetext, javax.swing.GroupLayout.PREFERRED_SIZE,
								30, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnClearObsFreetext, javax.swing.GroupLayout.PREFERRED_SIZE,
								30, javax.swing.GroupLayout.PREFERRED_SIZE)).addComponent(
				lblObsFreeText, javax.swing.GroupLayout.DEFAULT_SIZE, 546, Short.MAX_VALUE));
		panelObsFreeTextLayout.setVerticalGroup(panelObsFreeTextLayout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				panelObsFreeTextLayout
						.createSequentialGroup()
						.addComponent(lblObsFreeText)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(
								panelObsFreeTextLayout
										.createParallelGroup(
												javax.swing.GroupLayout.Alignment.TRAILING)
										.addComponent(btnClearObsFreetext,
												javax.swing.GroupLayout.PREFERRED_SIZE, 30,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addComponent(btnSearchObsFreetext,
												javax.swing.GroupLayout.Alignment.LEADING,
												javax.swing.GroupLayout.PREFERRED_SIZE, 30,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addComponent(fldObsTextFilter,
												javax.swing.GroupLayout.Alignment.LEADING,
												javax.swing.GroupLayout.PREFERRED_SIZE, 30,
												javax.swing.GroupLayout.PREFERRED_SIZE)).addGap(0, 0,
								0)));

		// Code row: shown while observation attribute text1 is used and labelled with that
		// attribute's label. Search, Enter and focus loss send the text to setObsCode; updateAll
		// fills it from getObsCode().
		lblObsCode1.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblObsCode1, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblObsCode1.text"));

		btnSearchObsCode.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/confirm24.gif")));
		Mnemonics.setLocalizedText(btnSearchObsCode, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnSearchObsCode.text"));
		btnSearchObsCode.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnSearchObsCode.setContentAreaFilled(false);
		btnSearchObsCode.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnSearchObsCodeActionPerformed(evt);
			}
		});

		btnClearObsCode.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearObsCode, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearObsCode.text"));
		btnClearObsCode.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearObsCode.setContentAreaFilled(false);
		btnClearObsCode.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearObsCodeActionPerformed(evt);
			}
		});

		fldObsCode.setFont(THEMIS.fontTextfield);
		fldObsCode.setText(NbBundle.getMessage(FilterPanel.class, "FilterPanel.fldObsCode.text"));
		fldObsCode.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent evt) {
				fldObsCodeFocusLost(evt);
			}
		});
		fldObsCode.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				fldObsCodeActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout panelObsCodeLayout = new javax.swing.GroupLayout(panelObsCode);
		panelObsCode.setLayout(panelObsCodeLayout);
		panelObsCodeLayout.setHorizontalGroup(panelObsCodeLayout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				panelObsCodeLayout
						.createSequentialGroup()
						.addComponent(fldObsCode)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(btnSearchObsCode, javax.swing.GroupLayout.PREFERRED_SIZE, 30,
								javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnClearObsCode, javax.swing.GroupLayout.PREFERRED_SIZE, 30,
								javax.swing.GroupLayout.PREFERRED_SIZE)).addComponent(lblObsCode1,
				javax.swing.GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE));
		panelObsCodeLayout
				.setVerticalGroup(panelObsCodeLayout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelObsCodeLayout
										.createSequentialGroup()
										.addComponent(lblObsCode1)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												panelObsCodeLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.TRAILING)
														.addComponent(btnClearObsCode,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(btnSearchObsCode,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(fldObsCode,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addGap(0, 0, 0)));

		fldObsRealType.setFont(THEMIS.fontList);
		// Bound to modelType; its handler writes real type ids to filter.getObsRealType() without
		// testing triggerFilter, and the row has no settings key.
		fldObsRealType.setModel(modelType);
		fldObsRealType.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent evt) {
				fldObsRealTypeItemStateChanged(evt);
			}
		});

		lblRealObsType.setFont(THEMIS.fontList);
		Mnemonics.setLocalizedText(lblRealObsType, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblRealObsType.text"));

		// Free text 1 row, driven by observation attribute text2 for visibility and label; text
		// goes to setObsFreetext1 and comes back from getObsFreetext1().
		lblObsFreetext1.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblObsFreetext1, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblObsFreetext1.text"));

		btnSearchObsFreetext1.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/confirm24.gif")));
		Mnemonics.setLocalizedText(btnSearchObsFreetext1, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnSearchObsFreetext1.text"));
		btnSearchObsFreetext1.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnSearchObsFreetext1.setContentAreaFilled(false);
		btnSearchObsFreetext1.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnSearchObsFreetext1ActionPerformed(evt);
			}
		});

		btnClearObsFreetext1.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearObsFreetext1, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearObsFreetext1.text"));
		btnClearObsFreetext1.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearObsFreetext1.setContentAreaFilled(false);
		btnClearObsFreetext1.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearObsFreetext1ActionPerformed(evt);
			}
		});

		fldObsFreetext1.setFont(THEMIS.fontTextfield);
		fldObsFreetext1.setText(NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.fldObsFreetext1.text"));
		fldObsFreetext1.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent evt) {
				fldObsFreetext1FocusLost(evt);
			}
		});
		fldObsFreetext1.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				fldObsFreetext1ActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout panelObsFreetext1Layout = new javax.swing.GroupLayout(panelObsFreetext1);
		panelObsFreetext1.setLayout(panelObsFreetext1Layout);
		panelObsFreetext1Layout.setHorizontalGroup(panelObsFreetext1Layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				panelObsFreetext1Layout
						.createSequentialGroup()
						.addComponent(fldObsFreetext1)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(btnSearchObsFreetext1, javax.swing.GroupLayout.PREFERRED_SIZE,
								30, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnClearObsFreetext1, javax.swing.GroupLayout.PREFERRED_SIZE,
								30, javax.swing.GroupLayout.PREFERRED_SIZE)).addComponent(
				lblObsFreetext1, javax.swing.GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE));
		panelObsFreetext1Layout
				.setVerticalGroup(panelObsFreetext1Layout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelObsFreetext1Layout
										.createSequentialGroup()
										.addComponent(lblObsFreetext1)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												panelObsFreetext1Layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.TRAILING)
														.addComponent(btnClearObsFreetext1,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(btnSearchObsFreetext1,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(fldObsFreetext1,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addGap(0, 0, 0)));

		// Free text 2 row, driven by attribute text3; text goes to setObsFreetext2 and comes back
		// from getObsFreetext2().
		lblObsFreetext2.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblObsFreetext2, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblObsFreetext2.text"));

		btnSearchObsFreetext2.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/confirm24.gif")));
		Mnemonics.setLocalizedText(btnSearchObsFreetext2, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnSearchObsFreetext2.text"));
		btnSearchObsFreetext2.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnSearchObsFreetext2.setContentAreaFilled(false);
		btnSearchObsFreetext2.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnSearchObsFreetext2ActionPerformed(evt);
			}
		});

		btnClearObsFreetext2.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearObsFreetext2, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearObsFreetext2.text"));
		btnClearObsFreetext2.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearObsFreetext2.setContentAreaFilled(false);
		btnClearObsFreetext2.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearObsFreetext2ActionPerformed(evt);
			}
		});

		fldObsFreetext2.setFont(THEMIS.fontTextfield);
		fldObsFreetext2.setText(NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.fldObsFreetext2.text"));
		fldObsFreetext2.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent evt) {
				fldObsFreetext2FocusLost(evt);
			}
		});
		fldObsFreetext2.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				fldObsFreetext2ActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout panelObsFreetext2Layout = new javax.swing.GroupLayout(panelObsFreetext2);
		panelObsFreetext2.setLayout(panelObsFreetext2Layout);
		panelObsFreetext2Layout.setHorizontalGroup(panelObsFreetext2Layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				panelObsFreetext2Layout
						.createSequentialGroup()
						.addComponent(fldObsFreetext2)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(btnSearchObsFreetext2, javax.swing.GroupLayout.PREFERRED_SIZE,
								30, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnClearObsFreetext2, javax.swing.GroupLayout.PREFERRED_SIZE,
								30, javax.swing.GroupLayout.PREFERRED_SIZE)).addComponent(
				lblObsFreetext2, javax.swing.GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE));
		panelObsFreetext2Layout
				.setVerticalGroup(panelObsFreetext2Layout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelObsFreetext2Layout
										.createSequentialGroup()
										.addComponent(lblObsFreetext2)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												panelObsFreetext2Layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.TRAILING)
														.addComponent(btnClearObsFreetext2,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(btnSearchObsFreetext2,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(fldObsFreetext2,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addGap(0, 0, 0)));

		// Free text 3 row, driven by attribute text4; text goes to setObsFreetext3 and comes back
		// from getObsFreetext3().
		lblObsFreetext3.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblObsFreetext3, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblObsFreetext3.text"));

		btnSearchObsFreetext3.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/confirm24.gif")));
		Mnemonics.setLocalizedText(btnSearchObsFreetext3, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnSearchObsFreetext3.text"));
		btnSearchObsFreetext3.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnSearchObsFreetext3.setContentAreaFilled(false);
		btnSearchObsFreetext3.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnSearchObsFreetext3ActionPerformed(evt);
			}
		});

		btnClearObsFreetext3.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearObsFreetext3, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearObsFreetext3.text"));
		btnClearObsFreetext3.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearObsFreetext3.setContentAreaFilled(false);
		btnClearObsFreetext3.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearObsFreetext3ActionPerformed(evt);
			}
		});

		fldObsFreetext3.setFont(THEMIS.fontTextfield);
		fldObsFreetext3.setText(NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.fldObsFreetext3.text"));
		fldObsFreetext3.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent evt) {
				fldObsFreetext3FocusLost(evt);
			}
		});
		fldObsFreetext3.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				fldObsFreetext3ActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout panelObsFreetext3Layout = new javax.swing.GroupLayout(panelObsFreetext3);
		panelObsFreetext3.setLayout(panelObsFreetext3Layout);
		panelObsFreetext3Layout.setHorizontalGroup(panelObsFreetext3Layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				panelObsFreetext3Layout
						.createSequentialGroup()
						.addComponent(fldObsFreetext3)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(btnSearchObsFreetext3, javax.swing.GroupLayout.PREFERRED_SIZE,
								30, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnClearObsFreetext3, javax.swing.GroupLayout.PREFERRED_SIZE,
								30, javax.swing.GroupLayout.PREFERRED_SIZE)).addComponent(
				lblObsFreetext3, javax.swing.GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE));
		panelObsFreetext3Layout
				.setVerticalGroup(panelObsFreetext3Layout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelObsFreetext3Layout
										.createSequentialGroup()
										.addComponent(lblObsFreetext3)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												panelObsFreetext3Layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.TRAILING)
														.addComponent(btnClearObsFreetext3,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(btnSearchObsFreetext3,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(fldObsFreetext3,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addGap(0, 0, 0)));

		// Amount row, driven by attribute quantity; the raw text goes to setObsAmount and comes
		// back from getObsAmount(), with no number parsing in this panel.
		lblObsAmount.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblObsAmount, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblObsAmount.text"));

		btnSearchObsAmount.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/confirm24.gif")));
		Mnemonics.setLocalizedText(btnSearchObsAmount, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnSearchObsAmount.text"));
		btnSearchObsAmount.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnSearchObsAmount.setContentAreaFilled(false);
		btnSearchObsAmount.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnSearchObsAmountActionPerformed(evt);
			}
		});

		btnClearObsAmount.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearObsAmount, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearObsAmount.text"));
		btnClearObsAmount.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearObsAmount.setContentAreaFilled(false);
		btnClearObsAmount.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearObsAmountActionPerformed(evt);
			}
		});

		fldObsAmount.setFont(THEMIS.fontTextfield);
		fldObsAmount.setText(NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.fldObsAmount.text"));
		fldObsAmount.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent evt) {
				fldObsAmountFocusLost(evt);
			}
		});
		fldObsAmount.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				fldObsAmountActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout panelObsAmountLayout = new javax.swing.GroupLayout(panelObsAmount);
		panelObsAmount.setLayout(panelObsAmountLayout);
		panelObsAmountLayout.setHorizontalGroup(panelObsAmountLayout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				panelObsAmountLayout
						.createSequentialGroup()
						.addComponent(fldObsAmount)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(btnSearchObsAmount, javax.swing.GroupLayout.PREFERRED_SIZE,
								30, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnClearObsAmount, javax.swing.GroupLayout.PREFERRED_SIZE, 30,
								javax.swing.GroupLayout.PREFERRED_SIZE)).addComponent(
				lblObsAmount, javax.swing.GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE));
		panelObsAmountLayout
				.setVerticalGroup(panelObsAmountLayout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelObsAmountLayout
										.createSequentialGroup()
										.addComponent(lblObsAmount)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												panelObsAmountLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.TRAILING)
														.addComponent(btnClearObsAmount,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(btnSearchObsAmount,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(fldObsAmount,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addGap(0, 0, 0)));

		// Clear button for the real type list, placed beside fldObsRealType by the section's
		// GroupLayout rather than in a sub-panel of its own, so no settings key hides it.
		btnClearObsRealType.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearObsRealType, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearObsRealType.text"));
		btnClearObsRealType.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearObsRealType.setContentAreaFilled(false);
		btnClearObsRealType.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearObsRealTypeActionPerformed(evt);
			}
		});

		// Long text 1 row, driven by observation attribute longtext1; text goes to setObsLangtext1
		// from search, Enter and focus loss.
		lblObsLangtext1.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblObsLangtext1, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblObsLangtext1.text"));

		btnSearchObsLangtext1.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/confirm24.gif")));
		Mnemonics.setLocalizedText(btnSearchObsLangtext1, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnSearchObsLangtext1.text"));
		btnSearchObsLangtext1.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnSearchObsLangtext1.setContentAreaFilled(false);
		btnSearchObsLangtext1.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnSearchObsLangtext1ActionPerformed(evt);
			}
		});

		btnClearObsLangtext1.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearObsLangtext1, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearObsLangtext1.text"));
		btnClearObsLangtext1.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearObsLangtext1.setContentAreaFilled(false);
		btnClearObsLangtext1.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearObsLangtext1ActionPerformed(evt);
			}
		});

		fldObsLangtext1.setFont(THEMIS.fontTextfield);
		fldObsLangtext1.setText(NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.fldObsLangtext1.text"));
		fldObsLangtext1.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				fldObsLangtext1ActionPerformed(evt);
			}
		});
		fldObsLangtext1.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent evt) {
				fldObsLangtext1FocusLost(evt);
			}
		});

		javax.swing.GroupLayout panelObsLangtext1Layout = new javax.swing.GroupLayout(panelObsLangtext1);
		panelObsLangtext1.setLayout(panelObsLangtext1Layout);
		panelObsLangtext1Layout.setHorizontalGroup(panelObsLangtext1Layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				panelObsLangtext1Layout
						.createSequentialGroup()
						.addComponent(fldObsLangtext1)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(btnSearchObsLangtext1, javax.swing.GroupLayout.PREFERRED_SIZE,
								30, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnClearObsLangtext1, javax.swing.GroupLayout.PREFERRED_SIZE,
								30, javax.swing.GroupLayout.PREFERRED_SIZE)).addComponent(
				lblObsLangtext1, javax.swing.GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE));
		panelObsLangtext1Layout
				.setVerticalGroup(panelObsLangtext1Layout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelObsLangtext1Layout
										.createSequentialGroup()
										.addComponent(lblObsLangtext1)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												panelObsLangtext1Layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.TRAILING)
														.addComponent(btnClearObsLangtext1,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(btnSearchObsLangtext1,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(fldObsLangtext1,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addGap(0, 0, 0)));

		// Long text 2 row, driven by observation attribute longtext2; text goes to setObsLangtext2
		// the same way.
		lblObsLangtext2.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(lblObsLangtext2, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblObsLangtext2.text"));

		btnSearchObsLangtext2.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/confirm24.gif")));
		Mnemonics.setLocalizedText(btnSearchObsLangtext2, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnSearchObsLangtext2.text"));
		btnSearchObsLangtext2.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnSearchObsLangtext2.setContentAreaFilled(false);
		btnSearchObsLangtext2.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnSearchObsLangtext2ActionPerformed(evt);
			}
		});

		btnClearObsLangtext2.setIcon(new ImageIcon(getClass().getResource(
				"/at/grid/themis/application/media/remove24.gif")));
		Mnemonics.setLocalizedText(btnClearObsLangtext2, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.btnClearObsLangtext2.text"));
		btnClearObsLangtext2.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnClearObsLangtext2.setContentAreaFilled(false);
		btnClearObsLangtext2.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnClearObsLangtext2ActionPerformed(evt);
			}
		});

		fldObsLangtext2.setFont(THEMIS.fontTextfield);
		fldObsLangtext2.setText(NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.fldObsLangtext2.text"));
		fldObsLangtext2.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				fldObsLangtext2ActionPerformed(evt);
			}
		});
		fldObsLangtext2.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent evt) {
				fldObsLangtext2FocusLost(evt);
			}
		});

		javax.swing.GroupLayout panelObsLangtext2Layout = new javax.swing.GroupLayout(panelObsLangtext2);
		panelObsLangtext2.setLayout(panelObsLangtext2Layout);
		panelObsLangtext2Layout.setHorizontalGroup(panelObsLangtext2Layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				panelObsLangtext2Layout
						.createSequentialGroup()
						.addComponent(fldObsLangtext2)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(btnSearchObsLangtext2, javax.swing.GroupLayout.PREFERRED_SIZE,
								30, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnClearObsLangtext2, javax.swing.GroupLayout.PREFERRED_SIZE,
								30, javax.swing.GroupLayout.PREFERRED_SIZE)).addComponent(
				lblObsLangtext2, javax.swing.GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE));
		panelObsLangtext2Layout
				.setVerticalGroup(panelObsLangtext2Layout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelObsLangtext2Layout
										.createSequentialGroup()
										.addComponent(lblObsLangtext2)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												panelObsLangtext2Layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.TRAILING)
														.addComponent(btnClearObsLangtext2,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(btnSearchObsLangtext2,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(fldObsLangtext2,
																javax.swing.GroupLayout.Alignment.LEADING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addGap(0, 0, 0)));

		// All observation rows are placed by this one GroupLayout. Horizontally each row fills the
		// width, and the real type combo with its clear button is the only inline pair.
		javax.swing.GroupLayout panelObservationFilterLayout = new javax.swing.GroupLayout(
				panelObservationFilter);
		panelObservationFilter.setLayout(panelObservationFilterLayout);
		panelObservationFilterLayout
				.setHorizontalGroup(panelObservationFilterLayout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addComponent(panelStatus, javax.swing.GroupLayout.DEFAULT_SIZE, -1,
								Short.MAX_VALUE)
						.addComponent(panelDueDate, javax.swing.GroupLayout.DEFAULT_SIZE, -1,
								Short.MAX_VALUE)
						.addComponent(panelContact, javax.swing.GroupLayout.DEFAULT_SIZE, -1,
								Short.MAX_VALUE)
						.addComponent(panelCategory, javax.swing.GroupLayout.DEFAULT_SIZE, -1,
								Short.MAX_VALUE)
						.addComponent(panelPriority, javax.swing.GroupLayout.DEFAULT_SIZE, -1,
								Short.MAX_VALUE)
						.addComponent(panelTopic, javax.swing.GroupLayout.DEFAULT_SIZE, -1,
								Short.MAX_VALUE)
						.addComponent(panelObsFreeText, javax.swing.GroupLayout.DEFAULT_SIZE, -1,
								Short.MAX_VALUE).addComponent(panelObsCode,
								javax.swing.GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE)
						.addComponent(lblRealObsType, javax.swing.GroupLayout.DEFAULT_SIZE, -1,
								Short.MAX_VALUE).addComponent(panelObsFreetext1,
								javax.swing.GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE)
						.addComponent(panelObsFreetext2, javax.swing.GroupLayout.DEFAULT_SIZE, -1,
								Short.MAX_VALUE).addComponent(panelObsFreetext3,
								javax.swing.GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE)
						.addComponent(panelObsAmount, javax.swing.GroupLayout.DEFAULT_SIZE, -1,
								Short.MAX_VALUE)
						.addComponent(panelObsRisk, javax.swing.GroupLayout.DEFAULT_SIZE, -1,
								Short.MAX_VALUE)
						.addGroup(
								javax.swing.GroupLayout.Alignment.TRAILING,
								panelObservationFilterLayout
										.createSequentialGroup()
										.addComponent(fldObsRealType,
												0, -1,
												Short.MAX_VALUE)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(btnClearObsRealType,
												javax.swing.GroupLayout.PREFERRED_SIZE, 30,
												javax.swing.GroupLayout.PREFERRED_SIZE))
						.addComponent(panelObsLangtext1, javax.swing.GroupLayout.Alignment.TRAILING,
								javax.swing.GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE)
						.addComponent(panelObsLangtext2, javax.swing.GroupLayout.DEFAULT_SIZE, -1,
								Short.MAX_VALUE));
		// Vertical order: free text, real type, code, free texts 1 to 3, long texts 1 and 2,
		// amount, status, due date, topic, category, priority, risk, contact. GroupLayout leaves
		// out invisible components, so hidden rows take no space.
		panelObservationFilterLayout
				.setVerticalGroup(panelObservationFilterLayout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelObservationFilterLayout
										.createSequentialGroup()
										.addComponent(panelObsFreeText,
												javax.swing.GroupLayout.PREFERRED_SIZE, -1,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addGap(10, 10, 10)
										.addComponent(lblRealObsType)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												panelObservationFilterLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.LEADING)
														.addComponent(fldObsRealType,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(btnClearObsRealType,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																30,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
										.addComponent(panelObsCode,
												javax.swing.GroupLayout.PREFERRED_SIZE, -1,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(panelObsFreetext1,
												javax.swing.GroupLayout.PREFERRED_SIZE, -1,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(panelObsFreetext2,
												javax.swing.GroupLayout.PREFERRED_SIZE, -1,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(panelObsFreetext3,
												javax.swing.GroupLayout.PREFERRED_SIZE, -1,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(panelObsLangtext1,
												javax.swing.GroupLayout.PREFERRED_SIZE, -1,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(panelObsLangtext2,
												javax.swing.GroupLayout.PREFERRED_SIZE, -1,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(panelObsAmount,
												javax.swing.GroupLayout.PREFERRED_SIZE, -1,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(panelStatus,
												javax.swing.GroupLayout.PREFERRED_SIZE, -1,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(panelDueDate,
												javax.swing.GroupLayout.PREFERRED_SIZE, -1,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(panelTopic,
												javax.swing.GroupLayout.PREFERRED_SIZE, -1,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(panelCategory,
												javax.swing.GroupLayout.PREFERRED_SIZE, -1,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(panelPriority,
												javax.swing.GroupLayout.PREFERRED_SIZE, -1,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(panelObsRisk,
												javax.swing.GroupLayout.PREFERRED_SIZE, -1,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(panelContact,
												javax.swing.GroupLayout.PREFERRED_SIZE, -1,
												javax.swing.GroupLayout.PREFERRED_SIZE).addContainerGap(
												-1, Short.MAX_VALUE)));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		mainPanel.add(panelObservationFilter, gridBagConstraints);

		// lblEmpty is the last row of mainPanel with vertical weight 1, so it takes spare height
		// and keeps the sections packed at the top.
		Mnemonics.setLocalizedText(lblEmpty, NbBundle.getMessage(FilterPanel.class,
				"FilterPanel.lblEmpty.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weighty = 1.0;
		mainPanel.add(lblEmpty, gridBagConstraints);

		// mainPanel scrolls inside jScrollPane1, which fills this panel's only grid cell.
		jScrollPane1.setViewportView(mainPanel);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		add(jScrollPane1, gridBagConstraints);
	}
       
     
    /**
     * Header clicks toggle their own section and collapse the other two through showPanel.
     */
    private void btnEventFilterActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnEventFilterActionPerformed
        showPanel(1);
    }

    private void btnLocFilterActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnLocFilterActionPerformed
        showPanel(2);
    }

    private void btnObsFilterActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnObsFilterActionPerformed
        showPanel(3);
    }
    
    /**
     * The option is written only for a SELECTED change and only while the filter holds at least
     * one event. isEventOptionEnabled also enables the combo for dates alone, and in that case
     * choosing an option leaves the filter unchanged.
     */
    private void fldEventOptionItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldEventOptionItemStateChanged

        if ( evt.getStateChange() == ItemEvent.SELECTED && !filter.getEventId().isEmpty() ) {
            filter.setEventOption( fldEventOption.getSelectedIndex(), this );
        }
        
    }//GEN-LAST:event_fldEventOptionItemStateChanged

    /**
     * Reacts to SELECTED events only, using the item's check mark to choose between add and
     * remove; this handler does not test triggerFilter. The option combo's enabled state is
     * recomputed after every event, DESELECTED ones included.
     */
    private void fldEventItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldEventItemStateChanged

        // Update the event filter according to the item's selection state
        if ( evt.getStateChange() == ItemEvent.SELECTED ) {
            @SuppressWarnings("unchecked")
            CheckableItem<CmsBasicElement> item = (CheckableItem<CmsBasicElement>)evt.getItem();
            updateFilterItem( filter.getEventId(), item.getElement().getId(), item.selected );
        }
         
        // Enable/disable the event option depending on the current selection
        fldEventOption.setEnabled( isEventOptionEnabled() );
        
    }//GEN-LAST:event_fldEventItemStateChanged

    /**
     * Sends the selected index straight to filter.setStatus. After the write, index 4, the fifth
     * entry counting the "-" at 0, combined with getDisplayHideDoneTask() returning 1 shows a
     * warning dialog; the status change stays in the filter either way.
     */
    private void fldStatusItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldStatusItemStateChanged
        
        if ( evt.getStateChange() == ItemEvent.SELECTED && triggerFilter ) {
            filter.setStatus(fldStatus.getSelectedIndex(), this);
            
            // If setting the status to "done" and the hide-done-task setting is active,
            // show a warning dialog.
            if ( fldStatus.getSelectedIndex() == 4 
                 && app.getSettings().getDisplayHideDoneTask() == 1 ) {
                app.getDialog().showWarningDialog("message.filter.setting-status-done");
            }
        }
        
    }//GEN-LAST:event_fldStatusItemStateChanged

    /**
     * The picker's date, or null when it is empty, goes to setDuedate.
     */
    private void fldDuedateActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldDuedateActionPerformed
        if ( triggerFilter ) {
            filter.setDuedate(fldDuedate.getDate(), this);
        }
    }//GEN-LAST:event_fldDuedateActionPerformed

    /**
     * Empties the picker and then writes null to the filter directly rather than relying on the
     * picker's own events.
     */
    private void btnClearDuedateActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnClearDuedateActionPerformed
        fldDuedate.setDate(null);
        filter.setDuedate(null, this);
    }//GEN-LAST:event_btnClearDuedateActionPerformed

    /**
     * The -9 placeholder id enters the company list like any other id when its item is checked.
     */
    private void fldContactItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldContactItemStateChanged

        if ( evt.getStateChange() == ItemEvent.SELECTED && triggerFilter ) {
            @SuppressWarnings("unchecked")
            CheckableItem<CmsBasicElement> item = (CheckableItem<CmsBasicElement>)evt.getItem();
            updateFilterItem( filter.getCompanyId(), item.getElement().getId(), item.selected );
        }

    }//GEN-LAST:event_fldContactItemStateChanged

    /**
     * Every keytable list follows this pattern: on SELECTED with triggerFilter set, add or remove
     * the record id in the matching filter list. fldObsList2 feeds getObsType().
     */
    private void fldObsList2ItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldObsList2ItemStateChanged
        
        if ( evt.getStateChange() == ItemEvent.SELECTED && triggerFilter )  {
            @SuppressWarnings("unchecked")
            CheckableItem<KeytableRecord> item = (CheckableItem<KeytableRecord>)evt.getItem();
            updateFilterItem( filter.getObsType(), item.getElement().id, item.selected );
        }
        
    }//GEN-LAST:event_fldObsList2ItemStateChanged

    /**
     * fldObsList3 feeds getPriority(), including the -9 placeholder id when that item is checked.
     */
    private void fldObsList3ItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldObsList3ItemStateChanged
        if ( evt.getStateChange() == ItemEvent.SELECTED && triggerFilter ) {
            @SuppressWarnings("unchecked")
            CheckableItem<KeytableRecord> item = (CheckableItem<KeytableRecord>)evt.getItem();
            updateFilterItem( filter.getPriority(), item.getElement().id, item.selected );
        }
    }//GEN-LAST:event_fldObsList3ItemStateChanged

    /**
     * fldObsList1 feeds getTopic().
     */
    private void fldObsList1ItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldObsList1ItemStateChanged
        if ( evt.getStateChange() == ItemEvent.SELECTED  && triggerFilter ){
            @SuppressWarnings("unchecked")
            CheckableItem<KeytableRecord> item = (CheckableItem<KeytableRecord>)evt.getItem();
            updateFilterItem( filter.getTopic(), item.getElement().id, item.selected );
        }            
    }//GEN-LAST:event_fldObsList1ItemStateChanged

    /**
     * Group ids, including the -9 placeholder, go into filter.getLocGroupId().
     */
    private void fldLocGroupItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldLocGroupItemStateChanged

        if ( evt.getStateChange() == ItemEvent.SELECTED && triggerFilter ) {
            @SuppressWarnings("unchecked")
            CheckableItem<CmsBasicElement> item = (CheckableItem<CmsBasicElement>)evt.getItem();
            updateFilterItem( filter.getLocGroupId(), item.getElement().getId(), item.selected );
        }
        
    }//GEN-LAST:event_fldLocGroupItemStateChanged

    /**
     * Sends the location free text only while triggerFilter is true; the Enter handler below
     * writes regardless.
     */
    private void btnSearchLocFreeTextActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSearchLocFreeTextActionPerformed
        if ( triggerFilter ) {
            filter.setLocFreeText(fldLocationTextFilter.getText(), this);
        }
    }//GEN-LAST:event_btnSearchLocFreeTextActionPerformed

    /**
     * Empties the field and then sends that empty string, so the filter receives "" rather than
     * null.
     */
    private void btnClearLocFreeTextActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnClearLocFreeTextActionPerformed
        fldLocationTextFilter.setText("");
        filter.setLocFreeText(fldLocationTextFilter.getText(), this);
    }//GEN-LAST:event_btnClearLocFreeTextActionPerformed

    /**
     * Focus loss, Enter and the search button all send the same text, so leaving the field right
     * after pressing Enter sends it twice.
     */
    private void fldLocationTextFilterFocusLost(FocusEvent evt) {//GEN-FIRST:event_fldLocationTextFilterFocusLost
        if ( triggerFilter ) {
            filter.setLocFreeText(fldLocationTextFilter.getText(), this);
        }
    }//GEN-LAST:event_fldLocationTextFilterFocusLost

    private void fldLocationTextFilterActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldLocationTextFilterActionPerformed
        filter.setLocFreeText(fldLocationTextFilter.getText(), this);
    }//GEN-LAST:event_fldLocationTextFilterActionPerformed

    /**
     * Search, Enter and focus loss send the field text through setLocText1; the clear button sends
     * an empty string after emptying the field.
     */
    private void btnSearchLocText1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSearchLocText1ActionPerformed
        filter.setLocText1(fldLocText1.getText(), this);
    }//GEN-LAST:event_btnSearchLocText1ActionPerformed

    private void btnClearLocText1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnClearLocText1ActionPerformed
        fldLocText1.setText("");
        filter.setLocText1(fldLocText1.getText(), this);
    }//GEN-LAST:event_btnClearLocText1ActionPerformed

    private void fldLocText1FocusLost(FocusEvent evt) {//GEN-FIRST:event_fldLocText1FocusLost
        if ( triggerFilter ) {
            filter.setLocText1(fldLocText1.getText(), this);
        }
    }//GEN-LAST:event_fldLocText1FocusLost

    private void fldLocText1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldLocText1ActionPerformed
        filter.setLocText1(fldLocText1.getText(), this);
    }//GEN-LAST:event_fldLocText1ActionPerformed

    /**
     * Location text 2 repeats the text 1 wiring against setLocText2, including the triggerFilter
     * test on focus loss.
     */
    private void btnSearchLocText2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSearchLocText2ActionPerformed
        filter.setLocText2(fldLocText2.getText(), this);
    }//GEN-LAST:event_btnSearchLocText2ActionPerformed

    private void btnClearLocText2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnClearLocText2ActionPerformed
        fldLocText2.setText("");
        filter.setLocText2(fldLocText2.getText(), this);
    }//GEN-LAST:event_btnClearLocText2ActionPerformed

    private void fldLocText2FocusLost(FocusEvent evt) {//GEN-FIRST:event_fldLocText2FocusLost
        if ( triggerFilter ) {
            filter.setLocText2(fldLocText2.getText(), this);
        }
    }//GEN-LAST:event_fldLocText2FocusLost

    private void fldLocText2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldLocText2ActionPerformed
        filter.setLocText2(fldLocText2.getText(), this);
    }//GEN-LAST:event_fldLocText2ActionPerformed

    /**
     * Location lists 1 and 2 write to getLocList1() and getLocList2() only while triggerFilter is
     * true.
     */
    private void fldLocList1ItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldLocList1ItemStateChanged
        if ( evt.getStateChange() == ItemEvent.SELECTED  && triggerFilter ){
            @SuppressWarnings("unchecked")
            CheckableItem<KeytableRecord> item = (CheckableItem<KeytableRecord>)evt.getItem();
            updateFilterItem( filter.getLocList1(), item.getElement().id, item.selected );
        }
    }//GEN-LAST:event_fldLocList1ItemStateChanged

    private void fldLocList2ItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldLocList2ItemStateChanged
        if ( evt.getStateChange() == ItemEvent.SELECTED  && triggerFilter ){
            @SuppressWarnings("unchecked")
            CheckableItem<KeytableRecord> item = (CheckableItem<KeytableRecord>)evt.getItem();
            updateFilterItem( filter.getLocList2(), item.getElement().id, item.selected );
        }
    }//GEN-LAST:event_fldLocList2ItemStateChanged

    /**
     * Observation free text goes to setObsFreeText from four paths; clear empties the field first
     * and sends "".
     */
    private void btnSearchObsFreetextActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSearchObsFreetextActionPerformed
        filter.setObsFreeText(fldObsTextFilter.getText(), this);
    }//GEN-LAST:event_btnSearchObsFreetextActionPerformed

    private void btnClearObsFreetextActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnClearObsFreetextActionPerformed
        fldObsTextFilter.setText("");
        filter.setObsFreeText(fldObsTextFilter.getText(), this);
    }//GEN-LAST:event_btnClearObsFreetextActionPerformed

    private void fldObsTextFilterFocusLost(FocusEvent evt) {//GEN-FIRST:event_fldObsTextFilterFocusLost
        filter.setObsFreeText(fldObsTextFilter.getText(), this);
    }//GEN-LAST:event_fldObsTextFilterFocusLost

    private void fldObsTextFilterActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldObsTextFilterActionPerformed
        filter.setObsFreeText(fldObsTextFilter.getText(), this);
    }//GEN-LAST:event_fldObsTextFilterActionPerformed

    /**
     * Observation code follows the same four-path pattern through setObsCode.
     */
    private void btnSearchObsCodeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSearchObsCodeActionPerformed
        filter.setObsCode(fldObsCode.getText(), this);
    }//GEN-LAST:event_btnSearchObsCodeActionPerformed

    private void btnClearObsCodeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnClearObsCodeActionPerformed
        fldObsCode.setText("");
        filter.setObsCode(fldObsCode.getText(), this);
    }//GEN-LAST:event_btnClearObsCodeActionPerformed

    private void fldObsCodeFocusLost(FocusEvent evt) {//GEN-FIRST:event_fldObsCodeFocusLost
        filter.setObsCode(fldObsCode.getText(), this);
    }//GEN-LAST:event_fldObsCodeFocusLost

    private void fldObsCodeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldObsCodeActionPerformed
        filter.setObsCode(fldObsCode.getText(), this);
    }//GEN-LAST:event_fldObsCodeActionPerformed

    /**
     * clearCurrentPlanFilterFlag runs before the plan list changes; the PLAN_SELECTED case of
     * onAction acts only while filter.hasCurrentPlanFilter() is true.
     */
    private void fldLocPlanItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldLocPlanItemStateChanged
        
        if ( evt.getStateChange() == ItemEvent.SELECTED && triggerFilter ) {
            filter.clearCurrentPlanFilterFlag();
            @SuppressWarnings("unchecked")
            CheckableItem<CmsBasicElement> item = (CheckableItem<CmsBasicElement>)evt.getItem();
            updateFilterItem( filter.getPlanId(), item.getElement().getId(), item.selected );
        }
        
    }//GEN-LAST:event_fldLocPlanItemStateChanged

    /**
     * Clears every criterion and resyncs the widgets through clearAll.
     */
    private void btnClearFilterActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnClearFilterActionPerformed
        clearAll();
    }//GEN-LAST:event_btnClearFilterActionPerformed

    /**
     * Writes real type ids on every SELECTED event, without the triggerFilter test the category,
     * priority and topic lists use.
     */
    private void fldObsRealTypeItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldObsRealTypeItemStateChanged
        
        if ( evt.getStateChange() == ItemEvent.SELECTED ){
            @SuppressWarnings("unchecked")
            CheckableItem<KeytableRecord> item = (CheckableItem<KeytableRecord>)evt.getItem();
            updateFilterItem( filter.getObsRealType(), item.getElement().id, item.selected );
        }

    }//GEN-LAST:event_fldObsRealTypeItemStateChanged

    /**
     * Free texts 1 to 3 send their field text through setObsFreetext1 to setObsFreetext3 on
     * search, Enter and focus loss; clear sends an empty string.
     */
    private void btnSearchObsFreetext1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSearchObsFreetext1ActionPerformed
        filter.setObsFreetext1(fldObsFreetext1.getText(), this);
    }//GEN-LAST:event_btnSearchObsFreetext1ActionPerformed

    private void btnClearObsFreetext1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnClearObsFreetext1ActionPerformed
        fldObsFreetext1.setText("");
        filter.setObsFreetext1(fldObsFreetext1.getText(), this);
    }//GEN-LAST:event_btnClearObsFreetext1ActionPerformed

    private void fldObsFreetext1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldObsFreetext1ActionPerformed
        filter.setObsFreetext1(fldObsFreetext1.getText(), this);
    }//GEN-LAST:event_fldObsFreetext1ActionPerformed

    private void fldObsFreetext1FocusLost(FocusEvent evt) {//GEN-FIRST:event_fldObsFreetext1FocusLost
        filter.setObsFreetext1(fldObsFreetext1.getText(), this);
    }//GEN-LAST:event_fldObsFreetext1FocusLost

    private void btnSearchObsFreetext2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSearchObsFreetext2ActionPerformed
        filter.setObsFreetext2(fldObsFreetext2.getText(), this);
    }//GEN-LAST:event_btnSearchObsFreetext2ActionPerformed

    private void btnClearObsFreetext2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnClearObsFreetext2ActionPerformed
        fldObsFreetext2.setText("");
        filter.setObsFreetext2(fldObsFreetext2.getText(), this);
    }//GEN-LAST:event_btnClearObsFreetext2ActionPerformed

    private void fldObsFreetext2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldObsFreetext2ActionPerformed
        filter.setObsFreetext2(fldObsFreetext2.getText(), this);
    }//GEN-LAST:event_fldObsFreetext2ActionPerformed

    private void fldObsFreetext2FocusLost(FocusEvent evt) {//GEN-FIRST:event_fldObsFreetext2FocusLost
        filter.setObsFreetext2(fldObsFreetext2.getText(), this);
    }//GEN-LAST:event_fldObsFreetext2FocusLost

    private void btnSearchObsFreetext3ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSearchObsFreetext3ActionPerformed
        filter.setObsFreetext3(fldObsFreetext3.getText(), this);
    }//GEN-LAST:event_btnSearchObsFreetext3ActionPerformed

    private void btnClearObsFreetext3ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnClearObsFreetext3ActionPerformed
        fldObsFreetext3.setText("");
        filter.setObsFreetext3(fldObsFreetext3.getText(), this);
    }//GEN-LAST:event_btnClearObsFreetext3ActionPerformed

    private void fldObsFreetext3ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldObsFreetext3ActionPerformed
        filter.setObsFreetext3(fldObsFreetext3.getText(), this);
    }//GEN-LAST:event_fldObsFreetext3ActionPerformed

    private void fldObsFreetext3FocusLost(FocusEvent evt) {//GEN-FIRST:event_fldObsFreetext3FocusLost
        filter.setObsFreetext3(fldObsFreetext3.getText(), this);
    }//GEN-LAST:event_fldObsFreetext3FocusLost

    /**
     * The amount is sent as typed through setObsAmount from search, Enter and focus loss.
     */
    private void btnSearchObsAmountActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSearchObsAmountActionPerformed
        filter.setObsAmount(fldObsAmount.getText(), this);
    }//GEN-LAST:event_btnSearchObsAmountActionPerformed

    private void btnClearObsAmountActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnClearObsAmountActionPerformed
        fldObsAmount.setText("");
        filter.setObsAmount(fldObsAmount.getText(), this);
    }//GEN-LAST:event_btnClearObsAmountActionPerformed

    private void fldObsAmountFocusLost(FocusEvent evt) {//GEN-FIRST:event_fldObsAmountFocusLost
        filter.setObsAmount(fldObsAmount.getText(), this);
    }//GEN-LAST:event_fldObsAmountFocusLost

    private void fldObsAmountActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldObsAmountActionPerformed
        filter.setObsAmount(fldObsAmount.getText(), this);
    }//GEN-LAST:event_fldObsAmountActionPerformed

    /**
     * Focus loss on the range field does nothing; the range is applied on Enter or the search
     * button only.
     */
    private void fldLocationRangeFocusLost(FocusEvent evt) {//GEN-FIRST:event_fldLocationRangeFocusLost
    }//GEN-LAST:event_fldLocationRangeFocusLost

    private void fldLocationRangeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldLocationRangeActionPerformed
        setLocRangeFilter();
    }//GEN-LAST:event_fldLocationRangeActionPerformed

    private void btnSearchLocRangeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSearchLocRangeActionPerformed
        setLocRangeFilter();
    }//GEN-LAST:event_btnSearchLocRangeActionPerformed

    /**
     * Clears with setLocRange(null) instead of sending an empty string through
     * setLocRangeAsString.
     */
    private void btnClearLocRangeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnClearLocRangeActionPerformed
        fldLocationRange.setText("");
        filter.setLocRange(null, this);
    }//GEN-LAST:event_btnClearLocRangeActionPerformed

    /**
     * Empty body, so choosing a visibility entry leaves the filter unchanged.
     */
    private void fldLocVisibilityItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldLocVisibilityItemStateChanged
    }//GEN-LAST:event_fldLocVisibilityItemStateChanged

    /**
     * Barcode text goes to setLocBarcode from search, Enter and focus loss; clear sends an empty
     * string.
     */
    private void btnSearchLocBarcodeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSearchLocBarcodeActionPerformed
        filter.setLocBarcode( fldLocBarcode.getText(), this );
    }//GEN-LAST:event_btnSearchLocBarcodeActionPerformed

    private void btnClearLocBarcodeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnClearLocBarcodeActionPerformed
        fldLocBarcode.setText("");
        filter.setLocBarcode( fldLocBarcode.getText(), this );
    }//GEN-LAST:event_btnClearLocBarcodeActionPerformed

    private void fldLocBarcodeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldLocBarcodeActionPerformed
        filter.setLocBarcode( fldLocBarcode.getText(), this );
    }//GEN-LAST:event_fldLocBarcodeActionPerformed

    private void fldLocBarcodeFocusLost(FocusEvent evt) {//GEN-FIRST:event_fldLocBarcodeFocusLost
        filter.setLocBarcode( fldLocBarcode.getText(), this );
    }//GEN-LAST:event_fldLocBarcodeFocusLost

    /**
     * Risk text goes to setObsRisk from search, Enter and focus loss; clear sends an empty string.
     */
    private void btnSearchObsRiskActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSearchObsRiskActionPerformed
        filter.setObsRisk( fldObsRisk.getText(), this );
    }//GEN-LAST:event_btnSearchObsRiskActionPerformed

    private void btnClearObsRiskActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnClearObsRiskActionPerformed
        fldObsRisk.setText("");
        filter.setObsRisk( fldObsRisk.getText(), this );
    }//GEN-LAST:event_btnClearObsRiskActionPerformed

    private void fldObsRiskFocusLost(FocusEvent evt) {//GEN-FIRST:event_fldObsRiskFocusLost
        filter.setObsRisk( fldObsRisk.getText(), this );
    }//GEN-LAST:event_fldObsRiskFocusLost

    private void fldObsRiskActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldObsRiskActionPerformed
        filter.setObsRisk( fldObsRisk.getText(), this );
    }//GEN-LAST:event_fldObsRiskActionPerformed

    /**
     * Building ids go into getLocBuildingId() on SELECTED while triggerFilter is true.
     */
    private void fldLocBuildingItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldLocBuildingItemStateChanged

        if ( evt.getStateChange() == ItemEvent.SELECTED && triggerFilter ) {
            @SuppressWarnings("unchecked")
            CheckableItem<CmsBasicElement> item = (CheckableItem<CmsBasicElement>)evt.getItem();
            updateFilterItem( filter.getLocBuildingId(), item.getElement().getId(), item.selected );
        }
        
    }//GEN-LAST:event_fldLocBuildingItemStateChanged

    /**
     * Sends both event dates at once; picker changes on their own only update the option combo's
     * enabled state.
     */
    private void btnSearchEventDatesActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSearchEventDatesActionPerformed
        setEventDateFilter();
    }//GEN-LAST:event_btnSearchEventDatesActionPerformed

    /**
     * Empties both pickers and then sends two nulls; emptying a picker that held a date also fires
     * its date property change, which recomputes fldEventOption's enabled state.
     */
    private void btnClearEventDatesActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnClearEventDatesActionPerformed
        fldEventDateFrom.setDate(null);
        fldEventDateUntil.setDate(null);
        setEventDateFilter();
    }//GEN-LAST:event_btnClearEventDatesActionPerformed

    /**
     * Location texts 3 and 4 send on search, Enter and focus loss without testing triggerFilter,
     * unlike texts 1 and 2 on focus loss.
     */
    private void btnSearchLocText3ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSearchLocText3ActionPerformed
        filter.setLocText3( fldLocText3.getText(), this );
    }//GEN-LAST:event_btnSearchLocText3ActionPerformed

    private void btnClearLocText3ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnClearLocText3ActionPerformed
        fldLocText3.setText("");
        filter.setLocText3( fldLocText3.getText(), this );
    }//GEN-LAST:event_btnClearLocText3ActionPerformed

    private void fldLocText3ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldLocText3ActionPerformed
        filter.setLocText3( fldLocText3.getText(), this );
    }//GEN-LAST:event_fldLocText3ActionPerformed

    private void fldLocText3FocusLost(FocusEvent evt) {//GEN-FIRST:event_fldLocText3FocusLost
        filter.setLocText3( fldLocText3.getText(), this );
    }//GEN-LAST:event_fldLocText3FocusLost

    private void btnSearchLocText4ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSearchLocText4ActionPerformed
        filter.setLocText4( fldLocText4.getText(), this );
    }//GEN-LAST:event_btnSearchLocText4ActionPerformed

    private void btnClearLocText4ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnClearLocText4ActionPerformed
        fldLocText4.setText("");
        filter.setLocText4( fldLocText4.getText(), this );
    }//GEN-LAST:event_btnClearLocText4ActionPerformed

    private void fldLocText4ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldLocText4ActionPerformed
        filter.setLocText4( fldLocText4.getText(), this );
    }//GEN-LAST:event_fldLocText4ActionPerformed

    private void fldLocText4FocusLost(FocusEvent evt) {//GEN-FIRST:event_fldLocText4FocusLost
        filter.setLocText4( fldLocText4.getText(), this );
    }//GEN-LAST:event_fldLocText4FocusLost

    /**
     * Long texts 1 to 4 send through setLocLongtext1 to setLocLongtext4 from search, Enter and
     * focus loss, none guarded by triggerFilter; clear sends an empty string.
     */
    private void btnSearchLocLangtext2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSearchLocLangtext2ActionPerformed
        filter.setLocLongtext2( fldLocLangtext2.getText(), this );
    }//GEN-LAST:event_btnSearchLocLangtext2ActionPerformed

    private void btnClearLocLangtext2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnClearLocLangtext2ActionPerformed
        fldLocLangtext2.setText("");
        filter.setLocLongtext2( fldLocLangtext2.getText(), this );
    }//GEN-LAST:event_btnClearLocLangtext2ActionPerformed

    private void fldLocLangtext2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldLocLangtext2ActionPerformed
        filter.setLocLongtext2( fldLocLangtext2.getText(), this );
    }//GEN-LAST:event_fldLocLangtext2ActionPerformed

    private void fldLocLangtext2FocusLost(FocusEvent evt) {//GEN-FIRST:event_fldLocLangtext2FocusLost
        filter.setLocLongtext2( fldLocLangtext2.getText(), this );
    }//GEN-LAST:event_fldLocLangtext2FocusLost

    private void btnSearchLocLangtext1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSearchLocLangtext1ActionPerformed
        filter.setLocLongtext1( fldLocLangtext1.getText(), this );
    }//GEN-LAST:event_btnSearchLocLangtext1ActionPerformed

    private void btnClearLocLangtext1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnClearLocLangtext1ActionPerformed
        fldLocLangtext1.setText("");
        filter.setLocLongtext1( fldLocLangtext1.getText(), this );
    }//GEN-LAST:event_btnClearLocLangtext1ActionPerformed

    private void fldLocLangtext1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldLocLangtext1ActionPerformed
        filter.setLocLongtext1( fldLocLangtext1.getText(), this );
    }//GEN-LAST:event_fldLocLangtext1ActionPerformed

    private void fldLocLangtext1FocusLost(FocusEvent evt) {//GEN-FIRST:event_fldLocLangtext1FocusLost
        filter.setLocLongtext1( fldLocLangtext1.getText(), this );
    }//GEN-LAST:event_fldLocLangtext1FocusLost

    private void btnSearchLocLangtext4ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSearchLocLangtext4ActionPerformed
        filter.setLocLongtext4( fldLocLangtext4.getText(), this );
    }//GEN-LAST:event_btnSearchLocLangtext4ActionPerformed

    private void btnClearLocLangtext4ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnClearLocLangtext4ActionPerformed
        fldLocLangtext4.setText("");
        filter.setLocLongtext4( fldLocLangtext4.getText(), this );
    }//GEN-LAST:event_btnClearLocLangtext4ActionPerformed

    private void fldLocLangtext4ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldLocLangtext4ActionPerformed
        filter.setLocLongtext4( fldLocLangtext4.getText(), this );
    }//GEN-LAST:event_fldLocLangtext4ActionPerformed

    private void fldLocLangtext4FocusLost(FocusEvent evt) {//GEN-FIRST:event_fldLocLangtext4FocusLost
        filter.setLocLongtext4( fldLocLangtext4.getText(), this );
    }//GEN-LAST:event_fldLocLangtext4FocusLost

    private void btnSearchLocLangtext3ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSearchLocLangtext3ActionPerformed
        filter.setLocLongtext3( fldLocLangtext3.getText(), this );
    }//GEN-LAST:event_btnSearchLocLangtext3ActionPerformed

    private void btnClearLocLangtext3ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnClearLocLangtext3ActionPerformed
        fldLocLangtext3.setText("");
        filter.setLocLongtext3( fldLocLangtext3.getText(), this );
    }//GEN-LAST:event_btnClearLocLangtext3ActionPerformed

    private void fldLocLangtext3ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldLocLangtext3ActionPerformed
        filter.setLocLongtext3( fldLocLangtext3.getText(), this );
    }//GEN-LAST:event_fldLocLangtext3ActionPerformed

    private void fldLocLangtext3FocusLost(FocusEvent evt) {//GEN-FIRST:event_fldLocLangtext3FocusLost
        filter.setLocLongtext3( fldLocLangtext3.getText(), this );
    }
	
	// Event Handlers
	
	private void fldLocList3ItemStateChanged(ItemEvent evt) {
		// Location list 3 writes only while triggerFilter is true; the unchecked cast relies on
		// every item being a CheckableItem<KeytableRecord>, as loadKeytable builds them.
		if (evt.getStateChange() == ItemEvent.SELECTED && triggerFilter == true) {
			CheckableItem<KeytableRecord> item = (CheckableItem<KeytableRecord>)evt.getItem();
			updateFilterItem(filter.getLocList3(), item.getElement().id, item.selected);
		}
	}

	/**
	 * Location list 4 writes on every SELECTED event, with no triggerFilter test.
	 */
	private void fldLocList4ItemStateChanged(ItemEvent evt) {
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			CheckableItem<KeytableRecord> item = (CheckableItem<KeytableRecord>)evt.getItem();
			updateFilterItem(filter.getLocList4(), item.getElement().id, item.selected);
		}
	}
	
	/**
	 * Empty body; this is the extra action listener that only fldLocList3 has.
	 */
	private void fldLocList3ActionPerformed(ActionEvent evt) {
	}

	/**
	 * Clears the filter's event list, recomputes the option's enabled state and unchecks the
	 * items. The state reads the filter, so it stays enabled only if a date picker still holds a
	 * date.
	 */
	private void btnClearEventActionPerformed(ActionEvent evt) {
		filter.getEventId().clear(this);
		fldEventOption.setEnabled(isEventOptionEnabled());
		updateElementFilter(fldEvent, filter.getEventId());
	}

	/**
	 * Each clear button for a checkbox list empties one filter list with this as source and then
	 * resyncs only its own combo through the matching update helper.
	 */
	private void btnClearLocGroupActionPerformed(ActionEvent evt) {
		filter.getLocGroupId().clear(this);
		updateElementFilter(fldLocGroup, filter.getLocGroupId());
	}

	private void btnClearLocPlanActionPerformed(ActionEvent evt) {
		filter.getPlanId().clear(this);
		updateElementFilter(fldLocPlan, filter.getPlanId());
	}

	private void btnClearLocBuildingActionPerformed(ActionEvent evt) {
		filter.getLocBuildingId().clear(this);
		updateElementFilter(fldLocBuilding, filter.getLocBuildingId());
	}

	/**
	 * Keytable lists are resynced with updateKeytableFilter, element lists with
	 * updateElementFilter, both matching by id.
	 */
	private void btnClearLocList1ActionPerformed(ActionEvent evt) {
		filter.getLocList1().clear(this);
		updateKeytableFilter(fldLocList1, filter.getLocList1());
	}

	private void btnClearLocList2ActionPerformed(ActionEvent evt) {
		filter.getLocList2().clear(this);
		updateKeytableFilter(fldLocList2, filter.getLocList2());
	}

	private void btnClearLocList3ActionPerformed(ActionEvent evt) {
		filter.getLocList3().clear(this);
		updateKeytableFilter(fldLocList3, filter.getLocList3());
	}

	private void btnClearLocList4ActionPerformed(ActionEvent evt) {
		filter.getLocList4().clear(this);
		updateKeytableFilter(fldLocList4, filter.getLocList4());
	}

	private void btnClearObsRealTypeActionPerformed(ActionEvent evt) {
		filter.getObsRealType().clear(this);
		updateKeytableFilter(fldObsRealType, filter.getObsRealType());
	}

	private void btnClearObsTypeActionPerformed(ActionEvent evt) {
		filter.getObsType().clear(this);
		updateKeytableFilter(fldObsList2, filter.getObsType());
	}

	private void btnClearObsTopicActionPerformed(ActionEvent evt) {
		filter.getTopic().clear(this);
		updateKeytableFilter(fldObsList1, filter.getTopic());
	}

	private void btnClearObsPriorityActionPerformed(ActionEvent evt) {
		filter.getPriority().clear(this);
		updateKeytableFilter(fldObsList3, filter.getPriority());
	}

	private void btnClearObsContactsActionPerformed(ActionEvent evt) {
		filter.getCompanyId().clear(this);
		updateElementFilter(fldContact, filter.getCompanyId());
	}

	/**
	 * Only the date property is acted on; other picker properties are ignored here, unlike the
	 * location date handlers, which react to any property.
	 */
	private void fldEventDateFromPropertyChange(PropertyChangeEvent evt) {
		if ("date".equals(evt.getPropertyName())) {
			fldEventOption.setEnabled(isEventOptionEnabled());
		}
	}

	private void fldEventDateUntilPropertyChange(PropertyChangeEvent evt) {
		if ("date".equals(evt.getPropertyName())) {
			fldEventOption.setEnabled(isEventOptionEnabled());
		}
	}

	/**
	 * Each radio handler acts on SELECTED only; the DESELECTED event of the previously chosen
	 * button in the same group is ignored, so one click writes one value.
	 */
	private void radLocFlagNotSet1ItemStateChanged(ItemEvent evt) {
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			filter.getLocFlag1().setValue(ThemisFilterBoolean.ThemisFilterBooleanValue.NOTSET, this);
		}
	}

	private void radLocFlagYes1ItemStateChanged(ItemEvent evt) {
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			filter.getLocFlag1().setValue(ThemisFilterBoolean.ThemisFilterBooleanValue.YES, this);
		}
	}

	private void radLocFlagNo1ItemStateChanged(ItemEvent evt) {
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			filter.getLocFlag1().setValue(ThemisFilterBoolean.ThemisFilterBooleanValue.NO, this);
		}
	}

	private void radLocFlagNotSet2ItemStateChanged(ItemEvent evt) {
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			filter.getLocFlag2().setValue(ThemisFilterBoolean.ThemisFilterBooleanValue.NOTSET, this);
		}
	}

	private void radLocFlagYes2ItemStateChanged(ItemEvent evt) {
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			filter.getLocFlag2().setValue(ThemisFilterBoolean.ThemisFilterBooleanValue.YES, this);
		}
	}

	private void radLocFlagNo2ItemStateChanged(ItemEvent evt) {
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			filter.getLocFlag2().setValue(ThemisFilterBoolean.ThemisFilterBooleanValue.NO, this);
		}
	}

	private void radLocFlagYes3ItemStateChanged(ItemEvent evt) {
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			filter.getLocFlag3().setValue(ThemisFilterBoolean.ThemisFilterBooleanValue.YES, this);
		}
	}

	private void radLocFlagNotSet3ItemStateChanged(ItemEvent evt) {
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			filter.getLocFlag3().setValue(ThemisFilterBoolean.ThemisFilterBooleanValue.NOTSET, this);
		}
	}

	private void radLocFlagNo3ItemStateChanged(ItemEvent evt) {
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			filter.getLocFlag3().setValue(ThemisFilterBoolean.ThemisFilterBooleanValue.NO, this);
		}
	}

	private void radLocFlagNotSet4ItemStateChanged(ItemEvent evt) {
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			filter.getLocFlag4().setValue(ThemisFilterBoolean.ThemisFilterBooleanValue.NOTSET, this);
		}
	}

	private void radLocFlagYes4ItemStateChanged(ItemEvent evt) {
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			filter.getLocFlag4().setValue(ThemisFilterBoolean.ThemisFilterBooleanValue.YES, this);
		}
	}

	private void radLocFlagNo4ItemStateChanged(ItemEvent evt) {
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			filter.getLocFlag4().setValue(ThemisFilterBoolean.ThemisFilterBooleanValue.NO, this);
		}
	}

	/**
	 * Asks for a name, prefilled with the current saved filter's title when its id is positive,
	 * and returns on null. Each saved filter with the same title is offered for overwrite in turn;
	 * accepting makes its id the target, declining keeps the earlier target. The filter is saved
	 * under saveId, becomes current and the combo is rebuilt.
	 */
	private void btnSaveFilterElementActionPerformed(ActionEvent evt) {
		String newName = "";
		if (currentFilterElement != null && currentFilterElement.getId() > 0) {
			newName = currentFilterElement.getTitle();
		}
		// An empty name is not rejected and goes through the same path as any other.
		newName = Dialogs.getInstance().showInputDialogFilled("dialog.input-filtername", newName);
		if (newName == null) {
			return;
		}
		
		ArrayList<CmsBasicElement> filters = project.getFilters();
		long saveId = -1;
        // Example: two saved filters titled A with ids 5 and 8, overwrite accepted for 5 and
        // declined for 8: saveId stays 5. Declining both leaves saveId at -1, the same value as
        // when no title matches.
        for (CmsBasicElement f : filters) {
        	if (newName.equals(f.getTitle())) {
        		if (Dialogs.getInstance().showConfirmDialog("dialog.confirm-overwrite-filter") == false) {
        			continue;
        		}
        		saveId = f.getId();
        		currentFilterElement = f;
        	}
        }
		// The element returned by saveFilter replaces currentFilterElement, so the rebuild below
		// selects it by id.
		currentFilterElement = filter.saveFilter(saveId, newName);
		populateFilterElements();
	}

	/**
	 * Moves the selected saved filter to the trash as the project user and rebuilds the combo; the
	 * "-" placeholder with id -1 and an empty selection are ignored. The criteria in the filter
	 * and currentFilterElement are left as they are.
	 */
	private void btnDeleteFilterElementActionPerformed(ActionEvent evt) {
		CmsBasicElement be = (CmsBasicElement)fldFilterElements.getSelectedItem();
		if (be != null && be.getId() > 0) {
			CmsElement.moveToTrash(project, be.getId(), project.getUser());
			populateFilterElements();
		}
	}

	/**
	 * Loads the selected saved filter into the shared filter, makes it current and copies it into
	 * the widgets with updateAll; the placeholder and an empty selection are ignored.
	 */
	private void btnLoadFilterElementActionPerformed(ActionEvent evt) {
		CmsBasicElement be = (CmsBasicElement)fldFilterElements.getSelectedItem();
		if (be != null && be.getId() > 0) {
			filter.loadFilter(be.getId());
			currentFilterElement = be;
			updateAll();
		}
	}

	/**
	 * Observation long texts 1 and 2 send through setObsLangtext1 and setObsLangtext2 from search,
	 * Enter and focus loss; clear sends an empty string.
	 */
	private void btnSearchObsLangtext1ActionPerformed(ActionEvent evt) {
		filter.setObsLangtext1(fldObsLangtext1.getText(), this);
	}

	private void btnClearObsLangtext1ActionPerformed(ActionEvent evt) {
		fldObsLangtext1.setText("");
		filter.setObsLangtext1(fldObsLangtext1.getText(), this);
	}

	private void fldObsLangtext1ActionPerformed(ActionEvent evt) {
		filter.setObsLangtext1(fldObsLangtext1.getText(), this);
	}

	private void fldObsLangtext1FocusLost(FocusEvent evt) {
		filter.setObsLangtext1(fldObsLangtext1.getText(), this);
	}

	private void btnSearchObsLangtext2ActionPerformed(ActionEvent evt) {
		filter.setObsLangtext2(fldObsLangtext2.getText(), this);
	}

	private void btnClearObsLangtext2ActionPerformed(ActionEvent evt) {
		fldObsLangtext2.setText("");
		filter.setObsLangtext2(fldObsLangtext2.getText(), this);
	}

	private void fldObsLangtext2ActionPerformed(ActionEvent evt) {
		filter.setObsLangtext2(fldObsLangtext2.getText(), this);
	}

	private void fldObsLangtext2FocusLost(FocusEvent evt) {
		filter.setObsLangtext2(fldObsLangtext2.getText(), this);
	}

	/**
	 * Empty body; the event list acts through fldEventItemStateChanged instead.
	 */
	private void fldEventActionPerformed(ActionEvent evt) {
	}

	/**
	 * All four location date pairs follow one pattern: any property change of either picker, the
	 * set button and the clear button send the pair. Clearing empties both pickers first, which
	 * already sends the pair through the property listeners when they held dates, before the
	 * explicit call sends it again.
	 */
	private void fldLocDate1FromPropertyChange(PropertyChangeEvent evt) {
		setLocDate1Filter();
	}

	private void fldLocDate1UntilPropertyChange(PropertyChangeEvent evt) {
		setLocDate1Filter();
	}

	private void btnSetLocDates1ActionPerformed(ActionEvent evt) {
		setLocDate1Filter();
	}

	private void btnClearLocDates1ActionPerformed(ActionEvent evt) {
		fldLocDate1From.setDate(null);
		fldLocDate1Until.setDate(null);
		setLocDate1Filter();
	}

	private void fldLocDate2FromPropertyChange(PropertyChangeEvent evt) {
		setLocDate2Filter();
	}

	private void fldLocDate2UntilPropertyChange(PropertyChangeEvent evt) {
		setLocDate2Filter();
	}

	private void btnSetLocDates2ActionPerformed(ActionEvent evt) {
		setLocDate2Filter();
	}

	private void btnClearLocDates2ActionPerformed(ActionEvent evt) {
		fldLocDate2From.setDate(null);
		fldLocDate2Until.setDate(null);
		setLocDate2Filter();
	}

	private void fldLocDate3FromPropertyChange(PropertyChangeEvent evt) {
		setLocDate3Filter();
	}

	private void fldLocDate3UntilPropertyChange(PropertyChangeEvent evt) {
		setLocDate3Filter();
	}

	private void btnSetLocDates3ActionPerformed(ActionEvent evt) {
		setLocDate3Filter();
	}

	private void btnClearLocDates3ActionPerformed(ActionEvent evt) {
		fldLocDate3From.setDate(null);
		fldLocDate3Until.setDate(null);
		setLocDate3Filter();
	}

	private void fldLocDate4FromPropertyChange(PropertyChangeEvent evt) {
		setLocDate4Filter();
	}

	private void fldLocDate4UntilPropertyChange(PropertyChangeEvent evt) {
		setLocDate4Filter();
	}

	private void btnSetLocDates4ActionPerformed(ActionEvent evt) {
		setLocDate4Filter();
	}

	private void btnClearLocDates4ActionPerformed(ActionEvent evt) {
		fldLocDate4From.setDate(null);
		fldLocDate4Until.setDate(null);
		setLocDate4Filter();
	}

    /**
     * Key for the dialog's title resource, read as dialog.filterpanel.title, and for its stored
     * window size and location.
     */
    private String DIALOG_CODE = "filterpanel";
    
    /**
     * Default dialog size handed to applyWindowSizeAndLocation; the minimum keeps the height of
     * 335 with a narrower width of 350.
     */
    public static final int DIALOG_WIDTH = 420;
	public static final int DIALOG_HEIGHT = 335;
	public static final int DIALOG_WIDTH_MIN = 350;
	public static final int DIALOG_HEIGHT_MIN = 335;	
    
    /**
     * Wraps this panel in a dialog from THEMIS.createDialog, restores its stored bounds or these
     * defaults, and shows it. Closing through the window's close control runs closeDialog, which
     * stores the bounds and disposes the dialog.
     */
    public void showDialog() {
		JDialog dlg = THEMIS.createDialog(ThemisApplication.getInstance().getProject().getResourceText("dialog." + DIALOG_CODE + ".title"), this, true, true);
		
		THEMIS.setAssistantMoveListener(dlg);
	
    	dlg.addWindowListener(new WindowAdapter() {
    		@Override
    		public void windowClosing(WindowEvent e) {
    			closeDialog();
    		}
	    });
    	THEMIS.applyWindowSizeAndLocation(DIALOG_CODE, dlg, DIALOG_WIDTH, DIALOG_HEIGHT);
		dlg.setMinimumSize(new Dimension(DIALOG_WIDTH_MIN, DIALOG_HEIGHT_MIN));
	    
    	// Shown last, after the close listener, bounds and minimum size are in place.
    	dlg.setVisible(true);
	}
	
	/**
	 * Casts the root pane's parent to JDialog, which holds when the panel is hosted by showDialog;
	 * anywhere else the cast throws ClassCastException. Bounds are stored before dispose so the
	 * next showDialog restores them.
	 */
	private void closeDialog() {
		JDialog parent = (JDialog) getRootPane().getParent();
		THEMIS.saveWindowSizeAndLocation(DIALOG_CODE, parent);
		parent.dispose();
	}

}
