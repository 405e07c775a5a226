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
import at.grid.themis.application.report.xls.ExportXlsReport;
import at.grid.themis.application.report.xls.ExportXlsReport2;
import at.grid.themis.ontology.Closing;
import at.grid.themis.ontology.ThemisApplication;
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
import at.grid.themis.ontology.report.PdfContentTitlepage;
import at.grid.themis.ontology.report.PlanCreator1;
import at.grid.themis.ontology.report.pdf.PdfLayoutExporter;
import at.grid.themis.ontology.report.pdf.PdfSummaryExporter;
import at.grid.util.ProgressHandler;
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
import org.openide.util.Exceptions;

/**
 * This class manages the coordination for all the export functions and all
 * sub modules.
 */
public class Exporter {

	ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/report/Bundle");

	ThemisApplication app = ThemisApplication.getInstance();

	ThemisProject project;

	//List of all files created, if the export is cancelled
	ArrayList<File> files = new ArrayList<File>();

	//The configuration for the report
	private CmsReport rep;

	//List of all image ids / locations ids to be exported (filled 
	//after the export of the report)
	ArrayList<Long> documentIds = new ArrayList<Long>();
	/**
	 * These id lists are never cleared in this class, so running the same instance again also
	 * exports the ids from earlier runs.
	 */
	ArrayList<Long> locationIds = new ArrayList<Long>();
	/**
	 * Keyed by upload id. If the same id is added twice, the value added last wins.
	 */
	HashMap<Long, Integer> imageIds = new HashMap<Long, Integer>();

	public Exporter(ThemisProject project, CmsReport rep) {
		this.project = project;
		this.rep = rep;
	}

	private void exportExcel(ProgressHandler ph, int phFrom, int phTo) {
		// A template ending in .xls stops the export with an error dialog. No file is written and
		// no ids are collected.
		if (rep.templateXlsFile != null && rep.templateXlsFile.getName().endsWith(".xls")) {
			Dialogs.getInstance().showErrorDialog("error.template-xls");
			return;
		}
		ExportXlsReport2 xls = new ExportXlsReport2(rep);
		xls.export(rep.getDestinationFile(), rep, ph, phFrom, phTo);
		documentIds.addAll(xls.getDocumentIds());
		locationIds.addAll(xls.getLocationIds());
		imageIds.putAll(xls.getImageIds());
	}

	private void exportExcelV1(ProgressHandler ph, int phFrom, int phTo) {
		ExportXlsReport xlsReport = new ExportXlsReport(rep);
		xlsReport.setReportInformation(rep.protNummer, rep.protVerfasser, rep.protVersion, rep.protVerteiler, rep.protKenntnis);
		xlsReport.setEvent(rep.event);
		xlsReport.setOnlySelected(rep.contentType == CmsReport.Content.SELECTION);
		xlsReport.setSort(rep.getSortSql());
		xlsReport.setStatusText(rep.textStatusOpen, rep.textStatusDone, rep.textObservationtypeMangel, rep.textObservationtypeAufgabe, rep.textObservationtypeKontrolle, rep.textObservationtypeInfo, rep.textNoEvent, rep.textNoImage);
		xlsReport.setPlansnippetSize(rep.getPlanSnippetSize());
		xlsReport.setDoumentHyperlinkToFile(rep.hyperlinkOnFile);
		xlsReport.setIncludeHistories(rep.exportWithHistories);
		xlsReport.setIncludeDocuments(rep.includeDocuments);
		// Only ImageIntegration.ALL makes this exporter include all photos.
		xlsReport.setExportAllPhotos(rep.exportImages == CmsReport.ImageIntegration.ALL);
		xlsReport.setSignature1(rep.getSignatureFile(0));
		xlsReport.setSignature2(rep.getSignatureFile(1));
		xlsReport.setUseIcons(rep.planSnippetLabel);
		xlsReport.setIgnoreEmptyLocations(!rep.exportLocationsWithoutObservations);
		// phFrom is not passed on, and only document and location ids are collected here, not
		// image ids.
		xlsReport.export(rep.getDestinationFile(), ph, phTo, rep);
		documentIds.addAll(xlsReport.getDocumentIds());
		locationIds.addAll(xlsReport.getLocationIds());
	}

	private void exportSimplePdfSummary(ProgressHandler ph, int phFrom, int phTo) {

		PdfSummaryExporter pdfsummary = new PdfSummaryExporter(rep);

		//disable the action provider
		ThemisActionProvider.getInstance().setActive(false);

		File currentProjectFolder = project.getProjectFolder();
		CmsUser currentProjectUser = project.getUser();
		boolean wasOpen = project.isOpen();

		if (project.isOpen()) {
			if (!project.close(THEMIS.getCloseProjectFeedback(new Closing().withoutExport().withoutTrigger()), ph)) {
				ThemisActionProvider.getInstance().setActive(true);
				return;
			}
		}

		//collect the filtered observations of all projects
		ThemisFilter flt = new ThemisFilter(app);
		flt.setFilter(app.getFilter());

		for (ThemisFolder themis : rep.projects) {
			// Each selected project is opened in turn with the filter copied into flt before
			// switching. That filter is reapplied after every open, so all projects are filtered
			// by the same settings and their observations accumulate in pdfsummary.
			project.open(themis.getProjectFolder(), null, null, false, false, false, null);

			app.getFilter().setFilter(flt);
			pdfsummary.addObservationsFromFilter();

			project.close(new Closing().withoutExport().withoutTrigger(), ph);
		}

		// The original project is reopened only if one had a folder before the export.
		if (currentProjectFolder != null) {
			project.open(currentProjectFolder, null, null, false, false, false, null);
		}

		// This exporter's document, location and image ids are not collected, so a summary report
		// adds no documents or photos to the export.
		pdfsummary.exportToPdf(rep.getDestinationFile(), rep, currentProjectUser, ph, 0, 100);

		//enable the action provider
		ThemisActionProvider.getInstance().setActive(true);

		//clean up 
		if (!wasOpen) {
			project.close(new Closing().withoutExport(), ph);
		}
	}

	/**
	 * Exports a freestyle PDF document 
	 *
	 * @param ph				The progress handler to display the progress
	 * @param phFrom			The start position of the progress bar
	 * @param phTo				the end position of the progress bar
	 */
	private void exportFreePdf(ProgressHandler ph, int phFrom, int phTo) {
		//Create a new PDF exporter
		PdfLayoutExporter pdf = new PdfLayoutExporter(rep);

		//Start the report creation
		pdf.exportToPdf(rep.getDestinationFile(), rep, project.getUser(), ph, phFrom, phTo);

		//add the image and document ids that might be used in the pdf
		documentIds.addAll(pdf.getDocumentIds());
		locationIds.addAll(pdf.getLocationIds());
		imageIds.putAll(pdf.getImageIds());

	}

	/**
	 * Exports a report using a layout template. First, a template is created
	 * and then the PDF document is generated.
	 *
	 * @param ph				The progress handler to display the progress
	 * @param phFrom			The start position of the progress bar
	 * @param phTo				the end position of the progress bar
	 */
	private void exportExtendedPdf(ProgressHandler ph, int phFrom, int phTo) {
		//Add all pages to the layout that should be included in the PDF 
		//document

		//Clear the template from page definitions from the last creation
		rep.templatePdfLayout.clear();

		//Standard title page
		rep.templatePdfLayout.add(new PdfContentTitlepage());

		//Event and participants
		rep.templatePdfLayout.add(new PdfContentHeading1().setText("Begehungen / Termine"));
		rep.templatePdfLayout.add(new PdfContentParagraph().setText("Periode: " + rep.getPeriodAsString()));
		rep.templatePdfLayout.add(new PdfContentEventList());
		rep.templatePdfLayout.add(new PdfContentPagebreak());

		//Annual overview
		rep.templatePdfLayout.add(new PdfContentHeading1().setText("Jahresübersicht"));
		rep.templatePdfLayout.add(new PdfContentAnnualOverview());
		rep.templatePdfLayout.add(new PdfContentPagebreak());

		//Observation list				
		rep.templatePdfLayout.add(new PdfContentHeading1().setText("Kontrollen und Feststellungen"));
		rep.templatePdfLayout.add(new PdfContentStandardTable());
		rep.templatePdfLayout.add(new PdfContentPagebreak());

		//open observation list from earlier periods				
		rep.templatePdfLayout.add(new PdfContentHeading1().setText("Offene Punkte aus früheren Perioden"));
		rep.templatePdfLayout.add(new PdfContentStandardTableOpen());
		rep.templatePdfLayout.add(new PdfContentPagebreak());

		//Contact list				
		rep.templatePdfLayout.add(new PdfContentHeading1().setText("Kontaktliste"));
		rep.templatePdfLayout.add(new PdfContentContactList());
		rep.templatePdfLayout.add(new PdfContentPagebreak());

		//Document list
		rep.templatePdfLayout.add(new PdfContentHeading1().setText("Dokumente"));
		rep.templatePdfLayout.add(new PdfContentDocumentList());
		rep.templatePdfLayout.add(new PdfContentPagebreak());

		//Signature block	
		if (rep.hasSignature()) {
			rep.templatePdfLayout.add(new PdfContentHeading1().setText("Unterschriften"));
			rep.templatePdfLayout.add(new PdfContentParagraph().setText("Dieser Bericht wurde in bestem Wissen und Gewissen angefertigt und wird als vollständig bestätigt."));
			rep.templatePdfLayout.add(new PdfContentSignature());
		}

		//Create a new PDF exporter
		PdfLayoutExporter pdf = new PdfLayoutExporter(rep);

		//Start the report creation
		pdf.exportToPdf(rep.getDestinationFile(), rep, project.getUser(), ph, phFrom, phTo);

		//add the image and document ids that might be used in the pdf
		documentIds.addAll(pdf.getDocumentIds());
		locationIds.addAll(pdf.getLocationIds());
		imageIds.putAll(pdf.getImageIds());
	}

	/**
	 * Exports a simple report using a layout template. First, a template is created
	 * and then the PDF document is generated.
	 *
	 * @param ph				The progress handler to display the progress
	 * @param phFrom			The start position of the progress bar
	 * @param phTo				the end position of the progress bar
	 */
	private void exportSimplePdf(ProgressHandler ph, int phFrom, int phTo) {
		//Add all pages to the layout that should be included in the PDF 
		//document

		//Clear the template from page definitions from the last creation
		rep.templatePdfLayout.clear();

		//Standard title page
		rep.templatePdfLayout.add(new PdfContentTitlepage());

		//Observation list				
		rep.templatePdfLayout.add(new PdfContentHeading1().setText("Feststellungen"));
		rep.templatePdfLayout.add(new PdfContentStandardTable());
		rep.templatePdfLayout.add(new PdfContentPagebreak());

		//Signature block	
		if (rep.hasSignature()) {
			rep.templatePdfLayout.add(new PdfContentHeading1().setText("Unterschriften"));
			rep.templatePdfLayout.add(new PdfContentParagraph().setText("Dieser Bericht wurde in bestem Wissen und Gewissen angefertigt und wird als vollständig bestätigt."));
			rep.templatePdfLayout.add(new PdfContentSignature());
		}

		//Create a new PDF exporter
		PdfLayoutExporter pdf = new PdfLayoutExporter(rep);

		//Start the report creation
		pdf.exportToPdf(rep.getDestinationFile(), rep, project.getUser(), ph, phFrom, phTo);

		//add the image and document ids that might be used in the pdf
		documentIds.addAll(pdf.getDocumentIds());
		locationIds.addAll(pdf.getLocationIds());
		imageIds.putAll(pdf.getImageIds());
	}

	/**
	 * Exports a simple report using a layout template. First, a template is created
	 * and then the PDF document is generated.
	 *
	 * @param ph				The progress handler to display the progress
	 * @param phFrom			The start position of the progress bar
	 * @param phTo				the end position of the progress bar
	 */
	private void exportSimplePdf2(ProgressHandler ph, int phFrom, int phTo) {
		//Add all pages to the layout that should be included in the PDF 
		//document

		//Clear the template from page definitions from the last creation
		rep.templatePdfLayout.clear();

		//Standard title page
		rep.templatePdfLayout.add(new PdfContentTitlepage());

		//Observation list				
		rep.templatePdfLayout.add(new PdfContentHeading1().setText("Feststellungen"));
		rep.templatePdfLayout.add(new PdfContentStandardTable());
		rep.templatePdfLayout.add(new PdfContentPagebreak());

		//open observation list from last event	
		if (rep.event != null) {
			rep.templatePdfLayout.add(new PdfContentHeading1().setText("Offene Punkte aus früheren Begehungen"));
			rep.templatePdfLayout.add(new PdfContentStandardTableOpen());
			rep.templatePdfLayout.add(new PdfContentPagebreak());
		}
		
		//Signature block	
		if (rep.hasSignature()) {
			rep.templatePdfLayout.add(new PdfContentHeading1().setText("Unterschriften"));
			rep.templatePdfLayout.add(new PdfContentParagraph().setText("Dieser Bericht wurde in bestem Wissen und Gewissen angefertigt und wird als vollständig bestätigt."));
			rep.templatePdfLayout.add(new PdfContentSignature());
		}

		//Create a new PDF exporter
		PdfLayoutExporter pdf = new PdfLayoutExporter(rep);

		//Start the report creation
		pdf.exportToPdf(rep.getDestinationFile(), rep, project.getUser(), ph, phFrom, phTo);

		//add the image and document ids that might be used in the pdf
		documentIds.addAll(pdf.getDocumentIds());
		locationIds.addAll(pdf.getLocationIds());
		imageIds.putAll(pdf.getImageIds());
	}

	/**
	 * Exports a word report using a word template.
	 *
	 * @param ph				The progress handler to display the progress
	 * @param phFrom			The start position of the progress bar
	 * @param phTo				the end position of the progress bar
	 */
	private void exportWord(ProgressHandler ph, int phFrom, int phTo) {
		// No template is allowed. A given template must end in .docx or the Word export is skipped
		// with an error dialog.
		if (rep.templateDocFile != null && !rep.templateDocFile.getName().endsWith(".docx")) {
			Dialogs.getInstance().showErrorDialog("error.template-doc");
			return;
		}
		// If creating the report throws an IOException, it is logged and the ids are not
		// collected, so no documents or photos follow.
		try {
			//Create a new Word report generator
			WordReportGenerator doc = new WordReportGenerator(rep);

			//Start the report creation
			doc.createReport(rep.getDestinationFile(), ph, phFrom, phTo);

			//add the image and document ids that might be used in the document
			documentIds.addAll(doc.getDocumentIds());
			locationIds.addAll(doc.getLocationIds());
			imageIds.putAll(doc.getImageIds());

		} catch (IOException ex) {
			Exceptions.printStackTrace(ex);
		}
	}

	/**
	 * Exports the plans as JPG images, as one PDF document per plan or as a
	 * single PDF document for all plans.
	 *
	 * @param ph				The progress handler to display the progress
	 * @param phFrom			The start position of the progress bar
	 * @param phTo				the end position of the progress bar
	 */
	private void exportPlans(ProgressHandler ph, int phFrom, int phTo) {

		ArrayList<CmsElementSummary> buildings = project.getBuildings();
		ArrayList<Long> planids = new ArrayList<Long>();

		//create list of all plans in all buildings, in order to get all plans that are in an building
		for (CmsElementSummary building : buildings) {
			ArrayList<CmsElementSummary> plans = project.getPlansForBuilding(building.getId());
			for (CmsElementSummary plan : plans) {
				planids.add(plan.getId());
			}
		}

		//add all remaining plans of the project
		ArrayList<CmsElementSummary> plans = project.getPlans();
		for (CmsElementSummary plan : plans) {
			if (!planids.contains(plan.getId())) {
				planids.add(plan.getId());
			}
		}

		int countTotal = planids.size();
		if (countTotal == 0) {
			//no plans
			return;
		}

		// Progress is reported before the step is added, so the first plan shows phFrom. With
		// 100..199 and 4 plans the step is 24.75, and the values shown are 100, 124, 149 and 174.
		double progressStep = (double) (phTo - phFrom) / countTotal;
		double progressSum = phFrom;
		//get transparency value
		float trans = rep.getTransparency();
		int countMissingImages = 0;

		//preload image panel for loading & saving image files
		ImagePanel img = ImagePanel.getInstance(ThemisApplication.getInstance().getProject().getLogger());
		//set the minimum icon size
		img.setIconMinimumSize(15);
		//set display image scale to 25%
		img.setDisplayScale(0.25);

		//specify PDF related variables (if the plans should be exported into a pdf)
		PDDocument document = null;
		// This is the single-PDF target. In MULTIPLEPDF mode it is overwritten with a per-plan
		// file name.
		File pdffile = new File(rep.getExportFolder(), rep.getFilename() + "_plan.pdf");

		//validate the configured font size
		ThemisUtil.validateInteger(
				  project.getProjectProperty("font.size", ThemisApplication.getInstance().getConfiguration("font.size", "14")),
				  14,
				  true, "", false);

		//Preselect all (filtered) locations that should be included in the report
		rep.filter.resetSearchResult();
		List<DataRecord> recs = rep.filter.getFilteredLocations();
		project.getLogger().fine("Locations loaded for plan export, count = " + recs.size());

		//clear the current selection
		ArrayList<Long> selLocIds = project.getSelectionManager().getSelectedLocationIds();
		project.getSelectionManager().clearSelection(false, this);

		int countPlan = 0;

		//export the plans one by one
		for (long planId : planids) {
			ph.progress("Pläne speichern (" + ++countPlan + "/" + planids.size() + ")", (int) progressSum);
			progressSum += progressStep;

			try {
				boolean mapHasLocation = false;

				//clear current image
				img.clearBackgroundImage();
				img.removeGeometries();

				//load the plan data
				CmsPlan plan = (CmsPlan) project.loadElement(planId, project.getUser());

				//check, if the map contains at least one location
				for (DataRecord rec : recs) {
					if (rec.getLong("planid") == planId) {
						//contains at least one location -> do the export
						mapHasLocation = true;
						break;
					}
				}

				if (mapHasLocation || rep.exportEmptyPlans) {
					//specify the planfile
					File planfile = new File(rep.getExportFolder(), rep.getFilename() + "_" + plan.getFilename() + ".jpg");

					//if the plans should be exported in multiple pdf's, then specify the pdf file here (for each plan)
					if (rep.exportPlanFormat == CmsReport.PlanFormat.MULTIPLEPDF) {
						pdffile = new File(rep.getExportFolder(), rep.getFilename() + "_" + plan.getFilename() + ".pdf");
					}

					//get the image file of the plan
					File imagefile = plan.getPlanFile();

					if (imagefile != null) {
						if (imagefile != null && imagefile.isFile()) {
							img.setBackgroundImage(imagefile);

							//Set the transparency according to the user input
							img.setBackgroundTransparency(trans);

							//total size of the image (currently unused)
							int totalsize = img.getImageWidth() + img.getImageHeight();

							//plansize should follow the zoom of the imagepanel (only on export)
							img.setScaleIcons(true);

							int calcObjects = 0;
							calcObjects = PlanCreator1.loadGeometries(app, img, plan, project, 1.0f, locationIds, false, recs);
							project.getLogger().fine("Exporting Plan " + plan.getTitle() + " with " + calcObjects + " locations");

							//only display, if at least one object is displayed on the image(or the flag setEmptyPlans is true)
							if (calcObjects > 0 || rep.exportEmptyPlans) {
								//add the plan title and the current date as descriptive labels
								String stamp = plan.getTitle() + " (" + Util.formatDate(new Date(), Util.DATETIME_READ, app.getTimeZone());

								if (rep.event != null) {
									stamp += " - " + rep.event.getTitle();
								}

								stamp += ")";

								// Position 1 puts the stamp near the top and position 2 fifty
								// pixels above the bottom edge. Any other value adds no stamp.
								if (rep.planStampPosition == 1) {
									img.addText(stamp, 50, 100, 100);
								} else if (rep.planStampPosition == 2) {
									img.addText(stamp, 50, 100, img.getImageHeight() - 50);
								}

								//and save the image to disk                                     
								if (rep.exportPlanFormat == CmsReport.PlanFormat.JPG) {
									//export plans as jpg
									ImageIO.write(img.getAsBufferedImage(), "jpg", planfile);
									//add image file to list of files to delete if export has to be cancelled
									files.add(planfile);
								} else {
									//Export plans as pdf

									//add a new pdf document to the report (if the PDF format is to be stored in one pdf document)
									if (document == null || rep.exportPlanFormat == CmsReport.PlanFormat.MULTIPLEPDF) {
										document = new PDDocument();
									}

									//create a buffered image for the panel with the minimum size of 1000 pixels
									BufferedImage plan_bi = img.getAsBufferedImage(Math.max(1000, img.getImageWidth()), true);

									//add the plan-specific properties and create the page
									float width = plan_bi.getWidth();
									float height = plan_bi.getHeight();

									// Paper size is given in millimetres and PDF units are points
									// (72 per inch, 25.4 mm per inch). For example, a 297 mm wide
									// plan becomes 72 * 297 / 25.4 = 841.9 pt, and 420 mm becomes
									// 1190.6 pt.
									float paperWidth = 72 * plan.getPaperWidth() / 25.4f;
									float paperHeight = 72 * plan.getPaperHeight() / 25.4f;
									PDRectangle.A3.getHeight();
									PDRectangle.A3.getWidth();

									//create a new pdf page
									PDPage page = new PDPage(new PDRectangle(paperWidth, paperHeight));
									document.addPage(page);

									int dpi = (int) (width / (paperWidth / 2.54));
									// JPEG quality comes from the report settings. The image is
									// embedded at 300 dpi.
									PDImageXObject pdfimage = JPEGFactory.createFromImage(document, plan_bi, rep.getPdfCompressionValue(), 300);

									PDPageContentStream contentStream = new PDPageContentStream(document, page);
									// The image is stretched to fill the whole page, so its aspect
									// ratio is kept only if it matches the plan's paper size.
									contentStream.drawImage(pdfimage, 0.0f, 0.0f, paperWidth, paperHeight);
									contentStream.close();

									//if the plans should be exported in multiple pdf's, then store the pdf after creation of the page
									if (rep.exportPlanFormat == CmsReport.PlanFormat.MULTIPLEPDF) {
										//save and close the document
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
							ThemisLogger.logger.info("The image file '" + imagefile.getAbsolutePath() + "' does not exist");

							// Only the first missing plan image names its path in a dialog, and
							// the second shows the "many" message. Every later one is only logged,
							// so a batch of missing files does not flood the user with dialogs.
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

		}

		//if pdf is to be created, and no pdf is to be created per plan -> create a single pdf
		if (rep.exportPlanFormat == CmsReport.PlanFormat.SINGLEPDF && document != null) {
			//save and close the document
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

		//restore the current selection
		project.getSelectionManager().setSelectedLocations(selLocIds, false, this);
	}

	/**
	 * Exports the documents to the documents sub folder of the export folder
	 *
	 * @param ph				The progress handler
	 * @param phFrom			the start value for a determinate progress bar
	 * @param phTo				The end value for a determinate progress bar
	 */
	private void exportDocuments(ProgressHandler ph, int phFrom, int phTo) {
		int countTotal = documentIds.size();
		if (countTotal == 0) {
			//no documents
			return;
		}

		double progressStep = (double) (phTo - phFrom) / countTotal;
		double progressCurrent = phFrom;

		//create documents sub folder
		File targetFolder = new File(rep.getExportFolder(), "dokumente");
		targetFolder.mkdirs();

		//export all specified documents
		for (long infoId : documentIds) {
			// The step is added before reporting, so the last document reaches phTo. With 200..249
			// and 5 documents the values are 209, 219, 229, 239 and 249.
			progressCurrent += progressStep;
			if (ph != null) {
				ph.progress("Dokumente speichern", (int) progressCurrent);
			}

			//load info for the specified id
			CmsInfo info = (CmsInfo) project.loadElement(infoId, project.getUser());

			//get the file list of the document
			UploadAttribute att = info.getUploadAttribute("files");
			for (UploadItem item : att.getUploadItems()) {
				//specify the destination file
				File targetFile = new File(targetFolder, item.getName());
				// The path is recorded before copying, so a partly copied file is also deleted on
				// cancel.
				files.add(targetFile);

				try {
					//copy the file data
					Util.copy(item.getFile(), targetFile);
				} catch (IOException ex) {
					Exceptions.printStackTrace(ex);
				}
			}
		}
	}

	/**
	 * Exports all photos that was uploaded for observations or documents
	 *
	 * @param exportType The type of the naming convention (number or filename)
	 * @param ph The progress handler
	 * @param phFrom the start value for a determinate progress bar
	 * @param phTo The end value for a determinate progress bar
	 */
	private void exportImages(CmsReport.ImageExport exportType, ProgressHandler ph, int phFrom, int phTo) {

		//nothing to export
		int countTotal = imageIds.size();
		if (countTotal == 0) {
			return;
		}

		//define the position of the progress bar
		double progressStep = (double) (phTo - phFrom) / countTotal;
		double progressCurrent = phFrom;

		//create a subfolder in the destination folder for the photos
		File targetFolder = new File(rep.getExportFolder(), "fotos");
		targetFolder.mkdirs();

		String fn;
		UploadItem item;
		//iterate over all matching photos
		for (Long uploadId : imageIds.keySet()) {
			try {
				progressCurrent += progressStep;

				if (ph != null) {
					ph.progress("Bilder speichern", (int) progressCurrent - 1);
				}

				//create the correct filename for the target file
				Integer number = imageIds.get(uploadId);
				item = new UploadItem(project, uploadId.longValue());

				if (item != null && item.getFile() != null && item.getFile().exists()) {
					switch (exportType) {
						case FILENAME:
							fn = item.getFilename();
							break;
						default:
							fn = Integer.toString(number) + "_" + item.getName();
							break;
					}

					//specify the destination file
					File targetFile = new File(targetFolder, fn);
					files.add(targetFile);

					//load the all graphic objects for the image (drawings)
					ArrayList<SimpleGeometry> drawings = ThemisApplication.getInstance().getProject().getDrawings(item.getId());
					// Photos without drawings are copied byte for byte. Photos with drawings are
					// rendered with the drawings and written as JPEG.
					if (drawings.isEmpty()) {
						//photo can be copied, since it has no drawings
						Util.copy(item.getFile(), targetFile);
					} else {
						//the drawings must be stored on the image -> create the image and save it to the file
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
	 * This is the main method for exporting different kind of files. First, the
	 * report content (texts only) are exported. The report is created using the
	 * specified template and the generated file is stored at the given path
	 * (including file name). After that, all documents, plans and photos are
	 * exported, if the report specifies it.
	 *
	 * If the export is cancelled, then all already created files are deleted
	 * after the operation (the report is then not available).
	 *
	 * <b>For a successfull execution the report file path must be given.</b>
	 *
	 * @param ph The progress handler
	 * @return null, if successful - any other string in case something failed
	 */
	public String run(ProgressHandler ph) {

		SimpleActionWithReturn cancelAction = () -> {
			//cancelled by user -> delete all created files and return
			Util.delete(rep.getDestinationFile());
			for (File f : files) {
				Util.delete(f);
			}
			return true;
		};

		//do nothing, no destination file was specified
		if (rep.getDestinationFile() == null) {
			// Return values: null on completion (also after a cancel), "ERROR, NO FILE",
			// "INSUFFICIENT LICENSE ERROR" or "no-template-url".
			return "ERROR, NO FILE";
		}

		//show the initial progress message
		ph.progress("Das Protokoll wird erstellt ...");
		int progressCount = 100;

		// The progress budget is 100 for the main document, plus 100 for plans, 50 for documents
		// and 50 for photos. With all three enabled the bar runs to 300: the main document uses
		// 0..99, plans 100..199, documents 200..249 and photos 250..299. If plans are skipped,
		// documents move up to 100..149.
		if (rep.exportPlans && !rep.summaryReport && project.getPlans().size() > 0) {
			progressCount += 100;
		}

		if (rep.includeDocuments) {
			progressCount += 50;
		}

		if (rep.includeImages != CmsReport.ImageExport.NO) {
			progressCount += 50;
		}

		ph.switchToDeterminate(progressCount);

		// The main document must be exported before plans, documents and photos. Its exporter
		// fills locationIds, documentIds and imageIds, which those later phases read.
		if (!rep.exportOnlyPlans) {
			//export the main document
			switch (rep.exportFormat) {
				case PDF_STANDARD:
					if (rep.summaryReport) {
						//simplified PDF summary report (includes observations from multiple projects)
						exportSimplePdfSummary(ph, 0, 99);
					} else {
						//simplified PDF report in standard format
						exportSimplePdf(ph, 0, 99);
					}
					break;
				case PDF_STANDARD2:
					//simplified PDF report in standard format with all open observations
					exportSimplePdf2(ph, 0, 99);
					break;
				case PDF_EXTENDED:
					//extended PDF report
					if (ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL)) {
						return "INSUFFICIENT LICENSE ERROR";
					}
					exportExtendedPdf(ph, 0, 99);
					break;
				case DEMO:
					//just create a demo document using the specified template
					if (rep.templateURL == null) {
						return "no-template-url";
					}
					String file = rep.templateURL.getPath();
					// A demo is only produced for .xlsx templates. The template file is set to
					// null so exportExcel builds from the template URL, and it gets the progress
					// range 0..9. For .docx and .layout templates nothing is written.
					if (file.toLowerCase().endsWith(".xlsx")) {
						if (ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL)) {
							return "INSUFFICIENT LICENSE ERROR";
						}
						rep.templateXlsFile = null;
						exportExcel(ph, 0, 9);
					} else if (file.toLowerCase().endsWith(".docx") || file.toLowerCase().endsWith(".layout")) {
						//nothing is exported for word and layout templates							
					}
					break;
				case PDF_FREE:
					//the structure of this document is being freely designed by the user
					if (ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL)) {
						return "INSUFFICIENT LICENSE ERROR";
					}
					exportFreePdf(ph, 0, 99);
					break;
				case EXCEL:
					//creates a document with all observations and additional information as table
					if (ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL)) {
						return "INSUFFICIENT LICENSE ERROR";
					}
					if (rep.exportV1) {
						exportExcelV1(ph, 0, 100);
					} else {
						exportExcel(ph, 0, 99);
					}

					break;
				case WORD:
					if (ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL)) {
						return "INSUFFICIENT LICENSE ERROR";
					}
					exportWord(ph, 0, 99);
					break;
			}
		}

		// Each later phase starts one above progressFrom and then moves it forward by the width it
		// used. This keeps the ranges back to back, and must stay in step with the budget computed
		// above.
		int progressFrom = 99;
		//export the related plans, if the report wants to export them
		if (!ph.isCancelled() && (rep.exportOnlyPlans || (rep.exportPlans)) && project.getPlans().size() > 0) {
			exportPlans(ph, progressFrom + 1, progressFrom + 100);
			progressFrom += 100;
		}

		//export the related documents, if the report wants to export them
		if (!ph.isCancelled() && !rep.exportOnlyPlans && rep.includeDocuments) {
			exportDocuments(ph, progressFrom + 1, progressFrom + 50);
			progressFrom += 50;
		}

		//export the related images, if the report wants to export them
		if (!ph.isCancelled() && !rep.exportOnlyPlans && rep.includeImages != CmsReport.ImageExport.NO) {
			exportImages(rep.includeImages, ph, progressFrom + 1, progressFrom + 50);
		}

		// Cancellation is only checked between phases, so a running phase always finishes first.
		// On cancel, the destination file and every path recorded in files are deleted, yet the
		// method still returns null.
		if (ph.isCancelled()) {
			cancelAction.execute();
		}

		return null;
	}

	/**
	 * Store the report attributes. This can be used in code to pass a created
	 * report specification to the report export of {@link Exporter}.
	 *
	 * @param rep The report to be executed
	 */
	void setReportSpecification(CmsReport rep) {
		// Replaces the report but keeps the ids and file lists gathered so far.
		this.rep = rep;
	}

}
