/*
 * Confirms whether to drop the current database choice: Yes marks the user's config file for
 * deletion when the JVM exits and closes the dialog, and No only closes it.
 */
package quareTor.controller;

import quareTor.AppSettings;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

public class ChangeDatabaseController {

    @FXML
    URL location;

    @FXML
    ResourceBundle resources;

    @FXML
    private BorderPane mainPane;

    @FXML
    private Button yesButton;

    @FXML
    private Button noButton;

    @FXML
    private Label sureLabel;

    @FXML
    private Label notRemoveLabel;

    @FXML
    private Label newCreatorLabel;

    public void initialize() {
        translation();
        actionButtons();
    }

    private void actionButtons()
    {
        noButton.setOnAction(event -> close());
        yesButton.setOnAction(event -> {
            File file = new File(AppSettings.userDataFolder+File.separator+AppSettings.getConfigFileName());
            // deleteOnExit leaves the file in place for the rest of this run, so the open database
            // stays in use until the application ends.
            file.deleteOnExit();
            close();
        });
    }

    private void translation() {
        notRemoveLabel.setText(resources.getString("notRemoveCurrentDb"));
        newCreatorLabel.setText(resources.getString("newCreatorInfo"));
        sureLabel.setText(resources.getString("areYouSure"));
        sureLabel.getStyleClass().add("mainLabel");
        noButton.setText(resources.getString("no"));
        yesButton.setText(resources.getString("yes"));
    }

    private void close() {
        ((Stage) mainPane.getScene().getWindow()).close();
    }
}
