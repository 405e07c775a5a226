/*
 * Runs batch server actions over a list of project folders: linking projects to a server and
 * uploading them, adding an access code to projects already linked, re-uploading project data, and
 * deleting projects from their server. Each batch method walks the folders in list order and
 * reloads each one. It skips locked folders, opens the project through the shared project field,
 * acts on that project's server, and closes the project before moving on, so only one project is
 * open at a time. Failures become localized strings in a returned list. The panel's buttons start
 * setup, configure and update as dialog tasks and pass that list to showErrors.
 */
package at.grid.themis.fx.server;

import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.fx.ThemisFxIcon;
import at.grid.themis.fx.ThemisFxPanel;
import at.grid.themis.fx.ThemisTaskWithFxDialog;
import at.grid.themis.ontology.Closing;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.server.ThemisCloudProjectInfo;
import at.grid.themis.ontology.server.ThemisCloudServer;
import at.grid.util.ProgressHandler;

import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

import javax.swing.SwingUtilities;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jdom.JDOMException;

public class ConfigureServerFxPanel extends ThemisFxPanel {

    /**
     * Replaced by the constructor argument, which is kept as the same list rather than a copy; its
     * order is the order in which every batch method processes folders.
     */
    private List<ThemisFolder> folder = new ArrayList<>();

    /**
     * Holds the number of folders as text, set once in the constructor.
     */
    private final Label lblProjectsCount = ThemisFxFactory.createLabel("");
    /**
     * Read only by setup, trimmed; a blank value stops setup before any folder is touched.
     */
    private final TextField fldServerCode = ThemisFxFactory.createTextField("");
    /**
     * Read by setup, where it is optional, and by configure, where it is required; the value is
     * trimmed first in both.
     */
    private final TextField fldAccessCode = ThemisFxFactory.createTextField("");
    /**
     * Starts checked; its state becomes the third argument of each ServerAccess that setup or
     * configure adds.
     */
    private final CheckBox chkIncludeProject = ThemisFxFactory.createCheckbox(true);

    /**
     * A null list fails here with a NullPointerException from size().
     */
    public ConfigureServerFxPanel(List<ThemisFolder> folder) {
        this.folder = folder;
        this.lblProjectsCount.setText(String.valueOf(this.folder.size()));
    }

    /**
     * Does nothing for an empty list and shows a single error unchanged. Several errors are joined
     * into one bulleted message, e.g. ["A","B"] becomes "- A<br>- B". The dialog is shown on the
     * Swing event thread whichever thread calls this.
     */
    private void showErrors(ArrayList<String> errors) {
        SwingUtilities.invokeLater(() -> {
            if(!errors.isEmpty()) {
                if (errors.size() == 1) {
                    app.getDialog().showErrorDialog(errors.get(0));
                } else {
                    app.getDialog().showErrorDialog("- " + String.join("<br>- ", errors));
                }
            }
        });
    }

    /**
     * Deletes each linked project from its server by the project's UUID, then clears the link and
     * turns off automatic import and export. Projects with no server are closed silently and add
     * no error.
     */
    public ArrayList<String> delete(ProgressHandler ph) {
        ArrayList<String> errors = new ArrayList<>();
        // The counter is raised before the cancel check, so progress is 1-based: the third of five
        // folders reports "(3/5)" with value 3.
        ph.switchToDeterminate(this.folder.size());
        int counter = 0;
        for (ThemisFolder themis : this.folder) {
            counter++;
            // Cancellation is checked only between folders; folders already handled stay changed,
            // and the errors collected so far are returned.
            if (ph.isCancelled()) {
                break;
            }
            ph.progress("Server wird gelöscht ... (" + counter + "/" + this.folder.size() + ")", counter);
            themis.reload(); // re-read the lock: closing an earlier action's project removed it
            if (themis.hasProjectLock()) {
                errors.add(this.project.getResourceText("{0} (error.project-locked-server)", themis.getFolderName()));
                continue;
            }
            // Opens the project into the shared project field; isOpen() is checked right after,
            // because a failed open leaves nothing to act on.
            this.project.openProject(themis, true, null);
            if (!this.project.isOpen()) {
                errors.add(this.project.getResourceText("{0} (error.project-not-opened)", themis.getFolderName()));
                continue;
            }
            ThemisCloudServer server = this.project.getThemisServer();
            if (server == null) {    
                // Closes without prompting, exporting or triggering, so the batch runs unattended;
                // every path that opened a project closes it this way.
                this.project.close(new Closing().withoutAsking().withoutExport().withoutTrigger(), null);
                continue;
            }
            try {
                server.deleteProject(this.project.getProjectElement().getUUIDasString());
                // Runs only after deleteProject returns normally; on an IOException the project
                // keeps its server link and the auto settings are left as they were.
                this.project.setThemisServer(null);
                this.app.getSettings().setAutoImportFromServer(false);
                this.app.getSettings().setAutoExportFullProject(false);
            } catch (IOException ex) {
                ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
                errors.add(this.project.getResourceText("{0} (error.deleting-server - " + ex.getLocalizedMessage() + ")", themis.getFolderName()));
            }
            // Saves the settings whether or not the delete succeeded.
            this.app.getSettings().save();
            this.project.close(new Closing().withoutAsking().withoutExport().withoutTrigger(), null);
        }
        return errors;
    }
    
    /**
     * Links every unlinked project to the server given by the server code and uploads it. On
     * success it optionally adds the access code and turns on automatic import and export.
     */
    public ArrayList<String> setup(ProgressHandler ph) {
        ArrayList<String> errors = new ArrayList<>();
        String serverCode = fldServerCode.getText().trim();
        if (serverCode.isEmpty()) {
            errors.add(this.project.getResourceText("error.server-code-missing"));
            return errors;
        }
        String accessCode = fldAccessCode.getText().trim();
        ph.switchToDeterminate(this.folder.size());
        int counter = 0;
        for (ThemisFolder themis : this.folder) {
            counter++;
            if (ph.isCancelled()) {
                break;
            }
            ph.progress("Server wird eingerichtet ... (" + counter + "/" + this.folder.size() + ")", counter);
            themis.reload(); // re-read the lock: closing an earlier action's project removed it
            if (themis.hasProjectLock()) {
                errors.add(this.project.getResourceText("error.project-locked-server", themis.getFolderName()));
                continue;
            }
            this.project.openProject(themis, true, null);
            if (!this.project.isOpen()) {
                errors.add(this.project.getResourceText("error.project-not-opened", themis.getFolderName()));
                continue;
            }
            // Projects that already have a server are skipped with an error, so setup never
            // re-points an existing link.
            if (this.project.hasThemisServer()) {
                errors.add(this.project.getResourceText("error.project-has-server", themis.getFolderName()));
                this.project.close(new Closing().withoutAsking().withoutExport().withoutTrigger(), null);
                continue;
            }
            // The code is parsed again for every folder, so an invalid code yields one "invalid
            // server code" error per folder rather than a single error.
            ThemisCloudServer server = ThemisCloudServer.fromCode(serverCode);
            if (server == null) {
                errors.add(this.project.getResourceText("error.invalid-server-code", themis.getFolderName()));
                this.project.close(new Closing().withoutAsking().withoutExport().withoutTrigger(), null);
                continue;
            }
            // The code is stored in the settings before any upload, so it stays set even if the
            // upload below fails.
            this.app.getSettings().setThemisServerCode(server.getServerCode());
            this.project.setThemisServer(server);
            try {
                // The info upload is checked for a title mismatch before any project data is sent.
                // On a mismatch the new link is removed again and nothing else is uploaded.
                ThemisCloudProjectInfo info = server.uploadProjectInfo(this.project, true);
                if (info.isProjectTitleDiffers()) {
                    this.project.setThemisServer(null);
                    errors.add(this.project.getResourceText("error.project-title-differs", themis.getFolderName()));
                } else {
                    server.uploadProject(this.project, null);
                    // Adds the access code only when it is non-blank and not already on the
                    // server, so running setup twice does not add duplicate entries.
                    if (!accessCode.isEmpty() && !info.hasAccessCode(accessCode)) {
                        info.addAccessCode(new ThemisCloudProjectInfo.ServerAccess(accessCode, "", this.chkIncludeProject.isSelected()));
                        server.updateProjectInfo(info);
                    }
                    this.app.getSettings().setAutoImportFromServer(true);
                    this.app.getSettings().setAutoExportFullProject(true);
                }
            } catch (IOException | JDOMException ex) { 
                ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
                errors.add(this.project.getResourceText("error.configure-server", themis.getFolderName()));
            }
            this.app.getSettings().save();
            this.project.close(new Closing().withoutAsking().withoutExport().withoutTrigger(), null);
        }
        return errors;
    }
    
    /**
     * Adds the access code to projects that are already linked to a server. A blank code returns
     * one error without opening any project.
     */
    public ArrayList<String> configure(ProgressHandler ph) {
        ArrayList<String> errors = new ArrayList<>();
        String accessCode = fldAccessCode.getText().trim();
        if (accessCode.isEmpty()) {
            errors.add(this.project.getResourceText("error.server-access-code-missing"));
            return errors;
        }
        ph.switchToDeterminate(this.folder.size());
        int counter = 0;
        for (ThemisFolder themis : this.folder) {
            counter++;
            if (ph.isCancelled()) {
                break;
            }
            ph.progress("Einstellungen werden vorgenommen ... (" + counter + "/" + this.folder.size() + ")", counter);
            themis.reload(); // re-read the lock: closing an earlier action's project removed it
            if (themis.hasProjectLock()) {
                errors.add(this.project.getResourceText("error.project-locked-server", themis.getFolderName()));
                continue;
            }
            this.project.openProject(themis, true, null);
            if (!this.project.isOpen()) {
                errors.add(this.project.getResourceText("error.project-not-opened", themis.getFolderName()));
                continue;
            }
            // Unlike setup, configure uses the project's existing server and never creates a new
            // link.
            ThemisCloudServer server = this.project.getThemisServer();
            if (server == null) {
                errors.add(this.project.getResourceText("error.invalid-server-code", themis.getFolderName()));
                this.project.close(new Closing().withoutAsking().withoutExport().withoutTrigger(), null);
                continue;
            }
            try {
                ThemisCloudProjectInfo info = server.uploadProjectInfo(this.project, true);
                // On a title mismatch the link is cleared and no access code is added; otherwise
                // the code is added only if the server info lacks it.
                if (info.isProjectTitleDiffers()) {
                    this.project.setThemisServer(null);
                    errors.add(this.project.getResourceText("error.project-title-differs", themis.getFolderName()));
                } else if (accessCode != null && !accessCode.trim().isEmpty() && !info.hasAccessCode(accessCode)) {
                    info.addAccessCode(new ThemisCloudProjectInfo.ServerAccess(accessCode, "", this.chkIncludeProject.isSelected()));
                    server.updateProjectInfo(info);
                }
            } catch (IOException | JDOMException ex) {
                ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
                errors.add(this.project.getResourceText("error.configure-server", themis.getFolderName()));
            }
            // Saves the settings for every project that reached the server step, whether or not it
            // failed.
            this.app.getSettings().save();
            this.project.close(new Closing().withoutAsking().withoutExport().withoutTrigger(), null);
        }
        return errors;
    }

    /**
     * Re-uploads each linked project to its own server after a reachability check; it does not
     * save the settings.
     */
    private ArrayList<String> update(ProgressHandler ph) {
        ArrayList<String> errors = new ArrayList<>();
        ph.switchToDeterminate(this.folder.size());
        int counter = 0;
        for (ThemisFolder themis : this.folder) {
            counter++;
            if (ph.isCancelled()) {
                break;
            }
            ph.progress("Daten werden aktualisiert ... (" + counter + "/" + this.folder.size() + ")", counter);
            themis.reload(); // re-read the lock: closing an earlier action's project removed it
            if (themis.hasProjectLock()) {
                errors.add(this.project.getResourceText("error.project-locked-server", themis.getFolderName()));
                continue;
            }
            this.project.openProject(themis, true, null);
            if (!this.project.isOpen()) {
                errors.add(this.project.getResourceText("error.project-not-opened", themis.getFolderName()));
                continue;
            }
            ThemisCloudServer server = this.project.getThemisServer();
            if (server == null) {
                errors.add(this.project.getResourceText("error.invalid-server-code", themis.getFolderName()));
                this.project.close(new Closing().withoutAsking().withoutExport().withoutTrigger(), null);
                continue;
            }
            // Checking availability first turns an unreachable server into a per-folder error
            // instead of an exception during the upload.
            if (!server.isServerAvailable()) {
                errors.add(this.project.getResourceText("task.server.progress.connection-error", themis.getFolderName()));
                this.project.close(new Closing().withoutAsking().withoutExport().withoutTrigger(), null);
                continue;
            }
            try {
                // A failed upload is only logged; it adds no entry to the returned error list.
                server.uploadProject(this.project, true, null);
            } catch (IOException | JDOMException ex) {
                ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
            }
            this.project.close(new Closing().withoutAsking().withoutExport().withoutTrigger(), null);
        }
        return errors;
    }

    /**
     * Builds a four-column grid with three sections (setup, configure, update), separated by
     * spacers and separators. The sections share the two text fields declared above.
     */
    @Override
    public ThemisFxPanel initialise() {

        // root
        GridPane root = ThemisFxFactory.createGridPane();
        // Buttons are placed in column index 3, the last of the four columns, so they line up on
        // the right.
        ThemisFxFactory.setFourColumnConstraints(root);
        int row = 0;

        // setup server
        Label lblSetup = ThemisFxFactory.createLabelHeading2("Server einrichten:");
        GridPane.setColumnSpan(lblSetup, GridPane.REMAINING);
        root.addRow(row++, lblSetup);
        
            // edit server code
            Label lblServerCode = ThemisFxFactory.createLabel("Server-Code:");
            // The default code is read once, when the panel is built; later changes to the system
            // settings do not reach this button.
            String defaultCode = this.app.getSystemSettings().getDefaultThemisServerCode();
            Button btnStandardServerCode = ThemisFxFactory.createButton("Standard", e -> {
                if (defaultCode != null && !defaultCode.trim().isEmpty()){
                    fldServerCode.setText(defaultCode);
                }
            });
            btnStandardServerCode.setMinWidth(120);
            // The button is disabled when no non-blank default exists, matching the guard inside
            // its handler.
            btnStandardServerCode.setDisable(defaultCode == null || defaultCode.trim().isEmpty());
            Button btnDeleteServerCode = ThemisFxFactory.createButton("Löschen", e -> {
                fldServerCode.setText("");
            });
            btnDeleteServerCode.setMinWidth(120);
            root.addRow(row++, lblServerCode, fldServerCode, btnStandardServerCode, btnDeleteServerCode);
            
            // run setup
            Label lblHintConfigure = ThemisFxFactory.createLabelHint("Mit \"Einrichten\" werden die Projekte auf dem angegebenen Server konfiguriert und hochgeladen. "
                + "Zusätzlich wird der automatische Datenabgleich beim Öffnen bzw. Schließen des Projektes aktiviert. "
                + "Falls ein Projekt bereits mit einem Server verknüpft ist, wird dieses übersprungen.");
            GridPane.setColumnSpan(lblHintConfigure, GridPane.REMAINING);
            root.addRow(row++, lblHintConfigure);
            // Each button starts its batch through createTask with a progress handler, then shows
            // the collected errors once the batch returns.
            Button btnSetup = ThemisFxFactory.createButton("Einrichten", ev -> {        
                ThemisTaskWithFxDialog.createTask("task.configure-server.setup", true, true, ph -> {
                    showErrors(setup(ph));
                });
            });    
            btnSetup.setGraphic(new ThemisFxIcon(ThemisFxIcon.CHECK_CIRCLE, Color.GREEN, 16));
            btnSetup.setMinWidth(120);
            root.add(btnSetup, 3, row++);
        Region spacer = ThemisFxFactory.createVerticalSpacer();
        GridPane.setColumnSpan(spacer, GridPane.REMAINING);
        root.addRow(row++, spacer);
        Separator separator = new Separator();
        GridPane.setColumnSpan(separator, GridPane.REMAINING);
        root.addRow(row++, separator);
        
        // configure server
        Label lblConfigure = ThemisFxFactory.createLabelHeading2("Server konfigurieren:");
        GridPane.setColumnSpan(lblConfigure, GridPane.REMAINING);
        root.addRow(row++, lblConfigure);
        
            // edit access code
            Label lblAccessCode = ThemisFxFactory.createLabel("Freigabe:");
            // Spans two columns so the access code field fills the space before the delete button
            // in column 3.
            GridPane.setColumnSpan(fldAccessCode, 2);
            root.addRow(row, lblAccessCode, fldAccessCode);
            Button btnAccessCode = ThemisFxFactory.createButton("Löschen", e -> {
                fldAccessCode.setText("");
            });
            btnAccessCode.setMinWidth(120);
            root.add(btnAccessCode, 3, row++);
        
            // configure server
            Button btnConfigure = ThemisFxFactory.createButton("Konfigurieren", ev -> {        
                ThemisTaskWithFxDialog.createTask("task.configure-server.configure", true, true, ph -> {
                    showErrors(configure(ph));
                });
            });    
            btnConfigure.setGraphic(new ThemisFxIcon(ThemisFxIcon.CHECK_CIRCLE, Color.GREEN, 16));
            btnConfigure.setMinWidth(120);
            root.add(btnConfigure, 3, row++);
        Region spacer2 = ThemisFxFactory.createVerticalSpacer();
        GridPane.setColumnSpan(spacer2, GridPane.REMAINING);
        root.addRow(row++, spacer2);
        Separator separator2 = new Separator();
        GridPane.setColumnSpan(separator2, GridPane.REMAINING);
        root.addRow(row++, separator2);
        
        // data transfer
        Label lblData = ThemisFxFactory.createLabelHeading2("Daten aktualisieren:");
        GridPane.setColumnSpan(lblData, GridPane.REMAINING);
        root.addRow(row++, lblData);
        
            // update server
            Label lblHintData = ThemisFxFactory.createLabelHint("Mit \"Aktualisieren\" werden die Projekte auf dem jeweils hinterlegten Server aktuslisiert. "
                + "Dabei werden Vorlagen, Pläne und Sachdaten überschrieben. Offene und abgeschlossene Begehungen bleiben unberührt.");
            GridPane.setColumnSpan(lblHintData, GridPane.REMAINING);
            root.addRow(row++, lblHintData);
            Button btnUpdate = ThemisFxFactory.createButton("Aktualisieren", ev -> {        
                ThemisTaskWithFxDialog.createTask("task.update-server.setup", true, true, ph -> {
                    showErrors(update(ph));
                });
            });    
            btnUpdate.setGraphic(new ThemisFxIcon(ThemisFxIcon.CHECK_CIRCLE, Color.GREEN, 16));
            btnUpdate.setMinWidth(120);
            root.add(btnUpdate, 3, row++);
            
        setContent(root);
        return this;
    }

    @Override
    public Dimension getPanelMinimumSize() {
        // Minimum size in pixels, width 800 and height 540, leaving room for the three sections.
        return new Dimension(800, 540);
    }

    @Override
    public ThemisFxPanel populate(ProgressHandler ph) {
        // There is nothing to load, because the folder list comes from the constructor.
        return this;
    }

    @Override
    public boolean apply(ProgressHandler ph) {
        // Returns true without doing anything, since every change is applied at once by the
        // section buttons.
        return true;
    }

    @Override
    public void addDialogButtons(ThemisFxDialog dlg) {
        // The dialog offers only a close button, because the actions run from the panel itself.
        dlg.addCancelButton("Schließen");
    }

}
