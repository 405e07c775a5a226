/*
 * Holds the keys for PDF export options kept in a Properties object and static readers that turn
 * them into typed values. Each reader returns the same fixed default both when the Properties is
 * null and when the key is absent.
 */
package at.grid.themis.ontology.report;

import java.util.Properties;

public class PdfExportOptions {
	
	public static final String TITLE = "title";
	public static final String LOC_SEPARATE = "loc_separate";
	public static final String LOC_NEW_TABLE = "new_table_per_loc";
	public static final String LOC_NO_BORDER = "loc_without_border";
	public static final String LOC_BG_COLOR = "loc_bg_color";
	public static final String ADD_PHOTO_ROW = "add_photo_row";
	public static final String ADD_EXTRA_TITLE_PAGE = "add_extra_title_page";
	
	/**
	 * Only the photo row option defaults to true; all the other boolean readers default to false.
	 */
	public static final Boolean isAddPhotoRow (Properties props) {
		if (props != null)
		{
			// Boolean.valueOf gives true only for the text true in any letter case, so a stored
			// value such as yes or 1 reads as false.
			return Boolean.valueOf(props.getProperty(ADD_PHOTO_ROW, "true"));
		}
		return true;
	}
	
	public static final Boolean isLocSeparate (Properties props) {
		if (props != null)
		{
			return Boolean.valueOf(props.getProperty(LOC_SEPARATE, "false"));
		}
		return false;
	}
	
	public static final Boolean isLocNewTable (Properties props) {
		if (props != null)
		{
			return Boolean.valueOf(props.getProperty(LOC_NEW_TABLE, "false"));
		}
		return false;
	}
	
	public static final Boolean isLocNoBorder (Properties props) {
		if (props != null)
		{
			return Boolean.valueOf(props.getProperty(LOC_NO_BORDER, "false"));
		}
		return false;
	}
	
	public static final Boolean isAddExtraTitlePage (Properties props) {
		if (props != null)
		{
			return Boolean.valueOf(props.getProperty(ADD_EXTRA_TITLE_PAGE, "false"));
		}
		return false;
	}
		
	/**
	 * The title has no default: the result is null for a missing key as well as for null
	 * Properties.
	 */
	public static final String getTitle (Properties props) {
		if (props != null)
		{
			return props.getProperty(TITLE, null);
		}
		return null;
	}
	
	/**
	 * The default colour is the hex string for white, used for a missing key and for null
	 * Properties alike.
	 */
	public static final String getLocBgColor (Properties props) {
		if (props != null) {
			return props.getProperty(LOC_BG_COLOR, "#FFFFFF");
		}
		return "#FFFFFF";
	}
	
}
