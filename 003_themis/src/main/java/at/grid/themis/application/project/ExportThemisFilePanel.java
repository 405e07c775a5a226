/*
 * Exports project data as a .themis file and delivers it to a local folder, a cloud server, or an
 * e-mail. populate fills the fields from the settings and the project selection and picks the
 * start mode: event mode if a current event exists, otherwise filter mode. After that, the four
 * content toggles, the three media radio groups and the date checkbox keep the record count and
 * the proposed file name in step. The confirm button first stores the media keywords through
 * apply, then export branches on currentTarget to writeToFolder, uploadCloud or sendEmail. Each of
 * these runs saveFile inside a progress task and passes its outcome back through a
 * ThemisTaskResult. Whole-project mode stashes the media keywords in three string fields and
 * forces "all", and the other modes restore the stash.
 */
package at.grid.themis.application.project;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.ui.ThemisPanel;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.task.ThemisTaskResult;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.SoftBevelBorder;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

/**
 * Panel für das Exportieren von .themis Dateien.
 * <p>Der Startwert für dieses Panel ist:</p>
 * <ul>
 * <li>wenn ein Ereignis ausgewählt ist ==&gt; Ereignis</li>
 * <li>wenn kein Ereignis ausgewählt ist ==&gt; Daten + Features</li>
 * </ul>
 */
public class ExportThemisFilePanel extends ThemisPanel {

    /**
     * Möglichkeiten, wohin die Datei exportiert werden kann.
     */
    enum Target {
        /**
         * Each value picks one target panel in setTarget and one branch in export.
         */
        FILE, CLOUD, EMAIL
    }
    /**
     * Written only by setTarget and read by export. It is null until populate calls
     * setTarget(Target.FILE), so populate must run before the confirm button is used.
     */
    Target currentTarget;

    /**
     * Builds the widgets and presets the local file target button and the all-media defaults.
     * populate later replaces the media choice with the stored settings and sets the real target.
     */
    @SuppressWarnings(value = "empty-statement")
    public ExportThemisFilePanel() {
        // Must come first, because every component field used below is null until initComponents
        // creates it.
        initComponents();

        THEMIS.setCheckboxIcon(this.chkExportFileWithDate);

        // Only marks the file button. currentTarget and the visibility of the target panels are
        // set later by setTarget in populate.
        btnSave1.setSelected(true);
        
        btnSave.requestFocus();

        // Set defaults
        chkFotoAll.setSelected(true);
        // Each of these radio buttons belongs to a ButtonGroup, so selecting it clears the other
        // choices for the same medium. The set*Selection calls in populate replace them only when
        // the stored keyword is not null.
        chkPlanAll.setSelected(true);
        chkDocumentAll.setSelected(true);
    }

    /**
     * Runs each time the panel is filled and does not use the progress handler. The order matters:
     * the content mode and the date checkbox are set first, because updateCount and
     * createFilename, called at the end, read both.
     */
    @Override
    public void populate(ProgressHandler ph) {
        // Absoluter Verzeichnispfad
        fldFolder.setText(app.getSettings().getFolderThemisIO().getValueAsPath(true));
        // Prefills the URL with the value that uploadCloud stored on its last run.
        fldCloud1.setText(app.getSettings().getExportCloudUrl());

        // Event mode needs a current event, because createFilename and saveFile read it without a
        // null check. Without one, the event button is disabled so it cannot be chosen.
        if (project.getSelectionManager().getCurrentEvent() == null) {
            // Es ist kein aktuelles Ereignis definiert.
            // =>
            // Exportiere Daten + Features
            btnExportEvent.setEnabled(false);
            // setSelected on a grouped toggle clears the other toggles but fires no
            // ActionListener, so the mode handlers below do not run here. populate therefore calls
            // updateCount and createFilename itself.
            btnExportFilter.setSelected(true);
            chkExportFileWithDate.setSelected(true);
        } else {
            // Es ist ein aktuelles Ereignis definiert.
            // =>
            // Exportiere aktuelles Ereignis
            btnExportEvent.setSelected(true);
            // An event export leaves out today's date by default, since createFilename already
            // puts the event's own date into the name.
            chkExportFileWithDate.setSelected(false);
        }
        // Re-enables the media choices in case an earlier use of the panel left them disabled in
        // project mode.
        setSettingsEnabled(true);

        if (!project.getSelectionManager().hasSelection()) {
            // Selection mode is disabled when nothing is selected. Nothing in this panel enables
            // it again.
            btnExportSelect.setEnabled(false);
        }

        // Restores the keywords that apply stored. A null setting leaves the constructor defaults
        // unchanged.
        setPlanSelection(systemsettings.getExportThemisPlans());
        setFotoSelection(systemsettings.getExportThemisFotos());
        setDocumentSelection(systemsettings.getExportThemisDocuments());
        // Every fill starts on the local file target, which also sets currentTarget and shows only
        // the folder row.
        setTarget(Target.FILE);
        updateCount();
        // Must follow the mode selection, because the name is built from the selected content
        // toggle and the date checkbox.
        createFilename();
    }

    /**
     * Called by btnSaveActionPerformed just before export. It stores the media keywords only in
     * filter or selection mode, so the "all" that project mode forces, and whatever event mode
     * shows, never reach the settings.
     */
    @Override
    public void apply() {
        if (btnExportFilter.isSelected() || btnExportSelect.isSelected()) {
            systemsettings.setExportThemisFotos(getFotoSelection());
            systemsettings.setExportThemisPlans(getPlanSelection());
            systemsettings.setExportThemisDocuments(getDocumentSelection());
        }
    }

    /**
     * Setzt die Anzeige der Einstellungen.
     * <p>
     * Mit dieser Operation kann die Auswahl der Fotos, Planunterlagen und
     * Dokumente aktiviert / deaktiviert werden.
     * </p>
     * @param enabled <code>true</code> aktiviert die Auswahl, <code>false</code> deaktiviert.
     */
    public void setSettingsEnabled(boolean enabled) {
        // All nine media radio buttons change together. The date checkbox and the file fields are
        // not touched. Disabling keeps the current selection, so the get*Selection methods still
        // report what is shown; project mode relies on this after forcing "all".
        this.chkDocumentAll.setEnabled(enabled);
        this.chkDocumentNone.setEnabled(enabled);
        this.chkDocumentRelevant.setEnabled(enabled);
        this.chkFotoAll.setEnabled(enabled);
        this.chkFotoNew.setEnabled(enabled);
        this.chkFotoNone.setEnabled(enabled);
        this.chkPlanAll.setEnabled(enabled);
        this.chkPlanNone.setEnabled(enabled);
        this.chkPlanRelevant.setEnabled(enabled);
    }

    /**
     * Erstellt einen Standardname für die Datei. Wenn ein Ereignis ausgewählt
     * wurde, wird der Ereignisname an den Dateinamen gehängt. Außerdem wird
     * das Ereignisdatum angehängt.
     */
    private void createFilename() {
        // Builds the name in a fixed order: the project folder name, then "_filter" or "_auswahl",
        // then the event title and event date in event mode, then today's date if the box is
        // ticked. For example, folder "Bruecke" in event mode with title "Flut" and the box
        // unticked gives "Bruecke_Flut_" followed by the event date in DATE_ISO form.
        boolean withDate = chkExportFileWithDate.isSelected();

        String fnProject = project.getThemisFolder().getFolderName();
        // Today's date is formatted in the project's time zone. updateFilename builds the same
        // string so it can recognise and remove it.
        String fnDateToday = "_" + Util.formatDate(new Date(), Util.DATE_ISO, project.getTimeZone());
        // The current event is read only in event mode, which populate disables when no event is
        // current.
        String fnEvent = btnExportEvent.isSelected()
                ? "_" + project.getSelectionManager().getCurrentEvent().getEventTitle()
                : "";
        // The event date uses the same DATE_ISO format and time zone as today's date.
        String fnDateEvent = btnExportEvent.isSelected()
                ? "_" + Util.formatDate(project.getSelectionManager().getCurrentEvent().getEventDate(),
                        Util.DATE_ISO,
                        project.getTimeZone())
                : "";
        String fnFilter = btnExportFilter.isSelected() ? "_filter" : "";
        String fnSelection = btnExportSelect.isSelected() ? "_auswahl" : "";
        // The content toggles share grpContent, so at most one of fnFilter, fnSelection and
        // fnEvent is non-empty. In project mode all three are empty, leaving only the folder name
        // plus the optional date.
        String fn = fnProject + fnFilter + fnSelection + fnEvent + fnDateEvent;

        if (withDate) {
            fn += fnDateToday;
        }

        // Replaces whatever the user typed. The ".themis" suffix is not added here; getFile
        // appends it when the file is resolved.
        fldExportFile.setText(fn);
    }

    /**
     * Setzt den Namen der Datei anhand des Kontrollkästchen
     * {@link #chkExportFileWithDate}. Ist dieses ausgewählt, wird das heutige Datum
     * angehängt, andernfalls wird dieses entfernt.
     */
    private void updateFilename() {
        // Edits the typed name instead of rebuilding it, so the user's changes survive toggling
        // the box. For example, with today's string T, the name "Bau_filter" followed by T and the
        // box unticked becomes "Bau_filter"; ticking the box again appends T. Only today's exact
        // string is recognised, so a date from an earlier day stays in place and today's is
        // appended after it.
        boolean withDate = chkExportFileWithDate.isSelected();
        String fnDateToday = "_" + Util.formatDate(new Date(), Util.DATE_ISO, project.getTimeZone());
        String fn = this.fldExportFile.getText().trim();

        if ("".equals(fn)) {
            // Setze neuen Dateinamen
            createFilename();
        } else {
            // Entferne die Dateisuffix
            if (fn.toLowerCase().endsWith(".themis")) {
                // Removes the seven characters of ".themis" in any letter case, so "Bau.THEMIS"
                // becomes "Bau". The date test below then looks at the real end of the name, and
                // getFile adds the suffix back later.
                fn = fn.substring(0, fn.length() - 7);
            }

            // Entferne / ergänze das Datum
            if (fn.endsWith(fnDateToday) && !withDate) {
                // Das Datum steht am Ende des Dateinamens
                fn = fn.substring(0, fn.length() - fnDateToday.length());
            } else if (!fn.endsWith(fnDateToday) && withDate) {
                // Das Datum ist nicht am Ende des Dateinamens
                fn = fn + fnDateToday;
            }
        }

        // Writes back the trimmed name without its suffix, in whichever form the date step left
        // it.
        fldExportFile.setText(fn);
    }

    /**
     * Aktualisiert die Anzahl der zu exportierenden Datensätze. Das sind die
     * geänderten Daten + Features bzw. die Daten + Features des Ereignisses.
     */
    private void updateCount() {
        // The shown number depends on the mode. Event mode counts the modified element ids of the
        // current event. Filter mode counts the filtered observations. Project mode counts
        // locations plus observations. Selection mode counts selected locations plus selected
        // observations, so 3 locations and 5 observations show 8. With no mode selected, a dash is
        // shown.
        if (btnExportEvent.isSelected()) {
            CmsEvent ev = project.getSelectionManager().getCurrentEvent();
            if (ev != null) {
                // An event with no modified elements shows 0, not the dash.
                lblCount.setText(Integer.toString(ev.getModifiedElementIds().size()));
            } else {
                lblCount.setText("-");
            }
        } else if (btnExportFilter.isSelected()) {
            // Only observations are counted here, read through the ThemisApplication singleton.
            lblCount.setText(Integer.toString(ThemisApplication.getInstance().getFilter().getFilteredObservations().size()));
        } else if (btnExportProject.isSelected()) {
            lblCount.setText(Integer.toString(project.getLocationCount() + project.getObservationCount()));
        } else if (btnExportSelect.isSelected()) {
            lblCount.setText(Integer.toString(
                    project.getSelectionManager().getSelectedLocationIds().size()
                    + project.getSelectionManager().getSelectedObservationIds().size()));
        } else {
            lblCount.setText("-");
        }
        // Revalidating lets the layout adapt to a number with a different width; repaint then
        // draws the new text.
        lblCount.revalidate();
        lblCount.repaint();
    }

    /**
     * Selektiert eine der Auswahlmöglichkeiten.
     *
     * @param sel Schlüsselwort der Auswahl.
     */
    private void setFotoSelection(String sel) {
        // A null keyword leaves the current choice. "new" and "none" pick their buttons, and any
        // other string, including "all", falls to the default and selects all photos. The
        // ButtonGroup clears the other two buttons.
        if (sel != null) {
            switch (sel) {
                case "new":
                    chkFotoNew.setSelected(true);
                    break;
                case "none":
                    chkFotoNone.setSelected(true);
                    break;
                default:
                    chkFotoAll.setSelected(true);
                    break;
            }
        }
    }

    /**
     * Selektiert eine der Auswahlmöglichkeiten.
     *
     * @param sel Schlüsselwort der Auswahl.
     */
    private void setDocumentSelection(String sel) {
        // Same mapping as for photos, with "relevant" in place of "new". An unknown keyword
        // selects all documents.
        if (sel != null) {
            switch (sel) {
                case "relevant":
                    chkDocumentRelevant.setSelected(true);
                    break;
                case "none":
                    chkDocumentNone.setSelected(true);
                    break;
                default:
                    chkDocumentAll.setSelected(true);
                    break;
            }
        }
    }

    /**
     * Selektiert eine der Auswahlmöglichkeiten.
     *
     * @param sel Schlüsselwort der Auswahl.
     */
    private void setPlanSelection(String sel) {
        // Same mapping as for documents. "relevant" and "none" pick their buttons, and anything
        // else selects all plans.
        if (sel != null) {
            switch (sel) {
                case "relevant":
                    chkPlanRelevant.setSelected(true);
                    break;
                case "none":
                    chkPlanNone.setSelected(true);
                    break;
                default:
                    chkPlanAll.setSelected(true);
                    break;
            }
        }
    }

    /**
     * Gibt die Schlüsselworte der Auswahl der Fotos zurück.
     *
     * @return Schlüsselwörter die Auswahl der Fotos.
     */
    public String getFotoSelection() {
        // Tests "all" first, then "new". Anything else, including no button selected, gives
        // "none". These three keywords are the ones setFotoSelection accepts and saveFile branches
        // on, so all three places must change together.
        if (chkFotoAll.isSelected()) {
            return "all";
        }
        if (chkFotoNew.isSelected()) {
            return "new";
        }
        return "none";
    }

    /**
     * Gibt die Schlüsselworte Auswahl der Dokumente zurück.
     *
     * @return Schlüsselworte der Auswahl der Dokumente.
     */
    public String getDocumentSelection() {
        // Tests "all", then "relevant", and otherwise returns "none". The keywords match
        // setDocumentSelection and the document branch in saveFile.
        if (chkDocumentAll.isSelected()) {
            return "all";
        }
        if (chkDocumentRelevant.isSelected()) {
            return "relevant";
        }
        return "none";
    }

    /**
     * Gibt die Schlüsselworte der Auswahl der Planunterlagen zurück.
     *
     * @return Schlüsselworte der Auswahl der Planunterlagen.
     */
    public String getPlanSelection() {
        // Tests "all", then "relevant", and otherwise returns "none". The keywords match
        // setPlanSelection and the plan branch in saveFile.
        if (chkPlanAll.isSelected()) {
            return "all";
        }
        if (chkPlanRelevant.isSelected()) {
            return "relevant";
        }
        return "none";
    }

    /**
     * Gibt ein Dateiobjekt der Ausgabedatei zurück.
     *
     * @param tempFile <code>true</code> Datei wird ein temporärer Ordner im
     * Projektverzeichnis benutzt.
     * @return Die Dateiangabe.
     */
    public File getFile(boolean tempFile) {
        // Ordner
        if (!tempFile && "".equals(this.fldFolder.getText().trim())) {
            // The folder check applies only to non-temporary files, because temporary ones use the
            // project's temp location. The error is shown here, and the null return tells saveFile
            // to stop without further messages.
            app.getDialog().showErrorDialog("Es ist kein Ausgabeordner angegeben.");
            return null;
        }
        
        // The folder text is used as entered, relative or absolute; btnChooseFileActionPerformed
        // fills it with an absolute path.
        File fld = tempFile
                ? project.getTempfileLocation()  // Verwende einen temporären Ordner im Projektverzeichnis
                : new File(this.fldFolder.getText()); // Verwende gewählten Ordner
        // Creates any missing folders along the path. The boolean result of mkdirs is not checked.
        fld.mkdirs();

        // Dateiname
        if ("".equals(fldExportFile.getText())) {
            this.app.getDialog().showErrorDialog("Es ist kein Dateiname angegeben.");
            return null;
        }

        // The raw field text is used here, without trimming.
        String fn = fldExportFile.getText();

        // Suffix
        if (!fn.toLowerCase().endsWith(".themis")) {
            // The suffix check ignores case, so "a.THEMIS" keeps its suffix while "a" becomes
            // "a.themis".
            fn += ".themis";
        }

        // Dateiname auf gültige Zeichen prüfen
        return new File(fld, Util.toValidFilename(fn));
    }

    /**
     * Schreibt die Datei im .themis Format.
     *
     * @param tempFile <code>true</code> Datei wird ein temporärer Ordner im Projektverzeichnis benutzt.
     *
     * @return Die geschriebene Datei.
     */
    private File saveFile(boolean tempFile, ProgressHandler ph) {
        // A null here means getFile has already shown an error, so saveFile returns without
        // another message.
        File exportFile = getFile(tempFile);

        if (exportFile == null) {
            return null;
        }

        // Warnen, wenn Datei existiert
        if (exportFile.isFile() && !tempFile) {
            // Only files in the user's folder need a confirmation, with the file name passed for
            // the message. Declining returns null and leaves the existing file unchanged.
            // Temporary files are replaced without asking.
            if (!this.app.getDialog().showConfirmDialog("ask.overwrite-file", "", new String[]{exportFile.getName()})) {
                return null;
            }
        }

        // Wenn Datei bereits existiert, löschen.
        if (exportFile.exists()) {
            // Clears the old file before writing. The result of delete is not checked.
            exportFile.delete();
        }

        // Try creating file
        try {
            // Built in one of two ways: the whole project in one call, or an empty file configured
            // step by step.
            ThemisFile tf;

            // Project mode takes the file straight from the project and skips the media switches,
            // so the forced "all" radio state is not read on this path.
            if (this.btnExportProject.isSelected()) {
                // gesamtes Projekt
                tf = project.getProjectAsThemisFile(ph);
            } else {
                tf = new ThemisFile(ph);

                // Event mode puts the current event into the file. Filter and selection mode
                // switch the file to content mode and add their ids below.
                if (btnExportEvent.isSelected()) {
                    // Aktuelles Ereignis
                    tf.setAsEvent(project.getSelectionManager().getCurrentEvent());
                } else {
                    // Aktuelle Daten + Features, und Selektierte Daten + Features
                    tf.setAsContent();
                }

                // Fotos, Planunterlagen, Dokumente
                switch (getFotoSelection()) {
                    // The three switches translate the keywords of the get*Selection methods into
                    // ThemisFile calls. Photo "new" maps to setWithRelevantImages. There is no
                    // default case, so a keyword outside these three calls nothing.
                    case "none":
                        tf.setWithoutImages();
                        break;
                    case "all":
                        tf.setWithImages();
                        break;
                    case "new":
                        tf.setWithRelevantImages();
                        break;
                }
                // Plan keywords: "relevant" maps to setWithRelevantPlans.
                switch (getPlanSelection()) {
                    case "none":
                        tf.setWithoutPlans();
                        break;
                    case "all":
                        tf.setWithPlans();
                        break;
                    case "relevant":
                        tf.setWithRelevantPlans();
                        break;
                }
                // Document keywords: "relevant" maps to setWithRelevantDocuments.
                switch (getDocumentSelection()) {
                    case "none":
                        tf.setWithoutDocuments();
                        break;
                    case "all":
                        tf.setWithDocuments();
                        break;
                    case "relevant":
                        tf.setWithRelevantDocuments();
                        break;
                }

                // Daten hinzufügen

                if (this.btnExportFilter.isSelected()) {
                    // Im Modus [Daten + Features] die Filterung verwenden
                    tf.addContent(app.getFilter().getFilteredLocationIds());
                    // Filter mode adds the filtered location ids and then the filtered observation
                    // ids from the application filter.
                    tf.addContent(app.getFilter().getFilteredObservationIds());
                } else if (this.btnExportSelect.isSelected()) {
                    // Im Modus [Selektion] die Selektion verwenden
                    tf.addContent(project.getSelectionManager().getSelectedObservationIds());
                    // Selection mode adds observations first, then locations. Event mode adds no
                    // ids here.
                    tf.addContent(project.getSelectionManager().getSelectedLocationIds());
                }

            }

            // All branches meet here. Success is judged afterwards by whether the file exists, not
            // by a return value.
            tf.saveToFile(exportFile, true);

            if (exportFile.isFile()) {
                // The written file is returned to the task, which hands it on to its caller.
                return exportFile;
            } else {
                // If no file appears, the Dialogs singleton shows the error and control falls
                // through to the null return.
                Dialogs.getInstance().showErrorDialog("error.cannot-create-themisfile");
            }

        } catch (IOException ex) {
            // Only an IOException is caught: it shows an error and prints the stack trace. Other
            // exceptions leave saveFile and propagate into the task.
            this.app.getDialog().showErrorDialog("error.file-cannot-be-created", ex);
            ex.printStackTrace();
            exportFile = null;
        }
        // Reached on both failure paths: the file was not created, or an IOException was thrown.
        return null;
    }

    /**
     * Führt die Operation aus.
     * Diese kann das Schreiben der Datei, das Erstellen einer E-Mail, oder
     * das Hochladen in die Cloud sein.
     */
    private void export() {
        // Each branch closes the dialog only on success, so a failed or declined export leaves the
        // panel open for correction.
        switch (currentTarget) {
            case CLOUD:
                if (uploadCloud()) {
                    closeDialog(); // ok
                }
                break;
            case EMAIL:
                // Export is done inside sendEmail method
                if (sendEmail()) {
                    closeDialog(); // ok
                }
                break;
            case FILE:
                File f = writeToFolder();
                if (f != null) {
                    closeDialog();
                    // The dialog is closed first, then the written file is shown; the false
                    // argument is passed on unchanged.
                    THEMIS.showFileResultDialog(f, false);
                }
                break;
        }
    }

    /**
     * Erstellt eine neue E-Mail und fügt Daten an.
     * @return <code>true</code> wenn die Prozedur ohne Fehler durchgeführt wurde.
     */
    private boolean sendEmail() {
        // The lambda cannot assign local variables, so the outcome is carried out through this
        // mutable holder. It is read once createTaskWithCounter returns.
        ThemisTaskResult result = new ThemisTaskResult();

        ThemisTaskWithDialog.createTaskWithCounter("task.export-themis", ph -> {
            // Datei schreiben
            File f = saveFile(true, ph); // (true) Temporäre Datei schreiben
            if (f != null) {
                ph.progress("E-Mail wird erstellt ...");
                // The subject is "THEMIS " followed by the project title, and the temporary file
                // is passed as the last argument.
                THEMIS.prepareEmail(null, "THEMIS " + project.getProjectElement().getTitle(), "", false, f);
                result.setOk(true);
            } else {
                result.setOk(false);
            }
        });
        
        return result.isOk();
    }

    /**
     * Schreibt die Daten als .themis Datei und lädt diese auf einen
     * Nextcloud-Server hoch.
     *
     * @return <code>true</code> wenn die Prozedur ohne Fehler durchgeführt wurde!
     */
    private boolean uploadCloud() {
    	// The URL is saved to the settings before the upload starts, so populate shows it next
    	// time even if the upload fails.
    	app.getSettings().setExportCloudUrl(fldCloud1.getText());

        ThemisTaskResult result = new ThemisTaskResult();

        ThemisTaskWithDialog.createTaskWithCounter("task.export-themis", ph -> {
            // Datei schreiben
            File f = saveFile(false, ph); // (false) Normale .themis Datei
            if (f == null) {
                result.setOk(false);
                return;
            }
            String cloudUrl = fldCloud1.getText();
            // The password is taken from the field only for this upload and is not written to the
            // settings.
            String cloudPwd = fldPassword1.getText();
                      
            ph.progress("Datei wird hochgeladen...");
            // The task outcome is whatever uploadFileToNextcloud returns for this URL, password
            // and file.
            result.setOk(ThemisUtil.uploadFileToNextcloud(cloudUrl, cloudPwd, f));        
        });
        
        return result.isOk();
    }

    /**
     * Schreibt die Daten als .themis Datei in einen lokalen Ordner.
     *
     * @return Die geschriebene Datei, oder <code>null</code> bei einem Fehler.
     */
    private File writeToFolder() {
        // The folder is saved to the settings before writing, so it is kept even if writing fails
        // or the user declines the overwrite.
        app.getSettings().getFolderThemisIO().setValue(this.fldFolder.getText());

        ThemisTaskResult result = new ThemisTaskResult();

        ThemisTaskWithDialog.createTaskWithCounter("task.export-themis", ph -> {
            // Datei schreiben
            File f = saveFile(false, ph); // (false) Normale Datei
            // Stores the file, or null when saveFile fails. export checks this before closing.
            result.setObject(f);
        });

        // The cast matches what the task stored: a File or null.
        return (File) result.getObject();
    }

    /**
     * Clears all three target buttons, then marks the one for t and shows only its panel.
     * Revalidating lets the layout close the gaps left by the hidden panels.
     */
    private void setTarget(Target t) {
        currentTarget = t;
        // Alle Zielknöpfe abwählen
        this.btnSave1.setSelected(false);
        this.btnUploadCloud.setSelected(false);
        this.btnSendEmail.setSelected(false);

        switch (t) {
            case CLOUD:
                this.btnUploadCloud.setSelected(true);
                this.panelTargetFile.setVisible(false);
                this.panelTargetCloud.setVisible(true);
                this.panelTargetEmail.setVisible(false);
                
                break;
            case EMAIL:
                this.btnSendEmail.setSelected(true);
                this.panelTargetFile.setVisible(false);
                this.panelTargetCloud.setVisible(false);
                this.panelTargetEmail.setVisible(true);
                break;
            case FILE:
                this.btnSave1.setSelected(true);
                this.panelTargetFile.setVisible(true);
                this.panelTargetCloud.setVisible(false);
                this.panelTargetEmail.setVisible(false);
                break;
        }

        panelTarget.revalidate();
    }
    /**
     * Speichert den Export der Inhalte (Dokumente/Plänen/Fotos) des vorherigen Exports.
     */
    String currentDocumentExport = null;
    /**
     * These fields together with currentDocumentExport start as null until project mode is first
     * chosen. null means there is nothing to restore for that medium.
     */
    String currentPlanExport=null;
    String currentFotoExport=null;
    private JButton btnCancel;
    private JButton btnChooseFile;
    /**
     * The four content toggles are mutually exclusive through grpContent, and their handlers keep
     * the count and the name in step.
     */
    private JToggleButton btnExportEvent;
    private JToggleButton btnExportFilter;
    private JToggleButton btnExportProject;
    private JToggleButton btnExportSelect;
    private JButton btnSave;
    private JButton btnSave1;
    private JButton btnSendEmail;
    private JButton btnUploadCloud;
    private JRadioButton chkDocumentAll;
    private JRadioButton chkDocumentNone;
    private JRadioButton chkDocumentRelevant;
    /**
     * Checked by createFilename and updateFilename to decide whether today's date ends the name.
     */
    private JCheckBox chkExportFileWithDate;
    private JRadioButton chkFotoAll;
    private JRadioButton chkFotoNew;
    private JRadioButton chkFotoNone;
    private JRadioButton chkPlanAll;
    private JRadioButton chkPlanNone;
    private JRadioButton chkPlanRelevant;
    private JTextField fldCloud1;
    private JTextField fldExportFile;
    private JTextField fldFolder;
    /**
     * Read by uploadCloud as the cloud password.
     */
    private JPasswordField fldPassword1;
    /**
     * Holds the four content toggles, so at most one of them is selected.
     */
    private ButtonGroup grpContent;
    private ButtonGroup grpDocuments;
    private ButtonGroup grpFoto;
    private ButtonGroup grpPlan;
    private ButtonGroup grpVorlagen;
    private JLabel jLabel1;
    private JLabel jLabel12;
    private JLabel jLabel15;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JPanel jPanel5;
    private JLabel lblCount;
    private JLabel lblObs;
    private JLabel lblPassword1;
    private JPanel panelButton;
    private JPanel panelContent;
    private JPanel panelCount;
    private JPanel panelData;
    private JPanel panelDatei;
    private JPanel panelTarget;
    private JPanel panelTargetCloud;
    private JPanel panelTargetEmail;
    private JPanel panelTargetFile;

    /**
     * Called only from project mode, just before it forces "all", so it records what the user had
     * chosen.
     */
    private void rememberExportContent(){
        currentDocumentExport = getDocumentSelection();
        currentPlanExport = getPlanSelection();
        currentFotoExport = getFotoSelection();
    }
    /**
     * Restores each stored keyword that is not null and leaves the others unchanged. The stash is
     * not cleared afterwards, so every later change to filter, event or selection mode restores
     * the same values again.
     */
    private void applyRememberedExportContent(){
        if (currentDocumentExport != null){
            setDocumentSelection(currentDocumentExport);
        }
        if (currentPlanExport!=null){
            setPlanSelection(currentPlanExport);
        }
        if (currentFotoExport != null){
            setFotoSelection(currentFotoExport);
        }
    }

    /**
     * Creates every component and stacks the sections vertically in a GridBagLayout. Each section
     * is added with gridwidth 0, which is GridBagConstraints.REMAINDER, so it takes a row of its
     * own. The rows are: content mode, count, media grid, file name, target buttons, the three
     * target panels, and the confirm row. Each listener forwards to one of the handler methods
     * further down.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        grpPlan = new ButtonGroup();
        grpFoto = new ButtonGroup();
        grpContent = new ButtonGroup();
        grpVorlagen = new ButtonGroup();
        grpDocuments = new ButtonGroup();
        panelData = new JPanel();
        jLabel3 = new JLabel();
        jPanel5 = new JPanel();
        btnExportEvent = new JToggleButton();
        btnExportFilter = new JToggleButton();
        btnExportSelect = new JToggleButton();
        btnExportProject = new JToggleButton();
        panelCount = new JPanel();
        jLabel15 = new JLabel();
        lblCount = new JLabel();
        lblObs = new JLabel();
        panelContent = new JPanel();
        jLabel6 = new JLabel();
        chkFotoAll = new JRadioButton();
        chkFotoNew = new JRadioButton();
        chkFotoNone = new JRadioButton();
        jLabel7 = new JLabel();
        chkPlanAll = new JRadioButton();
        chkPlanRelevant = new JRadioButton();
        chkPlanNone = new JRadioButton();
        jLabel8 = new JLabel();
        chkDocumentAll = new JRadioButton();
        chkDocumentRelevant = new JRadioButton();
        chkDocumentNone = new JRadioButton();
        panelDatei = new JPanel();
        jLabel1 = new JLabel();
        fldExportFile = new JTextField();
        chkExportFileWithDate = new JCheckBox();
        jLabel4 = new JLabel();
        panelTarget = new JPanel();
        btnSave1 = new JButton();
        btnUploadCloud = new JButton();
        btnSendEmail = new JButton();
        panelTargetFile = new JPanel();
        jLabel2 = new JLabel();
        fldFolder = new JTextField();
        btnChooseFile = new JButton();
        panelTargetCloud = new JPanel();
        jLabel12 = new JLabel();
        fldCloud1 = new JTextField();
        lblPassword1 = new JLabel();
        fldPassword1 = new JPasswordField();
        panelTargetEmail = new JPanel();
        jLabel5 = new JLabel();
        panelButton = new JPanel();
        btnSave = new JButton();
        btnCancel = new JButton();

        // Minimum and preferred size are both 660 by 560. getPanelMinimumSize reports a different
        // size.
        setMinimumSize(new Dimension(660, 560));
        setPreferredSize(new Dimension(660, 560));
        setLayout(new GridBagLayout());

        panelData.setLayout(new GridBagLayout());

        jLabel3.setFont(THEMIS.fontLabelBold);
        Mnemonics.setLocalizedText(jLabel3, NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.jLabel3.text"));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // In these constraints, gridwidth 0 is REMAINDER, fill 2 is HORIZONTAL and anchor 18 is
        // NORTHWEST.
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = 2;
        gridBagConstraints.anchor = 18;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelData.add(jLabel3, gridBagConstraints);

        jPanel5.setMinimumSize(new Dimension(200, 30));
        jPanel5.setPreferredSize(new Dimension(500, 30));
        // GridLayout(1, 0) makes one row with one column per added component, so the four mode
        // toggles share the width equally with 10 pixel gaps.
        jPanel5.setLayout(new GridLayout(1, 0, 10, 5));

        // Joining grpContent makes selecting this toggle clear the other three.
        grpContent.add(btnExportEvent);
        btnExportEvent.setFont(THEMIS.fontButton);
        Mnemonics.setLocalizedText(btnExportEvent, NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.btnExportEvent.text")); // NOI18N
        btnExportEvent.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnExportEventActionPerformed(evt);
            }
        });
        jPanel5.add(btnExportEvent);

        grpContent.add(btnExportFilter);
        btnExportFilter.setFont(THEMIS.fontButton);
        Mnemonics.setLocalizedText(btnExportFilter, NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.btnExportFilter.text")); // NOI18N
        btnExportFilter.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnExportFilterActionPerformed(evt);
            }
        });
        jPanel5.add(btnExportFilter);

        grpContent.add(btnExportSelect);
        btnExportSelect.setFont(THEMIS.fontButton);
        Mnemonics.setLocalizedText(btnExportSelect, NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.btnExportSelect.text"));
        btnExportSelect.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnExportSelectActionPerformed(evt);
            }
        });
        jPanel5.add(btnExportSelect);

        grpContent.add(btnExportProject);
        btnExportProject.setFont(THEMIS.fontButton);
        Mnemonics.setLocalizedText(btnExportProject, NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.btnExportProject.text"));
        btnExportProject.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnExportProjectActionPerformed(evt);
            }
        });
        jPanel5.add(btnExportProject);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = 2;
        // anchor 17 is WEST, so the toggle row is left-aligned within the space that weightx gives
        // it.
        gridBagConstraints.anchor = 17;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelData.add(jPanel5, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = 2;
        gridBagConstraints.anchor = 17;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(panelData, gridBagConstraints);

        panelCount.setLayout(new GridBagLayout());

        jLabel15.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel15, NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.jLabel15.text"));
        gridBagConstraints = new GridBagConstraints();
        // gridheight -1 is RELATIVE. The three count labels are placed next to each other on one
        // line.
        gridBagConstraints.gridheight = -1;
        gridBagConstraints.anchor = 17;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelCount.add(jLabel15, gridBagConstraints);

        lblCount.setFont(THEMIS.fontLabelBold);
        Mnemonics.setLocalizedText(lblCount, NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.lblCount.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridheight = -1;
        gridBagConstraints.anchor = 17;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelCount.add(lblCount, gridBagConstraints);

        lblObs.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(lblObs, NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.lblObs.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridheight = -1;
        gridBagConstraints.anchor = 17;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelCount.add(lblObs, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        add(panelCount, gridBagConstraints);

        // Three rows by four columns, filled left to right in the order of the add calls. Each row
        // holds a label followed by the all, partial and none buttons for one medium, so changing
        // the add order below rearranges the grid.
        panelContent.setLayout(new GridLayout(3, 4, 5, 5));

        jLabel6.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel6, NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.jLabel6.text"));
        panelContent.add(jLabel6);

        // Membership in grpFoto makes the three photo buttons mutually exclusive.
        grpFoto.add(chkFotoAll);
        chkFotoAll.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(chkFotoAll, NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.chkFotoAll.text"));
        panelContent.add(chkFotoAll);

        grpFoto.add(chkFotoNew);
        chkFotoNew.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(chkFotoNew, NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.chkFotoNew.text"));
        panelContent.add(chkFotoNew);

        grpFoto.add(chkFotoNone);
        chkFotoNone.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(chkFotoNone, NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.chkFotoNone.text"));
        panelContent.add(chkFotoNone);

        jLabel7.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel7, NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.jLabel7.text"));
        panelContent.add(jLabel7);

        // Membership in grpPlan makes the three plan buttons mutually exclusive.
        grpPlan.add(chkPlanAll);
        chkPlanAll.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(chkPlanAll, NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.chkPlanAll.text"));
        panelContent.add(chkPlanAll);

        grpPlan.add(chkPlanRelevant);
        chkPlanRelevant.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(chkPlanRelevant, NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.chkPlanRelevant.text"));
        panelContent.add(chkPlanRelevant);

        grpPlan.add(chkPlanNone);
        chkPlanNone.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(chkPlanNone, NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.chkPlanNone.text"));
        panelContent.add(chkPlanNone);

        jLabel8.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel8, NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.jLabel8.text"));
        panelContent.add(jLabel8);

        // Membership in grpDocuments makes the three document buttons mutually exclusive.
        grpDocuments.add(chkDocumentAll);
        chkDocumentAll.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(chkDocumentAll, NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.chkDocumentAll.text"));
        panelContent.add(chkDocumentAll);

        grpDocuments.add(chkDocumentRelevant);
        chkDocumentRelevant.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(chkDocumentRelevant, NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.chkDocumentRelevant.text"));
        panelContent.add(chkDocumentRelevant);

        grpDocuments.add(chkDocumentNone);
        chkDocumentNone.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(chkDocumentNone, NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.chkDocumentNone.text"));
        panelContent.add(chkDocumentNone);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(panelContent, gridBagConstraints);

        panelDatei.setLayout(new GridBagLayout());

        jLabel1.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel1, NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.jLabel1.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = 17;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelDatei.add(jLabel1, gridBagConstraints);

        fldExportFile.setFont(THEMIS.fontTextfield);
        // The text from the resource bundle is only a placeholder; createFilename replaces it in
        // populate.
        fldExportFile.setText(NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.fldExportFile.text"));
        fldExportFile.setMaximumSize(null);
        fldExportFile.setMinimumSize(null);
        fldExportFile.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = 2;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = 17;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelDatei.add(fldExportFile, gridBagConstraints);

        Mnemonics.setLocalizedText(chkExportFileWithDate, NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.chkExportFileWithDate.text")); // NOI18N
        // The handler runs on mouse clicks rather than action events. A change made by keyboard
        // therefore does not call updateFilename, and neither do the setSelected calls in the mode
        // handlers.
        chkExportFileWithDate.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                chkExportFileWithDateMouseClicked(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        // gridx 1 places the checkbox, and the hint label below it, under the file name field's
        // column instead of under the label.
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.anchor = 17;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelDatei.add(chkExportFileWithDate, gridBagConstraints);

        jLabel4.setFont(THEMIS.fontLabelItalic);
        // The hint text is set in grey with an italic font.
        jLabel4.setForeground(new Color(153, 153, 153));
        Mnemonics.setLocalizedText(jLabel4, NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.jLabel4.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = 2;
        gridBagConstraints.anchor = 18;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelDatei.add(jLabel4, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = 2;
        add(panelDatei, gridBagConstraints);

        // One row of three equal target buttons with 20 pixel gaps between them.
        panelTarget.setLayout(new GridLayout(1, 3, 20, 5));

        btnSave1.setFont(THEMIS.fontButton);
        btnSave1.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/save24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnSave1, NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.btnSave1.text"));
        btnSave1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSave1ActionPerformed(evt);
            }
        });
        panelTarget.add(btnSave1);

        btnUploadCloud.setFont(THEMIS.fontButton);
        btnUploadCloud.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/cloudUpload24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnUploadCloud, NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.btnUploadCloud.text"));
        btnUploadCloud.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnUploadCloudActionPerformed(evt);
            }
        });
        panelTarget.add(btnUploadCloud);

        btnSendEmail.setFont(THEMIS.fontButton);
        btnSendEmail.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/email24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnSendEmail, NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.btnSendEmail.text"));
        btnSendEmail.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSendEmailActionPerformed(evt);
            }
        });
        panelTarget.add(btnSendEmail);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = 2;
        gridBagConstraints.anchor = 17;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 25, 5, 25);
        // The 25 pixel side insets indent the target buttons relative to the other rows.
        add(panelTarget, gridBagConstraints);

        panelTargetFile.setLayout(new GridBagLayout());

        jLabel2.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel2, NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.jLabel2.text"));
        jLabel2.setMaximumSize(null);
        jLabel2.setMinimumSize(null);
        jLabel2.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = 17;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelTargetFile.add(jLabel2, gridBagConstraints);

        // The folder field is read-only, so it changes only through the chooser button or the
        // stored setting in populate.
        fldFolder.setEditable(false);
        fldFolder.setFont(THEMIS.fontTextfield);
        fldFolder.setText(NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.fldFolder.text"));
        fldFolder.setMaximumSize(null);
        fldFolder.setMinimumSize(null);
        fldFolder.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = 2;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = 17;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelTargetFile.add(fldFolder, gridBagConstraints);

        btnChooseFile.setFont(THEMIS.fontButton);
        Mnemonics.setLocalizedText(btnChooseFile, NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.btnChooseFile.text"));
        // 0 is BevelBorder.RAISED.
        btnChooseFile.setBorder(new SoftBevelBorder(0));
        btnChooseFile.setMaximumSize(null);
        btnChooseFile.setMinimumSize(null);
        btnChooseFile.setPreferredSize(null);
        btnChooseFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnChooseFileActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = 2;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = 17;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelTargetFile.add(btnChooseFile, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = 2;
        // All three target panels are added to the panel; setTarget keeps only one of them visible
        // at a time.
        add(panelTargetFile, gridBagConstraints);

        panelTargetCloud.setLayout(new GridBagLayout());

        jLabel12.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel12, NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.jLabel12.text"));
        jLabel12.setMaximumSize(null);
        jLabel12.setMinimumSize(null);
        jLabel12.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = 2;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = 17;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelTargetCloud.add(jLabel12, gridBagConstraints);

        fldCloud1.setFont(THEMIS.fontTextfield);
        fldCloud1.setText(NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.fldCloud1.text"));
        fldCloud1.setMaximumSize(null);
        fldCloud1.setMinimumSize(null);
        fldCloud1.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = 2;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = 17;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelTargetCloud.add(fldCloud1, gridBagConstraints);

        lblPassword1.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(lblPassword1, NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.lblPassword1.text"));
        lblPassword1.setMaximumSize(null);
        lblPassword1.setMinimumSize(null);
        lblPassword1.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = 2;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = 17;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelTargetCloud.add(lblPassword1, gridBagConstraints);

        // The initial password text comes from the resource bundle.
        fldPassword1.setText(NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.fldPassword1.text"));
        fldPassword1.setMaximumSize(null);
        fldPassword1.setMinimumSize(null);
        fldPassword1.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = 2;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = 17;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelTargetCloud.add(fldPassword1, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = 2;
        add(panelTargetCloud, gridBagConstraints);

        panelTargetEmail.setLayout(new GridBagLayout());

        jLabel5.setFont(THEMIS.fontLabelItalic);
        jLabel5.setForeground(new Color(153, 153, 153));
        Mnemonics.setLocalizedText(jLabel5, NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.jLabel5.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = 2;
        gridBagConstraints.anchor = 17;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(15, 15, 15, 15);
        panelTargetEmail.add(jLabel5, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = 2;
        add(panelTargetEmail, gridBagConstraints);

        panelButton.setLayout(new GridBagLayout());

        btnSave.setFont(THEMIS.fontButton);
        btnSave.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnSave, NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.btnSave.text"));
        btnSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSaveActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelButton.add(btnSave, gridBagConstraints);

        btnCancel.setFont(THEMIS.fontButton);
        btnCancel.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/cancel24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnCancel, NbBundle.getMessage(ExportThemisFilePanel.class, "ExportThemisFilePanel.btnCancel.text"));
        btnCancel.setMaximumSize(null);
        btnCancel.setMinimumSize(null);
        btnCancel.setPreferredSize(null);
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        // fill 3 is VERTICAL and anchor 15 is SOUTH, so the cancel button stretches to the row
        // height and sits at the bottom.
        gridBagConstraints.fill = 3;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = 15;
        gridBagConstraints.insets = new Insets(5, 25, 5, 5);
        panelButton.add(btnCancel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = 15;
        // weighty 1.0 gives the button row all the spare vertical space, and the SOUTH anchor
        // pushes the buttons to the bottom edge.
        gridBagConstraints.weighty = 1.0;
        add(panelButton, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Behandelt das Klicken des Knopfes [Ausgabeordner].
     *
     * @param evt
     */
    @SuppressWarnings("empty-statement")
    private void btnChooseFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnChooseFileActionPerformed
        // The chooser opens at the current folder text. A null result, when nothing is chosen,
        // leaves the field unchanged.
        File fld = new File(fldFolder.getText());
        File f = new ThemisFileDialog(
                project.getResourceText("file.choose.title"),
                fld).getSelectedFile();
        if (f != null) {
            // An absolute path is stored, which getFile later uses as the target folder.
            fldFolder.setText(f.getAbsolutePath());
        }
    }//GEN-LAST:event_btnChooseFileActionPerformed

    /**
     * Behandelt das Klicken des Knopfes [Speichern].<br>
     *
     * @param evt
     */
    private void btnSaveActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSaveActionPerformed
        // apply runs first, so the media keywords are stored even when the export fails or is
        // declined.
        apply();
        export();
    }//GEN-LAST:event_btnSaveActionPerformed

    /**
     * Behandelt das Klicken des Knopfes [Abbrechen].<br>
     *
     * @param evt
     */
    private void btnCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
        this.closeDialog();
    }//GEN-LAST:event_btnCancelActionPerformed

    /**
     * Restores the stashed media choices, recounts, ticks the date box, re-enables the media
     * buttons and rebuilds the name. createFilename comes last because it reads the box ticked
     * just before.
     */
    private void btnExportFilterActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnExportFilterActionPerformed
        applyRememberedExportContent();
        updateCount();
        chkExportFileWithDate.setSelected(true);
        setSettingsEnabled(true);
        createFilename();
    }//GEN-LAST:event_btnExportFilterActionPerformed

    /**
     * Behandelt das Klicken des Kontrollkästchens [Datum anhängen].<br>
     *
     * @param evt
     */
    private void chkExportFileWithDateMouseClicked(MouseEvent evt) {//GEN-FIRST:event_chkExportFileWithDateMouseClicked
        // The name is edited rather than rebuilt, so any manual changes to it are kept.
        updateFilename();
    }//GEN-LAST:event_chkExportFileWithDateMouseClicked

    /**
     * Behandelt das Klicken des Knopfes [Ereignis].<br>
     *
     * @param evt
     */
    private void btnExportEventActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnExportEventActionPerformed
        // Same sequence as filter mode, except that the date box is unticked because the event
        // date is already in the name.
        applyRememberedExportContent();
        updateCount();
        chkExportFileWithDate.setSelected(false);
        setSettingsEnabled(true);
        createFilename();
    }//GEN-LAST:event_btnExportEventActionPerformed

    /**
     * Behandelt das Klicken des Knopfes [Auswahl].<br>
     *
     * @param evt
     */
    private void btnExportSelectActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnExportSelectActionPerformed
        // Same sequence as filter mode, so the name ends with "_auswahl" and today's date.
        applyRememberedExportContent();
        updateCount();
        chkExportFileWithDate.setSelected(true);
        setSettingsEnabled(true);
        createFilename();
    }//GEN-LAST:event_btnExportSelectActionPerformed

    /**
     * Behandelt das Anklicken des Knopfes [Gesamtes Projekt exportieren].
     * @param evt
     */
    private void btnExportProjectActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnExportProjectActionPerformed
        // The stash must be taken before the three setSelected calls below; the other order would
        // record "all" instead of the user's choice. Disabling the buttons keeps "all" visible
        // while blocking changes to it.
        updateCount();
        chkExportFileWithDate.setSelected(true);
        
        rememberExportContent();
        
        chkFotoAll.setSelected(true);
        chkDocumentAll.setSelected(true);
        chkPlanAll.setSelected(true);
        setSettingsEnabled(false);
        
        createFilename();
    }//GEN-LAST:event_btnExportProjectActionPerformed

    /**
     * Behandelt das Klicken des Knopfes [in Cloud speichern].
     * @param evt
     */
    private void btnUploadCloudActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnUploadCloudActionPerformed
        // Choosing a target only changes which target panel is visible. Nothing is exported until
        // btnSave is pressed.
        setTarget(Target.CLOUD);
    }//GEN-LAST:event_btnUploadCloudActionPerformed

    /**
     * Behandelt das Klicken des Knopfes [per E-Mail senden].
     * @param evt
     */
    private void btnSendEmailActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSendEmailActionPerformed
        // The e-mail target has no input fields; its panel holds only a hint label.
        setTarget(Target.EMAIL);
    }//GEN-LAST:event_btnSendEmailActionPerformed

    /**
     * Behandelt das Klicken des Knopfes [lokal speichern].
     * @param evt
     */
    private void btnSave1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSave1ActionPerformed
        // Switches back to the folder row that writeToFolder reads.
        setTarget(Target.FILE);
    }//GEN-LAST:event_btnSave1ActionPerformed

    /**
     * Returns a fixed key that identifies this panel.
     */
    @Override
    public String getDialogCode() {
        return "exportthemis";
    }

    @Override
    public Dimension getPanelMinimumSize() {
        // Reports 900 by 540, which differs from the 660 by 560 set on the panel itself in
        // initComponents.
        return new Dimension(900, 540);
    }

}
