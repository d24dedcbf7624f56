/*
 * Runs the main window for NFC loggers: it fills a table from the stored loggers, gives each row
 * buttons for deleting, parameters, history, charts, certificates and PDF, CSV or XLSX reports,
 * and offers menu actions for reading a logger from a smart-card terminal, bulk exports, profile
 * import and export, and database clear and backup. FXML injection and initialize must run first
 * because they set the label bundle and build the Settings menu; setStage must be called before
 * startLoggerController, because building the table schedules work on the primary stage. The
 * loggerModel, oListLoggerNFC, table and isConnected fields are shared across the handlers and
 * passed to the child controllers they open. Slow work runs on CompletableFuture pool threads or a
 * Task thread, and any scene change is sent back through Platform.runLater.
 */
package quareTor.controller;

import obdaFen.LoggerNFC;

import quareTor.AppSettings;
import quareTor.MainOrm;
import quareTor.MyLoggerNFC;
import quareTor.controller.testReport.AlertsViewable;
import quareTor.controller.testReport.AuthorizationController;
import quareTor.helpers.BLConfirmBox;
import quareTor.helpers.CSVUtils;
import quareTor.helpers.ConnOrm;
import quareTor.helpers.CsAlertBox;
import quareTor.helpers.CsWindow;
import quareTor.helpers.DbSettings;
import quareTor.helpers.MessageSet;
import quareTor.helpers.PeriodProfileReaderWriter;
import quareTor.helpers.VersionControlHelper;
import quareTor.helpers.actionColumn.MeasurementsCountInfo;
import quareTor.login.controller.MenuAccessible;
import quareTor.model.ButtonSVG;
import quareTor.model.GeoPosKey;
import quareTor.model.LoggerModel;
import quareTor.model.ReportsModelMySQL;
import quareTor.model.Tooltip;
import quareTor.model.databaseModel.ProfilesDb;
import quareTor.model.databaseModel.ProfilesFieldDb;
import quareTor.model.databaseModel.SettingsDb;
import quareTor.model.databaseModel.StringMeasurementsDb;

import prineNo.ApduException;
import prineNo.BLCommands;
import prineNo.Util;

import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.sothawo.mapjfx.Coordinate;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;
import javafx.util.Duration;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import testNFC.BluEngineT;
import testNFC.MainTestNFC;

/**
 * toolTip, addAlert and createSimpleView are called below but not defined in this class, and the
 * class has no superclass, so they are default methods of the implemented interfaces; setMessage
 * is the one interface method overridden here.
 */
public class LoggerController implements Initializable, MessageSet, Tooltip, AlertsViewable, CreateViewAble {
    public static final float VERSION = 1.234568e9f;
    /**
     * Holds the resources passed to initialize, so any method that looks up a label through it
     * works only after FXML loading has finished.
     */
    private ResourceBundle bundle;
    /**
     * Built by loadTable and replaced with a fresh list after each deletion, so child controllers
     * that receive it keep whichever list instance was current when they were opened.
     */
    private ObservableList<MyLoggerNFC> oListLoggerNFC;
    /**
     * Created in the instance initializer, so it already exists when FXML injection and initialize
     * run.
     */
    private LoggerModel loggerModel;
    /**
     * These two markers delimit the profile section and the field section in the file written by
     * SaveDbProfile, and importAllProfiles looks for exactly these tokens; changing them would
     * stop older exported files from being read.
     */
    private static final String SPECIAL_KEY_01 = "b)&5#$@(^";
    private static final String SPECIAL_KEY_02 = "b)(&5#$@#^";
    /**
     * Separates every token in the profile export file; importAllProfiles passes it to
     * String.split, which treats it as a regular expression that has no special characters.
     */
    private static final String SPLIT_KEY = ";:";

    /**
     * Owner window for the file and directory choosers, and the stage that loadTable maximises
     * once the table is built.
     */
    public Stage primaryStage = null;

    {
        loggerModel = new LoggerModel();
    }

    @FXML
    private MenuBar menuBAR;
    @FXML
    private BorderPane mainPane;
    /**
     * Status line that setMessage writes to and clears; it is also handed to the detection and
     * recording controllers so they can show their own status.
     */
    @FXML
    public Label isConnected;
    @FXML
    public TableView<MyLoggerNFC> table;
    @FXML
    private MenuItem menuLabelCheckLogger;
    @FXML
    private MenuItem menuLabelStartPeriod;
    @FXML
    private MenuItem menuLabelEndPeriod;
    @FXML
    private MenuItem menuLabelLastData;
    @FXML
    private MenuItem menuLabelSetCurrentDate;
    @FXML
    private MenuItem menuLabelShowProfiles;
    @FXML
    private MenuItem menuLabelLang;
    @FXML
    private MenuItem menuLabelRapportsPDF;
    @FXML
    private MenuItem menuLabelAbout;
    @FXML
    public Menu menuLabelLogger;
    @FXML
    public Menu menuLabelSettings;
    @FXML
    public Menu menuLabelProfiles;
    @FXML
    public Menu menuLabelHelp;
    @FXML
    public Menu menuLabelShow;
    @FXML
    private MenuItem menuLabelShowMeasurements;
    @FXML
    private MenuItem menuLabelShowStored;
    @FXML
    private MenuItem menuLabelShowLastRead;
    @FXML
    private MenuItem menuLabelShowRtc;
    @FXML
    private Menu menuLabelExport;
    @FXML
    private MenuItem exportProfiles;
    @FXML
    MenuItem menuLabelBlUser;

    @Override
    public void initialize(java.net.URL location, ResourceBundle resources) {
        // Kept for every later lookup, including the labels of the menu items added just after.
        bundle = resources;
        // Deferred to the FX event queue so the database-loaded message is set after the current
        // initialization pass has finished.
        Platform.runLater(() -> isConnected.setText(AppSettings.returnFormattedString("messageDbDataLoaded", AppSettings.getNameOfDatabase())));

        // The console name is inserted into the label text through
        // AppSettings.returnFormattedString.
        menuLabelBlUser.setText(AppSettings.returnFormattedString("menuLabelBlUser", AppSettings.getNameOfConsole()));
        addUtilityWithReportAndAccount();
    }

    /**
     * Adds extra items to the Settings menu according to the application flags and the database
     * type.
     */
    private void addUtilityWithReportAndAccount(){
        // This item is added in every configuration; its consumer does nothing, so the view simply
        // opens with its own controller setup.
        addMenuItemToSettings("changeDatabaseSource", c -> {
        }, "testReport/ChangeDatabase.fxml");
        // Account items appear only when all three conditions hold: the registration utility flag,
        // a MySQL connection, and a requireLogin setting equal to "true"; a missing setting parses
        // as false.
        if (AppSettings.isRegistrationUtility()&& ConnOrm.isIsMysql()) {
            if (Boolean.parseBoolean( ConnOrm.orm.getSettings().get(DbSettings.requireLogin.name()))) {
                addMenuItemToSettings("changeUserDetails", AuthorizationController::startChangeAccountData, "AuthorizationView.fxml");
                createLogout();

            }
        }
        if (AppSettings.isLabStandUtility()) {
            addMenuItemToSettings("fourProbesLogger", controller -> {
            }, "LabStandView.fxml");
        }
        // Runs last, so any report menu entries come after the account and lab items.
        featureOnlyForMySQL();
    }

    /**
     * Adds a Settings item labelled by a bundle key; each click loads a new instance of the given
     * FXML view and passes its controller, typed as T, to the consumer.
     */
    private <T> void addMenuItemToSettings(String bundleText, Consumer<T> consumer, String fxmlFile){
        MenuItem item = new MenuItem(bundle.getString(bundleText));
        menuLabelSettings.getItems().add(item);
        item.setOnAction(event -> createView(fxmlFile, consumer));
    }

    /**
     * The ReportsModelMySQL instance is not kept; it is created only for its constructor, which
     * receives the menus, table and pane it needs.
     */
    private void featureOnlyForMySQL() {
        if (ConnOrm.isIsMysql() && AppSettings.isCreateReport()) {
            new ReportsModelMySQL(loggerModel, menuLabelSettings, menuLabelExport, bundle, table, mainPane);
        }
    }

    /**
     * Opens a non-resizable, always-on-top modal window for an FXML file under /view/, localised
     * with this controller's bundle.
     */
    public <T> Optional<T> createView(String fxml, Consumer<T> consumer) {
        try {
            FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/view/" + fxml), bundle);
            Stage stage = new Stage();
            Parent parent = loader.load();
            Scene scene = new Scene(parent);
            stage.setScene(scene);

            stage.initModality(Modality.APPLICATION_MODAL);
            CsWindow.getLangBundle();
            stage.setTitle(AppSettings.appName);
            stage.getIcons().add(new Image("images/icon.png"));
            stage.setMaximized(false);
            stage.setResizable(false);
            stage.setAlwaysOnTop(true);

            // The consumer receives the controller before the window is shown, so it can fill
            // fields or attach handlers before the first display; the returned Optional is empty
            // only when loading the FXML fails.
            T controller = loader.getController();
            consumer.accept(controller);
            stage.show();

            return Optional.of(controller);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Optional.empty();
    }

    /**
     * Entry point called from outside once initialize has run and setStage has supplied the
     * window.
     */
    public void startLoggerController(){
        loadTable();
    }

    private void loadTable() {

        // Snapshot of every logger in the database at this moment; later changes become visible
        // only when the list is replaced, as in deleteLogger.
        oListLoggerNFC = FXCollections.observableArrayList(loggerModel.getAllOrm());


        // The third argument sets both the preferred and the minimum width in pixels, as
        // createStandardColumn shows.
        TableColumn<MyLoggerNFC, String> idCol = createStandardColumn("ID", "id", 35);
        TableColumn<MyLoggerNFC, String> uidCol = createStandardColumn(bundle.getString("columnLabelUID"), "loggerNo", 85);
        // Replaces the default cell so a right-click on a logger number offers a Copy item that
        // puts the number on the system clipboard.
        uidCol.setCellFactory(column -> {
            TableCell<MyLoggerNFC, String> cell = new TableCell<MyLoggerNFC, String>() {
                private final ContextMenu contextMenu = new ContextMenu();
                private final MenuItem copyItem = new MenuItem(bundle.getString("TextInputControl.menu.Copy"));

                {
                    copyItem.setOnAction(event -> {
                        // Get the logger ID from the row, falling back to the cell's own item
                        String loggerId = null;

                        // The row's logger object is preferred; the cell's own text is used only
                        // when the cell is not yet attached to a populated row.
                        TableRow<MyLoggerNFC> row = getTableRow();
                        if (row != null && row.getItem() != null) {
                            loggerId = row.getItem().getLoggerNo();
                        } else {
                            loggerId = getItem();
                        }

                        // A null or empty number leaves the clipboard unchanged.
                        if (loggerId != null && !loggerId.isEmpty()) {
                            Clipboard clipboard = Clipboard.getSystemClipboard();
                            ClipboardContent content = new ClipboardContent();
                            content.putString(loggerId);
                            clipboard.setContent(content);
                        }
                    });
                    contextMenu.getItems().add(copyItem);
                }

                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    // Cells are reused as rows scroll, so an empty cell has to drop both its text
                    // and its context menu, or a blank row would still offer Copy.
                    if (empty || item == null) {
                        setText(null);
                        setContextMenu(null);
                    } else {
                        setText(item);
                        setContextMenu(contextMenu);
                    }
                }
            };
            return cell;
        });
        // This column holds a Label (an icon) produced by the humiditySVGTable property rather
        // than text, which is why it uses a separate factory method.
        TableColumn<MyLoggerNFC, Label> humidity = createHumidityColumn(bundle.getString("humidity"), "humiditySVGTable", 25);
        TableColumn<MyLoggerNFC, String> maxTemp = createStandardColumn(bundle.getString("maxTempTable"), "maxTemp", 65);
        TableColumn<MyLoggerNFC, String> minTemp = createStandardColumn(bundle.getString("minTempTable"), "minTemp", 65);
        TableColumn<MyLoggerNFC, String> lastTemp = createStandardColumn(bundle.getString("lastTempTable"), "lastRecordedTemp", 60);
        TableColumn<MyLoggerNFC, String> lastHumidity = createStandardColumn(bundle.getString("lastHumidityTable"), "lastRecordedHumidity", 60);
        TableColumn<MyLoggerNFC, String> period = createStandardColumn(bundle.getString("periodTable"), "periodTime", 70);
        TableColumn<MyLoggerNFC, String> hardwareCol = createStandardColumn(bundle.getString("columnLabelHardware"), "hardware", 90);
        TableColumn<MyLoggerNFC, String> firmwareCol = createStandardColumn(bundle.getString("columnLabelFirmware"), "firmware", 90);
        TableColumn<MyLoggerNFC, String> aarCol = createStandardColumn(bundle.getString("columnLabelAAR"), "AAR", 160);
        TableColumn<MyLoggerNFC, String> vDateCol = createStandardColumn(bundle.getString("columnLabelExpirationDate"), "loggerExpirationWithoutSeconds", 135);
        TableColumn<MyLoggerNFC, String> cDateCol = createStandardColumn(bundle.getString("columnLabelCalibrationDate"), "calibrationWithoutSeconds", 140);
        TableColumn<MyLoggerNFC, String> startDateCol = createStandardColumn(bundle.getString("labelStartData"), "registrationStartSWithoutSeconds", 135);
        TableColumn<MyLoggerNFC, String> stopDateCol = createStandardColumn(bundle.getString("labelEndData"), "registrationFinishWithoutSeconds", 135);
        TableColumn<MyLoggerNFC, String> actionCol = createActionColumn
                ("", null, this::getButtonCell);

        // The order set here is relied on further down: index 5 must stay the last-temperature
        // column, and addOrRemoveCol inserts new columns before the final action column.
        table.getColumns().setAll(idCol, uidCol, humidity, minTemp, maxTemp, lastTemp, lastHumidity, period, startDateCol, stopDateCol, cDateCol, vDateCol, aarCol, hardwareCol, firmwareCol, actionCol);

        // With the unconstrained policy each column keeps its own width and the table scrolls
        // sideways instead of squeezing columns.
        table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

        table.setItems(oListLoggerNFC);
        table.setPlaceholder(new Label(bundle.getString("messageDbNoData")));

        // When a row is selected, the actualLogger style class is removed from every row that has
        // it, so any highlighted row returns to normal styling.
        table.getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) -> {
            if (newSelection != null) {
                int i = 0;
                // The counter stops the loop after as many matching rows as there are items in the
                // table.
                for (Node n : table.lookupAll(".table-row-cell.actualLogger")) {
                    if (n instanceof TableRow) {
                        TableRow row = (TableRow) n;
                        row.getStyleClass().removeAll("actualLogger");
                        i++;
                        if (i == table.getItems().size()) {
                            break;
                        }
                    }
                }
            }
        });

        // Queued so it runs after the table is set up; it maximises the stage, waits 15 ms on the
        // FX thread, then makes the window fully opaque, and it needs primaryStage to be set
        // beforehand.
        Platform.runLater(() -> {
            try {
                primaryStage.setMaximized(true);
                Thread.sleep(15);
                primaryStage.setOpacity(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });

        ObservableList<TableColumn<MyLoggerNFC, ?>> columns = table.getColumns();
        // The unchecked cast is valid only while index 5 is the String column lastTemp in the
        // setAll order above.
        TableColumn<MyLoggerNFC, String> tableColumn = (TableColumn<MyLoggerNFC, String>) columns.get(5);

        // Highlights the last temperature when it lies outside the min/max range
        tableColumn.setCellFactory(call -> new TableCell<MyLoggerNFC, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(item);
                // Cells are reused for other rows, so any earlier warning style and tooltip are
                // cleared before the new value is checked.
                removeErrorTempsFormCell();

                if (item != null && !empty) {
                    TableRow tableRow = getTableRow();
                    // The row index selects the logger from the table's items, so all three
                    // temperatures come from the same logger.
                    int index = tableRow.getIndex();
                    MyLoggerNFC myLoggerNFC = table.getItems().get(index);
                    try {
                        if (!item.equals("")) {
                            // Every character except digits, dot and minus is stripped before
                            // parsing, so a value such as "23.5 °C" becomes "23.5".
                            float last = Float.parseFloat(myLoggerNFC.getLastRecordedTemp().replaceAll("[^0-9.-]+", ""));
                            float max = Float.parseFloat(myLoggerNFC.getMaxTemp().replaceAll("[^0-9.-]+", ""));
                            float min = Float.parseFloat(myLoggerNFC.getMinTemp().replaceAll("[^0-9.-]+", ""));
                            // For example, a last reading of 31.0 with max 30.0 and min 2.0 is
                            // marked; a reading equal to either limit is not.
                            if (last > max || last < min) {
                                // The contains check keeps the style class from being added twice
                                // when the cell is updated again.
                                if (!getStyleClass().contains("toHighOrLowTemp")) {
                                    getStyleClass().add("toHighOrLowTemp");
                                    toolTip(bundle.getString("toHighToLowTemp"), this);
                                }
                            } else {
                                removeErrorTempsFormCell();
                            }
                        } else {
                            removeErrorTempsFormCell();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            private void removeErrorTempsFormCell() {
                getStyleClass().removeAll("toHighOrLowTemp");
                setTooltip(null);
            }
        });
    }

    private void initLastReading(){
    }


    /**
     * Full read of the logger placed on the reader; startLoggerShort passes true for the short
     * read.
     */
    public void startLogger() throws Exception {
        startDetectView(false);
    }

    /**
     * Only these five menus are locked while a read is in progress; the Show menu is not in the
     * list and stays usable.
     */
    private ArrayList<Menu> getMenus() {
        ArrayList<Menu> menus = new ArrayList<>();
        menus.add(menuLabelSettings);
        menus.add(menuLabelHelp);
        menus.add(menuLabelLogger);
        menus.add(menuLabelProfiles);
        menus.add(menuLabelExport);
        return menus;
    }

    /**
     * Inverts each menu's disabled flag instead of setting it, so a second call restores the
     * first; every path that locks the menus must run the toggle exactly once more.
     */
    private MenuAccessible getListToDisable() {
        return menuList -> {
            menuList.parallelStream().forEach(menu -> menu.setDisable(!menu.isDisable()));
        };
    }

    public void startLoggerShort() throws Exception {
        startDetectView(true);
    }

    /**
     * Locks the menus, asks for a map position when the settings require one, then hands the read
     * to a new LoggerDetectController.
     */
    private void startDetectView(boolean shortRead) throws IOException {
        MenuAccessible menuAccess = getListToDisable();
        ArrayList<Menu> menus = getMenus();
        // The same runnable serves to lock and to unlock; the tooltip on the menu bar is shown
        // while the first menu, Settings, is disabled.
        Runnable menuRunnable = () -> {
            if (menus.size() > 0) {
                menuAccess.changeAccess(menus);
                if (menus.get(0).isDisable()) {
                    toolTip(bundle.getString("changeStateMenuBar"), menuBAR);
                } else {
                    menuBAR.setTooltip(null);
                }
            }
        };
        // First run: the menus become disabled for the duration of the read.
        menuRunnable.run();

        // The geolocation setting matters only when a console setting is present or upload after
        // reading is enabled; otherwise detection starts with no position.
        boolean isGeoLocation = Boolean.parseBoolean(ConnOrm.orm.getSettings().get(DbSettings.geoLocation.name()));
        if (ConnOrm.orm.hasBluConsoleSetting() || Boolean.parseBoolean(ConnOrm.orm.getSettings().get(DbSettings.uploadAfterReadNoPass.name()))) {
            if (isGeoLocation) {
                // An empty Optional means no position could be obtained, which leads to the
                // network alert below.
                Optional<Map<GeoPosKey, String>> geoPosition = AppSettings.getGeoPosition();
                if (geoPosition.isPresent()) {
                    Map<GeoPosKey, String> position = geoPosition.get();
                    // The map window is centred on the obtained position; its confirm button
                    // carries the rest of the flow.
                    createView("PositionView.fxml", (PositionController positionController) -> {
                        Button button = positionController.initializeMapFromDetect(position);
                        // Closing the map window without confirming runs the toggle, which unlocks
                        // the menus again.
                        positionController.setOnCloseRequest(menuRunnable);
                        button.setOnAction(event -> {
                            positionController.closeStage();
                            Coordinate coordinate = positionController.getMarkerClick().getPosition();
                            // The obtained coordinates are replaced by the marker the user placed,
                            // written as decimal strings.
                            position.clear();
                            position.put(GeoPosKey.lat, String.valueOf(coordinate.getLatitude()));
                            position.put(GeoPosKey.lon, String.valueOf(coordinate.getLongitude()));


                            // The chosen position is stored before detection starts, so it is
                            // saved even if the detection fails.
                            setPositionToDb(position);

                            try {
                                LoggerDetectController controller = new LoggerDetectController();
                                // This overload passes the position along; the controller also
                                // receives menuRunnable, so the detection side is where the menus
                                // are unlocked on success.
                                controller.create(isConnected, loggerModel, oListLoggerNFC, table, shortRead, position, menuRunnable);
                            } catch (IOException exception) {
                                exception.printStackTrace();
                                // On failure the menus are unlocked here, because detection never
                                // started.
                                menuRunnable.run();
                            }
                        });
                    });
                } else {
                    // With no position the read is abandoned: an alert is shown, the menus are
                    // unlocked, and the method returns.
                    createInternetConnectionAlert();
                    menuRunnable.run();
                    return;
                }

            }
            else {
                // Geolocation is off: detection starts at once, without a position.
                LoggerDetectController controller = new LoggerDetectController();
                controller.create(isConnected, loggerModel, oListLoggerNFC, table, shortRead, menuRunnable);
            }

        } else {
            // No console setting and no upload-after-read: same as above, without a position.
            LoggerDetectController controller = new LoggerDetectController();
            controller.create(isConnected, loggerModel, oListLoggerNFC, table, shortRead, menuRunnable);
        }

    }


    /**
     * Stores the position as two settings rows named "lon" and "lat".
     */
    private void setPositionToDb(Map<GeoPosKey, String> position){
        try {
            // The count of "lon" rows decides between updating the existing pair and creating a
            // new pair; for example, 1 loads and overwrites both rows, 0 inserts both.
            long count = ConnOrm.getDaoSettings().queryBuilder().where().eq("name", "lon").countOf();
            if(count != 0) {
                SettingsDb lon = ConnOrm.getDaoSettings().queryBuilder().where().eq("name", "lon").queryForFirst();
                SettingsDb lat = ConnOrm.getDaoSettings().queryBuilder().where().eq("name", "lat").queryForFirst();
                lon.setValue(position.get(GeoPosKey.lon));
                lat.setValue(position.get(GeoPosKey.lat));
                ConnOrm.getDaoSettings().createOrUpdate(lon);
                ConnOrm.getDaoSettings().createOrUpdate(lat);
            } else
            {
                ConnOrm.getDaoSettings().createOrUpdate(new SettingsDb("lon",position.get(GeoPosKey.lon)));
                ConnOrm.getDaoSettings().createOrUpdate(new SettingsDb("lat",position.get(GeoPosKey.lat)));
            }

        } catch (SQLException e) {
            // Only SQL errors are caught and printed; the detection that follows still proceeds.
            e.printStackTrace();
        }
    }
    /**
     * The alert text is a MessageFormat pattern whose placeholders {0} to {3} receive three menu
     * and setting labels plus the console name, in that order.
     */
    private void createInternetConnectionAlert() {
        String toFormatText = bundle.getString("errorNetBeforeScanning");
        MessageFormat mf = new MessageFormat(toFormatText);
        String formatted = mf.format(new Object[]{bundle.getString("menuLabelSettings"), bundle.getString("menuLabelGeneralSettings"), bundle.getString("SettingsLabel.uploadAfterReadNoPass"), AppSettings.getNameOfConsole()});
        addAlert(bundle, formatted);
    }

    public void setStage(Stage stage) {
        this.primaryStage = stage;
    }

    /**
     * Hands this controller and the bundle to VersionControlHelper.
     */
    public void startLoggerRecording() throws ApduException, CardException, IOException {

        new VersionControlHelper().getVersionFromAnotherActivity(this, bundle);

    }

    /**
     * Opens the modal window for setting up a new recording period, passing it the shared model,
     * status label, logger list, table and the given logger version.
     */
    public void startNewRecoding(float version) {
        try {
            Stage window = new Stage();

            FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/view/PrepareRecordingView.fxml"), CsWindow.getLangBundle());
            Parent root = loader.load();
            PrepareRecordingController controller = loader.getController();
            // All the setters run before the two check calls below, so those checks see a fully
            // configured controller.
            controller.setLoggerModal(loggerModel);
            controller.setIsConnected(isConnected);
            controller.setOListLoggerNFC(oListLoggerNFC);

            controller.setTable(table);
            controller.setStage(window);
            controller.setVersionOfLogger(version);

            controller.checkCreateActivationEnergyAndParam3();
            controller.checkCreatePeriodInMinutes();


            Scene scene = new Scene(root);

            window.initModality(Modality.APPLICATION_MODAL);
            // This local bundle comes from CsWindow and hides the field of the same name within
            // this method.
            ResourceBundle bundle = CsWindow.getLangBundle();
            window.setTitle(AppSettings.appName + " - " + bundle.getString("windowsTitleNewPeriod"));
            window.getIcons().add(new Image("images/icon.png"));
            window.setScene(scene);

            window.show();
            // Submit validation runs again after every key release anywhere in the scene, with
            // false as its argument.
            scene.setOnKeyReleased(event -> {controller.validateSubmit2(false);});
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Both this and setLoggerCurrentDate reuse doOperationOnLogger, passing different MainTestNFC
     * actions.
     */
    public void stopLoggerRecording() throws Exception {
        doOperationOnLogger(MainTestNFC::stopCurrentRecording);
    }

    public void setLoggerCurrentDate() {
        doOperationOnLogger(MainTestNFC::setCurrentTime);
    }

    /**
     * Reads whatever logger is on the terminal and opens its period settings; with no readable
     * logger only an alert is shown.
     */
    public void getLoggerLastData() throws CardException, ApduException, IOException {
        Optional<MyLoggerNFC> myLoggerNFCFromTerminal = getMyLoggerNFCFromTerminal();
        if (myLoggerNFCFromTerminal.isPresent()) {
            MyLoggerNFC myLoggerNFC = myLoggerNFCFromTerminal.get();
            PeriodSettingsController.create(myLoggerNFC);
        } else {
            addAlert(bundle, bundle.getString("windowsPopUp.NoLoggerMessage"));
        }
    }

    /**
     * Cell factory for the action column: each non-empty cell shows eight buttons bound to that
     * row's logger.
     */
    private TableCell<MyLoggerNFC, String> getButtonCell(TableColumn<MyLoggerNFC, String> actionColumn) {


        TableCell<MyLoggerNFC, String> cell = new TableCell<MyLoggerNFC, String>() {

            @Override
            public void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                // An empty cell removes its graphic, so reused cells on blank rows show no
                // buttons.
                if (!empty) {
                    // The button box is rebuilt on every updateItem call, so handlers always refer
                    // to the current cell and row.
                    ButtonSVG svg = new ButtonSVG();

                    HBox hbox = new HBox(7);
                    hbox.setAlignment(Pos.TOP_LEFT);
                    hbox.setPadding(new Insets(2, 0, 2, 0));
                    hbox.getStyleClass().add("hbox");

                    Button button = svg.returnButtonSVG("DELETE");
                    toolTip(bundle.getString("Button.Delete"), button);

                    Button paramButton = svg.returnButtonSVG("PARAMS");
                    toolTip(bundle.getString("Button.RecordingParams"), paramButton);

                    Button showDataButton = svg.returnButtonSVG("GRAPH");
                    toolTip(bundle.getString("Button.Graph"), showDataButton);

                    Button getCertificateButton = svg.returnButtonSVG("QC");
                    toolTip(bundle.getString("Button.Certificate"), getCertificateButton);

                    Button getHistory = svg.returnButtonSVG("HISTORY");
                    toolTip(bundle.getString("History"), getHistory);

                    button.setOnAction(eventOnDeleteButton(this));
                    paramButton.setOnAction(eventOnMeasurementDataButton(this));
                    showDataButton.setOnAction(eventOnShowDataButton(this));
                    getCertificateButton.setOnAction(eventOnGetCertificateButton(this));
                    getHistory.setOnAction(eventOnGetHistoryButton(this));

                    // Display order: parameters, history, chart, certificate, PDF, CSV, XLSX, then
                    // delete last.
                    hbox.getChildren().addAll(paramButton, getHistory, showDataButton, getCertificateButton, getPDFReportButton(this), getCSVReportButton(this), getXLSXReportButton(this), button);

                    this.setGraphic(hbox);

                    // Oblicz szerokość na podstawie zawartości
                    Platform.runLater(() -> {
                        // After layout the measured box width plus 10 becomes the column's
                        // minimum, but only when it is larger, so the column never shrinks here.
                        if (hbox.getWidth() > 0 && actionColumn != null) {
                            double totalWidth = hbox.getWidth() + 10;
                            if (actionColumn.getMinWidth() < totalWidth) {
                                actionColumn.setMinWidth(totalWidth);
                            }
                        } else if (actionColumn != null) {
                            // Fallback - oblicz przybliżoną szerokość na podstawie liczby elementów
                            double totalWidth = 0;
                            // When the box has not been measured yet, the width is estimated: with
                            // eight buttons, 8 × 30 + 7 gaps × 7 + 10 gives 299.
                            for (Node child : hbox.getChildren()) {
                                if (child instanceof Button) {
                                    // Przybliżona szerokość przycisku SVG + padding
                                    totalWidth += 30;
                                }
                            }
                            // Dodaj spacing między elementami
                            int buttonCount = hbox.getChildren().size();
                            if (buttonCount > 0) {
                                totalWidth += (buttonCount - 1) * 7; // spacing
                            }
                            totalWidth += 10; // dodatkowy padding

                            if (totalWidth > 0 && actionColumn.getMinWidth() < totalWidth) {
                                actionColumn.setMinWidth(totalWidth);
                            }
                        }
                    });

                } else {
                    setGraphic(null);
                }

            }
        };
        // Aligns the cell content to the right edge of the action column.
        cell.setAlignment(Pos.CENTER_RIGHT);
        return cell;
    }

    /**
     * Builds the PDF button for one cell and wires it to the handler below.
     */
    private Button getPDFReportButton(TableCell<MyLoggerNFC, String> cell) {
        ButtonSVG svg = new ButtonSVG();
        Button getPDFRapport = svg.returnButtonSVG("PDF");
        toolTip(bundle.getString("Button.GetPdfRaport"), getPDFRapport);
        getPDFRapport.setOnAction(eventOnGetPDFRapportButton(cell));
        return getPDFRapport;
    }

    /**
     * A PDF report requires that the logger on the reader be the same logger as the clicked row.
     */
    private EventHandler<ActionEvent> eventOnGetPDFRapportButton(TableCell<MyLoggerNFC, String> cell) {
        return event -> {

            TableRow tableRow = cell.getTableRow();
            // The clicked logger is taken from the table items by row index, not from the cell
            // value.
            MyLoggerNFC loggerInTable = (MyLoggerNFC) tableRow.getTableView().getItems().get(tableRow.getIndex());

            Optional<MyLoggerNFC> loggerOnReader = getMyLoggerNFCFromTerminal();

            if (loggerOnReader.isPresent()) {
                MyLoggerNFC myLoggerNFC = loggerOnReader.get();
                // Loggers are matched by their logger numbers; on a mismatch only an alert is
                // shown.
                if (myLoggerNFC.getLoggerNo().equals(loggerInTable.getLoggerNo())) {

                    // The connection check blocks, so it runs on a pool thread to keep the window
                    // responsive.
                    CompletableFuture.runAsync(() -> {
                        try {
                            // The check is cut off after 5 seconds; a timeout, interruption or
                            // execution error only prints a trace and shows no alert.
                            boolean isNetAvailable = CompletableFuture.supplyAsync(this::checkConnection).get(5, TimeUnit.SECONDS);
                            if (isNetAvailable) {
                                Platform.runLater(() -> {
                                    // Report creation returns to the FX thread because it works
                                    // with a Stage; a new stage is passed as the owner.
                                    getPdfReportToFile(myLoggerNFC, new Stage());
                                });
                            } else {
                                addAlert(bundle, bundle.getString("errorNet"));
                            }

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        } catch (TimeoutException e) {
                            e.printStackTrace();
                        }
                    });


                } else {
                    addAlert(bundle, bundle.getString("windowsPopUp.WrongLoggerMessage"));
                }
            } else {
                addAlert(bundle, bundle.getString("windowsPopUp.NoLoggerMessage"));
            }

        };
    }

    /**
     * Returns the logger read from the first terminal found, or empty when there is no terminal,
     * no card, no data, or any exception along the way.
     */
    private Optional<MyLoggerNFC> getMyLoggerNFCFromTerminal() {
        try {
            BluEngineT engine = new BluEngineT();

            CardTerminal terminal = engine.getTerminal();

            if (terminal != null) {
                Optional<Card> optionalCard = engine.cardConnect();
                if (optionalCard.isPresent()) {

                    Card card = optionalCard.get();
                    // Reads the logger's whole memory in one pass; the MyLoggerNFC is built from
                    // that raw data.
                    Optional<BLCommands.NfcRawData> nfcRawData = engine.readMemoryInTotal(card);
                    if (nfcRawData.isPresent()) {
                        BLCommands.NfcRawData nfcRawData1 = nfcRawData.get();
                        return Optional.of(new MyLoggerNFC(nfcRawData1));
                    }
                }

            }
        } catch (Exception exception) {
            return Optional.empty();
        }

        return Optional.empty();
    }

    /**
     * Uploads the logger's data and, only if the upload succeeds, downloads its PDF report.
     */
    public static void getPdfReportToFile(MyLoggerNFC loggerOnReader, Stage primaryStage) {

        // A logger with no temperature readings gets an error box, and nothing is uploaded.
        if (loggerOnReader.getTemperatures().isEmpty()) {
            CsAlertBox.display(CsWindow.getLangBundle().getString("windowsPopUp.WrongLoggerData"), CsWindow.getLangBundle().getString("windowsPopUp.WrongLoggerDataMessage"));
        } else {
            ReportPdfDownload pdf = new ReportPdfDownload(primaryStage, loggerOnReader);

            // Without the console setting the upload passes true and the download is marked
            // anonymous; with it the upload passes false.
            if (!ConnOrm.orm.hasBluConsoleSetting()) {
                boolean isSuccess = LoggerDetectController.post(loggerOnReader, true);

                if (isSuccess) {
                    pdf.setAnonymousUpload(true);
                    pdf.download();
                }
            } else {
                boolean isSuccess = LoggerDetectController.post(loggerOnReader, false);
                if (isSuccess) {
                    pdf.download();
                }
            }
        }
    }

    /**
     * The CSV and XLSX buttons differ only in icon, tooltip and handler.
     */
    private Button getCSVReportButton(TableCell<MyLoggerNFC, String> cell) {
        ButtonSVG svg = new ButtonSVG();
        Button getCSVRapport = svg.returnButtonSVG("CSV");
        toolTip(bundle.getString("Button.GetCsvRaport"), getCSVRapport);
        getCSVRapport.setOnAction(eventOnGetCSVReportButton(cell));
        return getCSVRapport;
    }

    private Button getXLSXReportButton(TableCell<MyLoggerNFC, String> cell) {
        ButtonSVG svg = new ButtonSVG();
        Button getXLSXRapport = svg.returnButtonSVG("XLSX");
        toolTip(bundle.getString("reportXLSX"), getXLSXRapport);
        getXLSXRapport.setOnAction(eventOnGetXLSXReportButton(cell));
        return getXLSXRapport;
    }


    /**
     * Goes through getLoggerAndDoAction, so the report is built from the reader's data or from
     * stored data, as the user chooses.
     */
    private EventHandler<ActionEvent> eventOnGetCSVReportButton(TableCell<MyLoggerNFC, String> cell) {
        return event -> {

            getLoggerAndDoAction(cell.getTableRow(), loggerOnReader -> CreateCSVRapport(loggerOnReader, true));

        };
    }

    private EventHandler<ActionEvent> eventOnGetXLSXReportButton(TableCell<MyLoggerNFC, String> cell) {
        return event -> {

            getLoggerAndDoAction(cell.getTableRow(), loggerNFC -> createXLSXReport(loggerNFC, true));

        };
    }

    /**
     * Decides which copy of the logger an action uses, via readerWithRightLogger, and then runs
     * it.
     */
    private void getLoggerAndDoAction(TableRow tableRow, Consumer<MyLoggerNFC> doAction) {
        MyLoggerNFC loggerInTable = (MyLoggerNFC) tableRow.getTableView().getItems().get(tableRow.getIndex());

        Optional<MyLoggerNFC> myLoggerNFCFromTerminal = getMyLoggerNFCFromTerminal();

        MyLoggerNFC loggerOnReader = myLoggerNFCFromTerminal.orElse(null);

        // Codes: 1 uses the reader's data, 2 uses the stored data, 0 cancels.
        Short check = readerWithRightLogger(loggerInTable, loggerOnReader);

        // Switching on the Short unboxes it; code 0 matches no case, so nothing runs.
        switch (check) {
            case 1:
                doAction.accept(loggerOnReader);
                break;

            case 2:

                // Stored measurements are loaded into the table's logger first, so the action sees
                // full readings instead of the summary the table shows.
                loggerModel.loadMesurmentsData(loggerInTable);
                doAction.accept(loggerInTable);
                break;

        }


    }

    /**
     * Writes a one-sheet workbook for a logger: a title, a summary block, a logistics row and one
     * row per measurement, then saves it in the xlsx-reports folder.
     */
    private void createXLSXReport(MyLoggerNFC loggerNFC, boolean open) {
        System.out.println("XLSX");

        // The model code is built from features; for example, humidity with radio gives "HTDL2",
        // and neither gives "TDL1".
        String modelType = "";
        if (loggerNFC.hasHumidity()) {
            modelType += "H";
        }
        modelType += "TDL";
        if (loggerNFC.hasRadio()) {
            modelType += "2";
        } else {
            modelType += "1";
        }

        Workbook workbook = new XSSFWorkbook();

        CellStyle alignCellCenter = centerStyle(workbook);

        // One sheet named after the logger number
        Sheet sheet = workbook.createSheet(loggerNFC.getLoggerNo());


        // Row 0 holds the title, 26 points high, in the 24-point bold font.
        Row title = sheet.createRow(0);
        title.setHeightInPoints(26);

        // Title font
        Font font = workbook.createFont();
        font.setFontHeightInPoints((short) 24);
        font.setBold(true);

        // Title cell style
        CellStyle style = workbook.createCellStyle();
        style.setFont(font);

        Cell cell = title.createCell(0);
        cell.setCellValue(bundle.getString("raport").toUpperCase());
        cell.setCellStyle(style);
        // The title is merged across columns 0 to 5 and then given the centred style, which
        // replaces the bold style set just before.
        mergeAndStyle(cell, new CellRangeAddress(0, 0, 0, 5), alignCellCenter);


        String startDate = "";
        String endDate = "";
        String maxTemp = "";
        String minTemp = "";

        // When the start text equals the localised "via button" label, that label is written
        // instead of a date.
        if (loggerNFC.getRegistrationStartS().equals(bundle.getString("viaButton"))) {
            startDate = bundle.getString("viaButton");
        } else {
            startDate = LoggerNFC.formatData(new Date(loggerNFC.getRegistrationStartDate()), "dd-MM-yyyy HH:mm:ss");
        }

        // The end date stays blank until the period is marked as ended.
        if (loggerNFC.getPeriodData().isRecordingEnd()) {
            endDate = LoggerNFC.formatData(new Date(loggerNFC.getRegistrationFinishDate()), "dd-MM-yyyy HH:mm:ss");
        }

        // A stored value of -9999 leaves the cell blank; any other value is in tenths, so 85 is
        // written as 8.5.
        if (loggerNFC.getPeriodData().getMaxTemp() != -9999) {
            maxTemp = String.valueOf(loggerNFC.getPeriodData().getMaxTemp() / 10.0);
        }

        if (loggerNFC.getPeriodData().getMinTemp() != -9999) {
            minTemp = String.valueOf(loggerNFC.getPeriodData().getMinTemp() / 10.0);
        }

        // Four label and value pairs fill rows 1 to 4 of the summary block.
        String[][] table = {{bundle.getString("model"), modelType, bundle.getString("labelMaxTemp"),
                maxTemp},
                {"ID", loggerNFC.getLoggerNo(), bundle.getString("labelMinTemp"),
                       minTemp},
                {bundle.getString("columnLabelCalibrationDate"), loggerNFC.getCalibration(), bundle.getString("labelStartData"),
                        startDate},
                {"AAR", loggerNFC.getAAR(), bundle.getString("labelEndData"), endDate}

        };


        // Rows start at 1 because row 0 is the title.
        for (int i = 0; i < table.length; i++) {
            Row row = sheet.createRow(1 + i);
            for (int j = 0; j < table[i].length; j++) {
                // Column positions: j = 0→1, 1→2, 2→4, 3→5, so column 3 stays empty between the
                // two pairs.
                int cellIndex = 1 + j;
                if (j > 1) {
                    cellIndex += 1;
                }
                Cell cell1 = row.createCell(cellIndex);
                cell1.setCellValue(table[i][j]);
                sheet.autoSizeColumn(cellIndex);
            }
        }

        // With four summary rows this is 5; the logistics label and value go in columns 5 and 6 of
        // that row.
        int nextEmptyIndex = 1 + table.length;
        final Row row1 = sheet.createRow(nextEmptyIndex);
        Cell cell2 = row1.createCell(5);
        cell2.setCellValue(bundle.getString("logisticDataLabel"));

        Cell cell3 = row1.createCell(6);
        cell3.setCellValue(loggerNFC.getPeriodData().getLogisticConvertedToHumanReadable());
        sheet.autoSizeColumn(6);
        // Skips one blank row, so the measurements heading lands on row 7.
        nextEmptyIndex += 2;


        // Measurements heading in the title font, merged and centred over columns 0 to 5.
        final Row row = sheet.createRow(nextEmptyIndex);
        Cell measurementCell = row.createCell(0);
        measurementCell.setCellValue(bundle.getString("noOfMeasurements").toUpperCase());
        measurementCell.setCellStyle(style);
        row.setHeightInPoints(26);

        mergeAndStyle(measurementCell, new CellRangeAddress(nextEmptyIndex, nextEmptyIndex, 0, 5), alignCellCenter);


        int size = loggerNFC.getTemperatures().size();
        // Column headers go on row 8, and the measurement data starts on row 9.
        nextEmptyIndex++;
        if (size > 0) {
            Row row2 = sheet.createRow(nextEmptyIndex);
            List<String> headerList = new ArrayList<>();
            boolean hasTemp = loggerNFC.hasTemperature();
            boolean hasHumidity = loggerNFC.hasHumidity();
            boolean hasSecondaryTemperature = loggerNFC.hasSecondaryTemperature();
            boolean hasTemperature3 = loggerNFC.hasTemperature3();
            boolean hasTemperature4 = loggerNFC.hasTemperature4();
            // Time is always the first column; the others follow in this order, each only when the
            // logger has that channel.
            headerList.add(bundle.getString("Report.time"));
            if (hasTemp) {
                headerList.add(bundle.getString("Report.temp") + " [\u00b0C]");
            }
            if (hasHumidity) {
                headerList.add(bundle.getString("Report.humidity") + " [%]");
            }
            if (hasSecondaryTemperature) {
                headerList.add(bundle.getString("Report.temp2") + " [\u00b0C]");
            }
            if (hasTemperature3) {
                headerList.add(bundle.getString("Report.temp3") + " [\u00b0C]");
            }
            if (hasTemperature4) {
                headerList.add(bundle.getString("Report.temp4") + " [\u00b0C]");
            }

            for (int i = 0; i < headerList.size(); i++) {
                Cell cell1 = row2.createCell(i);
                cell1.setCellValue(headerList.get(i));
                cell1.setCellStyle(alignCellCenter);
            }
            // The temperature map's keys drive the rows, and the other channels are looked up with
            // the same timestamp.
            Set<Long> longs = loggerNFC.getTemperatures().keySet();
            // An AtomicInteger holds the row counter because a lambda cannot change a local int.
            final AtomicInteger nextEmpty = new AtomicInteger(++nextEmptyIndex);
            longs.forEach(key -> {
                int cellIndex = 1;
                Row measRow = sheet.createRow(nextEmpty.get());
                String dataString = LoggerNFC.formatData(new Date(key), "yyyy-MM-dd HH:mm:ss");
                measRow.createCell(0).setCellValue(dataString);

                if (hasTemp) {
                    // Values are stored in tenths, so 235 becomes 23.5.
                    measRow.createCell(cellIndex).setCellValue(loggerNFC.getTemperatures().get(key) / 10.0);
                    cellIndex++;

                }
                if (hasHumidity) {
                    measRow.createCell(cellIndex).setCellValue(loggerNFC.getHumidities().get(key) / 10.0);
                    cellIndex++;
                }
                if (hasSecondaryTemperature) {
                    measRow.createCell(cellIndex).setCellValue(loggerNFC.getSecondaryTemperatures().get(key) / 10.0);
                    cellIndex++;
                }

                if (hasTemperature3) {
                    measRow.createCell(cellIndex).setCellValue(loggerNFC.getTemperatures3().get(key) / 10.0);
                    cellIndex++;
                }
                // The last optional column needs no index increment.
                if (hasTemperature4) {
                    measRow.createCell(cellIndex).setCellValue(loggerNFC.getTemperatures4().get(key) / 10.0);
                }

                nextEmpty.getAndIncrement();
            });

            // Only the time column and the first value column are auto-sized.
            sheet.autoSizeColumn(0);
            sheet.autoSizeColumn(1);
        } else {
            // With no measurements a single notice row replaces the header and data rows.
            Row headerRow = sheet.createRow(nextEmptyIndex);
            headerRow.createCell(0).setCellValue(bundle.getString("emptyXLSX"));
            sheet.autoSizeColumn(0);

        }
        // Save the file
        try {
            String directory = AppSettings.userDataFolder + "/exports/xlsx-reports";
            File theDir = new File(directory);

            // if the directory does not exist, create it
            if (!theDir.exists()) {
                try {
                    theDir.mkdirs();
                } catch (SecurityException securityException) {
                    securityException.printStackTrace();
                }
            }

            // The folder is opened asynchronously before the file is written, so the file may
            // appear in it a moment later.
            if (open) {
                openFolder(theDir);
            }

            // The name combines the model code, the logger number and a yyyyMMddHHmmss timestamp,
            // so repeated exports do not overwrite each other.
            String fileName = directory + File.separator + modelType + "_" + loggerNFC.getLoggerNo() + "_" + LoggerNFC.formatData(new Date(System.currentTimeMillis()), "yyyyMMddHHmmss") + ".xlsx";
            FileOutputStream fileOut = new FileOutputStream(fileName);
            workbook.write(fileOut);
            fileOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges the region on the cell's sheet and applies the style to the cell.
     */
    private void mergeAndStyle(Cell c, CellRangeAddress cellRangeAddress, CellStyle cellStyle) {
        c.getSheet().addMergedRegion(cellRangeAddress);
        c.setCellStyle(cellStyle);
    }


    private CellStyle centerStyle(Workbook workbook) {
        CellStyle alignCellCenter = workbook.createCellStyle();
        alignCellCenter.setAlignment(HorizontalAlignment.CENTER); // centre horizontally
        alignCellCenter.setVerticalAlignment(VerticalAlignment.CENTER); // centre vertically
        return alignCellCenter;
    }

    /**
     * Writes a semicolon-separated report with decimal commas and the same file-naming scheme as
     * the XLSX report, into the csv-reports folder.
     */
    private void CreateCSVRapport(MyLoggerNFC loggerOnReader, boolean open) {

        String modelType = "";
        if (loggerOnReader.hasHumidity()) {
            modelType += "H";
        }
        modelType += "TDL";
        if (loggerOnReader.hasRadio()) {
            modelType += "2";
        } else {
            modelType += "1";
        }
        final StringBuilder sb = new StringBuilder("");
        // Every line ends with the two characters "\n\r", in that order.
        sb.append(bundle.getString("Report.fullTempReport")).append(";");
        sb.append("\n\r");

        sb.append(bundle.getString("Report.model")).append(";");
        sb.append(modelType).append(";");

        sb.append("ID;");
        sb.append(loggerOnReader.getLoggerNo()).append(";");
        sb.append("\n\r");

        sb.append(bundle.getString("labelMinTemp")).append(";");
        // Min and max are written as tenths with a comma, so 255 becomes "25,5"; there is no check
        // for -9999 here, unlike the XLSX report.
        sb.append(Double.toString(loggerOnReader.getPeriodData().getMinTemp() / 10.0).replace(".", ",")).append(";");
        sb.append(bundle.getString("labelMaxTemp")).append(";");
        sb.append(Double.toString(loggerOnReader.getPeriodData().getMaxTemp() / 10.0).replace(".", ",")).append(";");
        sb.append("\n\r");

        sb.append(bundle.getString("labelStartData")).append(";");

        if (loggerOnReader.getRegistrationStartS().equals(bundle.getString("viaButton"))) {
            sb.append(bundle.getString("viaButton")).append(";");
        } else {
            sb.append(Util.formatData(new Date(loggerOnReader.getRegistrationStartDate()), "dd-MM-yyyy HH:mm:ss")).append(";");
        }

        sb.append(bundle.getString("labelEndData")).append(";");

        // When the period has not ended the date is omitted, and that line ends right after the
        // end label.
        if (loggerOnReader.getPeriodData().isRecordingEnd()) {
            sb.append(Util.formatData(new Date(loggerOnReader.getRegistrationFinishDate()), "dd-MM-yyyy HH:mm:ss")).append(";");
        }
        sb.append("\n\r");

        sb.append(bundle.getString("Report.totalTimeDuration")).append(";");
        // Duration is finish minus start in milliseconds, formatted by Util.millisecondTDHMS.
        sb.append(Util.millisecondTDHMS(loggerOnReader.getRegistrationFinishDate() - loggerOnReader.getRegistrationStartDate())).append(";");

        sb.append(";");

        sb.append(bundle.getString("logisticDataLabel"));
        sb.append(";");

        sb.append(loggerOnReader.getPeriodData().getLogisticConvertedToHumanReadable());
        sb.append(";");

        sb.append("\n\r");

        sb.append("\n\r");
        // The column order here is time, temperature, temperature 2 to 4, then humidity, which
        // differs from the XLSX order; the data rows below follow this same order.
        sb.append(bundle.getString("Report.time")).append(";");
        sb.append(bundle.getString("Report.temp")).append(";");

        if (loggerOnReader.hasSecondaryTemperature()) {
            sb.append(bundle.getString("Report.temp2")).append(";");
        }
        if (loggerOnReader.hasTemperature3()) {
            sb.append(bundle.getString("Report.temp3")).append(";");
        }
        if (loggerOnReader.hasTemperature4()) {
            sb.append(bundle.getString("Report.temp4")).append(";");
        }

        if (loggerOnReader.hasHumidity()) {
            sb.append(bundle.getString("Report.humidity")).append(";");
        }
        sb.append("\n\r");

        for (final Long key : loggerOnReader.getTemperatures().keySet()) {
            sb.append(Util.formatData(new Date(key), "dd-MM-yyyy HH:mm:ss")).append(";");
            // temperature stored in tenths of a degree
            sb.append(Double.toString(loggerOnReader.getTemperatures().get(key) / 10.0).replace(".", ",")).append(";");

            if (loggerOnReader.hasSecondaryTemperature()) {

                sb.append(Double.toString(loggerOnReader.getSecondaryTemperatures().get(key) / 10.0).replace(".", ",")).append(";");
            }
            if (loggerOnReader.hasTemperature3()) {

                sb.append(Double.toString(loggerOnReader.getTemperatures3().get(key) / 10.0).replace(".", ",")).append(";");
            }
            if (loggerOnReader.hasTemperature4()) {

                sb.append(Double.toString(loggerOnReader.getTemperatures4().get(key) / 10.0).replace(".", ",")).append(";");

            }

            if (loggerOnReader.hasHumidity()) {
                sb.append(Double.toString((double) loggerOnReader.getHumidities().get(key) / 10.0).replace(".", ",")).append(";");
            }
            sb.append("\n\r");
        }

        String directory = AppSettings.userDataFolder + "/exports/csv-reports";
        File theDir = new File(directory);

        // if the directory does not exist, create it
        if (!theDir.exists()) {
            try {
                theDir.mkdirs();
            } catch (SecurityException securityException) {
                securityException.printStackTrace();
            }
        }

        if (open) {
            openFolder(theDir);
        }

        File file = new File(directory + File.separator + modelType + "_" + loggerOnReader.getLoggerNo() + "_" + Util.formatData(new Date(System.currentTimeMillis()), "yyyyMMddHHmmss") + ".csv");

        BufferedWriter writer = null;
        try {
            // Write errors are only printed; the folder has already been opened by then.
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(sb.toString());
            writer.close();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
    }

    /**
     * History uses the table's logger directly, without reading the terminal.
     */
    private EventHandler<ActionEvent> eventOnGetHistoryButton(TableCell<MyLoggerNFC, String> cell) {
        return event -> {
            TableRow tableRow = cell.getTableRow();
            MyLoggerNFC logger = (MyLoggerNFC) tableRow.getTableView().getItems().get(tableRow.getIndex());
            HistoryController.create(logger, this.table, this.oListLoggerNFC);
        };
    }

    /**
     * showAndWait blocks this handler until the language window is closed.
     */
    public void setLanguage() throws IOException {
        Stage window = new Stage();
        window.initModality(Modality.APPLICATION_MODAL);
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/view/settingsLangView.fxml"), bundle);
        Parent root = loader.load();
        settingsLangController controller = loader.getController();
        controller.setStage(window);
        Scene scene = new Scene(root);
        window.setTitle(AppSettings.appName + " - " + bundle.getString("windowsTitleSettingsLang"));
        window.getIcons().add(new Image("images/icon.png"));
        window.setScene(scene);

        window.showAndWait();
    }

    /**
     * The chart opens with the reader's data or the stored data, as getLoggerAndDoAction decides.
     */
    private EventHandler<ActionEvent> eventOnShowDataButton(TableCell<MyLoggerNFC, String> cell) {

        return event -> {

            getLoggerAndDoAction(cell.getTableRow(), ChartController::create);

        };

    }

    /**
     * Deletion depends on the confirmDeletingLogger setting: "true" asks first, any other value
     * deletes at once, and a missing key makes the click do nothing.
     */
    private EventHandler<ActionEvent> eventOnDeleteButton(TableCell<MyLoggerNFC, String> cell) {
        return new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                TableRow tableRow = cell.getTableRow();
                MyLoggerNFC logger = (MyLoggerNFC) tableRow.getTableView().getItems().get(tableRow.getIndex());

                if (ConnOrm.orm.getSettings().containsKey(DbSettings.confirmDeletingLogger.name())) {
                    boolean confirmSelect = Boolean.parseBoolean(ConnOrm.orm.getSettings().get(DbSettings.confirmDeletingLogger.name()));
                    if (confirmSelect) {

                        // This loader has no bundle; the dialog text is set from the language
                        // bundle after the window is shown.
                        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/view/OverwriteDeleteSettingsView.fxml"));
                        try {
                            Stage stage = new Stage();


                            Parent parent = loader.load();
                            Scene scene = new Scene(parent);
                            stage.setScene(scene);

                            stage.initModality(Modality.APPLICATION_MODAL);
                            ResourceBundle bundle = CsWindow.getLangBundle();
                            stage.setTitle(AppSettings.appName);
                            stage.getIcons().add(new Image("images/icon.png"));
                            stage.setMaximized(false);
                            stage.setResizable(false);

                            stage.show();
                            OverwriteDeleteSettingsController deleteLog = loader.getController();
                            deleteLog.getOverwriteOrDeleteLabel().setText(bundle.getString("deleteLogger"));
                            deleteLog.getOverwriteDeleteYesButton().setText(bundle.getString("yes"));
                            deleteLog.getOverwriteDeleteNoButton().setText(bundle.getString("no"));

                            deleteLog.getOverwriteDeleteNoButton().setOnAction(noEvent -> {
                                stage.close();
                            });


                            // Yes deletes through the overload that also closes the dialog; the
                            // dialog closes only when the deletion succeeds.
                            deleteLog.getOverwriteDeleteYesButton().setOnAction(yesEvent -> {
                                deleteLogger(logger, cell, stage);
                                tableRow.getTableView().refresh();
                            });

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // No confirmation: deletes at once and refreshes the table.
                        deleteLogger(logger, cell);
                        tableRow.getTableView().refresh();
                    }
                }
            }
        };
    }

    /**
     * Opens period settings for whichever copy of the logger the user picks.
     */
    private EventHandler<ActionEvent> eventOnMeasurementDataButton(TableCell<MyLoggerNFC, String> cell) {
        return event -> getLoggerAndDoAction(cell.getTableRow(), PeriodSettingsController::create);
    }


    private EventHandler<ActionEvent> eventOnGetCertificateButton(TableCell<MyLoggerNFC, String> cell){
        return event -> getLoggerAndDoAction(cell.getTableRow(), this::getCertificate);
    }

    /**
     * Checks the network off the FX thread within a 5-second limit, then downloads the certificate
     * on the FX thread, because a file chooser is involved.
     */
    private void getCertificate(MyLoggerNFC logger) {

        CompletableFuture.runAsync(() -> {
            try {
                boolean isNetAvailable = CompletableFuture.supplyAsync(this::checkConnection).get(5, TimeUnit.SECONDS);
                if (isNetAvailable) {

                    Platform.runLater(() -> {
                        downloadCertificate(logger);

                    });
                } else {
                    addAlert(bundle, bundle.getString("windowsPopUp.NoInternetMessage"));
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Asks where to save the certificate, downloads the PDF from the certificate service with the
     * logger's details as query parameters, then opens the file.
     */
    private void downloadCertificate(MyLoggerNFC logger) {
        try {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle(bundle.getString("windowsTitleSaveCertification"));
            // logger number without leading zeros
            String pureUID = logger.getLoggerNo().replaceFirst("^0+(?!$)", "");
            // The current calendar year goes into both the file name and the certificate number.
            String year = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
            String date = logger.getCalibration("dd.MM.yyyy");
            String endOfValidity = logger.getLoggerExpiration("dd.MM.yyyy");
            fileChooser.setInitialFileName("Acme_CertificateNfc_" + pureUID + "_" + year + ".pdf");
            // Null when the dialog is cancelled, in which case nothing is downloaded.
            File file = fileChooser.showSaveDialog(primaryStage);
            if (file != null) {
                // "%2F" is an encoded slash, so the certificate number sent is the number and the
                // year joined by "/".
                URL url = new URL("https://www.certs.example/nfc/CertificateNfcServlet?idNumber=" + pureUID + "&systemCurrentTime=" + date + "&endOfValidity=" + endOfValidity + "&lang=pl&certificateNumber=" + pureUID + "%2F" + year);
                InputStream in = url.openStream();
                FileOutputStream fos = new FileOutputStream(file);
                // The response is copied in 1024-byte chunks until read returns -1; zero-length
                // reads keep the loop going.
                byte[] buffer = new byte[1024];
                int length;
                while ((length = in.read(buffer)) > -1) {
                    fos.write(buffer, 0, length);
                }
                fos.close();
                in.close();
                // openFolder passes the file itself to Desktop.open, so the PDF opens in its
                // default application.
                openFolder(file);
            }
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
    }

    // 1 - use the logger on the reader, 2 - use the stored data, 0 - cancel
    private Short readerWithRightLogger(MyLoggerNFC loggerInTable, MyLoggerNFC loggerOnReader) {
        // Cases: same logger on the reader gives 1; a different logger gives 1 if the user accepts
        // its data, else 0; no logger gives 2 if the user accepts the stored history, else 0.
        Short check = -1;
        if (loggerOnReader != null) {
            if (!loggerOnReader.getLoggerNo().equals(loggerInTable.getLoggerNo())) {
                Boolean checkT = BLConfirmBox.display(bundle.getString("windowsPopUp.OtherLoggerTitle"), bundle.getString("windowsPopUp.OtherLoggerMessageUseData"));
                check = (short) (checkT ? 1 : 0);
            } else {
                check = 1;
            }
        }

        // Still -1 only when nothing was on the reader, because the other branch always sets 0 or
        // 1.
        if (check == -1){
            Boolean checkT = BLConfirmBox.display(bundle.getString("windowsPopUp.NoLoggerTitle"), bundle.getString("windowsPopUpMessageNoLoggerShowHistory"));
            check = (short) (checkT ? 2 : 0);
        }
        return check;
    }

    /**
     * Reports reachability of one fixed host within 8000 ms; any exception counts as unreachable.
     */
    private static boolean netIsAvailable() {
        try {
            String IP = "203.0.113.10";
            InetAddress address = InetAddress.getByName(IP);
            boolean reachable = address.isReachable(8000);
            if (!reachable) {
                return false;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns true as soon as a connection to a fixed public web address opens; there is no
     * timeout here, so callers put a 5-second limit on it.
     */
    boolean checkConnection() {
        try {
            final URL url = new URL("http://www.google.com");
            final URLConnection conn = url.openConnection();
            conn.connect();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The profile controller is given a reference to itself along with its stage; unlike
     * setLanguage, this window does not block.
     */
    public void showProfiles() throws IOException {
        Stage window = new Stage();
        ResourceBundle bundle = CsWindow.getLangBundle();
        window.initModality(Modality.APPLICATION_MODAL);
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/view/profilView.fxml"), bundle);
        Parent root = loader.load();
        profilController controller = loader.getController();
        controller.setController(controller);
        controller.setStage(window);
        Scene scene = new Scene(root);
        window.setTitle(AppSettings.appName + " - " + bundle.getString("windowsTitleProfile"));
        window.getIcons().add(new Image("images/icon.png"));
        window.setScene(scene);

        window.show();
    }

    public void setBlUser() throws IOException {
        SettingsUserController.create();
    }

    /**
     * Blocks until the PDF reports window is closed.
     */
    public void rapportsPDF() throws IOException {
        Stage window = new Stage();
        window.initModality(Modality.APPLICATION_MODAL);
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/view/rapportsPDFView.fxml"), bundle);
        Parent root = loader.load();
        rapportsPDFController controller = loader.getController();
        controller.setStage(window);
        Scene scene = new Scene(root);
        window.setTitle(AppSettings.appName + " - " + bundle.getString("windowsTitleRapportsPDF"));
        window.getIcons().add(new Image("images/icon.png"));
        window.setScene(scene);

        window.showAndWait();
    }

    /**
     * The action column's cell value is the row's logger number, which deleteLogger later uses in
     * its message.
     */
    public TableColumn<MyLoggerNFC, String> createActionColumn(String label, ObservableValue width, Callback<TableColumn<MyLoggerNFC, String>, TableCell<MyLoggerNFC, String>> callback) {
        TableColumn<MyLoggerNFC, String> actionCol = new TableColumn<>(label);

        // The cell value is the logger number of the row
        actionCol.setCellValueFactory(cellData -> {
            MyLoggerNFC logger = cellData.getValue();
            SimpleStringProperty loggerNoProperty = new SimpleStringProperty();
            loggerNoProperty.setValue(logger.getLoggerNo());
            return loggerNoProperty;
        });

        actionCol.setCellFactory(callback);

        // Approximate minimum width for the buttons
        double calculatedMinWidth = 300;

        // 300 pixels is the minimum width; cell layout can raise it later but never lowers it.
        actionCol.setMinWidth(calculatedMinWidth);

        actionCol.setMaxWidth(Double.MAX_VALUE);

        // loadTable passes null here, so the column keeps its 300-pixel minimum and is not bound.
        if (width != null) {
            actionCol.prefWidthProperty().bind(width);
            try {
                Object value = width.getValue();
                if (value != null && value instanceof Number) {
                    // With a width binding, the minimum becomes the larger of 300 and the
                    // binding's current value; a value that cannot be read leaves 300.
                    actionCol.setMinWidth(Math.max(calculatedMinWidth, ((Number) value).doubleValue()));
                }
            } catch (Exception e) {
                // If the value cannot be read, keep the default width
            }
        }
        return actionCol;
    }

    /**
     * The property name serves as both the style class and the PropertyValueFactory key, so
     * "maxTemp" reads getMaxTemp or maxTempProperty on each logger.
     */
    public TableColumn<MyLoggerNFC, String> createStandardColumn(String label, String valueFactory, Integer width) {
        TableColumn<MyLoggerNFC, String> column = new TableColumn<>(label);
        column.getStyleClass().add(valueFactory);
        column.setCellValueFactory(new PropertyValueFactory<>(valueFactory));
        column.setPrefWidth(width);
        column.setMinWidth(width);
        column.setMaxWidth(Double.MAX_VALUE);
        return column;
    }

    public TableColumn<MyLoggerNFC, Label> createHumidityColumn(String label, String valueFactory, Integer width) {
        TableColumn<MyLoggerNFC, Label> column = new TableColumn<>(label);
        column.getStyleClass().add(valueFactory);
        column.setCellValueFactory(new PropertyValueFactory<>(valueFactory));
        column.setPrefWidth(width);
        column.setMinWidth(width);
        column.setMaxWidth(Double.MAX_VALUE);
        return column;
    }

    /**
     * Divides the stage width left after the fixed columns among the rest; for example, with
     * totalFixed 1000 and 4 columns, a width of 1200 gives 50 and follows later resizes.
     */
    public static DoubleBinding otherColumnsWhite(Integer totalFixed, Integer restColumns, Stage primaryStage) {
        if (primaryStage.widthProperty().intValue() <= totalFixed) {
            // When the stage is no wider than totalFixed, width minus width cancels out and the
            // result is fixed at call time; a width of 800 gives (1000 − 800) / 4 = 50.
            return primaryStage.widthProperty().subtract(primaryStage.widthProperty()).add(totalFixed - primaryStage.widthProperty().intValue()).divide(restColumns);
        }
        return primaryStage.widthProperty().subtract(totalFixed).divide(restColumns);
    }

    public void systemAbout() throws IOException {
        SystemAboutController.create();
    }

    public void setGeneralSettings() throws IOException {
        SettingController.create();
    }

    /**
     * Exports a full XLSX report for every stored logger in one background task after telling the
     * user the export runs in the background.
     */
    public void exportDataToXLSX(ActionEvent actionEvent) {
        List<MyLoggerNFC> loggers = loggerModel.getAllOrm();
        AtomicBoolean open = new AtomicBoolean(true);

        addAlert(bundle, bundle.getString("exportBackground"));
        CompletableFuture.runAsync(() -> {
            // Loggers are handled one after another; only the first report opens the folder, after
            // which the flag is cleared.
            loggers.forEach(logger -> {
                loggerModel.loadMesurmentsData(logger);

                createXLSXReport(logger, open.get());
                open.set(false);
            });
        });
    }


    /**
     * Writes one summary row per logger to a timestamped workbook in the exports folder, then
     * opens that folder.
     */
    public void exportBasicDataToXLSX(ActionEvent actionEvent) {

        String directory = AppSettings.userDataFolder + "/exports";
        File theDir = new File(directory);

        // if the directory does not exist, create it
        if (!theDir.exists()) {
            try {
                theDir.mkdirs();
            } catch (SecurityException securityException) {
                securityException.printStackTrace();
            }
        }
        // If the folder could not be created the export is skipped without a message.
        if (theDir.exists()) {
            CompletableFuture.runAsync(() -> {
                try {
                    Workbook workbook = new XSSFWorkbook();
                    Sheet sheet = workbook.createSheet("Contacts");

                    Font headerFont = workbook.createFont();

                    CellStyle headerCellStyle = workbook.createCellStyle();
                    headerCellStyle.setFont(headerFont);

                    // 16 headers, matching cell indexes 0 to 15 below; "State" appears twice, for
                    // the PASS and FAIL columns.
                    String[] columns = new String[]{"", "AAR", "ID", "Temp.", "Min. Temp", "Max. Temp", "Reference Temp", "Min. Temp. Allowed", "Max. Temp. Allowed", "Date", "Calibration date", "Expiration date", "State", "State", "Firmware", "Hardware"};

                    Row headerRow = sheet.createRow(0);
                    for (int i = 0; i < columns.length; i++) {
                        Cell cell = headerRow.createCell(i);
                        cell.setCellValue(columns[i]);
                        cell.setCellStyle(headerCellStyle);
                    }


                    List<MyLoggerNFC> loggers = loggerModel.getAllOrm();
                    int rowNum = 1;

                    // The latest measurement per period is fetched once and then looked up for
                    // each logger.
                    Map<Long, StringMeasurementsDb> mapMeasurement = getLongStringMeasurementsDbMap();
                    for (MyLoggerNFC logger : loggers) {

                        long periodId = logger.getPeriodData().getId();

                        // Puts that period's latest measurement into the logger, so the
                        // first-entry reads below return it.
                        loggerModel.loadLastEntryForReport(logger, mapMeasurement, periodId);


                        Row row = sheet.createRow(rowNum++);
                        // rowNum has already been incremented, so the first logger is numbered 1.
                        row.createCell(0).setCellValue(Integer.toString(rowNum - 1));
                        row.createCell(1).setCellValue(logger.getAAR());
                        row.createCell(2).setCellValue(logger.getLoggerNo());

                        if (logger.getTemperatures().size() > 0) {
                            row.createCell(3).setCellValue(Float.toString(logger.getTemperatures().firstEntry().getValue() / 10f) + " \u00b0C");
                        } else {
                            row.createCell(3).setCellValue("");
                        }
                        row.createCell(4).setCellValue(logger.getMinTemp());
                        row.createCell(5).setCellValue(logger.getMaxTemp());
                        // Reference values are in tenths, and the allowed range is ±50 degrees
                        // around them; for example, 250 gives 25.0, -25.0 and 75.0.
                        row.createCell(6).setCellValue(Float.toString(logger.getReferenceTemp() / 10f) + " \u00b0C");
                        row.createCell(7).setCellValue(Float.toString((logger.getReferenceTemp() / 10f) - 50) + " \u00b0C");
                        row.createCell(8).setCellValue(Float.toString((logger.getReferenceTemp() / 10f) + 50) + " \u00b0C");


                        // The first ten characters of the calibration text go in the Date column,
                        // and the full text goes in the next.
                        row.createCell(9).setCellValue(logger.getCalibration().substring(0, 10));
                        row.createCell(10).setCellValue(logger.getCalibration());
                        row.createCell(11).setCellValue(logger.getLoggerExpiration());


                        // FAIL when the latest reading is at or below the lower limit in tenths;
                        // with reference 250 the limit is (25 − 50) × 10 = -250, so -250 fails and
                        // -249 passes.
                        if ((logger.getTemperatures().size() != 0) && (logger.getTemperatures().firstEntry().getValue() <= ((logger.getReferenceTemp() / 10f) - 50) * 10)) {
                            row.createCell(12).setCellValue("");
                            row.createCell(13).setCellValue("FAIL");
                        } else {
                            row.createCell(12).setCellValue("PASS");
                            row.createCell(13).setCellValue("");
                        }
                        row.createCell(14).setCellValue(String.valueOf(logger.getFirmware()));
                        row.createCell(15).setCellValue(String.valueOf(logger.getHardware()));

                    }

                    for (int i = 0; i < columns.length; i++) {
                        sheet.autoSizeColumn(i);
                    }

                    // A millisecond timestamp keeps the file name unique.
                    FileOutputStream fileOut = new FileOutputStream(directory + "/Acme_NFC_Loggers_BasicData_" + System.currentTimeMillis()+ ".xlsx");
                    workbook.write(fileOut);
                    fileOut.close();
                    // Already on a pool thread, so Desktop.open is called directly rather than
                    // through openFolder.
                    Desktop desktop = Desktop.getDesktop();
                    desktop.open(theDir);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }


    }

    @NotNull
    private Map<Long, StringMeasurementsDb> getLongStringMeasurementsDbMap() throws SQLException {
        List<StringMeasurementsDb> stringMeasurements = getStringMeasurements();

        // Collectors.toMap throws on a repeated key; the query returns one row per period, so each
        // period id occurs once.
        return stringMeasurements.parallelStream().collect(Collectors.toMap(StringMeasurementsDb::getPeriodsId, measurement -> measurement));
    }

    // Latest measurement of every period
    private List<StringMeasurementsDb> getStringMeasurements() throws SQLException {

        // Picks the row with the highest id for each period_id and maps it by column position, so
        // the mapping depends on the table's column order 0 to 9.
        return ConnOrm.getDaoMesurments().queryRaw("SELECT * FROM `mesurments` WHERE id IN (SELECT MAX(id)FROM `mesurments` GROUP BY `period_id`)", (columns, values) -> StringMeasurementsDb.builder().setId(Integer.parseInt(values[0])).setPeriodsId(Integer.parseInt(values[1])).setDescription(values[2]).setMesurmentDate(values[3]).setTemperature(Integer.parseInt(values[4])).setHumidity(Integer.parseInt(values[5])).setSecondaryTemperature(Integer.parseInt(values[6])).setTemperature3(Integer.parseInt(values[7])).setTemperature4(Integer.parseInt(values[8])).setLight(Integer.parseInt(values[9])).build(), new String[0]).getResults();
    }


    /**
     * Same columns and PASS/FAIL rule as the XLSX summary, but written on the calling thread to a
     * comma-separated file with double-quote quoting.
     */
    public void exportBasicDataToCsv(ActionEvent actionEvent) throws SQLException, IOException {
        String directory = AppSettings.userDataFolder + "/exports";
        File theDir = new File(directory);

        // if the directory does not exist, create it
        if (!theDir.exists()) {
            try {
                theDir.mkdirs();
            } catch (SecurityException securityException) {
                securityException.printStackTrace();
            }
        }
        if (theDir.exists()) {


            List<MyLoggerNFC> loggers = loggerModel.getAllOrm();
            final FileWriter writer = new FileWriter(directory + "/Acme_NFC_Loggers_BasicData_" + System.currentTimeMillis() + ".csv");

            CSVUtils.writeLine(writer, Arrays.asList("", "AAR", "ID", "Temp.", "Min. Temp", "Max. Temp", "Reference Temp", "Min. Temp. Allowed", "Max. Temp. Allowed", "Date", "Calibration date", "Expiration date", "State", "State", "Firmware", "Hardware"), ',', '"');

            int i = 1;

            Map<Long, StringMeasurementsDb> mapMeasurement = getLongStringMeasurementsDbMap();

            for (MyLoggerNFC logger : loggers) {

                long periodId = logger.getPeriodData().getId();

                loggerModel.loadLastEntryForReport(logger, mapMeasurement, periodId);

                final List<String> dataRow = new ArrayList<>();
                dataRow.add(Integer.toString(i));
                dataRow.add(logger.getAAR());
                dataRow.add(logger.getLoggerNo());
                if (logger.getTemperatures().size() > 0) {
                    dataRow.add(Float.toString(logger.getTemperatures().firstEntry().getValue() / 10f) + " \u00b0C");
                } else {
                    dataRow.add("");
                }
                dataRow.add(logger.getMinTemp());
                dataRow.add(logger.getMaxTemp());
                dataRow.add(Float.toString(logger.getReferenceTemp() / 10f) + " \u00b0C");
                dataRow.add(Float.toString((logger.getReferenceTemp() / 10f) - 50) + " \u00b0C");
                dataRow.add(Float.toString((logger.getReferenceTemp() / 10f) + 50) + " \u00b0C");

                dataRow.add(logger.getCalibration().substring(0, 10));
                dataRow.add(logger.getCalibration());
                dataRow.add(logger.getLoggerExpiration());

                if ((logger.getTemperatures().size() != 0) && (logger.getTemperatures().firstEntry().getValue() <= ((logger.getReferenceTemp() / 10f) - 50) * 10)) {
                    dataRow.add("");
                    dataRow.add("FAIL");
                } else {
                    dataRow.add("PASS");
                    dataRow.add("");
                }
                dataRow.add(String.valueOf(logger.getFirmware()));
                dataRow.add(String.valueOf(logger.getHardware()));

                CSVUtils.writeLine(writer, dataRow, ',', '"');
                i++;
            }
            writer.flush();
            writer.close();

            openFolder(theDir);
        }
    }

    /**
     * The file name is fixed, so each export replaces the previous ID list.
     */
    public void exportIdToCsv(ActionEvent actionEvent) throws
            SQLException, IOException {
        String directory = AppSettings.userDataFolder + "/exports";
        File theDir = new File(directory);

        // if the directory does not exist, create it
        if (!theDir.exists()) {
            try {
                theDir.mkdir();
            } catch (SecurityException securityException) {
                securityException.printStackTrace();
            }
        }
        if (theDir.exists()) {

            List<MyLoggerNFC> loggers = loggerModel.getAllOrm();
            final FileWriter writer = new FileWriter(directory + "/Acme_NFC_Loggers_IDs.csv");

            CSVUtils.writeLine(writer, Collections.singletonList("ID"), ',', '"');

            for (MyLoggerNFC logger : loggers) {
                CSVUtils.writeLine(writer, Collections.singletonList(logger.getLoggerNo()), ',', '"');
            }
            writer.flush();
            writer.close();

            openFolder(theDir);
        }
    }

    /**
     * One logger number per line, with no header and no quote character.
     */
    public void exportIdToTxt(ActionEvent actionEvent) throws
            IOException, SQLException {
        String directory = AppSettings.userDataFolder + "/exports";
        File theDir = new File(directory);

        // if the directory does not exist, create it
        if (!theDir.exists()) {
            try {
                theDir.mkdirs();
            } catch (SecurityException securityException) {
                securityException.printStackTrace();
            }
        }
        if (theDir.exists()) {
            List<MyLoggerNFC> loggers = loggerModel.getAllOrm();
            final FileWriter writer = new FileWriter(directory + "/Acme_NFC_Loggers_IDs.txt");

            for (MyLoggerNFC logger : loggers) {
                CSVUtils.writeLine(writer, Arrays.asList(logger.getLoggerNo()), ',');
            }
            writer.flush();
            writer.close();

            openFolder(theDir);
        }
    }

    /**
     * Writes a bold, centred "ID" header and then one logger number per row, in a timestamped
     * workbook built on a pool thread.
     */
    public void exportIdToXLSX(ActionEvent actionEvent) throws
            SQLException, IOException {
        String directory = AppSettings.userDataFolder + "/exports";
        File theDir = new File(directory);

        // if the directory does not exist, create it
        if (!theDir.exists()) {
            try {
                theDir.mkdirs();
            } catch (SecurityException securityException) {
                securityException.printStackTrace();
            }
        }
        if (theDir.exists()) {
            CompletableFuture.runAsync(() -> {
                try {
                    Workbook workbook = new XSSFWorkbook();

                    Sheet sheet = workbook.createSheet("Logger IDs");

                    // Header style
                    Font headerFont = workbook.createFont();
                    headerFont.setBold(true);
                    CellStyle headerCellStyle = workbook.createCellStyle();
                    headerCellStyle.setFont(headerFont);
                    headerCellStyle.setAlignment(HorizontalAlignment.CENTER);

                    Row headerRow = sheet.createRow(0);
                    Cell headerCell = headerRow.createCell(0);
                    headerCell.setCellValue("ID");
                    headerCell.setCellStyle(headerCellStyle);

                    // One row per logger ID
                    List<MyLoggerNFC> loggers = loggerModel.getAllOrm();

                    int rowNum = 1;

                    for (MyLoggerNFC logger : loggers) {
                        Row row = sheet.createRow(rowNum++);
                        Cell cell = row.createCell(0);
                        cell.setCellValue(logger.getLoggerNo());
                    }

                    sheet.autoSizeColumn(0);

                    String fileName = directory + "/Acme_NFC_Loggers_IDs_" + System.currentTimeMillis() + ".xlsx";
                    FileOutputStream fileOut = new FileOutputStream(fileName);
                    workbook.write(fileOut);
                    fileOut.close();
                    workbook.close();
                    openFolder(theDir);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Deletes every row from the logger, period, measurement and last-read tables, clears the
     * cached measurement counts, resets the sequences, then empties the table.
     */
    public void clearDataBase(ActionEvent actionEvent) {
        try {
            ConnOrm.getDaoLoggers().deleteBuilder().delete();
            ConnOrm.getDaoPeriods().deleteBuilder().delete();
            ConnOrm.getDaoMesurments().deleteBuilder().delete();
            ConnOrm.getDaoLastRead().deleteBuilder().delete();
            MeasurementsCountInfo.getInstance().clearMap();
            ConnOrm.updateSequence();

            // table.getItems().clear() on the next line is what empties the visible table.
            oListLoggerNFC.removeAll();
            table.getItems().clear();

        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
        }
    }

    public void writeAAR() throws
            IOException {

        doOperationOnLogger(MainTestNFC::recoverAAR);

    }

    /**
     * Opens the HF view and runs one MainTestNFC action in it; progress text from the action is
     * posted to the view's label on the FX thread.
     */
    private void doOperationOnLogger(Consumer<MainTestNFC> operation) {
        createSimpleView((GetHFController controller) -> {
            BorderPane rootElement = controller.getRootElement();
            Text infoLabel = controller.getInfoLabel();
            try {
                MainTestNFC build = MainTestNFC.builder(text -> Platform.runLater(() -> infoLabel.setText(text)), bundle).build();
                operation.accept(build);
                // Closing the window stops the action's threads, so an operation can be abandoned
                // by closing it.
                rootElement.getScene().getWindow().setOnCloseRequest(event -> build.stopThreads());
            } catch (CardException e) {
                // If building MainTestNFC fails with CardException, the window is closed and the
                // user is asked to reconnect the terminal.
                Platform.runLater(() -> {
                    ((Stage) rootElement.getScene().getWindow()).close();
                    addAlert(bundle, bundle.getString("connectTerminalAgain"));
                });
            }
        }, "GetHFView.fxml", bundle);
    }

    /**
     * Reads logger numbers and dates from a chosen semicolon-separated file and downloads a
     * certificate for each line.
     */
    public void exportAllCertificatesCSV() {
        FileChooser fileChooser = new FileChooser();

        fileChooser.setTitle("Open Resource File");
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
        fileChooser.getExtensionFilters().add(extFilter);

        File file = fileChooser.showOpenDialog(primaryStage);

        ArrayList<loggerDataCert> lista = new ArrayList<loggerDataCert>();

        if (file != null) {
            String csvFile = file.getAbsolutePath();
            BufferedReader br = null;
            String line = "";
            String cvsSplitBy = ";";
            try {
                br = new BufferedReader(new FileReader(csvFile));
                while ((line = br.readLine()) != null) {

                    // columns: logger ID; calibration date; end of validity
                    String[] item = line.split(cvsSplitBy);
                    // Each line must have at least three fields: number, calibration date, end of
                    // validity; values are trimmed.
                    String pureUID = item[0];
                    String date = item[1];
                    String endOfValidity = item[2];
                    lista.add(new loggerDataCert(pureUID.trim(), date.trim(), endOfValidity.trim()));
                }
            } catch (FileNotFoundException fileNotFoundException) {
                fileNotFoundException.printStackTrace();
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
        // Also runs when the dialog was cancelled; getCertificates does nothing for an empty list.
        getCertificates(lista);

    }

    /**
     * Asks for a target file and copies the database file to it.
     */
    public void exportDataBase() {
        FileChooser fileChooser = new FileChooser();

        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("DataBase (*.db)", "*.db");
        fileChooser.getExtensionFilters().add(extFilter);

        File file = fileChooser.showSaveDialog(primaryStage);

        if (file != null) {
            saveDataBase(file);
        }
    }

    // Copies the SQLite database file named in the connection URL to the chosen file
    void saveDataBase(File file) {
        try {
            // Expects a SQLite JDBC URL; the prefix is cut off, so "jdbc:sqlite:data/app.db"
            // becomes the path "data/app.db", and an existing target is overwritten.
            String url = ((JdbcConnectionSource) ConnOrm.getConnectionSource()).getUrl();
            Files.copy(Paths.get(url.substring("jdbc:sqlite:".length())), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one certificate request per stored logger, with leading zeros stripped from the
     * number and dates formatted as dd.MM.yyyy.
     */
    public void exportAllCertificates() {

        List<MyLoggerNFC> loggers = loggerModel.getAllOrm();
        ArrayList<loggerDataCert> lista = new ArrayList<loggerDataCert>();

        for (MyLoggerNFC logger : loggers) {
            // logger number without leading zeros
            String pureUID = logger.getLoggerNo().replaceFirst("^0+(?!$)", "");
            String date = logger.getCalibration("dd.MM.yyyy");
            String endOfValidity = logger.getLoggerExpiration("dd.MM.yyyy");
            lista.add(new loggerDataCert(pureUID, date, endOfValidity));
        }
        getCertificates(lista);

    }

    /**
     * Asks for a folder and downloads every certificate into it on a background Task, showing a
     * progress dialog.
     */
    private void getCertificates(ArrayList<loggerDataCert> lista) {
        String year = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
        if (lista.size() > 0){

            DirectoryChooser directoryChooser = new DirectoryChooser();
            directoryChooser.setTitle(bundle.getString("windowsTitleSaveCertification"));
            File selectedDirectory = directoryChooser.showDialog(primaryStage);
            if (selectedDirectory != null) {
                Task<Void> task = new Task<Void>() {
                    @Override
                    public Void call() {
                        int i = 1;

                        for (loggerDataCert logger : lista) {
                            try {
                                // One PDF per logger, named with the number and the current year;
                                // an existing file of that name is overwritten.
                                File file = new File(selectedDirectory.getAbsolutePath() + "/Acme_CertificateNfc_" + logger.UID + "_" + year + ".pdf");
                                if (file != null) {
                                    // Unlike downloadCertificate, the calibration date is sent as
                                    // the "date" parameter.
                                    URL url = new URL("https://www.certs.example/nfc/CertificateNfcServlet?idNumber=" + logger.UID + "&date=" + logger.calibrationDate + "&endOfValidity=" + logger.endOfValidity + "&lang=pl&certificateNumber=" + logger.UID + "%2F" + year);
                                    System.out.println(url.toString());
                                    InputStream in = url.openStream();
                                    FileOutputStream fos = new FileOutputStream(file);
                                    byte[] buffer = new byte[1024];
                                    int length;
                                    while ((length = in.read(buffer)) > -1) {
                                        fos.write(buffer, 0, length);
                                    }
                                    fos.close();
                                    in.close();
                                }
                            } catch (IOException ioException) {
                                // A failed download is printed, and the loop moves on to the next
                                // logger.
                                ioException.printStackTrace();
                            }

                            // Cancellation is checked after each download, so the current one
                            // always finishes.
                            if (isCancelled()) {
                                break;
                            }
                            // Progress is reported as i out of the list size, for example 3 of 10.
                            updateProgress(i, lista.size());
                            i++;
                        }
                        return null;

                    }

                };
                ProgressForm pForm = new ProgressForm();
                pForm.activateProgressBar(task);
                // Only on success is the dialog closed and the folder opened.
                task.setOnSucceeded(event -> {
                    pForm.getDialogStage().close();
                    openFolder(selectedDirectory);

                });
                pForm.getDialogStage().show();


                // A plain thread runs the Task's call method; progress reaches the bar through the
                // property binding.
                Thread thread = new Thread(task);
                thread.start();
            }
        }

    }

    /**
     * Small undecorated-style progress window with one label and a bar, shown while certificates
     * download.
     */
    public static class ProgressForm {
        private final Stage dialogStage;
        private final ProgressBar pb = new ProgressBar();

        public ProgressForm() {
            dialogStage = new Stage();
            dialogStage.initStyle(StageStyle.DECORATED);
            dialogStage.setResizable(false);
            dialogStage.setTitle(AppSettings.appName);
            dialogStage.getIcons().add(new Image("images/icon.png"));

            // PROGRESS BAR
            final Label label = new Label();
            label.setPadding(new Insets(0, 0, 10, 0));
            label.setText("Download");

            // -1 shows an indeterminate bar until activateProgressBar binds it to a task.
            pb.setProgress(-1F);
            pb.setMaxWidth(Double.MAX_VALUE);


            // VERTICAL BOX
            final VBox vb = new VBox();
            vb.setPadding(new Insets(15, 15, 15, 15));
            vb.setSpacing(5.0);
            vb.setAlignment(Pos.CENTER);
            vb.getChildren().addAll(label, pb);
            vb.setPrefWidth(200.0);

            Scene scene = new Scene(vb);
            dialogStage.setScene(scene);
        }

        /**
         * Binds the bar to the task's progress and shows the window.
         */
        public void activateProgressBar(final Task<?> task) {
            pb.progressProperty().bind(task.progressProperty());
            dialogStage.show();
        }

        public Stage getDialogStage() {
            return dialogStage;
        }
    }

    /**
     * Creates the exports folder if needed and opens it.
     */
    public void openDirectory(ActionEvent actionEvent) {
        String directory = AppSettings.userDataFolder + "/exports";
        File theDir = new File(directory);

        // if the directory does not exist, create it
        if (!theDir.exists()) {
            try {
                theDir.mkdirs();
            } catch (SecurityException securityException) {
                securityException.printStackTrace();
            }
        }

        openFolder(theDir);

    }

    // Desktop.open never returns when called on the FX thread under Linux (GTK), so it runs on a pool thread
    private void openFolder(File dir) {
        CompletableFuture.runAsync(() -> {
            try {
                Desktop.getDesktop().open(dir);
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        });
    }

    /**
     * CSV counterpart of exportDataToXLSX: one background pass, with the folder opened only for
     * the first logger.
     */
    public void exportAllDataToCsv(ActionEvent actionEvent) {
        List<MyLoggerNFC> loggers = loggerModel.getAllOrm();
        AtomicBoolean open = new AtomicBoolean(true);
        addAlert(bundle, bundle.getString("exportBackground"));
        CompletableFuture.runAsync(() -> {
            loggers.forEach(logger -> {
                loggerModel.loadMesurmentsData(logger);

                CreateCSVRapport(logger, open.get());
                open.set(false);
            });
        });


    }

    /**
     * The file extension is the application name, and the default file name is "profilesData".
     */
    public void exportAllProfiles(ActionEvent actionEvent) {
        FileChooser fileChooser = new FileChooser();
        String name = AppSettings.appName;

        FileChooser.ExtensionFilter extensionFilter = new FileChooser.ExtensionFilter(name + " file" + " (*." + name + ")", "*." + name);

        fileChooser.getExtensionFilters().add(extensionFilter);
        fileChooser.setInitialFileName("profilesData");

        File file = fileChooser.showSaveDialog(primaryStage);

        if (file != null) {
            SaveDbProfile(file);
        }
    }

    // Writes profiles, profile fields and the period profile file, separated by the special keys
    private void SaveDbProfile(File file) {
        new JSONObject();
        StringBuilder builder = new StringBuilder();
        boolean isCorrect;
        try {
            // Profile section: id then name for each profile, every token followed by SPLIT_KEY.
            List<ProfilesDb> query = ConnOrm.getDaoProfiles().queryBuilder().query();

            for (ProfilesDb profilesDb : query) {
                builder.append(profilesDb.getId());//id profile
                builder.append(SPLIT_KEY);
                builder.append(profilesDb.getName());//name profile
                builder.append(SPLIT_KEY);

            }
            builder.append(SPECIAL_KEY_01);
            builder.append(SPLIT_KEY);
            // Field section: id, name, structure name and owning profile id, four tokens per
            // field.
            List<ProfilesFieldDb> query1 = ConnOrm.getDaoProfilesField().queryBuilder().query();

            for (ProfilesFieldDb profilesFieldDb : query1) {
                builder.append(profilesFieldDb.getId());
                builder.append(SPLIT_KEY);
                builder.append(profilesFieldDb.getName());
                builder.append(SPLIT_KEY);
                builder.append(profilesFieldDb.getStructureName());
                builder.append(SPLIT_KEY);
                builder.append(profilesFieldDb.getProfilesDb().getId());
                builder.append(SPLIT_KEY);
            }
            builder.append(SPECIAL_KEY_02);
            builder.append(SPLIT_KEY);
            // The period profile file's text follows the second marker unchanged.
            builder.append(importDataPeriods());


            String string = builder.toString();

            // Success is reported only when both the queries and the file write completed.
            isCorrect = true;
            try (FileWriter fileWriter = new FileWriter(file)) {
                fileWriter.write(string);
            } catch (IOException e) {
                isCorrect = false;
                e.printStackTrace();
            }
        } catch (SQLException ex) {
            isCorrect = false;
            ex.printStackTrace();
        }
        setMessage(bundle.getString("messageDataExportTrue"), bundle.getString("messageDataExportFalse"), isCorrect);
    }

    /**
     * Parses the text as one JSON object and writes it to the profile file through
     * PeriodProfileReaderWriter; invalid JSON is only printed.
     */
    private void importJson(String json) {
        JSONTokener jt = new JSONTokener(json);
        JSONObject js = null;
        try {
            js = new JSONObject(jt);
            PeriodProfileReaderWriter periodProfileReaderWriter = new PeriodProfileReaderWriter();
            periodProfileReaderWriter.writeData(js, AppSettings.profileDirectory);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Replaces all profiles and profile fields with those in a chosen file and rewrites the period
     * profile file from its JSON part.
     */
    public void importAllProfiles(ActionEvent actionEvent) {
        boolean isCorrect = false;
        try {
            String nameApp = AppSettings.appName;

            FileChooser fileChooser = new FileChooser();

            // One filter accepts both the application-name extension and .json.
            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(nameApp + " file (*." + nameApp + ")", ("*." + nameApp), ("*.json"));
            fileChooser.getExtensionFilters().add(extFilter);

            File file = null;
            file = fileChooser.showOpenDialog(primaryStage);

            if (file != null) {
                String filePath = file.getAbsolutePath();
                try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {

                    String line;
                    // Maps each id from the file to the newly created profile, so fields link to
                    // the new rows instead of the old ids.
                    Map<String, ProfilesDb> profilesHasMap = new HashMap<>();
                    while ((line = br.readLine()) != null) {
                        // Fields are deleted before profiles because each field refers to a
                        // profile.
                        ConnOrm.getDaoProfilesField().deleteBuilder().delete();
                        ConnOrm.getDaoProfiles().deleteBuilder().delete();
                        // Extract the table entries
                        String[] tokens = line.split(SPLIT_KEY);

                        int a = 0;
                        int b = 0;
                        // For the tokens [1, Cold, K1, 5, Temp, temp, 1, K2, {json}], a = 0
                        // creates "Cold" under key "1"; at a = 2 the first marker sets a = 3.
                        for (a = 0; a < tokens.length; a+=2) {
                            if (tokens[a].equals(SPECIAL_KEY_01)) {
                                a++;
                                break;
                            }
                            ProfilesDb profilesDb = new ProfilesDb();
                            profilesDb.setName(tokens[a + 1]);
                            ConnOrm.getDaoProfiles().createOrUpdate(profilesDb);
                            profilesHasMap.put(tokens[a], profilesDb);
                        }
                        StringBuilder bd = new StringBuilder();
                        boolean isJson = false;
                        // Continuing the example, b = 3 creates field "Temp" with structure "temp"
                        // linked to the profile under "1"; at b = 7 the second marker sets a = 8.
                        for (b = a; b < tokens.length; b+=4) {
                            if (tokens[b].equals(SPECIAL_KEY_02)) {
                                b++;
                                a = b;
                                break;
                            }
                            ProfilesFieldDb profilesFieldDb = new ProfilesFieldDb();
                            profilesFieldDb.setName(tokens[b + 1]);
                            profilesFieldDb.setStructureName(tokens[b + 2]);
                            profilesFieldDb.setProfilesDb(profilesHasMap.get(tokens[b + 3]));

                            ConnOrm.getDaoProfilesField().createOrUpdate(profilesFieldDb);

                        }
                        // The remaining tokens are joined with no separator and passed on as the
                        // JSON text.
                        for (int i = a; i < tokens.length; i++) {

                            bd.append(tokens[i]);
                        }

                        String string = bd.toString();
                        importJson(string);
                        isCorrect = true;

                    }

                } catch (Exception e) {
                    isCorrect = false;
                    e.printStackTrace();
                }
            }
        } catch (NullPointerException e) {
            isCorrect = false;
            e.printStackTrace();
        }
        setMessage(bundle.getString("messageDbDataImportTrue"), bundle.getString("messageDbDataImportFalse"), isCorrect);
    }

    /**
     * Returns the whole period profile file with each line followed by the platform line
     * separator, or null if reading fails.
     */
    private String importDataPeriods() {
        String textFile = null;
        try (BufferedReader br = new BufferedReader(new FileReader(AppSettings.profileDirectory))) {
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();

            while (line != null) {
                sb.append(line);
                sb.append(System.lineSeparator());
                line = br.readLine();
            }
            textFile = sb.toString();

        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return textFile;
    }

    /**
     * After a successful delete the list is rebuilt from the database and reattached to the table;
     * the confirmation dialog closes only on success.
     */
    private void deleteLogger(MyLoggerNFC logger, TableCell<MyLoggerNFC, String> cell, Stage stage) {
        boolean isTrue = false;
        try {
            if (loggerModel.delete(logger)) {
                oListLoggerNFC.removeAll();
                oListLoggerNFC = FXCollections.observableArrayList(loggerModel.getAllOrm());
                table.setItems(oListLoggerNFC);
                isTrue = true;
                stage.close();

            }
        } catch (Exception exception) {
            exception.printStackTrace();
            isTrue = false;
        }

        // The success text appends the action cell's value, which is the deleted logger's number.
        setMessage(bundle.getString("loggerDeleted") + cell.getItem(), bundle.getString("errorDeleteLogger"), isTrue);

    }

    private void deleteLogger(MyLoggerNFC logger, TableCell<MyLoggerNFC, String> cell) {
        boolean isTrue = false;
        try {
            if (loggerModel.delete(logger)) {
                oListLoggerNFC.removeAll();
                oListLoggerNFC = FXCollections.observableArrayList(loggerModel.getAllOrm());
                table.setItems(oListLoggerNFC);
                isTrue = true;


            }
        } catch (Exception exception) {
            exception.printStackTrace();
            isTrue = false;
        }

        setMessage(bundle.getString("loggerDeleted") + cell.getItem(), bundle.getString("errorDeleteLogger"), isTrue);

    }

    // Removes the column if it is shown, otherwise inserts it before the action column
    private void addOrRemoveCol(String columnName, TableColumn<MyLoggerNFC, String> column) {

        // The show methods call this from pool threads, so the column change is queued on the FX
        // thread.
        Platform.runLater(() -> {
            boolean haveCol = false;
            for (int i = 0; i < table.getColumns().size(); i++) {
                TableColumn<MyLoggerNFC, ?> col = table.getColumns().get(i);
                // Columns are matched by their header text, so two columns with the same header
                // would both be removed.
                if (col.getText().equals(columnName)) {
                    table.getColumns().remove(col);
                    haveCol = true;
                }
            }
            if (!haveCol) {
                // size − 1 is the action column's position, so new columns always appear just
                // before the buttons.
                table.getColumns().add(table.getColumns().size() - 1, column);
            }
        });

    }

    /**
     * Toggles the measurement-count column, bound to the lastCountMeasurements property.
     */
    public void showMeasurements() {
        CompletableFuture.runAsync(() -> {
            String columnName = bundle.getString("noOfMeasurements");
            TableColumn<MyLoggerNFC, String> noMeasurementsCurrent = createStandardColumn(columnName, "lastCountMeasurements", 120);

            addOrRemoveCol(columnName, noMeasurementsCurrent);

        });

    }

    /**
     * Toggles the column showing how many measurements are stored in the database.
     */
    public void showStored() {
        CompletableFuture.runAsync(() -> {
            String columnName = bundle.getString("storedInDb");
            TableColumn<MyLoggerNFC, String> noMeasurements = createStandardColumn(columnName, "noMeasurements", 95);

            addOrRemoveCol(columnName, noMeasurements);

        });


    }

    /**
     * Toggles the last-read column, bound to the lastRecord property.
     */
    public void showLastRead() {
        CompletableFuture.runAsync(() -> {
            String columnName = bundle.getString("lastReading");
            TableColumn<MyLoggerNFC, String> lastRecord = createStandardColumn(columnName, "lastRecord", 155);
            addOrRemoveCol(columnName, lastRecord);


        });


    }

    /**
     * Called directly rather than from a pool thread; addOrRemoveCol queues the change on the FX
     * thread either way.
     */
    public void showRtc() {

        String columnName = bundle.getString("labelCurrentTime");
        TableColumn<MyLoggerNFC, String> currentTime = createStandardColumn(columnName, "currentTimeS", 150);

        addOrRemoveCol(columnName, currentTime);
    }

    @Override
    public void setMessage(String text1, String text2, boolean isTrue) {
        // text1 is shown on success, text2 on failure.
        if (isTrue) {
            isConnected.setText(text1);
        } else {
            isConnected.setText(text2);

        }

        // Clear the message after 2.5 seconds
        Timeline timeline = new Timeline(new KeyFrame(Duration.millis(2500), ae -> isConnected.setText("")));

        // Each call starts its own timeline, so an earlier timeline can clear a newer message.
        timeline.play();

    }

    /**
     * Adds a logout item to Settings; it returns the application to the login page.
     */
    private void createLogout() {
        MenuItem logout = new MenuItem(bundle.getString("logout"));
        menuLabelSettings.getItems().add(logout);

        logout.setOnAction(event -> startNew());
    }

    /**
     * Both steps are queued on the FX thread in order: first the main window closes, then the
     * login page loads.
     */
    private void startNew() {
        Platform.runLater(()-> {
            ((Stage) this.mainPane.getScene().getWindow())
                    .close();
        });
        Platform.runLater(() -> MainOrm.getMainOrm().loadLoginPage(CsWindow.getLangBundle()));
    }

    /**
     * Certificate request data: logger number, calibration date and end of validity as strings
     * used directly in the download URL.
     */
    class loggerDataCert {
        String UID;
        String calibrationDate;
        String endOfValidity;

        public loggerDataCert(String UID, String calibrationDate, String endOfValidity) {
            this.UID = UID;
            this.calibrationDate = calibrationDate;
            this.endOfValidity = endOfValidity;
        }
    }

}
