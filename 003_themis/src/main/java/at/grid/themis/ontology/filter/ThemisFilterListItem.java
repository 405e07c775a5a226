/*
 * Holds a list of long ids that serves as one criterion of a ThemisFilter, stored as a
 * space-separated string. Bulk setters and the And/Or combiners change the list silently. addItem,
 * removeItem, setItem and clear notify the filter. removeItem and clear go through the private
 * helper, which resets the filter's search result and fires FILTER_CHANGED only when the filter's
 * trigger is enabled. addItem calls the filter's own setFilterChanged directly.
 */
package at.grid.themis.ontology.filter;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.util.Util;

import java.util.ArrayList;

public class ThemisFilterListItem {
	private ThemisFilter filter = null;
	private ThemisApplication app = null;
	/**
	 * getList returns this list itself, so callers that change it bypass all notification.
	 */
	protected ArrayList<Long> list=new ArrayList<Long>();
	
	public ThemisFilterListItem(ThemisFilter filter,ThemisApplication app) {
		this.filter=filter;
		this.app=app;
	}

	@Override
	public String toString() {
		StringBuilder sb=new StringBuilder();
		for (long l : list) 
			sb.append(Long.toString(l)).append(" ");
		return sb.toString().trim();
	}

	/**
	 * Keeps ids of zero or more and the value -9, and drops every other parsed value, including
	 * the -1 default. For example, "5 x -9 -3" gives [5, -9].
	 */
	public void fromString(String s) {
		list.clear();
		if (s==null)
			return;
		String[] split=s.split(" ");
		ArrayList<Long> ids=new ArrayList<Long>();
		for (String id : split) {
			long l=Util.parseLong(id,-1L);
			if (l>=0 || l==-9)
				ids.add(l);
		}
		setList(ids);
	}

	public ArrayList<Long> getList() {
		return list;
	}
	/**
	 * Replaces the contents with a single id and fires no change event.
	 */
	public void set(long id) {
		list.clear();
		list.add(id);
	}
	
	public void setList(ArrayList<Long> lst) {
		list.clear();
		list.addAll(lst);
	}
	/**
	 * Replaces the list with those ids from lst that are also in it; an empty list takes lst. For
	 * example, list [1,2] and lst [2,3] give [2]. No change event is fired.
	 */
	public void addListAnd(ArrayList<Long> lst) {
		ArrayList<Long> newList=new ArrayList<Long>();
		for (long l : lst) {
			if ((list.isEmpty() || list.contains(l)) && !newList.contains(l))
				newList.add(l);
		}
		setList(newList);
	}
	public void addListAnd(long...ids) {
		ArrayList<Long> newList=new ArrayList<Long>();
		for (long l : ids) {
			if ((list.isEmpty() || list.contains(l)) && !newList.contains(l))
				newList.add(l);
		}
		setList(newList);
	}
	/**
	 * Appends only ids not yet present, keeping the existing order. For example, [1,2] with [2,3]
	 * gives [1,2,3]. No event is fired.
	 */
	public void addListOr(ArrayList<Long> lst) {
		for (long l : lst) {
			if (!list.contains(l))
				list.add(l);
		}
	}
	public void addListOr(long...lst) {
		for (long l : lst) {
			if (!list.contains(l))
				list.add(l);
		}
	}
	
	public long getFirstItem() {
		// Returns -1 for an empty list.
		return isEmpty()?-1:getList().get(0);
	}
	public void setItem(long locList1, Object source) {
		list.clear();
		addItem(locList1, source);		
	}
	public void addItem(long locList1, Object source) {
		// A -1 id and duplicates are ignored, and the filter is told of a change only when an id
		// was actually added.
		if (!list.contains(locList1) && locList1!=-1) {
			list.add(locList1);
			filter.setFilterChanged(source);
		}
	}
	public void removeItem(long locList1, Object source) {
		// The cast to Long selects remove(Object) rather than removal by index. The event fires
		// even if the id was absent.
		list.remove((Long)locList1);
		setFilterChanged(source);
	}
	public void clear(Object source) {
		list.clear();
		setFilterChanged(source);
	}
	private void setFilterChanged(Object source) {
		filter.resetSearchResult();
		if (filter.isTriggerEnabled()) {
			app.getActionProvider().invokeAction(ThemisAction.FILTER_CHANGED.from(source,"ThemisFilterListItem call"));
		}		
	}
	public boolean isEmpty() {
		return list.isEmpty();
	}
	public boolean isSizeOne() {
		return (list.size()==1);
	}
	
}
