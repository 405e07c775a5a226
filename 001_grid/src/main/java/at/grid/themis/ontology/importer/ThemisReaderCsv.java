/*
 * Reads a delimited text file into the shared reader lists: the first record becomes the column
 * titles and each later record a list of strings. The delimiter is guessed from the first line
 * before parsing. readFile in the base class clears the lists before this runs and drops rows with
 * only empty cells afterwards.
 */
package at.grid.themis.ontology.importer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

//------------------------------------------------------------------------------
public class ThemisReaderCsv extends ThemisReaderGeneric {

    //--------------------------------------------------------------------------
    @Override
    public void readFileImpl(File f) throws IOException {

        // Analyse header for delimeter
        char del=getCsvDelimiter(f);
        
        // The EXCEL format handles quoted fields; only its delimiter is replaced by the detected
        // one.
        CSVFormat csvFileFormat=CSVFormat.EXCEL.withDelimiter(del);
        List<CSVRecord> recs;
        try (FileReader reader=new FileReader(f);
             CSVParser csvFileParser=new CSVParser(reader, csvFileFormat)) {
     
            // Read all records
            recs=csvFileParser.getRecords();
        }
        // An empty file leaves both titles and records empty.
        if (recs.isEmpty()) return;

        // Set column titles
        CSVRecord header=recs.get(0);
        Iterator<String> iter=header.iterator();
        while (iter.hasNext()) {
            String col=iter.next();
            columnTitles.add(col);
        }

        // Read data
        recs.remove(0);
        for (CSVRecord record:recs) {
            ArrayList<String> rec=new ArrayList<>();
            // Each row keeps its own field count, so a row can be shorter or longer than the title
            // list.
            for (int ii=0; ii<record.size(); ii++) {
                rec.add(record.get(ii));
            }
            records.add(rec);
        }

    }

    //--------------------------------------------------------------------------
    private char getCsvDelimiter(File f) throws FileNotFoundException, IOException {
            BufferedReader br=new BufferedReader(new FileReader(f));
            String ln=br.readLine();
            br.close();
            if (ln == null) return ',';
            
            int delTabCount=ln.split("\t").length;
            int delSemicolCount=ln.split(";").length;
            int delCommaCount=ln.split(",").length;
            
            if (delTabCount > Math.max(delSemicolCount, delCommaCount)) {
                return '\t';
            } else if (delSemicolCount > delCommaCount) {
                return ';';
            } else {
                return ',';
            }
    }

}
//------------------------------------------------------------------------------
