/*
 * Builds the body of an observation report as a PDF, using the document, table and cell helpers of
 * PdfExportBase. The report has an optional title page, a table of observations and location rows,
 * an optional table of open tasks and an optional signature page. setPeriod fills elementIds from
 * a date-range filter, and createContent renders them through createObservationTable. That method
 * first generates plan snippets, then writes one row per observation history (position,
 * description, dates, plan snippet, status) followed by an image row. The noPlans flag, fixed in
 * the constructor, chooses between the four- and five-column layout, and document ids met along
 * the way are collected into documentIds.
 */
package at.grid.themis.special.wrw;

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
import at.grid.themis.ontology.report.pdf.PdfExportBase;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.DefaultProgressHandler;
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
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * PDF exporter for observations
 */
public class PdfObservationExporter extends PdfExportBase {


    protected ArrayList<Long> observationIds = new ArrayList<>();
    boolean isEventFilter = false;

    /**
     * When false, createContent writes only a title through createTitle instead of a full title
     * page.
     */
    boolean withTitlePage = true;

    /**
     * True when the project has no plans; the observation table then drops its plan-snippet
     * column. It is public, so callers can change the value the constructor sets.
     */
    public boolean noPlans = false;

    /**
     * Bounds of the reporting period set by setPeriod; they feed the event search for PERIOD
     * reports and getPeriodAsString, and stay null until setPeriod is called.
     */
    Date fromDate;
    Date untilDate;

    /**
     * Takes effect only for reports bound to an event; see createContent.
     */
    boolean includeOpenTasks = true;

    public boolean doIncludeOpenTasks() {
        return includeOpenTasks;
    }

    public void setIncludeOpenTasks(boolean includeOpenTasks) {
        this.includeOpenTasks = includeOpenTasks;
    }


    public PdfObservationExporter(CmsReport rep) {
        this(rep, true);
    }

    /**
     * Besides the title-page choice, the constructor fixes noPlans from the current project and
     * gives the report a fresh ReportPageSetup whose logo width is derived from the project logo.
     */
    public PdfObservationExporter(CmsReport rep, boolean withTitlePage) {
        super(rep);
        this.withTitlePage = withTitlePage;

        noPlans = ThemisApplication.getInstance().getProject().getPlans().size() == 0;

        // Replaces any page format already on the report, so the logo width below always starts
        // from a new setup.
        this.rep.pageFormat = new ReportPageSetup();
        try {
            File logofile = project.getProjectElement().getUploadAttribute("projectlogo").getFirstUploadItemFile();
            if (logofile != null) {
                Image img = Image.getInstance(Files.readAllBytes(logofile.toPath()));
                if (img != null) {
                    // Points are 1/72 inch, so cm = 2.54 * pt / 72; scale brings the logo to 1.5
                    // cm high and logoWidth is the matching width in cm. Example: a 144 x 72 pt
                    // image is 2.54 cm high, scale is about 0.59, so the width becomes about 85
                    // pt, i.e. 3.0 cm.
                    float height = img.getHeight(); // in points
                    float heightCm = (2.54f * height / 72);
                    float scale = 1.5f / heightCm;
                    this.rep.pageFormat.logoWidth = 2.54f * (img.getWidth() * scale) / 72;

                    // The page event is re-initialised only when a logo image was read, so it
                    // picks up the new logo width; without a logo the fresh setup stands as is.
                    getPageEvent().initialise(rep);
                }
            }

        } catch (Exception ex) {
            // Any failure while reading or parsing the logo is only printed; the exporter is still
            // built, with the default page setup.
            ex.printStackTrace();
        }


    }

    /**
     * Replaces elementIds with the observations in the range, in the report's sort order. Rows
     * without a positive observation id stand for a location and add its meta_id instead, so the
     * list mixes observation and location ids; createObservationTable tells them apart by element
     * code. Each location id is kept once in locationIds.
     */
    public void setPeriod(Date from, Date until) {
        // Stored for later use by createContent, for the PERIOD event search, and by
        // getPeriodAsString.
        fromDate = from;
        untilDate = until;
        ThemisFilter filter = new ThemisFilter(ThemisApplication.getInstance());
        filter.setTriggerEnabled(false);
        filter.setEventRange(fromDate, untilDate, this);
        List<DataRecord> recs = filter.getFilteredObservations(rep.getSortSql(), null);
        // Only elementIds is cleared; locationIds keeps earlier entries, and its contains check
        // keeps them unique.
        elementIds.clear();
        for (DataRecord rec : recs) {
            long id = rec.getLong("observationid");
            long idloc = rec.getLong("meta_id");
            // Example: rows (obs 7, loc 3), (obs 7, loc 3), (obs 0, loc 4) give elementIds [7, 4]
            // and locationIds [3, 4]. Location ids go into elementIds without the duplicate check
            // used for observation ids.
            if (id > 0) {
                if (!elementIds.contains(id)) {
                    elementIds.add(id);
                }
            } else {
                elementIds.add(idloc);
            }
            if (!locationIds.contains(idloc)) {
                locationIds.add(idloc);
            }
        }

    }

    /**
     * Returns the field itself rather than a copy, so changes by the caller affect the exporter.
     */
    public ArrayList<Long> getObservationList() {
        return observationIds;
    }

    /**
     * Returns the live list that setPeriod rebuilds and createContent renders.
     */
    @Override
    public ArrayList<Long> getElementList() {
        return elementIds;
    }

    @Override
    public void createContent(CmsUser user) throws DocumentException {
        // Falls back to a default handler so the later progress calls always have one.
        if (progress == null) {
            progress = new DefaultProgressHandler();
        }

        try {
            ArrayList<Long> openObservationIds = new ArrayList<>();
            // Open tasks are listed only for an event report with the option enabled. Observations
            // already in elementIds are excluded.
            if (rep.event != null && doIncludeOpenTasks()) {
                openObservationIds = getOpenTasks(elementIds);
            }

            ArrayList<Long> eventIds = new ArrayList<>();
            // For PERIOD reports the events between fromDate and untilDate are searched; here
            // their ids only add to countTotal.
            if (rep.contentType == CmsReport.Content.PERIOD) {
                eventIds = project.getEventSearchResult(fromDate, untilDate).getResultIds();
            }

            int countTotal = elementIds.size() + openObservationIds.size() + eventIds.size();


            // The title comes first, then observations, open tasks and the signature, with each
            // later section on its own page.
            if (withTitlePage) createTitlePage();
            else createTitle();

            // Beobachtungen
            // ------------------------------------------------

            createObservationTable(project, user, elementIds, rep.event);


            // offene Punkte
            // ------------------------------------------------

            if (!openObservationIds.isEmpty()) {

                // Open tasks start on a fresh page and are rendered without an event, so
                // createObservationTable takes each observation's latest history for them.
                document.newPage();

                document.add(createParagraph("Aktuell offene Punkte", formatHeading1));

                createObservationTable(project, user, openObservationIds, null);

            }


            // Report Signatur
            // ------------------------------------------------

            if (rep.hasSignature()) {
                // The signature section, with its confirmation sentence, is written only when the
                // report asks for signatures.
                document.newPage();

                document.add(createParagraph("Unterschriften", formatHeading1));


                document.add(createParagraph("Dieser Bericht wurde in bestem Wissen und Gewissen angefertigt und wird als vollständig bestätigt.", formatText));
                document.add(createParagraph(" ", formatText));

                createSignature();
            }

        } catch (Exception ex) {
            // Every exception in the body, including DocumentException, is caught here and shown
            // in an error dialog. Callers therefore see no exception and keep whatever part of the
            // document was already written.
            app.getDialog().showErrorDialog("error.report-pdf-generation", ex);
            ex.printStackTrace();
        }

    }

    /**
     * Formats both bounds as dates in the application time zone, joined by " - "; setPeriod must
     * have been called first.
     */
    protected String getPeriodAsString() {
        return Util.formatDate(fromDate, Util.DATE_READ, app.getTimeZone()) + " - " + Util.formatDate(untilDate, Util.DATE_READ, app.getTimeZone());
    }

    /**
     * Erstellt eine Tabelle, die die übergebenen Ereignisse mit Ereignisdetails enthält
     */
    @Override
    public void createEventListTable(ArrayList<Long> eventIds) throws DocumentException {
        int[] widths = null;
        int totalWidthObs = 0;

        // Relative weights 4:8:12:5 (sum 29) for the date, event, information and summary columns.
        // Each width is pageWidth * weight / 29, e.g. 18 * 12 / 29 ≈ 7.45 for the information
        // column on an 18-unit page.
        widths = new int[]{4, 8, 12, 5};
        for (int w : widths) totalWidthObs += w;
        float pageWidth = getPageWidth();
        float[] colWidthCm = new float[widths.length];
        for (int i = 0; i < widths.length; i++) {
            colWidthCm[i] = (pageWidth * widths[i]) / totalWidthObs;
        }


        List<PdfPCell> headerCells = new ArrayList<>();
        headerCells.add(createPdfCell("Datum/Uhrzeit", formatTableHeader, 1, 1, 2, Color.lightGray, null, 5));
        headerCells.add(createPdfCell("Ereignis", formatTableHeader, 1, 1, 2, Color.lightGray, null, 5));
        headerCells.add(createPdfCell("Information", formatTableHeader, 1, 1, 2, Color.lightGray, null, 5));
        headerCells.add(createPdfCell("Erfassung", formatTableHeader, 1, 1, 2, Color.lightGray, null, 5));
        // The second argument is the number of header rows; the header cells are added right after
        // the table is created.
        createTable(colWidthCm, 1);  // nur eine Header-Row
        addHeader(headerCells, table);


        for (long id : eventIds) {
            // Each id is loaded and cast to CmsEvent, so the list must hold event ids only.
            CmsEvent event = (CmsEvent) project.loadElement(id, project.getUser());

            // The date is formatted in the project time zone, followed by the time attribute when
            // the event has one.
            table.addCell(createPdfCell(Util.formatDate(event.getDateAttribute("date").getDate(), Util.DATE_READ, project.getTimeZone()) + (event.hasAttributeValue("time") ? " " + event.getAttributeValue("time") : ""), true, formatTable, 0, 2));

            // Titel
            table.addCell(createPdfCell(event.getEventTitle(), true, formatTable, 0, 2));


            // Information
            StringBuilder infoText = new StringBuilder();
            // A newline goes in only between parts that are present, so an event with only a place
            // gets just "Ort:" and the indented place.
            if (event.hasAttributeValue("comment"))
                infoText.append(infoText.length() > 0 ? "\n" : "").append(infoText.length() > 0 ? "\n" : "").append(event.getAttributeValue("comment"));
            // Multiline participants are indented by two spaces after each line break.
            if (event.hasAttributeValue("participants"))
                infoText.append(infoText.length() > 0 ? "\n" : "").append("Teilnehmer:\n  ").append(event.getAttributeValue("participants").replaceAll("\\n", "\n  "));
            if (event.hasAttributeValue("place"))
                infoText.append(infoText.length() > 0 ? "\n" : "").append("Ort:\n  ").append(event.getAttributeValue("place"));
            if (event.isSigned())
                infoText.append(infoText.length() > 0 ? "\n" : "").append("Das Ereignis ist versiegelt!");


            table.addCell(createPdfCell(infoText.toString(), true, formatTable, 0, 2));


            // Zusammenfassung
            infoText = new StringBuilder();
            // The summary lists, for each observation type whose count in the event statistics is
            // above zero, the type term and that count; a missing count is read as 0.
            Properties props = event.getEventStatistics();
            if (Util.parseInt(props.getProperty("obs.type1", "0"), 0) > 0)
                infoText.append(app.getSettings().getTerm(ThemisSettings.Term.TypMangel)).append(": ").append(props.getProperty("obs.type1", "0"));
            if (Util.parseInt(props.getProperty("obs.type2", "0"), 0) > 0)
                infoText.append("\n").append(app.getSettings().getTerm(ThemisSettings.Term.TypKontrolle)).append(": ").append(props.getProperty("obs.type2", "-"));
            if (Util.parseInt(props.getProperty("obs.type3", "0"), 0) > 0)
                infoText.append("\n").append(app.getSettings().getTerm(ThemisSettings.Term.TypInformation)).append(": ").append(props.getProperty("obs.type3", "-"));
            if (Util.parseInt(props.getProperty("obs.type4", "0"), 0) > 0)
                infoText.append("\n").append(app.getSettings().getTerm(ThemisSettings.Term.TypAufgabe)).append(": ").append(props.getProperty("obs.type4", "-"));

            table.addCell(createPdfCell(infoText.toString(), true, formatTable, 0, 2));

            // Closes the row so the next event starts on a new row.
            table.completeRow();

        }
        document.add(table);

    }


    /**
     * Erstellt eine Tabelle, die die übergebenen Beobachtungen enthält
     */
    public void createObservationTable(ThemisProject project, CmsUser user, ArrayList<Long> ids, CmsEvent event) throws DocumentException, IOException {
        // Columns are position, description, dates, plan snippet (left out when noPlans) and
        // status; the weights sum to 130 without plans and 132 with them.
        int[] widths = null;
        int totalWidthObs = 0;

        if (noPlans) {
            widths = new int[]{8, 70, 37, 15};
        } else {
            widths = new int[]{8, 55, 29, 25, 15};
        }

        for (int w : widths) totalWidthObs += w;

        // Caches events by id across rows, so that when histories are exported each event title is
        // loaded only once.
        Map<Long, CmsEvent> events = new HashMap<>();

        boolean useMeasure = false;
        boolean useStatus = false;

        // Settings decide whether the header mentions measures and whether defects and tasks get
        // an open/done status.
        useMeasure = app.getSettings().getObservationAttribute("measure").isUsed();
        useStatus = app.getSettings().getObservationAttribute("done").isUsed();

        // donedate and type are left out of the description text because the date and status
        // columns show them.
        ArrayList<ThemisAttribute> ignoreAtts = new ArrayList<>();
        ignoreAtts.add(app.getSettings().getObservationAttribute("donedate"));
        ignoreAtts.add(app.getSettings().getObservationAttribute("type"));


        List<PdfPCell> headerCells = new ArrayList<>();
        headerCells.add(createPdfCell("Pos", formatTableHeader, 1, 1, 2, Color.lightGray, null, 5));
        headerCells.add(createPdfCell("Gegenstand/Plan, Beobachtung" + (useMeasure ? ", Maßnahme" : ""), formatTableHeader, 1, 0, 2, Color.lightGray, null, 5));
        headerCells.add(createPdfCell("Datum", formatTableHeader, 1, 1, 2, Color.lightGray, null, 5));
        if (!noPlans)
            headerCells.add(createPdfCell("Plan", formatTableHeader, 1, 1, 2, Color.lightGray, null, 5));
        headerCells.add(createPdfCell("Status", formatTableHeader, 1, 1, 2, Color.lightGray, null, 5));

        // Same proportional split as in the event table, e.g. with plans the snippet column gets
        // pageWidth * 25 / 132.
        float pageWidth = getPageWidth();
        float[] colWidthCm = new float[widths.length];
        for (int i = 0; i < widths.length; i++) {
            colWidthCm[i] = (pageWidth * widths[i]) / totalWidthObs;
        }


        int[] colPixelsLoc = null;
        long lastLoc = -1;
        File planSnippetfile = null;
        ArrayList<CmsHistory> histories = new ArrayList<>();
        int counter = 1;
        String statusText = "";


        Placeholder ph = new Placeholder(rep);
        ph.setEvent(event);

        // Planausschnitte generieren

        if (progress != null)
            progress.progress("Planausschnitte werden erzeugt");

        // Snippets are generated up front for the locations of this table's rows: those of its
        // observations and the location rows themselves. Rows later only look up the file and
        // leave the cell empty if it is absent.
        ArrayList<Long> tableLocationIds = project.getDatastorage().getRelationIds(ids, "locationobservation", false);
        // getRelationIds gives the locations of the listed observations; adding the ids themselves
        // covers rows that are locations.
        tableLocationIds.addAll(ids);
        PlanSnippetGenerator.generate(rep, tableLocationIds, progress);

        // Beobachtungen erstellen

        if (progress != null)
            progress.progress("Beobachtungen werden geladen, PDF wird erstellt");


        // The table is created once, every row of every history goes into it, and it is added to
        // the document only at the end.
        createTable(colWidthCm, 1);  // nur eine Header-Row
        addHeader(headerCells, table);

        for (long id : ids) {
            CmsPlan plan = null;
            boolean planHasBuilding = false;
            // Reset for each row so a snippet from the previous location is never reused.
            planSnippetfile = null;

            // die "ids" können auch Locations enthalten
            CmsElement ele = project.loadElement(id, user);
            CmsObservation obs;
            CmsLocation loc;
            // The element code tells an observation from a location row. A location row is skipped
            // unless the report exports locations without observations; if it is kept, the
            // project's default observation is used so the row code below can run.
            if ("observation".equals(ele.getElementcode())) {
                // Observation
                obs = (CmsObservation) ele;
                loc = null;
            } else {
                obs = (CmsObservation) project.getDefaultElement("observation");
                loc = (CmsLocation) ele;
                if(!rep.exportLocationsWithoutObservations)continue;
            }
            if (obs != null) {
                // Document ids from observation and location infos are each collected once into
                // documentIds.
                for (long docId : obs.getRelationAttribute("infos").getElementIds(false)) {
                    if (!documentIds.contains(docId)) documentIds.add(docId);
                }
                if (loc == null) {
                    // A negative first id means the observation has no location, so loc stays null
                    // and the position and location text stay empty.
                    long locid = obs.getRelationAttribute("location").getFirstElementId();
                    if (locid >= 0) {
                        loc = (CmsLocation) project.loadElement(locid, user);
                    }
                } else loc.getId();
            }


            // Planausschnitt und Attribute zum Gegenstand laden
            if (loc != null) {
                // plan and planHasBuilding are set only when the location has a plan; the
                // description later reads plan only under the same check.
                if (!loc.getRelationAttribute("plan").isEmpty()) {

                    plan = (CmsPlan) loc.getRelationAttribute("plan").getFirstElement().getElement();
                    planHasBuilding = plan.hasAttributeValue("building");
                }

                // Dokumente merken
                for(long docId:loc.getRelationAttribute("infos").getElementIds(false)){
                    if(!documentIds.contains(docId)) documentIds.add(docId);
                }

                // The snippet file is looked up by location id and the report's snippet size; if
                // it is absent, the plan cell is left empty.
                planSnippetfile = ThemisApplication.getInstance().getProject().getPlansnippetFile(loc.getId() + "_" + rep.getPlanSnippetSize() + ".jpg");
            }

            // Historien setzen
            // ----------------

            histories.clear();

            // With exportWithHistories each non-null history becomes its own row. Otherwise only
            // the history for the given event is used, or the latest one when no event is given.
            if (rep.exportWithHistories) {
                if (obs.getHistories() != null)
                    for (CmsElement h : obs.getHistories()) {
                        if (h != null)
                            histories.add((CmsHistory) h);
                    }
            } else {
                CmsHistory h = event == null ? obs.getLatestHistory() : obs.getHistory(event);
                if (h != null) {
                    histories.add(h);
                }
            }
            // If no history was found, the default history is used so the observation still gets
            // one row.
            if (histories.isEmpty()) {
                // Beobachtung in keinem Ereignis vorhanden
                histories.add((CmsHistory) project.getDefaultElement("history"));
            }

            // Exportieren Historie für Historie
            // --------------------------------------------------------------------

            for (CmsHistory hist : histories) {
                // The history is applied to obs before its cells are built, and the cells then
                // read obs. Position example: location full number 3.2 and observation number 5
                // give 3.2.5; rows whose obs id is negative show just 3.2.
                obs.applyHistory(hist);

                // Position
                table.addCell(createPdfCell((loc == null ? "" : loc.getFullNumber() + (obs.getId() >= 0 ? "." + obs.getAttributeValue("number") : "")), true, formatTable, 1, 2));

                // Gegenstand/Objekt + Beschreibung
                StringBuilder infoText = new StringBuilder();
                if (rep.exportWithHistories) {

                    CmsEvent ev = null;
                    long idEvent = hist.getEventId();
                    // The event is looked up in the cache by the history's event id and, after
                    // loading, cached under its own id; a null event is not cached and is loaded
                    // again next time.
                    if (events.containsKey(idEvent)) {
                        ev = events.get(idEvent);
                    } else {
                        ev = hist.getEvent();
                        if (ev != null) events.put(ev.getId(), ev);
                    }
                    if (ev != null)
                        infoText.append("Ereignis: ").append(ev.getTitle()).append("\n");
                }


                if (loc != null) {
                    // The location title comes first, then, when a plan is linked, " / " with an
                    // optional [building] prefix and the plan title, e.g. "Title / [Building]
                    // Plan".
                    infoText.append((loc.getAttributeValue("title") + (loc.getRelationAttribute("plan").isEmpty() ? "" : " / " + (planHasBuilding ? "[" + plan.getRelationAttribute("building").getFirstElementTitle() + "] " : "") + loc.getRelationAttribute("plan").getFirstElementTitle())));
                    infoText.append("\n");
                }
                infoText.append(obs.toStringWithIgnore("", "\n", false, ignoreAtts));
                table.addCell(createPdfCell(infoText.toString(), true, formatTable, 0, 2));


                // Datumsangaben
                if (obs.getId() >= 0) {
                    // Only observations with a non-negative id get dates; the due date is labelled
                    // "Termin" for checks and "Fällig" for other types.
                    String dateText = "Erstellt: " + obs.getAttributeValue("creationdate") + "\nKontrolliert: " + hist.getAttributeValue("eventdate");
                    if (hist.hasAttributeValue("duedate"))
                        dateText = dateText + "\n" + (obs.isOfType(CmsObservation.TYPE_CHECK) ? "Termin: " : "Fällig: ") + hist.getAttributeValue("duedate");

                    // The completion date is added only when status is used, done is set and the
                    // observation is a defect or a task.
                    if ((useStatus && obs.getBooleanAttribute("done").isSet()) && (obs.isOfType(CmsObservation.TYPE_DEFECT) || obs.isOfType(CmsObservation.TYPE_TASK)))
                        dateText = dateText + "\nErledigt: " + obs.getAttributeValue("donedate");

                    table.addCell(createPdfCell(dateText, true, formatTable, 2, 2));
                } else {
                    table.addCell(createPdfCell("", true, formatTable, 2, 2));
                }


                // Planausschnitt
                if (!noPlans) {
                    if (planSnippetfile != null && planSnippetfile.isFile()) {
                        // The image is fitted to the snippet column, index 3 in the five-column
                        // layout, minus padding on both sides.
                        createImageCell(null, null, planSnippetfile, colWidthCm[3] - 2 * imagePadding, null);
                        table.addCell(tableCell);
                    } else {
                        table.addCell(createPdfCell("", true, formatTable, 2, 2));
                    }
                }

                // Status

                if (obs.getId() >= 0) {

                    // Status einfärben
                    String obstype = "";
                    // Type key ids 1 to 4 map to the configured terms; any other id leaves the
                    // type text empty.
                    switch ((int) obs.getKeyAttribute("type").getId()) {
                        case 1:
                            obstype = app.getSettings().getTerm(ThemisSettings.Term.TypMangel);
                            break;
                        case 2:
                            obstype = app.getSettings().getTerm(ThemisSettings.Term.TypKontrolle);
                            break;
                        case 3:
                            obstype = app.getSettings().getTerm(ThemisSettings.Term.TypInformation);
                            break;
                        case 4:
                            obstype = app.getSettings().getTerm(ThemisSettings.Term.TypAufgabe);
                            break;
                        default:
                            break;
                    }
                    Color bgColor = null;
                    // Example: an open defect with status enabled shows the defect term, a newline
                    // and textStatusOpen on COLOR_DEFECT; once done it shows textStatusDone on
                    // light green. Other types show only the type text, uncoloured.
                    if (useStatus && (obs.isOfType(CmsObservation.TYPE_DEFECT) || obs.isOfType(CmsObservation.TYPE_TASK))) {

                        statusText = (obstype) + ("".equals(obstype) ? "" : "\n") + (obs.getBooleanAttribute("done").isSet() ? rep.textStatusDone : rep.textStatusOpen);

                        if (obs.getBooleanAttribute("done").isSet()) {
                            bgColor = ThemisColors.lightgreen;
                        } else {
                            bgColor = ThemisColors.COLOR_DEFECT;
                        }
                    } else {
                        statusText = (obstype);
                    }

                    table.addCell(createPdfCell(statusText, formatTable, 1, 1, 2, bgColor, null, 5));
                } else {
                    table.addCell(createPdfCell("", true, formatTable, 2, 2));
                }

                // The data row is completed before addImageRow appends the image row to the same
                // table.
                table.completeRow();


                // Bilder
                // ------------------------------------------------

                final ArrayList<UploadItem> imageUploadItems = ExportUtil.getImages(rep, loc, obs, hist);

                // Images are gathered for this location, observation and history together.
                addImageRow(imageUploadItems, table);

                counter++;
            }

        }

        // The whole table is added at once, after all rows and image rows.
        document.add(table);
    }


}
