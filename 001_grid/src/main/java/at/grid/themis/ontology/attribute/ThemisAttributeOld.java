package at.grid.themis.ontology.attribute;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.interfaces.IconItem;

/**
 * Older attribute definition that keeps type, edit style and target as int constants. While
 * another attribute is set with setInherit, the used, always-used, write-protected, checklist-edit
 * and edit-style getters answer from that attribute, not from this one's fields.
 */
public class ThemisAttributeOld implements IconItem
	{
	
	
	/** Constants for the attribute type */
	public static final int TEXT=1;
	/**
	 * Type values 1 to 8 are matched by getType, getTypeForXml, getTypeCode and getIconKey. Any
	 * other value falls through to their "unknown", "string" or null results.
	 */
	public static final int LONGTEXT=2;
	public static final int DATE=3;
	public static final int BOOLEAN=4;
	public static final int COMPLEX=5;
	public static final int NUMBER=6;
	public static final int RELATION=7;
	public static final int LIST=8;
	
	/** Constants for the edit style */
	public static final int DIALOG_ONLY=0;
	/**
	 * setEditStyle turns these into the writeprotected and checklistedit flags, and getEditStyle
	 * rebuilds the value from those flags.
	 */
	public static final int ADMIN_ONLY=1; 
	public static final int DIALOG_AND_CHECKLIST=2;

	/** Constants for the attribute target */
	public static final int OBSERVATION=1;
	/**
	 * getTargetCode turns these into "observation" and "location". getIconKey compares against
	 * LOCATION.
	 */
	public static final int LOCATION=2;

	private int target;

	
	enum Target	{OBSERVATION,LOCATION};
	
	/** Reference to application, for retrieving resources from the user project */ 	
	ThemisApplication app;
	
	/** Internal id */
	private String id;

	/** Internal code for generating db identifiers*/
	private String code;

	/** Result of sql select statement */
	private String sqlSelect;
	
	/** The display label of this attribute */
	private String label;
	
	private int type;
	
	/** Is this attribute selected for use in this project */
	private boolean used;
	
	/** Attributes which are marked as "always used", cannot be set to "unused" */
	private boolean alwaysUsed=false;
	
	/** True if this attribute was created by the project admin */
	private boolean userdefined;
	
	private boolean virtual;
	
	/** True if this attribute is writeprotected */
	private boolean writeprotected;

	/** True if this attribute is editable in the checklist */
	private boolean checklistedit;

	/** The display width of this attribute in the tables */
	private int width;
	
	/** True if this attribute is allowed in the observation list */
	private boolean obsListAllowed=true;

	/** True if this attribute is allowed in the checklist */
	private boolean checkListAllowed=true;
	
	/** If non null, this attribute takes its settings from another one */
	private ThemisAttributeOld inherit=null;
	
	
	/** 
	 * Creates an Attribute based on the given id
	 * @param id The internal name inside themis 
	 * @param code The code which is used for %variables% in text fields of the dialogs/lists 
	 * @param sqlSelect The sql statement to get values for this attribute 
	 * @param label The current label, for displaying it in the ui 
	 * @param editstyle Determines how this attributes is used and edited
	 * @param userdefined Flag, if this attribute is set by the admin
	 * @param defaultWidth The default table width 
	 */
	public ThemisAttributeOld(ThemisApplication app,int target,String id, String code, String sqlSelect, String label, int editstyle, boolean userdefined,int defaultWidth, int attributetype) 
		{
		// A null code becomes "", so the default branches of getValue never pass a null code. An
		// empty label falls back to the id, but a null label stays null.
		this.app=app;
		
		//if no code is given, use an empty code
		if (code==null) code=""; 
				
		this.target=target;
		this.id=id;
		this.code=code;
		this.sqlSelect=sqlSelect;
		this.label=label;
		
		if ("".equals(this.label))
			this.label=id;
		
		// This writes this attribute's own flags. No inherit source is set yet at construction.
		setEditStyle(editstyle);
		
		this.userdefined=userdefined;
		this.width=defaultWidth;
		this.type=attributetype;
		}

	/** Returns the target of the attribute*/
	public int getTarget()
		{
		return target;
		}
	
	/**
	 * Any target other than OBSERVATION or LOCATION gives null.
	 */
	public String getTargetCode()
		{
		switch (target)
			{
			case (OBSERVATION): {return "observation";}
			case (LOCATION): {return "location";}
			}
		return null;
		}
	
	/** Returns the id of the attribute*/
	public String getId()
		{
		return id;
		}
	public void setId(String id)
		{
		this.id=id;
		}
	
	/** Returns the type-id of the attribute */
	public int getTypeId()
		{
		return type;
		}
	
	/** Returns the type of the attribute*/
	public String getType()
		{
		switch (type)
			{
			case TEXT: {return ThemisApplication.getInstance().getProject().getResourceText("attribute.type.text");}
			case LONGTEXT: {return ThemisApplication.getInstance().getProject().getResourceText("attribute.type.longtext");}
			case DATE: {return ThemisApplication.getInstance().getProject().getResourceText("attribute.type.date");}
			case BOOLEAN: {return ThemisApplication.getInstance().getProject().getResourceText("attribute.type.flag");} 
			case COMPLEX: {return ThemisApplication.getInstance().getProject().getResourceText("attribute.type.complex");}
			case NUMBER: {return ThemisApplication.getInstance().getProject().getResourceText("attribute.type.number");}
			case RELATION: {return ThemisApplication.getInstance().getProject().getResourceText("attribute.type.relation");}
			case LIST: {return ThemisApplication.getInstance().getProject().getResourceText("attribute.type.list");}
			}
		return ThemisApplication.getInstance().getProject().getResourceText("attribute.type.unknown");
		}
	/**
	 * Boolean is written as "flag" here, but getTypeCode uses "boolean" for it.
	 */
	public String getTypeForXml()
		{
		switch (type)
			{
			case TEXT: {return "text";}
			case LONGTEXT: {return "longtext";}
			case DATE: {return "date";}
			case BOOLEAN: {return "flag";} 
			case COMPLEX: {return "complex";}
			case NUMBER: {return "number";}
			case RELATION: {return "relation";}
			case LIST: {return "list";}
			}
		return "unknown";
		}
	
	/**
	 * Only date, boolean and number are told apart. Every other type, including list and relation,
	 * is reported as "string".
	 */
	public String getTypeCode()
		{
		switch (type)
			{
			case DATE: {return "date";}
			case BOOLEAN: {return "boolean";} 
			case NUMBER: {return "float";}
			}
		return "string";
		}
	
	
	/** Returns the sqlSelect of the attribute*/
	public String getSqlSelect()
		{
		return sqlSelect;
		}
	
	/**
	 * List attributes sort by a companion column named after sqlSelect. For example, "status"
	 * sorts by "statussort".
	 */
	public String getSqlSort()
		{
		switch (type)
			{
			case LIST:
				{
				return sqlSelect+"sort";
				}
			default:
				{
				return sqlSelect;
				}
			}
		}
	
	/** Returns the code of the attribute*/
	public String getCode()
		{
		return code;
		}
	public void setCode(String code)
		{
		this.code=code;
		}
	
	/** Returns the label of the attribute*/
	public String getLabel()
		{
		return label;
		}
	
	/** Sets the label of this attribute */
	public ThemisAttributeOld setLabel(String label)
		{
		this.label=label;
		return this;
		}
	
	/** True if this attribute is used (selected in ui) */
	public boolean isUsed()
		{
		// Inheriting takes precedence over this attribute's own always-used and used flags.
		if (inherit!=null)
			{
			return inherit.isUsed();
			}
		else
			{
			return isAlwaysUsed() ? true : used;
			}
		}
	
	/** Sets the used flag of this attribute */
	public ThemisAttributeOld setUsed(boolean used)
		{
		// The call is ignored while inheriting or while always used, so neither case can be set to
		// unused here.
		if (inherit==null && !isAlwaysUsed())
			{
			this.used=used;
			app.getSettings();
			}
		return this;
		}
	/** Use the settings of that attribute */
	public void setInherit(ThemisAttributeOld inheritFrom)
		{
		inherit=inheritFrom;
		}
	
	public boolean isInherit()
		{
		return (inherit!=null);
		}
	
	/** Gets the writeprotected flag of this attribute, if inheriting writeprotected is taken from that attribute */
	public boolean isWriteprotected()
		{
		if (inherit!=null)
			return inherit.isWriteprotected();
		else
			return writeprotected;
		}
	public void setWriteprotected(boolean writeprotected)
		{
		this.writeprotected=writeprotected;
		}
	/**
	 * ADMIN_ONLY sets only writeprotected and DIALOG_AND_CHECKLIST sets only checklistedit.
	 * DIALOG_ONLY and any other value clear both. The own flags are written even while inheriting,
	 * where the getters ignore them.
	 */
	public void setEditStyle(int editstyle)
		{
		this.writeprotected=editstyle==ADMIN_ONLY;
		this.checklistedit=editstyle==DIALOG_AND_CHECKLIST;
		}
	
	public int getEditStyle()
		{
		// writeprotected wins. If both flags were set through their separate setters, ADMIN_ONLY
		// is returned.
		if (inherit!=null)
			return inherit.getEditStyle();
		else
			return writeprotected ? ADMIN_ONLY : (checklistedit ? DIALOG_AND_CHECKLIST : DIALOG_ONLY);
		}

	/** Returns the width flag of this attribute*/
	public boolean isShowInTable()
		{
		// A width of zero or less hides the attribute in tables.
		return width>0;
		}

	/** Sets the width of this attribute in the tables */
	public void setWidthInTable(int width)
		{
		this.width=width;
		}
	
	/** Gets the width of this attribute in the tables.
	 * Use isShowInTable to check, if the attribute should be shown in the tables */ 
	public int getWidthInTable()
		{
		return width;
		}
	
	/** Flag this attribute as "always used" (set also used */
	public ThemisAttributeOld setAlwaysUsed()
		{
		// Once set, there is no way back to false, and isUsed reports true from this flag alone.
		alwaysUsed=true;
		setUsed(true);
		return this;
		}
	
	/** An always used attribute cannot be set to "unused" */
	public boolean isAlwaysUsed()
		{
		// While inheriting, this attribute's own alwaysUsed is ignored.
		return inherit!=null ? inherit.isAlwaysUsed() : alwaysUsed;
		}
	
	/** True if this attribute is writeable in the checklist */
	public boolean isChecklistedit()
		{
		if (inherit!=null)
			return inherit.isChecklistedit();
		else
			return checklistedit;
		}
	public void setChecklistedit(boolean checklistedit)
		{
		this.checklistedit=checklistedit;
		}

	/** True if this attribute is defined by the user */
	public boolean isUserdefined()
		{
		// userdefined and the list-allowed flags are never taken from an inherit source.
		return userdefined;
		}
	public void setUserdefined(boolean userdefined)
		{
		this.userdefined=userdefined;
		}

	/** Returns true if attribute is allowed in the observation list */
	public boolean isObsListAllowed()
		{
		return obsListAllowed;
		}

	/** Sets the flag to allow this attribute for the checklist */
	public ThemisAttributeOld setChecklistAllowed(boolean checklistAllowed)
		{
		checkListAllowed=checklistAllowed;
		return this;
		}

	/** Returns true if attribute is allowed in the checklist */
	public boolean isChecklistAllowed()
		{
		return checkListAllowed;
		}

	/** Sets the flag to allow this attribute for the observation list */
	public ThemisAttributeOld setObsListAllowed(boolean obsListAllowed)
		{
		this.obsListAllowed=obsListAllowed;
		return this;
		}
	
	public boolean isVirtual()
		{
		return virtual;
		}
	public ThemisAttributeOld setVirtual(boolean virtual)
		{
		this.virtual=virtual;
		return this;
		}
	
	
	/** Returns the value for the attribute of a location */
	public String getValue(CmsLocation location)
		{
		// Both settings are read on every call and only affect the "number" case. For example,
		// prenumber "A", number "12" and postnumber "b" give "A12b" when both are used and "12"
		// when neither is.
		boolean usePrefix=app.getSettings().getLocationAttribute("prefixsuffix").isUsed();
		boolean useSuffix=app.getSettings().getLocationAttribute("suffix").isUsed();
		// id must not be null here, since a switch on a null String throws NullPointerException.
		switch (id)
			{
			case "group": return location.getAttributeValue("locationgroup");

			case "prefixsuffix": return location.getAttributeValue("prenumber");
			case "suffix": return location.getAttributeValue("postnumber");
			
			case "number": return (usePrefix ? location.getAttributeValue("prenumber") : "")+location.getAttributeValue("number")+(useSuffix ? location.getAttributeValue("postnumber") : "");
			// "X" marks that at least one entry exists, and "" marks none.
			case "documents": return location.getRelationAttribute("infos").isEmpty() ? "" : "X";
			case "size": {
				String w=location.getAttributeValue("dimwidth");
				String h=location.getAttributeValue("dimheight");
				String d=location.getAttributeValue("dimdiameter");
				// A diameter takes precedence over width and height. Width "20" with height "30"
				// gives "20x30", while diameter "15" gives "d=15".
				if (d==null || "".equals(d))
					return w+"x"+h;
				else
					return "d="+d;
				}
			case "hasimage": return location.getImageUploadItems().isEmpty() ? "" : "X";
			case "hasaudio": return location.getAudioUploadItems().isEmpty() ? "" : "X";
			
			default:
				{
				// Boolean values show as "X" or "". Relations show the title of their first
				// related element. All other types return the stored value for the code.
				if (type == ThemisAttributeOld.BOOLEAN)
					return location.getBooleanAttribute(code).isSet() ? "X" : "";
				else
				if (type == ThemisAttributeOld.RELATION)
					return location.getRelationAttribute(code).getFirstElementTitle();
				else
					return location.getAttributeValue(getCode());
				}
			}
		}
	
	/** Returns the value for the attribute of an observation */
	public String getValue(CmsObservation observation)
		{
		// Same rule as the location variant: id must not be null. Observations have no prefix or
		// suffix handling.
		switch (id)
			{
			case "number":
				return observation.getAttributeValue("number");
				
			case "documents":
				return observation.getRelationAttribute("infos").isEmpty() ? "" : "X";
			// Image and audio markers are always empty for observations.
			case "hasimage":
				return "";
			case "hasaudio":
				return "";
			default:
				{
				if (type == ThemisAttributeOld.BOOLEAN)
					return observation.getBooleanAttribute(code).isSet() ? "X" : "";
				else
				if (type == ThemisAttributeOld.RELATION)
					return observation.getRelationAttribute(code).getFirstElementTitle();
				else
					return observation.getAttributeValue(getCode());
				}
			}
		}
	
	
	@Override
	public String toString()
		{
		// A null id gives "-". Otherwise, target location with id "size" and label "Width" looks
		// up "themisattribute.location.size" and gives "Width [text]". An empty or null label
		// shows as "-".
		if (getId()==null)
			return "-";
		//key to get the resource string for this attribute
		String attString="themisattribute."+getTargetCode()+"."+getId();
		
		String resString=ThemisApplication.getInstance().getProject().getResourceText(attString);
		
		return (label!=null && !"".equals(label) ? label : "-") + " [" + resString+ "]";
		}

	@Override
	public String getIconKey()
		{
		// Ids are checked before the type, so a known id keeps its icon whatever its type. id must
		// not be null. "quantity" gets its icon this way only for locations.
		if (id.equals("barcode"))
			return "key_barcode";
		if (id.equals("responsible"))
			return "key_person";
		if (id.equals("plan"))
			return "key_plan";
		if (id.equals("gps"))
			return "key_gps";
		if (id.equals("size"))
			return "key_measure";
		if (id.equals("quantity") && target==ThemisAttributeOld.LOCATION)
			return "key_number";
		if (id.equals("assessment"))
			return "key_assessment";
		if (id.equals("documents"))
			return "key_file";
		if (id.equals("icon"))
			return "key_icon";
		if (id.equals("group"))
			return "key_group";
		if (id.equals("prefixsuffix"))
			return "key_prefix_suffix";
		if (id.equals("suffix"))
			return "key_prefix_suffix";
		
		else
			switch(type)
				{
				case ThemisAttributeOld.TEXT: return "key_text";
				case ThemisAttributeOld.LONGTEXT: return "key_text";
				case ThemisAttributeOld.DATE: return "key_date";
				case ThemisAttributeOld.BOOLEAN: return "key_checkbox";
				// Complex and relation attributes have no icon key.
				case ThemisAttributeOld.COMPLEX: return null;
				case ThemisAttributeOld.NUMBER: return "key_number";
				case ThemisAttributeOld.RELATION: return null;
				case ThemisAttributeOld.LIST: return "key_list";
				}
		
		return null;
		}
	@Override
	public int getForegroundColor()
		{
		return -1;
		}
	@Override
	public int getBackgroundColor()
		{
		return -1;
		}
	}
