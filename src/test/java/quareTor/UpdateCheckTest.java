package quareTor;

import quareTor.helpers.CsWindow;
import quareTor.helpers.JsonReader;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Label;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 3: the update check at start reads the served version; the version of my.properties lets start-up go on. */
class UpdateCheckTest {

    private static final String UPDATE_URL = "http://app-updates.example/checkLatestVersion.json";

    @Test
    void sameVersionAsServedLetsStartUpGoOn() throws Exception {
        TestSupport.freshSqlite();
        MainOrm mainOrm = new MainOrm();
        // checkForSoftwareUpdates is private, so it is called through reflection with the access
        // check lifted.
        Method check = MainOrm.class.getDeclaredMethod("checkForSoftwareUpdates");
        check.setAccessible(true);

        // The served version must equal the one from my.properties, else the check would not take
        // the path this test is about.
        assertEquals(AppSettings.appVersion,
                JsonReader.readJsonFromUrl(UPDATE_URL, CsWindow.getLangBundle(), mainOrm).getString("appVersion"));
        // A true result means start-up goes on; it runs on the FX thread because it may queue
        // alerts.
        assertTrue((Boolean) TestSupport.onFx(() -> check.invoke(mainOrm)));
        // a server out of reach would have queued the "errorNet" alert
        assertFalse(alertTexts().contains(CsWindow.getLangBundle().getString("errorNet")));
    }

    /** The texts of the labels in the open windows, once the FX queue has run. */
    private static List<String> alertTexts() throws Exception {
        // onFx queues behind any alert already queued, so those windows exist when the labels are
        // read.
        return TestSupport.onFx(() -> {
            List<String> texts = new ArrayList<>();
            for (Window window : Window.getWindows()) {
                window.getScene().getRoot().lookupAll(".label").forEach(node -> texts.add(((Label) node).getText()));
            }
            return texts;
        });
    }
}
