package quareTor.controller;

import quareTor.TestSupport;
import quareTor.helpers.ConnOrm;
import quareTor.helpers.CsWindow;

import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 10 (web-console account): the credentials are checked by the console's sign-in service and
 * kept only when it accepts them. The controller gets its fields here as SettingsUserView.fxml
 * would inject them.
 */
class ConsoleAccountTest {

    @Test
    void acceptedAccountIsSaved() throws Exception {
        TestSupport.freshSqlite();
        Properties standIn = standInSettings();

        submit(standIn.getProperty("account.email"), standIn.getProperty("account.password"));

        long end = System.currentTimeMillis() + 10_000;
        while (ConnOrm.orm.getSettings().get("bl_login") == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(standIn.getProperty("account.email"), TestSupport.onFx(() -> ConnOrm.orm.getSettings().get("bl_login")));
        assertEquals(standIn.getProperty("account.password"), ConnOrm.orm.getSettings().get("bl_pass"));
    }

    @Test
    void refusedAccountIsNotSavedAndTheUserIsTold() throws Exception {
        TestSupport.freshSqlite();

        submit(standInSettings().getProperty("account.email"), "wrong-password");

        String refusal = CsWindow.getLangBundle().getString("badUsernameOrPassword");
        long end = System.currentTimeMillis() + 10_000;
        while (!alertTexts().contains(refusal)) {
            assertTrue(System.currentTimeMillis() < end, "no refusal shown");
            Thread.sleep(50);
        }
        assertNull(ConnOrm.orm.getSettings().get("bl_login"));
        TestSupport.onFx(() -> {
            for (Window window : new ArrayList<>(Window.getWindows())) {
                window.hide();
            }
            return null;
        });
    }

    private static void submit(String email, String password) throws Exception {
        TestSupport.onFx(() -> {
            SettingsUserController controller = new SettingsUserController();
            controller.blNameField = new TextField();
            controller.blPassField = new PasswordField();
            controller.labelBlNameUser = new Label();
            controller.labelBlPassUser = new Label();
            Field buttonS = SettingsUserController.class.getDeclaredField("buttonS");
            buttonS.setAccessible(true);
            buttonS.set(controller, new Button());
            controller.initialize(null, CsWindow.getLangBundle());
            controller.setStage(new Stage());
            controller.blNameField.setText(email);
            controller.blPassField.setText(password);
            controller.buttonSubmit(null);
            return null;
        });
    }

    /** The texts of the labels in the open windows, once the FX queue has run. */
    private static List<String> alertTexts() throws Exception {
        return TestSupport.onFx(() -> {
            List<String> texts = new ArrayList<>();
            for (Window window : Window.getWindows()) {
                window.getScene().getRoot().lookupAll(".label").forEach(node -> texts.add(((Label) node).getText()));
            }
            return texts;
        });
    }

    private static Properties standInSettings() throws Exception {
        Properties standIn = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of("stubs", "web.properties"))) {
            standIn.load(in);
        }
        return standIn;
    }
}
