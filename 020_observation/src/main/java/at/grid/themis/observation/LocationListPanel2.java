/*
 * Shows one row of a location list as a raised panel: a selection checkbox on a coloured status
 * strip, an optional icon, and two text lines with a number, a title and two side texts. A plain
 * click makes this row the only checked row and writes that choice into the project's selected
 * location ids, then announces it through an action. A double click opens the location in an edit
 * dialog once the license checks pass. A row turned into a header by setAsHeader ignores clicks,
 * and its checkbox selects or deselects all locations through the main panel. The
 * ignoreItemChanged flag lets code set checkboxes without the listener touching the project
 * selection.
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
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

public class LocationListPanel2 extends JPanel {

    /**
     * Location id of this row; a row whose id is 0 or less never reports isSelected as true.
     */
    private long id;
    /**
     * While true, checkbox item events skip both the project update and the header's select-all;
     * it is raised only for the duration of setSelectCheckbox.
     */
    private boolean ignoreItemChanged = false;
    /**
     * Set once by setAsHeader; it turns click handling off and puts the checkbox into select-all
     * mode.
     */
    private boolean isHeader = false;
    private LocationListTopComponent dataProvider = null;
    /**
     * Receives selectAllLocations when this row is a header and its checkbox is toggled by the
     * user.
     */
    private LocationListMainPanel dataProvider2 = null;
    /**
     * Observation id captured by setSelection, or -1 when the project does not hold exactly one
     * selected observation; updateSelection reselects it only if it is related to this location.
     */
    private long selectedObservationId;
    private JCheckBox chkSelection;
    private JLabel lblGruppe;
    private JLabel lblIcon;
    private JLabel lblNumber;
    private JLabel lblPlan;
    private JLabel lblTitle;
    private JPanel panelLine1;
    private JPanel panelLine2;
    private JPanel panelStatus;

    /**
     * initComponents must run first because initialise and setContent write into the labels it
     * creates.
     */
    @SuppressWarnings("LeakingThisInConstructor")
    public LocationListPanel2(long id, String nr, String textRight, String title, String textLeft, String iconfile, int colorlevel, LocationListMainPanel mainWindow) {
        initComponents();
        dataProvider2 = mainWindow;
        initialise(id, nr, textRight, title, textLeft, iconfile, colorlevel);
    }

    private void initialise(long id, String nr, String textRight, String title, String textLeft, String iconfile, int colorlevel) {
        // The icon column is shown only when the "icon" location attribute is marked as used in
        // the settings.
        lblIcon.setVisible(ThemisApplication.getInstance().getSettings().getLocationAttribute("icon").isUsed());
        this.id = id;
        // Both press and click events go to handleClick, so a single click reaches setSelection
        // more than once. A double click reaches the edit branch only through its press.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() != 2) handleClick(e);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                handleClick(e);
            }
        });
        setContent(nr, textRight, title, textLeft, iconfile);
        setColorLevel(colorlevel);
    }

    private void handleClick(MouseEvent e) {
        if (isHeader) {
            return;
        }
        // A double click opens the location in the edit dialog; viewers and licenses below the
        // special application level return silently, and this path never changes the selection.
        if (e.getClickCount() == 2) {
            ThemisApplication app = ThemisApplication.getInstance();
            if (ThemisLicense.isActionDeniedForViewer(app)) return;
            if (ThemisLicense.isLessThanSpecialApplication(app)) return;
            ThemisProject project = app.getProject();
            new LocationObservationDialog().editLocation(project.loadElement(id, project.getUser()));
        } else {
            setSelection();
        }
    }

    public void setContent(String nr, String textRight, String title, String textLeft, String iconFilename) {
        lblGruppe.setText(textRight);
        // A title longer than 45 characters is cut: a 50-character title keeps its first 43
        // characters plus "(...)", 48 in all, while a 45-character title is shown unchanged.
        if (title.length() > 45) title = title.substring(0, 43) + "(...)";
        lblTitle.setText(title);
        lblNumber.setText(nr);
        lblPlan.setText(textLeft);

        // Text is cleared so only the icon shows; an icon is set only when the filename is
        // non-empty and the image loads, otherwise the label keeps any icon it already had.
        lblIcon.setText("");
        if ((iconFilename != null) && (iconFilename.isEmpty() == false)) {
            BufferedImage bi = ThemisProject.getIconImage35px(iconFilename);
            if (bi != null) lblIcon.setIcon(new ImageIcon(bi));
        }
    }

    /**
     * Header styling is dark gray with white text, and the icon label's foreground matches its
     * background so any text on it stays invisible.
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

    public void setSelection() {
        // Requires the panel to be inside a container. The loop reaches every row sibling,
        // including this row and the header, and clears their checkboxes without project updates;
        // clearing this row's own box ensures the setSelected(true) below fires an item event even
        // if it was already checked.
        Component[] components = this.getParent().getComponents();
        for (Component c : components) {
            if (c instanceof LocationListPanel2) ((LocationListPanel2) c).setSelectCheckbox(false);
        }
        // Captured before the location selection is cleared and before the check below triggers
        // updateSelection, which reads this value.
        selectedObservationId = -1;
        if (ThemisApplication.getInstance().getProject().getSelectedObservationIds().size() == 1) {
            selectedObservationId = (Long) ThemisApplication.getInstance().getProject().getSelectedObservationIds().get(0);
        }
        // The project's location list is cleared in one step because the sibling unchecks above
        // skipped removeSelectedLocationId.
        ThemisApplication.getInstance().getProject().clearSelectedLocationIds();
        // Fires chkSelectionItemStateChanged with ignoreItemChanged false, which calls
        // updateSelection and recolours this row.
        chkSelection.setSelected(true);
    }

    /**
     * Changes the checkbox without touching the project selection or triggering select-all; on a
     * non-header row the listener still recolours the row.
     */
    public void setSelectCheckbox(boolean flag) {
        ignoreItemChanged = true;
        chkSelection.setSelected(flag);
        ignoreItemChanged = false;
    }

    /**
     * Mirrors the checkbox into the project's selected location ids; the action at the end is
     * invoked for both checking and unchecking.
     */
    private void updateSelection() {
        if (chkSelection.isSelected()) {
            ThemisApplication.getInstance().getProject().addSelectedLocationId(getId());
            //select the observation as well if there is a relation:
            if ((selectedObservationId >= 0) && (ThemisApplication.getInstance().getProject().getDatastorage().hasRelation(getId(), selectedObservationId, "locationobservation"))) {
                ThemisApplication.getInstance().getProject().setSelectedObservationId(selectedObservationId);
            }
        } else {
            ThemisApplication.getInstance().getProject().removeSelectedLocationId(getId());
        }
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_SELECTED_IN_LIST);
    }

    /**
     * Colours only the status strip; the checkbox keeps its background, unlike in setColorLevel.
     */
    public void setColor(Color bg) {
        panelStatus.setBackground(bg);
    }

    /**
     * Level 1 gives the due colour, 2 the overdue colour, and any other value, including 0 or
     * negatives, white; strip and checkbox change together so the checkbox blends into the strip.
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

    public boolean isSelected() {
        // Both conditions must hold, so a header or any row with a non-positive id counts as
        // unselected even when its box is checked.
        return (id > 0) && chkSelection.isSelected();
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

    lblIcon = new JLabel();
    panelStatus = new JPanel();
    chkSelection = new JCheckBox();
    panelLine1 = new JPanel();
    lblNumber = new JLabel();
    lblTitle = new JLabel();
    panelLine2 = new JPanel();
    lblPlan = new JLabel();
    lblGruppe = new JLabel();

    // Height is capped at 42 while width is unlimited, so rows stretch sideways but keep their
    // height in layouts that honour the maximum size.
    setBorder(new SoftBevelBorder(BevelBorder.RAISED));
    setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
    setLayout(new GridBagLayout());

    Mnemonics.setLocalizedText(lblIcon, NbBundle.getMessage(LocationListPanel2.class, "LocationListPanel2.lblIcon.text")); // NOI18N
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

    Mnemonics.setLocalizedText(chkSelection, NbBundle.getMessage(LocationListPanel2.class, "LocationListPanel2.chkSelection.text")); // NOI18N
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

    // Font style 1 is Font.BOLD, used for both number and title.
    lblNumber.setFont(new Font("Tahoma", 1, 11)); // NOI18N
    Mnemonics.setLocalizedText(lblNumber, NbBundle.getMessage(LocationListPanel2.class, "LocationListPanel2.lblNumber.text")); // NOI18N
    lblNumber.setMaximumSize(new Dimension(999, 999));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(0, 6, 0, 6);
    panelLine1.add(lblNumber, gridBagConstraints);

    lblTitle.setFont(new Font("Tahoma", 1, 11)); // NOI18N
    Mnemonics.setLocalizedText(lblTitle, NbBundle.getMessage(LocationListPanel2.class, "LocationListPanel2.lblTitle.text")); // NOI18N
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

    Mnemonics.setLocalizedText(lblPlan, NbBundle.getMessage(LocationListPanel2.class, "LocationListPanel2.lblPlan.text")); // NOI18N
    lblPlan.setMaximumSize(new Dimension(999, 999));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(6, 6, 0, 0);
    panelLine2.add(lblPlan, gridBagConstraints);

    lblGruppe.setHorizontalAlignment(SwingConstants.RIGHT);
    Mnemonics.setLocalizedText(lblGruppe, NbBundle.getMessage(LocationListPanel2.class, "LocationListPanel2.lblGruppe.text")); // NOI18N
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
  }// </editor-fold>//GEN-END:initComponents

  private void chkSelectionItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_chkSelectionItemStateChanged
     // A header forwards its new state as select-all or deselect-all, unless the change came
     // through setSelectCheckbox.
     if (isHeader) {
        if (ignoreItemChanged == false) {
        if (dataProvider != null) dataProvider.selectAllLocations(chkSelection.isSelected());
        if (dataProvider2 != null) dataProvider2.selectAllLocations(chkSelection.isSelected());
        }
     } else {
        if (ignoreItemChanged == false) updateSelection();
        // The recolour runs even for suppressed events, so the programmatic unchecks in
        // setSelection reset sibling rows to the (240,240,240) background.
        Color color = chkSelection.isSelected() ? Color.LIGHT_GRAY : new Color(240,240,240);
        this.setBackground(color);
        panelLine1.setBackground(color);
        panelLine2.setBackground(color);
     }
  }//GEN-LAST:event_chkSelectionItemStateChanged
}
