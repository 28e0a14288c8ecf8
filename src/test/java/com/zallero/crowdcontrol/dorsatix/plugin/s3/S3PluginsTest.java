/*
 * Starts an S3 mock on a free port with a bucket named "test" once for the class and runs the s3
 * plugins against it. read() and readKey() fetch objects over plain HTTP from the mock and give
 * null for a missing one, so tests can check what the plugins wrote. All tests share the one
 * bucket, so each uses its own key prefix (put/, get/, list/, copy/, delete/, keep/).
 */
package com.zallero.crowdcontrol.dorsatix.plugin.s3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallero.crowdcontrol.dorsatix.TestRuns;

import io.findify.s3mock.S3Mock;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.dorsatix.exception.PluginException;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.variables.EmptyVariable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.S3StandIn;

class S3PluginsTest {

    /**
     * Raw bytes written to b.bin; reads with type binary or auto must give back exactly these.
     */
    private static final byte[] BYTES = {0, 1, 2, (byte) 0xff};
    private static S3Mock server;
    private static String endpoint;

    @BeforeAll
    static void startS3() throws IOException {
        int port;
        // Opening a ServerSocket on port 0 asks the operating system for a free port, and the
        // socket closes before the mock binds that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = S3StandIn.start(port, "test");
        endpoint = "http://127.0.0.1:" + port;
    }

    @AfterAll
    static void stopS3() {
        server.shutdown();
    }

    /** Runs the elements inside an s3 element; the connection comes from the context, as the host hands it in. */
    private static ScraperContext s3(String... bodies) {
        StringBuilder config = new StringBuilder();
        for (String body : bodies) {
            config.append("<s3 bucket=\"test\">").append(body).append("</s3>");
        }
        // Each s3() call is one separate run with a fresh context holding the endpoint, the keys
        // and the signer type.
        return TestRuns.run(config.toString(), Map.of(S3Plugin.S3_ENDPOINT_URL, endpoint, S3Plugin.S3_ACCESS_KEY, "a",
                S3Plugin.S3_SECRET_KEY, "s", S3Plugin.S3_SIGNER_TYPE, "S3SignerType")).getContext();
    }

    private static byte[] read(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    private static byte[] readKey(String key) throws IOException {
        return read(endpoint + "/test/" + key);
    }

    private static String binaryFile(Path dir) throws IOException {
        // Files.write returns the path it wrote, which becomes the file element's path attribute.
        return "<file path=\"" + Files.write(dir.resolve("b.bin"), BYTES) + "\"/>";
    }

    @Test
    void putStoresTextAndBytesAndSignsOnRequest(@TempDir Path dir) throws IOException {
        // Each put's result is a list whose first item is an S3ResultItem; only the put with
        // expires-in-seconds gets a signed URL.
        ScraperContext context = s3("<var-def name=\"text\"><s3-put path=\"put/a.txt\">hello</s3-put></var-def>"
                + "<var-def name=\"bytes\"><s3-put path=\"put/b.bin\" expires-in-seconds=\"60\">" + binaryFile(dir) + "</s3-put></var-def>");

        S3ResultItem text = (S3ResultItem) context.getVar("text").toList().get(0).getWrappedObject();
        S3ResultItem bytes = (S3ResultItem) context.getVar("bytes").toList().get(0).getWrappedObject();
        assertNull(text.getSignedUrl());
        assertEquals("put/a.txt", text.getFilename());
        // The upload has finished by the time the run ends, and the text can be read back at the
        // direct URL.
        assertTrue(text.getUpload().isDone());
        assertEquals("hello", new String(read(text.getDirectUrl()), StandardCharsets.UTF_8));
        // The signed URL carries a Signature query parameter and fetches the same four bytes.
        assertTrue(bytes.getSignedUrl().contains("Signature="));
        assertArrayEquals(BYTES, read(bytes.getSignedUrl()));
    }

    @Test
    void getReadsAsStringBinaryOrAuto(@TempDir Path dir) throws IOException {
        // The puts sit in the first s3 element and the gets in the second, so the objects exist
        // before they are read.
        ScraperContext context = s3("<s3-put path=\"get/t.txt\">text</s3-put><s3-put path=\"get/b.bin\">" + binaryFile(dir) + "</s3-put>",
                "<var-def name=\"string\"><s3-get name=\"get/t.txt\" type=\"string\"/></var-def>"
                        + "<var-def name=\"binary\"><s3-get name=\"get/t.txt\" type=\"binary\"/></var-def>"
                        + "<var-def name=\"autoText\"><s3-get name=\"get/t.txt\"/></var-def>"
                        + "<var-def name=\"autoBinary\"><s3-get name=\"get/b.bin\" type=\"auto\"/></var-def>"
                        + "<var-def name=\"missing\"><s3-get name=\"get/none\"/></var-def>");

        // type="string" gives text, and type="binary" gives bytes even for text. With no type or
        // type="auto", the text object reads as a string and b.bin as bytes, and a missing key
        // gives null.
        assertEquals("text", context.getVar("string").getWrappedObject());
        assertArrayEquals("text".getBytes(StandardCharsets.UTF_8), (byte[]) context.getVar("binary").getWrappedObject());
        assertEquals("text", context.getVar("autoText").getWrappedObject());
        assertArrayEquals(BYTES, (byte[]) context.getVar("autoBinary").getWrappedObject());
        assertNull(context.getVar("missing").getWrappedObject());
    }

    @Test
    void listFiltersByPrefixPatternAndRecursion() {
        // other.csv lies outside the prefix, and list/sub/c.csv sits one level deeper.
        ScraperContext context = s3("<s3-put path=\"list/b.txt\">b</s3-put><s3-put path=\"list/a.csv\">a</s3-put>"
                        + "<s3-put path=\"list/sub/c.csv\">c</s3-put><s3-put path=\"other.csv\">o</s3-put>",
                "<var-def name=\"all\"><s3-list prefix=\"list/\"/></var-def>"
                        + "<var-def name=\"flat\"><s3-list prefix=\"list/\" recursive=\"false\"/></var-def>"
                        + "<var-def name=\"csv\"><s3-list prefix=\"list/\" pattern=\"\\.csv$\"/></var-def>");

        // Keys come back in key order, not put order, with the sub/ key included by default.
        assertEquals(List.of("list/a.csv", "list/b.txt", "list/sub/c.csv"), context.getVar("all").getWrappedObject());
        // recursive="false" leaves out the key under list/sub/.
        assertEquals(List.of("list/a.csv", "list/b.txt"), context.getVar("flat").getWrappedObject());
        // The pattern is a regular expression searched for in each key, keeping both keys that end
        // in .csv, the one in sub/ too.
        assertEquals(List.of("list/a.csv", "list/sub/c.csv"), context.getVar("csv").getWrappedObject());
    }

    @Test
    void copyCopiesAFileOrAFolder() throws IOException {
        // Copying a file to a key ending in "/" keeps its name under that folder. Copying a folder
        // copies every key under it, subfolders too, keeping the relative paths.
        s3("<s3-put path=\"copy/x.txt\">x</s3-put><s3-put path=\"copy/sub/y.txt\">y</s3-put>",
                "<s3-copy from=\"copy/x.txt\" to=\"file/\"/><s3-copy from=\"copy/\" to=\"folder/\"/>");

        assertArrayEquals("x".getBytes(StandardCharsets.UTF_8), readKey("file/x.txt"));
        assertArrayEquals("x".getBytes(StandardCharsets.UTF_8), readKey("folder/x.txt"));
        assertArrayEquals("y".getBytes(StandardCharsets.UTF_8), readKey("folder/sub/y.txt"));
    }

    @Test
    void deleteRemovesTheObject() throws IOException {
        s3("<s3-put path=\"delete/x.txt\">x</s3-put>", "<s3-delete name=\"delete/x.txt\"/>");

        // After the delete the mock answers 404, which read turns into null.
        assertNull(readKey("delete/x.txt"));
    }

    @Test
    void badInputFailsAndOutsideS3NothingHappens() throws IOException {
        s3("<s3-put path=\"keep/x.txt\">x</s3-put>");
        // An unknown type fails with a PluginException that wraps an IllegalArgumentException.
        PluginException badType = assertThrows(PluginException.class, () -> s3("<s3-get name=\"keep/x.txt\" type=\"text\"/>"));
        assertInstanceOf(IllegalArgumentException.class, badType.getCause());
        // A path with an empty segment, and a blank path, are both refused.
        assertThrows(PluginException.class, () -> s3("<s3-put path=\"a//b\">x</s3-put>"));
        assertThrows(PluginException.class, () -> s3("<s3-put path=\" \">x</s3-put>"));
        // An unusable encryption key fails with a message naming the encryption-key attribute.
        PluginException badKey = assertThrows(PluginException.class, () -> s3("<s3-put path=\"k\" encryption-key=\"c2hvcnQ=\">x</s3-put>"));
        assertTrue(badKey.getMessage().contains("encryption-key"));
        // A folder source ending in "/" cannot go to a target that has no trailing "/".
        PluginException folderToFile = assertThrows(PluginException.class, () -> s3("<s3-copy from=\"keep/\" to=\"file.txt\"/>"));
        assertEquals("S3-copy plugin: Cannot copy folder to file.", folderToFile.getMessage());
        // A stream that fails on its first read; readContent has to turn that IOException into a
        // PluginException.
        InputStream unreadable = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        };
        assertThrows(PluginException.class, () -> S3GetPlugin.readContent(unreadable, S3GetPlugin.AUTO, "keep/x.txt"));

        // Outside an s3 element there is no connection: get and delete give null, list gives an
        // empty list and copy an EmptyVariable.
        assertNull(TestRuns.result("<s3-get name=\"keep/x.txt\"/>").getWrappedObject());
        assertEquals(List.of(), TestRuns.result("<s3-list/>").getWrappedObject());
        assertInstanceOf(EmptyVariable.class, TestRuns.result("<s3-copy from=\"keep/\" to=\"copied/\"/>"));
        assertNull(TestRuns.result("<s3-delete name=\"keep/x.txt\"/>").getWrappedObject());
        // Nothing was copied and keep/x.txt is still there, so neither the copy nor the delete
        // above reached the bucket.
        assertNull(readKey("copied/x.txt"));
        assertArrayEquals("x".getBytes(StandardCharsets.UTF_8), readKey("keep/x.txt"));
    }
}
