/*
 * Shows a live webcam preview in a JavaFX panel, lets the user switch between cameras, captures
 * frames as JPEG files in a temp folder and, on accept, moves them into the configured image
 * folder. Calling populate() after construction fills the camera list, and that selection starts
 * initializeWebcam, which opens the device on a daemon thread and starts a second thread that
 * pushes frames into imageProperty for the preview. take() captures on its own thread, adds the
 * file to images and has renderImages rebuild the thumbnail strip on the FX thread. The fields
 * current, stop and taking are shared between the FX thread and these worker threads.
 */
package at.grid.themis.application.camera;

import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.fx.ThemisFxSwingDialog;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.util.Util;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.ds.nativeapi.NativeWebcamDriver;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.openide.util.Exceptions;

public class WebcamFxPanel2 extends VBox
{
	private final ThemisApplication app = ThemisApplication.getInstance();

	private final ThemisFxSwingDialog dlg;
	private final boolean allowMultiple;

	private final HBox controlBox;
	private final ComboBox<Webcam> webcamsCombo;
	private final HBox webcamBox;
	private final ImageView imageView;
	private final HBox imagesBox;

	/**
	 * Written by the stream thread through Platform.runLater; the preview ImageView is bound to it
	 * once the stream starts.
	 */
	private final ObjectProperty<javafx.scene.image.Image> imageProperty = new SimpleObjectProperty<>();
	private Webcam current;

	/**
	 * Position of the selected camera in the combo items; selectWebcam steps from it, and it is
	 * saved to the settings so populate can restore it.
	 */
	private int webcamIndex;

	private final ArrayList<File> images = new ArrayList<>();

	/**
	 * stop ends the stream loop; taking marks a capture in progress, so take refuses a second
	 * capture and dispose waits for it.
	 */
	private boolean stop = false;
	private boolean taking = false;

	private Dimension dimDisplay;
	private Dimension dimCapture;

	private Button btnSave;


	public WebcamFxPanel2(ThemisFxSwingDialog dlg)
	{
		this(dlg, true);
	}
	
	public WebcamFxPanel2(ThemisFxSwingDialog dlg, boolean allowMultiple)
	{
		super();

		// The driver is set here, before populate calls Webcam.getWebcams().
		Webcam.setDriver(new NativeWebcamDriver());

		this.dlg = dlg;
		this.allowMultiple = allowMultiple;

		// Save copies captured images only if there are any, then closes either way; renderImages
		// enables it only while the list is non-empty.
		btnSave = ThemisFxFactory.createButton("\u00dcbernehmen", null, "", e ->
		{
			if (!images.isEmpty())	{
				useImages();
			}

			close();
		});
		btnSave.setMinWidth(75.0);
		btnSave.setDisable(true);

		Button btnCancel = ThemisFxFactory.createButton("Abbrechen", null, "", e -> close());
		btnCancel.setMinWidth(75.0);

		controlBox = new HBox();
		controlBox.setAlignment(Pos.CENTER);
		controlBox.setPadding(new Insets(10d));
		controlBox.setSpacing(10d);
		controlBox.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(controlBox, Priority.ALWAYS);
		VBox.setVgrow(controlBox, Priority.NEVER);

		webcamsCombo = ThemisFxFactory.createComboBox(null, null, true);
		// Each change of selection opens that camera; null selections are ignored.
		webcamsCombo.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
		{
			if (newValue != null)
				initializeWebcam(newValue);
		});

		Button btnPrevWebcam = ThemisFxFactory.createButton("", "/at/grid/themis/application/media/nextLeft24.gif", "", e -> selectWebcam(-1));
		Button btnNextWebcam = ThemisFxFactory.createButton("", "/at/grid/themis/application/media/nextRight24.gif", "", e -> selectWebcam(+1));

		controlBox.getChildren().add(btnPrevWebcam);
		controlBox.getChildren().add(webcamsCombo);
		controlBox.getChildren().add(btnNextWebcam);
		controlBox.setStyle("-fx-background-color: #111;");

		HBox centerBox = new HBox();
		centerBox.setPadding(new Insets(10d));
		centerBox.setSpacing(10d);
		centerBox.setStyle("-fx-background-color: #111;");
		centerBox.setAlignment(Pos.CENTER);
		HBox.setHgrow(centerBox, Priority.ALWAYS);
		VBox.setVgrow(centerBox, Priority.ALWAYS);

		webcamBox = new HBox();
		webcamBox.setAlignment(Pos.CENTER);
		HBox.setHgrow(webcamBox, Priority.ALWAYS);

		imageView = new ImageView();
		imageView.setPreserveRatio(true);
		HBox.setHgrow(imageView, Priority.ALWAYS);
		VBox.setVgrow(imageView, Priority.ALWAYS);

		webcamBox.getChildren().add(imageView);
		centerBox.getChildren().add(webcamBox);

		VBox buttonBox = new VBox();
		buttonBox.setStyle("-fx-background: transparent;");
		buttonBox.setSpacing(10d);
		VBox.setVgrow(buttonBox, Priority.ALWAYS);

		Button btnChange = ThemisFxFactory.createButton("", "/at/grid/themis/application/media/cameraswitch32.gif", "", e -> selectWebcam(+1));
		btnChange.setMinHeight(75.0);
		btnChange.setMinWidth(75.0);

		// Single capture: useImages takes a frame itself when no image has been captured yet, then
		// the dialog closes.
		Button btnCaptureOne = ThemisFxFactory.createButton("", "/at/grid/themis/application/media/camera32.gif", "", e ->
		{
			useImages();
			close();
		});
		btnCaptureOne.setMinHeight(75.0);
		btnCaptureOne.setMinWidth(75.0);

		Button btnCaptureMany = ThemisFxFactory.createButton("", "/at/grid/themis/application/media/cameramulti32.gif", "", this::take);
		btnCaptureMany.setMinHeight(75.0);
		btnCaptureMany.setMinWidth(75.0);

		buttonBox.getChildren().add(btnChange);
		buttonBox.getChildren().add(ThemisFxFactory.createVerticalSpacer());
		buttonBox.getChildren().add(btnCaptureOne);
		// The multi-capture button and the thumbnail strip below are added only when allowMultiple
		// is true.
		if (this.allowMultiple)
			buttonBox.getChildren().add(btnCaptureMany);
		buttonBox.getChildren().add(ThemisFxFactory.createVerticalSpacer());
		centerBox.getChildren().add(buttonBox);

		centerBox.maxWidthProperty().bind(widthProperty());
		centerBox.maxHeightProperty().bind(heightProperty());

		getChildren().add(centerBox);

		ScrollPane imageScroll = new ScrollPane();
		imageScroll.setMinHeight(140d);
		imageScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
		imageScroll.setStyle("-fx-background: #111;");
		HBox.setHgrow(imageScroll, Priority.ALWAYS);

		imagesBox = new HBox();
		imagesBox.setPadding(new Insets(10d));
		imagesBox.setStyle("-fx-background-color: #111;");
		imagesBox.setSpacing(10);

		imageScroll.setContent(imagesBox);

		if (this.allowMultiple) {
			getChildren().add(imageScroll);
		}

		HBox buttonBox2 = new HBox();
		buttonBox2.setAlignment(Pos.CENTER);
		buttonBox2.setStyle("-fx-background: transparent;");
		buttonBox2.setSpacing(10d);
		buttonBox2.setPadding(new Insets(10d));
		HBox.setHgrow(buttonBox2, Priority.ALWAYS);
		buttonBox2.getChildren().add(btnSave);
		buttonBox2.getChildren().add(btnCancel);

		getChildren().add(buttonBox2);

		// With the list still empty this just leaves Save disabled.
		renderImages();
	}

	/**
	 * Wraps around the list ends. With 3 cameras, index 2 plus 1 gives 3, which becomes 0; index 0
	 * minus 1 gives -1, which becomes 2. The selection change then reaches initializeWebcam
	 * through the combo listener.
	 */
	private void selectWebcam(int deltaIndex)
	{
		int idx = webcamIndex + deltaIndex;

		if (webcamsCombo.getItems().isEmpty())
			return;

		if (idx >= webcamsCombo.getItems().size())
			idx = 0;
		else
		if (idx < 0)
			idx = webcamsCombo.getItems().size() - 1;

		webcamsCombo.getSelectionModel().select(idx);
	}

	private void initializeWebcam(Webcam webcam)
	{
		ThemisApplication.getLogger().fine("Selecting webcam '" + webcam.getName() + "' with index " + webcamsCombo.getItems().indexOf(webcam));
		// Stored and persisted before the thread starts, so a failed open still counts as the
		// chosen camera.
		webcamIndex = webcamsCombo.getItems().indexOf(webcam);

		ThemisApplication.getInstance().getSettings().setCurrentCamera(webcamIndex);

		// Opening a device can block, so it runs on a daemon thread off the FX thread.
		Runnable r = () ->
		{
			try {
				// Switching to a different camera first stops the stream and closes the old device
				// through dispose.
				if (current != null && current != webcam)
					dispose();

				current = webcam;

					Dimension[] dims = current.getViewSizes();
					dimCapture = null;
					dimDisplay = null;

					for (Dimension d : dims)
					{
						// Capture size is the largest area with width at most 2000, but the first
						// listed size is taken unconditionally. For 640x480, 1920x1080 and
						// 2592x1944 this gives 1920x1080; the display rule keeps the widest size
						// up to 1500 wide, here 640x480.
						if (dimCapture == null || (dimCapture.width * dimCapture.height < (d.width * d.height) && d.width <= 2000)) {
							dimCapture = new Dimension(d);
						}

						if (dimDisplay == null || (dimDisplay.width < d.width) && d.width <= 1500) {
							dimDisplay = new Dimension(d);
						}
					}

					// An empty size list leaves both sizes null, so both fall back to 640x480.
					if (dimDisplay == null)	{
						ThemisApplication.getLogger().warning("Camera image size for display cannot be determined, falling back to VGA");
						dimDisplay = new Dimension(640, 480);
					}

					if (dimCapture == null)	{
						ThemisApplication.getLogger().warning("Camera image size for capture cannot be determined, falling back to VGA");
						dimCapture = new Dimension(640, 480);
					}
					
					
					ThemisApplication.getLogger().fine("Setting camera resolution to " + dimCapture.width + "x" + dimCapture.height);
					// The view size is set before open() so the device opens at that resolution.
					current.setViewSize(dimCapture);

				current.open();
				startWebcamStream();
			} catch (Exception e) {
				ThemisApplication.getLogger().warning("Camera '" + webcam.getName() + "' cannot be opened");
				Exceptions.printStackTrace(e);
			}
		};
		
		Thread webCamThread = new Thread(r);
		webCamThread.setDaemon(true);
		webCamThread.start();
	}

	/**
	 * Returns without a stream when no camera is set.
	 */
	private void startWebcamStream()
	{
		if (current == null)
		{
			return;
		}

		ThemisApplication.getLogger().fine("Webcam stream started");

		stop = false;

		Runnable r = () ->
		{
			// The holder lets SwingFXUtils.toFXImage reuse the previous WritableImage when the
			// frame size matches, instead of allocating one per frame.
			AtomicReference<WritableImage> ref = new AtomicReference<>();
			// Runs until dispose sets stop or clears current. A null frame loops again without
			// sleeping, and exceptions are swallowed so the loop keeps going.
			while (true && !stop && current != null) {

				try
				{
					BufferedImage img = current.getImage();
					if (img != null)
					{
						ref.set(SwingFXUtils.toFXImage(img, ref.get()));
						img.flush();

						Platform.runLater(() ->
						{
							// The fit size is taken from the box for every frame, so the preview
							// follows resizing.
							imageView.setFitWidth(webcamBox.getWidth());
							imageView.setFitHeight(webcamBox.getHeight());
							imageProperty.set(ref.get());
						});

						Thread.sleep(10L);
					}
				}
				catch (Exception e)
				{
				}
			}
			
			ThemisApplication.getLogger().fine("Webcam stream TERMINATED");
		};

		Thread th = new Thread(r);
		th.setDaemon(true);
		th.start();

		// Binding must happen on the FX thread.
		Platform.runLater(() -> imageView.imageProperty().bind(imageProperty));
	}

	/**
	 * Only closes the dialog; releasing the camera is done by dispose.
	 */
	public void close()
	{
		ThemisApplication.getLogger().fine("Closing dialog");

		if (dlg != null)
			dlg.close();
	}

	/**
	 * Waits up to 100 times 50 ms, about 5 seconds, for a running capture before stopping the
	 * stream and closing the device.
	 */
	public void dispose()
	{
		ThemisApplication.getLogger().fine("Disposing camera panel ...");

		int count = 0;
		while (taking && count < 100)
		{
			count++;
			
			try
			{
				Thread.sleep(50L);
			}
			catch (InterruptedException e)
			{
			}
		}

		stop = true;

		if (current != null)
		{
			current.close();
			current = null;
		}

		ThemisApplication.getLogger().fine("... camera panel DISPOSED");
	}

	/**
	 * Returns the capture thread so useImages can join it, or null when no camera is open or a
	 * capture is already running.
	 */
	public Thread take(Event e)
	{
		if (current != null && !taking)
		{
			Runnable r = () ->
			{
				taking = true;

				ThemisApplication.getLogger().fine("Capturing an image ...");

				BufferedImage image = current.getImage();
				if (image == null) {
					taking = false;
					ThemisApplication.getLogger().fine("... image object is NULL");
					return;
				}

				// copy the frame into a plain RGB image before writing it as JPEG
				BufferedImage bi = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics2D g2 = bi.createGraphics();
				g2.drawImage(image, 0, 0, null);
				g2.dispose();

				File tempFolder = app.getApplicationDataTempFolder();

				// The name is built from the current time; getUniqueFile keeps it distinct if a
				// file with that name already exists.
				String fileName = Util.formatDate(new Date(), Util.DATETIME_FILE_MILI, app.getTimeZone());

				File tempFile = Util.getUniqueFile(tempFolder, fileName, "jpg");

				ThemisApplication.getLogger().fine("writing image to " + tempFile.getAbsolutePath() + " ...");

				try
				{
					ImageIO.write(bi, "jpg", tempFile);
				}
				catch (IOException ex)
				{
					Exceptions.printStackTrace(ex);
				}

				// Added even if writing failed; renderImages and useImages skip files that do not
				// exist.
				images.add(new File(tempFile.getAbsolutePath()));

				// The thumbnail strip is scene-graph state, so it is rebuilt on the FX thread.
				Platform.runLater(this::renderImages);

				taking = false;

				ThemisApplication.getLogger().fine("... image capturing done");
			};

			Thread th = new Thread(r);
			th.start();
			return th;
		}

		return null;
	}

	/**
	 * Rebuilds the whole strip from the images list; the delete button removes only that entry
	 * from the list and renders again.
	 */
	private void renderImages()
	{
		imagesBox.getChildren().clear();

		btnSave.setDisable(true);

		if (!images.isEmpty())
		{
			btnSave.setDisable(false);

			imagesBox.setAlignment(Pos.CENTER_LEFT);

			for (File image : images)
			{
				if (!image.exists())
					continue;

				try (FileInputStream in = new FileInputStream(image))
				{
					StackPane stack = new StackPane();

					ImageView iv = new ImageView(new Image(in));
					iv.setPreserveRatio(true);
					iv.setFitHeight(100d);
					stack.getChildren().add(iv);

					Button btnDelete = ThemisFxFactory.createButton("", "/at/grid/themis/application/media/action_remove24.gif", null, e ->
					{
						images.remove(image);
						renderImages();
					});

					btnDelete.setMinHeight(30d);
					btnDelete.setMinWidth(30d);
					btnDelete.setMaxHeight(30d);
					btnDelete.setMaxWidth(30d);
					StackPane.setAlignment(btnDelete, Pos.BOTTOM_RIGHT);
					stack.getChildren().add(btnDelete);

					imagesBox.getChildren().add(stack);
				}
				catch (IOException ex)
				{
					Exceptions.printStackTrace(ex);
				}
			}
		}
	}

	/**
	 * The target folder comes from the settings and is created if needed.
	 */
	private void useImages()
	{
		File imageFolder = app.getSettings().getFolderImageObserver().getValue(true);
				
		imageFolder.mkdirs();
		
		// With nothing captured, one frame is taken and this thread waits for it, so the
		// single-capture button still yields an image.
		if (images.isEmpty()) {
			try {
				Thread th = take(null);
				if (th != null)
					th.join();
			} catch (InterruptedException ex) {
				Exceptions.printStackTrace(ex);
			}
		}

		ThemisApplication.getLogger().fine("Using " + images.size() + " images");

		for (File image : images)
		{
			if (!image.exists())
				continue;

			// Each temp file is copied under a name unique in the target folder, and the temp file
			// is deleted only after the copy succeeded.
			File imageFile = Util.getUniqueFile(imageFolder, image.getName());

			try
			{
				FileUtils.copyFile(image, imageFile);
				image.delete();
			}
			catch (IOException ex)
			{
				Exceptions.printStackTrace(ex);
			}
		}
	}

	/**
	 * Must be called after construction to fill the camera list. Devices without a name or whose
	 * name contains "virtual" in any case are dropped. A saved index outside the new list, such as
	 * 3 with two cameras, resets to 0. Returns this so it can be chained.
	 */
	public WebcamFxPanel2 populate()
	{
		webcamsCombo.getItems().clear();
		webcamsCombo.getItems().addAll(Webcam.getWebcams().stream().filter(webcam -> webcam.getName() != null && !webcam.getName().toLowerCase().contains("virtual")).collect(Collectors.toList()));
		ThemisApplication.getLogger().fine("Added " + webcamsCombo.getItems().size() + " cameras");

		webcamIndex = ThemisApplication.getInstance().getSettings().getCurrentCamera();
		if (webcamIndex > (webcamsCombo.getItems().size() - 1) || webcamIndex < 0)
			webcamIndex = 0;

		if (!webcamsCombo.getItems().isEmpty())
		{
			ThemisApplication.getLogger().fine("Selecting camera with index " + webcamIndex);

			// set webcam index and initialize that device
			webcamsCombo.getSelectionModel().select(webcamIndex);
		}
		
		return this;
	}
}
