/*
 * Lets a user set a new password in a dialog, and lets an admin also change the account email,
 * validating each field as it is typed or left and saving through Login. One of the two start
 * methods binds the user and calls doAfterFindUser, which decides whether email rows are added and
 * wires focus listeners. Field state is shared through textFieldMap, labelMap and the static exist
 * flag of each TextFieldEnum constant, so validity lives in the "error" style class of each field.
 * The save handler reads that state, updates only the visible pairs and closes the window on
 * success.
 */
package quareTor.controller;

import quareTor.AppSettings;
import quareTor.controller.testReport.AlertsViewable;
import quareTor.login.controller.CheckBoxDisableAble;
import quareTor.login.model.Login;
import quareTor.model.Tooltip;
import quareTor.model.databaseModel.entityTestReport.UserQuareTor;

import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class ChangeAccountDataController implements AlertsViewable, Tooltip {

    @FXML
    private URL location;
    @FXML
    private ResourceBundle resources;

    @FXML
    private BorderPane parentBorderPane;

    @FXML
    private Label titleLabel;

    @FXML
    private Label userLabel;

    @FXML
    private Button saveButton;

    @FXML
    private GridPane mainGrid;

    @FXML
    private Label passwordLabel;

    @FXML
    private PasswordField passwordField;

    @FXML
    private PasswordField rePasswordField;

    @FXML
    private Label rePasswordLabel;
    @FXML
    private HBox infoHBox;

    @FXML
    private HBox checkBoxesHBox;

    /**
     * Set once in initialize to a handler that flips a check box's disabled state, so unticking
     * one option disables the other and at least one stays selected.
     */
    private CheckBoxDisableAble checkBoxDisableAble;

    private Login loginModel;


    /**
     * Null until the runLater in initialize runs, because the scene is not attached while FXML
     * initialize executes; every height change depends on it.
     */
    private Window window;

    private UserQuareTor user;

    private Map<TextFieldEnum, TextField> textFieldMap;

    private Map<TextFieldEnum, Label> labelMap;

    /**
     * Set after each save attempt so the next focus change on any field clears the info label
     * through removeInfoAfterButton.
     */
    private boolean afterButtonAction = false;

    /**
     * True only when opened through startChangePasswordFromCode; saving then also closes
     * fromCodeStage and deletes the user's reset code.
     */
    private boolean isFromCode = false;

    private Stage fromCodeStage;

    /**
     * Order matters: the maps and the static exist flags must be reset before any validator or
     * save handler reads them.
     */
    public void initialize() {
        createAndInitializeMaps();
        translate();
        loginModel = new Login();
        // Deferred because the scene and its window do not exist yet during FXML initialization.
        Platform.runLater(() -> {
            window = parentBorderPane.getScene().getWindow();
            ((Stage) window).setTitle(AppSettings.appName + " - " + resources.getString("changeUserDetails"));
        });
        checkPasswordField();
        saveButton.setOnAction(event -> {
            // A failed check shows the "complete all" message and leaves the dialog open.
            if (haveError()) {
                addInfoText(resources.getString("compleateAll"), true);
            } else {
                boolean isOkPassword = true;
                boolean isOkEmail = true;
                // Only pairs currently shown are saved; a hidden pair keeps its true default and
                // does not block success.
                if (TextFieldEnum.password.isExist()) {
                    isOkPassword = loginModel.updatePassword(user, textFieldMap.get(TextFieldEnum.password).getText());
                }
                if (TextFieldEnum.email.isExist()) {
                    isOkEmail = loginModel.updateEmail(user, textFieldMap.get(TextFieldEnum.email).getText());
                }

                // The window closes only if every attempted update returned true; otherwise the
                // dialog stays open with the entered values.
                if (isOkEmail && isOkPassword) {
                    addAlert(resources, resources.getString("accountDetailsSaved"));
                    if (isFromCode) {
                        fromCodeStage.close();
                        // fromCodeStage is assigned by a runLater in startChangePasswordFromCode,
                        // so it is set by the time a click arrives.
                        loginModel.deleteResetPasswordCodeByUser(user.getId());
                    }
                    ((Stage) window).close();
                }
            }
            afterButtonAction = true;
        });
        setCheckBoxDisableAble(checkBox -> checkBox.setDisable(!checkBox.isDisabled()));
    }

    /**
     * Marks each visible field that is empty or already flagged, then reports whether any mapped
     * field carries the "error" class; hidden fields had their class removed when hidden, so they
     * do not count.
     */
    private boolean haveError() {
        for (TextFieldEnum value : TextFieldEnum.values()) {
            if (value.isExist()) {
                TextField textField = textFieldMap.get(value);
                boolean error = textField.getStyleClass().contains("error") || textField.getText().length() == 0;
                if (error) {
                    addError(textField);
                }
            }
        }
        return textFieldMap.keySet().parallelStream().anyMatch(key -> textFieldMap.get(key).getStyleClass().contains("error"));
    }

    /**
     * Only the first handler is kept; later calls are ignored.
     */
    private void setCheckBoxDisableAble(CheckBoxDisableAble checkBoxDisableAble) {
        if (this.checkBoxDisableAble == null) {
            this.checkBoxDisableAble = checkBoxDisableAble;
        }
    }

    private void createAndInitializeMaps() {
        textFieldMap = new HashMap<>();
        labelMap = new HashMap<>();
        // Each dialog starts with only the password rows, whatever an earlier dialog left.
        TextFieldEnum.email.setExist(false);
        TextFieldEnum.reEmail.setExist(false);
        TextFieldEnum.password.setExist(true);
        TextFieldEnum.rePassword.setExist(true);
        // Only the password pair is mapped here; the email pair is added by addEmailToMap for
        // admins.
        textFieldMap.put(TextFieldEnum.password, passwordField);
        textFieldMap.put(TextFieldEnum.rePassword, rePasswordField);
        labelMap.put(TextFieldEnum.password, passwordLabel);
        labelMap.put(TextFieldEnum.rePassword, rePasswordLabel);

        toolTip(resources.getString("requirementsPass"), passwordField);
        toolTip(resources.getString("samePassword"),rePasswordField);
    }

    /**
     * Validates the password on every key release and re-checks the confirmation against it, so
     * editing either field keeps the pair in sync.
     */
    private void checkPasswordField() {
        passwordField.setOnKeyReleased(event -> {
            String password = passwordField.getText();
            int size = password.length();
            if (passwordMatches(password)) {
                removeError(passwordField);

                addInfoText(resources.getString("requirementsPassLabel"), false);
            } else {
                addError(passwordField);

                // The requirement message appears only from the second character on, so a single
                // typed character does not show it at once.
                if (size >= 2) {
                    addInfoText(resources.getString("requirementsPassLabel"), true);
                }
            }

            // The confirmation is cleared only if it equals the password and the password itself
            // is valid; an empty confirmation is left untouched.
            if (rePasswordField.getText().equals(password) && !passwordField.getStyleClass().contains("error")) {
                removeError(rePasswordField);
            } else if (rePasswordField.getText().length() > 0) {
                addError(rePasswordField);
            }
        });

        passwordField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                // Entering an empty field drops a stale error so the user starts without a red
                // border.
                if (passwordField.getText().length() == 0) {
                    removeError(passwordField);
                }
                if (infoHBox.getChildren().size() == 0 && passwordField.getStyleClass().contains("error")) {

                    addInfoText(resources.getString("requirementsPassLabel"), true);
                }
            } else {
                Platform.runLater(() -> {
                    if (passwordField.getStyleClass().contains("error")) {
                        addInfoText(resources.getString("requirementsPassLabel"), true);
                    }
                });
            }
        });
        checkRePasswordField();
    }

    /**
     * Requires an uppercase A to Z letter, a digit and at least six characters: "Abc123" passes,
     * "abc123" fails for lack of a capital, "Ab1" fails on length.
     */
    private boolean passwordMatches(String password) {
        return password.matches(".*[A-Z].*") && password.matches(".*[0-9].*") && password.length() >= 6;
    }


    /**
     * Adds a focus listener that runs predicate on focus loss and shows or hides errorString.
     * Called twice on the same field, the focus listeners accumulate, while the key handlers set
     * in checkReEmail are replaced because setOn methods keep only the latest handler.
     */
    private void checkEmailPredicate(TextField emailTextField, TextField reEmailTextField, Predicate<String> predicate, String errorString) {
        emailTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                // When focus moves to the save button, only the red border is set; the message is
                // left to the save handler.
                if (!saveButton.isFocused()) {
                    // The value is lowercased and trimmed for checking, the form in which
                    // Login.updateEmail saves it.
                    String email = emailTextField.getText().toLowerCase().trim();
                    if (predicate.test(email)) {
                        if (!emailTextField.getStyleClass().contains("error")) {
                            removeError(emailTextField);
                        }
                        addInfoText(errorString, false);
                    } else {
                        // An empty email is not flagged on leaving, so tabbing through an
                        // untouched field shows no message.
                        if (email.length() != 0) {
                            addInfoText(errorString, true);
                            addError(emailTextField);
                        }
                    }
                } else {
                    if (!predicate.test(emailTextField.getText().toLowerCase().trim())) {
                        addError(emailTextField);
                    }
                }
            } else {
                // Focusing the field clears its flag and its message; the check runs again on
                // leaving.
                removeError(emailTextField);
                addInfoText(errorString, false);
            }
        });
        checkReEmail(emailTextField, reEmailTextField);
    }

    private void checkReEmail(TextField emailTextField, TextField reEmailTextField) {
        // An edit of the email flags a filled confirmation that no longer matches it, as the
        // password field does for its confirmation.
        emailTextField.setOnKeyReleased(event -> {
            if (reEmailTextField.getText().equals(emailTextField.getText())) {
                removeError(reEmailTextField);
            } else if (reEmailTextField.getText().length() > 0) {
                addError(reEmailTextField);
            }
        });

        // Mirrors checkRePasswordField: the confirmation is valid only when equal to a valid
        // email.
        reEmailTextField.setOnKeyReleased(event -> {
            String reEmail = reEmailTextField.getText();
            int size = reEmail.length();
            boolean error = emailTextField.getStyleClass().contains("error");
            if (reEmail.equals(emailTextField.getText()) && !error) {
                removeError(reEmailTextField);
            } else if (size > 0) {
                addError(reEmailTextField);
            }
        });

        reEmailTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                if (!emailTextField.getStyleClass().contains("error") && emailTextField.getText().equals(reEmailTextField.getText())) {
                    removeError(reEmailTextField);
                }
            } else {
                // Leaving an empty confirmation clears its flag; haveError still rejects it at
                // save time.
                if (reEmailTextField.getText().length() == 0) {

                    removeError(reEmailTextField);
                }
            }
        });

    }

    /**
     * Uses JavaMail address parsing and validation; any AddressException means invalid.
     */
    private boolean isValidEmailAddress(String emailString) {
        try {
            InternetAddress email = new InternetAddress(emailString);
            email.validate();
            return true;//is valid.
        } catch (AddressException ex) {

            return false;//is not valid.
        }
    }


    /**
     * Same rules as the email confirmation: equal to a valid password clears the flag, a mismatch
     * flags it unless empty.
     */
    private void checkRePasswordField() {
        rePasswordField.setOnKeyReleased(event -> {
            String password = rePasswordField.getText();
            boolean error = passwordField.getStyleClass().contains("error");
            if (password.equals(passwordField.getText()) && !error) {
                removeError(rePasswordField);
            } else if (rePasswordField.getText().length() > 0) {
                addError(rePasswordField);
            }
        });

        rePasswordField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                if (!passwordField.getStyleClass().contains("error") && passwordField.getText().equals(rePasswordField.getText())) {
                    removeError(rePasswordField);
                }
            } else {
                if (rePasswordField.getText().length() == 0) {

                    removeError(rePasswordField);
                }
            }
        });
    }

    private void removeError(TextField textField) {
        // removeAll drops every copy of the class, in case it was added more than once.
        textField.getStyleClass().removeAll("error");
    }

    /**
     * Guarded so the class appears at most once per field.
     */
    private void addError(TextField textField) {
        if (!textField.getStyleClass().contains("error")) {

            textField.getStyleClass().add("error");
        }
    }

    private void translate() {
        passwordLabel.setText(resources.getString("password"));
        rePasswordLabel.setText(resources.getString("confPass"));
        saveButton.setText(resources.getString("buttonSaveConfirm"));
        titleLabel.setText(resources.getString("userName"));
    }


    /**
     * Builds the email and confirmation rows in grid rows 0 and 1, above the password rows, and
     * attaches both predicates so the email must be well formed and not already stored.
     */
    private void adminChangeAccountData() {
        TextField emailTextField = new TextField();
        Label emailLabel = new Label("Email");
        mainGrid.add(emailLabel, 0, 0);
        mainGrid.add(emailTextField, 1, 0);
        setMargin(emailTextField);
        setMargin(emailLabel);

        TextField reEmailTextField = new TextField();
        Label reEmailLabel = new Label(resources.getString("confirmEmail"));
        mainGrid.add(reEmailLabel, 0, 1);
        mainGrid.add(reEmailTextField, 1, 1);
        setMargin(reEmailTextField);
        setMargin(reEmailLabel);
        addEmailToMap(emailTextField, reEmailTextField, emailLabel, reEmailLabel);

        checkEmailPredicate(emailTextField, reEmailTextField, this::isValidEmailAddress, resources.getString("validEmail"));

        checkEmailPredicate(emailTextField, reEmailTextField, this::isNewEmail, resources.getString("storedEmail"));

        // The check boxes let the admin hide either pair; both start selected because both pairs
        // start shown.
        prepareChoiceBoxes();
        toolTip(resources.getString("validEmail"), emailTextField);
    }

    // Returns true when the email is not stored yet, i.e. it may be used.
    private boolean isNewEmail(String email) {
        try {
            // A database error counts as "not new", so the email is rejected rather than saved
            // unchecked.
            if (!loginModel.checkExistEmail(email)) {
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void prepareChoiceBoxes() {
        CheckBox passwordCheckBox = new CheckBox(resources.getString("changePass"));
        CheckBox emailCheckBox = new CheckBox(resources.getString("changeEmail"));
        passwordCheckBox.setSelected(true);
        emailCheckBox.setSelected(true);

        checkBoxesHBox.getChildren().addAll(passwordCheckBox, emailCheckBox);

        HBox.setMargin(passwordCheckBox, new Insets(10, 10, 5, 0));
        HBox.setMargin(emailCheckBox, new Insets(10, 0, 5, 10));


        checkBoxesAction(passwordCheckBox, TextFieldEnum.password, emailCheckBox);
        checkBoxesAction(emailCheckBox, TextFieldEnum.email, passwordCheckBox);
    }

    /**
     * Toggles the pair starting at value, which is the constant and the next one in declaration
     * order: email with reEmail, password with rePassword. Hiding removes both rows, clears their
     * text and flags and shrinks the window by 82; showing re-adds them at grid rows equal to
     * their ordinals and grows it by 82.
     */
    private void checkBoxesAction(CheckBox checkBoxToAction, TextFieldEnum value, CheckBox toChange) {
        checkBoxToAction.setOnAction(event -> {
            removeInfo();
            TextFieldEnum[] values = TextFieldEnum.values();
            List<TextFieldEnum> list = new ArrayList<>();
            list.add(values[value.ordinal()]);
            list.add(values[value.ordinal() + 1]);
            if (!checkBoxToAction.isSelected()) {
                for (TextFieldEnum key : list) {
                    mainGrid.getChildren().removeAll(textFieldMap.get(key), labelMap.get(key));
                    values[key.ordinal()].setExist(false);
                    textFieldMap.get(key).setText("");
                    removeError(textFieldMap.get(key));
                }
                window.setHeight(window.getHeight() - 82);
                // Flips the other check box, so while one pair is hidden the other cannot be
                // hidden too.
                checkBoxDisableAble.changeState(toChange);
            } else {
                for (TextFieldEnum key : list) {
                    mainGrid.add(labelMap.get(key), 0, key.ordinal());
                    mainGrid.add(textFieldMap.get(key), 1, key.ordinal());
                    values[key.ordinal()].setExist(true);
                }
                checkBoxDisableAble.changeState(toChange);
                window.setHeight(window.getHeight() + 82);
            }
            // The Enter chain is rebuilt because the visible set of fields changed.
            textFieldUtility();
        });
    }

    private void addEmailToMap(TextField emailTextField, TextField reEmailTextField, Label emailLabel, Label reEmailLabel) {
        TextFieldEnum.email.setExist(true);
        TextFieldEnum.reEmail.setExist(true);
        textFieldMap.put(TextFieldEnum.email, emailTextField);
        textFieldMap.put(TextFieldEnum.reEmail, reEmailTextField);
        labelMap.put(TextFieldEnum.email, emailLabel);
        labelMap.put(TextFieldEnum.reEmail, reEmailLabel);
    }

    private void setMargin(Node node) {
        GridPane.setMargin(node, new Insets(5, 0, 5, 0));
    }

    /**
     * The user must be set before doAfterFindUser, which reads its role.
     */
    public void startChangePasswordFromSettings(UserQuareTor user) {
        this.user = user;
        userLabel.setText(this.user.getLogin());

        doAfterFindUser();
    }

    /**
     * Shows or hides a single info label under the form, and the window grows or shrinks by 30
     * with it. With no label, addError true adds one and false does nothing. With a label showing,
     * false hides it only if its text equals infoText, and true replaces its text if different. So
     * a message from another check survives a request to hide this one.
     */
    private void addInfoText(String infoText, boolean addError) {
        if (infoHBox.getChildren().size() > 0) {
            Label label = (Label) infoHBox.getChildren().get(0);
            if (infoText.equals(label.getText()) && !addError) {
                infoHBox.getChildren().removeAll(infoHBox.getChildren());
                window.setHeight(window.getHeight() - 30);
            } else if (!infoText.equals(label.getText()) && addError) {

                label.setText(infoText);
            }
        } else {
            if (addError) {
                Label label = new Label(infoText);
                label.getStyleClass().add("error");
                infoHBox.getChildren().addAll(label);
                HBox.setMargin(label, new Insets(10, 0, 0, 0));
                // Deferred so the height change is applied after the label is added.
                Platform.runLater(() -> window.setHeight(window.getHeight() + 30));
            }
        }
    }

    private void removeInfoAfterButton() {
        if (afterButtonAction) {
            removeInfo();
            afterButtonAction = false;
        }
    }

    private void removeInfo() {
        if (infoHBox.getChildren().size() > 0) {
            infoHBox.getChildren().removeAll(infoHBox.getChildren());
            window.setHeight(window.getHeight() - 30);
        }
    }

    /**
     * The previous stage is read later because mainLayout's scene may not be ready yet; isFromCode
     * is what makes saving close it.
     */
    public void startChangePasswordFromCode(UserQuareTor user, VBox mainLayout) {
        Platform.runLater(() -> fromCodeStage = (Stage) mainLayout.getScene().getWindow());
        isFromCode = true;
        this.user = user;
        userLabel.setText(this.user.getLogin());

        doAfterFindUser();
    }

    private void doAfterFindUser() {
        // Admins get the email rows unless report creation is active; everyone else changes only
        // the password.
        if (!user.getUserRole().equals("admin") || AppSettings.isCreateReport()) {
            textFieldMap.get(TextFieldEnum.password).requestFocus();
        } else {
            adminChangeAccountData();
            textFieldMap.get(TextFieldEnum.email).requestFocus();
        }
        // Deferred so the email pair, when added, is already in textFieldMap before listeners are
        // attached.
        Platform.runLater(() -> {
            textFieldMap.keySet().forEach(key -> {
                textFieldUtility();
                if (key.isExist()) {
                    // Any focus change on a visible field clears a message left by the last save
                    // attempt.
                    textFieldMap.get(key).focusedProperty().addListener(observable -> {
                        removeInfoAfterButton();
                    });
                }
            });
        });
    }

    // Pressing Enter moves the focus to the next visible field.
    private void textFieldUtility() {

        // Outside an admin session the email pair is marked hidden, so Enter never jumps to it and
        // haveError and save skip it.
        if (!"admin".equals(AppSettings.getCurrentUser())) {
            TextFieldEnum.email.setExist(false);
            TextFieldEnum.reEmail.setExist(false);
        }

        Arrays.stream(TextFieldEnum.values()).forEach(key -> {
            // The last constant has no successor, so it gets no Enter handler from this loop.
            if (key.ordinal() < TextFieldEnum.values().length - 1) {
                int next = key.ordinal() + 1;
                TextFieldEnum value = TextFieldEnum.values()[next];
                // Both fields must be visible; for example, with email hidden, Enter in password
                // still moves to rePassword, and reEmail gets no handler.
                if (value.isExist() && key.isExist()) {
                    this.textFieldMap.get(key).setOnKeyPressed(event -> {
                        if (event.getCode().equals(KeyCode.ENTER)) {
                            textFieldMap.get(value).requestFocus();
                        }
                    });
                }
            }
        });
    }

    /**
     * Declaration order equals the grid row order and the pairing used by checkBoxesAction; the
     * exist flag is static per constant, so createAndInitializeMaps resets it for each dialog.
     */
    private enum TextFieldEnum {
        email(false), reEmail(false), password(true), rePassword(true);

        public boolean isExist() {
            return exist;
        }

        public void setExist(boolean exist) {
            this.exist = exist;
        }

        private boolean exist;

        TextFieldEnum(boolean exist) {
            this.exist = exist;
        }
    }
}
