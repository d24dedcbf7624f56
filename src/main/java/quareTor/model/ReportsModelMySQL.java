/*
 * Adds two items to the export menu and carries out their work. The report item loads every logger
 * from the logger model, flags loggers whose radio presence, first temperature reading or AAR
 * value puts them on the smaller side, and tags their rows in the table with one CSS class each.
 * Once the table has drawn those rows, it opens either the authorization dialog or an error
 * dialog. The CSV item writes all stored test reports to a semicolon-separated file the user
 * picks. The report flow keeps its state in fields: the logger list, the flagged count and a cell
 * counter, which each run resets, and a listener that the table cells call back through
 * Platform.runLater.
 */
package quareTor.model;

import obdaFen.LoggerNFC;

import quareTor.AppSettings;
import quareTor.MyLoggerNFC;
import quareTor.controller.testReport.AlertsViewable;
import quareTor.controller.testReport.AuthorizationController;
import quareTor.controller.testReport.ErrorCodeController;
import quareTor.helpers.ConnOrm;
import quareTor.helpers.CsWindow;
import quareTor.login.model.OnEndListener;
import quareTor.model.databaseModel.TestReportDb;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class ReportsModelMySQL implements AlertsViewable {

    /**
     * Snapshot of all loggers taken at each report run; verify, primaryAAR and afterVerification
     * all read it.
     */
    private List<MyLoggerNFC> loggerNFC;
    private Menu menuLabelSettings, menuLabelExport;
    private ResourceBundle bundle;

    private TableView<MyLoggerNFC> table;
    /**
     * Callback for the end of highlighting; set in signInToCreateReport and called only through
     * isEndAddHighlights.
     */
    private OnEndListener OnEndListener;
    /**
     * Counts updateItem calls of the logger id cells since the last reset; compared with size to
     * decide when the error callback fires.
     */
    private int indexOfRow = 0;
    /**
     * Number of distinct flagged logger numbers found by beforeHighlights; zero means no logger
     * stands out.
     */
    private int size = 0;


    private LoggerModel loggerModel;
    /**
     * Static, so isRadio returns the value stored by whichever instance last passed verification:
     * the radio flag of the first logger in its list.
     */
    private static boolean radio = false;
    private BorderPane mainPane;

    /**
     * Registers both export menu items right away, so the menu gains its entries as soon as this
     * model is built; nothing is loaded from the database yet.
     */
    public ReportsModelMySQL(LoggerModel loggerModel, Menu menuLabelSettings, Menu menuLabelExport, ResourceBundle bundle,
                             TableView<MyLoggerNFC> table, BorderPane mainPane) {

        this.loggerModel = loggerModel;
        this.menuLabelExport = menuLabelExport;
        this.menuLabelSettings = menuLabelSettings;
        this.bundle = bundle;
        this.table = table;
        this.mainPane = mainPane;

        createTestReportPdf();
        exportToCSVReports();
    }

    /**
     * Handler of the report menu item. Both counters are reset so the count from a previous run
     * cannot fire the end callback early.
     */
    private void signInToCreateReport(ActionEvent actionEvent) {
        size = 0;
        indexOfRow = 0;
        loggerNFC = loggerModel.getAllOrm();
        // An empty result shows an alert and stops; nothing is highlighted and no dialog opens.
        if (loggerNFC.size() != 0) {
            beforeHighlights();
            table.getSelectionModel().clearSelection();
            // The listener is set after beforeHighlights has installed the cell factory. Because
            // the end callbacks are posted with Platform.runLater, they run after this handler
            // returns, and by then the listener is set.
            createListener(this::afterVerification);
        } else {
            addAlert(bundle, bundle.getString("emptyData"));
        }
    }

    private void createListener(OnEndListener OnEndListener) {
        this.OnEndListener = OnEndListener;
    }

    /**
     * Does nothing when no listener has been set.
     */
    private void isEndAddHighlights(boolean isEmpty) {
        if (OnEndListener != null) {
            OnEndListener.onEnd(isEmpty);
        }
    }

    /**
     * true means no logger was flagged: the radio flag of the first logger is stored and the
     * authorization dialog receives the whole logger list. false means at least one logger was
     * flagged, and an error dialog opens with the errorOccurred text.
     */
    private void afterVerification(boolean isEmpty) {
        if (isEmpty) {
            try {
                radio = loggerNFC.get(0).hasRadio();
                getController(
                        "AuthorizationView.fxml",
                        (AuthorizationController c) -> c.setLoggerList(loggerNFC));

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                getController(
                        "testReport/ErrorCodeView.fxml",
                        (ErrorCodeController c) -> c.setTextAlertLabel(bundle.getString("errorOccurred"))
                );
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Loads the FXML under /view/ with the resource bundle and shows it in a new modal window of
     * fixed size. The loaded controller is handed to the consumer before the window is shown, so
     * the controller holds its data when first displayed. T comes from the lambda's parameter type
     * and must match the controller class the FXML declares.
     */
    private <T> void getController(String fxml, Consumer<T> consumer) throws IOException {
        final FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/" + fxml), bundle);
        final Stage stage = new Stage();

        final Parent parent = loader.load();
        final Scene scene = new Scene(parent);
        stage.setScene(scene);
        stage.initModality(Modality.APPLICATION_MODAL);
        CsWindow.getLangBundle();

        stage.setTitle(AppSettings.appName);
        stage.getIcons().add(new Image("images/icon.png"));
        stage.setMaximized(false);
        stage.setResizable(false);

        consumer.accept(loader.getController());
        stage.show();
    }

    /**
     * Runs the three checks, each returning the logger numbers on the smaller side. Numbers found
     * in two or more lists are then moved into one list, so each flagged logger receives exactly
     * one CSS class.
     */
    private void beforeHighlights() {
        // The most common AAR can still be held by fewer than half of the loggers: with the values
        // A, A, B, C, D the most common is A, but only 2 of 5 match it, so verify returns the two
        // A loggers.
        List<String> errorAAR = verify(e -> e.getAAR().equals(primaryAAR()));
        List<String> errorRadio = verify(LoggerNFC::hasRadio);
        // A logger passes when it has readings and its first reading is at most ((referenceTemp /
        // 10) - 50) * 10. For a reference of 700 the limit is (70 - 50) * 10 = 200. A logger with
        // no readings always falls on the failing side.
        List<String> errorTemp = verify(
                e -> e.getTemperatures().size() != 0 &&
                        e.getTemperatures().firstEntry().getValue() <= ((e.getReferenceTemp() / 10f) - 50) * 10f);

        // check must run before any list goes into the map, since it removes the shared numbers
        // from errorRadio, errorTemp and errorAAR in place.
        List<String> check = check(errorRadio, errorTemp, errorAAR);
        Map<String, String> mapToHighlight = new HashMap<>();

        if (errorRadio.size() > 0) {
            addToMap(errorRadio, mapToHighlight, "errorRadio");
        }

        if (errorTemp.size() > 0) {
            addToMap(errorTemp, mapToHighlight, "errorTemp");
        }

        if (errorAAR.size() > 0) {
            addToMap(errorAAR, mapToHighlight, "errorAAR");
        }

        if (check.size() > 0) {
            addToMap(check, mapToHighlight, "errorMoreThanOne");
        }

        // The map keys drop repeats, so size counts distinct logger numbers.
        size = mapToHighlight.size();
        highLightErrors(mapToHighlight);
    }

    /**
     * A later put for the same number replaces the class stored earlier.
     */
    private void addToMap(List<String> loggerNumbers, Map<String, String> mapToHighlight, String error) {
        for (String loggerNo : loggerNumbers) {
            mapToHighlight.put(loggerNo, error);
        }
    }

    /**
     * Compares the lists pairwise in this order. Each pass adds the numbers found in both lists to
     * duplicated, then strips every number already in duplicated from both lists. A logger failing
     * all three checks is therefore added once, in the first pass, and is gone from all three
     * lists after the second.
     */
    private List<String> check(List<String> errorRadio,
                               List<String> errorTemp,
                               List<String> errorAAR) {

        List<String> duplicated = new ArrayList<>();

        duplicated(errorRadio, errorTemp, duplicated);
        duplicated(errorRadio, errorAAR, duplicated);
        duplicated(errorTemp, errorAAR, duplicated);

        return duplicated;
    }

    /**
     * The scan is nested, so a number listed twice in either list is added once for each matching
     * pair.
     */
    private void duplicated(List<String> firstList, List<String> secondList, List<String> duplicated) {
        for (String value : firstList) {
            for (String s : secondList) {
                if (value.equals(s)) {
                    duplicated.add(value);
                }
            }
        }
        removeDuplicated(firstList, duplicated);
        removeDuplicated(secondList, duplicated);
    }

    /**
     * Matches are gathered first and removed in a second loop, because removing from listToRemove
     * while iterating over it would throw ConcurrentModificationException. Each remove(Object)
     * call drops only the first remaining occurrence.
     */
    private void removeDuplicated(List<String> listToRemove, List<String> duplicated) {
        List<String> collectionToRemove = new ArrayList<>();

        for (String value : duplicated) {
            for (String s : listToRemove) {
                if (value.equals(s)) {
                    collectionToRemove.add(s);
                }
            }
        }

        for (String value : collectionToRemove) {
            listToRemove.remove(value);
        }
    }

    /**
     * Splits the loggers by the predicate and returns the logger numbers of the smaller group; on
     * a tie it returns the group that passes. With 5 loggers of which 4 have a radio, the one
     * without is returned; with a 2 and 2 split, the two that pass are returned.
     */
    private List<String> verify(Predicate<MyLoggerNFC> predicate) {

        List<MyLoggerNFC> have = new ArrayList<>();
        List<MyLoggerNFC> notHave = new ArrayList<>();

        for (MyLoggerNFC myLoggerNFC : loggerNFC) {
            if (predicate.test(myLoggerNFC)) {
                have.add(myLoggerNFC);
            } else {
                notHave.add(myLoggerNFC);
            }
        }

        if (have.size() > notHave.size()) {
            return notHave.parallelStream().map(LoggerNFC::getLoggerNo).collect(Collectors.toList());
        } else if (notHave.size() > have.size()) {
            return have.parallelStream().map(LoggerNFC::getLoggerNo).collect(Collectors.toList());
        } else {
            return have.parallelStream().map(LoggerNFC::getLoggerNo).collect(Collectors.toList());
        }
    }

    /**
     * Counts each AAR value and returns the most frequent one. Only a strictly larger count
     * replaces the current pick, so on a tie the key met first in the grouped map's iteration
     * order wins, and groupingBy does not tie that order to the sort. With A, A, B the result is
     * A. An empty logger list gives an empty string.
     */
    private String primaryAAR() {
        Map<String, Long> collect = loggerNFC
                .parallelStream()
                .map(LoggerNFC::getAAR)
                .sorted(String::compareToIgnoreCase).collect(Collectors.groupingBy(e -> e, Collectors.counting()));

        Set<String> strings = collect.keySet();
        String primary = "";

        Optional<String> first = strings.stream().findFirst();
        if (first.isPresent()) {
            primary = first.get();
            for (String string : strings) {
                if (collect.get(string) > collect.get(primary)) {
                    primary = string;
                }
            }
        }
        return primary;
    }

    /**
     * The cell factory goes on the second table column only when that column's header text equals
     * the UID label from the bundle.
     */
    private void highLightErrors(Map<String, String> mapToHighlight) {

        ObservableList<TableColumn<MyLoggerNFC, ?>> columns = table.getColumns();
        String columnLoggerId = columns.get(1).getText();

        // With nothing flagged, the success callback is posted at once and no cell counting is
        // needed.
        if (size == 0) {
            Platform.runLater(() -> isEndAddHighlights(true));
        }

        if (columnLoggerId.equals(bundle.getString("columnLabelUID"))) {
            TableColumn<MyLoggerNFC, String> tableColumn = (TableColumn) columns.get(1);

            // Every updateItem call, for a filled cell or an empty one, advances indexOfRow.
            tableColumn.setCellFactory(column -> new TableCell<MyLoggerNFC, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    setText(item);
                    // A reused row first drops the error classes of the logger it showed before.
                    getTableRow().getStyleClass().removeAll("errorRadio", "errorTemp", "errorAAR", "errorMoreThanOne");
                    if (item != null && !empty) {
                        TableRow tableRow = getTableRow();
                        mapToHighlight.keySet().parallelStream()
                                .filter(item::equals)
                                .forEach(e -> tableRow.getStyleClass().add(mapToHighlight.get(e)));
                    }
                    // Fires when the call count reaches the flagged count. With size 3 that is the
                    // fourth updateItem call, since the check runs before the increment. Later
                    // calls pass that mark, so the callback does not fire again until the counters
                    // are reset.
                    if (size == indexOfRow && size != 0) {
                        Platform.runLater(() -> isEndAddHighlights(false));
                    }
                    indexOfRow++;
                }
            });
        }
    }

    /**
     * The report item starts the flagged-logger flow in signInToCreateReport.
     */
    private void createTestReportPdf() {
        MenuItem testReportPDF = new MenuItem(bundle.getString("menuItemReport"));
        menuLabelExport.getItems().add(testReportPDF);
        testReportPDF.setOnAction(this::signInToCreateReport);
    }

    private void exportToCSVReports() {
        MenuItem reportsCSV = new MenuItem(bundle.getString("infoReportCSV"));
        menuLabelExport.getItems().add(reportsCSV);
        reportsCSV.setOnAction(e -> createReportInfoCSV());
    }

    /**
     * Reads every test report row; with none, it shows an alert and asks for no file. The file is
     * requested before the rows are built, and a cancelled dialog writes nothing and shows no
     * alert.
     */
    private void createReportInfoCSV() {
        try {
            List<TestReportDb> query = ConnOrm.getDaoTestReport().queryBuilder().query();
            if (query.size() > 0) {
                File file = getFile();
                List<List<String>> list = new ArrayList<>();
                for (int i = 0; i < query.size(); i++) {
                    TestReportDb rp = query.get(i);
                    // The first column is a running number starting at 1, so the third report gets
                    // "3" whatever its stored id.
                    String id = String.valueOf(i + 1);
                    List<String> strings = Arrays.asList(
                            id,
                            rp.getReportNo(),
                            rp.getReferenceNo(),
                            rp.getCreateByUser(),
                            rp.getOrderEntity(),
                            rp.getDateString());
                    list.add(strings);
                }
                if (file != null) {
                    // The six header names follow the same order as the row values built above,
                    // and every field is joined with ';' exactly as read.
                    FileWriter csvWriter = new FileWriter(file);
                    csvWriter.append("No.");
                    csvWriter.append(";");
                    csvWriter.append("Report No.");
                    csvWriter.append(";");
                    csvWriter.append("Reference No.");
                    csvWriter.append(";");
                    csvWriter.append("Created by");
                    csvWriter.append(";");
                    csvWriter.append("Order entity");
                    csvWriter.append(";");
                    csvWriter.append("Date");
                    csvWriter.append("\n");

                    for (List<String> rowData : list) {
                        csvWriter.append(String.join(";", rowData));
                        csvWriter.append("\n");
                    }
                    csvWriter.flush();
                    csvWriter.close();
                    addAlert(bundle, bundle.getString("successfulCSV"));
                }
            } else {
                addAlert(bundle, bundle.getString("notYetReportCreated"));
            }
        } catch (SQLException | IOException e) {
            addAlert(bundle, bundle.getString("errorCSVa"));
            e.printStackTrace();
        }
    }

    /**
     * The save dialog is given an owner window, a blank 700x600 stage that is built for it and
     * never shown. Returns null when the user cancels.
     */
    private File getFile() {
        Stage stage = new Stage();
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extensionFilter =
                new FileChooser.ExtensionFilter("CSV file (*.csv)", "*.csv");
        fileChooser.getExtensionFilters().add(extensionFilter);
        fileChooser.setInitialFileName("testReports.csv");
        Scene scene = new Scene(new AnchorPane(), 700, 600);
        stage.setScene(scene);
        stage.getScene().getWindow().centerOnScreen();
        return fileChooser.showSaveDialog(stage);
    }

    /**
     * Returns false until afterVerification has run with no flagged loggers.
     */
    public static boolean isRadio() {
        return radio;
    }
}
