/*
 * Lets the user add four-probe loggers by id: a count from 1 to 35 creates that many id fields,
 * and the add button validates them and stores them through FourProbesLoggerDb. initialize wires
 * the add action, Enter on the count field, translations and the count confirmation, and the add
 * button stays disabled until fields exist. The window grows and shrinks with the field count, and
 * Enter moves focus down the fields while scrolling.
 */
package quareTor.controller;

import quareTor.controller.testReport.AlertsViewable;
import quareTor.model.ButtonSVG;
import quareTor.model.databaseModel.FourProbesLoggerDb;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

public class LabStandController implements AlertsViewable {

	@FXML
	private URL location;

	@FXML
	private ResourceBundle resources;

	@FXML
	private ScrollPane mainScroll;

	@FXML
	private Label addLoggerLabel;

	@FXML
	private Label howManyLabel;

	@FXML
	private VBox vBoxToAdd;

	@FXML
	private TextField howManyTextField;

	@FXML
	private HBox hBoxHeader;

	@FXML
	private Button buttonAdd;

	@FXML
	private Button confirmAmountButton;

	public void initialize() {
		addTranslation();
		setOnButtonAddAction();
		howManyTextField.setOnKeyPressed(event -> {
			if (event.getCode().equals(KeyCode.ENTER)) {
				confirmAmountButton.fire();
			}
		});
		addButton();
	}

	private void addTranslation() {
		addLoggerLabel.setText(resources.getString("fourProbesLogger"));
		addLoggerLabel.getStyleClass().add("mainLabel");
		howManyLabel.setText(resources.getString("howManyFourProbes"));

		buttonAdd.setText(resources.getString("labelChoseLanguageSubmit"));

		new ButtonSVG().styleSVGtoButton(confirmAmountButton, "ADD");
	}

	private void addButton() {
		buttonAdd.setDisable(true);
		confirmAmountButton.setOnAction(event -> {
			try {
				String amount = howManyTextField.getText();
				// The character class spans ASCII space and punctuation, so signs, spaces and
				// decimal points are rejected before parsing; letters and an empty entry pass here
				// and end in the NumberFormatException branch.
				if (!amount.matches(".*[ -/:-@\\[-`{-~].*")) {

					int i = Integer.parseInt(amount);
					if (i > 0 && i <= 35) {
						Window window = mainScroll.getScene().getWindow();
						ObservableList<Node> children = vBoxToAdd.getChildren();
						// A second confirmation first removes the old fields and header and takes
						// back their height, so the window size tracks the current count.
						if (children.size() > 0) {
							window.setHeight(window.getHeight() - (10 * children.size() + 80));
							vBoxToAdd.getChildren().removeAll(children);
							hBoxHeader.getChildren().removeAll(hBoxHeader.getChildren());
						}

						Label lab = new Label(resources.getString("enterLoggerId"));
						hBoxHeader.setAlignment(Pos.CENTER);
						hBoxHeader.getChildren().add(lab);
						HBox.setMargin(lab, new Insets(15, 10, 0, 10));
						VBox.setMargin(vBoxToAdd, new Insets(10, 0, 0, 0));

						for (int j = 0; j < i; j++) {
							TextField textField = new TextField();
							textField.setAlignment(Pos.CENTER);
							vBoxToAdd.setAlignment(Pos.CENTER);
							vBoxToAdd.getChildren().add(textField);
							VBox.setMargin(textField, new Insets(10, 50, 0, 50));
							if (j == 0) {
								textField.requestFocus();
							}
						}

						children = vBoxToAdd.getChildren();
						// Each field adds 10 px, plus a fixed 80; e.g. 3 fields grow the window by
						// 110.
						window.setHeight(window.getHeight() + (10 * children.size() + 80));
						Platform.runLater(() -> buttonAdd.setDisable(false));
						enterUtility();
						removeErrorUtility();
					} else {
						addAlertWithTranslation("enterNumberInRange");
					}

				} else {
					addAlertWithTranslation("enterNumberInRange");

				}

			} catch (NumberFormatException e) {
				addAlertWithTranslation("enterNumberInRange");
			}

		});

	}

	private void addAlertWithTranslation(String message) {
		addAlert(resources, resources.getString(message));
	}

	private void removeErrorUtility() {

		// Iterates over a copy; focusing any field clears the error mark from all of them.
		for (Node node : vBoxToAdd.getChildren().parallelStream().collect(Collectors.toList())) {
			node.focusedProperty().addListener((observable, oldValue, newValue) -> {
				if (newValue) {
					vBoxToAdd.getChildren().forEach(e -> e.getStyleClass().removeAll("error"));
				}
			});
		}

	}

	private void setOnButtonAddAction() {

		buttonAdd.setOnAction(event -> {
			ObservableList<Node> children = vBoxToAdd.getChildren();

			// Every field is checked, so each field that fails gets the error class; all must pass.
			boolean isCorrect = children.stream().map(element -> {
				String trim = ((TextField) element).getText().trim().toUpperCase();
				// After trimming, an id is valid with at least 7 characters; upper-casing makes
				// case irrelevant.
				if (!trim.equals("") && trim.length() >= 7) {
					return true;
				}

				if (!element.getStyleClass().contains("error")) {
					element.getStyleClass().add("error");
				}
				return false;
			}).reduce(true, Boolean::logicalAnd);
			if (isCorrect) {
				boolean properAdd = false;

				// With more than one field, one entry per distinct id is sent.
				if (children.size() > 1) {
					// Grouping by identity keeps one key per distinct upper-cased id, so "ab12345"
					// and " AB12345" become one entry. The keys come from a HashMap, so the order
					// sent need not follow field order.
					List<String> collect = children.parallelStream().map(e -> ((TextField) e).getText().trim().toUpperCase())
							.collect(Collectors.groupingBy(Function.identity())).entrySet().stream()
							.map(Map.Entry::getKey).collect(Collectors.toList());

					properAdd = new FourProbesLoggerDb().addLoggerToDatabase(collect);

				} else {
					List<String> collect = children.parallelStream().map(e -> ((TextField) e).getText().trim().toUpperCase())
							.collect(Collectors.toList());
					
					properAdd = new FourProbesLoggerDb().addLoggerToDatabase(collect);
				}

				// The window is closed before the success alert is raised.
				if (properAdd) {
					Stage stage = (Stage) mainScroll.getScene().getWindow();
					stage.close();
					addAlertWithTranslation("addedCorrectly");
				} else {
					addAlertWithTranslation("errorDuringOperation");
				}
				
				

			} else {
				addAlertWithTranslation("incorrectInputData");
			}

		});

	}

	private void enterUtility() {
		ObservableList<Node> children = vBoxToAdd.getChildren();

		// Stops one short of the last field, so each handler can focus the next field at
		// actualIndex + 1.
		for (int i = 0; i < children.size() - 1; i++) {

			Node node = children.get(i);
			int actualIndex = i;
			node.setOnKeyPressed(event -> {
				if (event.getCode().equals(KeyCode.ENTER)) {
					children.get(actualIndex + 1).requestFocus();

					int size = children.size();
					// Scrolls by one field's share of the content; e.g. with 4 fields, each Enter
					// moves the view a quarter down.
					double max = 1.0 / size;

					if (!confirmAmountButton.isFocused()) {
						mainScroll.setVvalue(mainScroll.getVvalue() + max);
					}
				}
			});
		}

		// Enter on the last field only scrolls to the bottom; it does not submit.
		children.get(children.size() - 1).setOnKeyPressed(event -> {
			if (event.getCode().equals(KeyCode.ENTER) && !confirmAmountButton.isFocused()) {
				mainScroll.setVvalue(1);
			}

		});

	}

}
