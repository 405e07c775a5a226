/*
 * Builds the period report PDF for the dates fromDate to untilDate on top of PdfExportBase. The
 * constructor sizes the project logo and sets the report title and the period text. createContent
 * gathers the events in the range, the filtered observation and location ids and the open
 * observations, and derives a progress step from their total. It then writes three pages: a title
 * page with the event table, the observation table, and an optional signature.
 * getElementIdsFromFilter fills the inherited locationIds list, which createObservationTable must
 * receive before it hands it to PlanSnippetGenerator and reads the snippet files back per
 * location.
 */
package at.grid.themis.ontology.report.pdf;

import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsUser;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisColors;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.report.ExportUtil;
import at.grid.themis.ontology.report.Placeholder;
import at.grid.themis.ontology.report.PlanSnippetGenerator;
import at.grid.themis.ontology.report.ReportPageSetup;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.Util;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfPCell;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class PdfPeriodReportExporter extends PdfExportBase
{
	/**
	 * True when the project has no plans; the observation table then drops its Plan column and the
	 * snippet images. It is read once in the constructor, so plans added later do not change the
	 * layout.
	 */
	boolean noPlans;
	/**
	 * Period bounds used by the event search, the observation filter and the period text.
	 */
	Date fromDate;
	Date untilDate;
	
	public PdfPeriodReportExporter(final CmsReport rep, Date fromDate, Date untilDate)
	{
		super(rep);
		this.noPlans = ThemisApplication.getInstance().getProject().getPlans().size() == 0;
		this.fromDate = fromDate;
		this.untilDate = untilDate;
		// A fresh page setup replaces the report's format, and the logo width below is stored in
		// it.
		this.rep.pageFormat = new ReportPageSetup();
		try
		{
			File logofile = project.getProjectElement().getUploadAttribute("projectlogo").getFirstUploadItemFile();
			if (logofile != null)
			{
				Image img = Image.getInstance(Files.readAllBytes(logofile.toPath()));
				if(img != null)
				{
					// The logo is scaled to 1.5 cm height: points become cm via 2.54/72, and the
					// width is scaled by the same factor. For example, a 144 x 72 pt image is 2.54
					// cm high, so scale is about 0.59, which gives a logo width of 3.0 cm.
					float height = img.getHeight();
					float heightCm = height * 2.54f / 72f;
					float scale = 1.5f / heightCm;
					this.rep.pageFormat.logoWidth = (img.getWidth() * scale) * 2.54f / 72f;
					// The page event is initialised again only when a logo was read, so the header
					// uses the new logoWidth.
					pageEvent.initialise(rep);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		rep.protTitel = "Periodenbericht";
		rep.protDatum =  getPeriodAsString();
	}
	
	@Override
	public ArrayList<Long> getElementIdsFromFilter()
	{
		ArrayList<Long> ids = new ArrayList<Long>();
		ThemisFilter filter = new ThemisFilter(ThemisApplication.getInstance());
		filter.setTriggerEnabled(false);
		// Limits the observation filter to the report period.
		filter.setEventRange(fromDate, untilDate, this);
		List<DataRecord> recs = filter.getFilteredObservations(rep.getSortSql(), null);
		ids.clear();
		// Each row yields an observation id, added once; rows with no observation (id 0 or less)
		// add the location id instead. Every location id is also collected once in locationIds for
		// the plan snippets.
		for(DataRecord rec : recs)
		{
			long id = rec.getLong("observationid");
			long idloc = rec.getLong("meta_id");
			if (id > 0)
			{
				if (!ids.contains(id))
					ids.add(id);
			}
			else
				ids.add(idloc);
			if (!locationIds.contains(idloc))
				locationIds.add(idloc);
		}		
		return ids;
	}
	
	@Override
	public ArrayList<Long> getOpenTasks(ArrayList<Long> excludeIds)
	{
		ThemisFilter filter = new ThemisFilter(ThemisApplication.getInstance());
		filter.setTriggerEnabled(false);
		// Ignores the period and returns the observations matching setMangelFilter, each id once
		// and without any id in excludeIds; a null excludeIds excludes nothing.
		filter.setMangelFilter();
		List<DataRecord> recs = filter.getFilteredObservations(null, null);
		ArrayList<Long> observationIds = new ArrayList<Long>();
		for(DataRecord rec : recs)
		{
			long id = rec.getLong("observationid");
			if (id > 0 && !observationIds.contains(id) && (excludeIds == null || !excludeIds.contains(id)))
				observationIds.add(id);
		}		
		return observationIds;		
	}
	
	protected String getPeriodAsString()
	{
		return Util.formatDate(fromDate, Util.DATE_READ, app.getTimeZone()) + " - " + Util.formatDate(untilDate, Util.DATE_READ, app.getTimeZone());
	}
	
	@Override
	public void createContent(CmsUser user) throws DocumentException
	{
		try {
			ArrayList<Long> eventIds = project.getEventSearchResult(fromDate, untilDate).getResultIds();
			ArrayList<Long> elementIds = getElementIdsFromFilter();
			ArrayList<Long> openObservationIds = getOpenTasks(null);
			// The progress range is split into equal steps, one per counted item, and each
			// rendered event or table element advances progressCurrent by one step.
			int countTotal = elementIds.size() + openObservationIds.size() + eventIds.size();
			
			progressStep = (progressTo - progressFrom) / countTotal;
			progressCurrent = progressFrom;
	
			// Seite 1: Titel, Zeitraum, Ereignisse in Zeitraum
			createTitlePage();
		    document.add(createParagraph("Berichtsperiode", formatHeading1));
		    document.add(createParagraph("Dieser Bericht umfasst folgende Periode:", formatText));
		    document.add(createParagraph("  " + getPeriodAsString(), formatText));
		    document.add(createParagraph("Folgende Ereignisse (Begehungen, Besprechungen, Tagesaufzeichnungen) fallen in diese Periode:", formatText));
		    createEventListTable(eventIds);
		
		    document.newPage();
		    // Seite 2: Feststellungen in Zeitraum
		    document.add(createParagraph("Liste der Feststellungen", formatHeading1));
		    document.add(createParagraph("In der Berichtsperiode wurden folgende Feststellungen getätigt bzw. Kontrollen durchgeführt:", formatText));
		    // rep.event selects which history is shown when histories are not exported.
		    createObservationTable(project, user, elementIds, rep.event);
		    
		    // Seite 3: Unterschrift
		    document.newPage();
		    // The third page is started in every case, but the signature block is written only
		    // when the report has a signature.
		    if (rep.hasSignature())
		    {
			    document.add(createParagraph("Unterschrift", formatHeading1));
			    document.add(createParagraph("Dieser Bericht wurde in bestem Wissen und Gewissen angefertigt und wird als vollständig bestätigt.", formatText));
			    document.add(createParagraph(" ", formatText));
				createSignature();
		    }
		}
		catch(Exception ex)
		{
			app.getDialog().showErrorDialog("error.report-pdf-generation", ex);
			ex.printStackTrace();
		}
	}
	
	@Override
	public void createEventListTable(ArrayList<Long> eventIds) throws DocumentException
	{
		int[] widths;
		// Widths are relative parts of their sum of 29, so each column gets its share of the
		// page width.
		widths = new int[] {4,8,12,5};
		int totalWidthObs = 0;
		for(int w : widths)
			totalWidthObs += w;

		float pageWidth = getPageWidth();

		float[] colWidthCm = new float[widths.length];
		for(int i=0; i < widths.length; i++)
			colWidthCm[i] = pageWidth * widths[i] / totalWidthObs;

		List<PdfPCell> headerCells = new ArrayList<PdfPCell>();
		headerCells.add(createPdfCell("Datum/Uhrzeit", formatTableHeader, 1f, 1, 2, Color.lightGray, 5f));
		headerCells.add(createPdfCell("Ereignis", formatTableHeader, 1f, 1, 2, Color.lightGray, 5f));
		headerCells.add(createPdfCell("Information", formatTableHeader, 1f, 1, 2, Color.lightGray, 5f));
		headerCells.add(createPdfCell("Erfassung", formatTableHeader, 1f, 1, 2, Color.lightGray, 5f));

		createTable(colWidthCm, 1);
		addHeader(headerCells, table);

		for(long id : eventIds)
		{
			progressCurrent += progressStep;
			if(progress != null)progress.progress((int) progressCurrent);

			CmsEvent event = (CmsEvent)project.loadElement(id, project.getUser());
			
			// Date cell: the formatted date in the project time zone, followed by the time when
			// one is set.
			table.addCell(createPdfCell(
					Util.formatDate(event.getDateAttribute("date").getDate(), Util.DATE_READ, project.getTimeZone()) +
					(event.hasAttributeValue("time")?" " + event.getAttributeValue("time"):""),
					true,
					formatTable, 0, 2));
			
			table.addCell(createPdfCell(event.getEventTitle(), true, formatTable, 0, 2));
			
			StringBuilder infoText = new StringBuilder();
			// The comment comes first, so both separators are skipped because the buffer is still
			// empty.
			if (event.hasAttributeValue("comment"))
				infoText.append(infoText.length()>0?"\n":"")
				.append(infoText.length()>0?"\n":"")
				.append(event.getAttributeValue("comment"));
			// Each line break in the participants gets a two-space indent, so each name lines up
			// under the "Teilnehmer:" label.
			if (event.hasAttributeValue("participants"))
				infoText.append(infoText.length()>0?"\n":"")
				.append("Teilnehmer:\n  ")
				.append(event.getAttributeValue("participants").replaceAll("\\n","\n  "));
			if (event.hasAttributeValue("place"))
				infoText.append(infoText.length()>0?"\n":"")
				.append("Ort:\n  ")
				.append(event.getAttributeValue("place"));
			if (event.isSigned())
				infoText.append(infoText.length()>0?"\n":"")
				.append("Das Ereignis ist versiegelt!");
			
			table.addCell(createPdfCell(infoText.toString(), true, formatTable, 0, 2));

			infoText = new StringBuilder();
			// The fourth column lists the event's observation counts per type, with a line only
			// for types whose count parses to more than zero.
			Properties props = event.getEventStatistics();
			if (Util.parseInt(props.getProperty("obs.type1", "0"), 0) > 0)
				infoText
					.append(app.getSettings().getTerm(ThemisSettings.Term.TypMangel)).append(": ")
					.append(props.getProperty("obs.type1", "0"));
			if (Util.parseInt(props.getProperty("obs.type2", "0"), 0) > 0)
				infoText
					.append("\n")
					.append(app.getSettings().getTerm(ThemisSettings.Term.TypKontrolle)).append(": ")
					.append(props.getProperty("obs.type2", "-"));
			if (Util.parseInt(props.getProperty("obs.type3", "0"), 0) > 0)
				infoText
					.append("\n")
					.append(app.getSettings().getTerm(ThemisSettings.Term.TypInformation)).append(": ")
					.append(props.getProperty("obs.type3", "-"));
			if (Util.parseInt(props.getProperty("obs.type4", "0"), 0) > 0)
				infoText
					.append("\n")
					.append(app.getSettings().getTerm(ThemisSettings.Term.TypAufgabe)).append(": ")
					.append(props.getProperty("obs.type4", "-"));
			
			table.addCell(createPdfCell(infoText.toString(), true, formatTable, 0, 2));

			// completeRow closes the row before the next event starts.
			table.completeRow();
		}
		document.add(table);
	}

	private void createObservationTable(ThemisProject project, CmsUser user, ArrayList<Long> ids, CmsEvent event) throws DocumentException, IOException
	{
		int[] widths;
		// Relative column widths: they sum to 130 without plans and 132 with plans, so the Plan
		// column gets 25/132 of the page width.
		if (noPlans)
			widths = new int[] {8,70,37,15};
		else
			widths = new int[] {8,55,29,25,15};
		int totalWidthObs = 0;
		for(int w : widths)
			totalWidthObs += w;
		
		// Caches events by id, so each event is loaded only once across all history rows.
		Map<Long, CmsEvent> events = new HashMap<>();

		boolean useMeasure = app.getSettings().getObservationAttribute("measure").isUsed();
		boolean useStatus = app.getSettings().getObservationAttribute("done").isUsed();

		// Done date and type are left out of the observation text because the date and status
		// columns already show them.
		ArrayList<ThemisAttribute> ignoreAtts = new ArrayList<ThemisAttribute>();
		ignoreAtts.add(app.getSettings().getObservationAttribute("donedate"));
		ignoreAtts.add(app.getSettings().getObservationAttribute("type"));

		List<PdfPCell> headerCells = new ArrayList<PdfPCell>();
		headerCells.add(createPdfCell("Pos", formatTableHeader, 1f, 1, 2, Color.lightGray, 5f));
		headerCells.add(createPdfCell("Gegenstand/Plan, Beobachtung" + (useMeasure?", Maßnahme":""), formatTableHeader, 1f, 0, 2, Color.lightGray, 5f));
		headerCells.add(createPdfCell("Datum", formatTableHeader, 1f, 1, 2, Color.lightGray, 5f));
		if (!noPlans)
			headerCells.add(createPdfCell("Plan", formatTableHeader, 1f, 1, 2, Color.lightGray, 5f));
		headerCells.add(createPdfCell("Status", formatTableHeader, 1f, 1, 2, Color.lightGray, 5f));
		
		float pageWidth = getPageWidth();

		float[] colWidthCm = new float[widths.length];
		for(int i=0; i < widths.length; i++)
			colWidthCm[i] = pageWidth * widths[i] / totalWidthObs;

		int[] colPixelsLoc = null;
		long lastLoc = -1;
		CmsLocation loc;
		CmsPlan plan = null;
		boolean planHasBuilding;
		File planSnippetfile = null;
		CmsObservation obs;
		CmsHistory hist;
		ArrayList<CmsHistory> histories = new ArrayList<CmsHistory>();
		long id;
		int counter = 1;
		String dateText;
		String obstype;
		CmsEvent ev;
		Color bgColor;
		String statusText = "";
		Placeholder ph = new Placeholder(rep);
		ph.setEvent(event);

		if(progress != null) progress.setDisplayName("Planausschnitte werden erzeugt");
		// Snippets are generated for all collected locations before the table, so each row can
		// look up its file by name.
		PlanSnippetGenerator.generate(rep, locationIds, progress);

		if(progress != null) progress.setDisplayName("Beobachtungen werden geladen, PDF wird erstellt");
		createTable(colWidthCm, 1);
		addHeader(headerCells, table);

		for(Iterator<Long> iter = ids.iterator(); iter.hasNext(); )
		{
			id = iter.next().longValue();
			
			progressCurrent += progressStep;
			if(progress != null)progress.progress((int) progressCurrent);
			// These are reset for every element, so a row never reuses the previous element's plan
			// or snippet.
			plan = null;
			planHasBuilding = false;
			planSnippetfile = null;

			CmsElement ele = project.loadElement(id, user);
			if ("observation".equals(ele.getElementcode()))
			{
				obs = (CmsObservation)ele;
				loc = null;
			}
			else
			{
				// Non-observation ids are locations without an observation; they are rendered with
				// the default observation element, and only if the report exports such locations.
				obs = (CmsObservation)project.getDefaultElement("observation");
				loc = (CmsLocation)ele;
				if (!rep.exportLocationsWithoutObservations)
					continue;
			}
			
			if (obs != null)
			{
	        	for(long docId : (List<Long>)(List) obs.getRelationAttribute("infos").getElementIds(false))
	        	{
	        		if (!documentIds.contains(docId))
	        			documentIds.add(docId);
	        	}
	        	
				// For a real observation the location comes from its location relation; a negative
				// id leaves loc null.
				if (loc == null)
				{
					long locid = obs.getRelationAttribute("location").getFirstElementId();
					if (locid >= 0)
						loc = (CmsLocation)project.loadElement(locid, user);
				}
				else
					loc.getId();
			}
			
			if (loc != null)
			{
				if (!loc.getRelationAttribute("plan").isEmpty())
				{
					plan = (CmsPlan)loc.getRelationAttribute("plan").getFirstElement().getElement();
					planHasBuilding = plan.hasAttributeValue("building");
				}
				
	        	for(long docId : (List<Long>)(List) loc.getRelationAttribute("infos").getElementIds(false))
	        	{
	        		if (!documentIds.contains(docId))
	        			documentIds.add(docId);
	        	}
	        	
				// The snippet file name is the location id and snippet size, for example
				// 42_300.jpg for location 42 and size 300.
				planSnippetfile = new File(
						ThemisApplication.getInstance().getProject().getPlansnippetLocation(),
						loc.getId() + "_" + rep.getPlanSnippetSize() + ".jpg");
			}

			// The list is reused, so it is cleared for each element.
			histories.clear();
			// With histories, every history gets its own row; otherwise only the history of the
			// report event, or the latest when there is no event.
			if (rep.exportWithHistories)
			{
				for(CmsElement h : obs.getHistories())
					if (h != null)
						histories.add((CmsHistory)h);
			}
			else
			{
				hist = event == null ? obs.getLatestHistory() : obs.getHistory(event);
				if (hist != null)
					histories.add(hist);
			}
			
			// The default history ensures each element produces at least one row.
			if (histories.isEmpty())
				histories.add((CmsHistory)project.getDefaultElement("history"));
			
			for(Iterator<CmsHistory> iterHist = histories.iterator(); iterHist.hasNext(); )
			{
				hist = iterHist.next();
				// The history's values are applied to the observation before any attribute is
				// read, so each row shows that history's state.
				obs.applyHistory(hist);

				// Position: the location's full number plus "." and the observation number when
				// the observation id is zero or more, and empty when there is no location.
				table.addCell(createPdfCell(
						loc==null?"":(loc.getFullNumber() + (obs.getId()>=0?"." + obs.getAttributeValue("number"):"")),
								true,
								formatTable, 1, 2));

				StringBuilder infoText = new StringBuilder();
				if (rep.exportWithHistories)
				{
					long idEvent = hist.getEventId();
					ev = null;
					if (events.containsKey(idEvent))
						ev = events.get(idEvent);
					else
					{
						ev = hist.getEvent();
						if (ev != null)
							events.put(ev.getId(), ev);
					}
					if (ev != null)
						infoText.append("Ereignis: ").append(ev.getTitle()).append("\n");
				}
				if (loc != null)
				{
					// Location title, followed by " / ", the building title in brackets when the
					// plan has one, and the plan title.
					infoText.append(loc.getAttributeValue("title")	+
							(loc.getRelationAttribute("plan").isEmpty()?
									"":" / "	+ (planHasBuilding?"[" + plan.getRelationAttribute("building").getFirstElementTitle() + "] ":"") +
									loc.getRelationAttribute("plan").getFirstElementTitle()));
					infoText.append("\n");
				}
				infoText.append(obs.toStringWithIgnore("", "\n", false, ignoreAtts));

				table.addCell(createPdfCell(infoText.toString(),	true, formatTable, 0, 2));

				// Date and status cells are filled only for observations with an id of zero or
				// more; other rows get empty cells so the row still has all its columns.
				if (obs.getId() >= 0)
				{
					dateText = "Erstellt: " + obs.getAttributeValue("creationdate") + "\n" +
							"Kontrolliert: " + hist.getAttributeValue("eventdate");
					if (hist.hasAttributeValue("duedate"))
						dateText += "\n" + (obs.isOfType(CmsObservation.TYPE_CHECK)?"Termin: ":"Fällig: ")+ hist.getAttributeValue("duedate");
					if ((useStatus && obs.getBooleanAttribute("done").isSet()) && (obs.isOfType(CmsObservation.TYPE_DEFECT) || obs.isOfType(CmsObservation.TYPE_TASK)))
						dateText += "\nErledigt: " + obs.getAttributeValue("donedate");

					table.addCell(createPdfCell(dateText, true, formatTable, 2, 2));
				}
				else
					table.addCell(createPdfCell("", true, formatTable, 2, 2));

				if (!noPlans)
				{
					// The snippet image is added only when its file exists; its width is the plan
					// column less the padding on both sides.
					if (planSnippetfile != null && planSnippetfile.isFile())
					{
						createImageCell(null, null, planSnippetfile, colWidthCm[3] - 2 * imagePadding, null);
						table.addCell(tableCell);
					}
					else
					{
						table.addCell(createPdfCell("", true, formatTable, 2, 2));
					}
				}
				
				if (obs.getId() >= 0)
				{
					obstype = "";
					// Type ids 1 to 4 map to the configured terms; any other id leaves the type
					// text empty.
					switch((int)obs.getKeyAttribute("type").getId())
					{
						case 1: obstype = app.getSettings().getTerm(ThemisSettings.Term.TypMangel); break;
						case 2: obstype = app.getSettings().getTerm(ThemisSettings.Term.TypKontrolle); break;
						case 3: obstype = app.getSettings().getTerm(ThemisSettings.Term.TypInformation); break;
						case 4: obstype = app.getSettings().getTerm(ThemisSettings.Term.TypAufgabe); break;
					}				
					bgColor = null;
					// Tasks always show open/done; defects do so only when the done attribute is
					// in use. Done rows are light green and open rows use the defect colour.
					if ((useStatus && obs.isOfType(CmsObservation.TYPE_DEFECT)) || obs.isOfType(CmsObservation.TYPE_TASK))
					{
						statusText = obstype + ("".equals(obstype)?"":"\n") + (obs.getBooleanAttribute("done").isSet()?rep.textStatusDone:rep.textStatusOpen);
						if (obs.getBooleanAttribute("done").isSet())
							bgColor = ThemisColors.lightgreen;
						else
							bgColor = ThemisColors.COLOR_DEFECT;
					}
					else
						statusText = obstype;
					
					table.addCell(createPdfCell(statusText, formatTable, 1f, 1, 2, bgColor, 5f));
				}
				else
					table.addCell(createPdfCell("", true, formatTable, 2, 2));
				
				
				table.completeRow();

				// Each row is followed by a row with the images found for this location,
				// observation and history.
				ArrayList<UploadItem> imageUploadItems = ExportUtil.getImages(rep, loc, obs, hist);
				addImageRow(imageUploadItems, table);
				counter++;
			}			
		}
		document.add(table);
	}

}
