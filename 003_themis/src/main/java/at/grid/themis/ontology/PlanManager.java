/*
 * Imports plan drawings from PDF or image files into the project as plan elements or as new
 * versions of an existing plan. Each PDF page is copied into its own single-page PDF in the
 * project temp folder. That page is rendered with PDFBox at a resolution that makes its width
 * match the chosen paper size. Image files are scaled to the same paper-based width at 300 dpi.
 * The result is written as a JPEG into the temp folder and attached to a CmsPlan, which is then
 * saved. A license-dependent cap on the plan count can stop the creation of further plans.
 */
package at.grid.themis.ontology;

import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.Dimension;
import at.grid.util.NumberRange;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PlanManager {
  ThemisApplication app;
  ThemisProject project;
  
  public PlanManager(ThemisApplication app, ThemisProject project) {
    this.app = app;
    this.project = project;
  }
  
  
  /**
   * Adds one new image (and, for PDFs, its single-page PDF) to the existing plan p. The plan is
   * saved even when nothing could be rendered, and p is returned unchanged in every case.
   */
  public CmsPlan addNewPlanVersion(CmsPlan p, File planFile, String pagenumbers, CmsPlan.Papersize papersize, int customLongSideMM) throws IOException {
    ArrayList<File> planFiles = null;
    
    // The temp JPEG is named after the source file, so an older file of the same name is deleted
    // first and then overwritten below.
    File fImage = new File(ThemisApplication.getInstance().getProject().getTempfileLocation(), Util.getFileNameWithoutExtension(planFile) + ".jpg");
    if(fImage.isFile()){
      project.getFileAccess().delete(fImage);
    }
      
    BufferedImage bi = null;
    /////PDF support
    File fPdf = null;
    if(planFile.getName().toLowerCase().endsWith(".pdf")){
      // A null or empty page spec defaults to the first page, because a version can hold just one
      // page.
      if(pagenumbers == null || "".equals(pagenumbers)) {
        pagenumbers = "1";
      }

      NumberRange pages = new NumberRange(pagenumbers);
      if(pages.isSingle() == false) {
        app.getDialog().showWarningDialog("Nur einzelne Seite können als Planversion hinzugfügt werden.");
        return p;
      }

      planFiles = extractPdfPages(planFile, pagenumbers);
      if(planFiles==null || planFiles.isEmpty()) {
        return p;
      }

      fPdf = planFiles.get(0);
      // load PDF document with PDFBox
      PDDocument pdfdoc =  PDDocument.load(fPdf);
      bi = convertPdfToImage(pdfdoc, papersize, customLongSideMM);
    }
    else if(!isMaxNumberOfPlansReached()){
      bi = ImageIO.read(planFile);

      int widthPx = getImageWidthPx(papersize, customLongSideMM, new Dimension(bi.getWidth(), bi.getHeight()));
      bi = Util.resizeImage(bi, widthPx);
    }

    if(bi != null) {
      ImageIO.write(bi, "jpg", fImage);
      // The dimension passed is the pixel size of the written image.
      p.addPlanFile(fImage, fPdf, new at.grid.util.Dimension(bi.getWidth(), bi.getHeight()), new Date());
    }

    //save
    p.save();

    return p;
  }
  
  /**
   * 
   * @param planfiles
   * @param idBuilding
   * @param papersize
   * @param customLongSideMM
   * @param ph
   * @return a list of created plan IDs
   * @throws IOException 
   */
  public ArrayList<Long> createNewPlanElements(ArrayList<File> planfiles, long idBuilding, CmsPlan.Papersize papersize, int customLongSideMM, ProgressHandler ph) throws IOException {
    // Creates one plan per page or image for all given files and returns their ids; files that
    // fail are reported together in one error dialog.
    if(ph==null){
      ph = new DefaultProgressHandler();
    }
    
    ArrayList<Long> ids = new ArrayList<>();

    //show progress
    int countPlan = planfiles.size();
    if(countPlan==0) {
      return ids;
    }

    // One step more than the file count, with one step used per file.
    ph.switchToDeterminate(countPlan+1);
    int failedCount = 0;
    String failedPlans = "";
    
    for(File f:planfiles){
      ph.increaseProgress(1);
      
      // Files that are missing or have an unlisted extension are skipped silently and are not
      // counted as failures.
      if(isValidPlanfile(f)==false){
        continue;
      }

      try {
        ph.progress("Verarbeite Plandatei '" + f.getName() + "'");
        
        // A null page spec imports every PDF page, and a null title lets each plan take its file
        // name.
        ArrayList<Long> newPlanIds = createNewPlanElements(f, null, null, idBuilding, papersize, customLongSideMM, ph);
        ids.addAll(newPlanIds);
      }
      catch(Exception ex){
        // Failed names are joined with ", ", e.g. "a.pdf, b.png", and the singular or plural
        // resource text is chosen by failedCount.
        if(failedPlans.isEmpty() == false) {
          failedPlans += ", ";
        }
        failedPlans += f.getName();
        failedCount++;
      }
    }
    
    if(failedPlans.isEmpty() == false) {
      if(failedCount == 1) {
        app.getDialog().showErrorDialog(MessageFormat.format(project.getResourceText("error.plan.loading"), failedPlans));
      }
      else {
        app.getDialog().showErrorDialog(MessageFormat.format(project.getResourceText("error.plans.loading"), failedPlans));
      }
    }
    
    return ids;
  }
  
  /**
   * 
   * @param planFile
   * @param pagenumbers
   * @param title
   * @param idBuilding
   * @param papersize
   * @param customLongSideMM
   * @param ph
   * @return a list of created plan IDs
   * @throws IOException 
   */
  public ArrayList<Long> createNewPlanElements(File planFile, String pagenumbers, String title, long idBuilding, CmsPlan.Papersize papersize, int customLongSideMM, ProgressHandler ph) throws IOException {
    //custom progress handling
    if(ph==null){
      // Creates plans from one file: one plan per selected PDF page, or one plan for an image
      // file.
      ph = new DefaultProgressHandler();
    }
    
    ArrayList<Long> planIds = new ArrayList<>();
    
    // A null or non-existing file yields an empty list rather than an exception.
    if(planFile==null || !planFile.isFile()){
      return planIds;
    }
    
    //extract pdf images, if required
    if(planFile.getName().toLowerCase().endsWith(".pdf")){
      ArrayList<File> planFiles = extractPdfPages(planFile, pagenumbers);
      int totalPages = planFiles.size();
      int countPage = 0;

      for(File p:planFiles){
        // The limit is checked before each page, so a large PDF stops at the cap and returns the
        // ids created so far.
        if(isMaxNumberOfPlansReached()){
          return planIds;
        }

        if(totalPages>1){
          // Page progress is shown only for multi-page extractions, e.g. "Seite 2 von 3".
          ph.progress("Verarbeite Plandatei '" + planFile.getName() + "', Seite " + (++countPage) + " von " + totalPages);
        }

        PDDocument pdfdoc =  PDDocument.load(p);
        BufferedImage bi = convertPdfToImage(pdfdoc, papersize, customLongSideMM);
        pdfdoc.close();

        // Without a title, each page plan is named after its extracted file, e.g. "plan_2".
        CmsPlan newPlan = createNewPlanElement(title==null?Util.getFileNameWithoutExtension(p):title, idBuilding, bi, p.getName(), p);
        if(newPlan!=null){
          planIds.add(newPlan.getId());
        }
      }
    }
    else {//image file
      if(!isMaxNumberOfPlansReached()){
        BufferedImage bi = ImageIO.read(planFile);

        int widthPx = getImageWidthPx(papersize, customLongSideMM, new Dimension(bi.getWidth(), bi.getHeight()));
        // The title may be null here; createNewPlanElement then falls back to the file name.
        CmsPlan newPlan = createNewPlanElement(title, idBuilding, Util.resizeImage(bi, widthPx), planFile.getName(), null);

        if(newPlan!=null){
          planIds.add(newPlan.getId());
        }
      }
    }
    
    return planIds;
  }
  

  /**
   * Creates and saves a new plan in the project, storing the image as a temp JPEG named after
   * filename, plus the optional PDF.
   */
  public CmsPlan createNewPlanElement(String title, long idBuilding, BufferedImage image, String filename, File fPdf) throws IOException {
    File fImage = new File(ThemisApplication.getInstance().getProject().getTempfileLocation(), Util.getFileNameWithoutExtension(new File(filename)) + ".jpg");
    if(fImage.isFile()){
      project.getFileAccess().delete(fImage);
    }

    CmsPlan plan = project.createPlan(idBuilding);
    
    // Null or blank titles become the JPEG's base name.
    if(title==null || "".equals(title.trim())) {
      title = Util.getFileNameWithoutExtension(fImage);
    }
    plan.setAttributeValue("title", title);
    ImageIO.write(image, "jpg", fImage);
    plan.addPlanFile(fImage, fPdf, new at.grid.util.Dimension(image.getWidth(), image.getHeight()), new Date());
    
    //relation to building
    if(idBuilding>0){
      plan.getRelationAttribute("building").set(idBuilding);
    }
    else {// or if plan does not belong to a building remove it from all buildings
      plan.getRelationAttribute("building").clear();
    }

    //save
    plan.save();
    
    return plan;
  }

  /**
   * Copies each selected page into its own PDF in the temp folder; page numbers in the spec are
   * 1-based, and a null or empty spec selects all pages.
   */
  public static ArrayList<File> extractPdfPages(File planFile, String pagenumbers) throws IOException {
    ArrayList<File> files = new ArrayList<>();

    NumberRange pages = (pagenumbers==null || "".equals(pagenumbers))? null : new NumberRange(pagenumbers);

    PDDocument doc =  PDDocument.load(planFile);
    int pageCount = doc.getNumberOfPages();
    boolean singlePage = pageCount==1;

    for(int page=0 ; page<pageCount ; page++) {
      if(pages == null || pages.containsNumber(page+1)) {
        //always create a single-page PDF per selected page
        String fn = Util.getFileNameWithoutExtension(planFile) + (singlePage?"":"_"+(page+1)) + ".pdf";
        files.add(getSinglePageAsPdf(doc, page, fn));
      }
    }
    // Closed only after the loop, because every page is saved while the source document is still
    // open.
    doc.close();

    return files;
  }

  /**
   * page is 0-based. The page is added to a new document, saved under filename in the temp folder,
   * and closed.
   */
  public static File getSinglePageAsPdf(PDDocument pdfDoc, int page, String filename) throws IOException {
    PDDocument doc2 = new PDDocument();
    doc2.addPage(pdfDoc.getPage(page));

    File filePdf = new File(ThemisApplication.getInstance().getProject().getTempfileLocation(), filename);
    doc2.save(filePdf);
    doc2.close();

    return filePdf;
  }

  /**
   * Get Plan as Image (renders the first page and closes the document)
   * @param pdfDoc
   * @param papersize
   * @param customLongSideMM
   * @return the rendered first page
   * @throws IOException
   */
  public static BufferedImage convertPdfToImage(PDDocument pdfDoc, CmsPlan.Papersize papersize, int customLongSideMM) throws IOException {
    //create PDF renderer
    PDFRenderer pdfRenderer = new PDFRenderer(pdfDoc);
    // Only page 0 is rendered; callers pass single-page documents.
    PDPage pdfPage = pdfDoc.getPage(0);

    Dimension pageSize = getPageSize(pdfPage);
    boolean isLandscape = pageSize.width>=pageSize.height;

    int widthMM = getImageWidth(papersize, customLongSideMM, pageSize);
    // Chooses a dpi that scales the page's mm width to the target mm width at 300 dpi, e.g. page
    // 210 mm, target 420 mm gives 600 dpi.
    float dpi = 300 * widthMM / pageSize.getWidth();
    //render the PDF page as buffered image
    BufferedImage image = pdfRenderer.renderImageWithDPI(0, dpi, ImageType.RGB);
    pdfDoc.close();
    
    return image;
  }
  
  public static boolean isValidPlanfile(File f) {
    if(f==null || !f.isFile()){
      return false;
    }

    String fileext = Util.getFileExtension(f).toLowerCase();

    return CmsPlan.VALID_EXTENSIONS.contains(fileext);
  }
  
  /**
   * Returns the target image width in mm. PDF keeps the page width. For Custom, a landscape page
   * takes the long side directly. For Custom portrait, the width is scaled so the height becomes
   * the long side, e.g. 210x297 with 594 gives 420. A non-positive result falls back to the page
   * width. Other sizes use the paper's height value for landscape pages and its width value
   * otherwise; square pages count as landscape.
   */
  public static int getImageWidth(CmsPlan.Papersize papersize, int customLongSideMM, Dimension pageDim) {
    boolean isLandscape = pageDim.width>=pageDim.height;
    
    switch(papersize) {
      case PDF-> {//PDF-default: use given PDF width
        return pageDim.getWidth();
      }
      case Custom -> {
        int targetWidth = isLandscape ? customLongSideMM : pageDim.getWidth() * customLongSideMM / pageDim.getHeight();
        
        if(targetWidth<=0) {
          targetWidth = pageDim.getWidth();
        }
        return targetWidth;
      }
      default->{
        return isLandscape ? papersize.getHeight() : papersize.getWidth();
      }
    }
  }
  
  public static int getImageWidthPx(CmsPlan.Papersize papersize, int customLongSideMM, Dimension pageDim) {
    int widthMM = getImageWidth(papersize, customLongSideMM, pageDim);
    
    // Converts mm to pixels at 300 dpi, e.g. 210 mm gives (int)(63000/25.4) = 2480 px.
    return (int)(widthMM * 300 /25.4f);
  }
  
  /**
   * Measures the page in mm using the trim box, then the crop box, then the media box. A 595x842
   * unit A4 page gives 210x297.
   */
  public static Dimension getPageSize(final PDPage page) {
    final PDRectangle mediabox = page.getMediaBox();
    final PDRectangle cropbox = page.getCropBox();
    final PDRectangle trimbox = page.getTrimBox();
    PDRectangle box = trimbox;
    if(box==null){
      box = cropbox;
    }
    if(box==null){
      box = mediabox;
    }
    
    int pageSizeWidthMM = Math.round(25.4f * box.getWidth()/72.027f); //1 inch = 25.4 mm
    int pageSizeHeightMM = Math.round(25.4f * box.getHeight()/72.027f); //1 inch = 25.4 mm
    
    // Pages rotated by 90 or 270 degrees swap width and height, so that the result describes the
    // page as displayed.
    if(page.getRotation()==90 || page.getRotation()==270) {
      pageSizeWidthMM = Math.round(25.4f * box.getHeight()/72.027f); //1 inch = 25.4 mm
      pageSizeHeightMM = Math.round(25.4f * box.getWidth()/72.027f); //1 inch = 25.4 mm
    }
    
    return new Dimension(pageSizeWidthMM, pageSizeHeightMM);
  }
  
  /**
   * Derives a page size in mm from an image aspect ratio (width/height). PDF and Custom use the
   * given width, with height = width/ratio. Other sizes use the paper's height value as width when
   * ratio > 1, and compute height from that width. A non-positive ratio keeps the paper's own
   * width and height values.
   */
  public static Dimension getPageSize(CmsPlan.Papersize selectedPaperSize, int customWidthMM, float imageRatio) {
    switch(selectedPaperSize) {
      case PDF, Custom -> {//PDF-default: use given PDF/image width, height depending on ratio
        return new Dimension(customWidthMM, (int)(customWidthMM / imageRatio));
      }
      default->{
        int pageWidth = selectedPaperSize.getWidth();
        int pageHeight = selectedPaperSize.getHeight();

        if(imageRatio>0) {
          if(imageRatio>1) {
            pageWidth = selectedPaperSize.getHeight();
          }

          pageHeight = (int)(pageWidth / imageRatio);
        }
        
        return new Dimension(pageWidth, pageHeight);
      }
    }
  }
  
  /**
   * Only the exact APP license level is limited, to 15 plans; every other level gets 99999.
   * Reached means the current count is at or above the limit.
   */
  public boolean isMaxNumberOfPlansReached() {
    //check if maximum number of plans is exceeded by license restrictions
    int maxCount = 99999;
    if(ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.APP)){
      maxCount = 15;
    }
    
    int currentCount = project.getPlans().size();

    return currentCount >= maxCount;
  }
}
