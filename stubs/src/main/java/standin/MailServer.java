// Stand-in for a mailbox's IMAP server: GreenMail (com.icegreen:greenmail, from Maven Central) on
// 127.0.0.1 with one user; the mailbox holds what is delivered or appended to it.
package standin;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public final class MailServer {

    public static final int IMAP_PORT = 3143;
    public static final String USER = "bot@localhost";
    public static final String PASSWORD = "mail-password";

    private MailServer() {
    }

    /** Starts an IMAP server on 127.0.0.1:port (0: a free port) with the user, login being the address. */
    public static GreenMail start(int port, String user, String password) {
        ServerSetup imap = new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_IMAP);
        GreenMail mail = new GreenMail(port == 0 ? imap.dynamicPort() : imap);
        mail.setUser(user, user, password);
        mail.start();
        return mail;
    }
}
