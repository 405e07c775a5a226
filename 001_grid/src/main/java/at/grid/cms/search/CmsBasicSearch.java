/*
 * Runs the inherited SQL search over the given element types and wraps each returned record as a
 * basic element in a container.
 */
package at.grid.cms.search;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsUser;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.cms.swing.CmsBasicElementContainer;

import java.util.Set;

public class CmsBasicSearch extends CmsSqlSearch {
    
    private CmsBasicElement selected;
    
    CmsBasicElementContainer container;
    
    /**
     * Only this constructor creates the container up front and selects the title, summary and
     * element-type columns.
     */
    public CmsBasicSearch(CmsApplication app, CmsUser u, String elementtypes) {
        super(app,u);
        container=new CmsBasicElementContainer();
        setElementtypes(elementtypes);
        addSelectTitle("meta_title");
        addSelectSummary("meta_summary");
        addSelectElementtype("meta_elementtype");
        
    }
    
    
    
    
    public CmsBasicSearch(CmsApplication app, CmsUser u, Set<String> elementtypes) {
        super(app,u);
        setElementtypes(elementtypes);
        
    }

    public CmsBasicSearch(CmsApplication app, CmsUser u,String ... elementtypes) {
        super(app,u);
        // Joins the types with commas, so "a", "b" becomes "a,b".
        setElementtypes(String.join(",", elementtypes));
        
    }
   
    
    public CmsBasicElementContainer getBasicElementContainer() {
        
        // Each call starts a fresh container and reruns the search, so records from earlier calls
        // are dropped.
        container = new CmsBasicElementContainer();
        SearchResult res = runSearch();
        for (DataRecord r : res.getResult()) {
            container.add(new CmsBasicElement(r));
        }
        return container;
    }
    
  
}
