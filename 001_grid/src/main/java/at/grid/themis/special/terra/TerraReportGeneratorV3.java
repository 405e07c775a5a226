/*
 * Writes the report body as a Word document. It visits each filtered location that is not a
 * building, adds headings grouped first by the "list1" value and then by plan title, then a title
 * and description table, then an observation table. Each observation row shows its two
 * measurements, a combined description and the numbers of the photos copied next to the
 * destination file. Headings are added only when the group value changes from the previous record,
 * so grouping depends on the sort order. Photo numbers and observation numbers both run on across
 * the whole report.
 */
package at.grid.themis.special.terra;

import at.grid.cms.content.UploadItem;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.application.report.doc.WordReportGenerator;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

public class TerraReportGeneratorV3 extends WordReportGenerator {

    public TerraReportGeneratorV3(CmsReport rep) throws FileNotFoundException, IOException {
        super(rep);
    }

    /**
     * Rows are always added to the inherited table field right after a createTable call, so each
     * block must create its own table before adding rows.
     */
    @Override
    public void addSpecificContent(File destinationFile, ThemisFilter filter, String sort) {

        ArrayList<String> fotos = new ArrayList<>();
        // Never reset, so photo file names stay unique across all locations. It is only
        // incremented after both copies succeed, so a failed image does not use up a number.
        int fotonummer = 1;
        
        // create image subdirectory
        File folder = destinationFile.getParentFile();
        
        File imagefolder = new File(folder, "fotos");
        // The result of mkdirs is not checked, so an existing folder is simply reused.
        imagefolder.mkdirs();
        
        File imagefolderOrig = new File(folder, "fotos_orig");
        imagefolderOrig.mkdirs();
        
        // get filtered locations
        if (sort == null) sort = "plan.sort,ele.number,observation.number,observation.idelement";
        // The default sort puts plan first, so records with the same plan title stay together and
        // get one plan heading each.
        List<DataRecord> recs = filter.getFilteredLocations(sort, null, true);

        // add all locations
        String lastSubheading = null;
        // Reset to null whenever a new Innen/Aussen heading starts, so the plan heading is
        // repeated inside each new group.
        String lastPlan = null;
        boolean newInnenAussen = false;
        // Counts observations across all locations, not per location.
        int observationCounter = 1;
        for (DataRecord rec : recs) {
            
            CmsLocation loc = (CmsLocation) project.loadElement(rec.getLong("meta_id"), project.getUser());
            // Building locations get no heading, table or observation rows.
            if (loc.isBuilding()) continue;
            newInnenAussen = false;
            
            String innenAussen = loc.getAttributeValue("list1");

            String plan = rec.getString("plantitle");
            // Empty values are replaced with placeholder labels so that headings and group
            // comparisons never use an empty string.
            if ("".equals(plan)) plan = "keine Angabe";
            if ("".equals(innenAussen)) innenAussen = "Innen/Aussen nicht definiert";

            // Example: three records with list1 "Innen", "Innen", "Aussen" produce a group
            // heading, with a page break, only for the first and the third.
            if ((lastSubheading == null) || !lastSubheading.equals(innenAussen)) {
                lastSubheading = loc.getAttributeValue("list1");
                if ("".equals(lastSubheading)) lastSubheading = "Innen/Aussen nicht definiert";
                XWPFParagraph p = addParagraph(lastSubheading, FORMAT_HEADING);
                p.setPageBreak(true);
                newInnenAussen = true;
                lastPlan = null;
            }
            if ((lastPlan == null) || !lastPlan.equals(plan)) {
                lastPlan = plan;
                if ("".equals(lastPlan)) lastPlan = "keine Angabe";
                XWPFParagraph p = addParagraph(lastPlan, FORMAT_HEADING2);
                // Directly after a new group heading the plan heading adds no page break of its
                // own, so both headings start on the same page.
                if (!newInnenAussen) p.setPageBreak(true);
            }

            String title = "";
            if (innenAussen.toLowerCase().startsWith("aussen")) {
                title = loc.getAttributeValue("title");
            }
            else if (innenAussen.toLowerCase().startsWith("innen")) {
                // Uses the raw plan title, not the placeholder, so an empty plan gives "Geschoss:"
                // with nothing after it.
                title = "Geschoss:" + rec.getString("plantitle") + "\nRaum:" + loc.getAttributeValue("title");
            }
            else {
                title = loc.getAttributeValue("title");
            }
            
            createTable(new float[]{1f}, 0);
            XWPFTableRow row = addTableRow(table, 1, -1);
            // First turns ": " into ":", then puts a tab after every colon, so "Raum: Küche"
            // becomes "Raum:\tKüche" and the value lines up at the 3 cm tab stop.
            XWPFParagraph p = setTableCellContent(row, 0, title.replaceAll(": ", ":").replaceAll(":", ":\t"), FORMAT_BOLD);
            setTab(p, cmToUnits(3.));
            p = addTableCellContent(row, 0, loc.getAttributeValue("description").replaceAll(": ", ":").replaceAll(":", ":\t"), FORMAT_TEXT);
            setTab(p, cmToUnits(3.));
            addParagraph();
            
            // Outdoor locations get an extra one-cell table with empty content below the title
            // table.
            if (innenAussen.toLowerCase().startsWith("aussen")) {
                createTable(new float[]{1f}, 0);
                row = addTableRow(table, 1, -1);
                p = setTableCellContent(row, 0, "", FORMAT_TEXT);
                addParagraph();
            }
            
            // add observation table with header row
            ArrayList<Long> obsIds = loc.getFilteredObservationIds();
            // Relative column widths add up to 100, with 60 going to the description.
            float[] tblWidthObs = new float[]{7, 10f, 10f, 60f, 13f};
            createTable(tblWidthObs, 1);
            row = addTableRow(table, tblWidthObs, -1);
            setTableRowContent(row, new String[]{"Nr.", "L\u00e4nge\n[cm]", "Breite\n[mm]", "Beschreibung, Lage, Form", "Foto-Nr."}, FORMAT_BOLD);
            for (final long obsId : obsIds) {

                CmsObservation obs = (CmsObservation) project.loadElement(obsId, project.getUser());
                ArrayList<UploadItem> images = obs.getUploads(true);
                // Cleared for each observation so that its row lists only its own photos.
                fotos.clear();
                for (UploadItem image : images) {
                    try {
                        // Both copies get the name N.jpg whatever the source format is. The copy
                        // in fotos comes from the upload item and the one in fotos_orig from the
                        // project image location.
                        Util.copy(image.getFile(), new File(imagefolder, fotonummer + ".jpg"));
                        Util.copy(new File(project.getImagefileLocation(), image.getFilename()), new File(imagefolderOrig, fotonummer + ".jpg"));
                        fotos.add(Integer.toString(fotonummer));
                        fotonummer++;
                    }
                    catch (IOException ex) {
                        // The image is logged and skipped; if the first copy had already
                        // succeeded, its file is overwritten by the next image that gets this
                        // number.
                        project.getLogger().severe("Error while copying files: " + ex.getMessage());
                    }

                }

                // add observations in rows
                row = addTableRow(table, tblWidthObs, -1);

                // ", " is added before a field only if that field has a value and the text so far
                // is not empty. Example: description "Riss", no type, topic "Putz" gives "Riss,
                // Putz".
                StringBuilder description = new StringBuilder();
                description.append(obs.getAttributeValue("description").trim());
                description.append((obs.hasAttributeValue("observationtype") && description.length()>0) ? ", " : "");
                description.append(obs.getAttributeValue("observationtype").trim());
                description.append((obs.hasAttributeValue("topic") && description.length()>0) ? ", " : "");
                description.append(obs.getAttributeValue("topic").trim());
                description.append((obs.hasAttributeValue("priority") && description.length()>0) ? ", " : "");
                description.append(obs.getAttributeValue("priority").trim());
                description.append((obs.hasAttributeValue("freetext3") && description.length()>0) ? ", " : "");
                description.append(obs.getAttributeValue("freetext3").trim());
                
                // add row
                setTableRowContent(row, new String[]{Integer.toString(observationCounter),
                    obs.getAttributeValue("freetext1"), // Laenge
                    obs.getAttributeValue("freetext2"), // Breite
                    description.toString(),
                    String.join(", ", fotos)}, FORMAT_TEXT);
                
                observationCounter++;
            }
            // A location with no observations still gets one blank row under the header.
            if (obsIds.isEmpty()) {
                row = addTableRow(table, tblWidthObs, -1);
                setTableRowContent(row, new String[]{"", "", "", "", ""}, FORMAT_TEXT);
            }

            addParagraph();
            addParagraph();
        }

    }

}
