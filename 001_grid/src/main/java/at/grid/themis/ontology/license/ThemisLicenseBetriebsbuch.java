/*
 * License variant with a fixed product id, internal string and public key, whose hardware id is
 * whatever string the constructor received rather than one read from the machine. Its version
 * check accepts any version. saveL4jLicense returns true without writing anything, and loading and
 * deleting do nothing.
 */
package at.grid.themis.ontology.license;

public class ThemisLicenseBetriebsbuch extends ThemisLicense {
    private String hardware = null;

    /**
     * getHardwareId returns this argument unchanged, so passing null gives a null hardware id.
     */
    public ThemisLicenseBetriebsbuch(String hardwareid) {
        this.hardware = hardwareid;

    }

    @Override
    public String getInternalString() {
        return "85673328510024";
    }

    @Override
    public String getProductId() {
        return "vdsbetriebsbuch";
    }

    @Override
    public String getPublicKey() {
        return "30819f300d06092a864886f70d010101050003818d003081893032301006072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0004b8503456854b717fb3892e15db0984ce0d37e85502f5c6efc0294f1bG02818100c148fd4000f4a50458616e318e6c2bf4c730b80e3923cdfbf0de5bcb84e1e6d6ea436b5e8d161c9c1da02904ad9e1a5a677edb421d21ee20710f4b7801fca422f096459fdf2525667642a25c2f397ec50e0abcd35833c83d7be767b1e940d55603RSA4102413SHA512withRSAa7bee0c6d8742cb2e95b1d84d0f0221f91a8e3c2c7590cea29e9fa740d672a170203010001";
    }

    @Override
    protected String getHardwareId() {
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
