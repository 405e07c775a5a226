/*
 * Builds report tables from a report's table layout and filter, leaving the concrete document
 * format (tables, cells, paragraphs, page breaks, image cells) to subclasses through abstract
 * hooks. createTable(String) chooses the filter, loads the ordered element ids, and then walks
 * each element and each of its histories. Along the way it tracks grouping and page counts and
 * emits header and data rows through addRows, which resolves placeholders and image uploads into
 * cells. As a side effect, every run adds the ids of linked documents and locations to lists that
 * callers read afterwards through the getters. The progress fields advance across elements, and
 * static helpers convert between cm, pixels and integer units.
 */
package at.grid.themis.ontology.report;

import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsUser;
import at.grid.gui.ImagePanel;
import at.grid.gui.Point;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Beobachtungsbericht erstellen
 *
 */
public abstract class ReportGenerator {

    /**
     * Created in the constructor for the same report. createTable resets its error counter once
     * per table and asks it for a plan snippet file for each location it meets.
     */
    protected PlanSnippetGenerator planSnippetGenerator = null;

    /**
     * Ids of documents linked to the exported observations and locations. The list accumulates
     * across every createTable call on this generator, keeps first-seen order and skips duplicates
     * through a contains check.
     */
    protected ArrayList<Long> documentIds = new ArrayList<Long>();

    /**
     * Ids of every location met while building tables, in first-seen order and without duplicates.
     * Like documentIds, it is not cleared between tables.
     */
    protected ArrayList<Long> locationIds = new ArrayList<Long>();

    /**
     * Abweichende Sortierung; wenn gesetzt, ersetzt sie die Sortierung des Berichts in getSort().
     */
    private String specialSort = null;
    /**
     * Innenabstand der Bilder in cm (je Seite).
     */
    protected float imagePadding = .18f;

    // Cms und Beans
    protected ThemisApplication app;
    protected ThemisProject project;
    protected CmsProject projectElement;
    /**
     * The report whose filter, content type, event, sort and export flags steer every decision in
     * createTable.
     */
    protected CmsReport rep;
    /**
     * Placeholder resolver bound to the report. createTable recreates it if null, resets its
     * counters per table, and addRows uses it for text, images and background colours.
     */
    protected Placeholder ph;
    /**
     * Fortschrittsanzeige.
     */
    protected ProgressHandler progress = null;
    /**
     * Set at the start of each table to the range from progressFrom to progressTo divided by the
     * number of elements. For example, 0 to 100 over 40 elements gives 2.5 per element.
     */
    protected double progressStep = 0;
    /**
     * Running progress value. It is added to for each element and is not reset between tables, so
     * a second table keeps counting from where the first stopped.
     */
    protected double progressCurrent = 0;
    protected double progressFrom = 0;
    protected double progressTo = 100;

    /**
     * Seitenumbruch einfügen.
     */
    protected abstract void addPagebreak();

    /**
     * Gibt die aktuelle Seitenbreite bei Erstellung des Berichts zurück.
     *
     * @return float
     */
    protected abstract float getPageWidth();

    /**
     * Die aktuelle Tabelle in das Dokument übernehmen.
     */
    protected abstract void addTable();

    /**
     * Textabsatz erstellen und als nächstes hinzufügen.
     */
    protected abstract void addParagraph(String text);

    /**
     * Gibt an, ob gerade eine Tabelle vorhanden ist.
     */
    protected abstract boolean hasTable();

    /**
     * Erzeugt eine neue Tabelle mit den angegebenen Spaltenbreiten.
     *
     * @param cols
     * @param headerRowCount Anzahl von Kopfzeilen in dieser Tabelle
     */
    protected abstract void createTable(float[] cols, int headerRowCount);

    /**
     * Texttabellenzelle erstellen und als nächstes hinzufügen.
     *
     * @param c
     * @param cellLayout LayoutCell
     * @param cBG Hintergrundfarbe
     */
    protected abstract void createCell(String c, LayoutCell cellLayout, Color cBG);

    /**
     * Wie createCell, zusätzlich mit der Angabe, ob die Zelle nicht geteilt werden soll. Standardmäßig
     * wird keepTogether ignoriert und an die normale 'createCell' weitergereicht.
     *
     * @param c
     * @param cellLayout LayoutCell
     * @param cBG Hintergrundfarbe
     * @param keepTogether Insbesondere für Listeneinträge, die nicht geteilt sein dürfen.
     */
    protected void createCell(String c, LayoutCell cellLayout, Color cBG, boolean keepTogether) {
        // The base version drops keepTogether. Only subclasses that override this overload can
        // honour it.
        createCell(c, cellLayout, cBG);
    }

    /**
     * Subclass hook that renders a single image together with its drawings at the given width in
     * cm, with optional text for the image.
     */
    protected abstract void createImageCell(LayoutCell cellLayout, ArrayList<SimpleGeometry> drawings, File imagefile, float widthCm, String text);

    protected void createImageCell(LayoutCell l, UploadItem item, float colCm) {
        // Looks up the drawings stored for this upload's id in the project and passes the upload's
        // "date" property (null if absent) as the image text.
        createImageCell(l, this.project.getDrawings(item.getId()), item.getFile(), colCm, item.getProperty("date", null));
    }

    /**
     * Subclass hook that puts several images into one cell. imageWidth is the size per image and
     * maxWidthCm limits the total width.
     */
    protected abstract void createMultipleImageCell(LayoutCell l, ArrayList<ImageSpecification> images, float imageWidth, float maxWidthCm);

    /**
     * Setzt die Spaltenspanne der aktuellen Zelle.
     *
     * @param colCount
     */
    protected abstract void setCellColSpan(int colCount);

    /**
     * Setzt die Hintergrundfarbe der aktuellen Zelle.
     *
     * @param color
     */
    protected abstract void setCellBackground(Color color);

    /**
     * Fügt die zu erstellende Zelle in die Tabelle ein.
     */
    protected abstract void addCellToTable();

    /**
     * Schließt die aktuelle Tabellenreihe ab.
     */
    protected abstract void completeTableRow();

    /**
     * Erstellt den Generator für den angegebenen Bericht.
     */
    public ReportGenerator(CmsReport rep) {
        // The project and project element come from the application singleton, so the application
        // must hold a loaded project before a generator is created.
        this.app = ThemisApplication.getInstance();
        this.project = app.getProject();
        this.projectElement = this.project.getProjectElement();
        this.rep = rep;
        this.ph = new Placeholder(rep);
        this.planSnippetGenerator = new PlanSnippetGenerator(rep);
    }

    protected void setSpecialSort(String sort) {
        this.specialSort = sort;
    }

    protected String getSort() {
        // A special sort, when set, replaces the report's SQL sort. createTable may still override
        // both with the table layout's own sort.
        return this.specialSort == null ? this.rep.getSortSql() : this.specialSort;
    }

    /**
     * Datentabelle erstellen.
     *
     * @param tablename
     */
    protected void createTable(String tablename) {
        // Delegates with ListPagebreak.ZERO, so the page-break count comes from that constant's
        // getCount().
        createTable(tablename, CmsReport.ListPagebreak.ZERO);
    }

    /**
     * Datentabelle erstellen.
     *
     * @param tablename
     */
    protected void createTable(String tablename, CmsReport.ListPagebreak pagebreak) {

        // Any exception during generation is caught at the end and shown as an error dialog. Rows
        // already added to the document stay there.
        try {
            // A null pagebreak is treated as count 0, and checkItemCounter never fires for a count
            // of 0 or less, so no count-based page breaks occur.
            int countPerPage = pagebreak != null ? pagebreak.getCount() : 0;

            // Daten laden
            CmsUser user = project.getUser();

            if (this.ph == null) {
                this.ph = new Placeholder(rep);
            }
            // Counters are reset so that numbering inside placeholders starts fresh for every
            // table.
            ph.resetCounter();

            // Tabellenlayout für den Bericht laden
            ReportTableLayout rtl = project.getReportTableLayout(tablename);
            // An unknown table name only shows an error dialog and returns, without adding a table
            // or paragraph.
            if (rtl == null) {
                app.getDialog().showErrorDialog("<html>Die in der Vorlage geforderte Tabelle '" + tablename
                        + "' ist im Projekt nicht definiert. Prüfen Sie die verfügbaren Tabellen in den Projekteinstellungen.</html>");
                return;
            }
            ThemisFilter filter = new ThemisFilter(ThemisApplication.getInstance());

            // Wahr, wenn der Filter aus dem Tabellenlayout stammt
            boolean filterFromTable = false;

            // Daten holen
            if (this.rep.filter != null) {
                // The report's own filter is copied first. A table-layout filter loaded below, or
                // the content-type branches, may then replace or change it.
                filter.setFilter(this.rep.filter);
            }

            if (rtl.getFilterName() != null) {
                // Im Tabellenlayout angegebenen Filter laden
                filter.loadFilter(project.getFilterByName(rtl.getFilterName()));
                // Marks that element ids must come from this filter. This also stops the SELECTION
                // branch further down from applying.
                filterFromTable = true;

                // Aktuelles Ereignis des Filters durch das Ereignis des Berichts ersetzen
                if (filter.isCurrentEvent() && this.rep.contentType == CmsReport.Content.EVENT && this.rep.event != null) {
                    // The filter's "current event" flag is swapped for the report's explicit
                    // event, but only when the report is of type EVENT and has an event.
                    filter.setCurrentEvent(false);
                    filter.getEventId().clear(this);
                    filter.getEventId().addItem(this.rep.event.getId(), this);
                }
            } else {
                // Ohne Tabellenfilter richtet sich der Filter nach dem Inhaltstyp des Berichts
                switch (this.rep.contentType) {
                    // An EVENT report with an event clears the rest of the filter and keeps just
                    // that event. Without an event, it falls back to the application's main
                    // filter.
                    case EVENT:
                        if (this.rep.event != null) {
                            // raus mit den anderen Filterinhalten
                            filter.clearAll(false, this);
                            // Das Ereignis des Berichts setzen
                            filter.getEventId().setItem(this.rep.event.getId(), this);
                        } else {
                            // Kein Ereignis angegeben, so kann der Hauptfilter verwendet werden
                            filter.setFilter(app.getFilter(), false);
                        }
                        break;
                    // A FILTER report takes the application's main filter as it stands.
                    case FILTER:
                        // Hauptfilter der Anwendung übernehmen
                        filter.setFilter(app.getFilter(), false);
                        break;
                    // A PERIOD report builds a temporary filter with triggers off, sets the
                    // report's from/until range on it, and copies it in. Content types without a
                    // case here, such as SELECTION, keep the report filter unchanged.
                    case PERIOD: {
                        ThemisFilter f = new ThemisFilter(ThemisApplication.getInstance());
                        f.setTriggerEnabled(false);
                        f.setEventRange(this.rep.getPeriodFromDate(), this.rep.getPeriodUntilDate(), this);
                        filter.setFilter(f, false);
                    }
                }
            }

            // Sort precedence: specialSort over the report sort, then a table-layout sort with SQL
            // overrides both. The SELECTION branch further down calls getSort() directly, so the
            // layout sort does not apply there.
            this.rep.sortUse = getSort();

            // Falls der Abschnitt eine Sortierung angibt, diese statt der allgemeinen oder der über 
            // fuer spezielle Listen gegebenen Sortierung verwenden.
            if (rtl.getSort() != null && rtl.getSort().getSql() != null) {
                this.rep.sortUse = rtl.getSort().getSql();
            }

            // Gruppierung
            String groupPlaceholder = rtl.getGroupPlaceholder();
            // Wraps a bare group placeholder in #!# markers unless it already contains them. For
            // example, " room " becomes "#!#room#!#".
            if (groupPlaceholder != null && !groupPlaceholder.contains("#!#")) {
                groupPlaceholder = "#!#" + groupPlaceholder.trim() + "#!#";
            }

            // Zwischenspeicher der derzeitigen Gruppierungswertes.
            String groupAttValue;

            // Row range from the layout that is passed to getDataRows while an element stays in
            // the same group as the one before it.
            int groupRowFrom = rtl.getGroupRowFrom();
            int groupRowTo = rtl.getGroupRowTo();

            groupAttValue = null;

            // Spezifizierte Datenspaltenbreiten
            final int[] colWidthRelative = new int[rtl.getNumberOfCols()];
            // Copies the layout's relative column widths so they can be summed and scaled to the
            // page.
            for (int cc = 0; cc < rtl.getNumberOfCols(); cc++) {
                colWidthRelative[cc] = rtl.getCol(cc);
            }

            // Der Papierbreite entsprechend
            int totalWidthObs = 0;
            for (int w : colWidthRelative) {
                totalWidthObs += w;
            }

            float[] colWidthCm = new float[colWidthRelative.length];
            float pageWidthCm = getPageWidth();
            for (int i = 0; i < colWidthRelative.length; i++) {
                // Scales each relative width to the page. For example, widths 1, 2, 1 (total 4) on
                // a 16 cm page give 4, 8 and 4 cm.
                colWidthCm[i] = pageWidthCm * colWidthRelative[i] / totalWidthObs;
            }

            ArrayList<Long> elementIds = new ArrayList<Long>();
            // With a table filter, the ids are either location ids or element ids depending on
            // exportOnlyLocations, ordered by sortUse.
            if (filterFromTable) {
                elementIds = this.rep.exportOnlyLocations
                        ? filter.getFilteredLocationIds(this.rep.sortUse, (String) null, false)
                        : filter.getFilteredElementIds(this.rep.sortUse, null);

            } else {
                // Ohne Tabellenfilter
                if (this.rep.contentType == CmsReport.Content.SELECTION) {
                    // A SELECTION report exports the selected observations, ordered by getSort()
                    // rather than by the layout's sort.
                    elementIds = filter.getSelectedObservationIds(getSort());
                } else {
                    elementIds = this.rep.exportOnlyLocations
                            ? filter.getFilteredLocationIds(this.rep.sortUse, (String) null, false)
                            : filter.getFilteredElementIds(this.rep.sortUse, null);
                }
            }

            // With an empty list the step divides by zero, but it is never applied because the
            // loop body does not run.
            this.progressStep = (this.progressTo - this.progressFrom) / (double) elementIds.size();
            if (this.progress != null) {
                this.progress.setDisplayName("Beobachtungen werden geladen, der Bericht wird erstellt");
            }

            // Zu exportierende Historien des aktuellen Elements
            ArrayList<CmsHistory> histories = new ArrayList<CmsHistory>();

            // Anzahl der Elemente auf der aktuellen Seite. Wird nur verwendet, wenn countPerPage > 0.
            int itemCountPerPage = 0;

            // Wahr ist, wenn eine neue Tabelle angefordert wurde und die nächste Zeile den Tabellenkopf enthalten soll.
            boolean createNewTable = true;
            boolean firstGrouping;
            int noGroupRowFrom = -1;
            int noGroupRowTo = -1;

            this.planSnippetGenerator.resetErrorCounter();

            firstGrouping = true;

            // An empty result writes only this paragraph. No table is created, and createNewTable
            // stays true, so the closing addTable is skipped.
            if (elementIds.isEmpty()) {
                this.addParagraph("Keine Einträge vorhanden");
            }

            // Alle Elemente
            for (long eleId : elementIds) {
                // Cancelling returns at once. The final step that closes the open table does not
                // run.
                if (this.progress != null && this.progress.isCancelled()) {
                    return;
                }
                this.progressCurrent += this.progressStep;

                // Progress is reported only while the truncated value is below progressTo.
                if (this.progress != null && (int) this.progressCurrent < this.progressTo) {
                    this.progress.progress((int) this.progressCurrent);
                }
                CmsPlan plan = null;
                boolean planHasBuilding = false;

                // Resetting to -1 means full data rows by default. Only an unchanged group sets
                // the layout's group row range again.
                noGroupRowFrom = -1;
                noGroupRowTo = -1;

                boolean newGrouping = false;

                // Element laden (Beobachtung oder Standort)
                CmsElement ele = project.loadElement(eleId, user);
                long locId = -1;
                CmsLocation loc = null;
                long obsId = -1;
                CmsObservation obs = null;
                // For an observation, the location comes from the first id in its "location"
                // relation. A negative id means none, and loc stays null.
                if (ele instanceof CmsObservation) {
                    obsId = eleId;
                    obs = (CmsObservation) ele;
                    locId = obs.getRelationAttribute("location").getFirstElementId();
                    if (locId >= 0) {
                        // Standort der Beobachtung laden
                        loc = (CmsLocation) project.loadElement(locId, user);
                    }

                    // Verknüpfte Dokumente der Beobachtung sammeln
                    for (long docId : (List<Long>) (List) obs.getRelationAttribute("infos").getElementIds(false)) {
                        // Document ids are collected without duplicates, keeping the first-seen
                        // order.
                        if (!this.documentIds.contains(docId)) {
                            this.documentIds.add(docId);
                        }
                    }

                } else if (ele instanceof CmsLocation) {
                    locId = eleId;
                    loc = (CmsLocation) ele;
                } else {
                    // Elements that are neither observation nor location are skipped entirely,
                    // though progress has already advanced for them.
                    continue;
                }

                if (loc != null) {
                    // Every location reached, whether directly or through an observation, is
                    // recorded once.
                    if (!this.locationIds.contains(loc.getId())) {
                        this.locationIds.add(loc.getId());
                    }

                    // Plan des Standorts ermitteln, falls zugewiesen
                    if (!loc.getRelationAttribute("plan").isEmpty()) {
                        // A location's plan is the first element of its "plan" relation, read only
                        // when that relation is not empty.
                        plan = (CmsPlan) loc.getRelationAttribute("plan").getFirstElement().getElement();
                        planHasBuilding = plan.hasAttributeValue("building");
                    }
                    // Planausschnittbild für den Standort holen bzw. erstellen
                    this.planSnippetGenerator.withIcon().getPlanSnippetFile(loc, this.progress);

                    // Alle unterstützenden Dokumente...
                    for (long docId : (List<Long>) (List) loc.getRelationAttribute("infos").getElementIds(false)) {
                        if (!this.documentIds.contains(docId)) {
                            this.documentIds.add(docId);
                        }
                    }

                }

                // The first table of a run is opened here with header rows that have no history.
                // Later tables, after a group change or page break, are opened inside the history
                // loop with the current history.
                if (createNewTable) {
                    createTable(colWidthCm, rtl.getHeaderRowCount());
                    addRows(colWidthCm, rtl.getHeaderRows(), this.ph, loc, obs, null);
                    createNewTable = false;
                }

                // Ohne Beobachtung wird die Standard-Historie verwendet
                if (obs == null) {
                    // A location without an observation gets the project's default history, so the
                    // history loop below runs exactly once for it.
                    histories.clear();
                    histories.add((CmsHistory) project.getDefaultElement("history"));
                } else {
                    histories.clear();
                    // With exportWithHistories every history of the observation becomes its own
                    // pass. Otherwise only one is used: the history for the report's event, or the
                    // latest history if there is no event.
                    if (this.rep.exportWithHistories) {
                        for (CmsElement h : obs.getHistories()) {
                            histories.add((CmsHistory) h);
                        }
                    } else {
                        histories.add((this.rep.event == null
                                ? obs.getLatestHistory()
                                : obs.getHistory(this.rep.event)));
                    }
                }

                for (CmsHistory hist : histories) {
                    // Gruppierung
                    if (groupPlaceholder != null && !"".equals(groupPlaceholder)) {
                        // The group key is worked out per history, so different histories of one
                        // observation can fall into different groups.
                        String attValue = ph.apply(groupPlaceholder, loc, obs, hist, null);

                        // A null value after a non-null value starts a new group, and null after
                        // null does not. Because groupAttValue starts as null, the first non-null
                        // value always starts a group. For example, the values A, A, B give new,
                        // same, new.
                        if (attValue == null) {
                            newGrouping = groupAttValue != null;
                        } else {
                            newGrouping = !attValue.equals(groupAttValue);
                        }
                        groupAttValue = attValue;
                        if (newGrouping) {
                            // Location numbering inside the group restarts with each new group.
                            this.ph.resetLocationCounterGrouping();
                            if (hasTable()) {
                                // Gruppierung definiert eine neue Tabelle?
                                if (rtl.getGroupNewTable() && !firstGrouping) {
                                    // Aktuelle Tabelle abschließen, bevor eine neue begonnen wird
                                    addTable();

                                    // A page break after a group happens only when the layout also
                                    // asks for a new table per group.
                                    if (rtl.getGroupPagebreak()) {
                                        addPagebreak();
                                    }

                                    // The next history opens a fresh table with header rows.
                                    createNewTable = true;
                                } else {
                                    // A group change that keeps the current table uses the full
                                    // data rows.
                                    noGroupRowFrom = -1;
                                    noGroupRowTo = -1;
                                }
                            }
                        } else {
                            // Gleiche Gruppe wie zuvor
                            noGroupRowFrom = groupRowFrom;
                            // Same group as before: the layout's group row range is passed to
                            // getDataRows in place of -1/-1.
                            noGroupRowTo = groupRowTo;
                        }

                        // Cleared after the first evaluated history, so the very first group never
                        // closes a table.
                        firstGrouping = false;
                    }

                    // Neue Tabelle anfordern
                    if (createNewTable) {
                        // Header rows of tables opened after a group change or page break are
                        // filled with the current element and history.
                        createTable(colWidthCm, rtl.getHeaderRowCount());
                        addRows(colWidthCm, rtl.getHeaderRows(), this.ph, loc, obs, hist);
                        createNewTable = false;
                    }

                    // Datenzeilen erstellen
                    if (obs == null) {
                        // Location-only entries produce data rows only when one of these export
                        // flags is set. Otherwise nothing is added, though the page counter below
                        // still counts them.
                        if (this.rep.exportLocationsWithoutObservations || this.rep.exportOnlyLocations) {
                            addRows(colWidthCm, rtl.getDataRows(noGroupRowFrom, noGroupRowTo), this.ph, loc, null, null);
                        }
                    } else {
                        // The history is applied to the observation before its rows are built, so
                        // placeholders read that history's state.
                        obs.applyHistory(hist);
                        addRows(colWidthCm, rtl.getDataRows(noGroupRowFrom, noGroupRowTo), this.ph, loc, obs, hist);
                    }

                    // Seitenumbruch nach countPerPage Einträgen
                    itemCountPerPage++;
                    // The counter counts histories, not elements. With countPerPage 3, the third
                    // pass closes the table and breaks the page, and the next pass opens a new
                    // table with a header.
                    if (checkItemCounter(itemCountPerPage, countPerPage)) {
                        itemCountPerPage = 0;
                        createNewTable = true;
                        addTable();
                        addPagebreak();
                    }
                }

            }// nächsten Eintrag
            // Letzte Tabelle abschließen
            if (!createNewTable) {
                // Closes the table still open at the end. If a page-break or group step has just
                // closed it, nothing more is added.
                addTable();
            }
        } catch (Exception ex) {
            // Errors are reported through the application dialog with a message key and printed to
            // the error stream.
            app.getDialog().showErrorDialog("error.report-generation", ex);
            ex.printStackTrace();
        }
    }

    private boolean checkItemCounter(int itemCountPerPage, int countPerPage) {
        // A count of zero or less disables count-based breaks. Otherwise the check is true exactly
        // when the counter reaches the count.
        return countPerPage > 0 && itemCountPerPage == countPerPage;
    }

    private void addRows(float[] widthCm, ArrayList<LayoutRow> layoutRows, Placeholder ph, CmsLocation loc, CmsObservation obs, CmsHistory hist) {
        // Rows built through this overload never request keepTogether.
        addRows(widthCm, layoutRows, ph, loc, obs, hist, false);
    }

    private void addRows(float[] colWidthCm, ArrayList<LayoutRow> layoutRows, Placeholder ph, CmsLocation loc, CmsObservation obs, CmsHistory hist, boolean keepTogether) {

        // Images beyond the first one in each image cell are collected across all rows and emitted
        // after the last row in one extra full-width row.
        ArrayList<ImageSpecification> remainingImages = new ArrayList<ImageSpecification>();
        float imageColWidth = -1;
        LayoutCell imageLayout = null;

        // Rows
        for (LayoutRow l : layoutRows) {
            int cellcount = 0;
            for (LayoutCell cellLayout : l.getCells()) {

                // Image uploads behind this cell's placeholders, each with the size given in its
                // placeholder.
                ArrayList<ImageSpecification> images = getImages(cellLayout.getContent(), loc, obs, hist);
                ArrayList<String> placeholders = Placeholder.getPlaceholders(cellLayout.getContent());
                String cellContent;

                if (images.isEmpty()) {
                    // In a row with exactly one cell, a lone image placeholder with no uploads is
                    // skipped entirely. It gets no span, is not added and does not advance
                    // cellcount, but the row is still completed.
                    if (l.getCells().size() == 1 && placeholders.size() == 1 && ph.getTranslatedPlaceholderKey(placeholders.get(0)).contains("image-files")) {
                        // Zelle enthält nur einen Bild-Platzhalter ohne Bilder: überspringen
                        continue;
                    } else {
                        cellContent = ph.apply(cellLayout.getContent(), loc, obs, hist, null);
                        // Placeholders that resolved to nothing are removed from the cell text.
                        cellContent = ph.removeUnusedPlaceholders(cellContent);

                        // The background colour is passed into createCell and is set again below
                        // through setCellBackground.
                        Integer cInt = cellLayout.getBackgroundColor(loc, obs);
                        Color c = cInt == null ? null : new Color(cInt);
                        createCell(cellContent, cellLayout, c, keepTogether);

                    }
                } else {
                    imageLayout = cellLayout;

                    // Eigenschaft 'all': alle Bilder in einer Zelle
                    boolean allImagesInOneCell = images.get(0).item.getProperty("all", "").equals("true");
                    // In "all" mode the list keeps its first image. Otherwise the first image is
                    // taken out for this cell and the rest are deferred.
                    ImageSpecification is = allImagesInOneCell ? images.get(0) : images.remove(0);

                    float width = 0;
                    // Sums the widths of the spanned columns, starting at cellcount. For example,
                    // cellcount 1 and span 2 over 4, 8, 4 cm give 12 cm.
                    for (int ii = 0; ii < cellLayout.getSpan(); ii++) {
                        width += colWidthCm[cellcount + ii];
                    }

                    // A size of 0 or less falls back to a default: 5.5 cm in "all" mode, otherwise
                    // the cell width minus padding on both sides. For example, 12 − 2 × 0.18 =
                    // 11.64 cm.
                    if (is.size <= 0) {
                        if (allImagesInOneCell) {
                            is.size = 5.5f;
                        } else {
                            // default (eine Zelle)
                            is.size = (width - 2 * imagePadding);
                        }
                    }

                    if (is != null) {
                        // Remembered for the trailing image row, so the last image cell in the
                        // rows decides its image size.
                        imageColWidth = is.size;
                    }

                    if (allImagesInOneCell) {
                        if (images.size() > 0) {
                            // All images go into one cell limited to the padded cell width.
                            // Clearing remainingImages also drops images that earlier cells in
                            // this call had deferred.
                            createMultipleImageCell(cellLayout, images, imageColWidth, width - 2 * imagePadding);
                        }
                        remainingImages.clear();
                    } else {
                        // The first image fills this cell, and the rest wait for the trailing row.
                        createImageCell(cellLayout, is.item, is.size);
                        remainingImages.addAll(images);
                    }
                }

                // Cell Properties (zB. Breiten, Grenzen, Farben sollen von LayoutCell auf Cell übertragen werden)
                // Span applies always
                setCellColSpan(cellLayout.getSpan());

                // The background is applied to the cell just created, before it is added to the
                // table.
                Integer backgroundColor = cellLayout.getBackgroundColor(loc, obs);
                if (backgroundColor != null) {
                    setCellBackground(new Color(backgroundColor));
                }
                addCellToTable();
                // Advances the column index by the span, so the next cell's width sum starts at
                // the right column.
                cellcount += cellLayout.getSpan();
            }// next cell
            // Each layout row is completed, even when all of its cells were skipped.
            completeTableRow();
        }// next row;
        if (remainingImages.size() > 0) {
            // The trailing row uses the last image cell's layout and image size, is limited to the
            // full page width minus padding, and spans every column.
            createMultipleImageCell(imageLayout, remainingImages, imageColWidth, getPageWidth() - 2 * imagePadding);
            setCellColSpan(colWidthCm.length);
            addCellToTable();
            completeTableRow();
        }

    }

    /**
     * Liefert die Bilder aller Platzhalter im Text, jeweils mit der im Platzhalter angegebenen Größe.
     */
    public ArrayList<ImageSpecification> getImages(String text, CmsLocation loc, CmsObservation obs, CmsHistory hist) {

        // Collects image uploads in placeholder order, and within each placeholder in the order
        // the placeholder returns them.
        ArrayList<ImageSpecification> images = new ArrayList<ImageSpecification>();
        ArrayList<String> placeholders = Placeholder.getPlaceholders(text);

        for (String placeholder : placeholders) {
            ArrayList<UploadItem> items = ph.getPlaceholderUploads(placeholder, loc, obs, hist);
            for (UploadItem item : items) {
                ImageSpecification is = new ImageSpecification(item);
                // Every upload of one placeholder gets that placeholder's size value. A missing
                // value gives 0, which addRows replaces with its default.
                is.size = Placeholder.getPlaceholderValue(placeholder, 0f);
                images.add(is);
            }
        }
        return images;
    }

    /**
     * Liefert das Bild mit den Zeichnungen, skaliert auf pixelLongSide an der langen Seite.
     *
     * @param text
     * @param imagefile
     * @param drawings
     * @param pixelLongSide
     * @return
     */
    protected BufferedImage getImageWithDrawings(File imagefile, ArrayList<SimpleGeometry> drawings, int pixelLongSide, String text) {

        BufferedImage image;

        try {
            // Without drawings, the file is read directly. ImageIO.read returns null when no
            // reader fits the file, and that null is returned.
            if (drawings == null || drawings.isEmpty()) {
                image = ImageIO.read(imagefile);
                if (image == null) {
                    return null;
                }
                image = Util.resizeImageOnLongSide(image, pixelLongSide);
            } else {
                // With drawings, the image is rendered on a panel with the file as background and
                // every geometry on top of it.
                ImagePanel panel = new ImagePanel(ThemisApplication.getInstance().getProject().getLogger());

                panel.setBackgroundImage(imagefile);
                for (SimpleGeometry geometry : drawings) {
                    for (int ii = 0; ii < geometry.size(); ii++) {
                        Point p = geometry.getPoints().get(ii);
                    }
                    // Each geometry's line width is set to 8 before it is drawn. This changes the
                    // geometry object that was passed in.
                    geometry.getDisplay().setLinewidth(8);
                    panel.addGeometry(geometry);
                }

                // Scaling happens after rendering, so the drawings scale together with the image.
                image = Util.resizeImageOnLongSide(panel.getAsBufferedImage(), pixelLongSide);

                // Text (z. B. Datum) in das Bild schreiben
                if (this.rep.showDateInImage && text != null && !"".equals(text)) {
                    // The font size is one twelfth of the shorter side. For a 600×800 image this
                    // gives 50 px, drawn in red at x 2 with its baseline at y 52. Text is only
                    // written in the branch with drawings.
                    int px = Math.min(image.getHeight(), image.getWidth());
                    int fontsize = px / 12;

                    Graphics2D gO = image.createGraphics();
                    gO.setColor(Color.red);
                    Font font = new Font("Arial", Font.BOLD, fontsize);
                    gO.setFont(font);
                    gO.drawString(text, 2, 2 + fontsize);
                }

            }

        } catch (IOException ex) {
            // A failed read or render is printed and gives null, the same result as an unreadable
            // file.
            ex.printStackTrace();
            return null;
        }
        return image;
    }

    public ArrayList<Long> getDocumentIds() {
        // Returns the live list, so callers see later additions and their changes affect this
        // generator.
        return this.documentIds;
    }

    public ArrayList<Long> getLocationIds() {
        return this.locationIds;
    }

    public HashMap<Long, Integer> getImageIds() {
        // Image ids are tracked by the placeholder resolver, which createTable may have replaced.
        return this.ph.getImageIds();
    }

    public static float cmToPixel(float cm) {
        // Uses 72 dpi by default. For example, 2.54 cm gives 72 px.
        return cmToPixel(cm, 72);
    }

    public static float cmToPixel(float cm, int dpi) {
        // Converts cm to inches at 2.54 cm per inch, then multiplies by dpi. For example, 5 cm at
        // 300 dpi gives about 590.6 px.
        float inch = cm / 2.54f;
        return inch * dpi;
    }

    public static float pixelToCm(float pixel) {
        return pixelToCm(pixel, 72);
    }

    public static float pixelToCm(float pixel, int dpi) {
        // The inverse of cmToPixel. For example, 144 px at 72 dpi gives 2 inches, or 5.08 cm.
        float inch = pixel / dpi;
        return inch * 2.54f;
    }

    /**
     * Pairs an upload with its target size in cm. A size of 0 or less means addRows picks a
     * default.
     */
    protected class ImageSpecification {

        public UploadItem item;
        public float size;

        public ImageSpecification(UploadItem item) {
            this.item = item;
        }
    }

    public static BigInteger cmToUnits(double cm) {
        // Uses 567 units per cm and truncates to int. For example, 2 cm gives 1134, and 1.5 cm
        // gives 850 (from 850.5).
        return BigInteger.valueOf((int) (cm * 567));
    }

    public static float unitsToCm(BigInteger units) {
        // A null value counts as zero width.
        if (units == null) {
            return 0f;
        }
        // Divides by the same factor as cmToUnits. For example, 1134 units give 2.0 cm.
        return units.floatValue() / 567f;
    }

}
