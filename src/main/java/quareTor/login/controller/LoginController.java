/*
 * Drives the login window: when the FXML is loaded it sets localized texts and wires the login
 * button, Enter-key navigation, and the register and forgot labels. A login attempt asks the Login
 * model whether the user name exists, then checks the password. It then either opens the
 * registration-completion dialog or stores the current user and hands the window to the main
 * application. Dialogs go through addView, which loads an FXML from /view with the same resource
 * bundle, passes its controller to a callback and shows it as an application-modal window.
 */
package quareTor.login.controller;

import quareTor.AppSettings;
import quareTor.MainOrm;
import quareTor.controller.testReport.AlertsViewable;
import quareTor.login.model.Login;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Login Controller.
 */
public class LoginController implements AlertsViewable {
    @FXML
    URL location;
    /**
     * Injected by FXMLLoader with the bundle given to the loader; every localized text here and in
     * views opened by addView comes from it.
     */
    @FXML
    ResourceBundle resources;
    @FXML
    private BorderPane loginLayout;
    @FXML
    private Button loginPageButton;
    @FXML
    private Label loginPageLabel;
    @FXML
    private Label loginUserLabel;
    @FXML
    private TextField loginUserTextField;
    @FXML
    private Label loginPasswordLabel;
    @FXML
    private Label forgotLabel;
    @FXML
    private PasswordField loginPasswordField;
    @FXML
    private Label registerLabel;


    /**
     * Set only through setMain; it must be set before a login succeeds, because the success branch
     * calls it.
     */
    private MainOrm main;
    private Login loginModel;


    /**
     * Called by FXMLLoader after field injection; the model is created first because the handlers
     * wired below use it.
     */
    public void initialize() {
        loginModel = new Login();
        addTranslation();
        buttonAction();
        enterUtility();
        registerAction();
        forgotAction();
    }

    private void registerAction() {
        registerLabel.setOnMouseClicked(event -> {
            try {
                if (loginModel.isSetAdminEmail()) {
                    // The consumer is empty, so nothing is set on the register view's controller.
                    addView("RegisterView.fxml", controller -> {
                    });
                } else {
                    addAlert(resources, resources.getString("changeAdminDetails"));
                }
            } catch (IOException | SQLException exception) {
                exception.printStackTrace();
            }
        });
    }

    private void forgotAction() {
        forgotLabel.setOnMouseClicked(event -> {
            try {
                // The method reference fixes T as ValidateResetController, so the loaded view's
                // controller must be of that type.
                addView("ValidateResetView.fxml", ValidateResetController::forgotCodeUtility);
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        });
    }

    /**
     * Focus the login field and move on with the Enter key.
     */
    private void enterUtility() {
        // Deferred with runLater so focus is requested after initialize returns and the field sits
        // in its scene.
        Platform.runLater(() -> loginUserTextField.requestFocus());
        loginPasswordField.setOnKeyPressed(e -> {
            if (e.getCode().equals(KeyCode.ENTER)) {
                loginPageButton.fire();
            }
        });
        loginUserTextField.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                loginPasswordField.requestFocus();
            }
        });
    }

    /**
     * Login button action.
     */
    private void buttonAction() {
        loginPageButton.setOnAction(event -> {
            String login = loginUserTextField.getText();
            String password = loginPasswordField.getText();
            // Only the case where both fields are empty is stopped here; a single empty field
            // still goes through the model checks.
            if (login.equals("") && password.equals("")) {
                createAlert(resources.getString("invalidDataLogin"));
            } else {

                try {
                    boolean loginOk = loginModel.checkExistLogin(login);
                    // Stays false when the user name is unknown, so the password is checked only
                    // for an existing login.
                    boolean passwordOk = false;
                    if (loginOk) {
                        passwordOk = loginModel.checkPassword(login, password);
                    }
                    if (loginOk && passwordOk) {
                        // A valid login that is not yet registered opens the validation view for
                        // that login instead of entering the application.
                        if (!loginModel.checkIsRegistered(login)) {
                            addView("ValidateResetView.fxml", (ValidateResetController validateResetController) -> validateResetController.checkRegistrationComplete(login));
                        } else {
                            AppSettings.setCurrentUser(login);
                            // The current window's stage is handed to the main application before
                            // the model runs its cleanup of old unregistered users and reset
                            // codes.
                            main.afterSplashScreen((Stage) loginLayout.getScene().getWindow());
                            loginModel.deleteOldUnregisteredUser();
                            loginModel.deleteOldResetCode();
                        }

                    } else {
                        createAlert(resources.getString("invalidDataLogin"));
                    }
                } catch (SQLException | IOException e) {
                    e.printStackTrace();
                    createAlert(resources.getString("errorDuringOperation"));
                }
            }
        });
    }

    /**
     * Set the localized texts of the controls.
     */
    private void addTranslation() {

        loginPageButton.setText(resources.getString("pleaseLogin"));
        loginPageLabel.setText(resources.getString("pleaseLogin"));
        registerLabel.setText(resources.getString("register"));
        loginUserLabel.setText(resources.getString("login"));
        loginPasswordLabel.setText(resources.getString("password"));
        forgotLabel.setText(resources.getString("forgotDetails"));
    }

    /**
     * Create info popup with specified text.
     *
     * @param message text
     */
    private void createAlert(String message) {
        addAlert(resources, message);

    }

    <T> void addView(String fxml, Consumer<T> consumer) throws IOException {
        // The same resource bundle is passed so the child view is localized like this one.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/" + fxml), resources);
        Stage stage = new Stage();
        Parent parent = loader.load();
        Scene scene = new Scene(parent);
        stage.setScene(scene);
        // Application-modal, so the other windows take no input while the dialog is open.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle(AppSettings.appName);
        stage.getIcons().add(new Image("images/icon.png"));
        stage.setMaximized(false);
        stage.setResizable(false);
        stage.centerOnScreen();
        stage.toFront();
        // The controller is handed to the consumer before show, so any setup it does is in place
        // when the dialog appears.
        consumer.accept(loader.getController());
        stage.show();
    }

    /**
     * required for splash screen.
     *
     * @param main main application
     */
    public void setMain(MainOrm main) {
        this.main = main;
    }

    /**
     * Creates the model on first use, so callers get a Login even if initialize has not run.
     */
    Login getLoginModel() {
        if (loginModel == null) {
            loginModel = new Login();
        }
        return loginModel;
    }
}
