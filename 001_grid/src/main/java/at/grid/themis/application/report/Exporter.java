/*
 * Produces the outputs for one report specification: a main report file in the chosen format,
 * then, if enabled, plan images or PDFs, copies of the referenced documents, and photo files. run
 * is the entry point. It sizes a determinate progress range, calls one main export method, and
 * then runs the plan, document and image steps in that order. The main export methods fill the
 * shared documentIds, locationIds and imageIds from their generator, and the later steps read
 * them, so the main export must run first. Every file a later step writes is recorded in files so
 * that a cancelled run can delete it.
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
import at.grid.themis.ontology.report.ReportTableLayout;
import at.grid.themis.ontology.report.pdf.PdfLayoutExporter;
import at.grid.themis.ontology.report.pdf.PdfSummaryExporter;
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
 * Export CMS Report
 * Depending on the report specification different exports are run synchronously
 * - report files:
 *   + simple pdf (standard)
 *   + enhanced pdf (extended)
 *   + freies pdf
 *   + docx (Word) report from template
 *   + xlsx (Excel) report from template
 * - plans
 * - documents from report
 * - images from report
 */
public class Exporter {
    
    /**
     * Holds the localized messages for the missing-plan-image dialogs in exportPlans.
     */
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/report/Bundle");
    ThemisApplication app = ThemisApplication.getInstance();
    /**
     * Used to load plans and elements and to supply the user. exportSimplePdfSummary also closes
     * and reopens it.
     */
    ThemisProject project;

    /**
     * Files written by the plan, document and image steps. The main destination file is not in
     * this list. The cancel action in run deletes each of these files plus the destination.
     */
    ArrayList<File> files = new ArrayList<>();
    private CmsReport rep;
    
    /**
     * Filled by the main export. exportDocuments loads each ID as a CmsInfo and copies its
     * uploads. This is a list, so an ID added twice is copied twice to the same target names.
     */
    ArrayList<Long> documentIds = new ArrayList<>();
    /**
     * Filled by the main export. exportPlans uses these IDs to filter locations and to decide
     * whether a plan contains any reported location.
     */
    ArrayList<Long> locationIds = new ArrayList<>();
    /**
     * Maps an upload ID to a number that exportImages uses as a filename prefix. putAll lets a
     * later entry for the same upload replace an earlier one.
     */
    HashMap<Long, Integer> imageIds = new HashMap<>();

    /**
     * Only stores its arguments; nothing is exported until run is called.
     */
    public Exporter(ThemisProject project, CmsReport rep) {
        this.project = project;
        this.rep = rep;
    }

    /**
     * The check only requires ".xls" somewhere in the name, so "a.xls" and "a.xlsx" both pass. On
     * failure only the error dialog appears, and the ID collections stay empty, so the document
     * and image steps later find nothing to do.
     */
    private void exportExcel(ProgressHandler ph, int phFrom, int phTo) {
        File f = rep.getTemplateFile();
        if (f == null || !f.getName().contains(".xls")) {
            Dialogs.getInstance().showErrorDialog("error.template-xls");
        } else {

            // Writes the destination file and reports progress inside phFrom..phTo.
            ExportXlsReport2 xls = new ExportXlsReport2(rep);
            xls.export(rep.getDestinationFile(), rep, ph, phFrom, phTo);
            documentIds.addAll(xls.getDocumentIds());
            locationIds.addAll(xls.getLocationIds());
            imageIds.putAll(xls.getImageIds());
        }
    }

    /**
     * Gathers observations from every project folder in rep.projects into one PDF. The current
     * folder, user and open state are saved first. The current project is closed, each listed
     * project is opened, read and closed in turn, and then the original is reopened. If the user
     * declines the first close, the method restores actions and returns without writing anything.
     * No ID collections are filled here, so the later document and image steps have nothing to
     * copy.
     */
    private void exportSimplePdfSummary(ProgressHandler ph, int phFrom, int phTo) {
        PdfSummaryExporter pdfsummary = new PdfSummaryExporter(rep);
        // Actions stay disabled while projects are switched. They are re-enabled on both the abort
        // path and the normal end.
        ThemisActionProvider.getInstance().setActive(false);
        File currentProjectFolder = project.getProjectFolder();
        // Captured before closing so the export gets this user and not one from a project opened
        // in the loop.
        CmsUser currentProjectUser = project.getUser();
        boolean wasOpen = project.isOpen();
        if (project.isOpen()) {
            // Closes without export or trigger. A false result means the close did not happen, so
            // the method stops here.
            if (!project.close(THEMIS.getCloseProjectFeedback(new Closing().withoutExport().withoutTrigger()), ph)) {
                ThemisActionProvider.getInstance().setActive(true);
                return;
            }
        }
        ThemisFilter flt = new ThemisFilter(app);
        flt.setFilter(app.getFilter());
        for (ThemisFolder themis : rep.projects) {
            project.open(themis.getProjectFolder(), null, null, false, false, false, null);
            app.getFilter().setFilter(flt);
            pdfsummary.addObservationsFromFilter();
            project.close(new Closing().withoutExport().withoutTrigger(), ph);
        }
        // Reopens the original project only if one had a folder when the method started.
        if (currentProjectFolder != null) {
            project.open(currentProjectFolder, null, null, false, false, false, null);
        }
        // Progress is fixed at 0..100 here, regardless of the phFrom and phTo passed in.
        pdfsummary.exportToPdf(rep.getDestinationFile(), rep, currentProjectUser, ph, 0, 100);
        ThemisActionProvider.getInstance().setActive(true);
        // If no project was open at the start, the one reopened above is closed again.
        if (!wasOpen) {
            project.close(new Closing().withoutExport(), ph);
        }
    }

    /**
     * Uses templatePdfLayout exactly as the specification defines it, without rebuilding it.
     */
    private void exportFreePdf(ProgressHandler ph, int phFrom, int phTo) {

        PdfLayoutExporter pdf = new PdfLayoutExporter(rep);
        pdf.exportToPdf(rep.getDestinationFile(), rep, project.getUser(), ph, phFrom, phTo);

        //Add to exported doc and location id arrays;
        documentIds.addAll(pdf.getDocumentIds());
        locationIds.addAll(pdf.getLocationIds());
        imageIds.putAll(pdf.getImageIds());
    }

    /**
     * Replaces the specification's layout in place with a fixed order: title page, events, annual
     * overview, findings table, open points from earlier periods, contacts and documents. Each
     * section is followed by a page break. The signature block comes last, only when hasSignature
     * is true, and has no page break after it. Because rep itself is changed, the specification
     * keeps this layout after the export.
     */
    private void exportExtendedPdf(ProgressHandler ph, int phFrom, int phTo) {

        rep.templatePdfLayout.clear();
        rep.templatePdfLayout.add(new PdfContentTitlepage());
        rep.templatePdfLayout.add(new PdfContentHeading1().setText("Begehungen / Termine"));
        rep.templatePdfLayout.add(new PdfContentParagraph().setText("Periode: " + rep.getPeriodAsString()));
        rep.templatePdfLayout.add(new PdfContentEventList());
        rep.templatePdfLayout.add(new PdfContentPagebreak());

        rep.templatePdfLayout.add(new PdfContentHeading1().setText("Jahresübersicht"));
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

        // The generator reads the rebuilt layout from rep, so the list must be complete before
        // this call.
        PdfLayoutExporter pdf = new PdfLayoutExporter(rep);
        pdf.exportToPdf(rep.getDestinationFile(), rep, project.getUser(), ph, phFrom, phTo);

        //Add to exported doc and location id arrays;
        documentIds.addAll(pdf.getDocumentIds());
        locationIds.addAll(pdf.getLocationIds());
        imageIds.putAll(pdf.getImageIds());

    }

    /**
     * Rebuilds the layout as title page, findings table and page break, plus the optional
     * signature block, and then exports it just as the other PDF variants do.
     */
    private void exportSimplePdf(ProgressHandler ph, int phFrom, int phTo) {

        rep.templatePdfLayout.clear();
        rep.templatePdfLayout.add(new PdfContentTitlepage());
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

        //Add to exported doc and location id arrays;
        documentIds.addAll(pdf.getDocumentIds());
        locationIds.addAll(pdf.getLocationIds());
        imageIds.putAll(pdf.getImageIds());

    }

    /**
     * Used when only plans are exported. It builds a layout holding just the findings table and
     * passes null instead of the destination file. Its value is the ID collections it fills, which
     * exportPlans needs to know which locations to draw.
     */
    private void createReportWithoutSave(ProgressHandler ph, int phFrom, int phTo) {

        rep.templatePdfLayout.clear();
        rep.templatePdfLayout.add(new PdfContentStandardTable());

        PdfLayoutExporter pdf = new PdfLayoutExporter(rep);
        pdf.exportToPdf(null, rep, project.getUser(), ph, phFrom, phTo);

        //Add to exported doc and location id arrays;
        documentIds.addAll(pdf.getDocumentIds());
        locationIds.addAll(pdf.getLocationIds());
        imageIds.putAll(pdf.getImageIds());

    }

    /**
     * Same as exportSimplePdf, with one difference. When the report has an event, it inserts a
     * table of points still open from earlier inspections before the signature block.
     */
    private void exportSimplePdf2(ProgressHandler ph, int phFrom, int phTo) {

        rep.templatePdfLayout.clear();
        rep.templatePdfLayout.add(new PdfContentTitlepage());
        rep.templatePdfLayout.add(new PdfContentHeading1().setText("Feststellungen"));
        rep.templatePdfLayout.add(new PdfContentStandardTable());
        rep.templatePdfLayout.add(new PdfContentPagebreak());

        //Alte offene Beobachtungen anfügen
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

        //Add to exported doc and location id arrays;
        documentIds.addAll(pdf.getDocumentIds());
        locationIds.addAll(pdf.getLocationIds());
        imageIds.putAll(pdf.getImageIds());

    }

    /**
     * The template name must end with ".docx", which is a stricter check than the Excel one. If
     * the generator throws an IOException, the addAll calls are skipped, so no IDs are collected
     * for the later steps.
     */
    private void exportWord(ProgressHandler ph, int phFrom, int phTo) {
        File f = rep.getTemplateFile();
        if (f == null || !f.getName().endsWith(".docx")) {
            Dialogs.getInstance().showErrorDialog("error.template-doc");
        } else {

            try {
                //Creates a report using the specified .docx template.
                WordReportGenerator doc = new WordReportGenerator(rep);
                doc.createReport(rep.getDestinationFile(), ph, phFrom, phTo);

                //Add to exported doc and location id arrays;
                documentIds.addAll(doc.getDocumentIds());
                locationIds.addAll(doc.getLocationIds());
                imageIds.putAll(doc.getImageIds());

            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }

        }
    }

    /**
     * Collects the plan IDs in this order: first the plans of each building, then every project
     * plan not already listed, so each plan appears once. Each plan is then rendered with its
     * locations and written as a JPG, or as a page in one shared PDF, or as its own PDF, depending
     * on exportPlanFormat.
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
        ArrayList<CmsElementSummary> plans = project.getPlans();
        for (CmsElementSummary plan : plans) {
            if (!planids.contains(plan.getId()))
                planids.add(plan.getId());
        }
        
    
        // Checked once before the rendering setup, and again after each plan in the loop.
        if (ph.isCancelled()){
            return;
        }
        
        int countTotal = planids.size();
        if (countTotal == 0)
            return;
        
        // The division happens in int before the result is widened. With phFrom 100, phTo 199 and
        // 3 plans the step is 99 / 3 = 33. With 200 plans it is 0, so the reported progress stays
        // at phFrom.
        double progressStep = (phTo - phFrom)/countTotal;
        double progressSum = phFrom;
        

        float trans = rep.getTransparency();
        int countMissingImages = 0;

        // A shared panel. It is reconfigured here and cleared at the start of every plan, so
        // nothing drawn for one plan carries over to the next.
        ImagePanel img = ImagePanel.getInstance(ThemisApplication.getInstance().getProject().getLogger());
        img.setIconMinimumSize(15);
        img.setDisplayScale(0.25);

        PDDocument document = null;
        File pdffile = new File(rep.getExportFolder(), rep.getFilename() + "_plan.pdf");
        ThemisUtil.validateInteger(
                project.getProjectProperty("font.size", ThemisApplication.getInstance().getConfiguration("font.size", "14"))
                , 14, true, "", false);

        // Limits the location records to the IDs collected by the main export. The result is
        // passed to every loadGeometries call.
        ThemisFilter f = new ThemisFilter(app, false);
        f.setLocationIds(locationIds, this);
        List<DataRecord> recs = f.getFilteredLocations();
        ArrayList<Long> selLocIds = project.getSelectionManager().getSelectedLocationIds();
        project.getSelectionManager().clearSelection(false, this);
        
        int countPlan = 0;
        
        for (long planId : planids) {
            // Progress is reported before the step is added, so the first plan shows phFrom.
            ph.progress("Pläne prüfen (" + (++countPlan) + "/" + planids.size() + ")", (int)progressSum);
            progressSum += progressStep;
            
            try {
                img.clearBackgroundImage();
                img.removeGeometries();

                CmsPlan plan = (CmsPlan)project.loadElement(planId, project.getUser());
                boolean mapHasLocation = plan.containsLocation(locationIds);

                // A plan is processed if it holds any exported location, or if empty plans are
                // exported on purpose.
                if (mapHasLocation || rep.exportEmptyPlans) {
                    
                    ph.progress("Plane '" + plan.getTitle() + "' wird exportiert", (int)progressSum);

                    // For example, report filename "bericht" and plan filename "eg" give
                    // "bericht_eg.jpg".
                    File planfile = new File(rep.getExportFolder(), rep.getFilename() + "_" + plan.getFilename() + ".jpg");
                    if (rep.exportPlanFormat == CmsReport.PlanFormat.MULTIPLEPDF) {
                        pdffile = new File(rep.getExportFolder(), rep.getFilename() + "_" + plan.getFilename() + ".pdf");
                    }

                    
                    File imagefile = plan.getPlanFile();
                    if (imagefile != null) {
                        if (imagefile != null && imagefile.isFile()) {
                            
                            img.setBackgroundImage(imagefile);
                            img.setBackgroundTransparency(trans);

                            int totalsize = img.getImageWidth() + img.getImageHeight();

                            img.setScaleIcons(true);

                            int calcObjects = 0;                        
                            // Returns how many objects were drawn; the log calls them locations.
                            // This is a second gate: a plan that passes containsLocation is still
                            // skipped when nothing was drawn, unless exportEmptyPlans is set.
                            calcObjects = PlanCreator1.loadGeometries(app, img, plan, project, 1, locationIds, false, recs);
                            
                            project.getLogger().finer("Exporting Plan " + plan.getTitle() + " with " + calcObjects  +" locations");

                            if (calcObjects > 0 || rep.exportEmptyPlans) {

                                //Add Stamp
                                String stamp = plan.getTitle() + " (" + Util.formatDate(new Date(), Util.DATETIME_READ, app.getTimeZone());
                                if (rep.event != null) {
                                    stamp += " - " + rep.event.getTitle();
                                }
                                stamp += ")";
                                // Positions 1 and 2 pass the same text and differ only in the last
                                // argument: 100 versus the image height minus 50. Position 3 uses
                                // the same arguments as 2 but writes only the plan title, in red.
                                // Any other value adds no text.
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

                                // JPG mode writes one image file per plan at the panel's current
                                // rendering size.
                                if (rep.exportPlanFormat == CmsReport.PlanFormat.JPG) {
                                    ImageIO.write(img.getAsBufferedImage(), "jpg", planfile);
                                    files.add(planfile);
                                } else {
                                    // In SINGLEPDF mode one document is created for the first plan
                                    // and each later plan adds a page to it. In MULTIPLEPDF mode
                                    // every plan gets a fresh document, which is saved and closed
                                    // right after its page.
                                    if (document == null || rep.exportPlanFormat == CmsReport.PlanFormat.MULTIPLEPDF) {
                                        document = new PDDocument();
                                    }
                                    // The plan is rendered at least 1000 pixels wide, even when
                                    // the source image is smaller.
                                    BufferedImage plan_bi = img.getAsBufferedImage(Math.max(1000, img.getImageWidth()), true);
                                    
                                    float width = plan_bi.getWidth();
                                    float height = plan_bi.getHeight();
                                    
                                    //compute paper width
                                    float paperWidth = 72 * plan.getPaperWidth() / 25.4F;
                                    // Both sizes are converted from millimetres to PDF points, at
                                    // 72 points per inch and 25.4 mm per inch. For example, a 420
                                    // mm side gives 72 × 420 / 25.4 ≈ 1190.6 points.
                                    float paperHeight = 72 * plan.getPaperHeight() / 25.4F;
                                    
                                    PDRectangle a3 = PDRectangle.A3;
                                    float pageWidth = a3.getHeight();
                                    float pageHeight = a3.getWidth();
                                    PDPage page = new PDPage(new PDRectangle(paperWidth, paperHeight));
                                    document.addPage(page);
                                    
                                    int dpi = (int) (width / (paperWidth / 2.54));

                                    // The JPEG quality comes from the report setting, and 300 is
                                    // passed as the dpi value to PDFBox.
                                    PDImageXObject pdfimage = JPEGFactory.createFromImage(document, plan_bi, rep.getPdfCompressionValue(), 300);

                                    // The content stream is closed before the document is saved;
                                    // otherwise the page content would not be written.
                                    PDPageContentStream contentStream = new PDPageContentStream(document, page);
                                    contentStream.drawImage(pdfimage, 0, 0, paperWidth, paperHeight);
                                    contentStream.close();
                                    
                                    if (rep.exportPlanFormat == CmsReport.PlanFormat.MULTIPLEPDF) {
                                        try {
                                            // A file is recorded only after it has been saved.
                                            // Save errors are printed, and the document is still
                                            // closed afterwards.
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
                            // This branch runs when the plan names a file that does not exist. The
                            // first missing file shows one dialog with its path, and the second
                            // shows a different message. From the third on, missing files are only
                            // logged.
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
                // An IOException for one plan is printed, and the loop moves on to the next plan.
                Exceptions.printStackTrace(ex);
            }
            
            if (ph.isCancelled()){
                return;
            }
            
        }    
            
        // The shared document is saved once, after all its pages are added. If no plan produced a
        // page, document is still null and no file is written.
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
        // Restores the selection that was saved before rendering.
        project.getSelectionManager().setSelectedLocations(selLocIds, false, this);
    
    }

    /**
     * Copies the upload files of each collected document into a "dokumente" folder inside the
     * export folder. The step is added before each report, so the first document already shows
     * phFrom plus one step. Targets are named after the item name, so items with the same name
     * overwrite each other. Each target is recorded before copying, so cancel also removes partly
     * copied files. A failed copy is printed and the next item is tried.
     */
    private void exportDocuments(ProgressHandler ph, int phFrom, int phTo){
    
        
        int countTotal = documentIds.size();
        if (countTotal == 0)
            return;
        
        double progressStep = (phTo - phFrom)/countTotal;
        double progressCurrent = phFrom;

        File targetFolder = new File(rep.getExportFolder(), "dokumente");
        targetFolder.mkdirs();

        for (long infoId : documentIds) {
            progressCurrent += progressStep;
            
            if (ph != null)
                ph.progress("Dokumente speichern", (int)progressCurrent); 
            
            CmsInfo info = (CmsInfo)project.loadElement(infoId, project.getUser());
            // Each loaded element is expected to carry an upload attribute named "files".
            UploadAttribute att = info.getUploadAttribute("files");
                          for (UploadItem item : att.getUploadItems()) {
                File targetFile = new File(targetFolder, item.getName());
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
     * Writes the photos into a folder named after the destination file plus "_fotos"; for example,
     * "bericht.pdf" gives "bericht_fotos". An upload with no file on disk is skipped. In FILENAME
     * mode the item filename is used. Otherwise the name is number_name; for example, 3 and
     * "foto.jpg" give "3_foto.jpg". Any exception for one image is printed, and the loop
     * continues.
     */
    private void exportImages(CmsReport.ImageExport exportType, ProgressHandler ph, int phFrom, int phTo){
    
        int countTotal = imageIds.size();
        if (countTotal == 0)
            return;
        
        double progressStep = (phTo - phFrom)/countTotal;
        double progressCurrent = phFrom;

        String foldername = Util.getFileNameWithoutExtension(rep.getDestinationFile()) + "_fotos";
        File targetFolder = new File(rep.getExportFolder(), foldername);
        targetFolder.mkdirs();                        

        for (Long uploadId : imageIds.keySet()){
            try {
                progressCurrent += progressStep;
                if (ph != null) 
                    ph.progress("Bilder speichern", (int)progressCurrent -1);

                Integer number = imageIds.get(uploadId);
                UploadItem item = new UploadItem(project, uploadId);
                
                if (item == null || item.getFile() == null || !item.getFile().exists())
                    continue;
                
                String fn;
                switch(exportType){
                    case FILENAME:
                        fn = item.getFilename();
                        break;
                    default: 
                        fn = Integer.toString(number) + "_" + item.getName();
                }
                
                File targetFile = new File(targetFolder, fn);
                // The target is recorded before it is written, so cancel also deletes partly
                // written files.
                files.add(targetFile);

                ArrayList<SimpleGeometry> drawings = ThemisApplication.getInstance().getProject().getDrawings(item.getId());
                
                if (drawings.isEmpty()) {
                    Util.copy(item.getFile(), targetFile);
                } else {
           BufferedImage img = THEMIS.createImage(drawings, item.getFile(), -1);
           ImageIO.write(img, "jpg", targetFile);
                }
            } catch (Exception ex) {
                Exceptions.printStackTrace(ex);
                continue;
            }
        }
    
    }
    
    /**
     * Returns null when it finishes, even after a cancel. It returns an error string when there is
     * no destination file or when the license is below FULL for EXCEL, PDF_EXTENDED, PDF_FREE or
     * WORD. The progress total is 100, plus 100 for plans, plus 50 each for documents and images;
     * with all three enabled that is 300.
     */
    public String run(ProgressHandler ph) {

        // Deletes the destination and every recorded file. It runs only if the handler reports a
        // cancel at the end.
        SimpleActionWithReturn cancelAction = () -> {
            Util.delete(rep.getDestinationFile());
            for (File f : files) Util.delete(f);
            return true;
        };
        
        // Checked before any progress is shown and before any export runs.
        if (rep.getDestinationFile() == null) return "ERROR, NO FILE";
        
        ph.progress("Das Protokoll wird erstellt ...");

        int progressCount = 100;
        // Plans add 100 only for non-summary reports in a project that has plans.
        if (rep.exportPlans && !rep.summaryReport && project.getPlans().size() > 0) progressCount += 100;
        if (rep.includeDocuments) progressCount += 50;
        if (rep.includeImages != CmsReport.ImageExport.NO) progressCount += 50;
        
        ph.switchToDeterminate(progressCount);
        
        // When only plans are exported, the report is built without a destination just to collect
        // location IDs. The later document and image steps are skipped through their
        // !exportOnlyPlans checks.
        if (rep.exportOnlyPlans) {
            createReportWithoutSave(ph, 0, 99);
        } else {
        
            switch (rep.exportFormat) {
                case EXCEL:
                    // The license check returns before anything is written, but after the progress
                    // bar has been switched to determinate.
                    if (ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL))
                        return "INSUFFICIENT LICENSE ERROR";

                    exportExcel(ph, 0, 99);
                    break;
                case PDF_EXTENDED:
                    if (ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL))
                        return "INSUFFICIENT LICENSE ERROR";

                    exportExtendedPdf(ph, 0, 99);
                    break;
                case PDF_FREE:
                    if (ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL))
                        return "INSUFFICIENT LICENSE ERROR";

                    exportFreePdf(ph, 0, 99);
                    break;
                case PDF_STANDARD:
                    // The summary across several projects exists only for the standard PDF format.
                    if (rep.summaryReport) {
                        exportSimplePdfSummary(ph, 0, 99);
                    } else {
                        exportSimplePdf(ph, 0, 99);
                    }
                    break;
                case PDF_STANDARD_OPEN:
                    exportSimplePdf2(ph, 0, 99);
                    break;
                case WORD:
                    if (ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL))
                        return "INSUFFICIENT LICENSE ERROR";

                    exportWord(ph, 0, 99);
                    break;
            }
        
        }

        // progressFrom marks the end of the last slice used, and each optional step starts one
        // past it. For example, with plans and images enabled and documents off, plans get 100–199
        // and images get 200–249.
        int progressFrom = 99;
        
        if (!ph.isCancelled() && (rep.exportOnlyPlans || rep.exportPlans) && project.getPlans().size() > 0) {
            exportPlans(ph, progressFrom + 1, progressFrom + 100);
            progressFrom += 100;
        }
        
        if (!ph.isCancelled() && !rep.exportOnlyPlans && rep.includeDocuments) {
            exportDocuments(ph, progressFrom + 1, progressFrom + 50);
            progressFrom += 50;
        }
        
        if (!ph.isCancelled() && !rep.exportOnlyPlans && rep.includeImages != CmsReport.ImageExport.NO) {
            exportImages(rep.includeImages, ph, progressFrom + 1, progressFrom + 50);
        }

        //CANCELLED BY USER WITHIN EXPORT-PROCESS: REMOVE CREATED FILES
        if (ph.isCancelled()){
            cancelAction.execute();
        }
        
        // A null result means success to the caller, even when the run was cancelled and its files
        // were deleted.
        return null;
    }

    /**
     * Replaces the specification used by later run calls; the ID collections are not reset.
     */
    void setReportSpecification(CmsReport rep) {
        this.rep = rep;
    }

    
    
    /**
     * Writes a file with the given report specification IDs plus the IDs of the table layouts
     * those reports reference. It does nothing when ids is null or empty, when f is null, or when
     * no project is open. PDF_FREE reports take table names from their PdfContentTable entries.
     * WORD reports get them by analysing the template. Other formats add no names.
     */
    public static void saveReportLayouts(ArrayList<Long> ids, File f){
        ThemisProject p = ThemisApplication.getInstance().getProject();
        if (ids == null || ids.isEmpty() || f == null) return;
        if (!ThemisApplication.getInstance().getProject().isOpen()) return;

        ThemisFile tf = new ThemisFile().setAsSpecific();
        tf.addContent(ids);
        
        ArrayList<String> attributeLayoutNames = new ArrayList<>();
        ArrayList<String> tableNames = new ArrayList<>();
        
        for (Long id : ids){
            if (id == null || id <= 0) continue;
            CmsReport rep = (CmsReport)p.loadElement(id, p.getUser());
                
            switch (rep.exportFormat){
                case PDF_FREE:
                    for (PdfContent c : rep.templatePdfLayout){
                        if (c instanceof PdfContentTable) 
                            tableNames.add(((PdfContentTable)c).getLayoutName());
                    }
                    break;
                case WORD:
                {
                    WordReportGenerator doc;
                    try {
                        doc = new WordReportGenerator(rep);
                        doc.analyseReportTemplate();
                        tableNames.addAll(doc.getTableNames());
                    } catch (IOException ex) {
                    }
                
                    break;
                }
            }
            
        }

        // Each collected name is resolved to a layout in the current project, and that layout's ID
        // is added to the file.
        for (String tableName : tableNames){
            ReportTableLayout rtl = p.getReportTableLayout(tableName);
            tf.addContent(rtl.getId());
        }     
        
        try {
            // On success the result dialog shows the file. On an IOException an error dialog is
            // shown and the stack trace is printed.
            tf.saveToFile(f, false);
            THEMIS.showFileResultDialog(f, false);
        } catch (IOException ex) {
            ThemisApplication.getInstance().getDialog().showErrorDialog("Kann nicht gespeichert werden");
            Exceptions.printStackTrace(ex);
        }
    }

}
