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

public class ThemisLicense {
	
	public static final float VERSION = 6.1f;
	
	public static final int APP_MAX_PLANS = 15;  // number of plans for APP license
	public static final int APP_MAX_FOTOS = 1;   // number of KEY-fotos for APP license
	
	// Themis editions
	public static final String PRODUCT_BFA_BRANDSCHUTZBUCH = "Brandschutzbuch";
	public static final String PRODUCT_VDS_ARBEITSSICHERHEIT = "VdS-Arbeitssicherheit";
	public static final String PRODUCT_TEST_ZIP = "ZIP-TEST";
	
	
	// LEVELS
	public enum LicenseLevel { NONE, APP, FULL };
	
	public enum ActivationError {
		SERVER_ERROR, KEY_UNKOWN, ALL_IN_USE, OTHER, NO_ERROR
	} 
	protected int floatingPortnumber = 0;
	
	private String licenseServerAddr = "https://activation.vendor.example";
	private String serviceBase = "/themis";
	private String serviceBaseTest = "/themistest";
	private String serviceActivate = "/api/desktop/v2/license/activate";
	private String serviceDeactivate = "/api/desktop/v2/license/deactivate";
	
    private boolean updateLicenseDetailsRunning = false;
    

    Timer floatingLicenseCheckTimer = null;
    
	// ----
	protected ThemisApplication app;
	protected LicenseDetails license;
	protected License licenseL4J = null;
	
	// ------------------------------

	public ThemisLicense() {
		license = new LicenseDetails();
	}

	public ThemisLicense(ThemisApplication app) {
		initLicense(app);
	}
	
	/**
	 * The license registers itself with the application before activating, because activateLicense
	 * reaches the application and its GUI manager.
	 */
	private void initLicense(ThemisApplication app) {
		license = new LicenseDetails();
		this.app = app;
		app.setThemisLicense(this);
        license.readLicenseKey();
        activateLicense();
	}

	/**
	 * Deletes the license from the file system. If this is a floating license, nothing is done. 
	 */
	public void removeLicense() {
		// A floating license keeps nothing on disk for this class to delete.
		if(isFloatingLicense()) return;
		getLicenseDetails().deleteFile();
	}
	
	/**
	 * Gets the LicenseDetail object. 
	 * @return LicenseDetail object containing all information about 
	 * the current license, created and read from the stored key if not yet present.
	 */
	public LicenseDetails getLicenseDetails() {
		// Created and read from the stored key on first use, so callers never see null here.
		if(license == null) {
			license = new LicenseDetails();
			license.readLicenseKey();
		}
		return license;
	}

	public int getClientID() {
		return license.getClientID();
	}

	public String getProductEdition() {
		return getLicenseDetails().getProduct();
	
	}
	
	public boolean hasFeature(String f) {
		checkLicenseAfterTime();
		return getLicenseDetails().hasFeature(f);
	}

	public boolean hasLicense() {
		return hasFloatingLicense() || getLicenseDetails().getLicenseLevel() != LicenseLevel.NONE;
	}
	public boolean hasLicenseApp() {
        return getLicenseDetails().getLicenseLevel() == LicenseLevel.APP;
	}
	public boolean hasLicenseFull() {
        return getLicenseDetails().getLicenseLevel() == LicenseLevel.FULL;
	}

	public boolean hasMaintenance() {
		checkLicenseAfterTime();
		// Every license counts as under maintenance unless it carries the "permanent" feature.
		return !hasFeature("permanent");
	}

	public boolean isTestLicense() {
		return hasFeature("testlizenz");
	}
	
	public boolean isInternalLicense() {
		int clientId = getClientID();
		return clientId == 1097L;     // internal client id
	}
	
	//@TODO REMOVE
	@Deprecated
	public static int getLicenseLevel(ThemisApplication app) {
		return app.getLicense().license.getLicenseLevelValue();
	}
	
	/**
	 * Levels rank NONE < APP < FULL. Each case tests the current level against that order
	 * explicitly rather than by ordinal.
	 */
	public static boolean isLicenseLevelAtLeast(LicenseLevel requiredLevel) {
		switch(requiredLevel) {
		case NONE:  // no checking necessary, answer is always "true"
			return true;
			
		case APP:  // should be checked if any license is available
			return ThemisApplication.getInstance().getLicense()
			.getLicenseDetails()
			.getLicenseLevel() != LicenseLevel.NONE;
			
		case FULL:
			return ThemisApplication.getInstance().getLicense()
							  .getLicenseDetails()
			                  .getLicenseLevel() == LicenseLevel.FULL;
		default:
			return false;
		}		
	}

	/**
	 * evaluates if the given level is exactly fullfilled in the license. 
	 * 
	 * For example,<br/>
	 * 
	 * isLicenseLevelExact( APP ) returns <b>true</b> for APP license only,<br/>
	 * and <b>false</b> for NONE or FULL license
	 * 
	 * 
	 * @param requiredLevel
	 * @return
	 */
	public static boolean isLicenseLevelExact(LicenseLevel requiredLevel) {
		LicenseLevel level = 
				ThemisApplication.getInstance().getLicense()
				.getLicenseDetails()
				.getLicenseLevel();
		switch(requiredLevel) {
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
	
	
	/**
	 * The inverse of isLicenseLevelAtLeast: APP is "less" only for NONE, and FULL is "less" for
	 * NONE and APP.
	 */
	public static boolean isLicenseLevelLessThan(LicenseLevel level) {
		switch(level) {
		case NONE:  // no checking necessary, answer is always "false"
			return false;
			
		case APP:  // should be checked if no license is available
			return ThemisApplication.getInstance().getLicense()
									.getLicenseDetails()
									.getLicenseLevel() == LicenseLevel.NONE;
		case FULL:
			return ThemisApplication.getInstance().getLicense().getLicenseDetails().getLicenseLevel() != LicenseLevel.FULL;		
		}
		return false;
	}

	
	/**
	 * checks whether the given action is allowed using no project.
	 * &nbsp; <br/>
	 * shows an error dialog appropriate for this action if 
	 * action is not allowed.
	 * 
	 * @param app
	 */
	public static boolean isActionDeniedForNoProject(ThemisApplication app) {
		if(app.getProject() == null || !app.getProject().isOpen()){
			app.getDialog().showWarningDialog(
					app.getProject().getResourceText("app.core.text.noproject" , app.getLocale()) );
			return true;
		}
		return false;
	}
		
	
	
	/**
	 * checks whether the given action is allowed using a viewer-version. 
	 * viewer-version means that no license is present.
	 * <br> <br>
	 * shows an error dialog appropriate for this action if 
	 * action is not allowed.
	 * 
	 * @param app
	 */
	public static boolean isActionDeniedForViewer(ThemisApplication app) {
		if(!app.getLicense().hasLicense()){
			app.getDialog().showErrorDialog(
					app.getProject().getResourceText("license.no-license" , app.getLocale()) );
			return true;
		}
		return false;
	}

	/**
	 * checks if the action is denied to a BSbuch version.
	 * BSbuch version means a LicenseLevel = APP.
	 * 
	 * @param app
	 */
	public static boolean isActionDeniedForBSbuch(ThemisApplication app) {
		if(!app.getLicense().hasLicense()){
			app.getDialog().showErrorDialog(
					app.getProject().getResourceText("license.no-license" , app.getLocale()) );
			return true;
			
		} else if(isLicenseLevelExact(LicenseLevel.APP)) {				
			app.getDialog().showErrorDialog(
					app.getProject().getResourceText("license.not-for-bsbuch" , app.getLocale()) );
			return true;
		}
		return false;
	}

	/**
	 * checks if the action is limited to specific licenses.
	 * No viewer (no license) is allowed.
	 * No BSbuch-version (APP) is allowed, IF a codition is true. 
	 * 
	 * @param app			Themis-application object
	 * @param condition		condition (true: action refused for BsBuch licences)
	 * @param msg			resource key of the message shown for BsBuch licences, or null for the default
	 * 
	 * @return true if action is <b>NOT ALLOWED</b>, false if allowed
	 */
	public static boolean isActionLimitedForBSbuch(ThemisApplication app, boolean condition, String msg) {
		// hasLicense also counts a held floating license, so the NONE check below can still apply
		// when a floating License exists but the details show no level.
		if(!app.getLicense().hasLicense()){
			app.getDialog().showErrorDialog(
					app.getProject().getResourceText("license.no-license" , app.getLocale()) );
			return true;
			
		} else if(isLicenseLevelExact(LicenseLevel.NONE)) {				
			app.getDialog().showErrorDialog(
					app.getProject().getResourceText("license.not-for-viewer" , app.getLocale()) );
			return true;
			
		} else if(isLicenseLevelExact(LicenseLevel.APP) && condition) {				
			if ( msg != null ) {
				app.getDialog()
					.showErrorDialog(
							app.getProject().getResourceText(msg, app.getLocale()) );				
			}
			else {
				app.getDialog( )
					.showErrorDialog(
						app.getProject( ).getResourceText("license.not-for-bsbuch" , app.getLocale( )) );
			}
			return true;
		}
		return false;
	}
	
	public boolean checkServerConnection( ) {
		if ( isFloatingLicense() ) {
			String floatingServer = getFloatingServer();
			if ( floatingServer == null ) return false;

			try {
				InetAddress inet = InetAddress.getByName( floatingServer );
				
	            // Floating setups are only pinged, with a 2000 ms timeout. No HTTP request goes to
	            // the floating server here.
	            return inet.isReachable(2000);
			}
			catch ( UnknownHostException ex ) {
				ThemisApplication.getLogger( ).severe( "Error, unknown host for floating server: " +floatingServer +": " +ex.getMessage( ) );
                return false;
			}
			catch ( IOException ex ) {
                ThemisApplication.getLogger( ).severe( "Error, cannot acces floating server '" +floatingServer +"' using a standard ping: " +ex.getMessage( ) );
                return false;
			}
		}
		
        // STEP 1: open connection with license-server
        try {
        	String addrBase = getActivationAddress();
        	URL u = new URL(addrBase);
        	// The cast assumes the activation address uses https. Reading one line is enough to
        	// prove the server answered.
        	HttpsURLConnection con = (HttpsURLConnection) u.openConnection();

        	// get input stream
        	BufferedReader br = new BufferedReader(	new InputStreamReader(con.getInputStream()));
        	br.readLine();
        	con.disconnect();
        	return true;

        } catch (MalformedURLException ex) {
        	ThemisApplication.getLogger().severe(
        			"Error in activation server address: " + getActivationAddress() + ": " +ex.getMessage( ));
        	return false;
        } catch (IOException ex) {
        	ThemisApplication.getLogger().severe("No access to activation server: " +ex.getMessage( ));
        	return false;
        }
	}
	

	/**
	 * activates the license, either via the floating license server
	 * or via the activation server using the stored license key.
	 */
	public void activateLicense() {
		if ( isFloatingLicense()) {
			activateFloatingLicense();
		}
		else {
			String licenseKey = getLicenseDetails().getLicenseKey();
			ThemisApplication.getLogger().info("activating license using stored key");
	
			activateLicenseOnServer(licenseKey);

			// Only SERVER_ERROR falls back to the file. Other errors, such as KEY_UNKOWN or
			// ALL_IN_USE, keep the server's answer.
			if (license.getErrorType() == ActivationError.SERVER_ERROR) {
				
				// error: fail, no connection
				ThemisApplication.getLogger().info("server error "+license.errorMessage+" ... reading from file");

				// offline -> read from file
				license.fromFile();
			}
	
			this.getLicenseDetails().getLicenseStatusDescription();
			
			// A key-based license needs no periodic floating check, so a timer left from an
			// earlier floating setup is stopped here.
			if (floatingLicenseCheckTimer != null) {
				floatingLicenseCheckTimer.cancel();
				floatingLicenseCheckTimer = null;
			}

		}
		
		getLicenseDetails().getLicenseStatusDescription();
		
		ThemisApplication.getInstance().getProject().getLogger().info("... done activating license");
		app.getGUImanager().setTitle();
		
		
	} // activateLicense()
	

	
	/**
	 * activates the license with the given key on the activation server
	 * and stores the result to file.
	 * <br/>
	 * @param licenseKey the given license key
	 * 
	 */
	public void activateLicenseOnServer(String licenseKey) {
		// Clears the floating server setting and sets license type 0, so from here on
		// isFloatingLicense() is false and the key-based path is used.
		setFloatingServer(null);

		if (license == null) license = new LicenseDetails();
		
		// A null key leaves an empty license with no server call and nothing written to file.
		if (licenseKey == null) {
			license.clear();
			return;
		}
	
		// STEP 0: check connection with license-server
		if (!isLicenseServerAvailable(licenseServerAddr)) {
			license.setError(ActivationError.SERVER_ERROR, "Server not reachable");
			return;
		}
			
		try {
			// STEP 1: open connection with license-server
			String server = getActivationAddress();
	        HttpPost httpPost = new HttpPost(server);
			ThemisApplication.getLogger().info("activating license via " + server);
	
	        // setup parameters, sent encrypted via POST
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("licenseKey", licenseKey);
			jsonRequest.put("hardwareId", getHardwareId());
			jsonRequest.put("computerOs", "Windows");
			jsonRequest.put("computerName", getHostname());
			jsonRequest.put("internalString", "1483631478408");
			jsonRequest.put("lang", ThemisApplication.getInstance().getLocale().getLanguage());
			String jsonString = jsonRequest.toString();

			// The JSON request is sent AES-encrypted as the raw POST body. The reply is read as
			// UTF-8 and decrypted the same way before it is parsed.
			String crpyt = CryptoUtilites.encryptAes(jsonString);

			httpPost.setEntity(new StringEntity(crpyt));
	        CloseableHttpClient client = HttpClients.createDefault();
	        CloseableHttpResponse response = client.execute(httpPost);
			HttpEntity entity = response.getEntity();
			int bufferSize = 1024;
			char[] buffer = new char[bufferSize];
			StringBuilder out = new StringBuilder();
			Reader in = new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8);
			// Reads up to 1024 chars per call until read returns -1 at end of stream. An empty
			// body gives "", which createJsonFromResonse turns into an empty object.
			for (int numRead; (numRead = in.read(buffer, 0, buffer.length)) > 0; ) {
				out.append(buffer, 0, numRead);
			}		
			String crpytResponse      = out.toString();
			String responseAsString = CryptoUtilites.decryptAes(crpytResponse);

			JSONObject o = createJsonFromResonse(responseAsString);
			license.fromJSON(o);
			license.setLicenseKey(licenseKey);
			// The file is written only after a reply has been parsed. Any exception skips it and
			// sets SERVER_ERROR, so the file keeps the last successful activation.
			license.toFile();
		
		} catch (Exception ex) {
			license.setError(ActivationError.SERVER_ERROR, ex.getLocalizedMessage());
			ex.printStackTrace();
			
		} 
	}
	
	
	/**
	 * deactivates the license with the given key on the activation server.
	 * <br/>
	 * @param licenseKey the given license key
	 * 
	 */
	public void deactivateLicenseOnServer(String licenseKey) {
			
		try {
			// STEP 1: open connection with license-server
			String server = getDeactivationAddress();
	        HttpPost httpPost = new HttpPost(server);
			ThemisApplication.getLogger().info("activating license via " + server);
	
	        // setup parameters, sent encrypted via POST
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("licenseKey", licenseKey);
			jsonRequest.put("hardwareId", getHardwareId());
			jsonRequest.put("computerOs", "Windows");
			jsonRequest.put("computerName", getHostname());
			jsonRequest.put("internalString", "1483631478408");
			jsonRequest.put("lang", ThemisApplication.getInstance().getLocale().getLanguage());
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
			for (int numRead; (numRead = in.read(buffer, 0, buffer.length)) > 0; ) {
				out.append(buffer, 0, numRead);
			}		
			String crpytResponse      = out.toString();
			String responseAsString = CryptoUtilites.decryptAes(crpytResponse);

			JSONObject o = createJsonFromResonse(responseAsString);
			// getBoolean throws if "deactivated" is missing, for example when the reply was empty
			// and parsed to {}. The catch block then shows the server-error dialog.
			if(o.getBoolean("deactivated")) {
				ThemisApplication.getLogger().info("licnese deactivated on server, hardware-ID: "+getHardwareId());
				
			} else {
				ThemisApplication.getLogger().warning("licnese deactivation not successfull, hardware-ID: "+getHardwareId());
				
			}
			// This dialog follows both branches above, so only the log records whether the server
			// confirmed the deactivation.
			app.getDialog().showInfoDialog("license.deactivate.success");
			
		} catch (Exception ex) {

			license.setError(ActivationError.SERVER_ERROR, ex.getLocalizedMessage());
			ex.printStackTrace();
			app.getDialog().showInfoDialog("license.deactivate.server-error");
		} 
	}


	boolean useTestService = false;
	
	public void setTestService(boolean flg) {
		useTestService = flg;
	}
	
	
	/**
	 * @return the service base path, the test path if the test service is used
	 */
	public String getServiceBase() {
		return useTestService ? serviceBaseTest : serviceBase;
	}


	/**
	 * creates the address of the activation service
	 * <br/>
	 * @return  full URL for connecting to the activation server 
	 */
	public String getActivationAddress() {
		return licenseServerAddr + getServiceBase() + serviceActivate;
	}
	
	private String getDeactivationAddress() {
		return licenseServerAddr + getServiceBase() + serviceDeactivate;
	}
	
		
	/**
	 * create JSON structure from any response-text 
	 * from activation or any other server-side operation.
	 * <br>
	 * returns a '{ }' if no data is available in response-text.
	 * 
	 * @param responseAsString
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	public JSONObject createJsonFromResonse(String responseAsString) 
			throws UnsupportedEncodingException, IOException {
		JSONObject o = null;

		// Null, blank or unparsable text all give an empty JSONObject, so callers never receive
		// null.
		if (responseAsString != null && responseAsString.trim().length() > 0) {
			
			try {
				o = new JSONObject(responseAsString);
			}
			catch ( Exception e ) {
				o = new JSONObject( );
				ThemisApplication.getLogger( ).severe( "cannot build JSON using response text: " + responseAsString  );
			}
			
	        ThemisApplication.getLogger().info("received JSON string");
		} else {
			o = new JSONObject();
	        ThemisApplication.getLogger().warning("recieved empty result");
		}
		return o;
	}
	
	/**
	 * Whether the license may be deactivated
	 */
	public boolean isDeactivationAllowed() {
		return hasFeature("floating");
	}

	/**
	 * Floating licenses are only released on their server. Key-based ones are deactivated on the
	 * server, their file is deleted, the details are cleared, and listeners are told in that
	 * order.
	 */
	public void deactivate() {
		if (license == null ) {
			return;
		}
		if ( isFloatingLicense( ) ) {
			releaseFloatingLicense( );
		}
		else {
			ThemisApplication.getInstance( ).getProject( ).getLogger( ).info( "Deactivating license" );
			deactivateLicenseOnServer( license.getLicenseKey( ) );
			removeLicense( );
			license.clear( );
			app.getActionProvider( ).invokeAction( ThemisAction.LICENSE_CHANGED );
		}
		
		getLicenseDetails().getLicenseStatusDescription();
		
		app.getGUImanager().setTitle();
	}

	
	/**
	 * Gets the Floaing license server
	 */
	public String getFloatingServerWithPort() {
		String floatingServer = ThemisApplication.getInstance( ).getSettings().getLicenseFloatingServer();
		if ( floatingServer == null || "".equals( floatingServer ) ) return null;
		
		return floatingServer;
	}
	
	public String getFloatingServer() {
		String floatingServer = ThemisApplication.getInstance( ).getSettings().getLicenseFloatingServer();
		if ( floatingServer == null || "".equals( floatingServer ) ) return null;
		
		// "host:27000" gives "host". Without a colon the whole setting is returned.
		String[] serverAndPort = floatingServer.split( ":" );
		return serverAndPort[ 0 ];
	}
	public int getFloatingServerPort() {
		String floatingServer = ThemisApplication.getInstance( ).getSettings().getLicenseFloatingServer();
		if ( floatingServer == null || "".equals( floatingServer ) ) return 0;
		
		String[] serverAndPort = floatingServer.split( ":" );
		// A non-numeric port part throws NumberFormatException. A missing port gives 0.
		if ( serverAndPort.length > 1 ) return Integer.parseInt( serverAndPort[ 1 ] );
		return 0;
	}
	
	
	/**
	 * Sets the floating license server and the matching license type
	 */
	public void setFloatingServer( String server ) {
		ThemisApplication.getInstance( ).getSettings().setLicenseFloatingServer( server );

		
		// License type 1 marks a floating setup and 0 a key-based one. Null and "" both count as
		// "no floating server".
		boolean hasFloating = server != null && !"".equals( server );
		if(hasFloating) {
			ThemisApplication.getInstance().getSettings().setLicenseType(1);
		} else {
			ThemisApplication.getInstance().getSettings().setLicenseType(0);
		}
		
	}

	/**
	 * Do we have a floating server?
	 */
	public boolean isFloatingLicense( ) {
		String floatingServer = getFloatingServer( );
		return (floatingServer != null && !"".equals( floatingServer ) );
	}

	/**
	 * Do we have a floating server and do we have a valid floating server connection?
	 * @return validity
	 */
	public boolean hasFloatingLicense() {
		// licenseL4J is set to null on the all-in-use, server-unavailable and not-found statuses,
		// and by releaseFloatingLicense.
		return isFloatingLicense() && licenseL4J != null;
	}
	
	/**
	 * Activates the floating license if a floating server is set.
	 * @return true if no floating server is set, otherwise the validity of the license
	 */
	public boolean checkFloatingLicense() {
		if ( !isFloatingLicense() ) return true;
		
		activateFloatingLicense( );
		return license != null && license.isValid();
	}
	
	/**
	 * Activates the floating server license
	 */
	public void activateFloatingLicense() {
		if ( !isFloatingLicense( ) ) return;
		

		String pkey = "30819f300d06092a864886f70d010101050003818d003081893032301006072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e00047ef315bbf91c28c779c5b0f82c4dc5edf392703803a3de98dd5c8285G02818100ce28f1d2ed7bc8ee923bba28737eb3451a351fb9b44528a4c64dcd47798903f20ec40927b9194fbd9f80ce6ac01b22b488eb6966c86719ceaa1387edf1debf831bcdcce46f492520433de97ba1ae91fb129c7aee88182c55053df5b3c097871503RSA4102413SHA512withRSA30428ba0bd3c6a2d49aede773d9813464a27720382040de0cbc2d591911f5a790203010001";

		String intStr="1483631478408";
		String prodId = "1097-THEMIS"; 		// IMPORTANT: do not remove or change this. It's a client-code.

		// A floating license still held from an earlier run, including each timer cycle, is
		// released before a new one is requested.
		if ( licenseL4J != null ) {
			ThemisApplication.getInstance( ).getProject( ).getLogger( ).info( "Deactivating ... releasing floating license" );
			licenseL4J.releaseFloatingLicense( );
		}

		String floatingServer = getFloatingServerWithPort( );
		// The validator gets the configured server string with any ":port" suffix still attached,
		// unlike getFloatingServer, which strips it. The returned License is kept in licenseL4J
		// and later released through releaseFloatingLicense.
		licenseL4J = LicenseValidator.validateFloatingLicenseText(
                pkey, prodId, null,
                null,
                floatingServer, 		// floating license server
                new FloatingLicenseHandler(), 
                "");
		
		// to check for license-error
		ValidationStatus validationStatus = licenseL4J.getValidationStatus();

		// reset license
		license.clear();

		String floatingErrorCode = null;
		switch (validationStatus) {
		case LICENSE_VALID:
			ThemisApplication.getInstance( ).getProject( ).getLogger( ).fine( "Floating License Server - ok, valid license" );

			// read out licensetext 
			LicenseText lt = licenseL4J.getLicenseText();
			if (lt != null) {
				// set license from scratch
				license.setProduct(   lt.getLicenseValidProductEdition() );
				license.setClientID(  Util.parseInt(lt.getCustomSignedFeature("clientid"),0)  );
				license.setClientUsername( lt.getUserFullName() );
				license.setClientEmail( lt.getUserEMail() );
				license.setClientCompany( lt.getUserCompany() );
					
				license.setValidUntil( lt.getLicenseExpireDate() );
				license.setValid( true );
					
				// add standard custom values
				for (String k:lt.getCustomSignedFeatures().keySet()) {
					license.addFeature(k, lt.getCustomSignedFeature(k));
				}
			}
			
			ThemisApplication.getInstance().getGUImanager().setTitle();
			break;
			
		case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
			ThemisApplication.getInstance( ).getProject( ).getLogger( ).severe( "Floating License Server - all licenses in use" );
			licenseL4J = null;
			floatingErrorCode = "license.error.floating-all-in-use";
			break;

		case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
			ThemisApplication.getInstance( ).getProject( ).getLogger( ).severe( "Floating License Server - license server not available" );
			licenseL4J = null;
			floatingErrorCode = "license.error.floating-server-no-connection";
			break;
			
		case FLOATING_LICENSE_NOT_FOUND:
			ThemisApplication.getInstance( ).getProject( ).getLogger( ).severe( "Floating License Server - license server not found" );
			licenseL4J = null;
			floatingErrorCode = "license.error.floating-server-no-license-found";
			break;
			
		// Other statuses keep licenseL4J and set no error code, so the generic
		// "warning.license-lost" text is shown if the license is not valid.
		default:
			break; // do nothing
		}
		
		// no valid floating license: stop the periodic check and inform the user
		if ( !license.isValid() ) {
			// Stops the periodic recheck only. The field keeps the cancelled timer, so the null
			// check below does not schedule a new one.
			if ( floatingLicenseCheckTimer != null ) floatingLicenseCheckTimer.cancel( );
				
			// UI-Update: update floating status
			ThemisApplication.getInstance( ).getGUImanager( ).setTitle( );
				
			// license no longer valid -> inform everyone
			app.getActionProvider( ).invokeAction( ThemisAction.LICENSE_CHANGED );

			app.getDialog( ).showWarningDialog( floatingErrorCode == null ? "warning.license-lost" : floatingErrorCode );
		}	
		
		// after first attempt -> periodical check for floating license server/connection/registration
		long timer = 300000L; // check every 5 minutes
		// Only one timer is ever created. Each later run calls this method again from the timer's
		// thread and finds the field already set.
		if ( floatingLicenseCheckTimer == null ) {
			floatingLicenseCheckTimer = new Timer();
			floatingLicenseCheckTimer.schedule( new TimerTask( ) {

				@Override
				public void run( ) {
					activateFloatingLicense( );
				}
				
			}, timer, timer);
		}
	}
	
	
	public void releaseFloatingLicense() {
		if ( licenseL4J != null ) {
			ThemisApplication.getInstance( ).getProject( ).getLogger( ).info( "Deactivating ... releasing floating license" );
			// Cancelling first keeps a pending timer run from acquiring the license again right
			// after it is released.
			if ( floatingLicenseCheckTimer != null ) floatingLicenseCheckTimer.cancel( );
			
			licenseL4J.releaseFloatingLicense();
			licenseL4J = null;
	
		}
	}
	
	public String getHardwareId() {
		// The three library values are concatenated, so a change of disk, volume or host name
		// produces a different ID for the activation server.
		return HardwareID.getHardwareIDFromHDDSerial() + HardwareID.getHardwareIDFromVolumeSerialNumber() + HardwareID.getHardwareIDFromHostName();
	}
	
	public String getHostname() {
		return Util.getHostname();
	}
	
	public String getComputerInfo() {
		return 
			"\n" +
			"  Computer:    " +getHostname( ) +"\n" +
			"  Hardware-ID: " +getHardwareId( );
	}
	
	/**
	 * informs about a changed license and warns that the license is lost
	 */
	protected void licenseChanged() {
		app.getActionProvider().invokeAction(ThemisAction.LICENSE_CHANGED);
		app.getDialog().showWarningDialog("warning.license-lost");
	}

	protected void checkLicenseAfterTime() {
	}

	public String getResourceText(String key) {
		if(app != null) {
			return app.getProject().getResourceText(key);
		}
		// Without an application the key itself is returned with "license." removed, e.g.
		// "license.no-license" becomes "no-license".
		return key.replace("license.", "");
	}

	
	/**
	 * test if the license server is reachable
	 * 
	 * @return true only if connection is available, 
	 * 		   false if not or any other error
	 */
	private boolean isLicenseServerAvailable(String address) {
		
		try {
			final URL url = new URL(address);
			final URLConnection conn = url.openConnection();
			conn.connect();
			ThemisApplication.getLogger().info("checking THEMIS server connection ... OK");
			return true;
		} catch (IOException e) {
			ThemisApplication.getLogger().severe("checking THEMIS server connection ... "+"no connection available: " + e.getMessage());
		}
		return false;
	}

}
