/*
 * Tests the logger jobs of the main window and of the lower-level reader classes against sample
 * loggers put on the reader. Tests that use the main window start from a fresh SQLite database,
 * run a menu action on the FX thread and poll with TestSupport.waitUntil for the table, the status
 * text or a job window's info label. Others read the tag directly through BluEngineT, MainTestNFC
 * or BluEngine. The values checked are those of the sample loggers, and every window is closed
 * after each test.
 */
package testNFC;

import quareTor.AppSettings;
import quareTor.MyLoggerNFC;
import quareTor.TestSupport;
import quareTor.controller.LoggerController;
import quareTor.helpers.ConnOrm;
import quareTor.helpers.CsWindow;
import quareTor.model.PeriodModel;
import quareTor.model.databaseModel.PeriodsDb;
import quareTor.helpers.DbSettings;

import prineNo.BluEngine;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.text.Text;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The logger jobs on the stand-in reader: read full and short, stop, AAR, clock and version. */
class LoggerJobsTest {
    @AfterEach
    void closeWindows() throws Exception {
        TestSupport.closeWindows();
    }

    @Test
    void readFullThenShortAddsBothLoggersToTheTable() throws Exception {
        LoggerController main = mainView();
        // A full read of logger1 gives one row, with temperatures in °C to one decimal.
        readIntoTable(main, main::startLogger, "logger1", 1);
        MyLoggerNFC logger1 = main.table.getItems().get(0);
        assertEquals("2001A001", logger1.getLoggerNo());
        assertEquals("4.8 °C", logger1.getLastRecordedTemp());
        assertEquals("2.0 °C", logger1.getMinTemp());
        assertEquals("8.0 °C", logger1.getMaxTemp());

        // The short read adds logger2 as a second row.
        readIntoTable(main, main::startLoggerShort, "logger2", 2);
        // The status line names the second logger once the short read finishes.
        TestSupport.waitUntil(() -> main.isConnected.getText().contains(main.table.getItems().get(1).getLoggerNo()));
        long now = System.currentTimeMillis();
        // Each row's logger clock must lie within 60 000 ms of the test's clock.
        main.table.getItems().forEach(row -> assertEquals(now, row.getLoggerCurrentTime(), 60_000, "clock of " + row.getLoggerNo()));
    }

    @Test
    void readingAgainCompletesALoggerStoredWithoutLastReadOrPeriods() throws Exception {
        LoggerController main = mainView();
        readIntoTable(main, main::startLogger, "logger1", 1);
        // Drops the stored last read, so the next read must add it again.
        ConnOrm.getDaoLastRead().deleteBuilder().delete();
        readAgain(main);
        assertEquals(1, ConnOrm.getDaoLastRead().countOf());

        // Periods are deleted through PeriodModel; the next read recreates exactly one.
        for (PeriodsDb period : ConnOrm.getDaoPeriods().queryForAll()) {
            new PeriodModel().delete(period.getId());
        }
        readAgain(main);
        assertEquals(1, ConnOrm.getDaoPeriods().countOf());
        assertEquals(42, ConnOrm.getDaoMesurments().countOf());
    }

    @Test
    void readWithNoTagReportsNoLoggerAndUnlocksTheMenus() throws Exception {
        LoggerController main = mainView();
        // null leaves the reader with no tag.
        TestSupport.putOnReader(null);
        TestSupport.onFx(() -> {
            main.startLogger();
            return null;
        });
        // Right after the read starts, the logger menu is disabled.
        assertTrue(TestSupport.onFx(() -> main.menuLabelLogger.isDisable()));

        TestSupport.waitUntil(() -> main.isConnected.getText().equals(text("windowsPopUp.NoLoggerMessage")));
        TestSupport.waitUntil(() -> !main.menuLabelLogger.isDisable());
        assertTrue(main.table.getItems().isEmpty());
    }

    @Test
    void stopSetsTheFinishThatTheNextReadShows() throws Exception {
        LoggerController main = mainView();
        TestSupport.putOnReader("logger1");
        // read() bypasses the window; a finish date of 0 means no finish is set yet.
        assertEquals(0, read().getRegistrationFinishDate());

        runFromMenu(main::stopLoggerRecording, "recordingStopped");
        // After the stop job, the next read shows a nonzero finish date.
        assertNotEquals(0, read().getRegistrationFinishDate());
    }

    @Test
    void aarAndClockReportSuccess() throws Exception {
        LoggerController main = mainView();
        readIntoTable(main, main::startLogger, "logger1", 1);

        // Clock set and AAR write run in turn, each waiting for its status text and closing its
        // window before the next.
        runFromMenu(main::setLoggerCurrentDate, "loggerTimeSet");
        runFromMenu(main::writeAAR, "aarRecovered");
        assertEquals("com.example.nfclogger", read().getAAR());
    }

    @Test
    void versionIsHardwarePlusFirmware() throws Exception {
        TestSupport.freshSqlite();
        TestSupport.putOnReader("logger1");

        // The text consumer does nothing; the version must match within 0.0001.
        assertEquals(9.031f, MainTestNFC.builder(text -> { }, CsWindow.getLangBundle()).build()
                .getVersion(new AtomicBoolean(false)), 0.0001f);
    }

    @Test
    void kelvinUnitShowsTheAlarmLimitsInKelvin() throws Exception {
        TestSupport.freshSqlite();
        // The temperature unit setting is stored as K before the read.
        ConnOrm.orm.addVariableSettings(DbSettings.temperatureUnit.name(), "K");
        TestSupport.putOnReader("logger1");

        MyLoggerNFC logger1 = read();
        // The 2.0 °C and 8.0 °C limits seen in Celsius plus 273.15 give 275.15 and 281.15, shown
        // to one decimal as 275.2 K and 281.2 K.
        assertEquals("275.2 K", logger1.getMinTemp());
        assertEquals("281.2 K", logger1.getMaxTemp());
    }

    @Test
    void chunkWriteWritesExactlyItsBytes() throws Exception {
        TestSupport.putOnReader("logger1");
        BluEngine engine = new BluEngine();
        // The engine is initialised and the NDEF file selected before writing.
        engine.initialize();
        engine.selectNDEFfile();

        engine.writeBytesChunk(new byte[]{0x30, 0x00, 0x00});
        // Reading three bytes back from offset 0 returns exactly the bytes written.
        assertArrayEquals(new byte[]{0x30, 0x00, 0x00}, engine.readBytes(0, 3, false));
    }

    /**
     * Each main-window test gets a fresh SQLite database before the window is built.
     */
    private static LoggerController mainView() throws Exception {
        TestSupport.freshSqlite();
        return TestSupport.mainView();
    }

    /** Puts the sample logger on the reader, runs the read menu item and waits for the table to hold the rows. */
    private static void readIntoTable(LoggerController main, MenuItem read, String logger, int rows) throws Exception {
        TestSupport.putOnReader(logger);
        TestSupport.onFx(() -> {
            read.run();
            return null;
        });
        // rows is the expected total in the table, not the number this read adds.
        TestSupport.waitUntil(() -> main.table.getItems().size() == rows);
    }

    /** Reads the logger on the reader once more and checks that the read was saved. */
    private static void readAgain(LoggerController main) throws Exception {
        // Waits for a previous job to re-enable the menu before starting, and again after, so the
        // status text checked belongs to this read.
        TestSupport.waitUntil(() -> !main.menuLabelLogger.isDisable());
        TestSupport.onFx(() -> {
            main.startLogger();
            return null;
        });
        TestSupport.waitUntil(() -> !main.menuLabelLogger.isDisable());
        // The status names logger1's number, so readAgain expects logger1 on the reader.
        assertEquals(AppSettings.returnFormattedString("loggerReadSaved", "2001A001"), main.isConnected.getText());
    }

    /** Runs a logger menu item and waits for its GetHF window to show the status of the given key. */
    private static void runFromMenu(MenuItem menuItem, String statusKey) throws Exception {
        TestSupport.onFx(() -> {
            menuItem.run();
            return null;
        });
        // Searches the scene of every open window for an infoLabel Text node showing the status.
        TestSupport.waitUntil(() -> Window.getWindows().stream().map(w -> w.getScene().lookup("#infoLabel"))
                .anyMatch(info -> info != null && ((Text) info).getText().equals(text(statusKey))));
        // Closes the job window so the next job's lookup cannot match this one's label.
        TestSupport.closeWindows();
    }

    /**
     * Functional type for method references to the controller's jobs; unlike Runnable, run may
     * throw checked exceptions.
     */
    interface MenuItem {
        void run() throws Exception;
    }

    private static String text(String key) {
        // Throws MissingResourceException for an unknown key.
        return CsWindow.getLangBundle().getString(key);
    }

    private static MyLoggerNFC read() throws Exception {
        BluEngineT engine = new BluEngineT();
        // Reads the whole memory of the connected tag; orElseThrow fails with
        // NoSuchElementException when no tag connects or the read returns nothing.
        return new MyLoggerNFC(engine.readMemoryInTotal(engine.cardConnect().orElseThrow()).orElseThrow());
    }
}
