/*
 * Starts one local HTTP server for the whole class and runs ocr bodies against it. A shared
 * context holds its URL, the polling and timeout settings and a JwtService. ocr() returns the
 * OcrResult, whose results map each export format to bytes, and text() decodes one of them as
 * UTF-8. The server's text reports what it received, the image count and sizes and the parameters,
 * so the tests check what the plugin sent. Other tests check rejected input, a failed task and a
 * timeout.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.ocr;

import static com.zallero.crowdcontrol.dorsatix.TestRuns.result;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsadex.util.jwt.JwtService;
import com.sun.net.httpserver.HttpServer;
import com.zallero.crowdcontrol.dorsatix.plugin.ocr.impl.OcrException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

class OcrPluginTest {

    private static HttpServer server;
    private static Map<String, Object> context;

    @BeforeAll
    static void startStandIn() throws IOException {
        server = StandInServer.start(0);
        // A polling interval of 0 lets the plugin poll again without waiting between tries.
        context = Map.of("ocrApiUrl", "http://127.0.0.1:" + server.getAddress().getPort(),
                "ocrPoolingInterval", 0, "ocrTimeoutInterval", 5,
                "jwtService", new JwtService("test-secret"), "jwtTokenReusePeriod", 5);
    }

    @AfterAll
    static void stopStandIn() {
        server.stop(0);
    }

    private static OcrResult ocr(String body) {
        return (OcrResult) result(body, context).getWrappedObject();
    }

    private static String text(OcrResult result, String format) {
        return new String(result.getResults().get(format), StandardCharsets.UTF_8);
    }

    @Test
    void oneImageIsProcessedWithItsParameters() {
        OcrResult result = ocr("<ocr export-format=\"txt\" original-text=\"page one\"><ocr-image>page one</ocr-image></ocr>");
        assertEquals("Completed", result.getStatus());
        assertEquals(List.of("txt"), List.copyOf(result.getResults().keySet()));
        // "page one" is eight bytes, and export-format and original-text arrive as parameters.
        assertTrue(text(result, "txt").endsWith(": 1 image(s) of 8 bytes\nexportFormat=txt\noriginalText=page one"),
                text(result, "txt"));
    }

    @Test
    void twoImagesAndAPatternMakeOneDocumentWithTwoFormats() {
        // The pattern is sent apart from the images: "one" and "three" count as two images of 3
        // and 5 bytes, and "[0-9]" as a pattern of 5 bytes.
        OcrResult result = ocr("<ocr export-format=\"txt,xml\"><ocr-image>one</ocr-image>"
                + "<ocr-pattern>[0-9]</ocr-pattern><ocr-image>three</ocr-image></ocr>");
        // Comma-separated formats come back as one result each, in the listed order.
        assertEquals(List.of("txt", "xml"), List.copyOf(result.getResults().keySet()));
        assertTrue(text(result, "txt").contains(": 2 image(s) of 3, 5 bytes; pattern of 5 bytes\n"), text(result, "txt"));
        // Index 2 is the second image; the XML output reports the same sizes as the text.
        assertTrue(text(result, "xml").contains("<image index=\"2\" bytes=\"5\"/><pattern bytes=\"5\"/>"), text(result, "xml"));
    }

    @Test
    void processDocumentByGetSendsTheParametersInTheQuery() {
        // The &amp; in the attribute is the XML escape for &. The +, & and % in the alphabet and
        // the space in the language come back unchanged, so the query encoding keeps them.
        OcrResult result = ocr("<ocr use-get-process-document-method=\"true\" language=\"Old English\" custom-alphabet=\"a+b&amp;c%d\">"
                + "<ocr-image>a</ocr-image><ocr-image>b</ocr-image></ocr>");
        assertTrue(text(result, "txt").endsWith(": 2 image(s) of 1, 1 bytes\ncustomAlphabet=a+b&c%d\nlanguage=Old English"), text(result, "txt"));
    }

    @Test
    void wrongInputIsRejected() {
        // Without any ocr-image the plugin throws IllegalStateException with MISSING_IMAGE_MSG.
        // Four formats exceed the limit of three, and original-text is refused with two images.
        IllegalStateException noImage = assertThrows(IllegalStateException.class, () -> ocr("<ocr/>"));
        assertEquals(OcrPlugin.MISSING_IMAGE_MSG, noImage.getMessage());
        IllegalArgumentException formats = assertThrows(IllegalArgumentException.class,
                () -> ocr("<ocr export-format=\"txt,xml,pdf,docx\"><ocr-image>a</ocr-image></ocr>"));
        assertEquals("no more than 3 export formats can be specified", formats.getMessage());
        IllegalArgumentException originalText = assertThrows(IllegalArgumentException.class,
                () -> ocr("<ocr original-text=\"a\"><ocr-image>a</ocr-image><ocr-image>b</ocr-image></ocr>"));
        assertEquals("original-text is not supported for multiple input images", originalText.getMessage());
    }

    @Test
    void aFailedTaskAndATimeoutEndTheWait() {
        // The empty second image makes the task fail, and the message reports the status, the
        // number of tries and the server's reason.
        OcrException failed = assertThrows(OcrException.class,
                () -> ocr("<ocr><ocr-image>a</ocr-image><ocr-image></ocr-image></ocr>"));
        assertTrue(failed.getMessage().startsWith("OCR task has failed"), failed.getMessage());
        assertTrue(failed.getMessage().endsWith("status=ProcessingFailed tries=2 message=image 2 is empty"), failed.getMessage());
        // the stand-in answers InProgress at the first poll, which comes after a one-second interval
        OcrException timeout = assertThrows(OcrException.class, () -> ocr("<ocr completion-polling-interval-seconds=\"1\""
                + " completion-polling-timeout-seconds=\"0\"><ocr-image>a</ocr-image></ocr>"));
        // A zero-second timeout ends the wait with a timeout error instead of polling on.
        assertTrue(timeout.getMessage().startsWith("timeout while waiting for OCR completion"), timeout.getMessage());
    }
}
