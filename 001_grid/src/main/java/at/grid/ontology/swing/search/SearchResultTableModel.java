/*
 * Adapts a search result to a read-only Swing table: the row count comes from the result's record
 * list, the column count and headers come from the result's columns, and each cell is looked up in
 * its record by the column name at that index.
 */
package at.grid.ontology.swing.search;

import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Read-only table model showing the rows and columns of a search result.
 */
public class SearchResultTableModel extends AbstractTableModel {

	private final SearchResult result;
	private final List<DataRecord> rows;

	public SearchResultTableModel(SearchResult result) {
		this.result = result;
		this.rows = result.getResult();
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return result.getColumnCount();
	}

	@Override
	public String getColumnName(int column) {
		return result.getColumn(column);
	}

	@Override
	public Object getValueAt(int row, int column) {
		// Cells are found by column name, not by position, so each record must hold its values
		// under the names the result reports.
		return rows.get(row).get(result.getColumn(column));
	}
}
