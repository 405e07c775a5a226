/*
 * Shows the open project's plans in a tree grouped under buildings, lets the user add, edit,
 * delete, reorder and rotate plans, and edits the calibration of the selected plan version in a
 * second accordion bar. Tree selection drives everything: applyTreeSelection fills
 * currentBuilding, currentPlan and currentPlanSelection, updatePlan loads the matching CmsPlan
 * into plan, and updateActions and updateCalibrationPanel derive button and panel states from
 * those fields. Other views reach this one through ThemisActionProvider broadcasts handled in
 * onAction, and it broadcasts its own changes the same way. Calibration points are picked
 * elsewhere: a button sets calibPoint, and the picked point comes back through onAction.
 */
package at.grid.themis.application.planviewer.planlist;

import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;
import at.grid.gui.Point;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.application.LocationObservationDialog;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.action.ThemisActions;
import at.grid.themis.application.api.Accordion;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.DragScrollHandler;
import at.grid.themis.application.ui.ThemisDropTargetListener;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.element.CmsPlanCalibration;
import at.grid.themis.ontology.element.CmsPlanfile;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.openide.awt.Mnemonics;
import org.openide.awt.Notification;
import org.openide.util.Exceptions;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

/**
 * Registered with the platform window system under this id; PERSISTENCE_ALWAYS asks the window
 * system to keep this component across sessions.
 */
@TopComponent.Description(
        preferredID = "ManagerTopComponent",
        persistenceType = TopComponent.PERSISTENCE_ALWAYS
)

public final class ManagerTopComponent extends TopComponent implements ThemisActionListener {

    /**
     * Read once when the component is built. The project field is never reassigned in this class,
     * so every method except componentOpened, which asks app again, works on this same object,
     * including the PROJECT_OPENED and PROJECT_CLOSED handlers.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    /**
     * Loaded with the default locale; it supplies the window name, tooltip, accordion titles,
     * dialog texts and tree tooltips, while the generated layout reads keys from the same package
     * bundle through NbBundle.
     */
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/planviewer/planlist/Bundle");

// Variables
    ArrayList<CmsElementSummary> plans = new ArrayList<CmsElementSummary>();
    /**
     * Replaced by initialiseAccordion on each call, so the calibration bar is present only if the
     * license level was exactly FULL at the last call.
     */
    Accordion accordion;
    /**
     * Hidden root of the tree model. Its user object becomes the project title or folder name, or
     * a no-project text, and its children are the buildings plus the no-building group.
     */
    DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    /**
     * Parent for plans that have no building. loadPlans points it at a fresh group node when
     * buildings are allowed, or at root itself when they are not, and addPlan selects it after
     * creating a plan outside a building.
     */
    DefaultMutableTreeNode noBuildingRoot = new DefaultMutableTreeNode();
    /**
     * Shared with the tree through setModel in initComponents; loadPlans and addPlan change nodes
     * and then call reload so the JTree picks up the new structure.
     */
    DefaultTreeModel treemodel = new DefaultTreeModel(root);

    /**
     * Row icons chosen by PlanTreeRenderer from the element code of each node.
     */
    ImageIcon iconPlan = new ImageIcon(ManagerTopComponent.class.getResource("/at/grid/themis/application/media/plan.gif"));
    ImageIcon iconBuilding = new ImageIcon(ManagerTopComponent.class.getResource("/at/grid/themis/application/media/building.gif"));

    /**
     * Which calibration point is being picked: 0 for none, 1 or 2 after the matching button.
     * onAction accepts a CREATE_POINT_IN_PLAN_DONE result only while this is above 0 and sets it
     * back to 0 afterwards.
     */
    int calibPoint = 0;
    /**
     * Plan-image coordinates of the two calibration points, filled either from a picked point or
     * from the stored calibration, and handed to updateCalibration by savePlanCalibration.
     */
    double calibPlanX1, calibPlanY1, calibPlanX2, calibPlanY2;
    /**
     * Selection state set by applyTreeSelection. currentBuilding is the selected building or the
     * building holding the selected plan. currentPlan keeps the last selected plan even after a
     * building, root or the group is selected. currentPlanSelection is the plan only while a plan
     * node itself is selected.
     */
    CmsElementSummary currentBuilding = null;
    CmsElementSummary currentPlan = null;
    CmsElementSummary currentPlanSelection = null;
    /**
     * Loaded CmsPlan for currentPlan. updatePlan loads it again only when the id changes, so
     * callers that need fresh stored data call plan.reload() themselves.
     */
    CmsPlan plan;

    /**
     * Set to false while updateCalibrationPanel changes the method combo box itself, so
     * fldCalibMethodItemStateChanged does not call back into the panel rebuild from inside that
     * change.
     */
    private boolean fldCalibMethodTrigger = true;

    /**
     * Kept as a field so that updateCalibrationPanel can detach and reattach this same instance
     * around refilling the version combo box.
     */
    private ItemListener planVersionChanged;

    private JButton btnAddBuilding;
    private JButton btnAddPlan;
    private JButton btnCalibPlan1;
    private JButton btnCalibPlan2;
    private JButton btnCalibRemove;
    private JButton btnCalibSave;
    private JButton btnCreateNewVersion;
    private JButton btnDeleteVersion;
    private JButton btnEdit;
    private JButton btnMoveDown;
    private JButton btnMoveUp;
    private JButton btnRemove;
    private JButton btnUserAction;
    private JPanel calibPanel;
    private JComboBox<String> fldCalibMethod;
    private JTextField fldCalibPlan1;
    private JTextField fldCalibPlan2;
    private JTextField fldCalibPlanTitle;
    private JTextField fldCalibX1;
    private JTextField fldCalibX2;
    private JTextField fldCalibY1;
    private JTextField fldCalibY2;
    private JComboBox<CmsElementSummary> fldPlanVersions;
    private JButton jButton1;
    private JLabel jLabel1;
    private JLabel jLabel13;
    private JLabel jLabel14;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel7;
    private JLabel lblCalibCoord1;
    private JLabel lblCalibCoord2;
    private JLabel lblEmpty;
    private JLabel lblNoDelete;
    private JLabel lblPlanversionCalibInfo;
    private JLabel lblPlanversionCalibInfo1;
    private JPanel mainPanel;
    private JPanel panelCalibCoord1;
    private JPanel panelCalibCoord2;
    private JPanel panelCalibMain;
    private JPanel panelCalibPoints;
    private JPanel panelTree;
    private JScrollPane planScrollPanel1;
    private JTree tree;

    /**
     * Builds the layout, then configures the tree (renderer, single selection, row height, drag
     * scrolling, file drops) and registers for broadcast actions as the last step, so actions sent
     * during construction do not reach this object. The tree stays without plans until loadPlans
     * runs from componentOpened or from an action.
     */
    public ManagerTopComponent() {
        ThemisApplication.getInstance().getProject().getLogger().info("initialising " + getClass().getName() + " ...");
        initComponents();
        setName(bundle.getString("CTL_ManagerTopComponent"));
        setToolTipText(bundle.getString("HINT_ManagerTopComponent"));
        // The client property disables closing, so this window can't be closed by the user.
        putClientProperty(TopComponent.PROP_CLOSING_DISABLED, Boolean.TRUE);


        // Must exist before updateActions runs below, because updateCalibrationPanel detaches and
        // reattaches this listener on the version combo box.
        planVersionChanged = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                changePlanVersion();
            }
        };

        // Puts the tree bar, and with an exact FULL license the calibration bar, into mainPanel;
        // componentOpened repeats this so the bars follow later license changes.
        initialiseAccordion();
        updateActions();
        tree.setCellRenderer(new PlanTreeRenderer());
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // Row height is 1.8 times the font size, cut to an int: a 12-point font gives (int) 21.6 =
        // 21 pixels.
        tree.setRowHeight((int) (tree.getFont().getSize() * 1.8));
        // The root is hidden while root handles stay on, so buildings and the no-building group
        // appear as top-level rows that can be expanded.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        new DragScrollHandler(tree, true, true);
        // Called a second time once the tree is set up; with no open project both calls only
        // disable the two add buttons and return.
        updateActions();

// add drop keys to drop listener
        ThemisDropTargetListener dndListener = new ThemisDropTargetListener(true, false,
                "jpg", "pdf", "jpeg", "png") {
            @Override
            public void dropFileAction(File f, DropTargetDropEvent event) {
            }

            // Dropped files reach addPlan as one list, and addPlan then picks the single-file or
            // many-file editor call by the list's size. The single-file callback above is left
            // empty, and this one reports every drop as handled.
            @Override
            public boolean dropFileAction(List<File> files, DropTargetDropEvent event) {
                addPlan(files);
                return true;
            }
        };
        // The DropTarget constructor attaches itself to the tree, so no reference to it has to be
        // kept here.
        new DropTarget(tree, dndListener);


// Register action listener
        ThemisActionProvider.getInstance().register(this);
        ThemisApplication.getInstance().getProject().getLogger().info("... done initialising " + getClass().getName() + " - Version " + ThemisProject.VERSION);
    }

    /**
     * Clears mainPanel and builds a new accordion on each call. The calibration bar is added only
     * when the license level matches FULL exactly, not when it is merely at least FULL.
     */
    public void initialiseAccordion() {
        mainPanel.removeAll();
        accordion = new Accordion();
        accordion.addBar(bundle.getString("ManagerTopComponent.accMapView.text"), panelTree);
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.FULL)) {
            accordion.addBar(bundle.getString("ManagerTopComponent.accCalibrate.text"), calibPanel);
        }
        mainPanel.add(accordion);
    }

    /**
     * Opens the plan options popup beside btnUserAction. With an exact NONE license nothing is
     * shown. Edit and remove buttons are refreshed first by the same rule updateActions uses.
     * Rotation entries appear only for a selected plan that is not calibrated; the pair that
     * leaves locations in place appears only when that plan has more than one version.
     */
    private void showActionMenu() {
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
            return;
        }
        boolean buildingSelected = currentBuilding != null;
        boolean planSelected = currentPlanSelection != null;
        btnEdit.setEnabled(buildingSelected || planSelected);
        btnRemove.setEnabled(buildingSelected || planSelected);

        JPopupMenu menu = new JPopupMenu("Optionen");
        JMenuItem item;
        if (planSelected) {
            if (!plan.isCalibrated()) {
                item = THEMIS.createMenuItem(app.getProject().getResourceText("user-action.plan.rotate-right"), Color.WHITE, false, null);
                // rotatePlan(90, true) turns every version's image and moves all stored location
                // and label positions along with it.
                item.addActionListener((e) -> {
                    rotatePlan(90, true);
                });
                menu.add(item);
                item = THEMIS.createMenuItem(app.getProject().getResourceText("user-action.plan.rotate-left"), Color.WHITE, false, null);
                item.addActionListener((e) -> {
                    rotatePlan(-90, true);
                });
                menu.add(item);
                //look also for versions
                int numPlanVersions = 1;
                // numPlanVersions starts at 1, so a plan without a version list counts as
                // single-version and gets no extra entries.
                if (plan != null) {
                    List<CmsElementSummary> planfiles = plan.getPlanfiles();
                    if (planfiles != null) {
                        numPlanVersions = planfiles.size();
                    }
                }
                // The second pair rotates only the current version and leaves positions unchanged,
                // which is offered only when other versions exist beside it.
                if (numPlanVersions > 1) {
                    item = THEMIS.createMenuItem(app.getProject().getResourceText("user-action.plan.rotate-right-without-locs"), Color.WHITE, false, null);
                    item.addActionListener((e) -> {
                        rotatePlan(90, false);
                    });
                    menu.add(item);
                    item = THEMIS.createMenuItem(app.getProject().getResourceText("user-action.plan.rotate-left-without-locs"), Color.WHITE, false, null);
                    item.addActionListener((e) -> {
                        rotatePlan(-90, false);
                    });
                    menu.add(item);
                }
            }
        }

        menu.getComponentCount();
        // x is the button width and y is 0, so the popup opens at the button's top-right corner.
        menu.show(btnUserAction, btnUserAction.getWidth(), 0);
    }

    /**
     * Ignores actions this component sent itself, then dispatches by action id. Most branches
     * rebuild the tree with loadPlans, refresh plan and button state, and reapply the expansion
     * state stored in the project property system.tree.plan, because DefaultTreeModel.reload
     * collapses the tree. The default branch handles any other action that deals with plans and
     * reselects the previously selected plan by id.
     */
    @Override
    public void onAction(ThemisAction action) {
        if (action.getSource() == this) {
            return;
        }
        switch (action.getAction()) {

            // Rebuilds the tree and selects the saved element's id; loadPlans selects its node if
            // one exists.
            case ThemisAction.PLAN_SAVED_ID: {
                if (!this.equals(action.getSource())) {
                    loadPlans(action.getId());
                }
                break;
            }
            // Moves the tree to a plan chosen in another view, then refreshes the calibration
            // panel for it.
            case ThemisAction.PLAN_SELECTED_ID: {
                if (!this.equals(action.getSource())) {
                    setTreeSelection(action.getId());
                }
                updateCalibrationPanel();
                break;
            }
            case ThemisAction.LOCATION_DELETED_ID: {
                loadPlans();
                // The cached plan is reloaded because updatePlan keeps the old instance while the
                // id stays the same.
                if (plan != null) {
                    plan.reload();
                }
                updateActions();
                // After the rebuild, applyTreeSelection re-reads the fields from whatever node the
                // tree now selects, and does nothing when none is selected.
                String treeState = project.getProjectProperty("system.tree.plan", "");
                THEMIS.applyTreeExpansionState(tree, treeState);
                applyTreeSelection();
                break;
            }
            case ThemisAction.LOCATION_OBSERVATION_SAVED_ID: {
                // Only ids above 0 are loaded. The tree is rebuilt only for a location flagged as
                // building, because plain locations are not tree nodes. rotatePlan sends this
                // action with a plan id; that element's code is not "location", so nothing happens
                // here for it.
                if (action.getId() > 0) {
                    CmsElement ele = project.loadElement(action.getId(), project.getUser());
                    if (ele.getElementcode().equals("location")) {
                        if (((CmsLocation) ele).isBuilding()) {
                            loadPlans();
                            if (plan != null) {
                                plan.reload();
                            }
                            updateActions();
                            String treeState = project.getProjectProperty("system.tree.plan", "");
                            THEMIS.applyTreeExpansionState(tree, treeState);
                            applyTreeSelection();
                        }
                    }
                }
                break;
            }
            case ThemisAction.OBSERVATIONTEMPLATE_LOADED_ID:
            case ThemisAction.FOTOIMPORT_COMPLETE_ID: {
                loadPlans();
                break;
            }
            case ThemisAction.PROJECT_OPENED_ID: {
                // Clears fields left over from the previous project before the tree is built for
                // the new one.
                reset();
                loadPlans(-1);
                String loadedPlan = project.getProjectProperty("project.plan.loaded", "noPlan");
                // The property project.plan.loaded holds the last plan id as text, with noPlan as
                // the default when it is missing. A value such as "42" becomes the current plan id
                // and is selected, which through the selection listener also sets currentPlan; a
                // value that is not a number throws NumberFormatException out of this handler.
                if (!"noPlan".equals(loadedPlan)) {
                    long id = Long.parseLong(loadedPlan);
                    project.setCurrentPlanId(Long.parseLong(loadedPlan));
                    updateActions();
                    setTreeSelection(id);
                } else {
                    updateActions();
                }
                String treeState = project.getProjectProperty("system.tree.plan", "");
                THEMIS.applyTreeExpansionState(tree, treeState);
                break;
            }
            case ThemisAction.PROJECT_CLOSED_ID: {
                // reset clears selection and calibration fields, and loadPlans(-1) then shows only
                // the no-project text, since project.isOpen() is false.
                reset();
                loadPlans(-1);
                repaint();
                break;
            }

            case ThemisAction.CREATE_POINT_IN_PLAN_DONE_ID: {
                // Result of a point pick started by btnCalibPlan1 or btnCalibPlan2, accepted only
                // while a slot is pending.
                if (calibPoint > 0) {
                    SimpleGeometry geom = (SimpleGeometry) action.getReference();
                    // With a point, its raw coordinates go into the pending slot, the field shows
                    // them as "x / y" after Util.round(..., 2), and both points are shown again.
                    // Without a point, the panel is rebuilt from the stored calibration instead.
                    if ((geom != null) && (geom.getPoint() != null)) {
                        String coord = "" + Util.round(geom.getPoint().getX(), 2) + " / " + Util.round(geom.getPoint().getY(), 2);
                        if (calibPoint == 1) {
                            calibPlanX1 = geom.getPoint().getX();
                            calibPlanY1 = geom.getPoint().getY();
                            fldCalibPlan1.setText(coord);
                        } else if (calibPoint == 2) {
                            calibPlanX2 = geom.getPoint().getX();
                            calibPlanY2 = geom.getPoint().getY();
                            fldCalibPlan2.setText(coord);
                        }
                        updateCalibPoints(true);
                    } else {
                        updateCalibrationPanel();
                    }
                    // Resetting to 0 makes further point results ignored until a point button is
                    // pressed again; the save button is then rechecked against the field texts.
                    calibPoint = 0;
                    updateCalibrationSaveButton();
                }
                break;
            }
            case ThemisAction.LICENSE_CHANGED_ID: {
                // Only button states follow the license here; the calibration bar in the accordion
                // changes only when initialiseAccordion runs.
                updateActions();
                break;
            }
            default: {
                // Any other action that deals with "plan" rebuilds the tree. The selected plan's
                // id is read before the rebuild, because loadPlans replaces every node, and it is
                // reselected afterwards only when above 0.
                if (action.dealsWith("plan")) {
                    long idSel = -1;
                    if (currentPlanSelection != null) {
                        idSel = currentPlanSelection.getId();
                    }
                    loadPlans();
                    if (plan != null) {
                        plan.reload();
                    }
                    updateActions();
                    String treeState = project.getProjectProperty("system.tree.plan", "");
                    THEMIS.applyTreeExpansionState(tree, treeState);
                    if (idSel > 0) {
                        setTreeSelection(idSel);
                    }
                }
                break;
            }
        }
    }

    /**
     * Returns selection, loaded plan and calibration picking to their start values. The tree is
     * left untouched, so both callers follow it with loadPlans.
     */
    private void reset() {
        plans.clear();
        calibPoint = 0;
        calibPlanX1 = 0;
        calibPlanY1 = 0;
        calibPlanX2 = 0;
        calibPlanY2 = 0;
        currentBuilding = null;
        currentPlan = null;
        currentPlanSelection = null;
        plan = null;
        fldCalibMethodTrigger = true;
    }

    /**
     * Makes plan match currentPlan. A new element is loaded only when the id differs from the
     * loaded one, so repeated calls return the same instance; with no current plan, or an id not
     * above 0, plan becomes null.
     */
    private void updatePlan() {
        long planid = -1;
        if (currentPlan != null) {
            planid = currentPlan.getId();
        }
        if (planid > 0) {
            if ((plan == null) || (plan.getId() != planid)) {
                plan = (CmsPlan) project.loadElement(planid, project.getUser());
            }
        } else {
            plan = null;
        }

    }

    /**
     * Rebuild with -1 as the preferred id, so no node is preselected by id.
     */
    private void loadPlans() {
        loadPlans(-1);
    }

    /**
     * Public form of loadPlans(id); btnAddBuildingActionPerformed uses it to select a newly
     * created building.
     */
    public void reloadPlans(long id) {
        loadPlans(id);
    }

    /**
     * Rebuilds the whole tree from storage. With buildings allowed, each building becomes a
     * top-level node holding its plans, and each plan placed there is recorded in ids; the rest go
     * under noBuildingRoot, which is a separate group node or root itself. A node whose element id
     * equals id is selected. Afterwards the calibration panel is refreshed and the stored
     * expansion state reapplied, because reload collapses the tree.
     */
    private void loadPlans(long id) {
        if ((project != null) && project.isOpen()) {
            DefaultMutableTreeNode selectedNode = null;
            // Local lists, separate from the plans field of the same name.
            ArrayList<CmsElementSummary> plans = project.getPlans();
            ArrayList<CmsElementSummary> buildings = project.getBuildings();

            root.removeAllChildren();
// set user object to project name
            String rootName = project.getProjectElement().getTitle();
            // The root label falls back to the project folder's name when the title is null or
            // empty.
            if ((rootName == null) || "".equals(rootName)) {
                rootName = project.getProjectFolder().getName();
            }
            root.setUserObject(rootName);
            // Plan ids already placed under a building, so that each plan appears only once in the
            // tree; contains scans the list, one pass per remaining plan.
            ArrayList<Long> ids = new ArrayList<Long>();

            if (allowBuildings()) {
                for (CmsElementSummary ele : buildings) {
                    DefaultMutableTreeNode building = new DefaultMutableTreeNode(ele);
                    root.add(building);
                    if (ele.getId() == id) {
                        selectedNode = building;
                    }

                    // Each building's plans come from a separate query by building id.
                    ArrayList<CmsElementSummary> buildingPlans = project.getPlansForBuilding(ele.getId());
                    for (CmsElementSummary buildingPlan : buildingPlans) {
                        DefaultMutableTreeNode plannode = new DefaultMutableTreeNode(buildingPlan);
                        building.add(plannode);
                        if (buildingPlan.getId() == id) {
                            selectedNode = plannode;
                        }
                        ids.add(buildingPlan.getId());
                    }
                }
            }
            // A new group node is made on every rebuild, and noBuildingRoot is pointed at it so
            // addPlan later selects the node that is actually in the tree.
            DefaultMutableTreeNode nobuilding = new DefaultMutableTreeNode(bundle.getString("ManagerTopComponent.withoutBuilding.text"));
            noBuildingRoot = nobuilding;
            if (allowBuildings()) {
                root.add(nobuilding);
            } else {
                noBuildingRoot = root;
            }
            project.getPlansForBuilding(-1);
            // Example: building A holds plans 5 and 7 and project.getPlans() returns 5, 7 and 9;
            // ids is [5, 7], so only plan 9 is added here. Without buildings ids stays empty and
            // every plan lands directly under root.
            for (CmsElementSummary ele : plans) {
                if (!ids.contains(ele.getId())) {
                    DefaultMutableTreeNode plannode = new DefaultMutableTreeNode(ele);
                    noBuildingRoot.add(plannode);
                    if (ele.getId() == id) {
                        selectedNode = plannode;
                    }
                }
            }
            // An empty group is dropped. When noBuildingRoot is root itself, root has no parent,
            // so removeFromParent leaves it in place even with no plans.
            if (noBuildingRoot.isLeaf()) {
                noBuildingRoot.removeFromParent();
            }

            // reload must come before setSelectionPath so the tree knows the new nodes; selecting
            // then fires treeValueChanged and thus applyTreeSelection.
            treemodel.reload();
            if (selectedNode != null) {
                tree.setSelectionPath(new TreePath(selectedNode.getPath()));
            }

        } else {
            // Without an open project the tree holds only the root with the no-project text.
            root.removeAllChildren();
            root.setUserObject(project.getResourceText("plantree.noproject", app.getLocale()));
            treemodel.reload();
        }
        // -1 lets the plan's stored calibration method choose the panel layout.
        updateCalibrationPanel(false, -1);
        String treeState = project.getProjectProperty("system.tree.plan", "");
        THEMIS.applyTreeExpansionState(tree, treeState);
    }

    /**
     * Selects the node whose element id equals idPlan, searching depth-first from root. Buildings
     * and plans are both CmsElementSummary nodes, so a building id matches as well. A node that is
     * already selected is left as is rather than selected again, and with no match the selection
     * stays unchanged.
     */
    private void setTreeSelection(long idPlan) {
        DefaultMutableTreeNode selNode = getTreeSelectionNode();

        Enumeration<TreeNode> e = root.depthFirstEnumeration();
        while (e.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
            Object o = node.getUserObject();
            if ((o instanceof CmsElementSummary) && (((CmsElementSummary) o).getId() == idPlan)) {
                if (node != selNode) {
                    tree.setSelectionPath(new TreePath(node.getPath()));
                }
                return;
            }
        }
    }

    /**
     * Returns the last node of the selection path, or null when nothing is selected; under single
     * selection this is the one selected node.
     */
    public DefaultMutableTreeNode getTreeSelectionNode() {
        TreePath path = tree.getSelectionPath();
        if (path != null) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
            return node;
        }
        return null;
    }

    /**
     * Turns the selected node into the selection fields, then refreshes plan and buttons. Root and
     * the group node clear building and plan selection; an element with code "location" becomes
     * currentBuilding; any other element is taken as a plan and broadcast as PLAN_SELECTED. With
     * no selected node the fields stay as they were.
     */
    private void applyTreeSelection() {
        DefaultMutableTreeNode node = getTreeSelectionNode();
        if (node != null) {
            boolean isPlan = false;
            Object sel = node.getUserObject();
            if (node == root) {
                currentBuilding = null;
                currentPlanSelection = null;
            } else if (sel instanceof String) {
                // The no-building group carries a String label, so it is handled like root.
                currentBuilding = null;
                currentPlanSelection = null;
            } else if ("location".equals(((CmsElementSummary) sel).getElementcode())) {
                // Selecting a building clears currentPlanSelection but keeps currentPlan, so the
                // calibration panel keeps showing the last plan.
                currentBuilding = (CmsElementSummary) sel;
                currentPlanSelection = null;
            } else {
                // Every element whose code is not "location" lands here, so the tree is expected
                // to hold only buildings and plans.
                currentPlan = (CmsElementSummary) sel;
                currentPlanSelection = currentPlan;
                DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
                // A plan under a building also makes that building current. For a plan outside a
                // building, currentBuilding is cleared.
                if ((parent != null) && (parent.getUserObject() instanceof CmsElementSummary)) {
                    currentBuilding = (CmsElementSummary) parent.getUserObject();
                } else {
                    currentBuilding = null;
                }
                // Sent with this as source, so onAction here returns at once for it.
                ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_SELECTED.setId(currentPlanSelection.getId()).from(this, "plan selected in planlist"));
                isPlan = true;
            }
            // updatePlan must run before updateActions, because the calibration panel refresh at
            // the end of updateActions reads plan.
            updatePlan();
            updateActions();
        }
    }

    /**
     * Recomputes button states from license and selection. Both add buttons start disabled and
     * stay so with no open project or an exact NONE license; in those cases the method returns
     * before the edit, remove and calibration updates below. Otherwise adding plans is enabled,
     * and adding buildings needs a level of at least FULL.
     */
    private void updateActions() {

// disable the add buttons
        btnAddBuilding.setEnabled(false);
        btnAddPlan.setEnabled(false);

// do nothing in state of no valid project
        if (!project.isOpen()) {
            return;
        }
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
            return;
        }

        boolean enabledPro = !ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL);
        boolean isPlan = currentPlanSelection != null;

// enable buildings only in pro mode
        btnAddBuilding.setEnabled(enabledPro);
// enable plans in both modes
        btnAddPlan.setEnabled(true);

// edit and remove need a selected building or plan
        boolean buildingSelected = currentBuilding != null;
        // Edit and remove need either a selected building or a selected plan.
        boolean planSelected = currentPlanSelection != null;
        btnEdit.setEnabled(buildingSelected || planSelected);
        btnRemove.setEnabled(buildingSelected || planSelected);

        if (isPlan) {
            //look also for versions
            int numPlanVersions = 1;
            if (plan != null) {
                List<CmsElementSummary> planfiles = plan.getPlanfiles();
                if (planfiles != null) {
                    numPlanVersions = planfiles.size();
                }
            }
        }

// update calibration panel
        updateCalibrationPanel();
    }

    /**
     * Moves the selected plan one place up (step -1) or down (step +1) among its siblings. The two
     * nodes keep their positions and swap user objects instead, then every sibling's index is
     * stored as its sort value. A target outside the sibling range, such as moving the first plan
     * up, does nothing; viewers and an exact NONE license are refused.
     */
    private void updatePlanSort(int step) {
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
            return;
        }

        boolean isPlan = currentPlanSelection != null;
        if (!isPlan) {
            return;
        }
        DefaultMutableTreeNode node = getTreeSelectionNode();
        if (node == null) {
            return;
        }
        // A plan node always has a parent here: a building, the group, or root when buildings are
        // not allowed.
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
        int idx = parent.getIndex(node);
        int idxNew = idx + step;
        if ((idxNew >= 0) && (idxNew < parent.getChildCount())) {
            // Example: plans A, B, C under one parent with B selected and step -1 give idx 1 and
            // idxNew 0; after the swap the nodes read B, A, C and the loop stores sort 0 for B, 1
            // for A and 2 for C.
            Object obj1 = ((DefaultMutableTreeNode) parent.getChildAt(idx)).getUserObject();
            Object obj2 = ((DefaultMutableTreeNode) parent.getChildAt(idxNew)).getUserObject();
            ((DefaultMutableTreeNode) parent.getChildAt(idx)).setUserObject(obj2);
            ((DefaultMutableTreeNode) parent.getChildAt(idxNew)).setUserObject(obj1);
            // All siblings are rewritten, not only the two swapped ones, so the stored values end
            // up as 0 to n-1 in visible order. Each sibling is cast to CmsElementSummary, which
            // holds because a plan's siblings are plans, and each is marked as last edited by the
            // current user.
            for (int ii = 0; ii < parent.getChildCount(); ii++) {
                DefaultMutableTreeNode n = (DefaultMutableTreeNode) parent.getChildAt(ii);
                CmsElementSummary ele = (CmsElementSummary) n.getUserObject();
                project.getDatastorage().executeUpdate("UPDATE tdtaElePlan SET sort=" + ii + " WHERE idelement=" + ele.getId(), true);
                project.getDatastorage().setElementLastEdit(ele.getId(), project.getUser());
            }
            // nodeChanged repaints the two rows whose labels swapped; the selection then follows
            // the moved plan to its new index.
            treemodel.nodeChanged(parent.getChildAt(idx));
            treemodel.nodeChanged(parent.getChildAt(idxNew));
            TreeNode selNode = parent.getChildAt(idxNew);
            TreeNode[] selPath = ((DefaultMutableTreeNode) selNode).getPath();
            tree.setSelectionPath(new TreePath(selPath));
            ThemisApplication.getInstance().getProject().createActionLog("plan_sort", currentPlanSelection.getId(), "direction: " + (step < 0 ? "up" : "down"));
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_SORT_CHANGED);
        }
    }

    /**
     * Rotates plan images by a quarter turn inside a counted task with progress display. With
     * withLocations every version is rotated and all location and label positions of the plan turn
     * with the image; otherwise only the current version's image changes and positions stay. Each
     * image is read, drawn rotated onto a canvas with width and height swapped, written back as
     * JPEG, and its size and angle attributes saved.
     */
    private void rotatePlan(final int angle, final boolean withLocations) {
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
            return;
        }

        final boolean isPlan = currentPlanSelection != null;
        if (!isPlan) {
            return;
        }
        DefaultMutableTreeNode node = getTreeSelectionNode();
        if (node == null) {
            return;
        }
        if (plan != null) {
            // Id of the displayed version, read before the loop; its size before rotation is kept
            // in curHeight and curWidth for the position formulas below.
            long currentPlanfile = plan.getCurrentPlanfileId();
            final List<CmsPlanfile> planfiles = new ArrayList<>();
            if (withLocations) {
                // Each version summary is loaded as a full CmsPlanfile element here, before the
                // task is created.
                for (CmsElementSummary pf : plan.getPlanfiles()) {
                    planfiles.add((CmsPlanfile) pf.getElement());
                }
            } else {
                planfiles.add(plan.getCurrentPlanfileElement());
            }
            if (planfiles.size() > 0) {
                ThemisTaskWithDialog.createTaskWithCounter("Der Plan wird rotiert ...", progressHandler -> {
                    int counter = 0;
                    // counter is passed to progress and then incremented, so three files show
                    // (0/3), (1/3) and (2/3).
                    int maxcounter = planfiles.size();
                    progressHandler.switchToDeterminate(maxcounter);

                    Notification notify = THEMIS.notify(1, project.getResourceText("plan.rotate.title"), project.getResourceText("plan.rotate.msg"));
                    progressHandler.setDisplayName(project.getResourceText("plan.rotate-progress.title"));
                    try {
                        int curHeight = 0;
                        int curWidth = 0;
                        for (CmsPlanfile planfile : planfiles) {
                            progressHandler.progress(project.getResourceText("plan.rotate-progress.msg") + " (" + counter + "/" + (maxcounter) + ")", counter++);
                            File imagefile = planfile.getUploadAttribute("image").getFirstUploadItemFile();
                            BufferedImage imageOrig = ImageIO.read(imagefile);
                            int height = imageOrig.getHeight();
                            int width = imageOrig.getWidth();
                            // The canvas swaps the source dimensions: an 800 wide, 600 high source
                            // gives a 600 wide, 800 high target.
                            BufferedImage image = new BufferedImage(height, width, imageOrig.getType());
                            // The last transform added applies first: the source centre moves to
                            // the origin, is rotated, then moves to the new canvas centre. For
                            // 800x600 at 90 degrees, corner (0,0) goes to (-400,-300), rotates to
                            // (300,-400), and lands at (600,0), the top-right corner of the
                            // 600x800 canvas. Halves use int division, so an odd width of 801 uses
                            // 400.
                            AffineTransform transform = new AffineTransform();
                            transform.translate(height / 2, width / 2);
                            transform.rotate(Math.toRadians(angle));
                            transform.translate(-width / 2, -height / 2);
                            Graphics2D graphics = image.createGraphics();
                            graphics.drawImage(imageOrig, transform, this);
                            graphics.dispose();
                            ImageIO.write(image, "jpg", imagefile);
                            // Stored width and height swap to match the rotated image.
                            planfile.getIntegerAttribute("imagewidth").setValue(height);
                            planfile.getIntegerAttribute("imageheight").setValue(width);
                            int oldangle = planfile.getIntegerAttribute("angle").getIntValue();
                            planfile.getIntegerAttribute("angle").setValue(oldangle + (angle) % 360);
                            planfile.save();
                            project.setChangedFile(imagefile);
                            // Only the displayed version's size feeds the position transform,
                            // since positions are turned once for the whole plan.
                            if (planfile.getId() == currentPlanfile) {
                                curHeight = height;
                                curWidth = width;
                            }
                        }
                        // Positions are stored as WKT in the location table and read and written
                        // by SQL here; position and labelposition get the same transform, and a
                        // null or empty labelposition is skipped.
                        if (withLocations) {
                            plan.reloadLocations();
                            List<Long> locationIds = plan.getRelationAttribute("locations").getElementIds();
                            List<DataRecord> recs = project.getDatastorage().executeQuery("SELECT idelement,position,labelposition FROM tdtaEleLocation WHERE idelement IN " + Util.toSqlString(locationIds), true).getResult();
                            for (DataRecord rec : recs) {
                                long id = rec.getLong("idelement");
                                String pos = rec.getString("position");
                                SimpleGeometry geom = SimpleGeometry.fromWKT(pos);
                                // With H and W the displayed image's height and width before
                                // rotation, 90 maps (x, y) to (H - y, x) and every other angle
                                // maps it to (y, W - x). On an 800x600 image, point (100, 50)
                                // becomes (550, 100) for 90 and (50, 700) for -90, both inside the
                                // 600x800 result.
                                for (Point point : geom.getPoints()) {
                                    double oldx = point.getX();
                                    double oldy = point.getY();
                                    if (angle == 90) {
                                        point.setX(curHeight - oldy);
                                        point.setY(oldx);
                                    } else {
                                        point.setX(oldy);
                                        point.setY(curWidth - oldx);
                                    }
                                }
                                pos = geom.toWKT();
                                project.getDatastorage().executeUpdate("UPDATE tdtaEleLocation SET position=" + Util.toSqlString(pos) + " WHERE idelement=" + id, true);

                                pos = rec.getString("labelposition");
                                if (pos != null && !"".equals(pos)) {
                                    geom = SimpleGeometry.fromWKT(pos);
                                    for (Point point : geom.getPoints()) {
                                        double oldx = point.getX();
                                        double oldy = point.getY();
                                        if (angle == 90) {
                                            point.setX(curHeight - oldy);
                                            point.setY(oldx);
                                        } else {
                                            point.setX(oldy);
                                            point.setY(curWidth - oldx);
                                        }
                                    }
                                    pos = geom.toWKT();
                                    project.getDatastorage().executeUpdate("UPDATE tdtaEleLocation SET labelposition=" + Util.toSqlString(pos) + " WHERE idelement=" + id, true);
                                }
                            }
                        }
                        // After all files the plan is marked edited, the rotation logged and the
                        // tree node reselected; PLAN_SAVED carries this as source, so onAction
                        // here skips it.
                        project.getDatastorage().setElementLastEdit(plan.getId(), project.getUser());
                        ThemisApplication.getInstance().getProject().createActionLog("plan_rotate", plan.getId(), "angle: " + angle);
                        tree.setSelectionPath(new TreePath(node.getPath()));
                        ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_SAVED.setId(plan.getId()).setSource(this));
                        ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setId(plan.getId()));
                    } catch (IOException ex) {
                        Exceptions.printStackTrace(ex);
                    }
                    notify.clear();
                });
            }
        }
    }

    /**
     * Reached from double-click and from the edit button. A selected plan opens the plan editor;
     * otherwise a selected building opens the location dialog, and an action log entry is written
     * once the dialog returns. The plan check comes first because selecting a plan also sets its
     * building.
     */
    private void editPlan() {
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        if ((currentPlanSelection != null) && (currentPlanSelection.getId() > -1)) {
            ThemisActions.editPlan((CmsPlan) currentPlanSelection.getElement());
        } else if (currentBuilding != null) {
            CmsLocation loc = (CmsLocation) currentBuilding.getElement();
            if (loc != null) {
                new LocationObservationDialog().editLocation(loc);
                ThemisApplication.getInstance().getProject().createActionLog("building_create", loc.getId(), "");
            }
        }
    }

    /**
     * After a confirm dialog, moves the selected plan to the trash and broadcasts PLAN_DELETED. A
     * building is trashed only when it holds no plans; otherwise a warning is shown and nothing
     * changes. For a building the tree is rebuilt here before LOCATION_DELETED is broadcast.
     */
    private void deletePlan() {
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        if (currentPlanSelection != null) {
            boolean remove = Dialogs.getInstance().showConfirmDialog(MessageFormat.format(bundle.getString("ManagerTopComponent.deleteMap.text"), currentPlanSelection.getTitle()), bundle.getString("ManagerTopComponent.deleteMapShort.text"));
            if (remove) {
                currentPlanSelection.getElement(project.getUser()).moveToTrash();
                ThemisApplication.getInstance().getProject().createActionLog("plan_delete", currentPlanSelection.getId(), "");
                ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_DELETED.setId(currentPlanSelection.getId()));
            }
        } else if (currentBuilding != null) {
            boolean remove = Dialogs.getInstance().showConfirmDialog(MessageFormat.format(bundle.getString("ManagerTopComponent.deleteBuilding.text"), currentBuilding.getTitle()), bundle.getString("ManagerTopComponent.deleteBuildingShort.text"));
            if (remove) {
                // The plan check runs after the confirm dialog, so the user may confirm and then
                // get the warning.
                ArrayList<CmsElementSummary> plans = project.getPlansForBuilding(currentBuilding.getId());
                if (!plans.isEmpty()) {
                    Dialogs.getInstance().showWarningDialog(bundle.getString("ManagerTopComponent.stillMapsProvidedForBuilding.text"));
                    return;
                }

                currentBuilding.getElement(project.getUser()).moveToTrash();
                loadPlans();
                ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_DELETED.setId(currentBuilding.getId()));
            }
        }
    }

    /**
     * Rebuild using the plan's stored calibration method.
     */
    private void updateCalibrationPanel() {
        updateCalibrationPanel(true, -1);
    }

    /**
     * Rebuilds the calibration bar for the current plan version. It loads plan, hides the bar when
     * no plan is current, refills the version combo box, picks the method, fills point and
     * coordinate fields from the version's calibration, and locks editing when the plan is
     * calibrated and this version is its calibration base. It ends with
     * updateCalibrationSaveButton so the save button matches the fields.
     */
    private void updateCalibrationPanel(boolean trigger, int calibMethod) {

        updatePlan();

        boolean enabledPro = !ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL);
        btnCalibPlan1.setEnabled(enabledPro);
        btnCalibPlan1.setEnabled(enabledPro);
        btnCalibRemove.setEnabled(enabledPro);
        btnCalibSave.setEnabled(enabledPro);
        btnCreateNewVersion.setEnabled(enabledPro);
        btnDeleteVersion.setEnabled(enabledPro);

        if ((currentPlan == null) || (currentPlan.getId() < 0)) {
            fldCalibPlanTitle.setText("");
            calibPanel.setVisible(false);
            return;
        }
        // A plan without a current version leaves the bar as it was, since everything below reads
        // that element.
        if (plan.getCurrentPlanfileElement() == null) {
            return;
        }

        calibPanel.setVisible(true);

// add versions
        fldPlanVersions.removeItemListener(planVersionChanged);
        ((DefaultComboBoxModel) fldPlanVersions.getModel()).removeAllElements();
        List<CmsElementSummary> planfiles = plan.getPlanfiles();
        for (CmsElementSummary planfile : planfiles) {
            ((DefaultComboBoxModel) fldPlanVersions.getModel()).addElement(planfile);
            if (planfile.getId() == plan.getCurrentPlanfileId()) {
                fldPlanVersions.setSelectedItem(planfile);
            }
        }
        // Reattached only after the refill; had it been attached, adding the first item and
        // selecting the current version would each run changePlanVersion, which saves the plan and
        // broadcasts PLAN_SELECTED.
        fldPlanVersions.addItemListener(planVersionChanged);
        // Three facts steer the rest: whether the plan is calibrated, whether the displayed
        // version carries a calibration, and whether the displayed version is the calibration
        // base.
        boolean isPlanCalibrated = plan.isCalibrated();
        boolean isPlanVersionCalibrated = plan.getCurrentPlanfileElement().isCalibrated();
        boolean isCalibrationBase = plan.isCurrentPlanfileCalibrationBase();
        // Deleting a version needs a level of at least FULL, more than one version, and must not
        // remove the base of a calibrated plan. Example: three versions with the plan calibrated
        // on the shown one give false; the same plan shown on another version gives true.
        boolean allowDelete = enabledPro && plan.getPlanfiles().size() > 1 && (!isPlanCalibrated || !isCalibrationBase);
        btnDeleteVersion.setEnabled(allowDelete);
        lblNoDelete.setVisible(false);
        // The hint shows whenever the displayed version is the calibration base, whether or not
        // the plan is calibrated.
        if (isCalibrationBase) {
            lblNoDelete.setVisible(true);
        }

        // Fields and optional parts are cleared and hidden first, so the method switch below only
        // has to show what its method needs.
        fldCalibPlan1.setText("");
        fldCalibPlan2.setText("");
        fldCalibX1.setText("");
        fldCalibY1.setText("");
        fldCalibX2.setText("");
        fldCalibY2.setText("");

        panelCalibPoints.setVisible(false);

        fldCalibX1.setVisible(false);
        fldCalibY1.setVisible(false);
        lblCalibCoord1.setVisible(false);
        fldCalibX2.setVisible(false);
        fldCalibY2.setVisible(false);
        lblCalibCoord2.setVisible(false);

        btnCalibSave.setVisible(false);
        btnCalibRemove.setVisible(false);

        fldCalibMethod.setEnabled(true);

        fldCalibPlanTitle.setText(plan.getTitle());
        CmsPlanCalibration calib = plan.getCurrentPlanfileElement().getCalibration();
        // A negative calibMethod means the plan's stored method; any value above 2 falls back to
        // 0, matching the three entries of fldCalibMethod.
        if (calibMethod < 0) {
            calibMethod = plan.getCalibMethod();
        }
        if (calibMethod > 2) {
            calibMethod = 0;
        }

        // A calibration version id above 0 that is no longer among the plan's versions, together
        // with no calibration on the current version, is handed to repairCalib, and this rebuild
        // stops; repairCalib rebuilds the panel itself when it copies a calibration.
        long idCalibPlan = plan.getCalibPlanfileId();
        if ((idCalibPlan > 0) && (!plan.getRelationAttribute("planfiles").contains(idCalibPlan)) && (calib == null)) {
            repairCalib();
            return;
        }

        // Selecting the index with the trigger off keeps fldCalibMethodItemStateChanged from
        // calling back into this method.
        fldCalibMethodTrigger = false;
        fldCalibMethod.setSelectedIndex(calibMethod);
        fldCalibMethodTrigger = true;

        switch (calibMethod) {
            default:
            case 0:
                break;

            // Points method: only the plan-image points are shown.
            case 1:
                panelCalibPoints.setVisible(true);
                fldCalibPlan1.setText(calib == null ? "" : calib.getPlan1String());
                fldCalibPlan2.setText(calib == null ? "" : calib.getPlan2String());
                // When calib is null the first getter throws and the empty catch keeps calibPlanX1
                // to calibPlanY2 as they were.
                try {
                    calibPlanX1 = calib.getPlanX1();
                    calibPlanY1 = calib.getPlanY1();
                    calibPlanX2 = calib.getPlanX2();
                    calibPlanY2 = calib.getPlanY2();
                } catch (Exception e) {
                }
                btnCalibSave.setVisible(true);
                break;

            // Coordinates method: the geo coordinates of both points are shown through
            // Util.round(..., 1) beside the plan-image points, which are copied only when a
            // calibration exists.
            case 2:
                fldCalibX1.setVisible(true);
                fldCalibY1.setVisible(true);
                lblCalibCoord1.setVisible(true);
                fldCalibX2.setVisible(true);
                fldCalibY2.setVisible(true);
                lblCalibCoord2.setVisible(true);
                fldCalibX1.setText(calib == null ? "" : Double.toString(Util.round(calib.getGeoX1(), 1)));
                fldCalibY1.setText(calib == null ? "" : Double.toString(Util.round(calib.getGeoY1(), 1)));
                fldCalibX2.setText(calib == null ? "" : Double.toString(Util.round(calib.getGeoX2(), 1)));
                fldCalibY2.setText(calib == null ? "" : Double.toString(Util.round(calib.getGeoY2(), 1)));
                if (calib != null) {
                    calibPlanX1 = calib.getPlanX1();
                    calibPlanY1 = calib.getPlanY1();
                    calibPlanX2 = calib.getPlanX2();
                    calibPlanY2 = calib.getPlanY2();
                }

                panelCalibPoints.setVisible(true);
                fldCalibPlan1.setText(calib == null ? "" : calib.getPlan1String());
                fldCalibPlan2.setText(calib == null ? "" : calib.getPlan2String());
                btnCalibSave.setVisible(true);
                break;
        }

// set to default
        panelCalibPoints.setEnabled(true);
        // Editing is enabled by default, including both point buttons, and then locked below when
        // needed.
        fldCalibX1.setEnabled(true);
        fldCalibY1.setEnabled(true);
        fldCalibX2.setEnabled(true);
        fldCalibY2.setEnabled(true);
        btnCalibPlan1.setEnabled(true);
        btnCalibPlan2.setEnabled(true);

// if calibrated change some properties
        if (isPlanCalibrated) {
            fldCalibMethod.setEnabled(false);
            btnCalibSave.setVisible(true);
            btnCalibRemove.setVisible(false);
            // Only the calibration base of a calibrated plan is locked: points and coordinates
            // become read-only and the save button gives way to remove. Any calibrated plan also
            // fixes the method combo box, and the info label shows when the displayed version has
            // no calibration of its own.
            if (isCalibrationBase) {
                panelCalibPoints.setEnabled(false);
                fldCalibX1.setEnabled(false);
                fldCalibY1.setEnabled(false);
                fldCalibX2.setEnabled(false);
                fldCalibY2.setEnabled(false);
                btnCalibPlan1.setEnabled(false);
                btnCalibPlan2.setEnabled(false);
                btnCalibSave.setVisible(false);
                btnCalibRemove.setVisible(true);
            }
            lblPlanversionCalibInfo.setVisible(!isPlanVersionCalibrated);
        } else {
            fldCalibMethod.setEnabled(true);
            lblPlanversionCalibInfo.setVisible(false);
        }
        updateCalibrationSaveButton();
    }

    /**
     * Mends a plan whose calibration points to a missing version. When the stored calibration
     * version id is above 0 but not among the plan's versions, the plan's calibration is removed
     * and saved. Then, if both the calibration version and the current version load and the
     * current one has no calibration, the calibration is copied onto it, saved, and the panel
     * rebuilt.
     */
    private void repairCalib() {
        if (plan == null) {
            return;
        }
        long idCalibPlan = plan.getCalibPlanfileId();
        if ((idCalibPlan > 0) && (!plan.getRelationAttribute("planfiles").contains(idCalibPlan))) {
            plan.removeCalibration();
            plan.save();
        }
        CmsPlanfile calibPlanfileElement = plan.getCalibPlanfileElement();
        CmsPlanfile currentPlanfileElement = plan.getCurrentPlanfileElement();
        if (calibPlanfileElement == null || currentPlanfileElement == null) {
            return;
        }
        CmsPlanCalibration calibration = calibPlanfileElement.getCalibration();
        CmsPlanCalibration calibrationNew = currentPlanfileElement.getCalibration();
        if (calibrationNew == null) {
            currentPlanfileElement.setCalibration(calibration);
            currentPlanfileElement.save();
            updateCalibrationPanel();
        }
    }

    /**
     * Deletes the displayed version after confirmation; refused with no plan, fewer than two
     * versions, or a level below FULL. Afterwards the panel is rebuilt and changePlanVersion makes
     * the combo box's selected version current and broadcasts it.
     */
    private void deleteCurrentPlanVersion() {
        if (plan == null) {
            return;
        }
        if (plan.getPlanfiles().size() < 2) {
            return;
        }
        if (ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL)) {
            return;
        }
        if (!Dialogs.getInstance().showConfirmDialog("dialog.deletePlanVersion.text", "dialog.deletePlanVersion.title")) {
            return;
        }
        plan.deleteCurrentPlanfile();
        plan.save();
        // The plan id has not changed, so updatePlan keeps this same instance.
        updatePlan();
        this.updateCalibrationPanel(false, -1);
        changePlanVersion();

    }

    /**
     * Makes the version chosen in fldPlanVersions the plan's current version: reloads the plan,
     * sets and saves the version id, broadcasts PLAN_SELECTED with this as source, and rebuilds
     * the panel. With no selection nothing is saved, but the panel is still rebuilt.
     */
    private void changePlanVersion() {
        updatePlan();
        if (plan != null) {
            CmsElementSummary v = (CmsElementSummary) fldPlanVersions.getSelectedItem();
            if (v != null) {
                // Reloaded first so the save starts from the stored plan rather than from this
                // cached instance.
                plan.reload();
                plan.setCurrentPlanfile(v.getId());
                plan.save();
                ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_SELECTED.setId(plan.getId()).from(this, "new plan version selected"));
            }
            this.updateCalibrationPanel(false, -1);
        }
    }

    private void updateCalibrationSaveButton() {
        boolean saveOk = false;
        switch (fldCalibMethod.getSelectedIndex()) {
            case 1:
                // Save is enabled only when every field the method needs has text: both plan
                // points for method 1, plus all four coordinate fields for method 2; method 0
                // keeps it disabled. Only emptiness is tested, so text such as "abc" in a
                // coordinate field passes here and fails later in Double.parseDouble.
                saveOk = !"".equals(fldCalibPlan1.getText());
                saveOk = saveOk && !"".equals(fldCalibPlan2.getText());
                break;

            case 2:
                saveOk = !"".equals(fldCalibPlan1.getText());
                saveOk = saveOk && !"".equals(fldCalibPlan2.getText());
                saveOk = saveOk && !"".equals(fldCalibX1.getText());
                saveOk = saveOk && !"".equals(fldCalibY1.getText());
                saveOk = saveOk && !"".equals(fldCalibX2.getText());
                saveOk = saveOk && !"".equals(fldCalibY2.getText());
                break;
        }
        btnCalibSave.setEnabled(saveOk);
    }

    /**
     * Writes the calibration for the selected method onto the plan. With no plan a warning is
     * shown. After the save the change is logged, broadcast as PLAN_SAVED, and the panel rebuilt;
     * method 0 saves the plan unchanged.
     */
    private void savePlanCalibration() {
        updatePlan();
        if (plan == null) {
            app.getDialog().showWarningDialog("NO_PLAN");
            return;
        }
        // Reloaded so the calibration is written onto the stored plan rather than onto this cached
        // instance.
        plan.reload();
// get calibration parameters
        int calibMethod = fldCalibMethod.getSelectedIndex();
        // The text only feeds the action log entry below.
        String calibMethodText = "";
        switch (calibMethod) {
            case 1:
                calibMethodText = "using POINTS";
                // Points method: the two picked plan points, with the constants 0, 0, 100 and 100
                // in the last four arguments.
                plan.updateCalibration(CmsPlan.CALIB_POINTS, calibPlanX1, calibPlanY1, calibPlanX2, calibPlanY2, 0, 0, 100, 100);
                break;

            case 2:
                calibMethodText = "using COORDINATES";
                // Coordinates method: the picked plan points paired with the four typed values; a
                // non-numeric entry throws NumberFormatException before anything is saved.
                plan.updateCalibration(CmsPlan.CALIB_COORDINATES, calibPlanX1, calibPlanY1, calibPlanX2, calibPlanY2,
                        Double.parseDouble(fldCalibX1.getText()),
                        Double.parseDouble(fldCalibY1.getText()),
                        Double.parseDouble(fldCalibX2.getText()),
                        Double.parseDouble(fldCalibY2.getText()));
                break;

            default:
                break;
        }
        plan.save();
        ThemisApplication.getInstance().getProject().createActionLog("plan_calibrated", plan.getId(), "Method: " + calibMethodText);
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_SAVED.setId(plan.getId()));
        updateCalibrationPanel();
    }

    private void removePlanCalibration() {
        // Unlike the other calibration methods, this one finds the plan through
        // project.getCurrentPlanId() instead of currentPlan: it loads the plan when the id
        // differs, reloads it otherwise, and sets plan to null when the id is not above 0. It then
        // removes the calibration, saves, logs, broadcasts PLAN_SAVED and rebuilds the panel.
        long planid = project.getCurrentPlanId();
        if (planid > 0) {
            if ((plan == null) || (plan.getId() != planid)) {
                plan = (CmsPlan) project.loadElement(planid, project.getUser());
            } else {
                plan.reload();
            }
        } else {
            plan = null;
        }
        if (plan == null) {
            app.getDialog().showWarningDialog("NO_PLAN");
            return;
        }
        plan.removeCalibration();
        plan.save();
        ThemisApplication.getInstance().getProject().createActionLog("plan_calibrationremoved", plan.getId(), "");
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_SAVED.setId(plan.getId()));
        updateCalibrationPanel();
    }

    /**
     * Builds the widgets: mainPanel fills the component, panelTree holds the plan tree in a scroll
     * pane above a row of action buttons, and calibPanel holds title, version chooser, version
     * buttons, method chooser, the two point blocks and save and remove buttons. Neither panelTree
     * nor calibPanel is added to mainPanel here; initialiseAccordion places them. Each listener
     * only forwards to a private method.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        panelTree = new JPanel();
        jPanel1 = new JPanel();
        planScrollPanel1 = new JScrollPane();
        tree = new JTree();
        jPanel7 = new JPanel();
        btnAddPlan = new JButton();
        btnAddBuilding = new JButton();
        btnEdit = new JButton();
        btnRemove = new JButton();
        btnMoveUp = new JButton();
        btnMoveDown = new JButton();
        btnUserAction = new JButton();
        calibPanel = new JPanel();
        panelCalibMain = new JPanel();
        jPanel2 = new JPanel();
        jLabel3 = new JLabel();
        fldCalibPlanTitle = new JTextField();
        jLabel14 = new JLabel();
        fldPlanVersions = new JComboBox<>();
        btnDeleteVersion = new JButton();
        btnCreateNewVersion = new JButton();
        lblNoDelete = new JLabel();
        lblPlanversionCalibInfo1 = new JLabel();
        lblPlanversionCalibInfo = new JLabel();
        jPanel3 = new JPanel();
        jLabel13 = new JLabel();
        fldCalibMethod = new JComboBox<>();
        panelCalibPoints = new JPanel();
        panelCalibCoord1 = new JPanel();
        jLabel1 = new JLabel();
        btnCalibPlan1 = new JButton();
        jLabel2 = new JLabel();
        fldCalibPlan1 = new JTextField();
        lblCalibCoord1 = new JLabel();
        fldCalibX1 = new JTextField();
        fldCalibY1 = new JTextField();
        panelCalibCoord2 = new JPanel();
        jLabel7 = new JLabel();
        btnCalibPlan2 = new JButton();
        jLabel8 = new JLabel();
        fldCalibPlan2 = new JTextField();
        lblCalibCoord2 = new JLabel();
        fldCalibX2 = new JTextField();
        fldCalibY2 = new JTextField();
        jButton1 = new JButton();
        btnCalibSave = new JButton();
        btnCalibRemove = new JButton();
        lblEmpty = new JLabel();
        mainPanel = new JPanel();

        jPanel1.setLayout(new GridBagLayout());

        planScrollPanel1.setMinimumSize(new Dimension(5, 20));


        tree.setFont(THEMIS.fontList);
        tree.setModel(treemodel);
        // Expanding or collapsing stores the expansion state, clicks open the editor on
        // double-click, and selection changes refresh the selection fields.
        tree.addTreeExpansionListener(new TreeExpansionListener() {
            public void treeCollapsed(TreeExpansionEvent evt) {
                treeTreeCollapsed(evt);
            }
            public void treeExpanded(TreeExpansionEvent evt) {
                treeTreeExpanded(evt);
            }
        });
        tree.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                treeMouseClicked(evt);
            }
        });
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent evt) {
                treeValueChanged(evt);
            }
        });
        planScrollPanel1.setViewportView(tree);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // The scroll pane spans all columns and every row but the last, leaving the last row for
        // the button bar.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.gridheight = GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(planScrollPanel1, gridBagConstraints);

        jPanel7.setLayout(new GridBagLayout());

        btnAddPlan.setFont(THEMIS.fontButton);
        btnAddPlan.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/plan_add24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnAddPlan, NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.btnAddPlan.text")); // NOI18N
        btnAddPlan.setToolTipText(NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.btnAddPlan.toolTipText")); // NOI18N
        btnAddPlan.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnAddPlan.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnAddPlanActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 12;
        gridBagConstraints.ipady = 12;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel7.add(btnAddPlan, gridBagConstraints);

        btnAddBuilding.setFont(THEMIS.fontButton);
        btnAddBuilding.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/building_add24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnAddBuilding, NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.btnAddBuilding.text")); // NOI18N
        btnAddBuilding.setToolTipText(NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.btnAddBuilding.toolTipText")); // NOI18N
        btnAddBuilding.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnAddBuilding.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnAddBuildingActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 12;
        gridBagConstraints.ipady = 12;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel7.add(btnAddBuilding, gridBagConstraints);

        btnEdit.setFont(THEMIS.fontButton);
        btnEdit.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/edit24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnEdit, NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.btnEdit.text")); // NOI18N
        btnEdit.setToolTipText(NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.btnEdit.toolTipText")); // NOI18N
        btnEdit.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnEdit.setMaximumSize(null);
        btnEdit.setMinimumSize(null);
        btnEdit.setPreferredSize(null);
        btnEdit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnEditActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 12;
        gridBagConstraints.ipady = 12;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel7.add(btnEdit, gridBagConstraints);

        btnRemove.setFont(THEMIS.fontButton);
        btnRemove.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/remove24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnRemove, NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.btnRemove.text")); // NOI18N
        btnRemove.setToolTipText(NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.btnRemove.toolTipText")); // NOI18N
        btnRemove.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnRemove.setMaximumSize(null);
        btnRemove.setMinimumSize(null);
        btnRemove.setPreferredSize(null);
        btnRemove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnRemoveActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 12;
        gridBagConstraints.ipady = 12;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel7.add(btnRemove, gridBagConstraints);

        btnMoveUp.setFont(THEMIS.fontButton);
        btnMoveUp.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/arrow_up24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnMoveUp, NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.btnMoveUp.text")); // NOI18N
        btnMoveUp.setToolTipText(NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.btnMoveUp.toolTipText")); // NOI18N
        btnMoveUp.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnMoveUp.setMaximumSize(null);
        btnMoveUp.setMinimumSize(null);
        btnMoveUp.setPreferredSize(null);
        btnMoveUp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnMoveUpActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 12;
        gridBagConstraints.ipady = 12;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        // weightx 1 on the up button takes the spare width, so the move and options buttons sit
        // right while the add, edit and remove buttons stay left.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel7.add(btnMoveUp, gridBagConstraints);

        btnMoveDown.setFont(THEMIS.fontButton);
        btnMoveDown.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/arrow_down24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnMoveDown, NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.btnMoveDown.text")); // NOI18N
        btnMoveDown.setToolTipText(NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.btnMoveDown.toolTipText")); // NOI18N
        btnMoveDown.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnMoveDown.setMaximumSize(null);
        btnMoveDown.setMinimumSize(null);
        btnMoveDown.setPreferredSize(null);
        btnMoveDown.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnMoveDownActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 12;
        gridBagConstraints.ipady = 12;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel7.add(btnMoveDown, gridBagConstraints);

        btnUserAction.setFont(THEMIS.fontButton);
        btnUserAction.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/menu_options24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnUserAction, NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.btnUserAction.text")); // NOI18N
        btnUserAction.setToolTipText(NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.btnUserAction.toolTipText")); // NOI18N
        btnUserAction.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnUserAction.setDisabledIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/menu_options_disabled24.gif"))); // NOI18N
        btnUserAction.setMaximumSize(null);
        btnUserAction.setMinimumSize(null);
        btnUserAction.setPreferredSize(null);
        btnUserAction.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnUserActionActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel7.add(btnUserAction, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.gridheight = GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(jPanel7, gridBagConstraints);

        GroupLayout panelTreeLayout = new GroupLayout(panelTree);
        panelTree.setLayout(panelTreeLayout);
        panelTreeLayout.setHorizontalGroup(panelTreeLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 479, Short.MAX_VALUE)
        );
        panelTreeLayout.setVerticalGroup(panelTreeLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, 549, Short.MAX_VALUE)
        );

        panelCalibMain.setLayout(new GridBagLayout());

        jPanel2.setLayout(new GridBagLayout());

        jLabel3.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel3, NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.jLabel3.text")); // NOI18N
        jLabel3.setMaximumSize(null);
        jLabel3.setMinimumSize(null);
        jLabel3.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        jPanel2.add(jLabel3, gridBagConstraints);

        fldCalibPlanTitle.setEditable(false);
        fldCalibPlanTitle.setFont(THEMIS.fontTextfield);
        fldCalibPlanTitle.setText(NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.fldCalibPlanTitle.text")); // NOI18N
        fldCalibPlanTitle.setMaximumSize(null);
        fldCalibPlanTitle.setMinimumSize(null);
        fldCalibPlanTitle.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        jPanel2.add(fldCalibPlanTitle, gridBagConstraints);

        jLabel14.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel14, NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.jLabel14.text")); // NOI18N
        jLabel14.setMaximumSize(null);
        jLabel14.setMinimumSize(null);
        jLabel14.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        jPanel2.add(jLabel14, gridBagConstraints);

        fldPlanVersions.setFont(THEMIS.fontTextfield);
        fldPlanVersions.setModel(new DefaultComboBoxModel<>());
        fldPlanVersions.setMaximumSize(null);
        fldPlanVersions.setMinimumSize(null);
        fldPlanVersions.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        jPanel2.add(fldPlanVersions, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        panelCalibMain.add(jPanel2, gridBagConstraints);

        btnDeleteVersion.setFont(THEMIS.fontButton);
        btnDeleteVersion.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/remove24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnDeleteVersion, NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.btnDeleteVersion.text")); // NOI18N
        btnDeleteVersion.setMaximumSize(null);
        btnDeleteVersion.setMinimumSize(null);
        btnDeleteVersion.setPreferredSize(null);
        btnDeleteVersion.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnDeleteVersionActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelCalibMain.add(btnDeleteVersion, gridBagConstraints);

        btnCreateNewVersion.setFont(THEMIS.fontButton);
        btnCreateNewVersion.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/add2_24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnCreateNewVersion, NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.btnCreateNewVersion.text")); // NOI18N
        btnCreateNewVersion.setMaximumSize(null);
        btnCreateNewVersion.setMinimumSize(null);
        btnCreateNewVersion.setPreferredSize(null);
        btnCreateNewVersion.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCreateNewVersionActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelCalibMain.add(btnCreateNewVersion, gridBagConstraints);

        lblNoDelete.setFont(THEMIS.fontLabel);
        lblNoDelete.setForeground(new Color(102, 102, 102));
        Mnemonics.setLocalizedText(lblNoDelete, NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.lblNoDelete.text")); // NOI18N
        lblNoDelete.setMaximumSize(null);
        lblNoDelete.setMinimumSize(null);
        lblNoDelete.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        panelCalibMain.add(lblNoDelete, gridBagConstraints);

        lblPlanversionCalibInfo1.setFont(THEMIS.fontLabelBold);
        Mnemonics.setLocalizedText(lblPlanversionCalibInfo1, NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.lblPlanversionCalibInfo1.text")); // NOI18N
        lblPlanversionCalibInfo1.setMaximumSize(null);
        lblPlanversionCalibInfo1.setMinimumSize(null);
        lblPlanversionCalibInfo1.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        panelCalibMain.add(lblPlanversionCalibInfo1, gridBagConstraints);

        lblPlanversionCalibInfo.setFont(THEMIS.fontLabelBold);
        Mnemonics.setLocalizedText(lblPlanversionCalibInfo, NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.lblPlanversionCalibInfo.text")); // NOI18N
        lblPlanversionCalibInfo.setMaximumSize(null);
        lblPlanversionCalibInfo.setMinimumSize(null);
        lblPlanversionCalibInfo.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        panelCalibMain.add(lblPlanversionCalibInfo, gridBagConstraints);

        jPanel3.setLayout(new GridBagLayout());

        jLabel13.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel13, NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.jLabel13.text")); // NOI18N
        jLabel13.setMaximumSize(null);
        jLabel13.setMinimumSize(null);
        jLabel13.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        jPanel3.add(jLabel13, gridBagConstraints);

        fldCalibMethod.setFont(THEMIS.fontLabel);
        // Index order matters: 0 none, 1 points, 2 coordinates, the values read by
        // updateCalibrationPanel, updateCalibrationSaveButton and savePlanCalibration.
        fldCalibMethod.setModel(new DefaultComboBoxModel<>(new String[] { project.getResourceText("calib.method.none"), project.getResourceText("calib.method.points"), project.getResourceText("calib.method.coordinates") }));
        fldCalibMethod.setMaximumSize(null);
        fldCalibMethod.setMinimumSize(null);
        fldCalibMethod.setPreferredSize(null);
        fldCalibMethod.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                fldCalibMethodItemStateChanged(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        jPanel3.add(fldCalibMethod, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        panelCalibMain.add(jPanel3, gridBagConstraints);

        panelCalibPoints.setLayout(new GridBagLayout());

        panelCalibCoord1.setLayout(new GridBagLayout());

        jLabel1.setFont(THEMIS.fontSubheading);
        Mnemonics.setLocalizedText(jLabel1, NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.jLabel1.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        panelCalibCoord1.add(jLabel1, gridBagConstraints);

        btnCalibPlan1.setFont(THEMIS.fontButton);
        btnCalibPlan1.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/plan.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnCalibPlan1, NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.btnCalibPlan1.text")); // NOI18N
        btnCalibPlan1.setMaximumSize(null);
        btnCalibPlan1.setMinimumSize(null);
        btnCalibPlan1.setPreferredSize(null);
        btnCalibPlan1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCalibPlan1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        panelCalibCoord1.add(btnCalibPlan1, gridBagConstraints);

        jLabel2.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel2, NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.jLabel2.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        panelCalibCoord1.add(jLabel2, gridBagConstraints);

        // Read-only: the plan points come only from a pick in the plan or from the stored
        // calibration.
        fldCalibPlan1.setEditable(false);
        fldCalibPlan1.setFont(THEMIS.fontTextfield);
        fldCalibPlan1.setText(NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.fldCalibPlan1.text")); // NOI18N
        fldCalibPlan1.setMaximumSize(null);
        fldCalibPlan1.setMinimumSize(null);
        fldCalibPlan1.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        panelCalibCoord1.add(fldCalibPlan1, gridBagConstraints);

        lblCalibCoord1.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(lblCalibCoord1, NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.lblCalibCoord1.text")); // NOI18N
        lblCalibCoord1.setMaximumSize(null);
        lblCalibCoord1.setMinimumSize(null);
        lblCalibCoord1.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        panelCalibCoord1.add(lblCalibCoord1, gridBagConstraints);

        fldCalibX1.setFont(THEMIS.fontTextfield);
        fldCalibX1.setText(NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.fldCalibX1.text")); // NOI18N
        fldCalibX1.setMaximumSize(null);
        fldCalibX1.setMinimumSize(null);
        fldCalibX1.setPreferredSize(null);
        // Each key release in the four coordinate fields rechecks whether save can be enabled.
        fldCalibX1.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                updateCalibSaveHandler(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        panelCalibCoord1.add(fldCalibX1, gridBagConstraints);

        fldCalibY1.setFont(THEMIS.fontTextfield);
        fldCalibY1.setText(NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.fldCalibY1.text")); // NOI18N
        fldCalibY1.setMaximumSize(null);
        fldCalibY1.setMinimumSize(null);
        fldCalibY1.setPreferredSize(null);
        fldCalibY1.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                updateCalibSaveHandler(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        panelCalibCoord1.add(fldCalibY1, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        panelCalibPoints.add(panelCalibCoord1, gridBagConstraints);

        panelCalibCoord2.setLayout(new GridBagLayout());

        jLabel7.setFont(THEMIS.fontSubheading);
        Mnemonics.setLocalizedText(jLabel7, NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.jLabel7.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        panelCalibCoord2.add(jLabel7, gridBagConstraints);

        btnCalibPlan2.setFont(THEMIS.fontButton);
        btnCalibPlan2.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/plan.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnCalibPlan2, NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.btnCalibPlan2.text")); // NOI18N
        btnCalibPlan2.setToolTipText(NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.btnCalibPlan2.toolTipText")); // NOI18N
        btnCalibPlan2.setMaximumSize(null);
        btnCalibPlan2.setMinimumSize(null);
        btnCalibPlan2.setPreferredSize(null);
        btnCalibPlan2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCalibPlan2ActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        panelCalibCoord2.add(btnCalibPlan2, gridBagConstraints);

        jLabel8.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel8, NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.jLabel8.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        panelCalibCoord2.add(jLabel8, gridBagConstraints);

        fldCalibPlan2.setEditable(false);
        fldCalibPlan2.setFont(THEMIS.fontTextfield);
        fldCalibPlan2.setText(NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.fldCalibPlan2.text")); // NOI18N
        fldCalibPlan2.setMaximumSize(null);
        fldCalibPlan2.setMinimumSize(null);
        fldCalibPlan2.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        panelCalibCoord2.add(fldCalibPlan2, gridBagConstraints);

        lblCalibCoord2.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(lblCalibCoord2, NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.lblCalibCoord2.text")); // NOI18N
        lblCalibCoord2.setMaximumSize(null);
        lblCalibCoord2.setMinimumSize(null);
        lblCalibCoord2.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        panelCalibCoord2.add(lblCalibCoord2, gridBagConstraints);

        fldCalibX2.setFont(THEMIS.fontTextfield);
        fldCalibX2.setText(NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.fldCalibX2.text")); // NOI18N
        fldCalibX2.setMaximumSize(null);
        fldCalibX2.setMinimumSize(null);
        fldCalibX2.setPreferredSize(null);
        fldCalibX2.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                updateCalibSaveHandler(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        panelCalibCoord2.add(fldCalibX2, gridBagConstraints);

        fldCalibY2.setFont(THEMIS.fontTextfield);
        fldCalibY2.setText(NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.fldCalibY2.text")); // NOI18N
        fldCalibY2.setMaximumSize(null);
        fldCalibY2.setMinimumSize(null);
        fldCalibY2.setPreferredSize(null);
        fldCalibY2.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                updateCalibSaveHandler(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        panelCalibCoord2.add(fldCalibY2, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        panelCalibPoints.add(panelCalibCoord2, gridBagConstraints);

        jButton1.setFont(THEMIS.fontButton);
        Mnemonics.setLocalizedText(jButton1, NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.jButton1.text")); // NOI18N
        jButton1.setMaximumSize(null);
        jButton1.setMinimumSize(null);
        jButton1.setPreferredSize(null);
        // Shows the current calibration points again, without the force flag.
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        panelCalibPoints.add(jButton1, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        panelCalibMain.add(panelCalibPoints, gridBagConstraints);

        btnCalibSave.setFont(THEMIS.fontButton);
        btnCalibSave.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnCalibSave, NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.btnCalibSave.text")); // NOI18N
        btnCalibSave.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnCalibSave.setMaximumSize(null);
        btnCalibSave.setMinimumSize(null);
        btnCalibSave.setPreferredSize(null);
        btnCalibSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCalibSaveActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelCalibMain.add(btnCalibSave, gridBagConstraints);

        btnCalibRemove.setFont(THEMIS.fontButton);
        btnCalibRemove.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/remove24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnCalibRemove, NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.btnCalibRemove.text")); // NOI18N
        btnCalibRemove.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnCalibRemove.setMaximumSize(null);
        btnCalibRemove.setMinimumSize(null);
        btnCalibRemove.setPreferredSize(null);
        btnCalibRemove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCalibRemoveActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelCalibMain.add(btnCalibRemove, gridBagConstraints);

        // Empty filler with weighty 1 takes the spare height, so the calibration controls stay at
        // the top.
        Mnemonics.setLocalizedText(lblEmpty, NbBundle.getMessage(ManagerTopComponent.class, "ManagerTopComponent.lblEmpty.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        panelCalibMain.add(lblEmpty, gridBagConstraints);

        GroupLayout calibPanelLayout = new GroupLayout(calibPanel);
        calibPanel.setLayout(calibPanelLayout);
        calibPanelLayout.setHorizontalGroup(calibPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(panelCalibMain, GroupLayout.DEFAULT_SIZE, 456, Short.MAX_VALUE)
        );
        calibPanelLayout.setVerticalGroup(calibPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(panelCalibMain, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        // The component is at most 600 wide and prefers 300 by 598.
        setMaximumSize(new Dimension(600, 32767));
        setMinimumSize(new Dimension(10, 0));
        setName(""); // NOI18N
        setPreferredSize(new Dimension(300, 598));

        mainPanel.setLayout(new BorderLayout());

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(mainPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(mainPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
    }// </editor-fold>

    /**
     * Creates a plan, under the selected building if any, and opens the plan editor: with no files
     * for a blank plan, with one file for a single plan, with several for a batch. Afterwards the
     * stored expansion is reapplied and node, the intended parent or building, is selected.
     * Viewers are refused, as is the BSbuch check when 15 or more plans already exist.
     */
    private void addPlan(List<File> files) {
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        if (ThemisLicense.isActionLimitedForBSbuch(app, (project.getPlans().size() >= 15), "license.too-many-plans")) {
            return;
        }
        CmsPlan newPlan;
        DefaultMutableTreeNode node = getTreeSelectionNode();

        // Without a current building the plan gets building id -1 and the no-building group is
        // selected afterwards.
        if (currentBuilding == null) {
            newPlan = project.createPlan(-1);
            node = noBuildingRoot;
        } else {
            newPlan = project.createPlan(currentBuilding.getId());
            // With a building and a plan selected, the selected plan's parent is selected
            // afterwards; with only a building selected, node stays on that building.
            if (currentPlanSelection != null) {
                if (node == null) {
                    node = noBuildingRoot;
                } else {
                    node = (DefaultMutableTreeNode) node.getParent();
                }
            }
        }

        if (newPlan != null) {
// set a count of imported plans
            int countPlan = 0;

            if (files == null) {
                countPlan = ThemisActions.editPlan(newPlan, false);
            } else if (files.size() == 1) {
                countPlan = ThemisActions.editPlan(newPlan, files.get(0), false);
            } else {
                countPlan = ThemisActions.editPlan(newPlan, files);
            }

            // countPlan is the editor's count of imported plans; more than one means several new
            // plans, which a full loadPlans puts into the tree.
            if (countPlan > 1) {
                loadPlans();
            } else {
                // When the editor did not save the plan, nothing is logged and no long-side value
                // is stored.
                if (newPlan.isSaved()) {
                    tree.setExpandsSelectedPaths(true);
                    treemodel.reload();
                    app.setPlanLongside("" + newPlan.getPlanLongside());
                    project.createActionLog("plan_create", newPlan.getId(), "");
                }
            }
        }
        String treeState = project.getProjectProperty("system.tree.plan", "");
        THEMIS.applyTreeExpansionState(tree, treeState);
        if (node != null) {
            tree.setSelectionPath(new TreePath(node.getPath()));
        }
    }

    private void btnAddPlanActionPerformed(ActionEvent evt) {
        addPlan(null);
    }

    private void btnAddBuildingActionPerformed(ActionEvent evt) {
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        if (ThemisLicense.isActionDeniedForBSbuch(app)) {
            return;
        }
        CreateBuildingPanel panel = new CreateBuildingPanel();
        panel.showDialog();
        // After a building is created the tree is rebuilt with it selected, and PLAN_SAVED is
        // broadcast through from(this, ...).
        if (panel.isBuildingCreated()) {
            reloadPlans(panel.getBuildingId());
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_SAVED.from(this, "building created"));
        }
    }

    private void treeValueChanged(TreeSelectionEvent evt) {
        applyTreeSelection();
    }

    /**
     * Arms slot 1 and broadcasts the start of a point pick with this as reference; the point comes
     * back as CREATE_POINT_IN_PLAN_DONE in onAction.
     */
    private void btnCalibPlan1ActionPerformed(ActionEvent evt) {
        calibPoint = 1;
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.CREATE_POINT_IN_PLAN_START.setReference(this));
    }

    private void btnCalibPlan2ActionPerformed(ActionEvent evt) {
        calibPoint = 2;
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.CREATE_POINT_IN_PLAN_START.setReference(this));
    }

    /**
     * Search results are reset after the calibration changes.
     */
    private void btnCalibSaveActionPerformed(ActionEvent evt) {
        savePlanCalibration();
        ThemisApplication.getInstance().getFilter().resetSearchResult();
    }

    private void btnCalibRemoveActionPerformed(ActionEvent evt) {
        removePlanCalibration();
        ThemisApplication.getInstance().getFilter().resetSearchResult();
    }

    /**
     * Each collapse or expand stores the whole expansion state in the project property
     * system.tree.plan, which loadPlans, addPlan and onAction reapply after rebuilding.
     */
    private void treeTreeCollapsed(TreeExpansionEvent evt) {
        if (project.isOpen() && (project != null)) {
            project.setProjectProperty("system.tree.plan", THEMIS.getTreeExpansionState(tree));
        }
    }

    private void treeTreeExpanded(TreeExpansionEvent evt) {
        if (project.isOpen() && (project != null)) {
            project.setProjectProperty("system.tree.plan", THEMIS.getTreeExpansionState(tree));
        }
    }

    private void btnCreateNewVersionActionPerformed(ActionEvent evt) {
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        // updatePlan first, so the editor gets the plan for currentPlan even when plan was stale.
        updatePlan();
        if (plan != null) {
            ThemisActions.editPlan(plan, true);
        }
    }

    private void jButton1ActionPerformed(ActionEvent evt) {
        updateCalibPoints(false);
    }

    /**
     * Broadcasts both calibration points, point 1 first, for display. The flag is Boolean true
     * when forceShow is set and null otherwise, never false.
     */
    private void updateCalibPoints(boolean forceShow) {
        ArrayList<Point> points = new ArrayList<Point>();
        points.add(new Point(calibPlanX1, calibPlanY1));
        points.add(new Point(calibPlanX2, calibPlanY2));
        ThemisActionProvider.getInstance().invokeAction(
                ThemisAction.ACTION_SHOW_CALIBPOINT.setReference(points).setFlag((forceShow ? true : null)),
                true);
    }

    private void fldCalibMethodItemStateChanged(ItemEvent evt) {
        if (fldCalibMethodTrigger) {
            // A combo box change fires DESELECTED for the old entry and SELECTED for the new one;
            // only SELECTED rebuilds, so one change gives one rebuild, and nothing is saved until
            // the save button is used.
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                updateCalibrationPanel(false, fldCalibMethod.getSelectedIndex());
            }
        }
    }

    private void btnDeleteVersionActionPerformed(ActionEvent evt) {
        deleteCurrentPlanVersion();
    }

    /**
     * Double-click edits whatever the selection fields hold; the viewer check happens inside
     * editPlan.
     */
    private void treeMouseClicked(MouseEvent evt) {
        if (evt.getClickCount() == 2) {
            editPlan();
        }
    }

    private void btnEditActionPerformed(ActionEvent evt) {
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        editPlan();
    }

    private void btnRemoveActionPerformed(ActionEvent evt) {
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        deletePlan();
    }

    private void btnUserActionActionPerformed(ActionEvent evt) {
        showActionMenu();
    }

    private void updateCalibSaveHandler(KeyEvent evt) {
        updateCalibrationSaveButton();
    }

    /**
     * Up is step -1 and down step +1 through updatePlanSort.
     */
    private void btnMoveUpActionPerformed(ActionEvent evt) {
        updatePlanSort(-1);
    }

    private void btnMoveDownActionPerformed(ActionEvent evt) {
        updatePlanSort(1);
    }

    /**
     * With an open project the tree is rebuilt and buttons refreshed. The accordion is always
     * rebuilt, so the calibration bar follows the license at the time the window opens, and the
     * last selected plan is selected again by id.
     */
    @Override
    public void componentOpened() {
// check if project exists (will be initialised on bootup)
        if ((app.getProject() != null) && (app.getProject().isOpen())) {
            loadPlans();
            updateActions();
        }
        initialiseAccordion();
        if (currentPlan != null) {
            this.setTreeSelection(currentPlan.getId());
        }
    }

    @Override
    public void componentClosed() {

    }

    @Override
    public void componentHidden() {

    }

    @Override
    public void componentShowing() {

    }

    /**
     * Writes only a version marker with the value "1.0"; no tree or selection state is stored
     * through it.
     */
    void writeProperties(Properties properties) {

        properties.setProperty("version", "1.0");
    }

    void readProperties(Properties properties) {
        @SuppressWarnings("unused")
        String version = properties.getProperty("version");
    }

    /**
     * Buildings appear in the tree only when the license level is exactly FULL, the same exact
     * match initialiseAccordion uses for the calibration bar.
     */
    private boolean allowBuildings() {
        return ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.FULL);
    }

    /**
     * *********************************************************************
     *
     * INNER CLASSES
     *
     **********************************************************************
     */
    class PlanTreeRenderer extends DefaultTreeCellRenderer {

        public PlanTreeRenderer() {
        }

        /**
         * Keeps the default renderer's label and colours, then sets icon and tooltip: elements
         * with code "plan" get the plan icon, every other element, in practice buildings, gets the
         * building icon, and the no-building group, a String node other than root, also gets the
         * building icon with its own tooltip.
         */
        @Override
        public Component getTreeCellRendererComponent(
                JTree tree,
                Object value,
                boolean sel,
                boolean expanded,
                boolean leaf,
                int row,
                boolean hasFocus) {

            super.getTreeCellRendererComponent(tree, value, sel,
                    expanded, leaf, row, hasFocus);
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            // Buildings and plans are told apart by element code here, while applyTreeSelection
            // tests for "location"; both agree as long as the tree holds only these two codes.
            if (node.getUserObject() instanceof CmsElementSummary) {
                CmsElementSummary ele = (CmsElementSummary) node.getUserObject();

                if ("plan".equals(ele.getElementcode())) {
                    setIcon(iconPlan);
                    setToolTipText(bundle.getString("ManagerTopComponent.isMap.text"));
                } else {
                    setIcon(iconBuilding);
                    setToolTipText(bundle.getString("ManagerTopComponent.isBuilding.text"));
                }

            } else if (node != root) {
                // Root is excluded, as it keeps the default look and is hidden anyway by
                // setRootVisible(false).
                setIcon(iconBuilding);
                setToolTipText(bundle.getString("ManagerTopComponent.noBuildingDefined.text"));
            }

            return this;
        }
    }
}
