/*
 * Runs the mail-check plugin against a local GreenMail server over IMAP. One test drops four
 * messages into the inbox, one already read, and calls the plugin three times, showing that it
 * returns only unread messages, marks what it returns as read, and honours the subject pattern and
 * the message limit. The other test checks the errors for blank credentials, empty or wrongly
 * typed connection properties, a missing folder and a connection-props value that is not one
 * ${...} expression.
 */
package com.zallero.crowdcontrol.dorsatix.plugin;

import static com.zallero.crowdcontrol.dorsatix.TestRuns.result;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.zallero.crowdcontrol.dorsatix.plugin.mail.Email;
import com.zallero.crowdcontrol.dorsatix.plugin.mail.EmailAttachment;
import com.zallero.crowdcontrol.dorsatix.plugin.mail.EmailPriority;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.dorsatix.exception.PluginException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.MailServer;

class MailCheckPluginTest {

    private static GreenMail server;
    private static Properties props;

    @BeforeAll
    static void startServer() {
        // This user and password must match the ones used by check and by the store login below.
        server = MailServer.start(0, "bot@localhost", "secret");
        props = new Properties();
        props.put("mail.store.protocol", "imap");
        props.put("mail.imap.host", "127.0.0.1");
        // The IMAP port is read back from the running server; the same properties serve both the
        // test's own session and the plugin.
        props.put("mail.imap.port", String.valueOf(server.getImap().getPort()));
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    private static MimeMessage message(Session session, String subject) throws Exception {
        MimeMessage message = new MimeMessage(session);
        message.setFrom("ann@example.com");
        message.setSubject(subject);
        return message;
    }

    /**
     * connectionProps goes into the context as props, so an attribute value of ${props} resolves
     * to it.
     */
    private static List<?> check(String attributes, Object connectionProps) {
        return (List<?>) result("<mail-check user=\"bot@localhost\" password=\"secret\" " + attributes + "/>",
                Map.of("props", connectionProps)).getWrappedObject();
    }

    @Test
    void mailCheckReturnsTheUnreadMessages() throws Exception {
        Session session = Session.getInstance(props);
        MimeMessage plain = message(session, "Invoice 1");
        plain.setText("Pay invoice 1.");
        // X-Priority 1 is reported as HIGH; messages without the header come out as NORMAL.
        plain.setHeader("X-Priority", "1");
        MimeMessage html = message(session, "Invoice 2");
        html.setContent("<p>Pay <b>invoice 2</b>.</p>", "text/html");
        MimeBodyPart text = new MimeBodyPart();
        text.setText("See the report.");
        MimeBodyPart file = new MimeBodyPart();
        file.setText("a;b");
        file.setFileName("report.csv");
        MimeMessage report = message(session, "Report");
        report.setContent(new MimeMultipart(text, file));
        MimeMessage read = message(session, "Invoice 0");
        read.setText("Paid.");
        // Already marked seen, so no check returns it.
        read.setFlag(Flags.Flag.SEEN, true);
        try (Store store = session.getStore()) {
            store.connect("bot@localhost", "secret");
            // Appended in this order, and results come back in the same order.
            store.getFolder("INBOX").appendMessages(new Message[]{read, plain, html, report});
        }

        // Traced: of three unread messages the pattern matches Invoice 1 and Invoice 2 regardless
        // of case, and the limit keeps only Invoice 1.
        List<?> invoices = check("connection-props=\"${props}\" subject-pattern=\"INVOICE\" max-messages=\"1\"", props);
        assertEquals(1, invoices.size());
        Email first = (Email) invoices.get(0);
        assertEquals("Invoice 1", first.getSubject());
        assertEquals("ann@example.com", first.getFrom());
        assertEquals("Pay invoice 1.", first.getBody());
        assertEquals(EmailPriority.HIGH, first.getPriority());
        assertTrue(first.getAttachments().isEmpty());

        // Invoice 1 was marked read by the last run, while Invoice 2, cut by the limit, is still
        // unread; with no pattern, both it and Report come back.
        List<?> rest = check("connection-props=\"${props}\"", props);
        assertEquals(2, rest.size());
        Email second = (Email) rest.get(0);
        // The HTML body is reduced to its text.
        assertEquals("Pay invoice 2.", second.getBody());
        assertEquals(EmailPriority.NORMAL, second.getPriority());
        Email third = (Email) rest.get(1);
        assertEquals("Report", third.getSubject());
        // The text part gives the body, and the named file part becomes the attachment.
        assertEquals("See the report.", third.getBody());
        assertTrue(third.getSize() > 0);
        EmailAttachment attachment = third.getAttachments().get(0);
        assertEquals("report.csv", attachment.getName());
        assertEquals("text/plain", attachment.getContentType());
        assertEquals("a;b", new String(attachment.getContent(), StandardCharsets.US_ASCII));

        // Everything returned so far is now read, so the list is empty.
        assertEquals(List.of(), check("connection-props=\"${props}\"", props));
    }

    @Test
    void mailCheckRejectsBadSettings() {
        // A user made of only a space counts as empty.
        IllegalArgumentException blank = assertThrows(IllegalArgumentException.class,
                () -> result("<mail-check user=\" \" password=\"secret\" connection-props=\"${props}\"/>", Map.of("props", props)));
        assertEquals("User, password and folder should be specified and can't be empty", blank.getMessage());
        IllegalArgumentException empty = assertThrows(IllegalArgumentException.class,
                () -> check("connection-props=\"${props}\"", new Properties()));
        assertEquals("Connection properties should be defined.", empty.getMessage());
        PluginException folder = assertThrows(PluginException.class,
                () -> check("connection-props=\"${props}\" folder=\"Archive\"", props));
        assertEquals("Folder 'Archive' doesn't exist in mailbox 'bot@localhost'", folder.getMessage());
        // connection-props must be exactly one ${...} expression; a bare name, extra text or
        // reversed braces all fail.
        for (String notExactly : new String[]{"props", "x${props}", "}props${"}) {
            PluginException e = assertThrows(PluginException.class, () -> check("connection-props=\"" + notExactly + "\"", props));
            assertTrue(e.getMessage().startsWith("Incorrect format of EL in mail-check plugin"), e.getMessage());
        }
        // A context value that is not Properties fails, and the message names the expected type.
        PluginException type = assertThrows(PluginException.class, () -> check("connection-props=\"${props}\"", "text"));
        assertTrue(type.getMessage().startsWith("Variable named 'connection-props' must be of type [java.util.Properties]"));
    }
}
