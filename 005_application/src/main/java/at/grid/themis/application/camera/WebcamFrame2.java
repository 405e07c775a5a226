/*
 * Shows a modal live camera preview from which the user saves still images into the image observer
 * folder. run() picks a camera and builds the layout, with the switch button on top, the preview
 * in the center, and the count label and buttons below. It then opens the dialog on a daemon
 * thread. The camera's listener callback keeps the latest frame in currentImage, and the picture
 * buttons hand that frame to saveAsFile. closeDialog() is the shared shutdown path: it stores the
 * camera index and window geometry, releases the camera and clears the running flag that callers
 * poll. A camera switch closes the dialog with doRestart() true, so a new run() is needed to use
 * the index it stored in settings.
 */
package at.grid.themis.application.camera;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.util.Util;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamEvent;
import com.github.sarxos.webcam.WebcamListener;
import com.github.sarxos.webcam.WebcamPanel;
import com.github.sarxos.webcam.ds.nativeapi.NativeWebcamDriver;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.io.FileUtils;
import org.openide.util.Exceptions;

/**
 * Acts as its own camera listener, its own window listener and the failure handler for the display
 * thread.
 */
public class WebcamFrame2 extends JDialog implements Runnable, WebcamListener,
        WindowListener, Thread.UncaughtExceptionHandler {

    ThemisApplication app = ThemisApplication.getInstance();
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/camera/Bundle");
    private static final long serialVersionUID = 1L;
    private Webcam webcam = null;
    private WebcamPanel panel = null;
    /**
     * -1 makes getCamera() use the default camera. run() overwrites this value from settings, and
     * closeDialog() writes it back.
     */
    private int currentCameraIndex = -1;
    JPanel mainPanel = new JPanel();
    ArrayList<BufferedImage> images = new ArrayList<BufferedImage>();
    /**
     * Latest frame from the camera listener. It is null until the first frame arrives, and a save
     * with null does nothing.
     */
    BufferedImage currentImage = null;
    /**
     * Cleared only by closeDialog(). Callers read it through isRunning().
     */
    boolean running = true;
    /**
     * Set only by a camera switch, and reported through doRestart() so the dialog can be opened
     * again.
     */
    boolean restartFrame = false;
    String DIALOG_CODE = "WebcamFrame";
    JLabel lblImageCount = new JLabel("");
    /**
     * Counts images successfully copied into the target folder and is shown in lblImageCount.
     */
    int imageCount = 0;

    /**
     * run() replaces this index with the one stored in settings, so the value given here does not
     * pick the camera by itself.
     */
    public WebcamFrame2(java.awt.Frame mainWindow, int cameraIndex) {
        this(mainWindow);
        currentCameraIndex = cameraIndex;
    }

    /**
     * Restores the stored size and position for DIALOG_CODE, using 800 by 500 when none is stored.
     * Webcam.setDriver installs the native capture driver for the whole library, not just for this
     * dialog.
     */
    public WebcamFrame2(java.awt.Frame mainWindow) {
        super(mainWindow);

        THEMIS.applyWindowSizeAndLocation(DIALOG_CODE, this, 800, 500);
        Webcam.setDriver(new NativeWebcamDriver());
    }
    Dimension size = new Dimension(1330, 2000);

    public enum ImageObtainer {

        NONE, SINGLE, MULTIPLE
    }
    /**
     * NONE and MULTIPLE behave alike here. Only SINGLE changes the layout, by leaving out the
     * Mehrfach button.
     */
    ImageObtainer imageObtainer = ImageObtainer.NONE;

    /** Offers only the single picture button, e.g. for taking a plan photo. */
    public WebcamFrame2 onlySingle() {
        // Must be set before run(), because getPictureControls() reads imageObtainer while run()
        // builds the layout.
        imageObtainer = ImageObtainer.SINGLE;
        return this;
    }

    @Override
    public void run() {

        currentCameraIndex = ThemisApplication.getInstance().getSettings().getCurrentCamera();

        setTitle("Aufnahme");
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        addWindowListener(this);

        // Without a camera the dialog shows an error and closes before any layout is built.
        this.webcam = getCamera();
        if (this.webcam == null) {
            app.getProject().getLogger().severe("no webcams found");
            Dialogs.getInstance().showErrorDialog("Keine Kameras gefunden");
            closeDialog();
            return;
        }
        if (!this.webcam.isOpen()) {
        }

        this.webcam.addWebcamListener(this);
        // Passing false keeps the panel from streaming on creation. The display thread starts it
        // just before the dialog is shown.
        panel = new WebcamPanel(webcam, false);

        this.setLayout(new BorderLayout());
        this.add(getCameraSelectControls(), BorderLayout.NORTH);
        this.add(panel, BorderLayout.CENTER);
        this.add(getPictureControls(), BorderLayout.SOUTH);
        pack();
        // For a modal dialog, setVisible(true) blocks until the dialog is hidden. The thread below
        // relies on that.
        setModal(true);

        // The preview is started and shown off the caller's thread, and the log line is reached
        // only after the dialog closes. Daemon status lets the JVM exit without waiting for this
        // thread. Its failures go to uncaughtException(), which closes the dialog.
        Thread t = new Thread() {
            @Override
            public void run() {
                panel.start();
                setVisible(true);
                int debug = 0;
                app.getProject().getLogger().info("Webcam thread stopped");
            }
        };
        t.setName("THEMIS webcam");
        t.setDaemon(true);
        t.setUncaughtExceptionHandler(this);
        t.start();
    }

    public boolean isRunning() {
        return running;
    }

    public boolean doRestart() {
        return restartFrame;
    }

    public ArrayList<BufferedImage> getImages() {
        return images;
    }

    private JPanel getCameraSelectControls() {
        JPanel panelControl = new JPanel();
        panelControl.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        // gridx -1 is GridBagConstraints.RELATIVE, which places each added component right of the
        // previous one in row 0.
        gbc.gridx = -1;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(10, 10, 10, 10);

        final List<Webcam> webcams = Webcam.getWebcams();

        JButton btn = new JButton("Kamera wechseln");
        btn.setFont(THEMIS.fontLabel);
        btn.setMargin(new Insets(4, 25, 4, 25));
        btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // The new index takes effect only after activateCamera() closes the dialog,
                // closeDialog() stores the index in settings, and a new run() reads it back.
                currentCameraIndex++;
                if (currentCameraIndex > webcams.size()) {
                    currentCameraIndex = 0;
                }
                activateCamera();
            }
        });
        panelControl.add(btn, gbc);
        return panelControl;
    }

    private JPanel getPictureControls() {
        JPanel panelPicture = new JPanel();
        panelPicture.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        // The label takes column 0 with all extra width (weightx 1, horizontal fill), which pushes
        // the buttons added next to the right edge.
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 10, 0, 0);

        lblImageCount.setFont(THEMIS.fontLabel);
        panelPicture.add(lblImageCount, gbc);

        gbc = new GridBagConstraints();
        gbc.gridx = -1;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(10, 10, 10, 10);

        JButton btnCancel = new JButton("Abbrechen");
        btnCancel.setFont(THEMIS.fontLabel);
        btnCancel.setMargin(new Insets(4, 25, 4, 25));
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                closeDialog();
            }
        });
        panelPicture.add(btnCancel, gbc);

        JButton btnMulti = new JButton("Mehrfach");
        btnMulti.setFont(THEMIS.fontLabelBigBold);
        btnMulti.setIcon(new ImageIcon(getClass().getResource(
                "/at/grid/themis/application/media/add-double32.gif")));
        btnMulti.setMargin(new Insets(4, 25, 4, 25));
        btnMulti.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Saves the current frame and keeps the dialog open for further shots.
                saveAsFile(currentImage);
            }
        });
        if (imageObtainer != ImageObtainer.SINGLE) {
            panelPicture.add(btnMulti, gbc);
        }

        JButton btnSingle = new JButton("Einzel");
        btnSingle.setFont(THEMIS.fontLabelBigBold);
        btnSingle.setIcon(new ImageIcon(getClass().getResource(
                "/at/grid/themis/application/media/add2_32.gif")));
        btnSingle.setMargin(new Insets(4, 25, 4, 25));
        btnSingle.addActionListener(new ActionListener() {
            // Saves one frame, then closes the dialog at once.
            public void actionPerformed(ActionEvent evt) {
                synchronized (this) {
                    saveAsFile(currentImage);
                    closeDialog();
                }
            }
        });
        panelPicture.add(btnSingle, gbc);

        return panelPicture;
    }

    private Webcam getCamera() {

        final List<Webcam> webcams = Webcam.getWebcams();
        // An index inside the detected list picks that camera. -1 or any other out-of-range index
        // falls back to the library default. For example, index 5 with two cameras uses the
        // default camera.
        if (currentCameraIndex >= 0 && currentCameraIndex < webcams.size()) {
            return webcams.get(currentCameraIndex);
        } else {
            webcam = Webcam.getDefault();
            return webcam;
        }

    }

    @Override
    public void webcamOpen(WebcamEvent we) {
        app.getProject().getLogger().info("Webcam opened");
    }

    @Override
    public void webcamClosed(WebcamEvent we) {
        app.getProject().getLogger().info("Webcam closed");
    }

    @Override
    public void webcamDisposed(WebcamEvent we) {
        app.getProject().getLogger().info("Webcam disposed");
    }

    @Override
    public synchronized void webcamImageObtained(WebcamEvent we) {
        currentImage = we.getImage();
    }

    /**
     * Writes the frame to a temporary file in the application temp folder, first as JPEG and, if
     * that write reports failure, as PNG. It then copies the file under a fresh name into the
     * image observer folder and deletes the temporary one. A null frame is ignored.
     */
    private synchronized void saveAsFile(BufferedImage bi) {
        if (bi == null) {
            return;
        }
        File folder = app.getSettings().getFolderImageObserver().getValue(true);
        folder.mkdirs();

        // Redrawing into an RGB image over a black background drops any alpha channel.
        // ImageIO.write returns false, rather than throwing, when no writer accepts an image.
        BufferedImage bi2 = new BufferedImage(bi.getWidth(), bi.getHeight(),
                BufferedImage.TYPE_INT_RGB);

        bi2.createGraphics().drawImage(bi, 0, 0, Color.BLACK, null);

        File fld = app.getApplicationDataTempFolder();

        boolean success = false;
        String ext = "jpg";

        File f = getNextFile(fld, ext);
        try {
            success = ImageIO.write(bi2, "jpeg", f);
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }

        if (!success) {
            ext = "png";
            f = getNextFile(fld, ext);
            try {
                success = ImageIO.write(bi2, "png", f);
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }
        }

        File f2 = getNextFile(folder, ext);

        try {
            FileUtils.copyFile(f, f2);
            f.delete();

            // The counter and the label change only when the copy has succeeded.
            lblImageCount.setText(bundle.getString("WebcamFrame.countImages") + ": "
                    + Integer.toString(++imageCount));
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }

    }

    /**
     * Names the file after the current time in the application time zone. If that name is taken it
     * tries _1, _2 and so on; two saves with the same timestamp give name.jpg and then name_1.jpg.
     */
    private File getNextFile(File folder2, String ext) {
        String fn = Util.formatDate(new Date(), Util.DATETIME_FILE_MILI, app.getTimeZone());
        File f = new File(folder2, fn + "." + ext);
        int counter = 1;

        while (f.exists()) {
            f = new File(folder2, fn + "_" + counter + "." + ext);
            counter++;
        }
        return f;
    }

    @Override
    public void windowActivated(WindowEvent e) {
    }

    @Override
    public void windowClosed(WindowEvent e) {
        // Also runs when the window button closes the dialog. windowClosing() routes that path
        // through closeDialog().
        this.webcam.close();
    }

    @Override
    public void windowClosing(WindowEvent e) {
        closeDialog();
    }

    @Override
    public void windowOpened(WindowEvent e) {
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
    }

    @Override
    public void windowDeiconified(WindowEvent e) {
        app.getProject().getLogger().info("Webcam viewer resumed");
        this.panel.resume();
    }

    @Override
    public void windowIconified(WindowEvent e) {
        // Pauses the preview while the window is minimized, and windowDeiconified() resumes it.
        app.getProject().getLogger().info("Webcam viewer paused");
        this.panel.pause();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        app.getProject().getLogger().severe("Exception in webcam thread");
        e.printStackTrace();
        // Closing here keeps a failed preview thread from leaving the modal dialog open with a
        // dead camera.
        closeDialog();
    }

    private void activateCamera() {

        // The flag is set before closing, so it is already true by the time closeDialog() clears
        // the running flag.
        restartFrame = true;
        closeDialog();
    }

    private void closeDialog() {
        // The index saved here is what run() reads next time, which is how a camera switch carries
        // over.
        ThemisApplication.getInstance().getSettings().setCurrentCamera(this.currentCameraIndex);
        THEMIS.saveWindowSizeAndLocation(DIALOG_CODE, this);
        if (this.webcam != null) {
            // dispose current video panel
            panel.stop();
            remove(panel);
            this.webcam.removeWebcamListener(this);
            this.webcam.close();
        }
        running = false;
        // Disposing a shown dialog fires windowClosed(), which closes the camera once more.
        dispose();
    }
}
