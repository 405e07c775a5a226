/*
 * Resolves the license's client number, or a client id string passed by the caller, to a fixed
 * enum so callers can switch on per-client special cases. isClientEquals compares a wanted
 * constant against that resolution and falls back to the current application license when no id is
 * passed. A process-wide flag set by setNoSpecificClient makes every resolution return null and
 * announces the change through the LICENSE_CHANGED action.
 */
package at.grid.themis.ontology.license;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.action.ThemisAction;

public class LicenseUtils {

    public static enum Client {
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
        UKM,
        IBS,
        IPB_BACHMANN,
        LIPPMANN,
        KRISTLSEIBT;

        /**
         * Null, empty and unrecognized ids all give null. Some constants accept both a name string
         * and a numeric id, and one constant is reached from two numeric ids.
         */
        public static Client getClient(String id) {
            if (id == null || id.isEmpty())
                return null;
            // TODO: andere Kundennummern von der ID her anlegen
            switch (id) {
                case "GRID-IT":
                case "1097":
                    return GRID_IT;
                case "KUBUS360 GmbH":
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
                case "44559":
                    return IPB_BACHMANN;
                case "45925":
                    return LIPPMANN;
                case "74639":
                    return KRISTLSEIBT;
            }
            return null;
        }
    }

    /**
     * False when the license has no recognized client or client-specific handling is switched off.
     */
    public static boolean isClientEquals(Client client) {
        Client licenseClient = getLicenseClient();
        return (licenseClient != null) && client.equals(licenseClient);
    }

    /**
     * A null id means the current license is asked instead of the given string.
     */
    public static boolean isClientEquals(String clientID, Client client) {
        if (clientID == null) {
            return isClientEquals(client);
        }
        Client licenseClient = getLicenseClient(clientID);
        return (licenseClient != null) && client.equals(licenseClient);
    }

    private static Client getLicenseClient() {
        ThemisLicense license = ThemisApplication.getInstance().getLicense();
        if (license == null) {
            return null;
        }
        // The numeric client id becomes its decimal string, so an id of 0 becomes "0", which
        // matches no case and yields null.
        return getLicenseClient(Integer.toString(license.getClientID()));
    }

    private static Client getLicenseClient(String clientID) {
        if (clientID == null || clientID.isEmpty() || noSpecificClient) {
            return null;
        }
        return LicenseUtils.Client.getClient(clientID);
    }

    /**
     * Private and only ever set to true, so once setNoSpecificClient runs, client lookups return
     * null for the rest of the run.
     */
    private static boolean noSpecificClient = false;

    /**
     * Vergisst die Spezialfälle der Kunden.
     */
    public static void setNoSpecificClient() {
        noSpecificClient = true;
        // Invoked only after the flag is set, so anything handling LICENSE_CHANGED already sees
        // lookups returning null.
        ThemisApplication.getInstance().getActionProvider().invokeAction(ThemisAction.LICENSE_CHANGED);
    }

}
