/*
 * Starts MainOrm on a new Stage on the JavaFX thread, then finds the resulting windows through
 * Window.getWindows. The first-start test fills the config window's path field and fires its save
 * button. It then expects the config file and db9.sqlite in the data folder and a LoggerController
 * window. The later-start test saves the config first, then expects a main table with columns but
 * no rows, plus a StartWindowController window.
 */
package quareTor;

import quareTor.controller.LoggerController;
import quareTor.controller.StartWindowController;
import quareTor.helpers.CsWindow;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** MainOrm's start: the config window on the first start, the main window on every start. */
class StartTest {

    /**
     * Hides every window after each test so that the next test's window lookups find no leftovers.
     */
    @AfterEach
    void closeWindows() throws Exception {
        TestSupport.closeWindows();
    }

    @Test
    void firstStartSavesConfigThenOpensMainWindow() throws Exception {
        Path dir = TestSupport.appSettings();
        TestSupport.onFx(() -> {
            new MainOrm().start(new Stage());
            return null;
        });

        // The config window is recognised by containing a node with id saveButton.
        List<Parent> configWindows = TestSupport.onFx(() -> Window.getWindows().stream()
                .map(w -> w.getScene().getRoot()).filter(root -> root.lookup("#saveButton") != null)
                .collect(Collectors.toList()));
        assertEquals(1, configWindows.size());
        TestSupport.onFx(() -> {
            ((TextField) configWindows.get(0).lookup("#pathToDB")).setText(dir.toString());
            ((Button) configWindows.get(0).lookup("#saveButton")).fire();
            return null;
        });

        assertTrue(Files.exists(dir.resolve(AppSettings.getConfigFileName())));
        assertTrue(Files.exists(dir.resolve("db9.sqlite")));
        // The main window may open after fire returns, so it is polled for.
        assertNotNull(waitForController(LoggerController.class));
    }

    @Test
    void laterStartOpensMainWindowWithTableAndStartWindow() throws Exception {
        Path dir = TestSupport.appSettings();
        TestSupport.saveSqliteConfig(dir);
        TestSupport.onFx(() -> {
            new MainOrm().start(new Stage());
            return null;
        });

        LoggerController main = waitForController(LoggerController.class);
        // The data folder is new, so the table is built but holds no rows.
        assertTrue(main.table.getItems().isEmpty());
        assertFalse(main.table.getColumns().isEmpty());
        assertNotNull(waitForController(StartWindowController.class));
    }

    /** Waits for a shown CsWindow whose view has a controller of the given class. */
    static <T> T waitForController(Class<T> type) throws Exception {
        // Polls up to 100 times, 100 ms apart, for about 10 seconds in all. On timeout it returns
        // null, so the caller's assertNotNull fails instead of an exception being thrown.
        for (int i = 0; i < 100; i++) {
            Optional<T> controller = TestSupport.onFx(() -> Window.getWindows().stream()
                    .filter(CsWindow.class::isInstance)
                    .map(w -> ((CsWindow) w).getLoader().getController())
                    .filter(type::isInstance).map(type::cast).findFirst());
            if (controller.isPresent()) {
                return controller.get();
            }
            Thread.sleep(100);
        }
        return null;
    }
}
