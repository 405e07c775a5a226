/*
 * Displays one plan image in a Swing panel, draws the plan's locations as geometries on top of it,
 * and lets the user draw, move and pick them. Two event streams drive it: the embedded
 * CmsImagePanel reports mouse gestures through onAction(Action, Object), and the application-wide
 * ThemisActionProvider delivers project, plan, filter and selection events through
 * onAction(ThemisAction). Both paths lead to loadPlan, which sets the shared plan field, and to
 * loadGeometries, which redraws the locations for that plan. Drawn geometries pass through
 * transformIfNecessary into stored plan coordinates and are written as WKT into location elements,
 * or handed to popup menus whose listeners create or update locations. initComponents must run
 * before anything touches the buttons, labels or mainPanel.
 */
package at.grid.themis.application.planviewer;

import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.data.Coordinates2D;
import at.grid.data.grid.GridGeometry;
import at.grid.gui.ImagePanel;
import at.grid.gui.SimpleGeometry;
import at.grid.gui.event.Action;
import at.grid.gui.event.ActionListener;
import at.grid.gui.event.ActionProvider;
import at.grid.ontology.swing.CmsImagePanel;
import at.grid.themis.application.LocationObservationDialog;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.action.ThemisActions;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.project.ImportThemisFilePanel;
import at.grid.themis.application.ui.ThemisDropTargetListener;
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

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.SoftBevelBorder;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

/**
 * Shows a plan in a JPanel.
 */
public final class PlanPanel extends javax.swing.JPanel implements ThemisActionListener, ActionListener {

	/**
	 * Currently displayed plan. It is null after reset() and before the first successful loadPlan;
	 * most handlers check it before acting, and transformIfNecessary returns null while it is
	 * null.
	 */
	CmsPlan plan;
	/**
	 * Ids of the non-trashed plans of the current plan's building, in the order the project
	 * returns them. Previous/next navigation steps through this list by index.
	 */
	ArrayList<Long> planIds = new ArrayList<>();

	ThemisApplication app = ThemisApplication.getInstance();
	ThemisProject project = app.getProject();
	/**
	 * Dialog and popup texts are read from this bundle, which lives in the simpleeditor package
	 * rather than in this one, so every key used below must exist there.
	 */
	ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/simpleeditor/Bundle");
	ThemisFilter filter = app.getFilter();
	/**
	 * Handed to PlanCreator1.loadGeometries on every reload of the geometries.
	 */
	ArrayList<Long> filteredlocationids = new ArrayList<>();

	/**
	 * Draws the plan image and the location geometries and turns mouse gestures into the Action
	 * callbacks below. It is created once in the constructor and never replaced.
	 */
	private CmsImagePanel imagePanel;

	Border buttonDown = BorderFactory.createBevelBorder(BevelBorder.LOWERED);
	Border buttonUp = BorderFactory.createBevelBorder(BevelBorder.RAISED);

	/**
	 * Action instances registered with the image panel. onAction(Action, Object) tells them apart
	 * by equality, so each id must stay distinct: move 100, label move 101, selection 200, right
	 * click 400, placed point 500, drop 600.
	 */
	private Action MOVE_ACTION = new Action(100);
	private Action MOVE_LABEL_ACTION = new Action(101);
	private int SELECTION_ACTION_ID = 200;
	private Action SELECTION_ACTION = new Action(SELECTION_ACTION_ID);
	private Action RIGHTCLICK_ACTION = new Action(400);
	private Action PLACE_POINT_ACTION = new Action(500);
	private Action DROP_ACTION = new Action(600);

	/**
	 * True while a geometry is drawn on behalf of another component (CREATE_POINT_IN_PLAN_START or
	 * a calibration point request). btnAcceptActionPerformed then skips the coordinate
	 * transformation and reports the geometry through CREATE_POINT_IN_PLAN_DONE instead of opening
	 * the location popup; accept and cancel set it back to false.
	 */
	private boolean externalCall = false;

	/**
	 * When true, the image panel's PLACE_POINT_ACTION accepts the drawn point at once instead of
	 * waiting for the accept button. Only CREATE_POINT_IN_PLAN_START sets it; accept and cancel
	 * clear it.
	 */
	private boolean placeImmediately = false;

	/**
	 * Plan background opacity handed to the image panel and persisted under display.transparency.
	 * The slider only produces values from 0.1 to 1.0.
	 */
	private float transparency = 1.0f;

	private HashMap<String, Image> icons = new HashMap<>();

	/**
	 * Whether location icons are in use in the project settings. When false, the template entries
	 * of the action popup are built without icons.
	 */
	private boolean useIcons = true;

	/**
	 * Geometry the action popup works on, in stored plan coordinates for the right-click path. The
	 * right-click handler and btnAcceptActionPerformed store it before showActionPopup builds
	 * listeners from it.
	 */
	SimpleGeometry currentGeom = null;

	/**
	 * Background for ordinary popup entries; the mark-as-done entry in showSelectionPopup uses the
	 * green one instead.
	 */
	Color popupBackgroundColor = new Color(240, 240, 240);
	Color popupBackgroundGrey = new Color(200, 200, 200);
	Color popupBackgroundGreen = new Color(142, 240, 142);
	Color popupBackgroundYellow = new Color(242, 242, 142);

	private int pointSize = 20;

	/**
	 * Toggled by ACTION_SHOW_CALIBPOINT and passed both to every PlanCreator1.loadGeometries call
	 * and to showCalibrationPoints.
	 */
	boolean showCalibPoints = false;

	TopComponent tc = null;

	/**
	 * Alias of this panel for anonymous listeners, where this would name the listener object. It
	 * is used as the event source in selection-manager calls from popup entries.
	 */
	PlanPanel self = this;

	/**
	 * Constructor
	 */
	public PlanPanel(TopComponent tc) {

		// initComponents must come first: it creates mainPanel, the labels, the buttons and the
		// slider that the following lines configure, and calling them before it would hit null
		// fields.
		initComponents();

		this.tc = tc;

		THEMIS.getLicense();

		// The project's logger is fetched here, so ThemisApplication must already hold a project
		// when the panel is built.
		imagePanel = new CmsImagePanel(ThemisApplication.getInstance().getProject().getLogger(), true);

		// add the image panel to the main panel
		GridBagConstraints imagePanelConstraints = new GridBagConstraints();
		// The image panel fills the whole mainPanel cell and takes all spare space through weights
		// of 1.0, so it grows with the window.
		imagePanelConstraints.gridx = 0;
		imagePanelConstraints.gridy = 0;
		imagePanelConstraints.fill = GridBagConstraints.BOTH;
		imagePanelConstraints.weightx = 1.0;
		imagePanelConstraints.weighty = 1.0;
		mainPanel.add(imagePanel, imagePanelConstraints);

		imagePanel.setDrawImageBorder(true);
		imagePanel.setInfoLabel(lblInfo);
		imagePanel.setCoordinatesLabel(lblCoordinates);
		imagePanel.setBackgroundColor(Color.white);

		// initialise
		btnAccept.setVisible(false);
		// Accept and cancel appear only while drawing: actionStartDrawing shows them, and accept
		// and cancel hide them again. The edit toggle and the transparency slider stay disabled
		// until a plan is loaded.
		btnCancel.setVisible(false);
		btnEditGeometry.setEnabled(false);
		sliderPlanTransparency.setEnabled(false);

		// set up actions
		ActionProvider prov = new ActionProvider();
		// One ActionProvider, with this panel registered as listener, carries all six Action
		// instances. The image panel fires them and onAction(Action, Object) distinguishes them.
		prov.register(this);
		imagePanel.setActionProvider(prov);
		imagePanel.setMoveAction(MOVE_ACTION);
		imagePanel.setMoveLabelAction(MOVE_LABEL_ACTION);
		imagePanel.setSelectionAction(SELECTION_ACTION);
		imagePanel.setRightclickAction(RIGHTCLICK_ACTION);
		imagePanel.setDropAction(DROP_ACTION);
		imagePanel.setActionListener(this);
		// Label dragging is allowed unless display.avoid-moving-of-label is exactly yes; any other
		// value, including the default no, allows it. SYSTEM_SETTINGS_CHANGED repeats the same
		// check.
		imagePanel.setAllowMoveLabel(!"yes".equals(app.getConfiguration("display.avoid-moving-of-label", "no")));

		// Geometries cannot be dragged at license level NONE; LICENSE_CHANGED recomputes this with
		// the same test.
		boolean allowDrag = !ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE);
		imagePanel.setDraggable(allowDrag);

		imagePanel.setScaleIcons(true);
		imagePanel.setIconMinimumSize(15);
		imagePanel.setIconSize(ThemisApplication.getInstance().getSettings().getDisplayIconSize());
		pointSize = ThemisApplication.getInstance().getSettings().getDisplayPointSize();
		// Selection hit tolerance: 50 when the large plan buffer setting is on, otherwise 16.
		// SETTINGS_CHANGED recomputes it the same way.
		imagePanel.setSelectBuffer(app.getSettings().useLargePlanBuffer() ? 50 : 16);

		// The stored opacity is mapped onto the slider range of -100 to 0 by multiplying by -100,
		// so 1.0 gives -100 and 0.65 gives -65. sliderPlanTransparencyMouseReleased does the
		// inverse mapping.
		transparency = Float.parseFloat(app.getConfiguration("display.transparency", "1.0"));
		sliderPlanTransparency.setValue((int) (-100f * transparency));

		lblInfo.setText("");

		// These UIManager defaults apply to every popup menu and menu item created afterwards in
		// the application, not only to this panel's menus.
		UIManager.put("PopupMenu.selectionBackground", Color.GREEN);
		UIManager.put("MenuItem.selectionBackground", Color.GREEN);

		// Starts from the empty state: no plan, no image, no geometries, and the coordinate and
		// info labels hidden.
		reset();

		// File drops open the project-file import, but only at license level FULL or higher.
		// Element drops place a new location from a dragged location template.
		new DropTarget(imagePanel, new ThemisDropTargetListener(false, false, "themis") {
			@Override
			public void dropFileAction(File f, DropTargetDropEvent event) {
				if (!ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL)) {
					new ImportThemisFilePanel(f).showDialog();
				}
			}

			@Override
			public boolean dropAction(final Object transferData, DropTargetDropEvent event) {
				// Only CmsBasicElement payloads are handled. The drop point is in image-panel
				// screen coordinates and is converted inside dropTemplateOnPlan.
				if (transferData instanceof CmsBasicElement) {
					Point e = event.getLocation();
					if (e != null) {
						// The placement is queued on the event thread, so dropAction returns true
						// and the drop finishes before dropTemplateOnPlan opens its dialogs.
						SwingUtilities.invokeLater(new Runnable() {

							@Override
							public void run() {
								dropTemplateOnPlan(((CmsBasicElement) transferData).getId(), (int) e.getX(), (int) e.getY());
							}
						});
						return true;
					}
				}
				return false;
			};
		});

		btnPlanFilter.setVisible(false);

		// Registering with the global provider makes onAction(ThemisAction) receive project, plan,
		// filter, settings and selection events from the rest of the application.
		ThemisActionProvider.getInstance().register(this);

		ThemisApplication.getInstance().getProject().getLogger()
						.info("... done initialising " + getClass().getName() + " - Version " + ThemisProject.VERSION);
	}

	@Override
	public void onAction(Action action, Object o) {
		// Any image-panel action sets fun to false. The animation loop started by fun3 runs only
		// while fun is true, so a click or drag on the plan stops it.
		fun = false;

		// A drag of the selected geometries has ended. Each selected geometry is validated first;
		// a single failure cancels the whole move, and loadGeometries then reloads the geometries
		// so the unsaved drag is discarded.
		if (action.equals(MOVE_ACTION)) {
			// check if any of these locations was a point outside of the plan, or moved left/top of this...
			boolean cancelMoveAction = false;
			for (SimpleGeometry g : imagePanel.getGeometries()) {
				if (g.isSelected()) {
					// checkLocation shows its own warning, so several invalid geometries can
					// produce several dialogs before the move is cancelled.
					if (checkLocation(g)) {
						cancelMoveAction = true;
					}
				}
			}
			// Only after confirmation is each selected location loaded, its panel geometry
			// transformed back into plan coordinates by THEMIS.transformGeometryToPlan, and
			// written as WKT into position. Declining only reloads, which discards the drag.
			if (!cancelMoveAction) {
				// store new geometry position in locations
				if (Dialogs.getInstance().showConfirmDialog(bundle.getString("PlanPanel.shiftLocation.text"))) {
					// Ids are collected because the selection is restored by id after
					// loadGeometries, so the moved locations remain highlighted in the panel.
					ArrayList<Long> selected = new ArrayList<>();
					for (SimpleGeometry g : imagePanel.getGeometries()) {
						if (g.isSelected()) {
							selected.add(g.getId());
							CmsElement loc = app.getProject().loadElement(g.getId(), app.getProject().getUser());
							SimpleGeometry newGeo = THEMIS.transformGeometryToPlan(g, plan, imagePanel);
							loc.setAttributeValue("position", newGeo.toWKT());
							loc.save();
						}
					}
					// reload geometries
					loadGeometries();
					// reselect geometries
					for (SimpleGeometry g : imagePanel.getGeometries()) {
						if (selected.contains(g.getId())) {
							g.setSelected();
						}
					}
				} else {
					loadGeometries();
				}
			} else {
				loadGeometries();
			}

		} else if (action.equals(MOVE_LABEL_ACTION)) {
			// check if any of these locations was a point outside of the plan, or moved left/top of this...
			boolean cancelMoveAction = false;
			// Label drags use the same all-or-nothing validation as geometry moves, but they are
			// saved without a confirmation dialog.
			for (SimpleGeometry g : imagePanel.getGeometries()) {
				if (g.isSelected()) {
					if (checkLocation(g)) {
						cancelMoveAction = true;
					}
				}
			}
			if (!cancelMoveAction) {
				// store new label position in locations
				ArrayList<Long> selected = new ArrayList<>();
				for (SimpleGeometry g : imagePanel.getGeometries()) {
					if (g.isSelected()) {
						selected.add(g.getId());
						CmsElement loc = app.getProject().loadElement(g.getId(), app.getProject().getUser());
						// The label point is wrapped in a one-point geometry so the same plan
						// transformation used for positions applies. The result is stored as WKT
						// in labelposition.
						SimpleGeometry labelpoint = new SimpleGeometry(1);
						labelpoint.add(g.getLabelpoint());
						loc.setAttributeValue("labelposition", THEMIS.transformGeometryToPlan(labelpoint, plan, imagePanel).toWKT());
						loc.save();
					}
				}
				// reload geometries
				loadGeometries();
				// reselect geometries
				for (SimpleGeometry g : imagePanel.getGeometries()) {
					if (selected.contains(g.getId())) {
						g.setSelected();
					}
				}
			} else {
				loadGeometries();
			}

		} else if (action.equals(RIGHTCLICK_ACTION)) {
			ThemisLogger.logger.finer("PlanPanel action=rightclick");

			// For right clicks the payload is the list of location ids under the cursor, possibly
			// empty; each becomes an edit entry in the action popup.
			ArrayList<Long> selids = (ArrayList<Long>) o;

			// The click becomes a one-point geometry in image coordinates and then in stored plan
			// coordinates. showActionPopup transforms it back to validate it and to place the
			// menu.
			SimpleGeometry clickgeo = new SimpleGeometry(1);
			clickgeo.add(imagePanel.screen2Image(action.getX(), action.getY()));

			currentGeom = transformIfNecessary(clickgeo);

			showActionPopup(selids);

		} else if (action.equals(SELECTION_ACTION)) {
			ThemisLogger.logger.finer("PlanPanel action=selection");

			// Worked example with location 12 already selected: a click hitting only 12 opens its
			// popup, a click hitting only 15 selects 15, a click hitting 12 and 15 opens the popup
			// for 12, a click hitting 15 and 17 offers both in the multi-selection popup, and a
			// click on empty space clears the selection.
			ArrayList<Long> selids = (ArrayList<Long>) o;
			ArrayList<Long> selectedLocationIds = project.getSelectionManager().getSelectedLocationIds();
			if (selids.isEmpty()) {
				// clear selection 
				project.getSelectionManager().clearSelection(true, this);
			} else if (selids.size() == 1) {
				// only one location selected
				long selId = selids.get(0);
				if(selectedLocationIds.contains(selId)) {
					// opens popup
					showSelectionPopup(selids.get(0), action.getX(), action.getY());
				} else {
					// location is not yet selected -> set it to selected
					project.getSelectionManager().setSelectedLocation(selId, true, this);
				}
			} else if(selectedLocationIds.size() == 1 && selids.contains(selectedLocationIds.get(0))) {
				// only one location is selected -> opens popup
				showSelectionPopup(selectedLocationIds.get(0), action.getX(), action.getY());
			} else {
				// new multi select
				showMultiSelectionPopup(selids, action.getX(), action.getY());
			}
		} else if (action.equals(PLACE_POINT_ACTION)) {
			// Set only by CREATE_POINT_IN_PLAN_START: the point is accepted as soon as it is
			// placed, without the user pressing accept.
			if (placeImmediately) {
				btnAcceptActionPerformed(null);
			}
		} else if (action.equals(DROP_ACTION)) {
			// Drops reported by the image panel carry the template id as payload and use the same
			// handler as the DropTarget set up in the constructor.
			dropTemplateOnPlan((Long)o, action.getX(), action.getY());
	}
	}

	@Override
	public void onAction(ThemisAction action) {
		// Action ids from 4001 to 4009 are ignored entirely. Both bounds are exclusive, so 4000
		// and 4010 are still handled.
		if (action.getAction() > 4000 && action.getAction() < 4010)
			return;

		switch (action.getAction()) {
			// select plan
			case ThemisAction.PLAN_SAVED_ID:
				// A saved plan is always reloaded with forceLoad true, even if its file is
				// unchanged, and is then shown at full extent with the current opacity.
				loadPlan(action.getId(), true);
				imagePanel.reset();
				imagePanel.setBackgroundTransparency(transparency);
				imagePanel.repaint();
				break;

			// deselect plan
			case ThemisAction.PLAN_DELETED_ID:
				// Only the deletion of the displayed plan matters. planIds is refreshed while plan
				// still refers to the deleted plan, because updatePlanIds needs its building id
				// and reset() sets plan to null.
				if (plan != null && action.getId() == plan.getId()) {
					updatePlanIds(plan);
					reset();
					disableBtnsPlanViewerTopComponent();
				}
				break;

			case ThemisAction.PLAN_SELECTED_ID:
				// Negative ids and events this panel fired itself are ignored. showNextPlan,
				// showPreviousPlan and the plan list load the plan first and then fire
				// PLAN_SELECTED with this panel as source, so handling that echo would be
				// redundant.
				if (action.getId() >= 0 && !this.equals(action.getSource())) {
					loadPlan(action.getId(), false);
				}
				break;
			case ThemisAction.PLAN_SORT_CHANGED_ID:
				// A changed sort order can change the plan order, so both the id list and the
				// enabled state of the previous/next buttons are rebuilt.
				if (plan != null) {
					updatePlanIds(plan);
					updatePrevNextPlanButtons();
				}
				break;
			case ThemisAction.PLAN_ZOOM_TO_ID:
				// zoom to the geometry of the location on its plan
				long locationid = action.getId();

				// The location's first plan relation decides which plan is shown, and locations
				// without one are ignored. For calibrated plan files the stored position is
				// retransformed with the image height and the plan geometry before zooming.
				CmsElement location = app.getProject().loadElement(locationid, app.getProject().getUser());
				if (!location.getRelationAttribute("plan").isEmpty()) {
					long idplan = location.getRelationAttribute("plan").getFirstElementId();

					loadPlan(idplan, false);

					SimpleGeometry geom = SimpleGeometry.fromWKT(location.getAttributeValue("position"));

					if (plan.isCurrentPlanfileCalibrated()) {
						imagePanel.zoomTo(geom.retransform(imagePanel.getImageHeight(), plan.getGeometry()));
					} else {
						imagePanel.zoomTo(geom);
					}
				}

				break;
			// filter update
			case ThemisAction.EVENT_SET_AS_CURRENT_ID:
			// All of these events can change which locations are visible or how they look, so the
			// geometries of the current plan are reloaded; without a plan this does nothing.
			case ThemisAction.LOCATION_DELETED_ID:
			case ThemisAction.LOCATION_OBSERVATION_SAVED_ID:
			case ThemisAction.FILTER_CHANGED_ID:
			case ThemisAction.FILTER_CONTENT_CHANGED_ID:
				updateFilteredLocations();
				break;

			case ThemisAction.SELECTION_CHANGED_ID:
				updateSelection();
				break;

			// project opened
			case ThemisAction.PROJECT_OPENED_ID:
				imagePanel.setScaleIcons(true);
				imagePanel.setIconSize(ThemisApplication.getInstance().getSettings().getDisplayIconSize());
				pointSize = ThemisApplication.getInstance().getSettings().getDisplayPointSize();

				// load last used plan
				String loadedPlan = project.getProjectProperty("project.plan.loaded", "noPlan");
				// The last open plan is kept as a project property, and noPlan marks that none was
				// open. Otherwise the id is made current in the selection manager and the plan is
				// force-loaded.
				if (!"noPlan".equals(loadedPlan)) {
					long idPlan = Long.parseLong(loadedPlan);
					project.getSelectionManager().setCurrentPlan(idPlan, false, this);
					loadPlan(idPlan, true);
				} else {
					updateFilteredLocations();
				}
				break;

			case ThemisAction.PROJECT_CLOSED_ID:
				reset();
				disableBtnsPlanViewerTopComponent();
				break;

			case ThemisAction.SETTINGS_CHANGED_ID:
				// The cached search result is dropped before the icons and geometries are rebuilt,
				// and the selection buffer is recomputed as 50 or 16.
				app.getFilter().resetSearchResult();
				updateIcons();
				updateFilteredLocations();
				imagePanel.setSelectBuffer(app.getSettings().useLargePlanBuffer() ? 50 : 16);
				break;
			case ThemisAction.SYSTEM_SETTINGS_CHANGED_ID:
				// Icon size, point size and the label-moving option may have changed, so they are
				// re-read before the icons and geometries are rebuilt.
				imagePanel.setScaleIcons(true);
				imagePanel.setIconSize(ThemisApplication.getInstance().getSettings().getDisplayIconSize());
				pointSize = ThemisApplication.getInstance().getSettings().getDisplayPointSize();
				imagePanel.setAllowMoveLabel(!"yes".equals(app.getConfiguration("display.avoid-moving-of-label", "no")));
				updateIcons();
				updateFilteredLocations();
				break;
			case ThemisAction.CREATE_POINT_IN_PLAN_START_ID:
				// Another component asks for a point on this plan: drawing starts in point mode at
				// once, and the result is returned through CREATE_POINT_IN_PLAN_DONE when the
				// point is placed. Without a plan an info dialog is shown and no drawing starts.
				if (plan == null) {
					Dialogs.getInstance().showInfoDialog(bundle.getString("WARNING_LOAD_PLAN_FIRST"));
					return;
				}
				placeImmediately = true;
				externalCall = true;
				imagePanel.setStatus(ImagePanel.DRAW_POINT);
				imagePanel.setGeometryAction(PLACE_POINT_ACTION);
				break;
			case ThemisAction.LICENSE_CHANGED_ID:
				// update dragging permission
				boolean allowDrag = !ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE);
				// Drag permission is recomputed with the same license-level NONE test as in the
				// constructor.
				imagePanel.setDraggable(allowDrag);
				break;
			case ThemisAction.ACTION_CREATE_LOCATION_POINT_ID:
				// Requests to draw a point, line or polygon go through the same path as the draw
				// buttons.
				actionStartDrawing(ImagePanel.DRAW_POINT);
				break;
			case ThemisAction.ACTION_CREATE_LOCATION_LINE_ID:
				actionStartDrawing(ImagePanel.DRAW_LINE);
				break;
			case ThemisAction.ACTION_CREATE_LOCATION_POLY_ID:
				actionStartDrawing(ImagePanel.DRAW_POLYGON);
				break;
			case ThemisAction.ACTION_SET_CALIB_POINT1_ID:
				// A calibration point is drawn as an external point request: externalCall makes
				// accept hand the untransformed geometry back through CREATE_POINT_IN_PLAN_DONE
				// instead of opening the location popup.
				if (plan == null) {
					Dialogs.getInstance().showInfoDialog(bundle.getString("WARNING_LOAD_PLAN_FIRST"));
					return;
				}
				externalCall = true;
				actionStartDrawing(ImagePanel.DRAW_POINT);
				break;
			case ThemisAction.ACTION_SHOW_CALIBPOINT_ID:
				// A null flag toggles showCalibPoints; a true flag first hides the points through
				// a null list; a false flag changes nothing. In every case the points are then
				// drawn or hidden according to showCalibPoints.
				ArrayList<at.grid.gui.Point> points = (ArrayList<at.grid.gui.Point>) action.getReference();

				if (action.getFlag() != null) {
					if (action.getFlag()) {
						// hide them
						PlanCreator1.showCalibrationPoints(imagePanel, null, false);
					}
				} else {
					showCalibPoints = !showCalibPoints;
				}

				PlanCreator1.showCalibrationPoints(imagePanel, points, showCalibPoints);

				break;

			default:
				if (action.equals(SELECTION_ACTION)) {
					updateSelection();
				}
		}
	}

	private void updatePlanIds(CmsPlan plan) {
		// The list is rebuilt from scratch from the plans of the given plan's building, skipping
		// trashed ones. Previous/next navigation follows the order in which getPlansForBuilding
		// returns them.
		planIds.clear();
		ArrayList<CmsElementSummary> plansForBuilding = project.getPlansForBuilding(plan.getBuildingId());
		for (CmsElementSummary p : plansForBuilding) {
			if (!p.isTrash()) {
				planIds.add(p.getId());
			}
		}
	}

	private void updatePrevNextPlanButtons() {
		if (plan == null || planIds == null) {
			btnPreviousPlan.setEnabled(false);
			btnNextPlan.setEnabled(false);
		} else {
			// Example: with planIds [5, 7, 9] and plan 7, idx is 1 and both buttons are enabled;
			// plan 9 gives idx 2 and disables next; plan 5 gives idx 0 and disables previous.
			int idx = planIds.indexOf(plan.getId());
			btnPreviousPlan.setEnabled(idx > 0);
			btnNextPlan.setEnabled(idx < planIds.size() - 1);
		}
	}

	private void dropTemplateOnPlan(final long templateId, final int x, final int y) {
		if (plan == null) {
			Dialogs.getInstance().showInfoDialog(bundle.getString("WARNING_LOAD_PLAN_FIRST"));
			return;
		}
		// x and y are screen coordinates in the image panel. They become an image point and then
		// stored plan coordinates before being written as the new location's position.
		SimpleGeometry clickgeo = new SimpleGeometry(1);
		clickgeo.add(imagePanel.screen2Image(x, y));

		clickgeo = transformIfNecessary(clickgeo);

		// The new location is filled from the template, records the template id, and gets the drop
		// position and the current plan. It is not saved in this method; isSaved() below shows
		// whether the dialog saved it.
		CmsLocation location = (CmsLocation) project.createElement("location");
		CmsLocationTemplate template = (CmsLocationTemplate) project.loadElement(templateId, project.getUser());
		template.applyTo(location);
		location.getLongAttribute("templateid").setValue(template.getId());
		location.setAttributeValue("position", clickgeo.toWKT());
		location.getRelationAttribute("plan").set(plan);

		// The template is recorded as the last used one and in the recent-templates list, which
		// showActionPopup offers as quick entries.
		project.setProjectProperty("lastlocationtemplateid", template.getId() + "");
		project.updateRecentLocTemplatesList(template.getId(), false);

		// Depending on the settings, the dialog opens either on a new observation of the location
		// or on the location alone.
		if (app.getSettings().getDoCreateNewObservationWithLocation()) {
			CmsObservation obs = project.createObservation(location);
			new LocationObservationDialog().editObservation(location, obs);
		} else {
			new LocationObservationDialog().editLocation(location);
		}
		// Only a saved location is selected, and the current event is refreshed before the
		// selection changes.
		if (location != null && location.isSaved()) {
			project.getSelectionManager().updateCurrentEvent();
			project.getSelectionManager().setSelectedLocation(location.getId(), true, this);
		}
	}

	/**
	 *
	 * @param geom
	 *            The geometry to be checked.
	 * @return true if point is outside the plan box, false if all is well
	 */
	private boolean checkLocation(SimpleGeometry geom) {
		// Checks run in this order and stop at the first failure, each with its own warning: the
		// box's lower-right corner has a negative x or y; the upper-left corner lies beyond the
		// image width or height; or the geometry has too few points for its type (type 1 needs 1,
		// type 2 needs 2, types 3 and 8 need 3). Example: in a 1000 x 800 image, an upper-left
		// corner at (1020, 50) fails the second check.
		Coordinates2D corner = geom.getBox().getLowerRight();
		Coordinates2D corner2 = geom.getBox().getUpperLeft();

		// Width and height are image pixels from the image panel, so the geometry must also be in
		// image coordinates, as delivered by the panel or by transformGeometryToPanel.
		int w = imagePanel.getImageWidth();
		int h = imagePanel.getImageHeight();
		at.grid.gui.Point labelpoint = geom.getLabelpoint();

		if (corner.x < 0 || corner.y < 0) {
			// location on upper left side of plan
			Dialogs.getInstance().showWarningDialog(bundle.getString("WARNING_OUTSIDE_PLAN"));
			return true;
		} else {
			if (corner2.x > w || corner2.y > h) {
				// location on lower right side of plan
				Dialogs.getInstance().showWarningDialog(bundle.getString("WARNING_OUTSIDE_PLAN"));
				return true;
			} else {
				// no point
				if (geom.getType() == 1 && geom.size() < 1) {
					Dialogs.getInstance().showWarningDialog(bundle.getString("WARNING_NO_POINT"));
					return true;
				} else {
					// 2 point line
					if (geom.getType() == 2 && geom.size() < 2) {
						Dialogs.getInstance().showWarningDialog(bundle.getString("WARNING_LINE_TWO_POINTS"));
						return true;
					} else {
						// 3 point poly
						if ((geom.getType() == 3 || geom.getType() == 8) && geom.size() < 3) {
							Dialogs.getInstance().showWarningDialog(bundle.getString("WARNING_POLY_THREE_POINTS"));
							return true;
						} else {
							if (labelpoint != null && ((labelpoint.getX() < 0 || labelpoint.getY() < 0) || (labelpoint.getX() > w || labelpoint.getY() > h))) {
								// labelpoint is included in the bounding box, so we don't care any longer
							}
						}
					}
				}
			}
		}
		return false;
	}
	

	/**
	 * Display the popup for element multiselection in plan
	 * 
	 * @param selids
	 * @param x
	 * @param y
	 */
	private void showMultiSelectionPopup(ArrayList<Long> selids, int x, int y) {
		JPopupMenu menu = new JPopupMenu(bundle.getString("PlanPanel.selection.text"));
		menu.setFont(THEMIS.fontLabelBig);

		// One entry per hit location, labelled with its number and title from the data storage.
		// Choosing an entry selects the location both in the selection manager and directly in the
		// image panel.
		for (final long id : selids) {
			String lbl = project.getDatastorage().getLocationNumberTitle(id);
			JMenuItem item = createMenuItem(lbl, popupBackgroundColor, false);
			final long selid = id;

			item.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					project.getSelectionManager().setSelectedLocation(selid, true, self);
					imagePanel.setSelection(selid);
				}
			});

			menu.add(item);
		}

		// The menu opens 70 pixels below the click point, relative to this panel.
		menu.show(this, x, y + 70);
	}
	
	
	
	
	/**
	 * Display the popup for location element selection in plan
	 * 
	 * @param selid
	 * @param xpos
	 * @param ypos
	 */
	private void showSelectionPopup(final long selid, int xpos, int ypos) {
		// The editing entries are built only when the license level is not exactly NONE. The copy,
		// done and reset-label listeners also check isActionDeniedForViewer again when clicked.
		final boolean isLicenseOnlyViewer = ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE);

		ThemisLogger.logger.finer("PlanPanel selection popup: prepare");

		// menu
		JPopupMenu menu = new JPopupMenu(bundle.getString("PlanPanel.selection.text"));
		menu.setFont(THEMIS.fontLabelBig);

		JMenuItem item;

		if (!isLicenseOnlyViewer) {
			item = createMenuItem(bundle.getString("PlanPanel.edit.text"), popupBackgroundColor, false,
							new ImageIcon(getClass().getResource("/at/grid/themis/application/media/edit24.gif")));
			item.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Each listener reloads the location by id at click time instead of keeping an
					// element from when the menu was built, so it works on the stored state at
					// that moment.
					CmsLocation loc = (CmsLocation) project.loadElement(selid, project.getUser());
					if (loc != null) {
						new LocationObservationDialog().editLocation(loc);
					}
				}
			});
			menu.add(item);

			item = createMenuItem(bundle.getString("PlanPanel.addObservation.text"), popupBackgroundColor, false,
							new ImageIcon(getClass().getResource("/at/grid/themis/application/media/add-bw24.gif")));
			item.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					CmsLocation loc = (CmsLocation) project.loadElement(selid, project.getUser());
					if (loc != null) {
						// The new observation is linked to the location and gets the next
						// observation number before the dialog opens; nothing is saved here.
						CmsObservation obs = (CmsObservation) project.createElement("observation");
						obs.setLocation(loc);
						obs.setNumber(loc.getNextObservationNumber());
						new LocationObservationDialog().editObservation(loc, obs);
					}
				}
			});
			menu.add(item);

			if (!ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
				item = createMenuItem(bundle.getString("PlanPanel.copy.text"), popupBackgroundColor, false,
								new ImageIcon(getClass().getResource("/at/grid/themis/application/media/copy24.gif")));
				item.addActionListener(new java.awt.event.ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						if (ThemisLicense.isActionDeniedForViewer(app))
							return;
						// Copy only records the location id in the project. The paste entry of
						// showActionPopup reads it later for the next right click on a plan.
						project.setCopiedLocationId(selid);
						THEMIS.dismissNotify(5,
										THEMIS.notify(
														1,
														project.getResourceText("notify.location.copy-on-plan.title"),
														project.getResourceText("notify.location.copy-on-plan.text")));
					}
				});
				menu.add(item);
			}

			if (!ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
				item = createMenuItem(bundle.getString("PlanPanel.setDone.text"), popupBackgroundGreen, true,
								new ImageIcon(getClass().getResource("/at/grid/themis/application/media/check-mark-12-24.gif")));
				item.addActionListener(new java.awt.event.ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						if (ThemisLicense.isActionDeniedForViewer(app))
							return;
						// All observations of the location are selected, reviewObservation is run
						// on them with the DONE status, and then the location is selected again so
						// the selection ends where it started.
						CmsLocation loc = (CmsLocation) project.loadElement(selid, project.getUser());
						// select all observations
						project.getSelectionManager().setSelectedObservations(loc.getRelationAttribute("observations").getElementIds(), false, self);
						// open dialog to check if they were done
						ThemisActions.reviewObservation(CmsObservation.DONE);
						// select location again
						project.getSelectionManager().setSelectedLocation(loc.getId(), true, self);
					}
				});
				menu.add(item);
			}

			if (!ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
				item = createMenuItem(bundle.getString("PlanPanel.resetLabel.text"), popupBackgroundColor, false);
				item.addActionListener(new java.awt.event.ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						if (ThemisLicense.isActionDeniedForViewer(app))
							return;
						CmsLocation loc = (CmsLocation) project.loadElement(selid, project.getUser());
						// The stored label position is cleared and saved, and the geometries are
						// reloaded to show the change.
						loc.getAttribute("labelposition").clear();
						loc.save();
						loadGeometries();
					}
				});
				menu.add(item);
			}
		}

		ThemisLogger.logger.finer("PlanPanel selection popup: show");

		menu.show(this, xpos, ypos);
	}

	/**
	 * Shows the action popup menu for various actions after placing a point.
	 */
	private void showActionPopup(ArrayList<Long> selids) {
		// No menu is shown at license level NONE, without a plan, or without a current geometry.
		if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE))
			return;
		if (plan == null || currentGeom == null)
			return;

		JPopupMenu menu = new JPopupMenu(bundle.getString("PlanPanel.selection.text"));
		JMenuItem item;

		// transform geometry to panel coordinates
		SimpleGeometry geom = THEMIS.transformGeometryToPanel(currentGeom, plan, imagePanel);

		// currentGeom holds stored plan coordinates, but validation and menu placement need image
		// and screen coordinates, so it was transformed back and its last point is mapped to the
		// screen.
		at.grid.gui.Point ptImage = geom.getLastPoint();

		at.grid.gui.Point ptScreen = imagePanel.image2screen(ptImage.getX(), ptImage.getY());

		// A geometry outside the image, or with too few points, shows checkLocation's warning and
		// no menu.
		if (checkLocation(geom)) {
			return;
		} else {

			// Three mutually exclusive menus follow: moving an existing location when edit mode
			// and an edit id are both set, attaching a position to a location waiting for a map
			// reference, or the general creation menu.
			if (btnEditGeometry.isSelected() && project.hasEditLocGeometryId()) {
				// existing location
				item = createMenuItem(bundle.getString("PlanPanel.shiftLocation.text"), popupBackgroundColor, false);
				item.addActionListener(new at.grid.themis.application.simpleeditor.plan.LocationCreationActionListener(project.getEditLocGeometryId(),
								currentGeom, plan, false, true, false, false));
				menu.add(item);

				int x = (int) ptScreen.getX();
				int y = (int) ptScreen.getY() - 30;
				menu.show(this, x, y);
			} else if (project.hasAddMapRefToLocId()) {

				item = createMenuItem(bundle.getString("PlanPanel.addMapRefToLoc.text"), popupBackgroundColor, false);

				// One of two listener classes is chosen, depending on whether the project holds
				// the pending location element itself or only its id.
				if (project.getAddMapRefToLoc() != null) {
					item.addActionListener(new at.grid.themis.application.simpleeditor.plan.PlanActionListenerCreateOnPlan(currentGeom, plan,
									project.getAddMapRefToLoc()));
				} else {
					item.addActionListener(new at.grid.themis.application.simpleeditor.plan.PlanActionListenerSetPlanReference(currentGeom, plan,
									project.getAddMapRefToLocId()));
				}

				menu.add(item);

				// Cancel only clears the pending map-reference id; the geometry is dropped
				// together with the menu.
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
			} else {

				// Each location under the click gets an edit entry. Titles over 60 characters are
				// cut to 58 characters plus (...), so a 70-character title becomes 63 characters.
				if (selids != null && !selids.isEmpty()) {

					for (final long l : selids) {
						final long selid = l;
						String locTitle = project.getDatastorage().getLocationNumberTitle(selid);
						if (locTitle.length() > 60) {
							locTitle = locTitle.subSequence(0, 58) + "(...)";
						}

						item = createMenuItem("Bearbeite " + locTitle, popupBackgroundColor, false, new ImageIcon(getClass().getResource(
										"/at/grid/themis/application/media/edit24.gif")));
						item.addActionListener(
										(e) -> {
													CmsLocation loc = (CmsLocation) project.loadElement(selid, project.getUser());
													if (loc != null) {
														new LocationObservationDialog().editLocation(loc);
													}
												});
						menu.add(item);
					}
					menu.addSeparator();
				}

				// LocationCreationActionListener receives id -1 here for a brand-new location. The
				// paste and template entries below pass the copied location id or the template id
				// instead, and paste sets the first boolean flag to true.
				item = createMenuItem(bundle.getString("PlanPanel.createNewLocation.text"), popupBackgroundColor, false, new ImageIcon(getClass()
								.getResource("/at/grid/themis/application/media/add2_24.gif")));
				item.addActionListener(new at.grid.themis.application.simpleeditor.plan.LocationCreationActionListener(-1L, currentGeom, plan, false, false,
								false, false));
				menu.add(item);
				item = createMenuItem("Neuer Mangel", popupBackgroundColor, false, new ImageIcon(getClass().getResource(
								"/at/grid/themis/application/media/action_showMangel24.gif")));
				// A location is created at currentGeom on the current plan, together with an
				// observation with type key 1 and the next number. updateMD5 runs on both after
				// all attributes are set, then the dialog opens; nothing is saved here.
				item.addActionListener(
								(e) -> {
											CmsLocation loc = project.createLocation(-1L);
											if (currentGeom != null)
												loc.setAttributeValue("position", currentGeom.toWKT());
											if (plan != null)
												loc.getRelationAttribute("plan").set(plan);

											CmsObservation obs = (CmsObservation) project.createElement("observation");
											obs.setLocation(loc);
											obs.setNumber(loc.getNextObservationNumber());
											obs.getKeyAttribute("type").setValue(1L);

											loc.updateMD5();
											obs.updateMD5();

											new LocationObservationDialog().editObservation(loc, obs);
										});
				menu.add(item);

				menu.addSeparator();
				item = createMenuItem(bundle.getString("PlanPanel.createFoto.text"), popupBackgroundColor, false, new ImageIcon(getClass().getResource(
								"/at/grid/themis/application/media/action_importPictures24.gif")));
				item.addActionListener(new at.grid.themis.application.simpleeditor.plan.PlanActionListenerCreatePhotoDoc(currentGeom, plan));
				menu.add(item);

				// paste copied location or use recent templates
				if (project.hasCopiedLocationId() || project.getRecentLocTemplatesList().size() > 0) {
					// Paste is offered only for a positive copied id whose element still loads.
					// Each recent template gets an entry, with the template's icon scaled to 24 x
					// 24 when icons are in use.
					if (project.hasCopiedLocationId() && project.getCopiedLocationId() > 0) {
						menu.addSeparator();
						CmsLocation location = (CmsLocation) project.loadElement(project.getCopiedLocationId(), project.getUser());
						if (location != null) {
							item = createMenuItem(bundle.getString("PlanPanel.paste.text") + " " + "\"" + location.getAttributeValue("title") + "\"",
											popupBackgroundColor, false);
							item.addActionListener(
											new at.grid.themis.application.simpleeditor.plan.LocationCreationActionListener(project.getCopiedLocationId(),
															currentGeom, plan, true, false, false, false));
							menu.add(item);
						}
					}

					// use templates
					if (project.getRecentLocTemplatesList().size() > 0) {
						menu.addSeparator();
						ArrayList<Long> locTemplates = project.getRecentLocTemplatesList();
						// Templates that no longer load or are trashed are collected and removed
						// from the recent list after the loop, so the list is not changed while it
						// is being iterated. Templates that throw while their entry is built are
						// skipped but not removed.
						ArrayList<Long> removeIds = new ArrayList<>();
						for (long l : locTemplates) {
							final long metaid = l;
							try {
								CmsLocationTemplate template = (CmsLocationTemplate) project.loadElement(metaid, project.getUser());
								if (template == null || template.isTrash()) {
									removeIds.add(metaid);
									continue;
								}

								// get icon from template
								ImageIcon icon = null;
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

								item.addActionListener(new at.grid.themis.application.simpleeditor.plan.LocationCreationActionListener(metaid, currentGeom,
												plan, false, false, false, false));
								menu.add(item);
							} catch (Exception e) {
								// skip templates that cannot be loaded
							}
						}
						// remove invalid templates
						for (long l : removeIds) {
							project.updateRecentLocTemplatesList(l, true);
						}
					}
				}

				int countitems = menu.getSubElements().length;

				int x = (int) ptScreen.getX();
				int y = (int) ptScreen.getY();
				// The general menu opens at the clicked point itself, while the two smaller menus
				// above open 30 pixels higher.
				menu.show(this, x, y);

			}
		}
	}

	private JMenuItem createMenuItem(String text, Color background, boolean bold) {
		return createMenuItem(text, background, bold, null);
	}

	/**
	 * All popup entries share this styling: an opaque background in the given colour, so Swing
	 * paints it, 3 pixels of top and bottom margin, a bold or normal large label font, and an
	 * optional icon, where null means none.
	 */
	private JMenuItem createMenuItem(String text, Color background, boolean bold, final Icon icon) {
		JMenuItem item = new JMenuItem(text);
		item.setBackground(background);
		item.setIcon(icon);
		item.setOpaque(true);
		item.setMargin(new Insets(3, 0, 3, 0));
		if (bold) {
			item.setFont(THEMIS.fontLabelBigBold);
		} else {
			item.setFont(THEMIS.fontLabelBig);
		}
		return item;
	}

	private void showNextPlan() {
		// Moves one position forward in planIds, force-loads that plan and then fires
		// PLAN_SELECTED from this panel, which onAction(ThemisAction) ignores because of the
		// source check. At the last entry nothing happens.
		if (plan != null && planIds.size() > 1) {
			int idx = planIds.indexOf(plan.getId());
			if (idx < planIds.size() - 1) {
				long newPlanId = planIds.get(idx + 1);
				loadPlan(newPlanId, true);
				ThemisActionProvider.getInstance().invokeAction(
								ThemisAction.PLAN_SELECTED.setId(newPlanId).from(this, "next plan selected"));
			}
		}
	}

	private void showPreviousPlan() {
		// Mirror of showNextPlan: at index 0 nothing happens; otherwise the preceding id is loaded
		// and announced.
		if (plan != null && planIds.size() > 1) {
			int idx = planIds.indexOf(plan.getId());
			if (idx > 0) {
				long newPlanId = planIds.get(idx - 1);
				loadPlan(newPlanId, true);
				ThemisActionProvider.getInstance().invokeAction(
								ThemisAction.PLAN_SELECTED.setId(newPlanId).from(this, "previous plan selected"));
			}
		}
	}

	/**
	 *
	 * @param planid
	 * @param forceLoad
	 *            If true, the plan is loaded even if its plan file is already displayed.
	 */
	private void loadPlan(long planid, boolean forceLoad) {
		// The display areas are made visible even if the id turns out not to be a usable plan;
		// reset() hides the labels again.
		mainPanel.setVisible(true);
		lblCoordinates.setVisible(true);
		lblInfo.setVisible(true);

		// Ids of other element types, or of trashed plans, only clear the project's current plan
		// id; the displayed plan and image stay as they were.
		String et = project.getDatastorage().getElementtypeById(planid);
		if (!"plan".equals(et)) {
			project.setCurrentPlanId(-1L);
		} else {
			CmsPlan newplan = (CmsPlan) project.loadElement(planid, project.getUser());

			if (newplan.isTrash()) {
				project.setCurrentPlanId(-1L);
			} else {

				// Without forceLoad, a plan whose file equals the displayed one is skipped, for
				// example a PLAN_SELECTED from elsewhere for the plan already shown. plan and the
				// project's current plan id change only inside this branch.
				if (forceLoad || plan == null || plan.getPlanFile() == null || !plan.getPlanFile().equals(newplan.getPlanFile())) {
					try {
						// update plan ids if not yet in the list
						if (!planIds.contains(planid)) {
							// planIds is rebuilt only when the new plan is not already in it, as
							// on the first load or when switching to another building's plans;
							// stepping within one building keeps the list and its order.
							updatePlanIds(newplan);
						}

						project.setCurrentPlanId(planid);
						plan = newplan;

						// Titles are trimmed for the window name. With a building, a 30-character
						// plan title is cut to 15 and a 20-character building title to 25 - 15 - 3
						// = 7 characters. Without a building (negative id), the plan title is cut
						// to 25. Plan titles of 25 characters or less stay whole.
						String planTitle = plan.getTitle();

						long idBuilding = plan.getBuildingId();
						String buildingTitle = "";
						if (idBuilding > 0) {
							buildingTitle = project.getDatastorage().getElementTitle(idBuilding);
						}

						// decide if to cut the titles
						if (planTitle.length() > 25) {
							if (idBuilding < 0) {
								planTitle = planTitle.substring(0, 25);
							} else {
								planTitle = planTitle.substring(0, Math.min(planTitle.length(), 15));
								buildingTitle = buildingTitle.substring(0, Math.min(buildingTitle.length(), (25 - planTitle.length() - 3)));
							}
						}
						if (!("".equals(buildingTitle))) {
							buildingTitle = buildingTitle + " / ";
						}

						// useIcons is refreshed on every load because the settings decide whether
						// template icons appear in showActionPopup.
						useIcons = app.getSettings().getLocationAttribute("icon").isUsed();

						File imagefile = plan.getPlanFile();

						// A plan file path that does not exist is retried as a file with the same
						// name in the project's data folder. If that is not a file either, an
						// error is shown and the image cleared, but the plan still becomes current
						// and its locations are loaded.
						if (imagefile != null) {
							// workaround if file is not in data folder
							if (!imagefile.exists()) {
								imagefile = new File(new File(project.getProjectFolder(), "data"), imagefile.getName());
							}

							// display plan
							if (!imagefile.isFile()) {
								app.getDialog().showErrorDialog(MessageFormat.format(bundle.getString("WARNING_PLANFILE_MISSING"), imagefile.getName()));
								// clear image
								imagePanel.clearBackgroundImage();
							} else {
								try {
									// The plan's grid geometry, if it has one, is set on the image
									// panel together with the image; otherwise the panel's
									// geometry is set to null.
									imagePanel.setBackgroundImage(imagefile);
									if (plan.hasGeometry()) {
										imagePanel.setGeometry(plan.getGeometry());
									} else {
										imagePanel.setGeometry(null);
									}
								} catch (Exception e) {
									app.getDialog().showErrorDialog(MessageFormat.format(bundle.getString("WARNING_CANNOT_LOAD_PLAN_X"), imagefile.getName(), e.getMessage()));
									e.printStackTrace();
								} catch (OutOfMemoryError err) {
									// Running out of memory while the plan image is read is caught
									// and reported with a dialog, and loading continues with the
									// location refresh below.
									app.getDialog().showErrorDialog("error.notEnoughRam");
								}
							}
						} else {
							imagePanel.removeBackgroundImage();
						}

						// refresh locations
						updateFilteredLocations();
						// Locations and selection are refreshed for the new plan before the view
						// is reset to full extent and the stored opacity is applied again.
						updateSelection();

						imagePanel.reset();
						imagePanel.setBackgroundTransparency(transparency);
						imagePanel.repaint();

						// show the plan title
						if (tc != null) {
							// The hosting window is activated and named with the trimmed building
							// and plan titles.
							tc.requestActive();
							tc.setDisplayName("Plan " + buildingTitle + planTitle);
						}

						// activate the plan buttons
						enableBtnsPlanViewTopComponent();

						updatePrevNextPlanButtons();
					} catch (Exception e) {
						// Any exception during loading ends in one error dialog. State changed
						// before the failure, such as plan and the current plan id, is kept.
						Dialogs.getInstance().showErrorDialog(bundle.getString("WARNING_CANNOT_LOAD_PLAN"), e);
					}
				}
			}
		}
	}

	/**
	 * Method to reset the plan panel and clear the planview.
	 */
	private void reset() {
		ThemisApplication.getLogger().info("Resetting PlanPanel");

		// clear image
		imagePanel.clearBackgroundImage();
		// Everything the image panel shows is cleared and the plan is forgotten; handlers that
		// need a plan return early until loadPlan sets one again.
		imagePanel.clearForegroundImages();
		imagePanel.removeGeometries();
		plan = null;

		lblCoordinates.setVisible(false);
		lblInfo.setVisible(false);

		// The window-name change is queued on the event thread rather than applied immediately.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (tc != null) {
					tc.setDisplayName("Plananzeige");
				}
			};
		});

		repaint();
		revalidate();
	}

	private void updateIcons() {
		useIcons = app.getSettings().getLocationAttribute("icon").isUsed();

		// Each of the three point icons is handed to the image panel only if its file exists; a
		// missing file leaves the panel's icon for that state unchanged.
		if (app.getIconPoint().exists()) {
			imagePanel.setIconPosition(app.getIconPoint());
		}
		if (app.getIconPointSel().exists()) {
			imagePanel.setIconPositionSel(app.getIconPointSel());
		}
		if (app.getIconPointInactive().exists()) {
			imagePanel.setIconPositionInactive(app.getIconPointInactive());
		}

		// reload geometries
		loadGeometries();
	}

	/**
	 * this method reloads the displayed locations of the current plan.
	 */
	private void updateFilteredLocations() {
		// Without a plan there is nothing to draw, so filter and settings events are ignored until
		// a plan is loaded.
		if (plan == null) {
			return;
		}

		// reload geometries
		loadGeometries();
	}

	/**
	 * this method will update selection
	 */
	private void updateSelection() {
		// Pushes the shared selection from the selection manager into the image panel. It runs on
		// SELECTION_CHANGED and after every plan load.
		ArrayList<Long> ids = project.getSelectionManager().getSelectedLocationIds();
		imagePanel.setSelection(ids);
	}

	private void loadGeometries() {
		// Every geometry reload goes through here, with a scale of 1, a null last argument, and
		// the plan, filtered id list and calibration-point flag taken from this panel's state.
		PlanCreator1.loadGeometries(app, imagePanel, plan, project, 1f, filteredlocationids, showCalibPoints, null);
	}

	/**
	 *
	 * @param imagePanelDrawType
	 *            draw type for image panel
	 */
	private void actionStartDrawing(int imagePanelDrawType) {
		// Starting any drawing cancels a pending map-reference assignment, even at license level
		// NONE, which then returns without drawing.
		project.clearAddMapRefToLocId();

		if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
			return;
		}
		// Outside edit mode, drawing is refused when no project is open or a drawing is already in
		// progress, and the three draw toggles are released. Otherwise the point toggle shows
		// whether a point is drawn, line and polygon stay enabled only for their own type, accept
		// and cancel appear, and the image panel enters the requested draw mode.
		if (!btnEditGeometry.isSelected() && (!project.isOpen() || imagePanel.isDrawing())) {
			btnDrawPoint.setSelected(false);
			btnDrawLine.setSelected(false);
			btnDrawPolygon.setSelected(false);
		} else {
			btnDrawPoint.setSelected(imagePanelDrawType == ImagePanel.DRAW_POINT);
			btnDrawLine.setEnabled(imagePanelDrawType == ImagePanel.DRAW_LINE);
			btnDrawPolygon.setEnabled(imagePanelDrawType == ImagePanel.DRAW_POLYGON);

			btnAccept.setVisible(true);
			btnCancel.setVisible(true);
			// The edit toggle stays enabled only if it is already pressed, so edit mode cannot be
			// switched on in the middle of a new drawing.
			btnEditGeometry.setEnabled(btnEditGeometry.isSelected());
			imagePanel.setStatus(imagePanelDrawType);
		}
	}

	private void startPlanCoordinates() {
	}

	private void initComponents() {
		GridBagConstraints gridBagConstraints;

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

		setMinimumSize(new Dimension(300, 100));
		setLayout(new BorderLayout());

		// OverlayLayout stacks the children of centerPanel in one area. panelOverlay, added first,
		// is painted above mainPanel with the image, and because it is not opaque the plan shows
		// through around the buttons.
		centerPanel.setLayout(new OverlayLayout(centerPanel));

		panelOverlay.setMinimumSize(new Dimension(500, 400));
		panelOverlay.setOpaque(false);
		panelOverlay.setPreferredSize(new Dimension(500, 400));
		panelOverlay.setLayout(new BorderLayout());

		panelZoomButtons.setOpaque(false);
		// The zoom-in button's weighty of 1.0 and NORTH anchor take the column's spare height,
		// which keeps the three zoom buttons at the top of the west edge.
		panelZoomButtons.setPreferredSize(new Dimension(56, 502));
		panelZoomButtons.setLayout(new GridBagLayout());

		btnFullExt.setFont(THEMIS.fontButton);
		btnFullExt.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/fullscreen-10-32.gif")));
		btnFullExt.setToolTipText(NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnFullExt.toolTipText"));
		btnFullExt.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnFullExt.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		// The zoom, full-extent and draw buttons start disabled; enableBtnsPlanViewTopComponent
		// enables them once a plan is loaded.
		btnFullExt.setEnabled(false);
		btnFullExt.setMaximumSize(new Dimension(45, 45));
		btnFullExt.setMinimumSize(new Dimension(45, 45));
		btnFullExt.setPreferredSize(new Dimension(45, 45));
		btnFullExt.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnFullExtActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelZoomButtons.add(btnFullExt, gridBagConstraints);

		btnZoomOut.setFont(THEMIS.fontButton);
		btnZoomOut.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/zoomOut32.gif")));
		btnZoomOut.setToolTipText(NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnZoomOut.toolTipText"));
		btnZoomOut.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnZoomOut.setEnabled(false);
		btnZoomOut.setPreferredSize(new Dimension(45, 45));
		btnZoomOut.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnZoomOutActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelZoomButtons.add(btnZoomOut, gridBagConstraints);

		btnZoomIn.setFont(THEMIS.fontButton);
		btnZoomIn.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/zoomIn32.gif")));
		btnZoomIn.setToolTipText(NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnZoomIn.toolTipText"));
		btnZoomIn.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnZoomIn.setEnabled(false);
		btnZoomIn.setPreferredSize(new Dimension(45, 45));
		btnZoomIn.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnZoomInActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelZoomButtons.add(btnZoomIn, gridBagConstraints);

		panelOverlay.add(panelZoomButtons, BorderLayout.WEST);

		panelTopButtons.setOpaque(false);
		panelTopButtons.setPreferredSize(new Dimension(820, 60));
		panelTopButtons.setLayout(new GridBagLayout());

		btnDrawPoint.setFont(THEMIS.fontButton);
		btnDrawPoint.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/createPoint32.gif")));
		btnDrawPoint.setToolTipText(NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnDrawPoint.toolTipText"));
		btnDrawPoint.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnDrawPoint.setEnabled(false);
		btnDrawPoint.setPreferredSize(new Dimension(45, 45));
		btnDrawPoint.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnDrawPointActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridheight = 2;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelTopButtons.add(btnDrawPoint, gridBagConstraints);

		btnDrawLine.setFont(THEMIS.fontButton);
		btnDrawLine.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/createLine32.gif")));
		btnDrawLine.setToolTipText(NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnDrawLine.toolTipText"));
		btnDrawLine.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnDrawLine.setEnabled(false);
		btnDrawLine.setPreferredSize(new Dimension(45, 45));
		btnDrawLine.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnDrawLineActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelTopButtons.add(btnDrawLine, gridBagConstraints);

		btnDrawPolygon.setFont(THEMIS.fontButton);
		btnDrawPolygon.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/createArea32.gif")));
		btnDrawPolygon.setToolTipText(NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnDrawPolygon.toolTipText"));
		btnDrawPolygon.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnDrawPolygon.setEnabled(false);
		btnDrawPolygon.setPreferredSize(new Dimension(45, 45));
		btnDrawPolygon.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnDrawPolygonActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelTopButtons.add(btnDrawPolygon, gridBagConstraints);

		btnEditGeometry.setFont(THEMIS.fontButton);
		btnEditGeometry.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/editgeometry32.gif")));
		btnEditGeometry.setToolTipText(NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnEditGeometry.toolTipText"));
		btnEditGeometry.setAlignmentY(0.0F);
		btnEditGeometry.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnEditGeometry.setEnabled(false);
		btnEditGeometry.setPreferredSize(new Dimension(45, 45));
		btnEditGeometry.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnEditGeometryActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelTopButtons.add(btnEditGeometry, gridBagConstraints);

		lblEmpty1.setPreferredSize(new Dimension(30, 30));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelTopButtons.add(lblEmpty1, gridBagConstraints);

		btnAccept.setFont(THEMIS.fontButton);
		btnAccept.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm32.gif")));
		btnAccept.setToolTipText(NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnAccept.toolTipText"));
		btnAccept.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnAccept.setPreferredSize(new Dimension(45, 45));
		btnAccept.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnAcceptActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelTopButtons.add(btnAccept, gridBagConstraints);

		btnCancel.setFont(THEMIS.fontButton);
		btnCancel.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/cancel32.gif")));
		btnCancel.setToolTipText(NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnCancel.toolTipText"));
		btnCancel.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnCancel.setPreferredSize(new Dimension(45, 45));
		btnCancel.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnCancelActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelTopButtons.add(btnCancel, gridBagConstraints);

		// This empty label's weightx of 1.0 takes the spare toolbar width, pushing the slider and
		// the plan navigation buttons to the right.
		lblEmpty3.setPreferredSize(new Dimension(30, 30));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelTopButtons.add(lblEmpty3, gridBagConstraints);

		jPanel1.setOpaque(false);
		jPanel1.setLayout(new GridBagLayout());

		jLabel1.setFont(THEMIS.fontLabelSmall);
		Mnemonics.setLocalizedText(jLabel1, NbBundle.getMessage(PlanPanel.class, "PlanPanel.jLabel1.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.insets = new Insets(5, 0, 0, 0);
		jPanel1.add(jLabel1, gridBagConstraints);

		// The slider runs from -100, which stands for opacity 1.0, up to 0, so moving it right
		// makes the plan more transparent. Ticks every 35 from the minimum are painted at -100,
		// -65 and -30.
		sliderPlanTransparency.setMajorTickSpacing(35);
		sliderPlanTransparency.setMaximum(0);
		sliderPlanTransparency.setMinimum(-100);
		sliderPlanTransparency.setPaintTicks(true);
		sliderPlanTransparency.setSnapToTicks(true);
		sliderPlanTransparency.setToolTipText("Transparenz f\u00fcr den Planhintergrund einstellen");
		sliderPlanTransparency.setValue(-100);
		sliderPlanTransparency.setMinimumSize(new Dimension(80, 30));
		sliderPlanTransparency.setOpaque(false);
		sliderPlanTransparency.setPreferredSize(new Dimension(30, 80));
		// The opacity is applied only when the mouse button is released, not on every change while
		// dragging; keyboard changes do not trigger it.
		sliderPlanTransparency.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent evt) {
				sliderPlanTransparencyMouseReleased(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		jPanel1.add(sliderPlanTransparency, gridBagConstraints);

		panelTopButtons.add(jPanel1, new GridBagConstraints());

		btnPreviousPlan.setFont(THEMIS.fontButton);
		btnPreviousPlan.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/nextLeft32.gif")));
		btnPreviousPlan.setToolTipText(NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnPreviousPlan.toolTipText"));
		btnPreviousPlan.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnPreviousPlan.setPreferredSize(new Dimension(45, 45));
		btnPreviousPlan.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnPreviousPlanActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelTopButtons.add(btnPreviousPlan, gridBagConstraints);

		btnPlanList.setFont(THEMIS.fontButton);
		btnPlanList.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_ViewProjectLibrary32.gif")));
		btnPlanList.setToolTipText(NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnPlanList.toolTipText"));
		btnPlanList.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnPlanList.setPreferredSize(new Dimension(45, 45));
		btnPlanList.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnPlanListActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		panelTopButtons.add(btnPlanList, gridBagConstraints);

		btnNextPlan.setFont(THEMIS.fontButton);
		btnNextPlan.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/nextRight32.gif")));
		btnNextPlan.setToolTipText(NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnNextPlan.toolTipText"));
		btnNextPlan.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnNextPlan.setPreferredSize(new Dimension(45, 45));
		btnNextPlan.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnNextPlanActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelTopButtons.add(btnNextPlan, gridBagConstraints);

		panelOverlay.add(panelTopButtons, BorderLayout.PAGE_START);

		panelCoord.setOpaque(false);
		panelCoord.setLayout(new GridBagLayout());

		btnPlanFilter.setFont(THEMIS.fontButton);
		btnPlanFilter.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/filter24.gif")));
		btnPlanFilter.setToolTipText(NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnPlanFilter.toolTipText"));
		btnPlanFilter.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
		btnPlanFilter.setPreferredSize(new Dimension(45, 45));
		btnPlanFilter.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				btnPlanFilterMousePressed(evt);
			}
		});
		btnPlanFilter.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnPlanFilterActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelCoord.add(btnPlanFilter, gridBagConstraints);

		Mnemonics.setLocalizedText(jLabel2, NbBundle.getMessage(PlanPanel.class, "PlanPanel.jLabel2.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		panelCoord.add(jLabel2, gridBagConstraints);

		lblInfo.setFont(THEMIS.fontLabel);
		lblInfo.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		Mnemonics.setLocalizedText(lblInfo, NbBundle.getMessage(PlanPanel.class, "PlanPanel.lblInfo.text"));
		lblInfo.setToolTipText(NbBundle.getMessage(PlanPanel.class, "PlanPanel.lblInfo.toolTipText"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.SOUTH;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelCoord.add(lblInfo, gridBagConstraints);

		lblCoordinates.setFont(THEMIS.fontLabel);
		lblCoordinates.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		Mnemonics.setLocalizedText(lblCoordinates, NbBundle.getMessage(PlanPanel.class, "PlanPanel.lblCoordinates.text"));
		lblCoordinates.setMaximumSize(new Dimension(120, 14));
		lblCoordinates.setMinimumSize(new Dimension(120, 14));
		lblCoordinates.setPreferredSize(new Dimension(120, 14));
		lblCoordinates.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				lblCoordinatesMousePressed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.SOUTH;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		panelCoord.add(lblCoordinates, gridBagConstraints);

		panelOverlay.add(panelCoord, BorderLayout.PAGE_END);

		centerPanel.add(panelOverlay);

		mainPanel.setLayout(new GridBagLayout());
		centerPanel.add(mainPanel);

		// centerPanel fills the whole PlanPanel; the constructor later adds the image panel into
		// mainPanel.
		add(centerPanel, BorderLayout.CENTER);
	}

	private void btnDrawPointActionPerformed(java.awt.event.ActionEvent evt) {
		if (ThemisLicense.isActionDeniedForViewer(app))
			return;
		actionStartDrawing(ImagePanel.DRAW_POINT);
	}

	private void btnDrawLineActionPerformed(java.awt.event.ActionEvent evt) {
		if (ThemisLicense.isActionDeniedForViewer(app))
			return;
		actionStartDrawing(ImagePanel.DRAW_LINE);
	}

	private void btnDrawPolygonActionPerformed(java.awt.event.ActionEvent evt) {
		if (ThemisLicense.isActionDeniedForViewer(app))
			return;
		actionStartDrawing(ImagePanel.DRAW_POLYGON);
	}

	private void btnAcceptActionPerformed(java.awt.event.ActionEvent evt) {
		if (ThemisLicense.isActionDeniedForViewer(app))
			return;
		// Accepting needs an open project and a plan; otherwise only the drawing UI is reset
		// below.
		if (project.isOpen() && plan != null) {

			// The drawn geometry is validated in image coordinates. On failure the method returns
			// before the reset below, so drawing mode and the accept and cancel buttons stay
			// active for a correction.
			currentGeom = imagePanel.getCurrentGeometryObject();

			// block movement outside of plan
			if(checkLocation(currentGeom)) {
				return;
			}

			// if drawn in event plan, the geometry has to be translated
			if (!externalCall) {
				// Only the panel's own workflows transform the geometry into stored plan
				// coordinates; external requesters receive the geometry in the image coordinates
				// the panel delivered.
				currentGeom = transformIfNecessary(currentGeom);
			}

			// cancel action listener
			ThemisActionProvider.getInstance().invokeAction(ThemisAction.ACTION_GEOMETRY_EDIT_DONE, true);

			// ACTION_GEOMETRY_EDIT_DONE has already been fired for every accepted geometry at this
			// point. An external requester then receives a SimpleGeometry built from currentGeom
			// together with this plan's id, and externalCall is cleared.
			if (externalCall) {

				ThemisActionProvider.getInstance().invokeAction(
								ThemisAction.CREATE_POINT_IN_PLAN_DONE.setReference(new SimpleGeometry(currentGeom, true))
												.setId(plan.getId()), true);
				externalCall = false;

			} else if (btnEditGeometry.isSelected()) {

				// Edit mode rewrites the position of exactly one selected location and links it to
				// this plan. With zero or several selected, a warning is shown and the method
				// returns before the reset.
				if (project.getSelectionManager().getSelectedLocationIds().size() != 1) {
					Dialogs.getInstance().showWarningDialog(bundle.getString("WARNING_NO_LOCATION_SELECTED"));
					return;
				}

				CmsLocation location = (CmsLocation) project.loadElement(project.getSelectionManager().getSelectedLocationIds().get(0),
								project.getUser());
				location.setAttributeValue("position", currentGeom.toWKT());
				if (plan != null) {
					location.getRelationAttribute("plan").set(plan);
				}
				location.save();
				// The cached search result is dropped and LOCATION_OBSERVATION_SAVED is fired,
				// which also reaches this panel's own handler and reloads the geometries.
				app.getFilter().resetSearchResult();
				ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setId(location.getId()), true);

			} else if (project.hasAddMapRefToLocId()) {

				CmsLocation location = (CmsLocation) project.loadElement(project.getAddMapRefToLocId(), project.getUser());
				location.setAttributeValue("position", currentGeom.toWKT());
				if (plan != null) {
					location.getRelationAttribute("plan").set(plan);
				}
				location.save();
				app.getFilter().resetSearchResult();
				ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setId(project.getAddMapRefToLocId()), true);
				// The pending map-reference id is cleared only after the location has been saved
				// and announced.
				project.clearAddMapRefToLocId();

			} else {
				// something completely new
				showActionPopup(null);
			}
		}

		// Every path that reaches this point leaves drawing mode: toggles released and enabled,
		// accept and cancel hidden, the image panel's drawing and geometry action cleared, and
		// immediate placement switched off.
		btnEditGeometry.setSelected(false);
		btnDrawLine.setEnabled(true);
		btnDrawPolygon.setEnabled(true);
		btnDrawPoint.setEnabled(true);
		btnAccept.setVisible(false);
		btnCancel.setVisible(false);
		btnDrawLine.setSelected(false);
		btnDrawPolygon.setSelected(false);
		btnDrawPoint.setSelected(false);
		imagePanel.cancelDrawing();
		imagePanel.setGeometryAction(null);
		placeImmediately = false;
	}

	private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {
		externalCall = false;
		placeImmediately = false;
		btnDrawLine.setEnabled(true);
		btnDrawPolygon.setEnabled(true);
		btnDrawPoint.setEnabled(true);
		btnAccept.setVisible(false);
		btnCancel.setVisible(false);
		btnDrawLine.setSelected(false);
		btnDrawPolygon.setSelected(false);
		btnDrawPoint.setSelected(false);
		btnEditGeometry.setSelected(false);
		imagePanel.cancelDrawing();
		imagePanel.setGeometryAction(null);

		// CREATE_POINT_IN_PLAN_DONE is fired without a geometry, so a component that requested a
		// point also hears of the cancellation.
		ThemisActionProvider.getInstance().invokeAction(ThemisAction.CREATE_POINT_IN_PLAN_DONE);
	}

	private void disableBtnsPlanViewerTopComponent() {
		// Used when the displayed plan is deleted or the project closes; the edit toggle and the
		// slider are disabled along with the zoom and draw buttons.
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

	private void enableBtnsPlanViewTopComponent() {
		// Enables zoom, drawing and the slider once a plan is shown; the edit-geometry toggle is
		// left as it is.
		btnDrawLine.setEnabled(true);
		btnDrawPolygon.setEnabled(true);
		btnDrawPoint.setEnabled(true);
		btnZoomIn.setEnabled(true);
		btnZoomOut.setEnabled(true);
		btnFullExt.setEnabled(true);
		sliderPlanTransparency.setEnabled(true);
	}

	private void btnEditGeometryActionPerformed(java.awt.event.ActionEvent evt) {
		if (ThemisLicense.isActionDeniedForViewer(app))
			return;
	}

	private void sliderPlanTransparencyMouseReleased(java.awt.event.MouseEvent evt) {
		float trans = transparency;

		// Inverse of the constructor's mapping: -65 gives 0.65 and -100 gives 1.0, while 0 would
		// give 0 and is raised to 0.1. Only a changed value is persisted and applied.
		float sliderValue = sliderPlanTransparency.getValue();
		sliderValue = (Math.abs(sliderValue)) / 100;
		if (sliderValue == 0) {
			sliderValue = 0.1f;
		}

		if (sliderValue != trans) {
			transparency = sliderValue;
			app.setConfiguration("display.transparency", Float.toString(transparency), true);
			imagePanel.setBackgroundTransparency(transparency);
			imagePanel.repaint();
		}
	}

	private void btnZoomInActionPerformed(ActionEvent evt) {
		imagePanel.zoomIn();
	}

	private void btnZoomOutActionPerformed(ActionEvent evt) {
		imagePanel.zoomOut();
	}

	// reset panel and zoom out completely
	private void btnFullExtActionPerformed(ActionEvent evt) {
		imagePanel.reset();
	}

	private void btnPreviousPlanActionPerformed(ActionEvent evt) {
		showPreviousPlan();
	}

	private void btnNextPlanActionPerformed(ActionEvent evt) {
		showNextPlan();
	}

	private void btnPlanListActionPerformed(ActionEvent evt) {
		// A fresh popup is built on each click from the project's current plans and buildings: one
		// submenu per building with its plans, followed by the plans not found under any building.
		final JPopupMenu menu = new JPopupMenu("Planauswahl");
		final ArrayList<CmsElementSummary> plans = project.getPlans();
		final ArrayList<CmsElementSummary> buildings = project.getBuildings();

		// Collects every plan id already placed under a building, so the second loop lists each
		// remaining plan exactly once.
		final ArrayList<Long> ids = new ArrayList<>();

		for (CmsElementSummary ele : buildings) {
			ArrayList<CmsElementSummary> buildingPlans = project.getPlansForBuilding(ele.getId());

			JMenu submenu = THEMIS.createMenu(ele.getTitle(), java.awt.Color.LIGHT_GRAY.brighter(), false, null);

			for (CmsElementSummary buildingPlan : buildingPlans) {
				ids.add(buildingPlan.getId());
				JMenuItem item = THEMIS.createMenuItem(buildingPlan.getTitle(), java.awt.Color.WHITE, false, null);
				// Choosing a plan force-loads it and announces PLAN_SELECTED from this panel, like
				// the previous/next buttons.
				item.addActionListener(e2 ->
								{
									loadPlan(buildingPlan.getId(), true);
									ThemisActionProvider.getInstance().invokeAction(
													ThemisAction.PLAN_SELECTED.setId(buildingPlan.getId()).from(this, "plan from dropdown selected"));
								});
				submenu.add(item);
			}

			menu.add(submenu);
		}
		// With no buildings at all, the remaining plans go directly into the menu; otherwise they
		// go into an extra submenu, which is added only if it received at least one plan.
		JMenu submenu = null;
		if (!buildings.isEmpty()) {
			submenu = THEMIS.createMenu("Ohne Geb\u00e4ude", java.awt.Color.LIGHT_GRAY.brighter(), false, null);
		}
		boolean foundPlansWithoutBuilding = false;
		for (CmsElementSummary plan : plans) {
			if (!ids.contains(plan.getId())) {
				// add to end of menu or submenu
				JMenuItem item = THEMIS.createMenuItem(plan.getTitle(), java.awt.Color.WHITE, false, null);
				item.addActionListener(e2 ->
								{
									loadPlan(plan.getId(), true);
									ThemisActionProvider.getInstance().invokeAction(
													ThemisAction.PLAN_SELECTED.setId(plan.getId()).from(this, "plan from dropdown selected"));
								});
				foundPlansWithoutBuilding = true;
				if (submenu == null) {
					menu.add(item);
				} else {
					submenu.add(item);
				}
			}
		}
		if (submenu != null && foundPlansWithoutBuilding) {
			menu.add(submenu);
		}

		// The menu opens to the right of the plan-list button, aligned with its top edge.
		menu.show(btnPlanList, btnPlanList.getWidth(), 0);
	}

	private void lblCoordinatesMousePressed(MouseEvent evt) {
		// Pressing the coordinates label starts the animation in fun3.
		fun3();
	}

	private void btnPlanFilterActionPerformed(ActionEvent evt) {
		// Applies the currently shown plan as a filter in the application filter.
		ThemisFilter filter = ThemisApplication.getInstance().getFilter();
		filter.setCurrentPlanFilter();
	}

	private void btnPlanFilterMousePressed(MouseEvent evt) {
		// A double click or more on the filter button also starts fun3; a single click reaches
		// only the action listener.
		if (evt.getClickCount() > 1) {
			fun3();
		}
	}

	/**
	 *
	 * If plan is calibrated but being decalibrated for editing => use image height for transformation. If plan is calibrated and used normally => use plan
	 * geometry for conversion If plan is not calibrated => original input
	 *
	 * @param geom
	 * @return
	 */
	private SimpleGeometry transformIfNecessary(SimpleGeometry geom) {
		// A null plan or geometry yields null, which callers store in currentGeom; showActionPopup
		// then shows nothing.
		if (plan == null || geom == null) {
			return null;
		}

		// Three cases: an uncalibrated plan returns the same geometry object; a plan whose current
		// file was uploaded already calibrated is transformed with the height of the plan's grid
		// geometry and that geometry; any other calibrated plan uses the image panel's height and
		// the calibration of its calibration plan file.
		if (plan.isCalibrated()) {
			// uncalibrate current geometry
			if (plan.isCurrentPlanfileCalibrated()) {
				// plan uploaded as already calibrated
				GridGeometry geoPlan = plan.getGeometry();
				return geom.transform(geoPlan.getHeight(), geoPlan);
			}

			return geom.transform(imagePanel.getImageHeight(), plan.getCalibPlanfileElement().getCalibration().toGeometry());
		} else {
			// no transformation
			return geom;
		}
	}

	/**
	 * Run flag for the animation loop started by fun3; onAction(Action, Object) sets it to false
	 * on every image-panel action, which ends the loop.
	 */
	boolean fun = false;

	private void fun1() {
		fun = true;
		Thread tt = new Thread(() ->
		  {
		ArrayList<SimpleGeometry> geometries = imagePanel.getGeometries();
		ArrayList<Double> vx = new ArrayList<>();
		ArrayList<Double> vy = new ArrayList<>();

		double ymin = 999999999;
		double ymax = -999999999;
		int idxSonne1 = 0;
		int idxSonne2 = 0;
		for (int ii = 0; ii < geometries.size(); ii++) {
			SimpleGeometry geom1 = geometries.get(ii);
			double y = geom1.getPoint().getY();
			if (y > ymax) {
				idxSonne2 = ii;
				ymax = y;
			}

			if (y < ymin) {
				idxSonne1 = ii;
				ymin = y;
			}
		}

		for (int ii = 0; ii < geometries.size(); ii++) {
			vx.add(0d);
			vy.add(0d);
		}
		vx.set(idxSonne1, 1.5d);
		vx.set(idxSonne2, -1.5d);

		double G = 66.7; // gravitationskonstante
		double step = 0.0002;
		double ms = 500000d; // masse sonne

		int count = geometries.size();

		while (fun) {
			// sonnen simulieren
			for (int ii = 0; ii < count; ii++) {
				SimpleGeometry geom1 = geometries.get(ii);

				if (geom1.isOfType(1)) {
					double m1 = (ii == idxSonne1 || ii == idxSonne2) ? ms : 1d;
					// wirkkraefte zwischen den anderen kreisen berechnen
					for (int jj = ii + 1; jj < count; jj++) {
						SimpleGeometry geom2 = geometries.get(jj);
						if (geom2.isOfType(1)) {
							double m2 = (ii == idxSonne1 || ii == idxSonne2) ? ms : 1d;

							double dx = geom2.getPoint().getX() - geom1.getPoint().getX();
							double dy = geom2.getPoint().getY() - geom1.getPoint().getY();
							double d = Math.sqrt(dx * dx + dy * dy);

							double a1 = (G * m2 / (d * d));
							double a2 = (G * m1 / (d * d));
							double a1x = a1 * dx / d;
							double a1y = a1 * dy / d;
							double a2x = a2 * dx / d;
							double a2y = a2 * dy / d;

							vx.set(ii, vx.get(ii) + a1x * step);
							vy.set(ii, vy.get(ii) + a1y * step);

							vx.set(jj, vx.get(jj) - a2x * step);
							vy.set(jj, vy.get(jj) - a2y * step);
						}
					}
				}
			}

			// aktuelle geschwindigkeit aufaddieren
			for (int ii = 0; ii < count; ii++) {
				SimpleGeometry g = geometries.get(ii);

				g.move(vx.get(ii), vy.get(ii));
			}

			imagePanel.repaint();

			try {
				Thread.sleep(5L);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}

		}
		});
		tt.setDaemon(true);
		tt.start();
	}

	private void fun2() {
		fun = true;

		Thread tt = new Thread(() ->
		  {
		ArrayList<SimpleGeometry> geometries = imagePanel.getGeometries();
		int count = geometries.size();

		ArrayList<Double> vx = new ArrayList<>();
		ArrayList<Double> vy = new ArrayList<>();

		double step = 0.001;
		double dmin = 100;
		double dmax = 600;
		double dmouse = 3000;

		// alle paare bewerten...
		HashMap<Integer, ArrayList<Double>> prefDist = new HashMap<>();

		// random abstaende ausdenken und geschwindigkeit initialisieren und label entfernen...
		for (int ii = 0; ii < count; ii++) {
			SimpleGeometry geom1 = geometries.get(ii);
			geom1.setLabel(null);

			ArrayList<Double> dist = new ArrayList<>();
			for (int jj = 0; jj < count; jj++) {
				double dd = Math.random() * (dmax - dmin) + dmin;
				dist.add(dd);
			}
			prefDist.put(ii, dist);
		}

		for (int ii = 0; ii < count; ii++) {
			vx.add(0d);
			vy.add(0d);
		}

		while (fun) {

			Point mousePosition = imagePanel.getMousePosition();

			// eigenabstaende simulieren
			for (int ii = 0; ii < count; ii++) {
				SimpleGeometry geom1 = geometries.get(ii);
				if (geom1.isOfType(1)) {
					vx.set(ii, 0d);
					vy.set(ii, 0d);

					for (int jj = 0; jj < count; jj++) {
						if (ii != jj) {
							SimpleGeometry geom2 = geometries.get(jj);
							if (geom2.isOfType(1)) {

								double dx = geom2.getPoint().getX() - geom1.getPoint().getX();
								double dy = geom2.getPoint().getY() - geom1.getPoint().getY();
								double d = Math.sqrt(dx * dx + dy * dy);

								// dem eigenabstand annaehern
								double dpref = prefDist.get(ii).get(jj);
								double v0 = (d - dpref) * step;

								vx.set(ii, vx.get(ii) + v0 * dx / d);
								vy.set(ii, vy.get(ii) + v0 * dy / d);
							}
						}
					}

					// zum mousecursor hin bzw. weg
					if (mousePosition != null) {
						at.grid.gui.Point pt = imagePanel.screen2Image(mousePosition.x, mousePosition.y);
						double dx = pt.getX() - geom1.getPoint().getX();
						double dy = pt.getY() - geom1.getPoint().getY();
						double d = Math.sqrt(dx * dx + dy * dy);

						double v0 = (d - dmouse) * step;
						vx.set(ii, vx.get(ii) + v0 * dx / d);
						vy.set(ii, vy.get(ii) + v0 * dy / d);

					}
				}
			}

			// aktuelle geschwindigkeit aufaddieren
			for (int ii = 0; ii < count; ii++) {
				SimpleGeometry g = geometries.get(ii);
				g.move(vx.get(ii), vy.get(ii));
			}

			imagePanel.repaint();

			try {
				Thread.sleep(5L);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}

		updateFilteredLocations();
		});
		tt.setDaemon(true);
		tt.start();
	}

	private void fun3() {
		// Sets fun and starts a daemon thread, so the animation never keeps the application
		// running; the thread loops until fun becomes false.
		fun = true;

		Thread tt = new Thread(() ->
		  {

			// Works on the geometry list returned by the image panel and moves those objects in
			// place; every pass checks the index against the list's current size.
			ArrayList<SimpleGeometry> geometries = imagePanel.getGeometries();
			int count = geometries.size();

			ArrayList<Double> vx = new ArrayList<>();  // geschwindigkeit
			ArrayList<Double> vy = new ArrayList<>();

			// Every 5 ms, each point geometry of type 1 within 500 image units of the mouse is
			// pushed straight away from it. The speed is max(0.001 / d, 10), which equals 10 for
			// any d above 0.0001; for example d = 100 gives 0.00001, so the point moves 10 units
			// per step.
			double step = 0.001;
			double dmin = 500;

			for (int ii = 0; ii < count; ii++) {
				vx.add(0d);
				vy.add(0d);
			}

			System.out.println("FUN - STOP");
			while (fun) {
				// The mouse position is read from the overlay panel, which lies above the image,
				// and converted to image coordinates. Outside the panel it is null and nothing
				// moves.
				Point mousePosition = panelOverlay.getMousePosition();

				at.grid.gui.Point pt = null;
				if (mousePosition != null) {
					pt = imagePanel.screen2Image(mousePosition.x, mousePosition.y);
				}

				// abstossen vom mousecursor
				for (int ii = 0; ii < count; ii++) {
					if (ii < geometries.size()) {
						SimpleGeometry geom1 = geometries.get(ii);
						if (geom1.isOfType(1)) {
							// Velocities are reset on every pass, so points move only while the
							// mouse is near them and keep no momentum.
							vx.set(ii, 0d);
							vy.set(ii, 0d);

							if (pt != null) {
								double dx = pt.getX() - geom1.getPoint().getX();
								double dy = pt.getY() - geom1.getPoint().getY();
								double d = Math.sqrt(dx * dx + dy * dy);

								// abstossung nur wenn naeher als mindestabstand
								double v0 = 0d;
								if (d < dmin) {
									v0 = Math.max(1.0 / d * step, 10);
								}
								vx.set(ii, vx.get(ii) - v0 * dx / d);
								vy.set(ii, vy.get(ii) - v0 * dy / d);
							}
						}
					}
				}

				// aktuelle geschwindigkeit aufaddieren
				for (int ii = 0; ii < count; ii++) {
					if (ii < geometries.size()) {
						SimpleGeometry g = geometries.get(ii);
						g.move(vx.get(ii), vy.get(ii));
					}
				}

				imagePanel.repaint();

				try {
					Thread.sleep(5L);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}

			}
			System.out.println("FUN - STOP");

			// After the loop ends, the geometries of the current plan are reloaded.
			updateFilteredLocations();
		});

		tt.setDaemon(true);
		tt.start();
	}

	/**
	 * Components created and laid out in initComponents; the constructor and all handlers rely on
	 * them being non-null, so nothing may use them before initComponents has run.
	 */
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
}
