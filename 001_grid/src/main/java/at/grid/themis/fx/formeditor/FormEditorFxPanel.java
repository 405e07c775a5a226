/*
 * Shows one version (history entry) of a form in a grid, either as the form's items, editable or
 * read-only, or as a management view for the parent form's name, alias and XML structure. The
 * constructor records the history, derives the read-only flag from the selected event and calls
 * populate, which does nothing until initialise has created the grid. The version buttons and the
 * combo box all go through changeHistory, which swaps the history, recomputes the flag and
 * rebuilds the grid. The dialog's save action calls apply, whose effect depends on the manage
 * flag, and populate relabels the save button to match.
 */
package at.grid.themis.fx.formeditor;

import static at.grid.themis.fx.ThemisFxFactory.*;
import static javafx.scene.control.Alert.AlertType.NONE;

import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisFxPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsFormular;
import at.grid.themis.ontology.element.CmsFormularHistory;
import at.grid.util.ProgressHandler;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javafx.geometry.HPos;
import javafx.geometry.Orientation;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Panel im Formulareditor.
 */
public class FormEditorFxPanel extends ThemisFxPanel {

    /**
     * Created once and kept across rebuilds: manage mode fills them from the parent form in
     * populate, and apply reads them back.
     */
    private final TextField fldFormName = createTextField("");
    private final TextField fldFormAlias = createTextField("");

    private CmsFormularHistory formhistory;
    private GridPane root;
    /**
     * True when there is no history or it belongs to an event other than the selected one; it
     * blocks reset, copy and reload and suppresses the save button.
     */
    private boolean viewer;
    private boolean manage;
    /**
     * Set only by addDialogButtons for editable panels, so it stays null for read-only ones and
     * every relabel checks for null first.
     */
    private Button btnSave;

    /**
     * Konstruktor für ein bestimmtes Formular.
     *
     * @param fh Formular-Historie
     */
    public FormEditorFxPanel(CmsFormularHistory fh, boolean showManage) {
        super();
        formhistory = fh;
        // A history is editable only while its event id matches the project's currently selected
        // event; no history at all counts as read-only.
        viewer = (formhistory == null || formhistory.getEventId() != project.getSelectionManager().getCurrentEventId());
        manage = showManage;
        if (formhistory != null) {
            // The event is set on FormItem as a whole, not on one item, before populate lets the
            // items add their components.
            FormItem.setEvent(formhistory.getEvent());
        }
        populate();
    }

    @Override
    public ThemisFxPanel initialise() {
        root = createGridPane();
        ColumnConstraints cLabel = new ColumnConstraints();
        cLabel.setHalignment(HPos.LEFT);
        cLabel.setMinWidth(0);
        cLabel.setPrefWidth(Region.USE_COMPUTED_SIZE);
        cLabel.setMaxWidth(Double.MAX_VALUE);
        cLabel.setHgrow(Priority.SOMETIMES);
        cLabel.setFillWidth(true);
        // The label column takes 70 percent and the field column 30 percent of the grid width.
        cLabel.setPercentWidth(70);
        ColumnConstraints cField = new ColumnConstraints();
        cField.setMinWidth(0);
        cField.setPrefWidth(Region.USE_COMPUTED_SIZE);
        cField.setMaxWidth(Double.MAX_VALUE);
        cField.setHgrow(Priority.ALWAYS);
        cField.setFillWidth(true);
        cField.setPercentWidth(30);
        // This replaces the minimum of 0 set a few lines above with 200.
        cField.setMinWidth(200);
        root.getColumnConstraints().addAll(cLabel, cField);

        setContent(root);
        return this;
    }

    @Override
    public ThemisFxPanel populate(ProgressHandler ph) {
        if (root == null) {
            return this;
        }

        // Each call rebuilds the whole grid, so the navigation lambdas below always capture the
        // index of the history shown now.
        root.getChildren().clear();
        if (formhistory == null) {
            root.add(createLabel("Es sind keine Daten zum Anzeigen vorhanden."), 0, 0, 3, 1);
            return this;
        }

        // Combobox mit Fassungen des Formulars füllen (letzter Eintrag ist der aktuellste)
        ArrayList<CmsFormularHistory> formHistories = formhistory.getParent().getFormHistories();
        // Position of the shown history in the parent's list, or -1 if absent. With three versions
        // at index 2, 'later' does nothing and 'earlier' goes to index 1; at -1, 'earlier' does
        // nothing and 'later' goes to index 0.
        int currentIndex = formHistories.indexOf(formhistory);

        ComboBox<CmsFormularHistory> histories = createComboBox(formHistories, formhistory, false);
        // Picking a version calls changeHistory, which rebuilds the grid and with it a fresh combo
        // box.
        histories.setOnAction(e -> {
            // get the selected item
            CmsFormularHistory fh = histories.getSelectionModel().getSelectedItem();
            if (fh != null) {
                changeHistory(fh);
            }
        });

        // neuer Inhalt für alle Komponenten des Panels
        int row = 0;
        if (!manage) {
            root.add(createHBox(
                    createButton("", "/at/grid/themis/ontology/media/nextLeft24.gif", "Fr\u00fchere Fassung", e -> {
                        if (currentIndex > 0) {
                            changeHistory(formHistories.get(currentIndex - 1));
                        }
                    }),
                    histories,
                    createButton("", "/at/grid/themis/ontology/media/nextRight24.gif", "Sp\u00e4tere Fassung", e -> {
                        if (currentIndex < formHistories.size() - 1) {
                            changeHistory(formHistories.get(currentIndex + 1));
                        }
                    }),
                    createLabel("    "),
                    createButton("", "/at/grid/themis/ontology/media/clearEntries24.gif", "Formular zur\u00fccksetzen", e -> {
                        if (!viewer) {
                            // Reset works in memory only: items with an automatic value get it
                            // back, all others are cleared, and nothing is stored until apply.
                            Alert a = new Alert(NONE, "Die im Formular erfassten Inhalte werden gel\u00f6scht. Formular wirklich zur\u00fccksetzen?", ButtonType.OK, ButtonType.CANCEL);
                            a.initOwner(getWindow());
                            if (a.showAndWait().get() == ButtonType.OK) {
                                for (FormItem item : formhistory.getItems()) {
                                    if (item.isAutoValue()) {
                                        item.setValue(item.getAutoValue());
                                    } else {
                                        item.clearComponent();
                                    }
                                }
                            }
                        }
                    }),
                    createButton("", "/at/grid/themis/ontology/media/copy24.gif", "Inhalte aus letzter Fassung \u00fcbernehmen", e -> {
                        // Needs a previous version to copy from, so the click is ignored on the
                        // first version as well as in read-only mode.
                        if (!viewer && currentIndex > 0) {
                            Alert a = new Alert(NONE, "Die Inhalte des Formulars werden mit denen der vorausgegangenen Erfassung \u00fcberschrieben. Formularinhalte wirklich \u00fcbernehmen?", ButtonType.OK, ButtonType.CANCEL);
                            if (a.showAndWait().get() == ButtonType.OK) {
                                formhistory.updateFormContent(formHistories.get(currentIndex - 1));
                            }
                        }
                    }),
                    createLabel(viewer ? "     (kann nicht bearbeitet werden)" : ""),
                    createHorizontalSpacer(),
                    createButton("", "/at/grid/themis/ontology/media/open_external24.gif", "Formularstruktur neu laden", e -> {
                        if (!viewer) {
                            // The values must be captured before setFormContent below replaces the
                            // items, otherwise the entries would be lost with them.
                            String currentXml = formhistory.getFormContentFromItems();
                            formhistory.setFormContent(formhistory.getParent().getFormXml()); // löst alle vorhandenen Items auf
                            formhistory.updateFormContent(currentXml);  // setzt vorhandene Werte Item-weise wieder ein
                            populate();
                        }
                    }),
                    createButton("", "/at/grid/themis/ontology/media/action_settings24.gif", "Formular verwalten", e -> {
                        // Switches to the management view; populate then relabels the save button
                        // to 'Übernehmen'.
                        manage = true;
                        populate();
                    })), 0, (row++), 2, 1);
            for (FormItem item : formhistory.getItems()) {
                // Each item is preceded by a separator across three columns; addToPanel places its
                // components from the given row and returns the next free row.
                root.add(new Separator(Orientation.HORIZONTAL), 0, (row++), 3, 1);
                row = item.addToPanel(root, row, viewer);
            }
            if (btnSave != null) {
                btnSave.setText("Speichern");
            }
        } else { // manage
            // Management rows: heading at 0, name at 1, alias at 2 and the structure loader at 3.
            root.add(createLabelHeading("Formular verwalten"), 0, (row++));
            root.add(createLabel("Name des Formulars"), 0, row);
            fldFormName.setText(formhistory.getParent().getFormName());
            root.add(fldFormName, 1, (row++));
            root.add(createLabel("Formular-Alias"), 0, row);
            fldFormAlias.setText(formhistory.getParent().getFormAlias());
            root.add(fldFormAlias, 1, (row++));
            root.add(createLabel("Formular-Struktur neu laden"), 0, row);
            root.add(createButton("Struktur laden", e -> {
                loadFormStructure();
            }), 1, (row++));
            if (btnSave != null) {
                btnSave.setText("\u00dcbernehmen");
            }
        }
        return this;
    }

    @Override
    public boolean apply(ProgressHandler ph) {
        if (manage) {
            // An empty name is ignored and the previous name kept.
            if (!"".equals(fldFormName.getText())) {
                formhistory.getParent().setFormName(fldFormName.getText());
            }
            String newAlias = fldFormAlias.getText();
            if (!"".equals(newAlias)) {
                // check uniqueness of new alias
                CmsFormular formByAlias = project.getFormByAlias(newAlias);
                // The alias is taken if no form uses it or the form using it is this one;
                // otherwise only an alert is shown and the alias stays, though a changed name is
                // already set and the view still leaves manage mode.
                if (formByAlias != null && formByAlias.getId() != formhistory.getParent().getId()) {
                    new Alert(NONE, "Dieser Alias '" + newAlias + "' wird schon im Formular '" + formByAlias.getFormName() + "' vewendet", ButtonType.OK).showAndWait();
                } else {
                    formhistory.getParent().setFormAlias(newAlias);
                }
            }
            // This branch falls through to return false, so leaving manage mode never reports a
            // save.
            manage = false;
            populate();
        } else if (!viewer) {
            if (formhistory.getParent() == null) {
            }
            // The entered values are stored with the history (forced: they reach its content only
            // in preSave), then the parent form, then FORM_SAVED is raised.
            formhistory.save(true, false);
            formhistory.getParent().save();
            app.getActionProvider().invokeAction(ThemisAction.FORM_SAVED);
            // True only on this path, after the history and its form have been stored.
            return true;
        }
        return false;
    }

    /**
     * Changes to the selected form history as soon as selection is done.
     */
    public void changeHistory(CmsFormularHistory fh) {
        if (formhistory != null) {
            // save current state
            formhistory.getFormContentFromItems();
        }

        formhistory = fh;
        // The read-only flag is recomputed for the new history with the same event rule as the
        // constructor.
        viewer = (formhistory == null || formhistory.getEventId() != project.getSelectionManager().getCurrentEventId());
        if (formhistory != null) {
            FormItem.setEvent(formhistory.getEvent());
        }
        populate();
    }

    private void loadFormStructure() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Formularstruktur laden");
        chooser.getExtensionFilters().add(new ExtensionFilter("Formularstruktur (*.xml)", "*.xml"));
        // Starts in the export folder from the settings; the chosen file's folder is written back
        // before reading, so it is remembered even if reading fails.
        chooser.setInitialDirectory(app.getSettings().getExportFolder().getValue(true));
        File f = chooser.showOpenDialog(null);
        if (f != null) {
            app.getSettings().getExportFolder().setValue(f.getParentFile());
            try {
                String xml = FileUtils.readFileToString(f, StandardCharsets.UTF_8);
                // Only the parent form's XML is replaced and the grid is not rebuilt here; the
                // reload button in the form view applies this XML to the history.
                formhistory.getParent().setFormXml(xml);
            } catch (IOException ex) {
                // A read failure is only logged with its stack trace, and the form's XML is left
                // unchanged.
                ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
            }
        }
    }

    @Override
    public Dimension getPanelMinimumSize() {
        return new Dimension(750, 500);
    }

    @Override
    public void addDialogButtons(ThemisFxDialog dlg) {
        // Read-only panels get only a cancel button; for editable ones the save action runs apply
        // without a progress handler.
        if (!viewer) {
            dlg.setSaveAction(() -> apply(null));
            btnSave = dlg.addSaveButton("Speichern");
        }
        dlg.addCancelButton("Abbrechen");

    }
}
