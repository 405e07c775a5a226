/*
 * Provides a dialog for picking related elements. The user enters a term, search fills the result
 * list with summaries of matching elements of the relation's element types, and the chosen results
 * are added to the RelationAttribute and shown in the owning panel. The OK button or Enter in the
 * field runs the search. The add button adds and keeps the dialog open, while the done button adds
 * the current selection and closes. For a single-valued relation the add button is hidden and
 * adding closes the dialog at once.
 */
package at.grid.ontology.swing;

import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.ontology.swing.component.CmsListPanel;
import at.grid.ontology.swing.component.CmsSingleListPanel;

import java.awt.Frame;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class CmsRelationSearch extends JDialog {
	
	/**
	 * Receives the added elements; its parent supplies the application and the user for the
	 * search.
	 */
	RelationAttribute att;
	/**
	 * Updated alongside the attribute, but only when it is a CmsListPanel or a CmsSingleListPanel;
	 * any other panel is left as it is.
	 */
	JPanel panel;
	/**
	 * Shared by search, which refills it, and addSelectedElements, which removes each entry once
	 * it is added.
	 */
	DefaultListModel model = new DefaultListModel();
	/**
	 * Creates new form CmsRelationSearch
	 */
	public CmsRelationSearch(JPanel panel, RelationAttribute att, Frame parent, boolean modal) {
		super(parent, modal);
		this.att = att;
		this.panel = panel;
		initComponents();
		// A single relation takes one pick, which the done button both adds and confirms.
		if (att.isSingle()) {
			btnAdd.setVisible(false);
		}
	}

	
	/**
	 * Each selected result is added to the attribute, shown in the panel (appended to a list
	 * panel, or set as the text of a single panel) and removed from the results, so it cannot be
	 * added twice from the same list.
	 */
	private void addSelectedElements() {
		for (Object o : lstResult.getSelectedValues()) {

			att.add((CmsElementSummary) o);
			
			
			if (panel instanceof CmsListPanel) {
				((CmsListPanel)panel).getModel().addElement((CmsElementSummary) o);
			} else if (panel instanceof CmsSingleListPanel) {
				((CmsSingleListPanel)panel).setText(((CmsElementSummary) o).getTitle());
			}
			model.removeElement(o);
		}
		// A single relation closes the dialog as soon as something is added.
		if (att.isSingle()) {
			dispose();
		}
		
	}

	/**
	 * Clears the previous results, then runs a free-text search on the term for the current user
	 * over the relation's element types.
	 */
	private void search() {
		CmsBasicSearch search = new CmsBasicSearch(att.getParent().getApplication(),att.getParent().getCurrentUser(), att.getElementtypes());

		model.removeAllElements();
		
		search.addWhereFreetext(fldSearchterm.getText());

		for (DataRecord rec : search.search().getResult()) {

			// Each hit becomes a summary; addSelectedElements later casts the list entries back to
			// CmsElementSummary.
			model.addElement(new CmsElementSummary(search.getApplication(), rec));
		}

	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		btnDone = new JButton();
		btnAdd = new JButton();
		jScrollPane1 = new JScrollPane();
		lstResult = new JList();
		btnSearch = new JButton();
		fldSearchterm = new JTextField();
		jLabel1 = new JLabel();

		// Closing the window disposes it without adding anything.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		btnDone.setText("Fertig");
		btnDone.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnDoneActionPerformed(evt);
			}
		});

		btnAdd.setText("Hinzufügen");
		btnAdd.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnAddActionPerformed(evt);
			}
		});

		// The list shows the shared model, so search and add change its entries directly.
		lstResult.setModel(model);
		jScrollPane1.setViewportView(lstResult);

		btnSearch.setText("OK");
		btnSearch.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnSearchActionPerformed(evt);
			}
		});

		// Enter in the search field runs the same search as the OK button.
		fldSearchterm.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				fldSearchtermActionPerformed(evt);
			}
		});

		jLabel1.setText("Suchbegriff");

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
						.addComponent(jScrollPane1, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
						.addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup().addComponent(jLabel1).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(fldSearchterm, javax.swing.GroupLayout.DEFAULT_SIZE, 262, Short.MAX_VALUE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(btnSearch))
						.addGroup(layout.createSequentialGroup().addComponent(btnAdd).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(btnDone)))
				.addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(jLabel1).addComponent(fldSearchterm, javax.swing.GroupLayout.PREFERRED_SIZE,
						javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(btnSearch))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 215, Short.MAX_VALUE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(btnDone).addComponent(btnAdd)).addContainerGap()));

		pack();
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * Adds whatever is selected, then closes; with nothing selected it only closes.
	 */
	private void btnDoneActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_btnDoneActionPerformed

		addSelectedElements();
		this.dispose();

	}// GEN-LAST:event_btnDoneActionPerformed

	private void btnAddActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_btnAddActionPerformed

		addSelectedElements();
	}// GEN-LAST:event_btnAddActionPerformed

	private void btnSearchActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_btnSearchActionPerformed
		search();
	}// GEN-LAST:event_btnSearchActionPerformed

	private void fldSearchtermActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_fldSearchtermActionPerformed
		search();
	}// GEN-LAST:event_fldSearchtermActionPerformed

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JButton btnAdd;
	private javax.swing.JButton btnDone;
	private javax.swing.JButton btnSearch;
	private javax.swing.JTextField fldSearchterm;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JList lstResult;
	// End of variables declaration//GEN-END:variables

}
