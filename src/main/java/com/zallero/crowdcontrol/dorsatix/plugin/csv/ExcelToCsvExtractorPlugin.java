/*
 * Reads an Excel workbook from a URL or a local file and flattens every sheet into one block of
 * separator-delimited text, returned as a node variable. executePlugin first resolves the
 * separator and the source from attributes and opens a stream. POI's WorkbookFactory then parses
 * it, and the code walks sheets, rows and cells in order, converting each cell through
 * getCellValue. Sheets are concatenated with no marker between them. I/O and format failures are
 * logged and rethrown as PluginException, and the workbook and stream are closed in every case.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.csv;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dorsatix.exception.PluginException;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.processors.DorsaTixPlugin;
import org.dorsatix.runtime.variables.NodeVariable;
import org.dorsatix.runtime.variables.Variable;
import org.dorsatix.utils.CommonUtil;

public class ExcelToCsvExtractorPlugin extends DorsaTixPlugin {

    private static final Logger logger = LoggerFactory.getLogger(ExcelToCsvExtractorPlugin.class);

    private static final String PLUGIN_NAME = "to-csv";
    private static final String URL_ATTRIBUTE = "url";
    private static final String FILE_ATTRIBUTE = "file";
    private static final String SEPARATOR_ATTRIBUTE = "separator";
    private static final String DEFAULT_SEPARATOR = ";";

    /**
     * Starts as the semicolon default and is replaced only when the separator attribute yields a
     * non-null value.
     */
    private String separator = DEFAULT_SEPARATOR;

    public String[] getValidAttributes() {
        return new String[]{URL_ATTRIBUTE, FILE_ATTRIBUTE, SEPARATOR_ATTRIBUTE};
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
    public Variable executePlugin(Scraper scraper, ScraperContext scraperContext) {
        StringBuilder text = new StringBuilder();
        InputStream input = null;

        String separatorAttribute = CommonUtil.nvl(evaluateAttribute(SEPARATOR_ATTRIBUTE, scraper), null);
        if (separatorAttribute != null) {
            separator = separatorAttribute;
        }

        Workbook wb = null;
        try {
            // The url attribute takes precedence, and the file attribute is read only when url is
            // null; having neither ends the call with a PluginException.
            String url = CommonUtil.nvl(evaluateAttribute(URL_ATTRIBUTE, scraper), null);
            if (url != null) {
                logger.debug("Processing url {}", url);
                input = new URL(url).openStream();
            } else {
                String file = CommonUtil.nvl(evaluateAttribute(FILE_ATTRIBUTE, scraper), null);
                if (file == null) {
                    throw new PluginException("Please define either url or file attribute");
                }

                logger.debug("Processing file {}", file);
                input = new FileInputStream(file);
            }

            wb = WorkbookFactory.create(input);

            for (int i = 0; i < wb.getNumberOfSheets(); i++) {
                Sheet sheet = wb.getSheetAt(i);
                // getLastRowNum is the zero-based index of the last row, hence the <= test. Rows
                // that were never created come back null and are skipped without emitting a blank
                // line.
                for (int j = 0; j <= sheet.getLastRowNum(); j++) {
                    Row row = sheet.getRow(j);
                    if (row != null) {
                        // getLastCellNum is one past the last cell index, hence the < test. Every
                        // cell, including the last, is followed by the separator, so a row A,B
                        // becomes "A;B;" plus a newline, and gaps return null cells that become
                        // empty fields.
                        for (int k = 0; k < row.getLastCellNum(); k++) {
                            text.append(getCellValue(row.getCell(k))).append(separator);
                        }
                        text.append('\n');
                    }
                }
            }
        } catch (IOException | InvalidFormatException e) {
            logger.error(e.getMessage(), e);
            throw new PluginException(e.getMessage(), e);
        } finally {
            // Closes the workbook before its input stream; either may still be null if opening
            // failed.
            IOUtils.closeQuietly(wb);
            IOUtils.closeQuietly(input);
        }

        return new NodeVariable(text.toString());
    }

    /**
     * Only string and numeric cells yield text, and numeric values are rounded to a whole number,
     * so 3.7 becomes "4" and 2.4 becomes "2". Formula, boolean, blank and error cells all become
     * empty.
     */
    private String getCellValue(final Cell cell) {
        if (cell == null) {
            return "";
        }

        switch (cell.getCellType()) {
            case Cell.CELL_TYPE_STRING:
                return cell.getStringCellValue();
            case Cell.CELL_TYPE_NUMERIC:
                return String.valueOf(Math.round(cell.getNumericCellValue()));
            default:
                return "";
        }
    }
}
