/*
 * Runs a report export described by a ReportSpecification for one project and returns null on
 * success or a short error string. run checks the license and destination, sizes a determinate
 * progress bar, and dispatches to one of the Excel, PDF or Word generators. It then optionally
 * writes plan images or PDFs, copies attached documents, and copies or redraws photos. The
 * generator methods merge document, location and image ids into shared fields, and exportDocuments
 * and exportImages read those fields afterwards, so the main report must run first. Plan, document
 * and photo target paths are appended to files.
 */
package at.grid.themis.export;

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
import at.grid.themis.application.util.PlanCreator1;
import at.grid.themis.export.doc.WordReportGenerator;
import at.grid.themis.export.pdf.PdfLayoutExporter;
import at.grid.themis.export.pdf.PdfObservationExporter;
import at.grid.themis.ontology.report.pdf.PdfSummaryExporter;
import at.grid.themis.application.report.xls.ExportXlsReport;
import at.grid.themis.export.xls.ExportXlsReport2;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.ThemisLogger;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.element.CmsInfo;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.export.ReportSpecification;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.Util;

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
import org.netbeans.api.progress.ProgressHandle;
import org.openide.util.Exceptions;

public class Exporter {

  /**
   * Message bundle used only for the missing plan image dialogs in exportPlans.
   */
  ResourceBundle bundle;

  ThemisApplication app;

  ThemisProject project;

  /**
   * Target paths added by the plan, document and photo steps; document and photo entries are added
   * before their copy is attempted, so a failed copy still leaves its path here.
   */
  ArrayList<File> files = new ArrayList<>();

  /**
   * Specification read by every step; setReportSpecification can replace it without clearing the
   * collected ids.
   */
  private ReportSpecification rep;

  /**
   * Info element ids gathered from the report generators and later loaded one by one in
   * exportDocuments; addAll keeps duplicates.
   */
  ArrayList<Long> documentIds;

  /**
   * Location ids gathered from the report generators; exportPlans also passes this list into
   * PlanCreator1.loadGeometries.
   */
  ArrayList<Long> locationIds;

  /**
   * Maps an upload id to the number that prefixes its photo filename in exportImages; putAll lets
   * a later generator overwrite the number for an id already present.
   */
  HashMap<Long, Integer> imageIds;

  public Exporter(ThemisProject project, ReportSpecification rep) {
    bundle = ResourceBundle.getBundle("at/grid/themis/export/Bundle");
    app = ThemisApplication.getInstance();
    this.project = project;
    this.rep = rep;
    documentIds = new ArrayList<>();
    locationIds = new ArrayList<>();
    imageIds = new HashMap<>();
  }

  /**
   * A template whose name ends in ".xls" is refused with an error dialog, and nothing is exported;
   * a null template passes the check.
   */
  private void exportExcel(ProgressHandle ph, int phFrom, int phTo) {
    if((rep.templateXlsFile != null) && rep.templateXlsFile.getName().endsWith(".xls")) {
      Dialogs.getInstance().showErrorDialog("error.template-xls");
      return;
    }
    ExportXlsReport2 xls = new ExportXlsReport2(rep);
    xls.export(rep.getDestinationFile(),rep, ph, phFrom, phTo);
    documentIds.addAll(xls.getDocumentIds());
    locationIds.addAll(xls.getLocationIds());
    imageIds.putAll(xls.getImageIds());
  }

  /**
   * Copies the specification's settings into the legacy Excel exporter one by one, then exports.
   * Unlike the other generators, it only returns document and location ids, so exportImages gets
   * no photos from this path.
   */
  private void exportExcelV1(ProgressHandle ph, int phFrom, int phTo) {
    //---- initialize export
    ExportXlsReport xlsReport = new ExportXlsReport(rep);
    xlsReport.setReportInformation(
            rep.protNummer,
            rep.protVerfasser,
            rep.protVersion,
            rep.protVerteiler,
            rep.protKenntnis);
    xlsReport.setEvent(rep.event);
    xlsReport.setOnlySelected(rep.contentType == ReportSpecification.Content.SELECTION);
    xlsReport.setSort(rep.getSortSql());
    xlsReport.setStatusText(rep.textStatusOpen,rep.textStatusDone,
            rep.textObservationtypeMangel, rep.textObservationtypeAufgabe, rep.textObservationtypeKontrolle, rep.textObservationtypeInfo,
            rep.textNoEvent, rep.textNoImage);
    xlsReport.setPlansnippetSize(rep.getPlanSnippetSize());
    xlsReport.setDoumentHyperlinkToFile(rep.hyperlinkOnFile);
    xlsReport.setIncludeHistories(rep.exportWithHistories);
    xlsReport.setIncludeDocuments(rep.includeDocuments);
    xlsReport.setExportAllPhotos(rep.exportImages == ReportSpecification.ImageIntegration.ALL);
    xlsReport.setSignature1(rep.signature1);
    xlsReport.setSignature2(rep.signature2);
    xlsReport.setUseIcons(rep.planSnippetLabel);
    // The exporter takes the inverse flag: locations without observations are ignored unless the
    // specification asks to include them.
    xlsReport.setIgnoreEmptyLocations(!rep.exportLocationsWithoutObservations);
    //---- finally run export
    xlsReport.export(rep.getDestinationFile(), ph, phTo, rep);
    documentIds.addAll(xlsReport.getDocumentIds());
    locationIds.addAll(xlsReport.getLocationIds());
  }

  /**
   * Builds one PDF summary across all projects in rep.projects. Actions are disabled, the current
   * project is closed, and each listed project is opened, filtered, harvested and closed in turn.
   * The original folder is reopened afterwards. The export always uses the range 0 to 100, and no
   * ids are collected.
   */
  private void exportSimplePdfSummary(ProgressHandle ph, int phFrom, int phTo) {
    PdfSummaryExporter pdfsummary = new PdfSummaryExporter(rep);
    //----- export from multiple projects
    ThemisActionProvider.getInstance().setActive(false);
    // remember current project
    File currentProjectFolder = project.getProjectFolder();
    CmsUser currentProjectUser = project.getUser();
    if(project.isOpen()) {
      project.close(false);
    }
    // Snapshot of the application filter taken once, so the same criteria are applied again after
    // each project is opened.
    ThemisFilter flt = new ThemisFilter(app);
    flt.setFilter(app.getFilter());
    for(ThemisFile themis : rep.projects) {
      project.open(themis.getFile(), null, null, false, false, false, null);
      app.getFilter().setFilter(flt);
      pdfsummary.addObservationsFromFilter();
      project.close(false);
    }
    // reopen previous project
    if(currentProjectFolder != null) {
      project.open(currentProjectFolder, null, null, false, false, false, null);
    }
    //----- export
    pdfsummary.exportToPdf(rep.getDestinationFile(), rep, currentProjectUser, ph, 0, 100);
    // Actions are re-enabled only after the PDF has been written.
    ThemisActionProvider.getInstance().setActive(true);
  }

  /**
   * Delegates to the layout PDF exporter with the current user and merges its document, location
   * and image ids.
   */
  private void exportExtendedPdf(ProgressHandle ph, int phFrom, int phTo) {
    PdfLayoutExporter pdf = new PdfLayoutExporter(rep);
    pdf.exportToPdf(rep.getDestinationFile(), rep, project.getUser(),ph, phFrom, phTo);
    documentIds.addAll(pdf.getDocumentIds());
    locationIds.addAll(pdf.getLocationIds());
    imageIds.putAll(pdf.getImageIds());
  }

  private void exportSimplePdf(ProgressHandle ph, int phFrom, int phTo) {
    PdfObservationExporter pdf = new PdfObservationExporter(rep);
    // Observations are first loaded from the filter for the report's event; for selection content,
    // setObservationsFromSelection is then called on the same exporter.
    pdf.setObservationsFromFilter(rep.event);
    if(rep.contentType == ReportSpecification.Content.SELECTION) {
      pdf.setObservationsFromSelection();
    }
    pdf.exportToPdf(rep.getDestinationFile(), rep, project.getUser(),ph, phFrom, phTo);
    documentIds.addAll(pdf.getDocumentIds());
    locationIds.addAll(pdf.getLocationIds());
    imageIds.putAll(pdf.getImageIds());
  }

  /**
   * Only ".docx" templates pass; any other non-null template shows an error dialog. An IOException
   * from generation is printed, and the ids are then left unchanged.
   */
  private void exportWord(ProgressHandle ph, int phFrom, int phTo) {
    if((rep.templateDocFile != null) && !rep.templateDocFile.getName().endsWith(".docx")) {
      Dialogs.getInstance().showErrorDialog("error.template-doc");
      return;
    }
    try {
      WordReportGenerator doc = new WordReportGenerator(rep);
      doc.createReport(rep.getDestinationFile(), ph, phFrom, phTo);
      documentIds.addAll(doc.getDocumentIds());
      locationIds.addAll(doc.getLocationIds());
      imageIds.putAll(doc.getImageIds());
    } catch (IOException ex) {
      Exceptions.printStackTrace(ex);
    }
  }

  /**
   * Writes every project plan as a JPG, as one PDF per plan, or as pages of one shared PDF. A plan
   * is exported only if a filtered location references it or empty plans are requested.
   */
  private void exportPlans(ProgressHandle ph, int phFrom, int phTo) {
    // collect data
    ArrayList<CmsElementSummary> buildings = project.getBuildings();
    ArrayList<Long> planids = new ArrayList<>();
    // Plans are ordered building by building first. Plans returned by getPlans that are not
    // already listed are appended after them, so each id appears once.
    for(CmsElementSummary building : buildings) {
      ArrayList<CmsElementSummary> plans = project.getPlansForBuilding(building.getId());
      for(CmsElementSummary planElement : plans) {
        planids.add(planElement.getId());
      }
    }
    ArrayList<CmsElementSummary> plans = project.getPlans();
    for(CmsElementSummary plan : plans) {
      if(!planids.contains(plan.getId())) {
        planids.add(plan.getId());
      }
    }
    // initialize progress bar
    int countTotal = planids.size();
    // With no plans, nothing is written and the location selection is left untouched.
    if(countTotal == 0) {
      return;
    }
    // Spreads the range evenly over the plans; for example, 100 to 199 with 4 plans gives a step
    // of 24.75, reported as 100, 124, 149 and 174.
    double progressStep = (double) (phTo - phFrom) / (double)countTotal;
    double progressSum = phFrom;
    // initialize imagepanel
    float trans = rep.getTransparency();
    int countMissingImages = 0;
    ImagePanel img = ImagePanel.getInstance(ThemisApplication.getInstance().getProject().getLogger());
    img.setIconMinimumSize(15);
    img.setDisplayScale(0.25);
    // The document stays null until the first PDF page; in SINGLEPDF mode it is shared by all
    // plans and saved after the loop.
    PDDocument document = null;
    File pdffile = new File(rep.getExportFolder(), rep.getFilename() + "_plan.pdf");
    // read font size
    String planFontSizeStr = project.getProjectProperty("font.size",
            ThemisApplication.getInstance().getConfiguration("font.size","14"));
    // Font size comes from the project property, then the application configuration, then 14.
    int planFontSize = ThemisUtil.validateInteger(planFontSizeStr,14, true,"",false);
    // get locations
    rep.filter.resetSearchResult();
    List<DataRecord> recs = rep.filter.getFilteredLocations();
    project.getLogger().fine("Locations loaded for plan export, count = "+recs.size());
    // draw plans
    ArrayList<Long> selLocIds = project.getSelectedLocationIds();
    project.clearSelectedLocationIds();
    int countPlan = 0;
    for(long planId : planids) {
      ph.progress("Pläne speichern (" + (++countPlan) + "/" + planids.size() + ")", (int) progressSum);
      progressSum += progressStep;
      try {
        boolean mapHasLocation = false;
        img.clearBackgroundImage();
        img.removeGeometries();
        // load properties from the plan
        CmsPlan plan = (CmsPlan) project.loadElement(planId, project.getUser());
        // check if there are locations for the plan
        for(DataRecord rec : recs) {
          // A linear scan that only decides whether this plan has at least one filtered location.
          if(rec.getLong("planid") == planId) {
            mapHasLocation = true;
            break;
          }
        }
        boolean exportPlan = mapHasLocation || rep.exportEmptyPlans;
        if(exportPlan) {
          File planfile = new File(rep.getExportFolder(), rep.getFilename() + "_" + plan.getFilename() + ".jpg");
          // In MULTIPLEPDF mode each plan gets its own file, named after the plan's filename
          // instead of the shared "_plan.pdf" name.
          if(rep.exportPlanFormat == ReportSpecification.PlanFormat.MULTIPLEPDF) {
            pdffile = new File(rep.getExportFolder(), rep.getFilename() + "_" + plan.getFilename() + ".pdf");
          }
          File imagefile = plan.getPlanFile();
          if(imagefile != null) {
            // Plans whose file is not an existing regular file go to the missing-image branch
            // below.
            if((imagefile != null) && imagefile.isFile()) {
              // draw locations
              img.setBackgroundImage(imagefile);
              img.setBackgroundTransparency(trans);
              //---- add locations
              int totalsize = img.getImageWidth() + img.getImageHeight();
              img.setScaleIcons(true);
              // with objects
              int calcObjects = 0;
              // Draws the plan's locations from recs onto the panel and returns how many were
              // drawn.
              calcObjects = PlanCreator1.loadGeometries(app, img, plan, project, 1.0f, locationIds, false, recs);
              project.getLogger().fine("Exporting Plan "+plan.getTitle()+" with "+calcObjects+ " locations");
              // Second gate: a plan with matching records but nothing drawn is still skipped
              // unless empty plans are requested.
              if((calcObjects > 0) || rep.exportEmptyPlans) {
                //---- add date
                String stamp = Util.formatDate(new Date(), Util.DATETIME_READ, app.getTimeZone());
                if(rep.event != null) {
                  stamp += " - " + rep.event.getTitle();
                }
                // Position 1 stamps near the top at y 100, position 2 puts it 50 pixels above the
                // bottom edge, and any other value adds no stamp.
                if(rep.planStampPosition == 1) {
                  img.addText(stamp, 50, 100, 100);
                } else if(rep.planStampPosition == 2) {
                  img.addText(stamp, 50, 100, img.getImageHeight() - 50);
                }
                //---- write to jpg or pdf image list
                if(rep.exportPlanFormat == ReportSpecification.PlanFormat.JPG) {
                  ImageIO.write(img.getAsBufferedImage(), "jpg", planfile);
                  files.add(planfile);
                } else {

                  // A fresh document is created for the first PDF plan, and for every plan in
                  // MULTIPLEPDF mode.
                  if((document == null)||(rep.exportPlanFormat == ReportSpecification.PlanFormat.MULTIPLEPDF)) {
                    document = new PDDocument();
                  }
                  // The plan is rendered at least 1000 pixels wide before being embedded.
                  BufferedImage plan_bi = img.getAsBufferedImage(Math.max(1000, img.getImageWidth()), true);
                  float width = plan_bi.getWidth();
                  float height = plan_bi.getHeight();
                  // Converts the plan's paper size from millimetres to PDF points (72 per inch,
                  // 25.4 mm per inch); for example, 420 mm gives about 1190.55 pt. The image is
                  // stretched over the whole page.
                  float paperWidth = 72 * plan.getPaperWidth() / 25.4f;
                  float paperHeight = 72 * plan.getPaperHeight() / 25.4f;
                  float maxWidth = PDRectangle.A3.getHeight();
                  float maxHeight = PDRectangle.A3.getWidth();
                  PDPage page = new PDPage(new PDRectangle(paperWidth,paperHeight));
                  document.addPage(page);
                  int dpi = (int)(width / (paperWidth/2.54));
                  // JPEG quality comes from the specification's compression value, and the image
                  // is tagged at 300 dpi.
                  PDImageXObject pdfimage = JPEGFactory.createFromImage(document, plan_bi, rep.getPdfCompressionValue(), 300);
                  PDPageContentStream contentStream = new PDPageContentStream(document,page);
                  contentStream.drawImage(pdfimage, 0, 0, paperWidth, paperHeight);
                  contentStream.close();
                  // In MULTIPLEPDF mode each plan's document is saved and closed at once; a
                  // failure is printed and the loop goes on with the next plan.
                  if(rep.exportPlanFormat == ReportSpecification.PlanFormat.MULTIPLEPDF) {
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
              // Only the first missing image shows the single-file message and the second shows
              // the "many" message; later missing images are only logged.
              ThemisLogger.logger.info("The image file '" + imagefile.getAbsolutePath() + "' does not exist");
              if(countMissingImages == 0) {
                Dialogs.getInstance().showErrorDialog(MessageFormat.format(bundle.getString("Exporter1.imageFileNotExists.text"), imagefile.getAbsolutePath()));
              } else if(countMissingImages == 1) {
                Dialogs.getInstance().showErrorDialog(MessageFormat.format(bundle.getString("Exporter1.imageFileNotExistsMany.text"), imagefile.getAbsolutePath()));
              }
              countMissingImages++;
            }
          }
        }
      } catch (IOException ex) {
        Exceptions.printStackTrace(ex);
      }
    }
    // The shared document exists only if a PDF page was added, and it is saved once here in
    // SINGLEPDF mode.
    if((rep.exportPlanFormat == ReportSpecification.PlanFormat.SINGLEPDF) && (document != null)) {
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
    // restore selection
    project.setSelectedLocationIds(selLocIds, false);
  }

  /**
   * Copies every upload of each collected info element's "files" attribute into the "dokumente"
   * subfolder of the export folder, keeping each upload's name. Uploads with equal names overwrite
   * each other, and their path is listed twice in files.
   */
  private void exportDocuments(ProgressHandle ph, int phFrom, int phTo) {
    int countTotal = documentIds.size();
    if(countTotal == 0) {
      return;
    }
    double progressStep = (double) (phTo - phFrom) / (double)countTotal;
    double progressCurrent = phFrom;
    File targetFolder = new File(rep.getExportFolder(),"dokumente");
    targetFolder.mkdirs();
    for(long infoId : documentIds) {
      // The step is added before reporting, so the first report is phFrom plus one step and the
      // last is phTo.
      progressCurrent += progressStep;
      if(ph != null) {
        ph.progress("Dokumente speichern",(int)progressCurrent);
      }
      CmsInfo info = (CmsInfo) project.loadElement(infoId, project.getUser());
      UploadAttribute att = info.getUploadAttribute("files");
      for(UploadItem item : att.getUploadItems()) {
        File targetFile = new File(targetFolder,item.getName());
        files.add(targetFile);
        try {
          Util.copy(item.getFile(),targetFile);
        } catch (IOException ex) {
          Exceptions.printStackTrace(ex);
        }
      }
    }
  }

  /**
   * Copies each collected photo into the "fotos" subfolder. Photos are named by their own filename
   * or, by default, as number_name using the number from imageIds. Photos that have drawings are
   * rendered with them and written as JPG; the others are copied. HashMap order means photos are
   * not processed in number order.
   */
  private void exportImages(ReportSpecification.ImageExport exportType, ProgressHandle ph, int phFrom, int phTo) {
    int countTotal = imageIds.size();
    if(countTotal == 0) {
      return;
    }
    double progressStep = (double) (phTo - phFrom) / (double)countTotal;
    double progressCurrent = phFrom;
    File targetFolder = new File(rep.getExportFolder(),"fotos");
    targetFolder.mkdirs();
    for(long uploadId : imageIds.keySet()) {
      try {
        progressCurrent += progressStep;
        if(ph != null) {
          // Reports one below the running value, so the last photo shows phTo minus one.
          ph.progress("Bilder speichern",(int)progressCurrent-1);
        }
        Integer number = imageIds.get(uploadId);
        UploadItem item = new UploadItem(project,uploadId);
        // Uploads whose file is absent are skipped and not added to files.
        if((item != null) && (item.getFile() != null) && item.getFile().exists()) {
          String fn;
          switch(exportType) {
            case FILENAME:
              fn = item.getFilename();
              break;
            default:
              fn = Integer.toString(number) + "_" +item.getName();
              break;
          }
          File targetFile = new File(targetFolder,fn);
          files.add(targetFile);
          ArrayList<SimpleGeometry> drawings = ThemisApplication.getInstance().getProject().getDrawings(item.getId());
          if(drawings.isEmpty()) {
            Util.copy(item.getFile(),targetFile);
          } else {
            BufferedImage img = THEMIS.createImage(drawings,item.getFile(),-1);
            ImageIO.write(img, "jpg", targetFile);
          }
        }
      } catch (Exception ex) {
        Exceptions.printStackTrace(ex);
      }
    }
  }
  
  /**
   * Returns null on success or an error string when the license, destination, template URL or
   * license tier blocks the export. The base total of 100 grows by 100 for plans and by 50 each
   * for documents and images. With all three, the total is 300, split into report 0–99, plans
   * 100–199, documents 200–249 and images 250–299.
   */
  public String run(ProgressHandle ph) {
    if(ThemisLicense.noLicense(ThemisApplication.getInstance())) {
      return "NO LICENSE ERROR";
    }
    if(rep.getDestinationFile() == null) {
      return "ERROR, NO FILE";
    }
    int progressCount = 100;
    if(rep.exportPlans && !rep.summaryReport && (project.getPlans().size() > 0)) {
      progressCount += 100;
    }
    if(rep.includeDocuments) {
      progressCount += 50;
    }
    if(rep.includeImages != ReportSpecification.ImageExport.NO) {
      progressCount += 50;
    }
    ph.switchToDeterminate(progressCount);
    // Plan-only exports skip the report, documents and images.
    if(!rep.exportOnlyPlans) {
      switch(rep.exportFormat) {
        case EXCEL:
          // Excel, Word, extended PDF and the xlsx demo need at least a professional license; the
          // check comes after the progress bar has been sized.
          if(ThemisLicense.isLessThanProfessional(ThemisApplication.getInstance())) {
            return "INSUFFICIENT LICENSE ERROR";
          }
          if(rep.exportV1) {
            exportExcelV1(ph, 0, 100);
          } else {
            exportExcel(ph, 0, 99);
          }
          break;
        case PDF:
          if(rep.exportPdfExtended) {
            if(ThemisLicense.isLessThanProfessional(ThemisApplication.getInstance())) {
              return "INSUFFICIENT LICENSE ERROR";
            }
            exportExtendedPdf(ph, 0, 99);
          } else if(rep.summaryReport) {
            exportSimplePdfSummary(ph, 0, 99);
          } else {
            exportSimplePdf(ph, 0, 99);
          }
          break;
        case WORD:
          if(ThemisLicense.isLessThanProfessional(ThemisApplication.getInstance())) {
            return "INSUFFICIENT LICENSE ERROR";
          }
          exportWord(ph, 0, 99);
          break;
        case DEMO:
          if(rep.templateURL == null) {
            return "no-template-url";
          }
          String file = rep.templateURL.getPath();
          if(file.toLowerCase().endsWith(".xlsx")) {
            if(ThemisLicense.isLessThanProfessional(ThemisApplication.getInstance())) {
              return "INSUFFICIENT LICENSE ERROR";
            }
            // Clearing the template lets the ".xls" check in exportExcel pass, and the Excel
            // export then runs with the small range 0 to 9.
            rep.templateXlsFile = null;
            exportExcel(ph, 0, 9);
          } else if(file.toLowerCase().endsWith(".docx") || file.toLowerCase().endsWith(".layout")) {
          }
          break;
      }
    }
    int progressFrom = 99;
    // Plans run only when the project has plans; otherwise the documents start at 100 and the
    // images follow from 150.
    if((rep.exportOnlyPlans || rep.exportPlans) && (project.getPlans().size() > 0)) {
      exportPlans(ph, progressFrom+1, progressFrom+100);
      progressFrom += 100;
    }
    if(!rep.exportOnlyPlans && rep.includeDocuments) {
      exportDocuments(ph, progressFrom+1, progressFrom+50);
      progressFrom += 50;
    }
    if(!rep.exportOnlyPlans && (rep.includeImages != ReportSpecification.ImageExport.NO)) {
      exportImages(rep.includeImages, ph, progressFrom+1, progressFrom+50);
    }
    // Failures inside the steps are printed rather than returned, so null means no blocking error
    // occurred.
    return null;
  }

  /**
   * Replaces the specification; ids and files collected by earlier runs are kept.
   */
  void setReportSpecification(ReportSpecification rep) {
    this.rep = rep;
  }
  
}
