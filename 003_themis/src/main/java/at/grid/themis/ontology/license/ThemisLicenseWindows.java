/*
 * Manages a license on a Windows machine on top of the generic license base, storing the license
 * text and the key in two application-data files. The constructor activates an expired license, or
 * one that needs activation, and then fires LICENSE_LOADED. Saving rewrites both files and
 * refreshes the details. Loading prefers a valid stored text and otherwise validates the stored
 * key. The inherited license and licenseKey fields carry the state between these steps.
 */
package at.grid.themis.ontology.license;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.util.Util;

import com.license4j.ActivationStatus;
import com.license4j.HardwareID;
import com.license4j.ValidationStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * ThemisLicenseWindows handles the Themis Users available on a single machine
 * running Windows. This class performs all of the license
 * authentication/verification, and informs the main class if additional actions
 * are required.
 */
public class ThemisLicenseWindows extends ThemisLicense {
    public ThemisLicenseWindows(ThemisApplication app) {
        super(app);
        
            // With no license loaded, activation is skipped and only the loaded event is fired.
            if (license != null) {
                ValidationStatus val = license.getValidationStatus();
                ActivationStatus act = license.getActivationStatus();
                // Either an expired validation status or a required activation status is enough to
                // start activation.
                if ((val != null && val == ValidationStatus.LICENSE_EXPIRED) || (act != null && act == ActivationStatus.ACTIVATION_REQUIRED)) {
                    activateLicense();
                }
            }
            app.getActionProvider().invokeAction(ThemisAction.LICENSE_LOADED);
    }
 
    @Override
    protected String getHardwareId() {
        // The three values are joined with no separator, so a change in any one of them changes
        // the whole ID.
        String hardwareID = HardwareID.getHardwareIDFromHDDSerial() + HardwareID.getHardwareIDFromVolumeSerialNumber() + HardwareID.getHardwareIDFromHostName();
        return hardwareID;

    }
    
    @Override
    public boolean saveL4jLicense(String licenseText) {
        new ArrayList<>();
        if (licenseText == null) {
            deleteL4jLicense();
            return false;
        } else if (licenseText.equalsIgnoreCase(licenseKey)) {
            licenseText = "";
        } else {
            license = validateText(licenseText);
        }
            // The old file is deleted before writing, and the isFile check below is what reports a
            // failed save.
            Util.delete(app.getApplicationDataLicenseTextFile());
            Util.stringToFileIgnoreException(licenseText, app.getApplicationDataLicenseTextFile());
            if (app.getApplicationDataLicenseTextFile().isFile()) {
                Util.setFileVisibility(app.getApplicationDataLicenseTextFile(), false);
            }

            if (licenseKey != null) {
                Util.delete(app.getApplicationDataLicenseKeyFile());
                Util.stringToFileIgnoreException(licenseKey, app.getApplicationDataLicenseKeyFile());
                if (app.getApplicationDataLicenseKeyFile().isFile()) {
                    Util.setFileVisibility(app.getApplicationDataLicenseKeyFile(), false);
                }
            }
        

        // Only the text file is checked here, so a missing key file does not fail the save.
        if (!app.getApplicationDataLicenseTextFile().isFile()) {
            app.getDialog().showWarningDialog(app.getProject().getResourceText("error.cannot-save-license-file", app.getLocale()));
            return false;
        }
        updateL4jLicenseDetails();
        return true;
    }

    @Override
    public void loadL4jLicense() {
        try {
            // A floating license skips both local files and goes straight to activation.
            if (isFloatingLicense()) {
                activateLicense();
                return;
            }
            String licenseString = null;
            boolean foundLicenseText = false;
            // check if an activated license text file is availble... Use this in preference to the key
            if (app.getApplicationDataLicenseTextFile().isFile()) {
                try {
                    licenseString = FileUtils.readFileToString(app.getApplicationDataLicenseTextFile());
                    license = validateText(licenseString);
                    // The text wins only when it validates. An invalid result stays in license
                    // unless a key file exists and its validation replaces it.
                    if (license.getValidationStatus() == ValidationStatus.LICENSE_VALID) {
                        foundLicenseText = true;
                    }
                } catch (FileNotFoundException e) {

                }
            }
            if (app.getApplicationDataLicenseKeyFile().isFile()) {
                try {
                    // The key is read into licenseKey even when the text won, so saveL4jLicense
                    // can later compare against it and rewrite it.
                    this.licenseKey = FileUtils.readFileToString(app.getApplicationDataLicenseKeyFile());
                    if (!foundLicenseText) {
                        license = this.validateKey();
                    }
                } catch (FileNotFoundException e) {
                }
            }

            updateL4jLicenseDetails();
            displayLicenseStatus();

        } catch (IOException ex) {
            // Other IO errors are only logged, and the details refresh and status display are then
            // skipped.
            Logger.getLogger(ThemisLicenseWindows.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void deleteL4jLicense() {
        try {
            // If deleting the key file throws, the text file deletion is skipped, and the error is
            // dropped.
            Files.deleteIfExists(Paths.get(app.getApplicationDataLicenseKeyFile().getAbsolutePath()));
            Files.deleteIfExists(Paths.get(app.getApplicationDataLicenseTextFile().getAbsolutePath()));
        } catch (IOException e) {
        }
    }

    @Override
    public String getInternalString() {
        return "1483631478408";
    }

    @Override
    protected void licenseChanged() {
        app.getActionProvider().invokeAction(ThemisAction.LICENSE_CHANGED);
        app.getDialog().showWarningDialog("warning.license-lost");
    }
}
