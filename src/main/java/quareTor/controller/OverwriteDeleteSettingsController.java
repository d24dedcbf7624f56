/*
 * Gives callers the injected yes and no buttons and the prompt label of a confirmation view; the
 * controller sets no handlers or text itself, so the caller wires the buttons and fills the label.
 */
package quareTor.controller;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

public class OverwriteDeleteSettingsController {
    @FXML
    private Button overwriteDeleteYesButton;
    @FXML
    private Button overwriteDeleteNoButton;
    @FXML
    private Label overwriteOrDeleteLabel;

    public Button getOverwriteDeleteYesButton() {
        return overwriteDeleteYesButton;
    }
    public Button getOverwriteDeleteNoButton() {
        return overwriteDeleteNoButton;
    }
    public Label getOverwriteOrDeleteLabel() {
        return overwriteOrDeleteLabel;
    }

}
