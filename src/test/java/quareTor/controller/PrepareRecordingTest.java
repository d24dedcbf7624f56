/*
 * Tests that drive the recording-start form of the main view through JavaFX and then read the
 * logger memory back to check what the form wrote. Each test starts from a reset SQLite database
 * with logger1 on the reader and the main view open, and every window is closed afterwards. Nodes
 * are found by fx:id and changed only on the FX application thread, through fx, node and await,
 * which wait until a node appears. submit queues the answer to the blocking start question before
 * it presses buttonS, and readTag then parses the memory that the write left behind.
 */
package quareTor.controller;

import obdaFen.PeriodData;

import quareTor.MyLoggerNFC;
import quareTor.TestSupport;
import quareTor.helpers.ConnOrm;
import quareTor.helpers.CsWindow;
import quareTor.helpers.DbSettings;
import quareTor.helpers.Profile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Random;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.smartcardio.Card;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testNFC.BluEngineT;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 15, start a new recording: version check, the settings form with a logistic-data profile,
 * saved setting sets, and the write to the logger on the stand-in reader.
 */
class PrepareRecordingTest {
    /**
     * The controller of the main view, opened again before each test; every form is started from
     * it.
     */
    private LoggerController main;
    /**
     * The language bundle, so messages are compared with their bundle texts and not with fixed
     * strings.
     */
    private ResourceBundle bundle;

    /**
     * The database is reset and the logger is placed before the main view opens, so no setting set
     * or remembered choice from an earlier test carries over.
     */
    @BeforeEach
    void openMainWindow() throws Exception {
        TestSupport.freshSqlite();
        TestSupport.putOnReader("logger1");
        bundle = CsWindow.getLangBundle();
        main = TestSupport.mainView();
    }

    @AfterEach
    void closeWindows() throws Exception {
        TestSupport.closeWindows();
    }

    @Test
    void newRecordingIsWrittenAndReadsBack() throws Exception {
        // startLoggerRecording first asks whether to read the version; yesButton says yes.
        fx(() -> main.startLoggerRecording());
        fire(this.<Button>await("yesButton"));
        // the version read on the reader opens the form
        fill("measurementPeriod", "300");
        fill("minTemp", "2");
        fill("maxTemp", "8");
        fill("timeLedOfTempMin", "15");
        fill("timeLedOfTempMax", "20");
        fill("delayRecording", "5");
        chooseProfile("Basic");
        fx(() -> {
            ((TextField) this.<HBox>node("delayAlarmHbox").getChildren().get(1)).setText("45");
            profileField(0).setText("Insulin");
            profileField(1).setText("WB-77");
        });
        // Taken just before submitting, so the 5-minute start date below can be checked with a
        // one-minute tolerance.
        long now = System.currentTimeMillis();

        submit(true);
        Text info = await("infoLabel");
        // Waits only until the two in-progress texts are gone, so an error message fails the
        // assertion below instead of stalling the wait.
        TestSupport.waitUntil(() -> !info.getText().equals(bundle.getString("placeLoggerOnReader"))
                && !info.getText().equals(bundle.getString("loggerOperationInProgress")));
        assertEquals(bundle.getString("recordingStarted"), info.getText());
        // The form window is gone once the recording has started.
        assertNull(node("buttonS"));

        PeriodData period = readTag().getPeriodData();
        assertEquals(300, period.getMeasurementCycle());
        // Limits are written in tenths of a degree: 2 becomes 20 and 8 becomes 80.
        assertEquals(20, period.getMinTemp());
        assertEquals(80, period.getMaxTemp());
        // The three decision parameters come from the two LED times and the delay-alarm field: 15,
        // 20 and 45.
        assertEquals(15, period.getDecisionParam1());
        assertEquals(20, period.getDecisionParam2());
        assertEquals(45, period.getDecisionParam3());
        // A delay of 5 minutes puts the start at now + 300000 ms.
        assertEquals(now + 5 * 60_000, period.getRegistrationStartDate(), 60_000);
        assertEquals("Insulin", period.getLogisticData().getString("__productDescription"));
        assertEquals("WB-77", period.getLogisticData().getString("__shippingBill"));
        // Key v is not typed by the test but is still expected in the written logistic data.
        assertEquals("9.031", period.getLogisticData().getString("v"));
    }

    @Test
    void savedSettingSetIsOfferedOnNextStart() throws Exception {
        // Version 0 opens the form directly, with no version question.
        fx(() -> main.startNewRecoding(0f));
        fill("minTemp", "-20");
        fill("maxTemp", "-5");
        chooseProfile("Basic");
        fx(() -> profileField(0).setText("Ice cream"));
        fire(this.<Button>await("buttonSave"));
        TextField name = await("periodSettingsTextField");
        fx(() -> {
            // Saved as "Frozen " but offered later as "Frozen", so the set name comes back without
            // the trailing space.
            name.setText("Frozen ");
            ((Button) node("savePeriodButton")).fire();
        });
        // Closing all windows makes the second start build a new form that reads the saved set
        // back.
        closeWindows();

        fx(() -> main.startNewRecoding(0f));
        ChoiceBox<String> sets = await("selectChoiceBox");
        assertTrue(TestSupport.onFx(() -> sets.getItems().contains("Frozen")));
        fx(() -> sets.setValue("Frozen"));
        // The field reads run inside fx because nodes are read on the FX thread.
        fx(() -> {
            assertEquals("-20", this.<TextField>node("minTemp").getText());
            assertEquals("-5", this.<TextField>node("maxTemp").getText());
            assertEquals("Basic", this.<ChoiceBox<Profile>>node("specialDataSelect").getValue().getName());
            assertEquals("Ice cream", profileField(0).getText());
        });
    }

    /** A set with a start delay in minutes, chosen after one with a start date, starts in minutes. */
    @Test
    void setWithADelayInMinutesChosenAfterOneWithADateStartsInMinutes() throws Exception {
        fx(() -> main.startNewRecoding(0f));
        CheckBox atDate = await("isCheckBox");
        // The first click switches the delay to a date, given two days ahead in yyyy/MM/dd HH:mm.
        fx(atDate::fire);
        fill("delayRecording", LocalDateTime.now().plusDays(2).format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")));
        saveSet("Later");
        // The second click switches the delay back to minutes for the set Soon.
        fx(atDate::fire);
        fill("delayRecording", "5");
        saveSet("Soon");
        ChoiceBox<String> sets = await("selectChoiceBox");
        // Picking Later first leaves date mode set, so choosing Soon must switch it back.
        fx(() -> sets.setValue("Later"));
        fx(() -> sets.setValue("Soon"));
        long now = System.currentTimeMillis();

        submit(true);
        Text info = await("infoLabel");
        TestSupport.waitUntil(() -> info.getText().equals(bundle.getString("recordingStarted")));
        // A start about 5 minutes away, not two days, shows that Soon's minute mode took effect.
        assertEquals(now + 5 * 60_000, readTag().getPeriodData().getRegistrationStartDate(), 60_000);
    }

    /** A refused form marks what is wrong, says why, and asks nothing and writes nothing. */
    @Test
    void wrongFormWritesNothing() throws Exception {
        // The tag file content before the test; it must be the same at the end.
        String tag = Files.readString(tagFile());
        fx(() -> main.startNewRecoding(0f));
        ChoiceBox<Profile> profile = await("specialDataSelect");
        assertEquals(bundle.getString("labelSpecialChose"), TestSupport.onFx(() -> String.valueOf(profile.getValue())));
        chooseProfile("Default");
        // The description is the first row of the Default profile.
        TextField description = TestSupport.onFx(() -> profileField(0));
        Label message = await("requiredLabel");

        fx(() -> description.setText(""));
        submit(false);
        assertTrue(description.getStyleClass().contains("error"));
        assertEquals(bundle.getString("fieldRequired"), message.getText());

        fx(() -> {
            // The Default profile has at least six field rows, all filled so that only the next
            // check can fail.
            for (int i = 0; i < 6; i++) {
                profileField(i).setText("Milk");
            }
        });
        fill("minTemp", "10");
        // Equal limits are refused, and the maximum field is the one marked.
        fill("maxTemp", "10");
        submit(false);
        assertTrue(this.<TextField>node("maxTemp").getStyleClass().contains("error"));
        assertEquals(bundle.getString("mismatchTemp"), message.getText());

        fill("maxTemp", "20");
        // 7201 is refused here, while 300 and 600 pass elsewhere in these tests.
        fill("measurementPeriod", "7201");
        submit(false);
        assertTrue(this.<TextField>node("measurementPeriod").getStyleClass().contains("error"));
        assertEquals(bundle.getString("mismatchPeriodTime"), message.getText());

        // text that does not compress below 1020 bytes does not fit the logger
        fill("measurementPeriod", "600");
        StringBuilder noise = new StringBuilder();
        // Seed 6 makes the 1500 letters from a to z the same on every run, and random letters
        // compress badly.
        new Random(6).ints(1500, 'a', 'z' + 1).forEach(c -> noise.append((char) c));
        fx(() -> profileField(2).setText(noise.toString()));
        submit(false);
        assertEquals(bundle.getString("toLargeData"), message.getText());

        // No progress window opened, because none of the refused submits reached the write.
        assertNull(node("infoLabel"));
        assertEquals(tag, Files.readString(tagFile()));
    }

    /** "No" with remember starts the form without reading the version, now and from then on. */
    @Test
    void rememberedNoSkipsTheVersionCheck() throws Exception {
        fx(() -> main.startLoggerRecording());
        fx(() -> {
            // Remember plus No stores the choice in the settings.
            this.<CheckBox>node("rememberChoiceBox").setSelected(true);
            this.<Button>node("noButton").fire();
        });
        assertEquals("false", ConnOrm.orm.getSettings().get(DbSettings.showAutoScan.name()));
        assertEquals("false", ConnOrm.orm.getSettings().get(DbSettings.autoScanStatus.name()));
        closeWindows();

        fx(() -> main.startLoggerRecording());
        // The second start goes straight to the form, with no question and no version read.
        assertTrue(node("buttonS") != null);
        assertNull(node("yesButton"));
        assertNull(node("infoLabel"));
    }

    /** The version decides the form: activation energy for 8.31 (written in tenths), minutes for 8.2. */
    @Test
    void loggerVersionShapesTheForm() throws Exception {
        fx(() -> main.startNewRecoding(8.2f));
        // Version 8.2 gives the period in minutes and an empty activation-energy row.
        assertEquals("min", this.<Label>await("periodUnitLabel").getText());
        assertTrue(this.<HBox>node("activationEnergyHbox").getChildren().isEmpty());
        closeWindows();

        fx(() -> main.startNewRecoding(8.31f));
        assertEquals("s", this.<Label>await("periodUnitLabel").getText());
        // For 8.31 the period is in seconds and the activation-energy field exists; 2.5 is written
        // as 25.
        fx(() -> ((TextField) this.<HBox>node("activationEnergyHbox").getChildren().get(1)).setText("2.5"));
        submit(true);
        Text info = await("infoLabel");
        TestSupport.waitUntil(() -> info.getText().equals(bundle.getString("recordingStarted")));
        assertEquals(25, readTag().getPeriodData().getActivationEnergy());
    }

    /** With the kelvin unit the limits are entered in kelvin and written in tenths of a degree Celsius. */
    @Test
    void kelvinLimitsAreWrittenInCelsius() throws Exception {
        // Set before the form opens, so the form starts in kelvin.
        ConnOrm.orm.addVariableSettings(DbSettings.temperatureUnit.name(), "K");
        fx(() -> main.startNewRecoding(0f));
        fill("minTemp", "275");
        fill("maxTemp", "281");
        submit(true);
        Text info = await("infoLabel");
        TestSupport.waitUntil(() -> info.getText().equals(bundle.getString("recordingStarted")));

        PeriodData period = readTag().getPeriodData();
        // 275 K is 1.85 °C, which is 18.5 tenths, stored as 19; 281 K gives 78.5, stored as 79.
        assertEquals(19, period.getMinTemp());
        assertEquals(79, period.getMaxTemp());
    }

    /** Submits the form, answering the start question (which blocks) from inside its own wait. */
    private void submit(boolean yes) throws Exception {
        fx(() -> {
            // The question blocks inside buttonS.fire(), so the answer is queued first and runs in
            // the question's nested event loop. The window list is copied because firing closes a
            // window. If the form is refused, no window has the title and nothing is pressed.
            Platform.runLater(() -> new ArrayList<>(Window.getWindows()).stream()
                    .filter(w -> bundle.getString("windowsPopUpTitleStartLoggerPeriod").equals(((Stage) w).getTitle()))
                    .forEach(w -> ((Button) ((VBox) w.getScene().getRoot()).getChildren().get(yes ? 1 : 2)).fire()));
            this.<Button>node("buttonS").fire();
        });
    }

    /** Saves the form as a setting set of the given name (Save settings, then the name window). */
    private void saveSet(String name) throws Exception {
        // Save settings opens the name window, and await waits for its text field.
        fire(this.<Button>await("buttonSave"));
        TextField field = await("periodSettingsTextField");
        fx(() -> {
            field.setText(name);
            ((Button) node("savePeriodButton")).fire();
        });
    }

    private void fill(String id, String text) throws Exception {
        // Waits for the field to exist, then sets the text on the FX thread.
        TextField field = await(id);
        fx(() -> field.setText(text));
    }

    private void chooseProfile(String name) throws Exception {
        ChoiceBox<Profile> box = await("specialDataSelect");
        // Every item with this name is selected in turn; with no match the choice stays as it was.
        fx(() -> box.getItems().stream().filter(p -> p.getName().equals(name)).forEach(box::setValue));
    }

    /** The text field of the profile's i-th field row; call on the FX thread. */
    private TextField profileField(int i) {
        // Each row is an HBox whose second child is the field.
        return (TextField) ((HBox) this.<VBox>node("mainFieldsList").getChildren().get(i)).getChildren().get(1);
    }

    private static void fire(Button button) throws Exception {
        fx(button::fire);
    }

    /**
     * Like Runnable, but run may throw checked exceptions, which onFx passes on.
     */
    private interface FxAction {
        void run() throws Exception;
    }

    private static void fx(FxAction action) throws Exception {
        // The action is wrapped as a call that returns null, so the value-returning onFx can run
        // it.
        TestSupport.onFx(() -> {
            action.run();
            return null;
        });
    }

    /** The node of this fx:id in the newest showing window that has one, or null. */
    @SuppressWarnings("unchecked")
    private <T extends Node> T node(String id) {
        // Off the FX thread the lookup runs itself again on that thread and waits for the result.
        if (!Platform.isFxApplicationThread()) {
            try {
                return TestSupport.onFx(() -> node(id));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        T found = null;
        // Later windows in the list override earlier matches.
        for (Window w : Window.getWindows()) {
            Node n = w.getScene().lookup("#" + id);
            if (n != null) found = (T) n;
        }
        return found;
    }

    private <T extends Node> T await(String id) throws Exception {
        // Polls until the node appears, then looks it up once more to return it.
        TestSupport.waitUntil(() -> node(id) != null);
        return node(id);
    }

    private static Path tagFile() {
        // The tag content is held in the file named by the system property stubs.nfc.tag.
        return Path.of(System.getProperty("stubs.nfc.tag"));
    }

    private static MyLoggerNFC readTag() throws Exception {
        BluEngineT engine = new BluEngineT();
        // orElseThrow fails the test when no card connects or the read returns nothing.
        Card card = engine.cardConnect().orElseThrow();
        try {
            return new MyLoggerNFC(engine.readMemoryInTotal(card).orElseThrow());
        } finally {
            // The card is disconnected in finally, so it is released even when reading or parsing
            // throws.
            card.disconnect(false);
        }
    }
}
