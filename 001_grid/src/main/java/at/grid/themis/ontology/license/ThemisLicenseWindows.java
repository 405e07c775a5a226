/*
 * Keeps the inherited License4j license in step with two application-data files: the license text
 * and the license key. After the superclass constructor runs, an existing license that is expired
 * or needs activation is activated, then a license-changed action fires. Saving validates new
 * text, rewrites both files as hidden files and refreshes the details. Loading prefers a valid
 * stored text over the stored key, and deleting removes both files.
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

public class ThemisLicenseWindows extends ThemisLicense{
    
    public ThemisLicenseWindows(ThemisApplication app) {
        super(app);
        
        // als lic:
        // check abgelaufen
        // check notwendige aktiviert
        if (license != null) {
            ValidationStatus val = license.getValidationStatus();
            ActivationStatus act = license.getActivationStatus();
            
            // Either condition alone starts activation; a license that is valid and already
            // activated skips it.
            if ((val != null && val == ValidationStatus.LICENSE_EXPIRED) ||
                (act != null && act == ActivationStatus.ACTIVATION_REQUIRED)) {
                
                activateLicense();
            }
        }
        // Fires whether or not a license existed or was activated, so listeners are notified once
        // on construction.
        app.getActionProvider().invokeAction(ThemisAction.LICENSE_CHANGED);
        
    }
    
    @Override
    protected String getHardwareId() {
        return HardwareID.getHardwareIDFromHDDSerial()+HardwareID.getHardwareIDFromVolumeSerialNumber()+HardwareID.getHardwareIDFromHostName();
    }
    
    @Override
    public boolean saveL4jLicense(String licText)  {
        
        new ArrayList<>();

        // Null text means the stored license is removed: both files are deleted and false is
        // returned, and the in-memory license is left as it is.
        if (licText == null) {
            
            deleteL4jLicense();
            return false;
            
        } else if (licText.equalsIgnoreCase(licenseKey)) {

            // Text equal to the stored key, ignoring case, is not validated as license text; an
            // empty string is written to the text file and license keeps its value.
            licText = "";
            
        } else {
            // "Schluessel" zum Verifizieren der Lizenz
            license = validateText(licText);
        }
        
        
        // Den L4j-Datei an sich synchronisieren
        Util.delete(app.getApplicationDataLicenseTextFile());
        // Deleting first means a failed write leaves no file instead of old text, and the isFile
        // check below then shows the warning.
        Util.stringToFileIgnoreException(licText, app.getApplicationDataLicenseTextFile());

        if (app.getApplicationDataLicenseTextFile().isFile())
            Util.setFileVisibility(app.getApplicationDataLicenseTextFile(), false);
        

        // Falls vorhanden, auch den Lizenzschluessel sichern
        if (licenseKey != null) {

            Util.delete(app.getApplicationDataLicenseKeyFile());
            Util.stringToFileIgnoreException(licenseKey, app.getApplicationDataLicenseKeyFile());
            
            if (app.getApplicationDataLicenseKeyFile().isFile())
                Util.setFileVisibility(app.getApplicationDataLicenseKeyFile(), false);
        }
                
        // Ist die Lizenz gespeichert worden?
        if (!app.getApplicationDataLicenseTextFile().isFile()) {
            // The key file may already have been written when this warning is shown and false is
            // returned.
            app.getDialog().showWarningDialog(app.getProject().getResourceText("error.cannot-save-license-file", app.getLocale()));
            
            return false;
        }
        
        // Alles ok
        
        updateL4jLicenseDetails();
        
        return true;
    }
    
    @Override
    public void loadL4jLicense() {

        try {
            
            // A floating license skips both files and goes straight to activation.
            if (isFloatingLicense()) {
                activateLicense();
                return;
            }
            
            String licenseString = null;
            boolean foundLicenseText = false;

            if (app.getApplicationDataLicenseTextFile().isFile()) {
                try {
                    licenseString = FileUtils.readFileToString(app.getApplicationDataLicenseTextFile());
                    license = validateText(licenseString);
                    
                    // Only a valid text stops the key-based lookup; an invalid text stays in
                    // license unless the key file replaces it.
                    if(license.getValidationStatus() == (ValidationStatus.LICENSE_VALID))
                        foundLicenseText = true;
                    
                } catch (FileNotFoundException ex) {
                    // Sollte eigentlich nicht vorkommen, da wir ja durch isFile() gegangen sind
                }
            }

            if (app.getApplicationDataLicenseKeyFile().isFile()) {
                
                try {
                    // The key is read into licenseKey whenever the file exists, but validateKey is
                    // used only when no valid text was found.
                    licenseKey      = FileUtils.readFileToString(app.getApplicationDataLicenseKeyFile());

                    // Wenn wir noch keine Lizenz haben, via Schluessel versuchen, eine zu finden
                    if (!foundLicenseText)
                        license = validateKey();
                    
                        
                } catch (FileNotFoundException ex) {
                    // Sollte eigentlich nicht vorkommen, da wir ja durch isFile() gegangen sind
                }
            }
            
            // Runs whether or not either file existed, so the details and status reflect whatever
            // license ended up set.
            updateL4jLicenseDetails();
            
             displayLicenseStatus();
             
        }   catch (IOException ex) {
            // A read error is logged, and then neither the details nor the status are updated.
            Logger.getLogger(ThemisLicenseWindows.class.getName()).log(Level.SEVERE, null, ex);
        }

    }
    
    @Override
    public void deleteL4jLicense() {
        
        try {
            // An IOException while deleting the key file means the text file is not deleted.
            Files.deleteIfExists(Paths.get(app.getApplicationDataLicenseKeyFile().getAbsolutePath()));
            Files.deleteIfExists(Paths.get(app.getApplicationDataLicenseTextFile().getAbsolutePath()));
        } catch (IOException ex) {
            // Da sei keine Reaktion noetig
        }
    }

    @Override
    public String getInternalString() {
        // Same internal string as the desktop variant.
        return "1483631478408";
    }

    @Override
    protected void licenseChanged() {
        app.getActionProvider().invokeAction(ThemisAction.LICENSE_CHANGED);
        // Listeners are notified before the warning dialog appears.
        app.getDialog().showWarningDialog("warning.license-lost");
    } 
}
