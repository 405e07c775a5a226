/*
 * Reads a delimited text file into memory, lets the caller map its columns to attribute
 * references, and then creates one location per data row, with an optional observation and
 * attached file, and saves them. The calls must come in order: readCsvFile fills the column titles
 * and records, setColumnMapping turns titles into column indexes, setCreateStandardObservation is
 * optional, and importData runs last. Row 0 of the file is the header and every later row is data.
 * Columns mapped to the position x/y codes are kept apart from the attribute mapping and become a
 * point on the location's plan.
 */
package at.grid.themis.ontology.importer;

import at.grid.cms.content.KeytableRecord;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

//------------------------------------------------------------------------------
public class ThemisCsvImporter {

    /**
     * Application, settings and project are fetched once when the importer is created, so this
     * instance keeps working against the project open at that time.
     */
    ThemisApplication app=ThemisApplication.getInstance();
    ThemisSettings settings=app.getSettings();
    ThemisProject project=app.getProject();

    ArrayList<String> columnTitles=new ArrayList<>();
    List<CSVRecord> records=null;

    /**
     * Column indexes of the x and y coordinates; -1 means the column is not mapped.
     */
    int colX=-1, colY=-1;
    /**
     * Column index to target attribute for every mapped column except the two coordinates.
     */
    HashMap<Integer,AttributeReference> mapping=new HashMap<>();
    /**
     * When set, rows without any observation value still get an observation titled with this
     * record's term and typed with its id.
     */
    KeytableRecord createStandardObservation=null;

    /**
     * Folder of the read file; upload file names found in rows are resolved relative to it.
     */
    File folder=null;
    
    //--------------------------------------------------------------------------
    public void setCreateStandardObservation(KeytableRecord rec) {
        createStandardObservation=rec;
    }
    
    //--------------------------------------------------------------------------
    public void setColumnMappingX(int columnIndex) {
        colX=columnIndex;
    }

    //--------------------------------------------------------------------------
    public void setColumnMappingY(int columnIndex) {
        colY=columnIndex;
    }

    //--------------------------------------------------------------------------
    public void setColumnMapping(String col, AttributeReference att) {
        // The column is found by title, so readCsvFile must run first; an unknown title gives
        // index -1. The coordinate codes are compared ignoring case.
        int idx=columnTitles.indexOf(col);
        if (att.getCode().equalsIgnoreCase("location.position-x")) {
            setColumnMappingX(idx);
        } else if (att.getCode().equalsIgnoreCase("location.position-y")) {
            setColumnMappingY(idx);
        } else {
            mapping.put(idx, att);
        }
    }

    //--------------------------------------------------------------------------
    public void setColumnMapping(HashMap<String, AttributeReference> mapping) {
        // Only the attribute mapping is cleared; the x and y indexes keep earlier values unless
        // the new map sets them again.
        this.mapping.clear();
        
        for (String col:mapping.keySet()) {
            setColumnMapping(col, mapping.get(col));
        }        
    }

    //--------------------------------------------------------------------------
    public void readCsvFile(File f) throws IOException {
        
        folder=f.getParentFile();

        // Analyse header for delimeter
        char del=getCsvDelimiter(f);
        
        // The EXCEL format handles quoted fields; only its delimiter is replaced by the detected
        // one.
        CSVFormat csvFileFormat=CSVFormat.EXCEL.withDelimiter(del);
        try (FileReader reader=new FileReader(f);
             CSVParser csvFileParser=new CSVParser(reader, csvFileFormat)) {
     
            // All records, header included, stay in memory; row 0 becomes the titles below and
            // importData starts at row 1.
            records=csvFileParser.getRecords();
        }

        // Set column titles
        CSVRecord header=records.get(0);

        columnTitles.clear();
        
        Iterator<String> iter=header.iterator();
        while (iter.hasNext()) {
            columnTitles.add(iter.next());
        }
    }

    /**
     * Picks the delimiter by splitting the first line on each candidate and comparing piece
     * counts. For "a;b;c" semicolon gives 3 pieces while tab and comma give 1, so ';' wins. Tab
     * needs strictly more pieces than both others, and a tie between semicolon and comma,
     * including a line with neither, falls to comma.
     */
    private char getCsvDelimiter(File f) throws FileNotFoundException, IOException {
            BufferedReader br=new BufferedReader(new FileReader(f));
            String ln=br.readLine();
            br.close();
            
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
    
    //--------------------------------------------------------------------------
    public ArrayList<String> getColumnTitles() {
        return columnTitles;
    }

    //--------------------------------------------------------------------------
    public boolean hasCoordinates() {
        // Reports true only when both coordinate indexes are above 0.
        return colX>0 && colY>0;
    }

    //--------------------------------------------------------------------------
    public int getSize() {
        return records.size();
    }

    //--------------------------------------------------------------------------
    // Returns false when a row or a value of a row could not be imported.
    public boolean importData(ProgressHandler ph) {
        // Nothing read, or only a header row, counts as a successful import.
        if (records==null || records.size()<2) return true;

        boolean errorFound=false;
        ArrayList<String> errorMessages=new ArrayList<>();

        // Vorbereitung: Plan-Auflösung
        ArrayList<CmsElementSummary> plans=project.getPlans();
        
        // Plan cells hold plan titles, so titles are mapped to ids here; with duplicate titles the
        // last plan wins.
        HashMap<String,Long> planIds=new HashMap<>();
        for (CmsElementSummary plan:plans) {
            planIds.put(plan.getTitle(), plan.getId());
        }

        long planid=-1;
        String filename=null;
        String filecomment=null;
        
        // Import records
        boolean ignoreAttributeError=false;
        int count=records.size()-1;
        // Starts at 1 to skip the header; progress shows the data row against the data row count,
        // e.g. "Import 3 von 10".
        for (int ii=1; ii<records.size(); ii++) {
            try {
            ph.progress("Import "+ii+" von "+count, ii);
            
            CSVRecord record=records.get(ii);

            // Prepare objects
            CmsLocation loc=(CmsLocation)project.createElement("location");
            CmsObservation obs=null;


            Properties locProps=new Properties();
            Properties obsProps=new Properties();

            // Per-row values are reset so a plan or file from the previous row is not carried
            // over.
            planid=-1; 
            filename=null;
            filecomment=null;

            // Loop over mapped attributes
            for (int columnIndex:mapping.keySet()) {
                AttributeReference att=mapping.get(columnIndex);
                
                switch (att.attributecode) {
                    case "plan":
                        // An unknown plan title leaves planid at -1, so neither the plan relation
                        // nor the position is set below.
                        Long planidLong=planIds.get(record.get(columnIndex));
                        planid=planidLong==null ? -1 : planidLong;

                        ignoreAttributeError=true;
                        break;
                        
                    case "upload-file":
                        filename=record.get(columnIndex);
                        break;

                    case "upload-comment":
                        filecomment=record.get(columnIndex);
                        break;
                        
                        
                    default:
                        // The project's default element of the attribute's type tells whether the
                        // attribute holds numbers.
                        CmsElement def=project.getDefaultElement(att.elementtype);

                        // Prüfe ob Zahlen-Attribut, und obe der String korrekt umgewandelt werden kann
                        if (def.hasAttribute(att.attributecode) && def.getAttribute(att.attributecode).isNumber() && !Util.isNumber(record.get(columnIndex))) {
                            errorMessages.add(project.getResourceText("error.csv-import.numberformatexception")+" ["+(ii+1)+"]");
                            errorFound=true;
                            break;
                        }

                        // Values mapped to other element types, such as project or event, are not
                        // stored.
                        if (att.elementtype.equals("location")) {
                            locProps.put(att.attributecode, record.get(columnIndex));

                        } else if (att.elementtype.equals("observation")) {
                            obsProps.put(att.attributecode, record.get(columnIndex));
                            
                        }
                }
            }
           
            loc.setAttributes(locProps);
            
            if (planid>0) loc.getRelationAttribute("plan").add(planid);
            // Coordinates are stored as the location's position on its plan, so only with a plan.
            if (planid>0 && colX>=0 && colY>=0 && Util.isNumber(record.get(colX)) && Util.isNumber(record.get(colY))) {
                loc.setAttributeValue("position", "POINT(" + record.get(colX).trim() + " " + record.get(colY).trim() + ")");
            }

            // Mapped observation values create an observation numbered after the location's
            // existing ones; otherwise the standard record, if set, supplies title and type.
            if (!obsProps.isEmpty()) {
                // Prepare observation
                obs=(CmsObservation)project.createElement("observation");
                obs.setLocation(loc);
                obs.setNumber(loc.getNextObservationNumber());

                obs.setAttributes(obsProps);
            } else if (createStandardObservation!=null) {
                // Prepare observation
                obs=(CmsObservation)project.createElement("observation");
                obs.setLocation(loc);
                obs.setNumber(loc.getNextObservationNumber());
                obs.setAttributeValue("title", createStandardObservation.term);
                obs.getKeyAttribute("type").setValue(createStandardObservation.id);
            }

            // Add files
            if (filename!=null && !"null".equals(filename) && folder!=null) {
                UploadItem item=null;
                if (settings.getImageForObservation() && obs!=null) {
                    item=obs.getUploadAttribute("files").addUpload(new File(folder, filename));
                    
                } else if (!settings.getImageForObservation()) {
                    item=loc.getUploadAttribute("files").addUpload(new File(folder, filename));
                }
                
                // The comment is only set when a file item was created.
                if (item!=null && filecomment!=null) {
                    item.setFileComment(filecomment);
                }
            }
            
            // Save
            loc.save();
            if (obs!=null) obs.save();

            } catch (NumberFormatException ex) {
                errorFound=true;
            } catch (Exception ex) {
                errorFound=true;
            }
        }
        return !errorFound;
    }
    
}
//------------------------------------------------------------------------------
