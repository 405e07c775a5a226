/*
 * A dialog that shows one saved version (history) of a form, lets the user step between versions,
 * reset or copy entered content, and reload the form structure. A separate management mode edits
 * the form's name, alias and structure XML. The fields formhistory, viewer and manage decide what
 * populate() draws: it clears and rebuilds the grid created by getMainPanel() each time any of
 * them changes. save() either applies the management edits and returns to the form view, or stores
 * the parent form and raises FORM_SAVED.
 */
package at.grid.themis.ontology.javafx.formeditor;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsFormular;
import at.grid.themis.ontology.element.CmsFormularHistory;
import at.grid.themis.ontology.javafx.JavaFxDialog;
import at.grid.themis.ontology.javafx.JavaFxFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javafx.geometry.HPos;
import javafx.geometry.Orientation;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser;

import org.apache.commons.io.FileUtils;
import org.openide.util.Exceptions;

public class FormEditorFxPanel extends JavaFxDialog {
    
    ThemisApplication app = ThemisApplication.getInstance();
    /**
     * The project is read once, when the panel is built; the alias check in save() and the event
     * comparison both use this instance.
     */
    ThemisProject project = app.getProject();
    CmsFormularHistory formhistory;
    GridPane root;
    /**
     * True when the shown version may not be edited: there is no history, or its event id differs
     * from the event currently selected in the project.
     */
    private boolean viewer;
    /**
     * True while the management view (name, alias, structure) is shown in place of the form items.
     */
    private boolean manage;
    /**
     * Stays null when the panel was built read-only, hence the null checks before its caption is
     * changed.
     */
    Button btnSave;
        
    /**
     * These fields are created once and reused; populate() loads them from the parent form each
     * time the management view is drawn.
     */
    TextField fldFormName = JavaFxFactory.createTextField("");
    TextField fldFormAlias = JavaFxFactory.createTextField("");
    
    
    public FormEditorFxPanel(CmsFormularHistory fh) {
        super();
        
        formhistory = fh;
        viewer = fh == null || formhistory.getEventId() != project.getSelectionManager().getCurrentEventId();
        manage = false;
        
        // The event is set on FormItem as a class, not on one item, and it is set before
        // populate() so the items are drawn for this history's event.
        if (formhistory != null)
            FormItem.setEvent(formhistory.getEvent());
        if (!viewer) {
            btnSave = addSaveButton("Speichern");        
        }
        
        addCancelButton("Abbrechen");
        
        // populate() returns at once while root is still null, so the grid is filled here only if
        // getMainPanel() has already run.
        populate();
    }

    public void changeHistory(CmsFormularHistory fh) {
        // The outgoing history's getFormContentFromItems runs before it is replaced; its returned
        // content is dropped, so only the call's side effects count here.
        if (formhistory != null)
            formhistory.getFormContentFromItems();
        
        formhistory = fh;
        // viewer is worked out again for the new history, but btnSave is neither created nor
        // removed here, so the button set fixed in the constructor remains.
        viewer = fh == null || formhistory.getEventId() != project.getSelectionManager().getCurrentEventId();
        if (formhistory != null)
            FormItem.setEvent(formhistory.getEvent());
        populate();
                
    }
    public void populate() {
        if (root == null) return;
        
        root.getChildren().clear();        
        
        if (formhistory == null) {
            // The message spans three columns so it is not squeezed into the label column.
            root.add(JavaFxFactory.createLabel("Es sind keine Daten zum Anzeigen vorhanden."), 0, 0, 3, 1);
            return;
        }               
       
        ArrayList<CmsFormularHistory> formHistories = formhistory.getParent().getFormHistories();
        // currentIndex is fixed when the controls are built, which is why every version change
        // must go through populate() again to rebuild them.
        int currentIndex = formHistories.indexOf(formhistory);
        ComboBox<CmsFormularHistory> histories = JavaFxFactory.createComboBox(formHistories, formhistory, false); 
        histories.setOnAction((e) -> {
            CmsFormularHistory fh = histories.getSelectionModel().getSelectedItem();
            if (fh != null)
                changeHistory(fh);
        });
        int row = 0;   
        if (!manage) {
            root.add(JavaFxFactory.createHBox(
                JavaFxFactory.createButton("", "/at/grid/themis/ontology/media/nextLeft24.gif",                                                      
                        "Fr\u00fchere Fassung", e-> {
                            // Bounds checks make the arrows no-ops at the ends. Example: with 3
                            // versions and currentIndex 0, left does nothing and right loads index
                            // 1.
                            if (currentIndex > 0)
                                changeHistory(formHistories.get(currentIndex-1));
                        }),
                histories,
                JavaFxFactory.createButton("", "/at/grid/themis/ontology/media/nextRight24.gif",                                                    
                        "Sp\u00e4tere Fassung", e-> {
                            if (currentIndex < formHistories.size()-1)
                                changeHistory(formHistories.get(currentIndex+1));
                        }),
                JavaFxFactory.createLabel("    "),
                JavaFxFactory.createButton("", "/at/grid/themis/ontology/media/clearEntries24.gif",                                                      
                        "Formular zur\u00fccksetzen", e-> {
                            // After confirmation, items with an automatic value get that value
                            // back and all others are cleared; nothing happens in read-only mode.
                            if (!viewer) {
                                Alert a = new Alert(Alert.AlertType.NONE,
                                        "Die im Formular erfassten Inhalte werden gel\u00f6scht. "
                                                + "Formular wirklich zur\u00fccksetzen?", ButtonType.OK, ButtonType.CANCEL);
                                a.initOwner(getWindow());
                                if (a.showAndWait().get() == ButtonType.OK) {
                                    for (FormItem item : formhistory.getItems()) {
                                        if (item.isAutoValue())
                                            item.setValue(item.getAutoValue());
                                        else
                                            item.clearComponent();
                                    }                                
                                }
                            }
                        }),
                JavaFxFactory.createButton("", "/at/grid/themis/ontology/media/copy24.gif",                                                      
                        "Inhalte aus letzter Fassung \u00fcbernehmen", e-> {
                            // Needs a predecessor, so the first version (index 0) cannot copy; the
                            // previous version's content overwrites this one after confirmation.
                            if (!viewer && currentIndex > 0) {
                                Alert a = new Alert(Alert.AlertType.NONE,
                                        "Die Inhalte des Formulars werden mit denen "
                                                + "der vorausgegangenen Erfassung "
                                                + "\u00fcberschrieben. "
                                                + "Formularinhalte wirklich \u00fcbernehmen?", ButtonType.OK, ButtonType.CANCEL);
                                if (a.showAndWait().get() == ButtonType.OK)
                                    formhistory.updateFormContent(formHistories.get(currentIndex-1));
                            }
                        }),
                JavaFxFactory.createLabel(viewer? "     (kann nicht bearbeitet werden)": ""),
                JavaFxFactory.createHorizontalSpacer(),
                JavaFxFactory.createButton("", "/at/grid/themis/ontology/media/open_external24.gif","Formularstruktur neu laden", e-> {
                            if (!viewer) {
                                // The order matters: the entered content is saved as XML first,
                                // the parent's structure XML then replaces the content, and the
                                // saved values are laid over it. Reading the content after
                                // setFormContent would lose what was entered. populate() then
                                // draws the new items.
                                String currentXml = formhistory.getFormContentFromItems();
                                formhistory.setFormContent(formhistory.getParent().getFormXml());
                                formhistory.updateFormContent(currentXml);
                                populate();
                            }                            
                        })
                ,JavaFxFactory.createButton("", "/at/grid/themis/ontology/media/action_settings24.gif","Formular verwalten", e-> {
                            // Only switches the view; nothing is saved until save() runs.
                            manage = true;
                            populate();                            
                        })
                
                ), 0, row++, 2, 1);

            // Each item is drawn below a separator. addToPanel returns the next free row, so items
            // may take any number of rows.
            for (FormItem item : formhistory.getItems()) {
                root.add(new Separator(Orientation.HORIZONTAL), 0, row++, 3, 1);
                row =  item.addToPanel(root, row, viewer);
            }
        } else {
            root.add(JavaFxFactory.createLabelHeading("Formular verwalten"), 0, row++);
            
            root.add(JavaFxFactory.createLabel("Name des Formulars"), 0, row);
            fldFormName.setText(formhistory.getParent().getFormName());
            root.add(fldFormName, 1, row++);
            
            root.add(JavaFxFactory.createLabel("Formular-Alias"), 0, row);
            fldFormAlias.setText(formhistory.getParent().getFormAlias());
            root.add(fldFormAlias, 1, row++);
            
            root.add(JavaFxFactory.createLabel("Formular-Struktur neu laden"), 0, row);
            // The loaded XML goes only to the parent form; the current version takes it up when
            // "Formularstruktur neu laden" is used.
            root.add(JavaFxFactory.createButton("Struktur laden",e->loadFormStructure()), 1, row++);
            
            // Only editable panels have a save button, so management edits can be applied only
            // there.
            if (btnSave != null)
                btnSave.setText("\u00dcbernehmen");
        }
    }

    @Override
    public boolean save() {
        // In management mode an empty name is ignored. An alias already used by a different form
        // (different id) triggers a warning and keeps the old alias, while the form's own alias is
        // accepted again. The view then goes back to the form items, and the method returns false.
        if (manage) {
            if (!"".equals(fldFormName.getText())) {
                formhistory.getParent().setFormName(fldFormName.getText());
            }
            
            String newAlias = fldFormAlias.getText();
            if (!"".equals(newAlias)) {
                CmsFormular formByAlias = project.getFormByAlias(newAlias);
                if (formByAlias != null && formByAlias.getId() != formhistory.getParent().getId())
                    new Alert(Alert.AlertType.NONE, "Dieser Alias '" + newAlias + "' wird schon im"
                            + " Formular '" + formByAlias.getFormName() + "' vewendet", 
                                    ButtonType.OK).showAndWait();
                else
                    formhistory.getParent().setFormAlias(newAlias);
            }
            
            manage = false;
            if (btnSave != null)
                btnSave.setText("Speichern");
            populate();
            return false;
        }
        // For an editable version the parent form is saved and FORM_SAVED is raised, and the
        // method returns true; in read-only mode it returns false without saving.
        if (!viewer) {
            if (formhistory.getParent() == null) {
            }
            formhistory.getParent().save();
            app.getActionProvider().invokeAction(ThemisAction.FORM_SAVED);
            return true;
        }
      
        return false;
    }

    private void loadFormStructure() {
        // The chooser opens in the export folder from the settings, and the chosen file's folder
        // is written back there. Cancelling returns null and changes nothing. On an IOException
        // the stack trace is reported and the form XML is left as it was.
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Formularstruktur laden");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Formularstruktur (*.xml)", "*.xml"));
        chooser.setInitialDirectory(app.getSettings().getExportFolder().getValue(true));
        File f = chooser.showOpenDialog(null);        
        if (f != null) {            
            app.getSettings().getExportFolder().setValue(f.getParentFile());
            try {
                String xml = FileUtils.readFileToString(f,"UTF-8");
                formhistory.getParent().setFormXml(xml);
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }
        }
    }
    
    @Override
    protected ScrollPane getMainPanel() {
        // root is created here, which is what lets populate() draw. fitToWidth makes the grid
        // follow the viewport width, so the field column can grow.
        root = JavaFxFactory.createGridPane();
        root.getColumnConstraints().add(getColumnConstraintsLabel());
        root.getColumnConstraints().add(getColumnConstraintsField());        
        ScrollPane scroll = new ScrollPane(root);
        scroll.setFitToWidth(true);
        return scroll;
    }
    
    /**
     * -1 is GridPane's computed-size marker, so this column takes its content's width, never
     * grows, and is left aligned.
     */
    public static ColumnConstraints getColumnConstraintsNumber() {
        ColumnConstraints c1 = new ColumnConstraints();
        c1.setHgrow(Priority.NEVER);
        c1.setPrefWidth(-1);
        c1.setMaxWidth(-1);
        c1.setHalignment(HPos.LEFT);
        c1.setPercentWidth(0.0);    
        return c1;
    }
    public static ColumnConstraints getColumnConstraintsLabel() {
        ColumnConstraints c1 = new ColumnConstraints();        
        // The label column is kept between 200 and 500 pixels wide; the field column below has the
        // same minimum and no upper bound.
        c1.setMinWidth(200);
        c1.setMaxWidth(500);        
        return c1;
    }
    public static ColumnConstraints getColumnConstraintsField() {
        ColumnConstraints c1 = new ColumnConstraints();        
        c1.setMinWidth(200);
        c1.setMaxWidth(Double.MAX_VALUE);        
        return c1;
    }
}
