package at.grid.themis.ontology.attribute;

import at.grid.themis.ontology.ThemisApplication;

/**
 * Boolean attribute, stored as a BOOLEAN column in the table of the default element for its
 * target.
 */
public class ThemisBooleanAttribute extends ThemisAttribute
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
	public ThemisBooleanAttribute(ThemisApplication app,ThemisAttribute.Target target, String id, String cmscode, String sqlSelect, String label, ThemisAttribute.Edit editStyle, boolean userdefined,int width)
		{
		super(app, target, id, cmscode, sqlSelect, label, editStyle, userdefined, width);
		// Set after the super constructor so it replaces whatever type that constructor leaves.
		this.type=Type.BOOLEAN;
		}	

	/** Creates the datastorage object (database table field) */
	@Override
	public void createDatabase()
		{
		String table=app.getProject().getDefaultElement(getTargetCode()).getTablename();
		String field=getSqlCode();
		
		// The column is added only if missing, so calling this again on an existing project
		// changes nothing. An existing field of any type is left as it is.
		if (!app.getProject().getDatastorage().hasTableField(table, field))
			{
			app.getProject().getDatastorage().executeUpdate("ALTER TABLE "+table+" ADD "+field+" BOOLEAN", true);
			}
		}		
	}
