package quareTor.helpers;

import quareTor.AppSettings;
import quareTor.TestSupport;
import quareTor.controller.ConfigFileController;

import java.nio.file.Files;
import java.nio.file.Path;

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
        assertFalse(Files.readString(file).contains("sqlite"));
        JSONObject config = new ConfigFileController().getConfigFileData();
        assertEquals("sqlite", config.get("dbType"));
        assertEquals(dir.toString(), config.get("pathToDB"));
    }

    @Test
    void unreadableConfigIsDeleted() throws Exception {
        Path dir = TestSupport.appSettings();
        Path file = dir.resolve(AppSettings.getConfigFileName());
        Files.writeString(file, "not encrypted");

        assertNull(new ConfigFileController().getConfigFileData());
        assertFalse(Files.exists(file));
    }
}
