package at.grid.themis.ontology.report;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.attribute.ThemisAttribute;

import java.util.ArrayList;

import org.jdom.Element;

/**
 * Paar aus Bezeichnung und SQL-Ausdruck eines Attributs, optional mit Bezug auf
 * Standort (G) oder Beobachtung (B).
 */
public class AttributeSqlPair {

	/**
	 * These codes are written to the XML "reference" attribute and match the "G." and "B." label
	 * prefixes built in getPairs.
	 */
	public enum Reference {
		OBSERVATION ("B"),
		LOCATION    ("G");

		String code = null;

		Reference (String c) {
			code = c;
		}

		public String toString() {
			return code;
		}

		/**
		 * Any value other than "G", including null, maps to OBSERVATION. A pair read from XML
		 * therefore never has a null reference.
		 */
		public static Reference getReference (String c) {
			if ("G".equals(c))
				return LOCATION;
			else
				return OBSERVATION;
		}

	}


	public enum CodeSpecification {
		CODE  ,
		SQLSORT,
		SQLSELECT
	}


	String label = null;
	String sql   = null;
	Reference  ref      = null;

	/**
	 * Erzeugt eine AttributeSqlPair.
	 *
	 * @param label
	 * @param sql
	 */
	public AttributeSqlPair (String label, String sql) {
		this.label = label;
		this.sql   = sql;
	}

	/**
	 * Erzeugt eine AttributeSqlPair.
	 *
	 * @param ref
	 * @param label
	 * @param sql
	 */
	public AttributeSqlPair (Reference ref, String label, String sql) {
		this.ref = ref;
		this.label = label;
		this.sql   = sql;
	}

	/**
	 * The reference attribute is written only when set. Such a pair reads back as OBSERVATION, and
	 * then equals(AttributeSqlPair) against the unsaved pair returns false.
	 */
	public Element toXmlElement() {
		Element e = new Element("sort");
		e.setAttribute("sql", sql);
		e.setAttribute("label", label);
		if (ref != null) e.setAttribute("reference", ref.toString());
		return e;
	}

	public static AttributeSqlPair fromXmlElement (Element e) {
		String l = e.getAttributeValue("label");
		String sql  = e.getAttributeValue("sql");
		String r = e.getAttributeValue("reference");
		return new AttributeSqlPair (
				Reference.getReference(r), l, sql);
	}

	/**
	 * Gibt die Bezeichnung zurück.
	 *
	 * @return
	 */
	public String getLabel() { return label == null ? "" : label; }

	/**
	 * Setzt die Bezeichnung.
	 */
	public void setLabel (String l) { label = l; }

	/**
	 * Setzt den SQL-String.
	 */
	public void setSql (String s) { sql = s; }

	/**
	 * Gibt den SQL-String zurück, wenn vorhanden.
	 *
	 * @return
	 */
	public String getSql() { return sql; }

	/**
	 * Gibt den SQL-String zurück, wenn vorhanden.
	 *
	 * @return
	 */
	public String getCode() { return sql; }

	/**
	 * Gibt die Referenz (Standort oder Beobachtung) zurück.
	 *
	 * @return
	 */
	public Reference getReference() { return ref; }

	/**
	 * Gibt an, ob kein SQL-String gesetzt ist.
	 *
	 * @return
	 */
	public boolean isNone() {
		return sql == null;
	}

	/**
	 * Gibt an, ob dieses Element als SQL-Ausdruck gleich `sql` ist.
	 *
	 * @return
	 */
	public boolean equals (String sql) {
		// A null argument matches only a pair without SQL.
		if (sql == null) return this.sql == null;
		return sql.equals(this.sql);
	}

	/**
	 * Gibt an, ob dieses Element gleich `p` ist.
	 *
	 * @return
	 */
	public boolean equals (AttributeSqlPair p) {
		// The label is ignored, so pairs with the same reference and SQL are equal. These are
		// overloads, so collections relying on equals(Object) do not use them.
		if (p == null) return false;

		if (ref != p.ref) return false;

		if (p.sql == null) return sql == null;
		return p.sql.equals(sql);
	}

	/**
	 * Gibt die Bezeichnung für die Anzeige zurück.
	 */
	public String toString() {
		// Returns null when no label is set, unlike getLabel, which returns "".
		return label;
	}

	public String toStringSpecification() {
		return label;
	}


	public static ArrayList <AttributeSqlPair> getPairsWithSqlSelect (ThemisApplication app) {
		return getPairs(app, CodeSpecification.SQLSELECT);
	}

	public static ArrayList <AttributeSqlPair> getPairsWithSqlSort (ThemisApplication app) {
		return getPairs(app, CodeSpecification.SQLSORT);
	}

	public static ArrayList <AttributeSqlPair> getPairsWithCode (ThemisApplication app) {
		return getPairs(app, CodeSpecification.CODE);
	}

	/**
	 * Location attributes come first, then observation attributes, each in settings order. Only
	 * used attributes with a non-null code for the requested kind are included. For example, a
	 * location attribute labelled "Raum" becomes "G.Raum".
	 */
	private static ArrayList <AttributeSqlPair> getPairs (ThemisApplication app, CodeSpecification spec) {
		ArrayList <AttributeSqlPair> result = new ArrayList <> ();

		ArrayList <ThemisAttribute> locAtts = app.getSettings().getLocationAttributes();
		ArrayList <ThemisAttribute> obsAtts = app.getSettings().getObservationAttributes();

		for (ThemisAttribute att : locAtts) {
			att.isUsed();
			String c = getCode (att, spec);
			if (att.isUsed() && c != null)
				result.add(new AttributeSqlPair (
						Reference.LOCATION,
						"G." + att.getLabel(),
						c
				));
		}

		for (ThemisAttribute att : obsAtts) {
			att.isUsed();
			String c = getCode (att, spec);
			if (att.isUsed() && c != null)
				result.add(new AttributeSqlPair (
						Reference.OBSERVATION,
						"B." + att.getLabel(),
						c
				));
		}

		return result;
	}

	/**
	 * Selects which attribute value fills the pair's SQL field: CMS code, sort expression or
	 * select expression.
	 */
	private static String getCode (ThemisAttribute att, CodeSpecification spec) {
		switch (spec) {
			case CODE: return att.getCmsCode();
			case SQLSORT: return att.getSqlSort();
			case SQLSELECT: return att.getSqlCode();
		}
		return null;
	}
}
