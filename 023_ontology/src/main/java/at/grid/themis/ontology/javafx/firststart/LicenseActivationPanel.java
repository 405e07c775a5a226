/*
 * Lets the user activate a typed license key, start a test license, or prepare a support e-mail,
 * all in one grid panel. initialise(boolean) builds the layout, and its flag chooses between a
 * manual-activation block and a support-contact block for an expired test license. Both activation
 * buttons go through activateLicense. It puts the key into the shared key field, asks the
 * application's license object to activate it on the server, and reports the outcome in a dialog.
 * When activation leaves no valid license, the panel is rebuilt in its support-contact form.
 */
package at.grid.themis.ontology.javafx.firststart;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.javafx.JavaFxFactory;
import at.grid.themis.ontology.javafx.ThemisFxPanel;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.ProgressHandler;

import java.awt.Dimension;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public class LicenseActivationPanel extends ThemisFxPanel
{
    /**
     * Both fields are created once per panel and reused each time initialise rebuilds the grid, so
     * text typed before a rebuild stays in place.
     */
    private final TextField fldLicenseKey = JavaFxFactory.createTextField("");
    private final TextField fldCompany = JavaFxFactory.createTextField("");

    /**
     * Key sent by the test-license button; it takes the same activateLicense path as a typed key.
     */
    private String demoLicenseKey = "XXXXX-XXXXX-XXXXX-XXXXX-XXXXX";


    @Override
    public ThemisFxPanel initialise()
    {
        return initialise(true);
    }

    public ThemisFxPanel initialise(boolean withManualActivation)
    {
        // --- GridPane
        int row = 0;
        GridPane root = new GridPane();

        root.setMinSize(100, 100);

        // Three columns (label, field, button). Headings and hints span all three with a column
        // span of 3, and row is incremented after every added row so rows never overlap.
        root.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsLabel());
        root.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsField());
        root.getColumnConstraints().add(JavaFxFactory.getColumnConstraintsButton());

        // --- Titel
        {
            Label lblHeading = JavaFxFactory.createLabelHeading("Lizenz");
            root.add(lblHeading, 0, row++, 3, 1);
            root.add(JavaFxFactory.createTextHint("Wenn Sie einen Lizenzschlüssel haben, können Sie diesen hier eingeben und anschließend auf “aktivieren” klicken.",root), 0, row++, 3, 1);
        }

        // --- LizenzKey
        {
            // Lizenz Aktivieren
            Button btnActivate = JavaFxFactory.createButton("Aktivieren", null, event ->
            {
                activateLicense(fldLicenseKey.getText());
            });

            root.addRow(row++, JavaFxFactory.createLabel("Lizenzschlüssel:"), fldLicenseKey, btnActivate);
        }

        // --- Testlizenz
        {
            root.add(JavaFxFactory.createTextHint("Wollen Sie THEMIS nur testen, klicken Sie auf “THEMIS ausprobieren”. Damit wird eine Lizenz mit einer Gültigkeitsdauer von einer Woche aktiviert.",root), 0, row++, 3, 1);

            // Lizenz Aktivieren
            Button btnActivateTest = JavaFxFactory.createButton("THEMIS ausprobieren", null, event ->
            {
                activateLicense(demoLicenseKey);
            });

            root.addRow(row++, JavaFxFactory.createLabel("Test-Lizenz:"), btnActivateTest);
        }

        // --- manuelle Aktivierung
        {
            // true gives the hardware-info e-mail for a blocked online activation; false gives the
            // contact e-mail used after activateLicense finds the license expired. Both variants
            // reuse fldCompany.
            if (withManualActivation)
            {
                root.add(JavaFxFactory.createTextHint("Hinweis: Zum Aktivieren einer Lizenz benötigen Sie eine aktive Internetverbindung. Es kann sein, dass Ihre Firewall-Einstellungen die Aktivierung der Lizenz unterbinden. Klicken Sie in diesem Fall auf den nachfolgenden Button 'Hardware-Info schicken', damit wir Ihnen die Lizenz manuell aktivieren können.",root), 0, row++, 3, 1);
                
                // Firmenname
                root.addRow(row++, JavaFxFactory.createLabel("Firmenname:"), fldCompany);
                
                // Hardware-Info schicken
                Button btnSendLicenseInfo = JavaFxFactory.createButton("Hardware-Info schicken", null, event ->
                {
                    // The body joins the company name as typed with the license status description
                    // of the current license, both read when the button is clicked, not when the
                    // layout is built.
                    String info = "Ich bitte um die Manuelle Aktivierung meiner Lizenz. Meine Hardware-Informationen lauten:\n\n" + 
                            "Firma: " + fldCompany.getText() + "\n\n" + 
                            ThemisApplication.getInstance().getLicense().getLicenseDetails().getLicenseStatusDescription();

                    ThemisUtil.prepareEmail("info@vendor.example", "Manuelle Lizenz-Aktivierung", info, false, null, false);
                });
                
                root.addRow(row++, JavaFxFactory.createLabel("Manuelle Aktivierung:"),btnSendLicenseInfo);
            }
            else
            {
                root.add(JavaFxFactory.createTextHint("Hinweis: Wenn die Testlizenz abgelaufen ist, nehmen Sie bitte per E-Mail Kontakt mit dem Support auf.",root), 0, row++, 3, 1);
                
                // Firmenname
                root.addRow(row++, JavaFxFactory.createLabel("Firmenname:"), fldCompany);
                
                // E-Mail schicken
                Button btnSendEmail = JavaFxFactory.createButton("E-Mail schicken", null, event ->
                {
                    String info = "Die Testlizenz ist abgelaufen, bitte setzen Sie sich mit mir in Verbindung:\n\n" + 
                            "Firma: " + fldCompany.getText() + "\n\n" + 
                            ThemisApplication.getInstance().getLicense().getLicenseDetails().getLicenseStatusDescription();

                    ThemisUtil.prepareEmail("info@vendor.example", "Manuelle Lizenz-Aktivierung", info, false, null, false);
                });
                
                root.addRow(row++, JavaFxFactory.createLabel("E-Mail schicken:"), btnSendEmail);
                
            }
        }
        
        // Each call installs the freshly built grid as the panel content.
        setContent(root);

        return this;
    }

    @Override
    public ThemisFxPanel populate(ProgressHandler ph)
    {
        // Shows the key held in the current license details.
        fldLicenseKey.setText(ThemisApplication.getInstance().getLicense().getLicenseDetails().getLicenseKey());
        if (ThemisApplication.getInstance().getLicense().hasLicense())
        {
        }
        return this;
    }

    @Override
    public boolean apply()
    {
        // Nothing to store here: activation already happens on the button click, so apply always
        // succeeds.
        return true;
    }


    @Override
    public Dimension getPanelMinimumSize()
    {
        return new Dimension();
    }

    /**
     * Trace: if getErrorType() is NO_ERROR and hasLicense() is true, the info dialog
     * license.activation-ok appears. If it is NO_ERROR but hasLicense() is false, the expired
     * error shows and initialise(false) rebuilds the panel with the support-contact e-mail in
     * place of manual activation.
     */
    private void activateLicense(String key)
    {
        // The key goes into the field first, so a test-license click also shows its key there.
        fldLicenseKey.setText(key);

        // Lizenz gültig machen
        ThemisLicense license = ThemisApplication.getInstance().getLicense();

        // The outcome is read afterwards from getLicenseDetails().getErrorType(), not from a
        // return value.
        license.activateLicenseOnServer(key);

        switch (license.getLicenseDetails().getErrorType())
        {
            case NO_ERROR:
                // kein Fehler
                if (license.hasLicense())
                {
                    // Lizenz ist ok
                    app.getDialog().showInfoDialog("license.activation-ok");
                }
                else
                {
                    app.getDialog().showErrorDialog("license.error.expired-detail");
                    // The rebuild reuses the same field objects, so the key and the company name
                    // survive the switch.
                    initialise(false);
                }
                break;
            // Each remaining case maps one error type to its own error dialog key. An error type
            // without a case shows no dialog at all.
            case SERVER_ERROR:
                app.getDialog().showErrorDialog("license.error.no-connection");
                break;
            case ALL_IN_USE:
                app.getDialog().showErrorDialog("license.error.activation-max-reached");
                break;
            case OTHER:
                app.getDialog().showErrorDialog("license.error.no-activation");
                break;
            case KEY_UNKOWN:
                app.getDialog().showErrorDialog("license.invalid");
                break;

        }
    }
}
