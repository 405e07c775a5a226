/*
 * Shows one plan's title and, on demand, a calibration section for managing the plan's versions
 * (planfiles) and its calibration. The constructor builds the Swing components and then calls
 * populate, which redraws the panel from the stored plan. Each user action (switching, deleting or
 * creating a version, saving or removing calibration) works on the lazily loaded CmsPlan. These
 * actions reload the plan, change it, save it, and then announce the change through
 * ThemisActionProvider. Afterwards populate runs again, so the widgets always mirror the saved
 * state rather than the last click.
 */
package at.grid.themis.application.planviewer.planlist;

import at.grid.cms.element.CmsElementSummary;
import at.grid.gui.Point;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.action.ThemisActions;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

/**
 * Panel containing summary information about a CmsPlan and its planfiles.
 */
public class PlanPanel extends JPanel {

    /**
     * Source of the title shown in every populate call, and of the plan element that getPlan loads
     * on first need.
     */
    CmsElementSummary planSummary;
    /**
     * Stays null until getPlan runs, which happens when the calibration section is first shown or
     * calibration is removed. Version switching, deleting, creating and saving calibration all do
     * nothing, or warn, while it is null.
     */
    CmsPlan plan;
    /**
     * Starts false, so the constructor's populate only sets the title; btnToggleCalib flips it and
     * repopulates.
     */
    boolean calibVisible = false;
    /**
     * Set to 1 or 2 by the two locate buttons just before the point-picking action starts,
     * recording which calibration point the pick is for.
     */
    int calibPoint;
    /**
     * Plan coordinates of the two calibration points, passed on by savePlanCalibration and
     * updateCalibPoints. They are package-private, so other code in this package can set them;
     * this class itself only reads them.
     */
    double calibPlanX1;
    double calibPlanY1;
    double calibPlanX2;
    double calibPlanY2;
    /**
     * Kept in a field so populate can detach and reattach the very same listener instance around
     * its refill of the version combo box.
     */
    private ItemListener planVersionChanged;

    /** Creates new form PlanPanel */
    public PlanPanel(CmsElementSummary planSummary) {
        // Must run first, because populate and the listener work on the components it creates.
        initComponents();
        this.planSummary = planSummary;
        // The listener is built before populate runs, because populate removes and re-adds it
        // whenever the calibration section is visible.
        planVersionChanged = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                changePlanVersion();
            }
        };
        populate();
    }

    /**
     * Loads the element behind the summary once and caches it in the plan field, so later calls
     * reuse the same object and reload it explicitly when fresh data is needed.
     */
    private CmsPlan getPlan() {
        if (this.plan == null) {
            this.plan = (CmsPlan) planSummary.getElement();
        }
        return plan;
    }

    /**
     * Reads the current plan summary and shows its title.
     * If the calibration panel is visible, also fills the list of plan versions.
     */
    public void populate() {
        // plan properties
        this.lblPlanTitle.setText(planSummary.getTitle());
        // The calibration panel's visibility follows the toggle flag on every call, so populate
        // alone is enough to show or hide it.
        panelCalib.setVisible(calibVisible);
        // Version list and button state are filled only while the section is visible; a hidden
        // section keeps stale contents until it is shown again.
        if (calibVisible) {
            // plan versions and calibration state
            getPlan();
            // Detached while the list is rebuilt, because adding the first element to an empty
            // DefaultComboBoxModel and calling setSelectedItem both fire item events. Each event
            // would otherwise run changePlanVersion, reloading and saving the plan and calling
            // populate again from inside this loop.
            fldPlanVersions.removeItemListener(planVersionChanged);
            ((DefaultComboBoxModel) fldPlanVersions.getModel()).removeAllElements();
            // Every planfile becomes one entry. The entry whose id equals the plan's current
            // planfile id is selected; if none matches, the first added entry stays selected. For
            // example, with planfiles 7, 9 and 12 and current id 9, the second entry ends up
            // selected.
            List<CmsElementSummary> planfiles = plan.getPlanfiles();
            for (CmsElementSummary planfile : planfiles) {
                ((DefaultComboBoxModel) fldPlanVersions.getModel()).addElement(planfile);
                if (planfile.getId() == plan.getCurrentPlanfileId()) {
                    fldPlanVersions.setSelectedItem(planfile);
                }
            }
            // Reattached only after the list matches the plan, so from here on only real user
            // selections trigger a version change.
            fldPlanVersions.addItemListener(planVersionChanged);

            boolean isCalibrated = plan.isCalibrated();
            boolean isCurrentCalibrated = plan.getCurrentPlanfileElement().isCalibrated();
            boolean isCalibrationBase = plan.isCurrentPlanfileCalibrationBase();
            // The save button state is recomputed on each populate, so it reflects the two
            // calibration text fields as they stand after the refill.
            updateCalibrationSaveButton();
        }
    }

    /**
     * Deletes the plan's current version after the user confirms, then switches the plan to
     * whatever version the rebuilt list selects.
     */
    private void deleteCurrentPlanVersion() {
        // Refuses silently when the plan is not loaded, when it has fewer than two planfiles (so a
        // plan always keeps at least one), or when the license level is below FULL.
        if (this.plan == null
                || this.plan.getPlanfiles().size() < 2
                || ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL)) {
            return;
        }
        if (!Dialogs.getInstance().showConfirmDialog("dialog.deletePlanVersion.text", "dialog.deletePlanVersion.title")) {
            return;
        }
        // Delete and save happen before populate so the refilled list no longer contains the
        // removed version.
        plan.deleteCurrentPlanfile();
        plan.save();
        populate();
        // Called explicitly because populate detaches the listener, so the selection it makes
        // after the deletion fires no event. This call then stores that selection as the plan's
        // current version and announces it.
        changePlanVersion();
    }

    /**
     * Makes the version chosen in the combo box the plan's current planfile and tells the rest of
     * the application that this plan was selected again. It does nothing while the plan is not
     * loaded.
     */
    private void changePlanVersion() {
        if (plan != null) {
            CmsElementSummary v = (CmsElementSummary) fldPlanVersions.getSelectedItem();
            if (v != null) {
                // Reloaded before the change, so the save writes the new current planfile over
                // freshly read data rather than over an older in-memory copy.
                plan.reload();
                plan.setCurrentPlanfile(v.getId());
                plan.save();
                // Fired only after the save, so listeners handling PLAN_SELECTED see the plan with
                // its new current version already stored.
                ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_SELECTED.setId(plan.getId()).from(this, "new plan selected"));
            }
            // Runs even when nothing was selected, so the widgets are redrawn from the plan in
            // either case.
            populate();
        }
    }

    /**
     * Enables saving only while both calibration point fields contain text. For example, if the
     * first field holds a point and the second is still blank, the button stays disabled.
     */
    private void updateCalibrationSaveButton() {
        btnCalibSave.setEnabled(!"".equals(fldCalibPlan1.getText()) && !"".equals(fldCalibPlan2.getText()));
    }

    /**
     * Stores the two calibration points on the plan, logs the change in the project, and announces
     * that the plan was saved. Without a loaded plan it shows a warning dialog instead.
     */
    private void savePlanCalibration() {
        if (plan == null) {
            ThemisApplication.getInstance().getDialog().showWarningDialog("NO_PLAN");
            return;
        }
        // Reloaded first, so the calibration is applied to the current stored state of the plan.
        plan.reload();
        String calibMethodText = "";

        // save calibration points
        plan.updateCalibration(1, calibPlanX1, calibPlanY1, calibPlanX2, calibPlanY2, 0.0, 0.0, 100.0, 100.0);
        plan.save();
        // The log entry carries the plan id and a method description; it is written only after the
        // save succeeds without throwing.
        ThemisApplication.getInstance().getProject().createActionLog("plan_calibrated", plan.getId(), "Method: " + calibMethodText);
        // PLAN_SAVED tells other parts of the application to pick up the changed plan. The
        // populate call afterwards refreshes this panel.
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_SAVED.setId(plan.getId()));
        populate();
    }

    /**
     * Clears the plan's calibration, then logs and announces the change in the same way
     * savePlanCalibration does.
     */
    private void removePlanCalibration() {
        // Called because this path does not check for a null plan; loading the plan here keeps the
        // following calls from running on null.
        getPlan();
        plan.reload();
        plan.removeCalibration();
        plan.save();
        ThemisApplication.getInstance().getProject().createActionLog("plan_calibrationremoved", plan.getId(), "");
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_SAVED.setId(plan.getId()));
        populate();
    }

    /**
     * Sends both calibration points to whatever handles ACTION_SHOW_CALIBPOINT. With forceShow the
     * flag is true; otherwise it is null rather than false.
     */
    private void updateCalibPoints(boolean forceShow) {
        // The list order is fixed: point 1 first, then point 2, matching the order of the
        // calibration fields.
        ArrayList<Point> points = new ArrayList<Point>();
        points.add(new Point(calibPlanX1, calibPlanY1));
        points.add(new Point(calibPlanX2, calibPlanY2));
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.ACTION_SHOW_CALIBPOINT.setReference(points).setFlag(forceShow ? Boolean.valueOf(true) : null), true);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Builds the panel. Its first row holds a checkbox, the bold title and the toggle button.
        // Under it sits panelCalib, which has three stacked rows: the version combo box with its
        // delete and new-version buttons, the two calibration point fields with their locate
        // buttons, and the show-points, save and remove buttons.
        jCheckBox1 = new javax.swing.JCheckBox();
        lblPlanTitle = new javax.swing.JLabel();
        btnToggleCalib = new javax.swing.JButton();
        panelCalib = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        jLabel14 = new javax.swing.JLabel();
        fldPlanVersions = new javax.swing.JComboBox<CmsElementSummary>();
        btnDeleteVersion = new javax.swing.JButton();
        btnCreateNewVersion = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        fldCalibPlan1 = new javax.swing.JTextField();
        btnCalibPlan1 = new javax.swing.JButton();
        jLabel7 = new javax.swing.JLabel();
        fldCalibPlan2 = new javax.swing.JTextField();
        btnCalibPlan2 = new javax.swing.JButton();
        jPanel3 = new javax.swing.JPanel();
        btnShowHidePoints = new javax.swing.JButton();
        btnCalibSave = new javax.swing.JButton();
        btnCalibRemove = new javax.swing.JButton();

        // Every child is placed with GridBagConstraints, and a REMAINDER gridwidth ends the
        // current row, so the order of the add calls decides the layout.
        setLayout(new java.awt.GridBagLayout());

        org.openide.awt.Mnemonics.setLocalizedText(jCheckBox1, org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.jCheckBox1.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jCheckBox1, gridBagConstraints);

        lblPlanTitle.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(lblPlanTitle, org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.lblPlanTitle.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(lblPlanTitle, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(btnToggleCalib, org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnToggleCalib.text")); // NOI18N
        btnToggleCalib.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnToggleCalibActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        // The toggle button ends the first row, so panelCalib, which is added last, starts on a
        // new row below it.
        add(btnToggleCalib, gridBagConstraints);

        panelCalib.setLayout(new java.awt.GridBagLayout());

        jPanel1.setLayout(new java.awt.GridBagLayout());

        jLabel14.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel14, org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.jLabel14.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(jLabel14, gridBagConstraints);

        fldPlanVersions.setFont(THEMIS.fontTextfield);
        // The combo box starts with an empty DefaultComboBoxModel, which populate casts to that
        // type before clearing and refilling it.
        fldPlanVersions.setModel(new javax.swing.DefaultComboBoxModel<CmsElementSummary>());
        fldPlanVersions.setMinimumSize(new java.awt.Dimension(5, 26));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(fldPlanVersions, gridBagConstraints);

        btnDeleteVersion.setFont(THEMIS.fontButton);
        // Icons are loaded from the classpath; getResource returns null if the file is missing,
        // and the ImageIcon constructor then fails.
        btnDeleteVersion.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/remove24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnDeleteVersion, org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnDeleteVersion.text")); // NOI18N
        btnDeleteVersion.setMinimumSize(new java.awt.Dimension(10, 40));
        btnDeleteVersion.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDeleteVersionActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(btnDeleteVersion, gridBagConstraints);

        btnCreateNewVersion.setFont(THEMIS.fontButton);
        btnCreateNewVersion.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/add2_24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCreateNewVersion, org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnCreateNewVersion.text")); // NOI18N
        btnCreateNewVersion.setMinimumSize(new java.awt.Dimension(10, 40));
        btnCreateNewVersion.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCreateNewVersionActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(btnCreateNewVersion, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        panelCalib.add(jPanel1, gridBagConstraints);

        jPanel2.setLayout(new java.awt.GridBagLayout());

        jLabel2.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.jLabel2.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel2.add(jLabel2, gridBagConstraints);

        // Not editable by the user, so the only text these fields show is what code sets on them,
        // starting with the bundle text.
        fldCalibPlan1.setEditable(false);
        fldCalibPlan1.setFont(THEMIS.fontTextfield);
        fldCalibPlan1.setText(org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.fldCalibPlan1.text")); // NOI18N
        fldCalibPlan1.setMinimumSize(new java.awt.Dimension(5, 24));
        fldCalibPlan1.setPreferredSize(new java.awt.Dimension(285, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel2.add(fldCalibPlan1, gridBagConstraints);

        btnCalibPlan1.setFont(THEMIS.fontButton);
        btnCalibPlan1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/locateInPlan24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCalibPlan1, org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnCalibPlan1.text")); // NOI18N
        btnCalibPlan1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCalibPlan1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel2.add(btnCalibPlan1, gridBagConstraints);

        jLabel7.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel7, org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.jLabel7.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel2.add(jLabel7, gridBagConstraints);

        // Same read-only setup as the first point field; together the two fields decide whether
        // the save button is enabled.
        fldCalibPlan2.setEditable(false);
        fldCalibPlan2.setFont(THEMIS.fontTextfield);
        fldCalibPlan2.setText(org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.fldCalibPlan2.text")); // NOI18N
        fldCalibPlan2.setMinimumSize(new java.awt.Dimension(5, 24));
        fldCalibPlan2.setPreferredSize(new java.awt.Dimension(285, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel2.add(fldCalibPlan2, gridBagConstraints);

        btnCalibPlan2.setFont(THEMIS.fontButton);
        btnCalibPlan2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/locateInPlan24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCalibPlan2, org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnCalibPlan2.text")); // NOI18N
        btnCalibPlan2.setToolTipText(org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnCalibPlan2.toolTipText")); // NOI18N
        btnCalibPlan2.setMinimumSize(new java.awt.Dimension(5, 32));
        btnCalibPlan2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCalibPlan2ActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel2.add(btnCalibPlan2, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        panelCalib.add(jPanel2, gridBagConstraints);

        jPanel3.setLayout(new java.awt.GridBagLayout());

        btnShowHidePoints.setFont(THEMIS.fontButton);
        btnShowHidePoints.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/createPoint24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnShowHidePoints, org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnShowHidePoints.text")); // NOI18N
        btnShowHidePoints.setMinimumSize(new java.awt.Dimension(10, 32));
        btnShowHidePoints.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnShowHidePointsActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel3.add(btnShowHidePoints, gridBagConstraints);

        btnCalibSave.setFont(THEMIS.fontButton);
        btnCalibSave.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCalibSave, org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnCalibSave.text")); // NOI18N
        btnCalibSave.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnCalibSave.setMinimumSize(new java.awt.Dimension(5, 30));
        btnCalibSave.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCalibSaveActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        // Its weightx of 1.0 takes up the spare width of the button row, pushing the save and
        // remove buttons to the right edge.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel3.add(btnCalibSave, gridBagConstraints);

        btnCalibRemove.setFont(THEMIS.fontButton);
        btnCalibRemove.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/remove24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCalibRemove, org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnCalibRemove.text")); // NOI18N
        btnCalibRemove.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnCalibRemove.setMinimumSize(new java.awt.Dimension(5, 30));
        btnCalibRemove.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCalibRemoveActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel3.add(btnCalibRemove, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        panelCalib.add(jPanel3, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        // gridx 1 places the calibration section under the title column rather than under the
        // checkbox.
        add(panelCalib, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Delegates to deleteCurrentPlanVersion, which applies the license, count and confirmation
     * checks itself.
     */
    private void btnDeleteVersionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDeleteVersionActionPerformed
        deleteCurrentPlanVersion();
    }//GEN-LAST:event_btnDeleteVersionActionPerformed

    private void btnCreateNewVersionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCreateNewVersionActionPerformed
        // Viewer-level licenses stop here before anything is opened.
        if (ThemisLicense.isActionDeniedForViewer(ThemisApplication.getInstance())) {
            return;
        }

        // create new plan version
        if (plan != null) {
            // Hands the loaded plan to ThemisActions.editPlan with true as the second argument;
            // nothing happens while the plan is not loaded.
            ThemisActions.editPlan(plan, true);
        }
    }//GEN-LAST:event_btnCreateNewVersionActionPerformed

    /**
     * Records point 1 as the target, then starts point picking with this panel as the action's
     * reference, so the handler can reach back to this panel.
     */
    private void btnCalibPlan1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCalibPlan1ActionPerformed
        calibPoint = 1;
        ThemisActionProvider.getInstance().invokeAction(at.grid.themis.ontology.action.ThemisAction.CREATE_POINT_IN_PLAN_START.setReference(this));
    }//GEN-LAST:event_btnCalibPlan1ActionPerformed

    /**
     * Same as the first locate button, but records point 2 as the target.
     */
    private void btnCalibPlan2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCalibPlan2ActionPerformed
        calibPoint = 2;
        ThemisActionProvider.getInstance().invokeAction(at.grid.themis.ontology.action.ThemisAction.CREATE_POINT_IN_PLAN_START.setReference(this));
    }//GEN-LAST:event_btnCalibPlan2ActionPerformed

    private void btnCalibSaveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCalibSaveActionPerformed
        // Saves first, then resets the application filter's search result, so the reset happens
        // after the plan is stored.
        savePlanCalibration();
        ThemisApplication.getInstance().getFilter().resetSearchResult();
    }//GEN-LAST:event_btnCalibSaveActionPerformed

    private void btnCalibRemoveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCalibRemoveActionPerformed
        // Mirrors the save handler: removes the calibration, then resets the filter's search
        // result.
        removePlanCalibration();
        ThemisApplication.getInstance().getFilter().resetSearchResult();
    }//GEN-LAST:event_btnCalibRemoveActionPerformed

    private void btnShowHidePointsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnShowHidePointsActionPerformed
        // Passes false, so the point action gets a null flag rather than a forced show.
        updateCalibPoints(false);
    }//GEN-LAST:event_btnShowHidePointsActionPerformed

    private void btnToggleCalibActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnToggleCalibActionPerformed
        // Flipping the flag alone does not change the view; populate applies it and, when the
        // section is shown, loads the plan and fills the version list.
        calibVisible = !calibVisible;
        populate();
    }//GEN-LAST:event_btnToggleCalibActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnCalibPlan1;
    private javax.swing.JButton btnCalibPlan2;
    private javax.swing.JButton btnCalibRemove;
    private javax.swing.JButton btnCalibSave;
    private javax.swing.JButton btnCreateNewVersion;
    private javax.swing.JButton btnDeleteVersion;
    private javax.swing.JButton btnShowHidePoints;
    private javax.swing.JButton btnToggleCalib;
    private javax.swing.JTextField fldCalibPlan1;
    private javax.swing.JTextField fldCalibPlan2;
    private javax.swing.JComboBox<CmsElementSummary> fldPlanVersions;
    private javax.swing.JCheckBox jCheckBox1;
    private javax.swing.JLabel jLabel14;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JLabel lblPlanTitle;
    private javax.swing.JPanel panelCalib;
    // End of variables declaration//GEN-END:variables
}
