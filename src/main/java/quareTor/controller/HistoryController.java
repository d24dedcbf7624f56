/*
 * Shows every recorded period of one logger in a modal window as a table, with per-row buttons to
 * delete, view settings, chart, or rename the period. The static create method loads the view and
 * hands the controller the logger id plus the main window's logger list and table. It then blocks
 * until the window closes, and initialize defers building the table so those values are already
 * set. Each row's buttons find their period at click time through the cell's table row index.
 * Deleting a period reloads both this table and the main logger table.
 */
package quareTor.controller;

import quareTor.AppSettings;
import quareTor.LoggerNFCPeriodData;
import quareTor.MyLoggerNFC;
import quareTor.helpers.CsAlertBox;
import quareTor.helpers.CsWindow;
import quareTor.model.ButtonSVG;
import quareTor.model.LoggerModel;
import quareTor.model.PeriodModel;
import quareTor.model.Tooltip;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

public class HistoryController implements Initializable, Tooltip {
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Kept for the column headers, placeholders and tooltips built later.
		bundle =  resources;

		// initialize runs while the FXML is loaded, before create has set loggerId and the stage;
		// queuing the build on the FX thread lets it run once showAndWait starts processing
		// events, after those setters.
		Platform.runLater(() -> {
			try {
				loadHistoryPeriodsTable();
			} catch (Exception e) {
				e.printStackTrace();
			}

		});

	}

	private void loadHistoryPeriodsTable() throws Exception {
		table.getScene();
		// Without a logger id no periods are fetched and oListPeriods keeps what it held, null at
		// first.
		if (loggerId != null) {
			oListPeriods = FXCollections.observableArrayList(periodModel.getAllPeriodsByLoggerIdOrm(loggerId));
		}

		table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		table.setPlaceholder(new Label(bundle.getString("messageDbPeriodsData")));

		// Only the current value is used below as the action column's preferred width; the column
		// does not follow later changes.
		ObservableValue<Double> width = LoggerController.otherColumnsWhite(700, 1, primaryStage).asObject();

		TableColumn<LoggerNFCPeriodData, String> idCol = createStandardColumn("ID", "id", 25);

		TableColumn<LoggerNFCPeriodData, String> name = createStandardColumn(bundle.getString("name"), "title", 75);

		TableColumn<LoggerNFCPeriodData, String> maxTemp = createStandardColumn(bundle.getString("maxTempTable"),
				"maxTempS", 75);

		TableColumn<LoggerNFCPeriodData, String> minTemp = createStandardColumn(bundle.getString("minTempTable"),
				"minTempS", 75);

		TableColumn<LoggerNFCPeriodData, String> lastTemp = createStandardColumn(bundle.getString("lastTempTable"),
				"lastRecordedTempS", 75);

		TableColumn<LoggerNFCPeriodData, String> period = createStandardColumn(bundle.getString("periodTable"),
				"MeasurementCycleS", 75);

		TableColumn<LoggerNFCPeriodData, String> startDateCol = createStandardColumn(bundle.getString("labelStartData"),
				"RegistrationStartS", 165);

		TableColumn<LoggerNFCPeriodData, String> stopDateCol = createStandardColumn(bundle.getString("labelEndData"),
				"RegistrationFinishS", 165);

		// Each action cell is a new getButtonCell instance; its value is the period id, but the
		// buttons read the row item instead.
		TableColumn<LoggerNFCPeriodData, String> actionCol = createActionColumn(bundle.getString("columnLabelActions"),
				width, new Callback<TableColumn<LoggerNFCPeriodData, String>, TableCell<LoggerNFCPeriodData, String>>() {
					@Override
					public TableCell<LoggerNFCPeriodData, String> call(
							TableColumn<LoggerNFCPeriodData, String> param) {

						return getButtonCell();
					}
				});

		// Column order differs from declaration order: minimum temperature comes before maximum.
		table.getColumns().setAll(idCol, name, minTemp, maxTemp, lastTemp, period, startDateCol, stopDateCol,
				actionCol);

		table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		table.setItems(oListPeriods);

		table.setPlaceholder(new Label(bundle.getString("messageDbNoData")));
		table.setItems(oListPeriods);

	}

	private void setLoggerId(Integer loggerId) {

		this.loggerId = loggerId;
	}

	public TableColumn<LoggerNFCPeriodData, String> createActionColumn(String label, ObservableValue<Double> width,
			Callback callback) {
		TableColumn<LoggerNFCPeriodData, String> actionCol = new TableColumn<>(label);
		// Holds the period id as text; the button cells never display it.
		actionCol.setCellValueFactory((cellData) -> {
			SimpleStringProperty periodId = new SimpleStringProperty();
			periodId.setValue(Long.toString((cellData.getValue()).getId()));
			return periodId;
		});
		actionCol.setCellFactory(callback);
		// An unbounded maximum lets the constrained resize policy hand this column extra width,
		// while it never shrinks below 160 px.
		actionCol.setMaxWidth(Integer.MAX_VALUE);
		actionCol.setPrefWidth(width.getValue());
		actionCol.setMinWidth(160);
		return actionCol;

	}

	/**
	 * valueFactory is both a CSS style class and the property name; PropertyValueFactory looks for
	 * a matching ...Property() method or getter, so "maxTempS" reads maxTempSProperty() or
	 * getMaxTempS(). Using the same value for preferred and minimum width keeps the column from
	 * shrinking below its given size.
	 */
	public TableColumn<LoggerNFCPeriodData, String> createStandardColumn(String label, String valueFactory,
			Integer width) {
		TableColumn<LoggerNFCPeriodData, String> column = new TableColumn<>(label);
		column.getStyleClass().add(valueFactory);
		column.setCellValueFactory(new PropertyValueFactory<>(valueFactory));
		column.setPrefWidth(width);
		column.setMinWidth(width);
		return column;
	}

	private TableCell<LoggerNFCPeriodData, String> getButtonCell() {
		TableCell cell = new TableCell<LoggerNFCPeriodData, String>() {
			@Override
			public void updateItem(String value, boolean empty) {
				super.updateItem(value, empty);
				// Cells are reused as the table scrolls, so empty cells must drop the buttons; a
				// filled cell gets a new button box on each update.
				if (empty == false) {

					HBox hbox = new HBox(5);
					hbox.setAlignment(Pos.TOP_CENTER);
					hbox.getStyleClass().add("hbox");
					// The buttons capture the cell, not the item, so a reused cell's buttons act
					// on whichever row it shows when clicked.
					hbox.getChildren().addAll(deleteButton(this), viewPeriodButton(this), diagramButton(this), editNameButton(this));
					setGraphic(hbox);

				} else {
					setGraphic(null);

				}

			}
		};
		cell.setAlignment(Pos.CENTER_RIGHT);
		return cell;
	}

	private Button editNameButton(TableCell row) {
		ButtonSVG svg = new ButtonSVG();
		Button button = svg.returnButtonSVG("EDIT");
		toolTip(bundle.getString("Button.EditName"), button);
		button.setOnAction(editNameButtonAction(row));
		return button;
	}

	private EventHandler editNameButtonAction(TableCell row) {
		return event -> {
			// The row index into the table's current items picks the period, so a click follows
			// the data shown now, not the data present when the cell was made.
			TableRow tableRow = row.getTableRow();
			LoggerNFCPeriodData periodInTable = (LoggerNFCPeriodData) tableRow.getTableView().getItems()
					.get(tableRow.getIndex());

			CsWindow w = PeriodEditController.create(periodInTable);

			w.setOnCloseRequest(new EventHandler<WindowEvent>() {

				@Override
				public void handle(WindowEvent event) {
					// Runs when the user closes the edit window; it reloads this logger's periods
					// into oListPeriods and repaints the table.
					oListPeriods = FXCollections.observableArrayList(periodModel.getAllPeriodsByLoggerIdOrm(loggerId));
					table.refresh();
					
				}

			});

			// Blocks this handler until the edit window closes.
			w.showAndWait();
			
		};
	}

	private Button viewPeriodButton(TableCell row) {
		ButtonSVG svg = new ButtonSVG();
		Button button = svg.returnButtonSVG("PARAMS");
		toolTip(bundle.getString("Button.RecordingParams"), button);
		button.setOnAction(viewPeriodButtonAction(row));
		return button;
	}

	private EventHandler viewPeriodButtonAction(TableCell row) {
		return (event) -> {
			TableRow tableRow = row.getTableRow();
			LoggerNFCPeriodData periodInTable = (LoggerNFCPeriodData) tableRow.getTableView().getItems()
					.get(tableRow.getIndex());

			PeriodSettingsController.create(periodInTable);
		};
	}

	private Button diagramButton(TableCell row) {
		ButtonSVG svg = new ButtonSVG();
		Button button = svg.returnButtonSVG("GRAPH");
		toolTip(bundle.getString("Button.Graph"), button);

		button.setOnAction(diagramButtonAction(row));
		return button;
	}

	private EventHandler<ActionEvent> diagramButtonAction(TableCell row) {
		return event -> {
			TableRow tableRow = row.getTableRow();
			LoggerNFCPeriodData periodInTable = (LoggerNFCPeriodData) tableRow.getTableView().getItems()
					.get(tableRow.getIndex());
			// The logger is fetched by the period's own logger id, and the period is attached
			// before measurements are loaded into the same object, which is then passed to the
			// chart.
			MyLoggerNFC loggerNFC = loggerModel.getById(periodInTable.getLoggerId());
			loggerNFC.setPeriodData(periodInTable);
			loggerModel.loadMesurmentsData(loggerNFC);
			ChartController.create(loggerNFC);

		};
	}

	private Button deleteButton(TableCell<LoggerNFCPeriodData, String> row) {
		ButtonSVG svg = new ButtonSVG();
		Button button = svg.returnButtonSVG("DELETE");
		toolTip(bundle.getString("Button.Delete"), button);
		button.setOnAction(deleteButtonAction(row));
		return button;
	}

	private EventHandler deleteButtonAction(TableCell<LoggerNFCPeriodData, String> row) {
		return event -> {
			TableRow tableRow = row.getTableRow();
			LoggerNFCPeriodData periodData = (LoggerNFCPeriodData) tableRow.getTableView().getItems()
					.get(tableRow.getIndex());

			try {
				// The long id is narrowed to int for the model; when delete returns false nothing
				// is reloaded.
				if (periodModel.delete((int) periodData.getId())) {
					oListPeriods.removeAll();
					// Reloads using the deleted period's logger id and points the table at the new
					// list.
					oListPeriods = FXCollections
							.observableArrayList(periodModel.getAllPeriodsByLoggerIdOrm((int) periodData.getLoggerId()));
					table.setItems(oListPeriods);

					// The main window's logger list is rebuilt from the database and its table set
					// to the new list.
					loggerNfcList.removeAll();
					loggerNfcList = FXCollections.observableArrayList(loggerModel.getAllOrm());
					mainLoggerTable.setItems(loggerNfcList);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure during the delete or reload is shown to the user with the exception
				// message.
				CsAlertBox.display("Error", e.getMessage());
			}

		};
	}

	public void setStage(Stage stage) {
		this.primaryStage = stage;
	}

	/**
	 * Public, so FXMLLoader can inject it by fx:id without an annotation; it is a raw TableView,
	 * so items are cast to LoggerNFCPeriodData.
	 */
	public TableView table;

	private ResourceBundle bundle;

	/**
	 * Backing list of the table; it is replaced, not edited, on reload.
	 */
	ObservableList<LoggerNFCPeriodData> oListPeriods;

	private PeriodModel periodModel = new PeriodModel();
	private LoggerModel loggerModel = new LoggerModel();
	private Stage primaryStage = null;
	private Integer loggerId = null;
	/**
	 * The main window's list and table, set by create, so deleting a period can reload them.
	 */
	private ObservableList<MyLoggerNFC> loggerNfcList;
	private TableView<MyLoggerNFC> mainLoggerTable;

	static FXMLLoader loader;
	static Stage window;

	/**
	 * Opens the history window for logger and blocks the caller until it closes; table and
	 * oListLoggerNFC belong to the main logger view and are refreshed after deletions. The setters
	 * run before showAndWait, so the deferred table build sees them.
	 */
	static void create(MyLoggerNFC logger, TableView<MyLoggerNFC> table, ObservableList<MyLoggerNFC> oListLoggerNFC) {
		ResourceBundle bundle = CsWindow.getLangBundle();
		CsWindow window = new CsWindow("HistoryView.fxml");

		HistoryController controller = window.getLoader().<HistoryController>getController();

		controller.setStage(window);

		controller.setLoggerId(logger.getId());
		controller.setLoggerNfcList(oListLoggerNFC);
		controller.setMainLoggerTable(table);

		window.initModality(Modality.WINDOW_MODAL);
		// Title reads as the app name, the translated history word and the logger number, e.g.
		// "App - History: 12".
		window.setTitle(AppSettings.appName + " - " + bundle.getString("History") + ": " + logger.getLoggerNo());

		window.showAndWait();
	}

	public void setLoggerNfcList(ObservableList<MyLoggerNFC> loggerNfcList) {
		this.loggerNfcList = loggerNfcList;
	}

	public void setMainLoggerTable(TableView<MyLoggerNFC> mainLoggerTable) {
		this.mainLoggerTable = mainLoggerTable;
	}

}
