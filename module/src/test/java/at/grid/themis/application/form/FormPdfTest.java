package at.grid.themis.application.form;

import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsFormular;
import at.grid.themis.ontology.element.CmsFormularHistory;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.themis.ontology.report.PdfContentForm;
import at.grid.themis.ontology.report.pdf.PdfLayoutExporter;

import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Form PDF of the forms list (FormListPanel.saveAsPdf): a free-layout report holding one filled form. */
class FormPdfTest {

    @TempDir
    File tmp;
    ThemisProject project;

    @BeforeEach
    void open() throws Exception {
        TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        project = TestProjects.createProject(tmp, "p");
        ScriptedDialogs.install();
    }

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    @Test
    void formPdfShowsTheFormOfTheCurrentEventWithItsValues() throws Exception {
        CmsEvent event = (CmsEvent) project.createElement("event");
        event.setAttributeValue("title", "Abnahme");
        event.setAttributeValue("date", "01.12.2026");
        event.save();
        project.setCurrentEvent(event);

        // a form with a filled history for the current event, stored as a .themis import stores them (the form
        // editor's own save does not store the history yet, see the report)
        CmsFormular form = (CmsFormular) project.createElement("form");
        form.setFormName("Fensterprüfung");
        form.setFormAlias("fenster");
        form.setFormXml("<formular><item type=\"heading1\" id=\"1\"><label>Fenster Nord</label></item>"
                + "<item type=\"shorttext\" id=\"2\"><label>Dichtung</label></item></formular>");
        CmsFormularHistory fh = (CmsFormularHistory) project.createElement("formhistory");
        fh.setEvent(event);
        fh.setFormContent(form.getFormXml());
        fh.getItemById("2").setValue("spröde, tauschen");
        fh.save();
        form.getRelationAttribute("histories").add(fh);
        form.save();

        // the report FormListPanel.saveAsPdf builds for the selected form
        CmsReport rep = new CmsReport();
        rep.event = project.getSelectionManager().getCurrentEvent();
        rep.exportFormat = CmsReport.ReportFormat.PDF_FREE;
        rep.contentType = CmsReport.Content.FILTER;
        rep.exportPlans = false;
        PdfContentForm pdfForm = new PdfContentForm();
        pdfForm.setForm(project.getFormByAlias("fenster"));
        rep.templatePdfLayout.clear();
        rep.templatePdfLayout.add(pdfForm);
        File file = new File(tmp, "formular.pdf");
        new PdfLayoutExporter(rep).exportToPdf(file, rep, project.getUser(), null, 0, 10);

        String text;
        try (PDDocument d = PDDocument.load(file)) {
            text = new PDFTextStripper().getText(d);
        }
        assertTrue(text.contains("Fenster Nord"), text);
        assertTrue(text.contains("Dichtung") && text.contains("spröde, tauschen"), text);
    }
}
