/*
 * Turns export-template text containing placeholders written as #!#key#!# or #!#key;value#!# into
 * report, project, event, observation, history, location and image values. Property resources
 * loaded at construction map alias keys to canonical placeholder names (mapping) and canonical
 * names to database columns (mappingsql). getPlaceholders finds the markers, getPlaceholderContent
 * resolves one key, and the apply variants substitute the results into the text;
 * getPlaceholderUploads resolves image placeholders to UploadItems instead of text. Resolving with
 * a location, observation or history advances running counters and the current image list, so
 * callers must pass rows in report order and reset counters between sections. The static
 * getSortString translates a layout sort list into an SQL column list.
 */
package at.grid.themis.ontology.export;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.util.Util;
import at.grid.themis.ontology.report.PlaceholderReference;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;

import org.openide.util.Exceptions;

/**
 ****************************************************************************************
 ** Handles the placeholders used in export templates
 ****************************************************************************************
 */
public class Placeholder
{
	ReportSpecification rep = null;		// report content which was selected by the user
	String noEventMessage= "";
	/**
	 * app and project are captured once when the instance is created, so this Placeholder keeps
	 * the project it started with.
	 */
	ThemisApplication app = ThemisApplication.getInstance();
	ThemisProject project= app.getProject();
	/**
	 * Maps a lowercase alias key to its canonical placeholder name; every resolve path looks keys
	 * up here before the big switch.
	 */
	Properties mapping;
	Properties mappingsql;              // Mapping for placeholder elements to database tables and columns
	Properties specialPlaceholderValues = new Properties();	// Special placeholders
	/**
	 * Set by loadMapping when a resource cannot be read, instead of propagating the IOException;
	 * callers read it through getExceptionMsg and getException.
	 */
	String exceptionMsg = null;
	Exception exception = null;
	/**
	 * Each lastXxxId starts at -1, meaning no element seen yet, and each counter counts how many
	 * distinct consecutive ids have been passed in, giving running row numbers such as 1, 2, 3 for
	 * successive observations.
	 */
	long lastObservationId = -1;
	int observationCounter = 0;
	long lastLocationId    = -1;
	int locationCounter = 0;
	long lastHistoryId     = -1;
	int historyCounter     = 0;
	/**
	 * Advances together with locationCounter but is reset on its own by
	 * resetLocationCounterGrouping, so it can number locations within one group.
	 */
	int locationCounterGrouping = 0;
	/**
	 * Starts at 1 and is only changed by setPagenumber; the rep.pagenumber placeholder prints it.
	 */
	int pagenumber         = 1;

	public Placeholder(ReportSpecification rep)
	{
		this.rep = rep;
		// A null specification is replaced by an empty one so later reads of rep fields, such as
		// rep.event, have an object to read from.
		if (this.rep == null) this.rep = new ReportSpecification();
		loadMapping();
	}

	public void resetLocationCounterGrouping()
	{
		locationCounterGrouping = 0;
	}

	public final void loadMapping()
	{
		try
		{
			// The first file creates the Properties and each later file is merged with putAll, so
			// a key defined in several files keeps the value of the last file loaded.
			mapping = loadMapping("placeholder_mapping.properties");
			mapping.putAll(loadMapping("placeholder_mapping_v4.properties"));
			mapping.putAll(loadMapping("placeholder_mapping_param.properties"));
			mapping.putAll(loadMapping("placeholder_mapping_documents.properties"));
			// Replace mappings that contain a placehoder for numbers
			for (String k: mapping.stringPropertyNames())
			{
				if (k.indexOf("#") >= 0)
				{
					String v = mapping.getProperty(k);
					// A key containing "#" is copied 30 times with "#" replaced by 1 to 30 in both
					// key and value, e.g. "obs.image#-file" gives "obs.image1-file" up to
					// "obs.image30-file". The loop walks the key set returned by
					// stringPropertyNames, which is not backed by the Properties, so these puts do
					// not disturb the iteration; the original "#" key also stays in the map.
					for (int ii = 1; ii <= 30; ii++)
					{
						mapping.put(k.replaceAll("#", Integer.toString(ii)), v.replaceAll("#", Integer.toString(ii)));
					}
				}
			}
			// Loaded last, so if any earlier file fails the catch below runs and mappingsql stays
			// unset.
			mappingsql = loadMapping("placeholder-sql_mapping.properties");
		}
		catch (IOException ex)
		{
			// Only a message key and the exception are kept; the constructor still returns
			// normally.
			exceptionMsg = "error.read-placeholder-mapping";
			exception = ex;
		}
	}
	public final static Properties loadMapping(String propsFileName) throws IOException
	{
		Properties props = new Properties();

		// The name is resolved relative to this class's package on the classpath.
		InputStream in = Placeholder.class.getResourceAsStream(propsFileName);
		props.load(in);
		in.close();
		return props;
	}

	/**
	 * Bestimmt alle Platzhalter-Schlüssel des Mappings
	 * @return
	 */
	public ArrayList<String> getPlaceholderKeys()
	{
		// Collects one key per distinct mapped value, so aliases that map to the same canonical
		// placeholder appear once; which alias is kept depends on the iteration order of the key
		// set.
		ArrayList<String> phs = new ArrayList<String>();
		ArrayList<String> keys = new ArrayList<String>();
		for (String k: mapping.stringPropertyNames())
		{
			if (!phs.contains(mapping.getProperty(k)))
			{
				keys.add(k);
				phs.add(mapping.getProperty(k));
			}
		}
		// Sorted alphabetically so the returned list is stable for display regardless of the set's
		// order.
		Collections.sort(keys);
		return keys;
	}

	/**
	 * Platzhalter in content ersetzen
	 * @param content
	 * @param oldKey
	 * @param newKey
	 * @return
	 */
	public static String replacePlaceholder(String content, String oldKey, String newKey)
	{
		// The new key is stripped of markers first so it can be wrapped again below without
		// doubling them.
		String replacekey = newKey.replaceAll("#!#", "");
		// Renames the key in three positions: a whole placeholder #!#old#!#, a key followed by "="
		// and a value preceded by "=". Both arguments go through String.replaceAll, so oldKey is
		// read as a regular expression.
		content = content.replaceAll("#!#"+oldKey+"#!#", "#!#"+replacekey+"#!#");
		content = content.replaceAll("#!#"+oldKey+"=",    "#!#"+replacekey+"=");
		content = content.replaceAll("="+oldKey+"#!#",    "="+replacekey+"#!#");
		return content;
	}

	public static String replaceWithContent(String content, String key, String value)
	{
		// key is read as a regular expression and value as replacement text, so "$" and "\" in
		// value have their regex meaning.
		content = content.replaceAll("#!#"+key+"#!#", value);
		return content;
	}

	public String getPlaceholderSql(String placeholder)
	{
		// An unknown alias is used as the canonical name itself; no lowercasing is done here,
		// unlike getPlaceholderContent, and the result is null when mappingsql has no column for
		// it.
		String ph = mapping.getProperty(placeholder, placeholder);
		return mappingsql.getProperty(ph);
	}

	/**
	 * Bestimmt alle Platzhalter in den übergebenen Inhalten
	 * @param content
	 * @return
	 */
	public static ArrayList<String> getPlaceholders(String content)
	{
		ArrayList<String> result = new ArrayList<String>();
		if (content != null)
		{
			// Markers are taken in pairs: for "a #!#x#!# b #!#y;50#!#" the result is ["x",
			// "y;50"]. Text between a closing and the next opening marker is skipped, and an
			// unpaired last marker is ignored.
			int firstIndex = content.indexOf("#!#");
			int lastIndex  = content.indexOf("#!#", firstIndex + 1);
			while (firstIndex >= 0 && lastIndex > firstIndex)
			{
				result.add(content.substring(firstIndex+3, lastIndex));

				// The search restarts after the closing marker, so the next pair must begin later
				// in the text.
				firstIndex = content.indexOf("#!#", lastIndex + 1);
				lastIndex  = content.indexOf("#!#", firstIndex + 1);
			}
		}
		return result;
	}

	public void clearSpecialPlaceholder()
	{
		// Special values are the fallback used by getPlaceholderContent when no built-in case
		// handles a canonical key.
		specialPlaceholderValues.clear();
	}

	public void addSpecialPlaceholder(String key, String val)
	{
		specialPlaceholderValues.setProperty(key, val);
	}

	public void setEvent(CmsEvent ev)
	{
		// Writes into the current report specification, so event placeholders of every later
		// resolve use this event.
		rep.event = ev;
	}

	public void setReportSpecification(ReportSpecification rep)
	{
		this.rep = rep;
	}

	public void resetObservationCounter()
	{
		// lastObservationId is kept, so passing the same observation again right after a reset
		// does not count it.
		observationCounter = 0;
	}

	public void setPagenumber(int nr)
	{
		pagenumber = nr;
	}

	public String getPagenumber()
	{
		return Integer.toString(pagenumber);
	}

	/**
	 * Platzhalter in einen Inhalt ersetzen
	 * @param text
	 * @param item
	 * @return
	 */
	public String apply(String text, DataRecord item)
	{
		// Each placeholder is resolved with only the data record as context; a null text yields
		// "".
		ArrayList<String> placeholders = getPlaceholders(text);
		String result = text;

		for (String ph: placeholders)
		{
			if (ph == null || result == null)
				continue;
			String phc = getPlaceholderContent(ph, null, null, null, item);
			// Both the pattern and the value go through String.replaceAll. The value is quoted, so
			// "$" and "\" in it are taken literally.
			result = result.replaceAll("#!#" + ph + "#!#", Matcher.quoteReplacement(phc == null ? "" : phc));
		}
		return result == null ? "" : result;
	}

	/**
	 * Platzhalter in einen Inhalt ersetzen
	 * @param text
	 * @return
	 */
	public String apply(String text)
	{
		ArrayList<String> placeholders = getPlaceholders(text);

		for (String ph: placeholders)
		{
			text = text.replaceAll("#!#" + ph + "#!#", getPlaceholderContent(ph, null, null, null, null));
		}
		return text;
	}

	/**
	 * Platzhalter in einen Inhalt ersetzen
	 * @param text
	 * @return
	 */
	public String applyAndFinalise(String text, String phKey, String val)
	{
		// All placeholders are first resolved without context, then phKey is renamed to its
		// canonical lowercase form, filled with val, and anything still marked is removed.
		ArrayList<String> placeholders = getPlaceholders(text);

		for (String ph: placeholders)
		{
			text = text.replaceAll("#!#" + ph + "#!#", getPlaceholderContent(ph, null, null, null, null));
		}

		// Set the key for the new value from the parameter
		String ph = mapping.getProperty(phKey.toLowerCase(), phKey).toLowerCase();
		// Renaming lets the val replacement below match the canonical name whichever alias the
		// template used.
		text = text.replaceAll("#!#" + phKey + "#!#", "#!#" + ph + "#!#");

		// Apply the new value and remove any placeholders which are not set
		return removeUnusedPlaceholders(text.replaceAll("#!#" + ph + "#!#", val));
	}

	/**
	 * Remove placeholders from the content which are not set
	 * @param text
	 * @return
	 */
	public String removeUnusedPlaceholders(String text)
	{
		// Every remaining marker pair is replaced by nothing, so template text left unresolved
		// disappears from the output.
		ArrayList<String> placeholders = getPlaceholders(text);

		for (String ph: placeholders)
		{
			text = text.replaceAll("#!#" + ph + "#!#", "");
		}
		return text;
	}

	/**
	 * Platzhalter in einen Inhalt ersetzen
	 * @param text
	 * @param loc
	 * @param obs
	 * @param item
	 * @return
	 */
	public String apply(String text, CmsLocation loc, CmsObservation obs, CmsHistory hist, DataRecord item)
	{
		// Each value is trimmed before insertion and quoted, so "$" and "\" in element data are
		// inserted literally.
		ArrayList<String> placeholders = getPlaceholders(text);

		for (String ph: placeholders)
		{
			String cellContent = getPlaceholderContent(ph, loc, obs, hist, item);
			cellContent = cellContent.trim();
			text = text.replaceAll("#!#"+ph+"#!#", Matcher.quoteReplacement(cellContent));
		}
		return text;
	}

	/**
	 * Inhalt eines Platzhalters bestimmen
	 * @param placeholder
	 * @return
	 */
	public String getPlaceholderContent(String placeholder)
	{
		// Resolves with no element or record, so only report, project, event and special
		// placeholders give values.
		return getPlaceholderContent(placeholder, null, null, null, null);
	}

	/**
	 * Inhalt eines Platzhalters bestimmen
	 * @param placeholder
	 * @param key
	 * @param val
	 * @return
	 */
	public String getPlaceholderContent(String placeholder, String key, String val)
	{
		return getPlaceholderContent(placeholder, null, null, null, null);
	}

	/**
	 * Inhalt eines Platzhalters bestimmen
	 * @param placeholder
	 * @param item
	 * @return
	 */
	public String getPlaceholderContent(String placeholder, DataRecord item)
	{
		return getPlaceholderContent(placeholder, null, null, null, item);
	}

	/**
	 * Inhalt eines Platzhalters bestimmen
	 * @param placeholder
	 * @param loc
	 * @param obs
	 * @param hist
	 * @return
	 */
	public String getPlaceholderContent(String placeholder, CmsLocation loc, CmsObservation obs, CmsHistory hist)
	{
		return getPlaceholderContent(placeholder, loc, obs, hist, null);
	}

	/**
	 * Bezeichnung eines Platzhalters bestimmen
	 * @param placeholder
	 * @return
	 */
	public String getPlaceholderLabel(String placeholder)
	{
		// Returns the placeholder unchanged as its display label.
		return placeholder;
	}

	/**
	 * Inhalt eines Platzhalters bestimmen
	 * @param placeholder
	 * @param loc
	 * @param obs
	 * @param hist
	 * @param item
	 * @return
	 */
	public String getPlaceholderContent(String placeholder, CmsLocation loc, CmsObservation obs, CmsHistory hist, DataRecord item)
	{
		// The part before ";" selects what to show; the part after it, e.g. "label" in
		// "obs.location-title;label", selects how. "bez" is accepted as a synonym for "label".
		String phKey = getPlaceholderKey(placeholder);
		String phVal = getPlaceholderValue(placeholder, "");
		if ("bez".equals(phVal))
		{
			phVal = "label";
		}
		// Alias lookup uses the lowercase key and the mapped name is lowercased again, so template
		// keys match regardless of case.
		String ph = mapping.getProperty(phKey.toLowerCase(), phKey).toLowerCase();
		String v = getPlaceholderContentValue(ph, loc, obs, hist, item, false);
		if (v == null)
			v = specialPlaceholderValues.getProperty(ph, "");
		if ("label".equalsIgnoreCase(phVal) && !"".equals(v))
		{
			// With the label option a caption from PlaceholderReference is prefixed: caption
			// "Title" and value "A1" give "Title: A1"; an empty caption gives just "A1". Empty
			// values get no caption.
			String lbl = new PlaceholderReference(v, ph).getLabel();
			return lbl + ("".equals(lbl) ? "" : ": ") + v;
		}
		return v;
	}

	/**
	 * Inhalt eines Platzhalters bestimmen
	 * @param ph
	 * @param loc
	 * @param obs
	 * @param hist
	 * @param item
	 * @param label
	 * @return
	 */
	private String getPlaceholderContentValue(String ph, CmsLocation loc, CmsObservation obs, CmsHistory hist, DataRecord item, boolean label)
	{
		// Images
		boolean updateUploads = false;
		// Counters advance only when the id differs from the last one seen, so repeated calls for
		// the same row, one per placeholder, count that row once.
		if (loc != null && loc.getId() != lastLocationId)
		{
			updateUploads = true;
			locationCounter++;
			locationCounterGrouping++;
			lastLocationId = loc.getId();
		}
		if (obs != null && obs.getId() != lastObservationId)
		{
			updateUploads = true;
			observationCounter++;
			lastObservationId = obs.getId();
		}
		// Without an explicit history the observation's latest history is used, both for history
		// placeholders and for image selection.
		if (hist == null && obs != null) hist = obs.getLatestHistory();
		if (hist != null && hist.getId() != lastHistoryId)
		{
			updateUploads = true;
			historyCounter++;
			lastHistoryId = hist.getId();
		}
		// When the location, observation or history changed, the current image list is rebuilt
		// from the observation images followed by the location images, and each image gets its
		// number now, so numbering follows first appearance in the report.
		if (updateUploads)
		{
			currentUploadItems.clear();
			currentUploadItems.addAll(ExportUtil.getObservationImages(rep, obs, hist));
			currentUploadItems.addAll(ExportUtil.getLocationImages(rep, loc));
			for (UploadItem upload: currentUploadItems)
			{
				getImageNumber(upload);
			}
		}

		CmsPlan plan = null;
		String planfile = null;
		if (loc != null)
		{
			plan      = loc.getPlan();
			if (plan != null) planfile = plan.getCurrentPlanfileName();
		}
		// Column name in the data record used when no element is passed; null when the key has no
		// SQL mapping, which makes the record fallbacks return "".
		String itemcode = mappingsql.getProperty(ph);
		String attcode  = null;                        // Attribute code from placeholder where only the attribute is required
		long obsType = -1;
		CmsElement ele = null;
		long groupid = -1;
		// A project without a project element gives "" for every rep.project-* value.
		CmsElement projectEle = project.getProjectElement();
		switch (ph)
		{
			case "rep.project-number":
				return label ? ph : (projectEle == null ? "" : projectEle.getAttributeValue("projectnumber"));
			case "rep.project-location":
				return label ? ph : (projectEle == null ? "" : projectEle.getAttributeValue("projectlocation"));
			case "rep.project-client":
				return label ? ph : (projectEle == null ? "" : projectEle.getAttributeValue("customer"));
			case "rep.project-title":
				return label ? ph : (projectEle == null ? "" : projectEle.getAttributeValue("projecttitle"));
			case "rep.project-description":
				return label ? ph : (projectEle == null ? "" : projectEle.getAttributeValue("info"));
			case "rep.project-photo":
				return label ? ph : "";
			case "rep.project-logo":
				return label ? ph : "";
			case "rep.report-title":
				// These report fields come straight from the specification; with label set they
				// show no caption.
				return rep == null ? "" : label ? "" : rep.protTitel;
			case "rep.report-number":
				return rep == null ? "" : label ? "" : rep.protNummer;
			case "rep.report-date":
				return rep == null ? "" : label ? "" : rep.protDatum;
			case "rep.report-author":
				return rep == null ? "" : label ? "" : rep.protVerfasser;
			case "rep.report-version":
				return rep == null ? "" : label ? "" : rep.protVersion;
			case "rep.report-distribution":
				return rep == null ? "" : label ? "" : rep.protVerteiler;
			case "rep.report-distribution2":
				return rep == null ? "" : label ? "" : rep.protKenntnis;
			case "rep.report-signature1-name":
				return rep == null ? "" : label ? "" : rep.signature1name;
			case "rep.report-signature1-function":
				return rep == null ? "" : label ? "" : rep.signature1funktion;
			case "rep.report-signature2-name":
				return rep == null ? "" : label ? "" : rep.signature2name;
			case "rep.report-signature2-function":
				return rep == null ? "" : label ? "" : rep.signature2funktion;
			case "rep.report-signature1":
				return ""; // Bild der 1. Unterschrift
			case "rep.report-signature2":
				return ""; // Bild der 2. Unterschrift
			case "rep.event-date":
				// Without an event the specification's textNoEvent is shown in place of any event
				// value.
				return rep.event == null ? rep.textNoEvent : label ? "" : Util.formatDate(rep.event.getDateAttribute("date").getDate(), Util.DATE_READ, project.getTimeZone());
			case "rep.event-title":
				return rep.event == null ? rep.textNoEvent : label ? "" : rep.event.getAttributeValue("title");
			case "rep.event-comment":
				return rep.event == null ? rep.textNoEvent : label ? "" : rep.event.getAttributeValue("comment");
			case "rep.event-place":
				return rep.event == null ? rep.textNoEvent : label ? "" : rep.event.getAttributeValue("place");
			case "rep.event-time":
				return rep.event == null ? rep.textNoEvent : label ? "" : rep.event.getAttributeValue("time");
			case "rep.event-participant":
				return rep.event == null ? rep.textNoEvent : label ? "" : rep.event.getAttributeValue("participants");
			case "rep.event-signature":
				return ""; // Bild der Unterschrift
			case "rep.eventlist":
				if (label) return "";
				// The label check is done before the event check here, so a label request gives ""
				// even when no event is set.
				return rep.event == null ? rep.textNoEvent : label ? "" : rep.event.getAttributeValue("participants");
			case "rep.now-date":
				return label ? "" : Util.formatDate(new Date(), Util.DATE_READ, project.getTimeZone());
			case "rep.now-datetime":
				return label ? "" : Util.formatDate(new Date(), Util.DATETIME_READ, project.getTimeZone());
			case "rep.pagenumber":
				return label ? "" : getPagenumber();
			case "obs.uuid":
				if (label)
					return "UUID";
				// The element is preferred; without it the value comes from the data record
				// column, e.g. obs null and item present reads item.getString(itemcode).
				return obs == null ? (item == null || itemcode == null ? "" : item.getString(itemcode)) : obs.getUUID().toString();
			case "obs.id":
				if (label)
					return "ID";
				return obs == null ? (item == null || itemcode == null ? "" : item.getString(itemcode)) : Long.toString(obs.getId());
			case "obs.creator":
				if (label)
					return ph;
				return obs == null ? (item == null || itemcode == null ? "" : item.getString(itemcode)) : obs.getAttributeValue("meta_iduser_name");
			case "obs.observation-creationdate":
				if (label)
					return ph;
				return obs == null ? (item == null || itemcode == null ? "" : item.getString(itemcode)) : Util.formatDate(obs.getDateAttribute("meta_created").getDate(), Util.DATE_READ, app.getTimeZone());
			case "obs.counter":
				if (label)
					return ph;
				// Running number of the current observation, as advanced at the top of this
				// method.
				return Integer.toString(observationCounter);
			case "obs.observation-number":
			case "obs.observation-type":
			case "obs.observation-title":
			case "obs.observation-observationtype":
			case "obs.observation-donedate":
				if (label)
					return ph;
				// The attribute code is the part after the prefix: "obs.observation-title" reads
				// attribute "title".
				attcode = ph.substring("obs.observation-".length());
				return obs == null ? (item == null || itemcode == null ? "" : item.getString(itemcode)) : obs.getAttributeValue(attcode);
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
				if (label)
					return ph;
				// "obs.history-topic" reads history attribute "topic"; a null history falls back
				// to the data record.
				attcode = ph.substring("obs.history-".length());
				return hist == null ? (item == null || itemcode == null ? "" : item.getString(itemcode)) : hist.getAttributeValue(attcode);
			case "obs.history-event":
				if (label)
					return ph;
				// Shows the title of the event the history belongs to, or "" when there is none.
				return hist == null || hist.getEvent() == null ? "" : hist.getEvent().getTitle();
			case "obs.history-duedate":
				if (label)
					return ph;
				// Info-type observations have no due date, so they give "" even when a history
				// exists.
				return obs == null || obs.getKeyAttribute("type").getId() == CmsObservation.TYPE_INFO ? "" :
					   hist == null ? (item == null || itemcode == null ? "" : item.getString(itemcode)) : hist.getAttributeValue("duedate");
			case "obs.history-done":
				if (label)
					return ph;
				if (obs == null)
					return "";
				// Info and check observations have no open or done state, so they give "".
				obsType = obs.getKeyAttribute("type").getId();
				if (obsType == CmsObservation.TYPE_INFO ||
					obsType == CmsObservation.TYPE_CHECK)
				{
					return "";
				}
				// Every other type prints the specification's text for done or open according to
				// the history's "done" flag.
				return hist == null ? (item == null || itemcode == null ? "" : item.getString(itemcode)) : hist.getBooleanAttribute("done").isSet() ? rep.textStatusDone : rep.textStatusOpen;
			case "obs.histories-dates":
			{
				if (label) return ph;
				if (obs == null)
					return "";
				// Event dates of all histories, formatted and joined with ", "; histories without
				// a date are skipped, e.g. two dated and one undated history give "date1, date2".
				List<CmsElement> hists = obs.getHistories();
				ArrayList<String> dates = new ArrayList<>();
				for (CmsElement h: hists)
				{
					Date dt = h.getDateAttribute("eventdate").getDate();
					if (dt != null)
						dates.add(Util.formatDate(dt, Util.DATE_READ, ThemisApplication.getInstance().getTimeZone()));
				}
				return Util.toString(dates, ", ");
			}
			case "obs.histories-count":
				if (label)
					return ph;
				return obs == null ? "" : Integer.toString(obs.getHistories().size());
			case "obs.location-counter":
				if (label)
					return ph;
				// Running location numbers: locationCounter for the whole run, the grouping
				// variant since the last resetLocationCounterGrouping.
				return Integer.toString(locationCounter);
			case "obs.location-counter-grouping":
				if (label)
					return ph;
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
				if (label)
					return ph;
				// Same prefix rule as for observations: "obs.location-barcode" reads location
				// attribute "barcode".
				attcode = ph.substring("obs.location-".length());
				return loc == null ? (item == null || itemcode == null ? "" : item.getString(itemcode)) : loc.getAttributeValue(attcode);
			case "obs.location-buildingtitle":
				if (label)
					return ph;
				attcode = ph.substring("obs.location-".length());
				return loc == null ? (item == null || itemcode == null ? "" : item.getString(itemcode)) : loc.getBuildingTitle();
			case "obs.location-date1":
			case "obs.location-date2":
			case "obs.location-date3":
			case "obs.location-date4":
				if (label)
					return ph;
				attcode = ph.substring("obs.location-".length());
				// Record dates are formatted in the project time zone and the readable date
				// format, matching how location dates are shown.
				return loc == null ? (item == null || itemcode == null ? "" : item.getDateAsString(itemcode, project.getTimeZone(), Util.DATE_READ)) : loc.getAttributeValue(attcode);
			case "obs.location-uuid":
				if (label)
					return ph;
				return loc == null ? (item == null || itemcode == null ? "" : item.getString(itemcode)) : loc.getUUID().toString();
			case "obs.location-id":
				if (label)
					return "G-ID";
				return loc == null ? (item == null || itemcode == null ? "" : item.getString(itemcode)) : Long.toString(loc.getId());
			case "obs.location-fullnumber":
				if (label)
					return ph;
				return loc == null ? (item == null || itemcode == null ? "" : item.getString(itemcode)) : loc.getFullNumber();
			case "obs.location-plan":
				if (label)
					return ph;
				// The record fallback reads the fixed column "plantitle" rather than the mapped
				// itemcode.
				return plan == null ? (item == null ? "" : item.getString("plantitle")) : plan.getTitle();
			case "obs.location-plansnippet":
				return ""; // return Bild des Lageplans
			case "obs.location-plan-file":
				if (label) return ph;
				return planfile == null ? "" : planfile;
			case "obs.location-plan-x":
				if (label) return ph;
				// Coordinates are the location's position on its plan and are given only when the
				// location has a plan.
				return plan == null ? "" : Double.toString(loc.getPosition().getPoint().getX());
			case "obs.location-plan-y":
				if (label) return ph;
				return plan == null ? "" : Double.toString(loc.getPosition().getPoint().getY());
			case "obs.location-plansnippet-per-location":
				return "";
			case "obs.location-locationgroup-full":
				if (loc != null)
				{
					// The location group is the first element of the "locationgroup" relation, or,
					// for a record, the id in its "idlocationgroup" column, with -1 when
					// unparsable.
					groupid = loc.getRelationAttribute("locationgroup").getFirstElementId();
					return project.getDatastorage().getElementAttribute(groupid, "groupfullname");
				}
				else if (item != null)
				{
					groupid = Util.parseLong(item.getString("idlocationgroup"), -1);
					return project.getDatastorage().getElementAttribute(groupid, "groupfullname");
				}
				return "";
			case "obs.location-locationgroup1":
			case "obs.location-locationgroup2":
			case "obs.location-locationgroup3":
				groupid = -1;
				if (loc != null)
					groupid = loc.getRelationAttribute("locationgroup").getFirstElementId();
				else if (item != null)
					groupid = Util.parseLong(item.getString("idlocationgroup"), -1);
				else
					return "";
				// groupfullid is a dot-separated path of group ids. The last character of the key
				// is the level: with "12.40.77", "obs.location-locationgroup2" takes id 40 and
				// returns its title, while a level beyond the path length gives "".
				String idsStr = project.getDatastorage().getElementAttribute(groupid, "groupfullid");
				String[] ids = idsStr.split("\\.");
				int level = Util.parseInt(ph.substring(ph.length()-1), 0);
				if (level <= 0 || level > ids.length)
					return "";
				groupid = Util.parseLong(ids[level-1], -1);
				return project.getDatastorage().getElementAttribute(groupid, "title");
			case "obs.location-locationgroup-chapter":
				if (loc != null)
				{
					groupid = loc.getRelationAttribute("locationgroup").getFirstElementId();
					return project.getDatastorage().getElementAttribute(groupid, "chapter");
				}
				else if (item != null)
				{
					groupid = Util.parseLong(item.getString("idlocationgroup"), -1);
					return project.getDatastorage().getElementAttribute(groupid, "chapter");
				}
				return "";
			case "obs.location-locationgroup-description":
				if (loc != null)
				{
					groupid = loc.getRelationAttribute("locationgroup").getFirstElementId();
					return project.getDatastorage().getElementAttribute(groupid, "description");
				}
				else if (item != null)
				{
					groupid = Util.parseLong(item.getString("idlocationgroup"), -1);
					return project.getDatastorage().getElementAttribute(groupid, "description");
				}
				return "";
			case "obs.location-dimwidth":
			case "obs.location-dimheight":
			case "obs.location-dimdiameter":
			case "obs.location-dimarea":
				if (label)
					return ph;
				attcode = ph.substring("obs.location-".length());
				// These dimension attributes have no record fallback; without a location they give
				// "".
				return loc == null ? "" : loc.getAttributeValue(attcode); // float wert
			case "obs.image-number":
			case "obs.image-comment":
			case "obs.image-info":
			case "obs.image-file":
			case "obs.image-dummy":
				// Image placeholders produce no text; their pictures come from
				// getPlaceholderUploads.
				return "";
			case "obs.image-numbers":
			{
				// Ermitteln alle Nummern
				ArrayList<Integer> numbers = new ArrayList<Integer>();
				// Numbers of the current images are sorted and merged into runs: 1,2,3,5,7,8
				// becomes "1-3, 5, 7, 8". With no images the result is "-".
				for (UploadItem upload: currentUploadItems)
				{
					numbers.add(getImageNumber(upload));
				}
				if (numbers.isEmpty()) return "-";
				Collections.sort(numbers);

				ArrayList<NumberRange> ranges = new ArrayList<>();
				NumberRange currentRange = new NumberRange(numbers.get(0));
				for (int ii = 1; ii < numbers.size(); ii++)
				{
					if (!currentRange.check(numbers.get(ii)))
					{
						ranges.add(currentRange);
						currentRange = new NumberRange(numbers.get(ii));
					}
				}
				ranges.add(currentRange);
				StringBuilder sbRange = new StringBuilder();
				boolean firstRange = true;
				for (NumberRange range: ranges)
				{
					if (!firstRange)             sbRange.append(", ");
					sbRange.append(range.toString());
					firstRange = false;
				}
				return sbRange.toString();
			}
			case "obs.document-summary":
				// Observation summary falls through to the location case below; ele stays the
				// observation unless it is null, in which case the location is used.
				ele = obs;
				// fall through
			case "obs.location-document-summary":
				if (ele == null)
					ele = loc;
				if (label)
					return ph;
				// Titles of the related info elements
				if (ele != null)
				{
					StringBuilder sb = new StringBuilder();
					boolean first = true;
					// Titles of all elements related as "infos", one per line.
					for (CmsElementSummary e: ele.getRelationAttribute("infos").getElements())
					{
						if (!first) sb.append("\n");
						sb.append(e.getTitle());
						first = false;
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
				// Layout control markers such as page breaks and row height produce no text.
				return "";
			default:
				// Responsible
				if (ph.startsWith("obs.contact"))
				{
					if (obs == null)
					{
						if (label)
							return ph;
						return item == null ? "" : item.getString("responsible");
					}
					CmsElementSummary contact = obs.getRelationAttribute("responsible").getFirstElement();
					if (contact == null)
						return "";
					CmsElement e = contact.getElement();
					switch (ph)
					{
						case "obs.contact":
							if (label)
								return ph;
							return e.getTitle();
						case "obs.contact-name":
							if (label)
								return ph;
							return e.getAttributeValue("name");
						case "obs.contact-email":
							if (label)
								return ph;
							return e.getAttributeValue("email");
						case "obs.contact-tel":
							if (label)
								return ph;
							return e.getAttributeValue("tel");
					}
				}
				// images ( location & observation)
				else if (ph.startsWith("obs.location-image") || ph.startsWith("obs.image"))
				{
					// 9 and 18 are the lengths of "obs.image" and "obs.location-image". For
					// "obs.image2-filename" the rest "2-filename" splits into ["2", "filename"],
					// so image 2 is read.
					int idx = ph.startsWith("obs.image") ? 9 : 18;
					boolean imageForObs = false;
					if (ph.startsWith("obs.image"))
					{
						idx = 9;
						imageForObs = true;
					}
					String[] phSub = ph.substring(idx).split("-");
					// A key without a "-" after the number has no sub-field and gives "".
					if (phSub.length == 1) return ""; 
					int nr = Util.parseInt(phSub[0], -1);
					
					ArrayList<UploadItem> uploads = null;
					if (imageForObs)
					{
						if (obs == null)
							return "";
						// Image numbers are 1-based positions in the element's own upload list;
						// out-of-range or unparsable numbers give "".
						uploads = obs.getUploads(true);
					} 
					else 
					{
						if (loc == null)
							return "";
						uploads = loc.getImageUploadItems();
					}
					if (uploads == null || nr < 1 || nr > uploads.size())
						return "";
					switch (phSub[1])
					{
						case "file":
							return ""; // return Bild des Uploads
						case "number":
							if (label)
								return ph;
							return "";
						case "filename":
							if (label)
								return ph;
							return uploads.get(nr - 1).getName(); // return Uploadnamen
						case "info":
							if (label)
								return ph;
							return uploads.get(nr - 1).getFileInfo();
						case "comment":
							if (label)
								return ph;
							return uploads.get(nr - 1).getFileComment();
					}
				}
		}
		// Reached by any key no case returned for, signalling the caller to try special
		// placeholders.
		return null;
	}

	public File getPlaceholderImage(String placeholder, CmsLocation loc, CmsObservation obs, CmsHistory hist)
	{
		// Only the first upload's file is returned, or null when the placeholder resolves to no
		// upload.
		ArrayList<UploadItem> items = getPlaceholderUploads(placeholder, loc, obs, hist);
		return items.isEmpty() ? null : items.get(0).getFile();
	}

	/**
	 * Get a List of UploadItems for the given Placeholder
	 * @param placeholder
	 * @param loc
	 * @param obs
	 * @param hist
	 * @return
	 */
	public ArrayList<UploadItem> getPlaceholderUploads(String placeholder, CmsLocation loc, CmsObservation obs, CmsHistory hist)
	{
		ArrayList<UploadItem> result = new ArrayList<UploadItem>();
		String phKey = getPlaceholderKey(placeholder);
		// The value after ";" is an image width, e.g. "rep.project-logo;200" sets width 200; 0
		// keeps the original size.
		int phVal = getPlaceholderValue(placeholder, 0);  // default 0 => keep original size of the image

		String ph    = mapping.getProperty(phKey.toLowerCase(), phKey).toLowerCase();
		// Counters advance like in getPlaceholderContentValue, but the current image list and
		// image numbers are not refreshed here.
		if (loc != null && loc.getId() != lastLocationId)
		{
			locationCounter++;
			locationCounterGrouping++;
			lastLocationId = loc.getId();
		}
		if (obs != null && obs.getId() != lastObservationId)
		{
			observationCounter++;
			lastObservationId = obs.getId();
		}
		if (hist == null && obs != null) hist = obs.getLatestHistory();
		CmsPlan plan = null;
		if (loc != null)
			plan      = loc.getPlan();

		ArrayList<UploadItem> items = new ArrayList<UploadItem>();
		UploadItem item = null;
		switch (ph)
		{
			// A signature image is used only when the specification points at an existing regular
			// file.
			case "rep.report-signature1":
				// Bild der 1. Unterschrift
				if (rep.signature1 != null && rep.signature1.isFile())
				{
					item = new UploadItem(project, rep.signature1.getParentFile(), rep.signature1.getName(), "jpg", 0, new Date(), UploadItem.STATUS_STORED);
				}
				break;
			case "rep.report-signature2":
				// Bild der 2. Unterschrift
				if (rep.signature2 != null && rep.signature2.isFile())
				{
					item = new UploadItem(project, rep.signature2.getParentFile(), rep.signature2.getName(), "jpg", 0, new Date(), UploadItem.STATUS_STORED);
				}
				break;
			case "rep.project-photo":
				// Projektfoto
				if (project.getProjectElement() != null)
					item = project.getProjectElement().getUploadAttribute("projectimage").getFirstUploadItem();
				break;
			case "rep.project-logo":
				// Projekt Logo
				if (project.getProjectElement() != null)
					item = project.getProjectElement().getUploadAttribute("projectlogo").getFirstUploadItem();
				break;
			case "obs.image-file":
				if (obs != null)
				{
					ArrayList<UploadItem> uploads = ExportUtil.getObservationImages(rep, obs, hist); // Bilder der Beobachtung
					if (uploads != null)
						items.addAll(uploads);
				}
				break;
			// Unlike "obs.image-file", each upload is marked with property "all" = "true", which
			// distinguishes the request for every image from the single-image form.
			case "obs.image-files":
				if (obs != null)
				{
					ArrayList<UploadItem> uploads = ExportUtil.getObservationImages(rep, obs, hist); // Bilder der Beobachtung
					if (uploads != null)
					{
						for (UploadItem upload: uploads)
						{
							upload.setProperty("all", "true");
							items.add(upload);
						}
					}
				}
				break;
			case "obs.location-image-file":
				if (loc != null)
				{
					ArrayList<UploadItem> locationImages = ExportUtil.getLocationImages(rep, loc);
					if (locationImages != null && locationImages.size() > 0)
					{
						items.addAll(locationImages);
					}
				}
				break;
			case "obs.location-image-files":
				if (loc != null)
				{
					ArrayList<UploadItem> locationImages = ExportUtil.getLocationImages(rep, loc);
					if (locationImages != null)
					{
						for (UploadItem upload: locationImages)
						{
							upload.setProperty("all", "true");
							items.add(upload);
						}
					}
				}
				break;
			case "obs.location-plansnippet":
				if (loc != null)
				{
					// The snippet file is produced for the size held in the report specification;
					// when none is returned nothing is added.
					File f = loc.getPlanSnippetFile(rep.getPlanSnippetSize());
					if (f != null)
					{
						UploadItem u = new UploadItem(project, f.getParentFile(), f.getName(), "jpg", f.length(), null, 3);
						items.add(u);
					}
				}
				break; // Bild des Plansnippets
			case "obs.location-icon":
				if (loc != null)
				{
					String fn = loc.getAttributeValue("iconfile");
					try
					{
						// The icon is looked up among the project's "icon" uploads by the
						// location's "iconfile" attribute; a read error is printed and the
						// placeholder yields no image.
						File iconFile = app.getProject().getUploadFile("icon", fn);
						if (iconFile.isFile())
						{
							item = new UploadItem(project, iconFile.getParentFile(), iconFile.getName(), "jpg", 0, new Date(), UploadItem.STATUS_STORED);
						}
					}
					catch (IOException ex)
					{
						Exceptions.printStackTrace(ex);
					}
				}
				break;
			default:
				// Numbered image keys are parsed here: "obs.image2-file" splits into "obs" and
				// "image2-file", then into content "image2" and subcontent "file".
				String[] split = ph.split("\\.");
				if (split.length < 2) return result; // Syntax error in placeholder
				String elementtype = "obs";
				String[] contentSplit = split[1].split("-");
				if (contentSplit.length < 2) return result; // Syntax error in placeholder
				String content = contentSplit[0];
				String subcontent = contentSplit[1];
				if (content.toLowerCase().equals("location"))
				{
					elementtype = "loc";
					// Location keys need exactly three parts, e.g. "obs.location-image3-file"
					// gives content "image3" and subcontent "file".
					if (contentSplit.length != 3) return result; // Syntax error in placeholder
					content = contentSplit[1];
					subcontent = contentSplit[2];
				}
				if (content.toLowerCase().startsWith("image") && contentSplit.length >= 2)
				{
					if (subcontent.toLowerCase().equals("file"))
					{
						// The number follows "image"; a missing or unparsable number selects image
						// 1, and an image past the end of the list adds nothing.
						int imagenr = Util.parseInt(content.substring(5), 1);
						ArrayList<UploadItem> uploads = null;
						switch (elementtype.toLowerCase())
						{
							case "obs":
								uploads = ExportUtil.getObservationImages(rep, obs, hist);
								break;
							case "loc":
								uploads = ExportUtil.getLocationImages(rep, loc);
								break;
						}
						if (uploads != null && uploads.size() >= imagenr)
						{
							items.add(uploads.get(imagenr - 1));
						}
					}
				}
				break;
		}
		// List results come first, followed by the single item, if any.
		result.addAll(items);
		if (item != null)
		{
			// The width is applied only to the single item, not to the list results; the default 0
			// passes this check.
			if (phVal >= 0)
			{
				item.setProperty("width", Integer.toString(phVal));
			}
			result.add(item);
		}
		return result;
	}

	public String getExceptionMsg()
	{
		return exceptionMsg;
	}

	public Exception getException()
	{
		return exception;
	}

	public Properties getMapping()
	{
		return mapping;
	}

	/**
	 * Return the key related to the placeholder
	 * @param ph
	 * @return
	 */
	public static String getPlaceholderKey(String ph)
	{
		// The key is everything before the first ";"; a placeholder without ";" is its own key.
		String[] split = ph.split(";");
		return split[0];
	}

	/**
	 * Return the value related to the placeholder
	 * @param ph
	 * @return
	 */
	public static int getPlaceholderValue(String ph, int defaultValue)
	{
		String[] split = ph.split(";");
		// Only the part after the first ";" is parsed, e.g. "x;150;y" gives 150; unparsable text
		// gives the default.
		return split.length == 1 ? defaultValue : Util.parseInt(split[1], defaultValue);
	}

	/**
	 * Return the value related to the placeholder
	 * @param ph
	 * @return
	 */
	public static float getPlaceholderValue(String ph, float defaultValue)
	{
		String[] split = ph.split(";");
		return split.length == 1 ? defaultValue : Util.parseFloat(split[1], defaultValue);
	}

	/**
	 * Return the value related to the placeholder
	 * @param ph
	 * @return
	 */
	public static String getPlaceholderValue(String ph, String defaultValue)
	{
		String[] split = ph.split(";");
		// Without ";" the given default is returned, which getPlaceholderContent passes as "".
		return split.length == 1 ? defaultValue : split[1];
	}

	/**
	 * Sort String vom Layout in SQL sort String
	 * @param sortParam
	 * @return
	 */
	public static String getSortString(String sortParam, Properties mapping, String defaultSort)
	{
		// Each comma-separated layout key is resolved through mapping and turned into SQL columns;
		// the default sort is kept for a null parameter or when nothing results.
		if (sortParam == null) return defaultSort;              // Standard Sort Parameter beibehalten
		if (mapping == null) mapping = new Properties();        // Leeres Mapping
		String[] sorts = sortParam.split(","); // Komma getrennte Parameter => Trennung der Spalten
		String sortString = "";                // Neuer SQL Sortierparameter
		for (String s: sorts)
		{
			// Keys are lowercased for lookup, and an unmapped key is used unchanged.
			String s2 = mapping.getProperty(s.toLowerCase(), s);
			if (s2 == null) s2 = s;
			if ("obs.location-fullnumber".equals(s2))
			{
				// Full number sorting expands to the location number columns, with prefix and
				// suffix columns only when those location attributes are in use, then observation
				// number and element id. With prefix used and suffix not used this gives
				// "ele.prenumber,ele.number,observation.number,observation.idelement".
				sortString += (sortString.length() > 0 ? "," : "") +
							  (ThemisApplication.getInstance().getSettings().getLocationAttribute("prefixsuffix").isUsed() ? "ele.prenumber,"  : "") +
							  "ele.number" +
							  (ThemisApplication.getInstance().getSettings().getLocationAttribute("suffix").isUsed()       ? ",ele.postnumber" : "") +
							  ",observation.number,observation.idelement";
			}
			else if ("obs.location-locationgroup".equals(s2))
			{
				sortString += (sortString.length() > 0 ? "," : "") + "locationgroupele.title";
			}
			else if ("obs.location-plan".equals(s2))
			{
				sortString += (sortString.length() > 0 ? "," : "") + "plan.sort";
			}
			else if (s2.length() > 4  && ".".equals(s2.substring(3, 4)))
			{
				// Keys with a three-letter prefix and a dot, such as "obs.observation-title", are
				// split after the dot into element kind and attribute code.
				String sortspec[] = s2.substring(4).split("-");
				CmsAttribute att = null;
				if (sortspec.length > 1)
				{
					if (sortspec[0].equals("observation"))
						att = ThemisApplication.getInstance().getProject().getDefaultElement("observation").getAttribute(sortspec[1]);
					else if (sortspec[0].equals("location"))
						att = ThemisApplication.getInstance().getProject().getDefaultElement("location").getAttribute(sortspec[1]);
					if (att != null)
					{
						// Observation attributes sort on their table's field, location attributes
						// on "ele"; key attributes sort on the term column of their lookup table,
						// e.g. code "type" gives "typetbl.typeterm". An attribute not found on the
						// default element adds nothing.
						String tbl = sortspec[0].equals("observation") ? "observation" : "ele";
						String fld = att.getField();
						if (att.isOfType(CmsAttribute.KEY))
						{
							tbl = att.getCode()+"tbl";
							fld = att.getCode()+"term";
						}
						sortString += (sortString.length() > 0 ? "," : "") + tbl +"."+ fld;
					}
				}
				else
				{
					// Without a "-" part the text is used as it stands, as it is for every other
					// entry below.
					sortString += (sortString.length() > 0 ? "," : "") + s2;
				}
			}
			else
			{
				sortString += (sortString.length() > 0 ? "," : "") + s2;
			}
		}
		return sortString.length() > 0 ? sortString : defaultSort;
	}

	/**
	 * Images of the current location, observation and history, rebuilt by
	 * getPlaceholderContentValue and read by "obs.image-numbers".
	 */
	ArrayList<UploadItem> currentUploadItems = new ArrayList<UploadItem>();
	/**
	 * Image numbers by upload id
	 */
	protected HashMap<Long,Integer> imageIds = new HashMap<>();
	/**
	 * Next number to hand out; numbers kept in imageIds persist for the life of this instance, so
	 * an image shown twice keeps its first number.
	 */
	protected int currentImageNumber = 1;

	public void clearCurrentUploadItems()
	{
		currentUploadItems.clear();
	}

	public boolean addToCurrentUploadItems(UploadItem item)
	{
		// An item already listed, by equals, is not added again and the method returns false.
		if (currentUploadItems.contains(item)) return false;
		currentUploadItems.add(item);
		getImageNumber(item);
		return true;
	}

	public int getImageNumber(UploadItem item)
	{
		// Only uploads whose element type is "history" or "location" are numbered; others and null
		// give -1.
		if (item == null || (!"history".equals(item.getElementtype())) && !"location".equals(item.getElementtype())) return -1;
		Integer number = imageIds.get(item.getId());
		if (number == null)
		{
			// A new id receives the current number and the counter moves on: the first three
			// images get 1, 2 and 3.
			imageIds.put(item.getId(), currentImageNumber);
			currentImageNumber++;
			return currentImageNumber-1;
		}
		else
		{
			return number;
		}
	}

	public HashMap<Long,Integer> getImageIds()
	{
		return imageIds;
	}

	/**
	 * Internal class to encapsulate a range of numbers.
	 * check can be used to complete it
	 */
	class NumberRange
	{
		/**
		 * Closed range of consecutive numbers, grown one step at a time by check.
		 */
		int min;
		int max;

		public NumberRange(int nr)
		{
			min = nr;
			max = nr;
		}

		boolean check(int nr)
		{
			// Extends the range only by the next consecutive number; any other value returns false
			// and the caller starts a new range.
			if (nr == max+1)
			{
				max = nr;
				return true;
			}
			return false;
		}

		@Override
		public String toString()
		{
			// A single number prints alone, two numbers as "7, 8" and three or more as "1-3".
			if (min == max)
			{
				return Integer.toString(min);
			}
			else if (min == max-1)
			{
				return min + ", " + max;
			}
			else
			{
				return min + "-" + max;
			}
		}
	}
}
