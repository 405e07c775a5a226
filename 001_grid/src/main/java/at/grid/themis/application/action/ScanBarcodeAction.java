/*
 * Ribbon action that reads a code through the camera dialog and either selects the matching
 * locations or copies the text to the clipboard. Selection is tried only when the location
 * attribute named barcode is in use; if it finds nothing, the text goes to the clipboard with a
 * short notification. Locations are grouped by plan, so a hit on a single plan can be shown
 * directly.
 */
package at.grid.themis.application.action;

import at.grid.cms.storage.DataRecord;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ribbon.DefaultRibbonAction;
import at.grid.themis.application.camera.QRCodeDetector;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.barcode.Barcode;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Action zum Scannen eines Barcodes; wählt passende Verortungen aus oder kopiert den Inhalt in die Zwischenablage.
 */
public class ScanBarcodeAction extends DefaultRibbonAction {

  public ScanBarcodeAction() {
    super(ResourceBundle.getBundle("at/grid/themis/application/action/Bundle"), "CTL_ScanBarcodeAction", 
      "at/grid/themis/application/media/qr-code.gif", "MEDIUM");
    // Keys are the numeric codes of application events and values name the reaction the ribbon
    // applies: HIDE at start and on project close, TOGGLE_BARCODE on project open and settings
    // change.
    putValue("INITIAL_ACTION", "HIDE");
    putValue("HAS_ACTION", true);
    putValue(ThemisAction.PROJECT_OPENED.getAction()+"", "TOGGLE_BARCODE");
    putValue(ThemisAction.PROJECT_CLOSED.getAction()+"", "HIDE");
    putValue(ThemisAction.SETTINGS_CHANGED.getAction()+"", "TOGGLE_BARCODE");
  }

  @Override
  public void actionPerformed(ActionEvent e) {

    // Needs an open project and a non-viewer license; otherwise the action does nothing further.
    if (!ThemisLicense.isActionDeniedForNoProject(ThemisApplication.getInstance()) &&
            !ThemisLicense.isActionDeniedForViewer(ThemisApplication.getInstance())) {

      String barcodeResult = QRCodeDetector.showDialog();
      if (barcodeResult != null && !barcodeResult.isEmpty()) {
        boolean found = false;
        if (ThemisApplication.getInstance().getSettings().getLocationAttribute("barcode").isUsed()) {
          found = selectLocationsByBarcode(barcodeResult);
        }
        if (!found) {
          Toolkit.getDefaultToolkit()
              .getSystemClipboard()
              .setContents(
                new StringSelection(barcodeResult),
                null
              );
          THEMIS.dismissNotify(5, THEMIS.notify(1, 
            bundle.getString("Barcode.clipboard.title"), 
            bundle.getString("Barcode.clipboard.text")));
        }
      }
    }
  }
  
  private boolean selectLocationsByBarcode(String barcode) {
    // planMap groups location ids by plan id; locations without a plan fall under key -1, from the
    // default passed to getLong.
    Map<Long, List<Long>> planMap = new HashMap<>();
    ArrayList<Long> locIds = new ArrayList<>();

    for (DataRecord r : Barcode.findLocationsForBarcode(barcode)) {
      long locId = r.getLong("meta_id");
      locIds.add(locId);
      long planId = r.getLong("idplan", -1l);
      if (!planMap.containsKey(planId)) {
        List<Long> locs = new ArrayList<>();
        locs.add(locId);
        planMap.put(planId, locs);
      }
      else {
        planMap.get(planId).add(locId);
      }
    }

    if (locIds.size() > 0) {
      ThemisApplication.getInstance().getProject().getSelectionManager().setSelectedLocations(locIds, true, this);
      // Only when all hits share one real plan does the view move: one location is shown in its
      // plan, several just select the plan. Example: ids 7 and 9 both on plan 3 give {3=[7,9]}, so
      // plan 3 is selected.
      if (planMap.keySet().size() == 1) {
        long planId = planMap.keySet().iterator().next();
        if (planId >= 0) {
          List<Long> locs = planMap.get(planId);
          if (locs.size() == 1) {
            ThemisActions.showLocationInPlan(planId, locs.get(0));
          }
          else {
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_SELECTED.setId(planId));
          }
        }
      }
      return true;
    }
    return false;
  }
}
