package at.grid.themis.application.filter;

import at.grid.cms.content.KeytableRecord;
import at.grid.cms.element.CmsElement;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.ui.CheckableItem;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.filter.ThemisFilterBoolean;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdesktop.swingx.JXDatePicker;

/**
 * Panel that edits the application's shared filter in place; every change is passed to the filter
 * with this panel as the source.
 */
public final class FilterPanel extends JPanel implements ThemisActionListener {
	ThemisProject project = app.getProject();
	/**
	 * The filter is taken once when the panel is built, so all handlers change that same instance.
	 */
	ThemisFilter filter = ThemisApplication.getInstance().getFilter();

	/**
	 * When false, selection events in the location list 3 combo leave the filter unchanged.
	 */
	boolean triggerFilter = true;
	
    /**
     * The filter element last loaded or saved; an id above 0 marks one that is already stored.
     */
    CmsBasicElement currentFilterElement = null;

	private JComboBox<CheckableItem<CmsBasicElement>> fldContact;
	private JComboBox<CheckableItem<CmsBasicElement>> fldEvent;
	private JComboBox<String> fldEventOption;
	private JComboBox<CmsBasicElement> fldFilterElements;
	private JComboBox<CheckableItem<CmsBasicElement>> fldLocBuilding;
	private JXDatePicker fldLocDate1From;
	private JXDatePicker fldLocDate1Until;
	private JXDatePicker fldLocDate2From;
	private JXDatePicker fldLocDate2Until;
	private JXDatePicker fldLocDate3From;
	private JXDatePicker fldLocDate3Until;
	private JComboBox<CheckableItem<CmsBasicElement>> fldLocGroup;
	private JComboBox<CheckableItem<KeytableRecord>> fldLocList1;
	private JComboBox<CheckableItem<KeytableRecord>> fldLocList2;
	private JComboBox<CheckableItem<KeytableRecord>> fldLocList3;
	private JComboBox<CheckableItem<KeytableRecord>> fldLocList4;
	private JComboBox<CheckableItem<CmsBasicElement>> fldLocPlan;
	private JTextField fldObsLangtext1;
	private JTextField fldObsLangtext2;
	private JComboBox<CheckableItem<KeytableRecord>> fldObsList1;
	private JComboBox<CheckableItem<KeytableRecord>> fldObsList2;
	private JComboBox<CheckableItem<KeytableRecord>> fldObsList3;
	private JComboBox<CheckableItem<KeytableRecord>> fldObsRealType;
	
	// Event Handlers
	
	private void fldLocList3ItemStateChanged(ItemEvent evt) {
		// Only SELECTED events are handled, so the DESELECTED event Swing fires for the previously
		// chosen item is not counted as a second change.
		if (evt.getStateChange() == ItemEvent.SELECTED && triggerFilter == true) {
			CheckableItem<KeytableRecord> item = (CheckableItem<KeytableRecord>)evt.getItem();
			// The item's selected flag carries its check state, and the filter entry is updated by
			// record id.
			updateFilterItem(filter.getLocList3(), item.getElement().id, item.selected);
		}
	}

	private void fldLocList4ItemStateChanged(ItemEvent evt) {
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			CheckableItem<KeytableRecord> item = (CheckableItem<KeytableRecord>)evt.getItem();
			updateFilterItem(filter.getLocList4(), item.getElement().id, item.selected);
		}
	}
	
	private void fldLocList3ActionPerformed(ActionEvent evt) {
	}

	private void btnClearEventActionPerformed(ActionEvent evt) {
		filter.getEventId().clear(this);
		// The event option is re-evaluated because its enabled state depends on the event
		// selection that was just cleared.
		fldEventOption.setEnabled(isEventOptionEnabled());
		updateElementFilter(fldEvent, filter.getEventId());
	}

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

	/**
	 * The type filter is shown in fldObsList2, the topic in fldObsList1 and the priority in
	 * fldObsList3.
	 */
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

	private void fldEventDateFromPropertyChange(PropertyChangeEvent evt) {
		// Other property changes of the picker are ignored; only a new date changes whether the
		// event option is enabled.
		if ("date".equals(evt.getPropertyName())) {
			fldEventOption.setEnabled(isEventOptionEnabled());
		}
	}

	private void fldEventDateUntilPropertyChange(PropertyChangeEvent evt) {
		if ("date".equals(evt.getPropertyName())) {
			fldEventOption.setEnabled(isEventOptionEnabled());
		}
	}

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

	private void btnSaveFilterElementActionPerformed(ActionEvent evt) {
		// The name is prefilled only for a stored element; otherwise the dialog starts empty.
		String newName = "";
		if (currentFilterElement != null && currentFilterElement.getId() > 0) {
			newName = currentFilterElement.getTitle();
		}
		newName = Dialogs.getInstance().showInputDialogFilled("dialog.input-filtername", newName);
		// A null result from the dialog ends the method without saving anything.
		if (newName == null) {
			return;
		}
		
		ArrayList<CmsBasicElement> filters = project.getFilter();
		// A saveId of -1 makes saveFilter store a new element. A matching title replaces it only
		// if the user confirms the overwrite. If several titles match and are confirmed, the last
		// one wins.
		long saveId = -1;
        for (CmsBasicElement f : filters) {
        	if (newName.equals(f.getTitle())) {
        		if (Dialogs.getInstance().showConfirmDialog("dialog.confirm-overwrite-filter") == false) {
        			continue;
        		}
        		saveId = f.getId();
        		currentFilterElement = f;
        	}
        }
		// The element returned by saveFilter replaces whatever the loop assigned.
		currentFilterElement = filter.saveFilter(saveId, newName);
		// The list is rebuilt so the new or overwritten name appears.
		populateFilterElements();
	}

	private void btnDeleteFilterElementActionPerformed(ActionEvent evt) {
		CmsBasicElement be = (CmsBasicElement)fldFilterElements.getSelectedItem();
		// Only stored elements (id above 0) are moved to the trash; any other selection does
		// nothing.
		if (be != null && be.getId() > 0) {
			CmsElement.moveToTrash(project, be.getId(), project.getUser());
			populateFilterElements();
		}
	}

	private void btnLoadFilterElementActionPerformed(ActionEvent evt) {
		CmsBasicElement be = (CmsBasicElement)fldFilterElements.getSelectedItem();
		if (be != null && be.getId() > 0) {
			// The filter is loaded before updateAll so the widgets show the loaded values.
			filter.loadFilter(be.getId());
			currentFilterElement = be;
			updateAll();
		}
	}

	private void btnSearchObsLangtext1ActionPerformed(ActionEvent evt) {
		filter.setObsLangtext1(fldObsLangtext1.getText(), this);
	}

	private void btnClearObsLangtext1ActionPerformed(ActionEvent evt) {
		// The field is cleared first so the filter receives the field's now empty text.
		fldObsLangtext1.setText("");
		filter.setObsLangtext1(fldObsLangtext1.getText(), this);
	}

	private void fldObsLangtext1ActionPerformed(ActionEvent evt) {
		filter.setObsLangtext1(fldObsLangtext1.getText(), this);
	}

	/**
	 * Leaving the field commits the text, so it applies without pressing Enter or the search
	 * button.
	 */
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

	private void fldEventActionPerformed(ActionEvent evt) {
	}

	/**
	 * Unlike the event date pickers, this reacts to every property change and not only "date".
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
		// Both pickers are emptied before the range is applied, so the filter gets both bounds as
		// null.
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
		fldLocDate3From.setDate(null);
		fldLocDate3Until.setDate(null);
		setLocDate4Filter();
	}

    /**
     * This code keys both the dialog title resource and the stored window size and location.
     */
    private String DIALOG_CODE = "filterpanel";
    
    public static final int DIALOG_WIDTH = 420;
	public static final int DIALOG_HEIGHT = 335;
	/**
	 * The width can shrink from 420 to 350, but the minimum height equals the default height of
	 * 335, so the dialog can never be made shorter.
	 */
	public static final int DIALOG_WIDTH_MIN = 350;
	public static final int DIALOG_HEIGHT_MIN = 335;	
    
    public void showDialog() {
		JDialog dlg = THEMIS.createDialog(ThemisApplication.getInstance().getProject().getResourceText("dialog." + DIALOG_CODE + ".title"), this, true, true);
		
		THEMIS.setAssistantMoveListener(dlg);
	
    	// Closing the window goes through closeDialog so that its size and location are saved.
    	dlg.addWindowListener(new WindowAdapter() {
    		@Override
    		public void windowClosing(WindowEvent e) {
    			closeDialog();
    		}
	    });
    	// The stored geometry is applied first, with 420 x 335 as the fallback, and the minimum
    	// size is set after it.
    	THEMIS.applyWindowSizeAndLocation(DIALOG_CODE, dlg, DIALOG_WIDTH, DIALOG_HEIGHT);
		dlg.setMinimumSize(new Dimension(DIALOG_WIDTH_MIN, DIALOG_HEIGHT_MIN));
	    
    	dlg.setVisible(true);
	}
	
	private void closeDialog() {
		// This assumes the panel sits directly in the JDialog made by showDialog; any other parent
		// fails this cast.
		JDialog parent = (JDialog) getRootPane().getParent();
		// The geometry is saved before dispose while the dialog still has its final bounds.
		THEMIS.saveWindowSizeAndLocation(DIALOG_CODE, parent);
		parent.dispose();
	}

}
