// Stand-in for com.license4j.LicenseText (license4j runtime library, not served by any registry).
package com.license4j;

import java.util.Date;
import java.util.HashMap;

/**
 * The signed content of a licence. The stand-in validator accepts no licence, so it never hands
 * one out.
 */
public class LicenseText {

	private final Date expireDate;
	private final Date maintenanceExpireDate;
	private final String productEdition;
	private final String productVersion;
	private final String productId;
	private final String userFullName;
	private final String userCompany;
	private final String userEMail;
	private final HashMap<String, String> features;

	LicenseText(Date expireDate, Date maintenanceExpireDate, String productEdition, String productVersion,
			String productId, String userFullName, String userCompany, String userEMail,
			HashMap<String, String> features) {
		this.expireDate = expireDate;
		this.maintenanceExpireDate = maintenanceExpireDate;
		this.productEdition = productEdition;
		this.productVersion = productVersion;
		this.productId = productId;
		this.userFullName = userFullName;
		this.userCompany = userCompany;
		this.userEMail = userEMail;
		this.features = features;
	}

	public Date getLicenseExpireDate() {
		return expireDate;
	}

	public Date getLicenseMaintenanceExpireDate() {
		return maintenanceExpireDate;
	}

	public String getLicenseValidProductEdition() {
		return productEdition;
	}

	public String getLicenseValidProductVersion() {
		return productVersion;
	}

	public String getLicenseValidProductID() {
		return productId;
	}

	public String getUserFullName() {
		return userFullName;
	}

	public String getUserCompany() {
		return userCompany;
	}

	public String getUserEMail() {
		return userEMail;
	}

	public String getCustomSignedFeature(String name) {
		return features.get(name);
	}

	public HashMap<String, String> getCustomSignedFeatures() {
		return new HashMap<>(features);
	}
}
