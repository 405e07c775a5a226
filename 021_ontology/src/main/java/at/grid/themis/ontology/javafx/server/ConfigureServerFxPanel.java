/*
 * Provides a JavaFX form for linking a batch of project folders to a cloud server, adjusting their
 * server-side shares and sync flags, or deleting them from their server. The caller hands in the
 * folders with populate. Each button then starts a progress-dialog task that runs setup or
 * configure, and delete is a public method with the same shape. Each of these three loops opens
 * every folder in turn into the single application-wide project, works on it, saves the
 * application settings and closes it again. Errors are gathered per folder and shown together on
 * the Swing thread once the loop ends.
 */
package at.grid.themis.ontology.javafx.server;

import at.grid.themis.ontology.Closing;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.javafx.JavaFxFactory;
import at.grid.themis.ontology.javafx.JavaFxIcon;
import at.grid.themis.ontology.javafx.ThemisTaskWithFxDialog;
import at.grid.themis.ontology.server.ThemisCloudProjectInfo;
import at.grid.themis.ontology.server.ThemisCloudServer;
import at.grid.util.ProgressHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

import javax.swing.SwingUtilities;

import org.jdom.JDOMException;
import org.openide.util.Exceptions;

/**
 * Four grid columns are set up: label, field, and two fixed-width button columns. Full-width rows
 * use a column span of Integer.MAX_VALUE so they stretch across whatever columns exist.
 */
public class ConfigureServerFxPanel extends GridPane {

    private final ThemisApplication app = ThemisApplication.getInstance();
    /**
     * The same project object is reused for every folder, so a folder must be closed before the
     * next one can be opened into it.
     */
    private final ThemisProject project = app.getProject();
    
    /**
     * Starts empty, so running a task before populate does no per-folder work and returns no
     * errors.
     */
    private List<ThemisFolder> folder = new ArrayList<>();
    
    private final Label lblProjectsCount = JavaFxFactory.createLabel("");
    private final TextField fldServerCode = JavaFxFactory.createTextField("");
    private final TextField fldAccessCode = JavaFxFactory.createTextField("");
    /**
     * Both flags start selected and are read only by configure; setup always switches both sync
     * settings on.
     */
    private final CheckBox chkAutoDownload = JavaFxFactory.createCheckbox("Abgeschlossene Aufträge beim Öffnen automatisch vom Server laden", true);
    private final CheckBox chkAutoUpload = JavaFxFactory.createCheckbox("Projekt beim Schließen automatisch auf den Server laden", true);
    
    public ConfigureServerFxPanel() {
        setPadding(new Insets(10.0));
        setVgap(5.0);
        setHgap(5.0);
        getColumnConstraints().add(JavaFxFactory.getColumnConstraintsLabel());
        getColumnConstraints().add(JavaFxFactory.getColumnConstraintsField());
        getColumnConstraints().add(JavaFxFactory.getColumnConstraintsButton());
        getColumnConstraints().add(JavaFxFactory.getColumnConstraintsButton());
        
        int row = 0;
        
        final Label lblSetup = JavaFxFactory.createLabelHeading2("Server einrichten:");
        GridPane.setColumnSpan(lblSetup, Integer.MAX_VALUE);
        addRow(row++, lblSetup);
        
        final Label lblServerCode = JavaFxFactory.createLabel("Server-Code:");
        // The default code is read once, when the panel is built, so a later change in the
        // settings does not update the button.
        final String defaultCode = app.getSettings().getDefaultThemisServerCode();
        final Button btnStandardServerCode = JavaFxFactory.createButton("Standard", e -> {
            if (defaultCode != null && !defaultCode.trim().isEmpty()) {
                fldServerCode.setText(defaultCode);
            }
        });
        btnStandardServerCode.setMinWidth(120.0);
        // Disabled for a null or blank default, matching the guard inside the handler.
        btnStandardServerCode.setDisable(defaultCode == null || defaultCode.trim().isEmpty());
        final Button btnDeleteServerCode = JavaFxFactory.createButton("Löschen", e -> fldServerCode.setText(""));
        btnDeleteServerCode.setMinWidth(120.0);
        addRow(row++, lblServerCode, fldServerCode, btnStandardServerCode, btnDeleteServerCode);
        
        final Label lblHintConfigure = JavaFxFactory.createLabelHint("Mit \"Einrichten\" werden die Projekte auf dem angegebenen Server konfiguriert und hochgeladen. Zusätzlich wird der automatische Datenabgleich beim Öffnen bzw. Schließen des Projektes aktiviert. Falls ein Projekt bereits mit einem Server verknüpft ist, wird dieses übersprungen.");
        GridPane.setColumnSpan(lblHintConfigure, Integer.MAX_VALUE);
        addRow(row++, lblHintConfigure);
        
        // The task passes a progress handler to setup and is built as the click happens. The error
        // dialog is pushed to the Swing event thread with invokeLater because the work itself runs
        // under the task.
        final Button btnSetup = JavaFxFactory.createButton("Einrichten", ev -> ThemisTaskWithFxDialog.createTask("task.configure-server.setup", true, true, ph -> {
            ArrayList<String> errors = setup(ph);
            SwingUtilities.invokeLater(() -> {
                if (!errors.isEmpty()) {
                    if (errors.size() == 1) {
                        app.getDialog().showErrorDialog(errors.get(0));
                    } else {
                        // Several errors become one HTML-style list; for example "A" and "B" give
                        // "- A<br>- B". A single error is shown as it is, and an empty list shows
                        // nothing.
                        app.getDialog().showErrorDialog("- " + String.join("<br>- ", errors));
                    }
                }
            });
        }));
        btnSetup.setGraphic(new JavaFxIcon(JavaFxIcon.CHECK_CIRCLE, Color.GREEN, 16.0));
        btnSetup.setMinWidth(120.0);
        // The button sits alone in the last column, so it lines up under the "Löschen" button of
        // the row above.
        add(btnSetup, 3, row++);
        
        final Region spacer = JavaFxFactory.createVerticalSpacer();
        GridPane.setColumnSpan(spacer, Integer.MAX_VALUE);
        addRow(row++, spacer);
        
        final Separator separator = new Separator();
        GridPane.setColumnSpan(separator, Integer.MAX_VALUE);
        addRow(row++, separator);
        
        final Label lblConfigure = JavaFxFactory.createLabelHeading2("Server konfigurieren:");
        GridPane.setColumnSpan(lblConfigure, Integer.MAX_VALUE);
        addRow(row++, lblConfigure);
        
        final Label lblAccessCode = JavaFxFactory.createLabel("Freigabe:");
        // The field spans the field column and the first button column, leaving column 3 free for
        // its delete button.
        GridPane.setColumnSpan(fldAccessCode, 2);
        addRow(row, lblAccessCode, fldAccessCode);
        final Button btnAccessCode = JavaFxFactory.createButton("Löschen", e -> fldAccessCode.setText(""));
        btnAccessCode.setMinWidth(120.0);
        add(btnAccessCode, 3, row++);
        
        final Label lblAutoSync = JavaFxFactory.createLabel("Automatismen:");
        GridPane.setColumnSpan(chkAutoDownload, Integer.MAX_VALUE);
        addRow(row++, lblAutoSync, chkAutoDownload);
        GridPane.setColumnSpan(chkAutoUpload, Integer.MAX_VALUE);
        // Placed in column 1 on its own row, so it sits under the first checkbox and the
        // "Automatismen" label is not repeated.
        add(chkAutoUpload, 1, row++);
        
        final Label lblHintOverride = JavaFxFactory.createLabelHint("Mit \"Konfigurieren\" werden die Einstellungen für den autoamtischen Datenabgleich übernommen. Falls definiert, wird eine Freigabe für die Projekte angelegt. Projekte, welche mit keinem Server verknüpft sind, werden übersprungen.");
        GridPane.setColumnSpan(lblHintOverride, Integer.MAX_VALUE);
        addRow(row++, lblHintOverride);
        
        final Button btnConfigure = JavaFxFactory.createButton("Konfigurieren", ev -> ThemisTaskWithFxDialog.createTask("task.configure-server.configure", true, true, ph -> {
            ArrayList<String> errors = configure(ph);
            SwingUtilities.invokeLater(() -> {
                if (!errors.isEmpty()) {
                    if (errors.size() == 1) {
                        app.getDialog().showErrorDialog(errors.get(0));
                    } else {
                        app.getDialog().showErrorDialog("- " + String.join("<br>- ", errors));
                    }
                }
            });
        }));
        btnConfigure.setGraphic(new JavaFxIcon(JavaFxIcon.CHECK_CIRCLE, Color.GREEN, 16.0));
        btnConfigure.setMinWidth(120.0);
        add(btnConfigure, 3, row++);
    }
    
    /**
     * Replaces the folder list by reference rather than copying it, and returns this so it can be
     * chained after the constructor.
     */
    public ConfigureServerFxPanel populate(List<ThemisFolder> folder) {
        this.folder = folder;
        
        lblProjectsCount.setText(String.valueOf(this.folder.size()));
        
        return this;
    }
    
    /**
     * Removes each folder's project from its linked server and clears the link. It also turns off
     * both sync settings and returns one message per folder that was skipped or failed. Folders
     * without a server are opened and closed with no error.
     */
    public ArrayList<String> delete(ProgressHandler ph) {
        ArrayList<String> errors = new ArrayList<>();
        
        // The bar runs from 0 to the folder count. The counter is raised before the cancel check,
        // so the third of ten folders reports "(3/10)".
        ph.switchToDeterminate(folder.size());
        int counter = 0;
        
        for (ThemisFolder themis : folder) {
            counter++;
            if (ph.isCancelled()) {
                break;
            }
            
            ph.progress("Server wird gelöscht ... (" + counter+"/"+folder.size() + ")", counter);
            // A locked folder is reported and never opened.
            if (themis.getProjectLock().isLocked()) {
                errors.add(project.getResourceText("{0} (error.project-locked-server)", themis.getFolderName()));
            } else {
                // The network-drive flag is worked out per folder from its project folder. The
                // other arguments are fixed for a silent open.
                project.open(themis, null, null, false, ThemisUtil.isOnNetworkDrive(themis.getProjectFolder()), false, false, false, null);
                if (!project.isOpen()) {
                    errors.add(project.getResourceText("{0} (error.project-not-opened)", themis.getFolderName()));
                } else {
                    ThemisCloudServer server = project.getThemisServer();
                    if (server != null) {
                        try {
                            server.deleteProject(project.getProjectElement().getUUIDasString());

                            // The link and the sync flags are cleared only when the server call
                            // succeeds. Settings are saved in both cases.
                            project.setThemisServer(null);
                            app.getSettings().setAutoImportFromServer(false);
                            app.getSettings().setAutoExportFullProject(false);
                        } catch (IOException ex) {
                            Exceptions.printStackTrace(ex);
                            errors.add(project.getResourceText("{0} (error.deleting-server - " + ex.getLocalizedMessage() + ")", themis.getFolderName()));
                        }
                        app.getSettings().save();
                    }
                    // Runs whenever the open succeeded, so the shared project is free for the next
                    // folder. The closing options skip the prompt, the export and the trigger.
                    project.close(new Closing().withoutAsking().withoutExport().withoutTrigger(), null);
                }
            }
        }            
        
        return errors;
    }
    
    /**
     * Links every unlinked folder to the server named in the server-code field. It uploads the
     * project info and the full project, and it adds the access code as a share when it is given
     * and not already there. Both sync settings are then switched on.
     */
    public ArrayList<String> setup(ProgressHandler ph) {
        ArrayList<String> errors = new ArrayList<>();
        
        String serverCode = fldServerCode.getText().trim();
        // A blank server code stops the whole run before any folder is opened, giving exactly one
        // error.
        if (serverCode.isEmpty()) {
            errors.add(project.getResourceText("error.server-code-missing"));
        } else {
            // An access code that is blank after trimming means no share is added.
            String accessCode = fldAccessCode.getText().trim();
            
            ph.switchToDeterminate(folder.size());
            int counter = 0;

            for (ThemisFolder themis : folder) {
                counter++;
                if (ph.isCancelled()) {
                    break;
                }

                ph.progress("Server wird eingerichtet ... (" + counter+"/"+folder.size() + ")", counter);
                if (themis.getProjectLock().isLocked()) {
                    errors.add(project.getResourceText("error.project-locked-server", themis.getFolderName()));
                } else {
                    project.open(themis, null, null, false, ThemisUtil.isOnNetworkDrive(themis.getProjectFolder()), false, false, false, null);
                    if (!project.isOpen()) {
                        errors.add(project.getResourceText("error.project-not-opened", themis.getFolderName()));
                    } else if (project.hasThemisServer()) {
                        errors.add(project.getResourceText("error.project-has-server", themis.getFolderName()));
                        project.close(new Closing().withoutAsking().withoutExport().withoutTrigger(), null);
                    } else {
                        // The code is turned into a server object again for each folder. When the
                        // result is null, that folder is reported and closed.
                        ThemisCloudServer server = ThemisCloudServer.fromCode(serverCode);
                        if (server == null) {
                            errors.add(project.getResourceText("error.invalid-server-code", themis.getFolderName()));
                            project.close(new Closing().withoutAsking().withoutExport().withoutTrigger(), null);
                        } else {
                            // The stored code is taken from the server object, not from the raw
                            // field text.
                            app.getSettings().setThemisServerCode(server.getServerCode());
                            project.setThemisServer(server);

                            try {
                                // The project info goes up first. Its answer decides whether the
                                // full upload happens.
                                ThemisCloudProjectInfo info = server.uploadProjectInfo(project, true);
                                // When the server already holds a project with a different title,
                                // the new link is dropped again and nothing else is uploaded for
                                // this folder.
                                if (info.isProjectTitleDiffers()) {
                                    project.setThemisServer(null);
                                    errors.add(project.getResourceText("error.project-title-differs", themis.getFolderName()));
                                } else {
                                    server.uploadProject(project, null);
                                    
                                    // The share is added only when it is missing from the info the
                                    // server returned, so running setup twice with the same code
                                    // does not add it twice.
                                    if (!accessCode.isEmpty() && !info.hasAccessCode(accessCode)) {
                                        info.addAccessCode(new ThemisCloudProjectInfo.ServerAccess(accessCode, ""));
                                        server.updateProjectInfo(info);
                                    }

                                    // Reached only after both uploads and any share update have
                                    // succeeded. An exception skips these lines and leaves the
                                    // sync settings as they were.
                                    app.getSettings().setAutoImportFromServer(true);
                                    app.getSettings().setAutoExportFullProject(true);
                                }
                            } catch (IOException | JDOMException ex) {
                                Exceptions.printStackTrace(ex);
                                errors.add(project.getResourceText("error.configure-server", themis.getFolderName()));
                            }

                            // Saving and closing happen after success, a differing title, or an
                            // exception alike, so every folder that reaches this branch is closed
                            // before the next one.
                            app.getSettings().save();
                            project.close(new Closing().withoutAsking().withoutExport().withoutTrigger(), null);
                        }
                    }
                }
            }            
        }
        
        return errors;
    }
    
    /**
     * Works only on folders that are already linked to a server. It refreshes their project info,
     * adds the optional share and applies the two checkbox values as the sync settings. Unlike
     * setup, it uploads no project content.
     */
    public ArrayList<String> configure(ProgressHandler ph) {
        ArrayList<String> errors = new ArrayList<>();
        
        String accessCode = fldAccessCode.getText().trim();
        // An empty access code is allowed. No share is added then, and only the sync settings apply.
        {
            ph.switchToDeterminate(folder.size());
            int counter = 0;

            for (ThemisFolder themis : folder) {
                counter++;
                if (ph.isCancelled()) {
                    break;
                }

                ph.progress("Einstellungen werden vorgenommen ... (" + counter+"/"+folder.size() + ")", counter);
                if (themis.getProjectLock().isLocked()) {
                    errors.add(project.getResourceText("error.project-locked-server", themis.getFolderName()));
                } else {
                    project.open(themis, null, null, false, ThemisUtil.isOnNetworkDrive(themis.getProjectFolder()), false, false, false, null);
                    if (!project.isOpen()) {
                        errors.add(project.getResourceText("error.project-not-opened", themis.getFolderName()));
                    } else {
                        // A project with no server is reported with the invalid-code message and
                        // closed.
                        ThemisCloudServer server = project.getThemisServer();
                        if (server == null) {
                            errors.add(project.getResourceText("error.invalid-server-code", themis.getFolderName()));
                            project.close(new Closing().withoutAsking().withoutExport().withoutTrigger(), null);
                        } else {
                            try {
                                // The info upload also returns the server's current info, which
                                // the share check below works on.
                                ThemisCloudProjectInfo info = server.uploadProjectInfo(project, true);
                                if (info.isProjectTitleDiffers()) {
                                    project.setThemisServer(null);
                                    errors.add(project.getResourceText("error.project-title-differs", themis.getFolderName()));
                                } else {
                                    // The code has already been trimmed above, so this check
                                    // matches setup's behaviour for blank and duplicate codes.
                                    if (accessCode != null && !accessCode.trim().isEmpty() && !info.hasAccessCode(accessCode)) {
                                        info.addAccessCode(new ThemisCloudProjectInfo.ServerAccess(accessCode, ""));
                                        server.updateProjectInfo(info);
                                    }

                                    // The checkbox values are written only when the title matches,
                                    // so a folder whose server link was just dropped keeps its
                                    // previous sync settings.
                                    app.getSettings().setAutoImportFromServer(chkAutoDownload.isSelected());
                                    app.getSettings().setAutoExportFullProject(chkAutoUpload.isSelected());
                                }
                            } catch (IOException | JDOMException ex) {
                                Exceptions.printStackTrace(ex);
                                errors.add(project.getResourceText("error.configure-server", themis.getFolderName()));
                            }

                            // The settings are saved even after an upload error, and the project
                            // is always closed before the loop moves on.
                            app.getSettings().save();
                            project.close(new Closing().withoutAsking().withoutExport().withoutTrigger(), null);
                        }
                    }
                }
            }            
        }
        
        return errors;
    }
    
}
