package quareTor.helpers;

import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Modal message box with a single OK button that blocks until closed. The button text is a
 * literal, not read from the language bundle, because the box is also shown before the database
 * (and so the language setting) is loaded.
 */
public class CsAlertBox {

    public static void display(String title, String message){
        // Must be called on the FX thread; showAndWait also fails during animation or layout
        // processing.
        Stage window = new Stage();
        Label label = new Label();
        label.setText(message);
        label.setWrapText(true);
        label.setStyle("-fx-padding: 20px");

        Button okButton = new Button("OK");
        okButton.setOnAction(event -> window.close());

        VBox layout = new VBox(10);
        layout.getChildren().addAll(label, okButton);
        layout.setAlignment(Pos.CENTER);

        Scene scene = new Scene(layout);
        // The stylesheet and the icon are resolved as classpath resources.
        scene.getStylesheets().add("css/blulogThemes.css");

        // Modality must be set before the window is shown. APPLICATION_MODAL blocks input to every
        // other window of the application.
        window.initModality(Modality.APPLICATION_MODAL);
        window.setTitle(title);
        window.setAlwaysOnTop(true);
        window.setMinHeight(200);
        window.setMinWidth(400);
        window.getIcons().add(new Image("images/icon.png"));
        window.setScene(scene);

        // Blocks here until the window closes.
        window.showAndWait();
    }
}
