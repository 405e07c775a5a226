/*
 * Emails the observations currently selected in the open project as a PDF report. The single
 * static method checks licence limits and the selection, then exports the report to a timestamped
 * file in the project's temp folder. It then builds a message with that file attached and sends it
 * over SMTP on port 587 with STARTTLS.
 */
package at.grid.themis.email;

import at.grid.themis.application.api.Dialogs;
import at.grid.themis.export.pdf.PdfObservationExporter;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.export.ReportSpecification;
import at.grid.themis.ontology.license.ThemisLicense;

import java.io.File;
import java.util.Date;
import java.util.ResourceBundle;

import javax.activation.FileDataSource;

import org.simplejavamail.api.mailer.config.TransportStrategy;
import org.simplejavamail.email.EmailBuilder;
import org.simplejavamail.mailer.MailerBuilder;

public class ImapHelper2 {
        
	public static void sendEmail() {
                
                ThemisApplication app = ThemisApplication.getInstance();
                ThemisProject project = app.getProject();     
                ResourceBundle bundle = ResourceBundle.getBundle("at.grid.themis.email.Bundle");
        
                // Both licence checks run before project is dereferenced below, and a denied
                // action returns with no message.
                if (ThemisLicense.isActionDeniedForNoProject(ThemisApplication.getInstance())
                        || ThemisLicense.isActionDeniedForViewer(ThemisApplication.getInstance())) {
                        return;
                }
      
                // With no selected observations the user gets a warning and nothing is exported or
                // sent.
                if (!project.getSelectionManager().hasSelectedObservationIds()) {
                        Dialogs.getInstance().showWarningDialog(bundle.getString("SendEmailAction.selectObs.text"));
                        return;
                }
                
                ReportSpecification rep = new ReportSpecification();
                // Embeds every image in the report and sets plan icons to size 30.
                rep.exportImages = ReportSpecification.ImageIntegration.ALL;
                rep.planIconSize = 30;
                PdfObservationExporter pdf = new PdfObservationExporter(rep, false);                
                File folder = project.getTempfileLocation();
                // The name is milliseconds since the epoch plus ".pdf", so sends in different
                // milliseconds write separate files.
                String filename = Long.toString(new Date().getTime()) + ".pdf";
                File pdffile = new File(folder, filename);
                // Loads the selection into the exporter; this must happen before exportToPdf so
                // the PDF contains those observations.
                pdf.setObservationsFromSelection();
                pdf.exportToPdf(pdffile, rep, project.getUser());
                
                // The attachment reads pdffile through FileDataSource, so the export above must
                // have written it first.
                org.simplejavamail.api.email.Email email = EmailBuilder.startingBlank()
                        .from("sender@mail.example")
                        .to("recipient@mail.example")
                        .withSubject("THEMIS Bericht")
                        .withPlainText("Anbei das Protokoll")
                        .withAttachment(filename, new FileDataSource(pdffile))
                        .buildEmail();
                
                // SMTP_TLS opens a plain connection and upgrades it with STARTTLS, which matches
                // port 587.
                MailerBuilder
                        .withSMTPServer("webmail.your-server.de", 587, "sender@mail.example", "")
                        .withTransportStrategy(TransportStrategy.SMTP_TLS)
                        .buildMailer()
                        .sendMail(email);
        }       
        
 }
