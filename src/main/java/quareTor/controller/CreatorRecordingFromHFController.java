/*
 * Backs a view that asks a yes/no question about hardware detection, with a checkbox to remember
 * the choice. After injection it fills the labels and button texts from the resource bundle. It
 * exposes the buttons, pane and checkbox state so the opener can attach its own actions and read
 * the answer.
 */
package quareTor.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;

public class CreatorRecordingFromHFController {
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
    private Label choiceLabel;
    @FXML
    private Label differentLabel;
    @FXML
    private Label autoLabel;
    @FXML
    private CheckBox rememberChoiceBox;

    /**
     * FXMLLoader calls this after it injects the fields, so resources is set before translation
     * runs.
     */
    public void initialize() {
        translation();
    }

    private void translation() {
        // Each key must exist in the bundle, or getString throws MissingResourceException.
        choiceLabel.setText(resources.getString("hardwareDetection"));
        choiceLabel.getStyleClass().add("mainLabel");
        differentLabel.setText(resources.getString("supportsDifferent"));
        autoLabel.setText(resources.getString("checkAutomatically"));
        noButton.setText(resources.getString("no"));
        yesButton.setText(resources.getString("yes"));
    }

    /**
     * Reports the checkbox state at the moment of the call; read it after the user has pressed a
     * button.
     */
    public boolean isSelectedRemember() {
        return rememberChoiceBox.isSelected();
    }

    public Button getYesButton() {
        return yesButton;
    }

    public Button getNoButton() {
        return noButton;
    }

    public BorderPane getMainPane() {
        return mainPane;
    }
}
