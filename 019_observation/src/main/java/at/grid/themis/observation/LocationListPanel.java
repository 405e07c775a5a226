/*
 * Shows one location as a list row: a coloured status cell holding a selection checkbox, an
 * optional 35-pixel icon, and two text lines (number and title above, two further texts below). A
 * single click selects the row exclusively. It unchecks every sibling row in the same parent, then
 * checks this one. The checkbox listener then pushes the change to the project's selection manager
 * and fires a list-selection action. A double click opens the location's edit dialog, subject to
 * two license checks. A row switched to header mode ignores clicks and turns its checkbox into a
 * select-all toggle forwarded to the data provider.
 */
package at.grid.themis.observation;

import at.grid.themis.application.LocationObservationDialog;
import at.grid.themis.application.ThemisColors;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.application.observation.LocationListTopComponent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.SoftBevelBorder;

public class LocationListPanel extends JPanel {

    /**
     * Element id of the location; used to load it for the edit dialog and passed to the selection
     * manager. Rows with an id of 0 or less never report themselves as selected.
     */
    private long id;
    private boolean ignoreItemChanged = false; // suppresses item events while the checkbox is set programmatically
    /**
     * Set by setAsHeader; turns click handling off and makes the checkbox act on all rows through
     * the data provider.
     */
    private boolean isHeader = false;
    /**
     * Receives select-all requests from a header row; when null, toggling a header checkbox
     * changes only the box itself.
     */
    private LocationListTopComponent dataProvider;
    /**
     * Observation id captured by setSelection before the selection is cleared, or -1; read by
     * updateSelection to restore that observation if it is linked to this location.
     */
    private long selectedObservationId;

    /**
     * Konstruiert ein LocationListPanel und setzt dessen Inhalt.
     */
    public LocationListPanel(
            long id,
            String nr,
            String textRight,
            String title,
            String textLeft,
            String iconfile,
            int colorlevel,
            LocationListTopComponent dataProvider) {

        initComponents();
        // The icon column is shown only when the settings mark the location attribute icon as
        // used; setContent still sets the image either way.
        lblIcon.setVisible(ThemisApplication.getInstance().getSettings().getLocationAttribute("icon").isUsed());

        this.id = id;
        this.dataProvider = dataProvider;

        // A double click is handled on the second press, whose click count is 2; click events with
        // count 2 are filtered out here so the dialog is not opened a second time.
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) { if (e.getClickCount() != 2) handleClick(e); }
            public void mousePressed(MouseEvent e) { handleClick(e); }
        });

        setContent(nr, textRight, title, textLeft, iconfile);
        setColorLevel(colorlevel);
    }

    private void handleClick(MouseEvent e) {
        if (isHeader) return;
        // Header rows have already returned above, so only location rows reach the dialog or the
        // selection.
        if (e.getClickCount() == 2) {
            ThemisApplication app = ThemisApplication.getInstance();
            // If either license check returns true, the double click ends without opening the
            // dialog.
            if (ThemisLicense.isActionDeniedForViewer(app)) return;
            if (ThemisLicense.isLessThanSpecialApplication(app)) return;
            ThemisProject project = app.getProject();
            LocationObservationDialog dlg = new LocationObservationDialog();
            // The element is loaded by id for the current user, so the dialog edits the stored
            // element rather than the texts this row displays.
            dlg.editLocation(project.loadElement(id, project.getUser()));
        }
        else {
            setSelection();
        }
    }

    public void setContent(String nr, String textRight, String title, String textLeft, String iconFilename) {
        lblGruppe.setText(textRight);
        // Titles longer than 45 characters are cut to their first 43 and marked: a 50-character
        // title becomes 43 characters plus (...), 48 in all. A null title throws here.
        if (title.length() > 45) title = title.substring(0,43)+"(...)";
        lblTitle.setText(title);
        lblNumber.setText(nr);
        lblPlan.setText(textLeft);
        // Icon laden
        lblIcon.setText("");

        // A null or empty file name skips icon loading, and so does an image lookup that returns
        // null.
        if (iconFilename != null && !iconFilename.isEmpty()) {
            BufferedImage bi = ThemisProject.getIconImage35px(iconFilename);
            if (bi != null) lblIcon.setIcon(new ImageIcon(bi));
        }
    }

    /**
     * Paints every part dark gray with white text, the icon label's foreground included in gray.
     * Also flags the row so clicks are ignored and checkbox changes go to the data provider.
     */
    public void setAsHeader() {
        isHeader = true;
        this.setBackground(Color.darkGray);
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

    /** Triggers the selection of this object. */
    public void setSelection() {
        // deselect all other panels
        Component[] components = this.getParent().getComponents();
        // This row is among the parent's components too, so its own box is cleared as well. That
        // makes the final setSelected(true) a real state change, which fires the listener.
        // setSelectCheckbox keeps the selection manager out of each reset, but each row's
        // highlight still reverts to unselected.
        for (Component c: components) {
            if (c instanceof LocationListPanel) {
                ((LocationListPanel)c).setSelectCheckbox(false);
            }
        }
        // save previously selected observationId
        selectedObservationId = -1;
        // Only a single selected observation is remembered; with none or several, -1 means nothing
        // is restored later. This must run before clearSelection below, which empties that list.
        if (ThemisApplication.getInstance().getProject().getSelectionManager().getSelectedObservationIds().size() == 1) {
                selectedObservationId = ThemisApplication.getInstance().getProject().getSelectionManager().getSelectedObservationIds().get(0);
        }
        // remove selection
        ThemisApplication.getInstance().getProject().getSelectionManager().clearSelection(false, this);
        // Fires chkSelectionItemStateChanged, which calls updateSelection to add this location and
        // possibly re-select the remembered observation.
        chkSelection.setSelected(true);
    }

    /** Set checkbox to the state (true/false) without triggering any event. */
    public void setSelectCheckbox(boolean b) {
        // Swing calls the item listener synchronously inside setSelected, so the flag only needs
        // to span that one call. The row's highlight colour is still updated because the colour
        // step ignores the flag.
        ignoreItemChanged = true;
        chkSelection.setSelected(b);
        ignoreItemChanged = false;
    }

    /**
     * Mirrors the checkbox into the selection manager: checked adds this id, unchecked removes it.
     * In both cases LOCATION_SELECTED_IN_LIST fires afterwards, so listeners see the new state.
     */
    private void updateSelection() {
        if (chkSelection.isSelected()) {
            // add this entry to the list of selected locations
            ThemisApplication.getInstance().getProject().getSelectionManager().addSelectedLocation(getId(), false, this);
            // Wenn beim Wechsel nur die Objektauswahl 1 Grabung ausgewählt war und das Objekt eine Relation "locationobservation" hat,
            // soll diese beim Wechsel der Ziellocation als gewählt angezeigt werden.
            // if the previously selected observation had a relation to this location, set this as selected
            if (selectedObservationId >= 0 &&
                ThemisApplication.getInstance().getProject().getDatastorage().hasRelation(
                    getId(),
                    selectedObservationId,
                    "locationobservation"))
                ThemisApplication.getInstance().getProject().getSelectionManager().setSelectedObservationsWithoutCheck(java.util.Collections.singletonList(selectedObservationId));
        }
        else {
            // remove this entry from the list of selected locations
            ThemisApplication.getInstance().getProject().getSelectionManager().removeSelectedLocation(getId(), false, this);
        }
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_SELECTED_IN_LIST);
    }

    /**
     * Colours only the status cell, unlike setColorLevel, which also colours the checkbox.
     */
    public void setColor(Color bg) {
        panelStatus.setBackground(bg);
    }

    public void setColorLevel(int colorlevel) {
        // Level 1 uses the due colour and 2 the overdue colour; any other value (0, negative, 3
        // and up) gives white. The checkbox gets the same background so it blends into the status
        // cell.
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
        }
    }

    public boolean isSelected() {
        // Requires a positive id as well as a checked box.
        return id > 0 && chkSelection.isSelected();
    }

    public long getId() {
        return id;
    }

    private void initComponents() {//GEN-BEGIN:initComponents
        lblIcon = new JLabel();
        panelStatus = new JPanel();
        chkSelection = new JCheckBox();
        panelLine1 = new JPanel();
        lblNumber = new JLabel();
        lblTitle = new JLabel();
        panelLine2 = new JPanel();
        lblPlan = new JLabel();
        lblGruppe = new JLabel();

        // A maximum height of 42 with unlimited width (Integer.MAX_VALUE) lets a stacking
        // container widen rows without stretching them vertically.
        setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        setMaximumSize(new Dimension(2147483647, 42));
        setLayout(new GridBagLayout());

        org.openide.awt.Mnemonics.setLocalizedText(lblIcon, org.openide.util.NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.lblIcon.text")); // NOI18N
        lblIcon.setPreferredSize(new Dimension(35, 35));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 3, 0, 3);
        add(lblIcon, gridBagConstraints);

        panelStatus.setPreferredSize(new Dimension(34, 34));
        panelStatus.setLayout(new BorderLayout());

        org.openide.awt.Mnemonics.setLocalizedText(chkSelection, org.openide.util.NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.chkSelection.text")); // NOI18N
        chkSelection.setHorizontalAlignment(SwingConstants.CENTER);
        chkSelection.setHorizontalTextPosition(SwingConstants.CENTER);
        chkSelection.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                chkSelectionItemStateChanged(evt);
            }
        });
        panelStatus.add(chkSelection, BorderLayout.CENTER);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        add(panelStatus, gridBagConstraints);

        panelLine1.setLayout(new GridBagLayout());

        // Style 1 is Font.BOLD, so number and title are bold while the lower line keeps the
        // default font.
        lblNumber.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(lblNumber, org.openide.util.NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.lblNumber.text")); // NOI18N
        lblNumber.setMaximumSize(new Dimension(999, 999));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 6, 0, 6);
        panelLine1.add(lblNumber, gridBagConstraints);

        lblTitle.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(lblTitle, org.openide.util.NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.lblTitle.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 12, 0, 6);
        panelLine1.add(lblTitle, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        add(panelLine1, gridBagConstraints);

        panelLine2.setLayout(new GridBagLayout());

        org.openide.awt.Mnemonics.setLocalizedText(lblPlan, org.openide.util.NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.lblPlan.text")); // NOI18N
        lblPlan.setMaximumSize(new Dimension(999, 999));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(6, 6, 0, 0);
        panelLine2.add(lblPlan, gridBagConstraints);

        // The right-hand text is right-aligned in a cell that fills the remaining width, which
        // pins it to the row's right edge.
        lblGruppe.setHorizontalAlignment(SwingConstants.RIGHT);
        org.openide.awt.Mnemonics.setLocalizedText(lblGruppe, org.openide.util.NbBundle.getMessage(LocationListPanel.class, "LocationListPanel.lblGruppe.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6, 6, 0, 6);
        panelLine2.add(lblGruppe, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        add(panelLine2, gridBagConstraints);
    }//GEN-END:initComponents

    /**
     * Runs for every state change, whether from a user click or a programmatic setSelected call.
     */
    private void chkSelectionItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_chkSelectionItemStateChanged
        if (isHeader) {
            // A header forwards only user-driven changes, and only when a data provider was given.
            if (!ignoreItemChanged && dataProvider != null)
                dataProvider.selectAllLocations(chkSelection.isSelected());
        }
        else {
            // Only user-driven changes and setSelection's final check reach the selection manager.
            // The highlight below is applied in every case, so a silently cleared row still loses
            // its gray.
            if (!ignoreItemChanged) updateSelection();
            // + Auswahl farblich darstellen
            Color color = chkSelection.isSelected() ? Color.LIGHT_GRAY : new Color(240, 240, 240);
            setBackground(color);
            panelLine1.setBackground(color);
            panelLine2.setBackground(color);
        }
    }//GEN-LAST:event_chkSelectionItemStateChanged

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JCheckBox chkSelection;
    private JLabel lblGruppe;
    private JLabel lblIcon;
    private JLabel lblNumber;
    private JLabel lblPlan;
    private JLabel lblTitle;
    private JPanel panelLine1;
    private JPanel panelLine2;
    private JPanel panelStatus;
    // End of variables declaration//GEN-END:variables
}
