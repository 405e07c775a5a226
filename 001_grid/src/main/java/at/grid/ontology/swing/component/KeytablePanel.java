/*
 * A Swing panel for viewing and editing the terms of one keytable in one language. The list shows
 * the records stored under the current language. Above it, a combo box switches the language.
 * Below it are a field that renames the selected term, a swatch that assigns a background colour,
 * and a text area that adds several terms at once, with buttons to move and delete records. Every
 * edit goes through the Keytable object, is persisted with saveTable and is reflected by
 * updateRecords, which rebuilds the list model and reselects a record by id. Each selection change
 * refills the edit fields and resets which controls are enabled.
 */
package at.grid.ontology.swing.component;

import at.grid.cms.attribute.KeyAttribute;
import at.grid.cms.content.Keytable;
import at.grid.cms.content.KeytableRecord;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JColorChooser;
import javax.swing.JOptionPane;

/**
 * Komponente zur Verwaltung von Hintergrundtabellen AKA Keytables Anzeige der
 * Terme (mehrsprachig) Verschieben, Löschen, Zuweisen von Farben
 */
public class KeytablePanel extends javax.swing.JPanel {

    /**
     * The list model is replaced, not emptied, by every updateRecords call, so a reference taken
     * to this model earlier will not see later records; the list is pointed at each new model.
     */
    DefaultListModel<KeytableRecord> modelRecords = new DefaultListModel<>();
    /**
     * Filled only by the two-argument constructor and only when the keytable has more than one
     * language.
     */
    DefaultComboBoxModel<String> modelLanguage = new DefaultComboBoxModel<>();

    /**
     * Null after clear() or after the no-argument constructor. Every path that edits or saves
     * dereferences it, so those paths need a table to be shown first.
     */
    Keytable table;
    /**
     * Key into table.getTable() that decides which language's records the list shows and under
     * which language new terms are added and existing ones renamed.
     */
    String language;

    /**
     * Shared by every instance and applied in initComponents to the list, the combo box and the
     * text fields.
     */
    public static Font fontList = new Font("Verdana", Font.PLAIN, 12);
    public static Font fontLabelItalic = new Font("Verdana", Font.ITALIC, 11);

    /**
     * initComponents must run first because it creates the widgets the rest of the constructor
     * configures. With only one language, the label and combo box are hidden and the language
     * passed in is used as is.
     */
    public KeytablePanel(Keytable tbl, String language) {
        this.table = tbl;
        this.language = language;

        initComponents();

        ArrayList<String> langs = this.table.getLanguages();
        if (langs.size() > 1) {
            for (String lang : langs) {
                this.modelLanguage.addElement(lang);
            }
            this.fldLanguage.setModel(modelLanguage);
            this.fldLanguage.setSelectedItem(language);
        } else {
            this.fldLanguage.setVisible(false);
            this.lblLanguage.setVisible(false);
        }
        if (this.table != null) {
            this.updateRecords();
        }
    }

    /**
     * Leaves table null, so the list stays empty and the language controls hidden until
     * showKeyTable supplies a table.
     */
    public KeytablePanel() {
        initComponents();
        this.fldLanguage.setVisible(false);
        this.lblLanguage.setVisible(false);
    }

    /**
     * Only the add button is switched; the Boolean is unboxed, so passing null throws a
     * NullPointerException.
     */
    public void enableAddEntryButton(Boolean enable) {
        this.btnAddMany.setEnabled(enable);
    }

    /**
     * Component.setEnabled does not propagate to children, so only direct children are switched.
     * The list and the add-many text area sit inside scroll panes and keep their own state.
     */
    public void enableComponents(boolean enable) {
        for (Component c : this.getComponents()) {
            c.setEnabled(enable);
        }
    }

    /**
     * Recomputes enable state from the current model after each settled selection change, so the
     * controls always match whether records exist.
     */
    private void enableComponents() {
        if (!this.modelRecords.isEmpty()) {
            this.btnAddMany.setEnabled(true);
            this.btnRemove.setEnabled(true);
            this.fldText.setEnabled(true);
            this.btnOk.setEnabled(true);
            this.fldColor.setEnabled(true);
            // Moving needs a neighbour: with one record (size 1) both arrows are disabled, with
            // two or more both are enabled.
            if (this.modelRecords.getSize() > 1) {
                this.btnUp.setEnabled(true);
                this.btnDown.setEnabled(true);
            } else {
                this.btnUp.setEnabled(false);
                this.btnDown.setEnabled(false);
            }
        } else {
            // With no records everything is disabled first, and then the add button and language
            // box are re-enabled, so the user can still create the first entry or switch to
            // another language.
            this.enableComponents(false);
            this.btnAddMany.setEnabled(true);
            this.fldLanguage.setEnabled(true);
        }
    }

    /**
     * Passes -1 as the id to reselect; when no record carries that id, the first row ends up
     * selected.
     */
    private void updateRecords() {
        this.updateRecords(-1);
    }

    /**
     * Reads the records for this.language from the table map, copies them into a fresh model and
     * picks the record whose id equals the argument. It then installs the model and selects that
     * record, or the first row when none matched.
     */
    private void updateRecords(long id) {
        // Both a missing table and a language with no entry in the map yield null here and so an
        // empty list.
        ArrayList<KeytableRecord> recs = (this.table == null) ? null : this.table.getTable().get(this.language);

        this.modelRecords = new DefaultListModel<>();
        KeytableRecord selection = null;

        if (recs != null) {
            for (KeytableRecord rec : recs) {
                this.modelRecords.addElement(rec);
                // Matching is by id, not by object identity; if several records shared an id, the
                // last one would win.
                if (rec.id == id) {
                    selection = rec;
                }
            }
        }

        // Installing a new model clears the selection, so listValueChanged first runs with nothing
        // selected (emptying the fields) and runs again when a row is selected below.
        this.list.setModel(this.modelRecords);
        if (!this.modelRecords.isEmpty()) {
            // Example: after adding a record with id 42, updateRecords(42) selects that record,
            // while updateRecords(-1) falls back to index 0.
            if (selection == null) {
                list.setSelectedIndex(0);
            } else {
                // The second argument scrolls the list so the reselected record is visible.
                list.setSelectedValue(selection, true);
            }
        }
        this.list.revalidate();
        this.list.repaint();
    }

    /**
     * Renames the selected record using the text field. The new text is written into the record
     * the table returns for that id and the current language. The list is then rebuilt, the row
     * index restored and the table saved.
     */
    private void applyKeytableTerm() {
        KeytableRecord oldTerm = (KeytableRecord) this.list.getSelectedValue();
        if (oldTerm == null) {
            return;
        }
        int idx = this.list.getSelectedIndex();
        String term = this.fldText.getText();

        // Only the empty string is rejected; text made of spaces passes and becomes the new term.
        if (("").equals(term) || (term == null)) {
            JOptionPane.showMessageDialog(this, "Ein Eintrag muss einen Namen haben", "Information", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        KeytableRecord rec = this.table.getRecord(oldTerm.id, this.language);
        rec.term = term;

        this.updateRecords();
        this.list.setSelectedIndex(idx);

        // Saving comes after the list refresh, so the list already shows the new term when save is
        // called.
        this.saveTable();
    }

    /**
     * Switches to another keytable and language without refilling the language combo box, and
     * clears any pending text in the add-many area.
     */
    public void showKeyTable(Keytable tbl, String language) {
        this.table = tbl;
        this.language = language;

        this.updateRecords();
        this.fldAddMany.setText("");
    }

    /**
     * Emptying the old model removes the rows from view at once; updateRecords then installs a new
     * empty model because table is now null.
     */
    public void clear() {
        this.table = null;
        this.modelRecords.clear();
        this.updateRecords();
    }

    /**
     * Persistence is delegated entirely to Keytable.save; table must be non-null.
     */
    public void saveTable() {
        this.table.save();
    }

    /**
     * Opens a colour chooser with no preset colour. Cancelling returns null and changes nothing. A
     * chosen colour is stored on the selected list element as a packed ARGB int and the table is
     * saved, without rebuilding the list.
     */
    protected void setColor() {
        KeytableRecord rec = (KeytableRecord) this.list.getSelectedValue();
        if (rec == null) {
            return;
        }

        Color c = JColorChooser.showDialog(this, "Farbauswahl", null);
        if (c != null) {
            this.fldColor.setBackground(c);
            // getRGB packs alpha into the top byte, so opaque red becomes 0xFFFF0000, i.e. -65536.
            // The Color(int) constructor used in listValueChanged ignores those alpha bits and
            // restores opaque red.
            rec.color = c.getRGB();
            this.table.save();
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        lblLanguage = new javax.swing.JLabel();
        fldLanguage = new javax.swing.JComboBox<String>();
        jLabel2 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        list = new javax.swing.JList<KeytableRecord>();
        btnRemove = new javax.swing.JButton();
        btnUp = new javax.swing.JButton();
        btnDown = new javax.swing.JButton();
        jLabel3 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        fldText = new javax.swing.JTextField();
        btnOk = new javax.swing.JButton();
        jLabel6 = new javax.swing.JLabel();
        fldColor = new javax.swing.JTextField();
        jLabel5 = new javax.swing.JLabel();
        jScrollPane2 = new javax.swing.JScrollPane();
        fldAddMany = new javax.swing.JTextArea();
        btnAddMany = new javax.swing.JButton();

        setMinimumSize(new java.awt.Dimension(150, 200));
        // Each constraint below sets gridx and leaves gridy at RELATIVE, so the rows follow the
        // order of the add calls. Columns 0-1 hold labels and fields, and column 2 holds the
        // buttons.
        setLayout(new java.awt.GridBagLayout());

        lblLanguage.setText("Sprache");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(lblLanguage, gridBagConstraints);

        fldLanguage.setFont(fontList);
        fldLanguage.setModel(modelLanguage);
        fldLanguage.setMinimumSize(new java.awt.Dimension(100, 30));
        fldLanguage.setPreferredSize(new java.awt.Dimension(100, 30));
        fldLanguage.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                fldLanguageItemStateChanged(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(fldLanguage, gridBagConstraints);

        jLabel2.setFont(new java.awt.Font("Tahoma", 1, 11));
        jLabel2.setText("Bestehende Einträge");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 5);
        add(jLabel2, gridBagConstraints);

        list.setFont(fontList);
        list.setModel(modelRecords);
        list.setMinimumSize(new java.awt.Dimension(125, 125));
        list.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                listValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(list);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = 2;
        // The list spans five rows so the remove, up and down buttons and the spacer label added
        // in column 2 stack beside it.
        gridBagConstraints.gridheight = 5;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // Only the list and the add-many area carry weight, so they absorb any extra space when
        // the panel grows.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jScrollPane1, gridBagConstraints);

        // getResource returns null when the image is not on the classpath, and ImageIcon then
        // throws, so every icon path used here must resolve or the panel cannot be built.
        btnRemove.setIcon(new ImageIcon(getClass().getResource("/at/grid/ontology/swing/media/remove.gif"))); // NOI18N
        btnRemove.setToolTipText("Eintrag löschen\n");
        btnRemove.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnRemove.setContentAreaFilled(false);
        btnRemove.setMinimumSize(new java.awt.Dimension(30, 30));
        btnRemove.setPreferredSize(new java.awt.Dimension(30, 30));
        btnRemove.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRemoveActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(btnRemove, gridBagConstraints);

        btnUp.setIcon(new ImageIcon(getClass().getResource("/at/grid/ontology/swing/media/arrow_up24.gif"))); // NOI18N
        btnUp.setToolTipText("");
        btnUp.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnUp.setContentAreaFilled(false);
        btnUp.setMinimumSize(new java.awt.Dimension(30, 30));
        btnUp.setPreferredSize(new java.awt.Dimension(30, 30));
        btnUp.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnUpActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(btnUp, gridBagConstraints);

        btnDown.setIcon(new ImageIcon(getClass().getResource("/at/grid/ontology/swing/media/arrow_down24.gif"))); // NOI18N
        btnDown.setToolTipText("");
        btnDown.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnDown.setContentAreaFilled(false);
        btnDown.setMinimumSize(new java.awt.Dimension(30, 30));
        btnDown.setPreferredSize(new java.awt.Dimension(30, 30));
        btnDown.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDownActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(btnDown, gridBagConstraints);

        // The label is given no text and serves as a filler cell in the button column.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        add(jLabel3, gridBagConstraints);

        jLabel4.setFont(new java.awt.Font("Tahoma", 1, 11));
        jLabel4.setText("Bearbeiten");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 5);
        add(jLabel4, gridBagConstraints);

        fldText.setFont(fontList);
        fldText.setMinimumSize(new java.awt.Dimension(100, 30));
        fldText.setPreferredSize(new java.awt.Dimension(100, 30));
        fldText.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fldTextActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(fldText, gridBagConstraints);

        btnOk.setIcon(new ImageIcon(getClass().getResource("/at/grid/ontology/swing/media/confirm24.gif"))); // NOI18N
        btnOk.setToolTipText("");
        btnOk.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnOk.setContentAreaFilled(false);
        btnOk.setMinimumSize(new java.awt.Dimension(30, 30));
        btnOk.setPreferredSize(new java.awt.Dimension(30, 30));
        btnOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOkActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(btnOk, gridBagConstraints);

        jLabel6.setText("Hintergrundfarbe");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        add(jLabel6, gridBagConstraints);

        // The field is read-only and works as a colour swatch. Its background shows the selected
        // record's colour and a click opens the chooser.
        fldColor.setEditable(false);
        fldColor.setBackground(new java.awt.Color(255, 255, 255));
        fldColor.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        fldColor.setMaximumSize(new java.awt.Dimension(30, 30));
        fldColor.setMinimumSize(new java.awt.Dimension(100, 30));
        fldColor.setPreferredSize(new java.awt.Dimension(100, 30));
        fldColor.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                fldColorMouseClicked(evt);
            }
        });
        fldColor.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fldColorActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
        add(fldColor, gridBagConstraints);

        jLabel5.setFont(new java.awt.Font("Tahoma", 1, 11));
        jLabel5.setText("Neue Einträge hinzufügen");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 5);
        add(jLabel5, gridBagConstraints);

        // Columns and rows only set the preferred size of the text area; input may have any number
        // of lines.
        fldAddMany.setColumns(20);
        fldAddMany.setFont(fontList);
        fldAddMany.setRows(5);
        jScrollPane2.setViewportView(fldAddMany);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jScrollPane2, gridBagConstraints);

        btnAddMany.setIcon(new ImageIcon(getClass().getResource("/at/grid/ontology/swing/media/add2_24.gif"))); // NOI18N
        btnAddMany.setToolTipText("");
        btnAddMany.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnAddMany.setContentAreaFilled(false);
        btnAddMany.setMinimumSize(new java.awt.Dimension(30, 30));
        btnAddMany.setPreferredSize(new java.awt.Dimension(30, 30));
        btnAddMany.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAddManyActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(btnAddMany, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * JComboBox fires one event for the deselected item and one for the newly selected one, so a
     * language change reloads the list twice. Both reloads read the current selection, so they
     * give the same result.
     */
    private void fldLanguageItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_fldLanguageItemStateChanged
        this.language = (String) this.fldLanguage.getSelectedItem();
        this.updateRecords();
    }//GEN-LAST:event_fldLanguageItemStateChanged

    private void listValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_listValueChanged
        // Events fired while the selection is still changing, such as during a mouse drag, are
        // skipped, so the fields refresh once per settled selection.
        if (!evt.getValueIsAdjusting()) {
            KeytableRecord rec = (KeytableRecord) this.list.getSelectedValue();
            this.fldText.setText((rec == null) ? "" : rec.term);
            // A record without a colour shows a white swatch, as does an empty selection.
            if ((rec != null) && (rec.color != null)) {
                this.fldColor.setBackground(new Color(rec.color));
            } else {
                this.fldColor.setBackground(Color.WHITE);
            }

            this.enableComponents();
        }
    }//GEN-LAST:event_listValueChanged

    /**
     * Pressing Enter in the text field and clicking the OK button both run the same rename path.
     */
    private void fldTextActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_fldTextActionPerformed
        this.applyKeytableTerm();
    }//GEN-LAST:event_fldTextActionPerformed

    private void btnOkActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnOkActionPerformed
        this.applyKeytableTerm();
    }//GEN-LAST:event_btnOkActionPerformed

    /**
     * The record is moved by id, saved, and the list rebuilt with that id, so it stays selected at
     * its new position. For example, a record at index 3 ends up selected at index 2.
     */
    private void btnUpActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnUpActionPerformed
        KeytableRecord rec = (KeytableRecord) this.list.getSelectedValue();
        if (rec == null) {
            return;
        }
        this.table.moveUp(rec.id);
        this.saveTable();
        this.updateRecords(rec.id);
    }//GEN-LAST:event_btnUpActionPerformed

    /**
     * Mirrors the upward move: the record is moved by id, saved, and reselected after the rebuild.
     */
    private void btnDownActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDownActionPerformed
        KeytableRecord rec = (KeytableRecord) this.list.getSelectedValue();
        if (rec == null) {
            return;
        }
        this.table.moveDown(rec.id);
        this.saveTable();
        this.updateRecords(rec.id);
    }//GEN-LAST:event_btnDownActionPerformed

    /**
     * Before deleting, usage is counted for each element type. For every key attribute of the
     * default element whose code equals this keytable's code, rows in that element's table whose
     * field holds a selected id are counted. Per element type, the largest count over all selected
     * items and matching attributes is reported.
     */
    private void btnRemoveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRemoveActionPerformed
        ArrayList<KeytableRecord> removeItems = (ArrayList<KeytableRecord>) this.list.getSelectedValuesList();
        ArrayList<String> elementtypes = this.table.getApplication().getElementtypes();
        StringBuilder sb = new StringBuilder();
        for (String et : elementtypes) {
            CmsElement ele = this.table.getApplication().getDefaultElement(et);
            String eleName = ele.getName();
            int occurrence = 0;
            for (KeyAttribute att : ele.getKeyAttributes()) {
                if (att.getCode().equals(this.table.getCode())) {
                    String attfield = att.getField();
                    String eletable = ele.getTablename();
                    for (KeytableRecord removeItem : removeItems) {
                        DataRecord rec = this.table.getApplication().getDatastorage().executeQuery("SELECT count(idelement) AS count FROM " + eletable + " WHERE " + attfield + " = " + removeItem.id, true).firstRow();
                        // A maximum, not a sum: if two selected items are used 3 and 5 times in
                        // the same element table, the line reads 5x.
                        occurrence = Math.max(occurrence, rec.getInt("count"));
                    }
                }
            }
            if (occurrence > 0) {
                sb.append("\n- ").append(eleName).append(": ").append(Integer.toString(occurrence)).append("x");
            }
        }
        // The heading is added only when at least one element type reported usage, so unused
        // entries get a plain question.
        if (sb.length() > 0) {
            sb.insert(0, "\nEin Eintrag wird bereits verwendet:");
        }
        String[] options = {"Ja", "Nein"};
        int option = -1;
        // The usage summary appears only when exactly one record is selected. With several
        // selected, a generic question is shown, and with none selected option stays -1 and
        // nothing is removed.
        if (removeItems.size() == 1) {
            option = JOptionPane.showOptionDialog(null, "Soll der Eintrag\n'" + removeItems.get(0).term + "'\ngelöscht werden?" + sb.toString(), "Eintrag löschen", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
        } else if (removeItems.size() > 1) {
            option = JOptionPane.showOptionDialog(null, "Sollen die ausgewählten Einträge gelöscht werden?", "Einträge löschen", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
        }
        // showOptionDialog returns the index of the chosen button, so "Ja" at index 0 matches
        // YES_OPTION (0). "Nein" returns 1 and closing the dialog returns -1, and neither deletes
        // anything.
        if (option == JOptionPane.YES_OPTION) {
            // Each record is removed by id, and the list is rebuilt and the table saved after
            // every single removal.
            for (KeytableRecord removeItem : removeItems) {
                this.table.remove(removeItem.id);
                this.updateRecords();
                this.saveTable();
            }
        }
    }//GEN-LAST:event_btnRemoveActionPerformed

    /**
     * Adds one term per line of the text area under the current language, gives each a new id from
     * the table, saves once and clears the area.
     */
    private void btnAddManyActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAddManyActionPerformed
        if (("").equals(this.fldAddMany.getText())) {
            return;
        }

        String input = this.fldAddMany.getText();
        // Java's split drops trailing empty strings, so input "Rot\nGrün\n" yields exactly two
        // terms.
        String[] lines = input.split("\n");

        for (String line : lines) {
            long newid = this.table.createNewId();
            this.table.addTerm(newid, this.language, line);
            // The list is rebuilt after each added term, so when the loop ends the last added term
            // is the one selected.
            this.updateRecords(newid);
        }
        this.saveTable();
        this.fldAddMany.setText("");
    }//GEN-LAST:event_btnAddManyActionPerformed

    /**
     * A mouse click and an action event on the swatch both open the same colour dialog through
     * setColor.
     */
    private void fldColorMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_fldColorMouseClicked
        this.setColor();
    }//GEN-LAST:event_fldColorMouseClicked

    private void fldColorActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_fldColorActionPerformed
        this.setColor();
    }//GEN-LAST:event_fldColorActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnAddMany;
    private javax.swing.JButton btnDown;
    private javax.swing.JButton btnOk;
    private javax.swing.JButton btnRemove;
    private javax.swing.JButton btnUp;
    private javax.swing.JTextArea fldAddMany;
    private javax.swing.JTextField fldColor;
    /**
     * Declared as a raw type, so getSelectedItem returns Object and is cast to String in the
     * language handler.
     */
    private javax.swing.JComboBox fldLanguage;
    private javax.swing.JTextField fldText;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JLabel lblLanguage;
    /**
     * Raw type here too, which is why every getSelectedValue call in this class casts its result
     * to KeytableRecord.
     */
    private javax.swing.JList list;
    // End of variables declaration//GEN-END:variables
}
