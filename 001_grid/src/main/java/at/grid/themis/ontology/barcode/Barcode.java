/*
 * Looks up the location records in the currently open project whose barcode attribute equals the
 * given value. Each returned row carries the element metadata, the barcode and the id of the
 * related plan. When no project exists or it is not open, the result is an empty list.
 */
package at.grid.themis.ontology.barcode;

import at.grid.cms.element.CmsElement;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.util.Util;

import java.util.Collections;
import java.util.List;

public class Barcode {
	public static List<DataRecord> findLocationsForBarcode(String barcode) {
		ThemisProject project = ThemisApplication.getInstance().getProject();
		if (project == null || !project.isOpen()) {
			return Collections.EMPTY_LIST;
		}

		CmsElement loc = project.getDefaultElement("location");
		CmsSqlSearch search = new CmsSqlSearch(project, project.getUser(), false);
		search.setElementtypes("location");
		search.addSelectMeta();
		search.addSelectAttribute(loc.getAttribute("barcode"));
		search.addSelectRelationId(loc.getAttribute("plan"));
		// Util.toSqlString turns the barcode into an SQL literal before it is appended to the
		// where clause.
		search.addWhere("ele.barcode="+Util.toSqlString(barcode));		
		return search.search().getResult();
	}
}
