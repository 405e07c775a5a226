/*
 * Shows event rows in a table that can be narrowed to a date range. All rows live in masterData,
 * and the table displays a FilteredList over it, so setData, addAll and add change the source
 * while the current predicate decides what appears. setDateRange, setYear and clearDateRange store
 * the bounds and install a new predicate. Long text columns use wrapping cells, so rows grow in
 * height instead of clipping.
 */
package at.grid.themis.fx.util;

import at.grid.util.Util;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.text.Text;

public class EventsTableView extends TableView<EventTableItem> {
	private final ObservableList<EventTableItem> masterData = FXCollections.observableArrayList();
	/**
	 * The first predicate accepts every row, including rows without a date, until applyFilter
	 * replaces it.
	 */
	private final FilteredList<EventTableItem> filtered = new FilteredList<>(masterData, e -> true);
	private Date fromDate = null;
	private Date toDate = null;
	/**
	 * Read by createColumns, so it must be set before that runs; changing it later does not alter
	 * the columns.
	 */
	boolean withProjectColumn = false;

	public EventsTableView(boolean withProjectColumn) {
		this.withProjectColumn  = withProjectColumn;
		this.setItems(filtered);
		createColumns();

	    setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
	    setPlaceholder(new Label("Keine Einträge im gewählten Zeitraum."));
	    setFixedCellSize(USE_COMPUTED_SIZE); // variable height
	    getStyleClass().add("events-table");
	}

	private void createColumns() {
		TableColumn<EventTableItem, String> colProject = new TableColumn<>("Projekt");
		colProject.setCellValueFactory(c -> c.getValue().projectProperty());
		colProject.setMinWidth(120);

		TableColumn<EventTableItem, String> colTitle = new TableColumn<>("Titel");
		colTitle.setCellValueFactory(c -> c.getValue().titleProperty());
		colTitle.setMinWidth(120);

		TableColumn<EventTableItem, Date> colDate = new TableColumn<>("Datum");
		colDate.setCellValueFactory(c -> c.getValue().dateProperty());
		colDate.setMinWidth(110);

		colDate.setCellFactory(col -> new TableCell<EventTableItem, Date>(){
			@Override
			protected void updateItem(Date item, boolean empty) {
				super.updateItem(item, empty);
				setText(empty || item == null ? null : Util.formatDate(item, Util.DATE_READ, TimeZone.getDefault()));
				setGraphic(null);
			}
		});

		TableColumn<EventTableItem, String> colDesc = new TableColumn<>("Beschreibung");
		colDesc.setCellValueFactory(c -> c.getValue().descriptionProperty());
		colDesc.setMinWidth(200);
		colDesc.setCellFactory(col -> wrapCell(col));

		TableColumn<EventTableItem, String> colTime = new TableColumn<>("Zeit");
		colTime.setCellValueFactory(c -> c.getValue().timeProperty());
		colTime.setMinWidth(140);
		colTime.setCellFactory(col -> wrapCell(col));

		TableColumn<EventTableItem, String> colParticipants = new TableColumn<>("Teilnehmer");
		colParticipants.setCellValueFactory(c -> c.getValue().participantsProperty());
		colParticipants.setMinWidth(140);
		colParticipants.setCellFactory(col -> wrapCell(col));

		TableColumn<EventTableItem, String> colLocation = new TableColumn<>("Ort");
		colLocation.setCellValueFactory(c -> c.getValue().locationProperty());
		colLocation.setMinWidth(120);

		if (withProjectColumn) {
			// Project comes first and time precedes description, unlike the order in which the
			// columns are built.
			getColumns().setAll(colProject, colTitle, colDate, colTime, colDesc, colParticipants, colLocation);			
		}
		else {
			getColumns().setAll(colTitle, colDate, colTime, colDesc, colParticipants, colLocation);			
		}
	}

	private TableCell<EventTableItem, String> wrapCell(TableColumn<EventTableItem, String> col) {
		return new TableCell<EventTableItem, String>() {
			private final Text text = new Text();

			{
				// The text's wrap width follows the column width less 16 pixels, so text breaks
				// within the column as it is resized.
				text.wrappingWidthProperty().bind(col.widthProperty().subtract(16));
				setPrefHeight(Control.USE_COMPUTED_SIZE);
				setPadding(new Insets(4, 6, 4, 6));
			}

			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				// Empty strings are treated like null, and the Text node is cleared too because
				// the cell is reused for other rows.
				if (empty || item == null || item.isEmpty()) {
					setText(null);
					text.setText(null);
					setGraphic(null);
				}
				else {
					text.setText(item);
					// Plain text is cleared so only the wrapping Text node is drawn.
					setText(null);
					setGraphic(text);
				}
			}
		};
	}

	public void setData(Collection<EventTableItem> items) {
		// Replacing the source is enough; the FilteredList reapplies the current predicate to the
		// new rows.
		masterData.setAll(items);
	}

	public void addAll(Collection<EventTableItem> items) {
		masterData.addAll(items);
	}

	public void add(EventTableItem item) {
		masterData.add(item);
	}

	/**
	 * The range runs in local time from January 1 00:00:00.000 to December 31 23:59:59.000. clear()
	 * zeroes the milliseconds, so an event later than 23:59:59.000 on the last day is excluded.
	 */
	public void setYear(int year) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.clear();
		cal.set(year, Calendar.JANUARY, 1);
		Date start = new Date(cal.getTimeInMillis());
		cal.set(year, Calendar.DECEMBER, 31, 23, 59, 59);
		Date end = new Date(cal.getTimeInMillis());
		setDateRange(start,end);
	}

	public void setDateRange(Date from, Date to) {
		fromDate = from;
		toDate = to;
		applyFilter();
	}

	public void clearDateRange() {
		fromDate = null;
		toDate = null;
		applyFilter();
	}

	private void applyFilter() {
		filtered.setPredicate(ev -> {
			// Once any range is set, including through clearDateRange, rows without a date stay
			// hidden.
			if (ev == null) return false;
			Date d = ev.getDate();
			if (d == null) return false;

			// Both bounds are inclusive, since before and after are strict: an event exactly at
			// fromDate or toDate is shown.
			if (fromDate != null && d.before(fromDate)) return false;
			if (toDate != null && d.after(toDate)) return false;
			return true;
		});
	}

	/**
	 * Returns the unfiltered list; rows added to it show up in the table only if they pass the
	 * filter.
	 */
	public ObservableList<EventTableItem> getMasterData() {
		return masterData;
	}
}
