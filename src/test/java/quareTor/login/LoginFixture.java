package quareTor.login;

import quareTor.AppSettings;
import quareTor.MainOrm;
import quareTor.TestSupport;
import quareTor.controller.ConfigFileController;
import quareTor.helpers.ConnOrm;
import quareTor.helpers.CsWindow;
import quareTor.login.controller.LoginController;
import quareTor.login.model.UtilsDb;
import quareTor.model.databaseModel.entityTestReport.UserQuareTor;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Test fixture for the login jobs: a fresh MySQL database on the MariaDB stand-in (stubs/mariadb.sh), saved
 * through the config window as a person does, the views loaded and shown as the program shows them, and the
 * mails the mail stand-in (stubs/mail.sh) saved in stubs/mail/received.
 */
final class LoginFixture {
    /**
     * The password the admin row left by opening a fresh database is expected to accept; the admin
     * login tests pass it to logIn.
     */
    static final String ADMIN_PASSWORD = "ADMIN_PASSWORD_PLACEHOLDER";

    private LoginFixture() {
    }

    /** Drops and creates the database, saves it as MySQL in the config window and opens it as MainOrm does. */
    static void freshMysql(String dbName) throws Exception {
        Path dir = TestSupport.appSettings();
        // Closes the source the previous test opened before the database under it is dropped and
        // recreated; null means nothing was opened yet in this run.
        if (ConnOrm.getConnectionSource() != null) {
            ConnOrm.getConnectionSource().close();
        }
        // Connects with no database in the URL, because the named database may not exist yet.
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/?serverTimezone=UTC", "quareTor", "quareTor");
             Statement statement = connection.createStatement()) {
            // dbName goes into the statement unquoted, so callers pass a plain identifier such as
            // quareTor_test_login.
            statement.execute("DROP DATABASE IF EXISTS " + dbName);
            statement.execute("CREATE DATABASE " + dbName);
        }
        TestSupport.onFx(() -> {
            // Uses the bundle that works before any database is open, because the config window
            // runs before one exists.
            FXMLLoader loader = new FXMLLoader(TestSupport.class.getResource("/view/configFile.fxml"),
                    CsWindow.getLangBundleBeforeDbIsLoaded());
            loader.load();
            ConfigFileController controller = loader.getController();
            // Index 1 of the type choice is taken as MySQL; reordering the choice's items changes
            // what gets saved.
            controller.dBTypeChoice.getSelectionModel().select(1);
            controller.host.setText("localhost");
            controller.port.setText("3306");
            controller.dbname.setText(dbName);
            controller.username.setText("quareTor");
            controller.password.setText("quareTor");
            controller.saveConfigFile(null, false);
            return controller;
        });
        // No config file after saving means the save did not happen, so this fails here with a
        // hint rather than later inside openDatabase.
        if (!Files.exists(dir.resolve(AppSettings.getConfigFileName()))) {
            throw new IllegalStateException("MySQL config not saved: is stubs/start.sh running MariaDB?");
        }
        TestSupport.openDatabase();
    }

    /** Stores a user the way a completed registration leaves it (fields encrypted as Register stores them). */
    static UserQuareTor addUser(String login, String email, String password, boolean registered) throws Exception {
        UtilsDb util = new UtilsDb();
        // The login stays plain while email, password and unique id are encrypted with
        // AppSettings.getValueUtil(), so lookups by login find the row.
        UserQuareTor user = UserQuareTor.builder().setName("Anna").setSurname("Nowak").setCompany("Firma")
                .setEmail(util.encrypt(email, AppSettings.getValueUtil())).setLogin(login)
                .setPassword(util.encrypt(password, AppSettings.getValueUtil())).setRegistered(registered)
                .setUniqueId(util.encrypt("123", AppSettings.getValueUtil())).setRole("user").setHasUnique(true).build();
        ConnOrm.getDaoTestUserReport().create(user);
        return user;
    }

    /**
     * Runs the call with my.properties' createReport set to the given value, as a build with that setting
     * runs: outside report mode the admin edits their email too, and registration mails go to the admin's
     * stored address with a 12-character code. The setting is put back afterwards.
     */
    static void withCreateReport(boolean createReport, Callable<Void> call) throws Exception {
        // createReport is static, which is why getBoolean(null) and setBoolean(null, ...) work
        // without an instance.
        Field field = AppSettings.class.getDeclaredField("createReport");
        field.setAccessible(true);
        boolean before = field.getBoolean(null);
        field.setBoolean(null, createReport);
        try {
            call.call();
        } finally {
            // Restored in finally, so a failing call cannot carry the changed setting into later
            // tests.
            field.setBoolean(null, before);
        }
    }

    /** Loads a view with the language bundle and shows it in its own window, as the program's views are shown. */
    static FXMLLoader show(String fxml) throws Exception {
        return TestSupport.onFx(() -> {
            // Each call opens a new Stage; TestSupport.closeWindows in each test's teardown is
            // what closes them.
            FXMLLoader loader = new FXMLLoader(LoginFixture.class.getResource("/view/" + fxml), CsWindow.getLangBundle());
            Parent root = loader.load();
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            stage.show();
            return loader;
        });
    }

    /** The login window as MainOrm.loadLoginPage shows it; opening the main window only completes the given future. */
    static Parent showLogin(CompletableFuture<Stage> mainWindowOpened) throws Exception {
        FXMLLoader loader = show("LoginView.fxml");
        LoginController controller = loader.getController();
        // A successful login ends in afterSplashScreen; this override only completes the future
        // with the stage passed in, so no main window is built.
        controller.setMain(new MainOrm() {
            @Override
            public void afterSplashScreen(Stage stage) {
                mainWindowOpened.complete(stage);
            }
        });
        return loader.getRoot();
    }

    /** Fills a login or authorization window and presses its button. */
    static void logIn(Parent window, String user, String password) throws Exception {
        TestSupport.onFx(() -> {
            LoginFixture.<TextField>node(window, "loginUserTextField").setText(user);
            LoginFixture.<PasswordField>node(window, "loginPasswordField").setText(password);
            LoginFixture.<Button>node(window, "loginPageButton").fire();
            return null;
        });
    }

    /** Focuses the field, puts the text in and releases a key, as typing does; on the FX thread. */
    static void type(TextField field, String text) {
        field.requestFocus();
        field.setText(text);
        // setText alone fires no key event, so the release is sent for the handlers the form runs
        // on typing.
        field.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.END, false, false, false, false));
    }

    static void type(Parent view, String id, String text) {
        type(LoginFixture.<TextField>node(view, id), text);
    }

    /** Fires a view's button; on the FX thread. */
    static void press(Parent view, String id) {
        LoginFixture.<Button>node(view, id).fire();
    }

    /** The node with this fx:id in the given view. */
    @SuppressWarnings("unchecked")
    static <T extends Node> T node(Parent root, String id) {
        // lookup gives null when no node has the id. The unchecked cast means a wrong T fails with
        // ClassCastException where the caller uses the node, not here.
        return (T) root.lookup("#" + id);
    }

    /** The root of the first shown window holding a node with this fx:id, once one shows (15 s at most). */
    static Parent windowWith(String id) throws Exception {
        return waitFor(() -> Optional.ofNullable(shownWith(id)));
    }

    /** The root of the first shown window holding a node with this fx:id, or null; on the FX thread. */
    static Parent shownWith(String id) {
        return shownRoots().filter(root -> root.lookup("#" + id) != null).findFirst().orElse(null);
    }

    /** The texts of the alerts (AlertsView) shown now. */
    static List<String> alerts() throws Exception {
        return TestSupport.onFx(LoginFixture::alertTexts);
    }

    /** Waits until the alert with this text shows (10 s at most). */
    static void waitForAlert(String text) throws Exception {
        waitFor(() -> alertTexts().contains(text) ? Optional.of(text) : Optional.empty());
    }

    /** Closes the alerts shown now. */
    static void closeAlerts() throws Exception {
        TestSupport.onFx(() -> {
            // Iterates over a copy because hiding a window changes Window.getWindows() while it is
            // being streamed.
            new ArrayList<>(Window.getWindows()).stream()
                    .filter(window -> window.getScene() != null && window.getScene().getRoot().lookup("#alertLabel") != null)
                    .forEach(Window::hide);
            return null;
        });
    }

    /** The first mail saved by the mail stand-in since the given time whose text holds the given part (15 s at most). */
    static String mail(long since, String part) throws Exception {
        // Relative path, so the tests must run with the project root as working directory.
        Path folder = Path.of("stubs", "mail", "received");
        return waitFor(() -> {
            if (!Files.isDirectory(folder)) {
                return Optional.empty();
            }
            try (Stream<Path> files = Files.list(folder)) {
                // Sorted by name so the same file wins on every poll. The time filter leaves out
                // mails from earlier runs still in the folder; since is taken before the form is
                // filled.
                for (Path file : files.sorted().collect(Collectors.toList())) {
                    if (Files.getLastModifiedTime(file).toMillis() >= since) {
                        String text = Files.readString(file);
                        if (text.contains(part)) {
                            return Optional.of(text);
                        }
                    }
                }
            }
            return Optional.empty();
        });
    }

    /** Polls (on the FX thread for FX state) until the call gives a value. */
    static <T> T waitFor(Callable<Optional<T>> call) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The whole call runs on the FX thread, including mail()'s file reads, so a slow call
            // stalls the FX thread for that poll.
            Optional<T> value = TestSupport.onFx(call);
            if (value.isPresent()) {
                return value.get();
            }
            // The deadline is checked after the call, so the call always runs at least once. At
            // 100 ms per sleep, 15000 ms allows about 150 polls.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(100);
        }
    }

    private static List<String> alertTexts() {
        // An alert window is recognised by holding a node with the id alertLabel.
        return shownRoots().filter(root -> root.lookup("#alertLabel") != null)
                .map(root -> ((Label) root.lookup("#alertLabel")).getText()).collect(Collectors.toList());
    }

    private static Stream<Parent> shownRoots() {
        // Copied for the same reason as in closeAlerts; hidden windows and windows without a scene
        // are skipped.
        return new ArrayList<>(Window.getWindows()).stream().filter(Window::isShowing)
                .map(Window::getScene).filter(scene -> scene != null).map(Scene::getRoot);
    }
}
