package at.grid.themis.ontology.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.communication.email.ImapHelper;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sending observation mails over SMTP (the SMTP branch of ImapHelper.sendEmail) against GreenMail on loopback, and direct
 * delivery (createEmail2) over SSL to GreenMail's SMTPS, whose certificate is self-signed.
 */
class EmailSendThreadTest {

    @TempDir
    File tmp;

    GreenMail mail;

    @BeforeEach
    void start() {
        TestProjects.useDataFolder(tmp);
        mail = new GreenMail(new ServerSetup[]{ServerSetupTest.SMTP.dynamicPort(), ServerSetupTest.SMTPS.dynamicPort()});
        mail.setUser("pruefer@localhost", "pruefer", "geheim");
        mail.start();
    }

    @AfterEach
    void stop() {
        mail.stop();
    }

    private EmailSendThread observationMail(long obsId, File pdf) {
        String body = ImapHelper.generateMessageBody(UUID.randomUUID().toString(), obsId + "");
        EmailSendThread email = new EmailSendThread("THEMIS - [1.1." + obsId + "] Riss", body);
        email.setServer("localhost", mail.getSmtp().getPort(), -1);
        email.setFrom("themis@localhost");
        email.setAuthentication(new javax.mail.PasswordAuthentication("pruefer", "geheim"));
        return email.addAttachment(pdf);
    }

    @Test
    void eachObservationGoesOutAsOwnMailWithItsPdf() throws Exception {
        for (long obsId : new long[]{11, 12}) {
            File pdf = new File(tmp, "bericht_" + obsId + ".pdf");
            Files.writeString(pdf.toPath(), "%PDF-1.4 " + obsId);
            assertTrue(observationMail(obsId, pdf).addRecipient("empfaenger@localhost").send(true));
        }
        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(2, received.length);
        MimeMessage first = received[0];
        assertEquals("THEMIS - [1.1.11] Riss", first.getSubject());
        assertEquals("empfaenger@localhost", first.getAllRecipients()[0].toString());
        MimeMultipart parts = parts(first);
        assertEquals(2, parts.getCount());
        assertEquals("bericht_11.pdf", parts.getBodyPart(1).getFileName());
        assertEquals("bericht_12.pdf", parts(received[1]).getBodyPart(1).getFileName());
    }

    /** Parts of a received message, parsed with the program's JavaMail (not GreenMail's). */
    private static MimeMultipart parts(MimeMessage m) throws Exception {
        return new MimeMultipart(new ByteArrayDataSource(m.getRawInputStream(), m.getContentType()));
    }

    @Test
    void mailWithoutRecipientIsNotSentAndReportsError() throws Exception {
        File pdf = new File(tmp, "bericht.pdf");
        Files.writeString(pdf.toPath(), "%PDF-1.4");
        EmailSendThread email = observationMail(13, pdf);
        assertFalse(email.send(true));
        assertTrue(email.hasError());
        assertEquals(0, mail.getReceivedMessages().length);
    }

    @Test
    void serverWithUntrustedCertificateGetsNoMail() {
        EmailSendThread email = new EmailSendThread("Betreff", "Text")
                .setServer("localhost", mail.getSmtps().getPort(), EmailSendThread.SSL)
                .setFrom("themis@localhost").addRecipient("empfaenger@localhost")
                .setAuthentication(new javax.mail.PasswordAuthentication("pruefer", "geheim"));
        assertFalse(email.send2(true));
        assertEquals(0, mail.getReceivedMessages().length);
    }
}
