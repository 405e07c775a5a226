/*
 * Builds a JavaFX form that edits the connection settings held in static fields of WienerWohnen
 * and writes them back. The constructor lays out a three-column grid of labelled inputs. populate
 * then loads the stored configuration and copies each value into its control. applyConfig copies
 * the controls back, saves them, and reports the outcome in a dialog. The keystore path can be set
 * only through its button, which first copies the chosen file into the application's config
 * folder.
 */
package at.grid.themis.special.wrw;

import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.javafx.JavaFxFactory;
import at.grid.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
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

/**
 * Every input control is created in createSettingsGrid during construction, so populate and
 * applyConfig can use them as soon as the constructor returns.
 */
public class WienerWohnenConfigurationPanelFx extends VBox {

    private final ThemisApplication app = ThemisApplication.getInstance();    

    private TextField endpointUrlField;

    private TextField keystoreFileField;

    private PasswordField passwordField;
    
    private ComboBox<String> keystoreTypeCombo;

    private TextField otfUserField;

    private TextField partnerIdField;

    private TextField objecttypeField; 
    
    /**
     * Mirrors WienerWohnen.showAbteilung in both directions: populate reads it and applyConfig
     * writes it.
     */
    private CheckBox transferAbteilung;

    public WienerWohnenConfigurationPanelFx() {
        initialize();
    }

    /**
     * Lets the panel stretch to whatever size the hosting dialog offers and adds the settings grid
     * as its only child.
     */
    private void initialize() {
        setMaxWidth(Double.MAX_VALUE);
        setMaxHeight(Double.MAX_VALUE);
        setPadding(new Insets(10.0));
        setSpacing(10.0);

        // main settings
        GridPane settingsGrid = createSettingsGrid();
        this.getChildren().add(settingsGrid);
    }

    /**
     * Meant to run once after construction and before the form is shown, as the settings dialog
     * does. It reloads the configuration, then fills each control. The type combo is filled here
     * rather than in createSettingsGrid, with the PKCS12 constant as its entry, so each further
     * call adds that entry again.
     */
    public void populate() {
        WienerWohnen.loadConfig();
        endpointUrlField.setText(WienerWohnen.endpointUrl);
        keystoreFileField.setText(WienerWohnen.keystoreFile);
        keystoreTypeCombo.getItems().add(WienerWohnenSoapClient.KEYSTORE_TYPE_PKCS12);
        keystoreTypeCombo.getSelectionModel().select(WienerWohnen.keystoreType);
        passwordField.setText(WienerWohnen.keystorePassword);
        otfUserField.setText(WienerWohnen.otfUser);
        partnerIdField.setText(WienerWohnen.partnerId);
        objecttypeField.setText(WienerWohnen.objecttype);
        transferAbteilung.setSelected(WienerWohnen.showAbteilung);
    }

    /**
     * Copies every control into the WienerWohnen fields, trimming all text except the keystore
     * path, which only the file chooser can set. saveConfig returns null on success and an error
     * message otherwise; the message is shown as is, while success shows the text under resource
     * key dialog.restartTHEMIS.title. A save error reported this way does not throw, so a caller
     * that closes on normal return also closes in that case.
     */
    public void applyConfig() throws FileNotFoundException, IOException {
        WienerWohnen.endpointUrl = endpointUrlField.getText().trim();
        WienerWohnen.keystoreFile = keystoreFileField.getText();
        WienerWohnen.keystoreType = keystoreTypeCombo.getSelectionModel().getSelectedItem();
        WienerWohnen.keystorePassword = passwordField.getText().trim();
        WienerWohnen.otfUser = otfUserField.getText().trim();
        WienerWohnen.partnerId = partnerIdField.getText().trim();
        WienerWohnen.objecttype = objecttypeField.getText().trim();
        WienerWohnen.showAbteilung = transferAbteilung.isSelected();
        String result = WienerWohnen.saveConfig();
        if (result == null) {
            Dialogs.getInstance().showInfoDialog(app.getProject().getResourceText("dialog.restartTHEMIS.title"));
        } else {
            Dialogs.getInstance().showErrorDialog(result);
        }
    }

    /**
     * Column one (labels) and column three (the choose button) are capped at their preferred
     * width, because NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE marker; column two grows with the
     * panel. Fields span columns two and three so they reach the right edge, and only the keystore
     * row puts a button in column three.
     */
    private GridPane createSettingsGrid() {
        GridPane result = new GridPane();
        result.setHgap(10);
        result.setVgap(5);
        result.setMaxWidth(Double.MAX_VALUE);
        ColumnConstraints cc1 = new ColumnConstraints();
        cc1.setMaxWidth(Double.NEGATIVE_INFINITY);
        result.getColumnConstraints().add(cc1);
        ColumnConstraints cc2 = new ColumnConstraints();
        cc2.setMaxWidth(Double.MAX_VALUE);
        cc2.setHgrow(Priority.ALWAYS);
        result.getColumnConstraints().add(cc2);
        ColumnConstraints cc3 = new ColumnConstraints();
        cc3.setMaxWidth(Double.NEGATIVE_INFINITY);
        result.getColumnConstraints().add(cc3);

        // endpoint URL
        Label endpointLabel = new Label("SOAP Schnittstelle");
        endpointUrlField = new TextField();
        endpointUrlField.setMaxWidth(Double.MAX_VALUE);
        GridPane.setColumnSpan(endpointUrlField, 2);
        result.addRow(0, endpointLabel, endpointUrlField);

        // key store path/file
        Label keystoreLabel = new Label("Zertifikat");
        keystoreFileField = new TextField();
        keystoreFileField.setMaxWidth(Double.MAX_VALUE);
        // Disabled so the path cannot be typed in; the button below is the only way to change it.
        keystoreFileField.setDisable(true);
        // button to choose keystore file
        Button chooseKeystoreButton = new Button("Auswählen");
        chooseKeystoreButton.setOnAction((event) -> {
            FileChooser chooser = new FileChooser();
            // A fresh, unshown Stage serves as the chooser's owner. A null result means the user
            // cancelled, and nothing changes.
            File file = chooser.showOpenDialog(new Stage());
            if (null != file) {
                // determine target file in CONF
                File targetfile = new File(app.getApplicationDataConfigFolder(), file.getName());
                // Paths are compared as strings. Picking a file that already sits at the target
                // path skips the copy, and the field text stays as it was.
                if (!targetfile.getPath().equals(file.getPath())) {
                    try {
                        Util.copy(file, targetfile);
                        keystoreFileField.setText(targetfile.getPath());
                    } catch (IOException ex) {
                        // A failed copy leaves the field at its previous path and reports the
                        // reason both in a dialog and in the project log.
                        app.getDialog().showErrorDialog("Kann Datei nicht speichern: "+ex.getMessage());
                        app.getProject().getLogger().severe("error while saving keystore to CONF: "+ex.getMessage());
                    }
                }
            }
        });
        result.addRow(1, keystoreLabel, keystoreFileField, chooseKeystoreButton);

        Label keystoreTypeLabel = new Label("Typ");
        keystoreTypeCombo = new ComboBox<>();
        keystoreTypeCombo.setMaxWidth(Double.MAX_VALUE);
        GridPane.setColumnSpan(keystoreTypeCombo, 2);
        result.addRow(2, keystoreTypeLabel, keystoreTypeCombo);

        // password
        Label passwordLabel = new Label("Passwort");
        passwordField = new PasswordField();
        passwordField.setMaxWidth(Double.MAX_VALUE);
        GridPane.setColumnSpan(passwordField, 2);
        result.addRow(3, passwordLabel, passwordField);

        // otf-user
        Label otfUserLabel = new Label("OTF-User");
        otfUserField = new TextField();
        otfUserField.setMaxWidth(Double.MAX_VALUE);
        GridPane.setColumnSpan(otfUserField, 2);
        result.addRow(4, otfUserLabel, otfUserField);

        // partner id
        Label partnerIdLabel = new Label("Partner-ID");
        partnerIdField = new TextField();
        partnerIdField.setMaxWidth(Double.MAX_VALUE);
        GridPane.setColumnSpan(partnerIdField, 2);
        result.addRow(5, partnerIdLabel, partnerIdField);

        // objecttype
        Label objecttypeLabel = new Label("Gewerk");
        objecttypeField = new TextField();
        objecttypeField.setMaxWidth(Double.MAX_VALUE);
        GridPane.setColumnSpan(objecttypeField, 2);
        result.addRow(6, objecttypeLabel, objecttypeField);

        // abteilung
        Label transferAbteilungLabel = new Label("Abteilung übertragen");
        // The row label sits in column one, so the checkbox itself is created with empty text.
        transferAbteilung = JavaFxFactory.createCheckbox("", false);        
        GridPane.setColumnSpan(transferAbteilung, 2);
        result.addRow(7, transferAbteilungLabel, transferAbteilung);
        
        return result;
    }
}
