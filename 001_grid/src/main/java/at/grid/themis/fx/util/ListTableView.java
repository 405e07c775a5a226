/*
 * Shows term and count rows in a two-column table and keeps a map from item id to item, so counts
 * can be updated by id. setData, addAll and add keep the list and the map in step; addCount looks
 * up the item and raises its count.
 */
package at.grid.themis.fx.util;

import java.util.Collection;
import java.util.HashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class ListTableView extends TableView<ListTableItem> {
	private final ObservableList<ListTableItem> masterData = FXCollections.observableArrayList();
	/**
	 * With a repeated id the list holds both items, but the map keeps only the last one added, so
	 * addCount changes just that one.
	 */
	private final HashMap<Long,ListTableItem> masterMap = new HashMap<>();
	String tableTitle = "Tabelle";

	public ListTableView(String title) {
		super();
		tableTitle = title;
		this.setItems(masterData);
		createColumns();

	    setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
	    setPlaceholder(new Label("Keine Einträge im gewählten Zeitraum."));
	    setFixedCellSize(USE_COMPUTED_SIZE); // variable height
	    getStyleClass().add("list-table");
	}
	
    public String getTitle() {
    	return tableTitle;
    }

	private void createColumns() {
		TableColumn<ListTableItem, String> colTerm = new TableColumn<>("Term");
		colTerm.setCellValueFactory(c -> c.getValue().termProperty());
		colTerm.setMinWidth(150);

		TableColumn<ListTableItem, Number> colCount = new TableColumn<>("Anzahl");
		colCount.setCellValueFactory(c -> c.getValue().countProperty());
		colCount.setMinWidth(50);

		getColumns().setAll(colTerm, colCount);			
	}

	public void setData(Collection<ListTableItem> items) {
		masterData.setAll(items);
		// The map is cleared together with the list, so ids of replaced items no longer match.
		masterMap.clear();
		for (ListTableItem item : items) {
			masterMap.put(item.getId(), item);
		}
	}

	public void addAll(Collection<ListTableItem> items) {
		masterData.addAll(items);
		for (ListTableItem item : items) {
			masterMap.put(item.getId(), item);
		}
	}

	public void add(ListTableItem item) {
		masterData.add(item);
		masterMap.put(item.getId(), item);
	}
	
	public boolean hasListItem(long id) {
		return masterMap.containsKey(id);
	}
	
	public void addCount(long id, int count) {
		ListTableItem item = masterMap.get(id);
		// An unknown id is ignored, and a negative count lowers the total.
		if (item!=null) {
			item.setCount(item.getCount()+count);
		}
	}

	public ObservableList<ListTableItem> getMasterData() {
		return masterData;
	}
}
