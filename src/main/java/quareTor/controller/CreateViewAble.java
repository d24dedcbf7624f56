/*
 * Gives implementing classes a default way to open an FXML view from /view/ as a fixed-size,
 * application-modal window with the app's title and icon. The caller's consumer receives the
 * loaded controller before the window is shown.
 */
package quareTor.controller;

import quareTor.AppSettings;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;

public interface CreateViewAble {
    default <T> void createSimpleView(Consumer<T> consumer, String fxml, ResourceBundle resources){
        try {
            // getClass() is the implementing class, so the resource is resolved through its class
            // loader.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/"+ fxml), resources);
            Stage stage = new Stage();
            Parent parent = loader.load();
            Scene window = new Scene(parent);
            stage.setScene(window);
            // Application-modal, so input to the app's other windows is blocked while this one is
            // open.
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle(AppSettings.appName);
            stage.getIcons().add(new Image("images/icon.png"));
            stage.setMaximized(false);
            stage.setResizable(false);
            // Runs before show, so callers can wire handlers or set the Stage on the controller
            // before it appears.
            consumer.accept(loader.getController());
            stage.show();
        }catch (IOException e) {
            e.printStackTrace();
        }
    }
}
