package quareTor.login;

import quareTor.AppSettings;
import quareTor.TestSupport;
import quareTor.helpers.ConnOrm;
import quareTor.helpers.CsWindow;

import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import javafx.scene.Parent;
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
    /**
     * Completed by showLogin's wiring when the main window opens after login.
     */
    private final CompletableFuture<Stage> mainWindowOpened = new CompletableFuture<>();
    private ResourceBundle bundle;

    @BeforeEach
    void freshDatabase() throws Exception {
        LoginFixture.freshMysql("quareTor_test_forgot");
        bundle = CsWindow.getLangBundle();
        // nobody is logged in while the login window shows at start
        AppSettings.setCurrentUser(null);
    }

    @AfterEach
    void closeWindows() throws Exception {
        TestSupport.closeWindows();
    }

    @Test
    void mailedKeyLeadsToANewPasswordThatLogsIn() throws Exception {
        // A login unique to this run, so searching the mailbox by subject finds only this run's
        // mail.
        String login = "anna" + System.nanoTime();
        LoginFixture.addUser(login, login + "@firma.example", "OldPass1", true);
        // Taken before the request so mail sent earlier is not considered.
        long start = System.currentTimeMillis();
        Parent loginView = LoginFixture.showLogin(mainWindowOpened);

        Parent forgot = askForKey(loginView, login + "@firma.example");
        LoginFixture.waitForAlert(bundle.getString("resetEmailSend"));
        String mail = LoginFixture.mail(start, "Subject: quareTor Reset password: " + login);
        assertTrue(mail.startsWith("From: sender@mail.example\nTo: " + login + "@firma.example\n"), mail);
        // The key is 12 letters or digits in the table cell after "Reset key:".
        Matcher matcher = Pattern.compile("Reset key:</li></td><td[^>]*>&nbsp;([0-9A-Za-z]{12})</td>").matcher(mail);
        assertTrue(matcher.find(), mail);

        Parent enterKey = openEnterKey(forgot);
        TestSupport.onFx(() -> {
            LoginFixture.<TextField>node(enterKey, "enterTextField").setText(matcher.group(1));
            LoginFixture.press(enterKey, "confirmButton");
            return null;
        });
        Parent change = LoginFixture.windowWith("rePasswordField");
        TestSupport.onFx(() -> {
            assertEquals(login, LoginFixture.<Label>node(change, "userLabel").getText());
            LoginFixture.type(change, "passwordField", "NewPass2");
            // Enter moves on to the confirmation, as the window wires it
            LoginFixture.<PasswordField>node(change, "passwordField").fireEvent(
                    new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            assertTrue(LoginFixture.<PasswordField>node(change, "rePasswordField").isFocused());
            LoginFixture.type(change, "rePasswordField", "NewPass2");
            LoginFixture.press(change, "saveButton");
            return null;
        });
        LoginFixture.waitForAlert(bundle.getString("accountDetailsSaved"));
        // Using the key removes its reset row.
        assertEquals(0, ConnOrm.getDaoChangePassword().countOf());

        LoginFixture.logIn(loginView, login, "NewPass2");
        mainWindowOpened.get(10, TimeUnit.SECONDS);
        assertEquals(login, AppSettings.getCurrentUser());
    }

    @Test
    void unknownAdminAndUnconfirmedAddressesGetNoKey() throws Exception {
        LoginFixture.addUser("ewa", "ewa@firma.example", "Secret1", false);
        Parent loginView = LoginFixture.showLogin(mainWindowOpened);

        // An unknown address and "admin" both get noEmailStored. ewa's address, not yet confirmed,
        // gets notFullyRegistered.
        String[][] cases = {{"nobody@firma.example", "noEmailStored"}, {"admin", "noEmailStored"}, {"ewa@firma.example", "notFullyRegistered"}};
        for (String[] entry : cases) {
            askForKey(loginView, entry[0]);
            LoginFixture.waitForAlert(bundle.getString(entry[1]));
            // Each case starts from a fresh login window with no dialog left open.
            TestSupport.closeWindows();
            loginView = LoginFixture.showLogin(mainWindowOpened);
        }
        // None of these requests stored a key.
        assertEquals(0, ConnOrm.getDaoChangePassword().countOf());
    }

    @Test
    void wrongKeyIsRefused() throws Exception {
        String login = "anna" + System.nanoTime();
        LoginFixture.addUser(login, login + "@firma.example", "OldPass1", true);
        Parent forgot = askForKey(LoginFixture.showLogin(mainWindowOpened), login + "@firma.example");
        LoginFixture.waitForAlert(bundle.getString("resetEmailSend"));

        Parent enterKey = openEnterKey(forgot);
        TestSupport.onFx(() -> {
            // A well-formed 12-character key that was never issued. It is refused, and the issued
            // key stays stored.
            LoginFixture.<TextField>node(enterKey, "enterTextField").setText("AAAAAAAAAAAA");
            LoginFixture.press(enterKey, "confirmButton");
            return null;
        });

        LoginFixture.waitForAlert(bundle.getString("invalidKey"));
        assertEquals(1, ConnOrm.getDaoChangePassword().countOf());
    }

    @Test
    void keyThatCannotBeMailedIsDroppedAndAnotherUsersKeyStays() throws Exception {
        LoginFixture.addUser("anna", "anna@firma.example", "OldPass1", true);
        LoginFixture.addUser("ewa", "ewa@firma.example", "Secret1", true);
        askForKey(LoginFixture.showLogin(mainWindowOpened), "anna@firma.example");
        LoginFixture.waitForAlert(bundle.getString("resetEmailSend"));
        TestSupport.closeWindows();

        // the mail server's certificate is not trusted now, so ewa's mail cannot be sent
        SSLContext trusted = SSLContext.getDefault();
        SSLContext untrusted = SSLContext.getInstance("TLS");
        // An empty trust manager array means no server certificate is trusted.
        untrusted.init(null, new TrustManager[0], null);
        SSLContext.setDefault(untrusted);
        try {
            askForKey(LoginFixture.showLogin(mainWindowOpened), "ewa@firma.example");
            LoginFixture.waitForAlert(bundle.getString("errorDuringOperation"));
        } finally {
            // Restored even if the wait fails, so later tests can send mail.
            SSLContext.setDefault(trusted);
        }
        // The failed send drops ewa's key, while anna's earlier key stays.
        assertEquals(List.of("anna"), ConnOrm.getDaoChangePassword().queryForAll().stream()
                .map(code -> code.getUserQuareTor().getLogin()).toList());
    }

    /** Opens the forgot-password dialog from the login window and sends the given email. */
    private static Parent askForKey(Parent loginView, String email) throws Exception {
        TestSupport.onFx(() -> {
            // The handler is called directly with a null event, so it must not read the event.
            LoginFixture.<Label>node(loginView, "forgotLabel").getOnMouseClicked().handle(null);
            return null;
        });
        Parent forgot = LoginFixture.windowWith("forgotHBox");
        TestSupport.onFx(() -> {
            LoginFixture.<TextField>node(forgot, "enterTextField").setText(email);
            LoginFixture.press(forgot, "confirmButton");
            return null;
        });
        return forgot;
    }

    /** Follows the dialog's "received a key" link to the dialog that takes the key. */
    private Parent openEnterKey(Parent forgot) throws Exception {
        TestSupport.onFx(() -> {
            ((HBox) forgot.lookup("#forgotHBox")).getChildren().get(0).getOnMouseClicked().handle(null);
            return null;
        });
        // Both dialogs have an enterTextField, so the key dialog is told apart by its title.
        return LoginFixture.waitFor(() -> Optional.ofNullable(LoginFixture.shownWith("enterTextField"))
                .filter(root -> ((Label) root.lookup("#titleLabel")).getText().equals(bundle.getString("enterResetKey"))));
    }
}
