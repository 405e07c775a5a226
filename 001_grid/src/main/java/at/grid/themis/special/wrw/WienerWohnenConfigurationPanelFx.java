/*
 * Edits the connection settings of the Wiener Wohnen SOAP interface in a JavaFX form, storing them
 * in static fields of WienerWohnen. The constructor builds the controls, populate loads the stored
 * configuration and copies it into them, and apply writes the control values back and saves. The
 * control fields are shared by createSettingsGrid, populate and apply, so the grid must exist
 * before either of the other two runs. A chooser button copies the picked keystore file into the
 * application's configuration folder and records that copy's path.
 */
package at.grid.themis.special.wrw;

import at.grid.themis.application.api.Dialogs;
import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.fx.ThemisFxPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.Dimension;
import java.io.File;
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

public class WienerWohnenConfigurationPanelFx extends ThemisFxPanel {

    /**
     * Supplies the dialogs, the project resource texts, the logger and the configuration folder
     * used below.
     */
    private final ThemisApplication app = ThemisApplication.getInstance();

    private TextField endpointUrlField;

    private TextField keystoreFileField;

    private PasswordField passwordField;

    private ComboBox<String> keystoreTypeCombo;

    private TextField otfUserField;

    private TextField partnerIdField;

    private TextField objecttypeField;

    private CheckBox transferAbteilung;

    /**
     * Default constructor.
     */
    public WienerWohnenConfigurationPanelFx() {
        // Builds the controls here so that the fields are set before populate or apply can read
        // them.
        initialise();
    }

    /**
     * Initialises panel.
     *
     * @return this
     */
    @Override
    public ThemisFxPanel initialise() {

        // Setup layout
        VBox root = new VBox();
        root.setMaxWidth(Double.MAX_VALUE);
        root.setMaxHeight(Double.MAX_VALUE);
        root.setPadding(new Insets(10));
        root.setSpacing(10);

        // Settings form
        GridPane settingsGrid = createSettingsGrid();
        root.getChildren().add(settingsGrid);

        // Set content
        setContent(root);
        return this;
    }

    /**
     * Populates panel.
     *
     * @param ph ProgressHandler
     * @return this
     */
    @Override
    public ThemisFxPanel populate(ProgressHandler ph) {

        // load config
        WienerWohnen.loadConfig();

        // initialise form
        endpointUrlField.setText(WienerWohnen.endpointUrl);
        keystoreFileField.setText(WienerWohnen.keystoreFile);
        // The combo offers only the PKCS12 type, which is added here rather than when the grid is
        // built.
        keystoreTypeCombo.getItems().add(WienerWohnenSoapClient.KEYSTORE_TYPE_PKCS12);
        keystoreTypeCombo.getSelectionModel().select(WienerWohnen.keystoreType);
        passwordField.setText(WienerWohnen.keystorePassword);
        otfUserField.setText(WienerWohnen.otfUser);
        partnerIdField.setText(WienerWohnen.partnerId);
        objecttypeField.setText(WienerWohnen.objecttype);
        transferAbteilung.setSelected(WienerWohnen.showAbteilung);

        // Return same instance
        return this;
    }

    /**
     * Applies panel changes.
     *
     * @param ph ProgressHandler
     * @return true
     */
    @Override
    public boolean apply(ProgressHandler ph) {

        // Transfer form values to configuration
        WienerWohnen.endpointUrl = endpointUrlField.getText().trim();
        // Taken as is because the field is disabled and is only filled from the stored
        // configuration or by the chooser.
        WienerWohnen.keystoreFile = keystoreFileField.getText();
        // Is null when the combo has no selection.
        WienerWohnen.keystoreType = keystoreTypeCombo.getSelectionModel().getSelectedItem();
        WienerWohnen.keystorePassword = passwordField.getText().trim();
        WienerWohnen.otfUser = otfUserField.getText().trim();
        WienerWohnen.partnerId = partnerIdField.getText().trim();
        WienerWohnen.objecttype = objecttypeField.getText().trim();
        WienerWohnen.showAbteilung = transferAbteilung.isSelected();

        // save and analyse result
        String result = WienerWohnen.saveConfig();
        if (result == null) {
            Dialogs.getInstance().showInfoDialog(app.getProject().getResourceText("dialog.restartTHEMIS.text"));
        } else {
            Dialogs.getInstance().showErrorDialog(result);
        }

        // Done
        return true;
    }

    /**
     * Creates settings form.
     *
     * @return GridPane
     */
    private GridPane createSettingsGrid() {

        // Layout
        GridPane result = new GridPane();
        result.setHgap(10);
        result.setVgap(5);
        result.setMaxWidth(Double.MAX_VALUE);

        ColumnConstraints cc1 = new ColumnConstraints();
        // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the label column and the button
        // column keep their preferred width and any extra width goes to the middle column.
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
        // Spanning two columns lets the field also fill the button column on rows that have no
        // button.
        GridPane.setColumnSpan(endpointUrlField, 2);
        result.addRow(0, endpointLabel, endpointUrlField);

        Label keystoreLabel = new Label("Zertifikat");
        keystoreFileField = new TextField();
        keystoreFileField.setMaxWidth(Double.MAX_VALUE);
        // Disabled so the path cannot be typed and can only come from the chooser.
        keystoreFileField.setDisable(true);
        Button chooseKeystoreButton = new Button("Auswählen");
        // copies the chosen keystore into the configuration folder
        chooseKeystoreButton.setOnAction(event -> {
            FileChooser chooser = new FileChooser();
            File file = chooser.showOpenDialog(new Stage());
            if (null != file) {
                // The target keeps the chosen file's name, so picking a.p12 from anywhere yields
                // the configuration folder path plus a.p12.
                File targetfile = new File(app.getApplicationDataConfigFolder(), file.getName());
                // A file already at the target path is not copied onto itself; only its path is
                // recorded.
                if (!targetfile.getPath().equals(file.getPath())) {
                    try {
                        Util.copy(file, targetfile);
                        // The path is set only after the copy succeeds; on IOException the field
                        // keeps its previous text and the error is both shown and logged.
                        keystoreFileField.setText(targetfile.getPath());
                    } catch (IOException ex) {
                        app.getDialog().showErrorDialog("Kann Datei nicht speichern: " + ex.getMessage());
                        app.getProject().getLogger().severe("error while saving keystore to CONF: " + ex.getMessage());
                    }
                } else {
                    keystoreFileField.setText(targetfile.getPath());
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

        Label objecttypeLabel = new Label("Gewerk");
        objecttypeField = new TextField();
        objecttypeField.setMaxWidth(Double.MAX_VALUE);
        GridPane.setColumnSpan(objecttypeField, 2);
        result.addRow(6, objecttypeLabel, objecttypeField);

        Label transferAbteilungLabel = new Label("Abteilung übertragen");
        // The checkbox text is empty because its caption is the label in the first column.
        transferAbteilung = ThemisFxFactory.createCheckbox("", false);
        GridPane.setColumnSpan(transferAbteilung, 2);
        result.addRow(7, transferAbteilungLabel, transferAbteilung);

        return result;
    }

    /**
     * Returns the fixed minimum panel dimension.
     *
     * @return Dimension
     */
    @Override
    public Dimension getPanelMinimumSize() {
        // A fixed size of 400 by 400 that does not depend on the form's content.
        return new Dimension(400, 400);
    }

    /**
     * Adds dialog buttons to ThemisFxDialog.
     *
     * @param dlg ThemisFxDialog
     */
    @Override
    public void addDialogButtons(ThemisFxDialog dlg) {
        dlg.addSaveButton("Übernehmen");
        // Passing null is harmless because apply never uses its ProgressHandler; apply also
        // returns true even when saving fails, since the failure is reported through the error
        // dialog.
        dlg.setSaveAction(() -> apply(null));
        dlg.addCancelButton("Abbrechen");
    }

}
