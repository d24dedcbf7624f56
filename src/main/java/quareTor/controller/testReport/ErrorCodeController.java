/*
 * Shows a localized error dialog. initialize fills the fixed explanation labels, and
 * setTextAlertLabel sets the main message and the close button's caption. setTextAlertLabel must
 * therefore be called after loading, or the button has no text.
 */
package quareTor.controller.testReport;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

public class ErrorCodeController {
    @FXML URL location;
    @FXML ResourceBundle resources;

    @FXML private BorderPane mainLayout;
    @FXML private Label alertLabel;
    @FXML private Label tempLabel;
    @FXML private Label radioLabel;
    @FXML private Label aarLabel;
    @FXML private Label moreLabel;
    @FXML private Button exitButton;

    public void initialize(){
        tempLabel.setText(resources.getString("errorTempLabel"));
        aarLabel.setText(resources.getString("inconsistencyAAR"));
        radioLabel.setText(resources.getString("inconsistencyRf"));
        moreLabel.setText(resources.getString("moreThanOne"));


        // The window is looked up later because the root is not yet in a scene while initialize
        // runs.
        Platform.runLater(() -> {
            Stage stage = (Stage) mainLayout.getScene().getWindow();
            exitButton.setOnAction(event -> stage.close());
        });
    }

    public void setTextAlertLabel(String textAlertLabel) {
        alertLabel.setText(textAlertLabel);
        exitButton.setText(resources.getString("closeButton"));
    }

}
