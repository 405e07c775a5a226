/*
 * Maps a client identifier, taken either from the application's current license or passed in
 * directly, to a Client constant and compares it with an expected client. A lookup runs from
 * isClientEquals through getLicenseClient to Client.getClient. A null or empty id, an unknown id,
 * or the static noSpecificClient flag each yield null, which makes the comparison false. Calling
 * setNoSpecificClient turns that flag on for the rest of the run and fires a license-changed
 * action.
 */
package at.grid.themis.ontology.license;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.action.ThemisAction;

/**
 * Utility klasa za proverku licenci
 */
public class LicenseUtils {
    public static enum Client{

        GRID_IT, KUBUS360, FIX, KAEFER, BELLINGER, THYSSEN, TERRA, OEHMKE, KYBERNA, GB_T,
        ENDRESS, OK_ING, KEMPENKRAUSE, WIENERWOHNEN, SECURITAS, UKM, IBS;

        /**
         * Some constants accept both a name string and a numeric id string. Matching is exact and
         * case-sensitive, so a lowercase variant of an accepted name reaches default and returns
         * null.
         */
        public static Client getClient(String id){
            if (id == null || id.isEmpty()){
                return null;
            }
            switch (id) {
                case "GRID-IT":
                    return GRID_IT;
                case "1097":
                    return GRID_IT;
                case "KUBUS360 GmbH":
                    return KUBUS360;
                case "32030":
                    return KUBUS360;
                case "34366":
                    return FIX;
                case "33140":
                    return KAEFER;
                case "52920":
                    return BELLINGER;
                case "36791":
                    return THYSSEN;
                case "55041":
                    return TERRA;
                case "28934":
                    return OEHMKE;
                case "66168":
                    return KYBERNA;
                case "28722":
                    return GB_T;
                case "36268":
                    return ENDRESS;
                case "78842":
                    return OK_ING;
                case "42579":
                    return KEMPENKRAUSE;
                case "33094":
                    return KEMPENKRAUSE;
                case "42694":
                    return WIENERWOHNEN;
                case "73113":
                    return SECURITAS;
                case "82684":
                    return UKM;
                case "28716":
                    return IBS;
                default:
                    return null;
            }
        }
    }

    /**
     * With no license, or an id that matches no constant, the result is false whatever client is
     * passed; otherwise client must be non-null because equals is called on it.
     */
    public static boolean isClientEquals(Client client){
        Client licenseClient = getLicenseClient();
        if (licenseClient == null){
            return false;
        }
        return client.equals(licenseClient);
    }

    /**
     * Only a null clientID falls back to the installed license; an empty one returns false through
     * getLicenseClient.
     */
    public static boolean isClientEquals(String clientID, Client client){
        if (clientID == null){
            return isClientEquals(client);
        }

        Client licenseClient = getLicenseClient(clientID);
        if (licenseClient == null){
            return false;
        }

        return client.equals(licenseClient);
    }

    private static Client getLicenseClient(){
        ThemisLicense license = ThemisApplication.getInstance().getLicense();
        if (license == null){
            return null;
        }
        return getLicenseClient(license.getClientID());
    }

    private static Client getLicenseClient(String clientID){
        // Once noSpecificClient is set, every lookup returns null, so all isClientEquals checks
        // become false.
        if (clientID == null || clientID.isEmpty() || noSpecificClient){
            return null;
        }
        return Client.getClient(clientID);
    }

    /**
     * Static and only ever set to true; nothing in this class resets it.
     */
    private static boolean noSpecificClient = false;
    public static void setNoSpecificClient(){
        noSpecificClient = true;
        // Fired after the flag is set, so handlers already see the new state.
        ThemisApplication.getInstance().getActionProvider().invokeAction(ThemisAction.LICENSE_CHANGED);
    }
}
