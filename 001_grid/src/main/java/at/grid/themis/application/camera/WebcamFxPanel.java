/*
 * Shows a live camera feed in JavaFX and saves snapshots as JPEG files, with a strip of thumbnails
 * below the feed. populate fills the combo box with the detected cameras and selects the stored
 * index. That selection opens the camera on a daemon thread, which starts a second loop that
 * copies frames into imageProperty, and the view is bound to that property. take grabs one frame
 * on its own thread, saves it, and then adds a thumbnail on the FX thread. The flags stop and
 * taking coordinate these threads with dispose, which waits for a running capture before it closes
 * the camera.
 */
package at.grid.themis.application.camera;

import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.util.Util;

import com.github.sarxos.webcam.Webcam;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.openide.util.Exceptions;

public class WebcamFxPanel extends VBox {

    private final ThemisApplication app;
    private final ThemisProject project;

    private final HBox controlBox;
    private final ComboBox<Webcam> webcamsCombo;
    private final ImageView imageView;
    private final HBox imageBox;
    /**
     * Written only through Platform.runLater by the stream loop, and bound to imageView once
     * streaming starts, so frames are displayed on the FX thread.
     */
    private final ObjectProperty<Image> imageProperty;
    private Webcam current;
    /**
     * Every file captured since construction, in order; addImage redraws the whole strip from this
     * list.
     */
    private final ArrayList<File> images;
    /**
     * Checked on each pass of the stream loop; dispose sets it to end the loop, and
     * startWebcamStream clears it again for the next camera.
     */
    private boolean stop;
    /**
     * True while a capture thread runs; take ignores new requests during that time and dispose
     * waits on it.
     */
    private boolean taking;

    public WebcamFxPanel() {

        app = ThemisApplication.getInstance();
        project = app.getProject();

        imageProperty = new SimpleObjectProperty<>();
        images = new ArrayList<>();

        stop = false;
        taking = false;

        controlBox = new HBox();
        controlBox.setAlignment(Pos.CENTER);
        controlBox.setPadding(new Insets(10));
        controlBox.setSpacing(10);
        HBox.setHgrow(controlBox, Priority.ALWAYS);
        VBox.setVgrow(controlBox, Priority.NEVER);

        webcamsCombo = ThemisFxFactory.createComboBox(null, null, true);
        // Any selection of a camera, including the one made in populate, opens that camera.
        webcamsCombo.getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends Webcam> ov, Webcam oldValue, Webcam newValue) -> {
            if (newValue != null) {
                initializeWebcam(newValue);
            }
        });

        controlBox.getChildren().add(webcamsCombo);
        getChildren().add(controlBox);

        HBox webcamBox = new HBox();
        webcamBox.setStyle("-fx-background-color: black;");
        webcamBox.setAlignment(Pos.CENTER);
        HBox.setHgrow(webcamBox, Priority.ALWAYS);
        VBox.setVgrow(webcamBox, Priority.ALWAYS);

        imageView = new ImageView();
        imageView.setPreserveRatio(true);
        imageView.fitWidthProperty().bind(webcamBox.widthProperty());
        imageView.fitHeightProperty().bind(webcamBox.heightProperty());
        HBox.setHgrow(imageView, Priority.ALWAYS);
        VBox.setVgrow(imageView, Priority.ALWAYS);

        webcamBox.getChildren().add(imageView);
        getChildren().add(webcamBox);

        ScrollPane imageScroll = new ScrollPane();
        imageScroll.setMinHeight(140);
        imageScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
        imageScroll.setStyle("-fx-background: black;");
        HBox.setHgrow(imageScroll, Priority.ALWAYS);

        imageBox = new HBox();
        imageBox.setPadding(new Insets(10));
        imageBox.setStyle("-fx-background-color: black;");
        imageBox.setSpacing(10);
        imageScroll.setContent(imageBox);
        getChildren().add(imageScroll);
    }

    private void initializeWebcam(Webcam webcam) {

        // Stores the position of the chosen camera so that a later populate selects the same one
        // again.
        ThemisApplication.getInstance().getSettings().setCurrentCamera(webcamsCombo.getItems().indexOf(webcam));

        Runnable r = () -> {

            if (current != null) {
                dispose();
            }

            current = webcam;
            // use the largest supported resolution
            Dimension[] dims = current.getViewSizes();
            current.setViewSize(dims[dims.length - 1]);
            current.open();
            startWebcamStream();
        };

        Thread webCamThread = new Thread(r);
        webCamThread.setDaemon(true);
        webCamThread.start();
    }

    private void startWebcamStream() {

        stop = false;

        Runnable r = () -> {

            // Holds the FX image between frames so that toFXImage can copy into the existing
            // WritableImage instead of allocating a new one; on the first frame it is null and a
            // new image is created.
            AtomicReference<WritableImage> ref = new AtomicReference<>();
            while (!stop) {
                try {
                    BufferedImage img = current.getImage();
                    if (img != null) {
                        ref.set(SwingFXUtils.toFXImage(img, ref.get()));
                        img.flush();

                        // The FX thread reads whatever image ref holds when the task runs, which
                        // may already be a newer frame.
                        Platform.runLater(() -> imageProperty.set(ref.get()));
                    }
                } catch (Exception e) {
                }
            }
        };

        Thread th = new Thread(r);
        th.setDaemon(true);
        th.start();
        // Binding happens on the FX thread; from then on the view follows every update of
        // imageProperty.
        Platform.runLater(() -> imageView.imageProperty().bind(imageProperty));
    }

    public void dispose() {

        // wait up to 5 seconds for a running capture to finish
        int count = 0;
        while (taking) {
            if (count >= 100) {
                break;
            }
            count++;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }

        // The stream loop ends at its next check of stop, and clearing current makes later take
        // calls return at once.
        stop = true;
        if (current != null) {
            current.close();
            current = null;
        }
    }

    /**
     * Returns without action when no camera is open or a capture is still running; otherwise all
     * the work happens on a new non-daemon thread.
     */
    public void take(Event e) {

        if (current == null) {
            return;
        }

        if (taking) {
            return;
        }

        Runnable r = () -> {

            taking = true;
            BufferedImage image = current.getImage();
            // When the camera delivers no frame, the flag is cleared so that later captures are
            // not blocked.
            if (image == null) {
                taking = false;
                return;
            }

            File imageFolder = app.getSettings().getFolderImageObserver().getValue(true);
            // Creates the target folder, including missing parents, before anything is copied into
            // it.
            imageFolder.mkdirs();

            File tempFolder = app.getApplicationDataTempFolder();
            // Both files take their base name from the current time formatted in the application's
            // time zone, each made unique within its own folder.
            String fileName = Util.formatDate(new Date(), Util.DATETIME_FILE_MILI, app.getTimeZone());

            File tempFile = Util.getUniqueFile(tempFolder, fileName, "jpg");
            File imageFile = Util.getUniqueFile(imageFolder, fileName, "jpg");

            try {
                // The JPEG is encoded into the temp folder first, then copied to the image folder
                // and the temp file removed; an IOException only prints a stack trace.
                ImageIO.write(image, "jpg", tempFile);
                FileUtils.copyFile(tempFile, imageFile);
                tempFile.delete();
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }

            File f = new File(imageFile.getAbsolutePath());
            // The thumbnail must be added on the FX thread because it changes the scene graph.
            Platform.runLater(() -> {
                addImage(f);
            });

            taking = false;
        };

        (new Thread(r)).start();
    }

    /**
     * Appends the file and then rebuilds every thumbnail from disk, so each capture rereads all
     * earlier images; each is scaled to 100 pixels high with its aspect ratio kept, and a file
     * that cannot be read is skipped with a stack trace.
     */
    private void addImage(File image) {

        images.add(image);
        imageBox.getChildren().clear();
        for (File img : images) {
            try (FileInputStream in = new FileInputStream(img)) {
                ImageView iv = new ImageView(new Image(in));
                iv.setPreserveRatio(true);
                iv.setFitHeight(100);
                imageBox.getChildren().add(iv);
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }
        }
    }

    /**
     * Replaces the list with the currently detected cameras; selecting the stored index fires the
     * selection listener, which opens that camera. Returns this so that the call can be chained
     * after construction.
     */
    public WebcamFxPanel populate() {

        webcamsCombo.getItems().clear();
        webcamsCombo.getItems().addAll(Webcam.getWebcams());
        webcamsCombo.getSelectionModel().select(ThemisApplication.getInstance().getSettings().getCurrentCamera());
        return this;
    }
}
