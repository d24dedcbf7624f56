/*
 * Boots the JavaFX application: it loads database settings from a config file, opens a connection,
 * and takes the user from a splash screen through an optional login and an update check to the
 * main logger window and an optional start window. When no config file exists or the connection
 * fails, a modal config window opens, and its save button re-runs start once the connection test
 * passes. The connection source and the main logger controller sit in static fields. This lets
 * main close the connection after launch returns and lets the start window receive the controller.
 * The current instance is stored statically when the login page opens, so the login controller can
 * call back into it.
 */
package quareTor;

import quareTor.controller.ConfigFileController;
import quareTor.controller.LoggerController;
import quareTor.controller.StartWindowController;
import quareTor.controller.testReport.AlertsViewable;
import quareTor.helpers.BLConfirmBox;
import quareTor.helpers.ConnOrm;
import quareTor.helpers.CsWindow;
import quareTor.helpers.DbSettings;
import quareTor.helpers.DbVersionOrm;
import quareTor.helpers.JsonReader;
import quareTor.helpers.actionColumn.MeasurementsCountInfo;
import quareTor.login.controller.LoginController;

import com.j256.ormlite.support.ConnectionSource;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.lang.module.ModuleDescriptor;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.json.JSONException;
import org.json.JSONObject;

public class MainOrm extends Application implements AlertsViewable {
    prineNo.BluEngine engine;
    public static final boolean DEBUG = true;
    
    private static LoggerController loggerController;
    /**
     * Set by setDb and left null when no config file was found; main closes it only when it is
     * set.
     */
    private static ConnectionSource connectionSource = null;
    
    /**
     * Set when the connection check in start fails. It makes configFileInitializer open the config
     * window even though a config file exists.
     */
    private boolean isDatabaseFailure = false;
    /**
     * Becomes true once the config window has been opened, even if its FXML failed to load, so
     * later calls to configFileInitializer never open a second one.
     */
    private boolean isConfigWindowShow = false;
    
    /**
     * Assigned only in loadLoginPage, so getMainOrm returns null before the login page has been
     * shown.
     */
    private static MainOrm mainOrm;
    
    /**
     * Lowercased so the "mac" substring check in start matches whatever the case of the property.
     */
    private static String OS = System.getProperty("os.name").toLowerCase();
    
    public static void main(String[] args) {
        new AppSettings();
        
        // launch blocks until the JavaFX application exits, so the connection is closed only after
        // the windows are gone; System.exit then stops any threads still running.
        launch(args);
        
        try {
            if (connectionSource != null) {
                connectionSource.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        System.exit(0);
    }
    
    public void start(Stage primaryStage) {
        // Runs first so that an existing config file opens the connection before it is tested
        // below.
        configFileInitializer(primaryStage);
        
        if ( (OS.indexOf("mac") >= 0) ) {
            System.setProperty("sun.security.smartcardio.library",
                    "/System/Library/Frameworks/PCSC.framework/PCSC");
        }
        
        System.out.println("OS: " + System.getProperty("os.name"));
        
        CsWindow window;
        
        // A failed connection sets the flag and re-enters the initializer, which then opens the
        // config window unless one is already open. That window's save button calls start again,
        // so this method can run several times on the same stage.
        if ( !ConnOrm.isDbConnected(connectionSource) ) {
            this.isDatabaseFailure = true;
            configFileInitializer(primaryStage);
        } else {
            new DbVersionOrm(connectionSource);
            window = new CsWindow("splashScreen.fxml", primaryStage);
            window.initStyle(StageStyle.UNDECORATED);
            window.getRoot().getStyleClass().add("splashScreen");
            window.setAlwaysOnTop(true);
            window.show();
            // The splash window is passed on so it is closed once the next screen has been chosen.
            closeSplashScreen(window);
        }
    }
    
    private void closeSplashScreen(CsWindow window) {
        Platform.runLater(() -> {
            try {
                // The pause runs inside the runnable on the JavaFX thread, so the splash stays up
                // about 1.5 seconds before the next step is picked.
                Thread.sleep(1500);

                // Login is required only when the app runs in create-report or
                // registration-utility mode, the database is MySQL and the requireLogin setting
                // parses to true. Otherwise the user becomes admin with no login.
                // Boolean.parseBoolean gives false for a null setting.
                if ((AppSettings.isCreateReport() || AppSettings.isRegistrationUtility()) && ConnOrm.isIsMysql() && Boolean.parseBoolean(ConnOrm.orm.getSettings().get(DbSettings.requireLogin.name()))) {
                    loadLoginPage(CsWindow.getLangBundle());
                    window.close();
                } else {
                    AppSettings.setCurrentUser("admin");
                    afterSplashScreen(window);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });
    }
    
    public void afterSplashScreen(Stage stage) {
        // The background task does no work of its own; it only queues runnables on the JavaFX
        // thread, so every UI call below still runs on that thread.
        Task task = new Task<Void>() {
            @Override
            public Void call() {
                
                Platform.runLater(() -> {
                    try {
                        // The update check runs before the main view opens; when a newer version
                        // is offered, the process exits inside the check and no main window
                        // appears.
                        boolean isConfigFileUpdate = checkForSoftwareUpdates();
                        
                        if ( isConfigFileUpdate ) {
                        
                            loadMainView();

                            // The user account step runs only when showUserAccountScreen is true
                            // and the database holds a console setting. It uses a fresh
                            // LoggerController, not the one loadMainView stored.
                            if ( Boolean.parseBoolean(ConnOrm.orm.getSettings().get(DbSettings.showUserAccountScreen.name())) && ConnOrm.orm.hasBluConsoleSetting() ) {
                                LoggerController lc = new LoggerController();
                                lc.setBlUser();
                            }
                            
                            // Queued from inside the running runnable, so the start window opens
                            // only after the main view has loaded and this runnable has finished.
                            Platform.runLater(() -> {
                                newStartWindow(Boolean.parseBoolean(ConnOrm.orm.getSettings().get(DbSettings.showActionScreen.name())));
                            });
                            
                        } else {
                            System.exit(0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                // Closes the stage passed in, normally the splash, from a runnable queued after
                // the startup runnable.
                Platform.runLater(stage::close);
                return null;
            }
        };

        Thread th = new Thread(task);
        // As a daemon, this thread alone does not keep the JVM alive.
        th.setDaemon(true);
        th.start();
    }
    
    public void loadLoginPage(ResourceBundle bundle) {
        try {
            // Stored before the controller receives it, so getMainOrm returns this same instance
            // from now on.
            MainOrm.mainOrm = this;

            FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/LoginView.fxml"), bundle);
            
            Stage stage = new Stage();
            Parent parent = loader.load();
            
            Scene scene = new Scene(parent);
            stage.setScene(scene);
            // Application-modal, so other windows of the app take no input until the login window
            // closes.
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle(AppSettings.appName);
            stage.getIcons().add(new Image("images/icon.png"));
            stage.setMaximized(false);
            stage.setResizable(false);
            stage.centerOnScreen();
            stage.toFront();
            stage.show();
            
            LoginController controller = (LoginController) loader.getController();
            controller.setMain(mainOrm);
            
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    private void loadMainView() {
        // Called before the logger window is built; MyLoggerNFC reads its measurement counts from
        // this same singleton.
        MeasurementsCountInfo.getInstance().getLastNoOfMeasurements();
        
        CsWindow window = new CsWindow("loggerController.fxml");
        LoggerController controller = (LoggerController) window.getLoader().getController();
        // Kept in the static field so newStartWindow can pass it to the start window controller.
        this.loggerController = controller;
        controller.setStage(window);
        
        window.initStyle(StageStyle.DECORATED);
        // The window is shown fully transparent before startLoggerController runs.
        window.setOpacity(0);
        window.show();
        
        controller.startLoggerController();
    }
    
    /**
     * Only the "quareTor" app checks for updates, and any failure to fetch or parse the response
     * lets startup continue.
     */
    private boolean checkForSoftwareUpdates() {
        if ( !AppSettings.appName.equals("quareTor") ) {
            return true;
        }
        
        JSONObject json = null;
        
        try {
            // Any fetch or parse error leaves json null, and the next block then turns that into a
            // normal startup.
            json = JsonReader.readJsonFromUrl("http://app-updates.example/checkLatestVersion.json", CsWindow.getLangBundle(), this);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        
        try {
            if (json == null) {
                return true;
            }
            
            // When the build profiles differ, checkVersionProfiles returns false and the prompt is
            // skipped.
            if (!checkVersionProfiles(json.getString("appVersion"), AppSettings.appVersion)) {
                return true;
            }
            
            String appVersion = json.getString("appVersion");
            String substring  = appVersion;
            
            // The suffix is cut before parsing, so "3.1.2" is compared as 3.1; the local version
            // loses it the same way, so "3.0.1" becomes 3.0 and "3.10" stays 3.10.
            if (appVersion.substring(appVersion.length() - 2).contains(".")) {
                substring  = appVersion.substring(0, appVersion.length() - 2);
            }
            String localVersion = AppSettings.appVersion;
            if (localVersion.substring(localVersion.length() - 2).contains(".")) {
                localVersion = localVersion.substring(0, localVersion.length() - 2);
            }
            
            ModuleDescriptor.Version oldVersion = ModuleDescriptor.Version.parse(localVersion);
            ModuleDescriptor.Version newVersion = ModuleDescriptor.Version.parse(substring);
            
            // Comparison goes number by number, so "3.10" ranks above "3.9".
            if (oldVersion.compareTo(newVersion) >= 0) {
                return true;
            }
            
            // From here on the remote version is newer. The message lists the page, the parsed
            // version, the general text and the numbered changes from appDescription.
            StringBuilder message = new StringBuilder();
            message.append("The new update appear. \n Pleas go to page: ");
            
            message.append(json.getString("appPage"))
                .append("\n and download lattes version ");
            
            message.append("(").append(newVersion).append(")\n\n");

            JSONObject description = json.getJSONObject("appDescription");

            if (description.getString("general").trim().length() > 0) {
                message.append(description.getString("general"))
                    .append("\n");
            }

            // Changes are numbered from 1, so the array ["a","b"] gives the lines "1. a" and "2.
            // b".
            for (int i = 0; i < description.getJSONArray("changes").length(); i++) {
                message.append(i + 1).append(". ");
                message.append(description.getJSONArray("changes").get(i)).append("\n");
            }
            
            boolean updateYes = BLConfirmBox.display("Need To update", message.toString());

            if (updateYes) {
                if (Desktop.isDesktopSupported()) {
                    Desktop desktop = Desktop.getDesktop();
                    desktop.browse(new URI("http://app-updates.example"));
                }
            }
            
            // The process exits whether or not the user agreed or a browser could be opened. A
            // JSON, IO or URI error instead falls through and returns true.
            System.exit(0);
        } catch (IOException | JSONException | URISyntaxException e) {
            e.printStackTrace();
        }
        
        return true;
    }
    
    /**
     * Treats the last two characters as a build profile. For "3.1.2" against "3.0.5" it compares
     * ".2" with ".5" and returns false, so no prompt appears. A remote version with no dot in its
     * last two characters, such as "3.10", always matches. Strings shorter than two characters
     * make substring throw StringIndexOutOfBoundsException.
     */
    private boolean checkVersionProfiles(String fromNet, String fromApp) {
        String substring = fromNet.substring(fromNet.length() - 2);

        if (!substring.contains(".")) {
            return true;
        }

        return substring.equals(fromApp.substring(fromApp.length() - 2));
    }
    
    /**
     * showAndWait blocks the calling runnable until the modal start window closes; nothing opens
     * when the setting is false.
     */
    private void newStartWindow(boolean show) {
        if (show) {
            CsWindow window = new CsWindow("startWindowView.fxml");
            StartWindowController controller = (StartWindowController) window.getLoader().getController();
            controller.setStage(window);
            controller.setLoggerController(loggerController);

            window.initModality(Modality.APPLICATION_MODAL);
            window.setOpacity(0);
            window.setAlwaysOnTop(true);
            window.showAndWait();
        }
    }
    
    private static void getSEcodnds() {
        String text = "2020/09/02 12:00";
        
        try {
            Calendar nowTime = Calendar.getInstance();
            SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
            Date date = sdf.parse(text + ":" + nowTime.get(Calendar.SECOND) + "." + nowTime.get(Calendar.MILLISECOND));
            long timeFromWindow = date.getTime();
            long timeEpochNow   = nowTime.getTime().getTime();
            int i = (int) (timeFromWindow - timeEpochNow) / (60 * 1000);
            
            if (i < 0) {
                i = 0;
            }
            
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Opens the config window at most once per instance: either when no config file exists, or
     * when a file exists but start found the connection failing.
     */
    private void configFileInitializer(Stage primaryStage) {
        ConfigFileController fileController = new ConfigFileController();
        
        File configFile = fileController.checkForConfigFile();
        
        if (configFile != null && configFile.exists()) {
            setDb(fileController);
        } else if (!isConfigWindowShow) {
            startConfigFileWindow(primaryStage);
        }
        
        if (!isConfigWindowShow) {
            if (isDatabaseFailure) {
                startConfigFileWindow(primaryStage);
            }
        }
    }
    
    private void setDb(ConfigFileController fileController) {
        ConnOrm.setConfigFileJson(fileController);
        connectionSource = ConnOrm.connectFromConfigFile();
    }
    
    private void startConfigFileWindow(Stage primaryStage) {
        // Uses the bundle variant meant for the time before the database is loaded, since no
        // connection may exist yet.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/configFile.fxml"), CsWindow.getLangBundleBeforeDbIsLoaded());
        
        try {
            Stage stage = new Stage();
            Parent parent = loader.load();
            
            Scene scene = new Scene(parent);
            stage.setScene(scene);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle(AppSettings.appName);
            
            stage.getIcons().add(new Image("images/icon.png"));
            
            stage.show();
            
            ConfigFileController controller = (ConfigFileController) loader.getController();
            if (controller != null) {
                controller.setWindow(stage);
                // Save writes the file and tests the connection, and re-runs start on the same
                // primary stage only when the test passes; the test button only tests.
                controller.getSaveButton().setOnAction(event -> {
                    controller.saveConfigFile(event, true);
                    try {
                        if (controller.testDataBaseConnection(true)) {
                            Platform.runLater(() -> {
                                start(primaryStage);
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                controller.getdBTest().setOnAction(event -> {
                    controller.testDataBaseConnection(false);
                });
            } else {
                System.err.println("Controller is null. Please check the FXML file.");
            }
            
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // Set even when loading the FXML failed, so the window is not tried again.
        isConfigWindowShow = true;
    }
    
    public static MainOrm getMainOrm() {
        return mainOrm;
    }
}
