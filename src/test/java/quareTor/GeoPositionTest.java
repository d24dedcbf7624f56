/*
 * Each test starts on a fresh SQLite database in a new data folder, so lat and lon settings are
 * present only when a test writes them.
 */
package quareTor;

import quareTor.helpers.ConnOrm;
import quareTor.model.GeoPosKey;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Job 8 (geolocation): the position comes from the service unless one is stored. */
class GeoPositionTest {

    @Test
    void withoutStoredPositionTheServiceAnswers() throws Exception {
        TestSupport.freshSqlite();
        // The expected coordinates come from stubs/web.properties. Both sides are parsed to
        // double, so text differences such as trailing zeros do not fail the check.
        Properties standIn = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of("stubs", "web.properties"))) {
            standIn.load(in);
        }

        Map<GeoPosKey, String> position = AppSettings.getGeoPosition().orElseThrow();

        assertEquals(Double.parseDouble(standIn.getProperty("latitude")), Double.parseDouble(position.get(GeoPosKey.lat)));
        assertEquals(Double.parseDouble(standIn.getProperty("longitude")), Double.parseDouble(position.get(GeoPosKey.lon)));
    }

    @Test
    void storedPositionIsUsedWithoutTheService() throws Exception {
        TestSupport.freshSqlite();
        // The stored position must come back as exactly these two strings under the lon and lat
        // keys.
        ConnOrm.orm.addVariableSettings("lon", "19.94");
        ConnOrm.orm.addVariableSettings("lat", "50.06");

        assertEquals(Map.of(GeoPosKey.lon, "19.94", GeoPosKey.lat, "50.06"), AppSettings.getGeoPosition().orElseThrow());
    }
}
