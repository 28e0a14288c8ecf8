// Stand-in for the OCR cloud service: the /v1/cloud/* endpoints that the OCR client calls, tasks
// kept in memory. A request needs a bearer token (a JWT with a subject). A queued task goes to
// InProgress at its first status poll and completes at the next one, failing when an uploaded
// image is empty; its downloads describe what was uploaded.
package standin;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

public class OcrStandIn implements HttpHandler {

    public static final String PATH = "/v1/cloud/";

    private static final class Task {
        final String id;
        String status;
        String message;
        String baseUrl;
        final List<byte[]> images = new ArrayList<>();
        byte[] pattern;
        final Map<String, String> params = new TreeMap<>();
        final List<String> formats = new ArrayList<>();

        Task(String id, String status) {
            this.id = id;
            this.status = status;
        }
    }

    private final Map<String, Task> tasks = new HashMap<>();

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!hasToken(exchange)) {
                send(exchange, 401, "text/plain", "bearer token missing");
                return;
            }
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestURI().getPath().substring(PATH.length());
            Task task = query.containsKey("taskId") ? tasks.get(query.get("taskId")) : null;
            if (query.containsKey("taskId") && task == null) {
                send(exchange, 404, "text/plain", "no task " + query.get("taskId"));
                return;
            }
            switch (method) {
                case "processImage":
                    task = newTask("Queued");
                    readUpload(exchange, task);
                    break;
                case "submitImage":
                    task = task != null ? task : newTask("Submitted");
                    readUpload(exchange, task);
                    break;
                case "submitPattern":
                    readUpload(exchange, task);
                    break;
                case "processDocument":
                    Map<String, String> params = "GET".equals(exchange.getRequestMethod()) ? query : textParts(exchange);
                    task = tasks.get(params.remove("taskId"));
                    if (task == null) {
                        send(exchange, 404, "text/plain", "processDocument needs the taskId of a submitted task");
                        return;
                    }
                    task.params.putAll(params);
                    task.status = "Queued";
                    break;
                case "getTaskStatus":
                    advance(task, "http://" + exchange.getRequestHeaders().getFirst("Host"));
                    break;
                case "download":
                    download(exchange, task, query.get("format"));
                    return;
                default:
                    send(exchange, 404, "text/plain", "no method " + method);
                    return;
            }
            send(exchange, 200, "application/xml", "<response>" + taskXml(task) + "</response>");
        } catch (MessagingException | RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e));
        }
    }

    private static boolean hasToken(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return false;
        }
        try {
            return JWT.decode(header.substring("Bearer ".length())).getSubject() != null;
        } catch (JWTDecodeException e) {
            return false;
        }
    }

    private Task newTask(String status) {
        Task task = new Task(String.valueOf(tasks.size() + 1), status);
        tasks.put(task.id, task);
        return task;
    }

    /** Multipart parts: "file" is an image, "pattern" the pattern, any other part a parameter. */
    private static void readUpload(HttpExchange exchange, Task task) throws IOException, MessagingException {
        for (Map.Entry<String, byte[]> part : parts(exchange).entrySet()) {
            if (part.getKey().equals("file")) {
                task.images.add(part.getValue());
            } else if (part.getKey().equals("pattern")) {
                task.pattern = part.getValue();
            } else {
                task.params.put(part.getKey(), new String(part.getValue(), StandardCharsets.UTF_8));
            }
        }
    }

    private static Map<String, String> textParts(HttpExchange exchange) throws IOException, MessagingException {
        Map<String, String> params = new LinkedHashMap<>();
        parts(exchange).forEach((name, bytes) -> params.put(name, new String(bytes, StandardCharsets.UTF_8)));
        return params;
    }

    private static Map<String, byte[]> parts(HttpExchange exchange) throws IOException, MessagingException {
        MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(
                exchange.getRequestBody().readAllBytes(), exchange.getRequestHeaders().getFirst("Content-Type")));
        Map<String, byte[]> parts = new LinkedHashMap<>();
        for (int i = 0; i < multipart.getCount(); i++) {
            BodyPart part = multipart.getBodyPart(i);
            String name = new ContentDisposition(part.getHeader("Content-Disposition")[0]).getParameter("name");
            parts.put(name, part.getInputStream().readAllBytes());
        }
        return parts;
    }

    /** Queued goes to InProgress; InProgress completes, or fails when an image is empty. */
    private static void advance(Task task, String baseUrl) {
        if ("Queued".equals(task.status)) {
            task.status = "InProgress";
        } else if ("InProgress".equals(task.status)) {
            for (int i = 0; i < task.images.size(); i++) {
                if (task.images.get(i).length == 0) {
                    task.status = "ProcessingFailed";
                    task.message = "image " + (i + 1) + " is empty";
                    return;
                }
            }
            task.status = "Completed";
            for (String format : task.params.getOrDefault("exportFormat", "txt").split(",")) {
                task.formats.add(format);
            }
            task.baseUrl = baseUrl;
        }
    }

    private static String taskXml(Task task) {
        StringBuilder xml = new StringBuilder("<task id=\"" + task.id + "\" status=\"" + task.status + "\"");
        if ("Completed".equals(task.status)) {
            for (int i = 0; i < task.formats.size() && i < 3; i++) {
                xml.append(i == 0 ? " resultUrl" : " resultUrl" + (i + 1)).append("=\"")
                        .append(escape(task.baseUrl + PATH + "download?taskId=" + task.id + "&format=" + task.formats.get(i)))
                        .append('"');
            }
        } else if (task.message != null) {
            xml.append(" message=\"").append(escape(task.message)).append('"');
        }
        return xml.append("/>").toString();
    }

    /** The result in the format: a text or XML description of the uploaded images, pattern and parameters. */
    private static void download(HttpExchange exchange, Task task, String format) throws IOException {
        if (task == null || !"Completed".equals(task.status) || !task.formats.contains(format)) {
            send(exchange, 404, "text/plain", "no " + format + " result");
            return;
        }
        String sizes = task.images.stream().map(image -> String.valueOf(image.length)).collect(Collectors.joining(", "));
        if ("xml".equals(format)) {
            StringBuilder xml = new StringBuilder("<document task=\"" + task.id + "\">");
            for (int i = 0; i < task.images.size(); i++) {
                xml.append("<image index=\"").append(i + 1).append("\" bytes=\"").append(task.images.get(i).length).append("\"/>");
            }
            if (task.pattern != null) {
                xml.append("<pattern bytes=\"").append(task.pattern.length).append("\"/>");
            }
            task.params.forEach((name, value) -> xml.append("<param name=\"").append(escape(name)).append("\" value=\"")
                    .append(escape(value)).append("\"/>"));
            send(exchange, 200, "application/xml", xml.append("</document>").toString());
            return;
        }
        StringBuilder text = new StringBuilder("task " + task.id + ": " + task.images.size() + " image(s) of " + sizes + " bytes");
        if (task.pattern != null) {
            text.append("; pattern of ").append(task.pattern.length).append(" bytes");
        }
        task.params.forEach((name, value) -> text.append('\n').append(name).append('=').append(value));
        send(exchange, 200, "text/plain", text.toString());
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
