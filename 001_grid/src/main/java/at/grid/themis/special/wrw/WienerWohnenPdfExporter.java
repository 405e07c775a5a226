/*
 * Builds a PDF fire-safety inspection report: a title page with a two-column label/value table of
 * project and event data, then one table of observations with position, description, date and
 * status columns. The observation table reads observation, location, history and event elements
 * through the project and puts an image row under each data row. Info-document ids from
 * observation and location "infos" relations are gathered into the inherited documentIds list. The
 * dontShowResponsible flag only has an effect if it is set before createObservationTable runs.
 */
package at.grid.themis.special.wrw;

import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsUser;
import at.grid.themis.ontology.ThemisColors;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.report.ExportUtil;
import at.grid.themis.ontology.report.LayoutCell;
import at.grid.themis.ontology.report.PdfContentStandardTable;
import at.grid.themis.ontology.report.Placeholder;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.Util;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WienerWohnenPdfExporter extends PdfObservationExporter {
	
	/**
	 * Defaults to true, so the "responsible" observation attribute is left out of the table unless
	 * setDontShowResponsible(false) is called first.
	 */
	boolean dontShowResponsible = true;
	
	public WienerWohnenPdfExporter(CmsReport rep, boolean withTitlePage) {
		super(rep, withTitlePage);
		// This runs during construction, so each new exporter appends one more entry to the
		// report's templatePdfLayout.
		rep.templatePdfLayout.add(new PdfContentStandardTable()); // replace observation table
	}
	
	public void setDontShowResponsible(boolean flg) {
		dontShowResponsible = flg;
	}

	@Override
	public void createTitle() {
		addToDocument(createParagraph("Organisatorischer Brandschutz", formatTitle));
		addToDocument(createParagraph("Überprüfung lt. TRVB N 116", formatTitle2));
		// The blank paragraph only adds vertical space after the two heading lines.
		addToDocument(createParagraph(" ", formatTitle2));
	}

	public void createTitlePage(boolean withImage, boolean withProjectInfo, boolean withEventInfo, boolean withReportInfo) {
		try {
		    createTitle(); 
		    
		    // The label column takes 40% and the value column 60% of the full page width.
		    PdfPTable table = new PdfPTable(2);
		    table.setWidthPercentage(100);
		    table.setWidths(new int[] {40, 60});
		    table.setHorizontalAlignment(Element.ALIGN_LEFT);
		    
		    // Labels and values use the same borderless layout at size 11 and differ only in the
		    // boolean passed to derive.
		    LayoutCell l1 = getCellLayoutNoBorder().derive(11, true);
		    LayoutCell l2 = getCellLayoutNoBorder().derive(11, false);
	    	table.addCell(createPdfCell("Auftraggeber:", l1, null, null));
		    table.addCell(createPdfCell(projectElement.getAttributeValue("customer"), l2, null, null));
		    table.completeRow();
		    table.completeRow();
		    table.addCell(createPdfCell("Gebäudeart:", l1, null, null));
		    table.addCell(createPdfCell("Wohnhaus/Garage", l2, null, null));
		    table.completeRow();
		    table.completeRow();
		    table.addCell(createPdfCell("HBZ:", l1, null, null));
		    table.addCell(createPdfCell(projectElement.getAttributeValue("projectnumber"), l2, null, null));
		    table.completeRow();
		    table.completeRow();
		    table.addCell(createPdfCell("Adresse", l1, null, null));
		    table.addCell(createPdfCell(projectElement.getAttributeValue("projectlocation"), l2, null, null));
		    table.completeRow();
		    table.completeRow();
		    table.addCell(createPdfCell("Prüfung durch:", l1, null, null));
		    table.addCell(createPdfCell("Beispiel Hausservice\nMusterbetrieb GmbH\n1234 Musterstadt, Beispielgasse 1", l2, null, null));
		    table.completeRow();
		    table.completeRow();
		    table.addCell(createPdfCell("Prüfdatum:", l1, null, null));
		    // These stay empty when the report has no event, so the date, time and inspector rows
		    // still appear, just with blank values.
		    String dt = "", time = "", participants = "";
		    if (rep.event != null) {
			    // The event date is formatted in the project's time zone.
			    dt = Util.formatDate(rep.event.getDateAttribute("date").getDate(), Util.DATE_READ, project.getTimeZone());
			    time = rep.event.getAttributeValue("time");
			    participants = rep.event.getAttributeValue("participants");
		    }
		    table.addCell(createPdfCell(dt, l2, null, null));
		    table.completeRow();
		    table.addCell(createPdfCell("Uhrzeit", l1, null, null));
		    table.addCell(createPdfCell(time, l2, null, null));
	    	table.completeRow();
	    	table.completeRow();
		    table.addCell(createPdfCell("Prüfer:", l1, null, null));
		    table.addCell(createPdfCell(participants, l2, null, null));
		    table.completeRow();
		    table.completeRow();
	    	addToDocument(table);
	
	    	addToDocument(createParagraph(" ", formatText));

		} catch (Exception ex) {
			app.getDialog().showErrorDialog("error.report-pdf-generation", ex);
		}
		// This runs even after an error, so the content that follows always starts on a new page.
		document.newPage();
	}
	
	
	@Override
	public void createObservationTable(ThemisProject project, CmsUser user, ArrayList<Long> ids, CmsEvent event) throws DocumentException, IOException {
	    // The widths are relative and add up to 130; column i gets pageWidth * widths[i] / 130, so
	    // the description column gets 70/130, about 54% of the page.
	    int[] widths = new int[] {  8,   70, 37,   15    };															// allows easy customization
		int totalWidthObs = 0;
		for (int w : widths) totalWidthObs += w;
		Map<Long, CmsEvent> events = new HashMap<Long, CmsEvent>();

		// useMeasure only changes the header text, while useStatus controls the defect status
		// text, the colouring and the completion date.
		boolean useMeasure = app.getSettings().getObservationAttribute("measure").isUsed();
		boolean useStatus = app.getSettings().getObservationAttribute("done").isUsed();

		// These attributes are left out of the observation text in the description cell.
		ArrayList<ThemisAttribute> ignoreAtts = new ArrayList<ThemisAttribute>();
		ignoreAtts.add(app.getSettings().getObservationAttribute("donedate"));
		ignoreAtts.add(app.getSettings().getObservationAttribute("type"));
		ignoreAtts.add(app.getSettings().getObservationAttribute("text2"));
		ignoreAtts.add(app.getSettings().getObservationAttribute("longtext2"));
		ignoreAtts.add(app.getSettings().getObservationAttribute("list1"));
		ignoreAtts.add(app.getSettings().getObservationAttribute("list3"));
		if (dontShowResponsible) {
			ignoreAtts.add(app.getSettings().getObservationAttribute("responsible"));
		}
		
		List<PdfPCell> headerCells = new ArrayList<PdfPCell>();
	    headerCells.add(createPdfCell("Pos", formatTableHeader, 1.0f, Element.ALIGN_CENTER, 2, Color.lightGray, null, 5.0f));
	    headerCells.add(createPdfCell("Gegenstand/Plan, Beobachtung" + ((useMeasure)?", Maßnahme":""), formatTableHeader, 1.0f, Element.ALIGN_LEFT, 2, Color.lightGray, null, 5.0f));
	    headerCells.add(createPdfCell("Datum", formatTableHeader, 1.0f, Element.ALIGN_CENTER, 2, Color.lightGray, null, 5.0f));
	    headerCells.add(createPdfCell("Status", formatTableHeader, 1.0f, Element.ALIGN_CENTER, 2, Color.lightGray, null, 5.0f));

	    // calculate cm width of each column
		float pageWidth = getPageWidth();
   	    float[] colWidthCm = new float[widths.length];
		for (int i = 0; i < widths.length; i++)
			colWidthCm[i] = (pageWidth * widths[i] / totalWidthObs);

     	int[] colPixelsLoc = null;
		long lastLoc = -1;
		ArrayList<CmsHistory> histories = new ArrayList<CmsHistory>();
		
	    int counter = 1;
	    String obstype, statusText = "";
	    Placeholder ph = new Placeholder(rep);
    	ph.setEvent(event);

	    if (progress != null)
		    progress.progress("Beobachtungen werden geladen, PDF wird erstellt");

		createTable(colWidthCm, 1);
		addHeader(headerCells, table);

		// Each id loads either an observation or a location; a location is shown with the
		// project's default observation and is skipped unless the report exports locations without
		// observations.
		for (long id : ids) {
			CmsElement ele = project.loadElement(id, user);
			CmsObservation obs;
			CmsLocation loc;
			if ("observation".equals(ele.getElementcode())) {
				obs = (CmsObservation) ele;
				loc = null;
			} else {
				obs =  (CmsObservation) project.getDefaultElement("observation"); // this location does not have any observations
				loc = (CmsLocation) ele;
				if (!rep.exportLocationsWithoutObservations) continue;
			}

			// Info-document ids from the observation and its location are added only if not
			// already present, so each document is listed once.
			if (obs != null) {
				for (long docId : obs.getRelationAttribute("infos").getElementIds(false))
					if (!documentIds.contains(docId))
						documentIds.add(docId);
				if (loc == null) {
					long locid = obs.getRelationAttribute("location").getFirstElementId();
					// A negative id means the observation has no location, so loc stays null and
					// the position cell is empty.
					if (locid >= 0)
						loc = (CmsLocation) project.loadElement(locid, user);
				} else
					loc.getId();
			}
			if (loc != null) {
				for (long docId : loc.getRelationAttribute("infos").getElementIds(false))
					if (!documentIds.contains(docId))
						documentIds.add(docId);
			}
			
			// The list is reused for every id, so it must be cleared before filling it for the
			// current element.
			histories.clear();
			// With histories enabled every non-null history gets its own row; otherwise only the
			// history for the given event, or the latest one, is used.
			if (rep.exportWithHistories) {
				if (obs.getHistories() != null)
					for (CmsElement h : obs.getHistories()) {
						if (h != null)
							histories.add((CmsHistory) h);
					}
			} else {
				CmsHistory h = (event == null)? obs.getLatestHistory() : obs.getHistory(event);
				if (h != null)
					histories.add(h);
			}
			// A default history is added so the element still yields exactly one row when it has
			// none.
			if (histories.isEmpty())
				histories.add((CmsHistory) project.getDefaultElement("history"));
			


			for (CmsHistory hist : histories) {
				// Applying the history first means every attribute read below reflects that
				// history's state.
				obs.applyHistory(hist);
				// The position joins the location number and the observation number, e.g. location
				// "3.2" with observation 5 gives "3.2.5"; for the default observation (negative
				// id) it is just "3.2".
				table.addCell(createPdfCell((loc == null)? "" : loc.getFullNumber() + ((obs.getId() >= 0)? "." + obs.getAttributeValue("number") : ""), true, formatTable, Element.ALIGN_CENTER, 2));

				// info cell
				StringBuilder infoText = new StringBuilder();
				if (rep.exportWithHistories) {
					long idEvent = hist.getEventId();
					CmsEvent ev = null;
					// Events are cached by id so repeated histories of the same event load it
					// once; a null event is not cached and is looked up again.
					if (events.containsKey(idEvent)) {
						ev = events.get(idEvent);
					} else {
						ev = hist.getEvent();
						if (ev != null)
							events.put(ev.getId(), ev);
					}
					if (ev != null)
						infoText.append("Ereignis: ").append(ev.getTitle()).append("\n");
					
				}
				if (loc != null) {
					infoText.append(loc.getAttributeValue("title"));
					infoText.append("\n");
					
					// print all location attributes that are used (in settings) except title, building, plan, boolean1
					ArrayList<ThemisAttribute> atts = new ArrayList<ThemisAttribute>();
					// Location attributes in use are listed, except title (already printed above),
					// building, plan and boolean1.
					for (ThemisAttribute att : app.getSettings().getLocationAttributesUsed()) {
						switch (att.getCmsCode()) {
							case "title":
							case "building":
							case "plan":
							case "boolean1":
								break;
							default:
								atts.add(att);
						}
					}
					String otherAtts = ThemisUtil.toString(loc, "\n", "\n", false, atts, false);
					infoText.append(otherAtts).append("\n");
				}
				infoText.append(obs.toStringWithIgnore("", "\n", false, ignoreAtts));
						
				table.addCell(createPdfCell(infoText.toString(), true, formatTable, Element.ALIGN_LEFT, 2));

				// time cell
				if (obs.getId() >= 0) {
					String dateText = "Erstellt: " + obs.getAttributeValue("creationdate") + "\nKontrolliert: " + hist.getAttributeValue("eventdate");
					if (hist.hasAttributeValue("duedate"))
						dateText += "\n" + ((obs.isOfType(CmsObservation.TYPE_CHECK)? "Termin: " : "Fällig: ")) + hist.getAttributeValue("duedate");
					// The completion date appears only for defects and tasks marked done, and only
					// when the status attribute is in use.
					if (useStatus && obs.getBooleanAttribute("done").isSet() && (obs.isOfType(CmsObservation.TYPE_DEFECT) || obs.isOfType(CmsObservation.TYPE_TASK)))
						dateText += "\nErledigt: " + obs.getAttributeValue("donedate");
					table.addCell(createPdfCell(dateText, true, formatTable, Element.ALIGN_RIGHT, 2));
				} else {
					table.addCell(createPdfCell("", true, formatTable, Element.ALIGN_RIGHT, 2));
				}

				// status & comment
				if (obs.getId() >= 0) {
					obstype = "";
					// Type key ids 1 to 4 map to configured type terms; any other id leaves the
					// type text empty.
					switch ((int) obs.getKeyAttribute("type").getId()) {
					case 1: obstype = app.getSettings().getTerm(ThemisSettings.Term.TypMangel);
						break;
					case 2: obstype = app.getSettings().getTerm(ThemisSettings.Term.TypKontrolle);
						break;
					case 3: obstype = app.getSettings().getTerm(ThemisSettings.Term.TypInformation);
						break;
					case 4: obstype = app.getSettings().getTerm(ThemisSettings.Term.TypAufgabe);
						break;
					}
					Color bgColor = null;
					// By operator grouping, tasks always get an open/done status while defects get
					// one only when status is used; done rows are light green, open ones use the
					// defect colour.
					if ((useStatus && obs.isOfType(CmsObservation.TYPE_DEFECT)) || obs.isOfType(CmsObservation.TYPE_TASK)) {
						statusText = obstype + ("".equals(obstype)? "" : "\n") + ((obs.getBooleanAttribute("done").isSet())? rep.textStatusDone : rep.textStatusOpen);
						if (obs.getBooleanAttribute("done").isSet())
							bgColor = ThemisColors.lightgreen;
						else
							bgColor = ThemisColors.COLOR_DEFECT;
					} else
						statusText = obstype;
					table.addCell(createPdfCell(statusText, formatTable, 1.0f, Element.ALIGN_CENTER, 2, bgColor, null, 5.0f));
				} else {
					table.addCell(createPdfCell("", true, formatTable, Element.ALIGN_RIGHT, 2));
				}				
				
				table.completeRow();

				// Images for this location, observation and history form a separate row directly
				// under the data row.
				ArrayList<UploadItem> imageUploadItems = ExportUtil.getImages(rep, loc, obs, hist);
				addImageRow(imageUploadItems, table);
				counter++;
			}
		}

		// The table is added to the document only once, after all rows are built.
		document.add(table);
	}




}
