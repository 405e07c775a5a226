package at.grid.themis.application.camera;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ThemisApplication;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamPanel;
import com.github.sarxos.webcam.WebcamResolution;
import com.github.sarxos.webcam.ds.nativeapi.NativeWebcamDriver;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class QRCodeDetector implements Runnable, ThreadFactory {

	private Executor executor = Executors.newSingleThreadExecutor(this);

	private JDialog dlg;

	private Webcam webcam;

	private JPanel mainPanel;

	private WebcamPanel webcamPanel;

	private boolean isRunning = false;

	private String result = null;

	BufferedImage image = null;

	// remember last used camera
	private int selectedCam = -1;

	public static String showDialog() {
		QRCodeDetector detector = new QRCodeDetector();
		// no dialog is created when no usable camera is available
		if (detector.dlg == null) {
			return null;
		}
		detector.dlg.setVisible(true);
		detector.applySettings();
		return detector.result;
	}

	public static BufferedImage getImage() {
		QRCodeDetector detector = new QRCodeDetector();
		// no dialog is created when no usable camera is available
		if (detector.dlg == null) {
			return null;
		}
		detector.dlg.setVisible(true);
		detector.applySettings();
		return detector.image;
	}

	private QRCodeDetector() {
		selectedCam = -1;

		Webcam.setDriver(new NativeWebcamDriver());	// as WebcamFrame2 does
		List<Webcam> webcams = Webcam.getWebcams();
		if (webcams.isEmpty()) {
			Dialogs.getInstance().showInfoDialog("camera.not-available");
			return;
		}

		String camNames[] = new String[webcams.size()];
		for (int i = 0; i < webcams.size(); i++) {
			camNames[i] = webcams.get(i).getName();
		}

		int lastUsedCam = Integer.valueOf(ThemisApplication.getInstance().getConfiguration("system.camera.lastused", "-1"));
		if ((lastUsedCam >= 0) && (lastUsedCam < webcams.size())) {
			webcam = webcams.get(lastUsedCam);
			selectedCam = lastUsedCam;
		} else {
			webcam = Webcam.getDefault();
			for (int i = 0; i < webcams.size(); i++) {
				if (camNames[i].equals(webcam.getName())) {
					selectedCam = i;
				}
			}
		}

		if (!this.trySetCameraResolution(webcam)) {
			webcam.close();
			if (dlg != null) {
				dlg.dispose();
			}
			return;
		}

		mainPanel = new JPanel();
		mainPanel.setLayout(new GridBagLayout());
		
		final JComboBox<String> lstCameras = new JComboBox<>(camNames);
		lstCameras.setSelectedIndex(selectedCam);
		lstCameras.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == 1) {
					selectedCam = lstCameras.getSelectedIndex();
					webcam.close();
					mainPanel.remove(webcamPanel);
					webcam = webcams.get(lstCameras.getSelectedIndex());
					if (!trySetCameraResolution(webcam)) {
						webcam.close();
						dlg.dispose();
						return;
					}
					webcamPanel = new WebcamPanel(webcam);
					GridBagConstraints c = new GridBagConstraints();
					c.gridx = 0;
					c.gridy = 1;
					c.gridwidth = 1;
					c.gridheight = 1;
					mainPanel.add(webcamPanel, c);
					dlg.pack();
				}
			}
		});

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.insets = new java.awt.Insets(10, 10, 10, 10);
		mainPanel.add(lstCameras, c);
		
		webcamPanel = new WebcamPanel(webcam);
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		mainPanel.add(webcamPanel, c);

		dlg = new JDialog();
		THEMIS.setDialogIcon(dlg);
		dlg.setTitle(ResourceBundle.getBundle("at/grid/themis/application/camera/Bundle").getString("CameraHelper.camera-dialog-title.text"));
		dlg.setModal(true);
		dlg.setContentPane(mainPanel);
		dlg.setResizable(false);
		dlg.pack();

		dlg.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosed(WindowEvent e) {
				webcam.close();
				isRunning = false;
			}
		});
		dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dlg.setLocationRelativeTo(null);
		isRunning = true;
		executor.execute(this);
	}

	private void applySettings() {
		ThemisApplication.getInstance().setConfiguration("system.camera.lastused", selectedCam + "", true);
	}
	@Override
	public void run() {

		do {

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			Result result = null;

			if (webcam.isOpen()) {

				this.image = webcam.getImage();
				
				if (image == null) {
					continue;
				}

				LuminanceSource source = new BufferedImageLuminanceSource(image);
				BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

				try {
					result = new MultiFormatReader().decode(bitmap);
				} catch (NotFoundException e) {
					// fall thru, it means there is no QR code in image
				}
			}

			if (result != null) {
				String resultText = result.getText();
                                setResult(resultText);
				webcam.close();
				dlg.dispose();
				isRunning = false;
				
			}

		} while (isRunning);

	}

	private Dimension[] getCustomResolution() {
		return new Dimension[] {
				WebcamResolution.HD.getSize(),
				WebcamResolution.VGA.getSize()
		};
	}

	private boolean trySetCameraResolution(Webcam webcam) {
		Dimension ds[] = this.getCustomResolution();
		webcam.setCustomViewSizes(ds);
		for (int i = 0; i < ds.length; i++) {
			try {
				webcam.setViewSize(ds[i]);
				return true;
			} catch (Exception e) {
			}
		}
		return false;
	}


	@Override
	public Thread newThread(Runnable r) {
		Thread t = new Thread(r, "qr-code-detector");
		t.setDaemon(true);
		return t;
	}

    /**
     * @param result the result to set
     */
    public void setResult(String result) {
        this.result = result;
    }
}
