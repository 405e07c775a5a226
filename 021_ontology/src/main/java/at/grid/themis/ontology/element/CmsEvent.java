/*
 * Event element that carries a title, a date, a free-text time and a derived hour, and ties
 * together histories, observations, signatures and modified elements. postLoad snapshots the
 * title, date and hour so that postSave can push a changed date or hour into each linked history
 * that has an observation, resaving both; linked histories without an observation go to the trash.
 * Removal and trashing cascade to the linked histories and clear the project's current event when
 * it is this one. Other methods query the datastorage for observation ids, open tasks and per-type
 * statistics, using the earliest event recorded for each observation.
 */
package at.grid.themis.ontology.element;

import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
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

    /**
     * Snapshots taken in postLoad. A null snapshot means the event was never loaded or had no such
     * value, so postSave treats that value as changed.
     */
    private String titleAfterLoad = null;
    private Date dateAfterLoad = null;
    private String timeAfterLoad = null;

    @Override
    public String getSummary() {
        // A missing time or place falls back to localized resource texts, so the result always has
        // the form "place, time".
        String time = (hasAttributeValue("time") ? getAttributeValue("time") : app.getResourceText("text.event.notime", themis.getLocale()));
        String place = (hasAttributeValue("place") ? getAttributeValue("place") : app.getResourceText("text.event.noplace", themis.getLocale()));
        return place + ", " + time;
    }

    @Override
    public String getTitle() {
        // Builds "title (date, time)": the parenthesis is added only when a date is set, and the
        // time only inside it, so an event without a date shows just its title.
        StringBuilder sb = new StringBuilder();
        sb.append(getAttributeValue("title"));
        if (hasAttributeValue("date")) {
            sb.append(" (").append(getAttributeValue("date"));
            if (hasAttributeValue("time")) {
                sb.append(", ").append(getAttributeValue("time"));
            }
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

    public String getEventTime() {
        return getAttributeValue("time");
    }
    
    
    @Override
    public boolean verifyElement() {
        // The date check runs after the superclass check, and a missing date shows an info dialog
        // asking for one and fails verification whatever the superclass returned.
        boolean check = super.verifyElement();
        if (!hasAttributeValue("date")) {
            ThemisApplication.getInstance().getDialog().showInfoDialog("Bitte geben Sie ein Datum an.");
            return false;
        }
        return check;
    }

    @Override
    protected void preSave() {
        // Derives the integer hour stored in timehours from the leading number of the time text:
        // "14:30-16:00 h" becomes "14:30-16:00", then "14:30", then "14", so timehours is 14. If
        // the leading part is not a number, timehours stays 0.
        String t = getAttributeValue("time");
        int h = 0;
        String t1 = t.split(" ")[0];
        String[] split = t1.split("-");
        String t0 = (split.length > 0 ? split[0] : t1);
        String thours = t0.split(":")[0];
        try {
            h = Integer.parseInt(thours);
        } catch (Exception e) {
        }
        getIntegerAttribute("timehours").setValue(h);
    }

    /**
     * stores the loaded values from attributes title, date and timehours to check for changes in post save
     */
    @Override
    protected void postLoad() {
        titleAfterLoad = getAttributeValue("title");
        Date loadedDate = getDateAttribute("date").getDate();
        // The date is copied so the snapshot keeps the loaded value and can be compared by value
        // in postSave.
        dateAfterLoad = (loadedDate != null ? new Date(loadedDate.getTime()) : null);
        // The snapshot reads timehours, the derived hour, not the free-text time.
        timeAfterLoad = getAttributeValue("timehours");
    }

    @Override
    protected void postSave() {
        super.postSave();
        String title = getAttributeValue("title");
        Date dt = getDateAttribute("date").getDate();
        String time = getAttributeValue("timehours");
        // Without a date, nothing is propagated to the histories.
        if (dt == null) {
            return;
        }
        //Check if attributes are synchron in all associated histories
        boolean didTitleChange = titleAfterLoad == null || !title.equals(titleAfterLoad);
        boolean didDateChange = dateAfterLoad == null || !dt.equals(dateAfterLoad);
        boolean didTimeChange = timeAfterLoad == null || !time.equals(timeAfterLoad);
        // The raw cast lets the relation ids be iterated as longs; each history is loaded as the
        // current user.
        for (long historyid : (List<Long>) (List) getRelationAttribute("histories").getElementIds()) {
            CmsElement history = getApplication().loadElement(historyid, getCurrentUser());
            // Only histories linked to an observation receive the new date and hour; a title
            // change alone only triggers the resave.
            if (history != null && !history.getRelationAttribute("observation").isEmpty()) {
                if (didDateChange) {
                    history.getDateAttribute("eventdate").setDate(getDateAttribute("date").getDate());
                }

                if (didTimeChange) {
                    history.setAttributeValue("timehours", time);
                }
                if (didTitleChange || didDateChange || didTimeChange) {
                    // After the history is saved, its first linked observation is loaded, told to
                    // ignore its current history and saved as well.
                    history.save();
                    if (true) { // Im Moment wird immer davon ausgegangen, dass die Historie geändert wird!
                        long obsid = history.getRelationAttribute("observation").getFirstElementId();
                        CmsObservation obs = (CmsObservation) getApplication().loadElement(obsid, getCurrentUser());
                        obs.setCurrentHistoryToBeIgnored();
                        obs.save();
                    }
                }
            } else if (history != null) {
                history.moveToTrash();
            }
        }
    }

    @Override
    public void remove() {
        boolean doremove = true;
        // When histories are linked, the user must confirm the deletion; the dialog says how many
        // remain, and declining leaves everything in place.
        if (!getRelationAttribute("histories").isEmpty()) {
            doremove = ThemisApplication.getInstance().getDialog().showConfirmDialog("Es sind noch " + getRelationAttribute("histories").size() + " Beobachtungen für dieses Ereignis definiert, tatsächlich löschen?");
        }
        if (doremove) {
            // Clearing the current event first keeps the project from pointing at a removed event.
            if (getProject().getSelectionManager().getCurrentEventId() == getId()) {
                getProject().setCurrentEvent(null);
            }
            // The linked histories are removed before the event itself.
            for (long id : (List<Long>) (List) getRelationAttribute("histories").getElementIds()) {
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
     * Uses the same cascade as remove, but moves everything to the trash without asking for
     * confirmation and returns the superclass result.
     */
    public String moveToTrash(ProgressHandler ph) {
        boolean doremove = true;
        if (doremove) {
            if (getProject().getSelectionManager().getCurrentEventId() == getId()) {
                getProject().setCurrentEvent(null);
            }
            for (long id : (List<Long>) (List) getRelationAttribute("histories").getElementIds()) {
                CmsElement.moveToTrash(getApplication(), id, getCurrentUser());
            }
            return super.moveToTrash();
        } else {
            return "";
        }
    }

    public void sign() {
        // Writes a fixed placeholder text file into the project's temp location, replacing any old
        // one, and signs with it; if writing fails, the event is still saved, just without a
        // signature upload.
        File f = new File(themis.getProject().getTempfileLocation(), "versiegelt.txt");
        if (f.isFile()) {
            f.delete();
        }
        try {
            Util.stringToFile("versiegelt ohne unterschrift", f);
            sign(f);
        } catch (IOException ex) {
            sign(null);
        }
    }

    public void sign(File f) {
        // A missing or non-regular file adds no upload, but the element is saved anyway.
        if (f != null && f.isFile()) {
            getUploadAttribute("signature").addUpload(f);
        }
        save(true, false);
    }

    public boolean isSigned() {
        return getUploadAttribute("signature").hasUploads();
    }

    public static boolean isSigned(long id) {
        // Checks the stored signature uploads directly by id, without loading the event.
        ArrayList<UploadItem> items = ThemisApplication.getInstance().getProject().getDatastorage().getUploadItems(id, "signature");
        return !items.isEmpty();
    }

    public void removeSignature(boolean save) {
        // Clears all signature uploads; passing false leaves the save to the caller.
        getUploadAttribute("signature").clear();
        if (save) {
            save();
        }
    }

    @Override
    public void postCreate() {
        // New events start with the current date and time.
        getDateAttribute("date").setDate(new Date());
    }

    public ArrayList<Long> getObservationIds() {
        // Two relation lookups: from the event to its histories, then from those histories to
        // their observations.
        ArrayList<Long> historyIds = app.getDatastorage().getRelationIds(getId(), "historyevent", false);
        return app.getDatastorage().getRelationIds(historyIds, "historyobservation", true);
    }

    public ArrayList<Long> getOpenTasks() {
        ArrayList<Long> result = new ArrayList<Long>();
        // The event date is the cut-off for the open-task query.
        Date refdate = getDateAttribute("date").getDate();
        Util.formatDate(refdate, Util.DATE_SQL, themis.getTimeZone());
        // Selects non-deleted observations with type id 1 or 4 that were created on or before the
        // event date and are either done after it or never done.
        List<DataRecord> recs = app.getDatastorage().executeQuery("SELECT o.idelement FROM tdtaEleObservation AS o INNER JOIN tdtaElement AS e ON (e.idelement=o.idelement) "
                + "WHERE o.idtype IN (1,4) "
                + " AND NOT e.deleted"
                + " AND o.creationdate <= " + Util.toSqlString(refdate, themis.getTimeZone())
                + " AND (o.donedate > " + Util.toSqlString(refdate, themis.getTimeZone())
                + " OR o.donedate IS NULL)", true).getResult();
        for (DataRecord rec : recs) {
            long id = rec.getLong("idelement");
            // Each candidate is brought to its state at this event, using its history for this
            // event or else the history before it, and is kept only if that state is not done.
            CmsObservation obs = (CmsObservation) themis.getProject().loadElement(id, themis.getProject().getUser());
            CmsHistory hist = obs.getHistory(this);
            if (hist != null) {
                obs.applyHistory(hist);
            } else {
                hist = obs.getHistoryBefore(this);
                obs.applyHistory(hist);
            }
            if (!obs.isDone()) {
                result.add(obs.getId());
            }
        }
        return result;
    }

    /**
     * Gibt für ein Event eine Liste der IDs der geplanten Observations zurück.
     */
    public ArrayList<Long> getPlannedObservationIds() {
        return (ArrayList<Long>) getRelationAttribute("plannedobservations").getElementIds(false);
    }

    public void addModifiedElement(CmsElement e) {
        // Company elements call this on save while this is the project's current event.
        getRelationAttribute("modifiedelements").add(e);
    }

    public ArrayList<Long> getModifiedElementIds() {
        ArrayList<Long> ids = new ArrayList<Long>();
        ids.addAll(getRelationAttribute("modifiedelements").getElementIds());
        return ids;
    }

    public boolean isModifiedWithinEvent(long id) {
        // Tells whether an element id was recorded among this event's modified elements.
        return getRelationAttribute("modifiedelements").getElementIds().contains(id);
    }

    /**
     * Liefert für dieses Event einige Statistiken. Eventuell noch sinnvoll um
     * weitere zu ergänzen.
     */
    public Properties getEventStatistics() {
        Properties props = new Properties();
        ArrayList<Long> obsIds = getObservationIds();

        // Counts this event's observations per type id and stores them as obs.type<id>; for
        // example, three observations of type 2 give obs.type2=3.
        List<DataRecord> recs = themis.getProject().getDatastorage().executeQuery("SELECT idtype AS idtype, count(idtype) AS count"
                + " FROM tdtaEleObservation"
                + " WHERE idelement IN " + Util.toSqlString(obsIds, false)
                + " GROUP BY idtype", true).getResult();
        for (DataRecord rec : recs) {
            props.setProperty("obs.type" + rec.get("idtype"), rec.get("count"));
        }
        // obs.created is the number of these observations whose earliest event is this one.
        props.setProperty("obs.created", Long.toString(getCreatedObservationIds().size()));
        return props;
    }

    public ArrayList<Long> getCreatedObservationIds() {
        // Keeps only the observations whose earliest event is this event.
        HashMap<Long, Long> firstEventIds = getFirstEvent(getObservationIds());
        ArrayList<Long> createdObservationIds = new ArrayList<Long>();
        for (long idObs : firstEventIds.keySet()) {
            if (firstEventIds.get(idObs) == getId()) {
                createdObservationIds.add(idObs);
            }
        }
        return createdObservationIds;
    }

    /**
     * Maps each observation id to the id of its earliest event by joining the observation-history
     * and history-event relations with the event table.
     */
    private HashMap<Long, Long> getFirstEvent(ArrayList<Long> obsIds) {
        String sql = "SELECT "
                + " r1.elementto AS idObservation "
                + ",r1.elementfrom AS idHistory "
                + ",r2.elementTo AS idEvent "
                + ",event.date AS eventdate "
                + ",event.timehours AS eventhours "
                + " FROM tdtaRelation AS r1 "
                + " INNER JOIN tdtaRelation AS r2 ON (r1.elementfrom=r2.elementfrom AND r2.relationcode='historyevent') "
                + " INNER JOIN tdtaEleEvent AS event ON (r2.elementto=event.idelement) "
                + " WHERE "
                + " r1.relationcode='historyobservation' "
                + " AND r1.elementto IN " + Util.toSqlString(obsIds, false)
                + " ORDER BY r1.elementto,event.date,event.timehours,event.idelement";
        // Rows are ordered by observation, then event date, hour and event id, so the first row
        // for each observation carries its earliest event.
        List<DataRecord> recs = themis.getProject().getDatastorage().executeQuery(sql, true).getResult();
        // id holds the observation of the previous row, and -1 means none yet. For example, rows
        // (7, event 20 on day 1), (7, event 21 on day 2) and (8, event 21) give 7→20 and 8→21.
        long id = -1;
        HashMap<Long, Long> observationFirstHistory = new HashMap<Long, Long>();
        for (DataRecord rec : recs) {
            if (rec.getLong("idobservation") != id) {
                observationFirstHistory.put(rec.getLong("idobservation"), rec.getLong("idevent"));
                id = rec.getLong("idobservation");
            }
        }
        return observationFirstHistory;
    }

}
