/*
 * Records one observation's state at one event. It links to an event and an observation, and
 * copies from them the description, the first responsible person, the due date, the done flag, the
 * event date and the hours. Histories are ordered by event date, then hour, then event id.
 * Removing or trashing the last history of an observation also removes or trashes that
 * observation, and restoring a history from trash restores it. The text rendering can list only
 * the attributes that differ from another history.
 */
package at.grid.themis.ontology.element;

import at.grid.cms.attribute.DateAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.settings.ThemisSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class CmsHistory extends ThemisElement {

    
    @Override
    public String getSummary() {        
        return getAttributeValue("description");
    }

    /**
     * Joins this history's title with the bracketed title of the first linked event, for example
     * "Crack [Visit 3]". The trim drops the trailing space when there is no event.
     */
    @Override
    public String getTitle() {
        String historyTitle = getAttributeValue("title");
        
        String eventTitle = "";
        if(!getRelationAttribute("event").isEmpty()) {
            eventTitle= "[" + getRelationAttribute("event").getFirstElementTitle() + "]";
        }
        String title = (historyTitle + " " + eventTitle).trim();
        
        // title should have max 250 characters
        if(title.length() > 250)
            title = historyTitle.substring(0, 240-eventTitle.length()) + " " + eventTitle;
        
        // After truncation the event title is kept whole and the history title is cut to 240 minus
        // its length: for "[E1]" that is 236 characters, plus a space and the 4-character bracket,
        // 241 in all.
        title = title.trim();
        
        // An empty combined title becomes "-".
        return "".equals(title)? "-" : title;
    }

    /**
     * Key is "eventId.observationId", so event 12 and observation 7 give "12.7".
     */
    public String getKey() {
        StringBuilder sb = new StringBuilder();
        sb.append(getEventId()).append(".").append(getObservationId());
                    
        return sb.toString();
    }

    public long getEventId() {
        return getRelationAttribute("event").getFirstElementId();
    }
    /**
     * Returns null unless the first event id is above zero. Otherwise the event is loaded for the
     * current user and cast to CmsEvent.
     */
    public CmsEvent getEvent() {
        long idEvent = getRelationAttribute("event").getFirstElementId();
        if(idEvent > 0) {
            return (CmsEvent) app.loadElement(idEvent, this.getCurrentUser() );
        } else
            return null;
    }

    public Date getEventDate() {
        return getDateAttribute("eventdate").getDate();
    }

    public long getObservationId() {
        return getRelationAttribute("observation").getFirstElementId();
    }

    /**
     * Clears each relation before adding, so afterwards the history links exactly one event and
     * one observation. The copied fields are a snapshot taken at call time; later edits to ev or
     * obs do not flow back. Both arguments are dereferenced, so neither may be null.
     */
    public void setEventAndObservation(CmsEvent ev, CmsObservation obs) {
        getRelationAttribute("event").clear();
        getRelationAttribute("event").add(ev);
        getRelationAttribute("observation").clear();
        getRelationAttribute("observation").add(obs);        
        
        setAttributeValue("description", obs.getAttributeValue("description"));
        getRelationAttribute("responsible").clear();
        getRelationAttribute("responsible").add(obs.getRelationAttribute("responsible").getFirstElement());
        
        getDateAttribute("duedate").setDate( ((DateAttribute)obs.getAttribute("duedate")).getDate());
        getBooleanAttribute("done").setValue(obs.getBooleanAttribute("done").isSet());
        getDateAttribute("eventdate").setDate( ev.getDateAttribute("date").getDate());
        getIntegerAttribute("timehours").setValue(ev.getIntegerAttribute("timehours").getIntValue());
        
    }


    /**
     * Builds a new list on each call that holds only the image items of the "files" upload
     * attribute.
     */
    public ArrayList<UploadItem> getImageUploadItems() {
        ArrayList<UploadItem> items = new ArrayList<>();
        for(UploadItem item: getUploadAttribute("files").getUploadItems()) {
            if( item.isImage())
                items.add(item);
            
        }
        return items;
    }
    public boolean hasImages() {
        return !getImageUploadItems().isEmpty();
    }

    /**
     * Before saving, stores the first responsible element's title as plain text. It also stamps
     * every upload item, using getAllUploadItems rather than getUploadItems, with the current
     * composed title as file info.
     */
    @Override
    protected void preSave() {
        setAttributeValue("responsibletxt", getRelationAttribute("responsible").getFirstElementTitle());
        for( UploadItem item : getUploadAttribute("files").getAllUploadItems() ) {
            item.setFileInfo( getTitle());
        }        
    }

    @Override
    protected void postRemove() {
        super.postRemove();

        CmsElementSummary obs = getRelationAttribute("observation").getFirstElement();
        if(obs != null) {
            CmsObservation ele = (CmsObservation)obs.getElement();
            if(ele != null) {
                // The observation is removed when its only remaining history is this one (matched
                // by id) or when it has none left. Otherwise it is saved.
                if(ele.getHistories().size() == 1 && ele.getHistories().get(0).getId() == getId())
                    ele.remove();
                else if(ele.getHistories().isEmpty())
                    ele.remove();
                else
                    ele.save();
            }
        }
    }
    
    @Override
    protected void postTrash() {
        super.postTrash();

        CmsElementSummary ele = getRelationAttribute("observation").getFirstElement();
        if(ele != null) {
            CmsObservation obs = (CmsObservation)ele.getElement();
            if(obs != null) {
                List<Long> historyIds = obs.getRelationAttribute("histories").getElementIds(false);
                // For example, ids [5] with this id 5 trash the observation, while [5, 9] keep it
                // and save instead.
                if(historyIds.isEmpty() || (historyIds.contains(this.getId()) && historyIds.size() == 1))
                    obs.moveToTrash();
                else
                    ele.save(); //remove relation to this element from observation
            }
        }
    }
    
    
    /**
     * Ties on both date and hour are broken by event id, and the higher id counts as later.
     */
    public boolean isLaterThan(CmsHistory h) {
        int later = isLaterThan(h.getDateAttribute("eventdate").getDate(), h.getIntegerAttribute("timehours").getIntValue());
        if(later == 0) //dates are the same
            return getEventId() > h.getEventId();
        else
            return later > 0;
    }

    public boolean isLaterThan(CmsEvent e) {
        int later = isLaterThan(e.getDateAttribute("date").getDate(), e.getIntegerAttribute("timehours").getIntValue());
        if(later == 0) //dates are the same
            return getEventId() > e.getId();
        else
            return later > 0;
    }
    
    /**
     * Returns 1, -1 or 0. It gives 0 when either date is missing, so both public overloads then
     * fall back to comparing event ids. Example: same date, this at 14 hours against 9, gives 1.
     */
    private int isLaterThan(Date dt, int hour) {
        if(dt != null && hasAttributeValue("eventdate")) {
            Date dtThis = getDateAttribute("eventdate").getDate();
            // Date.equals compares exact milliseconds, so two dates on the same day with different
            // times go to the after() branch.
            if(dtThis.equals(dt) ) { //dates are the same
                if( getIntegerAttribute("timehours").getIntValue() == hour)//time is also the same
                    return 0;
                return getIntegerAttribute("timehours").getIntValue() > hour ? 1 : -1 ; //later time later date :-)
            }
            return dtThis.after(dt)  ? 1 : -1 ; //later date :-)
        }
        return 0;
    }    

    public String toString(String lb1, String lb2) {
        return toString(lb1, lb2, null);
    }
    /**
     * Without compare, compareValue stays null, so every used attribute except title, repeat and
     * repeatunit is listed. With compare, only the values that differ are listed.
     */
    public String toString(String lb1, String lb2, CmsHistory compare) {
        
        ThemisSettings settings = ThemisApplication.getInstance().getSettings();
        ArrayList<ThemisAttribute> atts = new ArrayList<>();
        
         for( ThemisAttribute ta : settings.getObservationAttributes()) {
             if(ta.isUsed() && !"title".equals(ta.getId()) && !"repeat".equals(ta.getId()) && !"repeatunit".equals(ta.getId()) ) {
                 String value = getAttributeValue(ta.getCmsCode());
                 String compareValue = null;
                 if(compare != null)
                     compareValue = compare.getAttributeValue(ta.getCmsCode());
                 if(value == null || !value.equals(compareValue) )
                     atts.add(ta);
             }
             // The editor attribute is checked whether or not it is marked used, and it is added
             // when there is no compare or its value differs.
             if("editor".equals(ta.getId()) && (compare == null || !Objects.equals(compare.getAttributeValue(ta.getCmsCode()),  getAttributeValue(ta.getCmsCode()))))
                atts.add(ta);
        }
        
        String result = ThemisUtil.toString(this, lb1, lb2, true,atts, true);
        
        // With image support enabled, appends a bold localized "text.files" label followed by the
        // file names, each preceded by two spaces. When comparing, this is added only if this
        // history has files.
        if(settings.getImageForObservation()) {
            
            String fileinfo =  "<b>" + app.getResourceText("text.files", getCurrentUser().getCurrentLocale()) + ":</b>"; 
            for( UploadItem item : getUploadAttribute("files").getUploadItems()) {
                fileinfo += "  " + item.getName();
            }
            if(compare == null || getUploadAttribute("files").hasValue()) 
                result += fileinfo;
        }
        
        return result;
        
    }

    @Override
    protected void postUntrash() {
        super.postUntrash(); 
        // Restores the first linked observation from trash.
        List<CmsElementSummary> eles = getRelationAttribute("observation").getElements(true);
        if(eles != null && !eles.isEmpty())
            CmsElement.restoreFromTrash(eles.get(0));
    }

    
}
