/*
 * Edits the location list settings: which location attribute the list is sorted by, and a title
 * and content text for its left and right side. The constructor builds the form and then calls
 * populate(), which copies the current values from the application settings into the fields;
 * apply() writes them back. Used on its own, the OK button applies and closes, while Cancel closes
 * without writing. The wizard constructor hides both buttons, so values then reach the settings
 * only when apply() is called from outside.
 */
package at.grid.themis.application.config;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.ui.ThemisPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.util.ProgressHandler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.openide.util.NbBundle;

public class LocationListOptionPanel extends ThemisPanel {

    /**
     * Application singleton, fetched once when the panel is created; populate() and apply() read
     * and write its settings through it.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    /**
     * Built lazily by getExcludeSortAttributes(). Because it is static, one list is shared by
     * every panel instance, and anything a caller adds to it stays for all later calls.
     */
    public static ArrayList<String> excludeAtts = null;
    private JButton btnCancel;
    private JButton btnClose;
    private JTextField fldContentLeft;
    private JTextField fldContentRight;
    private JComboBox<ThemisAttribute> fldSort;
    private JTextField fldTitleLeft;
    private JTextField fldTitleRight;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JPanel panelButtons;

    /**
     * initComponents() must come first, because populate() fills fldSort and the text fields,
     * which are null until they are created there. The bundle texts set in initComponents() are
     * then replaced with the stored settings.
     */
    public LocationListOptionPanel() {
        initComponents();
        populate();
    }

    /**
     * Form is built and filled as usual, but the OK/Cancel row is hidden, so the panel neither
     * closes itself nor applies on its own. The ProjectSettingsPanel argument is not kept.
     */
    public LocationListOptionPanel(ProjectSettingsPanel wizard) {
        this();
        panelButtons.setVisible(false);
    }

    /**
     * returns the list of exclude attributes
     *
     * @return list of excluded attributes
     */
    public static ArrayList<String> getExcludeSortAttributes() {
        // The list is filled only on the first call. Later calls return the same instance,
        // including any entries callers added to it.
        if (excludeAtts == null) {
            excludeAtts = new ArrayList<>();
            excludeAtts.add("gps");
            excludeAtts.add("hasaudio");
            excludeAtts.add("hasimage");
            excludeAtts.add("icon");
            excludeAtts.add("position");
            excludeAtts.add("showalways");
            excludeAtts.add("prefixsuffix");
            excludeAtts.add("documents");
            excludeAtts.add("suffix");
        }
        return excludeAtts;
    }

    /**
     * Rebuilds the sort choices from scratch. A location attribute is offered only if it is marked
     * used and its id is not in the exclude list. Clearing first matters because populate() may
     * run more than once, for example through populate(ProgressHandler); without it each call
     * would append duplicates.
     */
    @Override
    public void populate() {
        ((DefaultComboBoxModel) fldSort.getModel()).removeAllElements();
        for (ThemisAttribute ta : app.getSettings().getLocationAttributes()) {
            if (ta.isUsed()) {
                if (!getExcludeSortAttributes().contains(ta.getId())) {
                    ((DefaultComboBoxModel) fldSort.getModel()).addElement(ta);
                }
            }
        }
        // DefaultComboBoxModel selects the first element added to an empty model, so the first
        // eligible attribute is already selected at this point. The stored sort attribute replaces
        // it only when it resolves and is still used. Example: if the stored id resolves to null
        // and the eligible attributes are X then Y, X stays selected and OK later saves X's id.
        ThemisAttribute sortTA = app.getSettings().getLocationAttribute(app.getSettings().getLocationListSortAttribute());
        if (sortTA != null && sortTA.isUsed()) {
            fldSort.setSelectedItem(sortTA);
        }
        // The four text fields are loaded from the stored title and content settings, replacing
        // the bundle defaults set in initComponents().
        fldContentLeft.setText(app.getSettings().getLocationListContentLeft());
        fldTitleLeft.setText(app.getSettings().getLocationListTitleLeft());
        fldContentRight.setText(app.getSettings().getLocationListContentRight());
        fldTitleRight.setText(app.getSettings().getLocationListTitleRight());
    }

    /**
     * Each side's title and content are stored together, in one call per side. The sort attribute
     * is overwritten only when the combo has a selection. If no attribute was eligible,
     * getSelectedItem() returns null and the previous sort setting is kept.
     */
    @Override
    public void apply() {
        app.getSettings().setLocationListContentLeft(fldTitleLeft.getText(), fldContentLeft.getText());
        app.getSettings().setLocationListContentRight(fldTitleRight.getText(), fldContentRight.getText());
        ThemisAttribute ta = (ThemisAttribute) fldSort.getSelectedItem();
        if (ta != null) {
            app.getSettings().setLocationListSortAttribute(ta.getId());
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        jLabel7 = new JLabel();
        jLabel1 = new JLabel();
        fldSort = new JComboBox<>();
        jLabel8 = new JLabel();
        jLabel5 = new JLabel();
        fldTitleLeft = new JTextField();
        jLabel2 = new JLabel();
        fldContentLeft = new JTextField();
        jLabel6 = new JLabel();
        fldTitleRight = new JTextField();
        jLabel3 = new JLabel();
        fldContentRight = new JTextField();
        panelButtons = new JPanel();
        btnClose = new JButton();
        btnCancel = new JButton();
        jLabel4 = new JLabel();

        // Same 480x390 size that getPanelSize() and getPanelMinimumSize() report; change all of
        // them together.
        setMinimumSize(new Dimension(480, 390));
        setPreferredSize(new Dimension(480, 390));
        // GridBagLayout form: a label added without gridwidth sits in the first column, and the
        // next component, with gridwidth REMAINDER, ends the row. Each label/input pair therefore
        // forms one row.
        setLayout(new GridBagLayout());

        jLabel7.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel7, org.openide.util.NbBundle.getMessage(LocationListOptionPanel.class, "LocationListOptionPanel.jLabel7.text")); // NOI18N
        // The heading takes a full row on its own.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jLabel7, gridBagConstraints);

        jLabel1.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(LocationListOptionPanel.class, "LocationListOptionPanel.jLabel1.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jLabel1, gridBagConstraints);

        fldSort.setModel(new DefaultComboBoxModel<ThemisAttribute>());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        // ipady 10 adds ten pixels to the combo's minimum height, and the text fields below use
        // the same padding, so all inputs get equal height. weightx 1.0 gives the input column the
        // spare width.
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(fldSort, gridBagConstraints);

        jLabel8.setFont(THEMIS.fontLabel);
        // Gray line spanning the full width below the sort choice; its text comes from the bundle.
        jLabel8.setForeground(new Color(102, 102, 102));
        org.openide.awt.Mnemonics.setLocalizedText(jLabel8, org.openide.util.NbBundle.getMessage(LocationListOptionPanel.class, "LocationListOptionPanel.jLabel8.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jLabel8, gridBagConstraints);

        jLabel5.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel5, org.openide.util.NbBundle.getMessage(LocationListOptionPanel.class, "LocationListOptionPanel.jLabel5.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jLabel5, gridBagConstraints);

        fldTitleLeft.setFont(THEMIS.fontTextfield);
        // Bundle default text; populate() replaces it with the stored title straight after
        // construction.
        fldTitleLeft.setText(NbBundle.getMessage(LocationListOptionPanel.class, "LocationListOptionPanel.fldTitleLeft.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(fldTitleLeft, gridBagConstraints);

        jLabel2.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(LocationListOptionPanel.class, "LocationListOptionPanel.jLabel2.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jLabel2, gridBagConstraints);

        fldContentLeft.setFont(THEMIS.fontTextfield);
        fldContentLeft.setText(NbBundle.getMessage(LocationListOptionPanel.class, "LocationListOptionPanel.fldContentLeft.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(fldContentLeft, gridBagConstraints);

        jLabel6.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel6, org.openide.util.NbBundle.getMessage(LocationListOptionPanel.class, "LocationListOptionPanel.jLabel6.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jLabel6, gridBagConstraints);

        fldTitleRight.setFont(THEMIS.fontTextfield);
        fldTitleRight.setText(NbBundle.getMessage(LocationListOptionPanel.class, "LocationListOptionPanel.fldTitleRight.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(fldTitleRight, gridBagConstraints);

        jLabel3.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel3, org.openide.util.NbBundle.getMessage(LocationListOptionPanel.class, "LocationListOptionPanel.jLabel3.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jLabel3, gridBagConstraints);

        fldContentRight.setFont(THEMIS.fontTextfield);
        fldContentRight.setText(NbBundle.getMessage(LocationListOptionPanel.class, "LocationListOptionPanel.fldContentRight.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(fldContentRight, gridBagConstraints);

        btnClose.setFont(THEMIS.fontLabelBold);
        // getResource() returns null when the image is not on the classpath, and ImageIcon's URL
        // constructor then throws. The icon files must therefore exist at these resource paths.
        btnClose.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnClose, NbBundle.getMessage(LocationListOptionPanel.class, "LocationListOptionPanel.btnClose.text")); // NOI18N
        // Both buttons get a 200x30 minimum size. panelButtons keeps JPanel's default FlowLayout,
        // so the buttons sit side by side.
        btnClose.setMinimumSize(new Dimension(200, 30));
        btnClose.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnCloseActionPerformed(evt);
            }
        });
        panelButtons.add(btnClose);

        btnCancel.setFont(THEMIS.fontLabelBold);
        btnCancel.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/cancel24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCancel, NbBundle.getMessage(LocationListOptionPanel.class, "LocationListOptionPanel.btnCancel.text")); // NOI18N
        btnCancel.setMinimumSize(new Dimension(200, 30));
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });
        panelButtons.add(btnCancel);

        // Button row across the full width; this is the row the wizard constructor hides.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        add(panelButtons, gridBagConstraints);

        // Final filler row. gridx 0 with REMAINDER gives it a row of its own, and weighty 1.0 with
        // fill BOTH lets it take all spare height, which keeps the form rows packed at the top.
        org.openide.awt.Mnemonics.setLocalizedText(jLabel4, org.openide.util.NbBundle.getMessage(LocationListOptionPanel.class, "LocationListOptionPanel.jLabel4.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1.0;
        add(jLabel4, gridBagConstraints);
    }// </editor-fold>                        

    /**
     * apply() runs before the status is set and the dialog closes, so the settings already hold
     * the edited values by then.
     */
    private void btnCloseActionPerformed(ActionEvent evt) {
        apply();
        setStatus(ThemisPanel.Status.OK);
        this.closeDialog();
    }

    /**
     * Closes without apply(), so nothing typed reaches the settings. The fields keep their text
     * until populate() runs again.
     */
    private void btnCancelActionPerformed(ActionEvent evt) {
        setStatus(ThemisPanel.Status.CANCEL);
        this.closeDialog();
    }

    /**
     * The progress handler is not used; this just runs populate().
     */
    @Override
    public void populate(ProgressHandler ph) {
        populate();
    }

    /**
     * Fixed identifier this panel reports for its dialog; nothing in this panel reads it.
     */
    @Override
    public String getDialogCode()
    {
        return "locationListSettings";
    }

    /**
     * Matches the minimum and preferred size set in initComponents().
     */
    @Override
    public Dimension getPanelSize() {
        return new Dimension(480, 390);
    }
    
    @Override
    public Dimension getPanelMinimumSize() {
        return new Dimension(480, 390);
    }
}
