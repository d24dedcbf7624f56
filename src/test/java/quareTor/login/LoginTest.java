package quareTor.login;

import quareTor.AppSettings;
import quareTor.MainOrm;
import quareTor.TestSupport;
import quareTor.helpers.CsWindow;
import quareTor.login.controller.LoginController;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Job 4: the login window at start on MySQL (LoginView.fxml, LoginController, Login). */
class LoginTest {
    private final CompletableFuture<Stage> mainWindowOpened = new CompletableFuture<>();

    @BeforeEach
    void freshDatabase() throws Exception {
        LoginFixture.freshMysql("quareTor_test_login");
    }

    @AfterEach
    void closeWindows() throws Exception {
        LoginFixture.closeWindows();
    }

    @Test
    void defaultAdminLogsInWithThePasswordTheCodeSets() throws Exception {
        Parent login = showLogin();

        logIn(login, "admin", LoginFixture.ADMIN_PASSWORD);

        assertEquals(login.getScene().getWindow(), mainWindowOpened.get(10, TimeUnit.SECONDS));
        assertEquals("admin", AppSettings.getCurrentUser());
    }

    @Test
    void wrongPasswordUnknownLoginAndEmptyFieldsAreRefused() throws Exception {
        Parent login = showLogin();
        String refused = CsWindow.getLangBundle().getString("invalidDataLogin");

        for (String[] entry : new String[][]{{"admin", "wrong"}, {"nobody", LoginFixture.ADMIN_PASSWORD}, {"", ""}}) {
            logIn(login, entry[0], entry[1]);
            LoginFixture.waitForAlert(refused);
            LoginFixture.closeAlerts();
        }
        assertFalse(mainWindowOpened.isDone());
    }

    /** The login window as MainOrm.loadLoginPage shows it; opening the main window is only recorded. */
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
