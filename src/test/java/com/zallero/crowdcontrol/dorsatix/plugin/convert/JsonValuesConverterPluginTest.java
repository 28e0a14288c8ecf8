/*
 * Runs convert-json with a nested convert-date on a JSON value taken from the context, then
 * compares the converted JSON text or the error result.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.convert;

import static com.zallero.crowdcontrol.dorsatix.TestRuns.result;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class JsonValuesConverterPluginTest {

    /**
     * The %s slot takes an optional on-error attribute. The date child names the field placed,
     * tries two input formats in turn and writes dd.MM.yyyy.
     */
    private static final String CONVERT = "<convert-json value=\"${json}\"%s>"
            + "<convert-date for=\"placed, \" input-formats=\"yyyy-MM-dd|MM/dd/yyyy\" output-format=\"dd.MM.yyyy\"/>"
            + "</convert-json>";

    private static String convert(String json, String onError) {
        return result(String.format(CONVERT, onError), Map.of("json", json)).toString();
    }

    @Test
    void datesInTwoInputFormatsComeBackInTheOutputFormat() {
        // The second value does not fit yyyy-MM-dd, so MM/dd/yyyy reads it, and its month and day
        // swap places in the output.
        assertEquals("{\"rows\":[{\"id\":\"1\",\"placed\":\"05.01.2020\"},{\"id\":\"2\",\"placed\":\"07.03.2020\"}]}",
                convert("{\"rows\":[{\"id\":\"1\",\"placed\":\"2020-01-05\"},{\"id\":\"2\",\"placed\":\"03/07/2020\"}]}", ""));
    }

    @Test
    void unparseableDateGivesTheOnErrorResultAndAnEmptyObjectFails() {
        String json = "{\"rows\":[{\"id\":\"1\",\"placed\":\"someday\"}]}";
        // A value no input format can read gives the on-error text, or "" when none is set; an
        // empty object throws NoSuchElementException.
        assertEquals("bad date", convert(json, " on-error=\"bad date\""));
        assertEquals("", convert(json, ""));
        assertThrows(NoSuchElementException.class, () -> convert("{}", ""));
    }
}
