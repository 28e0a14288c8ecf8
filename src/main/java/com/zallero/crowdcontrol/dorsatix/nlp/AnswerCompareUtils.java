package com.zallero.crowdcontrol.dorsatix.nlp;

import com.zallero.crowdcontrol.dorsatix.plugin.datastore.dto.AnswerInfoDTO;
import com.google.common.collect.Maps;
import com.google.gson.internal.LinkedTreeMap;
import com.dorsadex.utils.gson.GsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides utilities to compare answer values.
 */
public class AnswerCompareUtils {

    private AnswerCompareUtils() {
    }

    /**
     * Gson needs a concrete class to decode into; LinkedTreeMap keeps the JSON key order, which is
     * what makes "first key" below meaningful.
     */
    private static final Class<? extends LinkedTreeMap> VALUE_TYPE = LinkedTreeMap.class;

    /**
     * Compare expected and result answer values. The values with same set of attributes is considered to be equal.
     * Their values are compared using 'ordinary equal' comparison strategy. Works with json values.
     **/
    public static int compareAnswerValues(String value1, String value2, AnswerInfoDTO groupAnswer) {
        // A null group answer means plain pipe-separated values; otherwise the values are JSON
        // blocks keyed by the group's answer code.
        return groupAnswer != null ? compareJsonAnswerValues(value1, value2, groupAnswer) : compareAnswerValues(value1, value2);
    }

    /**
     * Check the invoked extract json response to find if all required fields are extracted or not.
     *
     * @param groupJsonAnswerValue the extracted values in json format
     * @param groupAnswer the original answer
     * @return true if all required fields are extracted or false if at least one is missing.
     */
    public static boolean isAllRequiredFieldsExtracted(String groupJsonAnswerValue, AnswerInfoDTO groupAnswer) {
        // Expected shape: {groupCode: [ {subCode: value, ...}, ... ]}. A group code absent from
        // the JSON leaves the list null.
        LinkedTreeMap<String, List<LinkedTreeMap<String, String>>> answerValue = fromJson(groupJsonAnswerValue);
        List<LinkedTreeMap<String, String>> subAnswerValuesList = answerValue.get(groupAnswer.getAnswerCode());

        for (AnswerInfoDTO subAnswer : groupAnswer.getSubAnswers()) {
            // Only required sub-answers are checked; optional ones may be blank or missing without
            // failing the group.
            if (subAnswer.isRequired() && !checkValuesByAnswerCode(subAnswerValuesList, subAnswer.getAnswerCode())) {
                return false;
            }
        }

        return true;
    }

    private static boolean checkValuesByAnswerCode(List<LinkedTreeMap<String, String>> subAnswerValuesList, String answerCode) {
        // No blocks at all, or no list for the group code, counts as missing, so a required field
        // cannot pass on an empty list.
        if (subAnswerValuesList == null || subAnswerValuesList.isEmpty()) {
            return false;
        }
        for (LinkedTreeMap<String, String> subAnswerValues : subAnswerValuesList) {
            String value = subAnswerValues.get(answerCode);

            // Every block must carry the field; a single blank or absent value in any block fails
            // the whole check.
            if (StringUtils.isBlank(value)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns 0 when equal and -1 otherwise, unlike the pipe-value comparison, which returns 1 on
     * mismatch.
     */
    private static int compareJsonAnswerValues(String value1, String value2, AnswerInfoDTO groupAnswer) {
        List<String> requiredAnswerCodes = findRequiredAnswerCodes(groupAnswer);
        // With nothing required to compare, any two values, even blank ones, count as equal.
        if (requiredAnswerCodes.isEmpty()) {
            return 0;
        }
        if (StringUtils.isNotBlank(value1) && StringUtils.isNotBlank(value2)) {
            LinkedTreeMap<String, List<LinkedTreeMap<String, String>>> val1 = fromJson(value1);
            LinkedTreeMap<String, List<LinkedTreeMap<String, String>>> val2 = fromJson(value2);

            // The group code is taken from the first key of the first value only; the second value
            // is looked up by that same code. An empty first value, or a second value without
            // that code, is not equal.
            if (val1.isEmpty()) {
                return -1;
            }
            String answerCode = val1.keySet().iterator().next();

            List<LinkedTreeMap<String, String>> blocks1 = val1.get(answerCode);
            List<LinkedTreeMap<String, String>> blocks2 = val2.get(answerCode);
            if (blocks1 == null || blocks2 == null) {
                return -1;
            }

            // Non-required and excluded fields are dropped, so differences in them never affect
            // equality.
            List<Map<String, String>> requiredBlocks1 = filterRequiredBlocks(blocks1, requiredAnswerCodes);
            List<Map<String, String>> requiredBlocks2 = filterRequiredBlocks(blocks2, requiredAnswerCodes);

            boolean equal = compareBlockLists(requiredBlocks1, requiredBlocks2);
            return equal ? 0 : -1;
        }

        return -1;
    }

    private static List<Map<String, String>> filterRequiredBlocks(List<LinkedTreeMap<String, String>> blocks, List<String> requiredCodes) {
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> block : blocks) {
            // Maps.filterKeys returns a live filtered view over the block rather than a new map.
            Map<String, String> filteredMap = Maps.filterKeys(block, requiredCodes::contains);
            result.add(filteredMap);
        }

        return result;
    }

    /**
     * Excluded codes are removed after the required ones are collected, so an answer both required
     * and excluded is not compared.
     */
    private static List<String> findRequiredAnswerCodes(AnswerInfoDTO groupAnswer) {
        List<String> requiredAnswerCodes = new ArrayList<>();
        for (AnswerInfoDTO subAnswer : groupAnswer.getSubAnswers()) {
            if (subAnswer.isRequired()) {
                requiredAnswerCodes.add(subAnswer.getAnswerCode());
            }
        }

        requiredAnswerCodes.removeAll(groupAnswer.getExcludedFromComparisonAnswers());
        return requiredAnswerCodes;
    }

    private static LinkedTreeMap fromJson(String value) {
        return GsonUtils.GSON.fromJson(value, VALUE_TYPE);
    }

    /**
     * Values like "a|b" are split on the pipe and compared as unordered sets, so "a|b" matches
     * "B|a".
     */
    private static int compareAnswerValues(String value1, String value2) {
        String[] values1 = value1.split("\\|");
        String[] values2 = value2.split("\\|");
        return compareOrdinary(Arrays.asList(values1), Arrays.asList(values2));
    }

    /**
     * Membership only: duplicates are not counted, so ["a","a"] and ["a","b"] differ but
     * ["a","a","b"] and ["a","b","b"] match.
     */
    private static boolean hasAllValues(List<String> generalValueList, List<String> valuesInSearch) {
        for (String value : valuesInSearch) {
            boolean valueFound = false;
            for (String generalValue : generalValueList) {
                if (generalValue.equals(value)) {
                    valueFound = true;
                }
            }

            if (!valueFound) {
                return false;
            }
        }

        return true;
    }

    private static int compareOrdinary(List<String> expectedValues, List<String> resultValues) {
        // Sizes must match first, because the two-way membership check alone ignores how many
        // times a value occurs.
        if (expectedValues.size() == resultValues.size()) {
            List<String> expectedValueList = normalizeValues(expectedValues);
            List<String> resultValueList = normalizeValues(resultValues);

            if (hasAllValues(expectedValueList, resultValueList) && hasAllValues(resultValueList, expectedValueList)) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 1;
        }
    }

    private static List<String> normalizeValues(List<String> values) {
        List<String> resultValues = new ArrayList<>();
        if (values != null) {
            for (String str : values) {
                String value = str.trim().toLowerCase();
                // "n/a" in any case is treated as an empty answer, so it matches a blank value.
                resultValues.add("n/a".equals(value) ? "" : value);
            }
        }

        return resultValues;
    }

    /**
     * Each block in the first list needs some equal block in the second; a block in the second
     * list may be matched more than once, so only the size check stops unequal duplicates from
     * passing.
     */
    private static boolean compareBlockLists(List<Map<String, String>> blocks1, List<Map<String, String>> blocks2) {
        if (blocks1.size() != blocks2.size()) {
            return false;
        }
        for (Map<String, String> block1 : blocks1) {
            boolean blockFound = false;
            for (Map<String, String> block2 : blocks2) {
                boolean allValuesEqual = compareBlocks(block1, block2);
                if (allValuesEqual) {
                    blockFound = true;
                    break;
                }
            }

            if (!blockFound) {
                return false;
            }
        }

        return true;
    }

    private static boolean compareBlocks(Map<String, String> block1, Map<String, String> block2) {
        Set<String> keys = block1.keySet();

        // both blocks have same number of keys
        if (block1.size() == block2.size()) {
            for (String key : keys) {
                String value1 = block1.get(key);
                String value2 = block2.get(key);

                // A field that one block lacks only matches a field that the other lacks too.
                if (value1 == null || value2 == null ? value1 != value2 : compareAnswerValues(value1, value2) != 0) {
                    return false;
                }
            }
        } else {
            return false;
        }

        return true;
    }
}
