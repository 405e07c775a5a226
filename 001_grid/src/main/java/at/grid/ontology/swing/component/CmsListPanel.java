/*
 * Edits one upload or relation attribute as a scrollable list. The constructor that runs fixes the
 * mode in type, and each button handler branches on that value. Remove deletes the selected
 * entries from the attribute and then from the list model. Select either adds a chosen file as an
 * upload or opens a CmsRelationSearch dialog on this panel. Show opens the selected related
 * element in a dialog. In upload mode the entries are whatever addUpload returns; in relation mode
 * the handlers cast them to CmsElementSummary.
 */
package at.grid.ontology.swing.component;

import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElementSummary;
import at.grid.ontology.swing.CmsElementSwing;
import at.grid.ontology.swing.CmsRelationSearch;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle.ComponentPlacement;

public class CmsListPanel extends JPanel 
{
    /**
     * These are the only values the constructors assign to type, and each handler tests type
     * against exactly these two, taking no branch for any other value.
     */
    public static final int UPLOAD=1;
    public static final int RELATION=2;
    private int type;
    
    /**
     * Initialized as a field, so the instance already exists when the constructors call
     * initComponents, which binds it to the JList with list.setModel(model).
     */
    DefaultListModel model=new DefaultListModel();
    UploadAttribute attUpload;
    RelationAttribute attRelation;
    /**
     * Start directory for every file chooser this panel opens. It is only read, so after a file is
     * picked later choosers still open here; with null, JFileChooser opens in its default
     * directory.
     */
    File currentDir;
    
    /**
     * Creates new form CmsListPanel
     */
    public CmsListPanel(UploadAttribute att, File currentDir) {
        // initComponents must run before btnAdd.setVisible because it creates the button. The
        // fixed 120-pixel height replaces the 300 by 70 preferred size set there, keeping the
        // current width.
        type=UPLOAD;
        attUpload=att;
        attRelation=null;
        this.currentDir=currentDir;
        initComponents();
        btnAdd.setVisible(false);
        setSize(getWidth(), 120);
        setPreferredSize(new Dimension(getWidth(), 120));
    }

    /**
     * Sizes the list by the attribute: one visible row and a 20-pixel height for a single-valued
     * relation, five rows and 60 pixels otherwise. Unlike upload mode, btnAdd stays visible and
     * the preferred size stays as initComponents set it.
     */
    public CmsListPanel(RelationAttribute att, File currentDir) {
        type=RELATION;
        attRelation=att;
        attUpload=null;
        this.currentDir=currentDir;
        this.initComponents();
        if(att.isSingle()) {
            list.setVisibleRowCount(1);
            setSize(getWidth(), 20);
        } else {
            list.setVisibleRowCount(5);
            setSize(getWidth(), 60);
                    }
    }

    public void setModel(DefaultListModel model) {
        this.model=model;
    }
    
    public DefaultListModel getModel() {
        return model;
    }

    public void addUpload(File f) {
        // Relies on attUpload, which only the upload constructor sets, and appends to the model
        // the item the attribute returns rather than the File itself.
        model.addElement(attUpload.addUpload(f));
    }

    public File getCurrentDir() {
        return currentDir;
    }
    
    public List getSelection() {
        // Returns only the highlighted entries, in increasing index order, not the whole model.
        return list.getSelectedValuesList();
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        listPanel = new JScrollPane();
        list = new JList();
        btnRemove = new JButton();
        btnSelect = new JButton();
        btnAdd = new JButton();
        btnShow = new JButton();

        setPreferredSize(new Dimension(300, 70));
        setRequestFocusEnabled(false);

        list.setModel(model);
        list.setVisibleRowCount(5);
        listPanel.setViewportView(list);

        // Each icon is loaded from the classpath, so building the panel depends on these image
        // resources being present.
        btnRemove.setIcon(new ImageIcon(getClass().getResource("/at/grid/ontology/swing/media/remove24.gif"))); // NOI18N
        btnRemove.setIconTextGap(0);
        btnRemove.setMargin(new Insets(0, 0, 0, 0));
        btnRemove.setMaximumSize(new Dimension(26, 26));
        btnRemove.setMinimumSize(new Dimension(26, 26));
        btnRemove.setPreferredSize(new Dimension(26, 26));
        btnRemove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnRemoveActionPerformed(evt);
            }
        });

        btnSelect.setIcon(new ImageIcon(getClass().getResource("/at/grid/ontology/swing/media/list_select.gif"))); // NOI18N
        btnSelect.setIconTextGap(0);
        btnSelect.setMargin(new Insets(0, 0, 0, 0));
        btnSelect.setMaximumSize(new Dimension(26, 26));
        btnSelect.setMinimumSize(new Dimension(26, 26));
        btnSelect.setPreferredSize(new Dimension(26, 26));
        btnSelect.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSelectActionPerformed(evt);
            }
        });

        btnAdd.setIcon(new ImageIcon(getClass().getResource("/at/grid/ontology/swing/media/add2_24.gif"))); // NOI18N
        btnAdd.setIconTextGap(0);
        btnAdd.setMargin(new Insets(0, 0, 0, 0));
        btnAdd.setMaximumSize(new Dimension(26, 26));
        btnAdd.setMinimumSize(new Dimension(26, 26));
        btnAdd.setPreferredSize(new Dimension(26, 26));
        btnAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnAddActionPerformed(evt);
            }
        });

        btnShow.setIcon(new ImageIcon(getClass().getResource("/at/grid/ontology/swing/media/showRelatedElement.gif"))); // NOI18N
        btnShow.setIconTextGap(0);
        btnShow.setMargin(new Insets(0, 0, 0, 0));
        btnShow.setMaximumSize(new Dimension(26, 26));
        btnShow.setMinimumSize(new Dimension(26, 26));
        btnShow.setPreferredSize(new Dimension(26, 26));
        btnShow.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnShowActionPerformed(evt);
            }
        });

        // Horizontally the scroll pane grows from a 256-pixel preference to take all spare width.
        // It is followed by two button columns, remove and show, then select and add. Each button
        // is given min, preferred and max of 20, so it is a fixed 20 by 20 despite the 26-pixel
        // sizes set above.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                    .addComponent(listPanel, GroupLayout.DEFAULT_SIZE, 256, Short.MAX_VALUE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                        .addComponent(btnRemove, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                        .addComponent(btnShow, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                        .addComponent(btnSelect, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                        .addComponent(btnAdd, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)))
        );
        // Vertically a 30-pixel gap and trailing alignment push the two button rows to the bottom,
        // remove with add above select with show. The list beside them prefers 112 pixels and
        // grows with the panel.
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                    .addGap(30, 30, 30)
                    .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                        .addComponent(btnRemove, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                        .addComponent(btnAdd, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                        .addComponent(btnSelect, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                        .addComponent(btnShow, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)))
                .addComponent(listPanel, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 112, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents

    private void btnRemoveActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnRemoveActionPerformed
        // getSelectedValues returns a separate array, so removing elements from the model inside
        // the loop does not disturb the iteration. For each entry the attribute changes first and
        // the model second; an entry of the wrong type for the mode raises ClassCastException
        // before the model changes.
        Object[] items=list.getSelectedValues();
        for(Object o: items) {
            if(type==UPLOAD) {
                attUpload.deleteUpload((UploadItem) o);
            } else if(type==RELATION) {
                // Relation entries are deleted from the attribute by id, not by object.
                attRelation.delete(((CmsElementSummary) o).getId());
            }
            model.removeElement(o);
        }
    }//GEN-LAST:event_btnRemoveActionPerformed

    private void btnSelectActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSelectActionPerformed
        if(type==UPLOAD) {
            JFileChooser jfc = new JFileChooser(currentDir);
            jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            int result=jfc.showOpenDialog(this);
            // A cancelled or closed dialog gives null, so neither the model nor the attribute
            // changes.
            File f=(result==JFileChooser.APPROVE_OPTION) ? jfc.getSelectedFile() : null;
            if(f!=null) {
                model.addElement(attUpload.addUpload(f));
                // The application's current directory moves to the chosen file's folder, while
                // this panel's currentDir keeps its value.
                attUpload.getParent().getApplication().setCurrentDir(f.getParentFile());
            }
        } else if(type==RELATION) {
            // The dialog is given this panel and the attribute; this handler itself does not touch
            // the list model.
            CmsRelationSearch dlg=new CmsRelationSearch(this, attRelation, null, true);
            dlg.setVisible(true);
        }
    }//GEN-LAST:event_btnSelectActionPerformed

    private void btnAddActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAddActionPerformed
    }//GEN-LAST:event_btnAddActionPerformed

    private void btnShowActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnShowActionPerformed
        // getSelectedValue yields the first selected entry, or null when nothing is selected,
        // which the relation branch skips; in upload mode show does nothing.
        Object o=list.getSelectedValue();
        if(type==UPLOAD) {
        } else if(type==RELATION && o!=null) {
            CmsElementSwing.showAsDialog(((CmsElementSummary) o).getElement());
        }
    }//GEN-LAST:event_btnShowActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnAdd;
    private JButton btnRemove;
    private JButton btnSelect;
    private JButton btnShow;
    private JList list;
    private JScrollPane listPanel;
    // End of variables declaration//GEN-END:variables
}
