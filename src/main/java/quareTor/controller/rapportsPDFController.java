package quareTor.controller;

import quareTor.MyLoggerNFC;
import quareTor.helpers.CsAlertBox;
import quareTor.model.LoggerModel;

import java.net.URL;
import java.time.ZoneId;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.util.StringConverter;

/**
 * Controller for the PDF report dialog: one stored logger and a date range, whose web-console PDF
 * report is fetched as a row's PDF button fetches it.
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
    private final LoggerModel loggerModel = new LoggerModel();

    public void setStage(Stage stage) {
        this.myStage = stage;
    }

    /**
     * The three labels are set from the bundle; the choice box lists the stored loggers by their
     * numbers.
     */
    public void initialize(URL location, ResourceBundle resources) {
        this.bundle = resources;

        this.labelSelectLogger.setText(bundle.getString("labelSelectLogger"));
        this.labelRaportFromLabel.setText(bundle.getString("labelRaportFromLabel"));
        this.labelRaportToLabel.setText(bundle.getString("labelRaportToLabel"));

        this.selectLogger.setItems(FXCollections.observableArrayList(loggerModel.getAllOrm()));
        this.selectLogger.setConverter(new StringConverter<MyLoggerNFC>() {
            @Override
            public String toString(MyLoggerNFC logger) {
                return logger == null ? "" : logger.getLoggerNo();
            }

            @Override
            public MyLoggerNFC fromString(String loggerNo) {
                return null;
            }
        });
    }

    /**
     * With a logger chosen, downloads its report from the start of the From day to the end of the
     * To day (an empty picker keeps the logger's own start or last reading) and closes the window;
     * setStage must have been called first. With no logger chosen nothing happens; a logger with no
     * stored readings gets the data error box and no download.
     */
    public void buttonSubmit() throws Exception {
        MyLoggerNFC logger = selectLogger.getValue();
        if (logger == null) {
            return;
        }
        // The stored row carries no readings; the report's default range needs them.
        loggerModel.loadMesurmentsData(logger);
        // As the row's PDF button: no temperatures means nothing to report.
        if (logger.getTemperatures().isEmpty()) {
            CsAlertBox.display(bundle.getString("windowsPopUp.WrongLoggerData"), bundle.getString("windowsPopUp.WrongLoggerDataMessage"));
            return;
        }
        ReportPdfDownload pdf = new ReportPdfDownload(myStage, logger);
        if (raportFromInput.getValue() != null) {
            pdf.setStartDate(raportFromInput.getValue().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        }
        if (raportToInput.getValue() != null) {
            pdf.setEndDate(raportToInput.getValue().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1);
        }
        pdf.download();
        this.myStage.close();
    }

}
