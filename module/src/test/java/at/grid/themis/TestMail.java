/*
 * Starts and stops a GreenMail server for mail tests and swaps the JVM-wide default activation
 * CommandMap while the server runs. start builds a mailcap map that points plain text, HTML,
 * multipart and message types at the Angus mail handlers, keeps the previous default in saved and
 * installs the new map. stop restores saved, so each start must be followed by its stop and starts
 * must not be nested, or the first saved map is overwritten and lost.
 */
package at.grid.themis;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.activation.CommandMap;
import jakarta.activation.MailcapCommandMap;

/**
 * GreenMail on loopback for the mail tests. GreenMail (Jakarta Mail) shares this JVM with the program's javax.mail, so
 * it gets its own content handlers while it runs.
 */
public final class TestMail {

    private static CommandMap saved;

    private TestMail() {
    }

    /** Starts GreenMail with these servers, each on a free port. */
    public static GreenMail start(ServerSetup... servers) {
        MailcapCommandMap handlers = new MailcapCommandMap();
        for (String type : new String[]{"text/plain;; x-java-content-handler=org.eclipse.angus.mail.handlers.text_plain",
            "text/html;; x-java-content-handler=org.eclipse.angus.mail.handlers.text_html",
            "multipart/*;; x-java-content-handler=org.eclipse.angus.mail.handlers.multipart_mixed; x-java-fallback-entry=true",
            "message/rfc822;; x-java-content-handler=org.eclipse.angus.mail.handlers.message_rfc822"}) {
            handlers.addMailcap(type);
        }
        saved = CommandMap.getDefaultCommandMap();
        CommandMap.setDefaultCommandMap(handlers);
        // dynamicPort gives each server setup a free port, so tests do not clash on fixed ports.
        GreenMail mail = new GreenMail(ServerSetup.dynamicPort(servers));
        mail.start();
        return mail;
    }

    /** Stops it and puts the content handlers back. */
    public static void stop(GreenMail mail) {
        mail.stop();
        CommandMap.setDefaultCommandMap(saved);
    }
}
