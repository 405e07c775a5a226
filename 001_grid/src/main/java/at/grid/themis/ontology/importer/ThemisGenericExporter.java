/*
 * Base for exporters: collects column keys with display labels in two parallel lists, plus rows as
 * Properties keyed by those column keys, and leaves the writing to runExport in subclasses. Keys
 * and labels must stay the same length and order, since subclasses take titles from the labels and
 * cell values by the keys at the same position. An optional group function changes only the title
 * text.
 */
package at.grid.themis.ontology.importer;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

//------------------------------------------------------------------------------
public abstract class ThemisGenericExporter {

    /**
     * Column keys used to look up values in each row.
     */
    ArrayList<String> header=new ArrayList<>();
    /**
     * Display titles, at the same index as their key in header.
     */
    ArrayList<String> headerLabel=new ArrayList<>();
    ArrayList<Properties> data=new ArrayList<>();
    
    /**
     * Per-column group function letter; null means titles are shown as they are.
     */
    Properties groupfunction=null;

    //--------------------------------------------------------------------------
    public void addHeader(String h) {
        header.add(h);
        headerLabel.add(h);
    }

    //--------------------------------------------------------------------------
    public void addHeader(String h, String lbl) {
        header.add(h);
        headerLabel.add(lbl);
    }

    //--------------------------------------------------------------------------
    public void setHeader(ArrayList<String> h) {
        // Both lists are rebuilt from the same input, so here every label equals its key.
        header.clear();
        headerLabel.clear();
        header.addAll(h);
        headerLabel.addAll(h);
    }

    //--------------------------------------------------------------------------
    public void addData(Properties p) {
        data.add(p);
    }


    //--------------------------------------------------------------------------
    public abstract void runExport(File f);

    //--------------------------------------------------------------------------
    public void setGroupFunction(Properties gf) {
        if (gf!=null) {
            // Copied so later changes to the caller's object do not change the titles of this
            // export.
            groupfunction=new Properties();
            groupfunction.putAll(gf);
        } else {
            groupfunction=null;
        }
        
    }

    //--------------------------------------------------------------------------
    public String getHeaderText(String h) {
        if (groupfunction!=null) {
            // The lookup uses the text passed in, and exporters pass labels, so group function
            // keys must match labels. A column without an entry gets "1" and falls to "Erste";
            // e.g. "S" for "depth" gives "Summe(depth)", since case is ignored.
            String gf=groupfunction.getProperty(h, "1");

            switch (gf.toLowerCase()) {
                case "s": return "Summe("+h+")";
                case "n": return "Anzahl("+h+")";
                case "g": return "Gruppe("+h+")";
                default: return "Erste("+h+")";
                
            }
        } else {
            return h;
        }
    }

}
//------------------------------------------------------------------------------
