/*
 * Checks that ThemisUtil.prepareEmail stores an unsent .eml with its attachments in the open
 * project's mail folder. Two small files are written and the message is prepared; then the single
 * .eml found there is parsed with JavaMail to check the X-Unsent header, the recipient, the
 * subject and the attachment names.
 */
package at.grid.themis.ontology;

import static org.junit.jupiter.api.Assertions.assertEquals;

import at.grid.themis.TestProjects;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Mail for the desktop mail program: ThemisUtil.prepareEmail writes an unsent .eml with the attachments. */
class PrepareEmailTest {

    @TempDir
    File tmp;

    @AfterEach
    void close() {
        TestProjects.closeProject();
    }

    @Test
    void unsentEmlWithAttachmentsIsStoredInProject() throws Exception {
        TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        ThemisProject project = TestProjects.createProject(tmp, "p1");
        ArrayList<File> files = new ArrayList<>();
        // Each file holds its own name as text, so neither attachment is empty.
        for (String name : new String[]{"export.themis", "bericht.pdf"}) {
            File f = new File(tmp, name);
            Files.writeString(f.toPath(), name);
            files.add(f);
        }
        try {
            ThemisUtil.prepareEmail("kunde@localhost", "THEMIS Export", "Anbei der Export.", false, files, true);
        } catch (RuntimeException noDesktopMailProgram) {
            // opening the file needs a desktop; the .eml is written before that
        }
        // Exactly one .eml must have been written to the project's mail folder.
        File[] eml = project.getEmailsfileLocation().listFiles((d, n) -> n.endsWith(".eml"));
        assertEquals(1, eml.length);
        MimeMessage m;
        try (InputStream in = new FileInputStream(eml[0])) {
            // A null session is enough to parse a stored message.
            m = new MimeMessage(null, in);
        }
        // An X-Unsent value of 1 marks the message as a draft for mail programs that honour that
        // header.
        assertEquals("1", m.getHeader("X-Unsent", null));
        assertEquals("kunde@localhost", m.getAllRecipients()[0].toString());
        assertEquals("THEMIS Export", m.getSubject());
        // The raw body is parsed again as a multipart, using the message's content type, to reach
        // the parts.
        MimeMultipart parts = new MimeMultipart(new ByteArrayDataSource(m.getRawInputStream(), m.getContentType()));
        List<String> names = new ArrayList<>();
        // Starting at 1 skips part 0, the text body; the attachments keep the order of the list
        // passed in.
        for (int i = 1; i < parts.getCount(); i++) {
            names.add(parts.getBodyPart(i).getFileName());
        }
        assertEquals(List.of("export.themis", "bericht.pdf"), names);
    }
}
