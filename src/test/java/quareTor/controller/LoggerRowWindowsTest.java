/*
 * Tests the per-row buttons of the main table and the windows they open, plus Logger > last data
 * and Help > PDF reports, on loggers read into a fresh SQLite database. Most buttons are fired
 * with press, which queues the click on the FX thread and returns at once because a handler may
 * block in a modal question. The test thread then polls the showing windows for the expected one
 * by title or label text and answers with click. Exported files are awaited under the user data
 * folder's exports tree and compared with the sample files under stubs/loggers. The static
 * helpers, including the shared bundle that mainWithLoggers sets, are reused by
 * LoggerExportMenuTest, so mainWithLoggers must run before anything reads bundle.
 */
package quareTor.controller;

import quareTor.MyLoggerNFC;
import quareTor.TestSupport;
import quareTor.helpers.ConnOrm;
import quareTor.helpers.CsDateTimePicker;
import quareTor.helpers.CsWindow;
import quareTor.helpers.DateAxis;
import quareTor.helpers.DbSettings;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Line;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The buttons of a logger row in the main window (parameters, history, chart, CSV, XLSX, delete), Logger > last data
 * and Help > PDF reports, on loggers read through the stand-in reader. Buttons that open a modal window are pressed
 * from Platform.runLater and the windows are found and answered through Window.getWindows().
 */
class LoggerRowWindowsTest {

    /**
     * Set by mainWithLoggers at the start of each test. It stays null until the first call, and
     * rowButton and every lookup by bundle key depend on it.
     */
    static ResourceBundle bundle;

    @BeforeAll
    static void loadAwtFonts() {
        // Desktop.open (the export folder) holds the AWT lock while it waits for GTK, which the FX thread holds while
        // it runs a handler; POI's first column sizing on the FX thread then waits for the AWT lock. Loading the fonts
        // here keeps the FX thread away from that lock.
        new TextLayout("0", new Font(Font.SANS_SERIF, Font.PLAIN, 11), new FontRenderContext(null, true, true));
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Closing everything keeps windows found by title in one test from being matched in the
        // next.
        closeAllWindows();
    }

    @Test
    void parametersShowTheStoredPeriodWithItsEndDateAndMap() throws Exception {
        LoggerController main = mainWithLoggers("logger2");
        // With no card on the reader, the parameters button first asks whether to go on without
        // the logger. Yes continues with the stored period.
        TestSupport.putOnReader(null);

        press(rowButton(main.table, row("2001A002"), "Button.RecordingParams"));
        // click returns at once, so the parameters window is found by polling for its title.
        click(window(bundle.getString("windowsPopUp.NoLoggerTitle")), bundle.getString("windowPopUpButtonYes"));
        Stage parameters = window(bundle.getString("windowsTitlePeriodData"));

        // The labels are filled after the window opens, so the test waits for a start date before
        // reading any of them.
        TestSupport.waitUntil(() -> !label(parameters, "startDate").isEmpty());
        assertEquals("2024-06-03 12:00:00", text(parameters, "startDate"));
        assertEquals("2024-06-03 21:10:00", text(parameters, "endDate"));
        assertEquals("15.0 °C", text(parameters, "minTemp"));
        assertEquals("25.0 °C", text(parameters, "maxTemp"));
        // The formats are checked as shown: the period in seconds with " s" and the LED time in
        // minutes with " min".
        assertEquals("900 s", text(parameters, "measurementPeriod"));
        assertEquals("5 min", text(parameters, "timeLedOfTempMin"));
        // A map view is part of the window whether or not it shows anything.
        assertNotNull(TestSupport.onFx(() -> parameters.getScene().lookup("#mapView")));
    }

    @Test
    void lastDataShowsThePeriodOnTheReaderOrTellsThereIsNone() throws Exception {
        // No samples: only a fresh database and the main window, with an empty table.
        LoggerController main = mainWithLoggers();
        TestSupport.putOnReader("logger1");

        // Queued because getLoggerLastData may wait in a modal window. run wraps its checked
        // exception.
        Platform.runLater(() -> run(main::getLoggerLastData));
        Stage parameters = window(bundle.getString("windowsTitlePeriodData"));
        TestSupport.waitUntil(() -> !label(parameters, "startDate").isEmpty());
        assertEquals("2024-05-06 08:00:00", text(parameters, "startDate"));
        // This logger's period has no end date, so the field stays empty.
        assertEquals("", text(parameters, "endDate"));
        assertEquals("2.0 °C", text(parameters, "minTemp"));
        assertEquals("8.0 °C", text(parameters, "maxTemp"));
        // A label in the window carries this text from the logger's data.
        assertTrue(TestSupport.onFx(() -> labels(parameters.getScene().getRoot()).contains("WB-2024-0001")));
        TestSupport.onFx(() -> { parameters.close(); return null; });

        TestSupport.putOnReader(null);
        TestSupport.onFx(() -> { main.getLoggerLastData(); return null; });
        // Found by its message label, because the title alone would not tell it apart. Its title
        // must not be that of the parameters window.
        Stage alert = window(s -> labels(s.getScene().getRoot()).contains(bundle.getString("windowsPopUp.NoLoggerMessage")));
        assertFalse(alert.getTitle().contains(bundle.getString("windowsTitlePeriodData")));
    }

    @Test
    void chartShowsTheSamplesZoomsByDraggingAndTellsPointValues() throws Exception {
        LoggerController main = mainWithLoggers("logger1");

        press(rowButton(main.table, row("2001A001"), "Button.Graph"));
        // The chart window's title is the bundle text followed by ": " and the logger number.
        Stage chartWindow = window(bundle.getString("windowsTitleShowData") + ": 2001A001");
        Parent root = chartWindow.getScene().getRoot();
        // The reset button becomes enabled once the chart has been loaded, and only then are its
        // data and axes read.
        TestSupport.waitUntil(() -> !root.lookup("#buttonReset").isDisabled());
        @SuppressWarnings("unchecked")
        LineChart<Date, Number> chart = (LineChart<Date, Number>) root.lookup(".chart");
        List<XYChart.Data<Date, Number>> points = chart.getData().get(0).getData();
        // Each Y value is rounded to one decimal before the comparison. For example, 4.2999
        // becomes Math.round(42.999) = 43, and 43 / 10 gives 4.3.
        assertEquals(samples("logger1", "temperatures"),
                points.stream().map(p -> (double) Math.round(p.getYValue().floatValue() * 10) / 10).collect(Collectors.toList()));

        DateAxis axis = (DateAxis) chart.getXAxis();
        Date lower = axis.getLowerBound();
        Date upper = axis.getUpperBound();
        Node plot = chart.lookup(".chart-plot-background");
        // Dragging from 25 to 75 percent of the plot narrows both bounds of the date axis. The
        // From picker then shows the new lower bound.
        drag(plot, 0.25, 0.75);
        assertTrue(axis.getLowerBound().after(lower) && axis.getUpperBound().before(upper));
        CsDateTimePicker from = (CsDateTimePicker) root.lookup("#calenderFrom");
        assertEquals(axis.getLowerBound().getTime(), millis(from.getDateTimeValue()));

        // A secondary-button release anywhere on the plot restores the original bounds.
        fireMouse(plot, MouseEvent.MOUSE_RELEASED, MouseButton.SECONDARY, 0.5);
        assertEquals(lower, axis.getLowerBound());
        assertEquals(upper, axis.getUpperBound());

        // A one-hour range set through the two pickers and Set must become the exact axis bounds,
        // converted to milliseconds in the system zone.
        LocalDateTime rangeFrom = LocalDateTime.of(2024, 5, 6, 9, 0);
        TestSupport.onFx(() -> {
            from.setDateTimeValue(rangeFrom);
            ((CsDateTimePicker) root.lookup("#calenderTo")).setDateTimeValue(rangeFrom.plusHours(1));
            ((Button) root.lookup("#buttonSet")).fire();
            return null;
        });
        assertEquals(millis(rangeFrom), axis.getLowerBound().getTime());
        assertEquals(millis(rangeFrom.plusHours(1)), axis.getUpperBound().getTime());
        TestSupport.onFx(() -> { ((Button) root.lookup("#buttonReset")).fire(); return null; });
        assertEquals(lower, axis.getLowerBound());

        // Hovering over the second point writes its value, rounded to one decimal, into
        // #pointInfo.
        TestSupport.onFx(() -> { Event.fireEvent(points.get(1).getNode(), mouse(points.get(1).getNode(), MouseEvent.MOUSE_ENTERED, MouseButton.NONE, 0.5)); return null; });
        assertTrue(labels((Pane) root.lookup("#pointInfo")).contains("4.3°C"));

        // the marker line dragged onto the same point
        Line marker = TestSupport.onFx(() -> ((Pane) root.lookup("#content")).getChildren().stream()
                .filter(node -> node instanceof Line && ((Line) node).getOnMouseDragged() != null).map(node -> (Line) node).findFirst().orElseThrow());
        // A drag and then a release, both at the second point's position, must show the same value
        // as the hover.
        for (javafx.event.EventType<MouseEvent> type : List.of(MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED)) {
            TestSupport.onFx(() -> { Event.fireEvent(marker, mouse(points.get(1).getNode(), type, MouseButton.PRIMARY, 0.5)); return null; });
        }
        assertTrue(labels((Pane) root.lookup("#pointInfo")).contains("4.3°C"));
    }

    @Test
    void contextMenuOfTheChartDateFieldDeletesTheSelectedText() throws Exception {
        LoggerController main = mainWithLoggers("logger1");

        press(rowButton(main.table, row("2001A001"), "Button.Graph"));
        Parent root = window(bundle.getString("windowsTitleShowData") + ": 2001A001").getScene().getRoot();
        TestSupport.waitUntil(() -> !root.lookup("#buttonReset").isDisabled());
        TextField field = ((CsDateTimePicker) root.lookup("#calenderFrom")).getEditor();
        // Saved before the delete, so the remaining text can be compared with it.
        String text = TestSupport.onFx(field::getText);

        boolean deleteDisabled = TestSupport.onFx(() -> {
            // The first five characters are selected, and the context menu is requested five
            // pixels inside the field.
            field.selectRange(0, 5);
            Point2D at = field.localToScreen(5, 5);
            field.fireEvent(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 5, 5, at.getX(), at.getY(), false, null));
            MenuItem delete = field.getContextMenu().getItems().stream()
                    .filter(item -> bundle.getString("TextInputControl.menu.Delete").equals(item.getText())).findFirst().orElseThrow();
            // Delete has to be enabled while text is selected. Firing it removes just the
            // selection, leaving text.substring(5).
            boolean disabled = delete.isDisable();
            delete.fire();
            field.getContextMenu().hide();
            return disabled;
        });

        assertFalse(deleteDisabled);
        assertEquals(text.substring(5), TestSupport.onFx(field::getText));
    }

    @Test
    void csvReportOfTheStoredDataHoldsTheLoggerSamples() throws Exception {
        LoggerController main = mainWithLoggers("logger1");
        // With the reader empty, the CSV button asks first, and Yes writes the report from the
        // stored samples.
        TestSupport.putOnReader(null);

        press(rowButton(main.table, row("2001A001"), "Button.GetCsvRaport"));
        click(window(bundle.getString("windowsPopUp.NoLoggerTitle")), bundle.getString("windowPopUpButtonYes"));
        Path csv = exportedFile("csv-reports", "TDL1_2001A001_");

        List<String> lines = Arrays.asList(Files.readString(csv).split("\n\r"));
        // This logger's header has only time and temperature columns. The sample rows follow it.
        List<String> samples = lines.subList(lines.indexOf(bundle.getString("Report.time") + ";" + bundle.getString("Report.temp") + ";") + 1, lines.size());
        // Column 1 of each row, with a decimal comma turned into a point, must equal the sample
        // temperatures in order.
        assertEquals(samples("logger1", "temperatures"), samples.stream()
                .map(line -> Double.parseDouble(line.split(";")[1].replace(",", "."))).collect(Collectors.toList()));
    }

    @Test
    void xlsxReportOfTheLoggerOnTheReaderHoldsItsTemperaturesAndHumidities() throws Exception {
        // read leaves its last sample on the reader, so this row's logger is there and the XLSX
        // button asks no question.
        LoggerController main = mainWithLoggers("logger2");

        Button xlsxButton = rowButton(main.table, row("2001A002"), "reportXLSX");
        // Fired inside onFx rather than with press, since no modal window is expected.
        TestSupport.onFx(() -> { xlsxButton.fire(); return null; });
        Path xlsx = exportedFile("xlsx-reports", "HTDL2_2001A002_");

        List<Double> temperatures = new ArrayList<>();
        List<Double> humidities = new ArrayList<>();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(xlsx.toFile()))) {
            // The sheet is named after the logger number.
            Sheet sheet = workbook.getSheet("2001A002");
            // Becomes true after the row whose first cell is the time header. |= keeps it true, so
            // every later row is read and the header row itself is skipped.
            boolean samples = false;
            for (Row row : sheet) {
                if (samples) {
                    temperatures.add(row.getCell(1).getNumericCellValue());
                    humidities.add(row.getCell(2).getNumericCellValue());
                }
                samples |= row.getCell(0) != null && bundle.getString("Report.time").equals(row.getCell(0).getStringCellValue());
            }
        }
        assertEquals(samples("logger2", "temperatures"), temperatures);
        assertEquals(samples("logger2", "humidities"), humidities);
    }

    @Test
    void reportOfARowWhoseLoggerIsNotOnTheReaderAsksAndNoWritesNothing() throws Exception {
        // The second logger stays on the reader, so asking for the first logger's report gets the
        // other-logger question.
        LoggerController main = mainWithLoggers("logger1", "logger2");

        press(rowButton(main.table, row("2001A001"), "Button.GetCsvRaport"));
        click(window(bundle.getString("windowsPopUp.OtherLoggerTitle")), bundle.getString("windowPopUpButtonNo"));
        // An empty FX call, queued after the No click, so that click's handler has run before the
        // check.
        TestSupport.onFx(() -> null);

        // After No, not even the csv-reports folder exists.
        assertFalse(Files.exists(Path.of(quareTor.AppSettings.userDataFolder, "exports", "csv-reports")));
    }

    @Test
    void closingTheQuestionWithoutAnAnswerIsNoEvenAfterAnEarlierYes() throws Exception {
        LoggerController main = mainWithLoggers("logger1");
        TestSupport.putOnReader(null);
        String chartTitle = bundle.getString("windowsTitleShowData") + ": 2001A001";

        press(rowButton(main.table, row("2001A001"), "Button.Graph"));
        // The first time the question is answered with Yes, so a chart window does open and is
        // closed again.
        click(window(bundle.getString("windowsPopUp.NoLoggerTitle")), bundle.getString("windowPopUpButtonYes"));
        Stage chart = window(chartTitle);
        TestSupport.onFx(() -> { chart.close(); return null; });

        press(rowButton(main.table, row("2001A001"), "Button.Graph"));
        Stage question = window(bundle.getString("windowsPopUp.NoLoggerTitle"));
        // This time the question is closed by a close request without pressing any button. That
        // must count as No, even though the last answer was Yes.
        TestSupport.onFx(() -> { question.fireEvent(new WindowEvent(question, WindowEvent.WINDOW_CLOSE_REQUEST)); return null; });
        TestSupport.onFx(() -> null);

        assertFalse(TestSupport.onFx(question::isShowing));
        // No chart window is showing, which confirms the close request was taken as No.
        assertFalse(TestSupport.onFx(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && ((Stage) w).getTitle().endsWith(chartTitle))));
    }

    @Test
    void deleteAsksFirstAndOnlyYesRemovesTheLogger() throws Exception {
        LoggerController main = mainWithLoggers("logger1");
        // The confirmation is identified by its message label, not by its title.
        Predicate<Stage> confirmation = s -> labels(s.getScene().getRoot()).contains(bundle.getString("deleteLogger"));

        press(rowButton(main.table, row("2001A001"), "Button.Delete"));
        // After No, the logger stays both in the table and in the database.
        click(window(confirmation), bundle.getString("no"));
        TestSupport.waitUntil(() -> Window.getWindows().stream().noneMatch(w -> confirmation.test((Stage) w)));
        assertEquals(1, main.table.getItems().size());
        assertEquals(1, ConnOrm.getDaoLoggers().countOf());

        press(rowButton(main.table, row("2001A001"), "Button.Delete"));
        // After Yes, the logger and its measurements leave both the table and the database.
        click(window(confirmation), bundle.getString("yes"));
        TestSupport.waitUntil(() -> main.table.getItems().isEmpty());
        assertEquals(0, ConnOrm.getDaoLoggers().countOf());
        assertEquals(0, ConnOrm.getDaoMesurments().countOf());
    }

    @Test
    void historyEditsThePeriodTitleAndOpensItsParametersAndChart() throws Exception {
        LoggerController main = mainWithLoggers("logger2");
        TestSupport.putOnReader(null);

        press(rowButton(main.table, row("2001A002"), "History"));
        // The periods list is the first .table-view in the history window.
        TableView<?> periods = (TableView<?>) window(bundle.getString("History") + ": 2001A002").getScene().lookup(".table-view");

        // item -> true picks the first row holding a button with that tooltip, here the logger's
        // one period.
        press(rowButton(periods, item -> true, "Button.EditName"));
        Stage edit = window(bundle.getString("windowsTitlePeriodEdit"));
        // The title is typed with spaces around it and stored trimmed, in column 1 and in the
        // database.
        TestSupport.onFx(() -> { ((TextField) edit.getScene().lookup("#userLabel")).setText(" Vaccines June "); return null; });
        click(edit, bundle.getString("buttonSaveConfirm"));
        TestSupport.waitUntil(() -> !edit.isShowing());
        assertEquals("Vaccines June", periods.getColumns().get(1).getCellData(0));
        assertEquals("Vaccines June", ConnOrm.getDaoPeriods().queryForAll().get(0).getTitle());

        press(rowButton(periods, item -> true, "Button.RecordingParams"));
        Stage parameters = window(bundle.getString("windowsTitlePeriodData"));
        TestSupport.waitUntil(() -> !label(parameters, "startDate").isEmpty());
        // The parameters opened from history show the same stored end time as those opened from
        // the main row.
        assertEquals("2024-06-03 21:10:00", text(parameters, "endDate"));
        TestSupport.onFx(() -> { parameters.close(); return null; });

        press(rowButton(periods, item -> true, "Button.Graph"));
        Parent chart = window(bundle.getString("windowsTitleShowData") + ": 2001A002").getScene().getRoot();
        TestSupport.waitUntil(() -> !chart.lookup("#buttonReset").isDisabled());
        // The chart opened from history plots all 36 samples of this logger.
        assertEquals(36, ((LineChart<?, ?>) chart.lookup(".chart")).getData().get(0).getData().size());
    }

    @Test
    void historyDeletesAPeriodOfTheLogger() throws Exception {
        LoggerController main = mainWithLoggers("logger1");

        press(rowButton(main.table, row("2001A001"), "History"));
        TableView<?> periods = (TableView<?>) window(bundle.getString("History") + ": 2001A001").getScene().lookup(".table-view");
        // Waits until the period list has loaded its single period.
        TestSupport.waitUntil(() -> periods.getItems() != null && periods.getItems().size() == 1);

        press(rowButton(periods, item -> true, "Button.Delete"));
        TestSupport.waitUntil(() -> periods.getItems().isEmpty());
        // Deleting the period removes it from this logger and takes every stored measurement with
        // it.
        assertEquals(0, ConnOrm.getDaoPeriods().queryBuilder().where().eq("logger_id", main.table.getItems().get(0).getId()).countOf());
        assertEquals(0, ConnOrm.getDaoMesurments().countOf());

        // The logger is still on the reader, so reading it again fills the last temperature once
        // more.
        TestSupport.onFx(() -> { main.startLogger(); return null; });
        TestSupport.waitUntil(() -> "4.8 °C".equals(main.table.getItems().get(0).getLastRecordedTemp()));
    }

    /** The readings are uploaded by the reads; the report of the chosen days is copied to the upload folder. */
    @Test
    void pdfReportsDialogFetchesTheReportOfTheChosenLoggerAndDays() throws Exception {
        LoggerController main = mainWithLoggers();
        Path uploads = Files.createDirectories(Path.of(quareTor.AppSettings.userDataFolder, "uploads"));
        // Readings are uploaded after each read, and the chosen report is downloaded
        // automatically.
        ConnOrm.orm.addVariableSettings(DbSettings.uploadAfterReadNoPass.name(), "true");
        ConnOrm.orm.addVariableSettings(DbSettings.autoDownloadPdf.name(), "true");
        // The upload path is set on AppSettings directly rather than through the stored setting.
        quareTor.AppSettings.uploadPath = uploads.toString();
        read(main, "logger1", "logger2");
        TestSupport.putOnReader("logger3");
        // The third logger is read with startLoggerShort, and the test waits for its row to be
        // added.
        TestSupport.onFx(() -> { main.startLoggerShort(); return null; });
        TestSupport.waitUntil(() -> !main.menuLabelLogger.isDisable() && main.table.getItems().size() == 3);

        // Queued because the dialog is modal and would hold up the calling thread.
        Platform.runLater(() -> run(main::rapportsPDF));
        Stage dialog = window(bundle.getString("windowsTitleRapportsPDF"));
        assertEquals(bundle.getString("labelSelectLogger"), text(dialog, "labelSelectLogger"));
        @SuppressWarnings("unchecked")
        ChoiceBox<MyLoggerNFC> loggers = (ChoiceBox<MyLoggerNFC>) dialog.getScene().lookup("#selectLogger");
        // The choice box lists all three loggers, shown through its converter as their numbers.
        assertEquals(List.of("2001A001", "2001A002", "2001A003"), TestSupport.onFx(() -> loggers.getItems().stream()
                .map(loggers.getConverter()::toString).collect(Collectors.toList())));
        // The short read stored no readings: the data error box, the dialog stays.
        TestSupport.onFx(() -> { loggers.setValue(loggers.getItems().get(2)); return null; });
        // The third logger has no stored readings, so Confirm brings up the data error box and the
        // dialog stays open.
        click(dialog, bundle.getString("confirm"));
        Stage noData = window(bundle.getString("windowsPopUp.WrongLoggerData"));
        TestSupport.onFx(() -> { noData.close(); return null; });
        assertTrue(dialog.isShowing());
        TestSupport.onFx(() -> {
            // The first logger over a single day: the report has to cover that whole day, from
            // 00:00:00 to 23:59:59.
            loggers.setValue(loggers.getItems().get(0));
            ((DatePicker) dialog.getScene().lookup("#raportFromInput")).setValue(LocalDate.of(2024, 5, 6));
            ((DatePicker) dialog.getScene().lookup("#raportToInput")).setValue(LocalDate.of(2024, 5, 6));
            return null;
        });
        click(dialog, bundle.getString("confirm"));
        // The dialog closes once the report has been fetched.
        TestSupport.waitUntil(() -> !dialog.isShowing());

        File[] reports = uploads.toFile().listFiles();
        // The upload folder was empty before, so exactly one file means exactly one report was
        // copied.
        assertEquals(1, reports.length);
        try (PDDocument report = PDDocument.load(reports[0])) {
            assertTrue(new PDFTextStripper().getText(report).contains("Logger 2001A001, " + samples("logger1", "temperatures").size()
                    + " readings from 2024-05-06 00:00:00 to 2024-05-06 23:59:59"));
        }
        // Opening the copied PDF may end in an error box, which closeErrorBox closes if it
        // appears.
        ConsoleReportTest.closeErrorBox();
    }

    // ---- helpers, also used by LoggerExportMenuTest ----

    interface Action {
        void run() throws Exception;
    }

    /**
     * Wraps any checked exception in a RuntimeException, so that throwing method references can be
     * passed to Platform.runLater.
     */
    static void run(Action action) {
        try {
            action.run();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A fresh database, the main window opened as MainOrm opens it, and the sample loggers read through Logger > Read logger. */
    static LoggerController mainWithLoggers(String... samples) throws Exception {
        TestSupport.freshSqlite();
        bundle = CsWindow.getLangBundle();
        // Opens the main window on the new database and then reads the given samples, if any.
        LoggerController main = TestSupport.mainView();
        read(main, samples);
        return main;
    }

    /** Reads the sample loggers through Logger > Read logger, each into a new row. */
    static void read(LoggerController main, String... samples) throws Exception {
        for (String sample : samples) {
            TestSupport.putOnReader(sample);
            // Taken before the read, so each read must add exactly one row: the second sample
            // waits for a size of 2.
            int expected = main.table.getItems().size() + 1;
            TestSupport.onFx(() -> { main.startLogger(); return null; });
            // The Logger menu is enabled again once the read has ended, and the row count shows
            // that the row has arrived.
            TestSupport.waitUntil(() -> !main.menuLabelLogger.isDisable() && main.table.getItems().size() == expected);
        }
    }

    static void closeAllWindows() throws Exception {
        TestSupport.onFx(() -> {
            // A copy of the list, since closing a window removes it from Window.getWindows while
            // the loop runs.
            List<Window> windows = new ArrayList<>(Window.getWindows());
            // Closed from last to first, so windows shown later, such as dialogs, close before the
            // windows they were opened over.
            for (int i = windows.size() - 1; i >= 0; i--) {
                ((Stage) windows.get(i)).close();
            }
            return null;
        });
    }

    static <T> T waitForValue(Callable<T> value) throws Exception {
        // Evaluates the value on the FX thread every 50 ms. null means not yet, and the test fails
        // after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            T result = TestSupport.onFx(value);
            if (result != null) {
                return result;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(50);
        }
    }

    static Stage window(String titlePart) throws Exception {
        // Matches on part of the title, so a chart title with the logger number appended is found
        // as well. Untitled stages never match.
        return window(stage -> stage.getTitle() != null && stage.getTitle().contains(titlePart));
    }

    static Stage window(Predicate<Stage> which) throws Exception {
        // Only showing stages with a scene are tested, and the first match in window order is
        // returned.
        return waitForValue(() -> Window.getWindows().stream().map(w -> (Stage) w)
                .filter(stage -> stage.isShowing() && stage.getScene() != null && which.test(stage)).findFirst().orElse(null));
    }

    static Predicate<Object> row(String loggerNo) {
        // Matches only MyLoggerNFC items with that number. Items of any other type, such as
        // history periods, never match.
        return item -> item instanceof MyLoggerNFC && ((MyLoggerNFC) item).getLoggerNo().equals(loggerNo);
    }

    /** The button of a table row whose tooltip is the text of the bundle key. */
    static Button rowButton(TableView<?> table, Predicate<Object> rowItem, String tooltipKey) throws Exception {
        String tooltip = bundle.getString(tooltipKey);
        return waitForValue(() -> {
            // Layout first, so the cells exist before the lookup. The result stays null, and is
            // polled again, until the row is rendered.
            table.layout();
            for (Node node : table.lookupAll(".table-cell")) {
                TableCell<?, ?> cell = (TableCell<?, ?>) node;
                // Only cells that belong to a filled row, whose item matches and whose graphic is
                // an HBox of buttons, are searched for the tooltip.
                if (cell.getTableRow() != null && cell.getTableRow().getItem() != null
                        && rowItem.test(cell.getTableRow().getItem()) && cell.getGraphic() instanceof HBox) {
                    for (Node button : ((HBox) cell.getGraphic()).getChildren()) {
                        if (button instanceof Button && ((Button) button).getTooltip() != null
                                && tooltip.equals(((Button) button).getTooltip().getText())) {
                            return (Button) button;
                        }
                    }
                }
            }
            return null;
        });
    }

    /** Presses the button without waiting: its handler may wait in a modal window. */
    static void press(Button button) {
        Platform.runLater(button::fire);
    }

    static void click(Stage stage, String buttonText) throws Exception {
        // Waits until the stage has built a button with exactly this text. Every .button node is
        // cast to Button.
        Button button = waitForValue(() -> stage.getScene().getRoot().lookupAll(".button").stream()
                .filter(node -> buttonText.equals(((Button) node).getText())).map(node -> (Button) node).findFirst().orElse(null));
        // Pressed through runLater, since the click may open a further modal window.
        press(button);
    }

    static String text(Stage stage, String id) throws Exception {
        // Reads the label on the FX thread. label itself does not switch threads.
        return TestSupport.onFx(() -> label(stage, id));
    }

    static String label(Stage stage, String id) {
        // The node with this id must be Labeled, or the cast throws.
        return ((Labeled) stage.getScene().lookup("#" + id)).getText();
    }

    static List<String> labels(Parent parent) {
        // Every .label node under the parent is cast to Label, and their texts are returned in
        // lookup order.
        return parent.lookupAll(".label").stream().map(node -> ((Label) node).getText()).collect(Collectors.toList());
    }

    /** The samples of a stand-in logger file (stubs/loggers), as the program shows them (degrees, percent). */
    static List<Double> samples(String sample, String key) throws Exception {
        // Takes every line starting with "key=" and splits the rest on spaces into numbers. For
        // example, "temperatures=1.5 2.0" gives [1.5, 2.0], and values from more than one such
        // line are concatenated.
        return Files.readAllLines(Path.of("stubs", "loggers", sample + ".txt")).stream()
                .filter(line -> line.startsWith(key + "=")).flatMap(line -> Stream.of(line.substring(key.length() + 1).split(" ")))
                .map(Double::valueOf).collect(Collectors.toList());
    }

    /** Waits for the one file of the export folder whose name starts with the prefix. */
    static Path exportedFile(String folder, String prefix) throws Exception {
        return exportedFile(folder, prefix, "");
    }

    /** Waits for the one file of the export folder whose name starts with the prefix and ends with the suffix. */
    static Path exportedFile(String folder, String prefix, String suffix) throws Exception {
        // An empty folder name points at the exports folder itself.
        File dir = new File(quareTor.AppSettings.userDataFolder + "/exports/" + folder);
        File file = waitForValue(() -> {
            File[] files = dir.listFiles((d, name) -> name.startsWith(prefix) && name.endsWith(suffix));
            // Waits until exactly one name matches and that file is non-empty. Two matching files
            // keep it waiting until the timeout.
            return files != null && files.length == 1 && files[0].length() > 0 ? files[0] : null;
        });
        // A file that is already non-empty may still be being written, so the test pauses 200 ms
        // more before it is read.
        Thread.sleep(200);
        return file.toPath();
    }

    static long millis(LocalDateTime time) {
        // Uses the system default zone, so the result lines up with the millisecond values of the
        // axis and picker dates.
        return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Drags with the primary button over the plot, from and to the given fractions of its width and height. */
    static void drag(Node plot, double from, double to) throws Exception {
        // One fraction serves for both x and y, so the drag runs along the diagonal: 0.25, 0.5,
        // 0.75 for a drag from 0.25 to 0.75.
        fireMouse(plot, MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, from);
        fireMouse(plot, MouseEvent.MOUSE_DRAGGED, MouseButton.PRIMARY, (from + to) / 2);
        fireMouse(plot, MouseEvent.MOUSE_DRAGGED, MouseButton.PRIMARY, to);
        fireMouse(plot, MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, to);
    }

    static void fireMouse(Node node, javafx.event.EventType<MouseEvent> type, MouseButton button, double at) throws Exception {
        TestSupport.onFx(() -> { Event.fireEvent(node, mouse(node, type, button, at)); return null; });
    }

    static MouseEvent mouse(Node node, javafx.event.EventType<MouseEvent> type, MouseButton button, double at) {
        // The fraction of the node's local width and height, converted to scene coordinates.
        // Screen coordinates are left at zero.
        Point2D scene = node.localToScene(node.getBoundsInLocal().getWidth() * at, node.getBoundsInLocal().getHeight() * at);
        // Click count is 1. Primary-down is set only for PRIMARY and secondary-down only for
        // SECONDARY, so a MouseButton.NONE event has no button held. There is no pick result.
        return new MouseEvent(type, scene.getX(), scene.getY(), 0, 0, button, 1, false, false, false, false,
                button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY, false, false, false, null);
    }
}
