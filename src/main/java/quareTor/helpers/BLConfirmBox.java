/*
 * Shows a modal yes/no dialog and blocks until it closes, returning true only when yes was
 * pressed.
 */
package quareTor.helpers;

import java.util.ResourceBundle;

import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class BLConfirmBox {
    /**
     * Static, so it is shared by all calls; each call starts from false, so closing the window
     * without pressing a button answers no.
     */
    static boolean answer = false;

    /**
     * showAndWait blocks the caller until the window closes, so display has to run on the FX
     * thread. The value returned is whatever the pressed button, or the reset at entry, left in
     * answer.
     */
    public static boolean display(String title, String message){
        answer = false;
        Stage window = new Stage();
        Label label = new Label();
        label.setText(message);
        label.setWrapText(true);
        label.setStyle("-fx-padding: 20px");

        // Button captions come from the language bundle held by CsWindow.
        ResourceBundle bundle = CsWindow.getLangBundle();

        Button yesButton = new Button(bundle.getString("windowPopUpButtonYes"));
        Button noButton = new Button(bundle.getString("windowPopUpButtonNo"));

        yesButton.setOnAction(event -> {
           answer = true;
           window.close();
        });

        noButton.setOnAction(event -> {
           answer = false;
           window.close();
        });
        VBox layout = new VBox(10);
        layout.getChildren().addAll(label, yesButton, noButton);
        layout.setAlignment(Pos.CENTER);

        Scene scene = new Scene(layout);
        scene.getStylesheets().add("css/blulogThemes.css");

        window.initModality(Modality.APPLICATION_MODAL);
        window.setTitle(title);
        window.setAlwaysOnTop(true);
        window.setMinHeight(250);
        window.setMinWidth(400);
        window.getIcons().add(new Image("images/icon.png"));
        window.setScene(scene);

        window.showAndWait();

        return answer;
    }
}
