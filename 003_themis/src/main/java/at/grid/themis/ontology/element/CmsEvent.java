/*
 * Models an event that has a title, a date and a free-text time. On save, the event derives a
 * whole start hour into "timehours". It compares title, date and hour with the snapshot taken at
 * load and pushes any change into its related history elements, re-saving each linked observation.
 * Removal and trashing cascade to those histories. Signing stores an upload in "signature", and
 * locking uses an optional boolean "locked" attribute. Data-storage queries built on the history
 * relations derive the event's observations, open tasks, statistics and the observations first
 * recorded at this event.
 */
package at.grid.themis.ontology.element;

import at.grid.cms.attribute.BooleanAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class CmsEvent extends ThemisElement {

	@Override
	public String getSummary() {
		// Missing place or time is replaced by a localized placeholder text, giving e.g. "Hall A,
		// 14:00".
		String time = hasAttributeValue("time") ? getAttributeValue("time")
				: app.getResourceText("text.event.notime", themis.getLocale());
		String place = hasAttributeValue("place") ? getAttributeValue("place")
				: app.getResourceText("text.event.noplace", themis.getLocale());
		return place + ", " + time;
	}

	/**
	 * The title gets the date, and optionally the time, appended in parentheses, e.g. "Audit
	 * (2020-01-01, 14:00)". Without a date, the plain title is returned.
	 */
	@Override
	public String getTitle() {
		StringBuilder sb = new StringBuilder();
		sb.append(getAttributeValue("title"));
		if (hasAttributeValue("date")) {
			sb.append(" (").append(getAttributeValue("date"));
			if (hasAttributeValue("time"))
				sb.append(", ").append(getAttributeValue("time"));
			sb.append(")");
		}
		return sb.toString();
	}

	public String getEventTitle() {
		return getAttributeValue("title");
	}

	public Date getEventDate() {
		return getDateAttribute("date").getDate();
	}

	public Date getEventDateWithTime() {
		Date dt = getDateAttribute("date").getDate();
		int h = getEventTimeHours();
		// Adds the derived start hour in milliseconds to the date, e.g. 14 hours adds 50,400,000
		// ms.
		dt.setTime(dt.getTime() + h * 60 * 60 * 1000);
		return dt;
	}

	public String getEventTime() {
		return getAttributeValue("time");
	}

	/**
	 * Derives the start hour from free text. Example: "14:30-16:00 Uhr" is cut at the first space
	 * to "14:30-16:00", then at '-' to "14:30", then at ':' to "14", which parses as 14. An
	 * unparsable value gives 0.
	 */
	public int getEventTimeHours() {
		String t = getAttributeValue("time");
		int h = 0;
		String t1 = t.split(" ")[0];
		// FIXME momentan wird nur die Beginn-Uhrzeit abgerundet
		String[] split = t1.split("-");
		// For an input such as "-", split yields an empty array, so the text before the dash split
		// is used instead.
		String t0 = split.length > 0 ? split[0] : t1;
		String thours = t0.split(":")[0];
		h = Util.parseInt(thours, 0);
		return h;
	}

	@Override
	public boolean verifyElement() {
		boolean check = super.verifyElement();
		// Saving is refused with an info dialog when no date is set, whatever the inherited check
		// returned.
		if (!hasAttributeValue("date")) {
			ThemisApplication.getInstance().getDialog().showInfoDialog("Bitte geben Sie ein Datum an.");
			return false;
		}
		return check;
	}

	@Override
	protected void preSave() {
		int h = getEventTimeHours();
		// The derived hour is stored, so that SQL can sort events by time. getFirstEvent orders by
		// event.timehours.
		getIntegerAttribute("timehours").setValue(h);

	}

	private String titleAfterLoad = null;
	private Date dateAfterLoad = null;
	private String timeAfterLoad = null;

	@Override
	protected void postLoad() {
		titleAfterLoad = getAttributeValue("title");
		Date loadedDate = getDateAttribute("date").getDate();
		// The date is copied into a new Date, so that later in-place changes to the attribute's
		// Date cannot alter the snapshot.
		dateAfterLoad = (loadedDate != null ? new Date(loadedDate.getTime()) : null);
		// The snapshot holds the derived hour, not the raw time text. A change of minutes alone is
		// therefore not treated as a time change.
		timeAfterLoad = getAttributeValue("timehours");
	}

	@Override
	protected void postSave() {
		super.postSave();

		// FIXME muss eine Warnung erscheinen? oder soll die Beobachtung auf den
		// neuen
		// Zeitpunkt verlegt werden?
		if (ph == null)
			ph = new DefaultProgressHandler();
		String title = getAttributeValue("title");
		Date dt = getDateAttribute("date").getDate();
		// By now preSave has refreshed "timehours", so this is compared against the hour held at
		// load time.
		String time = getAttributeValue("timehours");

		if (dt == null)
			return;
		// A missing snapshot, as for an event never loaded or loaded without a value, counts as a
		// change.
		boolean didTitleChange = titleAfterLoad == null || !title.equals(titleAfterLoad);
		boolean didDateChange = dateAfterLoad == null || !dt.equals(dateAfterLoad);
		boolean didTimeChange = timeAfterLoad == null || !time.equals(timeAfterLoad);
		List<Long> historyIds = getRelationAttribute("histories").getElementIds();
		ph.switchToDeterminate(historyIds.size());
		ph.progress("Aktualisiere Beobachtungshistorie ...", 0);
		for (long historyid : historyIds) {
			ph.increaseProgress(1);
			CmsElement history = getApplication().loadElement(historyid, getCurrentUser());
			// Histories linked to an observation receive the new date and/or hour. Histories
			// without an observation are moved to the trash instead.
			if (history != null && !history.getRelationAttribute("observation").isEmpty()) {
				if (didDateChange)
					history.getDateAttribute("eventdate").setDate(getDateAttribute("date").getDate());
				if (didTimeChange)
					history.setAttributeValue("timehours", time);
				// Any change, even of the title alone, re-saves the history and then re-saves its
				// first observation, after marking that observation's current history to be
				// ignored.
				if (didTitleChange || didDateChange || didTimeChange) {
					history.save();
					long obsid = history.getRelationAttribute("observation").getFirstElementId();
					CmsObservation obs = (CmsObservation) getApplication().loadElement(obsid, getCurrentUser());
					obs.setCurrentHistoryToBeIgnored();
					obs.save();
				}
			} else {
				// delete, if not connected to an observation!!
				if (history != null)
					history.moveToTrash();
			}
		}
	}

	@Override
	public void remove() {
		boolean doremove = true;
		// Confirmation is asked only when histories exist. Declining leaves the event and its
		// histories untouched.
		if (!getRelationAttribute("histories").isEmpty()) {
			doremove = ThemisApplication.getInstance().getDialog()
					.showConfirmDialog("Es sind noch " + getRelationAttribute("histories").size()
							+ " Beobachtungen für dieses Ereignis definiert, tatsächlich löschen?");
		}
		if (doremove) {
			// If this event is the current selection, the selection is cleared before the event
			// and its histories are removed.
			if (getProject().getSelectionManager().getCurrentEventId() == getId())
				getProject().setCurrentEvent(null);
			for (long id : getRelationAttribute("histories").getElementIds()) {
				CmsElement.remove(getApplication(), id, getCurrentUser());
			}
			super.remove();
		}
	}

	@Override
	public String moveToTrash() {
		return moveToTrash((ProgressHandler) null);
	}

	/**
	 * Unlike remove(), trashing asks for no confirmation and moves each history to the trash,
	 * advancing the progress by one per history.
	 */
	public String moveToTrash(ProgressHandler ph) {
		boolean doremove = true;
		if (doremove) {
			if (getProject().getSelectionManager().getCurrentEventId() == getId())
				getProject().setCurrentEvent(null);
			if (ph == null)
				ph = new DefaultProgressHandler();
			ph.switchToDeterminate(getRelationAttribute("histories").size());
			ph.progress("Lösche Beobachtungshistorien ...");
			for (long id : getRelationAttribute("histories").getElementIds()) {
				ph.increaseProgress(1);
				CmsElement.moveToTrash(getApplication(), id, getCurrentUser());
			}
			return super.moveToTrash();
		}
		return "";
	}

	/**
	 * Diese Methode "versiegelt" ein Ereignis! Speichert eine Datei (UPLOAD:
	 * at.grid.cms.attribute.CmsAttributeUpload) im Datenspeicher, um
	 * versiegelte Ereignisse (Ereignis kann nicht mehr bearbeitet werden)
	 * identifizieren zu können.
	 */
	public void sign() {
		File f = new File(themis.getProject().getTempfileLocation(), "versiegelt.txt");
		// An existing marker file is deleted before the marker text is written again.
		if (f.isFile())
			f.delete();
		try {
			Util.stringToFile("versiegelt ohne unterschrift", f);
			sign(f);
		} catch (IOException ex) {
			// If the marker file cannot be written, the event is still saved, but without a
			// signature upload, so it does not count as signed.
			sign(null);
		}
	}

	public void sign(File f) {
		if (f != null && f.isFile()) {
			getUploadAttribute("signature").addUpload(f);
		}
		save(true, false);
	}

	public boolean isSigned() {
		return getUploadAttribute("signature").hasUploads();
	}

	/**
	 * Checks the stored "signature" upload items for the ID directly, without loading the element.
	 */
	public static boolean isSigned(long id) {
		ArrayList<UploadItem> items = ThemisApplication.getInstance()
				.getProject()
				.getDatastorage()
				.getUploadItems(id, "signature");
		return !items.isEmpty();
	}

	public void removeSignature(boolean save) {
		getUploadAttribute("signature").clear();
		if (save)
			save();
	}

	/**
	 * An event is "abgeschlossen" (locked) when its boolean attribute "locked" is set. Event
	 * definitions without that attribute are never locked.
	 */
	public boolean isLocked() {
		BooleanAttribute locked = getBooleanAttribute("locked");
		return locked != null && locked.isSet();
	}

	/**
	 * Loads the event with the given id and tells whether it is locked.
	 */
	public static boolean isLocked(long id) {
		ThemisProject project = ThemisApplication.getInstance().getProject();
		CmsElement e = project.loadElement(id, project.getUser());
		// A missing element, or an element that is not an event, counts as not locked.
		return e instanceof CmsEvent && ((CmsEvent) e).isLocked();
	}

	/**
	 * Clears the locked flag and saves the event.
	 */
	public void unlock() {
		if (getBooleanAttribute("locked") != null) {
			getBooleanAttribute("locked").setValue(false);
		}
		save();
	}

	/**
	 * Clears the locked flag and the signature, e.g. for a copied event; saves only when asked.
	 */
	public void removeLockAndSignature(boolean save) {
		if (getBooleanAttribute("locked") != null) {
			getBooleanAttribute("locked").setValue(false);
		}
		// The signature is cleared after the lock flag, and the save flag is passed on, so both
		// changes are saved together or not at all.
		removeSignature(save);
	}

	@Override
	public void postCreate() {
		getDateAttribute("date").setDate(new Date());
	}

	public ArrayList<Long> getObservationIds() {
		// Works in two hops: first the histories related to this event via "historyevent", then
		// the observations those histories point to via "historyobservation".
		ArrayList<Long> historyIds = app.getDatastorage().getRelationIds(getId(), "historyevent", false, false);
		return app.getDatastorage().getRelationIds(historyIds, "historyobservation", true);
	}

	public ArrayList<Long> getOpenTasks() {
		ArrayList<Long> result = new ArrayList<Long>();

		Date refdate = getDateAttribute("date").getDate();
		Util.formatDate(refdate, Util.DATE_SQL, themis.getTimeZone());

		// Selects non-deleted observations of type IDs 1 and 4 that were created on or before the
		// event date and are either not done or done after it.
		List<DataRecord> recs = app.getDatastorage().executeQuery("SELECT o.idelement "
				+ "FROM tdtaEleObservation AS o " + "INNER JOIN tdtaElement AS e ON (e.idelement=o.idelement) "
				+ "WHERE o.idtype IN (1,4) "
				+ " AND NOT e.deleted " + "AND o.creationdate <= " + Util.toSqlString(refdate, themis.getTimeZone())
				+ " AND (o.donedate > " + Util.toSqlString(refdate, themis.getTimeZone()) + " OR o.donedate IS NULL)",
				true).getResult();
		for (DataRecord rec : recs) {
			long id = rec.getLong("idelement");
			CmsObservation obs = (CmsObservation) themis.getProject().loadElement(id, themis.getProject().getUser());
			// Each candidate is brought to its state at this event, using the history at this
			// event or else the latest one before it. It is kept only if it is still not done in
			// that state.
			CmsHistory hist = obs.getHistory(this);
			if (hist != null)
				obs.applyHistory(hist);
			else {
				hist = obs.getHistoryBefore(this);
				obs.applyHistory(hist);
			}
			if (!obs.isDone())
				result.add(obs.getId());
		}
		return result;
	}

	public ArrayList<Long> getPlannedObservationIds() {
		return getRelationAttribute("plannedobservations").getElementIds(false);
	}

	/**
	 * fügt eine Beziehung zu einem bearbeiteten Element hinzu.
	 * 
	 * @see at.grid.themis.ontology.element.CmsEvent#getModifiedElementIds
	 * 
	 * @param e
	 */
	public void addModifiedElement(CmsElement e) {
		getRelationAttribute("modifiedelements").add(e);
	}

	/**
	 * gibt alle bearbeiteten Elemente, die in einem Ereignis entstanden oder
	 * geändert wurden, zurück.
	 * 
	 * @return ArrayList mit den IDs der Elemente
	 */
	public ArrayList<Long> getModifiedElementIds() {
		ArrayList<Long> ids = new ArrayList<>();
		ids.addAll(getRelationAttribute("modifiedelements").getElementIds());
		return ids;
	}

	public boolean isModifiedWithinEvent(long id) {
		return getRelationAttribute("modifiedelements").getElementIds().contains(id);
	}

	public Properties getEventStatistics() {
		Properties props = new Properties();

		ArrayList<Long> obsIds = getObservationIds();

		List<DataRecord> recs = themis.getProject().getDatastorage().executeQuery("SELECT idtype AS idtype, "
				+ "count(idtype) AS count FROM tdtaEleObservation WHERE idelement IN " + Util.toSqlString(obsIds, false)
				+ " GROUP BY idtype", true).getResult();
		for (DataRecord rec : recs) {
			// One property per observation type, e.g. a row with idtype 2 and count 5 gives
			// "obs.type2" = "5".
			props.setProperty("obs.type" + rec.get("idtype"), rec.get("count"));
		}
		props.setProperty("obs.created", Long.toString(getCreatedObservationIds().size()));
		return props;
	}

	public ArrayList<Long> getCreatedObservationIds() {
		HashMap<Long, Long> firstEventIds = getFirstEvent(getObservationIds());

		ArrayList<Long> createdObservationIds = new ArrayList<>();

		for (long idObs : firstEventIds.keySet()) {
			// An observation counts as created here when its earliest event is this event.
			if (firstEventIds.get(idObs) == getId())
				createdObservationIds.add(idObs);
		}
		return createdObservationIds;
	}

	/*
	 * Takes a list of observation ids and returns a map that connects each
	 * observation id to the id of its earliest event.
	 */
	private HashMap<Long, Long> getFirstEvent(ArrayList<Long> obsIds) {
		// Joins each observation to its histories and their events, sorted by observation, then
		// event date, hour and event ID. Events on the same day and hour are therefore ordered by
		// the lower event ID.
		String sql = "SELECT "
				+ " r1.elementto AS idObservation"
				+ " ,r1.elementfrom AS idHistory"
				+ " ,r2.elementTo AS idEvent"
				+ " ,event.date AS eventdate"
				+ " ,event.timehours AS eventhours "
				+ " FROM tdtaRelation AS r1 "
				+ " INNER JOIN tdtaRelation AS r2 ON (r1.elementfrom=r2.elementfrom AND r2.relationcode='historyevent') "
				+ " INNER JOIN tdtaEleEvent AS event ON (r2.elementto=event.idelement) "
				+ " WHERE "
				+ " r1.relationcode='historyobservation' "
				+ " AND r1.elementto IN " + Util.toSqlString(obsIds, false)
				+ " ORDER BY r1.elementto,event.date,event.timehours,event.idelement";
		List<DataRecord> recs = themis.getProject().getDatastorage().executeQuery(sql, true).getResult();

		// Take the first event
		long id = -1;
		HashMap<Long, Long> observationFirstHistory = new HashMap<Long, Long>();
		for (DataRecord rec : recs) {
			// Rows arrive grouped by observation, so only the first row of each group, which holds
			// the earliest event, is kept. Example: observation 7 with events 3 (9 h) and 5 (14 h)
			// on the same day maps 7 to 3.
			if (rec.getLong("idobservation") != id) {
				observationFirstHistory.put(rec.getLong("idobservation"), rec.getLong("idevent"));
				id = rec.getLong("idobservation");
			}
		}
		return observationFirstHistory;

	}

	@Override
	protected void postUntrash() {
		super.postUntrash();
		// Restoring the event also restores each related history from the trash.
		for (CmsElementSummary history : getRelationAttribute("histories").getElements(true))
			CmsElement.restoreFromTrash(history);
	}

}
