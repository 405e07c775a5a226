/*
 * Describes a filter element whose title and name both read the "name" attribute, which setName
 * writes.
 */
package at.grid.themis.ontology.element;

public class CmsFilter extends ThemisElement {

	@Override
	public String getTitle() {
		return getAttributeValue("name");
	}
	
	@Override
	public String getName() {
		return getAttributeValue("name");
	}
	
	public void setName(String fn) {
		setAttributeValue("name", fn);
	}

}
