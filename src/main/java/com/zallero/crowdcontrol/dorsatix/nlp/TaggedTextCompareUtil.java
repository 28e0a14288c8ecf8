/*
 * Parses tagged text as XML with jsoup, groups the text of every element by tag name, and reports
 * for each requested tag whether its expected values match the values found. Matching ignores
 * order and repeat counts, and is case sensitive on the text as jsoup returns it.
 */
package com.zallero.crowdcontrol.dorsatix.nlp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class TaggedTextCompareUtil {
    public static Map<String, Boolean> compareValuesAgainstTaggedText(String taggedText, Map<String, List<String>> values) {
        Map<String, Boolean> result = new HashMap<>();

        Map<String, List<String>> documentTags = collectDocumentTags(taggedText);
        for (Map.Entry<String, List<String>> entry : values.entrySet()) {
            String tagName = entry.getKey();
            List<String> entryValue = entry.getValue();

            List<String> tagValues = documentTags.get(tagName);
            if (tagValues == null) {
                // A tag absent from the text counts as matched only when nothing was expected: an
                // empty list or a single empty string, e.g. [""] gives true and ["x"] gives false.
                if (entryValue.isEmpty() || (entryValue.size() == 1 && entryValue.get(0).isEmpty())) {
                    result.put(tagName, true);
                } else {
                    result.put(tagName, false);
                }
            } else {
                result.put(tagName, compareLists(tagValues, entryValue));
            }
        }

        return result;
    }


    private static Map<String, List<String>> collectDocumentTags(String doc) {
        Map<String, List<String>> result = new HashMap<>();

        Document document = Jsoup.parse(doc, "UTF-8", Parser.xmlParser());
        Document.OutputSettings settings = document.outputSettings();
        settings.prettyPrint(false);
        settings.escapeMode(Entities.EscapeMode.extended);

        Elements elements = document.getAllElements();
        for (Element e : elements) {
            if (!"#root".equals(e.tagName())) {
                List<String> tagValues = result.get(e.tagName());
                if (tagValues == null) {
                    tagValues = new ArrayList<String>();
                    result.put(e.tagName(), tagValues);
                }

                // text() includes the text of nested child elements, so an outer tag's value
                // contains its children's text, and each occurrence of a repeated tag adds another
                // entry to its list.
                tagValues.add(e.text());
            }
        }

        return result;
    }

    private static boolean compareLists(List<String> taggedAnswers, List<String> workerAnswers) {
        // Mutual containsAll compares the lists as sets: ["a","a","b"] and ["b","a"] are equal.
        return taggedAnswers.containsAll(workerAnswers) && workerAnswers.containsAll(taggedAnswers);
    }
}
