package at.grid.themis.ontology.attribute;

import at.grid.themis.ontology.ThemisApplication;

/**
 * List attribute with no column of its own, sorted by a companion column whose name ends in
 * "sort".
 */
public class ThemisListAttribute extends ThemisAttribute
	{
	/** Creates an Attribute based on the given id
	 * @param app Themis application
	 * @param id The internal name inside themis 
	 * @param cmscode The code which is used for %variables% in text fields of the dialogs/lists 
	 * @param sqlSelect The sql statement to get values for this attribute 
	 * @param label The current label, for displaying it in the ui 
	 * @param editStyle Determines how this attributes is used and edited
	 * @param userdefined Flag, if this attribute is set by the admin
	 * @param width The default table width 
	 */
	public ThemisListAttribute(ThemisApplication app,ThemisAttribute.Target target, String id, String cmscode, String sqlSelect, String label, ThemisAttribute.Edit editStyle, boolean userdefined,int width)
		{
		super(app, target, id, cmscode, sqlSelect, label, editStyle, userdefined, width);
		this.type=Type.LIST;
		}	
	
	/** Returns the sql code with the "sort" suffix, used for sorting */
	@Override
	public String getSqlSort()
		{
		// For sqlCode "status" the sort column is "statussort". The plain sqlCode is never used
		// for sorting here.
		return sqlCode+"sort";
		}

	/** Creates the datastorage object (database table field) */
	@Override
	public void createDatabase()
		{
		//not needed: no datastorage
		}
	}
