/*
 * Drives one small dialog whose text field and confirm button serve three flows: entering a
 * registration validation code, asking for a password reset by email, and entering the reset key.
 * After the view loads, a caller picks a flow by calling checkRegistrationComplete or
 * forgotCodeUtility. Each of these relabels the view and replaces the confirm button's action. The
 * reset-key flow runs in a fresh copy of the view, opened from the "received key" link. Errors and
 * a processing notice appear as labels in infoHBox, and the window grows or shrinks by 30 pixels
 * with them, tracked through reduceSize.
 */
package quareTor.login.controller;

import quareTor.AppSettings;
import quareTor.controller.ChangeAccountDataController;
import quareTor.login.model.Login;
import quareTor.login.model.Register;
import quareTor.model.databaseModel.entityTestReport.UserQuareTor;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

public class ValidateResetController extends LoginController {

    @FXML
    URL location;
    @FXML
    ResourceBundle resources;
    @FXML
    private VBox mainLayout;
    @FXML
    private Button confirmButton;
    @FXML
    private Label titleLabel;
    @FXML
    private Label enterLabel;
    @FXML
    private TextField enterTextField;
    @FXML
    private HBox infoHBox;
    @FXML
    private HBox forgotHBox;

    /**
     * Created only in checkRegistrationComplete; the registration-code handler calls it, so that
     * flow must be set up through that method.
     */
    private Register register;
    /**
     * Filled in later through runLater. addError, addInfo, removeInfo and removeError all resize
     * through it.
     */
    private Window window;
    /**
     * True while an added label has made the window 30 pixels taller, so removeError shrinks it
     * only once.
     */
    private boolean reduceSize = false;
    boolean isAfterAction = true;

    @Override
    public void initialize() {
        // Only the button text is set here; the title and field label are set by whichever flow
        // method is called next.
        confirmButton.setText(resources.getString("confirm"));
        // Deferred with runLater so the window is read once the scene holding mainLayout is
        // attached to it.
        Platform.runLater(() -> window = mainLayout.getScene().getWindow());
        focusedUtility();
    }

    private void focusedUtility() {
        Platform.runLater(() -> enterTextField.requestFocus());
        // Gaining focus clears any error state, so the user can retype after a rejected entry.
        enterTextField.focusedProperty().addListener((o, oldVal, newVal) -> {
            if (newVal) {
                removeError();
            }
        });
        // Enter fires the button and then moves focus off the field; refocusing the field triggers
        // the listener above and clears a shown error.
        enterTextField.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                confirmButton.fire();
                confirmButton.requestFocus();
            }
        });
    }

    private void addTranslationAfterRegistered() {
        titleLabel.setText(resources.getString("enterValidationCode"));
        enterLabel.setText(resources.getString("code"));
    }

    /**
     * The code length depends on the settings: 15 when report creation is on, otherwise 12 when
     * the registration utility is on. Report creation is checked first. If neither setting is on,
     * the confirm button gets no action.
     */
    void checkRegistrationComplete(String login) {
        addTranslationAfterRegistered();
        register = new Register();
        if (AppSettings.isCreateReport()) {
            validationCodeWithDifferentLength(login, 15);
        } else if (AppSettings.isRegistrationUtility()) {
            validationCodeWithDifferentLength(login, 12);
        }
    }

    /**
     * An entry of the wrong length is rejected without a database call. For example, with length
     * 15, a 14-character entry goes straight to addError. Otherwise the last argument to
     * checkRegisteredKey is true only for the 12-character variant.
     */
    private void validationCodeWithDifferentLength(String login, int lengthOfCode) {
        confirmButton.setOnAction(event -> {
            String code = enterTextField.getText().trim();
            if (code.length() != lengthOfCode) {
                addError();
            } else {
                try {
                    boolean isOk = register.checkRegisteredKey(code, login, lengthOfCode == 12);
                    if (isOk) {
                        // The window close is queued, and the confirmation alert follows.
                        Platform.runLater(() -> ((Stage) mainLayout.getScene().getWindow()).close());
                        addAlert(resources, resources.getString("confirmedAfterCode"));
                    } else {
                        addError();
                    }
                } catch (SQLException exception) {
                    exception.printStackTrace();
                    addAlert(resources, resources.getString("errorDuringOperation"));
                }
            }
        });
    }

    private void addError() {
        // The style class list is checked as a string so that repeated failures add only one label
        // and grow the window only once.
        String s = enterTextField.getStyleClass().toString();
        if (!s.contains("error")) {
            enterTextField.getStyleClass().add("error");
            Label label = new Label(resources.getString("invalidCode"));
            label.getStyleClass().add("error");
            infoHBox.getChildren().addAll(label);
            HBox.setMargin(label, new Insets(10, 0, 0, 0));
            window.setHeight(window.getHeight() + 30);
            reduceSize = true;
        }
    }

    /**
     * Wrapped in runLater because buttonForgotAction calls this from a CompletableFuture pool
     * thread.
     */
    private void addInfo() {
        Platform.runLater(() -> {
            Label label = new Label(resources.getString("processing") + "...");
            infoHBox.getChildren().addAll(label);
            HBox.setMargin(label, new Insets(10, 0, 0, 0));
            window.setHeight(window.getHeight() + 30);
            reduceSize = true;
        });
    }

    private void removeInfo() {
        // Removes every child of infoHBox, including an error label, and always takes 30 pixels
        // off the height.
        infoHBox.getChildren().removeAll(infoHBox.getChildren());
        window.setHeight(window.getHeight() - 30);
        reduceSize = false;
    }

    private void removeError() {
        enterTextField.getStyleClass().removeAll("error");
        infoHBox.getChildren().removeAll(infoHBox.getChildren());
        if (reduceSize) {
            window.setHeight(window.getHeight() - 30);
            reduceSize = false;
        }
    }

    private void buttonForgotAction() {
        // addInfo runs on a pool thread and queues the processing label. After that, a 10 ms pause
        // passes and startAction is queued on the JavaFX thread, so the label is queued before the
        // lookup.
        confirmButton.setOnAction(event -> CompletableFuture.runAsync(this::addInfo).thenRun(() -> {
            try {
                Thread.sleep(10);
                Platform.runLater(this::startAction);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }));
    }

    private void startAction() {
        // The work is queued back onto the JavaFX thread, so the lookup and the email sending run
        // there. removeInfo runs on both success and SQLException.
        CompletableFuture.runAsync(() -> Platform.runLater(() -> {
            try {
                startResetPasswordUtility(getLoginModel());
                removeInfo();
            } catch (SQLException e) {
                e.printStackTrace();
                removeInfo();
                addAlert(resources, resources.getString("errorDuringOperation"));
            }
        }));
    }

    private void startResetPasswordUtility(Login loginModel) throws SQLException {
        // The address is trimmed and lowercased before lookup. The literal "admin" gets the same
        // "no email stored" alert as an unknown address.
        String email = enterTextField.getText().trim().toLowerCase();
        if (!email.equals("admin")) {
            if (loginModel.checkExistEmail(email)) {
                doAfterEmailExist(loginModel, email);
            } else {
                addAlert(resources, resources.getString("noEmailStored"));
            }
        } else {
            addAlert(resources, resources.getString("noEmailStored"));
        }
    }

    /**
     * The checks run in order: registered, then network reachable, then code stored and emailed.
     * Each failure shows its own alert.
     */
    private void doAfterEmailExist(Login loginModel, String email) throws SQLException {
        UserQuareTor userFromEmail = loginModel.getUserFromEmail(email);
        boolean registered = userFromEmail.isRegistered();
        if (registered) {
            if (loginModel.isConnectionAvailable()) {
                if (loginModel.setResetPassword(userFromEmail)) {
                    addAlert(resources, resources.getString("resetEmailSend"));
                } else addAlert(resources, resources.getString("errorDuringOperation"));
            } else addAlert(resources, resources.getString("errorNet"));
        } else {
            addAlert(resources, resources.getString("notFullyRegistered"));
        }
    }

    private void addTranslationAfterResetPassword() {
        titleLabel.setText(resources.getString("associatedEmail"));
        enterLabel.setText("Email:");
    }

    /**
     * Entry point of the reset flow. It adds the clickable "received key" label, relabels the view
     * for an email address and wires the confirm button for the reset request.
     */
    public void forgotCodeUtility() {
        Label label = new Label(resources.getString("receivedKey"));
        label.getStyleClass().add("hrefLabel");
        HBox.setMargin(label, new Insets(10, 0, 0, 0));
        forgotHBox.getChildren().addAll(label);
        addTranslationAfterResetPassword();
        buttonForgotAction();
        afterCodeReceived(label);
    }

    private void afterCodeReceived(Label label) {
        label.setOnMouseClicked(event -> {
            ((Stage) mainLayout.getScene().getWindow()).close();
            Platform.runLater(() -> {
                try {
                    Thread.sleep(100);
                    // Waits 100 ms on the JavaFX thread before loading the new view.
                    addView("ValidateResetView.fxml", ValidateResetController::addTranslationToPasteResetCode);
                } catch (IOException | InterruptedException exception) {
                    exception.printStackTrace();
                }
            });
        });
    }

    private void addTranslationToPasteResetCode() {
        titleLabel.setText(resources.getString("enterResetKey"));
        enterLabel.setText(resources.getString("key"));
        confirmButtonAfterEnterResetCode();
    }

    private void confirmButtonAfterEnterResetCode() {
        confirmButton.setOnAction(event -> {
            try {
                // The trimmed key is looked up. When it matches, ChangeAccountDataView opens with
                // that user and this layout. SQL or IO errors are only printed, with no alert.
                Optional<UserQuareTor> optional = getLoginModel().checkForResetCodePassword(enterTextField.getText().trim());
                if (optional.isPresent()) {
                    UserQuareTor userFromCode = optional.get();
                    addView("ChangeAccountDataView.fxml", (ChangeAccountDataController controller) -> controller.startChangePasswordFromCode(userFromCode, mainLayout));
                } else {
                    addAlert(resources, resources.getString("invalidKey"));
                }
            } catch (SQLException | IOException e) {
                e.printStackTrace();
            }
        });
    }
}
