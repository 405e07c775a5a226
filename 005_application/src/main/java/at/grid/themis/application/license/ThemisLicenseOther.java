/*
 * Picks one of three fixed internal strings for the ThemisLicenseWindows checks, starting with the
 * one setTHEMIS sets. It supplies a hardware id that is either passed in by setTHEMISlight or
 * built from three license4j HardwareID values. Saving a license reports success without storing
 * anything, and delete does nothing.
 */
package at.grid.themis.application.license;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.license.ThemisLicenseWindows;

import com.license4j.HardwareID;

public class ThemisLicenseOther extends ThemisLicenseWindows {
    
    private String localInternalString = "";
    private String currentHardwareId = null;

    public ThemisLicenseOther(ThemisApplication app){
        super(app);
        setTHEMIS();
    }

    public void setSmartTHEMIS(){
        localInternalString = "9855390921572";
    }
    /**
     * The other setters never clear currentHardwareId, so a later setTHEMIS keeps returning the id
     * given here.
     */
    public void setTHEMISlight(String hardwareId){
        localInternalString = "7851390221558";
        currentHardwareId = hardwareId;
    }
    public void setTHEMIS(){
        localInternalString = "1483631478408";
    }
    
    @Override
    public String getInternalString(){
        return localInternalString;
    }
    @Override
    protected String getHardwareId() {
        // With no id given, the id is the HDD serial, volume serial and host name joined in that
        // order.
        if(currentHardwareId == null){
            return HardwareID.getHardwareIDFromHDDSerial()
                            + HardwareID.getHardwareIDFromVolumeSerialNumber()
                            + HardwareID.getHardwareIDFromHostName();
        }
        return currentHardwareId;
    }

    @Override
    public boolean saveL4jLicense(String licenseText){ return true; }
    @Override
    public void deleteL4jLicense(){}
}
