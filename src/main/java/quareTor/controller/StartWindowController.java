/*
 * Handles the start screen buttons. Each one closes this screen and hands the chosen action to a
 * LoggerController through Platform.runLater. setStage must be called before the opacity task
 * queued in initialize runs, and setLoggerController before recording or reading starts.
 */
package quareTor.controller;

import quareTor.AppSettings;

import prineNo.ApduException;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import javax.smartcardio.CardException;

public class StartWindowController implements Initializable {

    private ResourceBundle bundle;
    private Stage primaryStage;
    @FXML
    Parent root;
    private Label isConnected;
    private LoggerController loggerController;
    @FXML
    private Button startBluConsoleSettings;

    public void setLoggerController(LoggerController loggerController) {
        this.loggerController = loggerController;
    }

    public void setStage(Stage stage) {
        this.primaryStage = stage;
    }

    public void initialize(URL location, ResourceBundle resources) {
        this.bundle = resources;
        startBluConsoleSettings.setText(AppSettings.returnFormattedString("startBluConsoleSettings", AppSettings.getNameOfConsole()));
        // Queued so it runs after initialize returns, which gives the caller time to call
        // setStage. After a 10 ms pause the stage is made fully opaque.
        Platform.runLater(() -> {
            try {
                Thread.sleep(10);
                primaryStage.setOpacity(1.0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });
    }

    public void startLoggerRecording() {
        // The queued task cannot run until this handler returns, so the start screen is already
        // closed when recording starts.
        Platform.runLater(() -> {
            try {
                loggerController.startLoggerRecording();
            } catch (ApduException | CardException | IOException e) {
                e.printStackTrace();
            }

        });
        primaryStage.close();


    }

    public void startReadButton() throws Exception {
        try {
            // Here the stage is closed before the task is queued; in both handlers the logger
            // starts only after the stage is closed.
            primaryStage.close();
            Platform.runLater(() -> {
                try {
                    loggerController.startLogger();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public void startBluConsoleSettings() {
        Platform.runLater(() -> {
            // Uses a new LoggerController rather than the one passed to setLoggerController.
            LoggerController lc = new LoggerController();
                try {
                    lc.setBlUser();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        });

        primaryStage.close();


    }
}
