package quareTor.login;

import quareTor.AppSettings;
import quareTor.MainOrm;
import quareTor.TestSupport;
import quareTor.helpers.ConnOrm;
import quareTor.helpers.CsWindow;
import quareTor.login.controller.LoginController;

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
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 6: forgot password, the key mailed to the user, the key leading to a new password. */
class ForgotPasswordTest {
    private final CompletableFuture<Stage> mainWindowOpened = new CompletableFuture<>();
    private ResourceBundle bundle;

    @BeforeEach
    void freshDatabase() throws Exception {
        LoginFixture.freshMysql("quareTor_test_forgot");
        bundle = CsWindow.getLangBundle();
        AppSettings.setCurrentUser(null);
    }

    @AfterEach
    void closeWindows() throws Exception {
        LoginFixture.closeWindows();
    }

    @Test
    void mailedKeyLeadsToANewPasswordThatLogsIn() throws Exception {
        String login = "anna" + System.nanoTime();
        LoginFixture.addUser(login, login + "@firma.example", "OldPass1", true);
        long start = System.currentTimeMillis();
        Parent loginView = showLogin();

        Parent forgot = askForKey(loginView, login + "@firma.example");
        LoginFixture.waitForAlert(bundle.getString("resetEmailSend"));
        String mail = LoginFixture.mail(start, "Subject: quareTor Reset password: " + login);
        assertTrue(mail.startsWith("From: sender@mail.example\nTo: " + login + "@firma.example\n"), mail);
        Matcher matcher = Pattern.compile("Reset key:</li></td><td[^>]*>&nbsp;([0-9A-Za-z]{12})</td>").matcher(mail);
        assertTrue(matcher.find(), mail);

        TestSupport.onFx(() -> {
            ((HBox) forgot.lookup("#forgotHBox")).getChildren().get(0).getOnMouseClicked().handle(null);
            return null;
        });
        Parent enterKey = LoginFixture.waitFor(() -> java.util.Optional.ofNullable(LoginFixture.shownWith("enterTextField"))
                .filter(root -> ((Label) root.lookup("#titleLabel")).getText().equals(bundle.getString("enterResetKey"))));
        TestSupport.onFx(() -> {
            LoginFixture.<TextField>node(enterKey, "enterTextField").setText(matcher.group(1));
            LoginFixture.<Button>node(enterKey, "confirmButton").fire();
            return null;
        });
        Parent change = LoginFixture.windowWith("rePasswordField");
        TestSupport.onFx(() -> {
            assertEquals(login, LoginFixture.<Label>node(change, "userLabel").getText());
            type(change, "passwordField", "NewPass2");
            LoginFixture.<PasswordField>node(change, "passwordField").fireEvent(
                    new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            assertTrue(LoginFixture.<PasswordField>node(change, "rePasswordField").isFocused());
            type(change, "rePasswordField", "NewPass2");
            LoginFixture.<Button>node(change, "saveButton").fire();
            return null;
        });
        LoginFixture.waitForAlert(bundle.getString("accountDetailsSaved"));
        assertEquals(0, ConnOrm.getDaoChangePassword().countOf());

        logIn(loginView, login, "NewPass2");
        mainWindowOpened.get(10, TimeUnit.SECONDS);
        assertEquals(login, AppSettings.getCurrentUser());
    }

    /** Opens the forgot-password dialog from the login window and sends the given email. */
    private static Parent askForKey(Parent loginView, String email) throws Exception {
        TestSupport.onFx(() -> {
            LoginFixture.<Label>node(loginView, "forgotLabel").getOnMouseClicked().handle(null);
            return null;
        });
        Parent forgot = LoginFixture.windowWith("forgotHBox");
        TestSupport.onFx(() -> {
            LoginFixture.<TextField>node(forgot, "enterTextField").setText(email);
            LoginFixture.<Button>node(forgot, "confirmButton").fire();
            return null;
        });
        return forgot;
    }

    private static void type(Parent form, String id, String text) {
        TextField field = LoginFixture.node(form, id);
        field.requestFocus();
        field.setText(text);
        field.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.END, false, false, false, false));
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
