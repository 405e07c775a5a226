/*
 * Three-state filter value (not set, no, yes) with a lowercase string form and an index form.
 * Setting a value with a source notifies the owning filter. fromString and setValue(int) change
 * the value without notifying it.
 */
package at.grid.themis.ontology.filter;

import at.grid.themis.ontology.ThemisApplication;

public class ThemisFilterBoolean {

	public enum ThemisFilterBooleanValue {NOTSET, NO, YES};
	
	private ThemisFilter filter;
	private ThemisApplication app;
	protected ThemisFilterBooleanValue value = ThemisFilterBooleanValue.NOTSET;
	
	public ThemisFilterBoolean(ThemisFilter filter, ThemisApplication app) {
		this.filter = filter;
		this.app = app;
	}
	
	public String toString() {
		switch (value) {
		case NO: return "no";
		case NOTSET: return "notset";
		case YES: return "yes";
		default: return "notset";
		}
	}
	public void fromString(String s) {
		// Matching ignores case. Any other text, including an empty string, gives NOTSET, and a
		// null string throws a NullPointerException.
		switch (s.toLowerCase()) {
		case "yes": value = ThemisFilterBooleanValue.YES; break;
		case "no": value = ThemisFilterBooleanValue.NO; break;
		default: value = ThemisFilterBooleanValue.NOTSET;
		}
	}
	
	public void clear(Object source) {
		setValue(ThemisFilterBooleanValue.NOTSET, source);
	}
	
	public void setValue(ThemisFilterBooleanValue v, Object source) {
		value = v;
		filter.setFilterChanged(source);
	}
	
	public void setValue(int idx) {
		// Index 1 maps to NO and 2 to YES, the same as their enum positions. Index 0 and any other
		// index give NOTSET.
		switch (idx) {
		case 1: {value = ThemisFilterBooleanValue.NO; break;}
		case 2: {value = ThemisFilterBooleanValue.YES; break;}
		default: {value =ThemisFilterBooleanValue.NOTSET;break;}
		}
	}
	
	public ThemisFilterBooleanValue getValue() {
		return value;
	}
	
	public boolean isEmpty() {
		return value == ThemisFilterBooleanValue.NOTSET;
	}
}
