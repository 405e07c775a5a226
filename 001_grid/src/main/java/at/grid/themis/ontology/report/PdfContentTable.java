/*
 * Report content item that names a table layout and an optional page break setting. setLayoutName
 * keeps the display label in step with the layout, and toXml writes both values as attributes of a
 * table element.
 */
package at.grid.themis.ontology.report;

import at.grid.themis.ontology.element.CmsReport;

import org.jdom.Element;

public class PdfContentTable extends PdfContent {
	
	String layoutName;
	CmsReport.ListPagebreak pagebreak;
	
	public PdfContentTable() {
		label = "Tabelle";
	}
	
	public String getLayoutName () {
		return layoutName;
	}
	
	public void setLayoutName (final String name) {
		layoutName = name;
		// A null name gives a distinct label instead of showing an empty bracket pair.
		if (layoutName != null) {
			label = "Tabelle [" + layoutName + "]";
		}
		else {
			label = "Keine Tabelle";
		}
	}
	
	public void setPagebreak (final CmsReport.ListPagebreak p) {
		pagebreak = p;
	}
	
	public CmsReport.ListPagebreak getPagebreak() {
		return pagebreak;
	}
	
	@Override
	public PdfContent getNewInstance() {
		return new PdfContentTable();
	}
	
	@Override
	public Element toXml() {
		Element e = new Element("table")
		.setAttribute("layout", layoutName == null ? "" : layoutName);
		// The pagebreak attribute is written only when a setting was given, while layout is always
		// present and is an empty string when no layout is set.
		if (pagebreak != null) {
			e.setAttribute("pagebreak", Integer.toString(pagebreak.getCount()));
		}
		return e;
	}
	
}
