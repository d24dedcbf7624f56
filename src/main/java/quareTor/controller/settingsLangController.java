/*
 * Lets the user choose the application language and saves the choice in the stored settings. On
 * opening, the saved language code is shown as a display name. On submit, the name is turned back
 * into a code and saved under the appLanguage key. A confirmation is then shown and the window
 * closes, so setStage must have been called first.
 */
package quareTor.controller;

import quareTor.helpers.ConnOrm;
import quareTor.helpers.CsAlertBox;
import quareTor.helpers.CsWindow;
import quareTor.helpers.DbSettings;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.stage.Stage;

public class settingsLangController implements Initializable {

    private ResourceBundle bundle;
    @FXML private ChoiceBox langChoiceBox;
    @FXML private Label labelChoseLanguage;
    @FXML private Button buttonS;

    private Stage myStage;

    public void setStage(Stage stage) {
        this.myStage = stage;
    }

    public void initialize(URL location, ResourceBundle resources) {
        this.bundle = resources;
        this.labelChoseLanguage.setText(bundle.getString("labelChoseLanguage"));
        this.buttonS.setText(bundle.getString("labelChoseLanguageSubmit"));
        this.langChoiceBox.setValue(ConnOrm.orm.getSettings().get(DbSettings.appLanguage.name()));

        String appLanguage = ConnOrm.orm.getSettings().get(DbSettings.appLanguage.name());

        // Turns the saved code into a display name; "pl", "en" and "fr" have their own names and
        // any other code, for example "de", shows as "auto".
        switch (appLanguage) {
            case "pl":
                this.langChoiceBox.setValue("polski");
                break;
            case "en":
                this.langChoiceBox.setValue("english");
                break;
            case "fr":
                this.langChoiceBox.setValue("français");
                break;
            default:
                this.langChoiceBox.setValue("auto");
                break;
        }

        // The options are filled after the current value has been set.
        this.langChoiceBox.setItems(FXCollections.observableArrayList(
                "auto", "polski", "english", "français"
        ));
    }


    public void buttonSubmit(ActionEvent actionEvent) throws Exception {
        // Stays "auto" when the selection matches none of the four names.
        String lang = "auto";
        if(this.langChoiceBox.getValue() == "auto") {
            lang = "auto";
        }
        if (this.langChoiceBox.getValue() == "polski") {
            lang = "pl";
        }
        if (this.langChoiceBox.getValue() == "english") {
            lang = "en";
        }
        if (this.langChoiceBox.getValue() == "français") {
            lang = "fr";
        }

        // The literal key here is the same key the initializer reads through
        // DbSettings.appLanguage.name().
        ConnOrm.orm.addVariableSettings("appLanguage", lang);

        // The texts come from CsWindow.getLangBundle() instead of the bundle this dialog was
        // opened with.
        CsAlertBox.display(
                CsWindow.getLangBundle().getString("languageSubmitTitle"),
                CsWindow.getLangBundle().getString("languageSubmitMessage")
        );

        myStage.close();
    }
}
