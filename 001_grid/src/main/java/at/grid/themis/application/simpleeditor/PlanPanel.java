/*
 * Shows one floor plan of the open project as a background image, draws the plan's locations on
 * top of it, and turns mouse work on the plan into created, moved or edited locations. A
 * CmsImagePanel does the drawing and hit testing. It reports moves, label moves, selections, right
 * clicks, point placement and drops back through an ActionProvider into onAction(Action, Object),
 * while application-wide ThemisAction events reach onAction(ThemisAction). Both paths end in
 * loadPlan, loadGeometries or a popup menu whose items load, change and save location elements
 * through the project. The fields plan, planIds, currentGeom, externalCall and placeImmediately
 * are state shared by these paths, and several handlers warn and return while plan is null.
 * Drawing takes two steps: actionStartDrawing switches the image panel into a draw mode and shows
 * accept and cancel, and btnAcceptActionPerformed or btnCancelActionPerformed ends it.
 */
package at.grid.themis.application.simpleeditor;

import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.data.Coordinates2D;
import at.grid.gui.ImagePanel;
import at.grid.gui.SimpleGeometry;
import at.grid.gui.event.Action;
import at.grid.gui.event.ActionListener;
import at.grid.gui.event.ActionProvider;
import at.grid.ontology.swing.CmsImagePanel;
import at.grid.themis.application.LocationObservationDialog;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.project.ImportThemisFilePanel;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.action.ThemisActions;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.simpleeditor.plan.LocationCreationActionListener;
import at.grid.themis.application.simpleeditor.plan.PlanActionListenerCreateOnPlan;
import at.grid.themis.application.simpleeditor.plan.PlanActionListenerCreatePhotoDoc;
import at.grid.themis.application.simpleeditor.plan.PlanActionListenerSetPlanReference;
import at.grid.themis.application.tutorial.Assistant;
import at.grid.themis.application.tutorial.Step;
import at.grid.themis.application.tutorial.StepInterface;
import at.grid.themis.application.ui.ThemisDropTargetListener;
import at.grid.themis.application.util.PlanCreator1;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.ThemisLogger;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.element.CmsIcon;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsLocationTemplate;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.ImageHelper;
import at.grid.util.Util;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

/**
 * The one instance serves two roles: it is the image panel's ActionListener for mouse-level
 * events, and a ThemisActionListener for events sent through the application's action provider.
 */
public class PlanPanel extends javax.swing.JPanel implements ThemisActionListener, ActionListener {
    /**
     * Plan currently displayed. It is null until loadPlan succeeds and again after reset(), and
     * only loadPlan assigns a new plan.
     */
    CmsPlan plan;
    /**
     * Ids of all plans of the current plan's building, in the order getPlansForBuilding returns
     * them. loadPlan refills the list only when the requested id is not already in it, so
     * previous/next navigation keeps a stable order within one building.
     */
    ArrayList<Long> planIds=new ArrayList<Long>();
    
    /**
     * The application and the project are fetched once, when the panel is built, and every later
     * call in this class goes through these references.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    /**
     * Source of every dialog, warning and popup text shown by this panel.
     */
    ResourceBundle bundle=ResourceBundle.getBundle("at/grid/themis/application/simpleeditor/Bundle");
    ThemisFilter filter = app.getFilter();
    /**
     * Handed to PlanCreator1.loadGeometries on every redraw. No code in this class adds ids to it.
     */
    ArrayList<Long> filteredlocationids = new ArrayList<Long>();
    
    /**
     * Created in the constructor rather than in initComponents, and placed into mainPanel there.
     */
    private CmsImagePanel imagePanel;
    
    Border buttonDown = BorderFactory.createBevelBorder(BevelBorder.LOWERED);
    Border buttonUp = BorderFactory.createBevelBorder(BevelBorder.RAISED);
    
    /**
     * The image panel hands one of these objects back with each event, and onAction compares it
     * with equals to pick the branch. Each object carries its own number.
     */
    private Action MOVE_ACTION = new Action(100);
    private Action MOVE_LABEL_ACTION = new Action(101);
    private int SELECTION_ACTION_ID =200;
    private Action SELECTION_ACTION = new Action(SELECTION_ACTION_ID);
    private Action RIGHTCLICK_ACTION = new Action(400);
    private Action PLACE_POINT_ACTION = new Action(500);
    private Action DROP_ACTION = new Action(600);
    
    /**
     * True while a point is drawn for another component, after CREATE_POINT_IN_PLAN_START or
     * ACTION_SET_CALIB_POINT1. Accept then broadcasts the geometry untransformed instead of
     * editing a location. Accept on that path and cancel both reset it.
     */
    private boolean externalCall=false;
    /**
     * Set only by CREATE_POINT_IN_PLAN_START. While it is true, the first PLACE_POINT_ACTION from
     * the image panel runs accept directly, so the user does not have to press the accept button.
     */
    private boolean placeImmediately=false;
    /**
     * Opacity of the plan image. The slider handler stores values from 0.1 to 1.0. At start the
     * value comes from the "display.transparency" configuration entry, defaulting to 1.0.
     */
    private float transparency=1f;
    
    private HashMap<String, Image> icons=new HashMap<String, Image>();
    /**
     * Follows whether the location attribute "icon" is used in the settings. When false, the
     * recently-used template entries in the action popup are shown without icons.
     */
    private boolean useIcons=true;
    
    /**
     * Geometry of the last right click or accepted drawing, converted to plan coordinates by
     * transformIfNecessary when the plan is calibrated. Popup listeners receive it when the menu
     * is built.
     */
    SimpleGeometry currentGeom=null;
    
    /**
     * Backgrounds for popup entries: the light grey is the default, the green marks the bold "set
     * done" entry, and the darker grey marks reset-label and delete.
     */
    Color popupBackgroundColor = new Color(240, 240, 240);           // Hintergrundfarbe fuer Popupmenus
    Color popupBackgroundGrey = new Color(200, 200, 200);
    Color popupBackgroundGreen = new Color(142, 240, 142);
    Color popupBackgroundYellow = new Color(242, 242, 142);
    
    /**
     * Refreshed from the display settings in the constructor, on PROJECT_OPENED and on
     * SYSTEM_SETTINGS_CHANGED.
     */
    private int pointSize = 20;
    /**
     * Toggled by ACTION_SHOW_CALIBPOINT when that action carries no flag, and passed to
     * PlanCreator1 on every geometry load.
     */
    boolean showCalibPoints=false;
    
    /** Creates new form PlanPanel */
    public PlanPanel() {
    	THEMIS.getLicense(); //  get license to display the info text
        initComponents();        
        
        // The image panel gets the project's logger. It must exist before the listener, icon and
        // drop-target setup below, all of which call into it.
        imagePanel=new CmsImagePanel(ThemisApplication.getInstance().getProject().getLogger(), true);
                
        // A single cell with weight 1 in both directions makes the image panel fill all of
        // mainPanel.
        GridBagConstraints ipc=new GridBagConstraints();        
        ipc.gridx=0;
        ipc.gridy=0;
        ipc.fill=GridBagConstraints.BOTH;
        ipc.weightx=1d;
        ipc.weighty=1d;
        mainPanel.add(imagePanel, ipc);
        imagePanel.setBackgroundColor(Color.white);
        
        // Accept and cancel are visible only while a drawing is in progress. actionStartDrawing
        // shows them, and accept or cancel hide them again.
        btnAccept.setVisible(false);
        btnCancel.setVisible(false);
        
        // Edit-geometry and the slider stay disabled until a plan is shown.
        // enableBtnsPlanViewTopComponent enables the slider, and the selection updates enable
        // edit-geometry.
        btnEditGeometry.setEnabled(false);
        sliderPlanTransparency.setEnabled(false);
        
        // Registering this panel with the provider is what routes the image panel's events into
        // onAction(Action, Object). The action objects handed over here are the markers that
        // method compares against.
        ActionProvider prov=new ActionProvider();
        prov.register(this);
        imagePanel.setActionProvider(prov);
        imagePanel.setMoveAction(MOVE_ACTION);
        imagePanel.setMoveLabelAction(MOVE_LABEL_ACTION);
        imagePanel.setSelectionAction(SELECTION_ACTION);
        imagePanel.setRightclickAction(RIGHTCLICK_ACTION);
        imagePanel.setDropAction(DROP_ACTION);
        imagePanel.setActionListener(this);
        
        // Label dragging stays allowed unless the configuration value is exactly "yes". Any other
        // value, including the "no" default, permits it.
        imagePanel.setAllowMoveLabel(!"yes".equals(app.getConfiguration("display.avoid-moving-of-label", "no")));
        
        // moving points only with a sufficient license
        boolean allowDrag=!ThemisLicense.isLessThanSpecialApplication(app);
        // The same check is applied again when action 1300 arrives, so a license change at runtime
        // updates it.
        imagePanel.setDraggable(allowDrag);
        
        // init icons / config icons size
        imagePanel.setScaleIcons(true);
        // Icons scale with the zoom level but never shrink below 15.
        imagePanel.setIconMinimumSize(15);        
        imagePanel.setIconSize(ThemisApplication.getInstance().getSettings().getDisplayIconSize());        
        pointSize = ThemisApplication.getInstance().getSettings().getDisplayPointSize();
        
        // transparency for foreground in plan view
        transparency=Float.parseFloat(app.getConfiguration("display.transparency", "1.0"));
        // The slider runs from -100 to 0, so the stored opacity is negated and scaled. For
        // example, 1.0 gives -100 and 0.65 gives -65. The int cast truncates, so 0.333 gives -33.
        sliderPlanTransparency.setValue((int)(transparency*-100));        
        
        // UIManager defaults are global, so every popup and menu item created afterwards in the
        // application gets a green selection background, not only those of this panel.
        UIManager.put("PopupMenu.selectionBackground", Color.GREEN);
        UIManager.put("MenuItem.selectionBackground", Color.GREEN);
                
        // Clears any image and geometries and sets plan to null before the first plan is loaded.
        reset();
        
        //DnD Support
        new DropTarget(imagePanel, new ThemisDropTargetListener(false, false, "themis") {
			// A dropped file is imported only with at least a professional license. Otherwise the
			// drop is ignored without a message.
			@Override
			public void dropFileAction(File f, DropTargetDropEvent event) {
				// import extern themis file in projekt defined themis format
				if (!ThemisLicense.isLessThanProfessional(app))
					new ImportThemisFilePanel(f).showDialog();
			}

			// Only element transfers are accepted here, and the drop position is in image-panel
			// coordinates because the DropTarget sits on imagePanel. Creation is deferred with
			// invokeLater, so this method returns true to complete the drop before
			// dropTemplateOnPlan opens its modal dialog.
			@Override
			public boolean dropAction(final Object transferData, DropTargetDropEvent event) {
				// drop locationtemplate on plan -> create or edit new location (optional with observation)
				if (transferData instanceof CmsBasicElement) {
					final java.awt.Point e = event.getLocation();
					if (e!=null) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								dropTemplateOnPlan(((CmsBasicElement)transferData).getId(),(int)e.getX(),(int)e.getY());
							}
						});
						return true;
					}
				}
				// Any other transfer type, or a drop without a location, is rejected.
				return false;
			}
        });

        // activate event listening ...
        requestActive();
        // This settings block and the "last loaded plan" lookup below match the PROJECT_OPENED_ID
        // case in onAction(ThemisAction). Keep both in step when changing one.
        imagePanel.setScaleIcons(true);
        imagePanel.setIconSize(ThemisApplication.getInstance().getSettings().getDisplayIconSize());        
        pointSize = ThemisApplication.getInstance().getSettings().getDisplayPointSize();
        
        // load the plan that was loaded last
        String loadedPlan = project.getProjectProperty("project.plan.loaded","noPlan");        
        // The property holds the plan id as a decimal string, with "noPlan" meaning none. A
        // non-numeric value makes Long.parseLong throw out of the constructor.
        if ( ! "noPlan".equals(loadedPlan) )  {
        	loadPlan(Long.parseLong(loadedPlan),true);
        } else {
        	// With no plan loaded this returns at once, because updateFilteredLocations does
        	// nothing while plan is null.
        	updateFilteredLocations(-1L);
        }
        
        // register plan viewer
        ThemisActionProvider.getInstance().registerEditor(this);
    }
    
    /**
     * Handles events from the image panel. data is a list of selected ids for SELECTION_ACTION and
     * a template id for DROP_ACTION, and action.getX()/getY() are the screen position of the
     * event.
     */
    public void onAction(Action action, Object data) {
        // Moving is all or nothing. If any selected geometry fails checkLocation, or the user
        // declines the confirmation, nothing is saved and the geometries are reloaded from
        // storage, which puts the dragged shapes back where they were.
        if (action.equals(MOVE_ACTION)) {
                //WKT and DB-Handling
                boolean cancelMoveAction=false;
                // checkLocation shows its own warning, so with several invalid selected geometries
                // the user sees one warning per geometry.
                for (SimpleGeometry g : imagePanel.getGeometries()) {
                	if (g.isSelected()) {
                		if (checkLocation(g))
                			cancelMoveAction=true;
                	}
                }

                if (!cancelMoveAction) {
                	// The confirmation is asked only after every selected geometry passed
                	// validation.
                	if (!Dialogs.getInstance().showConfirmDialog(bundle.getString("MultiLocationPanel.shifLocation.text"))) {
                		cancelMoveAction=true;
                	}
                }

            if (!cancelMoveAction) {
            	ArrayList<Long> selected=new ArrayList<Long>();
                for (SimpleGeometry g : imagePanel.getGeometries()) {
                	if (g.isSelected()) {
                		selected.add(g.getId());
                		// Each location is loaded fresh from storage, so only its position
                		// attribute changes before it is saved.
                		CmsElement loc = app.getProject().loadElement(g.getId(), app.getProject().getUser());
                		// Stored positions are plan coordinates, so the dragged panel geometry is
                		// converted back with the current plan and image panel before it is
                		// written as WKT.
                		loc.setAttributeValue("position", THEMIS.transformGeometryToPlan(g,plan,imagePanel).toWKT());
                		loc.save();
                	}
                }
                
                // After the reload, the ids collected above are used to mark the same locations as
                // selected again.
                loadGeometries();
                for (SimpleGeometry g : imagePanel.getGeometries()) {
                	if (selected.contains(g.getId()))
                		g.setSelected();
                }
            } else {
            	loadGeometries();
            }
        } else if (action.equals(MOVE_LABEL_ACTION)) {
        	// *** WKT and DB-Handling ***************************************
        	// check label point	
        	boolean cancelMoveAction=false;
        	for (SimpleGeometry g : imagePanel.getGeometries()) {
        		if (g.isSelected()) {
        			if (checkLocation(g))
        				cancelMoveAction=true;
        		}
        	}
        	if (!cancelMoveAction) {
        		ArrayList<Long> selected=new ArrayList<Long>();
        		for (SimpleGeometry g : imagePanel.getGeometries()) {
        			if (g.isSelected()) {
        				selected.add(g.getId());
        				CmsElement loc = app.getProject().loadElement(g.getId(), app.getProject().getUser());
        				// The label point is wrapped in a type 1 geometry, the type checkLocation
        				// treats as a point, so it can be transformed and written as WKT like a
        				// position.
        				SimpleGeometry labelpoint = new SimpleGeometry(1);
        				labelpoint.add(g.getLabelpoint());
        				loc.setAttributeValue("labelposition", THEMIS.transformGeometryToPlan(labelpoint,plan,imagePanel).toWKT());
        				loc.save();
        			}
        		}
        		loadGeometries();
        		for (SimpleGeometry g : imagePanel.getGeometries()) {
        			if (selected.contains(g.getId()))
        				g.setSelected();
        		}
        	} else {
        		loadGeometries();                    
        	}
        } else if (action.equals(RIGHTCLICK_ACTION)) {
	        ThemisActionProvider.getInstance().invokeAction(ThemisAction.ASSISTANT_HIDE_STEP);
        	
            ThemisLogger.logger.fine("PlanTopComponent action=rightclick");            
            SimpleGeometry clickgeo = new SimpleGeometry(1);
            clickgeo.add(imagePanel.screen2Image(action.getX(), action.getY()));                
            //*** transform geometry (to use only coordinates from the original plan) ***
            currentGeom=transformIfNecessary(clickgeo);
            //**********************************************************************                                    
            showActionPopup();
        } else if (action.equals(SELECTION_ACTION)) {
            // An empty list clears the selection and broadcasts LOCATION_SELECTED and
            // OBSERVATION_TABLE_SELECTION_CHANGED. One id opens the menu for that location, and
            // several ids open a chooser that leads to that menu.
            ThemisLogger.logger.fine("PlanTopComponent action=selection");            
            ArrayList<Long> selids=(ArrayList<Long>)data;
            if (selids.isEmpty()) {
            	project.getSelectionManager().getSelectedLocationIds().isEmpty();
	            project.getSelectionManager().clearSelection(false, this);
	            ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_SELECTED);
	            ThemisActionProvider.getInstance().invokeAction(ThemisAction.OBSERVATION_TABLE_SELECTION_CHANGED);
            } else {
	            if (selids.size()==1) {
	                showSelectionPopup(selids.get(0), action.getX(), action.getY());            
	            } else {
	            	showMultiSelectionPopup(selids, action.getX(), action.getY());
	            }
            }
        } else if (action.equals(PLACE_POINT_ACTION)) {
            // Observation has to be placed immediately
            if (placeImmediately) 
                btnAcceptActionPerformed(null);
        } else if (action.equals(DROP_ACTION)) {
            // A template dragged inside the image panel arrives here with its id, handled the same
            // way as a drop from outside.
            dropTemplateOnPlan((Long) data, action.getX(), action.getY());
        }
    }
    
    /**
     * Handles events sent through the shared action provider, dispatching on the action number.
     */
    @Override
    public void onAction(ThemisAction action) {
    	// ignore actions sent by this panel
    	if (action.getSource()==this) return;
    	// actions from 4000 on are ignored
    	if (action.getAction()>=4000) return;
    	
    	switch (action.getAction()) {
    	// A saved plan is always reloaded, even when its file is unchanged. The zoom is then reset
    	// and the opacity applied again.
    	case ThemisAction.PLAN_SAVED_ID:												// load plan
			loadPlan(action.getId(),true);
			imagePanel.reset();
			imagePanel.setBackgroundTransparency(transparency);
			imagePanel.repaint();
			break;
		case ThemisAction.PLAN_DELETED_ID:												// clear the shown plan
			// Only the deletion of the plan on screen clears the view. Deleting any other plan
			// leaves it alone.
			if (plan!=null && action.getId()==plan.getId()) {reset();disableBtnsPlanViewerTopComponent(); }
			break;
		case ThemisAction.PLAN_SELECTED_ID:												// plan selected elsewhere
        	// Negative ids are ignored. The load is not forced, so selecting a plan whose file is
        	// already shown leaves the view untouched.
        	if (!(action.getId()<0 || equals(action.getSource())))
        		loadPlan(action.getId(),false);
			break;
		// Loads the location's plan and zooms to its position. If the location has no plan
		// relation, nothing happens.
		case ThemisAction.PLAN_ZOOM_TO_ID:												// show location in plan
			long locationid=action.getId();
			CmsElement location = app.getProject().loadElement(locationid, app.getProject().getUser());
			if (!isShowing()) requestActive();
			if (!location.getRelationAttribute("plan").isEmpty()) {
				long idplan=location.getRelationAttribute("plan").getFirstElementId();
				loadPlan(idplan,false);
				SimpleGeometry geom = SimpleGeometry.fromWKT(location.getAttributeValue("position"));
				// Positions are stored in plan coordinates. When the current plan file is
				// calibrated they are converted back to image coordinates before zooming, and
				// otherwise they are used as they are.
				if (plan.isCurrentPlanfileCalibrated())
					imagePanel.zoomTo(geom.retransform(imagePanel.getImageHeight(),plan.getGeometry()));
				else
					imagePanel.zoomTo(geom);
			}
			break;
        // Each of these events changes which locations exist or are visible, so the current plan's
        // geometries are reloaded.
        case ThemisAction.EVENT_SET_AS_CURRENT_ID:
		case ThemisAction.LOCATION_SAVED_ID:
        case ThemisAction.LOCATION_DELETED_ID:
        case 609:
        case ThemisAction.FILTER_CHANGED_ID:
			updateFilteredLocations();
			break;
        // After the reload the highlighting follows the new selection. The false argument stops
        // LOCATION_SELECTED from being broadcast again.
        case ThemisAction.LOCATION_SELECTED_IN_LIST_ID:
        	updateFilteredLocations();
		    updateSelectionByLocation(false); // update images
        	break;
        // These two action numbers only refresh the edit-geometry button and the highlighting from
        // the current observation selection.
        case 1001:
		case 1002:
	        updateSelectionByObservation();
			break;
		case ThemisAction.PROJECT_OPENED_ID:
			// activate event listening ...
	        requestActive();
	        imagePanel.setScaleIcons(true);
	        imagePanel.setIconSize(ThemisApplication.getInstance().getSettings().getDisplayIconSize());        
	        pointSize = ThemisApplication.getInstance().getSettings().getDisplayPointSize();
	        
	        // load the plan that was loaded last
	        String loadedPlan = project.getProjectProperty("project.plan.loaded","noPlan");        
	        if ( ! "noPlan".equals(loadedPlan) )  {
	        	loadPlan(Long.parseLong(loadedPlan),true);
	        } else {
	        	updateFilteredLocations(-1L);
	        }
			break;
		// Closing the project clears the view and disables the controls.
		case ThemisAction.PROJECT_CLOSED_ID:
			reset();
			disableBtnsPlanViewerTopComponent();
			break;
		// updateIcons already reloads the geometries, and updateFilteredLocations then reloads
		// them once more.
		case ThemisAction.SETTINGS_CHANGED_ID:
			updateIcons();
			updateFilteredLocations();
			break;
		// Icon size, point size and label dragging are reread before the icons and geometries are
		// refreshed.
		case ThemisAction.SYSTEM_SETTINGS_CHANGED_ID:												// display settings changed
			imagePanel.setScaleIcons(true);
			imagePanel.setIconSize(ThemisApplication.getInstance().getSettings().getDisplayIconSize());
			pointSize = ThemisApplication.getInstance().getSettings().getDisplayPointSize();
			imagePanel.setAllowMoveLabel(!"yes".equals(app.getConfiguration("display.avoid-moving-of-label", "no")));
			updateIcons();
			updateFilteredLocations();
			break;
		// Another component asks the user for one point. The flags and the geometry action make
		// the first placed point go straight through accept, which broadcasts
		// CREATE_POINT_IN_PLAN_DONE with a copy of the geometry. This path does not call
		// actionStartDrawing, so the accept and cancel buttons stay hidden.
		case ThemisAction.CREATE_POINT_IN_PLAN_START_ID:												// place a point in the plan
			if (plan == null){
				Dialogs.getInstance().showInfoDialog(bundle.getString("WARNING_LOAD_PLAN_FIRST"));
				return;
			}
			placeImmediately=true;
            externalCall=true;
            imagePanel.setStatus(ImagePanel.DRAW_POINT);
            imagePanel.setGeometryAction(PLACE_POINT_ACTION);
			break;
		// Recomputes the drag permission with the same license test as the constructor.
		case 1300:												// license flags changed
			boolean allowDrag=!ThemisLicense.isLessThanSpecialApplication(app);
			imagePanel.setDraggable(allowDrag);
			break;
		// Each of the three create-location actions starts drawing in the matching mode, exactly
		// as the toolbar buttons do.
		case ThemisAction.ACTION_CREATE_LOCATION_POINT_ID:
			actionStartDrawing(ImagePanel.DRAW_POINT);
            break;
		case ThemisAction.ACTION_CREATE_LOCATION_LINE_ID:
            actionStartDrawing(ImagePanel.DRAW_LINE);
            break;
		case ThemisAction.ACTION_CREATE_LOCATION_POLY_ID:
            actionStartDrawing(ImagePanel.DRAW_POLYGON);            
            break;
		// Works like point drawing, but externalCall makes accept broadcast the point instead of
		// editing a location. placeImmediately stays false, so the user confirms with the accept
		// button.
		case ThemisAction.ACTION_SET_CALIB_POINT1_ID:
            if (plan == null){
            	Dialogs.getInstance().showInfoDialog(bundle.getString("WARNING_LOAD_PLAN_FIRST"));
            	return;
            }
            externalCall=true;
            
            actionStartDrawing(ImagePanel.DRAW_POINT);
			break;
		case ThemisAction.ACTION_SHOW_CALIBPOINT_ID:												// show calibration points
			// The reference holds the calibration points. A null flag toggles showCalibPoints. A
			// non-null flag leaves it unchanged, and when that flag is true showCalibrationPoints
			// is first called with null and false. In every case the list is then passed with the
			// current state.
			ArrayList<at.grid.gui.Point> points=(ArrayList<at.grid.gui.Point>)action.getReference();
			if (action.getFlag()!=null) {
				if (action.getFlag()) PlanCreator1.showCalibrationPoints(imagePanel, null, false);
			} else
				showCalibPoints=!showCalibPoints;
			PlanCreator1.showCalibrationPoints(imagePanel, points, showCalibPoints);
			break;
		// Shows the create-location step of the assistant on mainPanel right away if the panel is
		// visible, and otherwise queues it as the next step.
		case 4001:												// assistant step
			StepInterface actionStep=(StepInterface)action.getReference();
			if (actionStep==Step.CREATE_LOCATION) {
				if (this.isShowing())
					Assistant.getInstance().show(mainPanel, Step.CREATE_LOCATION);
				else
					Assistant.getInstance().setNextStep(mainPanel, Step.CREATE_LOCATION);
			}
			break;
		default:
			if (action.equals(SELECTION_ACTION)) {
				updateSelectionByLocation(false);
			}
		}
    }
    
    /**
     * Creates a location from a template at a screen position in the image panel. The location is
     * only built in memory here, and the dialog decides whether it is saved.
     */
    private void dropTemplateOnPlan(long templateId, int x, int y)  {
    	if (plan == null){
    		Dialogs.getInstance().showInfoDialog(bundle.getString("WARNING_LOAD_PLAN_FIRST"));
    		return;
    	}
    	// Same conversion as for a right click: screen to image, then to plan coordinates if the
    	// plan is calibrated.
    	SimpleGeometry clickgeo=new SimpleGeometry(1);
        clickgeo.add(imagePanel.screen2Image(x, y));
        //*** transform geometry (to use only coordinates from the original plan) ***
        clickgeo=transformIfNecessary(clickgeo);
        //**********************************************************************                                    
        
        CmsLocation location = (CmsLocation)project.createElement("location");
        
        CmsLocationTemplate template = (CmsLocationTemplate)project.loadElement(templateId, project.getUser());
        // The template fills the attribute defaults first. The template id, position and plan set
        // below then override whatever it copied.
        template.applyTo(location);
        // set template id / position / plan
        location.getLongAttribute("templateid").setValue(template.getId());
        location.setAttributeValue("position", clickgeo.toWKT());
        location.getRelationAttribute("plan").set(plan);
        
        // remember the template as the last used one
        project.setProjectProperty("lastlocationtemplateid", template.getId()+"");
        // update the list of recently used templates
        project.updateRecentLocTemplatesList(template.getId(), false);
        
        // A settings switch decides whether the dialog opens on a new observation of the location
        // or on the location alone.
        if (app.getSettings().getDoCreateNewObservationWithLocation()) {
        	// location anlegen
        	CmsObservation obs=project.createObservation(location);
        	new LocationObservationDialog().editObservation(location, obs);
        } else {
        	// location anlegen 
        	new LocationObservationDialog().editLocation(location);
        }                                                           
        // isSaved reports whether the dialog saved the location. A cancelled dialog leaves nothing
        // to select and the current event untouched.
        if (location != null && location.isSaved()) {
        	project.updateCurrentEvent();
        	project.getSelectionManager().setSelectedLocation(location.getId(), false, this);
        }
    }
    
    /**
     * Returns true, after showing a warning, when a geometry must be rejected, and false when it
     * may be used. Coordinates are image coordinates from 0 to the image width and height, and the
     * first failing test decides which warning appears.
     */
    private boolean checkLocation(SimpleGeometry geom) {
        Coordinates2D corner = geom.getBox().getLowerRight(); 
        Coordinates2D corner2 = geom.getBox().getUpperLeft(); 
        int w = imagePanel.getImageWidth();
        int h = imagePanel.getImageHeight();
        
        at.grid.gui.Point labelpoint=geom.getLabelpoint();
                                
        // The bounding box is rejected only when the lowerRight corner has a negative coordinate
        // or the upperLeft corner lies beyond the width or height. For example, on an
        // 800-pixel-wide image a box with upperLeft x 810 is rejected, while one from x 790 to x
        // 850 passes, because neither test fires.
        if (corner.x < 0 || corner.y < 0) {
            Dialogs.getInstance().showWarningDialog(bundle.getString("WARNING_OUTSIDE_PLAN"));
            return true;
        } else if (corner2.x > w || corner2.y > h) {
            Dialogs.getInstance().showWarningDialog(bundle.getString("WARNING_OUTSIDE_PLAN"));
            return true;
        } else if (geom.getType()==1 && geom.size()<1) {
        	Dialogs.getInstance().showWarningDialog(bundle.getString("WARNING_NO_POINT"));
        	return true;
        } else if (geom.getType()==2 && geom.size()<2) {
        	Dialogs.getInstance().showWarningDialog(bundle.getString("WARNING_LINE_TWO_POINTS"));
        	return true;
        } else if ((geom.getType()==3 || geom.getType()==8) && geom.size()<3) {
        	Dialogs.getInstance().showWarningDialog(bundle.getString("WARNING_POLY_THREE_POINTS"));
        	return true;
        } else if (labelpoint!=null && (labelpoint.getX() < 0 || labelpoint.getY() < 0 || 
            labelpoint.getX() > w || labelpoint.getY() > h)) {
        		Dialogs.getInstance().showWarningDialog(bundle.getString("WARNING_OUTSIDE_PLAN"));
            	return true;
            }
        return false;
    }
    
    /**
     * Lists each selected location by its number and title. Choosing one selects it, broadcasts
     * the selection and then opens the single-location popup at the same place.
     */
    private void showMultiSelectionPopup(ArrayList<Long> selids, final int x, final int y) {
        JPopupMenu menu = new JPopupMenu(bundle.getString("PlanTopComponent.selection.text"));
        menu.setFont(THEMIS.fontLabelBig);
        for (long id : selids) {
        	String lbl = project.getDatastorage().getLocationNumberTitle(id);
        	JMenuItem item = createMenuItem(lbl, popupBackgroundColor, false);
        	// Copied into a final local so the anonymous listener can capture it.
        	final long selid=id;
        	item.addActionListener(new java.awt.event.ActionListener() {
        		public void actionPerformed(ActionEvent e) {
        			// Inside the anonymous listener, this refers to the listener object, so the
        			// listener rather than the panel is passed as the selection source.
        			project.getSelectionManager().setSelectedLocation(selid, false, this);
        			imagePanel.setSelection(selid);
        			ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_SELECTED);
        			ThemisActionProvider.getInstance().invokeAction(ThemisAction.OBSERVATION_TABLE_SELECTION_CHANGED);
        			showSelectionPopup(selid,x,y);
        		}
        	});
			menu.add(item);
		}
        // The menu is placed in this panel's coordinate space, 70 pixels below the reported y.
        menu.show(this, x, y+70);
    }
    
    /**
     * Builds the menu for one selected location. With a viewer-level license it holds only the
     * select entry. Otherwise it adds edit, add observation, copy, edit geometry, set done, reset
     * label and delete, and most of these check the license once more when clicked.
     */
    private void showSelectionPopup(long selid, int x, int y) {
        JMenuItem item;
        boolean isLicenseOnlyViewer = ThemisLicense.isLessThanSpecialApplication(app);
        
        ThemisLogger.logger.fine("PlanTopComponent selection popup: prepare");

        JPopupMenu menu = new JPopupMenu(bundle.getString("PlanTopComponent.selection.text"));        
        menu.setFont(THEMIS.fontLabelBig);

        final long selid2=selid;
        final long selid3=selid;
        
        // Selecting through this entry also enables the edit-geometry toggle, because exactly one
        // location is now selected.
        item = createMenuItem(bundle.getString("PlanTopComponent.selection.text"), popupBackgroundColor, false);
        item.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
              //selection = neu setzen...
              btnEditGeometry.setEnabled(true);
              project.getSelectionManager().setSelectedLocation(selid3, false, this);
              imagePanel.setSelection(selid3);
              ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_SELECTED);
            }
        });
        menu.add(item);

        if (!isLicenseOnlyViewer) {
            menu.addSeparator();
            
            // Opens the location dialog on a freshly loaded copy of the location. A location that
            // can no longer be loaded is skipped.
            item = createMenuItem(bundle.getString("PlanTopComponent.edit.text"), popupBackgroundColor, false, new ImageIcon(getClass().getResource("/at/grid/themis/application/media/edit24.gif")));
            item.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                  CmsLocation loc = (CmsLocation)project.loadElement(selid2, project.getUser());
                  if (loc != null) {
                    new LocationObservationDialog().editLocation(loc);
                  }
                }
            });
            menu.add(item);
            
            // The new observation gets the location's next observation number. Saving it is left
            // to the dialog.
            item = createMenuItem(bundle.getString("PlanTopComponent.addObservation.text"), popupBackgroundColor, false, new ImageIcon(getClass().getResource("/at/grid/themis/application/media/add-bw24.gif")));
            item.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                	CmsLocation loc = (CmsLocation)project.loadElement(selid2, project.getUser());
                	if (loc != null) {
                		CmsObservation obs = (CmsObservation)project.createElement("observation");
                		obs.setLocation(loc);
                		obs.setNumber(loc.getNextObservationNumber());
            			new LocationObservationDialog().editObservation(loc,obs);
                	}
                }
            });
            menu.add(item);            

            // Copying only remembers the id. The paste entry appears in showActionPopup the next
            // time the user right-clicks the plan.
            if (!ThemisLicense.isLessThanSpecialApplication(app)) {
                // Copy & Paste -----------------------
                item = createMenuItem(bundle.getString("PlanTopComponent.copy.text"), popupBackgroundColor, false, new ImageIcon(getClass().getResource("/at/grid/themis/application/media/copy24.gif")));
                item.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                    if (ThemisLicense.isActionDeniedForViewer(app)) return;
                      project.setCopiedLocationId(selid2);
                    }
                });
                menu.add(item);
            }
            // Ende Copy & Paste --------------------------------------------------------

            if (!ThemisLicense.isLessThanSpecialApplication(app)) {
                // Edit geometry selects the location, records it as the target of a geometry edit
                // and turns on the toggle. The next right click then offers to shift it, and a
                // drawing confirmed with accept replaces its position.
                item = createMenuItem(bundle.getString("PlanTopComponent.editGeometry.text"), popupBackgroundColor, false, new ImageIcon(getClass().getResource("/at/grid/themis/application/media/editgeometry24.gif")));
                item.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                    	if (ThemisLicense.isActionDeniedForViewer(app)) return;
                    	project.getSelectionManager().setSelectedLocation(selid2, false, this);
                    	imagePanel.setSelection(selid2);
                    	project.setEditLocGeometryId(selid2);
                    	btnEditGeometry.setSelected(true);
                    }
                });
                menu.add(item);
            }
            menu.addSeparator();
            
            if (!ThemisLicense.isLessThanSpecialApplication(app)) {
                // Set done selects all observations of the location, then reviews them with status
                // DONE.
                item = createMenuItem(bundle.getString("PlanTopComponent.setDone.text"), popupBackgroundGreen, true, new ImageIcon(getClass().getResource("/at/grid/themis/application/media/check-mark-12-24.gif")));
                item.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                    	if (ThemisLicense.isActionDeniedForViewer(app)) return;
                    	CmsLocation loc = (CmsLocation)project.loadElement(selid2, project.getUser());
                    	project.getSelectionManager().setSelectedObservations(loc.getRelationAttribute("observations").getElementIds(), false, this);
                        ThemisActions.reviewObservation(CmsObservation.DONE);
                    }
                });
                menu.add(item);
            }
            menu.addSeparator();

            if (!ThemisLicense.isLessThanSpecialApplication(app)) {
                // Clears the stored label position, saves the location and redraws the plan.
                item = createMenuItem(bundle.getString("PlanTopComponent.resetLabel.text"), popupBackgroundGrey, false);
                item.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                    if (ThemisLicense.isActionDeniedForViewer(app)) return;
                      CmsLocation loc = (CmsLocation)project.loadElement(selid2, project.getUser());
                      loc.getAttribute("labelposition").clear();
                      loc.save();
                      loadGeometries();
                    }
                });
                menu.add(item);
            }
            if (!ThemisLicense.isLessThanSpecialApplication(app)) {
                // Deletes the location, clears the selection, broadcasts the empty selection and
                // redraws the plan.
                item = createMenuItem(bundle.getString("PlanTopComponent.delete.text"), popupBackgroundGrey, false, new ImageIcon(getClass().getResource("/at/grid/themis/application/media/remove24.gif")));
                item.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                    if (ThemisLicense.isActionDeniedForViewer(app)) return;
                      ThemisActions.deleteLocation(selid2);
                      project.getSelectionManager().clearSelection(false, this);
                      ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_SELECTED);
                      loadGeometries();
                    }
                });            
                menu.add(item);
                
                menu.addSeparator();
            }            
        }
        ThemisLogger.logger.fine("PlanTopComponent selection popup: show");
        menu.show(this, x, y+70);        
    }
            
    /**
     * Popup for a right click or an accepted drawing, anchored at the last point of currentGeom.
     * Viewer licenses get no menu. Which items appear depends on the mode: a geometry edit in
     * progress, a pending map reference, or plain creation.
     */
    private void showActionPopup() {        
    	if (ThemisLicense.isLessThanSpecialApplication(app)) return;
    	
        JMenuItem item;
        JPopupMenu menu = new JPopupMenu(bundle.getString("PlanTopComponent.selection.text"));
        // currentGeom holds plan coordinates, so it is converted back to panel coordinates to
        // place the menu and to validate it against the image bounds.
        SimpleGeometry geom = THEMIS.transformGeometryToPanel(currentGeom, plan, imagePanel);
        at.grid.gui.Point ptImage = geom.getLastPoint();
        
        at.grid.gui.Point ptScreen = imagePanel.image2screen(ptImage.getX(), ptImage.getY());
        
        // An invalid position shows a warning from checkLocation and opens no menu.
        if (checkLocation(geom)) return;               
        
        // While edit geometry is on and a location is recorded as the edit target, the only entry
        // moves that location to currentGeom.
        if (btnEditGeometry.isSelected() && project.hasEditLocGeometryId()) {
            item = createMenuItem(bundle.getString("PlanTopComponent.shiftLocation.text"), popupBackgroundColor, false);
            item.addActionListener(new LocationCreationActionListener(project.getEditLocGeometryId(),currentGeom,plan,false,true,false,false));
            menu.add(item);            
            
            int x = (int)ptScreen.getX();
            int y = (int)ptScreen.getY() + 30;

            menu.show(this, x, y);
        } else if (project.hasAddMapRefToLocId()) {
        	item = createMenuItem(bundle.getString("PlanTopComponent.addMapRefToLoc.text"), popupBackgroundColor, false);
            if (project.getAddMapRefToLoc()!=null) {
            	item.addActionListener(new PlanActionListenerCreateOnPlan(currentGeom, plan, project.getAddMapRefToLoc()));
            } else {
            	item.addActionListener(new PlanActionListenerSetPlanReference(currentGeom, plan, project.getAddMapRefToLocId()));
            }
            menu.add(item);            

            item = createMenuItem(bundle.getString("PlanTopComponent.cancel"), popupBackgroundColor, false);
            item.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                  project.clearAddMapRefToLocId();
                }
            });
            menu.add(item); 
            
            int x = (int)ptScreen.getX();
            int y = (int)ptScreen.getY() + 30;

            menu.show(this, x, y);
        } else {
            item = createMenuItem(bundle.getString("PlanTopComponent.createNewLocation.text"), popupBackgroundColor, false, new ImageIcon(getClass().getResource("/at/grid/themis/application/media/add2_24.gif")));
            item.addActionListener(new LocationCreationActionListener(-1L,currentGeom,plan,false,false,false,false));
            menu.add(item);
            
            menu.addSeparator();
            
            item = createMenuItem(bundle.getString("PlanTopComponent.createFoto.text"), popupBackgroundColor, false, new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_importPictures24.gif")));
            item.addActionListener(new PlanActionListenerCreatePhotoDoc(currentGeom, plan));
            menu.add(item);
            
            //copy&paste
            if (project.hasCopiedLocationId() || project.getRecentLocTemplatesList().size()>0) {
                    // copy/paste support
                    if (project.hasCopiedLocationId()) {                        
                    	// Only positive copied ids lead to a paste entry, and only when that
                    	// location can still be loaded.
                    	if (project.getCopiedLocationId()>0) {
                    		menu.addSeparator();
                            // Namen des kopierten Gegenstands im Menue anzeigen
                            CmsLocation location = (CmsLocation)project.loadElement(project.getCopiedLocationId(), project.getUser());

		                        if (location!=null) {
		                            item = createMenuItem(bundle.getString("PlanTopComponent.paste.text") + " \"" + location.getAttributeValue("title") + "\"", popupBackgroundColor, false);
		                            // The copied location id is passed with the fourth flag true.
		                            // The create entry passes -1 with all flags false, and the
		                            // shift entry passes the edited id with the fifth flag true.
		                            item.addActionListener(new LocationCreationActionListener(project.getCopiedLocationId(),currentGeom,plan,true,false,false,false));
		                            menu.add(item);
                            	}
                        }
                    }
                    
                    // recently used location templates
                    if (project.getRecentLocTemplatesList().size()>0) {
                        menu.addSeparator();
                        ArrayList<Long> locTemplates = project.getRecentLocTemplatesList();
                        ArrayList<Long> removeIds = new ArrayList<Long>();
                        // Missing or trashed templates are collected and removed after the loop,
                        // so the list being iterated is not changed while the loop is running.
                        for (long metaid : locTemplates) {
                            try {
                                CmsLocationTemplate template = (CmsLocationTemplate)project.loadElement(metaid, project.getUser());                                
                                // check if deleted and reset menu if so
                                if ( template == null || template.isTrash() ) {
                                    removeIds.add(metaid);
                                    continue;
                            	}
                            		
                            	// An icon is built only when icons are in use and the template's
                            	// first icon element has an uploaded file that loads as an image.
                            	// The image is scaled to 24 by 24, and any missing link leaves the
                            	// entry without an icon.
                            	ImageIcon icon=null;
                            	if (useIcons) {
                            		RelationAttribute iconRel=template.getRelationAttribute("icon");
                            		if (iconRel!=null) {
                            			CmsElementSummary iconSum=iconRel.getFirstElement();
                            			if (iconSum!=null) {
                            				CmsIcon iconEle=(CmsIcon) iconSum.getElement();
                            				UploadAttribute iconAtt=iconEle.getUploadAttribute("file");
                            				if (iconAtt!=null) {
                            					File iconFile=iconAtt.getFirstUploadItemFile();
                            					if (iconFile!=null) {                           						
                            						BufferedImage img = ImageHelper.loadImage(iconFile);
                            						if (img!=null) icon=new ImageIcon(Util.resizeImage(img, 24, 24, 2));
                            					}
                            				}
                            			}
                            		}
                            	}

                            	// Concatenating with "" turns a null title into the text "null"
                            	// rather than failing.
                            	item = createMenuItem(template.getAttributeValue("title")+"", popupBackgroundColor, false, icon);
                            	item.addActionListener(new LocationCreationActionListener(metaid,currentGeom,plan,false,false,false,false));
                            	menu.add(item);
                            } catch (Exception ex) {
                            }
                        }
                        // remove menu entries
                        for (long removeId : removeIds) {
                            project.updateRecentLocTemplatesList(removeId, true);
                        }
                    }
            }
            
            // getSubElements counts menu items but not separators. The two fixed entries already
            // make the count 2, which gives a 30-pixel offset, and each paste or template entry
            // adds one more.
            int countitems=menu.getSubElements().length;
            int x = (int)ptScreen.getX(); 
            int y = (int)ptScreen.getY() + (countitems<2 ? 60 : 30);

            menu.show(this, x, y);
        }
    }
    
    private JMenuItem createMenuItem(String text, Color background, boolean bold) {
      return createMenuItem(text, background, bold, null);
    }
    
    /**
     * Every popup entry shares the same font, margins and background handling, and the bold flag
     * picks the bold font.
     */
    private JMenuItem createMenuItem(String text, Color background, boolean bold, Icon icon) {
        JMenuItem item = new JMenuItem(text);        
        item.setBackground(background);
        item.setIcon(icon);
        // An opaque item paints its own background color instead of leaving the background to the
        // look and feel.
        item.setOpaque(true);
        item.setMargin(new Insets(3, 0, 3, 0));
        if (bold) 
        	item.setFont(THEMIS.fontLabelBigBold);
        else
        	item.setFont(THEMIS.fontLabelBig);          
        return item;
    }
    
    /**
     * Moves one step forward in planIds, forces the load, and broadcasts PLAN_SELECTED from this
     * panel so other views follow. For example, with [7, 9, 12] and plan 9 shown, plan 12 is
     * loaded. If the current plan is not in the list, indexOf returns -1 and the first plan is
     * loaded.
     */
    private void showNextPlan() {
    	if (plan!=null && planIds.size()>1) {
    		int idx=planIds.indexOf(plan.getId());
    		if (idx<planIds.size()-1) {
    			long newPlanId=planIds.get(idx+1);
    			loadPlan(newPlanId,true);
    			ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_SELECTED.setId(newPlanId).from(this));

    		}
    	}
    }
    
    /**
     * Moves one step back in planIds. For example, with [7, 9, 12] and plan 9 shown, plan 7 is
     * loaded. At the first position, or when the current plan is not in the list, nothing happens.
     */
    private void showPreviousPlan() {
    	if (plan!=null && planIds.size()>1) {
    		int idx=planIds.indexOf(plan.getId());
    		if (idx>0) {
    			long newPlanId=planIds.get(idx-1);
    			loadPlan(newPlanId,true);
    			ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_SELECTED.setId(newPlanId).from(this));
    		}
    	}
    }
    
    /**
     * Switches the view to the given plan. Ids that are not plans and trashed plans only reset the
     * project's current plan id to -1 and leave the view as it was. Without forceLoad, a plan
     * whose file is already shown is skipped.
     */
    private void loadPlan(long planid, boolean forceLoad) {
    	// mainPanel is made visible before any check, so it shows even when the id is rejected.
    	mainPanel.setVisible(true);
    	
    	long id=planid;    	
    	
    	String elementType = project.getDatastorage().getElementtypeById(id);
    	if (!"plan".equals(elementType)) {
    		project.setCurrentPlanId(-1);
    		return;    		
    	} 
    	
        // replace the actual/current plan file
        CmsPlan newplan = (CmsPlan)project.loadElement(id, project.getUser());

        // ignore if trashed
        if (newplan.isTrash()) {
        	project.setCurrentPlanId(-1);
        	return;
        }
        
        // no reload if the plan file is already loaded
        if (!forceLoad && plan != null && plan.getPlanFile()!=null && plan.getPlanFile().equals(newplan.getPlanFile())) {
        	return;
        }
        
        try {
        	// update plan list     	
        	if (!planIds.contains(id)) {
        		// The list is rebuilt from the new plan's building only when the id is not already
        		// known, which keeps navigation within one building from reordering it.
        		ArrayList<CmsElementSummary> plansForBuilding = project.getPlansForBuilding(newplan.getBuildingId());
        		planIds.clear();
        		for (CmsElementSummary p : plansForBuilding) {
        			planIds.add(p.getId());
				}
        	}

        	// The project's current plan and the plan field are switched before the image is
        	// loaded, so if loading fails the new plan stays current.
        	project.setCurrentPlanId(id);
        	plan = newplan;

        	String planTitle=plan.getTitle();
        	long idBuilding=plan.getBuildingId();
            String buildingTitle = "";
            if (idBuilding>0)
            	buildingTitle=project.getDatastorage().getElementTitle(idBuilding);
            
            // truncate to fit into one line in plan viewer
            if (planTitle.length()>25) {
                if (idBuilding<0) {
                    planTitle = planTitle.substring(0, 25);
                } else {
                    planTitle = planTitle.substring(0,Math.min(planTitle.length(),15));
                    buildingTitle=buildingTitle.substring(0,Math.min(buildingTitle.length(),(25-planTitle.length()-3)));                    
                }
            }
            if (!"".equals(buildingTitle))
            	buildingTitle+=" / ";
        	
            // switch on or off location icons            
            useIcons=app.getSettings().getLocationAttribute("icon").isUsed(); 
            
            // simplest way to load a plan image from file -- get a File object containing the image.
            File imagefile = plan.getPlanFile();
            // A plan without a file clears the background. A file that no longer exists at its
            // stored path is looked up by name in the project's "data" folder, and if that is not
            // a regular file either, an error is shown and the background is cleared.
            if (imagefile != null) {
                if (!imagefile.exists()) {
                    // fall back to the file of the same name in the project's data folder
                    imagefile = new File(new File(project.getProjectFolder(), "data"), imagefile.getName());
                }    
                if (!imagefile.isFile()) {
                    app.getDialog().showErrorDialog(MessageFormat.format(bundle.getString("WARNING_PLANFILE_MISSING"),imagefile.getName()));
                    imagePanel.clearBackgroundImage();
                } else {
                	try {
	                    imagePanel.setBackgroundImage(imagefile);                
	                    // The plan's geometry gives the image panel its calibration. Passing null
	                    // removes the calibration left by the previous plan.
	                    if (plan.hasGeometry())
	                    	imagePanel.setGeometry(plan.getGeometry());
	                    else
	                    	imagePanel.setGeometry(null);
                } catch (Exception e) {
            	  app.getDialog().showErrorDialog(MessageFormat.format(bundle.getString("WARNING_CANNOT_LOAD_PLAN_X"),imagefile.getName(),e.getMessage()));
            	  e.printStackTrace();            	  
                } catch (OutOfMemoryError err) {            	
                	app.getDialog().showErrorDialog("error.notEnoughRam");            	
                }
                }
            } else {                
            	imagePanel.removeBackgroundImage();
            }
        
            // The geometries and selection are refreshed only after the image is set, because
            // transformations and bounds checks use the image size.
            updateFilteredLocations();

        	updateSelectionByObservation();

            imagePanel.reset();
            imagePanel.setBackgroundTransparency(transparency);
            imagePanel.repaint();
            requestActive();
            
            enableBtnsPlanViewTopComponent();
            
            // Navigation buttons follow the plan's position in planIds. For example, with [7, 9,
            // 12] plan 7 disables previous and plan 12 disables next, and with a single plan both
            // are disabled. A plan missing from the list gives -1, which disables previous and
            // enables next.
            if (plan!=null && planIds!=null) {
	    		int idx=planIds.indexOf(plan.getId());
	    		btnPreviousPlan.setEnabled(idx>0);
	    		btnNextPlan.setEnabled(idx<planIds.size()-1);
            } else {
            	btnPreviousPlan.setEnabled(false);
        		btnNextPlan.setEnabled(false);
            }
                                  
        } catch (Exception e) {
          // Any other failure is reported in one error dialog, and the buttons keep the state they
          // had.
          Dialogs.getInstance().showErrorDialog(bundle.getString("WARNING_CANNOT_LOAD_PLAN"), e);
        }
    }
       
    /**
     * Clears the images and geometries and sets plan to null. The buttons and the project's
     * current plan id are left as they are, so callers that need it also disable the controls.
     */
    private void reset() {
        imagePanel.clearBackgroundImage();
        imagePanel.clearForegroundImages();
        imagePanel.removeGeometries();
        plan = null;
    }
    
    /**
     * update icons
     */
    private void updateIcons() {
        // Point icons are replaced only when their files exist, so a missing file keeps the
        // previous icon. The geometries are then redrawn with the new icons.
        useIcons=app.getSettings().getLocationAttribute("icon").isUsed();
       
        if (app.getIconPoint().exists())
            imagePanel.setIconPosition(app.getIconPoint());
        if (app.getIconPointSel().exists())
            imagePanel.setIconPositionSel(app.getIconPointSel());
        if (app.getIconPointInactive().exists())
            imagePanel.setIconPositionInactive(app.getIconPointInactive());
        loadGeometries();
    }
    
    private void updateFilteredLocations() {
    	updateFilteredLocations(-1L);
    }
    
    /**
     * reloads the geometries of the current plan; the location id is not used
     */
	private void updateFilteredLocations(long locationid) {
        // Without a plan there is nothing to draw.
        if (plan==null)
        	return;
        loadGeometries();
    }           

	/**
	 * The edit-geometry toggle stays enabled only with exactly one selected location, and stays
	 * selected only if it already was. For example, with two selected it is disabled and switched
	 * off. The image highlighting always follows the selection, and true also broadcasts
	 * LOCATION_SELECTED.
	 */
	private void updateSelectionByLocation(boolean updateSelection) {
    	int numLoc=project.getSelectionManager().getSelectedLocationIds().size();    
    	btnEditGeometry.setEnabled(numLoc==1);
    	btnEditGeometry.setSelected(numLoc==1 && btnEditGeometry.isSelected());
    	//   update images
		imagePanel.setSelection(project.getSelectionManager().getSelectedLocationIds());
		if (updateSelection)
			ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_SELECTED);
    }	
	
    /**
     * Derives the edit-geometry state from the observation selection, counting only selected
     * locations that belong to this plan's "locations" relation.
     */
    private void updateSelectionByObservation() {
            if (plan == null)
                return;            
            
            if (project.getSelectionManager().hasSelectedObservationIds()) {             
	            List<Long> locationIds = plan.getRelationAttribute("locations").getElementIds();
	            ArrayList<Long> selLocs=new ArrayList<Long>();
	                        
	            selLocs.addAll(project.getSelectionManager().getSelectedLocationIds());
	            // For example, with selected locations {4, 8} and plan locations {8, 15}, only 8
	            // remains, so the toggle is enabled. The highlighting below still uses the full
	            // selection.
	            selLocs.retainAll(locationIds);
	            
	            if (!selLocs.isEmpty()) {
	            	int numLoc=selLocs.size();
	            	btnEditGeometry.setEnabled(numLoc==1);
	            	btnEditGeometry.setSelected(numLoc==1 && btnEditGeometry.isSelected());
	            }
	            else {
	            	btnEditGeometry.setEnabled(false);
	            	btnEditGeometry.setSelected(false);
	            }
            }
            else {
            	btnEditGeometry.setEnabled(false);
            	btnEditGeometry.setSelected(false);
            }
            
        imagePanel.setSelection(project.getSelectionManager().getSelectedLocationIds());
    }
    
    /**
     * Every redraw of the plan's locations goes through this call, with full opacity, the filtered
     * id list and the calibration-point switch.
     */
    private void loadGeometries() {
	  PlanCreator1.loadGeometries(app, imagePanel, plan, project, 1.0f, filteredlocationids, showCalibPoints, null);
    }
    
    /**
     * Puts the image panel into the given draw mode and adjusts the toolbar. Viewer licenses
     * cannot draw.
     */
    private void actionStartDrawing(int imagePanelDrawType) {
    	if (ThemisLicense.isLessThanSpecialApplication(app)) return;
    	
        // Drawing starts when the project is open and no drawing is running, or at any time while
        // edit geometry is on, so a location's shape can be redrawn.
        if ((project.isOpen() && !imagePanel.isDrawing()) || btnEditGeometry.isSelected()) {
            // The point button shows as pressed only in point mode. The line and polygon buttons
            // stay enabled only for their own mode, and accept or cancel enable them again.
            btnDrawPoint.setSelected(imagePanelDrawType==ImagePanel.DRAW_POINT);
            btnDrawLine.setEnabled(imagePanelDrawType==ImagePanel.DRAW_LINE);            
            btnDrawPolygon.setEnabled(imagePanelDrawType==ImagePanel.DRAW_POLYGON);
            
            btnAccept.setVisible(true);
            btnCancel.setVisible(true);
            
            // The edit toggle stays enabled only if it is already on, so the edit mode cannot be
            // switched during a plain drawing.
            btnEditGeometry.setEnabled(btnEditGeometry.isSelected());
            imagePanel.setStatus(imagePanelDrawType);
        } else {
            btnDrawPoint.setSelected(false);
            btnDrawLine.setSelected(false);
            btnDrawPolygon.setSelected(false);
        }
    }
    
	private void startPlanCoordinates() {
	}
	
	/**
	 * transforms the geometry with the plan calibration if the plan is calibrated
	 * 
	 * @param geom
	 * @return transformed geom
	 */
	private SimpleGeometry transformIfNecessary(SimpleGeometry geom) {
    	// Two sources of calibration exist: the plan's own geometry when the current plan file is
    	// calibrated, and otherwise the calibration of the plan's calibrated plan-file element.
    	// Both use the loaded image's height, so the image must be loaded and plan must be set.
    	if (plan.isCalibrated()) {
    		if (plan.isCurrentPlanfileCalibrated())
    			return geom.transform(imagePanel.getImageHeight(),plan.getGeometry());
    		else
    			return geom.transform(imagePanel.getImageHeight(),plan.getCalibPlanfileElement().getCalibration().toGeometry());    			
        } else
        	return geom;		
	}
	
    /**
     * Used when no plan is shown. It also hides accept and cancel, which stops any visible drawing
     * controls.
     */
    private void disableBtnsPlanViewerTopComponent() {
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
    
    /**
     * Edit geometry and accept/cancel are left alone here, because they depend on the selection
     * and on drawing state, not on a plan being loaded.
     */
    private void enableBtnsPlanViewTopComponent() {      
    	btnDrawLine.setEnabled(true);
    	btnDrawPolygon.setEnabled(true);
    	btnDrawPoint.setEnabled(true);
    	btnZoomIn.setEnabled(true);
    	btnZoomOut.setEnabled(true);
    	btnFullExt.setEnabled(true);
    	sliderPlanTransparency.setEnabled(true);
	}
       
    private void requestActive() {
    }
        
    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        panelZoomButtons = new javax.swing.JPanel();
        btnFullExt = new javax.swing.JButton();
        btnZoomOut = new javax.swing.JButton();
        btnZoomIn = new javax.swing.JButton();
        jLabel3 = new javax.swing.JLabel();
        sliderPlanTransparency = new javax.swing.JSlider();
        jLabel2 = new javax.swing.JLabel();
        panelTopButtons = new javax.swing.JPanel();
        btnDrawPoint = new javax.swing.JToggleButton();
        btnDrawLine = new javax.swing.JToggleButton();
        btnDrawPolygon = new javax.swing.JToggleButton();
        btnEditGeometry = new javax.swing.JToggleButton();
        lblEmpty1 = new javax.swing.JLabel();
        btnAccept = new javax.swing.JButton();
        btnCancel = new javax.swing.JButton();
        lblEmpty2 = new javax.swing.JLabel();
        lblEmpty3 = new javax.swing.JLabel();
        btnPreviousPlan = new javax.swing.JButton();
        btnNextPlan = new javax.swing.JButton();
        mainPanel = new javax.swing.JPanel();

        // Three areas: the zoom column on the left of row 1, the toolbar at the top of column 1,
        // and mainPanel at column 1, row 1 for the plan.
        setLayout(new java.awt.GridBagLayout());

        panelZoomButtons.setPreferredSize(new java.awt.Dimension(56, 502));
        panelZoomButtons.setLayout(new java.awt.GridBagLayout());

        btnFullExt.setFont(THEMIS.fontButton);
        btnFullExt.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/fullscreen-10-32.gif")));
        btnFullExt.setToolTipText("Gesamtansicht");
        btnFullExt.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnFullExt.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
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
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelZoomButtons.add(btnFullExt, gridBagConstraints);

        btnZoomOut.setFont(THEMIS.fontButton);
        btnZoomOut.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/zoomIn32.gif")));
        btnZoomOut.setToolTipText("Verkleinern");
        btnZoomOut.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnZoomOut.setEnabled(false);
        btnZoomOut.setPreferredSize(new java.awt.Dimension(45, 45));
        btnZoomOut.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnZoomOutActionPerformed(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelZoomButtons.add(btnZoomOut, gridBagConstraints);

        btnZoomIn.setFont(THEMIS.fontButton);
        btnZoomIn.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/zoomOut32.gif")));
        btnZoomIn.setToolTipText("Vergrößern");
        btnZoomIn.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnZoomIn.setEnabled(false);
        btnZoomIn.setPreferredSize(new java.awt.Dimension(45, 45));
        btnZoomIn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnZoomInActionPerformed(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelZoomButtons.add(btnZoomIn, gridBagConstraints);

        jLabel3.setText("Transp.");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 0);
        panelZoomButtons.add(jLabel3, gridBagConstraints);

        // Ticks start at the minimum of -100 and repeat every 35, and the thumb snaps to them. The
        // release handler turns the value into an opacity.
        sliderPlanTransparency.setMajorTickSpacing(35);
        sliderPlanTransparency.setMaximum(0);
        sliderPlanTransparency.setMinimum(-100);
        sliderPlanTransparency.setOrientation(javax.swing.SwingConstants.VERTICAL);
        sliderPlanTransparency.setPaintTicks(true);
        sliderPlanTransparency.setSnapToTicks(true);
        sliderPlanTransparency.setToolTipText("Transparenz des Plans festlegen");
        sliderPlanTransparency.setValue(-100);
        sliderPlanTransparency.setMinimumSize(new java.awt.Dimension(30, 80));
        sliderPlanTransparency.setPreferredSize(new java.awt.Dimension(30, 80));
        sliderPlanTransparency.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                sliderPlanTransparencyMouseReleased(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        panelZoomButtons.add(sliderPlanTransparency, gridBagConstraints);

        // An empty label with vertical weight takes the spare height, which keeps the zoom
        // controls at the top.
        jLabel2.setMinimumSize(new java.awt.Dimension(20, 50));
        jLabel2.setPreferredSize(new java.awt.Dimension(20, 50));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.weighty = 1.0;
        panelZoomButtons.add(jLabel2, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(panelZoomButtons, gridBagConstraints);

        // The toolbar lays out the draw, edit, accept and cancel buttons in columns 0 to 6, and
        // the plan navigation buttons in columns 11 and 12.
        panelTopButtons.setPreferredSize(new java.awt.Dimension(820, 60));
        panelTopButtons.setLayout(new java.awt.GridBagLayout());

        btnDrawPoint.setFont(THEMIS.fontButton);
        btnDrawPoint.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/createPoint24.gif")));
        btnDrawPoint.setToolTipText("Gegenstand als Punkt erstellen");
        btnDrawPoint.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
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
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTopButtons.add(btnDrawPoint, gridBagConstraints);

        btnDrawLine.setFont(THEMIS.fontButton);
        btnDrawLine.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/createLine24.gif")));
        btnDrawLine.setToolTipText("Gegenstand als Linie erstellen");
        btnDrawLine.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnDrawLine.setEnabled(false);
        btnDrawLine.setPreferredSize(new java.awt.Dimension(45, 45));
        btnDrawLine.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDrawLineActionPerformed(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTopButtons.add(btnDrawLine, gridBagConstraints);

        btnDrawPolygon.setFont(THEMIS.fontButton);
        btnDrawPolygon.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/createArea24.gif")));
        btnDrawPolygon.setToolTipText("Gegenstand als Fläche erstellen");
        btnDrawPolygon.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnDrawPolygon.setEnabled(false);
        btnDrawPolygon.setPreferredSize(new java.awt.Dimension(45, 45));
        btnDrawPolygon.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDrawPolygonActionPerformed(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTopButtons.add(btnDrawPolygon, gridBagConstraints);

        btnEditGeometry.setFont(THEMIS.fontButton);
        btnEditGeometry.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/editgeometry24.gif")));
        btnEditGeometry.setToolTipText("Gegenstandsgeometrie bearbeiten");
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
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTopButtons.add(btnEditGeometry, gridBagConstraints);

        lblEmpty1.setPreferredSize(new java.awt.Dimension(30, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTopButtons.add(lblEmpty1, gridBagConstraints);

        btnAccept.setFont(THEMIS.fontButton);
        btnAccept.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif")));
        btnAccept.setToolTipText("Gegenstand erzeugen");
        btnAccept.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnAccept.setPreferredSize(new java.awt.Dimension(45, 45));
        btnAccept.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAcceptActionPerformed(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTopButtons.add(btnAccept, gridBagConstraints);

        btnCancel.setFont(THEMIS.fontButton);
        btnCancel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/cancel24.gif")));
        btnCancel.setToolTipText("Gegenstandserfassung abbrechen");
        btnCancel.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnCancel.setPreferredSize(new java.awt.Dimension(45, 45));
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 6;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTopButtons.add(btnCancel, gridBagConstraints);

        // This filler has horizontal weight, which pushes the plan navigation buttons to the right
        // edge.
        lblEmpty2.setPreferredSize(new java.awt.Dimension(30, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 8;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTopButtons.add(lblEmpty2, gridBagConstraints);

        lblEmpty3.setPreferredSize(new java.awt.Dimension(30, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 10;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTopButtons.add(lblEmpty3, gridBagConstraints);

        btnPreviousPlan.setFont(THEMIS.fontButton);
        btnPreviousPlan.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/nextLeft24.gif")));
        btnPreviousPlan.setToolTipText("Voriger Plan");
        btnPreviousPlan.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnPreviousPlan.setPreferredSize(new java.awt.Dimension(45, 45));
        btnPreviousPlan.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnPreviousPlanActionPerformed(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 11;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTopButtons.add(btnPreviousPlan, gridBagConstraints);

        btnNextPlan.setFont(THEMIS.fontButton);
        btnNextPlan.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/nextRight24.gif")));
        btnNextPlan.setToolTipText("Nächster Plan");
        btnNextPlan.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnNextPlan.setPreferredSize(new java.awt.Dimension(45, 45));
        btnNextPlan.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnNextPlanActionPerformed(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 12;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTopButtons.add(btnNextPlan, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(panelTopButtons, gridBagConstraints);

        mainPanel.setLayout(new java.awt.GridBagLayout());

        // mainPanel takes all remaining space. The constructor puts the image panel into it.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(mainPanel, gridBagConstraints);

    }//GEN-END:initComponents

    /**
     * Returns the view to the full plan.
     */
    private void btnFullExtActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnFullExtActionPerformed
        imagePanel.reset();
    }//GEN-LAST:event_btnFullExtActionPerformed

    private void btnZoomOutActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnZoomOutActionPerformed
        imagePanel.zoomOut();
    }//GEN-LAST:event_btnZoomOutActionPerformed

    private void btnZoomInActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnZoomInActionPerformed
        imagePanel.zoomIn();
    }//GEN-LAST:event_btnZoomInActionPerformed

    /**
     * Each draw button checks the viewer license at click time, and actionStartDrawing applies its
     * own license test as well.
     */
    private void btnDrawPointActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDrawPointActionPerformed
    	if (ThemisLicense.isActionDeniedForViewer(app)) return;
    	actionStartDrawing(ImagePanel.DRAW_POINT);
    }//GEN-LAST:event_btnDrawPointActionPerformed

    private void btnDrawLineActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDrawLineActionPerformed
    	if (ThemisLicense.isActionDeniedForViewer(app)) return;
    	actionStartDrawing(ImagePanel.DRAW_LINE);
    }//GEN-LAST:event_btnDrawLineActionPerformed

    private void btnDrawPolygonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDrawPolygonActionPerformed
    	if (ThemisLicense.isActionDeniedForViewer(app)) return;
    	actionStartDrawing(ImagePanel.DRAW_POLYGON);            
    }//GEN-LAST:event_btnDrawPolygonActionPerformed

    /**
     * Only the license check happens here. The toggle's selected state is what showActionPopup,
     * actionStartDrawing and accept read as the edit-geometry mode.
     */
    private void btnEditGeometryActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnEditGeometryActionPerformed
    	if (ThemisLicense.isActionDeniedForViewer(app)) return;    	
    }//GEN-LAST:event_btnEditGeometryActionPerformed

    /**
     * Completes a drawing. The geometry is validated, converted unless it is an external request,
     * and then broadcast, saved as a location position, or offered in the action popup, before the
     * toolbar and draw mode are reset.
     */
    private void btnAcceptActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAcceptActionPerformed
    	if (ThemisLicense.isActionDeniedForViewer(app)) return;
    	
        if (project.isOpen() && plan != null) {
            currentGeom=imagePanel.getCurrentGeometryObject();
            
            // An invalid geometry returns before the cleanup below, so the drawing stays active
            // for correction.
            if (checkLocation(currentGeom)) 
                return;
            
            // External requests receive image coordinates, while every other path works with plan
            // coordinates.
            if (!externalCall) {
	            //*** transform geometry (to use only coordinates from the original plan / tp different)            	
	            currentGeom=transformIfNecessary(currentGeom);
	            //**** Ende
            }            
            
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.ACTION_GEOMETRY_EDIT_DONE, true);
            
            if (externalCall) {
                // pass a clone of the geometry
            	ThemisActionProvider.getInstance().invokeAction(ThemisAction.CREATE_POINT_IN_PLAN_DONE.setReference(new SimpleGeometry(currentGeom, true)).setId(plan.getId()), true);
                externalCall=false;                                                                    
            } else {      
                if (btnEditGeometry.isSelected()) {
                    // The new shape needs exactly one selected location. Otherwise a warning is
                    // shown and the drawing stays active.
                    if (project.getSelectionManager().getSelectedLocationIds().size()!=1) {
                        Dialogs.getInstance().showWarningDialog(bundle.getString("WARNING_NO_LOCATION_SELECTED"));
                        return;
                    } else {
                        CmsLocation location = (CmsLocation)project.loadElement(project.getSelectionManager().getSelectedLocationIds().get(0), project.getUser());                        
                        // Replaces the position and links the location to the current plan, which
                        // also moves a location from another plan onto this one.
                        location.setAttributeValue("position", currentGeom.toWKT());
                        if (plan != null)
                            location.getRelationAttribute("plan").set(plan);
                        location.save();
                        
                        // The filter's search result is reset so it reflects the changed position.
                        app.getFilter().resetSearchResult();
                        
                        // notify that the location was saved
                        ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_SAVED.setId(location.getId()), true);
                        
                    }
		         } else if (project.hasAddMapRefToLocId()) {
		            CmsLocation location = (CmsLocation)project.loadElement(project.getAddMapRefToLocId(), project.getUser());                         
		            
		            location.setAttributeValue("position", currentGeom.toWKT());
		            if (plan != null)
		                location.getRelationAttribute("plan").set(plan);
		            location.save();
		                
		            app.getFilter().resetSearchResult();
		                
		            // notify that the location was saved
		            ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_SAVED.setId(project.getAddMapRefToLocId()), true);
		            // Clearing the pending id makes the next accept fall back to the action popup.
		            project.clearAddMapRefToLocId();
		        } else {
                    // The popup opens at currentGeom, which is now in plan coordinates.
                    showActionPopup();
                }
            }            
        }
        // The cleanup runs after every path that did not return early above.
        btnEditGeometry.setSelected(false);
        btnDrawLine.setEnabled(true);
        btnDrawPolygon.setEnabled(true);
        btnDrawPoint.setEnabled(true);
        btnAccept.setVisible(false);
        btnCancel.setVisible(false);
        btnDrawLine.setSelected(false);
        btnDrawPolygon.setSelected(false);
        btnDrawPoint.setSelected(false);
        
        // Ending the drawing and clearing the geometry action also stops the point mode set up by
        // CREATE_POINT_IN_PLAN_START.
        imagePanel.cancelDrawing();
        imagePanel.setGeometryAction(null);
        placeImmediately=false;
    }//GEN-LAST:event_btnAcceptActionPerformed

    /**
     * Clears both flags before anything else, so a later drawing is no longer treated as an
     * external request.
     */
    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
    	externalCall=false;
    	placeImmediately=false;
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
        // Broadcasts CREATE_POINT_IN_PLAN_DONE without setting a reference here, so a component
        // waiting for a point learns that the request has ended.
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.CREATE_POINT_IN_PLAN_DONE);
    }//GEN-LAST:event_btnCancelActionPerformed

    /**
     * Turns the slider value into an opacity: its absolute value divided by 100. For example, -65
     * gives 0.65, and 0 would give 0, which is raised to 0.1 so the plan never disappears
     * completely. Only a changed value is stored in the configuration and applied.
     */
    private void sliderPlanTransparencyMouseReleased(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_sliderPlanTransparencyMouseReleased
    	float trans=transparency;
    	float sliderValue=sliderPlanTransparency.getValue();
    	sliderValue=Math.abs(sliderValue);
    	sliderValue=sliderValue/100;
    	if (sliderValue==0f)
    		sliderValue=0.1f;        		    		
    		
    	if (sliderValue!=trans) {
    		transparency=sliderValue;
	        // store the value also in the configuration
	        app.setConfiguration("display.transparency", Float.toString(transparency), true);
    		imagePanel.setBackgroundTransparency(transparency);
			imagePanel.repaint();
    	}    	
    }//GEN-LAST:event_sliderPlanTransparencyMouseReleased

    private void btnPreviousPlanActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnPreviousPlanActionPerformed
    	showPreviousPlan();
    }//GEN-LAST:event_btnPreviousPlanActionPerformed

    private void btnNextPlanActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnNextPlanActionPerformed
    	showNextPlan();
    }//GEN-LAST:event_btnNextPlanActionPerformed
    

    // Variablendeklarationen - nicht modifizieren//GEN-BEGIN:variables
    private javax.swing.JButton btnAccept;
    private javax.swing.JButton btnCancel;
    private javax.swing.JToggleButton btnDrawLine;
    private javax.swing.JToggleButton btnDrawPoint;
    private javax.swing.JToggleButton btnDrawPolygon;
    /**
     * Its selected state is the edit-geometry mode that the popup, drawing and accept code test.
     */
    private javax.swing.JToggleButton btnEditGeometry;
    private javax.swing.JButton btnFullExt;
    private javax.swing.JButton btnNextPlan;
    private javax.swing.JButton btnPreviousPlan;
    private javax.swing.JButton btnZoomIn;
    private javax.swing.JButton btnZoomOut;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel lblEmpty1;
    private javax.swing.JLabel lblEmpty2;
    private javax.swing.JLabel lblEmpty3;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JPanel panelTopButtons;
    private javax.swing.JPanel panelZoomButtons;
    private javax.swing.JSlider sliderPlanTransparency;
    // Ende der Variablendeklarationen//GEN-END:variables
}
