/*
 * Exercises the forms window's jobs on a fresh project whose current event is set in setup,
 * because entered form values are stored per event. The fx helper starts the JavaFX toolkit once,
 * runs a callable on the FX thread and waits for its result. Swing panels are driven by click on
 * the event thread. Most tests build a form from the two-item XML, type a value into the editor's
 * first text field and save it with apply. stored then reads the value back from a freshly loaded
 * form, so what is checked is what reached storage. Further tests cover copy and delete through
 * FormListPanel, saving and loading a form file, reloading a changed structure and exporting a
 * form PDF.
 */
package at.grid.themis.application.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.cms.element.CmsElement;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.fx.formeditor.FormEditorFxPanel;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsFormular;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.themis.ontology.report.PdfContentForm;
import at.grid.themis.ontology.report.pdf.PdfLayoutExporter;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openide.windows.TopComponent;

/** Forms window jobs: add, edit (values stored and read back), copy, delete, form PDF with the values, save/load. */
class FormPdfTest {

    /**
     * Item 1 is a heading and item 2 a short text field. The tests type into the editor's first
     * text field and read item "2" back, so item 2 must stay the first field that takes a value.
     */
    static final String XML = "<formular><item type=\"heading1\" id=\"1\"><label>Fenster Nord</label></item>"
            + "<item type=\"shorttext\" id=\"2\"><label>Dichtung</label><value/></item></formular>";

    @TempDir
    File tmp;
    ThemisProject project;
    ScriptedDialogs dialogs;
    CmsEvent event;

    @BeforeEach
    void open() throws Exception {
        TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        project = TestProjects.createProject(tmp, "p");
        // The returned ScriptedDialogs records shown dialog texts, which the delete test checks
        // later.
        dialogs = ScriptedDialogs.install();
        event = (CmsEvent) project.createElement("event");
        event.setAttributeValue("title", "Abnahme");
        event.setAttributeValue("date", "01.12.2026");
        event.save();
        // The editor and stored both pick the form version of this event, so it must be current
        // before any form is entered.
        project.setCurrentEvent(event);
    }

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    /**
     * Platform.startup throws IllegalStateException once the toolkit is running, so that exception
     * is ignored. setImplicitExit(false) keeps the toolkit alive between tests when no window is
     * open. The callable's result or exception is passed back through the future. get waits at
     * most 20 seconds, throws TimeoutException after that, and wraps a callable's exception in
     * ExecutionException.
     */
    static <T> T fx(Callable<T> c) throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // toolkit started by an earlier test
        }
        Platform.setImplicitExit(false);
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(c.call());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        return f.get(20, TimeUnit.SECONDS);
    }

    /** The text fields of the editor's grid, in the order shown. */
    static List<TextField> fields(FormEditorFxPanel p) {
        // Only direct TextField children of the grid count; a field nested in another container is
        // left out, and any change to the editor layout shifts the indices the tests use.
        return ((GridPane) p.getContent()).getChildren().stream().filter(n -> n instanceof TextField)
                .map(n -> (TextField) n).collect(Collectors.toList());
    }

    /** The editor as FormListPanel.editForm opens it for the current event; the value is typed into the form's text field, then "Speichern". */
    void enter(CmsFormular form, String value) throws Exception {
        assertTrue(fx(() -> {
            // The false flag opens the value-entry editor; the add test passes true for the view
            // whose first two fields take the name and the alias.
            FormEditorFxPanel p = new FormEditorFxPanel(form.getCurrentFormHistory(), false);
            p.initialise();
            p.populate();
            fields(p).get(0).setText(value);
            // apply's boolean result is returned from fx, so assertTrue fails when the save is
            // refused.
            return p.apply(null);
        }));
    }

    CmsFormular form(String name, String alias) {
        CmsFormular form = (CmsFormular) project.createElement("form");
        form.setFormName(name);
        form.setFormAlias(alias);
        form.setFormXml(XML);
        form.save();
        return form;
    }

    /** The stored value of item 2 for the current event, read from a freshly loaded form. */
    String stored(CmsFormular form) {
        // Loads the form again by id instead of reusing the given object, so only a value that was
        // written to storage passes. getFormHistory(event) picks the setup event's version.
        CmsFormular f = (CmsFormular) project.loadElement(form.getId(), project.getUser());
        return f.getFormHistory(event).getItemById("2").getValue();
    }

    @Test
    void addNamesTheNewFormInTheManageViewAndStoresIt() throws Exception {
        CmsFormular form = (CmsFormular) project.createElement("form");
        fx(() -> {
            FormEditorFxPanel p = new FormEditorFxPanel(form.getCurrentFormHistory(), true);
            p.initialise();
            p.populate();
            fields(p).get(0).setText("Brandschutztür");
            fields(p).get(1).setText("tuer");
            p.apply(null); // "Übernehmen" leaves the manage view
            return p.apply(null); // "Speichern"
        });
        // The alias typed into the second field is the lookup key, so finding the form and
        // matching its name shows both fields were stored.
        CmsFormular f = project.getFormByAlias("tuer");
        assertEquals("Brandschutztür", f.getFormName());
    }

    @Test
    void editStoresTheEnteredValuesForTheCurrentEventAndReadsThemBack() throws Exception {
        CmsFormular form = form("Fensterprüfung", "fenster");
        enter(form, "spröde");
        assertEquals("spröde", stored(form));
        // a second edit of the same event's version overwrites the stored value
        enter((CmsFormular) project.loadElement(form.getId(), project.getUser()), "getauscht");
        assertEquals("getauscht", stored(form));
        // A single history after two edits shows the second edit reused the event's version
        // instead of adding a new one.
        assertEquals(1, ((CmsFormular) project.loadElement(form.getId(), project.getUser())).getFormHistories().size());
    }

    @Test
    void editStoresTheValueOfAFieldWhoseStructureHasNoValueElement() throws Exception {
        // a structure written by hand or loaded from a file: the text field has no <value/> yet
        CmsFormular form = (CmsFormular) project.createElement("form");
        form.setFormName("Türprüfung");
        form.setFormAlias("tuer");
        // Removing "<value/>" leaves item 2 without a value element, so saving must create one for
        // the typed text to be stored.
        form.setFormXml(XML.replace("<value/>", ""));
        form.save();
        enter(form, "klemmt");
        assertEquals("klemmt", stored(form));
    }

    /**
     * Looks up the button field on the calling thread, then clicks on the event thread.
     * IllegalAccessException is wrapped because the Runnable cannot throw it.
     */
    static void click(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((AbstractButton) f.get(o)).doClick();
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
    }

    List<Long> formIds() {
        // Counts forms through a basic search on element type "form", so the result comes from
        // storage, not from the panel's list.
        return new CmsBasicSearch(project, project.getUser(), "form").search().getResultIds();
    }

    @Test
    void copyTakesTheStructureWithoutValuesAndDeleteRemovesTheSelectedForms() throws Exception {
        CmsFormular form = form("Fensterprüfung", "fenster");
        enter(form, "spröde");
        FormListPanel[] p = new FormListPanel[1];
        // The one-element array lets the lambda hand back the panel, which is built on the event
        // thread like other Swing components.
        SwingUtilities.invokeAndWait(() -> p[0] = new FormListPanel(new TopComponent(), false));
        try {
            click(p[0], "chkSelection");
            click(p[0], "btnCopy");
            assertEquals(2, formIds().size());
            // The copy gets the alias "fenster1". It must carry the same XML but no histories, so
            // the value entered for the original is not copied.
            CmsFormular copy = project.getFormByAlias("fenster1");
            assertEquals(XML, copy.getFormXml());
            assertTrue(copy.getFormHistories().isEmpty());

            click(p[0], "chkSelection");
            // The delete must leave no forms, so the second click on the selection box must select
            // both the original and its copy.
            click(p[0], "btnDelete");
            assertEquals(0, formIds().size());
            // The original form's confirmation text must be among the recorded dialogs; the full
            // list is printed if it is missing.
            assertTrue(dialogs.shown.contains("Formular 'Fensterprüfung' löschen?"), dialogs.shown.toString());
        } finally {
            // Unregistering in finally detaches the panel from ScriptedDialogs even when an
            // assertion fails.
            ScriptedDialogs.unregister(p[0]);
        }
    }

    @Test
    void savedFormFileLoadsBackWithItsStructure() throws Exception {
        CmsFormular form = form("Fensterprüfung", "fenster");
        enter(form, "spröde");
        // what the action menu's "save" and "load" do with the chosen file
        File file = new File(tmp, "formular.themis");
        // The file holds only content: the form and its filter ids. The form is removed
        // afterwards, so loading must recreate it from the file.
        ThemisFile out = new ThemisFile().setAsContentOnly();
        out.addContent(form.getId());
        out.addContent(form.getFilterIds());
        out.saveToFile(file, false);
        CmsElement.remove(project, form.getId(), project.getUser());
        assertNull(project.getFormByAlias("fenster"));

        ThemisFile in = new ThemisFile();
        in.setAsContentOnly();
        in.loadFromFile(file, true);
        CmsFormular loaded = project.getFormByAlias("fenster");
        assertEquals("Fensterprüfung", loaded.getFormName());
        assertEquals(XML, loaded.getFormXml());
    }

    @Test
    void loadedStructureReachesTheCurrentVersionWithItsValues() throws Exception {
        CmsFormular form = form("Fensterprüfung", "fenster");
        enter(form, "spröde");
        // "Struktur laden" of the action menu stores the new structure in the selected form
        form = (CmsFormular) project.loadElement(form.getId(), project.getUser());
        // Adds item 3 to the stored structure, while the event's version still holds only the
        // value for item 2.
        form.setFormXml(XML.replace("</formular>", "<item type=\"shorttext\" id=\"3\"><label>Beschlag</label><value/></item></formular>"));
        form.save();
        CmsFormular f = form;
        // the editor's "Formularstruktur neu laden" takes the values into the new structure, then "Speichern"
        assertTrue(fx(() -> {
            FormEditorFxPanel p = new FormEditorFxPanel(f.getCurrentFormHistory(), false);
            p.initialise();
            p.populate();
            // The reload button is found by its tooltip among buttons inside HBox children of the
            // grid. get throws NoSuchElementException if no such button exists.
            Button reload = (Button) ((GridPane) p.getContent()).getChildren().stream().filter(n -> n instanceof HBox)
                    .flatMap(n -> ((HBox) n).getChildren().stream())
                    .filter(n -> n instanceof Button && ((Button) n).getTooltip() != null
                            && "Formularstruktur neu laden".equals(((Button) n).getTooltip().getText()))
                    .findFirst().get();
            reload.fire();
            // After the reload, the first field keeps the value for item 2 and a second field
            // appears for the new item 3.
            assertEquals("spröde", fields(p).get(0).getText());
            fields(p).get(1).setText("lose");
            return p.apply(null);
        }));
        // Both values must reach storage: item 2 keeps its earlier value and item 3 gets the new
        // one.
        assertEquals("spröde", stored(form));
        CmsFormular loaded = (CmsFormular) project.loadElement(form.getId(), project.getUser());
        assertEquals("lose", loaded.getFormHistory(event).getItemById("3").getValue());
    }

    @Test
    void formPdfShowsTheFormOfTheCurrentEventWithItsValues() throws Exception {
        CmsFormular form = form("Fensterprüfung", "fenster");
        enter(form, "spröde, tauschen");

        // the report FormListPanel.saveAsPdf builds for the selected form
        CmsReport rep = new CmsReport();
        rep.event = project.getSelectionManager().getCurrentEvent();
        // A free PDF layout with filter content and no plans; the template layout below holds only
        // the form content, so the form is the only content of the PDF.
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
        // PDFBox extracts the page text. The checks look for the heading label, the field label
        // and the entered value, which contains a comma and must appear in one piece.
        try (PDDocument d = PDDocument.load(file)) {
            text = new PDFTextStripper().getText(d);
        }
        assertTrue(text.contains("Fenster Nord"), text);
        assertTrue(text.contains("Dichtung") && text.contains("spröde, tauschen"), text);
    }
}
