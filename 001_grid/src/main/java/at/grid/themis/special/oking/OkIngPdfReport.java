/*
 * Builds one merged PDF report from a project's filtered locations, with chapter numbers and page
 * numbers. exportToPdf first builds a list of PDFSection objects. The first holds the title and
 * contents export, and each location gets a cover page, a blank page and the files attached to its
 * matching observations. It then counts each section's pages, writes the start page of each
 * location section to the location, and re-runs the contents export. Finally, mergeDocuments joins
 * all section files and stamps page numbers onto them. The logo loaded in exportToPdf is kept in a
 * field that createSectionPage reads, so it must be loaded before any cover or blank page is made.
 */
package at.grid.themis.special.oking;

import at.grid.cms.attribute.KeyAttribute;
import at.grid.cms.content.Keytable;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.element.CmsUser;
import at.grid.gui.Dialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsLocationgroup;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.filter.ThemisFilterBoolean;
import at.grid.themis.ontology.report.PdfContentTitlepage;
import at.grid.themis.ontology.report.ReportGenerator;
import at.grid.themis.ontology.report.ReportTableLayout;
import at.grid.themis.ontology.report.pdf.PdfLayoutExporter;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.util.Matrix;
import org.netbeans.api.progress.ProgressHandle;
import org.openide.util.Exceptions;

public class OkIngPdfReport extends PdfLayoutExporter {

	/**
	 * Target of the final merge; set by exportToPdf and only read after the sections and page
	 * numbers are complete.
	 */
	File mainExportFile=null;
	/**
	 * Loaded and scaled in exportToPdf and drawn by createSectionPage on every cover page and on
	 * the shared blank page; stays null when the project has no logo file.
	 */
	Image logoImage=null;

	/**
	 * Name of the project table layout; it is looked up before each export and also passed to
	 * createTable in createContent.
	 */
	String layoutName="ok-inb_bauabnahme";


	public OkIngPdfReport(CmsReport rep){
		super(rep);
	}

	public void setLayoutName(String name){
		this.layoutName=name;
	}


	/**
	 * Runs only the report setup and a single contents export into content.pdf in the project temp
	 * location, without cover pages, page counting or merging.
	 */
	public void exportToPdf0(File f, CmsReport repspec, CmsUser user, ProgressHandle ph, int phFrom, int phTo) {

		rep = repspec;
		org.jdom.Element xml = app.getSettings().getXmlElement("/themis/project/custom/oking/reportspec", true);
		rep.setReportFromXml(xml);

		ReportTableLayout tableLayout = project.getReportTableLayout(layoutName);
		if (tableLayout == null) {
			Dialogs.showErrorDialog("Es ist kein Tabellenlayout mit dem Namen '" + layoutName + "' verfügbar");
			return;
		}
		tableLayout.setGroupNewTable(false);
		
		org.jdom.Element repAsXml = rep.getReportAsXml();
		// Removing the children with the same element name before adding keeps a single stored
		// copy of the report specification under the oking node.
		app.getSettings().getXmlElement("/themis/project/custom/oking", true).removeChildren(repAsXml.getName());
		app.getSettings().getXmlElement("/themis/project/custom/oking", true).addContent(repAsXml);

		rep.exportOnlyLocations = true;
		rep.pageFormat.footerRight = "";

		File content = new File(project.getTempfileLocation(), "content.pdf");
		if (content.isFile()) {
			content.delete();
		}

		super.exportToPdf(content, rep, user, null, phFrom, phTo);
	}

	// builds all sections (title, location pages, attached files), numbers the pages and merges everything into the output file
	@Override
	public void exportToPdf(File f, CmsReport repspec, CmsUser user, ProgressHandler ph, int phFrom, int phTo){

		// Progress steps 1 to 6 mark the phases below: logo, data and cover pages, first contents
		// export, page counting, second contents export, merge.
		if (ph != null) {
			ph.progress("Vorbereitung", 1);
		}

		ThemisProject project=ThemisApplication.getInstance().getProject();
		File logofile = project.getProjectElement().getUploadAttribute("projectlogo").getFirstUploadItemFile();

		try{
			// see if we can/should use a project logo
			if(logofile!=null){
				logoImage=Image.getInstance(Files.readAllBytes(logofile.toPath()));
				if(logoImage!=null){
					// Scales the logo to a 4 cm width: if 4 cm gives 113 pixels and the image is
					// 565 wide, scale is 0.2 and scalePercent receives 20.
					float scale=ReportGenerator.cmToPixel(4f)/logoImage.getWidth();
					logoImage.scalePercent(scale*100f);
				}
			}

		}catch (BadElementException | IOException ex) {
			Exceptions.printStackTrace(ex);
		}

		ArrayList<PDFSection> pdfSections = new ArrayList<>();
		HashMap<Long, Integer> sectionPageNumbers = new HashMap<>();

		PDFSection section;

		// first, create the title page as first section
		section = new PDFSection(-1L, "000title");
		pdfSections.add(section);

		// load the report specification and store it in the project settings
		mainExportFile = f;
		rep = repspec;
		org.jdom.Element xml = app.getSettings().getXmlElement("/themis/project/custom/oking/reportspec", true);
		rep.setReportFromXml(xml);

		ReportTableLayout tableLayout = project.getReportTableLayout(layoutName);
		if (tableLayout == null) {
			Dialogs.showErrorDialog("Es ist kein Tabellenlayout mit dem Namen '" + layoutName + "' verfügbar");
			return;
		}
		tableLayout.setGroupNewTable(false);
		
		org.jdom.Element repAsXml = rep.getReportAsXml();
		app.getSettings().getXmlElement("/themis/project/custom/oking", true).removeChildren(repAsXml.getName());
		app.getSettings().getXmlElement("/themis/project/custom/oking", true).addContent(repAsXml);

		rep.exportOnlyLocations = true;
		rep.pageFormat.footerRight = ""; // page numbers are stamped on when merging

		// Locations must come grouped by location group, because chapter numbers only change when
		// consecutive locations switch group.
		String sort="locationgroupsort,ele.titel,ele.number,observation.number,observation.idelement";
		if(tableLayout.getSort()!=null){
			sort=tableLayout.getSort().getSql();
		}

		if(mainExportFile.isFile()){
			if(!Dialogs.showConfirmDialog("Die Datei existiert bereits - löschen?")){
				return;
			}
			mainExportFile.delete();
		}

		// Checked a second time because delete may fail silently and the merge must not run over
		// an existing file.
		if(mainExportFile.isFile()){
			Dialogs.showErrorDialog("Die Ausgabedatei existiert bereits und kann nicht gelöscht werden.");
			return;
		}

		if(ph!=null){ph.progress("Daten werden erstellt",2);}

		// Works on a copy so that disabling triggers and requiring location flag 1 to be YES do
		// not change the application's filter.
		ThemisFilter filter = app.getFilter().getCopy();
		filter.setTriggerEnabled(false);
		filter.getLocFlag1().setValue(ThemisFilterBoolean.ThemisFilterBooleanValue.YES, null);
		rep.filter = filter;	
		ArrayList<Long> locIds = filter.getFilteredLocationIds(sort, null, true);

		// Used only as a membership test, so only observations that pass the filter contribute
		// text and attachments.
		ArrayList<Long> obsIds = filter.getFilteredObservationIds(sort, null);

		CmsLocation loc;
		CmsLocationgroup group;
		PDFSection currentSection = null;

		group = null;

		File blankPageFile = new File(project.getTempfileLocation(), "_blank-page.pdf");

		try {
			// Created once, after the logo is loaded, and reused both after each cover page and as
			// padding before sections that would start on an even page.
			createBlankPage(blankPageFile);
		} catch (DocumentException ex) {
			Exceptions.printStackTrace(ex);
		} catch (IOException ex) {
			Exceptions.printStackTrace(ex);
		}

		// chapter numbering
		int mainchapter=0;
		int subchapter=0;
		int grouplevel;
		
		long lastParentGroup=-1L;
		
		CmsElementSummary groupEle;
		for(long locId: locIds){
			loc = (CmsLocation) project.loadElement(locId, project.getUser());

			groupEle = loc.getRelationAttribute("locationgroup").getFirstElement();
			// Locations without a location group get no section and no chapter.
			if(groupEle==null){
				continue;
			}


			// Numbering example: level-1 group A gives 1.1, its child groups B and C give 1.2 and
			// 1.3, and a child of another parent gives 2.1. A group that comes back after another
			// group gets a new number.
			if((group==null)||(group.getId()!=groupEle.getId())){

				// first location of a new group
				group = (CmsLocationgroup) groupEle.getElement();
				
				// get/set chapter (group) numbering
				grouplevel=group.getGroupLevel();
				if(grouplevel==1){
					mainchapter++;
					subchapter=1;
					lastParentGroup=group.getId();
				}else{
					if(lastParentGroup!=group.getParentId()){
						mainchapter++;
						subchapter=1;
						lastParentGroup=group.getParentId();
					}else{
						subchapter++;
					}					
				}
				
				group.setAttributeValue("chapter", mainchapter + "." +subchapter );
				group.save();
			}

			// new PDF section
			currentSection = new PDFSection(groupEle.getId(), groupEle.getTitle());
			currentSection.setLocation(loc);

			try {
				// Each cover page is a temp file named after the location id, so the files of
				// different locations do not overwrite each other.
				File sectionPageFile = new File(project.getTempfileLocation(), locId + ".pdf"); 
				createSectionPage(sectionPageFile, group, loc.getTitle());
				currentSection.addFile(sectionPageFile);
				currentSection.addFile(blankPageFile);
			} catch (DocumentException ex) {
				Exceptions.printStackTrace(ex);
			} catch (IOException ex) {
				Exceptions.printStackTrace(ex);
			}


			// collect the observation texts into the location's four long text fields;
			// the column is given by the position of the observation's category in its key table

			project.getLogger().info("checking location ID "+locId +": "+loc.getTitle());

			StringBuilder sb1 = new StringBuilder();
			StringBuilder sb2 = new StringBuilder();
			StringBuilder sb3 = new StringBuilder();
			StringBuilder sb4 = new StringBuilder();

			List<Long> obsForLocIds = loc.getRelationAttribute("observations").getElementIds();
			for(long obsId: obsForLocIds){
				if(obsIds.contains(obsId)){

					CmsObservation obs = (CmsObservation) project.loadElement(obsId, project.getUser());
					// use the description, fall back to the title
					String obstxt = obs.getAttributeValue("description");
					if(obstxt==null || "".equals(obstxt)){
						obstxt=obs.getTitle();
					}
					
					KeyAttribute cat = obs.getKeyAttribute(app.getSettings().getObservationAttribute("list1").getCmsCode());
					Keytable keytable = project.getKeytable(cat.getTableCode());
					// The column is the position of the category id in its key table. indexOf
					// returns -1 for an unknown id, and an index of -1 or of 4 and above matches
					// no case, so that text is dropped while the observation's files are still
					// attached.
					int idx = keytable.getIds().indexOf(cat.getId());
					project.getLogger().info("... found content for column "+idx+": "+obs.getTitle());
					switch(idx){
						// Texts in one column are separated by a blank line.
						case 0:	sb1.append((sb1.length()==0)?"":"\n\n").append(obstxt); break;
						case 1:	sb2.append((sb2.length()==0)?"":"\n\n").append(obstxt); break;
						case 2:	sb3.append((sb3.length()==0)?"":"\n\n").append(obstxt); break;
						case 3:	sb4.append((sb4.length()==0)?"":"\n\n").append(obstxt); break;
					}

					// get the files connected
					List<Long> infoIds = obs.getRelationAttribute("infos").getElementIds();
					// Attachments of the related info elements are appended after the cover page
					// and blank page, in the order returned.
					ArrayList<UploadItem> items = project.getDatastorage().getUploadItems(Util.toString(infoIds, ","), "files");
					for(UploadItem item: items){
						currentSection.addFile(item.getFile());
					}
				}
			}

			// All four fields are overwritten, with empty strings where a column got no text, and
			// then saved.
			loc.setAttributeValue((app.getSettings().getLocationAttribute("longtext1").getCmsCode()), sb1.toString());
			loc.setAttributeValue((app.getSettings().getLocationAttribute("longtext2").getCmsCode()), sb2.toString());
			loc.setAttributeValue((app.getSettings().getLocationAttribute("longtext3").getCmsCode()), sb3.toString());
			loc.setAttributeValue((app.getSettings().getLocationAttribute("longtext4").getCmsCode()), sb4.toString());
			loc.save();

			pdfSections.add(currentSection);
		}

		if(ph!=null){ph.progress("Inhaltsverzeichnis wird erstmals erstellt",3);}
		
		File content= new File(project.getTempfileLocation(), "content.pdf");	
		if(content.isFile()){
			content.delete();
		}
		// First pass: the contents export is needed here only so its page count can go into the
		// numbering below.
		super.exportToPdf(content, rep, user, null, phFrom, phTo);
		pdfSections.get(0).addFile(content);

		if(ph!=null){ph.progress("Seitenzahlen werden ermittelt",4);}
		// compute the start page of each section and store it at the location; sections start on odd pages
		int currentPageNumber=1;
		for(PDFSection sec: pdfSections){
			boolean evenPageCorrection =false;
			if((currentPageNumber)%2 ==0){
				sec.addFileAtBeginning(blankPageFile);
				currentPageNumber++;
				evenPageCorrection =true;
			}
			
			sec.updatePageNumber(currentPageNumber);
			for(File file: sec.getFiles()){
				try{
					PDDocument pdDoc = PDDocument.load(file);
					pdDoc.getDocumentInformation();
					// If a file cannot be loaded, its pages are not counted and every later start
					// page is too low.
					int numberOfPages = pdDoc.getNumberOfPages();
					currentPageNumber += numberOfPages;
					pdDoc.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			
			if(evenPageCorrection){
				currentPageNumber--;
			}
		}

		if(ph!=null){ph.progress("Inhaltsverzeichnis wird final erstellt",5);}
		// recreate the content with the stored page numbers


		content.delete();
		rep.pageFormat.footerRight = "";
		// Second pass, after the start pages are saved at the locations; the numbers above assume
		// this export has as many pages as the first.
		super.exportToPdf(content, rep, user, null, phFrom, phTo);

		if(ph!=null){ph.progress("PDF wird zusammengefügt",6);}
		// now really merge all the sections to the final PDF file
		ArrayList<File> files = new ArrayList<>();
		// Merge order is section order, then the file order inside each section, which matches the
		// order used for counting pages.
		for(PDFSection sec: pdfSections){
			files.addAll(sec.getFiles());
		}

		try {
			mainExportFile.delete();
			mergeDocuments(files, mainExportFile);
		} catch (IOException ex) {
			ex.printStackTrace();
		}

	}
	
	/**
	 * Title page, then a new page with the heading and the table for layoutName.
	 */
	@Override
	public void createContent(CmsUser user) throws DocumentException {
		
		if(progress!=null){
			progress.setDisplayName("PDF wird erzeugt");
		}
		
		createTitlepage(new PdfContentTitlepage());
		document.newPage();

		document.add(createParagraph("Inhalt", formatHeading1));
		createTable(layoutName);
	}


	// helpers
	private void createSectionPage(File f, CmsLocationgroup group, String locTitle) throws DocumentException, FileNotFoundException, IOException{

		if(f.exists()){
			f.delete();
		}

		Document doc = new Document(getPageSize());
		PdfWriter writer = PdfWriter.getInstance(doc, new FileOutputStream(f));

		// iText margin order is left, right, top, bottom, so titles start 6 cm from the left and
		// 10 cm from the top, below the logo area.
		doc.setMargins(
			ReportGenerator.cmToPixel(6),
			ReportGenerator.cmToPixel(rep.pageFormat.borderRight),
			ReportGenerator.cmToPixel(10),
			ReportGenerator.cmToPixel(rep.pageFormat.borderBottom)
		);
		doc.open();

		if(group!=null){
			doc.add(createParagraph(group.getAttributeValue("groupfullname"), formatTitle));
		}

		if(locTitle !=null){
			doc.add(createParagraph(locTitle, formatTitle));
		}


		// iText cannot close a document with no content, so a single space is added to make a page
		// when there are no titles.
		if((group==null) && (locTitle==null)){
			doc.add(createParagraph(" ", formatText));
		}

		if(logoImage!=null){
			// Centres the logo horizontally with its top edge 2 cm below the top of the page.
			float logoX = getPageSize().getWidth()/2-logoImage.getScaledWidth()/2;
			float logoY = getPageSize().getHeight() - ReportGenerator.cmToPixel(2) - logoImage.getScaledHeight();
			logoImage.setAbsolutePosition(logoX, logoY);
			writer.getDirectContent().addImage(logoImage, true);
		}

		doc.close();
	}

	private void createBlankPage(File f) throws DocumentException, FileNotFoundException, IOException{
		// A cover page with no titles, so it still carries the logo when one is loaded.
		createSectionPage(f, null, null);
	}


	private void mergeDocuments(ArrayList<File> files, File outFile) throws IOException {

		// The merge goes to a temp file with the output's name; the numbered result is then saved
		// to outFile.
		File mergeFile = new File(project.getTempfileLocation(), outFile.getName());

		try{
			PDFMergerUtility merger = new PDFMergerUtility();
			for (File f : files) { merger.addSource(f); }
			merger.setDestinationFileName(mergeFile.getAbsolutePath());
			// All source documents are held in main memory during the merge.
			merger.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly());
		}catch(Exception  e){
			throw new IOException(e);
		}


		// stamp page numbers onto the merged document

		try (PDDocument doc = PDDocument.load(mergeFile)) {

			PDType1Font font = PDType1Font.HELVETICA_BOLD;
			float fontSize = 28;

			int pagenumber=1;
			// Numbers run from 1 over the merged document, the same base as the counting in
			// exportToPdf.
			for (PDPage page : doc.getPages()) {
				// Get the page size
				PDRectangle pageSize = page.getMediaBox();
				float pageWidth = pageSize.getWidth();
				// Font widths are in thousandths of the size; in Helvetica-Bold "12" is 1112
				// units, so 31.1 points at size 28, and the number ends 50 points from the right
				// edge.
				float stringWidth = font.getStringWidth(Integer.toString(pagenumber)) * fontSize / 1000f;
				float posX = pageWidth - stringWidth - 50;
				float posY = 20;

				// Appends to the existing page content with compression, and resets the graphics
				// state so earlier page transforms do not move the number.
				try (PDPageContentStream contentStream = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
					contentStream.beginText();
					contentStream.setFont(font, fontSize);
					contentStream.setNonStrokingColor(255,0,0);
					contentStream.setTextMatrix(Matrix.getTranslateInstance(posX, posY));
					contentStream.showText(Integer.toString(pagenumber));
					contentStream.endText();
				}
				pagenumber++;
			}
			doc.save(outFile);
			doc.close();
		}
	}


	/**
	 * One chunk of the output: its files in merge order and an optional location that receives the
	 * section's start page.
	 */
	class PDFSection{
		long idGroup=-1L;
		String title;
		ArrayList<File> files = new ArrayList<>();
		CmsLocation loc=null;
		int pageNumber=0;

		public PDFSection(long id, String t){
			title=t;
			idGroup=id;
		}

		public void updatePageNumber(int n){
			pageNumber=n;
			if(loc!=null){
				// Reloads the stored location before writing the start page into text4 and saving
				// it.
				loc.reload();
				loc.setAttributeValue("text4", Integer.toString(n));
				loc.save();
			}
		}

		public long getGroupId(){
			return idGroup;
		}

		public void setLocation(CmsLocation l){
			loc=l;
		}
		public CmsLocation getLocation(){
			return loc;
		}

		public void cleareFiles(){
			files.clear();
		}

		public void addFile(File f){
			files.add(f);
		}

		public void addFileAtBeginning(File f){
			files.add(0,f);
		}

		public ArrayList<File> getFiles(){
			return files;
		}

	}
}
