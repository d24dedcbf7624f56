/*
 * Holds the injected root pane and info text of a view and exposes them, so the code that opens
 * the view can change them.
 */
package quareTor.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Text;

public class GetHFController {
    @FXML
    URL location;
    @FXML
    ResourceBundle resources;
    @FXML
    private BorderPane rootElement;
    @FXML
    private Text infoLabel;

    public void initialize() {
    }

    public BorderPane getRootElement() {
        return rootElement;
    }

    public Text getInfoLabel() {
        return infoLabel;
    }
}
