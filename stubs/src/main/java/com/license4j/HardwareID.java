// Stand-in for com.license4j.HardwareID (license4j runtime library, not served by any registry).
package com.license4j;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

/**
 * IDs of this computer, each a hash of a machine property (machine id, file system of the home
 * folder, host name).
 */
public final class HardwareID {

	private HardwareID() {
	}

	/** From the machine id (/etc/machine-id), in place of the disk serial. */
	public static String getHardwareIDFromHDDSerial() {
		try {
			return hash(new String(Files.readAllBytes(Paths.get("/etc/machine-id")), StandardCharsets.UTF_8).trim());
		} catch (IOException | RuntimeException e) {
			return "";
		}
	}

	/** From the file system holding the user's home folder. */
	public static String getHardwareIDFromVolumeSerialNumber() {
		try {
			Path home = Paths.get(System.getProperty("user.home"));
			return hash(Files.getFileStore(home).name());
		} catch (IOException | RuntimeException e) {
			return "";
		}
	}

	public static String getHardwareIDFromHostName() {
		try {
			return hash(InetAddress.getLocalHost().getHostName());
		} catch (IOException | RuntimeException e) {
			return "";
		}
	}

	private static String hash(String s) {
		return UUID.nameUUIDFromBytes(s.getBytes(StandardCharsets.UTF_8)).toString().substring(0, 8).toUpperCase();
	}
}
