/*
 * Provides a 600 by 200 drawing surface, inside a white bordered pane, on which mouse drags draw
 * blue freehand strokes over today's date written at the top left. save turns what is currently on
 * the canvas into a BufferedImage that the caller can keep.
 */
package at.grid.themis.fx.signature.old;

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

public class SignatureFxPanel extends StackPane
{
	private String name;
	private Canvas canvas;
    /**
     * Day.month.year date, fixed when the panel is created and drawn once by populate.
     */
    String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
	
    public SignatureFxPanel (String name)
	{
        this.name = name;
        populate();
	}

	private void populate()
	{
		setPadding(new Insets(16));
		setMinWidth(600); setMinHeight(200);
		
		canvas = new Canvas(600, 200);
		final GraphicsContext gc = canvas.getGraphicsContext2D();
		
		gc.setStroke(Color.BLUE);
		
		canvas.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
			// Starting a new path on each press keeps separate strokes from being joined by a
			// straight line.
			gc.beginPath();
			gc.moveTo(event.getX(), event.getY());
			gc.stroke();
		});
			
		canvas.addEventHandler(MouseEvent.MOUSE_DRAGGED, event -> {
			// Each drag event extends the current path and strokes it again.
			gc.lineTo(event.getX(), event.getY());
			gc.stroke();
		});
            
		canvas.addEventHandler(MouseEvent.MOUSE_RELEASED, event -> {
		});
            
		Pane pane = new Pane();
		pane.setStyle("-fx-background-color: white; -fx-border-color: lightgrey");
		pane.getChildren().add(canvas);
		getChildren().add(pane);
		
		gc.setFont(new Font("Calibri", 14f));
        gc.fillText(today, 10, 20);
	}
	
	public BufferedImage save()
	{
        // The snapshot holds the date text as well as the strokes.
        return SwingFXUtils.fromFXImage(canvas.snapshot(null, null), null);
	}
}
