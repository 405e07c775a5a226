/*
 * Edits one location group: the constructor builds a form of title, chapter, description and a
 * parent combo box, then fills it from the group. applyPanel writes the form back and saves the
 * group only when the group reports a change. The parent combo lists the location group records
 * from the template manager, leaving out the edited group and the records nested below it, so the
 * group cannot be placed under itself or its own descendants. elementSaved records whether any
 * apply has saved, and getElement and getGroup both hand back the same edited object.
 */
package at.grid.themis.application.config;

import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.ui.ThemisPanel;
import at.grid.themis.ontology.element.CmsLocationgroup;
import at.grid.util.ProgressHandler;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

public class LocationgroupPanel extends ThemisPanel
{
    /**
     * The edited element, read by the populate steps and written by applyPanel; getElement and
     * getGroup return this same object.
     */
    CmsLocationgroup group;
    /**
     * Set to true by the first apply that saves and never reset, so it tells whether any save
     * happened during the panel's life, not whether the latest apply saved.
     */
    boolean elementSaved;
    private JTextField fldChapter;
    private JTextArea fldDescription;
    private JComboBox<CmsBasicElement> fldGroupHierarchy;
    private JTextField fldTitle;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JScrollPane jScrollPane1;

    /**
     * Components are built first because populating writes into the fields, and group is assigned
     * before populate() so the filling steps read the passed element.
     */
    public LocationgroupPanel(CmsLocationgroup g)
    {
        this.elementSaved = false;

        initComponents();

        group = g;
        
        populate();
    }
    
    public boolean isNew()
    {
        return group.isNew();
    }
    
    public boolean isElementSaved()
    {
        return elementSaved;
    }
    
    public CmsElement getElement()
    {
        return group;
    }
    
    /**
     * Copies the three text attributes into their fields and rebuilds the parent list with the
     * current parent preselected.
     */
    @Override
    public void populate(ProgressHandler ph)
    {
        fldTitle.setText(group.getAttributeValue("title"));
        fldDescription.setText(group.getAttributeValue("description"));
        fldChapter.setText(group.getAttributeValue("chapter"));

        populateGroupHierarchy(group.getParentId());        
    }
    
    @Override
    public void apply()
    {
        applyPanel();
    }
    
    /**
     * Writes the three text fields and the chosen parent back into group, then saves only when
     * group.hasChanged() is true; an unchanged form leaves elementSaved as it was. Choosing the
     * none entry writes parent id -1.
     */
    public void applyPanel()
    {
        group.setAttributeValue("title", fldTitle.getText());
        group.setAttributeValue("description", fldDescription.getText());
        group.setAttributeValue("chapter", fldChapter.getText());
        
        // Once populateGroupHierarchy has run, the model holds at least the none entry, which the
        // model selects when it is added to the emptied list, so a null selection only occurs with
        // an empty model.
        CmsBasicElement sel = ((CmsBasicElement)fldGroupHierarchy.getSelectedItem());
        if (sel != null)
            group.setParentId(sel.getId());

        if (group.hasChanged())
        {
            group.save();
            elementSaved = true;
        }
    }    
    
    public CmsElement getGroup()
    {
        return group;
    }
    
    /**
     * Rebuilds the combo from scratch: a none entry with id -1 first, then the location group
     * records in the order the template manager returns them, minus the edited group's subtree.
     * DefaultComboBoxModel selects the first element added to an empty model, so none stays
     * selected when parent matches no listed record, for example a parent of -1 or an id that was
     * filtered out; applyPanel then stores -1.
     */
    private void populateGroupHierarchy(long parent)
    {
        CmsBasicElement sel = null;
        List<DataRecord> locationGroupTemplates = project.getTemplateManager().getLocationGroups(-99L);

        ((DefaultComboBoxModel)fldGroupHierarchy.getModel()).removeAllElements();
        ((DefaultComboBoxModel)fldGroupHierarchy.getModel()).addElement(new CmsBasicElement(-1L, ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("LocationObservationDialog.none.text")));
        // skip the group itself and all entries nested below it
        int level = 99;
        // level holds the edited group's depth while its subtree is being skipped and 99
        // otherwise, and the pruning relies on each group's descendants following directly after
        // it. Example: the edited group at level 1 is followed by records at levels 2, 3 and 1;
        // level becomes 1, the level 2 and 3 records are skipped as deeper, and the level 1 record
        // is listed and resets level to 99.
        for (DataRecord rec : locationGroupTemplates)
        {
            CmsBasicElement be = new CmsBasicElement(rec);
            if (be.getId() == group.getId())
            {
                level = (Integer)rec.getInt("level");
                continue;
            }
            if ((Integer)rec.getInt("level") > level)
                continue;
            ((DefaultComboBoxModel)fldGroupHierarchy.getModel()).addElement(be);
            // Only listed records can become the selection, so a parent inside the skipped subtree
            // is never preselected.
            if (be.getId() == parent)
                sel = be;
            level = 99;
        }    

        if (sel != null)
            fldGroupHierarchy.setSelectedItem(sel);
    }
    
    /**
     * Builds a single-column GridBagLayout form: each label starts a row and its field ends the
     * row with REMAINDER and stretches horizontally, in the order heading, parent, chapter, title,
     * description. Every component but jLabel6 uses 5 px insets, and the fields add 7 px internal
     * padding.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        fldGroupHierarchy = new JComboBox<>();
        jLabel5 = new JLabel();
        fldChapter = new JTextField();
        jLabel3 = new JLabel();
        fldTitle = new JTextField();
        jLabel4 = new JLabel();
        jScrollPane1 = new JScrollPane();
        fldDescription = new JTextArea();
        jLabel6 = new JLabel();

        setLayout(new GridBagLayout());

        jLabel1.setFont(THEMIS.fontHeading);
        Mnemonics.setLocalizedText(jLabel1, NbBundle.getMessage(LocationgroupPanel.class, "LocationgroupPanel.jLabel1.text"));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jLabel1, gridBagConstraints);

        jLabel2.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel2, NbBundle.getMessage(LocationgroupPanel.class, "LocationgroupPanel.jLabel2.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jLabel2, gridBagConstraints);

        // The combo gets an empty DefaultComboBoxModel here because populateGroupHierarchy casts
        // its model to DefaultComboBoxModel; another model type would make that cast fail.
        fldGroupHierarchy.setFont(THEMIS.fontList);
        fldGroupHierarchy.setModel(new DefaultComboBoxModel<>());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(fldGroupHierarchy, gridBagConstraints);

        jLabel5.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel5, NbBundle.getMessage(LocationgroupPanel.class, "LocationgroupPanel.jLabel5.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jLabel5, gridBagConstraints);

        fldChapter.setFont(THEMIS.fontTextfield);
        // The bundle text is only a starting value; populate(ph) overwrites it with the group's
        // chapter attribute.
        fldChapter.setText(NbBundle.getMessage(LocationgroupPanel.class, "LocationgroupPanel.fldChapter.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(fldChapter, gridBagConstraints);

        jLabel3.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel3, NbBundle.getMessage(LocationgroupPanel.class, "LocationgroupPanel.jLabel3.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jLabel3, gridBagConstraints);

        fldTitle.setFont(THEMIS.fontTextfield);
        fldTitle.setText(NbBundle.getMessage(LocationgroupPanel.class, "LocationgroupPanel.fldTitle.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(fldTitle, gridBagConstraints);

        jLabel4.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel4, NbBundle.getMessage(LocationgroupPanel.class, "LocationgroupPanel.jLabel4.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jLabel4, gridBagConstraints);

        // The scroll pane, not the text area, is placed in the layout; 20 columns and 5 rows set
        // the area's preferred size.
        fldDescription.setColumns(20);
        fldDescription.setFont(THEMIS.fontTextfield);
        fldDescription.setRows(5);
        jScrollPane1.setViewportView(fldDescription);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jScrollPane1, gridBagConstraints);

        // jLabel6 is the only component with a vertical weight, so it takes all spare height below
        // the description and keeps the form packed at the top.
        Mnemonics.setLocalizedText(jLabel6, NbBundle.getMessage(LocationgroupPanel.class, "LocationgroupPanel.jLabel6.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1.0;
        add(jLabel6, gridBagConstraints);
    }
   
    /**
     * Fixed minimum of 300 by 200 pixels for this panel.
     */
    @Override
    public Dimension getPanelMinimumSize()
    {
        return new Dimension(300, 200);
    }

    @Override
    public String getDialogCode()
    {
        return "locationgroup";
    }

}
