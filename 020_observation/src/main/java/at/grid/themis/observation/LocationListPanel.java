/*
 * Shows one row of the location list as a Swing panel with a status cell holding a selection
 * checkbox, an optional icon, and two text lines. Each constructor records one of two kinds of
 * owning list, and setAsHeader turns a row into a select-all header. Clicking the row body selects
 * only that row and writes the choice into the project's selected location ids. If exactly one
 * observation was selected before and it is related to the new location, that observation is
 * selected again, and then LOCATION_SELECTED_IN_LIST is invoked. A double click opens the location
 * for editing unless the license forbids it, and ignoreItemChanged lets code set checkboxes
 * without running the selection logic.
 */
package at.grid.themis.observation;

import at.grid.themis.application.LocationObservationDialog;
import at.grid.themis.application.ThemisColors;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Represents a single line in the location listing
 */
public class LocationListPanel extends javax.swing.JPanel {

    /**
     * Project element id of the location in this row; isSelected treats an id of zero or below as
     * never selected.
     */
    private long id;
    private boolean ignoreItemChanged = false; //variable um die Selektion zu setzen ohne dass updateSelection ausgelöst wird
    private boolean isHeader = false; // gibt an ob es sich um die Headerzeile der Tabelle handelt, wo die checkbox nicht Einzelselektion ist sondern die gesamte
    /**
     * Each constructor sets exactly one of the two owners and leaves the other null, so the
     * header's select-all goes to whichever list built the row.
     */
    private LocationListTopComponent dataProvider = null;
    private LocationListMainPanel dataProvider2 = null;
    /**
     * Set by setSelection to the single selected observation id, or -1 when zero or several were
     * selected; read by updateSelection to select the same observation again for the new location.
     */
    private long selectedObservationId;

    /**
     * Row owned by a LocationListMainPanel; initComponents must run first because initialise fills
     * the labels it creates.
     */
    public LocationListPanel(long id, String nr, String textRight, String title, String textLeft, String iconfile, int colorlevel, LocationListMainPanel mainWindow) {
        initComponents();
        dataProvider2 = mainWindow;
        initialise(id, nr, textRight, title, textLeft, iconfile, colorlevel);
    }

    /**
     * Row owned by a LocationListTopComponent; apart from the owner it is built the same way as
     * the other constructor.
     */
    public LocationListPanel(long id, String nr, String textRight, String title, String textLeft, String iconfile, int colorlevel, LocationListTopComponent mainWindow) {
        initComponents();
        dataProvider = mainWindow;
        initialise(id, nr, textRight, title, textLeft, iconfile, colorlevel);
    }

    private void initialise(long id, String nr, String textRight, String title, String textLeft, String iconfile, int colorlevel) {
        // The icon column is shown only when the project settings use the "icon" location
        // attribute.
        lblIcon.setVisible(ThemisApplication.getInstance().getSettings().getLocationAttribute("icon").isUsed());
        this.id = id;

        addMouseListener(new MouseAdapter() { //braucht man für doubleClick

            // A double click reaches handleClick through mousePressed with a click count of 2, so
            // skipping count 2 here opens the dialog only once. A single click goes through both
            // handlers and selects the row each time.
            @Override
            public void mouseClicked(MouseEvent e) { //Klick behandeln
                if (e.getClickCount() != 2) {
                    handleClick(e);
                }
            }

            @Override
            public void mousePressed(MouseEvent e) { //Klick behandeln
                handleClick(e);
            }
        });

        setContent(nr, textRight, title, textLeft, iconfile);
        setColorLevel(colorlevel);
    }

    /**
     * Header rows ignore clicks; a second click opens the editor and any other click selects the
     * row.
     */
    private void handleClick(MouseEvent e) {
        if (isHeader) {
            return;
        }

        if (e.getClickCount() == 2) {

            //viewer-license: actions are denied
            ThemisApplication app = ThemisApplication.getInstance();
            // Both license checks return silently, so a double click without enough rights does
            // nothing.
            if (ThemisLicense.isActionDeniedForViewer(app)) {
                return;
            }
            //read-only mode if license is below "special application"
            if (ThemisLicense.isLessThanSpecialApplication(app)) {
                return;
            }

            //zeige LocationObservationDialog
            ThemisProject project = app.getProject();
            LocationObservationDialog dlg = new LocationObservationDialog();

            long locationId = this.id;
            // Loads the location with the current project user and passes it to the dialog for
            // editing.
            dlg.editLocation(project.loadElement(locationId, project.getUser()));
        } else { //einfacher Klick: Zeile selektieren
            setSelection();
        }
    }

    /**
     * Fills the labels of the row. Titles longer than 45 characters are cut to their first 43
     * characters plus "(...)": a 50-character title becomes 48 characters. title must not be null.
     * The icon is set only for a non-empty file name whose 35-pixel image loads; otherwise the
     * label keeps any earlier icon.
     */
    public void setContent(String nr, String textRight, String title, String textLeft, String iconFilename) {
        lblGruppe.setText(textRight);
        if (title.length()>45)
            title = title.substring(0,43) + "(...)";
        lblTitle.setText(title);
        lblNumber.setText(nr);
        lblPlan.setText(textLeft);
        // Clears the text the form builder placed from the resource bundle, so only the icon is
        // shown.
        lblIcon.setText("");
        if (iconFilename != null && !iconFilename.isEmpty()) {
            BufferedImage bi = ThemisProject.getIconImage35px(iconFilename);
            if (bi != null)
                lblIcon.setIcon(new ImageIcon(bi));
        }
    }

    /**
     * Turns the row into the select-all header. The flag makes clicks do nothing and sends
     * checkbox changes to the owner's selectAllLocations. The rest gives the row a dark-gray
     * background with white text.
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
     * Makes this row the only selected one. Every sibling row's checkbox is cleared silently, this
     * one included, so the final setSelected(true) always changes state and fires the item
     * listener that runs updateSelection. A click on the checkbox itself goes to the checkbox and
     * toggles only this row through the same listener.
     */
    public void setSelection() {
        Component[] components = getParent().getComponents();
        for (Component c : components) {
            if (c instanceof LocationListPanel) {
                ((LocationListPanel) c).setSelectCheckbox(false);
            }
        }

        //merke aktuelle observationId um nach Auswahl des Locations die gleiche observationId zu setzen
        selectedObservationId = -1;
        // The stored observation id must be read before the selection changes, since
        // updateSelection compares it against the new location.
        if (ThemisApplication.getInstance().getProject().getSelectedObservationIds().size() == 1) { //zur Sicherheit nur nehmen wenn genau eine observation ausgewählt ist
            selectedObservationId = ThemisApplication.getInstance().getProject().getSelectedObservationIds().get(0);
        }
        // Empties the project's location selection so updateSelection leaves this row's id as the
        // only one.
        ThemisApplication.getInstance().getProject().clearSelectedLocationIds();

        chkSelection.setSelected(true);

    }

    /**
     * Lets the list set a row's checkbox without changing the project's selection. The row
     * background is still recoloured, because that step in the item listener does not depend on
     * the flag.
     */
    public void setSelectCheckbox(boolean flag) { //setzt die Checkbox ohne updateSelection auszulösen
        ignoreItemChanged = true;
        chkSelection.setSelected(flag);
        ignoreItemChanged = false;
    }

    /**
     * Writes this row's checkbox state into the project's selected location ids and then invokes
     * LOCATION_SELECTED_IN_LIST in both cases, so listeners see additions and removals alike.
     */
    private void updateSelection() {
        if (chkSelection.isSelected()) {
            ThemisApplication.getInstance().getProject().addSelectedLocationId(getId());

            //versuche bei neuen Location die gleiche timeobservation zu selektieren
            if (selectedObservationId >= 0 //selectedObservationId wurde gesetzt
                    && ThemisApplication.getInstance().getProject().getDatastorage().hasRelation(getId(), selectedObservationId, "locationobservation")) {
                ThemisApplication.getInstance().getProject().setSelectedObservationId(selectedObservationId);
            }

        } else {
            ThemisApplication.getInstance().getProject().removeSelectedLocationId(getId());

        }

        ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_SELECTED_IN_LIST);
    }

    /**
     * Replaces only the status cell background; the checkbox keeps the colour set by
     * setColorLevel.
     */
    public void setColor(Color bg) {
        panelStatus.setBackground(bg);
    }

    /**
     * Level 1 uses the due colour and level 2 the overdue colour; every other value, including 0
     * and negatives, gives white. The checkbox gets the same colour so the status cell looks
     * uniform.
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
            default:
                panelStatus.setBackground(ThemisColors.white);
                chkSelection.setBackground(ThemisColors.white);
                break;
        }
    }

    /**
     * True only for a real location row whose checkbox is ticked.
     */
    public boolean isSelected() {
        return id > 0 && chkSelection.isSelected();
    }

    public long getId() {
        return id;
    }

    /**
     * This method is called from within the constructor to initialize the form.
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
        // Caps the row height at 42 pixels while leaving its width unbounded, so a stretching
        // parent layout widens the row but does not make it taller.
        setMaximumSize(new java.awt.Dimension(2147483647, 42));
        setLayout(new java.awt.GridBagLayout());

        org.openide.awt.Mnemonics.setLocalizedText(lblIcon, org.openide.util.NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.lblIcon.text")); // NOI18N
        lblIcon.setPreferredSize(new java.awt.Dimension(35, 35));
        // The icon goes in grid column 1 and spans both text lines; column 0 holds the status cell
        // and column 2 holds the two stacked text panels.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 3);
        add(lblIcon, gridBagConstraints);

        // A 34-pixel square status cell whose BorderLayout centres the checkbox and lets its
        // background fill the cell.
        panelStatus.setPreferredSize(new java.awt.Dimension(34, 34));
        panelStatus.setLayout(new java.awt.BorderLayout());

        org.openide.awt.Mnemonics.setLocalizedText(chkSelection, org.openide.util.NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.chkSelection.text")); // NOI18N
        chkSelection.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        chkSelection.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        // Every checkbox change, from the user or from code, is routed to
        // chkSelectionItemStateChanged.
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
        org.openide.awt.Mnemonics.setLocalizedText(lblNumber, org.openide.util.NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.lblNumber.text")); // NOI18N
        lblNumber.setMaximumSize(new java.awt.Dimension(999, 999));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 6, 0, 6);
        panelLine1.add(lblNumber, gridBagConstraints);

        lblTitle.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(lblTitle, org.openide.util.NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.lblTitle.text")); // NOI18N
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
        // Only column 2 has a horizontal weight, so any extra width goes to the text lines and the
        // status and icon columns keep their preferred width.
        add(panelLine1, gridBagConstraints);

        panelLine2.setLayout(new java.awt.GridBagLayout());

        org.openide.awt.Mnemonics.setLocalizedText(lblPlan, org.openide.util.NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.lblPlan.text")); // NOI18N
        lblPlan.setMaximumSize(new java.awt.Dimension(999, 999));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 0);
        panelLine2.add(lblPlan, gridBagConstraints);

        lblGruppe.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        org.openide.awt.Mnemonics.setLocalizedText(lblGruppe, org.openide.util.NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.lblGruppe.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        // The 6-pixel top inset on both second-line labels sets them a little below the bold first
        // line.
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
     * A header row forwards the new state to the owning list's selectAllLocations unless the
     * change was silent; a normal row updates the project's selection under the same condition.
     */
    private void chkSelectionItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_chkSelectionItemStateChanged
        if (isHeader) {
            if (!ignoreItemChanged) {
                if (dataProvider != null) {
                    dataProvider.selectAllLocations(chkSelection.isSelected());
                }
                if (dataProvider2 != null) {
                    dataProvider2.selectAllLocations(chkSelection.isSelected());
                }
            }
        } else {
            if (!ignoreItemChanged) {
                updateSelection();
            }

            // Recolours the row on every change, silent or not: light gray when ticked, (240, 240,
            // 240) when not. The status cell keeps the colour set by setColorLevel.
            Color color = chkSelection.isSelected() ? Color.LIGHT_GRAY : new Color(240, 240, 240);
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
    private javax.swing.JPanel panelStatus;
    // End of variables declaration//GEN-END:variables

}
