/*
 * Checks the encrypted config file that ConfigFileController writes and reads. A SQLite config
 * saved through the controller must not show its type in the raw file, yet must read back with the
 * same type and path. A MySQL config whose connection test fails must leave no file, and a file
 * that cannot be decrypted is deleted when read. Each test starts from the folder
 * TestSupport.appSettings() returns, where the config file is resolved.
 */
package quareTor.helpers;

import quareTor.AppSettings;
import quareTor.TestSupport;
import quareTor.controller.ConfigFileController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The config file the config window saves is encrypted, and reads back the same. */
class ConfigFileTest {

    @Test
    void savedConfigIsEncryptedAndReadsBack() throws Exception {
        Path dir = TestSupport.appSettings();
        TestSupport.saveSqliteConfig(dir);

        Path file = dir.resolve(AppSettings.getConfigFileName());
        // Only the absence of the type name in the raw text is checked here; the readback below
        // shows the content survived the round trip.
        assertFalse(Files.readString(file).contains("sqlite"));
        JSONObject config = new ConfigFileController().getConfigFileData();
        assertEquals("sqlite", config.get("dbType"));
        assertEquals(dir.toString(), config.get("pathToDB"));
    }

    @Test
    void mysqlOnAWrongHostFailsTheTestAndSavesNothing() throws Exception {
        Path dir = TestSupport.appSettings();
        ConfigFileController controller = TestSupport.saveSqliteConfig(dir);
        // The file from the first save is removed, so its absence at the end shows that the failed
        // MySQL save wrote nothing.
        Files.delete(dir.resolve(AppSettings.getConfigFileName()));
        CompletableFuture<Void> saved = new CompletableFuture<>();
        Platform.runLater(() -> {
            // Index 1 is the same choice LoginFixture.freshMysql selects for MySQL; port 1 makes
            // the connection test fail.
            controller.dBTypeChoice.getSelectionModel().select(1);
            controller.host.setText("localhost");
            controller.port.setText("1");
            controller.dbname.setText("quareTor");
            controller.saveConfigFile(null, false);
            // The future completes only after saveConfigFile returns on the FX thread, which
            // happens once the alert below has been closed.
            saved.complete(null);
        });
        // the failure alert is modal: close it as a person would
        String alert = null;
        // Polls every 100 ms with no time limit; findFirst is lazy, so peek hides only the first
        // matching window.
        while (alert == null) {
            Thread.sleep(100);
            alert = TestSupport.onFx(() -> Window.getWindows().stream().filter(w -> w.getScene().lookup(".button") != null
                    && ((Stage) w).getTitle().equals(CsWindow.getLangBundleBeforeDbIsLoaded().getString("Window.Title.ConfigFile")))
                    .peek(Window::hide).map(w -> "closed").findFirst().orElse(null));
        }
        // Bounded wait, so a save that never returns fails the test instead of hanging it.
        saved.get(10, TimeUnit.SECONDS);

        assertEquals("Error!", TestSupport.onFx(() -> controller.dbTestMessage.getText()));
        assertFalse(Files.exists(dir.resolve(AppSettings.getConfigFileName())));
    }

    @Test
    void unreadableConfigIsDeleted() throws Exception {
        Path dir = TestSupport.appSettings();
        Path file = dir.resolve(AppSettings.getConfigFileName());
        // Plain text that is not in the encrypted format the reader expects.
        Files.writeString(file, "not encrypted");

        // An unreadable file gives null and is removed in the same call.
        assertNull(new ConfigFileController().getConfigFileData());
        assertFalse(Files.exists(file));
    }
}
