package at.grid.themis.application.filter;

import at.grid.cms.content.KeytableRecord;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.application.ui.CheckableItem;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.filter.ThemisFilter;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;

/**
 * Panel with the filter controls. Its event handlers push the values of the
 * form fields into the shared filter.
 */
public final class FilterPanel extends javax.swing.JPanel implements ThemisActionListener 
{
    /**
     * Used for the display settings and the warning dialog in the status handler.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    /**
     * This is read once, when the panel is built. If the application later swaps in another filter
     * object, this panel keeps writing to the old one.
     */
    ThemisFilter filter = ThemisApplication.getInstance().getFilter();
    
    /**
     * When false, the handlers that test this flag leave the filter alone. Handlers that do not
     * test it still push their values. So setting the flag silences only part of the panel.
     */
    boolean triggerFilter = true;
    private org.jdesktop.swingx.JXDatePicker fldDuedate;
    private org.jdesktop.swingx.JXDatePicker fldEventDateFrom;
    private org.jdesktop.swingx.JXDatePicker fldEventDateUntil;
    private javax.swing.JComboBox<String> fldEventOption;
    private javax.swing.JTextField fldLocBarcode;
    private javax.swing.JTextField fldLocLangtext1;
    private javax.swing.JTextField fldLocLangtext2;
    private javax.swing.JTextField fldLocLangtext3;
    private javax.swing.JTextField fldLocLangtext4;
    private javax.swing.JTextField fldLocText1;
    private javax.swing.JTextField fldLocText2;
    private javax.swing.JTextField fldLocText3;
    private javax.swing.JTextField fldLocText4;
    private javax.swing.JTextField fldLocationRange;
    private javax.swing.JTextField fldLocationTextFilter;
    private javax.swing.JTextField fldObsAmount;
    private javax.swing.JTextField fldObsCode;
    private javax.swing.JTextField fldObsFreetext1;
    private javax.swing.JTextField fldObsFreetext2;
    private javax.swing.JTextField fldObsFreetext3;
    private javax.swing.JTextField fldObsRisk;
    private javax.swing.JTextField fldObsTextFilter;
    private javax.swing.JComboBox<String> fldStatus;
       
     
    /**
     * The panel numbers used here are 1 for events, 2 for locations and 3 for observations. The
     * location and observation buttons below pass 2 and 3.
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
    
    private void fldEventOptionItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldEventOptionItemStateChanged

        // A combo box fires DESELECTED for the old entry and SELECTED for the new one. Acting only
        // on SELECTED stops the option from being pushed twice. While no event is chosen, the
        // option is kept out of the filter.
        if ( evt.getStateChange() == ItemEvent.SELECTED && !filter.getEventId().isEmpty() ) {
            // The index is passed as is, so it depends on the order of the combo's entries.
            // Reordering them changes what each option means to the filter.
            filter.setEventOption( fldEventOption.getSelectedIndex(), this );
        }
        
    }//GEN-LAST:event_fldEventOptionItemStateChanged

    /**
     * This handler does not test triggerFilter. The option combo is re-enabled or disabled on
     * every state change, including DESELECTED.
     */
    private void fldEventItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldEventItemStateChanged

        // Update the event filter according to the item's selection state
        if ( evt.getStateChange() == ItemEvent.SELECTED ) {
            @SuppressWarnings("unchecked")
            CheckableItem<CmsBasicElement> item = (CheckableItem<CmsBasicElement>)evt.getItem();
            // The combo's SELECTED event stands for a click on the list. Whether the ID goes into
            // or out of the event list follows item.selected, not the event type.
            updateFilterItem( filter.getEventId(), item.getElement().getId(), item.selected );
        }
         
        // Enable/disable the event option depending on the current selection
        fldEventOption.setEnabled( isEventOptionEnabled() );
        
    }//GEN-LAST:event_fldEventItemStateChanged

    /**
     * Only SELECTED is handled, for the same reason as the event option: one change must not
     * update the filter twice.
     */
    private void fldStatusItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldStatusItemStateChanged
        
        if ( evt.getStateChange() == ItemEvent.SELECTED && triggerFilter ) {
            // The status is stored by combo index. The done check below compares against index 4,
            // so reordering the entries breaks both the filter value and the warning. The filter
            // is updated before the warning is shown, so the warning does not hold back or undo
            // the change.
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
     * The picker's action event also fires for a typed date. A null date from the picker is passed
     * on unchanged.
     */
    private void fldDuedateActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldDuedateActionPerformed
        if ( triggerFilter ) {
            filter.setDuedate(fldDuedate.getDate(), this);
        }
    }//GEN-LAST:event_fldDuedateActionPerformed

    private void btnClearDuedateActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnClearDuedateActionPerformed
        // The picker is emptied first so the field matches the filter. The null is then pushed
        // directly, whatever triggerFilter holds.
        fldDuedate.setDate(null);
        filter.setDuedate(null, this);
    }//GEN-LAST:event_btnClearDuedateActionPerformed

    /**
     * Each checkable list keeps one ID collection in the filter. updateFilterItem gets that
     * collection, the clicked element's ID and its check state.
     */
    private void fldContactItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldContactItemStateChanged

        if ( evt.getStateChange() == ItemEvent.SELECTED && triggerFilter ) {
            // The unchecked cast relies on the list holding only CheckableItem<CmsBasicElement>.
            // Another element type fails with a ClassCastException at getElement().getId(), not at
            // the cast.
            @SuppressWarnings("unchecked")
            CheckableItem<CmsBasicElement> item = (CheckableItem<CmsBasicElement>)evt.getItem();
            updateFilterItem( filter.getCompanyId(), item.getElement().getId(), item.selected );
        }

    }//GEN-LAST:event_fldContactItemStateChanged

    private void fldObsList2ItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldObsList2ItemStateChanged
        
        if ( evt.getStateChange() == ItemEvent.SELECTED && triggerFilter )  {
            @SuppressWarnings("unchecked")
            CheckableItem<KeytableRecord> item = (CheckableItem<KeytableRecord>)evt.getItem();
            // KeytableRecord items are keyed by their id field, while the CmsBasicElement lists
            // use getId().
            updateFilterItem( filter.getObsType(), item.getElement().id, item.selected );
        }
        
    }//GEN-LAST:event_fldObsList2ItemStateChanged

    private void fldObsList3ItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldObsList3ItemStateChanged
        if ( evt.getStateChange() == ItemEvent.SELECTED && triggerFilter ) {
            @SuppressWarnings("unchecked")
            CheckableItem<KeytableRecord> item = (CheckableItem<KeytableRecord>)evt.getItem();
            updateFilterItem( filter.getPriority(), item.getElement().id, item.selected );
        }
    }//GEN-LAST:event_fldObsList3ItemStateChanged

    private void fldObsList1ItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldObsList1ItemStateChanged
        if ( evt.getStateChange() == ItemEvent.SELECTED  && triggerFilter ){
            @SuppressWarnings("unchecked")
            CheckableItem<KeytableRecord> item = (CheckableItem<KeytableRecord>)evt.getItem();
            updateFilterItem( filter.getTopic(), item.getElement().id, item.selected );
        }            
    }//GEN-LAST:event_fldObsList1ItemStateChanged

    private void fldLocGroupItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldLocGroupItemStateChanged

        if ( evt.getStateChange() == ItemEvent.SELECTED && triggerFilter ) {
            @SuppressWarnings("unchecked")
            CheckableItem<CmsBasicElement> item = (CheckableItem<CmsBasicElement>)evt.getItem();
            updateFilterItem( filter.getLocGroupId(), item.getElement().getId(), item.selected );
        }
        
    }//GEN-LAST:event_fldLocGroupItemStateChanged

    /**
     * Search, Enter and focus loss all write the same text to the same setter. Only search and
     * focus loss test triggerFilter here.
     */
    private void btnSearchLocFreeTextActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSearchLocFreeTextActionPerformed
        if ( triggerFilter ) {
            filter.setLocFreeText(fldLocationTextFilter.getText(), this);
        }
    }//GEN-LAST:event_btnSearchLocFreeTextActionPerformed

    private void btnClearLocFreeTextActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnClearLocFreeTextActionPerformed
        // Clearing writes an empty string to the filter, not null. The filter gets the same value
        // as from a field the user emptied by hand.
        fldLocationTextFilter.setText("");
        filter.setLocFreeText(fldLocationTextFilter.getText(), this);
    }//GEN-LAST:event_btnClearLocFreeTextActionPerformed

    /**
     * Leaving the field applies the typed text without Enter. Enter followed by leaving the field
     * calls the setter twice with the same text.
     */
    private void fldLocationTextFilterFocusLost(FocusEvent evt) {//GEN-FIRST:event_fldLocationTextFilterFocusLost
        if ( triggerFilter ) {
            filter.setLocFreeText(fldLocationTextFilter.getText(), this);
        }
    }//GEN-LAST:event_fldLocationTextFilterFocusLost

    /**
     * Enter applies the text whatever triggerFilter holds.
     */
    private void fldLocationTextFilterActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldLocationTextFilterActionPerformed
        filter.setLocFreeText(fldLocationTextFilter.getText(), this);
    }//GEN-LAST:event_fldLocationTextFilterActionPerformed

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

    private void btnSearchObsFreetextActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSearchObsFreetextActionPerformed
        filter.setObsFreeText(fldObsTextFilter.getText(), this);
    }//GEN-LAST:event_btnSearchObsFreetextActionPerformed

    private void btnClearObsFreetextActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnClearObsFreetextActionPerformed
        fldObsTextFilter.setText("");
        filter.setObsFreeText(fldObsTextFilter.getText(), this);
    }//GEN-LAST:event_btnClearObsFreetextActionPerformed

    /**
     * The observation text fields apply on focus loss without testing triggerFilter.
     */
    private void fldObsTextFilterFocusLost(FocusEvent evt) {//GEN-FIRST:event_fldObsTextFilterFocusLost
        filter.setObsFreeText(fldObsTextFilter.getText(), this);
    }//GEN-LAST:event_fldObsTextFilterFocusLost

    private void fldObsTextFilterActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldObsTextFilterActionPerformed
        filter.setObsFreeText(fldObsTextFilter.getText(), this);
    }//GEN-LAST:event_fldObsTextFilterActionPerformed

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

    private void fldLocPlanItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldLocPlanItemStateChanged
        
        if ( evt.getStateChange() == ItemEvent.SELECTED && triggerFilter ) {
            // The current-plan flag is cleared before the plan ID list changes. A hand-picked plan
            // therefore replaces that flag rather than adding to it.
            filter.clearCurrentPlanFilterFlag();
            @SuppressWarnings("unchecked")
            CheckableItem<CmsBasicElement> item = (CheckableItem<CmsBasicElement>)evt.getItem();
            updateFilterItem( filter.getPlanId(), item.getElement().getId(), item.selected );
        }
        
    }//GEN-LAST:event_fldLocPlanItemStateChanged

    private void btnClearFilterActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnClearFilterActionPerformed
        // Resets every filter control through one routine. The single clear buttons reset only
        // their own field.
        clearAll();
    }//GEN-LAST:event_btnClearFilterActionPerformed

    private void fldObsRealTypeItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldObsRealTypeItemStateChanged
        
        // This list does not test triggerFilter, unlike the other keytable lists.
        if ( evt.getStateChange() == ItemEvent.SELECTED ){
            @SuppressWarnings("unchecked")
            CheckableItem<KeytableRecord> item = (CheckableItem<KeytableRecord>)evt.getItem();
            updateFilterItem( filter.getObsRealType(), item.getElement().id, item.selected );
        }

    }//GEN-LAST:event_fldObsRealTypeItemStateChanged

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

    private void btnSearchObsAmountActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSearchObsAmountActionPerformed
        // The amount goes to the filter as raw text, empty included. Nothing here parses or checks
        // it as a number.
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
     * Leaving the range field does not apply it. Only Enter and the search button do.
     */
    private void fldLocationRangeFocusLost(FocusEvent evt) {//GEN-FIRST:event_fldLocationRangeFocusLost
    }//GEN-LAST:event_fldLocationRangeFocusLost

    private void fldLocationRangeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldLocationRangeActionPerformed
        // Enter and the search button share one routine, so both read and apply the range the same
        // way.
        setLocRangeFilter();
    }//GEN-LAST:event_fldLocationRangeActionPerformed

    private void btnSearchLocRangeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSearchLocRangeActionPerformed
        setLocRangeFilter();
    }//GEN-LAST:event_btnSearchLocRangeActionPerformed

    private void btnClearLocRangeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnClearLocRangeActionPerformed
        fldLocationRange.setText("");
        // The range is cleared with null, while the text fields are cleared with an empty string.
        filter.setLocRange(null, this);
    }//GEN-LAST:event_btnClearLocRangeActionPerformed

    private void fldLocVisibilityItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldLocVisibilityItemStateChanged
    }//GEN-LAST:event_fldLocVisibilityItemStateChanged

    private void btnSearchLocBarcodeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSearchLocBarcodeActionPerformed
        // The barcode is passed as typed, with no trimming. Surrounding spaces reach the filter.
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

    private void btnSearchObsRiskActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSearchObsRiskActionPerformed
        // The risk value, like the amount, reaches the filter as unparsed text.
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

    private void fldLocBuildingItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldLocBuildingItemStateChanged

        if ( evt.getStateChange() == ItemEvent.SELECTED && triggerFilter ) {
            @SuppressWarnings("unchecked")
            CheckableItem<CmsBasicElement> item = (CheckableItem<CmsBasicElement>)evt.getItem();
            updateFilterItem( filter.getLocBuildingId(), item.getElement().getId(), item.selected );
        }
        
    }//GEN-LAST:event_fldLocBuildingItemStateChanged

    private void btnSearchEventDatesActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSearchEventDatesActionPerformed
        setEventDateFilter();
    }//GEN-LAST:event_btnSearchEventDatesActionPerformed

    private void btnClearEventDatesActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnClearEventDatesActionPerformed
        // Both pickers are emptied before the shared routine runs, so it applies the cleared
        // range. Clearing only one would leave a one-sided date range.
        fldEventDateFrom.setDate(null);
        fldEventDateUntil.setDate(null);
        setEventDateFilter();
    }//GEN-LAST:event_btnClearEventDatesActionPerformed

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

    private void btnSearchLocLangtext2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSearchLocLangtext2ActionPerformed
        // The Langtext fields feed the filter's Longtext setters one to one, by the same number.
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
    }//GEN-LAST:event_fldLocLangtext3FocusLost
   
}
