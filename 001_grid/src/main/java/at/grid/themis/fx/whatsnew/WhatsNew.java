/*
 * Decides whether to show a release-notes dialog for version 6.3 and builds that dialog as a Swing
 * dialog from a JavaFX panel. getVersionCode compares the last-run version stored in the system
 * settings with the hard-coded 6.3 and yields 63 or 0. show picks the detailed feature list for 63
 * and a short current-version page otherwise, then stores 6.3 as the last version. doShow runs the
 * same check without force, so it returns false once show has run.
 */
package at.grid.themis.fx.whatsnew;

import at.grid.themis.fx.StandardFxPanel;
import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisUtil;

import java.awt.Dimension;
import java.awt.Frame;

public class WhatsNew {

    /**
     * force bypasses the version check, so the detailed page appears even when 6.3 is already
     * recorded.
     */
    public static void show(Frame frame, boolean force){
        int versionCode = getVersionCode(force);

        switch(versionCode){
            case 63:
                show63(frame);
                break;
            // Reached when getVersionCode returns 0, that is when the call is not forced and 6.3
            // is already recorded. It shows the short page with buttons for both PDF documents.
            default:
                showDefault(frame);
                break;
        }

        // Written after the dialog call in both branches, so later non-forced checks return 0 and
        // the detailed page is not offered again.
        ThemisApplication.getInstance().getSystemSettings().setLastThemisVersion(6.3F);
    }

    public static boolean doShow(){
        // Each call also writes the log line from getVersionCode.
        return getVersionCode(false) > 0;
    }

    private static int getVersionCode(boolean force){
        // Check when the app starting last time to identify new
        //   version
        float lastVersion = ThemisApplication.getInstance()
                                            .getSystemSettings()
                                            .getLastThemisVersion();
        float currentVersion = 6.3F;

        ThemisApplication.getLogger().info("Checking WhatsNew show, last version is "+lastVersion+", current versio is "+currentVersion);

        // The comparison is strictly greater: a stored 6.3 gives 0 and a stored 6.2 gives 63. The
        // float 6.3 times 10 truncates to 63 through the int cast.
        if (force || currentVersion > lastVersion)
            return (int)(currentVersion*10);
        else
            return 0;
    }

    private static void show63(Frame frame){
        StandardFxPanel fx = new StandardFxPanel()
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
                    ev -> ThemisUtil.openHandbookWhatsNew()));

        // Only the detailed page sets a minimum size, 500 by 700; the short page sets none.
        fx.setMinimumSize(new Dimension(500, 700))
            .showAsSwingDialog(frame, "whatsnew");
    }

    private static void showDefault(Frame frame){
        StandardFxPanel fx = new StandardFxPanel()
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
                    ev -> ThemisUtil.openHandbookFull()));

        fx.showAsSwingDialog(frame);
    }
}
