/*
 * Holds the details of one activated license: key, hardware id, expiry, product, client data and
 * feature flags, plus the last activation error. fromJSON fills it from a license server reply,
 * which carries either error codes or license fields. fromString and fromFile decrypt such a reply
 * with CryptoUtilites before parsing it. toFile writes the key to a plain key file and the whole
 * state, via toJSON, encrypted to a separate file that fromFile reads back. The level and status
 * methods then judge the stored product, expiry, validity flag and hardware id, with level values
 * 5 for app and 10 for full, the same scale as the open project's license level.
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
     * Only half of the validity test; isValid also needs validUntil to lie in the future.
     */
    private boolean valid = false;
    private String product;
    /**
     * Maps feature names to the raw string values as received; hasFeature decides which values
     * count as switched on.
     */
    HashMap<String, String> features = new HashMap<>();
    private int clientID;
    private String clientUsername;
    private String clientEmail;
    private String clientCompany;

    String errorMessage = null;
    /**
     * Set by fromJSON only on error replies; a later successful reply does not reset it, only
     * clear does.
     */
    ThemisLicense.ActivationError errorType = ThemisLicense.ActivationError.NO_ERROR;

    /**
     * Resets the license data and the error but keeps licenseKey, hardwareID and computerName, so
     * a cleared object still knows its key and machine.
     */
    public void clear() {
        validUntil = null;
        valid = false;
        product = null;
        features.clear();
        clientID = 0;
        clientUsername = null;
        clientEmail = null;
        clientCompany = null;
        errorMessage = null;
        errorType = ThemisLicense.ActivationError.NO_ERROR;
    }

    /**
     * An absent or unreadable key file leaves the current key unchanged, and setLicenseKey also
     * ignores null.
     */
    public void readLicenseKey() {
        File f = ThemisApplication.getInstance().getApplicationDataLicenseKeyFile();
        if (f.isFile()) {
            try {
                setLicenseKey(Util.fileToString(f));
            } catch (IOException ex) {
                // ignore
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
     * Removes only the encrypted details file; the plain key file from getKeyFile stays.
     */
    public void deleteFile() {
        try {
            Files.deleteIfExists(Paths.get(getFile().getAbsolutePath()));
        } catch (IOException ex) {
            // ignore
        }
    }

    /**
     * Reads the file that toFile writes. Only the listed crypto and I/O exceptions are swallowed,
     * and they leave the fields as they were. A decrypted text that is not JSON makes the
     * JSONObject constructor throw a JSONException to the caller.
     */
    public void fromFile() {
        try {
            String fString = Util.fileToString(getFile());
            String jsonString = CryptoUtilites.decryptAes(fString);
            JSONObject o = new JSONObject(jsonString);
            fromJSON(o);
        } catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | IOException ex) {
            // ignore
        }
    }

    /**
     * Same decrypt-and-parse path as fromFile, for text already in memory, with no file involved.
     */
    public void fromString(String s) {
        try {
            String responseAsString = CryptoUtilites.decryptAes(s);
            JSONObject o = new JSONObject(responseAsString);
            fromJSON(o);
        } catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException ex) {
            // ignore
        }
    }

    public void fromJSON(JSONObject o) {
        // A null or empty reply counts as a server error.
        if (o == null || o.isEmpty()) {
            setError(ThemisLicense.ActivationError.SERVER_ERROR, Util.getJSONString(o, "errorMessage", null));

        } else if (o.has("errorCode")) {

            // key type error codes
            switch (o.getString("errorCode")) {
                // Maps the server's error code to an ActivationError. An unknown key and exhausted
                // activations get their own types, and server-side and undefined failures become
                // SERVER_ERROR. Everything else, unknown codes included, becomes OTHER, and the
                // message always comes from "errorMessage".
                case "server-error":
                    setError(ThemisLicense.ActivationError.SERVER_ERROR, Util.getJSONString(o, "errorMessage", null));
                    break;
                case "invalid-body":
                    setError(ThemisLicense.ActivationError.OTHER, Util.getJSONString(o, "errorMessage", null));
                    break;
                case "invalid-product":
                    setError(ThemisLicense.ActivationError.OTHER, Util.getJSONString(o, "errorMessage", null));
                    break;
                case "no-license-for-key":
                    setError(ThemisLicense.ActivationError.KEY_UNKOWN, Util.getJSONString(o, "errorMessage", null));
                    break;
                case "no-activations-available":
                    setError(ThemisLicense.ActivationError.ALL_IN_USE, Util.getJSONString(o, "errorMessage", null));
                    break;
                case "undefined-error":
                    setError(ThemisLicense.ActivationError.SERVER_ERROR, Util.getJSONString(o, "errorMessage", null));
                    break;
                default:
                    setError(ThemisLicense.ActivationError.OTHER, Util.getJSONString(o, "errorMessage", null));
                    break;
            }
        } else {
            // A missing key leaves the current key in place because setLicenseKey ignores null. A
            // missing hardware id stores null, and getHardwareID then falls back to this machine's
            // id.
            setLicenseKey(Util.getJSONString(o, "licenseKey", null));
            setHardwareID(Util.getJSONString(o, "hardwareId", null));

            // "expireDate" and "valid" are read with getString and getBoolean, which throw a
            // JSONException when the key is absent, so a success reply must carry both.
            String validUntilString = o.getString("expireDate");

            setValidUntil(Util.parseDate(validUntilString, Util.DATE_READ, ThemisApplication.getInstance().getTimeZone(), null));

            setProduct(Util.getJSONString(o, "product", null));
            setClientCompany(Util.getJSONString(o, "clientCompany", null));
            setClientEmail(Util.getJSONString(o, "clientEmail", null));
            // The user name is always set to this fixed placeholder; any "clientUsername" in the
            // reply, including one written by toJSON, is not read.
            setClientUsername("(unbekannt)");
            setValid(o.getBoolean("valid"));

            // Cleared before reading, so features from an earlier reply never survive; if
            // "features" is missing or is not a JSON object, the map stays empty.
            features.clear();
            if (o.has("features")) {
                Object features = o.get("features");
                if (features instanceof JSONObject) {
                    setFeatures((JSONObject) o.get("features"));
                }
            }

            // fall back to the "clientid" feature if no client id was sent
            int id = 0;
            // The feature is consulted only when "clientId" is present and equals 0. For example,
            // clientId 0 with feature clientid "42" gives 42, and an unparsable feature gives 0. A
            // reply without "clientId" keeps 0 without looking at the features.
            if (o.has("clientId")) {
                id = o.getInt("clientId");
                if (id == 0) {
                    String f = getFeature("clientid");
                    id = Util.parseInt(f, 0);
                }
            }
            setClientID(id);
        }
    }

    /**
     * Uses the same keys fromJSON reads, so toFile followed by fromFile restores the state. The
     * expiry is formatted in the JVM default time zone, while fromJSON parses it with the
     * application's time zone. getHardwareID fills in this machine's id when none is stored.
     */
    public JSONObject toJSON() {

        JSONObject o = new JSONObject();
        o.put("clientId", clientID);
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
     * The key file is written first. The first exception stops the method and is swallowed, so the
     * key file can be updated while the encrypted file is not.
     */
    public void toFile() {
        try {
            Util.stringToFile(getLicenseKey(), getKeyFile());
            JSONObject o = toJSON();
            String jsonString = o.toString();
            String crypt = CryptoUtilites.encryptAes(jsonString);
            Util.stringToFile(crypt, getFile());
        } catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | IOException ex) {
            // ignore
        }
    }

    public void addFeature(String f, String v) {
        features.put(f, v);
    }

    public void setFeatures(JSONObject map) {
        features.clear();
        for (String key : map.keySet()) {
            addFeature(key, map.getString(key));
        }
    }

    public String getFeature(String f) {
        return features.get(f);
    }

    /**
     * A value counts as on if it is exactly "1" or matches "yes", "ok", "ja" or "true" ignoring
     * case; a missing feature or any other value, such as "2", counts as off.
     */
    public boolean hasFeature(String f) {
        String feature = getFeature(f);
        return "1".equals(feature) || "yes".equalsIgnoreCase(feature) || "ok".equalsIgnoreCase(feature) || "ja".equalsIgnoreCase(feature) || "true".equalsIgnoreCase(feature);
    }

    /**
     * Returns the live map, so changes made by the caller change this object.
     */
    public HashMap<String, String> getFeatures() {
        return features;
    }

    /**
     * Maps the product alone to a level; unlike getLicenseLevel it skips the missing-date check,
     * logs nothing and ignores the open project.
     */
    public LicenseLevel getApplicationLicenseLevel() {
        if (getProduct() == null) {
            return LicenseLevel.NONE;
        }

        if (!isValid()) {
            return LicenseLevel.NONE;
        }
        // Activated -> get license level for product
        switch (getProduct()) {
            case "Brandschutzbuch":
                return LicenseLevel.APP;
            case "THEMIS Vollversion":
            case "THEMIS Desktop":
            case "Vollversion":
                return LicenseLevel.FULL;
            default:
                return LicenseLevel.NONE; // not supported
        }
    }

    /**
     * The checks run in order, and the first failure returns NONE with a warning: no product, then
     * no expiry date without the "permanent" feature, then isValid.
     */
    public ThemisLicense.LicenseLevel getLicenseLevel() {

        if (getProduct() == null) {
            ThemisApplication.getLogger().warning("Checking license: not activated - license refused");
            return LicenseLevel.NONE; // no activation
        }

        if (getValidUntil() == null && !hasFeature("permanent")) {
            ThemisApplication.getLogger().warning("Checking license: no date - license refused");
            return LicenseLevel.NONE; // no activation
        }

        if (!isValid()) {
            ThemisApplication.getLogger().warning("Checking license: license expired on '" + Util.formatDate(getValidUntil(), Util.DATE_READ, TimeZone.getDefault()) + "' - license refused");
            return LicenseLevel.NONE; // no activation
        }

        // Activated -> get license level for product
        ThemisProject project = ThemisApplication.getInstance().getProject();
        // Stays -1 when no project is open, so neither project-level rule below applies.
        int projectLicenseLevel = -1;
        if (project.isOpen()) {
            projectLicenseLevel = project.getLicenseLevel();
        }

        switch (getProduct()) {
            case "Brandschutzbuch":
                // A project at level 10 needs a full license, so the app-level product refuses it;
                // a full product that opens a level-5 project drops to APP instead.
                if (projectLicenseLevel == 10) {
                    ThemisApplication.getLogger().warning("Checking license: trying to open full project with brandschutzbuch - license refused");
                    return LicenseLevel.NONE; // Dont open 
                } else {
                    return LicenseLevel.APP;
                }

            case "THEMIS Vollversion":
            case "THEMIS Desktop":
            case "Vollversion":
                if (projectLicenseLevel == 5) {
                    return LicenseLevel.APP;
                } else {
                    return LicenseLevel.FULL;
                }
            default:
                ThemisApplication.getLogger().warning("Checking license: undefined product '" + getProduct() + "' - license refused");
                return LicenseLevel.NONE; // not supported
        }
    }

    /**
     * Same 0/5/10 scale as getLicenseLevelValue, but based on the project-independent
     * getApplicationLicenseLevel.
     */
    public int getApplicationLicenseLevelValue() {
        switch (getApplicationLicenseLevel()) {
            case APP:
                return 5;
            case FULL:
                return 10;
            default:
                return 0;
        }
    }

    /**
     * 5 and 10 match the project level numbers tested in getLicenseLevel; NONE gives 0.
     */
    public int getLicenseLevelValue() {
        switch (getLicenseLevel()) {
            case APP:
                return 5;
            case FULL:
                return 10;
            default:
                return 0;
        }
    }

    //
    // Getters / Setters
    //
    public String getLicenseKey() {
        return licenseKey;
    }

    /**
     * Null is ignored, so a reply or file without a key keeps the existing one.
     */
    public void setLicenseKey(String licenseKey) {
        if (licenseKey != null) {
            this.licenseKey = licenseKey;
        }
    }

    /**
     * Without a stored id this returns the current machine's id, so a fresh object always reports
     * the local hardware.
     */
    public String getHardwareID() {
        if (hardwareID == null) {
            return ThemisApplication.getInstance().getLicense().getHardwareId();
        }
        return hardwareID;
    }

    public void setHardwareID(String hardwareID) {
        this.hardwareID = hardwareID;
    }

    /**
     * Falls back to the local host name when no name was set.
     */
    public String getComputerName() {
        if (computerName == null) {
            return Util.getHostname();
        }
        return computerName;
    }

    public void setComputerName(String computername) {
        this.computerName = computername;
    }

    public Date getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(Date validUntil) {
        this.validUntil = validUntil;
    }

    public int getClientID() {
        return clientID;
    }

    public void setClientID(int clientID) {
        this.clientID = clientID;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getClientUsername() {
        return clientUsername;
    }

    public void setClientUsername(String registeredUsername) {
        this.clientUsername = registeredUsername;
    }

    public String getClientEmail() {
        return clientEmail;
    }

    public void setClientEmail(String registeredEmail) {
        this.clientEmail = registeredEmail;
    }

    public String getClientCompany() {
        return clientCompany;
    }

    public void setClientCompany(String registeredCompany) {
        this.clientCompany = registeredCompany;
    }

    public void setValid(boolean v) {
        valid = v;
    }

    /**
     * True only when the flag is set and validUntil is still in the future. For example, a set
     * flag with an expiry that has passed gives false.
     */
    public boolean isValid() {
        return valid && (new Date().before(getValidUntil()));
    }

    /**
     * Returns a resource key, or "OK". The first failing check wins, so a missing product hides
     * every other problem, and expiry is reported before activation errors.
     */
    public String getLicenseStatus() {
        if (product == null) {
            // not registered
            return "license.error.no-activation";
        }
        // Compares the raw field, not getHardwareID, so a license stored without a hardware id
        // always reports a mismatch.
        if (hardwareID == null || !hardwareID.equals(ThemisApplication.getInstance().getLicense().getHardwareId())) {
            // hardwareID mismatch
            return "license.error.invalid-hardwareid";
        }
        if (validUntil != null && validUntil.before(new Date())) {
            // Time expired
            return "license.error.expired";
        }

        if (errorType == ThemisLicense.ActivationError.KEY_UNKOWN) {
            return "license.invalid";
        }
        if (errorType == ThemisLicense.ActivationError.ALL_IN_USE) {
            return "license.error.activation-max-reached";
        }

        if (!isValid()) {
            return "license.nolicense";
        }

        // All good!
        return "OK";
    }

    /**
     * Builds a multi-line report: indented "label: value" lines under resource-text headings for
     * the current time, the installed version, any floating server, then either the license holder
     * data or the missing-activation error, and finally the hardware. The whole text is also
     * logged at info level.
     */
    public String getLicenseStatusDescription() {
        TimeZone z = TimeZone.getDefault();

        StringBuilder sb = new StringBuilder();

        sb.append(getResourceText("license.date-time")).append(":");
        sb.append("\n  ").append(Util.formatDate(new Date(), Util.DATETIME_READ, z));

        sb.append("\n").append(getResourceText("license.information")).append(":");

        // Infos about themis version currently installed
        String themisVersion = ThemisApplication.getInstance().getProject().getVersion();
        sb.append("\n  ").append(Util.expandString(getResourceText("license.info.themisversion"), " ", 18)).append(": ").append(themisVersion);

        String productEdition = getProduct();
        long clientId = getClientID();
        String userName = getClientUsername();
        String userCompany = getClientCompany();
        String userEMail = getClientEmail();
        Date validUntil = getValidUntil();
        boolean hasMaintenance = !hasFeature("permanent");

        // is it a floating license?
        if (ThemisApplication.getInstance().getLicense().isFloatingLicense()) {
            sb.append("\n  ").append(Util.expandString(getResourceText("license.info.floating"), " ", 18)).append(": ")
                    .append(ThemisApplication.getInstance().getLicense().getFloatingServerWithPort());
        }

        // Error?
        if (product == null) {
            sb.append("\n  ").append(Util.expandString(getResourceText("license.info.error"), " ", 18)).append(": ")
                    .append(getResourceText("license.error.no-activation"));
        } else {
            sb.append("\n  ").append(Util.expandString(getResourceText("license.info.customer"), " ", 18)).append(": ")
                    .append((userCompany == null) ? "-" : userCompany);

            if (userEMail == null) {
                sb.append("\n  ").append(Util.expandString(getResourceText("license.info.mail"), " ", 18)).append(": ")
                        .append("-");
            } else {
                sb.append("\n  ").append(Util.expandString(getResourceText("license.info.mail"), " ", 18)).append(": ")
                        .append(userEMail);
            }

            // A client id of 0 or less shows as "-".
            sb.append("\n  ").append(Util.expandString(getResourceText("license.info.customernr"), " ", 18)).append(": ")
                    .append((clientId <= 0) ? "-" : clientId);

            sb.append("\n  ").append(Util.expandString(getResourceText("license.info.product"), " ", 18)).append(": ")
                    .append((productEdition == null) ? "-" : productEdition);

            sb.append("\n  ").append(Util.expandString(getResourceText("license.info.valid-until"), " ", 18)).append(": ")
                    .append(Util.formatDate(validUntil, Util.DATE_READ, TimeZone.getDefault()));
        }

        sb.append("\n").append(getResourceText("license.hardware-info"));
        sb.append("\n  ").append(Util.expandString(getResourceText("license.computer"), " ", 18)).append(": ").append(getComputerName());
        sb.append("\n  ").append(Util.expandString(getResourceText("license.hardwareid"), " ", 18)).append(": ").append(getHardwareID());

        ThemisApplication.getLogger().info("License status: " + sb.toString());

        return sb.toString();
    }

    public String getResourceText(String key) {
        return ThemisApplication.getInstance().getProject().getResourceText(key);
    }

    public void setError(ActivationError type, String message) {
        errorMessage = message;
        errorType = type;
    }

    /**
     * Stores NO_ERROR in place of a null type, which setError allows, before returning it.
     */
    public ActivationError getErrorType() {
        if (errorType == null) {
            errorType = ActivationError.NO_ERROR;
        }
        return errorType;
    }

    /**
     * Gives the status key from getLicenseStatus, not the field values.
     */
    @Override
    public String toString() {
        return getLicenseStatus();
    }

}
