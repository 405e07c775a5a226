/*
 * Resolves placeholders written as #!#key#!# or #!#key;value#!# in report template text into
 * strings or image uploads. The values come from the current report, project, event, form,
 * observation, history, location or a DataRecord row. Keys are first translated through alias
 * tables loaded from properties resources, then matched in one large switch; when that switch
 * yields null, values registered through addSpecialPlaceholder are used instead. The instance
 * carries state between calls: counters that step whenever the passed element id changes, the
 * upload list of the current row and an image numbering kept for the whole report. Rows must
 * therefore be resolved in report order, and the caller resets counters where numbering should
 * restart. Static helpers also find markers, rename them and turn sort parameters into lists of
 * qualified field names.
 */
package at.grid.themis.ontology.report;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsFormular;
import at.grid.themis.ontology.element.CmsFormularHistory;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.fx.formeditor.FormItem;
import at.grid.themis.ontology.signature.ThemisSignature;
import at.grid.util.ExtStringTokenizer;
import at.grid.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;

import javax.imageio.ImageIO;

import org.openide.util.Exceptions;

/**
 * One instance serves one report run: the constructor loads the mappings, then apply or
 * getPlaceholderContent is called for each template text and getPlaceholderUploads for each image
 * cell, all sharing the counters and numbering fields below.
 */
public class Placeholder {
    /**
     * Report whose fields feed the rep.* keys; the constructor replaces null by an empty CmsReport
     * so that rep.event can be read without a check, while setReportSpecification may still store
     * null, which the rep==null guards in the report cases cover.
     */
    CmsReport rep = null;
    String noEventMessage = "";
    
    /**
     * Application and project are fetched once at construction, so the project field keeps the
     * project that was current when this instance was created.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    
    /**
     * Alias table from template keys to canonical keys; filled by loadMapping(), including the
     * numbered copies of keys that contain #.
     */
    Properties mapping;
    /**
     * Canonical key to column name of the DataRecord rows; used by getPlaceholderSql and as
     * itemcode when a key falls back to the row because no element object was passed.
     */
    Properties mappingsql;
    
    /**
     * Extra values supplied by the caller; consulted only when the switch in
     * getPlaceholderContentValue returns null for a canonical key, keyed by that canonical key.
     */
    Properties specialPlaceholderValues = new Properties();
    
    /**
     * Set instead of thrown when a mapping file cannot be read, so construction completes; callers
     * check getExceptionMsg, whose value is a message key.
     */
    String exceptionMsg = null;
    Exception exception = null;
    
    /**
     * Each last-id and counter pair works together: the counter steps only when the passed element
     * id differs from the stored one, and the -1 start makes the first element count as 1.
     */
    long lastObservationId = -1;
    int observationCounter = 0;
    
    long lastLocationId = -1;
    int locationCounter = 0;
    
    long lastHistoryId = -1;
    int historyCounter = 0;
    
    /**
     * Steps together with locationCounter but has its own reset, so it can restart inside a group
     * while locationCounter runs on.
     */
    int locationCounterGrouping = 0;
    
    /**
     * Page number printed by rep.pagenumber; starts at 1 and is only changed through
     * setPagenumber.
     */
    int pagenumber = 1;
    
    /**
     * Mapping load failures are not thrown here but recorded in exceptionMsg and exception.
     */
    public Placeholder(CmsReport rep) {
        this.rep = rep;
        if(this.rep == null) this.rep = new CmsReport();            
        loadMapping();
    }
    
    /**
     * Merges the four alias files in order, so a key in a later file overrides the same key from
     * an earlier one, then expands every key containing # into thirty numbered copies. Example:
     * key a# with value b# adds a1=b1 through a30=b30, and the template key a# itself stays in the
     * table. The SQL mapping is loaded last into its own table; an IOException stops the remaining
     * loads and is recorded.
     */
    public final void loadMapping() {
        try {
            mapping = loadMapping("placeholder_mapping.properties");
            mapping.putAll(loadMapping("placeholder_mapping_v4.properties"));
            mapping.putAll(loadMapping("placeholder_mapping_param.properties"));
            mapping.putAll(loadMapping("placeholder_mapping_documents.properties"));
            for(String k : mapping.stringPropertyNames()) {
                if(k.indexOf("#")>=0) {
                    String v = mapping.getProperty(k);
                    // Each number from 1 to 30 replaces every # in both key and value, so a
                    // numbered key maps to a value carrying the same number.
                    for(int ii=1; ii<=30; ii++) {
                        mapping.put(k.replaceAll("#", Integer.toString(ii)), v.replaceAll("#", Integer.toString(ii)));
                    }
                }
            }
            mappingsql = loadMapping("placeholder-sql_mapping.properties");
        }
        catch(IOException ex) {
            exceptionMsg="error.read-placeholder-mapping";
            exception=ex;
        }
    }
    
    /**
     * Reads a properties resource from the package of Placeholder on the class path and closes the
     * stream after a successful load.
     */
    public static final Properties loadMapping(String propsFileName) throws IOException {
        Properties props = new Properties();
        InputStream in = Placeholder.class.getResourceAsStream(propsFileName);
        props.load(in);
        in.close();
        return props;
    }
    
    /**
     * Lists one template key per distinct canonical target, so aliases mapping to the same value
     * appear once; which alias is kept depends on the iteration order of the key set. The kept
     * keys are sorted in natural String order.
     */
    public ArrayList<String> getPlaceholderKeys() {
        ArrayList<String> phs = new ArrayList<>();
        ArrayList<String> keys = new ArrayList<>();
        for(String k : mapping.stringPropertyNames()) {
            if(!phs.contains(mapping.getProperty(k))) {
                keys.add(k);
                phs.add(mapping.getProperty(k));
            }
        }
        Collections.sort(keys);
        return keys;
    }
    
    /**
     * Renames a placeholder in content in three spellings: the wrapped form #!#old#!#, the old key
     * before = and the old key after =. Example: oldKey title and newKey #!#name#!# turn
     * #!#title#!# into #!#name#!# and #!#title=x into #!#name=x. Both keys are read as regular
     * expressions by replaceAll, so a . or $ in them keeps its regex meaning.
     */
    public static String replacePlaceholder(String content, String oldKey, String newKey) {
        // Markers inside newKey are stripped first so the renamed placeholder is not wrapped
        // twice.
        String replacekey  = newKey.replaceAll("#!#", "");
        content = content.replaceAll("#!#"+oldKey+"#!#", "#!#"+replacekey+"#!#");
        content = content.replaceAll("#!#"+oldKey+"=", "#!#"+replacekey+"=");
        content = content.replaceAll("="+oldKey+"#!#", "="+replacekey+"#!#");
        return content;
    }

    /**
     * Replaces one wrapped placeholder by value; the value is a regex replacement string, so $ and
     * backslash in it are interpreted by replaceAll.
     */
    public static String replaceWithContent(String content, String key, String value) {
        content = content.replaceAll("#!#"+key+"#!#", value);
        return content;
    }
    
    /**
     * Translates the key through the alias table, keeping it as given when no alias exists, then
     * returns its column name, or null when the SQL table has no entry.
     */
    public String getPlaceholderSql(String placeholder) {
        String ph = mapping.getProperty(placeholder, placeholder);
        return mappingsql.getProperty(ph);
    }
    
    /**
     * Collects the text between consecutive pairs of #!# markers, left to right. Example: a
     * #!#x#!# b #!#y;5#!# yields x and y;5. Markers are paired strictly in order, so an unmatched
     * final marker is ignored; duplicates are kept, and null content gives an empty list.
     */
    public static ArrayList<String> getPlaceholders(String content) {
        ArrayList<String> result = new ArrayList<>();
        if(content!=null) {
            int firstIndex=content.indexOf("#!#");
            // Searching from firstIndex+1 skips the opening marker; when firstIndex is -1 the loop
            // condition ends the scan whatever lastIndex is.
            int lastIndex=content.indexOf("#!#", firstIndex+1);
            while (firstIndex>=0 && lastIndex>firstIndex ) {
                result.add(content.substring(firstIndex+3, lastIndex));
                // The next opening marker is searched after the closing one, so text between two
                // placeholders is never taken as a key.
                firstIndex=content.indexOf("#!#", lastIndex+1);
                lastIndex=content.indexOf("#!#", firstIndex+1);
            }
        }
        return result;
    }

    /**
     * Special values persist until cleared, so a caller reusing the instance must clear or
     * overwrite them between uses.
     */
    public void clearSpecialPlaceholder() {
        specialPlaceholderValues.clear();
    }
    
    public void addSpecialPlaceholder(String key, String val) {
        specialPlaceholderValues.setProperty(key, val);
    }
    
    /**
     * Writes into the current report object; form histories already cached in forms keep the event
     * they were read with.
     */
    public void setEvent(CmsEvent ev) {
        rep.event=ev;
    }
    
    public void setReportSpecification(CmsReport rep) {
        this.rep=rep;
    }
    
    /**
     * Resets the observation, location and grouping counters only; historyCounter and the
     * last-seen ids stay, so if the next element passed has the same id as before it is not
     * counted and its counter reads 0.
     */
    public void resetCounter() {
        resetObservationCounter();
        resetLocationCounter();
        resetLocationCounterGrouping();
    }
    
    public void resetObservationCounter() {
        observationCounter = 0;
    }
    
    public void resetLocationCounter() {
        locationCounter = 0;
    }
    
    public void resetLocationCounterGrouping() {
        locationCounterGrouping = 0;
    }
    
    public void setPagenumber(int nr) {
        pagenumber = nr;
    }
    
    /**
     * Returned as text because it is substituted straight into the template.
     */
    public String getPagenumber() {
        return Integer.toString(pagenumber);
    }
    
    /**
     * Resolves each placeholder against the DataRecord row only, with no element objects, so
     * element-backed keys fall back to the row columns named in mappingsql. Null content becomes
     * an empty string, and a null text returns an empty string.
     */
    public String apply(String text, DataRecord item) {
        ArrayList<String> placeholders = getPlaceholders(text);
        String result = text;
        for(String ph : placeholders) {
            if(ph!=null && result!=null) {
                String phc =getPlaceholderContent(ph, (CmsLocation)null, (CmsObservation)null, (CmsHistory)null, item);
                
                // The key is part of the regex, so a . in it matches any character; the same holds
                // for every replaceAll on markers in this class.
                result = result.replaceAll("#!#"+ph+"#!#", phc==null ? "" : phc);
            }
        }
        return (result==null ? "" : result) ;
    }
    
    /**
     * Works like the row variant without any data source: only report, project, event, time and
     * special values can resolve. A null text yields no placeholders and is returned as null.
     */
    public String apply(String text) {
        ArrayList<String> placeholders = getPlaceholders(text);
        for(String ph : placeholders) {
            text = text.replaceAll("#!#"+ph+"#!#", getPlaceholderContent(ph, (CmsLocation)null, (CmsObservation)null, (CmsHistory)null));
        }
        return text;
    }
    
    /**
     * Resolves every placeholder first, then substitutes val for phKey under its canonical name
     * and finally strips any marker pair still left in the text.
     */
    public String applyAndFinalise(String text, String phKey, String val) {
        ArrayList<String> placeholders = getPlaceholders(text);
        for(String ph : placeholders) {
            text = text.replaceAll("#!#"+ph+"#!#", getPlaceholderContent(ph, (CmsLocation)null, (CmsObservation)null, (CmsHistory)null));
        }
        
        // The key is lower-cased for the alias lookup and the result is lower-cased too, so the
        // canonical form matches the switch keys.
        String ph = mapping.getProperty(phKey.toLowerCase(), phKey).toLowerCase();
        text = text.replaceAll("#!#"+phKey+"#!#", "#!#"+ph+"#!#");
        
        return removeUnusedPlaceholders(text.replaceAll("#!#"+ph+"#!#", val));
    }
    
    /**
     * Deletes every remaining #!#...#!# pair, so unresolved keys do not appear in the output.
     */
    public String removeUnusedPlaceholders(String text) {
        ArrayList<String> placeholders = getPlaceholders(text);
        for(String ph : placeholders) {
            text = text.replaceAll("#!#"+ph+"#!#", "");
        }
        return text;
    }
    
    /**
     * Cache of form histories by form alias for the life of this instance; a null history is
     * cached as well, an unknown alias is not.
     */
    HashMap<String,CmsFormularHistory> forms = new HashMap<>();
    
    /**
     * Resolves a form alias through the project and picks the history for the report's event, or
     * the latest history when the report has no event.
     */
    private CmsFormularHistory getFormByName(String name) {
        if(name==null) return null;
        if(forms.containsKey(name)) return forms.get(name);
        
        CmsFormular f = project.getFormByAlias(name);
        if(f==null) return null;
        
        CmsFormularHistory fh = null;
        if(rep.event!=null){
            fh = f.getFormHistory(rep.event);
        }
        else {
            fh = f.getLatestFormHistory();
        }
        forms.put(name, fh);
        
        return fh;
    }

    /**
     * Resolves placeholders for one table row with the given location, observation, history and
     * row data; cell content is trimmed before substitution. A placeholder of the shape
     * form.<alias>.<item>[.<action>][=<param>] ends the method, and its value is returned as the
     * whole result.
     */
    public String apply(String text, CmsLocation loc, CmsObservation obs, CmsHistory hist, DataRecord item) {
        ArrayList<String> placeholders = getPlaceholders(text);
        
        for(String ph : placeholders) {
            if(ph.startsWith("form.")) {
                // Example: form.survey.q3.check=A* gives paramKey form.survey.q3.check and
                // paramVal A*; the tokens then give form alias survey, item q3 and action check.
                int idx=ph.indexOf("=");
                String paramKey=ph;
                String paramVal="";
                if(idx>=0){
                    paramKey=ph.substring(0,idx);
                    if(idx<ph.length()) paramVal=ph.substring(idx+1);
                }

                ExtStringTokenizer tok=new ExtStringTokenizer(paramKey,".");
                // The first token is the literal form and is skipped.
                tok.nextToken();
                String formName = tok.nextToken();
                CmsFormularHistory fh=getFormByName(formName);
                // An unknown form alias or a form without history yields an empty result, and so
                // does an unknown item id.
                if(fh==null) return "";
                String itemId=tok.nextToken().trim();
                FormItem it = fh.getItemById(itemId);
                if(it==null) return "";
                String v = it.getValue();
                if(v==null) v="";
                // Without a fourth token the item value itself is returned, the same as for action
                // value; other actions give an empty string.
                String action=tok.nextTokenOrDefault(null);
                
                if(action==null) return v;
                
                switch(action.toLowerCase()) {
                    case "value":
                        return v;
                    case "check":
                        // The check action returns a checked or an empty ballot box. With no
                        // parameter, an item value of x in either case counts as checked; a
                        // parameter ending in * checks by prefix, so A* checks Abc; otherwise the
                        // value must equal the parameter exactly.
                        if("".equals(paramVal)) return v.equalsIgnoreCase("x") ? "\u2611" : "\u2610";
                        if(paramVal.endsWith("*")) return v.startsWith(paramVal.substring(0,paramVal.length()-1)) ? "\u2611" : "\u2610";
                        return v.equals(paramVal) ? "\u2611" : "\u2610";
                    default:
                        return "";
                }
            }
        
            // getPlaceholderContent replaces a null value by a special value or an empty string,
            // so trim is applied to a string.
            String cellContent = getPlaceholderContent(ph, loc, obs, hist, item);
            cellContent=cellContent.trim();
            
            // quoteReplacement keeps $ and backslash in the cell content literal instead of
            // treating them as group references.
            text = text.replaceAll("#!#"+ph+"#!#", Matcher.quoteReplacement(cellContent));
        }
        return text;
    }
    
    /**
     * Convenience overloads pass null for every source they do not take, so only the sources given
     * can resolve.
     */
    public String getPlaceholderContent(String placeholder) {
        return getPlaceholderContent(placeholder, (CmsLocation)null, (CmsObservation)null, (CmsHistory)null, (DataRecord)null);
    }
    
    public String getPlaceholderContent(String placeholder, String key, String val) {
        return getPlaceholderContent(placeholder, (CmsLocation)null, (CmsObservation)null, (CmsHistory)null, (DataRecord)null);
    }
    
    public String getPlaceholderContent(String placeholder, DataRecord item) {
        return getPlaceholderContent(placeholder, (CmsLocation)null, (CmsObservation)null, (CmsHistory)null, item);
    }
    
    public String getPlaceholderContent(String placeholder, CmsLocation loc, CmsObservation obs, CmsHistory hist) {
        return getPlaceholderContent(placeholder, loc, obs, hist, (DataRecord)null);
    }
    
    public String getPlaceholderLabel(String placeholder) {
        return placeholder;
    }
    
    /**
     * Returns the canonical lower-case key for a placeholder after dropping any ;value part; used
     * to find the setting attribute behind an entry of an attribute list.
     */
    public String getTranslatedPlaceholderKey(String ph) {
        String phKey = getPlaceholderKey(ph);
        return mapping.getProperty(phKey.toLowerCase(), phKey).toLowerCase();
    }
    

    /**
     * Splits the placeholder into key and optional value, maps the key to its canonical lower-case
     * name and asks getPlaceholderContentValue with label set to false. A null answer means the
     * switch did not handle the key, and the special values are used with an empty default. With
     * value label the result is prefixed by the reference label, for example Title: Roof.
     */
    public String getPlaceholderContent(String placeholder, CmsLocation loc, CmsObservation obs, CmsHistory hist, DataRecord item) {
        String phKey = getPlaceholderKey(placeholder);
        String phVal = getPlaceholderValue(placeholder, "");
        if("bez".equals(phVal)) phVal = "label"; // translate to English
        else if("zeile".equals(phVal)) phVal="row"; // translate to English
        
        String ph = mapping.getProperty(phKey.toLowerCase(), phKey).toLowerCase();
        
        String v = getPlaceholderContentValue(ph, phVal, loc, obs, hist, item, false);
        if(v==null) v = specialPlaceholderValues.getProperty(ph, "");
        
        // Label mode is skipped for empty values so an empty field does not print a bare label,
        // and an empty label leaves the value alone.
        if("label".equalsIgnoreCase(phVal) && !"".equals(v))  {
            String lbl = new PlaceholderReference(v, ph).getLabel();
            return lbl+("".equals(lbl) ? "" : ": ")+v;
        }
        else return v;
    }
    
    /**
     * Maps a canonical key to its text. Each call first advances the element counters and, on a
     * change of element, rebuilds the current upload list; then a switch picks the source.
     * Element-backed keys read the passed element and, without one, the row column named in
     * mappingsql. With label set, most keys return the key or a fixed name instead of a value.
     * Null means the key is not handled here.
     */
    private String getPlaceholderContentValue(String ph, String phVal, CmsLocation loc, CmsObservation obs, CmsHistory hist, DataRecord item, boolean label) {
        
        // attributes;a,b,c prints one line label: value per listed key, mapping each entry and
        // resolving it recursively without a value part; entries that resolve to null or empty are
        // left out. The recursive calls see the same elements, so the counters do not step again.
        if("attributes".equals(ph) && phVal!=null) {
            String[] attPhs=phVal.split(",");
            StringBuilder sb=new StringBuilder();
            for(String attPh : attPhs) {
                String attPhMapped = mapping.getProperty(attPh.toLowerCase(), attPh).toLowerCase();
                String result = getPlaceholderContentValue(attPhMapped, null, loc, obs, hist, item, label);
                String lbl = new PlaceholderReference(result, attPhMapped).getLabel();
                
                if(result!=null && !"".equals(result)) {
                    if(sb.length()>0) sb.append("\n");
                    sb.append(lbl+": "+result);
                }
            }
            return sb.toString();
        }
        
        boolean updateUploads = false;
        
        // Counters step on a change of id, not per distinct element: locations with ids 5, 5, 7, 5
        // give locationCounter 1, 1, 2, 3. Any placeholder resolved for a row advances them, so
        // the first placeholder resolved in a row does the counting.
        if(loc!=null && loc.getId()!=lastLocationId) {
            updateUploads = true;
            locationCounter++;
            locationCounterGrouping++;
            lastLocationId=loc.getId();
        }
        
        if(obs!=null && obs.getId()!=lastObservationId) {
            updateUploads = true;
            observationCounter++;
            lastObservationId=obs.getId();
        }
        
        // Without an explicit history, the observation's latest history is used for history keys
        // and for the image lookup.
        if(hist==null && obs!=null) {
            hist = obs.getLatestHistory();
        }
        
        // A change of history also refreshes the upload list, since observation images are looked
        // up per history.
        if(hist!=null && hist.getId()!=lastHistoryId) {
            updateUploads = true;
            historyCounter++;
            lastHistoryId=hist.getId();
        }
        
        // The upload list holds the images of the current observation and history followed by
        // those of the location. Numbering each one here gives the images their report-wide
        // numbers in first-seen order, which obs.image-numbers reads later.
        if(updateUploads) {
            currentUploadItems.clear();
            currentUploadItems.addAll(ExportUtil.getObservationImages(rep, obs, hist));
            currentUploadItems.addAll(ExportUtil.getLocationImages(rep, loc));
            
            for(UploadItem upload : currentUploadItems) {
                getImageNumber(upload);
            }
        }
        
        // PLAN NAME
        CmsPlan plan = null;
        String planfile = null;
        if(loc!=null) {
            plan = loc.getPlan();
            if(plan != null) planfile = plan.getCurrentPlanfileName();
        }
        
        // Column for the DataRecord fallback; when the key has no SQL mapping it is null and the
        // fallback gives an empty string.
        String itemcode = mappingsql.getProperty(ph);
        
        String attcode = null;
        long obsType = -1;
        CmsElement ele = null;
        long groupid = -1;

        // Project keys return empty text when the project has no project element.
        CmsElement projectEle = project.getProjectElement();
        
        switch(ph) {
            // Project keys answer label requests with the key itself, while the report keys below
            // answer them with an empty string.
            case "rep.project-number":
                return label ? ph : (projectEle==null ? "" : projectEle.getAttributeValue("projectnumber"));
            case "rep.project-location":
                return label ? ph : (projectEle==null ? "" : projectEle.getAttributeValue("projectlocation"));
            case "rep.project-client":
                return label ? ph : (projectEle==null ? "" : projectEle.getAttributeValue("customer"));
            case "rep.project-title":
                return label ? ph : (projectEle==null ? "" : projectEle.getAttributeValue("projecttitle"));
            case "rep.project-description":
                return label ? ph : (projectEle==null ? "" : projectEle.getAttributeValue("info"));
            case "rep.project-photo":
            case "rep.project-logo":
                return label ? ph : ("");
            // Report header fields return empty text for a null report and for label requests.
            case "rep.report-title":
                return (rep==null ? "" : (label ? "" : rep.protTitel));
            case "rep.report-number":
                return (rep==null ? "" : (label ? "" : rep.protNummer));
            case "rep.report-date":
                return (rep==null ? "" : (label ? "" : rep.protDatum));
            // The report date is re-formatted as ISO; when protDatum cannot be parsed in the
            // application time zone, the stored text is returned unchanged. The datefile variant
            // below works the same way with the file-name format.
            case "rep.report-dateiso": {
                if(rep==null) return "";
                Date dt = Util.parseDate(rep.protDatum, app.getTimeZone());
                return (dt==null ? rep.protDatum : Util.formatDate(dt, Util.DATE_ISO,app.getTimeZone()));
            }
            case "rep.report-datefile": {
                if(rep==null) return "";
                Date dt = Util.parseDate(rep.protDatum, app.getTimeZone());
                return (dt==null ? rep.protDatum : Util.formatDate(dt, Util.DATE_FILE,app.getTimeZone()));
            }
            case "rep.report-author":
                return (rep==null ? "" : (label ? "" : rep.protVerfasser));
            case "rep.report-version":
                return (rep==null ? "" : (label ? "" : rep.protVersion));
            case "rep.report-distribution":
                return (rep==null ? "" : (label ? "" : rep.protVerteiler));
            case "rep.report-distribution2":
                return (rep==null ? "" : (label ? "" : rep.protKenntnis));
            case "rep.report-signature1":
            case "rep.report-signature2":
                return "";
            // Event keys return the report's no-event text when no event is set, even in label
            // mode.
            case "rep.event-date":
                return (rep.event==null ? rep.textNoEvent : (label ? "" : Util.formatDate(rep.event.getDateAttribute("date").getDate(), Util.DATE_READ,project.getTimeZone())));
            case "rep.event-title":
                return (rep.event==null ? rep.textNoEvent : (label ? "" : rep.event.getAttributeValue("title")));
            case "rep.event-comment":
                return (rep.event==null ? rep.textNoEvent : (label ? "" : rep.event.getAttributeValue("comment")));
            case "rep.event-place":
                return (rep.event==null ? rep.textNoEvent : (label ? "" : rep.event.getAttributeValue("place")));
            case "rep.event-time":
                return (rep.event==null ? rep.textNoEvent : (label ? "" : rep.event.getAttributeValue("time")));
            case "rep.event-participant":
                return (rep.event==null ? rep.textNoEvent : (label ? "" : rep.event.getAttributeValue("participants")));
            case "rep.event-signature":
                return "";
            case "rep.eventlist":
                return (label ? "" : 
                        ( (rep.event==null ? rep.textNoEvent : (label ? "" : rep.event.getAttributeValue("participants")))
                        )
                        );
            // The current time is formatted in the project time zone, in read, ISO or file-name
            // style, as date only or with time.
            case "rep.now-date":
                return (label ? "" : Util.formatDate(new Date(), Util.DATE_READ, project.getTimeZone()));
            case "rep.now-dateiso":
                return (label ? "" : Util.formatDate(new Date(), Util.DATE_ISO, project.getTimeZone()));
            case "rep.now-datefile":
                return (label ? "" : Util.formatDate(new Date(), Util.DATE_FILE, project.getTimeZone()));
            case "rep.now-datetime":
                return (label ? "" : Util.formatDate(new Date(), Util.DATETIME_READ, project.getTimeZone()));
            case "rep.now-datetimeiso":
                return (label ? "" : Util.formatDate(new Date(), Util.DATETIME_ISO, project.getTimeZone()));
            case "rep.now-datetimefile":
                return (label ? "" : Util.formatDate(new Date(), Util.DATETIME_FILE, project.getTimeZone()));
            case "rep.pagenumber":                
                return (label ? "" : getPagenumber());
                        
            // phVal lists attributes to leave out, comma-separated. Each name is looked up as
            // b.<name>, the first four characters of the canonical key (the obs. prefix) are
            // dropped, and the part after the first dash is taken as the code. Example: if b.title
            // maps to obs.observation-title, this leaves observation-title and code title. The CMS
            // code of that setting attribute is passed on, or the raw name when no attribute is
            // found.
            case "obs.attributes":
                
                List<String> ignoreAtts = new ArrayList<>();
                List<String> ignoreAttsCms = new ArrayList<>();
                if(phVal!=null && !"".equals(phVal)) {
                    ignoreAtts.addAll(Arrays.asList(phVal.split(",")));
                    for(String att : ignoreAtts) {
                        
                        String trans=getTranslatedPlaceholderKey("b."+att);
                        String[] attCodes = trans.substring(4).split("-");
                        
                        String attCode = attCodes[0];
                        if(attCodes.length>1) attCode = attCodes[1];
                        ThemisAttribute obsAtt = app.getSettings().getObservationAttribute(attCode);
                        ignoreAttsCms.add(obsAtt==null ? att : obsAtt.getCmsCode());
                    }
                }
                if(obs!=null) return obs.toStringWithIgnoreString("", "\n", true, ignoreAttsCms);
                return "";
            case "obs.uuid":
                if(label) return "UUID";
                // The row fallback applies only when no observation was passed; a passed
                // observation always takes precedence.
                return obs==null ? (item==null || itemcode==null ? "" : item.getString(itemcode)) : obs.getUUID().toString();
            case "obs.id":
                if(label) return "ID";
                return obs==null ? (item==null || itemcode==null ? "" : item.getString(itemcode)) : Long.toString(obs.getId());
            case "obs.creator":
                if(label) return ph;
                return obs==null ? (item==null || itemcode==null ? "" : item.getString(itemcode)) : obs.getAttributeValue("meta_iduser_name");
            case "obs.observation-creationdate":
                if(label) return ph;
                return obs==null ? (item==null || itemcode==null ? "" : item.getString(itemcode)) : Util.formatDate(obs.getDateAttribute("creationdate").getDate(), Util.DATE_READ, app.getTimeZone());
            case "obs.observation-systemcreationdate":
                if(label) return ph;
                return obs==null ? (item==null || itemcode==null ? "" : item.getString(itemcode)) : Util.formatDate(obs.getDateAttribute("meta_created").getDate(), Util.DATE_READ, app.getTimeZone());
            case "obs.observation-systemcreationtime":
                if(label) return ph;
                return obs==null ? (item==null || itemcode==null ? "" : item.getString(itemcode)) : Util.formatDate(obs.getDateAttribute("meta_created").getDate(), Util.DATETIME_READ, app.getTimeZone());
            // The counter value after the step made at the top of this method for the current
            // observation.
            case "obs.counter":
                if(label) return ph;
                return Integer.toString(observationCounter);
            case "obs.observation-number":
            case "obs.observation-type":
            case "obs.observation-title":
            case "obs.observation-observationtype":
            case "obs.observation-donedate":
                if(label) return ph;
                // The part after obs.observation- is the attribute code, so obs.observation-title
                // reads attribute title.
                attcode = ph.substring("obs.observation-".length());
                return obs==null ? (item==null || itemcode==null ? "" : item.getString(itemcode)) : obs.getAttributeValue(attcode);
            case "obs.history-title":
            case "obs.history-code":
            case "obs.history-freetext1":
            case "obs.history-freetext2":
            case "obs.history-freetext3":
            case "obs.history-langtext1":
            case "obs.history-langtext2":
            case "obs.history-topic":
            case "obs.history-priority":
            case "obs.history-float1":
            case "obs.history-float2":
            case "obs.history-float3":
            case "obs.history-float4":
            case "obs.history-quantity":
            case "obs.history-description":
            case "obs.history-measure":
            case "obs.history-responsible":
            case "obs.history-eventdate":
                if(label) return ph;
                // The part after obs.history- is the attribute code of the history, read from the
                // explicit or latest history.
                attcode = ph.substring("obs.history-".length());
                return hist==null ? (item==null || itemcode==null ? "" : item.getString(itemcode)) : hist.getAttributeValue(attcode);
            case "obs.history-event":
                if(label) return ph;
                // A dash marks a missing history, and an empty string marks a history without
                // event.
                return (hist==null ? "-" : (hist.getEvent()==null ? "" : hist.getEvent().getTitle()));
            case "obs.history-event-title":
                if(label) return ph;
                return (hist==null ? "-" : (hist.getEvent()==null ? "" : hist.getEvent().getEventTitle()));
            case "obs.history-event-participants":
                if(label) return ph;
                return (hist==null ? "-" : (hist.getEvent()==null ? "" : hist.getEvent().getAttributeValue("participants", attcode)));
            case "obs.history-duedate":
                if(label) return ph;
                // Info-type observations and calls without an observation give no due date; the
                // row fallback below is reached only when an observation is given but has no
                // history.
                if(obs==null || (obs.getKeyAttribute("type").getId()==CmsObservation.TYPE_INFO)) return "";
                return hist==null ? (item==null || itemcode==null ? "" : item.getString(itemcode)) : hist.getAttributeValue("duedate");
            case "obs.history-done":
                if(label) return ph;
                if(obs==null) return "";
                obsType = obs.getKeyAttribute("type").getId();
                // Check and info observations show no status; otherwise the report's done or open
                // text is chosen by the done flag of the history.
                if(obsType==CmsObservation.TYPE_CHECK || obsType==CmsObservation.TYPE_INFO) return "";
                return hist==null ? (item==null || itemcode==null ? "" : item.getString(itemcode)) : 
                        (hist.getBooleanAttribute("done").isSet() ? rep.textStatusDone : rep.textStatusOpen);
            // Event dates of all histories, formatted for reading and joined with comma and space;
            // histories without a date are skipped.
            case "obs.histories-dates":
                if(label) return ph;
                if(obs==null) return "";
                List<CmsElement> hists = obs.getHistories();
                ArrayList<String> dates = new ArrayList<> ();
                for(CmsElement h : hists) {
                     Date dt=h.getDateAttribute("eventdate").getDate();
                     if(dt!=null) dates.add(Util.formatDate(dt, Util.DATE_READ,ThemisApplication.getInstance().getTimeZone()));
                }
                return Util.toString(dates, ", ");
            case "obs.histories-count":
                if(label) return ph;
                return obs==null ? "" : Integer.toString(obs.getHistories().size());
             
            // Uses the same exclusion scheme as obs.attributes, but names are looked up as
            // g.<name>, and only a canonical key starting with obs.location- has those 13
            // characters removed; otherwise the raw name is split.
            case "obs.location-attributes":
                
                ignoreAtts = new ArrayList<>();
                ignoreAttsCms = new ArrayList<>();
                if(phVal!=null && !"".equals(phVal)) {
                    ignoreAtts.addAll(Arrays.asList(phVal.split(",")));
                    for(String att : ignoreAtts) {
                        
                        String trans=getTranslatedPlaceholderKey("g."+att);
                        String[] attCodes = (trans.startsWith("obs.location-") ? trans.substring(13) : att).split("-");
                        
                        String attCode = attCodes[0];
                        if(attCodes.length>1) attCode = attCodes[1];
                        ThemisAttribute locAtt = app.getSettings().getLocationAttribute(attCode);
                        ignoreAttsCms.add(locAtt==null ? att : locAtt.getCmsCode());
                    }
                }

                if(loc!=null) return loc.toStringWithIgnoreString("", "\n", true, ignoreAttsCms);
                return "";
            case "obs.location-systemcreationdate":
                if(label) return ph;
                return loc==null ? (item==null || itemcode==null ? "" : item.getString(itemcode)) : Util.formatDate(loc.getDateAttribute("meta_created").getDate(), Util.DATE_READ, app.getTimeZone());
            case "obs.location-systemcreationtime":
                if(label) return ph;
                return loc==null ? (item==null || itemcode==null ? "" : item.getString(itemcode)) : Util.formatDate(loc.getDateAttribute("meta_created").getDate(), Util.DATETIME_READ, app.getTimeZone());
            case "obs.location-creationdate":
                if(label) return ph;
                return loc==null ? (item==null || itemcode==null ? "" : item.getString(itemcode)) : Util.formatDate(loc.getDateAttribute("meta_created").getDate(), Util.DATE_READ, app.getTimeZone());
            // Both location counters step together at the top of this method; only their resets
            // differ.
            case "obs.location-counter":
                if(label) return ph;
                return Integer.toString(locationCounter);
            case "obs.location-counter-grouping":
                if(label) return ph;
                return Integer.toString(locationCounterGrouping);
            case "obs.location-number":
            case "obs.location-prenumber":
            case "obs.location-postnumber":
            case "obs.location-title":
            case "obs.location-locationgroup":
            case "obs.location-barcode":
            case "obs.location-code2":
            case "obs.location-text3":
            case "obs.location-text4":
            case "obs.location-list1":
            case "obs.location-list2":
            case "obs.location-code":
            case "obs.location-longtext1":
            case "obs.location-longtext2":
            case "obs.location-longtext3":
            case "obs.location-longtext4":
            case "obs.location-list3":
            case "obs.location-list4":
            case "obs.location-description":
            case "obs.location-quantity":
            case "obs.location-boolean1":
            case "obs.location-boolean2":
            case "obs.location-boolean3":
            case "obs.location-boolean4":
                if(label) return ph;
                attcode = ph.substring("obs.location-".length());
                return loc==null ? (item==null || itemcode==null ? "" : item.getString(itemcode)) : loc.getAttributeValue(attcode);
            case "obs.location-buildingtitle":
                if(label) return ph;
                attcode = ph.substring("obs.location-".length());
                return loc==null ? (item==null || itemcode==null ? "" : item.getString(itemcode)) : loc.getBuildingTitle();
            case "obs.location-date1":
            case "obs.location-date2":
            case "obs.location-date3":
            case "obs.location-date4":
                if(label) return ph;
                attcode = ph.substring("obs.location-".length());
                // Date fields fall back to the row column formatted as a readable date in the
                // project time zone, unlike text fields, which take the column as a string.
                return loc==null ? (item==null || itemcode==null ? "" : item.getDateAsString(itemcode,project.getTimeZone(), Util.DATE_READ)) : loc.getAttributeValue(attcode);
            case "obs.location-uuid":
                if(label) return ph;
                return loc==null ? (item==null || itemcode==null ? "" : item.getString(itemcode)) : loc.getUUID().toString();
            case "obs.location-id":
                if(label) return "G-ID";
                return loc==null ? (item==null || itemcode==null ? "" : item.getString(itemcode)) : Long.toString(loc.getId());
            case "obs.location-fullnumber":
                if(label) return ph;
                return loc==null ? (item==null || itemcode==null ? "" : item.getString(itemcode)) : loc.getFullNumber();
            case "obs.location-plan":
                if(label) return ph;
                // Plan title of the location's plan; with no location, or a location without plan,
                // the row column plantitle is used when a row is given.
                return (plan==null ? (item==null ? "" : item.getString("plantitle")) : plan.getTitle());
            case "obs.location-plansnippet":
                return "";
            case "obs.location-plan-file":
                if(label) return ph;
                return (planfile==null ? "" : planfile);
            case "obs.location-plan-x":
                if(label) return ph;
                // Coordinates are given only when a plan was found, which requires a location, so
                // the position of the passed location is read.
                return (plan==null ? "" : Double.toString(loc.getPosition().getPoint().getX()));
            case "obs.location-plan-y":
                if(label) return ph;
                return (plan==null ? "" : Double.toString(loc.getPosition().getPoint().getY()));
            case "obs.location-plansnippet-per-location":
                return "";
            // Group keys read the first related locationgroup of the location, or the
            // idlocationgroup column of the row, and fetch an attribute of that group element from
            // the data storage.
            case "obs.location-locationgroup-full":
                if(loc!=null) {
                    groupid = loc.getRelationAttribute("locationgroup").getFirstElementId();
                    return project.getDatastorage().getElementAttribute(groupid, "groupfullname");
                }
                else if(item!=null) {
                    groupid = Util.parseLong(item.getString("idlocationgroup"), -1);
                    return project.getDatastorage().getElementAttribute(groupid, "groupfullname");
                }
                return "";         
            case "obs.location-locationgroup1":
            case "obs.location-locationgroup2":
            case "obs.location-locationgroup3":
                groupid = -1;
                if(loc!=null) {
                    groupid = loc.getRelationAttribute("locationgroup").getFirstElementId();
                }
                else if(item!=null) {
                    groupid = Util.parseLong(item.getString("idlocationgroup"), -1);
                }
                else return "";
                // groupfullid holds group ids from the top down, separated by dots, and the level
                // is the last character of the key. Example: groupfullid 12.40.77 with key
                // obs.location-locationgroup2 reads the title of element 40; level 3 on a
                // two-level id gives an empty string.
                String idsStr = project.getDatastorage().getElementAttribute(groupid, "groupfullid");
                String[] ids = idsStr.split("\\.");
                int level = Util.parseInt(ph.substring(ph.length()-1), 0);
                if(level<=0 || level>ids.length) return "";
                groupid = Util.parseLong(ids[level-1], -1);
                return project.getDatastorage().getElementAttribute(groupid, "title");
            case "obs.location-locationgroup-chapter":
                if(loc!=null) {
                    groupid = loc.getRelationAttribute("locationgroup").getFirstElementId();
                    return project.getDatastorage().getElementAttribute(groupid, "chapter");
                }
                else if(item!=null) {
                    groupid = Util.parseLong(item.getString("idlocationgroup"), -1);
                    return project.getDatastorage().getElementAttribute(groupid, "chapter");
                }
                return "";
            case "obs.location-locationgroup-description":
                if(loc!=null) {
                    groupid = loc.getRelationAttribute("locationgroup").getFirstElementId();
                    return project.getDatastorage().getElementAttribute(groupid, "description");
                }
                else if(item!=null) {
                    groupid = Util.parseLong(item.getString("idlocationgroup"), -1);
                    return project.getDatastorage().getElementAttribute(groupid, "description");
                }
                return "";
            case "obs.location-dimwidth":
            case "obs.location-dimheight":
            case "obs.location-dimdiameter":
            case "obs.location-dimarea":
                if(label) return ph;
                attcode = ph.substring("obs.location-".length());
                // Dimension keys have no row fallback and return empty text without a location.
                return loc==null ? "" :  loc.getAttributeValue(attcode);
            // These image keys give no text here; their files are served by getPlaceholderUploads,
            // and numbered image keys are handled in the default branch.
            case "obs.image-number":
            case "obs.image-comment":
            case "obs.image-info":
            case "obs.image-file":
            case "obs.image-dummy":
                return "";
            
            // Lists the report-wide numbers of the current row's images, compressed into ranges.
            // Example: 5, 1, 2, 3, 8, 9 sort to 1, 2, 3, 5, 8, 9 and print as 1-3, 5, 8, 9, since
            // a run of exactly two prints as two numbers. No images gives -, and uploads that
            // getImageNumber does not number contribute -1.
            case "obs.image-numbers":
                
                ArrayList<Integer> numbers = new ArrayList<>();
                for(UploadItem upload : currentUploadItems) {
                    numbers.add(getImageNumber(upload));
                }
                if(numbers.isEmpty()) return "-";
                Collections.sort(numbers);
                
                // Each range grows while the next sorted number is exactly one above its end; a
                // repeated number starts a new range.
                ArrayList<NumberRange> ranges = new ArrayList<>();
                NumberRange currentRange = new NumberRange(numbers.get(0));
                for(int ii=1; ii<numbers.size(); ii++) {
                    if(!currentRange.check(numbers.get(ii))) {
                        ranges.add(currentRange);
                        currentRange=new NumberRange(numbers.get(ii));
                    }
                }
                // The last open range is added after the loop, because the loop adds a range only
                // when the next one starts.
                ranges.add(currentRange);
                
                StringBuilder sbRange=new StringBuilder();
                boolean firstRange=true;
                for(NumberRange range : ranges) {
                    if(!firstRange) {
                        sbRange.append(", ");
                    }
                    sbRange.append(range.toString());
                    firstRange=false;
                }
                return sbRange.toString();
                
            case "obs.document-summary":
                ele=obs;
                // fall through: the location is used when no observation is given
            case "obs.location-document-summary":
                // ele is still null when this case is entered directly or when no observation was
                // passed; then the location is used. The summary is the titles of the infos
                // relation, one per line.
                if(ele==null) ele=loc;
                if(label) return ph;
                if(ele!=null) {
                    StringBuilder sb=new StringBuilder();
                    boolean first=true;
                    for(CmsElementSummary e : ele.getRelationAttribute("infos").getElements()) {
                        if(!first) sb.append("\n");
                        sb.append(e.getTitle());
                        first=false;
                    }
                    return sb.toString();
                }
                return "";
                
            case "obs.document-documenttype":
            case "obs.document-title":
            case "obs.document-date":
            case "obs.document-comment":
                return "";
                
            case "obs.history-dummy":
            case "obs.observation-dummy":
            case "obs.rowheight":
            case "obs.pagebreak":
            case "obs.pagebreak-2":
            case "obs.pagebreak-3":
            case "obs.pagebreak-4":    
            case "obs.repeat":
                return "";
            default:
                // Contact keys read the first element of the observation's responsible relation.
                // Without an observation they take the responsible column of the row, an
                // observation without a contact gives empty text, and unknown obs.contact variants
                // fall through to null.
                if(ph.startsWith("obs.contact")) {
                    if(obs==null) {
                        if(label) return ph;
                        return item==null ? "" : item.getString("responsible");
                    }
                    
                    CmsElementSummary contact=obs.getRelationAttribute("responsible").getFirstElement();
                    if(contact==null) return "";
                    
                    CmsElement e=contact.getElement();
                    
                    switch(ph) {
                        case "obs.contact":
                            if(label) return ph;
                            return e.getTitle();
                        case "obs.contact-name":
                            if(label) return ph;
                            return e.getAttributeValue("name");
                        case "obs.contact-email":
                            if(label) return ph;
                            return e.getAttributeValue("email");
                        case "obs.contact-tel":
                            if(label) return ph;
                            return e.getAttributeValue("tel");
                        default:
                            //ignore
                    }
                }
                else if(ph.startsWith("obs.location-image") || ph.startsWith("obs.image")) {
                    // 18 and 9 are the lengths of obs.location-image and obs.image, so the rest
                    // holds number and field. Example: obs.image2-comment leaves 2-comment and
                    // gives the comment of the second observation image;
                    // obs.location-image1-filename names the first location image. A rest without
                    // a dash yields empty text.
                    int idx=18;
                    boolean imageForObs=false;
                    if(ph.startsWith("obs.image")) {
                        idx=9;
                        imageForObs=true;
                    }
                    
                    String[] phSub=ph.substring(idx).split("-");
                    if(phSub.length==1) return "";
                    
                    // A number that parses to -1 is rejected by the range check below, as is any
                    // number above the image count.
                    int nr=Util.parseInt(phSub[0], -1);
                    ArrayList<UploadItem> uploads=null;
                    if(imageForObs) {
                        if(obs==null) return "";
                        uploads=ExportUtil.getObservationImages(rep, obs, hist);
                    }
                    else {
                        if(loc==null) return "";
                        uploads=ExportUtil.getLocationImages(rep, loc);
                    }
                    
                    if(uploads==null || nr<1 || nr>uploads.size()) return "";
                    
                    switch(phSub[1]) {
                        case "file":
                            return "";
                        case "number":
                            if(label) return ph;
                            // The result is the report-wide image number, not the position nr; an
                            // image seen for the first time takes the next free number here.
                            return Integer.toString(getImageNumber(uploads.get(nr-1)));
                        case "filename":
                            if(label) return ph;
                            return uploads.get(nr-1).getName();
                        case "info":
                            if(label) return ph;
                            return uploads.get(nr-1).getFileInfo();
                        case "comment":
                            if(label) return ph;
                            return uploads.get(nr-1).getFileComment();
                        default:
                            // ignore
                    }
                    
                }
                else if(ph.startsWith("rep.report-signature")) {
                    // Character 20 is the signature index after rep.report-signature, and the text
                    // from 22 on names the field. Example: rep.report-signature2-name gives the
                    // name of the second signature. The index is 1-based; an index beyond the
                    // report's list gives empty text, and so do label requests.
                    String sigIdxStr = ph.substring(20,21);
                    int sigIdx=Util.parseInt(sigIdxStr, -1)-1;
                    String sigContent=ph.length()>22 ? ph.substring(22) : "";
                    
                    if(rep==null || label || (sigIdx<0 || rep.signatures.size()<=sigIdx)) return "";
                    
                    ThemisSignature sig = rep.signatures.get(sigIdx);
                    
                    switch(sigContent.toLowerCase()) {
                        case "name":
                            return sig.getName();
                        case "function":
                            return sig.getFunction();
                        default:
                            // ignore
                    }
                }
        }
        // Reached for keys the switch does not resolve, including unknown subfields of contact,
        // image and signature keys; the caller then uses the special values.
        return null;
    }
    
    /**
     * Returns the file of the first upload found for the placeholder, or null when there is none.
     */
    public File getPlaceholderImage(String placeholder, CmsLocation loc, CmsObservation obs, CmsHistory hist) {
        ArrayList<UploadItem> items = getPlaceholderUploads(placeholder, loc, obs, hist);
        return (items.isEmpty() ? null : items.get(0).getFile());
    }
    
    /**
     * Image counterpart of getPlaceholderContent: maps the key, advances the counters as the text
     * path does but leaves the current upload list untouched, and collects the uploads for the
     * key. A numeric ;value becomes the width property of a single-item result, so
     * obs.location-icon;40 sets width 40.
     */
    public ArrayList<UploadItem> getPlaceholderUploads(String placeholder, CmsLocation loc, CmsObservation obs, CmsHistory hist) {
        ArrayList<UploadItem> result = new ArrayList<>();
        
        String phKey = getPlaceholderKey(placeholder);
        // 0 is the default when no value is given, so the width property is then set to 0.
        int phVal = getPlaceholderValue(placeholder, 0);
        String ph = mapping.getProperty(phKey.toLowerCase(), phKey).toLowerCase();
        
        if(loc!=null && loc.getId()!=lastLocationId) {
            locationCounter++;
            locationCounterGrouping++;
            lastLocationId=loc.getId();
        }
        
        if(obs!=null && obs.getId()!=lastObservationId) {
            observationCounter++;
            lastObservationId=obs.getId();
        }
        
        // Observation images depend on the history, so the latest history is used when none is
        // passed.
        if(hist==null && obs!=null) {
            hist = obs.getLatestHistory();
        }
        
        // PLAN NAME
        CmsPlan plan = null;
        if(loc!=null) {
            plan = loc.getPlan();
        }
        
        // items collects multi-image results and item holds a single upload; both end up in
        // result, with items first.
        ArrayList<UploadItem> items=new ArrayList<>();
        UploadItem item=null;
        
        switch(ph) {
            case "rep.project-photo":
                // Project images read the first upload of the project element, so these cases need
                // the project to have one.
                item=project.getProjectElement().getUploadAttribute("projectimage").getFirstUploadItem();
                break;
            case "rep.project-logo":
                item=project.getProjectElement().getUploadAttribute("projectlogo").getFirstUploadItem();
                break;
            // Signature cases 1 to 4 wrap the report's signature file at zero-based index 0 to 3.
            case "rep.report-signature1":
                item=new UploadItem(project);
                item.setFile(rep.getSignatureFile(0));
                break;
            case "rep.report-signature2":
                item=new UploadItem(project, -1);
                item.setFile(rep.getSignatureFile(1));
                break;
            case "rep.report-signature3":
                item=new UploadItem(project, -1);
                item.setFile(rep.getSignatureFile(2));
                break;
            case "rep.report-signature4":
                item=new UploadItem(project, -1);
                item.setFile(rep.getSignatureFile(3));
                break;
            
            // All images of the observation and its history are added; getPlaceholderImage takes
            // only the first.
            case "obs.image-file":
                if(obs!=null) {
                    ArrayList<UploadItem> uploads=ExportUtil.getObservationImages(rep, obs, hist);
                    if(uploads!=null) items.addAll(uploads);
                }
                break;
            // The plural keys set the property all=true on each upload before adding it; the
            // upload objects returned by ExportUtil are changed in place.
            case "obs.image-files":
                if(obs!=null) {
                    ArrayList<UploadItem> uploads=ExportUtil.getObservationImages(rep, obs, hist);
                    if(uploads!=null) {
                        for(UploadItem upload : uploads) {
                            upload.setProperty("all", "true");
                            items.add(upload);
                        }
                    }
                }
                break;
                
            case "obs.location-image-file":
                if(loc!=null) {
                    ArrayList<UploadItem> locationImages = ExportUtil.getLocationImages(rep, loc);
                    if(locationImages!=null && locationImages.size()>0) {
                        items.addAll(locationImages);
                    }
                }
                break;
            case "obs.location-image-files":
                if(loc!=null) {
                    ArrayList<UploadItem> locationImages = ExportUtil.getLocationImages(rep, loc);
                    
                    if(locationImages!=null) {
                        for(UploadItem upload : locationImages) {
                            upload.setProperty("all", "true");
                            items.add(upload);
                        }
                    }
                }
                break;
            case "obs.location-plansnippet":
                if(loc!=null) {
                    // Builds the plan snippet file of the location at the report's snippet size
                    // and wraps it as a jpg upload with the file's length.
                    File f = loc.getPlanSnippetFile(rep.getPlanSnippetSize());
                    if(f!=null) {
                        UploadItem u = new UploadItem(project, f.getParentFile(), f.getName(), "jpg", f.length(), (Date)null, 3);
                        items.add(u);
                    }
                }
                break;
            case "obs.location-icon":
                if(loc!=null) {
                    // The icon is looked up in the icon upload folder by the location's iconfile
                    // attribute; a missing file adds nothing, and an IOException is printed and
                    // skipped.
                    String fn=loc.getAttributeValue("iconfile");
                    try {
                        File iconFile=app.getProject().getUploadFile("icon", fn);
                        if(iconFile.isFile()) {
                            item=new UploadItem(project, iconFile.getParentFile(), iconFile.getName(), "jpg", 0, new Date(),0 );
                        }
                    } catch (IOException ex) {
                        Exceptions.printStackTrace(ex);
                    }
                }
                break;
                
            default:
                
                // Drawn signatures with a one-digit index such as rep.report-signature5 are
                // written as PNG to sig1.png in the project's temp location and returned as an
                // upload; keys 1 to 4 never get here because the cases above catch them.
                if(ph.startsWith("rep.report-signature") && (ph.length()==21)) {
                    String sigIdxStr = ph.substring(20,21);
                    int sigIdx=Util.parseInt(sigIdxStr, -1)-1;
                    // A null report or an index beyond the report's signature list ends with an
                    // empty list.
                    if(rep==null || (sigIdx<0 || rep.signatures.size()<=sigIdx)) return result;
                    
                    ThemisSignature sig = rep.signatures.get(sigIdx);
                    
                    File fSig = new File(project.getTempfileLocation(), "sig1.png");
                    try {
                        ImageIO.write(sig.getSignature(), "png", fSig);
                        item = new UploadItem(project, fSig.getParentFile(), fSig.getName(), "png", 0, new Date(), 0);
                    } catch (IOException ex) {
                        Exceptions.printStackTrace(ex);
                    }
                    break;
                }
                
                // Generic numbered image keys: obs.image3-file gives content image3 and field
                // file, so the third observation image. Other keys return the empty result.
                String[] split=ph.split("\\.");
                if(split.length<2) return result;
                String elementtype="obs";
                
                String[] contentSplit = split[1].split("-");
                if(contentSplit.length<2) return result;
                String content=contentSplit[0];
                String subcontent=contentSplit[1];
                
                // A location key shifts the parts by one and must have exactly three: location,
                // imageN and field, so obs.location-image2-file picks the second location image.
                if(content.toLowerCase().equals("location")) {
                    elementtype="loc";
                    if(contentSplit.length!=3) return result;
                    content=contentSplit[1];
                    subcontent=contentSplit[2];
                }
                
                if(content.toLowerCase().startsWith("image") && contentSplit.length>=2) {
                    if(subcontent.toLowerCase().equals("file")) {
                        // The digits after image give the 1-based position, parsed with default 1;
                        // a position past the image count adds nothing.
                        int imagenr = Util.parseInt(content.substring(5), 1);
                        
                        ArrayList<UploadItem> uploads = null;
                        switch(elementtype.toLowerCase()) {
                            case "obs":
                                uploads=ExportUtil.getObservationImages(rep, obs, hist);
                                break;
                            case "loc":
                                uploads=ExportUtil.getLocationImages(rep, loc);
                                break;
                            default:
                                // ignore
                        }
                        
                        if(uploads!=null && uploads.size()>=imagenr) {
                            items.add(uploads.get(imagenr-1));
                        }
                    }
                    // Image keys with a field other than file end here with nothing added.
                    break;
                }
                return result;
        }
        
        result.addAll(items);
        
        if(item!=null) {
            // A negative value leaves the width property unset.
            if(phVal>=0)
                item.setProperty("width", Integer.toString(phVal));
            result.add(item);
        }
        return result;
    }
    
    /**
     * Message key set when a mapping file failed to load, otherwise null.
     */
    public String getExceptionMsg() {
        return exceptionMsg;
    }
    
    public Exception getException() {
        return exception;
    }
    
    public Properties getMapping() {
        return mapping;
    }
    
    /**
     * Part before the first semicolon: obs.location-title;label gives obs.location-title.
     */
    public static String getPlaceholderKey(String ph) {
        return ph.split(";")[0];
    }
    
    /**
     * Part after the first semicolon as a number; without a semicolon the default is returned,
     * otherwise the text is handed to Util.parseInt with the default. Anything after a second
     * semicolon is ignored.
     */
    public static int getPlaceholderValue(String ph, int defaultValue) {
        String[] split = ph.split(";");
        return (split.length==1 ? defaultValue : Util.parseInt(split[1], defaultValue));
    }
    
    public static float getPlaceholderValue(String ph, float defaultValue) {
        String[] split = ph.split(";");
        return (split.length==1 ? defaultValue : Util.parseFloat(split[1], defaultValue));
    }
    
    /**
     * Text variant: obs.attributes;title,number gives title,number. An empty value after the
     * semicolon also returns the default, because split drops trailing empty strings.
     */
    public static String getPlaceholderValue(String ph, String defaultValue) {
        String[] split = ph.split(";");
        return (split.length==1 ? defaultValue : split[1]);
    }
    
    /**
     * Turns a comma-separated list of sort keys into a comma-separated list of qualified field
     * names. Each key is mapped through the given alias table; the full location number expands
     * into the number fields the settings use, and group and plan keys become their title and sort
     * fields. Keys like xxx.observation-<code> or xxx.location-<code> become the field of that
     * default-element attribute, and other keys pass through unchanged. A null parameter or an
     * empty result returns defaultSort.
     */
    public static String getSortString(String sortParam, Properties mapping, String defaultSort) {
        if(sortParam==null) return defaultSort;
        
        if(mapping==null) mapping = new Properties();
        
        String[] sorts = sortParam.split(",");
        String sortString = "";
        for(String s : sorts) {
            String s2 = mapping.getProperty(s.toLowerCase(), s);
            if(s2==null) s2 = s;
            
            // Example: with prefix and suffix both in use this appends
            // ele.prenumber,ele.number,ele.postnumber,observation.number,observation.idelement;
            // unused parts are left out.
            if("obs.location-fullnumber".equals(s2)) {
                sortString += (sortString.length()>0 ? "," : "") + 
                        (ThemisApplication.getInstance().getSettings().getLocationAttribute("prefixsuffix").isUsed() ? "ele.prenumber," : "")  + 
                        "ele.number"+
                        (ThemisApplication.getInstance().getSettings().getLocationAttribute("suffix").isUsed() ? ",ele.postnumber" : "") +
                        ",observation.number,observation.idelement";
            }
            else if("obs.location-locationgroup".equals(s2)) 
                    sortString += (sortString.length()>0 ? "," : "") + "locationgroupele.title"; 
            else if("obs.location-plan".equals(s2)) 
                    sortString += (sortString.length()>0 ? "," : "") + "plan.sort";
            else if(s2.length()>4 && ".".equals(s2.substring(3,4))) {
                // The check requires a dot as fourth character, so a three-letter prefix such as
                // obs. is cut off and the rest split at dashes. A rest without a dash is appended
                // as given, while an unknown attribute or element kind adds nothing.
                String[] sortspec = s2.substring(4).split("-");
                CmsAttribute att = null;
                if(sortspec.length>1) {
                    if(sortspec[0].equals("observation")) 
                        att = ThemisApplication.getInstance().getProject().getDefaultElement("observation").getAttribute(sortspec[1]);
                    else if(sortspec[0].equals("location")) 
                        att = ThemisApplication.getInstance().getProject().getDefaultElement("location").getAttribute(sortspec[1]);
                    
                    if(att!=null) {
                        String tbl = sortspec[0].equals("observation") ? "observation" : "ele";
                        String fld = att.getField();
                        // Key-list attributes sort by their term column in a table named after the
                        // code, so code status gives statustbl.statusterm.
                        if(att.isOfType(CmsAttribute.KEY)) {
                            tbl=att.getCode()+"tbl";
                            fld=att.getCode()+"term";
                        }
                        sortString += (sortString.length()>0 ? "," : "") + tbl+"."+fld;
                    }
                }
                else sortString += (sortString.length()>0 ? "," : "") + s2;
            }
            else sortString += (sortString.length()>0 ? "," : "") + s2;
        }      
        
        return (sortString.length()>0 ? sortString : defaultSort);
    }

    /**
     * Uploads of the current row, rebuilt when the element changes in getPlaceholderContentValue
     * or filled through addToCurrentUploadItems; obs.image-numbers reads it.
     */
    ArrayList<UploadItem> currentUploadItems = new ArrayList<>();
    
    /**
     * Upload id to report-wide image number; kept across rows so an image shown twice keeps its
     * first number.
     */
    protected HashMap<Long, Integer> imageIds = new HashMap<>();
    
    /**
     * Next number to hand out; numbering starts at 1.
     */
    protected int currentImageNumber=1;

    public void clearCurrentUploadItems() {
        currentUploadItems.clear();
    }
    
    /**
     * Adds an upload unless an equal one is already listed, numbers it at once and returns whether
     * it was added.
     */
    public boolean addToCurrentUploadItems(UploadItem item) {
        if(currentUploadItems.contains(item)) return false;
        
        currentUploadItems.add(item);
        getImageNumber(item);
        return true;
    }
    
    /**
     * Only uploads of history or location elements are numbered; all others, and null, get -1.
     * Example: three new uploads get 1, 2 and 3, and asking again for the first returns 1.
     */
    public int getImageNumber(UploadItem item) {
        if(item!=null && ("history".equals(item.getElementtype()) || "location".equals(item.getElementtype()))) {
            Integer number = imageIds.get(item.getId());
            if(number==null) {
                imageIds.put(item.getId(), currentImageNumber);
                currentImageNumber++;
                return currentImageNumber-1;
            }
            else return number;
        }
        return -1;
    }

    /**
     * Run of consecutive integers used to print image numbers compactly.
     */
    class NumberRange {
        int min;
        int max;
        
        public NumberRange(int nr) {
            min=nr;
            max=nr;
        }
        
        /**
         * Extends the range only by the next integer and reports whether it did.
         */
        boolean check(int nr) {
            if(nr==max+1) {
                max=nr;
                return true;
            }
            else return false;
        }

        @Override
        public String toString() {
            // One number prints alone, two as a pair with a comma, and three or more as min-max.
            if(min==max) return Integer.toString(min);
            else if(min==max-1) return min+", "+max;
            else return min+"-"+max;
        }
    }
    
    /**
     * Returns the live numbering map rather than a copy, so callers see later numbers and can
     * change them.
     */
    public HashMap<Long, Integer> getImageIds() { return imageIds; }
    
}
