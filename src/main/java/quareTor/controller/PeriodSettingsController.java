/*
 * Shows a read-only, modal view of one measurement period. The view holds the period's logistic
 * key/value data in a grid, its registration dates, temperature limits, decision times,
 * measurement cycle and activation energy, plus a map of recorded positions. create loads the
 * view, passes the stage and period, and blocks in showAndWait; the labels are filled in
 * initialize's deferred block, after the period is set. Positions under the "$$pos" key are left
 * out of the grid and handed, with a default position, to the embedded PositionController.
 */
package quareTor.controller;

import quareTor.AppSettings;
import quareTor.LoggerNFCPeriodData;
import quareTor.MyLoggerNFC;
import quareTor.helpers.CsWindow;
import quareTor.model.LoggerModel;

import com.sothawo.mapjfx.MapView;

import java.net.URL;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.json.JSONException;
import org.json.JSONObject;

public class PeriodSettingsController implements Initializable {
    public HBox content;
    public Label param3;
    private ResourceBundle bundle;
    private LoggerModel loggerModel;
    private ObservableList<MyLoggerNFC> oListLoggerNFC;
    private TableView<MyLoggerNFC> table;
    // The stage
    private Stage myStage;
    private static MyLoggerNFC logger = null;

    // lower limit temperature
    @FXML private Label labelMinTemp;
    @FXML private GridPane grid;
    @FXML private AnchorPane mapPane;
    // Element SpecialSettings będący gridem zawierającym dane logistyczne
    @FXML private GridPane gridSpecial;
    @FXML private VBox content2;
    // upper limit temperature
    @FXML private Label labelMaxTemp;
    // Period Time of the measurement in seconds
    @FXML private Label labelMeasurementPeriod;
    @FXML private Label labelTimeLedOfTempMin;
    @FXML private Label labelTimeLedOfTempMax;
    // Label start registration date
    @FXML private Label labelStartData;
    // Label finish registration date
    @FXML private Label labelEndData;
    // Activation energy
    @FXML private Label labelEnergyActivator;
    // Data is blocked
    @FXML private Label labelLocked;
    @FXML private Label labelLocked2;
    // lower limit temperature
    @FXML private Label minTemp;
    // upper limit temperature
    @FXML private Label maxTemp;
    // Period Time of the measurement in seconds
    @FXML private Label measurementPeriod;
    @FXML private Label timeLedOfTempMin;
    @FXML private Label timeLedOfTempMax;
    // Start registration date
    @FXML private Label startDate;
    // Label finish registration date
    @FXML private Label endDate;
    // Activation energy
    @FXML private Label energyActivator;
    @FXML Parent root;
    // Data is blocked
    @FXML private Label locked;
    @FXML private Label locked2;

    /**
     * Stays null until create sets it; if it is still null when the deferred block runs, the
     * window is closed.
     */
    private LoggerNFCPeriodData loggerNfcPeriod = null;

    /**
     * Controller of the included map view, injected by the FXML loader and used by
     * newMapViewController.
     */
    @FXML private PositionController positionController;
    private MapView mapView;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.bundle = resources;
        // Deferred because FXML loading calls initialize before create has set the stage and
        // period.
        Platform.runLater(() -> {
            // Should not happen, but if so close it
            if (loggerNfcPeriod == null) {
                if (myStage != null) {
                    myStage.close();
                }
            } else {
                JSONObject logisticData=loggerNfcPeriod.getLogisticData();
                if (logisticData != null) {
                    int row = 0;
                    // Each key except "$$pos" becomes one grid row, with the key in column 0 and
                    // the value in column 1; row counts only added rows. Row order follows the
                    // JSONObject's key iteration.
                    for (Iterator it = logisticData.keys(); it.hasNext(); ) {
                        String key=(String) it.next();
                        String data = null;
                        if (!key.equals("$$pos")) {
                            try {
                                // Only string values are shown; for any other type, data stays
                                // null and the row gets a key with an empty value label.
                                if (logisticData.get(key) instanceof String) {
                                    data = logisticData.getString(key);
                                    // Keys longer than two characters that start with two
                                    // underscores are translated through the bundle entry
                                    // "profile." plus the key, e.g. "__x" looks up "profile.__x".
                                    // A missing entry is printed and the raw key is kept.
                                    if (key.length() > 2 && key.substring(0,2).equals( "__")) {
                                        try {
                                            key = bundle.getString("profile." + key);
                                        } catch (MissingResourceException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            Label labelKey = new Label(key);
                            labelKey.setWrapText(true);
                            Label labelData = new Label(data);
                            labelData.setWrapText(true);
                            labelData.setMinHeight(28);
                            gridSpecial.add(labelKey, 0, row);
                            gridSpecial.add(labelData, 1, row);
                            row++;
                        }
                    }
                    // These labels are set only inside the logistic-data check, so a period
                    // without logistic data leaves them empty while the map is still shown. A
                    // failure of the finish-date text is caught so the remaining labels are still
                    // filled.
                    try {
                        endDate.setText(loggerNfcPeriod.getRegistrationFinishS());
                    }catch (Exception e) {System.err.println(e.getMessage());}
                    startDate.setText(loggerNfcPeriod.getRegistrationStartS());
                    minTemp.setText(loggerNfcPeriod.getMinTempS());
                    maxTemp.setText(loggerNfcPeriod.getMaxTempS());
                    // Decision parameters are shown as minutes and the measurement cycle as
                    // seconds, e.g. a cycle of 60 becomes "60 s".
                    timeLedOfTempMin.setText(loggerNfcPeriod.getDecisionParam1()+" min");
                    timeLedOfTempMax.setText(loggerNfcPeriod.getDecisionParam2()+" min");
                    param3.setText(Integer.toString(loggerNfcPeriod.getDecisionParam3())+" min");
                    measurementPeriod.setText(loggerNfcPeriod.getMeasurementCycle()+" s");
                    energyActivator.setText(loggerNfcPeriod.getActivationEnergy()+"");
                }
                // Called even when logisticData is null; the map then falls back to the default
                // position.
                newMapViewController(logisticData);
            }
        });
    }

    /**
     * Does nothing.
     *
     * @param logger
     */
    public void setLogger(MyLoggerNFC logger) {
    }

    /**
     * Sets the logger model.
     *
     * @param lm LoggerModel
     */
    public void setLoggerModal(LoggerModel lm) {
        this.loggerModel = lm;
    }

    /**
     * Sets the list of loggers.
     *
     * @param list ObservableList
     */
    public void setOListLoggerNFC(ObservableList<MyLoggerNFC> list) {
        this.oListLoggerNFC = list;
    }

    /**
     * Sets the table of loggers.
     *
     * @param tableM TableView
     */
    public void setTable(TableView<MyLoggerNFC> tableM) {
        this.table = tableM;
    }

    /**
     * Set the stage of this dialog.
     *
     * @param stage The stage
     */
    public void setStage(Stage stage) {
        this.myStage = stage;
    }

    /**
     * Loads the view and passes the stage and period before anything is shown, then blocks until
     * the window closes.
     */
    static void create(LoggerNFCPeriodData period){
        ResourceBundle bundle = CsWindow.getLangBundle();
        CsWindow window = new CsWindow("PeriodSettingsView.fxml");
        PeriodSettingsController controller = window.getLoader().getController();
        controller.setStage(window);
        controller.setLoggerNfcPeriod(period);
        window.setTitle(AppSettings.appName + "- "+bundle.getString("windowsTitlePeriodData"));
        window.showAndWait();
    }

    /**
     * Shows the period data currently held by the given logger.
     */
    static void create(MyLoggerNFC logger){
        create(logger.getPeriodData());
    }

    public void setLoggerNfcPeriod(LoggerNFCPeriodData loggerNfcPeriod) {
        this.loggerNfcPeriod = loggerNfcPeriod;
    }

    /**
     * PositionController also uses this position for any single "$$pos" entry that lacks a numeric
     * lat or lon.
     */
    private void newMapViewController(JSONObject jsonObject) {
        // default position, used when the data holds no position
        double latitude = 52.385352;
        double longitude = 16.885037;
        positionController.initializeMapViewFromSettings(latitude, longitude, jsonObject);
    }
}
