package at.grid.themis.ontology.template;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.Util;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.apache.poi.ss.usermodel.CellStyle;

/**
 * Reads the built-in demo templates and unpacks project, project template and report template
 * resources. It also knows the per-file-version column layout of the template tables and queries
 * the existing groups and templates.
 */
public class TemplateManager {

	public static final int CURRENT_FILE_VERSION=19;
	public static final int PROJECT=0;
	public static final int PROJECTTEMPLATE=1;
	public static final int REPORTTEMPLATE=2;
	ThemisProject project;

	ThemisApplication app;
	HashMap<String, Integer> colGroup=new HashMap<String, Integer>();
	HashMap<String, Integer> colLocation=new HashMap<String, Integer>();
	HashMap<String, Integer> colObservation=new HashMap<String, Integer>();
	HashMap<String, Integer> colMeasure=new HashMap<String, Integer>();
	HashMap<String, Integer> colContact=new HashMap<String, Integer>();
	HashMap<String, Integer> colDocument=new HashMap<String, Integer>();
	HashMap<String, Integer> colIcon=new HashMap<String, Integer>();
	int lastEditColumn=22;

	ArrayList<CellStyle> cellstyles=new ArrayList<CellStyle>();
	boolean ignoreDisclaimer=false;
	boolean internalRead=false;

	ArrayList<TemplateDescription> projekte=new ArrayList<TemplateDescription>();
	ArrayList<TemplateDescription> projektvorlagen=new ArrayList<TemplateDescription>();
	ArrayList<TemplateDescription> protokollvorlagen=new ArrayList<TemplateDescription>();

	private ArrayList<String> zipEntries=new ArrayList<String>();
	private String iconfoldername="icons/";
	private String documentsfoldername="documents/";

	private boolean templateMatchByTitle=false;
	private boolean removeMissingAfterLoad=false;
	ArrayList<Long> missingTemplateIds=new ArrayList<Long>();

	private int colUUID;
	boolean overwriteUUIDalreadyInUse=false;
	boolean createnewUUIDalreadyInUse=false;
	boolean ignoreUUIDalreadyInUse=false; 

	private Properties loadResult=new Properties();
	// Filter for import
	private boolean withTemplates=true;
	private boolean withDocuments=true;
	private boolean withContacts=true;
	private boolean withIcons=true;
	private boolean withKeytables=true;
	private boolean withSettings=true;
	// Counters
	private int countTemplate;
	private int countForm;
	private int countIcon;
	private int countContact;
	private int countDocument;
	private int countReportTemplate;

	public TemplateManager(ThemisApplication app, ThemisProject project) {
		this.app=app;
		this.project=project;
	}

	private ThemisSettings getSettings() {
		return app.getSettings();
	}

	/**
	 * Each list is cleared before it is refilled, so repeated calls do not duplicate entries.
	 */
	public void readInternalTemplates() {
		// Add demo packs 
		DemoPackManager demo=DemoPackManager.getInstance();
		projekte.clear();
		projekte.addAll(demo.getProjects());
		projektvorlagen.clear();
		projektvorlagen.addAll(demo.getProjectTemplates());
		protokollvorlagen.clear();
		protokollvorlagen.addAll(demo.getProtokollTemplates());
	}

	/**
	 * Extracts every entry of the description's ZIP resource into folder, creating it if needed.
	 * Returns td on success, or null after logging or showing the error.
	 */
	public TemplateDescription unpackProject(TemplateDescription td, File folder) {
		try {
			URL url=td.getURL();
			if(url==null) {
				app.getDialog().showErrorDialog(project.getResourceText("info.unpack-failed") );
				return null;
			}
			// Entry names are decoded as Cp437, the classic ZIP name encoding. Otherwise names
			// that are not valid UTF-8 would make getNextEntry throw.
			ZipInputStream zis = new ZipInputStream(url.openStream(),Charset.forName("Cp437"));
			FileOutputStream fos=null;
			byte[] buffer = new byte[2048];
			ZipEntry entry;
			folder.mkdirs();
			while ((entry = zis.getNextEntry()) != null) {
				if(entry.isDirectory()) {
					// The first directory entry met in the archive becomes the description's show
					// value. This happens only if show was not already set.
					if(td.show==null) td.setShow(entry.getName());
					File dir=resolveEntry(folder, entry.getName());
					dir.mkdirs();
					continue;
				}
				try {
					File f=resolveEntry(folder, entry.getName());
					f.getParentFile().mkdirs();
					fos = new FileOutputStream(f);
					int len=0;
					while ((len = zis.read(buffer)) > 0) {
						fos.write(buffer, 0, len);
					}
					fos.close();
				} catch (IOException e) {
					project.getLogger().severe("Error while unpacking ZIP: "+e.getMessage());
					// Any failing entry aborts the whole unpack with null. Files already written
					// stay in the folder; the finally block still closes the current stream before
					// the return.
					return null;
				} catch (Exception e) {
					project.getLogger().severe("Error while unpacking ZIP: "+e.getMessage());
					return null;
				} finally {
					if(fos!=null)	fos.close();
				}
			}
		} catch (IOException e) {
			app.getDialog().showErrorDialog(project.getResourceText("info.unpack-failed"), e );
			return null;
		}
		return td;
	}

	/**
	 * Test licenses are refused before anything is written. Otherwise the resource is staged in a
	 * temp folder named after the project element's UUID, or the current time in milliseconds when
	 * there is no project element. The staged files are then copied into projectfolder and the
	 * temp folder is deleted.
	 */
	public boolean unpackProjecttemplate(TemplateDescription td, File projectfolder) {
		try {
			if(app.getLicense().isTestLicense()) {
				app.getDialog().showWarningDialog("warning.testlicense.noiconsave");
				return false;
			}
			CmsElement projectelement=app.getProject().getProjectElement();
			String uuidString=null;

			if(projectelement!=null) uuidString=app.getProject().getProjectElement().getUUID().toString();
			else uuidString=Long.toString(new Date().getTime()); 
			
			// Unpack to project temp dir...
			File folder=new File(app.getApplicationDataTempFolder(), uuidString);
			project.getFileAccess().mkdirs(folder);
			URL url=td.getURL();
			project.getLogger().fine("extracting template XLSX file from ZIP: "+td.file);
			FileOutputStream fos=new FileOutputStream(new File(folder, td.file+".xlsx")); 
			Util.copy(url.openStream(), fos);
			
			fos.close();
			URL url2=td.getURL();
			if(url2!=null) {
				ZipInputStream zis = new ZipInputStream(url2.openStream(),Charset.forName("Cp437"));
				byte[] buffer = new byte[2048];
				ZipEntry entry;
				while ((entry = zis.getNextEntry()) != null) {
					project.getLogger().fine("extracting file from ZIP: "+entry.getName());
					if(entry.isDirectory()) {
						project.getFileAccess().mkdirs(resolveEntry(folder, entry.getName()));
						continue;
					}
					try {
						File f=resolveEntry(folder, entry.getName());
						project.getFileAccess().mkdirs(f.getParentFile());
						fos = new FileOutputStream(f);
						int len=0;
						while ((len = zis.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
						}
						fos.close();
					} catch (IOException e) {
						app.getDialog().showErrorDialog(project.getResourceText("info.unpack-failed"), e );
						project.getLogger().severe("Error while unpacking ZIP: "+e.getMessage());
						return false;
					} catch (Exception e) {
						app.getDialog().showErrorDialog(project.getResourceText("info.unpack-failed"), e );
						project.getLogger().severe("Error while unpacking ZIP: "+e.getMessage());
						return false;
					} finally {
						if(fos!=null)	fos.close();
					}
				}
			}		
			// Move files 
			project.getFileAccess().copy(folder, projectfolder);
			project.getFileAccess().delete(folder);
		} catch (IOException e) {
			app.getDialog().showErrorDialog(project.getResourceText("info.unpack-failed"), e );
			return false;
		}
		return true;
	}

	/**
	 * Resolves a ZIP entry name against the target folder and rejects any name whose canonical
	 * path leaves it, for example through "../" segments or an absolute name. The check runs
	 * before any file is created, so a rejected entry writes nothing.
	 */
	private static File resolveEntry(File folder, String name) throws IOException {
		File f=new File(folder, name);
		String base=folder.getCanonicalPath();
		String path=f.getCanonicalPath();
		// The separator is appended so that a sibling folder sharing the prefix fails the check.
		// For base "/tmp/x", "/tmp/x2/a" must not pass. A name resolving to the folder itself is
		// still allowed through the equality test.
		String prefix=base.endsWith(File.separator) ? base : base+File.separator;
		if(!path.equals(base) && !path.startsWith(prefix)) {
			throw new IOException("ZIP entry outside of target folder: "+name);
		}
		return f;
	}

	public boolean unpackReporttemplate(TemplateDescription td, File folder) {
		try {
			URL url=td.getURL();
			FileOutputStream fos=new FileOutputStream(new File(folder, td.file+".xlsx")); 
			Util.copy(url.openStream(), fos);
			fos.close();
		} catch (IOException e) {
			app.getDialog().showErrorDialog(project.getResourceText("info.unpack-failed"), e );
			return false;
		}
		return true;
	}


	/**
	 * Returns the live list, not a copy. Changes made by callers change this manager's state.
	 */
	public ArrayList<TemplateDescription> getProjectTemplates() {
		return projektvorlagen;
	}

	public ArrayList<TemplateDescription> getProtokollTemplates() {
		return protokollvorlagen;
	}

	public ArrayList<TemplateDescription> getProjects() {
		return projekte;
	}


	public boolean isIgnoreDisclaimer() {
		return ignoreDisclaimer;
	}

	public void setIgnoreDisclaimer(boolean ignoreDisclaimer) {
		this.ignoreDisclaimer = ignoreDisclaimer;
	}


	/**
	 * Initialize hashmaps with column header names and corresponding column position for all templates
	 * Depending on the given version
	 * @param fileversion
	 */
	private void createColumnSpecification(int fileversion) {

		// Column of the UUID, not available before version 11
		colUUID=4;
		// A value of -1 marks files without a UUID column.
		if(fileversion<11) colUUID=-1;

		// GROUPS TABLE
		colGroup.clear();
		colGroup.put("title", 2);
		if(fileversion>=11) {
			colGroup.put("meta_uuid", 4);
		}
		else if(fileversion>=4) {
			colGroup.put("meta_lastedit", 4);
		}
		if(fileversion>=9) {
			colGroup.put("description", 3);
			colGroup.put("chapter", 5);
		}

		// LOCATION TABLE
		int cc=1;
		colLocation.clear();
		colLocation.put(fileversion>=12?"title":"title", ++cc);
		colLocation.put(fileversion>=12?"description":"description", ++cc);
		if(fileversion>=11) {
			colLocation.put("meta_uuid", ++cc);
		}
		else if(fileversion>=4) {
			colLocation.put("meta_lastedit", ++cc);
		}

		if(fileversion>=12) colLocation.put("prefixsuffix", ++cc);
		if(fileversion>=12) colLocation.put("suffix", ++cc);
		colLocation.put(fileversion>=12?"text1":"code", ++cc);
		colLocation.put(fileversion>=12?"text2":"code2", ++cc);
		if(fileversion>=12) {colLocation.put("text3", ++cc);}

		if(fileversion>=12) colLocation.put("text4", ++cc);
		if(fileversion>=12) colLocation.put("longtext1", ++cc);

		if(fileversion>=12) colLocation.put("longtext2", ++cc);

		if(fileversion>=12) colLocation.put("longtext3", ++cc);
		if(fileversion>=12) colLocation.put("longtext4", ++cc);

		if(fileversion>=4) {colLocation.put(fileversion>=12?"barcode":"barcode", ++cc);}

		colLocation.put(fileversion>=12?"list1":"list1", ++cc);

		if(fileversion>=5) {colLocation.put(fileversion>=12?"list2":"list2", ++cc);}

		if(fileversion>=12) colLocation.put("list3", ++cc);
		if(fileversion>=12) colLocation.put("list4", ++cc);
		
		// New 4 DATES
		if(fileversion>=12) colLocation.put("date1", ++cc);
		if(fileversion>=12) colLocation.put("date2", ++cc);
		if(fileversion>=12) colLocation.put("date3", ++cc);
		if(fileversion>=12) colLocation.put("date4", ++cc);
		// New 4 BOOLEAN
		if(fileversion>=12) colLocation.put("boolean1", ++cc);
		if(fileversion>=12) colLocation.put("boolean2", ++cc);
		if(fileversion>=12) colLocation.put("boolean3", ++cc);
		if(fileversion>=12) colLocation.put("boolean4", ++cc);

		if(fileversion<=11) {
			colLocation.put("quantity", ++cc);
			colLocation.put("dimwidth", ++cc);
			colLocation.put("dimheight", ++cc);
			colLocation.put("dimdiameter", ++cc);
			colLocation.put("dimarea", ++cc);
			colLocation.put("icon_title", ++cc);
			colLocation.put("icon_file", ++cc);
		}
		if(fileversion>=12) colLocation.put("icon", ++cc);

		if(fileversion>=5) colLocation.put(fileversion>=12?"showalways":"showalways", ++cc);
		if(fileversion>=6 && fileversion<=11) {
			colLocation.put("prenumber", ++cc);
			colLocation.put("postnumber", ++cc);
		}
		
		colLocation.put(fileversion>=12?"documents":"infos", ++cc);

		// TABLE OBSERVATIONEN
		colObservation.clear();
		// Version 1 has a fixed layout with no lastedit or UUID column.
		if(fileversion==1) {
			colObservation.put("title", 2);
			colObservation.put("description", 3);
			colObservation.put("code", 4);
			colObservation.put("observationtype", 5);
			colObservation.put("topic", 6);
			colObservation.put("priority", 7);
			colObservation.put("quantity", 8);
			colObservation.put("responsible", 9);
			colObservation.put("duedate", 10);
			colObservation.put("idrepeat", 11);
			colObservation.put("done", 12);
			colObservation.put("infos", 13);
		}
		else {
			// Worked example for version 8: title 2, description 3, meta_lastedit 4, code 5,
			// freetext1 to langtext2 6 to 10, measure 11, topic 12, observationtype 13, priority
			// 14, duedate 15, repeat 16, done 17, responsible 18, quantity 19 and infos 20.
			cc=1;
			colObservation.put(fileversion>=12?"title":"title", ++cc);
			colObservation.put(fileversion>=12?"description":"description", ++cc);

			if(fileversion>=11) {
				colObservation.put("meta_uuid", ++cc);
			}
			else if(fileversion>=4) {
				colObservation.put("meta_lastedit", ++cc);
			}
			
			colObservation.put(fileversion>=12?"text1":"code", ++cc);
			if(fileversion>=7) {
				// New column FREETEXT1
				colObservation.put(fileversion>=12?"text2":"freetext1", ++cc);
				// New column FREETEXT2
				colObservation.put(fileversion>=12?"text3":"freetext2", ++cc);
				// New column FREETEXT3
				colObservation.put(fileversion>=12?"text4":"freetext3", ++cc);
				// New column LANGTEXT1
				colObservation.put(fileversion>=12?"longtext1":"langtext1", ++cc);
				// New column LANGTEXT2
				colObservation.put(fileversion>=12?"longtext2":"langtext2", ++cc);
			}
			colObservation.put(fileversion>=12?"measure":"measure", ++cc);

			if(fileversion>=8) {
				colObservation.put(fileversion>=12?"list1":"topic", ++cc);
				colObservation.put(fileversion>=12?"list2":"observationtype", ++cc);
				colObservation.put(fileversion>=12?"list3":"priority", ++cc);
			} else {
				// Before version 8 the three list columns come as observationtype, topic,
				// priority. From version 8 on the order is topic, observationtype, priority.
				if(fileversion<8) colObservation.put(fileversion>=12?"text1":"observationtype", ++cc);
				if(fileversion<8) colObservation.put(fileversion>=12?"text2":"topic", ++cc);
				if(fileversion<8) colObservation.put(fileversion>=12?"text3":"priority", ++cc);
			}
			
			if(fileversion>=3 && fileversion<7) {
				// New column FREETEXT1
				colObservation.put("freetext1", ++cc);
				// New column FREETEXT2
				colObservation.put("freetext2", ++cc);
				// New column FREETEXT3
				colObservation.put("freetext3", ++cc);
			}

			
			if(fileversion>=15) {
				colObservation.put(fileversion>=12?"float1":"float1", ++cc);
				colObservation.put(fileversion>=12?"float2":"float2", ++cc);
				colObservation.put(fileversion>=12?"float3":"float3", ++cc);
				colObservation.put(fileversion>=12?"float4":"float3", ++cc);
			}

			if(fileversion<=11) {
				colObservation.put(fileversion>=12?"duedate":"duedate", ++cc);
			}
			colObservation.put(fileversion>=12?"repeat":"repeat", ++cc);

			if(fileversion>=12) colObservation.put("repeatunit", ++cc);
			colObservation.put(fileversion>=12?"done":"done", ++cc);
			
			colObservation.put(fileversion>=12?"responsible":"responsible", ++cc);

			if(fileversion<=11) {
				colObservation.put("quantity", ++cc);
			}
			colObservation.put("infos", ++cc);
		}

		// TABLE MEASUREMENT VALUES
		cc=1;
		colMeasure.clear();
		colMeasure.put("title", ++cc);
		colMeasure.put("measure", ++cc);
		if(fileversion>=11) {
			colMeasure.put("meta_uuid", ++cc);
		}
		else if(fileversion>=4) {
			colMeasure.put("meta_lastedit", ++cc);
		}

		// TABLE CONTACTS
		colContact.clear();
		// Unlike the tables above, contacts, icons and documents start at column 1, and their
		// layout does not depend on the version.
		colContact.put("name", 1);
		colContact.put("tel", 2);
		colContact.put("email", 3);
		// TABLE ICONS
		colIcon.clear();
		colIcon.put("title", 1);
		colIcon.put("file", 2);
		// TABLE DOCUMENTS
		colDocument.clear();
		colDocument.put("title", 1);
		colDocument.put("comment", 2);
		colDocument.put("documenttype", 3);
		colDocument.put("date", 4);
		colDocument.put("files", 5);
	}

	/**
	 * Get a hashmap with existing groups below the given parent group, mapping their title or UUID to their ID.
	 * A parent of -99 selects all groups, a parent &lt;= 0 selects the groups without parent.
	 * @param idparent
	 * @param useUUID
	 * @return
	 */
	private HashMap<String, Long> loadExistingGroups(long idparent, boolean useUUID) {
		// The parent is a long concatenated into the SQL, so no quoting is needed. A positive
		// parent selects its children; 0 or a negative value selects groups with a null or
		// non-positive parent.
		String parentWhere=(idparent>0 ? (" AND t.parentgroup = "+idparent) :
			" AND (t.parentgroup IS NULL OR t.parentgroup <= 0)");
		// -99 drops the parent filter entirely, so all non-deleted groups are returned.
		if(idparent==-99) parentWhere="";
		List<DataRecord> recs=project.getDatastorage().executeQuery("SELECT t.idelement,t.titel,e.uuid FROM tdtaelelocationgroup AS t INNER JOIN tdtaElement AS e ON (t.idelement=e.idelement) WHERE (not e.deleted "
				+parentWhere+") ", true).getResult();

		HashMap<String, Long> map=new HashMap<String, Long>();

		for(DataRecord rec:recs) {
			if(useUUID) {
				// When two rows share a UUID or trimmed title, the later row overwrites the
				// earlier one. Only one ID per key survives.
				map.put(rec.get("uuid"), rec.getLong("idelement"));
			}
			else {
				map.put(rec.get("titel").trim(), rec.getLong("idelement"));
			}
		}
		return map;
	}

	/**
	 * Get a hashmap with existing location templates of the given group, mapping their title or UUID to their ID.
	 * A group &lt; 0 selects the templates without group.
	 * @param lastgroup
	 * @param useUUID
	 * @return
	 */
	private HashMap<String, Long> loadExistingLocationTemplates(long lastgroup, boolean useUUID) {
		List<DataRecord> recs=project.getDatastorage().executeQuery("SELECT t.idelement,t.titel,t.idgroup,e.uuid FROM tdtaelelocationtemplate AS t INNER JOIN tdtaElement AS e ON (t.idelement=e.idelement) WHERE (not e.deleted) AND idgroup "
				+(lastgroup<0 ? " IS NULL" : " = "+Long.toString(lastgroup)), true).getResult();
		HashMap<String, Long> map=new HashMap<String, Long>();
		for(DataRecord rec:recs) {
			if(useUUID) {
				map.put(rec.get("uuid"), rec.getLong("idelement"));
			}
			else {
				map.put(rec.get("titel").trim(), rec.getLong("idelement"));
			}
		}
		return map;
	}


	/**
	 * Get a hashmap with existing templates inside group in the table with their ID connected to the title or uuid
	 * A group &lt; 0 selects the templates without group.
	 * @param lastgroup
	 * @param useUUID
	 * @return
	 */
	private HashMap<String, Long> loadExistingGroupObservationTemplates(long lastgroup, boolean useUUID) {
		List<DataRecord> recs=project.getDatastorage().executeQuery("SELECT t.idelement,t.title,t.idlocation,t.idlocationgroup,e.uuid FROM tdtaeleobservationtemplate AS t INNER JOIN tdtaElement AS e ON (t.idelement=e.idelement) WHERE (NOT e.deleted) AND (idlocationgroup "
				+(lastgroup<0 ? " IS NULL OR idlocationgroup<0)" : " = "+Long.toString(lastgroup)+")"),
				true).getResult();
		HashMap<String, Long> map=new HashMap<String, Long>();
		for(DataRecord rec:recs) {
			if(useUUID) {
				map.put(rec.get("uuid"), rec.getLong("idelement"));
			}
			else {
				map.put(rec.get("title").trim(), rec.getLong("idelement"));
			}
		}
		return map;
	}

	/**
	 * Get a hashmap with existing templates of the given location, mapping their title or UUID to their ID.
	 * A location &lt; 0 selects the templates without location.
	 * @param lastgroup
	 * @param useUUID
	 * @return
	 */

	private HashMap<String, Long> loadExistingObservationTemplates(long lastgroup, boolean useUUID) {
		String sql="SELECT t.idelement,t.title,t.idlocation,t.idlocationgroup,e.uuid FROM tdtaeleobservationtemplate AS t INNER JOIN tdtaElement AS e ON (t.idelement=e.idelement) WHERE (not e.deleted) AND idlocation "
				+(lastgroup<0 ? " IS NULL" : " = "+Long.toString(lastgroup));
		List<DataRecord> recs=project.getDatastorage().executeQuery(sql, true).getResult();
		HashMap<String, Long> map=new HashMap<String, Long>();
		for(DataRecord rec:recs) {
			if(useUUID) {
				map.put(rec.get("uuid"), rec.getLong("idelement"));
			}
			else {
				map.put(rec.get("title").trim(), rec.getLong("idelement"));
			}
		}
		return map;
	}

	/**
	 * Get a hashmap with all existing observation templates, mapping their UUID to their ID
	 * @return
	 */

	private HashMap<String, Long> loadExistingObservationTemplatesWithUUID() {
		String sql="SELECT t.idelement,t.title,t.idlocation,t.idlocationgroup,e.uuid FROM tdtaeleobservationtemplate AS t INNER JOIN tdtaElement AS e ON (t.idelement=e.idelement) WHERE (not e.deleted) ";
		List<DataRecord> recs=project.getDatastorage().executeQuery(sql, true).getResult();
		HashMap<String, Long> map=new HashMap<String, Long>();
		for(DataRecord rec:recs) {
			map.put(rec.get("uuid"), rec.getLong("idelement"));
		}
		return map;
	}
	
}
