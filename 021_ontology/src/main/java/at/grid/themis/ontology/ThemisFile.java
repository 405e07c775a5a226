/*
 * Builds and reads *.themis archives: ZIP files with marker entries, a version entry, the project
 * element, settings, keytables, an optional event.xml and one XML entry per element. A caller sets
 * up an instance with the fluent setters (content type, part flags, content, plan and event ids)
 * and then calls a save method. Every save method ends in the private saveToFile, which collects
 * ids, writes the entries through a ThemisFileOutputter and records an MD5 over what it wrote.
 * Reading runs analyseThemisFile first, which counts entries and sets the part flags from what the
 * file holds. loadFromFile then imports the elements in three passes: reading, updating and saving
 * with id mapping. The flags and the content type are shared by both directions, and a save or an
 * analysis overwrites them.
 */
package at.grid.themis.ontology;

import at.grid.cms.content.Keytable;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.element.CmsElementXml;
import at.grid.cms.element.CmsUser;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.gui.Dialogs;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsFormular;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.project.ProjectExport;
import at.grid.themis.ontology.report.ReportTableLayout;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ProgressHandler;
import at.grid.util.Timer;
import at.grid.util.Util;
import at.grid.webdav.NextCloudWebDAV;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class ThemisFile {
	/**
	 * Written into the "version" entry before any element. loadFromFile rejects a file whose
	 * version entry is larger than this value and reads a missing entry with 1 as the fallback.
	 */
	public static final int 							THEMISFILE_VERSION = 3;

	/**
	 * Both are read once, when the instance is created. Every search, load and write of this
	 * instance goes through this project.
	 */
	ThemisApplication	app								= ThemisApplication.getInstance();
	ThemisProject		project							= app.getProject();
	/**
	 * Extra files, written after the template, report and document elements under their plain file
	 * name. addFile ignores null.
	 */
	private ArrayList<File>								files							= new ArrayList<File>();
	/**
	 * Project element parsed from project.xml by analyseThemisFile. loadFromFile uses it to name
	 * the temp folder of a fresh project and to check the project UUID of archive and trash files.
	 */
	private CmsElementXml								projectXml						= null;
	/**
	 * When true, loadFromFile overwrites the open project's element from project.xml even if it is
	 * unmodified. setContentType clears it for archive, template, trash, report template and form
	 * types, so set it after choosing the type.
	 */
	private boolean										applyProjectAttributes   		= false;
	private boolean										applyProjectUUID		  	= false;
	private CmsElement									event							= null;
	/**
	 * Mirrors whether setEvent found an event. analyseThemisFile overwrites it with whether the
	 * file has an event.xml entry, and in template files it decides whether event elements are
	 * read. loadFromFile assigns event directly and leaves this flag alone.
	 */
	private boolean										withEvent						= false;
	/**
	 * Ids written as content. addContent keeps this list free of negatives and repeats, but
	 * saveToFile appends the filter and form ids with addAll, which does not check for repeats.
	 */
	private ArrayList<Long>								contentIds						= new ArrayList<Long>();
	/**
	 * Set only when an analysis completes without error. loadFromFile compares absolute paths with
	 * it so that it does not analyse the same file twice.
	 */
	private File										analysedFile					= null;

	private int											countTemplate;
	private int											countObservation;
	private int											countLocation;
	private int											countPlan;
	private int											countForm;
	/**
	 * Sum of the per-type counts plus the other *_element.xml entries. loadFromFile sizes its
	 * progress bar from it.
	 */
	private int											countElements;
	private int											countIcon;
	private int											countContact;
	private int											countDocument;
	private int											countReportTemplate;
	/**
	 * Largest numeric id found in an *_element.xml entry name. loadFromFile moves the project id
	 * sequence above it.
	 */
	private long										maxIdInFile;


	/**
	 * Plans are written after all content, with no event, and each pulls in its building through
	 * the building relation. addPlan skips repeats, setWithPlans does not.
	 */
	private ArrayList<Long>								planIds							= new ArrayList<Long>();
	/**
	 * Filled by saveToFile with every info element that is not a template info, when full
	 * documents are requested.
	 */
	private ArrayList<Long>								documentIds						= new ArrayList<Long>();

	/**
	 * When set, each exported location adds its plan to planIds if the plan id is above 0. This
	 * covers content locations and locations reached only through observations.
	 */
	private boolean										addPlansForLocations		= false;

	/**
	 * Flags that choose which parts saveToFile writes and which element types a template import
	 * reads. saveToFile replaces them for every content type except TEMPLATE, EVENT and SPECIFIC,
	 * so the setters only change a save in those three modes.
	 */
	private boolean                     withTemplates               = true;
	private boolean                     withDocuments               = true;
	private boolean                     withRelevantDocuments       = false;
	private boolean                     withImages                  = false;
	private boolean                     withContacts                = true;
	private boolean                     withIcons                   = true;
	private boolean                     withKeytables               = true;
	private boolean                     withTrash                   = false;
	private boolean                     withFilter                  = true;
	private boolean                     withForms                   = true;
	private boolean                     withReportTemplates         = true;
	private boolean                     withSettings                = true;
	private boolean                     withProject					= true;
	/**
	 * Existing locations always keep the number stored in the project. Without this flag, a new
	 * location whose number already exists gets a fresh number. With it, that check is skipped.
	 */
	private boolean										keepLocationNumbers				= false;
	/**
	 * When set and the file brings no usable event, loadFromFile imports into the project's
	 * current event instead of creating an Import event.
	 */
	private boolean                     useCurrentEvent             = false;
	/**
	 * Error messages from the last analysis. analyseThemisFile clears them when it starts, and
	 * loadFromFile stops on the first one.
	 */
	private ArrayList<String>           exceptions                  = new ArrayList<String>();

	private void setError (String ex) {
	  exceptions.add (ex);
	}

	public boolean hasError() {
	  return !exceptions.isEmpty();
	}

	public ArrayList<String> getExceptions() {
	  return exceptions;
	}

	/**
	 * Kind of archive. It picks the marker entry written on save, the flag preset saveToFile
	 * applies, and which parts the doRead methods accept on load.
	 */
	public enum ContentType {
		TEMPLATE, ARCHIVE, TRASH, PROJECT, CONTENT, EVENT, PLANNEDEVENT, FILTER, REPORTTEMPLATE, FORM, SPECIFIC
	}

	private ContentType									contentType						= ContentType.FILTER;
	private ProgressHandler								ph;
	/**
	 * Hash over the sorted per-element MD5 list of the last completed save. It stays null until a
	 * save reaches the md5 entry.
	 */
	private String										md5;

	public ThemisFile() {
		this(null);
	}

	/**
	 * Starts in FILTER mode. A null handler is replaced by a DefaultProgressHandler when a save or
	 * load starts.
	 */
	public ThemisFile(ProgressHandler ph) {
		setContentType(ContentType.FILTER);
		this.ph = ph;
 	}

	public ThemisFile setProgressHandler(ProgressHandler ph) {
		this.ph = ph;
		return this;
	}

	public String getMd5() {
		return md5;
	}

	/**
	 * A null event clears withEvent. In template mode, event elements in a file are then skipped
	 * on load.
	 */
	public ThemisFile setEvent(CmsEvent event) {
		this.event = event;
		this.withEvent = event != null;
		return this;
	}

	/**
	 * Loads the element with this id as the project user. A negative id, or an element that is not
	 * a CmsEvent, leaves no event and clears withEvent.
	 */
	public ThemisFile setEvent(long id) {
		this.event = null;
		if (id >= 0) {
			CmsElement e = project.loadElement(id, project.getUser());
			if (e instanceof CmsEvent) {
				this.event = (CmsEvent)e;
			}
		}
		this.withEvent = event != null;
		return this;
	}

	public boolean hasEvent() {
		return withEvent;
	}

	public CmsEvent getEvent() {
		return (CmsEvent)event;
	}

	public ThemisFile addFile(File f) {
		if (f != null) files.add(f);
		return this;
	}

	public ThemisFile addFiles(ArrayList<File> files) {
		if (files != null)
		this.files.addAll(files);
		return this;
	}

	HashMap<String, String> strings = new HashMap<String, String>();

	/**
	 * Text entries written verbatim after the extra files. A second call with the same name
	 * replaces the earlier text, because the map holds one value per name.
	 */
	public ThemisFile addString(String filename, String s) {
		strings.put(filename, s);
		return this;
	}

	public ThemisFile setWithTemplates(boolean flg) {
		this.withTemplates = flg;
		return this;
	}

	public ThemisFile setWithTemplates() {
		this.withTemplates = true;
		return this;
	}

	public ThemisFile setWithoutTemplates() {
		this.withTemplates = false;
		return this;
	}

	public ThemisFile setWithDocuments(boolean flg) {
		this.withDocuments = flg;
		return this;
	}

	public ThemisFile setWithDocuments() {
		this.withDocuments = true;
		return this;
	}

	public ThemisFile setWithoutDocuments() {
		this.withDocuments = false;
		return this;
	}

	public ThemisFile setWithRelevantDocuments() {
		this.withRelevantDocuments = true;
		return this;
	}

	public ThemisFile setWithoutRelevantDocuments() {
		this.withRelevantDocuments = false;
		return this;
	}

	public ThemisFile setWithContacts(boolean flg) {
		this.withContacts = flg;
		return this;
	}

	public ThemisFile setWithContacts() {
		this.withContacts = true;
		return this;
	}

	public ThemisFile setWithoutContacts() {
		this.withContacts = false;
		return this;
	}

	public ThemisFile setWithIcons(boolean flg) {
		this.withIcons = flg;
		return this;
	}

	public ThemisFile setWithIcons() {
		this.withIcons = true;
		return this;
	}

	public ThemisFile setWithoutIcons() {
		this.withIcons = false;
		return this;
	}

	public ThemisFile setWithKeytables(boolean flg) {
		this.withKeytables = flg;
		return this;
	}

	public ThemisFile setWithKeytables() {
		this.withKeytables = true;
		return this;
	}

	public ThemisFile setWithoutKeytables() {
		this.withKeytables = false;
		return this;
	}

	public ThemisFile setWithForms(boolean flg) {
		this.withForms = flg;
		return this;
	}

	public ThemisFile setWithForms() {
		this.withForms = true;
		return this;
	}

	public ThemisFile setWithoutForms() {
		this.withForms = false;
		return this;
	}

	public ThemisFile setWithReportTemplates(boolean flg) {
		this.withReportTemplates = flg;
		return this;
	}

	public ThemisFile setWithReportTemplates() {
		this.withReportTemplates = true;
		return this;
	}

	public ThemisFile setWithoutReportTemplates() {
		this.withReportTemplates = false;
		return this;
	}

	public ThemisFile setWithSettings(boolean flg) {
		this.withSettings = flg;
		return this;
	}

	public ThemisFile setWithSettings() {
		this.withSettings = true;
		return this;
	}

	public ThemisFile setWithoutSettings() {
		this.withSettings = false;
		return this;
	}

	/**
	 * withImages is passed to the outputter for each content element and each related location or
	 * info. It is not passed for templates, plans or buildings.
	 */
	public ThemisFile setWithAllImages() {
		this.withImages = true;
		return this;
	}

	public ThemisFile setWithRelevantImages() {
		this.withImages = true;
		return this;
	}

	/**
	 * A null list is ignored. Each id goes through addContent, so negatives and repeats are
	 * dropped.
	 */
	public ThemisFile addContent(ArrayList<Long> ids) {
		if (ids != null) {
			for (long id : ids) {
				addContent(id);
			}
		}
		return this;
	}

	/**
	 * The contains check is a linear scan, so queueing n ids costs on the order of n squared
	 * comparisons.
	 */
	public ThemisFile addContent(long id) {
		if ((id >= 0) && !contentIds.contains(id)) {
			contentIds.add(id);
		}
		return this;
	}

	public ThemisFile addPlans(ArrayList<Long> ids) {
		if (ids != null) {
			for (long id : ids) {
				addPlan(id);

			}
		}
		return this;
	}

	/**
	 * Accepts only ids whose stored element type is "plan", and queues the plan's building as
	 * content. addContent drops the building id if getBuildingForPlan returns a negative value.
	 */
	public ThemisFile addPlan(long id) {
		if ((id >= 0) && !planIds.contains(id) &&
				"plan".equals(project.getDatastorage().getElementtypeById(id))) {
				planIds.add(id);
				addContent(project.getBuildingForPlan(id));
		}
		return this;
	}

	/**
	 * Queues every plan of the project without a repeat check, and every building as content.
	 * saveToFile calls this for PROJECT files, so full exports always hold all plans.
	 */
	public ThemisFile setWithPlans() {
		for (CmsElementSummary ele : project.getPlans()) {
			planIds.add(ele.getId());
		}
		for (CmsElementSummary ele : project.getBuildings()) {
			addContent(ele.getId());
		}
		return this;
	}

	public ThemisFile setWithPlansForLocations() {
		addPlansForLocations = true;
		return this;
	}

	/**
	 * Clearing applyProjectAttributes here means that calling setApplyProjectAttributes before
	 * setAsArchive, setAsTrash or the template types has no effect.
	 */
	public ThemisFile setContentType(ContentType c) {
		this.contentType = c;
		switch (c) {
			case ARCHIVE :
			case TEMPLATE :
			case TRASH :
			case REPORTTEMPLATE :
			case FORM :
				this.applyProjectAttributes = false;
				break;
			default :
				break;
		}
		return this;
	}

	/**
	 * Clears every part flag. saveToFile applies no preset to SPECIFIC, so the file holds only the
	 * version entry, the event when one is set, and the queued content, plans, files and strings.
	 */
	public ThemisFile setAsSpecific() {
		setContentType(ContentType.SPECIFIC);
		withProject = false;
		withKeytables = false;
		withContacts = false;
		withTrash = false;
		withFilter = false;
		withForms = false;
		withSettings = false;
		withImages = false;
		withTemplates = false;
		withIcons = false;
		withDocuments = false;
		withRelevantDocuments = false;
		withReportTemplates = false;
		return this;
	}


	/**
	 * Preset for a project template. analyseThemisFile calls it when it finds a "template" entry,
	 * so those flags start true and its entry scan can only add to them.
	 */
	public ThemisFile setAsProjectTemplate() {
		setContentType(ContentType.TEMPLATE);
		withProject = false;
		withKeytables = true;
		withContacts = true;
		withTrash = false;
		withFilter = true;
		withForms = true;
		withSettings = true;
		withImages = false;
		withTemplates = true;
		withIcons = true;
		withDocuments = true;
		withRelevantDocuments = false;
		withReportTemplates = true;
		return this;
	}

	public boolean isProjectTemplate() {
		return contentType == ContentType.TEMPLATE;
	}

	public ThemisFile setAsArchive() {
		setContentType(ContentType.ARCHIVE);
		return this;
	}

	public boolean isArchive() {
		return contentType == ContentType.ARCHIVE;
	}

	public ThemisFile setAsTrash() {
		setContentType(ContentType.TRASH);
		return this;
	}

	public boolean isTrash() {
		return contentType == ContentType.TRASH;
	}

	public ThemisFile setAsForm() {
		setContentType(ContentType.FORM);
		return this;
	}

	public boolean isForm() {
		return contentType == ContentType.FORM;
	}

	public ThemisFile setAsReportTemplate() {
		setContentType(ContentType.REPORTTEMPLATE);
		return this;
	}

	public boolean isReportTemplate() {
		return contentType == ContentType.REPORTTEMPLATE;
	}

	public ThemisFile setAsFullProject() {
		setContentType(ContentType.PROJECT);
		return this;
	}

	/**
	 * These cleared flags matter when loading. When saving, the CONTENT preset in saveToFile
	 * switches most of them back on before anything is written.
	 */
	public ThemisFile setAsContentOnly() {
		setContentType(ContentType.CONTENT);
		withProject = false;
		withKeytables = false;
		withContacts = false;
		withTrash = false;
		withFilter = false;
		withForms = false;
		withSettings = false;
		withImages = false;
		withTemplates = false;
		withIcons = false;
		withDocuments = false;
		withRelevantDocuments = false;
		withReportTemplates = false;
		return this;
	}

	/**
	 * Template, report template and form files never touch the project element on load, even if
	 * project.xml is present.
	 */
	public boolean doReadProject() {
		switch (contentType) {
		case TEMPLATE :
		case REPORTTEMPLATE :
		case FORM :
			return false;
		default :
			return true;
		}
	}

	/**
	 * Decides per element code whether loadFromFile imports an entry, and returns false for null.
	 * Template files check the part flags, which analyseThemisFile set from the entries actually
	 * present. Report template files accept report, reporttable and filter codes, and form files
	 * accept form and filter codes. Every other mode accepts all codes; for example, a "location"
	 * entry returns false in a FORM file and true in a CONTENT file.
	 */
	private boolean doReadElementtype(String elementCode) {
		if (elementCode == null) return false;

		switch (contentType) {
		case TEMPLATE :
			switch (elementCode) {
				case "icon" :
					return withIcons;
				case "company" :
					return withContacts;
				case "info" :
					return withDocuments;
				case "form" :
					return withForms;
				case "report" :
				case "reporttable" :
					return withReportTemplates;
				case "locationgroup" :
				case "locationtemplate" :
				case "observationtemplate" :
				case "measuretemplate" :
					return withTemplates;
				case "event" :
					return withEvent;
				default :
					return true;
			}

		case REPORTTEMPLATE :
			switch (elementCode) {
			case "report" :
			case "reporttable" :
			case "filter" :
				return true;
			default :
				return false;
			}

		case FORM :
			switch (elementCode) {
			case "form" :
			case "filter" :
				return true;
			default :
				return false;
			}

		default :
			return true;
		}
	}

	/**
	 * Template, report template and form files ignore any event.xml, so their elements are
	 * imported without an event.
	 */
	private boolean doReadEvent() {
		switch (contentType) {
		case TEMPLATE :
		case REPORTTEMPLATE :
		case FORM :
			return false;
		default :
			return true;
		}
	}

	/**
	 * Keytables are read only from full projects, and from templates that hold them.
	 */
	private boolean doReadKeytables() {
		switch (contentType) {
		case TEMPLATE :
			return withKeytables;
		case PROJECT :
			return true;
		default :
			return false;
		}
	}

	private boolean doReadTextTemplates() {
		switch (contentType) {
		case TEMPLATE :
			return withTemplates;
		case REPORTTEMPLATE :
		case FORM :
			return false;
		default :
			return true;
		}
	}

	/**
	 * Settings are read only from full projects, and from templates whose analysis found
	 * settings.xml.
	 */
	private boolean doReadSettings() {
		switch (contentType) {
		case TEMPLATE :
			return withSettings;
		case PROJECT :
			return true;
		default :
			return false;
		}
	}

	/**
	 * Content, project, event, filter and specific imports need an event. loadFromFile also
	 * requires one whenever the file holds observations.
	 */
	private boolean isEventRequired() {
		switch (contentType) {
		case ARCHIVE :
		case TEMPLATE :
		case TRASH :
		case REPORTTEMPLATE :
		case FORM :
			return false;
		default :
			return true;
		}
	}


	public ThemisFile setApplyProjectAttributes() {
		this.applyProjectAttributes = true;
		return this;
	}

	public ThemisFile setApplyProjectUUID() {
		this.applyProjectUUID = true;
		return this;
	}

	public boolean hasAnalysedFile() {
		return (analysedFile != null);
	}

	public int getCountTemplate() {
		return countTemplate;
	}

	public int getCountObservation() {
		return countObservation;
	}

	public int getCountLocation() {
		return countLocation;
	}

	public int getCountPlan() {
		return countPlan;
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
	 * Set only after analyseThemisFile, and null when the file has no project.xml.
	 */
	public CmsElementXml getProjectInFile() {
		return projectXml;
	}

	public ThemisFile setKeepLocationNumbers() {
		keepLocationNumbers = true;
		return this;
	}

	public ThemisFile setUseCurrentEvent() {
		useCurrentEvent = true;
		return this;
	}


	/**
	 * Builds the archive as a file in the application temp folder, uploads it to Nextcloud and
	 * deletes it. saveToFile is called with forceOverwrite true, so a temp file of that name is
	 * replaced without asking.
	 */
	public boolean saveToCloud (String url,
	                            String pwd,
	                            String name,
	                            boolean forceOverwrite)
	                            throws FileNotFoundException, IOException {

    File tempfile = new File (app.getApplicationDataTempFolder(), name);
    saveToFile (tempfile,
                    true);
    ThemisUtil.uploadFileToNextcloud (url,
                                    pwd,
                                    tempfile);
    Util.delete(tempfile);
    return false;
  }

	  /**
	   * Builds the archive in the project's temp file location and puts it into the WebDAV root,
	   * which is what the null folder argument selects. The temp file is left in place.
	   */
	  public boolean saveToCloud (NextCloudWebDAV webdav,
                              String name,
                              boolean forceOverwrite)
                              throws FileNotFoundException, IOException {

    File f = saveToTempFile(name);
    webdav.putFile(null, f);
    return false;
  }

  /**
   * Builds the archive in the project's temp file location, replacing any file of that name, and
   * returns it for the caller to handle.
   */
  public File saveToTempFile(String name) throws IOException {
    File tempfile = new File (project.getTempfileLocation(), name);
		ThemisApplication.getLogger().info("writing *.themis with "+contentIds.size()+" entries file to '"+tempfile.getAbsolutePath()+"'");

	 saveToFile (tempfile,
                 true);
    return tempfile;

  }

	/**
	 * Builds the archive in a scratch file named after the current time in milliseconds, and
	 * replaces the target only after a complete build, so a cancelled or failed build leaves an
	 * existing target untouched. Without forceOverwrite, an existing target needs the user's
	 * confirmation. The result tells whether the target is a regular file afterwards.
	 */
	public boolean saveToFile(File themisfile, boolean forceOverwrite) throws FileNotFoundException, IOException {

		String info = "creating";
    if (themisfile.exists()) {
      if (!forceOverwrite) {
        if (!app.getDialog()
          .showConfirmDialog("ask.overwrite-file",
              "Datei speichern", new String[] {themisfile.getName()}))
          return false;
      }
      info = "overwriting";
    }

		ThemisApplication.getLogger().info(info+" file: "+themisfile.getAbsolutePath());

		File f = new File(app.getApplicationDataTempFolder(), Long.toString(new Date().getTime()));
		ThemisFileZipOutputter out = new ThemisFileZipOutputter(f);
		// On cancellation or outputter errors the scratch file is removed and the target is not
		// touched.
		if (!saveToFile(out, forceOverwrite)) {
			if (f.exists()) Util.delete(f);
			return false;
		}
		if (themisfile.exists()) themisfile.delete();
		Util.copy(f, themisfile);
		Util.delete(f);
		return themisfile.isFile();

	}

	/**
	 * Files up to 1,000,000,000 bytes are uploaded by WebDAV into projects/<project UUID>. Larger
	 * files are built a second time and written straight to the server. An upload IOException is
	 * logged, and the method returns false.
	 */
	public boolean saveToServer(NextCloudWebDAV webdav, String filename, boolean forceOverwrite) throws FileNotFoundException, IOException {

		// Any old file of that name in the temp folder is removed, and the parent folders are
		// created, before the zip outputter opens it.
		File f= new File(app.getApplicationDataTempFolder() ,filename);
		if (f.exists()) f.delete();
                f.getAbsoluteFile().getParentFile().mkdirs();
		ThemisFileOutputter out = new ThemisFileZipOutputter (f);
		ThemisApplication.getLogger().info("creating *.themis with "+contentIds.size()+" entries file to '"+f.getAbsolutePath()+"'");
		saveToFile(out, forceOverwrite);
		// ph is not null here, because the private saveToFile installs a DefaultProgressHandler
		// when none was set.
		if (ph.isCancelled()) return false;


		// Example: a file of 2,500,000,000 bytes is logged as 2500 MB and takes the direct-write
		// branch, which builds the whole archive a second time through a
		// ThemisFileServerOutputter.
		long filesize = f.length();
		ThemisApplication.getLogger().info("file size of created *.themis is "+(filesize / 1000000L)+" MB");
		if (filesize <= 1000000000L) {
                  // upload project themis file with web dav
                  try {
                      String webdavProjectfolder = "projects/"+project.getProjectElement().getUUIDasString();
                      ThemisApplication.getLogger().info("copying file to server "+webdav.getUrl()) ;
                      webdav.putFile(webdavProjectfolder, f);
                      if (ph.isCancelled()) return false;
                  } catch (IOException ex) {
                      project.getLogger().severe("Cannot write to WEBDAV: "+ex.getMessage());
                      return false;
                  }
                }
                else {
                  // write project themis file directly to server
                  out = new ThemisFileServerOutputter (webdav,filename);
                  ThemisApplication.getLogger().info("direct write to server "+webdav.getUrl());
                  saveToFile(out, forceOverwrite);
                  if (ph.isCancelled()) return false;
	}

		// The local file is deleted once either branch has finished without cancellation or upload
		// error.
		Util.delete(f);
		return true;

	}

	/**
	 * Writes the entries as plain files into a folder instead of a ZIP. An existing folder is
	 * emptied first, after the user confirms when forceOverwrite is false.
	 */
	public boolean saveToFolder(File fld, boolean forceOverwrite) throws FileNotFoundException, IOException {
		if (fld.exists()) {
			if (!forceOverwrite)
			if (!app.getDialog()
				.showConfirmDialog("ask.overwrite-file"))
				return false ;
			Util.deleteContent(fld);
		}
		fld.mkdirs();
		ThemisFileFolderOutputter out = new ThemisFileFolderOutputter(fld);
		saveToFile(out, forceOverwrite);
		return true;
	}

	/**
	 * Performs the export through any outputter. It applies the flag preset for the content type,
	 * collects ids by search, sizes the progress bar and then writes in a fixed order: marker and
	 * version, project, event, settings, keytables, contacts, templates, icons, report templates,
	 * documents, extra files, strings, content with related locations and infos, plans, buildings
	 * and finally the md5 entry. On cancellation it calls out.cancel and returns false. When the
	 * outputter reports errors, it lists them in a dialog and returns false.
	 */
	private boolean saveToFile(ThemisFileOutputter out, boolean forceOverwrite) throws FileNotFoundException, IOException {

		if (ph==null) {
			ph = new DefaultProgressHandler();
		}
		// A 100-step bar shows the preparation message before the real total is known. It is
		// replaced once all id lists are collected.
		ph.switchToDeterminate(100);
		ph.progress("Vorbereitungen ...", 0);

		// Collects one hash per written element or part. Sorted and joined, they give the md5
		// entry.
		ArrayList<String> md5s = new ArrayList<String>();

		switch (contentType) {
			case ARCHIVE :
				// Only ARCHIVE, TEMPLATE and TRASH write a marker entry. loadFromFile looks up
				// these names to choose its import mode, and analyseThemisFile looks up
				// "template".
				out.write("archive", "true");
				withProject = true;
				withKeytables = true;
				withContacts = true;
				withTrash = false;
				withFilter = false;
				withForms = true;
				withSettings = false;
				withImages = true;
				withTemplates = true;
				withIcons = true;
				withReportTemplates = true;
				withDocuments = false;
				withRelevantDocuments = false;
				break;
			case TEMPLATE :
				out.write("template", "true");
				break;
			case TRASH :
				out.write("trash", "true");
				withProject = false;
				withKeytables = false;
				withContacts = false;
				withTrash = true;
				withFilter = false;
				withForms = false;
				withSettings = false;
				withImages = false;
				withTemplates = false;
				withIcons = false;
				withReportTemplates = false;
				withDocuments = false;
				withRelevantDocuments = false;
				break;
			case REPORTTEMPLATE :
				withProject = false;
				withKeytables = false;
				withContacts = false;
				withTrash = false;
				withFilter = false;
				withForms = false;
				withSettings = false;
				withImages = false;
				withTemplates = false;
				withIcons = false;
				withReportTemplates = true;
				withDocuments = false;
				withRelevantDocuments = false;
				break;
			case FORM :
				withProject = false;
				withKeytables = false;
				withContacts = false;
				withTrash = false;
				withFilter = false;
				withForms = true;
				withSettings = false;
				withImages = false;
				withTemplates = false;
				withIcons = false;
				withReportTemplates = false;
				withDocuments = false;
				withRelevantDocuments = false;
				break;
			case CONTENT :
				withProject = true;
				withKeytables = true;
				withContacts = true;
				withTrash = false;
				withFilter = false;
				withForms = true;
				withSettings = false;
				withImages = true;
				withTemplates = true;
				withIcons = true;
				withReportTemplates = true;
				withDocuments = false;
				withRelevantDocuments = false;
				break;
			case PROJECT :
				withProject = true;
				withKeytables = true;
				withContacts = true;
				withTrash = true;
				withFilter = true;
				withForms = true;
				withSettings = true;
				withImages = true;
				withTemplates = true;
				withIcons = true;
				withReportTemplates = true;
				withDocuments = true;
				withRelevantDocuments = false;
				// A full project file therefore holds every plan and building, even if none were
				// queued before.
				setWithPlans();
				break;
			case EVENT :
				// An EVENT file's content is the event's modified elements and its observations.
				// addContent skips ids that are already queued.
				if (event != null) {
					addContent(((CmsEvent)event).getModifiedElementIds());
					addContent(((CmsEvent)event).getObservationIds());
				}
				break;
			case FILTER:
				withProject = true;
				withKeytables = false;
				withContacts = false;
				withTrash = false;
				withFilter = true;
				withForms = false;
				withSettings = true;
				withImages = true;
				withTemplates = false;
				withIcons = false;
				withReportTemplates = false;
				withDocuments = false;
				withRelevantDocuments = true;
				break;
			default :
				break;
		}

		ArrayList<Long> templateGroupIds = new ArrayList<Long>();
		ArrayList<Long> templateLocationIds = new ArrayList<Long>();
		ArrayList<Long> templateObservationIds = new ArrayList<Long>();
		ArrayList<Long> templateMeasureIds = new ArrayList<Long>();
		ArrayList<Long> templateIconIds = new ArrayList<Long>();
		ArrayList<Long> templateInfoLocationIds = new ArrayList<Long>();
		ArrayList<Long> templateInfoObservationIds = new ArrayList<Long>();
		ArrayList<Long> templateReportIds = new ArrayList<Long>();
		ArrayList<Long> reportTableIds = new ArrayList<Long>();

		if (ph.isCancelled()) { out.cancel(); return false; }

		// Template ids come from one search per template element code. Their info documents are
		// reached through the locationtemplateinfo and observationtemplateinfo relations.
		if (withTemplates) {
			templateGroupIds = new CmsBasicSearch(project, project.getUser(), "locationgroup").search().getResultIds();
			templateLocationIds = new CmsBasicSearch(project, project.getUser(), "locationtemplate").search().getResultIds();
			templateObservationIds = new CmsBasicSearch(project, project.getUser(), "observationtemplate").search().getResultIds();
			templateMeasureIds = new CmsBasicSearch(project, project.getUser(), "measuretemplate").search().getResultIds();
			templateIconIds = new CmsBasicSearch(project, project.getUser(), "icon").search().getResultIds();
			templateInfoLocationIds = project.getDatastorage().getRelationIds(templateLocationIds, "locationtemplateinfo", true);
			templateInfoObservationIds = project.getDatastorage().getRelationIds(templateObservationIds, "observationtemplateinfo", true);
			}

		// The templates branch already collects icons, so this search runs only when templates are
		// off. This keeps icons from being written twice.
		if (withIcons && !withTemplates) {
			templateIconIds = new CmsBasicSearch(project, project.getUser(), "icon").search().getResultIds();
		}
		if (withReportTemplates) {
			templateReportIds = new CmsBasicSearch(project, project.getUser(), "report").search().getResultIds();
			reportTableIds = project.getReportTableLayoutIds();
		}
		if (withFilter) {
			// Filter and form ids join the content list, so the content loop writes them with its
			// trash and image handling.
			contentIds.addAll(new CmsBasicSearch(project, project.getUser(), "filter").search().getResultIds());
		}
		if (withForms) {
			contentIds.addAll(new CmsBasicSearch(project, project.getUser(), "form").search().getResultIds());
		}

		// Template infos are taken out so that they are written once, as templates and not again
		// as documents. ArrayList.remove gets a boxed Long here and removes by value, not by
		// index.
		if (withDocuments && !withRelevantDocuments) {
			documentIds = new CmsBasicSearch(project, project.getUser(), "info").search().getResultIds();
			for (long id : templateInfoLocationIds) {
				if (documentIds.contains(id))
					documentIds.remove(id);
			}
			for (long id : templateInfoObservationIds) {
				if (documentIds.contains(id))
					documentIds.remove(id);
			}
		}

		// Sum of the queued lists before the event filter adds its ids. Contacts, related elements
		// and buildings do not advance the bar.
		int totalCounter = contentIds.size()
		+ templateGroupIds.size()
		+ templateLocationIds.size()
		+ templateObservationIds.size()
		+ templateMeasureIds.size()
		+ templateIconIds.size()
		+ templateReportIds.size()
		+ reportTableIds.size()
		+ templateInfoLocationIds.size()
		+ templateInfoObservationIds.size()
		+ documentIds.size()
		+ planIds.size()
		+ files.size();

		if (ph.isCancelled()) { out.cancel(); return false; }

		ph.switchToDeterminate(totalCounter);
		int counter = 0;

		// The version is written before any element, so a reader can reject a newer format before
		// it parses content.
		out.write("version", Integer.toString(THEMISFILE_VERSION));

		if (withProject) {
			out.writeProject();
		}

		// The event goes into event.xml. A ThemisFilter limited to this event id, with event
		// option 3, then adds the ids it selects to the content list.
		if (event != null) {
			out.write("event.xml", event.toXML());
			ThemisFilter filter = new ThemisFilter(app);
			filter.getEventId().setItem(event.getId(), this);
			filter.setEventOption(3, this);
			addContent(filter.getFilteredElementIds());
		}

		if (withSettings) {
			md5s.add(out.writeSettings());
		}

		if (withKeytables) {
				md5s.add(out.writeKeytables());
		}

		if (ph.isCancelled()) { out.cancel(); return false; }

		// Contacts are loaded one by one and written with both boolean flags false and the current
		// event. Each one's MD5 is recorded.
		if (withContacts) {
			for (CmsBasicElement be : project.getContacts()) {
				CmsElement e = project.loadElement(be.getId(), project.getUser());
				md5s.add(e.getMD5());
				out.write(e, false, false, (CmsEvent)event);
				if (ph.isCancelled()) { out.cancel(); return false; }
			}
		}

		// Each writeElements call starts its progress at counter plus the hashes collected so far.
		// The number of returned hashes is taken as the number of elements written.
		if (withTemplates)
		{
			ArrayList<String> newMD5s = out.writeElements(templateGroupIds, false, ph, counter);
			newMD5s.addAll(out.writeElements(templateLocationIds, false, ph, counter + newMD5s.size() ));
			if (ph.isCancelled()) { out.cancel(); return false; }
			newMD5s.addAll(out.writeElements(templateObservationIds, false, ph, counter + newMD5s.size() ));
			newMD5s.addAll(out.writeElements(templateMeasureIds, false, ph, counter + newMD5s.size() ));
			if (ph.isCancelled()) { out.cancel(); return false; }
			newMD5s.addAll(out.writeElements(templateIconIds, true, ph, counter + newMD5s.size() ));
			newMD5s.addAll(out.writeElements(templateInfoLocationIds, true, ph, counter + newMD5s.size() ));
			newMD5s.addAll(out.writeElements(templateInfoObservationIds, true, ph, counter + newMD5s.size() ));
			counter +=newMD5s.size();
			md5s.addAll(newMD5s);
			if (ph.isCancelled()) { out.cancel(); return false; }
		}

		if (withIcons && !withTemplates)
		{
			ArrayList<String> newMD5s = out.writeElements(templateIconIds, true, ph, counter );
			counter +=newMD5s.size();
			md5s.addAll(newMD5s);
		}

		if (withReportTemplates)
		{
			ArrayList<String> newMD5s = out.writeElements(templateReportIds, true, ph, counter );
			newMD5s.addAll(out.writeElements(reportTableIds, true, ph, counter + newMD5s.size() ));
			counter +=newMD5s.size();
			md5s.addAll(newMD5s);
		}


		if (withDocuments && !withRelevantDocuments) {
			ArrayList<String> newMD5s = out.writeElements(documentIds, true, ph, counter );
			counter +=newMD5s.size();
			md5s.addAll(newMD5s);
		}

		if (ph.isCancelled()) { out.cancel(); return false; }


		ph.progress("Füge zusätzliche Dateien hinzu ...");
		// Each extra file advances the bar by one step and is checked for cancellation.
		for (File addFile : files) {
			ph.progress(counter);
			counter++;
			out.write(addFile.getName(), addFile, "");
			if (ph.isCancelled()) { out.cancel(); return false; }
		}

		ph.progress("Füge zusätzliche Inhalte hinzu ...");
		// The lambda cannot leave the method, so cancellation is checked only after all strings
		// are written.
		strings.forEach((fn, content) -> { out.write(fn, content); } );
		if (ph.isCancelled()) { out.cancel(); return false; }


		HashSet<Long> otherElementIds = new HashSet<Long>();

		ph.progress("Füge Datensätze hinzu ...");
		// Each content element is loaded from the project, and trash is skipped unless withTrash
		// is set. Observations collect their location, that location's infos and their own infos.
		// Locations collect their infos and, with addPlansForLocations, their plan. Collected ids
		// go into otherElementIds and are written after this loop, unless they are content
		// themselves.
		for (long id : contentIds) {
			ph.progress(counter);
			counter++;
			CmsElement ele = project.loadElement(id, project.getUser());

			if (!withTrash && ele.isTrash())
				continue;

			if ("observation".equals(ele.getElementcode())) {

				// With an event, applyHistory and restrictToHistoryUploads are called with the
				// observation's history for that event. When there is no such history, the
				// observation is written as loaded.
				if (event != null) {
					CmsHistory hist = ((CmsObservation)ele).getHistory((CmsEvent)event);
					if (hist != null) {
						((CmsObservation)ele).applyHistory(hist);
						((CmsObservation)ele).restrictToHistoryUploads(hist);
					}
				}
				// import location
				long locId = ele.getRelationAttribute("location").getFirstElementId();
				// A negative id means the observation has no location relation.
				if (locId >= 0) {
					otherElementIds.add(locId);
					// import infos of location
					for (long otherId : (ArrayList<Long>)(ArrayList)project.getDatastorage().getRelationIds(locId, "locationinfo", true, false)) {
						// Infos are collected only when documents or relevant documents are
						// requested.
						if ((withDocuments || withRelevantDocuments)
								&& !otherElementIds.contains(otherId)) {
							otherElementIds.add(otherId);
						}

					}
				}
				// import infos of observations
				for (long otherId : (List<Long>)(List)ele.getRelationAttribute("infos").getElementIds(false)) {
					if ((withDocuments || withRelevantDocuments)
							&& !otherElementIds.contains(otherId)) {
						otherElementIds.add(otherId);
					}
				}
			} else
				if ("location".equals(ele.getElementcode())) {
				long planId = ((CmsLocation)ele).getPlanId();
				if (addPlansForLocations)
						if (planId > 0 && !planIds.contains(planId)) {
							planIds.add(planId);
						}
				// import infos of location
				for (long otherId : (List<Long>)(List)ele.getRelationAttribute("infos").getElementIds(false)) {
					if ((withDocuments || withRelevantDocuments)
							&& !otherElementIds.contains(otherId)) {
						otherElementIds.add(otherId);
					}
				}
			}
			else
				if ("form".equals(ele.getElementcode())) {
					// Form and template exports strip the form's histories through
					// removeHistories. Every other export writes forms with their histories.
					if (isForm() || isProjectTemplate()) {
						// remove all results of the form
						((CmsFormular)ele).removeHistories();
					}
				}
			// import element
			if (event == null || event.getId() != id) {
				md5s.add(out.write(ele, true, withImages, (CmsEvent)event));
			}
			if (ph.isCancelled()) { out.cancel(); return false; }
		}

		// add missing relations
		for (long eleId : otherElementIds) {
			// Related ids that are also content were written by the loop above. The others are
			// loaded, skipped when in trash, and written with the same image and event settings.
			if (!contentIds.contains(eleId)) {
				CmsElement ele = project.loadElement(eleId, project.getUser());
				if (ele.isTrash())
					continue;
				// check plan
				if ("location".equals(ele.getElementcode())) {
					long planId = ((CmsLocation)ele).getPlanId();
					if (addPlansForLocations)
					if (planId > 0 && !planIds.contains(planId)) {
						planIds.add(planId);
					}
				}
				// import location or info
				md5s.add(out.write(ele, true, withImages, (CmsEvent)event));
			}
			if ( ph.isCancelled()){ out.cancel(); return false; }
		}

		ArrayList<Long> buildingIds = new ArrayList<Long>();

		// Plans are written without an event. Each plan's building, when its id is above 0, is
		// collected once and written after all plans.
		for (long planId : planIds) {
			ph.progress(counter);
			counter++;
			CmsElement plan = project.loadElement(planId, project.getUser());
			md5s.add(out.write(plan, true, null));
			long buildingId = plan.getRelationAttribute("building").getFirstElementId();
			if (buildingId>0 && !buildingIds.contains(buildingId)) {
				buildingIds.add(buildingId);
			}
			if ( ph.isCancelled()){ out.cancel(); return false; }
		}

		for (long buildingId : buildingIds) {
			CmsElement building = project.loadElement(buildingId, project.getUser());
			md5s.add(out.write(building, true, null));
		}
		if ( ph.isCancelled()){ out.cancel(); return false; }

		// Sorting makes the hash independent of the write order: hashes b and a both give the
		// joined text "a\nb".
		Collections.sort(md5s);
		String md5sJoin = String. join("\n", md5s); // $NON-NLS-1$
		md5 = Util.md5(md5sJoin);
		out.write("md5", md5);

		out.close();

		// Any error reported by the outputter after closing turns the result into false, after a
		// dialog listing every error.
		if (!out.getErrors().isEmpty()) {
			String msg = project.getResourceText("error.zip.creation")+":";
			for (String err : out.getErrors()) {
				msg += "\n- "+err;
			}
			app.getDialog().showErrorDialog(msg);
			return false;
		}

		ph.progress("Die Datei wird im Zielordner gespeichert ...");

		return true;
	}


	/**
	 * Scans the ZIP's entry names without importing anything. It resets every part flag and
	 * counter, switches to the template preset when a "template" entry exists, parses project.xml
	 * into projectXml, then sets flags and counts from the lower-cased entry names. A
	 * JDOMException while parsing project.xml returns null. Any other error is shown, logged and
	 * stored in exceptions, and the method still returns this.
	 */
	public ThemisFile analyseThemisFile(File f) {

		Timer t = Timer.start();
		withProject = false;
		withKeytables = false;
		withContacts = false;
		withTrash = false;
		withFilter = false;
		withForms = false;
		withSettings = false;
		withImages = false;
		withTemplates = false;
		withIcons = false;
		withDocuments = false;
		withRelevantDocuments = false;
		withReportTemplates = false;
                withEvent = false;
		countObservation = 0;
		countLocation = 0;
		countTemplate = 0;
		countPlan = 0;
		countForm = 0;
		countIcon = 0;
		countContact = 0;
		countDocument = 0;
		countReportTemplate = 0;
		countElements = 0;
		maxIdInFile = 0;
		exceptions.clear();

		int otherElements = 0;
		// try-with-resources closes the ZIP on every path, including the early null return.
		try (ZipFile zip = new ZipFile(f)) {

			Enumeration<? extends ZipEntry> entries = zip.entries();

			if (zip.getEntry("template")!=null) {
				setAsProjectTemplate();
			}

			ZipEntry nextEntry = zip.getEntry("project.xml");
			if (nextEntry == null) {
				ThemisApplication.getInstance().getProject().getLogger().info("no project element in ZIP file");
			} else
			{
				try {
				projectXml = new CmsElementXml(getXmlDocument(zip, nextEntry).getRootElement(), project, project.getUser());
				} catch (JDOMException ex) {
					ThemisApplication.getInstance().getProject().getLogger().severe("cannot read project element: "+ex.getMessage());
					ex.printStackTrace();
					return null;
				}
			}

			while (entries.hasMoreElements()) {
				nextEntry = entries.nextElement();
				String nextEntryName = nextEntry.getName().toLowerCase();
				// check entryname
				if (nextEntryName != null) {
					// The "template" test comes first, so an entry such as
					// observationtemplate_12_element.xml counts as a template, not as an
					// observation.
					if (nextEntryName.contains("template")) {
						withTemplates = true;
						countTemplate++;
					} else
						if (nextEntryName.equals("event.xml")) {
							withEvent = true;
						} else
							if (nextEntryName.equals("settings.xml")) {
								withSettings = true;
							} else
								if (nextEntryName.equals("keytables.xml")) {
									withKeytables = true;
								} else
									if (nextEntryName.equals("project.xml")) {
										withProject = true;
									}  else
									if (nextEntryName.endsWith(".xml")) {
										if (nextEntryName.startsWith("observation_")) {
											countObservation++;
										}  else
											if (nextEntryName.startsWith("location_")) {
												countLocation++;
											} else

												if (nextEntryName.startsWith("plan_")) {
													countPlan++;
												} else
													if (nextEntryName.startsWith("filter_")) {
														withFilter=true;
													} else
														if (nextEntryName.startsWith("form_")) {
															withForms=true;
															countForm++;
														}
														else if (nextEntryName.startsWith("icon_")) {
															withIcons=true;
															countIcon++;
														} else if (nextEntryName.startsWith("info_")) {
															withDocuments=true;
															countDocument++;
														} else if (nextEntryName.startsWith("company_")) {
															withContacts=true;
															countContact++;
														} else
															if (nextEntryName.startsWith("reporttable_")) {
																withReportTemplates=true;
																countReportTemplate++;
															} else if (nextEntryName.startsWith("report_")) {
																withReportTemplates=true;
																countReportTemplate++;
															} else if (nextEntryName.toLowerCase().endsWith("_element.xml")) {
																otherElements++;
															}
									}
				}
				// Example: location_1234_element.xml splits into location, 1234 and element.xml,
				// so 1234 is compared with the current maximum. A second part that is not a number
				// is parsed with 0 as the fallback.
				if (nextEntryName.toLowerCase().endsWith("_element.xml")) {
					String[] split = nextEntryName.split("_");
					String id = (split.length>1) ? split[1] : "0";
					maxIdInFile = Math.max(maxIdInFile, Util.parseLong(id, 0));

				}
			}

			countElements = countTemplate + countObservation + countLocation + countPlan + countForm
			+ countIcon + countDocument + countContact + countReportTemplate + otherElements;
			analysedFile = f;

		} catch (Exception ex)
		{
			ThemisApplication.getInstance().getDialog().showErrorDialog("error.zip.read", ex.getMessage());
			ThemisApplication.getInstance().getProject().getLogger().severe("Error reading ZIP: " + ex.getMessage());
			setError(project.getResourceText("error.zip.read")+ ": "+ ex.getLocalizedMessage());
		}

		ThemisApplication.getLogger().info("analysed *.themis file '" + f.getName() + "' in " + t.end() / 1000 + " seconds");

		return this;
	}

	/**
	 * Imports a file into the open project, or into a newly created one when none is open. It
	 * applies the mode from the marker entries, then the project element, settings, keytables and
	 * event, then reads every *_element.xml entry the mode accepts. Elements are sorted by their
	 * id in the file, updated and saved without relations, and saved with relations only in a last
	 * pass, once every file id is mapped to a database id.
	 */
	public ThemisFileImportSummary loadFromFile(File themisfile, boolean trigger) throws IOException, JDOMException {




		ArrayList<CmsElementXml> zipElements = new ArrayList<CmsElementXml>();
		HashMap<Long, Long> mapElementIdFromFileToDatabase = new HashMap<Long, Long>();

		Timer t = Timer.start();

		ThemisFileImportSummary result = new ThemisFileImportSummary();

		if (ph==null) {
			ph = new DefaultProgressHandler();
		}

		// A file is analysed again unless it is the one analysed last, so counts and flags always
		// match the file being loaded.
		if (analysedFile==null || !(analysedFile.getAbsolutePath().equals(themisfile.getAbsolutePath()))) {
			analyseThemisFile(themisfile);
		}

                if (hasError()) {
                    result.setError (getExceptions().get(0));
                    return result;
                }

		// ***************
		//  INITIALIZE
		// ***************

		int progressCounter = 0;
                // Seven fixed steps plus three per counted element: one while reading entries, one
                // while updating, one while saving. Example: 10 counted elements give 37 steps.
                ph.switchToDeterminate(countElements*3+7);

                boolean keepElementIds = false;
                boolean applyProjectSettings = false;
                boolean strictProjectUUID = false;
                // An event is required for the content-like modes and for any file with
                // observations, even a template or an archive.
                boolean eventRequired = isEventRequired() || (countObservation > 0);
                boolean groupUpdateRequired = false;
                boolean isProjectCreated = false;

		// Without an open project, a new one is created in a temp folder named after the file's
		// project UUID, or a random UUID when the file has none. The import then runs as a full
		// project that takes the project element and settings from the file.
		if (!  project.isOpen() ) {

                    ph.progress("Projekt wird vorbereitet...");

                  // create fresh project
		  UUID projectUUID = (projectXml==null) ? UUID.randomUUID() : projectXml.getUUID();

		  File folder = new File(app.getApplicationDataTempFolder(),projectUUID.toString());
		  project.setThemisFileDirectAccess(themisfile);
		  project.createProject (new ThemisFolder(folder), null);
                  setAsFullProject();
		  applyProjectSettings = true;
                  isProjectCreated = true;
                  keepElementIds = true;
                  strictProjectUUID = false;

		}

		ph.progress(++progressCounter);

		// determine max itemsort: text templates are always appended !
		int templateItemMaxSort = project.getDatastorage().getTemplateItemSortMax();
                int templateItemCount = 0;
		// New templates later get their itemsort from the file plus this maximum. Example: a
		// maximum of 40 and a file itemsort of 3 give 43.
		project.getLogger().info("Current max itemsort for templates is "+templateItemMaxSort );

        // If an id in the file reaches the value returned by createId, the sequence restarts at
        // the file's maximum plus one, so ids created during the import stay clear of ids kept
        // from the file. Example: file maximum 5000 and value 1200 set the sequence to 5001.
        long maxIdInProject = project.getDatastorage().createId("idelement");
        if (maxIdInFile >= maxIdInProject) {
                project.getDatastorage().setSequenceValue("idelement", maxIdInFile+1);

        }

		// open zip file
		app.getProject().getLogger().info("importing from *.themis file '" + themisfile.getAbsolutePath() +"'");
		// Entry names are decoded as UTF-8. The ZIP is closed explicitly on the version error and
		// at the end of a normal import.
		ZipFile zip = new ZipFile(themisfile, StandardCharsets.UTF_8);
		project.clearTempfileLocation();
                project.createTempFolderProcess();

		Enumeration<? extends ZipEntry> entries = zip.entries();
		ZipEntry entry;

		// check version
		entry = zip.getEntry("version");
		int zipVersion = Util.parseInt(getStringFromZip(zip, entry), 1);
		// Files written by a newer format version are refused before anything is imported.
		if (zipVersion>THEMISFILE_VERSION) {
			zip.close();
			return result.setError("error.zip-version-not-supported");
		}

		ph.progress(++progressCounter);

                // Marker entries set the mode: template first, then archive, then trash. Without a
                // marker, the type the caller chose stays.
                if (zip.getEntry("template")==null) {
                    if (zip.getEntry("archive")!=null) {
                            setAsArchive();
                    } else
                    if (zip.getEntry("trash")!=null) {
                            setAsTrash();
                    }
                }
                // Templates apply settings. Archive and trash keep element ids and require the
                // file's project UUID to match the open project.
                if (isProjectTemplate()) {
                    keepElementIds=false;
                    applyProjectSettings=true;
                } else
                if (isArchive()) {
                    keepElementIds=true;
		    strictProjectUUID = true;
                    applyProjectSettings=false;
                } else
                if (isTrash()) {
                    keepElementIds=true;
		    strictProjectUUID = true;
		    applyProjectSettings=false;
                }

                ph.progress(++progressCounter);

		// load project
                if (doReadProject()) {
                    entry = zip.getEntry("project.xml");
                    if (entry == null) {
                            app.getProject().getLogger().info("... no project element in ZIP file");
                    } else {
                            Document doc = getXmlDocument(zip, entry);
                            CmsElementXml proj = new CmsElementXml(doc.getRootElement(), project, project.getUser());

                            // The UUID check uses projectXml from the analysis, which was parsed
                            // from the same project.xml entry.
                            if (strictProjectUUID) {
                              if (this.projectXml == null)
                                return result.setError("archive-with-no-project-element");
                              if (!project.getProjectElement().getUUID().equals(projectXml.getUUID()))
                                return result.setError("archive-project-uuid-mismatch");
                            } else
                            if (isProjectCreated || applyProjectAttributes || proj.isModified()) {
                                app.getProject().getLogger().info("updating project element");
                                project.getProjectElement().update(doc.getRootElement(),  zip, null, false);
                                project.getProjectElement().storeOriginalMD5();
                                project.getProjectElement().save();

                            }
                    }
                }

                ph.progress(++progressCounter);

		// load settings
                if (doReadSettings() || doReadElementtype("report")) {

                    entry = zip.getEntry("settings.xml");
                    if (entry!=null && applyProjectSettings) {
                            app.getProject().getLogger().info("updateing settings from xml");

                            // These three values are saved before applyProjectSettings and written
                            // back afterwards, so importing a file never changes them.
                            String themisServerCode = app.getSettings().getThemisServerCode();
                            boolean autoExportFullProject = app.getSettings().getAutoExportFullProject();
                            boolean autoImportFromServer = app.getSettings().getAutoImportFromServer();

                            Document settingsDoc = getXmlDocument(zip, entry);
                            Element xmlProject = settingsDoc.getRootElement().getChild("project");
                            if (doReadSettings()) {
                              app.getSettings().applyProjectSettings(settingsDoc);
                              app.getSettings().setThemisServerCode(themisServerCode);
                              app.getSettings().setAutoExportFullProject(autoExportFullProject);
                              app.getSettings().setAutoImportFromServer(autoImportFromServer);
                            }

			// import report templates from the settings
                        if (doReadElementtype("report")) {
                          // Report layouts are taken from project/report/tables, or else from
                          // project/reportspec/layout/tables.
                          Element xml = xmlProject.getChild("report");
                          Element xmlTables = null;
                          if (xml==null) {
                              xml = xmlProject.getChild("reportspec");
                              xmlTables = (xml==null) ? null : xml.getChild("layout");
                              xmlTables = (xmlTables==null) ? null : xmlTables.getChild("tables");
                          } else {
                              xmlTables = xml.getChild("tables");
                          }

                          // Each table layout is saved only if no layout of that name exists. The
                          // report element is always created, named with a fresh template name and
                          // stored as the last used report layout.
                          if (xmlTables!=null) {
                              CmsReport rep = (CmsReport)project.createElement("report");
                              List<Element> tables = xmlTables.getChildren();
                              for (Element table : tables) {
                                      ReportTableLayout rtl = (ReportTableLayout)project. createElement("reporttable");
                                      rtl.fromXML(table);
                                      if (project.hasReportTableLayout(rtl.getName())) {
                                              // ignore
                                      } else
                                              rtl.save();
                              }
                              // create report element und set layout name
                              rep.setReportFromXml((Element)xml.detach());
                              rep.setLayoutName(project.getNewReportTemplateName("Eigene Protokollvorlage"));
                              rep.save();
                              app.getSettings().setLastReportLayoutId(rep.getId());
                          }
                        }

                    }
                }



                ph.progress(++progressCounter);

		if (doReadKeytables()) {
			HashMap<String, HashMap<Long, Long>> keytableMapping = new HashMap<String, HashMap<Long, Long>>();
			entry = zip.getEntry("keytables.xml");
			if (entry != null) {
				Document doc = getXmlDocument(zip, entry);
				List<Element> elements = doc.getRootElement().getChildren();
				for (Element e : elements) {
					app.getProject().getLogger().info("updating keytable '" + e.getAttributeValue("table") + "'");
					String tbl = e.getAttributeValue("table");
					Keytable keytable = project.getKeytable(tbl);
					// The obstype table is updated in place. Every other table is extended, and
					// the id mapping that extend returns is kept under the table name.
					if ("obstype".equalsIgnoreCase(tbl)) {
						keytable.update(e);
					} else
						keytableMapping.put(tbl, keytable.extend(e));
					keytable.save();
				}
			}

		}

                ph.progress(++progressCounter);

		// Kept so that the user's current event can be restored after the import.
		CmsEvent activeEvent = project.getSelectionManager().getCurrentEvent();
		boolean eventInThemisFile = false;
		Long replacedEventOriginalId = null;
		CmsEvent importEvent = null;

                if (doReadEvent()) {
                        entry = zip.getEntry("event.xml");

                        // The event from the file is matched or created through getElement, and
                        // its id in the file is mapped to the database id, so elements that refer
                        // to it are relinked.
                        if (entry != null) {
                                Document doc = getXmlDocument(zip, entry);
                                CmsElementXml eventXml = new CmsElementXml(doc.getRootElement(), project, project.getUser());
                                importEvent = (CmsEvent)(eventXml.getElement());
                                mapElementIdFromFileToDatabase.put(eventXml.getOriginalId(), eventXml.getId());
               
                                if (importEvent == null) return result.setError("error.cannot-create-or-load-event");

                                eventInThemisFile = true;

                                // A new event takes its data from the file. An existing event is
                                // checked first for its seal and its date.
                                if (importEvent.isNew()) {
                                        eventXml.updateElement(zip);
                                        importEvent.save();
                                } else {
                                        Date dtInProject = importEvent.getDateAttribute("date").getDate();
                                        String dtInXmlAsString = eventXml.getDataValue("date");
                                        Date dtInXml = Util.parseDate(dtInXmlAsString, Util.DATE_READ, project.getTimeZone(), null);

                                        // A signed event, or one whose date differs from the
                                        // file's date, is not extended. After the user confirms,
                                        // the file's event id is remembered and a new event takes
                                        // its place. If the user declines, the method returns the
                                        // summary before any element entry is read.
                                        if (importEvent.isSigned()) {
                                                if (!Dialogs.showConfirmDialog("Das in der *.themis Datei enthaltene Ereignis '" +importEvent.getTitle() + "' ist im Projekt versiegelt und kann nicht erweitert werden. Es wird ein neues Import-Ereignis angelegt.")) {
                                                        return result;
                                                } else {
                                                        project.getLogger().info("Event found [#"+importEvent.getId()+"], but this event is sealed ... creating a new event for import");
                                                        importEvent = null;
                                                        replacedEventOriginalId = eventXml.getOriginalId();
                                                }
                                        } else
                                                if (dtInXml == null || !dtInXml.equals(dtInProject)) {
                                                        if (!Dialogs.showConfirmDialog("Das in der *.themis Datei enthaltene Ereignis '" +importEvent.getTitle() + "' hat im Projekt ein anderes Datum. Es wird ein neues Import-Ereignis angelegt.")) {
                                                                return result;
                                                        } else {
                                                                project.getLogger().info("Event found [#"+importEvent.getId()+"], but this event has a different date ... creating a new event for import");
                                                                importEvent = null;
                                                                replacedEventOriginalId = eventXml.getOriginalId();
                                                        }
                                                }
                                }
                        }

                }

                boolean signEventAfterImport = false;

		// Event choice, in order: the event from the file, the current event when useCurrentEvent
		// is set, a new Import event when one is required, otherwise none.
		if (importEvent != null) {
			project.getLogger().info("Event found, using [#"+importEvent.getId()+"] "+importEvent.getTitle());
			this.event = importEvent;
		} else
		if (useCurrentEvent && activeEvent!=null) {
			this.event = activeEvent;
		} else
                if (eventRequired) {
			this.event = (CmsEvent)project.createElement("event");
			event.setAttributeValue("title", "Import");
			event.getDateAttribute("date").setDate(Util.toDateOnly(new Date()));
			project.getLogger().info("No event found, creating [#"+event.getId()+"] "+event.getTitle());
			event.save(true, true);
                        signEventAfterImport = true;
		} else
			this.event = null;
		// References to a replaced event are pointed at the event chosen here, or removed from the
		// mapping when there is none.
		if (replacedEventOriginalId != null) {
			if (event != null) mapElementIdFromFileToDatabase.put(replacedEventOriginalId, event.getId());
			else mapElementIdFromFileToDatabase.remove(replacedEventOriginalId);
		}

		// The chosen event is current while the import runs. At the end the previously active
		// event is restored, or the current event is cleared.
		if (event!=null) project.getSelectionManager().setCurrentEvent((CmsEvent)event, false, true, this);

                ph.progress(++progressCounter);

		// import report table layouts
		ArrayList<String> tableLayoutNames = project.getReportTableNames();

		app.getProject().getLogger().info("Start reading entries from *.themis file");
		// loop through entries
		while (entries.hasMoreElements()) {
			ZipEntry nextEntry = entries.nextElement();
			String nextEntryName = nextEntry.getName();

			// XML tables
			if (nextEntryName.toLowerCase().endsWith(".layout")) {
                                if (doReadElementtype("report")) {
                                    Document doc = getXmlDocument(zip, nextEntry);
                                    Element layout = (Element)doc.getRootElement().detach();
                                                                        ReportTableLayout newLayout = (ReportTableLayout)project. createElement("reporttable");
                                                                        if (layout.getChild("tables")!=null) {
                                                                                newLayout.fromXML(layout.getChild("tables").getChild("layout"));
                                                                        } else {
                                                                                newLayout.fromXML(layout);
                                                                        }
                                                                        if (!tableLayoutNames.contains(newLayout.getName())) {
                                                                                newLayout.save();
                                                                        }
                                 }
                        }

			// XML elements
			if (nextEntryName.toLowerCase().endsWith("_element.xml")) {
				ph.progress(nextEntryName, ++progressCounter);
				Document doc = getXmlDocument(zip, nextEntry);
				CmsElementXml xml = new CmsElementXml(doc.getRootElement(), project, project.getUser());
				if (xml.isValid()) {
					if (doReadElementtype(xml.getElementCode()))
                                        {
                                            // In a project template, elements of types other than
                                            // the listed ones get a new UUID, so they are stored
                                            // as new copies. The listed types keep their UUID and
                                            // can match existing elements.
                                            if (isProjectTemplate()) {
                                                switch (xml.getElementCode()) {
                                                    case "locationgroup" :
                                                    case "observationtemplate" :
                                                    case "locationtemplate" :
                                                    case "measuretemplate" :
                                                    case "report" :
                                                    case "company" :
                                                    case "info" :
                                                    case "form" :
                                                    case "icon" : break;

                                                    default :
                                                        xml.createNewUUID();
                                                }
                                            }
						// An entry is skipped only when the file has an event and the element
						// already exists by UUID and is unmodified. getElement resolves or creates
						// the database element, so its id can be mapped.
						if (xml.isModified() || !xml.isElementUUIDInDatabase() || !eventInThemisFile)
						{
							xml.getElement();

							mapElementIdFromFileToDatabase.put(xml.getOriginalId(), xml.getId());
							zipElements.add(xml);
						}

                                        }
				}
			}
		}

		// *************
		//  COLLECTING
		// *************

		// sort xml elements by their original id
		Collections.sort(zipElements, (xml1, xml2) -> {
                            // Elements with lower ids in the file are updated and saved first.
                            Long id1 = xml1.getOriginalId();
                            Long id2 = xml2.getOriginalId();
                            return id1.compareTo(id2);
                        });

                // Counted entries that were skipped or invalid still get their steps in the two
                // later passes. Example: 10 counted and 8 kept give 2.
                int countInvalidElements = Math.max(0, countElements - zipElements.size());

		float timeLoading = t.getActiveTime() / 1000.0f;
		ThemisApplication.getLogger().info("loading " + zipElements.size() + " entries took " + timeLoading + " seconds");

		progressCounter+=countInvalidElements;
		ph.progress("Inhalt wird analysiert (" + zipElements.size()+")...");
		for (CmsElementXml xml : zipElements) {
			ph.progress(++progressCounter);

			CmsElement ele = xml.getElement();
			// Each element gets a user created from the username stored in the file, and that user
			// is set as the element's current user after the update.
			CmsUser xmlUser = project.createUser(xml.getUsername());

                        String locationEleNumber = null;
                        int currentTemplateItemSort = -1;
                        int newTemplateItemSort = -1;

                        // BACKUP ATTRIBUTES

                        switch (ele.getElementcode()) {
				// The number held before the update is restored afterwards, so existing locations
				// keep their project number. New locations are skipped here unless
				// keepLocationNumbers is set.
				case "location" : {
				         if (ele.isNew() && !keepLocationNumbers) break;
					 locationEleNumber = xml.getElement().getAttributeValue("number");
					 break;
				}
			 	case "locationgroup" :
       			 	case "locationtemplate":
       			 	case "measuretemplate" :
        			// The project's itemsort from before the update is kept only to log it for
        			// existing templates.
        			case "observationtemplate" : {
         				currentTemplateItemSort = ele.getIntegerAttribute("itemsort").getIntValue();
					break;
				}
				case "form" : {
                                        if (isProjectTemplate()) {
        					 // Form histories are kept out of the update from a template, so
        					 // results already in the project remain.
        					 xml.setIgnoreAttributeForUpdate("histories");
                                        }
					break;
				}
                        }

			// UPDATE ELEMENT
                        xml.updateElement(zip);

			// Ids of subelements created by the update join the mapping used in the save pass.
			mapElementIdFromFileToDatabase.putAll(xml.getSubelementIdMapping());
			xml.getElement().setCurrentUser(xmlUser);

			// ADD ELEMENT

			switch (ele.getElementcode()) {
				// Observations take their uploads from the file's data, and the editor is set from
				// the file's username and kept as it is.
				case "observation" : {
                                        ((CmsObservation)ele).updateUploads(xml.getData(), zip);
                                        ((CmsObservation)ele).setAttributeValue("editor", xml.getUsername());
					((CmsObservation)ele).setKeepEditor(true);
	                                long idtype = ele.getKeyAttribute("type").getId();
        	                        if (idtype<=0) { int debug =1; }
					break;
				}
				case "location" : {
                                     if (locationEleNumber!=null) ele.setAttributeValue("number", locationEleNumber);
				     if (ele.isNew() && ((CmsLocation)ele).checkIfNumberExists() && !keepLocationNumbers)
						((CmsLocation)ele).createNewNumber();
						break;
				}
				// This case has no break, so location groups also run the itemsort handling of the
				// template types below and trigger a refresh of the group ids.
				case "locationgroup" : {
					groupUpdateRequired = true;
				}
       			 	case "locationtemplate":
       			 	case "measuretemplate":
          			case "observationtemplate": {
                                        newTemplateItemSort = ele.getIntegerAttribute("itemsort").getIntValue();
					// Only new templates are shifted behind the existing ones. Existing templates
					// keep the itemsort the update gave them.
					if (ele.isNew()) {
						ele.getIntegerAttribute("itemsort").setValue(newTemplateItemSort + templateItemMaxSort);
						project.getLogger().info("template update item sort for '"+ele.getTitle()+"' to "+(newTemplateItemSort + templateItemMaxSort));
					} else {
						project.getLogger().info("template keeping item sort for '"+ele.getTitle()+"' at "+currentTemplateItemSort);
					}
					break;
				}

				// A filter is imported only as a new element whose title is not in use. In archive
				// or trash files, and for filters already in the project, it is marked ignored and
				// skipped in the save pass.
				case "filter" : {
					if (isArchive() || isTrash()) {
						xml.setIgnored();
					} else
                                        if (ele.isNew()) {
					   String filtername = xml.getTitle();
                                           if (project.getFilterByName(filtername)!=null) xml.setIgnored();
                                        } else
                                           xml.setIgnored();
					break;
				}
			}

                        // REGISTER ELEMENT
                        result.addElement(xml.getElementCode(), xml.getId());

			// SAVE ELEMENT
			xml.saveElementWithoutRelations();
		}
		float timeAnalysing = t.getActiveTime() / 1000.0f - timeLoading;
		ThemisApplication.getLogger().info("analysing " + zipElements.size() + " entries took " + timeAnalysing + " seconds");

		// ***********
		//  SAVEING
		// ***********

                progressCounter+=countInvalidElements;
		ph.progress("Daten werden gespeichert...");
		// Every file id is mapped to its database id before the save with relations. Ignored
		// elements keep only the save without relations from the previous pass.
		for (CmsElementXml xml : zipElements) {
			ph.progress(++progressCounter);
                        if (!xml.isIgnored()) {
                            xml.applyIdMapping(mapElementIdFromFileToDatabase);
                            xml.getElement().save();
                        }
                }

		// Location groups were imported, so the template manager recalculates the full ids of the
		// groups.
		if (groupUpdateRequired) {
			project.getTemplateManager().updateLocationGroupFullIds();
		}

		// The event is reloaded so that it reflects the elements saved with it. An Import event
		// created here is then signed.
		if (this.event != null) {
			event.reload();
		}
		if (signEventAfterImport && this.event != null) {
			((CmsEvent)this.event).sign(null);
		}

		if (activeEvent != null) {
			project.getSelectionManager().setCurrentEvent(activeEvent, false, true, this);
		} else
		if (event != null) {
                        project.getSelectionManager().clearCurrentEvent();
		}

		zip.close();

		float timeSaving = t.getActiveTime() / 1000.0f - timeLoading - timeAnalysing;
		ThemisApplication.getLogger().info("saving " + zipElements.size() + " entries took " + timeSaving + " seconds");
		ThemisApplication.getLogger().info("loaded *.themis file '"+themisfile.getName()+"' in " + t.end() / 1000 + " seconds");

		return result;
	}


	/**
	 * Loads Java properties from one entry. Properties.load reads the stream as ISO 8859-1.
	 */
	public static Properties getPropertiesFromZip(ZipFile zip, ZipEntry entry) throws IOException {
		InputStream inputStream = zip.getInputStream(entry);
		Properties props = new Properties();
		props.load(inputStream);
		Util.closeStream(inputStream);
		return props;
	}

	public static Document getXmlDocument(ZipFile zip, ZipEntry entry) throws IOException, JDOMException {
		InputStream inputStream = zip.getInputStream(entry);
		SAXBuilder builder = new SAXBuilder();
		// do not resolve external entities from imported files
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Loading of external DTDs is turned off as well, so parsing reads nothing outside the
		// entry.
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = builder.build(inputStream);
		Util.closeStream(inputStream);
		return doc;
	}

	/**
	 * Returns null for a null entry or stream. The text is built in 1024-byte chunks, each decoded
	 * with the platform default charset.
	 */
	public static String getStringFromZip(ZipFile zip, ZipEntry entry) throws IOException {
		if (entry==null) return null;
		InputStream is = zip.getInputStream(entry);
		if (is==null) return null;
		StringBuilder s = new StringBuilder();
		byte[] buffer = new byte[1024];
		int read = 0;
		while ((read = is.read(buffer, 0, buffer.length)) >= 0) {
			s.append(new String(buffer, 0, read));
		}
		Util.closeStream(is);
		return s.toString();
	}


		/**
		 * The name is the project folder name, an underscore and the current time formatted with
		 * DATE_FILE in the project time zone. Without an open project, only the formatted time is
		 * used.
		 */
		public static String createFilename() {
			ThemisProject p = ThemisApplication.getInstance().getProject();
			if (p.isOpen())
				return p.getProjectFolder().getName()+"_"+Util.formatDate (new Date(),Util.DATE_FILE, p.getTimeZone()) +".themis";
			else
				return Util.formatDate (new Date(),Util.DATE_FILE, p.getTimeZone()) +".themis";
	}

	/**
	 * Writes plans, templates, project content and one file per event since fromdate into a
	 * subfolder. A file that cannot be written does not stop the remaining files; the method then
	 * returns false.
	 */
	public static boolean exportProject(File folder, Date fromdate, ProgressHandler ph) {
		// Without an open project there is nothing to write, and the export counts as successful.
		ThemisProject project = ThemisApplication.getInstance().getProject();
		if (!project.isOpen()) return true;
		File fld = new File(folder, project.getThemisFile().getFolderName());
		fld.mkdirs();

		ph.progress("Hole Ereignisse ...");
		ArrayList<CmsBasicElement> recs = project.getEventSearchResult(fromdate, null).getResultAsBasicElements();

		int countSteps = 0;
		// Three fixed steps for plans, templates and content, plus one per event found since
		// fromdate.
		ph.switchToDeterminate(recs.size()+3);

		countSteps++;
		ph.progress("Speichere Pläne ...", countSteps);
		boolean ok = true;
		ThemisFile tf = ProjectExport.getPlansThemisFile(project);
		try {
			ok &= tf.saveToFile(new File(fld, "plans.themis"), true);
		} catch (IOException e) {
			ok = false;
		}
		if (ph.isCancelled()) return ok;

		countSteps++;
		ph.progress("Speichere Vorlagen ...", countSteps);
		tf = ProjectExport.getTemplatesThemisFile(project);
		try {
			ok &= tf.saveToFile(new File(fld, "templates.themis"), true);
		} catch (IOException e) {
			ok = false;
		}
		if (ph.isCancelled()) return ok;

		countSteps++;
		ph.progress("Speichere Projekt Ausgangsdaten ...", countSteps);
		tf = ProjectExport.getContentThemisFile(project);
		try {
			ok &= tf.saveToFile(new File(fld, "project_"+Util.formatDate (fromdate,Util.DATE_ISO, TimeZone.getDefault())+".themis"), true);
		} catch (IOException e) {
			ok = false;
		}
		if (ph.isCancelled()) return ok;

		for (CmsBasicElement be : recs) {
			CmsEvent ev = (CmsEvent)project.loadElement(be.getId(), project.getUser());
			ph.progress("Speichere Ereignis '"+ev.getTitle()+"' ...", ++countSteps);

			tf = ProjectExport.getEventThemisFile(project,ev);
			Date eventdate = ev.getEventDate();
			String eventTitle = ev.getEventTitle();

			try {
				String eventDate = Util.formatDate (eventdate,Util.DATE_ISO, TimeZone.getDefault());
				int counter = 0;
				File f = null;
				// Picks the first free name: event_<date>.themis, then event_<date>_1.themis,
				// event_<date>_2.themis and so on, so several events on one day get separate
				// files.
				while (f == null) {
					f = new File(fld, "event_"+eventDate+((counter>0) ? "_"+counter : "")+".themis");
					if (f.exists()) {
						counter ++;
						f = null;
					}
				}
				ok &= tf.saveToFile(f, true);
			} catch (IOException e) {
				ok = false;
			}
			if (ph.isCancelled()) return ok;

		}
		return ok;
	}

	/**
	 * Buildings are queued as content, and each plan through addPlan, which also queues the plan's
	 * building.
	 */
	public static ThemisFile getPlansThemisFile(ThemisProject project) {
		if (!project.isOpen()) return null;
		ThemisFile tf = new ThemisFile();

		ArrayList<CmsElementSummary> buildings = project.getBuildings();
		for (CmsElementSummary ele : buildings) tf.addContent(ele.getId());

		ArrayList<CmsElementSummary> plans = project.getPlans();
		for (CmsElementSummary ele : plans) tf.addPlan(ele.getId());

		return tf;
	}

	/**
	 * A copy of the application filter, with its trigger disabled and all criteria cleared,
	 * supplies every id it selects as content, with all images.
	 */
	public static ThemisFile getContentThemisFile(ThemisProject project) {
		if (!project.isOpen()) return null;
		ThemisFile tf = new ThemisFile();

		tf.setWithAllImages();
		ThemisFilter filter = ThemisApplication.getInstance().getFilter().getCopy();
		filter.setTriggerEnabled(false);
		filter.clearAll(false, null);
		tf.addContent(filter.getFilteredElementIds());
		return tf;
	}


	/**
	 * In EVENT mode, saveToFile adds the event's modified elements and observations as content.
	 */
	public static ThemisFile getEventThemisFile(ThemisProject project, CmsEvent ev) {
		if (!project.isOpen()) return null;
		ThemisFile tf = new ThemisFile();
		tf.setWithRelevantImages();
		tf.setEvent(ev);
		tf.setContentType(ContentType.EVENT);
		return tf;
	}

	/**
	 * The TEMPLATE type keeps the default part flags, so the file holds templates, icons,
	 * contacts, documents, forms, report templates, keytables, settings and filters.
	 */
	public static ThemisFile getTemplatesThemisFile(ThemisProject project) {
		if (!project.isOpen()) return null;
		return new ThemisFile().setContentType(ContentType.TEMPLATE);
	}


	/**
	 * Closes any open project, creates a new one in targetFolder/filename and loads the exported
	 * folder into it. A creation error is shown, and then nothing is imported.
	 */
	public static void importProject(File sourceFolder, File targetFolder, String filename) {
		ProgressHandler ph = new DefaultProgressHandler();

		ThemisFolder projectfolder = new ThemisFolder(new File(targetFolder,filename));
		if (ThemisApplication.getInstance().getProject().isOpen())
			ThemisApplication.getInstance().getProject().close(new Closing(), ph);
		String result = ThemisApplication.getInstance().getProject().createProject(projectfolder, ph);
		if (result!=null) {
			ThemisApplication.getInstance().getDialog().showErrorDialog(result);
			return;
		}
		importProject(sourceFolder, ph);
	}

	/**
	 * Loads a folder written by exportProject in this order: a takeover event dated from the
	 * project file's name, templates, plans, project content, then every event file.
	 */
	public static void importProject(File sourceFolder, ProgressHandler ph) {

		File projectFile = null;
		Date projectDate = null;
		ArrayList<File> eventFiles = new ArrayList<File>();

		for (File f : sourceFolder.listFiles()) {
			String fn = f.getName();
			if (fn.startsWith("project_")) {
				projectFile = f;
				// Example: project_<date>.themis gives <date> after the 8-character prefix and the
				// 7-character .themis suffix are dropped. With several project_ files, the last
				// one listed is used.
				String dateString = fn.substring(8, fn.length()-7);
				projectDate = Util.parseDate(dateString, Util.DATE_ISO, TimeZone.getDefault(), null);
			} else
			if (f.getName().startsWith("event_")) {
				eventFiles.add(f);
			}
		}

		if (ph.isCancelled()) return;

		int totalCount = eventFiles.size() + 3;
		int counter = 0;


		// The takeover event becomes current, so the plan and project files, which use the current
		// event, are imported into it.
		if (projectDate != null)
		{
			CmsEvent ev = (CmsEvent)ThemisApplication.getInstance().getProject().createElement("event");
			ev.setAttributeValue("title", "Übernahme");
			ev.getDateAttribute("date").setDate(Util.toDateOnly(projectDate));
			ThemisApplication.getLogger().info("Creating event [#"+ev.getId()+"] "+ev.getTitle());
			ev.save();
			ThemisApplication.getInstance().getProject().getSelectionManager().setCurrentEvent(ev, false, null);
		}


		if (ph.isCancelled()) return;

		// load templates
		ph.progress("Lade Vorlagen ..."+" ("+ (++counter) + "/"+totalCount+")");
		File templateFile = new File(sourceFolder, "templates.themis");
		if (templateFile.isFile()) {
			ThemisFile tf = new ThemisFile(ph).setContentType(ContentType.TEMPLATE);
			// Load exceptions are discarded, and the import goes on with the next file.
			try {
				tf.loadFromFile(templateFile, true);
			} catch (IOException | JDOMException e) {
			}
		}
		if (ph.isCancelled()) return;

		// load plans
		ph.progress("Lade Pläne ..."+" ("+ (++counter) + "/"+totalCount+")");
		File planFile = new File(sourceFolder, "plans.themis");
		if (planFile.isFile()) {
			ThemisFile tf = new ThemisFile(ph).setContentType(ContentType.CONTENT);
			tf.setUseCurrentEvent();
			try {
				tf.loadFromFile(planFile, true);
			} catch (IOException | JDOMException e) {
			}
		}
		if (ph.isCancelled()) return;

		// load project
		ph.progress("Lade Projekt ..."+" ("+ (++counter) + "/"+totalCount+")");
		if (projectFile != null) {
			ThemisFile tf = new ThemisFile(ph).setContentType(ContentType.CONTENT);
			tf.setApplyProjectUUID();
			tf.setApplyProjectAttributes();
			tf.setUseCurrentEvent();
			try {
				tf.loadFromFile(projectFile, true);
			} catch (IOException | JDOMException e) {
			}
		}
		if (ph.isCancelled()) return;

		for (File f : eventFiles) {
			ph.progress ("Lade Ereignis '"+f.getName()+"' ..."+" ("+ (++counter) + "/"+totalCount+")");
                  	ThemisFile tf = new ThemisFile(ph).setContentType(ContentType.EVENT);
			try {
				tf.loadFromFile(f, true);
			} catch (IOException |  JDOMException e) {
			}
			if (ph.isCancelled()) return;

		}
	}

}
