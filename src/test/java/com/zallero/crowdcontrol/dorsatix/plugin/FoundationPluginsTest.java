/*
 * Runs the general-purpose plugins through TestRuns and checks their results: URL encoding,
 * script-var with and without a return expression, sentence and word splitting, and unzipping into
 * a file tree.
 */
package com.zallero.crowdcontrol.dorsatix.plugin;

import static com.zallero.crowdcontrol.dorsatix.TestRuns.result;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallero.crowdcontrol.dorsatix.plugin.zip.dto.FileEntity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dorsatix.exception.PluginException;
import org.dorsatix.runtime.variables.EmptyVariable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FoundationPluginsTest {

    @Test
    void urlEncodeEncodesEachPathPart() {
        // Each path part is encoded on its own: the space becomes + and ? becomes %3F, while the
        // slashes stay.
        assertEquals("http://example.com/a+b/c%3Fd", result("<url-encode url=\"http://example.com/a b/c?d\"/>").toString());
    }

    @Test
    void scriptVarSetsAJavascriptArrayAndReturnsTheExpression() {
        // Each script child adds one element to items, so the return expression sees two and gives
        // 2:a-b.
        String config = "<script-var name=\"items\" return=\"items.length + ':' + items.join('-')\">"
                + "<script>'a'</script><script>'b'</script></script-var>";
        assertEquals("2:a-b", result(config).toString());
    }

    @Test
    void scriptVarWithoutReturnGivesTheBody() {
        // With no return attribute, the result is simply the body text.
        assertEquals("x", result("<script-var name=\"v\">x</script-var>").toString());
    }

    @Test
    void splitGivesSentencesOrWordsAndFailsOnABadSplitter() {
        // The default splitter gives sentences, and the named word splitter keeps the full stop as
        // its own token; an unknown class fails as a PluginException.
        assertEquals(List.of("One here.", "Two there?"),
                result("<split content=\"One here. Two there?\"/>").getWrappedObject());
        assertEquals(List.of("One", "here", "."), result("<split content=\"One here.\" "
                + "splitter=\"com.zallero.crowdcontrol.dorsatix.plugin.nlp.WordSplitter\"/>").getWrappedObject());
        assertThrows(PluginException.class, () -> result("<split content=\"x\" splitter=\"no.such.Splitter\"/>"));
    }

    @Test
    void unzipBuildsTheFileTree(@TempDir Path dir) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Builds a zip with a directory entry, a text file inside it and an empty top-level file.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("docs/"));
            zip.putNextEntry(new ZipEntry("docs/a.txt"));
            zip.write("hello".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("top.html"));
        }
        Path file = Files.write(dir.resolve("x.zip"), bytes.toByteArray());

        FileEntity root = (FileEntity) result("<unzip><file path=\"" + file + "\"/></unzip>").getWrappedObject();

        // The root has a fixed name, and its children here follow entry order: docs first,
        // top.html second.
        assertEquals("unzipped-content", root.getName());
        FileEntity docs = root.getChildren().get(0);
        assertTrue(docs.isDirectory());
        assertEquals("hello", new String(docs.getChildren().get(0).getContent(), StandardCharsets.UTF_8));
        assertEquals("text/plain", docs.getChildren().get(0).getMimeType());
        assertEquals("top.html", root.getChildren().get(1).getName());
    }

    @Test
    void unzipOfTextGivesNothing() {
        // Text that is not a zip gives an empty variable instead of an error.
        assertInstanceOf(EmptyVariable.class, result("<unzip>not a zip</unzip>"));
    }
}
