/*
 * Imports locations, observations and attached files from a delimited text file into the current
 * project. readCsvFile detects the delimiter, loads every row and takes the first row as column
 * titles. setColumnMapping maps titles to attribute references by column index, so it must run
 * after reading. importData then walks the data rows, finds or creates one location per row, fills
 * its attributes, optionally links a plan, position, observation and upload, and saves.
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
import java.util.UUID;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class ThemisCsvImporter {
	ThemisApplication app=ThemisApplication.getInstance();
	ThemisSettings settings=app.getSettings();
	ThemisProject project=app.getProject();
	
	ArrayList<String> columnTitles=new ArrayList<String>();
	/**
	 * Holds every parsed row once readCsvFile has run, with the header row at index 0.
	 */
	List<CSVRecord> records=null;
	
	//column mapping
	int colX=-1;
	int colY=-1;
	int colTitle=-1;
	int colUUID=-1;
	
	/**
	 * Column index to attribute for every mapped column except the x and y position columns.
	 */
	HashMap<Integer, AttributeReference> mapping=new HashMap<Integer, AttributeReference>();
	KeytableRecord createStandardObservation=null;
	File folder=null;
	boolean useTitleForIdent=false;
	
	public void setCreateStandardObservation(KeytableRecord rec) {
		this.createStandardObservation=rec;
	}
	public void setColumnMappingX(int columnIndex) {
		this.colX=columnIndex;
	}
	
	public void setColumnMappingY(int columnIndex) {
		this.colY=columnIndex;
	}
	
	public void setColumnMapping(String col, AttributeReference att) {
		// A title not found in the header gives index -1.
		int idx=columnTitles.indexOf(col);
		
		switch (att.getCode().toLowerCase()) {
			case "location.position-x":
				this.setColumnMappingX(idx);
				break;
				
			case "location.position-y":
				this.setColumnMappingY(idx);
				break;
				
			case "location.title":
				this.colTitle=idx;
				break;
			case "location.uuid":
				this.colUUID=idx;
				break;
			
		}
		
		// Position columns stay out of the attribute map because they are written only as a
		// combined POINT value; all other codes, title and uuid included, are also imported as
		// attributes.
		switch (att.getCode().toLowerCase()) {
			case "location.position-x":
			case "location.position-y":
				break;
				
			case "location.title":
			case "location.uuid":
				mapping.put(idx, att);
				break;
				
			default:
			mapping.put(idx, att);
			break;
		}
	}
	
	public void setColumnMapping(HashMap<String, AttributeReference> mapping) {
		// Only the attribute map is cleared; colX, colY, colTitle and colUUID keep earlier indexes
		// unless they are remapped.
		this.mapping.clear();
		for (String col:mapping.keySet()) {
			setColumnMapping(col,mapping.get(col));
		}
	}
	public void readCsvFile(File f) throws IOException {
		// The file's folder is the base for resolving the upload file names given in the rows.
		folder=f.getParentFile();
		char del = getCsvDelimiter(f);
		CSVFormat csvFileFormat = CSVFormat.EXCEL.withDelimiter(del);		
		try (FileReader reader=new FileReader(f);
				CSVParser csvFileParser = new CSVParser(reader,csvFileFormat)) {
			// The whole file is parsed into memory at once.
			records = csvFileParser.getRecords();
		}

		CSVRecord header=records.get(0);
		columnTitles.clear();
		Iterator<String> iter=header.iterator();
		while (iter.hasNext()) {
			columnTitles.add(iter.next());
		}
	}

	private char getCsvDelimiter(File f) throws FileNotFoundException, IOException {
		BufferedReader br=new BufferedReader(new FileReader(f));
		String ln=br.readLine();
		br.close();
		
		// Each split gives the field count that delimiter would produce, and the largest count
		// wins. Ties go to semicolon or comma rather than tab, and to comma rather than semicolon.
		// E.g. the header a;b;c counts 1, 3, 1 and picks ';'.
		int delTabCount=ln.split("\t").length;
		int delSemicolCount=ln.split(";").length;
		int delCommaCount=ln.split(",").length;
		
		if (delTabCount>Math.max(delSemicolCount,delCommaCount)) return '\t';
		if (delSemicolCount>delCommaCount) return ';';
		return (',');
	}

	public ArrayList<String> getColumnTitles() {
		return columnTitles;
	}
	
	public boolean hasCoordinates() {
		return colX>0 && colY>0;
	}

	public int getSize() {
		// The count includes the header row.
		return records.size();
	}
	
	/**
	 * @return false when a record or a value of a record could not be imported
	 */
	public boolean importData(ProgressHandler ph) {
		// With only a header row, or nothing read, there is nothing to import, and this counts as
		// success.
		if (records==null || records.size()<2) return true;
		
		boolean errorFound=false;
		ArrayList<String> errorMessages=new ArrayList<String>();
		ArrayList<CmsElementSummary> plans = project.getPlans();
		// Plan names in the file are matched by plan title; with duplicate titles the plan listed
		// last wins.
		HashMap<String, Long> planIds=new HashMap<String, Long>();
		for (CmsElementSummary plan:plans) {
			planIds.put(plan.getTitle(), plan.getId());
		}
		
		
		long planid=-1;
		String filename=null;
		String filecomment=null;
		boolean ignoreAttributeError=false;
		
		int count=records.size()-1;
		for (int ii=1;ii<records.size();ii++) {
			try {
				// Progress numbers run from 1 to the data row count, e.g. "Import 3 von 10" for
				// the third data row.
				ph.progress("Import "+ii+" von "+count, ii);
				CSVRecord record=records.get(ii);
				
				CmsLocation loc;
				// With title identification enabled and a title column mapped, an existing
				// location is loaded when the datastore returns an id above 0 and a new one is
				// created otherwise. With a uuid column the location is loaded by uuid. Otherwise
				// every row creates a new location.
				if (useTitleForIdent && colTitle>=0) {
					long locId=project.getDatastorage().getElementId(record.get(colTitle), "location");
					if (locId>0) {
						loc=(CmsLocation)project.loadElement(locId, project.getUser());
					} else {
						loc=(CmsLocation)project.createElement("location");

					}
				} else if (colUUID>=0) {
					// A uuid that loads something other than a location skips the row without
					// marking an error; a malformed uuid throws and marks one.
					UUID uuid=UUID.fromString(record.get(colUUID));
					CmsElement e = project.loadElement(uuid, project.getUser());
					if (e instanceof CmsLocation) {
						loc=(CmsLocation)e;
					} else {
						//This uuid doesn't point to a location!
						continue;
					}
				} else {
					loc=(CmsLocation)project.createElement("location");
				}
				
				//create new observation
				CmsObservation obs=null;
				
				Properties locProps=new Properties();
				Properties obsProps=new Properties();
				
				// Reset for each row so that a plan, file or comment from the previous row is not
				// carried over.
				planid=-1;
				filename=null;
				filecomment=null;
				
				for (int columnIndex:mapping.keySet()) {
					AttributeReference att = mapping.get(columnIndex);
					switch (att.attributecode) {
						case "plan":
							// A plan name that is not found gives -1, so no plan relation is
							// added.
							Long planidLong = planIds.get(record.get(columnIndex));
							planid=planidLong==null?-1:planidLong;
							ignoreAttributeError=true;
							break;
							
						case "upload-file":
							filename=record.get(columnIndex);
							break;
							
						case "upload-comment":
							filecomment=record.get(columnIndex);
							break;
							
						default:
							CmsElement def = project.getDefaultElement(att.elementtype);
							if (def.hasAttribute(att.attributecode)) {
								if (def.getAttribute(att.attributecode).isNumber() && !Util.isNumber(record.get(columnIndex))) {
									errorMessages.add(project.getResourceText("error.csv-import.numberformatexception")+" ["+(ii+1)+"]");
									errorFound=true;
									break;
								}
							}
							// Values mapped to any other element type are not stored.
							if (att.elementtype.equals("location")) {
								locProps.put(att.attributecode, record.get(columnIndex));
							} else if (att.elementtype.equals("observation")) {
								obsProps.put(att.attributecode, record.get(columnIndex));
							}
							
							break;
					}
				}
				
				loc.setAttributes(locProps);
				if (planid>0) loc.getRelationAttribute("plan").add(planid);
				// Coordinates are stored as the location's position on its plan, so only with a plan.
				if (planid>0 && colX>=0 && colY>=0 && Util.isNumber(record.get(colX)) && Util.isNumber(record.get(colY))) {
					// E.g. x "12.5 " and y " 3" become "POINT(12.5 3)".
					loc.setAttributeValue("position", "POINT(" + record.get(colX).trim() + " " + record.get(colY).trim() + ")");
				}
				
				// The observation gets the mapped observation values if there are any. Otherwise,
				// when a standard record is set, it is titled with the record's term and typed
				// with its id. If neither applies, no observation is created.
				if(!obsProps.isEmpty()) {
					obs = (CmsObservation) project.createElement("observation");
					obs.setLocation(loc);
					obs.setNumber(loc.getNextObservationNumber());
					obs.setAttributes(obsProps);
				} else if(createStandardObservation!=null) {
					obs = (CmsObservation) project.createElement("observation");
					obs.setLocation(loc);
					obs.setNumber(loc.getNextObservationNumber());
					obs.setAttributeValue("title",createStandardObservation.term);
					obs.getKeyAttribute("type").setValue(createStandardObservation.id);
				}
				
				File uploadFile=null;
				// The literal text "null" counts as no file.
				if (filename!=null &&  !"null".equals(filename) && folder!=null) {
					uploadFile=resolveUploadFile(filename);
					// A name that resolves outside the import folder is not attached and marks the
					// import as failed.
					if (uploadFile==null) errorFound=true;
				}
				if (uploadFile!=null) {
					UploadItem item=null;
					// With the image-for-observation setting on, the file goes to the observation
					// and is dropped when there is none; with it off, the file goes to the
					// location.
					if (settings.getImageForObservation() && obs!=null) {
						item=obs.getUploadAttribute("files").addUpload(uploadFile);
					} else if (!settings.getImageForObservation())
						item=loc.getUploadAttribute("files").addUpload(uploadFile);

					if (item !=null && filecomment!=null)
						item.setFileComment(filecomment);
				}
					
				// The location is saved before the observation that was linked to it above.
				loc.save();
				if (obs!=null) obs.save();
			} catch (NumberFormatException ex) {
				// Any exception fails only the current row and the loop goes on with the next one;
				// the row stays unsaved if the exception came before the saves.
				errorFound=true;
			} catch (Exception ex) {
				errorFound=true;
			}
		}
		return !errorFound;
	}
	
	private File resolveUploadFile(String filename) throws IOException {
		// Canonical paths resolve ".." and links, so e.g. "img/a.jpg" stays inside the folder and
		// is returned, while "../a.jpg" leaves it and gives null.
		File file=new File(folder,filename);
		File base=folder.getCanonicalFile();
		if (!file.getCanonicalFile().toPath().startsWith(base.toPath())) return null;
		return file;
	}
	
}
