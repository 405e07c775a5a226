package at.grid.themis.application.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.report.layout.LayoutTableEditor2;
import at.grid.themis.fx.signature.old.SignatureManagementFxPanel;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.themis.ontology.report.PdfContentHeaderEvent;
import at.grid.themis.ontology.report.PdfContentHeaderProjectImage;
import at.grid.themis.ontology.report.PdfContentHeading1;
import at.grid.themis.ontology.report.PdfContentSignature;
import at.grid.themis.ontology.report.PdfContentTable;
import at.grid.themis.ontology.report.ReportTableLayout;
import at.grid.themis.ontology.signature.ThemisSignature;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.Util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.JTextField;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.openide.util.NbBundle;

/** Reports of the report dialog (Exporter.run): PDF variants, Excel and Word from templates, photos and plans beside. */
class ReportJobsTest {

    @TempDir
    File tmp;
    ThemisApplication app;
    ThemisProject project;
    ScriptedDialogs dialogs;
    CmsEvent event;
    File out;

    @BeforeEach
    void open() throws Exception {
        app = TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        project = TestProjects.createProject(tmp, "p");
        dialogs = ScriptedDialogs.install();

        event = (CmsEvent) project.createElement("event");
        event.setAttributeValue("title", "Begehung Nord");
        event.setAttributeValue("date", Util.formatDate(new Date(), Util.DATE_READ, app.getTimeZone()));
        event.save();
        project.setCurrentEvent(event);

        BufferedImage img = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        img.getGraphics().fillRect(10, 10, 60, 40);
        File photo = new File(tmp, "foto.jpg");
        ImageIO.write(img, "jpg", photo);
        for (int i = 1; i <= 2; i++) {
            CmsLocation loc = project.createLocation(0);
            loc.setAttributeValue("title", "Raum " + i);
            loc.save();
            CmsObservation obs = project.createObservation(loc);
            obs.getKeyAttribute("type").setValue(1L);
            obs.setAttributeValue("title", "Riss " + i);
            obs.setAttributeValue("description", "Riss in der Wand " + i);
            obs.getUploadAttribute("files").addUpload(photo);
            obs.save();
            loc.save();
        }
        out = new File(tmp, "berichte");
        out.mkdirs();
        app.getSettings().getFolderReportOutput().setValue(out.getAbsolutePath());
    }

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    private CmsReport report(CmsReport.ReportFormat format) {
        CmsReport rep = (CmsReport) project.createElement("report");
        rep.exportFormat = format;
        rep.exportFolder = out;
        rep.exportFilename = "bericht";
        rep.exportCreateSubfolder = false;
        rep.protTitel = "Prüfbericht 7";
        rep.contentType = CmsReport.Content.EVENT;
        rep.event = event;
        return rep;
    }

    private static String pdfText(File f) throws Exception {
        try (PDDocument d = PDDocument.load(f)) {
            return new PDFTextStripper().getText(d);
        }
    }

    @Test
    void reportDialogRefusesAnExportWithoutFileName() throws Exception {
        ReportPanel panel = new ReportPanel();
        panel.populate(new DefaultProgressHandler());

        assertFalse(panel.exportReport());
        assertEquals(List.of(NbBundle.getMessage(ReportPanel.class, "ReportWizard.defineNameExportFile.text")), dialogs.shown);
        assertEquals(0, out.list().length);
        // the labels name their own fields (author, distribution list, content buttons, file name)
        List<String> labels = new ArrayList<>();
        for (String l : new String[]{"jLabel2", "jLabel3", "jLabel34", "jLabel9"}) {
            Field f = ReportPanel.class.getDeclaredField(l);
            f.setAccessible(true);
            labels.add(((javax.swing.JLabel) f.get(panel)).getText());
        }
        assertEquals(List.of("Verfasser:", "Kontakte Verteiler:", "Inhalt setzen:", "Dateiname:"), labels);
    }

    @Test
    @Timeout(60)
    void reportDialogWritesTheReportIntoASubfolderAndReportsTheResult() throws Exception {
        // the result dialog after the export ("Ordner anzeigen" / "OK") is answered with OK by ScriptedDialogs
        app.getSettings().setReportOutputWithSubfolder(true);

        ReportPanel panel = new ReportPanel();
        panel.populate(new DefaultProgressHandler());
        Field name = ReportPanel.class.getDeclaredField("fldExportName");
        name.setAccessible(true);
        ((JTextField) name.get(panel)).setText("dialog");

        assertTrue(panel.exportReport());
        assertTrue(pdfText(new File(out, "dialog/dialog.pdf")).contains("Raum 2"));
        assertEquals(1, dialogs.shown.size(), dialogs.shown.toString());
    }

    @Test
    void standardPdfListsTheEventsObservationsAndExportsThePhotosBeside() throws Exception {
        CmsReport rep = report(CmsReport.ReportFormat.PDF_STANDARD);
        rep.includeImages = CmsReport.ImageExport.NUMBER;

        assertNull(new Exporter(project, rep).run(new DefaultProgressHandler()));

        String text = pdfText(new File(out, "bericht.pdf"));
        assertTrue(text.contains("Prüfbericht 7"), text);
        assertTrue(text.contains("Begehung Nord"), text);
        assertTrue(text.contains("Raum 1") && text.contains("Raum 2"), text);
        assertTrue(text.contains("Riss in der Wand 2"), text);
        // header and footer of the default page setup use the version-4 placeholder names
        assertTrue(text.contains("erstellt mit THEMIS-Software am " + Util.formatDate(new Date(), Util.DATE_READ, app.getTimeZone())), text);
        String[] photos = new File(out, "bericht_fotos").list();
        assertEquals(2, photos == null ? 0 : photos.length);
    }

    @Test
    void openItemsAndPeriodPdfsAddTheirSections() throws Exception {
        assertNull(new Exporter(project, report(CmsReport.ReportFormat.PDF_STANDARD_OPEN)).run(new DefaultProgressHandler()));
        assertTrue(pdfText(new File(out, "bericht.pdf")).contains("Offene Punkte aus früheren Begehungen"));

        CmsReport rep = report(CmsReport.ReportFormat.PDF_EXTENDED);
        rep.exportFilename = "periode";
        assertNull(new Exporter(project, rep).run(new DefaultProgressHandler()));
        String text = pdfText(new File(out, "periode.pdf"));
        assertTrue(text.contains("Jahresübersicht") && text.contains("Kontaktliste"), text);
        assertTrue(text.contains("Begehung Nord"), text);
    }

    @Test
    void freeLayoutPdfFillsATableLayoutAndAnEmptyLayoutWritesNoFile() throws Exception {
        ReportTableLayout t = (ReportTableLayout) project.createElement("reporttable");
        t.setName("maengel");
        t.setRowCol(2, 2);
        t.setHeaderRowCount(1);
        t.getRow(0).getCellByIndex(0).setContent("Ort");
        t.getRow(0).getCellByIndex(1).setContent("Beobachtung");
        t.getRow(1).getCellByIndex(0).setContent("#!#obs.location-title#!#");
        t.getRow(1).getCellByIndex(1).setContent("#!#obs.observation-title#!#");
        t.save();

        CmsReport rep = report(CmsReport.ReportFormat.PDF_FREE);
        rep.templatePdfLayout.add(new PdfContentHeading1().setText("Mängelliste"));
        PdfContentTable table = new PdfContentTable();
        table.setLayoutName("maengel");
        rep.templatePdfLayout.add(table);
        assertNull(new Exporter(project, rep).run(new DefaultProgressHandler()));
        String text = pdfText(new File(out, "bericht.pdf"));
        assertTrue(text.contains("Mängelliste") && text.contains("Beobachtung"), text);
        assertTrue(text.contains("Riss 1") && text.contains("Raum 2"), text);

        CmsReport empty = report(CmsReport.ReportFormat.PDF_FREE);
        empty.exportFilename = "leer";
        new Exporter(project, empty).run(new DefaultProgressHandler());
        assertFalse(new File(out, "leer.pdf").exists());
        assertTrue(dialogs.shown.contains("error.report-pdf-generation"), dialogs.shown.toString());
    }

    @Test
    void freeLayoutTablePrintsAnObservationTitleWithADollarSign() throws Exception {
        CmsLocation loc = project.createLocation(0);
        loc.save();
        CmsObservation obs = project.createObservation(loc);
        obs.getKeyAttribute("type").setValue(1L);
        obs.setAttributeValue("title", "Schaden ca. 500 $");
        obs.save();
        loc.save();
        ReportTableLayout t = (ReportTableLayout) project.createElement("reporttable");
        t.setName("kosten");
        t.setRowCol(1, 1);
        t.getRow(0).getCellByIndex(0).setContent("#!#obs.observation-title#!#");
        t.save();

        CmsReport rep = report(CmsReport.ReportFormat.PDF_FREE);
        PdfContentTable table = new PdfContentTable();
        table.setLayoutName("kosten");
        rep.templatePdfLayout.add(table);
        assertNull(new Exporter(project, rep).run(new DefaultProgressHandler()));
        String text = pdfText(new File(out, "bericht.pdf"));
        assertTrue(text.contains("Schaden ca. 500 $") && text.contains("Riss 1"), text);
        assertTrue(dialogs.shown.isEmpty(), dialogs.shown.toString());
    }

    @Test
    void freeLayoutPrintsTheProjectAndEventHeaders() throws Exception {
        CmsReport rep = report(CmsReport.ReportFormat.PDF_FREE);
        rep.templatePdfLayout.add(new PdfContentHeaderProjectImage());
        rep.templatePdfLayout.add(new PdfContentHeaderEvent());
        assertNull(new Exporter(project, rep).run(new DefaultProgressHandler()));
        String text = pdfText(new File(out, "bericht.pdf"));
        assertTrue(text.contains("Information zum Projekt") && text.contains("Information zum Ereignis"), text);
        assertTrue(text.contains("Begehung Nord"), text);
        assertTrue(dialogs.shown.isEmpty(), dialogs.shown.toString());
    }

    /** A standard PDF report that also exports the plan "EG" (400x300 image) in the given format. */
    private CmsReport planReport(CmsReport.PlanFormat format) throws Exception {
        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        File planImage = new File(tmp, "plan.jpg");
        ImageIO.write(img, "jpg", planImage);
        CmsPlan plan = project.createPlan(0);
        plan.setAttributeValue("title", "EG");
        plan.save();
        plan.addPlanFile(planImage, null, null, new Date());
        plan.save();

        CmsReport rep = report(CmsReport.ReportFormat.PDF_STANDARD);
        rep.exportPlans = true;
        rep.exportEmptyPlans = true;
        rep.exportPlanFormat = format;
        return rep;
    }

    @Test
    void plansAreExportedBesideTheReportAsOnePdf() throws Exception {
        CmsReport rep = planReport(CmsReport.PlanFormat.SINGLEPDF);
        assertNull(new Exporter(project, rep).run(new DefaultProgressHandler()));

        try (PDDocument d = PDDocument.load(new File(out, "bericht_plan.pdf"))) {
            assertEquals(1, d.getNumberOfPages());
        }
    }

    @Test
    void cancellingDuringThePlanExportLeavesNoPlanPdf() throws Exception {
        CmsReport rep = planReport(CmsReport.PlanFormat.MULTIPLEPDF);
        // the user cancels while the plan is being exported
        DefaultProgressHandler cancelledAtPlan = new DefaultProgressHandler() {
            boolean cancelled;

            @Override
            public void progress(String t, int step) {
                cancelled |= t.startsWith("Plan '");
            }

            @Override
            public boolean isCancelled() {
                return cancelled;
            }
        };
        assertNull(new Exporter(project, rep).run(cancelledAtPlan));

        assertEquals(List.of(), List.of(out.list()));
    }

    @Test
    void summaryReportKeepsTheOpenProjectOpenAndExportsItsPlansBeside() throws Exception {
        CmsReport rep = planReport(CmsReport.PlanFormat.SINGLEPDF);
        rep.summaryReport = true;
        rep.projects = new ArrayList<>(List.of(project.getThemisFolder()));
        dialogs.option = 0; // "close project" in the close question
        assertNull(new Exporter(project, rep).run(new DefaultProgressHandler()));

        assertTrue(project.isOpen());
        assertTrue(new File(out, "bericht.pdf").isFile());
        try (PDDocument d = PDDocument.load(new File(out, "bericht_plan.pdf"))) {
            assertEquals(1, d.getNumberOfPages());
        }
    }

    @Test
    void documentsOfTheListedObservationsAreCopiedBesideTheReport() throws Exception {
        File pdf = new File(tmp, "pruefprotokoll.pdf");
        java.nio.file.Files.writeString(pdf.toPath(), "Protokoll");
        at.grid.themis.ontology.element.CmsInfo info = (at.grid.themis.ontology.element.CmsInfo) project.createElement("info");
        info.setAttributeValue("title", "Prüfprotokoll");
        info.getUploadAttribute("files").addUpload(pdf);
        assertTrue(info.save(), info.getStatusmessage());
        CmsLocation loc = project.createLocation(0);
        loc.setAttributeValue("title", "Raum 3");
        loc.save();
        CmsObservation obs = project.createObservation(loc);
        obs.getKeyAttribute("type").setValue(1L);
        obs.setAttributeValue("title", "Riss 3");
        obs.getRelationAttribute("infos").add(info);
        assertTrue(obs.save(), obs.getStatusmessage());
        loc.save();

        CmsReport rep = report(CmsReport.ReportFormat.PDF_STANDARD);
        rep.includeDocuments = true;
        assertNull(new Exporter(project, rep).run(new DefaultProgressHandler()));

        assertEquals("Protokoll", java.nio.file.Files.readString(new File(out, "bericht_dokumente/pruefprotokoll.pdf").toPath()));
    }

    @Test
    void aSavedFreeLayoutWithSignaturesIsReloadedAndPrintsTheSigners() throws Exception {
        CmsReport rep = report(CmsReport.ReportFormat.PDF_FREE);
        rep.templatePdfLayout.add(new PdfContentHeading1().setText("Abnahme"));
        rep.templatePdfLayout.add(new PdfContentSignature());
        BufferedImage sig = new BufferedImage(200, 60, BufferedImage.TYPE_INT_RGB);
        sig.getGraphics().drawLine(10, 30, 190, 40);
        rep.signatures.add(new ThemisSignature("Max Muster", "Bauleitung", sig));
        assertTrue(rep.save());

        CmsReport loaded = (CmsReport) project.loadElement(rep.getId(), project.getUser());
        assertEquals(2, loaded.templatePdfLayout.size());
        assertTrue(loaded.templatePdfLayout.get(1) instanceof PdfContentSignature);
        assertEquals("Bauleitung", loaded.getSignature(0).getFunction());

        rep.exportFilename = "abnahme";
        assertNull(new Exporter(project, rep).run(new DefaultProgressHandler()));
        String text = pdfText(new File(out, "abnahme.pdf"));
        assertTrue(text.contains("Abnahme") && text.contains("Max Muster (Bauleitung)"), text);
    }

    @Test
    void signatureListOfTheReportDialogAddsNamedSignersAndReportsALoneEmptyEntryAsNone() throws Exception {
        // what THEMIS.getSignatures shows for the report's signatures (ReportPanel)
        new javafx.embed.swing.JFXPanel();
        java.util.concurrent.CompletableFuture<List<List<ThemisSignature>>> result = new java.util.concurrent.CompletableFuture<>();
        javafx.application.Platform.runLater(() -> {
            try {
                ArrayList<ThemisSignature> given = new ArrayList<>(List.of(new ThemisSignature("Max Muster", "Bauleitung")));
                SignatureManagementFxPanel panel = new SignatureManagementFxPanel(given);
                panel.initialise();
                java.lang.reflect.Method add = SignatureManagementFxPanel.class.getDeclaredMethod("addSignature");
                add.setAccessible(true);
                add.invoke(panel);
                Field root = SignatureManagementFxPanel.class.getDeclaredField("root");
                root.setAccessible(true);
                javafx.scene.layout.VBox detail = (javafx.scene.layout.VBox) ((javafx.scene.layout.HBox) root.get(panel)).getChildren().get(1);
                List<javafx.scene.control.TextField> fields = new ArrayList<>();
                for (javafx.scene.Node n : ((javafx.scene.layout.GridPane) detail.getChildren().get(0)).getChildren()) {
                    if (n instanceof javafx.scene.control.TextField) {
                        fields.add((javafx.scene.control.TextField) n);
                    }
                }
                fields.get(0).setText("Anna Prüfer");
                fields.get(1).setText("Sachverständige");
                panel.apply(null);

                SignatureManagementFxPanel empty = new SignatureManagementFxPanel();
                empty.initialise();
                empty.apply(null);
                result.complete(List.of(new ArrayList<>(panel.getSignatures()), empty.getSignatures()));
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        List<List<ThemisSignature>> sigs = result.get(30, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(2, sigs.get(0).size());
        assertEquals("Max Muster", sigs.get(0).get(0).getName());
        assertEquals("Anna Prüfer", sigs.get(0).get(1).getName());
        assertEquals("Sachverständige", sigs.get(0).get(1).getFunction());
        assertTrue(sigs.get(1).isEmpty());
    }

    @Test
    void tableLayoutEditorPutsTheChosenPlaceholderIntoTheFocusedCellAndRefusesANameInUse() throws Exception {
        String[] content = new String[1];
        javax.swing.SwingUtilities.invokeAndWait(() -> {
            try {
                LayoutTableEditor2 ed = new LayoutTableEditor2("maengel");
                ed.setForbiddenNames(new ArrayList<>(List.of("liste")));
                ((javax.swing.JButton) editorField(ed, "btnAddRowBelow")).doClick();
                ((javax.swing.JButton) editorField(ed, "btnAddColRight")).doClick();
                ReportTableLayout layout = ed.getTableLayout();
                at.grid.themis.ontology.report.LayoutCell cell = layout.getRow(0).getCellByIndex(0);
                // clicking into the cell: its editor becomes the target of the placeholder
                javax.swing.JEditorPane pane = ((java.util.Map<?, javax.swing.JEditorPane>) editorField(ed, "editorPanes")).get(cell);
                for (java.awt.event.FocusListener l : pane.getFocusListeners()) {
                    l.focusGained(new java.awt.event.FocusEvent(pane, java.awt.event.FocusEvent.FOCUS_GAINED));
                }
                JTextField filter = (JTextField) editorField(ed, "fldPlaceholderFilter");
                filter.setText("observation-title");
                filter.postActionEvent();
                @SuppressWarnings("unchecked")
                javax.swing.JList<at.grid.themis.ontology.report.PlaceholderReference> list =
                        (javax.swing.JList<at.grid.themis.ontology.report.PlaceholderReference>) editorField(ed, "lstPlaceholder");
                for (int i = 0; i < list.getModel().getSize(); i++) {
                    if ("obs.observation-title".equals(list.getModel().getElementAt(i).getPlaceholderText())) {
                        list.setSelectedIndex(i);
                    }
                }
                ((javax.swing.JButton) editorField(ed, "btnAddPlaceholder")).doClick();
                content[0] = cell.getContent();

                ((JTextField) editorField(ed, "fldName")).setText("liste");
                ((javax.swing.JButton) editorField(ed, "btnCloseSave")).doClick();
                assertFalse(ed.doSave());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(content[0] != null && content[0].contains("#!#obs.observation-title#!#"), content[0]);
        assertEquals(List.of("error.layouttableeditor.nameInUse"), dialogs.shown);
    }

    private static Object editorField(LayoutTableEditor2 ed, String name) throws Exception {
        Field f = LayoutTableEditor2.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(ed);
    }

    @Test
    void layoutEditorStoresTheChangedFormatAndContentListWhenApplied() throws Exception {
        ReportTableLayout t = (ReportTableLayout) project.createElement("reporttable");
        t.setName("liste");
        t.setRowCol(1, 1);
        t.getRow(0).getCellByIndex(0).setContent("#!#obs.observation-title#!#");
        t.save();
        CmsReport rep = report(CmsReport.ReportFormat.PDF_STANDARD);
        rep.setLayoutName("Mängelbericht");
        PdfContentTable table = new PdfContentTable();
        table.setLayoutName("liste");
        rep.templatePdfLayout.add(new PdfContentHeading1().setText("Liste"));
        rep.templatePdfLayout.add(table);
        rep.save();

        ReportLayoutEditorPanel editor = new ReportLayoutEditorPanel(rep, null);
        editor.populate(new DefaultProgressHandler());
        // "Freies Layout" chosen and the heading taken out of the content list
        ((javax.swing.JComboBox<?>) layoutEditorField(editor, "fldExportPdfLayout")).setSelectedIndex(3);
        ((javax.swing.JList<?>) layoutEditorField(editor, "lstPdfContent")).setSelectedIndex(0);
        ((javax.swing.JButton) layoutEditorField(editor, "btnDeleteTableLayout1")).doClick();
        // a cell of the stored table layout edited (LayoutTableEditor2 writes into the listed layout)
        @SuppressWarnings("unchecked")
        javax.swing.JList<ReportTableLayout> tables = (javax.swing.JList<ReportTableLayout>) layoutEditorField(editor, "lstTableLayout");
        tables.getModel().getElementAt(0).getRow(0).getCellByIndex(0).setContent("#!#obs.observation-number#!#");
        editor.apply();

        CmsReport loaded = (CmsReport) project.loadElement(rep.getId(), project.getUser());
        assertEquals("Mängelbericht", loaded.getLayoutName());
        assertEquals(CmsReport.ReportFormat.PDF_FREE, loaded.exportFormat);
        assertEquals(1, loaded.templatePdfLayout.size());
        assertEquals("liste", ((PdfContentTable) loaded.templatePdfLayout.get(0)).getLayoutName());
        assertTrue(project.hasReportTableLayout("liste"));
        ReportTableLayout t2 = (ReportTableLayout) project.loadElement(t.getId(), project.getUser());
        assertEquals("#!#obs.observation-number#!#", t2.getRow(0).getCellByIndex(0).getContent());
    }

    @Test
    void tableLayoutManagerDeletesTheSelectedLayoutFromTheProject() throws Exception {
        saveTableLayout("alt");

        clickOnLayout("alt", "btnDeleteTableLayout");

        assertFalse(project.hasReportTableLayout("alt"));
    }

    @Test
    void tableLayoutManagerGivesACopiedLayoutANameOfItsOwn() throws Exception {
        saveTableLayout("alt");

        clickOnLayout("alt", "btnCopyTableLayout");

        assertEquals(1, project.getReportTableNames().stream().filter("alt"::equals).count());
        assertTrue(project.hasReportTableLayout("alt (2)"));
    }

    /** Saves a one-cell table layout of the given name in the open project. */
    private void saveTableLayout(String name) {
        ReportTableLayout t = (ReportTableLayout) project.createElement("reporttable");
        t.setName(name);
        t.setRowCol(1, 1);
        t.save();
    }

    /** Selects the named layout in a stand-alone table layout manager and clicks the given button. */
    private static void clickOnLayout(String name, String button) throws Exception {
        ReportTableLayoutManagerPanel panel = new ReportTableLayoutManagerPanel(null);
        Field list = ReportTableLayoutManagerPanel.class.getDeclaredField("lstTableLayout");
        list.setAccessible(true);
        @SuppressWarnings("unchecked")
        javax.swing.JList<ReportTableLayout> layouts = (javax.swing.JList<ReportTableLayout>) list.get(panel);
        for (int i = 0; i < layouts.getModel().getSize(); i++) {
            if (name.equals(layouts.getModel().getElementAt(i).getName())) {
                layouts.setSelectedIndex(i);
            }
        }
        Field b = ReportTableLayoutManagerPanel.class.getDeclaredField(button);
        b.setAccessible(true);
        ((javax.swing.JButton) b.get(panel)).doClick();
    }

    @Test
    void layoutEditorDeletesTheSelectedTableLayoutFromTheProject() throws Exception {
        saveTableLayout("alt");

        ReportLayoutEditorPanel editor = new ReportLayoutEditorPanel(report(CmsReport.ReportFormat.PDF_FREE), null);
        editor.populate(new DefaultProgressHandler());
        ((javax.swing.JList<?>) layoutEditorField(editor, "lstTableLayout")).setSelectedIndex(0);
        ((javax.swing.JButton) layoutEditorField(editor, "btnDeleteTableLayout")).doClick();

        assertFalse(project.hasReportTableLayout("alt"));
    }

    private static Object layoutEditorField(ReportLayoutEditorPanel ed, String name) throws Exception {
        Field f = ReportLayoutEditorPanel.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(ed);
    }

    @Test
    void eventExportAsThemisFileCarriesTheObservationsAndPhotos() throws Exception {
        // as ExportThemisFilePanel.saveFile for "Ereignis" with all photos
        ThemisFile tf = new ThemisFile(new DefaultProgressHandler());
        tf.setAsEvent(project.getSelectionManager().getCurrentEvent());
        tf.setWithImages();
        tf.setWithoutPlans();
        tf.setWithoutDocuments();
        File f = new File(out, "begehung.themis");
        assertTrue(tf.saveToFile(f, true));

        ArrayList<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(f)) {
            zip.stream().forEach(e -> names.add(e.getName()));
        }
        assertEquals(2, names.stream().filter(n -> n.endsWith("foto.jpg")).count(), names.toString());
        assertEquals(2, new ThemisFile().analyseThemisFile(f).getCountObservation());
    }

    @Test
    void excelReportFillsTheTemplateAndNeedsAFullLicence() throws Exception {
        File template = new File(tmp, "vorlage.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream os = new FileOutputStream(template)) {
            XSSFSheet s = wb.createSheet("Bericht");
            s.createRow(0).createCell(0).setCellValue("#!#REP.report-title#!#");
            s.createRow(2).createCell(0).setCellValue("#!#obs.observation-title#!#");
            s.getRow(2).createCell(1).setCellValue("#!#obs.location-title#!#");
            wb.write(os);
        }
        CmsReport rep = report(CmsReport.ReportFormat.EXCEL);
        rep.setTemplateFile(template);
        assertNull(new Exporter(project, rep).run(new DefaultProgressHandler()));

        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(new File(out, "bericht.xlsx")))) {
            DataFormatter f = new DataFormatter();
            XSSFSheet s = wb.getSheetAt(0);
            assertEquals("Prüfbericht 7", f.formatCellValue(s.getRow(0).getCell(0)));
            assertEquals("Riss 1", f.formatCellValue(s.getRow(2).getCell(0)));
            assertEquals("Raum 2", f.formatCellValue(s.getRow(3).getCell(1)));
        }

        TestProjects.setLicence(LicenseLevel.APP);
        rep.exportFilename = "app";
        assertEquals("INSUFFICIENT LICENSE ERROR", new Exporter(project, rep).run(new DefaultProgressHandler()));
        assertFalse(new File(out, "app.xlsx").exists());
    }

    @Test
    void wordReportFillsTheDocxTemplateAndItsTable() throws Exception {
        ReportTableLayout t = (ReportTableLayout) project.createElement("reporttable");
        t.setName("liste");
        t.setRowCol(1, 2);
        t.getRow(0).getCellByIndex(0).setContent("#!#obs.location-title#!#");
        t.getRow(0).getCellByIndex(1).setContent("#!#obs.observation-title#!#");
        t.save();
        File template = new File(tmp, "vorlage.docx");
        try (XWPFDocument doc = new XWPFDocument(); FileOutputStream os = new FileOutputStream(template)) {
            doc.createParagraph().createRun().setText("Bericht: #!#REP.report-title#!#");
            doc.createParagraph().createRun().setText("Titel #!#REP.report-title#!# vom Büro Nord");
            doc.createParagraph().createRun().setText("#!#tabelle.liste#!#");
            doc.write(os);
        }
        CmsReport rep = report(CmsReport.ReportFormat.WORD);
        rep.setTemplateFile(template);
        assertNull(new Exporter(project, rep).run(new DefaultProgressHandler()));

        try (XWPFDocument doc = new XWPFDocument(new FileInputStream(new File(out, "bericht.docx")))) {
            String text = new XWPFWordExtractor(doc).getText();
            assertTrue(text.contains("Bericht: Prüfbericht 7"), text);
            // the text after a placeholder in the same run stays
            assertTrue(text.contains("Titel Prüfbericht 7 vom Büro Nord"), text);
            assertTrue(text.contains("Riss 2") && text.contains("Raum 1"), text);
        }
        assertTrue(dialogs.shown.isEmpty(), dialogs.shown.toString());

        // a template that is no .docx is refused with the program's message
        CmsReport wrong = report(CmsReport.ReportFormat.WORD);
        wrong.exportFilename = "falsch";
        File txt = new File(tmp, "vorlage.txt");
        txt.createNewFile();
        wrong.setTemplateFile(txt);
        new Exporter(project, wrong).run(new DefaultProgressHandler());
        assertTrue(dialogs.shown.contains("error.template-doc"), dialogs.shown.toString());
    }
}
