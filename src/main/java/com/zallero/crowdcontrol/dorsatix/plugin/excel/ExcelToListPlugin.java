package com.zallero.crowdcontrol.dorsatix.plugin.excel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Types;
import java.util.Locale;

import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.processors.DorsaTixPlugin;
import org.dorsatix.runtime.processors.plugins.DbColumnDescription;
import org.dorsatix.runtime.processors.plugins.DbRowVariable;
import org.dorsatix.runtime.variables.ListVariable;
import org.dorsatix.runtime.variables.Variable;

/**
 * Web Harvest plugin converts an excel file into a list.
 * Each row of the first sheet of the Excel document is converted to a list. The first line of the Excel is used as headers
 */
public class ExcelToListPlugin extends DorsaTixPlugin {

    private static final Logger logger = LoggerFactory.getLogger(ExcelToListPlugin.class);
    /**
     * FastDateFormat is thread-safe, so this shared static instance serves every call to the
     * plugin.
     */
    private static final FastDateFormat DATE_FORMATTER = FastDateFormat.getDateInstance(FastDateFormat.MEDIUM, Locale.US);
    private static final String PLUGIN_NAME = "excel-to-list";

    @Override
    public String[] getValidAttributes() {
        //this is the list of valid attributes for this plugin
        return new String[0];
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
        final Variable bodyResult = this.executeBody(scraper, scraperContext);

        // The body must evaluate to the raw bytes of a workbook that WorkbookFactory can detect,
        // either XLS or XLSX.
        final byte[] content = bodyResult.toBinary();
        InputStream input = new ByteArrayInputStream(content);
        try (Workbook wb = WorkbookFactory.create(input)) {
            return convertResult(wb);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * A missing cell maps to an empty string, so every row has exactly numCols values.
     */
    private String getCellValue(Cell cell) {
        if (cell == null) {
            return "";
        }
        switch (cell.getCellType()) {
            // Only numeric and string cells give a value; formulas, booleans, blanks and errors all
            // become empty strings.
            case Cell.CELL_TYPE_NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return DATE_FORMATTER.format(cell.getDateCellValue());
                } else {
                    // Numbers are rounded to a whole value, so 2.5 becomes "3" and fractions are
                    // lost.
                    return String.valueOf(Math.round(cell.getNumericCellValue()));
                }
            case Cell.CELL_TYPE_STRING:
                return cell.getStringCellValue();
            default:
                return "";
        }
    }

    private ListVariable convertResult(Workbook wb) {
        final ListVariable listResult = new ListVariable();
        // Only the first sheet is read; any other sheet is ignored.
        Sheet sheet = wb.getSheetAt(0); //getting the first sheet

        //obtained columns from the first row
        Row head = sheet.getRow(0);
        // The header row decides the column count; a sheet with no first row fails here, and data
        // cells past the last header cell are dropped.
        int numCols = head.getLastCellNum();
        DbColumnDescription[] columnDescriptions = new DbColumnDescription[numCols];
        for (int col = 0; col < numCols; col++) {
            String colName = getCellValue(head.getCell(col));
            columnDescriptions[col] = new DbColumnDescription(colName, Types.VARCHAR);
        }

        // Row 0 holds the headers, so data starts at 1; getLastRowNum is inclusive, and gaps with
        // no row object are skipped.
        for (int j = 1; j <= sheet.getLastRowNum(); j++) {   //iterating over each row
            Row row = sheet.getRow(j);
            if (row != null) {
                Object[] rowData = new Object[numCols];
                for (int k = 0; k < numCols; k++) {
                    rowData[k] = getCellValue(row.getCell(k));
                }
                listResult.addVariable(new DbRowVariable(columnDescriptions, rowData));
            }

        }

        return listResult;
    }
}
