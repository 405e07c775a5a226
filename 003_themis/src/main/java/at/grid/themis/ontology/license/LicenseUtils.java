/*
 * Maps client ID strings to client constants and tests whether the installed license, or a given
 * ID, belongs to a particular client. The check without an ID first fetches the license from the
 * application singleton, so that instance must already be set up. Unknown, null or empty IDs
 * resolve to null, and a null result makes every check return false rather than throw.
 */
package at.grid.themis.ontology.license;

import at.grid.themis.ontology.ThemisApplication;

public class LicenseUtils {
    // Each client should have their own client ID within the enum list below
    public enum Client {
        GRID_IT,
        KUBUS360,
        FIX,
        KAEFER,
        BELLINGER,
        THYSSEN,
        TERRA,
        OEHMKE,
        KYBERNA,
        GB_T,
        ENDRESS,
        OK_ING,
        KEMPENKRAUSE,
        WIENERWOHNEN,
        SECURITAS,
        ;

        /**
         * Matching is exact and case-sensitive, and some constants accept more than one ID, either
         * a name or a number.
         */
        public static Client getClient(String id) {
            if(id != null && !id.isEmpty()) {
                switch(id) {
                    case "GRID-IT":
                    case "1097":
                            return Client.GRID_IT;
                    case "KUBUS360 GmbH":
                    case "32030":
                        return Client.KUBUS360;
                    case "34366":
                        return Client.FIX;
                    case "33140":
                        return Client.KAEFER;
                    case "52920":
                        return Client.BELLINGER;
                    case "36791":
                        return Client.THYSSEN;
                    case "55041":
                        return Client.TERRA;
                    case "28934":
                        return Client.OEHMKE;
                    case "66168":
                        return Client.KYBERNA;
                    case "28722":
                        return Client.GB_T;
                    case "36268":
                        return Client.ENDRESS;
                    case "78842":
                        return Client.OK_ING;
                    case "42579":
                        return Client.KEMPENKRAUSE;
                    case "33094":
                        return Client.KEMPENKRAUSE;
                    case "42694":
                        return Client.WIENERWOHNEN;
                    case "73113":
                        return Client.SECURITAS;
                }
            }
            // Any ID not listed, including one that differs only in case or surrounding spaces,
            // ends up here.
            return null;
        }
    }
    
    public static boolean isClientEquals(Client client) {
        Client licenseClient = getLicenseClient();
        // The null check comes first, so an unlicensed or unknown client gives false. A null
        // client argument throws NullPointerException only when the license client is known.
        return licenseClient != null && client.equals(licenseClient);
    }
    
    public static boolean isClientEquals(String clientID, Client client) {
        // A null ID falls back to the installed license, so the check then behaves like the
        // one-argument version.
        if (clientID == null) return isClientEquals(client);
        Client licenseClient = getLicenseClient(clientID);
        return licenseClient != null && client.equals(licenseClient);
    }
   
    private static Client getLicenseClient() {
        ThemisLicense license = ThemisApplication.getInstance().getLicense();
        if (license == null) return null;
        
        return getLicenseClient(license.getClientID());
    }

    private static Client getLicenseClient(String clientID) {
        if (clientID != null && !clientID.isEmpty()) {
            return Client.getClient(clientID);
        }
        
        return null;
    }
    
}
