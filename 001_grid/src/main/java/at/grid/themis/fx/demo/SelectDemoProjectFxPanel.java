/*
 * Builds a split view for picking a demo template: a left accordion holds one list of project
 * templates and one of report templates, and the right side shows the title, description and a
 * scaled example image of the selected entry. On construction it may offer to download newer
 * templates, then fills both lists with templates that pass their license check. One listener
 * serves both lists so that only one entry across them stays selected, and the entry shown is kept
 * in a field that getCurrentItem returns.
 */
package at.grid.themis.fx.demo;

import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.fx.ThemisTaskWithFxDialog;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.template.DemoPackManager;
import at.grid.themis.ontology.template.TemplateDescription;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Accordion;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class SelectDemoProjectFxPanel extends VBox 
{ 
	// ui elements  
	private Accordion accordion;
	private ListView<TemplateDescription> lstProjecttemplate;
	private ListView<TemplateDescription> lstReporttemplate;
    private TextField fldTitle;
    private TextArea fldDescription;
    private ImageView imgExample;
    
    ThemisApplication app = ThemisApplication.getInstance();
    DemoPackManager demo = DemoPackManager.getInstance();
    /**
     * Set by every call to showTemplateDetails, so it holds the entry currently shown, or null
     * when nothing is selected.
     */
    TemplateDescription currentItem = null;
	
	// constructor
	public SelectDemoProjectFxPanel() 
	{ 
		// panel gui elements
		render();
		
		// initialize content
		initialize();
	} 

	// render gui
	private void render() 
	{
		// The accordion becomes the first split item and the detail column the second, so they sit
		// left and right.
		SplitPane split = new SplitPane();
		
			accordion = new Accordion();
			accordion.setMinWidth(200);
			accordion.setPrefWidth(200);
			
				TitledPane projectTemplates = new TitledPane();
				projectTemplates.setText("Projektvorlagen");
				lstProjecttemplate = new ListView<TemplateDescription>();
				projectTemplates.setContent(lstProjecttemplate);
				accordion.getPanes().add(projectTemplates);
				
				TitledPane reportTemplates = new TitledPane();
				reportTemplates.setText("Berichtsvorlagen");
				lstReporttemplate = new ListView<TemplateDescription>();
				reportTemplates.setContent(lstReporttemplate);
				accordion.getPanes().add(reportTemplates);		

				split.getItems().add(accordion);
				
			VBox root = new VBox();			
			root.setSpacing(10);
			root.setPadding(new Insets(10));
			root.setMinWidth(200);
			root.setPrefWidth(600);

				root.getChildren().add(ThemisFxFactory.createLabelHeading("Titel"));
					
				fldTitle = ThemisFxFactory.createTextField("");
				fldTitle.setEditable(false);
				root.getChildren().add(fldTitle);
				
				root.getChildren().add( ThemisFxFactory.createLabelHeading("Beschreibung") );

				fldDescription = ThemisFxFactory.createTextArea("");
				fldDescription.setEditable(false);
				fldDescription.setWrapText(true);
				root.getChildren().add(fldDescription);			
				
				root.getChildren().add( ThemisFxFactory.createLabelHeading("Beispiel") );

				imgExample = new ImageView();
				HBox box = new HBox();
				box.setAlignment(Pos.CENTER);
				VBox.setVgrow(box,Priority.ALWAYS);
				box.getChildren().add(imgExample); 
				root.getChildren().add( box );
				
			split.getItems().add(root);
		
		getChildren().add(split);
		
	}
	
	// initialize
	private void initialize() 
	{
		// Runs before the lists are filled; declining the prompt marks the new version as ignored
		// through the manager.
		if( demo.isNewVersionAvailable() )
		{
			if( app.getDialog().showConfirmDialog("Es stehen neue Vorlagen zum Download zur Verfügung. Sollen diese heruntergeladen werden?") )
			{
				ThemisTaskWithFxDialog.createTask("Vorlagen werden heruntergeladen",true,true, ph -> demo.downloadTemplates(ph) );
			}
			else
			{
				demo.setIgnoreNewVersion();
			}
		}
		
		// fill template lists with licensed templates
		for( TemplateDescription td : demo.getProjectTemplates() ) if( td.checkLicense() ) lstProjecttemplate.getItems().add(td);
		// Only templates whose checkLicense returns true are listed, project templates and
		// protocol templates each in their own list.
		for( TemplateDescription td : demo.getProtokollTemplates() ) if( td.checkLicense() ) lstReporttemplate.getItems().add(td);
		
    	// Index 0 is the project template pane, the first one added in render.
    	accordion.setExpandedPane(accordion.getPanes().get(0));
    	
    	// Selecting an entry in one list clears the other list, which fires this listener again
    	// with null and briefly blanks the details before the outer call shows the chosen entry.
    	// Example: picking a report template while a project template is selected clears the
    	// project list, calls showTemplateDetails(null), then showTemplateDetails with the report
    	// template.
    	ChangeListener<TemplateDescription> changeListener = new ChangeListener<TemplateDescription>() 
		{
			@Override
			public void changed(  ObservableValue<? extends TemplateDescription> ov, TemplateDescription prevSelect, TemplateDescription curSelect)
				{
					if( curSelect != null )
					{
						if( ov != lstProjecttemplate.getSelectionModel().selectedItemProperty() ) lstProjecttemplate.getSelectionModel().clearSelection();
						if( ov != lstReporttemplate.getSelectionModel().selectedItemProperty() ) lstReporttemplate.getSelectionModel().clearSelection();
					}
					showTemplateDetails(curSelect);
				}
		};
		lstProjecttemplate.getSelectionModel().selectedItemProperty().addListener(changeListener);
		lstReporttemplate.getSelectionModel().selectedItemProperty().addListener(changeListener);
		
		// Starts with empty fields and a null current item, since nothing is selected yet.
		showTemplateDetails(null);
	}
	
	private void showTemplateDetails(TemplateDescription item)
	{
		currentItem = item;
		if( item == null )
		{
			fldTitle.setText("");
			fldDescription.setText("");
			imgExample.setImage(null);
		}
		else 
		{
			fldTitle.setText( item.title );
			fldDescription.setText( item.description );
			
			try 
			{
				// Cleared before the URL is opened, so an item without an image URL, or a failed
				// read, leaves the picture empty instead of showing the previous one.
				imgExample.setImage(null);
				
				URL imageUrl = item.getImageURL();
				if( imageUrl != null )
				{
					InputStream is = imageUrl.openStream();
					Image img = new Image(is);
					imgExample.setImage( img );
					// Fixed height of 200 with a width that keeps the aspect ratio: a 400 by 300
					// image gets a width of 400 * 200 / 300, about 266.7.
					imgExample.setFitHeight(200);
					imgExample.setFitWidth( img.getWidth() * 200 / img.getHeight() );
					is.close();
				}
			} 
			catch (IOException ex) 
				{	ex.printStackTrace();
				}
			
		}
	}
	
	
	// return selected template
	public TemplateDescription getCurrentItem() { return currentItem; }	
}
