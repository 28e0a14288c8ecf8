package com.zallero.crowdcontrol.dorsatix.plugin.excel;

import com.dorsadex.utils.gson.GsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.processors.DorsaTixPlugin;
import org.dorsatix.runtime.variables.NodeVariable;
import org.dorsatix.runtime.variables.Variable;

/**
 * Web Harvest plugin converts a JSON list of maps to an Excel document (XLSX, or XLS when format is 'xls').
 * The first row of the sheet holds the headers collected from all maps
 */
public class ListToExcelPlugin extends DorsaTixPlugin {

    private static final String FORMAT_XLS = "xls";

    private static final Logger logger = LoggerFactory.getLogger(ListToExcelPlugin.class);
    private static final String PLUGIN_NAME = "list-to-excel";
    private static final String OUTPUT_FORMAT = "format";

    @Override
    public String[] getValidAttributes() {
        //this is the list of valid attributes for this plugin
        return new String[]{OUTPUT_FORMAT};
    }

    @Override
    public String[] getRequiredAttributes() {
        //this lists required attributes for this plugin
        return new String[0];
    }

    @Override
    public String getName() {
        //unique name of the plugin
        return PLUGIN_NAME;
    }

    @Override
    public Variable executePlugin(final Scraper scraper, final ScraperContext scraperContext) {
        try {
            String outputFormat = evaluateAttribute(OUTPUT_FORMAT, scraper);
            final Variable bodyResult = this.executeBody(scraper, scraperContext);

            String json = bodyResult.toString();
            // Gson parses the body as a raw List, so the maps hold whatever JSON types were
            // present, not only strings.
            List<Map<String, String>> records = GsonUtils.GSON.fromJson(json, List.class);
            byte[] doc = createExcelDocument(records, outputFormat);
            return new NodeVariable(doc);
        } catch (Exception e) {
            logger.error("Error during conversion to excel", e);
            throw new RuntimeException(e);
        }
    }

    private byte[] createExcelDocument(List<Map<String, String>> records, String outputFormat) throws IOException {
        // Any format value other than exactly "xls", including null, produces XLSX.
        boolean isXls = FORMAT_XLS.equals(outputFormat);
        // SXSSF keeps 1000 rows in memory and flushes the rest to temporary storage, which allows
        // large XLSX output.
        try (Workbook workbook = isXls ? new HSSFWorkbook() : new SXSSFWorkbook(1000)) {
            Sheet sheet = workbook.createSheet();

            int rowNum = 0;
            // Keeps first-seen key order across all maps, so the column order follows the records,
            // and a key found only in later records still gets a column.
            LinkedHashSet<String> allHeaders = new LinkedHashSet<>();
            for (Map<String, String> record : records) {
                // Null entries in the list add no headers and produce no row.
                if (record != null) {
                    allHeaders.addAll(record.keySet());
                }
            }

            Row headerRow = sheet.createRow(rowNum++);
            int headerIndex = 0;
            for (String header : allHeaders) {
                // The rich text class has to match the workbook type, HSSF for XLS and XSSF for
                // XLSX.
                headerRow.createCell(headerIndex++).setCellValue(isXls ? new HSSFRichTextString(header) : new XSSFRichTextString(header));
            }

            for (Map<String, String> record : records) {
                if (record != null) {
                    int cellIndex = 0;
                    Row row = sheet.createRow(rowNum++);
                    for (String header : allHeaders) {
                        // A record without some header gets an empty cell, so every row has one
                        // cell per header.
                        // Values may be numbers or booleans too, so each is taken as its text.
                        Object cellValue = record.get(header);
                        String value = cellValue == null ? "" : String.valueOf(cellValue);
                        row.createCell(cellIndex++).setCellValue(isXls ? new HSSFRichTextString(value) : new XSSFRichTextString(value));
                    }
                }
            }

            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                workbook.write(bos);
                return bos.toByteArray();
            }
        }
    }
}
