/*
 * Lets any implementing class open a localized alert window through one default method.
 */
package quareTor.controller.testReport;

import quareTor.AppSettings;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;

public interface AlertsViewable{

    default void addAlert(ResourceBundle resources, String alertMessage){
        // All the work is queued onto the FX thread with runLater, so callers on other threads can
        // use it, and the window may appear only after this method returns.
        Platform.runLater(() -> {
            try{
                // The path is absolute, so getClass() of any implementing class finds the same
                // view.
                FXMLLoader loader =
                        new FXMLLoader(getClass().getResource("/view/AlertsView.fxml"),
                                resources);
                Stage stage = new Stage();
                Parent parent = loader.load();
                Scene scene = new Scene(parent);
                stage.setScene(scene);
                // The alert is modal and always on top, so it blocks the other windows and stays
                // in front of them.
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setTitle(AppSettings.appName);
                stage.setMaximized(false);
                stage.setResizable(false);
                stage.setAlwaysOnTop(true);
                stage.getIcons().add(new Image("images/icon.png"));
                AlertsViewController controller = loader.getController();
                controller.setTextAlertLabel(alertMessage);
                stage.show();
            } catch(IOException exception){
                exception.printStackTrace();
            }
        });
    }
}
