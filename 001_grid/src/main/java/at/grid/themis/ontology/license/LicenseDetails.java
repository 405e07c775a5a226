/*
 * Holds one product license: the key, the hardware binding, the expiry date, the owner data, the
 * feature flags and the last activation error. Data enters through fromJSON, either directly from
 * a parsed response or through fromString and fromFile, which AES-decrypt the text first. toFile
 * writes the key as plain text to the key file and the encrypted toJSON form to the license file.
 * The level methods combine the product name, the validity flag and the expiry date to pick NONE,
 * APP or FULL, and getLicenseLevel also uses the open project. Read failures are mostly swallowed
 * and leave the object either cleared or unchanged.
 */
package at.grid.themis.ontology.license;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense.ActivationError;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;
import at.grid.util.CryptoUtilites;
import at.grid.util.Util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONObject;

public class LicenseDetails {

	private String licenseKey;
	private String hardwareID;
	private String computerName;
	private Date validUntil;
	/**
	 * Raw flag from the response; isValid also requires the current time to be before validUntil.
	 */
	private boolean valid = false;
	private String product;
	/**
	 * Maps feature name to raw string value. It is package-visible and getFeatures hands out this
	 * same instance, so callers share and can change it.
	 */
	HashMap<String, String> features = new HashMap<>();
	private int clientID;
	private String clientUsername;
	private String clientEmail;
	private String clientCompany;
	private String errorMessage = null;
	/**
	 * Starts as NO_ERROR, is set by setError when a response carries a code, and is reset by
	 * clear.
	 */
	private ActivationError errorType = ActivationError.NO_ERROR;

	public LicenseDetails() {
	}

	/**
	 * Resets everything taken from a response except licenseKey, hardwareID and computerName, so a
	 * stored key and binding survive an error response.
	 */
	public void clear() {
		this.validUntil = null;
		this.valid = false;
		this.product = null;
		this.features.clear();
		this.clientID = 0;
		this.clientUsername = null;
		this.clientEmail = null;
		this.clientCompany = null;
		this.errorMessage = null;
		this.errorType = ActivationError.NO_ERROR;
	}

	/**
	 * Loads only the key, not the license data. A missing file or a read error keeps the current
	 * key, and so does a null read, because setLicenseKey ignores null.
	 */
	public void readLicenseKey() {
		File f = ThemisApplication.getInstance().getApplicationDataLicenseKeyFile();
		if (f.isFile()) {
			try {
				String key = Util.fileToString(f);
				setLicenseKey(key);
			} catch (IOException ex) {
				// hier wird nichts gemacht
			}
		}
	}

	public File getFile() {
		return ThemisApplication.getInstance().getApplicationDataLicenseFile();
	}

	public File getKeyFile() {
		return ThemisApplication.getInstance().getApplicationDataLicenseKeyFile();
	}

	/**
	 * Removes both the encrypted license file and the plain key file. Each delete has its own try,
	 * so a failure on the first still lets the second run.
	 */
	public void deleteFile() {
		try {
			Files.deleteIfExists(Paths.get(getFile().getAbsolutePath()));
		} catch (IOException ex) {
		}
		try {
			Files.deleteIfExists(Paths.get(getKeyFile().getAbsolutePath()));
		} catch (IOException ex) {
		}
	}

	/**
	 * A null file content or any decryption or read failure clears the license, so a damaged file
	 * reads as not activated.
	 */
	public void fromFile() {

		try {
			String fString = Util.fileToString(getFile());
			if (fString == null) {
				clear();
				return;
			}
			String jsonString = CryptoUtilites.decryptAes(fString);
			JSONObject o = new JSONObject(jsonString);
			fromJSON(o);
		} catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException
				| NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | IOException ex) {
			clear();
		}
	}

	/**
	 * Uses the same decryption path as fromFile, but a decryption failure leaves the current state
	 * untouched instead of clearing it.
	 */
	public void fromString(String s) {
		try {
			String responseAsString = CryptoUtilites.decryptAes(s);
			JSONObject o = new JSONObject(responseAsString);
			fromJSON(o);
		} catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException
				| NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException ex) {
		}
	}

	public void fromJSON(JSONObject o) {
		// A null or empty response counts as a server error. clear is not called here, so the
		// previous license data stays in place.
		if (o == null || o.isEmpty()) {
			setError(ActivationError.SERVER_ERROR, Util.getJSONString(o, "errorMessage", null));
			return;
		}
		clear();

		// A code field marks an error response. The fields were cleared just above, the code is
		// mapped to an ActivationError, and nothing else is read. Unknown codes fall through to
		// OTHER; for example, code invalid-product with message m gives OTHER with m.
		if (o.has("code")) {
			String message = Util.getJSONString(o, "message", null);
			switch (o.getString("code")) {
				case "server-error":
					setError(ActivationError.SERVER_ERROR, message);
					break;
				case "invalid-body":
					setError(ActivationError.OTHER, message);
					break;
				case "invalid-product":
					setError(ActivationError.OTHER, message);
					break;
				case "no-license-for-key":
					setError(ActivationError.KEY_UNKOWN, message);
					break;
				case "no-activations-available":
					setError(ActivationError.ALL_IN_USE, message);
					break;
				case "undefined-error":
					setError(ActivationError.SERVER_ERROR, message);
					break;
				default:
					setError(ActivationError.OTHER, message);
					break;
			}
			return;
		}

		// setLicenseKey ignores null, so a response without licenseKey keeps the key already held.
		setLicenseKey(Util.getJSONString(o, "licenseKey", null));
		setHardwareID(Util.getJSONString(o, "hardwareId", null));

		// Read with getString, so a missing expireDate throws instead of giving null; the date is
		// parsed in the application time zone.
		String validUntilString = o.getString("expireDate");
		setValidUntil(Util.parseDate(validUntilString, Util.DATE_READ, ThemisApplication.getInstance().getTimeZone(), null));

		setProduct(Util.getJSONString(o, "product", null));

		setClientCompany(Util.getJSONString(o, "clientCompany", null));
		setClientEmail(Util.getJSONString(o, "clientEmail", null));
		// The username is not taken from the response; the fixed placeholder text is stored
		// instead.
		setClientUsername("(unbekannt)");
		setValid(o.getBoolean("valid"));

		// Features are filled before the client id below because the id fallback reads the
		// clientid feature. A features value that is not an object leaves the map empty.
		this.features.clear();
		if (o.has("features")) {
			Object features = o.get("features");
			if (features instanceof JSONObject) {
				setFeatures(o.getJSONObject("features"));
			}
		}

		// A missing clientId gives 0, and a clientId of 0 falls back to the clientid feature
		// parsed with 0 as the default. Example: clientId 0 with feature clientid "4711" gives
		// 4711, while a feature value of "abc" gives 0.
		int id = 0;
		if (o.has("clientId")) {
			id = o.getInt("clientId");
			if (id == 0) {
				String f = getFeature("clientid");
				id = Util.parseInt(f, 0);
			}
		}
		setClientID(id);
	}

	/**
	 * Writes under the same keys that fromJSON reads, plus clientUsername, which fromJSON does not
	 * read back. hardwareId goes through the getter, so an unset binding is saved as the
	 * application's current hardware id.
	 */
	public JSONObject toJSON() {
		JSONObject o = new JSONObject();

		o.put("clientId", this.clientID);
		o.put("licenseKey", getLicenseKey());
		o.put("hardwareId", getHardwareID());
		o.put("expireDate", Util.formatDate(getValidUntil(), Util.DATE_READ, TimeZone.getDefault()));
		o.put("product", getProduct());
		o.put("clientCompany", getClientCompany());
		o.put("clientEmail", getClientEmail());
		o.put("clientUsername", getClientUsername());
		o.put("valid", isValid());

		o.put("features", getFeatures());

		return o;
	}

	/**
	 * The key is written first and as plain text, so readLicenseKey can still recover it when
	 * encrypting the license fails; every failure here is silent.
	 */
	public void toFile() {
		try {
			Util.stringToFile(getLicenseKey(), getKeyFile());
			JSONObject o = toJSON();
			String jsonString = o.toString();
			String crypt = CryptoUtilites.encryptAes(jsonString);

			Util.stringToFile(crypt, getFile());
		} catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException
				| NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | IOException ex) {
			// hier wird nichts gemacht
		}
	}

	public void addFeature(String f, String v) {
		this.features.put(f, v);
	}

	/**
	 * Replaces the whole feature map rather than merging into it.
	 */
	public void setFeatures(JSONObject map) {
		this.features.clear();
		for (String key : map.keySet()) {
			addFeature(key, map.getString(key));
		}
	}

	public String getFeature(String f) {
		return this.features.get(f);
	}

	/**
	 * A feature counts as set only for 1 or, ignoring case, yes, ok, ja or true. An absent feature
	 * is null and gives false, as do 0 and any other text.
	 */
	public boolean hasFeature(String f) {
		String feature = getFeature(f);
		return "1".equals(feature)
				|| "yes".equalsIgnoreCase(feature)
				|| "ok".equalsIgnoreCase(feature)
				|| "ja".equalsIgnoreCase(feature)
				|| "true".equalsIgnoreCase(feature);
	}

	public HashMap<String, String> getFeatures() {
		return this.features;
	}

	/**
	 * Decides the level from the product name and isValid alone, ignoring the open project and
	 * writing no log; unknown products give NONE.
	 */
	public LicenseLevel getApplicationLicenseLevel() {
		if (getProduct() == null) {
			return LicenseLevel.NONE;
		}
		if (!isValid()) {
			return LicenseLevel.NONE;
		}
		switch (getProduct()) {
			case "Brandschutzbuch":
				return LicenseLevel.APP;
			case "THEMIS Vollversion":
				return LicenseLevel.FULL;
			case "THEMIS Desktop":
				return LicenseLevel.FULL;
			case "Vollversion":
				return LicenseLevel.FULL;
			default:
		}
		return LicenseLevel.NONE;
	}

	/**
	 * Uses the same product mapping as getApplicationLicenseLevel, but logs each refusal and lets
	 * the open project lower the result. A missing expiry date is accepted only when the permanent
	 * feature is set.
	 */
	public LicenseLevel getLicenseLevel() {
		if (getProduct() == null) {
			ThemisApplication.getLogger().warning("Checking license: no product, not activated - license refused");
			return LicenseLevel.NONE;
		}
		if (getValidUntil() == null && !hasFeature("permanent")) {
			ThemisApplication.getLogger().warning("Checking license: no date - license refused");
			return LicenseLevel.NONE;
		}
		if (!isValid()) {
			ThemisApplication.getLogger().warning("Checking license: license expired on '" + Util.formatDate(getValidUntil(), Util.DATE_READ, TimeZone.getDefault()) + "' - license refused");
			return LicenseLevel.NONE;
		}

		// A value of -1 means no project is open and matches none of the checks below. The project
		// levels 5 and 10 equal the numbers getLicenseLevelValue returns for APP and FULL.
		ThemisProject project = ThemisApplication.getInstance().getProject();
		int projectLicenseLevel = -1;
		if (project.isOpen()) {
			projectLicenseLevel = project.getLicenseLevel();
		}
		switch (getProduct()) {
			case "Brandschutzbuch":
				// Example: a Brandschutzbuch license with an open level-10 project gives NONE;
				// with a level-5 project, or with no project open, it gives APP.
				if (projectLicenseLevel == 10) {
					ThemisApplication.getLogger().warning("Checking license: trying to open full project with brandschutzbuch - license refused");
					return LicenseLevel.NONE;
				}
				return LicenseLevel.APP;
			case "THEMIS Vollversion":
				// A full product that opens a level-5 project reports APP, so the project is
				// handled at its own level.
				if (projectLicenseLevel == 5) {
					return LicenseLevel.APP;
				}
				return LicenseLevel.FULL;
			case "THEMIS Desktop":
				if (projectLicenseLevel == 5) {
					return LicenseLevel.APP;
				}
				return LicenseLevel.FULL;
			case "Vollversion":
				if (projectLicenseLevel == 5) {
					return LicenseLevel.APP;
				}
				return LicenseLevel.FULL;
			default:
		}
		ThemisApplication.getLogger().warning("Checking license: undefined product '" + getProduct() + "' - license refused");
		return LicenseLevel.NONE;
	}

	/**
	 * Maps APP to 5, FULL to 10 and everything else to 0; these numbers are the ones compared with
	 * project license levels.
	 */
	public int getApplicationLicenseLevelValue() {
		switch (getApplicationLicenseLevel()) {
			case APP:
				return 5;
			case FULL:
				return 10;
			default:
		}
		return 0;
	}

	public int getLicenseLevelValue() {
		switch (getLicenseLevel()) {
			case APP:
				return 5;
			case FULL:
				return 10;
			default:
		}
		return 0;
	}

	public String getLicenseKey() {
		return this.licenseKey;
	}

	/**
	 * Null is ignored, so a response that lacks a key never erases the existing one.
	 */
	public void setLicenseKey(String licenseKey) {
		if (licenseKey != null) {
			this.licenseKey = licenseKey;
		}
	}

	/**
	 * Falls back to the application license's current hardware id when none was loaded, and does
	 * not store that fallback.
	 */
	public String getHardwareID() {
		if (this.hardwareID == null) {
			return ThemisApplication.getInstance().getLicense().getHardwareId();
		}
		return this.hardwareID;
	}

	public void setHardwareID(String hardwareID) {
		this.hardwareID = hardwareID;
	}

	/**
	 * Falls back to the host name without storing it.
	 */
	public String getComputerName() {
		if (this.computerName == null) {
			return Util.getHostname();
		}
		return this.computerName;
	}

	public void setComputerName(String computername) {
		this.computerName = computername;
	}

	public Date getValidUntil() {
		return this.validUntil;
	}

	public void setValidUntil(Date validUntil) {
		this.validUntil = validUntil;
	}

	public int getClientID() {
		return this.clientID;
	}

	public void setClientID(int clientID) {
		this.clientID = clientID;
	}

	public String getProduct() {
		return this.product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getClientUsername() {
		return this.clientUsername;
	}

	public void setClientUsername(String registeredUsername) {
		this.clientUsername = registeredUsername;
	}

	public String getClientEmail() {
		return this.clientEmail;
	}

	public void setClientEmail(String registeredEmail) {
		this.clientEmail = registeredEmail;
	}

	public String getClientCompany() {
		return this.clientCompany;
	}

	public void setClientCompany(String registeredCompany) {
		this.clientCompany = registeredCompany;
	}

	public void setValid(boolean v) {
		this.valid = v;
	}

	/**
	 * Combines the stored flag with a live expiry check, so a license that was valid when read
	 * turns invalid once validUntil has passed.
	 */
	public boolean isValid() {
		return this.valid && (new Date()).before(getValidUntil());
	}

	/**
	 * The checks run in a fixed order and the first match wins, so an expired license reports
	 * expired even if an error was recorded. Most results are resource keys, but the
	 * project-mismatch text and OK are returned literally. The hardware check uses the field
	 * rather than getHardwareID, so a license with no loaded hardware id never passes it.
	 */
	public String getLicenseStatus() {
		if (this.product == null) {
			return "license.error.no-activation";
		}
		if (this.hardwareID == null || !this.hardwareID.equals(ThemisApplication.getInstance().getLicense().getHardwareId())) {
			return "license.error.invalid-hardwareid";
		}
		if (this.validUntil != null && this.validUntil.before(new Date())) {
			return "license.error.expired";
		}
		if (this.errorType == ActivationError.KEY_UNKOWN) {
			return "license.invalid";
		}
		if (this.errorType == ActivationError.ALL_IN_USE) {
			return "license.error.activation-max-reached";
		}
		if (!isValid()) {
			return "license.nolicense";
		}

		int projectLicenseLevel = -1;
		if (ThemisApplication.getInstance().getProject().isOpen()) {
			projectLicenseLevel = ThemisApplication.getInstance().getProject().getLicenseLevel();
		}
		if ("Brandschutzbuch".equals(getProduct()) && projectLicenseLevel == 10) {
			return "Unzureichend f\u00fcr aktuelles Projekt";
		}

		return "OK";
	}

	/**
	 * Builds a multi-line report: the current time, the version, the floating server if there is
	 * one, the license data or a no-activation error, then the computer name and hardware id. The
	 * text is logged at info level before it is returned.
	 */
	public String getLicenseStatusDescription() {
		TimeZone z = TimeZone.getDefault();
		StringBuilder sb = new StringBuilder();
		sb.append(getResourceText("license.date-time")).append(":");
		sb.append("\n  ").append(Util.formatDate(new Date(), Util.DATETIME_READ, z));
		sb.append("\n").append(getResourceText("license.information")).append(":");

		String themisVersion = ThemisApplication.getInstance().getProject().getVersion();
		sb.append("\n  ").append(Util.expandString(getResourceText("license.info.themisversion"), " ", 18)).append(": ").append(themisVersion);

		String productEdition = getProduct();
		long clientId = getClientID();
		String userCompany = getClientCompany();
		String userEMail = getClientEmail();

		if (ThemisApplication.getInstance().getLicense().isFloatingLicense()) {
			sb.append("\n  ").append(Util.expandString(getResourceText("license.info.floating"), " ", 18)).append(": ").append(ThemisApplication.getInstance().getLicense().getFloatingServerWithPort());
		}

		if (this.product == null) {
			sb.append("\n  ").append(Util.expandString(getResourceText("license.info.error"), " ", 18)).append(": ").append(getResourceText("license.error.no-activation"));
		} else {
			sb.append("\n  ").append(Util.expandString(getResourceText("license.info.customer"), " ", 18)).append(": ").append(userCompany == null ? "-" : userCompany);
			sb.append("\n  ").append(Util.expandString(getResourceText("license.info.mail"), " ", 18)).append(": ").append(userEMail == null ? "-" : userEMail);
			// A client id of 0 or less is shown as a dash.
			sb.append("\n  ").append(Util.expandString(getResourceText("license.info.customernr"), " ", 18)).append(": ").append(clientId <= 0l ? "-" : clientId);
			sb.append("\n  ").append(Util.expandString(getResourceText("license.info.product"), " ", 18)).append(": ").append(productEdition == null ? "-" : productEdition);
			sb.append("\n  ").append(Util.expandString(getResourceText("license.info.valid-until"), " ", 18)).append(": ").append(Util.formatDate(this.validUntil, Util.DATE_READ, TimeZone.getDefault()));
		}

		sb.append("\n").append(getResourceText("license.hardware-info"));
		sb.append("\n  ").append(Util.expandString(getResourceText("license.computer"), " ", 18)).append(": ").append(getComputerName());
		sb.append("\n  ").append(Util.expandString(getResourceText("license.hardwareid"), " ", 18)).append(": ").append(getHardwareID());

		String description = sb.toString();
		ThemisApplication.getLogger().info("License status: "+description);
		return description;
	}

	public String getResourceText(String key) {
		return ThemisApplication.getInstance().getProject().getResourceText(key);
	}

	/**
	 * Only records the error and clears no other fields; fromJSON calls clear itself when it needs
	 * to.
	 */
	public void setError(ActivationError type, String message) {
		this.errorMessage = message;
		this.errorType = type;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

	/**
	 * Turns a null type into NO_ERROR, because setError accepts null.
	 */
	public ActivationError getErrorType() {
		if (this.errorType == null) {
			this.errorType = ActivationError.NO_ERROR;
		}
		return this.errorType;
	}

	/**
	 * Returns the status key or text from getLicenseStatus, not the field values.
	 */
	@Override
	public String toString() {
		return getLicenseStatus();
	}

}
