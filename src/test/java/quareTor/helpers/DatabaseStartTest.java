/*
 * Tests how opening a SQLite database sets it up. A fresh database reaches version 15 with default
 * settings and three profiles, and reopening keeps stored settings without adding rows or
 * profiles. A hand-built version 3 database is migrated to 15 and keeps its logger rows.
 * DbVersionOrm throws IllegalStateException while another connection holds an exclusive lock.
 * TestSupport.freshSqlite and openDatabase set up ConnOrm.orm and the DAOs that the assertions
 * read.
 */
package quareTor.helpers;

import quareTor.TestSupport;
import quareTor.model.databaseModel.ProfilesDb;
import quareTor.model.databaseModel.SettingsDb;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A new SQLite database opened as MainOrm opens it gets its schema, profiles and default settings. */
class DatabaseStartTest {

    @Test
    void newSqliteDatabaseGetsSchemaProfilesAndDefaultSettings() throws Exception {
        TestSupport.freshSqlite();

        // The version is stored and compared as a string.
        assertEquals("15", ConnOrm.orm.getCurrentDbVersion());
        assertEquals("auto", ConnOrm.orm.getSettings().get(DbSettings.appLanguage.name()));
        assertEquals("C", ConnOrm.orm.getSettings().get(DbSettings.temperatureUnit.name()));
        List<String> profiles = ConnOrm.getDaoProfiles().queryForAll().stream()
                .map(ProfilesDb::getName).collect(Collectors.toList());
        // List equality requires exactly these names in the order queryForAll returns them.
        assertEquals(List.of("Default", "Basic", "Shipping"), profiles);
        assertEquals(6, ConnOrm.getDaoProfiles().queryForAll().get(0).getProfilesFieldDbs().size());
        assertTrue(ConnOrm.getDaoFourProbesLoggerDb().isTableExists());
    }

    @Test
    void reopeningKeepsStoredSettingsAndAddsNoProfiles() throws Exception {
        TestSupport.freshSqlite();
        // A non-default setting stored before reopening, to see whether the second open overwrites
        // or duplicates it.
        ConnOrm.orm.addVariableSettings("uploadPath", "/tmp/reports");

        TestSupport.openDatabase();

        assertEquals("/tmp/reports", ConnOrm.orm.getSettings().get("uploadPath"));
        // A count of 1 shows the reopen did not insert a second row for the same name.
        assertEquals(1, ConnOrm.getDaoSettings().queryBuilder().where().eq("name", "uploadPath").countOf());
        // Still the three profiles from the first open; the reopen added none.
        assertEquals(3, ConnOrm.getDaoProfiles().countOf());
    }

    @Test
    void version3DatabaseWithALoggerIsBroughtToTheCurrentSchema() throws Exception {
        Path dir = TestSupport.appSettings();
        // Builds, in the file the config will point at, the tables a version 3 database had, with
        // its dbVersion row set to 3.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dir + "/db9.sqlite");
             Statement sql = connection.createStatement()) {
            sql.execute("CREATE TABLE settings (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, value VARCHAR)");
            sql.execute("INSERT INTO settings (name, value) VALUES ('dbVersion', '3')");
            sql.execute("CREATE TABLE profiles (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR)");
            sql.execute("CREATE TABLE profiles_fields (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, structure_name VARCHAR, profiles_id INTEGER)");
            sql.execute("CREATE TABLE loggers (id INTEGER PRIMARY KEY AUTOINCREMENT, uid VARCHAR, firmware INTEGER, hardware INTEGER,"
                    + " calibration_date TIMESTAMP, validity_date TIMESTAMP, name VARCHAR, timeToLive INTEGER, aar VARCHAR,"
                    + " radio BOOLEAN, temperature BOOLEAN, humidity BOOLEAN, secondaryTemperature BOOLEAN)");
            // One logger row, so the test can check that data survives the migration.
            sql.execute("INSERT INTO loggers (uid) VALUES ('2001A001')");
            sql.execute("CREATE TABLE periods (id INTEGER PRIMARY KEY AUTOINCREMENT, logger_id INTEGER)");
            sql.execute("CREATE TABLE mesurments (id INTEGER PRIMARY KEY AUTOINCREMENT, period_id INTEGER)");
        }
        // Saving a SQLite config for this folder makes openDatabase open the hand-built file.
        TestSupport.saveSqliteConfig(dir);

        TestSupport.openDatabase();

        assertEquals("15", ConnOrm.orm.getCurrentDbVersion());
        assertEquals("2001A001", ConnOrm.getDaoLoggers().queryForAll().get(0).getUid());
        // A profiles field the migration adds, compared by its exact stored structure string.
        assertEquals("-10;0;2;30;40;70", ConnOrm.getDaoProfilesField().queryForEq("name", "__tempHistBins").get(0).getStructureName());
    }

    @Test
    void settingsThatCannotBeReadAreNotTakenForANewDatabase() throws Exception {
        Path dir = TestSupport.freshSqlite();

        try (Connection other = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("db9.sqlite"))) {
            // An exclusive SQLite transaction on another connection locks the file, so reading
            // settings through the ORM connection fails.
            other.createStatement().execute("BEGIN EXCLUSIVE");
            assertThrows(IllegalStateException.class, () -> new DbVersionOrm(ConnOrm.getConnectionSource()));
            // The rollback releases the lock before the connection closes.
            other.createStatement().execute("ROLLBACK");
        }
    }
}
