/*
 * Holds the injected label, text field and save button of a period-entry view. Callers reach the
 * controls through the getters. savePeriodButtonAction returns the field's current text as typed,
 * without trimming, so it may be empty.
 */
package quareTor.controller;

import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

public class NewPeriodFromPrepareController {
    @FXML
    private Label enterSettingsLabel;
    @FXML
    private TextField periodSettingsTextField;
    @FXML
    private Button savePeriodButton;
    private ResourceBundle bundle;


    public Label getEnterSettingsLabel() {
        return enterSettingsLabel;
    }
    public TextField getPeriodSettingsTextField() {
        return periodSettingsTextField;
    }
    public Button getSavePeriodButton() {
        return savePeriodButton;
    }

    public String savePeriodButtonAction() {
        return periodSettingsTextField.getText();

    }
}
