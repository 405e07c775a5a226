package at.grid.themis.special.sql;

import at.grid.cms.storage.DataStorage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * Shows the stored versions of one element (table tdtaElementHistory): the save dates, and the XML
 * of the selected version.
 */
public class HistoryPanel extends JPanel {

	private final DataStorage storage;
	private final JTextField fldId = new JTextField(10);
	private final DefaultListModel<String> dates = new DefaultListModel<>();
	private final JList<String> lstDates = new JList<>(dates);
	private final JTextArea txtXml = new JTextArea();
	private final ArrayList<String> versions = new ArrayList<>();

	public HistoryPanel(DataStorage storage) {
		this.storage = storage;
		setLayout(new BorderLayout());
		setPreferredSize(new Dimension(800, 500));

		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(new JLabel("Element-ID:"));
		top.add(fldId);
		JButton btnShow = new JButton("Anzeigen");
		btnShow.addActionListener(e -> loadHistory());
		fldId.addActionListener(e -> loadHistory());
		top.add(btnShow);
		add(top, BorderLayout.NORTH);

		lstDates.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lstDates.addListSelectionListener(e -> {
			int i = lstDates.getSelectedIndex();
			txtXml.setText(i >= 0 ? versions.get(i) : "");
			txtXml.setCaretPosition(0);
		});
		txtXml.setEditable(false);
		add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(lstDates), new JScrollPane(txtXml)), BorderLayout.CENTER);
	}

	/** Lists the versions of the element whose id is in the field, newest first. */
	private void loadHistory() {
		dates.clear();
		versions.clear();
		txtXml.setText("");
		long id;
		try {
			id = Long.parseLong(fldId.getText().trim());
		} catch (NumberFormatException ex) {
			txtXml.setText("Ungültige ID: " + fldId.getText());
			return;
		}
		TreeMap<Date, String> history = storage.getElementHistory(id);
		if (history.isEmpty()) {
			txtXml.setText("Keine Versionen für ID " + id + " gespeichert.");
			return;
		}
		SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		for (Map.Entry<Date, String> e : history.descendingMap().entrySet()) {
			dates.addElement(fmt.format(e.getKey()));
			versions.add(e.getValue() == null ? "" : e.getValue());
		}
		lstDates.setSelectedIndex(0);
	}
}
