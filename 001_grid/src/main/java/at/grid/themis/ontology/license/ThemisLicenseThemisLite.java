/*
 * License variant with its own fixed product id, internal string and public key, each different
 * from the desktop values. Its hardware id is the string passed to the constructor, and every
 * product version passes the check. Saving returns true without persisting anything, and loading
 * and deleting do nothing.
 */
package at.grid.themis.ontology.license;

public class ThemisLicenseThemisLite extends ThemisLicense {
    private String hardware = null;

    /**
     * getHardwareId returns this value unchanged, so the caller decides the id in use; null stays
     * null.
     */
    public ThemisLicenseThemisLite(String hardwareid) {
        this.hardware = hardwareid;
    }

    @Override
    public String getInternalString(){
        return "9547235964554";

    }

    @Override
    public String getProductId(){
        return "1097-THEMIS-lite";
    }

    @Override
    public String getPublicKey(){
        return "30819f300d06092a864886f70d010101050003818d003081893032301006072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e000410b0b652beec1db21b9f8c8c825fbe4610d6cff66a0d988cec9b0a8dG028181008494389f9e50a98b89708808215e5fce7be8e14b06e57a993d5b3394de911b9c1f457e355cd0b9069a7919fb3de93da9323c830cb7eab479bfbf4b7d04f9de7463a0b03c1a8641e5071d3104bbf48a319ebffc08c829d2d70ba5945a904d652303RSA4102413SHA512withRSA81ad2880976da6ee1bddd0a909547e506a340968131914d1c9093dd57e3bb2cb0203010001";

    }

    @Override
    protected String getHardwareId(){
        return hardware;

    }

    @Override
    protected boolean checkProductVersion(float v) {
        return true;

    }

    @Override
    public boolean saveL4jLicense(String licenseText) {
        return true;

    }

    @Override
    public void deleteL4jLicense() {

    }

    @Override
    public void loadL4jLicense() {

    }

}
