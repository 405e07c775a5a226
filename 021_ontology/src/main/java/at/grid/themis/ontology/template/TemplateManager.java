/*
 * Moves a project's template data between its element store and three outside forms: spreadsheet
 * workbooks, ZIP packages and an older XML format. It also answers lookups over location groups
 * and over location, observation and measure templates. Imports run through loadTemplatesFromXls,
 * which opens the workbook and reads the file version from the template sheet. It then rebuilds
 * the column maps for that version with createColumnSpecification and hands the attribute,
 * settings, icon, document, contact, list and text-template sheets to their loaders, each behind a
 * with… flag. Exports open a bundled workbook resource, build the version 19 column layout and
 * write header cells plus one row per element. Column maps, filter flags, UUID-conflict answers,
 * counters, loadResult and missingTemplateIds are instance fields that each entry point resets or
 * overwrites, so overlapping loads or saves on one instance would mix their state.
 */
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
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import at.grid.gui.Point;
import at.grid.themis.ontology.ColorOption;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.attribute.ThemisAttribute.Edit;
import at.grid.themis.ontology.settings.ThemisSettings.Term;
import java.awt.Color;
import at.grid.cms.content.Keytable;
import at.grid.cms.content.KeytableRecord;
import at.grid.cms.content.UploadItem;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.themis.ontology.element.CmsCompany;
import at.grid.themis.ontology.element.CmsIcon;
import at.grid.themis.ontology.element.CmsInfo;
import at.grid.themis.ontology.element.CmsLocationTemplate;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsObservationTemplate;
import java.util.Map;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import at.grid.themis.ontology.element.CmsLocationgroup;
import at.grid.themis.ontology.element.CmsMeasureTemplate;
import java.util.UUID;
import java.awt.image.BufferedImage;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipFile;
import javax.imageio.ImageIO;
import org.apache.poi.ss.usermodel.Row;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import org.jdom.Attribute;
import org.jdom.Element;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.element.CmsElementSummary;
import java.io.OutputStreamWriter;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * One instance is bound to one application and one project. Its fields carry column layouts,
 * import filters, counters and UUID-conflict answers from a public entry point into the private
 * helpers it calls, so helpers depend on the entry point having prepared that state first.
 */
public class TemplateManager {

	/**
	 * Newest workbook layout version. The save paths write the literal 19 into the version cells,
	 * and checkFileVersion compares against its own literal 19, so changing this constant alone
	 * changes neither reading nor writing.
	 */
	public static final int CURRENT_FILE_VERSION=19;
	public static final int PROJECT=0;
	public static final int PROJECTTEMPLATE=1;
	public static final int REPORTTEMPLATE=2;
	/**
	 * Project whose data storage, logger, elements, keytables and properties every load, save and
	 * lookup in this class reads or changes.
	 */
	ThemisProject project;

	ThemisApplication app;
	/**
	 * Maps from a column key to its 1-based sheet column, one map per row kind.
	 * createColumnSpecification clears and refills them for a file version; getRowProperties and
	 * the set…Row writers read them, so they only hold a valid layout after that call.
	 */
	HashMap<String, Integer> colGroup=new HashMap<String, Integer>();
	HashMap<String, Integer> colLocation=new HashMap<String, Integer>();
	HashMap<String, Integer> colObservation=new HashMap<String, Integer>();
	HashMap<String, Integer> colMeasure=new HashMap<String, Integer>();
	HashMap<String, Integer> colContact=new HashMap<String, Integer>();
	HashMap<String, Integer> colDocument=new HashMap<String, Integer>();
	HashMap<String, Integer> colIcon=new HashMap<String, Integer>();
	int lastEditColumn=22;

	/**
	 * Filled by readCellStyles with the styles found in columns 1 to 49 of a sheet's first data
	 * row before that sheet is written.
	 */
	ArrayList<CellStyle> cellstyles=new ArrayList<CellStyle>();
	/**
	 * When true, loadTemplatesFromXls skips the disclaimer prompt that version 4 and later
	 * workbooks may carry in row 3, column 7 of the template sheet.
	 */
	boolean ignoreDisclaimer=false;
	boolean internalRead=false;

	/**
	 * Template descriptions listed by readInternalTemplates; the getters below hand out these same
	 * list objects.
	 */
	ArrayList<TemplateDescription> projekte=new ArrayList<TemplateDescription>();
	ArrayList<TemplateDescription> projektvorlagen=new ArrayList<TemplateDescription>();
	ArrayList<TemplateDescription> protokollvorlagen=new ArrayList<TemplateDescription>();

	private ArrayList<String> zipEntries=new ArrayList<String>();
	/**
	 * Relative folder prefix written into icon path cells. saveTemplates replaces it with icons_
	 * plus the workbook's base name, so exported icon files sit beside the saved workbook and the
	 * cells point at them relatively.
	 */
	private String iconfoldername="icons/";
	/**
	 * Relative folder prefix for exported document files; saveDocuments sets it to documents_ plus
	 * the workbook's base name before any row is written.
	 */
	private String documentsfoldername="documents/";

	/**
	 * Copied from the settings at the start of each loadTemplatesFromXls. When true,
	 * loadTextTemplates matches rows by title even in version 11+ files that carry a UUID column.
	 */
	private boolean templateMatchByTitle=false;
	private boolean removeMissingAfterLoad=false;
	/**
	 * Ids of group, location, observation and measure templates that existed before a
	 * text-template load but were not saved by any row of it. Replaced by a fresh list at the
	 * start of each loadTextTemplates and exposed through getMissingTemplateIds.
	 */
	ArrayList<Long> missingTemplateIds=new ArrayList<Long>();

	/**
	 * 1-based column of the row UUID on the template sheet: 4 from version 11, -1 before, and
	 * loadTextTemplates reads no UUID at all when it is not positive.
	 */
	private int colUUID;
	/**
	 * Sticky answers from the UUID-conflict dialog in checkUUID. loadTextTemplates clears all
	 * three at its start, so a choice made during one import applies to the remaining rows of that
	 * import only.
	 */
	boolean overwriteUUIDalreadyInUse=false;
	boolean createnewUUIDalreadyInUse=false;
	boolean ignoreUUIDalreadyInUse=false; 

	/**
	 * Counts from the last import, keyed icon.new, icon.modified, icon.missing, text.new,
	 * text.modified and text.missing. Cleared at the start of loadTemplatesFromXls.
	 */
	private Properties loadResult=new Properties();
	// Filter for import
	private boolean withTemplates=true;
	/**
	 * All six filters start true. analyseTemplateFile clears withSettings and withKeytables when
	 * the workbook lacks their sheets, and the fluent setters below change any flag.
	 * loadTemplatesFromXls skips each sheet whose flag is false.
	 */
	private boolean withDocuments=true;
	private boolean withContacts=true;
	private boolean withIcons=true;
	private boolean withKeytables=true;
	private boolean withSettings=true;
	// Counters
	private int countTemplate;
	/**
	 * Row counts produced by analyseTemplateFile and read through the getters below. countForm and
	 * countReportTemplate are set to 0 by every analysis.
	 */
	private int countForm;
	private int countIcon;
	private int countContact;
	private int countDocument;
	private int countReportTemplate;

	public TemplateManager(ThemisApplication app, ThemisProject project) {
		this.app=app;
		this.project=project;
	}

	/**
	 * Asks the application for its settings on every call; nothing is cached here.
	 */
	private ThemisSettings getSettings() {
		return app.getSettings();
	}

	/**
	 * Refills the description lists from the DemoPackManager singleton. Each list is cleared
	 * before it is filled, so repeated calls don't duplicate entries, and projekte is always left
	 * empty.
	 */
	public void readInternalTemplates() {
		// Add demo packs 
		DemoPackManager demo=DemoPackManager.getInstance();
		projekte.clear();
		// DemoPackManager only lists project and report templates; there are no demo projects to add.
		projektvorlagen.clear();
		projektvorlagen.addAll(demo.getProjectTemplates());
		protokollvorlagen.clear();
		protokollvorlagen.addAll(demo.getProtokollTemplates());
	}

	/**
	 * Streams the ZIP behind td.getURL() into folder entry by entry and returns td on success or
	 * null on any failure. A null URL shows an error dialog and returns null. Entry names pass
	 * through resolveEntry, so an entry that resolves outside folder raises an IOException, is
	 * logged, and ends the unpack with null; files already written stay in place.
	 */
	public TemplateDescription unpackProject(TemplateDescription td, File folder) {
		try {
			URL url=td.getURL();
			if(url==null) {
				app.getDialog().showErrorDialog(project.getResourceText("info.unpack-failed") );
				return null;
			}
			// Entry names are decoded with code page 437, the charset the ZIP format uses for
			// names that are not flagged as UTF-8.
			ZipInputStream zis = new ZipInputStream(url.openStream(),Charset.forName("Cp437"));
			FileOutputStream fos=null;
			byte[] buffer = new byte[2048];
			ZipEntry entry;
			folder.mkdirs();
			while ((entry = zis.getNextEntry()) != null) {
				if(entry.isDirectory()) {
					// The first directory entry seen names td's show value, but only while show is
					// still null; later directories don't change it.
					if(td.show==null) td.setShow(entry.getName());
					File dir=resolveEntry(folder, entry.getName());
					dir.mkdirs();
					continue;
				}
				try {
					File f=resolveEntry(folder, entry.getName());
					// Parent folders are created for every file, because a ZIP may list files
					// without separate directory entries for their folders.
					f.getParentFile().mkdirs();
					fos = new FileOutputStream(f);
					int len=0;
					// Each read returns bytes of the current entry only and reports the end of
					// that entry, so each output file receives exactly its entry's bytes.
					while ((len = zis.read(buffer)) > 0) {
						fos.write(buffer, 0, len);
					}
					fos.close();
				} catch (IOException e) {
					project.getLogger().severe("Error while unpacking ZIP: "+e.getMessage());
					return null;
				} catch (Exception e) {
					project.getLogger().severe("Error while unpacking ZIP: "+e.getMessage());
					return null;
				} finally {
					// Runs on success and on both error returns; on success fos has already been
					// closed once above, and a second close of a FileOutputStream has no effect.
					if(fos!=null)	fos.close();
				}
			}
		} catch (IOException e) {
			// Catches failures outside the per-entry try, such as opening the URL stream or
			// advancing to the next entry.
			app.getDialog().showErrorDialog(project.getResourceText("info.unpack-failed"), e );
			return null;
		}
		return td;
	}

	/**
	 * Installs a project-template package into projectfolder. The package bytes behind td.getURL()
	 * are first copied unchanged to a file named td.file plus .xlsx, then the same package is
	 * extracted entry by entry next to it. All of this happens in a temp folder under the
	 * application's temp area, which is copied into projectfolder and deleted at the end. A test
	 * license gets a warning and false; any I/O failure shows an error dialog and returns false.
	 */
	public boolean unpackProjecttemplate(TemplateDescription td, File projectfolder) {
		try {
			if(app.getLicense().isTestLicense()) {
				app.getDialog().showWarningDialog("warning.testlicense.noiconsave");
				return false;
			}
			CmsElement projectelement=app.getProject().getProjectElement();
			String uuidString=null;

			// The temp folder is named after the project element's UUID, or after the current time
			// in milliseconds when no project element exists, so concurrent installs for different
			// projects use different folders.
			if(projectelement!=null) uuidString=app.getProject().getProjectElement().getUUID().toString();
			else uuidString=Long.toString(new Date().getTime()); 
			
			// Unpack to project temp dir...
			File folder=new File(app.getApplicationDataTempFolder(), uuidString);
			project.getFileAccess().mkdirs(folder);
			URL url=td.getURL();
			project.getLogger().fine("extracting template XLSX file from ZIP: "+td.file);
			// The package is stored byte for byte under the .xlsx name; no workbook parsing
			// happens here.
			FileOutputStream fos=new FileOutputStream(new File(folder, td.file+".xlsx")); 
			Util.copy(url.openStream(), fos);
			
			fos.close();
			// The URL is opened a second time because the first stream was consumed by the copy
			// above.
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
	 * Builds folder/name and compares canonical paths. The result must equal folder or start with
	 * folder plus a separator, otherwise an IOException is thrown. The separator suffix keeps a
	 * sibling such as /tmp/out2 from passing for base /tmp/out, and canonical resolution turns a
	 * name like ../x into a path outside base that fails the test.
	 */
	private static File resolveEntry(File folder, String name) throws IOException {
		File f=new File(folder, name);
		String base=folder.getCanonicalPath();
		String path=f.getCanonicalPath();
		String prefix=base.endsWith(File.separator) ? base : base+File.separator;
		if(!path.equals(base) && !path.startsWith(prefix)) {
			throw new IOException("ZIP entry outside of target folder: "+name);
		}
		return f;
	}

	/**
	 * Report templates are not extracted: the bytes behind td.getURL() are copied unchanged to
	 * folder/td.file plus .xlsx. Returns false after an error dialog if opening or writing fails.
	 */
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
	 * Returns the list object itself, not a copy, so a caller's changes are visible here and the
	 * next readInternalTemplates clears them.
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
		if(fileversion<11) colUUID=-1;

		// GROUPS TABLE
		colGroup.clear();
		// Group rows use fixed columns: title in 2, from version 9 description in 3 and chapter in
		// 5, and column 4 holds the UUID from version 11 or the last-edit date for versions 4 to
		// 10.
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
		// Location columns are numbered by the running counter cc, which starts at 1 so the first
		// key lands in column 2. Every optional key shifts all later keys right by one, so the put
		// order must follow the sheet's column order. Version 19 gives title 2, description 3,
		// meta_uuid 4, prefixsuffix 5, suffix 6, text1 to text4 in 7 to 10, longtext1 to 4 in 11
		// to 14, barcode 15, list1 to 4 in 16 to 19, dates 20 to 23, booleans 24 to 27, icon 28,
		// showalways 29, documents 30.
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
		// Versions up to 11 name these columns code and code2; from 12 they are text1 and text2.
		// loadTextTemplates later maps version 12+ keys to storage codes through the location
		// attributes.
		colLocation.put(fileversion>=12?"text1":"code", ++cc);
		colLocation.put(fileversion>=12?"text2":"code2", ++cc);
		if(fileversion>=12) {colLocation.put("text3", ++cc);}

		if(fileversion>=12) colLocation.put("text4", ++cc);
		if(fileversion>=12) colLocation.put("longtext1", ++cc);

		if(fileversion>=12) colLocation.put("longtext2", ++cc);

		if(fileversion>=12) colLocation.put("longtext3", ++cc);
		if(fileversion>=12) colLocation.put("longtext4", ++cc);

		// Barcode exists from version 4; in a version 10 sheet it lands in column 7, after title
		// 2, description 3, meta_lastedit 4, code 5 and code2 6.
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

		// Quantity, the four dimensions and the icon title and file columns exist only up to
		// version 11. Version 10 continues after list1 8 and list2 9 with quantity 10 through
		// icon_file 16, showalways 17, prenumber 18, postnumber 19 and infos 20.
		if(fileversion<=11) {
			colLocation.put("quantity", ++cc);
			colLocation.put("dimwidth", ++cc);
			colLocation.put("dimheight", ++cc);
			colLocation.put("dimdiameter", ++cc);
			colLocation.put("dimarea", ++cc);
			colLocation.put("icon_title", ++cc);
			colLocation.put("icon_file", ++cc);
		}
		// From version 12 a single icon column holds a relative file path instead of the old title
		// and file pair.
		if(fileversion>=12) colLocation.put("icon", ++cc);

		if(fileversion>=5) colLocation.put(fileversion>=12?"showalways":"showalways", ++cc);
		// Numbering prefix and suffix columns exist only in versions 6 to 11; version 12 moved
		// them to prefixsuffix and suffix near the start of the row.
		if(fileversion>=6 && fileversion<=11) {
			colLocation.put("prenumber", ++cc);
			colLocation.put("postnumber", ++cc);
		}
		
		// Always the last location column; its key is infos up to version 11 and documents from
		// version 12.
		colLocation.put(fileversion>=12?"documents":"infos", ++cc);

		// TABLE OBSERVATIONEN
		colObservation.clear();
		// Version 1 observation rows have fixed columns 2 to 13 in this order.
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
			// Every other version counts from column 2 again. Version 19 gives title 2,
			// description 3, meta_uuid 4, text1 to text4 in 5 to 8, longtext1 and 2 in 9 and 10,
			// measure 11, list1 to list3 in 12 to 14, float1 to float4 in 15 to 18, repeat 19,
			// repeatunit 20, done 21, responsible 22 and infos 23.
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

			// From version 8 the three keyword lists follow the measure column in the order topic,
			// type, priority (named list1 to list3 from version 12); before version 8 the order is
			// type, topic, priority.
			if(fileversion>=8) {
				colObservation.put(fileversion>=12?"list1":"topic", ++cc);
				colObservation.put(fileversion>=12?"list2":"observationtype", ++cc);
				colObservation.put(fileversion>=12?"list3":"priority", ++cc);
			} else {
				if(fileversion<8) colObservation.put(fileversion>=12?"text1":"observationtype", ++cc);
				if(fileversion<8) colObservation.put(fileversion>=12?"text2":"topic", ++cc);
				if(fileversion<8) colObservation.put(fileversion>=12?"text3":"priority", ++cc);
			}
			
			// Versions 3 to 6 keep the three free-text columns after the lists; from version 7
			// they sit before the measure column instead.
			if(fileversion>=3 && fileversion<7) {
				// New column FREETEXT1
				colObservation.put("freetext1", ++cc);
				// New column FREETEXT2
				colObservation.put("freetext2", ++cc);
				// New column FREETEXT3
				colObservation.put("freetext3", ++cc);
			}

			
			// Four float columns exist from version 15 and sit between the lists and the repeat
			// column.
			if(fileversion>=15) {
				colObservation.put(fileversion>=12?"float1":"float1", ++cc);
				colObservation.put(fileversion>=12?"float2":"float2", ++cc);
				colObservation.put(fileversion>=12?"float3":"float3", ++cc);
				colObservation.put(fileversion>=12?"float4":"float3", ++cc);
			}

			if(fileversion<=11) {
				colObservation.put(fileversion>=12?"duedate":"duedate", ++cc);
			}
			// From version 12 the repeat column carries the due interval number. loadTextTemplates
			// stores this column's value under duedate, and setObservationRow writes the duedate
			// integer back into it.
			colObservation.put(fileversion>=12?"repeat":"repeat", ++cc);

			if(fileversion>=12) colObservation.put("repeatunit", ++cc);
			colObservation.put(fileversion>=12?"done":"done", ++cc);
			
			colObservation.put(fileversion>=12?"responsible":"responsible", ++cc);

			if(fileversion<=11) {
				colObservation.put("quantity", ++cc);
			}
			// Always the last observation column, listing related documents.
			colObservation.put("infos", ++cc);
		}

		// TABLE MEASUREMENT VALUES
		cc=1;
		// Measure rows: title in 2, measure in 3, then the UUID from version 11 or the last-edit
		// date for versions 4 to 10 in column 4.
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
		// Contacts, icons and documents use the same fixed columns starting at 1 in every version.
		// Document files run from column 5 rightwards, one file path per cell.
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
		// A parent above 0 selects its direct children; 0 and negatives select top-level groups,
		// whose parentgroup is null or not positive; -99 then drops the filter so groups of every
		// level come back. Example: idparent 17 adds "AND t.parentgroup = 17" to the query.
		String parentWhere=(idparent>0 ? (" AND t.parentgroup = "+idparent) :
			" AND (t.parentgroup IS NULL OR t.parentgroup <= 0)");
		if(idparent==-99) parentWhere="";
		// Deleted elements are excluded through the join on the element table's deleted flag.
		List<DataRecord> recs=project.getDatastorage().executeQuery("SELECT t.idelement,t.titel,e.uuid FROM tdtaelelocationgroup AS t INNER JOIN tdtaElement AS e ON (t.idelement=e.idelement) WHERE (not e.deleted "
				+parentWhere+") ", true).getResult();

		HashMap<String, Long> map=new HashMap<String, Long>();

		// Keys are the UUID or the trimmed title. When two groups share a key, the one read last
		// wins, so title matching picks one of several equally named groups in whatever order the
		// query returns them.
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
	 * Get a hashmap with existing location templates of the given group, mapping their title or UUID to their ID.
	 * A group &lt; 0 selects the templates without group.
	 * @param lastgroup
	 * @param useUUID
	 * @return
	 */
	private HashMap<String, Long> loadExistingLocationTemplates(long lastgroup, boolean useUUID) {
		// A negative lastgroup selects templates whose idgroup is null; 0 and above are used as a
		// real group id, unlike loadExistingGroups, where 0 means top level.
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
		// The OR is wrapped in parentheses so it stays inside the group test: a negative lastgroup
		// selects templates whose idlocationgroup is null or negative, without widening the
		// deleted filter.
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
		// Filters on idlocation, not on the group, so the result holds the observation templates
		// attached to one location template; a negative value selects templates with no location.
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
		// No location or group filter: every non-deleted observation template, keyed only by UUID,
		// so UUID matching finds a template wherever it sits in the hierarchy.
		String sql="SELECT t.idelement,t.title,t.idlocation,t.idlocationgroup,e.uuid FROM tdtaeleobservationtemplate AS t INNER JOIN tdtaElement AS e ON (t.idelement=e.idelement) WHERE (not e.deleted) ";
		List<DataRecord> recs=project.getDatastorage().executeQuery(sql, true).getResult();
		HashMap<String, Long> map=new HashMap<String, Long>();
		for(DataRecord rec:recs) {
			map.put(rec.get("uuid"), rec.getLong("idelement"));
		}
		return map;
	}

    /**
     * Keys are trimmed titles only, never UUIDs. loadTextTemplates passes an observation template
     * id as lastgroup, matching how saveTemplateLocationToSheet selects an observation's measures
     * through the idlocation column.
     */
    public HashMap<String, Long> loadExistingMeasureTemplates(long lastgroup) {

        List<DataRecord> recs = project.getDatastorage().executeQuery("SELECT t.idelement,t.titel,t.idlocation,e.uuid FROM tdtaelemeasuretemplate"
                + " AS t INNER JOIN tdtaElement AS e ON (t.idelement=e.idelement) WHERE (NOT e.deleted) AND (idlocation " + (lastgroup < 0 ? " IS NULL OR idlocation<0)" : " = " + Long.toString(lastgroup) + ")"), true).getResult();
        HashMap<String, Long> map = new HashMap<>();
        for (DataRecord rec : recs) {
            map.put(rec.get("titel").trim(), rec.getLong("idelement"));
        }

        return map;
    }

    
    /**
     * Maps trimmed company name to element id over all non-deleted contacts; loadContacts matches
     * sheet rows against these keys and adds contacts it creates.
     */
    public HashMap<String, Long> loadExistingContacts() {

        List<DataRecord> recs = project.getDatastorage().executeQuery("SELECT t.idelement,t.name,e.uuid FROM tdtaelecompany"
                + " AS t INNER JOIN tdtaElement AS e ON (t.idelement=e.idelement) WHERE NOT e.deleted ", true).getResult();
        HashMap<String, Long> map = new HashMap<>();
        for (DataRecord rec : recs) {
            map.put(rec.get("name").trim(), rec.getLong("idelement"));

        }

        return map;

    }

    /**
     * Maps trimmed document title to element id over all non-deleted info elements; loadDocuments
     * uses it to decide between update and create.
     */
    public HashMap<String, Long> loadExistingDocuments() {

        List<DataRecord> recs = project.getDatastorage().executeQuery("SELECT t.idelement,t.title,e.uuid FROM tdtaeleinfo"
                + " AS t INNER JOIN tdtaElement AS e ON (t.idelement=e.idelement) WHERE NOT e.deleted", true).getResult();
        HashMap<String, Long> map = new HashMap<>();
        for (DataRecord rec : recs) {
            map.put(rec.get("title").trim(), rec.getLong("idelement"));
        }

        return map;
    }

    /**
     * Maps trimmed icon title to element id over all non-deleted icons. loadIcons matches rows
     * against it, and loadTextTemplates reloads it to resolve icon paths on location rows.
     */
    public HashMap<String, Long> loadExistingIcons() {

        List<DataRecord> recs = project.getDatastorage().executeQuery("SELECT t.idelement,t.title,e.uuid FROM tdtaeleicon"
                + " AS t INNER JOIN tdtaElement AS e ON (t.idelement=e.idelement) WHERE NOT e.deleted", true).getResult();
        HashMap<String, Long> map = new HashMap<>();
        for (DataRecord rec : recs) {
            map.put(rec.get("title").trim(), rec.getLong("idelement"));

        }

        return map;

    }

    /**
     * Rejects files whose name ends in .xml in any letter case with an error dialog; every other
     * file is read as a workbook by loadTemplatesFromXls with no stream.
     */
    public boolean loadTemplate(File f) {

        if (f.getName().toLowerCase().endsWith(".xml")) {
            // XML templates are rejected
            app.getDialog().showErrorDialog("XML-Vorlagen werden nicht mehr unterstützt.");
            return false;

        }else {
            return loadTemplatesFromXls(null, null, f);
        }
    }

    /**
     * Reads the version from row 1, column 7 (1-based), where writeFileVersionToSheet puts it. A
     * numeric 19.0 arrives from getCellValue as "19" and parses to 19. An empty cell, a fraction
     * such as 19.5, text, or any exception (including a null sheet) yields defaultvalue.
     */
    public int getFileVersion(Sheet sheet, int defaultvalue) {
        try {
            if ("".equals(getCellValue(sheet, 1, 7))) {
                return defaultvalue;
            } else {
                return Integer.parseInt(getCellValue(sheet, 1, 7));
            }
        } catch (Exception e) {
            return defaultvalue;
        }
    }

    /**
     * Accepts every version up to 19, including 0 and negatives. Anything above 19 shows an error
     * dialog and returns false. The bound is a literal rather than CURRENT_FILE_VERSION.
     */
    public boolean checkFileVersion(int v) {

        if (v>19) {
            app.getDialog().showErrorDialog("Fehler beim Laden der Vorlage\nDie Projektvorlage hat eine Version, die noch nicht unterstützt wird.");
            return false;
        }

        return true;

    }
    /**
     * Writes the label into column 6 and the number 19 into column 7 of row 1, the cell
     * getFileVersion reads back. Each sheet carries its own copy, so loaders can read a version
     * per sheet.
     */
    public void writeFileVersionToSheet(Sheet sheet) {
        getCell(sheet,1,6).setCellValue("Version:");
        getCell(sheet,1,7).setCellValue(19.0);
    }

    /**
     * Saves the project as a project-template package through ThemisFile; an IOException becomes
     * an error dialog and false.
     */
    public boolean saveTemplatesAsThemisFile(File f) {
        ThemisFile tf = new ThemisFile();
        tf.setAsProjectTemplate();
        try {
            return tf.saveToFile(f, true);
        } catch (IOException ex) {
            app.getDialog().showErrorDialog("Datei kann nicht gespeichert werden: " + ex.getMessage());
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Exports only the text-template sheet. The bundled workbook resource is opened, the version
     * 19 layout built, the sheet filled by saveTextTemplates(Workbook), and every other sheet
     * removed before writing to f. The action log entry is written first, so it exists even when
     * saving fails. Any exception is logged and the method returns false.
     */
    public boolean saveTextTemplates(File f) {
        try {
            project.createActionLog("projectsetting_export", 0, f.getAbsolutePath());
            URL url = this.getClass().getResource("/at/grid/themis/ontology/media/projektvorlage.xlsx");

            Workbook wb = WorkbookFactory.create(url.openStream());

            // Must run before saveTextTemplates(wb), which writes headers and rows from the column
            // maps.
            createColumnSpecification(19);
            Sheet sheet = wb.getSheet("Textvorlagen");
            if (sheet == null) {
                sheet = wb.getSheet("Templates");
            }
            // write file version
            getCell(sheet,1,7).setCellValue(19.0);

            saveTextTemplates(wb);

            // remove all sheets except the text template sheet
            java.util.ArrayList<Sheet> toBeDeleted = new java.util.ArrayList<>();
            for (int ii = 0; ii < wb.getNumberOfSheets(); ii++) {
                Sheet sh = wb.getSheetAt(ii);
                if (sh != sheet) {
                    toBeDeleted.add(sh);
                }
            }
            for (Sheet sh : toBeDeleted) {
                wb.removeSheetAt(wb.getSheetIndex(sh));
            }

            FileOutputStream fos = new FileOutputStream(f);
            // Asks the spreadsheet program to recalculate formulas when the file is opened, since
            // cell values changed after the resource workbook was loaded.
            wb.setForceFormulaRecalculation(true);
            wb.write(fos);
            fos.close();
            wb.close();

            return true;
        } catch (IOException ex) {
            project.getLogger().severe("I/O Error while saving template: " + ex.getMessage());
        } catch (EncryptedDocumentException ex) {
            project.getLogger().severe("Encryption Error while saving template: " + ex.getMessage());
        } catch (Exception ex) {
            project.getLogger().severe("Other Error while saving template: " + ex.getMessage());
        }

        return false;
    }

    /**
     * Full export into the bundled workbook. Contacts, documents, icons, lists, text templates,
     * attribute visibility and settings are written to their sheets, then the workbook goes to f.
     * Icons and documents are also copied as files into folders beside f, and their cells hold
     * paths relative to f's folder. The action log entry comes first; any exception is logged and
     * false returned.
     */
    public boolean saveTemplates(File f) {

        try {
            project.createActionLog("projectsetting_export", 0, f.getAbsolutePath());

            URL url = this.getClass().getResource("/at/grid/themis/ontology/media/projektvorlage.xlsx");

            Workbook wb = WorkbookFactory.create(url.openStream());
            createColumnSpecification(19);

            Sheet sheet = wb.getSheet("Textvorlagen");
            if (sheet == null) {
                sheet = wb.getSheet("Templates");
            }
            // write file version
            getCell(sheet,1,7).setCellValue(19.0);

            // Set before saveIcons and saveTextTemplates, since both write icon paths with this
            // prefix; the location rows' icon cells must point at the same folder the icon files
            // are copied into.
            iconfoldername = "icons_" + Util.getFileNameWithoutExtension(f) + "/";

            // Each saver looks up its own sheet by German or English name. All of them read the
            // column maps and folder names prepared above.
            saveContacts(wb);
            saveDocuments(wb, f);
            saveIcons(wb, f);
            saveLists(wb);
            saveTextTemplates(wb);
            saveAttributeVisibility(wb);
            saveSettings(wb);

            FileOutputStream fos = new FileOutputStream(f);
            wb.setForceFormulaRecalculation(true);
            wb.write(fos);
            fos.close();
            wb.close();

            return true;
        } catch (IOException ex) {
            project.getLogger().severe("I/O Error while saving template: " + ex.getMessage());
        } catch (EncryptedDocumentException ex) {
            project.getLogger().severe("Encryption Error while saving template: " + ex.getMessage());
        } catch (Exception ex) {
            project.getLogger().severe("Other Error while saving template: " + ex.getMessage());
        }

        return false;
    }
    
    /**
     * Returns the live Properties object; it is cleared at the next loadTemplatesFromXls, so
     * callers must read the counts before starting another import.
     */
    public Properties getLoadResult() {
        return loadResult;
    }

    /**
     * Loads from f with no workbook stream and no ZIP stream, so icons and documents are read from
     * f's folder.
     */
    public boolean loadTemplatesFromXls(File f) {
        return loadTemplatesFromXls(null, null, f);
    }
    public boolean loadTemplatesFromXls(InputStream is, File f) {
        return loadTemplatesFromXls(is, null, f);
    }

    /**
     * Opens the workbook at f only to count rows, without changing the project. Rows from 11 on
     * whose first column is not empty are counted on the template, icon, contact and document
     * sheets. withSettings and withKeytables are ANDed with the presence of their sheets, so once
     * false they stay false until a setter restores them. On read errors the method returns early
     * and the counters keep their earlier values.
     */
    public void analyseTemplateFile(File f) {
        InputStream is = null;
        Workbook wb = null;
        Sheet sheet = null;

        try {
            is = new FileInputStream(f);
            // WorkbookFactory reads the whole stream while building the workbook, so closing the
            // stream in finally leaves wb usable below.
            wb = WorkbookFactory.create(is);

        } catch (FileNotFoundException ex) {
            org.openide.util.Exceptions.printStackTrace(ex);
            return;
        } catch (IOException | EncryptedDocumentException ex) {
            org.openide.util.Exceptions.printStackTrace(ex);
            return;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (wb==null) return;

        String line;

        // analyse Intro
        withSettings = withSettings && (wb.getSheet("Attributes") != null || wb.getSheet("Attribute") != null 
                || wb.getSheet("Einstellungen") != null || wb.getSheet("Settings") != null);
        withKeytables = withKeytables && (wb.getSheet("Listen") != null || wb.getSheet("Lists") != null);

        // analyse Text templates
        countTemplate = 0;

        sheet = wb.getSheet("Textvorlagen");
        if (sheet == null) {
            sheet = wb.getSheet("Templates");
        }
        if (sheet != null) {
            // Counts from row 11 as numbered by getCellValue, which is 1-based; a sheet that is
            // missing leaves its counter at 0.
            for (int row = 11; row < sheet.getLastRowNum() + 1; row++) {
                line = getCellValue(sheet, row, 1).toLowerCase();
                if (!"".equals(line)) {
                    countTemplate++;
                }
            }
        }

        // analyse Icons
        countIcon = 0;
        sheet = wb.getSheet("Icons");
        if (sheet != null) {
            for (int row = 11; row < sheet.getLastRowNum() + 1; row++) {
                line = getCellValue(sheet, row, 1).toLowerCase();
                if (!"".equals(line)) {
                    countIcon++;
                }
            }
        }

        // analyse Contacts
        countContact = 0;

        sheet = wb.getSheet("Kontakte");
        if (sheet == null) {
            sheet = wb.getSheet("Contacts");
        }
        if (sheet != null) {
            for (int row = 11; row < sheet.getLastRowNum() + 1; row++) {
                line = getCellValue(sheet, row, 1).toLowerCase();
                if (!"".equals(line)) {
                    countContact++;
                }
            }
        }

        // analyse Dokuments
        countDocument = 0;
        sheet = wb.getSheet("Dokumente");
        if (sheet == null) {
            sheet = wb.getSheet("Documents");
        }
        if (sheet != null) {
            for (int row = 11; row < sheet.getLastRowNum() + 1; row++) {
                line = getCellValue(sheet, row, 1).toLowerCase();
                if (!"".equals(line)) {
                    countDocument++;
                }
            }
        }

        // Both counts are reset to 0 by every analysis; no sheet is read for them.
        countForm = 0;
        countReportTemplate = 0;

    }

    public int getCountTemplate() {
        return countTemplate;
    }

    public int getCountForm() {
        return countForm;
    }

    public int getCountIcon() {
        return countIcon;
    }

    public int getCountContact() {
        return countContact;
    }

    public int getCountDocument() {
        return countDocument;
    }

    public int getCountReportTemplate() {
        return countReportTemplate;
    }

    public boolean hasKeytables() {
        return withKeytables;
    }

    public boolean hasSettings() {
        return withSettings;
    }

    /**
     * Each setter returns this for chaining, e.g. setWithIcons(false).setWithDocuments(false)
     * before loadTemplatesFromXls(f).
     */
    public TemplateManager setWithTemplates(boolean flg) {
        withTemplates = flg;
        return this;
    }

    public TemplateManager setWithDocuments(boolean flg) {
        withDocuments = flg;
        return this;
    }

    public TemplateManager setWithContacts(boolean flg) {
        withContacts = flg;
        return this;
    }

    public TemplateManager setWithIcons(boolean flg) {
        withIcons = flg;
        return this;
    }

    public TemplateManager setWithKeytables(boolean flg) {
        withKeytables = flg;
        return this;
    }

    public TemplateManager setWithSettings(boolean flg) {
        withSettings = flg;
        return this;
    }

    /**
     * Imports a workbook from is, or from f when is is null. is2 is an optional ZIP stream from
     * which icon and document files are extracted when f is null; with f set they are read from
     * f's folder. A version above 19, a version-1 file or a declined disclaimer stops before any
     * sheet loads. Otherwise settings, icons, documents, contacts, lists and text templates load
     * in that order, each behind its flag. Returns false when the text-template step aborted or an
     * exception occurred.
     */
    public boolean loadTemplatesFromXls(InputStream is, InputStream is2, File f) {

        int row = 0;
        java.util.Date dt0 = new java.util.Date();
        project.getLogger().fine("LOADTEMPLATE: " + (new java.util.Date().getTime() - dt0.getTime()) + " ms, begin loading template");
        
        // Both settings are read once per import, so a changed setting applies from the next
        // import on.
        templateMatchByTitle = getSettings().getTemplateMatchByTitle();
        removeMissingAfterLoad = getSettings().getTemplateDeleteMissingItems();

        try {

            if (f!=null) project.createActionLog("projectsetting_load", 0, f.getAbsolutePath());
            else project.createActionLog("projectsetting_load", 0, "from internal resource");

            // Existing contacts, documents and icons are read once up front. The loaders add every
            // element they create to these maps, so a later row with the same key updates that
            // element instead of creating a second one.
            HashMap<String, Long> contactMap = loadExistingContacts();
            HashMap<String, Long> documentMap = loadExistingDocuments();
            HashMap<String, Long> iconMap = loadExistingIcons();

            boolean hasContacts = false;
            boolean hasGroups = false;

            loadResult.clear();

            Workbook wb;

            // Without a stream, a FileInputStream on f is opened here, so f must then be non-null.
            if (is == null) {
                is = new FileInputStream(f);
                wb = WorkbookFactory.create(is);
            } else {
                wb = WorkbookFactory.create(is);
            }
            project.getLogger().fine("LOADTEMPLATE: " + (new java.util.Date().getTime() - dt0.getTime()) + " ms, workbook loaded");

            Sheet sheet = wb.getSheet("Textvorlagen");
            if (sheet == null) {
                sheet = wb.getSheet("Templates");
            }

            // check file version
            int fileversion = getFileVersion(sheet,1);
            // The version comes from the template sheet with default 1. If that sheet is missing,
            // getFileVersion fails inside its try and returns 1, which the version-1 check below
            // rejects.
            if (!checkFileVersion(fileversion)) {
                wb.close();
                return false;
            }

            // From version 4 a non-empty disclaimer in row 3, column 7 is shown unless
            // ignoreDisclaimer is set. Any answer other than the first button closes the workbook
            // and returns false before anything is imported.
            if (fileversion >= 4) {
                // load disclaimer                

                String disclaimer = getCellValue(sheet, 3, 7);
                if (disclaimer != null && !"".equals(disclaimer) && !ignoreDisclaimer) {
                    int disclaimerOk = app.getDialog().showInfoOptionDialog(disclaimer, "Disclaimer",
                            new String[]{project.getResourceText("core.core.text.continue", app.getLocale()),
                                project.getResourceText("core.core.text.cancel", app.getLocale())});

                    if (disclaimerOk != 0) {
                        try {
                            wb.close();
                            if (is != null) {
                                is.close();
                            }
                            return false;
                        } catch (Exception ee) {
                            return false;
                        }
                    }
                }
            }
            
            // Version 1 files are refused after the disclaimer step and before any column map is
            // built.
            if (fileversion==1) {
                app.getDialog().showErrorDialog("Old version not supported anymore");
                return false;
            }
            // Column maps must match the file's version before any sheet loader calls
            // getRowProperties.
            createColumnSpecification(fileversion);
            
            project.getLogger().fine("LOADTEMPLATE: " + (new java.util.Date().getTime() - dt0.getTime()) + " ms, finished preparations");

            // load attribute visibility            
            if (withSettings) {
                sheet = wb.getSheet("Attribute");
                if (sheet == null) {
                    sheet = wb.getSheet("Attributes");
                }
                // hasGroups and hasContacts are still false at this point, so in old files the
                // group attribute's used flag depends only on the sheet's own X mark.
                loadAttributeVisibility(sheet, fileversion, hasGroups, hasContacts);
                project.getLogger().fine("LOADTEMPLATE: " + (new java.util.Date().getTime() - dt0.getTime()) + " ms, attributes loaded");

                // load settings 
                sheet = wb.getSheet("Einstellungen");
                if (sheet == null) {
                    sheet = wb.getSheet("Settings");
                }
                loadSettings(sheet, fileversion);
                project.getLogger().fine("LOADTEMPLATE: " + (new java.util.Date().getTime() - dt0.getTime()) + " ms, settings loaded");
                
            }

            // load icons
            if (withIcons) {
                sheet = wb.getSheet("Icons");
                // Icons load before text templates. loadTextTemplates queries icons again at its
                // start, so icons created here are found when location rows resolve their icon
                // paths.
                loadIcons(sheet, is2, f, iconMap);
                project.getLogger().fine("LOADTEMPLATE: " + (new java.util.Date().getTime() - dt0.getTime()) + " ms, icons loaded");
            }

            // load documents
            if (withDocuments) {
                sheet = wb.getSheet("Dokumente");
                if (sheet == null) {
                    sheet = wb.getSheet("Documents");
                }
                loadDocuments(sheet, is2, f, documentMap);
                project.getLogger().fine("LOADTEMPLATE: " + (new java.util.Date().getTime() - dt0.getTime()) + " ms, documents loaded");
            }

            // load contacts
            if (withContacts) {
                sheet = wb.getSheet("Kontakte");
                if (sheet == null) {
                    sheet = wb.getSheet("Contacts");
                }
                hasContacts = loadContacts(sheet, hasContacts, contactMap);
                project.getLogger().fine("LOADTEMPLATE: " + (new java.util.Date().getTime() - dt0.getTime()) + " ms, contacts loaded");
            }

            // load keytables
            if (withKeytables) {

                sheet = wb.getSheet("Listen");
                if (sheet == null) {
                    sheet = wb.getSheet("Lists");
                }
                loadLists(sheet, fileversion);
                project.getLogger().fine("LOADTEMPLATE: " + (new java.util.Date().getTime() - dt0.getTime()) + " ms, lists loaded");
                
            }

            // load text templates
            Boolean result = true;
            if (withTemplates) {
                sheet = wb.getSheet("Textvorlagen");
                if (sheet == null) {
                    sheet = wb.getSheet("Templates");
                }

                // Text templates load last, so contacts, documents, icons and keyword terms
                // created above already exist when template rows reference them.
                result = loadTextTemplates(sheet, is2, f, fileversion, hasGroups);
                project.getLogger().fine("LOADTEMPLATE: " + (new java.util.Date().getTime() - dt0.getTime()) + " ms, text templates loaded");
                
                // a null result marks a failed load
                if (result != null) {
                    hasGroups = result;
                }
            }
            // Errors while closing are ignored; every element has already been saved by then.
            try {
                wb.close();
            } catch (Exception ee) {
            }
            
            if (result==null) {
                return false;
            }
            
            return true;

        } catch (IOException ex) {

            // All three handlers show the same message with row, which stays 0 in this method;
            // messages naming the real row come from the sheet loaders themselves.
            app.getDialog().showErrorDialog("Fehler beim Laden der Textvorlagen in Zeile " + row, ex);
        } catch (EncryptedDocumentException ex) {

            app.getDialog().showErrorDialog("Fehler beim Laden der Textvorlagen in Zeile " + row, ex);
        } catch (Exception ex) {

            app.getDialog().showErrorDialog("Fehler beim Laden der Textvorlagen in Zeile " + row, ex);
        }
        return false;

    }

    /**
     * Writes three blocks from row 7 of the attribute sheet: location attributes in columns 1 to
     * 5, observation attributes in 6 to 10, and the observation table columns in 12 and 13. Within
     * the first two blocks, non-virtual built-in attributes come first, then each non-virtual
     * attribute of the used list, then user-defined attributes not in that list. The loader reads
     * each block until its first empty id cell, so a block has no gaps.
     */
    private void saveAttributeVisibility(Workbook wb) {
        Sheet sheet = wb.getSheet("Attribute");
        if (sheet == null) {
            sheet = wb.getSheet("Attributes");
        }
        writeFileVersionToSheet(sheet);

        int row;
        
        row = 7;

        // The style of cell (7,1) is marked locked. Locking changes that style object itself, so
        // every cell that already shares the style becomes locked as well.
        CellStyle styleLocked = getCell(sheet, row, 1).getCellStyle();
        styleLocked.setLocked(true);
        
        // location attributes
        ArrayList<ThemisAttribute> locationAttributesUsed = getSettings().getLocationAttributesUsed();
        for (ThemisAttribute ta : getSettings().getLocationAttributes()) {
            if (ta.isVirtual()) continue;
            if (ta.isUserdefined()) continue;
            
            saveAttributeSettings(sheet, row, 1, ta, styleLocked);            
            row++;
        }        
        for (ThemisAttribute ta : locationAttributesUsed) {
            if (ta.isVirtual()) continue;
            saveAttributeSettings(sheet, row, 1, ta, styleLocked);            
            row++;
        }
        for (ThemisAttribute ta : getSettings().getLocationAttributes()) {
            if (ta.isVirtual()) continue;
            if (ta.isUserdefined() && !locationAttributesUsed.contains(ta)) {
                saveAttributeSettings(sheet, row, 1, ta, styleLocked);            
                row++;
            }
        }       

        row = 7;
        
        // observation attributes
        ArrayList<ThemisAttribute> observationAttributesUsed = getSettings().getObservationAttributesUsed();
        for (ThemisAttribute ta : getSettings().getObservationAttributes()) {
            if (ta.isVirtual()) continue;
            if (ta.isUserdefined()) continue;
            
            saveAttributeSettings(sheet, row, 6, ta, styleLocked);            
            row++;
        }        
        for (ThemisAttribute ta : observationAttributesUsed) {
            if (ta.isVirtual()) continue;
            saveAttributeSettings(sheet, row, 6, ta, styleLocked);            
            row++;
        }
        for (ThemisAttribute ta : getSettings().getObservationAttributes()) {
            if (ta.isVirtual()) continue;
            if (ta.isUserdefined() && !observationAttributesUsed.contains(ta)) {
                saveAttributeSettings(sheet, row, 6, ta, styleLocked);            
                row++;
            }
        }               
        
        row = 7;
        
        // observation table attributes
        ArrayList<ThemisAttribute> observationTableAttributes = getSettings().getObservationTableAttributes();
        // Table columns in their current order; null entries are skipped so the rows stay
        // contiguous for the loader, which stops at the first empty id.
        for (ThemisAttribute ta : observationTableAttributes) {
            if (ta == null) continue;
            // The loader drops the first two characters of this id and treats a b. prefix as an
            // observation attribute and anything else as a location attribute, so the written
            // prefix has to be exactly two characters.
            getCell(sheet, row, 12).setCellValue(ta.getTargetLetter(true).toUpperCase() + ta.getId());
            getCell(sheet, row, 13).setCellValue(ta.getWidthInTable());

            row++;
        }
                
    }

    /**
     * Writes one attribute across five columns from col: id, label, show value, write-protect X
     * and checklist X. An unused attribute gets an empty show cell, which the loader reads as not
     * used, and its X flags are left empty too. Built-in attributes get the locked style on their
     * label cell.
     */
    private void saveAttributeSettings(Sheet sheet, int row, int col, ThemisAttribute ta, CellStyle styleLocked) {
            getCell(sheet,row,col).setCellValue(ta.getId());  
            getCell(sheet,row,col+1).setCellValue(ta.getLabel());
            if (!ta.isUserdefined()) {
                Cell c = getCell(sheet, row, col + 1);
                c.setCellStyle(styleLocked);            
            }
            getCell(sheet, row, col + 2).setCellValue(ta.isUsed() ? ta.getShow() : "");
            getCell(sheet, row, col + 3).setCellValue(ta.isUsed() && ta.isWriteprotected() ? "X" : "");
            getCell(sheet, row, col + 4).setCellValue(ta.isUsed() && ta.isChecklistedit() ? "X" : "");
    }

	/**
	 * Every location and observation attribute is first reset to unused with dialog-only editing,
	 * then the sheet is reapplied. From version 12 there is one row per attribute from row 7 until
	 * the first empty id, in columns 1 and 6; older files go to loadAttributeVisibilityOldVersion.
	 * Rows naming an attribute unknown to the settings are skipped, and attributes missing from
	 * the sheet stay unused.
	 */
	private void loadAttributeVisibility(Sheet sheet, int fileversion, boolean hasGroups, boolean hasContacts) {
		if (sheet == null)
			return;

		// The attribute sheet's own version cell overrides the template sheet's version when
		// present; an empty cell keeps the passed value.
		fileversion = getFileVersion(sheet, fileversion);
		if (!checkFileVersion(fileversion))
			return;

		for (ThemisAttribute ta : getSettings().getLocationAttributes()) {
			ta.setUsed(false);
			ta.setEditStyle(Edit.DIALOG_ONLY);
		}
		for (ThemisAttribute ta : getSettings().getObservationAttributes()) {
			ta.setUsed(false);
			ta.setEditStyle(Edit.DIALOG_ONLY);
		}

		if (fileversion <= 11) {
			loadAttributeVisibilityOldVersion(sheet, fileversion, hasGroups, hasContacts);
			return;
		}

		int row;
		for (row = 7; !"".equals(getCellValue(sheet, row, 1)); row++) {
			String attId = getCellValue(sheet, row, 1);
			String attLabel = getCellValue(sheet, row, 2);
			// Any non-empty show cell means the attribute is used. A plain x in any case is
			// replaced by the fixed show value mkia; other values are stored as written.
			boolean attUsed = !"".equalsIgnoreCase(getCellValue(sheet, row, 3));
			String attShow = getCellValue(sheet, row, 3);
			if ("x".equalsIgnoreCase(attShow))
				attShow = "mkia";
			boolean attWriteprotected = "x".equalsIgnoreCase(getCellValue(sheet, row, 4));

			ThemisAttribute ta = getSettings().getLocationAttribute(attId);
			if (ta == null)
				continue;

			ta.setLabel(attLabel);
			ta.setUsed(attUsed);
			ta.setShow(attShow);
			// Location attributes never get checklist editing, since only the observation block
			// has a checklist column.
			ta.setChecklistedit(false);
			ta.setWriteprotected(attWriteprotected);
		}
		for (row = 7; !"".equals(getCellValue(sheet, row, 6)); row++) {
			String attId = getCellValue(sheet, row, 6);
			String attLabel = getCellValue(sheet, row, 7);
			boolean attUsed = !"".equalsIgnoreCase(getCellValue(sheet, row, 8));
			String attShow = getCellValue(sheet, row, 8);
			if ("x".equalsIgnoreCase(attShow))
				attShow = "mkia";
			boolean attWriteprotected = "x".equalsIgnoreCase(getCellValue(sheet, row, 9));
			boolean attChecklist = "x".equalsIgnoreCase(getCellValue(sheet, row, 10));

			ThemisAttribute ta = getSettings().getObservationAttribute(attId);
			if (ta == null)
				continue;

			ta.setLabel(attLabel);
			ta.setUsed(attUsed);
			ta.setShow(attShow);
			ta.setChecklistedit(attChecklist);
			ta.setWriteprotected(attWriteprotected);
		}

		// The observation table columns are rebuilt from scratch: ids in column 12 with a
		// two-character prefix, widths in column 13. A row whose width is not an integer or whose
		// attribute is unknown throws inside the try and is skipped by the empty catch, so later
		// rows still load.
		row = 7;
		getSettings().clearObservationTableAttributes();
		for (; !"".equals(getCellValue(sheet, row, 12)); row++) {
			String attId = getCellValue(sheet, row, 12);
			String colWidthStr = getCellValue(sheet, row, 13);
			try {
				int colWidth = Integer.parseInt(colWidthStr);
				if (attId.toLowerCase().startsWith("b.")) {
					ThemisAttribute ta = getSettings().getObservationAttribute(attId.substring(2));
					ta.setWidthInTable(colWidth);
					getSettings().addObservationTableAttributes(ta.getTargetCode(), attId.substring(2));
				} else {
					ThemisAttribute ta = getSettings().getLocationAttribute(attId.substring(2));
					ta.setWidthInTable(colWidth);
					getSettings().addObservationTableAttributes(ta.getTargetCode(), attId.substring(2));
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Versions up to 11 list attributes at fixed rows, so the counter advances one row per
	 * attribute, and version gates shift every later row: version 4 adds barcode and assessment,
	 * version 7 adds the long texts. For version 7 the location rows are group 7, text1 8, text2
	 * 9, barcode 10, list1 11, list2 12, icon 13, documents 14, size 15, quantity 16, numbering
	 * 17. Any exception shows the sheet and row and skips the remaining rows.
	 */
	private void loadAttributeVisibilityOldVersion(Sheet sheet, int fileversion, boolean hasGroups,
			boolean hasContacts) {
		int row = -1;
		try {
			Properties propsProject = new Properties();
			row = 7;

			// Objekt
			getSettings().getLocationAttribute("group")
					.setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 3)) || hasGroups);
			// The label comes from column 2, falling back to the given default such as Text 1 when
			// the cell is empty; the used flag comes from an x in column 3.
			getSettings().getLocationAttribute("text1").setLabel(getCellValue(sheet, row, 2, "Text 1"));
			getSettings().getLocationAttribute("text1").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 3)));
			getSettings().getLocationAttribute("text2").setLabel(getCellValue(sheet, row, 2, "Text 2"));
			getSettings().getLocationAttribute("text2").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 3)));
			// fileversion 4
			if (fileversion >= 4) {
				getSettings().getLocationAttribute("barcode").setLabel(getCellValue(sheet, row, 2, "QR-Code"));
				getSettings().getLocationAttribute("barcode")
						.setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 3)));
			}
			getSettings().getLocationAttribute("list1").setLabel(getCellValue(sheet, row, 2, "Liste 1"));
			getSettings().getLocationAttribute("list1").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 3)));
			getSettings().getLocationAttribute("list2").setLabel(getCellValue(sheet, row, 2, "Liste 2"));
			getSettings().getLocationAttribute("list2").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 3)));
			getSettings().getLocationAttribute("icon").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 3)));
			getSettings().getLocationAttribute("documents").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 3)));
			getSettings().getLocationAttribute("size").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 3)));
			getSettings().getLocationAttribute("quantity").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 3)));
			// Any numbering cell other than auto, an empty one included, sets individual location
			// numbering to yes.
			propsProject.setProperty("attribute.locnumber.individual",
					!"auto".equalsIgnoreCase(getCellValue(sheet, row++, 3)) ? "yes" : "no");

			// Beobachtung
			row = 7;
			getSettings().getObservationAttribute("text1").setLabel(getCellValue(sheet, row, 6, "Text 1"));
			getSettings().getObservationAttribute("text1").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 7)));
			getSettings().getObservationAttribute("text2").setLabel(getCellValue(sheet, row, 6, "Text 2"));
			getSettings().getObservationAttribute("text2").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 7)));
			getSettings().getObservationAttribute("text3").setLabel(getCellValue(sheet, row, 6, "Text 3"));
			getSettings().getObservationAttribute("text3").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 7)));
			getSettings().getObservationAttribute("text4").setLabel(getCellValue(sheet, row, 6, "Text 4"));
			getSettings().getObservationAttribute("text4").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 7)));
			if (fileversion >= 7) {
				getSettings().getObservationAttribute("longtext1").setLabel(getCellValue(sheet, row, 6, "Langtext 1"));
				getSettings().getObservationAttribute("longtext1").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 7)));
				getSettings().getObservationAttribute("longtext2").setLabel(getCellValue(sheet, row, 6, "Langtext 2"));
				getSettings().getObservationAttribute("longtext2").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 7)));
			}
			getSettings().getObservationAttribute("quantity").setLabel(getCellValue(sheet, row, 6, "Menge"));
			getSettings().getObservationAttribute("quantity").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 7)));
			getSettings().getObservationAttribute("list1").setLabel(getCellValue(sheet, row, 6, "Liste 1"));
			getSettings().getObservationAttribute("list1").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 7)));
			getSettings().getObservationAttribute("list2").setLabel(getCellValue(sheet, row, 6, "Liste 2"));
			getSettings().getObservationAttribute("list2").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 7)));
			getSettings().getObservationAttribute("list3").setLabel(getCellValue(sheet, row, 6, "Liste 3"));
			getSettings().getObservationAttribute("list3").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 7)));
			if (fileversion >= 4) {
				getSettings().getObservationAttribute("assessment").setLabel(getCellValue(sheet, row, 6, "Risiko"));
				getSettings().getObservationAttribute("assessment").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 7)));
			}
			getSettings().getObservationAttribute("responsible").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 7)));
			getSettings().getObservationAttribute("duedate").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 7)));
			getSettings().getObservationAttribute("done").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 7)));
			getSettings().getObservationAttribute("measure").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 7)));
			getSettings().getObservationAttribute("documents").setUsed("x".equalsIgnoreCase(getCellValue(sheet, row++, 7)));

			// Column 10 of row 7 decides where images go: b (also the default for an empty cell)
			// selects observations, g selects locations, and any other value clears both.
			getSettings().setImageForObservation("b".equalsIgnoreCase(getCellValue(sheet, 7, 10, "b")));
			getSettings().setImageForLocation("g".equalsIgnoreCase(getCellValue(sheet, 7, 10, "b")));

			// Only the numbering property was collected here; it is handed both to the project and
			// to the application configuration.
			project.setProjectProperties(propsProject);
			app.setConfiguration(propsProject);

		} catch (Exception e) {
			app.getDialog().showErrorDialog("Fehler beim Laden der Vorlage\nArbeitsblatt " + sheet.getSheetName()
					+ ", Zeile " + row + "\n" + e.getLocalizedMessage());
		}
	}

	/**
	 * Writes the settings sheet at fixed cells, values in column 3 and terms in column 2 from row
	 * 54. These are the same cells loadSettings reads for version 12 and later. A workbook without
	 * the sheet is left unchanged.
	 */
	private void saveSettings(Workbook wb) {
		Sheet sheet = wb.getSheet("Einstellungen");
		if (sheet == null)
			sheet = wb.getSheet("Settings");
		if (sheet != null) {
			writeFileVersionToSheet(sheet);

			// The scheme index is written as a number and defaults to 0 when the project has no
			// scheme property.
			int idx = Integer.parseInt(project.getProjectProperty("attribute.locnumber.scheme", "0"));
			getCell(sheet, 7, 3).setCellValue(idx);
			// Written as manual or auto; loadSettings reads manual, and also x, as individual
			// numbering.
			getCell(sheet, 9, 3).setCellValue(
					"yes".equalsIgnoreCase(project.getProjectProperty("attribute.locnumber.individual", "no")) ? "manual" : "auto");

			getCell(sheet, 10, 3).setCellValue(app.getSettings().getDisplayHideDoneTask());
			getCell(sheet, 11, 3).setCellValue(app.getSettings().getShowBuildingsInLocList() ? "X" : "");

			getCell(sheet, 13, 3).setCellValue(app.getSettings().getDoCreateNewObservationWithLocation() ? "X" : "");
			getCell(sheet, 15, 3).setCellValue(app.getSettings().getDoAutoGenerateEvent() ? "X" : "");

			getCell(sheet, 19, 3).setCellValue(getSettings().getImageUploadSize());
			getCell(sheet, 20, 3).setCellValue(getSettings().getImageUploadQuality());
			getCell(sheet, 21, 3).setCellValue(getSettings().getImageForObservation() ? "B" : "G");
			getCell(sheet, 22, 3).setCellValue(getSettings().getImageKeepOriginal() ? "X" : "");

			getCell(sheet, 32, 3).setCellValue(getSettings().getDisplayLabelAttribute());
			getCell(sheet, 33, 3).setCellValue(getSettings().getDisplayLabelNumber() ? "X" : "");
			getCell(sheet, 34, 3).setCellValue(getSettings().getDisplayMoveIconWithLabel() ? "X" : "");
			Point pt = getSettings().getDisplayLabelOffset();
			// The label offset is written as x,y, which loadSettings splits at the comma; no
			// offset gives an empty cell.
			getCell(sheet, 35, 3).setCellValue(pt == null ? "" : pt.getX() + "," + pt.getY());
			getCell(sheet, 37, 3).setCellValue(getSettings().getDisplayPointSize());
			getCell(sheet, 38, 3).setCellValue(getSettings().getDisplayColorPoint());
			getCell(sheet, 39, 3).setCellValue(getSettings().getDisplayColorPointSelected());
			getCell(sheet, 40, 3).setCellValue(getSettings().getDisplayColorSetting());
			getCell(sheet, 41, 3).setCellValue(getSettings().getDisplayFontSize());
			getCell(sheet, 42, 3).setCellValue(getSettings().getDisplayLineSize());
			getCell(sheet, 46, 3).setCellValue(getSettings().getDisplayIconSize());
			// The colour option is stored as its definition string and read back with
			// ColorOption.fromString from version 14 on.
			getCell(sheet, 47, 3).setCellValue(getSettings().getDisplayColorOption().toStringDefinition());

			getCell(sheet, 54, 2).setCellValue(getSettings().getTerm(Term.StatusOffen));
			getCell(sheet, 55, 2).setCellValue(getSettings().getTerm(Term.StatusErledigt));
			getCell(sheet, 57, 2).setCellValue(getSettings().getTerm(Term.TypMangel));
			getCell(sheet, 58, 2).setCellValue(getSettings().getTerm(Term.TypAufgabe));
			getCell(sheet, 59, 2).setCellValue(getSettings().getTerm(Term.TypKontrolle));
			getCell(sheet, 60, 2).setCellValue(getSettings().getTerm(Term.TypInformation));
			getCell(sheet, 62, 2).setCellValue(getSettings().getTerm(Term.TextNoEvent));
			getCell(sheet, 63, 2).setCellValue(getSettings().getTerm(Term.TextNoImage));
			getCell(sheet, 64, 2).setCellValue(getSettings().getTerm(Term.TextNoContent));
			getCell(sheet, 66, 2).setCellValue(getSettings().getTerm(Term.NewEventTitle));
		}
	}

	private void loadSettings(Sheet sheet, int fileversion) {
		if (sheet == null)
			return;

		fileversion = getFileVersion(sheet, fileversion);

		if (fileversion <= 11) {
			loadSettingsOldVersion(sheet, fileversion);
			return;
		}

		// The scheme is copied as the raw cell text, an empty cell included.
		project.setProjectProperty("attribute.locnumber.scheme", getCellValue(sheet, 7, 3));
		// saveSettings writes "manual" or "auto"
		String locNumberMode = getCellValue(sheet, 9, 3);
		// Accepts both manual, which saveSettings writes, and x, so either marks individual
		// location numbering; any other value means automatic.
		project.setProjectProperty("attribute.locnumber.individual",
				"x".equalsIgnoreCase(locNumberMode) || "manual".equalsIgnoreCase(locNumberMode) ? "yes" : "no");

		if (fileversion >= 17)
			getSettings().setDisplayHideDoneTask(getCellValueInt(sheet, 10, 3, 2));
		getSettings().setShowBuildingsInLocList("x".equalsIgnoreCase(getCellValue(sheet, 11, 3)));

		getSettings().setDoCreateNewObservationWithLocation("x".equalsIgnoreCase(getCellValue(sheet, 13, 3)));
		if (fileversion >= 19)
			getSettings().setDoAutoGenerateEvent("x".equalsIgnoreCase(getCellValue(sheet, 15, 3)));

		getSettings().setImageUploadSize(getCellValueInt(sheet, 19, 3, 2000));
		// Quality is clamped to 0.1 to 1: 1.5 becomes 1, 0.05 becomes 0.1, and an empty or
		// non-numeric cell gives 0.8.
		getSettings().setImageUploadQuality(Math.max(0.1f, Math.min(getCellValueFloat(sheet, 20, 3, 0.8f), 1)));
		// Same b/g rule as the old layout: b or an empty cell selects observations, g selects
		// locations, anything else neither.
		getSettings().setImageForObservation("b".equalsIgnoreCase(getCellValue(sheet, 21, 3, "b")));
		getSettings().setImageForLocation("g".equalsIgnoreCase(getCellValue(sheet, 21, 3, "b")));
		getSettings().setImageKeepOriginal("x".equalsIgnoreCase(getCellValue(sheet, 22, 3, "")));

		getSettings().setDisplayLabelAttribute(getCellValue(sheet, 32, 3));
		getSettings().setDisplayLabelNumber("x".equalsIgnoreCase(getCellValue(sheet, 33, 3)));
		getSettings().setDisplayMoveIconWithLabel("x".equalsIgnoreCase(getCellValue(sheet, 34, 3)));
		// An empty offset clears it, and a value without exactly one comma leaves the current
		// offset unchanged. A non-numeric part throws NumberFormatException, which reaches
		// loadTemplatesFromXls's handler and ends the import.
		String labeloffset = getCellValue(sheet, 35, 3, "");
		if ("".equals(labeloffset)) {
			getSettings().setDisplayLabelOffset(null);
		} else {
			String[] labeloffsetKoord = labeloffset.split(",");
			if (labeloffsetKoord.length == 2) {
				Point p = new Point(Double.parseDouble(labeloffsetKoord[0]), Double.parseDouble(labeloffsetKoord[1]));
				getSettings().setDisplayLabelOffset(p);
			}
		}
		getSettings().setDisplayPointSize(getCellValueInt(sheet, 37, 3, 4));
		getSettings().setDisplayColorPoint(getCellValue(sheet, 38, 3));
		getSettings().setDisplayColorPointSelected(getCellValue(sheet, 39, 3));
		getSettings().setDisplayColorSetting(getCellValueInt(sheet, 40, 3, 0));
		getSettings().setDisplayFontSize(getCellValueInt(sheet, 41, 3, 12));
		getSettings().setDisplayLineSize(getCellValueInt(sheet, 42, 3, 4));
		getSettings().setDisplayIconSize(getCellValueInt(sheet, 46, 3, 4));
		// From version 14 the whole label colour setup is one definition string in row 47.
		if (fileversion >= 14) {
			getSettings().setDisplayColorOption(ColorOption.fromString(getCellValue(sheet, 47, 3)));
		} else {

			// Before version 14 the label colours sit in rows 43 to 45: background, transparent
			// flag and text colour. They are merged into one ColorOption, named Transparent when
			// row 44 holds x and Feste Farbe otherwise.
			Color labelBackground = ThemisUtil.getColorFromString(getCellValue(sheet, 43, 3));
			Color labelText = ThemisUtil.getColorFromString(getCellValue(sheet, 45, 3));
			boolean labelTransparent = "x".equalsIgnoreCase(getCellValue(sheet, 44, 3));

			ColorOption co;
			if (labelTransparent) {
				co = new ColorOption("Transparent");
			} else {
				co = new ColorOption("Feste Farbe", labelBackground.getRGB());
			}
			co.setColor(labelBackground.getRGB());
			co.setForegroundColor(labelText.getRGB());
			getSettings().setDisplayColorOption(co);
		}

		Properties propsProject = new Properties();
		getSettings().setTerm(Term.StatusOffen, getCellValue(sheet, 54, 2));
		getSettings().setTerm(Term.StatusErledigt, getCellValue(sheet, 55, 2));
		getSettings().setTerm(Term.TypMangel, getCellValue(sheet, 57, 2));
		getSettings().setTerm(Term.TypAufgabe, getCellValue(sheet, 58, 2));
		getSettings().setTerm(Term.TypKontrolle, getCellValue(sheet, 59, 2));
		getSettings().setTerm(Term.TypInformation, getCellValue(sheet, 60, 2));
		getSettings().setTerm(Term.TextNoEvent, getCellValue(sheet, 62, 2));
		getSettings().setTerm(Term.TextNoImage, getCellValue(sheet, 63, 2));
		getSettings().setTerm(Term.TextNoContent, getCellValue(sheet, 64, 2));
		if (fileversion >= 18)
			getSettings().setTerm(Term.NewEventTitle, getCellValue(sheet, 66, 2));

		project.setProjectProperties(propsProject);

	}

	/**
	 * The old settings layout is a keyed list from row 7: column 1 names a setting and the loop
	 * runs until the first empty key. Unknown keys advance one row, and keys other than LOC_NO
	 * take one row each.
	 */
	private void loadSettingsOldVersion(Sheet sheet, int fileversion) {
		if (sheet == null)
			return;

		int row = -1;
		try {
			Properties propsProject = new Properties();
			row = 7;
			for (String setting = getCellValue(sheet, row, 1); setting != null
					&& !"".equals(setting); setting = getCellValue(sheet, row, 1)) {
				switch (setting) {
				// LOC_NO spans three rows with an X slot in column 3; the last marked row gives
				// the scheme index 0 to 2. With LOC_NO at row 7 and an X in row 9, ii is 2 and the
				// scheme is "2". The extra two rows plus the loop's one move past all three.
				case "LOC_NO":
					int idx = 0;
					for (int ii = 0; ii < 3; ii++) {
						if ("x".equalsIgnoreCase(getCellValue(sheet, row + ii, 3)))
							idx = ii;
					}
					propsProject.setProperty("attribute.locnumber.scheme", Integer.toString(idx));
					row += 2;
					break;
				case "PLAN_LBL":
					String lblSetting = getCellValue(sheet, row, 4);
					propsProject.setProperty("project.plan.label", lblSetting);
					break;
				case "PLAN_LBL_NO":
					propsProject.setProperty("project.plan.label-number",
							"x".equalsIgnoreCase(getCellValue(sheet, row, 3)) ? "yes" : "no");
					break;
				case "PERM_TEMPLATE":
					app.getSettings().setPermissionEditTemplates(getCellValue(sheet, row, 4));
					break;
				}
				row += 1;
			}
			// from fileversion 9, the terms are in the sheet
			if (fileversion >= 9) {
				// From version 9 the terms follow at row 23: open and done status at 23 and 24, a
				// blank row, the four observation types at 26 to 29, a blank row, and the no-event
				// text at 31.
				row = 23;
				getSettings().setTerm(Term.StatusOffen, getCellValue(sheet, row++, 2));
				getSettings().setTerm(Term.StatusErledigt, getCellValue(sheet, row++, 2));
				row++;
				getSettings().setTerm(Term.TypMangel, getCellValue(sheet, row++, 2));
				getSettings().setTerm(Term.TypAufgabe, getCellValue(sheet, row++, 2));
				getSettings().setTerm(Term.TypKontrolle, getCellValue(sheet, row++, 2));
				getSettings().setTerm(Term.TypInformation, getCellValue(sheet, row++, 2));
				row++;
				getSettings().setTerm(Term.TextNoEvent, getCellValue(sheet, row++, 2));
			}

			project.setProjectProperties(propsProject);
			app.setConfiguration(propsProject);

		} catch (Exception e) {
			app.getDialog().showErrorDialog("Fehler beim Laden der Vorlage\nArbeitsblatt " + sheet.getSheetName()
					+ ", Zeile " + row + "\n" + e.getLocalizedMessage());
		}
	}

	private void saveDisplaySettings(Workbook wb, File f) {
		Sheet sheet = wb.getSheet("Anzeige"); //$NON-NLS-1$
		if (sheet == null)
			sheet = wb.getSheet("Display"); //$NON-NLS-1$
		if (sheet != null) {
			int systemsetting = Integer.parseInt(app.getConfiguration("display.label", "0"));
			String label = "none"; //$NON-NLS-1$
			if (systemsetting == 1 || systemsetting == 2) {
				label = "title"; //$NON-NLS-1$
			}
			label = project.getProjectProperty("project.plan.label", label);
			boolean showNumbers = "yes".equalsIgnoreCase(project.getProjectProperty("project.plan.label-number", (systemsetting < 2 ? "yes" : "no"))); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private void loadDisplaySettings(Sheet sheet, int fileversion) {
		if (sheet == null)
			return;
	}

	/**
	 * Writes one row per icon element from row 7: title in the title column and the path under
	 * iconfoldername in the file column. Each icon's first upload is copied to that path beside f.
	 * A test license shows a warning and writes no icon rows. An icon without upload keeps its
	 * title with an empty file cell, and copy failures show an error dialog for that icon.
	 */
	private void saveIcons(Workbook wb, File f) {
		Sheet sheet = wb.getSheet("Icons"); //$NON-NLS-1$
		int row = 7;
		if (sheet != null) {
			writeFileVersionToSheet(sheet);
			if (app.getLicense().isTestLicense()) {
				app.getDialog().showWarningDialog("warning.testlicense.noiconsave"); //$NON-NLS-1$
				return;
			}

			// Styles of the first data row are captured before rows are written.
			readCellStyles(sheet, row);
			CmsBasicSearch s = new CmsBasicSearch(project, project.getUser(), "icon");
			for (long id : s.search().getResultIds()) {
				CmsElement e = project.loadElement(id, project.getUser());
				getCell(sheet, row, colIcon.get("title")).setCellValue(e.getAttributeValue("title")); //$NON-NLS-1$
				UploadItem item = e.getUploadAttribute("file").getFirstUploadItem(); //$NON-NLS-1$
				boolean error = false;
				if (item != null) {
					String fn = null;
					try {
						fn = item.getFilename();
						getCell(sheet, row, colIcon.get("file")).setCellValue(iconfoldername + item.getName()); //$NON-NLS-1$ //$NON-NLS-2$
						File targetFile = new File(f.getParentFile(), iconfoldername + item.getName());
						targetFile.getParentFile().mkdirs();
						Util.copy(item.getFile(), targetFile);
					} catch (IOException ex) {
						if (error)
							app.getDialog().showErrorDialog("Fehler beim Speichern mehrerer Icons. Diese Meldung wird nicht weiter gezeigt.", ex);
						else {
							app.getDialog().showErrorDialog("Fehler beim Speichern der Icons: " + fn, ex);
							error = true;
						}
					}
				}
				row++;
			}
		}
	}

	/**
	 * Each row from 7 whose file cell is not empty creates or updates an icon matched by title; an
	 * empty title is replaced by the file path. With f set, the file is read from f's folder if it
	 * exists and lies inside it. Without f, the ZIP stream is rewound and scanned for an entry
	 * named exactly as the cell. An exception ends the loop with an error naming the row; counts
	 * are written to loadResult in every case.
	 */
	@SuppressWarnings("resource")
	private void loadIcons(Sheet sheet, InputStream inputStream, File f, HashMap<String, Long> iconMap) {
		if (sheet == null)
			return;

		int iconFileNotFoundWarning = 0;

		int firstRow = 7;
		int lastRow = sheet.getLastRowNum() + 1;
		int row = 0;
		int countNew = 0;
		int countModified = 0;
		int countMissing = 0;

		ArrayList<Long> ids = new ArrayList<Long>();

		try {
			for (row = firstRow; row <= lastRow; row++) {
				Properties props = getRowProperties(colIcon, sheet, row, null);
				String icon_title = props.getProperty("title");
				String icon_file = props.getProperty("file");
				// A row needs both columns present and a non-empty file cell; the title may be
				// empty.
				if (icon_title == null || icon_file == null || "".equals(icon_file))
					continue;
				if ("".equals(icon_title))
					icon_title = icon_file;
				CmsIcon i;
				// An existing icon counts as modified once, even if several rows name it. New
				// icons are put into iconMap, so a later row with the same title updates the icon
				// just created.
				if (iconMap.containsKey(icon_title)) {
					long id = iconMap.get(icon_title);
					if (!ids.contains(id)) {
						countModified++;
						ids.add(id);
					}
					i = (CmsIcon) project.loadElement(id, project.getUser());
				} else {
					i = (CmsIcon) project.createElement("icon", project.getUser());
					iconMap.put(icon_title, i.getId());
					countNew++;
				}
				// The file must exist and resolve inside f's folder; otherwise the element keeps
				// its earlier title and upload and is not saved for this row.
				if (f != null) {
					File file = new File(f.getParentFile(), icon_file);
					if (file.isFile() && isInsideFolder(f.getParentFile(), file)) {
						i.setAttributeValue("title", icon_title);

						i.getUploadAttribute("file").addUpload(file);
						if (i.isTrash())
							i.restoreFromTrash();

						i.save();
					} else {
						// Only the first two missing files produce a warning; the second warning
						// says that further ones are not reported.
						if (iconFileNotFoundWarning == 0) {
							app.getDialog().showWarningDialog("Icon-Datei '" + file.getAbsolutePath() + "' existiert nicht bzw. kann nicht gelesen weren.");
							iconFileNotFoundWarning++;
						} else if (iconFileNotFoundWarning == 1) {
							app.getDialog().showWarningDialog("Es können auch weitere Icon-Dateien nicht geladen werden. Diese Meldung wird nicht mehr angezeigt.");
							iconFileNotFoundWarning++;
						}
					}
				} else if (inputStream != null) {
					// reset needs a stream that supports mark and reset, marked at the ZIP start.
					// Every icon row rescans the whole archive from the beginning.
					inputStream.reset();
					ZipInputStream zis = new ZipInputStream(inputStream, Charset.forName("Cp437")); //$NON-NLS-1$
					ZipEntry entry;
					FileOutputStream fos = null;
					byte[] buffer = new byte[2048];

					while ((entry = zis.getNextEntry()) != null) {
						if (icon_file.equals(entry.getName())) {
							// Only the entry's base name is kept, so files land flat in the
							// project temp folder, and two entries with the same base name write
							// the same temp file.
							File fdummy = new File(entry.getName());
							File ff = new File(app.getProject().getTempfileLocation(), fdummy.getName());
							ff.getParentFile().mkdirs();
							fos = new FileOutputStream(ff);

							int len = 0;
							while ((len = zis.read(buffer)) > 0) {
								fos.write(buffer, 0, len);
							}
							fos.close();

							i.setAttributeValue("title", icon_title);
							i.getUploadAttribute("file").addUpload(ff);
							if (i.isTrash())
								i.restoreFromTrash();

							i.save();
						}
						zis.closeEntry();
					}
					zis.close();
				}
			}
		} catch (Exception e) {
			app.getDialog().showErrorDialog("Fehler beim Laden der Vorlage\nArbeitsblatt " + sheet.getSheetName() + ", Zeile " + row + "\n" + e.getLocalizedMessage());
		}
		loadResult.setProperty("icon.new", Integer.toString(countNew)); //$NON-NLS-1$
		loadResult.setProperty("icon.modified", Integer.toString(countModified)); //$NON-NLS-1$
		loadResult.setProperty("icon.missing", Integer.toString(countMissing)); //$NON-NLS-1$
	}

	/**
	 * Writes one row per info element from row 7: title, type and comment, then each existing
	 * upload's relative path in consecutive columns from 5. Each file is copied into documents_
	 * plus the workbook name beside f. Uploads whose file no longer exists are skipped and don't
	 * take a column.
	 */
	private void saveDocuments(Workbook wb, File f) {
		Sheet sheet = wb.getSheet("Dokumente"); //$NON-NLS-1$
		if (sheet == null)
			sheet = wb.getSheet("Documents"); //$NON-NLS-1$
		// Set even when the sheet is missing, so the folder name always follows the latest export
		// target.
		documentsfoldername = "documents_" + Util.getFileNameWithoutExtension(f) + "/";
		int row = 7;
		int col = 0;
		if (sheet != null) {
			writeFileVersionToSheet(sheet);
			readCellStyles(sheet, row);
			CmsBasicSearch s = new CmsBasicSearch(project, project.getUser(), "info");
			for (long id : s.search().getResultIds()) {
				CmsElement e = project.loadElement(id, project.getUser());
				getCell(sheet, row, colDocument.get("title")).setCellValue(e.getAttributeValue("title")); //$NON-NLS-1$
				getCell(sheet, row, colDocument.get("documenttype")).setCellValue(e.getAttributeValue("documenttype")); //$NON-NLS-1$
				getCell(sheet, row, colDocument.get("comment")).setCellValue(e.getAttributeValue("comment")); //$NON-NLS-1$

				List<UploadItem> items = e.getUploadAttribute("files").getUploadItems(); //$NON-NLS-1$
				col = colDocument.get("files");
				String fn = null;
				boolean error = false;
				for (UploadItem item : items) {
					try {
						fn = item.getFilename();
						File targetFile = new File(f.getParentFile(), documentsfoldername + item.getName());
						targetFile.getParentFile().mkdirs();
						// Only existing files get a column, so the written paths stay contiguous,
						// which the loader needs because it stops at the first empty file cell.
						if (item.getFile().exists()) {
							getCell(sheet, row, col).setCellValue(documentsfoldername + item.getName());
							Util.copy(item.getFile(), targetFile);
							col++;
						}
					} catch (IOException ex) {
						if (error)
							app.getDialog().showErrorDialog("Fehler beim Speichern mehrerer Dokumente. Diese Meldung wird nicht weiter gezeigt.", ex);
						else {
							app.getDialog().showErrorDialog("Fehler beim Speichern des Dokumnets: " + fn, ex);
							error = true;
						}
					}
				}
				row++;
			}
		}
	}

	/**
	 * Each row with a title creates or updates an info element matched by title. File cells from
	 * column 5 are read, up to ten of them, until the first empty one. Paths inside f's folder are
	 * joined with commas into the files property; without f, matching ZIP entries are extracted to
	 * the temp folder instead. When nothing resolves, files keeps the raw first cell that
	 * getRowProperties read.
	 */
	@SuppressWarnings("resource")
	private void loadDocuments(Sheet sheet, InputStream inputStream, File f, HashMap<String, Long> documentMap) {
		if (sheet == null)
			return;

		int firstRow = 7;
		int lastRow = sheet.getLastRowNum() + 1;
		int row = 0;

		try {
			for (row = firstRow; row <= lastRow; row++) {
				Properties props = getRowProperties(colDocument, sheet, row, null);
				if (props.isEmpty())
					continue;
				String title = props.getProperty("title");
				if (title == null || title.isEmpty())
					continue;

				CmsInfo e;
				if (documentMap.containsKey(props.getProperty("title")))
					e = (CmsInfo) project.loadElement(documentMap.get(props.getProperty("title")), project.getUser());
				else {
					e = (CmsInfo) project.createElement("info", project.getUser());
					documentMap.put(props.getProperty("title"), e.getId());
				}
				int firstcolumn = colDocument.get("files");
				String val = getCellValue(sheet, row, firstcolumn);
				StringBuilder filenames = new StringBuilder();
				boolean first = true;
				// The loop condition tests val from the previous read, so reading stops after the
				// first empty cell. Files in columns 5 and 6 give three reads: two with values and
				// an empty third that ends the loop.
				for (int ii = 0; ii < 10 && !"".equals(val); ii++) {
					val = getCellValue(sheet, row, firstcolumn + ii);
					if (!"".equals(val)) {
						if (f != null) {
							File file = new File(f.getParentFile(), val);
							// A path outside f's folder is dropped from the list; whether the file
							// exists is not checked at this point.
							if (isInsideFolder(f.getParentFile(), file)) {
								if (!first)
									filenames.append(",");
								filenames.append(file.getAbsolutePath());
								first = false;
							}
						} else if (inputStream != null) {
							inputStream.reset();
							ZipInputStream zis = new ZipInputStream(inputStream, Charset.forName("Cp437")); //$NON-NLS-1$
							ZipEntry entry;
							FileOutputStream fos = null;
							byte[] buffer = new byte[2048];

							while ((entry = zis.getNextEntry()) != null) {
								if (val.equals(entry.getName())) {
									File fdummy = new File(entry.getName());
									File ff = new File(app.getProject().getTempfileLocation(), fdummy.getName());
									ff.getParentFile().mkdirs();
									fos = new FileOutputStream(ff);

									int len = 0;
									while ((len = zis.read(buffer)) > 0) {
										fos.write(buffer, 0, len);
									}
									fos.close();

									if (!first)
										filenames.append(",");
									filenames.append(ff.getAbsolutePath());
									first = false;
								}
								zis.closeEntry();
							}
							zis.close();
						}
					}
				}

				// Overrides the raw files cell only when at least one path resolved; the element
				// is saved either way.
				if (filenames.length() > 0)
					props.setProperty("files", filenames.toString());

				e.setAttributes(props);
				if (e.isTrash())
					e.restoreFromTrash();
				e.save();
			}
		} catch (Exception e) {
			app.getDialog().showErrorDialog("Fehler beim Laden der Vorlage\nArbeitsblatt " + sheet.getSheetName() + ", Zeile " + row + "\n" + e.getLocalizedMessage());
		}
	}

	/**
	 * Canonical prefix test with a trailing separator, so /a/docs2/x is not inside /a/docs. A null
	 * folder means the current working directory, the canonical path of an empty File. The folder
	 * itself does not count as inside, whereas resolveEntry accepts it.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String basePath = (folder != null ? folder : new File("")).getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Writes one row per company from row 7. Each mapped key k is read from the search record as
	 * company plus k, e.g. name from companyname, into the column the contact map gives.
	 */
	private void saveContacts(Workbook wb) {
		Sheet sheet = wb.getSheet("Kontakte"); //$NON-NLS-1$
		if (sheet == null)
			sheet = wb.getSheet("Contacts"); //$NON-NLS-1$
		int row = 7;
		if (sheet != null) {
			writeFileVersionToSheet(sheet);
			readCellStyles(sheet, row);

			CmsBasicSearch s = new CmsBasicSearch(project, project.getUser(), "company");
			s.addSelectAllAttributes("company");
			List<DataRecord> recs = s.search().getResult();
			Cell c;
			for (DataRecord rec : recs) {
				for (Map.Entry<String, Integer> entry : colContact.entrySet()) {
					c = getCell(sheet, row, entry.getValue());
					// Columns follow colContact, so name, tel and email land in columns 1 to 3
					// whatever order the map iterates in.
					c.setCellValue(rec.getString("company" + entry.getKey()));
				}
				row++;
			}
		}
	}

	/**
	 * Rows whose name cell is not empty create or update a company matched by name. Returns true
	 * once any row was saved, otherwise the incoming hasContacts. An exception stops the loop at
	 * that row with an error dialog, and rows saved before it stay saved.
	 */
	private boolean loadContacts(Sheet sheet, boolean hasContacts, HashMap<String, Long> contactMap) {
		if (sheet == null)
			return hasContacts;

		int firstRow = 7;
		int lastRow = sheet.getLastRowNum() + 1;
		int row = 0;
		try {
			for (row = firstRow; row <= lastRow; row++) {
				Properties props = getRowProperties(colContact, sheet, row, null);
				if (props.isEmpty() || props.getProperty("name") == null || "".equals(props.getProperty("name")))
					continue;
				CmsCompany e;
				if (contactMap.containsKey(props.getProperty("name")))
					e = (CmsCompany) project.loadElement(contactMap.get(props.getProperty("name")), project.getUser());
				else {
					e = (CmsCompany) project.createElement("company", project.getUser());
					contactMap.put(props.getProperty("name"), e.getId());
				}
				e.setAttributes(props);
				if (e.isTrash())
					e.restoreFromTrash();
				e.save();
				hasContacts = true;
			}
		} catch (Exception e) {
			app.getDialog().showErrorDialog("Fehler beim Laden der Vorlage\nArbeitsblatt " + sheet.getSheetName() + ", Zeile " + row + "\n" + e.getLocalizedMessage());
		}
		return hasContacts;
	}

	/**
	 * Writes eight keyword lists into columns 1 to 8 from row 7, using the terms of the current
	 * user's language. Each term with a colour gets a solid fill of that colour, which loadLists
	 * reads back from version 14 on.
	 */
	private void saveLists(Workbook wb) {
		Sheet sheet = wb.getSheet("Listen"); //$NON-NLS-1$
		if (sheet == null)
			sheet = wb.getSheet(" Lists"); //$NON-NLS-1$
		int row;
		if (sheet != null) {
			writeFileVersionToSheet(sheet);

			String[] lists = { "list1", "list2", "list3", "list4", //
					"topic", "observationtype", "priority", "documenttype" };
			for (int ii = 0; ii < lists.length; ii++) {
				row = 7;
				Keytable keytable = project.getKeytable(lists[ii]);
				ArrayList<KeytableRecord> terms = keytable.getTable().get(project.getUser().getCurrentLanguage());
				if (terms != null)
					for (KeytableRecord term : terms) {
						getCell(sheet, row, ii + 1).setCellValue(term.term);
						if (term.color != null) {
							// A new cell style is created for every coloured term rather than
							// shared between terms of the same colour.
							XSSFCellStyle cs = (XSSFCellStyle) wb.createCellStyle();
							Color c = new Color(term.color);
							XSSFColor bgColor = new XSSFColor(c, null);
							cs.setFillForegroundColor(bgColor);
							cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
							getCell(sheet, row, ii + 1).setCellStyle(cs);
						}
						row++;
					}
			}
		}
	}

	/**
	 * Reads each list column from row 7 until the first empty cell or row 99. Unknown terms are
	 * added in the project's primary language, and from version 14 term colours are taken from the
	 * cell fill. Column order depends on the version: eight lists from 12, six with topic before
	 * type from 8, and type before topic before 8. A version 10 sheet maps column 3 to topic.
	 */
	private void loadLists(Sheet sheet, int fileversion) {
		if (sheet == null)
			return;

		int row = -1;
		try {
			String[] lists;
			if (fileversion >= 12)
				lists = new String[] { "list1", "list2", "list3", "list4", //
						"topic", "observationtype", "priority", "documenttype" };
			else if (fileversion >= 8)
				lists = new String[] { "list1", "list2", //
						"topic", "observationtype", "priority", "documenttype" };
			else
				lists = new String[] { "list1", "list2", //
						"observationtype", "topic", "priority", "documenttype" };
			for (int ii = 0; ii < lists.length; ii++) {
				row = 7;
				Keytable keytable = project.getKeytable(lists[ii]);

				// Setting row to 100 ends the loop at the first empty cell; rows past 99 are never
				// read.
				for (; row < 100; row++) {
					String val = getCellValue(sheet, row, ii + 1, "");
					if (!"".equals(val)) {
						// getId below 0 means the term is not yet in the keytable.
						long id = keytable.getId(val);
						if (id < 0) {
							KeytableRecord rec = keytable.addTerm(keytable.createNewId(), project.getPrimaryLang(), val);
							if (rec != null) {
								if (fileversion >= 14) {
									// take the term colour from the cell background
									CellStyle cs = getCell(sheet, row, ii + 1).getCellStyle();
									org.apache.poi.ss.usermodel.Color csColor = cs.getFillForegroundColorColor();
									if (csColor instanceof XSSFColor) {
										XSSFColor xssfCellColor = (XSSFColor) csColor;
										byte[] rgb = xssfCellColor.getRGB();
										if (rgb != null) {
											int[] rgbInt = new int[3];
											// Java bytes are signed, so negatives get 256 added to
											// reach 0 to 255: byte -1 becomes 255, and 127 stays
											// 127.
											for (int jj = 0; jj < 3; jj++)
												rgbInt[jj] = rgb[jj] < 0 ? rgb[jj] + 256 : rgb[jj];
											java.awt.Color c = new java.awt.Color(rgbInt[0], rgbInt[1], rgbInt[2]);
											c.getRGB();
											rec.color = c.getRGB();
										}
									}
								}
							}
						} else {
							KeytableRecord rec = keytable.getRecord(id, project.getPrimaryLang());
							if (fileversion >= 14 && rec != null) {
								CellStyle cs = getCell(sheet, row, ii + 1).getCellStyle();
								org.apache.poi.ss.usermodel.Color csColor = cs.getFillForegroundColorColor();
								if (csColor instanceof XSSFColor) {
									XSSFColor xssfCellColor = (XSSFColor) csColor;
									byte[] rgb = xssfCellColor.getRGB();
									if (rgb != null) {
										int[] rgbInt = new int[3];
										for (int jj = 0; jj < 3; jj++)
											rgbInt[jj] = rgb[jj] < 0 ? rgb[jj] + 256 : rgb[jj];
										java.awt.Color c = new java.awt.Color(rgbInt[0], rgbInt[1], rgbInt[2]);
										c.getRGB();
										rec.color = c.getRGB();
									}
								}
							}
						}
					} else {
						row = 100;
					}
				}
				// Each list's keytable is saved once after its column is read, even when nothing
				// changed.
				keytable.save();
			}
		} catch (Exception e) {
			app.getDialog().showErrorDialog("Fehler beim Laden der Vorlage\nArbeitsblatt " + sheet.getSheetName() + ", Zeile " + row
					+ (null == e.getMessage() ? "" : "\n" + e.getMessage()));
		}
	}

	/**
	 * Writes header labels for the observation (row 7) and location (row 6) columns, then the rows
	 * from row 11 in a fixed order. First come measure templates with a null idlocation, then
	 * observation templates with neither location nor group. Then each ungrouped location template
	 * with its observations and measures, and last each top-level group tree. A blank row precedes
	 * every location template and every group block.
	 */
	private void saveTextTemplates(Workbook wb) {
		Sheet sheet = wb.getSheet("Textvorlagen"); //$NON-NLS-1$
		if (sheet == null)
			sheet = wb.getSheet("Templates"); //$NON-NLS-1$
		CmsSqlSearch s;
		List<DataRecord> recs;
		int row;

		// Header cells read label [id] for a known attribute, e.g. Text 1 [text1], and [key] for
		// keys the settings don't know.
		for (Map.Entry<String, Integer> entry : colObservation.entrySet()) {
			ThemisAttribute ta = getSettings().getObservationAttribute(entry.getKey());
			if (ta == null)
				getCell(sheet, 7, entry.getValue()).setCellValue("[" + entry.getKey() + "]");
			else
				getCell(sheet, 7, entry.getValue()).setCellValue(ta.getLabel() + " [" + ta.getId() + "]");
		}

		for (Map.Entry<String, Integer> entry : colLocation.entrySet()) {
			ThemisAttribute ta = getSettings().getLocationAttribute(entry.getKey());
			if (ta == null)
				getCell(sheet, 6, entry.getValue()).setCellValue("[" + entry.getKey() + "]");
			else
				getCell(sheet, 6, entry.getValue()).setCellValue(ta.getLabel() + " [" + ta.getId() + "]");
		}

		// Data rows start at row 11, the same first row loadTextTemplates reads.
		row = 11;
		readCellStyles(sheet, row);

		s = new CmsSqlSearch(project, project.getUser(), false);
		s.setElementtypes("measuretemplate");
		s.addSelectAllAttributes("measuretemplate");
		s.setSort("ele.itemsort,ele.titel");
		s.addWhere("idlocation IS NULL");
		recs = s.search().getResult();
		for (DataRecord rec : recs) {
			setMeasureRow(sheet, row, rec);
			row++;
		}

		s = new CmsSqlSearch(project, project.getUser(), false);
		s.setElementtypes("observationtemplate");
		s.addSelectMeta();
		s.addSelectAllAttributes("observationtemplate");
		s.setSort("ele.itemsort,idtype,el.title");
		s.addWhere("idlocation IS NULL");
		s.addWhere("idlocationgroup IS NULL");
		ArrayList<Long> ids = s.search().getResultIds();
		for (long id : ids) {
			CmsObservationTemplate t = (CmsObservationTemplate) project.loadElement(id, project.getUser());
			setObservationRow(sheet, row, t);
			row++;
		}

		s = new CmsSqlSearch(project, project.getUser(), false);
		s.setElementtypes("locationtemplate");
		s.addSelectAllAttributes("locationtemplate");
		s.setSort("ele.itemsort,el.title");
		s.addWhere("idgroup IS NULL");
		ids = s.search().getResultIds();

		// Each location block is preceded by a blank row, and saveTemplateLocationToSheet returns
		// the row after the block it wrote.
		for (long id : ids) {
			row++;
			CmsLocationTemplate l = (CmsLocationTemplate) project.loadElement(id, project.getUser());
			row = saveTemplateLocationToSheet(sheet, row, l);
		}

		// Top-level groups only; saveGroupToSheet recurses into subgroups and raises the level
		// each time.
		recs = getLocationGroups();
		for (DataRecord rec : recs) {
			row = saveGroupToSheet(sheet, row, rec.getLong("meta_id"), 1);
		}
	}
	
	/**
	 * Walks rows 11 to lastRowNum+1 and dispatches on column 1: GRP or GRP1, GRP2 and GRP3 for
	 * groups, G for location templates, any value starting with b for observation templates, M for
	 * measures; other markers are ignored. Each row updates an element found by UUID or by title
	 * within its current parent, or creates one. Returns null when the user cancels or a group has
	 * no parent row, else hasGroups. An exception shows the row and returns hasGroups.
	 */
	private Boolean loadTextTemplates(Sheet sheet, InputStream iconStream, File iconFile, int fileversion, boolean hasGroups) {
		if(sheet==null)
			return hasGroups;

		int row = -1;
		int first_row = 11;
		int last_row = sheet.getLastRowNum()+1;
		// UUIDs are used for matching only from version 11 and only while title matching is off.
		boolean useUUID = !templateMatchByTitle && (fileversion >= 11);
			
		// Per-import state is reset here, so UUID-conflict answers and missing ids from an earlier
		// import don't carry over.
		missingTemplateIds = new ArrayList<Long>();
		overwriteUUIDalreadyInUse = false;
		createnewUUIDalreadyInUse = false;
		ignoreUUIDalreadyInUse = false;
		
		int countNew = 0;
		int countModified = 0;
		int countMissing = 0;
		
		try {
			HashMap<String, Long> measureMap = new HashMap<String, Long>();
			// Title and UUID maps start at the top level, with no group and no location. They are
			// swapped for the current parent's maps whenever a group or location row is read, so
			// title matching is scoped to the innermost parent above the row.
			HashMap<String, Long> locationMap = loadExistingLocationTemplates(-1, useUUID);
			HashMap<String, Long> locationMapTitle = loadExistingLocationTemplates(-1, false);
			HashMap<String, Long> observationMap;
			if(useUUID)
				observationMap = loadExistingObservationTemplatesWithUUID();
			else
				observationMap = loadExistingObservationTemplates(-1, useUUID);
			HashMap<String, Long> observationMapTitle = loadExistingObservationTemplates(-1, false);
			// -99 loads groups of every level; groupMap1Title holds only top-level groups and is
			// what GRP1 rows are matched against by title.
			HashMap<String, Long> groupMap = loadExistingGroups(-99, useUUID);
			HashMap<String, Long> groupMap1Title = loadExistingGroups(-1, false);
			HashMap<String, Long> groupMap2Title = new HashMap<String, Long>();
			HashMap<String, Long> groupMap3Title = new HashMap<String, Long>();
			HashMap<String, Long> iconMap = loadExistingIcons();
			// Every non-deleted group, location, observation and measure template before the
			// import; ids not saved by any row end up in missingTemplateIds.
			ArrayList<Long> existingTemplateIds = new ArrayList<Long>();	
			existingTemplateIds.addAll(project.getDatastorage().executeQuery("SELECT idelement AS meta_id FROM tdtaelement WHERE elementtype='locationgroup' AND NOT deleted", true).getResultIds());
			existingTemplateIds.addAll(project.getDatastorage().executeQuery("SELECT idelement AS meta_id FROM tdtaelement WHERE elementtype='locationtemplate' AND NOT deleted", true).getResultIds());
			existingTemplateIds.addAll(project.getDatastorage().executeQuery("SELECT idelement AS meta_id FROM tdtaelement WHERE elementtype='observationtemplate' AND NOT deleted", true).getResultIds());
			existingTemplateIds.addAll(project.getDatastorage().executeQuery("SELECT idelement AS meta_id FROM tdtaelement WHERE elementtype='measuretemplate' AND NOT deleted", true).getResultIds());
			ArrayList<Long> loadedTemplateIds = new ArrayList<Long>();
			ArrayList<String> loadedTemplateUUIDs = new ArrayList<String>();

			String line;	
			CmsLocationgroup lastGroup1 = null, lastGroup2 = null;
			CmsLocationgroup lastGroup = null;
			CmsLocationTemplate lastLocationTemplate = null;
			CmsObservationTemplate lastObservationTemplate = null;
			// Each saved element's itemsort is this maximum plus the sheet row, so imported rows
			// sort after existing templates and in sheet order. A maximum of 500 and row 14 give
			// 514.
			int itemSort = project.getDatastorage().getTemplateItemSortMax();
			
			for(row=first_row;row<=last_row;row++) {
				line = getCellValue(sheet, row, 1).toLowerCase();
				if(!"".equals(line)) {
					String uuid = colUUID>0?getCellValue(sheet, row, colUUID):null;
					String newUUID = null;
					long uuidElementId = -1;
					
					// A UUID already seen on an earlier row asks for confirmation: yes gives this
					// row a fresh random UUID, no aborts with null. A UUID seen for the first time
					// is looked up in storage. If it belongs to a deleted element, that element's
					// id is recorded in groupMap.
					if(uuid!=null && !"".equals(uuid)) {
						if(loadedTemplateUUIDs.contains(uuid)) {
							if(app.getDialog().showConfirmDialog("error.template.double-uuid", project.getResourceText("error.template.title"), new Object[]{row})) {
								newUUID = UUID.randomUUID().toString();
							} else {
								return null;
							}
						} else {
							loadedTemplateUUIDs.add(uuid);
							// UUID.fromString throws on a malformed cell, which ends the import at
							// this row through the catch at the end.
							uuidElementId = project.getDatastorage().getElementId(UUID.fromString(uuid));
							if(uuidElementId>0 && project.getDatastorage().isDeleted(uuidElementId)) {
								groupMap.put(uuid, uuidElementId);
							}
						}
					}
					
					/* Gruppen Upload */
					if("grp".equalsIgnoreCase(line) || "grp1".equalsIgnoreCase(line)) {
						// Any GRP or GRP1 row marks hasGroups, even one whose empty title makes it
						// skip everything else.
						hasGroups = true;
						Properties props = getRowProperties(colGroup, sheet, row, newUUID);
						if(props.getProperty("title")!=null && !"".equals(props.getProperty("title"))) {
							CmsLocationgroup grp;
							boolean validUUID = useUUID && props.getProperty("meta_uuid")!=null && !"".equals(props.getProperty("meta_uuid"));
							// With a valid UUID the group exists when that UUID already names an
							// element; otherwise it exists when a top-level group has this trimmed
							// title.
							boolean group1Exists = validUUID?uuidElementId>0:groupMap1Title.containsKey(props.getProperty("title").trim());
							if(!group1Exists) {
								countNew++;
								project.getLogger().fine("LOADTEMPLATE: Reading line "+row+" GRP1 [INSERT]: "+props.getProperty("title"));
								grp = (CmsLocationgroup) project.createElement("locationgroup",project.getUser());
								grp.setUUID(props.getProperty("meta_uuid"));
								// A new group has no children yet, so every child lookup map is
								// emptied. observationMap is kept under UUID matching because it
								// spans all observation templates.
								locationMap.clear();
								locationMapTitle.clear();
								if(!useUUID) observationMap.clear();
								observationMapTitle.clear();
								groupMap2Title.clear();
								groupMap3Title.clear();
							} else {
								countModified++;
								project.getLogger().fine("LOADTEMPLATE: Reading line "+row+" GRP1 [UPDATE]: "+props.getProperty("title"));
								if(validUUID)
									grp = (CmsLocationgroup) project.loadElement(UUID.fromString(props.getProperty("meta_uuid")), project.getUser());
								else
									grp = (CmsLocationgroup) project.loadElement(groupMap1Title.get(props.getProperty("title").trim()), project.getUser());
								grp.setUUID(props.getProperty("meta_uuid"));
								locationMap = loadExistingLocationTemplates(grp.getId(), useUUID);
								locationMapTitle = loadExistingLocationTemplates(grp.getId(), false);
								if(!useUUID) observationMap = loadExistingGroupObservationTemplates(grp.getId(), useUUID);
								observationMapTitle = loadExistingGroupObservationTemplates(grp.getId(), false);
								groupMap2Title = loadExistingGroups(grp.getId(), false);
								groupMap3Title.clear();
							}
							grp.setAttributes(props);
							if(grp.isTrash())
								grp.restoreFromTrash();
							// The row number lands in itemsort, so groups keep the sheet order
							// when sorted.
							grp.getIntegerAttribute("itemsort").setValue(itemSort+row);
							if(!checkUUID(uuidElementId, grp, row)) return null;
							grp.save();
							loadedTemplateIds.add(grp.getId());
							// A GRP1 row resets the deeper group, location and observation
							// context, so following rows attach to this group until another group
							// or location row appears.
							lastGroup1 = grp;
							lastGroup2 = null;
							lastGroup = grp;
							lastLocationTemplate = null;
							lastObservationTemplate = null;
						}
					} else if("grp2".equalsIgnoreCase(line)) {
						// GRP2 needs a GRP1 earlier in the sheet; without one the import aborts
						// with null after an error dialog.
						if(lastGroup1==null) {
							app.getDialog().showErrorDialog("Fehler beim Laden der Vorlage\n"+
									"Arbeitsblatt "+sheet.getSheetName()+", "+"Zeile "+row+"\n"+
									"GRP2 benötigt eine darüber definierte GRP1/GRP");
							return null;
						}
						Properties props = getRowProperties(colGroup, sheet, row, newUUID);
						CmsLocationgroup grp;
						boolean validUUID = useUUID && props.getProperty("meta_uuid")!=null && !"".equals(props.getProperty("meta_uuid"));
						// Without a UUID, a GRP2 title is matched among the children of the last
						// GRP1, loaded when that GRP1 row was processed.
						boolean group2Exists = validUUID?uuidElementId>0:groupMap2Title.containsKey(props.getProperty("title"));
						if(!group2Exists) {
							countNew++;
							project.getLogger().fine("LOADTEMPLATE: Reading line "+row+" GRP2 [INSERT]: "+props.getProperty("title"));
							grp = (CmsLocationgroup) project.createElement("locationgroup",project.getUser());
							grp.setUUID(props.getProperty("meta_uuid"));
							locationMap.clear();
							locationMapTitle.clear();
							if(!useUUID) observationMap.clear();
							observationMapTitle.clear();
							groupMap3Title.clear();
						} else {
							countModified++;
							project.getLogger().fine("LOADTEMPLATE: Reading line "+row+" GRP2 [UPDATE]: "+props.getProperty("title"));
							if(validUUID)
								grp = (CmsLocationgroup) project.loadElement(UUID.fromString(props.getProperty("meta_uuid")), project.getUser());
							else
								grp = (CmsLocationgroup) project.loadElement(groupMap2Title.get(props.getProperty("title")), project.getUser());
							grp.setUUID(props.getProperty("meta_uuid"));
							locationMap = loadExistingLocationTemplates(grp.getId(), useUUID);
							locationMapTitle = loadExistingLocationTemplates(grp.getId(), false);
							if(!useUUID) observationMap = loadExistingGroupObservationTemplates(grp.getId(), useUUID);
							observationMapTitle = loadExistingGroupObservationTemplates(grp.getId(), false);
							groupMap3Title = loadExistingGroups(grp.getId(), false);
						}
						grp.setAttributes(props);
						if(grp.isTrash())
							grp.restoreFromTrash();
						// The parent is set on every GRP2 row, so a matched group is moved under
						// the last GRP1 even if it sat elsewhere before.
						grp.getLongAttribute("parentgroup").setValue(lastGroup1.getId());
						grp.getIntegerAttribute("itemsort").setValue(itemSort+row);
						if(!checkUUID(uuidElementId, grp, row)) return null;
						grp.save();
						loadedTemplateIds.add(grp.getId());
						lastGroup2 = grp;
						lastGroup = grp;
						lastLocationTemplate = null;
						lastObservationTemplate = null;
					} else if("grp3".equalsIgnoreCase(line)) {
						// lastGroup2 is cleared by each GRP1 row, so a GRP3 that directly follows
						// a GRP1 aborts the import as well.
						if(lastGroup2==null) {
							app.getDialog().showErrorDialog("Fehler beim Laden der Vorlage\n"+
									"Arbeitsblatt "+sheet.getSheetName()+", "+"Zeile "+row+"\n"+
									"GRP3 benötigt eine darüber definierte GRP2");
							return null;
						}
						Properties props = getRowProperties(colGroup, sheet, row, newUUID);
						CmsLocationgroup grp;
						boolean validUUID = useUUID && props.getProperty("meta_uuid")!=null && !"".equals(props.getProperty("meta_uuid"));
						boolean group3Exists = validUUID?uuidElementId>0:groupMap3Title.containsKey(props.getProperty("title"));
						if(!group3Exists) {
							countNew++;
							project.getLogger().fine("LOADTEMPLATE: Reading line "+row+" GRP3 [INSERT]: "+props.getProperty("title"));
							grp = (CmsLocationgroup) project.createElement("locationgroup",project.getUser());
							grp.setUUID(props.getProperty("meta_uuid"));
							locationMap.clear();
							locationMapTitle.clear();
							if(!useUUID) observationMap.clear();
							observationMapTitle.clear();
						} else {
							countModified++;
							project.getLogger().fine("LOADTEMPLATE: Reading line "+row+" GRP3 [UPDATE]: "+props.getProperty("title"));
							if(validUUID)
								grp = (CmsLocationgroup) project.loadElement(UUID.fromString(props.getProperty("meta_uuid")), project.getUser());
							else
								grp = (CmsLocationgroup) project.loadElement(groupMap3Title.get(props.getProperty("title")), project.getUser());
							grp.setUUID(props.getProperty("meta_uuid"));
							locationMap = loadExistingLocationTemplates(grp.getId(), useUUID);
							locationMapTitle = loadExistingLocationTemplates(grp.getId(), false);
							if(!useUUID) observationMap = loadExistingGroupObservationTemplates(grp.getId(), useUUID);
							observationMapTitle = loadExistingGroupObservationTemplates(grp.getId(), false);
						}
						grp.setAttributes(props);
						if(grp.isTrash())
							grp.restoreFromTrash();
						grp.getLongAttribute("parentgroup").setValue(lastGroup2.getId());
						grp.getIntegerAttribute("itemsort").setValue(itemSort+row);
						if(!checkUUID(uuidElementId, grp, row)) return null;
						grp.save();
						loadedTemplateIds.add(grp.getId());
						lastGroup = grp;
						lastLocationTemplate = null;
						lastObservationTemplate = null;
					}
					
					/* Standort Upload */
					else if("g".equalsIgnoreCase(line)) {
						// From version 12 each column key is renamed to its location attribute's
						// storage code; unknown keys, and every key of older files, pass through
						// unchanged.
						Properties rowProps = getRowProperties(colLocation, sheet, row, newUUID);
						Properties props = new Properties();
						for(String k: rowProps.stringPropertyNames()) {
							ThemisAttribute ta = getSettings().getLocationAttribute(k);
							if(fileversion>11 && ta!=null)
								props.put(ta.getCmsCode(), rowProps.getProperty(k));
							else
								props.put(k, rowProps.getProperty(k));
						}

						CmsLocationTemplate e;

						boolean validUUID = useUUID && props.getProperty("meta_uuid")!=null && !"".equals(props.getProperty("meta_uuid"));
						// Without a UUID, a location matches by title within the current group, or
						// at the top level before any group row.
						boolean locationExists = validUUID?uuidElementId>0:locationMapTitle.containsKey(props.getProperty("title"));
						if(!locationExists) {
							countNew++;
							project.getLogger().fine("LOADTEMPLATE: Reading line "+row+" G    [INSERT]: "+props.getProperty("title"));
							e = (CmsLocationTemplate) project.createElement("locationtemplate",project.getUser());
							e.setUUID(props.getProperty("meta_uuid"));
							// The new element is recorded in both maps, so a later row with the
							// same title or UUID under the same parent updates it instead of
							// creating another.
							if(useUUID) {
								locationMap.put(e.getUUIDasString(), e.getId());
								locationMapTitle.put(props.getProperty("title"), e.getId());
							} else {
								locationMap.put(props.getProperty("title"), e.getId());
								locationMapTitle.put(props.getProperty("title"), e.getId());
							}
							if(!useUUID) observationMap.clear();
							observationMapTitle.clear();
						} else {
							countModified++;
							project.getLogger().fine("LOADTEMPLATE: Reading line "+row+" G    [UPDATE]: "+props.getProperty("title"));
							if(validUUID)
								e = (CmsLocationTemplate) project.loadElement(UUID.fromString(props.getProperty("meta_uuid")), project.getUser());
							else
								e = (CmsLocationTemplate) project.loadElement(locationMapTitle.get(props.getProperty("title")), project.getUser());
							e.setUUID(props.getProperty("meta_uuid"));
							if(!useUUID) observationMap = loadExistingObservationTemplates(e.getId(), useUUID);
							observationMapTitle = loadExistingObservationTemplates(e.getId(), false);
						}
						
						e.setAttributes(props);
						CmsIcon icon = null;
						String icon_file = null;
						String icon_title = null;
						// Up to version 11 the icon is looked up through project.getIcon by its
						// title, using the file's base name when the title cell is empty. From
						// version 12 the icon cell holds a path, and its base name is looked up in
						// iconMap.
						if(fileversion<=11) {
							icon_title = props.getProperty("icon_title");
							icon_file = props.getProperty("icon_file");
							if(icon_title!=null && icon_file!=null && !"".equals(icon_file)) {	
								if("".equals(icon_title))
									icon_title = Util.getFileNameWithoutExtension(new File(icon_file));
								icon = (CmsIcon) project.getIcon(icon_title);
							}
						} else {
							icon_file = props.getProperty("icon");
							if(icon_file!=null && !"".equals(icon_file)) {
								icon_title = Util.getFileNameWithoutExtension(new File(icon_file));
								Long iconId = iconMap.get(icon_title);
								if(iconId != null)
									icon = (CmsIcon) project.loadElement(iconId, project.getUser());
							}
						}
						// When no icon was found, one is created from the file beside the
						// workbook, or through the stream overload when only a stream was given.
						if(icon == null && icon_file!=null) {
							if(iconFile != null)
								icon = createIcon(iconFile, icon_file, icon_title);
							else if(iconStream!=null)
								icon = createIcon(iconStream, icon_file, icon_title);
						} 
						if(icon != null) {
							e.getRelationAttribute("icon").set(icon);
						}
						// Without any group row so far, the stored group relation is left as it
						// was rather than cleared.
						if(lastGroup != null)
							e.getRelationAttribute("locationgroup").set(lastGroup.getId());
						
						if(e.isTrash())
							e.restoreFromTrash();
						e.getIntegerAttribute("itemsort").setValue(itemSort+row);
						if(!checkUUID(uuidElementId, e, row)) return null;
						e.save();
						loadedTemplateIds.add(e.getId());
						lastLocationTemplate = e;
						lastObservationTemplate = null;
					}
					
					/* Beobachtungs Upload */
					else if(line.toLowerCase().startsWith("b")) {
						// Every marker that starts with b is an observation row. BI, BK and BA
						// select the info, check and task types; everything else, such as BM or a
						// lone B, becomes a defect.
						Properties rowProps = getRowProperties(colObservation, sheet, row, newUUID);
						Properties props = new Properties();
						for(String k: rowProps.stringPropertyNames()) {
							ThemisAttribute ta = getSettings().getObservationAttribute(k);
							// From version 12 the repeat column's value is stored under duedate,
							// and every other known key becomes its attribute's storage code.
							if(fileversion>11 && ta!=null) {
								if("repeat".equals(ta.getId()))
									props.put("duedate", rowProps.getProperty(k));
								else
									props.put(ta.getCmsCode(), rowProps.getProperty(k));
							} else
								props.put(k, rowProps.getProperty(k));
						}

						// A row without a title takes its description as title; rows where both
						// are empty are skipped.
						if("".equals(props.getProperty("title", "")))
							props.setProperty("title",props.getProperty("description"));

						if(!"".equals(props.getProperty("title", ""))) {
							int type = CmsObservation.TYPE_DEFECT;
							if("bi".equalsIgnoreCase(line)) {
								type = CmsObservation.TYPE_INFO;
							} else if("bk".equalsIgnoreCase(line)) {
								type = CmsObservation.TYPE_CHECK;
							} else if("ba".equalsIgnoreCase(line)) {
								type = CmsObservation.TYPE_TASK;
							}
							
							CmsObservationTemplate e;
							
							boolean validUUID = useUUID && !"".equals(props.getProperty("meta_uuid"));
							// Under UUID matching, an empty UUID cell falls back to title matching
							// among the observations of the current location or group.
							boolean observationExists = validUUID?uuidElementId>0:observationMapTitle.containsKey(props.getProperty("title"));
							if(!observationExists) {
								countNew++;
								project.getLogger().fine("LOADTEMPLATE: Reading line "+row+" "+line+"   [INSERT]: "+props.getProperty("title"));
								e = (CmsObservationTemplate) project.createElement("observationtemplate",project.getUser());
								e.setUUID(props.getProperty("meta_uuid"));
								if(useUUID) {
									observationMap.put(e.getUUIDasString(), e.getId());
									observationMapTitle.put(props.getProperty("title"), e.getId());
								} else {
									observationMap.put(props.getProperty("title"), e.getId());
									observationMapTitle.put(props.getProperty("title"), e.getId());
								}
								// A new observation has no measures yet, so the measure map is
								// emptied; an existing one loads its measures by title.
								measureMap.clear();
							} else {
								countModified++;
								project.getLogger().fine("LOADTEMPLATE: Reading line "+row+" "+line+"   [UPDATE]: "+props.getProperty("title"));
								if(validUUID)
									e = (CmsObservationTemplate) project.loadElement(UUID.fromString(props.getProperty("meta_uuid")), project.getUser());
								else
									e = (CmsObservationTemplate) project.loadElement(observationMapTitle.get(props.getProperty("title")), project.getUser());
								e.setUUID(props.getProperty("meta_uuid"));
								measureMap = loadExistingMeasureTemplates(e.getId());
							}
							// The template attaches to the last location template if there is one,
							// else to the last group, else to neither. The other relation is
							// cleared, so each template ends up with at most one parent.
							if(lastLocationTemplate!= null) {
								e.getRelationAttribute("location").set(lastLocationTemplate.getId());
								e.getRelationAttribute("locationgroup").clear();
							} else if(lastGroup != null) {
								e.getRelationAttribute("location").clear();
								e.getRelationAttribute("locationgroup").set(lastGroup.getId());
							} else {
								e.getRelationAttribute("location").clear();
								e.getRelationAttribute("locationgroup").clear();
							}
							e.setAttributes(props);
							// The row marker sets the type after setAttributes, so no column can
							// override it.
							e.getKeyAttribute("type").setValue(type);
							if(e.isTrash())
									e.restoreFromTrash();
							e.getIntegerAttribute("itemsort").setValue(itemSort+row);
							if(!checkUUID(uuidElementId, e, row)) return null;
							e.save();
							loadedTemplateIds.add(e.getId());
							lastObservationTemplate = e;
						}
					}
					
					/* Messung Upload */
					else if("m".equalsIgnoreCase(line)) {
						// M rows before any observation row are ignored. Measures are matched by
						// title among the last observation's measures, never by UUID, and a new
						// measure is linked to that observation.
						if(lastObservationTemplate!=null) {
							Properties props = getRowProperties(colMeasure, sheet, row, newUUID);
							CmsMeasureTemplate e;
							
							if(!measureMap.containsKey(props.getProperty("title"))) {
								countNew++;
								project.getLogger().fine("LOADTEMPLATE: Reading line "+row+" M    [INSERT]: "+props.getProperty("title"));
								e = (CmsMeasureTemplate) project.createElement("measuretemplate",project.getUser());
								e.setUUID(props.getProperty("meta_uuid"));
								e.getRelationAttribute("observationtemplate").set(lastObservationTemplate.getId());
								measureMap.put(props.getProperty("title"), e.getId());
							} else {
								countModified++;
								project.getLogger().fine("LOADTEMPLATE: Reading line "+row+" M    [UPDATE]: "+props.getProperty("title"));
								e = (CmsMeasureTemplate) project.loadElement(measureMap.get(props.getProperty("title")), project.getUser());
								e.setUUID(props.getProperty("meta_uuid"));
							}
							e.setAttributes(props);
							if(e.isTrash())
								e.restoreFromTrash();
							e.getIntegerAttribute("itemsort").setValue(itemSort+row);
							if(!checkUUID(uuidElementId, e, row)) return null;
							e.save();
							loadedTemplateIds.add(e.getId());
						}
					}
				}
			}
			
			// Ids present before the import and not saved by any row become missing, whatever
			// their parent.
			for(long id: existingTemplateIds) {
				if(!loadedTemplateIds.contains(id)) {
					missingTemplateIds.add(id);
				}
			}
			countMissing = missingTemplateIds.size();
			loadResult.setProperty("text.new",Integer.toString(countNew));
			loadResult.setProperty("text.modified", Integer.toString(countModified));
			loadResult.setProperty("text.missing", Integer.toString(countMissing));
		} catch (Exception e) {
			// An exception reports the sheet and row; elements saved on earlier rows stay saved
			// and the result lists are not written.
			app.getDialog().showErrorDialog("Fehler beim Laden der Vorlage\n"+"Arbeitsblatt "+sheet.getSheetName()+", "+"Zeile "+row+"\n"+e.getLocalizedMessage());
		}
		return hasGroups;
	}

  /**
   * Valid after a text-template import; each import replaces the list with a new one.
   */
  public ArrayList<Long> getMissingTemplateIds() {
    return missingTemplateIds;
  }

  // Asks the user how to proceed when the UUID already belongs to another element with a different title
  private boolean checkUUID(long uuidElementId, CmsElement ele, int row) {
    // After the user chose overwrite once, every later conflict in this import passes without a
    // check.
    if (overwriteUUIDalreadyInUse) {
      return true;
    }
    // A conflict needs a known UUID that names a different element than ele. If that element has
    // the same title, ignoring case, the row is accepted silently.
    if ((uuidElementId > 0) && ele.getId() != uuidElementId) {
      String t = project.getDatastorage().getElementTitle(uuidElementId);
      if (ele.getTitle().equalsIgnoreCase(t)) {
        return true;
      }
      if (createnewUUIDalreadyInUse) {
        ele.createNewUUID();
        return true;
      }
      // Option 0 overwrites, 1 gives ele a fresh UUID, and cancelling or closing returns false,
      // which makes loadTextTemplates abort with null.
      int result = app.getDialog().showInfoOptionDialog("error.template.uuid-already-in-use", project.getResourceText("error.template.title"),
        new Object[]{row, ele.getTitle(), t}, new Object[]{"Überschreiben", "Neu erstellen", "Abbrechen"});
      switch (result) {
        case 0: //Überschreiben
          overwriteUUIDalreadyInUse = true;
          return true;
        case 1: //Neu erstellen
          createnewUUIDalreadyInUse = true;
          ele.createNewUUID();
          return true;
        default: //Abbrechen
          return false;
      }
    } else {
      return true;
    }
  }

  private CmsIcon createIcon(InputStream is, String icon_file, String icon_title) {
    return null;
  }

  /**
   * Resolves icon_file against f's folder and re-encodes the image through ImageIO into the
   * project temp folder, in the format named by the file extension. The result is stored as a new
   * icon with upload status 1. Returns null when the file is missing, and logs I/O errors and
   * returns null there too.
   */
  private CmsIcon createIcon(File f, String icon_file, String icon_title) {
    CmsIcon i = null;
    File file = new File(f.getParentFile(), icon_file);
    if (file.isFile()) {
      try {
        BufferedImage image = ImageIO.read(file);
        File tempFile = new File(app.getProject().getTempfileLocation(), file.getName());
        ImageIO.write(image, Util.getFileExtension(file), tempFile);
        i = (CmsIcon) project.createElement("icon", project.getUser());
        i.setAttributeValue("title", icon_title);
        UploadItem item = i.getUploadAttribute("file").addUpload(tempFile);
        item.setStatus(1);
        i.save();
      } catch (IOException ex) {
        Logger.getLogger(TemplateManager.class.getName()).log(Level.SEVERE, null, ex);

      }

    }
    return i;
  }

  /**
   * One property per mapped column with its value trimmed. getCellValue returns an empty string
   * for empty cells, so every key is present: a row with only a title gives title=Pump and
   * meta_uuid empty. A non-null newUUID replaces meta_uuid.
   */
  private Properties getRowProperties(HashMap<String, Integer> coldef, Sheet sheet, int row, String newUUID) {
    Properties props = new Properties();
    String key, val;
    for (String key_iter : coldef.keySet()) {
      key = key_iter;
      val = getCellValue(sheet, row, coldef.get(key));
      if (val != null) {
        props.put(key, val.trim());
      }
    }
    if (newUUID != null) {
      props.put("meta_uuid", newUUID);
    }
    return props;
  }

  /**
   * Row and column are 1-based; a missing row or cell gives an empty string.
   */
  private String getCellValue(Sheet sh, int row, int col) {
    Row r = sh.getRow(row - 1);
    if (r == null) {
      return "";
    }

    Cell c = r.getCell(col - 1);
    if (c == null) {
      return "";
    }

    // Whole numbers drop their decimals through an int cast, so 19.0 gives "19", while values
    // beyond int range saturate, e.g. 3000000000.0 gives "2147483647". Fractions keep
    // Double.toString form such as "0.8", booleans become TRUE or FALSE, and date cells are
    // numeric in POI, so they come back as serial numbers.
    switch (c.getCellType()) {
      case BOOLEAN: return c.getBooleanCellValue() ? "TRUE" : "FALSE";
      case NUMERIC:
        double v = c.getNumericCellValue();
        if (v == Math.floor(v)) {
          return Integer.toString((int) v);
        } else {
          return Double.toString(c.getNumericCellValue());
        }
      case STRING: return c.getStringCellValue();
      case _NONE: return "";
      default:
        return c.getStringCellValue();
    }
  }

  /**
   * Replaces an empty cell with defaultValue.
   */
  private String getCellValue(Sheet sh, int row, int col, String defaultValue) {
    String v = getCellValue(sh, row, col);
    if (v == null || "".equals(v)) {
      return defaultValue;
    } else {
      return v;
    }
  }

  /**
   * A fractional cell such as 4.5 fails parseInt and yields the default.
   */
  private int getCellValueInt(Sheet sh, int row, int col, int defaultValue) {
    String v = getCellValue(sh, row, col, Integer.toString(defaultValue));
    try {
      return Integer.parseInt(v);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  /**
   * An empty cell parses the default's own text, and an unparseable cell yields the default
   * directly.
   */
  private float getCellValueFloat(Sheet sh, int row, int col, float defaultValue) {
    String v = getCellValue(sh, row, col, Float.toString(defaultValue));
    try {
      return Float.parseFloat(v);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  /**
   * Copies the classpath resource u to vorlage.zip in the project temp folder, loads it through
   * the File overload, then deletes it. Errors are only logged.
   */
  public void loadTemplatesFromZIP(String u) {
    InputStream is;
    OutputStream os = null;
    try {
      is = this.getClass().getResourceAsStream(u);
      File f = new File(project.getTempfileLocation(), "vorlage.zip");
      os = new FileOutputStream(f);
      Util.copy(is, os);
      loadTemplatesFromZIP(f);
      f.delete();

    } catch (FileNotFoundException ex) {
      Logger.getLogger(TemplateManager.class.getName()).log(Level.SEVERE, null, ex);
    } catch (IOException ex) {
      Logger.getLogger(TemplateManager.class.getName()).log(Level.SEVERE, null, ex);
    } finally {
      try {
        if (os != null) {
          os.close();
        }
      } catch (IOException ex) {
        Logger.getLogger(TemplateManager.class.getName()).log(Level.SEVERE, null, ex);
      }
    }

  }

  /**
   * Loads the file as a template package through ThemisFile. The error value it reports is not
   * used, and I/O or parse exceptions are only logged.
   */
  public void loadTemplatesFromZIP(File f) {
    try {
      ThemisFile tf = new ThemisFile().setContentType(ThemisFile.ContentType.TEMPLATE);
      tf.loadFromFile(f, true).getError();
    } catch (IOException ex) {
      Logger.getLogger(TemplateManager.class.getName()).log(Level.SEVERE, null, ex);
    } catch (JDOMException ex) {
      Logger.getLogger(TemplateManager.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  /**
   * Reads one ZIP entry as a Properties file and closes the entry stream afterwards.
   */
  private Properties getProperties(ZipFile zip, ZipEntry entry) throws IOException {
    InputStream inputStream = zip.getInputStream(entry);
    Properties props = new Properties();
    props.load(inputStream);
    inputStream.close();
    return props;
  }

  /**
   * The parser for element and template XML. External entities are switched off, and the
   * resolver returns empty input, so referenced DTDs or entities are never fetched.
   */
  private static SAXBuilder createBuilder() {
    SAXBuilder builder = new SAXBuilder();
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    builder.setExpandEntities(false);
    builder.setEntityResolver(new EntityResolver() {
      @Override
      public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
      }
    });
    return builder;
  }

  /**
   * Parses the entry as UTF-8 XML with the builder from createBuilder and lets the project build
   * an element from the document, passing the zip along.
   */
  private CmsElement createElement(ZipFile zip, ZipEntry entry) throws IOException, JDOMException {
    InputStream inputStream = zip.getInputStream(entry);
    Reader reader = new InputStreamReader(inputStream, "UTF-8");
    InputSource is = new InputSource(reader);
    is.setEncoding("UTF-8");
    Document doc = createBuilder().build(is);
    CmsElement e;

    e = project.createElement(doc, project.getUser(), zip);

    return e;
  }

    /**
     * Dotted id path and " / "-joined title path of one group; toString gives the id path.
     */
    class GroupFullSpec {
        String fullid;
        String fullname;

        public GroupFullSpec(String id, String name) {
            fullid = id;
            fullname = name;
        }

        @Override
        public String toString() {
            return fullid;
        }
    }

    /**
     * Imports the older XML template format. Existing groups, locations, contacts, icons,
     * observations and measures are indexed by composite keys, then groups, locations and
     * observations are created, or overwritten after one confirmation. The version defaults to 2.2
     * without a root version attribute; 3.0 and above add groups, more location fields, child
     * description elements and measures. A parse or read error shows a dialog and returns before
     * anything changes.
     */
    public void loadTemplatesFromXml(File f) {

        boolean overwriteTemplates = false;
        int countOverwriteDialog = 0;
        boolean overwriteIcons = false;
        int countOverwriteIcon = 0;

        Document doc = null;

        SAXBuilder builder = createBuilder();

        try {
            doc = builder.build(f);
        } catch (JDOMException ex) {
            app.getDialog().showErrorDialog("Error while loading XML.", ex);
            project.getLogger().log(Level.WARNING, "Error while parsing XML: " + ex.getMessage());
            return;
        } catch (IOException ex) {
            app.getDialog().showErrorDialog(project.getResourceText("ThemisApplication.errorLoadingXML.text", app.getLocale()), ex);
            project.getLogger().log(Level.WARNING, "Error while reading file: " + ex.getMessage());
            return;
        }

        try {

            HashMap<String, Long> locations = new HashMap<String, Long>();
            HashMap<String, Long> groups = new HashMap<String, Long>();
            HashMap<String, Long> contacts = new HashMap<String, Long>();
            HashMap<String, Long> icons = new HashMap<String, Long>();
            HashMap<String, Long> observations = new HashMap<String, Long>();
            HashMap<String, Long> topics = new HashMap<String, Long>();
            HashMap<String, Long> measures = new HashMap<String, Long>();
            ArrayList<Element> observationElements = new ArrayList<Element>();

            CmsSqlSearch search = new CmsSqlSearch(project, project.getUser(), false);
            search.setElementtypes("locationtemplate");
            search.addSelectMeta();
            search.addSelectAllAttributes("locationtemplate");
            List<DataRecord> recs = search.search().getResult();
            for (DataRecord rec : recs) {
                // Location keys are group title plus ":" plus title, e.g. Floor 1:Pump, the same
                // form built from location elements below.
                locations.put(rec.get("locationgroup").trim() + ":" + rec.get("title"), rec.getLong("meta_id"));
            }

            search = new CmsSqlSearch(project, project.getUser(), false);
            search.setElementtypes("locationgroup");
            search.addSelectMeta();
            search.addSelectAllAttributes("locationgroup");
            recs = search.search().getResult();
            for (DataRecord rec : recs) {
                groups.put(rec.get("title"), rec.getLong("meta_id"));
            }

            search = new CmsSqlSearch(project, project.getUser(), false);
            search.setElementtypes("company");
            search.addSelectAllAttributes("company");
            recs = search.search().getResult();
            for (DataRecord rec : recs) {
                contacts.put(rec.get("name"), rec.getLong("meta_id"));
            }

            search = new CmsSqlSearch(project, project.getUser(), false);
            search.setElementtypes("icon");
            search.addSelectMeta();
            search.addSelectAllAttributes("icon");
            recs = search.search().getResult();
            for (DataRecord rec : recs) {
                icons.put(rec.get("title"), rec.getLong("meta_id"));
            }

            search = new CmsSqlSearch(project, project.getUser(), false);
            search.setElementtypes("observationtemplate");
            search.addSelectMeta();
            search.addSelectAllAttributes("observationtemplate");
            recs = search.search().getResult();
            for (DataRecord rec : recs) {
                long idloc = rec.isEmpty("idlocation") ? -1 : rec.getLong("idlocation");
                // Observation keys are location id plus ":" plus title, with -1 for no location,
                // e.g. 42:Leak or -1:Leak.
                observations.put(idloc + ":" + rec.get("title"), Long.parseLong(rec.get("meta_id")));
            }

            search = new CmsSqlSearch(project, project.getUser(), false);
            search.setElementtypes("measuretemplate");
            search.addSelectMeta();
            search.addSelectAllAttributes("measuretemplate");
            recs = search.search().getResult();
            for (DataRecord rec : recs) {
                long idObs = rec.isEmpty("idobservationtemplate") ? -1 : rec.getLong("idobservationtemplate");
                measures.put(idObs + ":" + rec.get("title"), Long.parseLong(rec.get("meta_id")));
            }

            search = new CmsSqlSearch(project, project.getUser(), false);
            search.setElementtypes("company");
            search.addSelectMeta();
            recs = search.search().getResult();
            for (DataRecord rec : recs) {
                topics.put(rec.get("meta_title"), rec.getLong("metad_id"));
            }


            float templateversion = 2.2F;
            if (doc.getRootElement().getAttribute("version") != null) {
                templateversion = doc.getRootElement().getAttribute("version").getFloatValue();
            }

            // Group elements exist only from version 3.0; their text is the group title.
            if (templateversion >= 3.0) {
                List<Element> groupElements = (List<Element>) doc.getRootElement().getChildren("locationgroup");
                for (Element groupElement : groupElements) {
                    String s = groupElement.getText();

                    // The overwrite question is asked only for the first conflict of any kind. If
                    // it is declined, later existing templates are left untouched.
                    if ((groups.containsKey(s)) && (!overwriteTemplates)) {
                        if (countOverwriteDialog == 0) {
                            countOverwriteDialog++;
                            if (app.getDialog().showConfirmDialog(project.getResourceText("ThemisApplication.overwriteTempaltes.text", app.getLocale()))) {
                                overwriteTemplates = true;
                            }
                        }
                    }
                    if ((overwriteTemplates) || (!groups.containsKey(s))) {
                        CmsLocationgroup g;
                        if ((overwriteTemplates) && (groups.containsKey(s))) {
                            g = (CmsLocationgroup) project.loadElement(groups.get(s), project.getUser());
                        } else {
                            if (groups.containsKey(s)) {
                                g = (CmsLocationgroup) project.loadElement(groups.get(s), project.getUser());
                            } else {
                                g = (CmsLocationgroup) project.createElement("locationgroup");
                            }
                        }
                        g.setAttributeValue("title", groupElement.getText());
                        g.save();
                        groups.put(s, g.getId());
                    }
                }
            }


            List<Element> locationElements = (List<Element>) doc.getRootElement().getChildren("location");
            for (Element locationElement : locationElements) {
                long locationId = 0;
                // Only the group part of the key is trimmed, matching how existing keys were built
                // above.
                String s = locationElement.getAttributeValue("group").trim() + ":" + locationElement.getAttributeValue("title");

                if ((locations.containsKey(s)) && (!overwriteTemplates)) {
                    if (countOverwriteDialog == 0) {
                        countOverwriteDialog++;
                        if (app.getDialog().showConfirmDialog(MessageFormat.format(project.getResourceText("ThemisApplication.overwriteTemplates2.text", app.getLocale()), new Object[]{s}))) {
                            overwriteTemplates = true;
                        }
                    }
                }
                if ((overwriteTemplates) || (!locations.containsKey(s))) {
                    CmsLocationTemplate t;
                    if ((overwriteTemplates) && (locations.containsKey(s))) {
                        t = (CmsLocationTemplate) project.loadElement(locations.get(s), project.getUser());

                    } else {
                        t = (CmsLocationTemplate) project.createElement("locationtemplate");
                    }
                    t.setAttributeValue("title", locationElement.getAttributeValue("title"));
                    if (templateversion < 3.0) {

                        t.setAttributeValue("description", locationElement.getAttributeValue("description"));

                    } else {
                        t.setAttributeValue("description", locationElement.getChildText("description"));
                        t.setAttributeValue("code", locationElement.getAttributeValue("code"));
                        t.setAttributeValue("code2", locationElement.getAttributeValue("code2"));
                        t.setAttributeValue("quantity", locationElement.getAttributeValue("quantity"));
                        t.setAttributeValue("dimwidth", locationElement.getAttributeValue("dimwidth"));
                        t.setAttributeValue("dimheight", locationElement.getAttributeValue("dimheight"));
                        t.setAttributeValue("dimdiameter", locationElement.getAttributeValue("dimdiameter"));
                        t.setAttributeValue("dimarea", locationElement.getAttributeValue("dimarea"));
                        // Each entry reads xml attribute, element attribute, keytable. Unknown
                        // terms get the keytable's next id in the user's current language and the
                        // table is saved at once; the attribute stores the id as a string.
                        String[] keyattributesLoc = {"list1,list1,list1", "list2,list2,list2"};
                        for (String keyattribute : keyattributesLoc) {
                            String[] items = keyattribute.split(",");
                            String keyattributeValue = locationElement.getAttributeValue(items[0]);
                            if (!"".equals(keyattributeValue) && keyattributeValue != null) {
                                long keyId = project.getKeytable(items[2]).getId(keyattributeValue);
                                if (keyId < 0) {
                                    long newid = project.getKeytable(items[2]).getNextId();
                                    project.getKeytable(items[2]).addTerm(newid, project.getUser().getCurrentLanguage(), locationElement.getAttributeValue(items[0]));
                                    project.getKeytable(items[2]).save();
                                    keyId = newid;
                                }
                                t.setAttributeValue(items[1], Long.toString(keyId));
                            }
                        }
                        // A group named on a location but not yet known is created on the spot and
                        // added to the map.
                        String grp = locationElement.getAttributeValue("group");
                        if ((grp != null) && (!"".equals(grp))) {
                            if (groups.containsKey(grp)) {
                                long idgrp = groups.get(grp);
                                t.getRelationAttribute("locationgroup").set(idgrp);
                            } else {
                                CmsLocationgroup g = (CmsLocationgroup) project.createElement("locationgroup");
                                g.setAttributeValue("title", grp);
                                g.save();
                                t.getRelationAttribute("locationgroup").set(g.getId());
                                groups.put(grp, g.getId());
                            }
                        }
                    }



                    String iconfile = locationElement.getAttributeValue("icon_file");
                    String icontitle = locationElement.getAttributeValue("icon_title");


                    if ((iconfile != null) && (icontitle != null) && (!"".equals(iconfile)) && (!"".equals(icontitle))) {
                        CmsIcon icon;
                        if (icons.containsKey(icontitle)) {
                            icon = (CmsIcon) project.loadElement(icons.get(icontitle), project.getUser());

                            String[] nameUploadItem = icon.getUploadAttribute("file").getFirstUploadItem().getFilename().split("_", 2);
                            if (!iconfile.equals(nameUploadItem[1])) {
                                if (countOverwriteIcon == 0) {
                                    countOverwriteIcon++;
                                    if (app.getDialog().showConfirmDialog(project.getResourceText("ThemisApplication.newIcon.text", app.getLocale()), project.getResourceText("ThemisApplication.newIconShort.text", app.getLocale()))) {
                                        overwriteIcons = true;
                                    }
                                }
                            }
                            if (overwriteIcons) {
                                // resolveIconFile throws for a path outside the XML file's folder.
                                icon.getUploadAttribute("file").addUpload(resolveIconFile(f, iconfile));
                                icon.save();

                            }
                        } else {
                            icon = (CmsIcon) project.createElement("icon");
                            icon.setAttributeValue("title", icontitle);
                            icon.getUploadAttribute("file").addUpload(resolveIconFile(f, iconfile));
                            icon.save();
                            icons.put(icon.getAttributeValue("title"), icon.getAttributeValueLong("meta_id"));
                        }
                        if (icon != null) {
                            t.getRelationAttribute("icon").set(icon.getId());
                        }
                    }
                    t.save();
                    locations.put(s, t.getId());

                    locationId = t.getId();
                } else {
                    locationId = locations.get(s);
                }
                // Observations nested in a location are tagged with an idlocation attribute
                // holding the location's id. They are then queued with the top-level ones, where a
                // missing attribute means -1.
                List<Element> elements = locationElement.getChildren("observation");
                for (Element e2 : elements) {

                    e2.setAttribute("idlocation", Long.toString(locationId));
                    observationElements.add(e2);
                }

            }



            List<Element> elements = doc.getRootElement().getChildren("observation");
            for (Element e2 : elements) {
                observationElements.add(e2);
            }


            for (Element observationElement : observationElements) {
                // Before version 3.0 the observation title is the element text; from 3.0 it is the
                // title attribute.
                String s = templateversion < 3.0 ? observationElement.getText() : observationElement.getAttributeValue("title");

                Attribute att = observationElement.getAttribute("idlocation");
                long locationId = att == null ? -1 : att.getLongValue();

                if ((observations.containsKey(locationId + ":" + s)) && (!overwriteTemplates)) {
                    if (countOverwriteDialog == 0) {
                        countOverwriteDialog++;
                        if (app.getDialog().showConfirmDialog(project.getResourceText("ThemisApplication.overwriteTempaltes.text", app.getLocale()))) {
                            overwriteTemplates = true;

                        }
                    }
                }

                // An existing observation is skipped unless overwriting was confirmed.
                if ((observations.containsKey(locationId + ":" + s)) && (!overwriteTemplates)) {
                    continue;
                }

                long obsId = observations.containsKey(locationId + ":" + s) ? observations.get(locationId + ":" + s) : -1;

                CmsObservationTemplate t = obsId >= 0 ? (CmsObservationTemplate) project.loadElement(obsId, project.getUser()) : (CmsObservationTemplate) project.createElement("observationtemplate");
                t.setAttributeValue("description", observationElement.getChildText("info"));

                String[] keyattributes = {"type,observationtype,observationtype", "priority,priority,priority", "topic,topic,topic"};
                for (String keyattribute : keyattributes) {
                    String[] items = keyattribute.split(",");
                    String keyattributeValue = observationElement.getAttributeValue(items[0]);
                    if (!"".equals(keyattributeValue) && keyattributeValue != null) {
                        long keyId = project.getKeytable(items[2]).getId(keyattributeValue);
                        if (keyId < 0) {
                            long newid = project.getKeytable(items[2]).getNextId();
                            project.getKeytable(items[2]).addTerm(newid, project.getUser().getCurrentLanguage(), observationElement.getAttributeValue(items[0]));
                            project.getKeytable(items[2]).save();
                            keyId = newid;
                        }
                        t.setAttributeValue(items[1], Long.toString(keyId));
                    }
                }
                // The responsible contact is found by name or created, and added to the template's
                // responsible relation.
                s = observationElement.getAttributeValue("responsible");
                if ((s != null) && (!"".equals(s))) {
                    long cId = -1;
                    if (contacts.containsKey(s)) {

                        cId = contacts.get(s);
                    } else {
                        CmsCompany company = (CmsCompany) project.createElement("company");
                        company.setAttributeValue("name", s);
                        company.save();
                        cId = company.getId();
                        contacts.put(company.getTitle(), cId);
                    }
                    t.getRelationAttribute("responsible").add(cId);
                }

                t.setAttributeValue("title", observationElement.getAttributeValue("title"));
                t.setAttributeValue("done", observationElement.getAttributeValue("done"));
                t.setAttributeValue("duedate", observationElement.getAttributeValue("duedate"));
                t.getKeyAttribute("repeat").setValue(observationElement.getAttributeValue("repeat"));
                if (locationId >= 0) {
                    t.getRelationAttribute("location").set(locationId);
                }
                if (templateversion >= 3.0) {
                    t.setAttributeValue("code", observationElement.getAttributeValue("code"));
                    t.setAttributeValue("quantity", observationElement.getAttributeValue("quantity"));
                }
                t.save();
                if (templateversion >= 3.0) {
                    List<Element> measureElements = (List<Element>) observationElement.getChildren("measure");
                    for (Element measureElement : measureElements) {
                        s = t.getId() + ":" + measureElement.getAttributeValue("title");

                        // Measure keys are observation id plus ":" plus title. This conflict
                        // prompt asks two confirmations in a row before overwriting.
                        if ((measures.containsKey(s)) && (!overwriteTemplates)) {
                            if (countOverwriteDialog == 0) {
                                countOverwriteDialog++;
                                if (app.getDialog().showConfirmDialog(ResourceBundle.getBundle("at/grid/themis/ontology/BundleThemis").getString("ThemisApplication.overwriteTempaltes.text"))) {
                                    if (app.getDialog().showConfirmDialog(project.getResourceText("ThemisApplication.overwriteTempaltes.text", app.getLocale()))) {
                                        overwriteTemplates = true;
                                    }
                                }
                            }
                        }

                        if ((!measures.containsKey(s)) || (overwriteTemplates)) {
                            long measureId = measures.containsKey(s) ? measures.get(s) : -1;
                            CmsMeasureTemplate m = measureId >= 0 ? (CmsMeasureTemplate) project.loadElement(measureId, project.getUser()) : (CmsMeasureTemplate) project.createElement("measuretemplate");
                            m.setAttributeValue("measure", measureElement.getText());
                            m.setAttributeValue("title", measureElement.getAttributeValue("title"));
                            m.getRelationAttribute("observationtemplate").set(t.getId());
                            m.save();
                        }



                    }
                }
            }




            app.getDialog().showInfoDialog(project.getResourceText("ThemisApplication.templatesLoaded2.text", app.getLocale()));

        } catch (Exception e) {
        }
    }

    /**
     * Resolves name against the XML file's folder and throws unless the canonical result lies
     * below it, using the same trailing-separator rule as isInsideFolder.
     */
    private static File resolveIconFile(File xmlFile, String name) throws IOException {
        File base = xmlFile.getAbsoluteFile().getParentFile();
        File file = new File(base, name);
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Icon file is outside the template folder: " + name);
        }
        return file;
    }

    /**
     * Recomputes groupfullid and groupfullname for every group reachable from the top level and
     * writes them with one UPDATE per group. Group 12 under group 5 titled Building and Floor 1
     * gets 5.12. and Building / Floor 1.
     */
    public void updateLocationGroupFullIds() {

        List<DataRecord> recs = project.getDatastorage().executeQuery("SELECT idelement,parentgroup FROM tdtaEleLocationgroup", true).getResult();
        HashMap<Long, GroupFullSpec> map = updateLocationGroupFullIds(-1, new HashMap());

        for (long id : map.keySet()) {
            project.getDatastorage().executeUpdate("UPDATE tdtaEleLocationgroup SET  groupfullid=" + Util.toSqlString(map.get(id).fullid) + ",groupfullname=" + Util.toSqlString(map.get(id).fullname) + " " + "WHERE idelement=" + id, true);
        }
    }

    /**
     * Parents are handled before their children, so mapFull already holds the parent's spec when a
     * child is reached. A slash inside a title becomes a dash, so the " / " separator between
     * levels stays unambiguous.
     */
    private HashMap<Long, GroupFullSpec> updateLocationGroupFullIds(long parentId, HashMap<Long, GroupFullSpec> mapFull) {

        List<DataRecord> recs = getLocationGroups(parentId);
        for (DataRecord rec : recs) {

            long id = rec.getLong("meta_id");
            Long parent = rec.getLong("parentgroup");
            String fullId = id + ".";
            String fullName = (rec.getString("title")).replace("/", "-");
            if ((parent != null) && (parent > 0)) {
                String parentFullId = mapFull.get(parent).fullid;
                fullId = parentFullId + fullId;
                String parentFullName = mapFull.get(parent).fullname;
                fullName = parentFullName + " / " + fullName;
            }
            mapFull.put(id, new GroupFullSpec(fullId, fullName));
            mapFull = updateLocationGroupFullIds(id, mapFull);
        }
        return mapFull;
    }

    /**
     * Top-level groups only, with their level added.
     */
    public List<DataRecord> getLocationGroups() {
        return getLocationGroups(-1);
    }

    /**
     * Adds a level field equal to the number of dot-separated parts in groupfullid, capped at 3
     * with a log entry; 5.12. splits into 5 and 12, giving level 2, since split drops the trailing
     * empty part. With -99, titles get two spaces of indent per level below 1.
     */
    public List<DataRecord> getLocationGroups(long idparent) {

        List<DataRecord> recs = readGroupsFromDatabase(null, idparent);
        for (DataRecord rec : recs) {
            String groupfullid = rec.getString("groupfullid");
            int level = groupfullid.split("\\.").length;
            if (level > 3) {
                project.getLogger().severe("Error in Group '" + rec.getString("meta_title") + "', groupfullid = " + groupfullid);
                level = 3;
            }
            rec.add("level", Integer.toString(level));
            if (idparent == -99) {
                rec.add("meta_title", "      ".substring(0, 2 * (level - 1)) + rec.getString("meta_title"));
            }
        }
        return recs;
    }

    /**
     * Like getLocationGroups(idparent), but without the group idexclude and its sub-groups, so they
     * cannot be chosen as the parent of that group.
     */
    public List<DataRecord> getLocationGroupsWithExclude(long idparent, long idexclude) {
        List<DataRecord> recs = new ArrayList<>();
        // Matches idexclude as the first id or any later id in the dotted path: excluding 12 drops
        // 12. and 5.12.7. but keeps 112.
        String key = idexclude + ".";
        for (DataRecord rec : getLocationGroups(idparent)) {
            String groupfullid = rec.getString("groupfullid");
            if (rec.getLong("meta_id") == idexclude || groupfullid.startsWith(key) || groupfullid.contains("." + key)) {
                continue;
            }
            recs.add(rec);
        }
        return recs;
    }

    /**
     * Ids of groups under idparent whose title equals term exactly; -99 searches every level.
     */
    public List<Long> getLocationGroupId(String term,
            long idparent) {
        List<DataRecord> recs = readGroupsFromDatabase(term, idparent);
        ArrayList<Long> ids = new ArrayList();
        for (DataRecord rec : recs) {
            ids.add(rec.getLong("meta_id"));
        }
        return ids;
    }

    /**
     * First id of that search, or -1 when no group matches.
     */
    public long getFirstLocationGroupId(String term,
            long idparent) {
        List<Long> ids = getLocationGroupId(term, idparent);
        return ids.isEmpty() ? -1 : ids.get(0).longValue();
    }

    /**
     * Title search over every group, with no parent filter.
     */
    public List<Long> getLocationGroupId(String term) {
        CmsElement e = project.getDefaultElement("locationgroup");
        CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), false);
        s.setElementtypes("locationgroup");
        s.addWhereAttribute(e.getAttribute("title"), "=", term);
        return s.search().getResultIds();
    }

    /**
     * Location templates of one group; a negative id selects those with no group.
     */
    public List<DataRecord> getLocationTemplates(long idGroup) {
        return readTemplatesFromDatabase("locationtemplate", "locationgroup", idGroup);
    }

    public List<DataRecord> getLocationTemplates(String title,
            long idGroup) {
        return readTemplatesFromDatabase("locationtemplate", "locationgroup", title, idGroup);
    }

    public long getFirstLocationTemplateId(String title,
            long idGroup) {
        List<DataRecord> recs = readTemplatesFromDatabase("locationtemplate", "locationgroup", title, idGroup);
        return recs.isEmpty() ? -1 : recs.get(0).getLong("meta_id").longValue();
    }

    public List<DataRecord> getObservationTemplates(long idGroup, long idLocation) {
        return getObservationTemplates(idGroup, idLocation, true, -1);
    }

    /**
     * Collects observation templates for a location and for its chain of groups, plus the
     * top-level ones when includeTop is set. They are returned grouped by type in the order check,
     * defect, task, info, and templates of any other type are dropped. Group results are prepended
     * while the walk climbs, so the outermost group's templates come first, then inner groups,
     * then the location's own.
     */
    public List<DataRecord> getObservationTemplates(long idGroup, long idLocation, boolean includeTop, int level) {


        List<DataRecord> recs = new ArrayList();
        CmsElement def = app.getProject().getDefaultElement("observationtemplate");
        CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), false);
        s.setElementtypes(def.getElementcode());
        s.addSelectTitle("meta_title");
        s.addSelect("ele.idtype", "type");
        s.addSelect("ele.itemsort", "itemsort");
        s.setSort("ele.itemsort,el.title");

        if (idLocation > 0) {
            s.addWhereRelationId(def.getRelationAttribute("location"), "=", Long.toString(idLocation));
            recs.addAll(s.search().getResult());
        }

        // walk up the parent groups; stop on a cycle
        ArrayList<Long> groupids = new ArrayList<Long>();
        while (idGroup > 0) {
            s.clearWhere();
            s.addWhereRelationId(def.getRelationAttribute("locationgroup"), "=", Long.toString(idGroup));
            recs.addAll(0, s.search().getResult());
            // A missing parent parses as -1 and ends the walk. Each parent id reached is
            // remembered and a repeat ends it too, so a parent cycle cannot loop forever.
            idGroup = Util.parseLong(project.getDatastorage().getElementAttribute(idGroup, "parentgroup"), -1);
            if (groupids.contains(idGroup)) {
                idGroup = -1;
            } else {
                groupids.add(idGroup);
            }
        }


        // Templates with neither group nor location go in front of everything collected so far.
        if (includeTop) {
            s.clearWhere();
            s.addWhereRelationNone(def.getRelationAttribute("locationgroup"));
            s.addWhereRelationNone(def.getRelationAttribute("location"));
            recs.addAll(0, s.search().getResult());
        }

        if (level >= 0) {
            for (DataRecord rec : recs) {
                rec.add("level", Integer.toString(level));
            }
        }

        // Sorting is a stable pass per type, so the group-then-location order above is kept within
        // each type.
        List<DataRecord> recsSort = new ArrayList<DataRecord>();
        int[] types = {CmsObservation.TYPE_CHECK, CmsObservation.TYPE_DEFECT, CmsObservation.TYPE_TASK, CmsObservation.TYPE_INFO};
        for (int obstype : types) {
            for (DataRecord rec : recs) {
                if (rec.getInt("type", -1) == obstype) {
                    recsSort.add(rec);
                }
            }
        }

        return recsSort;
    }

  public List<DataRecord> getMeasureTemplates(long idObservation) {
    return getMeasureTemplates(idObservation, -1);
  }

  /**
   * Returns general measure templates, with no observation, first and then those of idObservation,
   * each part sorted by title.
   */
  public List<DataRecord> getMeasureTemplates(long idObservation, int level) {
    // load measuretemplates
    ArrayList<DataRecord> recs = new ArrayList<DataRecord>();
    // Uses the project of the application singleton rather than this manager's project field.
    ThemisProject project = ThemisApplication.getInstance().getProject();
    CmsElement def = project.getDefaultElement("measuretemplate");
    CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(),
        false);
    s.setElementtypes(def.getElementcode());
    s.addSelectTitle("meta_title");
    s.addSelect("ele.titel", "title");
    s.addSelect("ele.measure", "measure");
    s.setSort("ele.titel");
    if (idObservation > 0) {
      s.addWhereRelationId(
          def.getRelationAttribute("observationtemplate"), "=",
          Long.toString(idObservation));
      recs.addAll(s.search().getResult());
    }
    // general measure templates without observation go first
    s.clearWhere();
    s.addWhereRelationNone(
        def.getRelationAttribute("observationtemplate"));
    recs.addAll(0, s.search().getResult());

    if (level >= 0) {
      for (DataRecord rec : recs) {
        rec.add("level", Integer.toString(level));
      }
    }
    return recs;
  }

  /**
   * -99 reads every group, a negative parent selects top-level groups, and anything else selects
   * direct children; a non-empty title adds an exact match.
   */
  private List<DataRecord> readGroupsFromDatabase(String title, long idparent) {
    CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), false);
    s.setElementtypes("locationgroup");
    s.addSelectMeta();
    s.addSelectAllAttributes("locationgroup");
    s.setSort("ele.itemsort,ele.groupfullname,el.title");
    if (idparent != -99) {
      if (idparent < 0) s.addWhere("ele.parentgroup<=0 OR ele.parentgroup IS NULL");
      else s.addWhere("ele.parentgroup="+idparent);
    }
    if (title!=null && !"".equals(title)) s.addWhere("ele.titel="+Util.toSqlString(title));
    return s.search().getResult();
  }

  private List<DataRecord> readTemplatesFromDatabase(String elementtype, String relationattribute, long parentId) {
    return readTemplatesFromDatabase( elementtype,  relationattribute,  null,  parentId);
  }
  /**
   * A negative parentId selects templates without the relation. The title filter goes through the
   * title attribute's database field and is skipped when the default element has no such field.
   */
  private List<DataRecord> readTemplatesFromDatabase(String elementtype, String relationattribute, String title, long parentId) {
    CmsElement eleDef = app.getProject().getDefaultElement(elementtype);
    CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(),
        false);
    s.setElementtypes(elementtype);
    s.addSelectMeta();
    s.addSelectAllAttributes(elementtype);
    s.setSort("ele.itemsort,el.title");
    if (relationattribute!=null) {
      if (parentId<0) s.addWhereRelationNone(eleDef.getRelationAttribute(relationattribute));
      else s.addWhereRelationId(eleDef.getRelationAttribute(relationattribute), "=", Long.toString(parentId));
    }
    if (title!=null) {
      CmsAttribute att = eleDef.getAttribute("title");
      if (att!=null) {
        String dbField = att.getField();
        if (dbField!=null) {
          s.addWhere("ele." + dbField + "=" + Util.toSqlString(title));
        }
      }
    }
    return s.search().getResult();
  }


  /**
   * Writes a blank row and the GRP row for this level, then the group's observation templates,
   * each followed by its measures. Then come its location templates, each after a blank row, and
   * finally the subgroups, recursing with level + 1. Returns the last row used. Levels grow
   * without limit here, while loadTextTemplates reads GRP1 to GRP3 only.
   */
  private int saveGroupToSheet(Sheet sheet, int row, long idgroup, int level) {
    row++;
    CmsLocationgroup g = (CmsLocationgroup) project.loadElement(idgroup,
        project.getUser());
    setLocationGroupRow(sheet, row, g, level);
    row++;
    CmsSqlSearch s;
    // save all observationstemplates in this group
    s = new CmsSqlSearch(project, project.getUser(), false);
    s.setElementtypes("observationtemplate");
    s.addSelectMeta();
    s.addSelectAllAttributes("observationtemplate");
    s.setSort("ele.itemsort,idtype,el.title");
    s.addWhere("idlocationgroup=" + g.getId());
    List<DataRecord> recs = s.search().getResult();
    ArrayList<Long> ids2 = s.search().getResultIds();
    for (long id : ids2) {
      CmsObservationTemplate t = (CmsObservationTemplate) project
          .loadElement(id, project.getUser());
      setObservationRow(sheet, row, t);
      row++;
      // save measuretemplates
      s = new CmsSqlSearch(project, project.getUser(), false);
      s.setElementtypes("measuretemplate");
      s.addSelectAllAttributes("measuretemplate");
      s.setSort("ele.itemsort,ele.titel");
      s.addWhere("idlocation=" + id);
      List<DataRecord> recs3 = s.search().getResult();
      for (DataRecord rec3 : recs3) {
        setMeasureRow(sheet, row, rec3);
        row++;
      }
    }
    // save locationtemplates
    s = new CmsSqlSearch(project, project.getUser(), false);
    s.setElementtypes("locationtemplate");
    s.addSelectAllAttributes("locationtemplate");
    s.setSort("ele.itemsort,el.title");
    s.addWhere("idgroup=" + g.getId());
    ids2 = s.search().getResultIds();
    for (long id : ids2) {
      row++;
      CmsLocationTemplate l = (CmsLocationTemplate) project.loadElement(id,
          project.getUser());
      row = saveTemplateLocationToSheet(sheet, row, l);
    }
    // save all subgroups
    recs = getLocationGroups(idgroup);
    for (DataRecord rec : recs) {
      row = saveGroupToSheet(sheet, row, rec.getLong("meta_id"), level + 1);
    }
    return row;
  }

  /**
   * Writes the G row at row, then each observation template of the location followed by its
   * measures; returns the first row after them.
   */
  private int saveTemplateLocationToSheet(Sheet sheet, int row,
      CmsLocationTemplate l) {
    CmsSqlSearch s2;
    setLocationRow(sheet, row, l);
    row++;
    // save all observationstemplates in this location
    s2 = new CmsSqlSearch(project, project.getUser(), false);
    s2.setElementtypes("observationtemplate");
    s2.addSelectMeta();
    s2.addSelectAllAttributes("observationtemplate");
    s2.setSort("ele.itemsort,idtype,el.title");
    s2.addWhere("idlocation=" + l.getId());
    ArrayList<Long> ids2 = s2.search().getResultIds();
    for (long id : ids2) {
      CmsObservationTemplate t = (CmsObservationTemplate) project
          .loadElement(id, project.getUser());
      setObservationRow(sheet, row, t);
      row++;
      CmsSqlSearch s3 = new CmsSqlSearch(project, project.getUser(), false);
      s3.setElementtypes("measuretemplate");
      s3.addSelectAllAttributes("measuretemplate");
      s3.setSort("ele.itemsort,ele.titel");
      s3.addWhere("idlocation=" + t.getId());
      List<DataRecord> recs3 = s3.search().getResult();
      for (DataRecord rec3 : recs3) {
        setMeasureRow(sheet, row, rec3);
        row++;
      }
    }
    return row;
  }

  /**
   * Column 1 gets G. Each mapped key is written by case: icon gets the icon file path under
   * iconfoldername, meta_uuid and meta_lastedit come from the element's metadata, and infos
   * spreads related titles over consecutive columns. Other keys go through the location
   * attribute's storage code and stay blank when the attribute is unknown.
   */
  private void setLocationRow(Sheet sheet, int row, CmsLocationTemplate l) {
    getCell(sheet, row, 1).setCellValue("G");
    String iconTitle = "";
    String iconFile = "";
    // A positive id means the template has an icon; its first upload's name builds the path.
    long idicon = l.getRelationAttribute("icon").getFirstElementId();
    // load icon
    if (idicon > 0) {
      CmsIcon icon = (CmsIcon) project.loadElement(idicon, project.getUser());
      iconTitle = icon.getAttributeValue("title");
      UploadItem upload = icon.getUploadAttribute("file")
          .getFirstUploadItem();
      if (upload != null) {
        iconFile = iconfoldername + upload.getName();
      }
    }

    for (Map.Entry<String, Integer> entry : colLocation.entrySet()) {
      switch (entry.getKey()) {
      case "icon":
        getCell(sheet, row, entry.getValue()).setCellValue(iconFile);
        break;
      case "meta_lastedit":
        getCell(sheet, row, entry.getValue())
            .setCellValue(l.getDateAttribute(entry.getKey()).getDate());
        break;
      case "meta_uuid":
        getCell(sheet, row, entry.getValue())
            .setCellValue(l.getUUID().toString());
        break;
      case "infos":
        int col = entry.getValue();
        RelationAttribute infoAtt = l.getRelationAttribute("infos");
        if (infoAtt != null) {
          for (CmsElementSummary ele : infoAtt.getElements()) {
            getCell(sheet, row, col).setCellValue(ele.getTitle());
            col++;
          }
        }
        break;
      default:
        ThemisAttribute ta = this.getSettings()
            .getLocationAttribute(entry.getKey());
        if (ta != null)
          getCell(sheet, row, entry.getValue())
              .setCellValue(l.getAttributeValue(ta.getCmsCode()));
        break;
      }
    }
  }

  /**
   * Column 1 gets BM, BK, BI or BA by type, and any other type is written as BM. repeatunit gets
   * the repeat key id, or an empty cell below 0. repeat gets the duedate integer only when a
   * repeat key is set, mirroring loadTextTemplates, which stores the repeat column as duedate.
   */
  private void setObservationRow(Sheet sheet, int row, CmsObservationTemplate t) {
    int type = (int) t.getKeyAttribute("type").getId();
    switch (type) {
    case CmsObservation.TYPE_DEFECT:
      getCell(sheet, row, 1).setCellValue("BM");
      break;
    case CmsObservation.TYPE_CHECK:
      getCell(sheet, row, 1).setCellValue("BK");
      break;
    case CmsObservation.TYPE_INFO:
      getCell(sheet, row, 1).setCellValue("BI");
      break;
    case CmsObservation.TYPE_TASK:
      getCell(sheet, row, 1).setCellValue("BA");
      break;
    default:
      getCell(sheet, row, 1).setCellValue("BM");
      break;
    }
    // Keys without a matching observation attribute fall through the default case and leave their
    // cell blank.
    for (Map.Entry<String, Integer> entry : colObservation.entrySet()) {
      switch (entry.getKey()) {
      case "repeatunit":
        long id = t.getKeyAttribute("repeat").getId();
        getCell(sheet, row, entry.getValue())
            .setCellValue(id < 0 ? "" : Long.toString(id));
        break;
      case "repeat":
        if (t.getKeyAttribute("repeat").hasValue()) {
          getCell(sheet, row, entry.getValue())
              .setCellValue(t.getIntegerAttribute("duedate").getIntValue());
        }
        break;
      case "meta_lastedit":
        getCell(sheet, row, entry.getValue())
            .setCellValue(t.getDateAttribute("meta_lastedit").getDate());
        break;
      case "meta_uuid":
        getCell(sheet, row, entry.getValue())
            .setCellValue(t.getUUID().toString());
        break;
      case "done":
        getCell(sheet, row, entry.getValue()).setCellValue(
            t.getBooleanAttribute("done").isSet() ? "TRUE" : "");
        break;
      case "infos":
        int col = entry.getValue();
        RelationAttribute infoAtt = t.getRelationAttribute("infos");
        if (infoAtt != null) {
          for (CmsElementSummary ele : infoAtt.getElements()) {
            getCell(sheet, row, col).setCellValue(ele.getTitle());
            col++;
          }
        }
        break;
      default:
        ThemisAttribute ta = this.getSettings()
            .getObservationAttribute(entry.getKey());
        if (ta != null) {
          String attval = t.getAttributeValue(ta.getCmsCode());
          getCell(sheet, row, entry.getValue()).setCellValue(attval);
        }
      }
    }
  }

  /**
   * Column 1 gets M; the last-edit date is converted in the application's time zone, and every
   * other key is copied from the record by name.
   */
  private void setMeasureRow(Sheet sheet, int row, DataRecord rec) {
    getCell(sheet, row, 1).setCellValue("M");
    for (Map.Entry<String, Integer> entry : colMeasure.entrySet()) {
      switch (entry.getKey()) {
      case "meta_lastedit":
        getCell(sheet, row, entry.getValue())
            .setCellValue(rec.getDate(entry.getKey(), app.getTimeZone()));
        break;
      case "meta_uuid":
        getCell(sheet, row, entry.getValue())
            .setCellValue(rec.getString("meta_uuid"));
        break;
      default:
        getCell(sheet, row, entry.getValue())
            .setCellValue(rec.getString(entry.getKey()));
      }
    }
  }

  /**
   * The marker is GRP plus the level, e.g. GRP2 for a subgroup, which loadTextTemplates reads as
   * the second level.
   */
  private void setLocationGroupRow(Sheet sheet, int row, CmsLocationgroup grp,
      int level) {
    getCell(sheet, row, 1).setCellValue("GRP" + (level));
    for (Map.Entry<String, Integer> entry : colGroup.entrySet()) {
      switch (entry.getKey()) {
      case "meta_lastedit":
        getCell(sheet, row, entry.getValue())
            .setCellValue(grp.getDateAttribute(entry.getKey()).getDate());
        break;
      case "meta_uuid":
        getCell(sheet, row, entry.getValue())
            .setCellValue(grp.getUUID().toString());
        break;
      default:
        getCell(sheet, row, entry.getValue())
            .setCellValue(grp.getAttributeValue(entry.getKey()));
      }
    }
  }

  /**
   * Same as saveTemplatesAsThemisFile but passes false as saveToFile's second argument and lets
   * IOException reach the caller.
   */
  public void exportTemplatesAsZIP(File f)
      throws FileNotFoundException, IOException {
    ThemisFile tf = new ThemisFile();
    tf.setAsProjectTemplate();
    tf.saveToFile(f, false);
  }

  /**
   * Always returns an existing or newly created cell, so writers can target any coordinate.
   */
  private Cell getCell(Sheet sh, int row, int col) {
    return getCell(sh, row, col, true);
  }
  // row and col are 1-based
  private Cell getCell(Sheet sh, int row, int col, boolean applyStyle) {
    // A missing row or cell is created, turning the 1-based input into POI's 0-based indexes.
    Row r = sh.getRow(row-1);
    if (r==null) r = sh.createRow(row-1);
    Cell c = r.getCell(col-1);
    if (c==null) c = r.createCell(col-1);
    return c;
  }

  /**
   * Builds a version 3.0 templates document: groups and contacts at the top level, then locations
   * with a description child and icon attributes, then observations nested in their location or at
   * the root, each carrying its measures. With f set, icon files are copied beside f and the XML
   * is written to f as UTF-8. Returns the pretty-printed XML, or an empty string after an error
   * dialog.
   */
  public String saveTemplatesAsXml(File f) {
    try {
      Document doc = new Document();
      Element root =
          new Element("templates").setAttribute("version", "3.0");
      doc.setRootElement(root);

      Map<Long, Element> locations = new HashMap<Long, Element>();
      Map<Long, ArrayList<Element>> measures =
          new HashMap<Long, ArrayList<Element>>();
      CmsSqlSearch s;
      List<DataRecord> recs;
      s = new CmsSqlSearch(project,
          project.getUser(), false);
      s.setElementtypes("locationgroup");
      s.addSelectAllAttributes("locationgroup");
      recs = s.search().getResult();
      for (DataRecord rec : recs) {
        Element groupElement =
            new Element("locationgroup").setText(rec.getString("title"));
        root.addContent(groupElement);
      }
      s = new CmsSqlSearch(project,
          project.getUser(), false);
      s.setElementtypes("company");
      s.addSelectAllAttributes("company");
      recs = s.search().getResult();
      for (DataRecord rec : recs) {
        Element contactElement =
            new Element("contact").setAttribute("name", rec.getString("name"))
                .setAttribute("tel", rec.getString("tel"))
                .setAttribute("email", rec.getString("email"));
        root.addContent(contactElement);
      }
      s = new CmsSqlSearch(project,
          project.getUser(), false);
      s.setElementtypes("measuretemplate");
      s.addSelectAllAttributes("measuretemplate");
      recs = s.search().getResult();
      for (DataRecord rec : recs) {
        // Measures are grouped by observation id so each observation element can take its list
        // below.
        long idobs = rec.getLong("idobservationtemplate");
        ArrayList<Element> elements = measures.containsKey(idobs)
            ? measures.get(idobs)
            : new ArrayList<Element>();
        elements.add((new Element("measure"))
            .setAttribute("title", rec.getString("title"))
            .setText(rec.getString("measure")));
        measures.put(idobs, elements);
      }
      s = new CmsSqlSearch(project,
          project.getUser(), false);
      s.setElementtypes("locationtemplate");
      s.addSelectAllAttributes("locationtemplate");
      s.addSelectRelationId(project.getDefaultElement("locationtemplate")
          .getRelationAttribute("icon"));
      s.addSelectRelationTerm(project.getDefaultElement("locationtemplate")
          .getRelationAttribute("locationgroup"));
      recs = s.search().getResult();
      for (DataRecord rec : recs) {
        Element locationElement =
            new Element("location").setAttribute("title", rec.get("title"))
                .setAttribute("code", rec.get("code"))
                .setAttribute("code2", rec.get("code2"))
                .setAttribute("quantity", rec.get("quantity"))
                .setAttribute("dimwidth", rec.get("dimwidth"))
                .setAttribute("dimheight", rec.get("dimheight"))
                .setAttribute("dimdiameter", rec.get("dimdiameter"))
                .setAttribute("dimarea", rec.get("dimarea"))
                .setAttribute("list1", rec.get("list1"))
                .setAttribute("list2", rec.get("list2"))
                .setAttribute("group", rec.getString("locationgroup"));
        locationElement.addContent(
            new Element("description").setText(rec.getString("description")));
        // Locations without an icon get empty icon attributes, which the XML loader skips.
        if (!rec.isEmpty("idicon")) {
          CmsIcon icon =
              (CmsIcon) project.loadElement(rec.getLong("idicon"), project.getUser());
          UploadItem upload =
              icon.getUploadAttribute("file").getFirstUploadItem();
          if (f != null) {
            Util.copy(upload.getFile(), new File(f.getParentFile(), upload.getName()));
          }
          locationElement.setAttribute("icon_file", upload.getName());
          locationElement.setAttribute("icon_title", icon.getAttributeValue("title"));
        } else {
          locationElement.setAttribute("icon_file", "");
          locationElement.setAttribute("icon_title", "");
        }
        locations.put(rec.getLong("meta_id"), locationElement);
        root.addContent(locationElement);
      }
      s = new CmsSqlSearch(project,
          project.getUser(), false);
      s.setElementtypes("observationtemplate");
      s.addSelectMeta();
      s.addSelectAllAttributes("observationtemplate");
      recs = s.search().getResult();
      for (DataRecord rec : recs) {
        long locationid = rec.getLong("idlocation");
        Element observationElement =
            new Element("observation").setAttribute("title", rec.get("title"))
                .setAttribute("code", rec.get("code"))
                .setAttribute("quantity", rec.get("quantity"))
                .setAttribute("type", rec.get("observationtype"))
                .setAttribute("topic", rec.get("topic"))
                .setAttribute("priority", rec.get("priority"))
                .setAttribute("responsible", rec.get("responsible"))
                .setAttribute("done", rec.get("done"))
                .setAttribute("duedate", rec.get("duedate"))
                .setAttribute("repeat", rec.get("idrepeat"));

        observationElement.addContent(new Element("info").setText(rec.get("description")));

        ArrayList<Element> es = measures.get(rec.getLong("meta_id"));
        if (es != null) {
          for (Element e : es) {
            observationElement.addContent(e);
          }
        }
        // Observations with a location id are nested in that location's element; all others are
        // added to the root.
        if (locationid > 0) {
          Element locationElement = locations.get(locationid);
          locationElement.addContent(observationElement);
        } else {
          root.addContent(observationElement);
        }
      }
      // PRESERVE keeps text content as stored while pretty-printing the element layout.
      XMLOutputter out = new XMLOutputter(
          Format.getPrettyFormat().setTextMode(Format.TextMode.PRESERVE));
      if (f != null) {
        try {
          out.output(doc, new OutputStreamWriter(new FileOutputStream(f), "UTF-8"));
        } catch (IOException e) {}
      }
      app.getDialog().showInfoDialog(
          project.getResourceText("ThemisApplication.templatesLoaded.text", app.getLocale()));
      return out.outputString(doc);
    } catch (Exception ex) {
      app.getDialog().showErrorDialog(project.getResourceText("ThemisApplication.errorSavingtemplates.text", app.getLocale()), ex);
    }
    return "";
  }

  /**
   * Captures the styles of columns 1 to 49 in row; getCell creates the cells it reads, so empty
   * cells appear in those columns when they were absent.
   */
  private void readCellStyles(Sheet sheet, int row) {
    cellstyles.clear();
    for (int ii=1; ii<50; ii++) {
      cellstyles.add(getCell(sheet, row, ii, false).getCellStyle());
    }
  }
	
}
