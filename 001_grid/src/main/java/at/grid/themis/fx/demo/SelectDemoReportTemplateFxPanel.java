/*
 * Shows the protocol templates from the demo pack manager in a list where several entries can be
 * selected at once, each drawn with a checkbox mirroring its selection state, beside a preview of
 * the most recently selected entry. populate fills the list and selects its first entry, and
 * getSelected hands the selected templates to the caller.
 */
package at.grid.themis.fx.demo;

import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.template.DemoPackManager;
import at.grid.themis.ontology.template.TemplateDescription;

import java.io.ByteArrayInputStream;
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

public class SelectDemoReportTemplateFxPanel extends VBox 
{ 
	// ui elements  
	private final ThemisApplication app = ThemisApplication.getInstance();
	private final DemoPackManager demo = DemoPackManager.getInstance();
	private final ListView<TemplateDescription> lstReportTemplates = new ListView<>();
    private final VBox bxPreview = new VBox();
    
	// constructor
	public SelectDemoReportTemplateFxPanel() 
	{ 
		// panel gui elements
		super.setSpacing(10);
		super.setPadding(new Insets(10));

		super.getChildren().add(ThemisFxFactory.createLabelHeading2("Verfügbare Protokollvorlagen:"));
		
		HBox box = new HBox();
		box.setSpacing(10);
		VBox.setVgrow(box, Priority.ALWAYS);
		
		// Multiple selection lets several templates be chosen together; the checkboxes below
		// change this same selection.
		lstReportTemplates.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

		lstReportTemplates.setMinHeight(100);
		lstReportTemplates.setMinWidth(300);
		lstReportTemplates.setMaxWidth(300);
		lstReportTemplates.setCellFactory(listView -> 
			new ListCell<TemplateDescription>() 
			{
				@Override
				protected void updateItem(TemplateDescription item, boolean empty) 
				{
					super.updateItem(item, empty);
					if (item != null && !empty) 
					{
						CheckBox ckb = new CheckBox();
						// The box is rebuilt on each cell update and reads its state from the
						// selection model, so it only matches the selection after the cell is
						// updated again, which is why the selection listener calls refresh.
						ckb.setSelected(lstReportTemplates.getSelectionModel().getSelectedItems().contains(item));

						// Event Listener: Verwende EventHandler
						ckb.setOnAction(event -> 
						{
							if (ckb.isSelected()) 
								lstReportTemplates.getSelectionModel().select(item);
							else 
							{
								// Deselects by index, since clearSelection takes a position in the
								// item list.
								int i = lstReportTemplates.getItems().indexOf(item);
								lstReportTemplates.getSelectionModel().clearSelection(i);
							}
						});

						setGraphic(ckb);
						setText(item.title);
					} 
					else 
					{
						setGraphic(null);
						setText(null);
					}
				}
			});

			
			
		// change selected item
        lstReportTemplates.getSelectionModel().selectedItemProperty().addListener((observable, oldItem, newItem) -> {
            // Fires only when the selected item changes; the preview follows that item, which is
            // null once nothing is selected.
            updatePreview(newItem);
            lstReportTemplates.refresh(); // Aktualisiere die Liste, um Änderungen an Checkboxen zu zeigen
        });


			
		box.getChildren().add(lstReportTemplates);
		
		bxPreview.setSpacing(10);
		HBox.setHgrow(bxPreview, Priority.ALWAYS);
		box.getChildren().add(bxPreview);		
		super.getChildren().add(box);		
		super.getChildren().add(ThemisFxFactory.createLabelHint("Es können eine oder mehrere Vorlagen in der Liste ausgewählt werden. Mit \"Laden\" werden die Protokollvorlagen in das Projekt übernommen."));
	}
	
	public SelectDemoReportTemplateFxPanel populate()
	{
		lstReportTemplates.getItems().clear();
		lstReportTemplates.getItems().addAll(demo.getProtokollTemplates());
		// Selecting the first entry fires the listener, so its preview appears at once; an empty
		// list leaves the preview empty.
		if( !lstReportTemplates.getItems().isEmpty() ) lstReportTemplates.getSelectionModel().selectFirst();
		return this;
	}
	
    // show title, description and image of the selected template
   	private void updatePreview(TemplateDescription item) 
   	{
   		bxPreview.getChildren().clear();
   		if( item != null )
   		{
   			bxPreview.getChildren().add(ThemisFxFactory.createLabelHeading2(item.title));
   			bxPreview.getChildren().add(ThemisFxFactory.createLabel(item.description));
   			// The image is held as Base64 text; a null or blank value shows title and description
   			// without a picture.
   			if( item.image != null && !item.image.trim().isEmpty() )
   			{
   				byte[] imageBytes = Base64.getDecoder().decode(item.image);
   				Image image = new Image(new ByteArrayInputStream(imageBytes));
   				ImageView img = new ImageView(image);
   				bxPreview.getChildren().add(img);
   			}
   		}
   	}
 

	public SelectDemoReportTemplateFxPanel apply()
    {
        return this;
    }
	
	public List<TemplateDescription> getSelected()
	{
		// This is the selection model's observable list, so it follows later selection changes
		// rather than being a snapshot.
		return lstReportTemplates.getSelectionModel().getSelectedItems();
	}
 
}
