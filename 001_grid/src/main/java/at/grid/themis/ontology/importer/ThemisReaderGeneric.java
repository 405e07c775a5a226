/*
 * Base for tabular file readers: readFile clears the title and record lists, remembers the file,
 * lets the subclass fill both lists in readFileImpl, and then removes rows whose cells are all
 * empty. getHeader and getRecords return the lists themselves, so a later readFile changes what
 * earlier callers hold.
 */
package at.grid.themis.ontology.importer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

//------------------------------------------------------------------------------
public abstract class ThemisReaderGeneric {

    ArrayList<String> columnTitles=new ArrayList<>();
    ArrayList<ArrayList<String>> records=new ArrayList<>();
    
    File file=null;
    
    /**
     * Row numbers for readers that need them; the CSV reader does not read them.
     */
    protected int headerRow;
    protected int startDataRow;

    //--------------------------------------------------------------------------
    public ArrayList<String> getHeader() {
        return columnTitles;
    }

    //--------------------------------------------------------------------------
    public void setSheet(int idx) {
        // empty...
    }

    //--------------------------------------------------------------------------
    public ArrayList<ArrayList<String>> getRecords() {
        return records;
    }

    //--------------------------------------------------------------------------
    public void readFile(File f) throws IOException {
        columnTitles.clear();
        records.clear();
        file=f;
        readFileImpl(f);
        
        removeEmptyLines();
    }

    //--------------------------------------------------------------------------
    public abstract void readFileImpl(File f) throws IOException;

    public File getParentFolder() {
        // Null until a file has been read.
        return file==null ? null : file.getParentFile();
    }

    //--------------------------------------------------------------------------
    private void removeEmptyLines() {
        // Rows are gathered first and removed after the loop, since removing inside the for-each
        // would break the iteration.
        ArrayList<ArrayList<String>> toBeRemoved=new ArrayList<>();
        
        for (ArrayList<String> rec:records) {
            boolean empty=true;
            for (String s:rec) {
                // A row with no cells keeps empty=true and is removed as well.
                empty=empty && (s==null || "".equals(s));
            }
            if (empty) {
                toBeRemoved.add(rec);
            }
        }
        
        for (ArrayList<String> rec:toBeRemoved) {
            records.remove(rec);
        }
    }
}
//------------------------------------------------------------------------------
