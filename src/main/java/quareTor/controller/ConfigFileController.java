/*
 * Provides the dialog where the user picks SQLite or MySQL, enters connection details, tests them
 * and saves them as an encrypted JSON config file in the user data folder. initialize sets up the
 * choice box and its listener, then loads any saved config back into the fields. Saving runs the
 * connection test first and writes the file only when a connection opened. The encryption key from
 * AppSettings is used both to write and to read the file, and a file that cannot be read is
 * deleted.
 */
package quareTor.controller;

import quareTor.AppSettings;
import quareTor.helpers.CsAlertBox;
import quareTor.helpers.KeyValuePair;
import quareTor.login.model.UtilsDb;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.paint.Paint;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ConfigFileController implements Initializable{

    /**
     * Read once when the class loads; the same name is used to build every config path in this
     * class.
     */
    private static final String CONFIG = AppSettings.getConfigFileName();
    FXMLLoader loader;
    private Stage window;
    public TextField dbname;
    private ResourceBundle bundle;
    private UtilsDb utilsDb;
    public ChoiceBox<KeyValuePair> dBTypeChoice = new ChoiceBox<>();
    public Label dbTestMessage;
    public TextField host;
    public TextField pathToDB;
    public TextField port;
    public TextField username;
    public PasswordField password;
    @FXML
    public Button dBTest;
    public Button pathToDdButton;
    @FXML
    private Button saveButton;

    private final DirectoryChooser directoryChooser = new DirectoryChooser();

    /**
     * Static, so it is shared by every instance of the controller, not kept per dialog.
     */
    private static boolean isShowError = false;

    public ConfigFileController() {
        utilsDb = new UtilsDb();
    }

    /**
     * Opens a throwaway JDBC connection built from the current fields and reports the outcome in
     * dbTestMessage. An unknown key leaves the connection null, which ends in "Error!". With
     * fromEvent false the alert flag is reset, so a failure always shows an alert. Each failure
     * flips the flag: starting from false, the first failure shows an alert and sets it to true,
     * and the next failure shows none and sets it back to false.
     */
    public boolean testDataBaseConnection(boolean fromEvent) {
        if (!fromEvent) {
            isShowError = false;
        }
        // getValue is non-null only after initialize has selected the first item.
        String selected = dBTypeChoice.getValue().getKey();
        Connection connection = null;

        try {
            switch (selected) {
                case "mysql": {
                    Class.forName("com.mysql.cj.jdbc.Driver");
                    // The URL path separator is "/" on every system.
                    String url = "jdbc:mysql://" + host.getText()+ ":" + port.getText()+"/"+ dbname.getText() + "?useUnicode=true&useJDBCCompliantTimezoneShift=true&useLegacyDatetimeCode=false&serverTimezone=UTC";
                    connection = DriverManager.getConnection(url, username.getText(), password.getText());
                    break;
                }

                case "sqlite": {
                    // An empty path field falls back to the user data folder, the same rule
                    // saveConfigFile uses when it stores pathToDB.
                    String path = AppSettings.userDataFolder;
                    if (!pathToDB.getText().equals("")) {
                        path = pathToDB.getText();
                    }
                    Class.forName("org.sqlite.JDBC");
                    // The field holds a folder, not a file: for example "/data" becomes
                    // "jdbc:sqlite:/data/db9.sqlite".
                    connection = DriverManager.getConnection("jdbc:sqlite:" + path + "/db9.sqlite");
                    break;
                }
            }
        } catch (Exception e) {
            if (!isShowError) {
                CsAlertBox.display(bundle.getString("Window.Title.ConfigFile"), e.getMessage());
            }
            isShowError = !isShowError;
        }
        // This runs even after an exception, because connection stays null and isDbConnected
        // treats null as not connected.
        boolean connected = isDbConnected(connection);
        // The connection only served the test; it is closed again.
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (connected) {
            dbTestMessage.setText("Valid!");
            dbTestMessage.setTextFill(Paint.valueOf("#67ED4A"));
            return true;
        }
        dbTestMessage.setText("Error!");
        dbTestMessage.setTextFill(Paint.valueOf("#ff0000"));
        return false;
    }

    /**
     * Returns false for null, for a closed connection, and when isClosed itself throws.
     */
    public boolean isDbConnected(Connection con) {
        try {
            if (null == con || con.isClosed()) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Nothing is saved unless testDataBaseConnection succeeds, so an unreachable database leaves
     * the old file untouched. The fields become JSON, including the password, and are written only
     * in encrypted form.
     */
    public void saveConfigFile(ActionEvent actionEvent, boolean fromEvent) {
        if (testDataBaseConnection(fromEvent)) {
            JSONObject obj = new JSONObject();
            obj.put("dbType", dBTypeChoice.getValue().getKey());
            obj.put("host", host.getText());

            // The fallback keeps a concrete folder in the saved file even when the path field was
            // left empty.
            String path = AppSettings.userDataFolder;
            if(!pathToDB.getText().equals("")) {
                path = pathToDB.getText();
            }
            obj.put("pathToDB", path);
            obj.put("dbname", dbname.getText());
            obj.put("port", port.getText());
            obj.put("username", username.getText());
            obj.put("password", password.getText());

            // The config file always goes into the user data folder, whatever pathToDB says, so
            // the folder is created first to keep FileWriter from failing on a missing directory.
            String userDataFolder = AppSettings.userDataFolder;
            File userDataDir = new File(userDataFolder);
            if (!userDataDir.exists()) {
                userDataDir.mkdirs();
            }

            String s = obj.toJSONString();

            // Encrypt config file with valueUtil key
            String valueUtil = AppSettings.getValueUtil();
            // The same key is needed later by getConfigFileData, so nothing is written without it.
            if (valueUtil == null || valueUtil.isEmpty()) {
                CsAlertBox.display(bundle.getString("Window.Title.ConfigFile"), "Błąd: Brak klucza szyfrowania w konfiguracji aplikacji!");
                return;
            }

            String encrypted = utilsDb.encrypt(s, valueUtil);
            if (encrypted == null) {
                CsAlertBox.display(bundle.getString("Window.Title.ConfigFile"), "Błąd szyfrowania konfiguracji!");
                return;
            }

            String configFilePath = AppSettings.userDataFolder + File.separator + CONFIG;
            // FileWriter overwrites any earlier config file, and try-with-resources closes it.
            try (FileWriter file = new FileWriter(configFilePath)) {
                file.write(encrypted);
            } catch (IOException e) {
                // A write failure is only logged. Execution continues, so the window still closes.
                System.out.printf("Error saving config file %s: %s%n",
                        configFilePath, e.getMessage());
                e.printStackTrace();
            }

            // Close the window after saving
            if (window != null) {
                window.close();
            }
        }
    }

    /**
     * Called by FXMLLoader after the fields are injected. The inputs start disabled to match
     * SQLite, the first item selected below. The path field stays disabled in every mode, so it
     * changes only through the directory chooser or loaded config data.
     */
    public void initialize(URL location, ResourceBundle resources) {
        bundle = resources;
        inputDisable(true);
        pathToDdButton.setDisable(false);
        pathToDB.setDisable(true);
        configuringDirectoryChooser(directoryChooser);

        dBTypeChoice.getItems().add(new KeyValuePair("sqlite", "SQLite"));
        dBTypeChoice.getItems().add(new KeyValuePair("mysql", "MySQL"));
        // The first item is selected before the listener is attached, so this choice does not
        // trigger the listener; the disabling calls above set the matching state by hand.
        dBTypeChoice.getSelectionModel().selectFirst();
        // When the selection changes, the MySQL inputs are enabled only for "mysql". Every other
        // key returns to the SQLite layout.
        dBTypeChoice.getSelectionModel().selectedIndexProperty().addListener(
                (observable, oldValue, newValue) -> {
                    // newValue is the selected index, used to look up the KeyValuePair in the
                    // choice box items.
                    String selected = dBTypeChoice.getItems().get((Integer) newValue).getKey();
                    switch (selected) {

                        case "sqlite":
                            pathToDdButton.setDisable(false);
                            pathToDB.setDisable(true);
                            inputDisable(true);
                            break;

                        case "mysql":
                            inputDisable(false);
                            pathToDdButton.setDisable(true);
                            pathToDB.setDisable(true);
                            enterUtility();
                            break;

                        default:
                            pathToDdButton.setDisable(false);
                            pathToDB.setDisable(true);
                            inputDisable(true);
                            break;
                    }
                });

        // This must run after the listener is registered, so that a saved "mysql" type fires the
        // listener and enables the MySQL inputs.
        fillWithConfigData();
    }

    /**
     * Chains the MySQL inputs so that Enter moves focus to the next control. When the next control
     * is the test button, it is also fired. For example, Enter in password (index 4) focuses
     * dBTest (index 5) and runs the test. Enter on dBTest, the last control, does nothing.
     */
    private void enterUtility() {
        List<Control> controls = Arrays.asList(dbname, host, port, username, password, dBTest);
        // Deferred with runLater so focus is requested after the current selection event has been
        // handled.
        Platform.runLater(()->dbname.requestFocus());
        for(int i=0; i<controls.size(); i++){
            // A final copy of the loop index, because the lambda cannot capture the changing i.
            int actualIndex = i;
            // setOnKeyPressed replaces the previous handler, so switching to MySQL again does not
            // stack duplicate handlers.
            controls.get(i).setOnKeyPressed(event -> {
                if(event.getCode().equals(KeyCode.ENTER)){
                    if(actualIndex < controls.size()-1) {
                        controls.get(actualIndex + 1).requestFocus();
                        if (controls.get(actualIndex + 1).equals(dBTest)) {
                            dBTest.fire();
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns early with no changes when there is no readable config file. A saved dbType that
     * matches no item leaves the current selection in place.
     */
    private void fillWithConfigData() {
        JSONObject jsonObject = getConfigFileData();
        if (jsonObject != null) {
            for (KeyValuePair keyValuePair : dBTypeChoice.getItems()) {
                if (keyValuePair.getKey().equals(jsonObject.get("dbType").toString())) {
                    dBTypeChoice.getSelectionModel().select(keyValuePair);
                }
            }
            // Each field sits in its own try block. A missing key makes get return null, toString
            // then throws, and only that one field is skipped.
            try {
                host.setText(jsonObject.get("host").toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                port.setText(jsonObject.get("port").toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                pathToDB.setText(jsonObject.get("pathToDB").toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                dbname.setText(jsonObject.get("dbname").toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                username.setText(jsonObject.get("username").toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                password.setText(jsonObject.get("password").toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * true disables and false enables the five MySQL connection inputs together; the path field
     * and button are handled separately.
     */
    private void inputDisable(boolean b) {
        dbname.setDisable(b);
        host.setDisable(b);
        port.setDisable(b);
        username.setDisable(b);
        password.setDisable(b);
    }

    /**
     * Returns null when the config file does not exist yet, otherwise the File pointing at it.
     */
    public File checkForConfigFile(){
        File configFile = new File(AppSettings.userDataFolder + File.separator + CONFIG);

        if (!configFile.exists()) {
            return null;
        } else {
            return configFile;
        }
    }

    /**
     * Reads the whole file and joins its lines without separators, decrypts the text with the app
     * key and parses it as JSON. Every failure path deletes the file and returns null. A missing
     * file throws FileNotFoundException when the stream opens, so it also ends up in the catch
     * block and returns null.
     */
    public JSONObject getConfigFileData() {
        try {
            try (FileInputStream is = new FileInputStream(AppSettings.userDataFolder + File.separator + CONFIG);
                 FileReader fr = new FileReader(AppSettings.userDataFolder + File.separator + CONFIG);
                 BufferedReader bufferedReader = new BufferedReader(fr)) {
                String line;
                StringBuilder stringBuilder = new StringBuilder();
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                String text = stringBuilder.toString();

                // Decrypt config file with valueUtil key
                String valueUtil = AppSettings.getValueUtil();
                // Without a key the stored text cannot be decrypted, so the file is discarded
                // instead of being read.
                if (valueUtil == null || valueUtil.isEmpty()) {
                    // No encryption key - delete the config file
                    File file = new File(AppSettings.userDataFolder + File.separator + AppSettings.getConfigFileName());
                    file.delete();
                    return null;
                }

                String decrypt = utilsDb.decrypt(text, valueUtil);

                // If decryption fails, delete corrupted file
                if (decrypt == null) {
                    File file = new File(AppSettings.userDataFolder + File.separator + AppSettings.getConfigFileName());
                    file.delete();
                }

                JSONParser jsonParser = new JSONParser();
                return (JSONObject) jsonParser.parse(decrypt);
            }
        } catch (Exception e) {
            // Any error while reading or parsing - delete the config file
            File file = new File(AppSettings.userDataFolder + File.separator + AppSettings.getConfigFileName());
            file.delete();
            return null;
        }
    }

    /**
     * Uses its own chooser starting at the user data folder. If the user cancels, showDialog
     * returns null and the path field keeps its value.
     */
    public void selectFilePath(ActionEvent actionEvent) {
        DirectoryChooser directoryChooser = new DirectoryChooser();

        directoryChooser.setInitialDirectory(new File(AppSettings.userDataFolder));
        // window is the dialog's owner and may be null if setWindow was not called.
        File file = directoryChooser.showDialog(window);

        if (file != null) {
            String filePath = file.getAbsolutePath();
            pathToDB.setText(filePath);
        }
    }

    /**
     * Sets up the directoryChooser field passed in from initialize with a title and a starting
     * folder.
     */
    private void configuringDirectoryChooser(DirectoryChooser directoryChooser) {
        directoryChooser.setTitle("Select Database director");
        directoryChooser.setInitialDirectory(new File(AppSettings.userDataFolder));
    }

    /**
     * Must be called by whoever opens the dialog. Without it, saveConfigFile cannot close the
     * window after saving.
     */
    public void setWindow(Stage window) {
        this.window = window;
    }

    public Button getSaveButton() {
        return saveButton;
    }

    public Button getdBTest() {
        return dBTest;
    }
}
