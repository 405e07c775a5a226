/*
 * Reads a QR code through a camera dialog and selects the project locations carrying that code.
 * When nothing matches, the text goes to the system clipboard with a notification. The constructor
 * maps application action ids to button commands: the button starts hidden, hides on project
 * close, and is re-evaluated with TOGGLE_BARCODE on project open or settings change.
 * selectLocationsByBarcode selects every hit and, when all hits lie on one plan, brings that plan
 * forward.
 */
package at.grid.themis.application.action;

import at.grid.cms.storage.DataRecord;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ribbon.DefaultRibbonAction;
import at.grid.themis.application.camera.QRCodeDetector;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class ScanBarcodeAction extends DefaultRibbonAction {

    public ScanBarcodeAction() {
        super(ResourceBundle.getBundle("at/grid/themis/application/action/Bundle"), "CTL_ScanBarcodeAction",
              "at/grid/themis/application/media/qr-code.gif", "MEDIUM");

        // initially, the button is hidden
        putValue("INITIAL_ACTION", "HIDE");

        // allow action invocations to the button
        putValue("HAS_ACTION", true);
        // Keys are the numeric action ids turned into strings by concatenating with an empty
        // string.
        putValue(ThemisAction.PROJECT_OPENED.getAction()+"", "TOGGLE_BARCODE");
        putValue(ThemisAction.PROJECT_CLOSED.getAction()+"", "HIDE");
        putValue(ThemisAction.SETTINGS_CHANGED.getAction()+"", "TOGGLE_BARCODE");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    // Returns silently when the license denies the action for the current application state.
    if (ThemisLicense.isActionDeniedForNoProject(ThemisApplication.getInstance())) return;
    if (ThemisLicense.isActionDeniedForViewer(ThemisApplication.getInstance())) return;

        String barcodeResult = QRCodeDetector.showDialog();
        
        // A cancelled dialog or an empty scan, null or "", does nothing.
        if (barcodeResult != null && !barcodeResult.isEmpty()) {

            // select location by barcode:
            int found = 0;
            // The lookup runs only when the barcode location attribute is in use. Otherwise found
            // stays 0 and the text goes to the clipboard.
            if (ThemisApplication.getInstance().getSettings().getLocationAttribute("barcode").isUsed()) { 
              found = selectLocationsByBarcode(barcodeResult);
            }
            if (found==0) {
                Toolkit.getDefaultToolkit()
                    .getSystemClipboard()
                    .setContents(new StringSelection(barcodeResult), null);
                THEMIS.dismissNotify(5, THEMIS.notify(1,
                        bundle.getString("Barcode.clipboard.title"),
                        bundle.getString("Barcode.clipboard.text")));
            } else if (found>1) {
                // A single hit needs no message here, because selectLocationsByBarcode has already
                // selected and shown it.
                ThemisApplication.getInstance().getDialog().showInfoDialog("Mehrere Gegeänstände mit dem QR-Code '"+barcodeResult+"' gefunden.");
            }
        }
    }

    /**
     * Returns the number of matching locations, grouping their ids by plan id.
     */
    private int selectLocationsByBarcode(String barcode) {    
      Map<Long, List<Long>> planMap=  new HashMap<>();
      ArrayList<Long> locIds = new ArrayList<>();
      for (DataRecord r : ThemisApplication.getInstance().getProject().getLocationByQrCode(barcode, -1L)) {
        long locId = r.getLong("meta_id");
        locIds.add(locId);
        // Records without an idplan are grouped under key -1.
        long planId = r.getLong("idplan", -1L);
        if (!planMap.containsKey(planId)) {
          List<Long> locs = new ArrayList<>();
          locs.add(locId);
          planMap.put(planId, locs);
        } else {
          planMap.get(planId).add(locId);
        }
      }
      if (locIds.size() >0 ) {
        // All hits are selected at once, with this action as the source.
        ThemisApplication.getInstance().getProject().getSelectionManager().setSelectedLocations(locIds, true, this);
        
        // Navigation happens only when every hit shares one plan. With one hit on plan 7, that
        // location is shown in the plan. With two hits on plan 7, PLAN_SELECTED is raised for 7.
        // With hits on plans 7 and 9, or a single key of -1, the code only selects.
        if (planMap.keySet().size()==1) {
          long planId = planMap.keySet().iterator().next();
          if (planId >= 0) {
            List<Long> locs = planMap.get(planId);            
            if (locs.size() == 1) {
              ThemisActions.showLocationInPlan(planId, locs.get(0));   
            } else {
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_SELECTED.setId(planId));
          }
        }
      }
      }
      return (locIds.size());
    }        
    
}
