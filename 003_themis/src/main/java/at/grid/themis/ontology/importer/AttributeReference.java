/*
 * Names one attribute of one element type for column mapping in the importers, identified by the
 * code elementtype.attributecode.
 */
package at.grid.themis.ontology.importer;

import at.grid.themis.ontology.attribute.ThemisAttribute;

public class AttributeReference {

	public ThemisAttribute ta=null;
	public String elementtype;
	public String attributecode;
	public String attributelabel;
	
	public AttributeReference(ThemisAttribute attribute) {
		this.attributecode=attribute.getId();
		this.attributelabel=attribute.getLabel();
		this.ta=attribute;
		// Turns the attribute's target into the element type name used by getCode and by the
		// importers' string comparisons.
		switch (attribute.getTarget()) {
		case OBSERVATION:
			this.elementtype="observation";
			break;
		case LOCATION:
			this.elementtype="location";
			break;
		case EVENT:
			this.elementtype="event";
			break;
		case PROJECT:
			this.elementtype="project";
		default:
			break;
		
		}

	}

	public AttributeReference(String elementtype, String attributecode, String attributelabel) {
		this.elementtype = elementtype;
		this.attributecode = attributecode;
		this.attributelabel = attributelabel;
	}
	
	public String toString() {
		// A location attribute labelled Room shows as "G - Room"; attributes of every other type
		// get "B - ".
		return ("location".equals(elementtype) ? "G - " : "B - ")+attributelabel;
	}
	
	public String getCode() {
		return this.elementtype+"."+attributecode;
	}
	
	/**
	 * Equality goes by getCode alone, so references to the same type and attribute code match even
	 * with different labels.
	 */
	public boolean equals(Object ar) {
		if (ar instanceof AttributeReference)
			return this.getCode().equals(((AttributeReference)ar).getCode());
		else return false;
	}
	
}
