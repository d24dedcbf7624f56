/*
 * Lets the user enter and check account credentials for the console service. initialize prefills
 * the fields from the stored bl_login and bl_pass settings, and the submit handler posts them as
 * JSON to the login endpoint with OkHttp. The call is asynchronous: a failure or a non-200 reply
 * raises an alert, while a 200 reply stores both values and closes the stage that create handed in
 * through setStage.
 */
package quareTor.controller;

import quareTor.AppSettings;
import quareTor.controller.testReport.AlertsViewable;
import quareTor.helpers.ConnOrm;
import quareTor.helpers.CsWindow;
import quareTor.model.dto.TokenRequest;
import quareTor.service.RestConfig;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

public class SettingsUserController implements Initializable, AlertsViewable {

    public static final String ACCOUNT_LOGIN = "account/login/";
    private static Stage window;
    static FXMLLoader loader;
    private ResourceBundle bundle;
    @FXML
    public PasswordField blPassField;
    @FXML
    public TextField blNameField;
    @FXML
    public Label labelBlNameUser;
    @FXML
    public Label labelBlPassUser;
    @FXML
    private Button buttonS;
    private final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    /**
     * Set by create. saveAccountSettings closes it after a successful login, so it must be set by
     * then.
     */
    private Stage myStage;

    public void setStage(Stage stage) {
        this.myStage = stage;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.bundle = resources;
        // Each field is filled only when its key is stored; otherwise it keeps its FXML text.
        if (ConnOrm.orm.getSettings().get("bl_login") != null) {
            blNameField.setText(ConnOrm.orm.getSettings().get("bl_login"));
        }
        if (ConnOrm.orm.getSettings().get("bl_pass") != null) {
            blPassField.setText(ConnOrm.orm.getSettings().get("bl_pass"));
        }

        labelBlNameUser.setText(AppSettings.returnFormattedString("labelBlNameUser", AppSettings.getNameOfConsole()));
        labelBlPassUser.setText(AppSettings.returnFormattedString("labelBlPassUser", AppSettings.getNameOfConsole()));
        this.buttonS.setText(bundle.getString("labelChoseLanguageSubmit"));
    }

    /**
     * Create and show the account settings window
     *
     * @throws IOException FXMLLoader if bad loading fxml file
     */
    static void create() throws IOException {
        CsWindow.getLangBundle();
        CsWindow window = new CsWindow("SettingsUserView.fxml");
        // CsWindow keeps the loader it used, so the controller built from SettingsUserView.fxml
        // can be fetched here and given the window itself as its stage.
        SettingsUserController controller = window.getLoader().getController();
        controller.setStage(window);
        window.setTitle(AppSettings.appName + " - " + AppSettings.returnFormattedString("windowsTitleSettingsBlUser", AppSettings.getNameOfConsole()));
        window.showAndWait();
    }

    public void buttonSubmit(ActionEvent actionEvent) throws Exception {
        // Submits only when both fields are non-empty, and a blank field is silently ignored. Text
        // made only of whitespace counts as non-empty.
        if (!blNameField.getText().equals("") && !blPassField.getText().equals("")) {
            checkAuthorization();
        }
    }

    private void checkAuthorization() throws JsonProcessingException {
        // Uses a 4-second connect timeout. enqueue returns at once, and the callbacks run on
        // OkHttp threads, not on the JavaFX thread.
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(4, TimeUnit.SECONDS).build();
        client.newCall(getRequest()).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                addAlert(bundle, bundle.getString("serverTimeout"));
            }

            /**
             * Response handler; saves the credentials if the server accepted them.
             * @param response response from server.
             */
            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                try {
                    // Any status other than 200 is treated as rejected credentials. The finally
                    // block closes the response so its connection is released either way.
                    if (response.code() != 200) {
                        addAlert(bundle, bundle.getString("badUsernameOrPassword"));
                    } else if (response.code() == 200) {
                        saveAccountSettings();
                    }
                } finally {
                    response.close();
                }
            }
        });
    }

    private void saveAccountSettings() {
        // The settings writes and the stage close go through Platform.runLater because this is
        // reached from the network callback thread. The field values are also read there, at the
        // time the task runs.
        Platform.runLater(() -> {
            ConnOrm.orm.addVariableSettings("bl_login", blNameField.getText());
            ConnOrm.orm.addVariableSettings("bl_pass", blPassField.getText());
            myStage.close();
        });
    }

    private Request getRequest() throws JsonProcessingException {
        // The body is the TokenRequest serialized by Jackson, sent with the media type from
        // RestConfig and an accept header asking for JSON.
        TokenRequest tokenRequest = new TokenRequest(blNameField.getText(), blPassField.getText());
        String body = new ObjectMapper().writeValueAsString(tokenRequest);
        RequestBody requestBody = RequestBody.create(body, RestConfig.MEDIA_TYPE);
        String url = "https://api.example/v1/account/login/";
        return new Request.Builder()
                .url(url)
                .addHeader("accept", "application/json")
                .post(requestBody)
                .build();
    }

    /**
     * Return string in right format to put into ResourceBundle
     *
     * @param text some string
     * @return formatted string
     */
    String getBundleStringFormat(String text) {
        System.out.println("teskt wiadomości: " + text);
        StringBuilder result = new StringBuilder(text.length());
        // Builds camel case: the first word's initial is lowered, later initials are raised, and
        // the rest of each word is kept as is. For example, "Save PDF report" becomes
        // "savePDFReport". Runs of whitespace and surrounding spaces are dropped.
        String[] words = text.trim().split("\\s+");
        for (int i = 0, l = words.length; i < l; ++i) {
            if (i < 1) {
                result.append(Character.toLowerCase(words[i].charAt(0))).append(words[i].substring(1));
            } else {
                result.append(Character.toUpperCase(words[i].charAt(0))).append(words[i].substring(1));
            }
        }
        return result.toString();
    }
}
