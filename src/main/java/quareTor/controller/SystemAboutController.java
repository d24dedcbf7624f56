/*
 * Fills the about window. initialize sets the name and version from AppSettings and reads
 * /my.properties for the company lines, help texts and credit line, and create loads
 * SystemAboutView.fxml with the language bundle and blocks until the window closes.
 */
package quareTor.controller;

import quareTor.AppSettings;
import quareTor.helpers.CsWindow;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class SystemAboutController implements Initializable {
    static FXMLLoader loader;
    static Stage window;
    private ResourceBundle bundle;
    @FXML
    private Text appNameVersion;
    @FXML
    private Text companyInfoText;
    @FXML
    private Text helpLabel;
    @FXML
    private Label emailLabel;
    @FXML
    private Label emailOwnerLabel;
    @FXML
    private Text realizationLabel;
    @FXML
    private Text poweredByText;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        bundle = resources;
        appNameVersion.setText(AppSettings.appName + " - " + AppSettings.appVersion);
        Properties p = new Properties();
        // try-with-resources closes the stream. An IOException while reading only prints the
        // trace, and the texts not yet set keep their FXML values.
        try (InputStream is = this.getClass().getResourceAsStream("/my.properties")) {
            p.load(is);
            // The company block is three property values on separate lines. A missing key is
            // appended as the text "null" by StringBuilder.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(p.getProperty("trademarks"));
            stringBuilder.append("\n");
            stringBuilder.append(p.getProperty("street"));
            stringBuilder.append("\n");
            stringBuilder.append(p.getProperty("state"));
            companyInfoText.setText(stringBuilder.toString());
            // The helpLabel property holds a bundle key, not display text, so that key must exist
            // in the current language bundle.
            helpLabel.setText(bundle.getString(p.getProperty("helpLabel")));
            emailLabel.setText(p.getProperty("helpHeaderText"));
            emailOwnerLabel.setText(p.getProperty("helpText"));
            poweredByText.setText(p.getProperty("realizationLabel"));
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Create and show the system about window
     *
     * @throws IOException FXMLLoader if bad loading fxml file
     */
    static void create() throws IOException {
        // Each call replaces the shared static window and loader, and showAndWait blocks the
        // caller until the window closes.
        window = new Stage();
        ResourceBundle bundle = CsWindow.getLangBundle();
        loader = new FXMLLoader(SystemAboutController.class.getResource("/view/SystemAboutView.fxml"), bundle);
        Parent root = loader.load();
        Scene scene = new Scene(root);
        window.setTitle(AppSettings.appName + " - " + bundle.getString("windowsTitleSystemAbout"));
        window.getIcons().add(new Image("images/icon.png"));
        window.setScene(scene);
        window.showAndWait();
    }


}
