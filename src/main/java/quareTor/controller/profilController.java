/*
 * Shows the profiles held by profileModel in a three-column table (name, field count, and actions)
 * and lets the user add and delete them or open a profile's fields for editing. initialize sets
 * the localized texts and builds the table later through Platform.runLater. Each action cell
 * carries Show and Delete buttons. Show opens a modal field editor for that row's profile. Delete
 * goes through the model and drops the row only when the model reports success. eventAddProfile
 * stores a new named profile, and refreshTable reloads the whole list from the model.
 */
package quareTor.controller;

import quareTor.AppSettings;
import quareTor.helpers.CsWindow;
import quareTor.helpers.Profile;
import quareTor.model.profileModel;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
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
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

public class profilController implements Initializable {

    private ResourceBundle bundle;
    @FXML private Button addProfile;
    @FXML private Label addProfileLabel;
    @FXML private Button addProfileField;
    @FXML private TableView<Profile> table;
    @FXML private TextField inputProfile;
    /**
     * Passed to the field editor as its parent controller; it stays null until setController is
     * called.
     */
    private profilController controllerView;

    /**
     * Backing list of the table; refreshTable replaces it with a new list, so the delete handler
     * always works on whichever list is current.
     */
    ObservableList<Profile> oListProfile;

    private Stage myStage;
    public profileModel profileModel = new profileModel();

    public void setStage(Stage stage) {
        this.myStage = stage;
    }


    public void initialize(URL location, ResourceBundle resources) {
        this.bundle = resources;

        this.addProfileLabel.setText(bundle.getString("addProfileLabel"));
        this.inputProfile.setPromptText(bundle.getString("profileNamePlaceholder"));
        this.addProfile.setText(bundle.getString("addProfileButton"));

        // Builds the table after initialize has returned; a failure is only printed, which leaves
        // the table without columns or rows.
        Platform.runLater(() -> {
            try {
                loadProfileTable();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }


    public void loadProfileTable() throws Exception {
        // Observable copy of the model's profiles; adding to or removing from it updates the table
        // rows.
        this.oListProfile = FXCollections.observableArrayList(this.profileModel.getAllProfiles());



        TableColumn<Profile, String> nameCol = new TableColumn<Profile, String>(bundle.getString("columnLabelName"));

        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setPlaceholder(new Label(bundle.getString("messageDbProfileData")));

        Integer totalFixed = 220;
        Integer restColumns = 1;
        // Width left for the action column after 220 pixels reserved for the others, shared among
        // one column; for a 600-pixel table this gives (600 - 220) / 1 = 380.
        ObservableValue<Number> columnWidth = table.widthProperty().subtract(totalFixed).divide(restColumns);

        nameCol.setCellValueFactory(new PropertyValueFactory<>("name"));
        nameCol.setPrefWidth(120);
        nameCol.setMinWidth(120);

        TableColumn<Profile, String> fieldsNumber = new TableColumn<Profile, String>(bundle.getString("columnLabelFieldsNumber"));
        fieldsNumber.setCellValueFactory(new PropertyValueFactory<>("fieldsNumberString"));
        fieldsNumber.setPrefWidth(70);
        fieldsNumber.setMinWidth(70);

        TableColumn<Profile, String> actionCol = new TableColumn<>(bundle.getString("columnLabelActions"));
        // The cell value is the profile id as text; the button cell below only checks whether the
        // cell is empty and ignores the value.
        actionCol.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Profile, String>, ObservableValue<String>>() {
            public ObservableValue<String> call(TableColumn.CellDataFeatures<Profile, String> p) {
                SimpleStringProperty profileId = new SimpleStringProperty();
                profileId.setValue(p.getValue().getId().toString());
                return profileId;
            }
        });
        actionCol.setCellFactory(new Callback<TableColumn<Profile,String>, TableCell<Profile,String>>() {
            @Override public TableCell<Profile,String> call(TableColumn<Profile,String> param) {
                return getButtonCell();
            }
        });

        actionCol.setMaxWidth(Integer.MAX_VALUE);
        // The width binding is read once here, so later table resizes are handled by the
        // constrained resize policy, not by this value.
        actionCol.setPrefWidth( (double) columnWidth.getValue());

        // Stops the action column from shrinking below the width it was given at build time.
        actionCol.setMinWidth(actionCol.getPrefWidth());

        table.getColumns().setAll(nameCol, fieldsNumber, actionCol);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setItems(oListProfile);
    }


    /**
     * Builds a cell that creates a fresh box with Show and Delete buttons each time it is filled,
     * and clears its graphic when it becomes empty.
     */
    private TableCell<Profile, String> getButtonCell() {
        TableCell<Profile, String> cell = new TableCell<Profile, String>() {
            @Override
            public void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);

                if (!empty) {
                    HBox hbox = new HBox(10);
                    hbox.getStyleClass().add("hbox");
                    hbox.setPadding(new Insets(0, 5, 0, 5));

                    Button buttonShow = new Button(bundle.getString("showInnerFields"));
                    buttonShow.setMaxWidth(Double.MAX_VALUE);
                    buttonShow.getStyleClass().add("profileButton");

                    Button buttonDelete = new Button(bundle.getString("Button.Delete"));
                    buttonDelete.setMaxWidth(Double.MAX_VALUE);
                    buttonDelete.getStyleClass().add("profileButton");

                    // Handlers get the cell, not a profile, so they look up the row when clicked;
                    // this stays correct when the table reuses the cell for another row.
                    buttonDelete.setOnAction(eventOnDeleteButton(this));
                    buttonShow.setOnAction(eventOnShowButton(this));

                    hbox.getChildren().addAll(buttonShow, buttonDelete);
                    HBox.setHgrow(buttonDelete, Priority.ALWAYS);
                    HBox.setHgrow(buttonShow, Priority.ALWAYS);
                    setGraphic(hbox);
                } else {
                    setGraphic(null);
                }
            }
        };

        cell.setAlignment(Pos.CENTER_RIGHT);
        return cell;
    }

    private EventHandler<ActionEvent> eventOnShowButton(final TableCell<Profile,String> cell) {
        return event -> {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/ProfileFieldsEdit.fxml"), CsWindow.getLangBundle());

            try {
                TableRow tableRow = cell.getTableRow();
                // Profile at the clicked row's index in the table's current items.
                Profile profile = (Profile) tableRow.getTableView().getItems().get(tableRow.getIndex());

                Parent parent = loader.load();

                Scene scene = new Scene(parent);
                Stage stage = new Stage();
                // Application-modal, so other windows of the app stay blocked until the editor
                // closes.
                stage.initModality(Modality.APPLICATION_MODAL);
                CsWindow.getLangBundle();
                stage.setTitle(AppSettings.appName + this.bundle.getString("editingProfileField") + profile.getName());
                stage.getIcons().add(new Image("images/icon.png"));

                stage.setScene(scene);
                stage.show();

                // The editor controller is configured only after the window is shown, in this
                // order: parent controller and bundle, then profile, then editProfileFields.
                ProfileFieldsController controller = loader.getController();
                controller.setParentController(controllerView, this.bundle);
                controller.setProfile(profile);
                controller.editProfileFields();
            } catch (IOException e) {
                e.printStackTrace();
            }
        };
    }

    private EventHandler<ActionEvent> eventOnDeleteButton(final TableCell<Profile,String> cell) {

        return new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent t) {
                TableRow tableRow = cell.getTableRow();
                Profile profile = (Profile) tableRow.getTableView().getItems().get(tableRow.getIndex());

                try {

                    // The row stays in the list unless the model returns true; exceptions are
                    // printed and the table is left unchanged.
                    if(profileModel.deleteProfile(profile)) {
                        oListProfile.remove(profile);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    public void eventAddProfile(ActionEvent actionEvent) throws Exception {
        // Null or whitespace-only input adds nothing; otherwise the name is stored as typed,
        // untrimmed. The field is cleared in both cases.
        if(inputProfile.getText() != null && !inputProfile.getText().trim().isEmpty()) {
            Profile profile = new Profile();
            profile.setName(inputProfile.getText());
            this.profileModel.addProfile(profile);
            refreshTable();
        }
        inputProfile.clear();
    }

    /**
     * Loads the profiles from the model again and shows them in a new observable list.
     */
    public void refreshTable() throws Exception {
        ArrayList<Profile> profiles = profileModel.getAllProfiles();
        this.oListProfile.removeAll(profiles);
        this.oListProfile = FXCollections.observableArrayList(profiles);


        for (Profile profile : profileModel.getAllProfiles()) {
        }

        table.setItems(this.oListProfile);

    }

    public void setController(profilController controller) {
        this.controllerView = controller;
    }
}
