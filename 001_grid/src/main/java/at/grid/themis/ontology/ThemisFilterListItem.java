package at.grid.themis.ontology;

import at.grid.themis.ontology.action.ThemisAction;
import at.grid.util.Util;

import java.util.ArrayList;

/**
 * This is used for the ontology filters, handling all aspects of a set of List Item IDs.
 */
public class ThemisFilterListItem {
	
	private ThemisFilter filter;
    private ThemisApplication app;
    /** The internal list of elements */
    protected java.util.ArrayList<Long> list = new java.util.ArrayList<>();

	public ThemisFilterListItem(ThemisFilter filter, ThemisApplication app) {
		this.filter = filter;
		this.app = app;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (long id : list) {
			sb.append(Long.toString(id)).append(" ");
		}
		// IDs are space-separated, and trim removes the last separator.
		return sb.toString().trim();
	}

	public void fromString(String s) {
		list.clear();
		if (s == null) return;
		String[] split = s.split(" ");
		ArrayList<Long> ids = new ArrayList<>();
		for (String id : split) {
			// Unparsable tokens become -1 and are dropped. Negative IDs are kept only if they
			// equal -9. For example, "12 x -9 -3" gives [12, -9].
			long l = Util.parseLong(id, -1L);
			if (l >= 0 || l == -9) {
				ids.add(l);
			}
		}
		// Does not notify the filter.
		setList(ids);
	}

	/**
	 * @return the list
	 */
	public java.util.ArrayList<Long> getList() {
		// Returns the live internal list, not a copy.
		return list;
	}
	
	/**
	 * Set the list
     * @param lst the new list that the internal list should contain
	 */
	public void setList(java.util.ArrayList<Long> lst) {
		// The existing list object is refilled, so references obtained from getList stay valid.
		list.clear();
		list.addAll(lst);
	}

	/**
	 * Replace the internal list with those items of the given list that are also contained in it;
	 * an empty internal list takes the given list.
	 * @param lst the list to be combined with the internal list
	 */
	public void addListAnd(java.util.ArrayList<Long> lst) {
		// Keeps only items of lst that are in the current list. For example, a list [1, 2] with
		// lst [2, 3] becomes [2]. No notification is sent.
		ArrayList<Long> newList = new ArrayList<>();
		for (long l : lst) {
			if ((list.isEmpty() || list.contains(l)) && !newList.contains(l)) {
				newList.add(l);
			}
		}
		setList(newList);
	}

	/**
	 * Add all items of the given list that are not yet contained in the internal list.
	 * @param lst the list to be added to the internal list
	 */
	public void addListOr(java.util.ArrayList<Long> lst) {
		// Duplicates inside lst are also skipped, because the list grows as items are added. No
		// notification is sent.
		for (long l : lst) {
			if (!list.contains(l)) {
				list.add(l);
			}
		}
	}

	/**
	 * Get the first list item ID in the internal list
	 * @return the ID or -1 if the internal list is empty
	 */
	public long getFirstItem() {
		// addItem refuses -1, so this sentinel cannot be confused with an item added there.
		return isEmpty() ? -1 : getList().get(0);
	}

	/**
	 * Set the given list iytem ID as the only member
	 * @param locList1 the locaion list item ID to be added
     * @param source the source from which this method was invoked
	 */
	public void setItem(long locList1, Object source) {
		list.clear();
		// The clear itself is silent. setItem(-1, ...) therefore empties the list without
		// notifying anyone.
		addItem(locList1, source);
	}

	/**
	 * Add the given list item ID to the internal list
	 * @param locList1 the location list item ID to be added
     * @param source the source from which this method was invoked
	 */
	public void addItem(long locList1, Object source) {
		if (!list.contains(locList1) && locList1 != -1) {
			list.add(locList1);
			// Goes through filter.setFilterChanged, whereas removeItem and clear use the private
			// method below.
			filter.setFilterChanged(source);
		}
	}

	/**
	 * Remove the given list item ID from the internal list
	 * @param locList1 the location list item ID to be removed
     * @param source the source from which this method was invoked
	 */
	public void removeItem(long locList1, Object source) {
		// The cast selects remove(Object) rather than remove(int index). Notification happens even
		// if the ID was absent.
		list.remove((Long)locList1);
		setFilterChanged(source);
	}

	/**
	 * Clears the list
	 * @param source the source from which this method was invoked
	 */
	public void clear(Object source) {
		list.clear();
		setFilterChanged(source);
	}

	/**
	 * Resets the search result and invokes the filter changed action if triggers are enabled.
     * @param source the source from which this method was invoked
	 */
	private void setFilterChanged(Object source) {
		// The search result is always reset. FILTER_CHANGED fires only when triggers are enabled.
		filter.resetSearchResult();
		if (filter.isTriggerEnabled()) {
			app.getActionProvider().invokeAction(ThemisAction.FILTER_CHANGED.from(source, "ThemisFilterListItem call"));
		}
	}

	/**
	 * Returns true if the internal list is empty
	 * @return true if the list is empty
	 */
	public boolean isEmpty() {
		return list.isEmpty();
	}

	/**
	 * Returns true if the internal list has only one item
	 * @return true if the list has exactly one item
	 */
	public boolean isSizeOne() {
		return list.size() == 1;
	}



}
