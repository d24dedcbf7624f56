/*
 * Checks the general settings, language, console account, about and change-database screens by
 * loading their FXML with the stored language's bundle, setting controls and firing buttons on the
 * FX thread. Results are then read back from the database settings, from AppSettings or from a
 * freshly loaded view. Where the result arrives after the button handler returns, the test polls:
 * takeAlert for a shown alert, waitUntil for a saved setting. The change-database answers run in a
 * child JVM, which prints the folder it used for each answer so the parent can inspect them after
 * it exits.
 */
package quareTor.controller;

import obdaFen.LoggerUtility;

import quareTor.AppSettings;
import quareTor.TestSupport;
import quareTor.helpers.ConnOrm;
import quareTor.helpers.CsWindow;
import quareTor.helpers.DbSettings;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 8 to 12: general settings, language, console account, about, change database source. */
class SettingsAndHelpTest {

    /** Loads a view the way its window does, with the bundle of the stored language. */
    private static FXMLLoader load(String view) throws Exception {
        // getLangBundle resolves %key texts in the language the current database stores, which the
        // language test relies on after saving a choice.
        FXMLLoader loader = new FXMLLoader(SettingsAndHelpTest.class.getResource("/view/" + view), CsWindow.getLangBundle());
        // Placing the root in a Scene on a new Stage gives its nodes a scene and window, which the
        // lookups and the controllers that take the stage from the root need.
        new Stage().setScene(new Scene(loader.load()));
        return loader;
    }

    private static <T extends Node> T node(FXMLLoader loader, String id) {
        @SuppressWarnings("unchecked")
        T node = (T) ((Parent) loader.getRoot()).lookup("#" + id);
        return node;
    }

    private static Button buttonWithText(Parent parent, String text) {
        // Matched by text rather than id, so the caller passes the translated label.
        for (Node node : parent.lookupAll(".button")) {
            if (node instanceof Button && text.equals(((Button) node).getText())) {
                return (Button) node;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Waits for an AlertsView window, closes it and returns its text. */
    private static String takeAlert() throws Exception {
        // Polls every 100 ms for up to 15 seconds, since the alert may be shown after the button
        // handler has returned.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            String text = TestSupport.onFx(() -> {
                // Copied before looping because closing a window changes the live
                // Window.getWindows list.
                for (Window window : new ArrayList<>(Window.getWindows())) {
                    // An alert is recognised by its #alertLabel node; windows without a scene are
                    // skipped.
                    Node label = window.getScene() == null ? null : window.getScene().getRoot().lookup("#alertLabel");
                    if (window.isShowing() && label != null) {
                        ((Stage) window).close();
                        return ((Label) label).getText();
                    }
                }
                return null;
            });
            if (text != null) {
                return text;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no alert shown");
    }

    @Test
    void generalSettingsSaveAndComeBackOnReopening() throws Exception {
        Path dir = TestSupport.freshSqlite();
        // Saved as admin; the require-login check below expects that this save stored no choice
        // for that setting beyond its default.
        AppSettings.setCurrentUser("admin");
        String reports = dir.resolve("reports").toString();

        TestSupport.onFx(() -> {
            FXMLLoader loader = load("SettingsView.fxml");
            SettingController controller = loader.getController();
            SettingController.window = new Stage();
            controller.temperatureUnit.getSelectionModel().select("F");
            controller.showActionScreen.setSelected(false);
            controller.autoDownloadPdf.setSelected(true);
            // The path is given with spaces around it; the assertion below shows it is stored
            // trimmed.
            controller.uploadPath.setText(" " + reports + " ");
            ((CheckBox) node(loader, "geoCheckBox")).setSelected(true);
            assertTrue(((CheckBox) node(loader, "confirmAfterDeleteCheckBox")).isSelected(), "a new database confirms deleting");
            ((CheckBox) node(loader, "confirmAfterDeleteCheckBox")).setSelected(false);
            ((CheckBox) node(loader, "showDetect")).setSelected(false);
            ((RadioButton) node(loader, "noDetectRadio")).setSelected(true);
            // Save is found by its translated button text.
            buttonWithText(loader.getRoot(), CsWindow.getLangBundle().getString("buttonStartSave")).fire();
            return null;
        });
        assertEquals(reports, AppSettings.uploadPath);
        // The converter already formats in °F right after saving, before the database is reopened.
        assertEquals("50.0 °F", LoggerUtility.tempConverterFromCelsius((short) 100));

        // Blanking the field and reopening the database shows the path comes back from the stored
        // settings, not from what was left in memory.
        AppSettings.uploadPath = "";
        TestSupport.openDatabase();
        assertEquals(reports, AppSettings.uploadPath);
        assertEquals("true", ConnOrm.orm.getSettings().get(DbSettings.requireLogin.name()),
                "the admin saved no require-login choice (its row shows only on MySQL without reports)");
        // A newly loaded view must show every choice made above.
        TestSupport.onFx(() -> {
            FXMLLoader loader = load("SettingsView.fxml");
            SettingController controller = loader.getController();
            assertEquals("F", controller.temperatureUnit.getValue());
            assertFalse(controller.showActionScreen.isSelected());
            assertTrue(controller.autoDownloadPdf.isSelected());
            assertEquals(reports, controller.uploadPath.getText());
            assertTrue(((CheckBox) node(loader, "geoCheckBox")).isSelected());
            assertFalse(((CheckBox) node(loader, "confirmAfterDeleteCheckBox")).isSelected());
            assertFalse(((CheckBox) node(loader, "showDetect")).isSelected());
            assertTrue(((RadioButton) node(loader, "noDetectRadio")).isSelected());
            return null;
        });
    }

    @Test
    void chosenLanguageShowsInTheNextWindows() throws Exception {
        TestSupport.freshSqlite();
        // Each pair is the label shown in the choice box and the code stored as appLanguage.
        String[][] choices = {{"polski", "pl"}, {"français", "fr"}, {"english", "en"}};
        for (String[] choice : choices) {
            // The expected texts come straight from the lang.quareTor bundle for that code,
            // independent of the app's own bundle lookup.
            ResourceBundle expected = ResourceBundle.getBundle("lang.quareTor", new Locale(choice[1]));
            List<String> alertTitles = new ArrayList<>();
            TestSupport.onFx(() -> {
                FXMLLoader loader = load("settingsLangView.fxml");
                settingsLangController controller = loader.getController();
                controller.setStage(new Stage());
                ChoiceBox<String> box = node(loader, "langChoiceBox");
                // If the label is not among the choices, the value stays as it was and the
                // assertions below fail.
                box.getItems().stream().filter(choice[0]::equals).findFirst().ifPresent(box::setValue);
                // the confirmation box waits in showAndWait: close it from the FX queue
                Platform.runLater(() -> new ArrayList<>(Window.getWindows()).stream()
                        .filter(w -> w.isShowing() && w instanceof Stage && ((Stage) w).getTitle() != null)
                        .filter(w -> w.getScene().getRoot().lookup("#langChoiceBox") == null)
                        .forEach(w -> {
                            // Filled on the FX thread and read after onFx returns.
                            alertTitles.add(((Stage) w).getTitle());
                            ((Stage) w).close();
                        }));
                ((Button) node(loader, "buttonS")).fire();
                return null;
            });
            assertEquals(choice[1], ConnOrm.orm.getSettings().get(DbSettings.appLanguage.name()));
            // The confirmation's title is already in the chosen language, so the bundle had
            // switched before it was shown.
            assertTrue(alertTitles.contains(expected.getString("languageSubmitTitle")), alertTitles.toString());
            TestSupport.onFx(() -> {
                // Views loaded after the save pick up the new bundle, the about window included.
                FXMLLoader loader = load("settingsLangView.fxml");
                assertEquals(expected.getString("labelChoseLanguage"), ((Label) node(loader, "labelChoseLanguage")).getText());
                assertEquals(choice[0], ((ChoiceBox<?>) node(loader, "langChoiceBox")).getValue());
                FXMLLoader about = load("SystemAboutView.fxml");
                assertEquals(expected.getString("aboutHelp"), ((Text) node(about, "helpLabel")).getText());
                return null;
            });
        }
    }

    /**
     * The account is checked by the sign-in stand-in (stubs/) on api.example:443; it refuses
     * any password but the one of the account in its settings file.
     */
    @Test
    void consoleAccountDialogRejectsWrongPassword() throws Exception {
        TestSupport.freshSqlite();
        // A one-slot array lets the lambda hand the stage out for the checks and the close that
        // follow.
        Stage[] stage = new Stage[1];
        TestSupport.onFx(() -> {
            FXMLLoader loader = load("SettingsUserView.fxml");
            SettingsUserController controller = loader.getController();
            // The stage is the one load created for the scene; it is shown so the test can check
            // it stays open after the refused sign-in.
            stage[0] = (Stage) ((Parent) loader.getRoot()).getScene().getWindow();
            controller.setStage(stage[0]);
            stage[0].show();
            controller.blNameField.setText("nobody@quaretor.example");
            controller.blPassField.setText("wrong password");
            ((Button) node(loader, "buttonS")).fire();
            return null;
        });

        // takeAlert waits, since the account check finishes after the button handler returns.
        assertEquals(CsWindow.getLangBundle().getString("badUsernameOrPassword"), takeAlert());
        // A refused account leaves both bl_login and bl_pass unset.
        assertNull(ConnOrm.orm.getSettings().get("bl_login"));
        assertNull(ConnOrm.orm.getSettings().get("bl_pass"));
        assertTrue(TestSupport.onFx(stage[0]::isShowing));
        // Closed here because the dialog stays open after a refused sign-in.
        TestSupport.onFx(() -> {
            stage[0].close();
            return null;
        });
    }

    @Test
    void consoleAccountDialogSavesTheStandInAccount() throws Exception {
        TestSupport.freshSqlite();
        Properties standIn = new Properties();
        // account.email and account.password in stubs/web.properties are the account the check
        // accepts, as the previous test's comment describes.
        try (Reader in = Files.newBufferedReader(Path.of("stubs", "web.properties"))) {
            standIn.load(in);
        }
        TestSupport.onFx(() -> {
            FXMLLoader loader = load("SettingsUserView.fxml");
            SettingsUserController controller = loader.getController();
            controller.setStage((Stage) ((Parent) loader.getRoot()).getScene().getWindow());
            controller.blNameField.setText(standIn.getProperty("account.email"));
            controller.blPassField.setText(standIn.getProperty("account.password"));
            ((Button) node(loader, "buttonS")).fire();
            return null;
        });

        // bl_login is polled because the save lands after the check returns; the password is then
        // compared once.
        TestSupport.waitUntil(() -> standIn.getProperty("account.email").equals(ConnOrm.orm.getSettings().get("bl_login")));
        assertEquals(standIn.getProperty("account.password"), ConnOrm.orm.getSettings().get("bl_pass"));
    }

    @Test
    void aboutShowsMyProperties() throws Exception {
        TestSupport.freshSqlite();
        TestSupport.onFx(() -> {
            FXMLLoader loader = load("SystemAboutView.fxml");
            // The about texts are compared literally, line breaks included.
            assertEquals("quareTor - 1.0.0", ((Text) node(loader, "appNameVersion")).getText());
            assertEquals("quareTor\nMain Street 1\n00-000 City", ((Text) node(loader, "companyInfoText")).getText());
            assertEquals(CsWindow.getLangBundle().getString("aboutHelp"), ((Text) node(loader, "helpLabel")).getText());
            assertEquals("Help", ((Label) node(loader, "emailLabel")).getText());
            assertEquals("help@quaretor.example", ((Label) node(loader, "emailOwnerLabel")).getText());
            assertEquals("quareTor", ((Text) node(loader, "poweredByText")).getText());
            return null;
        });
    }

    /**
     * Answering yes only marks the config file for deletion at exit, so the answers are given in
     * a second JVM ({@link ChangeDatabaseAnswers}) and the files are looked at after it ended.
     */
    @Test
    void changeDatabaseYesDropsTheConfigAtExitNoKeepsIt() throws Exception {
        // Only AppSettings is prepared in this JVM; the child JVM creates its own databases.
        TestSupport.appSettings();
        // The child runs this JVM's java binary with the same class path, so it loads the same
        // test classes and views.
        Process process = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                ChangeDatabaseAnswers.class.getName())
                .redirectErrorStream(true).start();
        // Output is read to the end before waitFor so a full pipe cannot stall the child; stderr
        // is merged in so a failure shows in the assertion message.
        String output = new String(process.getInputStream().readAllBytes());
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue(), output);
        // Each answer's folder is taken from its own line, "no=<dir>" or "yes=<dir>", which the
        // child prints after a leading newline.
        String no = output.replaceAll("(?s).*\nno=([^\n]*)\n.*", "$1");
        String yes = output.replaceAll("(?s).*\nyes=([^\n]*)\n.*", "$1");

        // After no the config file is still found; after yes the folder remains but the file is
        // gone.
        AppSettings.userDataFolder = no;
        assertNotNull(new ConfigFileController().checkForConfigFile());
        AppSettings.userDataFolder = yes;
        assertTrue(Files.isDirectory(Path.of(yes)));
        assertNull(new ConfigFileController().checkForConfigFile());
    }

    /** Second JVM of the test above: answers no on one fresh database, yes on another, then exits. */
    static class ChangeDatabaseAnswers {
        /**
         * Each answer gets its own fresh database folder, so deleting the file under yes cannot
         * affect the no result.
         */
        public static void main(String[] args) throws Exception {
            for (String answer : new String[]{"no", "yes"}) {
                Path dir = TestSupport.freshSqlite();
                TestSupport.onFx(() -> {
                    FXMLLoader loader = load("testReport/ChangeDatabase.fxml");
                    ((Button) node(loader, answer + "Button")).fire();
                    return null;
                });
                // The file must still exist right after the button fires, showing that yes only
                // defers the deletion to exit.
                if (!new File(dir.toFile(), AppSettings.getConfigFileName()).exists()) {
                    throw new IllegalStateException("config file gone before exit");
                }
                // The leading newline starts the line cleanly after any other output, which the
                // parent's regex needs.
                System.out.println("\n" + answer + "=" + dir);
            }
            // Ends the JVM normally, which runs the deletions marked for exit before the parent
            // looks at the folders.
            System.exit(0);
        }
    }
}
