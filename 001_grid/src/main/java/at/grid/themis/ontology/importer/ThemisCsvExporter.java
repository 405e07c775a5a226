/*
 * Writes the exporter's collected header and rows to a tab-separated text file: one title line
 * built from the header labels, then one line per row with values taken in header key order. Tabs
 * inside titles and values are replaced by spaces so they cannot shift later columns. I/O errors
 * are reported through the platform's exception handler instead of being thrown to the caller.
 */
package at.grid.themis.ontology.importer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import org.openide.util.Exceptions;

//------------------------------------------------------------------------------
public class ThemisCsvExporter extends ThemisGenericExporter {

    //--------------------------------------------------------------------------
    @Override
    public void runExport(File f) {
        FileWriter fw=null;

        try {
            fw=new FileWriter(f);

            // Column titles
            boolean firstCol=true;
            for (String h:headerLabel) {
                
                // The separator goes before every column but the first, so lines have no leading
                // or trailing tab.
                if (!firstCol) fw.write("\t");
                // Titles pass through getHeaderText, so with a group function set each one is
                // wrapped, e.g. "Summe(depth)".
                fw.write(getHeaderText(h).replaceAll("\\\t", " "));
                firstCol=false;
            }
            fw.write("\n");
            
            // Rows
            for (Properties p:data) {
                // Null rows are skipped without writing a line.
                if (p==null) continue;
                firstCol=true;
                for (String h:header) {
                    if (!firstCol) fw.write("\t");
                    
                    // A missing key is written as an empty cell, so each line keeps the same
                    // column count as the title line.
                    String s=p.getProperty(h, "");
                    fw.write(s.replaceAll("\\\t", " "));
                    
                    firstCol=false;
                }
                fw.write("\n");
            }
            
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        } finally {
            try {
                // Closing in finally releases the file even when a write failed part way.
                if (fw!=null) fw.close();
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }
        }
    }

}
//------------------------------------------------------------------------------
