/*
 * Builds one row of a Swing location list: a colored status strip holding a selection checkbox, an
 * optional icon, a bold number and title line, and a second line with two texts. One constructor
 * takes ready-made values and a numeric color level; the other reads a DataRecord, fills text
 * templates through a Placeholder and lets a ColorOption pick the strip color. Mouse presses
 * either make this row the only selected one or, on a double click, open the location editor. User
 * checkbox changes go to the project's selection manager and fire SELECTION_CHANGED, while
 * setSelectCheckbox changes the box without doing so. A row turned into a header by setAsHeader
 * instead forwards its checkbox to LocationListPanel.selectAllLocations.
 */
package at.grid.themis.application.observation;

import at.grid.themis.application.LocationObservationDialog;
import at.grid.themis.application.ThemisColors;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class LocationListSingleEntryPanel extends javax.swing.JPanel {

    /**
     * Location id used to load the element for editing and to register selection; isSelected
     * reports false whenever it is 0 or negative.
     */
    private long id;
    /**
     * Raised only while setSelectCheckbox changes the box, so the item listener skips the
     * selection manager and the select-all call for those changes.
     */
    private boolean ignoreItemChanged = false;
    /**
     * Set only by setAsHeader; makes handleClick ignore presses and turns the checkbox into a
     * select-all switch.
     */
    private boolean isHeader = false;
    /**
     * Owning list, used only by a header row to select or deselect all locations; the listener
     * checks it for null.
     */
    private LocationListPanel dataProvider = null;

    //reselect stuff when selection is empty
    private long selectedObservationId;

    /**
     * Value-based constructor: the caller supplies texts, icon file and a color level from 1 to 3.
     */
    public LocationListSingleEntryPanel(long id, String nr, String textRight,
        String title, String textLeft,
        String iconfile, int colorlevel, LocationListPanel mainWindow) {

        // Must run first, because initialise writes to the labels and panels this call creates.
        initComponents();
        dataProvider = mainWindow;
        initialise(id, nr, textRight, title, textLeft, iconfile, colorlevel);
    }

    /**
     * Record-based constructor: texts come from templates applied to the record, and the strip
     * color comes from the ColorOption.
     */
    public LocationListSingleEntryPanel(at.grid.themis.ontology.report.Placeholder placeholder,
            String contentleft, String contentright, at.grid.cms.storage.DataRecord item, at.grid.themis.ontology.ColorOption colorOption,
            LocationListPanel mainWindow) {

        initComponents();
        dataProvider = mainWindow;
        initialise(placeholder, contentleft, contentright, item, colorOption);
    }

    private void initialise(long id, String nr, String textRight,
        String title, String textLeft,
        String iconfile, int colorlevel) {

        // The icon column is shown only when the "icon" location attribute is in use in the
        // settings; this is checked once, when the row is built.
        lblIcon.setVisible(ThemisApplication.getInstance().getSettings().getLocationAttribute("icon").isUsed());

        this.id = id;

        // The press event is used because it carries the click count: a double click gives a press
        // with count 1, which selects the row, then one with count 2, which opens the editor.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
            }

            @Override
            public void mousePressed(MouseEvent e) {
                handleClick(e);
            }
        });

        setContent(nr, textRight, title, textLeft, iconfile);
        // 1 and 2 give the due and overdue colors; any other value gives white.
        setColorLevel(colorlevel);
    }

    private void initialise(at.grid.themis.ontology.report.Placeholder placeholder,
            String textLeft, String textRight, at.grid.cms.storage.DataRecord item, at.grid.themis.ontology.ColorOption colorOption) {

        String iconfile = null;
        // Records flagged as building always get the fixed house icon, whatever their iconfile
        // field holds.
        if (item.getBoolean("building")) 
            iconfile = "/at/grid/themis/application/media/house32.gif";
        else
            iconfile = item.getString("iconfile");

        lblIcon.setVisible(ThemisApplication.getInstance().getSettings().getLocationAttribute("icon").isUsed());

        // The id comes from the record's meta_id field, not from a caller argument.
        this.id = item.getLong("meta_id");

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
            }

            @Override
            public void mousePressed(MouseEvent e) {
                handleClick(e);
            }
        });

        // Title falls back to an empty string when the record has no location value, so setContent
        // can take its length; textRight fills the group label and textLeft the plan label.
        setContent(
            item.getString("locnumber"), 
            placeholder.apply(textRight, item), 
            item.getString("location", ""), 
            placeholder.apply(textLeft, item),
            iconfile);

        setColorForLocation(colorOption, item);
    }

    /**
     * mouse press
     * @param e
     */
    private void handleClick(MouseEvent e) {

        // Header rows never select or open anything by mouse.
        if (isHeader) {
            return;
        }

        // Any press with a count other than 2 (1, 3, ...) takes the single-selection path below.
        if (e.getClickCount() == 2) {
            //no editing for viewers or without a license
            ThemisApplication app = ThemisApplication.getInstance();
            // Viewers and installs whose license level is exactly NONE get no editor; the press is
            // dropped without a message.
            if (ThemisLicense.isActionDeniedForViewer(app)) {
                return;
            }
            if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
                return;
            }

            ThemisProject project = app.getProject();
            // Loads the element with the current project user before passing it to the edit
            // dialog.
            new LocationObservationDialog().editLocation(project.loadElement(id, project.getUser()));
        }
        else {
            setSingleSelection();
        }
    }

    /**
     * title must not be null; the other texts go straight to their labels.
     */
    public void setContent(String nr, String textRight, String title,
        String textLeft, String iconFilename) {

        lblGruppe.setText(textRight);

        // Titles over 45 characters are cut to their first 43 plus "(...)", so a 50-character
        // title is shown as 48 characters.
        if (title.length() > 45) {
            title = title.substring(0, 43) + "(...)";
        }
        lblTitle.setText(title);

        lblNumber.setText(nr);
        lblPlan.setText(textLeft);

        // Any text on the icon label is cleared; the icon itself is replaced only when a file name
        // is given and its image loads, otherwise the current icon stays.
        lblIcon.setText("");
        if (iconFilename != null && !iconFilename.isEmpty()) {
            java.awt.image.BufferedImage bi = at.grid.themis.ontology.ThemisProject.getIconImage35px(iconFilename);

            if(bi != null) {
                lblIcon.setIcon(new javax.swing.ImageIcon(bi));
            }
        }
    }

    /**
     * Gives the row a dark gray background with white text and marks it as header; the icon's
     * foreground is set to dark gray as well.
     */
    public void setAsHeader() {
        isHeader = true;

        setBackground(Color.darkGray);

        lblGruppe.setBackground(Color.darkGray);
        lblGruppe.setForeground(Color.white);
        lblNumber.setBackground(Color.darkGray);
        lblNumber.setForeground(Color.white);
        lblPlan.setBackground(Color.darkGray);
        lblPlan.setForeground(Color.white);
        lblTitle.setBackground(Color.darkGray);
        lblTitle.setForeground(Color.white);
        panelStatus.setBackground(Color.darkGray);
        chkSelection.setBackground(Color.darkGray);
        lblIcon.setBackground(Color.darkGray);
        lblIcon.setForeground(Color.darkGray);
        panelLine1.setBackground(Color.darkGray);
        panelLine1.setForeground(Color.white);
        panelLine2.setBackground(Color.darkGray);
        panelLine2.setForeground(Color.white);
    }

    /**
     * Needs a parent container; every sibling row, this one included, is unchecked silently
     * through setSelectCheckbox.
     */
    public void setSingleSelection() {

        Component[] components = getParent().getComponents();
        for (Component c : components) {
            if(c instanceof LocationListSingleEntryPanel) {
                ((LocationListSingleEntryPanel)c).setSelectCheckbox(false);
            }
        }

        //in case selection gets purged, save the single observation that was selected
        selectedObservationId = -1;
        // Remembers the observation only when exactly one is selected, and -1 otherwise, because
        // clearSelection below would drop it.
        if(ThemisApplication.getInstance().getProject().getSelectionManager().getSelectedObservationIds().size() == 1)
            selectedObservationId = ThemisApplication.getInstance().getProject().getSelectionManager().getSelectedObservationIds().get(0);

        // Because the loop above unchecked this row, the next call always changes the box and so
        // runs the item listener, which adds this location and may restore the remembered
        // observation.
        ThemisApplication.getInstance().getProject().getSelectionManager().clearSelection(false, this);
        chkSelection.setSelected(true);
    }

    /**
     * The item listener still runs, but with the flag raised it only repaints the background and
     * does not touch the selection manager.
     */
    public void setSelectCheckbox(boolean flag) {
        ignoreItemChanged = true;
        chkSelection.setSelected(flag);
        ignoreItemChanged = false;
    }

    public void setColor(Color bg) {
        panelStatus.setBackground(bg);
    }

    /**
     * STATIC and NOCOLOR leave the strip white; any other method uses the record's color, then the
     * option's static color, then blue as a last resort.
     */
    public void setColorForLocation(at.grid.themis.ontology.ColorOption colorOption, at.grid.cms.storage.DataRecord record) {
        Integer bgcolor = null;
        if(colorOption.getMethod() == at.grid.themis.ontology.ColorOption.Method.STATIC
                || colorOption.getMethod() == at.grid.themis.ontology.ColorOption.Method.NOCOLOR) {
            //do nothing for static color -> only for other color methods
        } else {
            bgcolor = colorOption.getColor(record);

            if(bgcolor == null)
                bgcolor = colorOption.getStaticColor();
            if(bgcolor == null)
                bgcolor = Color.BLUE.getRGB();
        }

        // bgcolor is a packed RGB integer, turned into a Color only when one was found.
        Color c = ThemisColors.white;
        if(bgcolor != null)
            c = new Color(bgcolor);

        panelStatus.setBackground(c);
        chkSelection.setBackground(c);
    }

    /**
     * Sets the strip and the checkbox together so the checkbox background matches the strip.
     */
    public void setColorLevel(int colorlevel) {

        switch (colorlevel) {
            case 1:
                panelStatus.setBackground(ThemisColors.COLOR_DUE);
                chkSelection.setBackground(ThemisColors.COLOR_DUE);
                break;
            case 2:
                panelStatus.setBackground(ThemisColors.COLOR_OVERDUE);
                chkSelection.setBackground(ThemisColors.COLOR_OVERDUE);
                break;
            case 3:
            case 0:
            default:
                panelStatus.setBackground(ThemisColors.white);
                chkSelection.setBackground(ThemisColors.white);
                break;
        }
    }

    /**
     * Rows with an id of 0 or below, such as a header, never count as selected even when checked.
     */
    public boolean isSelected() {
        return id > 0L && chkSelection.isSelected();
    }

    public long getId() {
        return id;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        lblIcon = new javax.swing.JLabel();
        panelStatus = new javax.swing.JPanel();
        chkSelection = new javax.swing.JCheckBox();
        panelLine1 = new javax.swing.JPanel();
        lblNumber = new javax.swing.JLabel();
        lblTitle = new javax.swing.JLabel();
        panelLine2 = new javax.swing.JPanel();
        lblPlan = new javax.swing.JLabel();
        lblGruppe = new javax.swing.JLabel();

        setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        // Height is capped at 42 pixels while width is left unbounded, so the row can stretch
        // sideways but not grow taller.
        setMaximumSize(new java.awt.Dimension(2147483647, 42));
        setLayout(new java.awt.GridBagLayout());

        org.openide.awt.Mnemonics.setLocalizedText(lblIcon, org.openide.util.NbBundle.getMessage(LocationListSingleEntryPanel.class, "LocationListSingleEntryPanel.lblIcon.text")); // NOI18N
        lblIcon.setPreferredSize(new java.awt.Dimension(35, 35));
        // Column 0 holds the status strip and column 1 the icon, both spanning two rows; column 2
        // has the title line in row 0 and the second line in row 1.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 3);
        add(lblIcon, gridBagConstraints);

        panelStatus.setPreferredSize(new java.awt.Dimension(34, 34));
        panelStatus.setLayout(new java.awt.BorderLayout());

        org.openide.awt.Mnemonics.setLocalizedText(chkSelection, org.openide.util.NbBundle.getMessage(LocationListSingleEntryPanel.class, "LocationListSingleEntryPanel.chkSelection.text")); // NOI18N
        chkSelection.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        chkSelection.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        chkSelection.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                chkSelectionItemStateChanged(evt);
            }
        });
        panelStatus.add(chkSelection, java.awt.BorderLayout.CENTER);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        add(panelStatus, gridBagConstraints);

        panelLine1.setLayout(new java.awt.GridBagLayout());

        lblNumber.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(lblNumber, org.openide.util.NbBundle.getMessage(LocationListSingleEntryPanel.class, "LocationListSingleEntryPanel.lblNumber.text")); // NOI18N
        lblNumber.setMaximumSize(new java.awt.Dimension(999, 999));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 6, 0, 6);
        panelLine1.add(lblNumber, gridBagConstraints);

        lblTitle.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(lblTitle, org.openide.util.NbBundle.getMessage(LocationListSingleEntryPanel.class, "LocationListSingleEntryPanel.lblTitle.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 12, 0, 6);
        panelLine1.add(lblTitle, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        add(panelLine1, gridBagConstraints);

        panelLine2.setLayout(new java.awt.GridBagLayout());

        org.openide.awt.Mnemonics.setLocalizedText(lblPlan, org.openide.util.NbBundle.getMessage(LocationListSingleEntryPanel.class, "LocationListSingleEntryPanel.lblPlan.text")); // NOI18N
        lblPlan.setMaximumSize(new java.awt.Dimension(999, 999));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 0);
        panelLine2.add(lblPlan, gridBagConstraints);

        lblGruppe.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        org.openide.awt.Mnemonics.setLocalizedText(lblGruppe, org.openide.util.NbBundle.getMessage(LocationListSingleEntryPanel.class, "LocationListSingleEntryPanel.lblGruppe.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 6);
        panelLine2.add(lblGruppe, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        add(panelLine2, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Runs for both checking and unchecking, whether the change comes from the user or from code.
     */
    private void chkSelectionItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_chkSelectionItemStateChanged

        if(isHeader) {
            // For a header, the new checkbox state is passed to the owning list, which selects or
            // deselects every location.
            if(!ignoreItemChanged && dataProvider != null) {
                dataProvider.selectAllLocations(chkSelection.isSelected());
            }
        } else {

            if(!ignoreItemChanged) {
                if(chkSelection.isSelected()) {
                    // Adds this location to the selection; the observation remembered by
                    // setSingleSelection is restored only if it is non-negative and linked to this
                    // location by a locationobservation relation.
                    ThemisApplication.getInstance().getProject().getSelectionManager().addSelectedLocation(getId(), false, this);
                    if(selectedObservationId >= 0 && ThemisApplication.getInstance().getProject().getDatastorage().hasRelation(getId(), selectedObservationId, "locationobservation"))
                        ThemisApplication.getInstance().getProject().getSelectionManager().setSelectedObservation(selectedObservationId, true, this);
                } else
                    ThemisApplication.getInstance().getProject().getSelectionManager().removeSelectedLocation(getId(), false, this);
                // Fired once for each selection change not raised by setSelectCheckbox, after the
                // selection manager is updated.
                ThemisApplication.getInstance().getActionProvider().invokeAction(at.grid.themis.ontology.action.ThemisAction.SELECTION_CHANGED.from(this));
            }

            //background
            Color color = (chkSelection.isSelected() ? Color.LIGHT_GRAY : new Color(240, 240, 240));
            setBackground(color);
            panelLine1.setBackground(color);
            panelLine2.setBackground(color);
        }
    }//GEN-LAST:event_chkSelectionItemStateChanged
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JCheckBox chkSelection;
    private javax.swing.JLabel lblGruppe;
    private javax.swing.JLabel lblIcon;
    private javax.swing.JLabel lblNumber;
    private javax.swing.JLabel lblPlan;
    private javax.swing.JLabel lblTitle;
    private javax.swing.JPanel panelLine1;
    private javax.swing.JPanel panelLine2;
    /**
     * Status strip whose background shows the row's color level or ColorOption color.
     */
    private javax.swing.JPanel panelStatus;
    // End of variables declaration//GEN-END:variables
}
