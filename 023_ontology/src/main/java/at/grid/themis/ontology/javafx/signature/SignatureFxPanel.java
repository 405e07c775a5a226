/*
 * Provides a white drawing surface where the user signs with the mouse in blue strokes. A caption
 * with the given name and today's date is drawn once at the bottom. save() snapshots the canvas,
 * including the caption and any strokes, into an AWT image.
 */
package at.grid.themis.ontology.javafx.signature;

import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

public class SignatureFxPanel extends StackPane {

	private String name;

	private Canvas canvas;

	public SignatureFxPanel(final String name) {
		this.name = name;
		populate();
	}

	private void populate() {
		setPadding(new Insets(16));
		setMinWidth(600);
		setMinHeight(200);

		// The canvas is fixed at 600 by 200, matching the panel's minimum size, so the snapshot
		// always has these dimensions.
		canvas = new Canvas(600, 200);
		final GraphicsContext gc = canvas.getGraphicsContext2D();
		gc.setStroke(Color.BLUE);
		// Each press starts a fresh path at the pointer, so separate strokes are not joined by a
		// line.
		canvas.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
			gc.beginPath();
			gc.moveTo(e.getX(), e.getY());
			gc.stroke();
		});
		canvas.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
			// Each drag event extends the current path, and stroke() redraws the whole path so
			// far.
			gc.lineTo(e.getX(), e.getY());
			gc.stroke();
		});
		canvas.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> {
		});
		final Pane pane = new Pane();
		pane.setStyle("-fx-background-color: white; -fx-border-color: lightgrey");
		pane.getChildren().add(canvas);
		getChildren().add(pane);
		gc.setFont(new Font("Calibri", 14));
		// The caption's baseline sits 10 pixels above the bottom edge, at y = 200 - 10 = 190.
		gc.fillText(name + " - " + new SimpleDateFormat("dd.MM.yyyy").format(new Date()), 10, Math.round(canvas.getHeight() - 10));
	}


	public BufferedImage save() {
		// Passing null for the snapshot parameters and target images makes JavaFX use default
		// parameters and allocate new images.
		return SwingFXUtils.fromFXImage(canvas.snapshot(null, null), null);
	}

}
