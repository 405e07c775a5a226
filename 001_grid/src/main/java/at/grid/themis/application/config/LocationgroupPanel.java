/*
 * Edit form for one location group: its parent group, chapter, title and description. The
 * constructor builds the components, stores the group and then fills the fields from the group's
 * attributes; applyPanel() writes the field contents back into that same group object. The parent
 * choice lists a none entry plus the project's location groups. The edited group and the groups
 * below it are left out, which keeps the group from being placed under itself or under one of its
 * subgroups.
 */
package at.grid.themis.application.config;

import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.application.THEMIS;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocationgroup;

import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

public class LocationgroupPanel extends JPanel {

    /**
     * Both are read once, when the panel is created and before the constructor body runs; they are
     * not re-read later.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    /**
     * The group being edited. It is set in the constructor and changed in place by applyPanel().
     */
    CmsLocationgroup group;
    private JTextField fldChapter;
    private JTextArea fldDescription;
    private JComboBox<CmsBasicElement> fldGroupHierarchy;
    private JTextField fldTitle;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JScrollPane jScrollPane1;

    /**
     * Order matters: the components must exist and group must be set before populate(), which
     * reads both.
     */
    public LocationgroupPanel(CmsLocationgroup g) {
        super();
        initComponents();
        this.group = g;
        populate();
    }
    
    public boolean isNew() {
        return group.isNew();
    }
    
    /**
     * Copies the three text fields into the group's attributes and the chosen parent id into its
     * parentgroup attribute. The none entry carries id -1, so choosing it stores -1. The parent is
     * left untouched only when the combo has no selection at all.
     */
    public void applyPanel() {
        group.setAttributeValue("title", this.fldTitle.getText());
        group.setAttributeValue("description", this.fldDescription.getText());
        group.setAttributeValue("chapter", this.fldChapter.getText());
        CmsBasicElement sel = (CmsBasicElement) this.fldGroupHierarchy.getSelectedItem();
        if (sel != null) group.getLongAttribute("parentgroup").setValue(sel.getId());        
    }
    
    /**
     * Passes the current parentgroup id to populateGroupHierarchy() so that entry can be
     * preselected.
     */
    private void populate() {
        this.fldTitle.setText(group.getAttributeValue("title"));
        this.fldDescription.setText(group.getAttributeValue("description"));
        this.fldChapter.setText(group.getAttributeValue("chapter"));
        populateGroupHierarchy(group.getLongAttribute("parentgroup").getLong());
    }
    
    public CmsElement getGroup() {
        return group;
    }
    
    /**
     * populates the parent group selection, leaving out this group and its sub locationgroups
     * @param parent id of the current parent locationgroup
     */    
    private void populateGroupHierarchy(long parent) {
        CmsBasicElement sel = null;
        List<DataRecord> locationGroupTemplates = project.getTemplateManager().getLocationGroups(-99L);
        ((DefaultComboBoxModel) fldGroupHierarchy.getModel()).removeAllElements();
        ((DefaultComboBoxModel) fldGroupHierarchy.getModel()).addElement(new CmsBasicElement(-1L, ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("LocationObservationDialog.none.text")));
        // level holds the edited group's depth while its subgroups are being skipped; 99 means
        // nothing is being skipped. Example, in list order A(1), B(2) as the edited group, C(3),
        // D(3), E(2): B sets level to 2, C and D are skipped as deeper, and E at 2 is listed and
        // resets it, giving none, A, E. Subgroups are left out correctly only if each one follows
        // its parent in the list with a higher level.
        int level = 99;
        for (DataRecord rec : locationGroupTemplates) {
            CmsBasicElement be = new CmsBasicElement(rec);
            // The edited group itself is never listed; its level starts the skipping.
            if (be.getId() == group.getId()) {
                level = rec.getInt("level");
                continue;
            }
            // A record is listed when it is no deeper than the skipped group, which ends the
            // skipping. Before the edited group is reached, level is 99, so records up to level 99
            // pass.
            if (rec.getInt("level") <= level) {
                 ((DefaultComboBoxModel) fldGroupHierarchy.getModel()).addElement(be);
                 // The selection is matched by id against the stored parent. A parent of -1, or
                 // one that was skipped, finds no match.
                 if (be.getId() == parent) sel = be;
                 level = 99;
            }
        }
        // Without a match nothing is selected here, and the none entry stays shown because
        // DefaultComboBoxModel selected it as the first element added. applyPanel() would then
        // store -1.
        if (sel != null) fldGroupHierarchy.setSelectedItem(sel);
    }    

    /**
     * This method is called from within the constructor to initialize the
     * form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        fldGroupHierarchy = new JComboBox<>();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        fldTitle = new JTextField();
        jScrollPane1 = new JScrollPane();
        fldDescription = new JTextArea();
        jLabel5 = new JLabel();
        fldChapter = new JTextField();

        jLabel1.setFont(THEMIS.fontHeading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(LocationgroupPanel.class, "LocationgroupPanel.jLabel1.text")); // NOI18N

        jLabel2.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(LocationgroupPanel.class, "LocationgroupPanel.jLabel2.text")); // NOI18N

        fldGroupHierarchy.setFont(THEMIS.fontList);
        // Holds CmsBasicElement items, including the none entry; populateGroupHierarchy() replaces
        // its contents.
        fldGroupHierarchy.setModel(new DefaultComboBoxModel());

        jLabel3.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel3, org.openide.util.NbBundle.getMessage(LocationgroupPanel.class, "LocationgroupPanel.jLabel3.text")); // NOI18N

        jLabel4.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel4, org.openide.util.NbBundle.getMessage(LocationgroupPanel.class, "LocationgroupPanel.jLabel4.text")); // NOI18N

        fldTitle.setFont(THEMIS.fontTextfield);
        // Bundle default text; populate() overwrites it with the group's title.
        fldTitle.setText(org.openide.util.NbBundle.getMessage(LocationgroupPanel.class, "LocationgroupPanel.fldTitle.text")); // NOI18N

        // 20 columns by 5 rows sets the text area's preferred size. The vertical layout gives the
        // scroll pane around it 140 pixels of height.
        fldDescription.setColumns(20);
        fldDescription.setFont(THEMIS.fontTextfield);
        fldDescription.setRows(5);
        jScrollPane1.setViewportView(fldDescription);

        jLabel5.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel5, org.openide.util.NbBundle.getMessage(LocationgroupPanel.class, "LocationgroupPanel.jLabel5.text")); // NOI18N

        fldChapter.setFont(THEMIS.fontTextfield);
        fldChapter.setText(org.openide.util.NbBundle.getMessage(LocationgroupPanel.class, "LocationgroupPanel.fldChapter.text")); // NOI18N

        // Two columns: all labels in one leading-aligned group, and all inputs in a second group
        // that grows with the panel, up to a maximum of Short.MAX_VALUE.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel3)
                    .addComponent(jLabel4)
                    .addComponent(jLabel1)
                    .addComponent(jLabel5)
                    .addComponent(jLabel2))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(fldGroupHierarchy, 0, -1, Short.MAX_VALUE)
                    .addComponent(fldTitle)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 423, Short.MAX_VALUE)
                    .addComponent(fldChapter))
                .addContainerGap())
        );
        // Rows run top to bottom as heading, parent group, chapter, title, description. Each row's
        // label and input share a baseline, except the description, which is aligned at its top so
        // the label sits beside the first line.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(fldGroupHierarchy, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel5)
                    .addComponent(fldChapter, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(fldTitle, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel4)
                    .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 140, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents
}
