/*
 * Tests the login window at start on a fresh MySQL database, along with related database upgrades.
 * showLogin overrides MainOrm's afterSplashScreen, so a successful login completes
 * mainWindowOpened with the stage instead of opening the main window. Refused logins show up as
 * alerts with the invalidDataLogin text. Other tests reopen the database to check version
 * migration and the stored reportFeature value, and set the admin's stored email to control the
 * register form.
 */
package quareTor.login;

import quareTor.AppSettings;
import quareTor.TestSupport;
import quareTor.helpers.ConnOrm;
import quareTor.helpers.CsWindow;
import quareTor.login.model.Login;
import quareTor.login.model.UtilsDb;
import quareTor.model.databaseModel.entityTestReport.UserQuareTor;

import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Job 4: the login window at start on MySQL (LoginView.fxml, LoginController, Login). */
class LoginTest {
    /**
     * JUnit makes a new test instance for each test by default, so every test gets an uncompleted
     * future.
     */
    private final CompletableFuture<Stage> mainWindowOpened = new CompletableFuture<>();
    private ResourceBundle bundle;

    @BeforeEach
    void freshDatabase() throws Exception {
        LoginFixture.freshMysql("quareTor_test_login");
        bundle = CsWindow.getLangBundle();
    }

    @AfterEach
    void closeWindows() throws Exception {
        TestSupport.closeWindows();
    }

    @Test
    void defaultAdminLogsInWithThePasswordTheCodeSets() throws Exception {
        Parent login = LoginFixture.showLogin(mainWindowOpened);

        LoginFixture.logIn(login, "admin", LoginFixture.ADMIN_PASSWORD);

        // The stage passed on is the login window's own.
        assertEquals(login.getScene().getWindow(), mainWindowOpened.get(10, TimeUnit.SECONDS));
        assertEquals("admin", AppSettings.getCurrentUser());
    }

    @Test
    void version10DatabaseWithoutAnAdminIsBroughtToTheCurrentVersion() throws Exception {
        // Rewinds the version to 10 and removes the admin, so the reopen has to run the later
        // migrations on this database.
        ConnOrm.getDaoSettings().executeRaw("UPDATE settings SET value = '10' WHERE name = 'dbVersion'");
        ConnOrm.getDaoTestUserReport().executeRaw("DELETE FROM user WHERE login = 'admin'");

        TestSupport.openDatabase();

        assertEquals("15", ConnOrm.orm.getCurrentDbVersion());
    }

    @Test
    void reportsTurnedOffAndOnAgainAreStoredAsOnAgain() throws Exception {
        // The first open runs with the report setting off and stores false; the next open runs
        // with the setting as built and stores true.
        LoginFixture.withCreateReport(false, () -> {
            TestSupport.openDatabase();
            return null;
        });
        assertEquals("false", ConnOrm.getDaoSettings().queryForEq("name", "reportFeature").get(0).getValue());

        TestSupport.openDatabase();

        assertEquals("true", ConnOrm.getDaoSettings().queryForEq("name", "reportFeature").get(0).getValue());
    }

    @Test
    void wrongPasswordUnknownLoginAndEmptyFieldsAreRefused() throws Exception {
        Parent login = LoginFixture.showLogin(mainWindowOpened);

        // Pairs: wrong password, unknown login, and both fields empty.
        for (String[] entry : new String[][]{{"admin", "wrong"}, {"nobody", LoginFixture.ADMIN_PASSWORD}, {"", ""}}) {
            LoginFixture.logIn(login, entry[0], entry[1]);
            LoginFixture.waitForAlert(bundle.getString("invalidDataLogin"));
            // Closes the alert so the next pass waits for a fresh one and not the one still
            // showing.
            LoginFixture.closeAlerts();
        }
        // No refused login may reach afterSplashScreen.
        assertFalse(mainWindowOpened.isDone());
    }

    @Test
    void registerLinkOpensTheFormOnlyWhileTheAdminHasAnEmail() throws Exception {
        UserQuareTor admin = new Login().getUserFromLogin("admin");
        // With the stored email set to the encrypted text admin, the register link must show the
        // changeAdminDetails alert and no form.
        admin.setEmail(new UtilsDb().encrypt("admin", AppSettings.getValueUtil()));
        ConnOrm.getDaoTestUserReport().update(admin);
        Parent login = LoginFixture.showLogin(mainWindowOpened);

        clickRegister(login);
        LoginFixture.waitForAlert(bundle.getString("changeAdminDetails"));
        assertNull(TestSupport.onFx(() -> LoginFixture.shownWith("captchaTextField")));

        // With the email from AppSettings.getAdminEmail stored, the same link must open the form
        // holding captchaTextField.
        admin.setEmail(new UtilsDb().encrypt(AppSettings.getAdminEmail(), AppSettings.getValueUtil()));
        ConnOrm.getDaoTestUserReport().update(admin);
        clickRegister(login);
        LoginFixture.windowWith("captchaTextField");
    }

    private static void clickRegister(Parent login) throws Exception {
        TestSupport.onFx(() -> {
            // Calls the label's click handler directly with a null event, so the handler must not
            // read the event.
            LoginFixture.<Label>node(login, "registerLabel").getOnMouseClicked().handle(null);
            return null;
        });
    }
}
