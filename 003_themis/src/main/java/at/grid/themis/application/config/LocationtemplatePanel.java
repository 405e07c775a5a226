/*
 * Edits a location group's title, chapter, description and parent in a GroupLayout form, filling
 * the fields from the group in the constructor. applyPanel only copies the form values into the
 * group and does not save, so persisting is left to whoever holds the element returned by
 * getGroup. Unlike LocationgroupPanel, the parent list here includes every location group record,
 * the edited group and its descendants among them.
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

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

public class LocationtemplatePanel extends JPanel
{
    /**
     * Field initializers run before the constructor body, so project is set when the constructor
     * calls populate and populateGroupHierarchy reads the template manager.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();

    /**
     * The edited element: populate reads it and applyPanel writes to it.
     */
    CmsLocationgroup group;
    private JTextField fldChapter;
    private JTextArea fldDescription;
    private JComboBox<CmsBasicElement>   fldGroupHierarchy;
    private JTextField fldTitle;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JScrollPane jScrollPane1;

    /**
     * initComponents must come first because populate writes into the fields it creates, and group
     * must be assigned before populate reads it.
     */
    public LocationtemplatePanel(CmsLocationgroup g)
    {
        initComponents();
        group = g;   
        populate();
    }

    public boolean isNew()
    {
        return group.isNew();
    }
    
    /**
     * Copies the fields into group without saving and without checking for changes; picking the
     * none entry writes parent id -1, and a null selection leaves the parent untouched.
     */
    public void applyPanel()
    {

        group.setAttributeValue("title", fldTitle.getText());
        group.setAttributeValue("description", fldDescription.getText());
        group.setAttributeValue("chapter", fldChapter.getText());

        
        CmsBasicElement be = (CmsBasicElement)fldGroupHierarchy.getSelectedItem();
        if (be != null)
            group.setParentId(be.getId());
    }   
    
    /**
     * Replaces the field contents with the group's stored values, so any edits not yet applied are
     * discarded.
     */
    private void populate()
    {
        fldTitle.setText(group.getAttributeValue("title"));
        fldDescription.setText(group.getAttributeValue("description"));
        fldChapter.setText(group.getAttributeValue("chapter"));

        populateGroupHierarchy(group.getParentId());        
    }
    
    public CmsElement getGroup()
    {
        return group;
    }
    
    /**
     * Clears the model, adds the none entry with id -1, then every record in the returned order.
     * The first element added to the emptied DefaultComboBoxModel becomes selected, so none stays
     * chosen when parent matches no record, for example when parent is -1.
     */
    private void populateGroupHierarchy(long parent)
    {
        CmsBasicElement sel = null;
        List<DataRecord> locationGroupTemplates = project.getTemplateManager().getLocationGroups(-99L);

        ((DefaultComboBoxModel)fldGroupHierarchy.getModel()).removeAllElements();
        ((DefaultComboBoxModel)fldGroupHierarchy.getModel()).addElement(new CmsBasicElement(-1L, ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("LocationObservationDialog.none.text")));
        for (DataRecord rec : locationGroupTemplates)
        {
            CmsBasicElement be = new CmsBasicElement(rec);
            ((DefaultComboBoxModel)fldGroupHierarchy.getModel()).addElement(be);
            // No subtree is skipped here, so the group itself or one of its descendants can be
            // chosen as parent.
            if (be.getId() == parent)
                sel = be;
        }    

        if (sel != null)
            fldGroupHierarchy.setSelectedItem(sel);
    }
    
    /**
     * Creates the components and lays them out with GroupLayout in two columns, labels on the left
     * and fields on the right with an unrelated-size gap between them.
     */
    @SuppressWarnings("unchecked")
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
        Mnemonics.setLocalizedText(jLabel1, NbBundle.getMessage(LocationtemplatePanel.class, "LocationtemplatePanel.jLabel1.text"));

        jLabel2.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel2, NbBundle.getMessage(LocationtemplatePanel.class, "LocationtemplatePanel.jLabel2.text"));

        fldGroupHierarchy.setFont(THEMIS.fontList);
        // An empty DefaultComboBoxModel is set because populateGroupHierarchy casts the model to
        // that type.
        fldGroupHierarchy.setModel(new DefaultComboBoxModel<>());

        jLabel3.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel3, NbBundle.getMessage(LocationtemplatePanel.class, "LocationtemplatePanel.jLabel3.text"));

        jLabel4.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel4, NbBundle.getMessage(LocationtemplatePanel.class, "LocationtemplatePanel.jLabel4.text"));

        fldTitle.setFont(THEMIS.fontTextfield);
        // The bundle text is only a starting value; populate replaces it with the group's title.
        fldTitle.setText(NbBundle.getMessage(LocationtemplatePanel.class, "LocationtemplatePanel.fldTitle.text"));

        fldDescription.setColumns(20);
        fldDescription.setFont(THEMIS.fontTextfield);
        fldDescription.setRows(5);
        jScrollPane1.setViewportView(fldDescription);

        jLabel5.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel5, NbBundle.getMessage(LocationtemplatePanel.class, "LocationtemplatePanel.jLabel5.text"));

        fldChapter.setFont(THEMIS.fontTextfield);
        fldChapter.setText(NbBundle.getMessage(LocationtemplatePanel.class, "LocationtemplatePanel.fldChapter.text"));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Horizontally the field column grows with the panel, the description scroll pane
        // preferring 423 px, while the labels keep their natural width.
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
        // Vertically: the heading, then rows for parent, chapter, title and description, each
        // label aligned with its field; the description pane is fixed at 140 px and the trailing
        // gap absorbs extra height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(fldGroupHierarchy, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel5)
                    .addComponent(fldChapter, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(fldTitle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel4)
                    .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 140, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

   
}
