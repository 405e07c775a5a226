package at.grid.themis.ontology;

/**
 * This is used for the ontology filters, handling true/false/notset Boolean Filter values.
 */
public class ThemisFilterBoolean {
	
	/**
	 * setValue(int) maps combobox indices 0, 1 and 2 to these constants in declaration order.
	 */
	public static enum ThemisFilterBooleanValue {NOTSET, NO, YES};
	
	private ThemisFilter filter;
    private ThemisApplication app;
    /** The current filter value */
    protected ThemisFilterBooleanValue value = ThemisFilterBooleanValue.NOTSET;

	public ThemisFilterBoolean(ThemisFilter filter, ThemisApplication app) {
		this.filter = filter;
		this.app = app;
	}

	@Override
	public String toString() {
		// The field starts as NOTSET and the constructor does not change it, so this switch
		// has a value even before one is assigned.
		return switch (value) {
		case NO -> "no";
		case NOTSET -> "notset";
		case YES -> "yes";
		default -> "notset";
		};
	}

	public void fromString(String s) {
		// Matching ignores case, and any unknown text becomes NOTSET. Unlike setValue(v, source),
		// the filter is not notified.
		switch (s.toLowerCase()) {
		case "notset":
		default:
			value = ThemisFilterBooleanValue.NOTSET;
			break;
		case "yes":
			value = ThemisFilterBooleanValue.YES;
			break;
		case "no":
			value = ThemisFilterBooleanValue.NO;
			break;
		}
	}

	/**
	 * Empty the boolean value
     * @param source the source from which this method was invoked
	 */
	public void clear(Object source) {
		setValue(ThemisFilterBooleanValue.NOTSET, source);
	}	


	/**
	 * Set the selected value
     * @param v the value to be set
    * @param source the source from which this method was invoked
	 */
	public void setValue(ThemisFilterBooleanValue v, Object source) {
		this.value = v;
		filter.setFilterChanged(source);
	}	


	/**
	 * Set the selected value
     * @param idx the index of the combobox selection
	 */
	public void setValue(int idx) {
		// An index outside 0 to 2 becomes NOTSET. Unlike the two-argument overload, the filter is
		// not notified.
		switch (idx) {
		case 0:
		default:
			value = ThemisFilterBooleanValue.NOTSET;
			break;
		case 1:
			value = ThemisFilterBooleanValue.NO;
			break;
		case 2:
			value = ThemisFilterBooleanValue.YES;
			break;
		}
	}	

	/**
	 * @return the value
	 */
	public ThemisFilterBooleanValue getValue() {
		return value;
	}

	/**
	 * Indicates if no value is set
	 * @return true if the value is NOTSET
	 */
	public boolean isEmpty() {
		// A value that was never assigned starts as NOTSET, so this returns true for it.
		return value == ThemisFilterBooleanValue.NOTSET;
	}



}
