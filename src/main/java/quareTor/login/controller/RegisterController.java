/*
 * Drives a JavaFX registration form: initialize translates labels, draws a captcha and attaches
 * key, focus and button handlers to the fields. The handlers validate each field as it is typed in
 * or left, keep one boolean flag per field, toggle the "error" style class and show a single
 * message in infoLabel. The confirm button re-checks every flag and the captcha, and only when all
 * eight checks pass does it send a field map to Register and close the window on success. Shared
 * state is the flags, isAlertAdd (at most one alert per press) and isButtonPressed (clears old
 * error marks once after a press).
 */
package quareTor.login.controller;

import quareTor.controller.testReport.AlertsViewable;
import quareTor.login.model.Register;
import quareTor.login.model.enums.UserField;
import quareTor.model.ButtonSVG;
import quareTor.model.Tooltip;

import com.github.cage.GCage;

import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class RegisterController implements Tooltip, AlertsViewable {
    @FXML
    URL location;
    @FXML
    ResourceBundle resources;

    @FXML
    private BorderPane loginLayout;

    @FXML
    private Button confirmButton;

     @FXML
    private Label registerLabel;

    @FXML
    private Label nameLabel;

    @FXML
    private TextField nameTextField;

    @FXML
    private Label surnameLabel;

    @FXML
    private TextField surnameTextField;

    @FXML
    private Label loginLabel;

    @FXML
    private TextField loginTextField;

    @FXML
    private Label companyLabel;

    @FXML
    private TextField companyTextField;

    @FXML
    private Label passwordLabel;

    @FXML
    private PasswordField passwordField;

    @FXML
    private Label rePasswordLabel;

    @FXML
    private PasswordField rePasswordText;

    @FXML
    private Label captchaLabel;

    @FXML
    private TextField captchaTextField;

    @FXML
    private ImageView imageCaptcha;

    @FXML
    private Button refreshCaptchaButton;

    @FXML
    private Label emailLabel;

    @FXML
    private TextField emailTextField;

    @FXML
    private Label infoLabel;

    /**
     * Set in initialize to this::verify; checkTextField reports through it, so it must be set
     * before any field loses focus.
     */
    private VerificationListener verificationListener;
    private Register register;

    /**
     * Current captcha token; it is replaced on every refresh, every confirm press and at start,
     * and is compared exactly, case included.
     */
    private String captchaString;

    /**
     * Per-field validity flags read by the confirm button; all start false, so a field that was
     * never focused or checked fails on confirm.
     */
    private boolean nameOK = false;
    private boolean surnameOK = false;
    private boolean loginOK = false;
    private boolean emailOk = false;
    private boolean companyOK = false;
    private boolean passwordOK = false;
    private boolean rePassOK = false;
    /**
     * True once an alert was shown during the current confirm press, so several failing fields
     * raise only one alert; reset at the end of each press.
     */
    private boolean isAlertAdd = false;
    /**
     * Set by a confirm press and cleared by the first focus gain on the password or re-entry
     * field, which also clears the other fields' error marks.
     */
    private boolean isButtonPressed = false;

    /**
     * Register is created before the email and login checks, which query it when a field loses
     * focus. Enter handling uses key-pressed, so it does not replace the key-released handlers set
     * by the name, surname and password checks.
     */
    public void initialize() {
        addTranslation();
        infoLabel.getStyleClass().add("error");
        register = new Register();
        captcha();
        actionButtons();
        Platform.runLater(this::enterUtility);
        checkPasswordCorrection();
        checkRePassword();
        checkEmail();
        checkLogin();
        createListener(this::verify);
        verifySimpleFields();
        captchaRemoveError();

    }

    private void addTranslation() {
        nameLabel.setText(resources.getString("firstName"));
        surnameLabel.setText(resources.getString("lastName"));
        companyLabel.setText(resources.getString("company"));
        passwordLabel.setText(resources.getString("password"));
        rePasswordLabel.setText(resources.getString("confPass"));
        registerLabel.setText(resources.getString("register"));
        confirmButton.setText(resources.getString("register"));
    }

    /**
     * Name and surname each get two focus listeners, one rejecting space, ASCII punctuation or
     * digits and one rejecting 1 or 2 characters: "Anna-Maria" fails on the hyphen, "Jo" fails on
     * length, "Ann" passes. An empty field passes both predicates here but is still rejected on
     * confirm.
     */
    private void verifySimpleFields() {
        toUpperCaseFirstLetters(nameTextField);
        toUpperCaseFirstLetters(surnameTextField);
        checkTextField(nameTextField, o -> o.matches(".*[ -/:-@\\[-`{-~].*") || o.matches(".*[0-9].*"), resources.getString("allowLettersName"), VerifyEnum.name);
        checkTextField(surnameTextField, o -> o.matches(".*[ -/:-@\\[-`{-~].*") || o.matches(".*[0-9].*"), resources.getString("allowLettersSurname"), VerifyEnum.surname);
        checkTextField(nameTextField, o -> o.length() != 0 && o.length() <= 2, resources.getString("tooShortName"), VerifyEnum.name);
        checkTextField(surnameTextField, o -> o.length() != 0 && o.length() <= 2, resources.getString("tooShortSurname"), VerifyEnum.surname);
        checkTextField(companyTextField, o -> o.length() != 0 && o.length() <= 2, resources.getString("companyShort"), VerifyEnum.company);
    }

    /**
     * Gaining focus unmarks the captcha field; the mark itself comes from a failed confirm.
     */
    private void captchaRemoveError() {
        captchaTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                removeError(captchaTextField);
            }
        });
    }

    private void createListener(VerificationListener verificationListener) {
        this.verificationListener = verificationListener;
    }

    /**
     * Passes only when the flag is true and the text is not empty; each failing field is marked,
     * and the shared alert is shown on the first failure of the press only.
     */
    private boolean isReadyToSave(boolean IsOk, TextField textField) {
        if (IsOk && textField.getText().length() > 0) {
            return true;
        }
        addError(textField);
        if (!isAlertAdd) {
            createAlert(resources.getString("checkFields"));
            isAlertAdd = true;
        }
        return false;
    }

    /**
     * Keeps rePassOK in step with the re-entry field and marks it on mismatch, without replacing
     * the password requirements message if that is shown.
     */
    private void checkRePassword() {
        toolTip(resources.getString("samePassword"), rePasswordText);
        rePasswordText.setOnKeyReleased(event -> {
            String rePasswordString = rePasswordText.getText();
            String passwordString = passwordField.getText();
            // A match counts only while the password field itself is unmarked: with password "abc"
            // marked as invalid, typing "abc" here still leaves rePassOK false.
            if (rePasswordString.equals(passwordString) && !passwordField.getStyleClass().contains("error")) {
                removeError(rePasswordText);
                removeInfo(resources.getString("samePassword"));
                rePassOK = true;
            } else {
                if (!infoLabel.getText().equals(resources.getString("requirementsPassLabel"))) {
                    infoLabel.setText(resources.getString("samePassword"));
                }
                rePasswordText.getStyleClass().toString();
                addError(rePasswordText);
                rePassOK = false;
            }
            // An emptied re-entry loses its mark, but rePassOK keeps the value just computed.
            if (rePasswordString.length() == 0) {
                removeError(rePasswordText);
            }
        });

        rePasswordText.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                if (rePasswordText.getText().length() == 0) {
                    removeError(rePasswordText);
                    removeInfo(resources.getString("samePassword"));
                }
            } else {
                // On gaining focus the flag is recomputed by plain comparison, so an empty
                // re-entry under a non-empty password is marked at once.
                if (rePasswordText.getText().equals(passwordField.getText())) {
                    rePassOK = true;
                } else {
                    rePassOK = false;
                    addError(rePasswordText);
                    if (!infoLabel.getText().equals(resources.getString("requirementsPassLabel"))) {
                        infoLabel.setText(resources.getString("samePassword"));
                    }
                }
                removeErrorAfterButton();
            }
        });
    }

    private void checkPasswordCorrection() {
        toolTip(resources.getString("requirementsPass"), passwordField);
        passwordField.setOnKeyReleased(event -> {
            String rePasswordString = rePasswordText.getText();
            String text = passwordField.getText();
            // Editing the password marks or clears a mismatch on a re-entry that is already filled
            // in; the re-entry counts as confirmed only while it matches.
            if (rePasswordString.equals(text) && !passwordField.getStyleClass().contains("error")) {
                removeError(rePasswordText);
            } else if (rePasswordString.length() != 0) {
                addError(rePasswordText);
            }
            rePassOK = rePasswordString.equals(text);
            // A single character is not marked yet, but it does not pass either. The rule is at
            // least 6 characters, one uppercase A to Z and one digit: "Abcde1" passes, "abcdef1" fails.
            if (text.length() > 1) {
                if (text.length() >= 6 && text.matches(".*[A-Z].*") && text.matches(".*[0-9].*")) {
                    removeError(passwordField);
                    passwordOK = true;
                } else {
                    passwordField.getStyleClass().toString();
                    addError(passwordField);
                    passwordOK = false;
                }
            } else {
                passwordOK = false;
            }
        });

        // On leaving, an empty password is cleared of mark and message; a non-empty one is judged
        // only by uppercase letter and digit, and passwordOK is not changed here.
        passwordField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                if (passwordField.getText().length() < 1) {
                    removeError(passwordField);
                    removeInfo(resources.getString("requirementsPassLabel"));
                } else {
                    String text = passwordField.getText();
                    if (text.matches(".*[A-Z].*") && text.matches(".*[0-9].*")) {
                        removeError(passwordField);
                        removeInfo(resources.getString("requirementsPassLabel"));
                    } else {
                        addError(passwordField);
                        addInfo(resources.getString("requirementsPassLabel"));
                    }
                }
            } else {
                String text = passwordField.getText();
                // On gaining focus a password of two or more characters failing the full rule is
                // marked; the requirements text is shown only if no other message is present.
                if (text.length() > 1 && (!text.matches(".*[A-Z].*") || !text.matches(".*[0-9].*") || text.length() < 6)) {
                    addError(passwordField);
                    if (infoLabel.getText().equals("")) {
                        infoLabel.setText(resources.getString("requirementsPassLabel"));
                    }
                }
                removeErrorAfterButton();
            }
        });
    }

    /**
     * Only the six non-password fields are cleared; their flags are not touched, so a field that
     * failed stays false until it is checked again.
     */
    private void removeErrorAfterButton() {
        if (isButtonPressed) {
            surnameTextField.getStyleClass().removeAll("error");
            nameTextField.getStyleClass().removeAll("error");
            companyTextField.getStyleClass().removeAll("error");
            emailTextField.getStyleClass().removeAll("error");
            loginTextField.getStyleClass().removeAll("error");
            captchaTextField.getStyleClass().removeAll("error");
            isButtonPressed = false;
        }
    }

    private void actionButtons() {
        confirmButtonAction();
        refreshCaptchaButtonAction();
    }

    private void refreshCaptchaButtonAction() {
        refreshCaptchaButton.setOnAction(e -> captcha());
    }

    /**
     * Every field is checked with no short-circuit, so all failing fields get marked in one press.
     */
    private void confirmButtonAction() {
        confirmButton.setOnAction(event -> {
            isButtonPressed = true;
            boolean[] booleans = new boolean[8];
            booleans[0] = isReadyToSave(nameOK, nameTextField);
            booleans[1] = isReadyToSave(surnameOK, surnameTextField);
            booleans[2] = isReadyToSave(loginOK, loginTextField);
            booleans[3] = isReadyToSave(emailOk, emailTextField);
            booleans[4] = isReadyToSave(companyOK, companyTextField);
            booleans[5] = isReadyToSave(passwordOK, passwordField);
            booleans[6] = isReadyToSave(rePassOK, rePasswordText);

            // With a correct captcha and no failing field, the re-entry and captcha are reset
            // before the save is attempted, so if the save fails the user must confirm the
            // password and solve a new captcha again.
            if (captchaTextField.getText().equals(captchaString)) {
                booleans[7] = true;
                if (!isAlertAdd) {
                    rePasswordText.setText("");
                    rePassOK = false;
                    captcha();
                }
            } else {
                // A wrong captcha is marked, joins the single alert and is replaced right away.
                booleans[7] = isReadyToSave(false, captchaTextField);
                captcha();
            }

            checkBeforeAddToDataBase(booleans);
            isAlertAdd = false;
            infoLabel.setText("");
        });
    }

    /**
     * The loop stops at the first false entry; the save runs only if all eight entries are true
     * and no alert was raised in this press.
     */
    private void checkBeforeAddToDataBase(boolean[] verifyTable) {
        boolean isError = false;
        for (int i = 0; i < verifyTable.length && !isError; i++) {
            if (!verifyTable[i]) {
                isError = true;
            }
        }
        if (!isError && !isAlertAdd) {
            boolean isAdded = addToDataBaseUser();
            // On success the result alert is shown and the window closes; on failure
            // addToDataBaseUser has already shown its own alert.
            if (isAdded) {
                addAlert(resources, resources.getString("successRegister"));
                close();
            }
        }
    }

    /**
     * Email is lowercased and trimmed the same way as in checkEmail, so the stored value matches
     * the one checked for duplicates; other fields are stored as typed.
     */
    private boolean addToDataBaseUser() {
        boolean isAdd = false;
        HashMap<UserField, String> map = new HashMap<>();
        map.put(UserField.name , nameTextField.getText());
        map.put(UserField.surname, surnameTextField.getText());
        map.put(UserField.login, loginTextField.getText());
        map.put(UserField.password, passwordField.getText());
        map.put(UserField.email, emailTextField.getText().toLowerCase().trim());
        map.put(UserField.company, companyTextField.getText());

        try {
            boolean internetFailure = false;
            // No connection gives only the network alert; a false result or an SQLException gives
            // the creation alert, and the method returns false in all these cases.
            if (register.isConnectionAvailable()) {
                isAdd = register.addRegisteredUser(map);
            } else {
                createAlert(resources.getString("errorNet"));
                internetFailure = true;
            }
            if (!isAdd && !internetFailure) {
                createAlert(resources.getString("errorCreate"));
            }
        } catch (SQLException e) {
            createAlert(resources.getString("errorCreate"));
        }

        return isAdd;
    }

    /**
     * Each call builds a new GCage, takes a new token from its generator and converts the drawn
     * AWT image to a JavaFX image for the view; the refresh button is restyled each time as well.
     */
    private void captcha() {
        new ButtonSVG().styleSVGtoButton(refreshCaptchaButton, "REFRESH");
        GCage cage = new GCage();
        captchaString = cage.getTokenGenerator().next();
        Image image = SwingFXUtils.toFXImage(cage.drawImage(captchaString), null);
        imageCaptcha.setImage(image);
    }

    /**
     * Run through Platform.runLater from initialize, so the focus request happens after the form
     * is placed in its scene.
     */
    private void enterUtility() {
        nameTextField.requestFocus();
        List<TextField> textFields = new ArrayList<>();
        textFields.add(nameTextField);
        textFields.add(surnameTextField);
        textFields.add(loginTextField);
        textFields.add(emailTextField);
        textFields.add(companyTextField);
        textFields.add(passwordField);
        textFields.add(rePasswordText);
        textFields.add(captchaTextField);

        // Enter moves the focus to the next field in the form
        for (int i = 0; i < textFields.size() - 1; i++) {
            int actualIndex = i;
            textFields.get(i).setOnKeyPressed(event -> {
                if (event.getCode().equals(KeyCode.ENTER)) {
                    textFields.get(actualIndex + 1).requestFocus();
                }
            });
            // Fires on gaining and losing focus; while no message is shown it clears every field's
            // error mark, so marks disappear once their message is gone.
            textFields.get(i).focusedProperty().addListener((observable, oldValue, newValue) -> {
                if (infoLabel.getText().equals("")) {
                    for (TextField textField : textFields) {
                        textField.getStyleClass().removeAll("error");
                    }
                    infoLabel.setText("");
                }
            });
        }
    }

    /**
     * Leaving with text marks it invalid by syntax or as already registered; leaving it empty
     * changes nothing, and gaining focus clears mark and messages but keeps emailOk.
     */
    private void checkEmail() {
        toolTip(resources.getString("validEmail"), emailTextField);
        emailTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            String text = emailTextField.getText().toLowerCase().trim();
            if (!newValue) {
                if (text.length() != 0) {
                    boolean validEmailAddress = isValidEmailAddress(text);
                    if (!validEmailAddress) {
                        addInfo(resources.getString("validEmail"));
                        emailTextField.getStyleClass().add("error");
                        emailOk = false;
                    } else {
                        try {
                            // If the lookup throws, the trace is printed and emailOk keeps its
                            // previous value.
                            boolean isExist = register.checkExistEmail(text);
                            if (isExist) {
                                addInfo(resources.getString("storedEmail"));
                                addError(emailTextField);
                                emailOk = false;
                            } else {
                                removeError(emailTextField);
                                emailOk = true;
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                removeInfo(resources.getString("validEmail"));
                removeInfo(resources.getString("storedEmail"));
                removeError(emailTextField);
            }
        });
    }

    /**
     * InternetAddress parses the string and validate checks its syntax; either throwing
     * AddressException yields false.
     */
    private boolean isValidEmailAddress(String emailString) {
        try {
            InternetAddress email = new InternetAddress(emailString);
            email.validate();
            return true;
        } catch (AddressException ex) {
            return false;
        }
    }

    /**
     * The style list is checked first so "error" is added once; removeError removes a single
     * occurrence.
     */
    private void addError(TextField textField) {
        String s = textField.getStyleClass().toString();
        if (!s.contains("error")) {
            textField.getStyleClass().add("error");
        }
    }

    private void removeError(TextField textField) {
        textField.getStyleClass().remove("error");
    }

    /**
     * On leaving, 1 or 2 characters are rejected without a lookup; any other length, empty
     * included, is looked up, and an empty login that is not found sets loginOK true but is still
     * rejected on confirm.
     */
    private void checkLogin() {
        loginTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                String login = loginTextField.getText();
                if (login.length() != 0 && login.length() <= 2) {
                    addError(loginTextField);
                    addInfo(resources.getString("tooShortLogin"));
                    loginOK = false;
                } else {
                    try {
                        boolean exist = register.checkExistLogin(login);
                        if (exist) {
                            addError(loginTextField);
                            addInfo(resources.getString("userExists"));
                            loginOK = false;

                        } else {
                            loginOK = true;
                            removeError(loginTextField);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                removeError(loginTextField);
                removeInfo(resources.getString("userExists"));
                removeInfo(resources.getString("tooShortLogin"));
            }
        });
    }

    private void addInfo(String info) {
        infoLabel.setText(info);
    }

    /**
     * Clears the label only when it shows exactly this message, so a message from another field
     * stays visible.
     */
    private void removeInfo(String info) {
        if (infoLabel.getText().equals(info)) {
            infoLabel.setText("");
        }
    }

    /**
     * The flag becomes true when the field gains focus and false when it is left failing the
     * predicate; a passing value is unmarked only if this check's own message is showing.
     */
    private void checkTextField(TextField textField, Predicate<String> predicate, String text, VerifyEnum value) {
        textField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            String name = textField.getText();
            if (!newValue) {
                if (predicate.test(name)) {
                    verificationListener.verify(value, false);
                    addError(textField);
                    addInfo(text);
                } else if (text.equals(infoLabel.getText())) {
                    removeError(textField);
                }
            } else {
                verificationListener.verify(value, true);
                removeError(textField);
                removeInfo(text);
            }
        });
    }

    /**
     * Runs on every key release: "anna" becomes "Anna" and the caret moves to the end, since
     * replacing the text would otherwise reset it.
     */
    private void toUpperCaseFirstLetters(TextField textField) {
        textField.setOnKeyReleased(event -> {
            String text = textField.getText();
            if (text.length() >= 1) {
                textField.setText(text.substring(0, 1).toUpperCase() + text.substring(1));
                textField.positionCaret(textField.getLength());
            }
        });
    }

    /**
     * Receives the results from checkTextField and stores them in the matching flag; any other
     * value leaves every flag unchanged.
     */
    private void verify(VerifyEnum value, boolean isCorrect) {
        switch (value) {
            case name:
                nameOK = isCorrect;
                break;
            case surname:
                surnameOK = isCorrect;
                break;
            case company:
                companyOK = isCorrect;
                break;
        }
    }

    /**
     * Shows the message through addAlert from AlertsViewable using this controller's bundle.
     */
    private void createAlert(String info) {
        addAlert(resources, info);
    }

    /**
     * Closes the Stage that holds the form, called only after a successful registration.
     */
    private void close() {
        ((Stage) loginLayout.getScene().getWindow()).close();
    }
}
