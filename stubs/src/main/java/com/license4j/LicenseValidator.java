// Stand-in for com.license4j.LicenseValidator (license4j runtime library, not served by any registry).
package com.license4j;

import java.util.Date;

/**
 * Refuses everything: every key or licence text is invalid, no activation or deactivation
 * completes (no activation server is reached) and no floating licence server is available.
 */
public final class LicenseValidator {

	private LicenseValidator() {
	}

	/** Validates a licence key: always LICENSE_INVALID. */
	public static License validate(String licenseKey, String publicKey, String internalString,
			String productEdition, String productVersion, int daysBeforeExpire) {
		return new License(ValidationStatus.LICENSE_INVALID, null, null, licenseKey);
	}

	/** Validates a licence text bound to a hardware ID: always LICENSE_INVALID. */
	public static License validateWithCustomHardwareID(String licenseText, String publicKey, String productId,
			String productEdition, String productVersion, String hardwareId, Date currentDate, Date productReleaseDate) {
		return new License(ValidationStatus.LICENSE_INVALID, null, null, licenseText);
	}

	/**
	 * Requests a seat from a floating licence server: always FLOATING_LICENSE_SERVER_NOT_AVAILABLE.
	 *
	 * @param handler the caller's handler object, kept by the real library with the seat
	 */
	public static License validateFloatingLicenseText(String publicKey, String productId, String productEdition,
			String productVersion, String server, Object handler, String internalString) {
		return new License(ValidationStatus.FLOATING_LICENSE_SERVER_NOT_AVAILABLE, null, null, null);
	}

	/** Activates online: never completed, the activation server is not reached. */
	public static License autoActivateWithCustomHardwareID(License license, String server, String hardwareId) {
		return refused(license);
	}

	/** Deactivates online: never completed, the activation server is not reached. */
	public static License autoDeactivate(License license, String server) {
		return refused(license);
	}

	private static License refused(License license) {
		ValidationStatus v = license == null ? ValidationStatus.LICENSE_INVALID : license.getValidationStatus();
		String s = license == null ? null : license.getLicenseString();
		return new License(v, ActivationStatus.ACTIVATION_SERVER_CONNECTION_ERROR, null, s);
	}
}
