/*
 * Drives a JavaFX form that collects recording settings for an NFC temperature logger, checks them
 * and starts writing them to the logger in a separate progress view. Named sets of form values
 * live in one JSON object, jsProfiles, which is read from and written back to a file through
 * PeriodProfileReaderWriter; selectChoiceBox lists its keys, and picking one fills the form
 * through setParameters. A second selector picks a Profile whose fields become extra text rows in
 * mainFieldsList, and their texts are packed into the logger's logistic data. buttonSubmit and
 * saveConfirm use myStage and isConnected, which are set only through setStage and setIsConnected,
 * and the optional rows depend on the version given to setVersionOfLogger.
 */
package quareTor.controller;

import obdaFen.LoggerUtility;

import quareTor.AppSettings;
import quareTor.MyLoggerNFC;
import quareTor.controller.testReport.AlertsViewable;
import quareTor.helpers.BLConfirmBox;
import quareTor.helpers.ConnOrm;
import quareTor.helpers.CsWindow;
import quareTor.helpers.DbSettings;
import quareTor.helpers.PeriodProfileReaderWriter;
import quareTor.helpers.Profile;
import quareTor.helpers.ProfileField;
import quareTor.helpers.RepeatLoggerRead;
import quareTor.helpers.TestThread;
import quareTor.model.LoggerModel;
import quareTor.model.profileModel;

import prineNo.Util;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.smartcardio.CardException;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import testNFC.MainTestNFC;

/**
 * addAlert and createSimpleView, used below but not declared here, come from the AlertsViewable
 * and CreateViewAble interfaces.
 */
public class PrepareRecordingController implements Initializable, AlertsViewable, CreateViewAble {
    public Label minTempUnit;
    public Label maxTempUnit;
    private boolean stop = false;
    /**
     * Set by createLoggerFromFormData from the form, still in the display unit chosen in the
     * settings.
     */
    private Double minTempV;
    private Double maxTempV;
    /**
     * Activation field value times ten, e.g. 2.5 becomes 25; stays 0 when the activation row was
     * never created.
     */
    private int energyActivatorV;
    /**
     * Written as decision parameter 3 whenever no param3 row exists, because
     * createLoggerFromFormData overwrites it only from that field.
     */
    private int param3V = 0xFFFF;
    /**
     * One text field per field of chosenProfile, in the same order; compressProfileData pairs them
     * with the profile fields by index.
     */
    private List<TextField> specialFieldsWithMax = new ArrayList<>();
    /**
     * Rows added to mainFieldsList for the current profile, kept so they can be removed when the
     * selection changes.
     */
    private List<HBox> specialHBox = new ArrayList<>();
    private List<TestThread> threads = new ArrayList<>();
    private LoggerModel loggerModel;
    private ObservableList<MyLoggerNFC> oListLoggerNFC;
    /**
     * Null while the placeholder entry is selected, in which case no profile fields go into the
     * logistic data.
     */
    private Profile chosenProfile = null;
    private Stage myStage;
    private TableView<MyLoggerNFC> table;
    private Thread t;
    private Label isConnected;
    private final String filePath = AppSettings.JSONDirFile;
    /**
     * Name of the settings set the profile rows take their values from; starts as the
     * lastDataSettings key.
     */
    private String profileName;
    /**
     * Maps each settings name to a JSON object of field texts; every change is written back to
     * filePath as a whole.
     */
    private JSONObject jsProfiles;
    private boolean decision;
    private ArrayList<Profile> profiles;
    /**
     * Keyed by the label text shown beside each profile field, so saved settings store profile
     * values under that text.
     */
    private Map<String, TextField> textFieldMap;
    private boolean runSave = false;
    @FXML
    private Button buttonS;
    @FXML
    private CheckBox delayRecording2;
    @FXML
    private ChoiceBox<Profile> specialDataSelect;

    @FXML
    private Label labelMinTemp;
    @FXML
    private Label requiredLabel;

    @FXML
    private Label labelMaxTemp;
    @FXML
    private Label labelMeasurementPeriod;

    @FXML
    private Label labelTimeLedOfTempMin;
    @FXML
    private Label selectSettingsLabel;

    @FXML
    private Label labelTimeLedOfTempMax;
    @FXML
    private Label labelDelayRecording;

    @FXML
    private Label labelDelayRecording2;

    @FXML
    private Label labelSelectSpecialData;
    @FXML
    private Text counterField;

    @FXML
    private TextField minTemp;
    @FXML
    private TextField maxTemp;
    @FXML
    private TextField measurementPeriod;
    @FXML
    private TextField timeLedOfTempMin;
    @FXML
    private TextField timeLedOfTempMax;
    @FXML
    private TextField delayRecording;

    @FXML
    private VBox mainFieldsList;
    @FXML
    private BorderPane WBorderPane;

    @FXML
    private Button buttonSave;

    @FXML
    private ChoiceBox<String> selectChoiceBox;

    @FXML
    private Button deleteSettings;

    @FXML
    private Label chosenPeriodProfileLabel;
    @FXML
    private Label periodProfileLabel;
    @FXML
    private HBox hboxTime;
    @FXML
    private HBox hboxTime02;
    @FXML
    private Label isDatalabel;
    @FXML
    private Label min;
    @FXML
    private CheckBox isCheckBox;


    @FXML
    private HBox delayAlarmHbox;
    @FXML
    private HBox activationEnergyHbox;
    @FXML
    private Label periodUnitLabel;
    /**
     * Created only by checkCreateActivationEnergyAndParam3, so every use below checks these for
     * null.
     */
    private TextField energyActivator;
    private TextField param3;

    private float loggerHFVersion;
    /**
     * Profile fields whose label is listed in AppSettings.listExProfiles; each is limited to 200
     * characters.
     */
    private List<TextField> textFieldsWithMax;

    private boolean isFirstListenerRun;


    Text infoLabel;

    PeriodProfileReaderWriter ppr = new PeriodProfileReaderWriter(requiredLabel);
    private RepeatLoggerRead rlr = null;
    /**
     * True while some field in textFieldsWithMax is longer than 200 characters; it blocks both
     * submit and save.
     */
    private boolean isErrorWithLogisticData;
    private ResourceBundle bundle;

    public void setIsConnected(Label isConnected) {
        this.isConnected = isConnected;
    }

    public RepeatLoggerRead getRlr() {
        return rlr;
    }

    /**
     * Field names that have a translated label under the key "profile." plus the name; other names
     * are shown as they are.
     */
    public static final String nameOfProfileValues[] = {"__productDescription",
            "__carrier", "__producerName",
            "__senderName", "__senderEmail",
            "__recipientName", "__shippingBill",
            "__description", "__refrigerationType",
            "__tempHistBins"
    };


    /**
     * The settings file is read before settingsChoiceBoxInitialize because that step looks names
     * up in jsProfiles, and profiles must be loaded before specialFieldsMethod adds them to the
     * selector.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        isErrorWithLogisticData = false;
        textFieldsWithMax = new ArrayList<>();
        textFieldMap = new HashMap<>();
        deleteSettings.setGraphic(new ImageView(new Image("images/delete.png")));
        jsProfiles = ppr.readData(filePath);
        deleteProfileOption();
        bundle = resources;
        profileName = bundle.getString("lastDataSettings");

        // Only the unit labels change here; the numbers typed in that unit are later passed to
        // LoggerUtility.tempConverterToCelsius. Any unknown setting falls back to °C.
        switch (ConnOrm.orm.getSettings().get(DbSettings.temperatureUnit.name())) {
            case "F":
                minTempUnit.setText("°F");
                maxTempUnit.setText("°F");
                break;
            case "K":
                minTempUnit.setText("K");
                maxTempUnit.setText("K");
                break;
            case "C":
            default:
                minTempUnit.setText("°C");
                maxTempUnit.setText("°C");
                break;
        }

        isDatalabel.setText(bundle.getString("chooseDataEnterModeLabel"));
        labelMinTemp.setText(bundle.getString("labelMinTemp"));
        labelMaxTemp.setText(bundle.getString("labelMaxTemp"));
        labelMeasurementPeriod.setText(bundle.getString("labelMeasurementPeriod"));
        labelTimeLedOfTempMin.setText(bundle.getString("labelTimeLedOfTempMin"));
        labelTimeLedOfTempMax.setText(bundle.getString("labelTimeLedOfTempMax"));
        labelDelayRecording.setText(bundle.getString("labelDelayRecording"));
        labelDelayRecording2.setText(bundle.getString("labelDelayRecording2"));
        labelSelectSpecialData.setText(bundle.getString("labelSpecialData"));
        buttonS.setText(bundle.getString("buttonS"));
        selectSettingsLabel.setText(bundle.getString("availableSettings"));
        periodProfileLabel.setText(bundle.getString("periodProfile"));
        buttonSave.setText(bundle.getString("buttonStartSave"));

        // Loads the Profile definitions offered by the special data selector.
        profileModel pm = new profileModel();
        try {

            profiles = pm.getAllProfiles();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Either seeds and saves default values on first use or restores the last used set.
        try {
            settingsChoiceBoxInitialize();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        initializeSaveStage();
        choiceBoxOnAction();
        specialFieldsMethod();
        // Switches the delay field between minutes and a date; the date prompt shows the
        // "yyyy/MM/dd HH:mm" shape that parseDate and getIntegerTime extend with seconds.
        isCheckBox.setOnAction(event -> {
            if (isCheckBox.isSelected()) {
                labelDelayRecording.setText(bundle.getString("labelInsertDate"));
                min.setText("");
                delayRecording.setText("");
                delayRecording.setPromptText("2020/01/01 14:00");
            } else {
                labelDelayRecording.setText(bundle.getString("labelDelayRecording"));
                min.setText("min");
                delayRecording.setText("");
                delayRecording.setPromptText("10");
            }
        });
        // An empty delay becomes 0 so the integer check passes; createLoggerFromFormData then
        // replaces the delay with 32768 anyway.
        delayRecording2.setOnAction(event -> {
            if (delayRecording2.isSelected()) {
                if (delayRecording.getText().equals("")) {
                    delayRecording.setText("0");
                }
            }
        });
    }

    /**
     * Builds the profile selector with a placeholder Profile of id 0 first, registers the listener
     * that rebuilds the extra rows on each selection, and finally restores the selection stored
     * under lastDataSettings.
     */
    private void specialFieldsMethod() {
        ObservableList<Profile> profilesList =
                FXCollections.observableArrayList();
        profilesList.add(new Profile(0, bundle.getString("labelSpecialChose")));
        profilesList.addAll(profiles);

        specialDataSelect.setItems(profilesList);
        specialDataSelect.getSelectionModel().select(0);

        specialDataSelect.getSelectionModel()
                .selectedItemProperty().addListener(
                (observableValue, oldChoice, newChoice) -> {
                    // Removing the list from itself removes every element and
                    // leaves textFieldsWithMax empty before it is rebuilt.
                    this.textFieldsWithMax.removeAll(this.textFieldsWithMax);
                    // Rows of the previous profile are taken out before new ones are added, so
                    // only one profile's rows are ever shown.
                    mainFieldsList.getChildren().removeAll(specialHBox);

                    specialHBox.clear();
                    specialFieldsWithMax.clear();
                    // Refreshed on each change so the new rows take their values from the settings
                    // set chosen at that moment.
                    profileName = selectChoiceBox.getValue();
                    // Id 0 is the placeholder; choosing it leaves no rows and no profile data.
                    if (newChoice.getId() == 0) {
                        chosenProfile = null;
                    } else {
                        chosenProfile = newChoice;

                        for (ProfileField pF : newChoice.getFields()) {
                            Label label = new Label();
                            if (Arrays.asList(nameOfProfileValues).contains(pF.getName())) {
                                label.setText(bundle.getString("profile." + pF.getName()));
                            } else {
                                label.setText(pF.getName());
                            }
                            label.setPrefWidth(300);
                            label.setAlignment(Pos.CENTER_LEFT);
                            TextField text = new TextField();

                            // " " names the temporary entry written when the save dialog is
                            // closed; for it the lookup is skipped and the fields start from their
                            // structure names.
                            JSONObject ob = new JSONObject();
                            if (!profileName.equals(" ")) {
                                try {
                                    ob = jsProfiles.getJSONObject(profileName);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }


                            // Either branch ends with the stored value in the field; without a
                            // stored value the structure name is the starting text.
                            if (ob.has(pF.getName())) {
                                try {
                                    if (!pF.getStructureName().equals(ob.getString(pF.getName())))
                                        text.setText(ob.getString(String.valueOf(pF.getName())));
                                    else
                                        text.setText(pF.getStructureName());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                text.setText(pF.getStructureName());
                            }

                            // Labels listed in AppSettings.listExProfiles get the 200 character
                            // limit and the handlers attached below.
                            boolean contains = AppSettings.listExProfiles.stream().anyMatch(element -> element.equals(label.getText()));
                            if (contains) {
                                this.textFieldsWithMax.add(text);
                            } else {
                                isErrorWithLogisticData = false;
                            }

                            HBox hb = new HBox(2);
                            hb.prefHeight(40);
                            hb.minHeight(hb.getPrefHeight());
                            hb.setAlignment(Pos.CENTER_LEFT);
                            HBox.setMargin(text, new Insets(10, 0, 10, 8));
                            HBox.setHgrow(text, Priority.ALWAYS);
                            hb.getChildren().addAll(label, text);
                            // Key is the shown label text, which readParametersFromWindow uses as
                            // the JSON key when saving.
                            textFieldMap.put(String.valueOf(label.getText()), text);
                            specialFieldsWithMax.add(text);
                            specialHBox.add(hb);
                            mainFieldsList.getChildren().add(hb);
                        }

                        try {
                            // Overwrites the fresh rows from the set chosen in selectChoiceBox,
                            // falling back to lastDataSettings, and rechecks their lengths.
                            updateSpecialTextField(selectChoiceBox.getValue());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                    this.textFieldsWithMax.forEach(txt -> {
                        txt.setOnKeyPressed(event -> {
                            // KEY_PRESSED fires before the text changes, so the new length is
                            // predicted: Backspace subtracts one, Delete subtracts one only when
                            // the caret is not at the end, and any printable key adds one. With
                            // 200 characters, typing "a" predicts 201.
                            int length = txt.getText().length();
                            int caretPosition = txt.getCaretPosition();

                            if (event.getCode().equals(KeyCode.BACK_SPACE)) {
                                length--;
                            } else if (event.getCode().equals(KeyCode.DELETE)) {
                                if (caretPosition < length) {
                                    length--;
                                }
                            } else if (!event.getText().equals("")) {
                                length++;
                            }

                            if (length > 200) {
                                // The alert appears only when a printable key moves the field to
                                // exactly 201 characters and it is not already marked, so it shows
                                // once per crossing.
                                if (length == 201) {
                                    if (!txt.getStyleClass().contains("errorMax")) {
                                        if (!event.getText().equals("")) {
                                            addAlert(bundle, bundle.getString("lessThan200"));
                                        }
                                    }
                                }
                                // The class may be added more than once; removeAll below drops
                                // every copy.
                                txt.getStyleClass().add("errorMax");
                                isErrorWithLogisticData = true;

                            } else {
                                txt.getStyleClass().removeAll("errorMax");
                                // Clears the shared flag only if no other limited field is still
                                // marked.
                                checkIsErrorWithLogistic();
                            }
                        });


                        // Rechecks the real length on focus change, catching text that arrived
                        // without a predictable key press, such as a paste.
                        txt.focusedProperty().addListener((focusObservable, wasFocused, isFocused) -> {
                            int length = txt.getText().length();
                            if (length > 200) {
                                txt.getStyleClass().add("errorMax");
                                isErrorWithLogisticData = true;
                            } else {
                                txt.getStyleClass().removeAll("errorMax");
                                checkIsErrorWithLogistic();
                            }
                        });

                    });
                });
        // Restores the selection saved with the last used settings by comparing toString of each
        // list entry with the stored string.
        String specialStirng = null;
        try {
            specialStirng = jsProfiles.getJSONObject(bundle.getString("lastDataSettings")).getString("specialDataSelect");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Profile profile = null;
        Iterator<Profile> iterator = profilesList.iterator();
        while (specialStirng != null && iterator.hasNext() && !specialStirng.equals((profile = iterator.next()).toString())) ;
        if (profile != null && profile.toString().equals(specialStirng))
            specialDataSelect.setValue(profile);

    }

    /**
     * Only ever clears the flag: it becomes false when no limited field still carries "errorMax",
     * and it never sets it to true.
     */
    private void checkIsErrorWithLogistic() {
        int counter = 0;
        for (TextField tln : textFieldsWithMax) {
            boolean errorMax = tln.getStyleClass().contains("errorMax");
            if (errorMax) {
                counter++;
            }
        }
        if (counter == 0) {
            isErrorWithLogisticData = false;
        }
    }


    /**
     * Checks run in order: number and range checks, the 200 character flag, then required fields;
     * only then is the logger built, its logistic data size checked, the user asked, and the write
     * view opened.
     */
    public void buttonSubmit() throws CardException {
        if (delayRecording2.isSelected()) {
            if (delayRecording.getText().equals("")) {
                delayRecording.setText("0");
            }
        }
        if (validateSubmit2(true) && !isErrorWithLogisticData) {
            if (validateSubmit()) {
                MyLoggerNFC loggerNFCFromData = createLoggerFromFormData();


                // Starting at 2000 means a failed compression is treated as too large, since 2000
                // is above the 1020 limit.
                int size = 2000;

                try {
                    size = Util.compress(loggerNFCFromData.getPeriodData().getLogisticData().toString()).length;
                } catch (IOException ignored) {

                }


                // Compressed logistic data must stay below 1020 bytes; the form stays open with a
                // message otherwise.
                if (size >= 1020) {
                    requiredLabel.setText(bundle.getString("toLargeData"));
                    buttonS.setDisable(false);
                    return;
                }


                if (saveConfirm()) {
                    // Only a date delay is recomputed at write time, so the minutes are counted
                    // from the moment the write actually starts.
                    boolean setTime = isCheckBox.isSelected() && !delayRecording2.isSelected();
                    String textTime = delayRecording.getText();
                    Platform.runLater(() -> createNewViewRecording(loggerNFCFromData, setTime, textTime, myStage));
                }

            }
        } else {
            addAlert(bundle, bundle.getString("checkInputs"));
        }
    }

    /**
     * Opens GetHFView through createSimpleView and, in its callback, builds a MainTestNFC that
     * shows its messages in the view's info label on the FX thread, then starts the write and
     * closes the prepare stage. Closing the progress window stops MainTestNFC's threads; a
     * CardException closes that window and asks to reconnect the terminal.
     */
    private void createNewViewRecording(MyLoggerNFC loggerNFCFromData, boolean setTime, String textTime, Stage stage) {
        createSimpleView((GetHFController getHFController) -> {
            BorderPane rootElement = getHFController.getRootElement();

            Text infoLabel = getHFController.getInfoLabel();
            MainTestNFC mainTestNFC = null;

            try {
                mainTestNFC = MainTestNFC.builder(
                        massage -> Platform.runLater(() -> infoLabel.setText(massage)),
                        this.bundle).build();
                mainTestNFC.startWriteDataToLogger(this.loggerHFVersion,
                        getLoggerWithStartTime(setTime, textTime, loggerNFCFromData));
                stage.close();
                MainTestNFC finalMainTestNFC = mainTestNFC;
                rootElement.getScene().getWindow().setOnCloseRequest(windowEvent -> {
                    finalMainTestNFC.stopThreads();
                });

            } catch (CardException e) {
                Platform.runLater(() -> {
                    ((Stage) rootElement.getScene().getWindow()).close();
                    addAlert(bundle, bundle.getString("connectTerminalAgain"));
                });
                e.printStackTrace();
            }
        }, "GetHFView.fxml", bundle);
    }

    @NotNull
    private Supplier<MyLoggerNFC> getLoggerWithStartTime(boolean setTime, String textTime, MyLoggerNFC loggerNFCFromData) {
        return () -> {
            if (setTime) {
                int integerTime = getIntegerTime(textTime);
                loggerNFCFromData.getPeriodData().setDelayRecording(integerTime);
            }
            return loggerNFCFromData;
        };
    }

    /**
     * On confirmation the current form is saved under lastDataSettings so the next opening
     * restores it; a JSON failure turns the answer into false. isConnected is cleared whatever the
     * answer.
     */
    private boolean saveConfirm() {
        boolean isTrue = BLConfirmBox.display(this.bundle.getString("windowsPopUpTitleStartLoggerPeriod"),
                bundle.getString("windowsPopUpMessageStartLoggerPeriod"));
        if (isTrue) {
            try {
                writeProfile(bundle.getString("lastDataSettings"), readParametersFromWindow(new JSONObject()));
            } catch (JSONException e) {
                isTrue = false;
                e.printStackTrace();
            }
        }
        isConnected.setText("");
        return isTrue;
    }


    /**
     * Assumes the form already passed validateSubmit2 and validateSubmit, since every parse here
     * throws on bad text.
     */
    private MyLoggerNFC createLoggerFromFormData() {
        minTempV = Double.parseDouble(minTemp.getText());
        maxTempV = Double.parseDouble(maxTemp.getText());

        if (param3 != null) {
            param3V = Integer.parseInt(param3.getText());
        }
        if (energyActivator != null) {
            // Stored in tenths as an int, e.g. "2.5" becomes 25.
            energyActivatorV = (int)(Double.parseDouble(energyActivator.getText())*10);
        }
        int measurementPeriodV = Integer.parseInt(measurementPeriod.getText());
        int timeLedOfTempMinV = Integer.parseInt(timeLedOfTempMin.getText());
        int timeLedOfTempMaxV = Integer.parseInt(timeLedOfTempMax.getText());
        int delayRecordingV = 0;
        // Date mode turns the date into minutes from now; otherwise the field already holds
        // minutes.
        if (isCheckBox.isSelected() && !delayRecording2.isSelected()) {
            String text = delayRecording.getText();
            delayRecordingV = getIntegerTime(text);
        } else {
            validateSubmit2(false);
            delayRecordingV = Integer.parseInt(delayRecording.getText());
        }
        // Ticking delayRecording2 replaces any computed delay with 32768.
        if (delayRecording2.isSelected()) delayRecordingV = 32768;

        MyLoggerNFC loggerNFCFromData = new MyLoggerNFC();

        // Temperatures go in as tenths, e.g. 15 becomes 150, before tempConverterToCelsius turns
        // them into Celsius.
        loggerNFCFromData.getPeriodData().setMinTemp(LoggerUtility.tempConverterToCelsius((short) (minTempV * 10)));
        loggerNFCFromData.getPeriodData().setMaxTemp(LoggerUtility.tempConverterToCelsius((short) (maxTempV * 10)));
        loggerNFCFromData.getPeriodData().setMeasurementCycle(measurementPeriodV);
        loggerNFCFromData.getPeriodData().setDecisionParam1(timeLedOfTempMinV);
        loggerNFCFromData.getPeriodData().setDecisionParam2(timeLedOfTempMaxV);
        loggerNFCFromData.getPeriodData().setDecisionParam3(param3V);
        loggerNFCFromData.getPeriodData().setActivationEnergy(energyActivatorV);
        loggerNFCFromData.getPeriodData().setDelayRecording(delayRecordingV);
        loggerNFCFromData.getPeriodData().setLogisticData(compressProfileData());

        return loggerNFCFromData;
    }

    /**
     * The current second and millisecond are appended so the difference counts whole minutes from
     * now. If now is at :25.500 past the minute and the text names a time exactly one hour later,
     * parsing gives that time at :25.500, the difference is 3,600,000 ms and the result is 60.
     * Past times and unparsable text both give 0.
     */
    private int getIntegerTime(String text) {
        int integerTime = 0;
        try {

            Calendar now = Calendar.getInstance();
            long timeFromWindow = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").parse(text +
                    ":" + now.get(Calendar.SECOND) + "." + now.get(Calendar.MILLISECOND)).getTime();

            long timeEpochNow = now.getTime().getTime();
            integerTime = (int) (timeFromWindow - timeEpochNow) / (60 * 1000);
            if (integerTime < 0) {
                integerTime = 0;
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return integerTime;
    }


    /**
     * Builds, but does not compress, the logistic JSON; buttonSubmit compresses its text. It holds
     * a "$$pos" array with the current time in seconds and fixed longitude and latitude strings,
     * the version under "v", and one entry per profile field.
     */
    private JSONObject compressProfileData() {
        JSONObject jsMembers = new JSONObject();
        try {
            jsMembers.put("$$pos",
                    new JSONArray().put(
                            new JSONObject()
                                    .put("d", String.valueOf(System.currentTimeMillis() / 1000))
                                    .put("lon", "16.885037")
                                    .put("lat", "52.385352")));


            jsMembers.put("v", String.valueOf(loggerHFVersion));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (chosenProfile != null) {
            List<ProfileField> pf = chosenProfile.getFields();
            for (int index = 0; index < pf.size(); index++) {
                try {
                    // checkAndMap turns translated labels into their canonical keys; the value
                    // comes from the row at the same index, which relies on rows being built in
                    // field order.
                    String key = checkAndMap(pf.get(index).getName());
                    jsMembers.put(key, specialFieldsWithMax.get(index).getText());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }


        // Prints the JSON to standard output each time it is built.
        System.out.println(jsMembers.toString());

        return jsMembers;
    }

    /**
     * Compares the trimmed, lower-cased name with the translated productDescription and
     * shippingBill labels of the pl, fr and en bundles and returns the canonical key on a match;
     * any other name comes back unchanged. The bundles are loaded on every call.
     */
    public String checkAndMap(String original) {
        List<ResourceBundle> resourceBundles = Arrays.asList(
                ResourceBundle.getBundle("lang.quareTor", new Locale("pl")),
                ResourceBundle.getBundle("lang.quareTor", new Locale("fr")),
                ResourceBundle.getBundle("lang.quareTor", new Locale("en"))
        );

        if (resourceBundles.stream()
                .anyMatch(bundle -> bundle.getString("profile.__productDescription").toLowerCase().trim().equals(original.toLowerCase().trim()))) {
            return "__productDescription";
        } else
        if (resourceBundles.stream()
                .anyMatch(bundle -> bundle.getString("profile.__shippingBill").toLowerCase().trim().equals(original.toLowerCase().trim()))) {
            return "__shippingBill";
        }

        return original;
    }

    /**
     * Stops at the first empty field, marks it and shows fieldRequired. Every non-empty field
     * before it calls deleteErrorsFields, which clears marks and the label on all fields, so the
     * order in returnTextFieldIterator decides which field ends up marked.
     */
    private boolean validateSubmit() {
        Iterator<TextField> i = returnTextFieldIterator();
        TextField item;
        while (i.hasNext()) {
            item = i.next();
            if (item.getText() == null || item.getText().isEmpty()) {
                item.getStyleClass().add("error");
                requiredLabel.setText(bundle.getString("fieldRequired"));
                return false;
            } else {
                deleteErrorsFields();
            }

        }
        return true;
    }


    /**
     * fromView is passed to parseDate; true makes any date text get parsed, false lets short date
     * text pass unparsed.
     */
    boolean validateSubmit2(boolean fromView) {
        requiredLabel.setTextFill(Color.RED);
        boolean isTrue = true;
        Map<TextField, Boolean> map = getMapOfTextField(fromView);

        // While no failure has been seen, deleteErrorsFields clears all marks after each entry;
        // the first failure sets isTrue false, so marks added from then on stay.
        for (Map.Entry<TextField, Boolean> entry : map.entrySet()) {
            boolean b = !entry.getValue();
            if (b)
                if (!entry.getValue()) {
                    entry.getKey().getStyleClass().add("error");
                    requiredLabel.setText(bundle.getString("unexpected"));
                    isTrue = false;
                }
            if (entry.getValue()) {
                entry.getKey().getStyleClass().remove("error");
            }
            if (isTrue)
                deleteErrorsFields();
        }

        try {
            // Temperatures compare as integers and min must be strictly lower: 15 and 15 fail with
            // mismatchTemp.
            if (Integer.parseInt(maxTemp.getText()) <= Integer.parseInt(minTemp.getText())) {
                maxTemp.getStyleClass().add("error");
                minTemp.getStyleClass().add("error");
                if (isTrue) {
                    requiredLabel.setText(bundle.getString("mismatchTemp"));
                    isTrue = false;
                }
            } else if (Integer.parseInt(maxTemp.getText()) > Integer.parseInt(minTemp.getText())) {
                maxTemp.getStyleClass().remove("error");
                minTemp.getStyleClass().remove("error");
            }
            // Periods above 7200 are rejected; 7200 itself passes.
            if (Integer.parseInt(measurementPeriod.getText()) > 7200) {
                measurementPeriod.getStyleClass().add("error");
                requiredLabel.setText(bundle.getString("mismatchPeriodTime"));
                isTrue = false;
            } else {
                measurementPeriod.getStyleClass().remove("error");
            }

        } catch (NumberFormatException e) {
            requiredLabel.setText(bundle.getString("unexpected"));
        }

        return isTrue;
    }

    /**
     * Accepts only text Integer.parseInt reads, so decimals such as "15.5" fail.
     */
    private boolean parse(TextField textField) {
        try {
            Integer.parseInt(textField.getText());
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }
    /**
     * Accepts a number from 0 to 25.5 with no minus sign: "3" passes, "25.6" and "-1" fail.
     */
    private boolean parseFloat(TextField textField) {
        String text = textField.getText();
        try {
            if(text.contains("-"))
                return false;
            float v = Float.parseFloat(textField.getText());
            if (!((v )<= (float) 25.5)) {
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Appends ":00" and parses "yyyy/MM/dd HH:mm:ss". With fromView true every text is parsed;
     * with false, text of up to 12 characters (15 after the suffix) passes unparsed, so an empty
     * field counts as valid.
     */
    private boolean parseDate(TextField textField, boolean fromView) {
        int timeofDelay = 0;
        boolean isTrue = false;
        int textLenght = 15;

        if (fromView) {
            textLenght = 0;
        }
        String text = textField.getText() + ":00";

        if (text.length() > textLenght) {
            Date date1;
            try {
                date1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(text);
                Date dateNow = new Date();

                long time = dateNow.getTime();
                long time1 = date1.getTime();

                timeofDelay = (int) ((time1 - time) / (60 * 1000L));
                isTrue = true;
            } catch (ParseException e) {
                e.printStackTrace();
                return false;
            }
            // Times in the past or more than 32768 minutes ahead fail.
            if (timeofDelay > 32768 || timeofDelay < 0) {
                isTrue = false;
            }
        } else {
            isTrue = true;
        }
        return isTrue;
    }

    void setLoggerModal(LoggerModel lm) {
        this.loggerModel = lm;
    }

    void setOListLoggerNFC(ObservableList<MyLoggerNFC> oListLoggerNFC) {
        this.oListLoggerNFC = oListLoggerNFC;
    }

    public void setTable(TableView<MyLoggerNFC> table) {
        this.table = table;
    }

    public void setStage(Stage stage) {
        this.myStage = stage;
    }

    /**
     * Adds the param3 row to delayAlarmHbox with 90 as starting text, later replaced by any stored
     * value.
     */
    private void setParam3HBOX() {
        Label label = new Label(bundle.getString("totalNumOfOver"));
        label.setWrapText(true);
        label.setPrefWidth(40);
        label.setPrefWidth(300);
        delayAlarmHbox.setPrefHeight(40);
        param3 = new TextField();
        param3.setPrefWidth(149);
        param3.setText("90");
        Label labelTempUnit = new Label("min");
        delayAlarmHbox.getChildren().addAll(label, param3, labelTempUnit);
        HBox.setMargin(param3, new Insets(0, 10, 0, 10));
    }

    /**
     * Adds the activation row without text; setAutomaticallyAddParams fills it from stored
     * settings.
     */
    private void setActivationEnergyHBOX() {
        Label label = new Label(bundle.getString("activationDelta"));
        label.setWrapText(true);
        label.setPrefWidth(40);
        label.setPrefWidth(300);
        activationEnergyHbox.setPrefHeight(40);
        energyActivator = new TextField();
        energyActivator.setPrefWidth(149);
        Label labelTempUnit = new Label("°C");
        activationEnergyHbox.getChildren().addAll(label, energyActivator, labelTempUnit);
        HBox.setMargin(energyActivator, new Insets(0, 10, 0, 10));
    }

    /**
     * The param3 row is always created; the activation row only when the version equals one of the
     * listed floats exactly, and the loop keeps the first match.
     */
    void checkCreateActivationEnergyAndParam3() {
        setParam3HBOX();
        boolean contains = false;
        float[] array = {8.31f, 8.32f, 8.33f, 23.35F};
        for (int i = 0; i < array.length; i++)
            if (!contains) {
                if (!(array[i] == loggerHFVersion)) {
                    contains = false;
                } else contains = true;
            }
        if (contains) {
            setActivationEnergyHBOX();
        }
    }

    /**
     * Switches the period unit label to "min" when the version is exactly 8.3 or the digits after
     * the last dot of its string form are "2" or "200"; 5.2f becomes "5.2", whose tail "2"
     * matches.
     */
    void checkCreatePeriodInMinutes() {
        boolean contains = false;
        float[] array = {8.3f};
        for (int i = 0; i < array.length; i++)
            if (!contains) {
                if (!(array[i] == loggerHFVersion)) {
                    contains = false;
                } else contains = true;
            }


        String s = String.valueOf(loggerHFVersion);
        char[] chars = s.toCharArray();
        int index = 0;
        for (int i = 0; i < s.length(); i++) {
            if (String.valueOf(chars[i]).equals(".")) {
                index = i;
            }
        }
        String firmware = s.substring(index + 1);

        if (firmware.equals("200") || firmware.equals("2")) {
            contains = true;
        }

        if (contains) {
            periodUnitLabel.setText("min");
        }
    }

    /**
     * Both checkCreate methods compare against this value; at its default of 0 neither list
     * matches and only the param3 row appears.
     */
    void setVersionOfLogger(float version) {
        this.loggerHFVersion = version;
    }


    /**
     * The delete button starts disabled because the last used entry is selected first and cannot
     * be deleted.
     */
    private void initializeSaveStage() {
        deleteSettings.setDisable(true);
        deleteErrorsFields();

        buttonSave.setOnAction(event -> {
            FXMLLoader loader = new FXMLLoader(
                    this.getClass().getResource("/view/NewPeriodFromPrepareView.fxml"),
                    CsWindow.getLangBundle()
            );


            try {

                // Saving needs the same number, range and length checks as submitting, but not the
                // required-field check.
                if (!validateSubmit2(true) || isErrorWithLogisticData) {
                    addAlert(bundle, bundle.getString("checkInputs"));
                    return;
                }

                Parent parent = loader.load();
                NewPeriodFromPrepareController c = loader.getController();
                Scene scene = new Scene(parent);
                Stage stage = new Stage();
                stage.initModality(Modality.APPLICATION_MODAL);

                ResourceBundle bundle = CsWindow.getLangBundle();
                stage.setTitle(AppSettings.appName);
                stage.getIcons().add(new Image("images/icon.png"));

                c.getEnterSettingsLabel().setText(bundle.getString("enterNameOfSetting"));
                c.getSavePeriodButton().setText(this.bundle.getString("buttonSaveConfirm"));

                stage.setScene(scene);
                stage.show();
                // The form is copied once when the dialog opens; that copy is what any of the
                // dialog's outcomes writes.
                JSONObject js = new JSONObject();
                JSONObject js2 = readParametersFromWindow(js);

                myStage.setOnCloseRequest(windowEvent -> {
                    stage.close();
                });
                // Closing the name dialog without saving keeps the copy under the temporary name "
                // ".
                stage.setOnCloseRequest(windowEvent -> {
                    try {
                        writeProfile(" ", js2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });

                c.getSavePeriodButton().setOnAction(saveEvent -> {
                    try {
                        afterSaveButtonAction(js2, stage, c, scene);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });


            } catch (IOException e) {
                e.printStackTrace();
                requiredLabel.setText(e.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        });

    }

    /**
     * Empty names mark the name field; an existing name turns the same stage into an overwrite
     * question whose No stores the copy under " " and whose Yes saves over it; a new name saves
     * directly.
     */
    private void afterSaveButtonAction(JSONObject js2, Stage stage, NewPeriodFromPrepareController c, Scene firstScene) throws JSONException {

        // Any typed key clears the error mark on the name field.
        firstScene.addEventFilter(KeyEvent.KEY_TYPED, keyEvent -> {
            c.getPeriodSettingsTextField().getStyleClass().remove("error");
        });
        c.getPeriodSettingsTextField().requestFocus();
        this.profileName = c.savePeriodButtonAction().trim();
        if (!profileName.equals("")) {
            if (jsProfiles.has(profileName)) {
                FXMLLoader loader = new FXMLLoader(
                        this.getClass().getResource("/view/OverwriteDeleteSettingsView.fxml")
                );
                try {
                    Parent parent = loader.load();
                    Scene scene = new Scene(parent);
                    stage.setScene(scene);
                    stage.setMaximized(false);
                    stage.setResizable(false);
                    stage.show();
                    OverwriteDeleteSettingsController overwrite = loader.getController();

                    overwrite.getOverwriteOrDeleteLabel().setText(bundle.getString("overwriteSettings"));
                    overwrite.getOverwriteDeleteYesButton().setText(bundle.getString("yes"));
                    overwrite.getOverwriteDeleteNoButton().setText(bundle.getString("no"));

                    overwrite.getOverwriteDeleteNoButton().setOnAction(noEvent -> {
                        stage.close();
                        try {
                            writeProfile(" ", js2);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });
                    overwrite.getOverwriteDeleteYesButton().setOnAction(yesEvent -> {
                        try {
                            saveOption(js2, profileName, stage);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });

                } catch (IOException e) {
                    requiredLabel.setText(e.getMessage());
                }
            } else {
                saveOption(js2, profileName, stage);
            }
        } else {
            c.getPeriodSettingsTextField().getStyleClass().add("error");
        }

    }

    /**
     * isNull is true when the key is missing, so on first use defaults are written to the file;
     * otherwise the stored last used set is selected.
     */
    private void settingsChoiceBoxInitialize() throws JSONException {

        if (jsProfiles.isNull(bundle.getString("lastDataSettings"))) {
            JSONObject jsMembers = new JSONObject();
            initializeData(jsMembers);
            setParameters(jsMembers);
            writeProfile(bundle.getString("lastDataSettings"), jsMembers);
        } else {
            setChoiceBox(bundle.getString("lastDataSettings"));
        }
    }

    /**
     * Runs before specialFieldsMethod fills the selector, so its value is null and "null" is
     * stored for specialDataSelect.
     */
    private void initializeData(JSONObject js) throws JSONException {
        js.put("measurementPeriod", "600");
        js.put("minTemp", "15");
        js.put("maxTemp", "35");
        js.put("param3", "10");
        js.put("energyActivator", "5");
        js.put("timeLedOfTempMin", "10");
        js.put("timeLedOfTempMax", "10");
        js.put("delayRecording", "0");
        js.put("delayRecording2", false);
        js.put("specialDataSelect", String.valueOf(specialDataSelect.getValue()));
    }

    /**
     * Applies values later on the FX thread, so they land after the current event handler
     * finishes.
     */
    private void setParameters(JSONObject js) throws JSONException {
        Platform.runLater(() -> {
            measurementPeriod.setText(js.getString("measurementPeriod"));
            minTemp.setText(js.getString("minTemp"));
            maxTemp.setText(js.getString("maxTemp"));
            setAutomaticallyAddParams(js);
            timeLedOfTempMin.setText(js.getString("timeLedOfTempMin"));
            timeLedOfTempMax.setText(js.getString("timeLedOfTempMax"));
            // Longer than 14 characters is taken as a date, which switches the form to date mode;
            // anything shorter switches it back to minutes.
            if (js.getString("delayRecording").length() > 14) {
                isCheckBox.setSelected(true);
                labelDelayRecording.setText(bundle.getString("labelInsertDate"));
            } else {
                isCheckBox.setSelected(false);
                labelDelayRecording.setText(bundle.getString("labelDelayRecording"));
                min.setText("min");
            }
            delayRecording.setText(js.getString("delayRecording"));
            delayRecording2.setSelected(js.getBoolean(("delayRecording2")));
            // Adds the key from the current selection when missing, so the getString that follows
            // does not throw.
            try {
                String.valueOf(js.getString("specialDataSelect"));
            } catch (JSONException e) {
                js.put("specialDataSelect", String.valueOf(specialDataSelect.getValue()));
            }

            // Selects the Profile whose name equals the stored string; no match leaves the
            // selection as it was.
            String s1 = String.valueOf(js.getString("specialDataSelect"));
            Iterator<Profile> iterator = profiles.iterator();
            while (iterator.hasNext()) {
                Profile p = iterator.next();
                String s2 = p.getName();
                if (s1.equals(s2)) {
                    specialDataSelect.setValue(p);
                }
            }
        });
    }

    /**
     * Only rows that exist are filled, and keys that are missing or null are skipped.
     */
    private void setAutomaticallyAddParams(JSONObject js) {
        if (param3 != null) {
            if (!js.isNull("param3"))
                param3.setText(js.getString("param3"));
        }
        if (energyActivator != null) {
            if (!js.isNull("energyActivator"))
                energyActivator.setText(js.getString("energyActivator"));
        }
    }

    /**
     * Fills the given object with every field's text, profile rows under their label text; without
     * a param3 row no "param3" key is written, so setAutomaticallyAddParams skips it later.
     */
    private JSONObject readParametersFromWindow(JSONObject js) throws JSONException {

        js.put("measurementPeriod", measurementPeriod.getText());
        js.put("minTemp", minTemp.getText());
        js.put("maxTemp", maxTemp.getText());
        if (param3 != null) {
            js.put("param3", param3.getText());
        } else {
            js.put("energyActivator", "10");
        }

        if (energyActivator != null) {
            js.put("energyActivator", energyActivator.getText());
        } else {
            js.put("energyActivator", "5");
        }

        js.put("timeLedOfTempMin", timeLedOfTempMin.getText());
        js.put("timeLedOfTempMax", timeLedOfTempMax.getText());
        js.put("delayRecording", delayRecording.getText());
        js.put("delayRecording2", delayRecording2.isSelected());
        js.put("specialDataSelect", String.valueOf(specialDataSelect.getValue()));
        for (Map.Entry<String, TextField> entry : textFieldMap.entrySet()) {
            js.put(entry.getKey(), entry.getValue().getText());
        }


        return js;
    }

    /**
     * Updates the in-memory map, selects the name and reloads the form from it through
     * setChoiceBox, then writes the whole map to the file.
     */
    public void writeProfile(String name, JSONObject js) throws JSONException {
        jsProfiles.put(name, js);
        setChoiceBox(name);
        ppr.writeData(jsProfiles, filePath);
    }


    /**
     * A null value, as when items change, skips loading but still runs validation.
     */
    private void choiceBoxOnAction() {
        selectChoiceBox.setOnAction(event -> {
            String s = selectChoiceBox.getValue();
            try {
                updateSpecialTextField(s);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A name missing from jsProfiles returns early, leaving the label and delete button as
            // they were.
            if (!(s == null)) {
                JSONObject js = null;
                try {
                    js = jsProfiles.getJSONObject(s);
                    setParameters(js);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                chosenPeriodProfileLabel.setText(s);
                // The temporary " " entry is dropped from the list once the user picks another
                // set.
                selectChoiceBox.getItems().remove(" ");
                requiredLabel.setText("");
                // The last used set and the temporary entry cannot be deleted, so the button is
                // enabled only for named sets.
                if (s.equals(bundle.getString("lastDataSettings"))|s.equals(" ")) {

                    deleteSettings.setDisable(true);

                } else {
                    deleteSettings.setDisable(false);
                }

            }
            validateSubmit2(false);
        });
    }

    /**
     * Rebuilds the list sorted case-insensitively (A, b, c), removing earlier copies first so no
     * name appears twice, then selects and loads the given name. " " stays in jsProfiles but is
     * removed from the list.
     */
    private void setChoiceBox(String name) throws JSONException {
        Iterator keysToCopyIterator = jsProfiles.keys();
        List<String> keysList = new ArrayList<>();
        while (keysToCopyIterator.hasNext()) {
            String key = (String) keysToCopyIterator.next();
            keysList.add(key);
        }

        keysList.sort(String::compareToIgnoreCase);
        if (!keysList.isEmpty()) {
            selectChoiceBox.getItems().removeAll(keysList);
        }

        selectChoiceBox.getItems().addAll(keysList);
        selectChoiceBox.setValue(name);
        JSONObject js = (JSONObject) jsProfiles.get(name);
        setParameters(js);
        chosenPeriodProfileLabel.setText(name);
        selectChoiceBox.getItems().remove(" ");

    }

    /**
     * Saves under the chosen name and shows the confirmation in blue instead of the red used for
     * errors.
     */
    private void saveOption(JSONObject js2, String profileName, Stage stage) throws JSONException {
        writeProfile(profileName, js2);
        requiredLabel.setTextFill(Color.web("#007AA5"));
        requiredLabel.setText(bundle.getString("currentSettingsSaved"));
        stage.close();
    }

    /**
     * Yes removes the selected set, switches back to the last used set and writes the file; for
     * the last used set Yes does nothing and the dialog stays open.
     */
    private void deleteProfileOption() {
        deleteSettings.setOnAction(event -> {
            requiredLabel.setText("");
            FXMLLoader loader = new FXMLLoader(
                    this.getClass().getResource("/view/OverwriteDeleteSettingsView.fxml"),
                    CsWindow.getLangBundle()
            );
            try {
                Parent parent = loader.load();
                OverwriteDeleteSettingsController oDSC = loader.getController();
                Scene scene = new Scene(parent);
                Stage stage = new Stage();
                stage.initModality(Modality.APPLICATION_MODAL);

                ResourceBundle bundle = CsWindow.getLangBundle();
                stage.setTitle(AppSettings.appName);
                stage.getIcons().add(new Image("images/icon.png"));
                stage.setScene(scene);
                stage.setMaximized(false);
                stage.setResizable(false);
                stage.show();
                oDSC.getOverwriteDeleteYesButton().setText(bundle.getString("yes"));
                oDSC.getOverwriteDeleteNoButton().setText(bundle.getString("no"));
                oDSC.getOverwriteOrDeleteLabel().setText(this.bundle.getString("deleteSettings"));

                oDSC.getOverwriteDeleteYesButton().setOnAction(yesEvent -> {
                    String s = selectChoiceBox.getValue();
                    if (!s.equals(this.bundle.getString("lastDataSettings"))) {
                        jsProfiles.remove(s);
                        selectChoiceBox.getItems().removeAll(s);
                        try {
                            setChoiceBox(this.bundle.getString("lastDataSettings"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        requiredLabel.setTextFill(Color.web("#007AA5"));
                        requiredLabel.setText(this.bundle.getString("currentSettingsDeleted"));
                        ppr.writeData(jsProfiles, filePath);
                        stage.close();
                    }
                });
                oDSC.getOverwriteDeleteNoButton().setOnAction(noEvent -> {
                    stage.close();
                });

            } catch (IOException e) {
                e.printStackTrace();
            }

        });
        // Runs once when the handler is registered, not on each delete.
        requiredLabel.setTextFill(Color.RED);

    }


    /**
     * Fixed order with optional rows only when created and profile rows last; validateSubmit
     * depends on this order.
     */
    private Iterator<TextField> returnTextFieldIterator() {
        List<TextField> list = new ArrayList<>();
        list.add(measurementPeriod);
        list.add(minTemp);
        list.add(maxTemp);
        if (param3 != null) {
            list.add(param3);
        }
        if (energyActivator != null) {
            list.add(energyActivator);
        }
        list.add(timeLedOfTempMin);
        list.add(timeLedOfTempMax);
        list.add(delayRecording);
        list.addAll(specialFieldsWithMax);
        return list.iterator();
    }

    /**
     * Clears the "error" mark from every form field and empties the message label.
     */
    private void deleteErrorsFields() {
        Iterator<TextField> i = returnTextFieldIterator();
        TextField item;
        while (i.hasNext()) {
            item = i.next();
            item.getStyleClass().remove("error");
            requiredLabel.setText("");
        }
    }

    /**
     * HashMap iteration order is not field order; the delay field gets an integer check in minute
     * mode and a date check in date mode.
     */
    private Map<TextField, Boolean> getMapOfTextField(boolean fromView) {
        Map<TextField, Boolean> map = new HashMap<>();
        map.put(measurementPeriod, parse(measurementPeriod));
        map.put(minTemp, parse(minTemp));
        map.put(maxTemp, parse(maxTemp));
        if (param3 != null) {
            map.put(param3, parse(param3));
        }
        if (energyActivator != null) {
            map.put(energyActivator, parseFloat(energyActivator));
        }
        map.put(timeLedOfTempMin, parse(timeLedOfTempMin));
        map.put(timeLedOfTempMax, parse(timeLedOfTempMax));
        if (!isCheckBox.isSelected()) {
            map.put(delayRecording, parse(delayRecording));
        } else {
            map.put(delayRecording, parseDate(delayRecording, fromView));
        }
        return map;
    }

    /**
     * Replaces the in-memory settings without writing the file or refreshing the list.
     */
    public void importData(JSONObject jsonObject) {
        this.jsProfiles = jsonObject;
    }

    /**
     * Unknown names fall back to lastDataSettings; rows whose key is missing keep their current
     * text. After the lengths are rechecked, the alert is deferred and names both limited fields
     * through MessageFormat placeholders.
     */
    private void updateSpecialTextField(String s) throws JSONException {
        JSONObject js2;
        if (jsProfiles.has(s)) {
            js2 = jsProfiles.getJSONObject(s);
        } else {
            js2 = jsProfiles.getJSONObject(bundle.getString("lastDataSettings"));
        }
        for (Map.Entry<String, TextField> entry : textFieldMap.entrySet()) {
            String key = entry.getKey();

            if (js2.has(key)) {
                entry.getValue().setText(js2.getString(key));
            } else {
                entry.getValue().setText(entry.getValue().getText());
            }
        }
        textFieldsWithMax.forEach(txt -> {
            if (txt.getText().length() > 200) {
                txt.getStyleClass().add("errorMax");
                isErrorWithLogisticData = true;
            } else {
                txt.getStyleClass().removeAll("errorMax");
                checkIsErrorWithLogistic();
            }

        });
        Platform.runLater(() -> {
            if (isErrorWithLogisticData) {
                Object[] array = {
                        bundle.getString("profile.__productDescription"),
                        bundle.getString("profile.__shippingBill")
                };
                String logisticDataLessThan = MessageFormat.format(bundle.getString("logisticDataLessThan"), array);
                addAlert(bundle, logisticDataLessThan);
            }
        });
    }


}
