/*
 * Exercises self-registration end to end on a fresh MySQL database. A test fills the registration
 * form on the FX thread and waits for the alert the form raises. It then finds the registration
 * mail by its subject, pulls the 12-character validation code out of the mail's HTML table, logs
 * in with the new account and enters a variant of the code in the window that login opens. Whether
 * the accepted code carries inserted letters depends on report mode, which the second test
 * switches off. Helpers read the captcha the controller drew through reflection, so a form passes
 * its captcha check unless a wrong text is passed in.
 */
package quareTor.login;

import quareTor.AppSettings;
import quareTor.TestSupport;
import quareTor.helpers.ConnOrm;
import quareTor.helpers.CsWindow;
import quareTor.login.controller.RegisterController;
import quareTor.login.model.Login;
import quareTor.login.model.UtilsDb;
import quareTor.model.databaseModel.entityTestReport.UserQuareTor;

import java.lang.reflect.Field;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 5: registration with captcha, the code mailed to the admin, the code entered at the next login. */
class RegistrationTest {
    /**
     * Handed to every login view shown; only the first test waits on it, after the login that
     * should open the main window.
     */
    private final CompletableFuture<Stage> mainWindowOpened = new CompletableFuture<>();
    private ResourceBundle bundle;

    @BeforeEach
    void freshDatabase() throws Exception {
        // Each test starts on a newly set up database that already holds the admin account, so a
        // user count of 1 below means only that admin row exists.
        LoginFixture.freshMysql("quareTor_test_registration");
        bundle = CsWindow.getLangBundle();
    }

    @AfterEach
    void closeWindows() throws Exception {
        TestSupport.closeWindows();
    }

    @Test
    void registrationMailsTheCodeThatCompletesItAtTheNextLogin() throws Exception {
        // The nanoTime suffix makes the login, and with it the mail subject searched for below,
        // unique to this run.
        String login = "jan" + System.nanoTime();
        long start = System.currentTimeMillis();
        Parent loginView = LoginFixture.showLogin(mainWindowOpened);

        fillForm(login, login + "@firma.example", "Secret1", null);
        LoginFixture.waitForAlert(bundle.getString("successRegister"));
        String mail = LoginFixture.mail(start, "Subject: quareTor registration: " + login);
        // In report mode the recipient is the address AppSettings holds for the admin; the whole
        // mail is the failure message, so a mismatch shows it.
        assertTrue(mail.startsWith("From: sender@mail.example\nTo: " + AppSettings.getAdminEmail() + "\n"), mail);
        String key = validationCode(mail);
        LoginFixture.closeAlerts();

        LoginFixture.logIn(loginView, login, "Secret1");
        Parent validate = LoginFixture.windowWith("enterTextField");
        // This variant is refused: with key ABCDEFGHIJKL it becomes ABCXDEFGXHIYJKZ, where the
        // third inserted letter is Y and the last key character is swapped for Z; the field gets
        // the error style and the info box's first label shows invalidCode.
        enterCode(validate, key.substring(0, 3) + "X" + key.substring(3, 7) + "X" + key.substring(7, 9) + "Y" + key.substring(9, 11) + "Z");
        TestSupport.onFx(() -> {
            assertTrue(LoginFixture.<TextField>node(validate, "enterTextField").getStyleClass().contains("error"));
            assertEquals(bundle.getString("invalidCode"), ((Label) LoginFixture.<HBox>node(validate, "infoHBox").getChildren().get(0)).getText());
            return null;
        });
        // The form accepted in report mode is the full key with X after its 3rd, 7th and 9th
        // characters, so ABCDEFGHIJKL becomes ABCXDEFGXHIXJKL.
        enterCode(validate, key.substring(0, 3) + "X" + key.substring(3, 7) + "X" + key.substring(7, 9) + "X" + key.substring(9, 12));
        LoginFixture.waitForAlert(bundle.getString("confirmedAfterCode"));
        // Read from the database rather than the UI, so it checks that the code was stored as
        // completing the registration.
        assertTrue(new Login().checkIsRegistered(login));

        LoginFixture.logIn(loginView, login, "Secret1");
        // get throws a TimeoutException after ten seconds if this login never opens the main
        // window, which fails the test.
        mainWindowOpened.get(10, TimeUnit.SECONDS);
        assertEquals(login, AppSettings.getCurrentUser());
    }

    @Test
    void outsideReportModeTheCodeGoesToTheAdminsStoredAddressAndIsEnteredAsIs() throws Exception {
        // The body runs with report mode switched off and returns null as its result.
        LoginFixture.withCreateReport(false, () -> {
            UserQuareTor admin = new Login().getUserFromLogin("admin");
            // The admin's address is stored encrypted with AppSettings' value key, so the To line
            // checked below must be the decrypted stored address rather than the AppSettings one;
            // update writes the changed admin row back.
            admin.setEmail(new UtilsDb().encrypt("szef@firma.example", AppSettings.getValueUtil()));
            ConnOrm.getDaoTestUserReport().update(admin);
            String login = "ola" + System.nanoTime();
            long start = System.currentTimeMillis();
            Parent loginView = LoginFixture.showLogin(mainWindowOpened);

            fillForm(login, login + "@firma.example", "Secret1", null);
            String mail = LoginFixture.mail(start, "Subject: quareTor registration: " + login);
            assertTrue(mail.startsWith("From: sender@mail.example\nTo: szef@firma.example\n"), mail);
            String key = validationCode(mail);
            LoginFixture.closeAlerts();

            LoginFixture.logIn(loginView, login, "Secret1");
            Parent validate = LoginFixture.windowWith("enterTextField");
            // The report-mode form with inserted X letters is refused outside report mode, so the
            // account stays unregistered.
            enterCode(validate, key.substring(0, 3) + "X" + key.substring(3, 7) + "X" + key.substring(7, 9) + "X" + key.substring(9, 12));
            assertFalse(new Login().checkIsRegistered(login));
            // The key exactly as mailed completes the registration.
            enterCode(validate, key);
            LoginFixture.waitForAlert(bundle.getString("confirmedAfterCode"));
            assertTrue(new Login().checkIsRegistered(login));
            // A completed self-registration gets the standard user role.
            assertEquals("user_standard", new Login().getUserFromLogin(login).getUserRole());
            return null;
        });
    }

    @Test
    void wrongCaptchaSavesNothingAndDrawsANewOne() throws Exception {
        RegisterController controller = fillForm("jan" + System.nanoTime(), "jan@firma.example", "Secret1", "wrong");

        LoginFixture.waitForAlert(bundle.getString("checkFields"));
        // Only the admin row, so the refused form stored nothing.
        assertEquals(1, ConnOrm.getDaoTestUserReport().countOf());
        // Read again after the refusal, the controller's captcha field does not hold the typed
        // text.
        assertNotEquals("wrong", captcha(controller));
    }

    @Test
    void takenLoginTakenEmailAndWeakPasswordAreMarkedAndNothingIsSaved() throws Exception {
        LoginFixture.addUser("anna", "anna@firma.example", "Secret1", true);

        // Same login and address as the stored user and a password the form rejects; the captcha
        // is the drawn one, so only these three fields can fail.
        fillForm("anna", "anna@firma.example", "abcdef1", null);

        LoginFixture.waitForAlert(bundle.getString("checkFields"));
        Parent form = LoginFixture.windowWith("captchaTextField");
        // Keeps the ids of fields carrying the error style in the listed order, so the equality
        // below also checks that name, surname and company stay unmarked.
        List<String> marked = TestSupport.onFx(() -> List.of("nameTextField", "surnameTextField", "loginTextField",
                "emailTextField", "companyTextField", "passwordField").stream()
                .filter(id -> LoginFixture.<TextField>node(form, id).getStyleClass().contains("error")).toList());
        assertEquals(List.of("loginTextField", "emailTextField", "passwordField"), marked);
        // The admin and the user added above; the refused form added none.
        assertEquals(2, ConnOrm.getDaoTestUserReport().countOf());
    }

    @Test
    void passwordChangedAfterItsConfirmationIsNotSaved() throws Exception {
        // the password edited without touching the confirmation again; the confirmation set to one
        // character, then the password cut to that character and the confirmation clicked into
        String[][] cases = {{"passwordField", "Secret2"},
                {"rePasswordText", "S", "passwordField", "S", "rePasswordText", null}};
        // Each case opens a new form, typed in full with Secret1 in both password fields, then
        // applies its edits in pairs of field id and text.
        for (String[] edits : cases) {
            fillForm("jan" + System.nanoTime(), "jan@firma.example", "Secret1", null, edits);
            LoginFixture.waitForAlert(bundle.getString("checkFields"));
            // The user count stays at the admin row alone after each case.
            assertEquals(1, ConnOrm.getDaoTestUserReport().countOf());
            // Closing the form and alert between cases keeps the next case's window and alert
            // lookups from finding this case's ones.
            TestSupport.closeWindows();
        }
    }

    /** The validation code in the registration mail's table. */
    private static String validationCode(String mail) {
        // Captures exactly 12 letters or digits from the table cell after the Validation Code
        // label, following its non-breaking space entity; a longer or shorter code does not match.
        Matcher matcher = Pattern.compile("Validation Code:</li></td><td[^>]*>&nbsp;([0-9A-Za-z]{12})</td>").matcher(mail);
        assertTrue(matcher.find(), mail);
        return matcher.group(1);
    }

    /**
     * Opens the registration form as the login window's register link does, fills it field by field as a
     * person does, then the given edits (field id and text, or no text to click into the field), the
     * captcha as drawn (or the given wrong one), and confirms.
     */
    private static RegisterController fillForm(String login, String email, String password, String wrongCaptcha,
                                               String... edits) throws Exception {
        FXMLLoader loader = LoginFixture.show("RegisterView.fxml");
        Parent form = loader.getRoot();
        RegisterController controller = loader.getController();
        // Typing, edits, captcha and the confirm press run in one FX-thread task, so the form
        // receives them in this order with no other queued FX event in between.
        TestSupport.onFx(() -> {
            LoginFixture.type(form, "nameTextField", "Jan");
            LoginFixture.type(form, "surnameTextField", "Kowalski");
            LoginFixture.type(form, "loginTextField", login);
            LoginFixture.type(form, "emailTextField", email);
            LoginFixture.type(form, "companyTextField", "Firma");
            LoginFixture.type(form, "passwordField", password);
            LoginFixture.type(form, "rePasswordText", password);
            // Edits come in pairs of field id and text, so their count must be even; a null text
            // only moves focus into the field without changing its text.
            for (int i = 0; i < edits.length; i += 2) {
                if (edits[i + 1] == null) {
                    LoginFixture.<TextField>node(form, edits[i]).requestFocus();
                } else {
                    LoginFixture.type(form, edits[i], edits[i + 1]);
                }
            }
            // The drawn captcha is read here, after the edits, so the typed value is the one the
            // controller checks on confirm.
            LoginFixture.type(form, "captchaTextField", wrongCaptcha != null ? wrongCaptcha : captcha(controller));
            LoginFixture.press(form, "confirmButton");
            return null;
        });
        return controller;
    }

    private static String captcha(RegisterController controller) throws Exception {
        // Reflection on the private field captchaString; renaming that field makes this throw
        // NoSuchFieldException.
        Field field = RegisterController.class.getDeclaredField("captchaString");
        field.setAccessible(true);
        return (String) field.get(controller);
    }

    private static void enterCode(Parent validate, String code) throws Exception {
        TestSupport.onFx(() -> {
            // Replaces the whole field text, then confirms in the same FX-thread task.
            LoginFixture.<TextField>node(validate, "enterTextField").setText(code);
            LoginFixture.press(validate, "confirmButton");
            return null;
        });
    }
}
