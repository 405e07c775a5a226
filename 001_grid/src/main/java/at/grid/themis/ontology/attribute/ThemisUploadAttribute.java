package at.grid.themis.ontology.attribute;

import at.grid.themis.ontology.ThemisApplication;

/**
 * Attribute to hold upload files 
 *
 */
public class ThemisUploadAttribute extends ThemisAttribute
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
	public ThemisUploadAttribute(ThemisApplication app,ThemisAttribute.Target target, String id, String cmscode, String sqlSelect, String label, ThemisAttribute.Edit editStyle, boolean userdefined,int width)
		{
		super(app, target, id, cmscode, sqlSelect, label, editStyle, userdefined, width);
		// Set after the super constructor so it replaces whatever type that constructor leaves.
		// Upload attributes get no column in the element table.
		this.type=Type.UPLOAD;
		}

	/** Creates the datastorage object (database table field) */
	@Override
	public void createDatabase()
		{
		//no db-field needed
		}
	}
