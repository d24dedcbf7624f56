package quareTor.login;

import quareTor.AppSettings;
import quareTor.MainOrm;
import quareTor.TestSupport;
import quareTor.helpers.ConnOrm;
import quareTor.helpers.CsWindow;
import quareTor.login.controller.LoginController;
import quareTor.login.controller.RegisterController;

import java.lang.reflect.Field;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 5: registration with captcha, the code mailed to the admin, the code entered at the next login. */
class RegistrationTest {
    private final CompletableFuture<Stage> mainWindowOpened = new CompletableFuture<>();
    private ResourceBundle bundle;

    @BeforeEach
    void freshDatabase() throws Exception {
        LoginFixture.freshMysql("quareTor_test_registration");
        bundle = CsWindow.getLangBundle();
    }

    @AfterEach
    void closeWindows() throws Exception {
        LoginFixture.closeWindows();
    }

    @Test
    void registrationMailsTheCodeThatCompletesItAtTheNextLogin() throws Exception {
        String login = "jan" + System.nanoTime();
        long start = System.currentTimeMillis();
        Parent loginView = showLogin();

        register(login, login + "@firma.example");
        LoginFixture.waitForAlert(bundle.getString("successRegister"));
        String mail = LoginFixture.mail(start, "Subject: quareTor registration: " + login);
        assertTrue(mail.startsWith("From: sender@mail.example\nTo: " + AppSettings.getAdminEmail() + "\n"), mail);
        String key = validationCode(mail);
        LoginFixture.closeAlerts();

        logIn(loginView, login, "Secret1");
        Parent validate = LoginFixture.windowWith("enterTextField");
        enterCode(validate, key.substring(0, 3) + "X" + key.substring(3, 7) + "X" + key.substring(7, 9) + "Y" + key.substring(9, 11) + "Z");
        TestSupport.onFx(() -> {
            assertTrue(LoginFixture.<TextField>node(validate, "enterTextField").getStyleClass().contains("error"));
            assertEquals(bundle.getString("invalidCode"), ((Label) LoginFixture.<HBox>node(validate, "infoHBox").getChildren().get(0)).getText());
            return null;
        });
        enterCode(validate, key.substring(0, 3) + "X" + key.substring(3, 7) + "X" + key.substring(7, 9) + "X" + key.substring(9, 12));
        LoginFixture.waitForAlert(bundle.getString("confirmedAfterCode"));
        assertTrue(new quareTor.login.model.Login().checkIsRegistered(login));

        logIn(loginView, login, "Secret1");
        mainWindowOpened.get(10, TimeUnit.SECONDS);
        assertEquals(login, AppSettings.getCurrentUser());
    }

    /** The validation code in the registration mail's table. */
    private static String validationCode(String mail) {
        Matcher matcher = Pattern.compile("Validation Code:</li></td><td[^>]*>&nbsp;([0-9A-Za-z]{12})</td>").matcher(mail);
        assertTrue(matcher.find(), mail);
        return matcher.group(1);
    }

    /**
     * Opens the registration form as the login window's register link does, fills it field by field as a
     * person does, the captcha as drawn, and confirms.
     */
    private void register(String login, String email) throws Exception {
        FXMLLoader loader = LoginFixture.show("RegisterView.fxml");
        Parent form = loader.getRoot();
        RegisterController controller = loader.getController();
        TestSupport.onFx(() -> {
            type(form, "nameTextField", "Jan");
            type(form, "surnameTextField", "Kowalski");
            type(form, "loginTextField", login);
            type(form, "emailTextField", email);
            type(form, "companyTextField", "Firma");
            type(form, "passwordField", "Secret1");
            type(form, "rePasswordText", "Secret1");
            type(form, "captchaTextField", captcha(controller));
            LoginFixture.<Button>node(form, "confirmButton").fire();
            return null;
        });
    }

    private static void type(Parent form, String id, String text) {
        TextField field = LoginFixture.node(form, id);
        field.requestFocus();
        field.setText(text);
        field.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.END, false, false, false, false));
    }

    private static String captcha(RegisterController controller) throws Exception {
        Field field = RegisterController.class.getDeclaredField("captchaString");
        field.setAccessible(true);
        return (String) field.get(controller);
    }

    private static void enterCode(Parent validate, String code) throws Exception {
        TestSupport.onFx(() -> {
            LoginFixture.<TextField>node(validate, "enterTextField").setText(code);
            LoginFixture.<Button>node(validate, "confirmButton").fire();
            return null;
        });
    }

    private Parent showLogin() throws Exception {
        FXMLLoader loader = LoginFixture.show("LoginView.fxml");
        LoginController controller = loader.getController();
        controller.setMain(new MainOrm() {
            @Override
            public void afterSplashScreen(Stage stage) {
                mainWindowOpened.complete(stage);
            }
        });
        return loader.getRoot();
    }

    private static void logIn(Parent login, String user, String password) throws Exception {
        TestSupport.onFx(() -> {
            LoginFixture.<TextField>node(login, "loginUserTextField").setText(user);
            LoginFixture.<PasswordField>node(login, "loginPasswordField").setText(password);
            LoginFixture.<Button>node(login, "loginPageButton").fire();
            return null;
        });
    }
}
