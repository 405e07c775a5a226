/*
 * Builds a wizard page where the user picks a project template and names the new project's folder
 * and file, then loads the chosen template into the current project. initialise lays out a
 * template combo box and the folder and file-name fields. The combo box is filled from system
 * settings and can be extended by drag and drop or a file chooser. Edits to the destination rerun
 * validateProjectFolder, which writes any problems into a red label. Callers read the destination
 * through getProjectDirectory, getProjectFileName and getProjectFolder. apply reads the selected
 * template, or a bundled one in some cases, as a .themis file or an Excel workbook and then fires
 * TEMPLATES_CHANGED.
 */
package at.grid.themis.fx.createproject;

import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.fx.ThemisFxPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisFileImportSummary;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.template.DemoPackManager;
import at.grid.themis.ontology.template.TemplateDescription;
import at.grid.themis.ontology.template.TemplateXlsFile;
import at.grid.themis.ontology.util.FileInfo;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TextField;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ProjectTemplateFxPanel extends ThemisFxPanel {

  /**
   * Holds the template choices. The entry at index 0 counts as no template (see
   * getProjectTemplate), and files added by drag or chooser are appended as FileInfo items.
   */
  private final ComboBox     comboProjectTemplate = ThemisFxFactory.createComboBox(
           app.getSystemSettings().getProjectTemplates(), null, true);
  /**
   * Folder passed in by the caller, which may be null; populate uses it only to prefill the
   * destination folder.
   */
  private final ThemisFolder folder;
  /**
   * Disabled in initialise, so its text changes only through the folder chooser or populate, not
   * by typing.
   */
  private final TextField    fldProjectFolder     = ThemisFxFactory.createTextField();
  private final TextField    fldProjectFile       = ThemisFxFactory.createTextField();
  /**
   * Shows the newline-separated messages from validateProjectFolder; an empty string clears it.
   */
  private final Label        lblError             = ThemisFxFactory.createLabel("");
  private String             lastFileInfo         = null;

  public ProjectTemplateFxPanel(final ThemisFolder folder) {
    this.folder = folder;
  }

  @Override
  @SuppressWarnings({
      "unchecked", "rawtypes" })
  public ThemisFxPanel initialise() {
    final VBox root = ThemisFxFactory.createVBox();
    root.setPadding(new Insets(10d));

    // from drag
    root.setOnDragOver(event -> {
      // data is dragged over the target
      // accept it only if it is not dragged from the same node
      // and if it has files
      if (event.getGestureSource() != root && event.getDragboard().hasFiles()) {
        // allow copying only
        event.acceptTransferModes(TransferMode.COPY);
      }
      // Consumed in every case, whether or not the copy transfer was accepted, so the drag-over
      // event goes no further.
      event.consume();
    });

    // Only the first dropped file is used, without checking its extension. It is appended to the
    // combo and selected, which fires the selection listener below.
    root.setOnDragDropped(event -> {
      // if there are files on the dragboard, use the first one as template
      Dragboard db = event.getDragboard();
      if (db.hasFiles()) {
        File f = db.getFiles().get(0);
        FileInfo fi = new FileInfo(f);
        comboProjectTemplate.getItems().add(fi);
        comboProjectTemplate.getSelectionModel().select(fi);
      }
    });

    // Shows a blocking information alert with the file's info text whenever a different FileInfo
    // that carries such info becomes selected. Plain entries, a cleared selection and reselecting
    // the same item show nothing.
    comboProjectTemplate.getSelectionModel().selectedItemProperty()
                        .addListener((observable, oldValue, newValue) -> {
                          if(newValue == null || newValue.equals(oldValue)) return;

                          if (!(newValue instanceof FileInfo) || !((FileInfo) newValue).hasFileInfo()) return;

                          String info = ((FileInfo) newValue).getFileInfo();
                          Alert a = new Alert(Alert.AlertType.INFORMATION);
                          a.setTitle("Hinweis");
                          a.setHeaderText("Bitte beachten");
                          a.setContentText(info);
                          a.showAndWait();
                        });

    comboProjectTemplate.setPrefWidth(280d);
    comboProjectTemplate.setMaxWidth(280d);

    Label lblHeading = ThemisFxFactory.createLabelHeading("Art des Projekts (Projektvorlage)");
    lblHeading.setTextOverrun(OverrunStyle.ELLIPSIS);
    lblHeading.setWrapText(true);
    root.getChildren().add(lblHeading);
    final Label lblProjectTemplateInfo = ThemisFxFactory.createLabelHint("Sie können jetzt eine Projektvorlage auswählen. "
        + "Dabei können Sie eine der Vorlagen aus dem Vorlagen-Ordner wählen oder eine andere Vorlage aus einer Datei laden.");

    root.getChildren().add(lblProjectTemplateInfo);
    final Label lblProjectTemplate = ThemisFxFactory.createLabelBold("Vorlage:");

    // Start directory for the template file chooser, fixed once when the panel is built.
    File fld = ThemisApplication.getUserHomeFolder();
    final Button btnSelectTemplate = ThemisFxFactory.createButton("Andere Vorlage",
                                                                  "at/grid/themis/fx/media/openFile.gif", null,
                                                                  e -> {
                                                                    final FileChooser chooser = new FileChooser();
                                                                    chooser.setTitle("Vorlage laden");
                                                                    // The filter offers the two formats apply can read:
                                                                    // .themis project files and .xlsx workbooks.
                                                                    chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("THEMIS Projektvorlage",
                                                                                                                          new String[] {
                                                                                                                              "*.themis",
                                                                                                                              "*.xlsx" }));
                                                                    chooser.setInitialDirectory(fld);

                                                                    File f = chooser.showOpenDialog(null);
                                                                    if (f != null) {
                                                                      FileInfo fi = new FileInfo(f);
                                                                      comboProjectTemplate.getItems().add(fi);
                                                                      comboProjectTemplate.getSelectionModel().select(fi);
                                                                    }
                                                                  });
    // Selects index 0, the no-template entry, so unless the user changes it apply loads nothing.
    comboProjectTemplate.getSelectionModel().selectFirst();
    HBox boxTemplate = ThemisFxFactory.createHBox(lblProjectTemplate, comboProjectTemplate, btnSelectTemplate);
    HBox.setHgrow(comboProjectTemplate, Priority.ALWAYS);
    root.getChildren().addAll(boxTemplate, ThemisFxFactory.createSpacer(10d));

    // project file
    root.getChildren().add(ThemisFxFactory.createLabelHeading("Projektdatei"));
    root.getChildren().add(ThemisFxFactory.createLabelHint("Definieren Sie den Namen und Speicherort der Projektdatei."));

    GridPane grid = ThemisFxFactory.createGridPane();
    grid.setMaxWidth(Double.MAX_VALUE);
    ThemisFxFactory.setThreeColumnConstraints(grid);

    int row = 0;
    final Label lblProjectFolder = ThemisFxFactory.createLabelBold("Ordner:");
    fldProjectFolder.setDisable(true);
    GridPane.setHgrow(fldProjectFolder, Priority.ALWAYS);
    fldProjectFolder.setMaxWidth(Double.MAX_VALUE);
    Button btnProjectFolder = ThemisFxFactory.createButton("Auswählen", e -> {
      final DirectoryChooser chooser = new DirectoryChooser();
      chooser.setTitle("Zielordner für das Projekt auswählen");

      // Starts the chooser at the folder already entered. If that folder is itself a project, its
      // parent is used instead, since validation rejects a project folder as destination.
      // Otherwise the last folder stored in system settings is used.
      String ff = fldProjectFolder.getText();
      if (ff != null && ff.trim().length() > 0) {
        File initialfile = new File(ff.trim());
        if (ThemisProject.isProjectFolder(initialfile)) initialfile = initialfile.getParentFile();
        chooser.setInitialDirectory(initialfile);
      }
      else {
        chooser.setInitialDirectory(app.getSystemSettings().getFolderOpenProject().getValue(true));
      }
      File f = chooser.showDialog(null);
      // A cancelled dialog returns null and leaves the field and settings untouched. A chosen
      // folder is shown, validated and stored in settings as the next starting point.
      if (f != null) {
        fldProjectFolder.setText(f.getAbsolutePath());
        validateProjectFolder();
        app.getSystemSettings().getFolderOpenProject().setValue(f);
      }
    });

    grid.addRow(row++, lblProjectFolder, fldProjectFolder, btnProjectFolder);

    final Label lblProjectFileName = ThemisFxFactory.createLabelBold("Dateiname:");
    // Revalidates on every change to the file name, so the error label tracks typing.
    fldProjectFile.textProperty().addListener((observable, oldValue, newValue) -> validateProjectFolder());
    grid.addRow(row++, lblProjectFileName, fldProjectFile);
    root.getChildren().addAll(grid, ThemisFxFactory.createSpacer(10d));

    lblError.setStyle("-fx-text-fill: red");
    root.getChildren().add(lblError);
    setContent(root);
    return this;
  }

  /**
   * Collects every failed check into one string, one dash-prefixed line each. The folder and file
   * checks run only when a file name is given. Example: an empty folder with name "x" gives two
   * lines, the missing-folder line and "folder does not exist", because new File("") is not a
   * directory.
   */
  public void validateProjectFolder() {
    String error = "";
    if (fldProjectFolder.getText().trim().isEmpty()) error += "- Es muss ein gültiger Ordner angegeben werden!\n";

    if (fldProjectFile.getText().trim().isEmpty()) error += "- Es muss ein gültiger Dateiname angegeben werden!\n";
    else {
      File folder = new File(fldProjectFolder.getText().trim());
      File file = new File(fldProjectFolder.getText().trim(), fldProjectFile.getText().trim());
      // A destination inside an existing project folder is reported with a localized message from
      // the project's resources.
      if (ThemisProject.isProjectFolder(folder)) error += "- "
          + project.getResourceText("error.createproject.parent-is-project") + "\n";
      // An existing file or directory with the target name counts as a clash.
      if (file.exists() || file.isDirectory()) error += "- Es exisitiert bereits eine Datei mit gleichem Namen!\n";
      if (!folder.isDirectory()) error += "- Der ausgewählte Ordner existiert nicht.\n";
    }

    setError(error);
  }

  private void setError(final String error) {
    lblError.setText(error);
  }

  /**
   * Returns null for blank folder text, otherwise the trimmed path as a File.
   */
  public File getProjectDirectory() {
    String folder = fldProjectFolder.getText();
    if (folder == null || folder.trim().isEmpty()) return null;
    return new File(folder.trim());
  }

  public String getProjectFileName() {
    return fldProjectFile.getText().trim();
  }

  /**
   * Combines the directory and the file name into the target ThemisFolder, returning null when
   * either is missing.
   */
  public ThemisFolder getProjectFolder() {
    File fld = getProjectDirectory();
    final String name = getProjectFileName();
    if (fld == null || !Util.hasStringValue(name)) return null;
    return new ThemisFolder(new File(fld, name));
  }

  /**
   * Puts the file-source entry first, followed by every project template from the demo pack
   * manager.
   */
  private ArrayList<TemplateDescription> getAvailableTemplates() {
    ArrayList<TemplateDescription> list = new ArrayList<>();
    list.add(TemplateDescription.createFileSource());
    for (TemplateDescription td : DemoPackManager.getInstance().getProjectTemplates())
      list.add(td);
    return list;
  }

  /**
   * Returns the template that is selected by the user.
   * 
   * @return Template or <code>null</code> if user selected no template
   */
  private FileInfo getProjectTemplate() {
    // Index 0 and no selection (-1) both yield null, so only entries after the first count as
    // templates.
    int template = comboProjectTemplate.getSelectionModel().getSelectedIndex();
    if (template > 0) {
      return (FileInfo) comboProjectTemplate.getSelectionModel().getSelectedItem();
    }
    return null;
  }

  public boolean hasTemplateToLoad() {
    return getProjectTemplate() != null;
  }

  @Override
  public ThemisFxPanel populate(final ProgressHandler ph) {
    // Prefills the destination with the given folder's project folder path; no validation runs
    // here.
    if (folder != null) fldProjectFolder.setText(folder.getProjectFolder().getPath());
    return this;
  }

  @Override
  public boolean apply(final ProgressHandler ph) {
    try {
      File templateFile = null;
      File tempFile = project.getTempfileLocation();

      FileInfo template = getProjectTemplate();
      // With no template chosen there is nothing to load, and the step still counts as successful.
      if (template == null) return true;
      templateFile = template.getFile();

      // Under the exact APP license level, the chosen file is replaced by a new temp file named
      // after the current time in milliseconds. For the Brandschutzbuch edition, a bundled
      // template is copied into that file.
      if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.APP)) {
        templateFile = new File(tempFile, Long.toString(new Date().getTime()) + ".themis");
        String productEdition = app.getLicense().getProductEdition();
        switch (productEdition) {
          case "Brandschutzbuch":
            URL url = CreateProjectFxWizard.class.getResource("/at/grid/themis/ontology/media/vorlagen/projektvorlage_brandschutzbuch.themis");
            Util.copy(url.openStream(), new FileOutputStream(templateFile));
        }
      }
      // When no template file is known at this point, the bundled default template is copied to a
      // temp file and used instead.
      if (templateFile == null) {
        templateFile = new File(tempFile, Long.toString(new Date().getTime()) + ".themis");
        URL url = CreateProjectFxWizard.class.getResource("/at/grid/themis/ontology/media/vorlagen/projektvorlage_themis_default.themis");
        Util.copy(url.openStream(), new FileOutputStream(templateFile));
      }

      ph.progress(project.getResourceText("task.create-project.load-template"));
      // The format is chosen by extension. A name ending in .themis, in any case, is read as a
      // project template; anything else is read as an Excel template workbook. A read error in a
      // .themis file is shown in a dialog, but apply still returns true.
      if (templateFile.getName().toLowerCase().endsWith(".themis")) {
        ThemisFile tf = new ThemisFile(ph).setAsProjectTemplate();
        ThemisFileImportSummary result = tf.loadFromFile(templateFile, null, true);
        if (result.hasError()) {
          app.getDialog().showErrorDialog("Fehler beim Lesen der *.themis Datei: " + project.getResourceText(result.getError()));
        }
      }
      else {
        new TemplateXlsFile(app, project).loadTemplatesFromXls(templateFile);
      }
      // Notifies listeners that templates changed; this runs after either load path.
      app.getActionProvider().invokeAction(ThemisAction.TEMPLATES_CHANGED);
      return true;
    }
    catch (Exception ex) {
      // Any exception is logged with its full stack trace and reported to the wizard as failure by
      // returning false.
      ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
      return false;
    }
  }

  @Override
  public Dimension getPanelMinimumSize() {
    // Minimum panel size of 400 by 400, as an AWT Dimension.
    return new Dimension(400, 400);
  }

  public String getTemplateString() {
    // Returns the selected template's name. It returns an empty string when the first entry or
    // nothing is selected, or when the item is not a FileInfo.
    int index = comboProjectTemplate.getSelectionModel().getSelectedIndex();
    Object template = comboProjectTemplate.getSelectionModel().getSelectedItem();
    if (index > 0 && template instanceof FileInfo) {
      return ((FileInfo) template).getName();
    }
    return "";
  }

  /**
   * Adds no extra buttons to the dialog.
   */
  @Override
  public void addDialogButtons(ThemisFxDialog dlg) {
  }
}
