/*
 * Builds a license-management panel where the user picks one of three license kinds, enters or
 * loads license data, activates it and sees the resulting status. The type buttons change
 * licenseType and may call activate; updateUi then rebuilds the detail area through showLicense
 * and recolours the status field from the current license. populate loads the stored type,
 * floating server and license before the panel is shown. apply writes the license, type and server
 * back into the application and its system settings. License files, whether dropped or picked, go
 * through readLicenseFile, which copies them into the current license's own file location.
 */
package at.grid.themis.fx.license;

import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisFxDialogs;
import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.fx.ThemisFxPanel;
import at.grid.themis.fx.ThemisTaskWithFxDialog;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.license.LicenseDetails;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

import org.json.JSONException;

public class LicenseActivationFxPanel extends ThemisFxPanel {

    /**
     * Type codes are stored in system settings by apply and read back by populate, so their values
     * must stay stable; licenseType selects which detail view showLicense builds and which
     * activation path activate takes.
     */
    private static final int TYPE_LICENSE_STANDARD = 0;
    private static final int TYPE_LICENSE_FLOATING = 1;
    private static final int TYPE_LICENSE_TEST = 2;

    private Button btnStandard;
    private Button btnFloating;
    private Button btnTest;
    private VBox detailsBox;

    /**
     * These controls are created once and re-added each time the detail area is rebuilt, so typed
     * values survive switching views; the key field is shared by the standard and test views.
     */
    private final TextField fldLicenseKey = ThemisFxFactory.createTextField("");
    private final TextField fldIpAddress = ThemisFxFactory.createTextField("");
    private final TextField fldPort = ThemisFxFactory.createTextField("");
    private final TextField fldLicenseStatus = ThemisFxFactory.createTextField("");
    private final TextArea fldInfo = ThemisFxFactory.createTextArea("");

    /**
     * Holds the standard key while the test view overwrites the shared key field, so switching
     * back to standard restores what the user had typed.
     */
    private String prevKey = "";
    private int licenseType = TYPE_LICENSE_STANDARD;
    /**
     * Current license shown by updateUi and saved by apply; activate replaces it with a fresh
     * instance unless the server was unreachable, and populate replaces it with the application's
     * license.
     */
    private ThemisLicense license = new ThemisLicense();

    @Override
    public ThemisFxPanel initialise() {

        // status field is read-only
        fldLicenseStatus.setDisable(true);

        VBox root = ThemisFxFactory.createVBox();
        root.setPadding(new Insets(10d));

        // create top panel
        root.getChildren().add(ThemisFxFactory.createLabelHeading("Lizenzmanager"));
        btnStandard = ThemisFxFactory.createButton("Standard-Lizenz", e -> {
            // Clicking the already active type returns at once, so the key field is not reset and
            // no second activation starts.
            if (licenseType == TYPE_LICENSE_STANDARD) return;
            fldLicenseKey.setText(prevKey);
            licenseType = TYPE_LICENSE_STANDARD;
            // if filled -> activate
            if (fldLicenseKey.getText() != null)
                if (!fldLicenseKey.getText().trim().isEmpty())
                    activate();
            // updateUi runs after any activation, so the rebuilt view and status field reflect
            // both the new type and the activation result.
            updateUi();
        });
        btnStandard.setMaxWidth(Double.MAX_VALUE);

        btnFloating = ThemisFxFactory.createButton("Floating-Lizenz", e -> {
            if (licenseType == TYPE_LICENSE_FLOATING) return;
            // Only leaving the standard view saves the key; leaving the test view must not, or the
            // fixed test key would later be restored as the user's key.
            if (licenseType == TYPE_LICENSE_STANDARD)
                prevKey = fldLicenseKey.getText();
            licenseType = TYPE_LICENSE_FLOATING;

            // set default system port if not set
            if ("".equals(fldPort.getText()))
                fldPort.setText("16090");

            // if filled -> activate
            if (fldIpAddress.getText() != null)
                if (!fldIpAddress.getText().trim().isEmpty())
                    activate();

            updateUi();
        });

        btnFloating.setMaxWidth(Double.MAX_VALUE);

        btnTest = ThemisFxFactory.createButton("Test-Lizenz", e -> {
            if (licenseType == TYPE_LICENSE_TEST) return;
            if (licenseType == TYPE_LICENSE_STANDARD)
                prevKey = fldLicenseKey.getText();
            licenseType = TYPE_LICENSE_TEST;
            // The fixed key has five groups of five characters joined by dashes, 29 characters
            // with dashes at indexes 5, 11, 17 and 23, so it passes the format checks in activate,
            // which runs without waiting for user input.
            fldLicenseKey.setText("XXXXX-XXXXX-XXXXX-XXXXX-XXXXX");
            activate();
            updateUi();
        });
        btnTest.setMaxWidth(Double.MAX_VALUE);

        // ###################################
        // ### enable dropping of lic file ###
        // ###################################
        root.setOnDragOver(e -> {
            // Files are accepted only when the drag starts outside root and the floating view is
            // not active; events are consumed either way.
            if (e.getGestureSource() != root && e.getDragboard().hasFiles())
                if (licenseType != TYPE_LICENSE_FLOATING)
                    e.acceptTransferModes(TransferMode.ANY);
            e.consume();
        });

        root.setOnDragDropped(e -> {
            boolean success = false;
            List<File> files = e.getDragboard().getFiles();
            // Only a single dropped file whose extension is lic in any letter case is read, e.g.
            // KEY.LIC; two files or a txt file report the drop as not completed.
            if (files.size() == 1) {
                File file = files.get(0);
                String ext = Util.getFileExtension(file).toLowerCase();
                if ("lic".equals(ext)) {
                    readLicenseFile(file);
                    success = true;
                }
            }
            e.setDropCompleted(success);
            e.consume();
        });

        GridPane panelButton = ThemisFxFactory.createGridPane();
        panelButton.setPadding(Insets.EMPTY);
        // Three equal columns let the type buttons, stretched by their unlimited maximum width,
        // share the row evenly.
        panelButton.getColumnConstraints().add(ThemisFxFactory.getColumnConstraintsPercent(33));
        panelButton.getColumnConstraints().add(ThemisFxFactory.getColumnConstraintsPercent(33));
        panelButton.getColumnConstraints().add(ThemisFxFactory.getColumnConstraintsPercent(33));

        panelButton.addRow(0, btnStandard, btnFloating, btnTest);
        root.getChildren().add(panelButton);

        // showLicense empties and refills detailsBox on each updateUi, so it holds only the
        // current type's controls.
        detailsBox = ThemisFxFactory.createVBox();
        detailsBox.setPadding(Insets.EMPTY);

        root.getChildren().addAll(detailsBox, ThemisFxFactory.createSpacer(10d));

        // The info area takes all spare height and uses a monospaced font for the system
        // information text.
        VBox.setVgrow(fldInfo, Priority.ALWAYS);
        fldInfo.setEditable(false);
        fldInfo.setFont(Font.font("Monospaced", 12d));
        root.getChildren().add(ThemisFxFactory.createLabelBold("Systeminformation"));
        root.getChildren().add(fldInfo);

        setContent(root);
        return this;
    }

    private void showLicense() {
        // Clearing every default flag first leaves only the button set by the chosen show method
        // as default; a licenseType outside the three codes leaves detailsBox empty.
        detailsBox.getChildren().clear();
        btnStandard.setDefaultButton(false);
        btnFloating.setDefaultButton(false);
        btnTest.setDefaultButton(false);
        switch (licenseType) {
            case TYPE_LICENSE_STANDARD:
                showStandardLicense();
                break;
            case TYPE_LICENSE_FLOATING:
                showFloatingLicense();
                break;
            case TYPE_LICENSE_TEST:
                showTestLicense();
                break;
        }
    }

    private void showStandardLicense() {
        btnStandard.setDefaultButton(true);
        detailsBox.getChildren().clear();

        detailsBox.getChildren().add(ThemisFxFactory.createLabelHint(
                "Bitte geben Sie nachfolgend Ihren per E-Mail erhaltenen Lizenzschlüssel ein und klicken Sie auf 'Aktivieren'."));

        GridPane grid = ThemisFxFactory.createGridPane();
        grid.setPadding(Insets.EMPTY);
        ThemisFxFactory.setThreeColumnConstraints(grid);
        grid.add(ThemisFxFactory.createLabel("Lizenzschlüssel:"), 0, 0);

        // The shared key field is disabled by the test view, so it must be re-enabled each time
        // this view is built.
        fldLicenseKey.setDisable(false);
        grid.add(fldLicenseKey, 1, 0);

        Button btnActivate = ThemisFxFactory.createButton("Aktivieren", e -> activate());
        grid.add(btnActivate, 2, 0);

        grid.add(ThemisFxFactory.createLabel("Status:"), 0, 1);
        grid.add(fldLicenseStatus, 1, 1, 1, 1);
        detailsBox.getChildren().add(grid);
        detailsBox.getChildren().add(ThemisFxFactory.createLabelWithInfoPopup("ACHTUNG: Für die Aktivierung einer Lizenz ist eine aktive Internetverbindung notwendig.",
                "Falls die Aktivierung nicht funktioniert, ist die Verbindung zum Lizenzserver möglicherweise durch eine Firewall-Einstellung oder sonstiger IT-Richtlinien blockiert. Klären Sie das in diesem Fall mit Ihrer IT.\n"
                        + "In diesem Fall ist eine manuelle Aktivierung erforderlich. Für die Bereitstellung einer solchen Aktivierung, werden die Hardware-Informationen des Geräts benötigt. Diese können Sie über die Funktion 'E-Mail senden' übermitteln."));
        // Manual activation controls are appended for the standard and test views only; the
        // floating view has none.
        showManualActivation();
    }

    private void showFloatingLicense() {
        btnFloating.setDefaultButton(true);
        detailsBox.getChildren().add(ThemisFxFactory.createLabelHint(
                "Bitte geben Sie nachfolgend die IP-Adresse sowie den Port Ihres Lizenzservers an."));

        GridPane grid = ThemisFxFactory.createGridPane();
        grid.setPadding(Insets.EMPTY);
        grid.getColumnConstraints().add(ThemisFxFactory.getColumnConstraintsLabel());
        grid.getColumnConstraints().add(ThemisFxFactory.getColumnConstraintsField());
        grid.getColumnConstraints().add(ThemisFxFactory.getColumnConstraintsLabel());
        grid.getColumnConstraints().add(ThemisFxFactory.getColumnConstraintsField());
        // Five columns hold label, field, label, field and button, so IP and port sit on one row.
        grid.getColumnConstraints().add(ThemisFxFactory.getColumnConstraintsButton());

        grid.add(ThemisFxFactory.createLabel("IP-Adresse:"), 0, 0);
        grid.add(fldIpAddress, 1, 0);

        grid.add(ThemisFxFactory.createLabel("Port:"), 2, 0);
        grid.add(fldPort, 3, 0);

        Button btnActivate = ThemisFxFactory.createButton("Aktivieren", e -> activate());

        grid.add(btnActivate, 4, 0);

        grid.add(ThemisFxFactory.createLabel("Status:"), 0, 1);
        // The status field spans columns 1 to 3, lining up under the IP field, port label and port
        // field.
        grid.add(fldLicenseStatus, 1, 1, 3, 1);
        detailsBox.getChildren().add(grid);

        detailsBox.getChildren().add(ThemisFxFactory.createLabelHint("ACHTUNG:"));
        detailsBox.getChildren().add(ThemisFxFactory.createLabelHint(
                "Für die Aktivierung einer Lizenz ist eine aktive Verbindung zu Ihrem Lizenzserver notwendig. Falls die Aktivierung nicht funktioniert, fragen Sie bei Ihrer IT nach, ob der Server unter der angegebenen IP-Adresse erreichbar ist."));
    }

    private void showTestLicense() {
        btnTest.setDefaultButton(true);
        detailsBox.getChildren().clear();
        detailsBox.getChildren().add(ThemisFxFactory.createLabelHint(
                "Sie wollen THEMIS lediglich einmal ausprobieren? Mit der folgenden Testlizenz wird THEMIS für 7 Tage freigeschaltet und Sie können den kompletten "
                        + "Funktionsumfang ohne Einschränkungen testen."));

        GridPane grid = ThemisFxFactory.createGridPane();
        grid.setPadding(Insets.EMPTY);
        ThemisFxFactory.setThreeColumnConstraints(grid);
        grid.add(ThemisFxFactory.createLabel("Lizenzschlüssel:"), 0, 0);

        // The test key is fixed, so its field is disabled here.
        fldLicenseKey.setDisable(true);
        grid.add(fldLicenseKey, 1, 0);

        Button btnActivate = ThemisFxFactory.createButton("Aktivieren", e -> activate());

        grid.add(btnActivate, 2, 0);

        grid.add(ThemisFxFactory.createLabel("Status:"), 0, 1);
        grid.add(fldLicenseStatus, 1, 1, 1, 1);
        detailsBox.getChildren().add(grid);
        showManualActivation();
    }

    private void showManualActivation() {

        detailsBox.getChildren().add(ThemisFxFactory.createSpacer(10d));
        detailsBox.getChildren().add(ThemisFxFactory.createLabelBold("Manuelle Aktivierung"));
        detailsBox.getChildren().add(ThemisFxFactory.createLabelHint(
                "Wenn Sie die Lizenz nicht automatisch aktivieren können, nehmen Sie Kontakt mit dem Support auf. Sie können Ihre Hardware-Infos via 'E-Mail senden' bereitstellen. Die Lizenzdatei, die Sie dann erhalten, können sie via 'Lizenzdatei einlesen' laden."));

        Button btnSend = ThemisFxFactory.createButton("E-Mail senden", e -> sendEmail());
        btnSend.setMaxWidth(Double.MAX_VALUE);

        Button btnShow = ThemisFxFactory.createButton("System-Info kopieren", e -> {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            // Copies the same hardware description that sendEmail puts in the message body to the
            // AWT system clipboard.
            clipboard.setContents(new StringSelection(license.getLicenseDetails().getLicenseStatusDescription()), null);
        });
        btnShow.setMaxWidth(Double.MAX_VALUE);

        Button btnImport = ThemisFxFactory.createButton("Lizenzdatei einlesen", e -> {
            // load and assign new license
            File file = pickLicenseFile();
            // readLicenseFile skips the copy for a null file but still refreshes the view.
            readLicenseFile(file);
        });
        btnImport.setMaxWidth(Double.MAX_VALUE);

        GridPane grid2 = ThemisFxFactory.createGridPane();
        grid2.setPadding(Insets.EMPTY);
        // Same three-way even split as the type buttons above.
        grid2.getColumnConstraints().add(ThemisFxFactory.getColumnConstraintsPercent(33.3));
        grid2.getColumnConstraints().add(ThemisFxFactory.getColumnConstraintsPercent(33.3));
        grid2.getColumnConstraints().add(ThemisFxFactory.getColumnConstraintsPercent(33.3));
        grid2.addRow(0, btnShow, btnSend, btnImport);
        detailsBox.getChildren().add(grid2);
    }

    private void showDetailsDialog() {
        // Shows the license status description in a details dialog with only a close button.
        String infos = license.getLicenseDetails().getLicenseStatusDescription();
        ThemisFxDialogs.showDetailsDialog("Hardware Informationen", infos, ButtonType.CLOSE);
    }

    private void sendEmail() {
        String subject = "";
        String text = "Ich bitte um die Manuelle Aktivierung einer Lizenz. Meine Hardware-Informationen lauten:\n\n"
                + license.getLicenseDetails().getLicenseStatusDescription();

        // Test-license requests get a tagged subject; standard and floating requests use the plain
        // one.
        if (licenseType == TYPE_LICENSE_TEST)
            subject = "[Testlizenz] Manuelle Lizenz-Aktivierung";
        else
            subject = "Manuelle Lizenz-Aktivierung";

        ThemisUtil.prepareEmail("info@vendor.example", subject, text, false, null, false);
    }

    private void activate() {
        // create new license and activate
        ThemisLicense lic = new ThemisLicense();
        if (licenseType == TYPE_LICENSE_FLOATING) {

            // validate input
            String ip = fldIpAddress.getText().trim();
            String port = fldPort.getText().trim();
            // A blank IP or port stops with an info dialog before any license is replaced or any
            // setting is saved.
            if (ip == null || ip.trim().isEmpty()) {
                app.getDialog().showInfoDialog(project.getResourceText("license.no-ip", app.getLocale()));
                return;
            }
            if (port == null || port.trim().isEmpty()) {
                app.getDialog().showInfoDialog(project.getResourceText("license.no-port", app.getLocale()));
                return;
            }

            // set floating server
            lic.setFloatingServer(ip + ":" + port);

            // activate
            ThemisTaskWithFxDialog.createTask("Lizenz wird aktiviert ...", ph -> lic.activateLicense());
        } else {
            // Standard and test keys both go through these checks and activateLicenseOnServer;
            // only the floating path uses activateLicense with the server set above.
            String key = fldLicenseKey.getText();
            if (key == null || key.trim().isEmpty()) {
                app.getDialog().showInfoDialog(project.getResourceText("license.no-key", app.getLocale()));
                return;
            }
            // Length is checked on the trimmed key: five groups of five characters plus four
            // dashes give 29.
            if (key.trim().length() != 29) {
                app
                        .getDialog()
                        .showWarningDialog(project.getResourceText("license.problem-with-key.text", app.getLocale()));
                return;
            }
            // Dashes must sit between the groups: positions 0 to 4, then a dash at 5, 6 to 10,
            // dash at 11, 12 to 16, dash at 17, 18 to 22, dash at 23, and 24 to 28.
            if (! "-".equals(String.valueOf(key.charAt(5)))
                    || ! "-".equals(String.valueOf(key.charAt(11)))
                    || ! "-".equals(String.valueOf(key.charAt(17)))
                    || ! "-".equals(String.valueOf(key.charAt(23)))) {
                app
                        .getDialog()
                        .showWarningDialog(project.getResourceText("license.problem-with-key.text", app.getLocale()));
                return;
            }

            ThemisTaskWithFxDialog.createTask("Lizenz wird aktiviert ...", ph -> lic.activateLicenseOnServer(key));
        }
        // keep the new license unless the license server was unreachable
        if (lic.getLicenseDetails().getErrorType() != ThemisLicense.ActivationError.SERVER_ERROR)
            license = lic;
        else
            app.getDialog().showWarningDialog("Lizenzserver momentan nicht erreichbar!");

        // apply runs here, so whichever license is current after activation, new or kept, is
        // stored in the application and settings without a separate confirm.
        apply(null);
        updateUi();
    }

    private File pickLicenseFile() {
        // The chooser starts in the Desktop folder under the user's home directory.
        File root = new File(System.getProperty("user.home") + "/Desktop");
        // The chooser offers lic and txt files, while a drop accepts lic only.
        return ThemisFxDialogs.showFileChooser(
                project.getResourceText("license.load-license-file", app.getLocale()),
                root,
                "Lizenzfile",
                "lic",
                "txt");
    }

    private void readLicenseFile(File f) {
        ThemisTaskWithFxDialog.createTask("Lizenz wird eingelesen ...", ph -> {
            if (f != null) {
                try {
                    // The chosen file overwrites the current license's own license file, is parsed
                    // from there, and its key is written to the key file, so the import replaces
                    // the current license's stored data.
                    Util.copy(f, license.getLicenseDetails().getFile());

                    license.getLicenseDetails().fromFile();
                    Util.stringToFile(
                            license.getLicenseDetails().getLicenseKey(),
                            license.getLicenseDetails().getKeyFile());
                } catch (IOException | JSONException ignored) {
                }
                // Read or parse exceptions are swallowed, so validity afterwards decides the
                // outcome; an invalid result shows an error and deletes both the copied license
                // file and the key file.
                if (! license.getLicenseDetails().isValid()) {
                    app.getDialog().showErrorDialog(project.getResourceText("license.invalid-file", app.getLocale()));
                    Util.delete(license.getLicenseDetails().getFile());
                    Util.delete(license.getLicenseDetails().getKeyFile());
                }
            }
        });
        // Refreshes the status for the license just read, or the unchanged one if the file was
        // null or invalid.
        updateUi();
    }

    private void updateUi() {
        // The status text and style are reset before the view is rebuilt and filled again below.
        fldLicenseStatus.setText("");
        fldLicenseStatus.setStyle("");
        showLicense();
        // The shown key starts as the field text and is replaced by the license's own key when
        // that is non-blank, so a loaded license file puts its key into the field.
        String key = fldLicenseKey.getText();
        String text = "";
        String color = "";
        if (license != null && license.getLicenseDetails() != null) {
            LicenseDetails details = license.getLicenseDetails();
            String licenseKey = details.getLicenseKey();
            if (licenseKey != null && ! licenseKey.trim().isEmpty()) {
                key = licenseKey;
            }
            Date validUntil = details.getValidUntil();
            boolean isValid = details.isValid();
            String errorMessage = details.getErrorMessage();
            String status = "";
            // Floating shows a fixed label; other types look up the license status as a resource
            // key in the app's locale.
            if (licenseType == TYPE_LICENSE_FLOATING) {
                status = "Floating License";
            } else {
                status = project.getResourceText(details.getLicenseStatus(), app.getLocale());
            }
            // The text is status, then " - " and the formatted expiry date if one exists, then the
            // error message in parentheses only for an invalid license with a non-blank message.
            String validText = validUntil != null
                    ? " - " + Util.formatDate(validUntil, Util.DATE_READ, app.getTimeZone())
                    : "";
            String errorText = ! isValid && errorMessage != null && ! errorMessage.trim().isEmpty() ? " ("
                    + errorMessage + ")" : "";
            text = status + validText + errorText;
            // Valid licenses get a green field and invalid ones red, both with bold white text set
            // below.
            color = isValid ? "green" : "red";
        } else {
            text = "NICHT AKTIVIERT";
            color = "red";
        }
        fldLicenseKey.setText(key);
        fldLicenseStatus.setStyle("-fx-background-color: " + color + "; -fx-font-weight: bold; -fx-text-fill: white;");
        fldLicenseStatus.setText(text);
        // LICENSE_CHANGED is fired and the title reset on every refresh, including plain view
        // switches with no activation.
        app.getActionProvider().invokeAction(ThemisAction.LICENSE_CHANGED);
        app.getGUImanager().setTitle();
    }

    @Override
    public ThemisFxPanel populate(ProgressHandler p) {
        licenseType = app.getSystemSettings().getLicenseType();
        String floating = app.getSystemSettings().getLicenseFloatingServer();
        String[] serverAndPort = floating.split(":");
        if (serverAndPort.length > 0)
            fldIpAddress.setText(serverAndPort[0]);
        if (serverAndPort.length > 1)
            fldPort.setText(serverAndPort[1]);

        // The info area is filled only here, from the license read from the application.
        ThemisTaskWithFxDialog.createTask("Lizenz wird ausgelesen ...", ph -> license = app.getLicense());
        fldInfo.setText(license.getLicenseDetails().getLicenseStatusDescription());
        updateUi();
        return this;
    }

    @Override
    public boolean apply(ProgressHandler ph) {
        // Pushes the current license and type into the application and system settings.
        app.setThemisLicense(license);
        app.getSystemSettings().setLicenseType(licenseType);
        String server = fldIpAddress.getText().trim() + ":" + fldPort.getText().trim();
        // Only the floating type stores "ip:port"; every other type stores an empty server string.
        app.getSystemSettings().setLicenseFloatingServer(licenseType == TYPE_LICENSE_FLOATING ? server : "");

        // Always reports success; no input is validated here.
        return true;
    }

    @Override
    public Dimension getPanelMinimumSize() {
        // Minimum panel size of 750 by 550.
        return new Dimension(750, 550);
    }

    @Override
    public void addDialogButtons(ThemisFxDialog dlg) {
        // The only button is a cancel button labelled as close; saving happens through activate
        // calling apply, not through a dialog confirm.
        dlg.addCancelButton("Schließen");
    }
}
