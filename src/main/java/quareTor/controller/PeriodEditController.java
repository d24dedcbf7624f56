/*
 * Shows a modal window where the title of a logger's measurement period can be edited and saved.
 * create loads the view, hands the controller its stage and period, then returns or shows the
 * window. initialize fills the text field from the period once loading is done. buttonSubmit
 * writes the trimmed title both to the in-memory period and to the matching database row, then
 * asks the window to close.
 */
package quareTor.controller;

import quareTor.AppSettings;
import quareTor.LoggerNFCPeriodData;
import quareTor.MyLoggerNFC;
import quareTor.helpers.ConnOrm;
import quareTor.helpers.CsWindow;
import quareTor.model.LoggerModel;
import quareTor.model.PeriodModel;
import quareTor.model.databaseModel.PeriodsDb;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class PeriodEditController implements Initializable {
    public TextField userLabel;
    private ResourceBundle bundle;
    private LoggerModel loggerModel;
    private ObservableList<MyLoggerNFC> oListLoggerNFC;
    private TableView<MyLoggerNFC> table;
    // The stage
    private Stage myStage;
    private static MyLoggerNFC logger = null;

    private LoggerNFCPeriodData loggerNfcPeriod;
    private PeriodModel pm;


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.bundle = resources;
        // initialize runs while the FXML loads, before create calls setLoggerNfcPeriod, so reading
        // the title is deferred until the period has been set.
        Platform.runLater(() -> {
            userLabel.setText(loggerNfcPeriod.getTitle());


        });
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
     * Builds the window without showing it, so the stage and period are in place before the
     * deferred initialize code runs.
     */
    static CsWindow create(LoggerNFCPeriodData period){
        ResourceBundle bundle = CsWindow.getLangBundle();
        CsWindow window = new CsWindow("PeriodEditView.fxml");
        PeriodEditController controller = window.getLoader().getController();
        controller.setStage(window);
        controller.setLoggerNfcPeriod(period);
        window.setTitle(AppSettings.appName + " - "+bundle.getString("windowsTitlePeriodEdit"));
        return window;
    }

    static void create(MyLoggerNFC logger){
        CsWindow window = create(logger.getPeriodData());
        window.showAndWait();
    }

    public void setLoggerNfcPeriod(LoggerNFCPeriodData loggerNfcPeriod) {
        this.loggerNfcPeriod = loggerNfcPeriod;
    }

    public void buttonSubmit(ActionEvent actionEvent) {
        // update Period data
        try {
            loggerNfcPeriod.setTitle(userLabel.getText().trim());
            // update period record in database
            PeriodsDb periodsDb=null;
                // The row is looked up by the period's id. If anything in this block throws, the
                // exception is printed and the window stays open, while the in-memory title may
                // already have changed.
                periodsDb = ConnOrm.getDaoPeriods().queryBuilder().where().eq("id", loggerNfcPeriod.getId()).queryForFirst();
            periodsDb.setTitle(userLabel.getText().trim());
            ConnOrm.getDaoPeriods().createOrUpdate(periodsDb);
            ConnOrm.getDaoPeriods().refresh(periodsDb);

            // Firing a close request instead of calling close lets any close-request handler on
            // the window run, as it would for a user close.
            myStage.fireEvent(new WindowEvent(myStage, WindowEvent.WINDOW_CLOSE_REQUEST));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
