/*
 * Lets the user pick one licensed demo project, project template or report template and unpack it
 * into a chosen folder. getParent() loads the FXML with this object as controller, which injects
 * the @FXML fields. initializeDialog() then fills the three lists, first offering a template
 * download if a newer set exists. The three lists share one selection listener that keeps at most
 * one item selected across them and mirrors it into currentItem and the detail fields. The save
 * button writes currentItem under a progress dialog and then shows the resulting file.
 */
package at.grid.themis.application.demo;

import at.grid.gui.Dialogs;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.javafx.JavaFxSwingDialog;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.template.DemoPackManager;
import at.grid.themis.ontology.template.TemplateDescription;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import org.netbeans.api.progress.BaseProgressUtils;

public class SelectDemoProjectFxPanel extends JavaFxSwingDialog {

    @FXML
    private HBox rootPanel;
    @FXML
    private Accordion accordion;
    @FXML
    private ListView<TemplateDescription> lstProject;
    @FXML
    private ListView<TemplateDescription> lstProjecttemplate;
    @FXML
    private ListView<TemplateDescription> lstReporttemplate;
    @FXML
    private TextField fldTitle;
    @FXML
    private TextArea fldDescription;
    @FXML
    private ImageView imgExample;
    @FXML
    private Button btnSave;
    @FXML
    private Button btnClose;

    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    DemoPackManager demo = DemoPackManager.getInstance();

    /**
     * Item shown in the detail fields and written by the save button. Null disables saving.
     */
    TemplateDescription currentItem = null;

    public SelectDemoProjectFxPanel(String title) {
        super(title, true, true);
    }

    @Override
    public void initializeDialog() {

        // The prompt appears before the lists are filled. A refusal is recorded through
        // setIgnoreNewVersion().
        if (demo.isNewVersionAvailable()) {
            if (app.getDialog().showConfirmDialog("Es stehen neue Vorlagen zum Download zur Verfügung. "
                    + "Sollen diese heruntergeladen werden?")) {
                THEMIS.downloadTemplates(demo);
            } else {
                demo.setIgnoreNewVersion();
            }
        }

        // Only templates whose checkLicense() returns true are listed. All three lists use the
        // same filter.
        for (TemplateDescription td : demo.getProjects()) {
            if (td.checkLicense()) {
                lstProject.getItems().add(td);
            }
        }

        for (TemplateDescription td : demo.getProjectTemplates()) {
            if (td.checkLicense()) {
                lstProjecttemplate.getItems().add(td);
            }
        }

        for (TemplateDescription td : demo.getProtokollTemplates()) {
            if (td.checkLicense()) {
                lstReporttemplate.getItems().add(td);
            }
        }

        // Expands the first accordion pane, so the FXML must define at least one pane.
        accordion.setExpandedPane((TitledPane) accordion.getPanes().get(0));

        ChangeListener<TemplateDescription> changeListener = new ChangeListener<TemplateDescription>() {
            @Override
            public void changed(ObservableValue<? extends TemplateDescription> ov,
                    TemplateDescription prevSelect, TemplateDescription curSelect) {

                // A new selection in one list clears the other two, which keeps at most one item
                // selected across them. Suppose another list held a selection: clearing it fires
                // this listener again with a null curSelect. That call skips the loop and shows
                // empty details, and then this outer call shows curSelect, so curSelect is what
                // ends up displayed.
                if (curSelect != null) {
                    for (ListView<TemplateDescription> lst : Arrays.asList(lstProject, lstProjecttemplate,
                            lstReporttemplate)) {
                        if (lst.getSelectionModel().selectedItemProperty() != ov) {
                            lst.getSelectionModel().clearSelection();
                        }
                    }
                }
                showTemplateDetails(curSelect);
            }
        };

        lstProject.getSelectionModel().selectedItemProperty().addListener(changeListener);
        lstProjecttemplate.getSelectionModel().selectedItemProperty().addListener(changeListener);
        lstReporttemplate.getSelectionModel().selectedItemProperty().addListener(changeListener);

        // Starts with empty details and a disabled save button until something is selected.
        showTemplateDetails(null);

    }

    private void showTemplateDetails(TemplateDescription item) {
        this.currentItem = item;
        if (item == null) {
            fldTitle.setText("");
            fldDescription.setText("");
            imgExample.setImage(null);
            btnSave.setDisable(true);
        } else {
            fldTitle.setText(item.title);
            fldDescription.setText(item.description);

            // Clearing the image first keeps the previous item's picture from lingering when this
            // item has no image URL or its image fails to load.
            try {
                imgExample.setImage(null);
                URL imageUrl = item.getImageURL();
                if (imageUrl != null) {
                    InputStream is = imageUrl.openStream();
                    imgExample.setImage(new Image(is));
                    is.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            btnSave.setDisable(false);
        }
    }

    @FXML
    void btnSaveOnAction(ActionEvent event) {
        if (currentItem == null) {
            Dialogs.showErrorDialog("Es ist nichts ausgewählt");
        } else {
            // The chooser starts at the last unpack folder, and a confirmed choice becomes the new
            // default. Cancel returns null, and then nothing is saved.
            File sel = app.getSettings().getFolderDemoUnpack().getValue(false);
            final File fld = new ThemisFileDialog("Ordner auswählen", ThemisFileDialog.DIALOGTYPE.DIRECTORY,
                    sel, null, null, null, false).getSelectedFile();

            if (fld != null) {
                app.getSettings().getFolderDemoUnpack().setValue(fld);

                // Saving runs behind a progress dialog. The result dialog opens only when
                // saveToFile returns true, and it points at the file inside the chosen folder that
                // has the same name as getFileToShow().
                BaseProgressUtils.showProgressDialogAndRun(new Runnable() {

                    public void run() {
                        if (currentItem.saveToFile(fld)) {
                            THEMIS.showFileResultDialog(
                                    new File(fld, currentItem.getFileToShow().getName()),
                                    currentItem.doShow());
                        }

                    }
                }, project.getResourceText("Daten speichern"));

            }
        }
    }

    @FXML
    void btnCloseAction(ActionEvent event) {
        close();
    }

    @Override
    public String getDialogCode() {
        return "downloaddemodata";
    }

    @Override
    public Dimension getDefaultSize() {
        // Default width is 700, and the minimum lets it narrow to 470 while the height stays 560.
        return new Dimension(700, 560);
    }

    @Override
    public Dimension getMinimumSize() {
        return new Dimension(470, 560);
    }

    @Override
    public Parent getParent() throws IOException {
        FXMLLoader loader = new FXMLLoader();
        // Setting the controller before load() lets FXMLLoader inject the @FXML fields and bind
        // the handler methods. The FXML file is resolved next to this class.
        loader.setController(this);
        loader.setLocation(getClass().getResource("SelectDemoProjectFxPanel.fxml"));
        return loader.<Parent>load();
    }
}
