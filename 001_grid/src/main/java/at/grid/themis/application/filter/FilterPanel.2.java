package at.grid.themis.application.filter;

import at.grid.cms.content.KeytableRecord;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.application.ui.CheckableItem;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.settings.ThemisSettings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class FilterPanel extends JPanel implements ThemisActionListener 
{
    /**
     * These references are read once, when the panel is created. Every later call uses these same
     * objects.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    ThemisSettings settings = app.getSettings();
    ThemisFilter filter = ThemisApplication.getInstance().getFilter();
    /**
     * getBundle throws MissingResourceException if the bundle cannot be found, so the panel cannot
     * be created without it.
     */
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/filter/Bundle");

    // fields for filter - events
    DefaultComboBoxModel<CheckableItem<CmsBasicElement>> modelEvent = new DefaultComboBoxModel<>();
    // fields for filter - location and contacts
    DefaultComboBoxModel<CheckableItem<CmsBasicElement>> modelMap = new DefaultComboBoxModel<>();
    DefaultComboBoxModel<CheckableItem<CmsBasicElement>> modelBuilding = new DefaultComboBoxModel<>();
    DefaultComboBoxModel<CheckableItem<CmsBasicElement>> modelContact = new DefaultComboBoxModel<>();
    
    /**
     * null means no stored filter is chosen.
     */
    CmsBasicElement currentFilterElement = null;

    private JButton btnEventFilter;
    private JButton btnLocFilter;
    private JButton btnObsFilter;
    private JComboBox<CheckableItem<CmsBasicElement>> fldContact;
    private JComboBox<CmsBasicElement> fldFilterElements;
    private JComboBox<CheckableItem<CmsBasicElement>> fldLocBuilding;
    private JComboBox<CheckableItem<KeytableRecord>> fldLocList1;
    private JComboBox<CheckableItem<KeytableRecord>> fldLocList2;
    private JComboBox<CheckableItem<KeytableRecord>> fldLocList3;
    private JComboBox<CheckableItem<KeytableRecord>> fldLocList4;
    private JComboBox<CheckableItem<CmsBasicElement>> fldLocPlan;
    private JComboBox<CheckableItem<KeytableRecord>> fldObsList1;
    private JComboBox<CheckableItem<KeytableRecord>> fldObsList2;
    private JComboBox<CheckableItem<KeytableRecord>> fldObsList3;
    private JComboBox<CheckableItem<KeytableRecord>> fldObsRealType;
    private JLabel lblLocBarcode;
    private JLabel lblLocDate1;
    private JLabel lblLocDate2;
    private JLabel lblLocDate3;
    private JLabel lblLocDate4;
    private JLabel lblLocFlag1;
    private JLabel lblLocFlag2;
    private JLabel lblLocFlag3;
    private JLabel lblLocFlag4;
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
    private JLabel lblObsAmount;
    private JLabel lblObsCode1;
    private JLabel lblObsFreetext1;
    private JLabel lblObsFreetext2;
    private JLabel lblObsFreetext3;
    private JLabel lblObsLangtext1;
    private JLabel lblObsLangtext2;
    private JLabel lblObsList1;
    private JLabel lblObsList2;
    private JLabel lblObsList3;
    private JPanel panelCategory;
    private JPanel panelContact;
    private JPanel panelDueDate;
    private JPanel panelEventFilter;
    private JPanel panelLocBarcode;
    private JPanel panelLocFlag1;
    private JPanel panelLocFlag2;
    private JPanel panelLocFlag3;
    private JPanel panelLocFlag4;
    private JPanel panelLocGroup;
    private JPanel panelLocList1;
    private JPanel panelLocList2;
    private JPanel panelLocList3;
    private JPanel panelLocList4;
    private JPanel panelLocLongtext1;
    private JPanel panelLocLongtext2;
    private JPanel panelLocLongtext3;
    private JPanel panelLocLongtext4;
    private JPanel panelLocText1;
    private JPanel panelLocText2;
    private JPanel panelLocText3;
    private JPanel panelLocText4;
    private JPanel panelLocationDates1;
    private JPanel panelLocationDates2;
    private JPanel panelLocationDates3;
    private JPanel panelLocationDates4;
    private JPanel panelLocationFilter;
    private JPanel panelObsAmount;
    private JPanel panelObsCode;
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

    private void populateFilterElements() 
    {
        // -1 means nothing was selected. The chosen entry is matched by id, so after a reload
        // currentFilterElement points at the new instance with the same id.
        long idSel = -1;
        if(currentFilterElement != null)
            idSel = currentFilterElement.getId();

        // The raw cast is needed because the combo box was declared with an element type, but its
        // model is used as a DefaultComboBoxModel so it can be cleared and refilled.
        DefaultComboBoxModel<CmsBasicElement> m = (DefaultComboBoxModel)fldFilterElements.getModel();
        m.removeAllElements();
        // The "-" entry always comes first, so the list is never empty, even when the project has
        // no stored filters.
        m.addElement(new CmsBasicElement(-1L, "-"));
        for(CmsBasicElement be : project.getFilter())
        {
            m.addElement(be);
            if(be.getId() == idSel)
                currentFilterElement = be;
        }
        // A null currentFilterElement clears the selection.
        fldFilterElements.setSelectedItem(currentFilterElement);
    }

    @Override
    public void onAction(ThemisAction action) 
    {
        // prevent invalid re-actions
        if(action.getSource() == this)
            return;
        
        switch (action.getAction()) 
        {
            case 102:
            {
                if(filter.hasCurrentPlanFilter())
                {
                    filter.setCurrentPlanFilter();
                    // This panel is named as the source, so the echo of this action is dropped by
                    // the check above.
                    app.getActionProvider().invokeAction(ThemisAction.FILTER_CHANGED.from(this, "after plan selected"), true);
                }
                break;
            }
            case 1100:
            {
                // The trigger stays off while every model is refilled, so one reload does not fire
                // a filter change per step. It is turned on again only if all steps below finish
                // without throwing.
                filter.setTriggerEnabled(false);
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
                // Defaults to panel 1 when the project has no stored value. A value that is not a
                // number makes parseInt throw before the trigger is turned on again.
                String filterOpened = project.getProjectProperty("display.filter", "1");
                showPanel(Integer.parseInt(filterOpened));
                filter.setTriggerEnabled(true);
                break;
            }
            case 1101:
            {
                reset();
                break;
            }
            case 1102:
            {
                // Refreshes only the keytable lists, location groups and attribute labels. Events,
                // plans and contacts keep their current entries and checks.
                loadKeytables();
                loadLocationGroups();
                handleAttributeVisibility();
                updateAttributeNames();
                break;
            }
            case 1110:
            {
                if(action.getSource() != this)
                    updateAll();
                break;
            }
            case 1111:
            {
                populateFilterElements();
                break;
            }

            default:
            {
                // Only the first matching subject is handled. An action that deals with more than
                // one reloads only the first list that matches.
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
     * Observation panels use different attribute keys than their names suggest. Code maps to
     * text1, Freetext1 to Freetext3 map to text2 to text4, and Topic, Category and Priority map to
     * list1 to list3. updateAttributeNames must use the same mapping.
     */
    private void handleAttributeVisibility()
    {
        // location attributes
        panelLocGroup.setVisible(settings.getLocationAttribute("group").isUsed());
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
        panelObsFreetext1.setVisible(settings.getObservationAttribute("text2").isUsed());
        panelObsFreetext2.setVisible(settings.getObservationAttribute("text3").isUsed());
        panelObsFreetext3.setVisible(settings.getObservationAttribute("text4").isUsed());
        panelObsLangtext1.setVisible(settings.getObservationAttribute("longtext1").isUsed());
        panelObsLangtext2.setVisible(settings.getObservationAttribute("longtext2").isUsed());
        panelObsAmount.setVisible(settings.getObservationAttribute("quantity").isUsed());
        panelStatus.setVisible(settings.getObservationAttribute("done").isUsed());
        panelDueDate.setVisible(settings.getObservationAttribute("duedate").isUsed());
        panelTopic.setVisible(settings.getObservationAttribute("list1").isUsed());
        panelCategory.setVisible(settings.getObservationAttribute("list2").isUsed());
        panelPriority.setVisible(settings.getObservationAttribute("list3").isUsed());
        panelObsRisk.setVisible(settings.getObservationAttribute("assessment").isUsed());
        panelContact.setVisible(settings.getObservationAttribute("responsible").isUsed());
    }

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

        // Same key offset as the observation panels: Code is text1, Freetext1 is text2, and so on.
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
     * The icons load while the panel is being constructed. If the resource is missing, getResource
     * returns null and the constructor fails.
     */
    private ImageIcon iconUp = new ImageIcon(getClass().getResource("/at/grid/themis/application/media/arrow_up24.gif"));
    private ImageIcon iconDown = new ImageIcon(getClass().getResource("/at/grid/themis/application/media/arrow_down24.gif"));

    /**
     * The panel matching id toggles: it opens if it was hidden and closes if it was open. The
     * other two are always hidden. For example, showPanel(2) while the location panel is open
     * leaves all three closed, but 2 is still stored as the open panel.
     */
    private void showPanel(int id)
    {
        panelEventFilter.setVisible(id == 1 && !panelEventFilter.isVisible());
        // The down arrow marks an open panel and the up arrow a closed one.
        btnEventFilter.setIcon(panelEventFilter.isVisible() ? iconDown : iconUp);
        
        panelLocationFilter.setVisible(id == 2 && !panelLocationFilter.isVisible());
        btnLocFilter.setIcon(panelLocationFilter.isVisible() ? iconDown : iconUp);
        
        panelObservationFilter.setVisible(id == 3 && !panelObservationFilter.isVisible());
        btnObsFilter.setIcon(panelObservationFilter.isVisible() ? iconDown : iconUp);

        // The choice is only kept while a project is open.
        if(project != null && project.isOpen())
        {
            project.setProjectProperty("display.filter", id + "");
        }

        // Relays out the panel so the change in visibility takes effect.
        validate();
    }

    /**
     * Rebuilds the event list and keeps each entry's check mark by element id. New events start
     * unchecked, and events that no longer exist are dropped.
     */
    private void loadEvents()
    {
        // save selected IDs
        Map<Long, Boolean> selected = new HashMap<>();
        for(int i = 0; i < modelEvent.getSize(); i++)
        {
            CheckableItem<CmsBasicElement> ele = modelEvent.getElementAt(i);
            // Duplicate ids keep the check state of the last entry.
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
	// The "no plan" entry with id -9 is always first and always starts unchecked, whatever its
	// state before the reload.
	modelMap.addElement(new CheckableItem<>(
            new CmsBasicElement(-9L, bundle.getString("Location.plan.noPlan")), false));
        for(CmsElementSummary ele : project.getPlans())
        {
            CmsBasicElement item = ele.toBasicElement();
            boolean wasSelected = selected.getOrDefault(ele.getId(), false);
            modelMap.addElement(new CheckableItem<>(item, wasSelected));
        }
        // Makes the combo box redraw with the refilled model.
        fldLocPlan.updateUI();
    }
    
    /**
     * Works the same way as loadMaps, but has no "no plan" entry.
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
     * Contacts are all company elements, sorted by name. Check marks are kept by id, as in the
     * other lists.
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

        CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), false);
        s.setElementtypes("company");
        s.addSelectAttribute(project.getDefaultElement("company").getAttribute("name"));
        s.addSelectTitle("meta_title");
        s.setSort("ele.name");

        SearchResult result = s.search();

        // fill with new IDs
        modelContact.removeAllElements();
        // The "no selection" entry with id -9 keeps its previous check state, unlike the -9 entry
        // in the plan list.
        modelContact.addElement(new CheckableItem<>(
            new CmsBasicElement(-9L, project.getResourceText("filter.list.no-selection.text")),
            selected.getOrDefault(-9L, false)));
        for(DataRecord rec : result.getResult())
        {
            // A check mark carries over only if the "meta_id" column equals the id the item was
            // stored under.
            boolean wasSelected = selected.getOrDefault(rec.getLong("meta_id"), false);
            modelContact.addElement(new CheckableItem<>(new CmsBasicElement(rec), wasSelected));
        }
        fldContact.updateUI();
    }

    // fill the keytable based list fields
    private void loadKeytables()
    {
        loadKeytable(fldObsList1, "topic", true);
        loadKeytable(fldObsList2, "observationtype", true);
        loadKeytable(fldObsList3, "priority", true);
        // Only the obstype list is loaded with the flag set to false.
        loadKeytable(fldObsRealType, "obstype", false);

        loadKeytable(fldLocList1, "list1", true);
        loadKeytable(fldLocList2, "list2", true);
        loadKeytable(fldLocList3, "list3", true);
        loadKeytable(fldLocList4, "list4", true);
    }
}
