/*
 * Builds and reads zip-based *.themis archives that carry a project's elements, templates,
 * settings, keytables and files. A caller configures an instance with the chained setters, which
 * set flags in a ThemisFileSpecification and collect element, plan and file ids, and then calls a
 * public save method. Every save method ends in the private saveToFile(ThemisFileOutputter, ...),
 * which writes to a zip, a folder or a server outputter. Importing runs analyseThemisFile, which
 * classifies entry names into flags and counters, and then loadFromFile, which picks the event,
 * loads every *_element.xml, saves the elements once without relations and saves them again after
 * remapping ids from the file to the database. Static helpers export an open project as several
 * files and import such a folder in a fixed order. Ids, counters, the event and the content type
 * live in instance fields and build up across calls; saving, for example, adds event and filter
 * ids to contentIds.
 */
package at.grid.themis.ontology;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.DateAttribute;
import at.grid.cms.content.Keytable;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.element.CmsElementXml;
import at.grid.cms.element.CmsGroup;
import at.grid.cms.element.CmsUser;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.gui.Dialogs;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsFilter;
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
	 * Written as the "version" entry of each archive. On import a missing or unreadable entry
	 * counts as version 1, and loadFromFile refuses files whose version is higher than this value.
	 */
	public final static int THEMISFILE_VERSION = 3;

	/**
	 * Both references are taken once, when the object is created, and every instance method works
	 * on that project object. The static helpers fetch the project from the application again.
	 */
	private final ThemisApplication app = ThemisApplication.getInstance();
	private final ThemisProject project = app.getProject();
	
	/**
	 * Element ids in insertion order. addContent checks contains before adding, so the list has no
	 * duplicates, at the cost of a linear scan on each add. The content loop of saveToFile writes
	 * them in this order.
	 */
	private final ArrayList<Long> contentIds = new ArrayList<>();
	/**
	 * Ids that come with a prefetched DataRecord. saveToFile builds their XML straight from the
	 * record through getElementFromRecord instead of loading the element, and then skips them in
	 * the contentIds loop. Only the first record given for an id is kept.
	 */
	private final HashMap<Long,DataRecord> contentRecords = new HashMap<>();
	/**
	 * Extra files that are copied into the archive under their plain file name, after the
	 * templates and documents.
	 */
	private final ArrayList<File> files = new ArrayList<>();
	
	/**
	 * Project element read by analyseThemisFile. loadFromFile names the temp project folder after
	 * its UUID and compares that UUID with the open project before it updates anything.
	 */
	private CmsElementXml projectXml = null;
	private boolean applyProjectAttributes = false;
	/**
	 * When saving, this is the event whose event.xml, filtered elements and observation histories
	 * are written. loadFromFile overwrites it with the event chosen for the import.
	 */
	private CmsElement event = null;
	
	/**
	 * Set only after a successful analysis. loadFromFile runs the analysis again only when this
	 * path differs from the file being loaded.
	 */
	private File analysedFile = null;
	private int countTemplate;
	private int countObservation;
	private int countLocation;
	private int countPlan;
	private int countForm;
	private int countElements;
	private int countIcon;
	private int countContact;
	private int countDocument;
	private int countReportTemplate;
	/**
	 * Highest id taken from the *_element.xml entry names. loadFromFile moves the project's id
	 * sequence above it so that new ids don't collide with ids in the file.
	 */
	private long maxIdInFile;

	/**
	 * Plans are written after all other content, and each one is followed once by its building.
	 */
	private final ArrayList<Long> planIds = new ArrayList<>();
	/**
	 * Replaced in saveToFile by all info elements, without the template infos, when documents are
	 * wanted but relevant documents are not.
	 */
	private ArrayList<Long> documentIds = new ArrayList<>();
	/**
	 * When set, imported locations keep their number from the file, and new locations are not
	 * renumbered even when that number already exists.
	 */
	private boolean keepLocationNumbers = false;
	/**
	 * When set, loadFromFile uses the current event if the file brings no usable event of its own.
	 */
	private boolean useCurrentEvent = false;
	/**
	 * Skips the block in loadFromFile that turns off keytables, settings, templates, icons and
	 * report templates for users who are not administrators.
	 */
	private boolean ignoreAdminCheck = false;
	
	public void setIgnoreAdminCheck() { ignoreAdminCheck = true; }
	
	/**
	 * Messages collected by analyseThemisFile and getEventInFile. The analysis clears them at its
	 * start, and loadFromFile aborts with the first one.
	 */
	private final ArrayList<String> exceptions = new ArrayList<>(); 

	private void setError(String ex) {
		exceptions.add(ex);
	}

	public boolean hasError() {
		return !exceptions.isEmpty();
	}

	public ArrayList<String> getExceptions() {
		return exceptions;
	}
	
	/**
	 * Chosen on save as the marker entry "template", "archive" or "trash"; CONTENT writes no
	 * marker. On load it decides which element types, settings, keytables and event rules apply.
	 */
	public enum ContentType {
		TEMPLATE,
		ARCHIVE,
		TRASH,
		CONTENT
	}
	private ContentType contentType = ContentType.CONTENT;
	
	private ThemisFileSpecification contentSpec = new ThemisFileSpecification();
	
	private ProgressHandler ph;
	private String md5;

	//---------------------------------------------------------------------------------------------
	//--- getters/setters                                                                       ---
	//---------------------------------------------------------------------------------------------
	public ThemisFile() {
		this(null);
	}
	
	/**
	 * A null handler is allowed; each save or load method creates a DefaultProgressHandler and
	 * keeps it in the field when none is set.
	 */
	public ThemisFile(ProgressHandler ph) {
		this.ph = ph;
		
		// Starts every instance with the default content flags, so a bare new ThemisFile() already
		// includes the project, settings, keytables, templates and related parts.
		setAsContent();
	}
	
	public ThemisFile setProgressHandler(ProgressHandler ph) {
		this.ph = ph;
		return this;
	}
	
	public String getMd5() {
		return md5;
	}

	/**
	 * Clears only the flags in contentSpec. Content ids, plans, files, counters, records and the
	 * event stay as they are.
	 */
	public ThemisFile reset() {
		contentSpec.reset();
		return this;
	}
	
	public ThemisFile setContentType(ContentType c) {
		contentType = c;
		return this;
	}
	
	public ThemisFileSpecification getContentSpecification() { return contentSpec; }
	
	/**
	 * Keeps the spec's event flag in step with the field, so a null event turns the flag off.
	 */
	public ThemisFile setEvent(CmsEvent event) {
		this.event = event;
		contentSpec.event.setWith(event!=null);
		return this;
	}
	/**
	 * A negative id, or an id whose loaded element is not a CmsEvent, leaves the event null and
	 * the flag off.
	 */
	public ThemisFile setEvent(long id) {
		
		event = null;
		if (id>=0) {
			CmsElement e = project.loadElement(id, project.getUser());
			if (e instanceof CmsEvent) {
				event = (CmsEvent) e;
			}
		}
		contentSpec.event.setWith(event!=null);
		return this;
	}
	public boolean hasEvent() {
		return contentSpec.event.isWith();
	}
	public CmsEvent getEvent() {
		return (CmsEvent) event;
	}
	
	public ThemisFile addFile(File f) {
		if (f != null) {
			files.add(f);
		}
		return this;
	}
	
	public ThemisFile addFiles(ArrayList<File> files) {
		if (files != null) {
			this.files.addAll(files);
		}
		return this;
	}
	
	/**
	 * Each setWith/setWithout group toggles one flag in contentSpec and returns this for chaining;
	 * the boolean form sets the flag directly.
	 */
	public ThemisFile setWithProject(boolean flg) {
		contentSpec.project.setWith(flg);
		return this;
	}
	public ThemisFile setWithProject() {
		contentSpec.project.setWith();
		return this;
	}
	public ThemisFile setWithoutProject() {
		contentSpec.project.setWithout();
		return this;
	}

	public ThemisFile setWithTemplates(boolean flg) {
		contentSpec.templates.setWith(flg);
		return this;
	}	
	public ThemisFile setWithTemplates() {
		contentSpec.templates.setWith();
		return this;
	}
	public ThemisFile setWithoutTemplates() {
		contentSpec.templates.setWithout();
		return this;
	}

	/**
	 * Documents and relevant documents exclude each other. True selects every info element and
	 * false selects only the infos linked to exported content. For example,
	 * setWithDocuments(false) leaves documents off and relevantDocuments on.
	 */
	public ThemisFile setWithDocuments(boolean flg) {
		contentSpec.documents.setWith(flg);
		contentSpec.relevantDocuments.setWith(!flg);
		return this;
	}
	public ThemisFile setWithDocuments() {
		contentSpec.documents.setWith();
		contentSpec.relevantDocuments.setWithout();
		return this;
	}
	/**
	 * Clears both document flags, so neither the full document search nor the linked infos of
	 * locations and observations are written.
	 */
	public ThemisFile setWithoutDocuments() {
		contentSpec.documents.setWithout();
		contentSpec.relevantDocuments.setWithout();
		return this;
	}
	public ThemisFile setWithRelevantDocuments() {
		contentSpec.documents.setWithout();
		contentSpec.relevantDocuments.setWith();
		return this;
	}

	public ThemisFile setWithFilters(boolean flg) {
		contentSpec.filter.setWith(flg);
		return this;
	}
	public ThemisFile setWithFilters() {
		contentSpec.filter.setWith();
		return this;
	}
	public ThemisFile setWithoutFilters() {
		contentSpec.filter.setWithout();
		return this;
	}

	public ThemisFile setWithContacts(boolean flg) {
		contentSpec.contacts.setWith(flg);
		return this;
	}
	public ThemisFile setWithContacts() {
		contentSpec.contacts.setWith();
		return this;
	}
	public ThemisFile setWithoutContacts() {
		contentSpec.contacts.setWithout();
		return this;
	}

	public ThemisFile setWithIcons(boolean flg) {
		contentSpec.icons.setWith(flg);
		return this;
	}
	public ThemisFile setWithIcons() {
		contentSpec.icons.setWith();
		return this;
	}
	public ThemisFile setWithoutIcons() {
		contentSpec.icons.setWithout();
		return this;
	}

	public ThemisFile setWithKeytables(boolean flg) {
		contentSpec.keytables.setWith(flg);
		return this;
	}
	public ThemisFile setWithKeytables() {
		contentSpec.keytables.setWith();
		return this;
	}
	public ThemisFile setWithoutKeytables() {
		contentSpec.keytables.setWithout();
		return this;
	}
	public boolean hasKeytables() {
		return contentSpec.keytables.isWith();
	}

	public ThemisFile setWithForms(boolean flg) {
		contentSpec.forms.setWith(flg);
		return this;
	}
	public ThemisFile setWithForms() {
		contentSpec.forms.setWith();
		return this;
	}
	public ThemisFile setWithoutForms() {
		contentSpec.forms.setWithout();
		return this;
	}

	public ThemisFile setWithReportTemplates(boolean flg) {
		contentSpec.reportTemplates.setWith(flg);
		return this;
	}
	public ThemisFile setWithReportTemplates() {
		contentSpec.reportTemplates.setWith();
		return this;
	}
	public ThemisFile setWithoutReportTemplates() {
		contentSpec.reportTemplates.setWithout();
		return this;
	}
	
	public ThemisFile setWithSettings(boolean flg) {
		contentSpec.settings.setWith(flg);
		return this;
	}
	public ThemisFile setWithSettings() {
		contentSpec.settings.setWith();
		return this;
	}
	public ThemisFile setWithoutSettings() {
		contentSpec.settings.setWithout();
		return this;
	}
	public boolean hasSettings() {
		return contentSpec.settings.isWith();
	}

	/**
	 * All four image setters below set the same single images flag; the spec keeps no separate
	 * flag for relevant or all images.
	 */
	public ThemisFile setWithImages() {
		contentSpec.images.setWith();
		return this;
	}	
	public ThemisFile setWithoutImages() {
		contentSpec.images.setWithout();
		return this;
	}	
	public ThemisFile setWithRelevantImages() {
		contentSpec.images.setWith();
		return this;
	}	
	public ThemisFile setWithAllImages() {
		contentSpec.images.setWith();
		return this;
	}
	
	public ThemisFile addPlans(ArrayList<Long> ids) {
		if (ids != null) {
			for (long id:ids) {
				addPlan(id);
			}
		}
		return this;
	}
	
	/**
	 * Accepts only non-negative ids that are not listed yet and whose stored element type is
	 * "plan", and puts the plan's building into the content. For example, a location id passed
	 * here is ignored.
	 */
	public ThemisFile addPlan(long id) {
		if (id >= 0) {
			if (!planIds.contains(id)) {
				if ("plan".equals(project.getDatastorage().getElementtypeById(id))) {
					planIds.add(id);
					addContent(project.getBuildingForPlan(id));
				}
				
			}
		}
		return this;
	}
	/**
	 * Adds every plan without a duplicate check and puts all buildings into the content.
	 */
	public ThemisFile setWithPlans() {
		for (CmsElementSummary ele:project.getPlans()) {
			planIds.add(ele.getId());
		}
		for (CmsElementSummary ele:project.getBuildings()) {
			addContent(ele.getId());
		}
		return this;
	}
	/**
	 * Removes every building id from contentIds, including buildings that were added there for
	 * another reason.
	 */
	public ThemisFile setWithoutPlans() {
		planIds.clear();
		for (CmsElementSummary ele:project.getBuildings()) {
			if (contentIds.contains(ele.getId()))
				contentIds.remove(ele.getId());
		}
		return this;
	}	
	/**
	 * During saving, the plan of each exported location is then added to planIds when its id is
	 * positive.
	 */
	public ThemisFile setWithRelevantPlans() {
		contentSpec.relevantPlans.setWith();
		return this;
	}	
	
	public ThemisFile addContent(ArrayList<Long> ids) {
		if (ids != null) {
			for (long id:ids) {
				addContent(id);
			}
		}
		return this;
	}
	/**
	 * Negative ids and ids already present are ignored.
	 */
	public ThemisFile addContent(long id) {
		if (id>=0) {
			if (!contentIds.contains(id)) {
				contentIds.add(id);
			}
		}
		return this;
	}
	/**
	 * The id joins contentIds, and the record is stored only if none is stored for that id yet.
	 */
	public ThemisFile addContent(long id, DataRecord rec) {
		if (id>=0) {
			if (!contentIds.contains(id)) {
				contentIds.add(id);
			}
			if (!contentRecords.containsKey(id)) {
				contentRecords.put(id, rec);
			}
		}
		return this;
	}
	/**
	 * Default content set: project, settings, keytables, contacts, forms, linked documents only,
	 * images, templates, icons and report templates. Filters and plans stay off.
	 */
	public ThemisFile setAsContent() {
		return reset()
			   .setWithProject()
			   .setWithSettings()
			   .setWithKeytables()
			   .setWithContacts()
			   .setWithForms()
			   .setWithRelevantDocuments()
			   .setWithImages()
			   .setWithTemplates()
			   .setWithIcons()
			   .setWithReportTemplates()
			   .setContentType(ContentType.CONTENT)
			   ;
	}
	@Deprecated
	public ThemisFile setAsSpecific() {
		return setAsContentOnly();	
	}
	/**
	 * After reset no part flag is set, so only ids that were added explicitly, and whatever they
	 * pull in while saving, are written.
	 */
	public ThemisFile setAsContentOnly() {
		return reset().setContentType(ContentType.CONTENT);
	}

	/**
	 * Starts from the content defaults and adds the event's modified elements and observations.
	 * The event itself is written as event.xml while saving.
	 */
	public ThemisFile setAsEvent(CmsEvent event) {
		setAsContent();
		this.event = event;
		if (this.event != null) {
			addContent(((CmsEvent) this.event).getModifiedElementIds());
			addContent(((CmsEvent) this.event).getObservationIds());
		}		
		return this;
	}
	
	/**
	 * Template set: no project element and no content ids of its own, but filters, every document
	 * and the template-related parts.
	 */
	public ThemisFile setAsProjectTemplate() {
		return reset()
			   .setWithKeytables()
			   .setWithContacts()
		       .setWithFilters()
			   .setWithForms()
			   .setWithSettings()
			   .setWithTemplates()
			   .setWithIcons()
			   .setWithDocuments()
			   .setWithReportTemplates()
			   .setContentType(ContentType.TEMPLATE)
			   ;
	}
	/**
	 * Turns off the parts that loadFromFile reserves for administrators; filters, forms, contacts
	 * and documents stay as they are.
	 */
	public ThemisFile setIgnoreProjectTemplate() {
		return setWithoutKeytables()
			   .setWithoutSettings()
			   .setWithoutTemplates()
			   .setWithoutIcons()
			   .setWithoutReportTemplates()
			   ;
	}
	public boolean isProjectTemplate() {
		return contentType==ContentType.TEMPLATE;
	}	

	/**
	 * Archive set: project, keytables, contacts, forms, images, templates, icons and report
	 * templates. Settings, filters and documents stay off.
	 */
	public ThemisFile setAsArchive() {
		return reset()
		   .setWithProject()
		   .setWithKeytables()
		   .setWithContacts()
		   .setWithForms()
		   .setWithImages()
		   .setWithTemplates()
		   .setWithIcons()
		   .setWithReportTemplates()
		   .setContentType(ContentType.ARCHIVE)
		   ;
	}
	public boolean isArchive() {
		return contentType==ContentType.ARCHIVE;
	}

	public ThemisFile setAsTrash() {
		return reset().setContentType(ContentType.TRASH);
	}
	public boolean isTrash() {
		return contentType==ContentType.TRASH;
	}
	
	/**
	 * Content defaults plus filters, every document and every plan with its building. When a
	 * project is open, all of its locations and observations are added as content as well.
	 */
	public ThemisFile setAsFullProject() {
		setAsContent()
			.setWithProject()
			.setWithSettings()
			.setWithKeytables()
			.setWithContacts()
			.setWithFilters()
			.setWithForms()
			.setWithImages()
			.setWithTemplates()
			.setWithIcons()
			.setWithReportTemplates()
			.setWithDocuments()
			.setWithPlans()
			;
		if (project.isOpen()) {
			project.getLocations().stream().forEach(ele->addContent(ele.getId()));
			project.getObservations().stream().forEach(ele->addContent(ele.getId()));
		}
		return this;
	}
	/**
	 * A template never carries the project element into the target project; every other type
	 * follows the spec.
	 */
	public boolean doReadProject(ThemisFileSpecification spec) {
		switch (contentType) {
			case TEMPLATE:
				return false;
			default:
				return spec.project.isWith();
		}
	}
	/**
	 * Only templates filter by element type. Any other type reads every element, and a null code
	 * is never read. For example, a "form" entry in a template is skipped when forms are off, but
	 * is read from a content file.
	 */
	private boolean doReadElementtype(ThemisFileSpecification spec, String elementCode) {
		if (elementCode==null) return false;
		switch (contentType) {
			case TEMPLATE:
				switch (elementCode) {
					case "icon":                    // use of icons defined in templates
						return spec.icons.isWith();
					case "company":                 // contacts to projects
						return spec.contacts.isWith();
					case "info":                    // documents to projects
						return spec.documents.isWith();
					case "form":                    // forms used to projects
						return spec.forms.isWith();
					case "report":
					case "reporttable":
						return spec.reportTemplates.isWith();

					case "locationgroup": 			// template stuff
					case "locationtemplate":        
					case "observationtemplate":
					case "measuretemplate":
						return spec.templates.isWith();
					case "event":
						return spec.event.isWith();
				}
				return true;
			default:
				return true;
		}
	}
	/**
	 * Templates never import an event; for other types the spec's event flag decides.
	 */
	private boolean doReadEvent(ThemisFileSpecification spec) {
		switch (contentType) {
			case TEMPLATE:
				return false;
			default:
				return spec.event.isWith();
		}
	}
	/**
	 * Only templates replace keytables; content, archive and trash files leave them unchanged.
	 */
	private boolean doReadKeytables(ThemisFileSpecification spec) {
		switch (contentType) {
			case TEMPLATE:
				return spec.keytables.isWith();
			default:
				return false;
		}
	}
	private boolean doReadTextTemplates(ThemisFileSpecification spec) {
		switch (contentType) {
			case TEMPLATE:
				return spec.templates.isWith();
			default:
				return true;
		}
	}

	/**
	 * Only templates apply settings.xml.
	 */
	private boolean doReadSettings(ThemisFileSpecification spec) {
		switch (contentType) {
			case TEMPLATE:
				return spec.settings.isWith();
			default:
				return false;
		}
	}
	/**
	 * Only CONTENT files need an event. loadFromFile also requires at least one observation before
	 * it creates an import event.
	 */
	private boolean isEventRequired(ThemisFileSpecification spec) {
		switch (contentType) {
			case TEMPLATE:
			case ARCHIVE:
			case TRASH:
				return false;
			default:
				return true;
		}
	}
	
	/**
	 * loadFromFile then updates the open project element from the file even when that element is
	 * not marked as modified.
	 */
	public ThemisFile setApplyProjectAttributes() {
		this.applyProjectAttributes = true;
		return this;
	}
	public boolean hasAnalysedFile() {
		return analysedFile != null;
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

	//---------------------------------------------------------------------------------------------
	//--- ThemisFileOutputter - and others                                                                    ---
	//---------------------------------------------------------------------------------------------
	public boolean saveToCloud(String url, String pwd, String name, boolean forceOverwrite) throws FileNotFoundException, IOException {
		// Built in the application temp folder under the given name, uploaded, then deleted. Every
		// path returns false.
		File tempfile = new File(app.getApplicationDataTempFolder(), name);
		saveToFile(tempfile, true);
		ThemisUtil.uploadFileToNextcloud(url, pwd, tempfile);
		Util.delete(tempfile);
		return false;
	}
	
	public boolean saveToCloud(NextCloudWebDAV webdav, String name, boolean forceOverwrite) throws FileNotFoundException, IOException {
		// The temp file is put on the server with a null folder and is left in the project temp
		// location.
		File f = saveToTempFile(name);
		webdav.putFile(null, f);
		return false;
	}

	/**
	 * The returned file stays on disk, and the caller must delete it.
	 */
	public File saveToTempFile(String name) throws IOException {
		File tempfile = new File(project.getTempfileLocation(), name);
		ThemisApplication.getLogger().info("writing *.themis with " + contentIds.size() + " entries file to '" + tempfile.getAbsolutePath() + "'");
		saveToFile(tempfile, true);
		return tempfile;
	}
	
	/**
	 * Overwriting an existing target must be confirmed or forced. The zip is built in the temp
	 * folder, and only when that succeeds is the target deleted and replaced by a copy.
	 */
	public boolean saveToFile(File themisfile, boolean forceOverwrite) throws FileNotFoundException, IOException {
		String info = "creating";

		if (themisfile.exists()) {
			if (!forceOverwrite) {
				if (!app.getDialog().showConfirmDialog("ask.overwrite-file", "Datei speichern", new String[]{themisfile.getName()})) {
					return false;
				}
			}
			info = "overwriting";
		}
		ThemisApplication.getLogger().info(info + " file: " + themisfile.getAbsolutePath());

		// The temp name is the current time in milliseconds, so two saves in the same millisecond
		// would share one file.
		File f = new File(app.getApplicationDataTempFolder(), Long.toString(new Date().getTime()));
		ThemisFileZipOutputter out = new ThemisFileZipOutputter(f);
		// On failure the partial temp file is removed and the existing target is left untouched.
		if (!saveToFile(out, forceOverwrite)) {
			if (f.exists()) {
				Util.delete(f);
			}
			return false;
		}
		// The old target is deleted only after the new archive has been built, and the copy then
		// replaces it.
		if (themisfile.exists()) {
			themisfile.delete();
		}
		Util.copy(f, themisfile);
		
		Util.delete(f);
		
		// Success means that a regular file exists at the target after the copy.
		return themisfile.isFile();
	}

	public boolean saveToServer(NextCloudWebDAV webdav, String filename, boolean forceOverwrite) throws FileNotFoundException, IOException {

		// A handler created here stays in the field for later calls.
		if (ph == null) {
			ph = new DefaultProgressHandler();
		}
		project.createTempFolderProcess();

		File f = new File(project.getTempfileLocation(), filename);
		if (f.exists()) {
			f.delete();
		}
		f.getAbsoluteFile().getParentFile().mkdirs();
		
		// step 1 - write local data to temp file
		ThemisFileOutputter out = new ThemisFileZipOutputter(f);
		ph.progress("Die Datei wird im Zielordner gespeichert ...");
		ThemisApplication.getLogger().info("creating *.themis with " + contentIds.size() + " entries file to '" + f.getAbsolutePath() + "'");

		saveToFile(out, forceOverwrite);
		if (ph.isCancelled()) {
			return false;
		}
		
		// step 2 - copy file to server
		long filesize = f.length();
		ThemisApplication.getLogger().info("file size of created *.themis is " + Util.round((double) filesize / 1000000.0, 1) + " MB");
		// Limit of 10^9 bytes, which still fits into an int. Up to that size the local zip is
		// uploaded into the folder "projects/<project UUID>"; above it the archive is written a
		// second time, directly to the server, by ThemisFileServerOutputter.
		if (filesize <= 1000 *1000 * 1000 ) {
			try {
				ph.progress("Die Datei wird auf den Server hochgeladen (" + Util.bytesToMB(filesize) + " MB) ...");
				
				String webdavProjectfolder = "projects/" + project.getProjectElement().getUUIDasString();
				ThemisApplication.getLogger().info("copying file to server " + webdav.getUrl());
				webdav.putFile(webdavProjectfolder, f);

				if (ph.isCancelled()) {
					return false;
				}
			} catch (IOException ex) {
				// A failed upload is logged and returns false, and the local temp file remains.
				project.getLogger().severe("Cannot write to WEBDAV: " + ex.getMessage());
				return false;
			}			
		} else {
			ph.progress("Die Datei ist sehr groß, die Daten werden separat übertragen ...");
			
			out = new ThemisFileServerOutputter(webdav, filename);
			ThemisApplication.getLogger().info("direct write to server " + webdav.getUrl());
			saveToFile(out, forceOverwrite);
			if (ph.isCancelled()) {
				return false;
			}
		}
		// The temp zip is deleted only on the successful path; a cancellation returns before this
		// step.
		Util.delete(f);
		
		return true;
	}
	
	/**
	 * An existing folder is emptied once confirmed or forced. The method returns true even when
	 * the write itself fails or is cancelled.
	 */
	public boolean saveToFolder(File fld, boolean forceOverwrite) throws FileNotFoundException, IOException {
		if (fld.exists()) {
			if (!forceOverwrite) {
				if (!app.getDialog().showConfirmDialog("ask.overwrite-file")) {
					return false;
				}
			}
			Util.deleteContent(fld);
		}
		fld.mkdirs();

		ThemisFileFolderOutputter out = new ThemisFileFolderOutputter(fld);
		saveToFile(out, forceOverwrite);

		return true;
	}	

	/**
	 * Single writer behind all the save methods. In order it writes markers, version, project,
	 * event, settings, keytables, contacts, templates, icons, reports, documents, extra files,
	 * record-based elements, content elements, related elements, plans, buildings and the md5.
	 * Each cancellation check cancels the outputter and returns false.
	 */
	private boolean saveToFile(ThemisFileOutputter out, boolean forceOverwrite) throws FileNotFoundException, IOException {

		if (ph == null) {
			ph = new DefaultProgressHandler();
		}
		ph.switchToDeterminate(100);
		ph.progress("Vorbereitungen ...", 0);
		
		ArrayList<String> md5s = new ArrayList<>();
		
		boolean withTrash = false;
		// TRASH also sets withTrash, so trashed elements in contentIds are written only for trash
		// files.
		switch (contentType) {
			case TEMPLATE:
				out.write("template", "true");
				break;
			case ARCHIVE:
				out.write("archive", "true");
				break;
			case TRASH:
				out.write("trash", "true");
				withTrash = true;
			default:
				break;
		}
		
		// first collect all data 
		ArrayList<Long> templateGroupIds = new ArrayList<>();
		ArrayList<Long> templateLocationIds = new ArrayList<>();
		ArrayList<Long> templateObservationIds = new ArrayList<>();
		ArrayList<Long> templateMeasureIds = new ArrayList<>();
		ArrayList<Long> templateIconIds = new ArrayList<>();
		ArrayList<Long> templateInfoLocationIds = new ArrayList<>();
		ArrayList<Long> templateInfoObservationIds = new ArrayList<>();
		ArrayList<Long> templateReportIds = new ArrayList<>();
		ArrayList<Long> reportTableIds = new ArrayList<>();

		if (ph.isCancelled()) {
			out.cancel();
			return false;
		}
		
		// Templates ...
		if (getContentSpecification().templates.isWith()) {
			// Each CmsBasicSearch runs for one element type with the current user, so the result
			// depends on that user's access.
			templateGroupIds = new CmsBasicSearch(project, project.getUser(), "locationgroup").search().getResultIds();
			templateLocationIds = new CmsBasicSearch(project, project.getUser(), "locationtemplate").search().getResultIds();
			templateObservationIds = new CmsBasicSearch(project, project.getUser(), "observationtemplate").search().getResultIds();
			templateMeasureIds = new CmsBasicSearch(project, project.getUser(), "measuretemplate").search().getResultIds();
			templateIconIds = new CmsBasicSearch(project, project.getUser(), "icon").search().getResultIds();

			// The infos linked to location and observation templates are written together with the
			// templates, and they are removed again from documentIds further down.
			templateInfoLocationIds = project.getDatastorage().getRelationIds(templateLocationIds, "locationtemplateinfo", true);
			templateInfoObservationIds = project.getDatastorage().getRelationIds(templateObservationIds, "observationtemplateinfo", true);
		}
		
		// Icons are searched here only when templates are off, because the template branch above
		// already collected them.
		if (getContentSpecification().icons.isWith()) {
			if (!getContentSpecification().templates.isWith()) {
				templateIconIds = new CmsBasicSearch(project, project.getUser(), "icon").search().getResultIds();
			}
		}
		
		if (getContentSpecification().reportTemplates.isWith()) {
			templateReportIds = new CmsBasicSearch(project, project.getUser(), "report").search().getResultIds();
			reportTableIds = project.getReportTableLayoutIds();
		}
		
		// Filters and forms go into contentIds, so they pass through the general content loop
		// together with the other elements.
		if (getContentSpecification().filter.isWith()) {
			addContent(new CmsBasicSearch(project, project.getUser(), "filter").search().getResultIds());
		}

		if (getContentSpecification().forms.isWith()) {
			addContent(new CmsBasicSearch(project, project.getUser(), "form").search().getResultIds());
		}
		
		// When all documents are wanted, documentIds becomes every info element minus the template
		// infos. For example, with infos 5, 6 and 7 where 6 belongs to a template, only 5 and 7
		// remain.
		if (getContentSpecification().documents.isWith()) {
			if (!getContentSpecification().relevantDocuments.isWith()) {
				documentIds = new CmsBasicSearch(project, project.getUser(), "info").search().getResultIds();

				for (long id:templateInfoLocationIds) {
					if (documentIds.contains(id)) {
						documentIds.remove(id);
					}
				}
				for (long id:templateInfoObservationIds) {
					if (documentIds.contains(id)) {
						documentIds.remove(id);
					}
				}
			}
		}
		
		// Total used for the progress bar. Ids added later, from the event filter, related
		// elements or relevant plans, are not part of this sum.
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
				          + files.size()
				          ;
		if (ph.isCancelled()) {
			out.cancel();
			return false;
		}
		
		// From here on, progress is reported as counts of elements instead of percent.
		ph.switchToDeterminate(totalCounter);
		int counter = 0;
		
		out.write("version", Integer.toString(THEMISFILE_VERSION));
		
		if (getContentSpecification().project.isWith()) {
			md5s.add(out.writeProject());
		}
		
		// The event goes into event.xml, and then a ThemisFilter on that event with option 3
		// supplies element ids that are appended to the content.
		if (event != null) {
			out.write("event.xml", ((CmsEvent) event).toXML());

			ThemisFilter filter = new ThemisFilter(app, false);
			filter.getEventId().setItem(((CmsEvent) event).getId(), this);
			filter.setEventOption(3, this);	
			addContent(filter.getFilteredElementIds());
		}

		if (getContentSpecification().settings.isWith()) {
			md5s.add(out.writeSettings());
		}
		
		if (getContentSpecification().keytables.isWith()) {
			md5s.add(out.writeKeytables());
		}
		
		if (ph.isCancelled()) {
			out.cancel();
			return false;
		}

		if (getContentSpecification().contacts.isWith()) {
			for (CmsBasicElement be:project.getContacts()) {
				// Each contact is loaded in full so that its md5 and content can be written.
				CmsElement e = project.loadElement(be.getId(), project.getUser());
				
				md5s.add(e.getMD5());
				out.write(e, false, false, (CmsEvent)event);

				if (ph.isCancelled()) {
					out.cancel();
					return false;
				}
			}
		}

		if (getContentSpecification().templates.isWith()) {
			// Each writeElements call starts at counter plus the md5s gathered so far, so the
			// progress runs on without a gap. For example, with 3 groups the location templates
			// start at counter+3, and counter grows by the total number of md5s at the end.
			ArrayList<String> newMD5s = out.writeElements(templateGroupIds, false, ph, counter);
			newMD5s.addAll(out.writeElements(templateLocationIds, false, ph, counter+newMD5s.size()));

			if (ph.isCancelled()) {
				out.cancel();
				return false;
			}

			newMD5s.addAll(out.writeElements(templateObservationIds, false, ph, counter+newMD5s.size()));
			newMD5s.addAll(out.writeElements(templateMeasureIds, false, ph, counter+newMD5s.size()));
			
			if (ph.isCancelled()) {
				out.cancel();
				return false;
			}
			
			newMD5s.addAll(out.writeElements(templateIconIds, true, ph, counter+newMD5s.size()));
			newMD5s.addAll(out.writeElements(templateInfoLocationIds, true, ph, counter+newMD5s.size()));
			newMD5s.addAll(out.writeElements(templateInfoObservationIds, true, ph, counter+newMD5s.size()));
			counter += newMD5s.size();
			md5s.addAll(newMD5s);
			
			if (ph.isCancelled()) {
				out.cancel();
				return false;
			}
		} 

		if (getContentSpecification().icons.isWith()) {
			if (!getContentSpecification().templates.isWith()) {
				ArrayList<String> newMD5s = out.writeElements(templateIconIds, true, ph, counter);
				counter += newMD5s.size();
				md5s.addAll(newMD5s);			
			}
		}
		if (getContentSpecification().reportTemplates.isWith()) {
			ArrayList<String> newMD5s = out.writeElements(templateReportIds, true, ph, counter);
			newMD5s.addAll(out.writeElements(reportTableIds, true, ph, counter+newMD5s.size()));

			counter += newMD5s.size();
			md5s.addAll(newMD5s);			
		}

		if (getContentSpecification().documents.isWith()) {
			if (!getContentSpecification().relevantDocuments.isWith()) {
				ArrayList<String> newMD5s = out.writeElements(documentIds, true, ph, counter);
				counter += newMD5s.size();
				md5s.addAll(newMD5s);			
			}
		}

		if (ph.isCancelled()) {
			out.cancel();
			return false;
		}
		
		ph.progress("Ergänze zusätzliche Dateien ...");
		for (File addFile:files) {
			ph.progress(counter++);
			out.write(addFile.getName(), addFile, "");
			
			if (ph.isCancelled()) {
				out.cancel();
				return false;
			}
		}
		
		HashSet<Long> otherElementIds = new HashSet<>();
		ph.progress("Füge Datensätze hinzu ...");
		
		// The default elements supply the element code and the list of data attributes that
		// getElementFromRecord uses to build XML from flat records.
		CmsLocation eleLoc = (CmsLocation) project.getDefaultElement("location");
		CmsObservation eleObs = (CmsObservation) project.getDefaultElement("observation");
		
		ArrayList<Long> processedIds = new ArrayList<>();
		
		for (long id:contentRecords.keySet()) {
			DataRecord rec = contentRecords.get(id);
			
			RecordResults result = null;
			// A record whose meta_id equals its key is a location; any other record is an
			// observation keyed by its own id. For example, key 812 with meta_id 812 becomes
			// location_812_element.xml, and key 915 with meta_id 812 becomes
			// observation_915_element.xml.
			if (rec.getLong("meta_id") == id) {
				String elementtype = eleLoc.getElementcode();
				result = getElementFromRecord(eleLoc, rec);
				out.write("location_"+id+"_element.xml", Util.toXml(result.loc));
				// Uploads of record-based elements are written only when images are on and the
				// application settings allow images for that element type.
				if (contentSpec.images.isWith() && app.getSettings().getImageForLocation()) {
					out.write(result.uploads, elementtype);
				}
			} else {
				String elementtype = eleObs.getElementcode();
				result = getElementFromRecord(eleObs, rec);
				out.write("observation_"+id+"_element.xml", Util.toXml(result.obs));
				if (contentSpec.images.isWith() && app.getSettings().getImageForObservation()) {
					out.write(result.uploads, elementtype);
				}
			}
			// Infos linked to record-based elements join the related elements when either document
			// flag is set.
			if (result != null) {
				for (long otherId:result.infos) {
					if (getContentSpecification().documents.isWith() 
					 || getContentSpecification().relevantDocuments.isWith()) {
						if (!otherElementIds.contains(otherId)) {
							otherElementIds.add(otherId);
						}
					}
				}
			}
			ph.progress(counter++);
			// Marks the id so that the content loop below doesn't write it a second time from a
			// loaded element.
			processedIds.add(id);
		}
		
		for (long id:contentIds) {
			if (processedIds.contains(id)) {
				continue;
			}
			ph.progress(counter++);
			ph.progress("Füge Datensätze hinzu ... " + counter + " von " + totalCounter);
			
			CmsElement ele = project.loadElement(id, project.getUser());
			
			// evtl. keine Trash in Content
			if (!withTrash && ele.isTrash()) {
				continue;
			}
			
			if ("observation".equals(ele.getElementcode())) {

				// With an event, the observation is reduced to its history entry for that event
				// and to that entry's uploads before it is written.
				if (event != null) {
					CmsHistory hist = ((CmsObservation) ele).getHistory((CmsEvent) event);
					if (hist != null) {
						((CmsObservation) ele).applyHistory(hist);
						((CmsObservation) ele).restrictToHistoryUploads(hist);
					}
				}

				// The observation's location is added as a related element when it is not content
				// itself, and with documents on, so are that location's infos.
				long locId = ele.getRelationAttribute("location").getFirstElementId();
				if (locId >= 0 && !contentIds.contains(locId)) {
					otherElementIds.add(locId);

					// Dokumente mit beachten wie für Location auch
					for (long otherId:project.getDatastorage().getRelationIds(locId, "locationinfo", true, false)) {
						if (getContentSpecification().documents.isWith() 
						 || getContentSpecification().relevantDocuments.isWith()) {
							if (!otherElementIds.contains(otherId)) {
								otherElementIds.add(otherId);
							}
						}
					}
				}
				// Dokumente mit beachten
				for (long otherId:ele.getRelationAttribute("infos").getElementIds(false)) {
					if (getContentSpecification().documents.isWith() 
					 || getContentSpecification().relevantDocuments.isWith()) {
						if (!otherElementIds.contains(otherId)) {
							otherElementIds.add(otherId);
						}
					}
				}
			} else if ("location".equals(ele.getElementcode())) {
				// Plans are taken only when their id is positive and relevant plans are on;
				// without that flag, locations carry no plan into the file.
				long planId = ((CmsLocation) ele).getPlanId();
				
				if (getContentSpecification().relevantPlans.isWith()) {
					if (planId > 0 && !planIds.contains(planId)) {
						planIds.add(planId);
					}
				}
				// Dokumente mit beachten
				for (long otherId:ele.getRelationAttribute("infos").getElementIds(false)) {
					if (getContentSpecification().documents.isWith()
					 || getContentSpecification().relevantDocuments.isWith()) {
						if (!otherElementIds.contains(otherId)) {
							otherElementIds.add(otherId);
						}
					}
				}
			} else if ("form".equals(ele.getElementcode())) {
				// Forms in a template lose their histories before they are written.
				if (isProjectTemplate()) {
					// templates do not have elements in it
					((CmsFormular) ele).removeHistories();
				}
			}
			
			// The event is skipped here because event.xml already holds it.
			if (event != null && event.getId() == id) {
				// do not write event if contained ... already sent within
			} else {
				md5s.add(out.write(ele, true, getContentSpecification().images.isWith(), (CmsEvent) event));
			}
			
			if (ph.isCancelled()) {
				out.cancel();
				return false;
			}
			
		}
		
		// Related elements that are also content were already written. Trashed ones are always
		// skipped here, even in trash files.
		for (long eleId:otherElementIds) {
			if (!contentIds.contains(eleId)) {
				CmsElement ele = project.loadElement(eleId, project.getUser());
				if (ele.isTrash()) {
					continue;
				}
				
				if ("location".equals(ele.getElementcode())) {
					long planId = ((CmsLocation) ele).getPlanId();
					
					if (getContentSpecification().relevantPlans.isWith()) {
						if (planId > 0 && !planIds.contains(planId)) {
							planIds.add(planId);
						}
					}
				}
				
				md5s.add(out.write(ele, true, getContentSpecification().images.isWith(), (CmsEvent) event));
			}
			
			if (ph.isCancelled()) {
				out.cancel();
				return false;
			}
			
		}

		// plans and their buildings
		ArrayList<Long> buildingIds = new ArrayList<>();
		// Each plan is written without images and without an event. Its building is remembered
		// once, when the building id is positive.
		for (long planId:planIds) {
			ph.progress(counter++);

			CmsElement plan = project.loadElement(planId, project.getUser());
			md5s.add(out.write(plan, true, false, null));
			long buildingId = plan.getRelationAttribute("building").getFirstElementId();
			if (buildingId > 0 ) {
				if (!buildingIds.contains(buildingId)) {
					buildingIds.add(buildingId);
				}
			}
			
			if (ph.isCancelled()) {
				out.cancel();
				return false;
			}
		}

		// Buildings are written after all plans, with images, one entry per building.
		for (long buildingId:buildingIds) {
			CmsElement building = project.loadElement(buildingId, project.getUser());
			md5s.add(out.write(building, true, true, null));
		}

		if (ph.isCancelled()) {
			out.cancel();
			return false;
		}
		
		// Sorting before hashing makes the md5 independent of write order. It is kept for getMd5
		// and written as the "md5" entry.
		Collections.sort(md5s);
		md5 = Util.md5(String.join("\n", md5s));
		out.write("md5", md5);
		
		// The outputter is closed before its errors are read. Any error is shown in one dialog,
		// and the method returns false.
		out.close();
		
		if (!out.getErrors().isEmpty()) {
			String msg = project.getResourceText("error.zip.creation") + ":";
			for (String err:out.getErrors()) {
				msg += "\n- " + err;
			}
			app.getDialog().showErrorDialog(msg);
			return false;
		}
		return true;
	}
	
	/**
	 * Reads event.xml into a new, unsaved event element. Any exception, such as a missing entry or
	 * bad XML, shows an error, records a message and returns null.
	 */
	public CmsEvent getEventInFile(File f) {
		
		ZipFile zip = null;
		
		try {
			zip = new ZipFile(f);
			
			ZipEntry entry = zip.getEntry("event.xml");
			Document doc = getXmlDocument(zip, entry);

			CmsEvent ev = (CmsEvent) project.createElement("event");
			ev.update(doc);
			
			zip.close();
			return ev;
		} catch (Exception ex) {
			ThemisApplication.getInstance().getDialog().showErrorDialog("error.zip.read", ex.getMessage());
			ThemisApplication.getInstance().getProject().getLogger().severe("Error reading ZIP: " + ex.getMessage());
			setError(project.getResourceText("error.zip.read") + ": " + ex.getLocalizedMessage());
			return null;
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Resets the spec, counters and errors, and then sets the flags and counts from the entry
	 * names alone; no element is created. Afterwards contentType and contentSpec describe the
	 * file, and not the setters called before.
	 */
	public ThemisFile analyseThemisFile(File f) {
		Timer t = Timer.start();
		
		contentSpec.reset();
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

		ZipFile zip = null;
		
		try {
			zip = new ZipFile(f);
			Enumeration<? extends ZipEntry> entries = zip.entries();
			
			ZipEntry nextEntry = zip.getEntry("version");
			// The version is read first because updateElement needs it for project.xml.
			int zipVersion = Util.parseInt(getStringFromZip(zip, nextEntry), 1);
			
			nextEntry = zip.getEntry("project.xml");
			if (nextEntry==null) {
				ThemisApplication.getInstance().getProject().getLogger().info("no project element in ZIP file");
			} else {
				try {
					// A JDOMException here logs the error and returns null, and analysedFile stays
					// unset.
					projectXml = new CmsElementXml(updateElement(getXmlDocument(zip, nextEntry).getRootElement(), zipVersion), project, project.getUser());
				} catch (JDOMException ex) {
					ThemisApplication.getInstance().getProject().getLogger().severe("cannot read project element: " + ex.getMessage());
					ex.printStackTrace();
					zip.close();
					return null;
				}
			}
			
			while (entries.hasMoreElements()) {
				nextEntry = entries.nextElement();
				// Names are compared in lower case, so an entry named "Observation_5_element.XML"
				// counts as an observation.
				String nextEntryName = nextEntry.getName().toLowerCase();
						
				if (nextEntryName != null) {
					if (nextEntryName.equals("trash")) {
						contentType = ContentType.TRASH;
					} else if (nextEntryName.equals("template")) {
						contentType = ContentType.TEMPLATE;
					} else if (nextEntryName.equals("archive")) {
						contentType = ContentType.ARCHIVE;
					} else if (nextEntryName.equals("event.xml")) {
						contentSpec.event.setWith();
					} else if (nextEntryName.equals("settings.xml")) {
						contentSpec.settings.setWith();
					} else if (nextEntryName.equals("keytables.xml")) {
						contentSpec.keytables.setWith();
					} else if (nextEntryName.equals("project.xml")) {
						contentSpec.project.setWith();
					} else if (nextEntryName.endsWith(".xml")) {
						// Order matters: any name with "template" counts as a template before the
						// prefixes are tested, and "reporttable_" is tested before "report_". For
						// example, "locationtemplate_12_element.xml" is a template and
						// "reporttable_4_element.xml" a report template.
						if (nextEntryName.contains("template")) {
							contentSpec.templates.setWith();
							countTemplate++;
						} else if (nextEntryName.startsWith("locationgroup_")) {
							contentSpec.templates.setWith();
							countTemplate++;
						} else if (nextEntryName.startsWith("observation_")) {
							countObservation++;
						} else if (nextEntryName.startsWith("location_")) {
							countLocation++;
						} else if (nextEntryName.startsWith("plan_")) {
							countPlan++;
						} else if (nextEntryName.startsWith("filter_")) {
							contentSpec.filter.setWith();
						} else if (nextEntryName.startsWith("form_")) {
							contentSpec.forms.setWith();
							countForm++;
						} else if (nextEntryName.startsWith("icon_")) {
							contentSpec.icons.setWith();
							countIcon++;
						} else if (nextEntryName.startsWith("info_")) {
							contentSpec.documents.setWith();
							countDocument++;
						} else if (nextEntryName.startsWith("company_")) {
							contentSpec.contacts.setWith();
							countContact++;
						} else if (nextEntryName.startsWith("reporttable_")) {
							contentSpec.reportTemplates.setWith();
							countReportTemplate++;
						} else if (nextEntryName.startsWith("report_")) {
							contentSpec.reportTemplates.setWith();
							countReportTemplate++;
						} else if (nextEntryName.toLowerCase().endsWith("_element.xml")) {
							otherElements++;
						} 
					}
				} 
				if (nextEntryName.toLowerCase().endsWith("_element.xml")) {
					// The id is the second part of the name split at "_", parsed with a default of
					// 0. For example, "observation_57_element.xml" gives 57.
					String[] split = nextEntryName.split("_");
					String id = split.length>1?split[1]:"0";
					maxIdInFile = Math.max(maxIdInFile, Util.parseLong(id, 0));
				}
			}
			// The sum sizes the progress bar of loadFromFile.
			countElements = countTemplate  + countObservation + countLocation + countPlan + countForm + countIcon + countDocument + countContact + countReportTemplate + otherElements;
			analysedFile = f;
			zip.close();
		} catch (Exception ex) {
			ThemisApplication.getInstance().getDialog().showErrorDialog( "error.zip.read", ex.getMessage());
			ThemisApplication.getInstance().getProject().getLogger().severe("Error reading ZIP: " + ex.getMessage());
			setError(project.getResourceText("error.zip.read") + ": " + ex.getLocalizedMessage());
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		
		ThemisApplication.getLogger().info("analysed *.themis file '" + f.getName() + "' in " + t.end() / 1000 + " seconds");
		return this;
	}
	
	public ThemisFileImportSummary loadFromFile(File themisfile, boolean trigger) throws IOException, JDOMException {
		return loadFromFile(themisfile, null, trigger);
	}

	/**
	 * Name of loadFromFile in 5.x (024), where loadFromFile still returned a String.
	 */
	public ThemisFileImportSummary loadFromFile2(File themisfile, boolean trigger) throws IOException, JDOMException {
		return loadFromFile(themisfile, null, trigger);
	}
	
	/**
	 * Imports the archive into the open project, or into a new one created for it. The element
	 * pass loads entries, sorts them, updates them and saves them without relations; a final pass
	 * applies the id mapping and saves again.
	 */
	public ThemisFileImportSummary loadFromFile(File themisfile, ThemisFileSpecification spec, boolean trigger) throws IOException, JDOMException {

		ArrayList<CmsElementXml> zipElements = new ArrayList<>();
		HashMap<Long,Long> mapElementIdFromFileToDatabase = new HashMap<>();

		// The copy is taken before the analysis below, so it holds whatever contentSpec contained
		// at call time: the file's flags when analyseThemisFile already ran for it, otherwise the
		// flags from the setters.
		if (spec == null) {
			spec = new ThemisFileSpecification().apply(contentSpec);
		}
		
		Timer t = Timer.start();
		ThemisFileImportSummary result = new ThemisFileImportSummary();
		
		if (ph == null) {
			ph = new DefaultProgressHandler();
		}
		if (themisfile == null) {
			result.setError("Die Import-Datei ist ungültig (null)");
			return result;
		}
		if (analysedFile==null || !analysedFile.getAbsolutePath().equals(themisfile.getAbsolutePath())) {
			analyseThemisFile(themisfile);
		}
		if (hasError()) {
			result.setError(getExceptions().get(0));
			return result;
		}
		
		int progressCounter = 0;
		
		// Each element passes three phases (load, analyse, save), and seven fixed steps come on
		// top. For example, 10 elements give a total of 37.
		ph.switchToDeterminate(countElements*3+7);

		boolean keepElementIds = false;
		boolean applyProjectSettings = false;
		boolean strictProjectUUID = false;
		// An event is needed only for a content file that contains observations.
		boolean eventRequired = isEventRequired(spec) && countObservation>0;
		boolean groupUpdateRequired = false;
		
		boolean isProjectCreated = false;
		// Without an open project, a new one is created in the temp folder, named after the UUID
		// of the file's project or after a random UUID, and it takes the file's settings.
		if (!project.isOpen()) {
			ph.progress("Projekt wird vorbereitet...");
			
			UUID projectUUID = projectXml==null?UUID.randomUUID():projectXml.getUUID();
			File folder = new File(app.getApplicationDataTempFolder(), projectUUID.toString());
			project.setThemisFileDirectAccess(themisfile);
			
			ThemisFolder tf = new ThemisFolder(folder);
			String createResult = project.createProject(tf, null);
			if (createResult != null) {
				result.setError(createResult);
				return result;
			}
			project.openProject(tf, false, ph);
			
			applyProjectSettings = true;
			isProjectCreated = true;
			keepElementIds = true;
			strictProjectUUID = false;
		}
		
		ph.progress(++progressCounter);

		int templateItemMaxSort = project.getDatastorage().getTemplateItemSortMax();
		project.getLogger().info("Current max itemsort for templates is " + templateItemMaxSort);

		// If the file holds ids at or above the next project id, the sequence jumps past them. For
		// example, a file maximum of 500 and a next id of 120 set the sequence to 501.
		long maxIdInProject = project.getDatastorage().createId("idelement");
		if (maxIdInFile>=maxIdInProject) {
			project.getDatastorage().setSequenceValue("idelement", maxIdInFile+1);
		} 
		
		app.getProject().getLogger().info("importing from *.themis file '" + themisfile.getAbsolutePath() + "'");
		ZipFile zip = new ZipFile(themisfile, StandardCharsets.UTF_8);
		project.createTempFolderProcess();

		Enumeration<? extends ZipEntry> entries = zip.entries();
		ZipEntry entry = zip.getEntry("version");
		int zipVersion = Util.parseInt(getStringFromZip(zip, entry), 1);
		
		// Files written by a newer format are refused before anything in them is imported.
		if (zipVersion>THEMISFILE_VERSION) {
			zip.close();
			return result.setError("error.zip-version-not-supported");
		}

		ph.progress(++progressCounter);

		// The marker entries switch the type unless the file is a template. These calls reset
		// contentSpec, but the decisions below read spec, the copy.
		if (zip.getEntry("template") == null) {
			if (zip.getEntry("archive") != null) {
				setAsArchive();
			} else if (zip.getEntry("trash") != null) {
				setAsTrash();
			} 	
		}
		
		// Non-administrators never import keytables, settings, templates, icons or report
		// templates, because they are turned off in both specifications.
		if (!ignoreAdminCheck) {
			if (!app.isUserAdministrator()) {
				setIgnoreProjectTemplate();
				spec.keytables.setWithout();
				spec.settings.setWithout();
				spec.templates.setWithout();
				spec.icons.setWithout();
				spec.reportTemplates.setWithout();
			}
		}

		// Templates apply settings. Archives and trash require the file's project UUID to match
		// the open project, and they don't apply settings.
		if (isProjectTemplate()) {
			keepElementIds = false;
			applyProjectSettings = true;			
		} else if (isArchive()) {
			keepElementIds = true;
			strictProjectUUID = true;
			applyProjectSettings = false;
		} else if (isTrash()) {
			keepElementIds = true;
			strictProjectUUID = true;			
			applyProjectSettings = false;
		}
		
		ph.progress(++progressCounter);

		if (doReadProject(spec)) {
			entry = zip.getEntry("project.xml");
			if (entry == null) {
				app.getProject().getLogger().info("... no project element in ZIP file");
			}  else {
				Document doc = getXmlDocument(zip, entry);
				CmsElementXml proj = new CmsElementXml(updateElement(doc.getRootElement(), zipVersion), project, project.getUser());

				// An archive or trash file without a project element, or with a different project
				// UUID, stops the import with an error key.
				if (strictProjectUUID) {
					if (projectXml==null) {
						zip.close();
						return result.setError("archive-with-no-project-element");
					}
					if (!project.getProjectElement().getUUID().equals(projectXml.getUUID())) {
						zip.close();
						return result.setError("archive-project-uuid-mismatch");
					}
				} else if (isProjectCreated || applyProjectAttributes || proj.isModified()) {

					if (projectXml!=null) {
						if (!project.getProjectElement().getUUID().equals(projectXml.getUUID())) {
							boolean doContinue = app.getDialog().showConfirmDialog("ask.project-mismatch-continue-update");
							if (!doContinue) {
								zip.close();
								return result.setCancelled();
							}
						}
					}
					app.getProject().getLogger().info("updating project element");
					project.getProjectElement().update(doc.getRootElement(), zip, null, false);
					// The original md5 is stored before the save, right after the update from the
					// file.
					project.getProjectElement().storeOriginalMD5();
					project.getProjectElement().save();
				} else {
					// Without an update, a UUID mismatch still asks whether the import should go
					// on, and declining cancels it.
					if (projectXml!=null) {
						if (!project.getProjectElement().getUUID().equals(projectXml.getUUID())) {
							boolean doContinue = app.getDialog().showConfirmDialog("ask.project-mismatch-continue");
							if (!doContinue) {
								zip.close();
								return result.setCancelled();
							}
						}
					}
				}
			}
		} else {
			if (projectXml!=null) {
				if (!project.getProjectElement().getUUID().equals(projectXml.getUUID())) {
					boolean doContinue = app.getDialog().showConfirmDialog("ask.project-mismatch-continue");
					if (!doContinue) {
						zip.close();
						return result.setCancelled();
					}
				}
			}
		}
		
		ph.progress(++progressCounter);

		// settings.xml is opened for settings or for report layouts, but is applied only when
		// applyProjectSettings is set.
		if (doReadSettings(spec) || doReadElementtype(spec, "report")) {
			entry = zip.getEntry("settings.xml");
			if (entry != null) {
				if (applyProjectSettings) {
					app.getProject().getLogger().info("updateing settings from xml");
					
					// The server code and the two automatic transfer options are saved before
					// applyProjectSettings and written back afterwards, so the file cannot change
					// them.
					String themisServerCode = app.getSettings().getThemisServerCode();
			        boolean autoExportFullProject = app.getSettings().getAutoExportFullProject();
			        boolean autoImportFromServer = app.getSettings().getAutoImportFromServer();
			        
					Document settingsDoc = getXmlDocument(zip, entry);
					Element xmlProject = updateSettings(settingsDoc.getRootElement().getChild("project"), zipVersion);
	
					if (doReadSettings(spec)) {
						app.getSettings().applyProjectSettings(settingsDoc);

						app.getSettings().setThemisServerCode(themisServerCode);
						app.getSettings().setAutoExportFullProject(autoExportFullProject);
						app.getSettings().setAutoImportFromServer(autoImportFromServer);
					}
					if (doReadElementtype(spec, "report")) {
						// Report tables come from "report/tables", or from the older
						// "reportspec/layout/tables". Each table is saved unless a layout with
						// that name exists, and then a new report element gets a fresh template
						// name and becomes the last used report layout.
						Element xml = xmlProject.getChild("report");
						Element xmlTables;
						
						if (xml == null) {
							xml = xmlProject.getChild("reportspec");
							xmlTables = xml==null?null:xml.getChild("layout");
							xmlTables = xmlTables==null?null:xmlTables.getChild("tables");
						} else {
							xmlTables = xml.getChild("tables");
						}
						
						if (xmlTables != null) {
							CmsReport rep = (CmsReport) project.createElement("report");
							List<Element>tables = xmlTables.getChildren();
							for (Element table:tables) {
								ReportTableLayout rtl = (ReportTableLayout) project.createElement("reporttable");
								rtl.fromXML(table);
								if (!project.hasReportTableLayout(rtl.getName())) {
									rtl.save();
								}
								
							}
							rep.setReportFromXml((Element) xml.detach());
							rep.setLayoutName(project.getNewReportTemplateName("Eigene Protokollvorlage"));
							rep.save();
							
							app.getSettings().setLastReportLayoutId(rep.getId());
						}					
					}
				}
			}
		}
		
		ph.progress(++progressCounter);

		// Keytables are read only for templates.
		if (doReadKeytables(spec)) {
			HashMap<String, HashMap<Long, Long>> keytableMapping = new HashMap<>();
			entry = zip.getEntry("keytables.xml");
			if (entry != null) {
				Document doc = getXmlDocument(zip, entry);
				Element keytablesElement = updateKeytables(doc.getRootElement(), zipVersion);
				List<Element>elements = keytablesElement.getChildren();
				for (Element e:elements) {
					app.getProject().getLogger().info("updating keytable '" + e.getAttributeValue("table") + "'");
					String tbl = e.getAttributeValue("table");
					Keytable keytable = project.getKeytable(tbl);
					
					// The "obstype" table is updated in place; every other table is extended. Upload details keep
					// their fixed ids too (1 Protokoll, 2 Intern): upload items carry the raw id.
					if ("obstype".equalsIgnoreCase(tbl) || "uploaddetail".equalsIgnoreCase(tbl)) {
						keytable.update(e);
					} else {
						keytableMapping.put(tbl, keytable.extend(e));
					}
					keytable.save();
				}
			}
		}
		
		// determine the event the imported elements are assigned to
		ph.progress(++progressCounter);

		// The current event is remembered so that it can be restored when the import ends.
		CmsEvent activeEvent = project.getSelectionManager().getCurrentEvent();

		boolean eventInThemisFile = false;
		Long replacedEventOriginalId = null;
		CmsEvent importEvent = null;
		if (doReadEvent(spec)) {
			entry = zip.getEntry("event.xml");
			if (entry != null) {
				Document doc = getXmlDocument(zip, entry);
				CmsElementXml eventXml = new CmsElementXml(updateElement(doc.getRootElement(), zipVersion), project, project.getUser());
				importEvent = (CmsEvent) eventXml.getElement();
				// The event's file id is mapped to its database id, so that references in other
				// elements follow the event.
				mapElementIdFromFileToDatabase.put(eventXml.getOriginalId(), eventXml.getId());
				
				if (importEvent==null) {
					zip.close();
					return result.setError("error.cannot-create-or-load-event");
				}
				
				eventInThemisFile = true;
				// A new event is filled from the file and saved. A trashed one gets a new UUID and
				// is saved, and then the element from the XML is filled and saved again.
				if (importEvent.isNew()) {
					eventXml.updateElement(zip);
					importEvent.save();
				} else if (importEvent.isTrash()) {
					importEvent.createNewUUID();
					importEvent.save();
					importEvent = (CmsEvent) eventXml.getElement();
					eventXml.updateElement(zip);
					importEvent.save();
				} else {
					Date dtInProject = importEvent.getDateAttribute("date").getDate();
					String dtInXmlAsString = eventXml.getDataValue("date");
					// The date is parsed in the project time zone. A date that cannot be parsed
					// counts as a different date.
					Date dtInXml = Util.parseDate(dtInXmlAsString, Util.DATE_READ, project.getTimeZone(), null);
					
					// A sealed event, or one with a different date, is replaced by a new import
					// event after confirmation; declining cancels the import.
					if (importEvent.isSigned()) {
						if (Dialogs.showConfirmDialog("Das in der *.themis Datei enthaltene Ereignis '" + importEvent.getTitle() 
						   + "' ist im Projekt versiegelt und kann nicht erweitert werden. Es wird ein neues Import-Ereignis angelegt.")) {
							project.getLogger().info("Event found [#" + importEvent.getId() + "], but this event is sealed ... creating a new event for import");
							importEvent = null;
							replacedEventOriginalId = eventXml.getOriginalId();
						} else {
							zip.close();
							return result.setCancelled();							
						}
					} else if (dtInXml == null || !dtInXml.equals(dtInProject)) {
						if (Dialogs.showConfirmDialog("Das in der *.themis Datei enthaltene Ereignis '" + importEvent.getTitle() 
						   + "' hat im Projekt ein anderes Datum. Es wird ein neues Import-Ereignis angelegt.")) {
							project.getLogger().info("Event found [#" + importEvent.getId() + "], but this event has a different date ... creating a new event for import");
							importEvent = null;
							replacedEventOriginalId = eventXml.getOriginalId();
						} else {
							zip.close();
							return result.setCancelled();							
						}
					}
				}
			}
		}
		// The file's event is used first, then the current event when useCurrentEvent is set, then
		// no event when none is required, and otherwise a new event titled "Import" and dated
		// today.
		if (importEvent != null) {
			project.getLogger().info("Event found, using [#" + importEvent.getId() + "] " + importEvent.getTitle());
			event = importEvent;
		} else if (useCurrentEvent && activeEvent != null) {
			event = activeEvent;
		} else if (!eventRequired) {
			event = null;
		} else {
			event = (CmsEvent) project.createElement("event");
			event.setAttributeValue("title", "Import");
			event.getDateAttribute("date").setDate(Util.toDateOnly(new Date()));
			project.getLogger().info("No event found, creating [#" + event.getId() + "] " + event.getTitle());
			event.save(true, true);
		}
		// The file id of a declined event is mapped to the chosen event, or is dropped when there
		// is none.
		if (replacedEventOriginalId != null) {
			if (event != null) {
				mapElementIdFromFileToDatabase.put(replacedEventOriginalId, event.getId());
			} else {
				mapElementIdFromFileToDatabase.remove(replacedEventOriginalId);
			}
		}
		result.setEvent((CmsEvent) event);
		if (event != null) {
			// The chosen event becomes current for the import and is swapped back at the end.
			project.getSelectionManager().setCurrentEvent((CmsEvent) event, false, true, this);
		} 
		// Without a current event, observations are not imported.
		boolean hasCurrentEvent = project.getSelectionManager().getCurrentEventId()>0;

		ph.progress(++progressCounter);
		
		String debugXml = "";
		String debugEditor = "";
		
		ArrayList<String> tableLayoutNames = project.getReportTableNames();
		
		app.getProject().getLogger().info("Start reading entries from *.themis file");
		while (entries.hasMoreElements()) {
			ZipEntry nextEntry = entries.nextElement();
			String nextEntryName = nextEntry.getName();

			// Layout entries are saved as report tables unless their name was in the list read
			// before the loop.
			if (nextEntryName.toLowerCase().endsWith(".layout")) {
				if (doReadElementtype(spec, "report")) {
					Document doc = getXmlDocument(zip, nextEntry);
					Element layout = (Element) doc.getRootElement().detach();

					ReportTableLayout newLayout = (ReportTableLayout) project.createElement("reporttable");
					if (layout.getChild("tables") != null) {
						newLayout.fromXML(layout.getChild("tables").getChild("layout"));
					} else {
						newLayout.fromXML(layout);
					}
					if (!tableLayoutNames.contains(newLayout.getName())) {
						newLayout.save();
					}
				}
			}
			
			if (nextEntryName.toLowerCase().endsWith("_element.xml")) {
				ph.progress(nextEntryName, ++progressCounter);

				Document doc = getXmlDocument(zip, nextEntry);
				CmsElementXml xml = new CmsElementXml(updateElement(doc.getRootElement(), zipVersion), project, project.getUser());

				// Invalid elements are skipped here; they count toward countInvalidElements.
				if (!xml.isValid()) {
					continue;
				}
				
				debugXml = Util.toXml(xml.getXml());
				
				if (!doReadElementtype(spec, xml.getElementCode())) {
					continue;
				}
				
				// In templates, every element type outside this list gets a new UUID, so it never
				// matches an element already in the database and passes the check below.
				if (isProjectTemplate()) {
					switch (xml.getElementCode()) {
						case "locationgroup":
						case "observationtemplate":
						case "locationtemplate":
						case "measuretemplate":
						case "report":
						case "company":
						case "info":
						case "form":
						case "icon":
							break;
						default: {
							xml.createNewUUID();
						}
					}
				}
				
				// observations are skipped if there is no current event
				if (!hasCurrentEvent && xml.getElementCode().equals("observation")) {
					int debug = 1;
					continue;
				}
				
				// An element is kept when the file marks it as modified, when its UUID is new to
				// the database, or when the file has no event.
				if (xml.isModified() || !xml.isElementUUIDInDatabase() || !eventInThemisFile) {
					CmsElement element = xml.getElement();
					
					if (element != null) {
						debugEditor = element.getAttributeValue("editor");
						// Maps the element's file id to the id it now has in the database; the
						// second save pass rewrites relations with this map.
						mapElementIdFromFileToDatabase.put(xml.getOriginalId(), xml.getId());
						zipElements.add(xml);
					}
				}
				
			}			
		} 
		
		// Elements are processed in ascending original id, whatever the order of the zip entries.
		Collections.sort(zipElements, (xml1,xml2)->{ 
				Long id1 = xml1.getOriginalId(); 
				Long id2 = xml2.getOriginalId(); 
				return id1.compareTo(id2);
		});

		// Counted elements that were not kept are added to the progress before each of the last
		// two phases, so the bar still reaches its total. For example, 10 counted and 7 kept give
		// 3.
		int countInvalidElements = Math.max(0, countElements-zipElements.size());
		
		float timeLoading = (float)t.getActiveTime() / 1000f;
		ThemisApplication.getLogger().info("loading " + zipElements.size() + " entries took " + timeLoading + " seconds");

		// Analyse elements 
		progressCounter += countInvalidElements;
		ph.progress("Inhalt wird analysiert (" + zipElements.size() + ")...");
		for (CmsElementXml xml:zipElements) {
			ph.progress(++progressCounter);

			CmsElement ele = xml.getElement();
			debugEditor = ele.getAttributeValue("editor");

			int debug0 = 0;
			switch (ele.getElementcode()) {
			case "observation":
				debug0 = 1;
				break;
			case "location":
				debug0 = 2;
				break;
			case "observationtemplate":
				debug0 = 3;
				break;
			case "locationtemplate":
				debug0 = 4;
				break;
			}
			
			// The user named in the file becomes the element's current user after the update.
			CmsUser xmlUser = project.createUser(xml.getUsername());
			String locationEleNumber = null;
			int currentTemplateItemSort = -1;
					
			switch (ele.getElementcode()) {
			case "location":
				// Existing locations, or any location when numbers are kept, get the file's number
				// set again after the update.
				if (!ele.isNew() || keepLocationNumbers) {
					locationEleNumber = xml.getElement().getAttributeValue("number");
				} // if a number is given, the number of the element will not be checked for existing and number will be set
				break;
				
			case "observationtemplate":
			case "locationtemplate":
			case "measuretemplate":
			case "locationgroup":
				currentTemplateItemSort = ele.getIntegerAttribute("itemsort").getIntValue();
				break;
			case "form":
				if (isProjectTemplate()) {
					xml.setIgnoreAttributeForUpdate("histories");					
				}
				break;
			}

			xml.updateElement(zip);
			
			mapElementIdFromFileToDatabase.putAll(xml.getSubelementIdMapping());
			xml.getElement().setCurrentUser(xmlUser);
			
			switch (ele.getElementcode()) {
			case "observation":
				((CmsObservation)ele).updateUploads(xml.getData(), zip);
				((CmsObservation)ele).setAttributeValue("editor", xml.getUsername());	
				((CmsObservation)ele).setKeepEditor(true);	
				break;
			case "location":
				if (locationEleNumber!=null) {
					ele.setAttributeValue("number", locationEleNumber);
				}
				// A new location whose number already exists gets a new number, unless numbers are
				// kept.
				if (ele.isNew() && ((CmsLocation)ele).checkIfNumberExists() && !keepLocationNumbers) {
					((CmsLocation)ele).createNewNumber();
				}
				((CmsLocation)ele).applyPlanCalibration(xml.getDataValue("plancalib"));				
				break;
			// locationgroup falls through into the template itemsort handling and also asks for a
			// refresh of the group ids. New templates are shifted by the project's previous
			// maximum itemsort; for example, a maximum of 40 and a file value of 3 give 43.
			case "locationgroup":
				groupUpdateRequired = true;
			case "locationtemplate":
			case "observationtemplate":
			case "measuretemplate":
				int newTemplateItemSort = ele.getIntegerAttribute("itemsort").getIntValue();
				if (ele.isNew()) {
					ele.getIntegerAttribute("itemsort").setValue(newTemplateItemSort+templateItemMaxSort);
					project.getLogger().info("template update item sort for '" + ele.getTitle() + "' to " + (newTemplateItemSort+templateItemMaxSort));
				} else {
					project.getLogger().info("template keeping item sort for '" + ele.getTitle() + "' at " + currentTemplateItemSort);
				}	
				break;
			case "filter":
				// Filters and report tables are imported only when they are new and the file is
				// neither archive nor trash. An existing filter or layout with the same title is
				// removed first, so the imported one replaces it.
				if (isArchive() || isTrash() || !ele.isNew()) {
					xml.setIgnored();
					break;
				} else {                            // is New!
					CmsFilter filter = project.getFilterByName(xml.getTitle());
					if (filter != null) {
						CmsElement.remove(project, filter.getId(), project.getUser());
					}
					break;
				}
			case "reporttable":
				if (isArchive() || isTrash() || !ele.isNew()) {
					xml.setIgnored();
					break;
				} else {                            // is New!
					ReportTableLayout rtl = project.getReportTableLayout(xml.getTitle());
					if (rtl != null) {
						CmsElement.remove(project, rtl.getId(), project.getUser());
					}
					break;
				}
			case "report": {
					CmsReport report = (CmsReport) xml.getElement();
				}
			}
			
			// Every processed element is reported in the result, including the ignored ones.
			result.addElement(xml.getElementCode(), xml.getId());
			
			if (!xml.isIgnored()) {
				// The first save leaves out relations; the second pass below saves again after the
				// file-to-database id map has been applied.
				xml.saveElementWithoutRelations();
			}
		}
		
		float timeAnalysing = (float)t.getActiveTime() / 1000f - timeLoading;
		ThemisApplication.getLogger().info("analysing " + zipElements.size() + " entries took " + timeAnalysing + " seconds");
		
		progressCounter += countInvalidElements;
		ph.progress("Daten werden gespeichert...");
		
		for (CmsElementXml xml:zipElements) {
			ph.progress(++progressCounter);

			if (!xml.isIgnored()) {
				// Relations are rewritten from file ids to database ids, including the sub-element
				// mappings collected during the updates.
				xml.applyIdMapping(mapElementIdFromFileToDatabase);
				switch (xml.getElement().getElementcode()) {
					case "reporttable": {
						// Report tables are updated from the zip once more, after the mapping and
						// before they are saved.
						xml.updateElement(zip);
						break;
					}
				}
				xml.getElement().save();
			}
		}
		
		// Location group ids are recomputed once, after all groups are saved.
		if (groupUpdateRequired) {
			project.getTemplateManager().updateLocationGroupFullIds();
		}
		
		if (event != null) {
			event.reload();
		}

		// The previous current event is restored. If there was none, an import event that was set
		// here is cleared again.
		if (activeEvent != null) {
			project.getSelectionManager().setCurrentEvent(activeEvent, false, true, this);
		} else if (event != null) {
			project.getSelectionManager().clearCurrentEvent();
		} 
		
		zip.close();
		// Duplicate contacts and icons that the import may have added are removed afterwards.
		ThemisUtil.removeDuplicateContacts(ph);
		ThemisUtil.removeDuplicateIcons(ph);

		float timeSaving = (float)t.getActiveTime() / 1000f - timeLoading - timeAnalysing;
		ThemisApplication.getLogger().info("saving " + zipElements.size() + " entries took " + timeSaving + " seconds");
		ThemisApplication.getLogger().info("loaded *.themis file '" + themisfile.getName() + "' in " + t.end() / 1000 + " seconds");
		
		return result;
	}
	
	/**
	 * Loads the entry as a properties file; the stream is closed after a successful load.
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
		// imported files must not resolve document type declarations or external entities
		builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = builder.build(inputStream);
		Util.closeStream(inputStream);
		return doc;
	}

	/**
	 * A null entry returns null. The bytes are read in 1024-byte chunks, and each chunk is decoded
	 * with the platform default charset; the method is used here for the small "version" entry.
	 */
	public static String getStringFromZip(ZipFile zip, ZipEntry entry) throws IOException {
		if (entry==null) return null;
		
		InputStream is = zip.getInputStream(entry);
		if (is==null) {
			return null;
		}
		StringBuilder s = new StringBuilder();

	    byte[] buffer = new byte[1024];
	    int read = 0;
	    while ((read = is.read(buffer, 0, 1024)) >= 0) {
	        s.append(new String(buffer, 0, read));
	    }		
		Util.closeStream(is);
		return s.toString();
	}
	
	//---------------------------------------------------------------------------------------------
	//--- static methods                                                                        ---
	//---------------------------------------------------------------------------------------------
	public static String createFilename() {
		ThemisProject p = ThemisApplication.getInstance().getProject();
		if (p.isOpen()) {
			return p.getProjectFolder().getName() + "_" + Util.formatDate(new Date(), Util.DATE_FILE, p.getTimeZone()) + ".themis";
		} else {
		    return Util.formatDate(new Date(), Util.DATE_FILE, p.getTimeZone()) + ".themis";
		}
	}
	//---------------------------------------------------------------------------------------------
	//--- methods for ProjectExport / ProjectImport                                             ---
	//---------------------------------------------------------------------------------------------
	/**
	 * Exports the open project into a subfolder of the given folder as separate *.themis files:
	 * plans, templates, the project content and one file per event found since the given date.
	 * 
	 * @param folder
	 * @param fromdate
	 * @param ph
	 * @return false when a file could not be written; the other files are still written
	 */
	public static boolean exportProject(File folder, Date fromdate, ProgressHandler ph) {
		// A closed project returns true without writing anything. Files go into a subfolder named
		// after the project folder, and ok remains false once any save has failed.
		ThemisProject project = ThemisApplication.getInstance().getProject();
		if (!project.isOpen()) {
			return true;
		}
		File fld = new File(folder, project.getThemisFolder().getFolderName());
		fld.mkdirs();
		
		// Ereignisse holen
		ph.progress("Hole Ereignisse ...");
		ArrayList<CmsBasicElement> recs = project.getEventSearchResult(fromdate, null).getResultAsBasicElements();

		int countSteps = 0;
		// One progress step for each event, plus three for plans, templates and project content.
		ph.switchToDeterminate(recs.size() + 3);
		
		countSteps++;
		ph.progress("Speichere Pläne ...", countSteps);
		boolean ok = true;
		ThemisFile tf = ProjectExport.getPlansThemisFile(project);
		try {		
			ok &= tf.saveToFile(new File(fld, "plans.themis"), true);
		} catch (IOException e1) {
			ok = false;
		}
		if (ph.isCancelled()) {
			return ok;
		}
		countSteps++;
		ph.progress("Speichere Vorlagen ...", countSteps);
		tf = ProjectExport.getTemplatesThemisFile(project);
		try {		
			ok &= tf.saveToFile(new File(fld, "templates.themis"), true);
		} catch (IOException e1) {
			ok = false;
		}
		if (ph.isCancelled()) {
			return ok;
		}
		countSteps++;
		ph.progress("Speichere Projekt Ausgangsdaten ...", countSteps);
		tf = ProjectExport.getContentThemisFile(project);
		try {		
			// The project content file carries the start date in ISO form, which importProject
			// reads back from the name.
			ok &= tf.saveToFile(new File(fld, "project_" + Util.formatDate(fromdate, Util.DATE_ISO, TimeZone.getDefault()) + ".themis"), true);
		} catch (IOException e1) {
			ok = false;
		}
		if (ph.isCancelled()) {
			return ok;
		}
		for (CmsBasicElement be:recs) {
			CmsEvent ev = (CmsEvent) project.loadElement(be.getId(), project.getUser());
			ph.progress("Speichere Ereignis '" + ev.getTitle() + "' ...", ++countSteps);
			tf = ProjectExport.getEventThemisFile(project, ev);
			Date eventdate = ev.getEventDate();
			ev.getEventTitle();	
			
			try {
				String eventDate = Util.formatDate(eventdate, Util.DATE_ISO, TimeZone.getDefault());
				
				int counter = 0; 
				File f = null;
				// An existing name gets a numeric suffix. For example, two events on the same day
				// give event_D.themis and event_D_1.themis.
				while (f == null) {
					f = new File(fld, "event_" + eventDate + (counter>0?"_"+counter:"") + ".themis");
					if (f.exists()) {
						counter++;
						f = null;
					}
				}
				ok &= tf.saveToFile(f, true);
			} catch (IOException e) {
				ok = false;
			}
			if (ph.isCancelled()) {
				return ok;
			}
		}
		return ok;
	}
	/**
	 * Buildings are added directly, and each plan adds its building again through addPlan, which
	 * skips the duplicate.
	 */
	public static ThemisFile getPlansThemisFile(ThemisProject project) {
		if (!project.isOpen()) return null;
		
		ThemisFile tf = new ThemisFile();

		ArrayList<CmsElementSummary> buildings = project.getBuildings();
		for (CmsElementSummary ele:buildings) {
			tf.addContent(ele.getId());
		}

		ArrayList<CmsElementSummary> plans = project.getPlans();
		for (CmsElementSummary ele:plans) {
			tf.addPlan(ele.getId());
		}

		return tf;
	}
	/**
	 * Content defaults plus images; the ids come from a copy of the application filter, with
	 * triggers off and clearAll applied.
	 */
	public static ThemisFile getContentThemisFile(ThemisProject project) {
		if (!project.isOpen()) return null;
		
		ThemisFile tf = new ThemisFile();
		tf.setWithImages();

		ThemisFilter filter = ThemisApplication.getInstance().getFilter().getCopy();
		filter.setTriggerEnabled(false);	
		filter.clearAll(false, null);
		
		tf.addContent(filter.getFilteredElementIds());
		return tf;
	}
	/**
	 * setAsEvent runs setAsContent, which resets the flags and turns images on again, so the image
	 * setter before it doesn't change the result.
	 */
	public static ThemisFile getEventThemisFile(ThemisProject project, CmsEvent ev) {
		if (!project.isOpen()) return null;
		
		ThemisFile tf = new ThemisFile().setWithRelevantImages().setAsEvent(ev);
		
		return tf;
	}
	
	/**
	 * Only the type changes to TEMPLATE; the flags stay those set by the constructor.
	 */
	public static ThemisFile getTemplatesThemisFile(ThemisProject project) {
		if (!project.isOpen()) return null;

		ThemisFile tf = new ThemisFile();
		tf.setContentType(ContentType.TEMPLATE);

		return tf;
	}
	
	//---------------------------------------------------------
	public static void importProject(File sourceFolder, File targetFolder, String filename) {
		
		// Any open project is closed first. The new project is created at targetFolder/filename
		// and opened, and an error from creation stops the import with a dialog.
		ProgressHandler ph = new DefaultProgressHandler();

		ThemisFolder projectfolder = new ThemisFolder(new File(targetFolder, filename));
		
		if (ThemisApplication.getInstance().getProject().isOpen()) {
			ThemisApplication.getInstance().getProject().closeProject(new Closing(), ph);
		}
		
		String result = ThemisApplication.getInstance().getProject().createProject(projectfolder, ph);
		if (result != null) {
			ThemisApplication.getInstance().getDialog().showErrorDialog(result);
			return;
		}
		ThemisApplication.getInstance().getProject().openProject(projectfolder, false, ph);
		
		importProject(sourceFolder, ph);
		
	}
	
	//---------------------------------------------------------
	public static void importProject(File sourceFolder, ProgressHandler ph) {
		
		// single project or template 
		File projectFile = null;
		Date projectDate = null;
		
		// dann die Ereignisse
		ArrayList<File> eventFiles = new ArrayList<>();

		// Only names starting with "project_" or "event_" are used. With several project files,
		// the one listed last wins.
		for (File f:sourceFolder.listFiles()) {
			String fn = f.getName();
			if (fn.startsWith("project_")) {
				projectFile = f;
				// Cuts the 8-character "project_" prefix and the 7-character ".themis" suffix, so
				// "project_D.themis" leaves "D".
				String dateString = fn.substring(8, fn.length()-7);
				projectDate = Util.parseDate(dateString, Util.DATE_ISO, TimeZone.getDefault(), null);
			} else if (f.getName().startsWith("event_")) {
				eventFiles.add(f);
			} 
		}
		if (ph.isCancelled()) {
			return;
		}
		
		int totalCount = eventFiles.size() + 3;
		int counter = 0;
		// With a known project date, an event titled "Übernahme" is created on that date and made
		// current, so the plan and project files can use it.
		if (projectDate != null) {
			CmsEvent ev = (CmsEvent) ThemisApplication.getInstance().getProject().createElement("event");
			ev.setAttributeValue("title", "Übernahme");
			ev.getDateAttribute("date").setDate(Util.toDateOnly(projectDate));
			ThemisApplication.getLogger().info("Creating event [#" + ev.getId() + "] " + ev.getTitle());
			ev.save();
			ThemisApplication.getInstance().getProject().getSelectionManager().setCurrentEvent(ev, false, null);
		}

		if (ph.isCancelled()) {
			return;
		}
		// Files load in a fixed order: templates, then plans, then project content, then events.
		// Read and XML errors are ignored, so the next file is still loaded.
		ph.progress("Lade Vorlagen ..." + " (" + ++counter + "/" + totalCount + ")");
		File templateFile = new File(sourceFolder, "templates.themis");
		if (templateFile.isFile()) {
			ThemisFile tf = new ThemisFile(ph).setContentType(ContentType.TEMPLATE);
			try {		
				tf.loadFromFile(templateFile, null, true);
			} catch (IOException|JDOMException e1) {
				// ignore
			}
		}

		if (ph.isCancelled()) {
			return;
		}
		ph.progress("Lade Pläne ..." + " (" + ++counter + "/" + totalCount + ")");
		File planFile = new File(sourceFolder, "plans.themis");
		if (planFile.isFile()) {
			ThemisFile tf = new ThemisFile(ph).setContentType(ContentType.CONTENT);
			tf.setUseCurrentEvent();
			try {		
				tf.loadFromFile(planFile, null, true);
			} catch (IOException|JDOMException e1) {
				// ignore
			}
		}

		if (ph.isCancelled()) {
			return;
		}

		ph.progress("Lade Projekt ..." + " (" + ++counter + "/" + totalCount + ")");
		if (projectFile != null) {
			ThemisFile tf = new ThemisFile(ph).setContentType(ContentType.CONTENT);
			// Only the project content file forces the update of the project element.
			tf.setApplyProjectAttributes();
			tf.setUseCurrentEvent();
			try {		
				tf.loadFromFile(projectFile, null, true);
			} catch (IOException|JDOMException e1) {
				// ignore
			}
		}

		if (ph.isCancelled()) {
			return;
		}

		// Event files load in the order returned by listFiles, each with the content defaults.
		for (File f:eventFiles) {
			ph.progress("Lade Ereignis '" + f.getName() + "' ..." + " (" + ++counter + "/" + totalCount + ")");
			ThemisFile tf = new ThemisFile(ph);
			
			try {		
				tf.loadFromFile(f, null, true);
			} catch (IOException|JDOMException e1) {
				// ignore
			}

			if (ph.isCancelled()) {
				return;
			}

		}
	}
	
	
	/**
	 * Hook for upgrading elements read from older file versions;
	 * currently the element is returned unchanged for versions 0 to 4.
	 */
	private Element updateElement(Element e, int version) {
		if (e==null) return null;
		
		if (version >= 0 && version <= 4) {
			e.getChild("meta").getChildText("meta_elementtype");

			switch (version) {
				default:
					return e;
			}
		}
		return null;
	}
	private Element updateKeytables(Element keytables, int version) {
		return keytables;
	}
	public Element updateSettings(Element settings, int version) {
		return settings;
	}
	
	/**
	 * Builds element XML in the archive format from a flat DataRecord. Locations take their id and
	 * UUID from meta_id and meta_uuid, observations from observationid and observationsuuid;
	 * status, access rights and language are fixed values.
	 */
	private RecordResults getElementFromRecord(CmsElement ele, DataRecord rec) {
		
		Element e = new Element(ele.getElementcode());
		Element meta = new Element("meta");
		
		long idelement;
		String uuid;

		if (ele.getElementcode().equalsIgnoreCase("location")) {
			idelement = rec.getLong("meta_id");
			uuid = rec.get("meta_uuid");
		} else {
			idelement = rec.getLong("observationid");
			uuid = rec.get("observationsuuid");
		}
		RecordResults result = new RecordResults();
		long idUser = rec.getLong("idmeta_lasteditby");
		// The last editor is resolved through the user cache, and an unknown id still yields a
		// placeholder user.
		CmsUser user = getUser(idUser);
		long idGroup = user.getMainGroupId();
		CmsGroup group = user.getMainGroup();
		
		e.setAttribute("id", Long.toString(idelement));
		e.setAttribute("uuid", uuid);
		e.setAttribute("lang", "de");

		meta.addContent(new Element("meta_title").setText(rec.get("meta_title")));
		meta.addContent(new Element("meta_summary").setText(rec.get("meta_summary")));
		meta.addContent(new Element("meta_id").setText(Long.toString(idelement)));
		meta.addContent(new Element("meta_elementtype").setText(ele.getElementcode()));
		meta.addContent(new Element("meta_created").setText(rec.get("meta_created")));
		meta.addContent(new Element("meta_lastedit").setText(rec.get("meta_lastedit")));
		meta.addContent(new Element("meta_lastedit_username").setText(user.getUsername()));
		meta.addContent(new Element("meta_trash").setText("false"));
		meta.addContent(new Element("uuid").setText(uuid));
		meta.addContent(new Element("meta_iduser").setText(Long.toString(idUser)));
		meta.addContent(new Element("meta_iduser_name").setText(user.getUsername()));
		meta.addContent(new Element("meta_idgroup").setText(Long.toString(idGroup)));
		meta.addContent(new Element("meta_idgroup_name").setText(group==null?"":group.getAttributeValue("groupname")));
		meta.addContent(new Element("meta_status").setText("published").setAttribute("id", "4"));
		meta.addContent(new Element("meta_readaccess").setText("gruppe").setAttribute("id", "3"));
		meta.addContent(new Element("meta_writeaccess").setText("gruppe").setAttribute("id", "3"));
		meta.addContent(new Element("meta_origmd5").setText(""));
		meta.addContent(new Element("meta_lang").setText("de"));
		meta.addContent(new Element("meta_masterlang").setText("de"));
		
		Element lasteditby = new Element("meta_lasteditby");

		Element userElement = new Element("user")
				.setAttribute("id", Long.toString(idUser))
				.setAttribute("uuid", user.getUUIDasString())
				.setAttribute("lang", "de");
		userElement.addContent(new Element("title").setText(user.getTitle()));
		userElement.addContent(new Element("summary").setText(""));

		lasteditby.addContent(userElement);
		meta.addContent(lasteditby);
		
		Element data = new Element("data");

		for (CmsAttribute att:ele.getDataAttributes()) {
			String attcode = att.getCode();
			String attvalue = "";
			String attid = null;
			switch (ele.getElementcode()) {
				case "location": {
					switch (attcode) {
						case "number":
							attvalue = rec.get("number");
							break;
						case "title":
							attvalue  = rec.get("location");
							break;
						case "idplan":
							attvalue = rec.get("planid");
							break;
						case "plan": {
							data.addContent(getRelationElement("plan", "plan", "plan", rec));
							// A null attcode means the value was already added as a relation or
							// file element, so the generic attribute element below is skipped.
							attcode = null;
							break;
						}
						case "icon": {
							data.addContent(getRelationElement("icon", "icon", "icon", rec));
							attcode = null;
							break;
						}
						case "locationgroup": {
							data.addContent(getRelationElement("locationgroup", "locationgroup", "locationgroup", rec));
							attcode = null;
							break;
						}
						case "observations": {
							ArrayList<CmsBasicElement> observations = project.getDatastorage().getRelationElements(idelement, "locationobservation", true);
							
							data.addContent(getRelationElements("observations", "observation", observations));
							attcode = null;
							break;
						}
						case "infos": {
							ArrayList<CmsBasicElement> infos = project.getDatastorage().getRelationElements(idelement, "locationinfo", true);
							infos.forEach(be->result.addInfo(be));
							
							data.addContent(getRelationElements("infos", "info", infos));
							attcode = null;
							break;
						}
						case "files": {
							result.uploads = project.getDatastorage().getUploadItems(idelement, "files");
							data.addContent(getFileElements("files", result.uploads));
							attcode = null;
							break;
						}
						default: {
							// A location column with the "loc" prefix is preferred, and the plain
							// column name is the fallback.
							attvalue = rec.get("loc" + attcode);
							if (attvalue == null) {
								attvalue = rec.get(attcode);
							}
							break;
						}
					}
					break;
				}
				case "observation": {
					switch (attcode) {
						case "location": {
							Element outer = new Element("location");
							Element inner = new Element("location");
							// The record's meta_id is the location's id, which matches how
							// saveToFile tells locations from observations.
							inner.setAttribute("id", Long.toString(rec.getLong("meta_id")));
							inner.setAttribute("uuid", rec.getString("locuuid"));
							inner.addContent(new Element("title").setText(rec.getString("location")));
							inner.addContent(new Element("summary"));
							
							outer.addContent(inner);
							data.addContent(outer);
							attcode = null;
							break;
						}
						case "plan": {
							attvalue = rec.get("plan");
							break;
						}
						case "responsible": {
							data.addContent(getRelationElement("responsible", "company", "contact", rec));
							attcode = null;
							break;
						}
						case "files": {
							result.uploads = project.getDatastorage().getUploadItemsFileForObservation(idelement, false);
							
							data.addContent(getFileElements("files", result.uploads));
							attcode = null;
							break;
						}
						case "histories": {
							ArrayList<CmsBasicElement> histories = project.getDatastorage().getRelationElements(idelement, "historyobservation", false);
							
							data.addContent(getRelationElements("histories", "history", histories));
							attcode = null;
							break;
						}
						case "infos": {
							ArrayList<CmsBasicElement> infos = project.getDatastorage().getRelationElements(idelement, "observationinfo", true);
							infos.forEach(be->result.addInfo(be));
							
							data.addContent(getRelationElements("infos", "info", infos));
							attcode = null;
							break;
						}
						case "event":
						case "plannedfor": {
							// Event and plannedfor are not written from records.
							attcode = null;
							break;
						}
						case "type": {
							attvalue = rec.get(attcode);
							break;
						}
						case "repeat": {
							attid = rec.get("idrepeat");
							// The repeat id falls back to -1 when it cannot be parsed, and the
							// term is looked up in the system language.
							long id = Util.parseLong(attid, -1);
							attvalue = project.getKeytable("repeat").getTerm(id, app.getSystemLanguage());
							break;
						}
						default: {
							attvalue = rec.get("observation" + attcode);
							if (attvalue == null) {
								attvalue = rec.get(attcode);
							}
							break;
						}
					}
					break;	
				}
			}

			// date attribute
			if (att.isOfType(CmsAttribute.DATE)) {
				if (Util.hasStringValue(attvalue)) {
					// Dates stored in ISO date-time form are reformatted to the attribute's format
					// in the project time zone; a value that fails to parse is kept as it is.
					Date dt = Util.parseDate(attvalue, Util.DATETIME_ISO, project.getTimeZone(), null);
					if (dt!=null) {
						attvalue = Util.formatDate(dt, ((DateAttribute)att).getFormatString(), project.getTimeZone());
					}
				}
				
			}
			// keytable attribute
			if (att.isOfType(CmsAttribute.KEY) && attid == null) {
				// The key id is taken from the column "<code>id" and then from "loc<code>id".
				attid = rec.get(attcode + "id");
				if (attid == null) {
					attid = rec.get("loc" + attcode + "id");
				}
			}
			if (attcode != null) {
				
				// boolean attribute
				if (att.isOfType(CmsAttribute.BOOLEAN)) {
					// Booleans become "x" for "true" in any letter case, and the empty string for
					// anything else.
					attvalue = "true".equalsIgnoreCase(attvalue)?"x":"";
				}
				Element attElement = (new Element(attcode)).setText(attvalue==null?"":attvalue);
				if (attid != null) {
					attElement.setAttribute("id", attid);
				}
				data.addContent(attElement);
			}
		}
		
		e.addContent(meta);
		e.addContent(data);
		
		switch (ele.getElementcode()) {
			case "location": 
				result.loc = e;
				break;
			case "observation": 
				result.obs = e;
				break;
		}
		return result;
	}
	//---------------------------------------------------------------------------
	private Element getRelationElement(String parentcode, String childcode, String sqlcode, DataRecord rec) {
		Element outer = new Element(parentcode);
		// An empty relation (id column NULL, e.g. a location without plan) stays an empty element.
		if (rec.isEmpty("id"+sqlcode)) {
			return outer;
		}
		Element inner = new Element(childcode);
		
		inner.setAttribute("id", rec.get("id"+sqlcode));
		inner.setAttribute("uuid", rec.get(sqlcode+"uuid"));
		String title = rec.get(sqlcode);
		inner.addContent(new Element("title").setText(title));
		inner.addContent(new Element("summary"));

		outer.addContent(inner);
		return outer;
	}
	//---------------------------------------------------------------------------
	private Element getRelationElements(String parentcode, String code, ArrayList<CmsBasicElement> bes) {
		Element outer = new Element(parentcode);

		for (CmsBasicElement be:bes) {
			Element inner = new Element(code);
			inner.setAttribute("id", Long.toString(be.getId()));
			inner.setAttribute("uuid", be.getUuid()==null?"":be.getUuid());
			inner.addContent(new Element("title").setText(be.getTitle()==null?"":be.getTitle()));
			inner.addContent(new Element("summary"));
			outer.addContent(inner);
		}

		return outer;
	}
	//---------------------------------------------------------------------------
	private Element getFileElements(String code, ArrayList<UploadItem> items) {
		Element outer = new Element(code);

		for (UploadItem item:items) {
			Element inner = new Element("uploaditem");
			inner.setAttribute("id", Long.toString(item.getId()))
				.setAttribute("name", item.getName())
				.setAttribute("contenttype", item.getContenttype())
				.setAttribute("filename", item.getFilename())
				.setAttribute("fileinfo", item.getFileInfo())
				.setAttribute("filecomment", item.getFileComment())
				.setAttribute("filesize", Long.toString(item.getFilesize()))
				.setAttribute("path", item.getAbsolutePath())
				.setAttribute("detail", Long.toString(item.getUploadDetail()))
				.setAttribute("deleted", item.isDeleted()?"YES":"NO")
				;
			outer.addContent(inner);
		}
		return outer;
	}

	public void directWriteToServer(NextCloudWebDAV webdav, String filename, ProgressHandler ph) throws FileNotFoundException, IOException {
		// Writes straight to the server with overwrite forced; the saving itself reports to the
		// handler in the field.
		ThemisFileOutputter out = new ThemisFileServerOutputter(webdav, filename);
		ThemisApplication.getLogger().info("direct write to server " + webdav.getUrl());
		saveToFile(out, true);
		if (ph.isCancelled()) {
			return;
		}
	}


	/**
	 * Cache of users loaded with the admin user. Ids that cannot be found are not cached and yield
	 * a new placeholder user on each call.
	 */
	HashMap<Long,CmsUser> users = new HashMap<>();
	public void clearUsers() {
		users.clear();
	}
	public CmsUser getUser(long id) {
		CmsUser user = users.get(id);
		
		if (user == null) {
			CmsElement e = project.loadElement(id, project.getAdminUser());
			if (e instanceof CmsUser) { 
				user = (CmsUser) e; 
				users.put(id, user);
			}
		}
		
		if (user == null) {
			user = project.createUser("<unbekannt>");
		}
		
		return user;
	}

	/**
	 * Output of getElementFromRecord: obs or loc holds the XML, infos the linked document ids and
	 * uploads the file items.
	 */
	class RecordResults {
		Element obs = null;
		Element loc = null;
		ArrayList<Long> infos = new ArrayList<>();
		ArrayList<UploadItem> uploads = new ArrayList<>();

		public void addInfo(CmsBasicElement be) {
			infos.add(be.getId());
		}
	}

}
