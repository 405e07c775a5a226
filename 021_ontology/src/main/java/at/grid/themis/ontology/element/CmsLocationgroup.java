/*
 * Builds a tree of location groups through the long attribute parentgroup, and stores each group's
 * path as groupfullid (such as "3.7.12.") and groupfullname (such as "Site / Hall / Room").
 * postLoad records the loaded parent. preSave compares against it and rebuilds the path of the
 * group and of its whole subtree when the parent changed or the group is new. Trash and remove
 * cascade to related location and observation templates and to child groups.
 */
package at.grid.themis.ontology.element;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.element.CmsElement;

import java.util.ArrayList;
import java.util.List;

public class CmsLocationgroup extends ThemisElement {
	ArrayList<CmsLocationTemplate> locationtemplates = new ArrayList<>();
	ArrayList<CmsObservationTemplate> observationtemplates = new ArrayList<>();
	/**
	 * Parent id as loaded. hasParentGroupChanged compares against it, and -2 forces a path
	 * rebuild.
	 */
	long origParent;

	public String getSummary() {
		return "";
	}

	@Override
	public String getTitle() {
		return getAttributeValue("title");
	}

	@Override
	public String toString() {
		return getTitle();
	}
	
	public boolean hasParentGroupChanged() {
		return origParent!=getLongAttribute("parentgroup").getLong();
	}
	
	public long getParentGroupId() {
		return getLongAttribute("parentgroup").getLong();
	}
	
	public void addLocationTemplate(CmsLocationTemplate t) {
		this.locationtemplates.add(t);
	}
	
	public void addObservationTemplate(CmsObservationTemplate t) {
		this.observationtemplates.add(t);
	}

	/**
	 * When the parent id is remapped from oldId to newId, origParent is invalidated so that the
	 * next preSave rewrites the paths.
	 */
	public void applyIdMappingForElementtype(long oldId, long newId) {
		if (getLongAttribute("parentgroup").getLong()==oldId) {
			getLongAttribute("parentgroup").setValue(newId);
			origParent = -2; // set to a non-existent group, so that the parent group counts as changed
		}
	}

	// overriding base method
	@Override
	public ArrayList<CmsAttribute> getElementReferenceAttributes() {
		ArrayList<CmsAttribute> atts = super.getElementReferenceAttributes();
		atts.add(getAttribute("parentgroup"));
		return atts;
	}

	@Override
	public void postLoad() {
		origParent = getLongAttribute("parentgroup").getLong();
	}

	@Override
	public void preSave() {
		// When this flag is set, all path maintenance is skipped.
		if (ignoreRelationsDuringSave) {
			return;
		}

		if (hasParentGroupChanged() || this.isNew()) {
			// The old paths are read before they are overwritten because they are the prefixes
			// that the subtree update replaces.
			String full = getAttributeValue("groupfullid");
			String fullName = getAttributeValue("groupfullname");
			int parentSort = -1;
			// With a loadable parent the path extends the parent's: parent "3.7." and id 12 give
			// "3.7.12.". If the parent cannot be loaded, both paths stay unchanged. A group
			// without a parent id above 0 becomes a root such as "12.".
			if (getLongAttribute("parentgroup").getLong()>0) {
				CmsElement g = app.loadElement(getLongAttribute("parentgroup").getLong(), this.getCurrentUser());
				if (g!=null) {
					parentSort = g.getIntegerAttribute("itemsort").getIntValue();
					setAttributeValue("groupfullid", g.getAttributeValue("groupfullid")+getId()+".");
					setAttributeValue("groupfullname", g.getAttributeValue("groupfullname")+" / "+getTitle());
				}
			} else {
				setAttributeValue("groupfullid", getId()+".");
				setAttributeValue("groupfullname", getTitle());
			}
			// Replacing the old path prefix in every row of the subtree moves the whole subtree. When group 12 moves
			// from "3.7.12." under 5, its child "3.7.12.15." becomes "5.12.15.".
			if (full!=null && !full.isEmpty()) {
				// SUBSTRING is 1-based, so length+1 starts just after the old prefix. The LIKE
				// pattern also matches this group's own row. A group with no stored path yet has
				// no subtree rows to move.
				app.getDatastorage().update("UPDATE tdtaEleLocationgroup SET groupfullid = CONCAT(?, SUBSTRING(groupfullid, ?)), groupfullname = CONCAT(?, SUBSTRING(groupfullname, ?)) WHERE groupfullid LIKE ?",
						getAttributeValue("groupfullid"), full.length()+1, getAttributeValue("groupfullname"), (fullName==null ? 0 : fullName.length())+1, full+"%");
			}
		}
	}

	/**
	 * Template ids come from the two relations (getElementIds(true)) and child groups from
	 * parentgroup = this id; each collected id is then trashed. postRemove repeats this with
	 * permanent removal.
	 */
	@Override
	protected void postTrash() {
		super.postTrash();
		List<Long> ids = getRelationAttribute("locationtemplate").getElementIds(true);
		ids.addAll(getRelationAttribute("observationtemplate").getElementIds(true));
		ids.addAll(app.getDatastorage().executeQuery("select idelement as meta_id from tdtaelelocationgroup where parentgroup="+getId(), true).getResultIds());
		for (long id : ids) {
			CmsElement.moveToTrash(app, id, getCurrentUser());
		}
	}

	@Override
	protected void postRemove() {
		super.postRemove();
		List<Long> ids = getRelationAttribute("locationtemplate").getElementIds(true);
		ids.addAll(getRelationAttribute("observationtemplate").getElementIds(true));
		ids.addAll(app.getDatastorage().executeQuery("select idelement as meta_id from tdtaelelocationgroup where parentgroup="+getId(), true).getResultIds());
		for (long id : ids) {
			CmsElement.remove(app, id, getCurrentUser());
		}
	}

	/**
	 * The level is the number of dots in the path: "3.7.12." gives 3 and a root "12." gives 1.
	 */
	public int getGroupLevel() {
		String fullid = getAttributeValue("groupfullid");
		long level = fullid.codePoints().filter(ch -> ch == '.').count();
		return (int)level;
	}
}
