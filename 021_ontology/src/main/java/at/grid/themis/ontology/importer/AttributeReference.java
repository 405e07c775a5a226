/*
 * Describes one attribute of one element type (observation, location, event or project) by a type
 * name, a code and a label, built either from a ThemisAttribute or from the three strings. getCode
 * joins type and code into a key that equals compares; toString shows the label with a short
 * prefix for the type.
 */
package at.grid.themis.ontology.importer;

import at.grid.themis.ontology.attribute.ThemisAttribute;

/** A reference to an attribute of a specific element type */
public class AttributeReference
{
	public ThemisAttribute ta = null;
	public String elementtype;
	public String attributecode;
	public String attributelabel;
	
	/** contruct a AttributeReference using a ThemisAttribute */
	public AttributeReference(ThemisAttribute ta){
		this.attributecode = ta.getCode();
		this.attributelabel = ta.getLabel();
		this.ta = ta;
		
		// The element type string comes from the attribute's target; a target not listed here
		// leaves elementtype null.
		switch(ta.getTarget()){
			case OBSERVATION:
				this.elementtype = "observation";
				break;
			case LOCATION:
				this.elementtype = "location";
				break;
			case EVENT:
				this.elementtype = "event";
				break;
			case PROJECT:
				this.elementtype = "project";
				break;
		}
	}

	public AttributeReference(String elementtype, String attributecode, String attributelabel){
		this.elementtype = elementtype;
		this.attributecode = attributecode;
		this.attributelabel = attributelabel;
	}

	@Override
	public String toString(){
		// Only location, observation and project get a prefix, so an event attribute shows just
		// its label.
		switch (elementtype){
			case "location": return "G - " + attributelabel;
			case "observation": return "B - " + attributelabel;
			case "project": return "PRJ - " + attributelabel;
			default: return attributelabel;
		}
	}

	/** Get a unique identifier for the attribute in the project (e.g. location.symbol) */
	public String getCode(){
		// For example, type "event" and code "depth" give "event.depth".
		return elementtype + "." + attributecode;
	}
	
	@Override
	public boolean equals(Object ar)
	{
		// Two references are equal when their type.code keys match; labels and the wrapped
		// attribute are ignored.
		if (ar instanceof AttributeReference)
		{
			return getCode().equals(((AttributeReference) ar).getCode());
		}
		return false;
	}
}
