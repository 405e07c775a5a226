/*
 * Shows the outcome of synchronising a copy project with a master project, using a
 * SynchronisationManager that has already prepared the results. The left stage list selects which
 * result text the manager supplies, and that text fills the text area on the first tab.
 * setSynchronisationTasks fills the task table on the second tab and collects the conflict tasks.
 * When there is at least one conflict, displayConflict loads the copy and master versions of that
 * element and lists the attribute codes whose values differ, keeping each value pair in
 * conflictDetails for the attribute list's selection handler. initComponents must run before any
 * of this, because every method writes into components that it creates.
 */
package at.grid.themis.application.project;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.themis.application.THEMIS;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.sync.SynchronisationConflict;
import at.grid.themis.ontology.sync.SynchronisationManager;
import at.grid.themis.ontology.sync.SynchronisationTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.table.AbstractTableModel;

/**
 * Panel zum Anzeigen des Ergebnisses einer Abgleichoperation.
 *
 */
public class SynchronisationPanel extends javax.swing.JPanel {

  /**
   * Project that a conflicting element is loaded from by its getIdWork id, using this project's
   * own user.
   */
  ThemisProject copy;
  /**
   * Project that the other side of a conflict is loaded from by its getIdMaster id.
   */
  ThemisProject master;
  /**
   * Source of every text shown for the stage list, both the full result and the per-category
   * details.
   */
  SynchronisationManager syncmanager;
  /**
   * Holds the list last passed to setSynchronisationTasks; the reference is stored as given and
   * not copied.
   */
  ArrayList<SynchronisationTask> tasks = new ArrayList();
  /**
   * Gathers the getPostSynchronisationTasks of every task passed to setSynchronisationTasks, and
   * is emptied at the start of each call.
   */
  ArrayList<SynchronisationTask> postTasks = new ArrayList();
  /**
   * The tasks that are SynchronisationConflict instances, in task-list order; displayConflict
   * indexes into this list.
   */
  ArrayList<SynchronisationTask> conflicts = new ArrayList();
  /**
   * Stays -1 until setSynchronisationTasks finds at least one conflict, then is set to 0.
   */
  int idxConflict = -1;
  /**
   * Maps an attribute code to {copy value, master value} for the conflict currently shown; only
   * attributes whose values differ are stored.
   */
  HashMap<String, String[]> conflictDetails = new HashMap();
  /**
   * Full result text, fetched once in the constructor and shown again whenever stage 0 is
   * selected, without asking the manager a second time.
   */
  String completeResult;

  /**
   * Erzeugt ein {@code SynchronisationPanel}.
   *
   * @param c Die zu aktualisierende (kopie) Eigenprüfung.
   * @param m Die Masterpruefung.
   * @param syncmanager Der {@code SynchronisationManager}, der die Operation
   * vorbereitet hat.
   */
  public SynchronisationPanel(ThemisProject c, ThemisProject m, SynchronisationManager syncmanager) {
    copy = c;
    master = m;
    this.syncmanager = syncmanager;
    // Must come before setText and the lstStage call, because fldText and lstStage are null until
    // initComponents creates them.
    initComponents();
    completeResult = this.syncmanager.getResult();
    this.setText(completeResult);
    // The list has no selection yet, so this fires lstStageValueChanged and updateResult, which
    // writes completeResult into the text area again.
    this.lstStage.setSelectedIndex(0);
  }

  /**
   * Chooses the text from the selected index of lstStage. The cases line up one to one with the
   * order of the strings in the list model built in initComponents: index 1 gives the key-table
   * tasks, 2 to 10 give element tasks for one category string each (for example index 2 gives
   * "plan"), and 11 gives the conflict tasks. Reordering that model needs the same change here.
   */
  private void updateResult() {
    int idx = lstStage.getSelectedIndex();
    switch (idx) {
      // Reuses the cached text instead of calling getResult again.
      case 0: {
        this.setText(completeResult);
        break;
      }
      case 1: {
        this.setText(syncmanager.getResultDetails(syncmanager.getKeytableTasks()));
        break;
      }
      case 2: {
        this.setText(syncmanager.getResultDetails(syncmanager.getElementTasks("plan")));
        break;
      }
      case 3: {
        this.setText(syncmanager.getResultDetails(syncmanager.getElementTasks("event")));
        break;
      }
      case 4: {
        setText(syncmanager.getResultDetails(syncmanager.getElementTasks("company")));
        break;
      }
      case 5: {
        setText(syncmanager.getResultDetails(syncmanager.getElementTasks("info")));
        break;
      }
      case 6: {
        setText(syncmanager.getResultDetails(syncmanager.getElementTasks("locationtemplate")));
        break;
      }
      case 7: {
        setText(syncmanager.getResultDetails(syncmanager.getElementTasks("observationtemplate")));
        break;
      }
      case 8: {
        setText(syncmanager.getResultDetails(syncmanager.getElementTasks("measuretemplate")));
        break;
      }
      case 9: {
        setText(syncmanager.getResultDetails(syncmanager.getElementTasks("location")));
        break;
      }
      case 10: {
        setText(syncmanager.getResultDetails(syncmanager.getElementTasks("observation")));
        break;
      }
      case 11: {
        setText(syncmanager.getResultDetails(syncmanager.getConflictTasks()));
        break;
      }
      // Reached when getSelectedIndex returns -1 because nothing is selected, or for any index
      // above 11, and blanks the text area.
      default: {
        this.setText("");

      }
    }
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    // Builds three tabs (result text, task table, conflict view) in the centre and places the
    // stage list to the west.
    tableTask = new javax.swing.JTabbedPane();
    jScrollPane1 = new javax.swing.JScrollPane();
    fldText = new javax.swing.JTextArea();
    jScrollPane3 = new javax.swing.JScrollPane();
    jTable1 = new javax.swing.JTable();
    jPanel1 = new javax.swing.JPanel();
    jLabel1 = new javax.swing.JLabel();
    lblConflict = new javax.swing.JLabel();
    btnNextKonflikt = new javax.swing.JButton();
    btnPreviousKonflikt = new javax.swing.JButton();
    jScrollPane2 = new javax.swing.JScrollPane();
    lstAttribute = new javax.swing.JList<>();
    jLabel3 = new javax.swing.JLabel();
    jLabel4 = new javax.swing.JLabel();
    jScrollPane4 = new javax.swing.JScrollPane();
    fldValueKopie = new javax.swing.JTextArea();
    jLabel5 = new javax.swing.JLabel();
    jScrollPane5 = new javax.swing.JScrollPane();
    fldValueMaster = new javax.swing.JTextArea();
    btnUseKopie = new javax.swing.JButton();
    btnUseMaster = new javax.swing.JButton();
    jScrollPane6 = new javax.swing.JScrollPane();
    lstStage = new javax.swing.JList<String>();

    // The gaps of 10 pixels separate the tab pane in the centre from the stage list in the west
    // region.
    setLayout(new java.awt.BorderLayout(10, 10));

    fldText.setColumns(20);
    fldText.setFont(THEMIS.fontList);
    fldText.setRows(5);
    jScrollPane1.setViewportView(fldText);

    // The first tab holds fldText, the only component that setText writes to.
    tableTask.addTab(org.openide.util.NbBundle.getMessage(SynchronisationPanel.class, "SynchronisationPanel.jScrollPane1.TabConstraints.tabTitle"), jScrollPane1); // NOI18N

    // setSynchronisationTasks casts jTable1's model back to SyncTableModel, so a different model
    // here would make that cast fail.
    jTable1.setModel(new SyncTableModel());
    jScrollPane3.setViewportView(jTable1);

    tableTask.addTab(org.openide.util.NbBundle.getMessage(SynchronisationPanel.class, "SynchronisationPanel.jScrollPane3.TabConstraints.tabTitle"), jScrollPane3); // NOI18N

    org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(SynchronisationPanel.class, "SynchronisationPanel.jLabel1.text")); // NOI18N

    org.openide.awt.Mnemonics.setLocalizedText(lblConflict, org.openide.util.NbBundle.getMessage(SynchronisationPanel.class, "SynchronisationPanel.lblConflict.text")); // NOI18N

    org.openide.awt.Mnemonics.setLocalizedText(btnNextKonflikt, org.openide.util.NbBundle.getMessage(SynchronisationPanel.class, "SynchronisationPanel.btnNextKonflikt.text")); // NOI18N

    org.openide.awt.Mnemonics.setLocalizedText(btnPreviousKonflikt, org.openide.util.NbBundle.getMessage(SynchronisationPanel.class, "SynchronisationPanel.btnPreviousKonflikt.text")); // NOI18N

    // A DefaultListModel is needed because displayConflict casts the list model to
    // DefaultListModel to clear it and add codes.
    lstAttribute.setModel(new javax.swing.DefaultListModel<String>());
    // Each selection change in the attribute list shows that attribute's copy and master values.
    lstAttribute.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
      public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
        lstAttributeValueChanged(evt);
      }
    });
    jScrollPane2.setViewportView(lstAttribute);

    org.openide.awt.Mnemonics.setLocalizedText(jLabel3, org.openide.util.NbBundle.getMessage(SynchronisationPanel.class, "SynchronisationPanel.jLabel3.text")); // NOI18N

    org.openide.awt.Mnemonics.setLocalizedText(jLabel4, org.openide.util.NbBundle.getMessage(SynchronisationPanel.class, "SynchronisationPanel.jLabel4.text")); // NOI18N

    fldValueKopie.setColumns(20);
    fldValueKopie.setRows(5);
    jScrollPane4.setViewportView(fldValueKopie);

    org.openide.awt.Mnemonics.setLocalizedText(jLabel5, org.openide.util.NbBundle.getMessage(SynchronisationPanel.class, "SynchronisationPanel.jLabel5.text")); // NOI18N

    fldValueMaster.setColumns(20);
    fldValueMaster.setRows(5);
    jScrollPane5.setViewportView(fldValueMaster);

    org.openide.awt.Mnemonics.setLocalizedText(btnUseKopie, org.openide.util.NbBundle.getMessage(SynchronisationPanel.class, "SynchronisationPanel.btnUseKopie.text")); // NOI18N

    org.openide.awt.Mnemonics.setLocalizedText(btnUseMaster, org.openide.util.NbBundle.getMessage(SynchronisationPanel.class, "SynchronisationPanel.btnUseMaster.text")); // NOI18N

    // Conflict tab layout: a header row with the label, the conflict position and the previous and
    // next buttons, and below it the attribute list at a fixed width of 107, followed by the copy
    // and master value columns, each with its own button.
    javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
    jPanel1.setLayout(jPanel1Layout);
    jPanel1Layout.setHorizontalGroup(
      jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(jPanel1Layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addGroup(jPanel1Layout.createSequentialGroup()
            .addComponent(jLabel1)
            .addGap(18, 18, 18)
            .addComponent(lblConflict)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(btnPreviousKonflikt)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
            .addComponent(btnNextKonflikt))
          .addGroup(jPanel1Layout.createSequentialGroup()
            .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
              .addComponent(jLabel3)
              .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(jScrollPane2, javax.swing.GroupLayout.PREFERRED_SIZE, 107, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                  .addComponent(jLabel4)
                  .addComponent(jScrollPane4, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                  .addComponent(btnUseKopie, javax.swing.GroupLayout.Alignment.TRAILING))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                  .addComponent(jLabel5)
                  .addComponent(jScrollPane5, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                  .addComponent(btnUseMaster))))
            .addGap(0, 0, Short.MAX_VALUE)))
        .addContainerGap())
    );
    // Vertically, the two value columns share a trailing edge and the attribute list spans their
    // height, while a container gap of at least 150 leaves space at the bottom.
    jPanel1Layout.setVerticalGroup(
      jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(jPanel1Layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(jLabel1)
          .addComponent(lblConflict)
          .addComponent(btnNextKonflikt)
          .addComponent(btnPreviousKonflikt))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
        .addComponent(jLabel3)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
          .addGroup(jPanel1Layout.createSequentialGroup()
            .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
              .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(jLabel5)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane5, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
              .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(jLabel4)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane4, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
              .addComponent(btnUseKopie)
              .addComponent(btnUseMaster)))
          .addComponent(jScrollPane2))
        .addContainerGap(150, Short.MAX_VALUE))
    );

    tableTask.addTab(org.openide.util.NbBundle.getMessage(SynchronisationPanel.class, "SynchronisationPanel.jPanel1.TabConstraints.tabTitle"), jPanel1); // NOI18N

    add(tableTask, java.awt.BorderLayout.CENTER);

    lstStage.setFont(THEMIS.fontList);
    // The position of each entry is the index that updateResult switches on, so entry and case
    // must stay aligned.
    lstStage.setModel(new javax.swing.AbstractListModel<String>() {
      String[] strings = { "Zusammenfassung", "Auswahlfelder", "Pl\u00e4ne", "Ereignisse", "Kontakte", "Dokumente", "Gegenstand-Vorlagen", "Beobachtungs-Vorlagen", "Ma\u00dfnahme-Vorlagen", "Gegenst\u00e4nde", "Beobachtungen", "KONFLIKTE" };
      public int getSize() { return strings.length; }
      public String getElementAt(int i) { return strings[i]; }
    });
    lstStage.setToolTipText(org.openide.util.NbBundle.getMessage(SynchronisationPanel.class, "SynchronisationPanel.lstStage.toolTipText")); // NOI18N
    // Fires for programmatic changes as well, such as the constructor's setSelectedIndex, and may
    // fire more than once during one mouse selection; each call simply rewrites the same text.
    lstStage.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
      public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
        lstStageValueChanged(evt);
      }
    });
    jScrollPane6.setViewportView(lstStage);

    add(jScrollPane6, java.awt.BorderLayout.WEST);
  }// </editor-fold>//GEN-END:initComponents

  /**
   * After the list has been cleared, getSelectedValue returns null, and HashMap.containsKey(null)
   * is false for this map, so both value fields are blanked.
   */
  private void lstAttributeValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_lstAttributeValueChanged
    String attCode = lstAttribute.getSelectedValue();
    if (conflictDetails.containsKey(attCode)) {
      // Index 0 of the stored pair is the copy value and index 1 is the master value, matching the
      // order used in displayConflict.
      fldValueKopie.setText(conflictDetails.get(attCode)[0]);
      fldValueMaster.setText(conflictDetails.get(attCode)[1]);
    } else {
      fldValueKopie.setText("");
      fldValueMaster.setText("");
    }
  }//GEN-LAST:event_lstAttributeValueChanged

  private void lstStageValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_lstStageValueChanged
    // The event itself is not read; the current selection decides the text.
    updateResult();
  }//GEN-LAST:event_lstStageValueChanged

  /**
   * Setzt einen Text im Ausgabe-Panel.
   *
   * @param result Der Text.
   */
  public void setText(String result) {
    // Replaces the whole text area content rather than appending to it.
    fldText.setText(result);
  }

  /**
   * Übergibt eine Liste von Aktionen, die durchgeführt werden müssen.
   *
   * @param tasks Liste der abzuarbeitenden {@code SynchronisationTask}s.
   */
  public void setSynchronisationTasks(ArrayList<SynchronisationTask> tasks) {
    // Earlier tasks are dropped; the table model copies these elements into its own list, while
    // this field keeps the caller's list.
    this.tasks = tasks;
    // Both lists are cleared first, so calling this method again does not pile up conflicts or
    // post tasks from an earlier call.
    conflicts.clear();
    postTasks.clear();
    ((SyncTableModel) jTable1.getModel()).setTasks(tasks);
    for (SynchronisationTask t : tasks) {
      if (t instanceof SynchronisationConflict) {
        conflicts.add(t);
      }
      // Every task contributes its post tasks, whether or not it is a conflict.
      postTasks.addAll(t.getPostSynchronisationTasks());
    }
    // With no conflicts, the conflict tab and idxConflict keep whatever state they had before.
    if (conflicts.size() > 0) {
      idxConflict = 0;
      displayConflict(0);
    }
  }

  /**
   * idx is zero-based into conflicts and must lie between 0 and conflicts.size() - 1, or get
   * throws IndexOutOfBoundsException. The label counts from one: idx 0 of 3 conflicts gives "1",
   * then the bundle text, then "3".
   */
  public void displayConflict(int idx) {
    SynchronisationTask t = conflicts.get(idx);
    lblConflict.setText((idx + 1) + ResourceBundle.getBundle("at/grid/themis/application/project/Bundle").getString("SynchronisationPanel.of.text") + conflicts.size());
    // Both versions are loaded from their projects each time a conflict is shown, and each project
    // uses its own user.
    CmsElement eleC = copy.loadElement(t.getIdWork(), copy.getUser());
    CmsElement eleM = master.loadElement(t.getIdMaster(), master.getUser());
    // The details map is cleared before the list, so when clearing the list drops the selection,
    // the selection handler finds no entry and blanks both value fields.
    conflictDetails.clear();
    ((DefaultListModel) lstAttribute.getModel()).clear();
    // Only the copy element's attributes are walked, and each is looked up by code in the master
    // element. Example: copy "A" and master "B" lists the code with {"A", "B"}, while equal values
    // are skipped.
    for (CmsAttribute att : eleC.getAttributes()) {
      String valueC = att.getValue();
      String valueM = eleM.getAttribute(att.getCode()).getValue();
      if (!valueC.equals(valueM)) {
        ((DefaultListModel) lstAttribute.getModel()).addElement(att.getCode());
        conflictDetails.put(att.getCode(), new String[]{valueC, valueM});
      }
    }
  }

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JButton btnNextKonflikt;
  private javax.swing.JButton btnPreviousKonflikt;
  private javax.swing.JButton btnUseKopie;
  private javax.swing.JButton btnUseMaster;
  private javax.swing.JTextArea fldText;
  private javax.swing.JTextArea fldValueKopie;
  private javax.swing.JTextArea fldValueMaster;
  private javax.swing.JLabel jLabel1;
  private javax.swing.JLabel jLabel3;
  private javax.swing.JLabel jLabel4;
  private javax.swing.JLabel jLabel5;
  private javax.swing.JPanel jPanel1;
  private javax.swing.JScrollPane jScrollPane1;
  private javax.swing.JScrollPane jScrollPane2;
  private javax.swing.JScrollPane jScrollPane3;
  private javax.swing.JScrollPane jScrollPane4;
  private javax.swing.JScrollPane jScrollPane5;
  private javax.swing.JScrollPane jScrollPane6;
  private javax.swing.JTable jTable1;
  private javax.swing.JLabel lblConflict;
  private javax.swing.JList<String> lstAttribute;
  private javax.swing.JList<String> lstStage;
  private javax.swing.JTabbedPane tableTask;
  // End of variables declaration//GEN-END:variables

  /**
   * Modell für die SynchronisationTask-Liste.
   *
   */
  class SyncTableModel extends AbstractTableModel {

    /**
     * A separate list from the panel's tasks field; setTasks copies into it, so later changes to
     * the caller's list do not change the rows.
     */
    ArrayList<SynchronisationTask> tasks = new ArrayList();
    /**
     * Its length sets the column count of 6, and the index of each entry matches the case in
     * getValueAt.
     */
    String[] columns = {"Kategorie", "Code", "Titel", "ID alt", "ID neu", "Aktion"};

    /**
     * Clears the list and then copies the given tasks into it, so rows always reflect only the
     * latest call.
     */
    public void setTasks(ArrayList<SynchronisationTask> tasks) {
      this.tasks.clear();
      this.tasks.addAll(tasks);
    }

    @Override
    public int getRowCount() {
      return tasks.size();
    }

    @Override
    public int getColumnCount() {
      return columns.length;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      // Indexes outside the current rows or the six columns return null rather than throwing.
      if (rowIndex >= 0 && rowIndex < getRowCount() && columnIndex >= 0 && columnIndex < getColumnCount()) {
        SynchronisationTask task = tasks.get(rowIndex);
        // Columns 3 and 4 hold the copy-side id (getIdWork) and the master-side id (getIdMaster),
        // the same ids displayConflict loads elements by.
        switch (columnIndex) {
          case 0:
            return task.getCategory();
          case 1:
            return task.getCode();
          case 2:
            return task.getTitle();
          case 3:
            return task.getIdWork();
          case 4:
            return task.getIdMaster();
          case 5:
            return task.getAction();
          default:
            // The bounds check above already limits columnIndex to 0 to 5, so this branch is
            // reached only if columns gains an entry without a matching case.
            throw new UnsupportedOperationException("Not supported yet.");
        }
      }
      return null;
    }

  }
}
