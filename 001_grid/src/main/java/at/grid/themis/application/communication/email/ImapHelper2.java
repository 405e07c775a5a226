/*
 * Builds a PDF report of the project's selected observations and writes it into the project's temp
 * folder. The single static method first returns silently when the license denies the action for a
 * missing project or for a viewer. It then shows a warning and returns when no observation is
 * selected. Only after both checks does it assemble a fixed page layout into a new CmsReport and
 * hand that report to PdfLayoutExporter. The export goes to a file named after the current epoch
 * milliseconds, and the file is neither returned nor passed on.
 */
package at.grid.themis.application.communication.email;

import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.report.PdfContentHeading1;
import at.grid.themis.ontology.report.PdfContentPagebreak;
import at.grid.themis.ontology.report.PdfContentParagraph;
import at.grid.themis.ontology.report.PdfContentSignature;
import at.grid.themis.ontology.report.PdfContentStandardTable;
import at.grid.themis.ontology.report.PdfContentStandardTableOpen;
import at.grid.themis.ontology.report.PdfContentTitlepage;
import at.grid.themis.ontology.report.pdf.PdfLayoutExporter;

import java.io.File;
import java.util.Date;
import java.util.ResourceBundle;

public class ImapHelper2 {

  public static void sendEmail() {
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/email/Bundle");

    // Both license checks come before the selection check, so a denied user returns without ever
    // seeing the selection warning.
    if (ThemisLicense.isActionDeniedForNoProject(ThemisApplication.getInstance())
            || ThemisLicense.isActionDeniedForViewer(ThemisApplication.getInstance())) {
      return;
    }

    if (!project.getSelectionManager().hasSelectedObservationIds()) {
      Dialogs.getInstance().showWarningDialog(bundle.getString("SendEmailAction.selectObs.text"));
      return;
    }

    CmsReport rep = new CmsReport();
    rep.exportImages = CmsReport.ImageIntegration.ALL;
    rep.planIconSize = 30;
    // The layout is cleared so that only the pages added below appear, in this order. The
    // signature section is appended only when the report says it has a signature.
    rep.templatePdfLayout.clear();
    rep.templatePdfLayout.add(new PdfContentTitlepage());
    rep.templatePdfLayout.add(new PdfContentHeading1().setText("Kontrollen und Feststellungen"));
    rep.templatePdfLayout.add(new PdfContentStandardTable());
    rep.templatePdfLayout.add(new PdfContentPagebreak());
    rep.templatePdfLayout.add(new PdfContentHeading1().setText("Offene Mängel und Aufgaben"));
    rep.templatePdfLayout.add(new PdfContentStandardTableOpen());
    rep.templatePdfLayout.add(new PdfContentPagebreak());
    if (rep.hasSignature()) {
      rep.templatePdfLayout.add(new PdfContentHeading1().setText("Unterschriften"));
      rep.templatePdfLayout.add(new PdfContentParagraph().setText("Dieser Bericht wurde in bestem Wissen und Gewissen angefertigt und wird als vollständig bestätigt."));
      rep.templatePdfLayout.add(new PdfContentSignature());
    }

    // Limits the report to the current selection, which the check above guarantees is not empty.
    rep.contentType = CmsReport.Content.SELECTION;

    rep.exportImages = CmsReport.ImageIntegration.ALL;
    rep.planIconSize = 30;

    PdfLayoutExporter pdf = new PdfLayoutExporter(rep);
    File folder = project.getTempfileLocation();
    // Names come out as digits plus .pdf, for example 1234567890123.pdf.
    String filename = Long.toString(new Date().getTime()) + ".pdf";
    File pdffile = new File(folder, filename);
    pdf.exportToPdf(pdffile, rep, project.getUser());
  }

}
