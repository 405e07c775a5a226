/*
 * Displays a building plan image in a NetBeans window and lets the user place, move, label and
 * edit locations on it. Application-wide events arrive through the ThemisAction callback, which
 * loads, clears or refreshes the plan. Mouse gestures from the CmsImagePanel arrive through the
 * Action callback and become saves, popups or drawing. Geometry drawn on screen is in image
 * coordinates; for a calibrated plan, transformIfNecessary turns it into plan coordinates before
 * storing, and showActionPopup turns it back for checks and menu placement. The loaded plan, the
 * plan ids of its building and the drawing flags are shared by all handlers, so a plan must be
 * loaded through loadPlan before drawing, dropping or accepting.
 */
package at.grid.themis.planviewer;

import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.data.Coordinates2D;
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
import at.grid.themis.application.action.ViewHelper;
import at.grid.themis.application.api.Dialogs;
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
import at.grid.themis.application.planviewer.LocationCreationActionListener;
import at.grid.themis.application.planviewer.PlanActionListenerCreateOnPlan;
import at.grid.themis.application.planviewer.PlanActionListenerCreatePhotoDoc;
import at.grid.themis.application.planviewer.PlanActionListenerSetPlanReference;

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
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.SoftBevelBorder;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

/**
 * Top Component which displays a plan and its locations.
 */
@TopComponent.Description(
        preferredID = "PlanTopComponent",
        persistenceType = TopComponent.PERSISTENCE_ALWAYS)
public final class PlanTopComponent extends TopComponent implements ThemisActionListener, ActionListener {

    /** the current plan */
    CmsPlan plan;
    /** list of plan ids of the plans of the current building */
    ArrayList<Long> planIds = new ArrayList<Long>();
    /** reference to the application model */
    ThemisApplication app = ThemisApplication.getInstance();
    /** reference to the current project */
    ThemisProject project = app.getProject();
    /** language bundle */
    ResourceBundle bundle = ResourceBundle.getBundle(
            "at/grid/themis/planviewer/Bundle");
    /** the filter */
    ThemisFilter filter = app.getFilter();
    /** List of the ids of the currently filtered locations */
    ArrayList<Long> filteredlocationids = new ArrayList<Long>();
    /** The image panel */
    private CmsImagePanel imagePanel;
    /** Graphical element which signals a button is pressed down */
    Border buttonDown = BorderFactory.createBevelBorder(BevelBorder.LOWERED);
    /** Graphical element which signals a button is not pressed */
    Border buttonUp = BorderFactory.createBevelBorder(BevelBorder.RAISED);
    /** the move action */
    private Action MOVE_ACTION = new Action(100);
    /**
     * Fired by the image panel when a location's label, not its geometry, has been dragged;
     * onAction then saves only the label position. Each panel action gets its own id here, and
     * onAction compares incoming actions against these fields to choose its branch.
     */
    private Action MOVE_LABEL_ACTION = new Action(101);
    /** id of the selection action */
    private int SELECTION_ACTION_ID = 200;
    /**
     * Sent with a list of the location ids under a click; onAction takes a clear, single or
     * multiple selection path depending on the list size.
     */
    private Action SELECTION_ACTION = new Action(SELECTION_ACTION_ID);
    /** the rightclick action */
    private Action RIGHTCLICK_ACTION = new Action(400);
    /**
     * Not handed to the panel in the constructor. It becomes the panel's geometry action only when
     * an immediate point placement is requested, so that finishing a point triggers an accept
     * without the accept button.
     */
    private Action PLACE_POINT_ACTION = new Action(500);
    /**
     * Fired when an element is dropped on the panel itself; onAction treats the attached object as
     * a location template id.
     */
    private Action DROP_ACTION = new Action(600);
    /** Flag indicating the situation of drawing a location geometry to
     *  create a point on map, which was not issued from this component,
     *  but from outside.
     */
    private boolean externalCall = false;
    /**
     * Set together with externalCall when a point must be placed on request from elsewhere. While
     * it is true, a completed point is accepted at once. Accept and cancel both clear it.
     */
    private boolean placeImmediately = false;
    /** transparency for display in the plan */
    private float transparency = 1;
    /** cache for icons to use in the top component */
    private HashMap<String, Image> icons = new HashMap<String, Image>();
    /** use icons */
    private boolean useIcons = true;
    /** current geometry */
    SimpleGeometry currentGeom = null;
    /** background color for the popup menu */
    Color popupBackgroundColor = new Color(240, 240, 240);
    /**
     * Grey backs the reset-label and delete entries of the selection popup, and green backs the
     * bold mark-as-done entry.
     */
    Color popupBackgroundGrey = new Color(200, 200, 200);
    Color popupBackgroundGreen = new Color(142, 240, 142);
    Color popupBackgroundYellow = new Color(242, 242, 142);
    /** size of the point */
    private int pointSize = 20;
    /** show calibration points */
    boolean showCalibPoints = false;

    /**
     * Constructor
     */
    public PlanTopComponent() {
        ThemisApplication.getInstance().getProject().getLogger().info("initialising " + getClass().getName() + " ...");
        THEMIS.getLicense();
        initComponents();
        setName(bundle.getString("CTL_PlanAction"));
        setToolTipText(bundle.getString("HINT_PlanTopComponent"));
        // These client properties are read by the NetBeans window system and stop the user from
        // closing, undocking or dragging this window.
        this.putClientProperty("netbeans.winsys.tc.closing_disabled", Boolean.TRUE);
        this.putClientProperty("netbeans.winsys.tc.undocking_disabled", Boolean.TRUE);
        this.putClientProperty("netbeans.winsys.tc.dragging_disabled", Boolean.TRUE);
        // The image panel is created here rather than in initComponents. It goes into mainPanel's
        // single grid cell with weights of 1, so it takes all the space mainPanel gets.
        imagePanel = new CmsImagePanel(ThemisApplication.getInstance().getProject().getLogger(), true);
        GridBagConstraints c = new GridBagConstraints();
        c.gridx=0; c.gridy=0;
        c.fill=GridBagConstraints.BOTH;
        c.weightx=1; c.weighty=1;
        mainPanel.add(imagePanel,c);
        // The panel writes its info text and the cursor coordinates into these two labels, which
        // sit in the top button bar.
        imagePanel.setInfoLabel(lblInfo);
        imagePanel.setCoordinatesLabel(lblCoordinates);
        imagePanel.setBackgroundColor(Color.white);
        
        // Accept and cancel only appear while a geometry is being drawn: actionStartDrawing shows
        // them and the accept and cancel handlers hide them again. Geometry editing stays disabled
        // until exactly one location is selected, and the slider stays disabled until a plan has
        // loaded.
        btnAccept.setVisible(false);
        btnCancel.setVisible(false);
        btnEditGeometry.setEnabled(false);
        sliderPlanTransparency.setEnabled(false);
        
        // One provider carries every panel gesture back to this component. The panel is told which
        // Action object to send for each gesture, so onAction can tell them apart by comparing
        // against these fields.
        ActionProvider prov = new ActionProvider();
        prov.register(this);
        imagePanel.setActionProvider(prov);
        imagePanel.setMoveAction(MOVE_ACTION);
        imagePanel.setMoveLabelAction(MOVE_LABEL_ACTION);
        imagePanel.setSelectionAction(SELECTION_ACTION);
        imagePanel.setRightclickAction(RIGHTCLICK_ACTION);
        imagePanel.setDropAction(DROP_ACTION);
        imagePanel.setActionListener(this);
        // Label moving is allowed unless the configuration value is exactly "yes"; a missing value
        // defaults to "no" and so allows it. The same rule is applied again when the display
        // settings are reapplied.
        imagePanel.setAllowMoveLabel( ! "yes".equals(app.getConfiguration("display.avoid-moving-of-label", "no")) );
        // Dragging geometries needs at least the special-application license level; case 1300 of
        // the application handler repeats this check.
        boolean allowDrag = ! ThemisLicense.isLessThanSpecialApplication(app);
        imagePanel.setDraggable(allowDrag);
        imagePanel.setScaleIcons(true);
        imagePanel.setIconMinimumSize(15);
        imagePanel.setIconSize(ThemisApplication.getInstance().getSettings().getDisplayIconSize());
        pointSize = ThemisApplication.getInstance().getSettings().getDisplayPointSize();
        
        // The stored transparency is mapped onto the slider's range of -100 to 0 by multiplying by
        // -100: the default 1.0 gives -100 and a stored 0.65 gives -65. The slider handler
        // reverses this mapping. A value that does not parse as a float makes Float.parseFloat
        // throw here.
        transparency = Float.parseFloat(app.getConfiguration("display.transparency","1.0"));
        sliderPlanTransparency.setValue((int)(-100*transparency));
        lblInfo.setText("");
        // UIManager defaults are global, so this green selection colour applies to popup menus and
        // menu items created anywhere in the application afterwards, not only to this component's
        // popups.
        UIManager.put("PopupMenu.selectionBackground", Color.GREEN);
        UIManager.put("MenuItem.selectionBackground", Color.GREEN);
        // reset clears the panel, hides the labels and queues the default window title, so the
        // component starts in the same state as after a plan is closed.
        reset();
        
        // Handles drops from outside the panel. A dropped file starts the import dialog, while a
        // dragged CmsBasicElement is treated as a location template and placed at the drop point.
        new DropTarget(imagePanel, new ThemisDropTargetListener(false, false, new String[] {"themis"} ) {
            public void dropFileAction(File f, DropTargetDropEvent event) {
                // Importing requires at least the professional license level; for lower levels the
                // dropped file is ignored without a message.
                if( ! ThemisLicense.isLessThanProfessional(app) ) {
                    new ImportThemisFilePanel(f).showDialog();
                }
            }
            // Returns true only for a CmsBasicElement that arrives with a drop location; anything
            // else is reported as not handled.
            public boolean dropAction(Object transferData, DropTargetDropEvent event) {
                if( transferData instanceof CmsBasicElement ) {
                    final Point e = event.getLocation();
                    if( e != null ) {
                        // Placing the template opens a dialog, so the work is queued on the event
                        // thread and dropAction can return true to the drag-and-drop machinery
                        // first. The captured point is in panel screen coordinates, which
                        // dropTemplateOnPlan converts.
                        SwingUtilities.invokeLater( new Runnable() {
                            public void run() {
                                dropTemplateOnPlan(((CmsBasicElement)transferData).getId(), (int)e.getX(), (int)e.getY() );
                            }
                        });
                        return true;
                    }
                }
                return false;
            }
        } );
        
        // Registration with the application-wide action provider comes last, after the panel,
        // buttons and labels exist, because the application handler uses all of them.
        ThemisActionProvider.getInstance().register(this);
        ThemisApplication.getInstance().getProject().getLogger().info("... done initialising " + getClass().getName() + " - Version " + ThemisProject.VERSION);
    }

    /**
     * Callback method if action is triggered.
     * @param action
     */
    @Override
    public void onAction( Action action, Object o ) {
        
        // A move is rejected as a whole if any selected geometry fails checkLocation, which shows
        // one warning per failing geometry, or if the user declines the confirmation. Rejection
        // reloads the geometries without saving anything.
        if( action.equals(MOVE_ACTION) ) {
            boolean cancelMoveAction=false;
            for( SimpleGeometry g : imagePanel.getGeometries() ) {
                if( g.isSelected() && checkLocation(g) )
                    cancelMoveAction=true;
            }
            if( cancelMoveAction || ! Dialogs.getInstance().showConfirmDialog(bundle.getString("MultiLocationPanel.shifLocation.text")) ) {
                loadGeometries();
            } else {
                // Each selected geometry is saved to its location as WKT, after conversion to plan
                // coordinates. The ids are collected before loadGeometries so the same locations
                // can be marked selected again among the geometries the panel holds after the
                // reload.
                ArrayList<Long> selected = new ArrayList<Long>();
                for( SimpleGeometry g : imagePanel.getGeometries() ) {
                    if( g.isSelected() ) {
                        selected.add(g.getId());
                        CmsElement loc = app.getProject().loadElement(g.getId(), app.getProject().getUser());
                        // position
                        loc.setAttributeValue("position",THEMIS.transformGeometryToPlan(g,plan,imagePanel).toWKT());
                        loc.save();
                    }
                }
                
                loadGeometries();
                for( SimpleGeometry g : imagePanel.getGeometries() ) {
                    if( selected.contains(g.getId()) ) {
                        g.setSelected();
                    }
                }
            }
            
        } else if( action.equals(MOVE_LABEL_ACTION) ) {
            // Label moves use the same validity check but ask for no confirmation. Only the label
            // point is saved, wrapped in a one-vertex geometry of type 1 and converted to plan
            // coordinates, under labelposition; the position attribute stays as it was.
            boolean cancelMoveAction=false;
            for( SimpleGeometry g : imagePanel.getGeometries() ) {
                if( g.isSelected() && checkLocation(g) )
                    cancelMoveAction=true;
            }
            if( ! cancelMoveAction ) {
                ArrayList<Long> selected = new ArrayList<Long>();
                for( SimpleGeometry g : imagePanel.getGeometries() ) {
                    if( g.isSelected() ) {
                        selected.add(g.getId());
                        CmsElement loc = app.getProject().loadElement(g.getId(), app.getProject().getUser());
                        // labelposition
                        SimpleGeometry labelpoint = new SimpleGeometry(1);
                        labelpoint.add(g.getLabelpoint());
                        loc.setAttributeValue("labelposition",THEMIS.transformGeometryToPlan(labelpoint,plan,imagePanel).toWKT());
                        loc.save();
                    }
                }
                
                loadGeometries();
                for( SimpleGeometry g : imagePanel.getGeometries() ) {
                    if( selected.contains(g.getId()) ) {
                        g.setSelected();
                    }
                }
            } else {
                loadGeometries();
            }
            
        } else if( action.equals(RIGHTCLICK_ACTION) ) {
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.ASSISTANT_HIDE_STEP);
            ThemisLogger.logger.fine("PlanTopComponent action=rightclick");
            
            // The click becomes a one-point geometry in image coordinates and then, for a
            // calibrated plan, in plan coordinates. It is kept in currentGeom because the popup's
            // listeners and the accept path read it from there.
            SimpleGeometry clickgeo = new SimpleGeometry(1);
            clickgeo.add(imagePanel.screen2Image(action.getX(), action.getY()));
            
            currentGeom = transformIfNecessary(clickgeo);
            showActionPopup();
            
        } else if( action.equals(SELECTION_ACTION) ) {
            ThemisLogger.logger.fine("PlanTopComponent action=selection");
            // The attached object is the list of ids under the click. An empty list clears the
            // shared selection and notifies the other views; one id opens the selection menu;
            // several ids open a menu to pick one of them first.
            ArrayList<Long> selids = (ArrayList)o;
            if( selids.isEmpty() ) {
                project.getSelectionManager().getSelectedLocationIds().isEmpty();
                project.getSelectionManager().clearSelection(false, this);
                ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_SELECTED);
                ThemisActionProvider.getInstance().invokeAction(ThemisAction.OBSERVATION_TABLE_SELECTION_CHANGED);
            } else if( selids.size() == 1 ) {
            showSelectionPopup(selids.get(0), action.getX(), action.getY());
            } else {
                showMultiSelectionPopup(selids, action.getX(), action.getY());
            }
        } else if( action.equals(PLACE_POINT_ACTION) ) {
            // This action is only set on the panel by the immediate-placement request, and
            // accepting here behaves as if the accept button had been pressed; the accept handler
            // never reads its event argument, so null is passed.
            if( placeImmediately ) {
                btnAcceptActionPerformed(null);
            }
        } else if( action.equals( DROP_ACTION ) ) {
            // The object attached to a drop inside the panel is the template id, unboxed from
            // Long.
            dropTemplateOnPlan((Long)o, action.getX(), action.getY() );
        }
    }
    
    /**
     * Handles the actions.
     * @param action
     */
    @Override
    public void onAction( ThemisAction action ) {
        // Dispatches on the numeric code of the application-wide action. The plan or location id,
        // the reference object and the flag all travel on the action itself. Several cases need a
        // loaded plan and return early or do nothing without one.
        switch( action.getAction() ) {
            case 100:
                // Forces a reload even when the same plan file is already shown, then resets the
                // zoom and reapplies the current transparency.
                loadPlan( action.getId(), true );      
                imagePanel.reset();
                imagePanel.setBackgroundTransparency(transparency);
                imagePanel.repaint();
                break;
                
            case 101:
                // Clears the view only when the affected id is the plan on display. The title set
                // below takes effect at once, but reset has already queued its own title change,
                // which runs later and therefore wins.
                if( plan != null && action.getId() == plan.getId() ) {
                    reset();
                    disableBtnsPlanViewerTopComponent();   
                }
                setDisplayName(bundle.getString("PLANVIEWER_TITLE"));
                break;
                
            case 102:
                // Loads the plan without forcing, so nothing is reloaded when the same plan file
                // is already shown. Negative ids are ignored, and so are events whose source is
                // this component, so a plan change this component announced does not load the plan
                // a second time.
                if(action.getId()>=0L && ! this.equals(action.getSource()) ) {
                    loadPlan(action.getId(), false);
                }
                break;

            case 104:
                // Shows one location: the window is activated if it is not showing, the location's
                // plan is loaded and the view zooms to its stored position. A location without a
                // plan relation only activates the window. When the current plan file is
                // calibrated, the stored position is retransformed to image coordinates with the
                // image height and plan geometry before zooming.
                long locationid = action.getId();
                CmsElement location = app.getProject().loadElement(locationid, app.getProject().getUser() );
                if( ! isShowing() )
                    requestActive();
                if( ! location.getRelationAttribute("plan").isEmpty() ) {
                    long idplan = location.getRelationAttribute("plan").getFirstElementId();
                    loadPlan( idplan, false );
                    SimpleGeometry geom = SimpleGeometry.fromWKT( location.getAttributeValue("position") );
                    if( plan.isCurrentPlanfileCalibrated() ) {
                        imagePanel.zoomTo( geom.retransform(imagePanel.getImageHeight(),plan.getGeometry()) );
                    } else {
                        imagePanel.zoomTo( geom );
                    }
                }
                break;
                
            case 302:
            case 500:
            case 501:
            case 609:
            case 1110:
                // These codes only need the visible locations redrawn; updateFilteredLocations
                // does nothing while no plan is loaded.
                updateFilteredLocations();
                break;
                
            case 503:
                // Redraws, then syncs the panel highlight and the edit-geometry toggle with the
                // shared location selection without sending a new selection event.
                updateFilteredLocations();
                updateSelectionByLocation(false);
                break;
                
            case 1001:
            case 1002:
                updateSelectionByObservation();
                break;
                
                
            case 1100:
                // Opens the window, rereads icon and point sizes from settings and restores the
                // plan recorded in the project property, with "noPlan" marking that none was
                // recorded. Any other stored value must parse as a long, or Long.parseLong throws.
                open();
                requestActive();
                imagePanel.setScaleIcons(true);
                imagePanel.setIconSize(ThemisApplication.getInstance().getSettings().getDisplayIconSize());
                pointSize = ThemisApplication.getInstance().getSettings().getDisplayPointSize();
                
                String loadedPlan = project.getProjectProperty("project.plan.loaded","noPlan");
                
                if( ! "noPlan".equals(loadedPlan) ) {
                    long idPlan = Long.parseLong(loadedPlan);
                    loadPlan(idPlan, true);
                } else {
                    updateFilteredLocations(-1);
                }
                break;
                
            case 1101:
                // Clears the view and disables every toolbar control, whatever plan is shown.
                reset();
                disableBtnsPlanViewerTopComponent();
                break;
                
            case 1102:
                updateIcons();
                updateFilteredLocations();
                break;
                
            case 1103:
                // Reapplies the display settings read in the constructor, except draggability and
                // transparency, then redraws with the current icons.
                imagePanel.setScaleIcons(true);
                imagePanel.setIconSize(ThemisApplication.getInstance().getSettings().getDisplayIconSize());
                pointSize = ThemisApplication.getInstance().getSettings().getDisplayPointSize();
                imagePanel.setAllowMoveLabel( ! "yes".equals(app.getConfiguration("display.avoid-moving-of-label", "no")) );
                updateIcons();
                updateFilteredLocations();
                break;
                
            case 1200:
                // Immediate point placement. Without a loaded plan only an info dialog is shown.
                // Otherwise both flags are set, the panel is put into point-drawing status and
                // given PLACE_POINT_ACTION, so completing one point calls the accept handler
                // directly.
                if( plan == null ) {
                    Dialogs.getInstance().showInfoDialog(bundle.getString("WARNING_LOAD_PLAN_FIRST"));
                    return;
                }
                placeImmediately = true;
                externalCall = true;
                imagePanel.setStatus(2);
                imagePanel.setGeometryAction( PLACE_POINT_ACTION );
                break;
                
            case 1300:
                boolean allowDrag = ! ThemisLicense.isLessThanSpecialApplication(app);
                imagePanel.setDraggable(allowDrag);
                break;
                
            case 3002:
                // Starts drawing a point, line or polygon on request; actionStartDrawing applies
                // the license check and the drawing precondition.
                actionStartDrawing(2);
                break;
                
            case 3003:
                actionStartDrawing(3);
                break;
                
            case 3004:
                actionStartDrawing(4);
                break;
                
            case 3010:
                if( plan == null ) {
                    Dialogs.getInstance().showInfoDialog(bundle.getString("WARNING_LOAD_PLAN_FIRST"));
                    return;
                }
                // Same as starting a point drawing, but marked external. The accepted geometry is
                // then announced to the requester in image coordinates instead of being saved to a
                // location.
                externalCall = true;
                actionStartDrawing( 2 );
                break;

            case 3012:
                // The reference is the list of calibration points to display. When a flag is
                // present, true first removes the points shown so far, false does nothing first,
                // and the stored visibility is left unchanged. Without a flag the visibility
                // toggles. Example: flag absent and showCalibPoints false gives true, so the
                // points are drawn.
                final ArrayList<at.grid.gui.Point> points = ( ArrayList<at.grid.gui.Point> )action.getReference(); 
                if( action.getFlag()!=null ) {
                    if( action.getFlag().booleanValue() )
                        PlanCreator1.showCalibrationPoints(imagePanel,null,false);
                } else {
                    showCalibPoints = ! showCalibPoints;
                }
                PlanCreator1.showCalibrationPoints(imagePanel,points,showCalibPoints);
                break;
            case 4001:
                // Only the location-creation tutorial step concerns this view. It is shown on
                // mainPanel at once when the window is visible; otherwise it is queued as the next
                // step.
                StepInterface actionStep = (StepInterface)(action.getReference());
                if( actionStep == Step.CREATE_LOCATION ) {
                    if( isShowing() ) {
                        Assistant.getInstance().show( mainPanel, Step.CREATE_LOCATION );
                    } else {
                        Assistant.getInstance().setNextStep( mainPanel, Step.CREATE_LOCATION );
                    }
                }
                break;
            default:
                if(action.equals(SELECTION_ACTION)) {
                    updateSelectionByLocation(false);
                }
        }
    }
    
    /* ************************************************************************
     *
     * Internal methods
     *
     * ************************************************************************/

    /**
     * Drops a template onto the plan.
     * @param templateId
     * @param x
     * @param y
     */
    private void dropTemplateOnPlan(long templateId, int x, int y) {
        // Screen coordinates become image coordinates and, for a calibrated plan, plan
        // coordinates. A plan must be loaded, since both the transform and the plan relation use
        // it. The template fills the new location, and its id is recorded in the location and in
        // the project's last-used and recent lists. The edit dialog then decides whether the
        // location is saved.
        SimpleGeometry clickgeo = new SimpleGeometry(1);
        clickgeo.add( imagePanel.screen2Image(x, y) );
        clickgeo = transformIfNecessary(clickgeo);
        CmsLocation location = (CmsLocation)project.createElement( "location" );
        CmsLocationTemplate template = (CmsLocationTemplate)project.loadElement(templateId, project.getUser());
        template.applyTo(location);
        location.getLongAttribute("templateid").setValue(template.getId());
        location.setAttributeValue("position", clickgeo.toWKT());
        location.getRelationAttribute("plan").set(plan);
        project.setProjectProperty("lastlocationtemplateid",template.getId()+"");
        project.updateRecentLocTemplatesList(template.getId(), false);
        // The settings decide whether a first observation is created with the location and edited
        // together with it, or whether only the location is edited.
        if( app.getSettings().getDoCreateNewObservationWithLocation() ) {
            CmsObservation obs = project.createObservation(location);
            new LocationObservationDialog().editObservation(location, obs);
        } else {
            new LocationObservationDialog().editLocation(location);
        }
        // Only a location the dialog actually saved becomes the current selection and updates the
        // current event; a cancelled dialog leaves the selection as it was.
        if( location != null && location.isSaved() ) {
            project.updateCurrentEvent();
            project.getSelectionManager().setSelectedLocation(location.getId(), false, this);
        }
    }
    
    /**
     * Checks whether the geometry may be stored as a location.
     * @param geom
     * @return true if the geometry is invalid; a warning has been shown then
     */
    private boolean checkLocation(SimpleGeometry geom) {
        // Returns true after showing one warning for the first rule the geometry breaks. The order
        // is: box outside the image, too few vertices for its type, label point outside the image.
        // Bounds are the image width and height in image pixels and include the edges. Example: a
        // type 2 geometry with a single vertex inside an 800 by 600 image fails with the two-point
        // warning.
        Coordinates2D corner = geom.getBox().getLowerRight();
        Coordinates2D corner2 = geom.getBox().getUpperLeft();

        int w = imagePanel.getImageWidth();
        int h = imagePanel.getImageHeight();
        at.grid.gui.Point labelpoint = geom.getLabelpoint();
        
        // The box fails when its lower-right corner has a negative coordinate or its upper-left
        // corner lies beyond the image width or height.
        if( corner.x < 0 || corner.y < 0 ) {
            Dialogs.getInstance().showWarningDialog(bundle.getString("WARNING_OUTSIDE_PLAN"));
            return true;
        } else if( corner2.x > w || corner2.y > h ) {
            Dialogs.getInstance().showWarningDialog(bundle.getString("WARNING_OUTSIDE_PLAN"));
            return true;
            
        } else if( geom.getType() == 1 && geom.size() < 1 ) {
            Dialogs.getInstance().showWarningDialog(bundle.getString("WARNING_NO_POINT"));
            return true;
        } else if( geom.getType() == 2 && geom.size() < 2 ) {
            Dialogs.getInstance().showWarningDialog(bundle.getString("WARNING_LINE_TWO_POINTS"));
            return true;
            
        } else if( (geom.getType() == 3 || geom.getType() == 8)
                && geom.size() < 3 ) {
            Dialogs.getInstance().showWarningDialog(bundle.getString("WARNING_POLY_THREE_POINTS"));
            return true;
            
        } else if( labelpoint != null &&
                (labelpoint.getX()<0 || labelpoint.getY()<0 || labelpoint.getX()>w || labelpoint.getY()>h)) {
            Dialogs.getInstance().showWarningDialog(bundle.getString("WARNING_OUTSIDE_PLAN"));
            return true;
            
        }
        return false;
    }
    
    /**
     * Lists one entry per location id, labelled with the number and title the datastorage reports.
     * Picking one makes it the only selected location, notifies the other views and then opens the
     * single-location menu at the same spot. Inside the listener, this is the anonymous listener
     * object, so that object is what the selection manager receives as source.
     */
    private void showMultiSelectionPopup( final ArrayList<Long> selids, final int x, final int y ) {
        
        JPopupMenu menu = new javax.swing.JPopupMenu( bundle.getString("PlanTopComponent.selection.text") );
        menu.setFont(THEMIS.fontLabelBig);
        
        for(long id : selids) {
            String lbl = project.getDatastorage().getLocationNumberTitle(id);
            final long selid = id;
            JMenuItem item = createMenuItem(lbl, popupBackgroundColor, false);
            item.addActionListener( new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    
                    project.getSelectionManager().setSelectedLocation(selid, false, this);
                    imagePanel.setSelection(selid);
                    ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_SELECTED);
                    ThemisActionProvider.getInstance().invokeAction(ThemisAction.OBSERVATION_TABLE_SELECTION_CHANGED);
                    
                    showSelectionPopup( selid, x, y );
                }
            });
            menu.add(item);
        }        
        // The menu opens 70 pixels below the reported point, the same offset the single-location
        // menu uses.
        menu.show(this,x,y+70);
    }
    
    private void showSelectionPopup( final long selid, final int x, final int y ) {
        // Viewer-level licenses get only the select entry. Every other entry is added only above
        // that level, and each of those listeners checks again at click time whether viewer
        // actions are denied.
        boolean isLicenseOnlyViewer = ThemisLicense.isLessThanSpecialApplication(app);
        ThemisLogger.logger.fine("PlanTopComponent selection popup: prepare");
        JPopupMenu menu = new javax.swing.JPopupMenu( bundle.getString("PlanTopComponent.selection.text") );
        menu.setFont(THEMIS.fontLabelBig);
                
        JMenuItem item = createMenuItem(bundle.getString("PlanTopComponent.select.text"),
                popupBackgroundColor, false);
        // Selecting enables the edit-geometry toggle, writes the location to the shared selection,
        // highlights it and notifies the other views.
        item.addActionListener( new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                btnEditGeometry.setEnabled(true);
                project.getSelectionManager().setSelectedLocation(selid, false, this);
                imagePanel.setSelection(selid);
                ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_SELECTED);
            }
        });
        menu.add(item);
        
        if( ! isLicenseOnlyViewer ) {
            menu.addSeparator();
        
            item = createMenuItem(bundle.getString("PlanTopComponent.edit.text"),
                    popupBackgroundColor, false,
                    new ImageIcon( getClass().getResource("/at/grid/themis/planviewer/media/edit24.gif")) );
            // The location is reloaded by id when the entry is clicked, so the dialog sees the
            // latest stored state rather than the state when the menu was built.
            item.addActionListener( new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    CmsLocation loc = (CmsLocation)project.loadElement(selid, project.getUser());
                    if( loc != null ) {
                        new LocationObservationDialog().editLocation(loc);
                    }
                }
            });
            menu.add(item);
            
            item = createMenuItem(bundle.getString("PlanTopComponent.addObservation.text"), popupBackgroundColor, false,
                    new ImageIcon( getClass().getResource("/at/grid/themis/planviewer/media/add-bw24.gif") ) );
            item.addActionListener( new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // The new observation is bound to the location and given the number the
                    // location reports as next before the dialog opens; the dialog decides whether
                    // it is saved.
                    CmsLocation loc = (CmsLocation)project.loadElement(selid, project.getUser());
                    if( loc != null ) {
                        CmsObservation obs = (CmsObservation)project.createElement("observation");
                        obs.setLocation(loc);
                        obs.setNumber(loc.getNextObservationNumber());
                        new LocationObservationDialog().editObservation(loc,obs);
                    }
                }
            });
            menu.add(item);
            
            if( ! ThemisLicense.isLessThanSpecialApplication(app) ) {
                item = createMenuItem(bundle.getString("PlanTopComponent.copy.text"),
                        popupBackgroundColor, false,
                        new ImageIcon( getClass().getResource("/at/grid/themis/planviewer/media/copy24.gif")) );
                item.addActionListener( new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        if( ThemisLicense.isActionDeniedForViewer(app) )
                            return;
                        // Only the id is stored. The paste entry of the action menu later reloads
                        // the location by this id.
                        project.setCopiedLocationId(selid);
                        THEMIS.dismissNotify(5,THEMIS.notify(1, project.getResourceText("notify.location.copy-on-plan.title"), project.getResourceText("notify.location.copy-on-plan.text")));
                    }
                });
                menu.add(item);
            }
            
            if( ! ThemisLicense.isLessThanSpecialApplication(app) ) {
                item = createMenuItem(bundle.getString("PlanTopComponent.editGeometry.text"),
                        popupBackgroundColor,false,
                        new ImageIcon( getClass().getResource("/at/grid/themis/planviewer/media/editgeometry24.gif")) );
                item.addActionListener( new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        if( ThemisLicense.isActionDeniedForViewer(app) )
                            return;
                        // Arms geometry editing. The location becomes the selection and the
                        // project's edit id, and the edit toggle is set. The next right click then
                        // offers to shift this location, and the next accepted drawing replaces
                        // its position.
                        project.getSelectionManager().setSelectedLocation(selid, false, this);
                        imagePanel.setSelection(selid);
                        project.setEditLocGeometryId(selid);
                        btnEditGeometry.setSelected(true);
                    }
                });
                menu.add(item);
            }
            menu.addSeparator();
            
            if( ! ThemisLicense.isLessThanSpecialApplication(app) ) {
                item = createMenuItem(bundle.getString("PlanTopComponent.setDone.text"),
                        popupBackgroundGreen,true,
                        new ImageIcon( getClass().getResource("/at/grid/themis/planviewer/media/check-mark-12-24.gif")) );
                item.addActionListener( new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        if( ThemisLicense.isActionDeniedForViewer(app) )
                            return;
                        
                        CmsLocation loc = (CmsLocation)project.loadElement(selid, project.getUser());
                        // Every observation of the location is selected and then reviewed as
                        // DONE.
                        project.getSelectionManager().setSelectedObservations(loc.getRelationAttribute("observations").getElementIds(), false, this);                            
                        ThemisActions.reviewObservation(CmsObservation.DONE);
                    }
                });
                menu.add(item);
            }
            
            menu.addSeparator();
            
            if( ! ThemisLicense.isLessThanSpecialApplication(app) ) {
                item = createMenuItem(bundle.getString("PlanTopComponent.resetLabel.text"),
                        popupBackgroundGrey,false );
                item.addActionListener( new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        if( ThemisLicense.isActionDeniedForViewer(app) )
                            return;
                        // Clearing labelposition removes the saved label placement; the reload
                        // redraws the location without it.
                        CmsLocation loc = (CmsLocation)project.loadElement(selid, project.getUser());
                        loc.getAttribute("labelposition").clear();
                        loc.save();
                        loadGeometries();
                    }
                });
                menu.add(item);
            }
            
            if( ! ThemisLicense.isLessThanSpecialApplication(app) ) {
                item = createMenuItem(bundle.getString("PlanTopComponent.delete.text"),
                        popupBackgroundGrey,false,
                        new ImageIcon( getClass().getResource("/at/grid/themis/planviewer/media/remove24.gif") ) );
                item.addActionListener( new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        if( ThemisLicense.isActionDeniedForViewer(app) )
                            return;
                        // After deletion the selection is cleared and announced before the reload,
                        // so the other views stop showing the removed location.
                        ThemisActions.deleteLocation(selid);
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
        menu.show(this,x,y+70);
    }
    
    /**
     * Builds the menu for a right click or a plain accepted drawing from currentGeom. currentGeom
     * is in plan coordinates and is converted back to panel coordinates for the bounds check and
     * for placing the menu at its last vertex. Nothing is shown for licenses below the
     * special-application level or for a geometry outside the image. Which entries appear depends
     * on project state: a pending geometry edit, a pending map reference, or otherwise the normal
     * creation entries.
     */
    private void showActionPopup(  ) {
        if( ThemisLicense.isLessThanSpecialApplication(app) )
            return;
        JPopupMenu menu = new javax.swing.JPopupMenu( bundle.getString("PlanTopComponent.selection.text") );
        // Position in the plan
        SimpleGeometry geom = THEMIS.transformGeometryToPanel(currentGeom, plan, imagePanel);
        at.grid.gui.Point ptImage = geom.getLastPoint();
        // The menu is anchored at the last vertex of the geometry, converted to screen coordinates
        // and moved 30 pixels lower.
        at.grid.gui.Point ptScreen = imagePanel.image2screen(ptImage.getX(),ptImage.getY());
        if( checkLocation(geom) )
            return;
        
        // move location?
        if( btnEditGeometry.isSelected() && project.hasEditLocGeometryId() ) {
            JMenuItem item = createMenuItem(bundle.getString("PlanTopComponent.shiftLocation.text"),
                    popupBackgroundColor,false);
            item.addActionListener( new LocationCreationActionListener( project.getEditLocGeometryId(), currentGeom, plan, false, true, false, false) );
            menu.add(item);

            int x = (int)(ptScreen.getX());
            int y = (int)(ptScreen.getY())+30;
            menu.show(this, x, y);
            
        } else if( project.hasAddMapRefToLocId() ) {
            JMenuItem item = createMenuItem( bundle.getString("PlanTopComponent.addMapRefToLoc.text"),
                    popupBackgroundColor, false);            
            if( project.getAddMapRefToLoc() != null ) {
                // create from template
                item.addActionListener( new PlanActionListenerCreateOnPlan(currentGeom,plan, project.getAddMapRefToLoc()) );
            } else {
                item.addActionListener( new PlanActionListenerSetPlanReference(currentGeom,plan, project.getAddMapRefToLocId()) );
            }
            menu.add(item);

            item = createMenuItem( bundle.getString("PlanTopComponent.cancel"),
                    popupBackgroundColor, false);            
            item.addActionListener( new java.awt.event.ActionListener() {
                public void actionPerformed( java.awt.event.ActionEvent e ) {
                    project.clearAddMapRefToLocId();
                }
            } );

            menu.add(item);

            int x = (int)(ptScreen.getX());
            int y = (int)(ptScreen.getY())+30;
            menu.show(this, x, y);
            
            
        } else {
            JMenuItem item = createMenuItem(bundle.getString("PlanTopComponent.createNewLocation.text"),
                    popupBackgroundColor, false,
                    new ImageIcon( getClass().getResource("/at/grid/themis/planviewer/media/add2_24.gif")));
            // The new-location entry passes -1 where the other entries pass an existing location
            // or template id.
            item.addActionListener( new LocationCreationActionListener( -1, currentGeom, plan, false, false, false, false) );
            menu.add(item);
            
            menu.addSeparator();

            item = createMenuItem(bundle.getString("PlanTopComponent.createFoto.text"),
                    popupBackgroundColor, false,
                    new ImageIcon( getClass().getResource("/at/grid/themis/planviewer/media/action_importPictures24.gif")));
            item.addActionListener( new  PlanActionListenerCreatePhotoDoc(currentGeom, plan) );
            menu.add(item);

            // paste copied location or create from recent templates
            if( project.hasCopiedLocationId() || project.getRecentLocTemplatesList().size() > 0 ) {

                // Paste is offered only for a positive copied id whose location still loads; the
                // entry shows that location's title in quotes.
                if( project.hasCopiedLocationId() && project.getCopiedLocationId() > 0 ) {
                    menu.addSeparator();
                    CmsLocation location = (CmsLocation)project.loadElement(project.getCopiedLocationId(),project.getUser());
                    if( location != null ) {
                        item = createMenuItem(bundle.getString("PlanTopComponent.paste.text") + " \"" + location.getAttributeValue("title") + "\"", popupBackgroundColor, false);
                        item.addActionListener( new LocationCreationActionListener( project.getCopiedLocationId(), currentGeom, plan,true,false,false, false) );
                        menu.add(item);
                    }
                }
                
                if( project.getRecentLocTemplatesList().size() > 0 ) {
                    menu.addSeparator();
                    // Each recent template becomes an entry, with its icon scaled to 24 by 24 when
                    // icons are in use. Templates that load as null or trashed are collected and
                    // removed from the recent list after the loop, so the list is not changed
                    // while it is walked. A template that throws while loading or while its icon
                    // is built is skipped without a message and stays in the list.
                    ArrayList<Long> locTemplates = project.getRecentLocTemplatesList();
                    ArrayList<Long> removeIds = new ArrayList<Long>();
                    for( long metaid : locTemplates ) {
                        try {

                            CmsLocationTemplate template = (CmsLocationTemplate)project.loadElement(metaid,project.getUser());
                            if( template != null && ! template.isTrash() ) {
                                ImageIcon icon = null;
                                if( useIcons ) {
                                    RelationAttribute iconRel = template.getRelationAttribute("icon");
                                    if( iconRel != null ) {
                                        CmsElementSummary iconSum = iconRel.getFirstElement();
                                        if( iconSum != null ) {
                                            CmsIcon iconEle = (CmsIcon)(Object)iconSum.getElement();
                                            UploadAttribute iconAtt = iconEle.getUploadAttribute("file");
                                            if( iconAtt != null ) {
                                                File iconFile = iconAtt.getFirstUploadItemFile();
                                                if( iconFile != null ) {
                                                    BufferedImage img = ImageHelper.loadImage(iconFile);
                                                    if( img != null ) {
                                                        icon = new ImageIcon( Util.resizeImage(img,24, 24, 2) );
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                item = createMenuItem(template.getAttributeValue("title")+"", popupBackgroundColor, false, icon);
                                item.addActionListener( new LocationCreationActionListener(metaid, currentGeom, plan,false,false,false, false) );
                                menu.add(item);
                            } else {
                                removeIds.add(metaid);
                            }
                        } catch(Exception e) {}
                    }
                    for( long removeId : removeIds ) {
                        project.updateRecentLocTemplatesList(removeId, true);
                    }
                }
            
            }
            // Only menu items are counted, not separators. With fewer than two items the menu is
            // shown 60 pixels below the point instead of 30.
            int countitems = menu.getSubElements().length;
            int x = (int)(ptScreen.getX());
            int y = (int)(ptScreen.getY())+(countitems<2?60:30);
            menu.show(this, x, y);
        }
    }
    
    /**
     * Short form that builds an item without an icon.
     */
    private JMenuItem createMenuItem(String text, Color background, boolean bold) {
        return createMenuItem(text, background, bold, null);
    }
    
    /**
     * Items are made opaque so the given background colour is actually painted. Bold items use the
     * bold big label font and the rest the plain one, and the margin adds 3 pixels above and
     * below.
     */
    private JMenuItem createMenuItem(String text, Color background, boolean bold, Icon icon) {
        JMenuItem item = new JMenuItem(text);
        item.setBackground(background);
        item.setIcon(icon);
        item.setOpaque(true);
        item.setMargin(new java.awt.Insets(3, 0, 3, 0));
        if( bold )
            item.setFont(THEMIS.fontLabelBigBold);
        else
            item.setFont(THEMIS.fontLabelBig);
        return item;
    }
    
    /**
     * Steps to the next plan of the building in planIds order and announces the change with this
     * component as source. If the shown plan is missing from the list, indexOf gives -1 and the
     * first plan is loaded. Example: with planIds [7, 9, 12], plan 9 loads 12, and plan 12 does
     * nothing.
     */
    private void showNextPlan() {
        if( plan != null && planIds.size() > 1) {
            int idx = planIds.indexOf(plan.getId());
            if( idx < planIds.size()-1) {
                long newPlanId = planIds.get(idx+1);
                loadPlan(newPlanId,true);
                ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_SELECTED.setId(newPlanId).from(this));
            }
        }
    }
    
    /**
     * Mirror of showNextPlan: with planIds [7, 9, 12], plan 9 loads 7. At index 0, or when the
     * shown plan is not in the list and indexOf gives -1, nothing happens.
     */
    private void showPreviousPlan() {
        if( plan != null && planIds.size() > 1 ) {
            int idx = planIds.indexOf(plan.getId());
            if( idx > 0 ) {
                long newPlanId = planIds.get(idx-1);
                loadPlan(newPlanId,true);
                ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_SELECTED.setId(newPlanId).from(this));
            }
        }
    }    

    /**
     * Loads and displays a plan by id. An id that is not a plan, or a trashed plan, sets the
     * project's current plan id to -1 and returns, leaving the view and the plan field as they
     * were. Without forceLoad, a plan whose file equals the shown plan's file is not reloaded.
     * Otherwise the title, background image, plan geometry, locations, selection state, zoom,
     * transparency and navigation buttons are all refreshed.
     */
    private void loadPlan(long planid, boolean forceLoad) {
        mainPanel.setVisible(true);
        lblCoordinates.setVisible(true);
        lblInfo.setVisible(true);
        String et = project.getDatastorage().getElementtypeById(planid);
        if( ! "plan".equals(et) ) {
            project.setCurrentPlanId( -1 );
            return;
        } else {
            CmsPlan newplan = (CmsPlan)project.loadElement(planid, project.getUser());
            if( newplan.isTrash() ) {
                project.setCurrentPlanId( -1 );
                return;
            }
            if( ! forceLoad && plan != null && plan.getPlanFile() != null && plan.getPlanFile().equals(newplan.getPlanFile()) ) {
                return;
            }
            try {
                // The list of sibling plans is rebuilt only when the new plan is not already in
                // it. Paging within one building therefore keeps the order, while a plan of
                // another building replaces the whole list with that building's plans.
                if( ! planIds.contains(planid) ) {
                    ArrayList<CmsElementSummary> plansForBuilding = project.getPlansForBuilding( newplan.getBuildingId() );
                    planIds.clear();
                    for( CmsElementSummary p : plansForBuilding ) {
                        planIds.add(p.getId());
                    }
                }
                project.setCurrentPlanId(planid);
                plan = newplan;
                String planTitle = plan.getTitle();
                long idBuilding = plan.getBuildingId();
                String buildingTitle = "";
                if( idBuilding > 0 ) {
                    buildingTitle = project.getDatastorage().getElementTitle( idBuilding );
                }
                // Titles longer than 25 characters are shortened. Without a building, the plan
                // title is cut to 25. With one, the plan title keeps 15 characters and the
                // building title gets what is left of 25 after the plan title and 3 characters for
                // the separator. Example: a 30-character plan title and a 24-character building
                // title become 15 and 7 characters, shown as building, " / ", plan.
                if( planTitle.length() > 25 ) {
                    if( idBuilding < 0 ) {
                        planTitle = planTitle.substring(0, 25);
                    } else {
                        planTitle = planTitle.substring(0, Math.min(planTitle.length(), 15));
                        buildingTitle = buildingTitle.substring(0, Math.min(buildingTitle.length(), 25-planTitle.length()-3));
                    }
                }
                if( ! "".equals(buildingTitle) )
                    buildingTitle = buildingTitle + " / ";
                setDisplayName(bundle.getString("PLANVIEWER_TITLE") + " " + buildingTitle + planTitle );
                useIcons = app.getSettings().getLocationAttribute("icon").isUsed();
                
                // A plan file that does not exist at its stored path is looked up by name in the
                // project folder's data directory. If neither path is a file, an error is shown
                // and the background is cleared, but the rest of the plan still loads.
                File imagefile = plan.getPlanFile();
                if( imagefile != null ) {
                    
                    if( ! imagefile.exists() ) {
                        imagefile = new File( new File(project.getProjectFolder(),"data"), imagefile.getName() );
                    }
                    if( ! imagefile.isFile() ) {
                        app.getDialog().showErrorDialog( MessageFormat.format( bundle.getString("WARNING_PLANFILE_MISSING"), imagefile.getName() ) );
                        imagePanel.clearBackgroundImage();
                    } else {
                        try {
                            imagePanel.setBackgroundImage(imagefile);
                            // The plan's geometry is handed to the panel when it has one and
                            // cleared otherwise, so no geometry from the previous plan is kept.
                            if( plan.hasGeometry() ) {
                                imagePanel.setGeometry( plan.getGeometry() );
                            } else {
                                imagePanel.setGeometry(null);
                            }
                        } catch(Exception e) {
                            app.getDialog().showErrorDialog(MessageFormat.format(bundle.getString("WARNING_CANNOT_LOAD_PLAN_X"),imagefile.getName(), e.getMessage() ));
                            e.printStackTrace();
                        } catch(OutOfMemoryError err) {
                            app.getDialog().showErrorDialog("error.notEnoughRam");                        
                        }
                    }
                } else {
                    imagePanel.removeBackgroundImage();
                }
                // The redraw and selection sync run only after plan has been replaced, since both
                // read the plan field.
                updateFilteredLocations();
                updateSelectionByObservation();
                imagePanel.reset();
                imagePanel.setBackgroundTransparency(transparency);
                imagePanel.repaint();
                requestActive();
                enableBtnsPlanViewTopComponent();
                
                // The navigation buttons follow the plan's index: with planIds [7, 9, 12], plan 7
                // disables previous and plan 12 disables next.
                if( plan != null && planIds != null ) {
                    int idx = planIds.indexOf(plan.getId());
                    btnPreviousPlan.setEnabled(idx>0);
                    btnNextPlan.setEnabled(idx<planIds.size()-1);
                } else {
                    btnPreviousPlan.setEnabled(false);
                    btnNextPlan.setEnabled(false);
                }
            } catch( Exception e ) {
                Dialogs.getInstance().showErrorDialog(bundle.getString("WARNING_CANNOT_LOAD_PLAN"), e);
            }
        }
    }    
    
    /**
     * Clears images and geometries, forgets the plan and hides the coordinate and info labels. The
     * title change is queued, so it runs after anything the caller sets during the same event.
     */
    private void reset() {
        imagePanel.clearBackgroundImage();
        imagePanel.clearForegroundImages();
        imagePanel.removeGeometries();
        plan = null;
        lblCoordinates.setVisible(false);
        lblInfo.setVisible(false);
        SwingUtilities.invokeLater( new Runnable() {
           public void run() {
               setDisplayName(bundle.getString("CTL_PlanAction"));
           }
        });
    }
    
    /**
     * Rereads whether icons are used. The normal, selected and inactive point icons are set only
     * when their files exist, so the current ones stay otherwise. Then it redraws.
     */
    private void updateIcons() {
        useIcons = app.getSettings().getLocationAttribute("icon").isUsed();
        if( app.getIconPoint().exists() )
            imagePanel.setIconPosition(app.getIconPoint());
        if( app.getIconPointSel().exists() )
            imagePanel.setIconPositionSel(app.getIconPointSel());
        if( app.getIconPointInactive().exists() )
            imagePanel.setIconPositionInactive(app.getIconPointInactive());
        loadGeometries();
    }
    
    private void updateFilteredLocations() {
        updateFilteredLocations(-1);
    }

    /**
     * Nothing is drawn while no plan is loaded; otherwise all geometries of the plan are reloaded.
     */
    private void updateFilteredLocations( long locationid ) {
        if( plan == null )
            return;
        loadGeometries();
    }
    
    /**
     * Geometry editing is possible only with exactly one selected location. With zero or several,
     * the toggle is disabled and unselected; with one, it keeps its current state.
     */
    private void updateSelectionByLocation(boolean updateSelection) {
        int numLoc = project.getSelectionManager().getSelectedLocationIds().size();
        btnEditGeometry.setEnabled( numLoc == 1 );
        btnEditGeometry.setSelected(numLoc==1 && btnEditGeometry.isSelected());
        imagePanel.setSelection(project.getSelectionManager().getSelectedLocationIds());
        if( updateSelection ) {
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_SELECTED);
        }
    }
    
    /**
     * Counts only those selected locations that belong to this plan. Example: selected locations
     * [3, 8] and plan locations [8, 11] leave [8], so editing is enabled. Without any selected
     * observation the toggle is disabled whatever the location selection, while the panel
     * highlight always follows the full location selection.
     */
    private void updateSelectionByObservation() {
        if( plan == null )
            return;
        if( project.getSelectionManager().hasSelectedObservationIds() ) {
            List<Long> locationIds = plan.getRelationAttribute("locations").getElementIds();
            ArrayList<Long> selLocs = new ArrayList<Long>();
            selLocs.addAll(project.getSelectionManager().getSelectedLocationIds());
            selLocs.retainAll(locationIds);
            if( ! selLocs.isEmpty() ) {
                btnEditGeometry.setEnabled( selLocs.size() == 1 );
                btnEditGeometry.setSelected(selLocs.size()==1 && btnEditGeometry.isSelected());
            } else {
                btnEditGeometry.setEnabled(false);
                btnEditGeometry.setSelected(false);
            }
        } else {
            btnEditGeometry.setEnabled(false);
            btnEditGeometry.setSelected(false);
        }
        imagePanel.setSelection(project.getSelectionManager().getSelectedLocationIds());
    }    

    /**
     * Every redraw goes through PlanCreator1 with a scale of 1.0, the filtered id list and the
     * current calibration-point visibility.
     */
    private void loadGeometries() {
        PlanCreator1.loadGeometries( app, imagePanel, plan, project, 1.0F, filteredlocationids, showCalibPoints, null );
    }
 
    /**
     * Starts drawing of the given panel type; the point, line and polygon buttons pass 2, 3 and 4.
     * Drawing is allowed when geometry editing is armed, or when a project is open and no drawing
     * is in progress. Otherwise every draw toggle is cleared, undoing the selection the click just
     * gave it. While drawing, only the matching line or polygon button stays enabled, accept and
     * cancel appear, and the edit toggle stays enabled only if it is selected.
     */
    private void actionStartDrawing(final int imagePanelDrawType) {
        if( ThemisLicense.isLessThanSpecialApplication(app) )
            return;
        if( btnEditGeometry.isSelected() || (project.isOpen() && ! imagePanel.isDrawing() ) ) {
        
            btnDrawPoint.setSelected(imagePanelDrawType == 2);
            btnDrawLine.setEnabled(imagePanelDrawType == 3);
            btnDrawPolygon.setEnabled(imagePanelDrawType == 4);
            
            btnAccept.setVisible(true);
            btnCancel.setVisible(true);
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
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        // Builds the layout. The zoom column sits at the left of the second row, the top bar fills
        // the first row to the right of it, and mainPanel, which later receives the image panel,
        // fills the remaining cell with full weight.
        panelZoomButtons = new JPanel();
        btnFullExt = new JButton();
        btnZoomOut = new JButton();
        btnZoomIn = new JButton();
        jLabel2 = new JLabel();
        panelTopButtons = new JPanel();
        btnDrawPoint = new JToggleButton();
        btnDrawLine = new JToggleButton();
        btnDrawPolygon = new JToggleButton();
        btnEditGeometry = new JToggleButton();
        lblEmpty1 = new JLabel();
        btnAccept = new JButton();
        btnCancel = new JButton();
        lblEmpty2 = new JLabel();
        jLabel1 = new JLabel();
        sliderPlanTransparency = new JSlider();
        lblEmpty3 = new JLabel();
        lblInfo = new JLabel();
        lblCoordinates = new JLabel();
        btnPreviousPlan = new JButton();
        btnNextPlan = new JButton();
        mainPanel = new JPanel();

        setMinimumSize(new Dimension(300, 100));
        setPreferredSize(new Dimension(300, 100));
        setLayout(new GridBagLayout());

        panelZoomButtons.setPreferredSize(new Dimension(56, 502));
        panelZoomButtons.setLayout(new GridBagLayout());

        btnFullExt.setFont(THEMIS.fontButton);
        btnFullExt.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/fullscreen-10-32.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnFullExt, NbBundle.getMessage(PlanTopComponent.class, "PlanTopComponent.btnFullExt.text")); // NOI18N
        btnFullExt.setToolTipText(NbBundle.getMessage(PlanTopComponent.class, "PlanTopComponent.btnFullExt.toolTipText")); // NOI18N
        btnFullExt.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnFullExt.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        // Zoom and drawing buttons start disabled; enableBtnsPlanViewTopComponent turns them on
        // once a plan has loaded.
        btnFullExt.setEnabled(false);
        btnFullExt.setMaximumSize(new java.awt.Dimension(45, 45));
        btnFullExt.setMinimumSize(new java.awt.Dimension(45, 45));
        btnFullExt.setPreferredSize(new java.awt.Dimension(45, 45));
        btnFullExt.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnFullExtActionPerformed(evt);
            }
        });
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelZoomButtons.add(btnFullExt, gridBagConstraints);

        btnZoomOut.setFont(THEMIS.fontButton);
        btnZoomOut.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/zoomOut32.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnZoomOut, NbBundle.getMessage(PlanTopComponent.class, "PlanTopComponent.btnZoomOut.text")); // NOI18N
        btnZoomOut.setToolTipText(NbBundle.getMessage(PlanTopComponent.class, "PlanTopComponent.btnZoomOut.toolTipText")); // NOI18N
        btnZoomOut.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnZoomOut.setEnabled(false);
        btnZoomOut.setPreferredSize(new Dimension(45, 45));
        btnZoomOut.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnZoomOutActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelZoomButtons.add(btnZoomOut, gridBagConstraints);

        btnZoomIn.setFont(THEMIS.fontButton);
        btnZoomIn.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/zoomIn32.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnZoomIn, NbBundle.getMessage(PlanTopComponent.class, "PlanTopComponent.btnZoomIn.text")); // NOI18N
        btnZoomIn.setToolTipText(NbBundle.getMessage(PlanTopComponent.class, "PlanTopComponent.btnZoomIn.toolTipText")); // NOI18N
        btnZoomIn.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnZoomIn.setEnabled(false);
        btnZoomIn.setPreferredSize(new Dimension(45, 45));
        btnZoomIn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnZoomInActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelZoomButtons.add(btnZoomIn, gridBagConstraints);

        Mnemonics.setLocalizedText(jLabel2, NbBundle.getMessage(PlanTopComponent.class, "PlanTopComponent.jLabel2.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        // This empty label takes all spare vertical space, so the zoom buttons stay at the top of
        // their column.
        gridBagConstraints.weighty = 1.0;
        panelZoomButtons.add(jLabel2, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(panelZoomButtons, gridBagConstraints);

        panelTopButtons.setPreferredSize(new Dimension(820, 60));
        panelTopButtons.setLayout(new GridBagLayout());

        btnDrawPoint.setFont(THEMIS.fontButton);
        btnDrawPoint.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/createPoint32.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnDrawPoint, NbBundle.getMessage(PlanTopComponent.class, "PlanTopComponent.btnDrawPoint.text")); // NOI18N
        btnDrawPoint.setToolTipText(NbBundle.getMessage(PlanTopComponent.class, "PlanTopComponent.btnDrawPoint.toolTipText")); // NOI18N
        btnDrawPoint.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnDrawPoint.setEnabled(false);
        btnDrawPoint.setPreferredSize(new Dimension(45, 45));
        btnDrawPoint.addActionListener(new java.awt.event.ActionListener() {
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
        btnDrawLine.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/createLine32.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnDrawLine, NbBundle.getMessage(PlanTopComponent.class, "PlanTopComponent.btnDrawLine.text")); // NOI18N
        btnDrawLine.setToolTipText(NbBundle.getMessage(PlanTopComponent.class, "PlanTopComponent.btnDrawLine.toolTipText")); // NOI18N
        btnDrawLine.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnDrawLine.setEnabled(false);
        btnDrawLine.setPreferredSize(new Dimension(45, 45));
        btnDrawLine.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnDrawLineActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelTopButtons.add(btnDrawLine, gridBagConstraints);

        btnDrawPolygon.setFont(THEMIS.fontButton);
        btnDrawPolygon.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/createArea32.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnDrawPolygon, NbBundle.getMessage(PlanTopComponent.class, "PlanTopComponent.btnDrawPolygon.text")); // NOI18N
        btnDrawPolygon.setToolTipText(NbBundle.getMessage(PlanTopComponent.class, "PlanTopComponent.btnDrawPolygon.toolTipText")); // NOI18N
        btnDrawPolygon.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnDrawPolygon.setEnabled(false);
        btnDrawPolygon.setPreferredSize(new Dimension(45, 45));
        btnDrawPolygon.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnDrawPolygonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelTopButtons.add(btnDrawPolygon, gridBagConstraints);

        btnEditGeometry.setFont(THEMIS.fontButton);
        btnEditGeometry.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/editgeometry32.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnEditGeometry, NbBundle.getMessage(PlanTopComponent.class, "PlanTopComponent.btnEditGeometry.text")); // NOI18N
        btnEditGeometry.setToolTipText(NbBundle.getMessage(PlanTopComponent.class, "PlanTopComponent.btnEditGeometry.toolTipText")); // NOI18N
        btnEditGeometry.setAlignmentY(0.0F);
        btnEditGeometry.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnEditGeometry.setEnabled(false);
        btnEditGeometry.setPreferredSize(new Dimension(45, 45));
        btnEditGeometry.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnEditGeometryActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelTopButtons.add(btnEditGeometry, gridBagConstraints);

        Mnemonics.setLocalizedText(lblEmpty1, NbBundle.getMessage(PlanTopComponent.class, "PlanTopComponent.lblEmpty1.text")); // NOI18N
        lblEmpty1.setPreferredSize(new Dimension(30, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelTopButtons.add(lblEmpty1, gridBagConstraints);

        btnAccept.setFont(THEMIS.fontButton);
        btnAccept.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/confirm32.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnAccept, NbBundle.getMessage(PlanTopComponent.class, "PlanTopComponent.btnAccept.text")); // NOI18N
        btnAccept.setToolTipText(NbBundle.getMessage(PlanTopComponent.class, "PlanTopComponent.btnAccept.toolTipText")); // NOI18N
        btnAccept.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnAccept.setPreferredSize(new Dimension(45, 45));
        btnAccept.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnAcceptActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelTopButtons.add(btnAccept, gridBagConstraints);

        btnCancel.setFont(THEMIS.fontButton);
        btnCancel.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/cancel32.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnCancel, NbBundle.getMessage(PlanTopComponent.class, "PlanTopComponent.btnCancel.text")); // NOI18N
        btnCancel.setToolTipText(NbBundle.getMessage(PlanTopComponent.class, "PlanTopComponent.btnCancel.toolTipText")); // NOI18N
        btnCancel.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnCancel.setPreferredSize(new Dimension(45, 45));
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 6;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelTopButtons.add(btnCancel, gridBagConstraints);

        Mnemonics.setLocalizedText(lblEmpty2, NbBundle.getMessage(PlanTopComponent.class, "PlanTopComponent.lblEmpty2.text")); // NOI18N
        lblEmpty2.setPreferredSize(new Dimension(30, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 8;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        // This spacer takes the spare horizontal width, pushing the transparency slider, the plan
        // navigation and the info labels to the right.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelTopButtons.add(lblEmpty2, gridBagConstraints);

        jLabel1.setFont(THEMIS.fontLabelBold);
        jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        Mnemonics.setLocalizedText(jLabel1, NbBundle.getMessage(PlanTopComponent.class, "PlanTopComponent.jLabel1.text")); // NOI18N
        jLabel1.setHorizontalTextPosition(SwingConstants.LEADING);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 9;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 5, 0, 5);
        panelTopButtons.add(jLabel1, gridBagConstraints);

        // The slider runs from -100 to 0, and the constructor overrides the initial value from
        // configuration. Its listener reacts on mouse release, not on every value change.
        sliderPlanTransparency.setMajorTickSpacing(35);
        sliderPlanTransparency.setMaximum(0);
        sliderPlanTransparency.setMinimum(-100);
        sliderPlanTransparency.setPaintTicks(true);
        sliderPlanTransparency.setSnapToTicks(true);
        sliderPlanTransparency.setToolTipText(NbBundle.getMessage(PlanTopComponent.class, "PlanTopComponent.sliderPlanTransparency.toolTipText")); // NOI18N
        sliderPlanTransparency.setValue(-100);
        sliderPlanTransparency.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent evt) {
                sliderPlanTransparencyMouseReleased(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 9;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 5, 0, 5);
        panelTopButtons.add(sliderPlanTransparency, gridBagConstraints);

        Mnemonics.setLocalizedText(lblEmpty3, NbBundle.getMessage(PlanTopComponent.class, "PlanTopComponent.lblEmpty3.text")); // NOI18N
        lblEmpty3.setPreferredSize(new Dimension(30, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 10;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelTopButtons.add(lblEmpty3, gridBagConstraints);

        lblInfo.setFont(THEMIS.fontLabel);
        lblInfo.setHorizontalAlignment(SwingConstants.RIGHT);
        Mnemonics.setLocalizedText(lblInfo, NbBundle.getMessage(PlanTopComponent.class, "PlanTopComponent.lblInfo.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 13;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 5, 0, 5);
        panelTopButtons.add(lblInfo, gridBagConstraints);

        lblCoordinates.setFont(THEMIS.fontLabel);
        lblCoordinates.setHorizontalAlignment(SwingConstants.RIGHT);
        Mnemonics.setLocalizedText(lblCoordinates, NbBundle.getMessage(PlanTopComponent.class, "PlanTopComponent.lblCoordinates.text")); // NOI18N
        lblCoordinates.setMaximumSize(new java.awt.Dimension(120, 14));
        lblCoordinates.setMinimumSize(new java.awt.Dimension(120, 14));
        lblCoordinates.setPreferredSize(new java.awt.Dimension(120, 14));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 13;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 5, 0, 5);
        panelTopButtons.add(lblCoordinates, gridBagConstraints);

        btnPreviousPlan.setFont(THEMIS.fontButton);
        btnPreviousPlan.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/nextLeft24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnPreviousPlan, NbBundle.getMessage(PlanTopComponent.class, "PlanTopComponent.btnPreviousPlan.text")); // NOI18N
        btnPreviousPlan.setToolTipText(NbBundle.getMessage(PlanTopComponent.class, "PlanTopComponent.btnPreviousPlan.toolTipText")); // NOI18N
        btnPreviousPlan.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnPreviousPlan.setPreferredSize(new Dimension(45, 45));
        btnPreviousPlan.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnPreviousPlanActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 11;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelTopButtons.add(btnPreviousPlan, gridBagConstraints);

        btnNextPlan.setFont(THEMIS.fontButton);
        btnNextPlan.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/planviewer/media/nextRight24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnNextPlan, NbBundle.getMessage(PlanTopComponent.class, "PlanTopComponent.btnNextPlan.text")); // NOI18N
        btnNextPlan.setToolTipText(NbBundle.getMessage(PlanTopComponent.class, "PlanTopComponent.btnNextPlan.toolTipText")); // NOI18N
        btnNextPlan.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnNextPlan.setPreferredSize(new Dimension(45, 45));
        btnNextPlan.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnNextPlanActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 12;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelTopButtons.add(btnNextPlan, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(panelTopButtons, gridBagConstraints);

        mainPanel.setLayout(new GridBagLayout());

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(mainPanel, gridBagConstraints);
    }// </editor-fold>                        

    /**
     * Each drawing button first checks whether viewer actions are denied, then hands over to
     * actionStartDrawing.
     */
    private void btnDrawPointActionPerformed(ActionEvent evt) {                                             
        if( ThemisLicense.isActionDeniedForViewer(app) )
            return;
        actionStartDrawing(2);
    }                                            

    private void btnDrawLineActionPerformed(ActionEvent evt) {                                            
        if( ThemisLicense.isActionDeniedForViewer(app) )
            return;
        actionStartDrawing(3);
    }                                           

    private void btnDrawPolygonActionPerformed(ActionEvent evt) {                                               
        if( ThemisLicense.isActionDeniedForViewer(app) )
            return;
        actionStartDrawing(4);
    }                                              

    /**
     * Finishes a drawing. A geometry that fails checkLocation, or an edit without exactly one
     * selected location, returns early and leaves drawing mode on so the user can go on. Every
     * other path ends by leaving drawing mode and clearing the immediate-placement flag. With no
     * open project or no plan nothing is saved, but drawing mode still ends.
     */
    private void btnAcceptActionPerformed(ActionEvent evt) {                                          
        if( ThemisLicense.isActionDeniedForViewer(app) )
            return;
        if( ! project.isOpen() || plan == null ) {

        } else {
            currentGeom = imagePanel.getCurrentGeometryObject();
            if( checkLocation(currentGeom) ) {
                return;
            } else {
                if( ! externalCall ) {
                    // External requests receive the geometry untransformed; every other path
                    // stores or offers it in plan coordinates.
                    currentGeom = transformIfNecessary(currentGeom);                    
                }
                ThemisActionProvider.getInstance().invokeAction(ThemisAction.ACTION_GEOMETRY_EDIT_DONE,true);
                if( externalCall ) {
                    // The requester gets a copy of the geometry and the plan id. externalCall is
                    // cleared so the next drawing is handled normally.
                    ThemisActionProvider.getInstance().invokeAction( ThemisAction.CREATE_POINT_IN_PLAN_DONE.setReference(new SimpleGeometry(currentGeom,true)).setId(plan.getId()), true );
                    externalCall = false;

                } else if( btnEditGeometry.isSelected() ) {
                    // Replaces the position of the single selected location and binds it to this
                    // plan. Then the filter's search result is reset and the save is announced.
                    if( project.getSelectionManager().getSelectedLocationIds().size() != 1 ) {
                        Dialogs.getInstance().showWarningDialog(bundle.getString("WARNING_NO_LOCATION_SELECTED"));
                        return;
                    }
                    CmsLocation location = (CmsLocation)project.loadElement(project.getSelectionManager().getSelectedLocationIds().get(0), project.getUser());
                    location.setAttributeValue( "position", currentGeom.toWKT() );
                    if( plan != null )
                        location.getRelationAttribute("plan").set(plan);
                    location.save();
                    app.getFilter().resetSearchResult();
                    ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_SAVED.setId(location.getId()), true );
                
                } else if( project.hasAddMapRefToLocId() ) {
                    // Same save, but for the location waiting for a map reference; the pending id
                    // is cleared afterwards.
                    CmsLocation location = (CmsLocation)project.loadElement(project.getAddMapRefToLocId(), project.getUser());
                    location.setAttributeValue( "position", currentGeom.toWKT() );
                    if( plan != null )
                        location.getRelationAttribute("plan").set(plan);
                    location.save();
                    app.getFilter().resetSearchResult();
                    ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_SAVED.setId(project.getAddMapRefToLocId()), true );
                    project.clearAddMapRefToLocId();
                    
                } else {
                    // Plain drawings open the action menu for the new geometry.
                    showActionPopup();
                }
            }
        }
        btnEditGeometry.setSelected(false);
        btnDrawLine.setEnabled(true);
        btnDrawPolygon.setEnabled(true);
        btnDrawPoint.setEnabled(true);
        btnAccept.setVisible(false);
        btnCancel.setVisible(false);
        btnDrawLine.setSelected(false);
        btnDrawPolygon.setSelected(false);
        btnDrawPoint.setSelected(false);
        // Removing the geometry action also ends immediate placement, since PLACE_POINT_ACTION was
        // set there.
        imagePanel.cancelDrawing();
        imagePanel.setGeometryAction(null);
        placeImmediately=false;
    }                                         

    /**
     * Leaves drawing mode without saving and clears both request flags. It sends the point-done
     * action without a geometry, unlike the accept path, so an external request ends as well.
     */
    private void btnCancelActionPerformed(ActionEvent evt) {                                          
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
        ThemisActionProvider.getInstance().invokeAction( ThemisAction.CREATE_POINT_IN_PLAN_DONE );
    }                                         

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
     * Enabling leaves the edit-geometry toggle and the accept and cancel buttons alone; those
     * follow the selection and drawing state.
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
    
    /**
     * Other methods read the toggle's selected state; this handler only returns early when viewer
     * actions are denied.
     */
    private void btnEditGeometryActionPerformed(ActionEvent evt) {                                                
        if( ThemisLicense.isActionDeniedForViewer(app) )
            return;
    }                                               

    /**
     * Maps the slider back to a transparency: -65 gives 0.65 and -100 gives 1.0. A value of 0
     * becomes 0.1, so the stored transparency never reaches zero. Only a changed value is written
     * to configuration and applied to the panel.
     */
    private void sliderPlanTransparencyMouseReleased(MouseEvent evt) {                                                     
        float trans = transparency;
        float sliderValue = sliderPlanTransparency.getValue();
        sliderValue = Math.abs(sliderValue)/100;
        if( sliderValue == 0 )
            sliderValue = (float)0.1;
        if( sliderValue != trans ) {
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

    private void btnFullExtActionPerformed(ActionEvent evt) {                                           
        imagePanel.reset();
    }                                          

    private void btnPreviousPlanActionPerformed(ActionEvent evt) {                                                
       showPreviousPlan();
    }                                               

    private void btnNextPlanActionPerformed(ActionEvent evt) {                                            
        showNextPlan();
    }                                           
   
    // Variables declaration                     
    private JButton btnAccept;
    private JButton btnCancel;
    private JToggleButton btnDrawLine;
    private JToggleButton btnDrawPoint;
    private JToggleButton btnDrawPolygon;
    private JToggleButton btnEditGeometry;
    private JButton btnFullExt;
    private JButton btnNextPlan;
    private JButton btnPreviousPlan;
    private JButton btnZoomIn;
    private JButton btnZoomOut;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel lblCoordinates;
    private JLabel lblEmpty1;
    private JLabel lblEmpty2;
    private JLabel lblEmpty3;
    private JLabel lblInfo;
    private JPanel mainPanel;
    private JPanel panelTopButtons;
    private JPanel panelZoomButtons;
    private JSlider sliderPlanTransparency;
    // End of variables declaration                   

    @Override
    public void componentOpened() {
        // Opening and showing both refresh the tutorial step for this view, and hiding hides it.
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.ASSISTANT_REFRESH_STEP.setReference(ViewHelper.TC.PLAN));
    }

    @Override
    public void componentClosed() {
    }

    @Override
    public void componentHidden() {
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.ASSISTANT_HIDE_STEP);
    }
    
    @Override
    public void componentShowing() {
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.ASSISTANT_REFRESH_STEP.setReference(ViewHelper.TC.PLAN));
    }
    
    /**
     * Only a version marker is written, and readProperties reads it without using it, so no view
     * state comes back from persistence.
     */
    void writeProperties(java.util.Properties p) {
        p.setProperty("version", "1.0");
    }
    
    void readProperties(java.util.Properties p) {
        p.getProperty("version");
    }
    
    /**
     * Converts image coordinates into plan coordinates using the image height. For a calibrated
     * plan it uses the plan's own geometry when the current plan file is calibrated, and otherwise
     * the calibration geometry of the calibrated plan file element. An uncalibrated plan gets the
     * geometry back unchanged. plan must not be null here.
     */
    private SimpleGeometry transformIfNecessary( SimpleGeometry geom ) {
        if( plan.isCalibrated() ) {
            if( plan.isCurrentPlanfileCalibrated() ) {
                return geom.transform(imagePanel.getImageHeight(), plan.getGeometry() );
            } else {
                return geom.transform(imagePanel.getImageHeight(), plan.getCalibPlanfileElement().getCalibration().toGeometry() );
            }
        } else {
            return geom;
        }
        
    }
    

}
