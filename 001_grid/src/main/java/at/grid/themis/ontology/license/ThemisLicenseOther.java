/*
 * License variant in which the product id, internal string, public key and hardware id all come
 * from the constructor, so one class can serve any product. The constructor overwrites every field
 * initialiser, including with null. When no hardware id is supplied, it derives one from the
 * machine in the same way as the desktop variant. Saving, loading and deleting do no file work.
 */
package at.grid.themis.ontology.license;

import com.license4j.HardwareID;

public class ThemisLicenseOther extends ThemisLicense{
    
    private String localHardwareId = null;
    private String localInternalString = "";
    private String localProductId = "1097-THEMIS";
    private String localPublicKey = "30819f300d06092a864886f70d010101050003818d003081893032301006072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e00047ef315bbf91c28c779c5b0f82c4dc5edf392703803a3de98dd5c8285G02818100ce28f1d2ed7bc8ee923bba28737eb3451a351fb9b44528a4c64dcd47798903f20ec40927b9194fbd9f80ce6ac01b22b488eb6966c86719ceaa1387edf1debf831bcdcce46f492520433de97ba1ae91fb129c7aee88182c55053df5b3c097871503RSA4102413SHA512withRSA30428ba0bd3c6a2d49aede773d9813464a27720382040de0cbc2d591911f5a790203010001";

    /**
     * Every argument is stored as given, so a null replaces the field default with null; only the
     * hardware id has a fallback for null.
     */
    public ThemisLicenseOther(String localProductId, String localInternalString, String localPublicKey, String localHardwareId) {
        this.localInternalString = localInternalString;
        this.localPublicKey = localPublicKey;
        this.localProductId = localProductId;
        this.localHardwareId = localHardwareId;
        
    }
    
    @Override
    public String getInternalString(){
        return localInternalString;
    }
    
    @Override
    public String getProductId(){
        return localProductId;
    }
    
    @Override
    public String getPublicKey(){
        return localPublicKey;
    }
    
    @Override
    protected String getHardwareId(){
        // A null id means the id is computed from the local HDD serial, volume serial and host
        // name on every call.
        if (localHardwareId == null) {
            return HardwareID.getHardwareIDFromHDDSerial()+HardwareID.getHardwareIDFromVolumeSerialNumber()+HardwareID.getHardwareIDFromHostName();
        }
        return localHardwareId;
    }

    @Override
    public boolean saveL4jLicense(String licText) {
        return true;
    }

    @Override
    public void deleteL4jLicense() {
    }

    @Override
    public void loadL4jLicense() {
    }
    
    
}
