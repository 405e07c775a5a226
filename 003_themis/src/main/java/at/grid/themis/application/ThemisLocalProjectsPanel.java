/*
 * Refills a read-only table from checkLocalProjects each time populate runs. The returned folders
 * are kept in projects in the same order as the table rows, so a selected row maps back to its
 * ThemisFolder. A double-click or Öffnen sets the open flag and closes the dialog; Abbrechen
 * clears the flag. The caller reads doOpenProject and getSelectedProject after the dialog has
 * closed.
 */
package at.grid.themis.application;

import at.grid.themis.application.ui.ThemisPanel;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.util.ProgressHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * Lists the projects that are checked out or stored locally (offline copies in the application
 * data folder) and lets the user pick one to open.
 */
public class ThemisLocalProjectsPanel extends ThemisPanel {

	/**
	 * Runs parallel to the model: model row i shows projects.get(i), and getSelectedProject relies
	 * on this.
	 */
	private final ArrayList<ThemisFolder> projects = new ArrayList<>();
	private final DefaultTableModel model = new DefaultTableModel(new Object[]{"Projekt", "Ordner", "Lokale Kopie"}, 0) {
		@Override
		public boolean isCellEditable(int row, int column) {
			// All cells are read-only, so a double-click reaches the mouse listener as an open
			// request instead of starting a cell edit.
			return false;
		}
	};
	private final JTable table = new JTable(model);
	private final JButton btnOpen = new JButton("Öffnen");
	/**
	 * Stays false when the dialog is closed through its window, as only open() sets it.
	 */
	private boolean openProject = false;

	public ThemisLocalProjectsPanel() {
		setLayout(new BorderLayout(0, 5));
		add(new JLabel("Lokal gespeicherte bzw. ausgecheckte Projekte:"), BorderLayout.NORTH);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Open is enabled only while a row is selected.
		table.getSelectionModel().addListSelectionListener(e -> btnOpen.setEnabled(table.getSelectedRow() >= 0));
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A selected row is also required, so a double-click with no row chosen does
				// nothing.
				if (e.getClickCount() == 2 && table.getSelectedRow() >= 0) {
					open();
				}
			}
		});
		add(new JScrollPane(table), BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		btnOpen.setEnabled(false);
		btnOpen.addActionListener(e -> open());
		JButton btnCancel = new JButton("Abbrechen");
		btnCancel.addActionListener(e -> {
			openProject = false;
			closeDialog();
		});
		buttons.add(btnOpen);
		buttons.add(btnCancel);
		add(buttons, BorderLayout.SOUTH);
	}

	private void open() {
		openProject = true;
		closeDialog();
	}

	@Override
	public void populate(ProgressHandler pb) {
		// Both the list and the rows are cleared before refilling, so repeated calls neither
		// duplicate entries nor shift the indices out of step.
		projects.clear();
		model.setRowCount(0);
		projects.addAll(project.checkLocalProjects());
		for (ThemisFolder f : projects) {
			model.addRow(new Object[]{f.getProjectTitle(), f.getFolderName(), f.getLocalProjectFolder().getAbsolutePath()});
		}
	}

	@Override
	public void apply() {
		// selection is read through getSelectedProject
	}

	/** True if the dialog was closed with "Öffnen". */
	public boolean doOpenProject() {
		return openProject;
	}

	/** The selected project, or null. */
	public ThemisFolder getSelectedProject() {
		int row = table.getSelectedRow();
		// The view index is mapped to the model index before indexing projects; without a sorter
		// the two are equal.
		return row >= 0 ? projects.get(table.convertRowIndexToModel(row)) : null;
	}

	@Override
	public String getDialogCode() {
		return "localprojects";
	}

	@Override
	public Dimension getPanelMinimumSize() {
		return new Dimension(600, 300);
	}
}
