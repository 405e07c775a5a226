/*
 * Runs one report export for the project and report given to the constructor. run() chooses the
 * main generator from the report's export format (Excel, Word or one of several PDF layouts), and
 * gates some formats on the license level. Most generators also hand back the ids of the
 * documents, locations and images the report referenced, and these are gathered in the shared id
 * fields. After the main file, run() can render the plans that hold those locations, copy the
 * referenced documents and copy or redraw the referenced images. Each of these follow-up files is
 * recorded so that a cancel can delete it. The follow-up steps read ids that only the main export
 * fills, so they must run after it; saveReportLayouts is a separate static helper that bundles
 * report ids and the table layouts they use into one file.
 */
package at.grid.themis.application.report;

import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.element.CmsUser;
import at.grid.cms.storage.DataRecord;
import at.grid.gui.ImagePanel;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.report.doc.WordReportGenerator;
import at.grid.themis.application.report.xls.ExportXlsReport2;
import at.grid.themis.ontology.Closing;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisLogger;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.action.SimpleActionWithReturn;
import at.grid.themis.ontology.element.CmsInfo;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.report.PdfContent;
import at.grid.themis.ontology.report.PdfContentAnnualOverview;
import at.grid.themis.ontology.report.PdfContentContactList;
import at.grid.themis.ontology.report.PdfContentDocumentList;
import at.grid.themis.ontology.report.PdfContentEventList;
import at.grid.themis.ontology.report.PdfContentHeading1;
import at.grid.themis.ontology.report.PdfContentPagebreak;
import at.grid.themis.ontology.report.PdfContentParagraph;
import at.grid.themis.ontology.report.PdfContentSignature;
import at.grid.themis.ontology.report.PdfContentStandardTable;
import at.grid.themis.ontology.report.PdfContentStandardTableOpen;
import at.grid.themis.ontology.report.PdfContentTable;
import at.grid.themis.ontology.report.PdfContentTitlepage;
import at.grid.themis.ontology.report.PlanCreator1;
import at.grid.themis.ontology.report.pdf.PdfLayoutExporter;
import at.grid.themis.ontology.report.pdf.PdfSummaryExporter;
import at.grid.themis.ontology.util.PerformanceTracker;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.openide.util.Exceptions;

/**
 * Exports a report in multiple formats
 */
public class Exporter {

    /**
     * Localized message texts; in this class they are read only for the missing-plan-image dialogs
     * in exportPlans.
     */
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/report/Bundle");
    /**
     * Application singleton captured once at construction; its global filter is read and changed
     * by the summary and plan exports.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project;
    /**
     * Filled by the plan, document and image steps. The main destination file is not added here;
     * the cancel action in run deletes it separately.
     */
    ArrayList<File> files = new ArrayList<>(); // List of all exported files
    /**
     * Report specification; several export methods clear and rebuild its templatePdfLayout, so
     * exporting changes the report object itself.
     */
    private CmsReport rep;
    /**
     * Ids of info elements whose uploaded files exportDocuments copies; addAll keeps any repeats
     * the generator returns.
     */
    ArrayList<Long> documentIds = new ArrayList<>();
    /**
     * Locations referenced by the main report; exportPlans uses them to decide which plans to
     * render and which locations to draw.
     */
    ArrayList<Long> locationIds = new ArrayList<>();
    /**
     * Upload id mapped to a number that exportImages uses as a file name prefix; with putAll, a
     * later generator's number replaces an earlier one for the same id.
     */
    HashMap<Long, Integer> imageIds = new HashMap<>();

    /**
     * Only stores the arguments; nothing is exported until run is called.
     */
    public Exporter(ThemisProject project, CmsReport rep) {
        this.project = project;
        this.rep = rep;
    }

    /**
     * Needs a template whose name contains ".xls", so both "a.xls" and "a.xlsx" qualify. Otherwise
     * it shows an error dialog and collects no ids, and the later document and image steps then
     * find nothing to copy.
     */
    private void exportExcel(ProgressHandler ph, int phFrom, int phTo) {
        File f = rep.getTemplateFile();
        if (f != null && f.getName().contains(".xls")) {
            ExportXlsReport2 xls = new ExportXlsReport2(rep);
            xls.export(rep.getDestinationFile(), rep, ph, phFrom, phTo);
            documentIds.addAll(xls.getDocumentIds());
            locationIds.addAll(xls.getLocationIds());
            imageIds.putAll(xls.getImageIds());
        } else {
            Dialogs.getInstance().showErrorDialog("error.template-xls");
        }
    }

    /**
     * Builds a summary over several projects by opening each one in turn and closing it again,
     * then reopens the project that was open before. It does not collect ids, and it passes a
     * fixed 0 to 100 range to the PDF writer instead of phFrom and phTo.
     */
    private void exportSimplePdfSummary(ProgressHandler ph, int phFrom, int phTo) {
        PdfSummaryExporter pdfsummary = new PdfSummaryExporter(rep);

        // Actions stay disabled while projects are switched; both exits, the aborted close below
        // and the normal end, re-enable them.
        ThemisActionProvider.getInstance().setActive(false); // deactivate actions while projects are switched
        // The folder, ThemisFolder and user are captured before closing, so the original project
        // can be reopened and the PDF signed with the original user.
        File currentProjectFolder = project.getProjectFolder();
        ThemisFolder current = project.getThemisFolder();
        CmsUser currentProjectUser = project.getUser();
        if (project.isOpen()) {
            // If closing the open project fails or is refused, the export is abandoned with no
            // file written and actions re-enabled.
            if (project.closeProject(THEMIS.getCloseProjectFeedback(new Closing().withoutExport().withoutTrigger()), ph) == false) {
                ThemisActionProvider.getInstance().setActive(true);
                return;
            }
        }
        // Snapshot of the current global filter, taken before any switch. It is re-applied after
        // each openProject so every project is filtered by the same settings.
        ThemisFilter flt = new ThemisFilter(app, false);
        flt.setFilter(app.getFilter());

        for (ThemisFolder themis : rep.projects) {
            // Open
            project.openProject(themis, true, null);
            app.getFilter().setFilter(flt);
            pdfsummary.addObservationsFromFilter();
            // Close
            project.closeProject(new Closing().withoutExport().withoutTrigger(), ph);
        }
        // A non-null folder means a project was open at the start, and it is reopened here.
        // Otherwise nothing is reopened and a final close follows after the PDF is written.
        if (currentProjectFolder != null) {
            project.openProject(current, true, null);
        }

        pdfsummary.exportToPdf(rep.getDestinationFile(), rep, currentProjectUser, ph, 0, 100);
        ThemisActionProvider.getInstance().setActive(true);
        if (currentProjectFolder == null) {
            project.closeProject(new Closing().withoutExport(), ph);
        }
    }

    /**
     * Unlike the other PDF variants, this keeps the report's own templatePdfLayout as it is. The
     * project cache is enabled only around the export call.
     */
    private void exportFreePdf(ProgressHandler ph, int phFrom, int phTo) {
        project.getCache().setEnabled(true);
        PdfLayoutExporter pdf = new PdfLayoutExporter(rep);
        pdf.exportToPdf(rep.getDestinationFile(), rep, project.getUser(), ph, phFrom, phTo);
        project.getCache().setEnabled(false);
        documentIds.addAll(pdf.getDocumentIds());
        locationIds.addAll(pdf.getLocationIds());
        imageIds.putAll(pdf.getImageIds());
    }

    /**
     * Replaces the report's layout with a fixed sequence: title page, events for the period,
     * annual overview, checks and findings, open points from earlier periods, contacts and
     * documents. Each section ends with a page break. The signature section is added only when the
     * report has one.
     */
    private void exportExtendedPdf(ProgressHandler ph, int phFrom, int phTo) {
        rep.templatePdfLayout.clear();

        rep.templatePdfLayout.add(new PdfContentTitlepage());   // Titlepage

        rep.templatePdfLayout.add(new PdfContentHeading1().setText("Begehungen / Termine")); // Events
        rep.templatePdfLayout.add(new PdfContentParagraph().setText("Periode: " + rep.getPeriodAsString()));
        rep.templatePdfLayout.add(new PdfContentEventList());
        rep.templatePdfLayout.add(new PdfContentPagebreak());

        rep.templatePdfLayout.add(new PdfContentHeading1().setText("Jahresübersicht")); // Annual 
        rep.templatePdfLayout.add(new PdfContentAnnualOverview());
        rep.templatePdfLayout.add(new PdfContentPagebreak());

        rep.templatePdfLayout.add(new PdfContentHeading1().setText("Kontrollen und Feststellungen"));
        rep.templatePdfLayout.add(new PdfContentStandardTable());
        rep.templatePdfLayout.add(new PdfContentPagebreak());

        rep.templatePdfLayout.add(new PdfContentHeading1().setText("Offene Punkte aus früheren Perioden"));
        rep.templatePdfLayout.add(new PdfContentStandardTableOpen());
        rep.templatePdfLayout.add(new PdfContentPagebreak());

        rep.templatePdfLayout.add(new PdfContentHeading1().setText("Kontaktliste"));
        rep.templatePdfLayout.add(new PdfContentContactList());
        rep.templatePdfLayout.add(new PdfContentPagebreak());

        rep.templatePdfLayout.add(new PdfContentHeading1().setText("Dokumente"));
        rep.templatePdfLayout.add(new PdfContentDocumentList());
        rep.templatePdfLayout.add(new PdfContentPagebreak());

        if (rep.hasSignature()) {
            rep.templatePdfLayout.add(new PdfContentHeading1().setText("Unterschriften"));
            rep.templatePdfLayout.add(new PdfContentParagraph().setText("Dieser Bericht wurde in bestem Wissen und Gewissen angefertigt und wird als vollständig bestätigt."));
            rep.templatePdfLayout.add(new PdfContentSignature());
        }

        PdfLayoutExporter pdf = new PdfLayoutExporter(rep);
        pdf.exportToPdf(rep.getDestinationFile(), rep, project.getUser(), ph, phFrom, phTo);

        documentIds.addAll(pdf.getDocumentIds());
        locationIds.addAll(pdf.getLocationIds());
        imageIds.putAll(pdf.getImageIds());
    }

    /**
     * Shortest fixed layout: a title page, the findings table and an optional signature section,
     * written through the same layout exporter as the other PDF variants.
     */
    private void exportSimplePdf(ProgressHandler ph, int phFrom, int phTo) {
        rep.templatePdfLayout.clear();

        rep.templatePdfLayout.add(new PdfContentTitlepage());   // Titlepage

        rep.templatePdfLayout.add(new PdfContentHeading1().setText("Feststellungen"));
        rep.templatePdfLayout.add(new PdfContentStandardTable());
        rep.templatePdfLayout.add(new PdfContentPagebreak());

        if (rep.hasSignature()) {
            rep.templatePdfLayout.add(new PdfContentHeading1().setText("Unterschriften"));
            rep.templatePdfLayout.add(new PdfContentParagraph().setText("Dieser Bericht wurde in bestem Wissen und Gewissen angefertigt und wird als vollständig bestätigt."));
            rep.templatePdfLayout.add(new PdfContentSignature());
        }

        PdfLayoutExporter pdf = new PdfLayoutExporter(rep);
        pdf.exportToPdf(rep.getDestinationFile(), rep, project.getUser(), ph, phFrom, phTo);

        documentIds.addAll(pdf.getDocumentIds());
        locationIds.addAll(pdf.getLocationIds());
        imageIds.putAll(pdf.getImageIds());

    }

    // Create a report without saving it; only the collected ids are used
    private void createReportWithoutSave(ProgressHandler ph, int phFrom, int phTo) {
        // A single standard table is laid out only so the exporter collects location, document and
        // image ids. A null destination means no PDF is saved, and run uses this when only plans
        // are to be exported.
        rep.templatePdfLayout.clear();

        rep.templatePdfLayout.add(new PdfContentStandardTable());

        PdfLayoutExporter pdf = new PdfLayoutExporter(rep);
        pdf.exportToPdf(null, rep, project.getUser(), ph, phFrom, phTo);

        documentIds.addAll(pdf.getDocumentIds());
        locationIds.addAll(pdf.getLocationIds());
        imageIds.putAll(pdf.getImageIds());
    }

    /**
     * Same as exportSimplePdf, but when the report is tied to an event it also adds a table of
     * points still open from earlier inspections.
     */
    private void exportSimplePdf2(ProgressHandler ph, int phFrom, int phTo) {
        rep.templatePdfLayout.clear();

        rep.templatePdfLayout.add(new PdfContentTitlepage());   // Titlepage

        rep.templatePdfLayout.add(new PdfContentHeading1().setText("Feststellungen"));
        rep.templatePdfLayout.add(new PdfContentStandardTable());
        rep.templatePdfLayout.add(new PdfContentPagebreak());

        // Without an event there are no earlier inspections to compare against, so the open-points
        // section is left out.
        if (rep.event != null) {
            rep.templatePdfLayout.add(new PdfContentHeading1().setText("Offene Punkte aus früheren Begehungen"));
            rep.templatePdfLayout.add(new PdfContentStandardTableOpen());
            rep.templatePdfLayout.add(new PdfContentPagebreak());
        }

        if (rep.hasSignature()) {
            rep.templatePdfLayout.add(new PdfContentHeading1().setText("Unterschriften"));
            rep.templatePdfLayout.add(new PdfContentParagraph().setText("Dieser Bericht wurde in bestem Wissen und Gewissen angefertigt und wird als vollständig bestätigt."));
            rep.templatePdfLayout.add(new PdfContentSignature());
        }

        PdfLayoutExporter pdf = new PdfLayoutExporter(rep);
        pdf.exportToPdf(rep.getDestinationFile(), rep, project.getUser(), ph, phFrom, phTo);

        documentIds.addAll(pdf.getDocumentIds());
        locationIds.addAll(pdf.getLocationIds());
        imageIds.putAll(pdf.getImageIds());
    }

    /**
     * Needs a template name ending exactly in ".docx", which is stricter than the Excel check. An
     * IOException is only printed, and no ids are collected in that case.
     */
    private void exportWord(ProgressHandler ph, int phFrom, int phTo) {
        File f = rep.getTemplateFile();
        if (f != null && f.getName().endsWith(".docx")) {
            try {
                WordReportGenerator doc = new WordReportGenerator(rep);
                doc.createReport(rep.getDestinationFile(), ph, phFrom, phTo);
                documentIds.addAll(doc.getDocumentIds());
                locationIds.addAll(doc.getLocationIds());
                imageIds.putAll(doc.getImageIds());
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }
        } else {
            Dialogs.getInstance().showErrorDialog("error.template-doc");
        }
    }

    /**
     * Collects every plan id, first the plans of each building and then any plan not yet listed,
     * so each plan appears once. Each plan that has report locations, or every plan when empty
     * plans are wanted, is drawn on the shared ImagePanel with its location geometries and a
     * stamp. The result is written as one JPG per plan, one PDF per plan, or one multi-page PDF.
     */
    private void exportPlans(ProgressHandler ph, int phFrom, int phTo) {
        ArrayList<CmsElementSummary> buildings = project.getBuildings();
        ArrayList<Long> planids = new ArrayList<>();

        for (CmsElementSummary building : buildings) {
            ArrayList<CmsElementSummary> plans = project.getPlansForBuilding(building.getId());
            for (CmsElementSummary plan : plans) {
                planids.add(plan.getId());
            }
        }
        // Also plans without a building must be exported
        ArrayList<CmsElementSummary> plans = project.getPlans();
        for (CmsElementSummary plan : plans) {
            // contains() keeps plans already reached through a building from being exported twice.
            if (!planids.contains(plan.getId())) {
                planids.add(plan.getId());
            }
        }

        // Checked before any rendering state is touched, so a cancel here leaves the selection and
        // panel unchanged.
        if (ph.isCancelled()) {
            return;
        }

        int countTotal = planids.size();
        if (countTotal == 0) {
            return;
        }
        // The range is split evenly over all plans, including plans skipped later. With phFrom
        // 100, phTo 199 and 3 plans, each plan advances progress by 99 / 3 = 33.
        double progressStep = (phTo - phFrom) / countTotal;
        double progressSum = phFrom;

        float trans = rep.getTransparency();
        int countMissingImages = 0;
        // One panel instance is reused for every plan, so its background and geometries are
        // cleared at the start of each iteration.
        final ImagePanel img = ImagePanel.getInstance(ThemisApplication.getInstance().getProject().getLogger());
        img.setIconMinimumSize(15);
        img.setDisplayScale(0.25);
        // Create a new Document
        PDDocument document = null;

        // Default target for single-PDF mode, for example "Report_plan.pdf"; in multiple-PDF mode
        // it is replaced per plan.
        File pdffile = new File(rep.getExportFolder(), rep.getFilename() + "_plan.pdf");

        String fontSizeS = project.getProjectProperty("font.size", ThemisApplication.getInstance().getConfiguration("font.size", "14"));
        ThemisUtil.validateInteger(fontSizeS, 14, true, "", false);

        // Restricts the location query to the ids collected by the main export; the records are
        // handed to loadGeometries for each plan.
        ThemisFilter f = new ThemisFilter(app, false);
        f.setLocationIds(locationIds, this);
        List<DataRecord> recs = f.getFilteredLocations();

        // The user's location selection is saved and cleared before drawing, and restored after
        // the loop.
        ArrayList<Long> selLocIds = project.getSelectionManager().getSelectedLocationIds();
        project.getSelectionManager().clearSelection(false, this);

        int countPlan = 0;
        for (long planId : planids) {
            // Pruefen, ob dieser Plan Observations enthaelt --> sonst uebergehen
            ph.progress("Pläne prüfen (" + (++countPlan) + "/" + planids.size() + ")", (int) progressSum);
            progressSum += progressStep;

            try {
                img.clearBackgroundImage();
                img.removeGeometries();

                CmsPlan plan = (CmsPlan) project.loadElement(planId, project.getUser());

                // A quick test on the plan's own data, so plans without report locations can be
                // skipped before their image is loaded.
                boolean mapHasLocation = plan.containsLocation(locationIds);

                // Only if plan has observations export them, or property "exportEmptyPlans" is true
                if (mapHasLocation || rep.exportEmptyPlans) {

                    ph.progress("Plan '" + plan.getTitle() + "' wird exportiert", (int) progressSum);

                    // File names combine the report file name and the plan file name; for "Report"
                    // and plan "EG" this gives "Report_EG.jpg", or "Report_EG.pdf" in multiple-PDF
                    // mode.
                    File planfile = new File(rep.getExportFolder(), rep.getFilename() + "_" + plan.getFilename() + ".jpg");
                    if (rep.exportPlanFormat == CmsReport.PlanFormat.MULTIPLEPDF) {
                        pdffile = new File(rep.getExportFolder(), rep.getFilename() + "_" + plan.getFilename() + ".pdf");
                    }
                    File imagefile = plan.getPlanFile();

                    // A plan with no image file at all is skipped without a message; only an
                    // existing reference to a missing file triggers the dialogs below.
                    if (imagefile != null) {
                        if (imagefile != null && imagefile.isFile()) {

                            img.setBackgroundImage(imagefile);
                            img.setBackgroundTransparency(trans);

                            int totalsize = img.getImageWidth() + img.getImageHeight();

                            img.setScaleIcons(true);
                            int calcObjects = 0;

                            // Draws the plan's locations onto the panel, limited to locationIds
                            // and the filtered records, and returns how many were drawn.
                            calcObjects = PlanCreator1.loadGeometries(app, img, plan, project, 1.0f, locationIds, false, recs);

                            project.getLogger().finer("Exporting Plan " + plan.getTitle() + " with " + calcObjects + " locations");

                            // Re-checks with the number actually drawn, since the plan may list a
                            // location the filter excluded.
                            if ((calcObjects > 0 || rep.exportEmptyPlans)) {

                                // Stamp text is "Title (date time)" in the application time zone,
                                // or "Title (date time - event)" when the report has an event.
                                String stamp = plan.getTitle() + " (" + Util.formatDate(new Date(), Util.DATETIME_READ, app.getTimeZone());
                                if (rep.event != null) {
                                    stamp += " - " + rep.event.getTitle();
                                }

                                stamp += ")";

                                // Position 1 places the stamp at coordinate 100, position 2 at
                                // image height minus 50, and position 3 writes only the plan title
                                // there in red. Any other value adds no text.
                                switch (rep.planStampPosition) {
                                    case 1:
                                        img.addText(stamp, 50, 100, 100);
                                        break;
                                    case 2:
                                        img.addText(stamp, 50, 100, img.getImageHeight() - 50);
                                        break;
                                    case 3:
                                        img.addText(plan.getTitle(), 50, 100, img.getImageHeight() - 50, Color.RED);
                                        break;
                                }

                                if (rep.exportPlanFormat == CmsReport.PlanFormat.JPG) {
                                    // In JPG mode each plan is written straight to its own file
                                    // and no PDF document is created.
                                    ImageIO.write(img.getAsBufferedImage(), "jpg", planfile);
                                    files.add(planfile);
                                } else {
                                    // A new document is started for the first PDF plan, and for
                                    // every plan in multiple-PDF mode, where the previous one was
                                    // already saved and closed.
                                    if (document == null || rep.exportPlanFormat == CmsReport.PlanFormat.MULTIPLEPDF) {
                                        document = new PDDocument();
                                    }

                                    // The bitmap is at least 1000 pixels wide, so small plan
                                    // images are scaled up before they go into the PDF.
                                    BufferedImage plan_bi = img.getAsBufferedImage(Math.max(1000, img.getImageWidth()), true);
                                    float width = plan_bi.getWidth();
                                    float height = plan_bi.getHeight();

                                    // Paper size in millimetres converted to PDF points (72 per
                                    // inch, 25.4 mm per inch); 420 mm gives 420 * 72 / 25.4 ≈
                                    // 1190.55 pt.
                                    float paperWidth = (72 * plan.getPaperWidth()) / 25.4f;
                                    float paperHeight = (72 * plan.getPaperHeight()) / 25.4f;
                                    PDRectangle landscape = PDRectangle.A3;
                                    float LEFT = (float) 10 * 72 / (float) 25.4; // 72 points per inch, 25.4 mm per inch
                                    float RIGHT = (float) 10 * 72 / (float) 25.4;
                                    float BOTTOM = (float) 10 * 72 / (float) 25.4;
                                    float TOP = (float) 10 * 72 / (float) 25.4;

                                    float max_height = landscape.getHeight() - TOP - BOTTOM;
                                    float max_width = landscape.getWidth() - LEFT - RIGHT;

                                    // Create a new blank page and add it to the document
                                    PDPage page = new PDPage(new PDRectangle(paperWidth, paperHeight));
                                    document.addPage(page);

                                    // The DisplayScale of the map allows to calculate a pseudodpi
                                    int dpi = (int) (width / (paperWidth / 2.54));
                                    // Encoded as JPEG with the report's compression value and a
                                    // stated resolution of 300 dpi.
                                    PDImageXObject pdfimage = JPEGFactory.createFromImage(document, plan_bi, rep.getPdfCompressionValue(), 300);

                                    // Plan erstellen
                                    PDPageContentStream contentStream = new PDPageContentStream(document, page);

                                    // The image is stretched over the whole page, so its aspect
                                    // ratio follows the paper size.
                                    contentStream.drawImage(pdfimage, 0, 0, paperWidth, paperHeight);

                                    // The content stream must be closed before the document is
                                    // saved, or the page content is not written.
                                    contentStream.close();
                                    // In multiple-PDF mode each plan is saved and closed at once;
                                    // a failed save is printed and the loop goes on with the next
                                    // plan.
                                    if (rep.exportPlanFormat == CmsReport.PlanFormat.MULTIPLEPDF) {
                                        try {
                                            document.save(pdffile);
                                            files.add(pdffile);
                                        } catch (Exception ex) {
                                            Exceptions.printStackTrace(ex);
                                        }
                                        try {
                                            document.close();
                                        } catch (IOException ex) {
                                            Exceptions.printStackTrace(ex);
                                        }
                                    }
                                }
                            }
                        } else {
                            // Only the first two missing images produce a dialog, a single-file
                            // message and then a "many" message; later ones are only logged.
                            ThemisLogger.logger.info("The image file '" + imagefile.getAbsolutePath() + "' does not exist");
                            if (countMissingImages == 0) {
                                Dialogs.getInstance().showErrorDialog(MessageFormat.format(bundle.getString("Exporter1.imageFileNotExists.text"), imagefile.getAbsolutePath()));
                            } else if (countMissingImages == 1) {
                                Dialogs.getInstance().showErrorDialog(MessageFormat.format(bundle.getString("Exporter1.imageFileNotExistsMany.text"), imagefile.getAbsolutePath()));
                            }
                            countMissingImages++;
                        }

                    }
                }
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }
            // A cancel ends the loop at once, so a single PDF that was being built is not saved.
            if (ph.isCancelled()) {
                return;
            }
        } // end for id in planids

        // The single PDF is saved once, after all plans, and only if at least one page was added.
        if (rep.exportPlanFormat == CmsReport.PlanFormat.SINGLEPDF && document != null) {
            try {
                document.save(pdffile);
                files.add(pdffile);
            } catch (Exception ex) {
                Exceptions.printStackTrace(ex);
            }
            try {
                document.close();
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }
        }
        project.getSelectionManager().setSelectedLocations(selLocIds, false, this);
    }

    /**
     * Copies every uploaded file of each referenced info element into "<destination name without
     * extension>_dokumente" in the export folder; "Report.pdf" gives "Report_dokumente". Files
     * with the same name overwrite each other.
     */
    private void exportDocuments(ProgressHandler ph, int phFrom, int phTo) {
        int countTotal = documentIds.size();
        if (countTotal == 0) {
            return;
        }
        // Same even split as in exportPlans; progress is advanced before each element is
        // processed.
        double progressStep = (phTo - phFrom) / countTotal;
        double progressCurrent = phFrom;

        String foldername = Util.getFileNameWithoutExtension(rep.getDestinationFile()) + "_dokumente";
        File targetFolder = new File(rep.getExportFolder(), foldername);
        targetFolder.mkdirs();

        for (long infoId : documentIds) {
            progressCurrent += progressStep;
            if (ph != null) {
                ph.progress("Dokumente speichern", (int) progressCurrent);
            }

            // Each id must load as a CmsInfo that has a "files" upload attribute.
            CmsInfo info = (CmsInfo) project.loadElement(infoId, project.getUser());
            UploadAttribute att = info.getUploadAttribute("files");
            for (UploadItem item : att.getUploadItems()) {
                File targetFile = new File(targetFolder, item.getName());
                // The target is recorded before copying, so a cancel also deletes partly copied
                // files.
                files.add(targetFile);
                try {
                    Util.copy(item.getFile(), targetFile);
                } catch (IOException ex) {
                    Exceptions.printStackTrace(ex);
                }
            }
        }
    }

    /**
     * Writes each referenced image into "<destination name without extension>_fotos". Images that
     * have drawings are rendered together with them and saved as JPG; the others are copied
     * unchanged. Any failure is printed and only skips that image.
     */
    private void exportImages(CmsReport.ImageExport exportType, ProgressHandler ph, int phFrom, int phTo) {
        int countTotal = imageIds.size();
        if (countTotal == 0) {
            return;
        }
        double progressStep = (phTo - phFrom) / countTotal;
        double progressCurrent = phFrom;

        String foldername = Util.getFileNameWithoutExtension(rep.getDestinationFile()) + "_fotos";
        File targetFolder = new File(rep.getExportFolder(), foldername);
        targetFolder.mkdirs();

        for (Long uploadId : imageIds.keySet()) {
            try {
                progressCurrent += progressStep;
                if (ph != null) {
                    // Shows one less than the running value, so this step stays below the next
                    // step's start.
                    ph.progress("Bilder speichern", (int) progressCurrent - 1);
                }

                Integer number = imageIds.get(uploadId);
                UploadItem item = new UploadItem(project, uploadId);

                // Images whose file is missing are skipped silently, with no entry in files.
                if (item != null && item.getFile() != null && item.getFile().exists()) {
                    String fn;
                    // FILENAME keeps the stored file name; every other mode prefixes the report
                    // number, so number 3 and name "photo.jpg" give "3_photo.jpg".
                    switch (exportType) {
                        case FILENAME:
                            fn = item.getFilename();
                            break;
                        default:
                            fn = Integer.toString(number) + "_" + item.getName();
                            break;
                    }

                    File targetFile = new File(targetFolder, fn);
                    files.add(targetFile);

                    ArrayList<SimpleGeometry> drawings = ThemisApplication.getInstance().getProject().getDrawings(item.getId());

                    if (drawings.isEmpty()) {
                        Util.copy(item.getFile(), targetFile);
                    } else {
                        BufferedImage img = THEMIS.createImage(drawings, item.getFile(), -1);
                        ImageIO.write(img, "jpg", targetFile);
                    }
                }
            } catch (Exception ex) {
                Exceptions.printStackTrace(ex);
            }
        }
    }

    /**
     * Returns null on success, "ERROR, NO FILE" without a destination, or "INSUFFICIENT LICENSE
     * ERROR" when a gated format is requested below the full license level. Excel, extended PDF,
     * free PDF and Word are gated; the standard PDF formats are not.
     */
    public String run(ProgressHandler ph) {
        PerformanceTracker tracker = new PerformanceTracker(ThemisApplication.getLogger());
        tracker.start();

        // Defined first and run only at the end if the user cancelled. It deletes the destination
        // file and every follow-up file recorded in files.
        final SimpleActionWithReturn cancelAction = () -> {
            Util.delete(rep.getDestinationFile());
            for (File f : files) {
                Util.delete(f);
            }
            tracker.stop();
            return true;
        };

        if (rep.getDestinationFile() == null) {
            return "ERROR, NO FILE";
        }

        ph.progress("Das Protokoll wird erstellt ...");
        // Plans-only mode lays out a table just to gather location ids; documents and images are
        // then skipped below.
        if (rep.exportOnlyPlans) {
            createReportWithoutSave(ph, 0, 99);
            tracker.checkpoint("Only Plans exported");
        } else {

            // An unhandled format writes no main file and collects no ids, though plan export may
            // still run.
            switch (rep.exportFormat) {
                case EXCEL:
                    if (ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL)) {
                        return "INSUFFICIENT LICENSE ERROR";
                    }
                    exportExcel(ph, 0, 99);
                    tracker.checkpoint("XLSX report created");
                    break;
                case PDF_EXTENDED:
                    if (ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL)) {
                        return "INSUFFICIENT LICENSE ERROR";
                    }
                    exportExtendedPdf(ph, 0, 99);
                    tracker.checkpoint("Extended PDF report created");
                    break;
                case PDF_FREE:
                    if (ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL)) {
                        return "INSUFFICIENT LICENSE ERROR";
                    }
                    exportFreePdf(ph, 0, 99);
                    tracker.checkpoint("Free PDF report created");
                    break;
                case PDF_STANDARD:
                    //Build a SummaryPDF report only with Filter Information
                    if (rep.summaryReport == true) {
                        exportSimplePdfSummary(ph, 0, 99);
                        
                        tracker.checkpoint("Summary PDF report created");
                    } else {
                        exportSimplePdf(ph, 0, 99);
                        tracker.checkpoint("Simple PDF report created");
                    }
                    break;
                case PDF_STANDARD_OPEN:
                    exportSimplePdf2(ph, 0, 99);
                    tracker.checkpoint("Simple PDF open tasks report created");
                    break;
                case WORD:
                    if (ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL)) {
                        return "INSUFFICIENT LICENSE ERROR";
                    }
                    exportWord(ph, 0, 99);
                    tracker.checkpoint("Word report created");
                    break;
                default:
                    break;
            }

        }

        // The main export has 0 to 99. With all steps on, plans get 100 to 199, documents 200 to
        // 249 and images 250 to 299. Without plans, documents get 100 to 149 and images 150 to
        // 199.
        int progressFrom = 99;

        // Plans are exported in plans-only mode or when requested, and only if the project has any
        // plans.
        if (!ph.isCancelled() && (rep.exportOnlyPlans || rep.exportPlans) && project.getPlans().size() > 0) {
            exportPlans(ph, progressFrom + 1, progressFrom + 100);
            tracker.checkpoint("Plans exported");
            progressFrom += 100;
        }
        if (!ph.isCancelled() && !rep.exportOnlyPlans && rep.includeDocuments) {
            exportDocuments(ph, progressFrom + 1, progressFrom + 50);
            tracker.checkpoint("Documents exported");
            progressFrom += 50;
        }
        if (!ph.isCancelled() && !rep.exportOnlyPlans && rep.includeImages != CmsReport.ImageExport.NO) {
            exportImages(rep.includeImages, ph, progressFrom + 1, progressFrom + 50);
            tracker.checkpoint("Images exported");
        }

        // Checked once at the end, so a cancel during any step removes all files written so far.
        if (ph.isCancelled()) {
            cancelAction.execute();
        }
        tracker.stop();
        return null; // no error
    }

    /**
     * Sets the report specification
     *
     * @param rep the report to export
     */
    void setReportSpecification(CmsReport rep) {
        // Only the specification is replaced; ids and files collected by earlier exports stay in
        // the fields.
        this.rep = rep;
    }

    /**
     * Saves the given report ids, plus the ids of the table layouts their templates name, into one
     * file and shows the result. It returns silently for null or empty ids, a null file or no open
     * project.
     */
    public static void saveReportLayouts(ArrayList<Long> ids, File f) {
        final ThemisProject p = ThemisApplication.getInstance().getProject();

        if (ids == null || ids.isEmpty() || f == null) {
            return;
        }
        if (p.isOpen() == false) {
            return;
        }

        ThemisFile tf = new ThemisFile().setAsSpecific();
        // The id list is stored exactly as given; null or non-positive ids are skipped only in the
        // layout lookup below.
        tf.addContent(ids);
        ArrayList<Long> reps = new ArrayList<>();
        ArrayList<String> tableNames = new ArrayList<>();

        for (Long id : ids) {
            if (id == null || id <= 0) {
                continue;
            }
            CmsReport rep = (CmsReport) p.loadElement(id, p.getUser());

            // Free PDF layouts name their tables in PdfContentTable entries, and Word templates
            // are analysed for table names. Excel and other formats add no layouts.
            switch (rep.exportFormat) {
                case PDF_FREE:
                    for (PdfContent c : rep.templatePdfLayout) {
                        if (c instanceof PdfContentTable) {
                            tableNames.add(((PdfContentTable) c).getLayoutName());
                        }
                    }
                    break;
                case EXCEL:
                    break;
                case WORD:
                    WordReportGenerator doc;
                    try {
                        doc = new WordReportGenerator(rep);
                        doc.analyseReportTemplate();
                        tableNames.addAll(doc.getTableNames());
                    } catch (IOException ex) {

                    }
                    break;
                default:
                    break;
            }
        }

        // Table names are not deduplicated, so a layout used by two reports is passed to
        // addContent once per use.
        for (String tableName : tableNames) {
            tf.addContent(p.getReportTableLayout(tableName).getId());
        }

        try {
            // Only a failed save shows the error dialog; the result dialog follows a successful
            // save.
            tf.saveToFile(f, false);
            THEMIS.showFileResultDialog(f, false);
        } catch (IOException ex) {
            ThemisApplication.getInstance().getDialog().showErrorDialog("Kann nicht gespeichert werden");
            Exceptions.printStackTrace(ex);
        }
    }

 
}
