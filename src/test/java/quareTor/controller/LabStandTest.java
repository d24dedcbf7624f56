/*
 * Opens the lab stand window from the main window's Settings menu on a fresh database and works
 * through its two steps. First, a count confirmed with #confirmAmountButton fills #vBoxToAdd with
 * that many text fields. Then #buttonAdd stores the typed IDs in four_probes_logger. The tests
 * check four things: the stored IDs read back through the DAO, the alert texts found in any shown
 * scene with #alertLabel, whether the window has closed, and how a logger read from the reader
 * changes once its ID is stored. Each test gets its own database and window, and all windows are
 * closed afterwards.
 */
package quareTor.controller;

import quareTor.MyLoggerNFC;
import quareTor.TestSupport;
import quareTor.helpers.ConnOrm;
import quareTor.helpers.CsWindow;
import quareTor.model.databaseModel.FourProbesLoggerDb;

import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.smartcardio.Card;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testNFC.BluEngineT;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Lab stand (labStand=true in my.properties): the Settings item "fourProbesLogger" opens
 * LabStandView.fxml, whose IDs go to four_probes_logger, which LoggerNFC consults when it reads a logger.
 */
class LabStandTest {
    /**
     * Fetched again in each test after the fresh database. It is used both to find the menu item
     * by its text and to compare alert texts.
     */
    private ResourceBundle bundle;
    /**
     * Replaced by each openLabStand call, so after a reopen every helper works on the new window.
     */
    private Scene labStand;

    @BeforeEach
    void freshDatabase() throws Exception {
        TestSupport.freshSqlite();
        bundle = CsWindow.getLangBundle();
        openLabStand();
    }

    private void openLabStand() throws Exception {
        // Menu item and window are both looked up on the FX thread. orElseThrow fails the test if
        // either one is missing.
        LoggerController main = TestSupport.mainView();
        labStand = TestSupport.onFx(() -> {
            MenuItem item = main.menuLabelSettings.getItems().stream()
                    .filter(i -> bundle.getString("fourProbesLogger").equals(i.getText())).findFirst().orElseThrow();
            item.fire();
            // The lab stand scene is the first shown scene that contains #mainScroll.
            return shownScenes().stream().filter(s -> s.lookup("#mainScroll") != null).findFirst().orElseThrow();
        });
    }

    @AfterEach
    void closeWindows() throws Exception {
        TestSupport.closeWindows();
    }

    @Test
    void threeDifferentIdsAreStored() throws Exception {
        // The IDs mix lower case with surrounding spaces. The expected list shows them stored
        // trimmed and upper-cased: " 2001A003 " becomes "2001A003" and "2001a002" becomes
        // "2001A002".
        enterIds("3", "2001A001", "2001a002", " 2001A003 ");

        assertEquals(List.of("2001A001", "2001A002", "2001A003"), storedIds());
        assertEquals(List.of(bundle.getString("addedCorrectly")), alerts());
        // After a successful Add the window closes, which is why the next test has to reopen it.
        assertFalse(TestSupport.onFx(() -> labStand.getWindow().isShowing()));
    }

    @Test
    void idTypedTwiceOrAlreadyStoredIsStoredOnce() throws Exception {
        enterIds("1", "2001A001");
        // The first Add closed the window, so it is opened again for the second form.
        openLabStand();

        // The second form repeats an ID that is already stored and types one new ID twice,
        // differing only in case. Only one row per ID ends up stored.
        enterIds("3", "2001A001", "2001A002", "2001a002");

        assertEquals(List.of("2001A001", "2001A002"), storedIds());
    }

    @Test
    void countOutsideOneToThirtyFiveIsRefused() throws Exception {
        // Each of the five entries is refused: zero, 36, a negative number, a decimal and letters.
        // None of them creates a field, and each one adds one enterNumberInRange alert.
        for (String count : List.of("0", "36", "-3", "1.5", "abc")) {
            confirmCount(count);
        }

        assertEquals(0, TestSupport.onFx(() -> fields().size()));
        String inRange = bundle.getString("enterNumberInRange");
        assertEquals(List.of(inRange, inRange, inRange, inRange, inRange), alerts());
    }

    @Test
    void idShorterThanSevenCharactersRefusesTheForm() throws Exception {
        // "2001A0" has six characters, so the whole form is refused. Nothing is stored, not even
        // the valid first ID, and only the second field gets the error style class. The window
        // stays open.
        enterIds("2", "4P000004", "2001A0");

        assertTrue(storedIds().isEmpty());
        assertEquals(List.of(bundle.getString("incorrectInputData")), alerts());
        assertEquals(List.of(false, true), TestSupport.onFx(() -> fields().stream()
                .map(field -> field.getStyleClass().contains("error")).collect(Collectors.toList())));
        assertTrue(TestSupport.onFx(() -> labStand.getWindow().isShowing()));
    }

    @Test
    void storedIdMakesReadLoggerFourProbe() throws Exception {
        TestSupport.putOnReader("logger1");
        // Before any ID is stored, the read logger does not have this representation value.
        assertNotEquals(9999, (int) readLogger().getDataRepresentation());

        enterIds("1", "2001A001");

        MyLoggerNFC logger = readLogger();
        // The same card read again after its ID is stored now gives the value 9999 and reports a
        // fourth temperature.
        assertEquals(9999, (int) logger.getDataRepresentation());
        assertTrue(logger.hasTemperature4());
    }

    private void confirmCount(String count) throws Exception {
        // Sets the count and fires the confirm button in one FX pass. Nothing waits for the fields
        // it builds.
        TestSupport.onFx(() -> {
            ((TextField) labStand.lookup("#howManyTextField")).setText(count);
            ((Button) labStand.lookup("#confirmAmountButton")).fire();
            return null;
        });
    }

    /** Confirms the count, then (a pulse later, when Add is enabled) types the IDs and presses Add. */
    private void enterIds(String count, String... ids) throws Exception {
        confirmCount(count);
        TestSupport.onFx(() -> {
            List<TextField> fields = fields();
            // Fills only as many fields as there are IDs, and any fields beyond them stay empty.
            // Passing more IDs than the confirmed count would throw IndexOutOfBoundsException.
            for (int i = 0; i < ids.length; i++) {
                fields.get(i).setText(ids[i]);
            }
            ((Button) labStand.lookup("#buttonAdd")).fire();
            return null;
        });
    }

    private List<TextField> fields() {
        // Every child of #vBoxToAdd is cast to TextField. Callers run this on the FX thread.
        return ((VBox) labStand.lookup("#vBoxToAdd")).getChildren().stream()
                .map(n -> (TextField) n).collect(Collectors.toList());
    }

    /** Texts of the alert windows shown so far (they are built a pulse after the call). */
    private static List<String> alerts() throws Exception {
        // Scenes without #alertLabel give null from lookup and are filtered out.
        return TestSupport.onFx(() -> shownScenes().stream().map(s -> s.lookup("#alertLabel"))
                .filter(n -> n != null).map(n -> ((Label) n).getText()).collect(Collectors.toList()));
    }

    private static List<Scene> shownScenes() {
        // Window.getWindows lists the windows that are currently showing, so closed windows drop
        // out of both lookups.
        return Window.getWindows().stream().map(Window::getScene).collect(Collectors.toList());
    }

    private static List<String> storedIds() throws Exception {
        // Read from the database on the test thread and sorted, so the order in which the IDs were
        // stored does not matter.
        return ConnOrm.getDaoFourProbesLoggerDb().queryForAll().stream()
                .map(FourProbesLoggerDb::getLoggerId).sorted().collect(Collectors.toList());
    }

    private static MyLoggerNFC readLogger() throws Exception {
        // Connects to the card on the reader and reads its whole memory. Either orElseThrow fails
        // the test if there is no card or no data.
        BluEngineT engine = new BluEngineT();
        Card card = engine.cardConnect().orElseThrow();
        return new MyLoggerNFC(engine.readMemoryInTotal(card).orElseThrow());
    }
}
