/*
 * Shows the demo pack's report templates in a multi-select list and previews the most recently
 * selected one beside it. Each list row carries a checkbox that mirrors and edits the list's own
 * selection, and a selection listener redraws the rows so row clicks and checkboxes stay in step.
 * The list stays empty until populate() fills it. getSelected() then hands out the live selection.
 */
package at.grid.themis.ontology.javafx.demo;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.javafx.JavaFxFactory;
import at.grid.themis.ontology.template.DemoPackManager;
import at.grid.themis.ontology.template.TemplateDescription;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * GUI für die Auswahl von Protokollvorlagen aus dem Demo-Paket
 * @see DemoPackManager
 */
public class SelectDemoReportTemplateFxPanel  extends VBox {
    
    private final ThemisApplication app = ThemisApplication.getInstance();
    private final DemoPackManager demo = DemoPackManager.getInstance();
    
    /**
     * Holds the templates; its selection model, switched to MULTIPLE below, is the only record of
     * what is chosen, and the checkboxes only display and change it.
     */
    private final ListView<TemplateDescription> lstReportTemplates = new ListView();
    private final VBox bxPreview = new VBox();
  
    
    public SelectDemoReportTemplateFxPanel() {
        setSpacing(10);
        setPadding(new Insets(10));
        
        getChildren().add(JavaFxFactory.createLabelHeading2("Verf\u00fcgbare Protokollvorlagen:"));
        
        HBox box = new HBox();
        box.setSpacing(10);
        VBox.setVgrow(box, Priority.ALWAYS);

        lstReportTemplates.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        lstReportTemplates.setMinHeight(100);
        lstReportTemplates.setMinWidth(300);
        lstReportTemplates.setMaxWidth(300);

        // Cells are reused as the list scrolls, so the empty branch must clear graphic and text,
        // or a recycled empty cell would keep a stale checkbox and title.
        lstReportTemplates.setCellFactory(listView -> new ListCell<TemplateDescription>() {
            @Override
            protected void updateItem(TemplateDescription item, boolean empty) {  
                super.updateItem(item, empty);  
                if (item == null || empty) {  
                    setGraphic(null);
                    setText(null);
                } else {
                    // A new checkbox is built on every update, and its state is read from the
                    // selection at that moment; it is kept in step only because the listener below
                    // calls refresh().
                    CheckBox ckb = new CheckBox();
                    ckb.setSelected(lstReportTemplates.getSelectionModel().getSelectedItems().contains(item));
                    
                    ckb.setOnAction(event -> {
                        if (ckb.isSelected()) {
                            lstReportTemplates.getSelectionModel().select(item);
                        } else {
                            // Unselecting goes through the index because clearSelection takes a
                            // position; indexOf finds the first equal item, so with duplicate
                            // entries the first occurrence is the one cleared.
                            int i = lstReportTemplates.getItems().indexOf(item);
                            lstReportTemplates.getSelectionModel().clearSelection(i);
                        }
                    });
                    setGraphic(ckb);
                    setText(item.title);                    
                }  
            }        
        });
        
        // selectedItemProperty follows the last selected item, so the preview shows the newest
        // pick. refresh() reruns updateItem on every cell so the checkboxes catch up with changes
        // made by clicking rows.
        lstReportTemplates.getSelectionModel().selectedItemProperty().addListener((ov, oldItem, newItem) -> {
            updatePreview(newItem);
            lstReportTemplates.refresh();
        });

        box.getChildren().add(lstReportTemplates);        
             
        
        bxPreview.setSpacing(10);
        HBox.setHgrow(bxPreview, Priority.ALWAYS);        
        box.getChildren().add(bxPreview);
                
        getChildren().add(box);
        getChildren().add(JavaFxFactory.createLabelHint("Es k\u00f6nnen eine oder mehrere Vorlagen in der Liste " +
                "ausgew\u00e4hlt werden. Mit \"Laden\" werden die Protokollvorlagen in das Projekt \u00fcbernommen."));
    }
    
    /**
     * Protokollvorlagen aus dem DemoPackManager lesen und in der Liste darstellen
     * @return dieses Panel
     */
    public SelectDemoReportTemplateFxPanel populate() {
        // Clearing first lets populate() be called again without listing templates twice.
        lstReportTemplates.getItems().clear();
                                
        ArrayList<TemplateDescription> templates = demo.getProtokollTemplates();
        lstReportTemplates.getItems().addAll(templates);
        
        // selectFirst fires the listener above, so the first template is previewed at once. With
        // no templates nothing is selected and the preview stays empty.
        if (!lstReportTemplates.getItems().isEmpty()) {
            lstReportTemplates.getSelectionModel().selectFirst();
        }
        
        return this;
    }
    
    private void updatePreview(TemplateDescription item) {
        // The preview is rebuilt from scratch on each change; a null item, as when the selection
        // is cleared, leaves it empty.
        bxPreview.getChildren().clear();
        
        if (item != null) {
            bxPreview.getChildren().add(JavaFxFactory.createLabelHeading2(item.title));
            bxPreview.getChildren().add(JavaFxFactory.createLabel(item.description));
            
            // Vorschaubild liegt Base64-kodiert vor
            if (item.image != null && !item.image.trim().isEmpty()) {
                // The standard Base64 decoder throws IllegalArgumentException on characters
                // outside its alphabet, and that exception leaves this listener.
                byte[] imageBytes = Base64.getDecoder().decode(item.image);
                Image image = new Image(new ByteArrayInputStream(imageBytes));
                
                ImageView img = new ImageView(image);
                bxPreview.getChildren().add(img);                
            }
        }
    }
    
    /**
     * Does no work and returns the panel, so calls can be chained as with populate().
     */
    public SelectDemoReportTemplateFxPanel apply() {
        return this;
    }
    
    /**
     * Returns the selection model's observable list itself, not a copy, so a caller holding it
     * sees later selection changes.
     */
    public List<TemplateDescription> getSelected() {
        return lstReportTemplates.getSelectionModel().getSelectedItems();
    }
}
