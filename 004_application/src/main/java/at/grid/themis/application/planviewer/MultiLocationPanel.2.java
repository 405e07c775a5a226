package at.grid.themis.application.planviewer;
import at.grid.cms.element.CmsElementSummary;
import at.grid.themis.application.THEMIS;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

 /**
  * Form panel built entirely in initComponents. Each editable value sits in its own row: a label,
  * an input and a button of its own. The left column holds jPanel6 and the code, text and
  * language-text rows, the right column holds jPanel7, and jSeparator2 splits the two. Each row's
  * value is handled through its own button or listener, not through one shared save action.
  */
 public class MultiLocationPanel extends javax.swing.JPanel {

     /**
      * The four models are created by field initializers, which run before any constructor body,
      * so they already exist when initComponents attaches them to their combos. They have package
      * access, so code in this package can fill them directly, and each attached combo follows
      * every add, remove and selection change on its model. Adding the first element to an empty
      * DefaultComboBoxModel also selects it, which fires the attached combo's item events.
      */
     DefaultComboBoxModel<CmsElementSummary> iconModel = new DefaultComboBoxModel<>();
     DefaultComboBoxModel<CmsElementSummary> infoModel = new DefaultComboBoxModel<>();
     DefaultComboBoxModel<CmsElementSummary> planModel = new DefaultComboBoxModel<>();
     DefaultComboBoxModel<CmsElementSummary> groupModel = new DefaultComboBoxModel<>();

    /**
     * Every component field from here on stays null until initComponents runs. Each call assigns
     * fresh instances, so a reference taken before a later call keeps pointing at the old
     * component.
     */
    private javax.swing.JLabel lblTitle;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    /**
     * The combo fields use the raw JComboBox type. Items read back from them are plain Object and
     * need a cast. Only the four models above carry the CmsElementSummary element type.
     */
    private javax.swing.JComboBox comboLocGroupTemplate;
    private javax.swing.JComboBox comboLocTemplate;
    private javax.swing.JButton btnTemplateLocation;
    private javax.swing.JComboBox comboObsTemplate;
    private javax.swing.JComboBox comboMeasureTemplate;
    private javax.swing.JLabel jLabel15;
    private javax.swing.JLabel jLabel14;
    private javax.swing.JButton btnTemplateAddObs;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JCheckBox chkTemplateLink;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JTextField fldTitle;
    private javax.swing.JButton btnTitel;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JPanel panelGroup;
    private javax.swing.JLabel jLabel23;
    private javax.swing.JButton btnLocGroup;
    private javax.swing.JComboBox comboLocGroup;
    private javax.swing.JPanel panelDescription;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextArea fldDescription;
    private javax.swing.JButton jButton2;
    private javax.swing.JPanel panelIcon;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JComboBox iconCombo;
    private javax.swing.JButton jButton3;
    private javax.swing.JPanel jPanel7;
    private javax.swing.JPanel panelDocuments;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JComboBox infoCombo;
    private javax.swing.JButton jButton4;
    private javax.swing.JButton btnRemoveInfo;
    private javax.swing.JLabel jLabel13;
    private javax.swing.JTextField fldQuantity;
    private javax.swing.JButton btnQuantity;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JButton jButton5;
    private javax.swing.JPanel panelDimension;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel lblLocCode3;
    private javax.swing.JTextField fldWidth;
    private javax.swing.JLabel lblLocCode4;
    private javax.swing.JTextField fldHeight;
    private javax.swing.JLabel lblLocCode5;
    private javax.swing.JTextField fldDiameter;
    private javax.swing.JLabel lblLocCode6;
    private javax.swing.JTextField fldArea;
    private javax.swing.JButton btnChangeDimension;
    private javax.swing.JLabel lblLocList1;
    private javax.swing.JButton btnList;
    private javax.swing.JComboBox comboList1;
    private javax.swing.JLabel lblLocList2;
    private javax.swing.JButton btnList2;
    private javax.swing.JComboBox comboList2;
    private javax.swing.JLabel lblLocList4;
    private javax.swing.JButton btnList4;
    private javax.swing.JComboBox comboList4;
    private javax.swing.JLabel lblLocList3;
    private javax.swing.JButton btnList3;
    private javax.swing.JComboBox comboList3;
    private javax.swing.JPanel panelFlag1;
    private javax.swing.JLabel lblFlag1;
    private javax.swing.JButton btnFlag1;
    private javax.swing.JCheckBox chkFlag1;
    private javax.swing.JPanel panelFlag2;
    private javax.swing.JLabel lblFlag2;
    private javax.swing.JButton btnFlag2;
    private javax.swing.JCheckBox chkFlag2;
    private javax.swing.JPanel panelFlag3;
    private javax.swing.JLabel lblFlag3;
    private javax.swing.JButton btnFlag3;
    private javax.swing.JCheckBox chkFlag3;
    private javax.swing.JPanel panelFlag4;
    private javax.swing.JLabel lblFlag4;
    private javax.swing.JButton btnFlag4;
    private javax.swing.JCheckBox chkFlag4;
    private javax.swing.JPanel panelDate1;
    private javax.swing.JButton btnDate1;
    private javax.swing.JLabel lblDate1;
    /**
     * JXDatePicker comes from the SwingX library, not core Swing. Its font and action wiring are
     * set in initComponents like the other inputs.
     */
    private org.jdesktop.swingx.JXDatePicker fldDate1;
    private javax.swing.JPanel panelDate4;
    private javax.swing.JButton btnDate4;
    private javax.swing.JLabel lblDate4;
    private org.jdesktop.swingx.JXDatePicker fldDate4;
    private javax.swing.JPanel panelDate5;
    private javax.swing.JButton btnDate5;
    private javax.swing.JLabel lblDate5;
    private org.jdesktop.swingx.JXDatePicker fldDate5;
    private javax.swing.JPanel panelDate6;
    private javax.swing.JButton btnDate6;
    private javax.swing.JLabel lblDate6;
    private org.jdesktop.swingx.JXDatePicker fldDate6;
    private javax.swing.JTextField fldQRcode;
    private javax.swing.JButton btnQRcode;
    private javax.swing.JLabel jLabel16;
    private javax.swing.JSeparator jSeparator2;
    private javax.swing.JPanel panelCode2;
    private javax.swing.JLabel lblLocCode2;
    private javax.swing.JTextField fldCode2;
    private javax.swing.JButton btnCode1;
    private javax.swing.JLabel lblText4;
    private javax.swing.JTextField fldText4;
    private javax.swing.JButton btnText4;
    private javax.swing.JLabel lblText3;
    private javax.swing.JTextField fldText3;
    private javax.swing.JButton btnText3;
    private javax.swing.JPanel panelCode1;
    private javax.swing.JLabel lblLocCode1;
    private javax.swing.JTextField fldCode1;
    private javax.swing.JButton btnCode;
    private javax.swing.JPanel panelLangtext1;
    private javax.swing.JLabel lblLangtext1;
    private javax.swing.JTextField fldLangtext1;
    private javax.swing.JButton btnLangtext1;
    private javax.swing.JPanel panelLangtext2;
    private javax.swing.JLabel lblLangtext2;
    private javax.swing.JTextField fldLangtext2;
    private javax.swing.JButton btnLangtext2;
    private javax.swing.JPanel panelLangtext3;
    private javax.swing.JLabel lblLangtext3;
    private javax.swing.JTextField fldLangtext3;
    private javax.swing.JButton btnLangtext3;
    private javax.swing.JPanel panelLangtext4;
    private javax.swing.JLabel lblLangtext4;
    private javax.swing.JTextField fldLangtext4;
    private javax.swing.JButton btnLangtext4;

     /**
      * Creates every child component, sets fonts, texts and icons, wires the listeners and
      * installs one GroupLayout per sub-panel plus one on this panel. It must run before any
      * component field is used. Like other Swing construction, it belongs on the event dispatch
      * thread. The THEMIS fonts are read only at this point, so reassigning one of those static
      * fields later does not reach components already built.
      */
     private void initComponents() {

         lblTitle = new javax.swing.JLabel();
         jPanel6 = new javax.swing.JPanel();
         panelTemplate = new javax.swing.JPanel();
         jLabel7 = new javax.swing.JLabel();
         jLabel8 = new javax.swing.JLabel();
         jLabel9 = new javax.swing.JLabel();
         comboLocGroupTemplate = new javax.swing.JComboBox<>();
         comboLocTemplate = new javax.swing.JComboBox<>();
         btnTemplateLocation = new javax.swing.JButton();
         comboObsTemplate = new javax.swing.JComboBox<>();
         comboMeasureTemplate = new javax.swing.JComboBox<>();
         jLabel15 = new javax.swing.JLabel();
         jLabel14 = new javax.swing.JLabel();
         btnTemplateAddObs = new javax.swing.JButton();
         jLabel11 = new javax.swing.JLabel();
         chkTemplateLink = new javax.swing.JCheckBox();
         panelTitle = new javax.swing.JPanel();
         jLabel2 = new javax.swing.JLabel();
         fldTitle = new javax.swing.JTextField();
         btnTitel = new javax.swing.JButton();
         jSeparator1 = new javax.swing.JSeparator();
         panelGroup = new javax.swing.JPanel();
         jLabel23 = new javax.swing.JLabel();
         btnLocGroup = new javax.swing.JButton();
         comboLocGroup = new javax.swing.JComboBox<>();
         panelDescription = new javax.swing.JPanel();
         jLabel3 = new javax.swing.JLabel();
         jScrollPane1 = new javax.swing.JScrollPane();
         fldDescription = new javax.swing.JTextArea();
         jButton2 = new javax.swing.JButton();
         panelIcon = new javax.swing.JPanel();
         jLabel4 = new javax.swing.JLabel();
         iconCombo = new javax.swing.JComboBox<>();
         jButton3 = new javax.swing.JButton();
         jPanel7 = new javax.swing.JPanel();
         panelDocuments = new javax.swing.JPanel();
         jLabel5 = new javax.swing.JLabel();
         infoCombo = new javax.swing.JComboBox<>();
         jButton4 = new javax.swing.JButton();
         btnRemoveInfo = new javax.swing.JButton();
         panelQuantity = new javax.swing.JPanel();
         jLabel13 = new javax.swing.JLabel();
         fldQuantity = new javax.swing.JTextField();
         btnQuantity = new javax.swing.JButton();
         panelPlan = new javax.swing.JPanel();
         jLabel6 = new javax.swing.JLabel();
         jButton5 = new javax.swing.JButton();
         planCombo = new javax.swing.JComboBox<>();
         panelDimension = new javax.swing.JPanel();
         jLabel10 = new javax.swing.JLabel();
         lblLocCode3 = new javax.swing.JLabel();
         fldWidth = new javax.swing.JTextField();
         lblLocCode4 = new javax.swing.JLabel();
         fldHeight = new javax.swing.JTextField();
         lblLocCode5 = new javax.swing.JLabel();
         fldDiameter = new javax.swing.JTextField();
         lblLocCode6 = new javax.swing.JLabel();
         fldArea = new javax.swing.JTextField();
         btnChangeDimension = new javax.swing.JButton();
         panelList1 = new javax.swing.JPanel();
         lblLocList1 = new javax.swing.JLabel();
         btnList = new javax.swing.JButton();
         comboList1 = new javax.swing.JComboBox<>();
         panelList2 = new javax.swing.JPanel();
         lblLocList2 = new javax.swing.JLabel();
         btnList2 = new javax.swing.JButton();
         comboList2 = new javax.swing.JComboBox<>();
         panelList4 = new javax.swing.JPanel();
         lblLocList4 = new javax.swing.JLabel();
         btnList4 = new javax.swing.JButton();
         comboList4 = new javax.swing.JComboBox<>();
         panelList3 = new javax.swing.JPanel();
         lblLocList3 = new javax.swing.JLabel();
         btnList3 = new javax.swing.JButton();
         comboList3 = new javax.swing.JComboBox<>();
         panelFlag1 = new javax.swing.JPanel();
         lblFlag1 = new javax.swing.JLabel();
         btnFlag1 = new javax.swing.JButton();
         chkFlag1 = new javax.swing.JCheckBox();
         panelFlag2 = new javax.swing.JPanel();
         lblFlag2 = new javax.swing.JLabel();
         btnFlag2 = new javax.swing.JButton();
         chkFlag2 = new javax.swing.JCheckBox();
         panelFlag3 = new javax.swing.JPanel();
         lblFlag3 = new javax.swing.JLabel();
         btnFlag3 = new javax.swing.JButton();
         chkFlag3 = new javax.swing.JCheckBox();
         panelFlag4 = new javax.swing.JPanel();
         lblFlag4 = new javax.swing.JLabel();
         btnFlag4 = new javax.swing.JButton();
         chkFlag4 = new javax.swing.JCheckBox();
         panelDate1 = new javax.swing.JPanel();
         btnDate1 = new javax.swing.JButton();
         lblDate1 = new javax.swing.JLabel();
         fldDate1 = new org.jdesktop.swingx.JXDatePicker();
         panelDate4 = new javax.swing.JPanel();
         btnDate4 = new javax.swing.JButton();
         lblDate4 = new javax.swing.JLabel();
         fldDate4 = new org.jdesktop.swingx.JXDatePicker();
         panelDate5 = new javax.swing.JPanel();
         btnDate5 = new javax.swing.JButton();
         lblDate5 = new javax.swing.JLabel();
         fldDate5 = new org.jdesktop.swingx.JXDatePicker();
         panelDate6 = new javax.swing.JPanel();
         btnDate6 = new javax.swing.JButton();
         lblDate6 = new javax.swing.JLabel();
         fldDate6 = new org.jdesktop.swingx.JXDatePicker();
         fldQRcode = new javax.swing.JTextField();
         btnQRcode = new javax.swing.JButton();
         jLabel16 = new javax.swing.JLabel();
         jSeparator2 = new javax.swing.JSeparator();
         panelCode2 = new javax.swing.JPanel();
         lblLocCode2 = new javax.swing.JLabel();
         fldCode2 = new javax.swing.JTextField();
         btnCode1 = new javax.swing.JButton();
         panelText4 = new javax.swing.JPanel();
         lblText4 = new javax.swing.JLabel();
         fldText4 = new javax.swing.JTextField();
         btnText4 = new javax.swing.JButton();
         panelText3 = new javax.swing.JPanel();
         lblText3 = new javax.swing.JLabel();
         fldText3 = new javax.swing.JTextField();
         btnText3 = new javax.swing.JButton();
         panelCode1 = new javax.swing.JPanel();
         lblLocCode1 = new javax.swing.JLabel();
         fldCode1 = new javax.swing.JTextField();
         btnCode = new javax.swing.JButton();
         panelLangtext1 = new javax.swing.JPanel();
         lblLangtext1 = new javax.swing.JLabel();
         fldLangtext1 = new javax.swing.JTextField();
         btnLangtext1 = new javax.swing.JButton();
         panelLangtext2 = new javax.swing.JPanel();
         lblLangtext2 = new javax.swing.JLabel();
         fldLangtext2 = new javax.swing.JTextField();
         btnLangtext2 = new javax.swing.JButton();
         panelLangtext3 = new javax.swing.JPanel();
         lblLangtext3 = new javax.swing.JLabel();
         fldLangtext3 = new javax.swing.JTextField();
         btnLangtext3 = new javax.swing.JButton();
         panelLangtext4 = new javax.swing.JPanel();
         lblLangtext4 = new javax.swing.JLabel();
         fldLangtext4 = new javax.swing.JTextField();
         btnLangtext4 = new javax.swing.JButton();

         // The title uses the subheading font, the same one jLabel7 uses below. All other labels
         // use the plain label font, except jLabel11, which uses the big label font.
         lblTitle.setFont(THEMIS.fontSubheading);
         // NbBundle looks the key up in the Bundle properties of this class's package and throws
         // MissingResourceException when it is absent. Moving the class to another package
         // therefore means moving its bundle entries too. Mnemonics.setLocalizedText removes an
         // ampersand from the text and takes the letter after it as the mnemonic.
         org.openide.awt.Mnemonics.setLocalizedText(lblTitle, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblTitle.text")); // NOI18N

         jLabel7.setFont(THEMIS.fontSubheading);
         org.openide.awt.Mnemonics.setLocalizedText(jLabel7, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel7.text")); // NOI18N

         jLabel8.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(jLabel8, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel8.text")); // NOI18N

         jLabel9.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(jLabel9, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel9.text")); // NOI18N

         // No model is set on this combo, so it starts with the empty default model of JComboBox.
         comboLocGroupTemplate.setFont(THEMIS.fontList);
         // The 220 width is not what the horizontal layout uses for this combo, because it is
         // added there with an explicit preferred width of 262. The height of 30 matches the fixed
         // 30 the vertical layout passes.
         comboLocGroupTemplate.setPreferredSize(new java.awt.Dimension(220, 30));
         // JComboBox reports a selection change as two item events: DESELECTED for the old item,
         // then SELECTED for the new one. A model change that alters the selection fires them as
         // well. The forwarded handler sees both and must check the state change if it should act
         // once.
         comboLocGroupTemplate.addItemListener(new ItemListener() {
             @Override
             public void itemStateChanged(ItemEvent evt) {
                 // Inside the anonymous class a plain this would be the listener itself, so the
                 // qualified MultiLocationPanel.this is needed to reach the panel's handler. Every
                 // listener below forwards the same way.
                 MultiLocationPanel.this.comboLocGroupTemplateItemStateChanged(evt);
             }
         });

         // This combo also keeps the default model. It is added to the horizontal layout with
         // DEFAULT_SIZE, so here the 220 preferred width is the width actually used.
         comboLocTemplate.setFont(THEMIS.fontList);
         comboLocTemplate.setPreferredSize(new java.awt.Dimension(220, 30));
         // The same DESELECTED/SELECTED pair arrives here. A handler that does its work on both
         // runs it twice per change.
         comboLocTemplate.addItemListener(new ItemListener() {
             @Override
             public void itemStateChanged(ItemEvent evt) {
                 MultiLocationPanel.this.comboLocTemplateItemStateChanged(evt);
             }
         });

         // The confirm buttons below all follow one pattern: button font, confirm icon, the shared
         // caption key, a raised soft bevel border and a preferred size of 95 by 30.
         btnTemplateLocation.setFont(THEMIS.fontButton);
         // A path starting with a slash resolves from the classpath root, so the lookup works the
         // same when getClass() returns a subclass in another package. If the resource is not
         // found, getResource returns null and the ImageIcon constructor fails, which aborts
         // initComponents.
         btnTemplateLocation.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         // Almost every confirm button reuses the btnText3 key, so changing that bundle value
         // changes the caption of all of them together. If that text carries an ampersand, they
         // all get the same mnemonic key.
         org.openide.awt.Mnemonics.setLocalizedText(btnTemplateLocation, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         // An explicit border replaces the one the look and feel would supply for the button.
         btnTemplateLocation.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         // The 95 width does not reach the screen in this panel. The horizontal layout adds the
         // button with PREFERRED_SIZE, 30, PREFERRED_SIZE, which fixes its width at 30. The same
         // holds for every confirm button laid out the same way below.
         btnTemplateLocation.setPreferredSize(new java.awt.Dimension(95, 30));
         // An action event fires once per activation, whether by mouse click, by the space key
         // while the button has focus, or by its mnemonic. Setting text or state in code does not
         // fire it.
         btnTemplateLocation.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnTemplateLocationActionPerformed(evt);
             }
         });

         // This is the third combo with an item listener and a default model. The same paired
         // events reach its handler on each selection change.
         comboObsTemplate.setFont(THEMIS.fontList);
         comboObsTemplate.setPreferredSize(new java.awt.Dimension(220, 30));
         comboObsTemplate.addItemListener(new ItemListener() {
             @Override
             public void itemStateChanged(ItemEvent evt) {
                 MultiLocationPanel.this.comboObsTemplateItemStateChanged(evt);
             }
         });

         // No listener is attached here, so changing this selection triggers nothing by itself. It
         // shares the obs combo's row column and sizing rules.
         comboMeasureTemplate.setFont(THEMIS.fontList);
         comboMeasureTemplate.setPreferredSize(new java.awt.Dimension(220, 30));

         jLabel15.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(jLabel15, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel15.text")); // NOI18N

         jLabel14.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(jLabel14, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel14.text")); // NOI18N

         // This button shares one horizontal column with btnTemplateLocation, so both line up at
         // the right edge of the template panel.
         btnTemplateAddObs.setFont(THEMIS.fontButton);
         btnTemplateAddObs.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnTemplateAddObs, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnTemplateAddObs.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnTemplateAddObs.setPreferredSize(new java.awt.Dimension(95, 30));
         btnTemplateAddObs.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnTemplateAddObsActionPerformed(evt);
             }
         });

         // jLabel11 sits on its own row across the full template width, between the link checkbox
         // and the obs/measure block. It is the only label using the big label font.
         jLabel11.setFont(THEMIS.fontLabelBig);
         org.openide.awt.Mnemonics.setLocalizedText(jLabel11, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel11.text")); // NOI18N

         // No font or listener is set here, so the checkbox uses the look and feel's default font
         // and toggling it fires nothing from this panel.
         org.openide.awt.Mnemonics.setLocalizedText(chkTemplateLink, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.chkTemplateLink.text")); // NOI18N

         // A GroupLayout is bound to the one container passed in. Using it with another container
         // throws IllegalArgumentException. Components named in its groups are added to that
         // container by the layout, which is why no add() calls appear here. Every component must
         // be placed on both the horizontal and the vertical axis, or layout fails with
         // IllegalStateException. The pixel size of a RELATED or UNRELATED gap comes from the look
         // and feel's LayoutStyle, written R and U in the sums below.
         GroupLayout panelTemplateLayout = new GroupLayout(panelTemplate);
         panelTemplate.setLayout(panelTemplateLayout);
         // Row one is jLabel8 at a fixed 90, a gap of U, comboLocGroupTemplate (minimum 0,
         // preferred 262, growable) and a fixed 101 gap. Its preferred width is 90 + U + 262 + 101
         // = 453 + U. The trailing block places the obs, measure and location-template rows beside
         // one button column. The location-template cell stacks the link checkbox over its combo,
         // and a zero-to-unbounded gap after the checkbox keeps the checkbox at its own width.
         panelTemplateLayout.setHorizontalGroup(
             panelTemplateLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelTemplateLayout.createSequentialGroup()
                 .addGroup(panelTemplateLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                     .addGroup(panelTemplateLayout.createSequentialGroup()
                         .addComponent(jLabel8, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                         .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                         .addComponent(comboLocGroupTemplate, 0, 262, Short.MAX_VALUE))
                     .addComponent(jLabel7, GroupLayout.PREFERRED_SIZE, 180, GroupLayout.PREFERRED_SIZE))
                 .addGap(101, 101, 101))
             .addGroup(GroupLayout.Alignment.TRAILING, panelTemplateLayout.createSequentialGroup()
                 .addGroup(panelTemplateLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                     .addGroup(panelTemplateLayout.createSequentialGroup()
                         .addComponent(jLabel14, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                         .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                         .addComponent(comboObsTemplate, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                     .addGroup(panelTemplateLayout.createSequentialGroup()
                         .addComponent(jLabel15, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                         .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                         .addComponent(comboMeasureTemplate, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                     .addGroup(GroupLayout.Alignment.LEADING, panelTemplateLayout.createSequentialGroup()
                         .addComponent(jLabel9, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                         .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                         .addGroup(panelTemplateLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                             .addGroup(panelTemplateLayout.createSequentialGroup()
                                 .addComponent(chkTemplateLink)
                                 .addGap(0, 0, Short.MAX_VALUE))
                             .addComponent(comboLocTemplate, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addGroup(panelTemplateLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                     .addComponent(btnTemplateLocation, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                     .addComponent(btnTemplateAddObs, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)))
             .addGroup(panelTemplateLayout.createSequentialGroup()
                 .addComponent(jLabel11, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addContainerGap())
         );
         // A flexible zero gap at the top takes up any extra height, so the rows stay pinned to
         // the bottom edge. jPanel6 holds this panel at its preferred height, so there the gap
         // stays 0. btnTemplateLocation shares a baseline row with the location-template combo.
         // btnTemplateAddObs is bottom-aligned with the obs/measure block and lifted 20 above that
         // block's bottom edge.
         panelTemplateLayout.setVerticalGroup(
             panelTemplateLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelTemplateLayout.createSequentialGroup()
                 .addGap(0, 0, Short.MAX_VALUE)
                 .addComponent(jLabel7)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addGroup(panelTemplateLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                     .addComponent(comboLocGroupTemplate, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                     .addComponent(jLabel8))
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addGroup(panelTemplateLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                     .addComponent(comboLocTemplate, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                     .addComponent(jLabel9)
                     .addComponent(btnTemplateLocation, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(chkTemplateLink)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(jLabel11)
                 .addGap(6, 6, 6)
                 .addGroup(panelTemplateLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                     .addGroup(panelTemplateLayout.createSequentialGroup()
                         .addGroup(panelTemplateLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                             .addComponent(comboObsTemplate, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                             .addComponent(jLabel14))
                         .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                         .addGroup(panelTemplateLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                             .addComponent(comboMeasureTemplate, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                             .addComponent(jLabel15)))
                     .addGroup(GroupLayout.Alignment.TRAILING, panelTemplateLayout.createSequentialGroup()
                         .addComponent(btnTemplateAddObs, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                         .addGap(20, 20, 20))))
         );

         jLabel2.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel2.text")); // NOI18N

         // Like every text field here, it has no input filter or formatter, so any text the user
         // types is accepted.
         fldTitle.setFont(THEMIS.fontTextfield);
         // The starting text comes from the bundle, so it changes without touching code. A bundle
         // value containing an ampersand is shown as is, because setText does not process
         // mnemonics.
         fldTitle.setText(org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.fldTitle.text")); // NOI18N
         // The field is added with DEFAULT_SIZE on the horizontal axis, so 220 is its preferred
         // width there. Its maximum of Short.MAX_VALUE lets it take all width left between the
         // label and the button.
         fldTitle.setPreferredSize(new java.awt.Dimension(220, 30));

         btnTitel.setFont(THEMIS.fontButton);
         btnTitel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnTitel, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnTitel.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnTitel.setPreferredSize(new java.awt.Dimension(95, 30));
         btnTitel.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnTitelActionPerformed(evt);
             }
         });

         GroupLayout panelTitleLayout = new GroupLayout(panelTitle);
         panelTitle.setLayout(panelTitleLayout);
         // Title row: 90 + U + field + R + 30. The label and button widths are fixed, so resizing
         // the panel only changes the field.
         panelTitleLayout.setHorizontalGroup(
             panelTitleLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelTitleLayout.createSequentialGroup()
                 .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(fldTitle, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnTitel, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         // A single baseline group with no sequential wrapper puts no gap above or below the row.
         // Its height is the tallest member, 30 for the field and the button.
         panelTitleLayout.setVerticalGroup(
             panelTitleLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelTitleLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(jLabel2)
                 .addComponent(fldTitle, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(btnTitel, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );

         jLabel23.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(jLabel23, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel23.text")); // NOI18N

         btnLocGroup.setFont(THEMIS.fontButton);
         btnLocGroup.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnLocGroup, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnLocGroup.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnLocGroup.setPreferredSize(new java.awt.Dimension(95, 30));
         btnLocGroup.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnLocGroupActionPerformed(evt);
             }
         });

         // This combo is bound to groupModel, so whatever code fills that model fills this list.
         // No listener is attached. A new selection takes effect only through btnLocGroup's
         // handler.
         comboLocGroup.setFont(THEMIS.fontList);
         // The model replaces the combo's default one. Any items added to the default model
         // earlier would be lost, but none are added before this line.
         comboLocGroup.setModel(groupModel);
         comboLocGroup.setPreferredSize(new java.awt.Dimension(220, 30));

         GroupLayout panelGroupLayout = new GroupLayout(panelGroup);
         panelGroup.setLayout(panelGroupLayout);
         // Same row rule as the title row. The combo's minimum width is 0, so on a narrow panel it
         // shrinks before the label or button do.
         panelGroupLayout.setHorizontalGroup(
             panelGroupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelGroupLayout.createSequentialGroup()
                 .addComponent(jLabel23, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(comboLocGroup, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnLocGroup, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         // The label, combo and button share one baseline row with no outer gaps, so the row is 30
         // high.
         panelGroupLayout.setVerticalGroup(
             panelGroupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelGroupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(jLabel23)
                 .addComponent(btnLocGroup, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(comboLocGroup, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );

         jLabel3.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(jLabel3, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel3.text")); // NOI18N

         // Twenty columns and four rows would normally decide the area's preferred size. The
         // explicit preferred size set a few lines below takes precedence over both.
         fldDescription.setColumns(20);
         fldDescription.setFont(THEMIS.fontTextfield);
         // Line wrap, together with word-style wrapping on the next lines, breaks long text at
         // word boundaries inside the visible width instead of letting it run past the right edge.
         fldDescription.setLineWrap(true);
         fldDescription.setRows(4);
         fldDescription.setWrapStyleWord(true);
         // Because a preferred size is set explicitly, Swing returns it unchanged instead of
         // computing one from the text, columns and rows. This value is what the scroll pane's
         // viewport sees.
         fldDescription.setPreferredSize(new java.awt.Dimension(220, 0));
         // The text area lives inside the scroll pane's viewport, so the layout below places
         // jScrollPane1 and never fldDescription directly.
         jScrollPane1.setViewportView(fldDescription);

         jButton2.setFont(THEMIS.fontButton);
         jButton2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         // The description row's button uses the shared caption key and forwards to
         // jButton2ActionPerformed, so the area's text is handled on that click rather than on
         // every keystroke.
         org.openide.awt.Mnemonics.setLocalizedText(jButton2, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         jButton2.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         jButton2.setPreferredSize(new java.awt.Dimension(95, 30));
         jButton2.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.jButton2ActionPerformed(evt);
             }
         });

         GroupLayout panelDescriptionLayout = new GroupLayout(panelDescription);
         panelDescription.setLayout(panelDescriptionLayout);
         // The label is 99 wide with a 0 gap, where the other rows use 90 plus a gap of U. This
         // puts the scroll pane close to the column where the other inputs start. The trailing 0
         // gap leaves no margin after the button.
         panelDescriptionLayout.setHorizontalGroup(
             panelDescriptionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelDescriptionLayout.createSequentialGroup()
                 .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 99, GroupLayout.PREFERRED_SIZE)
                 .addGap(0, 0, 0)
                 .addComponent(jScrollPane1)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(jButton2, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addGap(0, 0, 0))
         );
         // Two alternatives run in parallel. One is the scroll pane at its preferred height with a
         // flexible gap below. The other is the label and button at the top with a flexible
         // container gap beneath. The panel's height is the taller of the two, normally the scroll
         // pane.
         panelDescriptionLayout.setVerticalGroup(
             panelDescriptionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelDescriptionLayout.createSequentialGroup()
                 .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addGap(0, 0, Short.MAX_VALUE))
             .addGroup(panelDescriptionLayout.createSequentialGroup()
                 .addGroup(panelDescriptionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                     .addComponent(jLabel3)
                     .addComponent(jButton2, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
                 .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
         );

         jLabel4.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(jLabel4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel4.text")); // NOI18N

         // This combo is bound to iconModel and has no listener. A selection is acted on through
         // jButton3's handler.
         iconCombo.setFont(THEMIS.fontList);
         // The model is set before the layout is built, so the combo's preferred width stays at
         // the explicit 220 set on the next line.
         iconCombo.setModel(iconModel);
         iconCombo.setPreferredSize(new java.awt.Dimension(220, 30));

         jButton3.setFont(THEMIS.fontButton);
         jButton3.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(jButton3, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         jButton3.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         jButton3.setPreferredSize(new java.awt.Dimension(95, 30));
         jButton3.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.jButton3ActionPerformed(evt);
             }
         });

         GroupLayout panelIconLayout = new GroupLayout(panelIcon);
         panelIcon.setLayout(panelIconLayout);
         panelIconLayout.setHorizontalGroup(
             panelIconLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelIconLayout.createSequentialGroup()
                 .addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(iconCombo, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(jButton3, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelIconLayout.setVerticalGroup(
             panelIconLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelIconLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(jLabel4)
                 .addComponent(iconCombo, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(jButton3, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );

         GroupLayout jPanel6Layout = new GroupLayout(jPanel6);
         jPanel6.setLayout(jPanel6Layout);
         // All rows sit in one parallel group as resizable members, so they share one width: the
         // widest preferred width among them, usually the template panel's. jSeparator1 is added
         // with its defaults, and its maximum width lets it stretch across too.
         jPanel6Layout.setHorizontalGroup(
             jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(jPanel6Layout.createSequentialGroup()
                 .addGap(0, 0, 0)
                 .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                     .addComponent(panelIcon, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                     .addComponent(panelGroup, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                     .addComponent(panelTemplate, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                     .addComponent(panelTitle, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                     .addComponent(jSeparator1)
                     .addComponent(panelDescription, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
         );
         // Vertical order: template, separator (fixed at 10, then a 1 gap), group, title,
         // description, a flexible gap, then the icon row. Extra height collects in the flexible
         // gap and pushes the icon row to the bottom. jPanel6 is held at its preferred height in
         // the outer layout, so that gap normally stays at its preferred RELATED size.
         jPanel6Layout.setVerticalGroup(
             jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(jPanel6Layout.createSequentialGroup()
                 .addContainerGap()
                 .addComponent(panelTemplate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                 .addGap(1, 1, 1)
                 .addComponent(panelGroup, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(panelTitle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(panelDescription, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addComponent(panelIcon, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
         );

         jLabel5.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(jLabel5, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel5.text")); // NOI18N

         // infoCombo is bound to infoModel, whose contents are changed through the add and remove
         // buttons on the same row.
         infoCombo.setFont(THEMIS.fontList);
         infoCombo.setModel(infoModel);
         infoCombo.setPreferredSize(new java.awt.Dimension(220, 30));

         jButton4.setFont(THEMIS.fontButton);
         // This row uses an add icon and its own caption key, unlike the confirm buttons, because
         // its action adds an entry instead of confirming a value.
         jButton4.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/add2_24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(jButton4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jButton4.text")); // NOI18N
         jButton4.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         jButton4.setPreferredSize(new java.awt.Dimension(95, 30));
         jButton4.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.jButton4ActionPerformed(evt);
             }
         });

         btnRemoveInfo.setFont(THEMIS.fontButton);
         // The remove button gets its own icon and key as well. Its handler operates on infoModel,
         // the model this row's combo shows.
         btnRemoveInfo.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/remove24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnRemoveInfo, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnRemoveInfo.text")); // NOI18N
         btnRemoveInfo.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnRemoveInfo.setPreferredSize(new java.awt.Dimension(95, 30));
         btnRemoveInfo.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnRemoveInfoActionPerformed(evt);
             }
         });

         GroupLayout panelDocumentsLayout = new GroupLayout(panelDocuments);
         panelDocuments.setLayout(panelDocumentsLayout);
         // Preferred width is 90 + U + 334 + 35 + 30 + R + 30 = 519 + U + R. The fixed 35 gap
         // keeps the two buttons apart from the combo, and only the combo grows when the panel
         // widens.
         panelDocumentsLayout.setHorizontalGroup(
             panelDocumentsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelDocumentsLayout.createSequentialGroup()
                 .addComponent(jLabel5, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(infoCombo, 0, 334, Short.MAX_VALUE)
                 .addGap(35, 35, 35)
                 .addComponent(jButton4, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnRemoveInfo, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         // The label and combo share a baseline. The two buttons sit directly in the outer leading
         // group, so they are top-aligned rather than baseline-aligned. Both are 30 high, so the
         // row stays 30.
         panelDocumentsLayout.setVerticalGroup(
             panelDocumentsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelDocumentsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(jLabel5, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(infoCombo, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
             .addComponent(btnRemoveInfo, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
             .addComponent(jButton4, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
         );

         jLabel13.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(jLabel13, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel13.text")); // NOI18N

         // The quantity is entered as free text. Any parsing or range check happens in the
         // button's handler, because nothing here restricts the input to digits.
         fldQuantity.setFont(THEMIS.fontTextfield);
         // The starting text comes from the bundle, the same as for the other text fields.
         fldQuantity.setText(org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.fldQuantity.text")); // NOI18N
         fldQuantity.setPreferredSize(new java.awt.Dimension(220, 30));

         btnQuantity.setFont(THEMIS.fontButton);
         btnQuantity.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnQuantity, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnQuantity.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnQuantity.setPreferredSize(new java.awt.Dimension(95, 30));
         btnQuantity.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnQuantityActionPerformed(evt);
             }
         });

         GroupLayout panelQuantityLayout = new GroupLayout(panelQuantity);
         panelQuantity.setLayout(panelQuantityLayout);
         // The explicit preferred width of 399 for the field makes this row's preferred width 90 +
         // U + 399 + R + 30 = 519 + U + R, which feeds jPanel7's overall width.
         panelQuantityLayout.setHorizontalGroup(
             panelQuantityLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelQuantityLayout.createSequentialGroup()
                 .addComponent(jLabel13, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(fldQuantity, GroupLayout.DEFAULT_SIZE, 399, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnQuantity, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelQuantityLayout.setVerticalGroup(
             panelQuantityLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelQuantityLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(jLabel13)
                 .addComponent(fldQuantity, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(btnQuantity, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );

         jLabel6.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(jLabel6, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel6.text")); // NOI18N

         jButton5.setFont(THEMIS.fontButton);
         jButton5.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(jButton5, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         jButton5.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         jButton5.setPreferredSize(new java.awt.Dimension(95, 30));
         jButton5.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.jButton5ActionPerformed(evt);
             }
         });

         // planCombo is bound to planModel, and jButton5 carries this row's action. No listener is
         // attached to the combo itself.
         planCombo.setFont(THEMIS.fontList);
         planCombo.setModel(planModel);
         planCombo.setPreferredSize(new java.awt.Dimension(220, 30));

         GroupLayout panelPlanLayout = new GroupLayout(panelPlan);
         panelPlan.setLayout(panelPlanLayout);
         // Instead of a gap of U, the row starts with fixed gaps of 2 and 8 around the 90 label,
         // so the combo begins at 2 + 90 + 8 = 100 from the left. The list rows use the same
         // offsets, so their combos line up with this one.
         panelPlanLayout.setHorizontalGroup(
             panelPlanLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelPlanLayout.createSequentialGroup()
                 .addGap(2, 2, 2)
                 .addComponent(jLabel6, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addGap(8, 8, 8)
                 .addComponent(planCombo, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(jButton5, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addGap(0, 0, 0))
         );
         // The zero gaps above and below hold the row at its content height of 30.
         panelPlanLayout.setVerticalGroup(
             panelPlanLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelPlanLayout.createSequentialGroup()
                 .addGap(0, 0, 0)
                 .addGroup(panelPlanLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                     .addComponent(jLabel6)
                     .addComponent(planCombo, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                     .addComponent(jButton5, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
                 .addGap(0, 0, 0))
         );

         // Inside jPanel7 the layout passes its own sizes for this panel: 535 preferred width and
         // a fixed height of 77. This 421 by 30 preferred size therefore does not decide the space
         // the panel gets there.
         panelDimension.setPreferredSize(new java.awt.Dimension(421, 30));

         jLabel10.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(jLabel10, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel10.text")); // NOI18N
         // A preferred width of 0 leaves the label's width entirely to the layout, which fixes it
         // at 90. The height of 30 lines the label up with the 30-high fields.
         jLabel10.setPreferredSize(new java.awt.Dimension(0, 30));

         lblLocCode3.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblLocCode3, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblLocCode3.text")); // NOI18N
         // With a preferred width of 0, this label takes its width from its column group, 55 wide
         // because of lblLocCode5's explicit 55.
         lblLocCode3.setPreferredSize(new java.awt.Dimension(0, 30));

         fldWidth.setFont(THEMIS.fontTextfield);
         // Centered text keeps short numbers visually in the middle of the narrow 50-wide field.
         fldWidth.setHorizontalAlignment(javax.swing.JTextField.CENTER);
         fldWidth.setText(org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.fldWidth.text")); // NOI18N
         // Added with DEFAULT_SIZE and held to PREFERRED_SIZE on both ends, so the field stays
         // exactly 50 wide and never grows with the panel. The same applies to the height,
         // diameter and area fields.
         fldWidth.setPreferredSize(new java.awt.Dimension(50, 30));

         lblLocCode4.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblLocCode4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblLocCode4.text")); // NOI18N
         lblLocCode4.setPreferredSize(new java.awt.Dimension(0, 30));

         fldHeight.setFont(THEMIS.fontTextfield);
         fldHeight.setHorizontalAlignment(javax.swing.JTextField.CENTER);
         fldHeight.setText(org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.fldHeight.text")); // NOI18N
         fldHeight.setPreferredSize(new java.awt.Dimension(50, 30));

         lblLocCode5.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblLocCode5, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblLocCode5.text")); // NOI18N
         lblLocCode5.setPreferredSize(new java.awt.Dimension(0, 30));

         fldDiameter.setFont(THEMIS.fontTextfield);
         fldDiameter.setHorizontalAlignment(javax.swing.JTextField.CENTER);
         fldDiameter.setText(org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.fldDiameter.text")); // NOI18N
         fldDiameter.setPreferredSize(new java.awt.Dimension(50, 30));

         lblLocCode6.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblLocCode6, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblLocCode6.text")); // NOI18N
         lblLocCode6.setPreferredSize(new java.awt.Dimension(0, 30));

         fldArea.setFont(THEMIS.fontTextfield);
         fldArea.setHorizontalAlignment(javax.swing.JTextField.CENTER);
         fldArea.setText(org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.fldArea.text")); // NOI18N
         fldArea.setPreferredSize(new java.awt.Dimension(50, 30));

         // This one button serves all four dimension fields, and it is the only control in the
         // dimension panel with a listener.
         btnChangeDimension.setFont(THEMIS.fontButton);
         btnChangeDimension.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnChangeDimension, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnChangeDimension.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnChangeDimension.setPreferredSize(new java.awt.Dimension(95, 30));
         btnChangeDimension.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnChangeDimensionActionPerformed(evt);
             }
         });

         GroupLayout panelDimensionLayout = new GroupLayout(panelDimension);
         panelDimension.setLayout(panelDimensionLayout);
         // The first label column is a non-resizable parallel group, so both labels get its width:
         // max(55, 0) = 55. The second column fixes lblLocCode6 at 47 and lblLocCode4 at 43, so it
         // is 47 wide. Preferred width is 90 + U + 55 + R + 50 + 18 + 47 + 0 + 50 + 153 + 30 = 493
         // + U + R. The trailing gap from zero up to unbounded absorbs any extra width, so the
         // button stays 153 from the area and height fields.
         panelDimensionLayout.setHorizontalGroup(
             panelDimensionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelDimensionLayout.createSequentialGroup()
                 .addComponent(jLabel10, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addGroup(panelDimensionLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                     .addComponent(lblLocCode5, GroupLayout.DEFAULT_SIZE, 55, Short.MAX_VALUE)
                     .addComponent(lblLocCode3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addGroup(panelDimensionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                     .addComponent(fldWidth, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                     .addComponent(fldDiameter, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                 .addGap(18, 18, 18)
                 .addGroup(panelDimensionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                     .addComponent(lblLocCode6, GroupLayout.PREFERRED_SIZE, 47, GroupLayout.PREFERRED_SIZE)
                     .addComponent(lblLocCode4, GroupLayout.PREFERRED_SIZE, 43, GroupLayout.PREFERRED_SIZE))
                 .addGap(0, 0, 0)
                 .addGroup(panelDimensionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                     .addComponent(fldArea, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                     .addComponent(fldHeight, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                 .addGap(153, 153, 153)
                 .addComponent(btnChangeDimension, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addGap(0, 0, Short.MAX_VALUE))
         );
         // The fields run in two baseline rows: width, height-label and height, then diameter,
         // area-label and area. A fixed gap of 37 sits below them. Separately, jLabel10 and
         // lblLocCode3 share a non-resizable group over lblLocCode5, and the button is offset 19
         // from the top. The two sequences overlap inside the fixed 77-high slot that jPanel7
         // gives this panel.
         panelDimensionLayout.setVerticalGroup(
             panelDimensionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(GroupLayout.Alignment.TRAILING, panelDimensionLayout.createSequentialGroup()
                 .addGroup(panelDimensionLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                     .addComponent(fldWidth, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                     .addComponent(lblLocCode4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                     .addComponent(fldHeight, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addGroup(panelDimensionLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                     .addComponent(fldDiameter, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                     .addComponent(lblLocCode6, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                     .addComponent(fldArea, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                 .addGap(37, 37, 37))
             .addGroup(panelDimensionLayout.createSequentialGroup()
                 .addGroup(panelDimensionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                     .addGroup(panelDimensionLayout.createSequentialGroup()
                         .addGroup(panelDimensionLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                             .addComponent(lblLocCode3, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                             .addComponent(jLabel10, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                         .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                         .addComponent(lblLocCode5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                     .addGroup(panelDimensionLayout.createSequentialGroup()
                         .addGap(19, 19, 19)
                         .addComponent(btnChangeDimension, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)))
                 .addGap(0, 0, Short.MAX_VALUE))
         );

         lblLocList1.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblLocList1, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblLocList1.text")); // NOI18N

         btnList.setFont(THEMIS.fontButton);
         btnList.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnList, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnList.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnList.setPreferredSize(new java.awt.Dimension(95, 30));
         btnList.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnListActionPerformed(evt);
             }
         });

         // No model is set, so this list keeps the combo's empty default model until code
         // elsewhere fills it. The same holds for the other three list combos.
         comboList1.setFont(THEMIS.fontList);
         comboList1.setPreferredSize(new java.awt.Dimension(220, 30));

         GroupLayout panelList1Layout = new GroupLayout(panelList1);
         panelList1.setLayout(panelList1Layout);
         // The list rows use the same 2 + 90 + 8 = 100 offset as the plan row, so all these combos
         // start at one x position.
         panelList1Layout.setHorizontalGroup(
             panelList1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelList1Layout.createSequentialGroup()
                 .addGap(2, 2, 2)
                 .addComponent(lblLocList1, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addGap(8, 8, 8)
                 .addComponent(comboList1, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnList, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         // The zero gaps on both sides keep the row at exactly its 30-high content.
         panelList1Layout.setVerticalGroup(
             panelList1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelList1Layout.createSequentialGroup()
                 .addGap(0, 0, 0)
                 .addGroup(panelList1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                     .addComponent(lblLocList1)
                     .addComponent(comboList1, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                     .addComponent(btnList, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
                 .addGap(0, 0, 0))
         );

         lblLocList2.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblLocList2, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblLocList2.text")); // NOI18N

         btnList2.setFont(THEMIS.fontButton);
         btnList2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnList2, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnList2.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnList2.setPreferredSize(new java.awt.Dimension(95, 30));
         btnList2.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnList2ActionPerformed(evt);
             }
         });

         comboList2.setFont(THEMIS.fontList);
         comboList2.setPreferredSize(new java.awt.Dimension(220, 30));

         GroupLayout panelList2Layout = new GroupLayout(panelList2);
         panelList2.setLayout(panelList2Layout);
         // Same arrangement as the first list row. Its button forwards to btnList2ActionPerformed,
         // so each list row is handled by its own method.
         panelList2Layout.setHorizontalGroup(
             panelList2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelList2Layout.createSequentialGroup()
                 .addGap(2, 2, 2)
                 .addComponent(lblLocList2, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addGap(8, 8, 8)
                 .addComponent(comboList2, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnList2, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelList2Layout.setVerticalGroup(
             panelList2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelList2Layout.createSequentialGroup()
                 .addGap(0, 0, 0)
                 .addGroup(panelList2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                     .addComponent(lblLocList2)
                     .addComponent(comboList2, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                     .addComponent(btnList2, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
             )
         );

         lblLocList4.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblLocList4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblLocList4.text")); // NOI18N

         btnList4.setFont(THEMIS.fontButton);
         btnList4.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnList4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnList4.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnList4.setPreferredSize(new java.awt.Dimension(95, 30));
         btnList4.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnList4ActionPerformed(evt);
             }
         });

         comboList4.setFont(THEMIS.fontList);
         comboList4.setPreferredSize(new java.awt.Dimension(220, 30));

         GroupLayout panelList4Layout = new GroupLayout(panelList4);
         panelList4.setLayout(panelList4Layout);
         panelList4Layout.setHorizontalGroup(
             panelList4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelList4Layout.createSequentialGroup()
                 .addGap(2, 2, 2)
                 .addComponent(lblLocList4, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addGap(8, 8, 8)
                 .addComponent(comboList4, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnList4, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelList4Layout.setVerticalGroup(
             panelList4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelList4Layout.createSequentialGroup()
                 .addGap(0, 0, 0)
                 .addGroup(panelList4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                     .addComponent(lblLocList4)
                     .addComponent(comboList4, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                     .addComponent(btnList4, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
                 .addGap(0, 0, 0))
         );

         lblLocList3.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblLocList3, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblLocList3.text")); // NOI18N

         btnList3.setFont(THEMIS.fontButton);
         btnList3.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnList3, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnList3.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnList3.setPreferredSize(new java.awt.Dimension(95, 30));
         btnList3.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnList3ActionPerformed(evt);
             }
         });

         comboList3.setFont(THEMIS.fontList);
         comboList3.setPreferredSize(new java.awt.Dimension(220, 30));

         GroupLayout panelList3Layout = new GroupLayout(panelList3);
         panelList3.setLayout(panelList3Layout);
         // This is the only list row with an explicit preferred combo width of 399. Its preferred
         // width becomes 2 + 90 + 8 + 399 + R + 30 = 529 + R.
         panelList3Layout.setHorizontalGroup(
             panelList3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelList3Layout.createSequentialGroup()
                 .addGap(2, 2, 2)
                 .addComponent(lblLocList3, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addGap(8, 8, 8)
                 .addComponent(comboList3, 0, 399, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnList3, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelList3Layout.setVerticalGroup(
             panelList3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelList3Layout.createSequentialGroup()
                 .addGap(0, 0, 0)
                 .addGroup(panelList3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                     .addComponent(lblLocList3)
                     .addComponent(comboList3, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                     .addComponent(btnList3, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
             )
         );

         lblFlag1.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblFlag1, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblFlag1.text")); // NOI18N

         btnFlag1.setFont(THEMIS.fontButton);
         btnFlag1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnFlag1, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnFlag1.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnFlag1.setPreferredSize(new java.awt.Dimension(95, 30));
         btnFlag1.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnFlag1ActionPerformed(evt);
             }
         });

         // The checkbox label comes from the bundle. No listener is attached, so toggling it fires
         // nothing by itself, and btnFlag1 carries the row's action. The other three flag rows
         // follow the same rule.
         org.openide.awt.Mnemonics.setLocalizedText(chkFlag1, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.chkFlag1.text")); // NOI18N

         GroupLayout panelFlag1Layout = new GroupLayout(panelFlag1);
         panelFlag1.setLayout(panelFlag1Layout);
         // The checkbox takes the growable middle cell, so its clickable area stretches to the
         // button.
         panelFlag1Layout.setHorizontalGroup(
             panelFlag1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelFlag1Layout.createSequentialGroup()
                 .addComponent(lblFlag1, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(chkFlag1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnFlag1, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelFlag1Layout.setVerticalGroup(
             panelFlag1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelFlag1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(lblFlag1)
                 .addComponent(btnFlag1, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(chkFlag1))
         );

         lblFlag2.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblFlag2, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblFlag2.text")); // NOI18N

         btnFlag2.setFont(THEMIS.fontButton);
         btnFlag2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnFlag2, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnFlag2.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnFlag2.setPreferredSize(new java.awt.Dimension(95, 30));
         btnFlag2.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnFlag2ActionPerformed(evt);
             }
         });

         org.openide.awt.Mnemonics.setLocalizedText(chkFlag2, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.chkFlag2.text")); // NOI18N

         GroupLayout panelFlag2Layout = new GroupLayout(panelFlag2);
         panelFlag2.setLayout(panelFlag2Layout);
         // The explicit preferred width of 407 for the checkbox makes this row's preferred width
         // 90 + U + 407 + R + 30 = 527 + U + R, the widest of the four flag rows.
         panelFlag2Layout.setHorizontalGroup(
             panelFlag2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelFlag2Layout.createSequentialGroup()
                 .addComponent(lblFlag2, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(chkFlag2, GroupLayout.DEFAULT_SIZE, 407, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnFlag2, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelFlag2Layout.setVerticalGroup(
             panelFlag2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelFlag2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(lblFlag2)
                 .addComponent(btnFlag2, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(chkFlag2))
         );

         lblFlag3.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblFlag3, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblFlag3.text")); // NOI18N

         btnFlag3.setFont(THEMIS.fontButton);
         btnFlag3.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnFlag3, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnFlag3.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnFlag3.setPreferredSize(new java.awt.Dimension(95, 30));
         btnFlag3.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnFlag3ActionPerformed(evt);
             }
         });

         org.openide.awt.Mnemonics.setLocalizedText(chkFlag3, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.chkFlag3.text")); // NOI18N

         GroupLayout panelFlag3Layout = new GroupLayout(panelFlag3);
         panelFlag3.setLayout(panelFlag3Layout);
         panelFlag3Layout.setHorizontalGroup(
             panelFlag3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelFlag3Layout.createSequentialGroup()
                 .addComponent(lblFlag3, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(chkFlag3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnFlag3, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelFlag3Layout.setVerticalGroup(
             panelFlag3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelFlag3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(lblFlag3)
                 .addComponent(btnFlag3, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(chkFlag3))
         );

         lblFlag4.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblFlag4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblFlag4.text")); // NOI18N

         btnFlag4.setFont(THEMIS.fontButton);
         btnFlag4.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnFlag4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnFlag4.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnFlag4.setPreferredSize(new java.awt.Dimension(95, 30));
         btnFlag4.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnFlag4ActionPerformed(evt);
             }
         });

         org.openide.awt.Mnemonics.setLocalizedText(chkFlag4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.chkFlag4.text")); // NOI18N

         GroupLayout panelFlag4Layout = new GroupLayout(panelFlag4);
         panelFlag4.setLayout(panelFlag4Layout);
         panelFlag4Layout.setHorizontalGroup(
             panelFlag4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelFlag4Layout.createSequentialGroup()
                 .addComponent(lblFlag4, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(chkFlag4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnFlag4, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelFlag4Layout.setVerticalGroup(
             panelFlag4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelFlag4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(lblFlag4)
                 .addComponent(btnFlag4, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(chkFlag4))
         );

         // The date rows match the confirm rows except that their buttons get no preferred size.
         // The layout alone fixes each at 30 by 30.
         btnDate1.setFont(THEMIS.fontButton);
         btnDate1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         // This is the only date button with its own caption key. The other three reuse the shared
         // btnText3 key.
         org.openide.awt.Mnemonics.setLocalizedText(btnDate1, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnDate1.text")); // NOI18N
         btnDate1.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         // The button's action event and the picker's action event go to two separate handlers. A
         // date can therefore be acted on when the picker commits and again when the button is
         // pressed.
         btnDate1.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnDate1ActionPerformed(evt);
             }
         });

         lblDate1.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblDate1, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblDate1.text")); // NOI18N

         // The picker is added with a preferred width of 399 and a fixed height of 30, so its
         // popup button shares the 30-pixel row height.
         fldDate1.setFont(THEMIS.fontTextfield);
         // JXDatePicker fires an action event both when an edit is committed and when it is
         // cancelled. The two are told apart by the action command, which the handler has to check
         // before using the date.
         fldDate1.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.fldDate1ActionPerformed(evt);
             }
         });

         GroupLayout panelDate1Layout = new GroupLayout(panelDate1);
         panelDate1.setLayout(panelDate1Layout);
         // Date row width is 90 + U + 399 + R + 30 = 519 + U + R, the same as the quantity and QR
         // rows, so their inputs end at the same x position.
         panelDate1Layout.setHorizontalGroup(
             panelDate1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelDate1Layout.createSequentialGroup()
                 .addComponent(lblDate1, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(fldDate1, GroupLayout.DEFAULT_SIZE, 399, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnDate1, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelDate1Layout.setVerticalGroup(
             panelDate1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelDate1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(lblDate1)
                 .addComponent(btnDate1, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(fldDate1, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );

         btnDate4.setFont(THEMIS.fontButton);
         btnDate4.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         // The caption comes from the shared key, unlike btnDate1, so changing btnText3 relabels
         // this button too.
         org.openide.awt.Mnemonics.setLocalizedText(btnDate4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnDate4.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnDate4.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnDate4ActionPerformed(evt);
             }
         });

         lblDate4.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblDate4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblDate4.text")); // NOI18N

         fldDate4.setFont(THEMIS.fontTextfield);
         fldDate4.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.fldDate4ActionPerformed(evt);
             }
         });

         GroupLayout panelDate4Layout = new GroupLayout(panelDate4);
         panelDate4.setLayout(panelDate4Layout);
         panelDate4Layout.setHorizontalGroup(
             panelDate4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelDate4Layout.createSequentialGroup()
                 .addComponent(lblDate4, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(fldDate4, GroupLayout.DEFAULT_SIZE, 399, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnDate4, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelDate4Layout.setVerticalGroup(
             panelDate4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelDate4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(lblDate4)
                 .addComponent(btnDate4, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(fldDate4, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );

         btnDate5.setFont(THEMIS.fontButton);
         btnDate5.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnDate5, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnDate5.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnDate5.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnDate5ActionPerformed(evt);
             }
         });

         lblDate5.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblDate5, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblDate5.text")); // NOI18N

         fldDate5.setFont(THEMIS.fontTextfield);
         fldDate5.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.fldDate5ActionPerformed(evt);
             }
         });

         GroupLayout panelDate5Layout = new GroupLayout(panelDate5);
         panelDate5.setLayout(panelDate5Layout);
         panelDate5Layout.setHorizontalGroup(
             panelDate5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelDate5Layout.createSequentialGroup()
                 .addComponent(lblDate5, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(fldDate5, GroupLayout.DEFAULT_SIZE, 399, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnDate5, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelDate5Layout.setVerticalGroup(
             panelDate5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelDate5Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(lblDate5)
                 .addComponent(btnDate5, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(fldDate5, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );

         btnDate6.setFont(THEMIS.fontButton);
         btnDate6.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnDate6, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnDate6.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnDate6.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnDate6ActionPerformed(evt);
             }
         });

         lblDate6.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblDate6, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblDate6.text")); // NOI18N

         fldDate6.setFont(THEMIS.fontTextfield);
         fldDate6.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.fldDate6ActionPerformed(evt);
             }
         });

         GroupLayout panelDate6Layout = new GroupLayout(panelDate6);
         panelDate6.setLayout(panelDate6Layout);
         panelDate6Layout.setHorizontalGroup(
             panelDate6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelDate6Layout.createSequentialGroup()
                 .addComponent(lblDate6, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(fldDate6, GroupLayout.DEFAULT_SIZE, 399, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnDate6, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelDate6Layout.setVerticalGroup(
             panelDate6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelDate6Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(lblDate6)
                 .addComponent(btnDate6, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(fldDate6, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );

         // The QR row is built straight into jPanel7 instead of its own sub-panel, so its three
         // components appear in jPanel7's groups directly.
         fldQRcode.setFont(THEMIS.fontTextfield);
         fldQRcode.setText(org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.fldQRcode.text")); // NOI18N
         fldQRcode.setPreferredSize(new java.awt.Dimension(220, 30));

         btnQRcode.setFont(THEMIS.fontButton);
         btnQRcode.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         // The QR button has its own caption key, so its label can differ from the shared confirm
         // caption.
         org.openide.awt.Mnemonics.setLocalizedText(btnQRcode, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnQRcode.text")); // NOI18N
         btnQRcode.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnQRcode.setPreferredSize(new java.awt.Dimension(95, 30));
         btnQRcode.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnQRcodeActionPerformed(evt);
             }
         });

         jLabel16.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(jLabel16, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.jLabel16.text")); // NOI18N

         // jPanel7 is the right-hand column. The outer layout holds it at its preferred width,
         // which is the widest preferred width among its rows, at least the 535 passed for the
         // dimension panel.
         GroupLayout jPanel7Layout = new GroupLayout(jPanel7);
         jPanel7.setLayout(jPanel7Layout);
         // Every row is a resizable member of one parallel group, so all rows stretch to the same
         // width. The TRAILING alignment given to the plan and first flag rows has no visible
         // effect while they fill that width.
         jPanel7Layout.setHorizontalGroup(
             jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addComponent(panelDocuments, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
             .addComponent(panelQuantity, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
             .addComponent(panelPlan, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
             .addComponent(panelList1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
             .addComponent(panelList2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
             .addComponent(panelDimension, GroupLayout.DEFAULT_SIZE, 535, Short.MAX_VALUE)
             .addComponent(panelList3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
             .addComponent(panelList4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
             .addComponent(panelFlag1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
             .addComponent(panelFlag2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
             .addComponent(panelFlag3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
             .addComponent(panelFlag4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
             .addComponent(panelDate1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
             .addComponent(panelDate4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
             .addComponent(panelDate5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
             .addComponent(panelDate6, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
             .addGroup(jPanel7Layout.createSequentialGroup()
                 .addComponent(jLabel16, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(fldQRcode, GroupLayout.DEFAULT_SIZE, 399, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnQRcode, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         // The on-screen order comes from this sequence, not from the order in the horizontal
         // group: four list rows, QR, quantity, documents, plan, dimension (fixed at 77), four
         // flags, four dates. A flexible container gap at the end lets the column sit at the top
         // when extra height is available.
         jPanel7Layout.setVerticalGroup(
             jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(GroupLayout.Alignment.TRAILING, jPanel7Layout.createSequentialGroup()
                 .addContainerGap()
                 .addComponent(panelList1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(panelList2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(panelList3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(panelList4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                     .addComponent(jLabel16)
                     .addComponent(fldQRcode, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                     .addComponent(btnQRcode, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(panelQuantity, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(panelDocuments, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(panelPlan, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(panelDimension, GroupLayout.PREFERRED_SIZE, 77, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(panelFlag1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(panelFlag2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(panelFlag3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(panelFlag4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(panelDate1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(panelDate4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(panelDate5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(panelDate6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                 .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
         );

         // A vertical orientation makes the separator draw a vertical line. The outer layout fixes
         // its width at 4 between the left column and jPanel7.
         jSeparator2.setOrientation(javax.swing.SwingConstants.VERTICAL);

         lblLocCode2.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblLocCode2, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblLocCode2.text")); // NOI18N

         fldCode2.setFont(THEMIS.fontTextfield);
         fldCode2.setText(org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.fldCode2.text")); // NOI18N
         fldCode2.setPreferredSize(new java.awt.Dimension(220, 30));

         // Despite its name, btnCode1 sits in panelCode2 beside fldCode2, and its handler is
         // btnCode1ActionPerformed. btnCode sits in panelCode1 beside fldCode1.
         btnCode1.setFont(THEMIS.fontButton);
         btnCode1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnCode1, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnCode1.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnCode1.setPreferredSize(new java.awt.Dimension(95, 30));
         btnCode1.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnCode1ActionPerformed(evt);
             }
         });

         GroupLayout panelCode2Layout = new GroupLayout(panelCode2);
         panelCode2.setLayout(panelCode2Layout);
         panelCode2Layout.setHorizontalGroup(
             panelCode2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelCode2Layout.createSequentialGroup()
                 .addComponent(lblLocCode2, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(fldCode2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnCode1, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelCode2Layout.setVerticalGroup(
             panelCode2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelCode2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(lblLocCode2)
                 .addComponent(fldCode2, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(btnCode1, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );

         lblText4.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblText4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblText4.text")); // NOI18N

         fldText4.setFont(THEMIS.fontTextfield);
         fldText4.setText(org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.fldText4.text")); // NOI18N
         fldText4.setPreferredSize(new java.awt.Dimension(220, 30));

         btnText4.setFont(THEMIS.fontButton);
         btnText4.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnText4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnText4.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnText4.setPreferredSize(new java.awt.Dimension(95, 30));
         btnText4.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnText4ActionPerformed(evt);
             }
         });

         GroupLayout panelText4Layout = new GroupLayout(panelText4);
         panelText4.setLayout(panelText4Layout);
         panelText4Layout.setHorizontalGroup(
             panelText4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelText4Layout.createSequentialGroup()
                 .addComponent(lblText4, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(fldText4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnText4, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelText4Layout.setVerticalGroup(
             panelText4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelText4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(lblText4)
                 .addComponent(fldText4, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(btnText4, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );

         lblText3.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblText3, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblText3.text")); // NOI18N

         fldText3.setFont(THEMIS.fontTextfield);
         fldText3.setText(org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.fldText3.text")); // NOI18N
         fldText3.setPreferredSize(new java.awt.Dimension(220, 30));

         btnText3.setFont(THEMIS.fontButton);
         btnText3.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnText3, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnText3.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnText3.setPreferredSize(new java.awt.Dimension(95, 30));
         btnText3.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnText3ActionPerformed(evt);
             }
         });

         GroupLayout panelText3Layout = new GroupLayout(panelText3);
         panelText3.setLayout(panelText3Layout);
         panelText3Layout.setHorizontalGroup(
             panelText3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelText3Layout.createSequentialGroup()
                 .addComponent(lblText3, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(fldText3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnText3, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelText3Layout.setVerticalGroup(
             panelText3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelText3Layout.createSequentialGroup()
                 .addGroup(panelText3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                     .addComponent(lblText3)
                     .addComponent(fldText3, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                     .addComponent(btnText3, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
                 .addGap(0, 0, 0))
         );

         lblLocCode1.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblLocCode1, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblLocCode1.text")); // NOI18N

         fldCode1.setFont(THEMIS.fontTextfield);
         fldCode1.setText(org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.fldCode1.text")); // NOI18N
         fldCode1.setPreferredSize(new java.awt.Dimension(220, 30));

         // btnCode belongs to the fldCode1 row. The button and field numbers do not match across
         // the two code rows.
         btnCode.setFont(THEMIS.fontButton);
         btnCode.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnCode, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnCode.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnCode.setPreferredSize(new java.awt.Dimension(95, 30));
         btnCode.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnCodeActionPerformed(evt);
             }
         });

         GroupLayout panelCode1Layout = new GroupLayout(panelCode1);
         panelCode1.setLayout(panelCode1Layout);
         panelCode1Layout.setHorizontalGroup(
             panelCode1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelCode1Layout.createSequentialGroup()
                 .addComponent(lblLocCode1, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(fldCode1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnCode, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelCode1Layout.setVerticalGroup(
             panelCode1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelCode1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(lblLocCode1)
                 .addComponent(fldCode1, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(btnCode, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );

         // The four language-text rows share one pattern: a 90-wide label, a growable field and a
         // fixed 30-wide confirm button, each wired to its own handler.
         lblLangtext1.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblLangtext1, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblLangtext1.text")); // NOI18N

         fldLangtext1.setFont(THEMIS.fontTextfield);
         // The starting text comes from the bundle key of this field, so each of the four fields
         // can start with a different value.
         fldLangtext1.setText(org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.fldLangtext1.text")); // NOI18N
         fldLangtext1.setPreferredSize(new java.awt.Dimension(220, 30));

         btnLangtext1.setFont(THEMIS.fontButton);
         btnLangtext1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnLangtext1, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnLangtext1.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnLangtext1.setPreferredSize(new java.awt.Dimension(95, 30));
         btnLangtext1.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnLangtext1ActionPerformed(evt);
             }
         });

         GroupLayout panelLangtext1Layout = new GroupLayout(panelLangtext1);
         panelLangtext1.setLayout(panelLangtext1Layout);
         // Row width is 90 + U + field + R + 30. The field's maximum of Short.MAX_VALUE lets it
         // absorb all the width the left column gives the row.
         panelLangtext1Layout.setHorizontalGroup(
             panelLangtext1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelLangtext1Layout.createSequentialGroup()
                 .addComponent(lblLangtext1, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(fldLangtext1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnLangtext1, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelLangtext1Layout.setVerticalGroup(
             panelLangtext1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelLangtext1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(lblLangtext1)
                 .addComponent(fldLangtext1, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(btnLangtext1, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );

         lblLangtext2.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblLangtext2, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblLangtext2.text")); // NOI18N

         fldLangtext2.setFont(THEMIS.fontTextfield);
         fldLangtext2.setText(org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.fldLangtext2.text")); // NOI18N
         fldLangtext2.setPreferredSize(new java.awt.Dimension(220, 30));

         btnLangtext2.setFont(THEMIS.fontButton);
         btnLangtext2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnLangtext2, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnLangtext2.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnLangtext2.setPreferredSize(new java.awt.Dimension(95, 30));
         btnLangtext2.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnLangtext2ActionPerformed(evt);
             }
         });

         GroupLayout panelLangtext2Layout = new GroupLayout(panelLangtext2);
         panelLangtext2.setLayout(panelLangtext2Layout);
         panelLangtext2Layout.setHorizontalGroup(
             panelLangtext2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelLangtext2Layout.createSequentialGroup()
                 .addComponent(lblLangtext2, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(fldLangtext2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnLangtext2, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelLangtext2Layout.setVerticalGroup(
             panelLangtext2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelLangtext2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(lblLangtext2)
                 .addComponent(fldLangtext2, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(btnLangtext2, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );

         lblLangtext3.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblLangtext3, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblLangtext3.text")); // NOI18N

         fldLangtext3.setFont(THEMIS.fontTextfield);
         fldLangtext3.setText(org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.fldLangtext3.text")); // NOI18N
         fldLangtext3.setPreferredSize(new java.awt.Dimension(220, 30));

         btnLangtext3.setFont(THEMIS.fontButton);
         btnLangtext3.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnLangtext3, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnLangtext3.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnLangtext3.setPreferredSize(new java.awt.Dimension(95, 30));
         btnLangtext3.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnLangtext3ActionPerformed(evt);
             }
         });

         GroupLayout panelLangtext3Layout = new GroupLayout(panelLangtext3);
         panelLangtext3.setLayout(panelLangtext3Layout);
         panelLangtext3Layout.setHorizontalGroup(
             panelLangtext3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelLangtext3Layout.createSequentialGroup()
                 .addComponent(lblLangtext3, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(fldLangtext3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnLangtext3, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelLangtext3Layout.setVerticalGroup(
             panelLangtext3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelLangtext3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(lblLangtext3)
                 .addComponent(fldLangtext3, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(btnLangtext3, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );

         lblLangtext4.setFont(THEMIS.fontLabel);
         org.openide.awt.Mnemonics.setLocalizedText(lblLangtext4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.lblLangtext4.text")); // NOI18N

         fldLangtext4.setFont(THEMIS.fontTextfield);
         fldLangtext4.setText(org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.fldLangtext4.text")); // NOI18N
         fldLangtext4.setPreferredSize(new java.awt.Dimension(220, 30));

         btnLangtext4.setFont(THEMIS.fontButton);
         btnLangtext4.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
         org.openide.awt.Mnemonics.setLocalizedText(btnLangtext4, org.openide.util.NbBundle.getMessage(MultiLocationPanel.class, "MultiLocationPanel.btnText3.text")); // NOI18N
         btnLangtext4.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
         btnLangtext4.setPreferredSize(new java.awt.Dimension(95, 30));
         btnLangtext4.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 MultiLocationPanel.this.btnLangtext4ActionPerformed(evt);
             }
         });

         GroupLayout panelLangtext4Layout = new GroupLayout(panelLangtext4);
         panelLangtext4.setLayout(panelLangtext4Layout);
         panelLangtext4Layout.setHorizontalGroup(
             panelLangtext4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelLangtext4Layout.createSequentialGroup()
                 .addComponent(lblLangtext4, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                 .addComponent(fldLangtext4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(btnLangtext4, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );
         panelLangtext4Layout.setVerticalGroup(
             panelLangtext4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(panelLangtext4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                 .addComponent(lblLangtext4)
                 .addComponent(fldLangtext4, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                 .addComponent(btnLangtext4, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
         );

         // The outer layout places lblTitle across the top, then the left column, the vertical
         // separator and jPanel7 side by side.
         GroupLayout layout = new GroupLayout(this);
         this.setLayout(layout);
         // In the left column jPanel6 is held at its preferred width. The code, text and
         // language-text rows are resizable, so they stretch to the column's width, normally
         // jPanel6's. jPanel7 is also held at its preferred width, so widening the window widens
         // only the title.
         layout.setHorizontalGroup(
             layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(layout.createSequentialGroup()
                 .addContainerGap()
                 .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                     .addComponent(lblTitle, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                     .addGroup(layout.createSequentialGroup()
                         .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                             .addComponent(jPanel6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                             .addComponent(panelCode2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                             .addComponent(panelText4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                             .addComponent(panelText3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                             .addComponent(panelCode1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                             .addComponent(panelLangtext1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                             .addComponent(panelLangtext2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                             .addComponent(panelLangtext4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                             .addComponent(panelLangtext3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                         .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                         .addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, 4, GroupLayout.PREFERRED_SIZE)
                         .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                         .addComponent(jPanel7, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                         .addContainerGap())))
         );
         // The left stack runs jPanel6, then code1, code2, text3, text4 and language texts 1 to 4.
         // That differs from the listing order in the horizontal group, which does not affect
         // placement. jPanel7 starts level with jPanel6. The separator spans the content height,
         // with a container gap below it. The final gap prefers 14 and can grow, so the content
         // stays at the top when the panel is taller.
         layout.setVerticalGroup(
             layout.createParallelGroup(GroupLayout.Alignment.LEADING)
             .addGroup(layout.createSequentialGroup()
                 .addContainerGap()
                 .addComponent(lblTitle)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                     .addGroup(layout.createSequentialGroup()
                         .addComponent(jSeparator2)
                         .addContainerGap())
                     .addGroup(layout.createSequentialGroup()
                         .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                             .addGroup(layout.createSequentialGroup()
                                 .addComponent(jPanel6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                 .addComponent(panelCode1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                 .addComponent(panelCode2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                 .addComponent(panelText3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                 .addComponent(panelText4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                 .addComponent(panelLangtext1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                 .addComponent(panelLangtext2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                 .addComponent(panelLangtext3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                 .addComponent(panelLangtext4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                             .addComponent(jPanel7, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                         .addGap(0, 14, Short.MAX_VALUE))))
         );
     }

 }
