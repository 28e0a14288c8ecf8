/*
 * Checks answer comparison in three forms: pipe-separated values compared as sets, JSON group
 * answers compared row by row on their required fields, and worker answers checked against tagged
 * text. compareAnswerValues gives 0 when the values match and 1 or -1 otherwise, as the cases
 * show.
 */
package com.zallero.crowdcontrol.dorsatix.nlp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallero.crowdcontrol.dorsatix.plugin.datastore.dto.AnswerInfoDTO;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CompareUtilsTest {

    @Test
    void pipeValuesCompareAsSets() {
        // Order, case and surrounding spaces are ignored, so a|b equals " B|a".
        assertEquals(0, AnswerCompareUtils.compareAnswerValues("a|b", " B|a", null));
        // N/A counts as equal to an empty answer.
        assertEquals(0, AnswerCompareUtils.compareAnswerValues("N/A", "", null));
        // A missing element gives 1.
        assertEquals(1, AnswerCompareUtils.compareAnswerValues("a|b", "a", null));
    }

    @Test
    void jsonGroupAnswersCompareOnRequiredFields() {
        AnswerInfoDTO group = answer("people", false);
        group.setSubAnswers(List.of(answer("name", true), answer("note", false), answer("id", true)));
        // name is required, note is optional, and id is required but left out of comparison.
        group.setExcludedFromComparisonAnswers(List.of("id"));
        String value1 = "{\"people\":[{\"name\":\"Ann\",\"note\":\"x\",\"id\":\"1\"},{\"name\":\"Bob\",\"id\":\"2\"}]}";
        String value2 = "{\"people\":[{\"name\":\"bob\",\"id\":\"7\"},{\"name\":\"ann\",\"note\":\"y\",\"id\":\"8\"}]}";

        // Rows match regardless of order and case; differing notes and ids do not matter.
        assertEquals(0, AnswerCompareUtils.compareAnswerValues(value1, value2, group));
        // A required name with no match gives -1, and so does a blank value.
        assertEquals(-1, AnswerCompareUtils.compareAnswerValues(value1, value2.replace("bob", "Bea"), group));
        assertEquals(-1, AnswerCompareUtils.compareAnswerValues(value1, " ", group));
        assertTrue(AnswerCompareUtils.isAllRequiredFieldsExtracted(value1, group));
        // A blank required name makes the rows incomplete, and so does an empty list.
        assertFalse(AnswerCompareUtils.isAllRequiredFieldsExtracted(value1.replace("Bob", " "), group));
        assertFalse(AnswerCompareUtils.isAllRequiredFieldsExtracted("{\"people\":[]}", group));
    }

    @Test
    void aMissingGroupOrFieldIsNeitherExtractedNorEqual() {
        AnswerInfoDTO group = answer("people", false);
        group.setSubAnswers(List.of(answer("name", true), answer("city", true)));
        String value = "{\"people\":[{\"name\":\"Ann\"}]}";

        assertFalse(AnswerCompareUtils.isAllRequiredFieldsExtracted("{\"others\":[]}", group));
        // A missing group on either side, or a row without the required name, gives -1.
        assertEquals(-1, AnswerCompareUtils.compareAnswerValues(value, "{\"others\":[]}", group));
        assertEquals(-1, AnswerCompareUtils.compareAnswerValues("{}", value, group));
        assertEquals(-1, AnswerCompareUtils.compareAnswerValues(value, "{\"people\":[{\"city\":\"Ann\"}]}", group));
    }

    @Test
    void taggedTextAgainstWorkerAnswers() {
        Map<String, Boolean> result = TaggedTextCompareUtil.compareValuesAgainstTaggedText(
                "<doc><name>John</name> met <name>Ann</name> in <city>Rome</city></doc>",
                Map.of("name", List.of("Ann", "John"), "city", List.of("Paris"), "zip", List.of(""), "state", List.of("X")));
        // Both names appear as tags and Paris does not; an empty answer for an absent tag counts
        // as matched, while a value for an absent tag does not.
        assertEquals(Map.of("name", true, "city", false, "zip", true, "state", false), result);
    }

    private static AnswerInfoDTO answer(String code, boolean required) {
        AnswerInfoDTO answer = new AnswerInfoDTO();
        answer.setAnswerCode(code);
        answer.setRequired(required);
        return answer;
    }
}
