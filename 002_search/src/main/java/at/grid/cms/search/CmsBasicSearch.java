/*
 * Builds an SQL search over chosen element types and turns each result record into a basic element
 * inside a container. The query runs only when the container is requested.
 */
package at.grid.cms.search;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsUser;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.cms.swing.CmsBasicElementContainer;

import java.util.Set;

public class CmsBasicSearch extends CmsSqlSearch {
	private CmsBasicElement selected;
	CmsBasicElementContainer container;

	//>>Constructors
	public CmsBasicSearch(CmsApplication app, CmsUser u, String elementtypes) {
		super(app, u);
		container = new CmsBasicElementContainer();

		this.setElementtypes(elementtypes);

		this.addSelectTitle("meta_title");
		this.addSelectTitle("meta_title");
		this.addSelectSummary("meta_summary");
		this.addSelectElementtype("meta_elementtype");
	}

	public CmsBasicSearch(CmsApplication app, CmsUser u, Set<String> elementtypes) {
		super(app, u);
		this.setElementtypes(elementtypes);
	}

	public CmsBasicSearch(CmsApplication app, CmsUser u, String... elementtypes) {
		super(app, u);
		// The names are joined into one comma-separated string, so "page","news" becomes
		// "page,news".
		this.setElementtypes(String.join(",", elementtypes));
	}
	//<<Constructors

	// Runs the search and wraps every result record in a fresh container
	public CmsBasicElementContainer getBasicElementContainer() {
		// A new container on each call keeps earlier results out; with no records the caller gets
		// an empty container.
		container = new CmsBasicElementContainer();
		for (DataRecord rec : this.runSearch().getResult()) {
			container.add(new CmsBasicElement(rec));
		}
		return container;
	}
}
