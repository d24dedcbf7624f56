/*
 * Tests the main window's Show menu column toggles and its Export actions on loggers read into a
 * fresh database by LoggerRowWindowsTest.mainWithLoggers. It reuses that class's bundle,
 * file-waiting and sample helpers. The export methods are called directly with null events, mostly
 * inside one FX call. The files they write (CSV, XLSX, TXT and an SQLite copy) are then waited for
 * and opened, and their contents are compared with the sample files or with fixed values. Clearing
 * the database is checked both in the four tables and in the id that the next read receives.
 */
package quareTor.controller;

import quareTor.TestSupport;
import quareTor.helpers.ConnOrm;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.TableColumn;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static quareTor.controller.LoggerRowWindowsTest.bundle;
import static quareTor.controller.LoggerRowWindowsTest.exportedFile;
import static quareTor.controller.LoggerRowWindowsTest.mainWithLoggers;
import static quareTor.controller.LoggerRowWindowsTest.samples;

/** The Show menu's column toggles and the Export menu of the main window, on the two sample loggers. */
class LoggerExportMenuTest {

    @BeforeAll
    static void loadAwtFonts() {
        // The same font preload as LoggerRowWindowsTest, since the exports here also run on the FX
        // thread.
        LoggerRowWindowsTest.loadAwtFonts();
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Later tests find windows by title, so a window left open by this test could be matched
        // by mistake.
        LoggerRowWindowsTest.closeAllWindows();
    }

    @Test
    void showMenuAddsItsFourColumnsBeforeTheButtonsAndRemovesThemAgain() throws Exception {
        // mainWithLoggers sets the shared bundle, so the column names below can only be built
        // after it.
        LoggerController main = mainWithLoggers("logger1", "logger2");
        List<String> names = List.of(bundle.getString("noOfMeasurements"), bundle.getString("storedInDb"),
                bundle.getString("lastReading"), bundle.getString("labelCurrentTime"));

        // Each of the four toggles flips its own column. Calling all four once adds the columns,
        // and calling them again removes them.
        toggleShowMenu(main);
        TestSupport.waitUntil(() -> titles(main).containsAll(names));
        // The last column has an empty title, so the four new columns sit before it.
        assertEquals("", titles(main).get(titles(main).size() - 1));
        // Each cell shows the sample count twice. For example, 42 for the first logger gives
        // "42/42" and 36 for the second gives "36/36".
        assertEquals(Arrays.asList("42/42", "36/36"), cells(main, names.get(0)));
        assertEquals(Arrays.asList("42", "36"), cells(main, names.get(1)));
        // For the last reading, only a non-empty text is checked.
        assertFalse(cells(main, names.get(2)).get(0).isEmpty());

        toggleShowMenu(main);
        TestSupport.waitUntil(() -> titles(main).stream().noneMatch(names::contains));
    }

    @Test
    void allDataExportsWriteOneReportPerLoggerFromTheStoredSamples() throws Exception {
        LoggerController main = mainWithLoggers("logger1", "logger2");
        // With no card on the reader, both exports have to take their data from the database.
        TestSupport.putOnReader(null);

        // Both exports are called with null events in one FX call. exportedFile then waits for
        // each file in turn.
        TestSupport.onFx(() -> { main.exportDataToXLSX(null); main.exportAllDataToCsv(null); return null; });

        exportedFile("xlsx-reports", "TDL1_2001A001_");
        exportedFile("xlsx-reports", "HTDL2_2001A002_");
        exportedFile("csv-reports", "TDL1_2001A001_");
        // Report lines end with "\n\r". The sample rows start right after the header line
        // time;temp;humidity;. If that header were missing, indexOf would give -1, the sublist
        // would start at the first line, and the comparison would fail.
        List<String> lines = Arrays.asList(Files.readString(exportedFile("csv-reports", "HTDL2_2001A002_")).split("\n\r"));
        List<String> rows = lines.subList(lines.indexOf(bundle.getString("Report.time") + ";" + bundle.getString("Report.temp") + ";"
                + bundle.getString("Report.humidity") + ";") + 1, lines.size());
        // Column 1 holds temperatures and column 2 humidities, each compared in order with the
        // sample file.
        assertEquals(samples("logger2", "temperatures"), column(rows, 1));
        assertEquals(samples("logger2", "humidities"), column(rows, 2));
    }

    @Test
    void basicDataAndIdExportsListEveryLoggerWithItsLastSample() throws Exception {
        LoggerController main = mainWithLoggers("logger1", "logger2");

        TestSupport.onFx(() -> {
            main.openDirectory(null);
            main.exportBasicDataToCsv(null);
            main.exportBasicDataToXLSX(null);
            main.exportIdToCsv(null);
            main.exportIdToTxt(null);
            main.exportIdToXLSX(null);
            return null;
        });

        // Three lines: a header, then one row per logger in table order.
        List<String> basic = Files.readAllLines(exportedFile("", "Acme_NFC_Loggers_BasicData_", ".csv"));
        assertEquals(3, basic.size());
        assertTrue(basic.get(1).startsWith("\"1\",\"com.example.nfclogger\",\"2001A001\",\"4.8 °C\",\"2.0 °C\",\"8.0 °C\""), basic.get(1));
        // Quoted fields: number, a package name, logger ID, last temperature, then the minimum and
        // maximum. For the second logger these are 20.8, 15.0 and 25.0 °C.
        assertTrue(basic.get(2).startsWith("\"2\",\"com.example.nfclogger\",\"2001A002\",\"20.8 °C\",\"15.0 °C\",\"25.0 °C\""), basic.get(2));
        try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(exportedFile("", "Acme_NFC_Loggers_BasicData_", ".xlsx").toFile()))) {
            // Row 0 is the header, so row 2 is the second logger. Cell 2 holds its ID and cell 3
            // its last temperature.
            assertEquals("2001A002", workbook.getSheetAt(0).getRow(2).getCell(2).getStringCellValue());
            assertEquals("20.8 °C", workbook.getSheetAt(0).getRow(2).getCell(3).getStringCellValue());
        }

        // The ID exports differ in form: the CSV quotes a header and each ID, the TXT has bare IDs
        // with no header, and the XLSX sheet "Logger IDs" starts with a header cell "ID".
        assertEquals(List.of("\"ID\"", "\"2001A001\"", "\"2001A002\""), Files.readAllLines(exportedFile("", "Acme_NFC_Loggers_IDs.csv")));
        assertEquals(List.of("2001A001", "2001A002"), Files.readAllLines(exportedFile("", "Acme_NFC_Loggers_IDs.txt")));
        try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(exportedFile("", "Acme_NFC_Loggers_IDs_", ".xlsx").toFile()))) {
            List<String> ids = new ArrayList<>();
            for (Row row : workbook.getSheet("Logger IDs")) {
                ids.add(row.getCell(0).getStringCellValue());
            }
            assertEquals(List.of("ID", "2001A001", "2001A002"), ids);
        }
    }

    @Test
    void exportDataBaseSavesACopyOfTheDatabaseFileOverAnOldFile() throws Exception {
        LoggerController main = mainWithLoggers("logger1");
        Path copy = Files.createTempDirectory("quareTorCopy").resolve("loggers.db");
        // Writes text into the target first, so the check below shows that the copy replaced an
        // existing file.
        Files.writeString(copy, "an older file the save dialog agreed to replace");

        main.saveDataBase(copy.toFile());

        // Opens the copy with plain JDBC. The subquery counts every row of mesurments, which is 42
        // for the one logger read.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + copy);
             ResultSet loggers = connection.createStatement().executeQuery("SELECT uid, (SELECT COUNT(*) FROM mesurments) FROM loggers")) {
            assertTrue(loggers.next());
            assertEquals("2001A001", loggers.getString(1));
            assertEquals(42, loggers.getInt(2));
            // A second row would mean more than one logger was copied.
            assertFalse(loggers.next());
        }
    }

    @Test
    void clearDataBaseEmptiesTheTablesAndTheNextReadStartsAtIdOne() throws Exception {
        LoggerController main = mainWithLoggers("logger1", "logger2");

        TestSupport.onFx(() -> { main.clearDataBase(null); return null; });

        // The table is emptied, and so are all four tables: loggers, periods, mesurments and last
        // reads.
        assertTrue(main.table.getItems().isEmpty());
        assertEquals(0, ConnOrm.getDaoLoggers().countOf());
        assertEquals(0, ConnOrm.getDaoPeriods().countOf());
        assertEquals(0, ConnOrm.getDaoMesurments().countOf());
        assertEquals(0, ConnOrm.getDaoLastRead().countOf());

        TestSupport.putOnReader("logger2");
        // A read after the clear must show up as the only row, with id 1.
        TestSupport.onFx(() -> { main.startLogger(); return null; });
        // The Logger menu is enabled again once the read has finished, and the row count confirms
        // that the new row is there.
        TestSupport.waitUntil(() -> !main.menuLabelLogger.isDisable() && main.table.getItems().size() == 1);
        assertEquals(1, (int) main.table.getItems().get(0).getId());
        assertEquals("2001A002", main.table.getItems().get(0).getLoggerNo());
    }

    private static void toggleShowMenu(LoggerController main) throws Exception {
        // Calls all four toggles in one FX pass, so every column flips together.
        TestSupport.onFx(() -> {
            main.showMeasurements();
            main.showStored();
            main.showLastRead();
            main.showRtc();
            return null;
        });
    }

    private static List<String> titles(LoggerController main) {
        // Header texts in table order, which is used to check where the new columns sit.
        return main.table.getColumns().stream().map(TableColumn::getText).collect(Collectors.toList());
    }

    private static List<String> cells(LoggerController main, String title) throws Exception {
        // Finds the column by its exact header and reads each row's value with String.valueOf, so
        // a null cell becomes "null". orElseThrow fails if the column is missing.
        return TestSupport.onFx(() -> {
            TableColumn<?, ?> column = main.table.getColumns().stream().filter(c -> c.getText().equals(title)).findFirst().orElseThrow();
            List<String> values = new ArrayList<>();
            for (int i = 0; i < main.table.getItems().size(); i++) {
                values.add(String.valueOf(column.getCellData(i)));
            }
            return values;
        });
    }

    private static List<Double> column(List<String> rows, int index) {
        // Splits each row on ";" and turns a decimal comma into a point, so "4,8" parses as 4.8.
        return rows.stream().map(row -> Double.parseDouble(row.split(";")[index].replace(",", "."))).collect(Collectors.toList());
    }
}
