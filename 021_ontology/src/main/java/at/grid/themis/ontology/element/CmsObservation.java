package at.grid.themis.ontology.element;

import at.grid.cms.attribute.ButtonAttribute;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.DateAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.gui.ImagePanel;
import at.grid.gui.Point;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.Util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipFile;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.imageio.ImageIO;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.jdom.Document;
import org.jdom.Element;

/**
 * THEMIS observation element. 
 */

public class CmsObservation extends ThemisElement {
	public static final int NOT_DONE = 1;
	public static final int DONE = 2;
	public static final int NOT_CHECKED = 3;
	public static final int CHECKED = 4;

	public static final int TYPE_DEFECT = 1;
	public static final int TYPE_CHECK = 2;
	public static final int TYPE_INFO = 3;
	public static final int TYPE_TASK = 4;
	
	List<CmsElement> histories = null;
	private CmsHistory currentHistory;
	/**
	 * When true, the next save does not copy the observation's fields into the current history.
	 * postLoad and postCreate reset it.
	 */
	private boolean ignoreCurrentHistory = false;
	
	boolean showextended = false;

	CmsLocation location = null;

	Date lastSavedDueDate = null;
	
	/**
	 * Maps each upload to the history it came from; rebuilt by getUploads.
	 */
	private HashMap<UploadItem, CmsElement> uploadHistoryMap = new HashMap<UploadItem, CmsElement>();
	
	private boolean keepEditor = false;
	
	public String getSummary() {
		return getAttributeValue("description");
	}
	
	@Override
	public String getTitle() {
		String s = getAttributeValue("title");
		if (s == null || s.equals("")) {
			s = getAttributeValue("description");
		}
		if (s == null || "".equals(s)) {
			s = app.getResourceText("text.observationWithoutTitle", themis.getLocale());
		}
		// The result is at most 83 characters: up to 80 characters of text plus "...".
		if (s.length() > 80) {
			s = s.substring(0, 80); 
			int idx = s.lastIndexOf(" ");
			// cut at the last word boundary, if there is one
			s = (idx > 0 ? s.substring(0, idx) : s)+"...";
		}
		return s;
	}
	
	/** Return the number of the observation within the given location. */
	public String getFullNumber() {
		// Prefix and suffix are only part of the number when the matching location attribute is in
		// use.
		boolean usePrefix = themis.getSettings().getLocationAttribute("prefixsuffix").isUsed();
		boolean useSuffix = themis.getSettings().getLocationAttribute("suffix").isUsed();
		return app.getDatastorage().getObservationFullNumber(getId(), usePrefix, useSuffix);
	}

	/** Sets the location of the observation. For THEMIS there should ALWAYS only one
	 * location attached to an observation. 
	 * @param loc CmsLocation 
	 */
	public void setLocation(CmsLocation loc) {
		location = loc;
		getRelationAttribute("location").set(loc);
		// loc must not be null. The location is set, while the location's first plan is added to
		// "plan".
		getRelationAttribute("plan").add(loc.getRelationAttribute("plan").getFirstElement());
	}

	/** Retrieve the location information for this observation. */
	public CmsLocation getLocation() {
		// A location set through setLocation takes precedence over the stored relation.
		if (location != null) return location;
		return (CmsLocation) getRelationAttribute("location").getFirstElement().getElement();
	}

	public long getLocationId() {
		return getRelationAttribute("location").getFirstElementId();
	}

	/** Set the duedate starting from planned repeat date. 
	 * @param idUnit Reference value for the DateUnit element of this repeat period 
	 */
	public void setDuedateFromRepeat(long idUnit, int count) {
		Date dt = getDuedateFromRepeat(idUnit, count, false);
		if (dt != null) getDateAttribute("duedate").setDate(dt);
	}
	
	/** Returns the next due date based on last completion date (or last issue date if never documented)
	 * and the new due data. We supply reference dates to limit the size of the result.    
	 */
	public static Date getNextDuedate(Date eventDate, Date currentDueDate, int idUnit, int count) {
		// Returns null when there is no event date, or when the unit or count is not positive. A
		// missing current due date starts the search at the event date.
		if (eventDate == null || idUnit <= 0 || count <= 0) return null; // no appropriate input data
		
		if (currentDueDate == null) currentDueDate = eventDate;
		
		Date newDate = ThemisApplication.applyPeriodToDate(eventDate, idUnit, count);
		
		// find next due date fitting the new repetition cycle
		boolean searchDate = true;
		while (searchDate) {
			// The loop moves currentDueDate in place, so the Date object passed in by the caller
			// is changed as well. It stops at the first due date d whose midpoint to the following
			// due date lies after newDate, which makes d the cycle date nearest to newDate.
			// Example with a one-month period: event 10 Mar gives newDate 10 Apr; starting from 1
			// Jan it steps 1 Feb, 1 Mar, 1 Apr; the midpoint of 1 Apr and 1 May is after 10 Apr,
			// so 1 Apr is returned. A start date already past newDate is returned unchanged.
			Date nextDueDate = ThemisApplication.applyPeriodToDate(currentDueDate, idUnit, count);			
			Date dateInBetween = new Date((currentDueDate.getTime()+nextDueDate.getTime()) / 2);

			if (dateInBetween.after(newDate)) {
				// found matching due  date
				searchDate = false;
			} else {
				// need to find matching due date, move pointer to next due date...
				currentDueDate.setTime(nextDueDate.getTime());
				continue;
			}
		}
		return currentDueDate;
	}
	
	/** Apply new repeat settings to the current definition of the due date. */
	public int applyRepeatPeriod() {
		// Always returns 0. A unit or count of 0 or less leaves the due date unchanged.
		int idUnit = (int) getKeyAttribute("repeat").getId();
		int count = getIntegerAttribute("repeatcount").getIntValue();
		if (idUnit <= 0 || count <= 0) {
			// nothing to be done (or we have errors in input!)
			return 0;
		}
		
		Date newDate = getDuedateFromRepeat(idUnit, count, false);
		if (newDate != null) getDateAttribute("duedate").setDate(newDate);
		return 0;
	}

	/**
	 * Calculate a new due date for this observation, according to repeat period and date of observation.
	 * The repeat period chosen can be "earlier" than the current repeatdate, or beyond the current due date! 
	 * @param idUnit reference to the date unit table for repeat period 
	 * @param count number of date units
	 * @param dowarn not used
	 * @return new due date, calculated from event date and repeat period 
	 */
	public Date getDuedateFromRepeat(long idUnit, int count, boolean dowarn) {
		// the reference date is the date of the current event
		CmsEvent event = getProject().getCurrentEvent();
		// Without a current event, or an event date, no due date can be computed and null is
		// returned.
		if (event == null || event.getDateAttribute("date").getDate() == null) {
			return null;
		}		
		
		// Defects and tasks count the period from the event date. Other types keep to the existing
		// due-date cycle through getNextDuedate.
		if (isOfType(CmsObservation.TYPE_DEFECT) || isOfType(CmsObservation.TYPE_TASK)) {
			// for defects and tasks it does not make sense to utilise the previous duedate. Due dates will always
			// be in the future, based on planned repetition, rather than based on previous duedate
			return ThemisApplication.applyPeriodToDate(event.getDateAttribute("date").getDate(), (int) idUnit, count);
		} else {
			return getNextDuedate(event.getDateAttribute("date").getDate(), getDateAttribute("duedate").getDate(), (int) idUnit, count);		
		}
	}

	public void loadHistories() {
		// The existing list is cleared rather than replaced, so references obtained earlier from
		// getHistories stay current.
		if (histories == null) histories = new ArrayList<CmsElement>();
		else histories.clear();
		// Loading has a side effect: a history without a title gets the observation's title and
		// type and is saved straight away.
		for (long id : getRelationAttribute("histories").getElementIds(false)) {
			CmsElement h = getProject().loadElement(id, getProject().getUser());
			// copy title and type from observation into history record if the history has no title yet
			if (!h.hasAttributeValue("title") && hasAttribute("title")) {
				h.getKeyAttribute("type").setValue(getKeyAttribute("type").getId());
				h.setAttributeValue("title", getAttributeValue("title"));				
				h.save();
			}
			histories.add(h);
		}
		sortHistories();
	}

	/** Return the current event of the project. */
	protected CmsEvent getCurrentEvent() {
		return getProject().getCurrentEvent();
	}

	/** Get the date which should be used for filtering.*/
	private Date getReferenceDate() {
		// Null when there are no loaded histories; otherwise the event date of the latest history.
		if (histories == null || histories.isEmpty()) return null;
		
		return getLatestHistory().getDateAttribute("eventdate").getDate();
	}
	
	/** Load the most recent history entry and set the date of this history as the reference date. */
	public void updateLastReferenceDate() {
		// Writes the column directly, without running preSave or postSave. If histories are not
		// loaded, the reference date used is null.
		app.getDatastorage().executeUpdate("UPDATE "+getTablename()+
										   " SET "+getAttribute("referencedate").getField()+
										         " = "+Util.toSqlString(getReferenceDate(), app.getTimeZone())+
										   " WHERE idelement = "+getId(), true);
	}
	
	/** Sort the history elements by event date, time of day and event id. */
	public void sortHistories() {
		// Order: event date, then "timehours", then event id. Elements lacking an event date
		// compare as equal to any other element. Ties on date and hours cast both elements to
		// CmsHistory.
		Collections.sort(histories, (CmsElement o1, CmsElement o2) -> {
				if (o1.hasAttributeValue("eventdate") && o2.hasAttributeValue("eventdate")) {
					Date dt1 = o1.getDateAttribute("eventdate").getDate();
					Date dt2 = o2.getDateAttribute("eventdate").getDate();
					if (dt1.equals(dt2)) {
						// use the time (in hours) from the event date if present, otherwise use the eventid 
						int deltaTime = o1.getIntegerAttribute("timehours").getIntValue() - o2.getIntegerAttribute("timehours").getIntValue();
						if (deltaTime == 0) return (((CmsHistory) o1).getEventId() < ((CmsHistory) o2).getEventId() ? -1 : 1);
						else return (deltaTime < 0 ? -1 : 1);
					} else return (dt1.before(dt2) ? -1 : 1);
				} else return 0;
			}
		);
	}
	
	/** Set the field values of the observation from the history elements. */
	public void applyHistories() {
		// Needs histories to be loaded. With no current history and no current event nothing is
		// applied.
		if (currentHistory == null) {
			CmsEvent ev = getCurrentEvent();
			if (getCurrentEvent() != null) { // event/ form present
				// find best match: apply the latest history prior to event date
				CmsHistory lastHistory = null;
				for (CmsElement e : histories) {
					// compare() returns 1 for a history of the same event with the same date and
					// hours, so that history counts as not later and can be chosen.
					if (compare(ev, (CmsHistory) e) < 0) break; // history date is later than event date
					lastHistory = (CmsHistory) e;
				}
				if (lastHistory != null) applyHistory(lastHistory);
				else applyHistory(getLatestHistory());
				return;
			}				
		} else applyHistory(currentHistory);
	}

	public void applyHistory(CmsHistory hist) {
		if (hist == null) return;
		setAttributeValue("editor", hist.getAttributeValue("editor"));
		if (hist.hasAttributeValue("title")) setAttributeValue("title", hist.getAttributeValue("title"));
		setAttributeValue("description", hist.getAttributeValue("description"));
		setAttributeValue("measure", hist.getAttributeValue("measure"));
		setAttributeValue("code", hist.getAttributeValue("code"));
		setAttributeValue("freetext1", hist.getAttributeValue("freetext1"));
		setAttributeValue("freetext2", hist.getAttributeValue("freetext2"));
		setAttributeValue("freetext3", hist.getAttributeValue("freetext3"));
		setAttributeValue("langtext1", hist.getAttributeValue("langtext1"));
		setAttributeValue("langtext2", hist.getAttributeValue("langtext2"));
		setAttributeValue("float1", hist.getAttributeValue("float1"));
		setAttributeValue("float2", hist.getAttributeValue("float2"));
		setAttributeValue("float3", hist.getAttributeValue("float3"));
		setAttributeValue("float4", hist.getAttributeValue("float4"));
		setAttributeValue("quantity", hist.getAttributeValue("quantity"));

		getRelationAttribute("responsible").clear();
		getRelationAttribute("responsible").add(hist.getRelationAttribute("responsible").getFirstElement());
		
		getDateAttribute("duedate").setDate(((DateAttribute) hist.getAttribute("duedate")).getDate());
		getBooleanAttribute("done").setValue(hist.getBooleanAttribute("done").isSet());
		getIntegerAttribute("risk").setValue(hist.getIntegerAttribute("risk").getValue());
		// A negative type id in the history leaves the observation's type unchanged.
		if (hist.getKeyAttribute("type").getId() >= 0) getKeyAttribute("type").setValue(hist.getKeyAttribute("type").getId());
		getKeyAttribute("observationtype").setValue(hist.getKeyAttribute("observationtype").getId());
		getKeyAttribute("priority").setValue(hist.getKeyAttribute("priority").getId());
		getKeyAttribute("topic").setValue(hist.getKeyAttribute("topic").getId());
		getKeyAttribute("repeat").setValue(hist.getKeyAttribute("repeat").getId());
		setAttributeValue("repeatcount", hist.getAttributeValue("repeatcount"));

		// The own uploads are cleared before getUploads runs, so getUploads only collects uploads
		// held by the histories. Its loop over the observation's own files is then empty and never
		// touches currentHistory, which may be null here.
		getUploadAttribute("files").clearWithoutDelete();
		for (UploadItem item : getUploads(false)) {
			getUploadAttribute("files").addUpload(item);
		}
		// Without a current history, the given history's uploads are added again on top of the
		// uploads collected from all histories.
		if (currentHistory == null) for (UploadItem upload : hist.getUploadAttribute("files").getAllUploadItems()) getUploadAttribute("files").addUpload(upload);
	}

	/** Store field information to current history element. */
	protected void copyToHistory() {
		copyToHistory(currentHistory);
	}

	protected void copyToHistory(CmsHistory h) {
		if (h == null) return;
		h.setAttributeValue("editor", getAttributeValue("editor"));
		h.setAttributeValue("title", getAttributeValue("title"));
		h.setAttributeValue("description", getAttributeValue("description"));
		h.setAttributeValue("measure", getAttributeValue("measure"));
		h.setAttributeValue("code", getAttributeValue("code"));
		h.setAttributeValue("freetext1", getAttributeValue("freetext1"));
		h.setAttributeValue("freetext2", getAttributeValue("freetext2"));
		h.setAttributeValue("freetext3", getAttributeValue("freetext3"));
		h.setAttributeValue("langtext1", getAttributeValue("langtext1"));
		h.setAttributeValue("langtext2", getAttributeValue("langtext2"));
		h.setAttributeValue("float1", getAttributeValue("float1"));
		h.setAttributeValue("float2", getAttributeValue("float2"));
		h.setAttributeValue("float3", getAttributeValue("float3"));
		h.setAttributeValue("float4", getAttributeValue("float4"));
		h.setAttributeValue("quantity", getAttributeValue("quantity"));

		h.getRelationAttribute("responsible").clear();
		h.getRelationAttribute("responsible").add(getRelationAttribute("responsible").getFirstElement());
		
		// Unlike applyHistory, type is copied here even when its id is negative.
		h.getDateAttribute("duedate").setDate(((DateAttribute) getAttribute("duedate")).getDate());
		h.getBooleanAttribute("done").setValue(getBooleanAttribute("done").isSet());

		h.getUploadAttribute("files").clearWithoutDelete();
		for (UploadItem upload : getUploadAttribute("files").getAllUploadItems()) {
			// Only uploads not held by another history are attached, so each upload belongs to one
			// history.
			if (isCurrentHistoryUpload(upload)) h.getUploadAttribute("files").addUpload(upload);
		}

		h.getIntegerAttribute("risk").setValue(getIntegerAttribute("risk").getValue());
		h.getKeyAttribute("type").setValue(getKeyAttribute("type").getId());
		h.getKeyAttribute("observationtype").setValue(getKeyAttribute("observationtype").getId());
		h.getKeyAttribute("priority").setValue(getKeyAttribute("priority").getId());
		h.getKeyAttribute("topic").setValue(getKeyAttribute("topic").getId());
		h.getKeyAttribute("repeat").setValue(getKeyAttribute("repeat").getId());
		h.setAttributeValue("repeatcount", getAttributeValue("repeatcount"));
	}

	protected boolean isLastHistory(CmsHistory hist) {
		if (histories == null || histories.isEmpty()) return true;
		if (hist == null) return false;
		
		// Position based, so histories must already be sorted by sortHistories.
		return (histories.indexOf(hist) == histories.size()-1);
	}

	/** Remove all attachments that are not belonging to this particular history. */
	public void restrictToHistoryUploads(CmsHistory hist) {
		if (hist == null) return;

		ArrayList<UploadItem> toBeKept = new ArrayList<UploadItem>();
		for (UploadItem item : getUploads(false)) {
			// getUploads has just refilled uploadHistoryMap, so this lookup reflects the current
			// uploads. The observation's own uploads map to the current history.
			CmsElement histUpload = getHistoryForUpload(item);
			if (histUpload != null && hist.getId() == histUpload.getId()) toBeKept.add(item);
		}
		
		getUploadAttribute("files").clearWithoutDelete();
		for (UploadItem item : toBeKept) {
			getUploadAttribute("files").addUpload(item);
		}
	}
	
	/**
	 * True when no history other than the current one holds the upload. The current history is
	 * matched by identity, not by id.
	 */
	protected boolean isCurrentHistoryUpload(UploadItem item) {
		if (histories == null) {
			loadHistories();
		}
		for (CmsElement hist : histories) {
			if (hist == currentHistory) continue;
			
			if (hist.getUploadAttribute("files").getUploadItemById(item.getId()) != null) return false;
		}
		return true;
	}
	
	/**
	 * Returns the uploads of the most recent history that has any matching item, not of all
	 * histories. Histories are expected in ascending order.
	 */
	public ArrayList<UploadItem> getLatestUploads(boolean onlyImages) {
		ArrayList<UploadItem> items = new ArrayList<>();
		if (histories == null)	loadHistories();
		// loop backwards through histories, beginning with most recent
		boolean foundUploads = false;
		for (int ii = histories.size()-1; ii >= 0 && !foundUploads; ii--) {  
			for (UploadItem it : histories.get(ii).getUploadAttribute("files").getUploadItems()) {
				if (onlyImages && !it.isImage()) continue;
				it.setProperty("date", Util.formatDate(histories.get(ii).getDateAttribute("eventdate").getDate(),
													   Util.DATE_READ,
													   ThemisApplication.getInstance().getTimeZone()));
				items.add(it);
				foundUploads = true;
			}
		}
		return items;
	}
	
	/** Retrieve a collection of UploadItems for all attached graphics and files, 
	 * regardless whether they are directly attached or linked to the history elements.
	 * The fileinfo of each item is set to the history title, for easy reference.
	 * The current history will be used last, as this is where uploads are stored by themis. 
	 */
	public ArrayList<UploadItem> getUploads(boolean onlyImages) {
		ArrayList<UploadItem> items = new ArrayList<UploadItem>();
		// Items come in history order, followed by the observation's own uploads that are not
		// already listed. uploadHistoryMap is rebuilt on every call, and getHistoryForUpload only
		// answers for items from the latest call.
		if (histories == null)	loadHistories();
		
		uploadHistoryMap.clear();
		for (CmsElement hist : histories) {
			for (UploadItem it : hist.getUploadAttribute("files").getUploadItems()) {
				if (onlyImages && !it.isImage()) continue;
				it.setFileInfo(hist.getTitle());
				it.setProperty("date", Util.formatDate(hist.getDateAttribute("eventdate").getDate(),
													   Util.DATE_READ,
													   ThemisApplication.getInstance().getTimeZone()));
				items.add(it);
				uploadHistoryMap.put(it, hist);
			}
		}
		// current history is used by themis (via observation itself) for storing all attachments
		// due to the fact we may be working on a new history, we need to gather these attachments as well 
		for (UploadItem it : getUploadAttribute("files").getUploadItems()) {
			if (onlyImages && !it.isImage()) continue;
			
			// skip this item, if it is already in the collection
			if (items.contains(it)) continue;
			
			it.setFileInfo(getTitle());
			// Reached only for uploads held by the observation itself; these need currentHistory
			// to be set.
			it.setProperty("date", Util.formatDate(currentHistory.getDateAttribute("eventdate").getDate(), 
												   Util.DATE_READ, 
												   ThemisApplication.getInstance().getTimeZone()));
			items.add(it);
			uploadHistoryMap.put(it, getCurrentHistory());
		}
		return items;
	}

	public CmsElement getHistoryForUpload(UploadItem it) {
		return uploadHistoryMap.get(it);
	}

	public void removeUpload(long uploadId) {
		if (histories == null) loadHistories();
		// Without a current history nothing is removed. Otherwise the upload is deleted from both
		// the current history and the observation.
		if (currentHistory == null) return;
		
		currentHistory.getUploadAttribute("files").deleteUpload(uploadId);
		getUploadAttribute("files").deleteUpload(uploadId);
	}

	public void setKeepEditor(boolean f) {
		keepEditor = f;
	}

	public void actionButtonLocal(String buttoncode) {
		if ("showextended".equals(buttoncode)) {
			if (showextended) {
				getAttribute("s1").setHidden(true);
				getAttribute("s2").setHidden(true);
				getAttribute("number").setHidden(true);
				getAttribute("location").setHidden(true);
				getAttribute("plan").setHidden(true);
				getAttribute("s3").setHidden(true);
				getAttribute("referencedate").setHidden(true);
				getAttribute("histories").setHidden(true);
				showextended = false;
				((ButtonAttribute) getAttribute("showextended")).setButtonText("Darstellung erweitern");
			} else {
				getAttribute("s1").setHidden(false);
				getAttribute("s2").setHidden(false);
				getAttribute("number").setHidden(false);
				getAttribute("location").setHidden(false);
				getAttribute("plan").setHidden(false);
				getAttribute("s3").setHidden(false);
				getAttribute("referencedate").setHidden(false);
				getAttribute("histories").setHidden(false);
				showextended = true;
				((ButtonAttribute) getAttribute("showextended")).setButtonText("Darstellung reduzieren");
			}
		}
	}
	
	@Override
	protected void postCreate() {
		super.postCreate();
		// assign current system user as editor of the observation
		setAttributeValue("editor", getCurrentUser().getUsername());
		getKeyAttribute("type").setValue(TYPE_DEFECT);
		
		CmsEvent currentEvent = getCurrentEvent();
		// Without a current event the observation keeps no histories, and the extended fields keep
		// their visibility.
		if (currentEvent == null) {
			return;
		}
		// A history is only created for an observation that already has a non-negative id.
		if (getId() >= 0) currentHistory = getProject().createHistoryElement(currentEvent, this);
		histories = new ArrayList<CmsElement>();
		histories.add(currentHistory);
		ignoreCurrentHistory = false;

		showextended = false;
		getAttribute("number").setHidden(true);
		getAttribute("location").setHidden(true);
		getAttribute("plan").setHidden(true);
		getAttribute("s3").setHidden(true);
		getAttribute("referencedate").setHidden(true);
		getAttribute("histories").setHidden(true);
		((ButtonAttribute) getAttribute("showextended")).setButtonText("Darstellung erweitern");		
	}

	/** Load workflow information of this particular observation and its component history elements.
	 *  Select the main data from the most appropriate history or the history element if present; 
	 *  for easy display in the front end modules.
	 */
	@Override
	protected void postLoad() {
		super.postLoad();

		// The editor is reset to the current user on every load, not only when saving.
		setAttributeValue("editor", getCurrentUser().getUsername());
		
		CmsEvent currentEvent = getCurrentEvent();
		loadHistories();

		currentHistory = null;
		// The current history is the one related to the current event; otherwise it stays null and
		// applyHistories falls back to the best match.
		if (currentEvent != null) {
			for (CmsElement e : histories) {
				if (e.getRelationAttribute("event").contains(currentEvent.getId())) {
					currentHistory = (CmsHistory) e;
					break;
				}
			}
		}
		// either use history that matches event date (current event)
		// or use the latest history if there is no recent matching history
		applyHistories();

		getRelationAttribute("histories").clear();
		for (CmsElement e : histories) {
			// add only histories than have been saved to the histories relation
			if (e.isNew()) continue;
			
			getRelationAttribute("histories").add(e);
		}
		
		// is the current history the "last" entry or not?
		if (!isLastHistory(currentHistory)) {
			getAttribute("warning").setHidden(false).setValue("Achtung, zu dieser Beobachtung gibt es bereits eine aktuellere Dokumentation!");
		} else {
			getAttribute("warning").setHidden(true);
		}

		ignoreCurrentHistory = false;
		// Kept as the due date at load or save time, for comparison with later changes.
		lastSavedDueDate = getDateAttribute("duedate").getDate(); // preserve due date, we need this later when updating todos
	}
	
	/** Checks for existence of an event and automatically assign an event to this observation if necessary.
	 *  Creates a new history element if there was none created until now.
	 */
	@Override
	protected void preSave() {
		super.preSave();
		
		// setKeepEditor(true) keeps an editor that was set by hand; otherwise the current user is
		// written on each save.
		if (!keepEditor) {
			// assign current system user as editor of the observation,
			// but only if no manual editor has been assigned...
			setAttributeValue("editor", getCurrentUser().getUsername());
		}
		
		CmsEvent currentEvent = getCurrentEvent();
		if (histories == null) {
			loadHistories();
		}
		
		if (currentEvent == null) {
			app.getLogger().severe("No current event defined while saving observation ID="+getId());
		}
		
			if (currentEvent != null && !ignoreCurrentHistory) {
				getCurrentHistory();
				if (currentHistory == null) {
					currentHistory = getProject().createHistoryElement(currentEvent, this);
					histories.add(currentHistory);
				}
				
				// transfer values to current history and attach all relevant uploads to history element
				copyToHistory();
				currentHistory.getRelationAttribute("observation").clear();
				
				currentHistory.save();
			}

		// The current history is saved before this step, so applyHistory then fills the main
		// fields from the latest history. If the current history is not the latest one, edits made
		// to the observation do not show in its main fields after saving.
		if (histories != null && !histories.isEmpty()) {
			// make sure we have all history-based attributes up to date in the main record of the history
			applyHistory(getLatestHistory());
			
			// set the creationdate to first history record if not set yet or if first history is before current date...
			Date creationdate = getDateAttribute("creationdate").getDate();
			Date firsthistorydate = histories.get(0).getDateAttribute("eventdate").getDate();
			// The creation date only moves earlier, never later.
			if (creationdate == null || firsthistorydate.before(creationdate)) {
				getDateAttribute("creationdate").setDate(firsthistorydate);
			}
			
			// remove completion date if the observation is not done
			if (!getBooleanAttribute("done").isSet()) {
				getDateAttribute("donedate").clear();
			}
		}

		// clear the uploads of the observation itself and determine from the histories
		// whether images or audio files are attached
		getUploadAttribute("files").clearWithoutDelete();
		boolean hasImage = false;
		boolean hasAudio = false;
		// Unlike postLoad, new histories are linked here as well, because the current history has
		// just been saved.
		getRelationAttribute("histories").clear();
		for (CmsElement e : histories) {
			getRelationAttribute("histories").add(e);
			for (UploadItem item : e.getUploadAttribute("files").getUploadItems()) {
				hasAudio = hasAudio || item.isAudio();
				hasImage = hasImage || item.isImage();
			}
		}
		
		getBooleanAttribute("hasimage").setValue(hasImage);
		getBooleanAttribute("hasaudio").setValue(hasAudio);

		getDateAttribute("referencedate").setDate(getReferenceDate());
		
		// add new event to list of all events associated with observation via relation
		if (currentEvent != null) {
			getRelationAttribute("event").add(currentEvent);
		}
	}

	@Override
	protected void postSave() {
		super.postSave();
		
		// always use the LATEST history to fill all "main" fields in  the observation 
		if (histories != null && !histories.isEmpty()) {
			// The last list entry is used without sorting; preSave has sorted the list through
			// getLatestHistory.
			applyHistory((CmsHistory) histories.get(histories.size()-1));
		}

		lastSavedDueDate = getDateAttribute("duedate").getDate(); // preserve due date so we can properly update todos

		ThemisApplication.getInstance().getFilter().resetSearchResult();
	}
	
	@Override
	protected boolean verifyElement() {
		// An observation cannot be saved without a location.
		if (getRelationAttribute("location").isEmpty()) {
			app.getLogger().severe("Observation #"+getId()+" '"+getTitle()+"' cannot be saved, no location defined");
			setWarningmessage("Es ist kein Gegenstand zu der Beobachtung definiert!");
			return false;
		}
		return true;
	}
	
	@Override
	protected void postRemove() {
		super.postRemove();
		
		if (getRelationAttribute("location").size() > 0) {
			final CmsLocation loc = (CmsLocation) getRelationAttribute("location").getFirstElement().getElement();
			loc.getRelationAttribute("plan").getFirstElementId();
			CmsSqlSearch s = new CmsSqlSearch(getProject(), getProject().getUser(), false);
			s.setElementtypes("observation");
			s.addWhereRelationId(getProject().getDefaultElement("observation").getAttribute("location"), "=", Long.toString(loc.getId()));
			// The action only fires while other observations still refer to the location.
			if (!s.search().isEmpty()) {
				themis.getFilter().resetSearchResult();
				ThemisApplication.getInstance().getActionProvider().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED.setElementtype("observation").setId(loc.getId()).from(this, "post remove"));
			}
		}
	}

	@Override
	protected void postTrash() {
		super.postTrash();
		ThemisApplication.getInstance().getFilter().resetSearchResult();
	}
	
	/** After copying, remove all UploadItems, histories and plannedfor links. */
	@Override
	protected void postCopy() {
		getUploadAttribute("files").clear();
		// Deleting removed elements is switched off so that clearing only drops the links to the
		// histories of the copied observation. It is switched back on so later removals delete as
		// before.
		getRelationAttribute("histories").setDeleteRemoved(false);
		getRelationAttribute("histories").clear();
		getRelationAttribute("histories").setDeleteRemoved(true);
		getRelationAttribute("plannedfor").clear();
	}
	
	/** During the next save operation, do not copy the data of the observation into the current history. */
	public void setCurrentHistoryToBeIgnored() {
		ignoreCurrentHistory = true;
	}
	
	public void setCurrentHistoryNotToBeIgnored() {
		ignoreCurrentHistory = false;
	}
	
	public CmsHistory getCurrentHistory() {
		return currentHistory;
	}
	
	public void setCurrentHistory(CmsHistory h) {
		currentHistory = h;
		// h must not be null. Any history for the same event is replaced: its relation entry is
		// deleted and it is taken out of the list. The new one is appended without re-sorting, and
		// histories must already be loaded.
		CmsHistory oldHistory = getHistory(h.getEventId());
		if (oldHistory != null) {
			getRelationAttribute("histories").delete(oldHistory.getId());
			histories.remove(oldHistory);
		}
		
		histories.add(h);
		getRelationAttribute("histories").add(h);
	}
	
	/** Mark the observation as controlled in the current event (creating the event if necessary)
	 *  and save it. For checks the repeat period is applied to the due date first.
	 */
	public boolean setControlled() {
		// Returns false only when the license denies the action; it returns true even when no
		// event was available and nothing was saved.
		if (ThemisLicense.isActionDeniedForViewer(getThemisApplication())) return false;
		
		if (getProject().checkAndCreateEvent()) {
			if (isOfType(CmsObservation.TYPE_CHECK)) {
				applyRepeatPeriod();
			}
			save();
		}
		return true;
	}
	
	
	public boolean isControlledInCurrentEvent() {
		long eventid = getProject().getCurrentEventId();
		// False while there is no current history or no current event id greater than 0.
		if (currentHistory != null && eventid > 0) {
			return (eventid == currentHistory.getRelationAttribute("event").getFirstElementId());
		} else return false;
	}
	
	public boolean isControlledInEvent(long eventid) {
		// Event ids of 0 or less never match.
		if (eventid <= 0) return false;
		
		for (CmsElement h : getHistories()) {
			if (eventid == h.getRelationAttribute("event").getFirstElementId()) return true;
		}
		return false;
	}
	
	/** Remove history record(s) for the event indicated by its id. A history might be deleted
	 *  when the event is deleted or set to "cancelled", or when it is recreated (changing the event date). */
	public void removeHistoryForEvent(long idEvent) {
		if (histories == null) loadHistories();
		boolean foundHistories = false;
		ArrayList<CmsElement> historiesToBeRemoved = new ArrayList<CmsElement>();
		// Matches are collected first and removed after the loop, so the list is not changed while
		// it is iterated.
		for (CmsElement h : histories) {
			if (h.getRelationAttribute("event").getFirstElementId() == idEvent) {
				foundHistories = true;
				historiesToBeRemoved.add(h);
			}
		}
		if (foundHistories) {
			for (CmsElement historyToBeRemoved : historiesToBeRemoved) {
				getRelationAttribute("histories").remove(historyToBeRemoved.getId());
				histories.remove(historyToBeRemoved);
			}
		}
	}
	
	/** Return the most recent history record, regardless of the date or state of the event it relates to.
	 * Users will use this to access information about the observation via tabular search or web access. 
	 */
	public CmsHistory getLatestHistory() {
		// Sorts on each call. Without histories, the current history is returned, which may be
		// null.
		if (histories == null || histories.isEmpty()) return currentHistory;
		sortHistories();
		return (CmsHistory) histories.get(histories.size()-1);
	}

	public List<CmsElement> getHistories() {
		if (histories == null) loadHistories();
		return histories;
	}
	
	/** Return the history for the given event. If the given event is <code>null</code>,
	 *  <code>null</code> will be returned.
	 */
	public CmsHistory getHistory(CmsEvent ev) {
		if (getHistories() == null) return null;
		
		for (CmsElement h : getHistories()) {
			// A null event matches no history, so null is returned.
			if (ev != null && h.getRelationAttribute("event").getFirstElementId() == ev.getId()) return (CmsHistory) h;
		}
		return null;
	}
	
	/** Return the latest history record prior to the given event. */
	public CmsHistory getHistoryBefore(CmsEvent e) {
		if (histories == null) loadHistories();
		for (int ii = histories.size()-1; ii >= 0; ii--) {
			CmsHistory h = (CmsHistory) histories.get(ii);
			// e must not be null. The search runs from the end of the sorted list and skips the
			// history of e itself.
			if (!h.isLaterThan(e) && h.getEventId() != e.getId()) return h;
	   	}
		return null;
	}
	
	public CmsHistory getHistoryOrBefore(CmsEvent e) {
		if (e == null) return null;
		
		if (histories == null) loadHistories();
		for (int ii = histories.size()-1; ii >= 0; ii--) {
			CmsHistory h = (CmsHistory) histories.get(ii);
			// Unlike getHistoryBefore, the history of e itself qualifies.
			if (!h.isLaterThan(e)) return h;
	   	}
		return null;
	}

	public CmsHistory getHistory(long eventid) {
		for (CmsElement h : getHistories()) {
			if (h.getRelationAttribute("event").getFirstElementId() == eventid) return (CmsHistory) h;
		}
		return null;
	}

	/** Physically remove the history entry with the given id. */
	public void removeHistory(long id) {
		getRelationAttribute("histories").delete(id);
		for (CmsElement h : histories) {
			if (h.getId() == id) {
				histories.remove(h);
				// Stopping right after the removal avoids iterating a list that has changed. Needs
				// histories to be loaded.
				break;
			}
		}
		
		boolean ign = ignoreCurrentHistory;
		setCurrentHistoryToBeIgnored();
		// The flag is set so that this save does not copy the observation's fields into the
		// current history. Afterwards the flag is reset only if it was not already set before the
		// call.
		save();
		if (!ign) setCurrentHistoryNotToBeIgnored();
	}
	
	public ArrayList<Long> getEventIds() {
		List<Long> historyIds = getRelationAttribute("histories").getElementIds();
		// The cast needs getElementIds to return an ArrayList.
		return getProject().getDatastorage().getRelationIds((ArrayList<Long>) historyIds, getProject().getDefaultElement("event").getRelationAttribute("histories").getRelationcode(), true);
	}

	/** Return the first contact (if any) assigned as responsible for this observation. */
	public CmsElement getContact() {
		CmsElementSummary contact = getRelationAttribute("responsible").getFirstElement();
		if (contact != null) {
			return contact.getElement();
		} else {
			return null;
		}
	}
	
	/** Create an email file, containing location and observation data, 
	 * choosing an appropriate default mail address based on the 
	 * responsible (first) contact. 
	 */
	public File createEmail() throws MessagingException, IOException {
		ThemisApplication app = ThemisApplication.getInstance();
		ThemisProject project = app.getProject();

		CmsHistory latestHistory = getLatestHistory();
		// The latest history is applied only to build the text. Restoring the current history
		// afterwards does nothing when there is none, so the latest values then remain in the
		// fields.
		applyHistory(latestHistory);
		
		CmsElement loc = null;
		if (hasAttributeValue("location")) {
			loc = getRelationAttribute("location").getFirstElement().getElement();
		}
		
		// create the message body containing all relevant data for THEMIS observations
		String email = "<div>"+"<p style='font-family:\"Verdana\";'>";
		String tab = "&#160;&#160;&#160;&#160;&#160;";
		if (loc != null) {
			email += "<b>Gegenstand: </b><br>";
			email += "Titel:<br>"+tab + escapeHtml(loc.getTitle()) + "<br>";
			for (ThemisAttribute ta : app.getSettings().getLocationAttributesUsed()) {
				if (loc.hasAttributeValue(ta.getCmsCode())) {
					email += escapeHtml(ta.getLabel())+":<br>"+tab + escapeHtml(loc.getAttributeValue(ta.getCmsCode())) + "<br>";
				}
			}
			email += "<br><b>Beobachtung: </b><br>";
		
			// The observation details are only written when a location is present.
			email += escapeHtml(toString("\n")).replace("\n", "<br>");
		}
		email += "</p>"+"</div>";
		// restore current history
		applyHistory(getCurrentHistory());
		
		// extract attachments to be mailed
		List<UploadItem> attachments = new ArrayList<UploadItem>();
		attachments = getUploads(false);

		// extract recipient address
		String recipient = null;
		CmsElement contact = getContact();
		if (contact != null) recipient = contact.getAttributeValue("email");
		
		Properties props = new Properties();
		props.setProperty("mail.transport.protocol", "smtp");
		Session mailSession = Session.getDefaultInstance(props, null);
		MimeMessage message = new MimeMessage(mailSession);

		message.setSubject("Information aus THEMIS");
		if (recipient != null && !"".equals(recipient)) {
			message.addRecipient(Message.RecipientType.TO,
			new InternetAddress(recipient));
		}

		// Mail clients commonly open an .eml with X-Unsent set to 1 as an unsent draft, ready for
		// editing.
		message.setHeader("X-Unsent", "1");

		MimeBodyPart messageBodyPart = new MimeBodyPart();
		messageBodyPart.setContent(email, "text/html");
		
		// Add first part of the multipart data
		Multipart multipart = new MimeMultipart();
		multipart.addBodyPart(messageBodyPart);
 	
		ImagePanel panel = new ImagePanel(ThemisApplication.getInstance().getProject().getLogger());
		// add images
		for (UploadItem item : attachments) {
			// Audio uploads are not attached; all other uploads are.
			if (item.isAudio()) continue;
			
			File imagefile = item.getFile();
			ArrayList<SimpleGeometry> drawings = project.getDrawings(item.getId());
			if (drawings.size() > 0) {
				// Images with drawings are rendered into a temporary JPEG with the upload's file
				// name, and that file is attached instead of the original.
				imagefile = new File(project.getTempfileLocation(), item.getFilename());
			
				BufferedImage bi = ImageIO.read(item.getFile());
				panel.setBackgroundImage(bi);
				panel.removeGeometries();
				if (bi.getWidth() != 0) {
					if (!drawings.isEmpty()) {
						double factor = (double) bi.getWidth()  / (double) bi.getWidth();
						for (SimpleGeometry geometry : drawings) {
							for (int ii=0; ii < geometry.size(); ii++) {
								Point p = geometry.getPoints().get(ii);
							}
							panel.addGeometry(geometry.scale(factor));
						}
					}
				}
				ImageIO.write(panel.getAsBufferedImage(true), "jpg", imagefile);
			}
			
			messageBodyPart = new MimeBodyPart();
			DataSource source = new FileDataSource(imagefile);
			messageBodyPart.setDataHandler(new DataHandler(source));
			messageBodyPart.setFileName(item.getFilename());
			multipart.addBodyPart(messageBodyPart);
		}
		message.setContent(multipart); 

		File folder = getApplication().getTempfileLocation();
		// The file name is the current timestamp, then an underscore, then the observation id,
		// then ".eml".
		String filename = Util.formatDate(new Date(), Util.DATETIME_FILE, getApplication().getTimeZone()) + "_"+getId() +".eml";
		File emailfile = new File(folder, filename);
		
		FileOutputStream fos = new FileOutputStream(emailfile);
		message.writeTo(fos);
		Util.closeStream(fos);

		return emailfile;
	}

	public void setNumber(long number) {
		getLongAttribute("number").setValue(number);
	}

	/** If there are duplicate number entries within a location, the newly entered (and thus largest) 
	 *  number will be assigned the next available number.
	 *  @return true if a new number was assigned
	 */
	public boolean setNextNumber() {
		long idLoc = getRelationAttribute("location").getFirstElementId();
		ArrayList<Long> obsIds = app.getDatastorage().getRelationIds(idLoc, "locationobservation", true);
		// getId() returns a long, which boxes to Long, so this removes this observation's id by
		// value rather than by index.
		obsIds.remove(getId());
		String sql = "SELECT number AS nr FROM tdtaEleObservation AS o " + 
					 "INNER JOIN tdtaElement AS e ON (o.idelement=e.idelement) " + 
					 "WHERE o.idElement IN " + Util.toSqlString(obsIds) + " " +
					 "AND NOT e.deleted";
		ArrayList<Long> numbers = new ArrayList<Long>();
		long maxNr = 0;
		for (DataRecord rec : app.getDatastorage().executeQuery(sql, true).getResult()) {
			numbers.add(rec.getLong("nr"));
			if (rec.getLong("nr") > maxNr) maxNr = rec.getLong("nr");
		}
		
		// Example: the other observations of the location have numbers 1, 2 and 5 and this one has
		// 2, so it gets 6. With no other observations the list is empty and the number stays.
		if (numbers.contains(getLongAttribute("number").getLong())) {
			// set number to one more than the largest found for this location
			getLongAttribute("number").setValue(maxNr + 1);
			return true;
		}
		return false;
	}
	
	public boolean isOfType(int type) {
		// Type ids are compared with the TYPE_ constants.
		return (getKeyAttribute("type").getId() == type);
	}
	
	/** Set the whole observation to DONE. The date of completion of this observation 
	 * will be set to the date of the active (current) event. 
	 */
	public void setDone(boolean flg) {
		boolean alreadyDone = getBooleanAttribute("done").isSet();
		
		getBooleanAttribute("done").setValue(flg);
		if (!flg) {
			getDateAttribute("donedate").clear();
		} else if (!alreadyDone) {
			// The completion date is set only on the change from not done to done, and it then
			// needs a current event with a date.
			getDateAttribute("donedate").setDate(themis.getProject().getCurrentEvent().getDateAttribute("date").getDate());
		}
	}
	
	/** Return true if this observation has already been set to "done". */
	public boolean isDone() {
		return getAttributeValueBoolean("done");
	}
	
	/** Return the attributes that are relevant for documentation in a checklist. */
	public static ArrayList<String> getChecklistAttributes() {
		// A new list is built on each call, so callers may change it.
		ArrayList<String> atts = new ArrayList<String>();
		atts.add("langtext1");
		atts.add("langtext2");
		atts.add("measure");
		atts.add("responsible");
		atts.add("observationtype");
		atts.add("priority");
		atts.add("topic");
		atts.add("code");
		atts.add("risk");
		atts.add("freetext1");
		atts.add("freetext2");
		atts.add("freetext3");
		atts.add("quantity");
		atts.add("editor");
		return atts;
	}
	
	@Override
	public String toString() {
		return toString("\n", "\n", true);
	}

	public String toString(String linebreak) {
		return toString(linebreak, linebreak);
	}
	
	public String toString(String lb1, String lb2) {
		return toString(lb1, lb2, true);
	}
	
	public String toString(String lb1, String lb2, boolean showStatus, ArrayList<ThemisAttribute> atts) {
		return ThemisUtil.toString(this, lb1, lb2, showStatus, atts, false);
	}

	public String toString(String lb1, String lb2, boolean showStatus) {
		return toStringWithIgnore(lb1, lb2, showStatus, new ArrayList<ThemisAttribute>());
	}

	/**
	 * Retrieve a complete string representation of all observation data. 
	 * @param lb1 line break separator
	 * @param lb2 second line break separator text
	 * @param showStatus if <code>true</code> the status information will be added
	 * @param ignoreAttCodes list of attribute codes to be ignored for toString creation
	 */
	public String toStringWithIgnoreString(String lb1, String lb2, boolean showStatus, List<String> ignoreAttCodes) {
		ArrayList<ThemisAttribute> ignoreAtts = new ArrayList<ThemisAttribute>();
		for (String att : ignoreAttCodes) {
			ignoreAtts.add(themis.getSettings().getObservationAttribute(att));
		}
		
		return toStringWithIgnore(lb1, lb2, showStatus, ignoreAtts);
	}
	
	/**
	 * Retrieve a complete string representation of all observation data. 
	 * @param lb1 line break separator
	 * @param lb2 second line break separator text
	 * @param showStatus if <code>true</code> the status information will be added
	 * @param ignoreAtts list of attributes to be ignored for toString creation
	 */
	public String toStringWithIgnore(String lb1, String lb2, boolean showStatus, ArrayList<ThemisAttribute> ignoreAtts) {
		ThemisSettings settings = ThemisApplication.getInstance().getSettings();
		ArrayList<ThemisAttribute> atts = new ArrayList<ThemisAttribute>();
		for (ThemisAttribute ta : settings.getObservationAttributes()) {
			// Title, repeat and repeatunit are always left out, and so is any attribute not shown
			// for this observation's type.
			if (ta.isUsed() && ta.doShow(getKeyAttribute("type").getId()) &&
				(ignoreAtts == null || !ignoreAtts.contains(ta)) &&
				!"title".equals(ta.getId()) && !"repeat".equals(ta.getId()) && !"repeatunit".equals(ta.getId())) {
				atts.add(ta);
			}
		}
		return toString(lb1, lb2, showStatus, atts);
	}

	public String toHtml() {		
		StringBuilder sb = new StringBuilder();
		CmsLocation loc = getLocation();
		if (loc != null) {
			sb.append(loc.toHtml());
		}
		
		sb.append("<h2>").append(escapeHtml(getFullNumber())).append(" ")
		  .append(escapeHtml(getTitle())).append(" [").append(escapeHtml(getAttributeValue("type"))).append("]</h2>");
		// Title, repeat data and type are left out of the paragraphs; type already appears in the
		// heading.
		List<String> ignoreAtts = Arrays.asList(new String[] {"title", "repeat", "repeatunit", "type", });
		for (ThemisAttribute ta : themis.getSettings().getObservationAttributes()) {
			if (ta.isUsed() && !ignoreAtts.contains(ta.getId())) {
				String val = getAttributeValue(ta.getCmsCode());
				if (val != null && !val.isEmpty()) {
					sb.append("<p>").append("<b>").append(escapeHtml(ta.getLabel())).append(": </b>").append(escapeHtml(val)).append("</p>");
				}
			}
		}
		return sb.toString();
	}

	/** Encode plain text for inclusion in HTML content. */
	private static String escapeHtml(String s) {
		// Null stays null. Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Quotes are
		// escaped too, so the result can also be placed inside attribute values.
		if (s == null) return null;
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	public void applyIdMappingForElementtype(long oldId, long newId) {
		if (getLongAttribute("templateid").getLong() == oldId) {
			getLongAttribute("templateid").setValue(newId);
		}
	}

	@Override
	public ArrayList<CmsAttribute> getElementReferenceAttributes() {
		ArrayList<CmsAttribute> atts = super.getElementReferenceAttributes();
		// templateid is listed so it takes part in id remapping like the other element references.
		atts.add(getAttribute("templateid"));
		return atts;
	}
	
	public void updateUploads(Document doc, ZipFile zip) {
		if (doc == null) return;
		
		// Uploads are read from the "files" child of the root's "data" element; a missing element
		// leaves the uploads unchanged.
		Element eleData = doc.getRootElement().getChild("data");
		updateUploads(eleData, zip);
  }

	public void updateUploads(Element eleData, ZipFile zip) {
		if (eleData == null) return;
		
		getUploadAttribute("files").setValue(eleData.getChild("files"), zip);
	}

	/**
	 * Negative when the event comes before the history. Equal dates are decided by "timehours",
	 * then by ids. 0 is returned only when one of the two dates is missing.
	 */
	public int compare(CmsEvent ev, CmsHistory hist) {
		if (ev.hasAttributeValue("date") && hist.hasAttributeValue("eventdate")) {
			Date dt1 = ev.getDateAttribute("date").getDate();
			Date dt2 = hist.getDateAttribute("eventdate").getDate();
			if (dt1.equals(dt2)) {
				// use the time (in hours) from the event date if present, otherwise use the eventid
				int deltaTime = ev.getIntegerAttribute("timehours").getIntValue() - hist.getIntegerAttribute("timehours").getIntValue();
				if (deltaTime == 0) return (ev.getId() < hist.getEventId() ? -1 : 1);
				else return (deltaTime < 0 ? -1 : 1);
			} else return (dt1.before(dt2) ? -1 : 1);
		} else return 0;
	}
	
}
