/*
 * Builds a support panel for the NetBeans window system: a list at the top picks one of several
 * cards shown below it in a CardLayout. The cards cover special-function unlock codes, a code
 * calculator, detailed logging, a status e-mail, project and database upload, and image
 * maintenance. The unlock card and the calculator card share one formula, customer number plus day
 * of month times a random number, so a code computed for the number shown here on the same day
 * decodes back to a Feature code. enableFeature then runs the matching step on the project held in
 * the project field. Upload and e-mail actions close, bundle or read that same project, and long
 * steps run behind NetBeans progress dialogs.
 */
package at.grid.themis.tutorial;

import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.UpdateManager2;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisProgressHandler;
import at.grid.themis.ontology.Closing;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.LicenseUtils;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.Util;
import at.grid.themis.application.support.SQLQueryPanel;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;
import org.netbeans.api.progress.BaseProgressUtils;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressRunnable;
import org.openide.awt.Mnemonics;
import org.openide.util.Exceptions;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

/**
 * Persistence is always on, so the window system stores this component and calls writeProperties
 * and readProperties below.
 */
@TopComponent.Description(
        preferredID = "SupportTopComponent",
        persistenceType = TopComponent.PERSISTENCE_ALWAYS
)
public final class SupportTopComponent extends TopComponent {

    /**
     * The special functions that an unlock code can select. Each constant carries the label shown
     * in the calculator combo box and a numeric code, which is the value left over once the
     * day-dependent part is subtracted from the entered number. The codes must stay unique,
     * because getFeature returns the first match.
     */
    public enum Feature {
        /**
         * The two-digit prefix in each label keeps the entries readable in the combo box; the list
         * order itself comes from the features list that the constructor fills.
         */
        FEATURE_DEACTIVATE_LICENSE("01 Lizenz deaktivieren", 1266),
        FEATURE_SQL_DIALOG("02 SQL Dialog", 1173),
        FEATURE_RESET_PASSWORD("03 Passwort zurücksetzen", 1032),
        FEATURE_BUGFIX_QUANTITY("04 Bugfix Quantity", 1311),
        FEATURE_ACTIVATE_EMAIL_SYNC("05 E-Mail Sync", 1097),
        FEATURE_DATABASE_DUMP("06 Datenbank Dump", 1066),
        FEATURE_REPAIR_DATABASE("07 Datenbank reparieren", 1722),
        FEATURE_UPDATE_INTERN("08 Update BETA", 1891),
        FEATURE_PROJECT_VOLLVERSION("09 Projekt zu Vollversion hochstufen", 1219),
        FEATURE_PROJECT_BRANDSCHUTZBUCH("10 Projekt zum Brandschutzbuch machen", 1777),
        FEATURE_REMOVE_DOUBLE_FOTO("11 Doppelte Fotos entfernen", 1141),
        FEATURE_EMPTY_TRASH("12 Papierkorb leeren", 1487);
        
        /**
         * Returned by toString, so this is the text JComboBox shows for each entry.
         */
        private final String lbl;
        /**
         * Added in btnFeatureCalcActionPerformed and recovered by subtraction in enableFeature.
         */
        private final int code;

        private Feature(String label, int code) {
            this.lbl = label;
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        /**
         * JComboBox renders items through toString, so changing this changes what support staff
         * see in the calculator.
         */
        @Override
        public String toString() {
            return lbl;
        }
    }
    /**
     * Lookup table for getFeature and source for the calculator combo box. A constant left out of
     * this list can neither be unlocked nor calculated, even though it is declared in the enum.
     */
    private ArrayList<Feature> features = new ArrayList<>();
    /**
     * Fields initialize in declaration order, so app is set before the next line asks it for the
     * project.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    /**
     * Captured once at construction. All later isOpen checks, the close/reopen in the upload
     * methods and the maintenance actions work on this same object, not on a fresh
     * app.getProject() lookup.
     */
    ThemisProject project = app.getProject();

    /**
     * Counts wrong unlock codes in a row; the third miss draws a new random number and resets it
     * to zero.
     */
    private int specialFeatureAttemptCounter = 0;

    /**
     * Creates new form SupportTopComponent
     */
    public SupportTopComponent() {
        // Must run first, because everything below writes into components that initComponents
        // creates.
        initComponents();
        setName(Bundle.CTL_SupportTopComponent());
        setToolTipText(Bundle.HINT_SupportTopComponent());
        // Pins the panel in place: no dragging, maximizing or undocking.
        putClientProperty(TopComponent.PROP_DRAGGING_DISABLED, Boolean.TRUE);
        putClientProperty(TopComponent.PROP_MAXIMIZATION_DISABLED, Boolean.TRUE);
        putClientProperty(TopComponent.PROP_UNDOCKING_DISABLED, Boolean.TRUE);
        // Fills the action list; the list model was set as a DefaultListModel in initComponents,
        // which createActions relies on when it casts.
        this.createActions();
        // Shows the customer number and host name from the license, which the calculator card
        // needs as inputs for the same machine.
        lblKundenNummer.setText(String.valueOf(app.getLicense().getClientID()));
        lblComputerName.setText(app.getLicense().getHostname());
        // Sets the logging label and button text to match the current debug mode before the user
        // ever presses the button.
        this.updateDebugState();
        
        // Add order decides the order of entries in the calculator combo box.
        this.features.add(Feature.FEATURE_DEACTIVATE_LICENSE);
        this.features.add(Feature.FEATURE_SQL_DIALOG);
        this.features.add(Feature.FEATURE_RESET_PASSWORD);
        this.features.add(Feature.FEATURE_BUGFIX_QUANTITY);
        this.features.add(Feature.FEATURE_ACTIVATE_EMAIL_SYNC);
        this.features.add(Feature.FEATURE_DATABASE_DUMP);
        this.features.add(Feature.FEATURE_REPAIR_DATABASE);
        this.features.add(Feature.FEATURE_UPDATE_INTERN);
        this.features.add(Feature.FEATURE_PROJECT_VOLLVERSION);
        this.features.add(Feature.FEATURE_PROJECT_BRANDSCHUTZBUCH);
        this.features.add(Feature.FEATURE_REMOVE_DOUBLE_FOTO);
        this.features.add(Feature.FEATURE_EMPTY_TRASH);
        
        // Clears the model before filling it, so the combo box shows exactly the entries of the
        // features list.
        fldFeatureCodeFeature.removeAllItems();
        for (Feature f:features) {
            fldFeatureCodeFeature.addItem(f);
        }
    }

    /**
     * Linear search over the features list by numeric code. It returns null when no entry matches,
     * which enableFeature treats as a wrong code. Example: 1173 returns FEATURE_SQL_DIALOG, while
     * 1174 returns null.
     */
    public Feature getFeature(int code){
        for (Feature f:features){
            if (f.getCode()==code) return f;
        }
        return null;
    }
    
    /**
     * Adds one SupportAction per card to the list. Each card string must equal the name under
     * which initComponents registered the panel in panelMain, or selecting the entry shows nothing
     * new.
     */
    private void createActions() {
        // Raw cast; it only holds because initComponents installs a DefaultListModel on lstAction.
        DefaultListModel<SupportAction> model = (DefaultListModel) lstAction.getModel();
        model.addElement(new SupportAction("Sonderfunktion", "cardSonderfunktion"));
        // The calculator card is offered only when LicenseUtils.isClientEquals matches the GRID_IT
        // client; other installations see only the code entry card.
        if (LicenseUtils.isClientEquals(null, LicenseUtils.Client.GRID_IT)) {
            model.addElement(new SupportAction("Sonderfunktion Berechnen", "cardSonderfunktionCalc"));
        }
        model.addElement(new SupportAction("Ausführliches Logging", "cardDebug"));
        model.addElement(new SupportAction("Status-Information schicken", "cardSendProjectInfo"));
        model.addElement(new SupportAction("Projekt hochladen", "cardUploadProject"));
        model.addElement(new SupportAction("Projektdatenbank hochladen", "cardDatenbankSchicken"));
        model.addElement(new SupportAction("Projekt-Wartung", "cardProjectMaintenance"));
    }

    /**
     * Geheime Funktion freischalten (z.B. SQL-Dialog)
     */
    private void enableFeature() {
        // Decodes the number typed into fldFeatureCode into a Feature and runs it. The expected
        // day part is customer + day * n; whatever remains after subtracting it must be a Feature
        // code. Any exception, including a non-numeric entry, is printed and swallowed, so such
        // input gives no dialog and does not raise the attempt counter.
        Feature f;
        try {
            ThemisLicense license = app.getLicense();
            // Sonderfunktionen nur für Professional-Lizenz
            if (!ThemisLicense.isProfessional(app)) return;
            // Random-Nummer holen
            int n = Integer.parseInt(fldRandom.getText());
            // Kundennummer
            int customer = license.getClientID();
            // Tag im Monat
            Calendar cal = Calendar.getInstance(app.getLocale());
            // Day of month from the local clock. A code is only valid on the same calendar day on
            // the machine that calculated it and the one that checks it.
            cal.setTime(new Date());
            int day = cal.get(Calendar.DAY_OF_MONTH);
            // Einzugebenden Code errechenen
            int code = customer + day * n;
            // Nummer prüfen
            String codeEnteredStr = this.fldFeatureCode.getText();
            int codeEntered = Integer.parseInt(codeEnteredStr);
            // Continuing the example: an entered 41059 gives 41059 - 39886 = 1173, which
            // getFeature maps to FEATURE_SQL_DIALOG.
            int feature = codeEntered-code;
            f = this.getFeature(feature);
            // unbekannter Code
            if (f == null) {
                Dialogs.getInstance().showWarningDialog("Falscher Code");
                // After the third wrong code the counter passes 2, a new random number is drawn,
                // and the count starts over.
                specialFeatureAttemptCounter++;
                if (specialFeatureAttemptCounter>2){
                    createRandomNumber();
                    specialFeatureAttemptCounter=0;
                }
                return;
            }
            // Funktion freischalten
            switch (f) {
                // The project-level changes below need an open project; without one they only show
                // a warning and change nothing.
                case FEATURE_PROJECT_VOLLVERSION:
                    if (this.project.isOpen()) {
                        // Writes license level "10" as a project property; the next case writes
                        // "5" the same way.
                        this.project.setProjectProperty("license.level", "10");
                        Dialogs.getInstance().showInfoDialog("Projekt auf Vollversion umgestellt");
                    } else {
                        Dialogs.getInstance().showWarningDialog("Kein Projekt geöffnet");
                    }
                    return;
                case FEATURE_PROJECT_BRANDSCHUTZBUCH:
                    if (this.project.isOpen()) {
                        this.project.setProjectProperty("license.level", "5");
                        Dialogs.getInstance().showInfoDialog("Projekt auf Brandschutzbuch umgestellt");
                    } else {
                        Dialogs.getInstance().showWarningDialog("Kein Projekt geöffnet");
                    }
                    return;
                case FEATURE_REMOVE_DOUBLE_FOTO:
                    if (this.project.isOpen()) {
                        // Sorts by file size and then by id, so records of equal size sit next to
                        // each other with the older id first. That adjacency is what the duplicate
                        // check below depends on.
                        List<DataRecord> recs = this.project.getDatastorage()
                                .executeQuery("select * from tdtafileupload where elementtype='history' order by filesize,idfileupload",true)
                                .getResult();
                        // A previous size of -1 together with the guard previousFilesize > 0 means
                        // the first record is never deleted; files of size zero are never treated
                        // as duplicates either.
                        long previousFilesize = -1;
                        String previousName = "------------";
                        for (DataRecord rec : recs) {
                            // A record counts as a duplicate when it has the same size as the
                            // record before it and its name contains the previous name. Example:
                            // (2048, "a.jpg", id 5) then (2048, "a.jpg (1)", id 9) deletes id 9,
                            // because "a.jpg (1)" contains "a.jpg".
                            if (previousFilesize>0 && rec.getLong("filesize")==previousFilesize && rec.getString("name").indexOf(previousName)>=0) {
                                // Only the database row is deleted here, and the id is
                                // concatenated straight into the SQL text.
                                this.project.getDatastorage().executeUpdate("DELETE FROM tdtaFileUpload WHERE idFileupload="+rec.getLong("idfileupload"), true);
                                try {
                                    this.project.getUploadFile("history", rec.getString("path"));
                                } catch (IOException e) {
                                    this.project.getLogger().severe("Cannot delete file '"+rec.getString("path"));
                                }
                            }
                            // The previous values move on even after a deletion, so a third copy
                            // is compared with the second one rather than with the first.
                            previousFilesize = rec.getLong("filesize");
                            previousName = rec.getString("name");
                        }
                    } else {
                        Dialogs.getInstance().showWarningDialog("Kein Projekt geöffnet");
                    }
                    return;
                case FEATURE_EMPTY_TRASH:
                    if (this.project.isOpen()) {
                        // Removes every element row flagged as deleted and reports the affected
                        // row count that executeUpdate returns.
                        int countDeleted = this.project.getDatastorage().executeUpdate("DELETE FROM tdtaElement WHERE deleted", true);
                        Dialogs.getInstance().showInfoDialog("Es wurden " + countDeleted + " Einträge aus dem Papierkorb entfernt.");
                    } else {
                        Dialogs.getInstance().showWarningDialog("Kein Projekt geöffnet");
                    }
                    return;
                case FEATURE_RESET_PASSWORD:
                    if (this.project.isOpen()) {
                        // Runs a fixed ALTER USER statement for the themis database user on the
                        // project's datastorage.
                        this.project.getDatastorage().executeUpdate("ALTER USER themis SET PASSWORD 'PASSWORD_PLACEHOLDER'", true);
                        Dialogs.getInstance().showInfoDialog("Passwort zurückgesetzt");
                    } else {
                        Dialogs.getInstance().showWarningDialog("Kein Projekt geöffnet");
                    }
                    return;
                case FEATURE_SQL_DIALOG:
                    if (this.project.isOpen()) {
                        // Opens the query dialog on the datastorage of the project the application
                        // currently holds, which is the same project as the field unless the
                        // application has switched projects since construction.
                        SQLQueryPanel dlg = new SQLQueryPanel(app.getProject().getDatastorage());
                        dlg.showDialog();
                    } else {
                        Dialogs.getInstance().showWarningDialog("Kein Projekt geöffnet");
                    }
                    // Draws a new random number, so the same entered code cannot be used again;
                    // the button handler draws another one afterwards in any case.
                    createRandomNumber();
                    return;
                case FEATURE_DEACTIVATE_LICENSE:
                    // Deactivates the license and then fires LICENSE_CHANGED, so other parts of
                    // the application can react to the new license state.
                    license.deactivate();
                    this.app.getActionProvider().invokeAction(ThemisAction.LICENSE_CHANGED);
                    Dialogs.getInstance().showInfoDialog("Lizenz deaktiviert");
                    createRandomNumber();
                    return;
                case FEATURE_ACTIVATE_EMAIL_SYNC:
                    String current = app.getConfiguration("system.email.sync.enabled");
                    // Toggles the setting: "yes" becomes "no", and anything else, including a
                    // missing value, becomes "yes". The final true is passed through to
                    // setConfiguration.
                    app.setConfiguration("system.email.sync.enabled", "yes".equals(current) ? "no":"yes", true);
                    // Uses the value from before the toggle: when it was "yes" the message reads
                    // "deaktiviert", otherwise "aktiviert".
                    Dialogs.getInstance().showInfoDialog("OK, E-Mail-Funktion "+(("yes".equals(current) ? "de":""))+"aktiviert");
                    return;
                case FEATURE_BUGFIX_QUANTITY:
                    // Rückabwicklung auf die letzte Änderung des Protokollcodes i.Z.m. Änderung der Stückanzahl
                    if (project.getCurrentEvent()==null){
                        Dialogs.getInstance().showWarningDialog("core.text.noevent.title");
                        break;
                    }

                    // Prolokoll erstellen
                    ThemisProgressHandler progress = new ThemisProgressHandler("Protokoll wird erstellt");
                    String obscode=null;
                    String obsquantity=null;

                    // Collects the ids of all "observation" elements visible to the current user;
                    // each one is then loaded and saved on its own.
                    CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), false);
                    s.setElementtypes("observation");
                    s.addSelectMeta();
                    ArrayList<Long> ids = s.search().getResultIds();
                    // Switches the progress bar to a fixed total of one unit per observation, so
                    // counter++ advances it one step at a time.
                    progress.switchToDeterminate(ids.size());
                    int counter=0;
                    for (long id:ids){
                        progress.progress(counter++);
                        CmsObservation obs = (CmsObservation) project.loadElement(id, project.getUser());
                        ArrayList<Date> dates = obs.getHistory();
                        // Reset for every observation, so a value found in one observation's
                        // history never carries over to the next.
                        obscode = null;
                        obsquantity = null;
                        // Reverts the element to each history date in the order getHistory returns
                        // them and keeps the last code and quantity seen. Attributes missing at a
                        // date do not clear a value found earlier.
                        for (Date dt:dates){
                            obs.revertToHistory(dt);
                            if (obs.hasAttributeValue("code")) obscode = obs.getAttributeValue("code");
                            if (obs.hasAttributeValue("quantity")) obsquantity = obs.getAttributeValue("quantity");
                        }

                        // Reload discards the reverted in-memory state, so only the two collected
                        // attributes are written on top of the current data before save.
                        obs.reload();
                        if (obscode!=null) obs.setAttributeValue("code", obscode);
                        if (obsquantity!=null) obs.setAttributeValue("quantity", obsquantity);
                        obs.save();

                    }
                    // Closes the progress handle and asks the user to confirm the message.
                    progress.doneWithConfirm("Beobachtungen sind aktualisiert");
                    return;
                case FEATURE_UPDATE_INTERN:
                    // Raw ProgressRunnable, so run returns Object-compatible null. The update is
                    // forced to the beta channel and marked manual, and any exception is
                    // swallowed, so the dialog just closes with no error shown.
                    ProgressRunnable<String> runner = new ProgressRunnable(){
                        @Override
                        public String run(ProgressHandle ph) {
                            try{
                                UpdateManager2 um = new UpdateManager2();
                                um.setForceBeta();
                                um.setManualUpdate(true);
                                um.execute(new ThemisProgressHandler(ph));
                            } catch (Exception e){
                                // Fehler werden hier ignoriert
                            }
                            return null;
                        }
                    };
                    // Runs the runnable away from the event thread behind a blocking progress
                    // dialog; true asks for a detail label in that dialog.
                    BaseProgressUtils.showProgressDialogAndRun(runner, "Das Update wird heruntergeladen ...", true);
                    return;
                case FEATURE_DATABASE_DUMP:
                    return;
                case FEATURE_REPAIR_DATABASE:
                    return;
                default:
                    Dialogs.getInstance().showWarningDialog("Falscher Code");
                    specialFeatureAttemptCounter++;
                    if (specialFeatureAttemptCounter>2){
                        createRandomNumber();
                        specialFeatureAttemptCounter=0;
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Geheime Random-Nummer erstellen
     */
    private void createRandomNumber() {
        // Math.random() * 8998 lies in [0, 8998), so the cast gives 0 to 8997 and n ranges from
        // 1000 to 9997, always four digits.
        int n = 1000 + (int) (Math.random() * 8998);
        fldRandom.setText(Integer.toString(n));
    }

    /**
     * Zips the whole project folder and uploads it to the URL typed into fldUrlProject, then
     * reopens the project. Nothing happens when no project is open.
     */
    private void uploadProject() {
        if (!this.project.isOpen()) {
            return;
        }
        // The zip goes to the application temp folder and is named after the project folder, for
        // example "Bau12.zip" for a folder named Bau12.
        File zip = new File(this.app.getApplicationDataTempFolder(), project.getProjectFolder().getName()+".zip");
        File fld = project.getProjectFolder();
        ThemisFolder projectfile = this.project.getThemisFile();
        // Folder, project file and URL are read before closeProject, because the project is closed
        // next and reopened from fld at the end.
        String url = fldUrlProject.getText();
        // Datenbank schließen
        this.project.closeProject(new Closing().withoutAsking().withoutExport().withoutTrigger(), null);
        // ZIP-Datei erstellen
        ThemisUtil.exportProjectAsZip(projectfile, zip, true, null);
        // exportProjectAsZip gives no result here, so success is checked by whether the zip file
        // exists; if it does not, an error dialog is shown and the method returns.
        if (!zip.isFile()){
            Dialogs.getInstance().showErrorDialog("error.project-to-zip");
            return;
        }
        // ZIP-Datei hochladen
        THEMIS.uploadFileToNextcloud(url,zip);
        // The temporary zip is deleted right after the upload call, whatever that call did.
        zip.delete();
        // Projekt neu öffnen
        project.open(fld, null, false);
    }
    
    /**
     * Same close–upload–reopen sequence as uploadProject, but it sends only the database file,
     * without zipping, to the URL in fldUrl.
     */
    private void uploadDatabaseFile() {
        if (!this.project.isOpen()) {
            return;
        }
        String url = fldUrl.getText();
        File f = this.project.getDatabaseFile();
        File fld = project.getProjectFolder();
        // Datenbank schließen
        this.project.closeProject(new Closing().withoutAsking().withoutExport().withoutTrigger(), null);
        // Datei hochladen
        THEMIS.uploadFileToNextcloud(url, f);
        // Projekt neu öffnen
        project.open(fld, null, false);
    }

    /**
     * Gathers the chosen diagnostic files into a new temp folder and hands them to
     * THEMIS.prepareEmail with the given subject. The work runs inside the Runnable behind a
     * progress dialog. A file whose write fails is logged and left out of the attachment list, so
     * the e-mail is still prepared with whatever succeeded.
     */
    private void sendProjectInfoEmail(final String subject, final boolean systemInfo, final boolean projectInfo, final boolean licenseInfo, final boolean reportDetails){
        
        
        BaseProgressUtils.showProgressDialogAndRun(new Runnable(){
            @Override
            public void run() {
                
                // The folder is named after the current time in milliseconds, so each call gets
                // its own folder.
                String base = Long.toString((new Date()).getTime());
                File fld = new File(app.getApplicationDataTempFolder(), base);
                fld.mkdirs();
                ArrayList<File> files = new ArrayList<>();
                if (systemInfo){
                    File f = new File(fld,"system.properties");
                    StringBuilder sb = new StringBuilder();
                    ArrayList<String> propNames = new ArrayList<>();
                    // Property names are copied and sorted so the file lists them alphabetically,
                    // one "name = value" line each.
                    for(String p:System.getProperties().stringPropertyNames()) propNames.add(p);
                    Collections.sort(propNames);
                    for (String p:propNames){
                        sb.append(p).append(" = ").append(System.getProperty(p)).append("\n");
                    }
                    try {
                        Util.stringToFile(sb.toString(), f);
                        files.add(f);
                    } catch (IOException ex) {
                        Exceptions.printStackTrace(ex);
                    }
                }
                if (projectInfo){
                    // Template settings are exported only for an open project; the application
                    // settings file is saved and attached either way.
                    if (project.isOpen()){
                        File f = new File(fld,"projectsettings.xlsx");
                        project.getTemplateManager().saveTemplates(f);
                        files.add(f);
                    }
                    app.getSettings().saveToFile();
                    files.add(app.getSettings().getSettingsFile());
                    
                    // Project statistics are written even when no project is open, formatted the
                    // same sorted way as the system properties.
                    Properties stats = project.getProjectStatistics();
                    File f = new File(fld,"project.properties");
                    StringBuilder sb = new StringBuilder();
                    ArrayList<String> propNames = new ArrayList<>();
                    for(String p:stats.stringPropertyNames()) propNames.add(p);
                    Collections.sort(propNames);
                    for (String p:propNames){
                        sb.append(p).append(" = ").append(stats.getProperty(p)).append("\n");
                    }
                    try {
                        Util.stringToFile(sb.toString(), f);
                        files.add(f);
                    } catch (IOException ex) {
                        Exceptions.printStackTrace(ex);
                    }
                    
                }
                if (licenseInfo){
                    File f = new File(fld,"license.txt");
                    try {
                        Util.stringToFile(app.getLicense().displayLicenseStatus(), f);
                        files.add(f);
                    } catch (IOException ex) {
                        Exceptions.printStackTrace(ex);
                    }
                }
                if (reportDetails){
                    // speichere die Bericht-Konfiguration
                    XMLOutputter output = new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8"));
                    // The report configuration subtree from the application settings; the true
                    // argument is passed to getXmlElement.
                    Element xml = app.getSettings().getXmlElement("/themis/project/reportspec", true);
                    File f = new File(fld,"bericht-konfiguration.xml");
                    try {
                        Util.stringToFile(output.outputString(xml), f);
                        files.add(f);
                    } catch (IOException ex) {
                        Exceptions.printStackTrace(ex);
                    }
                    
                    // 2. wenn es eine Template-Datei gibt, wird sie auch mitgeschickt
                    try {
                        // An absolute XPath, resolved from the document root of xml. If it finds a
                        // template file path and that file exists, the file itself is attached
                        // from its own location, not copied.
                        Element e = (Element) XPath.selectSingleNode(xml, "/themis/project/reportspec/export/templatefile");
                        if (e!=null){
                            f = new File(e.getText());
                            if (f.isFile()){
                                files.add(f);
                            }
                        }
                    } catch (JDOMException ex) {
                        org.openide.util.Exceptions.printStackTrace(ex);
                    }
                    
                    // 3. das Layout
                    Document doc = new Document();
                    // The layout child is detached only after the full configuration was written
                    // above, so bericht-konfiguration.xml still contains it. Detaching is needed
                    // because a JDOM element can have only one parent and cannot be added to doc
                    // while still attached.
                    Element layout=xml.getChild("layout");
                    if (layout!=null){
                        doc.addContent(layout.detach());
                        f = new File(fld,"bericht-layout.xml");
                        try {
                            Util.stringToFile(output.outputString(doc), f);
                            files.add(f);
                        } catch (IOException ex) {
                            Exceptions.printStackTrace(ex);
                        }
                    }
                }
                // Attaches every collected file and passes an empty body; the true flag is passed
                // on to prepareEmail.
                THEMIS.prepareEmail("info@support-desk.example", subject, "", true, files);
            }

        }, this.project.getResourceText("progress.prepare-email"));
    }
    
    /**
     * Delegates entirely to THEMIS.sendIDElog; no files are gathered here.
     */
    private void sendIDElogEmail(){
        THEMIS.sendIDElog();
    }
    
    /**
     * Keeps the label and button text in step with app.isDebugMode(); btnDebugActionPerformed
     * calls it after each toggle.
     */
    private void updateDebugState(){
        if (app.isDebugMode()){
            this.lblDebugStatus.setText("AKTIVIERT");
            this.btnDebug.setText("Detail-Log deaktivieren");
        } else {
            this.lblDebugStatus.setText("deaktiviert");
            this.btnDebug.setText("Detail-Log aktivieren");
        }
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        jLabel6 = new JLabel();
        lblKundenNummer = new JLabel();
        jLabel7 = new JLabel();
        lblComputerName = new JLabel();
        jLabel8 = new JLabel();
        scrollActionList = new JScrollPane();
        lstAction = new JList<>();
        panelMain = new JPanel();
        panelSonderfunktion = new JPanel();
        jLabel9 = new JLabel();
        jLabel14 = new JLabel();
        fldRandom = new JTextField();
        jLabel12 = new JLabel();
        fldFeatureCode = new JTextField();
        btnFeature = new JButton();
        lblEmpty = new JLabel();
        panelSonderfunktionCalc = new JPanel();
        jLabel18 = new JLabel();
        jLabel19 = new JLabel();
        fldRandomCalc = new JTextField();
        jLabel21 = new JLabel();
        fldKundennrCalc = new JTextField();
        jLabel22 = new JLabel();
        fldFeatureCodeFeature = new JComboBox<>();
        btnFeatureCalc = new JButton();
        jLabel20 = new JLabel();
        fldFeatureCodeCalc = new JTextField();
        lblEmpty5 = new JLabel();
        panelUploadDatabase = new JPanel();
        jLabel10 = new JLabel();
        jLabel13 = new JLabel();
        fldUrl = new JTextField();
        btnUpload = new JButton();
        lblEmpty1 = new JLabel();
        panelSendProjectInfo = new JPanel();
        jLabel11 = new JLabel();
        btnUpload1 = new JButton();
        btnUpload2 = new JButton();
        btnUpload3 = new JButton();
        lblEmpty2 = new JLabel();
        panelUploadProject = new JPanel();
        jLabel15 = new JLabel();
        jLabel16 = new JLabel();
        fldUrlProject = new JTextField();
        btnUpload4 = new JButton();
        lblEmpty3 = new JLabel();
        panelDebug = new JPanel();
        jLabel17 = new JLabel();
        lblDebugStatus = new JLabel();
        btnDebug = new JButton();
        lblEmpty4 = new JLabel();
        panelProjectMaintenance = new JPanel();
        jLabel23 = new JLabel();
        btnDebug1 = new JButton();
        jLabel24 = new JLabel();
        lblCountImages = new JLabel();
        btnUpdateImages = new JButton();
        jLabel25 = new JLabel();
        lblCountIcons = new JLabel();
        btnUpdateIcons = new JButton();
        lblEmpty6 = new JLabel();

        // Top-level layout: header labels, then the action list, then panelMain, which takes all
        // the remaining space.
        setLayout(new GridBagLayout());

        jLabel1.setFont(THEMIS.fontHeading);
        Mnemonics.setLocalizedText(jLabel1, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.jLabel1.text")); // NOI18N
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jLabel1, gridBagConstraints);

        jLabel2.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel2, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.jLabel2.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jLabel2, gridBagConstraints);

        jLabel3.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel3, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.jLabel3.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jLabel3, gridBagConstraints);

        jLabel4.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel4, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.jLabel4.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jLabel4, gridBagConstraints);

        jLabel5.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel5, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.jLabel5.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jLabel5, gridBagConstraints);

        jLabel6.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel6, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.jLabel6.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jLabel6, gridBagConstraints);

        lblKundenNummer.setFont(THEMIS.fontLabelBold);
        Mnemonics.setLocalizedText(lblKundenNummer, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.lblKundenNummer.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(lblKundenNummer, gridBagConstraints);

        jLabel7.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel7, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.jLabel7.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jLabel7, gridBagConstraints);

        lblComputerName.setFont(THEMIS.fontLabelBold);
        Mnemonics.setLocalizedText(lblComputerName, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.lblComputerName.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(lblComputerName, gridBagConstraints);

        jLabel8.setFont(THEMIS.fontSubheading);
        Mnemonics.setLocalizedText(jLabel8, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.jLabel8.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(15, 5, 5, 5);
        add(jLabel8, gridBagConstraints);

        // The minimum size keeps the action list visible when the window is small.
        scrollActionList.setMinimumSize(new Dimension(100, 100));

        lstAction.setFont(THEMIS.fontList);
        lstAction.setModel(new DefaultListModel<SupportAction>());
        lstAction.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                lstActionValueChanged(evt);
            }
        });
        scrollActionList.setViewportView(lstAction);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(scrollActionList, gridBagConstraints);

        // panelMain switches between the cards registered below by name; SupportAction.action
        // shows a card by that same name.
        panelMain.setLayout(new CardLayout());

        panelSonderfunktion.setLayout(new GridBagLayout());

        jLabel9.setFont(THEMIS.fontSubheading);
        Mnemonics.setLocalizedText(jLabel9, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.jLabel9.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSonderfunktion.add(jLabel9, gridBagConstraints);

        Mnemonics.setLocalizedText(jLabel14, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.jLabel14.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSonderfunktion.add(jLabel14, gridBagConstraints);

        // Read-only: the random number is set only by createRandomNumber, and enableFeature reads
        // it back from here.
        fldRandom.setEditable(false);
        fldRandom.setHorizontalAlignment(JTextField.CENTER);
        fldRandom.setText(NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.fldRandom.text")); // NOI18N
        fldRandom.setMinimumSize(new Dimension(100, 25));
        fldRandom.setPreferredSize(new Dimension(100, 25));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSonderfunktion.add(fldRandom, gridBagConstraints);

        jLabel12.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel12, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.jLabel12.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSonderfunktion.add(jLabel12, gridBagConstraints);

        fldFeatureCode.setFont(THEMIS.fontTextfield);
        fldFeatureCode.setText(NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.fldFeatureCode.text")); // NOI18N
        fldFeatureCode.setMinimumSize(new Dimension(100, 25));
        fldFeatureCode.setPreferredSize(new Dimension(100, 25));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSonderfunktion.add(fldFeatureCode, gridBagConstraints);

        Mnemonics.setLocalizedText(btnFeature, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.btnFeature.text")); // NOI18N
        btnFeature.setMinimumSize(new Dimension(50, 30));
        btnFeature.setPreferredSize(new Dimension(50, 30));
        btnFeature.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnFeatureActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSonderfunktion.add(btnFeature, gridBagConstraints);

        // Every card ends with an empty label weighted 1.0 in both directions, which takes up the
        // spare space and keeps the controls in the top-left corner.
        Mnemonics.setLocalizedText(lblEmpty, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.lblEmpty.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        panelSonderfunktion.add(lblEmpty, gridBagConstraints);

        // Card name "cardSonderfunktion" must match the string in createActions.
        panelMain.add(panelSonderfunktion, "cardSonderfunktion");

        panelSonderfunktionCalc.setLayout(new GridBagLayout());

        jLabel18.setFont(THEMIS.fontSubheading);
        Mnemonics.setLocalizedText(jLabel18, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.jLabel18.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSonderfunktionCalc.add(jLabel18, gridBagConstraints);

        Mnemonics.setLocalizedText(jLabel19, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.jLabel19.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSonderfunktionCalc.add(jLabel19, gridBagConstraints);

        // Unlike fldRandom, this field is editable: support staff type in the random number the
        // customer reads out.
        fldRandomCalc.setHorizontalAlignment(JTextField.CENTER);
        fldRandomCalc.setText(NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.fldRandomCalc.text")); // NOI18N
        fldRandomCalc.setMinimumSize(new Dimension(100, 25));
        fldRandomCalc.setPreferredSize(new Dimension(100, 25));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSonderfunktionCalc.add(fldRandomCalc, gridBagConstraints);

        Mnemonics.setLocalizedText(jLabel21, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.jLabel21.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSonderfunktionCalc.add(jLabel21, gridBagConstraints);

        fldKundennrCalc.setHorizontalAlignment(JTextField.CENTER);
        fldKundennrCalc.setText(NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.fldKundennrCalc.text")); // NOI18N
        fldKundennrCalc.setMinimumSize(new Dimension(100, 25));
        fldKundennrCalc.setPreferredSize(new Dimension(100, 25));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSonderfunktionCalc.add(fldKundennrCalc, gridBagConstraints);

        Mnemonics.setLocalizedText(jLabel22, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.jLabel22.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSonderfunktionCalc.add(jLabel22, gridBagConstraints);

        // Starts empty; the constructor fills it from the features list after initComponents
        // returns.
        fldFeatureCodeFeature.setModel(new DefaultComboBoxModel<Feature>());
        fldFeatureCodeFeature.setMinimumSize(new Dimension(200, 30));
        fldFeatureCodeFeature.setName(""); // NOI18N
        fldFeatureCodeFeature.setPreferredSize(new Dimension(200, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSonderfunktionCalc.add(fldFeatureCodeFeature, gridBagConstraints);

        Mnemonics.setLocalizedText(btnFeatureCalc, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.btnFeatureCalc.text")); // NOI18N
        btnFeatureCalc.setMinimumSize(new Dimension(50, 30));
        btnFeatureCalc.setPreferredSize(new Dimension(50, 30));
        btnFeatureCalc.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnFeatureCalcActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSonderfunktionCalc.add(btnFeatureCalc, gridBagConstraints);

        jLabel20.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel20, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.jLabel20.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSonderfunktionCalc.add(jLabel20, gridBagConstraints);

        // Read-only output of btnFeatureCalcActionPerformed.
        fldFeatureCodeCalc.setEditable(false);
        fldFeatureCodeCalc.setFont(THEMIS.fontTextfield);
        fldFeatureCodeCalc.setText(NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.fldFeatureCodeCalc.text")); // NOI18N
        fldFeatureCodeCalc.setMinimumSize(new Dimension(100, 25));
        fldFeatureCodeCalc.setPreferredSize(new Dimension(100, 25));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSonderfunktionCalc.add(fldFeatureCodeCalc, gridBagConstraints);

        Mnemonics.setLocalizedText(lblEmpty5, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.lblEmpty5.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        panelSonderfunktionCalc.add(lblEmpty5, gridBagConstraints);

        // Card name "cardSonderfunktionCalc" matches the entry that createActions adds only for
        // the GRID_IT client check.
        panelMain.add(panelSonderfunktionCalc, "cardSonderfunktionCalc");

        panelUploadDatabase.setLayout(new GridBagLayout());

        jLabel10.setFont(THEMIS.fontSubheading);
        Mnemonics.setLocalizedText(jLabel10, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.jLabel10.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelUploadDatabase.add(jLabel10, gridBagConstraints);

        jLabel13.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel13, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.jLabel13.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelUploadDatabase.add(jLabel13, gridBagConstraints);

        fldUrl.setFont(THEMIS.fontTextfield);
        fldUrl.setText(NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.fldUrl.text")); // NOI18N
        fldUrl.setMinimumSize(new Dimension(100, 25));
        fldUrl.setPreferredSize(new Dimension(100, 25));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelUploadDatabase.add(fldUrl, gridBagConstraints);

        Mnemonics.setLocalizedText(btnUpload, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.btnUpload.text")); // NOI18N
        btnUpload.setMinimumSize(new Dimension(50, 30));
        btnUpload.setPreferredSize(new Dimension(50, 30));
        btnUpload.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnUploadActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelUploadDatabase.add(btnUpload, gridBagConstraints);

        Mnemonics.setLocalizedText(lblEmpty1, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.lblEmpty1.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        panelUploadDatabase.add(lblEmpty1, gridBagConstraints);

        // Registered as "cardDatenbankSchicken", the card name used by the "Projektdatenbank
        // hochladen" list entry.
        panelMain.add(panelUploadDatabase, "cardDatenbankSchicken");

        panelSendProjectInfo.setLayout(new GridBagLayout());

        jLabel11.setFont(THEMIS.fontSubheading);
        Mnemonics.setLocalizedText(jLabel11, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.jLabel11.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSendProjectInfo.add(jLabel11, gridBagConstraints);

        Mnemonics.setLocalizedText(btnUpload1, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.btnUpload1.text")); // NOI18N
        btnUpload1.setMinimumSize(new Dimension(100, 30));
        btnUpload1.setPreferredSize(new Dimension(200, 30));
        btnUpload1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnUpload1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSendProjectInfo.add(btnUpload1, gridBagConstraints);

        Mnemonics.setLocalizedText(btnUpload2, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.btnUpload2.text")); // NOI18N
        btnUpload2.setMinimumSize(new Dimension(100, 30));
        btnUpload2.setPreferredSize(new Dimension(200, 30));
        btnUpload2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnUpload2ActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSendProjectInfo.add(btnUpload2, gridBagConstraints);

        Mnemonics.setLocalizedText(btnUpload3, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.btnUpload3.text")); // NOI18N
        btnUpload3.setMinimumSize(new Dimension(100, 30));
        btnUpload3.setPreferredSize(new Dimension(200, 30));
        btnUpload3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnUpload3ActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSendProjectInfo.add(btnUpload3, gridBagConstraints);

        Mnemonics.setLocalizedText(lblEmpty2, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.lblEmpty2.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        panelSendProjectInfo.add(lblEmpty2, gridBagConstraints);

        panelMain.add(panelSendProjectInfo, "cardSendProjectInfo");

        panelUploadProject.setLayout(new GridBagLayout());

        jLabel15.setFont(THEMIS.fontSubheading);
        Mnemonics.setLocalizedText(jLabel15, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.jLabel15.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelUploadProject.add(jLabel15, gridBagConstraints);

        jLabel16.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel16, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.jLabel16.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelUploadProject.add(jLabel16, gridBagConstraints);

        fldUrlProject.setFont(THEMIS.fontTextfield);
        fldUrlProject.setText(NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.fldUrlProject.text")); // NOI18N
        fldUrlProject.setMinimumSize(new Dimension(100, 25));
        fldUrlProject.setPreferredSize(new Dimension(100, 25));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelUploadProject.add(fldUrlProject, gridBagConstraints);

        Mnemonics.setLocalizedText(btnUpload4, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.btnUpload4.text")); // NOI18N
        btnUpload4.setMinimumSize(new Dimension(50, 30));
        btnUpload4.setPreferredSize(new Dimension(50, 30));
        btnUpload4.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnUpload4ActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelUploadProject.add(btnUpload4, gridBagConstraints);

        Mnemonics.setLocalizedText(lblEmpty3, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.lblEmpty3.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        panelUploadProject.add(lblEmpty3, gridBagConstraints);

        panelMain.add(panelUploadProject, "cardUploadProject");

        panelDebug.setLayout(new GridBagLayout());

        jLabel17.setFont(THEMIS.fontSubheading);
        Mnemonics.setLocalizedText(jLabel17, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.jLabel17.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelDebug.add(jLabel17, gridBagConstraints);

        lblDebugStatus.setFont(THEMIS.fontLabelBold);
        Mnemonics.setLocalizedText(lblDebugStatus, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.lblDebugStatus.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelDebug.add(lblDebugStatus, gridBagConstraints);

        Mnemonics.setLocalizedText(btnDebug, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.btnDebug.text")); // NOI18N
        btnDebug.setMinimumSize(new Dimension(100, 30));
        btnDebug.setPreferredSize(new Dimension(200, 30));
        btnDebug.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnDebugActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelDebug.add(btnDebug, gridBagConstraints);

        Mnemonics.setLocalizedText(lblEmpty4, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.lblEmpty4.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        panelDebug.add(lblEmpty4, gridBagConstraints);

        panelMain.add(panelDebug, "cardDebug");

        panelProjectMaintenance.setLayout(new GridBagLayout());

        jLabel23.setFont(THEMIS.fontSubheading);
        Mnemonics.setLocalizedText(jLabel23, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.jLabel23.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelProjectMaintenance.add(jLabel23, gridBagConstraints);

        Mnemonics.setLocalizedText(btnDebug1, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.btnDebug1.text")); // NOI18N
        btnDebug1.setMinimumSize(new Dimension(100, 30));
        btnDebug1.setPreferredSize(new Dimension(200, 30));
        btnDebug1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnDebug1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelProjectMaintenance.add(btnDebug1, gridBagConstraints);

        jLabel24.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel24, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.jLabel24.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelProjectMaintenance.add(jLabel24, gridBagConstraints);

        lblCountImages.setFont(THEMIS.fontLabelBold);
        Mnemonics.setLocalizedText(lblCountImages, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.lblCountImages.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        // RELATIVE makes each count label the next-to-last cell of its row, so the update button
        // after it ends the row.
        gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelProjectMaintenance.add(lblCountImages, gridBagConstraints);

        Mnemonics.setLocalizedText(btnUpdateImages, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.btnUpdateImages.text")); // NOI18N
        // Clearing the minimum and preferred sizes lets these buttons size themselves from their
        // text.
        btnUpdateImages.setMinimumSize(null);
        btnUpdateImages.setPreferredSize(null);
        btnUpdateImages.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnUpdateImagesActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelProjectMaintenance.add(btnUpdateImages, gridBagConstraints);

        jLabel25.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel25, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.jLabel25.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelProjectMaintenance.add(jLabel25, gridBagConstraints);

        lblCountIcons.setFont(THEMIS.fontLabelBold);
        Mnemonics.setLocalizedText(lblCountIcons, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.lblCountIcons.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelProjectMaintenance.add(lblCountIcons, gridBagConstraints);

        Mnemonics.setLocalizedText(btnUpdateIcons, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.btnUpdateIcons.text")); // NOI18N
        btnUpdateIcons.setMinimumSize(null);
        btnUpdateIcons.setPreferredSize(null);
        btnUpdateIcons.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnUpdateIconsActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelProjectMaintenance.add(btnUpdateIcons, gridBagConstraints);

        Mnemonics.setLocalizedText(lblEmpty6, NbBundle.getMessage(SupportTopComponent.class, "SupportTopComponent.lblEmpty6.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        panelProjectMaintenance.add(lblEmpty6, gridBagConstraints);

        panelMain.add(panelProjectMaintenance, "cardProjectMaintenance");

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(panelMain, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * enableFeature runs first with the number currently shown; afterwards a new number is always
     * drawn, so every press, right or wrong, needs a new code.
     */
    private void btnFeatureActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnFeatureActionPerformed
        enableFeature();
        createRandomNumber();
    }//GEN-LAST:event_btnFeatureActionPerformed

    /**
     * Shows the card of the selected action. Adjusting events are skipped so the card switches
     * once per selection, and a null selection, as when the list is cleared, does nothing.
     */
    private void lstActionValueChanged(ListSelectionEvent evt) {//GEN-FIRST:event_lstActionValueChanged
        SupportAction a = lstAction.getSelectedValue();
        if (a!=null && !evt.getValueIsAdjusting()){
            a.action();
        }
    }//GEN-LAST:event_lstActionValueChanged

    private void btnUploadActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnUploadActionPerformed
        uploadDatabaseFile();
    }//GEN-LAST:event_btnUploadActionPerformed

    /**
     * Sends system, project and license information without report details.
     */
    private void btnUpload1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnUpload1ActionPerformed
        sendProjectInfoEmail("THEMIS Projektdetails", true, true, true, false);
    }//GEN-LAST:event_btnUpload1ActionPerformed

    private void btnUpload2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnUpload2ActionPerformed
        sendIDElogEmail();
    }//GEN-LAST:event_btnUpload2ActionPerformed

    /**
     * Sends only the report configuration, layout and template file.
     */
    private void btnUpload3ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnUpload3ActionPerformed
        sendProjectInfoEmail("THEMIS Projektdetails", false, false, false, true);
    }//GEN-LAST:event_btnUpload3ActionPerformed

    private void btnUpload4ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnUpload4ActionPerformed
        uploadProject();
    }//GEN-LAST:event_btnUpload4ActionPerformed

    /**
     * Flips debug mode and then refreshes the label and button text to match.
     */
    private void btnDebugActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnDebugActionPerformed
        app.setDebug(!app.isDebugMode());
        this.updateDebugState();
    }//GEN-LAST:event_btnDebugActionPerformed

    public HashMap<String, Integer> featureCode = new HashMap<>();
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnDebug;
    private JButton btnDebug1;
    private JButton btnFeature;
    private JButton btnFeatureCalc;
    private JButton btnUpdateIcons;
    private JButton btnUpdateImages;
    private JButton btnUpload;
    private JButton btnUpload1;
    private JButton btnUpload2;
    private JButton btnUpload3;
    private JButton btnUpload4;
    private JTextField fldFeatureCode;
    private JTextField fldFeatureCodeCalc;
    private JComboBox<Feature> fldFeatureCodeFeature;
    private JTextField fldKundennrCalc;
    private JTextField fldRandom;
    private JTextField fldRandomCalc;
    private JTextField fldUrl;
    private JTextField fldUrlProject;
    private JLabel jLabel1;
    private JLabel jLabel10;
    private JLabel jLabel11;
    private JLabel jLabel12;
    private JLabel jLabel13;
    private JLabel jLabel14;
    private JLabel jLabel15;
    private JLabel jLabel16;
    private JLabel jLabel17;
    private JLabel jLabel18;
    private JLabel jLabel19;
    private JLabel jLabel2;
    private JLabel jLabel20;
    private JLabel jLabel21;
    private JLabel jLabel22;
    private JLabel jLabel23;
    private JLabel jLabel24;
    private JLabel jLabel25;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JLabel lblComputerName;
    private JLabel lblCountIcons;
    private JLabel lblCountImages;
    private JLabel lblDebugStatus;
    private JLabel lblEmpty;
    private JLabel lblEmpty1;
    private JLabel lblEmpty2;
    private JLabel lblEmpty3;
    private JLabel lblEmpty4;
    private JLabel lblEmpty5;
    private JLabel lblEmpty6;
    private JLabel lblKundenNummer;
    private JList<SupportAction> lstAction;
    private JPanel panelDebug;
    private JPanel panelMain;
    private JPanel panelProjectMaintenance;
    private JPanel panelSendProjectInfo;
    private JPanel panelSonderfunktion;
    private JPanel panelSonderfunktionCalc;
    private JPanel panelUploadDatabase;
    private JPanel panelUploadProject;
    private JScrollPane scrollActionList;
    // End of variables declaration//GEN-END:variables

    private void btnFeatureCalcActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnFeatureCalcActionPerformed
        // Inverse of the decoding in enableFeature: it adds the selected Feature code to customer
        // + day * n. Example: customer 4711, day 15, random 2345 and FEATURE_SQL_DIALOG give 39886
        // + 1173 = 41059. The result is only accepted on the customer's machine on the same
        // calendar day. Non-numeric input in either field throws NumberFormatException out of this
        // handler.
        Feature f = (Feature)fldFeatureCodeFeature.getSelectedItem();
        int feature = f.getCode();
        // Random-Nummer holen
        int n = Integer.parseInt(fldRandomCalc.getText());
        // Kundennummer holen
        int customer = Integer.parseInt(fldKundennrCalc.getText());
        // Tag im Monat
        Calendar cal = Calendar.getInstance(app.getLocale());
        cal.setTime(new Date());
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // Einzugebenden Code errechenen
        int code = customer + day * n;
        // Feature code plus day-dependent part; enableFeature subtracts the same part to recover
        // the code.
        int codeEnter = feature+code;
        
        this.fldFeatureCodeCalc.setText(Integer.toString(codeEnter));
        
    }//GEN-LAST:event_btnFeatureCalcActionPerformed

    /**
     * Counts the files that ThemisUtil.getImageFiles returns for the current upload size, and the
     * icon files for size 100, and shows both counts without changing anything.
     */
    private void btnDebug1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnDebug1ActionPerformed
        if (!project.isOpen()){
            Dialogs.getInstance().showWarningDialog("Kein Projekt geöffnet");
            return;
        }
        int count = ThemisUtil.getImageFiles(project.getThemisFile(), app.getSettings().getImageUploadSize()).size();
        this.lblCountImages.setText(Integer.toString(count));
        count = ThemisUtil.getIconFiles(project.getThemisFile(), 100).size();
        this.lblCountIcons.setText(Integer.toString(count));
    }//GEN-LAST:event_btnDebug1ActionPerformed

    private void btnUpdateImagesActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnUpdateImagesActionPerformed
        if (!project.isOpen()){
            Dialogs.getInstance().showWarningDialog("Kein Projekt geöffnet");
            return;
        }
        // Read once for the confirmation text and the update call; the file list inside the
        // runnable reads the upload size setting again.
        final int pixel = app.getSettings().getImageUploadSize();
        final float quality = app.getSettings().getImageUploadQuality();
        
        if (app.getDialog().showConfirmDialog(
                "Die Bilder werden auf "+pixel+"px heruntergerechnet.")){
            
            BaseProgressUtils.showProgressDialogAndRun(new ProgressRunnable<String>(){

                @Override
                public String run(ProgressHandle ph) {
                    ThemisProgressHandler tph = new ThemisProgressHandler(ph);
                    ArrayList<File> files = ThemisUtil.getImageFiles(project.getThemisFile(), app.getSettings().getImageUploadSize());
                    // The quality setting is scaled by 100 before being passed on; for example 0.8
                    // becomes 80.
                    ThemisUtil.updateImage(files, pixel, 100*quality, tph);
                    // Finishes the handle explicitly once updateImage returns.
                    ph.finish();
                    return null;
                }
                

            }, "Daten werden aktualisiert", true);
        }
    }//GEN-LAST:event_btnUpdateImagesActionPerformed

    /**
     * Same flow as the image update, with fixed values: 100 px for both selecting and resizing
     * icons, and quality 70.
     */
    private void btnUpdateIconsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnUpdateIconsActionPerformed
        if (!project.isOpen()){
            Dialogs.getInstance().showWarningDialog("Kein Projekt geöffnet");
            return;
        }
        if (app.getDialog().showConfirmDialog(
                "Die Icons werden auf 100px heruntergerechnet.")){
            BaseProgressUtils.showProgressDialogAndRun(new ProgressRunnable<String>(){

                @Override
                public String run(ProgressHandle ph) {
                    ThemisProgressHandler tph = new ThemisProgressHandler(ph);
                    ArrayList<File> files = ThemisUtil.getIconFiles(project.getThemisFile(), 100);
                    ThemisUtil.updateImage(files, 100, 70, tph);
                    ph.finish();
                    return null;
                }
                

            }, "Daten werden aktualisiert", true);
        }
    }//GEN-LAST:event_btnUpdateIconsActionPerformed

    /**
     * A new random number is drawn each time the panel opens, so the field never keeps the
     * bundle's initial text once shown.
     */
    @Override
    public void componentOpened() {
        createRandomNumber();
    }

    @Override
    public void componentClosed() {
    }

    /**
     * Stores only a version marker in the persisted window state.
     */
    void writeProperties(java.util.Properties p) {
        p.setProperty("version", "1.0");
    }

    /**
     * Reads the version marker and ignores it; no state is restored from it.
     */
    void readProperties(java.util.Properties p) {
        p.getProperty("version");
    }
    
    /**
     * One entry in the action list: the title is what the list shows through toString, and card is
     * the name of the panelMain card to show. It is an inner class because action needs the
     * panelMain of the enclosing component.
     */
    class SupportAction{
        String title;
        String card;

        public SupportAction(String name, String card) {
            this.title = name;
            this.card = card;
        }
        
        @Override
        public String toString() {
            return title;
        }
        
        public void action(){
            // The cast holds because initComponents gives panelMain a CardLayout. An unknown card
            // name leaves the current card on screen.
            CardLayout cd = (CardLayout) panelMain.getLayout();
            cd.show(panelMain, card);
            // Revalidates after the switch so the layout of the newly shown card is recomputed.
            panelMain.revalidate();
        }
    }
}
