/*
 * Runs export bodies with a built task item and reads the BotTaskResultData that export leaves in
 * the "exportResult" variable. single-column gives fixed values. multi-column walks a list from
 * the context and fills columns from each item through the put-to-column plugins. Checks go
 * through assertShows, which matches part of the result's toString, and assertFails, which matches
 * part of a PluginException message.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.export;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsadex.spa.bot.bep.output.v1.BotTaskResultData;
import com.zallero.crowdcontrol.dorsatix.DorsaTixTaskItem;
import com.zallero.crowdcontrol.dorsatix.HitSubmissionDataItemDto;
import com.zallero.crowdcontrol.dorsatix.RunDto;
import com.zallero.crowdcontrol.dorsatix.TestRuns;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dorsatix.exception.PluginException;
import org.junit.jupiter.api.Test;

class ExportPluginsTest {

    /** Runs the body with the task item handed in, as the host does, and gives "exportResult". */
    private static BotTaskResultData export(String body, Map<String, Object> extra) {
        HitSubmissionDataItemDto submission = new HitSubmissionDataItemDto();
        submission.setId(7L);
        submission.setAwsHitId(8L);
        RunDto run = new RunDto();
        run.setRunId(9L);
        DorsaTixTaskItem item = new DorsaTixTaskItem();
        item.setRun(run);
        item.setSubmission(submission);
        Map<String, Object> context = new HashMap<>(extra);
        context.put("item", item);
        // The submission is put both inside the item and under its own key.
        context.put("hit_submission_data_item", submission);
        return (BotTaskResultData) TestRuns.run(body, context).getContext().getVar("exportResult").getWrappedObject();
    }

    @Test
    void twoSingleColumnsGiveOneRecord() {
        BotTaskResultData result = export("<export include-original-data=\"false\">"
                + "<single-column name=\"a\" value=\"1\"/><single-column name=\"b\">two</single-column></export>", Map.of());

        // Single columns alone make exactly one record, and a value can come from the attribute or
        // from the body.
        assertShows("records=[{a=1, b=two}]", result);
        assertShows("includeOriginalData=false, sendResultToExternalConnector", result);
    }

    @Test
    void multiColumnGivesARecordPerItemWithTheSingleColumnsInEach() {
        BotTaskResultData result = export("<export include-original-data=\"true\"><single-column name=\"src\" value=\"s\"/>"
                + "<multi-column list=\"${rows}\"><put-to-column name=\"t\" key=\"title\"/><put-to-column name=\"p\" key=\"price\"/>"
                + "</multi-column></export>", Map.of("rows", List.of(Map.of("title", "A", "price", 1),
                Map.of("title", "B", "price", 2), Map.of("title", "C"))));

        // One record per list item, with the single-column values added to each; the third item
        // has no price, so p is empty.
        assertShows("records=[{t=A, p=1, src=s}, {t=B, p=2, src=s}, {t=C, p=, src=s}]", result);
        assertShows("includeOriginalData=true, sendResultToExternalConnector", result);
    }

    @Test
    void eachPutToColumnPluginReadsItsKindOfItem() {
        // put-to-column-getter reads the name property, put-to-column-method calls isAbsolute, and
        // the chain calls getParentFile then getName. The two multi-column lists are joined by
        // position, the first file with "red" and the second with "green".
        BotTaskResultData result = export("<export include-original-data=\"false\">"
                + "<multi-column list=\"${files}\" split-results=\"true\">"
                + "<put-to-column-getter name=\"file\" property=\"name\"/>"
                + "<put-to-column-method name=\"abs\" method=\"isAbsolute\"/>"
                + "<put-to-column-method-chain name=\"dir\" method-chain=\"getParentFile.getName\"/></multi-column>"
                + "<multi-column list=\"${words}\"><put-to-column name=\"word\"/></multi-column></export>",
                Map.of("files", List.of(new File("/in/a.csv"), new File("b.txt")), "words", List.of("red", "green")));

        // b.txt has no parent, so getParentFile gives null and dir is empty.
        assertShows("records=[{file=a.csv, abs=true, dir=in, word=red}, {file=b.txt, abs=false, dir=, word=green}]", result);
        assertShows("splitResults=true", result);
    }

    @Test
    void columnPluginsOutsideExportAndBadListExpressionsFail() {
        Map<String, Object> rows = Map.of("rows", List.of("x"));
        // Column elements must sit under export, and a put-to-column-getter placed directly in
        // export, outside multi-column, fails with the same kind of message.
        assertFails("multi-column element should have parent element export", "<multi-column list=\"${rows}\"/>", rows);
        assertFails("put-to-column element should have parent element export", "<put-to-column name=\"a\"/>", rows);
        assertFails("put-to-column-getter element should have parent element export",
                "<export include-original-data=\"false\"><put-to-column-getter name=\"a\" property=\"b\"/></export>", rows);
        // The list attribute must start with "${", hold nothing after the closing "}", and must
        // not put "}" before "${".
        assertFails("should started from '${'", inExport("rows"), rows);
        assertFails("nothing excess", inExport("all ${rows}"), rows);
        assertFails("should be before '}'", inExport("}${rows"), rows);
    }

    /** The result shows its records and flags in its text. */
    private static void assertShows(String expected, BotTaskResultData result) {
        assertTrue(result.toString().contains(expected), result.toString());
    }

    private static String inExport(String list) {
        return "<export include-original-data=\"false\"><multi-column list=\"" + list + "\">"
                + "<put-to-column name=\"a\"/></multi-column></export>";
    }

    /**
     * Passes only when export throws a PluginException whose message contains the given text.
     */
    private static void assertFails(String message, String body, Map<String, Object> context) {
        PluginException e = assertThrows(PluginException.class, () -> export(body, context));
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }
}
