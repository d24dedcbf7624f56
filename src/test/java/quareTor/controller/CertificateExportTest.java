package quareTor.controller;

import quareTor.MyLoggerNFC;
import quareTor.TestSupport;
import quareTor.helpers.CsWindow;
import quareTor.model.LoggerModel;

import java.awt.Dimension;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableRow;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.stage.Window;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testNFC.BluEngineT;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Jobs 19 and 21: calibration certificates from the certificate service, for the row QC button,
 * Export > all certificates and Export > certificates from a CSV list. The two sample loggers are
 * stored; the main window's controller is loaded from loggerController.fxml and never shown. The
 * native file and folder dialogs get their answer pasted in with java.awt.Robot.
 */
class CertificateExportTest {

    private static final String YEAR = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));

    private LoggerController controller;
    private Path out;

    @BeforeEach
    void mainWindowWithTheSampleLoggers() throws Exception {
        TestSupport.freshSqlite();
        // no window left by an earlier test lies over the native dialogs and takes their keys
        TestSupport.onFx(() -> {
            // Hiding a window changes the live list, so a copy is iterated.
            for (Window window : new ArrayList<>(Window.getWindows())) {
                window.hide();
            }
            return null;
        });
        LoggerModel loggerModel = new LoggerModel();
        for (String logger : new String[]{"logger1", "logger2"}) {
            // The tag must be on the reader before BluEngineT reads it; orElseThrow fails the
            // set-up when no card or memory is read.
            TestSupport.putOnReader(logger);
            BluEngineT engine = new BluEngineT();
            loggerModel.addLoggerOrm(new MyLoggerNFC(engine.readMemoryInTotal(engine.cardConnect().orElseThrow()).orElseThrow()));
        }
        controller = TestSupport.onFx(() -> {
            // Never shown, unlike TestSupport.mainView, so certificateButton lays the table out by
            // hand.
            CsWindow window = new CsWindow("loggerController.fxml");
            LoggerController loggerController = window.getLoader().getController();
            loggerController.setStage(window);
            loggerController.startLoggerController();
            return loggerController;
        });
        // A fresh output folder per test, so the file-list assertions see only this test's files.
        out = Files.createTempDirectory("qt9cert");
    }

    @Test
    void qcButtonSavesTheCertificateOfTheLoggerOnTheReader() throws Exception {
        TestSupport.putOnReader("logger1");
        Button qc = TestSupport.onFx(() -> certificateButton("2001A001"));

        // The clipboard is set before the click because the robot pastes from it.
        toClipboard(out.resolve("qc.pdf").toString());
        // runLater, not onFx: the FX thread stays in the native dialog until it is answered, and
        // onFx would wait out its timeout.
        Platform.runLater(qc::fire);
        answerDialog(true, 0);

        assertTrue(pdfText(out.resolve("qc.pdf")).contains("Logger: 2001A001"));
    }

    @Test
    void allCertificatesWritesOneFilePerLogger() throws Exception {
        toClipboard(out.toString());
        Platform.runLater(controller::exportAllCertificates);
        answerDialog(false, 0);

        assertTrue(pdfText(out.resolve("Acme_CertificateNfc_2001A001_" + YEAR + ".pdf")).contains("Logger: 2001A001"));
        assertTrue(pdfText(out.resolve("Acme_CertificateNfc_2001A002_" + YEAR + ".pdf")).contains("Logger: 2001A002"));
        // Exactly one file per stored logger, named after the logger number and the current year.
        assertArrayEquals(new String[]{"Acme_CertificateNfc_2001A001_" + YEAR + ".pdf", "Acme_CertificateNfc_2001A002_" + YEAR + ".pdf"},
                Arrays.stream(out.toFile().list()).sorted().toArray());
    }

    @Test
    void csvListSkipsTheLoggerTheServiceRefuses() throws Exception {
        // the list lies in the folder the certificates go to: one path on the clipboard serves both dialogs
        Files.writeString(out.resolve("list.csv"), "FFFF0001;01.01.2024;01.01.2029\n2001A002;20.02.2024;20.02.2029\n");

        toClipboard(out.resolve("list.csv").toString());
        Platform.runLater(controller::exportAllCertificatesCSV);
        // First dialog: open the list by its full path.
        answerDialog(false, 0);
        // Second dialog: the same pasted path loses its last 9 characters ("/list.csv".length()),
        // leaving the folder.
        answerDialog(false, "/list.csv".length());

        // the unknown logger comes first in the list, so its turn is over once the second file is complete
        assertTrue(pdfText(out.resolve("Acme_CertificateNfc_2001A002_" + YEAR + ".pdf")).contains("Calibration date: 20.02.2024"));
        // The refused logger leaves no file; the list itself stays in the folder.
        assertArrayEquals(new String[]{"Acme_CertificateNfc_2001A002_" + YEAR + ".pdf", "list.csv"},
                Arrays.stream(out.toFile().list()).sorted().toArray());
    }

    private Button certificateButton(String loggerNo) {
        // Without a size and a layout pass the unshown table creates no row cells for lookupAll to
        // find.
        controller.table.getScene().getRoot().resize(1600, 600);
        controller.table.getScene().getRoot().applyCss();
        controller.table.getScene().getRoot().layout();
        // The QC button is recognised by its tooltip text from the language bundle.
        String tip = CsWindow.getLangBundle().getString("Button.Certificate");
        for (Node node : controller.table.lookupAll(".table-row-cell")) {
            TableRow<?> row = (TableRow<?>) node;
            // Empty rows carry a null item.
            if (row.getItem() != null && ((MyLoggerNFC) row.getItem()).getLoggerNo().equals(loggerNo)) {
                for (Node button : row.lookupAll(".button")) {
                    if (((Button) button).getTooltip() != null && tip.equals(((Button) button).getTooltip().getText())) {
                        return (Button) button;
                    }
                }
            }
        }
        throw new AssertionError("no QC button for " + loggerNo);
    }

    /** Puts the text on the clipboard, from where it is pasted into the native dialogs. */
    private static void toClipboard(String text) throws Exception {
        TestSupport.onFx(() -> {
            ClipboardContent content = new ClipboardContent();
            content.putString(text);
            return Clipboard.getSystemClipboard().setContent(content);
        });
    }

    /**
     * Waits for the native dialog the FX thread shows, pastes the clipboard into it, takes the
     * given number of characters off its end and presses Enter: in a save dialog into the selected
     * name field, in an open or folder dialog into the location field (GTK: Alt+Home, Ctrl+L; a
     * dialog that starts on the recent files takes no typed folder). A dialog that follows another
     * may take the keys only later: they are given again until it closes, else it is cancelled, so
     * that no test hangs.
     */
    private static void answerDialog(boolean save, int cut) throws Exception {
        // Waits up to 15 seconds for the FX thread to enter a dialog.
        long end = System.currentTimeMillis() + 15_000;
        String dialog;
        while ((dialog = nativeDialog()) == null) {
            assertTrue(System.currentTimeMillis() < end, "no file dialog");
            Thread.sleep(50);
        }
        Robot robot = new Robot();
        // A 100 ms pause after each robot event gives the native dialog time to react.
        robot.setAutoDelay(100);
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Up to 5 attempts, each after a 1.5-second pause and with up to 3 seconds for the dialog
        // to close.
        for (int attempt = 0; attempt < 5; attempt++) {
            Thread.sleep(1500);
            // the pointer enters the dialog: with no window manager, the keys go to the window under it
            robot.mouseMove(screen.width - 1, screen.height - 1);
            robot.mouseMove(screen.width / 3, screen.height / 3);
            if (!save) {
                keys(robot, KeyEvent.VK_ALT, KeyEvent.VK_HOME);
                robot.delay(1000);
                keys(robot, KeyEvent.VK_CONTROL, KeyEvent.VK_L);
                robot.delay(700);
            }
            // Select all, so the pasted path replaces the prefilled text instead of being inserted
            // into it.
            keys(robot, KeyEvent.VK_CONTROL, KeyEvent.VK_A);
            keys(robot, KeyEvent.VK_CONTROL, KeyEvent.VK_V);
            robot.delay(1000);
            // End puts the caret after the pasted path, so the backspaces take characters off its
            // tail.
            keys(robot, KeyEvent.VK_END);
            for (int i = 0; i < cut; i++) {
                keys(robot, KeyEvent.VK_BACK_SPACE);
            }
            robot.delay(700);
            keys(robot, KeyEvent.VK_ENTER);
            for (long closing = System.currentTimeMillis() + 3_000; System.currentTimeMillis() < closing; Thread.sleep(50)) {
                // Done once the FX thread has left this dialog's method, whether it returns null
                // or another dialog's method.
                if (!dialog.equals(nativeDialog())) {
                    return;
                }
            }
            // a message of the dialog about the path, if any, goes away
            keys(robot, KeyEvent.VK_ENTER);
        }
        // Escape releases the FX thread before failing, so later tests do not hang on the open
        // dialog.
        keys(robot, KeyEvent.VK_ESCAPE);
        fail("file dialog still open");
    }

    /** The glass method showing the native dialog the FX thread is in (file or folder chooser), or null. */
    private static String nativeDialog() {
        // The dialog is detected from the FX thread's stack: the first frame of a CommonDialogs
        // class names the dialog.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getName().equals("JavaFX Application Thread")) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().endsWith("CommonDialogs")) {
                        return frame.getMethodName();
                    }
                }
            }
        }
        return null;
    }

    private static void keys(Robot robot, int... keys) {
        for (int key : keys) {
            robot.keyPress(key);
        }
        // Keys are released in reverse order, so a modifier is still held when the main key goes
        // up.
        for (int i = keys.length - 1; i >= 0; i--) {
            robot.keyRelease(keys[i]);
        }
    }

    /** The text of the PDF once it is written in full (the download streams into the file). */
    private static String pdfText(Path pdf) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            // Loading fails while the file is missing or half written. It is retried every 100 ms,
            // and after 15 seconds the last error is thrown.
            try (PDDocument document = PDDocument.load(pdf.toFile())) {
                return new PDFTextStripper().getText(document);
            } catch (Exception notYet) {
                if (System.currentTimeMillis() > end) {
                    throw notYet;
                }
                Thread.sleep(100);
            }
        }
    }
}
