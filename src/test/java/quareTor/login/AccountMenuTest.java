/*
 * Drives the main window's Settings menu after a real login on a fresh MySQL database. It covers
 * changing account details through the authorization window, the account window's password and
 * email sections, and logout. startAndLogIn shows the login page the way MainOrm does and waits
 * for the window holding menuBAR. openAccountDetails clicks the menu item, authorizes as admin and
 * waits for the window holding rePasswordField. Scene nodes are touched only inside
 * TestSupport.onFx, while waits for windows and alerts poll through LoginFixture. Saved results
 * are checked against the database through Login, not through the UI.
 */
package quareTor.login;

import quareTor.AppSettings;
import quareTor.MainOrm;
import quareTor.TestSupport;
import quareTor.helpers.CsWindow;
import quareTor.login.model.Login;

import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 7 and Logout, from the main window's Settings menu after logging in at start. */
class AccountMenuTest {
    /**
     * Read after the database opens, so menu and alert texts are matched in the language the
     * windows use.
     */
    private ResourceBundle bundle;

    @BeforeEach
    void freshDatabase() throws Exception {
        // Each test class uses its own database name, dropped and recreated before every test.
        LoginFixture.freshMysql("quareTor_test_account_menu");
        bundle = CsWindow.getLangBundle();
        // Clears the logged-in user so each test's login starts from no user.
        AppSettings.setCurrentUser(null);
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Without this, windowWith could find windows left from an earlier test.
        TestSupport.closeWindows();
    }

    @Test
    void adminChangesPasswordFromSettings() throws Exception {
        Parent main = startAndLogIn("admin", LoginFixture.ADMIN_PASSWORD);
        Parent change = openAccountDetails(main);
        TestSupport.onFx(() -> {
            LoginFixture.type(change, "passwordField", "Admin2024");
            LoginFixture.type(change, "rePasswordField", "Admin2024");
            LoginFixture.press(change, "saveButton");
            return null;
        });
        // Waiting for the saved alert makes sure the save has finished before the database is
        // read.
        LoginFixture.waitForAlert(bundle.getString("accountDetailsSaved"));

        // The new password is checked through Login against the stored user.
        assertTrue(new Login().checkPassword("admin", "Admin2024"));
    }

    @Test
    void outsideReportModeAdminChangesEmailAndPassword() throws Exception {
        // Outside report mode the account window adds the admin's email rows, which this test
        // fills.
        LoginFixture.withCreateReport(false, () -> {
            Parent main = startAndLogIn("admin", LoginFixture.ADMIN_PASSWORD);
            Parent change = openAccountDetails(main);
            TestSupport.onFx(() -> {
                // The email field and its confirmation are expected at grid rows 0 and 1.
                assertEquals(List.of(0, 1), emailRows(change).stream().map(GridPane::getRowIndex).collect(Collectors.toList()));
                saveEmailAndPassword(change, "szef@firma.example", "Admin2024");
                return null;
            });
            LoginFixture.waitForAlert(bundle.getString("accountDetailsSaved"));

            Login login = new Login();
            assertEquals("szef@firma.example", login.getUserFromLogin("admin").getEmail());
            assertTrue(login.checkPassword("admin", "Admin2024"));
            return null;
        });
    }

    /** Unticking a section drops its rows and their error marks; the next window shows every section again. */
    @Test
    void outsideReportModeAnUntickedSectionIsLeftOutAndComesBackInTheNextWindow() throws Exception {
        LoginFixture.withCreateReport(false, () -> {
            Parent main = startAndLogIn("admin", LoginFixture.ADMIN_PASSWORD);
            Parent change = openAccountDetails(main);
            TestSupport.onFx(() -> {
                LoginFixture.type(change, "passwordField", "Admin2024");
                LoginFixture.type(change, "rePasswordField", "Admin2024");
                // the empty email rows are marked, then their section is unticked
                LoginFixture.press(change, "saveButton");
                assertEquals(List.of(bundle.getString("compleateAll")), infoTexts(change));
                // Index 1 is the email section, so unticking it leaves only the password section
                // for the next save.
                sectionBox(change, 1).fire();
                LoginFixture.press(change, "saveButton");
                return null;
            });
            LoginFixture.waitForAlert(bundle.getString("accountDetailsSaved"));
            // Closing this alert matters, because the later waitForAlert for the same text would
            // otherwise succeed at once.
            LoginFixture.closeAlerts();
            assertTrue(new Login().checkPassword("admin", "Admin2024"));

            // Authorization now needs the new password saved above.
            Parent unticked = openAccountDetails(main, "Admin2024");
            TestSupport.onFx(() -> {
                // Unticks the password section, then closes the window without saving.
                sectionBox(unticked, 0).fire();
                unticked.getScene().getWindow().hide();
                return null;
            });
            // The new password can be saved only if the fresh window has the password section
            // ticked again.
            Parent again = openAccountDetails(main, "Admin2024");
            TestSupport.onFx(() -> {
                saveEmailAndPassword(again, "szef@firma.example", "Admin2025");
                return null;
            });
            LoginFixture.waitForAlert(bundle.getString("accountDetailsSaved"));
            assertTrue(new Login().checkPassword("admin", "Admin2025"));
            return null;
        });
    }

    @Test
    void outsideReportModeAnEmailChangedAfterItsConfirmationIsNotSaved() throws Exception {
        LoginFixture.withCreateReport(false, () -> {
            Parent main = startAndLogIn("admin", LoginFixture.ADMIN_PASSWORD);
            String email = new Login().getUserFromLogin("admin").getEmail();
            Parent change = openAccountDetails(main);
            TestSupport.onFx(() -> {
                List<TextField> emailRows = emailRows(change);
                LoginFixture.type(emailRows.get(0), "szef@firma.example");
                LoginFixture.type(emailRows.get(1), "szef@firma.example");
                // Overwrites the first email after its confirmation was typed, so the two rows
                // differ.
                LoginFixture.type(emailRows.get(0), "kadry@firma.example");
                LoginFixture.type(change, "passwordField", "Admin2024");
                LoginFixture.type(change, "rePasswordField", "Admin2024");
                LoginFixture.press(change, "saveButton");
                // The mismatch refuses the whole save, including the valid password pair.
                assertEquals(List.of(bundle.getString("compleateAll")), infoTexts(change));
                return null;
            });

            // Compared with the email read before the window opened, so any stored change would
            // fail here.
            assertEquals(email, new Login().getUserFromLogin("admin").getEmail());
            return null;
        });
    }

    @Test
    void authorizationRefusesAnotherUsersLoginAndAWrongPassword() throws Exception {
        // A registered non-admin user, whose correct password must still be refused for lack of
        // permissions.
        LoginFixture.addUser("anna", "anna@firma.example", "Secret1", true);
        Parent main = startAndLogIn("admin", LoginFixture.ADMIN_PASSWORD);
        clickSettingsItem(main, "changeUserDetails");
        // The authorization window is found by its mainVBox node.
        Parent authorization = LoginFixture.windowWith("mainVBox");

        LoginFixture.logIn(authorization, "anna", "Secret1");
        LoginFixture.waitForAlert(bundle.getString("noPermissions"));
        LoginFixture.logIn(authorization, "admin", "wrong");
        LoginFixture.waitForAlert(bundle.getString("invalidDataLogin"));

        // Neither attempt may lead to the account window.
        assertNull(TestSupport.onFx(() -> LoginFixture.shownWith("rePasswordField")));
    }

    @Test
    void newPasswordThatBreaksTheRulesOrDiffersFromItsConfirmationIsNotSaved() throws Exception {
        Parent main = startAndLogIn("admin", LoginFixture.ADMIN_PASSWORD);
        clickSettingsItem(main, "changeUserDetails");
        LoginFixture.logIn(LoginFixture.windowWith("mainVBox"), "admin", LoginFixture.ADMIN_PASSWORD);
        Parent change = LoginFixture.windowWith("rePasswordField");

        // The first pair agrees with itself, so its refusal comes from the password rules; the
        // second pair differs from its confirmation.
        for (String[] entry : new String[][]{{"admin2024", "admin2024"}, {"Admin2024", "Admin2025"}}) {
            TestSupport.onFx(() -> {
                LoginFixture.type(change, "passwordField", entry[0]);
                LoginFixture.type(change, "rePasswordField", entry[1]);
                LoginFixture.press(change, "saveButton");
                // Only the first line under the fields is checked.
                assertEquals(bundle.getString("compleateAll"),
                        ((Label) LoginFixture.<HBox>node(change, "infoHBox").getChildren().get(0)).getText());
                return null;
            });
        }

        // After both refusals the original password still works.
        assertTrue(new Login().checkPassword("admin", LoginFixture.ADMIN_PASSWORD));
    }

    @Test
    void logoutShowsTheLoginWindow() throws Exception {
        Parent main = startAndLogIn("admin", LoginFixture.ADMIN_PASSWORD);

        clickSettingsItem(main, "logout");

        Parent login = LoginFixture.windowWith("loginPageButton");
        TestSupport.onFx(() -> {
            // Logout must hide the main window as well as show the login window.
            assertFalse(main.getScene().getWindow().isShowing());
            assertTrue(login.getScene().getWindow().isShowing());
            return null;
        });
    }

    /** Shows the login window as MainOrm does at start on MySQL, logs in and waits for the main window. */
    private static Parent startAndLogIn(String user, String password) throws Exception {
        TestSupport.onFx(() -> {
            // loadLoginPage builds and shows windows, so it is called on the FX thread.
            new MainOrm().loadLoginPage(CsWindow.getLangBundle());
            return null;
        });
        LoginFixture.logIn(LoginFixture.windowWith("loginPageButton"), user, password);
        // The main window is recognized by its menuBAR node.
        return LoginFixture.windowWith("menuBAR");
    }

    /** Settings > change account details, authorised as admin: the account window. */
    private Parent openAccountDetails(Parent main) throws Exception {
        return openAccountDetails(main, LoginFixture.ADMIN_PASSWORD);
    }

    /**
     * The password parameter lets a test authorize again after it has changed the admin password.
     */
    private Parent openAccountDetails(Parent main, String password) throws Exception {
        clickSettingsItem(main, "changeUserDetails");
        LoginFixture.logIn(LoginFixture.windowWith("mainVBox"), "admin", password);
        return LoginFixture.windowWith("rePasswordField");
    }

    /** The email and confirmation fields the account window adds for the admin; on the FX thread. */
    private static List<TextField> emailRows(Parent change) {
        GridPane grid = LoginFixture.node(change, "mainGrid");
        // PasswordField extends TextField, so the password fields have to be excluded explicitly
        // to leave only the email rows.
        return grid.getChildren().stream().filter(node -> node instanceof TextField && !(node instanceof PasswordField))
                .map(node -> (TextField) node).collect(Collectors.toList());
    }

    /** Types the email and the password, each with its confirmation, and presses save; on the FX thread. */
    private static void saveEmailAndPassword(Parent change, String email, String password) {
        List<TextField> emailRows = emailRows(change);
        LoginFixture.type(emailRows.get(0), email);
        LoginFixture.type(emailRows.get(1), email);
        LoginFixture.type(change, "passwordField", password);
        LoginFixture.type(change, "rePasswordField", password);
        LoginFixture.press(change, "saveButton");
    }

    /** The section's tick box: 0 password, 1 email; on the FX thread. */
    private static CheckBox sectionBox(Parent change, int index) {
        // The cast and the index depend on the tick boxes being the HBox's children in section
        // order.
        return (CheckBox) LoginFixture.<HBox>node(change, "checkBoxesHBox").getChildren().get(index);
    }

    /** The lines the account window shows under its fields; on the FX thread. */
    private static List<String> infoTexts(Parent change) {
        // The cast assumes every child of infoHBox is a Label.
        return LoginFixture.<HBox>node(change, "infoHBox").getChildren().stream().map(node -> ((Label) node).getText())
                .collect(Collectors.toList());
    }

    private void clickSettingsItem(Parent main, String key) throws Exception {
        TestSupport.onFx(() -> {
            MenuBar menuBar = LoginFixture.node(main, "menuBAR");
            // Matches the Settings menu by id and the item by its translated text; orElseThrow
            // fails the test if no item matches.
            MenuItem item = menuBar.getMenus().stream().filter(menu -> "menuLabelSettings".equals(menu.getId()))
                    .flatMap(menu -> menu.getItems().stream())
                    .filter(menuItem -> bundle.getString(key).equals(menuItem.getText())).findFirst().orElseThrow();
            item.fire();
            return null;
        });
    }
}
