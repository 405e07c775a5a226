/*
 * Keeps the data-transfer settings in static fields shared by the whole application and moves them
 * to and from hab.properties in the application's config folder. loadConfig clears everything
 * first and then fills the fields and props. saveConfig writes the current field values back. Both
 * return null on success and a German error message otherwise.
 */
package at.grid.themis.special.wrw;

import at.grid.themis.ontology.ThemisApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

/**
 * Loads, saves and clears the configuration for the data transfer
 */
public class WienerWohnen {

    /**
     * The static fields hold the live configuration; clear and loadConfig set them to empty
     * strings, while endpointUrl starts out null.
     */
    public static boolean showAbteilung = false;
    public static String endpointUrl = null;
    public static String keystoreFile;
    public static String keystoreType;
    public static String keystorePassword;
    public static String otfUser;
    public static String partnerId;
    public static String objecttype;

    /**
     * Replaced by the freshly loaded object on success; after a failed load it stays empty from
     * clear.
     */
    public static Properties props = new Properties();

    public static void clear() {
         endpointUrl = "";
         keystoreFile = "";
         keystoreType = "";
         keystorePassword = "";
         otfUser = "";
         partnerId = "";
         objecttype = "";
         showAbteilung = false;
         props.clear();
    }

    public static String loadConfig() {
        clear();
        File propertiesFile = new File(ThemisApplication.getInstance().getApplicationDataConfigFolder(), "hab.properties");
        // A missing file is reported as a message rather than an exception, and all fields stay
        // empty.
        if (!propertiesFile.isFile()) {
            return "Die Konfiguration für den Datentransfer ist nicht definiert";
        }
        try {
            Properties props = new Properties();
            props.load(new FileReader(propertiesFile));

            endpointUrl = props.getProperty("custom.wrw.soap.endpoint","");
            keystoreFile = props.getProperty("cert.keystore","");
            keystoreType = props.getProperty("cert.keystore.type","");
            keystorePassword = props.getProperty("cert.keystore.password","");
            otfUser = props.getProperty("custom.wrw.soap.otfuser","");
            partnerId = props.getProperty("custom.wrw.soap.partnerid","");
            // Keys absent from the file give empty strings, except objecttype, which defaults to
            // "06", and showAbteilung, which is true only for the text "true" in any letter case.
            objecttype = props.getProperty("custom.wrw.soap.objecttype","06");
            showAbteilung = "true".equalsIgnoreCase(props.getProperty("transfer.abteilung","false"));
            WienerWohnen.props = props;
            return null;
        } catch (FileNotFoundException ex) {
            return "Fehler beim Laden der Konfiguration: "+ex.getLocalizedMessage();
        } catch (IOException ex) {
            return "Fehler beim Laden der Konfiguration: "+ex.getLocalizedMessage();
        }
    }


    /**
     * Speichert die notwendigen Einstellungen
     */
    public static String saveConfig() {

        // Properties rejects null values, so every field must be non-null here, as it is after
        // clear or loadConfig.
        Properties props = new Properties();
        props.setProperty("custom.wrw.soap.endpoint", endpointUrl);
        props.setProperty("cert.keystore",keystoreFile);
        props.setProperty("cert.keystore.type",keystoreType);
        props.setProperty("cert.keystore.password",keystorePassword);
        props.setProperty("custom.wrw.soap.otfuser",otfUser);
        props.setProperty("custom.wrw.soap.partnerid", partnerId);
        props.setProperty("custom.wrw.soap.objecttype", objecttype);
        props.setProperty("transfer.abteilung", showAbteilung ? "true" : "false");

        File propertiesFile = new File(ThemisApplication.getInstance().getApplicationDataConfigFolder(), "hab.properties");
        try {
            // Overwrites the whole file, so keys other than the eight written here are not kept.
            props.store(new FileOutputStream(propertiesFile), "");
            return null;
        } catch (FileNotFoundException ex) {
            return "Fehler beim Speichern der Konfiguration: "+ex.getLocalizedMessage();
        } catch (IOException ex) {
            return "Fehler beim Speichern der Konfiguration: "+ex.getLocalizedMessage();
        }
    }


    public static Properties getProperties() {
        return props;
    }

    /**
     * A URL that is null, empty or only whitespace counts as absent.
     */
    public static boolean hasEndpointUrl() {
        return endpointUrl !=null && endpointUrl.trim().length()>0;
    }
}
