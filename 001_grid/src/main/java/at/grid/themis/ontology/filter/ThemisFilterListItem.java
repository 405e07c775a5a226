/*
 * Ordered list of ids used as a filter criterion, with a space-separated string form. addItem
 * reports a change through the filter's own setFilterChanged. removeItem and clear reset the
 * search result and fire a FILTER_CHANGED action when the filter's trigger is enabled. setList,
 * fromString and the and/or merges change the list without any notice.
 */
package at.grid.themis.ontology.filter;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.util.Util;

import java.util.ArrayList;

public class ThemisFilterListItem {

	private ThemisFilter filter;
	private ThemisApplication app;
	protected ArrayList<Long> list = new ArrayList<Long>();
	
	public ThemisFilterListItem(ThemisFilter filter, ThemisApplication app) {
		this.filter = filter;
		this.app = app;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (long id : list) sb.append(Long.toString(id)).append(" ");
		return sb.toString().trim();
	}
	
	public void fromString(String s) {
		list.clear();
		if (s == null) return;
		String[] split = s.split(" ");
		ArrayList<Long> ids = new ArrayList<Long>();
		for (String token : split){
			long id = Util.parseLong(token, -1);
			// Tokens that do not parse become -1 and are dropped. Ids of zero and above are kept,
			// as is -9, and duplicates are not removed.
			if (id >= 0 || id == -9) ids.add(id);
		}
		setList(ids);
	}
	
	public ArrayList<Long> getList() {
		return list;
	}
	
	public void setList(ArrayList<Long> lst) {
		list.clear();
		list.addAll(lst);
	}
	
	/**
	 * Intersection that keeps the ids of lst already in the list, in lst's order and without
	 * duplicates. Example: the list [1,2,3] with lst [3,3,5] gives [3].
	 */
	public void addListAnd(ArrayList<Long> lst) {
		ArrayList<Long> newList = new ArrayList<Long>();
		for (long id : lst) {
			// An empty list sets no condition, so it takes lst as it is.
			if ((list.isEmpty() || list.contains(id)) && !newList.contains(id)) newList.add(id);
		}
		setList(newList);
	}

	public void addListOr(ArrayList<Long> lst) {
		for (long id : lst) {
			if (!list.contains(id)) list.add(id);
		}
	}
	
	public long getFirstItem() {
		// -1 stands for no item, which fits addItem never storing -1.
		return isEmpty() ? -1 : getList().get(0);
	}
	
	public void setItem(long itemId, Object source) {
		list.clear();
		addItem(itemId, source);
	}
	public void addItem(long itemId, Object source) {
		// -1 and an id already present add nothing, and in that case the filter is not notified.
		if (!list.contains((Long)itemId) && itemId != -1) {
			list.add(itemId);
			filter.setFilterChanged(source);
		}
	}
	public void removeItem(long itemId, Object source) {
		list.remove((Long)itemId);
		setFilterChanged(source);
	}	
	public void clear(Object source) {
		list.clear();
		setFilterChanged(source);
	}
	private void setFilterChanged(Object source) {
		filter.resetSearchResult();
		if (filter.isTriggerEnabled()) app.getActionProvider().invokeAction(ThemisAction.FILTER_CHANGED.from(source, "ThemisFilterListItem call"));
	}
	
	public boolean isEmpty() {
		return list.isEmpty();
	}
	public boolean isSizeOne() {
		return list.size() == 1;
	}
}
