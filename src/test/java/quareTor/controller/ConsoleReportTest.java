/*
 * Checks two web-console paths on a fresh SQLite database. In the first, LoggerDetectController
 * reads the logger on the reader with uploadAfterReadNoPass set, and the test waits for the
 * completion callback, then compares the status label with the formatted "readingUploaded"
 * message. In the second, the settings go in through ConnOrm.orm, the database is opened, and
 * LoggerController.getPdfReportToFile writes exactly one PDF into the configured upload folder;
 * its name and text must name the logger and count its readings. closeErrorBox is shared with
 * LoggerRowWindowsTest.
 */
package quareTor.controller;

import quareTor.AppSettings;
import quareTor.MyLoggerNFC;
import quareTor.TestSupport;
import quareTor.helpers.ConnOrm;
import quareTor.helpers.DbSettings;
import quareTor.model.LoggerModel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.collections.FXCollections;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

import testNFC.BluEngineT;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 14 and 19 on the web console: the upload after a read, and the PDF report of the uploaded readings. */
class ConsoleReportTest {

    @Test
    void readingIsUploadedWhenTheSettingsAskForIt() throws Exception {
        TestSupport.freshSqlite();
        // Stored before the read is started, so the setting is already in the database when the
        // read takes place.
        ConnOrm.orm.addVariableSettings(DbSettings.uploadAfterReadNoPass.name(), "true");
        TestSupport.putOnReader("logger1");
        Label label = TestSupport.onFx(Label::new);
        // Completed by the callback passed to create. The test thread waits on it for at most 30
        // seconds, and a timeout fails the test with a TimeoutException.
        CompletableFuture<Void> done = new CompletableFuture<>();

        TestSupport.onFx(() -> {
            // Runs on the FX thread because create works with JavaFX controls. A fresh
            // LoggerModel, an empty list and a TableView that is never shown are all this read
            // needs.
            new LoggerDetectController().create(label, new LoggerModel(), FXCollections.observableArrayList(),
                    new TableView<>(), false, () -> done.complete(null));
            return null;
        });
        done.get(30, TimeUnit.SECONDS);

        // The expected text is built with the same formatter and console name the program uses, so
        // it follows the bundle. The label is read on the FX thread.
        assertEquals(AppSettings.returnFormattedString("readingUploaded", AppSettings.getNameOfConsole()),
                TestSupport.onFx(label::getText));
    }

    @Test
    void pdfReportListsTheReadingsOfTheLoggerOnTheReader() throws Exception {
        Path dir = TestSupport.freshSqlite();
        // freshSqlite returns the folder of the new database, and the upload folder is created
        // under it empty. The check below that exactly one file exists relies on that.
        Path uploads = Files.createDirectories(dir.resolve("uploads"));
        ConnOrm.orm.addVariableSettings(DbSettings.autoDownloadPdf.name(), "true");
        ConnOrm.orm.addVariableSettings(DbSettings.uploadPath.name(), uploads.toString());
        // the console account, as Settings > web-console account stores it; the report carries it in its address
        ConnOrm.orm.addVariableSettings("bl_login", "user@quaretor.example");
        ConnOrm.orm.addVariableSettings("bl_pass", "50%off");
        TestSupport.openDatabase();
        TestSupport.putOnReader("logger2");
        BluEngineT engine = new BluEngineT();
        // Read from the card directly, not through the main window, and passed straight to the
        // report call.
        MyLoggerNFC logger = new MyLoggerNFC(engine.readMemoryInTotal(engine.cardConnect().orElseThrow()).orElseThrow());

        TestSupport.onFx(() -> {
            // The listing below expects the file to exist as soon as this FX call returns.
            LoggerController.getPdfReportToFile(logger, new Stage());
            return null;
        });

        File[] reports = uploads.toFile().listFiles();
        assertEquals(1, reports.length);
        // Only the start of the name is checked: company name, report kind and logger number. The
        // rest of the name is not checked.
        assertTrue(reports[0].getName().startsWith(AppSettings.getNameOfCompany() + "_PDFReport_NFC_2001A002_"));
        try (PDDocument report = PDDocument.load(reports[0])) {
            String text = new PDFTextStripper().getText(report);
            assertTrue(text.contains("Logger 2001A002, " + logger.getTemperatures().size() + " readings"), text);
            assertTrue(text.contains("21.0 \u00b0C    51.0 %"), text);
        }
        closeErrorBox();
    }

    /** Here no program opens PDF files, so opening the copy ends in an error box: it is closed once shown. */
    static void closeErrorBox() throws Exception {
        // Polls for up to five seconds. If no error box appears in that time, it returns without
        // failing.
        long end = System.currentTimeMillis() + 5_000;
        while (System.currentTimeMillis() < end) {
            boolean closed = TestSupport.onFx(() -> {
                for (Window window : Window.getWindows()) {
                    // Matched on the exact title "Error", and only the first match is closed in
                    // each pass.
                    if (window instanceof Stage && "Error".equals(((Stage) window).getTitle())) {
                        ((Stage) window).close();
                        return true;
                    }
                }
                return false;
            });
            if (closed) {
                return;
            }
            Thread.sleep(100);
        }
    }
}
