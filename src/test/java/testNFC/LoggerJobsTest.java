package testNFC;

import quareTor.MyLoggerNFC;
import quareTor.TestSupport;
import quareTor.controller.LoggerController;
import quareTor.helpers.CsWindow;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The logger jobs on the stand-in reader: read full and short, stop, AAR, clock and version. */
class LoggerJobsTest {
    private final BlockingQueue<String> status = new LinkedBlockingQueue<>();

    @AfterEach
    void closeWindows() throws Exception {
        TestSupport.onFx(() -> {
            List.copyOf(Window.getWindows()).forEach(Window::hide);
            return null;
        });
    }

    @Test
    void readFullThenShortAddsBothLoggersToTheTable() throws Exception {
        LoggerController main = mainView();
        TestSupport.putOnReader("logger1");
        TestSupport.onFx(() -> {
            main.startLogger();
            return null;
        });
        waitUntil(() -> main.table.getItems().size() == 1);
        MyLoggerNFC logger1 = main.table.getItems().get(0);
        assertEquals("2001A001", logger1.getLoggerNo());
        assertEquals("4.8 °C", logger1.getLastRecordedTemp());
        assertEquals("2.0 °C", logger1.getMinTemp());
        assertEquals("8.0 °C", logger1.getMaxTemp());

        TestSupport.putOnReader("logger2");
        TestSupport.onFx(() -> {
            main.startLoggerShort();
            return null;
        });
        waitUntil(() -> main.table.getItems().size() == 2);
        waitUntil(() -> main.isConnected.getText().contains(main.table.getItems().get(1).getLoggerNo()));
    }

    @Test
    void readWithNoTagReportsNoLoggerAndUnlocksTheMenus() throws Exception {
        LoggerController main = mainView();
        TestSupport.putOnReader(null);
        TestSupport.onFx(() -> {
            main.startLogger();
            return null;
        });
        assertTrue(TestSupport.onFx(() -> main.menuLabelLogger.isDisable()));

        waitUntil(() -> main.isConnected.getText().equals(text("windowsPopUp.NoLoggerMessage")));
        waitUntil(() -> !main.menuLabelLogger.isDisable());
        assertTrue(main.table.getItems().isEmpty());
    }

    @Test
    void stopSetsTheFinishThatTheNextReadShows() throws Exception {
        TestSupport.freshSqlite();
        TestSupport.putOnReader("logger1");
        assertEquals(0, read().getRegistrationFinishDate());

        nfc().stopCurrentRecording();

        assertEquals(text("recordingStopped"), lastStatus());
        assertNotEquals(0, read().getRegistrationFinishDate());
    }

    @Test
    void aarAndClockReportSuccess() throws Exception {
        LoggerController main = mainView();
        TestSupport.putOnReader("logger1");
        TestSupport.onFx(() -> {
            main.startLogger();
            return null;
        });
        waitUntil(() -> main.table.getItems().size() == 1);

        nfc().setCurrentTime();
        assertEquals(text("loggerTimeSet"), lastStatus());
        nfc().recoverAAR();
        assertEquals(text("aarRecovered"), lastStatus());
        assertEquals("com.example.nfclogger", read().getAAR());
    }

    @Test
    void versionIsHardwarePlusFirmware() throws Exception {
        TestSupport.freshSqlite();
        TestSupport.putOnReader("logger1");

        assertEquals(9.031f, nfc().getVersion(new AtomicBoolean(false)), 0.0001f);
    }

    private static LoggerController mainView() throws Exception {
        TestSupport.freshSqlite();
        return TestSupport.onFx(() -> {
            CsWindow window = new CsWindow("loggerController.fxml");
            LoggerController controller = window.getLoader().getController();
            controller.setStage(window);
            controller.startLoggerController();
            return controller;
        });
    }

    private MainTestNFC nfc() throws Exception {
        return MainTestNFC.builder(status::add, CsWindow.getLangBundle()).build();
    }

    /** The status after the operation has run: the last one once the reader has gone quiet. */
    private String lastStatus() throws InterruptedException {
        String last = null;
        String next;
        while ((next = status.poll(2, TimeUnit.SECONDS)) != null) {
            last = next;
        }
        return last;
    }

    private static String text(String key) {
        return CsWindow.getLangBundle().getString(key);
    }

    private static MyLoggerNFC read() throws Exception {
        BluEngineT engine = new BluEngineT();
        return new MyLoggerNFC(engine.readMemoryInTotal(engine.cardConnect().orElseThrow()).orElseThrow());
    }

    private static void waitUntil(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 150 && !TestSupport.onFx(condition::getAsBoolean); i++) {
            Thread.sleep(100);
        }
        assertTrue(TestSupport.onFx(condition::getAsBoolean));
    }
}
