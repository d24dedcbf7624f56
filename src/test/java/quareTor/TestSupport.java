package quareTor;

import quareTor.controller.ConfigFileController;
import quareTor.controller.LoggerController;
import quareTor.helpers.ConnOrm;
import quareTor.helpers.DbVersionOrm;
import quareTor.helpers.CsWindow;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.stage.Window;

/**
 * Shared set-up for the tests: AppSettings read from my.properties with its data folder in a
 * temporary directory, the JavaFX toolkit, and a database opened the way MainOrm opens it.
 */
public final class TestSupport {
    /**
     * Guards the once-per-JVM set-up. It is read and written only under the class lock of
     * appSettings.
     */
    private static boolean started;

    private TestSupport() {
    }

    /** Reads my.properties once and moves the user data folder into a fresh temporary directory. */
    public static synchronized Path appSettings() throws Exception {
        if (!started) {
            // Constructed only for reading my.properties; later calls only redirect the folders
            // below.
            new AppSettings();
            try {
                // Platform.startup throws IllegalStateException when the toolkit is already
                // running in this JVM.
                Platform.startup(() -> { });
            } catch (IllegalStateException alreadyStarted) {
                // the toolkit is started once per JVM
            }
            // Without this, hiding the last window in closeWindows would end the FX runtime, and
            // later tests could no longer run code on the FX thread.
            Platform.setImplicitExit(false);
            started = true;
        }
        // Each call gets its own directory, so no test sees an earlier test's config or database.
        Path dir = Files.createTempDirectory("quareTor");
        AppSettings.userDataFolder = dir.toString();
        AppSettings.JSONDirFile = AppSettings.profileDirectory = dir.resolve(AppSettings.profileFile).toString();
        // The profile file is created empty, so code that reads it finds a file.
        Files.createFile(dir.resolve(AppSettings.profileFile));
        return dir;
    }

    /** Saves a SQLite database in the data folder through the config window (configFile.fxml). */
    public static ConfigFileController saveSqliteConfig(Path dir) throws Exception {
        return onFx(() -> {
            // The bundle that works before the database is loaded, since no database exists yet.
            FXMLLoader loader = new FXMLLoader(TestSupport.class.getResource("/view/configFile.fxml"),
                    CsWindow.getLangBundleBeforeDbIsLoaded());
            loader.load();
            ConfigFileController controller = loader.getController();
            controller.pathToDB.setText(dir.toString());
            controller.saveConfigFile(null, false);
            return controller;
        });
    }

    /** Opens the database from the config file and brings its schema up to date, as MainOrm.start does. */
    public static void openDatabase() {
        ConnOrm.setConfigFileJson(new ConfigFileController());
        // A failed connection fails here at once, and the schema update below runs only on a
        // connected source.
        if (!ConnOrm.isDbConnected(ConnOrm.connectFromConfigFile())) {
            throw new IllegalStateException("database not connected");
        }
        new DbVersionOrm(ConnOrm.getConnectionSource());
    }

    /** A fresh SQLite database in a fresh data folder. */
    public static Path freshSqlite() throws Exception {
        Path dir = appSettings();
        saveSqliteConfig(dir);
        openDatabase();
        return dir;
    }

    /** Runs the call on the JavaFX thread and waits for it. */
    public static <T> T onFx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        // The 30-second bound turns a blocked FX thread into a TimeoutException. Never call this
        // on the FX thread: the queued call could not run before the wait times out.
        return result.get(30, TimeUnit.SECONDS);
    }

    /** The main window, opened as MainOrm.loadMainView opens it. */
    public static LoggerController mainView() throws Exception {
        return onFx(() -> {
            CsWindow window = new CsWindow("loggerController.fxml");
            LoggerController controller = window.getLoader().getController();
            controller.setStage(window);
            window.show();
            controller.startLoggerController();
            return controller;
        });
    }

    /** Waits up to 20 seconds for the condition, checked on the JavaFX thread. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // 200 checks at 100 ms give 20 seconds; the check after the loop gives the last sleep a
        // chance.
        for (int i = 0; i < 200 && !onFx(condition); i++) {
            Thread.sleep(100);
        }
        if (!onFx(condition)) {
            throw new AssertionError("timed out waiting");
        }
    }

    /** Hides every window the test left open. */
    public static void closeWindows() throws Exception {
        onFx(() -> {
            // Hiding a window removes it from the live list, so a copy is iterated.
            List.copyOf(Window.getWindows()).forEach(Window::hide);
            return null;
        });
    }

    /** Puts a sample logger of stubs/loggers on the stand-in reader (null takes the tag off). */
    public static void putOnReader(String logger) throws Exception {
        Path tag = new File(System.getProperty("stubs.nfc.tag")).toPath();
        Files.createDirectories(tag.getParent());
        // Files.copy without REPLACE_EXISTING fails on an existing file, so the old tag goes
        // first; with null nothing is copied.
        Files.deleteIfExists(tag);
        if (logger != null) {
            Files.copy(Path.of("stubs", "loggers", logger + ".txt"), tag);
        }
    }
}
