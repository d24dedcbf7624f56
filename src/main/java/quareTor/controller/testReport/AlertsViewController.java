/*
 * Controls the modal alert window built by AlertsViewable: it shows one message and closes on the
 * exit button or on Enter.
 */
package quareTor.controller.testReport;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

public class AlertsViewController{

    @FXML
    URL        location;

    @FXML
    ResourceBundle resources;

    @FXML
    private Label alertLabel;

    @FXML
    private Button exitButton;

    @FXML
    private BorderPane mainLayout;

    public void initialize(){
        // Deferred because the scene and window are not yet attached when the FXML loader calls
        // initialize.
        Platform.runLater(() -> {
            Stage stage = (Stage) mainLayout.getScene().getWindow();
            exitButton.setOnAction(event -> {
                stage.close();
            });
            mainLayout.setOnKeyPressed(event -> {
                if(event.getCode().equals(KeyCode.ENTER))
                    stage.close();
            });
        });
    }

    /**
     * AlertsViewable calls this before showing the window; resources is the bundle that was given
     * to the loader.
     */
    void setTextAlertLabel(String textAlertLabel){
        alertLabel.setText(textAlertLabel);
        exitButton.setText(resources.getString("closeButton"));
    }

}
