package at.grid.themis.fx.email;

import at.grid.themis.application.communication.email.MailAuthenticator;
import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.fx.ThemisFxPanel;
import at.grid.themis.fx.ThemisTaskWithFxDialog;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.report.PdfContentHeaderProject;
import at.grid.themis.ontology.report.PdfContentHeading1;
import at.grid.themis.ontology.report.PdfContentStandardTable;
import at.grid.themis.ontology.report.Placeholder;
import at.grid.themis.ontology.report.pdf.PdfLayoutExporter;
import at.grid.themis.ontology.util.EmailSendThread;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.scene.web.HTMLEditor;

/**
 * Panel to send an email to recipients. In addition to entering an email text
 * and an email address the panel also supports auto-filling of email addresses,
 * if there is an 'e-mail' contact for each selected observation. In this case
 * you can send an email to the contact of each observation selected in THEMIS.
 * Subject and text may contain placeholders that are filled per observation.
 */
public class SendEmailFxPanel extends ThemisFxPanel {

    // panel content
    VBox root = null;

    // panel parts
    TextField fldRecipient;
    TextField fldAbout;
    HTMLEditor editText;
    Label lblInfoRecipient;

    // data
    ArrayList<Long> obsIds = new ArrayList<>();
    /**
     * Starts true and is only ever cleared in populate(), so populate() must run once per panel
     * instance.
     */
    boolean emailForEachObservation = true;
    boolean sameEmailForAllObservations = true;
    HashMap<Long, String> contactsForObservations = new HashMap<>();

    /**
     * Create the panel components
     *
     * @return
     */
    @Override
    public ThemisFxPanel initialise() {
        fldRecipient = ThemisFxFactory.createTextField();
        fldAbout = ThemisFxFactory.createTextField();
        editText = ThemisFxFactory.createHtmlEditor("");
        lblInfoRecipient = ThemisFxFactory.createLabelHint(
                "Ein * bei Empfänger bedeutet, dass die E-Mails an den jeweilig hinterlegten Kontakt gesendet werden.");

        // The selection is copied once, here. apply() sends for this copy even if the selection
        // changes while the dialog is open.
        obsIds.addAll(project.getSelectionManager().getSelectedObservationIds());
        root = ThemisFxFactory.createVBox(
                ThemisFxFactory.createLabel("Anzahl Beobachtungen: " + obsIds.size()),
                ThemisFxFactory.createLabel("Empfänger"),
                fldRecipient, lblInfoRecipient,
                ThemisFxFactory.createLabel("Betreff"),
                fldAbout,
                ThemisFxFactory.createLabel("Text"),
                editText);
        root.setPadding(new Insets(10));

        setContent(root);
        return this;
    }

    @Override
    public Dimension getPanelMinimumSize() {
        // Uses AWT Dimension, not a JavaFX size type, because getPanelMinimumSize() is declared
        // that way.
        return new Dimension(400, 300);
    }

    /**
     * Read defaults. This checks if all contacts with the type 'e-mail' have
     * addresses
     *
     * @param ph
     * @return
     */
    @Override
    public ThemisFxPanel populate(ProgressHandler ph) {
        String about = app.getSettings().getEmailLastUsedAbout();
        if (!Util.hasStringValue(about)) {
            // This default subject holds a placeholder. apply() fills it per observation through
            // Placeholder.apply().
            about = "THEMIS Projekt: #!#projekttitel#!#";
        }
        fldAbout.setText(about);
        editText.setHtmlText(app.getSettings().getEmailLastUsedText());

        // load the contacts and find the emails
        contactsForObservations.putAll(project.getDatastorage().getContactsForObservations(obsIds));
        // commonEmail stays null until the first non-null address is met. A later address that
        // differs in more than letter case clears sameEmailForAllObservations.
        String commonEmail = null;
        for (long id : contactsForObservations.keySet()) {
            String email = contactsForObservations.get(id);
            // An empty or missing address clears emailForEachObservation, so "*" is not offered.
            if (!Util.hasStringValue(email)) {
                emailForEachObservation = false;
            }
            if (commonEmail == null) {
                commonEmail = email;
            } else if (!commonEmail.equalsIgnoreCase(email)) {
                sameEmailForAllObservations = false;
            }
        }
        if (commonEmail == null) {
            // no emails
            sameEmailForAllObservations = false;
        }
        // set receipient or output
        if (sameEmailForAllObservations) {
            // Only reached when every non-null address equals the first one, ignoring case.
            fldRecipient.setText(commonEmail);
            lblInfoRecipient.setText("Alle Beobachtungen weisen die selbe E-Mail-Adresse als Kontakt auf.");
        } else if (emailForEachObservation) {
            // "*" tells apply() to look up each observation's own contact address.
            fldRecipient.setText("*");
        } else {
            lblInfoRecipient.setText("Es ist nicht für alle Beobachtungen ein Kontakt mit E-Mail-Adresse hinterlegt! Geben Sie eine Empfänger-Adresse ein, die für ALLE Beobachtungen angewendet wird.");
        }

        return this;
    }

    /**
     * Create email with pdf report for all selected observations and send it.
     * One email is sent per observation; the pdf file is named after the
     * project folder, the current date, the location number and the
     * observation number.
     *
     * @param ph
     * @return
     */
    @Override
    public boolean apply(ProgressHandler ph) {
        String recipient = fldRecipient.getText();
        String about = fldAbout.getText();
        String message = editText.getHtmlText();
        File folder = project.getTempfileLocation();
        // Prefix shared by all PDFs of one send run. With project folder "Bridge" the file becomes
        // "Bridge_<date>_" + location number + "-" + observation number + ".pdf".
        String fn = project.getProjectFolder().getName() + "_"
                + Util.formatDate(new Date(), Util.DATETIME_FILE, project.getTimeZone()) + "_"; // computer time into file
        // save email contents
        app.getSettings().setEmailLastUsedText(message);
        app.getSettings().setEmailLastUsedAbout(about);
        // check email
        if (recipient.isEmpty() || (!("*".equals(recipient) || recipient.contains("@")))) {
            app.getDialog().showErrorDialog("Keinen oder ungültigen Empfänger angegeben");
            return false;
        }
        if (about.isEmpty()) {
            app.getDialog().showErrorDialog("Kein Betreff angegeben");
            return false;
        }
        // start email send dialog
        String smtp = app.getSettings().getEmailSmtp();
        String emailFrom = app.getSettings().getEmailFrom();
        int port = app.getSettings().getEmailPort();
        int encrypt = app.getSettings().getEmailEncrypt();
        ArrayList<String> errors = new ArrayList<>();
        // errors is filled inside the task and read after createTask() returns. The error dialog
        // only sees the messages added by then.
        ThemisTaskWithFxDialog.createTask("E-Mails werden gesendet", true, true, taskHandler -> {
            // set up report layout
            taskHandler.switchToDeterminate(obsIds.size());
            CmsReport rep = new CmsReport();
            rep.exportImages = CmsReport.ImageIntegration.ALL;
            // The default layout is cleared so the PDF holds only the four parts added below, in
            // this order.
            rep.templatePdfLayout.clear();
            rep.setNumberOfImagesPerRow(3);
            rep.templatePdfLayout.add(new PdfContentHeading1().setText("THEMIS Information"));
            rep.templatePdfLayout.add(new PdfContentHeaderProject());
            rep.templatePdfLayout.add(new PdfContentHeading1().setText("Kontrollen und Feststellungen"));
            rep.templatePdfLayout.add(new PdfContentStandardTable());
            // The report content is the current selection. This is why the loop selects each
            // observation on its own before exporting.
            rep.contentType = CmsReport.Content.SELECTION;
            PdfLayoutExporter pdf = new PdfLayoutExporter(rep);
            // set up field placeholder replacement
            Placeholder placeholder = new Placeholder(rep);
            // send one email per selected observation
            for (long obsId : obsIds) {
                // Each observation has its own try block. A failure adds a message and the loop
                // goes on with the next one.
                try {
                    // set the current observation
                    project.getSelectionManager().setSelectedObservation(obsId, false, this);
                    taskHandler.increaseProgress(1);
                    // find the data for the report
                    CmsObservation obs = pdf.setSingleObservation(obsId);
                    CmsLocation loc = obs.getLocation();
                    String locNumber = loc.getFullNumber();
                    String obsNumber = obs.getAttributeValue("number");
                    // create file
                    File pdffile = new File(folder, fn + locNumber + "-" + obsNumber + ".pdf");
                    pdf.exportToPdf(pdffile, rep, project.getUser());
                    // find recipient
                    String emailTo = recipient;
                    // With "*" the address comes from the contact map and may be null or lack '@'.
                    // The check below records that as an error.
                    if ("*".equals(recipient)) {
                        // use individual recipient of contact
                        emailTo = contactsForObservations.get(obsId);
                    }
                    // send email with attachment
                    if (emailTo != null && emailTo.contains("@")) {
                        EmailSendThread email = new EmailSendThread(
                                placeholder.apply(about, loc, obs, null, null),
                                placeholder.apply(message, loc, obs, null, null))
                                .setServer(smtp, port, encrypt)
                                .addRecipient(emailTo)
                                .setFrom(emailFrom)
                                .setAuthentication(MailAuthenticator.getInstance().getPasswordAuthentication())
                                .addAttachment(pdffile)
                                .setMessageTypeHtml();
                        // A failed send does not throw. Its error text is collected and shown
                        // after the task.
                        boolean success = email.send(true);
                        if (!success) {
                            errors.add(email.getError());
                        }
                    } else {
                        // The PDF has already been written at this point even though no email is
                        // sent.
                        errors.add("Keine gültige E-Mail für Beobachtung " + locNumber + "." + obsNumber);
                    }
                } catch (Exception e) {
                    errors.add("Fehler beim Senden der Beobachtung mit ID " + obsId + ": " + e.getMessage());
                }
            }
            // Restores the full original selection after all sends. Exceptions are caught per
            // observation, so this line always runs.
            project.getSelectionManager().setSelectedObservations(obsIds, false, this);
        });
        if (!errors.isEmpty()) {
            app.getDialog().showErrorDialog("Einige Beobachtungen konnten nicht versendet werden:\n- "
                    + String.join("\n- ", errors));
        }
        // Returns true even when some sends failed. Failures are reported only through the error
        // dialog.
        return true;
    }

    @Override
    public void addDialogButtons(ThemisFxDialog dlg) {
        // apply() never uses its ProgressHandler, so null is passed.
        dlg.setSaveAction(() -> apply(null));
        dlg.addSaveButton("E-Mail senden");
        dlg.addCancelButton("Abbrechen");
    }

}
