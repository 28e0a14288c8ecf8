// Stand-in servers: the services that can't be had here (the automation application, the AutoML
// service, the OCR cloud service, the control tower's task endpoint) answered by one small HTTP
// server on 127.0.0.1, plus the served S3 and IMAP servers that runs need. Answers are computed
// from the requests, never fixed.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public final class StandInServer {

    private StandInServer() {
    }

    /** Starts the HTTP stand-ins on 127.0.0.1:port. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // stand-in endpoints register here, one line each
        server.createContext(AutoMlStandIn.CONTEXT, new AutoMlStandIn());
        server.createContext(TaskStandIn.PATH, new TaskStandIn(TaskStandIn.EXAMPLE_CAMPAIGN));
        server.createContext("/automation", new AutomationStandIn());
        server.createContext(OcrStandIn.PATH, new OcrStandIn());
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /** Usage: StandInServer [HTTP_PORT]; runs until stopped. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        // served servers that runs need start here, one line each
        MailServer.start(MailServer.IMAP_PORT, MailServer.USER, MailServer.PASSWORD);
        S3StandIn.start(8001, "dorsatix");
        System.out.println("Stand-in servers running on 127.0.0.1:" + port);
    }
}
