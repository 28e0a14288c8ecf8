package com.zallero.crowdcontrol.dorsatix.plugin.csv;

import au.com.bytecode.opencsv.CSVWriter;

import com.zallero.crowdcontrol.dorsatix.plugin.MachinePlugin;
import com.dorsadex.utils.gson.GsonUtils;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.processors.DorsaTixPlugin;
import org.dorsatix.runtime.variables.NodeVariable;
import org.dorsatix.runtime.variables.Variable;

@MachinePlugin
public class ListToCsvPlugin extends DorsaTixPlugin {
    private static final Logger logger = LoggerFactory.getLogger(ListToCsvPlugin.class);

    private static final String PLUGIN_NAME = "list-to-csv";

    private static final String SEPARATOR = "separator";
    private static final String QUOTE_SYMBOL = "quote-symbol";
    private static final String ESCAPE_SYMBOL = "escape-symbol";

    /**
     * Only separator is listed as valid, although quote-symbol and escape-symbol are also read.
     */
    public String[] getValidAttributes() {
        return new String[]{SEPARATOR};
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[0];
    }

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {

        try {
            char separator = getSeparator(scraper);
            char quoteChar = getQuoteChar(scraper);
            char escapeChar = getEscapeChar(scraper, quoteChar);

            Variable bodyResult = executeBody(scraper, context);

            String json = bodyResult.toString();

            // The body must evaluate to a JSON array of objects; Gson yields each object as a map,
            // and a null array element is skipped later.
            List<Map<String, Object>> records = GsonUtils.GSON.fromJson(json, List.class);

            byte[] doc = createCsvDocument(records, separator, quoteChar, escapeChar);
            return new NodeVariable(doc);
        } catch (Exception e) {
            logger.error("Error during conversion to csv", e);
            // Any failure, including bad JSON, is logged and rethrown unchecked, stopping the run.
            throw new RuntimeException(e);
        }
    }

    private char getSeparator(Scraper scraper) {
        String separatorString = evaluateAttribute(SEPARATOR, scraper);
        // Only a value of exactly one character is used; a missing, empty or longer value falls
        // back to a comma.
        return StringUtils.length(separatorString) == 1 ? separatorString.charAt(0) : ',';
    }

    private char getQuoteChar(Scraper scraper) {
        String quoteString = evaluateAttribute(QUOTE_SYMBOL, scraper);
        // Without a one-character quote-symbol, fields are written unquoted.
        return StringUtils.length(quoteString) == 1 ? quoteString.charAt(0) : CSVWriter.NO_QUOTE_CHARACTER;
    }

    private char getEscapeChar(Scraper scraper, char quoteChar) {
        String escapeString = evaluateAttribute(ESCAPE_SYMBOL, scraper);
        // Without an escape-symbol the writer doubles a quote inside a cell; without a
        // quote-symbol either, this is NO_QUOTE_CHARACTER, which is also NO_ESCAPE_CHARACTER.
        return StringUtils.length(escapeString) == 1 ? escapeString.charAt(0) : quoteChar;

    }

    private byte[] createCsvDocument(List<Map<String, Object>> records, char separator, char quoteChar, char escapeChar) throws UnsupportedEncodingException {
        StringWriter stringWriter = new StringWriter();
        CSVWriter writer = new CSVWriter(stringWriter, separator, quoteChar, escapeChar);
        List<String[]> preparedData = prepareData(records, separator, quoteChar);
        writer.writeAll(preparedData);

        // The CSV text is returned as UTF-8 bytes.
        return stringWriter.getBuffer().toString().getBytes("UTF-8");
    }

    /**
     * Collects column names from all records in order of first appearance.
     * Lines with fewer columns than the final column list are padded with empty values.
     *
     * @param records data to be converted
     * @param separator  the writer's separator
     * @param quoteChar  the writer's quote character
     * @return list of String array; collection of lines; first line - column names
     */
    private List<String[]> prepareData(List<Map<String, Object>> records, char separator, char quoteChar) {
        List<String[]> result = new ArrayList<>();
        List<String> columnNames = new ArrayList<>();
        for (Map<String, Object> line : records) {
            if (line == null) {
                continue;
            }

            // Columns are added in order of first appearance, so a record only has cells for the
            // columns known up to that record; shorter earlier rows are padded later.
            updateColumnNames(columnNames, line.keySet());
            String[] resultLine = new String[columnNames.size()];
            for (int i = 0; i < columnNames.size(); i++) {
                String columnName = columnNames.get(i);
                Object columnValue = line.get(columnName);
                // A null or missing value becomes an empty cell; other values are escaped here when
                // the writer does not quote them.
                resultLine[i] = columnValue == null ? "" : normalizeCell(String.valueOf(columnValue), separator, quoteChar);
            }
            result.add(resultLine);
        }

        return normalizeResult(columnNames, result);
    }

    /**
     * columnNames reference were transmitted to update a column names from 'set'
     * with concrete order in order to inject names into 'complex records'(each with own set of columns)
     *
     * @param columnNames reference to be updated
     * @param keySet      set of column names for particular record
     */
    private void updateColumnNames(List<String> columnNames, Set<String> keySet) {
        for (String currentColumnName : keySet) {
            if (!columnNames.contains(currentColumnName)) {
                columnNames.add(currentColumnName);
            }
        }
    }

    private List<String[]> normalizeResult(List<String> columnNames, List<String[]> records) {
        List<String[]> result = new ArrayList<>();
        int columnsNumber = columnNames.size();
        // The header row holds every column name collected across all records.
        result.add(columnNames.toArray(new String[columnsNumber]));
        for (String[] line : records) {
            result.add(normalizeLine(line, columnsNumber));
        }
        return result;
    }

    private String[] normalizeLine(String[] line, int lineSize) {
        String[] result = new String[lineSize];
        // Every line is built from the current column list, which only grows, so no line should
        // exceed the final size; the longer case throws.
        if (line.length == lineSize) {
            result = line;
        } else if (line.length >= lineSize) {
            String errMessage = String.format("Too much columns in this line. %s awaiting, %s exists", lineSize, line.length);
            logger.error(errMessage);
            throw new RuntimeException(errMessage);
        } else {
            // Pads a short line with empty strings, so a 2-cell line against 4 columns becomes [a,
            // b, "", ""].
            for (int i = 0; i < lineSize; i++) {
                if (line.length > i) {
                    result[i] = line[i];
                } else {
                    result[i] = "";
                }
            }
        }
        return result;
    }

    /**
     * With a quote-symbol the writer quotes and escapes every cell itself. Without one, a cell
     * that holds the separator, a comma, a double quote or a line break is quoted here.
     */
    private String normalizeCell(String columnValue, char separator, char quoteChar) {
        if (quoteChar != CSVWriter.NO_QUOTE_CHARACTER) {
            return columnValue;
        }
        String escaped = StringEscapeUtils.escapeCsv(columnValue);
        return escaped.equals(columnValue) && columnValue.indexOf(separator) >= 0 ? '"' + columnValue + '"' : escaped;
    }
}
