/*
 * Builds a small workbook with Apache POI in a temporary folder and runs the sheet plugins through
 * TestRuns.result, checking the text or bytes each gives back. to-csv reads every sheet of a file,
 * and excel-to-list reads the first sheet keyed by its header row. list-to-excel and list-to-csv
 * turn a JSON array of objects into a sheet or into CSV text. Feeding list-to-excel straight into
 * excel-to-list checks both directions in one run.
 */
package com.zallero.crowdcontrol.dorsatix.plugin;

import static com.zallero.crowdcontrol.dorsatix.TestRuns.result;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonSyntaxException;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.dorsatix.exception.PluginException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SheetPluginsTest {

    /**
     * Two objects with different keys, so the written sheet has to hold the union of their
     * columns.
     */
    private static final String PEOPLE = "[{\"name\": \"Ann\", \"city\": \"Oslo\"}, {\"name\": \"Bob\", \"age\": 41}]";
    /**
     * What excel-to-list gives back for PEOPLE: every row carries all three columns, a key missing
     * from an object reads as "", and the JSON number 41 comes back as "41.0".
     */
    private static final List<Map<String, String>> PEOPLE_ROWS = List.of(
            Map.of("name", "Ann", "city", "Oslo", "age", ""), Map.of("name", "Bob", "city", "", "age", "41.0"));

    /** Sheet 1: a header, a row of a fraction and a date, a missing row, a short row; sheet 2: one cell. */
    private static Path workbook(Path dir) throws Exception {
        Path file = dir.resolve("in.xlsx");
        // Both resources close at the end of the block, after write has put the workbook into the
        // file.
        try (Workbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Sheet sheet = wb.createSheet();
            Row head = sheet.createRow(0);
            head.createCell(0).setCellValue("name");
            head.createCell(1).setCellValue("n");
            head.createCell(2).setCellValue("when");
            Row first = sheet.createRow(1);
            first.createCell(0).setCellValue("Ann");
            first.createCell(1).setCellValue(2.5);
            CellStyle dateStyle = wb.createCellStyle();
            dateStyle.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("m/d/yy"));
            Cell when = first.createCell(2);
            // Calendar months count from zero, so month 0 is the first month; the cell counts as a
            // date only through the m/d/yy style set on it below.
            when.setCellValue(new GregorianCalendar(2024, 0, 5).getTime());
            when.setCellStyle(dateStyle);
            // Row 2 is never created, so the sheet has a gap between Ann and Bob, and Bob's row
            // has just one cell.
            sheet.createRow(3).createCell(0).setCellValue("Bob");
            wb.createSheet().createRow(0).createCell(0).setCellValue("x");
            wb.write(out);
        }
        return file;
    }

    @Test
    void toCsvJoinsTheRowsOfEverySheet(@TempDir Path dir) throws Exception {
        Path file = workbook(dir);
        // The separator follows every cell, the last one too. The missing row 2 gives no line,
        // Bob's short row gives one cell, the fraction 2.5 is written as 3 and the date cell as
        // its stored number. The second sheet's single cell comes last.
        assertEquals("name;n;when;\nAnn;3;45296;\nBob;\nx;\n", result("<to-csv file=\"" + file + "\"/>").toString());
        assertEquals("name,n,when,\nAnn,3,45296,\nBob,\nx,\n",
                result("<to-csv file=\"" + file + "\" separator=\",\"/>").toString());
        // With neither url nor file set, the plugin fails with a fixed message; a path to a file
        // that does not exist fails as well.
        PluginException e = assertThrows(PluginException.class, () -> result("<to-csv/>"));
        assertEquals("Please define either url or file attribute", e.getMessage());
        assertThrows(PluginException.class, () -> result("<to-csv file=\"" + dir.resolve("none.xlsx") + "\"/>"));
    }

    @Test
    void excelToListReadsTheFirstSheetUnderItsHeader(@TempDir Path dir) throws Exception {
        Object rows = result("<excel-to-list><file path=\"" + workbook(dir) + "\"/></excel-to-list>").getWrappedObject();
        // Unlike to-csv, the date cell comes back as formatted date text. Bob's absent cells read
        // as "", and the missing row is skipped.
        assertEquals(List.of(Map.of("name", "Ann", "n", "3", "when", "Jan 5, 2024"),
                Map.of("name", "Bob", "n", "", "when", "")), rows);
    }

    @Test
    void listToExcelIntoExcelToListGivesBackTheRows() {
        byte[] xlsx = result("<list-to-excel>" + PEOPLE + "</list-to-excel>").toBinary();
        byte[] xls = result("<list-to-excel format=\"xls\">" + PEOPLE + "</list-to-excel>").toBinary();
        // An xlsx file is a ZIP archive and starts with "PK", while an xls file starts with the
        // compound-file signature, so format="xls" switches the output type.
        assertArrayEquals(new byte[]{'P', 'K'}, Arrays.copyOf(xlsx, 2));
        assertArrayEquals(new byte[]{(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0}, Arrays.copyOf(xls, 4));
        for (String format : new String[]{"xlsx", "xls"}) {
            Object rows = result("<excel-to-list><list-to-excel format=\"" + format + "\">" + PEOPLE
                    + "</list-to-excel></excel-to-list>").getWrappedObject();
            assertEquals(PEOPLE_ROWS, rows);
        }
    }

    @Test
    void listToCsvWritesAHeaderAndPaddedRows() {
        // The header is the union of keys in first-seen order, and the null element still yields a
        // row with every field empty.
        String json = "[{\"a\": \"x,y\", \"b\": 1}, null, {\"c\": \"Zoë's\"}]";
        byte[] csv = result("<list-to-csv>" + json + "</list-to-csv>").toBinary();
        // By default only a field holding the separator is quoted, and the number 1 is written as
        // "1.0".
        assertEquals("a,b,c\n\"x,y\",1.0,\n,,Zoë's\n", new String(csv, StandardCharsets.UTF_8));
        // Once a quote symbol is given, every field is quoted, the header too, and a quote inside
        // a value is prefixed by the escape symbol.
        assertEquals("'a';'b';'c'\n'x,y';'1.0';''\n'';'';'Zoë\\'s'\n", result("<list-to-csv separator=\";\" "
                + "quote-symbol=\"'\" escape-symbol=\"\\\">" + json + "</list-to-csv>").toString());
        String quotes = "[{\"a\": \"say \\\"hi\\\"; x\"}]";
        // Without an escape symbol, a quote inside a value is doubled.
        assertEquals("\"a\"\n\"say \"\"hi\"\"; x\"\n", result("<list-to-csv quote-symbol='\"'>" + quotes + "</list-to-csv>").toString());
        // A field holding the chosen separator ";" is quoted with the default double quote.
        assertEquals("a\n\"x;y\"\n", result("<list-to-csv separator=\";\">[{\"a\": \"x;y\"}]</list-to-csv>").toString());

        // Broken JSON surfaces as a RuntimeException whose cause is Gson's JsonSyntaxException.
        RuntimeException e = assertThrows(RuntimeException.class, () -> result("<list-to-csv>[{\"a\":</list-to-csv>"));
        assertInstanceOf(JsonSyntaxException.class, e.getCause());
    }
}
