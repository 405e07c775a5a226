package at.grid.themis.application.camera;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.util.Util;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamEvent;
import com.github.sarxos.webcam.WebcamListener;
import com.github.sarxos.webcam.WebcamPanel;

import java.awt.BorderLayout;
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

public class WebcamFrame extends JDialog implements Runnable, WebcamListener, WindowListener,
        Thread.UncaughtExceptionHandler {

    ThemisApplication app = ThemisApplication.getInstance();
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/camera/Bundle");
    private static final long serialVersionUID = 1L;
    private Webcam webcam = null;
    private WebcamPanel panel = null;
    private int currentCameraIndex = -1;
    JPanel mainPanel = new JPanel();
    ArrayList<BufferedImage> images = new ArrayList<BufferedImage>();
    BufferedImage currentImage = null;
    boolean running = true;
    boolean restartFrame = false;
    String DIALOG_CODE = "WebcamFrame";
    JLabel lblImageCount = new JLabel("");
    int imageCount = 0;
    Dimension size = new Dimension(1330, 2000);

    public WebcamFrame(java.awt.Frame mainWindow, int cameraIndex) {
        this(mainWindow);
        this.currentCameraIndex = cameraIndex;
    }

    public WebcamFrame(java.awt.Frame mainWindow) {
        super(mainWindow);
        THEMIS.applyWindowSizeAndLocation(DIALOG_CODE, this, 800, 500);
    }

    public enum ImageObtainer {
        NONE, SINGLE, MULTIPLE
    };
    ImageObtainer imageObtainer = ImageObtainer.NONE;

    @Override
    public void run() {

        currentCameraIndex = ThemisApplication.getInstance().getSettings().getCurrentCamera();


        setTitle("Aufnahme");

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        addWindowListener(this);

        webcam = getCamera();

        if (webcam == null) {
            app.getProject().getLogger().severe("no webcams found");

            Dialogs.getInstance().showErrorDialog("Keine Kameras gefunden");
            closeDialog();
            return;
        }
        if (!webcam.isOpen()) {
            webcam.setCustomViewSizes(new Dimension[]{size});
            webcam.setViewSize(size);
        }

        webcam.addWebcamListener(this);

        panel = new WebcamPanel(webcam, false);

        setLayout(new BorderLayout());
        add(getCameraSelectControls(), BorderLayout.NORTH);
        add(panel, BorderLayout.CENTER);
        add(getPictureControls(), BorderLayout.SOUTH);
        pack();
        setModal(true);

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
        return this.running;
    }

    public boolean doRestart() {
        return this.restartFrame;
    }

    public ArrayList<BufferedImage> getImages() {
        return images;
    }

    private JPanel getCameraSelectControls() {
        JPanel panelControl = new JPanel();
        panelControl.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(10, 10, 10, 10);

        final List<Webcam> webcams = Webcam.getWebcams();

        JButton btn = new JButton("Kamera wechseln");
        btn.setFont(THEMIS.fontLabel);
        btn.setMargin(new java.awt.Insets(4, 25, 4, 25));
        btn.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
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
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 10, 0, 0);
        this.lblImageCount.setFont(THEMIS.fontLabel);
        panelPicture.add(this.lblImageCount, gbc);


        gbc = new GridBagConstraints();
        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new java.awt.Insets(10, 10, 10, 10);
        JButton btnCancel = new JButton("Abbrechen");
        btnCancel.setFont(THEMIS.fontLabel);
        btnCancel.setMargin(new java.awt.Insets(4, 25, 4, 25));
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeDialog();
            }
        });
        panelPicture.add(btnCancel, gbc);


        JButton btnMulti = new JButton("Mehrfach");
        btnMulti.setFont(THEMIS.fontLabelBigBold);
        btnMulti.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/add-double32.gif"))); // NOI18N
        btnMulti.setMargin(new java.awt.Insets(4, 25, 4, 25));
        btnMulti.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {

                saveAsFile(currentImage);
            }
        });
        panelPicture.add(btnMulti, gbc);

        JButton btnSingle = new JButton("Einzel");
        btnSingle.setFont(THEMIS.fontLabelBigBold);
        btnSingle.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/add2_32.gif"))); // NOI18N
        btnSingle.setMargin(new java.awt.Insets(4, 25, 4, 25));
        btnSingle.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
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
        List<Webcam> webcams = Webcam.getWebcams();
        if (currentCameraIndex >= 0 && currentCameraIndex < webcams.size()) {
            return webcams.get(currentCameraIndex);
        }
        webcam = Webcam.getDefault();
        return webcam;
    }

    public void webcamOpen(WebcamEvent we) {
        app.getProject().getLogger().info("Webcam opened");

    }

    public void webcamClosed(WebcamEvent we) {
        app.getProject().getLogger().info("Webcam closed");
    }

    public void webcamDisposed(WebcamEvent we) {
        app.getProject().getLogger().info("Webcam disposed");
    }

    public synchronized void webcamImageObtained(WebcamEvent we) {
        this.currentImage = we.getImage();

    }

    /**
     * Test Only, removeAfterwards
     */
    private synchronized void saveAsFileTest(BufferedImage bi, String fn) {
        if (bi == null) {
            return;
        }


        File folder2 = app.getApplicationDataTempFolder();
        File f = new File(folder2, fn + ".jpg");
        int counter = 1;
        while (f.exists()) {
            f = new File(folder2, fn + "_" + counter + ".jpg");
            counter++;
        }


        try {
            ImageIO.write(bi, "jpg", f);
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }

    }

    private synchronized void saveAsFile(BufferedImage bi) {
        // save to Tempdirectory
        if (bi == null) {
            return;
        }

        File folder = app.getSettings().getFolderImageObserver().getValue(true);
        folder.mkdirs();


        File folder2 = app.getApplicationDataTempFolder();
        String fn = Util.formatDate(new Date(), Util.DATETIME_FILE_MILI, app.getTimeZone());

        File f = new File(folder2, fn + ".jpg");

        int counter = 1;
        while (f.exists()) {
            f = new File(folder2, fn + "_" + counter + ".jpg");
            counter++;
        }


        try {
            ImageIO.write(bi, "jpg", f);
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }


        File f2 = new File(folder, fn + ".jpg");
        counter = 1;
        while (f2.exists()) {
            f2 = new File(folder, fn + "_" + counter + ".jpg");
            counter++;
        }

        try {
            FileUtils.copyFile(f, f2);
            f.delete();
            this.lblImageCount.setText(bundle.getString("WebcamFrame.countImages") + ": " + Integer.toString(++imageCount));
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }


    }

    @Override
    public void windowActivated(WindowEvent e) {
    }

    @Override
    public void windowClosed(WindowEvent e) {
        this.webcam.close();
    }

    @Override
    public void windowClosing(WindowEvent e) {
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
        panel.resume();
    }

    @Override
    public void windowIconified(WindowEvent e) {
        app.getProject().getLogger().info("Webcam viewer paused");
        panel.pause();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        app.getProject().getLogger().severe("Exception in webcam thread");
        e.printStackTrace();
        closeDialog();
    }

    private void activateCamera() {
        this.restartFrame = true;
        closeDialog();
    }

    private void closeDialog() {

        ThemisApplication.getInstance().getSettings().setCurrentCamera(currentCameraIndex);

        THEMIS.saveWindowSizeAndLocation(DIALOG_CODE, this);
        if (this.webcam != null) {
            panel.stop();
            this.remove(panel);
            this.webcam.removeWebcamListener(this);
            this.webcam.close();
        }
        this.running = false;
        this.dispose();
    }
}
