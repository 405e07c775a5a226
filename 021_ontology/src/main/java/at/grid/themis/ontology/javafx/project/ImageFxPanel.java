/*
 * Shows one chosen image file in a bordered box, with a row of two buttons below it that pick a
 * JPEG or PNG or clear the choice. The field image holds the current file. populate, the Neu
 * handler and the Entfernen handler each set it and then rebuild the image box at child index 0,
 * leaving the button row at index 1. Picking a file runs a Swing file chooser on the Swing event
 * thread and hands the result back to the JavaFX thread before the scene graph is changed.
 */
package at.grid.themis.ontology.javafx.project;

import at.grid.themis.ontology.javafx.JavaFxFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.openide.util.Exceptions;

public class ImageFxPanel extends VBox
{

	/**
	 * Current image file, or null for none; createImageView reads it, so it must be set before the
	 * box is rebuilt.
	 */
	File image;

	public ImageFxPanel()
	{
		getChildren().clear();
		setPadding(new javafx.geometry.Insets(16));
		setSpacing(16);
		setAlignment(javafx.geometry.Pos.CENTER);

		Node imageView = createImageView();
		getChildren().add(imageView);

		Node buttonView = createButtonView();
		getChildren().add(buttonView);
	}

	public void populate(File image)
	{
		this.image = image;

		// The constructor leaves two children, so index 0 is the old image box; the size check
		// keeps the button row from being removed if it were the only child.
		if (getChildren().size() > 1)
		{
			getChildren().remove(0);
		}
		Node imageView = createImageView();

		getChildren().add(0, imageView);
	}

	private Node createImageView()
	{
		Node imageView = new Label("Kein Bild gewählt");

		if (image != null)
		{
			try (FileInputStream stream = new FileInputStream(image))
			{
				// Scales the image to fit within 750 by 750 while keeping its aspect ratio, so a
				// 1500x1000 photo loads as 750x500. From here on the local name image shadows the
				// field.
				Image image = new Image(stream, 750.0, 750.0, true, true);
				imageView = new ImageView(image);
			} catch (IOException ex)
			{
				Exceptions.printStackTrace(ex);
				imageView = new Label("Fehler beim Laden des Bildes!");
			}
		}
		HBox imgPane = new HBox();
		imgPane.setAlignment(Pos.CENTER);
		imgPane.setPadding(new javafx.geometry.Insets(16));
		imgPane.setStyle("-fx-border-color: grey");
		imgPane.setMaxWidth(750.0);
		imgPane.setMaxHeight(750.0);
		imgPane.getChildren().add(imageView);

		HBox.setHgrow(imgPane, Priority.NEVER);
		return imgPane;
	}

	private Node createButtonView()
	{
		HBox result = new HBox();
		result.setAlignment(Pos.CENTER);
		result.setSpacing(16.0);

		Button addButton = JavaFxFactory.createButton("Neu", e ->
		{
			SwingUtilities.invokeLater(() ->
			{
				JFileChooser chooser = new JFileChooser();
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				int r = chooser.showOpenDialog(null);

				if (r == JFileChooser.APPROVE_OPTION)
				{
					File fl = chooser.getSelectedFile();

					if (fl != null)
					{
						// The extension check ignores case, so "photo.JPG" is accepted too.
						String name = fl.getName().toLowerCase();
						if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))
						{
							// The scene graph may only be changed on the JavaFX thread, so the
							// update is posted back from the Swing thread.
							Platform.runLater(() ->
							{
								image = fl;

								if (getChildren().size() > 1)
								{
									getChildren().remove(0);
								}
								Node imageView = createImageView();

								getChildren().add(0, imageView);
							});
						}
					}
				}
			});
		});
		addButton.setPrefWidth(150);
		result.getChildren().add(addButton);

		Button deleteButton = JavaFxFactory.createButton("Entfernen", e ->
		{
			image = null;
			if (getChildren().size() > 1)
			{
				getChildren().remove(0);
			}
			Node imageView = createImageView();
			getChildren().add(0, imageView);
		});
		deleteButton.setPrefWidth(150);
		result.getChildren().add(deleteButton);

		return result;
	}

}
