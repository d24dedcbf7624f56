/*
 * Tests the test-report feature of the main logger window on a fresh MySQL database, with a
 * registered user set as the current user. Most tests read sample loggers through the reader into
 * the main table, start the report from the Export menu, pass the authorisation window and then
 * drive the report window's add, edit, delete and generate controls. All node access runs on the
 * FX thread through TestSupport.onFx, with nodes found by fx:id. Results are checked in the choice
 * boxes, in the report tables through ConnOrm's DAOs and, for generation, in the text and images
 * of the written PDF, which the test produces through reflection on the controller Generate's
 * handler holds.
 */
package quareTor.login;

import quareTor.AppSettings;
import quareTor.MyLoggerNFC;
import quareTor.TestSupport;
import quareTor.controller.LoggerController;
import quareTor.controller.testReport.TestReportController;
import quareTor.helpers.ConnOrm;
import quareTor.helpers.CsWindow;
import quareTor.helpers.enums.testReportEnum.PDFEntityEnum;
import quareTor.helpers.enums.testReportEnum.PassedFailedEnum;
import quareTor.model.databaseModel.TestReportDb;
import quareTor.model.databaseModel.entityTestReport.UserQuareTor;
import quareTor.model.databaseModel.entityTestReport.interfaces.EntityTestReport;
import quareTor.model.testReportModelPDF.CreatorTestReport;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 25 to 28: test reports on MySQL (the login tests' fixture on the MariaDB stand-in), started from the Export
 * menu of the shown main window with loggers read through the stand-in reader and jan logged in. Generate and the
 * report list ask for their file in a native save dialog that no test can answer: the test of Generate runs the
 * work that follows the dialog on a file of its own, with what Generate's handler holds.
 */
class TestReportTest {
    private ResourceBundle bundle;
    /**
     * The shown main window; its root is searched for the menu bar and the table rows.
     */
    private CsWindow mainWindow;
    /**
     * Controller of the main window, whose table the read and sort steps use.
     */
    private LoggerController main;

    @BeforeEach
    void mainWindowOfALoggedInUser() throws Exception {
        LoginFixture.freshMysql("quareTor_test_report");
        bundle = CsWindow.getLangBundle();
        // The user added here is made current, so the authorisation in the first test accepts it
        // and refuses the admin.
        LoginFixture.addUser("jan", "jan@firma.example", "Secret1", true);
        AppSettings.setCurrentUser("jan");
        // Window and controller are built on the FX thread; the stage is set before
        // startLoggerController runs, and the window is shown last.
        mainWindow = TestSupport.onFx(() -> {
            CsWindow window = new CsWindow("loggerController.fxml");
            LoggerController controller = window.getLoader().getController();
            controller.setStage(window);
            controller.startLoggerController();
            window.show();
            return window;
        });
        main = mainWindow.getLoader().getController();
    }

    @AfterEach
    void closeWindows() throws Exception {
        TestSupport.closeWindows();
    }

    @Test
    void agreeingLoggersOpenTheReportForTheLoggedInUserOnly() throws Exception {
        // Loggers 2 and 3 pass the report's checks, unlike loggers 1 and 2 in the next test.
        read("logger2", "logger3");
        Parent authorization = startReport();

        // A wrong password raises invalidDataLogin and leaves the authorisation window in place
        // for the next try.
        LoginFixture.logIn(authorization, "jan", "wrong");
        LoginFixture.waitForAlert(bundle.getString("invalidDataLogin"));
        LoginFixture.closeAlerts();
        // Valid admin credentials are refused with noPermissions, so the report opens for the
        // current user only.
        LoginFixture.logIn(authorization, "admin", LoginFixture.ADMIN_PASSWORD);
        LoginFixture.waitForAlert(bundle.getString("noPermissions"));
        LoginFixture.closeAlerts();
        LoginFixture.logIn(authorization, "jan", "Secret1");

        // The report window is found by its Generate button, and the authorisation window is
        // hidden once it opens.
        Parent report = LoginFixture.windowWith("generatePDFButton");
        assertFalse(authorization.getScene().getWindow().isShowing());
        assertFalse(TestSupport.onFx(() -> LoginFixture.node(report, "rfChoiceBox").isDisable()));
        // The visual tester list holds a single tester.
        assertEquals(List.of("Anna Nowak"), items(report, "visualTestChoiceBox"));
    }

    @Test
    void disagreeingLoggersAreHighlightedAndExplainedInsteadOfAReport() throws Exception {
        // With the table still empty the report does not start and raises emptyData.
        TestSupport.onFx(() -> {
            menuItem("menuItemReport").fire();
            return null;
        });
        LoginFixture.waitForAlert(bundle.getString("emptyData"));
        LoginFixture.closeAlerts();
        // Loggers 1 and 2 disagree, so the next start shows the error window instead of
        // authorisation.
        read("logger1", "logger2");

        TestSupport.onFx(() -> {
            menuItem("menuItemReport").fire();
            return null;
        });

        Parent errors = LoginFixture.windowWith("aarLabel");
        assertEquals(bundle.getString("errorOccurred"), TestSupport.onFx(() -> LoginFixture.<Label>node(errors, "alertLabel").getText()));
        // The row for 2001A002 may not be rendered yet, so the lookup is retried until the row
        // exists and carries errorRadio.
        LoginFixture.waitFor(() -> Optional.ofNullable(row("2001A002")).filter(row -> row.getStyleClass().contains("errorRadio")));
        assertTrue(TestSupport.onFx(() -> row("2001A001").getStyleClass().stream().noneMatch(style -> style.startsWith("error"))));
        // shownWith returning null means no authorisation window is shown.
        assertNull(TestSupport.onFx(() -> LoginFixture.shownWith("loginPageButton")));

        // sorted the other way round, the two rows swap loggers and each keeps only its own logger's highlight
        TestSupport.onFx(() -> {
            // Column 1 of the table is sorted descending, which moves 2001A002 to the first row.
            TableColumn<MyLoggerNFC, ?> uid = main.table.getColumns().get(1);
            uid.setSortType(TableColumn.SortType.DESCENDING);
            main.table.getSortOrder().setAll(uid);
            return null;
        });
        // JavaFX reuses TableRow objects for other items after a sort, so this checks that the
        // highlight follows the logger to row index 0 rather than staying on the row object.
        LoginFixture.waitFor(() -> Optional.ofNullable(row("2001A002")).filter(row -> row.getIndex() == 0 && row.getStyleClass().contains("errorRadio")));
        assertTrue(TestSupport.onFx(() -> row("2001A001").getStyleClass().stream().noneMatch(style -> style.startsWith("error"))));
    }

    @Test
    void orderEntitiesAndTestersAreAddedEditedAndDeleted() throws Exception {
        Parent report = openReport();

        fire(report, "addOrderEntityButton");
        // Texts fill the editable fields top to bottom: the name, then the first and second
        // address fields.
        save("Acme", "Street 1", "00-950 Warsaw");
        fire(report, "editOrderEntityButton");
        // Only the name field is retyped; the other fields keep their text, and the change asks
        // for confirmation.
        save("Acme Ltd");
        confirm();
        assertEquals("Acme Ltd", value(report, "orderEntityChoiceBox"));
        fire(report, "editOrderEntityButton");
        // Same name and a new first address line; the stored row shows the change after
        // confirming.
        save("Acme Ltd", "Street 2");
        confirm();
        assertEquals("Street 2", ConnOrm.getDaoOrderEntityReport().queryForEq("name", "Acme Ltd").get(0).getAddress1());
        fire(report, "addTestUserButton");
        // A tester takes first name and surname; it is offered in both tester lists, selected in
        // the visual list and stored with the role user_tester.
        save("Ewa", "Kowalska");
        assertEquals(List.of("Anna Nowak", "Ewa Kowalska"), items(report, "powerTestChoiceBox"));
        assertEquals("Ewa Kowalska", value(report, "visualTestChoiceBox"));
        assertEquals("user_tester", ConnOrm.getDaoTestUserReport().queryForEq("surname", "Kowalska").get(0).getUserRole());

        // Deletes the tester selected in the visual list, the one just added, through a window
        // answered with its save button.
        fire(report, "deleteTestUserButton");
        fire(LoginFixture.windowWith("mainAnchor"), "saveButton");
        fire(report, "deleteOrderEntityButton");
        confirm();

        // Both tester lists are back to the single tester, the order entity list is empty and no
        // order entity row remains.
        assertEquals(List.of("Anna Nowak"), items(report, "visualTestChoiceBox"));
        assertEquals(List.of("Anna Nowak"), items(report, "powerTestChoiceBox"));
        assertTrue(ConnOrm.getDaoTestUserReport().queryForEq("surname", "Kowalska").isEmpty());
        assertEquals(List.of(), items(report, "orderEntityChoiceBox"));
        assertEquals(0, ConnOrm.getDaoOrderEntityReport().countOf());
    }

    @Test
    void registeredTesterChosenInTheReportIsNotOfferedForDeletion() throws Exception {
        // stored as a registration through the login window leaves it: with its registration key
        ConnOrm.getDaoTestUserReport().create(UserQuareTor.builder().setName("Piotr").setSurname("Zielinski")
                .setLogin("piotr").setPassword("x").setRegisteredKey("KEY123456789").setRole("user").build());
        Parent report = openReport();
        // Index 1 is the registered user stored above, listed after the existing tester.
        select(report, "visualTestChoiceBox", 1);

        fire(report, "deleteTestUserButton");
        fire(LoginFixture.windowWith("mainAnchor"), "saveButton");

        // The registered user's row and list entry both survive the delete.
        assertEquals(1, ConnOrm.getDaoTestUserReport().queryForEq("login", "piotr").size());
        assertEquals(List.of("Anna Nowak", "Piotr Zielinski"), items(report, "visualTestChoiceBox"));
    }

    @Test
    void devicesAreAddedEditedAndDeletedAlongTheirChain() throws Exception {
        Parent report = openReport();

        // Adds EUT, type and model; the RF list then holds two frequencies without any being added
        // here.
        enterDevices(report);
        assertEquals(List.of("869 MHz", "920 MHz"), items(report, "rfChoiceBox"));
        // The first frequency is renamed and then deleted, each after confirmation.
        select(report, "rfChoiceBox", 0);
        fire(report, "editRfButton");
        save("868 MHz");
        confirm();
        fire(report, "deleteRfButton");
        confirm();
        assertEquals(List.of("920 MHz"), items(report, "rfChoiceBox"));
        fire(report, "editModelButton");
        save("M2");
        confirm();
        assertEquals("M2", value(report, "modelChoiceBox"));
        fire(report, "editEutButton");
        save("Thermo X");
        confirm();
        assertEquals(List.of("Thermo X"), items(report, "eutChoiceBox"));
        // The database holds only the remaining frequency and the renamed model, so edits change
        // rows rather than adding new ones.
        assertEquals(List.of("920 MHz"), names(ConnOrm.getDaoRfFreqReport().queryForAll()));
        assertEquals(List.of("M2"), names(ConnOrm.getDaoModelDeviceReport().queryForAll()));

        fire(report, "deleteEutButton");
        confirm();

        assertEquals(List.of(), items(report, "eutChoiceBox"));
        // EUT, type, model and RF tables are all empty, so deleting the EUT removed its whole
        // chain.
        assertEquals(List.of(0L, 0L, 0L, 0L), List.of(ConnOrm.getDaoEutReport().countOf(), ConnOrm.getDaoTypeDeviceReport().countOf(),
                ConnOrm.getDaoModelDeviceReport().countOf(), ConnOrm.getDaoRfFreqReport().countOf()));
    }

    @Test
    void blankDuplicateUnselectedAndParentlessEntriesAreRefused() throws Exception {
        Parent report = openReport();
        fire(report, "addOrderEntityButton");
        save("Acme");

        fire(report, "addOrderEntityButton");
        // A name made only of a space counts as blank.
        refused("blank", " ");
        fire(report, "addTestUserButton");
        // A tester with an empty surname is refused as blank too.
        refused("blank", "Ewa", "");
        fire(report, "addOrderEntityButton");
        // A second order entity with a name already stored is refused.
        refused("cannotAddReportEntity", "Acme");
        fire(report, "editEutButton");
        // Editing with no EUT selected asks for a selection from the list first.
        refused("selectFromList");
        fire(report, "addTypeButton");
        // A type cannot be added before any parent EUT exists.
        refused("parentType");

        // The same type name under two different EUTs is accepted, each time under the EUT just
        // added.
        for (String eut : new String[]{"Thermo", "Hygro"}) {
            fire(report, "addEutButton");
            save(eut);
            fire(report, "addTypeButton");
            save("T1");
        }
        fire(report, "addTypeButton");
        // A second T1 under the EUT last added is refused.
        refused("cannotAddReportEntity", "T1");
        assertEquals(1, ConnOrm.getDaoOrderEntityReport().countOf());
        // One T1 for each EUT, the refused one not stored.
        assertEquals(2, ConnOrm.getDaoTypeDeviceReport().countOf());
        assertEquals(List.of("Anna Nowak"), items(report, "visualTestChoiceBox"));
    }

    @Test
    void generateWritesThePdfAndItsRowAndTheNextReportTheNextNumber() throws Exception {
        Parent report = openReport();
        fire(report, "addOrderEntityButton");
        save("Acme", "Street 1", "00-950 Warsaw");
        enterDevices(report);
        select(report, "rfChoiceBox", 0);
        // Generate refuses with compleateAll while the testers are unselected, and again after
        // selecting them while the test results are unset.
        fire(report, "generatePDFButton");
        LoginFixture.waitForAlert(bundle.getString("compleateAll"));
        LoginFixture.closeAlerts();
        select(report, "visualTestChoiceBox", 0);
        select(report, "powerTestChoiceBox", 0);
        fire(report, "generatePDFButton");
        LoginFixture.waitForAlert(bundle.getString("compleateAll"));
        // Firing a radio button selects it: visual test passed, power test failed.
        fire(report, "visualTestPassedRadioButton");
        fire(report, "powerTestFailedRadioButton");
        // The report files go to a new temporary directory, since the save dialog cannot be
        // answered.
        Path dir = Files.createTempDirectory("report");

        TestReportDb first = generate(report, dir.resolve("first.pdf"));
        TestReportDb second = generate(report, dir.resolve("second.pdf"));

        // BASIC_ISO_DATE gives the day as eight digits, year then month then day.
        String day = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        // Reports of one day share the prefix and count up from 01, so the second report gets 02.
        assertEquals(List.of("BLTR" + day + "/123/01", "BLTR" + day + "/123/02"), List.of(first.getReportNo(), second.getReportNo()));
        List<TestReportDb> rows = ConnOrm.getDaoTestReport().queryForAll();
        assertEquals(List.of(first.getReportNo(), second.getReportNo()), rows.stream().map(TestReportDb::getReportNo).collect(Collectors.toList()));
        // The reference number uses the prefix BL/T where the report number uses BLTR, with the
        // same day and sequence; the date string is the ISO form from LocalDate.toString.
        assertEquals(List.of("BL/T" + day + "/123/01", "Anna Nowak", "Acme", LocalDate.now().toString()),
                List.of(rows.get(0).getReferenceNo(), rows.get(0).getCreateByUser(), rows.get(0).getOrderEntity(), rows.get(0).getDateString()));
        try (PDDocument pdf = PDDocument.load(dir.resolve("first.pdf").toFile())) {
            String text = new PDFTextStripper().getText(pdf);
            // Each expected line must appear followed by a line break, so a line with more text
            // after it does not match; the page lines show the report runs to three pages.
            for (String line : List.of("Reference No. : BL/T" + day + "/123/01", "Order Entity : Acme", "Address : Street 1",
                    "00-950 Warsaw", "Equipment Under Test (EUT) : Thermo", "Type : T1", "Model : M1", "AAR : com.example.nfclogger",
                    "Quantity : 2", "Date of Test : " + LocalDate.now(), "Test Results : Failed",
                    "1 2001A002 YES 10 32 com.example.nfclogger 2024-02-20 Passed", "2 2001A003 YES 10 32 com.example.nfclogger 2024-03-11 Passed",
                    "1 Visual       Visual inspection of elements for possible irregularities and damage Passed",
                    "3 NFC       Verification of correct operation of NFC technology Failed",
                    "4 RF       Verification of correct operation of RF technology 869 MHz Failed", "Tested by : Anna Nowak",
                    "Test Report No. : BLTR" + day + "/123/01", "Page : 1 of 3", "Page : 3 of 3")) {
                assertTrue(text.contains(line + "\n"), line + " in\n" + text);
            }
            // Each page carries exactly two XObjects in its resources.
            for (PDPage page : pdf.getPages()) {
                assertEquals(2, StreamSupport.stream(page.getResources().getXObjectNames().spliterator(), false).count());
            }
        }
    }

    @Test
    void reportListWithNoReportSaysNoneWasCreated() throws Exception {
        // With no report stored, the report list stops at notYetReportCreated, so no save dialog
        // blocks the test.
        TestSupport.onFx(() -> {
            menuItem("infoReportCSV").fire();
            return null;
        });

        LoginFixture.waitForAlert(bundle.getString("notYetReportCreated"));
    }

    /** Reads the two loggers of the same kind and opens the report window as jan. */
    private Parent openReport() throws Exception {
        // Loggers 2 and 3 agree, so the report start reaches authorisation.
        read("logger2", "logger3");
        LoginFixture.logIn(startReport(), "jan", "Secret1");
        return LoginFixture.windowWith("generatePDFButton");
    }

    /** Export > Test report (PDF): the authorisation window it opens once the loggers pass the checks. */
    private Parent startReport() throws Exception {
        TestSupport.onFx(() -> {
            menuItem("menuItemReport").fire();
            return null;
        });
        return LoginFixture.windowWith("loginPageButton");
    }

    /** Puts each logger on the reader and reads it into the database and the table (Logger > Read logger). */
    private void read(String... loggers) throws Exception {
        for (String logger : loggers) {
            TestSupport.putOnReader(logger);
            // Counted before each read, so each logger must add a new row or the wait below never
            // ends.
            int before = main.table.getItems().size();
            TestSupport.onFx(() -> {
                main.startLogger();
                return null;
            });
            LoginFixture.waitFor(() -> main.table.getItems().size() > before ? Optional.of(true) : Optional.empty());
        }
    }

    /** The main window's menu item with this text; on the FX thread. */
    private MenuItem menuItem(String key) {
        // Searches every menu's items for the one whose text is the bundle text for the key;
        // NoSuchElementException when none matches.
        return ((MenuBar) mainWindow.getRoot().lookup("#menuBAR")).getMenus().stream().flatMap(menu -> menu.getItems().stream())
                .filter(item -> bundle.getString(key).equals(item.getText())).findFirst().orElseThrow();
    }

    /** The main table's row showing this logger; on the FX thread. */
    private TableRow<?> row(String loggerNo) {
        // Only rendered rows are found; empty rows have null items and are skipped, and a logger
        // not shown gives null.
        return mainWindow.getRoot().lookupAll(".table-row-cell").stream().map(node -> (TableRow<?>) node)
                .filter(row -> row.getItem() != null && loggerNo.equals(((MyLoggerNFC) row.getItem()).getLoggerNo()))
                .findFirst().orElse(null);
    }

    /** EUT Thermo, its type T1 and the type's model M1, each through its add window. */
    private static void enterDevices(Parent report) throws Exception {
        fire(report, "addEutButton");
        save("Thermo");
        fire(report, "addTypeButton");
        save("T1");
        fire(report, "addModelButton");
        save("M1");
    }

    private static void fire(Parent root, String id) throws Exception {
        TestSupport.onFx(() -> {
            // fire on a ButtonBase also selects radio buttons, which the generate test uses.
            LoginFixture.<ButtonBase>node(root, id).fire();
            return null;
        });
    }

    private static void select(Parent root, String id, int index) throws Exception {
        TestSupport.onFx(() -> {
            LoginFixture.<ChoiceBox<?>>node(root, id).getSelectionModel().select(index);
            return null;
        });
    }

    private static String value(Parent root, String id) throws Exception {
        // String.valueOf turns an empty selection into the text null.
        return TestSupport.onFx(() -> String.valueOf(LoginFixture.<ChoiceBox<?>>node(root, id).getValue()));
    }

    private static List<String> items(Parent root, String id) throws Exception {
        return TestSupport.onFx(() -> names(LoginFixture.<ChoiceBox<?>>node(root, id).getItems()));
    }

    private static List<String> names(List<?> entries) {
        // Entries are compared by their toString text.
        return entries.stream().map(String::valueOf).collect(Collectors.toList());
    }

    /** Types the texts into the editable fields of the add/edit window, top to bottom, and saves. */
    private static void save(String... texts) throws Exception {
        Parent add = LoginFixture.windowWith("mainAnchor");
        TestSupport.onFx(() -> {
            // The fields are the children of mainAnchor's first child, a GridPane, in child order;
            // only editable text fields are kept.
            List<Node> fields = ((GridPane) LoginFixture.<AnchorPane>node(add, "mainAnchor").getChildren().get(0)).getChildren();
            List<TextField> editable = fields.stream().filter(node -> node instanceof TextField).map(node -> (TextField) node)
                    .filter(TextField::isEditable).collect(Collectors.toList());
            // Fewer texts than fields leave the rest unchanged, which the edit steps rely on; more
            // texts than fields throw IndexOutOfBoundsException.
            for (int i = 0; i < texts.length; i++) {
                editable.get(i).setText(texts[i]);
            }
            LoginFixture.<Button>node(add, "saveButton").fire();
            return null;
        });
    }

    /** Answers yes in the confirmation window. */
    private static void confirm() throws Exception {
        fire(LoginFixture.windowWith("overwriteDeleteYesButton"), "overwriteDeleteYesButton");
    }

    /** Saves the texts when given, waits for the alert of the key and closes it and any add window left open. */
    private void refused(String key, String... texts) throws Exception {
        // Without texts the refusal comes from the button fired before, with no form to fill.
        if (texts.length > 0) {
            save(texts);
        }
        LoginFixture.waitForAlert(bundle.getString(key));
        LoginFixture.closeAlerts();
        TestSupport.onFx(() -> {
            // If an add window is still shown after the refusal, it is hidden so the next
            // windowWith("mainAnchor") does not find it.
            Parent add = LoginFixture.shownWith("mainAnchor");
            if (add != null) {
                add.getScene().getWindow().hide();
            }
            return null;
        });
    }

    /** What Generate's handler holds: the report's controller, the logger list and the authorised user. */
    private static <T> T held(Parent report, Class<T> type) throws Exception {
        // The handler is the object set as Generate's onAction; its declared fields hold the
        // values it captured.
        Object handler = LoginFixture.<Button>node(report, "generatePDFButton").getOnAction();
        for (Field field : handler.getClass().getDeclaredFields()) {
            // The first field whose type is assignable to the asked type wins; getDeclaredFields
            // has no set order, so each asked type must match one field; none gives an
            // AssertionError naming the type.
            if (type.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                return type.cast(field.get(handler));
            }
        }
        throw new AssertionError(type);
    }

    /** Generate's work once its save dialog has returned the file (TestReportController.createPDF). */
    @SuppressWarnings("unchecked")
    private static TestReportDb generate(Parent report, Path file) throws Exception {
        // Looks up the controller's private map(UserQuareTor) and mapTests; renaming either makes
        // this throw NoSuchMethodException.
        Method map = TestReportController.class.getDeclaredMethod("map", UserQuareTor.class);
        Method tests = TestReportController.class.getDeclaredMethod("mapTests");
        map.setAccessible(true);
        tests.setAccessible(true);
        return TestSupport.onFx(() -> {
            TestReportController controller = held(report, TestReportController.class);
            // Builds the creator from the entity map for the authorised user, the logger list and
            // the test results map, all taken from what the handler captured.
            CreatorTestReport creator = new CreatorTestReport((Map<PDFEntityEnum, EntityTestReport>) map.invoke(controller,
                    held(report, UserQuareTor.class)), held(report, List.class), (Map<PassedFailedEnum, Boolean>) tests.invoke(controller));
            // validate passes only because the selections and results were completed above.
            assertTrue(creator.validate());
            // create writes the PDF to the given file and returns its row, which saveReportInfoDb
            // then stores.
            TestReportDb row = creator.create(file.toFile());
            row.saveReportInfoDb(row);
            return row;
        });
    }
}
