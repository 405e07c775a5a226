/*
 * Maps one file-path setting onto the XML element that ThemisSettings holds at an xpath. Reads
 * take the element's text, can replace "%user%" with the current user name, fall back to a default
 * file when no element is found, and give null or an empty path unless the file exists. Writes
 * store text on the element looked up with the true flag.
 */
package at.grid.themis.ontology;

import java.io.File;

import org.jdom.Element;

/**
 * A configuration element
 *
 */
public class ThemisSettingsFileElement
    {
    ThemisSettings settings;
    String xpath;
    /**
     * Stays null with the two-argument constructor, so a missing element then yields null.
     */
    File defaultFile = null;

    /**
     * Constructor
     */
    public ThemisSettingsFileElement( ThemisSettings s, String xpath )
        {
        this.settings = s;
        this.xpath = xpath;
        }

    /**
     * Constructor with default value
     */
    public ThemisSettingsFileElement( ThemisSettings s, String xpath, String defaultFileName )
        {
        settings = s;
        this.xpath = xpath;
        // The user name goes into the default once, here, whatever replaceUser is later.
        defaultFile = new File( defaultFileName.replaceAll( "%user%", System.getProperty("user.name")) );
        }

    /**
     * Get the file, or null if it does not exist
     */
    public File getValue( boolean replaceUser )
        {
        File result = null;
        try
            {
            Element element = settings.getXmlElement( xpath, false );
            if( element != null )
                {
                String txt = element.getText();
                if( replaceUser )
                    txt = txt.replaceAll( "%user%", System.getProperty("user.name") );
                result = new File( txt );
                }
            else
                {
                result = defaultFile;
                }
            // check whether file exists
            if( result != null )
                if( !result.exists() )
                    result = null;
            }
        catch (Exception e)
            {}
        // Exceptions are swallowed above, so a failure returns whatever result held by then,
        // usually null.
        return result;
        }

    /**
     * Get the absolute path of the file, or an empty string
     */
    public String getValueAsPath( boolean replaceUser )
        {
        File f = getValue(replaceUser);
        return f == null 
            ? "" 
            : f.getAbsolutePath();
        }

    /**
     * Set File
     */
    public void setValue( File v )
        {
        // Stores the absolute path, so a relative File is resolved against the working directory
        // at write time.
        settings.getXmlElement( xpath, true).setText( v == null ? null : v.getAbsolutePath() );
        }

    /**
     * Set String
     */
    public void setValue( String v )
        {
        settings.getXmlElement( xpath, true).setText( v == null ? null : v );
        }

    /**
     * Returns Value as String
     */
    public String toString()
        {
        // Reads without user substitution, so a stored "%user%" stays literal.
        File f = getValue(false);
        return f == null 
            ? "" 
            : f.getAbsolutePath();
        }

    }
