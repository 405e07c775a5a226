// Stand-in for com.github.sarxos.webcam.ds.nativeapi.NativeWebcamDriver
// (webcam-capture-driver-native 0.3.12, not served by any registry).
package com.github.sarxos.webcam.ds.nativeapi;

import com.github.sarxos.webcam.WebcamDevice;
import com.github.sarxos.webcam.WebcamDriver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Instead of a camera it offers one device that delivers a still image: the image file named by
 * the system property "themis.webcam.image". Without that property (or file) there is no device.
 */
public class NativeWebcamDriver implements WebcamDriver {

	/** System property naming the image file the device delivers. */
	public static final String IMAGE_PROPERTY = "themis.webcam.image";

	public NativeWebcamDriver() {
	}

	@Override
	public List<WebcamDevice> getDevices() {
		List<WebcamDevice> devices = new ArrayList<>();
		String path = System.getProperty(IMAGE_PROPERTY);
		if (path != null && new File(path).isFile()) {
			devices.add(new NativeWebcamDevice(new File(path)));
		}
		return devices;
	}

	@Override
	public boolean isThreadSafe() {
		return true;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
