/*
 * Shows one building plan as a background image inside a CmsImagePanel, draws the plan's locations
 * on it, and turns mouse gestures on that panel into edits of the stored locations. Two listener
 * paths feed the class: onAction(Action, Object) receives gestures from the image panel (move,
 * label move, selection, right click, drop, point placed), and onAction(ThemisAction) receives
 * application-wide events that load or reset plans, redraw geometries, or start drawing. loadPlan
 * fills the shared fields plan and planIds, sets the image and redraws all geometries through
 * loadGeometries; reset clears them again. Positions are stored as WKT in plan coordinates: screen
 * points go through screen2Image and then transformIfNecessary or THEMIS.transformGeometryToPlan
 * before saving. The drawing flags externalCall and placeImmediately, the geometry currentGeom and
 * the animation flag fun are kept between calls and decide what the accept button and the popups
 * do.
 */
package at.grid.themis.application.planviewer;

import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.data.Coordinates2D;
import at.grid.data.grid.GridGeometry;
import at.grid.gui.SimpleGeometry;
import at.grid.gui.event.Action;
import at.grid.gui.event.ActionProvider;
import at.grid.ontology.swing.CmsImagePanel;
import at.grid.themis.application.LocationObservationDialog;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.action.ThemisActions;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.project.ImportThemisFilePanel;
import at.grid.themis.application.simpleeditor.plan.LocationCreationActionListener;
import at.grid.themis.application.simpleeditor.plan.PlanActionListenerCreateOnPlan;
import at.grid.themis.application.simpleeditor.plan.PlanActionListenerCreatePhotoDoc;
import at.grid.themis.application.simpleeditor.plan.PlanActionListenerSetPlanReference;
import at.grid.themis.application.ui.ThemisDropTargetListener;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisLogger;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.element.CmsIcon;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsLocationTemplate;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.report.PlanCreator1;
import at.grid.util.ImageHelper;
import at.grid.util.Util;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Point;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.openide.windows.TopComponent;

/**
 * 
 * The Panel is used to load and edit a plan of a building and place/edit the
 * locations within this plan.
 * 
 */
public final class PlanPanel extends javax.swing.JPanel implements ThemisActionListener, at.grid.gui.event.ActionListener {

  /**
   * Plan being shown, or null when none is loaded; most handlers return early or do nothing while
   * it is null. It is set only in loadPlan and cleared in reset.
   */
  CmsPlan plan;

  /**
   * Ids of the non-trashed plans in the current plan's building, in the order getPlansForBuilding
   * returns them; this order is the previous/next order of the navigation buttons. updatePlanIds
   * rebuilds it.
   */
  ArrayList<Long> planIds = new ArrayList<>();
  
  // Current application
  ThemisApplication app = ThemisApplication.getInstance();

  // The current project (derived from ThemisApplication, for conveniance)
  ThemisProject project = app.getProject();

  /**
   * Source of all dialog texts and menu labels below; getString throws MissingResourceException
   * when a key is absent.
   */
  ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/simpleeditor/Bundle");

  // Get the current filter
  ThemisFilter filter = app.getFilter();

  /**
   * Passed to PlanCreator1.loadGeometries on every redraw together with the plan and the
   * calibration flag.
   */
  ArrayList<Long> filteredlocationids = new ArrayList();

  // The image panel
  private CmsImagePanel imagePanel;

  Border buttonDown = BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED);

  Border buttonUp = BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED);

  /**
   * onAction(Action, Object) picks its branch by comparing the incoming action with these fields
   * through equals, so every gesture type registered with the image panel needs its own instance.
   */
  private Action MOVE_ACTION = new Action(100);

  private Action MOVE_LABEL_ACTION = new Action(101);

  /**
   * Kept as a separate int so the selection action is built from one named id.
   */
  private int SELECTION_ACTION_ID = 200;

  private Action SELECTION_ACTION = new Action(SELECTION_ACTION_ID);

  private Action RIGHTCLICK_ACTION = new Action(400);

  /**
   * Only handed to the image panel in case 1200, so it reports a placed point back to onAction;
   * setGeometryAction(null) in the reset paths removes it again.
   */
  private Action PLACE_POINT_ACTION = new Action(500);

  /**
   * Registered as the image panel's drop action; its handler expects the dropped template id as a
   * Long in the object argument.
   */
  private Action DROP_ACTION = new Action(600);

  /**
   * True while a drawing was requested from outside (cases 1200 and 3010).
   * btnAcceptActionPerformed then hands the raw geometry back through CREATE_POINT_IN_PLAN_DONE
   * instead of saving it, and skips transformIfNecessary.
   */
  private boolean externalCall = false;

  /**
   * Set only by case 1200; while true, the PLACE_POINT_ACTION fired after a single click calls
   * btnAcceptActionPerformed at once, so no accept click is needed.
   */
  private boolean placeImmediately = false;

  // Image transparency used to display plan
  private float transparency = 1.0f;

  private HashMap<String, Image> icons = new HashMap();

  /**
   * Read from the location attribute "icon" in loadPlan and updateIcons; when false, the
   * recent-template entries of the action popup get no icon.
   */
  private boolean useIcons = true;

  /** Geometry of the last click or drawing, used by the action popup. */
  SimpleGeometry currentGeom = null;

  /** Popup menu background color (light grey) */
  Color popupBackgroundColor = new Color(240, 240, 240);

  /** Popup menu background color (grey) */
  Color popupBackgroundGrey = new Color(200, 200, 200);

  /** Popup menu background color (green) */
  Color popupBackgroundGreen = new Color(142, 240, 142);

  /** Popup menu background color (yellow) */
  Color popupBackgroundYellow = new Color(242, 242, 142);

  /** Display point size */
  private int pointSize = 20;

  /** True ist die Anzeige der Eckpunkte der Kalibrierung oder false*/
  boolean showCalibPoints = false;
  
  /** Referenz auf die TopComponent (Aktivierung und Titel) */
  TopComponent tc = null;
  
  /** Diese Instanz (für Verwendung in PopUp-Menüs) */
  PlanPanel self = this;

  /**
   * Builds the widgets, inserts the image panel, wires its gesture actions to this object, applies
   * settings and configuration, and finally puts the panel into the empty no-plan state.
   */
  public PlanPanel(TopComponent tc) {
    // Must run first: every widget field used below, such as mainPanel, the labels and the
    // buttons, is created in initComponents.
    initComponents();

    // Referenz übergeben
    this.tc = tc;

    // Panel for plan image and geometries
    imagePanel = new CmsImagePanel(ThemisApplication.getInstance().getProject().getLogger(), true);

    // Image Panel in das Center der mainPanels einbauen und dieses anzeigen
    GridBagConstraints c = new GridBagConstraints();
    // The single grid cell fills in both directions with weight 1.0, so the image panel takes all
    // space of mainPanel.
    c.gridx = 0;
    c.gridy = 0;
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1.0;
    c.weighty = 1.0;

    // Add map panel
    mainPanel.add(imagePanel, c);

    // The image panel is given the two labels so it can show its info text and coordinates in
    // them.
    imagePanel.setDrawImageBorder(true);
    imagePanel.setInfoLabel(lblInfo);
    imagePanel.setCoordinatesLabel(lblCoordinates);
    imagePanel.setBackgroundColor(Color.white);

    // Hide buttons, not drawing yet
    btnAccept.setVisible(false);
    btnCancel.setVisible(false);
    btnEditGeometry.setEnabled(false);
    sliderPlanTransparency.setEnabled(false);

    // This panel registers itself with the provider, so each gesture on the image panel comes back
    // as one of the Action fields above into onAction(Action, Object).
    ActionProvider prov = new ActionProvider();
    prov.register(this);
    imagePanel.setActionProvider(prov);
    imagePanel.setMoveAction(MOVE_ACTION);
    imagePanel.setMoveLabelAction(MOVE_LABEL_ACTION);
    imagePanel.setSelectionAction(SELECTION_ACTION);
    imagePanel.setRightclickAction(RIGHTCLICK_ACTION);
    imagePanel.setDropAction(DROP_ACTION);
    imagePanel.setActionListener(this);
    // Verschieben des Labels erlaubt, außer ini "display.avoid-moving-of-label" = yes
    imagePanel.setAllowMoveLabel(!("yes".equals(app.getConfiguration("display.avoid-moving-of-label", "no"))));
    // Für Viewerlizenz das Draggen abschalten
    boolean allowDrag = !(ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE));
    // Dragging is turned off only for license level NONE exactly; case 1300 repeats the same check
    // when the license changes.
    imagePanel.setDraggable(allowDrag);
    imagePanel.setScaleIcons(true);
    imagePanel.setIconMinimumSize(15);
    imagePanel.setIconSize(ThemisApplication.getInstance().getSettings().getDisplayIconSize());

    // Point size from settings
    pointSize = ThemisApplication.getInstance().getSettings().getDisplayPointSize();

    // A buffer of 50 with the large-plan-buffer setting, 16 otherwise; case 1102 applies the same
    // rule again after settings change.
    imagePanel.setSelectBuffer(app.getSettings().useLargePlanBuffer() ? 50 : 16);

    // Transparenz einlesen
    this.transparency = Float.parseFloat(app.getConfiguration("display.transparency", "1.0"));
    // Slider runs from -100 to 0 and holds minus 100 times the transparency, e.g. a stored 0.65
    // becomes -65; the release handler inverts this. A non-numeric stored value makes
    // Float.parseFloat throw here.
    sliderPlanTransparency.setValue( (int) (-100f * transparency));

    lblInfo.setText("");

    // Popup menu selection colour
    UIManager.put("PopupMenu.selectionBackground", Color.GREEN);
    // UIManager.put changes look-and-feel defaults, so menus and menu items created after this
    // call use green selection backgrounds, not only the ones in this panel.
    UIManager.put("MenuItem.selectionBackground", Color.GREEN);

    // Starts in the empty state: reset clears images and geometries, sets plan to null and hides
    // the labels; through resetDrawingAction it also fires CREATE_POINT_IN_PLAN_DONE.
    reset();

    // Drop target for themis files and location templates
    new DropTarget(imagePanel, new ThemisDropTargetListener(false, false, "themis") {
      // A dropped file is imported only when the license level is not below FULL; otherwise the
      // drop does nothing.
      @Override
      public void dropFileAction(File f, DropTargetDropEvent event) {
        if (!ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL)) {
          new ImportThemisFilePanel(f).showDialog();
        }
      }

      // Only CmsBasicElement data with a known drop location is accepted and reported back as
      // true; any other data, or a missing location, returns false.
      @Override
      public boolean dropAction(final Object transferData, DropTargetDropEvent event) {
        if ( (transferData instanceof CmsBasicElement)) {
          final Point e = event.getLocation();
          if (e != null) {
            // Creating the location opens a dialog, so the work is queued on the event thread to
            // run after the drop event has been handled; the point is read before queuing.
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                dropTemplateOnPlan( ( (CmsBasicElement) transferData).getId(), (int) e.getX(), (int) e.getY());
              }
            });
            return true;
          }
        }

        return false;
      }
    });

    // Vorerst einmal gesperrt.
    btnPlanFilter.setVisible(false);

    // Listen to application actions
    ThemisActionProvider.getInstance().register(this);

    ThemisApplication.getInstance().getProject().getLogger().info("... done initialising " + this.getClass().getName() + " - Version " + ThemisProject.VERSION);
  }

  /**
   * Gesture handler of the image panel. Each branch either saves a changed position, builds a
   * popup for the clicked point, or passes a placed point or dropped template on.
   */
  @Override
  public void onAction(at.grid.gui.event.Action action, Object o) {
    // Each animation thread started by fun1, fun2 or fun3 loops while fun is true, so any gesture
    // on the image panel ends a running animation.
    fun = false;

    // Dragged locations: if any selected geometry fails checkLocation the move is dropped;
    // otherwise the user confirms, and each selected location gets its new position in plan
    // coordinates and is saved. Declining, or a failed check, reloads the stored geometries so the
    // drag is undone on screen.
    if (action.equals(MOVE_ACTION)) {
      // Locations were shifted
      boolean cancelMoveAction = false;

      // Check all selected geometries for invalid positions
      for (SimpleGeometry g : imagePanel.getGeometries()) {
        // The loop goes on after the first invalid geometry, so one warning dialog may appear for
        // each invalid selected geometry.
        if (g.isSelected() && checkLocation(g)) {
          // cancel move action
          cancelMoveAction = true;
        }
      }

      // Ask for confirmation before saving the new positions
      if (!cancelMoveAction && Dialogs.getInstance().showConfirmDialog(bundle.getString("PlanPanel.shiftLocation.text"))) {
        // reselect moved points
        ArrayList<Long> selected = new ArrayList();
        for (SimpleGeometry g : imagePanel.getGeometries()) {
          if (g.isSelected()) {
            selected.add(g.getId());
            // A geometry's id is used as the location id when loading the element to update.
            CmsElement loc = app.getProject().loadElement(g.getId(), app.getProject().getUser());
            // Transform the geometry to plan coordinates
            SimpleGeometry newGeo = THEMIS.transformGeometryToPlan(g, plan, imagePanel);
            loc.setAttributeValue("position", newGeo.toWKT());
            loc.save();
          }
        }

        // Redraw plan with all shifted geometries
        loadGeometries();

        // reselect moved locations
        for (SimpleGeometry g : imagePanel.getGeometries()) {
          // loadGeometries just above replaces the image panel's geometry objects and with them
          // their selection flags, so the ids gathered while saving are used to select the moved
          // locations again.
          if (selected.contains(g.getId())) {
            g.setSelected();
          }
        }
      }
      else {
        // undo change of location by reloading geometries
        loadGeometries();
      }
    }
    else if (action.equals(MOVE_LABEL_ACTION)) {
      // Labels were shifted, geometry of location did not change
      boolean cancelMoveAction = false;

      // Check all selected geometries for invalid positions
      for (SimpleGeometry g : imagePanel.getGeometries()) {
        // checkLocation tests the location geometry, not the label, so a label dragged off the
        // plan is still accepted; unlike a location move, no confirmation is asked.
        if (g.isSelected() && checkLocation(g)) {
          // cancel move action
          cancelMoveAction = true;
        }
      }

      // Save positions of shifted labels
      if (!cancelMoveAction) {
        // reselect moved points
        ArrayList<Long> selected = new ArrayList();
        for (SimpleGeometry g : imagePanel.getGeometries()) {
          if (g.isSelected()) {
            selected.add(g.getId());
            CmsElement loc = app.getProject().loadElement(g.getId(), app.getProject().getUser());
            // Keep label point within plan and transform it to plan coordinates
            at.grid.gui.Point pt = imagePanel.setPointWithinPlan(g.getLabelpoint(), g.getLabel(), g.getDisplay().fontsize);
            SimpleGeometry labelpoint = new SimpleGeometry(1);
            labelpoint.add(pt);
            loc.setAttributeValue("labelposition", THEMIS.transformGeometryToPlan(labelpoint, plan, imagePanel).toWKT());
            loc.save();
          }
        }

        // Redraw plan with all shifted geometries
        loadGeometries();

        // reselect moved locations
        for (SimpleGeometry g : imagePanel.getGeometries()) {
          if (selected.contains(g.getId())) {
            g.setSelected();
          }
        }
      }
      else {
        // undo change of label by reloading geometries
        loadGeometries();
      }
    }
    else if (action.equals(RIGHTCLICK_ACTION)) {
      // Right click: the object is the list of ids under the pointer. The click point goes from
      // screen to image and, for calibrated plans, to plan coordinates and is stored in
      // currentGeom, which showActionPopup reads.
      ThemisLogger.logger.finer("PlanPanel action=rightclick");
      ArrayList<Long> selids = (ArrayList) o;
      // showActionPopup uses "currentGeom" for position of the new location geometry
      SimpleGeometry clickgeo = new SimpleGeometry(1);
      clickgeo.add(imagePanel.screen2Image(action.getX(), action.getY()));
      // Transform to plan coordinates if plan is calibrated
      currentGeom = transformIfNecessary(clickgeo);
      showActionPopup(selids);
    }
    else if (action.equals(SELECTION_ACTION)) {
      // Left click: only positive ids count as locations. Example: clicked [12, -3] keeps [12]; if
      // 12 is already selected its popup opens at once, otherwise it is selected first and then
      // the popup opens.
      ThemisLogger.logger.finer("PlanPanel action=selection");
      ArrayList<Long> clickedIds = (ArrayList) o;
      
      ArrayList<Long> clickedOnLocationIds = new ArrayList<>();
      clickedIds.stream().filter((id) -> (id > 0)).forEach((id) -> {
        clickedOnLocationIds.add(id);
      });

      // Read before any change to the selection, so the cases below compare the click with the
      // earlier selection.
      ArrayList<Long> selectedLocationIds = project.getSelectionManager().getSelectedLocationIds();

      // case: click on empty space
      if (clickedOnLocationIds.isEmpty()) {
        // A click on empty space clears the whole selection.
        project.getSelectionManager().clearSelection(true, this);
      } // case: click on single location
      else if (clickedOnLocationIds.size() == 1) {
        long clickedOnLocationId = clickedOnLocationIds.get(0);

        // case: click on selected location
        if (selectedLocationIds.contains(clickedOnLocationId)) {
          showSelectionPopup(clickedOnLocationId, action.getX(), action.getY());
        } // case click on unselected location
        else {
          project.getSelectionManager().setSelectedLocation(clickedOnLocationId, true, this);
          showSelectionPopup(clickedOnLocationIds.get(0), action.getX(), action.getY());
        }
      } // single selected location was clicked in combination with other locations 
      else if (selectedLocationIds.size() == 1 && clickedOnLocationIds.contains(selectedLocationIds.get(0))) {
        // One selected location among several clicked ones wins: selected [7], clicked [7, 9]
        // shows the popup for 7 instead of the chooser.
        showSelectionPopup(selectedLocationIds.get(0), action.getX(), action.getY());
      } // multiple locations clicked -> choose one of them
      else {
        // Otherwise a chooser lists all clicked locations, e.g. nothing selected and [7, 9]
        // clicked.
        showMultiSelectionPopup(clickedOnLocationIds, action.getX(), action.getY());
      }

    }
    else if (action.equals(PLACE_POINT_ACTION)) {
      // With placeImmediately set (case 1200) the placed point is accepted right away; otherwise
      // this action is ignored.
      if (placeImmediately) {
        btnAcceptActionPerformed(null);
      }
    }
    else if (action.equals(DROP_ACTION)) {
      // The object must be a Long template id; any other type makes the cast throw.
      dropTemplateOnPlan((Long) o, action.getX(), action.getY());
    }
  }

  /**
   * Application event handler that switches on the action's integer code. Codes strictly between
   * 4000 and 4010 (4001 to 4009) are dropped first; 4000 and 4010 still reach the switch.
   */
  @Override
  public void onAction(ThemisAction action) {
    
    if((action.getAction() > 4000) && (action.getAction() < 4010)) {
      // Actions in this range are ignored here
      return;
    }

    switch (action.getAction()) {
      // Load plan
      case 100:
        // Forced load, then the view goes back to full extent with the current transparency.
        loadPlan(action.getId(), true);
        imagePanel.reset();
        imagePanel.setBackgroundTransparency(transparency);
        imagePanel.repaint();
        break;
      // Reset if the given plan is the current plan
      case 101:
        // Acts only when the event names the plan on show. updatePlanIds runs before reset because
        // reset sets plan to null.
        if (plan!=null && action.getId() == plan.getId()) {
          updatePlanIds(plan);
          reset();
          disableBtnsPlanViewerTopComponent();
        }
        break;
      // Load plan unless already loaded
      case 102:
        //Update if parameter is a valid id and this panel is not the source of the call
        if (action.getId() >= 0L && !equals(action.getSource())) {
          // Force load = false
          loadPlan(action.getId(), false);
        }
        break;
      // List of plans changed
      case 103:
        // Without a loaded plan there is no building whose plan list could be refreshed.
        if (plan!=null) {
          updatePlanIds(plan);
          updatePrevNextPlanButtons();
        }
        break;
      // Show plan of location and zoom to its position
      case 104:
        // Loads the location and, if it has a plan relation, shows that plan without forcing a
        // reload and zooms to the stored position.
        long locationid = action.getId();
        CmsElement location = app.getProject().loadElement(locationid, app.getProject().getUser());
        if (!location.getRelationAttribute("plan").isEmpty()) {
          // get relation
          long idplan = location.getRelationAttribute("plan").getFirstElementId();
          loadPlan(idplan, false);
          // Center plan around this position of location
          SimpleGeometry geom = SimpleGeometry.fromWKT(location.getAttributeValue("position"));
          // A plan calibrated for its current file stores positions in plan coordinates, which
          // retransform turns back into image pixels using the image height and the plan geometry;
          // uncalibrated positions are already pixels.
          if (plan.isCurrentPlanfileCalibrated()) {
            imagePanel.zoomTo(geom.retransform(imagePanel.getImageHeight(), plan.getGeometry()));
          } // Plan is not yet calibrated and geometry is in pixel coordinates
          else {
            imagePanel.zoomTo(geom);
          }

        }
        break;
      // Filter or location list changed
      case 302:
      case 501:
      case 651:
      case 1110:
      case 1112:
        // All these codes just redraw the geometries, and only when a plan is loaded.
        updateFilteredLocations();
        break;

      // Selection changed
      case 650:
        // Copies the selection manager's selected locations into the image panel.
        updateSelection();
        break;
      // Reapplies icon and point sizes, then restores the plan named by "project.plan.loaded";
      // "noPlan" or "-1" falls back to the project's first plan if there is one.
      case 1100:
        // Icon and point size from settings
        imagePanel.setScaleIcons(true);
        imagePanel.setIconSize(ThemisApplication.getInstance().getSettings().getDisplayIconSize());
        pointSize = ThemisApplication.getInstance().getSettings().getDisplayPointSize();

        String loadedPlan = project.getProjectProperty("project.plan.loaded", "noPlan");
        if ( "noPlan".equals(loadedPlan) || "-1".equals(loadedPlan)) {
          ArrayList<CmsElementSummary> plans = project.getPlans();
          // set to first plan if available
          if (plans != null && plans.size() > 0) {
            loadedPlan = Long.toString(plans.get(0).getId());
          }
        }
        // Trace: property "-1" with plans [42, 43] becomes "42", which is selected and
        // force-loaded; "-1" with no plans stays "-1", so this branch runs, parses to -1 and loads
        // nothing.
        if (!"noPlan".equals(loadedPlan)) {
          long idPlan = Util.parseLong(loadedPlan, -1);
          if (idPlan > 0) {
            project.getSelectionManager().setCurrentPlan(idPlan, false, this);
            // Lade den gespeicherten Plan
            loadPlan(idPlan, true);
          }

        } // Keinen Plan laden - nur icons und Label aktualisieren
        else {
          updateFilteredLocations();
        }
        break;
      // Back to the empty state with all plan buttons disabled.
      case 1101:
        reset();
        disableBtnsPlanViewerTopComponent();
        break;
      // Clears the filter's search result, rereads the icon setting and redraws; updateIcons
      // already calls loadGeometries once, and updateFilteredLocations redraws again when a plan
      // is loaded.
      case 1102:
        app.getFilter().resetSearchResult();
        updateIcons();
        updateFilteredLocations();
        // Größerer oder kleinerer Auswahlpuffer je nach Einstellung
        imagePanel.setSelectBuffer(app.getSettings().useLargePlanBuffer() ? 50 : 16);
        break;
      // Like case 1100 for sizes, plus the label-moving setting from configuration; no plan is
      // restored here.
      case 1103:
        // Icon and point size from settings
        imagePanel.setScaleIcons(true);
        imagePanel.setIconSize(ThemisApplication.getInstance().getSettings().getDisplayIconSize());
        pointSize = ThemisApplication.getInstance().getSettings().getDisplayPointSize();
        // Verschieben des Labels erlaubt, außer ini "display.avoid-moving-of-label" = yes
        imagePanel.setAllowMoveLabel(!("yes".equals(app.getConfiguration("display.avoid-moving-of-label", "no"))));
        updateIcons();

        updateFilteredLocations();
        break;
      // Place a point on the plan, requested from outside
      case 1200:
        // Needs a loaded plan. Point drawing starts without showing the accept and cancel buttons,
        // and PLACE_POINT_ACTION lets the first placed point be accepted at once and handed back
        // to the caller.
        if (plan==null) {
          Dialogs.getInstance().showInfoDialog(bundle.getString("WARNING_LOAD_PLAN_FIRST"));
          return;
        }
        placeImmediately = true;
        externalCall = true;
        imagePanel.setStatus(2);
        imagePanel.setGeometryAction(PLACE_POINT_ACTION);
        break;
      // Dragging depends on license level
      case 1300:
        // Für Viewerlizenz das Draggen abschalten
        boolean allowDrag = !(ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE));
        // Same rule as in the constructor: only license level NONE disables dragging.
        imagePanel.setDraggable(allowDrag);
        break;
      // Start drawing a point
      case 3002:
        // Codes 3002, 3003 and 3004 start drawing with geometry types 2, 3 and 4, the same types
        // the toolbar buttons use.
        actionStartDrawing(2);
        break;
      // Start drawing a line
      case 3003:
        actionStartDrawing(3);
        break;
      // Start drawing a polygon
      case 3004:
        actionStartDrawing(4);
        break;
      // Start drawing a point, requested from outside
      case 3010:
        // Like 3002, but externalCall makes the accepted geometry go back to the caller; the user
        // still confirms with the accept button.
        if (plan==null) {
          Dialogs.getInstance().showInfoDialog(bundle.getString("WARNING_LOAD_PLAN_FIRST"));
          return;
        }
        externalCall = true;
        actionStartDrawing(2);
        break;
      // Show or toggle calibration points
      case 3012:
        // The reference holds the calibration points. A null flag toggles showCalibPoints; a true
        // flag first clears any shown points and leaves the toggle unchanged. Example: flag null
        // and showCalibPoints false gives true, a redraw, and the points drawn.
        ArrayList<at.grid.gui.Point> points = (ArrayList<at.grid.gui.Point>) action.getReference();
        if (action.getFlag() != null) {
          if (action.getFlag()) {
            PlanCreator1.showCalibrationPoints(imagePanel, null, false);
          }
        } else {
          showCalibPoints = !showCalibPoints;
        }
        updateFilteredLocations();
        PlanCreator1.showCalibrationPoints(imagePanel, points, showCalibPoints);
        break;
      default:
        if (action.equals(SELECTION_ACTION)) {
          updateSelection();
        }
        break;
    }
  }

  /**
   * Create list of planIds with plans in the same building as given plan
   * @param plan 
   */
  private void updatePlanIds(CmsPlan plan) {
    // Rebuilds the list from scratch, skipping trashed plans; e.g. plans 5, 6 (trashed) and 8 give
    // [5, 8].
    this.planIds.clear();
    ArrayList<CmsElementSummary> plansForBuilding = project.getPlansForBuilding(plan.getBuildingId());
    for (CmsElementSummary p : plansForBuilding) {
      if (!p.isTrash()) {
        planIds.add(p.getId());
      }
    }
  }
  
  /**
   * Enables the buttons for navigation between previous/next plan of the same building.
   */
  private void updatePrevNextPlanButtons() {
    if (plan == null || planIds == null) {
      this.btnPreviousPlan.setEnabled(false);
      this.btnNextPlan.setEnabled(false);
    }
    else {
      // indexOf gives -1 when the plan is missing from the list. Example: [5, 8, 9] with plan 8
      // enables both buttons, plan 9 disables next; with -1, previous is off and next is on
      // whenever the list is not empty.
      int idx = planIds.indexOf(plan.getId());
      this.btnPreviousPlan.setEnabled(idx > 0);
      this.btnNextPlan.setEnabled(idx < planIds.size() - 1);
    }
  }
  
  /**
   * A template was dropped on the plan
   *
   * @param templateId
   * @param x
   * @param y
   */
  private void dropTemplateOnPlan(long templateId, int x, int y) {
    // Do not allow dropping for viewer licenses
    if (ThemisLicense.isActionDeniedForViewer(app)) {
      // Viewer licenses leave here quietly, before the plan check, so they never see the load-plan
      // hint.
      return;
    }
    // Without a plan nothing is created. Past this check a new location is built from the template
    // at the drop point, the template is recorded as last and recent one, the editing dialog
    // opens, and the location is selected only if it ended up saved.
    if (plan == null) {
      Dialogs.getInstance().showInfoDialog(bundle.getString("WARNING_LOAD_PLAN_FIRST"));
      return;
    }

    // simple geometry out of mouse coordinates
    SimpleGeometry clickgeo = new SimpleGeometry(1);
    // Screen pixels become image pixels, and for calibrated plans transformIfNecessary turns them
    // into plan coordinates; with plan and geometry both set it does not return null.
    clickgeo.add(imagePanel.screen2Image(x, y));
    // Transform to plan coordinates if plan is calibrated
    clickgeo = transformIfNecessary(clickgeo);

    // create new location
    CmsLocation location = (CmsLocation) project.createElement("location");

    // Get Template
    CmsLocationTemplate template = (CmsLocationTemplate) project.loadElement(templateId, project.getUser());

    // Apply template to location
    template.applyTo(location);

    // Apply templateid
    location.getLongAttribute("templateid").setValue(template.getId());

    // set position
    location.setAttributeValue("position", clickgeo.toWKT());

    // create relation to plan
    location.getRelationAttribute("plan").set(plan);

    // update properties, remember template id
    project.setProjectProperty("lastlocationtemplateid", template.getId() + "");
    // The false flag adds the id to the recent list; showActionPopup later calls the same method
    // with true to drop stale ids.
    project.updateRecentLocTemplatesList(template.getId(), false);

    // Dialog zur Eingabe der Daten öffnen
    if (app.getSettings().getDoCreateNewObservationWithLocation()) {
      // With this setting an observation is created together with the location and both are edited
      // in one dialog.
      CmsObservation obs = project.createObservation(location);
      // models the interaction with the user
      new at.grid.themis.application.LocationObservationDialog().editObservation(location, obs);
    } // Nur die Lage bearbeiten, ohne neue Beobachtung
    else {
      // models the interaction with the user
      new at.grid.themis.application.LocationObservationDialog().editLocation(location);
    }

    // Only a location that ended up saved updates the current event and becomes the selection.
    if (location != null && location.isSaved()) {
      project.getSelectionManager().updateCurrentEvent();

      // select newly created location
      project.getSelectionManager().setSelectedLocation(location.getId(), true, this);
    }
  }

  /**
   * Prüft die Geometrie einer Lage; zeigt eine Warnung und liefert true, wenn sie ungültig ist
   */
  private boolean checkLocation(SimpleGeometry geom) {
    // Tests a geometry in image pixels: its bounding box must lie within 0 to width and 0 to
    // height, inclusive, and it needs enough points for its type. On failure it shows a warning
    // and returns true. Example: a 1000x800 image and a box corner at x = 1005 gives true.
    Coordinates2D corner = geom.getBox().getLowerRight();
    Coordinates2D corner2 = geom.getBox().getUpperLeft();
    int w = imagePanel.getImageWidth();
    int h = imagePanel.getImageHeight();

    at.grid.gui.Point labelpoint = geom.getLabelpoint();

    // Both corners are checked, so any negative coordinate of the box rejects the geometry.
    if (corner.x < 0 || corner.y < 0 || corner2.x < 0 || corner2.y < 0) {
      // Give error: outside of plan
      Dialogs.getInstance().showWarningDialog(bundle.getString("WARNING_OUTSIDE_PLAN"));
      return true;
    } else if (corner.x > w || corner2.x > w || corner.y > h || corner2.y > h) {
      // Give error: outside of plan
      Dialogs.getInstance().showWarningDialog(bundle.getString("WARNING_OUTSIDE_PLAN"));
      return true;
    } // Points
    else if (geom.getType() == 1) {
      // need at least one point
      if (geom.size() < 1) {
        // Give error: need at least 1 points
        Dialogs.getInstance().showWarningDialog(bundle.getString("WARNING_NO_POINT"));
        // Minimum point counts: 1 for type 1, 2 for type 2, 3 for types 3 and 8.
        return true;
      }
    } // Lines at least two points
    else if (geom.getType() == 2) {
      // need at least two points
      if (geom.size() < 2) {
        // Give error: need at least two points
        Dialogs.getInstance().showWarningDialog(bundle.getString("WARNING_LINE_TWO_POINTS"));
        // Example: a type-2 geometry accepted after a single click has one point and ends here.
        return true;
      }
    } // Polygons at least three points
    else if (geom.getType() == 8 || geom.getType() == 3) {
      // need at least three points
      if (geom.size() < 3) {
        // Give error: need at least three points
        Dialogs.getInstance().showWarningDialog(bundle.getString("WARNING_POLY_THREE_POINTS"));
        // Types 8 and 3 share the three-point minimum; any other type gets no point-count check.
        return true;
      }
    }

    // The label point never makes a geometry invalid: both branches return false, the same as the
    // last line.
    if (labelpoint != null) {
      if (labelpoint.getX() < 0 || labelpoint.getY() < 0) {
        // Label outside of plan is tolerated
        return false;
      } else if (labelpoint.getX() > w || labelpoint.getY() > h) {
        // Label outside of plan is tolerated
        return false;
      }
    }

    return false;
  }

  /**
   * Lists every clicked location by its number and title from the datastorage; choosing one
   * selects it both in the selection manager and in the image panel. The menu is placed at x, y
   * relative to this panel.
   */
  private void showMultiSelectionPopup(ArrayList<Long> selids, int x, int y) {
    // Popup to choose one of the clicked locations
    JPopupMenu menu = new JPopupMenu(bundle.getString("PlanPanel.selection.text"));
    menu.setFont(THEMIS.fontLabelBig);

    // Menu Items
    JMenuItem item;

    for (final Long l: selids) {
      long id = l;
      final String lbl = project.getDatastorage().getLocationNumberTitle(id);
      item = createMenuItem(lbl, popupBackgroundColor, false);
      // Copied into a final local so the anonymous listener can capture it.
      final long selid = id;
      item.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // self is used because inside the anonymous listener this would be the listener, not the
          // panel.
          project.getSelectionManager().setSelectedLocation(selid, true, self);
          imagePanel.setSelection(selid);
        }
      });
      menu.add(item);
    }

    // Show at position of mouse
    menu.show(this, x, y + 0);

  }

  /**
   * Popup for one location. "Select" is always offered; for any license level other than NONE,
   * edit, add observation, copy, set done and reset label are added. The later items check the
   * license again when clicked.
   */
  private void showSelectionPopup(long selid, int x, int y) {

    // For license level NONE only selection is offered.
    boolean isLicenseOnlyViewer = ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE);
    
    ThemisLogger.logger.finer("PlanPanel selection popup: prepare");
    
    JPopupMenu  menu = new JPopupMenu(bundle.getString("PlanPanel.selection.text"));
    menu.setFont(THEMIS.fontLabelBig);

    // Menu Items
    JMenuItem item;

    // Select location
    item = createMenuItem(bundle.getString("PlanPanel.select.text"), popupBackgroundColor, false);
    item.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Selecting through the popup also enables the edit-geometry toggle, which starts disabled
        // and is otherwise turned on only in actionStartDrawing while it is selected.
        project.getSelectionManager().setSelectedLocation(selid, true, self);
        imagePanel.setSelection(selid);
        btnEditGeometry.setEnabled(true);
      }
    });
    menu.add(item);
    
    // Permit adding and editing only for non-viewers
    if ( ! isLicenseOnlyViewer ) {
        // Edit location 
        item = createMenuItem(bundle.getString("PlanPanel.edit.text"), popupBackgroundColor, false, new ImageIcon(getClass().getResource("/at/grid/themis/application/media/edit24.gif")));
        item.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                    // The location is loaded again at click time; when loading returns null no
                    // dialog opens.
                    CmsLocation loc = (CmsLocation) project.loadElement(selid, project.getUser());
                    if (loc != null) {
                      // models the interaction with the user
                      new at.grid.themis.application.LocationObservationDialog().editLocation(loc);
                }
            }
        });
        menu.add(item);

        // Add observation 
        item = createMenuItem(bundle.getString("PlanPanel.addObservation.text"), popupBackgroundColor, false, new ImageIcon(getClass().getResource("/at/grid/themis/application/media/add-bw24.gif")));
        item.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // Returns without a dialog when the location cannot be loaded; otherwise the new
            // observation is linked to it and gets the location's next observation number.
            CmsLocation loc = (CmsLocation) project.loadElement(selid, project.getUser());
            if (loc == null) {
              return;
            }
            // Create a new observation
            CmsObservation obs = (CmsObservation) project.createElement("observation");
            obs.setLocation(loc);
            obs.setNumber(loc.getNextObservationNumber());
            // models the interaction with the user
            new at.grid.themis.application.LocationObservationDialog().editObservation(loc, obs);
        }
        });
        menu.add(item);

        // Copy - not for viewer licenses
         if (!ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
           item = createMenuItem(bundle.getString("PlanPanel.copy.text"), popupBackgroundColor, false, new ImageIcon(getClass().getResource("/at/grid/themis/application/media/copy24.gif")));
           item.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
              if (ThemisLicense.isActionDeniedForViewer(app)) {
                return;
              }
              // remember id for pasting
              project.setCopiedLocationId(selid);
              // The copied id is what showActionPopup offers as paste entry, shown there only
              // while the id is greater than zero; the notification is passed to dismissNotify
              // together with 5.
              THEMIS.dismissNotify(5, THEMIS.notify(1, project.getResourceText("notify.location.copy-on-plan.title"), project.getResourceText("notify.location.copy-on-plan.text")));
            }
          });
          menu.add(item);
        }
         
        // Set location done - not for viewer licenses
        if (!ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
          // Lage erledigt
          item = createMenuItem(bundle.getString("PlanPanel.setDone.text"), popupBackgroundGreen, true, new ImageIcon(getClass().getResource("/at/grid/themis/application/media/check-mark-12-24.gif")));
          item.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
              if (ThemisLicense.isActionDeniedForViewer(app)) {
                return;
              }
              // All observations of the location are selected first because reviewObservation(2,
              // ph) works on the selection; afterwards the location itself is selected again.
              CmsLocation loc = (CmsLocation) project.loadElement(selid, project.getUser());
              // Set selected to all observations of this location
              project.getSelectionManager().setSelectedObservations(loc.getRelationAttribute("observations").getElementIds(), false, self);
              // Set done
              ThemisTaskWithDialog.createTaskWithCounter("Beobachtungen erledigt setzen",
                      ph -> {
                    ThemisActions.reviewObservation(2, ph);
              });
              project.getSelectionManager().setSelectedLocation(loc.getId(), true, self);
            }
          });
          menu.add(item);
         }

        // Remove offset of location label
        if (!ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
          item = createMenuItem(bundle.getString("PlanPanel.resetLabel.text"), popupBackgroundColor, false);
          item.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
              if (ThemisLicense.isActionDeniedForViewer(app)) {
                return;
              }
              // Clearing "labelposition" and saving drops the stored label offset; the reload
              // redraws the label at its default place.
              CmsLocation loc = (CmsLocation) project.loadElement(selid, project.getUser());
              // Remove offset
              loc.getAttribute("labelposition").clear();
              loc.save();
              // reload position
              loadGeometries();
            }
          });
          menu.add(item);
        }
    }
    ThemisLogger.logger.finer("PlanPanel selection popup: show");
    menu.show(this, x, y);
  }

  /**
   * Popup new elements or paste copied location
   *
   * @param selids
   */
  private void showActionPopup(ArrayList<Long> selids) {
    // Actions on plan not licensed for NONE
    if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
      // No popup for license level NONE, without a plan, or without a clicked point in
      // currentGeom.
      return;
    }

    // Nothing to do without a plan
    if (plan == null) {
      return;
    }

    // Nothing to do if no geometry was clicked..
    if (currentGeom == null) {
      return;
    }

    // Builds the context menu for a click or a finished drawing at currentGeom in one of three
    // variants: shift the location in edit-geometry mode, add a map reference to a waiting
    // location, or the default create, edit, photo and paste menu.
    JPopupMenu menu = new JPopupMenu(bundle.getString("PlanPanel.selection.text"));
    // Transform to image coordinates to determine popup positions
    SimpleGeometry geom = THEMIS.transformGeometryToPanel(currentGeom, plan, imagePanel);
    at.grid.gui.Point ptImage = geom.getLastPoint();
    // Convert image coordinates into screen coordinates.
    at.grid.gui.Point ptScreen = imagePanel.image2screen(ptImage.getX(), ptImage.getY());

    // Kein Popup, wenn die Geometrie ungültig ist (außerhalb des Planes oder unpassende Anzahl von Punkten)
    if (checkLocation(geom)) {
      // checkLocation has already shown its warning, so no menu appears.
      return;
    }

    // Case: user has selected a location and clicked on plan. Select ACTION: shift location
    if (btnEditGeometry.isSelected() && project.hasEditLocGeometryId()) {
      // Edit-geometry mode with a location waiting for a new geometry offers one entry; the menu
      // opens 30 pixels above the point.
      JMenuItem item;
      // shift location
      item = createMenuItem(bundle.getString("PlanPanel.shiftLocation.text"), popupBackgroundColor, false);
      item.addActionListener(new LocationCreationActionListener(project.getEditLocGeometryId(), currentGeom, plan, false, true, false, false));
      menu.add(item);

      // Show at position of mouse
      int x = (int) ptScreen.getX();
      int y = (int) ptScreen.getY() - 30;
      menu.show(this, x, y);
    } // Case: a location was selected in a list of location - and mapref shall be added/changed
    else if (project.hasAddMapRefToLocId()) {
      // A waiting location object gets a listener that creates it on the plan; when only an id is
      // held, the plan reference is set by id. The cancel entry drops the pending request.
      JMenuItem item;
      item = createMenuItem(bundle.getString("PlanPanel.addMapRefToLoc.text"), popupBackgroundColor, false);
      if (project.getAddMapRefToLoc() != null) {
        item.addActionListener(new PlanActionListenerCreateOnPlan(currentGeom, plan, project.getAddMapRefToLoc()));
      }
      else {
        item.addActionListener(new PlanActionListenerSetPlanReference(currentGeom, plan, project.getAddMapRefToLocId()));
      }

      // 1. add map reference
      menu.add(item);
      // 2. cancel
      item = createMenuItem(bundle.getString("PlanPanel.cancel"), popupBackgroundColor, false);
      item.addActionListener(new java.awt.event.ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          project.clearAddMapRefToLocId();
        }
      });

      menu.add(item);

      int x = (int) ptScreen.getX();
      int y = (int) ptScreen.getY() - 30;
      menu.show(this, x, y);
    } // ACTION: Create & paste location
    else {
      // Default menu: one edit entry per location under the click, then new location, photo
      // document, paste of a copied location and the recent templates.
      JMenuItem item;
      // selids enthält die Lagen an der geklickten Stelle, die bearbeitet werden können
      if (selids != null && !selids.isEmpty()) {
        for (final Long l : selids) {
          final long selid = l;
          String locTitle = project.getDatastorage().getLocationNumberTitle(selid);
          // Long titles are cut: a 70-character title shows its first 58 characters plus "(...)",
          // 63 in all.
          if (locTitle.length() > 60) {
            locTitle = locTitle.subSequence(0, 58) + "(...)";
          }
          item = createMenuItem("Bearbeite " + locTitle, popupBackgroundColor, false, new ImageIcon(getClass().getResource("/at/grid/themis/application/media/edit24.gif")));
          item.addActionListener(e -> {
              CmsLocation loc = (CmsLocation) project.loadElement(selid, project.getUser());
              // nur wenn die Lage noch existiert
              if (loc != null) {
                // Edit location: models the interaction with the user
                new LocationObservationDialog().editLocation(loc);
              }
          });
          menu.add(item);

        }
        // Separator
        menu.addSeparator();
      }


      item = createMenuItem(bundle.getString("PlanPanel.createNewLocation.text"), popupBackgroundColor, false, new ImageIcon(getClass().getResource("/at/grid/themis/application/media/add2_24.gif")));
      // -1 as first argument; the paste and template entries below pass the copied location id or
      // the template id in this place instead.
      item.addActionListener(new LocationCreationActionListener( -1, currentGeom, plan, false, false, false, false));

      // 2. new location
      menu.add(item);

      // 3. separator
      menu.addSeparator();


      // 4. photo document
      item = createMenuItem(bundle.getString("PlanPanel.createFoto.text"), popupBackgroundColor, false, new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_importPictures24.gif")));
      item.addActionListener(new PlanActionListenerCreatePhotoDoc(currentGeom, plan));
      menu.add(item);

      // Show paste menu items if something is in the project's clipboard or recent templates exist
      if ((project.hasCopiedLocationId() ||  project.getRecentLocTemplatesList().size() > 0)) {
        if (project.hasCopiedLocationId()) {
          // A copied id is offered only if it is positive and the location still loads; the entry
          // shows its title in quotes.
          if (project.getCopiedLocationId() > 0) {
            // 5.1 separator
            menu.addSeparator();
            // 5.2 paste copied location
            CmsLocation location = (CmsLocation) project.loadElement(project.getCopiedLocationId(), project.getUser());
            if (location != null) {
              item = createMenuItem(bundle.getString("PlanPanel.paste.text") + " \"" + location.getAttributeValue("title") + "\"",
                      popupBackgroundColor, false);
              item.addActionListener(new LocationCreationActionListener(project.getCopiedLocationId(), currentGeom, plan, true, false, false, false));
              menu.add(item);
            }

          }
        }
        if (project.getRecentLocTemplatesList().size() > 0) {
          // 5.3 recent location list separator
          menu.addSeparator();

          // 5.4 list of recent location templates
          ArrayList<Long> locTemplates = project.getRecentLocTemplatesList();
          // Stale ids are collected here and removed after the loop, so
          // updateRecentLocTemplatesList is not called while that list is being iterated.
          ArrayList<Long> removeIds = new ArrayList<>();
          for (final Long l : locTemplates) {
            long metaid = l;
            // The try covers loading, casting and reading the icon; any exception skips only this
            // template, which then stays in the recent list because it was never added to
            // removeIds.
            try {
              CmsLocationTemplate template = (CmsLocationTemplate) project.loadElement(metaid, project.getUser());

              // Missing or trashed templates get no entry and are queued for removal from the
              // recent list.
              if (template == null || template.isTrash()) {
                removeIds.add(metaid);
                continue;
              }

              // check attribute "icon"
              ImageIcon icon = null;
              // Each link of the chain template, icon relation, icon element, upload attribute,
              // file, image is null-checked; a missing link leaves icon null and the entry shows
              // text only. A found image is scaled to 24x24.
              if (useIcons) {
                RelationAttribute iconRel = template.getRelationAttribute("icon");

                if (iconRel != null) {
                  CmsElementSummary iconSum = iconRel.getFirstElement();

                  if (iconSum != null) {
                    CmsIcon iconEle = (CmsIcon) iconSum.getElement();
                    UploadAttribute iconAtt = iconEle.getUploadAttribute("file");

                    if (iconAtt != null) {
                      File iconFile = iconAtt.getFirstUploadItemFile();

                      if (iconFile != null) {
                        BufferedImage img = ImageHelper.loadImage(iconFile);

                        if (img != null) {
                          icon = new ImageIcon(Util.resizeImage(img, 24, 24, 2));
                        }
                      }
                    }
                  }
                }
              }

              item = createMenuItem(template.getAttributeValue("title") + "", popupBackgroundColor, false, icon);
              item.addActionListener(new LocationCreationActionListener(metaid, currentGeom, plan, false, false, false, false));
              menu.add(item);
            } catch (Exception e) {
              // Skip templates that cannot be loaded
            }
          }
          // Remove all location template ids that are no longer valid
          for (final Long l : removeIds) {
            long removeId = l;
            project.updateRecentLocTemplatesList(removeId, true);
          }
        }
      }

      int countitems = menu.getSubElements().length;

      // Show at position of mouse
      int x = (int) ptScreen.getX();
      // The default menu opens at the point itself, while the other two variants open 30 pixels
      // higher.
      int y = (int) ptScreen.getY();
      menu.show(this, x, y);
    }
  }

  /**
   * Factory method to create menu item with specified text and color
   *
   * @param text Text
   * @param background Background color
   * @param bold Use bold font
   * @return Menu item
   */
  private JMenuItem createMenuItem(String text, Color background, boolean bold) {
    // Same as the four-argument form without an icon.
    return createMenuItem(text, background, bold, null);
  }

  /**
   * Returns an opaque item with the given background, icon and bold or normal label font.
   */
  private JMenuItem createMenuItem(String text, Color background, boolean bold, javax.swing.Icon icon) {
    JMenuItem item = new JMenuItem(text);
    item.setBackground(background);
    item.setIcon(icon);
    // A Swing menu item paints its background color only when opaque, so the colored backgrounds
    // need this.
    item.setOpaque(true);
    item.setMargin(new java.awt.Insets(3, 0, 3, 0));
    if (bold) {
      item.setFont(THEMIS.fontLabelBigBold);
    } else {
      item.setFont(THEMIS.fontLabelBig);
    }
    return item;
  }

  /**
   * Steps one plan forward within planIds, force-loads it and broadcasts PLAN_SELECTED naming this
   * panel as origin. With the current plan missing from the list (index -1) and at least two ids,
   * this loads the first entry.
   */
  private void showNextPlan() {
    if (plan != null && planIds.size() > 1) {
      int idx = planIds.indexOf(plan.getId());
      if (idx < planIds.size() - 1) {
        long newPlanId = planIds.get(idx + 1);
        loadPlan(newPlanId, true);
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_SELECTED.setId(newPlanId).from(this, "next plan selected"));
      }
    }
  }

  /**
   * Mirror of showNextPlan; at index 0, or with the plan missing from the list, nothing happens.
   */
  private void showPreviousPlan() {
    if (plan != null && planIds.size() > 1) {
      int idx = planIds.indexOf(plan.getId());
      if (idx > 0) {
        long newPlanId = planIds.get(idx - 1);
        loadPlan(newPlanId, true);
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_SELECTED.setId(newPlanId).from(this, "previous plan selected"));
      }
    }
  }

  /**
   *
   * @param planid
   * @param forceLoad Set to true to load the plan even if the same plan file is already shown
   */
  private void loadPlan(long planid, boolean forceLoad) {

    // Show plan panel and labels
    mainPanel.setVisible(true);
    lblCoordinates.setVisible(true);
    lblInfo.setVisible(true);

    // An id that is not of element type "plan", or a trashed plan, only sets the current plan id
    // to -1; the plan on show and the field plan stay unchanged.
    String et = project.getDatastorage().getElementtypeById(planid);
    if ( ! "plan".equals(et)) {
      // Reset
      project.setCurrentPlanId( -1);
    } else {
      CmsPlan newplan = (CmsPlan) project.loadElement(planid, project.getUser());

      if (newplan.isTrash()) {
        project.setCurrentPlanId( -1);
        return;
      }
      // Reloads when forced, when nothing is shown, when the shown plan has no file, or when the
      // files differ. Example: an unforced load of another plan sharing the current file does
      // nothing, and plan keeps the old element.
      if (forceLoad || plan == null || plan.getPlanFile() == null || !plan.getPlanFile().equals(newplan.getPlanFile())) {
        try {
          // Change current plan
          if (!planIds.contains(planid)) {
            // The sibling list is rebuilt only when the new plan is not in it, so moving within a
            // building keeps the list while a plan of another building rebuilds it.
            updatePlanIds(newplan);
          }

          project.setCurrentPlanId(planid);
          plan = newplan;
          String planTitle = plan.getTitle();
          long idBuilding = plan.getBuildingId();
          // Default: no building
          String buildingTitle = "";
          // Only positive building ids get a building title; 0 and negative ids keep the empty
          // string.
          if (idBuilding > 0) {
            buildingTitle = project.getDatastorage().getElementTitle(idBuilding);
          }

          // The tab title is kept near 25 characters. Example: a 30-character plan title in a
          // building named with 20 characters keeps 15 plan characters and 25 - 15 - 3 = 7
          // building characters, plus the " / " separator.
          if (planTitle.length() > 25) {
            // planTitle is too long to display within tabpane header
            if (idBuilding < 0) {
              // Plan w/o buildings
              planTitle = planTitle.substring(0, 25);
            } else {
              // A negative building id takes the branch above and keeps 25 plan characters; an id
              // of 0 lands here with an empty building title.
              planTitle = planTitle.substring(0, Math.min(planTitle.length(), 15));
              // Reduce length of building title, while the complete planTitle is displayed
              buildingTitle = buildingTitle.substring(0, Math.min(buildingTitle.length(), (25 - planTitle.length() - 3)));
            }
          }

          // The separator is added only when a building title exists.
          if (!"".equals(buildingTitle)) {
            buildingTitle += " / ";
          }

          // Check if icons shall be used across current project
          useIcons = app.getSettings().getLocationAttribute("icon").isUsed();
          // PlanFile nicht gefunden: im Datenordner des Projektes suchen
          File imagefile = plan.getPlanFile();
          // A plan file missing at its stored path is looked up by name in the project's "data"
          // folder.
          if (imagefile != null) {
            if (!imagefile.exists() ) {
              imagefile = new File(new File(project.getProjectFolder(), "data"),
                      imagefile.getName());
            }
            // A missing file shows an error and clears the background, but the geometries are
            // still loaded below.
            if (!imagefile.isFile()) {
              app.getDialog().showErrorDialog(MessageFormat.format(bundle.getString("WARNING_PLANFILE_MISSING"), imagefile.getName()));
              imagePanel.clearBackgroundImage();
            } else {
              try {
              // Image loading can fail with an exception or run out of memory; OutOfMemoryError is
              // an Error, not an Exception, so it needs its own catch.
              imagePanel.setBackgroundImage(imagefile);
              if (plan.hasGeometry()) {
                // The plan geometry carries the calibration the image panel uses; an uncalibrated
                // plan clears it so no old calibration is kept.
                imagePanel.setGeometry(plan.getGeometry());
              } // unset if not available
              else {
                imagePanel.setGeometry(null);
              }
            }
            catch(Exception e) {
              // Plan image could not be loaded
              app.getDialog().showErrorDialog(MessageFormat.format(bundle.getString("WARNING_CANNOT_LOAD_PLAN_X"), imagefile.getName(), e.getMessage()));
              e.printStackTrace();
            }
            catch(OutOfMemoryError err) {
                // Not enough memory for plan image
                app.getDialog().showErrorDialog("error.notEnoughRam");
            }

            }
          } // no plan file: remove background image
          else {
            // A plan without a file shows no background image at all.
            imagePanel.removeBackgroundImage();
        }

          // Initial fill with all current events
          updateFilteredLocations();

          // Set previous selection
          updateSelection();

          // Geometries and selection are set before the view goes back to full extent and repaints
          // with the saved transparency.
          imagePanel.reset();
          imagePanel.setBackgroundTransparency(transparency);
          imagePanel.repaint();

          // The window is activated and titled "Plan " plus building and plan title only when a
          // TopComponent was passed in.
          if (tc != null) {
            tc.requestActive();
            tc.setDisplayName("Plan " + buildingTitle + planTitle);
          }

          enableBtnsPlanViewTopComponent();

          updatePrevNextPlanButtons();

        } catch (Exception e) {
          // Any exception above ends in one error dialog; the fields changed before it, such as
          // plan and the current plan id, keep their new values.
          Dialogs.getInstance().showErrorDialog(bundle.getString("WARNING_CANNOT_LOAD_PLAN"), e);
        }
      }
    }
  }

  /**
   * Reset plan, e.g. remove current background image and foreground locations
   */
  private void reset() {
    // Returns the panel to the no-plan state: drawing mode off, background and foreground images
    // and all geometries removed, plan null, labels hidden, title reset.
    ThemisApplication.getLogger().info("Resetting PlanPanel");

    // Reset drawing mode
    resetDrawingAction();

    imagePanel.clearBackgroundImage();
    imagePanel.clearForegroundImages();

    imagePanel.removeGeometries();


    // Remove current plan
    plan = null;

    // Hide the coordinate display
    lblCoordinates.setVisible(false);
    lblInfo.setVisible(false);

    // reset tab title
    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {
        // The title change is queued on the event thread, so it runs after the current event is
        // handled.
        if (tc != null) {
          tc.setDisplayName("Plananzeige");
        }
      }
    });
    // Components were hidden and content removed, so layout and painting are refreshed.
    repaint();
    revalidate();
  }

  /**
   * Reset drawing-mode triggered by button click and reset button activity.
   */
  private void resetDrawingAction() {
    // set drawing off
    externalCall = false;
    // Clears both drawing flags, re-enables and un-toggles the draw buttons, hides accept and
    // cancel, stops drawing in the image panel and removes any geometry action;
    // CREATE_POINT_IN_PLAN_DONE is fired every time, whether or not a request from outside was
    // pending.
    placeImmediately = false;
    // enable buttons
    btnDrawLine.setEnabled(true);
    btnDrawPolygon.setEnabled(true);
    btnDrawPoint.setEnabled(true);

    // hide buttons
    btnAccept.setVisible(false);
    btnCancel.setVisible(false);

    // Toggle buttons off
    btnDrawLine.setSelected(false);
    btnDrawPolygon.setSelected(false);
    btnDrawPoint.setSelected(false);
    // The edit-geometry toggle is switched off as well, so the next popup is not in shift mode.
    btnEditGeometry.setSelected(false);

    // Cancel drawing
    imagePanel.cancelDrawing();
    // No pending geometry action
    imagePanel.setGeometryAction(null);

    // Notify that a pending point placement is finished
    ThemisActionProvider.getInstance().invokeAction(ThemisAction.CREATE_POINT_IN_PLAN_DONE);
  }

  /**
   * Re-read icon usage setting and reload geometries
   */
  private void updateIcons() {
    // Rereads whether locations use icons and redraws at once, whether or not a plan is loaded.
    useIcons = app.getSettings().getLocationAttribute("icon").isUsed();
    loadGeometries();
  }

  /**
   * Reload geometries if a plan is loaded
   */
  private void updateFilteredLocations() {
    // Redraws only with a loaded plan.
    if (plan == null) {
      return;
    }
    loadGeometries();
  }

  /**
   * Apply current location selection to the image panel
   */
  private void updateSelection() {
    // Pushes the selection manager's location ids into the image panel.
    ArrayList<Long> locationIds = project.getSelectionManager().getSelectedLocationIds();
    imagePanel.setSelection(locationIds);
  }

  /**
   * Load geometries of all locations on the current plan
   */
  private void loadGeometries() {
    // Redraws through PlanCreator1 with the current plan, the filter list and the
    // calibration-point flag, so a change of showCalibPoints shows on the next call.
    PlanCreator1.loadGeometries(app, imagePanel, plan, project, 1.0f, filteredlocationids, showCalibPoints, null);
  }

  /**
   * Start drawing action depending on geometry-type
   *
   * @param geomDrawType
   */
  private void actionStartDrawing(int geomDrawType) {
    // Clear pending map reference request
    project.clearAddMapRefToLocId();

    // Do not allow draw actions for viewer and non-logged in users
    if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
      // Clears any pending map-reference request first, then refuses drawing for license level
      // NONE.
      return;
    }

    // Zeichnen geht nur bei offenem Projekt und nicht während bereits gezeichnet wird.
    if ( ( ! btnEditGeometry.isSelected()) && (!project.isOpen() || imagePanel.isDrawing())) {
      // Outside edit-geometry mode, drawing is refused when no project is open or a drawing is
      // running, and all three draw toggles go off; with edit-geometry selected drawing always
      // starts.
      btnDrawPoint.setSelected(false);
      btnDrawLine.setSelected(false);
      btnDrawPolygon.setSelected(false);

    } // Start drawing
    else {
      // Show correct buttons
      btnDrawPoint.setSelected(geomDrawType == 2);
      // Example for type 3: the point toggle is unselected but stays enabled, the line button
      // stays enabled and the polygon button is disabled; type 2 selects the point toggle and
      // disables line and polygon.
      btnDrawLine.setEnabled(geomDrawType == 3);
      btnDrawPolygon.setEnabled(geomDrawType == 4);

      // Set visible end drawing buttons
      btnAccept.setVisible(true);
      btnCancel.setVisible(true);

      // During drawing the edit-geometry toggle stays enabled only if it is already selected.
      btnEditGeometry.setEnabled(btnEditGeometry.isSelected());

      // Start drawing geometry
      imagePanel.setStatus(geomDrawType);
    }
  }

  private void startPlanCoordinates() {
  }

  /**
   * This method is called from within the constructor to initialize the form.
   * WARNING: Do NOT modify this code. The content of this method is always
   * regenerated by the Form Editor.
   */
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    centerPanel = new javax.swing.JPanel();
    panelOverlay = new javax.swing.JPanel();
    panelZoomButtons = new javax.swing.JPanel();
    btnFullExt = new javax.swing.JButton();
    btnZoomOut = new javax.swing.JButton();
    btnZoomIn = new javax.swing.JButton();
    panelTopButtons = new javax.swing.JPanel();
    btnDrawPoint = new javax.swing.JToggleButton();
    btnDrawLine = new javax.swing.JToggleButton();
    btnDrawPolygon = new javax.swing.JToggleButton();
    btnEditGeometry = new javax.swing.JToggleButton();
    lblEmpty1 = new javax.swing.JLabel();
    btnAccept = new javax.swing.JButton();
    btnCancel = new javax.swing.JButton();
    lblEmpty3 = new javax.swing.JLabel();
    jPanel1 = new javax.swing.JPanel();
    jLabel1 = new javax.swing.JLabel();
    sliderPlanTransparency = new javax.swing.JSlider();
    btnPreviousPlan = new javax.swing.JButton();
    btnPlanList = new javax.swing.JButton();
    btnNextPlan = new javax.swing.JButton();
    panelCoord = new javax.swing.JPanel();
    btnPlanFilter = new javax.swing.JButton();
    jLabel2 = new javax.swing.JLabel();
    lblInfo = new javax.swing.JLabel();
    lblCoordinates = new javax.swing.JLabel();
    mainPanel = new javax.swing.JPanel();

    setMinimumSize(new java.awt.Dimension(300, 100));
    setLayout(new java.awt.BorderLayout());

    // OverlayLayout stacks the children on top of each other; panelOverlay holds the buttons and
    // labels, mainPanel the image panel.
    centerPanel.setLayout(new javax.swing.OverlayLayout(centerPanel));

    panelOverlay.setMinimumSize(new java.awt.Dimension(500, 400));
    panelOverlay.setOpaque(false);
    panelOverlay.setPreferredSize(new java.awt.Dimension(500, 400));
    panelOverlay.setLayout(new java.awt.BorderLayout());

    panelZoomButtons.setOpaque(false);
    panelZoomButtons.setPreferredSize(new java.awt.Dimension(56, 502));
    panelZoomButtons.setLayout(new java.awt.GridBagLayout());

    btnFullExt.setFont(THEMIS.fontButton);
    btnFullExt.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/fullscreen-10-32.gif"))); // NOI18N
    btnFullExt.setToolTipText(org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnFullExt.toolTipText")); // NOI18N
    btnFullExt.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
    btnFullExt.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
    // The zoom and full-extent buttons start disabled and are enabled by
    // enableBtnsPlanViewTopComponent after a plan loads.
    btnFullExt.setEnabled(false);
    btnFullExt.setMaximumSize(new java.awt.Dimension(45, 45));
    btnFullExt.setMinimumSize(new java.awt.Dimension(45, 45));
    btnFullExt.setPreferredSize(new java.awt.Dimension(45, 45));
    btnFullExt.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnFullExtActionPerformed(evt);
      }
    });
    java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
    panelZoomButtons.add(btnFullExt, gridBagConstraints);

    btnZoomOut.setFont(THEMIS.fontButton);
    btnZoomOut.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/zoomOut32.gif"))); // NOI18N
    btnZoomOut.setToolTipText(org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnZoomOut.toolTipText")); // NOI18N
    btnZoomOut.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
    btnZoomOut.setEnabled(false);
    btnZoomOut.setPreferredSize(new java.awt.Dimension(45, 45));
    btnZoomOut.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnZoomOutActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
    panelZoomButtons.add(btnZoomOut, gridBagConstraints);

    btnZoomIn.setFont(THEMIS.fontButton);
    btnZoomIn.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/zoomIn32.gif"))); // NOI18N
    btnZoomIn.setToolTipText(org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnZoomIn.toolTipText")); // NOI18N
    btnZoomIn.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
    btnZoomIn.setEnabled(false);
    btnZoomIn.setPreferredSize(new java.awt.Dimension(45, 45));
    btnZoomIn.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnZoomInActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
    // Weight 1.0 with a NORTH anchor on the last zoom button takes all extra height, keeping the
    // three buttons at the top.
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
    panelZoomButtons.add(btnZoomIn, gridBagConstraints);

    panelOverlay.add(panelZoomButtons, java.awt.BorderLayout.WEST);

    panelTopButtons.setOpaque(false);
    panelTopButtons.setPreferredSize(new java.awt.Dimension(820, 60));
    panelTopButtons.setLayout(new java.awt.GridBagLayout());

    btnDrawPoint.setFont(THEMIS.fontButton);
    btnDrawPoint.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/createPoint32.gif"))); // NOI18N
    btnDrawPoint.setToolTipText(org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnDrawPoint.toolTipText")); // NOI18N
    btnDrawPoint.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
    // The draw buttons start disabled until a plan is loaded.
    btnDrawPoint.setEnabled(false);
    btnDrawPoint.setPreferredSize(new java.awt.Dimension(45, 45));
    btnDrawPoint.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnDrawPointActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridy = 0;
    gridBagConstraints.gridheight = 2;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    panelTopButtons.add(btnDrawPoint, gridBagConstraints);

    btnDrawLine.setFont(THEMIS.fontButton);
    btnDrawLine.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/createLine32.gif"))); // NOI18N
    btnDrawLine.setToolTipText(org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnDrawLine.toolTipText")); // NOI18N
    btnDrawLine.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
    btnDrawLine.setEnabled(false);
    btnDrawLine.setPreferredSize(new java.awt.Dimension(45, 45));
    btnDrawLine.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnDrawLineActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    panelTopButtons.add(btnDrawLine, gridBagConstraints);

    btnDrawPolygon.setFont(THEMIS.fontButton);
    btnDrawPolygon.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/createArea32.gif"))); // NOI18N
    btnDrawPolygon.setToolTipText(org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnDrawPolygon.toolTipText")); // NOI18N
    btnDrawPolygon.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
    btnDrawPolygon.setEnabled(false);
    btnDrawPolygon.setPreferredSize(new java.awt.Dimension(45, 45));
    btnDrawPolygon.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnDrawPolygonActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    panelTopButtons.add(btnDrawPolygon, gridBagConstraints);

    btnEditGeometry.setFont(THEMIS.fontButton);
    btnEditGeometry.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/editgeometry32.gif"))); // NOI18N
    btnEditGeometry.setToolTipText(org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnEditGeometry.toolTipText")); // NOI18N
    btnEditGeometry.setAlignmentY(0.0F);
    btnEditGeometry.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
    btnEditGeometry.setEnabled(false);
    btnEditGeometry.setPreferredSize(new java.awt.Dimension(45, 45));
    btnEditGeometry.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnEditGeometryActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    panelTopButtons.add(btnEditGeometry, gridBagConstraints);

    lblEmpty1.setPreferredSize(new java.awt.Dimension(30, 30));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    panelTopButtons.add(lblEmpty1, gridBagConstraints);

    btnAccept.setFont(THEMIS.fontButton);
    btnAccept.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm32.gif"))); // NOI18N
    btnAccept.setToolTipText(org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnAccept.toolTipText")); // NOI18N
    btnAccept.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
    btnAccept.setPreferredSize(new java.awt.Dimension(45, 45));
    btnAccept.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnAcceptActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    panelTopButtons.add(btnAccept, gridBagConstraints);

    btnCancel.setFont(THEMIS.fontButton);
    btnCancel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/cancel32.gif"))); // NOI18N
    btnCancel.setToolTipText(org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnCancel.toolTipText")); // NOI18N
    btnCancel.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
    btnCancel.setPreferredSize(new java.awt.Dimension(45, 45));
    btnCancel.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnCancelActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    panelTopButtons.add(btnCancel, gridBagConstraints);

    lblEmpty3.setPreferredSize(new java.awt.Dimension(30, 30));
    gridBagConstraints = new java.awt.GridBagConstraints();
    // This empty label takes all spare width, pushing the slider and plan navigation to the right
    // end.
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    panelTopButtons.add(lblEmpty3, gridBagConstraints);

    jPanel1.setOpaque(false);
    jPanel1.setLayout(new java.awt.GridBagLayout());

    jLabel1.setFont(THEMIS.fontLabelSmall);
    org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.jLabel1.text")); // NOI18N
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
    gridBagConstraints.insets = new java.awt.Insets(5, 0, 0, 0);
    jPanel1.add(jLabel1, gridBagConstraints);

    // Range -100 to 0 with snapping to ticks 35 apart; the value is minus 100 times the
    // transparency.
    sliderPlanTransparency.setMajorTickSpacing(35);
    sliderPlanTransparency.setMaximum(0);
    sliderPlanTransparency.setMinimum(-100);
    sliderPlanTransparency.setPaintTicks(true);
    sliderPlanTransparency.setSnapToTicks(true);
    sliderPlanTransparency.setToolTipText("Transparenz f\u00fcr den Planhintergrund einstellen");
    // The constructor replaces this start value with the stored transparency.
    sliderPlanTransparency.setValue(-100);
    sliderPlanTransparency.setMinimumSize(new java.awt.Dimension(80, 30));
    sliderPlanTransparency.setPreferredSize(new java.awt.Dimension(30, 80));
    // Only a mouse release applies a new transparency; the handler reads the slider value at that
    // moment.
    sliderPlanTransparency.addMouseListener(new java.awt.event.MouseAdapter() {
      public void mouseReleased(java.awt.event.MouseEvent evt) {
        sliderPlanTransparencyMouseReleased(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
    jPanel1.add(sliderPlanTransparency, gridBagConstraints);

    panelTopButtons.add(jPanel1, new java.awt.GridBagConstraints());

    btnPreviousPlan.setFont(THEMIS.fontButton);
    btnPreviousPlan.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/nextLeft32.gif"))); // NOI18N
    btnPreviousPlan.setToolTipText(org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnPreviousPlan.toolTipText")); // NOI18N
    btnPreviousPlan.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
    btnPreviousPlan.setPreferredSize(new java.awt.Dimension(45, 45));
    btnPreviousPlan.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnPreviousPlanActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    panelTopButtons.add(btnPreviousPlan, gridBagConstraints);

    btnPlanList.setFont(THEMIS.fontButton);
    btnPlanList.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_ViewProjectLibrary32.gif"))); // NOI18N
    btnPlanList.setToolTipText(org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnPlanList.toolTipText")); // NOI18N
    btnPlanList.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
    btnPlanList.setPreferredSize(new java.awt.Dimension(45, 45));
    btnPlanList.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnPlanListActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
    panelTopButtons.add(btnPlanList, gridBagConstraints);

    btnNextPlan.setFont(THEMIS.fontButton);
    btnNextPlan.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/nextRight32.gif"))); // NOI18N
    btnNextPlan.setToolTipText(org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnNextPlan.toolTipText")); // NOI18N
    btnNextPlan.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
    btnNextPlan.setPreferredSize(new java.awt.Dimension(45, 45));
    btnNextPlan.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnNextPlanActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    panelTopButtons.add(btnNextPlan, gridBagConstraints);

    panelOverlay.add(panelTopButtons, java.awt.BorderLayout.PAGE_START);

    panelCoord.setOpaque(false);
    panelCoord.setLayout(new java.awt.GridBagLayout());

    btnPlanFilter.setFont(THEMIS.fontButton);
    btnPlanFilter.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/filter24.gif"))); // NOI18N
    btnPlanFilter.setToolTipText(org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnPlanFilter.toolTipText")); // NOI18N
    btnPlanFilter.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
    btnPlanFilter.setPreferredSize(new java.awt.Dimension(45, 45));
    btnPlanFilter.addMouseListener(new java.awt.event.MouseAdapter() {
      public void mousePressed(java.awt.event.MouseEvent evt) {
        btnPlanFilterMousePressed(evt);
      }
    });
    btnPlanFilter.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnPlanFilterActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    panelCoord.add(btnPlanFilter, gridBagConstraints);

    org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.jLabel2.text")); // NOI18N
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    panelCoord.add(jLabel2, gridBagConstraints);

    lblInfo.setFont(THEMIS.fontLabel);
    lblInfo.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
    org.openide.awt.Mnemonics.setLocalizedText(lblInfo, org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.lblInfo.text")); // NOI18N
    lblInfo.setToolTipText(org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.lblInfo.toolTipText")); // NOI18N
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    panelCoord.add(lblInfo, gridBagConstraints);

    lblCoordinates.setFont(THEMIS.fontLabel);
    lblCoordinates.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
    org.openide.awt.Mnemonics.setLocalizedText(lblCoordinates, org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.lblCoordinates.text")); // NOI18N
    lblCoordinates.setMaximumSize(new java.awt.Dimension(120, 14));
    lblCoordinates.setMinimumSize(new java.awt.Dimension(120, 14));
    lblCoordinates.setPreferredSize(new java.awt.Dimension(120, 14));
    // A press on the coordinates label starts the fun3 animation.
    lblCoordinates.addMouseListener(new java.awt.event.MouseAdapter() {
      public void mousePressed(java.awt.event.MouseEvent evt) {
        lblCoordinatesMousePressed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
    panelCoord.add(lblCoordinates, gridBagConstraints);

    panelOverlay.add(panelCoord, java.awt.BorderLayout.PAGE_END);

    // panelOverlay is added before mainPanel, so it gets the lower index and is painted above the
    // plan; being non-opaque, it lets the plan show through.
    centerPanel.add(panelOverlay);

    mainPanel.setLayout(new java.awt.GridBagLayout());
    centerPanel.add(mainPanel);

    add(centerPanel, java.awt.BorderLayout.CENTER);
  }// </editor-fold>//GEN-END:initComponents

  /** Action:DrawPoint is performed when btnDrawPoint is pressed
   * @param evt event triggering action
   */
  private void btnDrawPointActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDrawPointActionPerformed
    // Do not allow drawing for viewer and non-logged in users
    if (ThemisLicense.isActionDeniedForViewer(app)) {
      // Viewer licenses cannot draw; otherwise point drawing, type 2, starts.
      return;
    }
    /** Action for drawing single point was selected */
    actionStartDrawing(2);

  }//GEN-LAST:event_btnDrawPointActionPerformed

  /** Action:DrawLine is performed when btnDrawLine is pressed
   * @param evt event triggering action
   */
  private void btnDrawLineActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDrawLineActionPerformed
    // Do not allow drawing for viewer and non-logged in users
    if (ThemisLicense.isActionDeniedForViewer(app)) {
      // Line drawing, type 3, after the same license check.
      return;
    }
    /** Action for drawing line was selected */
    actionStartDrawing(3);
  }//GEN-LAST:event_btnDrawLineActionPerformed

  /** Action:DrawPolygon is performed when btnDrawPolygon is pressed
   * @param evt event triggering action
   */
  private void btnDrawPolygonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDrawPolygonActionPerformed
    // Polygon drawing, type 4, after the same license check.
    if (ThemisLicense.isActionDeniedForViewer(app)) {
      return;
    }
     /** Action for drawing polygon was selected */
    actionStartDrawing(4);
  }//GEN-LAST:event_btnDrawPolygonActionPerformed

  /** Action:Accept is performed when btnAccept is pressed
   * @param evt event triggering action
   */
  private void btnAcceptActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAcceptActionPerformed
    // Commit button only for licensed users
    if (ThemisLicense.isActionDeniedForViewer(app)) {
      // Confirms the drawn geometry. Viewers are stopped before anything changes.
      return;
    }

    // Without an open project and a plan only the button reset at the end runs.
    if (project.isOpen() && plan != null) {
      /** Retrieve current drawn geometry */
      currentGeom = imagePanel.getCurrentGeometryObject();

      // The check runs on the untransformed image geometry. On failure the method returns before
      // the reset below, so drawing mode stays active for a fix or a cancel.
      if (checkLocation(currentGeom)) {
        return;
      }

      // Requests from outside skip the transform, so their geometry is handed back in image pixel
      // coordinates.
      if (!externalCall) {
        // Transform to plan coordinates if plan is calibrated
        currentGeom = transformIfNecessary(currentGeom);
      }

      // Notify end of geometry editing
      ThemisActionProvider.getInstance().invokeAction(ThemisAction.ACTION_GEOMETRY_EDIT_DONE, true);


      // The caller receives the geometry wrapped in new SimpleGeometry(currentGeom, true),
      // together with the plan id; externalCall is cleared only in this branch.
      if (externalCall) {
        // Hand the drawn geometry back to the caller
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.CREATE_POINT_IN_PLAN_DONE.setReference(new SimpleGeometry(currentGeom, true)).setId(plan.getId()), true);
        externalCall = false;
      } // Shift position of the selected location
      else if (btnEditGeometry.isSelected()) {
        // Shifting needs exactly one selected location; otherwise a warning appears and the return
        // skips the reset below, leaving drawing active.
        if (project.getSelectionManager().getSelectedLocationIds().size() != 1) {
          Dialogs.getInstance().showWarningDialog(bundle.getString("WARNING_NO_LOCATION_SELECTED"));
          return;
        }
        CmsLocation location = (CmsLocation) project.loadElement(project.getSelectionManager().getSelectedLocationIds().get(0), project.getUser());
        // Stores the new position, links the location to the plan, clears the search result so a
        // filter does not hide it, and broadcasts LOCATION_OBSERVATION_SAVED.
        location.setAttributeValue("position", currentGeom.toWKT());

        if (plan != null) {
          location.getRelationAttribute("plan").set(plan);
        }

        location.save();

        // Clean search result to make sure the location will be visible
        app.getFilter().resetSearchResult();

        ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setId(location.getId()), true);
      } // Set geometry of the location waiting for a map reference
      else if (project.hasAddMapRefToLocId()) {
        // Same save for the location waiting for a map reference; its id is read for the broadcast
        // before clearAddMapRefToLocId drops it, so the order of these two calls matters.
        CmsLocation location = (CmsLocation) project.loadElement(project.getAddMapRefToLocId(), project.getUser());
        location.setAttributeValue("position", currentGeom.toWKT());

        if (plan != null) {
          location.getRelationAttribute("plan").set(plan);
        }

        location.save();

        // Clean search result to make sure the location will be visible
        app.getFilter().resetSearchResult();

        ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setId(project.getAddMapRefToLocId()), true);

        // Map reference done
        project.clearAddMapRefToLocId();
      } // model the interaction with the user: default
      else {
        // ACTION: show popup for creating location
        showActionPopup(null);
      }

    }

    // Reset drawing-mode buttons and viewer
    btnEditGeometry.setSelected(false);
    // Resets buttons and the image panel like resetDrawingAction, but neither clears externalCall
    // nor fires CREATE_POINT_IN_PLAN_DONE.
    btnDrawLine.setEnabled(true);
    btnDrawPolygon.setEnabled(true);
    btnDrawPoint.setEnabled(true);
    btnAccept.setVisible(false);
    btnCancel.setVisible(false);
    btnDrawLine.setSelected(false);
    btnDrawPolygon.setSelected(false);
    btnDrawPoint.setSelected(false);
    // Cancel drawing and reset
    imagePanel.cancelDrawing();
    imagePanel.setGeometryAction(null);

    // Cleared last, so a placement requested by case 1200 ends with this accept.
    placeImmediately = false;
  }//GEN-LAST:event_btnAcceptActionPerformed

  /** Action:Cancel is performed when btnCancel is pressed
   * @param evt event triggering action
   */
  private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
    // Cancel goes through resetDrawingAction, which also fires CREATE_POINT_IN_PLAN_DONE for a
    // waiting caller.
    resetDrawingAction();
  }//GEN-LAST:event_btnCancelActionPerformed

  // Disable plan buttons while no plan is loaded
  private void disableBtnsPlanViewerTopComponent() {
    // Used after reset in cases 101 and 1101; the previous and next plan buttons are not touched
    // here.
    btnZoomIn.setEnabled(false);
    btnZoomOut.setEnabled(false);
    btnFullExt.setEnabled(false);
    btnDrawPoint.setEnabled(false);
    btnDrawLine.setEnabled(false);
    btnDrawPolygon.setEnabled(false);
    btnEditGeometry.setEnabled(false);
    btnAccept.setVisible(false);
    btnCancel.setVisible(false);
    sliderPlanTransparency.setEnabled(false);
  }

  // Enable plan buttons after a plan was loaded
  private void enableBtnsPlanViewTopComponent() {
    // The edit-geometry toggle is not enabled here; the "select" entry of the location popup
    // enables it.
    btnDrawLine.setEnabled(true);
    btnDrawPolygon.setEnabled(true);
    btnDrawPoint.setEnabled(true);
    btnZoomIn.setEnabled(true);
    btnZoomOut.setEnabled(true);
    btnFullExt.setEnabled(true);
    sliderPlanTransparency.setEnabled(true);
  }

  private void btnEditGeometryActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnEditGeometryActionPerformed
    // Do not allow drawing for viewer and non-logged in users
    if (ThemisLicense.isActionDeniedForViewer(app)) {
      // Swing flips the toggle before this handler runs, and its selected state is what
      // actionStartDrawing, showActionPopup and btnAcceptActionPerformed read.
      return;
    }
  }//GEN-LAST:event_btnEditGeometryActionPerformed


  /**
   * Turns the slider's absolute value into a fraction, e.g. -30 gives 0.3; 0 becomes 0.1, so the
   * plan never fades out fully. A changed value is saved to configuration, which the constructor
   * reads back.
   */
  private void sliderPlanTransparencyMouseReleased(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_sliderPlanTransparencyMouseReleased
    float trans = transparency;
    float sliderValue = sliderPlanTransparency.getValue();
    // sliderValue is a float, so the division keeps fractions.
    sliderValue = Math.abs(sliderValue)/100;
    if (sliderValue == 0f) {
      sliderValue = 0.1f;
    }
    // Nothing is saved or repainted when the value did not change.
    if (sliderValue != trans) {
      transparency = sliderValue;
      // Save configuration
      app.setConfiguration("display.transparency",Float.toString(transparency), true);
      imagePanel.setBackgroundTransparency(transparency);
      imagePanel.repaint();
    }
  }//GEN-LAST:event_sliderPlanTransparencyMouseReleased

  private void btnZoomInActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnZoomInActionPerformed
    imagePanel.zoomIn();
  }//GEN-LAST:event_btnZoomInActionPerformed

  private void btnZoomOutActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnZoomOutActionPerformed
    imagePanel.zoomOut();
  }//GEN-LAST:event_btnZoomOutActionPerformed

  private void btnFullExtActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnFullExtActionPerformed
    // Full extent goes through the image panel's reset, the same call used after loading a plan.
    imagePanel.reset();
  }//GEN-LAST:event_btnFullExtActionPerformed

  private void btnPreviousPlanActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnPreviousPlanActionPerformed
    showPreviousPlan();
  }//GEN-LAST:event_btnPreviousPlanActionPerformed

  private void btnNextPlanActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnNextPlanActionPerformed
    showNextPlan();
  }//GEN-LAST:event_btnNextPlanActionPerformed

  private void btnPlanListActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnPlanListActionPerformed
    
    // Plan chooser: one submenu per building with all plans getPlansForBuilding returns for it (no
    // trash filter here, unlike updatePlanIds), then the plans without a building.
    JPopupMenu menu = new JPopupMenu("Planauswahl");
    
    // Laden der Pläne.
    ArrayList<CmsElementSummary> plans = project.getPlans();
    ArrayList<CmsElementSummary> buildings = project.getBuildings();
    
    // Collects every plan listed under a building, so the second loop can find the remaining
    // plans.
    ArrayList<Long> ids = new ArrayList();
    
    // Pläne unterhalb des Gebäudes.
    for (final CmsElementSummary ele : buildings) {
        ArrayList<CmsElementSummary> buildingPlans = project.getPlansForBuilding(ele.getId());
        
        JMenu submenu = THEMIS.createMenu(ele.getTitle(), Color.LIGHT_GRAY.brighter(),false,null);
        
        for(final CmsElementSummary buildingPlan : buildingPlans) {
            ids.add(buildingPlan.getId());
           
            JMenuItem item = THEMIS.createMenuItem(buildingPlan.getTitle(),Color.WHITE, false, null);
            
            item.addActionListener((e) -> {
                loadPlan(buildingPlan.getId(), true);
                ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_SELECTED.setId(buildingPlan.getId()).from(this, "plan from dropdown selected"));
            });
            submenu.add(item);
        }
        
        menu.add(submenu);
    }
    
    JMenu submenu = null;
    
    // The "without building" submenu exists only when buildings exist; otherwise such plans go
    // straight into the main menu.
    if(!buildings.isEmpty()) {
        submenu = THEMIS.createMenu("Ohne Gebäude", Color.LIGHT_GRAY.brighter(),false,null);
    }
    
    boolean foundPlansWithoutBuilding=false;
    
    // The loop variable plan hides the field plan inside this loop and its lambda.
    for (final CmsElementSummary plan : plans) {
        if(!ids.contains(plan.getId())) {
            JMenuItem item = THEMIS.createMenuItem(plan.getTitle(), Color.WHITE, false, null);
            item.addActionListener((e) -> {
                loadPlan(plan.getId(), true);
                ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_SELECTED.setId(plan.getId()).from(this, "plan from dropdown selected"));
            });

            foundPlansWithoutBuilding = true;

            
            if(submenu == null) {
                menu.add(item);
            }
            else {
                submenu.add(item);
            }
        }
    }
    
    // The submenu is added only if at least one plan without building was found.
    if(submenu != null && foundPlansWithoutBuilding) {
        menu.add(submenu);
    }
    
    // The menu opens at the right edge of the plan list button, level with its top.
    menu.show(this.btnPlanList, this.btnPlanList.getWidth(),0);
  
  }//GEN-LAST:event_btnPlanListActionPerformed

  private void lblCoordinatesMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lblCoordinatesMousePressed
    // Starts fun3.
    fun3();
  }//GEN-LAST:event_lblCoordinatesMousePressed

  private void btnPlanFilterActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnPlanFilterActionPerformed
    // The local filter hides the field of the same name; the current plan is set as filter.
    ThemisFilter filter = ThemisApplication.getInstance().getFilter();
    
    filter.setCurrentPlanFilter();
  }//GEN-LAST:event_btnPlanFilterActionPerformed

  private void btnPlanFilterMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_btnPlanFilterMousePressed
      // A double click on the plan filter button, which the constructor hides, also starts fun3.
      if(evt.getClickCount() > 1) {
        fun3();
      }
  }//GEN-LAST:event_btnPlanFilterMousePressed

  /**
   * Either returns the same instance or create a clone with coordinates
   * transformed for the plan and current image
   *
   * @param geom
   * @return
   */
  private SimpleGeometry transformIfNecessary(SimpleGeometry geom) {
    // Returns null without plan or geometry, the same object for an uncalibrated plan, and a
    // transformed copy for a calibrated one.
    if (plan != null && geom != null) {
      // Check if plan has been calibrated
      if (plan.isCalibrated()) {
        //  Check if calibration was done for current planfile
        if (plan.isCurrentPlanfileCalibrated()) {
          // regular transformation using the stored version with current size
          GridGeometry geoPlan = plan.getGeometry();
          // Calibrated for the file on show: the plan's stored geometry and its height drive the
          // transform.
          SimpleGeometry geomNew = geom.transform(geoPlan.getHeight(), geoPlan);
          return geomNew;
        } // Special case: calibration was done for another version of the plan file
        else {
          // transform coordinates from current plan file using the calibration of the calibrated plan file
          return geom.transform(imagePanel.getImageHeight(), plan.getCalibPlanfileElement().getCalibration().toGeometry());
        }
      }
      // Uncalibrated plans keep image pixel coordinates unchanged.
      return geom;
    } else {
      return null;
    }
  }
  
  /**
   * Shared between the event thread and the animation threads: fun1, fun2 and fun3 set it true,
   * and onAction(Action, Object) sets it false, which ends their loops.
   */
  boolean fun=false;
  
  /**
   * Runs a gravity animation on a daemon thread. The geometries with the smallest and largest y
   * become heavy bodies with mass 500000 and x speeds 1.5 and -1.5; every 5 ms pairwise attraction
   * between point geometries updates speeds, then all geometries move and the panel repaints,
   * until fun is false.
   */
  private void fun1() {
      
      fun = true;
      
      Thread tt = new Thread(() -> {
          
        ArrayList<SimpleGeometry> geometries = imagePanel.getGeometries();
        ArrayList<Double> vx = new ArrayList();
        ArrayList<Double> vy = new ArrayList();
        
          // The extreme y values start far outside any normal coordinate so the first geometry
          // sets both.
          double ymin = 999999999, ymax=-999999999;
          int idxSonne1 = 0, idxSonne2 = 0;
          
          for(int ii=0;ii<geometries.size();ii++) {
              SimpleGeometry geom = geometries.get(ii);
              double y = geom.getPoint().getY();
              if(y>ymax) {
                  idxSonne2 = ii;
                  ymax = y;
              }
              if(y<ymin) {
                  idxSonne1 = ii;
                  ymin = y;
              }
          }
        
        for(int ii=0;ii<geometries.size();ii++) {
            vx.add(0d);
            vy.add(0d);
        }
        
        vx.set(idxSonne1, 1.5);
        vx.set(idxSonne2, -1.5);
        
        // Example: a heavy body 100 units away gives 66.7 * 500000 / 10000 = 3335 acceleration,
        // times step 0.0002 a speed change of 0.667 per frame.
        double G=66.7;
        double step = 0.0002;
        double ms = 500000;
        
        int count = geometries.size();
          
        while(fun) {
            
            // The inner loop starts after ii, so each pair is handled once, with equal and
            // opposite speed updates scaled by the other body's mass.
            for(int ii=0;ii<count;ii++) {
                
                SimpleGeometry geom1 = geometries.get(ii);
                
                if(geom1.isOfType(1)) {
                
                    double m1 = (ii == idxSonne1) || (ii == idxSonne2)?ms:1;
                    
                    for(int jj=ii+1;jj<count;jj++) {
                        
                        SimpleGeometry geom2 = geometries.get(jj);
                        
                        if(geom2.isOfType(1)) {
                        
                            double m2 = (ii == idxSonne1) || (ii == idxSonne2)?ms:1;

                            double dx = geom2.getPoint().getX()-geom1.getPoint().getX();
                            double dy = geom2.getPoint().getY()-geom1.getPoint().getY();

                          double d = Math.sqrt(dx*dx+dy*dy);

                          double a1 = G*m2/(d*d);
                          double a2 = G*m1/(d*d);
                          double a1x = a1*dx/d;
                          double a1y = a1*dy/d;
                          double a2x = a2*dx/d;
                          double a2y = a2*dy/d;

                          vx.set(ii,vx.get(ii)+a1x*step);
                          vy.set(ii,vy.get(ii)+a1y*step);

                          vx.set(jj,vx.get(jj)-a2x*step);
                          vy.set(jj,vy.get(jj)-a2y*step);

                      }
                  }
              }
          }
          // Positions move only after all speeds of the frame are computed, so each frame uses
          // consistent positions.
          for(int ii=0;ii<count;ii++) {
              SimpleGeometry g = geometries.get(ii);
              g.move(vx.get(ii), vy.get(ii));
          }
          imagePanel.repaint();
          
          try {
              // A 5 ms pause per frame; an interrupt is only printed and the loop goes on.
              Thread.sleep(5);
          } catch (InterruptedException ex) {
              ex.printStackTrace();
          }
          
        }
          
      });
      
      // Daemon threads do not keep the JVM running.
      tt.setDaemon(true);
      tt.start();
      
      
  }
  
  /**
   * Spring animation on a daemon thread: labels are removed and every ordered pair gets a random
   * preferred distance between 100 and 600. Each frame a point's speed is the sum over all other
   * points of (distance minus preferred) * 0.001 toward them, plus a pull with preferred distance
   * 3000 toward the mouse.
   */
  private void fun2() {
      
      fun = true;
      
      Thread tt = new Thread(() -> {
          
          ArrayList<SimpleGeometry> geometries = imagePanel.getGeometries();
          
          int count = geometries.size();
          
          ArrayList<Double> vx = new ArrayList();
          ArrayList<Double> vy = new ArrayList();
          double step = 0.001;
          
          double dmin = 100;
          double dmax = 600;
          
          double dmouse = 3000;
          
          HashMap<Integer,ArrayList<Double> > prefDist = new HashMap();
          
          for(int ii=0;ii<count;ii++) {
              SimpleGeometry geom1 = geometries.get(ii);
              // Labels are removed so only the points move; the reload at the end restores them.
              geom1.setLabel(null);
              ArrayList<Double> dist = new ArrayList();
              for(int jj=0;jj<count;jj++) {
                  double dd = dmin + Math.random()*(dmax-dmin);
                  dist.add(dd);
              }
              prefDist.put(ii, dist);
          }
          
          for(int ii=0;ii<count;ii++) {
              vx.add(0d);
              vy.add(0d);
          }
          
          while(fun) {
              
              // Component.getMousePosition returns null when the pointer is outside the component,
              // which skips the mouse term.
              Point mousePosition = imagePanel.getMousePosition();
              
              for(int ii=0;ii<count;ii++) {
                  
                  SimpleGeometry geom1 = geometries.get(ii);
                  
                  if(geom1.isOfType(1)) {
                      
                      vx.set(ii,0d);
                      vy.set(ii,0d);
                      
                      for(int jj=0;jj<count;jj++) {
                          
                          if(ii != jj) {
                          
                              SimpleGeometry geom2 = geometries.get(jj);
                              
                              if(geom2.isOfType(1)) {
                                  
                                  double dx = geom2.getPoint().getX()-geom1.getPoint().getX();
                                  double dy = geom2.getPoint().getY()-geom1.getPoint().getY();
                                  
                                  double d = Math.sqrt(dx*dx+dy*dy);
                                  
                                  double dpref = prefDist.get(ii).get(jj);
                                  
                                  // Example: d = 400 and preference 250 give 0.15 per frame toward
                                  // the other point; d = 100 gives -0.15, pushing away.
                                  double v0 = (d-dpref)*step;
                                  
                                  vx.set(ii,vx.get(ii)+v0*dx/d);
                                  vy.set(ii,vy.get(ii)+v0*dy/d);
                              }
                          }
                      }
                      
                      if(mousePosition != null) {
                          at.grid.gui.Point pt = imagePanel.screen2Image(mousePosition.x, mousePosition.y);
                          
                          double dx = pt.getX() - geom1.getPoint().getX();
                          double dy = pt.getY() - geom1.getPoint().getY();
                          
                          double d = Math.sqrt(dx*dx+dy*dy);
                          
                          double v0 = (d-dmouse)*step;
                          
                          vx.set(ii,vx.get(ii)+v0*dx/d);
                          vy.set(ii,vy.get(ii)+v0*dy/d);
                      }
                  }
              }
              
              for(int ii=0;ii<count;ii++) {
                  SimpleGeometry g = geometries.get(ii);
                  g.move(vx.get(ii), vy.get(ii));
              }
              imagePanel.repaint();
              
              try {
                  Thread.sleep(5);
              } catch (InterruptedException ex) {
                  ex.printStackTrace();
              }
              
          }
          
          // After the loop the geometries are reloaded from the stored data, putting points and
          // labels back.
          updateFilteredLocations();
          
      });
      
      tt.setDaemon(true);
      tt.start();
      
      
  }
  
  
  /**
   * Pushes point geometries away from the pointer on a daemon thread: each point within 500 units
   * moves away from it by max(0.001 / d, 10), which is 10 units per 5 ms frame for any distance
   * above 0.0001; e.g. d = 200 gives 10.
   */
  private void fun3() {
      
      fun = true;
      
      Thread tt = new Thread(() -> {
          
          ArrayList<SimpleGeometry> geometries = imagePanel.getGeometries();
          
          int count = geometries.size();
          
          ArrayList<Double> vx = new ArrayList();
          ArrayList<Double> vy = new ArrayList();
          
          double step = 0.001;
          
          double dmin = 500;
         
          
          for(int ii=0;ii<count;ii++) {
              vx.add(0d);
              vy.add(0d);
          }
          
          System.out.println("FUN - STOP");
          
          while(fun) {
              
              // The pointer is read over panelOverlay, which lies above the image panel, and
              // converted to image coordinates.
              Point mousePosition = panelOverlay.getMousePosition();
              
              at.grid.gui.Point pt;
              
              if(mousePosition == null) {
                  pt = null;
              }
              else {
                  pt = imagePanel.screen2Image(mousePosition.x, mousePosition.y);
              }
              
              for(int ii=0;ii<count;ii++) {
                  
                  // The size is checked again each time because the image panel's geometry list
                  // may have changed since count was taken.
                  if(ii<geometries.size()) {
                  
                  SimpleGeometry geom1 = geometries.get(ii);
                  
                    if(geom1.isOfType(1)) {
                      
                        vx.set(ii,0d);
                        vy.set(ii,0d);

                        if(pt != null) {

                          double dx = pt.getX() - geom1.getPoint().getX();
                          double dy = pt.getY() - geom1.getPoint().getY();
                          
                          double d = Math.sqrt(dx*dx+dy*dy);
                          
                          double v0 = 0;
                          
                          if(d<dmin) {
                           
                              v0 = Math.max( 1/d * step, 10);
                          }
                          
                          vx.set(ii,vx.get(ii) - v0*dx/d);
                          vy.set(ii,vy.get(ii) - v0*dy/d);
                      }
                  }
                  }
              }
              
              for(int ii=0;ii<count;ii++) {
                  
                  if(ii<geometries.size()) {
                      SimpleGeometry g = geometries.get(ii);
                      g.move(vx.get(ii), vy.get(ii));
                  }
              }
              imagePanel.repaint();
              
              try {
                  Thread.sleep(5);
              } catch (InterruptedException ex) {
                  ex.printStackTrace();
              }
              
          }
          
          System.out.println("FUN - STOP");
          
          // After the loop the stored geometries are reloaded, undoing all pushes.
          updateFilteredLocations();
          
      });
      
      // Daemon, like the other animation threads.
      tt.setDaemon(true);
      tt.start();
      
      
  }

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JButton btnAccept;
  private javax.swing.JButton btnCancel;
  private javax.swing.JToggleButton btnDrawLine;
  private javax.swing.JToggleButton btnDrawPoint;
  private javax.swing.JToggleButton btnDrawPolygon;
  private javax.swing.JToggleButton btnEditGeometry;
  private javax.swing.JButton btnFullExt;
  private javax.swing.JButton btnNextPlan;
  private javax.swing.JButton btnPlanFilter;
  private javax.swing.JButton btnPlanList;
  private javax.swing.JButton btnPreviousPlan;
  private javax.swing.JButton btnZoomIn;
  private javax.swing.JButton btnZoomOut;
  private javax.swing.JPanel centerPanel;
  private javax.swing.JLabel jLabel1;
  private javax.swing.JLabel jLabel2;
  private javax.swing.JPanel jPanel1;
  private javax.swing.JLabel lblCoordinates;
  private javax.swing.JLabel lblEmpty1;
  private javax.swing.JLabel lblEmpty3;
  private javax.swing.JLabel lblInfo;
  private javax.swing.JPanel mainPanel;
  private javax.swing.JPanel panelCoord;
  private javax.swing.JPanel panelOverlay;
  private javax.swing.JPanel panelTopButtons;
  private javax.swing.JPanel panelZoomButtons;
  private javax.swing.JSlider sliderPlanTransparency;
  // End of variables declaration//GEN-END:variables
}
