package at.grid.themis.application.filter;

import at.grid.cms.content.KeytableRecord;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.application.ui.CheckableItem;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.filter.ThemisFilterListItem;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.jdesktop.swingx.JXDatePicker;

public final class FilterPanel extends JPanel implements ThemisActionListener
{
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    ThemisFilter filter = ThemisApplication.getInstance().getFilter();
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/filter/Bundle");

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
    private JComboBox<CheckableItem<KeytableRecord>> fldObsList1;
    private JComboBox<CheckableItem<KeytableRecord>> fldObsList2;
    private JComboBox<CheckableItem<KeytableRecord>> fldObsList3;
    private JComboBox<CheckableItem<KeytableRecord>> fldObsRealType;
    private JTextField fldObsTextFilter;
    private JComboBox<String> fldStatus;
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
     * Rebuilds a check-box combo from keytable tbl and keeps each item's check state by id across
     * the reload. If no project is open, the items are left as they are and only repainted.
     */
    private void loadKeytable(JComboBox fld, String tbl, boolean withNone)
    {
        if ((project != null) && project.isOpen())
        {
            
            // Check states are read before the items are cleared. Without this step, every reload
            // would drop the user's selection. If two items share an id, the later one's state
            // wins.
            Map<Long, Boolean> selected = new HashMap<>();

            for (int i = 0 ; i < fld.getModel().getSize() ; i++)
            {
                CheckableItem<KeytableRecord> ele = (CheckableItem)fld.getModel().getElementAt(i);
                selected.put(ele.getElement().id, ele.selected);
            }            
            
            fld.removeAllItems();
                        
            if (withNone)
            {
                // The id -9 marks the "no selection" entry. Its check state is kept under that id
                // like any other entry.
                KeytableRecord rec = new KeytableRecord(-9L, project.getResourceText("filter.list.no-selection.text"), -1);
                fld.addItem(new CheckableItem<>(rec, selected.getOrDefault(-9L, false)));
            }
            ArrayList<KeytableRecord> recs = project.getKeytable(tbl).toList(app.getSystemLanguage());
            
            for (KeytableRecord rec : recs)
            {
                boolean wasSelected = selected.getOrDefault(rec.id, false);
                fld.addItem(new CheckableItem<>(rec, wasSelected));
            }
        }
        
        fld.repaint();
    }

    DefaultComboBoxModel<CheckableItem<CmsBasicElement>> modelLocGroup = new DefaultComboBoxModel<>();

    /**
     * Reloads the location-group combo from the template manager and keeps check states by id, as
     * loadKeytable does. It does nothing when no project is open.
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

            // The "no group" entry always comes first and uses id -9. It is built without a stored
            // check state.
            modelLocGroup.addElement(new CheckableItem<>(new CmsBasicElement(-9L, bundle.getString("Location.group.noGroup"))));
                        
            List<DataRecord> locationGroupTemplates = project.getTemplateManger().getLocationGroups(-99L);
            for (DataRecord rec : locationGroupTemplates)
            {
                CmsBasicElement be = new CmsBasicElement(rec);
                boolean wasSelected = selected.getOrDefault(be.getId(), false);
                CheckableItem<CmsBasicElement> item = new CheckableItem<>(be, wasSelected);
                modelLocGroup.addElement(item);
            }            
            
            // updateUI is called because the model was replaced in place. It runs only in the
            // open-project branch.
            fldLocGroup.updateUI();
        }
    }

    DefaultComboBoxModel<CheckableItem<CmsBasicElement>> modelEvent = new DefaultComboBoxModel<>();
    DefaultComboBoxModel<CheckableItem<CmsBasicElement>> modelMap = new DefaultComboBoxModel<>();
    DefaultComboBoxModel<CheckableItem<CmsBasicElement>> modelContact = new DefaultComboBoxModel<>();
    DefaultComboBoxModel<CheckableItem<KeytableRecord>> modelObsType = new DefaultComboBoxModel<>();
    DefaultComboBoxModel<CheckableItem<KeytableRecord>> modelPriority = new DefaultComboBoxModel<>();
    DefaultComboBoxModel<CheckableItem<KeytableRecord>> modelTopic = new DefaultComboBoxModel<>();

    /**
     * Loads the status and visibility drop-down lists from the resource bundle.
     */
    private void loadDropDownLists()
    {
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
        String[] recordArray = records.split(",");
        DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
        model.addElement("-");
        for (String record : recordArray)
        {
            model.addElement(record);
        }
        fld.setModel(model);
    }    

    /**
     * Empties the panel's models and fields first, then clears the filter and pulls its cleared
     * state back into the panel through clearAll.
     */
    public void reset()
    {
        modelEvent.removeAllElements();
        fldEventDateFrom.setDate(null);
        fldEventDateUntil.setDate(null);
        fldEventOption.setEnabled(false);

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
                
        clearAll();
    }
    
    private void clearAll()
    {
        filter.clearAll();

        updateAll();
        // This throws IllegalArgumentException if fldFilterElements has no items. It runs after
        // updateAll, so the filter's own state is already reflected.
        fldFilterElements.setSelectedIndex(0);
    }   
    
    /**
     * Copies the current filter state into every field. triggerFilter is false for the whole copy
     * and is set back to true only at the end. If any call in between throws, it stays false.
     */
    public void updateAll()
    {
        triggerFilter = false;

        
        filter.setExternalModification(false);
        updateElementFilter(fldEvent, filter.getEventId());
        updateElementFilter(fldLocPlan, filter.getPlanId());
        updateElementFilter(fldLocBuilding, filter.getLocBuildingId());
        updateElementFilter(fldContact, filter.getCompanyId());
        
        updateKeytableFilter(fldObsList3, filter.getPriority());
        updateKeytableFilter(fldObsList1, filter.getTopic());
        updateKeytableFilter(fldObsList2, filter.getObsType());
        updateKeytableFilter(fldObsRealType, filter.getObsRealType());
        
        fldDuedate.setDate(filter.getDuedate());
        // The status index must be a valid index into fldStatus, where 0 is the "-" entry. Any
        // other value throws IllegalArgumentException.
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
        
        fldLocationRange.setText(filter.getLocRangeAsString());
        
        fldEventDateFrom.setDate(filter.getEventFromDate());
        fldEventDateUntil.setDate(filter.getEventUntilDate());        
        // This must follow the two date pickers being set, because isEventOptionEnabled reads the
        // pickers rather than the filter's dates.
        fldEventOption.setEnabled(isEventOptionEnabled());
        
        // Only NOTSET, NO and YES are handled. Any other value leaves that flag's radio buttons as
        // they were.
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
        triggerFilter = true;
    }    
    
    /**
     * The event option is enabled when at least one event is chosen or either event date is set.
     */
    private boolean isEventOptionEnabled()
    {
        return (filter.getEventId().isEmpty() == false) || (fldEventDateFrom.getDate() != null) || (fldEventDateUntil.getDate() != null);
    }
    
    /**
     * Checks exactly those items whose id is in the filter's list and unchecks all others. Filter
     * ids with no matching item are ignored. The parameter filter hides the field of the same
     * name.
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
        // The combo is refreshed only when a check state actually changed, so a sync that changes
        // nothing does not rebuild the UI.
        if (changed)
            comboBox.updateUI();
    }
    
    /**
     * This is the same sync as updateKeytableFilter, matched on getId() of the element.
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
    
    private void setEventDateFilter()
    {
        Date dtFrom = fldEventDateFrom.getDate();
        Date dtUntil = fldEventDateUntil.getDate();
        // Either date may be null. Both are passed together with this panel as the source of the
        // change.
        filter.setEventRange(dtFrom, dtUntil, this);
    }
    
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
    
    private void setLocRangeFilter()
    {
        // The raw text of the range field is handed over unparsed together with this panel as the
        // source.
        filter.setLocRangeAsString(fldLocationRange.getText(), this);
    }    
        
    boolean triggerFilter = true;
    /**
     * A checked item adds id to the filter list and an unchecked one removes it. This panel is
     * passed as the source of the change.
     */
    private void updateFilterItem(ThemisFilterListItem item, long id, boolean selected)
    {
        if (selected)
            item.addItem(id, this);
        else 
            item.removeItem(id, this);
    }    

}
