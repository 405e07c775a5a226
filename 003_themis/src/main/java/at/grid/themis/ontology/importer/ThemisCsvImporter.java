/*
 * Imports rows of a delimited text file as new locations, each optionally with one new observation
 * and one uploaded file. readCsvFile must run first: it picks the delimiter, keeps all rows and
 * takes the first row as column titles, which setColumnMapping then turns into column indices.
 * importData walks the remaining rows, routes each mapped column into location or observation
 * properties, a plan relation, coordinates or an upload, and saves the elements row by row.
 */
package at.grid.themis.ontology.importer;

import at.grid.cms.content.KeytableRecord;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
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

public class ThemisCsvImporter {

	ThemisApplication app;
	ThemisSettings settings;
	ThemisProject project;

	/**
	 * Header texts in file order; a title's position here is the index used by mapping, colX and
	 * colY.
	 */
	ArrayList<String> columnTitles = new ArrayList<>();
	/**
	 * All parsed rows including the header at index 0, so getSize counts the header too.
	 */
	List<CSVRecord> records = null;
	int colX = -1;
	int colY = -1;
	HashMap<Integer, AttributeReference> mapping = new HashMap<>();
	KeytableRecord createStandardObservation = null;
	File folder = null;

	public ThemisCsvImporter() {
		app = ThemisApplication.getInstance();
		settings = app.getSettings();
		project = app.getProject();
	}

	public void setCreateStandardObservation(KeytableRecord rec) {
		this.createStandardObservation = rec;
	}

	public void setColumnMappingX(int columnIndex) {
		colX = columnIndex;
	}

	public void setColumnMappingY(int columnIndex) {
		colY = columnIndex;
	}

	/**
	 * Looks the title up in the header, where a missing title gives index -1. The x and y position
	 * codes become coordinate columns instead of attribute mappings.
	 */
	public void setColumnMapping(String col, AttributeReference att) {
		int idx = columnTitles.indexOf(col);
		if (att.getCode().equalsIgnoreCase("location.position-x"))
			this.setColumnMappingX(idx);
		else if (att.getCode().equalsIgnoreCase("location.position-y"))
			this.setColumnMappingY(idx);
		else
			mapping.put(idx, att);
	}
	
	public void setColumnMapping(HashMap<String, AttributeReference> mapping) {
		// Only the attribute mapping is cleared; coordinate columns set by earlier calls stay as
		// they were.
		this.mapping.clear();
		for (String col:mapping.keySet()) setColumnMapping(col, mapping.get(col));
	}

	public void readCsvFile(File f) throws IOException {

		folder = f.getParentFile();

		char del = getCsvDelimiter(f);

		CSVFormat csvFileFormat = CSVFormat.EXCEL.withDelimiter(del);

		try (FileReader reader = new FileReader(f);
				CSVParser csvFileParser = new CSVParser(reader, csvFileFormat)) {

			records = csvFileParser.getRecords();
		}

		CSVRecord header = records.get(0);

		columnTitles.clear();

		Iterator<String> iter = header.iterator();

		while (iter.hasNext()) {
			columnTitles.add(iter.next());
		}

	}

	private char getCsvDelimiter(File f) throws FileNotFoundException, IOException {

		BufferedReader br = new BufferedReader(new FileReader(f));
		String ln = br.readLine();
		br.close();

		// Counts the pieces the first line splits into: "a;b;c" gives 3 for semicolon against 1
		// for tab and comma, so ';'. Tab needs strictly more pieces than both others and semicolon
		// strictly more than comma; a line with none of them ends at ','.
		int delTabCount = ln.split("\t").length;
		int delSemicolCount = ln.split(";").length;
		int delCommaCount = ln.split(",").length;

		if (delTabCount > Math.max(delSemicolCount, delCommaCount))
			return '\t';
		else if (delSemicolCount > delCommaCount)
			return ';';
		else
			return ',';

	}

	public ArrayList<String> getColumnTitles() {
		return this.columnTitles;
	}

	/**
	 * Resolves both paths canonically, so a name such as ../x.jpg that leads out of the folder
	 * gives false and the file is not attached.
	 */
	private static boolean isInsideFolder(File folder, String filename) throws IOException {
		File base = folder.getCanonicalFile();
		return new File(base, filename).getCanonicalFile().toPath().startsWith(base.toPath());
	}

	public boolean hasCoordinates() {
		return colX > 0 && colY > 0;
	}

	public int getSize() {
		return records.size();
	}

	/**
	 * @return false when a row or a value of a row could not be imported
	 */
	public boolean importData(ProgressHandler ph) {

		// Fewer than two rows means a header alone or nothing, which counts as success with
		// nothing imported.
		if (records == null || records.size() < 2)
			return true;

		boolean errorFound = false;
		int ii;
		CSVRecord record;
		CmsLocation loc;
		CmsObservation obs;
		Properties locProps;
		Properties obsProps;
		long planid = -1;
		String filename = null;
		String filecomment = null;

		ArrayList<String> errorMessages = new ArrayList<String>();
		ArrayList<CmsElementSummary> plans = project.getPlans();
		HashMap<String, Long> planIds = new HashMap<String, Long>();
		boolean ignoreAttributeError = false;
		CmsElement def;
		
		for (CmsElementSummary plan : plans) {
			planIds.put(plan.getTitle(), plan.getId());			
		}

		int count = records.size() - 1;

		// Starts at 1 to skip the header; the progress text counts data rows, so the first data
		// row reads "Import 1 von N".
		for (ii = 1; ii < records.size(); ii++) {

			try {

				ph.progress("Import " + ii + " von " + count, ii);

				record = records.get(ii);

				// erzeuge neues objekt
				loc = (CmsLocation) project.createElement("location");
				obs = null;

				locProps = new Properties();
				obsProps = new Properties();
				
				planid = -1;
				filename = null;
				filecomment = null;
				
				for (int columnIndex:mapping.keySet()) {
					
					AttributeReference att = mapping.get(columnIndex);

					switch (att.attributecode) {
						case "plan":
							Long planidLong=planIds.get(record.get(columnIndex));
							planid=planidLong==null?-1:planidLong;
							ignoreAttributeError=true;
							break;
						case "upload-file":
							filename = record.get(columnIndex);
							break;
						case "upload-comment":
							filecomment = record.get(columnIndex);
							break;
						default:									

							def = project.getDefaultElement(att.elementtype);
							
							if (def.hasAttribute(att.attributecode)) {							
							
								// ignoriere werte, die nicht konvertierbar
								if (def.getAttribute(att.attributecode).isNumber()) {
									if (!Util.isNumber(record.get(columnIndex))) {
										// The reported row number is the 1-based file line: ii=1,
										// the first data row, shows as [2]. continue drops only
										// this column and the row is still imported.
										errorMessages.add(project.getResourceText("error.csv-import.numberformatexception") + " ["+(ii+1)+"]");
										errorFound=true;
										continue;
									}								
								} 
							}
							if (att.elementtype.equals("location"))
								locProps.put(att.attributecode, record.get(columnIndex));
							else if (att.elementtype.equals("observation"))
								obsProps.put(att.attributecode, record.get(columnIndex));
							break;
					}
					
				}
				
				loc.setAttributes(locProps);
				if (planid>0) loc.getRelationAttribute("plan").add(planid);
				// Coordinates are stored as the location's position on its plan, so only with a plan.
				if (planid>0 && colX>=0 && colY>=0 && Util.isNumber(record.get(colX)) && Util.isNumber(record.get(colY))) {
					loc.setAttributeValue("position", "POINT(" + record.get(colX).trim() + " " + record.get(colY).trim() + ")");
				}

				// An observation is made when any observation column was mapped for this row;
				// otherwise one is titled and typed from the chosen keytable record, if one was
				// set.
				if (!obsProps.isEmpty()) {
					obs = (CmsObservation) project.createElement("observation");
					obs.setLocation(loc);
					obs.setNumber(loc.getNextObservationNumber());
					obs.setAttributes(obsProps);
				} else {
					if (createStandardObservation!=null) {
						obs = (CmsObservation) project.createElement("observation");
						obs.setLocation(loc);
						obs.setNumber(loc.getNextObservationNumber());
						obs.setAttributeValue("title", createStandardObservation.term);						
						obs.getKeyAttribute("type").setValue(createStandardObservation.id);
					}
				}
				
				if (filename!=null && !"null".equals(filename)  && folder!=null && isInsideFolder(folder, filename)) {
					UploadItem item=null;
					// The file goes to the observation when observations hold images and one
					// exists, to the location when they do not, and is dropped otherwise.
					if (settings.getImageForObservation() && obs!=null) {
						item=obs.getUploadAttribute("files").addUpload(new File(folder,filename));
					} else if (!settings.getImageForObservation()) {
						item=loc.getUploadAttribute("files").addUpload(new File(folder,filename));
					}
					if (item!=null && filecomment!=null) {
						item.setFileComment(filecomment);
					}
				}
								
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
