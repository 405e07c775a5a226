/*
 * Builds a multi-page release-notes wizard for version 6.3 and decides during construction whether
 * it should be shown at all. The constructor compares the stored last-run version with the
 * hard-coded 6.3. When forced or newer, it adds a feature summary page followed by four detail
 * pages, each a StandardFxPanel with text and mostly a bundled image; otherwise it only clears
 * showDialog. It then runs the inherited initialise and records 6.3 in the system settings, so
 * callers must read doShow after construction. The dialog gets previous and next buttons when
 * showPreviousNext allows them, plus one close button wired to apply.
 */
package at.grid.themis.fx.whatsnew;

import at.grid.themis.application.config.SystemTemplateManagementPanel;
import at.grid.themis.fx.StandardFxPanel;
import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.fx.wizard.ThemisFxWizard;
import at.grid.themis.fx.wizard.ThemisFxWizardPage;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisUtil;

import java.awt.Dimension;

public class WhatsNewFxWizard extends ThemisFxWizard {
    /**
     * Stays true only when the constructor takes the 6.3 branch; callers read it through doShow.
     */
    boolean showDialog = true;

    public WhatsNewFxWizard(boolean force){
        super(true);

        // Reads the stored last-run version. With force false, a stored 6.2 leads to the 6.3 pages
        // and a stored 6.3 leads to none.
        float lastVersion = app.getSystemSettings().getLastThemisVersion();
        float currentVersion = 6.3F;

        ThemisApplication.getLogger().info("Checking WhatsNew show, last version is "+lastVersion+", current versio is "+currentVersion);

        if (force || currentVersion > lastVersion){
            // 6.3F times 10 becomes 63 after the int cast, which selects initialise63. Any other
            // code adds no pages here and hides the wizard.
            int versionCode = (int)(currentVersion*10);
            switch(versionCode){
                case 63:
                    initialise63();
                    break;
                default:
                    showDialog = false;
                    break;
            }
        }else{
            showDialog = false;
        }

        // Called in every branch, after any pages have been added, including when showDialog is
        // false.
        initialise();

        // Recorded as soon as the wizard is constructed, whether or not it is later displayed, so
        // a second construction without force reports doShow false.
        app.getSystemSettings().setLastThemisVersion(6.3F);
    }

    public boolean doShow(){
        return showDialog;
    }

    private void initialise63(){
        // The first page carries the same feature summary and PDF button as the detailed dialog in
        // WhatsNew.
        addPage(new ThemisFxWizardPage("Was ist neu in THEMIS v6.3", 
            new StandardFxPanel()
                .setTitle("Was ist neu in THEMIS v6.3")
                    .addInfo("Es wurde das Update auf die neue Version THEMIS v6.3 installiert. Folgende Neuerungen erwarten Sie mit dieser Version:")
                    .addBullet("Projektvorlagen", "Organisation der Projektvorlagen in zentralem Verzeichnis")
                    .addBullet("Textvorlagen", "Einfacheres Bearbeiten der Textvorlagen")
                    .addBullet("THEMIS Server", "Verwalten der Projekte auf dem THEMIS Server")
                    .addBullet("Kontakte importieren", "Import von Kontakten aus einer XLSX oder CSV Datei")
                    .addBullet("Gegenstände bearbeiten", "Verbesserte Mehrfach-Bearbeitung von Gegenständen")
                    .addBullet("QR-Codes", "Funktion zum Auffinden von QR-Code Duplikaten")
                    .addBullet("Export *.themis", "Einfacherer Export von *.themis Dateien")
                    .addBullet("Performance", "Schnellerer Programmstart")
                    .addBullet("Support", "Geführte Einrichtung von THEMIS beim ersten Start")
                    .addInfo("Zusammenfassende Informationen zu wichtigsten Punkten finden Sie auf den folgenden Seiten.")
                    .addInfo("")
                    .addInfo("Details zu den Neuerungen finden Sie im Dokument 'Was ist neu in THEMIS v6.3'")
                    
                    .addButton(ThemisFxFactory.createButton(
                        "PDF öffnen 'Was ist neu?'", 
                        "Öffnet das ausführlichere PDF Dokument zu den Neuerungen in dieser Verion.",  
                        ev -> ThemisUtil.openHandbookWhatsNew()))
        ));

        // The second page explains the central template folder. Its button opens the template
        // management panel through SwingUtilities.invokeLater, so that panel is created on the
        // Swing event thread rather than inside the JavaFX button handler.
        addPage(new ThemisFxWizardPage("Vorlagen organisieren",
            new StandardFxPanel()
                .setTitle("Vorlagen organisieren")
                .addInfo("Für die Projektvorlagen wird ein zentrales Verzeichnis definiert, dessen Inhalt THEMIS beim Laden von Vorlagen oder Anlegen von Projekten anzeigt. Nicht benötigte  (z.B. mitgelieferte Beispielvorlagen) können aus diesem Verzeichnis entfernt werden.")
                .addImage("/at/grid/themis/fx/whatsnew/6.3/projektvorlagen.jpg")
                .addInfo("Das Verzeichnis, in dem die Projektvorlagen gesammelt werden, kann über die Funktion „Projektvorlagen verwalten“ im THEMIS Menü definiert werden.")
                .addButton(ThemisFxFactory.createButton(
                    "Vorlagen verwalten", 
                    "Mit diesem Dialog können Sie die Vorlagen verwalten bzw. ganz oben auch einen eigenen Ordner für die Vorlagen definieren.",  
                    ev -> javax.swing.SwingUtilities.invokeLater(() -> new SystemTemplateManagementPanel(false).showDialog()))
        )));


        // The remaining pages each hold text plus one image, addressed as a classpath resource
        // under the 6.3 folder of this package.
        addPage(new ThemisFxWizardPage("Textvorlagen bearbeiten", new StandardFxPanel()
            .setTitle("Textvorlagen bearbeiten")
            .addInfo("Die Textvorlagen können einfacher bearbeitet werden, außerdem ist es jetzt auch möglich, die Reihenfolge der Vorlagen zu ändern.")
            .addImage("/at/grid/themis/fx/whatsnew/6.3/textvorlagen.jpg")
            .addInfo("Öffnen Sie dazu den Dialog für die Projekteinstellungen, nachdem Sie ein Projekt geladen haben.")
        ));

        addPage(new ThemisFxWizardPage("THEMIS Server", new StandardFxPanel()
            .setTitle("THEMIS Server verwalten")
            .addInfo("Es gibt eine neue Funktion, um die auf einem THEMIS Server gespeicherten Projekte zu verwalten. Der Dialog lässt sich über die Systemeinstellungen bzw. bei einem geladenen Projekt über die Projekteinstellungen aufrufen.")
            .addImage("/at/grid/themis/fx/whatsnew/6.3/server.jpg")
            .addInfo("Der Dialog zeigt alle auf dem THEMIS Server gespeicherten Projekte mit Information zu offenen, aktuellen und abgeschlossenen Begehungen. Ausgewählte Projekte, die nicht mehr benötigt werden, können gelöscht werden.")
        ));
        

        addPage(new ThemisFxWizardPage("Kontakte importieren", new StandardFxPanel()
            .setTitle("Kontakte importieren")
            .addInfo("Kontakte können jetzt ganz einfach aus einer XLSX oder CSV Datei importiert werden. Dabei muss die betreffende Datei lediglich Spalten für Name, E-Mail-Adresse und Telefonnummer beinhalten.")
            .addImage("/at/grid/themis/fx/whatsnew/6.3/kontakte.jpg")
            .addInfo("Die Funktion zum Importieren von Kontakten finden Sie in der Kontaktliste über den Funktionsknopf unten rechts.")
        ));
        
    }

    private void initialiseDefault(){
        addPage(new ThemisFxWizardPage("Aktuelle Version", 
            new StandardFxPanel()
                .setTitle("Aktuelle Version")
                .addInfo("Sie haben die aktuelle Version THEMIS v6.3 installiert.")
                .addInfo("Details zu den Neuerungen in dieser Version finden Sie im Dokument 'Was ist neu in THEMIS v6.3'")
                .addButton(ThemisFxFactory.createButton(
                        "PDF öffnen 'Was ist neu?'", 
                        "Öffnet das ausführlichere PDF Dokument zu den Neuerungen in dieser Verion.",  
                        ev -> ThemisUtil.openHandbookWhatsNew()))
                .addInfo("Das Handbuch können Sie hier öffnen:")
                .addButton(ThemisFxFactory.createButton(
                        "PDF öffnen 'Handbuch'", 
                        "Öffnet das THEMIS Handbuch als PDF Dokument.",  
                        ev -> ThemisUtil.openHandbookFull()))
        ));
    }

    @Override
    public Dimension getPanelMinimumSize(){
        // Every page gets a fixed minimum of 800 by 640, wider than the 500 by 700 single-page
        // dialog in WhatsNew.
        return new Dimension(800, 640);
    }

    /**
     * Page changes trigger nothing extra here.
     */
    @Override
    protected void onPageChanged(ThemisFxWizardPage oldPage, ThemisFxWizardPage newPage) {
        
    }

    @Override
    public void addDialogButtons(ThemisFxDialog dlg) {
        // Previous and next sit centred between two spacers and are added only when
        // showPreviousNext returns true.
        if (showPreviousNext()){ // prev, next
            dlg.addButtonSpacer();
            dlg.addButton(btnPrev);
            dlg.addButton(btnNext);
            dlg.addButtonSpacer();
        }
        // The save action is set before its button is added. The button is labelled "Schließen"
        // (close) and triggers apply(null).
        dlg.setSaveAction(() -> apply(null));
        dlg.addSaveButton("Schließen");
    }

    
}
