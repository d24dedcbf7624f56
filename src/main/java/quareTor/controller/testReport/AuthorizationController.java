/*
 * Runs a login dialog that re-authenticates the current application user before another window
 * opens. initialize localizes the labels and chains Enter from the login field to the password
 * field and then to the button. setLoggerList or startChangeAccountData must then arm the button
 * through authorizeUser, each passing a role test and an action. On success the dialog closes and
 * createView opens the chosen FXML as a modal window, handing its controller to the action before
 * the window shows.
 */
package quareTor.controller.testReport;

import quareTor.AppSettings;
import quareTor.MyLoggerNFC;
import quareTor.controller.ChangeAccountDataController;
import quareTor.login.controller.ValidateResetController;
import quareTor.login.model.Login;
import quareTor.model.databaseModel.entityTestReport.UserQuareTor;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.function.Predicate;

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
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class AuthorizationController implements AlertsViewable {

    @FXML private URL location;
    @FXML private ResourceBundle resources;

    @FXML private BorderPane loginLayout;
    @FXML private Button loginPageButton;
    @FXML private Label loginPageLabel;
    @FXML private Label loginUserLabel;
    @FXML private TextField loginUserTextField;
    @FXML private Label loginPasswordLabel;
    @FXML private PasswordField loginPasswordField;
    @FXML private VBox mainVBox;

    private Stage stage;

    public void initialize(){
        loginPageLabel.setText(resources.getString("authorization"));
        loginUserLabel.setText(resources.getString("login"));
        loginPasswordLabel.setText(resources.getString("password"));
        loginPageButton.setText(resources.getString("authorization"));

        // Deferred to a later turn of the FX thread, after the loading that calls initialize has
        // finished.
        Platform.runLater(() -> loginUserTextField.requestFocus());
        loginUserTextField.setOnKeyReleased(event -> {
            if (event.getCode().equals(KeyCode.ENTER))
                loginPasswordField.requestFocus();
        });

        loginPasswordField.setOnKeyReleased(event -> {
            if (event.getCode().equals(KeyCode.ENTER))
                loginPageButton.fire();
        });
    }

    public void setLoggerList(List<MyLoggerNFC> allLoggerList){
        // Takes nothing in at once. It arms the button so that, once a user with role admin, user
        // or user_standard authenticates, the test report view opens and its controller receives
        // this list together with that user.
        authorizeUser(user -> createView((TestReportController c) -> c.prepareToCreatePDF(allLoggerList, user), "testReport/TestReportView.fxml"),
                userRole -> userRole.equals("admin") || userRole.equals("user") || userRole.equals("user_standard"));
    }

    public void startChangeAccountData(){
        // Uses the same role test; the authenticated user then goes to the account-data view to
        // change the password.
        authorizeUser(user -> createView((ChangeAccountDataController c) ->  c.startChangePasswordFromSettings(user), "ChangeAccountDataView.fxml"),
                userRole -> userRole.equals("admin") || userRole.equals("user") || userRole.equals("user_standard"));
    }

     /**
      * Replaces any earlier button handler, so the last call wins. The checks run in order: the
      * typed login equals the current application user, the password matches, the role passes
      * predicate, and the user is registered. Only then does the dialog close and consumer run.
      * For example, another account's correct credentials still give the noPermissions alert.
      */
     public void authorizeUser(Consumer<UserQuareTor> consumer, Predicate<String> predicate){
         loginPageButton.setOnAction(event -> {
             try {
                 Login loginModel = new Login();
                 String login = loginUserTextField.getText();
                 if (AppSettings.getCurrentUser().equals(login)){
                     if (loginModel.checkPassword(loginUserTextField.getText(), loginPasswordField.getText())){
                         UserQuareTor user = loginModel.getUserFromLogin(loginUserTextField.getText());
                         String userRole = user.getUserRole();

                         if (predicate.test(userRole)){
                             // An unregistered user gets no alert; the dialog just stays open.
                             if (user.isRegistered()){
                                 ((Stage)loginLayout.getScene().getWindow()).close();
                                 consumer.accept(user);
                             }
                         }
                         else {
                             createAlert(resources.getString("noPermissions"));
                         }
                     }
                     else createAlert(resources.getString("invalidDataLogin"));
                 } else
                     createAlert(resources.getString("noPermissions"));
             } catch (SQLException e) {
                 // A database error is printed and told to the user; the dialog stays open.
                 e.printStackTrace();
                 createAlert(resources.getString("errorDuringOperation"));
             }
         });
    }

     /**
      * fxml must name a view under /view/ whose controller is a T, since the controller is passed
      * to consumer without a check. The controller is handed over before show, so it can be filled
      * in first. An IOException is printed and no window appears.
      */
     private <T> void createView(Consumer<T> consumer, String fxml) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/" + fxml), resources);
            Stage stage = new Stage();
            Parent parent = loader.load();
            Scene scene = new Scene(parent);
            stage.setScene(scene);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle(AppSettings.appName);
            stage.getIcons().add(new Image("images/icon.png"));
            stage.setMaximized(false);
            stage.setResizable(false);
            consumer.accept(loader.getController());
            stage.show();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
     }

    private void createAlert(String message){
        addAlert(resources, message);
    }

    /**
     * Each call appends another link to mainVBox. A click opens the reset view modally, with
     * forgotCodeUtility run on its controller first.
     */
    public void forgotCode(){
        Label forgotLabel = new Label(resources.getString("forgotDetails"));
        forgotLabel.getStyleClass().addAll("hrefLabel");
        mainVBox.getChildren().addAll(forgotLabel);
        forgotLabel.setOnMouseClicked(event -> {
            createView(ValidateResetController::forgotCodeUtility, "ValidateResetView.fxml");
        });
    }

}
