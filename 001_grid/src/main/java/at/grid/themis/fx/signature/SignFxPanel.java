/*
 * Provides a fixed-width pad on which the user draws a signature with the mouse, with today's date
 * printed top-left and a clear button below. Presses start a path and drags extend it in blue,
 * setting a flag and firing the registered action on each drag. clear() wipes the pad, redraws the
 * date, resets the flag and fires the action too. setSignature() loads a stored image, and
 * getImage() returns a snapshot of the canvas.
 */
package at.grid.themis.fx.signature;

import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.ontology.action.SimpleAction;
import at.grid.themis.ontology.signature.ThemisSignature;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class SignFxPanel extends VBox {

  private Canvas canvas;
  /**
   * Sizes the canvas, the area wiped by clear() and the panel's minimum height and fixed width
   * (400 by 200).
   */
  private Dimension minimumSize = new Dimension(400, 200);
  private boolean hasSignature = false;
  SimpleAction signAction = null;
  /**
   * Computed once at construction as two-digit day and month and four-digit year, so a long-lived
   * panel keeps printing the day it was created.
   */
  String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());

  public SignFxPanel() {
    initialise();
  }

  private void initialise() {
    setMinWidth(minimumSize.getWidth());
    setMinHeight(minimumSize.getHeight());
    setMaxWidth(minimumSize.getWidth());
    setSpacing(2.0);
    setAlignment(Pos.BASELINE_RIGHT);

    canvas = new Canvas(minimumSize.getWidth(), minimumSize.getHeight());
    GraphicsContext gc = canvas.getGraphicsContext2D();
    gc.setStroke(Color.BLUE);

    // Each press starts a fresh path at the pointer, so separate strokes are not joined by a line.
    canvas.addEventHandler(MouseEvent.MOUSE_PRESSED, (e) -> {
      Platform.runLater(() -> {
        gc.beginPath();
        gc.moveTo(e.getX(), e.getY());
        gc.stroke();
      });
    });

    // Every drag event adds a segment, marks the pad as signed and fires the action, so a listener
    // sees the drawing change continuously.
    canvas.addEventHandler(MouseEvent.MOUSE_DRAGGED, (e) -> {
      Platform.runLater(() -> {
        gc.lineTo(e.getX(), e.getY());
        gc.stroke();
        hasSignature = true;
        if (signAction != null) {
          signAction.execute(null);
        }
      });
    });
    canvas.addEventHandler(MouseEvent.MOUSE_RELEASED, (e) -> {});

    Pane pane = ThemisFxFactory.createPane(canvas);
    pane.setStyle("-fx-background-color: white; -fx-border-color: lightgrey");

    VBox.setVgrow(pane, Priority.ALWAYS);

    Button btnClear = ThemisFxFactory.createButton("Löschen", (e) -> {
      clear();
    });
    HBox panelControls = ThemisFxFactory.createHBox(btnClear);
    panelControls.getStyleClass().add("no-padding");
    panelControls.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

    getChildren().addAll( pane, panelControls );

    // Draws the initial date; no action is registered yet, so none fires here.
    clear();
  }

  public void clear() {
    GraphicsContext gc = canvas.getGraphicsContext2D();
    gc.clearRect(0, 0, minimumSize.getWidth(), minimumSize.getHeight());
    gc.setFont(Font.font("Calibri", FontWeight.NORMAL, 14));
    gc.setFill(Color.BLUE);
    gc.fillText(today, 10, 20);
    hasSignature = false;
    if (signAction != null) {
      signAction.execute(null);
    }
  }

  public void setSignAction(SimpleAction action) {
    this.signAction = action;
  }

  /**
   * A stored image is drawn at the origin over the current canvas without clearing it first; if
   * the signature reports one but its image is null, canvas and flag stay as they were.
   */
  public void setSignature(ThemisSignature sig) {
    if (sig.hasSignature()) {
      BufferedImage img = sig.getSignature();
      if (img != null) {
        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.drawImage(SwingFXUtils.toFXImage(img, null), 0, 0);
        hasSignature = true;
      }
    } else {
      clear();
    }
  }

  public boolean hasSignature() {
    return hasSignature;
  }

  public BufferedImage getImage() {
    return SwingFXUtils.fromFXImage(canvas.snapshot(null, null), null);
  }
}
