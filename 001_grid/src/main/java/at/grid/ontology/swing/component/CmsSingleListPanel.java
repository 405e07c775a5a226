/*
 * Edits a single upload or relation value as a text field with remove, add and select buttons; the
 * constructor fixes the mode in type. Remove empties the field and clears the attribute. Select
 * picks a file, filtered by the attribute's extensions when it has any, and shows the stored
 * upload's name; in relation mode it opens a CmsRelationSearch dialog on this panel. The text
 * field only displays: setText and the handlers write it, and its contents are never read back
 * into the attribute.
 */
package at.grid.ontology.swing.component;

import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.attribute.UploadAttribute;
import at.grid.file.FileExtensionFilter;
import at.grid.ontology.swing.CmsRelationSearch;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.filechooser.FileFilter;

public class CmsSingleListPanel extends JPanel 
{
    /**
     * These are the only values the constructors give type; the handlers branch on exactly these
     * two.
     */
    public static final int UPLOAD=1;
    public static final int RELATION=2;
    private int type;
    
    UploadAttribute attUpload;
    RelationAttribute attRelation;
    /**
     * Start directory for every file chooser opened here. It is never updated, so later choosers
     * still open here after a file is picked.
     */
    File currentDir;
    
    /**
     * Creates new form CmsSingleListPanel
     */
    public CmsSingleListPanel(UploadAttribute att, File currentDir) {
        // Hides btnAdd, and for a required attribute btnRemove as well, so a required upload
        // cannot be cleared from this panel. initComponents must run first because it creates both
        // buttons.
        type=UPLOAD;
        attUpload=att;
        attRelation=null;
        this.currentDir=currentDir;
        initComponents();
        btnAdd.setVisible(false);
        if(att.isRequired()) btnRemove.setVisible(false);
    }

    public CmsSingleListPanel(RelationAttribute att, File currentDir) {
        // Relation mode keeps all three buttons visible.
        type=RELATION;
        attRelation=att;
        attUpload=null;
        this.currentDir=currentDir;
        this.initComponents();
    }

    public void setText(String t) {
        // Changes only the displayed text; the attribute is not touched.
        fldItem.setText(t);
    } 
    
    public File getCurrentDir() {
        return currentDir;
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        btnRemove = new JButton();
        btnSelect = new JButton();
        btnAdd = new JButton();
        fldItem = new JTextField();

        setPreferredSize(new Dimension(300, 20));
        setRequestFocusEnabled(false);

        btnRemove.setIcon(new ImageIcon(getClass().getResource("/at/grid/ontology/swing/media/list_remove.gif"))); // NOI18N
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

        // btnSelect shows a text label instead of an icon. The layout fixes its width at 45
        // pixels, overriding the 26-pixel sizes set here.
        btnSelect.setText("Auswahl");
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

        btnAdd.setIcon(new ImageIcon(getClass().getResource("/at/grid/ontology/swing/media/list_add.gif"))); // NOI18N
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

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The field grows from a 211-pixel preference. Remove and add are fixed at 20 pixels and
        // select at 45, with a container gap after it at the right edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                    .addComponent(fldItem, GroupLayout.DEFAULT_SIZE, 211, Short.MAX_VALUE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(btnRemove, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(btnAdd, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(btnSelect, GroupLayout.PREFERRED_SIZE, 45, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap())
        );
        // All four components share one row; the buttons are fixed at 20 pixels high and the field
        // keeps its preferred height.
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addComponent(btnSelect, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addComponent(btnAdd, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addComponent(btnRemove, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addComponent(fldItem, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );
    }// </editor-fold>//GEN-END:initComponents

    private void btnRemoveActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnRemoveActionPerformed
        // The field is emptied before the attribute is cleared, in both modes.
        fldItem.setText("");
        if(type==UPLOAD) {
            attUpload.clear();
        } else if(type==RELATION) {
            attRelation.clear();
        }
    }//GEN-LAST:event_btnRemoveActionPerformed

    private void btnSelectActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSelectActionPerformed
        if(type==UPLOAD) {
            JFileChooser jfc = new JFileChooser(currentDir);
            jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            // Without extensions no filter is installed. With them, a FileExtensionFilter labelled
            // by getExtensionDescription becomes the chooser's current filter.
            if(attUpload.getExtensions()!=null) {
                FileFilter filter=new FileExtensionFilter(attUpload.getExtensions(), attUpload.getExtensionDescription());
                jfc.setFileFilter(filter);
            }
            int result=jfc.showOpenDialog(this);
            // A cancelled or closed dialog gives null and leaves both the field and the attribute
            // unchanged.
            File f=(result==JFileChooser.APPROVE_OPTION) ? jfc.getSelectedFile() : null;
            if(f!=null) {
                // The field shows getName of the item addUpload returns, not the chosen File's
                // name.
                fldItem.setText(attUpload.addUpload(f).getName());
                // The application's current directory moves to the file's folder, while this
                // panel's currentDir stays as constructed.
                attUpload.getParent().getApplication().setCurrentDir(f.getParentFile());
            }
        } else if(type==RELATION) {
            // The dialog receives this panel and the attribute; this handler does not update the
            // text field itself.
            CmsRelationSearch dlg=new CmsRelationSearch(this, attRelation, null, true);
            dlg.setVisible(true);
        }
    }//GEN-LAST:event_btnSelectActionPerformed

    private void btnAddActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAddActionPerformed
    }//GEN-LAST:event_btnAddActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnAdd;
    private JButton btnRemove;
    private JButton btnSelect;
    private JTextField fldItem;
    // End of variables declaration//GEN-END:variables
}
