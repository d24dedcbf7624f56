package quareTor.controller;

import quareTor.MyLoggerNFC;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.stage.Stage;

/**
 * Controller for the PDF report dialog: sets labels for logger selection and the date range.
 */
public class rapportsPDFController implements Initializable {

    private ResourceBundle bundle;
    @FXML private ChoiceBox<MyLoggerNFC> selectLogger;
    @FXML private DatePicker raportFromInput;
    @FXML private DatePicker raportToInput;
    @FXML private Label labelSelectLogger;
    @FXML private Label labelRaportFromLabel;
    @FXML private Label labelRaportToLabel;
    @FXML private Button buttonS;

    private Stage myStage;

    public void setStage(Stage stage) {
        this.myStage = stage;
    }

    /**
     * Only the three labels are set from the bundle; the choice box, date pickers and button are
     * left as loaded.
     */
    public void initialize(URL location, ResourceBundle resources) {
        this.bundle = resources;

        this.labelSelectLogger.setText(bundle.getString("labelSelectLogger"));
        this.labelRaportFromLabel.setText(bundle.getString("labelRaportFromLabel"));
        this.labelRaportToLabel.setText(bundle.getString("labelRaportToLabel"));


    }

    /**
     * Closes the window; setStage must have been called first, or this throws
     * NullPointerException.
     */
    public void buttonSubmit() throws Exception {
        this.myStage.close();
    }

}
