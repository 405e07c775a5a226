/*
 * Holds one table row as JavaFX properties so that table columns can observe them. The id is a
 * plain field and the term has no setter, so after construction only the count changes, through
 * setCount or countProperty.
 */
package at.grid.themis.fx.util;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * This class represents a row of the list statistics table: one list entry (id, term) and how
 * often it was used.
 */
public class ListTableItem {

	private final long id;
	private final StringProperty term = new SimpleStringProperty(this, "term", "");
	private final IntegerProperty count = new SimpleIntegerProperty(this, "count", 0);

	public ListTableItem(long id, String term, int count) {
		this.id = id;
		this.term.set(term);
		this.count.set(count);
	}

	public long getId() { return id; }

	public String getTerm() { return term.get(); }

	public StringProperty termProperty() { return term; }

	public int getCount() { return count.get(); }

	public void setCount(int v) { count.set(v); }

	/**
	 * ListTableView's count column binds to this property, so a changed count shows at once.
	 */
	public IntegerProperty countProperty() { return count; }
}
