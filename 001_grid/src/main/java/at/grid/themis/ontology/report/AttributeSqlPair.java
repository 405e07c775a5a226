/*
 * Pairs a display label with an SQL or code string and an optional Reference that marks it as
 * location ("G") or observation ("B") data. getPairs builds such pairs from the application's used
 * location attributes, then its used observation attributes, taking each attribute's code, sort
 * SQL or select SQL through getCode. toXmlElement stores a pair as a "sort" element and
 * fromXmlElement reads it back. A pair whose reference was null comes back as OBSERVATION, because
 * the absent attribute falls through getReference.
 */
package at.grid.themis.ontology.report;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.attribute.ThemisAttribute;

import java.util.ArrayList;

import org.jdom.Element;

public class AttributeSqlPair {
	String label;
	String sql;
	Reference ref;

	public enum Reference {
		OBSERVATION("B"),
		LOCATION("G");

		String code;
		private Reference(String c) {
			code = c;
		}//Constructor()

		@SuppressWarnings("nls")
  @Override
		public String toString() {
			return code;
		}//toString()

		/**
		 * Only "G" maps to LOCATION; null, "B" and any other text give OBSERVATION.
		 */
		public static Reference getReference(String code) {
			if("G".equals(code)) {
				return LOCATION;
			}//if
			return OBSERVATION;
		}//getReference()
	}//Reference

	public static enum CodeSpecification {
		CODE,
		SQLSORT,
		SQLSELECT
	}//CodeSpecification

	public AttributeSqlPair(String label, String sql) {
		this.label = label;
		this.sql = sql;
	}//Constructor()

	public AttributeSqlPair(Reference ref, String label, String sql) {
		this.ref = ref;
		this.label = label;
		this.sql = sql;
	}//Constructor()

	public Element toXmlElement() {
		Element element = new Element("sort"); //$NON-NLS-1$
		element.setAttribute("sql", sql); //$NON-NLS-1$
		element.setAttribute("label", label); //$NON-NLS-1$
		if(ref != null) {
			element.setAttribute("reference", ref.toString()); //$NON-NLS-1$
		}//if
		return element;
	}//toXmlElement()

	public static AttributeSqlPair fromXmlElement(Element element) {
		String label = element.getAttributeValue("label"); //$NON-NLS-1$
		String sql = element.getAttributeValue("sql"); //$NON-NLS-1$
		String refText = element.getAttributeValue("reference");
		// label and sql stay null when their attributes are absent; getLabel turns a null label
		// into an empty string, while toString returns it unchanged.
		AttributeSqlPair pair = new AttributeSqlPair(Reference.getReference(refText), label, sql);
		return pair;
	}//fromXmlElement()

	public String getLabel() {
		return label==null?"":label; //$NON-NLS-1$
	}//getLabel()

	public void setLabel(String label) {
		this.label = label;
	}//setLabel()

	public String getSql() {
		return sql;
	}//getSql()

	public String getCode() {
		return sql;
	}//getCode()

	public Reference getReference() {
		return ref;
	}//getReference()

	public boolean isNone() {
		return sql == null;
	}//isNone()

	/**
	 * Overloads rather than overrides Object.equals, so it runs only for a String argument; it
	 * compares the SQL text alone, and two nulls count as equal.
	 */
	public boolean equals(String sql) {
		if(sql == null) {
			return this.sql == null;
		}//if
		return sql.equals(this.sql);
	}//equals()

	/**
	 * Compares reference and SQL but not label, so two pairs with different labels and the same
	 * reference and code are equal.
	 */
	public boolean equals(AttributeSqlPair p) {
		if(p == null) {
			return false;
		}//if

		// different references
		if(this.ref != p.ref) {
			return false;
		}//if

		if(p.sql==null) {
			return this.sql == null;
		}//if

		return p.sql.equals(this.sql);
	}//equals()

	@Override
  public String toString() {
		return label;
	}//toString()

	public String toStringSpecification() {
		return label;
	}//toStringSpecification()

	public static ArrayList<AttributeSqlPair> getPairsWithSqlSelect(ThemisApplication app) {
		return getPairs(app, CodeSpecification.SQLSELECT);
	}//getPairsWithSqlSelect()

	public static ArrayList<AttributeSqlPair> getPairsWithSqlSort(ThemisApplication app) {
		return getPairs(app, CodeSpecification.SQLSORT);
	}//getPairsWithSqlSort()

	public static ArrayList<AttributeSqlPair> getPairsWithCode(ThemisApplication app) {
		return getPairs(app, CodeSpecification.CODE);
	}//getPairsWithCode()

	private static ArrayList<AttributeSqlPair> getPairs(ThemisApplication app, CodeSpecification spec) {
		ArrayList<AttributeSqlPair> result = new ArrayList<AttributeSqlPair>();

		// Location pairs come first in the result, each label prefixed "G.": a used attribute
		// labelled Street with sort SQL s yields (LOCATION, "G.Street", "s").
		for(ThemisAttribute att : app.getSettings().getLocationAttributes()) {
			att.isUsed();
			String code = getCode(att, spec);
			if(att.isUsed() && code != null) {
				result.add(new AttributeSqlPair(Reference.LOCATION, "G." + att.getLabel(), code)); //$NON-NLS-1$
			}//if
		}//for

		for(ThemisAttribute att : app.getSettings().getObservationAttributes()) {
			att.isUsed();
			String code = getCode(att, spec);
			if(att.isUsed() && code != null) {
				result.add(new AttributeSqlPair(Reference.OBSERVATION, "B."+att.getLabel(), code)); //$NON-NLS-1$
			}//if
		}//for

		return result;
	}//getPairs()

	private static String getCode(ThemisAttribute att, CodeSpecification spec) {
		switch(spec) {
    case CODE:
    	return att.getCmsCode();
    case SQLSORT:
    	return att.getSqlSort();
    case SQLSELECT:
    	return att.getSqlCode();
		}//switch
		// Every enum constant already returns inside the switch; this return exists because Java
		// does not treat a switch over an enum as exhaustive.
		return null;
	}//getCode()

}//class
