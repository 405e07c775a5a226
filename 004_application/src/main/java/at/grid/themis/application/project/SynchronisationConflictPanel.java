package at.grid.themis.application.project;

import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.sync.SynchronisationConflict;
import at.grid.themis.ontology.sync.SynchronisationManager;
import at.grid.themis.ontology.sync.SynchronisationTask;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * Lets the user resolve the synchronisation conflicts of a SynchronisationManager: for each
 * conflicting element, per attribute or for the whole element, keep the value of the copy or take
 * the value of the master.
 */
public class SynchronisationConflictPanel extends JPanel {

	private static final String[] SOLUTIONS = {"-", "Kopie", "Master"};

	private final DefaultListModel<SynchronisationConflict> elements = new DefaultListModel<>();
	private final JList<SynchronisationConflict> lstElements = new JList<>(elements);
	private final ConflictTableModel model = new ConflictTableModel();

	public SynchronisationConflictPanel(ThemisProject copy, ThemisProject master, SynchronisationManager syncmanager) {
		setLayout(new BorderLayout(0, 5));
		setPreferredSize(new Dimension(800, 450));
		for (SynchronisationTask t : syncmanager.getConflictTasks()) {
			if (t instanceof SynchronisationConflict) {
				elements.addElement((SynchronisationConflict) t);
			}
		}
		lstElements.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lstElements.addListSelectionListener(e -> model.show(lstElements.getSelectedValue()));

		JTable table = new JTable(model);
		table.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(new JComboBox<>(SOLUTIONS)));
		add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(lstElements), new JScrollPane(table)), BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton btnCopy = new JButton("Element: Kopie verwenden");
		btnCopy.addActionListener(e -> solveElement(SynchronisationConflict.USE_WORK));
		JButton btnMaster = new JButton("Element: Master verwenden");
		btnMaster.addActionListener(e -> solveElement(SynchronisationConflict.USE_MASTER));
		buttons.add(btnCopy);
		buttons.add(btnMaster);
		add(buttons, BorderLayout.SOUTH);

		if (!elements.isEmpty()) {
			lstElements.setSelectedIndex(0);
		}
	}

	/** Sets the solution for every attribute of the selected element. */
	private void solveElement(int solution) {
		SynchronisationConflict c = lstElements.getSelectedValue();
		if (c == null) {
			return;
		}
		c.setElementSolution(solution);
		for (SynchronisationConflict.Conflict a : c.getConflicts()) {
			a.solution = solution;
		}
		model.fireTableDataChanged();
		lstElements.repaint();
	}

	/** The differing attributes of one conflicting element; the last column is the solution. */
	private static class ConflictTableModel extends AbstractTableModel {

		private ArrayList<SynchronisationConflict.Conflict> rows = new ArrayList<>();
		private SynchronisationConflict current;

		void show(SynchronisationConflict c) {
			current = c;
			rows = c == null ? new ArrayList<>() : c.getConflicts();
			fireTableDataChanged();
		}

		@Override
		public int getRowCount() {
			return rows.size();
		}

		@Override
		public int getColumnCount() {
			return 4;
		}

		@Override
		public String getColumnName(int col) {
			return new String[]{"Attribut", "Wert Kopie", "Wert Master", "Lösung"}[col];
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			return col == 3;
		}

		@Override
		public Object getValueAt(int row, int col) {
			SynchronisationConflict.Conflict c = rows.get(row);
			switch (col) {
				case 0:
					return c.toString();
				case 1:
					return c.valWork;
				case 2:
					return c.valMaster;
				default:
					return c.solution == SynchronisationConflict.USE_WORK ? SOLUTIONS[1]
							: c.solution == SynchronisationConflict.USE_MASTER ? SOLUTIONS[2] : SOLUTIONS[0];
			}
		}

		@Override
		public void setValueAt(Object value, int row, int col) {
			SynchronisationConflict.Conflict c = rows.get(row);
			c.solution = SOLUTIONS[1].equals(value) ? SynchronisationConflict.USE_WORK
					: SOLUTIONS[2].equals(value) ? SynchronisationConflict.USE_MASTER : SynchronisationConflict.NONE;
			// a single attribute choice replaces a whole-element choice
			current.setElementSolution(SynchronisationConflict.NONE);
			fireTableCellUpdated(row, col);
		}
	}
}
