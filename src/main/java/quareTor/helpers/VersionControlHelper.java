/*
 * Decides how a new recording starts on a LoggerController: after asking the user, after reading
 * the logger version automatically, or directly with version 0. getVersionFromAnotherActivity uses
 * two stored settings to choose, and the question window can write the user's answer back into
 * them. getVersionUtilityStartWindow opens a status window and hands off to getVersion. That
 * method builds a MainTestNFC, reads the version in a background task and returns it on the JavaFX
 * thread. Closing the status window sets a shared AtomicBoolean, which the background read
 * receives as its cancel flag.
 */
package quareTor.helpers;

import quareTor.controller.GetHFController;
import quareTor.controller.CreatorRecordingFromHFController;
import quareTor.controller.LoggerController;
import quareTor.controller.testReport.AlertsViewable;

import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import testNFC.MainTestNFC;

public class VersionControlHelper implements AlertsViewable {

    private void getVersion(Consumer<Float> newVindowWithFloat,
                            Consumer<String> message,
                            ResourceBundle bundle,
                            AtomicBoolean isCanceled) {
        try {
            MainTestNFC mainTestNFC = MainTestNFC.builder(message, bundle).build();

            // The read runs off the JavaFX thread, and the MainTestNFC threads are stopped as soon
            // as it returns.
            CompletableFuture.runAsync(() -> {
                float version = mainTestNFC.getVersion(isCanceled);
                mainTestNFC.stopThreads();
                Platform.runLater(() -> {
                    // A read that returns -999 never calls the result callback, so the status
                    // window stays open and no recording starts.
                    if (version != -999.f) {
                        newVindowWithFloat.accept(version);
                    }
                });
            });
        } catch (Exception e) {
            // Only failures while building MainTestNFC reach this block; exceptions thrown inside
            // the async task do not.
            e.printStackTrace();
        }
    }

    public void getVersionFromAnotherActivity(LoggerController controller, ResourceBundle bundle) {
        // A missing setting counts as false, because Boolean.parseBoolean(null) returns false.
        boolean showWindow = Boolean.parseBoolean(ConnOrm.orm.getSettings().get(DbSettings.showAutoScan.name()));
        if (showWindow) {
            controller.createView("CreatorRecordingFromHF.fxml", (CreatorRecordingFromHFController c) -> {
                BorderPane mainPane = c.getMainPane();

                c.getYesButton().setOnAction(event -> {
                    getVersionUtilityStartWindow(controller, bundle, mainPane);
                    // With remember selected, a yes answer hides the question from now on and
                    // enables the automatic read, so later calls go straight to it.
                    if (c.isSelectedRemember()) {
                        ConnOrm.orm.addVariableSettings(DbSettings.autoScanStatus.name(), "true");
                        ConnOrm.orm.addVariableSettings(DbSettings.showAutoScan.name(), "false");
                    }
                });

                c.getNoButton().setOnAction(event -> {
                    ((Stage) mainPane.getScene().getWindow()).close();
                    controller.startNewRecoding(0f);
                    // With remember selected, a no answer hides the question and disables the
                    // automatic read, so later calls start recording with version 0.
                    if (c.isSelectedRemember()) {
                        ConnOrm.orm.addVariableSettings(DbSettings.autoScanStatus.name(), "false");
                        ConnOrm.orm.addVariableSettings(DbSettings.showAutoScan.name(), "false");
                    }
                });
            });
        } else {
            // Once the question is hidden, autoScanStatus decides: true reads the version
            // automatically, anything else starts recording with version 0.
            if(Boolean.parseBoolean(ConnOrm.orm.getSettings().get(DbSettings.autoScanStatus.name()))) {
                getVersionUtilityStartWindow(controller, bundle, null);
            }else {
                controller.startNewRecoding(0f);
            }
        }
    }

    private void getVersionUtilityStartWindow(LoggerController controller, ResourceBundle bundle, BorderPane mainPane) {
        // Shared between the background read and the window close handler below.
        AtomicBoolean isCanceled = new AtomicBoolean(false);
        controller.createView("GetHFView.fxml", (GetHFController hfc) -> {
            BorderPane rootElement = hfc.getRootElement();
            Stage window = (Stage) rootElement.getScene().getWindow();
            window.setTitle(bundle.getString("automaticLoggerDetect"));
            Text infoLabel = hfc.getInfoLabel();
            infoLabel.setText(bundle.getString("placeLoggerGetVersion"));

            // The question window closes only once the status window exists; null means no
            // question window was shown.
            if (mainPane != null) {
                ((Stage) mainPane.getScene().getWindow()).close();
            }

            getVersion(version -> {
                // getVersion already calls this on the JavaFX thread, so this runLater only queues
                // the close and the start for a later pass.
                Platform.runLater(() -> {
                    ((Stage) rootElement.getScene().getWindow()).close();
                    controller.startNewRecoding(version);
                });
            }, message -> {
                Platform.runLater(() -> {
                    infoLabel.setText(message);
                });
            }, bundle, isCanceled);

            window.setOnCloseRequest(event -> {
                isCanceled.set(true);
            });

        });
    }

}
