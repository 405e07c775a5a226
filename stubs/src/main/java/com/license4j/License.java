// Stand-in for com.license4j.License (license4j runtime library, not served by any registry).
package com.license4j;

/**
 * The outcome of a validation or activation. Only LicenseValidator creates licences, and it
 * creates none that is valid or activated.
 */
public class License {

	private final ValidationStatus validationStatus;
	private final ActivationStatus activationStatus;
	private final LicenseText licenseText;
	private final String licenseString;

	License(ValidationStatus validationStatus, ActivationStatus activationStatus, LicenseText licenseText,
			String licenseString) {
		this.validationStatus = validationStatus;
		this.activationStatus = activationStatus;
		this.licenseText = licenseText;
		this.licenseString = licenseString;
	}

	public ValidationStatus getValidationStatus() {
		return validationStatus;
	}

	/** Null when the licence cannot be activated (it is not valid). */
	public ActivationStatus getActivationStatus() {
		return activationStatus;
	}

	/** Null unless the licence is valid. */
	public LicenseText getLicenseText() {
		return licenseText;
	}

	public String getLicenseString() {
		return licenseString;
	}

	/**
	 * Gives a floating seat back to the server. A licence of the stand-in never holds a seat,
	 * so there is nothing to give back.
	 */
	public void releaseFloatingLicense() {
		// no seat held: the stand-in reaches no floating licence server
	}

	public boolean isActivationCompleted() {
		return activationStatus == ActivationStatus.ACTIVATION_COMPLETED;
	}

	public boolean isActivationRequired() {
		return activationStatus == ActivationStatus.ACTIVATION_REQUIRED;
	}
}
