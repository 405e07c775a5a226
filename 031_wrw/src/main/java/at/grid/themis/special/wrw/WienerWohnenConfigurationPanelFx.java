/*
 * Builds a JavaFX form for the SOAP connection settings (endpoint, keystore file, type and
 * password, OTF user, partner ID) that are kept in hab.properties in the application config
 * folder. The constructor lays out the grid, populate() loads the file and fills the fields, and
 * applyConfig() writes the file back only if a field differs from the value loaded. populate()
 * must run before applyConfig(), because it sets the target file and the baseline values that
 * changes are measured against.
 */
package at.grid.themis.special.wrw;

import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Objects;
import java.util.Properties;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.openide.util.Exceptions;

/**
 * Konfigurationsgui für Wiener Wohnen SOAP Interface
 *
 */
public class WienerWohnenConfigurationPanelFx extends VBox {

    /**
     * Shared application object that supplies the config folder, the project's resource texts and
     * logger, and the error dialog.
     */
    private final ThemisApplication app = ThemisApplication.getInstance();

    private TextField endpointUrlField;
    private TextField keystoreFileField;
    private PasswordField passwordField;
    private ComboBox<String> keystoreTypeCombo;
    private TextField otfUserField;
    private TextField partnerIdField;

    /**
     * Values as loaded by populate(). applyConfig() compares the field contents against these to
     * decide whether anything changed.
     */
    private String endpointUrl;
    private String keystoreFile;
    private String keystoreType;
    private String keystorePassword;
    private String otfUser;
    private String partnerId;
    
    /**
     * Holds every key read from the file, so keys this form does not edit are written back
     * unchanged when it stores.
     */
    private final Properties sapConfig = new Properties();
    
    /**
     * Set by populate(). applyConfig() writes to this file, so it stays null until populate() has
     * run.
     */
    File propertiesFile = null;

    public WienerWohnenConfigurationPanelFx() {
        initialize();
    }

    /**
     * Lets the panel grow to fill its parent and spaces and pads its single child, the settings
     * grid.
     */
    private void initialize() {
        this.setMaxWidth(Double.MAX_VALUE);
        this.setMaxHeight(Double.MAX_VALUE);
        this.setPadding(new Insets(10));
        this.setSpacing(10);

        GridPane settingsGrid = createSettingsGrid();
        this.getChildren().add(settingsGrid);
    }

    /**
     * If the file is missing or is a directory, nothing is loaded and every field gets the default
     * "". A read error is only printed, and the fields are filled from whatever was loaded.
     */
    public void populate() {
        try {
            propertiesFile = new File(app.getApplicationDataConfigFolder(), "hab.properties");
            if (propertiesFile.isFile()) {            
                try (FileReader reader = new FileReader(propertiesFile)) {
                    sapConfig.load(reader);
                }
            }
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
        
        endpointUrl = sapConfig.getProperty("custom.wrw.soap.endpoint", "");
        endpointUrlField.setText(endpointUrl);
        keystoreFile = sapConfig.getProperty("cert.keystore", "");
        keystoreFileField.setText(keystoreFile);
        // PKCS12 is the only entry offered in the type list. The stored type is then selected from
        // the file.
        keystoreTypeCombo.getItems().add(WienerWohnenSoapClient.KEYSTORE_TYPE_PKCS12);
        keystoreType = sapConfig.getProperty("cert.keystore.type", "");
        keystoreTypeCombo.getSelectionModel().select(keystoreType);
        keystorePassword = sapConfig.getProperty("cert.keystore.password", "");
        passwordField.setText(keystorePassword);
        otfUser = sapConfig.getProperty("custom.wrw.soap.otfuser", "");
        otfUserField.setText(otfUser);
        partnerId = sapConfig.getProperty("custom.wrw.soap.partnerid", "");
        partnerIdField.setText(partnerId);

    }

    /**
     * Field values are trimmed, except the keystore path, which only the chooser sets. A stored
     * value with whitespace counts as changed: "abc " from the file shows as "abc ", is trimmed to
     * "abc", differs, and is written.
     */
    public void applyConfig() throws FileNotFoundException, IOException {
        boolean changed = false;
        String newEndpointUrl = endpointUrlField.getText().trim();
        String newKeystoreFile = keystoreFileField.getText();
        String newKeystoreType = keystoreTypeCombo.getSelectionModel().getSelectedItem();
        String newKeystorePassword = passwordField.getText().trim();
        String newOtfUser = otfUserField.getText().trim();
        String newPartnerId = partnerIdField.getText().trim();

        if (!Objects.equals(endpointUrl, newEndpointUrl)) {
            sapConfig.setProperty("custom.wrw.soap.endpoint", newEndpointUrl);
            changed = true;
        }
        if (!Objects.equals(keystoreFile, newKeystoreFile)) {
            sapConfig.setProperty("cert.keystore", newKeystoreFile);
            changed = true;
        }
        if (!Objects.equals(keystoreType, newKeystoreType)) {
            sapConfig.setProperty("cert.keystore.type", newKeystoreType);
            changed = true;
        }
        if (!Objects.equals(keystorePassword, newKeystorePassword)) {
            sapConfig.setProperty("cert.keystore.password", newKeystorePassword);
            changed = true;
        }
        if (!Objects.equals(otfUser, newOtfUser)) {
            sapConfig.setProperty("custom.wrw.soap.otfuser", newOtfUser);
            changed = true;
        }
        if (!Objects.equals(partnerId, newPartnerId)) {
            sapConfig.setProperty("custom.wrw.soap.partnerid", newPartnerId);
            changed = true;
        }

        // Nothing is written when all six values equal their loaded ones. Otherwise the file is
        // rewritten and an info dialog is shown, titled with the resource text for the
        // "dialog.restartTHEMIS.title" key.
        if (changed) {
            // store() rewrites the whole file from sapConfig, and any IOException propagates to
            // the caller.
            try (FileOutputStream out = new FileOutputStream(propertiesFile)) {
                sapConfig.store(out, "");
            }
            Dialogs.getInstance().showInfoDialog(this.app.getProject().getResourceText("dialog.restartTHEMIS.title"));
        }
    }

    /**
     * Three columns: labels, a growing field column, and a button column. Only the keystore row
     * uses the third column.
     */
    private GridPane createSettingsGrid() {
        GridPane result = new GridPane();
        result.setHgap(10);
        result.setVgap(5);
        result.setMaxWidth(Double.MAX_VALUE);

        ColumnConstraints cc1 = new ColumnConstraints();
        // Region.USE_PREF_SIZE is negative infinity, so the label and button columns stay at their
        // preferred width and only the middle column grows.
        cc1.setMaxWidth(Double.NEGATIVE_INFINITY);
        result.getColumnConstraints().add(cc1);
        ColumnConstraints cc2 = new ColumnConstraints();
        cc2.setMaxWidth(Double.MAX_VALUE);
        cc2.setHgrow(Priority.ALWAYS);
        result.getColumnConstraints().add(cc2);
        ColumnConstraints cc3 = new ColumnConstraints();
        cc3.setMaxWidth(Double.NEGATIVE_INFINITY);
        result.getColumnConstraints().add(cc3);

        Label endpointLabel = new Label("SOAP Schnittstelle");
        endpointUrlField = new TextField();
        endpointUrlField.setMaxWidth(Double.MAX_VALUE);
        // Fields without a button span two columns so they reach the right edge, as the keystore
        // field does together with its button.
        GridPane.setColumnSpan(endpointUrlField, 2);
        result.addRow(0, endpointLabel, endpointUrlField);

        Label keystoreLabel = new Label("Zertifikat");
        keystoreFileField = new TextField();
        keystoreFileField.setMaxWidth(Double.MAX_VALUE);
        // The keystore path cannot be typed, so the chooser is the only way to change it.
        keystoreFileField.setDisable(true);
        Button chooseKeystoreButton = new Button("Auswählen");
        // copies the chosen keystore into the config folder and shows its new path
        chooseKeystoreButton.setOnAction(event -> {
            FileChooser chooser = new FileChooser();
            // A new, unshown Stage is passed as the owner. The result is null when the dialog is
            // cancelled, and then nothing happens.
            File file = chooser.showOpenDialog(new Stage());
            if (null != file) {
                // The target keeps the chosen file's name and goes into the same config folder as
                // hab.properties.
                File targetfile = new File(app.getApplicationDataConfigFolder(), file.getName());
                try {
                    Util.copy(file, targetfile);
                    // The field is updated only after the copy succeeds. The path reaches the
                    // properties file only when applyConfig() runs later.
                    keystoreFileField.setText(targetfile.getPath());
                } catch (IOException ex) {
                    // On a failed copy the field keeps its previous path, and the error is both
                    // shown and logged.
                    app.getDialog().showErrorDialog("Kann Datei nicht speichern: " + ex.getMessage());
                    app.getProject().getLogger().severe("error while saving keystore to CONF: " + ex.getMessage());
                }
            }
        });

        result.addRow(1, keystoreLabel, keystoreFileField, chooseKeystoreButton);

        Label keystoreTypeLabel = new Label("Typ");
        keystoreTypeCombo = new ComboBox<>();
        keystoreTypeCombo.setMaxWidth(Double.MAX_VALUE);
        GridPane.setColumnSpan(keystoreTypeCombo, 2);
        result.addRow(2, keystoreTypeLabel, keystoreTypeCombo);

        Label passwordLabel = new Label("Passwort");
        passwordField = new PasswordField();
        passwordField.setMaxWidth(Double.MAX_VALUE);
        GridPane.setColumnSpan(passwordField, 2);
        result.addRow(3, passwordLabel, passwordField);

        Label otfUserLabel = new Label("OTF-User");
        otfUserField = new TextField();
        otfUserField.setMaxWidth(Double.MAX_VALUE);
        GridPane.setColumnSpan(otfUserField, 2);
        result.addRow(4, otfUserLabel, otfUserField);

        Label partnerIdLabel = new Label("Partner-ID");
        partnerIdField = new TextField();
        partnerIdField.setMaxWidth(Double.MAX_VALUE);
        GridPane.setColumnSpan(partnerIdField, 2);
        result.addRow(5, partnerIdLabel, partnerIdField);

        return result;
    }

}
