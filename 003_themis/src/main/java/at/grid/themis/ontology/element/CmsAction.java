/*
 * Describes an action element. Its title and summary come from "actiontitle" and "actiontext", its
 * "datetime" is set to now on creation, and its "elementid" attribute counts as an element
 * reference.
 */
package at.grid.themis.ontology.element;

import at.grid.cms.attribute.CmsAttribute;

import java.util.ArrayList;
import java.util.Date;

public class CmsAction extends ThemisElement {

	@Override
	public String getSummary() {
		return getAttributeValue("actiontext");
	}

	@Override
	public String getTitle() {
		return getAttributeValue("actiontitle");
	}

	@Override
	protected void postCreate() {
		getDateAttribute("datetime").setDate(new Date());
	}

	@Override
	public ArrayList<CmsAttribute> getElementReferenceAttributes() {
		ArrayList<CmsAttribute> atts = super.getElementReferenceAttributes();
		// The referenced element's ID attribute is appended to the inherited reference attributes.
		atts.add(getAttribute("elementid"));
		return atts;
	}

}
