/*
 * Decides which license the desktop application runs under and answers level and feature checks
 * for the rest of the program. For a local license, the stored key is sent with hardware ID and
 * host name to the activation service as an AES-encrypted JSON request; the decrypted reply fills
 * the shared LicenseDetails object, which is then written back to file. When a floating server is
 * configured, license4j floating validation is used instead, and a background timer repeats it.
 * The static helpers read the level of the application's current instance, and the action guards
 * show an error dialog before returning true to deny. Constructing with an application registers
 * this object with it and activates at once, so the instance, project, dialog and GUI manager must
 * already be reachable.
 */
package at.grid.themis.ontology.license;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.util.CryptoUtilites;
import at.grid.util.Util;

import com.license4j.HardwareID;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONObject;

public class ThemisLicense
{

	// logging in this class uses ThemisApplication.getLogger() since the
	// logger of a project may not be available yet

	public static final float VERSION = 6.3f;

	public static final int APP_MAX_PLANS = 15;
	public static final int APP_MAX_FOTOS = 1;

	public static final String PRODUCT_BFA_BRANDSCHUTZBUCH = "Brandschutzbuch";
	public static final String PRODUCT_VDS_ARBEITSSICHERHEIT = "VdS-Arbeitssicherheit";
	public static final String PRODUCT_TEST_ZIP = "ZIP-TEST";

	public static final String DEMO_LICENSE_KEY = "XXXXX-XXXXX-XXXXX-XXXXX-XXXXX";



	/**
	 * Only the enum names are used; the at-least and less-than helpers below treat FULL as also
	 * meeting APP.
	 */
	public enum LicenseLevel
	{
		NONE, APP, FULL
	}

	/**
	 * SERVER_ERROR is the only value this class sets, both for an unreachable server and for any
	 * exception during the request.
	 */
	public enum ActivationError
	{
		SERVER_ERROR, KEY_UNKOWN, ALL_IN_USE, OTHER, NO_ERROR
	}

	protected int floatingPortnumber = 0;

	/**
	 * The activation and deactivation addresses are this base, then the service base, then the
	 * endpoint path.
	 */
	private String licenseServerAddr = "https://license.vendor.example";
	private String serviceBase = "/themis";
	private String serviceBaseTest = "/themistest";

	private String serviceActivate = "/api/desktop/v2/license/activate";
	private String serviceDeactivate = "/api/desktop/v2/license/deactivate";

	/**
	 * Never read or written in this class.
	 */
	private boolean updateLicenseDetailsRunning = false;

	/**
	 * A daemon timer that exists only while a floating license is being re-validated; cancelled
	 * whenever a local license is activated or a floating one is released.
	 */
	Timer floatingLicenseCheckTimer = null;

	protected ThemisApplication app;

	/**
	 * Shared result of every activation path: filled from file, from the server reply or from the
	 * floating license text, and cleared on failure or deactivation.
	 */
	protected LicenseDetails license = new LicenseDetails();
	/**
	 * Non-null only while a floating license is held; every failed floating validation and every
	 * release sets it back to null.
	 */
	protected License licenseL4J = null;

	/**
	 * Cached after the first successful computation in getHardwareId.
	 */
	private String hardwareId = null;

	public ThemisLicense()
	{}

	public ThemisLicense(ThemisApplication app)
	{
		initLicense(app);
	}

	/**
	 * The order matters: the object must be registered with the application before activation,
	 * because activateLicense reaches it again through ThemisApplication.getInstance().
	 */
	private void initLicense(ThemisApplication app)
	{
		this.app = app;
		app.setThemisLicense(this);
		license.readLicenseKey();
		activateLicense();
	}

	/**
	 * A floating license keeps no local file, so nothing is deleted in that case.
	 */
	public void removeLicense()
	{
		if (!isFloatingLicense())
		{
			getLicenseDetails().deleteFile();
		}
	}

	/**
	 * Re-creates and re-reads the details if the field was set to null, so callers never receive
	 * null from here.
	 */
	public LicenseDetails getLicenseDetails()
	{
		if (license == null)
		{
			license = new LicenseDetails();
			license.readLicenseKey();
		}
		return license;
	}

	public int getClientID()
	{
		return license.getClientID();
	}

	public String getProductEdition()
	{
		return getLicenseDetails().getProduct();
	}

	public boolean hasFeature(String f)
	{
		// This hook is empty in this class; being protected, a subclass can override it to refresh
		// the license before the feature lookup.
		checkLicenseAfterTime();
		return getLicenseDetails().hasFeature(f);
	}

	public boolean hasLicense()
	{
		// Also true for a held floating license even when the stored level is NONE, so the guards
		// below can pass this check and still reject at the level check.
		return (hasFloatingLicense() || getLicenseDetails().getLicenseLevel() != LicenseLevel.NONE);
	}

	public boolean hasLicenseApp()
	{
		return getLicenseDetails().getLicenseLevel() == LicenseLevel.APP;
	}

	public boolean hasLicenseFull()
	{
		return getLicenseDetails().getLicenseLevel() == LicenseLevel.FULL;
	}

	public boolean hasMaintenance()
	{
		checkLicenseAfterTime();
		// Maintenance is inferred from the absence of the "permanent" feature, so a license
		// without any feature list counts as having maintenance.
		return !hasFeature("permanent");
	}

	public boolean isTestLicense()
	{
		return hasFeature("testlizenz");
	}

	/**
	 * simulates the license of a different client for testing
	 */
	public static boolean simulateClient = false;

	/**
	 * @return true if client ID equals 1097 (internal license)
	 */
	public boolean isInternalLicense()
	{
		// When the flag is set, the check answers false even for client ID 1097.
		if (simulateClient) // this is just for internal testing!
		{
			return false;
		}
		return getClientID() == 1097;
	}

	@Deprecated
	public static int getLicenseLevel(ThemisApplication app)
	{
		return app.getLicense().license.getLicenseLevelValue();
	}

	/**
	 * NONE always passes; APP passes for APP or FULL; FULL passes only for FULL. The default
	 * branch is not reached by any of the three constants.
	 */
	public static boolean isLicenseLevelAtLeast(LicenseLevel requiredLevel)
	{
		switch (requiredLevel)
		{
			case NONE:
				return true;

			case APP:
			{
				return (ThemisApplication.getInstance().getLicense().getLicenseDetails().getLicenseLevel() != LicenseLevel.NONE);
			}

			case FULL:
			{
				return (ThemisApplication.getInstance().getLicense().getLicenseDetails().getLicenseLevel() == LicenseLevel.FULL);
			}

			default:
				return false;

		}

	}

	/**
	 * The exact complement of isLicenseLevelAtLeast for each level; for example, with an APP
	 * license, asking about FULL gives true and asking about APP gives false.
	 */
	public static boolean isLicenseLevelLessThan(LicenseLevel level)
	{
		switch (level)
		{
			case NONE:
				return false;

			case APP:
				return (ThemisApplication.getInstance().getLicense().getLicenseDetails().getLicenseLevel() == LicenseLevel.NONE);

			case FULL:
				return (ThemisApplication.getInstance().getLicense().getLicenseDetails().getLicenseLevel() != LicenseLevel.FULL);

			default:
				return false;
		}
	}

	public static boolean isLicenseLevelExact(LicenseLevel requiredLevel)
	{
		// Unlike the two helpers above, this tolerates the application having no license object
		// yet and treats that as NONE.
		ThemisLicense lic = ThemisApplication.getInstance().getLicenseOrNull();
		LicenseLevel level;
		if (lic == null)
		{
			level = ThemisLicense.LicenseLevel.NONE;
		} else
		{
			level = lic.getLicenseDetails().getLicenseLevel();
		}

		switch (requiredLevel)
		{
			case NONE:
				return level == LicenseLevel.NONE;

			case APP:
				return level == LicenseLevel.APP;

			case FULL:
				return level == LicenseLevel.FULL;

			default:
				return false;
		}
	}

	/*
	 * Level checks of the 5.3 API (026), still used by the module parts. They read the same level
	 * as getLicenseLevel: 0 = no license/viewer, 5 = app (Brandschutzbuch), 10 = full version.
	 */
	public static boolean isSpecialApplication(ThemisApplication app)
	{
		// Compares the numeric level from getLicenseLevel, so it follows the same mapping as the
		// enum-based checks.
		return getLicenseLevel(app) == 5;
	}

	/**
	 * True for no license as well as viewer.
	 */
	public static boolean isLessThanSpecialApplication(ThemisApplication app)
	{
		return getLicenseLevel(app) < 5;
	}

	public static boolean isViewer(ThemisApplication app)
	{
		return getLicenseLevel(app) == 0;
	}

	public static boolean isProfessional(ThemisApplication app)
	{
		return getLicenseLevel(app) == 10;
	}

	public static boolean isLessThanProfessional(ThemisApplication app)
	{
		return getLicenseLevel(app) < 10;
	}

	public static boolean noLicense(ThemisApplication app)
	{
		return !app.getLicense().hasLicense();
	}

	/**
	 * Status text of the license (also written to the log), e.g. for support mails.
	 */
	public String displayLicenseStatus()
	{
		return getLicenseDetails().getLicenseStatusDescription();
	}

	public static boolean isActionDeniedForNoProject(ThemisApplication app)
	{
		// Shows the no-project warning and denies when there is no open project.
		if (app.getProject() == null || !app.getProject().isOpen())
		{
			app.getDialog().showWarningDialog(app.getProject().getResourceText("app.core.text.noproject",
					app.getLocale()));
			return true;
		}
		return false;
	}

	public static boolean isActionDeniedForViewer(ThemisApplication app)
	{
		if (!app.getLicense().hasLicense())
		{
			app.getDialog().showErrorDialog(
					app.getProject().getResourceText("license.no-license",
							app.getLocale()));

			return true;
		}
		return false;
	}

	public static boolean isActionDeniedForBSbuch(ThemisApplication app)
	{
		if (!app.getLicense().hasLicense())
		{
			app.getDialog().showErrorDialog(
					app.getProject().getResourceText("license.no-license",
							app.getLocale()));

			return true;
		}
		// Denies exactly the APP level; NONE cannot reach here unless a floating license made
		// hasLicense true.
		if (isLicenseLevelExact(ThemisLicense.LicenseLevel.APP))
		{
			app.getDialog().showErrorDialog(
					app.getProject().getResourceText(
							"license.not-for-bsbuch", app.getLocale()));
			return true;
		}
		return false;
	}

	/**
	 * Checks run in order: no license, then viewer level, then APP level only when limitDenied is
	 * set; a null msg falls back to the generic not-for-app resource key. Returns false to allow
	 * the action.
	 */
	public static boolean isActionLimitedForBSbuch(ThemisApplication app,
			boolean limitDenied, String msg)
	{
		if (!app.getLicense().hasLicense())
		{
			app.getDialog().showErrorDialog(
					app.getProject().getResourceText("license.no-license",
							app.getLocale()));
			return true;
		}
		if (isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE))
		{
			app.getDialog().showErrorDialog(
					app.getProject().getResourceText(
							"license.not-for-viewer", app.getLocale()));
			return true;
		}
		if (isLicenseLevelExact(ThemisLicense.LicenseLevel.APP) && limitDenied)
		{
			if (msg != null)
			{
				app.getDialog().showErrorDialog(
						app.getProject().getResourceText(
								msg, app.getLocale()));
			} else
			{
				app.getDialog().showErrorDialog(
						app.getProject().getResourceText(
								"license.not-for-bsbuch", app.getLocale()));
			}
			return true;
		}
		return false;
	}

	public boolean checkServerConnection()
	{
		// Floating mode pings only the host part of the configured server; local mode opens the
		// activation address over HTTPS and reads one line.
		if (isFloatingLicense())
		{
			String floatingServer = getFloatingServer();

			ThemisApplication.getLogger().fine(
					"Checking floating server connection at " + floatingServer);

			if (floatingServer == null)
			{
				return false;
			} else
			{
				try
				{
					InetAddress inet;
					inet = InetAddress.getByName(floatingServer);
					// InetAddress.isReachable waits at most 2000 ms and may be refused by
					// firewalls even when the license service itself is up.
					return inet.isReachable(2000);
				} catch (UnknownHostException ex)
				{
					ThemisApplication.getLogger().severe(
							"Error, unknown host for floating server: "
									+ floatingServer + ": " + ex.getMessage());
					return false;
				} catch (IOException ex)
				{
					ThemisApplication
							.getLogger()
							.severe(
									"Error, cannot acces floating server '"
											+ floatingServer
											+ "' using a standard ping: "
											+ ex.getMessage());
					return false;
				}
			}

		} else
		{
			try
			{
				URL u = new URL(getActivationAddress());

				ThemisApplication.getLogger().fine(
						"Checking license server connection at "
								+ u.toString());

				// The cast holds because the activation address is built on an https base; reading
				// a line forces the request to actually complete.
				HttpsURLConnection con = (HttpsURLConnection) u
						.openConnection();
				BufferedReader br = new BufferedReader(new InputStreamReader(
						con.getInputStream()));
				br.readLine();
				con.disconnect();
				return true;
			} catch (MalformedURLException ex)
			{
				ThemisApplication.getLogger().severe(
						"Error in activation server address: "
								+ getActivationAddress() + ": "
								+ ex.getMessage());
				return false;
			} catch (IOException ex)
			{
				ThemisApplication.getLogger().severe(
						"No access to activation server: " + ex.getMessage());
				return false;
			}
		}
	}

	public void activateLicense()
	{
		if (isFloatingLicense())
		{
			activateFloatingLicense();
		} else
		{
			// The key is read before the file is loaded, so the server is asked about the key
			// already held in memory.
			String licenseKey = getLicenseDetails().getLicenseKey();
			ThemisApplication.getLogger().info(
					"activating license using stored key");
			// Loading the stored file first and announcing the change means a previously saved
			// license stays in effect if the server call below fails.
			license.fromFile();

			ThemisApplication.getInstance().getActionProvider()
					.invokeAction(ThemisAction.LICENSE_CHANGED);

			// check license against the license server
			activateLicenseOnServer(licenseKey);

			// A server error is only logged; the data read from file is kept rather than cleared.
			if (license.getErrorType() == ActivationError.SERVER_ERROR)
			{
				ThemisApplication.getLogger().info(
						"server error " + license.getErrorMessage()
								+ " ... reading from file");
			}

			// Switching to a local license stops any periodic floating re-validation left over
			// from an earlier floating setup.
			if (floatingLicenseCheckTimer != null)
			{
				floatingLicenseCheckTimer.cancel();
				floatingLicenseCheckTimer = null;
			}
		}

		// The return value is ignored; the call is made for its logging of the status.
		getLicenseDetails().getLicenseStatusDescription();

		ThemisApplication.getInstance().getProject()
				.getLogger()
				.info("... done activating license");

		ThemisApplication.getInstance().getGUImanager().setTitle();
	}

	public void activateLicenseOnServer(String licenseKey)
	{
		// Clearing the floating server also resets the license type setting to 0, so a server
		// activation always switches the application to local licensing.
		setFloatingServer(null);

		if (license == null)
		{
			license = new LicenseDetails();
		}

		// No key means no license at all: the details are cleared and no request is sent.
		if (licenseKey == null)
		{
			license.clear();
			return;
		}

		// Only a connection to the server base address is tried; on failure the error is recorded
		// on the details and the existing data is left untouched.
		if (!isLicenseServerAvailable(licenseServerAddr))
		{
			license.setError(ActivationError.SERVER_ERROR,
					"Server not reachable");
			return;
		}

		try
		{

			String server = getActivationAddress();
			HttpPost httpPost = new HttpPost(server);

			ThemisApplication.getLogger().info(
					"activating license via " + server);

			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("licenseKey", licenseKey);
			jsonRequest.put("hardwareId", getHardwareId());
			jsonRequest.put("computerOs", "Windows");
			jsonRequest.put("computerName", getHostname());
			jsonRequest.put("internalString", "INTERNAL-STRING-PLACEHOLDER");
			jsonRequest.put("lang", ThemisApplication.getInstance()
					.getLocale().getLanguage());

			// request and response are AES encrypted
			String jsonString = jsonRequest.toString();
			// The whole JSON text is encrypted and sent as the raw request body; the reply is
			// expected in the same encrypted form.
			String crpyt = CryptoUtilites.encryptAes(jsonString);

			httpPost.setEntity(new StringEntity(crpyt));
			CloseableHttpClient client = HttpClients.createDefault();
			CloseableHttpResponse response = client.execute(httpPost);
			HttpEntity entity = response.getEntity();

			int bufferSize = 1024;
			char[] buffer = new char[bufferSize];
			StringBuilder out = new StringBuilder();
			Reader in = new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8);
			// Reads 1024 chars at a time until read returns -1 at end of stream; a 2500-char reply
			// takes three reads of 1024, 1024 and 452.
			for (int numRead; (numRead = in.read(buffer, 0, buffer.length)) > 0; )
			{
				out.append(buffer, 0, numRead);
			}

			String crpytResponse = out.toString();
			String responseAsString = CryptoUtilites.decryptAes(crpytResponse);

			// An empty or unparsable reply yields an empty JSON object, which fromJSON then has to
			// handle.
			JSONObject o = createJsonFromResonse(responseAsString);
			license.fromJSON(o);
			// The key is set after fromJSON so the stored key is the one sent, whatever the reply
			// holds, and only then is everything persisted.
			license.setLicenseKey(licenseKey);

			license.toFile();

		} catch (Exception ex)
		{
			license.setError(ActivationError.SERVER_ERROR,
					ex.getLocalizedMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Uses the same request shape and encryption as activation, but only reads the "deactivated"
	 * flag from the reply.
	 */
	public void deactivateLicenseOnServer(String licenseKey)
	{
		try
		{
			String server = getDeactivationAddress();
			HttpPost httpPost = new HttpPost(server);

			ThemisApplication.getLogger().info(
					"activating license via " + server);

			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("licenseKey", licenseKey);
			jsonRequest.put("hardwareId", getHardwareId());
			jsonRequest.put("computerOs", "Windows");
			jsonRequest.put("computerName", getHostname());
			jsonRequest.put("internalString", "INTERNAL-STRING-PLACEHOLDER");
			jsonRequest.put("lang", ThemisApplication.getInstance()
					.getLocale().getLanguage());

			String jsonString = jsonRequest.toString();
			String crpyt = CryptoUtilites.encryptAes(jsonString);

			httpPost.setEntity(new StringEntity(crpyt));
			CloseableHttpClient client = HttpClients.createDefault();
			CloseableHttpResponse response = client.execute(httpPost);
			HttpEntity entity = response.getEntity();

			int bufferSize = 1024;
			char[] buffer = new char[bufferSize];
			StringBuilder out = new StringBuilder();
			Reader in = new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8);
			for (int numRead; (numRead = in.read(buffer, 0, buffer.length)) > 0; )
			{
				out.append(buffer, 0, numRead);
			}

			String crpytResponse = out.toString();
			String responseAsString = CryptoUtilites.decryptAes(crpytResponse);

			JSONObject o = createJsonFromResonse(responseAsString);

			// JSONObject.getBoolean throws when the key is missing, for example on the empty
			// object from a blank reply, which sends control to the catch block and the
			// server-error dialog.
			if (o.getBoolean("deactivated"))
			{
				ThemisApplication.getLogger().info(
						"licnese deactivated on server, hardware-ID: "
								+ getHardwareId());
			} else
			{
				ThemisApplication.getLogger().warning(
						"licnese deactivation not successfull, hardware-ID: "
								+ getHardwareId());
			}
			// The success dialog is shown whenever a reply was parsed, whether the flag was true
			// or false; the outcome only differs in the log level.
			app.getDialog().showInfoDialog(
					"license.deactivate.success");

		} catch (Exception ex)
		{
			license.setError(ActivationError.SERVER_ERROR,
					ex.getLocalizedMessage());
			ex.printStackTrace();
			app.getDialog().showInfoDialog(
					"license.deactivate.server-error");
		}

	}

	/**
	 * Selects the test service base for both activation and deactivation addresses.
	 */
	boolean useTestService = false;

	public void setTestService(boolean flg)
	{
		useTestService = flg;
	}

	public String getServiceBase()
	{
		// With the flag set, the activation path becomes
		// "/themistest/api/desktop/v2/license/activate" after the server base.
		return useTestService ? serviceBaseTest : serviceBase;
	}

	public String getActivationAddress()
	{
		return licenseServerAddr + getServiceBase()
				+ serviceActivate;
	}

	private String getDeactivationAddress()
	{
		return licenseServerAddr + getServiceBase()
				+ serviceDeactivate;
	}

	/**
	 * Never returns null: blank input and text that is not valid JSON both produce an empty
	 * object, with a warning or severe log entry.
	 */
	public JSONObject createJsonFromResonse(String responseAsString)
			throws UnsupportedEncodingException, IOException
	{
		JSONObject o = null;
		if (responseAsString == null || responseAsString.trim().length() <= 0)
		{
			// no data read / retrieved
			o = new JSONObject();
			ThemisApplication.getLogger()
					.warning("recieved empty result");
		} else
		{

			try
			{
				o = new JSONObject(responseAsString);
			} catch (Exception e)
			{
				o = new JSONObject();
				ThemisApplication.getLogger().severe(
						"cannot build JSON using response text: "
								+ responseAsString);
			}
			ThemisApplication.getLogger().info(
					"received JSON string");
		}
		return o;
	}

	public boolean isDeactivationAllowed()
	{
		// Deactivation is tied to the "floating" feature of the stored details.
		return hasFeature("floating");
	}

	public void deactivate()
	{
		// Without details there is nothing to release or deactivate.
		if (license == null)
		{
			return;
		}
		if (isFloatingLicense())
		{
			releaseFloatingLicense();
		} else
		{
			ThemisApplication.getInstance().getProject().getLogger().info("Deactivating license");

			// The server is told first, then the local file is deleted and the details cleared,
			// and only then are listeners told that the license changed.
			deactivateLicenseOnServer(license.getLicenseKey());

			removeLicense();
			license.clear();

			app.getActionProvider().invokeAction(
					ThemisAction.LICENSE_CHANGED);
		}
		getLicenseDetails().getLicenseStatusDescription();
		app.getGUImanager().setTitle();
	}

	/**
	 * Returns the setting unchanged, port included, for the floating validator; an empty setting
	 * is reported as null.
	 */
	public String getFloatingServerWithPort()
	{
		String floatingServer = ThemisApplication.getInstance()
				.getSystemSettings().getLicenseFloatingServer();
		if (floatingServer == null || "".equals(floatingServer))
		{
			return null;
		} else
		{
			return floatingServer;
		}
	}

	public String getFloatingServer()
	{
		String floatingServer = ThemisApplication.getInstance()
				.getSystemSettings().getLicenseFloatingServer();
		if (floatingServer == null || "".equals(floatingServer))
		{
			return null;
		} else
		{
			// The setting has the form host or host:port; for "lic01:8080" this returns "lic01".
			String[] serverAndPort = floatingServer.split(":");
			return serverAndPort[0];
		}
	}

	/**
	 * For "lic01:8080" this returns 8080, and 0 when no port or no server is set; a non-numeric
	 * port makes Integer.parseInt throw NumberFormatException.
	 */
	public int getFloatingServerPort()
	{
		String floatingServer = ThemisApplication.getInstance()
				.getSystemSettings().getLicenseFloatingServer();
		if (floatingServer == null || "".equals(floatingServer))
		{
			return 0;
		} else
		{
			String[] serverAndPort = floatingServer.split(":");

			if (serverAndPort.length > 1)
			{
				return Integer.parseInt(serverAndPort[1]);
			} else
			{
				return 0;
			}
		}
	}

	/**
	 * Also updates the license type setting: 1 for a non-empty server, 0 for null or empty.
	 */
	public void setFloatingServer(String server)
	{
		ThemisApplication.getInstance().getSystemSettings()
				.setLicenseFloatingServer(server);

		boolean hasFloating = (server != null && !"".equals(server));

		if (hasFloating)
		{
			ThemisApplication.getInstance().getSystemSettings()
					.setLicenseType(1);
		} else
		{
			ThemisApplication.getInstance().getSystemSettings()
					.setLicenseType(0);
		}

	}

	public boolean isFloatingLicense()
	{
		String floatingServer = getFloatingServer();

		return (floatingServer != null && !"".equals(floatingServer));
	}

	public boolean hasFloatingLicense()
	{
		// Configured is not enough: a floating license counts as held only after a successful
		// validation left the license4j object in place.
		return isFloatingLicense() && licenseL4J != null;
	}

	public boolean checkFloatingLicense()
	{
		// With a local license there is nothing to check here, so it reports success.
		if (!isFloatingLicense())
		{
			// not a floating license
			return true;
		}

		activateFloatingLicense();

		return (license != null && license.isValid());
	}

	public void activateFloatingLicense()
	{

		if (!isFloatingLicense())
		{
			return;
		}

		// The key string, internal string and product ID are passed unchanged to the license4j
		// floating validator.
		String pkey = "30819f300d06092a864886f70d010101050003818d003081893032301006072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e00047ef315bbf91c28c779c5b0f82c4dc5edf392703803a3de98dd5c8285G02818100ce28f1d2ed7bc8ee923bba28737eb3451a351fb9b44528a4c64dcd47798903f20ec40927b9194fbd9f80ce6ac01b22b488eb6966c86719ceaa1387edf1debf831bcdcce46f492520433de97ba1ae91fb129c7aee88182c55053df5b3c097871503RSA4102413SHA512withRSA30428ba0bd3c6a2d49aede773d9813464a27720382040de0cbc2d591911f5a790203010001";

		String intStr = "INTERNAL-STRING-PLACEHOLDER";

		String prodId = "1097-THEMIS";

		// Any previously held floating license is released before validating again, so each
		// five-minute check returns its seat and then requests one anew.
		if (licenseL4J != null)
		{
			ThemisApplication.getInstance().getProject().getLogger()
					.info("Deactivating ... releasing floating license");
			licenseL4J.releaseFloatingLicense();
		}

		String floatingServer = getFloatingServerWithPort();

		licenseL4J = LicenseValidator.validateFloatingLicenseText(pkey, prodId,
				null, null, floatingServer, new FloatingLicenseHandler(), "");

		ValidationStatus validationStatus = licenseL4J.getValidationStatus();

		// Details are cleared before the switch, so any status other than LICENSE_VALID leaves
		// them invalid.
		license.clear();

		String floatingErrorCode = null; 
		
		switch (validationStatus)
		{
			case LICENSE_VALID:
			{
				ThemisApplication.getInstance().getProject().getLogger()
						.finer("Floating License Server - ok, valid license");

				LicenseText lt = licenseL4J.getLicenseText();
				// Only a valid result with a license text fills the details; without a text the
				// license stays invalid and the lost-license path below runs.
				if (lt != null)
				{
					license.setProduct(lt.getLicenseValidProductEdition());
					// The client ID is a signed custom feature; a missing or non-numeric value
					// gives 0 via the default passed to Util.parseInt.
					license.setClientID(Util.parseInt(lt
							.getCustomSignedFeature("clientid"), 0));

					license.setClientUsername(lt.getUserFullName());
					license.setClientEmail(lt.getUserCompany());
					license.setClientCompany(lt.getUserEMail());

					license.setValidUntil(lt.getLicenseExpireDate());
					license.setValid(true);

					// Every signed custom feature, including clientid, is copied so hasFeature can
					// see it.
					for (String k : lt.getCustomSignedFeatures().keySet())
					{
						license.addFeature(k, lt.getCustomSignedFeature(k));
					}
				}

				ThemisApplication.getInstance().getGUImanager().setTitle();

				break;
			}

			case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
				ThemisApplication.getInstance().getProject().getLogger()
						.severe("Floating License Server - all licenses in use");
				licenseL4J = null;
				floatingErrorCode = "license.error.floating-all-in-use";
				break;

			case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
				ThemisApplication
						.getInstance()
						.getProject()
						.getLogger()
						.severe(
								"Floating License Server - license server not available");
				licenseL4J = null;
				floatingErrorCode = "license.error.floating-server-no-connection";
				break;

			case FLOATING_LICENSE_NOT_FOUND:
				ThemisApplication.getInstance().getProject().getLogger()
						.severe("Floating License Server - license server not found");
				licenseL4J = null;
				floatingErrorCode = "license.error.floating-server-no-license-found";
				break;

			default:
				break;
		}

		// Reached for every failed status, including the default branch, where no error code is
		// set and the generic lost-license warning is used.
		if (!license.isValid())
		{
			if (floatingLicenseCheckTimer != null)
			{
				floatingLicenseCheckTimer.cancel();
			}
			// license lost ...
			ThemisApplication.getInstance().getGUImanager().setTitle();
			ThemisApplication.getInstance().getActionProvider().invokeAction(
					ThemisAction.LICENSE_CHANGED);

			ThemisApplication.getInstance().getDialog().showWarningDialog(floatingErrorCode == null ? "warning.license-lost"
					: floatingErrorCode);
		}
		// re-validate the floating license every five minutes
		long timer = 1000 * 60 * 5;
		// The timer is created only once; later calls from the timer task itself find it set and
		// do not schedule again.
		if (floatingLicenseCheckTimer == null)
		{
			// A daemon timer, so it does not keep the JVM running on exit.
			floatingLicenseCheckTimer = new Timer(true);
			floatingLicenseCheckTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					activateFloatingLicense();
				}
			}, timer, timer);
		}
	}

	public void releaseFloatingLicense()
	{
		// Does nothing if no floating license is held; otherwise the timer is stopped before the
		// seat is handed back.
		if (licenseL4J != null)
		{
			ThemisApplication.getInstance().getProject().getLogger()
					.info("Deactivating ... releasing floating license");

			if (floatingLicenseCheckTimer != null)
			{
				floatingLicenseCheckTimer.cancel();
			}

			licenseL4J.releaseFloatingLicense();
			licenseL4J = null;
		}
	}

	public String getHardwareId()
	{
		// Computed once by joining the disk serial, volume serial and host name IDs, then reused
		// for every request and log entry.
		if (hardwareId == null || hardwareId.trim().isEmpty())
		{
			hardwareId = HardwareID.getHardwareIDFromHDDSerial()
					+ HardwareID.getHardwareIDFromVolumeSerialNumber()
					+ HardwareID.getHardwareIDFromHostName();
		}

		return hardwareId;
	}

	public String getHostname()
	{
		return Util.getHostname();
	}

	public String getComputerInfo()
	{
		// Two indented lines, each starting with a newline, for appending to status or support
		// text.
		return "\n  Computer:    " + getHostname() + "\n  Hardware-ID: "
				+ getHardwareId();
	}

	/**
	 * Informs listeners of the change and always shows the lost-license warning.
	 */
	protected void licenseChanged()
	{
		app.getActionProvider().invokeAction(
				ThemisAction.LICENSE_CHANGED);
		app.getDialog().showWarningDialog(
				"warning.license-lost");
	}

	protected void checkLicenseAfterTime()
	{
	}

	public String getResourceText(String key)
	{
		// Without an application, the key is returned with "license." removed, so
		// "license.no-license" becomes "no-license".
		if (app != null)
		{
			return app.getProject().getResourceText(key);
		}

		return key.replace("license.", "");
	}

	/**
	 * Only opens a connection to the given address; no request is sent and no HTTP status is
	 * checked, so any response counts as available.
	 */
	private boolean isLicenseServerAvailable(String address)
	{
		try
		{
			URL u = new URL(address);
			URLConnection c = u.openConnection();
			c.connect();
			ThemisApplication.getLogger().info("checking THEMIS server connection ... OK");
			return true;
		} catch (IOException ex)
		{
			ThemisApplication.getLogger().severe(
					"checking THEMIS server connection ... no connection available: "
							+ ex.getMessage());
			return false;
		}
	}

}
