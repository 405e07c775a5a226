/*
 * Abstract license manager built on License4j. It validates either a license key or a floating
 * license, activates it on a remote server with a hardware identifier that a subclass supplies,
 * and stores or deletes it through subclass hooks. From the license text it works out a numeric
 * license level (NONE, VIEWER, SPECIALAPPLICATION or FULL) and a map of signed feature flags.
 * initLicense loads the stored license and activates it again when it is near expiry, expired or
 * still needs activation. Each activation ends in updateL4jLicenseDetails, which rebuilds the
 * cached values read by the query methods and the static action gates; floating licenses are not
 * saved but rechecked by a timer.
 */
package at.grid.themis.ontology.license;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.util.Util;

import com.license4j.ActivationStatus;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

public abstract class ThemisLicense
{
	/**
	 * Minimum product version a license must carry: updateL4jLicenseDetails treats any license
	 * whose product version is below this value as outdated.
	 */
	public final static float VERSION = 5.3f; // aktuelle Version
	public final static int APP_MAX_PLANS = 15;
	public final static int APP_MAX_FOTOS = 1;
	public static final String INTERNAL_STRING_DESKTOP = "1483631478408";
	public static final String PRODUCT_BFA_BRANDSCHUTZBUCH = "Brandschutzbuch";
	public static final String PRODUCT_VDS_ARBEITSSICHERHEIT = "VdS-Arbeitssicherheit";
	public static final String PRODUCT_TEST_ZIP = "ZIP-TEST";
	/**
	 * Key handed to License4j to check the signature of license keys and license texts;
	 * getPublicKey returns it and subclasses may override that.
	 */
	public static final String publicKey ="30819f300d06092a864886f70d010101050003818d003081893032301006072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e00047ef315bbf91c28c779c5b0f82c4dc5edf392703803a3de98dd5c8285G02818100ce28f1d2ed7bc8ee923bba28737eb3451a351fb9b44528a4c64dcd47798903f20ec40927b9194fbd9f80ce6ac01b22b488eb6966c86719ceaa1387edf1debf831bcdcce46f492520433de97ba1ae91fb129c7aee88182c55053df5b3c097871503RSA4102413SHA512withRSA30428ba0bd3c6a2d49aede773d9813464a27720382040de0cbc2d591911f5a790203010001";
	protected int floatingPortnumber = 0;
	private String activationServerAddr = "https://license.example/algas/autoactivate";
	private String deactivationServerAddr = "https://license.example/algas/autodeactivate";
	private String validationServerAddr = "https://license.example/algas/validateobk";
	private String modificationServerAddr = "https://license.example/algas/autoactivate";
	private String generationServerAddr = "https://license.example/algas/generate/xxxxxxx";
	protected String licenseKey = null;
	public final static String productID = "1097-THEMIS";
	private static final int clientIDDemoLicense = 0;
	public final static String VIEWER_KEY = "XXXXX-XXXXX-XXXXX-XXXXX-XXXXX";
	protected License license;
	/**
	 * Signed custom features from the license text, such as "clientid", "server" and "deactivate".
	 * updateL4jLicenseDetails clears the map and then replaces it with the map from the license
	 * text.
	 */
	HashMap<String, String> customSignedFeatures = new HashMap<String, String>();
	String productEdition = null;
	/**
	 * Level worked out from the license itself; -1 (NONE) until updateL4jLicenseDetails finds an
	 * activated, valid and recognised edition.
	 */
	int licenseLevel = -1;
	/**
	 * Per-project override; values of 0 or more take precedence over licenseLevel in
	 * getLicenseLevel, and -1 means no override.
	 */
	int projectLicenseLevel = -1;
	float productVersion = 0;
	long lastCheckTime = 0;
	Date expiryDate = null;
	/**
	 * Reentrancy guard: updateL4jLicenseDetails can call activateLicense, which calls
	 * updateL4jLicenseDetails again, and this flag makes that inner call return at once.
	 */
	private boolean updateLicenseDetailsRunning = false;
	Timer floatingLicenseCheckTimer = null;
	protected ThemisApplication app;

	/**
	 * Levels are ordered numerically (-1 < 0 < 5 < 10), and the isLessThan... checks depend on
	 * that order.
	 */
	public final static int NONE = -1;
	public final static int VIEWER = 0;
	public final static int SPECIALAPPLICATION = 5;
	public final static int FULL = 10;
	protected File licensefile;
	private ValidationStatus validationStatus;

	private String[] validModules = { "server", "deactivate" };

	/**
	 * Does nothing, so app and license stay null until a subclass calls initLicense.
	 */
	public ThemisLicense(){
		
	}
	public ThemisLicense(ThemisApplication app)
	{
		initLicense(app);
	}
	
	/**
	 * Order matters: the stored license must be loaded through the subclass hook before the expiry
	 * and status checks below can see it.
	 */
	protected void initLicense(ThemisApplication app){

		this.app = app;
		app.setThemisLicense(this);
		loadL4jLicense();
		
		// The window is 1000*60*60*24*5 = 432,000,000 ms. For example, an expiry in 3 days leaves
		// 259,200,000 ms, which is below the window, so the license is activated again; an expiry
		// date already in the past gives a negative difference and also triggers it.
		if (expiryDate != null && (expiryDate.getTime() - (new Date()).getTime()) < 1000L*60*60*24*5) { // 5 Tage
			// automatically re-activate license
			activateLicense();
		}
		
		// A second pass on the loaded license: a valid license that still needs activation, or an
		// expired one, is sent through activateLicense; any other status leaves the license as
		// loaded.
		if(getL4jLicense() != null){
			ValidationStatus validationStatus = getL4jLicense().getValidationStatus();
			ActivationStatus activationStatus = getL4jLicense().getActivationStatus();
			switch (validationStatus)
			{
			case LICENSE_VALID:
				switch (activationStatus)
				{
				case ACTIVATION_REQUIRED:
					activateLicense();
					break;
				default:
					break;
	
				}
				break;
			case LICENSE_EXPIRED:
				activateLicense();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Case-insensitive truthy values are "yes", "ok", "ja" and "true", while "1" must match
	 * exactly. A missing feature gives null and so false, and so does "0" or "no".
	 */
	public boolean hasModule(String mod)
	{
		checkLicenseAfterTime();
		String feature = customSignedFeatures.get(mod);
		return "1".equals(feature) || "yes".equalsIgnoreCase(feature) || "ok".equalsIgnoreCase(feature) || "ja".equalsIgnoreCase(feature) || "true".equalsIgnoreCase(feature);
	}

	/**
	 * Returns NONE when the application has no license object. Otherwise a project override wins:
	 * a project set to VIEWER (0) under a FULL license reports 0.
	 */
	public static int getLicenseLevel(ThemisApplication app)
	{
		if(app.getLicense() == null){
			return NONE;
		}
		app.getLicense().checkLicenseAfterTime();
		if (app.getLicense().projectLicenseLevel >= 0) return app.getLicense().projectLicenseLevel;
		return app.getLicense().licenseLevel;
	}

	/**
	 * Callers pass trigger=false while changing several settings at once, so that LICENSE_CHANGED
	 * is sent only when they ask for it.
	 */
	public void setProjectLicenseLevel(int level, boolean trigger)
	{
		projectLicenseLevel = level;
		if (trigger) ThemisApplication.getInstance().getActionProvider().invokeAction(ThemisAction.LICENSE_CHANGED);
	}

	/**
	 * Has no effect when no override is set. Otherwise it drops the override and, if a project is
	 * open, writes FULL back into the project's "license.level" property.
	 */
	public void clearProjectLicenseLevel(boolean trigger)
	{
		if (!hasProjectLicenseLevel()) return;

		projectLicenseLevel = -1;
		if (ThemisApplication.getInstance().getProject().isOpen())
		{
			ThemisApplication.getInstance().getProject().setProjectProperty("license.level", Integer.toString(ThemisLicense.FULL));
		}

		if (trigger) ThemisApplication.getInstance().getActionProvider().invokeAction(ThemisAction.LICENSE_CHANGED);
	}

	public boolean hasProjectLicenseLevel()
	{
		return (projectLicenseLevel >= 0);
	}

	/**
	 * Depends on the cached licenseLevel, so it returns false until updateL4jLicenseDetails has
	 * accepted the license, even if License4j reports the activation as completed.
	 */
	public boolean isActivated()
	{
		checkLicenseAfterTime();
		if (license == null) return false;
		if (licenseLevel < 0) return false; // not activated
		ActivationStatus activationStatus = license.getActivationStatus();
		return ActivationStatus.ACTIVATION_COMPLETED.equals(activationStatus) || ActivationStatus.ACTIVATION_NOT_REQUIRED.equals(activationStatus);
	}

	/**
	 * Compared as floats against VERSION; subclasses may override this to accept other versions.
	 */
	protected boolean checkProductVersion(float v) { return (v >= VERSION); }

	public boolean isValid()
	{
		checkLicenseAfterTime();
		if (license == null) return false;
		ValidationStatus validationStatus = license.getValidationStatus();
		return ValidationStatus.LICENSE_VALID.equals(validationStatus);
	}

	/**
	 * A license text with no maintenance expiry date counts as having maintenance. Because the
	 * test is "not before now", a date equal to the current moment still passes.
	 */
	public boolean hasMaintenance()
	{
		checkLicenseAfterTime();
		if (license == null) return false;
		LicenseText licenseText = license.getLicenseText();
		if (licenseText == null) return false;
		Date expiryDate = licenseText.getLicenseMaintenanceExpireDate();
		if (expiryDate == null) return true;
		return ! expiryDate.before(new Date());
	}

	@Deprecated
	public static boolean isBrandschutzbuch(ThemisApplication app)
	{
		return isSpecialApplication(app);
	}

	public static boolean isSpecialApplication(ThemisApplication app)
	{
		return getLicenseLevel(app) == SPECIALAPPLICATION;
	}

	public static boolean isLessThanSpecialApplication(ThemisApplication app)
	{
		return getLicenseLevel(app) < SPECIALAPPLICATION;
	}

	/**
	 * Always returns false whatever the license; note that updateL4jLicenseDetails maps the
	 * "smartTHEMIS" edition to FULL.
	 */
	public static boolean isSmartTHEMIS(ThemisApplication app)
	{
		return false;
	}

	public static boolean isViewer(ThemisApplication app)
	{
		return getLicenseLevel(app) == VIEWER;
	}

	public static boolean isProfessional(ThemisApplication app)
	{
		return getLicenseLevel(app) == FULL;
	}

	public static boolean isLessThanProfessional(ThemisApplication app)
	{
		int level = getLicenseLevel(app);
		return level < FULL;
	}

	/**
	 * Uses activation status only, not the level or any project override.
	 */
	public static boolean noLicense(ThemisApplication app)
	{
		return ! app.getLicense().isActivated();
	}

	public String getClientID()
	{
		// Read from the cached feature map, so it is null until updateL4jLicenseDetails has loaded
		// a license text.
		return customSignedFeatures.get("clientid");
	}

	/** erzwingt ein offenes Projekt vor dem Aufruf einer Aktion
	 * @return true wenn kein Projekt offen und andernfalls false
	 */
	public static boolean isActionDeniedForNoProject(ThemisApplication app)
	{
		// Returns false as soon as an open project exists; in every other case it shows a warning
		// and reports the action as denied.
		if (app.getProject() != null && app.getProject().isOpen()) return false;
		app.getDialog().showWarningDialog(
				app.getProject().getResourceText("app.core.text.noproject", app.getLocale()));
		return true;
	}

	/** erzwingt eine Lizenz vor dem Aufruf einer Aktion
	 * @return true wenn keine Lizenz und andernfalls false
	 */
	public static boolean isActionDeniedWithoutLicense(ThemisApplication app)
	{
		// The gates below share one pattern: show an error dialog and return true, so the caller
		// can abort the action at once.
		if (!app.getLicense().isActivated())
		{
			app.getDialog().showErrorDialog(
					app.getProject().getResourceText("license.no-license", app.getLocale()));
			return true;
		}
		return false;
	}

	/** erzwingt eine Lizenz, die kein Viewer ist
	 * @return true wenn keine Lizenz oder Viewer und andernfalls false
	 */
	public static boolean isActionDeniedForViewer(ThemisApplication app)
	{
		// Checked in order: no activation first, then the viewer level, and each case gets its own
		// message key.
		if (!app.getLicense().isActivated())
		{
			app.getDialog().showErrorDialog(
					app.getProject().getResourceText("license.no-license", app.getLocale()));
			return true;
		}
		if (isViewer(app))
		{
			app.getDialog().showErrorDialog(
					app.getProject().getResourceText("license.not-for-viewer", app.getLocale()));
			return true;
		}
		return false;
	}

	/** fuer Aktionen, welche bei BshBuch nicht funktionieren duerfen
	 * @return true wenn keine Lizenz oder Brandschutzbuch und andernfalls false
	 */
	public static boolean isActionDeniedForBSbuch(ThemisApplication app)
	{
		if (!app.getLicense().isActivated())
		{
			app.getDialog().showErrorDialog(
					app.getProject().getResourceText("license.no-license", app.getLocale()));
			return true;
		}
		// Uses the effective level, so a project override to SPECIALAPPLICATION also blocks the
		// action here.
		if (isSpecialApplication(app))  // Brandschutzbuch
		{
			app.getDialog().showErrorDialog(
					app.getProject().getResourceText("license.not-for-bsbuch", app.getLocale()));
			return true;
		}
		return false;
	}

	/** erzwingt eine besondere Behandlung
	 * @return true wenn keine Lizenz, Viewer oder Brandschutzbuch mit erfuellter Bedingung und andernfalls false
	 */
	public static boolean isActionLimitedForBSbuch(ThemisApplication app, boolean condition, String msg)
	{
		if (!app.getLicense().isActivated())
		{
			app.getDialog().showErrorDialog(
					app.getProject().getResourceText("license.no-license", app.getLocale()));
			return true;
		}
		if (isViewer(app))
		{
			app.getDialog().showErrorDialog(
					app.getProject().getResourceText("license.not-for-viewer", app.getLocale()));
			return true;
		}
		if (isSpecialApplication(app) && condition)  // Brandschutzbuch
		{
			if (msg != null) app.getDialog().showErrorDialog(
					app.getProject().getResourceText(msg, app.getLocale()));
			else
				app.getDialog().showErrorDialog(
						app.getProject().getResourceText("license.not-for-bsbuch", app.getLocale()));
			return true;
		}
		return false;
	}

	public License getL4jLicense()
	{
		return this.license;
	}

	public void setLicenseKey(String key)
	{
		this.licenseKey = key;
	}

	public String getLicenseKey()
	{
		return this.licenseKey;
	}

	public String getProductEdition()
	{
		return productEdition;
	}

	public String getProductId()
	{
		return productID;
	}

	/**
	 * Recognises test licenses only by the edition suffix "Testlizenz".
	 */
	public boolean isTestLicense()
	{
		return productEdition != null && productEdition.endsWith("Testlizenz");
	}

	/**
	 * With no application the key itself becomes the label: "license.mail" turns into "mail",
	 * since every "license." is removed.
	 */
	public String getResourceText(String key)
	{
		if (this.app != null)
		{
			return this.app.getProject().getResourceText(key);
		}
		else
		{
			return key.replace("license.", "");
		}
	}

	/**
	 * Builds the multi-line status report shown to users and writes it to the project log when an
	 * application exists. The current time uses the application's time zone, while the expiry and
	 * maintenance dates use the JVM default zone.
	 */
	public String displayLicenseStatus()
	{
		TimeZone z = app == null ? TimeZone.getDefault() : app.getTimeZone();
		StringBuilder sb = new StringBuilder();
		LicenseText licenseText = null;
		if (license != null)
		{
			licenseText = license.getLicenseText();
		}

		sb.append(getResourceText("license.date-time")).append(":");
		sb.append("\n  ").append(Util.formatDate(new Date(), Util.DATETIME_READ, z));
		sb.append("\n").append(getResourceText("license.information")).append(":");
		if (licenseText != null)
		{
			String productEdition = licenseText.getLicenseValidProductEdition();
			// The return values of these getters are not used; only the values stored in locals go
			// into the report.
			licenseText.getLicenseValidProductVersion();
			String clientId = licenseText.getCustomSignedFeature("clientid");
			String moduleServer = licenseText.getCustomSignedFeature("server");
			licenseText.getLicenseValidProductID();
			licenseText.getUserFullName();
			String userCompany = licenseText.getUserCompany();
			String userEMail = licenseText.getUserEMail();
			sb.append("\n  ").append(getResourceText("license.customer")).append(":       ").append(userCompany == null ? "-" : userCompany);
			sb.append("\n  ").append(getResourceText("license.mail")).append(":      ").append(userEMail == null ? "-" : userEMail);
			sb.append("\n  ").append(getResourceText("license.customernr")).append(":    ").append(clientId == null ? "-" : clientId);
			sb.append("\n  ").append(getResourceText("license.product")).append(":     ").append(productEdition == null ? "-" : productEdition);
			sb.append("\n  ").append(getResourceText("license.server")).append(":     ").append(moduleServer == null ? "-" : moduleServer);
			sb.append("\n  ").append(getResourceText("license.valid-until")).append(":  ").append(Util.formatDate(licenseText.getLicenseExpireDate(), Util.DATE_READ, TimeZone.getDefault()));
			sb.append("\n  ").append(getResourceText("license.updates-until")).append(": ").append(Util.formatDate(licenseText.getLicenseMaintenanceExpireDate(), Util.DATE_READ, TimeZone.getDefault()));
		}
		else
		{
			// With no license text, the report shows the validation status, or "Keine Lizenz" when
			// no license object exists at all.
			String licenseInfo = license == null ? "Keine Lizenz" : license.getValidationStatus().toString();
			sb.append("\n  ").append(getResourceText("license.no-license-info")).append(":  ").append(licenseInfo);
		}
		sb.append("\n").append(getResourceText("license.status")).append(": ");
		sb.append("\n  ").append(getResourceText("license.validation")).append(": ").append(license != null ? license.getValidationStatus() : "-");
		sb.append("\n  ").append(getResourceText("license.activation")).append(": ").append(license != null ? license.getActivationStatus() : "-");
		sb.append("\n").append(getResourceText("license.hardware-info")).append(": ");
		sb.append("\n  ").append(getResourceText("license.computer")).append(":    ").append(getHostname());
		sb.append("\n  ").append(getResourceText("license.hardwareid")).append(": ").append(getHardwareId());
		if (app != null) app.getProject().getLogger().info("License status: " + sb.toString());
		return sb.toString();
	}
	/**
	 * The configured value is "host" or "host:port"; for example "srv:15000" yields "srv" here.
	 */
	public String getFloatingServer(){
		String floatingServer = ThemisApplication.getInstance().getConfiguration("license.floating-server");
		String []serverAndPort = floatingServer.split(":");

		return serverAndPort[0];
	}
	/**
	 * Returns 0 when no port part is given. A port part that is not numeric makes Integer.parseInt
	 * throw NumberFormatException.
	 */
	public int getFloatingServerPort(){
		String floatingServer = ThemisApplication.getInstance().getConfiguration("license.floating-server");
		String []serverAndPort = floatingServer.split(":");
		
		if(serverAndPort.length > 1){
			return Integer.parseInt(serverAndPort[1]);
		}
		
		return 0;
	}
	/**
	 * For floating licenses this tests whether the host can be reached with
	 * InetAddress.isReachable and a 2000 ms timeout. Otherwise it opens an HTTPS connection to the
	 * activation address and reads one line. Any failure is logged and gives false.
	 */
	public boolean checkConnectionToLicenseServer(){
		
		if(isFloatingLicense()){
			String floatingServer = getFloatingServer();
			try
			{
				InetAddress in = InetAddress.getByName(floatingServer);
				return in.isReachable(2000);
			}
			catch (UnknownHostException ex)
			{
	
				app.getProject().getLogger().severe("Error, unknown host for floating server: "+floatingServer+": " +ex.getMessage());
				return false;
			} catch (IOException ex){
				app.getProject().getLogger().severe("Error, cannot acces floating server '"+floatingServer+"' using a standard ping: " +ex.getMessage());
				return false;
			}
		} else {
			
			try 
			{
				URL u = new URL(activationServerAddr);
				HttpsURLConnection con = (HttpsURLConnection) u.openConnection();
				BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
				br.readLine();
				con.disconnect();
				return true;
			}
			
			catch (MalformedURLException ex)
			{
				app.getProject().getLogger().severe("Error in activation server address: "+activationServerAddr+": " +ex.getMessage());
				return false;
			}
			catch (IOException ex)
			{
					app.getProject().getLogger().severe("No access to activation server: " +ex.getMessage());
					
					
					return false;
	
			}
		}
	}
	
	/**
	 * Activates with the fixed viewer key, which replaces the current licenseKey only for this
	 * call, and then reports whether the effective level is now VIEWER.
	 */
	public boolean activateViewer(){
		
		activateLicense(VIEWER_KEY);
		
		return isViewer(ThemisApplication.getInstance());
	}
	

	/**
	 * For floating licenses this runs a full validation round trip and then inspects the status
	 * field that activateLicense stores. Non-floating licenses always give false.
	 */
	public boolean allLicensesInUse(){
		if(isFloatingLicense()){
			activateLicense();
			return (validationStatus.equals(ValidationStatus.FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE));
		}
		return false;
	}
	
	public void activateLicense()
	{
		
		activateLicense(licenseKey);
	}
	/**
	 * Non-floating: deactivate(false) first releases the current activation on the server and
	 * deletes the stored license without refreshing details, so the new key starts clean.
	 */
	public void activateLicense(String licKey)
	{
		if (!isFloatingLicense())
		{
			deactivate(false);
		}

		
		
		com.license4j.ActivationStatus activationStatus;
ThemisApplication.getInstance().getProject().getLogger().info("Activating license using license key ...");
		// The key is validated offline, or a seat is requested from the floating server; the
		// resulting status decides whether server activation follows.
		license = this.validateKey(licKey);
		validationStatus = license.getValidationStatus();
		if(validationStatus.equals(ValidationStatus.FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE)){
			validationStatus = ValidationStatus.FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE;
		}
		activationStatus = license.getActivationStatus();

		ThemisApplication.getInstance().getProject().getLogger().info("Validation status is "+validationStatus.toString());
		if(activationStatus != null){
			ThemisApplication.getInstance().getProject().getLogger().info("Activation status is "+activationStatus.toString());
		} else
		{
			ThemisApplication.getInstance().getProject().getLogger().info("Activation status is NULL ... license cannot be activated");
		}
		
		
		ThemisApplication.getInstance().getProject().getLogger().info("Activating license ... ");
		// Only a valid license that needs activation is sent to the activation server, bound to
		// the hardware identifier that the subclass supplies.
		if(	validationStatus.equals(ValidationStatus.LICENSE_VALID)	&&
				!activationStatus.equals(ActivationStatus.ACTIVATION_NOT_REQUIRED))
		{
			license = LicenseValidator.autoActivateWithCustomHardwareID(license, activationServerAddr, getHardwareId());
			validationStatus = license.getValidationStatus();
		}

		// log license status
		displayLicenseStatus();

		// Only non-floating licenses are persisted, through the subclass hook, so they can be
		// reloaded by loadL4jLicense.
		if (!isFloatingLicense())  // floating license are not saved
		{
			saveL4jLicense();
		}

		// refresh internal content
		updateL4jLicenseDetails();
		
		ThemisApplication.getInstance().getProject().getLogger().info("... done activating license");
		
		// One timer per instance: it runs at once and then every 300,000 ms, checking the floating
		// license again. As long as a timer exists, the ticks reach this branch and do not start a
		// second one.
		if(isFloatingLicense()){
			if(floatingLicenseCheckTimer == null){
				floatingLicenseCheckTimer = new Timer();
				floatingLicenseCheckTimer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						// In floating mode the key argument is not used by validateKey, so passing
						// null still requests a seat from the floating server.
						ThemisLicense.this.activateLicense(null);
						// As soon as a check fails, the timer stops and the licenseChanged hook
						// lets a subclass react.
						if(!validationStatus.equals(ValidationStatus.LICENSE_VALID)){
							floatingLicenseCheckTimer.cancel();
							floatingLicenseCheckTimer = null;
							licenseChanged();
						}
					}
				}, 0, 5L*60L*1000L); // every five minutes
			}
		} else if(floatingLicenseCheckTimer != null){
				floatingLicenseCheckTimer.cancel();
				floatingLicenseCheckTimer = null;
		}
	}

	// override this method to react when a floating license is no longer valid

	protected void licenseChanged()
	{

	}

	public License validateKey()
	{
	
		
		return validateKey(licenseKey);
	}
	/**
	 * In floating mode any seat this instance holds is released before a new one is requested, and
	 * licKey is not used. Otherwise the key is checked against the public key and the subclass's
	 * internal string.
	 */
	public License validateKey(String licKey)
	{
		ThemisApplication.getInstance().getProject().getLogger().info("Validating license using license key ...");
		String pkey = getPublicKey();
		String intStr = getInternalString();
		getProductId();
		
		License validate = null;
		
		if(ThemisApplication.getInstance().isFloatingLicense()){
			if(license != null){
				license.releaseFloatingLicense();	
			}
			validate = LicenseValidator.validateFloatingLicenseText(getPublicKey(),getProductId(),null,null,ThemisApplication.getInstance().getFloatingLicenseServer(), new FloatingLicenseHandler(),"");
		} else {
			validate = LicenseValidator.validate(licKey, pkey, intStr, null, null, 0);
		}
		
ThemisApplication.getInstance().getProject().getLogger().info("... done validating license");
		
		return validate;
	}

	/**
	 * Validates a full license text rather than a key, checking it against this machine's hardware
	 * identifier from the subclass.
	 */
	protected License validateText(String licenseString)
	{
		return LicenseValidator.validateWithCustomHardwareID(licenseString, getPublicKey(), getProductId(), null, null, getHardwareId(), null, null);
	}

	private void checkLicenseAfterTime()
	{
		// no periodic re-check
	}

	/**
	 * Deactivation needs the signed "deactivate" feature, which is checked with the same truthy
	 * values as hasModule.
	 */
	public boolean isDeactivationAllowed()
	{
		return hasModule("deactivate");
	}

	public void deactivate()
	{
		deactivate(true);
	}

	/**
	 * Does nothing without a license. A floating license returns its seat, while a node-locked
	 * license is deactivated on the server, and the stored copy is deleted in both cases.
	 * activateLicense passes false because it refreshes details itself afterwards.
	 */
	public void deactivate(boolean updateDetails)
	{
		if (license == null) return;

		if (ThemisApplication.getInstance().isFloatingLicense())
		{
			ThemisApplication.getInstance().getProject().getLogger().info("Deactivating ... releasing floating license");
			license.releaseFloatingLicense();
		} else
		{
			ThemisApplication.getInstance().getProject().getLogger().info("Deactivating license");
			license = LicenseValidator.autoDeactivate(license, deactivationServerAddr);
		}
		deleteL4jLicense();

		if (updateDetails)
		{
			updateL4jLicenseDetails();
			displayLicenseStatus();
		}
	}

	public boolean isFloatingLicense()
	{
		return ThemisApplication.getInstance().isFloatingLicense();
	}

	public void releaseFloatingLicense()
	{
		if (license != null)
		{
			
			license.releaseFloatingLicense();
		}
	}

	/**
	 * A license whose signed "clientid" is "0" (clientIDDemoLicense) counts as a demo license.
	 */
	public static boolean isDemoLicense(ThemisApplication app)
	{
		if (app.getLicense() == null) return false;
		ThemisLicense lic = app.getLicense();
		if (lic == null) return false;
		License license = lic.getL4jLicense();
		LicenseText licenseText = license.getLicenseText();
		if (licenseText == null) return false;
		String clientID = licenseText.getCustomSignedFeature("clientid");
		if (clientID != null && clientID.equals(Integer.toString(clientIDDemoLicense))) return true;
		return false;
	}

	public String getHardwareIdentifier()
	{
		return this.getHardwareId();
	}

	protected abstract String getHardwareId();

	/**
	 * Gives "Unknown" when the local host name cannot be resolved.
	 */
	public String getHostname()
	{
		String hostname = "Unknown";
		try
		{
			InetAddress addr;
			addr = InetAddress.getLocalHost();
			hostname = addr.getHostName();
		}
		catch (UnknownHostException ex)
		{
		}
		return hostname;
	}

	public String getComputerInfo()
	{
		return "\n  Computer:    "+getHostname() +"\n  Hardware-ID: " +getHardwareId();
	}

	public abstract String getInternalString();

	public String getPublicKey()
	{

		return publicKey;
	}

	/**
	 * Persists the license string of the current license, so a license object must exist before
	 * this is called.
	 */
	public boolean saveL4jLicense()
	{
		return this.saveL4jLicense(this.license.getLicenseString());
	}

	public abstract boolean saveL4jLicense(String licenseString);

	public abstract void deleteL4jLicense();

	public abstract void loadL4jLicense();
	
	/**
	 * All derived fields are reset first, so every early exit or failed check below leaves the
	 * level at NONE and the feature map empty.
	 */
	public void updateL4jLicenseDetails()
	{
		if (updateLicenseDetailsRunning) return;
		
		updateLicenseDetailsRunning = true;

		customSignedFeatures.clear();
		productEdition = null;
		productVersion = 0;
		licenseLevel = NONE;
		expiryDate = null;
		if (license == null)
		{
			updateLicenseDetailsRunning = false;
			if (floatingLicenseCheckTimer != null)
			{
				floatingLicenseCheckTimer.cancel();
			}
			floatingLicenseCheckTimer = null;
			return;
		}
		
		ValidationStatus validationStatus = license.getValidationStatus();
		ActivationStatus activationStatus = license.getActivationStatus();

		// May activate through activateLicense. The guard stops the nested refresh, the license
		// text below is read from the updated license field, and the two local statuses keep the
		// values read before the call.
		if (activationStatus == ActivationStatus.ACTIVATION_REQUIRED)
		{
			activateLicense();
		}

		LicenseText licenseText = license.getLicenseText();
		if (licenseText == null)
		{
			updateLicenseDetailsRunning = false;
			if (floatingLicenseCheckTimer != null)
			{
				floatingLicenseCheckTimer.cancel();
			}
			floatingLicenseCheckTimer = null;
			return;
		}

		customSignedFeatures = licenseText.getCustomSignedFeatures();

		productEdition = license.getLicenseText().getLicenseValidProductEdition();
		String productVersionString = licenseText.getLicenseValidProductVersion();
		// An absent version counts as 0, which is always outdated. A version string that is not
		// numeric makes Float.parseFloat throw.
		productVersion = productVersionString == null ? 0 : Float.parseFloat(productVersionString);
		expiryDate = licenseText.getLicenseExpireDate();

		// Checks run in a fixed order: activation, version, validity, then edition. The first one
		// that fails sets NONE and stops the floating timer.
		if (!license.isActivationCompleted() && license.isActivationRequired())
		{
			/* not activated! */
			licenseLevel = NONE;
			if (floatingLicenseCheckTimer != null)
			{
				floatingLicenseCheckTimer.cancel();
			}
			floatingLicenseCheckTimer = null;
		}
		else if (!checkProductVersion(productVersion))
		{
			/* outdated! */
			license = null;
			licenseLevel = NONE;
			if (floatingLicenseCheckTimer != null)
			{
				floatingLicenseCheckTimer.cancel();
			}
			floatingLicenseCheckTimer = null;
		}
		else if (!ValidationStatus.LICENSE_VALID.equals(validationStatus))
		{
			/* not valid! */
			licenseLevel = NONE;
			if (floatingLicenseCheckTimer != null)
			{
				floatingLicenseCheckTimer.cancel();
			}
			floatingLicenseCheckTimer = null;
		}
		else if (productEdition == null)
		{
			/* no product! */
			licenseLevel = NONE;
			if (floatingLicenseCheckTimer != null)
			{
				floatingLicenseCheckTimer.cancel();
			}
			floatingLicenseCheckTimer = null;
		}
		else if (productEdition.startsWith("Vollversion"))
		{
			/* full themis! */
			licenseLevel = FULL;
		}
		else if ("smartTHEMIS".equals(productEdition))
		{
			/* smartThemis; */
			licenseLevel = FULL;
		}
		else if (productEdition.startsWith("Brandschutzbuch"))
		{
			/* Brandschutzbuch */
			licenseLevel = SPECIALAPPLICATION;
		}
		else if (productEdition.toLowerCase().startsWith("app_"))
		{
			/* app */
			licenseLevel = SPECIALAPPLICATION;
		}
		else if ("Viewer".equals(productEdition))
		{
			/* viewer only */
			licenseLevel = VIEWER;
		}
		// Cleared on the normal path as well, so the next activation can refresh the details
		// again.
		updateLicenseDetailsRunning = false;
		
	}

}
