/*
 * Backs the settings dialog. initialize copies each stored value from the ConnOrm.orm settings map
 * into its control, and saveSettings writes the controls back under the same DbSettings keys and
 * then closes the window. create builds the dialog from SettingsView.fxml and blocks in
 * showAndWait until the window is closed. The auto-scan checkbox drives a yes/no radio pair
 * through disableRadioGroup, both at load and on every later toggle. When the user is "admin", the
 * app is not in report creation and the connection is MySQL, an extra require-login row is added,
 * and changing it must first pass a modal authorization view opened by createView.
 */
package quareTor.controller;

import quareTor.AppSettings;
import quareTor.controller.testReport.AlertsViewable;
import quareTor.controller.testReport.AuthorizationController;
import quareTor.helpers.ConnOrm;
import quareTor.helpers.CsWindow;
import quareTor.helpers.DbSettings;
import quareTor.model.Tooltip;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class SettingController implements Initializable, AlertsViewable, Tooltip {

    /**
     * create sets window, and saveSettings (to close it) and selectUploadPath (as the chooser
     * owner) read it, so both rely on create having run first.
     */
    static FXMLLoader loader;
    static Stage window;
    private ResourceBundle bundle;
    @FXML
    public CheckBox fastPeriodUpload;
    @FXML
    public CheckBox autoDownloadPdf;
    @FXML
    public CheckBox showActionScreen;
    @FXML
    public CheckBox showUserAccountScreen;
    @FXML
    public CheckBox uploadAfterReadNoPass;
    @FXML
    public ChoiceBox<String> temperatureUnit;
    @FXML
    public TextField uploadPath;
    @FXML
    private CheckBox showDetect;
    @FXML
    private RadioButton yesDetectRadio;
    @FXML
    private HBox disableAble;
    @FXML
    private RadioButton noDetectRadio;
    @FXML
    private CheckBox confirmAfterDeleteCheckBox;
    /**
     * ToggleGroup for enable, disable Auto scan radio
     */
    private final ToggleGroup detectingToggleGroup = new ToggleGroup();
    @FXML
    private GridPane mainGrid;
    @FXML
    private CheckBox geoCheckBox;
    @FXML
    private Label geoLabel;
    @FXML
    private Label requireInternetLabel;
    /**
     * Pending require-login value. It is loaded in initialize, flipped only after a successful
     * authorization, and saved by saveSettings only for the admin user.
     */
    private boolean loginRequired;

    /**
     * Each boolean setting goes through Boolean.parseBoolean, so a missing key or any text other
     * than "true" (case ignored) leaves the control unchecked.
     */
    public void initialize(URL location, ResourceBundle resources) {
        boolean autoScanUtil = Boolean.parseBoolean(ConnOrm.orm.getSettings().get(DbSettings.showAutoScan.name()));
        showDetect.setSelected(autoScanUtil);
        yesDetectRadio.setToggleGroup(detectingToggleGroup);
        noDetectRadio.setToggleGroup(detectingToggleGroup);
        // This runs before the stored status is applied. With auto-scan off it first selects yes,
        // and the branch below then overrides that with the saved autoScanStatus, so a stored
        // "false" ends with no selected. With auto-scan on, both radios stay cleared and the radio
        // box is disabled.
        disableRadioGroup(showDetect.isSelected());
        if (!autoScanUtil) {
            if (Boolean.parseBoolean(ConnOrm.orm.getSettings().get(DbSettings.autoScanStatus.name()))) {
                yesDetectRadio.setSelected(true);
            } else {
                noDetectRadio.setSelected(true);
            }
        }
        // Later toggles apply the same rule, so unchecking resets the choice to yes rather than
        // restoring the saved one.
        showDetect.selectedProperty().addListener((observable, oldValue, newValue) -> {
            disableRadioGroup(newValue);
        });
        // bundle must be set before addGeoCheckBoxTooltip and addFeatureToStartAppWithoutLogin,
        // which both read it.
        bundle = resources;
        showActionScreen.setSelected(Boolean.parseBoolean(ConnOrm.orm.getSettings().get(DbSettings.showActionScreen.name())));
        showUserAccountScreen.setSelected(Boolean.parseBoolean(ConnOrm.orm.getSettings().get(DbSettings.showUserAccountScreen.name())));
        autoDownloadPdf.setSelected(Boolean.parseBoolean(ConnOrm.orm.getSettings().get(DbSettings.autoDownloadPdf.name())));
        uploadAfterReadNoPass.setSelected(Boolean.parseBoolean(ConnOrm.orm.getSettings().get(DbSettings.uploadAfterReadNoPass.name())));
        geoCheckBox.setSelected(Boolean.parseBoolean(ConnOrm.orm.getSettings().get(DbSettings.geoLocation.name())));
        addGeoCheckBoxTooltip();
        geoLabel.setText(bundle.getString("checkLocation"));
        requireInternetLabel.setText(bundle.getString("requireStableNetConnection"));
        // A missing upload path shows as an empty field, and saveSettings then stores an empty
        // string for it.
        if (ConnOrm.orm.getSettings().get(DbSettings.uploadPath.name()) == null) {
            uploadPath.setText("");
        } else {
            uploadPath.setText(ConnOrm.orm.getSettings().get(DbSettings.uploadPath.name()));
        }
        // The items must be present before the stored unit is selected.
        temperatureUnit.getItems().addAll("C", "F");
        temperatureUnit.getSelectionModel().select(ConnOrm.orm.getSettings().get(DbSettings.temperatureUnit.name()));
        confirmAfterDeleteCheckBox.setSelected(Boolean.parseBoolean(ConnOrm.orm.getSettings().get(DbSettings.confirmDeletingLogger.name())));
        // This is read before addFeatureToStartAppWithoutLogin so the added checkbox starts from
        // the stored value.
        loginRequired = Boolean.parseBoolean(ConnOrm.orm.getSettings().get(DbSettings.requireLogin.name()));
        addFeatureToStartAppWithoutLogin();
    }

    /**
     * Fills the geoCheckBox bundle pattern with MessageFormat, passing the upload-after-read label
     * text as argument 0 and the console name as argument 1, then attaches the result as the
     * checkbox tooltip.
     */
    private void addGeoCheckBoxTooltip() {
        String toFormatText = bundle.getString("geoCheckBox");
        MessageFormat mf = new MessageFormat(toFormatText);
        String formatted = mf.format(new Object[]{bundle.getString("SettingsLabel.uploadAfterReadNoPass"), AppSettings.getNameOfConsole()});
        toolTip(formatted, geoCheckBox);
    }

    /**
     * active is the auto-scan checkbox state. True disables the radio box and clears both radios;
     * false enables it and selects yes as the default.
     */
    private void disableRadioGroup(boolean active) {
        if (active) {
            disableAble.setDisable(true);
            yesDetectRadio.setSelected(false);
            noDetectRadio.setSelected(false);
        } else {
            disableAble.setDisable(false);
            yesDetectRadio.setSelected(true);
        }
    }

    /**
     * Add functionality to turn user requirement for login to the admin panel. Possible only for user admin
     */
    private void addFeatureToStartAppWithoutLogin() {
        // The row is built only when all three conditions hold. Otherwise the dialog has no such
        // control and loginRequired keeps its loaded value.
        if (AppSettings.getCurrentUser().equals("admin") && !AppSettings.isCreateReport() && ConnOrm.isIsMysql()) {
            Label mainLabel = new Label(bundle.getString("requireLogin"));
            // The label goes in column 0 and the checkbox box in column 1 of grid row 9.
            mainGrid.add(mainLabel, 0, 9);
            GridPane.setMargin(mainLabel, new Insets(0, 15, 0, 0));
            HBox hBox = new HBox();
            hBox.setAlignment(Pos.CENTER_LEFT);
            CheckBox checkBox = new CheckBox();
            Label label = new Label(bundle.getString("recommended"));
            label.getStyleClass().addAll("error");
            hBox.getChildren().addAll(new Node[]{checkBox, label});
            HBox.setMargin(label, new Insets(0, 0, 0, 5));
            mainGrid.add(hBox, 1, 9);
            GridPane.setMargin(hBox, new Insets(12, 0, 20, 0));
            // get(7) needs the grid to define at least eight row constraints, or it throws.
            mainGrid.getRowConstraints().get(7).setPrefHeight(45);
            checkBox.setSelected(loginRequired);
            checkBox.setOnAction(event -> {
                // A click flips the box at once, so this puts it back to loginRequired. The
                // visible state then changes only after authorization succeeds.
                checkBox.setSelected(loginRequired);
                // Opens AuthorizationView.fxml modally and sets up its controller before it is
                // shown. authorizeUser gets a callback for the authorized user and a role
                // predicate that is true only for "admin".
                createView(((AuthorizationController controller) -> {
                    controller.forgotCode();
                    controller.authorizeUser(user -> {
                        String email = user.getEmail();
                        // An authorized user whose email is not "admin" flips the box and
                        // loginRequired together, and the change stays in memory until
                        // saveSettings. An email of exactly "admin" leaves both unchanged and
                        // shows a different alert.
                        if (!email.equals("admin")) {
                            checkBox.setSelected(!checkBox.isSelected());
                            loginRequired = checkBox.isSelected();
                            addAlert(bundle, bundle.getString("properChangeRequirementLogin"));
                        } else {
                            addAlert(bundle, bundle.getString("changeAdminDetailsShort"));
                        }
                    }, userRole -> userRole.equals("admin"));
                }), "AuthorizationView.fxml");
            });
        }

    }

    /**
     * Each call builds a fresh Stage and loader and replaces the shared static ones.
     */
    static void create() throws IOException {
        window = new Stage();
        ResourceBundle bundle = CsWindow.getLangBundle();
        loader = new FXMLLoader(SettingController.class.getResource("/view/SettingsView.fxml"), bundle);
        Parent root = loader.load();
        Scene scene = new Scene(root);
        window.setTitle(AppSettings.appName + " - " + bundle.getString("windowsTitleSettings"));
        window.getIcons().add(new Image("images/icon.png"));
        window.setScene(scene);
        window.showAndWait();
    }

    /**
     * Writes each control back under its DbSettings key, with booleans as "true" or "false". It
     * also updates AppSettings.uploadPath in memory, so the new trimmed path applies without
     * reloading settings.
     */
    public void saveSettings() throws Exception {
        ConnOrm.orm.addVariableSettings(DbSettings.showActionScreen.name(), Boolean.toString(showActionScreen.isSelected()));
        ConnOrm.orm.addVariableSettings(DbSettings.autoDownloadPdf.name(), Boolean.toString(autoDownloadPdf.isSelected()));
        ConnOrm.orm.addVariableSettings(DbSettings.uploadAfterReadNoPass.name(), Boolean.toString(uploadAfterReadNoPass.isSelected()));
        ConnOrm.orm.addVariableSettings(DbSettings.showUserAccountScreen.name(), Boolean.toString(showUserAccountScreen.isSelected()));
        ConnOrm.orm.addVariableSettings(DbSettings.temperatureUnit.name(), temperatureUnit.getSelectionModel().getSelectedItem().toString());
        ConnOrm.orm.addVariableSettings(DbSettings.uploadPath.name(), uploadPath.getText().trim());
        AppSettings.uploadPath = uploadPath.getText().trim();
        ConnOrm.orm.addVariableSettings(DbSettings.confirmDeletingLogger.name(), Boolean.toString(confirmAfterDeleteCheckBox.isSelected()));
        ConnOrm.orm.addVariableSettings(DbSettings.geoLocation.name(), Boolean.toString(geoCheckBox.isSelected()));
        // Only the admin user may store requireLogin; for other users the stored value is left as
        // it is.
        if (AppSettings.getCurrentUser().equals("admin")) {
            ConnOrm.orm.addVariableSettings(DbSettings.requireLogin.name(), String.valueOf(loginRequired));
        }
        ConnOrm.orm.addVariableSettings(DbSettings.showAutoScan.name(), Boolean.toString(showDetect.isSelected()));
        // When auto-scan is checked, disableRadioGroup cleared both radios, so false is stored
        // here.
        ConnOrm.orm.addVariableSettings(DbSettings.autoScanStatus.name(), Boolean.toString(yesDetectRadio.isSelected()));
        window.close();
    }

    public void selectUploadPath(ActionEvent actionEvent) {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle(bundle.getString("windowsTitleSavePDFRaport"));
        // A cancelled chooser returns null and leaves the field unchanged.
        File selectedDirectory = directoryChooser.showDialog(window);
        if (selectedDirectory != null) {
            uploadPath.setText(selectedDirectory.getAbsolutePath());
        }
    }

    /**
     * Loads "/view/" plus xmlFile with the current bundle into a new application-modal, fixed-size
     * stage. The consumer receives the loaded controller, cast unchecked to T, before show so it
     * can set it up. A load failure is only printed, and no window appears.
     */
    private <T> void createView(Consumer<T> consumer, String xmlFile) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/" + xmlFile), bundle);
            Stage stage = new Stage();
            Parent parent = loader.load();
            Scene scene = new Scene(parent);
            stage.setScene(scene);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle(AppSettings.appName);
            stage.getIcons().add(new Image("images/icon.png"));
            stage.setMaximized(false);
            stage.setResizable(false);
            consumer.accept(loader.getController());
            stage.show();
            stage.getScene().getWindow().centerOnScreen();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
