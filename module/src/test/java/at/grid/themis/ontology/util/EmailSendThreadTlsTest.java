package at.grid.themis.ontology.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import at.grid.themis.TestProjects;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Direct delivery (createEmail2) over SSL against GreenMail's SMTPS on loopback, whose certificate is self-signed. */
class EmailSendThreadTlsTest {

    @TempDir
    File tmp;

    GreenMail mail;

    @BeforeEach
    void start() {
        TestProjects.useDataFolder(tmp);
        mail = new GreenMail(ServerSetupTest.SMTPS.dynamicPort());
        mail.setUser("pruefer@localhost", "pruefer", "geheim");
        mail.start();
    }

    @AfterEach
    void stop() {
        mail.stop();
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
