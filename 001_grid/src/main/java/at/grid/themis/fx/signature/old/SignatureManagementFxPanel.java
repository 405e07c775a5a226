/*
 * Lets the user keep a list of signature entries, each with a name, a function and a hand-drawn
 * image. initialise builds an HBox whose first child holds the list with its add and remove
 * buttons. Selecting an entry puts an editor for it in as the second child, replacing any earlier
 * editor. The editor writes changes straight into the selected ThemisSignature. Adding or removing
 * entries stays in the ListView until apply copies the items into signatures. After initialise the
 * list never becomes empty, and getSignatures hides a lone empty entry.
 */
package at.grid.themis.fx.signature.old;

import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.fx.ThemisFxPanel;
import at.grid.themis.ontology.signature.ThemisSignature;
import at.grid.util.ProgressHandler;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

public class SignatureManagementFxPanel extends ThemisFxPanel
{
	/**
	 * Guards the name listener against re-entry: putting the old text back on cancel fires the
	 * listener again, and while this flag is set that nested call does nothing.
	 */
	private boolean signatureAlertIsShown = false;
	private VBox signatureListBox = new VBox();
	private ListView<ThemisSignature> signatureList = new ListView<>();
	/**
	 * Committed list. The ListView items are a working copy that apply copies back here, but both
	 * hold the same ThemisSignature objects, so field edits show up here before apply.
	 */
	ArrayList<ThemisSignature> signatures = new ArrayList<>();
	/**
	 * Child 0 is the list box; child 1, when present, is the editor for the selected entry.
	 */
	HBox root = new HBox();
	
	public SignatureManagementFxPanel ()
	{
		this(new ArrayList<>());
	}
	
	public SignatureManagementFxPanel (ArrayList<ThemisSignature> signatures)
	{
		// Copies the references, so adding or removing entries here does not change the caller's
		// list, while the entries themselves are shared.
		this.signatures.addAll(signatures);
		setPadding(new Insets(5));
	}

	@Override
	public ThemisFxPanel initialise()
	{
		// Clearing first lets initialise run again without stacking a second list box.
		root.getChildren().clear();
		
		// Seeds a blank entry so there is always something to select and edit.
		if (signatures.isEmpty()) signatures.add(new ThemisSignature());
		
		signatureList.setMinWidth(200);
		signatureList.setMaxWidth(200);
		signatureList.getItems().clear();
		signatureList.getItems().addAll(signatures);
		signatureList.setCellFactory(list -> new ListCell<ThemisSignature>() {
			@Override
			public void updateItem(ThemisSignature item, boolean empty) 
			{
			    super.updateItem(item, empty);
			    if (empty) 
			    {
			        setText(null);
			    	setStyle(null);
			    }
				else
				{
					// Builds the label from the trimmed name and function: name " X " and function
					// "Y" give "X (Y)". If both are blank, the placeholder text is shown instead.
					String title = item.getName().trim();
					if (item.getFunction().trim().length() > 0) title += " (" + item.getFunction().trim() + ")";
					if (title.trim().length() < 1) title = "<Unterschrift>";
			    	setText(title);
					
					// Red-ish background while no image is stored, green once one is. The selected
					// entry, compared by identity, is also shown bold.
					String color = (item.getSignature() == null) ? "#ef9a9a" : "#c5e1a5";
					boolean selected = signatureList.getSelectionModel().getSelectedItem() == item;
			    	setStyle("-fx-text-fill: white; -fx-background-color: " + color + ((selected) ? "; -fx-font-weight: bold;" : ""));
				}
			}
		});
		// Swaps the editor in slot 1 for one built for the new selection. A null selection, as
		// when the items are cleared, leaves the slot empty. refresh restyles the cells so the
		// bold text follows the selection.
		signatureList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			if (root.getChildren().size() > 1) root.getChildren().remove(1);
			if (newValue != null)
			{
				root.getChildren().add(createSignaturePanel(newValue));
			}
			signatureList.refresh();
		});
		VBox.setVgrow(signatureList, Priority.ALWAYS);
		
		HBox buttonBox = new HBox();
		buttonBox.setSpacing(5);
		buttonBox.setPadding(new Insets(5, 5, 5, 0));
		
		Button addButton = new Button();
		addButton.setGraphic(new ImageView(new Image(SignatureManagementFxPanel.class.getResourceAsStream("/at/grid/themis/ontology/media/add2_24.gif"), 24, 24, true, true)));
		addButton.setOnAction(event -> addSignature());
		buttonBox.getChildren().add(addButton);
		
		Button removeButton = new Button();
		removeButton.setGraphic(new ImageView(new Image(SignatureManagementFxPanel.class.getResourceAsStream("/at/grid/themis/ontology/media/remove24.gif"), 24, 24, true, true)));
		removeButton.setOnAction(event -> removeSignature());
		buttonBox.getChildren().add(removeButton);
		
		signatureListBox.getChildren().clear();
		signatureListBox.getChildren().add(signatureList);
		signatureListBox.getChildren().add(buttonBox);
		
		root.getChildren().add(signatureListBox);
		
		// Selecting fires the listener above, which builds the first editor.
		if (!signatures.isEmpty()) signatureList.getSelectionModel().selectFirst();
		
		setContent(root);
		
		return this;
	}

	@Override
	public ThemisFxPanel populate(ProgressHandler ph)
	{
		// Nothing to load; all content is built in initialise.
		return this;
	}

	@Override
	public boolean apply(ProgressHandler ph)
	{
		// Commits the list as currently shown, including added and removed entries; the progress
		// handler is not used.
		signatures.clear();
		signatures.addAll(signatureList.getItems());
		return true;
	}
	
	private VBox createSignaturePanel (ThemisSignature signature) 
	{
		VBox result = new VBox();
		result.setSpacing(5);
		result.setMaxWidth(Double.MAX_VALUE);
		result.setPadding(new Insets(8));
		
		GridPane grid = new GridPane();
		ColumnConstraints cc1 = new ColumnConstraints();
		cc1.setFillWidth(false);
		cc1.setHgrow(Priority.NEVER);
		cc1.setHalignment(HPos.LEFT);
		// Computed sizes make the column size to its content.
		cc1.setMinWidth(Region.USE_COMPUTED_SIZE);
		cc1.setPrefWidth(Region.USE_COMPUTED_SIZE);
		cc1.setMaxWidth(Region.USE_COMPUTED_SIZE);
		cc1.setPercentWidth(0.0);
		ColumnConstraints cc2 = new ColumnConstraints();
		cc2.setFillWidth(true);
		cc2.setHgrow(Priority.ALWAYS);
		cc2.setHalignment(HPos.LEFT);
		cc2.setMinWidth(Region.USE_COMPUTED_SIZE);
		cc2.setPrefWidth(Region.USE_COMPUTED_SIZE);
		cc2.setMaxWidth(Region.USE_COMPUTED_SIZE);
		cc2.setPercentWidth(-1);
		grid.getColumnConstraints().add(cc1);
		grid.getColumnConstraints().add(cc2);
		// The same cc1 instance also serves as the third column, which holds the sign and delete
		// buttons.
		grid.getColumnConstraints().add(cc1);
		grid.setHgap(5);
		grid.setVgap(5);
		
		HBox signatureNode = new HBox();
		
		Label lblName = ThemisFxFactory.createLabel("Name");
		TextField fldName = ThemisFxFactory.createTextField(signature.getName());
		// Runs on every keystroke. Once an entry has an image, any name change has to be
		// confirmed, because accepting it drops the image.
		fldName.textProperty().addListener((observable, oldValue, newValue) -> {
			if (signature.getSignature() != null)
			{
				if (!signatureAlertIsShown)
				{
					signatureAlertIsShown = true;
					Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
					alert.setTitle("Unterschrift wird löschen");
					alert.setHeaderText("Achtung wenn Sie den Namen ändern wird die Unterschrift gelöscht.");
					Optional<ButtonType> buttonType = alert.showAndWait();
					ButtonType type = buttonType.get();
					// OK stores the new name and clears the stored and shown image. Any other
					// choice restores the old text, and the nested listener call that this
					// triggers is skipped because the flag is set.
					if (type == ButtonType.OK)
					{
						signature.setName(newValue);
						signature.setSignature(null);
						signatureNode.getChildren().clear();
					}
					else fldName.setText(oldValue);
					signatureAlertIsShown = false;
				}
			}
			else
			{
				signature.setName(newValue);
			}
			signatureList.refresh();
		});
		GridPane.setColumnSpan(fldName, 3);
		grid.addRow(0, lblName, fldName);
		
		Label lblFunction = ThemisFxFactory.createLabel("Funktion");
		TextField fldFunction = ThemisFxFactory.createTextField(signature.getFunction());
		fldFunction.textProperty().addListener((observable, oldValue, newValue) -> {
			signature.setFunction(newValue);
			signatureList.refresh();
		});
		GridPane.setColumnSpan(fldFunction, 3);
		grid.addRow(1, lblFunction, fldFunction);
		
		Label lblSignature = ThemisFxFactory.createLabel("Unterschrift");
		signatureNode.setPrefWidth(600);
		signatureNode.setPrefHeight(200);
		signatureNode.setAlignment(Pos.CENTER);
		signatureNode.setPadding(new Insets(5));
		// Shows an image stored earlier, scaled to 200 pixels high with its aspect ratio kept.
		if (signature.getSignature() != null)
		{
			Image image = SwingFXUtils.toFXImage(signature.getSignature(), null);
			ImageView imageView = new ImageView(image);
			imageView.setFitHeight(200);
			imageView.setPreserveRatio(true);
			signatureNode.getChildren().add(imageView);
		}
		signatureNode.setStyle("-fx-background-color: white; -fx-border-color: lightgrey;");
		Button btnSignature = ThemisFxFactory.createButton("Unterschreiben", e -> {
			// A name must be set before drawing; a null or blank name only shows a warning.
			if ((signature.getName() == null) || (signature.getName().trim().length() < 1))
			{
				Alert alert = new Alert(Alert.AlertType.WARNING);
				alert.setTitle("Unterschrift");
				alert.setHeaderText("Bitte definieren Sie zuerst einen Namen für die Unterschrift.");
				alert.showAndWait();
			}
			else
			{
				Dialog<BufferedImage> dlg = new Dialog<BufferedImage>();
				dlg.initModality(Modality.APPLICATION_MODAL);
				dlg.setTitle("Unterschreiben");
				
				SignatureFxPanel signaturePanel = new SignatureFxPanel(signature.getName());
				
				dlg.getDialogPane().setContent(signaturePanel);
				
		        ButtonType submitButtonType = new ButtonType("Übernehmen", ButtonBar.ButtonData.OK_DONE);
		        ButtonType cancelButtonType = new ButtonType("Abbrechen", ButtonBar.ButtonData.CANCEL_CLOSE);
		        dlg.getDialogPane().getButtonTypes().addAll(submitButtonType, cancelButtonType);
				
		        // Only the submit button yields a snapshot. Cancel or closing yields null, so the
		        // Optional below is empty and the stored image stays as it was.
		        dlg.setResultConverter(dialogButton -> {
		            if (dialogButton == submitButtonType) return signaturePanel.save();
		            return null;
		        });
		        
		        Optional<BufferedImage> image = dlg.showAndWait();
		        if (image.isPresent())
				{
					// Replaces the stored image and the preview, and refresh turns the list cell
					// green.
					signature.setSignature(image.get());
					signatureNode.getChildren().clear();
					Image sig = SwingFXUtils.toFXImage(signature.getSignature(), null);
					ImageView imageView = new ImageView(sig);
					imageView.setFitHeight(200);
					imageView.setPreserveRatio(true);
					signatureNode.getChildren().add(imageView);
					signatureList.refresh();
				}
			}
		});
		Button btnDeleteSignature = ThemisFxFactory.createButton("Löschen", e -> {
			// Clears only the image; name and function stay, and the cell turns back to red.
			signature.setSignature(null);
			signatureNode.getChildren().clear();
			signatureList.refresh();
		});
		btnDeleteSignature.setMaxWidth(Double.MAX_VALUE);
		VBox buttons = new VBox();
		buttons.setSpacing(5);
		buttons.getChildren().addAll(btnSignature, btnDeleteSignature);
		grid.addRow(2, lblSignature, signatureNode, buttons);
		
		result.getChildren().add(grid);
		
		return result;
	}

	private void addSignature()
	{
		ThemisSignature signature = new ThemisSignature();
		// Adding to the items and selecting the new entry makes the selection listener open its
		// editor at once.
		signatureList.getItems().add(signature);
		signatureList.getSelectionModel().select(signature);
	}
	
	private void removeSignature()
	{
		ThemisSignature signature = signatureList.getSelectionModel().getSelectedItem();
		if (signature != null)
		{
			// Drops the editor first so that it never shows an entry that is no longer in the
			// list.
			if (root.getChildren().size() > 1) root.getChildren().remove(1);
			
			// Rebuilds the items from a copy without the selected entry. If that leaves nothing, a
			// new blank entry is added so the list is never empty, and selectFirst opens an editor
			// for the first entry.
			List<ThemisSignature> signatures = new ArrayList<>();
			signatures.addAll(signatureList.getItems());
			
			signatures.remove(signature);
			if (signatures.isEmpty()) signatures.add(new ThemisSignature());
			
			signatureList.getItems().clear();
			signatureList.getItems().addAll(signatures);
			signatureList.getSelectionModel().selectFirst();
		}
	}
	
	public ArrayList<ThemisSignature> getSignatures()
	{
		// A single entry that reports itself empty is the placeholder, so callers get a new empty
		// list. Otherwise the internal list itself is returned, not a copy.
		if ((signatures.size() == 1) && signatures.get(0).isEmpty()) return new ArrayList<>(); 
		else return signatures;
	}
	
	@Override
	public Dimension getPanelMinimumSize()
	{
		return new Dimension(1050, 450);
	}
	
	@Override
	public void addDialogButtons(ThemisFxDialog dlg)
	{
		dlg.addSaveButton("Übernehmen");
		// Save commits through apply. Cancel skips it, so additions and removals are dropped, but
		// edits to names, functions and images are already in the shared entries.
		dlg.setSaveAction(() -> apply(null));
		
		dlg.addCancelButton("Abbrechen");
	}
}
