/*
 * Imports rows supplied by a ThemisReaderGeneric, creating or updating locations and their
 * observations. Callers set the reader and the column mappings first; addMapping records which
 * columns carry location or observation UUIDs and the observation type, and runImport keeps those
 * columns out of the attribute properties. Rows whose UUIDs resolve to stored elements update
 * those elements, other rows create new ones, and plans are matched by building and title through
 * getPlanMap.
 */
package at.grid.themis.ontology.importer;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.UUID;

public class ThemisGenericImporter {

	ThemisApplication app=ThemisApplication.getInstance();
	ThemisSettings settings=app.getSettings();
	ThemisProject project=app.getProject();
	
	/**
	 * Column index to attribute; clearMapping resets it together with the special column indices.
	 */
	HashMap<Integer, AttributeReference> mapping = new HashMap<>();
	
	int idxObsUUID = -1;
	int idxObsType = -1;
	int idxLocUUID = -1;
	boolean createStandardObservation = false;
	String standardObservationTitle = null;
	long standardObservationType = -1;
	
	ThemisReaderGeneric reader;
	
	public void clearMapping() {
		mapping.clear();
		idxLocUUID = -1;
		idxObsUUID = -1;
		idxObsType = -1;
	}
	
	public void addMapping(int idx, AttributeReference att) {
		
		// UUID and observation type columns are remembered by index and still stored in mapping,
		// so runImport tells them apart by index.
		if ("uuid".equals(att.attributecode)) {			
			switch (att.elementtype) {
			case "observation":			
				idxObsUUID=idx;
				break;
			case "location":
				idxLocUUID=idx;
				break;
			default:
				break;
			
			}
		} else if ("type".equals(att.attributecode) && "observation".equals(att.elementtype)) {
			this.idxObsType=idx;
		}
		mapping.put(idx, att);
	}
	
	/**
	 * Keys each plan by building and title joined with #, so building A and plan EG give "A#EG"; a
	 * plan without a building is keyed by its title alone. A later duplicate key overwrites the
	 * earlier one.
	 */
	private HashMap getPlanMap() {
		
		HashMap<String, Long> planIds = new HashMap<String, Long>();					
		
		CmsBasicSearch s = new CmsBasicSearch(project, project.getUser(), "plan");		
		s.addSelectMeta();
		s.addElementJoin("plan", "plan");				
		s.addSelect("plan.sort", "sort");
		s.addSelect("plan.currentplanfile", "currentplanfile");
		
		CmsAttribute att=project.getDefaultElement("plan").getAttribute("building");
		s.addSelectRelationTerm(att);
		s.setSort("planbuilding,sort");
		
		for (DataRecord rec : s.search().getResult()) {
		
			String b = rec.getString("planbuilding");
			String p =rec.getString("plan.title");
			
			String b_p=b==null?p:b+"#"+p;
			
			planIds.put(b_p, rec.getLong("meta_id"));
					
		}	
		
		return planIds;
		
	}
	
	public void setObservationUUIDcolumn(int col) {
		idxObsUUID=col;
	}
	
	public void setLocationUUIDcolumn(int col) {
		idxLocUUID=col;
	}
	
	public void setObservationTypeColumn(int col) {
		idxObsType=col;
	}
	
	/**
	 * Turns on the standard observation used for rows that have no observation values.
	 */
	public void setCreateStandardObservation(String title, long type) {
		this.standardObservationTitle=title;
		this.standardObservationType=type;
		this.createStandardObservation=true;
	}
	
	public void setReader(ThemisReaderGeneric r) {
		reader=r;
	}
	
	public ThemisReaderGeneric getReader() {
		return reader;
	}
	
	public boolean isExcel() {
		// Excel input is recognised by the reader's class alone.
		return reader instanceof ThemisXlsxReader ;
	}
	
	private static boolean isInsideFolder(File folder, String filename) throws IOException {
		File base = folder.getCanonicalFile();
		return new File(base, filename).getCanonicalFile().toPath().startsWith(base.toPath());
	}
	
	/**
	 * @return false when a row could not be imported
	 */
	public boolean runImport(ProgressHandler ph) {

		boolean errorFound = false;
		CmsLocation loc = null;		
		CmsObservation obs = null;
		Properties locProps = new Properties();
		Properties obsProps = new Properties();
		long planid = -1;
		String filename = null;
		String filecomment = null;
		CmsElement def;
		app.getSettings().getTerm(ThemisSettings.Term.TypMangel);
		String kontrolle = app.getSettings().getTerm(ThemisSettings.Term.TypKontrolle);
		String information = app.getSettings().getTerm(ThemisSettings.Term.TypInformation);
		String aufgabe = app.getSettings().getTerm(ThemisSettings.Term.TypAufgabe);
		
		int count=0;
		ArrayList<String> record;
		
		HashMap<String, Long> planIds = getPlanMap();
		
		count = reader.getRecords().size();
	
		File folder=reader.getParentFolder();
		
		// Every record from the reader is data, so the loop starts at 0.
		for (int ii = 0; ii < count; ii++) {

			try {

				ph.progress("Import " + (ii+1) + " von " + count, ii);

				record =reader.getRecords().get(ii);
				
				String locUUID=null;
				String obsUUID=null;
				long obsType=-1;	
				String obsTitle=null;
				
				planid = -1;
				// The property sets are reused across rows and cleared here.
				locProps.clear();
				obsProps.clear();
							
								
				for (int columnIndex:mapping.keySet()) {
					
					AttributeReference att = mapping.get(columnIndex);
					if (att==null) continue;										

					switch (att.attributecode) {
						case "plan":
							Long planidLong=planIds.get(record.get(columnIndex));
							planid=planidLong==null?-1:planidLong;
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
									// A non-numeric value for a numeric attribute skips only this
									// column.
									if (!Util.isNumber(record.get(columnIndex))) {									
										continue;
									}								
								} 
							}
							
							if (columnIndex==idxLocUUID) {

								locUUID=record.get(columnIndex);
								
							} else	if (columnIndex==idxObsUUID) {
								
								obsUUID=record.get(columnIndex);
							} else if (columnIndex==idxObsType) {
								
								String obsTypeStr=record.get(columnIndex);
								
								// Short codes map case-insensitively: d or m to 1, k or c to 2, i
								// to 3, t or a to 4. Longer text must equal the configured
								// control, task or information term exactly; anything else becomes
								// 1.
								switch (obsTypeStr.toLowerCase()) {
								
									case "d":
									case "m":
										obsType=1;
										break;
									case "k":
									case "c":
										obsType=2;
										break;
									case "i":
										obsType=3;
										break;									
									case "t":
									case "a":
										obsType=4;
										break;				
									default:
										
										if (kontrolle.equals(obsTypeStr)) {
											obsType=2;
											break;
										}
										if (aufgabe.equals(obsTypeStr)) {
											obsType=4;
											break;
										}
										if (information.equals(obsTypeStr)) {
											obsType=3;
											break;
										}
										obsType=1;
										break;
								}
								
							} else if (att.elementtype.equals("location"))
								locProps.put(att.attributecode, record.get(columnIndex));
							else if (att.elementtype.equals("observation"))
								obsProps.put(att.attributecode, record.get(columnIndex));
							break;
					}
					
				}
				
				long locId=-1;
				if (locUUID!=null) {
					// UUID.fromString throws on malformed text, which fails the whole row.
					locId=project.getDatastorage().getElementId(UUID.fromString(locUUID));
				}				
				long obsId=-1;
				if (obsUUID!=null) {
					obsId=project.getDatastorage().getElementId(UUID.fromString(obsUUID));
				}
				
				// A stored location is loaded and updated, otherwise a new one is created; the
				// row's UUID is then written onto it, so a new location keeps the UUID from the
				// file.
				if (locId>=0) {
					loc= (CmsLocation) project.loadElement(locId, project.getUser());
				} else {
					loc= project.createLocation(-1);
				}
				
				loc.setAttributes(locProps);
				if (locUUID!=null) {
					loc.setUUID(locUUID);
				}
				
				if (planid>0) loc.getRelationAttribute("plan").add(planid);

				// The location is saved before any observation is built for it.
				loc.save();
				
				obs=null;

				boolean createObs=false;
				
				if (obsId>=0) {
					obs= (CmsObservation) project.loadElement(obsId, project.getUser());
				} else {
					// A new observation needs at least one non-empty observation value; without
					// one the standard observation settings decide, and their type and title
					// replace any read from the row.
					if (!obsProps.isEmpty()) {
						for (String k: obsProps.stringPropertyNames()) {
							if (!"".equals(obsProps.getProperty(k))) {
								createObs=true;
								break;
							}						
						}
					}
					if (!createObs) {
						createObs=this.createStandardObservation;
						obsType=this.standardObservationType;
						obsTitle=this.standardObservationTitle;						
					}
				}
				
				if (createObs) {
					obs = (CmsObservation) project.createElement("observation");
					obs.setLocation(loc);
					obs.setNumber(loc.getNextObservationNumber());
					// Defaults to type 1 and the title Beobachtung when no type or title was
					// given.
					if (obsType<0) obsType=1;
					obs.getKeyAttribute("type").setValue(obsType);
					if (obsTitle==null) obsTitle="Beobachtung";
					obs.setAttributeValue("title", obsTitle);						
					if (obsUUID!=null) {
						obs.setUUID(obsUUID);
					}					
				}
				
				if (obs!=null) {
					// Row values are applied to loaded observations too, so existing observations
					// are updated.
					obs.setAttributes(obsProps);
												
					// Files are attached only when the row ends up with an observation, even when
					// images are kept on locations.
					if (filename!=null && !"null".equals(filename) && folder!=null && isInsideFolder(folder, filename)) {
						UploadItem item=null;
						if (settings.getImageForObservation() && obs!=null) {
							item=obs.getUploadAttribute("files").addUpload(new File(folder,filename));
						} else if (!settings.getImageForObservation()) {
							item=loc.getUploadAttribute("files").addUpload(new File(folder,filename));
						}
						if (item!=null && filecomment!=null) {
							item.setFileComment(filecomment);
						}
						// The location was already saved above, so it is saved again to keep an
						// upload attached to it.
						if (item!=null && !settings.getImageForObservation()) {
							loc.save();
						}
					}
				}
								
				if (obs!=null) obs.save();

			} catch (Exception ex) {
				// A failed row is skipped and reported in the result; the stack trace appears only
				// in debug mode.
				errorFound = true;
				if (app.isDebugMode()) ex.printStackTrace();
			}

		}

		return !errorFound;
	}

}
